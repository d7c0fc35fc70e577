/*
 * Builds the XML for a multi-user planner grid: day or weekday headers, then for each viewable
 * user a set of day elements that hold either hourly slots (spans under 15 days) or one slot per
 * day, with that user's events laid out in table rows. The constructor reads the span setting and
 * hour window from either publish or normal preferences, and the date helpers derive navigation
 * and range strings from that span and the requested date. CreateXML collects the users, fetches
 * all of their events in one query, expands recurrences in GetEventsForPeriod, buckets events with
 * GenerateTimeBlocks and lays out each bucket with GenerateTable. One calendar is moved by each of
 * these steps and is reset to the span start before each pass. GenerateTimeBlocks must create
 * slots in the same day-then-hour order in which CreateXML consumes them.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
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
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Build the XML that drives the planner display
 */
public class PlannerDisplayGenerator extends CalendarDisplayGenerator
{
	/**
	 * Element and attribute names written into the planner XML.
	 */
	public static final String XML_DOW = "dow";
	public static final String XML_DAYS = "days";
	public static final String XML_PLANNER = "planner";
	public static final String XML_GROUP = "group";
	public static final String XML_EMAIL = "email";
	public static final String XML_HOUR = "hour";
	public static final String XML_EVENT_HIDDEN_MINUTES = "hiddenminutes";

	/**
	 * Span setting: "Full Month", one of the three week labels, or a decimal day count. Any other
	 * text reaches Integer.parseInt in the date helpers and throws NumberFormatException.
	 */
	protected String m_numDays;

	/**
	 * Bucket of events whose start falls in one slot. m_end starts as the slot end and is
	 * stretched to the latest end among the bucket's events, so it can run past the slot length.
	 */
	private class TimeBlock
	{
		public long m_start;
		public long m_end;
		public Vector<OTPEvent> m_eventList;
		public TimeBlock(long start, long end)
		{
			m_start = start;
			m_end = end;
			m_eventList = new Vector<OTPEvent>();
		}
	}

