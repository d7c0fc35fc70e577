package com.dalbetec.otserver.client.bbclient;

import com.dalbetec.otserver.client.OTPConnectedUser;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Per-user sync state. A new user starts in initial-sync mode until InitialSync(false) is called.
 */
public class BBConnectedUser extends OTPConnectedUser {
	
	private String m_timezone;
	private boolean m_bInitialSync;
	
	// the starting date and ending date of the
	// range the user wants synchronized
	private long m_syncStartDate;
	private long m_syncEndDate;
	
	// array of EventID's we need to send to this client
	private Vector<String> m_eventsForBB = new Vector<String>();
	
	// store all the events we've previously sent to the client, and
	// the most recent revision we sent, so we can quickly tell if
	// this event needs to be resent at a later date.  We store the
	// ids as keys in order to get a quick hash when looking for them
	private Hashtable<String, Integer> m_eventsSentToBB = new Hashtable<String, Integer>();
	
	public BBConnectedUser(String clientip, String userID) {
		super(clientip, userID);
		
		m_bInitialSync = true;
	}
	
	public void StoreSyncRange(long start, long end) {
		m_syncStartDate = start;
		m_syncEndDate = end;
	}
	
	public long SyncStartDate() { return m_syncStartDate; }
	public long SyncEndDate() { return m_syncEndDate; }
	
	public void SetTimezone(String tz) { m_timezone = tz; }
	public String GetTimezone() { return m_timezone; }
	
	public void InitialSync(boolean bInitial) { m_bInitialSync = bInitial; }
	public boolean InitialSync() { return m_bInitialSync; }
	
	public void AddEventForBB(String id) {
		m_eventsForBB.add(id);		
	}
	
	/**
	 * Returns the live vector, not a copy, so changes made by callers alter this user's pending
	 * list.
	 */
	public Vector<String> GetEventsForBB() { return m_eventsForBB; }
	public void ClearEventsForBB() { m_eventsForBB.removeAllElements(); }
	
	public void AddEventSentToBB(String id, int revision) {
		m_eventsSentToBB.put(id, revision);
	}
	
	/**
	 * The lookup also removes the entry. A second call for the same id returns -1 until
	 * AddEventSentToBB stores it again.
	 */
	public int GetEventSentToBBRevision(String id) {
		Integer value = m_eventsSentToBB.remove(id);
		if (value == null) {
			// -1 means no revision is on record for this id.
			return -1;
		}
		
		return value.intValue();
	}
	
	public void ClearEventsSentToBB() {
		m_eventsSentToBB.clear();
	}
}
