/*
 * Holds one reminder attached to a calendar item: who set it, who it is for, how many minutes
 * before an occurrence it fires, whether it sounds, displays or emails, and the list of email
 * addressees. The scheduling methods ask the linked event for its next occurrence after now. They
 * store both that occurrence's start and the earlier fire time, with separate copies for display
 * and for email. The same state moves between XML attributes (GetAlarmContents/SetAlarmContents),
 * rows in the otpalarms and alarmemailinfo tables (SetContents(ResultSet)/CommitToDB) and a binary
 * client message (ReadAsNeoObject/WriteAsNeoObject). AlarmText builds the reminder body from the
 * linked event, using an optional token template or built-in wording, and the database methods run
 * inside the server's alarm lock.
 */
package com.dalbetec.otserver.db.objects;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.importexport.XMLString;
import com.dalbetec.otserver.db.utils.GUID;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Identity is m_uniqueID, which serves as the primary key of the main row and as the key joining
 * the addressee rows in alarmemailinfo.
 */
public class OTPAlarm extends DBObject {
	/**
	 * Increased by Revised and carried unchanged through XML, database rows and client messages.
	 */
	private int m_Revision;
	/**
	 * Starts at kAlarmVersion and is overwritten by whatever version each load path reads.
	 */
	private int m_Version;
	private String	m_uniqueID;
	private short	m_reconciled;
	/**
	 * Holds one of the kAlarmFor* values; a new alarm defaults to kAlarmForEvent.
	 */
	private short	m_associatedType;
	/**
	 * Unique ID of the item the alarm belongs to; AlarmText looks up an event by this ID.
	 */
	private String	m_associatedItemUID;
	/**
	 * Holds a name or another value depending on m_scheduledByType; only kName values get SQL
	 * character encoding when stored.
	 */
	private String	m_scheduledBy;
	private short	m_scheduledByType;
	private String	m_scheduledFor;
	private short	m_scheduledForType;
	private Date	m_scheduledOn;
	private int		m_advanceNotice;	// in minutes before alarm time to set reminder
	private boolean m_bSoundAlarm;
	private boolean m_bDisplayAlarm;
	private boolean m_bSendEmailAlarm;
	private String	m_SoundToPlay;

	/**
	 * Addressees for email reminders; every load path replaces the whole list rather than adding
	 * to it.
	 */
	private Vector<AlarmEmailInfo> m_sendAlarmList;

	private Date	m_alarmTime;		// the time set for the reminder, not adjusted for advanceNotice
	private Date	m_nextAlarmTime;	// the time the reminder will go off next, includes advanceNotice + recurrence
	/**
	 * Email counterpart of m_alarmTime; SetNextEmailAlarmTime moves it on its own, so the email
	 * and display schedules can drift apart.
	 */
	private Date	m_emailAlarmTime;
	/**
	 * Email counterpart of m_nextAlarmTime: the occurrence start minus the advance notice.
	 */
	private Date	m_nextEmailAlarmTime;
	
	public static final short kPending = 0;
	public static final short kDisplayed = 1;
	public static final short kEmailed = 2;
	
	/**
	 * Values for m_scheduledByType and m_scheduledForType; kName marks the field as a name that is
	 * SQL-encoded in the database, and any other value is stored as is.
	 */
	public static final short kName = 0;
	public static final short kContact = 1;
	/**
	 * Values for m_associatedType, the kind of item the alarm is attached to.
	 */
	public static final short kAlarmForNone = 0;
	public static final short kAlarmForEvent = 1;
	public static final short kAlarmForContact = 2;
	public static final short kAlarmForToDo = 3;
	
	/**
	 * Values for AlarmEmailInfo.m_type; only kSendToResource entries are compared with
	 * m_scheduledFor.
	 */
	public static final short kSendToResource = 1;
	public static final short kSendToContact = 2;
	
	/**
	 * Written as the first int of each client message; ReadAsNeoObject reads that int and discards
	 * it.
	 */
	public static final int	 kAlarmMessageVersion = 3;
	public static final int	 kAlarmVersion = 2;

	/**
	 * Passes 9 to DBObject and resets every field; the unique ID stays null until InitID or a load
	 * sets it.
	 */
	public OTPAlarm() {
		super(9);
		InitFields();
	}
	
	/**
	 * Every date defaults to the moment of the call, display is on while sound and email are off,
	 * and the addressee list starts empty.
	 */
	public void InitFields() {
		m_Revision = 0;
		m_Version = kAlarmVersion;
		m_uniqueID = null;
		m_reconciled = 0;
		m_associatedType = kAlarmForEvent;
		m_associatedItemUID = new String();
		m_scheduledBy = new String();
		m_scheduledByType = kName;
		m_scheduledFor = new String();
		m_scheduledForType = kName;
		m_scheduledOn = new Date();
		m_advanceNotice = 0;
		m_alarmTime = new Date();
		m_nextAlarmTime = new Date();
		m_emailAlarmTime = new Date();
		m_nextEmailAlarmTime = new Date();
		m_bDisplayAlarm = true;
		m_bSendEmailAlarm = false;
		m_bSoundAlarm = false;
		m_SoundToPlay = new String();
		
		m_sendAlarmList = new Vector<AlarmEmailInfo>();
	}
	
	/**
	 * Draws random GUIDs until the database holds no alarm with that ID, then adopts it; each
	 * attempt costs one database lookup.
	 */
	public void InitID() {
		GUID id=null;
		boolean bFound = true;
		
		while (bFound) {
			id = new GUID();
			if (OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(id.GetGUID()) == null)
				bFound = false;
		}
		
		m_uniqueID = id.GetGUID();
	}
	
	/**
	 * Valid means a non-empty unique ID, so InitID or a load must run before this is called.
	 */
	@Override
	public boolean IsValid() {
		if (m_uniqueID.length() > 0)
			return true;
		return false;
	}
	
