/*
 * A web session that adds to the base session a login flag, an email, the current search details,
 * and the event and date the user picked. All the search getters and setters forward to one
 * OSFindInfo. Replacing it with SetFindInfo therefore sends every later call to the new object.
 */
package com.dalbetec.otserver.web.apptsched.session;

import com.dalbetec.otserver.web.apptsched.utils.OSFindInfo;
import com.dalbetec.otserver.web.sessions.Session;

import java.util.Vector;

public class OnlineSession extends Session
{
	/**
	 * Starts empty rather than null, so callers can read it before SetEmail is called.
	 */
	String m_email = "";
	boolean m_bLoggedIn;

	// holds the requested find data so we can display the find results dialog
	OSFindInfo m_findInfo;
	String m_selectedEventID;
	String m_selectedDate;

	public OnlineSession(String username, String ipAddress, boolean bLoggedIn, boolean isPDA)
	{
		super(username, ipAddress, "", isPDA);
		m_bLoggedIn = bLoggedIn;
		// Built with the time zone the base session provides, which the super call has already set
		// up.
		m_findInfo = new OSFindInfo(GetTimeZone());
		m_selectedEventID = "";
		m_selectedDate = "";
		
		// set session timeout
		SetSessionExpires(30);
	}

	public void SetEmail(String email)
	{
		m_email = email;
	}
	public String GetEmail()
	{
		return m_email;
	}

	public void LoggedIn(boolean bLoggedIn)
	{
		m_bLoggedIn = bLoggedIn;
	}
	public boolean LoggedIn()
	{
		return m_bLoggedIn;
	}


	public String GetFindStartDate()
	{
		return m_findInfo.GetFindStartDate();
	}
	public void SetFindStartDate(String date)
	{
		m_findInfo.SetFindStartDate(date);
	}

	public String GetFindEndDate()
	{
		return m_findInfo.GetFindEndDate();
	}
	public void SetFindEndDate(String date)
	{
		m_findInfo.SetFindEndDate(date);
	}

	public String GetFindStartHour()
	{
		return m_findInfo.GetFindStartHour();
	}
	public void SetFindStartHour(String hour)
	{
		m_findInfo.SetFindStartHour(hour);
	}

	public String GetFindEndHour()
	{
		return m_findInfo.GetFindEndHour();
	}
	public void SetFindEndHour(String hour)
	{
		m_findInfo.SetFindEndHour(hour);
	}

	public String GetFindLabel()
	{
		return m_findInfo.GetFindLabel();
	}
	public void SetFindLabel(String label)
	{
		m_findInfo.SetFindLabel(label);
	}

	public String GetFindKeyword()
	{
		return m_findInfo.GetFindKeyword();
	}
	public void SetFindKeyword(String keyword)
	{
		m_findInfo.SetFindKeyword(keyword);
	}

	public Vector<String> GetFoundEvents()
	{
		return m_findInfo.GetFoundEvents();
	}
	public void SetFoundEvents(Vector<String> foundEvents)
	{
		m_findInfo.SetFoundEvents(foundEvents);
	}

	public OSFindInfo GetFindInfo()
	{
		return m_findInfo;
	}
	public void SetFindInfo(OSFindInfo info)
	{
		m_findInfo = info;
	}
	
	/**
	 * Event and date are set together. SelectedEvent and SelectedDate return them, and both start
	 * as empty strings.
	 */
	public void SelectEvent(String eventID, String date)
	{
		m_selectedEventID = eventID;
		m_selectedDate = date;
	}

	public String SelectedEvent()
	{
		return m_selectedEventID;
	}
	
	public void StoreFoundEvent(String eventID)
	{
		m_findInfo.StoreFoundEvent(eventID);
	}

	public String SelectedDate()
	{
		return m_selectedDate;
	}
}
