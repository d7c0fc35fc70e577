/*
 * Builds a week calendar view as an XML document. The constructor copies the hour range, row
 * increment, weekend flag and display toggles from either the publish prefs or the normal prefs.
 * CreateXML turns the requested date into a range and collects the viewable non-group users, then
 * fetches all events once. For each week it emits day headers, splits each day's events into time
 * rows through GenerateTimeBlocks, and writes time rows whose day cells are filled by
 * GenerateTable. The navigation and range getters parse the same m_requestedDate, and m_nNumDays
 * (5 or 7) decides Monday or Sunday week starts everywhere.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPEvent;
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

public class WeekDisplayGenerator extends CalendarDisplayGenerator
{
	/**
	 * One row of the week grid. m_offsetMinute holds the row index that GenerateTimeBlocks passes
	 * in, and m_span is the row length in minutes, widened to fit long events. m_dayInfoList gets
	 * one DayInfo per displayed day, in day order.
	 */
	private class TimeBlock
	{
		public long					m_offsetMinute;
		public long					m_span;
		public Vector<DayInfo>		m_dayInfoList;
		
		public TimeBlock( int offsetMinute, int increment )
		{
			m_offsetMinute = offsetMinute;
			m_span = increment;
			m_dayInfoList = new Vector<DayInfo>();
		}
	}
	
	/**
	 * One day's cell within a row: the date formatted with m_dateFormat and the events that start
	 * in that row on that day.
	 */
	private class DayInfo
	{
		public String				m_date;
		public Vector<OTPEvent>		m_eventList;
		
		public DayInfo( String date )
		{
			m_date = date;
			m_eventList = new Vector<OTPEvent>();
		}
	}
	
	// xml attributes and elements
	static final public String		XML_SHOW_WEEKENDS	= "showweekends";
	static final public String		XML_DOW				= "dow";

	/**
	 * 7 when weekends are shown, otherwise 5. A value above 5 or equal to 7 means weeks run Sunday
	 * to Saturday, and 5 means Monday to Friday.
	 */
	protected int					m_nNumDays;

	public WeekDisplayGenerator( ClientSession session, String date, String width, String height, boolean bPublish )
	{
		super( session, date, width, height, bPublish );
		m_viewName = "OTPClientWeek";

		if ( m_bPublish )
		{
			WebClientPublishPrefs prefs = session.GetPubPrefs();
			m_startHour = prefs.GetViewStartHour( false );
			m_startMinute = prefs.GetViewStartMinute();
			m_endHour = prefs.GetViewEndHour( false );
			m_endMinute = prefs.GetViewEndMinute();
			// An end hour of 0 is taken as midnight closing the day, so the range reaches 24:00.
			// With start 08:00 this gives 1440 − 480 = 960 minutes instead of a negative span that
			// would produce no rows.
			if (m_endHour==0) { 
				m_endHour=24; 
				m_endMinute = 0; 
			}
			m_endSecond = 0;
			m_increment = prefs.GetViewIncrement();
	
			if ( prefs.ShowWeekends() )
			{
				m_nNumDays = 7;
			}
			else
			{
				m_nNumDays = 5;
			}
	
			m_bShowAttendees = prefs.ShowAttendees();
			m_bShowStartTime = prefs.ShowStartTime();
			m_bShowEndTime = prefs.ShowEndTime();
			// Published output always shows AM/PM, and the small-icon and person-only-total flags
			// are not set on this path.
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
			m_startHour = prefs.GetWeekViewStartHour( false );
			m_startMinute = prefs.GetWeekViewStartMinute();
			m_endHour = prefs.GetWeekViewEndHour( false );
			m_endMinute = prefs.GetWeekViewEndMinute();
			if (m_endHour==0) { 
				m_endHour=24; 
				m_endMinute = 0; 
			}
			m_endSecond = 0;
			m_increment = prefs.GetWeekViewIncrement();
	
			if ( prefs.ShowWeekends() )
			{
				m_nNumDays = 7;
			}
			else
			{
				m_nNumDays = 5;
			}
	
			m_bShowAttendees = prefs.WeekShowAttendees();
			m_bShowStartTime = prefs.WeekShowStartTime();
			m_bShowEndTime = prefs.WeekShowEndTime();
			m_bShowAMPM = prefs.WeekShowAMPM();
			m_bShowLabel = prefs.WeekShowLabel();
			m_bShowKeyword = prefs.WeekShowKeyword();
			m_bShowContacts = prefs.WeekShowContacts();
			m_bShowContactsAddr = prefs.WeekShowContactsAddr();
			m_bShowContactsPh = prefs.WeekShowContactsPh();
			m_bShowCustomFields = prefs.WeekShowCustomFields();
			m_bShowTotalContacts = prefs.WeekShowTotalContacts();
			m_bShowTotalAttendees = prefs.WeekShowTotalAttendees();
			m_bShowSmIcons = prefs.WeekShowSmallIcons();
			m_bShowTotalPersonOnly = prefs.WeekShowTotalPersonOnly();
		}
	}
	
	/**
	 * Falls back to the current time in the session zone when m_requestedDate is null, empty or
	 * fails to parse. It then moves a week back and returns the result in m_dateFormat.
	 */
	public String GetPrevious()
	{
		Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
		if ( ( m_requestedDate != null ) && ( m_requestedDate.equals( "" ) == false ) )
		{
			try
			{
				Date reqDate = m_dateFormat.parse( m_requestedDate );
				cal.setTime( reqDate );
			}
			catch ( ParseException e )
			{
			}
		}
		SetPreviousWeek( cal );
		return m_dateFormat.format( cal.getTime() );
	}
	
	/**
	 * Same parsing and fallback as GetPrevious, but the result is one week ahead.
	 */
	public String GetNext()
	{
		Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
		if ( ( m_requestedDate != null ) && ( m_requestedDate.equals( "" ) == false ) )
		{
			try
			{
				Date reqDate = m_dateFormat.parse( m_requestedDate );
				cal.setTime( reqDate );
			}
			catch ( ParseException e )
			{
			}
		}
		SetNextWeek( cal );
		return m_dateFormat.format( cal.getTime() );
	}
	
	/**
	 * Returns the start of the displayed week in m_dateTimeFormat: the requested day is moved to
	 * its Sunday (7 days) or Monday (5 days) week start, then to the start of that day.
	 */
	public String GetStart()
	{
		Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
		if ( ( m_requestedDate != null ) && ( m_requestedDate.equals( "" ) == false ) )
		{
			try
			{
				Date reqDate = m_dateFormat.parse( m_requestedDate );
				cal.setTime( reqDate );
			}
			catch ( ParseException e )
			{
			}
		}
		if ( m_nNumDays > 5 )
		{
			SetStartOfWeek( cal, Calendar.SUNDAY );
		}
		else
		{
			SetStartOfWeek( cal, Calendar.MONDAY );
		}
		SetStartOfDay( cal );
		return m_dateTimeFormat.format( cal.getTime() );
	}
	
	/**
	 * Week start plus m_nNumDays − 1 days, at end of day. Monday + 4 gives Friday for a 5-day
	 * week, and Sunday + 6 gives Saturday for a 7-day week.
	 */
	public String GetEnd()
	{
		Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
		if ( ( m_requestedDate != null ) && ( m_requestedDate.equals( "" ) == false ) )
		{
			try
			{
				Date reqDate = m_dateFormat.parse( m_requestedDate );
				cal.setTime( reqDate );
			}
			catch ( ParseException e )
			{
			}
		}
		if ( m_nNumDays > 5 )
		{
			SetStartOfWeek( cal, Calendar.SUNDAY );
		}
		else
		{
			SetStartOfWeek( cal, Calendar.MONDAY );
		}
		cal.add( Calendar.DAY_OF_MONTH, m_nNumDays - 1 );
		SetEndOfDay( cal );
		return m_dateTimeFormat.format( cal.getTime() );
	}

	/**
	 * The search range ends where the displayed week ends.
	 */
	public String GetEndFind()
	{
		return GetEnd();
	}
	
	/**
	 * Builds the week title. In publish mode both calendars are used as given; otherwise the start
	 * is moved to the week start and endCal is replaced by start + m_nNumDays − 1. A year change
	 * puts the year on both sides, a month change only on the end, and within one month the end
	 * shows just day and year.
	 */
	public String GetDisplayDate( Calendar cal, Calendar endCal )
	{
		Calendar startWeekCal = Calendar.getInstance( m_session.GetTimeZone() );
		startWeekCal.setTime( cal.getTime() );
		Calendar endWeekCal = Calendar.getInstance( m_session.GetTimeZone() );
		endWeekCal.setTime( endCal.getTime() );
		if ( m_bPublish == false )
		{
			if ( m_nNumDays > 5 )
			{
				SetStartOfWeek( startWeekCal, Calendar.SUNDAY );
			}
			else
			{
				SetStartOfWeek( startWeekCal, Calendar.MONDAY );
			}
			endWeekCal.setTime( startWeekCal.getTime() );
			endWeekCal.add( Calendar.DAY_OF_MONTH, m_nNumDays - 1 );
		}

		String form1;
		String form2;
		if ( startWeekCal.get( Calendar.YEAR ) != endWeekCal.get( Calendar.YEAR ) )
		{
			form1 = "MMMM dd yyyy";
			form2 = "MMMM dd yyyy";
		}
		else
		if ( startWeekCal.get( Calendar.MONTH ) != endWeekCal.get( Calendar.MONTH ) )
		{
			form1 = "MMMM dd";
			form2 = "MMMM dd yyyy";
		}
		else
		{
			form1 = "MMMM dd";
			form2 = "dd yyyy";
		}

		SimpleDateFormat startDate = new SimpleDateFormat( form1 );
		SimpleDateFormat endDate = new SimpleDateFormat( form2 );
		String displayDate = startDate.format( startWeekCal.getTime() ) + " - " + endDate.format( endWeekCal.getTime() );

		return displayDate;
	}

	public void CreateXML( Document xmlDoc )
	{
		super.CreateXML( xmlDoc );
		
		// Publish mode adds the weekend flag and page size to the view element that the base pass
		// provides.
		if ( m_bPublish )
		{
			m_viewElement.setAttribute( XML_SHOW_WEEKENDS, Boolean.toString( m_session.GetPubPrefs().ShowWeekends() ) );
			m_viewElement.setAttribute( "pagewidth", GetPageWidth() );
			m_viewElement.setAttribute( "pageheight", GetPageHeight() );
		}

		Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
		if ( ( m_requestedDate != null ) && ( m_requestedDate.equals( "" ) == false ) )
		{
			try
			{
				Date reqDate = m_dateFormat.parse( m_requestedDate );
				cal.setTime( reqDate );
			}
			catch ( ParseException e )
			{
			}
		}
		// weekEndDay is what stops the per-day loop below, so a 5-day week closes on Friday and a
		// 7-day week on Saturday.
		int weekStartDay = Calendar.SUNDAY;
		if ( m_nNumDays == 5 )
		{
			weekStartDay = Calendar.MONDAY;
		}
		
		int weekEndDay = Calendar.SATURDAY;
		if ( m_nNumDays == 5 )
		{
			weekEndDay = Calendar.FRIDAY;
		}
		Calendar calEnd = Calendar.getInstance( m_session.GetTimeZone() );
		// A published range runs from the requested day to the stored publish end date; if that
		// end date fails to parse, calEnd stays at the current time. With weekends hidden, a
		// Saturday start moves 2 days and a Sunday start 1 day to reach Monday. A normal view
		// spans exactly one week from its week start.
		if ( m_bPublish )
		{
			try
			{
				Date reqDate = m_dateFormat.parse( m_session.GetPubPrefs().GetViewEndDate() );
				calEnd.setTime( reqDate );
			}
			catch ( ParseException e )
			{
			}
			if ( m_nNumDays == 5 )
			{
				if ( cal.get( Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY )
				{
					cal.add( Calendar.DAY_OF_MONTH, 2 );
				}
				else if ( cal.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY )
				{
					cal.add( Calendar.DAY_OF_MONTH, 1 );
				}
			}
			SetStartOfDay( cal );
		}
		else
		{
			SetStartOfWeek( cal, weekStartDay );
			calEnd.setTime( cal.getTime() );
			calEnd.add( Calendar.DAY_OF_MONTH, m_nNumDays - 1 );
		}
		SetEndOfDay( calEnd );

		Element rootE = xmlDoc.getDocumentElement();

		// collect the users whose schedules may be shown
		String loggedUser = m_session.GetUsername();
		// Every included username is prefixed with a tab, so users a and b give tab-a-tab-b. This
		// string goes both to GetEvents and to GenerateTable.
		StringBuffer userlist = new StringBuffer();
		Vector<String> namesShown;
		if ( m_bPublish )
		{
			namesShown = m_session.GetPubPrefs().GetNamesInView();
		}
		else
		{		
			namesShown = m_session.GetPrefs().GetNamesInView();
		}
		Enumeration<String> ne = namesShown.elements();
		while (ne.hasMoreElements())
		{
			String username = ne.nextElement();
			OTPUser user = OTPServer.GetServer().GetUser( username );
			if ( user == null )
			{
				continue;
			}
			
			OTPPermissionSlip sessionuserSlip;
			// A name in the view list with no matching account is skipped above. Groups are left
			// out even when sharing allows viewing.
			sessionuserSlip = OTPServer.GetServer().GetSharing( user.GetName(), new OTPName( loggedUser, m_Server.GetServerName() ) );
			if( sessionuserSlip.CanViewSchedule() )
			{
				if ( !user.IsGroup() )
				{
					userlist.append( "\t" );
					userlist.append( username );
				}
			}
		}
		String users = userlist.toString();

		// Day header label, the weekday name and day number, formatted in the session time zone.
		SimpleDateFormat dayDate = new SimpleDateFormat( "EEEE dd" );
		dayDate.setTimeZone( m_session.GetTimeZone() );
		Date startDate = cal.getTime();
		Date endDate = calEnd.getTime();
		// Remembers where the current week began, because cal moves day by day and must be reset
		// to that point before the rows are built.
		Date weekStartDate = cal.getTime();
		try
		{
			// Events for the whole range are fetched once; each day picks its own from this list
			// through GetEventsForDay.
			Vector<Object> events = m_Server.GetEvents( startDate, endDate, users, false );

			// One pass per week until cal reaches the range end, so a multi-week published range
			// yields several week elements.
			while ( ( cal.getTimeInMillis() < ( calEnd.getTimeInMillis() ) ) )
			{
				Element weekE = xmlDoc.createElement( "week" );
				rootE.appendChild( weekE );
				weekE.setAttribute( "date", m_dateFormat.format( cal.getTime() ) );
	
				// endDate becomes the end of the week's first day, and cal returns to that day's
				// start for the day loop.
				SetEndOfDay( cal );
				endDate = cal.getTime();
				cal.setTime( startDate );

				Vector<Vector<Object>> dayeventLists = new Vector<Vector<Object>>();
				boolean bMoreDaysInWeek = true;
				// Each pass covers one day. The loop stops after weekEndDay, or once a day would
				// end past calEnd, which cuts a published range off mid-week. The dow headers go
				// on the view element, not on the week element.
				while ( bMoreDaysInWeek && ( endDate.getTime() <= calEnd.getTimeInMillis() ) )
				{
					// create day of week header
					Element dowE = xmlDoc.createElement( XML_DOW );
					dowE.setAttribute( "name", dayDate.format( cal.getTime() ) );
					dowE.setAttribute( "date", m_dateFormat.format( cal.getTime() ) );
					m_viewElement.appendChild( dowE );

					Enumeration<Object> eventList = events.elements();

					// get events for this day
					Vector<Object> sortedEventList = GetEventsForDay( startDate, endDate, eventList );
	
					dayeventLists.add( sortedEventList );
					
					// step onto the next day to set startDate/cal
					bMoreDaysInWeek = ( cal.get( Calendar.DAY_OF_WEEK ) != weekEndDay );
					if ( bMoreDaysInWeek )
					{
						SetNextDay( cal );
						startDate = cal.getTime();
						SetEndOfDay( cal );
						endDate = cal.getTime();
						cal.setTime( startDate );
					}
				}
				// cal goes back to the week's first day for the title and the time rows; endDate
				// still holds the end of the last day processed.
				cal.setTime( weekStartDate );

				Calendar endCal = Calendar.getInstance( m_session.GetTimeZone() );
				endCal.setTime( endDate );
				
				String displayDate = GetDisplayDate( cal, endCal );
				weekE.setAttribute( "display", displayDate );
				
				Vector<TimeBlock> timeBlocks = GenerateTimeBlocks( cal, dayeventLists );

				int rownumber = 0;
				int tempHour = -1;
				Calendar dayCal = Calendar.getInstance( m_session.GetTimeZone() );
				// tempHour and bSprangForward carry the daylight-saving correction from one row to
				// the next.
				boolean bSprangForward = false;

				Enumeration<TimeBlock> tbe = timeBlocks.elements();
				while ( tbe.hasMoreElements() && ( m_Server.Done() == false ) )
				{
					TimeBlock curTimeBlock = tbe.nextElement();
					
		        	// create time header
		        	Element timeE = xmlDoc.createElement( "time" );
		        	String timeString;
		        	// On-the-hour rows read like '9 AM', with hour 0 shown as 12. Other rows show
		        	// minutes only, as ':30', and only 5 gets the leading zero, as ':05'. A
		        	// pending tempHour replaces the hour read from cal.
		        	if ( cal.get( Calendar.MINUTE ) == 0 )
		        	{
			        	int hour = cal.get( Calendar.HOUR );
			        	if (hour == 0) { hour = 12; }
			        	
			        	if ( tempHour != -1 )
			        	{
				        	hour = tempHour;
			        	}
			        	timeString = Integer.toString( hour ) + " " + ( ( cal.get( Calendar.AM_PM ) == Calendar.AM ) ? "AM" : "PM" );
		        	}
		        	else
		        	{
			        	int minute = cal.get( Calendar.MINUTE );
			        	timeString = ":" + ((minute == 5)?"0":"") + Integer.toString( minute );
		        	}
		        	timeE.setAttribute( "display", timeString );
		        	timeE.setAttribute( "value", m_timeFormat.format( cal.getTime() ) );
		        	timeE.setAttribute( "row", Integer.toString( rownumber ) );
		    		weekE.appendChild( timeE );
		    		
		    		int dayCount = 0;
		    		// dayCal walks across the days of this row, starting at the row's time, so
		    		// each cell's GenerateTable call gets that day's slot time.
		    		dayCal.setTime( cal.getTime() );
		
		    		Enumeration<DayInfo> ue = curTimeBlock.m_dayInfoList.elements();
			    	while ( ue.hasMoreElements() && ( m_Server.Done() == false ) )
					{
			    		DayInfo curDayInfo = ue.nextElement();
			    		
			    		// create day group
			    		Element dayE = xmlDoc.createElement( "day" );
		        		dayE.setAttribute( "date", curDayInfo.m_date );
		        		dayE.setAttribute( "number", Integer.toString( dayCount ) );
		    			timeE.appendChild( dayE );
		    			
		    			if ( curDayInfo.m_eventList.size() > 0 )
		    			{
		    				GenerateTable( xmlDoc, dayCal.getTime(), dayE, curDayInfo.m_eventList, users, loggedUser );
		    			}
		        		
		        		SetNextDay( dayCal );
		        		dayCount++;
		        		// After a spring-forward row, cal was moved back an hour. That hour is
		        		// added to dayCal once, after the first day, so the remaining days use the
		        		// time one hour later.
		        		if ( dayCount == 1 )
			        	{
		        			if ( bSprangForward )
		        			{
		        				dayCal.add( Calendar.HOUR, 1 );
		        			}
			        	}
					}
			    	
			    	// advance to the next time slot, compensating for daylight saving shifts
			    	int hourPrev = cal.get( Calendar.HOUR_OF_DAY );
		        	// If the clock did not advance at a full hour (a repeated hour), one more hour
		        	// is added. If it jumped more than one hour, cal steps back an hour and the
		        	// next label uses hourPrev + 1, e.g. 1 becomes 2. Any other full hour clears
		        	// the correction.
		        	cal.add( Calendar.MINUTE, m_increment );
		        	
		        	int hourCur = cal.get( Calendar.HOUR_OF_DAY );
		        	if ( cal.get( Calendar.MINUTE ) == 0 )
			        {
		        		if ( hourPrev == hourCur )
		        		{
				        	cal.add( Calendar.HOUR, 1 );
		        		}
		        		else if ( ( hourCur-hourPrev > 1 ) && !bSprangForward )
			        	{
			        		cal.add( Calendar.HOUR, -1 );
			        		tempHour = hourPrev+1;
			        		bSprangForward = true;
			        	}
			        	else
			        	{
			        		tempHour = -1;
			        		bSprangForward = false;
			        	}
			        }
		        	
		        	rownumber++;
				}

				// update cal and weekStartDate here, so cal, weekStartDate and startDate start off at beginning of week
				SetEndOfWeek( cal, weekEndDay );
				SetStartOfDay( cal );
				// A 5-day week ends on Friday, so 3 days later is Monday; a 7-day week ends on
				// Saturday, and the next day is Sunday.
				if ( m_nNumDays == 5)
				{
					cal.add( Calendar.DAY_OF_MONTH, 3 );
				}
				else
				{
					SetNextDay( cal );
				}
				weekStartDate = cal.getTime();
				startDate = cal.getTime();
			}
		}
		catch ( IOException e )
		{
			// Only the event fetch throws here. The failure is logged at level 2, and the document
			// keeps whatever was already appended.
			OTPUtils.Log( "IO Exception during event collection for web client, collection failed.", 2 );
		}
	}

	/**
	 * Row count is (end minutes − start minutes) / m_increment with the remainder dropped; 08:00
	 * to 17:00 at 30 gives (1020 − 480) / 30 = 18. Days are handled in order, and for each row a
	 * new DayInfo gets the day's events that start inside the row window. A row's widened span
	 * stays wider for the same row on later days.
	 */
	Vector<TimeBlock> GenerateTimeBlocks( Calendar cal, Vector<Vector<Object>> dayeventLists )
	{
		Calendar dayCal = Calendar.getInstance( m_session.GetTimeZone() );
		Calendar minuteCal = Calendar.getInstance( m_session.GetTimeZone() );
		Vector<TimeBlock> timeBlocks = new Vector<TimeBlock>();
		dayCal.setTime( cal.getTime() );
		minuteCal.setTime( cal.getTime() );
		
		long count = ( ( (m_endHour*60) + m_endMinute ) - ( (m_startHour*60) + m_startMinute ) ) / m_increment;
	
		for ( int i = 0; i < count && ( m_Server.Done() == false ); i++ )
		{
			TimeBlock curTimeBlock = new TimeBlock( i, m_increment );
			timeBlocks.add( curTimeBlock );
		}
		
		// create temp vector to track the events that we've already dealt with
		Vector<OTPEvent> handledEvents = new Vector<OTPEvent>();
		
		boolean bStartOfDay = true;
		boolean bSprangForward = false;

		// startTime is the start of the current row on the current day; it advances by
		// m_increment, not by the possibly widened span.
		Date startTime = dayCal.getTime();
		for ( int i = 0; i < dayeventLists.size() && ( m_Server.Done() == false ); i++ )
		{
			Vector<Object> eventlist = dayeventLists.elementAt( i );
			
			Enumeration<TimeBlock> te = timeBlocks.elements();
			while ( te.hasMoreElements() && ( m_Server.Done() == false ) )
			{
				TimeBlock curTimeBlock = te.nextElement();
				long startMinute = startTime.getTime();
				
				DayInfo curDayInfo = new DayInfo( m_dateFormat.format( dayCal.getTime() ) );
				
				Enumeration<?> ee = eventlist.elements();
				while ( ee.hasMoreElements() && ( m_Server.Done() == false ) )
				{
					OTPEvent event = (OTPEvent) ee.nextElement();
					long endMinute = startMinute + (curTimeBlock.m_span * 60L * 1000L);
					
					// An event belongs to this row if it starts in [startMinute, endMinute). In a
					// day's first row the lower bound is dropped, so events that start before the
					// first row are placed there too.
					if ( ( ( ( event.GetEventStart().getTime() >= startMinute ) || ( bStartOfDay == true ) ) &&
				       ( event.GetEventStart().getTime() < endMinute ) ) == false )
					{
						continue;
					}

					// add the event
					curDayInfo.m_eventList.add( event );
					handledEvents.add( event );
					
					// if it ends after our endMinute
					if ( event.GetEventEnd().getTime() > endMinute )
					{
						// change the span of the current timeblock so that the event fits
						curTimeBlock.m_span = ( event.GetEventEnd().getTime() - startMinute ) / 1000L / 60L;
					}
				}
				
				curTimeBlock.m_dayInfoList.add( curDayInfo );
				
				// remove the events that are in this block so we don't re-handle them
				eventlist.removeAll( handledEvents );
				handledEvents.removeAllElements();
				
		    	// advance to the next time slot, compensating for daylight saving shifts
		    	int hourPrev = minuteCal.get( Calendar.HOUR_OF_DAY );
	        	minuteCal.add( Calendar.MINUTE, m_increment );
	        	
	        	int hourCur = minuteCal.get( Calendar.HOUR_OF_DAY );
	        	if ( minuteCal.get( Calendar.MINUTE ) == 0 )
		        {
	        		if ( hourPrev == hourCur )
	        		{
			        	minuteCal.add( Calendar.HOUR, 1 );
	        		}
		        	else if ( ( hourCur-hourPrev > 1 ) && !bSprangForward )
		        	{
		        		minuteCal.add( Calendar.HOUR, -1 );
		        		bSprangForward = true;
		        	}
		        }
	        	
	        	startTime = minuteCal.getTime();
	        	bStartOfDay = false;
			}
			
			// Each new day starts one day later, and the first-row rule is turned back on.
			SetNextDay( dayCal );
			bStartOfDay = true;
			startTime = dayCal.getTime();
			minuteCal.setTime( dayCal.getTime() );
		}
		
		return timeBlocks;
	}
}
