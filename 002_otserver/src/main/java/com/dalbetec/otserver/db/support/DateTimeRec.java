/*
 * Wraps an ICU calendar in a chosen time zone. Client timestamps can then be read and adjusted
 * field by field, and converted back to client time with GetSeconds.
 */
package com.dalbetec.otserver.db.support;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.utils.OTPUtils;

import java.util.Date;
import java.util.Locale;

public class DateTimeRec
{
	public DateTimeRec()
	{
	}
	 
	/**
	 * Only this constructor creates the calendar; after the no-argument constructor, every other
	 * method would reach a null calendar.
	 */
	public DateTimeRec( long clientTime , TimeZone timeZone )
	{
		Date myDate			= OTPUtils.DateFromClientTime(clientTime);
		m_Calendar = Calendar.getInstance(timeZone, Locale.getDefault() );
		m_Calendar.setTime(myDate);	
	}
	
	public long GetSeconds()
	{
		return OTPUtils.LongClientTimeFromDate(m_Calendar.getTime());
	}
	
	public int GetYear()
	{
		return m_Calendar.get(Calendar.YEAR);
	}
	
	public void SetYear( int nuyear )
	{
		m_Calendar.set(Calendar.YEAR, nuyear);
	}
	
	public void AddYears( int nYears )
	{
		m_Calendar.add(Calendar.YEAR, nYears);
	}
	
	public int GetDay()
	{
		return m_Calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	public void SetDay( int nuday )
	{
		m_Calendar.set(Calendar.DAY_OF_MONTH, nuday);
	}
	
	/**
	 * add rolls larger fields over, so adding 1 day to 31 January gives 1 February.
	 */
	public void AddDays( int nDays )
	{
		m_Calendar.add(Calendar.DAY_OF_MONTH, nDays);
	}
	
	public int GetDOW()
	{
		return m_Calendar.get(Calendar.DAY_OF_WEEK);
	}
	
	/**
	 * Months count from 0, so January is 0 and December is 11.
	 */
	public int GetMonth()
	{
		return m_Calendar.get(Calendar.MONTH);
	}
	
	public void SetMonth( int numonth )
	{
		m_Calendar.set(Calendar.MONTH, numonth);
	}
	
	public void AddMonths( int nMonths )
	{
		m_Calendar.add(Calendar.MONTH, nMonths);
	}
	
	public void AddHours( int nHours )
	{
		m_Calendar.add(Calendar.HOUR_OF_DAY, nHours);
	}
	
	
	private Calendar	m_Calendar;
}
