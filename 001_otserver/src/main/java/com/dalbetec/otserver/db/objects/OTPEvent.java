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

	private String m_eventName;
	private String m_eventLocation;
	private OTPKeyword m_eventKeyword;
	private String m_eventID;
	private String m_eventAgenda;
	private String m_eventLink;
	private String m_Custom1;
	private String m_Custom1Name;
	private String m_Custom2;
	private OTPUser m_eventCreator;
	private OTPUser m_eventModifiedBy;
	private EventLabel m_oldEventLabel;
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
	private Vector<BBSyncInfo> m_bbSyncInfoList;

	//working values
	private String m_startDate = null;
	private String m_startTime = null;
	private String m_endDate = null;
	private String m_endTime = null;
	private String m_reminderDate = null;
	private String m_reminderTime = null;
	public OTPAlarm m_myAlarm = null;

	// event reconcile status
	public static final short kReconciled = 0;
	public static final short kChanged = 1;
	public static final short kDeleted = 2;
	public static final short kCreated = 3;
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
	public static final int kOSChanged = 1;
	public static final int kOSDeleted = 2;

	// creates a new event
	public OTPEvent()
	{
		// The value passed to DBObject is the same in both constructors.
		super(3);
		InitFields();
	}

	// creates a new event with some default stuff
	// attendees are given as user@server
	public OTPEvent(long startDate, long endDate, Vector<String> attendeeList, RecurringInfo recurring)
	{
		super(3);
		InitFields();
		m_eventStart = OTPUtils.DateFromClientTime(startDate);
		m_eventEnd = OTPUtils.DateFromClientTime(endDate);
		m_eventRecurringInfo = recurring;
		m_eventAttendees = new Vector<OTPUser>();
		Enumeration fe = attendeeList.elements();
		while (fe.hasMoreElements())
		{
			// Each attendee is split at the first "@": "ann@main" gives user "ann" and server
			// "main". A name without "@" makes indexOf return -1 and substring throws.
			String testPath = (String)fe.nextElement();
			int sepIndex = testPath.indexOf("@");
			String userName = testPath.substring(0, sepIndex);
			String serverName = testPath.substring(sepIndex + 1);
			OTPUser foundUser = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(userName, serverName);
            // Attendees that can't be found on their server are left out, so the list can be
            // shorter than attendeeList.
            if (foundUser != null)
            {
                m_eventAttendees.addElement(foundUser);
            }
		}
	}

	// inits the fields
	public void InitFields()
	{
		// Every field is given a non-null value here except the keyword, the labels and the event
		// id, which stay null until set.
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
		m_eventCreator = new OTPUser();
		m_eventModifiedBy = new OTPUser();
		m_eventPrivate = 0;
		m_eventRevision = 0;
		// A new event starts as created, not reconciled, until a sync or save changes the state.
		m_eventReconciled = kCreated;
		m_eventActualTime = 0;
		m_eventDeleted = false;
		m_eventSignInOut = false;;
		m_eventLabel = null;
		m_oldEventLabel = null;
		m_eventAttendees = new Vector<OTPUser>();
		m_usePersonLimits = false;
		m_minPersons = 0;
		// 999 acts as the open upper limit when limits are off.
		m_maxPersons = 999;
		m_eventContacts = new Vector<String>();
		m_useContactLimits = false;
		m_minContacts = 0;
		m_maxContacts = 999;
		m_eventRecurringInfo = new RecurringInfo();
		m_eventGMTContext = kDTGMT;
		m_bWebAvailable = false;
		m_palmSyncStatusList = new Vector<PalmSyncStatus>();
		m_bbSyncInfoList = new Vector<BBSyncInfo>();
	}

	// initializes a new event id
	public void InitID()
	{
		// Keeps drawing GUIDs until one matches no stored event. Each try is a database lookup,
		// and the loop ends only when a free id is found.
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
		// Copies the content but not the id, dates, revision, reconcile state, recurrence or sync
		// lists, so the copy can be saved as a separate event. The location is not copied either.
		m_eventName = new String(other.m_eventName);
		// The keyword, label and users are shared references, not copies.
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
		// The new event gets this event's id, so it stands for one occurrence of the same stored
		// event rather than a new one.
		OTPEvent newEvent = new OTPEvent();
		// Only the start and end come from the occurrence. Everything else is taken from this
		// event.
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
		// The attendee and contact vectors and the recurring info are shared, not copied, so
		// changing them through the occurrence also changes this event.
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
		// Only the force-mobile-sync state is cleared here. Any other state is left as it is.
		if (m_eventReconciled == kChangedForceMobileSync)
		{
			Enumeration<BBSyncInfo> e = m_bbSyncInfoList.elements();
			boolean bAllSynced = true;
			// Stops at the first device that has not synced. An empty list counts as all synced,
			// so the event becomes reconciled at once.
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
		// Returns the text "None" when there is no keyword. GetEmailText tests for that text to
		// leave the keyword line out.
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
		// Returns "None" when there is no label. GetEmailText relies on that value.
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
		// A repeat type of 0 means the event does not repeat.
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
		// True only when limits are on and the contact count equals the maximum exactly; a count
		// above the maximum gives false.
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
		// For a repeating event, the range runs to the end of the last repeat, see
		// GetEventLastTime.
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
		Date lastEventDate = GetEventEnd();
		// For a repeating event, the repeat-until date plus the run time gives the end. For
		// example, repeat-until at 10:00 with a run time of 3600 seconds ends at 11:00.
		if (m_eventRecurringInfo.DoesRepeat())
		{
			// m_eventActualTime * 1000 is computed as an int before it is widened to long. It
			// overflows above about 2147483 seconds, roughly 24.8 days.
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
		// Any non-zero value counts as private.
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
		clientDateFormat.setTimeZone(zone);
		//format for the event time and its timezone
		SimpleDateFormat clientTimeFormat = new SimpleDateFormat("hh:mm a zzz");
		clientTimeFormat.setTimeZone(zone);
		//get date out of the event
		String dateString = clientDateFormat.format(GetEventStart());
		//get time out of the event
		String timeString = clientTimeFormat.format(GetEventStart());
		String emailText = "";
		//get the confirmation email text template
		String filename = "";
		// Action 0 picks the scheduled template; any other action picks the changed template.
		if (nAction == kOSScheduled)
			filename = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedEventEmailTextFilename();
		else
			filename = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedEventChangedEmailTextFilename();
		if (!filename.isEmpty())
		{
			//get the working dir for where the confirmation email text templates are
			String emailTextFile = System.getProperty("user.dir") + "/OnlineSched/" +
				filename;
			File textFile = new File(emailTextFile);
			//if the file exists then parse through it, otherwise generate the default text
			if (textFile.exists() == true)
			{
				try
				{
					emailText = OTPUtils.StringFromFile(textFile);
					//if the the string found in the text template file is not empty, the parse through it
					if (!emailText.isEmpty())
					{
						// These tests compare against the reconcile constants kChanged and
						// kDeleted, which have the same values 1 and 2 as kOSChanged and
						// kOSDeleted. For action 0 the |[eventchangedcancelled]| token is left in
						// place.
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
						// "Enter Name" is treated as an unnamed field and replaced by "Custom 1".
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
					// Any failure while reading or filling the template is logged. The text may
					// then be empty, or only partly filled if a replacement failed part way, and
					// only empty text falls back to the default below.
					OTPUtils.Log("Error creating appointment email content from file: " + e.getMessage() + ", using default.", 11);
					OTPServer.GetServer().SetMsg("Error creating appointment email content from file: " + e.getMessage());
				}
			}
		}
		// fall back to the default text
		if (emailText.isEmpty())
		{
			emailText = "Your appointment with " + companyname;
			if (nAction == kOSScheduled)
			{
				// Lines are separated by a bare "\r", not "\r\n".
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
			// The label and keyword lines are left out when the getters return "None".
			if (!GetEventLabelName().equals("None"))
				emailText += "\r" + OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedLabelName() + ": " + GetEventLabelName();
			if (!GetEventKeyword().equals("None"))
				emailText += "\r" + OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedKeywordName() + ": " + GetEventKeyword();
			emailText += "\r" + "With: " + GetAttendeesString();
			//custom1
			OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1, (short) 1);
			// A custom field line is added only when the field is named and the event has a value
			// for it.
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
			emailText += "\r\r" + "Thank you,\r" + companyname;
		}
		return emailText;
	}

}
