package com.dalbetec.otserver.threads.importhandlers;

import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/*
 * @file OTPImportEventsHandler.java
 * @brief Event import handler
 */
public class OTPImportEventsHandler extends OTPImportDelimitedHandler
{
	/**
	 * Imports events from a delimited file. Dates and times are read in importTimeZone, and
	 * duplicates of existing events are skipped.
	 */
	OTPUser			m_Owner;
	TimeZone		importTimeZone = TimeZone.getDefault();

	/**
	 * Must equal the number of headers in cOutlookEventHeaders.
	 */
	private static final int cNumEventHeaders = 16;
	private static final String cOutlookEventHeaders[] = 
	{
		"Subject",
		"Start Date",
		"Start Time",
		"End Date",
		"End Time",
		"Reminder on/off",
		"Reminder Date",
		"Reminder Time",
		"Meeting Organizer",
		"Required Attendees",
		"Optional Attendees",
		"Meeting Resources",
		"Categories",
		"Description",
		"Location",
		"Private"
	};

	/**
	 * @brief Constructor
	 * @param serv OTPServer object
	 * @param importFile Delimited file to import
	 * @param nFormatType Delimiter format of the file
	 * @param owner User the imported events default to
	 * @param zonename Name of the time zone of the imported times
	 */
	public OTPImportEventsHandler(OTPServer serv, File importFile, int nFormatType, OTPUser owner, String zonename)
	{
		super(serv,importFile, nFormatType);
		m_Owner = owner;
		// The zone name is passed to ICU TimeZone.getTimeZone, which falls back to GMT for an
		// unknown name.
		importTimeZone = TimeZone.getTimeZone(zonename);
		m_fileTypeName = "events";
	}

	/**
	 * @brief Process a string of event tokens from the file
	 * @parm tokenString String of tokens representing an event
	 * @param nLineCount Current line being process in the file
	 * @return long - Number of unprocessed lines from the string
	 */
	@Override
	protected long ProcessTokenString(Vector tokenString, int nLineCount)
	{
		long nErrCount = 0;
		try
		{
			// Create new event
			OTPEvent newEvent = new OTPEvent();		
			newEvent.InitID();
			
			// Start at the front of the data record
			int nIndex = 0;
			
			String delimiter = "\t";
			if (m_nFormatType == 0)
				delimiter = ",";
			
			Enumeration te = tokenString.elements();
			while (te.hasMoreElements())
			{
				String token = (String)te.nextElement();
				
				token = StripQuotes(token);
				// Unlike contacts, tokens are not trimmed here, so surrounding spaces reach
				// ImportEventData. A column with an unknown header is dropped without logging.
				if (token.equals(delimiter) == false)
				{
					// Tell the event what type of data this is
					if (nIndex < m_HeaderIndexArray.length)
					{
						if (m_HeaderIndexArray[nIndex] != -1)
							newEvent.ImportEventData(token, m_HeaderIndexArray[nIndex], importTimeZone);
					}
					else
					{
						OTPUtils.Log("Mismatch in number of data and header fields, too many data fields on line " + Integer.toString(nLineCount) + ", skipped.", 1);
						nErrCount++;
					}
				}
				nIndex++;
			}
			
			// Calculate the actual time
			int actualTime = (int)((newEvent.GetEventEnd().getTime() - newEvent.GetEventStart().getTime()) / 1000);
			newEvent.SetActualTime(actualTime);
			
			// If the event creator is unknown, default it to
			// this user
			if (newEvent.GetEventCreator().GetUserName().length() == 0)
			{
				newEvent.SetEventCreator(this.m_Owner);
				newEvent.SetEventModifiedBy(this.m_Owner);
				if (newEvent.m_myAlarm != null)
				{
					newEvent.m_myAlarm.SetScheduledBy(m_Owner.GetUserName());
					newEvent.m_myAlarm.SetScheduledFor(m_Owner.GetUserName());					
				}

				// Be sure this user is an attendee
				if (newEvent.GetEventAttendees().contains(m_Owner) == false)
				{
					Vector<OTPUser> attendees = new Vector<OTPUser>();
					attendees.add(m_Owner);
					attendees.addAll(newEvent.GetEventAttendees());
					newEvent.SetEventAttendees(attendees);
				}
			}
			
			// Check for matching event in the database and skip it if
			// it already exists
			boolean bFound = false;			
			StringBuffer userlist = new StringBuffer();
		   Vector<OTPUser> attendees = newEvent.GetEventAttendees();
		   Enumeration ne = attendees.elements();

		   while (ne.hasMoreElements())
			{
			   OTPUser user = (OTPUser)ne.nextElement();
				// Tab-separated attendee names with a leading tab, e.g. "\tann\tbob". This form is
				// passed to GetEvents.
				userlist.append("\t");
				userlist.append(user.GetUserName());
			}
			String users = userlist.toString();
			OTPEventIterator events = OTPServer.GetServer().GetDBAccess().GetEvents(newEvent.GetEventStart(),newEvent.GetEventEnd(),users,false,false);
			while (events.hasMoreElements() && bFound == false)
			{
				OTPEvent event = (OTPEvent)events.nextElement();
				if (event.SameEvent(newEvent))
					bFound = true;
			}
			events.close();
			if (bFound)
			{
				OTPUtils.Log("Duplicate event found on line " + Integer.toString(nLineCount) + ", skipping.", 1);
				// A duplicate returns early without setting m_bImportedSome and is not counted as
				// an error.
				return nErrCount;
			}
			
			// Add the event to the database
			newEvent.CommitToDB();
			if (newEvent.m_myAlarm != null)
			{
				Date now = new Date();
				// An alarm time already in the past is moved to its next occurrence, and the alarm
				// is committed only if one exists.
				if (newEvent.m_myAlarm.GetNextAlarmTime().before(now))
				{
					// Try and set the next scheduled alarm
					if (newEvent.m_myAlarm.SetNextAlarmTime(newEvent,false))
						newEvent.m_myAlarm.CommitToDB();
				}
				else
				{
					// Just commit the current schedule
					newEvent.m_myAlarm.CommitToDB();
				}
			}
			
			m_bImportedSome = true;
		}
		catch (ArrayIndexOutOfBoundsException aobe)
		{
			OTPUtils.Log("Invalid file format, number of data fields does not match number of header fields.  Event import failed.", 2);
			nErrCount++;
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/importnotcomplete.html");
		}
		catch (Exception e)
		{
			OTPUtils.Log("Exception while importing -rsp: " + e, 2);
			nErrCount++;
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/importnotcomplete.html");
		}

		return nErrCount;
	}

	/**
	 * @brief Find the index for the given header
	 * @param headerName Name of the header to find the index for
	 * @return int containing index of given header, -1 if not found
	 */
	@Override
	protected int FindHeader(String headerName)
	{
		int headerIndex = -1;
		for (int i=0; i < OTPImportEventsHandler.cNumEventHeaders; i++)
		{
			if (OTPImportEventsHandler.cOutlookEventHeaders[i].equals(headerName))
			{
				headerIndex = i;
				break;
			}
		}
		
		return headerIndex;
	}
	
	// Tell the server that events have changed
	@Override
	protected void UpdateServerCount()
   {
		m_Server.EventsChanged();
   }
}
