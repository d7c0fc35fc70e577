/*
 * Base for the contact views. The constructor builds a date format and a date-time format that
 * share one calendar in the session's time zone. CreateXML adds the logged-in user name as an HTTP
 * parameter. CreateContactXML turns a single contact into a contact element under the document
 * root, passing both formats and the session user name to the contact.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.web.client.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>Title: ContactDisplayGenerator</p>
 *
 * <p>Description: Base class for contact view generation
 * </p>
 *
 */
public class ContactDisplayGenerator extends ClientSessionDisplayGenerator
{
  public static final String XML_CONTACT = "contact";
  public static final String HTTP_LOGGEDUSER = "loggeduser";

  protected SimpleDateFormat m_dateFormat = null;
  protected SimpleDateFormat m_dateTimeFormat = null;
  
  public ContactDisplayGenerator(ClientSession session)
  {
    super(session);
    
    // One calendar built in the session's time zone is shared by both formatters, so dates and
    // times are rendered in the user's zone and not the server's.
    Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
    
    m_dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    m_dateFormat.setCalendar(cal);
    
    // The quoted T is a literal separator between the date and a 12-hour clock time with an AM/PM
    // marker.
    m_dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
    m_dateTimeFormat.setCalendar(cal);
  }
  
  public void CreateXML(Document xmlDoc)
  {
    super.CreateXML(xmlDoc);
    
    // Add the logged in user name
    Element paramE = xmlDoc.createElement("param");
    paramE.setAttribute("name", HTTP_LOGGEDUSER);
    paramE.setAttribute("value", m_session.GetUsername());
    m_httpParamsElement.appendChild(paramE);
  }

  public void CreateContactXML(Document xmlDoc, OTPContact contact)
  {
    // Each call appends one more contact element under the document root, so calling it per
    // contact produces sibling elements in call order.
    Element rootE = xmlDoc.getDocumentElement();
    String sessionUsername = m_session.GetUsername();
    
    Element contactE = xmlDoc.createElement(XML_CONTACT);
    contact.GetContactContents(contactE, m_dateTimeFormat, m_dateFormat, sessionUsername);
    rootE.appendChild(contactE);
  }

}
