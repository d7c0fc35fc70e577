/*
 * Implements the local-database side of the calendar server: lookups of users, events, contacts
 * and alarms by id, a double-booking check for an event's attendees and linked contacts, a search
 * for the earliest open slot for a group of names, and a filtered event search. Queries built here
 * run on the static connection m_dbConnection, and user and alarm queries run between Lock and
 * Unlock calls that are released in finally blocks. NextAvailableTime builds on GetEventsForTime
 * and, for repeating requests, on CheckForConflicts, which in turn uses GetContactByUniqueID and
 * GetEventByUniqueID. Long loops poll GetServer().Done() so a server shutdown stops them early.
 * Caught failures are logged or printed and become null, empty or false results.
 */
package com.dalbetec.otserver.db;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventConflict;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.clientsupport.FindOpenTimeRequest;
import com.dalbetec.otserver.clientsupport.FindOpenTimeResult;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPEventIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.DateTimeRec;
import com.dalbetec.otserver.db.support.EventSearchParams;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.PalmSyncUser;
import com.dalbetec.otserver.db.support.RecurringInfo;
import com.dalbetec.otserver.utils.DebugTimer;
import com.dalbetec.otserver.utils.OTPUtils;
import com.syncbuilder.storage.RecordID;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class OTPLocalDB extends OTPDBAccess
{
	/**
	 * Static, so every instance shares the one connection; it must be set before any query method
	 * here runs, since each one calls createStatement on it.
	 */
	static public Connection m_dbConnection = null;

	/**
	 * Chooses the query shape in FindEvents: true puts the attendee filter in a joined subquery
	 * and allows the contact join, false joins eventattendees directly and filters attendees in
	 * the WHERE clause.
	 */
	private boolean m_bHSQL = true;
	
	// Users
	public OTPUser GetUserByUniqueID(String userid, boolean bFull)
	{
		OTPUser result = null;

		try
		{
			// Taken inside try so the finally block releases it on every path, including a failed
			// query; the lookup returns null when no row matches or an exception is caught.
			LockUsers(false);
			Statement stmt = m_dbConnection.createStatement();
			// Only the first matching row is used; bFull picks between SetContents and
			// SetMainContents to fill the user from that row.
			if (stmt.execute("select * from " + OTPUser.GetOTPUserTableName() + " where id = '" + OTPUtils.EncodeCharactersForSQL(userid) + "'"))
			{
				java.sql.ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					result = new OTPUser();
					if (bFull)
						result.SetContents(rs);
					else
						result.SetMainContents(rs);
				}
				rs.close();
				rs = null;
			}
			stmt.close();
			stmt = null;		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			UnlockUsers();
		}
		
		return result;
	}
		
	// Events

	// Retrieves an event based on its unique id
	public OTPEvent GetEventByUniqueID(String id)
	{
		OTPEvent result = null;
		DebugTimer dt = new DebugTimer("Get Event by uniqueid ");

		// The event loads itself by id, and InDB reports whether a row was found, so an unknown id
		// gives null rather than an empty event.
		OTPEvent event = new OTPEvent();
		event.SetEventID(id);
		event.ReadFromDB();
		if (event.InDB())
			result = event;

		dt.ReportTime();

		return result;
	}
	
	public OTPEvent GetEventByPalmID(PalmSyncUser user, RecordID id)
	{
		OTPEvent result = null;
		
		DebugTimer dt = new DebugTimer("Get Event by palm id ");
		
		try
		{
			Statement stmt = m_dbConnection.createStatement();
			StringBuffer selectStatement = new StringBuffer();
			// Joins sync-status rows to events on itemid and requires the user name, the numeric
			// user id and the record's id number to all match; only the first row becomes an
			// event, and a failed execute or caught exception leaves the result null.
			selectStatement.append("select ev.* from palmsyncstatus ps inner join " +
									OTPEvent.GetOTPEventTableName() + " ev on ev.id = ps.itemid" + 
									" where (ps.username = '");
			selectStatement.append(OTPUtils.EncodeCharactersForSQL(user.GetUserName()));
			selectStatement.append("' and ps.userid = ");
			selectStatement.append(Integer.toString(user.GetUserID()));
			selectStatement.append(" and ps.idnumber = ");
			selectStatement.append(Integer.toString(id.getID()));
			selectStatement.append(")");
			if (stmt.execute(selectStatement.toString()))
			{
				java.sql.ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					OTPEvent event = new OTPEvent();
					event.SetContents(rs);
					result = event;
				}
				rs.close();
				rs = null;
			}
			else
			{
				Log("Select event by palm id statement failed", 2);
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		dt.ReportTime();
		
		return result;
	}

	// Contacts
	public OTPContact GetContactByUniqueID(String id)
	{
		OTPContact result = null;

		// Same load-by-id pattern as events: null unless ReadFromDB found the contact.
		OTPContact contact = new OTPContact();
		contact.SetID(id);
		contact.ReadFromDB();
		if (contact.InDB())
			result = contact;

		return result;
	}
	
	// Alarms
	public OTPAlarm GetAlarmByUniqueID(String id)
	{
		OTPAlarm result = null;
		
		// Same load-by-id pattern: null unless ReadFromDB found the alarm.
		OTPAlarm alarm = new OTPAlarm();
		alarm.SetUniqueID(id);
		alarm.ReadFromDB();
		if (alarm.InDB())
			result = alarm;

		return result;
	}
	
	public OTPAlarm GetAlarmForUser(String itemID, String user)
	{
		OTPAlarm result = null;

		try
		{
			LockAlarms(false);
			Statement stmt = m_dbConnection.createStatement();
			String testPath = OTPUtils.EncodeCharactersForSQL(user);
			// Matches the alarmed item and the alarmFor user, skipping rows whose reconciled flag
			// is 1; when several rows match, only the first returned is used.
			if (stmt.execute("select * from " + OTPAlarm.GetOTPAlarmTableName() + " where alarmedItemID = '" + OTPUtils.EncodeCharactersForSQL(itemID) + "' and alarmFor = '" + testPath + 
									"'" +
									" and reconciled <> " + 1 +
									""))
			{
				java.sql.ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					OTPAlarm alarm = new OTPAlarm();
					alarm.SetContents(rs);
					result = alarm;
				}
				rs.close();
				rs = null;
			}
			else
			{
				Log("Select reminder for user statement failed", 2);
			}
			stmt.close();
			stmt = null;		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			UnlockAlarms();
		}
		
		return result;
	}

	//  Checks for a conflict between an event and other attendees
	// 		Checks database for conflicts for the event's attendees
	//		checkPermissions will skip checking people who can skip the conflict checking (used in scheduling)
	// 		returns true if no conflicts found, false otherwise
	public boolean CheckForConflicts(OTPEvent forEvent, boolean checkPermissions, boolean bScheduleAnyway, Vector<EventConflict> conflicts)
	{
		// Starts true and is cleared by any conflict, whether found through attendees or linked
		// contacts; conflicts gets one EventConflict per conflicting occurrence and is appended
		// to, not cleared.
		boolean result = true;
		boolean doCheck = true;
		Vector<String> dontAllowConflicts = new Vector<String>();
		// Get a list of users in the event
		Enumeration ne = forEvent.GetEventAttendees().elements();
		while (ne.hasMoreElements() && ! GetServer().Done())
		{
			OTPUser attendee = (OTPUser)ne.nextElement();
			OTPPermissionSlip slip = GetPermissionSlip(attendee.GetName(), forEvent.GetEventModifiedBy().GetName());
			// An attendee is exempt only when permissions are checked, the slip for the attendee
			// and the event's modifier allows conflicts, and either the slip lets them skip the
			// check or bScheduleAnyway is set. Example: checkPermissions false puts every attendee
			// in the list.
			if (!checkPermissions || !slip.AllowConflicts() || (slip.AllowConflicts() && !slip.CanSkipConflictCheck() && !bScheduleAnyway))
				dontAllowConflicts.addElement(attendee.GetPathName());
		}
		// With nobody left to check, the database scan for attendee events is skipped, but linked
		// contacts below are still checked for each occurrence.
		doCheck = (dontAllowConflicts.size() > 0);
		DebugTimer ctTimer = new DebugTimer("Conflict Check");
		DateRange rangeToCheck = forEvent.GetEventRange();
		// The same narrowed range is used both to expand this event's occurrences and to query
		// candidate events, so both work on one window.
		rangeToCheck.ShrinkRange(1);
		Vector occurances = forEvent.GetEventOccurances(rangeToCheck);
		Vector<Object> eventsToCheck = new Vector<Object>();
		if (doCheck && !GetServer().Done())
		{
			try
			{
				OTPEventIterator e = GetOTPEventIterator(rangeToCheck, dontAllowConflicts, false);
				while (e.hasMoreElements() && ! GetServer().Done())
				{
				OTPEvent event = (OTPEvent)e.nextElement();
				// Skips the event itself by id; non-repeating candidates are kept as returned by
				// the range query, while repeating ones must also pass TimesIntersect on the
				// window.
				if (!event.GetEventID().equals(forEvent.GetEventID()))
					if (!event.DoesRepeat() || event.TimesIntersect(rangeToCheck))
											eventsToCheck.add(event);
				}
				e.close();
				}
			catch (Exception e)
			{ Log("Error gathering events for double-book check " + e.toString(), 2); }
					}
		// For each occurrence, every candidate that overlaps it adds one conflict per overlapping
		// candidate occurrence, naming the attendees it shares with the checked list.
		Enumeration oe = occurances.elements();
		while (oe.hasMoreElements() && !GetServer().Done())
		{
			// Check each occurance of this event.
			EventOccurance occurance = (EventOccurance)oe.nextElement();
			Enumeration ee = eventsToCheck.elements();
			while (ee.hasMoreElements() && ! GetServer().Done())
			{
				OTPEvent event = (OTPEvent)ee.nextElement();
				if (event.TimesIntersect((occurance.GetDateRange())))
				{
					Vector<OTPUser> namesInCommon = event.GetAttendeesInCommon(dontAllowConflicts);
					Vector conflictingOccurances = event.GetEventOccurances(occurance.GetDateRange());
					Enumeration co = conflictingOccurances.elements();
					while (co.hasMoreElements() && ! GetServer().Done())
					{
						result = false;
						EventOccurance conflictingOccurance = (EventOccurance)co.nextElement();
						EventConflict conflict = new EventConflict(conflictingOccurance, namesInCommon, event);
						conflicts.addElement(conflict);
					}
				}
			}

			// Try and do a contact check
			Enumeration ce = forEvent.GetContacts().elements();
			while (ce.hasMoreElements() && ! GetServer().Done())
			{
				String contactID = (String)ce.nextElement();
				// Contacts are reloaded for every occurrence; each linked event other than this
				// one that overlaps the occurrence yields one conflict per overlapping occurrence,
				// attributed to the contact.
				OTPContact contact = GetContactByUniqueID(contactID);
				if (contact != null)
				{
					Enumeration ee1 = contact.GetLinkedEvents().elements();
					while (ee1.hasMoreElements() && ! GetServer().Done())
					{
						String eventID = (String)ee1.nextElement();
						if (!eventID.equals(forEvent.GetEventID()))
						{
							OTPEvent event = GetEventByUniqueID(eventID);
							if (event != null && event.TimesIntersect(occurance.GetDateRange()))
							{
								String contactName = contact.GetName();
								if (contactName.length() == 0)
									contactName = contact.GetCompanyName();
								Vector conflictingOccurances = event.GetEventOccurances(occurance.GetDateRange());
								Enumeration co = conflictingOccurances.elements();
								while (co.hasMoreElements() && ! GetServer().Done())
								{
									result = false;
									EventOccurance conflictingOccurance = (EventOccurance)co.nextElement();
									EventConflict conflict = new EventConflict(conflictingOccurance, contact, event);
									conflicts.addElement(conflict);
								}
							}
						}
					}
				}
			}
		}
		ctTimer.ReportTime();
		// A shutdown mid-check reports failure, since the loops stop early and the conflict list
		// may be incomplete.
		if (GetServer().Done()) result = false;
		return result;
	}

	/**
	 * Filters the cached events to those overlapping dtRange. The early return expects events in
	 * ascending start order: the first non-overlapping event that starts after the range end ends
	 * the scan, so later events are never examined.
	 */
	Vector<OTPEvent> GetEventsForTime(DateRange dtRange, Vector<OTPEvent> events)
	{
		Vector<OTPEvent> foundEvents = new Vector<OTPEvent>();

	for (int i = 0; i < events.size() && ! GetServer().Done(); i++)
	{
		OTPEvent foundEvent = events.elementAt(i);
		if (foundEvent.TimesIntersect(dtRange))
				foundEvents.add(foundEvent);
			else
				// if the starting time of this event is past the end of the range being checked, no need to look any further
				if (foundEvent.GetEventStart().getTime() > dtRange.GetEndDate().getTime())
				return foundEvents;
	}

		return foundEvents;
	}

	// searches the database and returns the earliest time available
	public FindOpenTimeResult NextAvailableTime(FindOpenTimeRequest request, Vector<String> nameList)
	{
		FindOpenTimeResult result = new FindOpenTimeResult();
		// availableNames starts as every requested name; in some-names mode busy attendees are
		// removed from it and the list is restored before each new try.
		result.availableNames.addAll(nameList);
		long startingTime = request.GetStartingTime();
		long endingTime = request.GetEndingTime();
		RecurringInfo recurringInfo = request.GetRecurringInfo();
		// Time-of-day tests need local time in the client's zone, so the loop works on values from
		// GMTToLocal and converts back with LocalToGMT whenever it builds a range.
		TimeZone clientZone = TimeZone.getTimeZone(recurringInfo.m_refTimeZone);

		long notBefore = request.GetNotBefore();
		long notAfter = request.GetNotAfter();
		int dayFilter = request.GetDayFilter();
		boolean bAllNamesRequired = request.AllNamesRequired();

		// cache the events for the time range to reduce trips to database
		Vector<OTPEvent> events = new Vector<OTPEvent>();
		try
		{
			// One query fetches every event for the names over the whole search window; each
			// candidate slot is then filtered in memory by GetEventsForTime.
			DateRange dtRange = new DateRange(OTPUtils.DateFromClientTime(startingTime), OTPUtils.DateFromClientTime(endingTime));

			OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false);
			while (e.hasMoreElements() && ! GetServer().Done())
			{
				OTPEvent event = (OTPEvent)e.nextElement();
				events.add(event);
			}
			e.close();
		}
		catch (Exception e)
		{
			// A failed fetch returns a range from epoch zero to epoch zero, with all names still
			// listed as available.
			result.foundRange = new DateRange(new Date(0), new Date(0));
			return result;
		}

		boolean bFound = false;
		long curStartTime = OTPUtils.GMTToLocal(startingTime, clientZone);
		// 86400 is one day in these time values, so t % 86400 is the time of day after local
		// midnight and t - t % 86400 is that midnight.
		long curEndTime = curStartTime + request.GetSecsNeeded();
		long lastEndTime = OTPUtils.GMTToLocal(endingTime, clientZone);
		// Each pass tests one candidate slot from curStartTime to curEndTime; the loop ends when a
		// slot is accepted, when the slot would end past the window, or when the server shuts
		// down.
		while (!bFound && (curEndTime <= lastEndTime) && ! GetServer().Done())
		{
			// time checking must be in normalized (ie midnight) time
			if ((curEndTime % 86400L) > notAfter)
			{
				// if the ending time is after the 'latest to stay in' time...
				// set the starting time to the earliest acceptable time on the next day
				curStartTime = curStartTime -
									(curStartTime % 86400L) +
									notBefore + 86400L;
				curEndTime = curStartTime + request.GetSecsNeeded();
				if (curEndTime > lastEndTime)
					// no time available before the end of the range
					break;
			}

			// dayFilter 0 accepts any day, and day numbers are GetDOW() plus 2. Filter 1 rejects a
			// slot whose start or end day number is 3 or 9, filter 2 accepts only slots whose
			// start and end numbers are both 3 or 9, and any other value needs both to equal
			// dayFilter. A rejected slot moves to notBefore on the next day and is tested again.
			if (dayFilter != 0)
			{
				boolean bGoodDay = false;
				while (!bGoodDay && (curEndTime <= lastEndTime) && ! GetServer().Done())
				{
					// get the days of the week for the start and end times.
					DateTimeRec startDate = new DateTimeRec(curStartTime, clientZone);
					DateTimeRec endDate = new DateTimeRec(curEndTime, clientZone);
					long nStartDayNum = startDate.GetDOW() + 2;
					long nEndDayNum = endDate.GetDOW() + 2;
					if (( (dayFilter == 1) &&
							((nStartDayNum == 3) ||
								(nStartDayNum == 9) ||
								(nEndDayNum == 3) ||
								(nEndDayNum == 9)
							)
						) ||
						((dayFilter == 2) &&
							((nStartDayNum != 3) &&
								(nStartDayNum != 9) ||
								(nEndDayNum != 3) &&
								(nEndDayNum != 9)
							)
						) ||
						(((dayFilter != 2) && (dayFilter != 1)) &&
							((nStartDayNum != dayFilter) ||
							(nEndDayNum != dayFilter))
						)
						)
					{
						curStartTime = curStartTime -
											(curStartTime % 86400L) +
											notBefore + 86400L;
						curEndTime = curStartTime + request.GetSecsNeeded();
					}
					else
					{
						bGoodDay = true;
					}
				}

				// If no acceptable day fits before the window ends, the whole search stops.
				if (!bGoodDay || GetServer().Done())
				// we went out of bounds while looking for the right day:  no more of this day
				break;
			}

			// The slot is converted back to GMT so it compares against the cached events' stored
			// times.
			DateRange dtRange =
				new DateRange(	OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(curStartTime, clientZone)),
								OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(curEndTime, clientZone))
													);

			Vector<OTPEvent> eventList = GetEventsForTime(dtRange, events);
			// All-names mode seeds nextStartTime with the current start and raises it to the
			// latest overlapping end; otherwise it is seeded with today's notAfter and lowered to
			// the earliest overlapping end, so the next try starts when someone frees up.
			long nextStartTime = (bAllNamesRequired ? curStartTime : curStartTime -
				(curStartTime % 86400L) + notAfter);

			// find out when the events overlapping the one we chose to check end...
			// if 'all names must be available' is set, we need to check until the latest event ends.
			// if we are just looking for the max number of free people, we need to start checking when the earliest event ends.
			for (int i=0; i<eventList.size() && ! GetServer().Done(); i++)
			{
				OTPEvent eventToCheck = eventList.elementAt(i);

				// Only the end's time of day is kept and placed on nextStartTime's day, so an
				// event that began on an earlier day still gives a same-day end. Example: an end
				// at 11:00 yesterday with nextStartTime at 09:00 today gives 11:00 today.
				long eventEndTime = OTPUtils.GMTToLocal(OTPUtils.IntClientTimeFromDate(eventToCheck.GetEventEnd()), clientZone);
				// push the event time into the right day, in case we've jumped over it.
				long endTime = (nextStartTime -
											(nextStartTime % 86400L) + // move to the correct day
											(eventEndTime % 86400L) // move to correct time
						       );
				// In some-names mode each overlapping event's attendees are removed from
				// availableNames, which can shrink to empty.
				if (!bAllNamesRequired)
				{
					nextStartTime = Math.min(nextStartTime, endTime);
					Vector<OTPUser> removeAttendees = eventToCheck.GetEventAttendees();
					Enumeration<OTPUser> names = removeAttendees.elements();
					while (names.hasMoreElements())
					{
						OTPUser user = names.nextElement();
						result.availableNames.removeElement(user.GetPathName());
					}
				}
				else
				{
					// an overlapping event that ends at or before the current start ends on a later day
					if (endTime <= curStartTime)
						endTime += 86400L;
					// Example: a slot at 23:00 with an event ending at 00:30 first gives 00:30 of
					// the same day, not after the start, so it is pushed to 00:30 the next day.
					nextStartTime = Math.max(nextStartTime, endTime);
				}
			}

			if (GetServer().Done()) break;
			// A slot qualifies when no cached event overlaps it, or in some-names mode when at
			// least one name is still free; a non-repeating request accepts it at once.
			if ((eventList.size() == 0) ||
				(!bAllNamesRequired && (result.availableNames.size() > 0)))
			{
				// is this a recurring event?
				if (recurringInfo.DoesRepeat())
				{
					// light check for recurring
					Vector<EventConflict> conflicts = new Vector<EventConflict>();

					// convert dates to GMT before creating new OTPEvent to check against.
					OTPEvent newEvent = new OTPEvent(OTPUtils.LocalToGMT(curStartTime, clientZone),
													OTPUtils.LocalToGMT(curEndTime, clientZone),
													nameList,
													request.GetRecurringInfo());

					// For a repeating request, an event built at this slot is checked across all
					// its occurrences with permissions ignored; its conflicts move nextStartTime
					// and, in some-names mode, remove the conflicting names, just as the
					// cached-event pass does.
					if (!CheckForConflicts(newEvent, false, false, conflicts))
					{
						// if not all are required, just get the earliest end time for later times on that day
						// either way, we check to see if stuff overlaps...

						Enumeration<EventConflict> ce = conflicts.elements();
						while (ce.hasMoreElements())
						{
							EventConflict conflict = ce.nextElement();
							// adjust the time to the correct range so that it doesn't get jumped over
							long eventEndTime = OTPUtils.GMTToLocal(OTPUtils.IntClientTimeFromDate(conflict.GetOccurance().GetEndDate()), clientZone);
							// push the event time into the right day, in case we've jumped over it.
							long endTime = (nextStartTime -
														(nextStartTime % 86400L) + // move to the correct day
														(eventEndTime % 86400L) // move to correct time
										   );

							if (bAllNamesRequired)
								nextStartTime = Math.max(nextStartTime, endTime);
							else
							{
								nextStartTime = Math.min(nextStartTime, endTime);
								Vector<OTPUser> removeAttendees = conflict.GetNamesInConflict();
								Enumeration<OTPUser> names = removeAttendees.elements();
								while (names.hasMoreElements())
								{
									OTPUser user = names.nextElement();
									result.availableNames.removeElement(user.GetPathName());
								}
							}
						}
					}
					else
						bFound = true;
					// In some-names mode the slot is accepted if any name survived both passes,
					// even when conflicts were found.
					if (!bAllNamesRequired && (result.availableNames.size() > 0))
						bFound = true;
				}
				else
					// no repeating info... easier to figure this out.
				bFound = true;
			}
			if (!bFound)
			{
				// A failed slot makes way for the next try at the time computed above, keeping the
				// same length.
				curStartTime = nextStartTime;
				curEndTime = curStartTime + request.GetSecsNeeded();
				// reset the array so it doesn't grow forever
				if (!bAllNamesRequired)
				{
					result.availableNames.clear();
					result.availableNames.addAll(nameList);
				}
			}
		}

		// foundRange is set only on success; otherwise the result keeps its default range and
		// availableNames as the loop left it.
		if (bFound)
		{
			result.foundRange = new DateRange(	OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(curStartTime, clientZone)),
											OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(curEndTime, clientZone))
											);
		}

		return result;
	}

	public FindResult FindEvents(OTPName searchName, EventSearchParams searchParams, ContactSearchParams contactSearchParams)
	{
		FindResult result = new FindResult();
		result.m_foundList = new Vector<OTPEvent>();
		result.m_bLimitExceeded = false;

		StringBuffer queryString = new StringBuffer();

		// Selects distinct event ids, with attendees, date window, text fields, label, keyword and
		// the deleted flag filtered in SQL; each id is then loaded and filtered again in Java.
		queryString.append("select distinct ev.id from otpevents ev inner join ");
		if (m_bHSQL)
		{
			// Attendee names are upper-cased and quoted into an IN list, and the subquery yields
			// each matching event id once before the join.
			queryString.append("(select distinct eventid from eventattendees where (userid in (");

			// quote each attendee name
			Enumeration fe = searchParams.attendeeList.elements();
			while (fe.hasMoreElements())
			{
				String name = (String)fe.nextElement();
				queryString.append("'" + OTPUtils.EncodeCharactersForSQL(name.toUpperCase()) + "'");
				if (fe.hasMoreElements())
					queryString.append(", ");
			}
			queryString.append(")))");
			queryString.append(" ea on ev.id = ea.eventid");
		}
		else
		{
			queryString.append("eventattendees ea on ev.id = ea.eventid");
		}

		// The contact join is added only in the HSQL shape; as an inner join it keeps only events
		// that have at least one linked contact row.
		if (m_bHSQL && searchParams.checkContacts)
			queryString.append(" inner join linkedeventscontacts le on ev.id = le.eventid");

		String rngStart = Long.toString(searchParams.dateRange.GetStartDate().getTime());
		String rngEnd = Long.toString(searchParams.dateRange.GetEndDate().getTime());

		// Window test: the event starts before the range end and either does not repeat (howoften
		// 0) and ends after the range start, or repeats until after it. Example: range 1000 to
		// 2000 admits a non-repeating event from 1500 to 2500 but not one from 500 to 900.
		queryString.append(	" where (ev.startDate < "
								+ rngEnd +
								" and ((ev.howoften = 0 and ev.endDate > "
								+ rngStart + ") or "
								+ "(ev.howoften <> 0 and ev.repeatuntil > "
								+ rngStart + "))");

		// An empty search string adds no text filter. Otherwise the enabled fields among name,
		// agenda and custom1/custom2 are ORed in one group, and the name is searched only when
		// checkDescription is set.
		if (searchParams.searchString.length() > 0)
		{
			String searchString = OTPUtils.EncodeCharactersForSQL(searchParams.searchString);
			if (searchParams.checkDescription)
			{
				queryString.append(" and (ev.name like '%"
										+ searchString +
										"%'");
				if (searchParams.checkAgenda)
					queryString.append(" or ev.agenda like '%"
										+ searchString +
										"%'");
				if (searchParams.checkCustomFields)
					queryString.append(" or ev.custom1 like '%"
										+ searchString
										+"%' or ev.custom2 like '%"
										+ searchString +
										"%'");
				queryString.append(")");
			}
			else if (searchParams.checkAgenda)
			{
				queryString.append(" and (ev.agenda like '%"
										+ searchString +
										"%'");
				if (searchParams.checkCustomFields)
					queryString.append(" or ev.custom1 like '%"
										+ searchString
										+ "%' or ev.custom2 like '%"
										+ searchString +
										"%'");
				queryString.append(")");
			}
			else if (searchParams.checkCustomFields)
			{
				queryString.append(" and (ev.custom1 like '%"
										+ searchString
										+ "%' or ev.custom2 like '%"
										+ searchString +
										"%')");
			}
		}
		// A label or keyword id of 1 adds no filter; any other value must match exactly.
		if (searchParams.labelID != 1)
			queryString.append(" and (ev.label = " + Integer.toString(searchParams.labelID) + ")");

		if (searchParams.keywordID != 1)
			queryString.append(" and (ev.keyword = " + Integer.toString(searchParams.keywordID) + ")");

		queryString.append(" and (ev.deleted = 0)");

		// The non-HSQL shape filters attendees here, in the WHERE clause, instead of in a
		// subquery.
		if (!m_bHSQL)
		{
			queryString.append(" and ea.userid in (");
			// quote each attendee name
			Enumeration fe = searchParams.attendeeList.elements();
			while (fe.hasMoreElements())
			{
				String name = (String)fe.nextElement();
				queryString.append("'" + OTPUtils.EncodeCharactersForSQL(name.toUpperCase()) + "'");
				if (fe.hasMoreElements())
					queryString.append(", ");
			}
				queryString.append(")");
			}
		// Closes the parenthesis opened right after where.
		queryString.append(")");
		String selectStatement = queryString.toString();

		try
		{
			Statement statement = m_dbConnection.createStatement();
			if (statement.execute(selectStatement))
			{
				ResultSet resultset = statement.getResultSet();

				int nCount = 0;
				// nMax caps the accepted events: the one that would exceed it sets
				// m_bLimitExceeded and stops the read, so the list holds at most nMax events.
				int nMax = OTPServer.GetServer().GetMaxFindResults();

				while (resultset.next())
				{
					OTPEvent event = new OTPEvent();
					event.SetEventID(resultset.getString(1));
			event.ReadFromDB();
			if (event.InDB())
	{
				// SQL bounds repeating events only by their repeat span, so they must also
				// intersect the range here; IncludeInFind then decides using the name and both
				// sets of search parameters.
				if (!event.DoesRepeat() || event.TimesIntersect(searchParams.dateRange))
				{
							if (event.IncludeInFind(searchName, searchParams, contactSearchParams))
							{
					nCount++;
					if (nCount > nMax)
					{
						result.m_bLimitExceeded = true;
						break;
					}
					result.m_foundList.add(event);
				}
				}
			}
		}
		resultset.close();
		resultset = null;
			}
			statement.close();
			statement = null;
		}
		catch (SQLException se)
		{
			// SQL errors are logged and any other exception is printed; either way the events
			// gathered so far are returned.
			OTPUtils.Log("SQLException while getting events from database: " + se.toString(), 2);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}
}
