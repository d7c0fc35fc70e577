package com.dalbetec.otserver.db.utils;

import java.util.Date;

public class UniqueID
{
	static private long m_count = 1;
	static private int m_lastUniqueID = 0;
	
	private int m_uniqueID;

	public UniqueID()
	{
		// Keeps only the low 32 bits of the millisecond time, so values wrap and can be negative.
		// The statics are guarded by the class lock so concurrent constructors see each other's updates.
		synchronized (UniqueID.class) {
		m_uniqueID = (int)(new Date().getTime());
		
		if (m_uniqueID <= m_lastUniqueID) {
			// Repeats within the same value get +1, +2, and so on. These can still collide with
			// later timestamps.
			m_uniqueID += m_count++;
		}
		else {
			m_count = 1;
		}
		
		m_lastUniqueID = m_uniqueID;
		}
	}

	public UniqueID(int uniqueID)
	{
		m_uniqueID = uniqueID;
	}
	
	public UniqueID(String uniqueID)
	{
		// Throws NumberFormatException for text that is not an int.
		m_uniqueID = (new Integer(uniqueID)).intValue();
	}


	public int GetUniqueID()
	{
		return m_uniqueID;
	}

	public String toString()
	{
		return (new Integer(m_uniqueID)).toString();
	}
}
