package com.dalbetec.otserver.db;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.client.winclient.EventConflict;
import com.dalbetec.otserver.client.winclient.FindOpenTimeRequest;
import com.dalbetec.otserver.client.winclient.FindOpenTimeResult;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.RecurringInfo;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.EventSearchParams;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.WebEventSearchParams;
import com.dalbetec.otserver.db.utils.DateTimeRec;
import com.dalbetec.otserver.utils.DebugTimer;
import com.dalbetec.otserver.utils.OTPUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class OTPLocalDB
{	public static Connection m_dbConnection = null;
	
	private boolean m_bHSQL = true;	//default is for HSQLDB
	  
	public boolean CheckForConflicts(OTPEvent forEvent, boolean checkPermissions, boolean bScheduleAnyway, Vector<EventConflict> conflicts)
	{	boolean result = true;
		
		//collect the attendees whose conflicts must be checked
		boolean doCheck = true;
		Vector<String> dontAllowConflicts = new Vector<String>();
		Enumeration ne = forEvent.GetEventAttendees().elements();
		while (ne.hasMoreElements() && !GetServer().Done())
		{	OTPUser attendee = (OTPUser) ne.nextElement();
			OTPPermissionSlip slip = GetPermissionSlip(attendee.GetName(), forEvent.GetEventModifiedBy().GetName());
			// An attendee is checked unless their slip from the modifier allows conflicts. Even
			// then they are checked if the slip cannot skip the check and bScheduleAnyway is
			// false. With checkPermissions false, every attendee is checked.
			if (!checkPermissions || !slip.AllowConflicts() ||
							(slip.AllowConflicts() && !slip.CanSkipConflictCheck() && !bScheduleAnyway))
				dontAllowConflicts.addElement(attendee.GetPathName());
		}
		// With no attendees to check, the attendee event query is skipped. Linked contact events
		// are still checked below.
		doCheck = (dontAllowConflicts.size() > 0);
		
		DebugTimer ctTimer = new DebugTimer("Conflict Check");
		DateRange rangeToCheck = forEvent.GetEventRange();
		// The range is shrunk by 1 before it is used for the query and the occurrences. Events
		// that only touch at an edge, one ending as the other starts, then do not count as
		// conflicts.
		rangeToCheck.ShrinkRange(1);
		Vector occurances = forEvent.GetEventOccurances(rangeToCheck);
		Vector<OTPEvent> eventsToCheck = new Vector<OTPEvent>();
		if (doCheck && !GetServer().Done())
		{	try
			{	OTPEventIterator e = GetOTPEventIterator(rangeToCheck, dontAllowConflicts, false, false);
				while (e.hasMoreElements() && !GetServer().Done())
				{	OTPEvent event = (OTPEvent) e.nextElement();
					if (!event.GetEventID().equals(forEvent.GetEventID()))
					{	if (!event.DoesRepeat() || event.TimesIntersect(rangeToCheck, false))
							eventsToCheck.add(event);
					}
				}
				e.close();
			}
			catch (Exception e)
			{	Log("Error gathering events for double-book check " + e.toString(), 2);
			}
		}
		
		Enumeration oe = occurances.elements(); 
		while (oe.hasMoreElements() && !GetServer().Done()) 
		{	EventOccurance occurance = (EventOccurance) oe.nextElement(); 

			//do other events conflict with this occurance?
			Enumeration ee = eventsToCheck.elements();
			while (ee.hasMoreElements() && !GetServer().Done()) 
			{	OTPEvent event = (OTPEvent) ee.nextElement(); 
				if (event.TimesIntersect(occurance.GetDateRange(), false))
				{	Vector<OTPUser> namesInCommon = event.GetAttendeesInCommon(dontAllowConflicts);
					Vector conflictingOccurances = event.GetEventOccurances(occurance.GetDateRange());
					Enumeration co = conflictingOccurances.elements(); 
					while (co.hasMoreElements() && !GetServer().Done()) 
					{	result = false;
						EventOccurance conflictingOccurance = (EventOccurance) co.nextElement(); 
						EventConflict conflict = new EventConflict(conflictingOccurance, namesInCommon, event);
						conflicts.addElement(conflict);
					}
				}
			}

			//do events from linked contacts conflict with this occurance?
			Enumeration ce = forEvent.GetContacts().elements();
			while (ce.hasMoreElements() && !GetServer().Done()) 
			{	String contactID = (String) ce.nextElement();
				OTPContact contact = GetContactByUniqueID(contactID);
				if (contact != null)
				{	Enumeration ee1 = contact.GetLinkedEvents().elements();
					while (ee1.hasMoreElements() && !GetServer().Done()) 
					{	String eventID = (String) ee1.nextElement(); 
						if (!eventID.equals(forEvent.GetEventID()))
						{	OTPEvent event = GetEventByUniqueID(eventID);
							if (event != null)
							{	if (event.TimesIntersect(occurance.GetDateRange(), false))
								{	String contactName = contact.GetName();
									// A contact with an empty name is shown by company name.
									if (contactName.length() == 0)
										contactName = contact.GetCompanyName();
									Vector conflictingOccurances = event.GetEventOccurances(occurance.GetDateRange());
									Enumeration co = conflictingOccurances.elements(); 
									while (co.hasMoreElements() && !GetServer().Done()) 
									{	result = false;
										EventOccurance conflictingOccurance = (EventOccurance) co.nextElement(); 
										EventConflict conflict = new EventConflict(conflictingOccurance, contact, event);
										conflicts.addElement(conflict);
									}
								}
							}
						}
					}
				}
			}
		}
		ctTimer.ReportTime();
		
		// A shutdown during the scan can leave the conflict list partial, so false is returned no
		// matter what was found.
		return (GetServer().Done()) ? false : result;
	}

	/**
	 * Stops at the first event that starts after the range ends, which assumes events are sorted
	 * by start time. An unsorted list can miss matches.
	 */
	Vector<OTPEvent> GetEventsForTime(DateRange dtRange, Vector<OTPEvent> events)
	{	Vector<OTPEvent> foundEvents = new Vector<OTPEvent>();
		for (int i = 0; i < events.size() && !GetServer().Done(); i++) 
		{	OTPEvent foundEvent = (OTPEvent) events.elementAt(i);
			if (foundEvent.TimesIntersect(dtRange, false))
				foundEvents.add(foundEvent);
			else if (foundEvent.GetEventStart().getTime() > dtRange.GetEndDate().getTime())
				break;
		}
		return foundEvents;
	}
	  
	public FindOpenTimeResult NextAvailableTime(FindOpenTimeRequest request, Vector<String> nameList)
	{	FindOpenTimeResult result = new FindOpenTimeResult();
		result.availableNames.addAll(nameList);
		
		long startingTime = request.GetStartingTime();
		long endingTime = request.GetEndingTime();
		RecurringInfo recurringInfo = request.GetRecurringInfo();
		TimeZone clientZone = TimeZone.getTimeZone(recurringInfo.m_refTimeZone);
		long notBefore = request.GetNotBefore();
		long notAfter = request.GetNotAfter();
		int dayFilter = request.GetDayFilter();
		boolean bAllNamesRequired = request.AllNamesRequired();
		
		Vector<OTPEvent> events = new Vector<OTPEvent>();
		try
		{	DateRange dtRange = new DateRange(OTPUtils.DateFromClientTime(startingTime), OTPUtils.DateFromClientTime(endingTime));
			OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false, false);
			while (e.hasMoreElements() && !GetServer().Done())
			{	OTPEvent event = (OTPEvent) e.nextElement();
				events.add(event);
			}
			e.close();
		}
		catch (Exception e)
		{	result.foundRange = new DateRange(new Date(0), new Date(0));
			return result;
		}
		boolean bFound = false;
		long curStartTime = OTPUtils.GMTToLocal(startingTime, clientZone);
		long curEndTime = curStartTime + request.GetSecsNeeded();
		long lastEndTime = OTPUtils.GMTToLocal(endingTime, clientZone);
		// Times are in seconds here, so "% 86400" gives the offset into the local day; notBefore
		// and notAfter are compared against that offset. Example: 90000 % 86400 = 3600, one hour
		// after local midnight.
		while (!bFound && curEndTime <= lastEndTime && !GetServer().Done())
		{	if (curEndTime % ((long) 86400) > notAfter)
			{	curStartTime = curStartTime - (curStartTime % ((long) 86400)) + notBefore + ((long) 86400);
				curEndTime = curStartTime + request.GetSecsNeeded();
				if (curEndTime > lastEndTime)
					break;
			}
			if (dayFilter != 0)
			{	boolean bGoodDay = false;
				while (!bGoodDay && curEndTime <= lastEndTime && !GetServer().Done())
				{	DateTimeRec startDate = new DateTimeRec(curStartTime, clientZone);
					DateTimeRec endDate = new DateTimeRec(curEndTime, clientZone);
					// The day-of-week value is shifted by 2 before it is compared with dayFilter.
					// Filter 1 rejects a slot whose start or end lands on 3 or 9, filter 2 accepts
					// only slots that both start and end on 3 or 9, and any other filter needs
					// both ends to equal dayFilter exactly.
					long nStartDayNum = startDate.GetDOW() + 2;
					long nEndDayNum = endDate.GetDOW() + 2;
					if ((dayFilter == 1) && ((nStartDayNum == 3) || (nStartDayNum == 9) || (nEndDayNum == 3) || (nEndDayNum == 9)))
						curStartTime = curStartTime - (curStartTime % ((long) 86400)) + notBefore + ((long) 86400);
					else if ((dayFilter == 2) && (((nStartDayNum != 3) && (nStartDayNum != 9)) || ((nEndDayNum != 3) && (nEndDayNum != 9))))
						curStartTime = curStartTime - (curStartTime % ((long) 86400)) + notBefore + ((long) 86400);
					else if ((dayFilter != 1) && (dayFilter != 2) && ((nStartDayNum != dayFilter) || (nEndDayNum != dayFilter)))
						curStartTime = curStartTime - (curStartTime % ((long) 86400)) + notBefore + ((long) 86400);
					else
						bGoodDay = true;
					if (bGoodDay)
						break;
					curEndTime = curStartTime + request.GetSecsNeeded();
				}
				if ((!bGoodDay) || GetServer().Done())
					break;
			}
			
			DateRange dtRange = new DateRange(OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(curStartTime, clientZone)), OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(curEndTime, clientZone)));
			Vector<OTPEvent> eventList = GetEventsForTime(dtRange, events);
			// When every name is required, the next try is pushed later to the latest blocking end
			// (max). Otherwise it starts at notAfter for the day and is pulled earlier to the
			// earliest blocking end (min), so a smaller group can be tried sooner.
			long nextStartTime = (bAllNamesRequired) ? curStartTime : (curStartTime - (curStartTime % ((long) 86400)) + notAfter);
			
			//for each event, remove any attendent and check the start time
			for (int i = 0; i < eventList.size() && !GetServer().Done(); i++) 
			{	OTPEvent eventToCheck = eventList.elementAt(i);
				long eventEndTime = OTPUtils.GMTToLocal(OTPUtils.IntClientTimeFromDate(eventToCheck.GetEventEnd()), clientZone);
				// Only the time of day of the blocking event's end is kept, set on nextStartTime's
				// day. An event that ends on a later day therefore moves the search only within
				// the current day.
				long endTime = nextStartTime - (nextStartTime % ((long) 86400)) + (eventEndTime % ((long) 86400));
				if (!bAllNamesRequired)
				{	nextStartTime = Math.min(nextStartTime, endTime);
					Vector<OTPUser> removeAttendees = eventToCheck.GetEventAttendees();
					Enumeration<OTPUser> names = removeAttendees.elements();
					while (names.hasMoreElements())
					{	OTPUser user = names.nextElement();
						result.availableNames.removeElement(user.GetPathName());
					}
				}
				else
					nextStartTime = Math.max(nextStartTime, endTime);
			}
			if (GetServer().Done())
				break;
			
			//if the time is free, check the recurring occurances for conflicts
			if (eventList.size() == 0 || (!bAllNamesRequired && result.availableNames.size() > 0))
			{	if (!recurringInfo.DoesRepeat())
					bFound = true;
				else
				{	Vector<EventConflict> conflicts = new Vector<EventConflict>();
					OTPEvent newEvent = new OTPEvent(OTPUtils.LocalToGMT(curStartTime, clientZone), OTPUtils.LocalToGMT(curEndTime, clientZone), nameList, request.GetRecurringInfo());
					if (!CheckForConflicts(newEvent, false, false, conflicts))
					{	Enumeration<EventConflict> ce = conflicts.elements();
						while (ce.hasMoreElements())
						{	EventConflict conflict = ce.nextElement();
							long eventEndTime = OTPUtils.GMTToLocal(OTPUtils.IntClientTimeFromDate(conflict.GetOccurance().GetEndDate()), clientZone);
							long endTime = nextStartTime - (nextStartTime % ((long) 86400)) + (eventEndTime % ((long) 86400));
							if (bAllNamesRequired)
								nextStartTime = Math.max(nextStartTime, endTime);
							else
							{	nextStartTime = Math.min(nextStartTime, endTime);
								Vector<OTPUser> removeAttendees = conflict.GetNamesInConflict();
								Enumeration<OTPUser> names = removeAttendees.elements();
								while (names.hasMoreElements())
								{	OTPUser user = names.nextElement();
									result.availableNames.removeElement(user.GetPathName());
								}
							}
						}	
						if (!bAllNamesRequired && result.availableNames.size() > 0)
							bFound = true;
					}
					else
						bFound = true;
				}
			}
			if (!bFound)
			{	curStartTime = nextStartTime;
				curEndTime = curStartTime + request.GetSecsNeeded();
				if (!bAllNamesRequired)
					result.availableNames.addAll(nameList);
			}
		}
		if (bFound)
			result.foundRange = new DateRange(OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(curStartTime, clientZone)), OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(curEndTime, clientZone)));
		return result;
	}
	  
	public FindResult FindWebAvailableEvents(WebEventSearchParams searchParams)
	{	FindResult result = new FindResult();
		result.m_foundList = new Vector<>();
		result.m_bLimitExceeded = false;
		StringBuffer queryString = new StringBuffer();
		// Numeric values are put straight into the SQL text. Only ids and longs are added this
		// way.
		queryString.append("select distinct id from otpevents where (webavailable = 1 and ");
		String rngStart = Long.toString(searchParams.m_firstStartingTime);
		String rngEnd = Long.toString(searchParams.m_endingTime);
		queryString.append("(startDate <= " + rngEnd + " and ((howoften = 0 and startDate >= " + rngStart + ") or " +
												"(howoften <> 0 and repeatuntil > " + rngStart + ")))");
		// A label or keyword id of 1 means no filter on that field.
		if (searchParams.labelID != 1)
			queryString.append(" and (label = " + Integer.toString(searchParams.labelID) + ")");
		if (searchParams.keywordID != 1)
			queryString.append(" and (keyword = " + Integer.toString(searchParams.keywordID) + ")");
		queryString.append(" and (deleted = 0))");
		DateRange dateRange = new DateRange(new Date(searchParams.m_firstStartingTime), new Date(searchParams.m_endingTime));
		
		String selectStatement = queryString.toString();
		Vector<OTPEvent> tempList = new Vector<OTPEvent>();
		try
		{	Statement statement = m_dbConnection.createStatement();
			if (statement.execute(selectStatement))
			{	ResultSet resultset = statement.getResultSet();
				while(resultset.next())
				{	OTPEvent event = new OTPEvent();
					event.SetEventID(resultset.getString(1));
					event.ReadFromDB();
					if (!event.InDB())
						continue;
					if (!event.DoesRepeat() || event.TimesIntersect(dateRange, true))
					{	if (!event.ContactLimitMet())
							tempList.add(event);
					}
				}
				resultset.close();
				resultset = null;
			}
			statement.close();
			statement = null;
		} 
		catch(SQLException se)
		{	OTPUtils.Log("SQLException while getting events from database: " + se.toString(), 2);
		}
		catch (Exception ex)
		{	ex.printStackTrace();
		}
		
		//iterate through day date range to get times
		long notBefore = searchParams.m_notBefore;
		long notAfter = searchParams.m_notAfter;
		long firstStartTime = searchParams.m_firstStartingTime;
		long otherStartTime = searchParams.m_startingTime;
		long curStartTime = searchParams.m_firstStartingTime;
		long lastEndTime = searchParams.m_endingTime;
		int nCount = 0;
		int nLimit = OTPServer.GetServer().GetMaxFindResults();
		// The first day searched starts at m_firstStartingTime, but every window is (notAfter -
		// notBefore) wide from m_startingTime. These times are milliseconds, unlike the seconds
		// used in NextAvailableTime.
		long curEndTime = otherStartTime + (notAfter - notBefore);
		while (curEndTime <= lastEndTime && !GetServer().Done())
		{	//get all occurances of all events in day and check
			dateRange = new DateRange(new Date(curStartTime), new Date(curEndTime));
			Enumeration fe = tempList.elements();
			while (fe.hasMoreElements() && (nCount < nLimit) && !GetServer().Done()) 
			{	OTPEvent foundEvent = (OTPEvent) fe.nextElement();
				Vector foundOccurances = foundEvent.GetEventOccurancesStartingWithin(dateRange);
				Enumeration oe = foundOccurances.elements();
				while (oe.hasMoreElements() && (nCount < nLimit) && !GetServer().Done()) 
				{	EventOccurance foundOccurance = (EventOccurance) oe.nextElement();
					OTPEvent newEvent = foundEvent.ChangeEventToOccurance(foundOccurance);
					result.m_foundList.add(newEvent);
					nCount++;
					// Reaching the limit here counts as exceeded, though no result was left out.
					// The outer loop checks nCount too, so it stops as well.
					if (nCount == nLimit)
					{	result.m_bLimitExceeded = true;
						break;
					}
				}
			}	
			// After the first day, the window start snaps to m_startingTime, so later days line up
			// with the end times.
			if (curStartTime == firstStartTime)
				curStartTime = otherStartTime;
			curStartTime += ((long) 86400000);		//24 hours
			curEndTime += ((long) 86400000);		//24 hours
		}	
		return result;	
	}

	public FindResult FindEvents(OTPName searchName, EventSearchParams searchParams, ContactSearchParams contactSearchParams)
	{	FindResult result = new FindResult();
		result.m_foundList = new Vector<>();
		result.m_bLimitExceeded = false;
		StringBuffer queryString = new StringBuffer();
		Vector<String> queryParams = new Vector<String>();
		queryString.append("select distinct ev.id from otpevents ev inner join ");
		// For HSQLDB the attendee filter is a subquery joined in. Otherwise it is a plain join
		// with an IN clause added later, so the order of placeholders changes. queryParams must be
		// filled in the same order as the ? marks appear.
		if (m_bHSQL)
		{	queryString.append("(select distinct eventid from eventattendees where (userid in (");
			Enumeration fe = searchParams.attendeeList.elements();
			while (fe.hasMoreElements())
			{	String name = (String) fe.nextElement();
				queryString.append("?");
				// User ids are upper-cased to match how they are stored for comparison. An empty
				// attendeeList gives "in ()", which the database rejects.
				queryParams.add(name.toUpperCase());
				if (fe.hasMoreElements())
					queryString.append(", ");
			}
			queryString.append("))) ea on ev.id = ea.eventid");
		}
		else
			queryString.append("eventattendees ea on ev.id = ea.eventid");
		if (m_bHSQL && searchParams.checkContacts)
			queryString.append(" inner join linkedeventscontacts le on ev.id = le.eventid");
		String rngStart = Long.toString(searchParams.dateRange.GetStartDate().getTime());
		String rngEnd = Long.toString(searchParams.dateRange.GetEndDate().getTime());
		queryString.append(" where (ev.startDate < " + rngEnd + " and ((ev.howoften = 0 and ev.endDate > " + rngStart + ") or " +
							   "(ev.howoften <> 0 and ev.repeatuntil > " + rngStart + "))");
		if (searchParams.searchString.length() > 0)
		{	String searchString = "%" + searchParams.searchString + "%";
			if (searchParams.checkDescription)
			{	queryString.append(" and (ev.name like ?");
				queryParams.add(searchString);
				if (searchParams.checkAgenda)
				{	queryString.append(" or ev.agenda like ?");
					queryParams.add(searchString);
				}
				if (searchParams.checkCustomFields)
				{	queryString.append(" or ev.custom1 like ?" +
							  		   " or ev.custom2 like ?");
					queryParams.add(searchString);
					queryParams.add(searchString);
				}
				queryString.append(")");
			}
			else if (searchParams.checkAgenda)
			{	queryString.append(" and (ev.agenda like ?");
				queryParams.add(searchString);
				if (searchParams.checkCustomFields)
				{	queryString.append(" or ev.custom1 like ?" +
							  		   " or ev.custom2 like ?");
					queryParams.add(searchString);
					queryParams.add(searchString);
				}
				queryString.append(")");
			}
			else if (searchParams.checkCustomFields)
			{	queryString.append(" and (ev.custom1 like ?" +
			  		               " or ev.custom2 like ?)");
				queryParams.add(searchString);
				queryParams.add(searchString);
			}
		}
		if (searchParams.labelID != 1)
			queryString.append(" and (ev.label = " + Integer.toString(searchParams.labelID) + ")");
		if (searchParams.keywordID != 1)
			queryString.append(" and (ev.keyword = " + Integer.toString(searchParams.keywordID) + ")");
		queryString.append(" and (ev.deleted = 0)");
		if (!m_bHSQL)
		{	queryString.append(" and ea.userid in (");
			Enumeration fe = searchParams.attendeeList.elements();
			while (fe.hasMoreElements())
			{	String name = (String) fe.nextElement();
				queryString.append("?");
				queryParams.add(name.toUpperCase());
				if (fe.hasMoreElements())
					queryString.append(", ");
			}
			queryString.append(")");
		}
		queryString.append(")");
		
		String selectStatement = queryString.toString();
		try
		{	PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
			for (int i = 0; i < queryParams.size(); i++)
				statement.setString(i + 1, queryParams.elementAt(i));
			if (statement.execute())
			{	ResultSet resultset = statement.getResultSet();
				int nCount = 0;
				int nMax = OTPServer.GetServer().GetMaxFindResults();
				while(resultset.next())
				{	OTPEvent event = new OTPEvent();
					event.SetEventID(resultset.getString(1));
					event.ReadFromDB();
					if (!event.InDB())
						continue;
					if (!event.DoesRepeat() || event.TimesIntersect(searchParams.dateRange, false))
					{	if (event.IncludeInFind(searchName, searchParams, contactSearchParams))
						{	nCount++;
							// One match more than nMax is read to detect overflow, and that match
							// is not added.
							if (nCount > nMax)
							{	result.m_bLimitExceeded = true;
								break;
							}
							else
								result.m_foundList.add(event);
						}
					}
				}
				resultset.close();
				resultset = null;
			}
			statement.close();
			statement = null;
		} 
		catch(SQLException se)
		{	OTPUtils.Log("SQLException while getting events from database: " + se.toString(), 2);
		}
		catch (Exception ex)
		{	ex.printStackTrace();
		}
		return result;
	}
	  
}
