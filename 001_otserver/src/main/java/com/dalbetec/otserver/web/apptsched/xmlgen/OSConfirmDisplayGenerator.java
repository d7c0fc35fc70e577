package com.dalbetec.otserver.web.apptsched.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.xmlgen.SessionDisplayGenerator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles executing the OnlineSched Confirm Display
 */
public class OSConfirmDisplayGenerator extends SessionDisplayGenerator 
{
	//HTTP params
	public static final String HTTP_LOGO = "logo";
	public static final String HTTP_BROWSER = "browser";
	public static final String HTTP_EVENT = "event";	//If the event object is included
														//in this packet
	
	//members
	private String m_browserName;
	private boolean m_bEvent;
	
	/**
	 * bEvent is passed through as the "event" param and tells the page whether an event object
	 * accompanies it.
	 */
	public OSConfirmDisplayGenerator(OnlineSession session, String browserName, boolean bEvent)
	{
		super(session);
		m_browserName = browserName;
		m_bEvent = bEvent;
	}
	
	@Override
	public String GetRootName() 
	{
		return "osconfirm";
	}

	/**
	 * Generate the XML for the confirm page's HTTP parameters
	 */
	@Override
	public void CreateXML(Document xmlDoc)
	{
		super.CreateXML(xmlDoc);
		//====================HTTP Parameters===============================================
		Element paramE;
		Element paramsE = GetHttpParamsElement();
		
		//Set the logo path
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_LOGO);
		paramE.setAttribute("value", OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedLogoFilename());
		paramsE.appendChild(paramE);
		
		//Browser
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_BROWSER);
		paramE.setAttribute("value", m_browserName);
		paramsE.appendChild(paramE);
		
		//Event
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_EVENT);
		// The flag is written as the text "true" or "false".
		paramE.setAttribute("value", Boolean.toString(m_bEvent));
		paramsE.appendChild(paramE);
	}

}
