/*
 * Builds the XML for a week calendar view, either a Monday–Friday week or a Sunday–Saturday week,
 * using the session's personal or publish preferences. The constructor copies view settings from
 * whichever preference set applies. GetStart, GetEnd, GetPrevious and GetNext derive the week
 * bounds from the requested date. CreateXML fetches the events for the whole range in one query
 * and splits them per day with GetEventsForDay; GenerateTimeBlocks then places each day's events
 * into rows of m_increment minutes, and CreateXML emits week, time and day elements from those
 * rows. Both row walks step a calendar by the increment and apply the same daylight-saving
 * correction, so the row labels and the blocks stay aligned.
 */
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

public class WeekDisplayGenerator extends CalendarDisplayGenerator {

	/**
	 * Attribute set on the view element only in publish mode; it records whether weekends are
	 * shown.
	 */
	public static final String XML_SHOW_WEEKENDS = "showweekends";
	/**
	 * Element name of the per-day header that CreateXML appends to the view element.
	 */
	public static final String XML_DOW = "dow";	

	/**
	 * One display row of the week grid, shared by all days of the week and filled by
	 * GenerateTimeBlocks.
	 */
	private class TimeBlock {
		/**
		 * GenerateTimeBlocks passes the row's index here, not a minute count.
		 */
		public long m_offsetMinute;
		/**
		 * Row length in minutes; it starts at m_increment and is stretched when an event placed in
		 * the row ends after the row's end.
		 */
		public long m_span;
		/**
		 * One DayInfo per displayed day, in day order; CreateXML numbers them from 0.
		 */
		public Vector<DayInfo> m_dayInfoList;

		public TimeBlock(int offsetMinute, int increment) {
			m_offsetMinute = offsetMinute;
			m_span = increment;
			m_dayInfoList = new Vector<DayInfo>();
		}
	}

	/**
	 * The events that start inside one row on one day, tagged with that day's date formatted by
	 * m_dateFormat.
	 */
	private class DayInfo {
		public String m_date;
		public Vector<OTPEvent> m_eventList;

		public DayInfo(String date) {
			m_date = date;
			m_eventList = new Vector<OTPEvent>();
		}
	}
	
	/**
	 * Also selects Sunday (7) or Monday (5) as the first day of the week in every method below.
	 */
	protected int m_nNumDays;	// number days in week 5 or 7

