package com.dalbetec.otserver.web.client.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.WebClientPrefs;
import com.dalbetec.otserver.db.objects.WebClientPublishPrefs;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MonthDisplayGenerator 
	extends CalendarDisplayGenerator
{
	public static final String XML_COLOR_TEXT = "colortext";
	public static final String XML_COLOR_BULLET = "colorbullet";
	public static final String XML_TEXT_WRAP = "textwrap";
	public static final String XML_REDUCED_SPACING = "reducedspacing";
	public static final String MONTH_DATE_PATTERN = "MMMM yyyy";

	protected boolean m_bColorText;
	protected boolean m_bColorBullet;

	
	public MonthDisplayGenerator(ClientSession session, String date, String width, String height, boolean bPublish) {
		super(session, date, width, height, bPublish);
		
		m_viewName = "OTPClientMonth";
		m_fullDateFormat = new SimpleDateFormat(MONTH_DATE_PATTERN);
		Calendar clientCal = Calendar.getInstance(m_session.GetTimeZone());
		m_fullDateFormat.setCalendar(clientCal);
		
		WebClientPrefs prefs = session.GetPrefs();
		m_eventinfoorder = prefs.GetMonthEventDisplayOrder();
		m_contactinfoorder = prefs.GetMonthContactDisplayOrder();
		
		if(bPublish) {
			WebClientPublishPrefs pubprefs = session.GetPubPrefs();
			// attributes to show
			m_bShowAttendees = pubprefs.ShowAttendees();
			m_bShowStartTime = pubprefs.ShowStartTime();
			m_bShowEndTime = pubprefs.ShowEndTime();
			m_bShowAMPM = true;
			m_bShowLabel = pubprefs.ShowLabel();
			m_bShowKeyword = pubprefs.ShowKeyword();
			m_bShowContacts = pubprefs.ShowContacts();
			m_bShowCustomFields = pubprefs.ShowCustomFields();
			m_bShowContactsAddr = pubprefs.ShowContactsAddr();
			m_bShowContactsPh = pubprefs.ShowContactsPh();
			m_bColorText = pubprefs.ColorText();
			m_bColorBullet = pubprefs.ColorBullet();
		}
		else {	
			m_bShowAMPM = prefs.MonthShowAMPM();
			m_bColorText = prefs.MonthColorText();
			m_bColorBullet = prefs.MonthColorBullet();
			m_eventinfodisplay = prefs.GetMonthEventInfoDisplay();
			m_contactinfodisplay = prefs.GetMonthContactInfoDisplay();
		}
	}

	public String GetPrevious() {
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		if (m_requestedDate != null && !m_requestedDate.equals("") ) {
			try {
				// An empty or unparseable date leaves the calendar at the current time, so
				// navigation falls back to today's month.
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);				
			}
			catch(ParseException e){}
		}
		SetPreviousMonth(cal);

		return m_dateFormat.format(cal.getTime());
	}
	public String GetNext() {
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		if (m_requestedDate != null && !m_requestedDate.equals("") ) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);				
			}
			catch(ParseException e){}
		}
		SetNextMonth(cal);

		return m_dateFormat.format(cal.getTime());
	}
	public String GetStart() {
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		if (m_requestedDate != null && !m_requestedDate.equals("") ) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);				
			}
			catch(ParseException e){}
		}
		// Start is the first day of the month, moved back to the start of its week when not
		// publishing.
		SetStartOfMonth(cal, 1);

		return m_dateTimeFormat.format(cal.getTime());
	}
	public String GetEnd() {
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		if (m_requestedDate != null && !m_requestedDate.equals("") ) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);				
			}
			catch(ParseException e){}
		}
		SetEndOfMonth(cal, 1);

		return m_dateTimeFormat.format(cal.getTime());
	}

	/**
	 * Searching uses the same end point as the displayed month.
	 */
	public String GetEndFind() {
		return GetEnd();
	}

	public void CreateXML(Document xmlDoc) {
		super.CreateXML(xmlDoc);

		// set attributes
		m_viewElement.setAttribute(XML_COLOR_TEXT, Boolean.toString(m_bColorText));
		m_viewElement.setAttribute(XML_COLOR_BULLET, Boolean.toString(m_bColorBullet));
		if(m_bPublish) {
			m_viewElement.setAttribute(XML_TEXT_WRAP, Boolean.toString(GetPubPrefs().UseTextWrap()));
			m_viewElement.setAttribute(XML_REDUCED_SPACING, Boolean.toString(GetPubPrefs().UseReducedSpacing()));
			m_viewElement.setAttribute("pagewidth", GetPageWidth());
			m_viewElement.setAttribute("pageheight", GetPageHeight());
		}

		Element rootE = xmlDoc.getDocumentElement();		

		// calculate start/end of this month based on given date
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		if (m_requestedDate != null && !m_requestedDate.equals("") ) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			}
			catch(ParseException e){}
		}
		
		Date saveDate = cal.getTime();
		
		Calendar calEnd = Calendar.getInstance(m_session.GetTimeZone());
		Date endOfMonth;
		if(m_bPublish) {
			// view end date for published month is the earlier of pub end date & end of current month

			// set date to publish date
			try {
				// If the publish end date fails to parse, calEnd stays at the current time before
				// SetEndOfDay is applied.
				Date reqDate = m_dateFormat.parse(GetPubPrefs().GetViewEndDate());
				calEnd.setTime(reqDate);				
			}
			catch(ParseException e){}
			SetEndOfDay(calEnd);
			
			SetEndOfMonth(cal, 1);
			SetEndOfDay(cal);
			// Published views stop at whichever is earlier, the publish end date or month end;
			// e.g. an end date of the 10th cuts the month off at the 10th.
			if( calEnd.getTimeInMillis() < cal.getTimeInMillis()) {
				endOfMonth = calEnd.getTime(); //set end of month to either pub rule end or end of month
			}
			else endOfMonth = cal.getTime();
			// Published views start at the requested date itself, not at a week boundary, because
			// cal is restored without SetStartOfMonth.
			cal.setTime(saveDate);
		}
		else {
			SetEndOfMonth(cal, 1);
			// For normal views calEnd becomes the end of the last week, which can fall in the next
			// month.
			calEnd.setTime(cal.getTime()); //set end date to end of the last week of this month
			endOfMonth = calEnd.getTime();		
			cal.setTime(saveDate);
			SetStartOfMonth(cal, 1);
		}

		String loggedUser = m_session.GetUsername();
		// get names shown and build a list from them	
		StringBuffer userlist = new StringBuffer();
		Vector namesShown;
		if(m_bPublish) namesShown = GetPubPrefs().GetNamesInView();
		else namesShown = GetPrefs().GetNamesInView();
		for(Enumeration<String> ne = namesShown.elements(); ne.hasMoreElements();) {
			// get user
			String username = ne.nextElement();
			OTPUser user =  OTPServer.GetServer().GetUser(username);
			if (user == null)
				continue;

			// check permissions
			OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(user.GetName(), new OTPName(loggedUser, m_Server.GetServerName()));

			// add all names shown that can be viewed by session user and that are not groups
			if(sessionuserSlip.CanViewSchedule() && !user.IsGroup()) {
				// append to list
				userlist.append("\t"); // seperator
				userlist.append(username);
			}
		}
		String users = userlist.toString();
		
		// calculate events for a month here
		Date endDate = calEnd.getTime();
		Date startDate = cal.getTime();
			 
		// cycle through the month and create event elements
		try {
			// All events for the whole range are fetched once and then filtered per day, rather
			// than querying for each day.
			Vector<Object> events = m_Server.GetEvents(startDate, endDate, users, false, false);

			while( cal.getTimeInMillis() < calEnd.getTimeInMillis() ) {
				// xml starts with "month" element
				Element monthE = xmlDoc.createElement("month");
				rootE.appendChild(monthE);
				// display date that used to generate this month
				monthE.setAttribute("date", m_dateFormat.format(saveDate));
				// add month display to element
				Calendar endCal = Calendar.getInstance(m_session.GetTimeZone());
				endCal.setTime(endOfMonth);
				String displayDate = GetDisplayDate(cal, endCal);
				monthE.setAttribute("display", displayDate);
				
				// next element is the week that includes this date
				int daynum = cal.get(Calendar.DAY_OF_WEEK);
				while(cal.getTimeInMillis() < endOfMonth.getTime() ) {
					Element weekE = xmlDoc.createElement("week");
					monthE.appendChild(weekE);
					weekE.setAttribute("date", m_dateFormat.format(cal.getTime()));
					
					boolean bMoreDaysInWeek = true;
					// In published views the day loop also stops once the date passes endOfMonth,
					// so the last week may be partial.
					for(int d=0; d<7 && bMoreDaysInWeek && (!m_bPublish || cal.getTimeInMillis() <= endOfMonth.getTime()); ++d) {
						Element dayE = xmlDoc.createElement("day");					
						weekE.appendChild(dayE);
						dayE.setAttribute("date", m_dateFormat.format(cal.getTime()));
						dayE.setAttribute("num", Integer.toString(daynum));
						// add days events to the day element
						
						SetEndOfDay(cal);
						endDate = cal.getTime();
						Enumeration<Object> eventList;
						eventList = events.elements();
						Vector actualEventList = GetEventsForDay(startDate, endDate, eventList);
						
						// add any events to day
						for(Enumeration<OTPEvent> se = actualEventList.elements(); se.hasMoreElements() && !m_Server.Done(); ) {
							OTPEvent foundEvent = se.nextElement();
													
							// build event element and append to day
							Element eventE = xmlDoc.createElement("event");
							foundEvent.GetEventContents(eventE, m_dateTimeFormat, loggedUser, (!m_bPublish));
							dayE.appendChild(eventE);					
						}
						
						// end of week
						bMoreDaysInWeek = cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY;
						++daynum;
						SetStartOfDay(cal);
						SetNextDay(cal);
						startDate = cal.getTime(); //set start date to start of the next day
					}
				}
				// After each month block the range end is recomputed for the next month, still
				// capped by calEnd, so one view can emit several "month" elements.
				saveDate = cal.getTime();
				SetEndOfMonth(cal, 1);
				SetEndOfDay(cal);
				if( calEnd.getTimeInMillis() < cal.getTimeInMillis()) {
					endOfMonth = calEnd.getTime(); //set end of month to either pub rule end or end of month
				}
				else endOfMonth = cal.getTime();
				
				cal.setTime(saveDate);
			}
		}		
		catch(IOException ioe) { OTPUtils.Log("IO Exception during event collection for web client, collection failed.", 2); }
	}

	public void SetStartOfMonth(Calendar cal, int weekStartDay) {
		// back up to first day of the month -- it may already be
		int rolls = cal.get(Calendar.DAY_OF_MONTH);
		for (int i=0; i<rolls-1; ++i)
			SetPreviousDay(cal);
		
		// go to first day of week
		if(!m_bPublish) SetStartOfWeek(cal, weekStartDay);
	}

	public void SetEndOfMonth(Calendar cal, int weekStartDay) {
		int month = cal.get(Calendar.MONTH);
		
		// Moves forward until the month changes, then back one day to land on the last day of the
		// month.
		do {
			SetNextDay(cal);
		} while(cal.get(Calendar.MONTH) == month);
		
		// back up
		SetPreviousDay(cal);// subtract 1 day
		
		if(!m_bPublish) {
			// go to end of week
			SetEndOfWeek(cal, weekStartDay);
			
			// When the week end spills into the next month, the time is reset to start of day.
			if(cal.get(Calendar.MONTH) != month) {
				SetStartOfDay(cal);
			}
		}
	}
}
