/*
 * Holds a start and end time in two Date objects owned by the range, with overlap and containment
 * tests and in-place shifting. The setters copy the millisecond value, so later changes to the
 * caller's Date don't reach the range.
 */
package com.dalbetec.otserver.client;

import com.ibm.icu.text.SimpleDateFormat;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.util.Date;

//Convenience class to tie together time ranges and make them a bit
//easy to manipulate.
public class DateRange
{
	public DateRange() {m_startStr = null; m_endStr = null;}
	public DateRange( Date startdt, Date enddt )
	{
		SetStartDate(startdt);
		SetEndDate(enddt);			
	}
	
	public String toString()
	{
		SimpleDateFormat theFormat = new SimpleDateFormat();
		theFormat.setTimeZone(OTPServer.GetServer().GetTimeZone());
		return theFormat.format(m_drStart).toString() + " - " + 
			theFormat.format(m_drEnd).toString();
	}
	
	public Date GetStartDate() {return m_drStart;}
	public Date GetEndDate() {return m_drEnd;}
	
	/**
	 * Overlap is strict: for 10–20 and 20–30 the larger start and the smaller end are both 20, and
	 * 20 < 20 fails.
	 */
	public boolean TimesIntersect( DateRange range )
	{
		if ( OTPUtils.Max( m_drStart.getTime(), range.GetStartDate().getTime()) 
				< OTPUtils.Min( m_drEnd.getTime(), range.GetEndDate().getTime()) )
			return true;
		return false;
	}
	
	public boolean StartTimeWithin( DateRange range )
	{
		if ( range.GetStartDate().getTime() <= m_drStart.getTime() &&
				m_drStart.getTime() <= range.GetEndDate().getTime())
			return true;
		return false;
	}
	

	public void SetStartDate( Date start )
	{
		m_drStart.setTime(start.getTime());
		// The text keeps the date as it was passed here; AddSeconds and ShrinkRange don't update
		// it.
		m_startStr = start.toString();
	};
	
	public void SetEndDate( Date end ) 
	{
		m_drEnd.setTime(end.getTime());
		m_endStr = end.toString();
	};
	
	public boolean IsEmpty() { return ( m_drStart.after( m_drEnd ) ); }
	
	public void AddSeconds( int numSecs )
	{
		long longSecs = numSecs * 1000L;
		m_drStart.setTime( m_drStart.getTime() + longSecs);
		m_drEnd.setTime(m_drEnd.getTime() + longSecs);
	}
	
	/**
	 * A 0–100 s range shrunk by 10 becomes 10–90; shrinking past the middle puts start after end,
	 * which IsEmpty then reports.
	 */
	public void ShrinkRange( int numSecs )
	{
		long longSecs = numSecs * 1000L;
		m_drStart.setTime( m_drStart.getTime() + longSecs);
		m_drEnd.setTime(m_drEnd.getTime() - longSecs);
	}		
	
	private Date m_drStart = new Date();
	private Date m_drEnd = new Date();
	private String m_startStr;
	private String m_endStr;
}
