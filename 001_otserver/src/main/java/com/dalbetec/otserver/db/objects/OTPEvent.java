package com.dalbetec.otserver.db.objects;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.importexport.EventLabel;
import com.dalbetec.otserver.db.utils.GUID;
import com.dalbetec.otserver.utils.OTPUtils;
import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import com.dalbetec.otserver.db.iterators.OTPAlarmIterator;
import com.dalbetec.otserver.db.support.BBSyncUser;
import com.dalbetec.otserver.db.support.PalmSyncUser;
import com.syncbuilder.storage.RecordID;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.importexport.XMLString;
import com.dalbetec.otserver.db.support.OTPName;
import org.w3c.dom.Element;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.client.bbclient.BBClientMessage;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.syncbuilder.storage.appointment.Record;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import java.io.DataOutputStream;
import com.dalbetec.otserver.db.support.EventSearchParams;
import java.sql.PreparedStatement;
import java.text.ParseException;
import java.util.StringTokenizer;

// a calendar event stored in the database
public class OTPEvent extends DBObject implements Comparable
{

	// the event information

	// how the event repeats
	private RecurringInfo m_eventRecurringInfo;
	// event start date and time
	private Date m_eventStart;
	// event end date and time
	private Date m_eventEnd;
	// the date it was created
	private Date m_eventCreated;
	// the date it was modified
	private Date m_eventModified;

	/**
	 * Event title. Database reads decode it with DecodeCharactersForSQL, CommitToDB encodes it
	 * again, and the XML form encodes its line endings so a multi-line name survives inside an
	 * attribute.
	 */
	private String m_eventName;
	/**
	 * Location text, set to empty by InitFields and ClearEventLocation. CommitToDB writes it to
	 * the oldkeyword column, SetContents with a ResultSet reads it back from column 21, and
	 * GetEventContents puts it in XML without line-ending encoding.
	 */
	private String m_eventLocation;
	/**
	 * Keyword, or null for none. GetEventKeyword reports null as "None", CommitToDB stores it as
	 * keyword id 0, and SetContents maps id 0 back to null.
	 */
	private OTPKeyword m_eventKeyword;
	/**
	 * Unique string id, used as the database key through GetPrimaryKey and as the item id given to
	 * sync records; InitID picks a GUID that no stored event uses yet.
	 */
	private String m_eventID;
	/**
	 * Agenda or notes text. The client streams send it as raw bytes preceded by a byte length
	 * rather than a character length.
	 */
	private String m_eventAgenda;
	private String m_eventLink;
	private String m_Custom1;
	/**
	 * Stored name for the first custom field; database rows only carry it when the database
	 * version is above 9.
	 */
	private String m_Custom1Name;
	private String m_Custom2;
	/**
	 * Creator. IsValid requires a valid creator and, when repairing an empty attendee list, adds
	 * the creator as the only attendee.
	 */
	private OTPUser m_eventCreator;
	/**
	 * Last modifier. GetMessage names this user as the one who acted, and GetMessageRecipients
	 * leaves this user out of the recipient list.
	 */
	private OTPUser m_eventModifiedBy;
	/**
	 * Legacy label, built from the old label name and colour columns or from a "label0" XML
	 * element; SameEvent compares it by reference only.
	 */
	private EventLabel m_oldEventLabel;
	/**
	 * Current label, or null for none. GetEventLabelName reports null as "None" and CommitToDB
	 * stores it as label id 0.
	 */
	private OTPLabel m_eventLabel;
	// the users that are attending the event
	private Vector<OTPUser> m_eventAttendees;
	// whether to apply the attendee limits
	private boolean m_usePersonLimits;
	// the minimum number of people to be in attendance
	private int m_minPersons;
	// the maximum number of people to be in attendance
	private int m_maxPersons;
	// the contacts for this event
	private Vector<String> m_eventContacts;
	// whether to apply the contact limits
	private boolean m_useContactLimits;
	// the minimum number of contacts for this event
	private int m_minContacts;
	// the maximum number of contacts for this event
	private int m_maxContacts;
	// the revision of the event
	private int m_eventRevision;
	// the version of the event
	private int m_eventVersion;
	// actual amount of time the event
	// takes place for
	// in seconds
	private int m_eventActualTime;
	// GMT context
	private int m_eventGMTContext;
	// if the event is private or not
	// 0 == public, otherwise private
	private int m_eventPrivate;
	// is the event deleted
	private boolean m_eventDeleted;
	// reconcile state, one of the k* reconcile values below
	private short m_eventReconciled;
	// Is sign in out feature on
	private boolean m_eventSignInOut;
	// whether the event is available on the web
	private boolean m_bWebAvailable;
	// sync status per palm device
	private Vector<PalmSyncStatus> m_palmSyncStatusList;
	/**
	 * BlackBerry sync records, one per syncing user. UpdateReconciled checks that all of them are
	 * synched, Modified marks each one unsynched, and CommitToDB commits each after clearing the
	 * bbsyncinfo rows.
	 */
	private Vector<BBSyncInfo> m_bbSyncInfoList;

	//working values
	private String m_startDate = null;
	/**
	 * Working values filled only by ImportEventData. A date and its time arrive as separate
	 * columns in either order, and whichever arrives second completes the string that ConvertDate
	 * parses.
	 */
	private String m_startTime = null;
	private String m_endDate = null;
	private String m_endTime = null;
	/**
	 * Reminder date and time, joined the same way as the start values and used to set the imported
	 * alarm's next alarm time and advance notice.
	 */
	private String m_reminderDate = null;
	private String m_reminderTime = null;
	/**
	 * Reminder created by ImportEventData when the reminder column is "TRUE"; later start,
	 * reminder and creator columns keep updating it.
	 */
	public OTPAlarm m_myAlarm = null;

	// event reconcile status
	public static final short kReconciled = 0;
	public static final short kChanged = 1;
	public static final short kDeleted = 2;
	public static final short kCreated = 3;
	/**
	 * Modified keeps this state instead of replacing it with kChanged, and UpdateReconciled moves
	 * it to kReconciled once every BlackBerry record has synched.
	 */
	public static final short kChangedForceMobileSync = 5;

	// default GMT context
	private static final int kDTGMT = 2;

	// max size of a event name
	private static final int kEventNameLength = 256;
	// length of the unqiue id for the event
	public static final int kUniqueIDLength = 255;
	// our message version for it
	public static final int kEventMessageVersion = 8943;
	// the event version
	public static final int kEventVersion = 9;

	/**
	 * Column numbers of the import format; ImportEventData switches on the same values 0 to 15,
	 * written there as literals.
	 */
	private static final int cSubject = 0;
	private static final int cStartDate = 1;
	private static final int cStartTime = 2;
	private static final int cEndDate = 3;
	private static final int cEndTime = 4;
	private static final int cReminder = 5;
	private static final int cReminderDate = 6;
	private static final int cReminderTime = 7;
	private static final int cOrganizer = 8;
	private static final int cReqAttendees = 9;
	private static final int cOptAttendees = 10;
	private static final int cResources = 11;
	private static final int cCategories = 12;
	private static final int cAgenda = 13;
	private static final int cLocation = 14;
	private static final int cPrivate = 15;

	// event change actions
	public static final int kOSScheduled = 0;
	/**
	 * GetEmailText picks its template by comparing the action with kOSScheduled, and treats any
	 * other value as a change or a cancellation.
	 */
	public static final int kOSChanged = 1;
	public static final int kOSDeleted = 2;

	// creates a new event
	public OTPEvent()
	{
		super(3);
		// Runs after the base constructor so the string, date, user and vector fields have
		// non-null defaults before any serializer uses them. The event id stays null until InitID
		// or a reader sets it.
		InitFields();
	}

	// creates a new event with some default stuff
	// attendees are given as user@server
	public OTPEvent(long startDate, long endDate, Vector<String> attendeeList, RecurringInfo recurring)
	{
		super(3);
		InitFields();
		// Client times are converted through DateFromClientTime, the same conversion
		// ReadAsNeoObject uses for its dates.
		m_eventStart = OTPUtils.DateFromClientTime(startDate);
		m_eventEnd = OTPUtils.DateFromClientTime(endDate);
		m_eventRecurringInfo = recurring;
		m_eventAttendees = new Vector<OTPUser>();
		// Each entry is split at its first "@", so "user1@main" looks up user "user1" on server
		// "main". Users the database does not know are skipped, so the attendee list can be
		// shorter than the input list.
		Enumeration fe = attendeeList.elements();
		while (fe.hasMoreElements())
		{
			String testPath = (String)fe.nextElement();
			int sepIndex = testPath.indexOf("@");
			String userName = testPath.substring(0, sepIndex);
			String serverName = testPath.substring(sepIndex + 1);
			OTPUser foundUser = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(userName, serverName);
            if (foundUser != null)
            {
                m_eventAttendees.addElement(foundUser);
            }
		}
	}

	// inits the fields
	public void InitFields()
	{
		// A fresh event is version kEventVersion, public and in state kCreated. It does not
		// repeat, has no keyword or label, and has person and contact limits turned off over a
		// range of 0 to 999.
		m_eventVersion = kEventVersion;
		m_eventStart = new Date();
		m_eventEnd = new Date();
		m_eventCreated = new Date();
		m_eventModified = new Date();
		m_eventName = new String();
		m_eventLocation = new String();
		m_eventKeyword = null;
		m_eventAgenda = new String();
		m_Custom1 = new String();
		m_Custom1Name = new String();
		m_Custom2 = new String();
		m_eventLink = new String();
		// The creator starts as an empty user. SetEventContents for a Palm record detects this
		// default by its empty user name and server name and replaces it with the owner.
		m_eventCreator = new OTPUser();
		m_eventModifiedBy = new OTPUser();
		m_eventPrivate = 0;
		m_eventRevision = 0;
		m_eventReconciled = kCreated;
		m_eventActualTime = 0;
		m_eventDeleted = false;
		m_eventSignInOut = false;;
		m_eventLabel = null;
		m_oldEventLabel = null;
		m_eventAttendees = new Vector<OTPUser>();
		m_usePersonLimits = false;
		m_minPersons = 0;
		m_maxPersons = 999;
		m_eventContacts = new Vector<String>();
		m_useContactLimits = false;
		m_minContacts = 0;
		m_maxContacts = 999;
		m_eventRecurringInfo = new RecurringInfo();
		// GMT context defaults to kDTGMT; ReadAsNeoObject sets the same value 2 directly.
		m_eventGMTContext = kDTGMT;
		m_bWebAvailable = false;
		m_palmSyncStatusList = new Vector<PalmSyncStatus>();
		m_bbSyncInfoList = new Vector<BBSyncInfo>();
	}

	// initializes a new event id
	public void InitID()
	{
		// Keeps drawing new GUIDs until the database has no event with that id. Each attempt costs
		// one database lookup, and the loop ends on the first unused value.
		boolean bFound = true;
		GUID id = null;
		while (bFound)
		{
			id = new GUID();
			if (null == OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(id.GetGUID()))
			{
				// unique, we can use it
				bFound = false;
			}
		}
		m_eventID = id.GetGUID();
	}

	// copies the other event into this one
	public void CopyFromEvent(OTPEvent other)
	{
		// Copies the descriptive fields, limits and flags from another event. Start, end, id,
		// location, revision, reconcile state, recurrence, old label and sync lists keep their
		// current values, and new String copies keep the text independent.
		m_eventName = new String(other.m_eventName);
		m_eventKeyword = other.m_eventKeyword;
		m_eventAgenda = new String(other.m_eventAgenda);
		m_Custom1 = new String(other.m_Custom1);
		m_Custom1Name = new String(other.m_Custom1Name);
		m_Custom2 = new String(other.m_Custom2);
		m_eventLink = new String(other.m_eventLink);
		m_eventCreator = other.m_eventCreator;
		// The modifier is set to the copied creator, not to the other event's modifier.
		m_eventModifiedBy = m_eventCreator;
		m_eventPrivate = other.m_eventPrivate;
		m_eventActualTime = other.m_eventActualTime;

		m_eventLabel = other.m_eventLabel;

		// copy the vector so the two events don't share it
		m_eventAttendees = new Vector<OTPUser>(other.m_eventAttendees);
		
		m_usePersonLimits = other.m_usePersonLimits;
		m_minPersons = other.m_minPersons;
		m_maxPersons = other.m_maxPersons;

		// copy the vector so the two events don't share it
		m_eventContacts = new Vector<String>(other.m_eventContacts);

		m_useContactLimits = other.m_useContactLimits;
		m_minContacts = other.m_minContacts;
		m_maxContacts = other.m_maxContacts;

		m_bWebAvailable = other.m_bWebAvailable;
		m_eventSignInOut =  other.m_eventSignInOut;
		m_eventGMTContext = other.m_eventGMTContext;
	}

	// returns a copy of this event moved to the given occurance
	public OTPEvent ChangeEventToOccurance(EventOccurance occurance)
	{
		// Builds a new event placed at one occurrence: start and end come from the occurrence and
		// most other fields are copied. The attendee and contact vectors and the RecurringInfo
		// object are shared with this event rather than copied, so editing those lists on either
		// event changes both. Location and the sync lists are not carried over.
		OTPEvent newEvent = new OTPEvent();
		newEvent.m_eventStart = new Date(occurance.GetStartDate().getTime());
		newEvent.m_eventEnd = new Date(occurance.GetEndDate().getTime());
		newEvent.m_eventCreated = m_eventCreated;
		newEvent.m_eventModified = m_eventModified;
		newEvent.m_eventName = m_eventName;
		newEvent.m_eventKeyword = m_eventKeyword;
		newEvent.m_eventID = m_eventID;
		newEvent.m_eventAgenda = m_eventAgenda;
		newEvent.m_Custom1 = m_Custom1;
		newEvent.m_Custom1Name = m_Custom1Name;
		newEvent.m_Custom2 = m_Custom2;
		newEvent.m_eventLink = m_eventLink;
		newEvent.m_eventCreator = m_eventCreator;
		newEvent.m_eventModifiedBy = m_eventModifiedBy;
		newEvent.m_eventPrivate = m_eventPrivate;
		newEvent.m_eventRevision = m_eventRevision;
		newEvent.m_eventReconciled = m_eventReconciled;
		newEvent.m_eventActualTime = m_eventActualTime;
		newEvent.m_eventDeleted = m_eventDeleted;
		newEvent.m_eventSignInOut = m_eventSignInOut;
		newEvent.m_eventLabel = m_eventLabel;
		newEvent.m_eventAttendees = m_eventAttendees;
		newEvent.m_usePersonLimits = m_usePersonLimits;
		newEvent.m_minPersons = m_minPersons;
		newEvent.m_maxPersons = m_maxPersons;
		newEvent.m_eventContacts = m_eventContacts;
		newEvent.m_useContactLimits = m_useContactLimits;
		newEvent.m_minContacts = m_minContacts;
		newEvent.m_maxContacts = m_maxContacts;
		newEvent.m_eventRecurringInfo = m_eventRecurringInfo;
		newEvent.m_eventGMTContext = m_eventGMTContext;
		newEvent.m_bWebAvailable = m_bWebAvailable;
		return newEvent;
	}

	// returns the event's unique ID
	public String GetEventID()
	{
		return m_eventID;
	}

	// sets the event's unique ID
	public void SetEventID(String id)
	{
		m_eventID = id;
	}

	// whether or not the event has been reconciled yet
	public boolean Reconciled()
	{
		// True only in state kReconciled (0); every other state, including
		// kChangedForceMobileSync, counts as not reconciled.
		if (m_eventReconciled == kReconciled)
		{
			return true;
		}
		return false;
	}

	// returns how the event is reconciled
	public short GetReconciled()
	{
		return m_eventReconciled;
	}

	// sets how the event is reconciled
	public void SetReconciled(short nReconciled)
	{
		m_eventReconciled = nReconciled;
	}

	// checks to see if all the devices have ever sync'd
	// and if so marks the reconciled to the proper state
	public void UpdateReconciled()
	{
		// Only the forced mobile sync state is examined; other states are left unchanged.
		if (m_eventReconciled == kChangedForceMobileSync)
		{
			// Stops at the first unsynched record. An empty BlackBerry list leaves bAllSynced
			// true, so an event with no records is marked reconciled straight away.
			Enumeration<BBSyncInfo> e = m_bbSyncInfoList.elements();
			boolean bAllSynced = true;
			while (e.hasMoreElements() &&
				bAllSynced)
			{
				BBSyncInfo bbSyncInfo =
					(BBSyncInfo)e.nextElement();
				if (bbSyncInfo.IsSynched() == false)
				{
					// hasn't been synched yet
					bAllSynced = false;
				}
			}
			if (true == bAllSynced)
			{
				m_eventReconciled = kReconciled;
			}
		}
	}

	// gets the name of the event
	public String GetEventName()
	{
		return m_eventName;
	}

	// sets the name of the event
	public void SetEventName(String newName)
	{
		m_eventName = newName;
	}

	// returns the event location
	public String GetEventLocation()
	{
		return m_eventLocation;
	}
	
	// deletes the event's location
	public void ClearEventLocation()
	{
		m_eventLocation = new String();
	}

	// returns the old event label
	public EventLabel GetOldEventLabel()
	{
		return m_oldEventLabel;
	}

	// clears the old event label
	public void ClearOldEventLabel()
	{
		m_oldEventLabel = null;
	}

	// returns the event's keyword
	public String GetEventKeyword()
	{
		// A missing keyword is reported as the literal "None", which GetEmailText relies on to
		// recognise the no-keyword case and ExportEventData writes out as is.
		String keywordName = "None";
		if (m_eventKeyword != null)
		{
			keywordName = m_eventKeyword.GetName();
		}
		return keywordName;
	}

	// sets the keyword
	public void SetEventKeyword(OTPKeyword keyword)
	{
		m_eventKeyword = keyword;
	}
	
	// deletes the event's keyword
	public void ClearKeyword()
	{
		m_eventKeyword = null;
	}

	// returns the event's label name
	public String GetEventLabelName()
	{
		// Same "None" convention as GetEventKeyword; GetEmailText tests for it before adding a
		// label line.
		String labelName = "None";
		if (m_eventLabel != null)
		{
			labelName = m_eventLabel.GetName();
		}
		return labelName;
	}

	// sets the event's label
	public void SetEventLabel(OTPLabel label)
	{
		m_eventLabel = label;
	}
	
	// deletes the event's label
	public void ClearLabel()
	{
		m_eventLabel = null;
	}

	// returns the event's agenda/notes
	public String GetEventAgenda()
	{
		return m_eventAgenda;
	}

	// sets the event agenda
	public void SetEventAgenda(String newAgenda)
	{
		m_eventAgenda = newAgenda;
	}

	// returns the link of the event
	public String GetEventLink()
	{
		return m_eventLink;
	}

	// sets the link of the event
	public void SetEventLink(String newLink)
	{
		m_eventLink = newLink;
	}

	// returns the custom1 field of the event
	public String GetCustom1()
	{
		return m_Custom1;
	}

	// sets the custom1 field of the event
	public void SetCustom1(String sCustom1)
	{
		m_Custom1 = sCustom1;
	}

	// returns the custom2 field of the event
	public String GetCustom2()
	{
		return m_Custom2;
	}

	// sets the custom2 field of the event
	public void SetCustom2(String sCustom2)
	{
		m_Custom2 = sCustom2;
	}

	// gets the revision of the event
	public int GetRevision()
	{
		return m_eventRevision;
	}

	// sets the revision
	public void SetRevision(int newRevision)
	{
		m_eventRevision = newRevision;
	}

	// sets it to its current version
	public void SetCurrentVersion()
	{
		m_eventVersion = kEventVersion;
	}

	// gets the actual time the event runs for
	public int GetActualTime()
	{
		return m_eventActualTime;
	}

	// sets the time in seconds the event runs for
	public void SetActualTime(int seconds)
	{
		m_eventActualTime = seconds;
	}

	// sets whether the event is available on the web
	public void SetWebAvailable(boolean bWebAvailable)
	{
		m_bWebAvailable = bWebAvailable;
	}
	
	// whether the event is available on the web
	public boolean WebAvailable()
	{
		return m_bWebAvailable;
	}

	// does it repeat
	public boolean DoesRepeat()
	{
		// The event repeats when the recurrence's m_HowOften is anything other than 0.
		if (m_eventRecurringInfo.m_HowOften != 0)
		{
			return true;
		}
		return false;
	}

	// returns the RecurringInfo
	public RecurringInfo GetRecurringInfo()
	{
		return m_eventRecurringInfo;
	}

	public void SetRecurringInfo(RecurringInfo newInfo)
	{
		m_eventRecurringInfo = newInfo;
	}

	public void AddException(Date exceptDate)
	{
		// Exceptions are appended without a duplicate check; CommitToDB later logs and skips any
		// duplicate insert into recurexceptions.
		m_eventRecurringInfo.m_exceptions.add(exceptDate);
	}

	public void RemoveException(Date exceptDate)
	{
		m_eventRecurringInfo.m_exceptions.remove(exceptDate);
	}

	// returns the recurring info as tab separated text
	public String GetRecurringInfoWithTabs()
	{
		return m_eventRecurringInfo.GetWithTabs();
	}

	// returns a vector of the contacts
	public Vector<String> GetContacts()
	{
		return m_eventContacts;
	}

	// sets the event contact limits
	public void SetEventContactLimits(boolean bUse, int nMin, int nMax)
	{
		m_useContactLimits = bUse;
		m_minContacts = nMin;
		m_maxContacts = nMax;
	}

	// returns if we should check the contact limits
	public boolean UseContactLimits()
	{
		return m_useContactLimits;
	}

	// returns if we're equal to the max contact limit
	public boolean ContactLimitMet()
	{
		// The limit counts as met only on exact equality with the maximum. With limits on and a
		// maximum of 3, three contacts give true while two or four give false; with limits off the
		// result is always false.
		if ((UseContactLimits()) &&
			(MaxContacts() == m_eventContacts.size()))
		{
			return true;
		}
		return false;
	}

