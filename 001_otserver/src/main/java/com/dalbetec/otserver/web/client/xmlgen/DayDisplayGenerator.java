/*
 * Builds the XML for the web client's day view, either for the user's own view or for a published
 * view, with the view window, increment and display flags copied from the matching prefs in the
 * constructor. The date methods parse the requested date in the session time zone, then shift it
 * and format it. CreateXML keeps the names in view whose schedule the session user may see and
 * that are not groups. For each day in range it fetches their events, splits them per attendee,
 * buckets them with GenerateTimeBlocks, writes day, time and user elements, and hands each user's
 * events in a row to GenerateTable. One Calendar is walked by GenerateTimeBlocks and then by the
 * row loop, so CreateXML resets it to the day's start between them.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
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
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*****************************************************************************

DayDisplayGenerator.java

The day display generator provide the day display that will be presented on 
the web client.

*****************************************************************************/

public class DayDisplayGenerator extends CalendarDisplayGenerator
{

	/*** Xml element property names. ***/
	
	public static final String XML_NAMES_PER_PAGE = "namesperpage";
	/**
	 * Set on the view element only outside publish mode, while namesperpage is set only in publish
	 * mode.
	 */
	public static final String XML_SELECTED_EVENTID = "selectedeventid";

	/*** Private member data. ***/
	
	private String m_selectedEvent = "";

	/*** Private classes. ***/
	
	private class TimeBlock
	{
		/**
		 * Block start in epoch milliseconds, taken from the Calendar that GenerateTimeBlocks
		 * walks.
		 */
		public long m_start;
		/**
		 * Starts as m_start plus one increment but is widened to the end of an assigned event that
		 * runs past it, e.g. a 9:00 block of 30 minutes holding a 9:10 to 10:00 event ends at
		 * 10:00.
		 */
		public long m_end;
		/**
		 * One entry per viewable user, in userlist order, even when that user has no event in the
		 * block; CreateXML numbers the user elements by this position.
		 */
		public Vector <UserInfo> m_userInfoList;
		
		public TimeBlock(long start, long end)
		{
			m_start = start;
			m_end = end;			
			m_userInfoList = new Vector <UserInfo> ();;
		}
	}
	
	/**
	 * Events of one user that GenerateTimeBlocks placed in one time block.
	 */
	private class UserInfo
	{
		public String m_username;
		public Vector <OTPEvent> m_eventList;
		
		public UserInfo(String name)
		{
			m_username = name;
			m_eventList = new Vector <OTPEvent> ();
		}
	}

	/*****************************************************************************

	  	DayDisplayGenerator()
	
		Constructor. 
	
	 *****************************************************************************/
		