	public WeekDisplayGenerator(ClientSession session, String date, String width, String height, boolean bPublish) {
		super(session, date, width, height, bPublish);
		m_viewName = "OTPClientWeek";
		
		// The display orders come from the personal preferences even when publishing.
		WebClientPrefs prefs = session.GetPrefs();
		m_eventinfoorder = prefs.GetWeekEventDisplayOrder();
		m_contactinfoorder = prefs.GetWeekContactDisplayOrder();


		if (m_bPublish) {
			WebClientPublishPrefs pubprefs = session.GetPubPrefs();
			
			m_startHour = pubprefs.GetViewStartHour(false);	
			m_startMinute = pubprefs.GetViewStartMinute();
			m_endHour = pubprefs.GetViewEndHour(false);
			m_endMinute = pubprefs.GetViewEndMinute();
			// An end hour of 0 means midnight and becomes 24:00, so the row count stays positive:
			// start 8:00, end 0:00, increment 60 gives (1440-480)/60 = 16 rows.
			if (m_endHour == 0) {
				m_endHour = 24;
				m_endMinute = 0;
			}
			m_endSecond = 0;
			m_increment = pubprefs.GetViewIncrement();

			if (pubprefs.ShowWeekends()) {
				m_nNumDays = 7;
			} else {
				m_nNumDays = 5;
			}
			
			m_bShowAttendees = pubprefs.ShowAttendees();
			m_bShowStartTime = pubprefs.ShowStartTime();
			m_bShowEndTime = pubprefs.ShowEndTime();
			// Published views always label rows with AM or PM.
			m_bShowAMPM = true;
			m_bShowLabel = pubprefs.ShowLabel();
			m_bShowKeyword = pubprefs.ShowKeyword();
			m_bShowContacts = pubprefs.ShowContacts();
			m_bShowContactsAddr = pubprefs.ShowContactsAddr();
			m_bShowContactsPh = pubprefs.ShowContactsPh();
			m_bShowCustomFields = pubprefs.ShowCustomFields();
			m_bShowTotalContacts = pubprefs.ShowTotalContacts();
			m_bShowTotalAttendees = pubprefs.ShowTotalAttendees();
			
		} else {
			m_startHour = prefs.GetWeekViewStartHour(false);
			m_startMinute = prefs.GetWeekViewStartMinute();
			m_endHour = prefs.GetWeekViewEndHour(false);
			m_endMinute = prefs.GetWeekViewEndMinute();
			if (m_endHour == 0) {
				m_endHour = 24;
				m_endMinute = 0;
			}
			m_endSecond = 0;
			m_increment = prefs.GetWeekViewIncrement();
			
			if (prefs.ShowWeekends()) {
				m_nNumDays = 7;
			} else {
				m_nNumDays = 5;
			}

			m_bShowAMPM = prefs.WeekShowAMPM();
			m_bShowTotalContacts = prefs.WeekShowTotalContacts();
			m_bShowTotalAttendees = prefs.WeekShowTotalAttendees();
			m_bShowSmIcons = prefs.WeekShowSmallIcons();
			m_bShowTotalPersonOnly = prefs.WeekShowTotalPersonOnly();
			m_eventinfodisplay = prefs.GetWeekEventInfoDisplay();
			m_contactinfodisplay = prefs.GetWeekContactInfoDisplay();
		}
	}