	public PlannerDisplayGenerator(ClientSession session, String date,
		String width, String height, boolean bPublish)
	{
		super(session, date, width, height, bPublish);
		m_viewName = "OTPClientPlanner";
		WebClientPrefs prefs = session.GetPrefs();
		m_eventinfoorder = prefs.GetPlannerEventDisplayOrder();
		m_contactinfoorder = prefs.GetPlannerContactDisplayOrder();
		// When publishing, the hour window and display flags come from the publish preferences.
		// The normal planner preferences supply only the display orders read above.
		if (m_bPublish)
		{
			WebClientPublishPrefs pubprefs = session.GetPubPrefs();
			m_startHour = pubprefs.GetViewStartHour(false);
			m_startMinute = 0;
			m_endHour = pubprefs.GetViewEndHour(false);
			if (m_endHour == 0)		//	An end hour of midnight means the end of the day.
				m_endHour = 24;
			m_endMinute = 0;
			m_endSecond = 0;
			m_numDays = pubprefs.GetViewNumDays();
			// Month-style spans show whole days, so the window is forced to 0-24 and a slot is
			// 1440 minutes, one day. Other spans use 60-minute slots.
			if (MonthView())
			{
				m_endHour = 24;
				m_startHour = 0;
				m_increment = 1440;
			}
			else
			{
				m_increment = 60;
			}
			m_bShowAttendees = pubprefs.ShowAttendees();
			m_bShowStartTime = pubprefs.ShowStartTime();
			m_bShowEndTime = pubprefs.ShowEndTime();
			m_bShowAMPM = true;				//	Always shown when publishing
			m_bShowLabel = pubprefs.ShowLabel();
			m_bShowKeyword = pubprefs.ShowKeyword();
			m_bShowContacts = pubprefs.ShowContacts();
			m_bShowContactsAddr = pubprefs.ShowContactsAddr();
			m_bShowContactsPh = pubprefs.ShowContactsPh();
			m_bShowCustomFields = pubprefs.ShowCustomFields();
		}
		else
		{
			// The attendee, time, label, keyword, contact and custom-field flags are not set on
			// this path, so they keep whatever values the superclass gave them.
			m_startHour = prefs.GetPlannerStartHour(false);
			m_startMinute = 0;
			m_endHour = prefs.GetPlannerEndHour(false);
			if (m_endHour == 0)		//	An end hour of midnight means the end of the day.
				m_endHour = 24;
			m_endMinute = 0;
			m_endSecond = 0;
			m_numDays = prefs.GetPlannerDays();
			if (MonthView())
			{
				m_endHour = 24;
				m_startHour = 0;
				m_increment = 1440;
			}
			else
			{
				m_increment = 60;
			}
			m_bShowAMPM = prefs.PlannerShowAMPM();
			m_bShowSmIcons = prefs.PlannerShowSmallIcons();
			m_bShowTotalContacts = prefs.PlannerShowTotalContacts();
			m_bShowTotalAttendees = prefs.PlannerShowTotalAttendees();
			m_bShowTotalPersonOnly = prefs.PlannerShowTotalPersonOnly();
			m_eventinfodisplay = prefs.GetPlannerEventInfoDisplay();
			m_contactinfodisplay = prefs.GetPlannerContactInfoDisplay();
		}
	}
	/**
	 * True for "Full Month" and the 45, 60 and 90 day counts. These spans get per-date "days"
	 * headers, a "month" element and whole-day slots instead of weekday headers and hours.
	 */
	public boolean MonthView()
	{
		if (m_numDays.equals("Full Month") || m_numDays.equals("45") ||
			m_numDays.equals("60") || m_numDays.equals("90"))
		{
			return true;
		}
		return false;
	}
	/**
	 * Starts from the requested date, or from the current time when that date is empty or fails to
	 * parse. Steps back one month, or one week for any week label, or by the day count, so "3"
	 * moves back three days. The result uses the date-only format.
	 */
	public String GetPrevious()
	{
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		if (m_requestedDate != null && !m_requestedDate.equals("")) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			} catch (ParseException e) {
			}
		}

		if (m_numDays.equals("Full Month"))
			cal.add(Calendar.MONTH, -1);
		else if (m_numDays.equals("Weekdays M-F") || m_numDays.equals("Full Week S-S") ||
				 m_numDays.equals("Full Week M-S"))
			cal.add(Calendar.DATE, -7);
		else
		{
			int numDays = Integer.parseInt(m_numDays);
			cal.add(Calendar.DATE, -numDays);
		}

		return m_dateFormat.format(cal.getTime());
	}

	/**
	 * Mirror of GetPrevious that moves forward by the same step and falls back to the current time
	 * in the same way.
	 */
	public String GetNext()
	{
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		if (m_requestedDate != null && !m_requestedDate.equals("")) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			} catch (ParseException e) {
			}
		}

		if (m_numDays.equals("Full Month"))
			cal.add(Calendar.MONTH, 1);
		else if (m_numDays.equals("Weekdays M-F") || m_numDays.equals("Full Week S-S") ||
				 m_numDays.equals("Full Week M-S"))
			cal.add(Calendar.DATE, 7);
		else
		{
			int numDays = Integer.parseInt(m_numDays);
			cal.add(Calendar.DATE, numDays);
		}

		return m_dateFormat.format(cal.getTime());
	}

	/**
	 * Moves to the first of the month, or to the Monday or Sunday of the week. A day count keeps
	 * the requested date as the first day. The result is that day's start in date-time format.
	 */
	public String GetStart()
	{
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		if (m_requestedDate != null && !m_requestedDate.equals("")) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			} catch (ParseException e) {
			}
		}

		if (m_numDays.equals("Full Month"))
			cal.set(Calendar.DATE, 1);
		else if (m_numDays.equals("Weekdays M-F") || m_numDays.equals("Full Week M-S"))
			SetStartOfWeek(cal, Calendar.MONDAY);
		else if (m_numDays.equals("Full Week S-S"))
			SetStartOfWeek(cal, Calendar.SUNDAY);
		SetStartOfDay(cal);

		return m_dateTimeFormat.format(cal.getTime());
	}

	/**
	 * Setting day 1 before adding a month means the month arithmetic never clamps a late day
	 * number, and the following minus one day lands on the last day of the month. A day count n
	 * ends n-1 days after the requested date, so "7" covers that date plus six more.
	 */
	public String GetEnd()
	{
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		if (m_requestedDate != null && !m_requestedDate.equals("")) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			} catch (ParseException e) {
			}
		}

		if (m_numDays.equals("Full Month"))
		{
			cal.set(Calendar.DATE, 1);
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.DATE, -1);
		}
		else if (m_numDays.equals("Weekdays M-F"))
		{
			SetEndOfWeek(cal, Calendar.FRIDAY);
		}
		else if (m_numDays.equals("Full Week S-S"))
		{
			SetEndOfWeek(cal, Calendar.SATURDAY);
		}
		else if (m_numDays.equals("Full Week M-S"))
		{
			SetEndOfWeek(cal, Calendar.SUNDAY);
		}
		else
		{
			cal.add(Calendar.DATE, Integer.parseInt(m_numDays) - 1);
		}
		SetEndOfDay(cal);

		return m_dateTimeFormat.format(cal.getTime());
	}

	/**
	 * The find range ends exactly where the displayed range ends.
	 */
	public String GetEndFind()
	{
		return GetEnd();
	}

	/**
	 * Builds the heading text and, as a side effect, moves the caller's endCal to the last
	 * displayed day. Years are shown on both ends when they differ. When only the months differ,
	 * the year is shown on the end date alone. Within one month the result is the month and start
	 * day, then only the end day and year.
	 */
	public String GetDisplayDate(Calendar cal, Calendar endCal)
	{
        Calendar startCal = Calendar.getInstance(m_session.GetTimeZone());
        startCal.setTime(cal.getTime());
        String displayDate;
        if (m_numDays.equals("Full Month"))
		{
			SimpleDateFormat startDate = new SimpleDateFormat("MMMM yyyy");
			// setCalendar makes the month-year text follow the session time zone.
			startDate.setCalendar(startCal);
			displayDate = startDate.format(startCal.getTime());
        }
		else
		{
			int numDays;
			if (m_numDays.equals("Weekdays M-F"))
			{
				SetStartOfWeek(startCal, Calendar.MONDAY);
				numDays = 5;
			}
			else if (m_numDays.equals("Full Week S-S"))
			{
				SetStartOfWeek(startCal, Calendar.SUNDAY);
				numDays = 7;
			}
			else if (m_numDays.equals("Full Week M-S"))
			{
				SetStartOfWeek(startCal, Calendar.MONDAY);
				numDays = 7;
			}
			else
				numDays = Integer.parseInt(m_numDays);
			// endCal is counted from the week-aligned start, not from the requested date. A
			// "Weekdays M-F" request made on a Wednesday therefore still ends on that week's
			// Friday.
			endCal.setTimeInMillis(startCal.getTimeInMillis());
			endCal.add(Calendar.DATE, numDays - 1);
			String form1;
			String form2;
			if(startCal.get(Calendar.YEAR) != endCal.get(Calendar.YEAR))
			{
				form1 = "MMMM dd yyyy";
				form2 = "MMMM dd yyyy";
			}
			else if (startCal.get(Calendar.MONTH) != endCal.get(Calendar.MONTH))
			{
				form1 = "MMMM dd";
				form2 = "MMMM dd yyyy";
			}
			else
			{
				form1 = "MMMM dd";
				form2 = "dd yyyy";
			}
			SimpleDateFormat startDate = new SimpleDateFormat(form1);
			startDate.setTimeZone(m_session.GetTimeZone());
			SimpleDateFormat endDate = new SimpleDateFormat(form2);
			endDate.setTimeZone(m_session.GetTimeZone());
			displayDate = (startDate.format(startCal.getTime()) + " - " +
							endDate.format(endCal.getTime()));
		}   return displayDate;
	}

	/**
	 * Short label for the span. A count of 7 with an 8-18 window gives "7 Day/10 Hr". Because
	 * month views force 0-24, "Full Month" always reads "Full Month/24 Hr". Week labels are
	 * returned unchanged.
	 */
	public String GetTimerangeDisplay()
	{
		String displayString;
		int nHours = m_endHour - m_startHour;
		if (m_numDays.equals("Full Month"))
		{
			displayString = m_numDays + "/" + Integer.toString(nHours) + " Hr"; 
		}
		else if (m_numDays.equals("Weekdays M-F") || m_numDays.equals("Full Week S-S") ||
				  m_numDays.equals("Full Week M-S"))
		{
			displayString = m_numDays;
		}
		else
		{
			displayString = (m_numDays + " Day/" + Integer.toString(nHours) + " Hr");
		}
		return displayString;
	}

	public void CreateXML(Document xmlDoc)
	{
		// The base class output comes first. The day headers below are appended to m_viewElement
		// and the planner element to the document root.
		super.CreateXML(xmlDoc);

		if (m_bPublish)
		{
			m_viewElement.setAttribute("pagewidth", GetPageWidth());
			m_viewElement.setAttribute("pageheight", GetPageHeight());
		}

		Element rootE = xmlDoc.getDocumentElement();

		Element plannerE = xmlDoc.createElement(XML_PLANNER);

		rootE.appendChild(plannerE);

		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		// As in the navigation helpers, an empty or unparseable requested date leaves the calendar
		// at the current time.
		if (m_requestedDate != null && !m_requestedDate.equals("")) {
			try {
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			} catch (ParseException e) {
			}
		}

		plannerE.setAttribute("date",m_dateFormat.format(cal.getTime()));
		Calendar endCal = Calendar.getInstance(m_session.GetTimeZone());
		endCal.setTime(cal.getTime());
        // Only the heading text is used from here. The update to endCal is not read again in this
        // method.
        String displayDate = GetDisplayDate(cal, endCal);
		plannerE.setAttribute("display", displayDate);

		Date startDate;
		Date endDate;
		int numDays;

		// Collects the month label. For spans that cross months, the names are joined with "/".
		SimpleDateFormat monthName = new SimpleDateFormat("MMMM");
		monthName.setTimeZone(m_session.GetTimeZone());
		StringBuffer monthNameString = new StringBuffer();
		// Walks from day 1 until the month number changes, writing one "days" element per date
		// with a zero-based number. numDays ends as the month's length, for example 30.
		if (m_numDays.equals("Full Month"))
		{
			monthNameString.append(monthName.format(cal.getTime()));

			int monthNum = cal.get(Calendar.MONTH);
			numDays = 0;

			cal.set(Calendar.DATE, 1);
			SetStartOfDay(cal);
			startDate = cal.getTime();
			while (cal.get(Calendar.MONTH) == monthNum)
			{
				Element dayE = xmlDoc.createElement(XML_DAYS);
				dayE.setAttribute("value",Integer.toString(cal.get(Calendar.DATE)));
				dayE.setAttribute("date",m_dateFormat.format(cal.getTime()));
				dayE.setAttribute("number",Integer.toString(numDays));
				m_viewElement.appendChild(dayE);
				numDays++;
				cal.add(Calendar.DATE, 1);
			}
			// The loop stops on the first day of the next month, so the calendar steps back one
			// day before it is pushed to end of day.
			cal.add(Calendar.DATE, -1);
			SetEndOfDay(cal);
			endDate = cal.getTime();
		}
		else
		{
			// Week labels align the start to Monday or Sunday, with a fixed count of 5 or 7. A day
			// count starts on the requested date itself.
			if (m_numDays.equals("Weekdays M-F"))
			{
				SetStartOfWeek(cal, Calendar.MONDAY);
				numDays = 5;
			}
			else if (m_numDays.equals("Full Week S-S"))
			{
				SetStartOfWeek(cal, Calendar.SUNDAY);
				numDays = 7;
			}
			else if (m_numDays.equals("Full Week M-S"))
			{
				SetStartOfWeek(cal, Calendar.MONDAY);
				numDays = 7;
			}
			else
				numDays = Integer.parseInt(m_numDays);
			SetStartOfDay(cal);

			startDate = cal.getTime();
			// Adding numDays-1 gives the last shown day, so five days from a Monday end at
			// Friday's end of day.
			cal.add(Calendar.DATE, numDays - 1);
			SetEndOfDay(cal);
			endDate = cal.getTime();

			//	Go back to the start
			cal.setTime(startDate);

			//
			// Set up the day of week and any day number elements
			//
			String dayName;
			// -1 stands for no month seen yet, so the first month name gets no leading "/".
			int prevMonth = -1;
			SimpleDateFormat dayDate = new SimpleDateFormat("EEEE dd");
			dayDate.setTimeZone(m_session.GetTimeZone());

			// Spans of 45, 60 or 90 days emit numbered "days" headers and record each new month's
			// name. All other counts emit "dow" headers named in the "EEEE dd" form.
			for (int i = 0; i < numDays; i++)
			{
				if (MonthView())
				{
					Element dayE = xmlDoc.createElement(XML_DAYS);
					dayE.setAttribute("value",Integer.toString(cal.get(Calendar.DATE)));
					dayE.setAttribute("date",m_dateFormat.format(cal.getTime()));
					dayE.setAttribute("number",Integer.toString(i));
					m_viewElement.appendChild(dayE);
					if (cal.get(Calendar.MONTH) != prevMonth)
					{
						if (prevMonth != -1)
						{
							monthNameString.append("/");
						}
						monthNameString.append(monthName.format(cal.getTime()));
						prevMonth = cal.get(Calendar.MONTH);
					}
				}
				else
				{
					Element dowE = xmlDoc.createElement(XML_DOW);
					dayName = dayDate.format(cal.getTime());
					dowE.setAttribute("name", dayName);
					dowE.setAttribute("date",m_dateFormat.format(cal.getTime()));
					m_viewElement.appendChild(dowE);
				}
				cal.add(Calendar.DATE, 1);
			}
		}
		if (MonthView())
		{
			Element monthE = xmlDoc.createElement("month");
			monthE.setAttribute("name",monthNameString.toString());
			m_viewElement.appendChild(monthE);
		}

		try
		{
			// Names come from the publish or planner preferences and are filtered next.
			String loggedUser = m_session.GetUsername();
			Vector<String> userlist;
			if (m_bPublish)
			{
				userlist = GetPubPrefs().GetNamesInView(); 
			}
			else
			{
				userlist = GetPrefs().GetNamesInView();
			}
			
			Enumeration<?> ee;
			Enumeration<String> ue;
			int userCount = 0;
			int nNumHours = m_endHour - m_startHour;
			Date curDate = null;
			long viewStartTime = startDate.getTime();
			long viewEndTime = endDate.getTime();
	
			// Get each user's event list for the entire view time-frame
			Vector<Vector<Object>> usereventLists = new Vector<Vector<Object>>();
			// Collect the viewable users as a tab-separated list so their events are fetched in one query
			StringBuffer users = new StringBuffer();
			Vector<String> viewableusers = new Vector<String>();
			ue = userlist.elements();
			while (ue.hasMoreElements() && !m_Server.Done())
			{
				String username = ue.nextElement();
				OTPUser user = OTPServer.GetServer().GetUser(username);
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(user.GetName(), 
							new OTPName( loggedUser, m_Server.GetServerName()));
				// Groups, and users whose sharing slip does not let the logged user view the
				// schedule, are dropped. Replacing userlist afterwards means the later per-user
				// passes and the "number" attributes cover only the users that were kept.
				if (sessionuserSlip.CanViewSchedule() && !user.IsGroup())
				{
					if (users.length() > 0)
					{
						users.append("\t");
					}
	
					users.append(username);
					viewableusers.add(username);
				}
			}
			userlist = viewableusers;
	
			// A single query covers every viewable user over the whole span. The sorted, expanded
			// copy is taken before the iterator is closed.
			OTPEventIterator eventList = m_Server.GetDBAccess().GetEvents(startDate, endDate, users.toString(),
					false, false);
			Vector<Object> sortedEventList = GetEventsForPeriod(startDate, endDate, eventList);
			eventList.close();
			// An event goes to every user whose "name@server" address it lists as an attendee, so
			// a shared meeting appears under each of them. The lists are added in userlist order.
			ue = userlist.elements();
			while (ue.hasMoreElements() && !m_Server.Done())
			{
				String user = ue.nextElement();
				Vector<Object> userevents = new Vector<Object>();
				String attendee = user + "@" + m_Server.GetServerName();
				ee = sortedEventList.elements();
				while (ee.hasMoreElements() && !m_Server.Done())
				{
					OTPEvent event = (OTPEvent)ee.nextElement();
					if (event.ContainsAttendee(attendee))
					{
						userevents.add(event);
					}
				}
				usereventLists.add(userevents);
			}
	
			// The two enumerations advance together, so the i-th event list is always paired with
			// the i-th user.
			ee = usereventLists.elements();
			ue = userlist.elements();
			// For each user we are displaying
			while (ue.hasMoreElements() && !m_Server.Done())
			{
				String user = ue.nextElement();
	
				Element userE = xmlDoc.createElement("user");
				userE.setAttribute("name", user);
				OTPUser thisUser = m_Server.GetUser(user);
				userE.setAttribute(XML_EMAIL, thisUser.GetMailAddress());
				userE.setAttribute(XML_GROUP, thisUser.GetGroupName());
				userE.setAttribute("number",Integer.toString(userCount++));
				plannerE.appendChild(userE);
				cal.setTime(startDate);
				Vector<Object> usersevents = (Vector<Object>)ee.nextElement();
	
				// GenerateTimeBlocks moves cal and removes bucketed events from usersevents, which
				// is why cal is set back to the span start right after.
				Vector<TimeBlock> timeBlocks = GenerateTimeBlocks(cal, usersevents, numDays);
				Enumeration<TimeBlock> tbe = timeBlocks.elements();
	
				//reset the cal back to the beginning of the list.
				cal.setTime(startDate);
				// Reset for each user so that each user's grid gets its own single spring-forward
				// correction.
				boolean bSprangForward = false;
				for (int i = 0; i < numDays && !m_Server.Done(); i++)
				{
					curDate = cal.getTime();
					Element dayE = xmlDoc.createElement("day");
					dayE.setAttribute("date", m_dateFormat.format(curDate));
					dayE.setAttribute("number",Integer.toString(i));
					userE.appendChild(dayE);
					// For short spans, each day gets one "hour" element per hour in the window,
					// and each of them consumes one block. This matches the numDays × hours blocks
					// made for spans under 15 days. Longer spans consume one block per day.
					if (numDays < 15)
					{
						int timeCount = 0;
						for (int j = 0; j < nNumHours && !m_Server.Done(); j++)
						{
							TimeBlock curTimeBlock = tbe.nextElement();
							
							Element hourE = xmlDoc.createElement(XML_HOUR);
							hourE.setAttribute("value", m_timeFormat.format(cal.getTime()));
							hourE.setAttribute("number", Integer.toString(timeCount++));
							dayE.appendChild(hourE);
							
							if (curTimeBlock.m_eventList.size() > 0)
							{
								// Empty slots still get an hour element but no rows.
								GenerateTable(xmlDoc, cal.getTime(), hourE, curTimeBlock.m_eventList, viewStartTime, viewEndTime);
							}

							// If an added hour shows the same hour of day, clocks fell back, so
							// one more hour is skipped. A jump of more than one hour is treated as
							// spring forward and undone once. Wrapping from 23 to 0 gives a
							// negative difference and is not mistaken for either case.
							int hourPrev = cal.get(Calendar.HOUR_OF_DAY);
							cal.add(Calendar.HOUR, 1);
							int hourCur = cal.get(Calendar.HOUR_OF_DAY);
						    if (hourPrev == hourCur)
						    {
						    	// Daylight saving fall back, skip the next hour
						    	cal.add(Calendar.HOUR, 1);
						    }
						    else if (hourCur - hourPrev > 1 && !bSprangForward)
						    {
						    	// Daylight saving spring forward
						    	cal.add(Calendar.HOUR, -1);
						    	bSprangForward = true;
						    }
						}
						// reset the date to the current date
						cal.setTime(curDate);
					}
					else
					{
						// In day-per-slot mode, each day element takes exactly one block.
						TimeBlock curTimeBlock = tbe.nextElement();
						if (curTimeBlock.m_eventList.size() > 0)
						{
							GenerateTable(xmlDoc, cal.getTime(), dayE, curTimeBlock.m_eventList, viewStartTime, viewEndTime);
						}
					}
					cal.add(Calendar.DATE, 1);
				}
			}
		}
		catch (IOException e)
		{
			// Logged at level 2. Users not yet written are left out, while the XML already built
			// stays in the document.
			OTPUtils.Log("IO Exception during event collection for web client, collection failed.", 2);
		}
	}

	/**
	 * Expands events from the iterator into the list shown for the span. Each event that meets the
	 * span is tested against each day window from start of day to end of day. A recurring event
	 * adds one converted copy per occurrence found in a day. A copy whose ID, start and end match
	 * one already listed is skipped, so an occurrence that spans days is kept only once. A one-off
	 * event is added once, on the first day it meets.
	 */
	Vector<Object> GetEventsForPeriod(Date startDate, Date endDate, OTPEventIterator eventList)
	{
		Calendar calStart = Calendar.getInstance(m_session.GetTimeZone());
		Calendar calEnd = Calendar.getInstance(m_session.GetTimeZone());
		
		Vector<Object> actualEventList = new Vector<Object>();
		while (eventList.hasMoreElements() && 
			   !m_Server.Done())
	    {
			OTPEvent foundEvent = (OTPEvent)eventList.nextElement();
			if (foundEvent.TimesIntersect(new DateRange(startDate, endDate), false))
			{
				calStart.setTime(startDate);
				calEnd.setTime(startDate);
				SetEndOfDay(calEnd);
				
				// The test uses <= so the last displayed day, whose end of day matches endDate, is
				// included.
				while (calEnd.getTimeInMillis() <= endDate.getTime())
				{
					DateRange dtRange = new DateRange(calStart.getTime(), calEnd.getTime());
					if (foundEvent.GetRecurringInfo().DoesRepeat())
					{
						Vector<EventOccurance> occurances = foundEvent.GetEventOccurances(dtRange);
						if (occurances.size() > 0)
						{
							Enumeration<?> oe = occurances.elements();
							while (oe.hasMoreElements() && !m_Server.Done())
							{
								EventOccurance evtOccur = (EventOccurance)oe.nextElement();
								OTPEvent newEvent = foundEvent.ChangeEventToOccurance(evtOccur);
								boolean bFound = false;
								Enumeration<Object> ee = actualEventList.elements();
								while(ee.hasMoreElements())
								{
									OTPEvent testEvent = (OTPEvent)ee.nextElement();
									// A linear scan over the growing list, so the cost rises with
									// the square of the number of occurrences.
									if (testEvent.GetEventID().equals(newEvent.GetEventID()) &&
										testEvent.GetEventStart().getTime() == newEvent.GetEventStart().getTime() &&
										testEvent.GetEventEnd().getTime() == newEvent.GetEventEnd().getTime())
									{
										bFound = true;
									}
								}
								if (!bFound)
									actualEventList.add(newEvent);
							}
						}
					}
					else if (foundEvent.TimesIntersect(dtRange, false))
					{
						// Just add this event to the list, exit loop
						// Non-recurring events don't show up on
						// multiple days
						actualEventList.add(foundEvent);
						break;
					}
					calStart.add(Calendar.DATE, 1);
					calEnd.add(Calendar.DATE, 1);
				}
			}
	    }
		
		// Arrays.sort on Object[] uses OTPEvent's natural ordering, and the sorted order is copied
		// back into the same Vector.
		Object[] eventArray = actualEventList.toArray();
		Arrays.sort(eventArray);
		
		actualEventList.removeAllElements();
		for (int i=0; i<eventArray.length; i++)
		{
			actualEventList.add(eventArray[i]);
		}
		
		return actualEventList;
	}

	/**
	 * Cuts the span into count consecutive slots starting at cal: numDays × hours for spans under
	 * 15 days, or one per day. Each event lands in exactly one slot because bucketed events are
	 * removed from eventList. Because m_end grows while the list is scanned, a later-listed event
	 * that starts before the extended end joins the same slot. A 9:00 slot whose 9:30-11:00 event
	 * stretches it to 11:00 also captures a 10:30 event listed after it.
	 */
	Vector<TimeBlock> GenerateTimeBlocks(Calendar cal, Vector<Object> eventList, int numDays)
	{
		Vector<TimeBlock> timeBlocks = new Vector<TimeBlock>();
		long count;
		if (numDays < 15)
			count = numDays * (m_endHour - m_startHour);
		else
			count = numDays;
		
		Vector<OTPEvent> handledEvents = new Vector<OTPEvent>();
		
		boolean bStartOfDay = true;
		boolean bSprangForward = false;
		for (int i=0; i<count && !m_Server.Done(); i++)
		{
			long curTime = cal.getTime().getTime();
			// m_increment is in minutes, so 60 gives a one-hour slot and 1440 a one-day slot,
			// before any stretching.
			TimeBlock curTimeBlock = new TimeBlock(curTime, curTime + (m_increment * 60 * 1000));
			Enumeration<?>ee = eventList.elements();
			while (ee.hasMoreElements() && !m_Server.Done())
			{
				OTPEvent event = (OTPEvent)ee.nextElement();
				// For the first slot of a day, any event starting before the slot end qualifies.
				// Events that begin before the visible window, or on earlier unshown hours, are
				// therefore gathered into that first slot.
				if (((event.GetEventStart().getTime() >= curTimeBlock.m_start || 
					  bStartOfDay) && event.GetEventStart().getTime() < curTimeBlock.m_end))
				{
					curTimeBlock.m_eventList.add(event);
					handledEvents.add(event);
					if (event.GetEventEnd().getTime() > curTimeBlock.m_end)
					{
						curTimeBlock.m_end = event.GetEventEnd().getTime();
					}
				}
			}
			eventList.removeAll(handledEvents);
			handledEvents.removeAllElements();
			timeBlocks.add(curTimeBlock);
			if (numDays < 15)
			{
				int hourPrev = cal.get(Calendar.HOUR_OF_DAY);
				cal.add(Calendar.MINUTE, m_increment);
				int hourCur = cal.get(Calendar.HOUR_OF_DAY);
				// DST is checked only when the step lands on the hour. The same fall-back and
				// spring-forward handling as in CreateXML applies.
				if (cal.get(Calendar.MINUTE) == 0) {
					if (hourPrev == hourCur)
					{
						// Daylight saving fall back, skip the next hour
						cal.add(Calendar.HOUR, 1);
					}
					else if (hourCur - hourPrev > 1 && !bSprangForward)
					{
						// Daylight saving spring forward
						cal.add(Calendar.HOUR, -1);
						bSprangForward = true;
					}
				}

				// Reaching the end hour starts a new day. With an 8-18 window, the step after the
				// 17:00 slot lands on 18:00, and the calendar moves to the next day via
				// SetStartOfDay plus one date. With a 0-24 window, the step lands on hour 0, which
				// is already the next date, so no extra day is added.
				long curHour = cal.get(Calendar.HOUR_OF_DAY);
				if (curHour >= m_endHour || (curHour == 0 && m_endHour == 24))
				{
					// Done for today
					bStartOfDay = true;
					SetStartOfDay(cal);
					if (curHour != 0)
						cal.add(Calendar.DATE, 1);
				}
				else
				bStartOfDay = false;
			}
			else
			{
				// displaying days, just go on to next day no matter what the time is set to
				cal.add(Calendar.DATE, 1);
			}
		}
		return timeBlocks;
	}
	
	
	/**
	 * Lays out one slot's events as a table. The first pass greedily puts each event into the
	 * first sub-row whose latest end is at or before the event's start, and opens a new sub-row
	 * otherwise. For 9:00-10:00, 9:30-10:30 and 10:00-11:00, this gives rows 0, 1 and 0. The
	 * second pass grows rowspans, and the third writes "row" elements holding the events that
	 * start in each row.
	 */
	void GenerateTable(Document xmlDoc, Date time, Element curE, Vector<OTPEvent> events, long startOfViewTime, long endOfViewTime)
	{
		int numEvents = events.size();
		int[] eventRowcnt = new int[numEvents];
		int[] eventStartrow = new int[numEvents];
		
		// Set default rowspans and starting rows to 0
		for (int i=0; i<numEvents && !m_Server.Done(); i++)
		{
			eventRowcnt[i] = 0;
			eventStartrow[i] = 0;
		}
		
		Vector<Date> subrowstart = new Vector<Date>();
		Vector<Date> subrowend = new Vector<Date>();
		
		// Walk through the events, adding them to the appropriate rowspans and determining start row
		int subrowcnt = 0;
		
		int eventCounter = 0;
		Enumeration<OTPEvent> ee = events.elements();
		while (ee.hasMoreElements() && !m_Server.Done())
		{
			OTPEvent event = ee.nextElement();
			if (subrowcnt == 0)
			{
				eventRowcnt[eventCounter]++;
				eventStartrow[eventCounter] = subrowcnt;
				// The stored end is a new Date because a reused sub-row later has its end moved in
				// place with setTime.
				Date endDate = new Date(event.GetEventEnd().getTime());
				subrowend.add(endDate);
				Date startDate = new Date(event.GetEventStart().getTime());
				subrowstart.add(startDate);
				subrowcnt ++;
			}
			else
			{
				boolean bFound = false;
				int subrowCounter = 0;
				Enumeration<Date> se = subrowend.elements();
				while (se.hasMoreElements() && !bFound && !m_Server.Done())
				{
					Date endDate = se.nextElement();
					if (event.GetEventStart().getTime() >= endDate.getTime())
					{
						bFound = true;
						eventStartrow[eventCounter] = subrowCounter;
						eventRowcnt[eventCounter] ++;
						// Only the end advances when a sub-row is reused. Its recorded start stays
						// that of its first event.
						endDate.setTime(event.GetEventEnd().getTime());
					}
					subrowCounter++;
				}
				if (!bFound)
				{
					eventStartrow[eventCounter] = subrowcnt;
					eventRowcnt[eventCounter] ++;
					Date endDate = new Date(event.GetEventEnd().getTime());
					subrowend.add(endDate);
					Date startDate = new Date(event.GetEventStart().getTime());
					subrowstart.add(startDate);
					subrowcnt ++;
				}
			}
			eventCounter++;
		}
		
		// Walk through the events to check for rowspans that overlap others
		eventCounter = 0;
		Enumeration<OTPEvent> he = events.elements();
		while (he.hasMoreElements() && !m_Server.Done())
		{
			OTPEvent event = he.nextElement();
			// The rowspan grows by one for each following sub-row, taken in unbroken order from
			// the event's own row, whose recorded range the event does not overlap. The check
			// curSubRow - rowspan == startrow stops the growth at the first gap.
			for (int curSubRow = eventStartrow[eventCounter] + 1;
				 curSubRow < subrowcnt && !m_Server.Done();
				 curSubRow ++)
			{
				Date startDate = subrowstart.elementAt(curSubRow);
				Date endDate = subrowend.elementAt(curSubRow);
				// if this event doesn't overlap well with others in the same
				// row, and the rowspan of this event would overwrite events
				// in an other row space, then increment the rowspan
				if ((event.GetEventEnd().getTime() <= startDate.getTime() || event.GetEventStart().getTime() >= endDate.getTime()) &&
					(curSubRow - eventRowcnt [eventCounter] == eventStartrow[eventCounter]))
				{
					eventRowcnt[eventCounter]++;
				}
			}
			eventCounter++;
		}
		
		String loggedUser =  m_session.GetUsername();
		Calendar tempCal = Calendar.getInstance(m_session.GetTimeZone());

		for (int i=0; i<subrowcnt && !m_Server.Done(); i++)
		{
			Element rowE = xmlDoc.createElement("row");
			rowE.setAttribute("number", Integer.toString(i));
			curE.appendChild(rowE);
				
			eventCounter = 0;
			Enumeration<OTPEvent> ee1 = events.elements();
			while (ee1.hasMoreElements() && !m_Server.Done())
			{
				OTPEvent event = ee1.nextElement();
				if (eventStartrow[eventCounter] == i)
				{
					Element eventE = xmlDoc.createElement("event");
					
					event.GetEventContents(eventE, m_dateTimeFormat, loggedUser, !m_bPublish);
	
					// Minutes from the slot time to the event start. Each hour stepped through
					// outside the window removes 60. With the slot time at 00:00, an 8-18 window
					// and an event at 9:30, 570 minus 8 × 60 gives 90. Events that started before
					// the slot get 0.
					int offset = (int)(((event.GetEventStart().getTime() - time.getTime()) / 1000)/60);
					
					if (offset >= 0)
					{
						tempCal.setTime(time);
						int curHour = tempCal.get(Calendar.HOUR_OF_DAY);
						while (event.GetEventStart().getTime() > tempCal.getTime().getTime())
						{
							// Leave out hours outside the displayed range
							if (curHour >= m_endHour || curHour < m_startHour)
							{
								offset -= 60;
							}
							tempCal.add(Calendar.HOUR, 1);
							curHour = tempCal.get(Calendar.HOUR_OF_DAY);
						}
					}
					else
					{
						offset = 0;
					}
					eventE.setAttribute("offset", Integer.toString(offset));
					eventE.setAttribute("rowspan", Integer.toString(eventRowcnt[eventCounter]));
					
					int nHiddenMinutes = 0;

					Calendar curDayStartCal = Calendar.getInstance(m_session.GetTimeZone());
					Calendar curDayEndCal = Calendar.getInstance(m_session.GetTimeZone());
					
					// Hidden minutes measure the part of an event outside the window. The visible
					// start is the start hour on the event's own day, or the view start when the
					// event begins earlier. With an 8-18 window, a 7:30-9:00 event hides 30
					// minutes.
					if (event.GetEventStart().getTime() > startOfViewTime)
					{
						curDayStartCal.setTime(event.GetEventStart());
						curDayStartCal.set(Calendar.HOUR_OF_DAY, m_startHour);
						curDayStartCal.set(Calendar.MINUTE, 0);
						curDayStartCal.set(Calendar.SECOND, 0);
						curDayStartCal.set(Calendar.MILLISECOND, 0);
					}
					else
					{
						curDayStartCal.setTimeInMillis(startOfViewTime);
					}
					curDayEndCal.setTime(curDayStartCal.getTime());
					// When m_endHour is 24, the lenient calendar normalises this to the midnight
					// that ends the day.
					curDayEndCal.set(Calendar.HOUR_OF_DAY, m_endHour);
					
					if (curDayStartCal.getTimeInMillis() > event.GetEventStart().getTime())
					{
						nHiddenMinutes = (int)((curDayStartCal.getTimeInMillis() - event.GetEventStart().getTime()) / 1000 / 60);
					}
			
					// While where the end time of the event goes past the end of the current date
					// and we haven't hit the last day we are displaying
					while (event.GetEventEnd().getTime() > curDayEndCal.getTime().getTime() &&
							curDayEndCal.getTimeInMillis() < endOfViewTime) {
						curDayStartCal.add(Calendar.DATE, 1);
						// Adds the off-screen gap from this day's end hour, or the event start if
						// later, to the next day's start hour, capped at the event end. Example: view
						// 8-18 and an event running to 09:00 next day adds 14 hours, or 840 minutes.
						nHiddenMinutes += (int)((OTPUtils.Min(curDayStartCal.getTimeInMillis(), event.GetEventEnd().getTime()) - Math.max(curDayEndCal.getTimeInMillis(), event.GetEventStart().getTime())) / 1000 / 60);
						curDayEndCal.add(Calendar.DATE, 1);
					}
					// Any time after the last displayed moment is also counted as hidden.
					if (event.GetEventEnd().getTime() > endOfViewTime)
					{
						nHiddenMinutes += (int)((event.GetEventEnd().getTime() - endOfViewTime) / 1000 / 60);
					}
					eventE.setAttribute(XML_EVENT_HIDDEN_MINUTES, Integer.toString(nHiddenMinutes));
			
					rowE.appendChild(eventE);
				}
				eventCounter++;
			}
		}
	}
}