	public DayDisplayGenerator(ClientSession session, String date, String width, String height, boolean bPublish, String selectedEvent)
	{
		super(session, date, width, height, bPublish);
		m_selectedEvent = selectedEvent;
		m_viewName = "OTPClientDay";
		
		// The event and contact display orders come from the personal prefs even in publish mode.
		WebClientPrefs prefs = session.GetPrefs();
		m_eventinfoorder = prefs.GetEventDisplayOrder();
		m_contactinfoorder = prefs.GetContactDisplayOrder();

		if (m_bPublish == true)
		{
			WebClientPublishPrefs pubprefs = session.GetPubPrefs();	
			m_startHour = pubprefs.GetViewStartHour(false);
			m_startMinute = pubprefs.GetViewStartMinute();
			m_endHour = pubprefs.GetViewEndHour(false);
			m_endMinute = pubprefs.GetViewEndMinute();
			
			// an end hour of 0 means the view runs to midnight
			if (m_endHour == 0)
			{
				m_endHour = 24;
				m_endMinute = 0;
			}
	
			m_endSecond = 0;
			m_increment = pubprefs.GetViewIncrement();
			m_size = pubprefs.GetViewSize();				
			
			m_bShowAttendees = pubprefs.ShowAttendees();
			m_bShowStartTime = pubprefs.ShowStartTime();
			m_bShowEndTime = pubprefs.ShowEndTime();
			// Published views always have m_bShowAMPM true; the personal branch takes it from
			// ShowAMPM.
			m_bShowAMPM = true;
			m_bShowLabel = pubprefs.ShowLabel();
			m_bShowKeyword = pubprefs.ShowKeyword();
			m_bShowContacts = pubprefs.ShowContacts();
			m_bShowContactsAddr = pubprefs.ShowContactsAddr();
			m_bShowContactsPh = pubprefs.ShowContactsPh();
			m_bShowCustomFields = pubprefs.ShowCustomFields();

			m_bShowTotalContacts = pubprefs.ShowTotalContacts();
			m_bShowTotalAttendees = pubprefs.ShowTotalAttendees();
		}
		else
		{
			m_startHour = prefs.GetViewStartHour(false);
			m_startMinute = prefs.GetViewStartMinute();
			m_endHour = prefs.GetViewEndHour(false);
			m_endMinute = prefs.GetViewEndMinute();
			
			// an end hour of 0 means the view runs to midnight
			if (m_endHour == 0)
			{
				m_endHour = 24;
				m_endMinute = 0;
			}
	
			m_endSecond = 0;
			m_increment = prefs.GetViewIncrement();
			m_bShowAMPM = prefs.ShowAMPM();
			m_bShowSmIcons = prefs.ShowSmallIcons();
			m_bShowTotalContacts = prefs.ShowTotalContacts();
			m_bShowTotalAttendees = prefs.ShowTotalAttendees();
			m_bShowTotalPersonOnly = prefs.ShowTotalPersonOnly();
			m_eventinfodisplay =  prefs.GetEventInfoDisplay();			
			m_contactinfodisplay =  prefs.GetContactInfoDisplay();			
		}
	}
	

	/*****************************************************************************

	GetPrevious()

	Get the previous date range string

	*****************************************************************************/
	
	@Override
	public String GetPrevious()
	{
		// An empty or unparseable m_requestedDate leaves the Calendar at the current instant, so
		// the result is based on today; GetNext, GetStart, GetEnd, GetEndFind and CreateXML use
		// the same fallback.
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		if ((m_requestedDate != null) && (!m_requestedDate.equals("")) )
		{
			try
			{
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			}
			catch(ParseException e)
			{
			}
		}
	
		SetPreviousDay(cal);
	
		Date start = cal.getTime();
		
		// Only the date is returned, through m_dateFormat, unlike GetStart and GetEnd, which
		// return a date and time.
		return m_dateFormat.format(start);
	}
	
	/*****************************************************************************

	 GetNext()

	 Get the next date range string

	 *****************************************************************************/
	
	@Override
	public String GetNext()
	{
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		if ((m_requestedDate != null) && (!m_requestedDate.equals("")) )
		{
			try
			{
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			}
			catch(ParseException e)
			{
			}
		}
	
		SetNextDay(cal);
	
		Date start = cal.getTime();
		
		return m_dateFormat.format(start);
	}
	
	/*****************************************************************************

	 GetStart()

	 Get the correct string for start time

	 *****************************************************************************/
		
	@Override
	public String GetStart()
	{
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
	if ((m_requestedDate != null) && (!m_requestedDate.equals("")) )
	{
		try
		{
			Date reqDate = m_dateFormat.parse(m_requestedDate);
			cal.setTime(reqDate);
		}
		catch(ParseException e)
		{
		}
	}

		SetStartOfDay(cal);
	
		Date start = cal.getTime();
		
		// Date and time format, so the result names the exact instant the requested day starts;
		// paired with GetEnd it bounds that day.
		return m_dateTimeFormat.format(start);
	}
	
	/*****************************************************************************

	 GetEnd()

	 Get the correct string for end time

	 *****************************************************************************/
	@Override
	public String GetEnd()
	{
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		if ((m_requestedDate != null) && (!m_requestedDate.equals("")) )
		{
			try
			{
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			}
			catch(ParseException e)
			{
			}
		}
	
		SetEndOfDay(cal);
	
		Date end = cal.getTime();
		
		return m_dateTimeFormat.format(end);
	}
	