	public String GetPrevious() {
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		// When the date is empty or fails to parse, cal keeps the current time in the session's
		// time zone.
		if (m_requestedDate != null && !m_requestedDate.equals("")) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);		
				cal.setTime(reqDate);
			} catch (ParseException e) {
			}
		}
		
		SetPreviousWeek(cal);
		return m_dateFormat.format(cal.getTime());
	}


	public String GetNext() {
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
							
		if (m_requestedDate != null && !m_requestedDate.equals("")) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);		
				cal.setTime(reqDate);
			} catch (ParseException e) {
			}
		}
		
		SetNextWeek(cal);
		return m_dateFormat.format(cal.getTime());
	}


	public String GetStart() {
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		
		if (m_requestedDate != null && !m_requestedDate.equals("")) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);		
				cal.setTime(reqDate);
			} catch (ParseException e) {
			}
		}		
						
		// Seven-day weeks start on Sunday and five-day weeks on Monday, matching CreateXML.
		if (m_nNumDays > 5) {
			SetStartOfWeek(cal, Calendar.SUNDAY);		
		} else {
			SetStartOfWeek(cal, Calendar.MONDAY);
		}
		
		SetStartOfDay(cal);
		return m_dateTimeFormat.format(cal.getTime());
	}


	public String GetEnd() {
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		
		if (m_requestedDate != null && !m_requestedDate.equals("")) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);		
				cal.setTime(reqDate);
			} catch (ParseException e) {
			}
		}		
						
		if (m_nNumDays > 5) {
			SetStartOfWeek(cal, Calendar.SUNDAY);		
		} else {
			SetStartOfWeek(cal, Calendar.MONDAY);
		}
		
		// Adding m_nNumDays-1 moves from the first day to Saturday or Friday, and SetEndOfDay
		// makes that last day inclusive.
		cal.add(Calendar.DATE, m_nNumDays-1);
		SetEndOfDay(cal);
		return m_dateTimeFormat.format(cal.getTime());
	}


	/**
	 * Searches cover the same range as the displayed week.
	 */
	public String GetEndFind() {
		return GetEnd();
	}


	public String GetDisplayDate(Calendar cal, Calendar endCal) {
		Calendar startWeekCal = Calendar.getInstance(m_session.GetTimeZone());		
		startWeekCal.setTime(cal.getTime());
		
		Calendar endWeekCal = Calendar.getInstance(m_session.GetTimeZone());
		endWeekCal.setTime(endCal.getTime());
		
		// Published views keep the range they were given; other views snap to the whole week that
		// contains cal.
		if (!m_bPublish) {
			if (m_nNumDays > 5) {
				SetStartOfWeek(startWeekCal, Calendar.SUNDAY);		
			} else {
				SetStartOfWeek(startWeekCal, Calendar.MONDAY);
			}
			
			endWeekCal.setTime(startWeekCal.getTime());
			endWeekCal.add(Calendar.DATE, m_nNumDays-1);
		}
			
		
		String form1;
		String form2;

		// The year is printed once unless the two ends fall in different years, and the month
		// appears on the end side only when it differs from the start's month.
		if (startWeekCal.get(Calendar.YEAR) != endWeekCal.get(Calendar.YEAR)) {
			form1 = "MMMM dd yyyy";
			form2 = "MMMM dd yyyy";
		} else if (startWeekCal.get(Calendar.MONTH) != endWeekCal.get(Calendar.MONTH)) {
			form1 = "MMMM dd";
			form2 = "MMMM dd yyyy";
		} else {
			form1 = "MMMM dd";
			form2 = "dd yyyy";
		}

		SimpleDateFormat startDate = new SimpleDateFormat(form1);
		startDate.setTimeZone(m_session.GetTimeZone());

		SimpleDateFormat endDate = new SimpleDateFormat(form2);
		endDate.setTimeZone(m_session.GetTimeZone());
		
		String displayDate = startDate.format(startWeekCal.getTime()) + " - " + endDate.format(endWeekCal.getTime());
		return displayDate;
	}


	public void CreateXML(Document xmlDoc) {
		super.CreateXML(xmlDoc);

		if (m_bPublish) {
			// Published pages also carry the page size for layout.
			m_viewElement.setAttribute(XML_SHOW_WEEKENDS, Boolean.toString(this.GetPubPrefs().ShowWeekends()));
			m_viewElement.setAttribute("pagewidth", GetPageWidth());
			m_viewElement.setAttribute("pageheight", GetPageHeight());
		}

		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		if (m_requestedDate != null && !m_requestedDate.equals("")) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);				
				cal.setTime(reqDate);			
			} catch (ParseException e) {
			}
		} 

		// weekEndDay is the day whose column closes each week's day loop.
		int weekStartDay = (m_nNumDays == 5) ? Calendar.MONDAY : Calendar.SUNDAY;
		int weekEndDay = (m_nNumDays == 5) ? Calendar.FRIDAY : Calendar.SATURDAY;
			
		Calendar calEnd = Calendar.getInstance(m_session.GetTimeZone());
		if (m_bPublish) {

			try {
				// A published range runs to its stored end date; if that fails to parse, calEnd
				// stays at the current time.
				Date reqDate = m_dateFormat.parse(this.GetPubPrefs().GetViewEndDate());				
				calEnd.setTime(reqDate);	
			} catch (ParseException e) {
			}
			
			// A five-day published view that starts on a weekend moves forward to Monday: Saturday
			// +2 days, Sunday +1 day.
			if (m_nNumDays == 5) {
				if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
					cal.add(Calendar.DATE, 2);
				} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
					cal.add(Calendar.DATE, 1);
				}
			}
			SetStartOfDay(cal);
			
		} else {
			SetStartOfWeek(cal, weekStartDay);
			calEnd.setTime(cal.getTime());
			calEnd.add(Calendar.DATE, m_nNumDays-1);
		}

		// Makes the last day inclusive, so events late on that day are fetched and shown.
		SetEndOfDay(calEnd);
		
		Element rootE = xmlDoc.getDocumentElement();

		String loggedUser = m_session.GetUsername();
		// Each accepted name is added with a leading tab, so the list passed to GetEvents looks
		// like "\tname1\tname2".
		StringBuffer userlist = new StringBuffer();
		
		Vector<String> namesShown;
		if (m_bPublish) {
			namesShown = GetPubPrefs().GetNamesInView();
		} else {
			namesShown = GetPrefs().GetNamesInView();			
		}
		Enumeration<String> ne = namesShown.elements();
		
		while (ne.hasMoreElements()) {
			String username = ne.nextElement();
			OTPUser user = OTPServer.GetServer().GetUser(username);
			// Names in the view that no longer resolve to a user are skipped.
			if (user == null)
				continue;
			
			OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(user.GetName(), new OTPName(loggedUser,m_Server.GetServerName()));
			// Only non-group users whose sharing slip lets the logged-in user view their schedule
			// are queried.
			if (sessionuserSlip.CanViewSchedule() && !user.IsGroup()) {
				userlist.append("\t").append(username);
			}
		}
		
		String users = userlist.toString();

		SimpleDateFormat dayDate = new SimpleDateFormat("EEEE dd");
		dayDate.setTimeZone(m_session.GetTimeZone());
		
		Date startDate = cal.getTime();
		Date endDate = calEnd.getTime();
		Date weekStartDate = cal.getTime();
		
		try {
			// A single query covers the whole range; each day later takes its share with
			// GetEventsForDay.
			Vector<Object> events = m_Server.GetEvents(startDate, endDate, users, false, false);			

			while (cal.getTimeInMillis() < calEnd.getTimeInMillis()) {
				
				Element weekE = xmlDoc.createElement("week");				
				rootE.appendChild(weekE);
				weekE.setAttribute("date", m_dateFormat.format(cal.getTime()));
				// cal is briefly moved to the end of the day to get endDate, then put back to the
				// day's start.
				SetEndOfDay(cal);
				endDate = cal.getTime();
				cal.setTime(startDate);
				
				Vector<Vector<Object>> dayeventLists = new Vector<Vector<Object>>();
				
				boolean bMoreDaysInWeek = true;
				// The day loop stops after weekEndDay, or sooner when the day's end passes calEnd,
				// as a published range can end mid-week.
				while (bMoreDaysInWeek && endDate.getTime() <= calEnd.getTimeInMillis()) {
					Element dowE = xmlDoc.createElement(XML_DOW);
					dowE.setAttribute("name", dayDate.format(cal.getTime()));
					dowE.setAttribute("date", m_dateFormat.format(cal.getTime()));
					// Day headers go under the view element, not under the week element.
					m_viewElement.appendChild(dowE);

					Enumeration<Object> eventList = events.elements();
					// GenerateTimeBlocks removes events from these per-day lists as it places
					// them.
					Vector<Object> sortedEventList = GetEventsForDay(startDate, endDate, eventList);
					dayeventLists.add(sortedEventList);
					
					bMoreDaysInWeek = (cal.get(Calendar.DAY_OF_WEEK) != weekEndDay);
					
					if (bMoreDaysInWeek) {
						SetNextDay(cal);
						startDate = cal.getTime();
						SetEndOfDay(cal);
						endDate = cal.getTime();
						cal.setTime(startDate);						
					}
				}
				
				// Rewinds cal to the week's first day, so the time labels and GenerateTimeBlocks
				// both start from there; endDate still holds the end of the last day processed.
				cal.setTime(weekStartDate);
				Calendar endCal = Calendar.getInstance(m_session.GetTimeZone());
				endCal.setTime(endDate);
				
				String displayDate = GetDisplayDate(cal, endCal);
				weekE.setAttribute("display", displayDate);
	
				Vector<TimeBlock> timeBlocks = GenerateTimeBlocks(cal, dayeventLists);				
				int rownumber = 0;
				int tempHour = -1;
	
				Calendar dayCal = Calendar.getInstance(m_session.GetTimeZone());
				
				boolean bSprangForward = false;
				
				Enumeration<TimeBlock> tbe = timeBlocks.elements();
				while (tbe.hasMoreElements() && !m_Server.Done()) {
					TimeBlock curTimeBlock = tbe.nextElement();
					
					Element timeE = xmlDoc.createElement("time");
					String timeString;
					
					// Full hours use a 12-hour label with 0 shown as 12; other rows show only the
					// minutes.
					if (cal.get(Calendar.MINUTE) == 0) {
						int hour = cal.get(Calendar.HOUR);
						if (hour == 0) hour = 12;

						// Just after a spring-forward step back, tempHour holds the hour label
						// that the clock itself does not show.
						if (tempHour != -1) {
							hour = tempHour;
						}						
						
						timeString = Integer.toString(hour) + " " + (cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
						
					} else {
						int minute = cal.get(Calendar.MINUTE);
						// Minute 5 prints as ":05" and minute 30 prints as ":30".
						timeString = (":") + ( (minute == 5) ? "0" : "" ) + Integer.toString(minute);
					}
					
					timeE.setAttribute("display", timeString);
					timeE.setAttribute("value", m_timeFormat.format(cal.getTime()));
					timeE.setAttribute("row", Integer.toString(rownumber));
					weekE.appendChild(timeE);
	
					int dayCount = 0;
					dayCal.setTime(cal.getTime());
	
					Enumeration<DayInfo> ue = curTimeBlock.m_dayInfoList.elements();
					while (ue.hasMoreElements() && !m_Server.Done()) {
						DayInfo curDayInfo = ue.nextElement();
	
						Element dayE = xmlDoc.createElement("day");
						dayE.setAttribute("date", curDayInfo.m_date);
						dayE.setAttribute("number", Integer.toString(dayCount));
						timeE.appendChild(dayE);
	
						if (curDayInfo.m_eventList.size() > 0) {
							// A table is generated only for cells that hold events; dayCal carries
							// this row's time on that cell's day.
							GenerateTable(xmlDoc, dayCal.getTime(), dayE, curDayInfo.m_eventList, users, loggedUser);
						}
	
						SetNextDay(dayCal);
						
						// While bSprangForward is set, dayCal moves an extra hour after the first
						// column, so the later days use their real clock hour for this row.
						if (++dayCount == 1 && bSprangForward) {
							dayCal.add(Calendar.HOUR,1);
						}
						
					}
	
					// Compensate for daylight saving transitions that repeat or skip an hour
					int hourPrev = cal.get(Calendar.HOUR_OF_DAY);
					// Fall-back example: from the first 1:30, adding 30 minutes reaches the
					// repeated 1:00; the hour is unchanged, so one hour is added to reach 2:00.
					// Spring-forward example: from 1:30, adding 30 minutes reaches 3:00, a jump of
					// 2 hours, so cal steps back one real hour and the row is labelled 2 through
					// tempHour. The next full hour takes the else branch and clears both flags.
					cal.add(Calendar.MINUTE, m_increment);
					int hourCur = cal.get(Calendar.HOUR_OF_DAY);
					if (cal.get(Calendar.MINUTE) == 0) {
						
						if (hourPrev == hourCur) {
							cal.add(Calendar.HOUR,1);
						} else if ((hourCur - hourPrev) > 1 && !bSprangForward) {
							cal.add(Calendar.HOUR,-1);
							tempHour = hourPrev+1;
							bSprangForward = true;
						} else {
							tempHour = -1;
							bSprangForward = false;
						}
						
					}							
					rownumber++;
				}
				
				// Moves to the first day of the next week: Friday +3 days gives Monday, and
				// Saturday +1 day gives Sunday.
				SetEndOfWeek(cal, weekEndDay);
				SetStartOfDay(cal);
				
				if (m_nNumDays == 5) {
					cal.add(Calendar.DATE, 3);
				} else {
					SetNextDay(cal);
				}
	
				weekStartDate = cal.getTime();
				startDate = cal.getTime();
			}
		} catch (IOException e) {
			// Elements appended before the failure stay in the document.
			OTPUtils.Log("IO Exception during event collection for web client, collection failed.", 2);
		}
	}

	/**
	 * Returns one TimeBlock per row. Each day's events are placed into the first row whose window
	 * contains their start, so CreateXML can read the rows and columns in order. The event lists
	 * passed in are emptied of placed events.
	 */
	Vector<TimeBlock> GenerateTimeBlocks(Calendar cal, Vector<Vector<Object>> dayeventLists) {
		Calendar dayCal = Calendar.getInstance(m_session.GetTimeZone());
		Calendar minuteCal = Calendar.getInstance(m_session.GetTimeZone());
		
		Vector<TimeBlock> timeBlocks = new Vector<TimeBlock>();

		dayCal.setTime(cal.getTime());
		minuteCal.setTime(cal.getTime());

		// Rows = visible minutes / increment; for example 8:00 to 18:00 in 30-minute steps gives
		// (1080-480)/30 = 20.
		long count = ( ( (m_endHour*60+m_endMinute) - (m_startHour*60+m_startMinute) ) / m_increment);
		
		for (int i=0;i<count && !m_Server.Done();i++) {
			TimeBlock curTimeBlock = new TimeBlock(i, m_increment);
			timeBlocks.add(curTimeBlock);
		}
		
		Vector<OTPEvent> handledEvents = new Vector<OTPEvent>();
		
		boolean bStartOfDay = true;
		boolean bSprangForward = false;
		Date startTime = dayCal.getTime();
		
		for (int i = 0; i < dayeventLists.size() && !m_Server.Done(); i++) {

			Vector<Object> eventlist = dayeventLists.elementAt(i);
			Enumeration<TimeBlock> te = timeBlocks.elements();
			
			while (te.hasMoreElements() && !m_Server.Done()) {
				TimeBlock curTimeBlock = te.nextElement();

				// Row start in milliseconds; it is taken from minuteCal, which the daylight-saving
				// correction below may adjust.
				long startMinute = startTime.getTime();
				
				DayInfo curDayInfo = new DayInfo(m_dateFormat.format(dayCal.getTime()));

				Enumeration<?> ee = eventlist.elements();
				while (ee.hasMoreElements() && !m_Server.Done()) {
					OTPEvent event = (OTPEvent) ee.nextElement();
					long endMinute = startMinute + curTimeBlock.m_span*60*1000;
					
					// The first row of a day also takes events that started earlier; any later row
					// takes only events starting within its own window.
					if ( (event.GetEventStart().getTime() < startMinute && !bStartOfDay) || (event.GetEventStart().getTime() >= endMinute) ) {
						continue;
					}

					curDayInfo.m_eventList.add(event);
					handledEvents.add(event);
					
					if (event.GetEventEnd().getTime() > endMinute) {
						// The span stays on the shared row, so a stretched span also widens that
						// row's window for later events and later days.
						curTimeBlock.m_span = ((event.GetEventEnd().getTime() - startMinute)/1000/60);
					}
				}

				curTimeBlock.m_dayInfoList.add(curDayInfo);
												
				// Removing placed events keeps each event in exactly one row.
				eventlist.removeAll(handledEvents);	
				handledEvents.removeAllElements();

				// Compensate for daylight saving transitions that repeat or skip an hour
				int hourPrev = minuteCal.get(Calendar.HOUR_OF_DAY);				
				minuteCal.add(Calendar.MINUTE, m_increment);
				int hourCur = minuteCal.get(Calendar.HOUR_OF_DAY);
								
				if (minuteCal.get(Calendar.MINUTE) == 0) {
					
					if (hourPrev == hourCur) {
						minuteCal.add(Calendar.HOUR,1);
					} else if ((hourCur - hourPrev) > 1 && !bSprangForward) {
						minuteCal.add(Calendar.HOUR,-1);
						bSprangForward = true;
					} 
					
				}
				
				startTime = minuteCal.getTime();
				bStartOfDay = false;
			}
			
			// Each new day restarts at its first row with a fresh minute clock.
			SetNextDay(dayCal);			
			bStartOfDay = true;

			startTime = dayCal.getTime();
			minuteCal.setTime(dayCal.getTime());
		}

		return timeBlocks;
	}
}
