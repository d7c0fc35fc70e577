/*
 * Holds the search criteria a client enters on the online scheduling find page, together with the
 * IDs of the events that search returned. The constructor fills every criterion with a default:
 * today's date in the client's time zone for both ends of the range, the database's default start
 * and stop hours, and "1" for label and keyword. Callers then overwrite fields through the setters
 * and collect results with StoreFoundEvent or SetFoundEvents.
 */
package com.dalbetec.otserver.web.apptsched.utils;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;

import java.util.Vector;

/**
 * This class holds information regarding a client's search event
 * parameters
 */
public class OSFindInfo 
{
	//Members
	String m_findStartDate;
	String m_findEndDate;
	String m_findStartHour;
	String m_findEndHour;
	String m_findLabel;
	String m_findKeyword;
	/**
	 * GetFoundEvents returns this live vector, not a copy, so changes a caller makes to it change
	 * this object's result list.
	 */
	Vector<String> m_foundEvents;	//An array which contains the eventID's of all the events
									//found for a particular find result
	private static final String DATE_PATTERN = "MMM dd, yyyy";
	/**
	 * Kept after construction with its calendar set to the client's time zone, so dates format in
	 * that zone rather than the server's.
	 */
	protected SimpleDateFormat m_dateFormat = null;
	
	/**
	 * When a find page is first displayed, set the date values here
	 * to the current date
	 * @param clientZone
	 */
	public OSFindInfo(TimeZone clientZone)
	{
		Calendar cal = Calendar.getInstance(clientZone);
		m_dateFormat = new SimpleDateFormat(DATE_PATTERN);
		m_dateFormat.setCalendar(cal);
		
		// Start and end are formatted from the same moment, so a new search covers a single day,
		// today in the client's zone.
		m_findStartDate = m_dateFormat.format(cal.getTime());
		m_findEndDate = m_dateFormat.format(cal.getTime());
		// The database's default start and stop hours are stored as decimal strings, matching the
		// form the setters take.
		m_findStartHour = Integer.toString(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDefStartHour());
		m_findEndHour = Integer.toString(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDefStopHour());
		m_findLabel = "1";
		m_findKeyword = "1";
		m_foundEvents = new Vector<String>();	
	}
	
	public String GetFindStartDate()
	{
		return m_findStartDate;
	}
	public void SetFindStartDate(String date)
	{
		m_findStartDate = date;
	}
	public String GetFindEndDate()
	{
		return m_findEndDate;
	}
	public void SetFindEndDate(String date)
	{
		m_findEndDate = date;
	}
	public String GetFindStartHour()
	{
		return m_findStartHour;
	}
	public void SetFindStartHour(String hour)
	{
		m_findStartHour = hour;
	}
	public String GetFindEndHour()
	{
		return m_findEndHour;
	}
	public void SetFindEndHour(String hour)
	{
		m_findEndHour = hour;
	}
	public String GetFindLabel()
	{
		return m_findLabel;
	}
	public void SetFindLabel(String label)
	{
		m_findLabel = label;
	}
	public String GetFindKeyword()
	{
		return m_findKeyword;
	}
	public void SetFindKeyword(String keyword)
	{
		m_findKeyword = keyword;
	}
	public Vector<String> GetFoundEvents()
	{
		return m_foundEvents;
	}
	public void SetFoundEvents(Vector<String> foundEvents)
	{
		// The contents are copied into the existing vector instead of swapping the reference, so
		// any reference obtained earlier from GetFoundEvents sees the new list.
		m_foundEvents.removeAllElements();
		m_foundEvents.addAll(foundEvents);
	}
	public void StoreFoundEvent(String eventID)
	{
		// Appends without checking for duplicates, so the same event ID can be stored more than
		// once.
		m_foundEvents.add(eventID);
	}

}
