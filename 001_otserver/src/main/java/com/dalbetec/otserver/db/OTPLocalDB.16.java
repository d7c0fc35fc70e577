package com.dalbetec.otserver.db;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.db.iterators.OTPAlarmIterator;
import com.dalbetec.otserver.db.iterators.OTPCategoryIterator;
import com.dalbetec.otserver.db.iterators.OTPContactIterator;
import com.dalbetec.otserver.db.iterators.OTPCustomFieldIterator;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.iterators.OTPGroupIterator;
import com.dalbetec.otserver.db.iterators.OTPKeywordIterator;
import com.dalbetec.otserver.db.iterators.OTPLabelIterator;
import com.dalbetec.otserver.db.iterators.OTPPermissionSlipIterator;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.iterators.OTPUserMessageIterator;
import com.dalbetec.otserver.db.objects.DBObject;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import java.util.Date;
import java.util.Vector;

public class OTPLocalDB {
	
	/**
	 * Creates an iterator for retrieving user information from the database
	 * 
	 * @param orderNames if true, order by the user's name, else order by user's id
	 * @param bIncludeDeleted if true, iterator will return deleted users as well
	 * @return iterator for retrieving user information
	 */
	public OTPUserIterator GetOTPUserIterator(boolean orderNames, boolean bIncludeDeleted) throws Exception {
		// The last two flags are fixed to true and false for every caller of this method.
		return new OTPUserIterator(this, orderNames, bIncludeDeleted, true, false);
	}

	/**
	 * Creates iterator for retrieving group information from the database
	 * 
	 * @param orderNames if true, order by the group's name, else order by the group's id
	 * @param bIncludeDeleted if true, iterator will return deleted groups as well
	 * @return iterator for retrieving group information
	 */
	public OTPGroupIterator GetOTPGroupIterator(boolean orderNames, boolean bIncludeDeleted) throws Exception {
		return new OTPGroupIterator(this, orderNames, bIncludeDeleted, false);
	}

	/**
	 * Iterator for retrieving user messages
	 * 
	 * @param nType type of message
	 */
	public OTPUserMessageIterator GetOTPUserMessageIterator(int nType) throws Exception {
		return new OTPUserMessageIterator(this, false, nType);
	}

	/**
	 * Iterator for retrieving obsolete user messages
	 */
	public OTPUserMessageIterator GetOldOTPUserMessageIterator() throws Exception {
		// Obsolete messages are not filtered by type, so the type passed here is 0.
		return new OTPUserMessageIterator(this, true, 0);
	}

	/**
	 * Iterator for retrieving user messages for a specific recipient
	 * 
	 * @param username retrieve messages for this specific recipient
	 */
	public OTPUserMessageIterator GetOTPUserMessageIterator(String username) throws Exception {
		return new OTPUserMessageIterator(this, username);
	}

	/**
	 * Iterator for retrieving permission slips information
	 */
	public OTPPermissionSlipIterator GetOTPPermissionSlipIterator()  throws Exception {
		return new OTPPermissionSlipIterator(this);
	}

	/**
	 * Iterator for retrieving permission slips information
	 * 
	 * @return permission slips information for obsolete slips
	 */
	public OTPPermissionSlipIterator GetOldOTPPermissionSlipIterator() throws Exception {
		return new OTPPermissionSlipIterator(this, true);
	}

	/**
	 * Iterator for retrieving obsolete events
	 * 
	 * @return iterator for retrieving event information for obsolete events
	 */
	public OTPEventIterator GetOldOTPEventIterator() throws Exception {
		return new OTPEventIterator(this, true, false);
	}

	/**
	 * @return iterator for retrieving event information
	 */
	public OTPEventIterator GetOTPEventIterator() throws Exception{
		return new OTPEventIterator(this);
	}

	/**
	 * Queries the database for all events that are within the specified date range
	 * 
	 * @param withinRange date range of the events
	 * @param attendees vector of users that the event must have as attendees
	 * @param bIncludeDeleted if true, iterator will return deleted events as well
	 * @param bMobileSync mobile sync call
	 * @return iterator for events
	 */
	public OTPEventIterator GetOTPEventIterator(DateRange withinRange, Vector attendees, boolean bIncludeDeleted, boolean bMobileSync) throws Exception {
		return new OTPEventIterator(this, withinRange, attendees, bIncludeDeleted, bMobileSync);
	}

