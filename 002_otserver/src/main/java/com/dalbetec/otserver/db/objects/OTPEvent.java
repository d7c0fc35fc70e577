/*
 * Holds one calendar event in memory and converts it between the local database tables, an XML
 * form, a binary client message stream, handheld sync records, and delimited import/export text.
 * Each loader (SetContents from a ResultSet, the SetEventContents overloads, ReadAsNeoObject,
 * ImportEventData) fills the same private fields, and each writer (CommitToDB, GetEventContents,
 * WriteAsNeoObject, WriteAsOEMObject, ExportEventData) reads them back out, so field layouts on
 * paired paths must stay in step. Recurrence rules, repeat-until and exception dates live in a
 * shared RecurringInfo that supplies occurrences and is rewritten in place by the date-repair
 * methods. Users, keywords, labels, contacts, alarms and permission slips are resolved through the
 * OTPServer singleton. Database work runs under the server's event lock, and per-user handheld
 * sync state is kept in a PalmSyncStatus list that Modified resets and Synched refreshes.
 */
package com.dalbetec.otserver.db.objects;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.EventLabel;
import com.dalbetec.otserver.db.support.EventSearchParams;
import com.dalbetec.otserver.db.support.GUID;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.PalmSyncStatus;
import com.dalbetec.otserver.db.support.PalmSyncUser;
import com.dalbetec.otserver.db.support.RecurringInfo;
import com.dalbetec.otserver.db.support.XMLElement;
import com.dalbetec.otserver.db.support.XMLString;
import com.dalbetec.otserver.utils.OTPUtils;
import com.syncbuilder.storage.RecordID;
import com.syncbuilder.storage.appointment.Record;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Implements raw Comparable; both compareTo overloads order events only by their start date, so
 * sorted collections of events come out in start-time order.
 */
public class OTPEvent  extends DBObject implements Comparable
{

	  /**
	   * Recurrence data for the event; FixDates, ConvertDates, UserTimeZoneChanged and
	   * ImportEventData reach into its m_RepeatUntil, m_exceptions and m_refTimeZone directly
	   * instead of going through methods.
	   */
	  private RecurringInfo m_eventRecurringInfo;
	  /**
	   * Start of the first occurrence; stored in the database as Date.getTime() milliseconds and
	   * used as the sole ordering key in compareTo.
	   */
	  private Date m_eventStart;
	  /**
	   * End of the first occurrence; GetEventFirstRange pairs it with the start, while
	   * GetEventLastTime swaps in the repeat-until date for repeating events.
	   */
	  private Date m_eventEnd;
	  private Date m_eventCreated;
	  private Date m_eventModified;
	  private String m_eventName;
	  private String m_eventLocation;
	  /**
	   * Null means no keyword; GetEventKeyword reports that case as "None" and CommitToDB stores
	   * keyword id 0, which SetContents maps back to null.
	   */
	  private OTPKeyword m_eventKeyword;
	  /**
	   * Unique identifier string; InitFields leaves it null, so InitID or one of the loaders must
	   * set it before GetPrimaryKey, CommitToDB or any lookup by id is used.
	   */
	  private String m_eventID;
	  private String m_eventAgenda;
	  private String m_eventLink;
	  private String m_Custom1;
	  /**
	   * Name paired with m_Custom1; SetContents only reads it back when the database version is
	   * above 9.
	   */
	  private String m_Custom1Name;
	  private String m_Custom2;
	  private OTPUser m_eventCreator;
	  private OTPUser m_eventModifiedBy;
	  /**
	   * Label kept as a name plus red/green/blue values and persisted in the oldlabel columns,
	   * unlike m_eventLabel, which is saved only by its unique id.
	   */
	  private EventLabel m_oldEventLabel;
	  /**
	   * Null means no label; GetEventLabelName then returns "None" and CommitToDB stores label id
	   * 0.
	   */
	  private OTPLabel m_eventLabel;
	  /**
	   * Attendee users; the XML and stream loaders skip a user whose path name already appears
	   * (case-insensitive) through ContainsAttendees.
	   */
	  private Vector<OTPUser> m_eventAttendees;
	  /**
	   * Contact unique-id strings, not contact objects; every reader resolves them through
	   * OTPServer.GetContact and silently skips ids that no longer resolve.
	   */
	  private Vector<String> m_eventContacts;
	  /**
	   * Revision counter; UserNameChanged bumps it by one when anything in the event was
	   * rewritten.
	   */
	  private int m_eventRevision;
	  private int m_eventVersion;
	  /**
	   * Duration in seconds; SetEventContents recomputes it from end minus start, and the display
	   * XML writes it divided by 60 as minutes.
	   */
	  private int m_eventActualTime;
	  /**
	   * Context code written to and read from XML; InitFields and ReadAsNeoObject both force it to
	   * the value of kDTGMT.
	   */
	  private int m_eventGMTContext;
	  /**
	   * Privacy flag stored as an int; any nonzero value counts as private in IsPrivate and in the
	   * search permission checks.
	   */
	  private int m_eventPrivate;
	  private boolean m_eventDeleted;
	  private boolean m_eventSignInOut;
	  /**
	   * Sync state holding one of kReconciled, kChanged, kDeleted or kCreated; InitFields starts
	   * at kCreated and Modified moves it to kChanged.
	   */
	  private short m_eventReconciled;
	  /**
	   * Per-user handheld sync records; CommitToDB deletes and rewrites their rows each time the
	   * event is saved.
	   */
	  private Vector<PalmSyncStatus> m_palmSyncStatusList;
	  /**
	   * Staging strings for ImportEventData, which receives a date and its time as separate
	   * columns and only parses once both halves of a pair have arrived.
	   */
	  private String m_startDate = null;
	  private String m_startTime = null;
	  private String m_endDate = null;
	  private String m_endTime = null;
	  private String m_reminderDate = null;
	  private String m_reminderTime = null;
	  
	  /**
	   * Reminder built by ImportEventData when the reminder column is "TRUE"; later date, time and
	   * organizer columns keep it updated.
	   */
	  public OTPAlarm m_myAlarm = null;
	  /**
	   * Values for m_eventReconciled; Reconciled() is true only for kReconciled.
	   */
	  public static final short kReconciled = 0;
	  public static final short kChanged = 1;
	  public static final short kDeleted = 2;
	  public static final short kCreated = 3;
	  private static final int kDTGMT = 2;
	  /**
	   * Fixed name field width; the stream reader and writer pass the same literal 256 instead of
	   * this constant.
	   */
	  private static final int kEventNameLength = 256;
	  public static final int kUniqueIDLength = 255;
	  /**
	   * Written as the first int of every WriteAsNeoObject record; ReadAsNeoObject reads that slot
	   * and discards it.
	   */
	  public static final int kEventMessageVersion = 8943;
	  /**
	   * Current event format version; InitFields and SetCurrentVersion both assign this value, and
	   * ConvertDates treats versions below 7 as needing DST adjustment.
	   */
	  public static final int kEventVersion = 9;
	  /**
	   * Column indexes for ImportEventData: each value equals the switch case that handles that
	   * column, from 0 for the subject up to 15 for the private flag.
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
	  


	  /**
	   * Creates an event with InitFields defaults; the id stays null until InitID or a loader sets
	   * it.
	   */
	  public OTPEvent()
	  {
	    super(3);
	    InitFields();
	  }

	  /**
	   * Builds an event from client-time longs and "user@server" strings split at the first '@',
	   * e.g. "ann@main" gives user "ann" on server "main"; a string with no '@' makes substring
	   * throw, and users the database cannot find are dropped.
	   */
	  public OTPEvent(long startDate, long endDate, Vector<String> attendeeList, RecurringInfo recurring)
	  {
	    super(3);
	    InitFields();
	    this.m_eventStart = OTPUtils.DateFromClientTime(startDate);
	    this.m_eventEnd = OTPUtils.DateFromClientTime(endDate);
	    this.m_eventRecurringInfo = recurring;
	    this.m_eventAttendees = new Vector<OTPUser>();
	    Enumeration fe = attendeeList.elements();
	    while (fe.hasMoreElements())
	    {
	      String testPath = (String)fe.nextElement();
	      int sepIndex = testPath.indexOf("@");
	      String userName = testPath.substring(0, sepIndex);
	      String serverName = testPath.substring(sepIndex + 1);
	
	      OTPUser foundUser = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(userName, serverName);
	      if (foundUser != null)
	        this.m_eventAttendees.addElement(foundUser);
	    }
	  }

	  /**
	   * Wraps the raw stream in an OTPMessage and reads one stream record; any exception is logged
	   * and swallowed and the boolean from ReadAsNeoObject is ignored, so a failed read leaves a
	   * partly filled event.
	   */
	  public OTPEvent(DataInputStream importStream)
	  {
	    super(3);
	    InitFields();
	    try
	    {
	      OTPMessage dummyMsg = new OTPMessage(importStream, true);
	      ReadAsNeoObject(dummyMsg);
	    } catch (Exception e) {
	      OTPUtils.LogException(e);
	    }
	  }

	  /**
	   * Resets every field to its empty default and is called by each constructor, so a newly
	   * added field needs its default here; strings become empty rather than null so later
	   * length() and equals() calls do not fail.
	   */
	  public void InitFields()
	  {
	    this.m_eventVersion = 9;
	    this.m_eventStart = new Date();
	    this.m_eventEnd = new Date();
	    this.m_eventCreated = new Date();
	    this.m_eventModified = new Date();
	    this.m_eventName = new String();
	    this.m_eventLocation = new String();
	    this.m_eventKeyword = null;
	    this.m_eventAgenda = new String();
	    this.m_Custom1 = new String();
	    this.m_Custom1Name = new String();
	    this.m_Custom2 = new String();
	    this.m_eventLink = new String();
	    this.m_eventCreator = new OTPUser();
	    this.m_eventModifiedBy = new OTPUser();
	    this.m_eventPrivate = 0;
	    this.m_eventRevision = 0;
	    this.m_eventReconciled = 3;
	    this.m_eventActualTime = 0;
	    this.m_eventDeleted = false;
	    this.m_eventSignInOut = false;
	    this.m_eventLabel = null;
	    this.m_oldEventLabel = null;
	    this.m_eventAttendees = new Vector<OTPUser>();
	    this.m_eventContacts = new Vector<String>();
	    this.m_eventRecurringInfo = new RecurringInfo();
	    this.m_eventGMTContext = 2;
	    this.m_palmSyncStatusList = new Vector<PalmSyncStatus>();
	  }

	  /**
	   * Keeps generating GUIDs until the database has no event with that id, so the loop ends on
	   * the first unused value.
	   */
	  public void InitID()
	  {
	    boolean bFound = true;
	    GUID id = null;
	    while (bFound)
	    {
	      id = new GUID();
	      if (OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(id.GetGUID()) == null)
	        bFound = false;
	    }
	    this.m_eventID = id.GetGUID();
	  }
	  
	
	  /**
	   * Copies descriptive content only: times, id, revision, recurrence, location, modifier and
	   * sync state are left alone. Strings and the two vectors are copied, but the users, keyword
	   * and label inside are shared with the source event.
	   */
	  public void CopyFromEvent(OTPEvent other)
	  {
		    this.m_eventName = new String(other.m_eventName);
		    this.m_eventKeyword = other.m_eventKeyword;
		    this.m_eventAgenda = new String(other.m_eventAgenda);
		    this.m_Custom1 = new String(other.m_Custom1);
		    this.m_Custom1Name = new String(other.m_Custom1Name);
		    this.m_Custom2 = new String(other.m_Custom2);
		    this.m_eventLink = new String(other.m_eventLink);
		    this.m_eventCreator = other.m_eventCreator;
		    this.m_eventPrivate = other.m_eventPrivate;
		    this.m_eventActualTime = other.m_eventActualTime;
		    this.m_eventLabel = other.m_eventLabel;
		    this.m_eventAttendees = new Vector<OTPUser>(other.m_eventAttendees);
		    this.m_eventContacts = new Vector<String>(other.m_eventContacts);
		  }

		  /**
		   * Returns a new event for a single occurrence, with fresh Date copies of the occurrence
		   * start and end. Every other field is assigned by reference, so the attendee and contact
		   * vectors and the RecurringInfo are shared with this event and changing them on either
		   * side changes both; location, the old label, version and sync list keep InitFields
		   * defaults.
		   */
		  public OTPEvent ChangeEventToOccurance(EventOccurance occurance)
		  {
		    OTPEvent newEvent = new OTPEvent();
		    newEvent.m_eventStart = new Date(occurance.GetStartDate().getTime());
		    newEvent.m_eventEnd = new Date(occurance.GetEndDate().getTime());
		    newEvent.m_eventCreated = this.m_eventCreated;
		    newEvent.m_eventModified = this.m_eventModified;
		    newEvent.m_eventName = this.m_eventName;
		    newEvent.m_eventKeyword = this.m_eventKeyword;
		    newEvent.m_eventID = this.m_eventID;
		    newEvent.m_eventAgenda = this.m_eventAgenda;
		    newEvent.m_Custom1 = this.m_Custom1;
		    newEvent.m_Custom1Name = this.m_Custom1Name;
		    newEvent.m_Custom2 = this.m_Custom2;
		    newEvent.m_eventLink = this.m_eventLink;
		    newEvent.m_eventCreator = this.m_eventCreator;
		    newEvent.m_eventModifiedBy = this.m_eventModifiedBy;
		    newEvent.m_eventPrivate = this.m_eventPrivate;
		    newEvent.m_eventRevision = this.m_eventRevision;
		    newEvent.m_eventReconciled = this.m_eventReconciled;
		    newEvent.m_eventActualTime = this.m_eventActualTime;
		    newEvent.m_eventDeleted = this.m_eventDeleted;
		    newEvent.m_eventSignInOut = this.m_eventSignInOut;
		    newEvent.m_eventLabel = this.m_eventLabel;
		    newEvent.m_eventAttendees = this.m_eventAttendees;
		    newEvent.m_eventContacts = this.m_eventContacts;
		    newEvent.m_eventRecurringInfo = this.m_eventRecurringInfo;
		    newEvent.m_eventGMTContext = this.m_eventGMTContext;

		    return newEvent;
		  }

		  public String GetEventID()
		  {
		    return this.m_eventID;
		  }
		  public void SetEventID(String id)
		  {
		    this.m_eventID = id;
		  }

		  public boolean Reconciled()
		  {
		    if (this.m_eventReconciled == 0)
		      return true;
		    return false;
		  }

		  public void SetReconciled(short nReconciled)
		  {
		    this.m_eventReconciled = nReconciled;
		  }

		  /**
		   * For a repeating event the last moment is the repeat-until date rather than the first
		   * occurrence's end; GetEventRange uses this as its upper bound.
		   */
		  public Date GetEventLastTime()
		  {
		    Date lastEventDate = GetEventEnd();
		    if (this.m_eventRecurringInfo.DoesRepeat())
		      lastEventDate = this.m_eventRecurringInfo.GetRepeatUntil();
		    return lastEventDate;
		  }

		  public String GetEventName()
		  {
		    return this.m_eventName;
		  }
		  public void SetEventName(String newName) {
		    this.m_eventName = newName;
		  }

		  public String GetEventLocation() {
		    return this.m_eventLocation;
		  }
		  public void ClearEventLocation() {
		    this.m_eventLocation = new String();
		  }

		  public EventLabel GetOldEventLabel() {
		    return this.m_oldEventLabel;
		  }
		  public void ClearOldEventLabel() {
		    this.m_oldEventLabel = null;
		  }

		  /**
		   * Returns "None" instead of null so export and display code can write the value
		   * directly.
		   */
		  public String GetEventKeyword()
		  {
		    if (this.m_eventKeyword != null)
		      return this.m_eventKeyword.GetName();
		    return "None";
		  }
		  public void SetEventKeyword(OTPKeyword keyword) {
		    this.m_eventKeyword = keyword;
		  }
		  public void ClearKeyword() {
		    this.m_eventKeyword = null;
		  }

		  public String GetEventLabelName()
		  {
		    if (this.m_eventLabel != null)
		      return this.m_eventLabel.GetName();
		    return "None";
		  }
		  public void SetEventLabel(OTPLabel label) {
		    this.m_eventLabel = label;
		  }
		  public void ClearLabel() {
		    this.m_eventLabel = null;
		  }

		  public String GetEventAgenda()
		  {
		    return this.m_eventAgenda;
		  }
		  public void SetEventAgenda(String newAgenda) {
		    this.m_eventAgenda = newAgenda;
		  }

		  public String GetEventLink()
		  {
		    return this.m_eventLink;
		  }
		  public void SetEventLink(String newLink) {
		    this.m_eventLink = newLink;
		  }

		  public String GetCustom1() {
		    return this.m_Custom1;
		  }
		  public void SetCustom1(String sCustom1) {
		    this.m_Custom1 = sCustom1;
		  }
		  public String GetCustom2() {
		    return this.m_Custom2;
		  }
		  public void SetCustom2(String sCustom2) {
		    this.m_Custom2 = sCustom2;
		  }
		  public int GetRevision() {
		    return this.m_eventRevision;
		  }
		  public void SetRevision(int newRevision) {
		    this.m_eventRevision = newRevision;
		  }
		  public void SetCurrentVersion() {
		    this.m_eventVersion = 9;
		  }
		  public int GetActualTime() {
		    return this.m_eventActualTime;
		  }
		  public void SetActualTime(int seconds) {
		    this.m_eventActualTime = seconds;
		  }

		  /**
		   * Tests the repeat frequency field directly rather than calling
		   * RecurringInfo.DoesRepeat, which GetEventLastTime and TimesIntersect use.
		   */
		  public boolean DoesRepeat()
		  {
		    if (this.m_eventRecurringInfo.m_HowOften != 0)
		      return true;
		    return false;
		  }
		  public RecurringInfo GetRecurringInfo() {
		    return this.m_eventRecurringInfo;
		  }
		  public void SetRecurringInfo(RecurringInfo newInfo) {
		    this.m_eventRecurringInfo = newInfo;
		  }

