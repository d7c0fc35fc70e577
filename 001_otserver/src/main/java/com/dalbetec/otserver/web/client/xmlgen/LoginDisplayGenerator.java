/*
 * Adds the login page's parameters to the XML that the base DisplayGenerator creates. The
 * constructor stores the values the caller supplies. CreateXML then appends eight param elements,
 * each carrying a name and a value, beneath the params element. Most values come from fields. The
 * "nonames" value is instead read from the server at generation time.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.web.xmlgen.DisplayGenerator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoginDisplayGenerator extends DisplayGenerator {
	/**
	 * Each constant becomes the name attribute of one param element in CreateXML.
	 */
	public static final String HTTP_LOGINCOUNT = "logincount";
	public static final String HTTP_LASTUSERNAME = "lastname";
	public static final String HTTP_ERROR_MESSAGE = "errmessage";
	public static final String HTTP_MESSAGE = "message";
	public static final String HTTP_ALLOWLOGIN = "allowlogin";
	public static final String HTTP_PDA = "pda";
	public static final String HTTP_NONAMES = "nonames";
	public static final String HTTP_OKBROWSER = "okbrowser";
	
	public int m_loginCount = 0;
	public String m_lastUsername = "";
	private String m_errmsg = "";
	private String m_msg = "";
	private boolean m_bAllowLogins = false;
	private boolean m_bPDA = false;
	private boolean m_bGoodBrowser = true;
	
	
	/**
	 * The strings are stored as given. The PDA flag is not a constructor argument and keeps its
	 * default.
	 */
	public LoginDisplayGenerator(int loginCount, String lastUsername, String errmsg, String msg, boolean bAllowLogins, boolean bGoodBrowser) 
	{
		m_loginCount = loginCount;
		m_lastUsername = lastUsername;
		m_errmsg = errmsg;
		m_msg = msg;
		m_bAllowLogins = bAllowLogins;
		m_bGoodBrowser = bGoodBrowser;
	}
	public String GetRootName() { return "login"; }

	public void CreateXML(Document xmlDoc) {
		// The base call must run first, because the params element fetched next is where every
		// param below is appended.
		super.CreateXML(xmlDoc);

		// xml params
		Element paramsE = GetHttpParamsElement();
		
		// The append order fixes the order in the output: logincount, lastname, errmessage,
		// message, allowlogin, pda, nonames, okbrowser.
		Element paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_LOGINCOUNT);																				
		// The count is written in decimal, so 3 becomes "3".
		paramE.setAttribute("value", Integer.toString(m_loginCount));
		paramsE.appendChild(paramE);

		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_LASTUSERNAME);																				
		paramE.setAttribute("value", m_lastUsername);
		paramsE.appendChild(paramE);

		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_ERROR_MESSAGE);																				
		paramE.setAttribute("value", m_errmsg);
		paramsE.appendChild(paramE);
		
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_MESSAGE);																				
		paramE.setAttribute("value", m_msg);
		paramsE.appendChild(paramE);
		
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_ALLOWLOGIN);																				
		// Boolean fields become the literal strings "true" or "false", and every flag below uses
		// the same form.
		paramE.setAttribute("value", m_bAllowLogins ? "true" : "false");
		paramsE.appendChild(paramE);
		
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_PDA);																				
		paramE.setAttribute("value", m_bPDA ? "true" : "false");
		paramsE.appendChild(paramE);
		

		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_NONAMES);
		// This value reflects the server's FirstViewing state when the XML is built, not anything
		// passed to the constructor.
		paramE.setAttribute("value", OTPServer.GetServer().FirstViewing() ? "true" : "false");
		paramsE.appendChild(paramE);
		

		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_OKBROWSER);																				
		paramE.setAttribute("value", m_bGoodBrowser ? "true" : "false");
		paramsE.appendChild(paramE);

		
	}
}