	/**
	 * Queries the database for all events for the specified category or label
	 * 
	 * @param id category or label id
	 * @param bLabel if true, id is for a label, else for a category
	 * @return iterator for events
	 */
	public OTPEventIterator GetOTPEventIterator(int id, boolean bLabel) throws Exception {
		return new OTPEventIterator(this, id, bLabel);
	}
	
	/** 
	 * @return iterator for retrieving contact information 
	 */
	public OTPContactIterator GetOTPContactIterator() throws Exception {
		return new OTPContactIterator(this);
	}

	/** 
	 * @return iterator for retrieving obsolete contact information 
	 */
	public OTPContactIterator GetOldOTPContactIterator() throws Exception {
		return new OTPContactIterator(this, true);
	}

	/** 
	 * Queries for all contacts matching the specified id
	 * 
	 * @param id unique id to query for
	 * @return iterator for matching contacts
	 */
	public OTPContactIterator GetOTPContactIterator(int id) throws Exception {
		return new OTPContactIterator(this, id);
	}	

	/**
	 * Queries for all contacts that are for the specified users
	 * 
	 * @param users Vector of users that the contacts must have as group owners
	 */
	public OTPContactIterator GetOTPContactIterator(Vector users) throws Exception {
		return new OTPContactIterator(this, users);
	}

	/**
	 * Queries for all contacts that are for the specified users and id
	 * 
	 * @param users vector of users that the contact must have as group owners
	 * @param id id of contacts to return
	 * @param bIncludeDeleted if true, iterator will return deleted contacts as well
	 */
	public OTPContactIterator GetOTPContactIterator(Vector users, int id, boolean bIncludeDeleted) throws Exception {
		return new OTPContactIterator(this, users, id, bIncludeDeleted);
	}
	
	/**
	 * Queries for all contacts that are within the specified create date
	 * 
	 * @param createdWithinRange create date range of contacts
	 * @param users vector of users that the contact must have as group owners
	 * @param id id of contacts to return
	 */
	public OTPContactIterator GetOTPContactIterator(DateRange createdWithinRange, Vector users, int id) throws Exception {
		return new OTPContactIterator(this, createdWithinRange, users, id);
	}
	
	public OTPCategoryIterator GetOTPCategoryIterator(boolean bOrderByName) throws Exception {
		return new OTPCategoryIterator(this, bOrderByName, false);
	}

	public OTPCategoryIterator GetOldOTPCategoryIterator() throws Exception {
		// Obsolete categories are always returned in id order, whatever order the caller might
		// want.
		return new OTPCategoryIterator(this, false, true);
	}

	public OTPCustomFieldIterator GetOTPCustomFieldIterator() throws Exception {
		return new OTPCustomFieldIterator(this, false);
	}

	public OTPCustomFieldIterator GetOldOTPCustomFieldIterator() throws Exception {
		return new OTPCustomFieldIterator(this, true);
	}

	public OTPKeywordIterator GetOTPKeywordIterator(boolean bOrderByName) throws Exception {
		return new OTPKeywordIterator(this, bOrderByName, false);
	}

	public OTPKeywordIterator GetOldOTPKeywordIterator() throws Exception {
		return new OTPKeywordIterator(this, false, true);
	}

	public OTPLabelIterator GetOTPLabelIterator(boolean bOrderByName) throws Exception {
		return new OTPLabelIterator(this, bOrderByName, false);
	}

	public OTPLabelIterator GetOldOTPLabelIterator() throws Exception {
		return new OTPLabelIterator(this, false, true);
	}

	public OTPAlarmIterator GetOTPAlarmIterator() throws Exception {
		return new OTPAlarmIterator(this);
	}

	public OTPAlarmIterator GetOldOTPAlarmIterator() throws Exception {
		return new OTPAlarmIterator(this, true);
	}

	public OTPAlarmIterator GetOTPAlarmIterator(long time) throws Exception {
		// The true flag selects the query variant for this time. CleanUpAlarms passes false to the
		// same constructor for its cutoff query.
		return new OTPAlarmIterator(this, time, true);
	}

	public OTPAlarmIterator GetOTPAlarmIterator(DateRange withinRange, Vector forName, boolean bIncludeBefore) throws Exception {
		return new OTPAlarmIterator(this, withinRange, forName, bIncludeBefore);
	}

	public OTPAlarmIterator GetOTPAlarmIterator(String ID, boolean bEvent, boolean bIncludeDeleted) throws Exception {
		return new OTPAlarmIterator(this, ID, bEvent, bIncludeDeleted);
	}