	/*****************************************************************************

	 GetEndFind()

	 Get the correct string for the end find time

	 *****************************************************************************/
		
	@Override
	public String GetEndFind()
	{
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		if ((m_requestedDate != null) && (!m_requestedDate.equals("")) )
		{
			try
			{
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			}
			catch(ParseException e)
			{
			}
		}

		// the find range ends at the end of the day 7 days after the requested date
		cal.add(Calendar.DATE, 7);
	
		// For a requested date of the 10th, the result is the end of the 17th in the session time
		// zone.
		SetEndOfDay(cal);
	
		Date end = cal.getTime();
	
		return m_dateTimeFormat.format(end);
	}
	
	/*****************************************************************************

	CreateXML()

	Create the calendar day display XML

	*****************************************************************************/
		
	@Override
	public void CreateXML(Document xmlDoc)
	{
		super.CreateXML(xmlDoc); // set up global attributes first
		
		Element rootE = xmlDoc.getDocumentElement();
	
		// Publish mode sizes pages and limits names per page; the personal view instead marks the
		// selected event.
		if (m_bPublish == true)
		{
			m_viewElement.setAttribute(XML_NAMES_PER_PAGE, Integer.toString(GetPubPrefs().GetNamesPerPage()));			
			m_viewElement.setAttribute("pagewidth", GetPageWidth());
			m_viewElement.setAttribute("pageheight", GetPageHeight());					
		}
		else
		{
			m_viewElement.setAttribute(XML_SELECTED_EVENTID, m_selectedEvent);
		}
	
		String loggedUser = m_session.GetUsername();
		Vector <String> userlist;
		if (m_bPublish == true)
			userlist = GetPubPrefs().GetNamesInView();
		else
			userlist = GetPrefs().GetNamesInView();
		
		// Tab-separated names of the viewable users, used as the filter for the database query;
		// viewableusers holds the same names in the same order for per-user grouping.
		StringBuffer users = new StringBuffer();
		Vector <String> viewableusers = new Vector <String> ();
		Enumeration <String> ue = userlist.elements();
		// Stops early when the server reports Done, leaving the list partial.
		while ( ue.hasMoreElements() && (m_Server.Done() != true) )
			{
				// only users whose schedule the session user may view are displayed
				String username =  ue.nextElement();
				// determine if we are sharing this users sharing scheme
				OTPUser user = OTPServer.GetServer().GetUser(username);
				OTPPermissionSlip sessionuserSlip;
					// Asks the server how the named user shares with the session user, identified
					// as loggedUser on this server.
					sessionuserSlip = OTPServer.GetServer().GetSharing(user.GetName(), new OTPName(loggedUser, m_Server.GetServerName()));
				if (sessionuserSlip.CanViewSchedule() == true)
				{
					// Groups are dropped even when viewable, so only individual users get columns.
					if (user.IsGroup() == false)
					{
							// The tab goes only between names, e.g. names A and B give "A", tab,
							// "B".
							if (users.length() > 0)
								users.append("\t");
							users.append(username);
							viewableusers.add(username);
					}
				}
			}
		// From here userlist is the filtered list, so attendee grouping and GenerateTimeBlocks see
		// only viewable non-group users, in view order.
		userlist = viewableusers;

	Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
	if ((m_requestedDate != null) && (!m_requestedDate.equals("")) )
	{
		try
		{
			Date reqDate = m_dateFormat.parse(m_requestedDate);
			cal.setTime(reqDate);
		}
		catch(ParseException e)
		{
		}
	}

	// calEnd bounds the day loop. In publish mode it is the publish prefs' view end date, or the
	// current time if that fails to parse, so several days may be emitted; otherwise it equals the
	// requested day, giving one day.
	Calendar calEnd = Calendar.getInstance(m_session.GetTimeZone());
	if (m_bPublish == true)
	{
		try 
		{
			Date reqDate = m_dateFormat.parse(GetPubPrefs().GetViewEndDate());
			calEnd.setTime(reqDate);
		}
		catch(ParseException e)
		{
		}
	}
	else
	{
		calEnd.setTime(cal.getTime());		
	}
	
	// Both are moved to the same point of their day so the <= test compares whole days, e.g. a
	// requested 3rd and an end date of the 5th give three day elements, and an end date before the
	// requested date gives none.
	SetStartOfDay(calEnd);
	SetStartOfDay(cal);

	while (cal.getTimeInMillis() <= calEnd.getTimeInMillis())
	{
		Element dayE = xmlDoc.createElement("day");
		rootE.appendChild(dayE);
		Date origStart = cal.getTime();
		
		dayE.setAttribute("date", m_dateFormat.format(origStart));
		String displayDate = GetDisplayDate(cal, cal);
		dayE.setAttribute("display", displayDate);
	
	
		// Kept so the loop end can tell whether walking the rows already moved cal into the next
		// date.
		int curDate = cal.get(Calendar.DATE);
		
		try
		{
			// Takes the day's end first and then rewinds cal to origStart for the start, because
			// both helpers change cal in place.
			SetEndOfDay(cal);
			Date endDate = cal.getTime();
			cal.setTime(origStart);
			SetStartOfDay(cal);
			Date startDate = cal.getTime();
		
			// GetEventsForDay builds the list used below from the fetched events, and the iterator
			// is closed before grouping.
			OTPEventIterator eventList = m_Server.GetDBAccess().GetEvents(startDate, endDate, users.toString(), false, false);
	
			Vector <Object> sortedEventList = GetEventsForDay(startDate, endDate, eventList);
			
			eventList.close();
	
			// generate the attendee event lists
			Vector <Vector<OTPEvent>> usereventLists = new Vector<Vector<OTPEvent>>();
			// Builds one event list per user, in the same order as userlist; GenerateTimeBlocks
			// reads them by position, so both must keep the same order and length.
			Enumeration <String> ue2 = userlist.elements();
			while ( ue2.hasMoreElements() && (m_Server.Done() != true) )
				{ 
				String user = ue2.nextElement();
				Vector <OTPEvent> userevents = new Vector<OTPEvent>();
				// Attendees are matched as name@server, e.g. user x on server S as "x@S"; an event
				// with several viewable attendees lands in each of their lists.
				String attendee = user +"@" + m_Server.GetServerName();
				
				Enumeration <Object> ee2 = sortedEventList.elements();
				while(ee2.hasMoreElements() && (m_Server.Done() != true) )
				{ 
					OTPEvent event = (OTPEvent) ee2.nextElement();
	  
					if (event.ContainsAttendee(attendee)) 
					{
						// Attendee's event...add to the event list
						userevents.add(event);
					}
				}
				usereventLists.add(userevents);
			}
			
			Vector <TimeBlock> timeBlocks = null;
			
				// GenerateTimeBlocks advances cal by one increment per block, so it is rewound to
				// the day's start before the rows are labeled.
				timeBlocks = GenerateTimeBlocks(cal, userlist, usereventLists);
				cal.setTime(origStart);
				SetStartOfDay(cal);
			
			int rownumber = 0;
	
			// -1 means no override; after a spring-forward step it holds the label hour for the
			// re-walked hour.
			int tempHour = -1;
			Enumeration <TimeBlock> tbe = timeBlocks.elements();
			while (tbe.hasMoreElements() == true && (m_Server.Done() != true) )
			{
				TimeBlock curTimeBlock = tbe.nextElement();
				Element timeE = xmlDoc.createElement("time");
				String timeString;
				// Rows on the hour get a 12-hour label with AM/PM, e.g. HOUR_OF_DAY 13 gives "1
				// PM" and midnight gives "12 AM"; other rows show only minutes.
				if (cal.get(Calendar.MINUTE) == 0)
				{
					int hour = cal.get(Calendar.HOUR);
					if (hour == 0)
						hour = 12;
					// While set, tempHour replaces the computed hour, so the re-walked hour after
					// a spring-forward is labeled as the skipped one.
					if (tempHour != -1)
						hour = tempHour;
					timeString =  Integer.toString(hour) + " " + (cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
				}
				else
				{
					int minute = cal.get(Calendar.MINUTE);
					// Only minute 5 gets a leading zero, giving ":05"; minute 30 gives ":30".
					timeString = ":" + (minute == 5 ? "0" :"") +  Integer.toString(minute);
				}
					timeE.setAttribute("display", timeString);
				timeE.setAttribute("value", m_timeFormat.format(cal.getTime()));
				timeE.setAttribute("row", Integer.toString(rownumber));
				dayE.appendChild(timeE);
	
				int userCount = 0;
				
				// Every user in the block gets a user element, numbered from 0 in userlist order,
				// but a table is generated only for users with events in this block.
				Enumeration <UserInfo> ue3 = curTimeBlock.m_userInfoList.elements();
				while(ue3.hasMoreElements() == true && (m_Server.Done() != true) )
					{
					UserInfo curUserInfo = ue3.nextElement();
					
					Element userE = xmlDoc.createElement("user");
	
					userE.setAttribute("name", curUserInfo.m_username);
					userE.setAttribute("number", Integer.toString(userCount));
					timeE.appendChild(userE);
					
					if (curUserInfo.m_eventList.size() > 0)
					{
						GenerateTable(xmlDoc, cal.getTime(), userE, curUserInfo.m_eventList, curUserInfo.m_username, loggedUser);
					}
					userCount++;
				}

			 	// Rows advance by the increment and two DST cases are corrected at a new hour.
			 	// Fall back: 1:45 plus 15 minutes lands on the repeated 1:00, same hour, so one
			 	// hour is added to reach 2:00. Spring forward: 1:45 plus 15 gives 3:00, a gap of
			 	// 2, so cal goes back one real hour to 1:00 and tempHour becomes 2, labeling it 2
			 	// AM. At the next 3:00 the gap recurs with tempHour set, so it is cleared. Any
			 	// other hour boundary also clears it.
			 	int hourPrev = cal.get(Calendar.HOUR_OF_DAY);
				cal.add(Calendar.MINUTE, m_increment);
				int hourCur = cal.get(Calendar.HOUR_OF_DAY);
				
				// Adjust for daylight saving transitions when crossing an hour
				// boundary, keeping the displayed hour label consistent
				if (cal.get(Calendar.MINUTE) == 0)
				{
					if (hourPrev == hourCur)
						cal.add(Calendar.HOUR, 1);
					else if (((hourCur - hourPrev) > 1) && (tempHour == -1))
					{
						cal.add(Calendar.HOUR, -1);
						tempHour = hourPrev+1;
					}
					else
						tempHour = -1;
				}
				
				rownumber++;
			}
		}
	
				catch (IOException e)
				{
					// This is not a fatal error, we just log that we weren't able to read in the event list
					OTPUtils.Log("IO Exception during event collection for web client, collection failed.", 2);
				}
				// This also runs after an IOException, so a failed day still advances. A view
				// ending at 24:00 leaves cal at 00:00 of the next date, so no day is added, while
				// a view ending at 17:00 or a failed read keeps the date and one day is added.
				if (curDate == cal.get(Calendar.DATE))
					cal.add(Calendar.DATE, 1);
				SetStartOfDay(cal);
			}
		}
	
	/**
	  * GenerateTimeBlocks()
	  * 
	  * Split the viewed day into time blocks of the view increment and assign
	  * each user's events to the block in which they start.
	  */
	Vector <TimeBlock> GenerateTimeBlocks(Calendar cal, Vector <String>userlist, 
										   Vector <Vector <OTPEvent>>usereventLists)
	{
		Vector <TimeBlock> timeBlocks = new Vector <TimeBlock> ();

		// The block count is the view length in minutes over the increment, truncated, e.g. 8:00
		// to 17:30 in 60-minute steps gives 570 / 60 = 9, dropping the last half hour.
		long count = ((m_endHour * 60) + m_endMinute - 
						  ((m_startHour * 60) + m_startMinute)) / m_increment;

		// Holds the events assigned to the current user so they can be removed from that user's
		// list, which keeps each event in one block per user.
		Vector <OTPEvent> handledEvents = new Vector <OTPEvent> ();
	
		// True only for the first block, which also takes events that started before it, e.g. a
		// 7:00 event in a view starting at 8:00 appears in the 8:00 row.
		boolean bStartOfDay = true;
		boolean bSprangForward = false;
		for (int i=0; i<count && (m_Server.Done() != true); i++)
		{
			long curTime = cal.getTime().getTime();
			// Blocks start at the time cal holds, so the caller must position it before the call.
			TimeBlock curTimeBlock = new TimeBlock(curTime, curTime + (m_increment * 60 * 1000));			
			int nUser = 0;
			Enumeration <String> ue = userlist.elements();
			while (ue.hasMoreElements() == true && (m_Server.Done() != true))
			{
				String user = ue.nextElement();
				UserInfo curUserInfo = new UserInfo(user);
				// Relies on usereventLists being in the same order as userlist.
				Vector <OTPEvent> eventlist = usereventLists.elementAt(nUser);
				Enumeration <?> ee= eventlist.elements();
				while(ee.hasMoreElements() == true && (m_Server.Done() != true) )
				{ 
					OTPEvent event = (OTPEvent) ee.nextElement();
					// An event belongs here when it starts before the block end and, after the
					// first block, not before the block start; events placed earlier are already
					// removed.
					if ( ((event.GetEventStart().getTime() < curTimeBlock.m_start) && (bStartOfDay == false))||
						(event.GetEventStart().getTime() >= curTimeBlock.m_end) )
						continue;
									
					curUserInfo.m_eventList.add(event);
					handledEvents.add(event);
					
					if (event.GetEventEnd().getTime() > curTimeBlock.m_end )
					{
						long rowspan = ((event.GetEventStart().getTime()-curTimeBlock.m_start) / 1000 + event.GetActualTime())/(60); 
						if ((rowspan % m_increment) > 0)
							rowspan = (rowspan / m_increment) + 1;
						else
							rowspan = rowspan / m_increment;
			
						if (rowspan > count) 
							rowspan = count;

						// After this widening, any later event in this block's pass, for this or a
						// following user, that starts before the new end is placed here and not in
						// a later block.
						curTimeBlock.m_end = event.GetEventEnd().getTime();
					}
				}
				curTimeBlock.m_userInfoList.add(curUserInfo);
				// Removes this user's placed events from the caller's list, so usereventLists is
				// changed, then clears the scratch list for the next user.
				eventlist.removeAll(handledEvents);
				handledEvents.removeAllElements();
				nUser++;
			}
			timeBlocks.add(curTimeBlock);
			
			// Adjust for daylight saving transitions when crossing an hour boundary
			int hourPrev = cal.get(Calendar.HOUR_OF_DAY);
			cal.add(Calendar.MINUTE, m_increment);
			int hourCur = cal.get(Calendar.HOUR_OF_DAY);
			if (cal.get(Calendar.MINUTE) == 0)
			{
				// Same DST correction as the row loop in CreateXML, keeping block times and row
				// labels aligned; bSprangForward allows the one-hour rewind only once per call.
				if (hourPrev == hourCur)
					cal.add(Calendar.HOUR, 1);
				else if (((hourCur - hourPrev) > 1) && (bSprangForward == false))
				{
					cal.add(Calendar.HOUR, -1);
					bSprangForward = true;
				}
			}
			bStartOfDay = false;  // only one time
			
		}
		// cal is left one view length past where it started, adjusted for DST, which is why
		// CreateXML rewinds it.
		return timeBlocks;
	}
}
