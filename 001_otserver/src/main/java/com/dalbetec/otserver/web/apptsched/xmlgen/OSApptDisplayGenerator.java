package com.dalbetec.otserver.web.apptsched.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.xmlgen.SessionDisplayGenerator;

import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Responsible for generating the display of the OnlineSched appt.html page. 
 */
public class OSApptDisplayGenerator extends SessionDisplayGenerator 
{
	//HTTP Parameters
	public static final String HTTP_BROWSER = "browser";
	public static final String HTTP_USER = "user";
	public static final String HTTP_TIMEZONE = "timezone";
	public static final String HTTP_LAYOUT = "layout";
	public static final String HTTP_ACTION = "action";
	public static final String HTTP_ERRMSG = "errmsg";
	public static final String HTTP_AUTOREMINDER = "autoreminder"; 	//true if an e-mail is to sent to the user
																	//for a reminder about this event
	
	//XML Attributes
	public static final String XML_EVENTID = "eventid";		//eventid of the event chosen
	public static final String XML_EVENTDATE = "eventdate";	//date of the event on which this event was selected
	public static final String XML_SHOWLABEL = "showlabel";
	public static final String XML_SHOWKEYWORD = "showkeyword";
	public static final String XML_LABELNAME = "labelname";
	public static final String XML_KEYWORDNAME = "keywordname";
	public static final String XML_ALARM = "alarm";
	
	//Possible actions which have occurred prior to displaying the appt.html page
	public static final int ACTION_CONFIRM = 1;
	public static final int ACTION_SCHEDULED = 2;
	public static final int ACTION_FULL = 3;
	public static final int ACTION_ALREADYSCHED = 4;

	public static final String OSTIME_PATTERN = "hh:mm a zzz";
	
	//Members
	private OTPEvent m_event = null;	//Event that the client has chosen
	private String m_alarm = "";		//alarm setting chosen
	private String m_selectedDate = "";	//date this particular event was found on
	private String m_browserName;
	private int m_nType = ACTION_CONFIRM;
	private String m_errmsg;
	
	/**
	 * nType is expected to be one of the ACTION_ constants. An unknown value is sent to the page
	 * as "confirm" but still includes the event data.
	 */
	public OSApptDisplayGenerator(OnlineSession session, String browserName, OTPEvent event, String alarm, String selectedDate, int nType, String msg)
	{
		super(session);
		m_browserName = browserName;
		m_event = event;
		m_alarm = alarm;
		m_selectedDate = selectedDate;
		m_nType = nType;
		m_errmsg = msg;	
	}
	
	@Override
	public String GetRootName() 
	{
		return "osappt";
	}

	/**
	 * Generate the XML for the appointment page: the HTTP parameters
	 * and, unless the event is full, the chosen event's data
	 */
	@Override
	public void CreateXML(Document xmlDoc)
	{
		super.CreateXML(xmlDoc);
		OnlineSession session = (OnlineSession) m_session;
		Element paramE;
		String actionName;
		
		//====================HTTP Parameters===============================================
		Element paramsE = GetHttpParamsElement();
		
		//Browser
		Element browserElement = xmlDoc.createElement("param");
		browserElement.setAttribute("name", HTTP_BROWSER);
		browserElement.setAttribute("value", m_browserName);
		paramsE.appendChild(browserElement);
		
		//Layout
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_LAYOUT);
		paramE.setAttribute(XML_SHOWLABEL, (OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedShowLabel() ? "true" : "false"));
		paramE.setAttribute(XML_SHOWKEYWORD, (OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedShowKeyword() ? "true" : "false"));
		paramE.setAttribute(XML_LABELNAME, OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedLabelName());
		paramE.setAttribute(XML_KEYWORDNAME, OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedKeywordName());
		paramsE.appendChild(paramE);
		
		//User
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_USER);
		paramE.setAttribute("value", session.GetUsername());
		// A full event may come without its event object; the ID is then left empty.
		paramE.setAttribute(XML_EVENTID, m_event != null ? m_event.GetEventID() : "");	//Store the eventID
		paramE.setAttribute(XML_EVENTDATE, m_selectedDate);
		paramsE.appendChild(paramE);
		
		//Pass Error Message through XML
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_ERRMSG);
		paramE.setAttribute("value", m_errmsg);
		paramsE.appendChild(paramE);
		
		//Action
		actionName = "confirm";
		// No default branch is needed because actionName is set to "confirm" before the switch.
		switch (m_nType)
		{
			case ACTION_CONFIRM :
				actionName  = "confirm";
				break;
			case ACTION_SCHEDULED :
				actionName  = "scheduled";
				break;
			case ACTION_FULL : 
				actionName  = "full";
				break;
			case ACTION_ALREADYSCHED : 
				actionName  = "alreadysched";
				break;
		}
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_ACTION);
		paramE.setAttribute("value", actionName);
		paramsE.appendChild(paramE);
		
		//Set the auto reminder
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_AUTOREMINDER);
		paramE.setAttribute("value", Boolean.toString(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedAutoReminder()));
		paramsE.appendChild(paramE);
		
		//====================XML ATTRIBUTES================================================
		//Unless the event is full, include the event data
		if (m_nType != ACTION_FULL)
		{
			Element rootE = xmlDoc.getDocumentElement();
			Element eventE = xmlDoc.createElement("event");	//Element for the event
			
			//Setup Calendars
			Calendar clientCal = Calendar.getInstance(this.m_session.GetTimeZone());
			//date format for the client
			SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
			clientDateFormat.setCalendar(clientCal);
			SimpleDateFormat clientTimeFormat = new SimpleDateFormat(OSTIME_PATTERN);
			clientTimeFormat.setCalendar(clientCal);
			
			//Since the appt is for a repeating event, need to find the 
			//actual date the appointment is being made for.  Put into clientCal
			if (m_event.DoesRepeat() == true)
			{
				//Obtain date for this event
				Date occurDate = null;
				try
				{	//The date is given in "MMM dd, yyyy" format, so need to convert it to a Date object
					occurDate = clientDateFormat.parse(m_selectedDate);
				}
				catch (ParseException pe)
				{
					// If the selected date cannot be parsed, the current moment is used instead of
					// a midnight date, so the added hours land on an offset time of day.
					occurDate = new Date();
					OTPUtils.Log("Bad date format in select event command!!!", 2);
				}
				clientCal.setTime(occurDate);
				
				//Obtain the relative start time for this event
				Date start = m_event.GetEventStart();
				//Convert the Date to a calendar so that it is easier to pull out hours and minutes
				Calendar otherClientCal = Calendar.getInstance(this.m_session.GetTimeZone());
				otherClientCal.setTime(start);
				
				//Add the start time to the occurs date
				clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
				clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
				// The event object itself is modified. Anyone else holding the same object will
				// see the shifted start and end.
				m_event.SetEventStart(clientCal.getTime());
				
				//Obtain the relative end time for this event
				Date end = m_event.GetEventEnd();
				// clientCal is reset to the occurrence date so the end time is added to that date,
				// not to the start time just computed.
				clientCal.setTime(occurDate);
				otherClientCal.setTime(end);
				
				//Add the end time to the occurs date
				clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
				clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
				m_event.SetEventEnd(clientCal.getTime());		
			}
			
			//Set the event data
			m_event.GetEventContentsOS(eventE, clientDateFormat, clientTimeFormat);
			
			//Set the alarm value
			eventE.setAttribute(XML_ALARM, m_alarm);
			
			//Append the event element to the root
			rootE.appendChild(eventE);
		}
	}

}
