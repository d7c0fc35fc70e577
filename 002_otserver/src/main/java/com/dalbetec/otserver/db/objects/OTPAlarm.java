/*
 * Represents one alarm attached to a stored item, usually an event, and moves its state between
 * XML text, rows in the otpalarms and alarmemailinfo tables, and a binary client message. Each of
 * these formats is written and read by a pair of methods, and both methods in a pair must keep the
 * same field order or attribute names. The fields are filled by InitFields, a loader or
 * SetNextAlarmTime. CommitToDB, GetAlarmContents and WriteAsNeoObject then read them back out.
 * CalcNextAlarmTime walks an event's occurrences to choose when the display and email reminders
 * fire, and AlarmText builds the reminder message. Database methods hold the server's alarm lock
 * while they work.
 */
package com.dalbetec.otserver.db.objects;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.support.AlarmEmailInfo;
import com.dalbetec.otserver.db.support.GUID;
import com.dalbetec.otserver.db.support.XMLElement;
import com.dalbetec.otserver.db.support.XMLString;
import com.dalbetec.otserver.utils.OTPUtils;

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

public class OTPAlarm extends DBObject {
	private int m_Revision;
	private int m_Version;
	/**
	 * Stays null after InitFields until InitID, SetUniqueID or a loader assigns it. It keys both
	 * the alarm row and its recipient rows.
	 */
	private String m_uniqueID;
	/**
	 * Holds one of kPending, kDisplayed or kEmailed.
	 */
	private short m_reconciled;
	/**
	 * Holds one of the kAlarmFor constants. AlarmText looks the item up as an event whatever this
	 * holds.
	 */
	private short m_associatedType;
	private String m_associatedItemUID;
	private String m_scheduledBy;
	private String m_scheduledFor;
	private Date m_scheduledOn;
	/**
	 * Advance notice in minutes. The client message carries it in seconds.
	 */
	private int m_advanceNotice;
	private boolean m_bSoundAlarm;
	private boolean m_bDisplayAlarm;
	private boolean m_bSendEmailAlarm;
	private String m_SoundToPlay;
	/**
	 * Recipients of the email reminder. Each entry's type is kSendToResource or kSendToContact.
	 */
	private Vector<AlarmEmailInfo> m_sendAlarmList;

	// start of the event occurrence the alarm was calculated for
	private Date m_alarmTime;
	// time the alarm goes off: occurrence start minus the advance notice
	private Date m_nextAlarmTime;
	/**
	 * Email counterparts of m_alarmTime and m_nextAlarmTime. SetNextEmailAlarmTime can move them
	 * without touching the display times, so each reminder is rescheduled on its own.
	 */
	private Date m_emailAlarmTime;
	private Date m_nextEmailAlarmTime;
	
	public static final short kPending = 0;
	public static final short kDisplayed = 1;
	public static final short kEmailed = 2;
	
	public static final short kAlarmForNone = 0;
	public static final short kAlarmForEvent = 1;
	public static final short kAlarmForContact = 2;
	public static final short kAlarmForToDo = 3;
	
	public static final short kSendToResource = 1;
	public static final short kSendToContact = 2;
	
	/**
	 * Written as the first int of every client message. ReadAsNeoObject reads that slot and
	 * discards it.
	 */
	public static final int kAlarmMessageVersion = 2;
	/**
	 * WriteAsNeoObject always sends this constant, not the m_Version loaded from storage.
	 */
	public static final int kAlarmVersion = 1;
	
	public OTPAlarm() {
		super(9);
	
		InitFields();
	}
	
