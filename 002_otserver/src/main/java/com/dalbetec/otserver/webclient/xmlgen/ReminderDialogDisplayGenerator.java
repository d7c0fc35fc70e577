/*
 * Builds the XML for a reminder dialog about one alarm. CreateXML first embeds a copy of the lists
 * document when there is one, then adds the event the alarm belongs to, then adds the alarm. The
 * alarm element carries a "due" child that splits the time between now and the event start into
 * days, hours and minutes. For a repeating event, the event is first replaced by a single
 * occurrence starting at the alarm time. All dates are formatted in the session's time zone.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.webclient.session.ClientSession;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReminderDialogDisplayGenerator extends DialogDisplayGenerator
{
	public static final String XML_EVENT	= "event";
	public static final String XML_ALARM	= "alarm";
	public static final String XML_DUE		= "due";
	public static final String XML_PAST		= "past";
	public static final String XML_DAYS		= "days";
	public static final String XML_HOURS	= "hours";
	public static final String XML_MINUTES	= "minutes";
	
	OTPAlarm					m_theAlarm;
	/**
	 * The pattern gives 12-hour times with a literal T between date and time. The calendar set in
	 * the constructor makes the formatted times follow the session's time zone.
	 */
	protected SimpleDateFormat 	m_dateTimeFormat = null;

	public ReminderDialogDisplayGenerator(ClientSession session, OTPAlarm forAlarm)
	{
		super(session);
		
		m_theAlarm = forAlarm;
	    m_dateTimeFormat = new SimpleDateFormat( "MMM dd, yyyy'T'hh:mm a");
		Calendar clientCal = Calendar.getInstance( m_session.GetTimeZone() );
		m_dateTimeFormat.setCalendar( clientCal );
	}

	public String GetRootName()
	{
		return "reminder";
	}
	
	
	public String GetDisplayName()
	{
		String name = "Reminder";
		return name;
	}
	
	public String GetAction()
	{
		return "/otweb/OTPClientReminder";
	}
	

	public void CreateXML(Document xmlDoc)
	{
		super.CreateXML(xmlDoc);
		
		Element rootE = xmlDoc.getDocumentElement();
		if (m_listsXMLDoc != null && m_listsXMLDoc.getDocumentElement() != null)
		{
			// A deep import is needed because a node from another document cannot be appended to
			// this one.
			Node n = xmlDoc.importNode(m_listsXMLDoc.getDocumentElement(), true);
			rootE.appendChild(n);
		}

		Element alarmE = xmlDoc.createElement(XML_ALARM);
		m_theAlarm.GetAlarmContents(alarmE, m_dateTimeFormat);
		
		OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(m_theAlarm.GetScheduledForItem());
		// The occurrence starts at the alarm time and ends GetActualTime minutes later. The due
		// calculation below therefore measures from the alarm time rather than from the series'
		// first start.
		if (theEvent.GetRecurringInfo().DoesRepeat())
		{
			EventOccurance evtOccur = new EventOccurance();
			evtOccur.SetStartDate(m_theAlarm.GetAlarmTime());
			Calendar myCal = Calendar.getInstance(m_session.GetTimeZone());
			myCal.setTime(m_theAlarm.GetAlarmTime());
			myCal.add( Calendar.MINUTE, theEvent.GetActualTime() );
			evtOccur.SetEndDate(myCal.getTime());
			theEvent = theEvent.ChangeEventToOccurance(evtOccur);
		}
		Element eventE = xmlDoc.createElement(XML_EVENT);
		theEvent.GetEventContents(eventE, m_dateTimeFormat, "", false);
		rootE.appendChild(eventE);

		Date curTime = new Date();
		// The difference in milliseconds is negative once the event has started. That case is
		// marked past and the sign is flipped, so the split below always works on a non-negative
		// value.
		long whenDue = theEvent.GetEventStart().getTime() - curTime.getTime();
    
		Element dueE = xmlDoc.createElement(XML_DUE);
		if (whenDue < 0)
		{
			dueE.setAttribute(XML_PAST, "yes");
			whenDue = -whenDue;
		}
		else
			dueE.setAttribute(XML_PAST, "no");
    
		// Worked example: 90061000 ms gives days = 1, leaving 3661000 ms, so hours = 1 and minutes
		// = 1, and the remaining second is dropped.
		int days = (int)(whenDue/1000/60/60/24);
		int hours = (int)(whenDue - (days*24L*60*60*1000))/1000/60/60;
		int minutes = (int)(whenDue - (days*24L*60*60*1000) - (hours*60*60*1000))/1000/60;
    
		dueE.setAttribute(XML_DAYS, Integer.toString(days));
		dueE.setAttribute(XML_HOURS, Integer.toString(hours));
		dueE.setAttribute(XML_MINUTES, Integer.toString(minutes));

		// The due element goes inside the alarm, and the alarm is appended after the event, so the
		// root holds the lists, then the event, then the alarm.
		alarmE.appendChild(dueE);
		rootE.appendChild(alarmE);
	}
}
