/*
 * Produces the XML that drives the online scheduling login page. The constructor stores the page
 * state the caller passes in and reads the client's time zone ID from the session. CreateXML calls
 * the base class's CreateXML and then appends one "param" element per value, each with a name and
 * a value attribute, to the shared HTTP parameters element. The values for whether the schedule is
 * full and for the logo are not stored; they are read from the server and database each time the
 * XML is built.
 */
package com.dalbetec.otserver.web.apptsched.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.xmlgen.SessionDisplayGenerator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles execution of the OnlineSched Login Page
 */
public class OSLoginDisplayGenerator extends SessionDisplayGenerator 
{
	//HTTP Parameters
	public static final String HTTP_LOGINCOUNT = "logincount";
	/**
	 * Each HTTP_* constant is the name attribute of one param element; the page reads its values
	 * by these names.
	 */
	public static final String HTTP_LASTUSERNAME = "lastname";
	public static final String HTTP_ERROR_MESSAGE = "errmessage";	//Optional param
	public static final String HTTP_TIMEZONE = "timezone";			//Client's default timezone
	public static final String HTTP_ALLOWLOGIN = "allowlogin";
	public static final String HTTP_BROWSER = "browser";
	public static final String HTTP_OSFULL = "osfull";
	public static final String HTTP_LOGO = "logo";
	
	//Members
	public int m_loginCount = 0;
	public String m_lastUsername = "";
	private String m_errmsg = "";
	/**
	 * Remains an empty string when no session is supplied, and an empty string is then written as
	 * the timezone value.
	 */
	private String m_Timezone = "";
	private boolean m_bAcceptingLogins = true;
	private String m_browserName;
	
	/**
	 * Accepts a null session, since the time zone lookup below is the only use of it here that is
	 * guarded.
	 */
	public OSLoginDisplayGenerator(OnlineSession session, int loginCount, String lastUsername, String errmsg, boolean bAcceptingLogins, String browserName)
	{
		super(session);
		m_loginCount = loginCount;
		m_lastUsername = lastUsername;
		m_errmsg = errmsg;
		m_bAcceptingLogins = bAcceptingLogins;
		m_browserName = browserName;
		
		//Obtain the timezone
		if (session != null)
			m_Timezone = session.GetTimeZone().getID();
	}
	
	@Override
	public String GetRootName() 
	{
		return "oslogin";
	}

	/**
	 * Generate the XML for the login page's HTTP parameters
	 */
	@Override
	public void CreateXML(Document xmlDoc)
	{
		super.CreateXML(xmlDoc);
		
		//====================HTTP Parameters===============================================
		Element paramsE = GetHttpParamsElement();
		
		//Append the login count
		Element paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_LOGINCOUNT);
		// The count is written as a plain decimal string, for example 3 becomes "3".
		paramE.setAttribute("value", Integer.toString(m_loginCount));
		paramsE.appendChild(paramE);
		
		//Last user to login
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_LASTUSERNAME);
		paramE.setAttribute("value", m_lastUsername);
		paramsE.appendChild(paramE);
		
		//Optional Error Message
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_ERROR_MESSAGE);
		paramE.setAttribute("value", m_errmsg);
		paramsE.appendChild(paramE);
		
		//Client timezone
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_TIMEZONE);
		paramE.setAttribute("value", m_Timezone);
		paramsE.appendChild(paramE);
		
		//Flag as to whether new appointments are allowed to take place
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_ALLOWLOGIN);
		// Booleans are written as the literal strings "true" and "false", for this parameter and
		// for osfull.
		paramE.setAttribute("value", m_bAcceptingLogins ? "true" : "false");
		paramsE.appendChild(paramE);
		
		//Browser name
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_BROWSER);
		paramE.setAttribute("value", m_browserName);
		paramsE.appendChild(paramE);
		
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_OSFULL);
		// Whether the schedule is full is checked on the server each time the XML is built, so
		// this value can differ from the login permission passed to the constructor.
		paramE.setAttribute("value", OTPServer.GetServer().OSLimitReached() ? "true" : "false");
		paramsE.appendChild(paramE);
		
		//Get a path to the logo
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_LOGO);
		// Uses the login logo filename, which is stored separately from the logo filename used on
		// the confirmation page.
		String filePath = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedLoginLogoFilename();
		paramE.setAttribute("value", filePath);
		paramsE.appendChild(paramE);
	}
}