	/**
	 * Resets to a display-only alarm for an event with zero notice. Every date is set to the
	 * current time and the id to null, so InitID must run before the alarm is stored.
	 */
	public void InitFields() {
		m_Revision = 0;
		m_Version = kAlarmVersion;
		m_uniqueID = null;
		m_reconciled = kPending;
		m_associatedType = kAlarmForEvent;
		m_associatedItemUID = new String();
		m_scheduledBy = new String();
		m_scheduledFor = new String();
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
	 * Keeps generating GUIDs until the database lookup finds no stored alarm with that id. Each
	 * attempt costs one query, and the loop has no upper bound.
	 */
	public void InitID() {
		GUID id = null;
		boolean	bFound = true;
		
		while (bFound) {
			id = new GUID();
			// do one last check to make sure it is not used
			if (OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(id.GetGUID()) == null) 
				bFound = false;
		}

		m_uniqueID = id.GetGUID();
	}

	/**
	 * m_uniqueID must be set first, because its length is read directly.
	 */
	public boolean IsValid() {
		if (m_uniqueID.length() > 0) return true;
		return false;
	}
	
	/**
	 * Returns the revision number.
	 * @return int
	 */
	public int GetRevision() {
		return m_Revision;
	}

	public void SetRevision(int revision) {
		m_Revision = revision;
	}
	
	/**
	 * Adds one to the revision. Both the XML and the client message carry the new value.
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

	public void SetScheduledBy(String user) {
		m_scheduledBy = user;
	}

	public String GetScheduledFor() {
		return m_scheduledFor;
	}

	public void SetScheduledFor(String user) {
		m_scheduledFor = user;
	}
	
	/**
	 * The associated item UID. AlarmText uses it as an event id.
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
	 * @return enumeration of AlarmEmailInfo
	 */
	public Enumeration GetEmailAlarmList() {
		return m_sendAlarmList.elements();
	}

	/**
	 * @param emailList The vector of AlarmEmailInfo
	 */
	public void SetEmailAlarmList(Vector <AlarmEmailInfo> emailList) {
		m_sendAlarmList = emailList;
	}

	/**
	 * Builds the reminder text, with sections separated by a double carriage return. If no event
	 * matches the item UID, the text ends with "unknown". Optional sections such as keyword,
	 * label, contacts, web link, custom fields and agenda are added only when they hold something
	 * meaningful.
	 */
	public String AlarmText() {
		StringBuffer	text = new StringBuffer();
		OTPEvent		theEvent;
		
		text.append("This is a reminder for the following event:\r\r\"");
			
		theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(this.GetScheduledForItem());
		if (theEvent != null) {
			text.append(theEvent.GetEventName());
			text.append("\"");
			// For a repeating event, the occurrence the email alarm was set for is rebuilt from
			// m_emailAlarmTime, and its end is that time plus GetActualTime minutes. For example,
			// a start of 9:00 with 90 minutes gives 9:00 to 10:30. The dates printed below then
			// belong to that occurrence.
			if (theEvent.GetRecurringInfo().DoesRepeat()) {
				EventOccurance	evtOccur = new EventOccurance();
				evtOccur.SetStartDate(this.GetEmailAlarmTime());
				Calendar	myCal = Calendar.getInstance();
				myCal.setTime(this.GetEmailAlarmTime());
				myCal.add(Calendar.MINUTE, theEvent.GetActualTime());
				evtOccur.SetEndDate(myCal.getTime());
				theEvent = theEvent.ChangeEventToOccurance(evtOccur);
			}
			Date	curTime = new Date();
			// A negative difference means the start has already passed, so the wording switches to
			// past tense.
			long whenDue = theEvent.GetEventStart().getTime() - curTime.getTime();
			if (whenDue < 0) {
				text.append(" was scheduled for ");
			} else {
				text.append(" is scheduled for ");
			}

			// Prints the abbreviated month, a two-digit day and a four-digit year, then a 12-hour
			// time with an AM/PM marker.
			SimpleDateFormat	dateFormat = new SimpleDateFormat("MMM dd, yyyy");
			text.append(dateFormat.format(theEvent.GetEventStart()));
			text.append(" at ");
			
			SimpleDateFormat	timeFormat = new SimpleDateFormat("hh:mm a");
			text.append(timeFormat.format(theEvent.GetEventStart()));
			text.append(".\r\rAttendees/Resources: ");
			text.append(theEvent.GetAttendeesString());
			// The values "None" and the field name "Enter Name" are treated as unset and left out
			// of the text.
			if (!theEvent.GetEventKeyword().equals("None")) {
				text.append("\r\rKeyword: ");
				text.append(theEvent.GetEventKeyword());
			}
			if (!theEvent.GetEventLabelName().equals("None")) { 
				text.append("\r\rLabel: ");
				text.append(theEvent.GetEventLabelName());
			}
			String	contacts = theEvent.GetContactsString();
			if (contacts.length() > 0) { 
				text.append("\r\rContacts Included: ");
				text.append(contacts);
			}
			if (theEvent.GetEventLink().length() > 0) { 
				text.append("\r\rWeb Link: ");
				text.append(theEvent.GetEventLink());
			}
			if (theEvent.GetCustom1().length() > 0) {
				// The label shown is the name of custom field 1. The section is skipped when the
				// field record is missing or still has the name "Enter Name".
				OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1, (short) 1);
				if (field != null) {
					String fieldName = field.GetName();
					if (!fieldName.equals("Enter Name")) {
						text.append("\r\r");				
						text.append(field.GetName());				
						text.append(": ");				
						text.append(theEvent.GetCustom1());				
					}
				}
			}
			if (theEvent.GetCustom2().length() > 0) {
				OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2, (short) 1);
				if (field != null) {
					String fieldName = field.GetName();
					if (!fieldName.equals("Enter Name")) {
						text.append("\r\r");				
						text.append(field.GetName());				
						text.append(": ");				
						text.append(theEvent.GetCustom2());				
					}
				}
			}
			if (theEvent.GetEventAgenda().length() > 0) {
				text.append("\r\rAgenda/Notes: ");
				text.append(theEvent.GetEventAgenda());
			}
		} else {
			text.append("unknown");
		}
		
