package com.dalbetec.otserver.db.support;

import java.util.Date;

/**
 * OTPServer
 *
 * Provide a UniqueID based on the current system time
 * 
 * 
 */
public class UniqueID {
	/**
	 * Shared by all instances; guarded by the UniqueID class lock.
	 */
	private static long m_count = 1;
	private static int m_lastUniqueID = 0;
	
	private int m_uniqueID;
	
	public UniqueID() {
		synchronized (UniqueID.class) {
		// Epoch milliseconds truncated to int, so values wrap and can be negative.
		m_uniqueID = (int) (new Date()).getTime();
		// if more than one ID is created with the same (or an older) time value,
		// bump it so two IDs don't end up with the same value.
		if(m_uniqueID <= m_lastUniqueID) {
			m_uniqueID = (int) (m_uniqueID + m_count++);
		}
		else {
			m_count = 1;
		}
		m_lastUniqueID = m_uniqueID;
		}

	}
	
	public UniqueID(int uniqueID) {
		m_uniqueID = uniqueID;
	}
	
	public UniqueID(String uniqueID) {
		m_uniqueID = (new Integer(uniqueID)).intValue();
	}
	
	
	public int GetUniqueID() { return m_uniqueID; }
	public String toString() { return (new Integer(m_uniqueID)).toString(); }
}
