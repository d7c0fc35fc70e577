/*
 * Builds the XML for the day view, or a run of days when publishing. The constructor copies the
 * view hours, increment and display flags from either the publish preferences or the regular
 * preferences. CreateXML keeps only the configured names the logged user may view that are not
 * groups. For each day it fetches and sorts the events, splits them per user by attendee, and
 * groups them into rows with GenerateTimeBlocks. It then writes day, time and user elements and
 * hands each user's events to GenerateTable. The Get* date helpers each parse m_requestedDate in
 * the session time zone; if the date is empty or unparsable, they fall back to the current time,
 * then format a shifted boundary.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPEventIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.WebClientPrefs;
import com.dalbetec.otserver.db.support.WebClientPublishPrefs;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSession;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DayDisplayGenerator.java
 * This generates the xml for the display for a day
 */

public class DayDisplayGenerator extends CalendarDisplayGenerator
{
	/**
	 * One row of the day grid, as epoch milliseconds. m_end can be stretched past one increment to
	 * the end of an event that overruns the row. m_userInfoList holds one entry per viewable user,
	 * in userlist order.
	 */
	private class TimeBlock
	{
		public long m_start;
		public long m_end;
		public Vector<UserInfo> m_userInfoList;

		public TimeBlock(long start, long end)
		{
			m_start = start;
			m_end = end;
			m_userInfoList = new Vector<UserInfo>();
		}
	}

	/**
	 * The events for one user that are placed in one time block.
	 */
	private class UserInfo
	{
		public String m_username;
		public Vector<OTPEvent> m_eventList;

		public UserInfo(String name)
		{
			m_username = name;
			m_eventList = new Vector<OTPEvent>();
		}
	}

	/**
	 * Attribute written on the view element, only when publishing.
	 */
	public static final String XML_NAMES_PER_PAGE = "namesperpage"; 

    public DayDisplayGenerator(ClientSession session, String date, String sWidth, String sHeight, boolean bPublish)
    {
    	super(session, date, sWidth, sHeight, bPublish);
        m_viewName = "OTPClientDay";
        if(m_bPublish)
        {
        	WebClientPublishPrefs prefs = session.GetPubPrefs();
        	m_startHour = prefs.GetViewStartHour(false);
        	m_startMinute = prefs.GetViewStartMinute();
        	m_endHour = prefs.GetViewEndHour(false);
        	m_endMinute = prefs.GetViewEndMinute();

            // An end hour of 0 is read as midnight at the end of the day. Without this, a view
            // from 8:00 to 0:00 would give a negative row count in GenerateTimeBlocks and no rows
            // at all.
            if (m_endHour == 0)
            {
            	m_endHour = 24;
            	m_endMinute = 0;
            }

            m_endSecond = 0;
            
            m_increment = prefs.GetViewIncrement();
            m_size = prefs.GetViewSize();

            m_bShowAttendees = prefs.ShowAttendees();
            m_bShowStartTime = prefs.ShowStartTime();
            m_bShowEndTime = prefs.ShowEndTime();
            // When publishing, AM/PM is always shown instead of being read from a preference.
            m_bShowAMPM = true;
            m_bShowLabel = prefs.ShowLabel();
            m_bShowKeyword = prefs.ShowKeyword();
            m_bShowContacts = prefs.ShowContacts();
            m_bShowContactsAddr = prefs.ShowContactsAddr();
            m_bShowContactsPh = prefs.ShowContactsPh();
            m_bShowCustomFields = prefs.ShowCustomFields();
            m_bShowTotalContacts = prefs.ShowTotalContacts();
            m_bShowTotalAttendees = prefs.ShowTotalAttendees();
        }
        else
        {
        	WebClientPrefs prefs = session.GetPrefs();
        	m_startHour = prefs.GetViewStartHour(false);
        	m_startMinute = prefs.GetViewStartMinute();
        	m_endHour = prefs.GetViewEndHour(false);
        	m_endMinute = prefs.GetViewEndMinute();

            if (m_endHour == 0)
            {
            	m_endHour = 24;
            	m_endMinute = 0;
            }

            m_endSecond = 0;
            
            m_increment = prefs.GetViewIncrement();

            m_bShowAttendees = prefs.ShowAttendees();
            m_bShowStartTime = prefs.ShowStartTime();
            m_bShowEndTime = prefs.ShowEndTime();
            m_bShowAMPM = prefs.ShowAMPM();
            m_bShowLabel = prefs.ShowLabel();
            m_bShowKeyword = prefs.ShowKeyword();
            m_bShowContacts = prefs.ShowContacts();
            m_bShowContactsAddr = prefs.ShowContactsAddr();
            m_bShowContactsPh = prefs.ShowContactsPh();
            m_bShowCustomFields = prefs.ShowCustomFields();
            m_bShowSmIcons = prefs.ShowSmallIcons();
            m_bShowTotalContacts = prefs.ShowTotalContacts();
            m_bShowTotalAttendees = prefs.ShowTotalAttendees();
            m_bShowTotalPersonOnly = prefs.ShowTotalPersonOnly();
        }

    }
    