	// returns the min contacts allowed at the event
	public int MinContacts()
	{
		return m_minContacts;
	}

	// returns the max contacts allowed at the event
	public int MaxContacts()
	{
		return m_maxContacts;
	}

	// returns the daterange of the event
	// from the start date to the end of its occurance
	// range
	public DateRange GetEventRange()
	{
		// The range runs from the first start to GetEventLastTime, so for a repeating event it
		// covers the whole recurrence span, not a single occurrence.
		return new DateRange(m_eventStart, GetEventLastTime());
	}

	// returns the daterange of just the first event
	// from the start date to the end of the first time its happening
	public DateRange GetEventFirstRange()
	{
		return new DateRange(m_eventStart, m_eventEnd);
	}

	// gets the event start date
	public Date GetEventStart()
	{
		return m_eventStart;
	}

	// sets the event start date
	public void SetEventStart(Date newStart)
	{
		m_eventStart = newStart;
	}

	// gets the event end date
	public Date GetEventEnd()
	{
		return m_eventEnd;
	}

	// sets the event end date
	public void SetEventEnd(Date newEnd)
	{
		m_eventEnd = newEnd;
	}

	// returns the last date
	// and time the event is going to take place
	public Date GetEventLastTime()
	{
		// Without repetition this is simply the end. With repetition it is the repeat-until
		// instant plus the event length, so an m_eventActualTime of 3600 seconds adds 3,600,000
		// milliseconds.
		Date lastEventDate = GetEventEnd();
		if (m_eventRecurringInfo.DoesRepeat())
		{
			lastEventDate = new Date(m_eventRecurringInfo.GetRepeatUntil().getTime() +
			(m_eventActualTime * 1000));
		}
		return lastEventDate;
	}

	// returns the event creator
	public OTPUser GetEventCreator()
	{
		return m_eventCreator;
	}

	// sets the event creator
	public void SetEventCreator(OTPUser creator)
	{
		m_eventCreator = creator;
	}

	// returns the event editor
	public OTPUser GetEventModifiedBy()
	{
		return m_eventModifiedBy;
	}

	// sets the event modifier
	public void SetEventModifiedBy(OTPUser modifier)
	{
		m_eventModifiedBy = modifier;
	}

	// sets the modified date
	public void SetModifiedDate(Date modDate)
	{
		m_eventModified = modDate;
	}

	// returns the a vector of users that are attending the event
	public Vector<OTPUser> GetEventAttendees()
	{
		return m_eventAttendees;
	}

	// set the event's attendees
	public void SetEventAttendees(Vector<OTPUser> attendees)
	{
		m_eventAttendees = attendees;
	}

	// sets the event's attendee ranges
	public void SetEventPersonLimits(boolean bUse, int nMin, int nMax)
	{
		m_usePersonLimits = bUse;
		m_minPersons = nMin;
		m_maxPersons = nMax;
	}

	// returns if we should check the person limits
	public boolean UsePersonLimits()
	{
		return m_usePersonLimits;
	}

	// returns the min people allowed at the event
	public int MinPersons()
	{
		return m_minPersons;
	}

	// returns the max people allowed at the event
	public int MaxPersons()
	{
		return m_maxPersons;
	}

	// returns if the event is private
	public boolean IsPrivate()
	{
		if (m_eventPrivate != 0)
		{
			return true;
		}
		return false;
	}

	// sets if the event is private or not
	public void SetPrivate(int bPrivate)
	{
		m_eventPrivate = bPrivate;
	}