	public int GetRevision() {
		return m_Revision;
	}
	
	public void SetRevision(int revision) {
		m_Revision = revision;
	}
	
	/**
	 * Adds one to the revision that is persisted and sent to clients.
	 */
	public void Revised() {
		m_Revision++;
	}
	
	public int GetReconciled() {
		return m_reconciled;
	}
	
	public void SetReconciled(short reconciled) {
		m_reconciled = reconciled;
	}
	
	public String GetUniqueID() {
		return m_uniqueID;
	}
	
	public void SetUniqueID(String id) {
		m_uniqueID = id;
	}
	
	public String GetScheduledBy() {
		return m_scheduledBy;
	}
	
	public short GetScheduledByType() {
		return m_scheduledByType;
	}
	
	public void SetScheduledBy(String user) {
		m_scheduledBy = user;
	}
	public void SetScheduledByType(short type) {
		m_scheduledByType = type;
	}
	
	public String GetScheduledFor() {
		return m_scheduledFor;
	}
	
	public void SetScheduledFor(String user) {
		m_scheduledFor = user;
	}
	
	public short GetScheduledForType() {
		return m_scheduledForType;
	}
	
	public void SetScheduledForType(short type) {
		m_scheduledForType = type;
	}
	
	/**
	 * The item here is m_associatedItemUID, which is also written and read under the attribute
	 * name itemid.
	 */
	public String GetScheduledForItem() {
		return m_associatedItemUID;
	}
	
	public void SetScheduledForItem(String itemID) {
		m_associatedItemUID = itemID;
	}
	
	public int GetItemType() {
		return m_associatedType;
	}
	
	public void SetItemType(short type) {
		m_associatedType = type;
	}
	
	public Date GetScheduledOn() {
		return m_scheduledOn;
	}
	
	public void SetScheduledOn(Date createDate) {
		m_scheduledOn = createDate;
	}
		
	public boolean DisplayAlarm() {
		return m_bDisplayAlarm;
	}
	
	public void DisplayAlarm(boolean bDisplay) {
		m_bDisplayAlarm = bDisplay;
	}
	
	public boolean EmailAlarm() {
		return m_bSendEmailAlarm;
	}
	
	public void EmailAlarm(boolean bEmail) {
		m_bSendEmailAlarm = bEmail;
	}
	
	public Date GetNextAlarmTime() {
		return m_nextAlarmTime;
	}
	
	public void SetNextAlarmTime(Date nextTime) {
		m_nextAlarmTime = nextTime;
	}
	
	public Date GetNextEmailAlarmTime() {
		return m_nextEmailAlarmTime;
	}
	
	public void SetNextEmailAlarmTime(Date nextTime) {
		m_nextEmailAlarmTime = nextTime;
	}
	
	public int GetAdvanceNotice() {
		return m_advanceNotice;
	}
	
	public void SetAdvanceNotice(int advance) {
		m_advanceNotice = advance;
	}
	
	public Date GetAlarmTime() {
		return m_alarmTime;
	}
	
	public void SetAlarmTime(Date alarmTime) {
		m_alarmTime = alarmTime;
	}
	
	public Date GetEmailAlarmTime() {
		return m_emailAlarmTime;
	}
	
	public void SetEmailAlarmTime(Date alarmTime) {
		m_emailAlarmTime = alarmTime;
	}
	
	/**
	 * Returns a live enumeration over the current list; SetEmailAlarmList stores the caller's
	 * vector by reference, so later changes to it show here.
	 */
	public Enumeration GetEmailAlarmList() {
		return m_sendAlarmList.elements();
	}
	
	public void SetEmailAlarmList(Vector<AlarmEmailInfo> emailList) {
		m_sendAlarmList = emailList;
	}
	