		  /**
		   * Adds without a duplicate check; CommitToDB logs and skips any duplicate exception row
		   * the database rejects.
		   */
		  public void AddException(Date exceptDate) {
		    this.m_eventRecurringInfo.m_exceptions.add(exceptDate);
		  }

		  /**
		   * Vector.remove(Object) removes only the first exception whose Date equals the argument.
		   */
		  public void RemoveException(Date exceptDate) {
		    this.m_eventRecurringInfo.m_exceptions.remove(exceptDate);
		  }

		  public String GetRecurringInfoWithTabs()
		  {
		    return this.m_eventRecurringInfo.GetWithTabs();
		  }

		  public Vector<String> GetContacts() {
		    return this.m_eventContacts;
		  }

		  /**
		   * Spans from the first start to GetEventLastTime, so it covers every occurrence of a
		   * repeating event.
		   */
		  public DateRange GetEventRange()
		  {
		    return new DateRange(this.m_eventStart, GetEventLastTime());
		  }

		  /**
		   * Covers only the first occurrence; the occurrence search and TimesIntersect use it as
		   * the template that recurrence repeats.
		   */
		  public DateRange GetEventFirstRange() {
		    return new DateRange(this.m_eventStart, this.m_eventEnd);
		  }
		  public Date GetEventStart() {
		    return this.m_eventStart;
		  }
		  public void SetEventStart(Date newStart) {
		    this.m_eventStart = newStart;
		  }
		  public Date GetEventEnd() {
		    return this.m_eventEnd;
		  }
		  public void SetEventEnd(Date newEnd) {
		    this.m_eventEnd = newEnd;
		  }
		  public OTPUser GetEventCreator() {
		    return this.m_eventCreator;
		  }
		  public void SetEventCreator(OTPUser creator) {
		    this.m_eventCreator = creator;
		  }
		  public OTPUser GetEventModifiedBy() {
		    return this.m_eventModifiedBy;
		  }
		  public void SetEventModifiedBy(OTPUser modifier) {
		    this.m_eventModifiedBy = modifier;
		  }
		  public void SetModifiedDate(Date modDate) {
		    this.m_eventModified = modDate;
		  }

		  public Vector<OTPUser> GetEventAttendees()
		  {
		    return this.m_eventAttendees;
		  }

		  public void SetEventAttendees(Vector<OTPUser> attendees)
		  {
		    this.m_eventAttendees = attendees;
		  }

		  public boolean IsPrivate() {
		    if (this.m_eventPrivate != 0)
		      return true;
		    return false;
		  }

		  public void SetPrivate(int bPrivate) {
		    this.m_eventPrivate = bPrivate;
		  }

