/*
 * Reports the outcome of a login or logout as two param elements, result and view. The outcome
 * flag picks Successful or Unsuccessful, and the view comes from the session's default-view
 * preference, so the constructor always replaces the Daily initializer.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.dalbetec.otserver.webclient.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoginResultDisplayGenerator extends SessionDisplayGenerator
{
    public static final String HTTP_RESULT = "result";
    public static final String HTTP_VIEW = "view";
    
    private String m_result = "";
    private String m_view = "Daily";
    
	public LoginResultDisplayGenerator( ClientSession session, boolean bLoginoutOK ) 
	{
	    super(session);
        if ( bLoginoutOK )
        {
            m_result = "Successful";
        }
        else
        {
            m_result = "Unsuccessful";
        }
        m_view = session.GetPrefs().GetDefaultView();
	}
    
    public String GetRootName()
    {
        return ("loginresult");
    }

    public void CreateXML( Document xmlDoc )
    {
        super.CreateXML(xmlDoc);
        // These params are appended to the inherited m_httpParamsElement after the superclass
        // call, so they follow whatever that call wrote there.
        Element paramE = xmlDoc.createElement("param");
        paramE.setAttribute("name", HTTP_RESULT);
        paramE.setAttribute("value", m_result);
        m_httpParamsElement.appendChild(paramE);
        paramE = xmlDoc.createElement("param");
        paramE.setAttribute("name", HTTP_VIEW);
        paramE.setAttribute("value", m_view);
        m_httpParamsElement.appendChild(paramE);
    }
}
