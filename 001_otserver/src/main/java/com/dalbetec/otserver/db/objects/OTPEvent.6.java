package com.dalbetec.otserver.db.objects;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.bbclient.BBClientMessage;
import com.dalbetec.otserver.db.support.BBSyncUser;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class OTPEvent extends DBObject implements Comparable  {
	
	// Private members
	private RecurringInfo m_eventRecurringInfo;
	private String m_eventName;
	private String m_eventID;
	private String m_eventAgenda;
	private OTPUser m_eventCreator;		// The creator of the event
	private OTPUser m_eventModifiedBy;	// The person who last modified the event
	private Date m_eventStart;
	private Date m_eventEnd;
	private Date m_eventCreated;
	private Date m_eventModified;
	private int	 m_eventPrivate;		// 0 False, 1 True
	private OTPKeyword m_eventKeyword;	// The predefined tag for this event (or null if none)
	private Vector<OTPUser> m_eventAttendees;	// The list of user attending this event
	private Vector<String> m_eventContacts;		// The list of contact IDs
	private int m_eventRevision;
	private int m_eventVersion;



	
	/**
	 * Writes the event in BlackBerry form: start and end millis, description, private flag,
	 * keyword, agenda, recurrence, then the recipient list, in that fixed order.
	 */
	public void WriteBBInfo(BBClientMessage message, BBSyncUser user, String bbTimezone) throws IOException {

		message.writeLong(m_eventStart.getTime());
		message.writeLong(m_eventEnd.getTime());
		
		String eventdescription = m_eventName;
		
		String contactinfo = "";

		
		// Figure out the contacts for the event
	    Enumeration<String> ec = m_eventContacts.elements();
	    while (ec.hasMoreElements()) {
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
    			
    			// Separators are added only after non-empty parts, e.g. address "1 Main", empty
    			// city, state "CA", zip "90000" gives "1 Main, CA 90000".
    			String address = contact.GetAddress() + (contact.GetAddress().isEmpty() ? "" : ", ") + contact.GetCity() + (contact.GetCity().isEmpty() ? "" : ", ") + contact.GetState() + (contact.GetState().isEmpty() ? "" : " ") + contact.GetZip();
    			
    			// Entries are joined with "; ", and each is the name, the phone list (each number
    			// tagged (w), (m) or (h) and ending ", ") and the address.
    			contactinfo += (contactinfo.isEmpty() ? "" : "; ") + name + " " + phone + address;
    		}
	    }
	    	
	    // Prefix the description with the contact info
	    if (!contactinfo.isEmpty())
	    	eventdescription = "<<" + contactinfo + ">> " + eventdescription;
	    
	    // Write the description
	    message.writeInt(eventdescription.length());
	    // The length prefix is the char count of the string, written just before the string
	    // itself, so both must come from the same value.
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
	    
	    // A zero HowOften is written alone as the recurrence field; any other value hands the
	    // whole recurrence encoding to RecurringInfo, anchored on the event start.
	    if (m_eventRecurringInfo.m_HowOften != 0)
	    	m_eventRecurringInfo.WriteBBInfo(message, m_eventStart.getTime(), bbTimezone);
	    else
	    	message.writeInt(m_eventRecurringInfo.m_HowOften);

	    int count = 0;
	    
	    // Only record attendees if they aren't just the current user, then it is just a personal event
	    OTPUser bbUser = new OTPUser(user.GetUserName(), OTPServer.GetServer().GetServerName());
	    
	    // Recipients are buffered first because the message needs their count before the entries,
	    // and the count is known only after all three sources are filtered.
	    ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
	    DataOutputStream outStream = new DataOutputStream(tempBuffer);
	    Enumeration<OTPUser> ea = m_eventAttendees.elements();
    	while (ea.hasMoreElements()) {
    		OTPUser attendee = ea.nextElement();
    		
    		// Skip over the attendee for the current user (so it isn't added to their calendar again)
     		if (!bbUser.SameUser(attendee) && attendee.GetMailAddress().length() > 0){
     			count++;
     			
     			// Each entry is a length followed by the bytes; the length is taken in chars while
     			// getBytes uses the platform charset, so they agree only for single-byte text.
     			outStream.writeInt(attendee.GetMailAddress().length());
     			outStream.write(attendee.GetMailAddress().getBytes());
     		}
     	}
     	
    	// Add the email addresses of the event's contacts
	    Enumeration<String> ec2 = m_eventContacts.elements();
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
     	
     	// The count covers attendees other than the syncing user, contacts with an e-mail and
     	// non-empty sync-list entries; duplicates across these sources are written more than once.
     	message.writeInt(count);
     	message.write(tempBuffer.toByteArray());
     	
	}
	
	
	
	
	
	// Public utility methods
	
	public boolean FixDates() {
		// Moves by one hour any stored date lying in the gaps between the older and newer US
		// daylight-saving switch dates of 2007 and 2008; returns true if anything changed.
		boolean bRet = false;
		
		TimeZone zone = TimeZone.getTimeZone(m_eventRecurringInfo.m_refTimeZone);
		boolean bDSTRangeChange = false;
		// The shift applies only when the reference zone observes DST and is one of the zones
		// listed for "US".
		String[] zones = TimeZone.getAvailableIDs("US");
		for(int i=0; i<zones.length && !bDSTRangeChange; i++) {
			if( zones[i].equals(zone.getID()) ) bDSTRangeChange = true;
		}
		if( zone.useDaylightTime() && bDSTRangeChange  ) {
		
			// Detect the start date
			Calendar newDSTStart = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			// Calendar months are zero-based, so 2 is March and 3 is April; the boundaries are
			// built in the server zone, not the event zone.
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
			
			// Both bounds are strict, so a date exactly on a boundary is left as is.
			if( m_eventStart.after(newDSTStart.getTime()) && m_eventStart.before(oldDSTStart.getTime())||
				m_eventStart.after(oldDSTEnd.getTime()) && m_eventStart.before(newDSTEnd.getTime())	||
				m_eventStart.after(newDSTStart08.getTime()) && m_eventStart.before(oldDSTStart08.getTime())||
				m_eventStart.after(oldDSTEnd08.getTime()) && m_eventStart.before(newDSTEnd08.getTime())	) {
				long newDate = m_eventStart.getTime();
				// 3600000 ms is one hour.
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
				if( exceptDate.after(newDSTStart.getTime()) && exceptDate.before(oldDSTStart.getTime()) ||
					exceptDate.after(oldDSTEnd.getTime()) && exceptDate.before(newDSTEnd.getTime()) ||
					exceptDate.after(newDSTStart08.getTime()) && exceptDate.before(oldDSTStart08.getTime()) ||
					exceptDate.after(oldDSTEnd08.getTime()) && exceptDate.before(newDSTEnd08.getTime())) {
					long newDate = exceptDate.getTime();
					newDate -= 3600000;
					exceptDate.setTime(newDate);
				}
				
				upgradedExceptions.add(exceptDate);
				// The result is true whenever any exception date exists, even if none was shifted.
				bRet = true;
		    }
		    m_eventRecurringInfo.m_exceptions = upgradedExceptions;
		    
			
		}
		return bRet;
	}
	
	/**
	 * Applies the client DST adjustment to every stored date, only for zones using DST and events
	 * below version 7; the version is not raised here.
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
			// The end keeps its time of day but takes the start's date, e.g. start 9:00 on the
			// 1st, end 17:00 on the 3rd becomes 17:00 on the 1st.
			endCal.set(Calendar.MONTH, startCal.get(Calendar.MONTH));
			endCal.set(Calendar.DATE, startCal.get(Calendar.DATE));
			endCal.set(Calendar.YEAR, startCal.get(Calendar.YEAR));
			// If that end falls before the start, e.g. end 8:00 with start 9:00, the end is set
			// equal to the start.
			if( startCal.getTimeInMillis() > endCal.getTimeInMillis() )
				endCal.setTimeInMillis(startCal.getTimeInMillis());
			
			m_eventEnd = endCal.getTime();
			bRet = true;
		}		
		
		return bRet;
	}
	
	// Returns true if times intersect
	public boolean TimesIntersect(DateRange dtRange, boolean bStartingWithin) {
		boolean result = dtRange.TimesIntersect(GetEventFirstRange());
				
		// A repeating event also matches when a later occurrence falls in the range, even if its
		// first occurrence does not.
		result = result || ( m_eventRecurringInfo.DoesRepeat() && !GetNextOccurance(dtRange, bStartingWithin).IsEmpty() );
	
		return result;
	}
	
	// For renaming a user
	public boolean UserNameChanged(OTPUser oldUser, OTPUser newUser) {
		boolean eventChanged = false;
		
		String testPath = oldUser.GetPathName();
		
		Enumeration ne = m_eventAttendees.elements();
    	while (ne.hasMoreElements()) {
    		OTPUser attendee = (OTPUser)ne.nextElement();
    		if (testPath.equals(attendee.GetPathName())) {
    			// Removing from the vector while enumerating it can skip the following element.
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
		boolean bRet = false;
		
		// Strings are compared by reference here, so an equal zone name held in a different object
		// still triggers the conversion.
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
	 * Expects a vector of path strings; true as soon as any one matches an attendee path, ignoring
	 * case. An empty vector gives false.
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
	 * Matching here is case-sensitive, unlike ContainsAttendees; an attendee is added once for
	 * each matching path given.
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
	 * Removes only the first attendee whose path matches exactly.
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
		return GetContents();
	}
	
	public boolean SearchAttendees(String searchString) {
		// Loop through the attendees
    	Enumeration ne = m_eventAttendees.elements();
    	boolean found = false;
    	while (ne.hasMoreElements() && !found) {
    		OTPUser attendee = (OTPUser)ne.nextElement();
    		// Only the attendee name is upper-cased, so the caller must pass an upper-case search
    		// string.
    		if (attendee.GetUserName().toUpperCase().indexOf(searchString) >= 0)
    			found = true;
    	}
    	return found;
    }
	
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
    				// One private contact the searcher may not view ends the search with false,
    				// even if an earlier contact matched.
    				if (!slip.CanViewPrivateContacts())
    					return false;
				}
				// Since we iterate through all of them, run this test to see if it matches
				found |= contact.IncludeInFind(searchParams);
			}
    	}
    	return found;
    }
	
}