		  /**
		   * Builds the plain-text notice sent when an event changes, with sections joined by
		   * "\r\r" and dates printed as "hh:mm a MM/dd/yyyy" in the given zone. Optional sections
		   * (keyword, label, contacts, link, custom fields, agenda) appear only when non-empty.
		   */
		  public String GetMessage(String action, TimeZone tz)
		  {
		    SimpleDateFormat myFormat = new SimpleDateFormat("hh:mm a MM/dd/yyyy");
		    myFormat.setTimeZone(tz);
		    String durString = "";
		    int nDuration = this.m_eventActualTime;
		    // Splits m_eventActualTime into days, hours and minutes; leftover seconds are dropped.
		    // Example: 93780 s gives 1 day, 7380 s left, then 2 hours, 180 s left, then 3 minutes.
		    int nDays = nDuration / 86400;
		    if (nDays > 0)
		      nDuration -= nDays * 86400;
		    int nHours = nDuration / 3600;
		    if (nHours > 0)
		      nDuration -= nHours * 3600;
		    int nMinutes = nDuration / 60;
		    if (nDays > 0)
		      durString = new StringBuilder(String.valueOf(Integer.toString(nDays))).append(nDays > 1 ? " days " : " day ").toString();
		    if (nHours > 0) {
		      // "and " goes before the hours only when days are present and no minutes follow;
		      // 90000 s renders as "1 day and 1 hour ".
		      if ((nDays > 0) && (nMinutes == 0))
		        durString = new StringBuilder(String.valueOf(durString)).append("and ").toString();
		      durString = new StringBuilder(String.valueOf(durString)).append(Integer.toString(nHours)).append(nHours > 1 ? " hours " : " hour ").toString();
		    }
		    // When minutes follow a day or hour part, "and " goes before the minutes instead, so
		    // only one "and" ever appears.
		    if (nMinutes > 0) {
		      if ((nDays > 0) || (nHours > 0))
		        durString = new StringBuilder(String.valueOf(durString)).append("and ").toString();
		      durString = new StringBuilder(String.valueOf(durString)).append(Integer.toString(nMinutes)).append(nMinutes > 1 ? " minutes " : " minute ").toString();
		    }

		    StringBuffer attendeesString = new StringBuffer();
		    Enumeration ea = this.m_eventAttendees.elements();
		    while (ea.hasMoreElements()) {
		      OTPUser user = (OTPUser)ea.nextElement();
		      if (attendeesString.length() > 0)
		        attendeesString.append(", ");
		      attendeesString.append(user.GetUserName());
		    }

		    String label = this.m_eventLabel == null ? "" : this.m_eventLabel.GetName();

		    String keyword = this.m_eventKeyword == null ? "" : this.m_eventKeyword.GetName();
		    String newMessage = new StringBuilder(String.valueOf(this.m_eventModifiedBy.GetUserName())).append(" has ").append(action).append(" the event \"").append(this.m_eventName).append(".\"\r\r").append("The event starts at ").append(myFormat.format(this.m_eventStart)).append(" and continues for ").append(durString).append("until ").append(myFormat.format(this.m_eventEnd)).append(".").append("\r\r").append("Attendees/Resources: ").append(attendeesString.toString()).toString();

		    if (keyword.length() > 0) {
		      newMessage = new StringBuilder(String.valueOf(newMessage)).append("\r\r").append("Keyword: ").append(keyword).toString();
		    }
		    if (label.length() > 0) {
		      newMessage = new StringBuilder(String.valueOf(newMessage)).append("\r\r").append("Label: ").append(label).toString();
		    }
		    // Contacts that no longer resolve are skipped; bFirst keeps the separator off the
		    // first name actually written.
		    if (this.m_eventContacts.size() > 0) {
		      newMessage = new StringBuilder(String.valueOf(newMessage)).append("\r\rContacts Included: ").toString();
		      boolean bFirst = true;
		      Enumeration ne = this.m_eventContacts.elements();
		      while (ne.hasMoreElements()) {
		        String contactID = (String)ne.nextElement();
		        OTPContact contact = OTPServer.GetServer().GetContact(contactID);
		        if (contact != null) {
		          if (!bFirst)
		            newMessage = new StringBuilder(String.valueOf(newMessage)).append(", ").toString();
		          newMessage = new StringBuilder(String.valueOf(newMessage)).append(contact.GetName()).toString();
		          bFirst = false;
		        }
		      }
		    }
		    if (this.m_eventLink.length() > 0) {
		      newMessage = new StringBuilder(String.valueOf(newMessage)).append("\r\r").append("Web Link: ").append(this.m_eventLink).toString();
		    }
		    // Custom values are printed under the configured field name, and only when that field
		    // exists and has been given a name other than "Enter Name".
		    if (this.m_Custom1.length() > 0) {
		      OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1, (short)1);
		      if ((field != null) && (!field.GetName().equals("Enter Name"))) {
		        newMessage = new StringBuilder(String.valueOf(newMessage)).append("\r\r").append(field.GetName()).append(": ").append(this.m_Custom1).toString();
		      }
		    }
		    if (this.m_Custom2.length() > 0) {
		      OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2, (short)1);
		      if ((field != null) && (!field.GetName().equals("Enter Name"))) {
		        newMessage = new StringBuilder(String.valueOf(newMessage)).append("\r\r").append(field.GetName()).append(": ").append(this.m_Custom2).toString();
		      }
		    }
		    if (this.m_eventAgenda.length() > 0) {
		      newMessage = new StringBuilder(String.valueOf(newMessage)).append("\r\rAgenda/Notes: ").append(this.m_eventAgenda).toString();
		    }
		    return newMessage;
	  }

	  /**
	   * Lists attendee user names except the user who last modified the event, comparing names
	   * only (not servers).
	   */
	  public String GetMessageRecipients()
	  {
	    StringBuffer attendeesString = new StringBuffer();
	    Enumeration ea = this.m_eventAttendees.elements();
	    while (ea.hasMoreElements()) {
	      OTPUser user = (OTPUser)ea.nextElement();
	      if (!user.GetUserName().equals(this.m_eventModifiedBy.GetUserName())) {
	        if (attendeesString.length() > 0)
	          attendeesString.append(", ");
	        attendeesString.append(user.GetUserName());
	      }
	    }
	    return attendeesString.toString();
	  }

	  /**
	   * Names of linked contacts that resolve and have a non-empty email, comma-separated.
	   */
	  public String GetMessageContactRecipients()
	  {
	    StringBuffer contactsString = new StringBuffer();
	    Enumeration ne = this.m_eventContacts.elements();
	    while (ne.hasMoreElements()) {
	      String contactID = (String)ne.nextElement();
	      OTPContact contact = OTPServer.GetServer().GetContact(contactID);
	      if ((contact == null) || (contact.GetEmail().length() <= 0))
	        continue;
	      if (contactsString.length() > 0)
	        contactsString.append(", ");
	      contactsString.append(contact.GetName());
	    }
	    return contactsString.toString();
	  }

	  /**
	   * Uses the same skip rule and order as GetMessageContactRecipients, so the emails here line
	   * up one-for-one with the names there.
	   */
	  public String GetMessageEmailRecipients() {
	    StringBuffer contactsString = new StringBuffer();
	    Enumeration ne = this.m_eventContacts.elements();
	    while (ne.hasMoreElements()) {
	      String contactID = (String)ne.nextElement();
	      OTPContact contact = OTPServer.GetServer().GetContact(contactID);
	      if ((contact == null) || (contact.GetEmail().length() <= 0))
	        continue;
	      if (contactsString.length() > 0)
	        contactsString.append(", ");
	      contactsString.append(contact.GetEmail());
	    }
	    return contactsString.toString();
	  }

	  public String GetAttendeesString()
	  {
	    StringBuffer attendeesString = new StringBuffer();
	    Enumeration ea = this.m_eventAttendees.elements();
	    while (ea.hasMoreElements()) {
	      OTPUser user = (OTPUser)ea.nextElement();
	      if (attendeesString.length() > 0)
	        attendeesString.append(", ");
	      attendeesString.append(user.GetUserName());
	    }
	    return attendeesString.toString();
	  }

	  public String GetContactsString() {
	    StringBuffer contactsString = new StringBuffer();
	    Enumeration ne = this.m_eventContacts.elements();
	    while (ne.hasMoreElements()) {
	      String contactID = (String)ne.nextElement();
	      OTPContact contact = OTPServer.GetServer().GetContact(contactID);
	      if (contact != null) {
	        if (contactsString.length() > 0)
	          contactsString.append(", ");
	        contactsString.append(contact.GetName());
	      }
	    }
	    return contactsString.toString();
	  }

	  /**
	   * Delegates to RecurringInfo, using the first occurrence's range as the pattern to repeat.
	   */
	  public EventOccurance GetNextOccurance(DateRange withinRange)
	  {
	    EventOccurance result = this.m_eventRecurringInfo.GetNextOccurance(GetEventFirstRange(), withinRange);
	    return result;
	  }

	  /**
	   * Collects every occurrence that overlaps withinRange by repeatedly asking for the next
	   * occurrence in a shrinking search window.
	   */
	  public Vector<EventOccurance> GetEventOccurances(DateRange withinRange)
	  {
	    Vector<EventOccurance> result = new Vector<EventOccurance>();

	    // Works on a copy so the caller's range is never modified while the window's start moves
	    // forward.
	    DateRange temptime = new DateRange(withinRange.GetStartDate(), withinRange.GetEndDate());
	    EventOccurance occurance = GetNextOccurance(temptime);
	    // Stops when no occurrence is found, the search window has become empty, or the found
	    // occurrence no longer overlaps the requested range.
	    while ((!occurance.IsEmpty()) && (!temptime.IsEmpty()) && (occurance.GetDateRange().TimesIntersect(withinRange)))
	    {
	      result.addElement(occurance);
	      // Restarts the search one second after this occurrence ends, so the same occurrence is
	      // not found again. Example: a daily 9:00-10:00 event found on one day restarts at
	      // 10:00:01 and next finds the following day.
	      temptime.SetStartDate(new Date(occurance.GetEndDate().getTime() + 1000L));
	      if (!temptime.IsEmpty()) {
	        occurance = GetNextOccurance(temptime);
	      }
	    }
	    return result;
	  }

	  /**
	   * Returns a new list of every sync record whose user name matches, possibly empty; the
	   * records themselves are shared with this event.
	   */
	  public Vector<PalmSyncStatus> GetPalmSyncStatuses(String user)
	  {
	    Vector<PalmSyncStatus> statusList = new Vector<PalmSyncStatus>();
	    if (!this.m_palmSyncStatusList.isEmpty())
	    {
	      Enumeration e = this.m_palmSyncStatusList.elements();
	      while (e.hasMoreElements())
	      {
	        PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
	        if (curStatus.GetUserName().equals(user)) {
	          statusList.add(curStatus);
	        }
	      }
	      return statusList;
	    }
	    return statusList;
	  }

	  /**
	   * Finds the sync record for a handheld user: first by SameUser, otherwise a record with the
	   * same name but user id 0 is given the caller's id and returned. Returns null when nothing
	   * matches.
	   */
	  public PalmSyncStatus GetPalmSyncStatus(PalmSyncUser user)
	  {
	    if (!this.m_palmSyncStatusList.isEmpty())
	    {
	      Enumeration e = this.m_palmSyncStatusList.elements();
	      while (e.hasMoreElements())
	      {
	        PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
	        if (curStatus.SameUser(user)) {
	          return curStatus;
	        }
	        if ((curStatus.GetUserName().equals(user.GetUserName())) && 
	          (curStatus.GetUserID() == 0)) {
	          curStatus.SetUserID(user.GetUserID());
	          return curStatus;
	        }
	      }
	    }

	    return null;
	  }

	  public boolean HasPalmSyncStatus()
	  {
	    return !this.m_palmSyncStatusList.isEmpty();
	  }

	  /**
	   * True unless some sync record was synced after expireDate; an event with no sync records
	   * counts as expired.
	   */
	  public boolean HasPalmSyncStatusExpired(Date expireDate)
	  {
	    boolean bExpired = true;
	    Enumeration e = this.m_palmSyncStatusList.elements();
	    while (e.hasMoreElements())
	    {
	      PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
	      if (palmSyncStat.GetLastSyncDate().after(expireDate)) {
	        bExpired = false;
	      }
	    }
	    return bExpired;
	  }

	  /**
	   * Deletes sync records last synced before expireDate from both the database and the
	   * in-memory list.
	   */
	  public void CleanUpPalmSyncStatuses(Date expireDate)
	  {
	    Enumeration e = this.m_palmSyncStatusList.elements();
	    while (e.hasMoreElements()) {
	      PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
	      if (palmSyncStat.GetLastSyncDate().before(expireDate)) {
	        palmSyncStat.RemoveFromDB();
	        this.m_palmSyncStatusList.remove(palmSyncStat);
	      }
	    }
	  }

	  /**
	   * Marks the event changed, flags every sync record as not synced, and brings the stored
	   * reminders in line with the new times and attendees. Returns true when at least one
	   * reminder was deleted.
	   */
	  public boolean Modified()
	  {
	    SetReconciled((short)1);
	    Enumeration e = this.m_palmSyncStatusList.elements();
	    while (e.hasMoreElements()) {
	      PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
	      palmSyncStat.NotSynched();
	    }
	    boolean bAlarmsRemoved = false;
	    try
	    {
	      // The iterator covers the reminders stored for this event id; the loop also stops early
	      // once the server reports it is shutting down.
	      OTPAlarmIterator alarmiter = OTPServer.GetServer().GetDBAccess().GetOTPAlarmIterator(GetEventID(), true);
	      while ((alarmiter.hasMoreElements()) && (!OTPServer.GetServer().Done())) {
	        try {
	          // Each reminder is handled under the alarm lock, and the finally block releases it
	          // even if one reminder fails.
	          OTPServer.GetServer().GetDBAccess().LockAlarms(true);
	          OTPAlarm userAlarm = (OTPAlarm)alarmiter.nextElement();
	          OTPUser scheduledFor = OTPServer.GetServer().GetUserMain(userAlarm.GetScheduledFor());
	          // A reminder is kept only while its user is still an attendee; its times are reset
	          // from the event start and SetNextAlarmTime decides whether a future alarm remains.
	          if (ContainsAttendee(scheduledFor)) {
	            userAlarm.SetAlarmTime(GetEventStart());
	            userAlarm.SetEmailAlarmTime(GetEventStart());
	            if (userAlarm.SetNextAlarmTime(this, false)) {
	              userAlarm.Revised();
	              userAlarm.CommitToDB();
	              userAlarm.SetReconciled((short)0);
	            } else if (userAlarm.GetReconciled() != 2) {
	              bAlarmsRemoved = true;
	              userAlarm.RemoveFromDB();
	            }
	          }
	          else {
	            bAlarmsRemoved = true;
	            userAlarm.RemoveFromDB();
	          }
	        } finally {
	          OTPServer.GetServer().GetDBAccess().UnlockAlarms();
	        }
	        // Notifies the server after every reminder processed, not once at the end.
	        OTPServer.GetServer().AlarmsChanged();
	      }

	      alarmiter.close();
	    }
	    catch (Exception e1) {
	      // Any failure is logged and the method returns whatever removal result had been reached.
	      OTPUtils.Log(new StringBuilder("Error updating reminders ").append(e1.toString()).toString(), 2);
	    }
	    return bAlarmsRemoved;
	  }

	  /**
	   * Records a successful handheld sync for the user: an existing record gets the new record
	   * id, otherwise a new record is created, committed immediately and added to the list.
	   */
	  public void Synched(PalmSyncUser user, RecordID objectID)
	  {
	    boolean bFound = false;
	    Enumeration e = this.m_palmSyncStatusList.elements();
	    while ((e.hasMoreElements()) && (!bFound))
	    {
	      PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
	      if (palmSyncStat.SameUser(user)) {
	        bFound = true;
	        palmSyncStat.SetObjectID(objectID);
	        palmSyncStat.Synched();
	      }
	    }
	    if (!bFound) {
	      PalmSyncStatus palmSyncStat = new PalmSyncStatus(this.m_eventID, user);
	      palmSyncStat.SetObjectID(objectID);
	      palmSyncStat.Synched();
	      palmSyncStat.CommitToDB();
	      this.m_palmSyncStatusList.add(palmSyncStat);
	    }
	  }

	  /**
	   * Removes the first sync record for the user from the list and the database; the break ends
	   * the enumeration right after the Vector is changed.
	   */
	  public void RemoveSyncStatus(PalmSyncUser user)
	  {
	    Enumeration e = this.m_palmSyncStatusList.elements();
	    while (e.hasMoreElements())
	    {
	      PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
	      if (curStatus.SameUser(user)) {
	        this.m_palmSyncStatusList.remove(curStatus);
	        curStatus.RemoveFromDB();
	        break;
	      }
	    }
	  }

	  public void SetDeleteFlag(boolean flag)
	  {
	    this.m_eventDeleted = flag;
	  }
	  public boolean IsDeleted() {
	    return this.m_eventDeleted;
	  }
	  
	  /**
	   * The event is valid when its creator is valid, every attendee is valid and at least one
	   * attendee remains. With attemptRepair, invalid attendees are removed and the creator is
	   * added when the list ends up empty; an invalid creator is never repaired and skips the
	   * attendee checks.
	   */
	  public boolean IsValid(boolean attemptRepair)
	  {
	    boolean eventValid = true;

	    eventValid = (eventValid) && (this.m_eventCreator != null) && (this.m_eventCreator.IsValid());
	    if (eventValid)
	    {
	      Enumeration ne = this.m_eventAttendees.elements();
	      while (ne.hasMoreElements())
	      {
	        OTPUser attendee = (OTPUser)ne.nextElement();
	        // Without repair, the first invalid attendee makes eventValid false and it stays false
	        // through the rest of the loop.
	        eventValid = (eventValid) && (attendee != null) && (attendee.IsValid());
	        if ((!eventValid) && (attemptRepair)) {
	          this.m_eventAttendees.removeElement(attendee);
	          eventValid = true;
	        }
	      }
	      eventValid = (eventValid) && (this.m_eventAttendees.size() > 0);
	      if ((!eventValid) && (attemptRepair)) {
	        this.m_eventAttendees.addElement(this.m_eventCreator);
	        eventValid = true;
	      }
	    }
	    return eventValid;
	  }

	  /**
	   * Accepts only objects that cast to OTPEvent; anything else ends in ClassCastException, and
	   * a null argument fails on getClass.
	   */
	  public int compareTo(Object otherObject) throws ClassCastException
	  {
	    Class classType = otherObject.getClass();
	    if (classType.isInstance(this))
	    {
	      OTPEvent otherEvent = (OTPEvent)otherObject;
	      return this.m_eventStart.compareTo(otherEvent.m_eventStart);
	    }
	    throw new ClassCastException("Cannot compare an OTPEvent to a non-OTPEvent");
	  }

	  /**
	   * Overload picked when the argument is statically an OTPEvent; it skips the type check and
	   * also orders by start date.
	   */
	  public int compareTo(OTPEvent otherEvent)
	  {
	    return this.m_eventStart.compareTo(otherEvent.m_eventStart);
	  }

	  /**
	   * Compares content fields one by one; id, created and modified dates, the deleted and
	   * sign-in flags, and the context code are not part of the comparison. The old label is
	   * compared by reference only.
	   */
	  public boolean SameEvent(OTPEvent otherEvent)
	  {
	    boolean bSame = false;
	    if ((this.m_eventStart.equals(otherEvent.m_eventStart)) && (this.m_eventEnd.equals(otherEvent.m_eventEnd)) && (this.m_eventName.equals(otherEvent.m_eventName)) && (this.m_eventLocation.equals(otherEvent.m_eventLocation)) && (this.m_eventAgenda.equals(otherEvent.m_eventAgenda)) && (this.m_Custom1.equals(otherEvent.m_Custom1)) && (this.m_Custom1Name.equals(otherEvent.m_Custom1Name)) && (this.m_eventLink.equals(otherEvent.m_eventLink)) && (this.m_Custom2.equals(otherEvent.m_Custom2)) && (this.m_eventCreator.SameUser(otherEvent.m_eventCreator)) && (this.m_eventModifiedBy.SameUser(otherEvent.m_eventModifiedBy)) && (this.m_oldEventLabel == otherEvent.m_oldEventLabel) && (this.m_eventRevision == otherEvent.m_eventRevision) && (this.m_eventVersion == otherEvent.m_eventVersion) && (this.m_eventActualTime == otherEvent.m_eventActualTime) && (this.m_eventPrivate == otherEvent.m_eventPrivate) && (this.m_eventReconciled == otherEvent.m_eventReconciled) && (this.m_eventRecurringInfo.SameRecurring(otherEvent.m_eventRecurringInfo)))
	    {
	      boolean bKeepTesting = false;
	      // Labels match when both are null or the same object, or when neither is null and
	      // equals() is true.
	      if (this.m_eventLabel == otherEvent.m_eventLabel)
	        bKeepTesting = true;
	      else if ((this.m_eventLabel != null) && (otherEvent.m_eventLabel != null))
	      {
	        if (this.m_eventLabel.equals(otherEvent.m_eventLabel)) {
	          bKeepTesting = true;
	        }
	      }
	      if (bKeepTesting)
	      {
	        bKeepTesting = false;
	        // Keywords follow the same rule as labels but use SameKeyword for the non-null case.
	        if (this.m_eventKeyword == otherEvent.m_eventKeyword)
	          bKeepTesting = true;
	        else if ((this.m_eventKeyword != null) && (otherEvent.m_eventKeyword != null))
	        {
	          if (this.m_eventKeyword.SameKeyword(otherEvent.m_eventKeyword)) {
	            bKeepTesting = true;
	          }
	        }
	      }
	      // Attendees, contacts and sync records must match in both count and order, so the same
	      // attendees listed in another order make the events differ.
	      if ((bKeepTesting) && 
	        (this.m_eventAttendees.size() == otherEvent.m_eventAttendees.size()) && (this.m_eventContacts.size() == otherEvent.m_eventContacts.size()) && (this.m_palmSyncStatusList.size() == otherEvent.m_palmSyncStatusList.size()))
	      {
	        Enumeration oae = otherEvent.m_eventAttendees.elements();
	        Enumeration ae = this.m_eventAttendees.elements();
	        while ((ae.hasMoreElements()) && (bKeepTesting)) {
	          OTPUser myUser = (OTPUser)ae.nextElement();
	          OTPUser otherUser = (OTPUser)oae.nextElement();
	          if (!myUser.SameUser(otherUser)) {
	            bKeepTesting = false;
	          }
	        }
	        Enumeration oce = otherEvent.m_eventContacts.elements();
	        Enumeration ce = this.m_eventContacts.elements();
	        while ((ce.hasMoreElements()) && (bKeepTesting)) {
	          String myContact = (String)ce.nextElement();
	          String otherContact = (String)oce.nextElement();
	          if (!myContact.equals(otherContact)) {
	            bKeepTesting = false;
	          }
	        }
	        Enumeration ope = otherEvent.m_palmSyncStatusList.elements();
	        Enumeration pe = this.m_palmSyncStatusList.elements();
	        while ((pe.hasMoreElements()) && (bKeepTesting)) {
	          PalmSyncStatus myPalm = (PalmSyncStatus)pe.nextElement();
	          PalmSyncStatus otherPalm = (PalmSyncStatus)ope.nextElement();
	          if (!myPalm.SamePalmSyncStatus(otherPalm)) {
	            bKeepTesting = false;
	          }
	        }
	        bSame = bKeepTesting;
	      }
	    }
	    return bSame;
	  }

	  /**
	   * Produces the XML text with an "event" root; toString returns this, so logging an event
	   * serializes it in full.
	   */
	  public String GetContents()
	  {
	    XMLString ds = new XMLString("event");

	    GetEventContents(new XMLElement(ds.GetRootElement()));
	    return ds.toString();
	  }

	  /**
	   * Writes the storage/transfer XML read back by SetEventContents(XMLElement, ...). Free-text
	   * fields pass through EncodeLineEndings, dates are written as Date values, and the default
	   * time zone id is recorded so the reader can choose its date format.
	   */
	  public void GetEventContents(XMLElement intoElement) {
	    intoElement.SetAttribute("name", OTPUtils.EncodeLineEndings(this.m_eventName));
	    intoElement.SetAttribute("start", this.m_eventStart);
	    intoElement.SetAttribute("end", this.m_eventEnd);
	    intoElement.SetAttribute("created", this.m_eventCreated);
	    intoElement.SetAttribute("modified", this.m_eventModified);
	    intoElement.SetAttribute("location", this.m_eventLocation);
	    intoElement.SetAttribute("id", this.m_eventID);
	    intoElement.SetAttribute("agenda", OTPUtils.EncodeLineEndings(this.m_eventAgenda));
	    intoElement.SetAttribute("link", OTPUtils.EncodeLineEndings(this.m_eventLink));
	    intoElement.SetAttribute("custom1", OTPUtils.EncodeLineEndings(this.m_Custom1));
	    intoElement.SetAttribute("custom1name", OTPUtils.EncodeLineEndings(this.m_Custom1Name));
	    intoElement.SetAttribute("custom2", OTPUtils.EncodeLineEndings(this.m_Custom2));
	    intoElement.SetAttribute("revision", this.m_eventRevision);
	    intoElement.SetAttribute("version", this.m_eventVersion);
	    intoElement.SetAttribute("actualtime", this.m_eventActualTime);
	    intoElement.SetAttribute("gmtcontext", this.m_eventGMTContext);
	    intoElement.SetAttribute("private", this.m_eventPrivate);
	    intoElement.SetAttribute("deleted", this.m_eventDeleted);
	    intoElement.SetAttribute("signinout", this.m_eventSignInOut);
	    intoElement.SetAttribute("reconciled", this.m_eventReconciled);
	    intoElement.SetAttribute("timezone", XMLElement.GetDefaultTimeZoneID());
	    // Child elements are created from the owner document because DOM nodes can only be
	    // appended within the document that created them.
	    Element recurringElement = intoElement.GetElement().getOwnerDocument().createElement("recurring");
	    this.m_eventRecurringInfo.GetRecurringContents(new XMLElement(recurringElement));
	    intoElement.GetElement().appendChild(recurringElement);
	    Element creatorElement = intoElement.GetElement().getOwnerDocument().createElement("creator");
	    creatorElement.setAttribute("name", this.m_eventCreator.GetUserName());
	    creatorElement.setAttribute("server", this.m_eventCreator.GetServerName());
	    intoElement.GetElement().appendChild(creatorElement);
	    Element modifierElement = intoElement.GetElement().getOwnerDocument().createElement("modifiedby");
	    modifierElement.setAttribute("name", this.m_eventModifiedBy.GetUserName());
	    modifierElement.setAttribute("server", this.m_eventModifiedBy.GetServerName());
	    intoElement.GetElement().appendChild(modifierElement);
	    if (this.m_oldEventLabel != null) {
	      // The old label goes under "label0", the name the reader builds as "label" plus index 0.
	      Element labelElement = intoElement.GetElement().getOwnerDocument().createElement("label0");
	      this.m_oldEventLabel.GetLabelContents(new XMLElement(labelElement));
	      intoElement.GetElement().appendChild(labelElement);
	    }
	    if (this.m_eventKeyword != null) {
	      // Only the keyword id is written; importing code resolves it against the server's
	      // keyword list.
	      Element keywordElement = intoElement.GetElement().getOwnerDocument().createElement("ekeyword");
	      keywordElement.setAttribute("keywordid", new Integer(this.m_eventKeyword.GetUniqueID()).toString());
	      intoElement.GetElement().appendChild(keywordElement);
	    }
	    if (this.m_eventLabel != null) {
	      Element labelElement = intoElement.GetElement().getOwnerDocument().createElement("elabel");
	      labelElement.setAttribute("labelid", new Integer(this.m_eventLabel.GetUniqueID()).toString());
	      intoElement.GetElement().appendChild(labelElement);
	    }
	    // Attendees, contacts and sync records get numbered element names starting at 0 with no
	    // gaps, because the reader stops at the first missing index.
	    int attendeeIndex = 0;
	    Enumeration ne = this.m_eventAttendees.elements();
	    while (ne.hasMoreElements()) {
	      OTPUser attendee = (OTPUser)ne.nextElement();
	      Element owner = intoElement.GetElement().getOwnerDocument().createElement(new StringBuilder("attendees").append(attendeeIndex).toString());

	      XMLElement attendeeElement = new XMLElement(owner);
	      attendeeElement.SetAttribute("name", attendee.GetUserName());
	      attendeeElement.SetAttribute("server", attendee.GetServerName());
	      intoElement.GetElement().appendChild(owner);
	      attendeeIndex++;
	    }
	    int contactsIndex = 0;
	    Enumeration ne1 = this.m_eventContacts.elements();
	    while (ne1.hasMoreElements()) {
	      String contact = (String)ne1.nextElement();
	      Element contactElement = intoElement.GetElement().getOwnerDocument().createElement(new StringBuilder("linkedcontact").append(contactsIndex).toString());

	      XMLElement linkedContactElement = new XMLElement(contactElement);
	      linkedContactElement.SetAttribute("uniqueid", contact);
	      intoElement.GetElement().appendChild(contactElement);
	      contactsIndex++;
	    }
	    int palmSyncIndex = 0;
	    Enumeration ne2 = this.m_palmSyncStatusList.elements();
	    while (ne2.hasMoreElements()) {
	      PalmSyncStatus status = (PalmSyncStatus)ne2.nextElement();
	      Element statusElement = intoElement.GetElement().getOwnerDocument().createElement(new StringBuilder("palmsyncstatus").append(palmSyncIndex).toString());
	      status.GetPalmSyncStatusContents(new XMLElement(statusElement));
	      intoElement.GetElement().appendChild(statusElement);
	      palmSyncIndex++;
	    }
	  }

	  /**
	   * Writes the display XML for clients: dates go through the given format, the duration is
	   * written in minutes, and creator and attendee details depend on the logged-in user passed
	   * in. Name and agenda are HTML-encoded only when bEncodeForHtml is set; custom fields are
	   * never encoded.
	   */
	  public void GetEventContents(Element intoElement, SimpleDateFormat dateFormat, String loggedUser, boolean bEncodeForHtml) {
	    if (bEncodeForHtml)
	      intoElement.setAttribute("name", OTPUtils.EncodeForHTML(this.m_eventName));
	    else {
	      intoElement.setAttribute("name", this.m_eventName);
	    }
	    intoElement.setAttribute("start", dateFormat.format(this.m_eventStart));
	    intoElement.setAttribute("end", dateFormat.format(this.m_eventEnd));
	    intoElement.setAttribute("created", dateFormat.format(this.m_eventCreated));
	    intoElement.setAttribute("modified", dateFormat.format(this.m_eventModified));
	    intoElement.setAttribute("id", this.m_eventID);
	    if (bEncodeForHtml)
	      intoElement.setAttribute("agenda", OTPUtils.EncodeForHTML(this.m_eventAgenda));
	    else {
	      intoElement.setAttribute("agenda", this.m_eventAgenda);
	    }
	    intoElement.setAttribute("custom1", this.m_Custom1);
	    intoElement.setAttribute("custom2", this.m_Custom2);
	    if (bEncodeForHtml)
	      intoElement.setAttribute("link", OTPUtils.EncodeForHTML(this.m_eventLink));
	    else {
	      intoElement.setAttribute("link", OTPUtils.EncodeForHTML(this.m_eventLink));
	    }
	    intoElement.setAttribute("revision", Integer.toString(this.m_eventRevision));
	    intoElement.setAttribute("actualtime", Integer.toString(this.m_eventActualTime / 60));
	    intoElement.setAttribute("private", Integer.toString(this.m_eventPrivate));
	    Element recurringElement = intoElement.getOwnerDocument().createElement("recurring");
	    this.m_eventRecurringInfo.GetRecurringContents(recurringElement, dateFormat);
	    intoElement.appendChild(recurringElement);
	    Element creatorElement = intoElement.getOwnerDocument().createElement("creator");
	    this.m_eventCreator.GetUserContents(creatorElement, loggedUser);
	    intoElement.appendChild(creatorElement);
	    Element modifierElement = intoElement.getOwnerDocument().createElement("modifiedby");
	    this.m_eventModifiedBy.GetUserContents(modifierElement, "");
	    intoElement.appendChild(modifierElement);
	    if (this.m_eventKeyword != null) {
	      Element keywordElement = intoElement.getOwnerDocument().createElement("ekeyword");
	      this.m_eventKeyword.GetKeywordContents(keywordElement);
	      intoElement.appendChild(keywordElement);
	    }
	    if (this.m_eventLabel != null) {
	      Element labelElement = intoElement.getOwnerDocument().createElement("elabel");
	      this.m_eventLabel.GetLabelContents(labelElement);
	      intoElement.appendChild(labelElement);
	    }
	    Enumeration ne = this.m_eventAttendees.elements();
	    while (ne.hasMoreElements()) {
	      OTPUser attendee = (OTPUser)ne.nextElement();
	      Element attendeeE = intoElement.getOwnerDocument().createElement("attendee");
	      attendee.GetUserContents(attendeeE, loggedUser);
	      intoElement.appendChild(attendeeE);
	    }
	    // Linked contacts are written only while the contacts feature is active, and each gets a
	    // "mayview" attribute for the logged-in user.
	    if (OTPServer.GetServer().ContactsActive()) {
	      Enumeration ne1 = this.m_eventContacts.elements();
	      while (ne1.hasMoreElements()) {
	        String contactID = (String)ne1.nextElement();
	        OTPContact contact = OTPServer.GetServer().GetContact(contactID);
	        if (contact != null) {
	          Element contactE = intoElement.getOwnerDocument().createElement("contact");
	          contact.GetContactContents(contactE, bEncodeForHtml);
	          String sMayView = "yes";
	          // An empty loggedUser leaves "mayview" as "yes". Otherwise the contact creator's
	          // sharing slip must allow viewing contacts, and a private contact also needs
	          // permission to view private contacts.
	          if (loggedUser.length() > 0) {
	            OTPPermissionSlip myslip = OTPServer.GetServer().GetSharing(contact.GetCreatedBy().GetName(), new OTPName(loggedUser, OTPServer.GetServer().GetServerName()));

	            if (myslip.CanViewContacts()) {
	              if (contact.IsPrivate())
	                sMayView = myslip.CanViewPrivateContacts() ? "yes" : "no";
	            }
	            else sMayView = "no";
	          }
	          contactE.setAttribute("mayview", sMayView);
	          intoElement.appendChild(contactE);
	        }
	      }
	      return;
	    } 
	  }

	  /**
	   * Brief summary used when an event is listed under a contact: name, start, end, id, start
	   * date alone, and whether it repeats.
	   */
	  public void GetEventContentsForContact(Element intoElement, SimpleDateFormat dateTimeFormat, SimpleDateFormat dateFormat)
	  {
	    intoElement.setAttribute("name", OTPUtils.EncodeForHTML(this.m_eventName));
	    intoElement.setAttribute("start", dateTimeFormat.format(this.m_eventStart));
	    intoElement.setAttribute("end", dateTimeFormat.format(this.m_eventEnd));
	    intoElement.setAttribute("id", this.m_eventID);
	    intoElement.setAttribute("date", dateFormat.format(this.m_eventStart));
	    intoElement.setAttribute("doesrecur", Boolean.toString(this.m_eventRecurringInfo.DoesRepeat()));
	  }

	  /**
	   * Loads the event from a full row of the events table. Column positions follow the value
	   * order of the insert in CommitToDB: 1-21 hold the scalar fields (21 is location),
	   * RecurringInfo.SetContents reads the recurrence columns from the same row, 29-30 hold the
	   * creator and modifier keys, 31-32 the keyword and label ids, and 33 the custom field name.
	   */
	  public void SetContents(ResultSet rs)
	    throws SQLException
	  {
	    this.m_eventID = OTPSQLMgr.getString(rs, 1);
	    this.m_eventName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 2));
	    this.m_eventStart = new Date(rs.getLong(3));
	    this.m_eventEnd = new Date(rs.getLong(4));
	    this.m_eventCreated = new Date(rs.getLong(5));
	    this.m_eventModified = new Date(rs.getLong(6));
	    this.m_eventAgenda = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 7));
	    this.m_eventLink = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 8));
	    this.m_Custom1 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 9));
	    this.m_eventRevision = rs.getInt(10);
	    this.m_eventVersion = rs.getInt(11);
	    this.m_eventActualTime = rs.getInt(12);
	    this.m_eventPrivate = rs.getInt(13);
	    this.m_eventDeleted = rs.getBoolean(14);
	    this.m_eventReconciled = rs.getShort(15);
	    // Columns 16 and 33 are read only when the database version is above 9; otherwise those
	    // fields keep their current values.
	    if (OTPServer.GetServer().GetDBAccess().GetVersion() > 9)
	      this.m_Custom2 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 16));
	    String oldlabelName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 17));
	    int red = rs.getInt(18);
	    int green = rs.getInt(19);
	    int blue = rs.getInt(20);
	    // Always builds an EventLabel from the old-label columns, so a saved row without an old
	    // label comes back with the default name and colour CommitToDB wrote for it.
	    this.m_oldEventLabel = new EventLabel(oldlabelName, red, green, blue);
	    this.m_eventLocation = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 21));
	    this.m_eventRecurringInfo.SetContents(this.m_eventID, rs);
	    String namePath = OTPSQLMgr.getString(rs, 29);
	    // The creator is looked up by its stored key first; on failure the decoded value is cut at
	    // the first '@' and looked up as a local user on this server.
	    this.m_eventCreator = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(namePath, false);
	    if (this.m_eventCreator == null) {
	      namePath = OTPUtils.DecodeCharactersForSQL(namePath);
	      this.m_eventCreator = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(namePath.substring(0, namePath.indexOf('@')), OTPServer.GetServer().GetServerName());
	    }

	    namePath = OTPSQLMgr.getString(rs, 30);
	    this.m_eventModifiedBy = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(namePath, false);
	    if (this.m_eventModifiedBy == null) {
	      namePath = OTPUtils.DecodeCharactersForSQL(namePath);
	      this.m_eventModifiedBy = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(namePath.substring(0, namePath.indexOf('@')), OTPServer.GetServer().GetServerName());
	    }

	    // An id of 0 means none; a nonzero id that the server no longer knows also yields null.
	    int id = rs.getInt(31);
	    if (id == 0)
	      this.m_eventKeyword = null;
	    else {
	      this.m_eventKeyword = OTPServer.GetServer().GetKeyword(id);
	    }
	    id = rs.getInt(32);
	    if (id == 0)
	      this.m_eventLabel = null;
	    else
	      this.m_eventLabel = OTPServer.GetServer().GetLabel(id);
	    if (OTPServer.GetServer().GetDBAccess().GetVersion() > 9) {
	      this.m_Custom1Name = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 33));
	    }
	    // Attendees, contacts and sync records come from separate tables keyed by the quoted event
	    // id from GetPrimaryKey; contacts and sync records are loaded only while those features
	    // are active, otherwise the lists stay empty.
	    this.m_eventAttendees = new Vector<OTPUser>();
	    Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
	    if (stmt.execute(new StringBuilder("select userid from eventattendees where eventid =  ").append(GetPrimaryKey()).toString()))
	    {
	      ResultSet rs2 = stmt.getResultSet();
	      while (rs2.next()) {
	        String userpath = rs2.getString(1);
	        OTPUser userToAdd = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(userpath, false);
	        // Attendee keys the database cannot resolve are skipped without logging.
	        if (userToAdd != null) {
	          this.m_eventAttendees.add(userToAdd);
	        }
	      }
	      rs2.close();
	      rs2 = null;
	    }
	    stmt.close();
	    stmt = null;

	    this.m_eventContacts = new Vector<String>();
	    if (OTPServer.GetServer().ContactsActive()) {
	      stmt = OTPLocalDB.m_dbConnection.createStatement();
	      if (stmt.execute(new StringBuilder("select contactid from linkedeventscontacts where eventid = ").append(GetPrimaryKey()).toString()))
	      {
	        ResultSet rs2 = stmt.getResultSet();
	        while (rs2.next()) {
	          String contactID = rs2.getString(1);
	          this.m_eventContacts.add(contactID);
	        }
	        rs2.close();
	        rs2 = null;
	      }
	      stmt.close();
	      stmt = null;
	    }

	    this.m_palmSyncStatusList = new Vector<PalmSyncStatus>();
	    if (OTPServer.GetServer().PalmSyncActive()) {
	      stmt = OTPLocalDB.m_dbConnection.createStatement();
	      if (stmt.execute(new StringBuilder("select * from palmsyncstatus where itemid = ").append(GetPrimaryKey()).toString()))
	      {
	        ResultSet rs2 = stmt.getResultSet();
	        while (rs2.next()) {
	          PalmSyncStatus status = new PalmSyncStatus(this.m_eventID);
	          status.SetContents(rs2);
	          this.m_palmSyncStatusList.add(status);
	        }
	        rs2.close();
	        rs2 = null;
	      }
	      stmt.close();
	      stmt = null;
	    }
	  }

	  /**
	   * Loads only id, start, end, revision and the recurrence summary; the column order matches
	   * the select in ReadSummaryFromDB, where recurrence columns follow the revision.
	   */
	  public void SetSummaryContents(ResultSet rs) throws SQLException {
	    this.m_eventID = OTPSQLMgr.getString(rs, 1);
	    this.m_eventStart = new Date(rs.getLong(2));
	    this.m_eventEnd = new Date(rs.getLong(3));
	    this.m_eventRevision = rs.getInt(4);
	    this.m_eventRecurringInfo.SetSummaryContents(this.m_eventID, rs);
	  }

	  /**
	   * Parses XML text and hands its root element to SetEventContents.
	   */
	  public void SetContents(String newContent, boolean bImport, int ndbVersion)
	  {
	    XMLString ds = new XMLString();
	    ds.parse(newContent);
	    SetEventContents(new XMLElement(ds.GetRootElement()), bImport, ndbVersion);
	  }

	  /**
	   * Rebuilds the event from storage/transfer XML. ndbVersion chooses the date format and the
	   * element layout, and bImport decides whether users, keywords and labels are resolved
	   * against this server or rebuilt from the XML content.
	   */
	  public void SetEventContents(XMLElement fromElement, boolean bImport, int ndbVersion)
	  {
	    String localeName = fromElement.GetAttribute("locale");
	    String timeZoneName = fromElement.GetAttribute("timezone");
	    // Date format by version: below 3 the old format, 3-7 format (3, 3), 8-10 format (2, 3),
	    // 11 and above the time-zone form only. Example: ndbVersion 9 uses SetDateFormat(2, 3,
	    // ...).
	    if (ndbVersion < 3) {
	      fromElement.SetOldDateFormat(3, 3, localeName, timeZoneName);
	    }
	    else if (ndbVersion < 8) {
	      fromElement.SetDateFormat(3, 3, localeName, timeZoneName);
	    }
	    else if (ndbVersion < 11) {
	      fromElement.SetDateFormat(2, 3, localeName, timeZoneName);
	    }
	    else {
	      fromElement.SetDateFormat(timeZoneName);
	    }
	    Element recurringElement = (Element)fromElement.GetElement().getElementsByTagName("recurring").item(0);
	    XMLElement recurElement = new XMLElement(recurringElement);
	    this.m_eventRecurringInfo.SetRecurringContents(recurElement, localeName, timeZoneName, ndbVersion);
	    this.m_eventStart = fromElement.GetAttributeAsDate("start");
	    this.m_eventEnd = fromElement.GetAttributeAsDate("end");
	    this.m_eventID = fromElement.GetAttribute("id");
	    this.m_eventName = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("name"));
	    this.m_eventCreated = fromElement.GetAttributeAsDate("created");
	    this.m_eventModified = fromElement.GetAttributeAsDate("modified");
	    this.m_eventAgenda = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("agenda"));
	    this.m_eventLocation = fromElement.GetAttribute("location");
	    this.m_eventLink = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("link"));
	    this.m_Custom1 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom1"));
	    this.m_Custom1Name = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom1name"));
	    this.m_Custom2 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom2"));
	    this.m_eventRevision = fromElement.GetAttributeAsInteger("revision");
	    this.m_eventVersion = fromElement.GetAttributeAsInteger("version");
	    this.m_eventActualTime = fromElement.GetAttributeAsInteger("actualtime");
	    // Duration is always recomputed as end minus start in whole seconds, overriding the stored
	    // attribute. Example: 10:00 to 11:30 gives 5400.
	    int nActualTime = (int)((this.m_eventEnd.getTime() / 1000L - this.m_eventStart.getTime() / 1000L));
	    if (this.m_eventActualTime != nActualTime) {
	      this.m_eventActualTime = nActualTime;
	    }
	    this.m_eventGMTContext = fromElement.GetAttributeAsInteger("gmtcontext");
	    this.m_eventPrivate = fromElement.GetAttributeAsInteger("private");
	    this.m_eventDeleted = fromElement.GetAttributeAsBoolean("deleted");
	    this.m_eventSignInOut = fromElement.GetAttributeAsBoolean("signinout");
	    this.m_eventReconciled = fromElement.GetAttributeAsShort("reconciled");
	    Element creatorElement = (Element)fromElement.GetElement().getElementsByTagName("creator").item(0);
	    OTPUser evtCreator;
	    // Before version 9 the name and server sit on a nested "name" element; from 9 on they are
	    // attributes of the creator element itself.
	    if (ndbVersion < 9) {
	      Element nameElement = (Element)creatorElement.getElementsByTagName("name").item(0);
	      evtCreator = new OTPUser(nameElement.getAttribute("name"), nameElement.getAttribute("server"));
	    }
	    else {
	      evtCreator = new OTPUser(creatorElement.getAttribute("name"), creatorElement.getAttribute("server"));
	    }
	    // On import the creator is matched to a server user and kept as parsed when no match
	    // exists; otherwise the full user content is read from the element.
	    if (bImport) {
	      this.m_eventCreator = OTPServer.GetServer().GetUser(evtCreator.GetUserName(), evtCreator.GetServerName());
	      if (this.m_eventCreator == null)
	        this.m_eventCreator = evtCreator;
	    }
	    else {
	      evtCreator.SetUserContents(new XMLElement(creatorElement), bImport, ndbVersion);
	      this.m_eventCreator = evtCreator;
	    }
	    Element modifierElement = (Element)fromElement.GetElement().getElementsByTagName("modifiedby").item(0);
	    // When the modifier cannot be matched on import, or the element is absent, the creator
	    // stands in as modifier.
	    if (modifierElement != null) {
	      OTPUser evtModifier;
	      if (ndbVersion < 9) {
	        Element nameElement = (Element)modifierElement.getElementsByTagName("name").item(0);
	        evtModifier = new OTPUser(nameElement.getAttribute("name"), nameElement.getAttribute("server"));
	      }
	      else {
	        evtModifier = new OTPUser(modifierElement.getAttribute("name"), modifierElement.getAttribute("server"));
	      }
	      if (bImport) {
	        this.m_eventModifiedBy = OTPServer.GetServer().GetUser(evtModifier.GetUserName(), evtModifier.GetServerName());
	        if (this.m_eventModifiedBy == null)
	          this.m_eventModifiedBy = this.m_eventCreator;
	      }
	      else {
	        evtModifier.SetUserContents(new XMLElement(modifierElement), bImport, ndbVersion);
	        this.m_eventModifiedBy = evtModifier;
	      }
	    } else {
	      this.m_eventModifiedBy = this.m_eventCreator;
	    }
	    this.m_eventKeyword = null;
	    Element keywordElement = (Element)fromElement.GetElement().getElementsByTagName("ekeyword").item(0);
	    if (keywordElement != null) {
	      OTPKeyword evtKeyword = new OTPKeyword();
	      // On import only the keyword id is used, and an id the server does not know leaves the
	      // keyword null.
	      if (bImport) {
	        evtKeyword.SetUniqueID(new Integer(keywordElement.getAttribute("keywordid")));
	        this.m_eventKeyword = OTPServer.GetServer().GetKeyword(evtKeyword.GetUniqueID());
	      } else {
	        evtKeyword.SetKeywordContents(new XMLElement(keywordElement));
	        this.m_eventKeyword = evtKeyword;
	      }
	    }
	    this.m_oldEventLabel = null;
	    int labelIndex = 0;
	    Element labelElement = (Element)fromElement.GetElement().getElementsByTagName(new StringBuilder("label").append(labelIndex).toString()).item(0);
	    if (labelElement != null) {
	      EventLabel evtlabel = new EventLabel();
	      evtlabel.SetLabelContents(new XMLElement(labelElement));
	      // An old label whose name is blank after trimming is dropped, so m_oldEventLabel stays
	      // null.
	      if (evtlabel.GetLabelName().trim().length() > 0) {
	        this.m_oldEventLabel = evtlabel;
	      }
	    }
	    this.m_eventLabel = null;
	    labelElement = (Element)fromElement.GetElement().getElementsByTagName("elabel").item(0);
	    if (labelElement != null) {
	      OTPLabel label = new OTPLabel();
	      if (bImport) {
	        label.SetUniqueID(new Integer(labelElement.getAttribute("labelid")));
	        this.m_eventLabel = OTPServer.GetServer().GetLabel(label.GetUniqueID());
	      }
	      else {
	        label.SetLabelContents(new XMLElement(labelElement));
	        this.m_eventLabel = label;
	      }
	    }
	    this.m_eventAttendees = new Vector<OTPUser>();
	    int attendeeIndex = 0;
	    boolean moreNames = true;
	    Vector<String> newAttendees = new Vector<String>();
	    // Reads "attendees0", "attendees1", ... until the first missing index.
	    // getElementsByTagName searches all descendants, so each name must be unique in the
	    // document.
	    while (moreNames) {
	      Element attendeeElement = (Element)fromElement.GetElement().getElementsByTagName(new StringBuilder("attendees").append(attendeeIndex).toString()).item(0);
	      if (attendeeElement == null) {
	        moreNames = false;
	      }
	      else {
	        OTPUser evtAttendee;
	        if (ndbVersion < 9) {
	          Element nameElement = (Element)attendeeElement.getElementsByTagName("name").item(0);
	          evtAttendee = new OTPUser(nameElement.getAttribute("name"), nameElement.getAttribute("server"));
	        }
	        else {
	          evtAttendee = new OTPUser(attendeeElement.getAttribute("name"), attendeeElement.getAttribute("server"));
	        }
	        if (bImport) {
	          OTPUser evtAttendeeToAdd = OTPServer.GetServer().GetUser(evtAttendee.GetUserName(), evtAttendee.GetServerName());
	          if (evtAttendeeToAdd != null)
	            evtAttendee = evtAttendeeToAdd;
	        }
	        else
	        {
	          XMLElement attendeeE = new XMLElement(attendeeElement);
	          evtAttendee.SetUserContents(attendeeE, bImport, ndbVersion);
	        }
	        // newAttendees is reused as a one-element list so ContainsAttendees can reject a path
	        // that is already present (case-insensitive).
	        newAttendees.removeAllElements();
	        newAttendees.addElement(evtAttendee.GetPathName());
	        if (!ContainsAttendees(newAttendees)) {
	          this.m_eventAttendees.addElement(evtAttendee);
	        }
	      }
	      attendeeIndex++;
	    }
	    this.m_eventContacts = new Vector<String>();
	    int contactIndex = 0;
	    boolean moreContacts = true;
	    while (moreContacts) {
	      Element contactElement = (Element)fromElement.GetElement().getElementsByTagName(new StringBuilder("linkedcontact").append(contactIndex).toString()).item(0);
	      if (contactElement == null) {
	        moreContacts = false;
	      }
	      else {
	        XMLElement linkedContactElement = new XMLElement(contactElement);
	        String contactID = linkedContactElement.GetAttribute("uniqueid");
	        this.m_eventContacts.addElement(contactID);
	      }
	      contactIndex++;
	    }
	    this.m_palmSyncStatusList = new Vector<PalmSyncStatus>();
	    int statusIndex = 0;
	    boolean moreStatuses = true;
	    while (moreStatuses) {
	      Element statusElement = (Element)fromElement.GetElement().getElementsByTagName(new StringBuilder("palmsyncstatus").append(statusIndex).toString()).item(0);
	      if (statusElement == null) {
	        moreStatuses = false;
	      }
	      else {
	        // Each sync record's dates are parsed with the same version-dependent format as the
	        // event itself.
	        PalmSyncStatus status = new PalmSyncStatus(this.m_eventID);
	        XMLElement palmSyncElement = new XMLElement(statusElement);
	        if (ndbVersion < 3) {
	          palmSyncElement.SetOldDateFormat(3, 3, localeName, timeZoneName);
	        }
	        else if (ndbVersion < 8) {
	          palmSyncElement.SetDateFormat(3, 3, localeName, timeZoneName);
	        }
	        else if (ndbVersion < 11) {
	          palmSyncElement.SetDateFormat(2, 3, localeName, timeZoneName);
	        }
	        else {
	          palmSyncElement.SetDateFormat(timeZoneName);
	        }
	        status.SetPalmSyncStatusContents(palmSyncElement);
	        this.m_palmSyncStatusList.addElement(status);
	      }
	      statusIndex++;
	    }
	  }

	  /**
	   * Reads one event from the client message stream; the order of reads must mirror
	   * WriteAsNeoObject field for field. Returns false when attendee data is bad or no attendee
	   * resolves, which leaves the stream partway through the record.
	   */
	  public boolean ReadAsNeoObject(OTPMessage message)
	    throws IOException
	  {
	    // message version, not used
	    message.readInt();
	    this.m_eventVersion = message.readInt();
	    // The stream carries no context code, so it is forced to the kDTGMT value.
	    this.m_eventGMTContext = 2;
	    this.m_eventRevision = message.readInt();

	    // Times arrive as client-time longs and are converted with DateFromClientTime, the inverse
	    // of LongClientTimeFromDate used by the writer.
	    this.m_eventStart = OTPUtils.DateFromClientTime(message.readLong());
	    this.m_eventEnd = OTPUtils.DateFromClientTime(message.readLong());
	    this.m_eventPrivate = message.readInt();
	    this.m_eventActualTime = message.readInt();
	    this.m_eventCreated = OTPUtils.DateFromClientTime(message.readLong());
	    this.m_eventModified = OTPUtils.DateFromClientTime(message.readLong());
	    this.m_eventName = message.readString(256);
	    boolean bKeyword = message.readBoolean();
	    if (bKeyword) {
	      this.m_eventKeyword = new OTPKeyword();
	      this.m_eventKeyword.ReadAsNeoObject(message);
	      // The stream's keyword is replaced by the server's keyword with the same id, which is
	      // null if the server does not know it.
	      this.m_eventKeyword = OTPServer.GetServer().GetKeyword(this.m_eventKeyword.GetUniqueID());
	    }
	    else {
	      this.m_eventKeyword = null;
	    }
	    int nLen = message.readInt();
	    this.m_eventID = message.readString(nLen);

	    // A nonzero result from the recurrence reader is only logged; reading goes on with the
	    // next field.
	    int nRet = this.m_eventRecurringInfo.ReadAsNeoObject(message);
	    if (nRet == 1)
	      OTPUtils.Log(new StringBuilder("Duplicate recurring exception found in event").append(this.m_eventName).toString(), 1);
	    else if (nRet == 2) {
	      OTPUtils.Log(new StringBuilder("Invalid recurring exception found in event").append(this.m_eventName).toString(), 1);
	    }

	    nLen = message.readInt();
	    this.m_Custom1 = message.readString(nLen);
	    nLen = message.readInt();
	    this.m_Custom1Name = message.readString(nLen);
	    nLen = message.readInt();
	    this.m_Custom2 = message.readString(nLen);
	    nLen = message.readInt();
	    this.m_eventLink = message.readString(nLen);
	    // Skips the reconciled value the writer puts here; the event keeps its current reconciled
	    // state.
	    message.readShort();
	    boolean bLabel = message.readBoolean();
	    if (bLabel) {
	      this.m_eventLabel = new OTPLabel();
	      this.m_eventLabel.ReadAsNeoObject(message);
	      this.m_eventLabel = OTPServer.GetServer().GetLabel(this.m_eventLabel.GetUniqueID());
	    } else {
	      this.m_eventLabel = null;
	    }
	    this.m_eventAgenda = new String();
	    // description type, not used
	    message.readInt();
	    // The agenda is a length-prefixed byte block; a trailing zero byte is dropped and the rest
	    // is decoded with the platform default charset, the same charset the writer encodes with.
	    int descLength = message.readInt();
	    if (descLength > 0) {
	      byte[] descData = new byte[descLength];
	      message.read(descData);
	      if (descData[(descLength - 1)] == 0) {
	        descLength--;
	      }
	      this.m_eventAgenda = new String(descData, 0, descLength);
	    }
	    // Skips the int the writer always sends as 0 before the attendee count.
	    message.readInt();
	    int numAttendees = message.readInt();
	    this.m_eventAttendees = new Vector<OTPUser>();
	    Vector<String> newAttendees = new Vector<String>();
	    while (numAttendees-- > 0) {
	      OTPUser streamUser = new OTPUser();
	      streamUser.ReadAsNeoObject(message);
	      // per-attendee alarm flag, not used
	      message.readBoolean();
	      // An attendee with an empty user name aborts the read, since the stream cannot be
	      // trusted past that point.
	      if (streamUser.GetUserName().length() == 0) {
	        OTPUtils.Log(new StringBuilder("Error in attendee data for event: ").append(this.m_eventName).append(",numAttendees: ").append(Integer.toString(numAttendees)).toString(), 2);

	        return false;
	      }
	      // Stream users are matched to server users; unknown ones are logged and dropped, and
	      // duplicates by path name are skipped.
	      OTPUser clientUser = OTPServer.GetServer().GetUserMain(streamUser);
	      if (clientUser != null) {
	        newAttendees.removeAllElements();
	        newAttendees.addElement(clientUser.GetPathName());
	        if (!ContainsAttendees(newAttendees))
	          this.m_eventAttendees.addElement(clientUser);
	      }
	      else {
	        OTPUtils.Log(new StringBuilder("Invalid attendee for event: ").append(this.m_eventName).append(", attendee ").append(streamUser.GetUserName()).append(" does not exist on server and was removed from event.").toString(), 1);
	      }
	    }

	    // An event left with no known attendees is rejected.
	    if (this.m_eventAttendees.size() == 0) {
	      OTPUtils.Log(new StringBuilder("Error in attendee data for event: ").append(this.m_eventName).append(", event has no attendees.").toString(), 2);

	      return false;
	    }
	    OTPUser streamOwner = new OTPUser();
	    streamOwner.ReadAsNeoObject(message);
	    this.m_eventCreator = OTPServer.GetServer().GetUserMain(streamOwner);
	    this.m_eventContacts = new Vector<String>();
	    OTPUser streamModifier = new OTPUser();
	    streamModifier.ReadAsNeoObject(message);
	    this.m_eventModifiedBy = OTPServer.GetServer().GetUserMain(streamModifier);
	    int numContacts = message.readInt();
	    while (numContacts-- > 0) {
	      nLen = message.readInt();
	      String streamContact = message.readString(nLen);
	      this.m_eventContacts.addElement(streamContact);
	    }

	    return true;
	}

	  /**
	   * Writes the event in the client stream layout that ReadAsNeoObject reads: ints, client-time
	   * longs, a fixed-width name, and length-prefixed strings, with presence booleans in front of
	   * the optional keyword and label.
	   */
	  public void WriteAsNeoObject(OTPMessage message)
	    throws IOException
	  {
	    message.writeInt(kEventMessageVersion);
	    message.writeInt(this.m_eventVersion);
	    message.writeInt(this.m_eventRevision);
	    message.writeLong(OTPUtils.LongClientTimeFromDate(this.m_eventStart));
	    message.writeLong(OTPUtils.LongClientTimeFromDate(this.m_eventEnd));
	    message.writeInt(this.m_eventPrivate);
	    message.writeInt(this.m_eventActualTime);
	    message.writeLong(OTPUtils.LongClientTimeFromDate(this.m_eventCreated));
	    message.writeLong(OTPUtils.LongClientTimeFromDate(this.m_eventModified));
	    message.writeString(this.m_eventName, 256);
	    if (this.m_eventKeyword != null) {
	      message.writeBoolean(true);
	      this.m_eventKeyword.WriteAsNeoObject(message);
	    } else {
	      message.writeBoolean(false);
	    }message.writeInt(this.m_eventID.length());
	    message.writeString(this.m_eventID, this.m_eventID.length());
	    this.m_eventRecurringInfo.WriteAsNeoObject(message);
	    message.writeInt(this.m_Custom1.length());
	    message.writeString(this.m_Custom1, this.m_Custom1.length());
	    message.writeInt(this.m_Custom1Name.length());
	    message.writeString(this.m_Custom1Name, this.m_Custom1Name.length());
	    message.writeInt(this.m_Custom2.length());
	    message.writeString(this.m_Custom2, this.m_Custom2.length());
	    message.writeInt(this.m_eventLink.length());
	    message.writeString(this.m_eventLink, this.m_eventLink.length());
	    message.writeShort(this.m_eventReconciled);
	    if (this.m_eventLabel != null) {
	      message.writeBoolean(true);
	      this.m_eventLabel.WriteAsNeoObject(message);
	    } else {
	      message.writeBoolean(false);
	    }
	    // description type tag
	    message.writeInt(OTPServer.kTypeChar);
	    // The agenda length is the byte count from getBytes(), not the character count, so
	    // multi-byte characters are counted correctly for the reader.
	    int agendaLength = this.m_eventAgenda.getBytes().length;
	    message.writeInt(agendaLength);
	    if (agendaLength > 0) {
	      message.write(this.m_eventAgenda.getBytes());
	    }

	    message.writeInt(0);
	    message.writeInt(this.m_eventAttendees.size());
	    Enumeration ne = this.m_eventAttendees.elements();
	    while (ne.hasMoreElements()) {
	      OTPUser attendee = (OTPUser)ne.nextElement();
	      attendee.WriteAsNeoObject(message);
	      // After each attendee a boolean says whether that user has a reminder stored for this
	      // event.
	      OTPAlarm userAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(GetEventID(), attendee.GetUserName());

	      if (userAlarm != null)
	        message.writeBoolean(true);
	      else
	        message.writeBoolean(false);
	    }
	    this.m_eventCreator.WriteAsNeoObject(message);
	    this.m_eventModifiedBy.WriteAsNeoObject(message);
	    message.writeInt(this.m_eventContacts.size());
	    Enumeration ne1 = this.m_eventContacts.elements();
	    while (ne1.hasMoreElements()) {
	      String contact = (String)ne1.nextElement();
	      message.writeInt(contact.length());
	      message.writeString(contact, contact.length());
	    }
	  }

	  /**
	   * Writes a separate compact layout: length-prefixed id and name, then start and end as
	   * "MM/dd/yy" date strings with a length prefix, each followed by its "hh:mm a" time string
	   * with no prefix, formatted in the server's default time zone.
	   */
	  public void WriteAsOEMObject(OTPMessage message)
	    throws IOException
	  {
	    message.writeInt(this.m_eventID.length());
	    message.writeString(this.m_eventID, this.m_eventID.length());
	    message.writeInt(this.m_eventName.length());
	    message.writeString(this.m_eventName, this.m_eventName.length());
	    Calendar clientCal = Calendar.getInstance();
	    SimpleDateFormat clientDateFormat = new SimpleDateFormat("MM/dd/yy");
	    clientDateFormat.setCalendar(clientCal);
	    SimpleDateFormat clientTimeFormat = new SimpleDateFormat("hh:mm a");
	    clientTimeFormat.setCalendar(clientCal);
	    String dateString = clientDateFormat.format(this.m_eventStart);
	    String timeString = clientTimeFormat.format(this.m_eventStart);
	    message.writeInt(dateString.length());
	    message.writeString(dateString, dateString.length());
	    message.writeString(timeString, timeString.length());
	    dateString = clientDateFormat.format(this.m_eventEnd);
	    timeString = clientTimeFormat.format(this.m_eventEnd);
	    message.writeInt(dateString.length());
	    message.writeString(dateString, dateString.length());
	    message.writeString(timeString, timeString.length());
	    // A missing label is sent as two zero ints and a missing keyword as one zero int.
	    if (this.m_eventLabel != null)
	      this.m_eventLabel.WriteAsOEMObject(message);
	    else {
	      message.writeInt(0);
	      message.writeInt(0);
	    }
	    if (this.m_eventKeyword != null)
	      this.m_eventKeyword.WriteAsOEMObject(message);
	    else {
	      message.writeInt(0);
	    }
	    int agendaLength = this.m_eventAgenda.length();
	    message.writeInt(agendaLength);
	    if (agendaLength > 0) {
	      message.write(this.m_eventAgenda.getBytes());
	    }
	    message.writeInt(this.m_Custom1.length());
	    message.writeString(this.m_Custom1, this.m_Custom1.length());
	    message.writeInt(this.m_Custom1Name.length());
	    message.writeString(this.m_Custom1Name, this.m_Custom1Name.length());
	    message.writeInt(this.m_Custom2.length());
	    message.writeString(this.m_Custom2, this.m_Custom2.length());
	  }

	  /**
	   * Applies a handheld record to the event, limited by the access string: "T" copies times and
	   * recurrence, "D" the description into the name, "A" the note into the agenda. palmOffset
	   * milliseconds are added to both times, e.g. 3600000 moves the event one hour later.
	   */
	  public void SetEventContents(String user, Record palmRecord, long palmOffset, String access)
	  {
	    if (access.contains("T")) {
	      long newStart = palmRecord.begin.getTime();
	      long newEnd = palmRecord.end.getTime();
	      newStart += palmOffset;
	      Date startDate = new Date(newStart);
	      newEnd += palmOffset;
	      Date endDate = new Date(newEnd);
	      this.m_eventStart = startDate;
	      this.m_eventEnd = endDate;
	    }
	    if (access.contains("D")) {
	      this.m_eventName = palmRecord.description;
	    }
	    if ((palmRecord.note != null) && 
	      (access.contains("A"))) {
	      this.m_eventAgenda = palmRecord.note;
	    }

	    // An empty creator marks an event new from the handheld, so the syncing user becomes
	    // creator; an existing event gets its modified time set to now instead.
	    if ((this.m_eventCreator.GetUserName().length() == 0) && (this.m_eventCreator.GetServerName().length() == 0))
	    {
	      this.m_eventCreator = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(user, OTPServer.GetServer().GetServerName());
	    }
	    else
	    {
	      this.m_eventModified.setTime(Calendar.getInstance().getTime().getTime());
	    }
	    this.m_eventModifiedBy = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(user, OTPServer.GetServer().GetServerName());
	    // The creator is added as attendee when the list is empty, keeping at least one attendee
	    // as IsValid requires.
	    if (this.m_eventAttendees.isEmpty()) {
	      this.m_eventAttendees.add(this.m_eventCreator);
	    }
	    // Marks the data as version 6; ConvertDates treats any version below 7 as needing its DST
	    // adjustment.
	    this.m_eventVersion = 6;
	    this.m_eventActualTime = ((int)((this.m_eventEnd.getTime() - this.m_eventStart.getTime()) / 1000L));
	    this.m_eventPrivate = (palmRecord.isSecret() ? 1 : 0);

	    if (access.contains("T"))
	      this.m_eventRecurringInfo.SetRecurringContents(this.m_eventStart, palmRecord, palmOffset);
	  }

	  /**
	   * Shifts stored dates one hour earlier when the event's reference zone is in the "US" zone
	   * list and uses daylight time, and the date falls strictly inside one of four windows that
	   * each lie between an old and a new daylight-saving boundary. Dates are changed in place
	   * through setTime, so any other holder of the same Date objects sees the shift.
	   */
	  public boolean FixDates()
	  {
	    boolean bRet = false;
	    TimeZone zone = TimeZone.getTimeZone(this.m_eventRecurringInfo.m_refTimeZone);
	    boolean bDSTRangeChange = false;
	    String[] zones = TimeZone.getAvailableIDs("US");
	    // Linear scan of the "US" zone ids; it stops as soon as the event's zone id matches.
	    for (int i = 0; (i < zones.length) && 
	      (!bDSTRangeChange); i++) {
	      if (zones[i].equals(zone.getID())) {
	        bDSTRangeChange = true;
	      }
	    }
	    if ((zone.useDaylightTime()) && (bDSTRangeChange)) {
	      // Boundaries are built in the server's default zone and calendar months are zero-based;
	      // set() does not clear milliseconds, so each boundary carries the current millisecond
	      // value.
	      Calendar newDSTStart = Calendar.getInstance();
	      newDSTStart.set(2007, 2, 11, 2, 0, 0);
	      Calendar oldDSTStart = Calendar.getInstance();
	      oldDSTStart.set(2007, 3, 1, 2, 0, 0);
	      Calendar newDSTEnd = Calendar.getInstance();
	      newDSTEnd.set(2007, 10, 4, 2, 0, 0);
	      Calendar oldDSTEnd = Calendar.getInstance();
	      oldDSTEnd.set(2007, 9, 28, 2, 0, 0);
	      Calendar newDSTStart08 = Calendar.getInstance();
	      newDSTStart08.set(2008, 2, 9, 2, 0, 0);
	      Calendar oldDSTStart08 = Calendar.getInstance();
	      oldDSTStart08.set(2008, 3, 6, 2, 0, 0);
	      Calendar newDSTEnd08 = Calendar.getInstance();
	      newDSTEnd08.set(2008, 10, 2, 2, 0, 0);
	      Calendar oldDSTEnd08 = Calendar.getInstance();
	      oldDSTEnd08.set(2008, 9, 26, 2, 0, 0);
	      if (((this.m_eventStart.after(newDSTStart.getTime())) && (this.m_eventStart.before(oldDSTStart.getTime()))) || ((this.m_eventStart.after(oldDSTEnd.getTime())) && (this.m_eventStart.before(newDSTEnd.getTime()))) || ((this.m_eventStart.after(newDSTStart08.getTime())) && (this.m_eventStart.before(oldDSTStart08.getTime()))) || ((this.m_eventStart.after(oldDSTEnd08.getTime())) && (this.m_eventStart.before(newDSTEnd08.getTime())))) {
	        long newDate = this.m_eventStart.getTime();
	        newDate -= 3600000L;
	        this.m_eventStart.setTime(newDate);
	        bRet = true;
	      }
	      if (((this.m_eventEnd.after(newDSTStart.getTime())) && (this.m_eventEnd.before(oldDSTStart.getTime()))) || ((this.m_eventEnd.after(oldDSTEnd.getTime())) && (this.m_eventEnd.before(newDSTEnd.getTime()))) || ((this.m_eventEnd.after(newDSTStart08.getTime())) && (this.m_eventEnd.before(oldDSTStart08.getTime()))) || ((this.m_eventEnd.after(oldDSTEnd08.getTime())) && (this.m_eventEnd.before(newDSTEnd08.getTime())))) {
	        long newDate = this.m_eventEnd.getTime();
	        newDate -= 3600000L;
	        this.m_eventEnd.setTime(newDate);
	        bRet = true;
	      }
	      if (((this.m_eventCreated.after(newDSTStart.getTime())) && (this.m_eventCreated.before(oldDSTStart.getTime()))) || ((this.m_eventCreated.after(oldDSTEnd.getTime())) && (this.m_eventCreated.before(newDSTEnd.getTime()))) || ((this.m_eventCreated.after(newDSTStart08.getTime())) && (this.m_eventCreated.before(oldDSTStart08.getTime()))) || ((this.m_eventCreated.after(oldDSTEnd08.getTime())) && (this.m_eventCreated.before(newDSTEnd08.getTime())))) {
	        long newDate = this.m_eventCreated.getTime();
	        newDate -= 3600000L;
	        this.m_eventCreated.setTime(newDate);
	        bRet = true;
	      }
	      if (((this.m_eventModified.after(newDSTStart.getTime())) && (this.m_eventModified.before(oldDSTStart.getTime()))) || ((this.m_eventModified.after(oldDSTEnd.getTime())) && (this.m_eventModified.before(newDSTEnd.getTime()))) || ((this.m_eventModified.after(newDSTStart08.getTime())) && (this.m_eventModified.before(oldDSTStart08.getTime()))) || ((this.m_eventModified.after(oldDSTEnd08.getTime())) && (this.m_eventModified.before(newDSTEnd08.getTime())))) {
	        long newDate = this.m_eventModified.getTime();
	        newDate -= 3600000L;
	        this.m_eventModified.setTime(newDate);
	        bRet = true;
	      }
	      if (((this.m_eventRecurringInfo.m_RepeatUntil.after(newDSTStart.getTime())) && (this.m_eventRecurringInfo.m_RepeatUntil.before(oldDSTStart.getTime()))) || ((this.m_eventRecurringInfo.m_RepeatUntil.after(oldDSTEnd.getTime())) && (this.m_eventRecurringInfo.m_RepeatUntil.before(newDSTEnd.getTime()))) || ((this.m_eventRecurringInfo.m_RepeatUntil.after(newDSTStart08.getTime())) && (this.m_eventRecurringInfo.m_RepeatUntil.before(oldDSTStart08.getTime()))) || ((this.m_eventRecurringInfo.m_RepeatUntil.after(oldDSTEnd08.getTime())) && (this.m_eventRecurringInfo.m_RepeatUntil.before(newDSTEnd08.getTime())))) {
	        long newDate = this.m_eventRecurringInfo.m_RepeatUntil.getTime();
	        newDate -= 3600000L;
	        this.m_eventRecurringInfo.m_RepeatUntil.setTime(newDate);
	        bRet = true;
	      }
	      // Every exception is copied into a new list, shifted or not, and bRet becomes true
	      // whenever the list has at least one entry.
	      Vector<Date> upgradedExceptions = new Vector();
	      Enumeration re = this.m_eventRecurringInfo.m_exceptions.elements();
	      while (re.hasMoreElements()) {
	        Date exceptDate = (Date)re.nextElement();
	        if ((((exceptDate.after(newDSTStart.getTime())) && (exceptDate.before(oldDSTStart.getTime()))) || ((exceptDate.after(oldDSTEnd.getTime())) && (exceptDate.before(newDSTEnd.getTime()))) || ((exceptDate.after(newDSTStart08.getTime())) && (exceptDate.before(oldDSTStart08.getTime()))) || ((exceptDate.after(oldDSTEnd08.getTime())) && (exceptDate.before(newDSTEnd08.getTime()))))) {
	          long newDate = exceptDate.getTime();
	          newDate -= 3600000L;
	          exceptDate.setTime(newDate);
	        }
	        upgradedExceptions.add(exceptDate);
	        bRet = true;
	      }
	      this.m_eventRecurringInfo.m_exceptions = upgradedExceptions;
	      return bRet;
	    }
	    return bRet;
	  }

	  /**
	   * For events stored before version 7 in a daylight-time zone, runs every stored date through
	   * AdjustClientDateForDST with false and returns true. m_eventVersion is not changed here;
	   * SetCurrentVersion is what raises it.
	   */
	  public boolean ConvertDates()
	  {
	    boolean bRet = false;
	    TimeZone zone = TimeZone.getTimeZone(this.m_eventRecurringInfo.m_refTimeZone);
	    if ((zone.useDaylightTime()) && (this.m_eventVersion < 7)) {
	      this.m_eventStart = OTPUtils.AdjustClientDateForDST(this.m_eventStart, zone, false);
	      this.m_eventEnd = OTPUtils.AdjustClientDateForDST(this.m_eventEnd, zone, false);
	      this.m_eventCreated = OTPUtils.AdjustClientDateForDST(this.m_eventCreated, zone, false);
	      this.m_eventModified = OTPUtils.AdjustClientDateForDST(this.m_eventModified, zone, false);
	      this.m_eventRecurringInfo.m_RepeatUntil = OTPUtils.AdjustClientDateForDST(this.m_eventRecurringInfo.m_RepeatUntil, zone, false);
	      Vector<Date> upgradedExceptions = new Vector();
	      Enumeration re = this.m_eventRecurringInfo.m_exceptions.elements();
	      while (re.hasMoreElements()) {
	        Date exceptDate = (Date)re.nextElement();
	        upgradedExceptions.add(OTPUtils.AdjustClientDateForDST(exceptDate, zone, false));
	      }
	      this.m_eventRecurringInfo.m_exceptions = upgradedExceptions;
	      bRet = true;
	      return bRet;
	    }

	    return bRet;
	  }

	  /**
	   * A repeating event whose single occurrence lasts over 24 hours has its end moved to the
	   * start's day, keeping the end's time of day in the reference zone. Example: start 9:00 on
	   * one day, end 10:00 two days later becomes 10:00 on the start day; m_eventActualTime is not
	   * recomputed.
	   */
	  public boolean CheckDates()
	  {
	    boolean bRet = false;
	    if ((this.m_eventEnd.getTime() - this.m_eventStart.getTime() > 86400000L) && (this.m_eventRecurringInfo.DoesRepeat()))
	    {
	      OTPUtils.Log(new StringBuilder("Correcting a recurring event that spans more than 24 hours per occurance, ").append(this.m_eventName).append(" (").append(this.m_eventID).append(")").toString(), 1);

	      TimeZone tz = TimeZone.getTimeZone(this.m_eventRecurringInfo.m_refTimeZone);
	      Calendar startCal = Calendar.getInstance(tz);
	      startCal.setTimeInMillis(this.m_eventStart.getTime());
	      Calendar endCal = Calendar.getInstance(tz);
	      endCal.setTimeInMillis(this.m_eventEnd.getTime());
	      // Calendar field numbers 2, 5 and 1 are MONTH, DAY_OF_MONTH and YEAR.
	      endCal.set(2, startCal.get(2));
	      endCal.set(5, startCal.get(5));
	      endCal.set(1, startCal.get(1));
	      // If the moved end falls before the start (e.g. 22:00 start, 01:00 end), the end is set
	      // equal to the start, giving a zero-length occurrence.
	      if (startCal.getTimeInMillis() > endCal.getTimeInMillis())
	        endCal.setTimeInMillis(startCal.getTimeInMillis());
	      this.m_eventEnd = endCal.getTime();

	      bRet = true;
	    }
	    return bRet;
	  }

	  /**
	   * True when the first occurrence overlaps the range, or when the event repeats and a later
	   * occurrence is found inside it.
	   */
	  public boolean TimesIntersect(DateRange dtRange)
	  {
	    boolean result = dtRange.TimesIntersect(GetEventFirstRange());
	    result = (result) || ((this.m_eventRecurringInfo.DoesRepeat()) && (!GetNextOccurance(dtRange).IsEmpty()));
	    return result;
	  }

	  /**
	   * Rewrites every reference to oldUser (attendee, creator, modifier, sync record user names)
	   * to newUser, and bumps the revision once if anything changed.
	   */
	  public boolean UserNameChanged(OTPUser oldUser, OTPUser newUser)
	  {
	    boolean eventChanged = false;
	    String testPath = oldUser.GetPathName();
	    Enumeration ne = this.m_eventAttendees.elements();
	    while (ne.hasMoreElements()) {
	      OTPUser attendee = (OTPUser)ne.nextElement();
	      if (testPath.equals(attendee.GetPathName()))
	      {
	        this.m_eventAttendees.remove(attendee);
	        // newUser is added only if not already an attendee, so renaming into an existing
	        // attendee does not create a duplicate.
	        if (!ContainsAttendee(newUser))
	          this.m_eventAttendees.add(newUser);
	        eventChanged = true;
	      }
	    }
	    if (testPath.equals(this.m_eventCreator.GetPathName()))
	    {
	      this.m_eventCreator = newUser;
	      eventChanged = true;
	    }
	    if (testPath.equals(this.m_eventModifiedBy.GetPathName()))
	    {
	      this.m_eventModifiedBy = newUser;
	      eventChanged = true;
	    }

	    Vector statusList = GetPalmSyncStatuses(oldUser.GetUserName());
	    Enumeration e = statusList.elements();
	    while (e.hasMoreElements())
	    {
	      PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
	      curStatus.SetUserName(newUser.GetUserName());
	      eventChanged = true;
	    }

	    if (eventChanged)
	      this.m_eventRevision += 1;
	    return eventChanged;
	  }

	  /**
	   * Moves every stored date from the old reference zone to newZone: each is first adjusted
	   * with true against the old zone, then with false against the new one, and the reference
	   * zone is updated. The user argument is not used.
	   */
	  public boolean UserTimeZoneChanged(OTPUser user, String newZone)
	  {
	    boolean bRet = false;
	    if (this.m_eventRecurringInfo.m_refTimeZone != newZone)
	    {
	      TimeZone newTimeZone = TimeZone.getTimeZone(newZone);
	      TimeZone refTimeZone = TimeZone.getTimeZone(this.m_eventRecurringInfo.m_refTimeZone);

	      Date eventStart = OTPUtils.AdjustClientDateForDST(this.m_eventStart, refTimeZone, true);
	      Date eventEnd = OTPUtils.AdjustClientDateForDST(this.m_eventEnd, refTimeZone, true);
	      Date eventCreated = OTPUtils.AdjustClientDateForDST(this.m_eventCreated, refTimeZone, true);
	      Date eventModified = OTPUtils.AdjustClientDateForDST(this.m_eventModified, refTimeZone, true);
	      Date eventRepeatUntil = OTPUtils.AdjustClientDateForDST(this.m_eventRecurringInfo.m_RepeatUntil, refTimeZone, true);
	      this.m_eventStart = OTPUtils.AdjustClientDateForDST(eventStart, newTimeZone, false);
	      this.m_eventEnd = OTPUtils.AdjustClientDateForDST(eventEnd, newTimeZone, false);
	      this.m_eventCreated = OTPUtils.AdjustClientDateForDST(eventCreated, newTimeZone, false);
	      this.m_eventModified = OTPUtils.AdjustClientDateForDST(eventModified, newTimeZone, false);
	      this.m_eventRecurringInfo.m_RepeatUntil = OTPUtils.AdjustClientDateForDST(eventRepeatUntil, newTimeZone, false);
	      this.m_eventRecurringInfo.m_refTimeZone = newZone;
	      Vector<Date> changedExceptions = new Vector();
	      Enumeration re = this.m_eventRecurringInfo.m_exceptions.elements();
	      while (re.hasMoreElements()) {
	        Date exceptDate = (Date)re.nextElement();
	        exceptDate = OTPUtils.AdjustClientDateForDST(exceptDate, refTimeZone, true);
	        changedExceptions.add(OTPUtils.AdjustClientDateForDST(exceptDate, newTimeZone, false));
	      }
	      this.m_eventRecurringInfo.m_exceptions = changedExceptions;
	      bRet = true;
	      return bRet;
	    }
	    return bRet;
	  }

	  /**
	   * True when any given path name matches an attendee's path name, ignoring case; an
	   * exception, such as a non-String element, is logged and the result so far is returned.
	   */
	  public boolean ContainsAttendees(Vector attendees)
	  {
	    boolean found = false;
	    try {
	      Enumeration fe = attendees.elements();
	      while ((fe.hasMoreElements()) && (!found))
	      {
	        String testPath = (String)fe.nextElement();
	        Enumeration ne = this.m_eventAttendees.elements();
	        while ((ne.hasMoreElements()) && (!found))
	        {
	          OTPUser attendee = (OTPUser)ne.nextElement();
	          found = testPath.equalsIgnoreCase(attendee.GetPathName());
	        }
	      }
	    } catch (Exception e) {
	      OTPUtils.LogException(e);
	    }
	    return found;
	  }

	  /**
	   * Single-path variant of ContainsAttendees, also case-insensitive.
	   */
	  public boolean ContainsAttendee(String testPath)
	  {
	    boolean found = false;
	    Enumeration ne = this.m_eventAttendees.elements();
	    while ((ne.hasMoreElements()) && (!found))
	    {
	      OTPUser attendee = (OTPUser)ne.nextElement();
	      found = testPath.equalsIgnoreCase(attendee.GetPathName());
	    }
	    return found;
	  }

	  /**
	   * Matches by OTPUser.SameUser rather than by path name.
	   */
	  public boolean ContainsAttendee(OTPUser attendee)
	  {
	    boolean found = false;
	    try {
	      Enumeration ne = this.m_eventAttendees.elements();
	      while ((ne.hasMoreElements()) && (!found))
	      {
	        OTPUser myattendee = (OTPUser)ne.nextElement();
	        found = attendee.SameUser(myattendee);
	      }
	    } catch (Exception e) {
	      OTPUtils.LogException(e);
	    }
	    return found;
	  }

	  /**
	   * Case-sensitive match; a path listed twice in the input adds the matching attendee twice.
	   */
	  public Vector<OTPUser> GetAttendeesInCommon(Vector<String> attendees)
	  {
	    Vector<OTPUser> found = new Vector();
	    try {
	      Enumeration fe = attendees.elements();
	      while (fe.hasMoreElements())
	      {
	        String testPath = (String)fe.nextElement();
	        Enumeration ne = this.m_eventAttendees.elements();
	        while (ne.hasMoreElements())
	        {
	          OTPUser attendee = (OTPUser)ne.nextElement();
	          if (testPath.equals(attendee.GetPathName())) {
	            found.addElement(attendee);
	          }
	        }
	      }
	    } catch (Exception e) {
	      OTPUtils.LogException(e);
	    }
	    return found;
	  }

	  /**
	   * Removes only the first attendee whose path name matches exactly, case included; the break
	   * ends the enumeration once the Vector has changed.
	   */
	  public void RemoveAttendee(String testPath)
	  {
	    try {
	      Enumeration ne = this.m_eventAttendees.elements();
	      while (ne.hasMoreElements())
	      {
	        OTPUser attendee = (OTPUser)ne.nextElement();
	        if (testPath.equals(attendee.GetPathName()))
	        {
	          this.m_eventAttendees.removeElement(attendee);
	          break;
	        } 
	      }
	    }
	    catch (Exception e) {
	      OTPUtils.LogException(e);
	    }
	  }

	  public String toString()
	  {
	    return GetContents();
	  }

	  /**
	   * Uppercases attendee names but not searchString, so callers must pass it already
	   * uppercased, as IncludeInFind does.
	   */
	  public boolean SearchAttendees(String searchString) {
	    boolean found = false;
	    Enumeration ne = this.m_eventAttendees.elements();
	    while ((ne.hasMoreElements()) && (!found))
	    {
	      OTPUser attendee = (OTPUser)ne.nextElement();
	      found = attendee.GetUserName().toUpperCase().indexOf(searchString) >= 0;
	    }
	    return found;
	  }

	  /**
	   * Same contract as SearchAttendees: searchString must already be uppercase; unresolved
	   * contacts are skipped.
	   */
	  public boolean SearchContacts(String searchString)
	  {
	    boolean found = false;
	    Enumeration ne = this.m_eventContacts.elements();
	    while ((ne.hasMoreElements()) && (!found))
	    {
	      String contactID = (String)ne.nextElement();
	      OTPContact contact = OTPServer.GetServer().GetContact(contactID);
	      if (contact != null)
	        found = contact.GetName().toUpperCase().indexOf(searchString) >= 0;
	    }
	    return found;
	  }

	  /**
	   * A private contact whose creator does not let searchName view private contacts makes the
	   * whole result false at once, even if an earlier contact had matched.
	   */
	  public boolean SearchContacts(OTPName searchName, ContactSearchParams searchParams) {
	    boolean found = false;
	    Enumeration ne = this.m_eventContacts.elements();
	    while ((ne.hasMoreElements()) && (!found))
	    {
	      String contactID = (String)ne.nextElement();
	      OTPContact contact = OTPServer.GetServer().GetContact(contactID);
	      if (contact != null)
	      {
	        if (contact.IsPrivate()) {
	          OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(contact.GetCreatedBy().GetName(), searchName);

	          if (!slip.CanViewPrivateContacts()) {
	            return false;
	          }
	        }
	        found = (found | contact.IncludeInFind(searchParams));
	      }
	    }
	    return found;
	  }

	  /**
	   * The event's creator must let searchName view the schedule, and private events also need
	   * private-event permission. Only then is the uppercased text searched in the enabled fields,
	   * and any single hit is enough.
	   */
	  public boolean IncludeInFind(String searchString, OTPName searchName, boolean checkDescription, boolean checkAttendees, boolean checkLocation, boolean checkAgenda, boolean checkLabel, boolean checkContacts)
	  {
	    boolean result = false;

	    OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(this.m_eventCreator.GetName(), searchName);
	    if (this.m_eventPrivate != 0)
	      result = (slip.CanViewPrivateEvents()) && (slip.CanViewSchedule());
	    else {
	      result = slip.CanViewSchedule();
	    }
	    if (result)
	    {
	      result = false;
	      searchString = searchString.toUpperCase();
	      if (checkDescription) {
	        result |= this.m_eventName.toUpperCase().indexOf(searchString) >= 0;
	      }
	      if (checkAttendees) {
	        result |= SearchAttendees(searchString);
	      }
	      if (checkContacts) {
	        result |= SearchContacts(searchString);
	      }
	      // The checkLocation flag compares the search text with the keyword's name, and only when
	      // a keyword is set.
	      if ((checkLocation) && (this.m_eventKeyword != null)) {
	        result |= this.m_eventKeyword.GetName().toUpperCase().indexOf(searchString) >= 0;
	      }

	      if (checkAgenda) {
	        result |= this.m_eventAgenda.toUpperCase().indexOf(searchString) >= 0;
	      }
	      if ((checkLabel) && (this.m_eventLabel != null)) {
	        result |= this.m_eventLabel.GetName().toUpperCase().indexOf(searchString) >= 0;
	      }
	    }

	    return result;
	  }

	  /**
	   * Visible when any attendee's sharing slip lets searchName view the schedule (plus private
	   * events for a private event); when contact checks are requested, the result is then
	   * replaced by the contact search.
	   */
	  public boolean IncludeInFind(OTPName searchName, EventSearchParams searchParams, ContactSearchParams contactParams)
	  {
	    boolean bResult = false;

	    Enumeration ne = this.m_eventAttendees.elements();
	    while ((ne.hasMoreElements()) && (!bResult))
	    {
	      OTPUser attendee = (OTPUser)ne.nextElement();
	      OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(attendee.GetName(), searchName);
	      if (this.m_eventPrivate != 0) {
	        bResult = (slip.CanViewPrivateEvents()) && (slip.CanViewSchedule()); continue;
	      }
	      bResult = slip.CanViewSchedule();
	    }

	    if ((bResult) && (searchParams.checkContacts)) {
	      bResult = SearchContacts(searchName, contactParams);
	    }
	    return bResult;
	  }

	  /**
	   * Sets one field from an imported column whose index nType matches the c-constants. Date and
	   * time halves are joined as "date time" once both have arrived and parsed with ConvertDate;
	   * unknown indexes are ignored.
	   */
	  public void ImportEventData(String data, int nType, TimeZone timeZone)
	  {
	    switch (nType)
	    {
	    case 0:
	      // Names are cut to at most 255 characters.
	      this.m_eventName = data.substring(0, Math.min(255, data.length()));
	      break;
	    case 1:
	      this.m_startDate = data;
	      // The start is parsed only once both halves exist; any reminder already built is moved
	      // to the new start.
	      if (this.m_startTime != null) {
	        this.m_startDate = new StringBuilder(String.valueOf(this.m_startDate)).append(" ").append(this.m_startTime).toString();
	        this.m_eventStart = ConvertDate(this.m_startDate, timeZone);
	        if (this.m_myAlarm != null) {
	          this.m_myAlarm.SetAlarmTime(this.m_eventStart);
	          this.m_myAlarm.SetEmailAlarmTime(this.m_eventStart);
	        }
	      }
	      break;
	    case 2:
	      this.m_startTime = data;
	      if (this.m_startDate != null) {
	        this.m_startDate = new StringBuilder(String.valueOf(this.m_startDate)).append(" ").append(this.m_startTime).toString();
	        this.m_eventStart = ConvertDate(this.m_startDate, timeZone);
	        if (this.m_myAlarm != null) {
	          this.m_myAlarm.SetAlarmTime(this.m_eventStart);
	          this.m_myAlarm.SetEmailAlarmTime(this.m_eventStart);
	        }
	      }
	      break;
	    case 3:
	      this.m_endDate = data;
	      if (this.m_endTime != null) {
	        this.m_endDate = new StringBuilder(String.valueOf(this.m_endDate)).append(" ").append(this.m_endTime).toString();
	        this.m_eventEnd = ConvertDate(this.m_endDate, timeZone);
	        // The end also becomes the repeat-until date, sharing the same Date object.
	        this.m_eventRecurringInfo.m_RepeatUntil = this.m_eventEnd;
	      }
	      break;
	    case 4:
	      this.m_endTime = data;
	      if (this.m_endDate != null) {
	        this.m_endDate = new StringBuilder(String.valueOf(this.m_endDate)).append(" ").append(this.m_endTime).toString();
	        this.m_eventEnd = ConvertDate(this.m_endDate, timeZone);
	        this.m_eventRecurringInfo.m_RepeatUntil = this.m_eventEnd;
	      }
	      break;
	    case 5:
	      // A "TRUE" reminder (any case) creates the alarm under this event's id, so the id must
	      // already be set. Advance notice is start minus reminder in whole minutes, e.g. start
	      // 10:00 and reminder 9:45 give 15.
	      if (data.toUpperCase().equals("TRUE")) {
	        this.m_myAlarm = new OTPAlarm();
	        this.m_myAlarm.InitID();
	        this.m_myAlarm.SetScheduledForItem(this.m_eventID);
	        if (this.m_eventCreator.GetUserName().length() > 0) {
	          this.m_myAlarm.SetScheduledBy(this.m_eventCreator.GetUserName());
	          this.m_myAlarm.SetScheduledFor(this.m_eventCreator.GetUserName());
	        }
	        if ((this.m_reminderDate != null) && (this.m_reminderTime != null)) {
	          Date tempDate = ConvertDate(this.m_reminderDate, timeZone);
	          this.m_myAlarm.SetAlarmTime(this.m_eventStart);
	          this.m_myAlarm.SetEmailAlarmTime(this.m_eventStart);
	          this.m_myAlarm.SetNextAlarmTime(tempDate);
	          this.m_myAlarm.SetNextEmailAlarmTime(tempDate);
	          int notice = (int)((this.m_eventStart.getTime() - tempDate.getTime()) / 1000L / 60L);
	          this.m_myAlarm.SetAdvanceNotice(notice);
	        }
	      }
	      break;
	    case 6:
	      this.m_reminderDate = data;
	      if (this.m_reminderTime != null) {
	        this.m_reminderDate = new StringBuilder(String.valueOf(this.m_reminderDate)).append(" ").append(this.m_reminderTime).toString();
	        if (this.m_myAlarm != null) {
	          Date tempDate = ConvertDate(this.m_reminderDate, timeZone);
	          this.m_myAlarm.SetAlarmTime(this.m_eventStart);
	          this.m_myAlarm.SetEmailAlarmTime(this.m_eventStart);
	          this.m_myAlarm.SetNextAlarmTime(tempDate);
	          this.m_myAlarm.SetNextEmailAlarmTime(tempDate);
	          int notice = (int)((this.m_eventStart.getTime() - tempDate.getTime()) / 1000L / 60L);
	          this.m_myAlarm.SetAdvanceNotice(notice);
	        }
	      }
	      break;
	    case 7:
	      this.m_reminderTime = data;
	      if (this.m_reminderDate != null) {
	        this.m_reminderDate = new StringBuilder(String.valueOf(this.m_reminderDate)).append(" ").append(this.m_reminderTime).toString();
	        if (this.m_myAlarm != null) {
	          Date tempDate = ConvertDate(this.m_reminderDate, timeZone);
	          this.m_myAlarm.SetAlarmTime(this.m_eventStart);
	          this.m_myAlarm.SetEmailAlarmTime(this.m_eventStart);
	          this.m_myAlarm.SetNextAlarmTime(tempDate);
	          this.m_myAlarm.SetNextEmailAlarmTime(tempDate);
	          int notice = (int)((this.m_eventStart.getTime() - tempDate.getTime()) / 1000L / 60L);
	          this.m_myAlarm.SetAdvanceNotice(notice);
	        }
	      }
	      break;
	    case 8:
	      // The organizer becomes creator, modifier and first attendee, and takes over the
	      // reminder if one exists.
	      OTPUser owner = OTPServer.GetServer().GetUser(data);
	      if (owner != null) {
	        this.m_eventModifiedBy = owner;
	        this.m_eventCreator = owner;
	        this.m_eventAttendees.add(owner);
	        if (this.m_myAlarm != null) {
	          this.m_myAlarm.SetScheduledBy(owner.GetUserName());
	          this.m_myAlarm.SetScheduledFor(owner.GetUserName());
	        }
	      }
	      break;
	    case 9:
	    case 10:
	    case 11:
	    {
	      // Attendee columns are ";"-separated, and anything from one character before the first
	      // "(" is cut off, e.g. "Room A (Main)" becomes "Room A"; a name starting with "(" makes
	      // substring throw. Unknown names are skipped without a duplicate check.
	      StringTokenizer tokenString = new StringTokenizer(data, ";");
	      while (tokenString.hasMoreTokens()) {
	        String attendeeName = tokenString.nextToken();
	        int firstParen = attendeeName.indexOf('(');
	        if (firstParen >= 0) {
	          attendeeName = attendeeName.substring(0, firstParen - 1);
	        }
	        OTPUser attendee = OTPServer.GetServer().GetUser(attendeeName);
	        if (attendee != null) {
	          this.m_eventAttendees.add(attendee);
	        }
	      }
	      break;
	    }
	    case 12:
	    {
	      String labelName = "";

	      StringTokenizer tokenString = new StringTokenizer(data, ";");
	      // Only the first ";"-separated category is used as the label name; empty data makes
	      // nextToken throw.
	      labelName = tokenString.nextToken();
	      OTPLabel label = OTPServer.GetServer().GetDBAccess().GetOTPLabel(labelName);
	      if (label != null)
	        this.m_eventLabel = label;
	      break;
	    }
	    case 13:
	      this.m_eventAgenda = data;
	      break;
	    case 14:
	      // The location column is looked up as a keyword name; an unknown name leaves the keyword
	      // unchanged.
	      OTPKeyword keyword = OTPServer.GetServer().GetDBAccess().GetOTPKeyword(data);
	      if (keyword != null)
	        this.m_eventKeyword = keyword;
	      break;
	    case 15:
	      if (data.toUpperCase().equals("TRUE"))
	        this.m_eventPrivate = 1;
	      else
	        this.m_eventPrivate = 0;
	      break;
	    default:
	      break;
	    }
	  }

	  /**
	   * Parses "MM/dd/yyyy hh:mm:ss a" in the given zone; text that does not parse is logged and
	   * replaced by the current time, so a bad date never stops an import.
	   */
	  private Date ConvertDate(String dateString, TimeZone timeZone) {
	    Date newDate = new Date();
	    Calendar myCal = Calendar.getInstance();
	    myCal.setTimeZone(timeZone);
	    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
	    dateFormat.setCalendar(myCal);
	    try {
	      newDate = dateFormat.parse(dateString);
	    } catch (ParseException pe) {
	      OTPUtils.Log(new StringBuilder("Error in event data: invalid date format, for event ").append(this.m_eventName).append(", current date/time used.").toString(), 1);

	      newDate = new Date();
	    }
	    return newDate;
	  }

	  /**
	   * Writes the event in one of three text formats chosen by format; any other value writes
	   * nothing. DataOutputStream.writeBytes keeps only the low byte of each character.
	   */
	  public void ExportEventData(long format, EventOccurance occurance, DataOutputStream outStream)
	    throws IOException
	  {
	    // Formats 1 and 2 write one tab-separated record ending in a tab and a carriage return; an
	    // occurrence, when given, supplies the start and end in place of the first occurrence.
	    if ((format == 1L) || (format == 2L))
	    {
	      int delimiter = 9;
	      outStream.writeBytes(GetEventName());
	      outStream.writeByte(delimiter);
	      outStream.writeBytes(GetEventKeyword());
	      outStream.writeByte(delimiter);
	      outStream.writeBytes(GetEventID());
	      outStream.writeByte(delimiter);
	      Date startDate;
	      Date endDate;
	      if (occurance != null)
	      {
	        startDate = occurance.GetStartDate();
	        endDate = occurance.GetEndDate();
	      }
	      else {
	        startDate = GetEventStart();
	        endDate = GetEventEnd();
	      }
	      SimpleDateFormat theFormat = new SimpleDateFormat();
	      outStream.writeBytes(theFormat.format(startDate).toString());
	      outStream.writeByte(delimiter);
	      outStream.writeBytes(theFormat.format(endDate).toString());
	      outStream.writeByte(delimiter);
	      outStream.writeBytes(new Integer(this.m_eventActualTime).toString());
	      outStream.writeByte(delimiter);
	      // Recurrence is packed as "(howoften,repeatuntil,daily,monthly,weekly)", with monthly
	      // ahead of weekly.
	      outStream.writeBytes("(");
	      outStream.writeBytes(new Integer(this.m_eventRecurringInfo.m_HowOften).toString());
	      outStream.writeBytes(",");
	      outStream.writeBytes(theFormat.format(this.m_eventRecurringInfo.m_RepeatUntil).toString());
	      outStream.writeBytes(",");
	      outStream.writeBytes(Integer.toString(this.m_eventRecurringInfo.m_DailyExceptions));
	      outStream.writeBytes(",");
	      outStream.writeBytes(Integer.toString(this.m_eventRecurringInfo.m_MonthlyExceptions));
	      outStream.writeBytes(",");
	      outStream.writeBytes(Integer.toString(this.m_eventRecurringInfo.m_WeeklyExceptions));
	      outStream.writeBytes(")");
	      outStream.writeByte(delimiter);
	      outStream.writeBytes(theFormat.format(this.m_eventCreated).toString());
	      outStream.writeByte(delimiter);
	      outStream.writeBytes(theFormat.format(this.m_eventModified).toString());
	      outStream.writeByte(delimiter);
	      outStream.writeBytes(Integer.toString(this.m_eventPrivate));
	      outStream.writeByte(delimiter);
	      if (this.m_eventSignInOut) {
	        outStream.writeBytes("1");
	      } else {
	        outStream.writeBytes("0");
	      }
	      outStream.writeByte(delimiter);
	      outStream.writeBytes(GetEventLabelName());
	      // The label name is followed by "(r,g,b)" only when a label is set; otherwise "None" is
	      // written alone.
	      if (this.m_eventLabel != null) {
	        outStream.writeBytes("(");
	        outStream.writeBytes(Integer.toString(this.m_eventLabel.GetRed()));
	        outStream.writeBytes(",");
	        outStream.writeBytes(Integer.toString(this.m_eventLabel.GetGreen()));
	        outStream.writeBytes(",");
	        outStream.writeBytes(Integer.toString(this.m_eventLabel.GetBlue()));
	        outStream.writeBytes(")");
	      }
	      outStream.writeByte(delimiter);
	      outStream.writeBytes(this.m_eventCreator.GetUserName());
	      outStream.writeByte(delimiter);
	      Enumeration ne = this.m_eventAttendees.elements();
	      while (ne.hasMoreElements()) {
	        OTPUser attendee = (OTPUser)ne.nextElement();
	        outStream.writeBytes(attendee.GetUserName());
	        if (ne.hasMoreElements()) {
	          outStream.writeBytes(",");
	        }
	      }
	      outStream.writeByte(delimiter);
	      outStream.writeBytes(this.m_eventAgenda);
	      outStream.writeByte(delimiter);
	      Enumeration ne1 = this.m_eventContacts.elements();
	      while (ne1.hasMoreElements()) {
	        String contact = (String)ne1.nextElement();
	        outStream.writeBytes(contact);
	        if (ne1.hasMoreElements())
	          outStream.writeBytes(",");
	      }
	      outStream.writeByte(delimiter);
	      outStream.writeBytes(this.m_Custom1.toString());
	      outStream.writeByte(delimiter);
	      outStream.writeBytes(this.m_Custom1Name.toString());
	      outStream.writeByte(delimiter);
	      outStream.writeBytes(this.m_Custom2.toString());
	      outStream.writeByte(delimiter);
	      outStream.writeByte(13);
	    }
	    else if (format == 3L) {
	      // Format 3 writes nothing for private events and needs a non-null occurrence. It writes
	      // one "|"-separated, newline-terminated line per calendar day from the start's day to
	      // the end's day, e.g. 22:00 to 01:00 the next day gives two lines.
	      if (this.m_eventPrivate == 0)
	      {
	        Date occurStart = occurance.GetStartDate();
	        Date occurEnd = occurance.GetEndDate();
	        Calendar calendar = Calendar.getInstance();
	        Calendar startCal = Calendar.getInstance();
	        calendar.setTime(occurStart);
	        // Truncates start and end to midnight so the loop counts whole days, stepping by
	        // 86400000 ms.
	        calendar.set(calendar.get(1), calendar.get(2), calendar.get(5), 0, 0, 0);
	        Date date = calendar.getTime();
	        long curDate = date.getTime();

	        calendar.setTime(occurEnd);
	        calendar.set(calendar.get(1), calendar.get(2), calendar.get(5), 0, 0, 0);
	        date = calendar.getTime();
	        long endDate = date.getTime();
	        startCal.setTime(occurStart);
	        while (curDate <= endDate) {
	          date.setTime(curDate);
	          calendar.setTime(date);
	          // Fields 10, 12 and 13 are HOUR, MINUTE and SECOND; each day's calendar takes the
	          // occurrence start's time of day.
	          calendar.set(10, startCal.get(10));
	          calendar.set(12, startCal.get(12));
	          calendar.set(13, startCal.get(13));
	          outStream.writeBytes(Integer.toString(calendar.get(5)));
	          outStream.writeBytes("|");
	          outStream.writeBytes(Integer.toString(calendar.get(2) + 1));
	          outStream.writeBytes("|");
	          outStream.writeBytes(Integer.toString(calendar.get(1)));
	          outStream.writeBytes("|");
	          outStream.writeBytes(OTPUtils.EncodeForHTML(this.m_eventCreator.GetUserName()));
	          outStream.writeBytes("|");
	          outStream.writeBytes(OTPUtils.EncodeForHTML(this.m_eventCreator.GetUserName()));
	          outStream.writeBytes("|");
	          SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
	          outStream.writeBytes(dateFormat.format(date));
	          outStream.writeBytes("|");
	          outStream.writeBytes(this.m_eventCreator.GetMailAddress());
	          outStream.writeBytes("|");
	          outStream.writeBytes(OTPUtils.EncodeForHTML(GetEventName()));
	          outStream.writeBytes("|");
	          dateFormat = new SimpleDateFormat("h:mm a");
	          outStream.writeBytes(dateFormat.format(occurStart));
	          outStream.writeBytes(" - ");
	          outStream.writeBytes(dateFormat.format(occurEnd));
	          outStream.writeBytes("|");
	          outStream.writeBytes(GetCGIExportBodyText(occurance));
	          outStream.writeBytes("|");
	          outStream.writeBytes(this.m_eventID);
	          outStream.writeBytes("|");
	          dateFormat = new SimpleDateFormat();
	          outStream.writeBytes(dateFormat.format(calendar).toString());
	          outStream.writeBytes("|");
	          if (this.m_eventLabel != null)
	            outStream.writeBytes(this.m_eventLabel.GetColorString());
	          else {
	            outStream.writeBytes("000000");
	          }
	          outStream.writeByte(10);
	          curDate += 86400000L;
	        }
	      }
	    } else if (format == 4L) {
	      // Format 4 writes the full XML from toString followed by a newline.
	      outStream.writeBytes(toString());
	      outStream.writeByte(10);
	    }
	  }

	  /**
	   * Builds the HTML-ish body for format 3: an optional recurrence summary, then attendees,
	   * keyword, label and agenda separated by "<BR>", with user-supplied text HTML-encoded.
	   */
	  public String GetCGIExportBodyText(EventOccurance occurance) {
	    String recurringinfo = this.m_eventRecurringInfo.GetSummaryText();
	    if (recurringinfo.length() > 0) {
	      StringBuffer temp = new StringBuffer(recurringinfo);
	      temp.append("<BR>");
	      recurringinfo = temp.toString();
	    }

	    StringBuffer attendees = new StringBuffer();
	    Enumeration ne = this.m_eventAttendees.elements();
	    while (ne.hasMoreElements()) {
	      OTPUser attendee = (OTPUser)ne.nextElement();
	      attendees.append(OTPUtils.EncodeForHTML(attendee.GetUserName()));
	      if (ne.hasMoreElements()) {
	        attendees.append(", ");
	      }
	    }

	    String result = new StringBuilder(String.valueOf(recurringinfo)).append("Attendees are: ").append(attendees).append("<BR>").append("Keyword: ").append(OTPUtils.EncodeForHTML(GetEventKeyword())).append("<BR>").append("Label: ").append(OTPUtils.EncodeForHTML(GetEventLabelName())).append("<BR>").append("Agenda: ").append(OTPUtils.EncodeForHTML(this.m_eventAgenda)).toString();

	    return result;
	  }
	  
	  
	  /**
	   * Returns the id as a quoted SQL literal with single quotes doubled, e.g. ab'c becomes
	   * 'ab''c'; every query in this class splices this value in directly.
	   */
	  @Override
	  public String GetPrimaryKey()
	  {
	    return new StringBuilder("'").append(this.m_eventID.replace("'", "''")).append("'").toString();
	  }

	  public String GetTableName()
	  {
	    return GetOTPEventTableName();
	  }

	  public static String GetOTPEventTableName() {
	    return "otpevents";
	  }

	  /**
	   * Reads under the shared event lock (false) and releases it in finally even if the base read
	   * fails.
	   */
	  public void ReadFromDB()
	  {
	    try {
	      OTPServer.GetServer().GetDBAccess().LockEvents(false);
	      super.ReadFromDB();
	    } finally {
	      OTPServer.GetServer().GetDBAccess().UnlockEvents();
	    }
	  }

	  /**
	   * Loads only the summary columns; SetInDB(true) is set only when a row is found, and errors
	   * are printed rather than thrown.
	   */
	  public void ReadSummaryFromDB() {
	    try {
	      OTPServer.GetServer().GetDBAccess().LockEvents(false);
	      if (OTPLocalDB.m_dbConnection != null) {
	        Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
	        if (stmt.execute(new StringBuilder("select id, startDate, endDate, revision, howoften, repeatuntil, daily, weekly, monthly, frequency, reftimezone from ").append(GetTableName()).append(" where id = ").append(GetPrimaryKey()).toString()))
	        {
	          ResultSet rs = stmt.getResultSet();
	          if (rs.next())
	          {
	            SetInDB(true);
	            SetSummaryContents(rs);
	          }
	          rs.close();
	          rs = null;
	        }
	        else
	        {
	          OTPUtils.Log("Select statement failed", 2);
	        }
	        stmt.close();
	        stmt = null;
	      }
	    }
	    catch (Exception ex) {
	      ex.printStackTrace();
	    } finally {
	      OTPServer.GetServer().GetDBAccess().UnlockEvents();
	    }
	  }

	  /**
	   * Deletes the exception, attendee, contact-link and sync rows before the base class removes
	   * the main row, all under the exclusive event lock. A failure in the child deletes is
	   * printed and the main delete still runs.
	   */
	  public void RemoveFromDB()
	  {
	    try {
	      OTPServer.GetServer().GetDBAccess().LockEvents(true);
	      if (OTPLocalDB.m_dbConnection != null)
	        try {
	          Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
	          try {
	            stmt.execute(new StringBuilder("delete from recurexceptions where eventid = ").append(GetPrimaryKey()).toString());

	            stmt.execute(new StringBuilder("delete from eventattendees where eventid = ").append(GetPrimaryKey()).toString());

	            stmt.execute(new StringBuilder("delete from linkedeventscontacts where eventid = ").append(GetPrimaryKey()).toString());

	            stmt.execute(new StringBuilder("delete from palmsyncstatus where itemid = ").append(GetPrimaryKey()).toString());
	          } finally {
	            stmt.close();
	          }
	          stmt = null;
	        }
	        catch (Exception ex) {
	          ex.printStackTrace();
	        }
	      super.RemoveFromDB();
	    }
	    finally {
	      OTPServer.GetServer().GetDBAccess().UnlockEvents();
	    }
	  }

	  /**
	   * Saves the event under the exclusive lock: child rows are deleted, the main row is updated
	   * or inserted, then exceptions, attendees, contact links and sync records are written again
	   * from memory. Any exception is printed, the lock is released, and InDB is left unset for a
	   * new row.
	   */
	  public void CommitToDB()
	  {
	    String tableName = GetTableName();
	    if (tableName.length() > 0)
	      try {
	        OTPServer.GetServer().GetDBAccess().LockEvents(true);
	        // CheckInDB decides whether the row already exists, which selects update or insert
	        // below.
	        if (!InDB()) {
	          CheckInDB();
	        }
	        Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
	        // Clearing child rows first means the rows reinserted afterwards mirror the in-memory
	        // lists exactly.
	        stmt.execute(new StringBuilder("delete from recurexceptions where eventid = ").append(GetPrimaryKey()).toString());

	        stmt.execute(new StringBuilder("delete from eventattendees where eventid = ").append(GetPrimaryKey()).toString());

	        stmt.execute(new StringBuilder("delete from linkedeventscontacts where eventid = ").append(GetPrimaryKey()).toString());

	        stmt.execute(new StringBuilder("delete from palmsyncstatus where itemid = ").append(GetPrimaryKey()).toString());

	        String bDeleted = this.m_eventDeleted ? "1" : "0";
	        String keywordID = this.m_eventKeyword == null ? "0" : Integer.toString(this.m_eventKeyword.GetUniqueID());

	        String labelID = this.m_eventLabel == null ? "0" : Integer.toString(this.m_eventLabel.GetUniqueID());

	        String nameString = OTPUtils.EncodeCharactersForSQL(this.m_eventName);
	        // Without an old label, the name "None" and colour 0,0,0 are stored.
	        String oldlabelnameString = "None";
	        int oldlabelRed = 0;
	        int oldlabelGreen = 0;
	        int oldlabelBlue = 0;
	        if (this.m_oldEventLabel != null) {
	          oldlabelnameString = OTPUtils.EncodeCharactersForSQL(this.m_oldEventLabel.GetLabelName());
	          oldlabelRed = this.m_oldEventLabel.m_labelColorRed;
	          oldlabelGreen = this.m_oldEventLabel.m_labelColorGreen;
	          oldlabelBlue = this.m_oldEventLabel.m_labelColorBlue;
	        }
	        // The location is kept in the "oldkeyword" column, which SetContents reads back as
	        // column 21.
	        String oldkeywordString = this.m_eventLocation == null ? "None" : OTPUtils.EncodeCharactersForSQL(this.m_eventLocation);

	        if (InDB()) {
	          stmt.executeUpdate(new StringBuilder("update ").append(GetOTPEventTableName()).append(" set ").append("name='").append(OTPUtils.EncodeCharactersForSQL(this.m_eventName)).append("', ").append("startDate=").append(Long.toString(this.m_eventStart.getTime())).append(", ").append("endDate=").append(Long.toString(this.m_eventEnd.getTime())).append(", ").append("createdDate=").append(Long.toString(this.m_eventCreated.getTime())).append(", ").append("modifiedDate=").append(Long.toString(this.m_eventModified.getTime())).append(", ").append("agenda='").append(OTPUtils.EncodeCharactersForSQL(this.m_eventAgenda)).append("', ").append("link='").append(OTPUtils.EncodeCharactersForSQL(this.m_eventLink)).append("', ").append("custom1='").append(OTPUtils.EncodeCharactersForSQL(this.m_Custom1)).append("', ").append("revision=").append(Integer.toString(this.m_eventRevision)).append(", ").append("version=").append(Integer.toString(this.m_eventVersion)).append(", ").append("actualtime=").append(Integer.toString(this.m_eventActualTime)).append(", ").append("private=").append(Integer.toString(this.m_eventPrivate)).append(", ").append("deleted=").append(bDeleted).append(", ").append("reconciled=").append(Short.toString(this.m_eventReconciled)).append(", ").append("custom2='").append(OTPUtils.EncodeCharactersForSQL(this.m_Custom2)).append("', ").append("oldlabelname='").append(oldlabelnameString).append("', ").append("oldlabelRed=").append(Integer.toString(oldlabelRed)).append(", ").append("oldlabelGreen=").append(Integer.toString(oldlabelGreen)).append(", ").append("oldlabelBlue=").append(Integer.toString(oldlabelBlue)).append(", ").append("oldkeyword='").append(oldkeywordString).append("', ").append("howoften=").append(Short.toString(this.m_eventRecurringInfo.m_HowOften)).append(", ").append("repeatuntil=").append(Long.toString(this.m_eventRecurringInfo.m_RepeatUntil.getTime())).append(", ").append("daily=").append(Integer.toString(this.m_eventRecurringInfo.m_DailyExceptions)).append(", ").append("weekly=").append(Integer.toString(this.m_eventRecurringInfo.m_WeeklyExceptions)).append(", ").append("monthly=").append(Integer.toString(this.m_eventRecurringInfo.m_MonthlyExceptions)).append(", ").append("frequency=").append(Integer.toString(this.m_eventRecurringInfo.m_Frequency)).append(", ").append("reftimezone='").append(this.m_eventRecurringInfo.m_refTimeZone).append("', ").append("creator=").append(this.m_eventCreator.GetPrimaryKey()).append(", ").append("modifiedby=").append(this.m_eventModifiedBy.GetPrimaryKey()).append(", ").append("keyword=").append(keywordID).append(", ").append("label=").append(labelID).append(", ").append("custom1name='").append(OTPUtils.EncodeCharactersForSQL(this.m_Custom1Name)).append("'").append(" where ").append("id=").append(GetPrimaryKey()).toString());
	        }
	        else
	        {
	          // Values go in table column order; SetContents reads by these positions, so
	          // reordering here breaks loading.
	          stmt.execute(new StringBuilder("insert into ").append(GetOTPEventTableName()).append(" values (").append(GetPrimaryKey()).append(", ").append("'").append(nameString).append("', ").append(Long.toString(this.m_eventStart.getTime())).append(", ").append(Long.toString(this.m_eventEnd.getTime())).append(", ").append(Long.toString(this.m_eventCreated.getTime())).append(", ").append(Long.toString(this.m_eventModified.getTime())).append(", ").append("'").append(OTPUtils.EncodeCharactersForSQL(this.m_eventAgenda)).append("', ").append("'").append(OTPUtils.EncodeCharactersForSQL(this.m_eventLink)).append("', ").append("'").append(OTPUtils.EncodeCharactersForSQL(this.m_Custom1)).append("', ").append(Integer.toString(this.m_eventRevision)).append(", ").append(Integer.toString(this.m_eventVersion)).append(", ").append(Integer.toString(this.m_eventActualTime)).append(", ").append(Integer.toString(this.m_eventPrivate)).append(", ").append(bDeleted).append(", ").append(Short.toString(this.m_eventReconciled)).append(", ").append("'").append(OTPUtils.EncodeCharactersForSQL(this.m_Custom2)).append("', ").append("'").append(oldlabelnameString).append("', ").append(Integer.toString(oldlabelRed)).append(", ").append(Integer.toString(oldlabelGreen)).append(", ").append(Integer.toString(oldlabelBlue)).append(", '").append(oldkeywordString).append("', ").append(Short.toString(this.m_eventRecurringInfo.m_HowOften)).append(", ").append(Long.toString(this.m_eventRecurringInfo.m_RepeatUntil.getTime())).append(", ").append(Integer.toString(this.m_eventRecurringInfo.m_DailyExceptions)).append(", ").append(Integer.toString(this.m_eventRecurringInfo.m_WeeklyExceptions)).append(", ").append(Integer.toString(this.m_eventRecurringInfo.m_MonthlyExceptions)).append(", ").append(Integer.toString(this.m_eventRecurringInfo.m_Frequency)).append(", '").append(this.m_eventRecurringInfo.m_refTimeZone).append("', ").append(this.m_eventCreator.GetPrimaryKey()).append(", ").append(this.m_eventModifiedBy.GetPrimaryKey()).append(", ").append(keywordID).append(", ").append(labelID).append(", '").append(OTPUtils.EncodeCharactersForSQL(this.m_Custom1Name)).append("'").append(")").toString());
	        }

	        Enumeration ne = this.m_eventRecurringInfo.m_exceptions.elements();
	        while (ne.hasMoreElements()) {
	          Date recurExcept = (Date)ne.nextElement();
	          // Each child insert has its own catch, so a duplicate row is logged and skipped
	          // while the remaining rows are still written.
	          try {
	            stmt.execute(new StringBuilder("insert into recurexceptions values (").append(GetPrimaryKey()).append(",").append(Long.toString(recurExcept.getTime())).append(")").toString());
	          }
	          catch (SQLException se)
	          {
	            OTPUtils.Log("Duplicate recurring exception in event, removing.", 1);
	          }
	        }
	        Enumeration ne1 = this.m_eventAttendees.elements();
	        while (ne1.hasMoreElements()) {
	          OTPUser name = (OTPUser)ne1.nextElement();
	          try {
	            stmt.execute(new StringBuilder("insert into eventattendees values (").append(GetPrimaryKey()).append(",").append(name.GetPrimaryKey()).append(")").toString());
	          }
	          catch (SQLException se)
	          {
	            OTPUtils.Log("Duplicate attendee in event, removing.", 1);
	          }
	        }
	        Enumeration ne2 = this.m_eventContacts.elements();
	        while (ne2.hasMoreElements()) {
	          String contactid = (String)ne2.nextElement();
	          try {
	            stmt.execute(new StringBuilder("insert into linkedeventscontacts values (").append(GetPrimaryKey()).append(",'").append(contactid.replace("'", "''")).append("')").toString());
	          }
	          catch (SQLException se)
	          {
	            OTPUtils.Log("Duplicate link to contact in event, removing.", 1);
	          }
	        }
	        Enumeration ne3 = this.m_palmSyncStatusList.elements();
	        while (ne3.hasMoreElements()) {
	          PalmSyncStatus status = (PalmSyncStatus)ne3.nextElement();
	          try {
	            status.CommitToDB();
	          }
	          catch (Exception se)
	          {
	            OTPUtils.Log("Duplicate palm sync status for event, removing.", 1);
	          }
	        }
	        stmt.close();
	        stmt = null;
	        SetInDB(true);
	      } catch (Exception ex) {
	        ex.printStackTrace();
	      } finally {
	        OTPServer.GetServer().GetDBAccess().UnlockEvents();
	      }
	  }
}
