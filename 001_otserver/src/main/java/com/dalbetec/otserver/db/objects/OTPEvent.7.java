package com.dalbetec.otserver.db.objects;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.EventSearchParams;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class OTPEvent extends DBObject implements Comparable
{

	private RecurringInfo m_eventRecurringInfo;

	private Date m_eventStart;

	private Date m_eventEnd;

	private Date m_eventCreated;

	private Date m_eventModified;

	private String m_eventName;

	private OTPKeyword m_eventKeyword;

	private String m_eventID;

	private String m_eventAgenda;

	private String m_Custom1;

	private String m_Custom1Name;

	private String m_Custom2;

	private OTPUser m_eventCreator;

	private OTPUser m_eventModifiedBy;

	private OTPLabel m_eventLabel;

	private Vector<OTPUser> m_eventAttendees;

	private Vector<String> m_eventContacts;

	private int m_eventActualTime;

	private int m_eventPrivate;

	private boolean m_eventSignInOut;

	/** Temporarily holds imported data */
	private String m_startDate = null;

	/** Temporarily holds imported data */
	private String m_startTime = null;

	/** Temporarily holds imported data */
	private String m_endDate = null;

	/** Temporarily holds imported data */
	private String m_endTime = null;

	/** Temporarily holds imported data */
	private String m_reminderDate = null;

	/** Temporarily holds imported data */
	private String m_reminderTime = null;

	/** Possible alarm for this event */
	public OTPAlarm m_myAlarm = null;

	/**
	 * Determines if this event should be included in a search result.
	 *
	 * @param searchString
	 *            the string to search for
	 * @param searchName
	 *            the name of the user executing the search
	 * @param checkDescription
	 *            whether or not to search the event's name
	 * @param checkAttendees
	 *            whether or not to search the event's attendees
	 * @param checkLocation
	 *            whether or not to search the event's location
	 * @param checkAgenda
	 *            whether or not to search the event's agenda
	 * @param checkLabel
	 *            whether or not to search the event's label
	 * @param checkContacts
	 *            whether or not to check the event's contacts
	 * @return true if it should be included in the search result
	 */
	public boolean IncludeInFind(String searchString, OTPName searchName,
			boolean checkDescription, boolean checkAttendees,
			boolean checkLocation, boolean checkAgenda, boolean checkLabel,
			boolean checkContacts)
	{
		boolean result = false;
		OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess()
				.GetPermissionSlip(m_eventCreator.GetName(), searchName);

		// A private event needs both private-event and schedule rights from the creator's slip; a
		// public one needs only schedule rights.
		if (m_eventPrivate != 0)
		{
			// If the event is private, we need to perform special checks
			result = slip.CanViewPrivateEvents() && slip.CanViewSchedule();
		} else
		{
			result = slip.CanViewSchedule();
		}
		if (result)
		{
			// Permission only makes the event eligible; at least one checked field must then
			// contain the text, so with every check off the result is false.
			result = false; // Start with false, then check the conditions
			// Matching is case-insensitive by upper-casing both sides; an empty search string
			// matches every checked field.
			searchString = searchString.toUpperCase();
			if (checkDescription)
				result |= (m_eventName.toUpperCase()
						.indexOf(searchString) >= 0);
			if (checkAttendees)
				result |= SearchAttendees(searchString);
			if (checkContacts)
				result |= SearchContacts(searchString);
			if (checkLocation && m_eventKeyword != null)
				result |= (m_eventKeyword.GetName().toUpperCase()
						.indexOf(searchString) >= 0);
			if (checkAgenda)
				result |= (m_eventAgenda.toUpperCase()
						.indexOf(searchString) >= 0);
			if (checkLabel && m_eventLabel != null)
				result |= m_eventLabel.GetName().toUpperCase()
						.indexOf(searchString) >= 0;
		}
		return result;
	}

	/**
	 * Determines if this event should be included in an advanced find search
	 * result. The event is visible if the searching user may view the
	 * schedule of at least one attendee.
	 *
	 * @param searchName
	 *            the name of the user executing the search
	 * @param searchParams
	 *            the event search parameters
	 * @param contactParams
	 *            the contact search parameters
	 * @return true if it should be included in the search result
	 */
	public boolean IncludeInFind(OTPName searchName,
			EventSearchParams searchParams, ContactSearchParams contactParams)
	{
		boolean bResult = false;

		// Stops at the first attendee whose slip grants access; with no attendees the event is
		// never included.
		for (Enumeration attendeeEnum = m_eventAttendees.elements(); attendeeEnum
				.hasMoreElements()
				&& !bResult;)
		{
			OTPUser attendee = (OTPUser) attendeeEnum.nextElement();
			OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess()
					.GetPermissionSlip(attendee.GetName(), searchName);
			if (m_eventPrivate != 0)
			{
				// If the event is private, we need to perform special checks
				bResult = slip.CanViewPrivateEvents()
						&& slip.CanViewSchedule();
			} else
			{
				bResult = slip.CanViewSchedule();
			}
		}
		// Contact criteria only narrow a result that the attendee check already allowed.
		if (bResult && searchParams.checkContacts)
			bResult = SearchContacts(searchName, contactParams);
		return bResult;
	}

	/**
	 * This function is used to import new data into the object, given one new
	 * field and a field identifier. This is part of how we import objects from
	 * comma-delimited data.
	 *
	 * @param data
	 *            the data for the next object
	 * @param nType
	 *            the index of the column which this data is for
	 * @param timeZone
	 *            the time zone to use for interpreting dates in this item
	 */
	public void ImportEventData(String data, int nType, TimeZone timeZone)
	{
		switch (nType)
		{
		case 0: // Event Name
			// Truncate the string, just in case
			m_eventName = data.substring(0, Math.min(255, data.length()));
			break;

		case 1: // Start Date

			m_startDate = data;
			if (m_startTime != null)
			{
				// Date and time columns may arrive in either order; whichever arrives second joins
				// them as "date time" and only then parses the start, so the start stays unset
				// until both are seen.
				m_startDate += " " + m_startTime;

				m_eventStart = ConvertDate(m_startDate, timeZone);
				if (m_myAlarm != null)
				{
					m_myAlarm.SetAlarmTime(m_eventStart);
					m_myAlarm.SetEmailAlarmTime(m_eventStart);
				}
			}
			break;

		case 2: // Start Time
			m_startTime = data;
			if (m_startDate != null)
			{
				// Start time arrived after the start date, so this completes the pair; the alarm
				// is moved to the new start only if the reminder column came earlier.
				m_startDate += " " + m_startTime;

				m_eventStart = ConvertDate(m_startDate, timeZone);
				if (m_myAlarm != null)
				{
					m_myAlarm.SetAlarmTime(m_eventStart);
					m_myAlarm.SetEmailAlarmTime(m_eventStart);
				}
			}
			break;

		case 3: // End Date
			m_endDate = data;
			if (m_endTime != null)
			{
				// The end is parsed only once both end columns are present, and it also becomes
				// the recurrence "repeat until" date.
				m_endDate += " " + m_endTime;

				m_eventEnd = ConvertDate(m_endDate, timeZone);
				m_eventRecurringInfo.m_RepeatUntil = m_eventEnd;
			}
			break;

		case 4: // End Time
			m_endTime = data;
			if (m_endDate != null)
			{
				// Completes the end pair started by the end-date column; the recurrence stop date
				// follows the end.
				m_endDate += " " + m_endTime;

				m_eventEnd = ConvertDate(m_endDate, timeZone);
				m_eventRecurringInfo.m_RepeatUntil = m_eventEnd;
			}
			break;

		case 5: // Reminder Bool.
			// Determine if the alarm data is needed
			if (data.toUpperCase().equals("TRUE"))
			{
				// The alarm data is needed!!! Create the alarm
				m_myAlarm = new OTPAlarm();
				m_myAlarm.InitID();
				m_myAlarm.SetScheduledForItem(m_eventID);
				// The alarm gets an owner only if the creator column came earlier; the creator
				// column fills it in otherwise.
				if (m_eventCreator.GetUserName().length() > 0)
				{
					m_myAlarm.SetScheduledBy(m_eventCreator.GetUserName());
					m_myAlarm.SetScheduledFor(m_eventCreator.GetUserName());
				}

				// Now perform any post-setting administrative tasks...
				if (m_reminderDate != null && m_reminderTime != null)
				{
					// The reminder was set already.
					Date tempDate = ConvertDate(m_reminderDate, timeZone);

					// Setup the alarm time.
					m_myAlarm.SetAlarmTime(m_eventStart);
					m_myAlarm.SetEmailAlarmTime(m_eventStart);
					m_myAlarm.SetNextAlarmTime(tempDate);
					m_myAlarm.SetNextEmailAlarmTime(tempDate);

					// Setup the advance notice in minutes
					int notice = (int) ((m_eventStart.getTime() - tempDate
							.getTime()) / 1000 / 60);
					m_myAlarm.SetAdvanceNotice(notice);
				}
			}
			break;

		case 6: // Reminder Date
			m_reminderDate = data;
			if (m_reminderTime != null)
			{
				// Reminder columns are only applied to an alarm already created by the reminder
				// flag; without an alarm the joined text just waits.
				m_reminderDate += " " + m_reminderTime;
				if (m_myAlarm != null)
				{
					// Fix the alarm settings.
					Date tempDate = ConvertDate(m_reminderDate, timeZone);

					// Setup the alarm time.
					m_myAlarm.SetAlarmTime(m_eventStart);
					m_myAlarm.SetEmailAlarmTime(m_eventStart);
					m_myAlarm.SetNextAlarmTime(tempDate);
					m_myAlarm.SetNextEmailAlarmTime(tempDate);

					// Setup the advance notice in minutes
					int notice = (int) ((m_eventStart.getTime() - tempDate
							.getTime()) / 1000 / 60);
					m_myAlarm.SetAdvanceNotice(notice);
				}
			}
			break;

		case 7: // Reminder Time
			m_reminderTime = data;
			if (m_reminderDate != null)
			{
				// Same joining as the reminder-date column, for when the time arrives second.
				m_reminderDate += " " + m_reminderTime;
				if (m_myAlarm != null)
				{
					// Fix the alarm settings.
					Date tempDate = ConvertDate(m_reminderDate, timeZone);

					// Setup the alarm time.
					m_myAlarm.SetAlarmTime(m_eventStart);
					m_myAlarm.SetEmailAlarmTime(m_eventStart);
					m_myAlarm.SetNextAlarmTime(tempDate);
					m_myAlarm.SetNextEmailAlarmTime(tempDate);

					// Setup the advance notice in minutes
					int notice = (int) ((m_eventStart.getTime() - tempDate
							.getTime()) / 1000 / 60);
					m_myAlarm.SetAdvanceNotice(notice);
				}
			}
			break;

		case 8: // Creator
		{
			// Determine if the user exists.
			OTPUser owner = OTPServer.GetServer().GetUser(data);
			if (owner != null)
			{
				// Set this as both the creator and the modifier
				m_eventModifiedBy = owner;
				m_eventCreator = owner;

				// Put this user in the attendees vector.
				m_eventAttendees.add(owner);

				if (m_myAlarm != null)
				{
					m_myAlarm.SetScheduledBy(owner.GetUserName());
					m_myAlarm.SetScheduledFor(owner.GetUserName());
				}
			}
		}
			break;

		case 9: // Attendees
			// Fall through
		case 10:
			// Fall through
		case 11:
		{
			// Names are separated by ";"; unknown names are dropped without notice.
			StringTokenizer tokenString = new StringTokenizer(data, ";");
			while (tokenString.hasMoreTokens())
			{
				String attendeeName = tokenString.nextToken();

				// Drop any parenthesised suffix and the character before it
				int firstParen = attendeeName.indexOf('(');
				// Text from the opening parenthesis on is removed together with the one character
				// just before it, e.g. "jsmith (Sales)" gives "jsmith".
				if (firstParen >= 0)
					attendeeName = attendeeName.substring(0, firstParen - 1);

				OTPUser attendee = OTPServer.GetServer().GetUser(attendeeName);
				if (attendee != null)
					m_eventAttendees.add(attendee);
			}
		}
			break;

		case 12: // Event Label
		{
			String labelName = "";
			StringTokenizer tokenString = new StringTokenizer(data, ";");

			// Only the first ";"-separated name is used as the label; an unknown label leaves the
			// current one unchanged.
			labelName = tokenString.nextToken();

			// Just check for existance...
			OTPLabel label = OTPServer.GetServer().GetDBAccess()
					.GetOTPLabel(labelName);
			if (label != null)
				m_eventLabel = label;
		}
			break;

		case 13: // Event Agenda
			m_eventAgenda = data;
			break;

		case 14: // Event Keyword
		{
			// Just check for existance...
			OTPKeyword keyword = OTPServer.GetServer().GetDBAccess()
					.GetOTPKeyword(data);
			if (keyword != null)
				m_eventKeyword = keyword;
		}
			break;

		case 15: // Event Privacy
		{
			if (data.toUpperCase().equals("TRUE"))
				m_eventPrivate = 1;
			else
				m_eventPrivate = 0;
		}
			break;

		default:
			break;
		}
	}

	/**
	 * This routine converts strings that have a known format into Date objects.
	 * If the string cannot be parsed, the current date/time is returned.
	 *
	 * @param dateString
	 *            the string to convert
	 * @param timeZone
	 *            the time zone to use for interpreting the date
	 * @return a Date, as specified
	 */
	private Date ConvertDate(String dateString, TimeZone timeZone)
	{
		Date newDate = new Date();
		// Import dates must match month/day/4-digit year, 12-hour time with seconds and AM/PM,
		// e.g. "03/15/2024 02:30:00 PM"; non-lenient parsing rejects values such as month 13.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"MM/dd/yyyy hh:mm:ss a");
		dateFormat.setTimeZone(timeZone);
		dateFormat.setLenient(false);

		try
		{
			newDate = dateFormat.parse(dateString);
		} catch (ParseException pe)
		{
			// A bad date is logged and replaced by the current time, so import carries on rather
			// than failing.
			OTPUtils.Log("Error in event data: invalid date format, for event "
					+ m_eventName + ", current date/time used.",
					1);
			newDate = new Date();
		}

		return newDate;
	}

	/**
	 * This function writes the event data out to a stream, in the given
	 * format.
	 *
	 * @param format
	 *            the export format
	 * @param outStream
	 *            the stream where the event is to be written
	 * @param occurance
	 *            if the event is to be written for a particular occurance
	 * @throws IOException
	 *             if there is a problem writing to the stream
	 */
	public void ExportEventData(long format, EventOccurance occurance,
			DataOutputStream outStream) throws IOException
	{
		// Set up the fields
		if (format == 1 || format == 2)
		{
			// Formats 1 and 2 write one tab-separated record ending in a carriage return; field
			// order here is the file layout.
			int delimiter = '\t';
			outStream.writeBytes(GetEventName());
			outStream.writeByte(delimiter);
			outStream.writeBytes(GetEventKeyword());
			outStream.writeByte(delimiter);
			outStream.writeBytes(GetEventID());
			outStream.writeByte(delimiter);
			Date startDate;
			Date endDate;
			// For a recurring event the occurrence's own dates are exported instead of the stored
			// start and end.
			if (occurance != null)
			{
				startDate = occurance.GetStartDate();
				endDate = occurance.GetEndDate();
			} else
			{
				startDate = GetEventStart();
				endDate = GetEventEnd();
			}
			SimpleDateFormat theFormat = new SimpleDateFormat();
			theFormat.setTimeZone(OTPServer.GetServer().GetTimeZone());
			outStream.writeBytes(theFormat.format(startDate).toString());
			outStream.writeByte(delimiter);
			outStream.writeBytes(theFormat.format(endDate).toString());
			outStream.writeByte(delimiter);
			outStream.writeBytes(new Integer(m_eventActualTime).toString());
			outStream.writeByte(delimiter);
			// Recurrence is written as "(howOften,repeatUntil,daily,monthly,weekly)" in that
			// order.
			outStream.writeBytes("("); // The r.info text does not need to be
										// encoded
			outStream.writeBytes(new Integer(m_eventRecurringInfo.m_HowOften)
					.toString());
			outStream.writeBytes(",");
			outStream.writeBytes(theFormat.format(
					m_eventRecurringInfo.m_RepeatUntil).toString());
			outStream.writeBytes(",");
			outStream.writeBytes(Integer
					.toString(m_eventRecurringInfo.m_DailyExceptions));
			outStream.writeBytes(",");
			outStream.writeBytes(Integer
					.toString(m_eventRecurringInfo.m_MonthlyExceptions));
			outStream.writeBytes(",");
			outStream.writeBytes(Integer
					.toString(m_eventRecurringInfo.m_WeeklyExceptions));
			outStream.writeBytes(")"); // The r.info text does not need to be
										// encoded
			outStream.writeByte(delimiter);
			outStream.writeBytes(theFormat.format(m_eventCreated).toString());
			outStream.writeByte(delimiter);
			outStream.writeBytes(theFormat.format(m_eventModified).toString());
			outStream.writeByte(delimiter);
			outStream.writeBytes(Integer.toString(m_eventPrivate));
			outStream.writeByte(delimiter);
			if (m_eventSignInOut)
				outStream.writeBytes("1");
			else
				outStream.writeBytes("0");
			outStream.writeByte(delimiter);
			outStream.writeBytes(GetEventLabelName());
			// Label colour is appended only when a label is set, e.g. "Work(255,0,0)".
			if (m_eventLabel != null)
			{
				outStream.writeBytes("(");
				outStream.writeBytes(Integer.toString(m_eventLabel.GetRed()));
				outStream.writeBytes(",");
				outStream.writeBytes(Integer.toString(m_eventLabel.GetGreen()));
				outStream.writeBytes(",");
				outStream.writeBytes(Integer.toString(m_eventLabel.GetBlue()));
				outStream.writeBytes(")");
			}
			outStream.writeByte(delimiter);
			outStream.writeBytes(m_eventCreator.GetUserName());
			outStream.writeByte(delimiter);

			// Attendees and contacts are comma-joined with no trailing comma; an empty list writes
			// nothing between tabs.
			Enumeration attendeeEnum = m_eventAttendees.elements();
			while (attendeeEnum.hasMoreElements())
			{
				OTPUser attendee = (OTPUser) attendeeEnum.nextElement();
				outStream.writeBytes(attendee.GetUserName());
				if (attendeeEnum.hasMoreElements())
					outStream.writeBytes(",");
			}
			outStream.writeByte(delimiter);
			outStream.writeBytes(m_eventAgenda);
			outStream.writeByte(delimiter);

			// NOTE: only the stored contact entries are written, not the
			// contacts' details.
			Enumeration contactEnum = m_eventContacts.elements();
			while (contactEnum.hasMoreElements())
			{
				String contact = (String) contactEnum.nextElement();
				outStream.writeBytes(contact);
				if (contactEnum.hasMoreElements())
					outStream.writeBytes(",");
			}
			outStream.writeByte(delimiter);

			outStream.writeBytes(m_Custom1.toString());
			outStream.writeByte(delimiter);
			outStream.writeBytes(m_Custom1Name.toString());
			outStream.writeByte(delimiter);
			outStream.writeBytes(m_Custom2.toString());
			outStream.writeByte(delimiter);
			outStream.writeByte(13); // Carriage return
		} else if (format == 3) // CGI export
		{
			// We are only interested in this if the event is in fact public
			if (m_eventPrivate == 0)
			{
				Date occurStart = occurance.GetStartDate();
				Date occurEnd = occurance.GetEndDate();
				Calendar calendar = Calendar.getInstance(OTPServer
						.GetServer().GetTimeZone());
				Calendar startCal = Calendar.getInstance(OTPServer
						.GetServer().GetTimeZone());
				calendar.setTime(occurStart);
				// Both ends are truncated to midnight so the loop counts whole days, e.g. a 23:00
				// to 01:00 occurrence yields two lines.
				calendar.set(calendar.get(Calendar.YEAR), calendar
						.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0,
						0);
				Date date = calendar.getTime();
				long curDate = date.getTime();
				calendar.setTime(occurEnd);
				calendar.set(calendar.get(Calendar.YEAR), calendar
						.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0,
						0);
				date = calendar.getTime();
				long endDate = date.getTime();
				startCal.setTime(occurStart);

				// Export an occurance of this event for every day the occurance
				// has
				// to be exported, incrementing by 24 hours at a time.
				for (; curDate <= endDate; curDate += 1000 * 60 * 60 * 24)
				{
					date.setTime(curDate);
					calendar.setTime(date);
					// Each day's line carries the occurrence's starting clock time.
					calendar.set(Calendar.HOUR, startCal.get(Calendar.HOUR));
					calendar.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE));
					calendar.set(Calendar.SECOND, startCal.get(Calendar.SECOND));
					outStream.writeBytes(Integer.toString(calendar
							.get(Calendar.DATE)));
					outStream.writeBytes("|");
					outStream.writeBytes(Integer.toString(calendar
							.get(Calendar.MONTH) + 1));
					outStream.writeBytes("|");
					outStream.writeBytes(Integer.toString(calendar
							.get(Calendar.YEAR)));
					outStream.writeBytes("|");
					outStream.writeBytes(OTPUtils.EncodeForHTML(m_eventCreator
							.GetUserName()));
					outStream.writeBytes("|");
					outStream.writeBytes(OTPUtils.EncodeForHTML(m_eventCreator
							.GetUserName()));
					outStream.writeBytes("|");
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"EEEE");
					dateFormat
							.setTimeZone(OTPServer.GetServer().GetTimeZone());
					outStream.writeBytes(dateFormat.format(date));
					outStream.writeBytes("|");
					outStream.writeBytes(m_eventCreator.GetMailAddress());
					outStream.writeBytes("|");
					outStream.writeBytes(OTPUtils
							.EncodeForHTML(GetEventName()));
					outStream.writeBytes("|");
					dateFormat = new SimpleDateFormat("h:mm a");
					dateFormat
							.setTimeZone(OTPServer.GetServer().GetTimeZone());
					// The time range shown is always the whole occurrence's, not that day's share.
					outStream.writeBytes(dateFormat.format(occurStart));
					outStream.writeBytes(" - ");
					outStream.writeBytes(dateFormat.format(occurEnd));
					outStream.writeBytes("|");

					// NOTE: this does NOT need to be encoded for HTML, because
					// it already is!
					outStream.writeBytes(GetCGIExportBodyText(occurance));

					outStream.writeBytes("|");
					outStream.writeBytes(m_eventID);
					outStream.writeBytes("|");
					dateFormat = new SimpleDateFormat();
					dateFormat
							.setTimeZone(OTPServer.GetServer().GetTimeZone());
					outStream.writeBytes(dateFormat.format(calendar).toString());
					outStream.writeBytes("|");
					// Events without a label are shown as colour "000000".
					if (m_eventLabel != null)
						outStream.writeBytes(m_eventLabel.GetColorString());
					else
						outStream.writeBytes("000000");
					outStream.writeByte(10); // New line
				}
			}
		} else if (format == 4)
		{
			outStream.writeBytes(toString());
			outStream.writeByte(10); // New line
		}
	}

	/**
	 * This routine writes out a simple HTML description of the event, that is
	 * included in the body of the CGI export line.
	 *
	 * @return the description of the event.
	 * @param occurance
	 *            the occurance to get
	 */
	public String GetCGIExportBodyText(EventOccurance occurance)
	{
		String recurringinfo = m_eventRecurringInfo.GetSummaryText(
				OTPServer.GetServer().GetTimeZone());
		// A separator follows the recurrence summary only when there is one.
		if (recurringinfo.length() > 0)
		{
			StringBuffer temp = new StringBuffer(recurringinfo);
			temp.append("<BR>");
			recurringinfo = temp.toString();
		}
		StringBuffer attendees = new StringBuffer();
		Enumeration attendeeEnum = m_eventAttendees.elements();

		while (attendeeEnum.hasMoreElements())
		{
			OTPUser attendee = (OTPUser) attendeeEnum.nextElement();
			attendees.append(OTPUtils.EncodeForHTML(attendee.GetUserName()));
			if (attendeeEnum.hasMoreElements())
				attendees.append(", ");
		}

		StringBuffer contacts = new StringBuffer();
		Enumeration contactEnum = m_eventContacts.elements();
		while (contactEnum.hasMoreElements())
		{
			String contactid = (String) contactEnum.nextElement();
			OTPContact contact = OTPServer.GetServer().GetDBAccess()
					.GetContactByUniqueID(contactid);
			// Contact IDs no longer found are skipped.
			if (contact != null)
				contacts.append(contact.GetCGIExportBodyText());
		}

		String result = recurringinfo + "Attendees are: "
				+ attendees.toString() + "<BR/>";
		if (contacts.length() > 0)
			result += "Contacts:<BR/>" + contacts.toString();
		result += "Keyword: "
				+ OTPUtils.EncodeForHTML(GetEventKeyword()) + "<BR/>"
				+ "Label: "
				+ OTPUtils.EncodeForHTML(GetEventLabelName())
				+ "<BR/>"
				+ "Agenda: "
				+ OTPUtils.EncodeForHTML(m_eventAgenda);
		return result;
	}

	/**
	 * Return the value that uniquely identifies the DBObject in the DB.
	 *
	 * @return the unique identifier (primary key) to use
	 */
	@Override
	public String GetPrimaryKey()
	{
		// The key is returned already quoted so it can be placed straight into SQL text.
		return "'" + m_eventID + "'";
	}

	/**
	 * This function should return the name of the table it associates with.
	 *
	 * @return the name
	 */
	@Override
	public String GetTableName()
	{
		return OTPEvent.GetOTPEventTableName();
	}

	/** This function returns the table name used by the class. */
	public static String GetOTPEventTableName()
	{
		return "otpevents";
	}

	/**
	 * Retrieve this DB object from the DB, all fields, while holding the
	 * events lock.
	 */
	@Override
	public void ReadFromDB()
	{
		// Lock the events before a refresh
		try
		{
			// The events lock is taken before reading and released in finally, so a failed read
			// still unlocks.
			OTPServer.GetServer().GetDBAccess().LockEvents(false);
			super.ReadFromDB();
		} finally
		{
			OTPServer.GetServer().GetDBAccess().UnlockEvents();
		}
	}

	/** Read the summary information quickly from the DB. */
	public void ReadSummaryFromDB()
	{
		// Lock the events before a refresh
		try
		{
			// The summary read takes the same events lock; any error is printed and the object is
			// left unchanged.
			OTPServer.GetServer().GetDBAccess().LockEvents(false);

			if (OTPLocalDB.m_dbConnection != null)
			{
				// Set up the statement
				PreparedStatement stmt = OTPLocalDB.m_dbConnection
						.prepareStatement("select id, startDate, endDate, revision, "
								+ "howoften, repeatuntil, daily, weekly, monthly, "
								+ "frequency, reftimezone from "
								+ GetTableName() + " where id = ?");
				stmt.setString(1, m_eventID);
				// The object is marked as stored only when a row with this id is found.
				if (stmt.execute())
				{
					ResultSet rs = stmt.getResultSet();
					if (rs.next())
					{
						SetInDB(true);
						SetSummaryContents(rs);
					}
					rs.close();
					rs = null;
				} else
				{
					OTPUtils.Log("Select statement failed", 2);
				}
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			OTPServer.GetServer().GetDBAccess().UnlockEvents();
		}
	}
}
