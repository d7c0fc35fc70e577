/*
 * Writes the login page's data as named param elements under the HTTP-params element from the
 * DisplayGenerator superclass, one element per field. The constructor captures the login count,
 * last username, error and info messages, and the allow-login and browser-check flags. CreateXML
 * turns each of these into a string value, and it writes booleans as the text true or false. The
 * nonames value is not stored; it is read from the running server when the XML is built.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.dalbetec.otserver.OTPServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoginDisplayGenerator extends DisplayGenerator
{
    
    public static final String HTTP_LOGINCOUNT = "logincount";
    public static final String HTTP_LASTUSERNAME = "lastname";
    public static final String HTTP_ERROR_MESSAGE = "errmessage";
    public static final String HTTP_MESSAGE = "message";
    public static final String HTTP_ALLOWLOGIN = "allowlogin";
    public static final String HTTP_PDA = "pda";
    public static final String HTTP_NONAMES = "nonames";     
    public static final String HTTP_OKBROWSER = "okbrowser";
    
    /**
     * These two fields are public, so code outside the class can still change them before
     * CreateXML reads them.
     */
    public int m_loginCount = 0;
    public String m_lastUsername = "";
    private String m_errmsg = "";
    private String m_msg = "";
    private boolean m_bAllowLogins = false;
    private boolean m_bPDA = false;
    private boolean m_bGoodBrowser = true;
    
	public LoginDisplayGenerator( int loginCount, String lastUsername, String errmsg, 
								  String msg, boolean bAllowLogins, boolean bGoodBrowser ) 
	{
        m_loginCount = loginCount;
        m_lastUsername = lastUsername;
        m_errmsg = errmsg;
        m_msg = msg;
        m_bAllowLogins = bAllowLogins;        
        m_bGoodBrowser = bGoodBrowser;
	}
    
    public String GetRootName()
    {
        return ("login");
    }
    
    public void CreateXML( Document xmlDoc )
    {
        super.CreateXML(xmlDoc);

        // Each param repeats the same steps: create, set name, set value, append. A new field is
        // added by copying one block with its own HTTP_ constant as the name.
        Element paramsE = GetHttpParamsElement();
        Element paramE = xmlDoc.createElement("param");
        paramE.setAttribute("name", HTTP_LOGINCOUNT);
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
        paramE.setAttribute("value", (m_bAllowLogins) ? "true" : "false");
        paramsE.appendChild(paramE);

        paramE = xmlDoc.createElement("param");
        paramE.setAttribute("name", HTTP_PDA);
        paramE.setAttribute("value", (m_bPDA) ? "true" : "false");
        paramsE.appendChild(paramE);

        paramE = xmlDoc.createElement("param");
        paramE.setAttribute("name", HTTP_NONAMES);
        // This is queried at build time, so it reflects the server's FirstViewing state when
        // CreateXML runs rather than when the generator was constructed.
        paramE.setAttribute("value", (OTPServer.GetServer().FirstViewing()) ? "true" : "false" );
        paramsE.appendChild(paramE);
        
        paramE = xmlDoc.createElement("param");
        paramE.setAttribute("name", HTTP_OKBROWSER);
        paramE.setAttribute("value", (m_bGoodBrowser) ? "true" : "false" );
        paramsE.appendChild(paramE);     
    }

}