	/**
	 * Returns true if the specified xml tag is a valid type for converting to a DBObject
	 * 
	 * @param tagName tag to check
	 * @return if true, tagName is a valid tag for creating a DBObject with
	 */
	public static boolean IsTagForDBObject(String tagName) {
		// This list of tags must stay in step with GetDBObjectByXMLTag. A tag accepted here but
		// missing there would produce a null object. Throws NullPointerException if tagName is
		// null.
		if (tagName.equals("user") || tagName.equals("event") ||
			tagName.equals("permissionslip") || tagName.equals("message") ||
			tagName.equals("contact") || tagName.equals("category") || tagName.equals("customfield") ||
			tagName.equals("keyword") || tagName.equals("label") || tagName.equals("alarm")) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a DBObject for the specified tag name identifier
	 * 
	 * @param tagName type of dbobject to create
	 * @return dbobject
	 */
	public static DBObject GetDBObjectByXMLTag(String tagName) {
		// Returns null for any tag that IsTagForDBObject rejects. Callers must check for null, or
		// call IsTagForDBObject first.
		DBObject obj = null;
		if (tagName.equals("user")) {
			obj = new OTPUser();
		} else if (tagName.equals("event")) {
			obj = new OTPEvent();
		} else if (tagName.equals("permissionslip")) {
			obj = new OTPPermissionSlip();
		} else if (tagName.equals("message")) {
			obj = new OTPUserMessage();
		} else if (tagName.equals("contact")) {
			obj = new OTPContact();
		}else if (tagName.equals("category")) {
			OTPCategory cat = new OTPCategory();
			obj = cat;
		} else if (tagName.equals("customfield")) {
			OTPCustomField customField = new OTPCustomField();
			obj = customField;
		} else if (tagName.equals("keyword")) {
			OTPKeyword keyword = new OTPKeyword();
			obj = keyword;
		} else if (tagName.equals("label")) {
			OTPLabel label = new OTPLabel();
			obj = label;
		} else if (tagName.equals("alarm")) {
			obj = new OTPAlarm();
		}
		return obj;
	}
	
	/**
	 * Cleans up message database of messages older than 30 days
	 */
	public void CleanUpMessages() {
		
		// create a current date range
		Calendar expireCal = Calendar.getInstance(GetServer().GetTimeZone());
		int year = expireCal.get(Calendar.YEAR);
		int month = expireCal.get(Calendar.MONTH);
		int day = expireCal.get(Calendar.DAY_OF_MONTH);
		// Truncates to local midnight in the server time zone before subtracting, so the cutoff is
		// a whole calendar day. The MONTH value read from the calendar is zero-based and is passed
		// back unchanged, so no offset is needed. Milliseconds are not reset by this call.
		expireCal.set(year, month, day, 0, 0, 0);	
		// back 30 days
		expireCal.add(Calendar.DATE, -30);
		Date expireDate = expireCal.getTime();
		
		// search for old messages
		try {
			OTPUserMessageIterator e = GetOTPUserMessageIterator(1);
			// The loop stops early when the server reports it is done. The iterator is still
			// closed afterwards, and remaining rows are handled on a later run.
			while (e.hasMoreElements() && !GetServer().Done()) {
				OTPUserMessage noteMsg = (OTPUserMessage)e.nextElement();
				// The check is strict, so a message created exactly at the cutoff instant is kept.
				if (expireDate.after(noteMsg.GetCreationDate())) {
					noteMsg.RemoveFromDB();
				} else {
					// messages whose recipients contain no '(' are removed as well
					String recipients = new String(noteMsg.GetRecipients());
					int index = recipients.indexOf('(');
					if (index == -1) {
						noteMsg.RemoveFromDB();
					}
				}
			}
			// The iterator is not closed when an exception is thrown inside the loop. The error is
			// only logged, at level 2.
			e.close();
		} catch (Exception e) {
			Log("Error cleaning up messages " + e.toString(), 2);
		}
	}
	
	/**
	 * Cleans up alarm database of reminders older than 30 days
	 */
	public void CleanUpAlarms() {

		// create a current date range
		Calendar expireCal = Calendar.getInstance(GetServer().GetTimeZone());
		int year = expireCal.get(Calendar.YEAR);
		int month = expireCal.get(Calendar.MONTH);
		int day = expireCal.get(Calendar.DAY_OF_MONTH);
		expireCal.set(year, month, day, 0, 0, 0);

		// back 30 days
		expireCal.add(Calendar.DATE, -30);
		Date expireDate = expireCal.getTime();

		try {
			// The cutoff is passed as epoch milliseconds. The false flag makes this constructor
			// differ from GetOTPAlarmIterator(long), which passes true. Every alarm the iterator
			// returns is removed without any further check.
			OTPAlarmIterator e = new OTPAlarmIterator(this, expireDate.getTime(), false);
			while (e.hasMoreElements() && !GetServer().Done()) {
				OTPAlarm alarm = (OTPAlarm)e.nextElement();
				alarm.RemoveFromDB();
			}
			e.close();
		} catch (Exception e) {
			Log("Error cleaning up reminders " + e.toString(), 2);
		}
	}

	/**
	 * Cleans up database, 
	 * 	deleted events with sync conflicts older than 30 days
	 * 	deleted events that have already  reconciled
	 */
	public void CleanUpDeletedItems() {
			
		// deleted events
		Calendar expireCal = Calendar.getInstance(GetServer().GetTimeZone());
		int year = expireCal.get(Calendar.YEAR);
		int month = expireCal.get(Calendar.MONTH);
		int day = expireCal.get(Calendar.DAY_OF_MONTH);
		expireCal.set(year, month, day, 0, 0, 0);
		// This cutoff is shared by the event pass and the contact pass below, so both use the same
		// 30-day boundary.
		expireCal.add(Calendar.DATE, -30);
		Date expireDate = expireCal.getTime();
			
		StringBuffer queryString = new StringBuffer();
		// The query is built from the table name alone, with no user input, and selects only rows
		// flagged deleted = 1.
		queryString.append("select * from " + OTPEvent.GetOTPEventTableName() + " where (deleted = 1)");
			
		try {
			OTPEventIterator e = new OTPEventIterator(this, queryString.toString());
			while (e.hasMoreElements() && !GetServer().Done()) {
				OTPEvent event = (OTPEvent)e.nextElement();
				// check for expired status list items
				if (event.HasPalmSyncStatusExpired(expireDate)) {
					// On an OEM connection, an event whose palm status has expired is removed only
					// if it has also reconciled. Otherwise its expired palm and BB entries are
					// trimmed, and the event row stays.
					if (OTPServer.GetServer().OEMConnection()) {
						// OEM only
						if (event.Reconciled()) {
							// this item has already reconciled, so just delete permanently
							event.RemoveFromDB();
						} else {
							// try cleaning up any remaining items
							event.CleanUpPalmSyncStatuses(expireDate);
							// Both status lists are trimmed on this path, even though the palm
							// status as a whole has already expired.
							event.CleanUpBBSyncInfoList(expireDate);
						}
					} else {
						// check for expired info
						if (event.HasBBSyncInfoExpired(expireDate)) {
							// all sync info has expired, so just delete it
							event.RemoveFromDB();
						} else {
							// try cleaning up any remaining status items
							event.CleanUpBBSyncInfoList(expireDate);
						}
					}
				} else {
					// try cleaning up any remaining items
					event.CleanUpPalmSyncStatuses(expireDate);
					// The event has not expired yet, so only its individual expired palm and BB
					// entries are trimmed, and the row itself is kept.
					event.CleanUpBBSyncInfoList(expireDate);
				}
			}
			e.close();
		} catch (Exception e) {
			Log("Error cleaning up deleted events " + e.toString(), 2);
		}
		
		// deleted contacts
		queryString = new StringBuffer();
		// The contact pass runs even if the event pass failed, because each pass has its own
		// try/catch block. For contacts, only the palm sync status decides whether the row is
		// removed.
		queryString.append("select * from " + OTPContact.GetOTPContactTableName() + " where (deleted = 1)");
		
		try {
			OTPContactIterator c = new OTPContactIterator(this, queryString.toString());
			while (c.hasMoreElements() && !GetServer().Done()) {
				OTPContact contact = (OTPContact)c.nextElement();
				// check for expired status list items
				if (contact.HasPalmSyncStatusExpired(expireDate)) {
					// ok to delete this item
					contact.RemoveFromDB();
				} else {
					// try cleaning up any remaining items
					contact.CleanUpPalmSyncStatuses(expireDate);
				}
			}
			c.close();
		} catch (Exception e) {
			Log("Error cleaning up deleted contacts " + e.toString(), 2);
		}
	}
}
