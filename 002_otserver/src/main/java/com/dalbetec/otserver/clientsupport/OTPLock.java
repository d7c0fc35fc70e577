/*
 * Counts the nested locks that one client holds on one object.
 */
package com.dalbetec.otserver.clientsupport;

public class OTPLock 
{
	private String m_clientID;
	private String m_clientIP;
	private String m_objectID;
	private int m_lockCount;
	
	public OTPLock( String clientid, String objectid, String clientip )
	{
		m_clientID = clientid;
		m_clientIP = clientip;
		m_objectID = objectid;
		m_lockCount = 1;
	}

	public String GetClientID()
	{
		return m_clientID;
	}

	public String GetClientIP()
	{
		return m_clientIP;		
	}
	
	public String GetObjectID()
	{
		return m_objectID;
	}
	
	public synchronized void Lock()
	{
		++m_lockCount;
	}
	
	/**
	 * Returns true once the count reaches zero or below, signalling that the lock may be dropped;
	 * for example, created at 1 and locked once, the second Unlock returns true.
	 */
	public synchronized boolean Unlock()
	{
		--m_lockCount;
		if ( m_lockCount <= 0 )
			return true;
		else
			return false;
	}
}
