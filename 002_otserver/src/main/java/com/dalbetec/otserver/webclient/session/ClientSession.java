/*
 * Holds the state of one logged-in web client: identity, IP address, preferences copied from the
 * stored user, last search text, time zone and a sliding expiry time. The constructor looks the
 * user up through the server singleton and copies its user and publish preferences into
 * session-owned objects. Expiry is the current time plus m_sessionExpires units of
 * m_sessionExpiresUnits. KeepActive pushes the expiry forward and reports activity to the server;
 * IsExpired compares the expiry with the current time.
 */
package com.dalbetec.otserver.webclient.session;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.WebClientPrefs;
import com.dalbetec.otserver.db.support.WebClientPublishPrefs;
import com.dalbetec.otserver.webclient.utils.ContactListHandler;

import java.util.Date;

public class ClientSession
{
	private SessionID                m_ID                    = null;
	private Date                     m_connectedDate;
	private Date                     m_expireDate;
	// This represents the client's time zone.  Use in preference to the server's
	// TimeZone in order that the client sees relevant times
	private TimeZone                 m_clientZone            = null;
	private String                   m_IPAddress;
	private String                   m_username;
	private String                   m_uid;
	private boolean                  m_pda;
	private boolean                  m_bContactsActive;
	private ContactListHandler       m_contactListHandler    = null;
	private WebClientPrefs           m_webPrefs;
	private WebClientPublishPrefs    m_pubPrefs;
	/**
	 * Returned by GetLastFind until SetLastFind replaces it.
	 */
	private String                   m_findWhat              = "99";
	/**
	 * Expiry span as an amount plus a Calendar field; the defaults give 10 minutes.
	 */
	private int                      m_sessionExpires        = 10;
	private int                      m_sessionExpiresUnits   = Calendar.MINUTE;

	public ClientSession(String username, String ipAddress, String clientZone, String uid, boolean bContactsActive,
		boolean isPDA)
	{
		m_ID = new SessionID();
		m_IPAddress = ipAddress;
		m_bContactsActive = bContactsActive;
		m_pda = isPDA;
		m_uid = uid;
		m_contactListHandler = new ContactListHandler();
		m_username = username;

		// The result is used without a null check, so username must name a user the server knows.
		OTPUser user = OTPServer.GetServer().GetUser(username);
		m_webPrefs = new WebClientPrefs(user);
		m_webPrefs.CopyUserPrefs(user.GetUserPrefs()); // Copy OTPUser prefs over
		m_webPrefs.SetNamesInView(user.GetUserPrefs().GetNamesInView());
		m_webPrefs.SetNamesInContactView(user.GetUserPrefs().GetNamesInContactView());

		m_pubPrefs = new WebClientPublishPrefs(user);
		m_pubPrefs.CopyPublishPrefs(user.GetPublishPrefs()); // Copy OTPUser prefs over
		m_pubPrefs.SetNamesInView(user.GetUserPrefs().GetNamesInView());

		Calendar now = Calendar.getInstance();
		m_connectedDate = now.getTime();
		// With the defaults, a session connected at 12:00 expires at 12:10.
		now.add(m_sessionExpiresUnits, m_sessionExpires);
		m_expireDate = now.getTime();

		// clientZone must not be null; an empty string selects the server JVM's default zone.
		if (clientZone.length() > 0)
		{
			m_clientZone = TimeZone.getTimeZone(clientZone);
		}
		else
		{
			m_clientZone = TimeZone.getDefault(); // Default time zone
		}
	}

	public boolean IsPDA()
	{
		return m_pda;
	}

	public boolean ContactsActive()
	{
		return m_bContactsActive;
	}

	public String GetIPAddress()
	{
		return m_IPAddress;
	}

	public String GetUID()
	{
		return m_uid;
	}

	public String GetUsername()
	{
		return m_username;
	}

	/**
	 * Date.toString formats in the JVM default zone, not in m_clientZone.
	 */
	public String GetConnectedDate()
	{
		return m_connectedDate.toString();
	}

	public WebClientPrefs GetPrefs()
	{
		return m_webPrefs;
	}

	public WebClientPublishPrefs GetPubPrefs()
	{
		return m_pubPrefs;
	}

	public String GetLastFind()
	{
		return m_findWhat;
	}

	public void SetLastFind(String findWhat)
	{
		m_findWhat = findWhat;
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
	 * True only once the current time is strictly past the expiry.
	 */
	public boolean IsExpired()
	{
		Calendar now = Calendar.getInstance();
		return (m_expireDate.before(now.getTime()));
	}

	/**
	 * Resets the expiry to now plus the span rather than adding to the old expiry, so idle time
	 * before the call is not carried over.
	 */
	public void KeepActive()
	{
		Calendar now = Calendar.getInstance();
		now.add(m_sessionExpiresUnits, m_sessionExpires);
		m_expireDate = now.getTime();
		OTPServer.GetServer().NoticeConnection(m_IPAddress, m_uid);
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
	 * Takes effect at the next KeepActive; the current expiry stays unchanged.
	 */
	public void SetSessionExpires(int nExpires)
	{
		m_sessionExpires = nExpires;
	}

	public void SetSessionExpiresUnits(int nUnits)
	{
		m_sessionExpiresUnits = nUnits;
	}

	public ContactListHandler GetContactListHandler()
	{
		return m_contactListHandler;
	}
}
