/*
 * Holds one pending online registration: the contact, the chosen event and date, the search
 * details, and an expiry set two hours after construction. Confirm sets a flag under the object's
 * lock, and IsExpired compares the stored expiry with the current time.
 */
package com.dalbetec.otserver.web.apptsched.registrant;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.web.apptsched.utils.OSFindInfo;

import java.util.Date;

public class OnlineRegistrant
{
	String m_selectedEventID;
	String m_selectedDate;
	private String m_sID = null;
	OTPContact m_contact;
	/**
	 * Starts true until SetNewRegistrant changes it.
	 */
	boolean m_bNewContact = true;
	OSFindInfo m_findInfo;
	private Date m_expireDate;
	boolean m_bConfirmed = false;
	public static final String DATE_TIME_PATTERN = "MMM dd, yyyy hh:mm a zzz";

	public OnlineRegistrant(String id, OTPContact contact, String eventID, String date, OSFindInfo findInfo)
	{
		m_sID = id;
		m_contact = contact;
		m_selectedEventID = eventID;
		m_selectedDate = date;
		m_findInfo = findInfo;

		Calendar now = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		// The expiry is the creation instant plus two hours. The time zone affects only how it is
		// formatted, not the stored instant.
		now.add(Calendar.HOUR, 2);
		m_expireDate = now.getTime();
	}

	public String GetID()
	{
		return m_sID;
	}

	public String GetEventID()
	{
		return m_selectedEventID;
	}

	public String GetDate()
	{
		return m_selectedDate;
	}

	public OTPContact GetContact()
	{
		return m_contact;
	}

	public boolean IsNewRegistrant()
	{
		return m_bNewContact;
	}

	public void SetNewRegistrant(boolean bNew)
	{
		m_bNewContact = bNew;
	}

	public OSFindInfo GetFindInfo()
	{
		return m_findInfo;
	}

	public String GetExpireDateTime()
	{
		// The pattern gives month abbreviation, two-digit day, year, 12-hour time, AM/PM marker
		// and zone name, shown in the server's time zone.
		SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN);
		format.setTimeZone(OTPServer.GetServer().GetTimeZone());
		return format.format(m_expireDate);
	}

	public boolean IsExpired()
	{
		Calendar now = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		return m_expireDate.before(now.getTime());
	}

	public synchronized void Confirm()
	{
		m_bConfirmed = true;
	}
	public synchronized boolean Confirmed()
	{
		return m_bConfirmed;
	}
}