    /**
     * Get a date string for the previous day
     */
    public String GetPrevious()
    {
        Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
        // An empty or unparsable requested date leaves the calendar at the current time, so the
        // result is relative to today; the same fallback applies in every Get* method below.
        if (m_requestedDate != null && !m_requestedDate.equals(""))
        {
        	try {
        		Date reqDate = m_dateFormat.parse(m_requestedDate);
        		cal.setTime(reqDate);
        	} catch (ParseException e) {}
        }
        SetPreviousDay(cal);
        
        return(m_dateFormat.format(cal.getTime()));
    }

    /**
     * Get a date string for the next day
     */
    public String GetNext()
    {
        Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
        if (m_requestedDate != null && !m_requestedDate.equals(""))
        {
        	try {
        		Date reqDate = m_dateFormat.parse(m_requestedDate);
        		cal.setTime(reqDate);
        	} catch (ParseException e) {}
        }
        SetNextDay(cal);
        
        return(m_dateFormat.format(cal.getTime()));
    }

    /**
     * Get the start of a day requested
     */
    public String GetStart()
    {
        Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
        if (m_requestedDate != null && !m_requestedDate.equals(""))
        {
        	try {
        		Date reqDate = m_dateFormat.parse(m_requestedDate);
        		cal.setTime(reqDate);
        	} catch (ParseException e) {}
        }
        SetStartOfDay(cal);
        
        return(m_dateTimeFormat.format(cal.getTime()));
    }

    /**
     * Get the end of a day requested
     */
    public String GetEnd()
    {
        Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
        if (m_requestedDate != null && !m_requestedDate.equals(""))
        {
        	try {
        		Date reqDate = m_dateFormat.parse(m_requestedDate);
        		cal.setTime(reqDate);
        	} catch (ParseException e) {}
        }
        SetEndOfDay(cal);
        
        return(m_dateTimeFormat.format(cal.getTime()));
    }

    /**
     * Get the end of the day seven days after the day requested
     */
    public String GetEndFind()
    {
        Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
        if (m_requestedDate != null && !m_requestedDate.equals(""))
        {
        	try {
        		Date reqDate = m_dateFormat.parse(m_requestedDate);
        		cal.setTime(reqDate);
        	} catch (ParseException e) {}
        }
        // Moves seven days forward before taking the end of that day, giving a search range that
        // runs a week past the requested day.
        cal.add(Calendar.DATE, 7);
        SetEndOfDay(cal);
        
        return(m_dateTimeFormat.format(cal.getTime()));
    }

