/*
 * Adds the client session's identity to the generated XML view. After the base generator has built
 * its content, a single param element is appended under m_httpParamsElement. That element carries
 * the encoded session ID, the PDA flag and the user's UID.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.dalbetec.otserver.webclient.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SessionDisplayGenerator extends DisplayGenerator
{
	static final public String						DATE_PATTERN		= "MMM dd, yyyy";
	static final public String						DATE_PATTERN_ALT	= "MM/dd/yyyy";
	static final public String						DATE_TIME_PATTERN	= "MMM dd, yyyy'T'hh:mm a";
	static final public String						DATE_TIME_PATTERN_ALT	= "MM/dd/yyyy'T'hh:mm a";
	static final public String						TIME_PATTERN		= "hh:mm a";
	static final public String						HTTP_SESSION		= "session";
	static final public String						XML_VIEW			= "view";
	static final public String						XML_PDA				= "pda";
	static final public String						XML_UID				= "uid";

	/**
	 * Read on every CreateXML call; a null session makes CreateXML fail at the first attribute.
	 */
	protected ClientSession				m_session		= null;

	/*** public methods ***/
	public SessionDisplayGenerator( ClientSession session )
	{
		m_session = session;
	}
	
	/**
	 * The base pass runs first, and only then is the session param element appended beside
	 * whatever that pass placed under m_httpParamsElement.
	 */
	public void CreateXML( Document xmlDoc )
	{
		super.CreateXML( xmlDoc );
		
		// session parameters
		Element paramE = xmlDoc.createElement( "param" );
		paramE.setAttribute( "name", HTTP_SESSION );
		paramE.setAttribute( "value", m_session.GetEncodedIDString() );
		paramE.setAttribute( XML_PDA, Boolean.toString(m_session.IsPDA()) );
		paramE.setAttribute( XML_UID, m_session.GetUID() );
		m_httpParamsElement.appendChild( paramE );
	}
}