		return text.toString();
	}
	
	/**
	 * True only when some resource-type recipient has exactly the name in m_scheduledFor. An empty
	 * list gives false.
	 */
	public boolean AlarmIsForMe() {
		boolean bForMe = false;
		
		if (m_sendAlarmList.size() > 0) {
			AlarmEmailInfo emailInfo;
			Enumeration e = m_sendAlarmList.elements();
			while (e.hasMoreElements()) {
				emailInfo = (AlarmEmailInfo) e.nextElement();
				if (emailInfo.m_type == kSendToResource) {
					if (emailInfo.m_addressee.equals(m_scheduledFor)) {
						bForMe = true;
						break;
					}
				}
			}
		}
		return bForMe;
	}
	
	/**
	 * True when a resource-type recipient other than the scheduled-for user exists. When
	 * bResourceOnly is false, any non-resource recipient also counts. For example, a list holding
	 * the scheduled-for user plus one contact gives false with bResourceOnly true and true with it
	 * false.
	 */
	public boolean OtherEmails(boolean bResourceOnly) {
		boolean bOtherEmails = false;
		
		AlarmEmailInfo info;
		for (int i=0; i<m_sendAlarmList.size(); i++) {
			info = m_sendAlarmList.elementAt(i);
			if (info.m_type == kSendToResource) {
				if (!info.m_addressee.equals(m_scheduledFor)) {
					bOtherEmails = true;
					break;
				}
			} else if (!bResourceOnly) {
				bOtherEmails = true;
				break;
			}
		}
		return bOtherEmails;
	}
	
	// will return true if successful, false otherwise
	public boolean SetNextAlarmTime(OTPEvent event, boolean bDisplayOnly) {
		boolean		bSuccessful = false;
		Calendar	cal = Calendar.getInstance();
		
		Date occurStart = CalcNextAlarmTime(event);
		
		if (occurStart != null) {
			cal.setTime(occurStart);
			cal.add(Calendar.MINUTE, -m_advanceNotice);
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
	 * Same calculation as SetNextAlarmTime, but it updates only the email times.
	 */
	public boolean SetNextEmailAlarmTime(OTPEvent event) {
		boolean		bSuccessful = false;
		Calendar	cal = Calendar.getInstance();
		
		Date occurStart = CalcNextAlarmTime(event);
		
		if (occurStart != null) {
			cal.setTime(occurStart);
			cal.add(Calendar.MINUTE, -m_advanceNotice);
			m_nextEmailAlarmTime = cal.getTime();
			m_emailAlarmTime = occurStart;
			bSuccessful = true;
		}
		
		return bSuccessful;
	}
	
	/**
	 * Walks the event's occurrences from now up to its last time and returns the start of the
	 * first one whose start minus the notice is still after now. It returns null for a null event
	 * or when no occurrence qualifies. For example, at 9:50 with 15 minutes of notice, a 10:00
	 * occurrence would fire at 9:45, so it is skipped and a later one is tried.
	 */
	public Date CalcNextAlarmTime(OTPEvent event) {
		boolean		bSuccessful = false;
		Date 		curTime = new Date();
		Calendar	cal;
		EventOccurance	nextOccur;
		DateRange		startRange;
		Date		nextTime = null;		// time is not valid
		
		if (event != null) {
			// Find out next occurrence of this event
			cal = Calendar.getInstance();
			startRange = new DateRange(curTime, event.GetEventLastTime());
			nextOccur = event.GetNextOccurance(startRange);
			while (!nextOccur.IsEmpty() && !bSuccessful) {
				Date occurStart = nextOccur.GetStartDate();
				cal.setTime(occurStart);
				cal.add(Calendar.MINUTE, -m_advanceNotice);
				if (cal.getTime().after(curTime)) {
					nextTime = occurStart;
					bSuccessful = true;
				} 
				// Moves the search start to one second after this occurrence's end, so the next
				// lookup begins beyond it.
				cal.setTime(nextOccur.GetEndDate());
				cal.add(Calendar.SECOND, 1);
				startRange.SetStartDate(cal.getTime());
				nextOccur = event.GetNextOccurance(startRange);
			} 
		}
		
		return nextTime;
	}
	
	/**
	 * Wraps the attributes in a document whose root element is alarm.
	 */
	public String GetContents() {
		XMLString ds = new XMLString("alarm");
	
		GetAlarmContents(new XMLElement(ds.GetRootElement()));
		
		return ds.toString();
	}

	/**
	 * Attribute names must match those read in SetAlarmContents. The default time zone id is
	 * written too, so the reader can parse dates the same way. Each recipient becomes its own
	 * emailalarmto child, created from the same owner document.
	 */
	public void GetAlarmContents(XMLElement intoElement) {
		AlarmEmailInfo	emailInfo;
		Element			addressee;
		
		intoElement.SetAttribute("revision", m_Revision);
		intoElement.SetAttribute("version", m_Version);
		intoElement.SetAttribute("alarmid", m_uniqueID);
		intoElement.SetAttribute("reconciled", m_reconciled);
		intoElement.SetAttribute("itemtype", m_associatedType);
		intoElement.SetAttribute("itemid", m_associatedItemUID);
		intoElement.SetAttribute("scheduledby", m_scheduledBy);
		intoElement.SetAttribute("scheduledfor", m_scheduledFor);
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
		Enumeration e = m_sendAlarmList.elements();
		while (e.hasMoreElements()) {
			emailInfo = (AlarmEmailInfo) e.nextElement();
			addressee = intoElement.GetElement().getOwnerDocument().createElement("emailalarmto");
			emailInfo.GetContents(new XMLElement(addressee));
			intoElement.GetElement().appendChild(addressee);
		}
	}
		
	/**
	 * Compact form that splits the notice into days, hours and minutes. For example, 1530 minutes
	 * gives 1 day, 1 hour and "30", and 65 minutes gives 0 days, 1 hour and "05". Only the minutes
	 * are padded to two digits. Dates use the caller's format.
	 */
	public void GetAlarmContents(Element intoElement, SimpleDateFormat dateFormat) {
		intoElement.setAttribute("id", m_uniqueID);
		intoElement.setAttribute("startbefore", dateFormat.format(m_alarmTime));
		int	nDays;
		int	nHours;
		int nMinutes;
		nDays = m_advanceNotice / 1440;
		nHours = (m_advanceNotice - (nDays * 1440)) / 60;
		nMinutes = m_advanceNotice - (nDays * 1440) - (nHours * 60);
		intoElement.setAttribute("days", Integer.toString(nDays));
		intoElement.setAttribute("hours", Integer.toString(nHours));
		String minutesString;
		if (nMinutes < 10) {
			minutesString = "0".concat(Integer.toString(nMinutes));
		} else {
			minutesString = Integer.toString(nMinutes);
		}
		intoElement.setAttribute("minutes", minutesString);
		intoElement.setAttribute("scheduledby", m_scheduledBy);
		intoElement.setAttribute("scheduledon", dateFormat.format(m_scheduledOn));
	}
	
	/**
	 * Parses the XML text and loads the fields from its root element. The database version decides
	 * how dates are read.
	 */
	public void SetContents(String newContent, boolean bImport, int ndbVersion) {
		XMLString ds = new XMLString();
		ds.parse(newContent);
		
		SetAlarmContents(new XMLElement(ds.GetRootElement()), ndbVersion);
	}
	
	/**
	 * Chooses the date parsing by database version: below 3, 3 to 7, 8 to 10, and 11 or above.
	 * Locale and time zone come from the element's own attributes.
	 */
	public void SetAlarmContents(XMLElement fromElement, int ndbVersion) {
		String localeName = fromElement.GetAttribute("locale");
		String timeZoneName = fromElement.GetAttribute("timezone");
		if (ndbVersion < 3) {
			fromElement.SetOldDateFormat(3, 3, localeName, timeZoneName);
		} else if (ndbVersion < 8) {
			fromElement.SetDateFormat(3, 3, localeName, timeZoneName);
		} else if (ndbVersion < 11) {
			fromElement.SetDateFormat(2, 3, localeName, timeZoneName);
		} else {
			fromElement.SetDateFormat(timeZoneName);
		}
		m_Revision = fromElement.GetAttributeAsInteger("revision");
		m_Version = fromElement.GetAttributeAsInteger("version");
		m_uniqueID = fromElement.GetAttribute("alarmid");
		m_reconciled = fromElement.GetAttributeAsShort("reconciled");
		m_associatedItemUID = fromElement.GetAttribute("itemid");
		m_associatedType = fromElement.GetAttributeAsShort("itemtype");
		m_scheduledBy = fromElement.GetAttribute("scheduledby");
		m_scheduledFor = fromElement.GetAttribute("scheduledfor");
		m_scheduledOn = fromElement.GetAttributeAsDate("scheduledon");
		m_advanceNotice = fromElement.GetAttributeAsInteger("advancenotice");
		m_alarmTime = fromElement.GetAttributeAsDate("origalarm");
		m_nextAlarmTime = fromElement.GetAttributeAsDate("nextalarm");
		// Below version 11 the email attributes are not read, and the email times are copied from
		// the display times.
		if (ndbVersion < 11 ) {
			m_emailAlarmTime = m_alarmTime;
			m_nextEmailAlarmTime = m_nextAlarmTime;
		} else {
			m_emailAlarmTime = fromElement.GetAttributeAsDate("origemailalarm");
			m_nextEmailAlarmTime = fromElement.GetAttributeAsDate("nextemailalarm");
		}
		m_bSoundAlarm = fromElement.GetAttributeAsBoolean("soundalarm");
		m_bDisplayAlarm = fromElement.GetAttributeAsBoolean("displayalarm");
		m_bSendEmailAlarm = fromElement.GetAttributeAsBoolean("sendemailalarm");
		m_SoundToPlay = fromElement.GetAttribute("soundtoplay");
		// getElementsByTagName finds emailalarmto elements at any depth below this element. The
		// list is rebuilt from scratch, so recipients held before the call are dropped.
		NodeList nodes = fromElement.GetElement().getElementsByTagName("emailalarmto");
		AlarmEmailInfo	addressee;
		Element				addresseeElement;
		m_sendAlarmList = new Vector<AlarmEmailInfo>();
		for (int i = 0; i < nodes.getLength(); i++) {
			addresseeElement = (Element) nodes.item(i);
			addressee = new AlarmEmailInfo();
			addressee.SetContents(new XMLElement(addresseeElement));
			m_sendAlarmList.add(addressee);
		}
	}

	/**
	 * Column positions 1 to 18 follow the order of the insert in CommitToDB. Text columns are
	 * decoded to reverse the encoding applied there, and dates are stored as epoch milliseconds.
	 * On database versions 10 or lower, columns 17 and 18 are not read and the email times keep
	 * their earlier values.
	 */
	public void SetContents(ResultSet rs) throws SQLException {
		m_uniqueID = OTPSQLMgr.getString(rs, 1);
		m_Revision = rs.getInt(2);
		m_Version = rs.getInt(3);
		m_reconciled = rs.getShort(4);
		m_associatedType = rs.getShort(5);
		m_associatedItemUID = OTPSQLMgr.getString(rs, 6);
		m_scheduledBy = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 7));
		m_scheduledFor = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 8));
		m_scheduledOn = new Date(rs.getLong(9));
		m_advanceNotice = rs.getInt(10);
		m_bSoundAlarm = rs.getBoolean(11);
		m_bDisplayAlarm = rs.getBoolean(12);
		m_bSendEmailAlarm = rs.getBoolean(13);
		m_SoundToPlay = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 14));
		
		m_alarmTime = new Date(rs.getLong(15));
		m_nextAlarmTime = new Date(rs.getLong(16));
		
		if (OTPServer.GetServer().GetDBAccess().GetVersion() > 10 ) {
			m_emailAlarmTime = new Date(rs.getLong(17));
			m_nextEmailAlarmTime = new Date(rs.getLong(18));
		}
		m_sendAlarmList = new Vector<AlarmEmailInfo>();
		PreparedStatement	stmt;
		ResultSet	rs2;
		
		// Recipients come from a second query on the shared connection, keyed by alarm id. An
		// SQLException here passes out of the method.
		stmt = OTPLocalDB.m_dbConnection.prepareStatement("select * from alarmemailinfo where alarmid = ?");
		stmt.setString(1, m_uniqueID);
		if (stmt.execute()) {
			rs2 = stmt.getResultSet();
			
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

	public String toString() {
		return GetContents();
	}

	/**
	 * Reads the fields in exactly the order WriteAsNeoObject writes them. Strings are
	 * length-prefixed. The method returns true unless reading throws an IOException.
	 */
	public boolean ReadAsNeoObject(OTPMessage message) throws IOException {
		boolean		bReadOK = true;
		int			expansionLongs;
		int			nLen;
		int			nCount;
		int			i;
		
		// skip the old id number, we will use our GUID
		message.readInt();
		m_Version = message.readInt();
	
		m_Revision = message.readInt();
		m_nextAlarmTime = OTPUtils.DateFromClientTime(message.readLong());
		m_alarmTime = OTPUtils.DateFromClientTime(message.readLong());
		m_bSoundAlarm = message.readBoolean();
		m_bDisplayAlarm = message.readBoolean();
		m_bSendEmailAlarm = message.readBoolean();
		
		nLen = message.readInt();
		m_SoundToPlay = message.readString(nLen);
		
		// Seconds are converted to minutes with integer division, so 930 becomes 15 and any
		// leftover seconds are lost.
		m_advanceNotice = (message.readInt() / 60);
		
		nLen = message.readInt();
		m_uniqueID = message.readString(nLen);
		m_associatedType = message.readShort();
		nLen = message.readInt();
		m_associatedItemUID = message.readString(nLen);
		
		// A count followed by that many pairs of addressee string and type.
		nCount = message.readInt();
		m_sendAlarmList = new Vector<AlarmEmailInfo>();
		for (i=0; i<nCount; i++) {
			nLen = message.readInt();
			String addressee = message.readString(nLen);
			short type = message.readShort();
			AlarmEmailInfo emailInfo = new AlarmEmailInfo(addressee, type);
			m_sendAlarmList.add(emailInfo);
		}

		m_scheduledOn = OTPUtils.DateFromClientTime(message.readLong());
		// Each user arrives as a full serialized user object, and only its name is kept.
		OTPUser	streamOwner;
		streamOwner = new OTPUser();
		streamOwner.ReadAsNeoObject(message);
		m_scheduledBy = streamOwner.GetUserName();
		streamOwner = new OTPUser();
		streamOwner.ReadAsNeoObject(message);
		m_scheduledFor = streamOwner.GetUserName();

		// skip the reconciled state sent by the client
		message.readShort();

		// Consumes the eight reserved ints that the writer pads with.
		expansionLongs = 8;
		while (expansionLongs-- > 0) {
			message.readInt();
		}
		
		return bReadOK;
	}
	
	/**
	 * Writes the message version first, then the fields in the order ReadAsNeoObject expects. Both
	 * user names must resolve through GetUserMain, because the result is used directly.
	 */
	public void WriteAsNeoObject(OTPMessage message) throws IOException {
		int		expansionLongs;
		
		message.writeInt(kAlarmMessageVersion);
		
		message.writeInt(kAlarmVersion);		
		message.writeInt(m_Revision);
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_nextAlarmTime));
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_alarmTime));
		message.writeBoolean(m_bSoundAlarm);
		message.writeBoolean(m_bDisplayAlarm);
		message.writeBoolean(m_bSendEmailAlarm);
		message.writeInt(m_SoundToPlay.length());
		message.writeString(m_SoundToPlay, m_SoundToPlay.length());
		// Minutes to seconds. For example, 15 becomes 900.
		message.writeInt((m_advanceNotice * 60));
		message.writeInt(m_uniqueID.length());
		message.writeString(m_uniqueID, m_uniqueID.length());
		message.writeShort(m_associatedType);
		message.writeInt(m_associatedItemUID.length());
		message.writeString(m_associatedItemUID, m_associatedItemUID.length());
		message.writeInt(m_sendAlarmList.size());
		Enumeration e = m_sendAlarmList.elements();
		while (e.hasMoreElements()) {
			AlarmEmailInfo emailInfo = (AlarmEmailInfo) e.nextElement();
			message.writeInt(emailInfo.m_addressee.length());
			message.writeString(emailInfo.m_addressee, emailInfo.m_addressee.length());
			message.writeShort(emailInfo.m_type);
		}
		
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_scheduledOn));
		
		OTPUser scheduledBy;
		scheduledBy = OTPServer.GetServer().GetUserMain(m_scheduledBy);
		scheduledBy.WriteAsNeoObject(message);
		
		OTPUser scheduledFor;
		scheduledFor = OTPServer.GetServer().GetUserMain(m_scheduledFor);
		scheduledFor.WriteAsNeoObject(message);

		message.writeShort(m_reconciled);
		
		expansionLongs = 8;
		while (expansionLongs-- > 0) {
			message.writeInt(0);
		}
	}

	/**
	 * Quotes the id as an SQL literal and doubles any single quotes, so ab'c becomes 'ab''c'. A
	 * null id produces 'null'.
	 */
	public String GetPrimaryKey() {
		return "'" + (m_uniqueID == null ? null : m_uniqueID.replace("'", "''")) + "'";
	}	
	
	public String GetTableName() {
		return GetOTPAlarmTableName();
	}

	public static String GetOTPAlarmTableName() {
		return "otpalarms";
	}

	/**
	 * Runs the base read while holding the alarm lock. The writing methods pass true to LockAlarms
	 * and this one passes false. The finally block releases the lock even when the read throws.
	 */
	public void ReadFromDB() {
		try {
			OTPServer.GetServer().GetDBAccess().LockAlarms(false);
			super.ReadFromDB();
		} finally {
			OTPServer.GetServer().GetDBAccess().UnlockAlarms();
		}
	}

	/**
	 * Recipient rows are deleted before the base removal. If that deletion fails, the stack trace
	 * is printed and removal carries on. The step is skipped when there is no connection.
	 */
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
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			super.RemoveFromDB();
		} finally {
			OTPServer.GetServer().GetDBAccess().UnlockAlarms();
		}
	}

	/**
	 * Saves the row and replaces all of its recipient rows while holding the alarm lock. Numbers,
	 * booleans and dates, stored as epoch milliseconds, are placed straight into the SQL text,
	 * while strings are bound as parameters. Any exception is printed and stops the save before
	 * SetInDB(true). The lock is released in finally either way.
	 */
	public void CommitToDB() {
		String tableName;
		
		tableName = GetTableName();
		if (tableName.length() > 0) {
			try {
				OTPServer.GetServer().GetDBAccess().LockAlarms(true);		
				// CheckInDB runs before InDB is consulted again below to choose between update and
				// insert.
				if (!InDB()) {
					CheckInDB();
				}
				String scehduledOnTimeString = Long.toString(m_scheduledOn.getTime());
				String alarmTimeString = Long.toString(GetAlarmTime().getTime());
				String nextAlarmTimeString = Long.toString(GetNextAlarmTime().getTime());
				String emailAlarmTimeString = Long.toString(GetEmailAlarmTime().getTime());
				String nextEmailAlarmTimeString = Long.toString(GetNextEmailAlarmTime().getTime());
				String ownernameContent = OTPUtils.EncodeCharactersForSQL(GetScheduledBy());
				String usernameContent = OTPUtils.EncodeCharactersForSQL(GetScheduledFor());
				String soundToPlay = OTPUtils.EncodeCharactersForSQL(m_SoundToPlay);
				String bSoundAlarmString = m_bSoundAlarm?"1":"0";
				String bDisplayAlarmString = m_bDisplayAlarm?"1":"0";
				String bSendAlarmString = m_bSendEmailAlarm?"1":"0";
				// All recipient rows are removed first, so the rows inserted afterward match
				// m_sendAlarmList exactly.
				PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement("delete from alarmemailinfo where alarmid = ?");
				// delete the old list first
				stmt.setString(1, m_uniqueID);
				stmt.execute();
				stmt.close();

				if (InDB()) {
					stmt = OTPLocalDB.m_dbConnection.prepareStatement("update " + GetTableName() + " set revision = " + Integer.toString(m_Revision) + ", version = " + Integer.toString(m_Version) + ", reconciled = " + Short.toString(m_reconciled) + ", alarmedItemType = " + Short.toString(m_associatedType) + ", alarmedItemID = ?, alarmCreator = ?, alarmFor = ?, createdOn = " + scehduledOnTimeString + ", advanceNotice = " + Integer.toString(m_advanceNotice) + ", soundAlarm = " + bSoundAlarmString + ", displayAlarm = " + bDisplayAlarmString + ", sendEmailAlarm = " + bSendAlarmString + ", soundToPlay = ?, alarmTime = " + alarmTimeString + ", nextAlarmTime = " + nextAlarmTimeString + ", emailAlarmTime = " + emailAlarmTimeString + ", nextEmailAlarmTime = " + nextEmailAlarmTimeString + " where id = ?");
					stmt.setString(1, m_associatedItemUID);
					stmt.setString(2, ownernameContent);
					stmt.setString(3, usernameContent);
					stmt.setString(4, soundToPlay);
					stmt.setString(5, m_uniqueID);
					stmt.executeUpdate();
				} else {
					// The value order here is the column order that SetContents(ResultSet) reads
					// by position.
					stmt = OTPLocalDB.m_dbConnection.prepareStatement("insert into " + GetTableName() + " values (?, " + Integer.toString(m_Revision) + ", " + Integer.toString(m_Version) + ", " + Integer.toString(m_reconciled) + ", " + Integer.toString(m_associatedType) + ", ?, ? , ?, " + scehduledOnTimeString + ", " + Integer.toString(m_advanceNotice) + ", " + bSoundAlarmString +  ", " +  bDisplayAlarmString + ", " + bSendAlarmString + ", ?, " + alarmTimeString + ", " + nextAlarmTimeString + ", " + emailAlarmTimeString + ", " + nextEmailAlarmTimeString + ")");
					stmt.setString(1, m_uniqueID);
					stmt.setString(2, m_associatedItemUID);
					stmt.setString(3, ownernameContent);
					stmt.setString(4, usernameContent);
					stmt.setString(5, soundToPlay);
					stmt.execute();
				}
				stmt.close();

				Enumeration				ne = m_sendAlarmList.elements();
				AlarmEmailInfo			info;
				
				// One prepared statement is reused for every recipient row.
				stmt = OTPLocalDB.m_dbConnection.prepareStatement("insert into alarmemailinfo values (?, ?, ?)");
				while (ne.hasMoreElements()) {
					info = (AlarmEmailInfo) ne.nextElement();
					try {
						stmt.setString(1, m_uniqueID);
						stmt.setString(2, OTPUtils.EncodeCharactersForSQL(info.m_addressee));
						stmt.setShort(3, info.m_type);
						stmt.execute();
					} catch (SQLException se) {
						OTPUtils.Log("Duplicate email reminder, removing", 1);
					}
				}
				
				stmt.close();
				stmt = null;		
				
				SetInDB(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				OTPServer.GetServer().GetDBAccess().UnlockAlarms();		
			}
		}
	}
}