    /**
     * This takes a dom document and creates the XML necessary for the view.
     */
    public void CreateXML(Document xmlDoc)
    {
    	super.CreateXML(xmlDoc);
    	Element rootE = xmlDoc.getDocumentElement();

    	if (m_bPublish)
		{
			// Page size and names-per-page settings apply only to published output.
			m_viewElement.setAttribute(XML_NAMES_PER_PAGE, Integer.toString(m_session.GetPubPrefs().GetNamesPerPage()));
			m_viewElement.setAttribute("pagewidth", GetPageWidth());
			m_viewElement.setAttribute("pageheight", GetPageHeight());
		}

        //
        // Start collecting information verify who we can view according to ACL
        //
    	String loggedUser = m_session.GetUsername();
    	Vector<String> userlist;
        if (m_bPublish)
        {
        	userlist = m_session.GetPubPrefs().GetNamesInView();
        }
        else
        {
        	userlist = m_session.GetPrefs().GetNamesInView();
        }

		StringBuffer users = new StringBuffer();
		Vector<String> viewableusers = new Vector<String>();
		Enumeration<String> ue = userlist.elements();
		// Every loop in this class also stops early once the server reports Done, so the output
		// can be cut short.
		while (ue.hasMoreElements() && !m_Server.Done())
		{
			String username = ue.nextElement();
			OTPUser user = OTPServer.GetServer().GetUser(username);
			OTPPermissionSlip sessionuserSlip = OTPServer
					.GetServer()
					.GetSharing(
							user.GetName(),
							new OTPName(loggedUser, m_Server.GetServerName()));
			// A name is kept only if the permission slip grants schedule viewing and the user is
			// not a group. For example, the kept names ann and bob give the tab-separated string
			// "ann\tbob", which GetEvents takes as its user filter.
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
		// From here on, userlist holds only viewable users, and the per-user event lists built
		// later line up with it by index.
		userlist = viewableusers;

		//
		// Get the requested date, or today's date
		//
        Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
        if (m_requestedDate != null && !m_requestedDate.equals(""))
        {
        	try {
        		Date reqDate = m_dateFormat.parse(m_requestedDate);
        		cal.setTime(reqDate);
        	} catch (ParseException e) {}
        }
 
        //
        // For publishing we need an end date
        //
        SetStartOfDay(cal);
        Calendar calEnd = Calendar.getInstance(m_session.GetTimeZone());
        // When publishing, the last day comes from the publish end date; if it fails to parse,
        // calEnd stays at the current time. Otherwise calEnd equals the start day, so the loop
        // below runs exactly once.
        if (m_bPublish)
        {
        	try {
        		Date reqDate = m_dateFormat.parse(m_session.GetPubPrefs().GetViewEndDate());
        		calEnd.setTime(reqDate);
        	} catch (ParseException e) {}
        }
        else
        {
        	calEnd.setTime(cal.getTime());
        }
		SetStartOfDay(calEnd);
 
        //
        // Generate all the days for this view
        //
		while (cal.getTimeInMillis() <= calEnd.getTimeInMillis())
	    {
            Element dayE = xmlDoc.createElement("day");
            rootE.appendChild(dayE);
          
            Date origStart = cal.getTime();
			//
			// Day element containing date and display
			//
            dayE.setAttribute("date", m_dateFormat.format(origStart));
        	String displayDate = GetDisplayDate(cal, cal);
        	dayE.setAttribute("display", displayDate);
			// Recorded so that, after the rows have advanced cal, the code can tell whether it
			// already crossed into the next day.
			int curDate = cal.get(Calendar.DATE);

			try
			{
		    	// The end of the day is read first, then cal is reset to the start, because both
		    	// bounds come from the same calendar.
		    	SetEndOfDay(cal);
		    	Date endDate = cal.getTime();
		    	cal.setTime(origStart);
		    	SetStartOfDay(cal);
		    	Date startDate = cal.getTime();
		    	OTPEventIterator eventList = m_Server.GetDBAccess().GetEvents(startDate, endDate, users.toString(), false);
		        Vector<Object> sortedEventList = GetEventsForDay(startDate, endDate, eventList);
		        eventList.close();
		        
		        // massage the events into a 2d array
				Vector<Vector<OTPEvent>> usereventLists = new Vector<Vector<OTPEvent>>();
				Enumeration<String> userNames = userlist.elements();
				while(userNames.hasMoreElements() && !m_Server.Done())
				{
					String user = userNames.nextElement();
					Vector<OTPEvent> userevents = new Vector<OTPEvent>();
					// Events are matched by the attendee key user@server, so one event can appear
					// in several users' lists.
					String attendee = user + '@' + m_Server.GetServerName();
					
					Enumeration<Object> ee = sortedEventList.elements();
					while(ee.hasMoreElements() && !m_Server.Done())
					{
						OTPEvent event = (OTPEvent)ee.nextElement();
						
						if(event.ContainsAttendee(attendee))
						{
							userevents.add(event);
						}
					}
					usereventLists.add(userevents);
				}

				// GenerateTimeBlocks advances cal through the rows and removes placed events from
				// the lists. Resetting to the start lets the labeling pass walk the same times
				// again.
				Vector<TimeBlock> timeBlocks = GenerateTimeBlocks(cal, userlist, usereventLists);
				cal.setTime(origStart);				
				SetStartOfDay(cal);				
				
				//
				// Generate tables
				//
				int rownumber = 0;
				// Holds an hour label to show after the hour of day jumps by more than one; -1
				// means no override.
				int tempHour = -1;
				Enumeration<TimeBlock> tbe = timeBlocks.elements();
				while(tbe.hasMoreElements() && !m_Server.Done())
				{			
					TimeBlock curTimeBlock = tbe.nextElement();					
				
					Element timeE = xmlDoc.createElement("time");				
					//
					// Display and time value elements
					//
					String timeString;
					// On the hour the label is like "9 AM", with HOUR 0 shown as 12. Otherwise it
					// is only the minutes: 30 gives ":30", and 5 is written ":05".
					if(cal.get(Calendar.MINUTE) == 0)
					{
						int hour = cal.get(Calendar.HOUR);
						if(hour == 0)
						{
							hour = 12;
						}

						if(tempHour != -1)
						{
							hour = tempHour;
						}

						timeString = Integer.toString(hour) + " " + (cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
					}
					else
					{
						int minute = cal.get(Calendar.MINUTE);
						timeString = ":" + (minute == 5 ? "0" : "") + Integer.toString(minute);
					}
			
					timeE.setAttribute("display", timeString);			
					timeE.setAttribute("value", m_timeFormat.format(cal.getTime()));
					timeE.setAttribute("row", Integer.toString(rownumber));
					dayE.appendChild(timeE);

					// Numbers users in the block's order, which is the userlist order.
					int userCount = 0;
					// add the users & tables
					Enumeration<UserInfo> userInfos = curTimeBlock.m_userInfoList.elements();
					while(userInfos.hasMoreElements() && !m_Server.Done())
					{
						UserInfo curUserInfo = userInfos.nextElement();

						Element userE = xmlDoc.createElement("user");
						userE.setAttribute("name", curUserInfo.m_username);
						userE.setAttribute("number", Integer.toString(userCount));
						
						timeE.appendChild(userE);
	
						// A table is produced only for users with events placed in this block;
						// other users get an empty user element.
						if(curUserInfo.m_eventList.size() > 0)
						{
							GenerateTable(xmlDoc, cal.getTime(), userE, curUserInfo.m_eventList, curUserInfo.m_username, loggedUser);						
						}
	
						userCount++;
					}
					
					// This stepping mirrors GenerateTimeBlocks so the labels stay aligned with the
					// blocks. If the hour did not change after landing on the hour, one more hour
					// is added. If it jumped by more than one, cal steps back an hour and the
					// label uses hourPrev + 1. For example, 1:45 stepping by 15 to 3:00 shows "2".
					int hourPrev = cal.get(Calendar.HOUR_OF_DAY);
					cal.add(Calendar.MINUTE, m_increment);
					int hourCur = cal.get(Calendar.HOUR_OF_DAY);
					if(cal.get(Calendar.MINUTE) == 0)
					{
						if(hourPrev == hourCur)
						{
							cal.add(Calendar.HOUR, 1);
						}
						else if(hourCur - hourPrev > 1)
						{
							if(tempHour == -1)
							{
								cal.add(Calendar.HOUR, -1);
								tempHour = hourPrev + 1;
							}
							else
							{
								tempHour = -1;
							}
						}
						else
						{
							tempHour = -1;
						}
					}
				
					rownumber++;
				}
			}
			catch (IOException e)
			{
				OTPUtils.Log("IO Exception during event collection for web client, collection failed.", 2);
			}

		    // if we are still on the same day, advance the calendar one day
			if(curDate == cal.get(Calendar.DATE))
			{
				cal.add(Calendar.DATE, 1);				
			}
			SetStartOfDay(cal);
		}
    }
        
	/**
	 * Splits the day into rows starting at cal's current time and advances cal as it goes.
	 * usereventLists must be index-aligned with userlist, and placed events are removed from those
	 * caller-owned lists. The row count is the view length in minutes divided by m_increment. For
	 * example, 8:00 to 17:00 in 30-minute steps gives 540 / 30 = 18 rows.
	 */
	Vector<TimeBlock> GenerateTimeBlocks(Calendar cal, Vector<String> userlist, Vector<Vector<OTPEvent>> usereventLists)
    {
    	Vector<TimeBlock> timeBlocks = new Vector<TimeBlock>();
    	
    	// Calculate the number of rows for the day
   		long count = ((m_endHour * 60 + m_endMinute) - (m_startHour * 60 + m_startMinute)) / m_increment;

        Vector<OTPEvent> handledEvents = new Vector<OTPEvent>();
        // Lets the first row also take events that started before it, such as ones beginning
        // earlier than the view start.
        boolean bStartOfDay = true;
        boolean bSprangForward = false;
        for(int i = 0; i < count && !m_Server.Done(); i++)
        {
        	long curTime = cal.getTime().getTime();
        	TimeBlock curTimeBlock = new TimeBlock(curTime, curTime + (m_increment * 60 * 1000));
           
        	// loop users
        	int nUser = 0;
        	Enumeration<String> ue = userlist.elements();
        	while(ue.hasMoreElements() && !m_Server.Done())
        	{
        		String user = ue.nextElement();
        		UserInfo curUserInfo = new UserInfo(user);
        		
            	Vector<OTPEvent> eventlist = usereventLists.elementAt(nUser);
            	Enumeration<?> ee = eventlist.elements();
            	while(ee.hasMoreElements() && !m_Server.Done())
            	{
            		OTPEvent event = (OTPEvent)ee.nextElement();
            		
            		// Is the event in the current time block or is it past this block
            		if((event.GetEventStart().getTime() >= curTimeBlock.m_start || bStartOfDay) &&
            			event.GetEventStart().getTime() < curTimeBlock.m_end)
            		{
                		curUserInfo.m_eventList.add(event);
                		handledEvents.add(event);
        				// When an event runs past the block, the block end is stretched to the
        				// event's end. Later events for this user and for users after it are then
        				// compared against the longer end, so events starting inside that span
        				// join this block. The next block's start still comes from cal.
        				if(event.GetEventEnd().getTime() > curTimeBlock.m_end)
        				{
        					long rowspan = ((event.GetEventStart().getTime() - curTimeBlock.m_start) / 1000 + event.GetActualTime()) / 60;
        					if(rowspan % m_increment > 0)
        					{
        						rowspan = (rowspan / m_increment) + 1;
        					}
        					else
        					{
        						rowspan = rowspan / m_increment;
        					}
        					
        					if(rowspan > count)
        					{
        						rowspan = count;
        					}
        					
        					curTimeBlock.m_end = event.GetEventEnd().getTime();
        				}
            		}
            	}
            	curTimeBlock.m_userInfoList.add(curUserInfo);
            	// Removes the events just placed from this user's list, so each event is placed in
            	// only one block per user.
            	eventlist.removeAll(handledEvents);
            	handledEvents.removeAllElements();
            	nUser++;
        	}
        	
        	timeBlocks.add(curTimeBlock);
			
			// The same hour adjustment as in CreateXML. bSprangForward limits the one-hour step
			// back to a single time per call.
			int hourPrev = cal.get(Calendar.HOUR_OF_DAY);
			cal.add(Calendar.MINUTE, m_increment);
			int hourCur = cal.get(Calendar.HOUR_OF_DAY);
			if(cal.get(Calendar.MINUTE) == 0)
			{
				if(hourPrev == hourCur)
				{
					cal.add(Calendar.HOUR, 1);
				}
				else if(hourCur - hourPrev > 1)
				{
					if(!bSprangForward)
					{
						cal.add(Calendar.HOUR, -1);
						bSprangForward = true;
					}	
				}
			}

			// Only the first iteration accepts events that started before its block.
			bStartOfDay = false;
        }
        
        return timeBlocks;
    }
}