	// creates the email text to send out for the event
	public String GetEmailText(int nAction)
	{
		// get the time zone
		TimeZone zone = OTPServer.GetServer().GetTimeZone();
		//get company name
		String companyname = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany();
		//format for the event date
		SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
		// Date and time are both formatted in the server's time zone, so the text shows
		// server-local times followed by the zone abbreviation.
		clientDateFormat.setTimeZone(zone);
		//format for the event time and its timezone
		SimpleDateFormat clientTimeFormat = new SimpleDateFormat("hh:mm a zzz");
		clientTimeFormat.setTimeZone(zone);
		//get date out of the event
		String dateString = clientDateFormat.format(GetEventStart());
		//get time out of the event
		String timeString = clientTimeFormat.format(GetEventStart());
		// Stays empty unless a template is found and produces text; an empty result at the end
		// selects the built-in default wording.
		String emailText = "";
		//get the confirmation email text template
		String filename = "";
		// kOSScheduled selects the scheduled template. Any other action value selects the changed
		// template, which also serves cancellations.
		if (nAction == kOSScheduled)
			filename = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedEventEmailTextFilename();
		else
			filename = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedEventChangedEmailTextFilename();
		// An empty configured file name skips the template path entirely.
		if (!filename.isEmpty())
		{
			//get the working dir for where the confirmation email text templates are
			String emailTextFile = System.getProperty("user.dir") + "/OnlineSched/" +
				filename;
			// The template is read from the OnlineSched folder under the process working directory
			// given by user.dir.
			File textFile = new File(emailTextFile);
			//if the file exists then parse through it, otherwise generate the default text
			if (textFile.exists() == true)
			{
				try
				{
					// Every token below is replaced in the whole template text. A token that is
					// missing from the template is simply not used.
					emailText = OTPUtils.StringFromFile(textFile);
					//if the the string found in the text template file is not empty, the parse through it
					if (!emailText.isEmpty())
					{
						// The changed/cancelled word is chosen by comparing with kChanged (1) and
						// kDeleted (2), which have the same values as kOSChanged and kOSDeleted.
						// For a scheduled action the token is left in place.
						if (nAction == kChanged)
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventchangedcancelled]|", "changed");
						else if (nAction == kDeleted)
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventchangedcancelled]|", "cancelled");
						//get the description/subject of the event
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventdescription]|", GetEventName());
						//get the date that the event was scheduled
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventdate]|", dateString);
						//get the time of the scheduled event
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventtime]|", timeString);
						//if label is inserted into the event pull out the label name/according to the admin console
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventlabelname]|", OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedLabelName());
						//if label is inserted into the event pull out the label string
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventlabel]|", GetEventLabelName());
						//if keyword is inserted into the event pull out the keyword name/according to the admin console
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventkeywordname]|", OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedKeywordName());
						//if keyword is inserted into the event pull out the keyword string
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventkeyword]|", GetEventKeyword());
						//get the contact info that was entered
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventcontact]|", GetContactsString());
						//get the event attendees
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventnames]|", GetAttendeesString());
						//if weblink is inserted into the event pull out the weblink
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventweblink]|", GetEventLink());
						//if agenda/notes were inserted into the event pull them out
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventagendanotes]|", GetEventAgenda());
						//get custom1 from the event
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventcustomfield1]|", GetCustom1());
						//get custom2 from the event
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventcustomfield2]|", GetCustom2());
						//get us the name for custom field 1 according to the admin console, if it is missing
						//or not named yet set it to custom 1
						//custom1
						OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1, (short) 1);
						// A custom field still named "Enter Name" counts as unnamed, so the
						// generic "Custom 1" takes its place; field 2 below follows the same rule.
						if (field != null && !field.GetName().equals("Enter Name"))
						   emailText = OTPUtils.ReplaceToken(emailText, "|[eventcustomfield1name]|", field.GetName());
						else
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventcustomfield1name]|", "Custom 1");
						//custom2
						field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2, (short) 1);
						if (field != null && !field.GetName().equals("Enter Name"))
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventcustomfield2name]|", field.GetName());
						else
						emailText = OTPUtils.ReplaceToken(emailText, "|[eventcustomfield2name]|", "Custom 2");
					}
				}
				catch (Exception e)
				{
					// Any failure while reading or substituting is logged and reported to the
					// server message, and the method carries on with whatever text emailText holds
					// at that point.
					OTPUtils.Log("Error creating appointment email content from file: " + e.getMessage() + ", using default.", 11);
					OTPServer.GetServer().SetMsg("Error creating appointment email content from file: " + e.getMessage());
				}
			}
		}
		// fall back to the default text
		if (emailText.isEmpty())
		{
			// The default opening depends on the action. Description, contacts, date and time
			// always follow, while label, keyword, custom fields, agenda and link are added only
			// when they have values.
			emailText = "Your appointment with " + companyname;
			if (nAction == kOSScheduled)
			{
				emailText += " was successfully scheduled as follows:\r\r";
			}
			else if (nAction == kChanged)
			{
				// changed
			emailText += " has been changed as follows:\r\r";
			}
			else
			{
				// cancelled
				emailText += " has been cancelled.\r\rDetails of the appointment were as follows:\r\r";
			}
			emailText += "Description: " + GetEventName() + "\r" + "For: " + GetContactsString() + "\rDate: " + dateString + "\r" + "Time: " + timeString;
			// The "None" returned for a missing label or keyword keeps those lines out of the
			// default text.
			if (!GetEventLabelName().equals("None"))
				emailText += "\r" + OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedLabelName() + ": " + GetEventLabelName();
			if (!GetEventKeyword().equals("None"))
				emailText += "\r" + OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedKeywordName() + ": " + GetEventKeyword();
			emailText += "\r" + "With: " + GetAttendeesString();
			//custom1
			OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1, (short) 1);
			// A custom field line needs a named field definition and a non-empty value; in this
			// default text the name is followed by " :".
			if (field != null && !field.GetName().equals("Enter Name") && GetCustom1().isEmpty() != true)
			emailText += "\r" + field.GetName() + " :" + GetCustom1();
	   		//custom2
			field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2, (short) 1);
			if (field != null && !field.GetName().equals("Enter Name") && GetCustom2().isEmpty() != true)
			emailText += "\r" + field.GetName() + " :" + GetCustom2();
			if (GetEventAgenda().isEmpty() != true)
			emailText += "\r" + "Agenda/Notes: " + GetEventAgenda();
			if (GetEventLink().isEmpty() != true)
			emailText += "\r" + "For more info visit: " + GetEventLink();
			// Both endings name the configured company, read once at the top of the method.
			emailText += "\r\r" + "Thank you,\r" + companyname;
		}
		return emailText;
	}


	// ---- members from OTPEvent.2.java ----

	
	public String GetMessage( String action, TimeZone tz )
	{
        // Builds a notification text for the given action verb. Times use the supplied zone, and
        // the duration text comes from m_eventActualTime, not from end minus start.
        SimpleDateFormat myFormat = new SimpleDateFormat("hh:mm a MM/dd/yyyy");
        myFormat.setTimeZone( tz ); 
		String durString = "";
		int nDuration = m_eventActualTime;
		// Splits the seconds into days, hours and whole minutes and drops any leftover seconds.
		// 90061 seconds gives 1 day with 3661 left over, then 1 hour with 61 left over, then 1
		// minute.
		int nDays = nDuration/(24*60*60);
		if( nDays > 0 )
			nDuration -= nDays*24*60*60;
		int nHours = nDuration/(60*60);
		if( nHours > 0 )
			nDuration -= nHours*60*60;
		int nMinutes = nDuration/(60);

		if( nDays > 0 )
			durString += Integer.toString( nDays ) + (( nDays>1) ? " days " : " day ");
		if( nHours > 0 )
		{
			
			// "and" goes before the hours only when days exist and no minutes follow. 93600
			// seconds reads "1 day and 2 hours ", while 90061 reads "1 day 1 hour and 1 minute ".
			if( nDays > 0 && nMinutes == 0)
				durString += "and ";
			durString += Integer.toString( nHours ) + (( nHours>1) ? " hours " : " hour ");
		}
		if( nMinutes > 0 )
		{

			// Minutes are joined with "and" whenever days or hours came first. A duration under
			// one minute leaves durString empty.
			if( nDays > 0 || nHours > 0)
				durString += "and ";
			durString += Integer.toString( nMinutes ) + (( nMinutes>1) ? " minutes " : " minute ");
		}

		// Attendee names are joined with ", "; GetAttendeesString uses the same loop.
		StringBuffer attendeesString = new StringBuffer();
		for( Enumeration ea = m_eventAttendees.elements(); ea.hasMoreElements(); )
		{
			OTPUser user = (OTPUser)ea.nextElement();
			if( attendeesString.length() > 0 )
				attendeesString.append( ", " );
			attendeesString.append( user.GetUserName() );
		}

		// A missing label or keyword becomes an empty string here, so its line is left out below.
		String label = (m_eventLabel == null ? "" : m_eventLabel.GetName());
		String keyword = (m_eventKeyword == null ? "" : m_eventKeyword.GetName());
		
		String newMessage = m_eventModifiedBy.GetUserName() + " has " + action +
							" the event \"" + m_eventName + ".\"\r\r" +
							"The event starts at " + myFormat.format( m_eventStart ) + " and continues for " +
							durString + "until " + myFormat.format( m_eventEnd ) + "." + "\r\r" +
							"Attendees/Resources: " + attendeesString.toString();
		if( keyword.length() > 0 )
		{
			newMessage += "\r\r" + "Keyword: " + keyword;
		}
		if( label.length() > 0 )
		{
			newMessage += "\r\r" + "Label: " + label;
		}
		if( m_eventContacts.size() > 0 )
		{
			newMessage += "\r\r" + "Contacts Included: ";
			boolean bFirst = true;
			for( Enumeration ne = m_eventContacts.elements(); ne.hasMoreElements(); )
			{
				String contactID = (String)ne.nextElement();
				// Contact ids that no longer resolve are skipped. bFirst only flips after a
				// resolved contact, so the separator never comes first.
				OTPContact contact = OTPServer.GetServer().GetContact( contactID );
				if( contact != null )
				{
					if( !bFirst )
						newMessage += ", ";
					newMessage += contact.GetName();
					bFirst = false;
				}
			}
		}
		if( m_eventLink.length() > 0 )
		{
			newMessage += "\r\r" + "Web Link: " + m_eventLink;
		}
		if( m_Custom1.length() > 0 )
		{
			// A custom value is shown only under a field definition with a real name; a field
			// still called "Enter Name" or a missing definition hides the value.
			OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField( 1, (short)1 );
			if( field != null )
			{
				if( !field.GetName().equals( "Enter Name" ) )
					newMessage += "\r\r" + field.GetName() + ": " + m_Custom1;
			}
		}
		if( m_Custom2.length() > 0 )
		{
			OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField( 2, (short)1 );
			if( field != null )
			{
				if( !field.GetName().equals( "Enter Name" ) )
					newMessage += "\r\r" + field.GetName() + ": " + m_Custom2;
			}
		}
		if( m_eventAgenda.length() > 0 )
		{
			newMessage += "\r\r" + "Agenda/Notes: " + m_eventAgenda;
		}
		return newMessage;
	}

	
	/**
	 * Lists the attendees other than the last modifier, with each name encoded for notification
	 * use and the names joined with ", ".
	 */
	public String GetMessageRecipients()
	{
		StringBuffer attendeesString = new StringBuffer();
		for( Enumeration ea = m_eventAttendees.elements(); ea.hasMoreElements(); )
		{
			OTPUser user = (OTPUser)ea.nextElement();
			if( !user.GetUserName().equals(m_eventModifiedBy.GetUserName()) )
			{
				if( attendeesString.length() > 0 )
					attendeesString.append( ", " );
				attendeesString.append( OTPUtils.EncodeForNotification( user.GetUserName() ) );
			}
		}
		return attendeesString.toString();
	}

	/**
	 * Names of the event's contacts that resolve and have an e-mail address, joined with ", ".
	 */
	public String GetMessageContactRecipients()
	{
		StringBuffer contactsString = new StringBuffer();
		for( Enumeration ne = m_eventContacts.elements(); ne.hasMoreElements(); )
		{
			String contactID = (String)ne.nextElement();
			OTPContact contact = OTPServer.GetServer().GetContact( contactID );
			if( contact != null && contact.GetEmail().length() > 0 )
			{
				if( contactsString.length() > 0 )
					contactsString.append( ", " );
				contactsString.append( contact.GetName() );
			}	
		}
		return contactsString.toString();		
	}

	/**
	 * Same selection as GetMessageContactRecipients, but returns the e-mail addresses instead of
	 * the names, in the same order.
	 */
	public String GetMessageEmailRecipients()
	{
		StringBuffer contactsString = new StringBuffer();
		for( Enumeration ne = m_eventContacts.elements(); ne.hasMoreElements(); )
		{
			String contactID = (String)ne.nextElement();
			OTPContact contact = OTPServer.GetServer().GetContact( contactID );
			if( contact != null && contact.GetEmail().length() > 0 )
			{
				if( contactsString.length() > 0 )
					contactsString.append( ", " );
				contactsString.append( contact.GetEmail() );
			}	
		}
		return contactsString.toString();		
	}

	public String GetAttendeesString()
	{
		StringBuffer attendeesString = new StringBuffer();
		for( Enumeration ea = m_eventAttendees.elements(); ea.hasMoreElements(); )
		{
			OTPUser user = (OTPUser)ea.nextElement();
			if( attendeesString.length() > 0 )
				attendeesString.append( ", " );
			attendeesString.append( user.GetUserName() );
		}
		return attendeesString.toString();
	}

	/**
	 * Names of the contacts that resolve, whether or not they have an e-mail address; the e-mail
	 * text uses this list for "For:".
	 */
	public String GetContactsString()
	{
		StringBuffer contactsString = new StringBuffer();
		for( Enumeration ne = m_eventContacts.elements(); ne.hasMoreElements(); )
		{
			String contactID = (String)ne.nextElement();
			OTPContact contact = OTPServer.GetServer().GetContact( contactID );
			if( contact != null ) 
			{
				if( contactsString.length() > 0 )
					contactsString.append( ", " );
				contactsString.append( contact.GetName() );
			}	
		}
		return contactsString.toString();		
	}

	
	/**
	 * Both overloads pass the first occurrence's range and the search window to RecurringInfo,
	 * which works out the next matching occurrence. An empty EventOccurance means there is none.
	 */
	public EventOccurance		GetNextOccurance( DateRange withinRange, boolean bStartingWithin, boolean bIgnoreExceptions )
	{
		EventOccurance result = m_eventRecurringInfo.GetNextOccurance( GetEventFirstRange(), withinRange, bStartingWithin, bIgnoreExceptions );
		return result;
	}
 	
	public EventOccurance		GetNextOccurance( DateRange withinRange, boolean bStartingWithin )
	{
		EventOccurance result = m_eventRecurringInfo.GetNextOccurance( GetEventFirstRange(), withinRange, bStartingWithin );
		return result;
	}
 	
	
	/**
	 * Collects the occurrences that overlap the window. It asks for the next occurrence, then
	 * moves the search start one second past that occurrence's end, and stops when nothing is
	 * found, the window empties or an occurrence no longer overlaps.
	 */
	public Vector<EventOccurance>GetEventOccurances( DateRange withinRange )
	{
		Vector<EventOccurance> result = new Vector<EventOccurance>(); 
		DateRange temptime = new DateRange( withinRange.GetStartDate(), withinRange.GetEndDate() );
		EventOccurance occurance = GetNextOccurance( temptime, false );
		while( !occurance.IsEmpty() && !temptime.IsEmpty() && occurance.GetDateRange().TimesIntersect( withinRange ) )
		{
			result.addElement( occurance );
			// Stepping one second past the end keeps the same occurrence from being returned
			// again: an occurrence ending at 10:00:00 moves the search start to 10:00:01.
			temptime.SetStartDate( new Date( occurance.GetEndDate().getTime() + 1000 ) );
			if( !temptime.IsEmpty() )
				occurance = GetNextOccurance( temptime, false );
		}
		return result;
	}

	
	/**
	 * Like GetEventOccurances, but an occurrence counts only when its start lies inside the
	 * window, and GetNextOccurance is asked for starting-within matches.
	 */
	public Vector<EventOccurance>GetEventOccurancesStartingWithin( DateRange withinRange )
	{
		Vector<EventOccurance> result = new Vector<EventOccurance>(); 
		DateRange temptime = new DateRange( withinRange.GetStartDate(), withinRange.GetEndDate() );
		EventOccurance occurance = GetNextOccurance( temptime, true );
		while( !occurance.IsEmpty() && !temptime.IsEmpty() && occurance.GetDateRange().StartTimeWithin( withinRange ) )
		{
			result.addElement( occurance );
			temptime.SetStartDate( new Date( occurance.GetEndDate().getTime() + 1000 ) );
			if( !temptime.IsEmpty() )
				occurance = GetNextOccurance( temptime, true );
		}
		return result;
		
	}

	
	/**
	 * Returns a new vector holding this event's Palm statuses whose user name equals the given
	 * name. The entries are the stored objects themselves, so changes made to them show up in this
	 * event.
	 */
	public Vector<PalmSyncStatus> GetPalmSyncStatuses(String user)
	{
		Vector<PalmSyncStatus> statusList = new Vector<PalmSyncStatus>();
		if( !m_palmSyncStatusList.isEmpty() )
		{
			Enumeration e = m_palmSyncStatusList.elements();
			while( e.hasMoreElements() )
			{
				PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
				if(curStatus.GetUserName().equals(user)){
					statusList.add(curStatus);
				}
			}
			return statusList;
		}
		return statusList;
	}
	
	
	/**
	 * Returns the first status for this Palm user, or null when there is none.
	 */
	public PalmSyncStatus GetPalmSyncStatus(PalmSyncUser user)
	{
		if( !m_palmSyncStatusList.isEmpty() )
		{
			Enumeration e = m_palmSyncStatusList.elements();
			while( e.hasMoreElements() )
			{
				PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
				if (curStatus.SameUser(user)){
					return curStatus;
				}
				//a status stored without a user ID is matched by user name and takes the user's ID
				else if( curStatus.GetUserName().equals(user.GetUserName()) && curStatus.GetUserID() == 0 ){
					// Adopting the id lets later SameUser checks find this status without the name
					// fallback.
					curStatus.SetUserID(user.GetUserID());
					return curStatus;
				}
			}
		}
		return null;
	}
	
	
	public boolean HasPalmSyncStatus()
	{
		if( !m_palmSyncStatusList.isEmpty() )
		{
			return true;
		}
		return false;
	}

	
	/**
	 * Expired means no status synced after the given date, so an empty list counts as expired.
	 */
	public boolean HasPalmSyncStatusExpired(Date expireDate)
	{
		boolean bExpired = true;
		Enumeration e = m_palmSyncStatusList.elements();
		while( e.hasMoreElements() )
		{
			PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
			if( palmSyncStat.GetLastSyncDate().after(expireDate) )
			{
				bExpired = false;
			}
		}
		return bExpired;
	}
	
	
	/**
	 * Iterates over a copy so that removing expired statuses from the live vector does not disturb
	 * the walk. Each status is removed from the database first, then from the list.
	 */
	public void CleanUpPalmSyncStatuses(Date expireDate)
	{
		Enumeration e = new Vector<PalmSyncStatus>( m_palmSyncStatusList ).elements();
		while( e.hasMoreElements() )
		{
			PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
			if( palmSyncStat.GetLastSyncDate().before(expireDate) )
			{
				//palm sync status record has expired - so delete from the list 
				//and remove from the DB
				palmSyncStat.RemoveFromDB();
				m_palmSyncStatusList.remove(palmSyncStat);
			}
		}
	}

	
	/**
	 * Marks the user's existing status as synced and records the new device record id. A user with
	 * no status gets a new one, which is committed to the database at once and then added to the
	 * list.
	 */
	public void Synched(PalmSyncUser user, RecordID objectID)
	{
		boolean bFound = false;
		Enumeration e = m_palmSyncStatusList.elements();
		while( e.hasMoreElements() && !bFound )
		{
			PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
			if( palmSyncStat.SameUser(user) )
			{
				bFound = true;
				palmSyncStat.SetObjectID(objectID);
				palmSyncStat.Synched();
			}
		}
		if( !bFound )
		{
			PalmSyncStatus palmSyncStat = new PalmSyncStatus( m_eventID, user );
			palmSyncStat.SetObjectID(objectID);
			palmSyncStat.Synched();
			palmSyncStat.CommitToDB();
			m_palmSyncStatusList.add(palmSyncStat);
		}
	}

	
	/**
	 * Removes only the first status that matches the user, from the list and then from the
	 * database; the break ends the walk right after the removal.
	 */
	public void RemoveSyncStatus( PalmSyncUser user )
	{
		for( Enumeration e = m_palmSyncStatusList.elements(); e.hasMoreElements(); )
		{
			PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
			if( curStatus.SameUser(user) )
			{
				m_palmSyncStatusList.remove( curStatus );
				curStatus.RemoveFromDB();
				break;
			}
		}
    }

	
	//****************************************
	// BlackBerry related calls
	public Vector<BBSyncInfo> GetBBSyncInfoList(String user)
	{
		// BlackBerry counterpart of GetPalmSyncStatuses: a new vector of the stored records whose
		// user name equals the given name.
		Vector<BBSyncInfo> infoList = new Vector<BBSyncInfo>();
		if( !m_bbSyncInfoList.isEmpty() )
		{
			Enumeration<BBSyncInfo> e = m_bbSyncInfoList.elements();
			while( e.hasMoreElements() )
			{
				BBSyncInfo curInfo = (BBSyncInfo)e.nextElement();
				if(curInfo.GetUserName().equals(user)){
					infoList.add(curInfo);
				}
			}
			return infoList;
		}
		return infoList;
	}
	
	
	/**
	 * Returns the first record for this BlackBerry user, or null. Unlike the Palm lookup there is
	 * no fallback match by name.
	 */
	public BBSyncInfo GetBBSyncInfo(BBSyncUser user)
	{
		if( !m_bbSyncInfoList.isEmpty() )
		{
			Enumeration<BBSyncInfo> e = m_bbSyncInfoList.elements();
			while( e.hasMoreElements() )
			{
				BBSyncInfo curInfo = (BBSyncInfo)e.nextElement();
				if (curInfo.SameUser(user)){
					return curInfo;
				}
			}
		}
		return null;
	}
	
	
	public boolean HasBBSyncInfo()
	{
		if( !m_bbSyncInfoList.isEmpty() )
		{
			return true;
		}
		return false;
	}

	
	/**
	 * Expired means no record synced after the given date, so an empty list counts as expired.
	 */
	public boolean HasBBSyncInfoExpired(Date expireDate)
	{
		boolean bExpired = true;
		Enumeration<BBSyncInfo> e = m_bbSyncInfoList.elements();
		while( e.hasMoreElements() )
		{
			BBSyncInfo bbSyncInfo = (BBSyncInfo)e.nextElement();
			if( bbSyncInfo.GetLastSyncDate().after(expireDate) )
			{
				bExpired = false;
			}
		}
		return bExpired;
	}
	
	
	/**
	 * Iterates over a copy so expired records can be removed from the live vector during the walk.
	 */
	public void CleanUpBBSyncInfoList(Date expireDate)
	{
		Enumeration<BBSyncInfo> e = new Vector<BBSyncInfo>( m_bbSyncInfoList ).elements();
		while( e.hasMoreElements() )
		{
			BBSyncInfo bbSyncInfo = (BBSyncInfo)e.nextElement();
			if( bbSyncInfo.GetLastSyncDate().before(expireDate) )
			{
				//bb sync record has expired - so delete from the list 
				//and remove from the DB
				bbSyncInfo.RemoveFromDB();
				m_bbSyncInfoList.remove(bbSyncInfo);
			}
		}
	}

	
	/**
	 * Marks the user's record as synced with the device item id, or creates a new record. A new
	 * record is only added to the list here; CommitToDB writes it along with the other records.
	 */
	public void Synched(BBSyncUser user, String bbItemID)
	{
		boolean bFound = false;
		Enumeration<BBSyncInfo> e = m_bbSyncInfoList.elements();
		while( e.hasMoreElements() && !bFound )
		{
			BBSyncInfo bbSyncInfo = (BBSyncInfo)e.nextElement();
			if( bbSyncInfo.SameUser(user) )
			{
				bFound = true;
				bbSyncInfo.SetBBItemID(bbItemID);
				bbSyncInfo.Synched();
			}
		}
		if( !bFound )
		{
			BBSyncInfo bbSyncInfo = new BBSyncInfo( m_eventID, user );
			bbSyncInfo.SetBBItemID(bbItemID);
			bbSyncInfo.Synched();
			m_bbSyncInfoList.add(bbSyncInfo);
		}
	}

	
	/**
	 * Removes the first matching record from the list and from the database, then stops.
	 */
	public void RemoveBBSyncInfo( BBSyncUser user )
	{
		for( Enumeration<BBSyncInfo> e = m_bbSyncInfoList.elements(); e.hasMoreElements(); )
		{
			BBSyncInfo curStatus = (BBSyncInfo)e.nextElement();
			if( curStatus.SameUser(user) )
			{
				m_bbSyncInfoList.remove( curStatus );
				curStatus.RemoveFromDB();
				break;
			}
		}
    }

	
	//end BB info
	
	//****************************************
	
	public boolean Modified()
	{
		// The literal 5 is kChangedForceMobileSync, which is kept as it is; any other state
		// becomes 1, which is kChanged.
		if( m_eventReconciled != 5 )
		{
			SetReconciled((short)1);
		}
		//set all palm synch info to not updated
		Enumeration e = m_palmSyncStatusList.elements();
		// Every Palm status and, below, every BlackBerry record is marked unsynched so each device
		// picks up the change on its next sync.
		while( e.hasMoreElements() )
		{
			PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
			palmSyncStat.NotSynched();
		}
		//set all bb synch info to not updated
		Enumeration<BBSyncInfo> e1 = m_bbSyncInfoList.elements();
		while( e1.hasMoreElements() )
		{
			BBSyncInfo bbSyncInfo = (BBSyncInfo)e1.nextElement();
			bbSyncInfo.NotSynched();
		}
		
		// Returns true when at least one stored reminder was removed, so the caller can tell that
		// users lost a reminder.
		boolean bAlarmsRemoved = false;
		try
		{
			OTPAlarmIterator alarmiter = OTPServer.GetServer().GetDBAccess().GetOTPAlarmIterator( GetEventID(), true, true );
			// The walk stops early when the server reports that it is done.
			while( alarmiter.hasMoreElements() && !OTPServer.GetServer().Done() )
			{
				try
				{
					// The alarm lock is taken for each alarm and released in finally, and
					// AlarmsChanged runs after each alarm is handled.
					OTPServer.GetServer().GetDBAccess().LockAlarms(true);
					OTPAlarm userAlarm = (OTPAlarm)alarmiter.nextElement();
					boolean bUpdate = false;
					// Scheduled-for type 0 refers to a user, who is checked against the attendees.
					// Any other type refers to a contact id, which is checked against
					// m_eventContacts.
					if( userAlarm.GetScheduledForType() == 0 )
					{
						OTPUser scheduledFor = OTPServer.GetServer().GetUserMain( userAlarm.GetScheduledFor() );
						if( ContainsAttendee( scheduledFor ) )
							bUpdate = true;
					}
					else
					{
						if( m_eventContacts.contains( userAlarm.GetScheduledFor() ) )
							bUpdate = true;
					}
					if( bUpdate )
					{
						// Alarm and e-mail times are reset to the new start before
						// SetNextAlarmTime recomputes the next firing from this event. When that
						// returns true, the alarm is revised, committed and marked reconciled.
						userAlarm.SetAlarmTime( GetEventStart() );
						userAlarm.SetEmailAlarmTime( GetEventStart() );
						if( userAlarm.SetNextAlarmTime( this, false ) )
						{
							userAlarm.Revised();
							userAlarm.CommitToDB();
							userAlarm.SetReconciled( (short)0 );
						}
						else if( userAlarm.GetReconciled() != 2 )
						{
							bAlarmsRemoved = true;
							userAlarm.RemoveFromDB();
						}
					}
					else
					{
						// Reminders for someone who is no longer an attendee or a linked contact
						// are removed.
						bAlarmsRemoved = true;
						userAlarm.RemoveFromDB();
					}
				}
				finally
				{
					OTPServer.GetServer().GetDBAccess().UnlockAlarms();
				}
				OTPServer.GetServer().AlarmsChanged();
			}
			alarmiter.close();
		}
		catch( Exception e2 )
		{
			// A failure stops the walk. It is logged, and the method still returns what it had
			// found so far.
			OTPUtils.Log( "Error updating reminders " + e2.toString(), 2 );
		}
		return bAlarmsRemoved;
	}

	
	public void SetDeleteFlag( boolean flag )
	{
		m_eventDeleted = flag;
	}

	
	public boolean IsDeleted( )
	{
		return m_eventDeleted;
	}

	
	/**
	 * With attemptRepair false, the event is valid only with a valid creator and a non-empty list
	 * of valid attendees. With attemptRepair true, invalid attendees are dropped and an empty list
	 * gets the creator, so only an invalid creator makes it fail.
	 */
	public boolean	IsValid( boolean attemptRepair )
	{
		boolean eventValid = true;
		
		eventValid = eventValid && (m_eventCreator != null) && m_eventCreator.IsValid();
		
		if( eventValid )
		{
			// invalid attendees are dropped when repairing
			Enumeration ne = new Vector<OTPUser>( m_eventAttendees ).elements();
			while( ne.hasMoreElements() )
			{
				OTPUser attendee = (OTPUser)ne.nextElement();
				
				// eventValid carries over between attendees, so without repair the first invalid
				// attendee makes the result false for the rest of the loop.
				eventValid = eventValid && (attendee != null) && attendee.IsValid();
				
				if( !eventValid && attemptRepair )
				{
					m_eventAttendees.removeElement( attendee );
					eventValid = true;
				}
			}
			
			// After repair, an empty list is filled with the creator, who was already checked as
			// valid above.
			eventValid = eventValid && (m_eventAttendees.size() > 0);
			if( !eventValid && attemptRepair )
			{
				m_eventAttendees.addElement( m_eventCreator );
				eventValid = true;
			}
		}		

		
		return eventValid;
	}


	/**
	 * Orders events by start time. Comparing with any other type of object throws
	 * ClassCastException.
	 */
	public int compareTo(Object otherObject) throws ClassCastException 
    {
           Class classType = otherObject.getClass();
           if (classType.isInstance(this)) {
                  OTPEvent otherEvent = (OTPEvent) otherObject;
                  return m_eventStart.compareTo(otherEvent.m_eventStart);    
           }
           else {
                  throw new ClassCastException("Cannot compare an OTPEvent to a non-OTPEvent");
           }
    }

	/**
	 * Same start-time ordering, without the type check.
	 */
	public int compareTo(OTPEvent otherEvent) 
    {
           return m_eventStart.compareTo(otherEvent.m_eventStart);    
    }


	// ---- members from OTPEvent.3.java ----


  /**
   * Compares the fields, label, keyword and lists of this event with those of another event.
   */
  public boolean
  SameEvent(
    OTPEvent           otherEvent )
  {
      // Field-by-field equality that ignores the id, the created and modified dates, GMT context,
      // the deleted flag and the sign-in/out flag. Users are matched with SameUser, strings with
      // equals, and the old label by reference.
      boolean bSame = false;

      if(m_eventStart.equals( otherEvent.m_eventStart ) &&
         m_eventEnd.equals( otherEvent.m_eventEnd ) &&
         m_eventName.equals( otherEvent.m_eventName ) &&
         m_eventLocation.equals( otherEvent.m_eventLocation ) &&
         m_eventAgenda.equals(  otherEvent.m_eventAgenda ) &&
		   m_Custom1.equals( otherEvent.m_Custom1 ) &&
	      m_Custom1Name.equals( otherEvent.m_Custom1Name ) &&
         m_eventLink.equals( otherEvent.m_eventLink ) && 
		   m_Custom2.equals( otherEvent.m_Custom2 ) &&
         m_eventCreator.SameUser( otherEvent.m_eventCreator) &&
         m_eventModifiedBy.SameUser( otherEvent.m_eventModifiedBy) &&
         m_oldEventLabel == otherEvent.m_oldEventLabel &&
         m_eventRevision == otherEvent.m_eventRevision &&
         m_eventVersion == otherEvent.m_eventVersion &&
         m_eventActualTime == otherEvent.m_eventActualTime &&
         m_eventPrivate == otherEvent.m_eventPrivate &&
         m_eventReconciled == otherEvent.m_eventReconciled &&
         m_eventRecurringInfo.SameRecurring(
                        otherEvent.m_eventRecurringInfo ) &&
         m_usePersonLimits == otherEvent.m_usePersonLimits &&
         m_minPersons == otherEvent.m_minPersons &&
         m_maxPersons == otherEvent.m_maxPersons &&
         m_useContactLimits == otherEvent.m_useContactLimits &&
         m_minContacts == otherEvent.m_minContacts &&
         m_maxContacts == otherEvent.m_maxContacts &&
         m_bWebAvailable == otherEvent.m_bWebAvailable )
      {
          boolean bKeepTesting = false;

          // Labels match when both are the same reference (including both null) or both are
          // non-null and equal; one null and one set fails.
          if( m_eventLabel == otherEvent.m_eventLabel )
              bKeepTesting = true;
          else if( m_eventLabel != null && otherEvent.m_eventLabel != null )
              bKeepTesting = m_eventLabel.equals( otherEvent.m_eventLabel );

          if( bKeepTesting )
          {
              bKeepTesting = false;
              if( m_eventKeyword == otherEvent.m_eventKeyword )
                  bKeepTesting = true;
              else if( m_eventKeyword != null &&
                       otherEvent.m_eventKeyword != null )
                  bKeepTesting = m_eventKeyword.SameKeyword(
                                    otherEvent.m_eventKeyword );
          }                    

          // Equal sizes are checked first so the paired walks below can advance in step without
          // running out. The four lists must match element by element in the same order.
          if( bKeepTesting &&
              m_eventAttendees.size() == otherEvent.m_eventAttendees.size() &&
              m_eventContacts.size() == otherEvent.m_eventContacts.size() &&
              m_palmSyncStatusList.size() == otherEvent.m_palmSyncStatusList.size() &&
              m_bbSyncInfoList.size() == otherEvent.m_bbSyncInfoList.size() )
          {
              {
		  Enumeration oae = otherEvent.m_eventAttendees.elements();
                  Enumeration ae = m_eventAttendees.elements();

                  while( ae.hasMoreElements() && bKeepTesting )
                  {
                      OTPUser myUser = (OTPUser) ae.nextElement();
                      OTPUser otherUser = (OTPUser) oae.nextElement();

                      if( !myUser.SameUser( otherUser ) )
                          bKeepTesting = false;
                  }
              }
          
              {
                  Enumeration oce = otherEvent.m_eventContacts.elements();
                  Enumeration ce = m_eventContacts.elements();

                  while( ce.hasMoreElements() && bKeepTesting )
                  {
                      String myContact = (String) ce.nextElement();
                      String otherContact = (String) oce.nextElement();

                      if( !myContact.equals( otherContact ) )
                          bKeepTesting = false;
                  }
              }

              {
                  Enumeration ope = otherEvent.m_palmSyncStatusList.elements();
                  Enumeration pe = m_palmSyncStatusList.elements();

                  while( pe.hasMoreElements() && bKeepTesting )
                  {
                      PalmSyncStatus myPalm = (PalmSyncStatus) pe.nextElement();
                      PalmSyncStatus otherPalm = (PalmSyncStatus) ope.nextElement();

                      if( !myPalm.SamePalmSyncStatus( otherPalm ) )
                          bKeepTesting = false;
                  }
              }

              {
                  Enumeration<BBSyncInfo>      obe = otherEvent.m_bbSyncInfoList.elements();
                  Enumeration<BBSyncInfo>      be = m_bbSyncInfoList.elements();

                  while( be.hasMoreElements() && bKeepTesting )
                  {
                      BBSyncInfo myBB = be.nextElement();
                      BBSyncInfo otherBB = obe.nextElement();

                      if( !myBB.SameBBSyncInfo( otherBB ) )
                          bKeepTesting = false;
                  }
              }

              bSame = bKeepTesting;
          }
      }

      return( bSame );
  }


    @Override
    public String
    GetContents() {
	// Serializes this event as an XML document with the root "event"; toString returns this same
	// text.
	final XMLString ds = new XMLString("event");

	GetEventContents(new XMLElement(ds.GetRootElement()));

	return(ds.toString());
    }


    public void
    GetEventContents(
	final XMLElement                intoElement) {
	{
	    // Name, agenda, link and custom fields have their line endings encoded and
	    // SetEventContents decodes them again; location and id are written as they are.
	    intoElement.SetAttribute("name",
				     OTPUtils.EncodeLineEndings(m_eventName));
	    intoElement.SetAttribute("start",
				     m_eventStart);
	    intoElement.SetAttribute("end",
				     m_eventEnd);
	    intoElement.SetAttribute("created",
				     m_eventCreated);
	    intoElement.SetAttribute("modified",
				     m_eventModified);
	    intoElement.SetAttribute("location",
				     m_eventLocation);
	    intoElement.SetAttribute("id",
				     m_eventID);
	    intoElement.SetAttribute("agenda",
				     OTPUtils.EncodeLineEndings(m_eventAgenda));
	    intoElement.SetAttribute("link",
				     OTPUtils.EncodeLineEndings(m_eventLink));
	    intoElement.SetAttribute("custom1",
				     OTPUtils.EncodeLineEndings(m_Custom1));
	    intoElement.SetAttribute("custom1name",
				     OTPUtils.EncodeLineEndings(m_Custom1Name));
	    intoElement.SetAttribute("custom2",
				     OTPUtils.EncodeLineEndings(m_Custom2));
	    intoElement.SetAttribute("usepersonlimits",
				     m_usePersonLimits);
	    intoElement.SetAttribute("minpersons",
				     m_minPersons);
	    intoElement.SetAttribute("maxpersons",
				     m_maxPersons);
	    intoElement.SetAttribute("usecontactlimits",
				     m_useContactLimits);
	    intoElement.SetAttribute("mincontacts",
				     m_minContacts);
	    intoElement.SetAttribute("maxcontacts",
				     m_maxContacts);
	    intoElement.SetAttribute("revision",
				     m_eventRevision);
	    intoElement.SetAttribute("version",
				     m_eventVersion);
	    intoElement.SetAttribute("actualtime",
				     m_eventActualTime);
	    intoElement.SetAttribute("gmtcontext",
				     m_eventGMTContext);
	    intoElement.SetAttribute("private",
				     m_eventPrivate);
	    intoElement.SetAttribute("deleted",
				     m_eventDeleted);
	    intoElement.SetAttribute("signinout",
				     m_eventSignInOut);
	    intoElement.SetAttribute("reconciled",
				     m_eventReconciled);
	    intoElement.SetAttribute("webavailable",
				     m_bWebAvailable);
	    // The default time zone id is recorded so SetEventContents can set its date parsing for
	    // that zone.
	    intoElement.SetAttribute("timezone",
				     XMLElement.GetDefaultTimeZoneID());
	}

	{
	    Element recurringElement =
		intoElement.GetElement().getOwnerDocument().createElement("recurring");
	    // Recurrence goes in its own "recurring" child, which SetEventContents reads before
	    // anything else.
	    m_eventRecurringInfo.GetRecurringContents(new XMLElement(recurringElement));
	    intoElement.GetElement().appendChild(recurringElement);
	}

	{
            Element creatorElement =
		intoElement.GetElement().getOwnerDocument().createElement("creator");
	    // Creator and modifier are written by name and server only.
	    creatorElement.setAttribute("name", m_eventCreator.GetUserName());
	    creatorElement.setAttribute("server", m_eventCreator.GetServerName());
	    intoElement.GetElement().appendChild(creatorElement);
	}

	{
            Element modifierElement =
		intoElement.GetElement().getOwnerDocument().createElement("modifiedby");
	    modifierElement.setAttribute("name", m_eventModifiedBy.GetUserName());
	    modifierElement.setAttribute("server", m_eventModifiedBy.GetServerName());
	    intoElement.GetElement().appendChild(modifierElement);
	}

	// The legacy label is written under "label0", the name SetEventContents looks for when reading
	// it back.
	if(m_oldEventLabel != null) {
            Element labelElement =
		intoElement.GetElement().getOwnerDocument().createElement("label0");
	    m_oldEventLabel.GetLabelContents(new XMLElement(labelElement));
	    intoElement.GetElement().appendChild(labelElement);
	}

	if(m_eventKeyword != null) {
	    Element keywordElement =
		intoElement.GetElement().getOwnerDocument().createElement("ekeyword");
	    // Keyword and label are written by unique id only. When importing, SetEventContents
	    // resolves these ids against the server's keywords and labels.
	    keywordElement.setAttribute("keywordid", new Integer(m_eventKeyword.GetUniqueID()).toString());
	    intoElement.GetElement().appendChild(keywordElement);
	}

	if(m_eventLabel != null) {
	    Element labelElement =
		intoElement.GetElement().getOwnerDocument().createElement("elabel");
	    labelElement.setAttribute("labelid", new Integer(m_eventLabel.GetUniqueID()).toString());
	    intoElement.GetElement().appendChild(labelElement);
	}

	{
	    // Each attendee gets its own element named with a running index: "attendees0",
	    // "attendees1" and so on. The reader stops at the first missing index, so the numbering
	    // must stay without gaps.
	    int attendeeIndex = 0;

	    Enumeration ne = m_eventAttendees.elements();
	    while(ne.hasMoreElements()) {
		final OTPUser attendee = (OTPUser)ne.nextElement();
                Element owner =
		    intoElement.GetElement().getOwnerDocument().createElement("attendees" + attendeeIndex);
		XMLElement attendeeElement =
		    new XMLElement(owner);
		attendeeElement.SetAttribute("name", attendee.GetUserName());
		attendeeElement.SetAttribute("server", attendee.GetServerName());
		intoElement.GetElement().appendChild(owner);
		attendeeIndex++;
	    }
	}

	{
	    int contactsIndex = 0;

	    // Contacts use the same scheme, with "linkedcontact" plus the index and the contact id in
	    // "uniqueid".
	    Enumeration ne = m_eventContacts.elements();
	    while(ne.hasMoreElements()) {
		final String contact = (String)ne.nextElement();
                Element contactElement =
		    intoElement.GetElement().getOwnerDocument().createElement("linkedcontact" +
									     contactsIndex);
		XMLElement linkedContactElement =
		    new XMLElement(contactElement);
		linkedContactElement.SetAttribute("uniqueid", contact);
		intoElement.GetElement().appendChild(contactElement);
		contactsIndex++;
	    }
	}

	{
	    int palmSyncIndex = 0;

	    Enumeration ne = m_palmSyncStatusList.elements();
	    while(ne.hasMoreElements()) {
		final PalmSyncStatus status = (PalmSyncStatus)ne.nextElement();
                Element statusElement =
		    intoElement.GetElement().getOwnerDocument().createElement("palmsyncstatus" +
									      palmSyncIndex);
		// Palm and BlackBerry records write their own contents into "palmsyncstatus" and
		// "bbsyncinfo" elements numbered the same way.
		status.GetPalmSyncStatusContents(new XMLElement(statusElement));
		intoElement.GetElement().appendChild(statusElement);
		palmSyncIndex++;
	    }
	}

	{
	    int bbSyncIndex = 0;

	    Enumeration<BBSyncInfo> ne = m_bbSyncInfoList.elements();
	    while(ne.hasMoreElements()) {
		final BBSyncInfo status = ne.nextElement();
                Element statusElement =
		    intoElement.GetElement().getOwnerDocument().createElement("bbsyncinfo" +
									      bbSyncIndex);
		status.GetBBSyncInfoContents(new XMLElement(statusElement));
		intoElement.GetElement().appendChild(statusElement);
		bbSyncIndex++;
	    }
	}
    }


    /**
     * Writes the flat summary used for online scheduling: id, description, start date and time in
     * the given formats, and the attendee names. A single space stands in for a missing keyword or
     * label, so both attributes are always present.
     */
    public void
    GetEventContentsOS(
	final Element                intoElement,
	final SimpleDateFormat           dateFormat,
	final SimpleDateFormat           timeFormat) {
	intoElement.setAttribute("uniqueid",
				 m_eventID);
	intoElement.setAttribute("description",
				 m_eventName);
	intoElement.setAttribute("date",
				 dateFormat.format(m_eventStart));
	intoElement.setAttribute("starttime",
				 timeFormat.format(m_eventStart));
	intoElement.setAttribute("resource",
				 GetAttendeesString());
	if(m_eventKeyword != null) {
	    intoElement.setAttribute("keyword",
				     m_eventKeyword.GetName());
	}
	else {
	    intoElement.setAttribute("keyword",
				     " ");
	}
	if(m_eventLabel != null) {
	    intoElement.setAttribute("label",
				     m_eventLabel.GetName());
	}
	else {
	    intoElement.setAttribute("label",
				     " ");
	}
    }


    /**
     * Writes the client-facing form, with dates formatted by dateFormat. With bEncodeForHtml set,
     * name and agenda are HTML-encoded; the link is HTML-encoded in both branches.
     */
    public void
    GetEventContents(
	final Element                intoElement,
	final SimpleDateFormat           dateFormat,
	final String                 loggedUser,
	final boolean                bEncodeForHtml) {
	if(bEncodeForHtml)
	    intoElement.setAttribute("name",
				     OTPUtils.EncodeForHTML(m_eventName));
	else
	    intoElement.setAttribute("name",
				     m_eventName);
	intoElement.setAttribute("start",
				 dateFormat.format(m_eventStart));
	intoElement.setAttribute("end",
				 dateFormat.format(m_eventEnd));
	intoElement.setAttribute("created",
				 dateFormat.format(m_eventCreated));
	intoElement.setAttribute("modified",
				 dateFormat.format(m_eventModified));
	intoElement.setAttribute("id",
				 m_eventID);
	if(bEncodeForHtml)
	    intoElement.setAttribute("agenda",
				     OTPUtils.EncodeForHTML(m_eventAgenda));
	else
	    intoElement.setAttribute("agenda",
				     m_eventAgenda);
	intoElement.setAttribute("custom1",
				 m_Custom1);
	intoElement.setAttribute("custom2",
				 m_Custom2);
	if(bEncodeForHtml)
	    intoElement.setAttribute("link",
				     OTPUtils.EncodeForHTML(m_eventLink));
	else
	    intoElement.setAttribute("link",
                                     OTPUtils.EncodeForHTML(m_eventLink));
	intoElement.setAttribute("usepersonlimits",
				 Boolean.toString(m_usePersonLimits));
	intoElement.setAttribute("minpersons",
				 Integer.toString(m_minPersons));
	intoElement.setAttribute("maxpersons",
				 Integer.toString(m_maxPersons));
	intoElement.setAttribute("usecontactlimits",
				 Boolean.toString(m_useContactLimits));
	intoElement.setAttribute("mincontacts",
				 Integer.toString(m_minContacts));
	intoElement.setAttribute("maxcontacts",
				 Integer.toString(m_maxContacts));
	intoElement.setAttribute("revision",
				 Integer.toString(m_eventRevision));
	// Actual time is given in whole minutes, so 5400 seconds becomes 90.
	intoElement.setAttribute("actualtime",
				 Integer.toString(m_eventActualTime/60));
	intoElement.setAttribute("private",
				 Integer.toString(m_eventPrivate));
	intoElement.setAttribute("webavailable",
				 Boolean.toString(m_bWebAvailable));
        // webavailfull reports ContactLimitMet, so it is true only when contact limits are on and
        // the contact count equals the maximum.
        intoElement.setAttribute( "webavailfull",
                                  Boolean.toString( ContactLimitMet()) );
	{
	    Element recurringElement =
		intoElement.getOwnerDocument().createElement("recurring");
	    m_eventRecurringInfo.GetRecurringContents(recurringElement, dateFormat);
	    intoElement.appendChild(recurringElement);
	}

	{
	    Element creatorElement =
		intoElement.getOwnerDocument().createElement("creator");
	    // The creator and the attendees are described relative to the logged-in user, while the
	    // modifier is written with an empty user name.
	    m_eventCreator.GetUserContents(creatorElement, loggedUser);
	    intoElement.appendChild(creatorElement);
	}

	{
	    Element modifierElement =
		intoElement.getOwnerDocument().createElement("modifiedby");
	    m_eventModifiedBy.GetUserContents(modifierElement, "");
	    intoElement.appendChild(modifierElement);
	}

	if(m_eventKeyword != null) {
	    Element keywordElement =
		intoElement.getOwnerDocument().createElement("ekeyword");
	    m_eventKeyword.GetKeywordContents(keywordElement);
	    intoElement.appendChild(keywordElement);
	}

	if(m_eventLabel != null) {
	    Element labelElement =
		intoElement.getOwnerDocument().createElement("elabel");
	    m_eventLabel.GetLabelContents(labelElement);
	    intoElement.appendChild(labelElement);
	}

	{
	    Enumeration ne = m_eventAttendees.elements();
	    while(ne.hasMoreElements()) {
		final OTPUser attendee = (OTPUser)ne.nextElement();
		Element attendeeE =
		    intoElement.getOwnerDocument().createElement("attendee");
		attendee.GetUserContents(attendeeE, loggedUser);
		intoElement.appendChild(attendeeE);
	    }
	}

	// Contacts are written only while the contacts feature is active, and ids that no longer
	// resolve are skipped.
	if(OTPServer.GetServer().ContactsActive()) {
	    Enumeration ne = m_eventContacts.elements();
	    while(ne.hasMoreElements()) {
		final String contactID = (String)ne.nextElement();
		final OTPContact contact =
		    OTPServer.GetServer().GetContact(contactID);

		if(contact != null) {
		    Element contactE =
			intoElement.getOwnerDocument().createElement("contact");
		    // The contact writes its own details into the element, sharing the same HTML and date
		    // settings.
		    contact.GetContactContents(contactE, bEncodeForHtml, true, dateFormat);

                    // mayview starts as "yes". For a logged-in user it becomes "no" when the
                    // owner's sharing slip denies viewing contacts, and a private contact also
                    // needs private-contact viewing. An empty loggedUser leaves it "yes".
                    String sMayView = "yes";
                    if( loggedUser.length() > 0 ) {
                        final OTPPermissionSlip myslip =
                            OTPServer.GetServer().GetSharing(
                                contact.GetOwnedBy().GetName(),
                                new OTPName( loggedUser, OTPServer.GetServer().GetServerName() ) );
                        if( !myslip.CanViewContacts() )
                            sMayView = "no";
                        else if( contact.IsPrivate() ) {
                            sMayView = (myslip.CanViewPrivateContacts() ? "yes" : "no");
                        }
                    }
                    contactE.setAttribute( "mayview", sMayView );

		    intoElement.appendChild(contactE);
		}
	    }
	}
    }


    /**
     * Short form of the event for a contact's view: HTML-encoded name, start and end in dtFormat,
     * the start date alone in dFormat, whether it repeats, the length in minutes, the custom
     * values, keyword, label and attendees.
     */
    public void
    GetEventContentsForContact(
	final Element                intoElement,
	final String                 loggedUser,
        final SimpleDateFormat           dtFormat,
        final SimpleDateFormat           dFormat) {
	intoElement.setAttribute("name",
				 OTPUtils.EncodeForHTML(m_eventName));
	intoElement.setAttribute("start",
                                 dtFormat.format(m_eventStart));
	intoElement.setAttribute("end",
                                 dtFormat.format(m_eventEnd));
	intoElement.setAttribute("id",
				 m_eventID);
        intoElement.setAttribute("date",
                                 dFormat.format(m_eventStart));
        intoElement.setAttribute("doesrecur",
                                 Boolean.toString(m_eventRecurringInfo.DoesRepeat()));
        intoElement.setAttribute("actualtime",
                                 Integer.toString(m_eventActualTime/60));
	intoElement.setAttribute("custom1",
				 m_Custom1);
	intoElement.setAttribute("custom2",
				 m_Custom2);
	if(m_eventKeyword != null) {
	    Element keywordElement =
		intoElement.getOwnerDocument().createElement("ekeyword");
	    m_eventKeyword.GetKeywordContents(keywordElement);
	    intoElement.appendChild(keywordElement);
	}

	if(m_eventLabel != null) {
	    Element labelElement =
		intoElement.getOwnerDocument().createElement("elabel");
	    m_eventLabel.GetLabelContents(labelElement);
	    intoElement.appendChild(labelElement);
	}

	{
	    Enumeration ne = m_eventAttendees.elements();
	    while(ne.hasMoreElements()) {
		final OTPUser attendee = (OTPUser)ne.nextElement();
		Element attendeeE =
		    intoElement.getOwnerDocument().createElement("attendee");
		attendee.GetUserContents(attendeeE, loggedUser);
		intoElement.appendChild(attendeeE);
	    }
	}
    }


	// ---- members from OTPEvent.4.java ----

  @Override
  public void SetContents(ResultSet rs) throws SQLException
  {
    // Reads a full otpevents row by column position, so the caller's select must list the columns
    // in this order. Text columns are decoded from their SQL form.
    m_eventID = OTPSQLMgr.getString(rs,1);
    m_eventName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,2));
    m_eventStart = new Date(rs.getLong(3));
    m_eventEnd = new Date(rs.getLong(4));
    m_eventCreated = new Date(rs.getLong(5));
    m_eventModified = new Date(rs.getLong(6));
    m_eventAgenda = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,7));
    m_eventLink = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,8));
    m_Custom1 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,9));
    m_eventRevision = rs.getInt(10);
    m_eventVersion = rs.getInt(11);
    m_eventActualTime = rs.getInt(12);
    m_eventPrivate = rs.getInt(13);
    m_eventDeleted = rs.getBoolean(14);
    m_eventReconciled = rs.getShort(15);
    // Columns added in later database versions are read only when the schema has them: custom2 and
    // custom1name above version 9, the limits and web availability above 13. Otherwise the
    // InitFields defaults stay.
    if (OTPServer.GetServer().GetDBAccess().GetVersion() > 9)
      m_Custom2 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,16));
    String oldlabelName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,17));
    int red = rs.getInt(18);
    int green = rs.getInt(19);
    int blue = rs.getInt(20);
    // A legacy label object is always built, even from the "None" name and zero colours that
    // CommitToDB stores when there is no legacy label.
    m_oldEventLabel = new EventLabel(oldlabelName,red,green,blue);
    m_eventLocation = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,21));
    // RecurringInfo reads its own columns from the same row.
    m_eventRecurringInfo.SetContents(m_eventID, rs);
    String namePath = OTPSQLMgr.getString(rs,29);
    // The creator column holds a user key. When no user has that key, the text is decoded and the
    // part before "@" is looked up as a user on this server; the modifier below follows the same
    // rule.
    m_eventCreator = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(namePath,false);
    if (m_eventCreator == null){
      namePath = OTPUtils.DecodeCharactersForSQL(namePath);
      m_eventCreator = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(namePath.substring(0,namePath.indexOf('@')),OTPServer.GetServer().GetServerName());
    }
    namePath = OTPSQLMgr.getString(rs,30);
    m_eventModifiedBy = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(namePath,false);
    if (m_eventModifiedBy == null){
      namePath = OTPUtils.DecodeCharactersForSQL(namePath);
      m_eventModifiedBy = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(namePath.substring(0,namePath.indexOf('@')),OTPServer.GetServer().GetServerName());
    }
    // Keyword and label ids of 0 mean none. Other ids are resolved through the server, which may
    // give null when the id is unknown.
    int id = rs.getInt(31);
    if (id == 0)
      m_eventKeyword = null;
    else
      m_eventKeyword = OTPServer.GetServer().GetKeyword(id);
    id = rs.getInt(32);
    if (id == 0)
      m_eventLabel = null;
    else
      m_eventLabel = OTPServer.GetServer().GetLabel(id);
    if (OTPServer.GetServer().GetDBAccess().GetVersion() > 9)
      m_Custom1Name = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,33));
    if (OTPServer.GetServer().GetDBAccess().GetVersion() > 13)
    {
      m_usePersonLimits = rs.getBoolean(34);
      m_minPersons = rs.getInt(35);
      m_maxPersons = rs.getInt(36);
      m_useContactLimits = rs.getBoolean(37);
      m_minContacts = rs.getInt(38);
      m_maxContacts = rs.getInt(39);
      m_bWebAvailable = rs.getBoolean(40);
    }
    // get the attendees
    m_eventAttendees = new Vector<OTPUser>();
    // Attendees come from eventattendees, selected by the quoted id from GetPrimaryKey. Keys that
    // no longer match a user are skipped, so a reloaded event can have fewer attendees than were
    // stored.
    Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
    if (stmt.execute("select userid from eventattendees where eventid =  " + GetPrimaryKey())) {
      ResultSet rs2 = stmt.getResultSet();
      while (rs2.next()) {
        String userpath = rs2.getString(1);
        OTPUser userToAdd = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(userpath,false);
        if (userToAdd != null)
          m_eventAttendees.add(userToAdd);
      }
      rs2.close(); rs2 = null;
    }
    stmt.close(); stmt = null;
    // get any linked contacts
    m_eventContacts = new Vector<String>();
    // Linked contacts, Palm statuses and BlackBerry records are loaded only while the matching
    // server feature is active; otherwise each list stays empty.
    if (OTPServer.GetServer().ContactsActive()) {
      stmt = OTPLocalDB.m_dbConnection.createStatement();
      if (stmt.execute("select contactid from linkedeventscontacts where eventid = " + GetPrimaryKey())) {
        ResultSet rs2 = stmt.getResultSet();
        while (rs2.next()) {
          String contactID = rs2.getString(1);
          m_eventContacts.add(contactID);
        }
        rs2.close(); rs2 = null;
      }
      stmt.close(); stmt = null;
    }
    // build the palm sync info list
    m_palmSyncStatusList = new Vector<PalmSyncStatus>();
    if (OTPServer.GetServer().PalmSyncActive()) {
      stmt = OTPLocalDB.m_dbConnection.createStatement();
      if (stmt.execute("select * from palmsyncstatus where itemid = " + GetPrimaryKey())) {
        ResultSet rs2 = stmt.getResultSet();
        while (rs2.next()) {
          // Each status is bound to this event's id before it fills itself from the row.
          PalmSyncStatus status = new PalmSyncStatus(m_eventID);
          status.SetContents(rs2);
          m_palmSyncStatusList.add(status);
        }
        rs2.close(); rs2 = null;
      }
      stmt.close(); stmt = null;
    }
    // build the blackberry sync info list
    m_bbSyncInfoList = new Vector<BBSyncInfo>();
    if (OTPServer.GetServer().BBSyncActive()) {
      stmt = OTPLocalDB.m_dbConnection.createStatement();
      if (stmt.execute("select * from bbsyncinfo where itemid = " + GetPrimaryKey())) {
        ResultSet rs2 = stmt.getResultSet();
        while (rs2.next()) {
          BBSyncInfo status = new BBSyncInfo(m_eventID);
          status.SetContents(rs2);
          m_bbSyncInfoList.add(status);
        }
        rs2.close(); rs2 = null;
      }
      stmt.close(); stmt = null;
    }
  }


  /**
   * Fills only id, start, end, revision and the recurrence columns from the summary select used by
   * ReadSummaryFromDB. Every other field keeps its current value.
   */
  public void SetSummaryContents(ResultSet rs) throws SQLException
  {
    m_eventID = OTPSQLMgr.getString(rs,1);
    m_eventStart = new Date(rs.getLong(2));
    m_eventEnd = new Date(rs.getLong(3));
    m_eventRevision = rs.getInt(4);
    m_eventRecurringInfo.SetSummaryContents(m_eventID, rs);
  }


  @Override
  public void SetContents(String newContent, boolean bImport, int ndbVersion)
  {
    // Parses the XML text and reads its root element; bImport and ndbVersion pass through to
    // SetEventContents unchanged.
    XMLString ds = new XMLString();
    ds.parse(newContent);
    SetEventContents(new XMLElement(ds.GetRootElement()), bImport, ndbVersion);
  }


  public void SetEventContents(XMLElement fromElement, boolean bImport, int ndbVersion)
  {
    // Reads an event from XML written by GetEventContents or by older versions. With bImport,
    // users, keyword and label are linked to existing server objects; without it, they are built
    // from the embedded elements.
    String localeName = fromElement.GetAttribute("locale");
    String timeZoneName = fromElement.GetAttribute("timezone");
    // Date parsing depends on the version that wrote the data. Below 3 it uses the old SHORT/SHORT
    // parser, below 8 SHORT/SHORT, below 11 MEDIUM/SHORT, and from 11 on the format keyed by time
    // zone only.
    if (ndbVersion < 3) // set the old parsing format for old dates
      fromElement.SetOldDateFormat(DateFormat.SHORT,DateFormat.SHORT,localeName,timeZoneName);
    else {
      if (ndbVersion < 8) // otherwise set the format for old dates
        fromElement.SetDateFormat(DateFormat.SHORT,DateFormat.SHORT,localeName,timeZoneName);
      else {
        if (ndbVersion < 11) fromElement.SetDateFormat(DateFormat.MEDIUM,DateFormat.SHORT,localeName,timeZoneName);
        else fromElement.SetDateFormat(timeZoneName);
      }
    }
    // get the recurring info
    Element recurringElement = (Element)fromElement.GetElement().getElementsByTagName("recurring").item(0);
    // The recurrence is read first, with the same locale, time zone and version.
    XMLElement recurElement = new XMLElement(recurringElement);
    m_eventRecurringInfo.SetRecurringContents(recurElement,localeName,timeZoneName,ndbVersion);
    // extract the data attributes
    m_eventStart = fromElement.GetAttributeAsDate("start");
    m_eventEnd = fromElement.GetAttributeAsDate("end");
    m_eventID = fromElement.GetAttribute("id");
    m_eventName = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("name"));
    m_eventCreated = fromElement.GetAttributeAsDate("created");
    m_eventModified = fromElement.GetAttributeAsDate("modified");
    m_eventAgenda = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("agenda"));
    m_eventLocation = fromElement.GetAttribute("location");
    m_eventLink = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("link"));
    m_Custom1 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom1"));
    m_Custom1Name = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom1name"));
    m_Custom2 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom2"));
    m_eventRevision = fromElement.GetAttributeAsInteger("revision");
    m_eventVersion = fromElement.GetAttributeAsInteger("version");
    // the actual time always follows from end - start, whatever the XML says
    m_eventActualTime = fromElement.GetAttributeAsInteger("actualtime");
    // The stored actual time is replaced by end minus start in whole seconds. A start at 10:00 and
    // an end at 11:30 give 5400, whatever the XML said.
    int nActualTime = (int)(m_eventEnd.getTime()/1000 - m_eventStart.getTime()/1000);
    // if they don't match, the actualTime is wrong and needs to be reset
    if (m_eventActualTime != nActualTime)
      m_eventActualTime = nActualTime;
    m_eventGMTContext = fromElement.GetAttributeAsInteger("gmtcontext");
    m_eventPrivate = fromElement.GetAttributeAsInteger("private");
    m_eventDeleted = fromElement.GetAttributeAsBoolean("deleted");
    m_eventSignInOut = fromElement.GetAttributeAsBoolean("signinout");
    m_eventReconciled = fromElement.GetAttributeAsShort("reconciled");
    m_usePersonLimits = fromElement.GetAttributeAsBoolean("usepersonlimits");
    m_minPersons = fromElement.GetAttributeAsInteger("minpersons");
    m_maxPersons = fromElement.GetAttributeAsInteger("maxpersons");
    m_useContactLimits = fromElement.GetAttributeAsBoolean("usecontactlimits");
    m_minContacts = fromElement.GetAttributeAsInteger("mincontacts");
    m_maxContacts = fromElement.GetAttributeAsInteger("maxcontacts");
    m_bWebAvailable = fromElement.GetAttributeAsBoolean("webavailable");
    // get the creator
    Element creatorElement = (Element)fromElement.GetElement().getElementsByTagName("creator").item(0);
    OTPUser evtCreator = null;
    // Data written before version 9 nests the user's name and server in a "name" child; later data
    // keeps them as attributes of "creator".
    if (ndbVersion < 9) {
      Element nameElement = (Element)creatorElement.getElementsByTagName("name").item(0);
      evtCreator = new OTPUser(nameElement.getAttribute("name"),nameElement.getAttribute("server"));
    }
    else  evtCreator = new OTPUser(creatorElement.getAttribute("name"),creatorElement.getAttribute("server"));
    // On import the creator is matched to a server user by name and server. Without a match, the
    // parsed user object is kept.
    if (bImport) { // if importing, it links to an existing OTP User
      // see if we can match it up
      m_eventCreator = OTPServer.GetServer().GetUser(evtCreator.GetUserName(),evtCreator.GetServerName());
      if (m_eventCreator == null) // no local match, keep the parsed user
        m_eventCreator = evtCreator;
    }
    else { // if not importing, it is contained locally in the EVENT segment
      evtCreator.SetUserContents(new XMLElement(creatorElement),bImport,ndbVersion);
      m_eventCreator = evtCreator;
    }
    // get the modifier (who is not required to exist!)
    Element modifierElement = (Element)fromElement.GetElement().getElementsByTagName("modifiedby").item(0);
    OTPUser evtModifier;
    // A missing "modifiedby" element, or an import with no matching user, leaves the creator as
    // the modifier.
    if (modifierElement != null)
    {
      if (ndbVersion < 9)
      {
        Element nameElement = (Element)modifierElement.getElementsByTagName("name").item(0);
        evtModifier = new OTPUser(nameElement.getAttribute("name"),nameElement.getAttribute("server"));
      }
      else evtModifier = new OTPUser(modifierElement.getAttribute("name"),modifierElement.getAttribute("server"));
      if (bImport)
      { // if importing, it links to an existing OTP User
        // see if we can match it up
        m_eventModifiedBy = OTPServer.GetServer().GetUser(evtModifier.GetUserName(),evtModifier.GetServerName());
        // if we havent found it yet, set it to the creator
        if (m_eventModifiedBy == null) m_eventModifiedBy = m_eventCreator;
      }
      else
      { // if not importing, it is contained locally in the EVENT segment
        evtModifier.SetUserContents(new XMLElement(modifierElement),bImport,ndbVersion);
        m_eventModifiedBy = evtModifier;
      }
    }
    else m_eventModifiedBy = m_eventCreator;
    // get the keyword (it is not required to exist)
    m_eventKeyword = null;
    Element keywordElement = (Element)fromElement.GetElement().getElementsByTagName("ekeyword").item(0);
    OTPKeyword evtKeyword;
    // On import the keyword is looked up by its id and becomes null when the server has no such
    // keyword. Otherwise it is built from the element's contents.
    if (keywordElement != null)
    {
      evtKeyword = new OTPKeyword();
      if (bImport)
      { // if importing, it links to an existing keyword
        evtKeyword.SetUniqueID(new Integer(keywordElement.getAttribute("keywordid")));
        m_eventKeyword = OTPServer.GetServer().GetKeyword(evtKeyword.GetUniqueID());
      }
      else
      { // if not importing, it is contained locally in the EVENT segment
        evtKeyword.SetKeywordContents(new XMLElement(keywordElement));
        m_eventKeyword = evtKeyword;
      }
    }
    // get the old label (it is not required to exist)
    m_oldEventLabel = null;
    int labelIndex = 0;
    // Only "label0" is read for the legacy label, and a label whose name is blank after trimming
    // is discarded.
    Element labelElement = (Element)fromElement.GetElement().getElementsByTagName("label" + labelIndex).item(0);
    EventLabel evtlabel;
    // extract it if it exists and is not empty
    if (labelElement != null)
    {
      evtlabel = new EventLabel();
      evtlabel.SetLabelContents(new XMLElement(labelElement));
      if (evtlabel.GetLabelName().trim().length() > 0)
        m_oldEventLabel = evtlabel;
    }
    // get the label (it is not required to exist)
    m_eventLabel = null;
    OTPLabel evtLabel;
    labelElement = (Element)fromElement.GetElement().getElementsByTagName("elabel").item(0);
    // The current label follows the same rule as the keyword: a server lookup by id on import, the
    // embedded contents otherwise.
    if (labelElement != null)
    {
      evtLabel = new OTPLabel();
      if (bImport)
      { // if importing, it links to an existing label
        evtLabel.SetUniqueID(new Integer(labelElement.getAttribute("labelid")));
        m_eventLabel = OTPServer.GetServer().GetLabel(evtLabel.GetUniqueID());
      }
      else
      { // if not importing, it is contained locally in the EVENT segment
        evtLabel.SetLabelContents(new XMLElement(labelElement));
        m_eventLabel = evtLabel;
      }
    }
    // get the attendees, skipping any already in the list
    m_eventAttendees = new Vector<OTPUser>();
    int attendeeIndex = 0;
    boolean moreNames = true;
    Vector<String> newAttendees = new Vector<String>();
    // Reads "attendees0", "attendees1" and so on until an index is missing, so a gap ends the
    // list.
    while (moreNames)
    {
      Element attendeeElement = (Element)fromElement.GetElement().getElementsByTagName("attendees" + attendeeIndex).item(0);
      if (attendeeElement == null) moreNames = false;
      else
      {
        OTPUser evtAttendee = null;
        if (ndbVersion < 9)
        {
          Element nameElement = (Element)attendeeElement.getElementsByTagName("name").item(0);
          evtAttendee = new OTPUser(nameElement.getAttribute("name"),nameElement.getAttribute("server"));
        }
        else evtAttendee = new OTPUser(attendeeElement.getAttribute("name"),attendeeElement.getAttribute("server"));
        if (bImport)
        { // use the local user if we have one
          OTPUser evtAttendeeToAdd = OTPServer.GetServer().GetUser(evtAttendee.GetUserName(),evtAttendee.GetServerName());
          if (evtAttendeeToAdd != null) evtAttendee = evtAttendeeToAdd;
        }
        else
        { // if not importing, it is contained locally in the EVENT segment
          XMLElement attendeeE = new XMLElement(attendeeElement);
          evtAttendee.SetUserContents(attendeeE,bImport,ndbVersion);
        }
        // Each attendee's path name is checked, ignoring case, against those already added, so a
        // duplicate in the XML is kept only once.
        newAttendees.removeAllElements();
        newAttendees.addElement(evtAttendee.GetPathName());
        if (ContainsAttendees(newAttendees) == false)
          m_eventAttendees.addElement(evtAttendee);
      }
      attendeeIndex++;
    }
    m_eventContacts = new Vector<String>();
    int contactIndex = 0;
    boolean moreContacts = true;
    // Contacts are read the same way, from "linkedcontact" plus the index, with no duplicate
    // check.
    while (moreContacts) {
      Element contactElement = (Element)fromElement.GetElement().getElementsByTagName("linkedcontact" + contactIndex).item(0);
      if (contactElement == null) moreContacts = false;
      else {
        XMLElement linkedContactElement = new XMLElement(contactElement);
        String contactID = linkedContactElement.GetAttribute("uniqueid");
        m_eventContacts.addElement(contactID);
      }
      contactIndex++;
    }
    // build the palm sync info list
    m_palmSyncStatusList = new Vector<PalmSyncStatus>();
    int statusIndex = 0;
    boolean moreStatuses = true;
    while (moreStatuses) {
      Element statusElement = (Element)fromElement.GetElement().getElementsByTagName("palmsyncstatus" + statusIndex).item(0);
      if (statusElement == null) moreStatuses = false;
      else {
        PalmSyncStatus status = new PalmSyncStatus(m_eventID);
        XMLElement palmSyncElement = new XMLElement(statusElement);
        // Palm statuses get the same version-dependent date parsing as the event itself.
        if (ndbVersion < 3) // set the old parsing format for old dates
          palmSyncElement.SetOldDateFormat(DateFormat.SHORT,DateFormat.SHORT,localeName,timeZoneName);
        else {
          if (ndbVersion < 8) // otherwise set the format for old dates
            palmSyncElement.SetDateFormat(DateFormat.SHORT,DateFormat.SHORT,localeName,timeZoneName);
          else {
            if (ndbVersion < 11) palmSyncElement.SetDateFormat(DateFormat.MEDIUM,DateFormat.SHORT,localeName,timeZoneName);
            else palmSyncElement.SetDateFormat(timeZoneName);
          }
        }
        status.SetPalmSyncStatusContents(palmSyncElement);
        m_palmSyncStatusList.addElement(status);
      }
      statusIndex++;
    }
    // build the blackberry sync info list
    m_bbSyncInfoList = new Vector<BBSyncInfo>();
    int infoIndex = 0;
    boolean moreInfo = true;
    while (moreInfo) {
      Element infoElement = (Element)fromElement.GetElement().getElementsByTagName("bbsyncinfo" + infoIndex).item(0);
      if (infoElement == null) moreInfo = false;
      else {
        BBSyncInfo info = new BBSyncInfo(m_eventID);
        XMLElement bbSyncElement = new XMLElement(infoElement);
        // BlackBerry records always use the time-zone-only date format, whatever the version.
        bbSyncElement.SetDateFormat(timeZoneName);
        info.SetBBSyncInfoContents(bbSyncElement);
        m_bbSyncInfoList.addElement(info);
      }
      infoIndex++;
    }
  }


	// ---- members from OTPEvent.5.java ----


    public boolean ReadAsNeoObject(WinClientMessage server) throws IOException
	{
		// Reads the binary event format written by WriteAsNeoObject, field for field in the same
		// order. The leading message version is read and not checked.
		server.readInt();
		m_eventVersion 		= server.readInt();
		// GMT context is not in the stream and is set to 2, the value of kDTGMT.
		m_eventGMTContext    = 2;
		m_eventRevision      	= server.readInt();		
		
		m_eventStart			= OTPUtils.DateFromClientTime(server.readLong());
		m_eventEnd			= OTPUtils.DateFromClientTime(server.readLong());
		m_eventPrivate       = server.readInt();	
		m_eventActualTime 	= server.readInt();
	
		m_eventCreated		= OTPUtils.DateFromClientTime(server.readLong());
		m_eventModified		= OTPUtils.DateFromClientTime(server.readLong());
		// The name is read as a fixed 256-character field, matching WriteAsNeoObject.
		m_eventName 			= server.readString(256);
        		
		boolean	bKeyword = server.readBoolean();				    		
		if(bKeyword)
		{
		    m_eventKeyword = new OTPKeyword();
		    // The streamed keyword is used only for its id. The server's own keyword with that id
		    // replaces it, which is null when the id is unknown.
		    m_eventKeyword.ReadAsNeoObject(server);
		    
		    m_eventKeyword = OTPServer.GetServer().GetKeyword(m_eventKeyword.GetUniqueID());
		}
		else
		{
		    m_eventKeyword = null;
		}
							
		int	nLen;
		nLen = server.readInt();
		// Variable-length strings arrive as an int length followed by that many characters.
		m_eventID = server.readString(nLen);				
				
		// RecurringInfo returns 1 for a duplicate exception and 2 for an invalid one. Both are
		// logged, and reading continues.
		int    nRet = m_eventRecurringInfo.ReadAsNeoObject(server);
		if(nRet == 1)
		{
		    OTPUtils.Log("Duplicate recurring exception found in event" + m_eventName, 1);
		}else if(nRet == 2)
		{
		    OTPUtils.Log("Invalid recurring exception found in event" + m_eventName, 1);
		}
		
		nLen = server.readInt();
		m_Custom1  = server.readString(nLen);
		
		nLen = server.readInt();
		m_Custom1Name = server.readString(nLen);
		
		nLen = server.readInt();
		m_Custom2 = server.readString(nLen);		
						
		nLen = server.readInt();
		m_eventLink = server.readString(nLen);
		
		m_usePersonLimits = server.readBoolean();
		m_minPersons = server.readInt();
		m_maxPersons = server.readInt();
		
		m_useContactLimits = server.readBoolean();
		m_minContacts = server.readInt();
		m_maxContacts = server.readInt();
		
		m_bWebAvailable = server.readBoolean();

		// reconciled flag is only taken from the stream when BB sync info exists
		if(HasBBSyncInfo())
		{
		    // The reconcile short is always consumed so the stream stays aligned, but it is
		    // applied only when the event already held BlackBerry records before this read.
		    m_eventReconciled = server.readShort();
		}
		else
		{
		    server.readShort();
		}
		
		
		boolean bLabel = server.readBoolean();
		if(bLabel)
		{
		    m_eventLabel = new OTPLabel();
		    m_eventLabel.ReadAsNeoObject(server);
	        
	        // As with the keyword, only the streamed label's id is used, and an unknown id leaves
	        // the label null.
	        m_eventLabel = OTPServer.GetServer().GetLabel(m_eventLabel.GetUniqueID());	        
		}
		else
		{
		    m_eventLabel = null;
		}
		
		m_eventAgenda	= new String();
		
		// This int is the type marker WriteAsNeoObject writes (OTPServer.kTypeChar); it is read
		// and ignored. The next int is the agenda length in bytes.
		server.readInt();
		int		total = server.readInt();
		byte[] 	dataBuff;
		int 	descLength = total;
		if (descLength > 0)
		{
			dataBuff = readAgendaBytes( server, descLength );
			// A trailing zero byte from the client is dropped: the 6 bytes "Notes" plus a zero
			// give the 5-character agenda "Notes".
			if ( dataBuff[ descLength - 1 ] == 0 )
				descLength--;
			m_eventAgenda = new String( dataBuff, 0, descLength );
		}
		
		// Consumes the zero int that WriteAsNeoObject writes after the agenda.
		server.readInt();
		
		int numAttendees = server.readInt();
		
		m_eventAttendees = new Vector<OTPUser>();		
		Vector<String> newAttendees = new Vector<String>();
		
		while (numAttendees-- > 0)
		{
		    OTPUser streamUser = new OTPUser();
		    streamUser.ReadAsNeoObject(server);
		    
		    // Each attendee is followed by the reminder flag written by WriteAsNeoObject; it is
		    // read and ignored here.
		    server.readBoolean();
		    
		    // An attendee with an empty name ends the read. The method returns false, the rest of
		    // the message stays unread and the event is only partly filled.
		    if(streamUser.GetUserName().length() == 0)
		    {
                OTPUtils.Log("Error in attendee data for event: " + m_eventName + 
                        ",numAttendees: " + Integer.toString(numAttendees), 
                        2);		        
		        return false;
		    }
		    
            // Streamed users are mapped to server users. Unknown users are logged and dropped, and
            // a duplicate by path name is kept only once.
            OTPUser clientUser = OTPServer.GetServer().GetUserMain(streamUser);		    		    		    
		    if(clientUser != null)
		    {
		        newAttendees.removeAllElements();
		        newAttendees.addElement(clientUser.GetPathName());
		        if(!ContainsAttendees(newAttendees))
		            m_eventAttendees.addElement(clientUser);		        
		    }
		    else
		    {
    			OTPUtils.Log("Invalid attendee for event: " + m_eventName + ", attendee " + streamUser.GetUserName() + " does not exist on server and was removed from event.",
					      1);		        
		    }		        
		}

		// An event whose attendees all failed to resolve is rejected, and its creator, modifier
		// and contacts are left unread.
		if(m_eventAttendees.size() == 0)
		{
			OTPUtils.Log("Error in attendee data for event: " + m_eventName + ", event has no attendees.",
					      2);
			return false;
		}	
		
		// creator
		OTPUser streamOwner = new OTPUser();
		streamOwner.ReadAsNeoObject(server);
		// Creator and modifier are resolved to server users and may be null when the server does
		// not know them.
		m_eventCreator = OTPServer.GetServer().GetUserMain(streamOwner);
		
		m_eventContacts = new Vector<String>();
		// modified by
		OTPUser streamModifier = new OTPUser();
		streamModifier.ReadAsNeoObject(server);
		m_eventModifiedBy = OTPServer.GetServer().GetUserMain(streamModifier);
		
		int	numContacts = server.readInt();
		// Each contact id is length-prefixed and stored as it arrives, without a lookup.
		while(numContacts-->0)				
		{
		    nLen = server.readInt();
		    String streamContact = server.readString(nLen);
		    m_eventContacts.addElement(streamContact);
		}

		// Returns true only when every field was read and at least one attendee resolved.
		return true;
	}


	private static byte[] readAgendaBytes(WinClientMessage server, int length) throws IOException
	{
		// Reads exactly length bytes in chunks of at most 8192 bytes, shrinking the last chunk to
		// what remains: 20000 bytes arrive as 8192, 8192 and 3616.
		ByteArrayOutputStream collected = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[ Math.min(length, 8192) ];
		int remaining = length;
		while (remaining > 0)
		{
			if (remaining < chunk.length)
				chunk = new byte[ remaining ];
			server.read( chunk );
			collected.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return collected.toByteArray();
	}


	public void WriteAsNeoObject(WinClientMessage server) throws IOException
	{
		// magic
		server.writeInt(kEventMessageVersion);
		// Writes the binary event format that ReadAsNeoObject reads; the two methods must keep the
		// same field order and widths.
		server.writeInt(m_eventVersion);
		server.writeInt(m_eventRevision);   
	
		server.writeLong(OTPUtils.LongClientTimeFromDate(m_eventStart));		
		server.writeLong(OTPUtils.LongClientTimeFromDate(m_eventEnd));

		server.writeInt(m_eventPrivate);	// private		
		server.writeInt(m_eventActualTime);  
	
		server.writeLong(OTPUtils.LongClientTimeFromDate(m_eventCreated));		
		server.writeLong(OTPUtils.LongClientTimeFromDate(m_eventModified));
		
		// The name is written as a fixed 256-character field.
		server.writeString(m_eventName, 256);
		if(m_eventKeyword !=null)
		{
		    server.writeBoolean(true);
		    m_eventKeyword.WriteAsNeoObject(server);
		}
		else
		{
		    server.writeBoolean(false);
		}
		
		
		// Variable-length strings are written as an int length followed by that many characters.
		server.writeInt(m_eventID.length());
		server.writeString(m_eventID, m_eventID.length());
	
		m_eventRecurringInfo.WriteAsNeoObject(server);
		
		server.writeInt(m_Custom1.length());
		server.writeString(m_Custom1, m_Custom1.length());
		server.writeInt(m_Custom1Name.length());
		server.writeString(m_Custom1Name, m_Custom1Name.length());
		server.writeInt(m_Custom2.length());
		server.writeString(m_Custom2, m_Custom2.length());
		server.writeInt(m_eventLink.length());
		server.writeString(m_eventLink, m_eventLink.length());
		
		server.writeBoolean(m_usePersonLimits);
		server.writeInt(m_minPersons);
		server.writeInt(m_maxPersons);
		
		server.writeBoolean(m_useContactLimits);
		server.writeInt(m_minContacts);
		server.writeInt(m_maxContacts);
		
        server.writeBoolean(m_bWebAvailable);
	    // The reconcile state is always written, although ReadAsNeoObject applies it only when
	    // BlackBerry records exist.
	    server.writeShort(m_eventReconciled);

		if(m_eventLabel != null)
		{
		    server.writeBoolean(true);
		    m_eventLabel.WriteAsNeoObject(server);
		}
		else
		{
		    server.writeBoolean(false);		    
		}		
		server.writeInt(OTPServer.kTypeChar);

		// The agenda length is counted in bytes of the platform default charset rather than in
		// characters, because the bytes themselves follow. Under a UTF-8 default, "café" is 5
		// bytes.
		int agendaLength = m_eventAgenda.getBytes().length;
		server.writeInt(agendaLength);

		if (agendaLength > 0)
		{
			byte[] buffer = m_eventAgenda.getBytes();
			server.write(buffer);			
		}
		
	    // Placeholder int that ReadAsNeoObject consumes and ignores.
	    server.writeInt(0);
		
		// The attendee count comes first, then each attendee followed by its reminder flag.
		server.writeInt(m_eventAttendees.size());      // Write size of list
		Enumeration ne = m_eventAttendees.elements();
		while (ne.hasMoreElements())                       // Write items in list
		{
			OTPUser attendee	= (OTPUser) ne.nextElement();			
			attendee.WriteAsNeoObject(server);
			// After each attendee, a flag tells whether that user has a reminder stored for this
			// event, looked up by user name.
			OTPAlarm userAlarm =  OTPServer.GetServer().GetDBAccess().GetAlarmForUser(GetEventID(), attendee.GetUserName());
			if(userAlarm != null)
			    server.writeBoolean(true);
			else
			    server.writeBoolean(false);
		}
		
		
		// creator
		m_eventCreator.WriteAsNeoObject(server);;
		
		// modified by
		m_eventModifiedBy.WriteAsNeoObject(server);;

		// The contact ids follow the creator and the modifier, each preceded by its length.
		server.writeInt(m_eventContacts.size());      // Write size of list
		Enumeration ne1 = m_eventContacts.elements();
		while (ne1.hasMoreElements())                       // Write items in list
		{
			String contact	= (String) ne1.nextElement();
			
			server.writeInt(contact.length());
			server.writeString(contact, contact.length());
		}	
	}

	
	/**
	 * Writes the flat OEM layout: id, name, start and end dates and times in the server zone,
	 * label, keyword, agenda and custom fields.
	 */
	public void WriteAsOEMObject( WinClientMessage server ) throws IOException
	{
		server.writeInt(m_eventID.length());
		server.writeString(m_eventID, m_eventID.length());		
		//name
		server.writeInt(m_eventName.length());
		server.writeString(m_eventName, m_eventName.length());
		
   	    // Uses two-digit years and 12-hour times. Each date string is preceded by its length, but
   	    // the time string that follows it has no length of its own.
   	    SimpleDateFormat clientDateFormat= new SimpleDateFormat("MM/dd/yy");
   	    clientDateFormat.setTimeZone(OTPServer.GetServer().GetTimeZone());

		SimpleDateFormat clientTimeFormat= new SimpleDateFormat("hh:mm a");
		clientTimeFormat.setTimeZone(OTPServer.GetServer().GetTimeZone());
		
		String dateString = clientDateFormat.format(m_eventStart);
		String timeString = clientTimeFormat.format(m_eventStart);
		
		server.writeInt(dateString.length());
		server.writeString(dateString, dateString.length());
		server.writeString(timeString, timeString.length());
		
		dateString = clientDateFormat.format(m_eventEnd);
		timeString = clientTimeFormat.format(m_eventEnd);
		
		server.writeInt(dateString.length());
		server.writeString(dateString, dateString.length());
		server.writeString(timeString, timeString.length());
     	
		// A missing label is written as two zero ints and a missing keyword as one, standing in
		// for the empty values the label and keyword writers would send.
		if(m_eventLabel != null)
		{
		    m_eventLabel.WriteAsOEMObject(server);
		}
		else
		{
		    server.writeInt(0);//label (null)
		    server.writeInt(0);//cate (null)
		}

		if(m_eventKeyword != null)
		{
		    m_eventKeyword.WriteAsOEMObject(server);
		}
		else
		{
		    server.writeInt(0);//keyword (null)
		}
        	
		// The agenda length is in default-charset bytes, and the bytes themselves follow it.
		int agendaLength = m_eventAgenda.getBytes().length;
		server.writeInt(agendaLength);
		
		//agenda
		if (agendaLength > 0)
		{
			byte[] buffer = m_eventAgenda.getBytes();
			server.write(buffer);			
		}

		//custom
		server.writeInt(m_Custom1.length());
		server.writeString(m_Custom1, m_Custom1.length());	

		server.writeInt(m_Custom1Name.length());
		server.writeString(m_Custom1Name, m_Custom1Name.length());				
		
		server.writeInt(m_Custom2.length());
		server.writeString(m_Custom2, m_Custom2.length());		
	}

		
	
	/**
	 * Applies a Palm appointment record. itemsToSync holds letters choosing what to take: "T" for
	 * times and recurrence, "D" for the description and "A" for the note.
	 */
	public void SetEventContents(String eventOwner, Record palmRecord,  long reTime, String itemsToSync)
	{
	    if(itemsToSync.contains("T"))
	    {
	        long lstartTime = palmRecord.begin.getTime();
	        long lendTime = palmRecord.end.getTime();
	                
	        // reTime is added to both device times before they are stored, and the recurrence
	        // below receives the same offset.
	        lstartTime += reTime;
	        Date startDate = new Date(lstartTime);
	        
	        lendTime += reTime;
	        Date endDate = new Date(lendTime);

	        m_eventStart = startDate;
	        m_eventEnd = endDate;
	    }
	    
	    if(itemsToSync.contains("D"))
	    {
	        m_eventName = palmRecord.description;
	    }
	    
	    if(palmRecord.note != null)
	    {
	        if(itemsToSync.contains("A"))
	            m_eventAgenda = palmRecord.note;
	    }
	    
        // An empty creator name and server mean a new event from InitFields, so the owner becomes
        // the creator; an existing event instead has its modification time set to now.
        if(m_eventCreator.GetUserName().length() == 0 && m_eventCreator.GetServerName().length() == 0)
        {
            m_eventCreator = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(eventOwner, OTPServer.GetServer().GetServerName());
        }
        else
            m_eventModified.setTime(Calendar.getInstance(OTPServer.GetServer().GetTimeZone()).getTime().getTime());                          
        
        // The owner is always recorded as the modifier, and a new event with no attendees gets its
        // creator as the only attendee.
        m_eventModifiedBy = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(eventOwner, OTPServer.GetServer().GetServerName());
        
        if(m_eventAttendees.isEmpty())
        {
            m_eventAttendees.add(m_eventCreator);
        }
        
        // The version is set to 6 for events from Palm, and the length is recomputed in seconds
        // from the current start and end.
        m_eventVersion = 6;		
		m_eventActualTime = (int) ((m_eventEnd.getTime() - m_eventStart.getTime())/1000);//calculate	
		// The record's secret flag maps to private 1 and anything else to 0.
		m_eventPrivate		= palmRecord.isSecret() ? 1 : 0;
    	
		if(itemsToSync.contains("T"))
		{
		    m_eventRecurringInfo.SetRecurringContents(m_eventStart, palmRecord, reTime);
		}
	}


	/**
	 * Reads one BlackBerry event message and applies the parts that the itemsToSync letters
	 * select. The letters are "T" for times and recurrence, "D" for the description, "K" for the
	 * keyword, "A" for the agenda, "N" for attendees matched to users and "C" for attendees
	 * matched to contacts. Returns the e-mail addresses that matched neither, joined by ";".
	 */
	public String ReadBBInfo(BBClientMessage bbMessage, String timeZone, 
	        String itemsToSync) throws IOException
	{
		String retVal = new String();
		// Every field is read from the message whatever itemsToSync says, so the stream position
		// stays right even for the parts that are skipped.
		long s = bbMessage.readLong();
		long e = bbMessage.readLong();	
		boolean bAllday = bbMessage.readBoolean();
		
        if(itemsToSync.contains("T"))
        {
    		m_eventStart = new Date(s);
    		m_eventEnd = new Date(e);		
    		
    		// All-day events arrive at GMT day boundaries. Each is moved to midnight of the same
    		// calendar day in the given zone, and the end is set one second before midnight of its
    		// own day.
    		if(bAllday)
    		{
    	        TimeZone tzGMT = TimeZone.getTimeZone("GMT");
    	        Calendar calGMT = Calendar.getInstance(tzGMT);
    	        
    	        TimeZone tz = TimeZone.getTimeZone(timeZone);
    	        Calendar cal = Calendar.getInstance(tz);
    		    
    		    calGMT.setTimeInMillis(m_eventStart.getTime());
    		    cal.set(calGMT.get(Calendar.YEAR), calGMT.get(Calendar.MONTH), 
    		            calGMT.get(Calendar.DAY_OF_MONTH),0,0,0);
    		    m_eventStart = new Date(cal.getTimeInMillis());
    		    
    		    calGMT.setTimeInMillis(m_eventEnd.getTime());
    		    cal.set(calGMT.get(Calendar.YEAR), calGMT.get(Calendar.MONTH), 
    		            calGMT.get(Calendar.DAY_OF_MONTH),0,0,0);
    		    cal.add(Calendar.SECOND, -1);
    		    m_eventEnd = new Date(cal.getTimeInMillis());
    		}	
    		// Actual time is recomputed in seconds from the final start and end.
    		m_eventActualTime = (int) ((m_eventEnd.getTime() - m_eventStart.getTime())/1000);//calculate		    
        }
		
		int nLen = bbMessage.readInt();
		String name = bbMessage.readString(nLen);
		if(itemsToSync.contains("D"))
		{
	        int nStart = name.indexOf("<<");
	        int nEnd = name.indexOf(">>");
	        // Text between "<<" and ">>" is cut out, which removes the contact prefix that
	        // WriteBBInfo adds: "<<Client>>Lunch" becomes "Lunch".
	        if(nStart >= 0 && nEnd > 0 && nEnd > nStart)
	        {	            
	            m_eventName = name.substring(0, nStart) + name.substring(nEnd + 2);
	        }
	        else
	            m_eventName = name;		
		}
		
		boolean bPrivate = bbMessage.readBoolean();
		// Privacy is taken whenever any item is being synced.
		if(!itemsToSync.isEmpty()){
    		if(bPrivate)
    		    m_eventPrivate = 1;
    		else
    		    m_eventPrivate = 0;
		}
		
		nLen = bbMessage.readInt();
		String location = bbMessage.readString(nLen);
		
		// The location text is looked up as a keyword name and applied under "K" only when a
		// keyword with that name exists.
		OTPKeyword keyword = OTPServer.GetServer().GetDBAccess().GetOTPKeyword(location);
        if(itemsToSync.contains("K"))
        {
    		if(keyword != null)
    			m_eventKeyword = keyword;		    
        }
		
		nLen = bbMessage.readInt();
		String agenda = bbMessage.readString(nLen);
		
        if(itemsToSync.contains("A"))
        {
    		m_eventAgenda = agenda;		    
        }

        // howOften arrives as an int and is narrowed to a short.
        short howOften = (short) bbMessage.readInt();
        if(itemsToSync.contains("T"))
        {            
            m_eventRecurringInfo.m_HowOften = howOften;
            m_eventRecurringInfo.m_refTimeZone = timeZone;
        }
        
		// Repeat details follow in the message only when howOften is non-zero.
		if(howOften != 0)
		{
			long repeatUntil = bbMessage.readLong();			
			int nFreq = bbMessage.readInt();
			int nDayInWeek = bbMessage.readInt();
			int nDayInMonth = bbMessage.readInt();
			int nWeekInMonth = bbMessage.readInt();
			int numExceptions = bbMessage.readInt();
			Vector<Date> exceptions = new Vector<Date>();
			for(int i=0; i< numExceptions; i++)
				exceptions.add(new Date(bbMessage.readLong()));
			
	        if(itemsToSync.contains("T"))
	        {            
				TimeZone tz = TimeZone.getTimeZone(timeZone);
		        Calendar cal = Calendar.getInstance(tz);	        
		        
		        // no end date: default the repeat range from the start
		        if(repeatUntil == 0)
		        {
		            // Without an end date, the repeat range runs 5 years from the start when the
		            // frequency is 4 and 1 year from the start otherwise.
		            cal.setTimeInMillis(m_eventStart.getTime());
		            if(nFreq == 4)
		                cal.add(Calendar.YEAR, 5);
		            else
		                cal.add(Calendar.YEAR, 1);
		        }
		        else
		            cal.setTimeInMillis(repeatUntil);
		        
		        m_eventRecurringInfo.m_RepeatUntil = cal.getTime();
	
		        m_eventRecurringInfo.m_Frequency = nFreq;
		        m_eventRecurringInfo.m_DailyExceptions = nDayInWeek;
		        m_eventRecurringInfo.m_MonthlyExceptions = nDayInMonth;
		        // For howOften 3 or 4, the week-in-month value is kept as the weekly field.
		        if(m_eventRecurringInfo.m_HowOften == 3 || m_eventRecurringInfo.m_HowOften == 4)
		        {
		            m_eventRecurringInfo.m_WeeklyExceptions = nWeekInMonth;		            
		            if(m_eventRecurringInfo.m_HowOften == 3)
		            {
		                if(nDayInMonth == 0)
		                {
				            cal.setTimeInMillis(m_eventStart.getTime());
		                    // For howOften 3 with no day-in-month given, the start's day of month
		                    // becomes a one-bit mask: day 5 gives 1<<4, which is 16.
		                    m_eventRecurringInfo.m_MonthlyExceptions = 1<<(cal.get(Calendar.DAY_OF_MONTH)-1);
		                }
		            }
		            
		            if(m_eventRecurringInfo.m_HowOften == 4)
		            {
		                // For howOften 4 with a week-in-month value, the rule is rewritten as
		                // howOften 3 with frequency 12 and the start's day-of-month bit.
		                if(nWeekInMonth != 0)
		                {
		                    m_eventRecurringInfo.m_Frequency = 12;
		                    m_eventRecurringInfo.m_HowOften = 3;

				            cal.setTimeInMillis(m_eventStart.getTime());
		                    m_eventRecurringInfo.m_MonthlyExceptions = 1<<(cal.get(Calendar.DAY_OF_MONTH)-1);
		                }
		            }
		            
		            
		        }
		        else
		        {
		            // Other repeat kinds get fixed field values: monthly 0, weekly 31, and daily
		            // 127 when howOften is 1.
		            m_eventRecurringInfo.m_MonthlyExceptions = 0;
		        	m_eventRecurringInfo.m_WeeklyExceptions = 31;
		        	if(m_eventRecurringInfo.m_HowOften == 1)
		        		m_eventRecurringInfo.m_DailyExceptions = 127;
		        }
		        
		        // The exception list is replaced outright by the dates from the message.
		        m_eventRecurringInfo.m_exceptions = exceptions;
	        }
		}
		
		int numAttendees = bbMessage.readInt();		
		// drop attendees with a mail address, except the creator
		Enumeration<OTPUser> ue = new Vector<OTPUser>(m_eventAttendees).elements();
		while(ue.hasMoreElements())
		{
			OTPUser attendee	= (OTPUser) ue.nextElement();
			// The incoming list is matched by e-mail address, so attendees without a mail address
			// stay, and so does the creator. Everyone else is removed and comes back only through
			// an address match below.
			if(attendee.GetMailAddress().length() == 0)
			    continue;
			
			if(attendee.SameUser(m_eventCreator))
			    continue;
			
			m_eventAttendees.remove(attendee);
		}
		
		// Contacts are always rebuilt from the message, even when "C" is not selected.
		m_eventContacts.removeAllElements();
		
		for(int i = 0; i < numAttendees; i++)
		{
			boolean bFound = false;
			
			nLen = bbMessage.readInt();
			if(nLen > 0)
			{				
				String email = new String (bbMessage.readString(nLen));
        		// Each address is tried against users under "N", then against contacts under "C";
        		// an address that matches neither goes into the returned list.
        		if(itemsToSync.contains("N"))
        		{
    				OTPUser user = OTPServer.GetServer().GetDBAccess().GetUserByEmail(email);
    				if(user != null)
    				{
    					m_eventAttendees.add(user);
    					bFound = true;
    				}        		    
        		}

        		
        		if(!bFound && itemsToSync.contains("C"))
        		{
    				OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(email);
    				if(contact != null)
    				{
    				    bFound = true;
    				    m_eventContacts.add(contact.GetID());
    				}        		    
        		}        		
        		
        		if(!bFound)
        		{
        			if(retVal.length() > 0)
        				retVal += ";";
        			
        			retVal += email;
        		}        		
			}
		}
		
		return retVal;				
	}


	// ---- members from OTPEvent.6.java ----




	
	public void WriteBBInfo(BBClientMessage message, BBSyncUser user, String bbTimezone) throws IOException {

		// Writes the BlackBerry message for one user: start and end, description, privacy,
		// keyword, agenda, recurrence and recipient addresses. ReadBBInfo reads the same fields
		// back.
		message.writeLong(m_eventStart.getTime());
		message.writeLong(m_eventEnd.getTime());
		
		String eventdescription = m_eventName;
		
		String contactinfo = "";

		
		// Figure out the contacts for the event
	    Enumeration<String> ec = m_eventContacts.elements();
	    while (ec.hasMoreElements()) {
	    	// For each contact that resolves, builds "name phones address", where each phone is
	    	// marked (w), (m) or (h) and followed by ", ".
	    	OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByUniqueID(ec.nextElement());
	    		
    		if (contact != null) {
    			String name = contact.GetName();
    			String phone = "";
    			
    			if (!contact.GetWorkPhone().isEmpty())
    				phone = contact.GetWorkPhone() + "(w), ";
    			if (!contact.GetMobilePhone().isEmpty())
    				phone += contact.GetMobilePhone() + "(m), ";
    			if (!contact.GetHomePhone().isEmpty())
    				phone += contact.GetHomePhone() + "(h), ";
    			
    			// A separator is added only after a non-empty part: address "A", an empty city,
    			// state "S" and zip "Z" give "A, S Z".
    			String address = contact.GetAddress() + (contact.GetAddress().isEmpty() ? "" : ", ") + contact.GetCity() + (contact.GetCity().isEmpty() ? "" : ", ") + contact.GetState() + (contact.GetState().isEmpty() ? "" : " ") + contact.GetZip();
    			
    			// Contacts are joined with "; ", and the whole text becomes a "<<...>> " prefix on
    			// the description, which ReadBBInfo strips off again.
    			contactinfo += (contactinfo.isEmpty() ? "" : "; ") + name + " " + phone + address;
    		}
	    }
	    	
	    // Prefix the description with the contact info
	    if (!contactinfo.isEmpty())
	    	eventdescription = "<<" + contactinfo + ">> " + eventdescription;
	    
	    // Write the description
	    message.writeInt(eventdescription.length());
	    message.writeString(eventdescription, eventdescription.length());
	    
	    // Write the private flag
	    message.writeBoolean(m_eventPrivate == 1 ? true : false);
	    
	    // Write the keyword
	    if (m_eventKeyword != null) {
	    	message.writeInt(m_eventKeyword.GetName().length());
	    	message.writeString(m_eventKeyword.GetName(), m_eventKeyword.GetName().length());
	    }
	    else
	    	message.writeInt(0);
	    
	    // Write the agenda
	    message.writeInt(m_eventAgenda.length());
	    message.writeString(m_eventAgenda, m_eventAgenda.length());
	    
	    // A repeating event writes its recurrence through RecurringInfo, using the start time and
	    // the device zone; otherwise only the zero howOften is written.
	    if (m_eventRecurringInfo.m_HowOften != 0)
	    	m_eventRecurringInfo.WriteBBInfo(message, m_eventStart.getTime(), bbTimezone);
	    else
	    	message.writeInt(m_eventRecurringInfo.m_HowOften);

	    int count = 0;
	    
	    // Only record attendees if they aren't just the current user, then it is just a personal event
	    OTPUser bbUser = new OTPUser(user.GetUserName(), OTPServer.GetServer().GetServerName());
	    
	    // Addresses are written to a scratch buffer first, because their count must come before
	    // them in the message.
	    ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
	    DataOutputStream outStream = new DataOutputStream(tempBuffer);
	    Enumeration<OTPUser> ea = m_eventAttendees.elements();
    	while (ea.hasMoreElements()) {
    		OTPUser attendee = ea.nextElement();
    		
    		// Skip over the attendee for the current user (so it isn't added to their calendar again)
     		if (!bbUser.SameUser(attendee) && attendee.GetMailAddress().length() > 0){
     			// Attendees with a mail address, other than the syncing user, are sent, so the
     			// user's own entry is not added to their device again.
     			count++;
     			
     			outStream.writeInt(attendee.GetMailAddress().length());
     			outStream.write(attendee.GetMailAddress().getBytes());
     		}
     	}
     	
    	// Add the email addresses of the event's contacts
	    Enumeration<String> ec2 = m_eventContacts.elements();
    	// Contact addresses follow, then any addresses stored in this user's BlackBerry record,
    	// split on ";" with empty pieces skipped.
    	while (ec2.hasMoreElements()) {
    		OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByUniqueID(ec2.nextElement());
     		if (contact != null && contact.GetEmail().length() > 0) {
     			count++;
     			
     			outStream.writeInt(contact.GetEmail().length());
     			outStream.write(contact.GetEmail().getBytes());
     		}
     	}
    	
     	// Add the email addresses stored in the BB sync info
     	BBSyncInfo bbinfo = GetBBSyncInfo(user);
     	if (bbinfo != null) {
        	String emaillist = bbinfo.GetEmailList();
        	// convert string list into stringarray.
        	String[] emails = emaillist.split(";");
        	for (int i=0; i<emails.length; i++) {
        		if (emails[i].length() == 0)
        			continue;
     			count++;
     			
     			outStream.writeInt(emails[i].length());
     			outStream.write(emails[i].getBytes());
     		}
     	}
     	
     	// The count written equals the number of entries placed in the buffer, and the buffered
     	// bytes follow it.
     	message.writeInt(count);
     	message.write(tempBuffer.toByteArray());
     	
	}

	
	
	
	
	
	// Public utility methods
	
	public boolean FixDates() {
		// Handles zones that use daylight time and appear in the "US" time zone list. For those,
		// stored instants that fall strictly inside any of four fixed windows, built in the server
		// zone, are shifted back by one hour. Returns true when something changed.
		boolean bRet = false;
		
		TimeZone zone = TimeZone.getTimeZone(m_eventRecurringInfo.m_refTimeZone);
		boolean bDSTRangeChange = false;
		String[] zones = TimeZone.getAvailableIDs("US");
		// The search stops at the first id equal to the reference zone's id.
		for(int i=0; i<zones.length && !bDSTRangeChange; i++) {
			if( zones[i].equals(zone.getID()) ) bDSTRangeChange = true;
		}
		// Zones without daylight time, or not in the list, return false with nothing changed.
		if( zone.useDaylightTime() && bDSTRangeChange  ) {
		
			// Detect the start date
			Calendar newDSTStart = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			// Each window lies between a pair of fixed instants, and a value is shifted when it is
			// after the first instant of a pair and before the second.
			newDSTStart.set(2007, 2, 11, 2, 0, 0);
			Calendar oldDSTStart = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			oldDSTStart.set(2007, 3, 1, 2, 0, 0);
			
			// Detect the end date
			Calendar newDSTEnd = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			newDSTEnd.set(2007, 10, 4, 2, 0, 0);
			Calendar oldDSTEnd = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			oldDSTEnd.set(2007, 9, 28, 2, 0, 0);
			
			// Detect the start date 2008
			Calendar newDSTStart08 = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			newDSTStart08.set(2008, 2, 9, 2, 0, 0);
			Calendar oldDSTStart08 = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			oldDSTStart08.set(2008, 3, 6, 2, 0, 0);
			
			// Detect the end date 2008
			Calendar newDSTEnd08 = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			newDSTEnd08.set(2008, 10, 2, 2, 0, 0);
			Calendar oldDSTEnd08 = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			oldDSTEnd08.set(2008, 9, 26, 2, 0, 0);
			
			if( m_eventStart.after(newDSTStart.getTime()) && m_eventStart.before(oldDSTStart.getTime())||
				m_eventStart.after(oldDSTEnd.getTime()) && m_eventStart.before(newDSTEnd.getTime())	||
				m_eventStart.after(newDSTStart08.getTime()) && m_eventStart.before(oldDSTStart08.getTime())||
				m_eventStart.after(oldDSTEnd08.getTime()) && m_eventStart.before(newDSTEnd08.getTime())	) {
				long newDate = m_eventStart.getTime();
				// 3600000 milliseconds is one hour.
				newDate -= 3600000;
				m_eventStart.setTime(newDate);
				bRet = true;
			}
			
			if( m_eventEnd.after(newDSTStart.getTime()) && m_eventEnd.before(oldDSTStart.getTime()) ||
				m_eventEnd.after(oldDSTEnd.getTime()) && m_eventEnd.before(newDSTEnd.getTime()) ||
				m_eventEnd.after(newDSTStart08.getTime()) && m_eventEnd.before(oldDSTStart08.getTime()) ||
				m_eventEnd.after(oldDSTEnd08.getTime()) && m_eventEnd.before(newDSTEnd08.getTime())) {
				long newDate = m_eventEnd.getTime();
				newDate -= 3600000;
				m_eventEnd.setTime(newDate);
				bRet = true;
			}
			
			if( m_eventCreated.after(newDSTStart.getTime()) && m_eventCreated.before(oldDSTStart.getTime()) ||
				m_eventCreated.after(oldDSTEnd.getTime()) && m_eventCreated.before(newDSTEnd.getTime()) ||
				m_eventCreated.after(newDSTStart08.getTime()) && m_eventCreated.before(oldDSTStart08.getTime()) ||
				m_eventCreated.after(oldDSTEnd08.getTime()) && m_eventCreated.before(newDSTEnd08.getTime())) {
				long newDate = m_eventCreated.getTime();
				newDate -= 3600000;
				m_eventCreated.setTime(newDate);
				bRet = true;
			}
			
			if( m_eventModified.after(newDSTStart.getTime()) && m_eventModified.before(oldDSTStart.getTime()) ||
				m_eventModified.after(oldDSTEnd.getTime()) && m_eventModified.before(newDSTEnd.getTime()) ||
				m_eventModified.after(newDSTStart08.getTime()) && m_eventModified.before(oldDSTStart08.getTime()) ||
				m_eventModified.after(oldDSTEnd08.getTime()) && m_eventModified.before(newDSTEnd08.getTime()) ) {
				long newDate = m_eventModified.getTime();
				newDate -= 3600000;
				m_eventModified.setTime(newDate);
				bRet = true;
			}
			
			// The repeat-until instant is checked against the same four windows.
			if( m_eventRecurringInfo.m_RepeatUntil.after(newDSTStart.getTime()) && m_eventRecurringInfo.m_RepeatUntil.before(oldDSTStart.getTime()) ||
				m_eventRecurringInfo.m_RepeatUntil.after(oldDSTEnd.getTime()) && m_eventRecurringInfo.m_RepeatUntil.before(newDSTEnd.getTime()) ||
				m_eventRecurringInfo.m_RepeatUntil.after(newDSTStart08.getTime()) && m_eventRecurringInfo.m_RepeatUntil.before(oldDSTStart08.getTime()) ||
				m_eventRecurringInfo.m_RepeatUntil.after(oldDSTEnd08.getTime()) && m_eventRecurringInfo.m_RepeatUntil.before(newDSTEnd08.getTime()) ) {
				long newDate = m_eventRecurringInfo.m_RepeatUntil.getTime();
				newDate -= 3600000;
				m_eventRecurringInfo.m_RepeatUntil.setTime(newDate);
				bRet = true;
			}
			
			Date exceptDate;
			Vector<Date> upgradedExceptions = new Vector<Date>();
		    Enumeration re = m_eventRecurringInfo.m_exceptions.elements();
		    while (re.hasMoreElements()) {
		    	exceptDate = (Date)re.nextElement();
				// Exception dates are changed in place and collected into a new vector, which then
				// replaces the old one.
				if( exceptDate.after(newDSTStart.getTime()) && exceptDate.before(oldDSTStart.getTime()) ||
					exceptDate.after(oldDSTEnd.getTime()) && exceptDate.before(newDSTEnd.getTime()) ||
					exceptDate.after(newDSTStart08.getTime()) && exceptDate.before(oldDSTStart08.getTime()) ||
					exceptDate.after(oldDSTEnd08.getTime()) && exceptDate.before(newDSTEnd08.getTime())) {
					long newDate = exceptDate.getTime();
					newDate -= 3600000;
					exceptDate.setTime(newDate);
				}
				
				upgradedExceptions.add(exceptDate);
				// Any exception present sets the result to true, whether or not its date moved.
				bRet = true;
		    }
		    m_eventRecurringInfo.m_exceptions = upgradedExceptions;
		    
			
		}
		return bRet;
	}

	
	/**
	 * For a reference zone with daylight time and an event version below 7, passes the start, end,
	 * created, modified, repeat-until and exception dates through AdjustClientDateForDST and
	 * returns true. Otherwise nothing changes.
	 */
	public boolean ConvertDates() {
		boolean bRet = false;
		
		TimeZone zone = TimeZone.getTimeZone(m_eventRecurringInfo.m_refTimeZone);
		if( zone.useDaylightTime() && m_eventVersion < 7) {
			m_eventStart = OTPUtils.AdjustClientDateForDST(m_eventStart, zone, false);
			m_eventEnd = OTPUtils.AdjustClientDateForDST(m_eventEnd, zone, false);
			m_eventCreated = OTPUtils.AdjustClientDateForDST(m_eventCreated, zone, false);
			m_eventModified = OTPUtils.AdjustClientDateForDST(m_eventModified, zone, false);
			m_eventRecurringInfo.m_RepeatUntil = OTPUtils.AdjustClientDateForDST(m_eventRecurringInfo.m_RepeatUntil, zone, false);
			
			Date exceptDate;
			Vector<Date> upgradedExceptions = new Vector<Date>();
		    Enumeration re = m_eventRecurringInfo.m_exceptions.elements();
		    while (re.hasMoreElements()) {
		    	exceptDate = (Date)re.nextElement();
		    	upgradedExceptions.add(OTPUtils.AdjustClientDateForDST(exceptDate, zone, false));
		    }
		    m_eventRecurringInfo.m_exceptions = upgradedExceptions;
			
			bRet = true;
		}		   
		
		return bRet;	
	}

	
	/**
	 * For a repeating event whose single occurrence lasts more than 24 hours, moves the end onto
	 * the start's calendar day in the reference zone while keeping the end's time of day.
	 */
	public boolean CheckDates() {
		boolean bRet = false;
		
		/////////////////////////////////////////////////////////////////
		// If a recurring event spans over 24 hours per occurance
		// then for proper ordering, we need to stamp it with a time
		// that makes sense
		if( (m_eventEnd.getTime() - m_eventStart.getTime()) > (24*60*60*1000) && m_eventRecurringInfo.DoesRepeat() ) { 
			
			OTPUtils.Log("Correcting a recurring event that spans more than 24 hours per occurance, " + m_eventName + " (" + m_eventID + ")", 1);
			
			TimeZone tz = TimeZone.getTimeZone(m_eventRecurringInfo.m_refTimeZone);
			
			Calendar startCal = Calendar.getInstance(tz);
			startCal.setTimeInMillis(m_eventStart.getTime());
			Calendar endCal = Calendar.getInstance(tz);
			endCal.setTimeInMillis(m_eventEnd.getTime());
			// Month, date and year are copied from the start, so a start at 08:00 with an end two
			// days later at 17:00 gives an end of 17:00 on the start day.
			endCal.set(Calendar.MONTH, startCal.get(Calendar.MONTH));
			endCal.set(Calendar.DATE, startCal.get(Calendar.DATE));
			endCal.set(Calendar.YEAR, startCal.get(Calendar.YEAR));
			// When the moved end would come before the start, for example a start at 22:00 and an
			// end at 09:00, the end is set equal to the start.
			if( startCal.getTimeInMillis() > endCal.getTimeInMillis() )
				endCal.setTimeInMillis(startCal.getTimeInMillis());
			
			m_eventEnd = endCal.getTime();
			bRet = true;
		}		
		
		return bRet;
	}

	
	// Returns true if times intersect
	public boolean TimesIntersect(DateRange dtRange, boolean bStartingWithin) {
		// True when the first occurrence intersects the range or, for a repeating event, when
		// GetNextOccurance finds an occurrence inside it.
		boolean result = dtRange.TimesIntersect(GetEventFirstRange());
				
		result = result || ( m_eventRecurringInfo.DoesRepeat() && !GetNextOccurance(dtRange, bStartingWithin).IsEmpty() );
	
		return result;
	}

	
	// For renaming a user
	public boolean UserNameChanged(OTPUser oldUser, OTPUser newUser) {
		// Replaces the old user with the new one wherever it appears: attendees, creator, modifier
		// and the user names on Palm and BlackBerry records. The revision goes up by one if
		// anything changed.
		boolean eventChanged = false;
		
		String testPath = oldUser.GetPathName();
		
		Enumeration ne = m_eventAttendees.elements();
    	while (ne.hasMoreElements()) {
    		OTPUser attendee = (OTPUser)ne.nextElement();
    		// The old user's path name is compared exactly, and the new user is added only if not
    		// already an attendee.
    		if (testPath.equals(attendee.GetPathName())) {
    			m_eventAttendees.remove(attendee);
    			if (!ContainsAttendee(newUser))
    				m_eventAttendees.add(newUser);
				eventChanged = true;
    		}
    	}
    	
    	if (testPath.equals(m_eventCreator.GetPathName())) {
			m_eventCreator = newUser;
			eventChanged = true;
		}
    	
    	if (testPath.equals(m_eventModifiedBy.GetPathName())) {
			m_eventModifiedBy = newUser;
			eventChanged = true;
		}
    	
		// Update Palm sync status (if exists)
		Vector statusList = this.GetPalmSyncStatuses(oldUser.GetUserName());
		// The statuses returned by GetPalmSyncStatuses are the stored objects, so renaming them
		// here changes this event's records.
		Enumeration e = statusList.elements();
		while (e.hasMoreElements()) {
			PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
			curStatus.SetUserName(newUser.GetUserName());
			eventChanged = true;
		}
		
		// Update Blackberry sync status (if exists)
		Vector<BBSyncInfo> infoList = this.GetBBSyncInfoList(oldUser.GetUserName());
		Enumeration<BBSyncInfo> e1 = infoList.elements();
		while (e1.hasMoreElements()) {
			BBSyncInfo curInfo = (BBSyncInfo)e1.nextElement();
			curInfo.SetUserName(newUser.GetUserName());
			eventChanged = true;
		}
    	

    	// Increment the event revision
    	if (eventChanged)
    		m_eventRevision++;
		
		return eventChanged;
	}

	
	// For changing a user's time zone
	public boolean UserTimeZoneChanged(OTPUser user, String newZone) {
		// When the reference zone string differs, each stored date is first reversed out of the
		// old zone's adjustment and then adjusted for the new zone.
		boolean bRet = false;
		
		if (m_eventRecurringInfo.m_refTimeZone != newZone) {
			TimeZone newTimeZone = TimeZone.getTimeZone(newZone);
			TimeZone refTimeZone = TimeZone.getTimeZone(m_eventRecurringInfo.m_refTimeZone);
			
			// unmangle from old
			Date eventStart = OTPUtils.AdjustClientDateForDST(m_eventStart, refTimeZone, true);
			Date eventEnd = OTPUtils.AdjustClientDateForDST(m_eventEnd, refTimeZone, true);
			Date eventCreated = OTPUtils.AdjustClientDateForDST(m_eventCreated, refTimeZone, true);
			Date eventModified = OTPUtils.AdjustClientDateForDST(m_eventModified, refTimeZone, true);
			Date eventRepeatUntil = OTPUtils.AdjustClientDateForDST(m_eventRecurringInfo.m_RepeatUntil, refTimeZone, true);

			// and mangle to new
			m_eventStart = OTPUtils.AdjustClientDateForDST(eventStart, newTimeZone, false);
			m_eventEnd = OTPUtils.AdjustClientDateForDST(eventEnd, newTimeZone, false);
			m_eventCreated = OTPUtils.AdjustClientDateForDST(eventCreated, newTimeZone, false);
			m_eventModified = OTPUtils.AdjustClientDateForDST(eventModified, newTimeZone, false);
			m_eventRecurringInfo.m_RepeatUntil = OTPUtils.AdjustClientDateForDST(eventRepeatUntil, newTimeZone, false);
			
			// The new zone becomes the reference before the exceptions are converted the same way.
			m_eventRecurringInfo.m_refTimeZone = newZone;
			
			Date exceptDate;
			Vector<Date> changedExceptions = new Vector<Date>();
		    Enumeration re = m_eventRecurringInfo.m_exceptions.elements();
		    while (re.hasMoreElements()) {
		    	exceptDate = (Date)re.nextElement();
		    	// unmangle from old
		    	exceptDate = OTPUtils.AdjustClientDateForDST(exceptDate, refTimeZone, true);
		    	// and mangle to new
				changedExceptions.add(OTPUtils.AdjustClientDateForDST(exceptDate, newTimeZone, false));
		    	
		    }
		    m_eventRecurringInfo.m_exceptions = changedExceptions;
			
			bRet = true;		
		}		
		return bRet;
	}

	
	/**
	 * True when any path in the list matches any attendee's path name, ignoring case. A failure is
	 * logged, and the method returns what it had found so far.
	 */
	public boolean ContainsAttendees(Vector attendees) {
		boolean found = false;
		
		try {
	    	String testPath;	    	

	    	// For each find user...
	    	Enumeration fe = attendees.elements();
	    	while (fe.hasMoreElements() && !found) {
	    		testPath = (String)fe.nextElement();	    	
		    	
	    		// Loop through the attendees
		    	Enumeration ne = m_eventAttendees.elements();
		    	while (ne.hasMoreElements() && !found) {
		    		OTPUser attendee = (OTPUser)ne.nextElement();
		    		if (testPath.equalsIgnoreCase(attendee.GetPathName()))
		    			found = true;
		    	}

	    	}
		}
		catch (Exception e) {
			OTPUtils.LogException(e);
		}
    	
    	return found;
	}

	
	/**
	 * Matches the attendees by path name, ignoring case.
	 */
	public boolean ContainsAttendee(String testPath) {
		boolean found = false;
		
    	// Loop through the attendees
    	Enumeration ne = m_eventAttendees.elements();
    	while (ne.hasMoreElements() && !found) {
    		OTPUser attendee = (OTPUser)ne.nextElement();
    		if (testPath.equalsIgnoreCase(attendee.GetPathName()))
    			found = true;
    	}

		return found;
	}

	
	/**
	 * Matches by SameUser rather than by path name.
	 */
	public boolean ContainsAttendee(OTPUser attendee) {
		boolean found = false;
		
    	try {
    		// Loop through the attendees
        	Enumeration ne = m_eventAttendees.elements();
        	while (ne.hasMoreElements() && !found) {
        		OTPUser myattendee = (OTPUser)ne.nextElement();
        		if (attendee.SameUser(myattendee))
        	    	found = true;
        	}
    	}
		catch (Exception e) {
			OTPUtils.LogException(e);
		}
    	
    	return found;
	}

	
	/**
	 * Returns the attendees whose path name exactly matches one of the given paths; a path listed
	 * twice gives that attendee twice.
	 */
	public Vector<OTPUser> GetAttendeesInCommon(Vector<String> attendees) {
		Vector<OTPUser> found = new Vector<OTPUser>();
		
		try {
	    	String testPath;
	    	
	    	// For each find user...
	    	Enumeration fe = attendees.elements();
	    	while (fe.hasMoreElements()) {
	    		testPath = (String)fe.nextElement();	    	
		    	
	    		// Loop through the attendees
		    	Enumeration ne = m_eventAttendees.elements();
		    	while (ne.hasMoreElements()) {
		    		OTPUser attendee = (OTPUser)ne.nextElement();
		    		if (testPath.equals(attendee.GetPathName()))
		    			found.addElement(attendee);
		    	}
	    	}
	
	    	return found;
		}
		catch (Exception e) {
			OTPUtils.LogException(e);
		}
	    return found;
	}

	
	/**
	 * Removes only the first attendee with this exact path name.
	 */
	public void RemoveAttendee(String testPath) {
		// Loop through the attendees
		try {
			Enumeration ne = m_eventAttendees.elements();
			while (ne.hasMoreElements()) {
				OTPUser attendee = (OTPUser)ne.nextElement();
				if (testPath.equals(attendee.GetPathName())) {
					m_eventAttendees.removeElement(attendee);
					break;
				}
			}
		}
		catch (Exception e) {
			OTPUtils.LogException(e);
		}
	}

	
	@Override
	public String toString() {
		// Returns the full XML text from GetContents, so printing an event serializes it.
		return GetContents();
	}

	
	/**
	 * Upper-cases each attendee name but not searchString, so the caller must pass the search text
	 * already upper-cased, as IncludeInFind does.
	 */
	public boolean SearchAttendees(String searchString) {
		// Loop through the attendees
    	Enumeration ne = m_eventAttendees.elements();
    	boolean found = false;
    	while (ne.hasMoreElements() && !found) {
    		OTPUser attendee = (OTPUser)ne.nextElement();
    		if (attendee.GetUserName().toUpperCase().indexOf(searchString) >= 0)
    			found = true;
    	}
    	return found;
    }

	
	/**
	 * Same upper-case precondition as SearchAttendees; contacts that no longer resolve are
	 * skipped.
	 */
	public boolean SearchContacts(String searchString) {
		// Loop through the contacts
    	Enumeration ne = m_eventContacts.elements();
    	boolean found = false;
    	while (ne.hasMoreElements() && !found) {
    		String contactID = (String)ne.nextElement();
			OTPContact contact = OTPServer.GetServer().GetContact(contactID);
			if (contact != null) {
        		if (contact.GetName().toUpperCase().indexOf(searchString) >= 0)
        			found = true;
			}
    	}
    	return found;
    }

	
	/**
	 * A private contact whose owner's slip denies the searcher private-contact viewing makes the
	 * whole search return false. Otherwise the result is true when any contact matches the
	 * parameters.
	 */
	public boolean SearchContacts(OTPName searchName, ContactSearchParams searchParams) {
		// Loop through the contacts
    	Enumeration ne = m_eventContacts.elements();
    	boolean found = false;
    	while (ne.hasMoreElements() && !found) {
    		String contactID = (String)ne.nextElement();
			OTPContact contact = OTPServer.GetServer().GetContact(contactID);
			if (contact != null) {
				if (contact.IsPrivate()) {
    				// Check to see if the user has permissions
    				OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(contact.GetOwnedBy().GetName(), searchName);
    				if (!slip.CanViewPrivateContacts())
    					return false;
				}
				// Since we iterate through all of them, run this test to see if it matches
				found |= contact.IncludeInFind(searchParams);
			}
    	}
    	return found;
    }


	// ---- members from OTPEvent.7.java ----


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
		// Visibility comes from the creator's permission slip for the searcher. A private event
		// needs both private-event and schedule viewing, while a public one needs schedule viewing
		// alone.
		OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess()
				.GetPermissionSlip(m_eventCreator.GetName(), searchName);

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
			result = false; // Start with false, then check the conditions
			// Matching starts only after permission passes. The search text is upper-cased once,
			// and each selected field is tested for it as a substring.
			searchString = searchString.toUpperCase();
			if (checkDescription)
				result |= (m_eventName.toUpperCase()
						.indexOf(searchString) >= 0);
			if (checkAttendees)
				result |= SearchAttendees(searchString);
			if (checkContacts)
				result |= SearchContacts(searchString);
			// The location check runs against the keyword's name.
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

		// The event is visible when any attendee's slip lets the searcher view it, under the same
		// private and public rules; the loop stops at the first attendee that allows it.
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
		// When contacts are to be checked, the result becomes whatever the contact search returns.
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
		// Applies one imported column value; nType is the column index, matching cSubject through
		// cPrivate.
		switch (nType)
		{
		case 0: // Event Name
			// Truncate the string, just in case
			m_eventName = data.substring(0, Math.min(255, data.length()));
			break;

		case 1: // Start Date

			// Whichever of date and time arrives second completes the string and converts it, and
			// an alarm that already exists follows the new start.
			m_startDate = data;
			if (m_startTime != null)
			{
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
				m_endDate += " " + m_endTime;

				m_eventEnd = ConvertDate(m_endDate, timeZone);
				// Setting the end also sets the repeat-until, so an imported event ends its
				// recurrence at its own end.
				m_eventRecurringInfo.m_RepeatUntil = m_eventEnd;
			}
			break;

		case 4: // End Time
			m_endTime = data;
			if (m_endDate != null)
			{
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
				// The new alarm is tied to the event id and, when a creator is already known,
				// scheduled by and for that user.
				m_myAlarm.InitID();
				m_myAlarm.SetScheduledForItem(m_eventID);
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
					// The reminder string converted here already holds the time, because whichever
					// reminder column came second appended it.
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
			// The reminder date and time follow the same either-order joining as the start, and
			// they reach the alarm only once it exists.
			m_reminderDate = data;
			if (m_reminderTime != null)
			{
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
			// An unknown creator name leaves creator, modifier and attendees untouched. A known
			// one becomes creator, modifier and an attendee.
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
			// Columns 9, 10 and 11 hold names separated by ";", and each name the server knows is
			// added as an attendee.
			StringTokenizer tokenString = new StringTokenizer(data, ";");
			while (tokenString.hasMoreTokens())
			{
				String attendeeName = tokenString.nextToken();

				// Drop any parenthesised suffix and the character before it
				int firstParen = attendeeName.indexOf('(');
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

			// Only the first ";" token names the label, and an empty value leaves the label alone.
			if (!tokenString.hasMoreTokens())
				break;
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
			// Only "TRUE", in any letter case, makes the event private.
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
		// Parses "MM/dd/yyyy hh:mm:ss a" strictly in the given zone. Text that does not fit the
		// pattern is logged and replaced by the current time.
		Date newDate = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"MM/dd/yyyy hh:mm:ss a");
		dateFormat.setTimeZone(timeZone);
		dateFormat.setLenient(false);

		try
		{
			newDate = dateFormat.parse(dateString);
		} catch (ParseException pe)
		{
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
			// Formats 1 and 2 write one tab-separated line ending in a carriage return. writeBytes
			// keeps only the low eight bits of each character.
			int delimiter = '\t';
			outStream.writeBytes(GetEventName());
			outStream.writeByte(delimiter);
			outStream.writeBytes(GetEventKeyword());
			outStream.writeByte(delimiter);
			outStream.writeBytes(GetEventID());
			outStream.writeByte(delimiter);
			Date startDate;
			Date endDate;
			// An occurrence, when given, supplies the start and end in place of the event's own.
			if (occurance != null)
			{
				startDate = occurance.GetStartDate();
				endDate = occurance.GetEndDate();
			} else
			{
				startDate = GetEventStart();
				endDate = GetEventEnd();
			}
			// Dates use SimpleDateFormat's default pattern in the server zone.
			SimpleDateFormat theFormat = new SimpleDateFormat();
			theFormat.setTimeZone(OTPServer.GetServer().GetTimeZone());
			outStream.writeBytes(theFormat.format(startDate).toString());
			outStream.writeByte(delimiter);
			outStream.writeBytes(theFormat.format(endDate).toString());
			outStream.writeByte(delimiter);
			outStream.writeBytes(new Integer(m_eventActualTime).toString());
			outStream.writeByte(delimiter);
			// Recurrence is written in parentheses as howOften, repeat-until, daily, monthly and
			// weekly, in that order.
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
			// The sign-in/out flag is written as 1 or 0.
			if (m_eventSignInOut)
				outStream.writeBytes("1");
			else
				outStream.writeBytes("0");
			outStream.writeByte(delimiter);
			outStream.writeBytes(GetEventLabelName());
			// A label adds its red, green and blue values in parentheses after its name.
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

			// Attendee names, and then contact ids, are written comma-separated without a trailing
			// comma.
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
				// Format 3 writes public events only and needs an occurrence to supply its start
				// and end.
				Date occurStart = occurance.GetStartDate();
				Date occurEnd = occurance.GetEndDate();
				Calendar calendar = Calendar.getInstance(OTPServer
						.GetServer().GetTimeZone());
				Calendar startCal = Calendar.getInstance(OTPServer
						.GetServer().GetTimeZone());
				calendar.setTime(occurStart);
				// Both ends are reduced to midnight of their days in the server zone, which gives
				// the span of days to loop over.
				calendar.set(calendar.get(Calendar.YEAR), calendar
						.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0,
						0);
				Date date = calendar.getTime();
				// One pipe-separated line is written per calendar day, stepping 24 hours at a
				// time, so an occurrence running from one evening into the next morning writes two
				// lines.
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
					// Each line's timestamp is that day at the occurrence's start time of day.
					calendar.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY));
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
					// The default pattern formats that day at the occurrence's start time.
					outStream.writeBytes(dateFormat.format(calendar).toString());
					outStream.writeBytes("|");
					// The colour is the label's colour string, or "000000" when there is no label.
					if (m_eventLabel != null)
						outStream.writeBytes(m_eventLabel.GetColorString());
					else
						outStream.writeBytes("000000");
					outStream.writeByte(10); // New line
				}
			}
		} else if (format == 4)
		{
			// Format 4 writes the XML form on one line, followed by a newline.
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
		// Builds the HTML body for the CGI export: recurrence summary, attendees, contact details,
		// keyword, label and agenda, with each text HTML-encoded here.
		String recurringinfo = m_eventRecurringInfo.GetSummaryText(
				OTPServer.GetServer().GetTimeZone());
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
			if (contact != null)
				contacts.append(contact.GetCGIExportBodyText());
		}

		String result = recurringinfo + "Attendees are: "
				+ attendees.toString() + "<BR/>";
		// The contacts section appears only when at least one contact resolved.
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
		// Wraps the id in single quotes and doubles any quote inside it, so an id of O'K gives
		// 'O''K' for use in SQL text.
		return "'" + String.valueOf(m_eventID).replace("'", "''") + "'";
	}


	/**
	 * This function should return the name of the table it associates with.
	 *
	 * @return the name
	 */
	@Override
	public String GetTableName()
	{
		// Both this and the static form name the otpevents table.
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
			// The event lock is held while the base class reloads the row, and it is released in
			// finally even on failure.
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
			OTPServer.GetServer().GetDBAccess().LockEvents(false);

			// Without a database connection nothing is read, though the lock is still taken and
			// released.
			if (OTPLocalDB.m_dbConnection != null)
			{
				// Set up the statement
				PreparedStatement stmt = OTPLocalDB.m_dbConnection
						.prepareStatement("select id, startDate, endDate, revision, "
								+ "howoften, repeatuntil, daily, weekly, monthly, "
								+ "frequency, reftimezone from "
								+ GetTableName() + " where id = ?");
				// Selects by id. When a row exists, the event is marked as stored and the summary
				// columns are applied; with no row, nothing changes.
				stmt.setString(1, m_eventID);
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
			// Errors are printed and swallowed, so the caller does not see them.
			ex.printStackTrace();
		} finally
		{
			OTPServer.GetServer().GetDBAccess().UnlockEvents();
		}
	}


	// ---- members from OTPEvent.8.java ----

	
	/**
	 * Removes the event and its linked rows (recurring exceptions, attendees,
	 * contacts and sync entries) from the database, holding the event lock.
	 */
	@Override
	public void RemoveFromDB()
	{
		// Global event lock for all adds, removes and gets.
		try
		{
			// Holds the event lock for writing while the child rows and then the event row are
			// removed.
			OTPServer.GetServer().GetDBAccess().LockEvents(true);

			if ( OTPLocalDB.m_dbConnection != null)
			{
				// Remove the recurring exceptions. These are one-to-many.
				try
				{
					// Child rows go first: recurrence exceptions, attendees, contact links, Palm
					// records and BlackBerry records. A failure here is printed, and the event row
					// is still removed.
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
					// Remove the exceptions.
					stmt.execute(new StringBuilder("delete from recurexceptions where eventid = ").append(GetPrimaryKey()).append("").toString());
					// Remove the attendees.
					stmt.execute(new StringBuilder("delete from eventattendees where eventid = ").append(GetPrimaryKey()).append("").toString());
					// Remove the contacts.
					stmt.execute(new StringBuilder("delete from linkedeventscontacts where eventid = ").append(GetPrimaryKey()).append("").toString());
					// Remove Palm sync status entries.
					stmt.execute(new StringBuilder("delete from palmsyncstatus where itemid = ").append(GetPrimaryKey()).append("").toString());
					// Remove BB sync status entries.
					stmt.execute(new StringBuilder("delete from bbsyncinfo where itemid = ").append(GetPrimaryKey()).append("").toString());
					stmt.close();
					stmt = null;
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

			// Remove the event itself.
			super.RemoveFromDB();
		}
		finally
		{
			OTPServer.GetServer().GetDBAccess().UnlockEvents();
		}
	}

	
	@Override
	public void CommitToDB()
	{
		// If there is a table, proceed.
		String tableName = GetTableName();
		// Nothing is written for an empty table name; this class returns "otpevents".
		if (tableName.length() > 0)
		{
			try
			{
				// Global event lock for all adds, removes and gets.
				OTPServer.GetServer().GetDBAccess().LockEvents(true);

				// Check to see if the event is already in the DB.
				if (!InDB())
				{
					// For an object not known to be stored, the database is asked first, which
					// decides between the update and the insert below.
					CheckInDB();
				}

				// Create a statement object to run the query.
				Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

				// Remove the recurring exceptions (recurring info).
				stmt.execute(new StringBuilder("delete from recurexceptions where eventid = ").append(GetPrimaryKey()).append("").toString());

				// Remove all the linked attendees.
				stmt.execute(new StringBuilder("delete from eventattendees where eventid = ").append(GetPrimaryKey()).append("").toString());

				// Remove the links to contacts.
				stmt.execute(new StringBuilder("delete from linkedeventscontacts where eventid = ").append(GetPrimaryKey()).append("").toString());

				// Remove the palm sync status entries.
				stmt.execute(new StringBuilder("delete from palmsyncstatus where itemid = ").append(GetPrimaryKey()).append("").toString());

				// Remove the BB sync status entries.
				stmt.execute(new StringBuilder("delete from bbsyncinfo where itemid = ").append(GetPrimaryKey()).append("").toString());

				// Build the statements.
				String bDeleted;
				// Booleans are written as 1 or 0, and a missing keyword or label as id 0, matching
				// what SetContents reads back.
				if (m_eventDeleted)
		    		bDeleted = "1";
		    	else
		    		bDeleted = "0";

		    	String keywordID = "0";
		    	if (m_eventKeyword != null)
		    		keywordID = Integer.toString(m_eventKeyword.GetUniqueID());
		    	
		    	String labelID = "0";
		    	if (m_eventLabel != null)
		    		labelID = Integer.toString(m_eventLabel.GetUniqueID());

				// Encode the name.
				String nameString = OTPUtils.EncodeCharactersForSQL(m_eventName);
				// Without a legacy label, "None" and zero colours are stored.
				String oldlabelnameString = "None";
		    	int oldlabelRed = 0;
		    	int oldlabelGreen = 0;
		    	int oldlabelBlue = 0;
		    	if (m_oldEventLabel != null)
		    	{
		    		oldlabelnameString = OTPUtils.EncodeCharactersForSQL(m_oldEventLabel.GetLabelName());
		    		oldlabelRed = m_oldEventLabel.m_labelColorRed;
		    		oldlabelGreen = m_oldEventLabel.m_labelColorGreen;
		    		oldlabelBlue = m_oldEventLabel.m_labelColorBlue;
		    	}
		    	// The location is stored in the oldkeyword column.
		    	String oldkeywordString = m_eventLocation == null ? "None" : OTPUtils.EncodeCharactersForSQL(m_eventLocation);
		    	String usePersonLimits;
		    	if (m_usePersonLimits)
		    		usePersonLimits = "1";
		    	else
		    		usePersonLimits = "0";
		    	
		    	String useContactLimits;
		    	if (m_useContactLimits)
		    		useContactLimits = "1";
		    	else
		    		useContactLimits = "0";

		    	String webavailableString;
		    	if (this.m_bWebAvailable)
		    		webavailableString = "1";
		    	else
		    		webavailableString = "0";
		    	
				// Execute an update if the event is in the DB, and execute an insert if not.
				// Don't forget to be wary of quotes in the agenda text!
				if (InDB())
				{
					// Updates the existing row; every text value goes through
					// EncodeCharactersForSQL, and the id through GetPrimaryKey.
					stmt.executeUpdate(new StringBuilder("update ").append(GetOTPEventTableName()).append(" set name='").append(OTPUtils.EncodeCharactersForSQL(m_eventName)).append("', startDate=").append(Long.toString(m_eventStart.getTime())).append(", endDate=").append(Long.toString(m_eventEnd.getTime())).append(", createdDate=").append(Long.toString(m_eventCreated.getTime())).append(", modifiedDate=").append(Long.toString(m_eventModified.getTime())).append(", agenda='").append(OTPUtils.EncodeCharactersForSQL(m_eventAgenda)).append("', link='").append(OTPUtils.EncodeCharactersForSQL(m_eventLink)).append("', custom1='").append(OTPUtils.EncodeCharactersForSQL(m_Custom1)).append("', revision=").append(Integer.toString(m_eventRevision)).append(", version=").append(Integer.toString(m_eventVersion)).append(", actualtime=").append(Integer.toString(m_eventActualTime)).append(", private=").append(Integer.toString(m_eventPrivate)).append(", deleted=").append(bDeleted).append(", reconciled=").append(Short.toString(m_eventReconciled)).append(", custom2='").append(OTPUtils.EncodeCharactersForSQL(m_Custom2)).append("', oldlabelname='").append(oldlabelnameString).append("', oldlabelRed=").append(Integer.toString(oldlabelRed)).append(", oldlabelGreen=").append(Integer.toString(oldlabelGreen)).append(", oldlabelBlue=").append(Integer.toString(oldlabelBlue)).append(", oldkeyword='").append(oldkeywordString).append("', howoften=").append(Short.toString(m_eventRecurringInfo.m_HowOften)).append(", repeatuntil=").append(Long.toString(m_eventRecurringInfo.m_RepeatUntil.getTime())).append(", daily=").append(Integer.toString(m_eventRecurringInfo.m_DailyExceptions)).append(", weekly=").append(Integer.toString(m_eventRecurringInfo.m_WeeklyExceptions)).append(", monthly=").append(Integer.toString(m_eventRecurringInfo.m_MonthlyExceptions)).append(", frequency=").append(Integer.toString(m_eventRecurringInfo.m_Frequency)).append(", reftimezone='").append(m_eventRecurringInfo.m_refTimeZone).append("', creator=").append(m_eventCreator.GetPrimaryKey()).append(", modifiedby=").append(m_eventModifiedBy.GetPrimaryKey()).append(", keyword=").append(keywordID).append(", label=").append(labelID).append(", custom1name='").append(OTPUtils.EncodeCharactersForSQL(m_Custom1Name)).append("', usepersonlimits=").append(usePersonLimits).append(", minPersons=").append(Integer.toString(m_minPersons)).append(", maxPersons=").append(Integer.toString(m_maxPersons)).append(", usecontactlimits=").append(useContactLimits).append(", minContacts= ").append(Integer.toString(m_minContacts)).append(", maxContacts=").append(Integer.toString(m_maxContacts)).append(", webavailable=").append(webavailableString).append(" where id=").append(GetPrimaryKey()).toString());
				}
				else
				{
					// keyword id 0 and label id 0 is None
					stmt.execute(new StringBuilder("insert into ").append(GetOTPEventTableName()).append(" values (").append(GetPrimaryKey()).append(", '").append(nameString).append("', ").append(Long.toString(m_eventStart.getTime())).append(", ").append(Long.toString(m_eventEnd.getTime())).append(", ").append(Long.toString(m_eventCreated.getTime())).append(", ").append(Long.toString(m_eventModified.getTime())).append(", '").append(OTPUtils.EncodeCharactersForSQL(m_eventAgenda)).append("', '").append(OTPUtils.EncodeCharactersForSQL(m_eventLink)).append("', '").append(OTPUtils.EncodeCharactersForSQL(m_Custom1)).append("', ").append(Integer.toString(m_eventRevision)).append(", ").append(Integer.toString(m_eventVersion)).append(", ").append(Integer.toString(m_eventActualTime)).append(", ").append(Integer.toString(m_eventPrivate)).append(", ").append(bDeleted).append(", ").append(Short.toString(m_eventReconciled)).append(", '").append(OTPUtils.EncodeCharactersForSQL(m_Custom2)).append("', '").append(oldlabelnameString).append("', ").append(Integer.toString(oldlabelRed)).append(", ").append(Integer.toString(oldlabelGreen)).append(", ").append(Integer.toString(oldlabelBlue)).append(", '").append(oldkeywordString).append("', ").append(Short.toString(m_eventRecurringInfo.m_HowOften)).append(", ").append(Long.toString(m_eventRecurringInfo.m_RepeatUntil.getTime())).append(", ").append(Integer.toString(m_eventRecurringInfo.m_DailyExceptions)).append(", ").append(Integer.toString(m_eventRecurringInfo.m_WeeklyExceptions)).append(", ").append(Integer.toString(m_eventRecurringInfo.m_MonthlyExceptions)).append(", ").append(Integer.toString(m_eventRecurringInfo.m_Frequency)).append(", '").append(m_eventRecurringInfo.m_refTimeZone).append("', ").append(m_eventCreator.GetPrimaryKey()).append(", ").append(m_eventModifiedBy.GetPrimaryKey()).append(", ").append(keywordID).append(", ").append(labelID).append(", '").append(OTPUtils.EncodeCharactersForSQL(m_Custom1Name)).append("', ").append(usePersonLimits).append(", ").append(Integer.toString(m_minPersons)).append(", ").append(Integer.toString(m_maxPersons)).append(", ").append(useContactLimits).append(", ").append(Integer.toString(m_minContacts)).append(", ").append(Integer.toString(m_maxContacts)).append(", ").append(webavailableString).append(")").toString());
				}
				
				// Insert/update the recurring exceptions (recurring info) - one-to-many.
				Enumeration ne = m_eventRecurringInfo.m_exceptions.elements();
				// Child rows are inserted afresh after the deletions above. A duplicate raises
				// SQLException, which is logged and skipped, so each value is stored once.
				while (ne.hasMoreElements())
				{
					Date recurExcept = (Date)ne.nextElement();
					// Insert the exception.
					try
					{
						stmt.execute(new StringBuilder("insert into recurexceptions values (").append(GetPrimaryKey()).append(",").append(Long.toString(recurExcept.getTime())).append(")").toString());
					}
					catch(SQLException se)
					{
						OTPUtils.Log("Duplicate recurring exception in event, removing.", 1);
					}
				}
				
				// Insert/update the linked eventattendees - one-to-many.
				ne = m_eventAttendees.elements();
				// Attendees are linked by each user's primary key.
				while (ne.hasMoreElements())
				{
					OTPUser name = (OTPUser)ne.nextElement();
					// Insert the user.
					try
					{
						stmt.execute(new StringBuilder("insert into eventattendees values (").append(GetPrimaryKey()).append(",").append(name.GetPrimaryKey()).append(")").toString());
					}
					catch(SQLException se)
					{
						OTPUtils.Log("Duplicate attendee in event, removing.", 1);
					}
				}
				
				// Insert/update the linked contacts - one-to-many.
				ne = m_eventContacts.elements();
				while (ne.hasMoreElements())
				{
					String contactid = (String)ne.nextElement();
					// Insert the contact.
					try
					{
						// Contact ids are SQL-encoded and quoted, because they are strings.
						stmt.execute(new StringBuilder("insert into linkedeventscontacts values (").append(GetPrimaryKey()).append(",'").append(OTPUtils.EncodeCharactersForSQL(contactid)).append("')").toString());
					}
					catch(SQLException se)
					{
						OTPUtils.Log("Duplicate link to contact in event, removing.", 1);
					}
				}
				
				// Insert/update the palm sync status entries - one-to-many.
				ne = m_palmSyncStatusList.elements();
				// Palm statuses and BlackBerry records commit themselves; a failure is logged and
				// the rest continue.
				while (ne.hasMoreElements())
				{
					// Get the palm sync status object.
					PalmSyncStatus status = (PalmSyncStatus)ne.nextElement();
					// Commit the status entry.
					try
					{
						status.CommitToDB();
					}
					catch(Exception se)
					{
						OTPUtils.Log("Duplicate palm sync status for event, removing.", 1);
					}
				}
				
				// Insert/update the bb sync status entries - one-to-many.
				Enumeration<BBSyncInfo> ne4 = m_bbSyncInfoList.elements();
				while (ne4.hasMoreElements())
				{
					// Get the BB sync info object.
					BBSyncInfo info = ne4.nextElement();
					// Insert the info entry.
					try
					{
						info.CommitToDB();
					}
					catch(Exception se)
					{
						OTPUtils.Log("Duplicate bb sync info for event, removing.", 1);
					}
				}

				// Close the statement.
				stmt.close();
				// The event is marked as stored once all writes finish. If an exception occurs
				// first, it is printed instead and the flag stays as it was.
				stmt = null;

				// Flag that it's in the DB now.
				SetInDB(true);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// Unlock all database events
				OTPServer.GetServer().GetDBAccess().UnlockEvents();
			}
		}
	}
}
