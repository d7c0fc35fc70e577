/*
 * Counts how many holds one client has on one object; the count starts at 1 for the creator.
 */
package com.dalbetec.otserver.client;

public class OTPLock
{
	public OTPLock( String clientid, String objectid, String clientip )
	{
		m_clientID = clientid;
		m_clientIP = clientip;
		m_objectID = objectid;
		m_lockCount = 1;
	}
	
	public String GetClientID() { return m_clientID; };
	public String GetClientIP() { return m_clientIP; };
	public String GetObjectID() { return m_objectID; };	
	
	public synchronized void Lock() { m_lockCount++; }
	/**
	 * Returns true once the count reaches 0: new (1), Lock (2), Unlock false, Unlock true.
	 */
	public synchronized boolean Unlock() { m_lockCount--; if ( m_lockCount <= 0 ) return true; return false; }

	private String m_clientID;
	private String m_clientIP;
	private String m_objectID;
	private int m_lockCount;	
}
