/*
 * Holds a lock call's return code and the lock owner's ID and IP.
 */
package com.dalbetec.otserver.db.utils;

public class LockResult
{
	public int		m_nRetCode;
	public String	m_sLockOwnerID;
	public String	m_sLockOwnerIP;
}
