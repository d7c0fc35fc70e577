/*
 * Builds the XML for a notification dialog about one user message. The constructor stores the
 * message, a type string and a contacts flag, and it prepares a date-time formatter in the
 * session's time zone. CreateXML then writes the type and flag onto the inherited action element
 * and appends a message element, which the message fills in itself using that formatter.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.web.client.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NotificationDialogDisplayGenerator extends DialogDisplayGenerator
{
	public static final String XML_MESSAGE = "message";
	public static final String XML_CONTACTS = "contacts";
        
    public static final String MY_DATE_TIME_PATTERN = "MM/dd/yyyy hh:mm a";
    protected SimpleDateFormat m_dateTimeFormat = null;
    
    protected OTPUserMessage m_message;
    protected String m_type;
    protected boolean m_bContacts;
    
	public NotificationDialogDisplayGenerator( ClientSession session, OTPUserMessage message, String type, boolean bContacts ) 
	{
	    super(session);
        m_message = message;
        m_type = type;
        m_bContacts = bContacts;
                       
        // The pattern gives month, day and year with 12-hour time and an AM/PM marker; binding a
        // calendar for the session's zone makes message times print in the client's zone.
        m_dateTimeFormat = new SimpleDateFormat(MY_DATE_TIME_PATTERN);
        Calendar clientCal = Calendar.getInstance( m_session.GetTimeZone() );
        m_dateTimeFormat.setCalendar(clientCal);
	}
    
    public String GetRootName()
    {
        return ("notification");
    }
        
    public String GetDisplayName()
    {
        String name = "Notification";
        return (name);
    }
        
    public String GetAction()
    {
        return ("/otweb/OTPClientNotification");
    }

    public void CreateXML( Document xmlDoc )
    {
        super.CreateXML(xmlDoc);
        
        Element rootE = xmlDoc.getDocumentElement();
		m_actionElement.setAttribute("type", m_type);
		m_actionElement.setAttribute(XML_CONTACTS, Boolean.toString(m_bContacts));
		
        Element messageE = xmlDoc.createElement(XML_MESSAGE);        
		// The message writes its own contents into the element and receives the formatter, so
		// every time it shows uses the session's zone.
		m_message.GetMessageContents(messageE, m_dateTimeFormat);
        rootE.appendChild(messageE);
    }
}
