package com.dalbetec.otserver.web.sessions;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;

import java.util.Date;

// The Session class holds information regarding a user session.

public class Session
{
	/**
	 * Dates use the server's time zone; the client zone is only stored for display. An empty
	 * timezone string falls back to the server zone, and a null one throws.
	 */
	public Session(String username, String remoteIP, String timezone, boolean pda)
	{
		m_ID = new SessionID();
		m_IPAddress = remoteIP;
		m_pda = pda;
		m_username = username;
		
		// Set creation and expiration dates based on current timezone
		Calendar calendar = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		m_connectedDate = calendar.getTime();
		// With the defaults this is 10 minutes after creation. Changing the units or amount later
		// does not move this date until KeepActive runs.
		calendar.add(m_sessionExpiresUnits, m_sessionExpires);
		m_expireDate = calendar.getTime();
		
		if (timezone.length() > 0)
			m_clientZone = TimeZone.getTimeZone(timezone);
		else
			m_clientZone = OTPServer.GetServer().GetTimeZone();
	}

	public boolean IsPDA()
	{
		return m_pda;
	}
	
	public String GetIPAddress()
	{
		return m_IPAddress;
	}
	
	public String GetUsername()
	{
		return m_username;
	}
	
	public void SetUsername(String username)
	{
		m_username = username;
	}
	
	public String GetConnectedDate()
	{
		return m_connectedDate.toString();
	}
	
	public SessionID GetID()
	{
		return m_ID;
	}
	
	public String GetIDString()
	{
		return m_ID.toString();
	}

	public String GetEncodedIDString()
	{
		return m_ID.Encode();
	}
	
	public Date GetExpireDate()
	{
		return m_expireDate;
	}
	
	/**
	 * A session is expired only once the expire date is strictly before now, so the exact expiry
	 * instant still counts as live.
	 */
	public boolean IsExpired()
	{
		// Check this session's expiration date versus NOW.
		Calendar calendar = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		return (m_expireDate.before(calendar.getTime()));
	}
	
	/**
	 * Sliding expiration: each call resets the deadline to now plus one interval instead of adding
	 * to the old deadline.
	 */
	public void KeepActive()
	{
		// If we're being asked to keep this session active, then
		// it's obviously not expired because its being used.
		// Update the expire date to extend the expiration time
		// one more expiration interval.
		Calendar calendar = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		calendar.add(m_sessionExpiresUnits, m_sessionExpires);
		m_expireDate = calendar.getTime();
	}
	
	public TimeZone GetTimeZone()
	{
		return m_clientZone;
	}
	
	public void SetTimeZone(TimeZone newZone)
	{
		m_clientZone = newZone;
	}
	
	public int GetSessionExpires()
	{
		return m_sessionExpires;
	}
	
	public int GetSessionExpiresUnits()
	{
		return m_sessionExpiresUnits;
	}

	/**
	 * Takes effect only at the next KeepActive; the current expire date is left as is.
	 */
	public void SetSessionExpires( int nExpires )
	{
		m_sessionExpires = nExpires;
	}
	
	/**
	 * Expects a Calendar field constant such as Calendar.MINUTE, since the value is passed
	 * straight to Calendar.add.
	 */
	public void SetSessionExpiresUnits( int nUnits)
	{
		m_sessionExpiresUnits = nUnits;
	}
	
	private SessionID m_ID = null;
	private Date m_connectedDate;
	private Date m_expireDate;
	private TimeZone m_clientZone = null;
	private String m_IPAddress;
	private String m_username;
	private boolean m_pda;
	private int m_sessionExpires = 10;
	private int m_sessionExpiresUnits = Calendar.MINUTE;
}