	/**
	 * Returns the reminder body. For online-scheduling reminders it first tries a
	 * server-configured template, and if that yields nothing it composes built-in text from the
	 * linked event, using \r for line breaks.
	 */
	public String AlarmText(boolean bOnlineSched) {
		// Stays empty unless the template path fills it; an empty value selects the built-in text
		// further down.
		String emailText = "";
		// Both formats use the server time zone, so dates and times read in that zone, with the
		// zone name appended to the time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
		dateFormat.setTimeZone(OTPServer.GetServer().GetTimeZone());
		SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a zzz");
		timeFormat.setTimeZone(OTPServer.GetServer().GetTimeZone());
		OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(GetScheduledForItem());
		
		// The template is used only for online-scheduling reminders whose event can still be
		// found.
		if (bOnlineSched & (theEvent != null)) {
			// the email contents come from an email text file defined by the server manager so check for it
			String emailTextFile = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedReminderEmailTextFilename();
			
			if (!emailTextFile.isEmpty()) {
				// The configured filename is resolved inside an OnlineSched folder under the
				// process working directory; a missing file falls through to the built-in text.
				emailTextFile = System.getProperty("user.dir") + "/OnlineSched/" + emailTextFile;
				File textFile = new File( emailTextFile );
				
				if (textFile.exists()) {	
					try {
						emailText = OTPUtils.StringFromFile(textFile);
						
						// An empty template file also falls through to the built-in text.
						if (!emailText.isEmpty()) {
							// parse the message to replace the tokens with field info so we get the reminder contents from the file configured
							String dateString = dateFormat.format(theEvent.GetEventStart());
							String timeString = timeFormat.format(theEvent.GetEventStart());
								
							// Each |[name]| token is replaced with the matching event field or
							// server setting; the date and time use the formats built above.
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventdescription]|", theEvent.GetEventName());
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventdate]|", dateString);
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventtime]|", timeString);
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventlabelname]|", OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedLabelName());
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventlabel]|", theEvent.GetEventLabelName());
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventkeywordname]|", OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedKeywordName());
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventkeyword]|", theEvent.GetEventKeyword());
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventcontact]|", theEvent.GetContactsString());
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventnames]|", theEvent.GetAttendeesString());
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventweblink]|", theEvent.GetEventLink());
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventcustomfield1]|", theEvent.GetCustom1());
							emailText = OTPUtils.ReplaceToken(emailText, "|[eventcustomfield2]|", theEvent.GetCustom2());
							// append the names of the customer defined fields, only if not empty or undefined
							OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1, (short) 1);
							
							// A custom field that is missing, or whose name is still the
							// placeholder "Enter Name", counts as undefined, and its name token is
							// replaced with an empty string.
							if ((field != null) && (!field.GetName().equals("Enter Name")))
								emailText = OTPUtils.ReplaceToken(emailText, "|[eventcustomfield1name]|", field.GetName());
							else
								emailText = OTPUtils.ReplaceToken(emailText, "|[eventcustomfield1name]|", "");
					
							field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2, (short) 1);
						
							if ((field != null) && (!field.GetName().equals("Enter Name")))
								emailText = OTPUtils.ReplaceToken(emailText, "|[eventcustomfield2name]|", field.GetName());
							else
								emailText = OTPUtils.ReplaceToken(emailText, "|[eventcustomfield2name]|", "");
						} // if emailtext is not empty
					}
					catch (Exception e) {
						// A failure is logged and reported to the server. If it happens after the
						// file was read, emailText already holds the template text, which is
						// returned with whatever tokens had been replaced.
						OTPUtils.Log("Error creating appointment reminder email content: " + e.getMessage(), 12);
						OTPServer.GetServer().SetMsg("Error creating appointment reminder email content: " + e.getMessage());
					}
				}
			}
		} 
		
		// Built-in wording: the opening depends on bOnlineSched, and the event's details follow,
		// each section separated by blank lines.
		if (emailText.isEmpty()) {
			StringBuffer text = new StringBuffer();
			
			if (bOnlineSched)
				text.append("Hello,\r\rThis is an automated reminder for your upcoming appointment:\r\r\"");
			else
				text.append("This is a reminder for the following event:\r\r\"");
				
			if (theEvent != null) {
				text.append(theEvent.GetEventName());
				text.append("\"");
					
				// For a repeating event, this builds the occurrence that starts at the email alarm
				// time (the occurrence start stored by the Set*AlarmTime methods) and lasts
				// GetActualTime minutes, so the text shows that occurrence rather than the series.
				// Example: email alarm time 10:00 with an actual time of 45 gives an occurrence
				// from 10:00 to 10:45.
				if (theEvent.GetRecurringInfo().DoesRepeat()) {
					EventOccurance evtOccur = new EventOccurance();
					evtOccur.SetStartDate(GetEmailAlarmTime());
					Calendar myCal = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
					myCal.setTime(GetEmailAlarmTime());
					myCal.add( Calendar.MINUTE, theEvent.GetActualTime() );
					evtOccur.SetEndDate(myCal.getTime());
					theEvent = theEvent.ChangeEventToOccurance(evtOccur);
				}
					
				Date curTime = new Date();
				// Negative once the occurrence start has passed, which switches the wording from
				// "is" to "was".
				long whenDue = theEvent.GetEventStart().getTime() - curTime.getTime();
					
				if (whenDue < 0)
					text.append(" was scheduled for ");
				else
					text.append(" is scheduled for ");
					 
				text.append(dateFormat.format(theEvent.GetEventStart()));
				text.append(" at ");
				text.append(timeFormat.format(theEvent.GetEventStart()));
				text.append(".\r\rNames/Resources: ");
				text.append(theEvent.GetAttendeesString());
				
				// Keyword and label are left out when they read "None"; the other optional fields
				// are left out when empty.
				if (!theEvent.GetEventKeyword().equals("None")) {
					text.append("\r\rKeyword: ");
					text.append(theEvent.GetEventKeyword());
				}
				
				if (!theEvent.GetEventLabelName().equals("None")) {
					text.append("\r\rLabel: ");
					text.append(theEvent.GetEventLabelName());
				}
				
				String contacts = theEvent.GetContactsString();
				
				if (contacts.length() > 0) {
					text.append("\r\rContacts Included: ");
					text.append(contacts);
				}
				
				if (theEvent.GetEventLink().length() > 0) {
					text.append("\r\rWeb Link: ");
					text.append(theEvent.GetEventLink());
				}
				
				if (theEvent.GetCustom1().length() > 0) {
					OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1, (short) 1);
					
					if ((field != null) && !field.GetName().equals("Enter Name")) {
						text.append("\r\r");
						text.append(field.GetName());
						text.append(": ");
						text.append(theEvent.GetCustom1());
					}
				}
				
				if (theEvent.GetCustom2().length() > 0) {
					OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2, (short) 1);
					
					if ((field != null) && !field.GetName().equals("Enter Name")) {
						text.append("\r\r");
						text.append(field.GetName());
						text.append(": ");
						text.append(theEvent.GetCustom2());
					}
				}
				
				if (theEvent.GetEventAgenda().length() > 0) {
					text.append("\r\rAgenda/Notes: ");
					text.append(theEvent.GetEventAgenda());
				}	
			} else
				text.append("unknown");
			
			// The value 1 equals kContact for this field; such alarms end with a thank-you line
			// and the online-scheduling company name.
			if (GetScheduledByType() == 1) {
				text.append("\r\rThank you,\r");
				text.append(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany());
			}
			
			emailText = text.toString();
		}
		return emailText;
	}
	
	/**
	 * True only when some resource-type addressee equals m_scheduledFor; contact entries never
	 * match, and an empty list returns false.
	 */
	public boolean AlarmIsForMe() {
		// determine if this is an alarm for me or for someone else
		if (m_sendAlarmList.size() > 0) {
			boolean bForMe = false;
			Enumeration e = m_sendAlarmList.elements();
			
			while (e.hasMoreElements()) {
				AlarmEmailInfo emailInfo = (AlarmEmailInfo) e.nextElement();
				
				if (emailInfo.m_type == OTPAlarm.kSendToResource) {
					if (emailInfo.m_addressee.equals(m_scheduledFor)) {
						bForMe = true;
						break;
					}
				}
			}
			
			return bForMe;
		} else
			return false;
	}
	
	/**
	 * Reports whether someone besides the alarm's own user would get an email. A resource
	 * addressee that differs from m_scheduledFor always counts, and a contact entry counts only
	 * when bResourceOnly is false. Example: the list {m_scheduledFor as a resource, one contact}
	 * gives true for false and false for true.
	 */
	public boolean OtherEmails(boolean bResourceOnly) {
		for (int i=0; i<m_sendAlarmList.size(); i++) {
			AlarmEmailInfo info = m_sendAlarmList.elementAt(i);

			if (info.m_type == OTPAlarm.kSendToResource) {			// user name
				if (!info.m_addressee.equals(m_scheduledFor))
					return true;
			} else if (!bResourceOnly)								// contact id
				return true;
		}

		return false;
	}
	
	/**
	 * Finds the next occurrence start. On success it stores that start in m_alarmTime and the
	 * start minus m_advanceNotice in m_nextAlarmTime, and copies both to the email fields unless
	 * bDisplayOnly is set. If no occurrence qualifies, nothing changes and false is returned.
	 * Example: a start of 14:00 with 15 minutes of notice gives a next alarm of 13:45.
	 */
	public boolean SetNextAlarmTime(OTPEvent event, boolean bDisplayOnly) {
		// return false if no alarm time can be set
		boolean bSuccessful = false;
		Calendar cal = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		Date occurStart = CalcNextAlarmTime(event);
					
		if (occurStart != null) {
			cal.setTime(occurStart);
			cal.add( Calendar.MINUTE, -m_advanceNotice );
			m_nextAlarmTime = cal.getTime();
			m_alarmTime = occurStart;
			if (!bDisplayOnly) {
				m_nextEmailAlarmTime = m_nextAlarmTime;
				m_emailAlarmTime = m_alarmTime;
			}
			bSuccessful = true;
		}
			
		return bSuccessful;
	}
	
	/**
	 * Same calculation as SetNextAlarmTime, but it updates only the two email fields, so the
	 * display schedule is left as it was.
	 */
	public boolean SetNextEmailAlarmTime(OTPEvent event) {
		// return false if no email alarm time can be set
		boolean bSuccessful = false;
		Calendar cal = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		Date occurStart = CalcNextAlarmTime(event);
						
		if (occurStart != null) {
			cal.setTime(occurStart);
			cal.add( Calendar.MINUTE, -m_advanceNotice );
			m_nextEmailAlarmTime = cal.getTime();
			m_emailAlarmTime = occurStart;
			bSuccessful = true;
		}
			
		return bSuccessful;
	}
	
	/**
	 * Returns the start of the first occurrence whose reminder time (start minus m_advanceNotice)
	 * is still in the future, or null when the event is null or no occurrence up to the event's
	 * last time qualifies.
	 */
	public Date CalcNextAlarmTime(OTPEvent event) {
		// return null time if no alarm time can be set
		boolean bSuccessful = false;
		Date curTime = new Date();
		Date nextTime = null;
		
		if (event != null) {
			Calendar cal = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			// The search window runs from now to the event's last time, and its start moves
			// forward after each occurrence is examined.
			DateRange startRange = new DateRange(curTime, event.GetEventLastTime());
			EventOccurance nextOccur = event.GetNextOccurance(startRange, false);
						
			// iterate through the occurances looking for the first one after the current time
			while (!nextOccur.IsEmpty() && !bSuccessful) {
				Date occurStart = nextOccur.GetStartDate();
				cal.setTime(occurStart);
				cal.add( Calendar.MINUTE, -m_advanceNotice ); // when the reminder would go off based on occurance's time
				
				// Example: now is 9:00 and the notice is 30 minutes. An occurrence at 9:20 would
				// fire at 8:50, which has passed, so it is skipped; one at 10:20 fires at 9:50, so
				// 10:20 is returned.
				if ((cal.getTime()).after(curTime)) {
					// it's after now
					nextTime = occurStart;
					bSuccessful = true;
				}
				
				// Moves the window to one second past this occurrence's end so the next call
				// cannot return the same occurrence; after a match the loop fetches one more
				// occurrence and then stops on bSuccessful.
				cal.setTime(nextOccur.GetEndDate());
				cal.add(Calendar.SECOND, 1);
				startRange.SetStartDate(cal.getTime());
				nextOccur = event.GetNextOccurance(startRange, false);
			}
		}
		
		return nextTime;
	}
	
	/**
	 * Wraps GetAlarmContents in a fresh alarm root element and returns the XML text; toString
	 * returns the same string.
	 */
	@Override
	public String GetContents() {
		XMLString ds = new XMLString("alarm");
		GetAlarmContents(new XMLElement(ds.GetRootElement()));
		
		return ds.toString();
	}
	
	/**
	 * The attribute names must match those read by SetAlarmContents. The timezone attribute lets
	 * the reader parse the date attributes in that zone.
	 */
	public void GetAlarmContents(XMLElement intoElement) {
		intoElement.SetAttribute("revision", m_Revision);
		intoElement.SetAttribute("version", m_Version);
		intoElement.SetAttribute("alarmid", m_uniqueID);
		intoElement.SetAttribute("reconciled", m_reconciled);
		intoElement.SetAttribute("itemtype", m_associatedType);
		intoElement.SetAttribute("itemid", m_associatedItemUID);
		intoElement.SetAttribute("scheduledby", m_scheduledBy);
		intoElement.SetAttribute("scheduledbytype", m_scheduledByType);
		intoElement.SetAttribute("scheduledfor", m_scheduledFor);
		intoElement.SetAttribute("scheduledfortype", m_scheduledForType);
		intoElement.SetAttribute("scheduledon", m_scheduledOn);
		intoElement.SetAttribute("advancenotice", m_advanceNotice);
		intoElement.SetAttribute("origalarm", m_alarmTime);
		intoElement.SetAttribute("nextalarm", m_nextAlarmTime);
		intoElement.SetAttribute("origemailalarm", m_emailAlarmTime);
		intoElement.SetAttribute("nextemailalarm", m_nextEmailAlarmTime);
		intoElement.SetAttribute("displayalarm", m_bDisplayAlarm);
		intoElement.SetAttribute("sendemailalarm", m_bSendEmailAlarm);
		intoElement.SetAttribute("soundalarm", m_bSoundAlarm);
		intoElement.SetAttribute("soundtoplay", m_SoundToPlay);
		intoElement.SetAttribute("timezone", XMLElement.GetDefaultTimeZoneID());

		// add nodes for each user we are sending this alarm to
		Enumeration e = m_sendAlarmList.elements();
		
		while (e.hasMoreElements()) {
			AlarmEmailInfo emailInfo = (AlarmEmailInfo) e.nextElement();
			// Each addressee becomes an emailalarmto child created in the same document and filled
			// in by AlarmEmailInfo.
			Element addressee = intoElement.GetElement().getOwnerDocument().createElement("emailalarmto");
			emailInfo.GetContents(new XMLElement(addressee));
			intoElement.GetElement().appendChild(addressee);
		}
	}
	
	/**
	 * Display form for clients: dates use the caller's format and time zone, and the advance
	 * notice is split into days, hours and two-digit minutes.
	 */
	public void GetAlarmContents(Element intoElement, SimpleDateFormat dateFormat) {
		intoElement.setAttribute("id", m_uniqueID);
		
		// take the alarm time and back calculate what the addadvnotice was (days, hours and mins)
		Calendar myCal = Calendar.getInstance(dateFormat.getTimeZone());
		myCal.setTime(m_alarmTime);
		myCal.add( Calendar.MINUTE, -m_advanceNotice );
		
		// origbefore is m_alarmTime (the occurrence start) minus the advance notice, which is the
		// moment the reminder fires.
		intoElement.setAttribute("origbefore", dateFormat.format(myCal.getTime()));
		intoElement.setAttribute("scheduledby", m_scheduledBy);
		
		// 24 * 60 = minutes in a day, since thats what we're getting here
		int nDays = m_advanceNotice / (24*60);
		// Example: 1535 minutes gives 1 day (1440), then 1 hour from the remaining 95, leaving 35
		// minutes; 1500 gives 1 day, 1 hour and 0 minutes.
		int nHours = ((m_advanceNotice - (nDays * (24*60))) / 60);
		int nMinutes =  m_advanceNotice - (nDays * (24*60)) - (nHours * 60);
		String minutesString;

		intoElement.setAttribute("days",Integer.toString(nDays));
		intoElement.setAttribute("hours",Integer.toString(nHours));

		// Pads single-digit minutes to two characters, so 5 is written as "05" and 0 as "00".
		if (nMinutes < 10) {
			minutesString = "0";
			minutesString += Integer.toString(nMinutes);
		} else
			minutesString = Integer.toString(nMinutes);
			
		intoElement.setAttribute("minutes",minutesString);
		intoElement.setAttribute("scheduledon", dateFormat.format(m_scheduledOn));
	}
	
	/**
	 * Parses the XML text and loads from its root element; ndbVersion decides how dates are parsed
	 * and which attributes are expected.
	 */
	@Override
	public void SetContents(String newContent, boolean bImport, int ndbVersion) { // from XML
		XMLString ds = new XMLString();
		ds.parse(newContent);
		SetAlarmContents(new XMLElement(ds.GetRootElement()), ndbVersion);
	}
	
	public void SetAlarmContents(XMLElement fromElement, int ndbVersion) {
		// Locale and timezone configure date parsing on the element, so the format must be set
		// before any GetAttributeAsDate call. Below version 3 the old format is used; below 8 and
		// below 11 two different style pairs are used; from 11 on only the time zone is given.
		String localeName = fromElement.GetAttribute("locale");
		String timeZoneName = fromElement.GetAttribute("timezone");
		
		if (ndbVersion < 3)
			fromElement.SetOldDateFormat(3, 3, localeName, timeZoneName);
		else if (ndbVersion < 8)
			fromElement.SetDateFormat(3, 3, localeName, timeZoneName);
		else if (ndbVersion < 11)
			fromElement.SetDateFormat(2, 3, localeName, timeZoneName);
		else
			fromElement.SetDateFormat(timeZoneName);
		
		m_Revision = fromElement.GetAttributeAsInteger("revision");
		m_Version = fromElement.GetAttributeAsInteger("version");
		m_uniqueID = fromElement.GetAttribute("alarmid");
		m_reconciled = fromElement.GetAttributeAsShort("reconciled");
		m_associatedItemUID = fromElement.GetAttribute("itemid");
		m_associatedType = fromElement.GetAttributeAsShort("itemtype");
		m_scheduledBy = fromElement.GetAttribute("scheduledby");
		
		if (ndbVersion < 14)
			m_scheduledByType = kName;		// when upgrading older dbases, assume all names
		else
			m_scheduledByType = fromElement.GetAttributeAsShort("scheduledbytype");
			
		m_scheduledFor = fromElement.GetAttribute("scheduledfor");
		
		if (ndbVersion < 14)
			m_scheduledForType = kName;		// when upgrading older dbases, assume all names
		else
			m_scheduledForType = fromElement.GetAttributeAsShort("scheduledfortype");
			
		m_scheduledOn = fromElement.GetAttributeAsDate("scheduledon");
		m_advanceNotice = fromElement.GetAttributeAsInteger("advancenotice");
		m_alarmTime = fromElement.GetAttributeAsDate("origalarm");
		m_nextAlarmTime = fromElement.GetAttributeAsDate("nextalarm");
		// Before version 11 there were no separate email times, so the email schedule starts as a
		// copy of the display schedule.
		if (ndbVersion < 11) {
			m_emailAlarmTime= m_alarmTime;
			m_nextEmailAlarmTime = m_nextAlarmTime;
		} else {
			m_emailAlarmTime = fromElement.GetAttributeAsDate("origemailalarm");
			m_nextEmailAlarmTime = fromElement.GetAttributeAsDate("nextemailalarm");
		}
		m_bSoundAlarm = fromElement.GetAttributeAsBoolean("soundalarm");
		m_bDisplayAlarm = fromElement.GetAttributeAsBoolean("displayalarm");
		m_bSendEmailAlarm = fromElement.GetAttributeAsBoolean("sendemailalarm");
		m_SoundToPlay = fromElement.GetAttribute("soundtoplay");
		
		NodeList nodes = fromElement.GetElement().getElementsByTagName("emailalarmto");
		// m_sendAlarmList's should be empty, but just in case
		m_sendAlarmList = new Vector<AlarmEmailInfo>();

		// getElementsByTagName matches emailalarmto elements at any depth below the root, not only
		// direct children.
		for (int i=0; i < nodes.getLength(); i++) {
			Element addresseeElement = (Element)nodes.item(i);
			AlarmEmailInfo addressee = new AlarmEmailInfo();
			addressee.SetContents(new XMLElement(addresseeElement));
			m_sendAlarmList.add(addressee);
		}
	}
	
	/**
	 * Reads columns by position in the same order CommitToDB inserts them, so the table layout and
	 * both methods must change together.
	 */
	@Override
	public void SetContents(ResultSet rs) throws SQLException {
		m_uniqueID = OTPSQLMgr.getString(rs,1);
		m_Revision = rs.getInt(2);
		m_Version = rs.getInt(3);
		m_reconciled = rs.getShort(4);
		m_associatedType = rs.getShort(5);
		m_associatedItemUID = OTPSQLMgr.getString(rs,6);
		m_scheduledBy = OTPSQLMgr.getString(rs,7);
		m_scheduledFor = OTPSQLMgr.getString(rs,8); 
		m_scheduledOn = new Date(rs.getLong(9));
		m_advanceNotice = rs.getInt(10);
		m_bSoundAlarm = rs.getBoolean(11);
		m_bDisplayAlarm = rs.getBoolean(12);
		m_bSendEmailAlarm = rs.getBoolean(13);
		m_SoundToPlay = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,14));
		m_alarmTime = new Date(rs.getLong(15));
		m_nextAlarmTime = new Date(rs.getLong(16));
		// Email times (columns 17 and 18) exist from database version 11, and the scheduled-by and
		// scheduled-for types (columns 19 and 20) from version 14. On older databases those fields
		// keep their current values, which on a new object are the InitFields defaults.
		if (OTPServer.GetServer().GetDBAccess().GetVersion() > 10) {
			m_emailAlarmTime = new Date(rs.getLong(17));
			m_nextEmailAlarmTime = new Date(rs.getLong(18));
		}
		if (OTPServer.GetServer().GetDBAccess().GetVersion() > 13) {
			m_scheduledByType = rs.getShort(19);
			m_scheduledForType = rs.getShort(20);
		}
		
		// CommitToDB SQL-encodes only name-typed values, so only those are decoded here; this is
		// why the types must be loaded before this step.
		if (m_scheduledByType == kName)
			m_scheduledBy = OTPUtils.DecodeCharactersForSQL(m_scheduledBy);

		if (m_scheduledForType == kName)
			m_scheduledFor = OTPUtils.DecodeCharactersForSQL(m_scheduledFor);

		// do the child items now (email addresses to send the alarm to)
		m_sendAlarmList = new Vector<AlarmEmailInfo>();
		// Addressee rows come from a second query on the shared connection, keyed by this alarm's
		// ID.
		PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement("select * from alarmemailinfo where alarmid = ?");
		stmt.setString(1, m_uniqueID);
		boolean bRS = stmt.execute();
			
		if (bRS) {
			ResultSet rs2 = stmt.getResultSet();
				
			while (rs2.next()) {
				AlarmEmailInfo info = new AlarmEmailInfo();
				info.SetContents(rs2);
				m_sendAlarmList.add(info);
			}
			rs2.close();
			rs2 = null;
		}
			
		stmt.close();
		stmt = null;
	}	
	
	@Override
	public String toString() {
		return GetContents();
	}
	
	/**
	 * Reads fields in the client's fixed order, with each string preceded by its length. The
	 * leading message-version int is read and discarded, and the result is always true.
	 */
	public boolean ReadAsNeoObject(WinClientMessage message) throws IOException {
		message.readInt();									// version
		m_Version = message.readInt();
		int nLen;
		m_Revision = message.readInt();
		m_nextAlarmTime = OTPUtils.DateFromClientTime(message.readLong());
		m_alarmTime = OTPUtils.DateFromClientTime(message.readLong());
		m_bSoundAlarm = message.readBoolean();
		m_bDisplayAlarm = message.readBoolean();
		m_bSendEmailAlarm = message.readBoolean();
		nLen = message.readInt();
		m_SoundToPlay = message.readString(nLen);
		// The client sends the advance notice in seconds; integer division to minutes drops any
		// remainder, so 5430 seconds becomes 90.
		m_advanceNotice = message.readInt() / 60;
		nLen = message.readInt();							// len of UID
		m_uniqueID = message.readString(nLen);
		m_associatedType = message.readShort();
		nLen = message.readInt();							// len of ITEM ID
		m_associatedItemUID = message.readString(nLen);
		int nCount = message.readInt();						// cnt of alarm addressees
		m_sendAlarmList = new Vector<AlarmEmailInfo>();
		
		for (int i=0; i<nCount; i++) {
			AlarmEmailInfo emailInfo;
			nLen = message.readInt();
			String addressee = message.readString(nLen);
			short type = message.readShort();
			emailInfo = new AlarmEmailInfo(addressee, type);
			m_sendAlarmList.add(emailInfo);
		}
		
		m_scheduledOn = OTPUtils.DateFromClientTime(message.readLong());
		nLen = message.readInt();							// len of creator username
		m_scheduledBy = message.readString(nLen);
		// Client messages carry plain names here, so both types are set to kName.
		m_scheduledByType = kName;
		nLen = message.readInt();							// len of reciever username
		m_scheduledFor = message.readString(nLen);
		m_scheduledForType = kName;
		
		return true;
	}
	
	/**
	 * Writes the same layout as ReadAsNeoObject up to the creation date. After that it writes full
	 * user objects for the creator and recipient, looked up by stored name, and then the
	 * reconciled value.
	 */
	public void WriteAsNeoObject(WinClientMessage message) throws IOException {
		message.writeInt(kAlarmMessageVersion);						// version
		message.writeInt(kAlarmVersion);
		message.writeInt(m_Revision);
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_nextAlarmTime)); // next alarm time
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_alarmTime)); // original alarm time
		message.writeBoolean(m_bSoundAlarm);
		message.writeBoolean(m_bDisplayAlarm);
		message.writeBoolean(m_bSendEmailAlarm);
		message.writeInt(m_SoundToPlay.length());
		message.writeString(m_SoundToPlay, m_SoundToPlay.length());	// len + string of file to play
		// Minutes are converted back to the seconds the client expects.
		message.writeInt(m_advanceNotice * 60);				// sec
		message.writeInt(m_uniqueID.length());
		message.writeString(m_uniqueID, m_uniqueID.length());
		message.writeShort(m_associatedType);
		message.writeInt(m_associatedItemUID.length());
		message.writeString(m_associatedItemUID, m_associatedItemUID.length());
		
		message.writeInt(m_sendAlarmList.size());		
		Enumeration e = m_sendAlarmList.elements();
		while (e.hasMoreElements()) {
			AlarmEmailInfo emailInfo = (AlarmEmailInfo) e.nextElement();
			message.writeInt(emailInfo.m_addressee.length());					// len + string of email to address
			message.writeString(emailInfo.m_addressee, emailInfo.m_addressee.length());
			message.writeShort(emailInfo.m_type);
		}
		
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_scheduledOn));		// creation date
		OTPUser scheduledBy = OTPServer.GetServer().GetUserMain(m_scheduledBy);
		scheduledBy.WriteAsNeoObject(message);
		OTPUser scheduledFor = OTPServer.GetServer().GetUserMain(m_scheduledFor);
		scheduledFor.WriteAsNeoObject(message);
		message.writeShort(m_reconciled);
	}
	
	/**
	 * Single quotes are doubled so the ID can sit inside a SQL literal, for example a'b becomes
	 * 'a''b'.
	 */
	@Override
	public String GetPrimaryKey() {
		return ("'"+m_uniqueID.replace("'", "''")+"'");
	}
	
	@Override
	public String GetTableName() {
		return GetOTPAlarmTableName();
	}
	
	public static String GetOTPAlarmTableName() {
		return "otpalarms";
	}
	
	/**
	 * The lock is released in finally, so an exception in the base read cannot leave it held.
	 */
	@Override
	public void ReadFromDB() {
		try {
			OTPServer.GetServer().GetDBAccess().LockAlarms(false);
			super.ReadFromDB();
		}
		finally {
			OTPServer.GetServer().GetDBAccess().UnlockAlarms();
		}
	}
	
	/**
	 * Addressee rows are deleted first; a failure there is only printed, and the main row is still
	 * removed under the same lock.
	 */
	@Override
	public void RemoveFromDB() {
		try {
			OTPServer.GetServer().GetDBAccess().LockAlarms(true);
			if (OTPLocalDB.m_dbConnection != null) {
				try {
					PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement("delete from alarmemailinfo where alarmid = ?");
					stmt.setString(1, m_uniqueID);
					stmt.executeUpdate();
					stmt.close();
					stmt = null;
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			super.RemoveFromDB();
		}
		finally {
			OTPServer.GetServer().GetDBAccess().UnlockAlarms();
		}
	}
	
	/**
	 * Writes the whole alarm under the alarm lock. It deletes the old addressee rows, updates or
	 * inserts the main row, then inserts one addressee row per list entry.
	 */
	@Override
	public void CommitToDB() {
		String tableName = GetTableName();
		
		// An empty table name skips the write entirely.
		if (tableName.length() > 0) {
			try {
				OTPServer.GetServer().GetDBAccess().LockAlarms(true);
			
				// CheckInDB is consulted only when the object is not already marked as stored;
				// InDB then picks update or insert below.
				if (!InDB()) {
					CheckInDB();
				}
			
				String scehduledOnTimeString = Long.toString(m_scheduledOn.getTime());
				String alarmTimeString = Long.toString(GetAlarmTime().getTime());
				String nextAlarmTimeString = Long.toString(GetNextAlarmTime().getTime());
				String emailAlarmTimeString = Long.toString(GetEmailAlarmTime().getTime());
				String nextEmailAlarmTimeString = Long.toString(GetNextEmailAlarmTime().getTime());
			
				// Names are SQL-encoded and other values are stored as is; SetContents(ResultSet)
				// reverses this based on the same type fields.
				String ownernameContent = "";	// or ownerID
				if (m_scheduledByType == kName)
					ownernameContent = OTPUtils.EncodeCharactersForSQL(GetScheduledBy());
				else
					ownernameContent = GetScheduledBy();

				String usernameContent = "";	// or userID
				if (m_scheduledForType == kName)
					usernameContent = OTPUtils.EncodeCharactersForSQL(GetScheduledFor());
				else	
					usernameContent = GetScheduledFor();
				String soundToPlay = OTPUtils.EncodeCharactersForSQL(m_SoundToPlay);
				String bSoundAlarmString;
				String bDisplayAlarmString;
				String bSendAlarmString;
			
				// Booleans are written into the SQL as 1 or 0.
				if (m_bSoundAlarm) 
					bSoundAlarmString = "1";
				else 
					bSoundAlarmString = "0";
	
				if (m_bDisplayAlarm) 
					bDisplayAlarmString = "1";
				else 
					bDisplayAlarmString = "0";
			
				if (m_bSendEmailAlarm) 
					bSendAlarmString = "1";
				else 
					bSendAlarmString = "0";
			
				// Old addressee rows are removed on every commit, so the list written at the end
				// replaces what was stored instead of adding to it.
				PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement("delete from alarmemailinfo where alarmid = ?");
				stmt.setString(1, m_uniqueID);
				stmt.execute();
				stmt.close();
	
				// Numbers are built into the SQL text, while strings go through parameters bound
				// in placeholder order: item, creator, recipient, sound, then the ID in the where
				// clause.
				if (InDB()) {
					// do an update to the current item				
					stmt = OTPLocalDB.m_dbConnection.prepareStatement("update " + GetTableName() + " set revision = " + Integer.toString(m_Revision) +
						", version = " + Integer.toString(m_Version) +
						", reconciled = " + Short.toString(m_reconciled) + 
						", alarmedItemType = " + Short.toString(m_associatedType) + 
						", alarmedItemID = ?" +
						", alarmCreator = ?" + 
						", alarmFor = ?" +
						", createdOn = " + scehduledOnTimeString + 
						", advanceNotice = " + Integer.toString(m_advanceNotice) + 
						", soundAlarm = " + bSoundAlarmString +
						", displayAlarm = " + bDisplayAlarmString + 
						", sendEmailAlarm = " + bSendAlarmString +
						", soundToPlay = ?" + 
						", alarmTime = " + alarmTimeString + 
						", nextAlarmTime = " + nextAlarmTimeString +
						", emailAlarmTime = " + emailAlarmTimeString +
						", nextEmailAlarmTime = " + nextEmailAlarmTimeString +
						", alarmCreatorType = " + Short.toString(m_scheduledByType) +
						", alarmForType = " + Short.toString(m_scheduledForType) +
						" where id = ?"); 
					stmt.setString(1, m_associatedItemUID);
					stmt.setString(2, ownernameContent);
					stmt.setString(3, usernameContent);
					stmt.setString(4, soundToPlay);
					stmt.setString(5, m_uniqueID);
					stmt.executeUpdate();
				} else {
					// do an insert
					stmt = OTPLocalDB.m_dbConnection.prepareStatement("insert into " + GetTableName() + " values (" + 
						"?" + 
						", " + Integer.toString(m_Revision) + 
						", " + Integer.toString(m_Version) +
						", " + Integer.toString(m_reconciled) + 
						", " + Integer.toString(m_associatedType) + 
						", ?" +
						", ?" + 
						" , ?" + 
						", " + scehduledOnTimeString + 
						", " + Integer.toString(m_advanceNotice) + 
						", " + bSoundAlarmString + 
						", " + bDisplayAlarmString + 
						", " + bSendAlarmString +
						", ?" + 
						", " + alarmTimeString + 
						", " + nextAlarmTimeString +
						", " + emailAlarmTimeString +
						", " + nextEmailAlarmTimeString + ", " +
						Short.toString(m_scheduledByType) + ", " +
						Short.toString(m_scheduledForType) + ")");
					// Insert values are positional, so their order must match the table's columns
					// and the column numbers read in SetContents(ResultSet).
					stmt.setString(1, m_uniqueID);
					stmt.setString(2, m_associatedItemUID);
					stmt.setString(3, ownernameContent);
					stmt.setString(4, usernameContent);
					stmt.setString(5, soundToPlay);
					stmt.execute();
				}
				stmt.close();
		
				// re-insert / create the email addresses into the table
				stmt = OTPLocalDB.m_dbConnection.prepareStatement("insert into alarmemailinfo values (?, ?, ?)");
				// One prepared insert is reused for every addressee, each row keyed by this
				// alarm's ID.
				Enumeration ne = m_sendAlarmList.elements();
				while (ne.hasMoreElements()) {
					AlarmEmailInfo info = (AlarmEmailInfo) ne.nextElement();
			
					// A failure on one addressee is logged and skipped, so the remaining
					// addressees are still written.
					try {
						stmt.setString(1, m_uniqueID);
						stmt.setString(2, OTPUtils.EncodeCharactersForSQL(info.m_addressee));
						stmt.setShort(3, info.m_type);
						stmt.execute(); 
					} catch (SQLException se) {	
						// likely cause is duplicate entry into a database
						OTPUtils.Log("Duplicate email reminder, removing", 1);
					}
				}
		
				stmt.close();
				stmt = null;
				// The object is marked as stored only after every step succeeds; any earlier
				// exception is printed and leaves the flag as it was.
				SetInDB(true);			
			} // end try
			catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Released in finally, whether the write succeeded or not.
				OTPServer.GetServer().GetDBAccess().UnlockAlarms();
			}
		}
	}
}
