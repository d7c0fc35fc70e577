/*
 * Reports whether a login or logout succeeded and names the view to show afterward. It adds a
 * "result" param and a "view" param to the params element created by the
 * ClientSessionDisplayGenerator base.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.dalbetec.otserver.web.client.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoginResultDisplayGenerator 
	extends ClientSessionDisplayGenerator
{
	public static final String HTTP_RESULT = "result";
	public static final String HTTP_VIEW = "view";

	private String m_result = "";
	/**
	 * The "Daily" default survives only when the constructor receives a null session.
	 */
	private String m_view = "Daily";
	
	public LoginResultDisplayGenerator(ClientSession session, boolean bLoginoutOK) {
		super(session);
		
		// True maps to "Successful" and false to "Unsuccessful".
		if (bLoginoutOK) m_result = "Successful";
		else m_result = "Unsuccessful";
		
		if (session != null)
			m_view = session.GetPrefs().GetDefaultView();
	}

	public String GetRootName() { return "loginresult"; }
	
	public void CreateXML(Document xmlDoc) {
		super.CreateXML(xmlDoc);
		
		// xml is created in its base's CreateXML method
		// we have to add to the parameters that are there for it
		Element paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_RESULT);
		paramE.setAttribute("value", m_result);
		m_httpParamsElement.appendChild(paramE);
		
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_VIEW);
		// The view is the session's preferred default view, or "Daily" without a session.
		paramE.setAttribute("value", m_view);
		m_httpParamsElement.appendChild(paramE);
		
	}
}
