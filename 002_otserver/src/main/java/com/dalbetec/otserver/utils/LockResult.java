/*
 * Plain holder with public fields for a return code and the lock owner's IP and ID.
 */
package com.dalbetec.otserver.utils;

public class LockResult
{
   public int m_nRetCode;
   public String m_sLockOwnerIP;
   public String m_sLockOwnerID;
}
