/*
 * Base generator for contact views. The constructor builds a date format and a date-time format
 * that share one calendar in the session's time zone. CreateXML adds the logged-in user name as an
 * HTTP parameter. CreateContactXML appends one contact element to the document root for each call,
 * and the contact fills that element itself from the two formats and the session user name.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.webclient.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContactDisplayGenerator extends SessionDisplayGenerator {

	/* ---------- Constants --------------- */
	public static final String XML_CONTACT = "contact";
	public static final String HTTP_LOGGEDUSER = "loggeduser";

	/* ---------- Constructor ------------- */

	public ContactDisplayGenerator(ClientSession session) {
		super(session);
		
		// now that we have the session, set its time zone on the date formats
		m_dateFormat = null;
		m_dateTimeFormat = null;
		// A single calendar instance is set on both formats, so both render in the session's time
		// zone.
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		m_dateFormat = new SimpleDateFormat("MMM dd, yyyy");
		m_dateFormat.setCalendar(cal);
		// A literal T separates the date from a 12-hour time with an AM/PM marker.
		m_dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
		m_dateTimeFormat.setCalendar(cal);
	}

  /**
   * Protected so that subclasses can pass the same formats when they write contact contents.
   */
  protected SimpleDateFormat m_dateFormat;
  protected SimpleDateFormat m_dateTimeFormat;

  public void CreateXML(Document xmlDoc)
  {
  	super.CreateXML(xmlDoc);

  	Element paramE = xmlDoc.createElement("param");
  	paramE.setAttribute("name", HTTP_LOGGEDUSER);
  	paramE.setAttribute("value", m_session.GetUsername());
  	m_httpParamsElement.appendChild(paramE);
  }
  
  public void CreateContactXML(Document xmlDoc, OTPContact contact)
  {
  	Element rootE = xmlDoc.getDocumentElement();
  	String sessionUsername = m_session.GetUsername();
  	
 		Element contactE = xmlDoc.createElement(XML_CONTACT);
		contact.GetContactContents(contactE, m_dateTimeFormat, m_dateFormat, sessionUsername);
 		
 		rootE.appendChild(contactE);

  }
}
