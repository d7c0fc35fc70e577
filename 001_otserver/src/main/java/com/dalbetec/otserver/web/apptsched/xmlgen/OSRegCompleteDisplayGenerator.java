/*
 * Builds the XML model for the page that reports the result of a registration. The caller decides
 * the outcome and passes it in. CreateXML first runs the base generator, then appends param
 * elements under the HTTP params element: the layout mode, the success flag, the error text, and
 * the company name, logo file and website read from the server's database settings.
 */
package com.dalbetec.otserver.web.apptsched.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.xmlgen.SessionDisplayGenerator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OSRegCompleteDisplayGenerator extends SessionDisplayGenerator{
	public static final String HTTP_LAYOUT = "layout";
	public static final String HTTP_COMPLETE = "complete";
	public static final String HTTP_ERRMSG = "errmsg";
	public static final String HTTP_WEBSITE = "website";
	public static final String HTTP_COMPANY = "company";
	public static final String HTTP_LOGO = "logo";
	
	public static final String XML_ISUPDATE = "isupdate";
	public static final String XML_EVENTSELECTED = "eventselected";
	
	private boolean m_bOK = false;
	private boolean m_bNew = true;
	private String m_errmsg = "";
	private boolean m_bEvent = false;
	
	/**
	 * bOK, errmsg, bEvent and bNew are stored as given and are only read later, when CreateXML
	 * runs.
	 */
	public OSRegCompleteDisplayGenerator(OnlineSession session, boolean bOK, String errmsg, boolean bEvent, boolean bNew) {
		super(session);
		m_bOK = bOK;
		m_errmsg = errmsg;
		m_bEvent = bEvent;
		m_bNew = bNew;
	}

	@Override
	public String GetRootName() {
		return "osregcomplete";
	}

	@Override
	public void CreateXML(Document xmlDoc) {
		// Runs the base generator first; every param below is appended to the element that
		// GetHttpParamsElement returns.
		super.CreateXML(xmlDoc);

		Element paramsE = GetHttpParamsElement();
		Element paramE = xmlDoc.createElement("param");
	
		// The layout param has no value attribute; its mode is carried in isupdate instead.
		paramE.setAttribute("name", HTTP_LAYOUT);
		// m_bNew is written inverted: a new registration gives isupdate="false" and an existing
		// one gives "true".
		paramE.setAttribute(XML_ISUPDATE, m_bNew ? "false" : "true");
		paramsE.appendChild(paramE);
		
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_COMPLETE);
		paramE.setAttribute("value", m_bOK ? "true" : "false");
		paramsE.appendChild(paramE);

		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_ERRMSG);
		paramE.setAttribute("value", m_errmsg);
		paramsE.appendChild(paramE);
		
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_COMPANY);
		// Company, logo and website are fetched from the database access object on every CreateXML
		// call and are not kept in the generator.
		paramE.setAttribute("value", OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany());
		paramsE.appendChild(paramE);

		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_LOGO);
		paramE.setAttribute("value", OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedLogoFilename());
		paramsE.appendChild(paramE);

		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_WEBSITE);
		String url = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedWebsiteURL();

		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		
		paramE.setAttribute("value", url);
		paramsE.appendChild(paramE);
		
		// A second param named complete is appended. It carries only the eventselected attribute,
		// with no value, so the params element ends up holding two complete entries.
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_COMPLETE);
		paramE.setAttribute(OSRegCompleteDisplayGenerator.XML_EVENTSELECTED, m_bEvent ? "true" : "false");
		paramsE.appendChild(paramE);
	}

}
