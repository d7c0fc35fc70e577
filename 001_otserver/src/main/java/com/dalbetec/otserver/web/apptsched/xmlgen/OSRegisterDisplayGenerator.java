/*
 * Builds the XML model for the registration form, in both new and edit modes. The constructor
 * fixes the time zone from the session, or from the server when there is no session yet, and
 * stores the caller's flags and optional contact. CreateXML appends params after the base
 * generator's content. It adds a honeypot param whose encrypted value sits in one of three
 * randomly chosen fields, together with an encrypted key that records which field and which
 * multiplier were used. When a contact is given, its contents are attached as a contact element
 * under the document root.
 */
package com.dalbetec.otserver.web.apptsched.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.xmlgen.SessionDisplayGenerator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OSRegisterDisplayGenerator extends SessionDisplayGenerator {
	public static final String HTTP_TIMEZONE = "timezone";
	public static final String HTTP_ERRMSG = "errmsg";
	public static final String HTTP_ALLOWLOGIN = "allowlogin";
	public static final String HTTP_EDIT = "edit";
	public static final String HTTP_USER = "user";
	public static final String HTTP_BROWSER = "browser";
	public static final String HTTP_HONEYPOT = "honeypot";
	public static final String HTTP_RECORDEXISTS = "recordexists";

	public static final String XML_VALUE1 = "value1";
	public static final String XML_VALUE2 = "value2";
	public static final String XML_VALUE3 = "value3";
	public static final String XML_HONEYKEY = "honeypotkey";
	
	private String m_Timezone = "";
	private String m_errmsg = "";
	private boolean m_bAcceptingLogins = true;
	private boolean m_bEdit = false;
	private OTPContact m_contact = null;
	private String m_browserName;
	private boolean m_bRecordExists;
	
	/**
	 * Base number for the honeypot. Each render multiplies it by a random factor, so the value
	 * emitted differs from page to page.
	 */
	public static final int honeyValue = 29456;

	public OSRegisterDisplayGenerator(OnlineSession session, OTPContact contact, String errmsg, boolean bAcceptingLogins, boolean bEdit, String browserName, boolean bRecordExists) {
		super(session);
		
		// A null session marks a first visit, so the server-wide time zone is used as the default.
		if(session != null)
			m_Timezone = session.GetTimeZone().getID();
		//new session
		else
			m_Timezone = OTPServer.GetServer().GetTimeZone().getID();
			
		m_contact = contact;
		m_errmsg = errmsg;
		m_bAcceptingLogins = bAcceptingLogins;
		m_bEdit = bEdit;
		m_browserName = browserName;
		m_bRecordExists = bRecordExists;
	}

	@Override
	public String GetRootName() {
		return "osregistration";
	}
	
	/**randomly change display of form of input-elements, just a bit*/
	long GetRandom( long start, long end ) { 
		  // Returns a whole number from start to end inclusive. Math.random is below 1, so the
		  // scaled value rounds to at most end-start. For example, GetRandom(1,3) with dRand 0.8
		  // gives 1+round(1.6)=3.
		  double dRand = Math.random();
		  return start + Math.round( dRand * ( end - start ) ); 
		}

	@Override
	public void CreateXML(Document xmlDoc) {
		super.CreateXML(xmlDoc);
		
		Element paramsE = GetHttpParamsElement();
		Element paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_TIMEZONE);
		paramE.setAttribute("value", m_Timezone);
		paramsE.appendChild(paramE);
		
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_ERRMSG);
		paramE.setAttribute("value", m_errmsg);
		paramsE.appendChild(paramE);

		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_ALLOWLOGIN);
		paramE.setAttribute("value", m_bAcceptingLogins ? "true" : "false");
		paramsE.appendChild(paramE);
		
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_EDIT);
		paramE.setAttribute("value", m_bEdit ? "true" : "false");
		paramsE.appendChild(paramE);

		//record exists
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_RECORDEXISTS);
		paramE.setAttribute("value", m_bRecordExists ? "true" : "false");
		paramsE.appendChild(paramE);

		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_BROWSER);
		paramE.setAttribute("value", m_browserName);
		paramsE.appendChild(paramE);
		

		//the encrypted honeypot value is placed in one of three randomly chosen fields
		String rand1 = "", rand2 = "", rand3 = "";
		//random multiplier for the honeypot value, carried in the honeypot key
		long hashIndex = GetRandom(10, 100); 
		// An int times a long gives a long, and the product is at most 29456*100 = 2945600.
		long honeyvalue = honeyValue * hashIndex;

		String honeystring = OTPUtils.Encrypt(Long.toString(honeyvalue));
	
		int nField = (int) GetRandom(1, 3);
		
	 	// GetRandom(1,3) yields only 1, 2 or 3. Exactly one field receives the encrypted value and
	 	// the other two stay empty.
	 	switch (nField) {
			case 1:  rand1 = honeystring; rand2 = ""; rand3 = "";
		 		break;
			case 2:  rand1 = ""; rand2 = honeystring; rand3 = "";
				break;
			case 3:  rand1 = ""; rand2 = ""; rand3 = honeystring;
				break;
			default:
		    	break;
		    }	
		
		// The key is the field number followed by the multiplier, then encrypted. For example,
		// nField 2 and hashIndex 37 give "237", while value2 holds the encryption of "1089872"
		// (29456*37). Because the multiplier is 10 to 100, the first digit is always the field
		// number.
		String honeypotkey = OTPUtils.Encrypt(Integer.toString(nField) + Long.toString(hashIndex));

		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_HONEYPOT);
		paramE.setAttribute(XML_VALUE1, rand1);
		paramE.setAttribute(XML_VALUE2, rand2);
		paramE.setAttribute(XML_VALUE3, rand3);
		paramE.setAttribute(XML_HONEYKEY, honeypotkey);
		paramsE.appendChild(paramE);

		if (m_bEdit){
			paramE = xmlDoc.createElement("param");
			paramE.setAttribute("name", HTTP_USER);
			// Edit mode reads the username from m_session, so an edit-mode generator needs a
			// non-null session.
			paramE.setAttribute("value", m_session.GetUsername());
			paramsE.appendChild(paramE);
		}

		// The contact goes under the document root, not under the params element. Without a
		// contact, no contact element is emitted.
		if (m_contact != null){
			Element contactE = xmlDoc.createElement("contact");
			m_contact.GetContactContentsOS(contactE);

			Element rootE = xmlDoc.getDocumentElement();
			rootE.appendChild(contactE);
		}
	}

}
