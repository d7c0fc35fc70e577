package com.dalbetec.otserver.web.xmlgen;

import com.dalbetec.otserver.web.sessions.Session;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SessionDisplayGenerator extends DisplayGenerator
{
	public static final String DATE_PATTERN = "MMM dd, yyyy";
	public static final String DATE_PATTERN_ALT = "MM/dd/yyyy";
	public static final String DATE_TIME_PATTERN = "MMM dd, yyyy'T'hh:mm a";
	public static final String DATE_TIME_PATTERN_ALT = "MM/dd/yyyy'T'hh:mm a";
	public static final String TIME_PATTERN = "hh:mm a";

	public static final String HTTP_SESSION = "session";
	
	public static final String XML_VIEW = "view";
	
	public static final String XML_PDA = "pda";  // pda="true" or pda="false"
	
	/**
	 * Session may be null; CreateXML then emits an empty session value.
	 */
	public SessionDisplayGenerator(Session session)
	{	
		// Save the session pointer for later.
		m_session = session;
	}

	/**
	 * The parent call must come first because it creates m_httpParamsElement, which the session
	 * param is appended to.
	 */
	public void CreateXML(Document xmlDoc)
	{
		// Let the parent class do the basic building.
		super.CreateXML(xmlDoc);

		// Create the <param name="session" value="string"/> element carrying
		// the encoded session ID.
		
		m_sessionParam = xmlDoc.createElement(XML_PARAM);

		m_sessionParam.setAttribute(XML_NAME, HTTP_SESSION);
		if (m_session != null)
		{
			// The client sees the encoded ID, so incoming values must be decoded before lookup in
			// SessionManager.
			m_sessionParam.setAttribute(XML_VALUE, m_session.GetEncodedIDString());
			m_sessionParam.setAttribute(XML_PDA, Boolean.toString(m_session.IsPDA()));
		}
		else
		{
			// No session: empty value and no PDA.
			m_sessionParam.setAttribute(XML_VALUE, "");
			m_sessionParam.setAttribute(XML_PDA, "false");
		}
			
		m_httpParamsElement.appendChild(m_sessionParam);
	}
	
	protected Session		m_session = null;
	protected Element		m_sessionParam = null;
}
