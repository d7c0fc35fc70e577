package com.dalbetec.otserver.db.utils;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.utils.OTPUtils;

import java.util.Date;
import java.util.Locale;

/**
 * The Class DateTimeRec.
 */
public class DateTimeRec
{

	/**
	 * Stays null after the no-argument constructor, and every accessor then throws
	 * NullPointerException.
	 */
	private Calendar m_Calendar;

	/**
	 * Instantiates a new date time rec.
	 */
	public DateTimeRec()
	{}

	/**
	 * Instantiates a new date time rec.
	 * 
	 * @param clientTime the client time value
	 * @param timeZone the time zone to use for the contained date
	 */
	public DateTimeRec(long clientTime, TimeZone timeZone)
	{
		Date myDate = OTPUtils.DateFromClientTime(clientTime);

		// The default locale can change first-day-of-week rules but not the instant held.
		m_Calendar = Calendar
			.getInstance(timeZone, Locale.getDefault());

		m_Calendar.setTime(myDate);
	}

	/**
	 * Gets the seconds - the client time value of this date/time.
	 * 
	 * @return the client time value of this date/time
	 */
	public long GetSeconds()
	{
		return (OTPUtils.LongClientTimeFromDate(m_Calendar.getTime()));
	}

	/**
	 * Gets the year - calendar year (1-n).
	 * 
	 * @return calendar year (1-n)
	 */
	public int GetYear()
	{
		return (m_Calendar.get(Calendar.YEAR));
	}

	/**
	 * Sets the year.
	 * 
	 * @param nuyear calendar year (1-n)
	 */
	public void SetYear(int nuyear)
	{
		m_Calendar.set(Calendar.YEAR, nuyear);
	}

	/**
	 * Adds the years
	 * 
	 * @param nYears number of years to add to current year
	 */
	public void AddYears(int nYears)
	{
		
		// add carries over into larger fields and clamps day of month. For example, Feb 29 plus
		// one year gives Feb 28.
		m_Calendar.add(Calendar.YEAR, nYears);
	}
		
		
		/**
		 * Gets the day - day of month (1-n).
		 * 
		 * @return day of month (1-n)
		 */
	public int GetDay()
	{
		return (m_Calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Sets the day.
	 * 
	 * @param nuday day of month (1-n)
	 */
	public void SetDay(int nuday)
	{
		// Calendar is lenient by default, so day 32 rolls into the next month rather than failing.
		m_Calendar.set(Calendar.DAY_OF_MONTH, nuday);
	}

	/**
	 * Adds the days.
	 * 
	 * @param nDays number of days to add to contained date
	 */
	public void AddDays(int nDays)
	{
		m_Calendar.add(Calendar.DAY_OF_MONTH, nDays);
	}
		
	/**
	 * Gets the DOW (day of week 1-7).
	 * 
	 * @return the DOW
	 */
	public int GetDOW()
	{
		return (m_Calendar.get(Calendar.DAY_OF_WEEK)); // 1-7
	}

	/**
	 * Gets the month - month of date (0-11).
	 * 
	 * @return month of date (0-11)
	 */
	public int GetMonth()
	{
		return (m_Calendar.get(Calendar.MONTH));
	}

	/**
	 * Sets the month.
	 * 
	 * @param numonth month of date (0-11)
	 */
	public void SetMonth(int numonth)
	{
		m_Calendar.set(Calendar.MONTH, numonth);
	}

	/**
	 * Adds the months
	 * 
	 * @param nMonths number of months to add to contained date
	 */
	public void AddMonths(int nMonths)
	{
		m_Calendar.add(Calendar.MONTH, nMonths);
	}

	/**
	 * Adds the hours
	 * 
	 * @param nHours number of hours to add.
	 */
	public void AddHours(int nHours)
	{
		// Counts elapsed hours, so across a DST change the wall-clock hour can differ from a plain
		// sum.
		m_Calendar.add(Calendar.HOUR_OF_DAY, nHours);
	}
		
	
	/**
	 * Gets the date only - return seconds from January 1, 1970 GMT to 12:00:00
	 * AM on the contained date.
	 * 
	 * @return the date only, in seconds
	 */
	public long GetDateOnly()
	{
		// Works on a copy, so the contained date is not changed.
		Calendar dateOnlyCal = Calendar.getInstance(m_Calendar.getTimeZone());

		dateOnlyCal.setTimeInMillis(m_Calendar.getTimeInMillis());

		// This set call leaves milliseconds alone, so the result may carry a sub-second remainder;
		// dividing by 1000 truncates it.
		dateOnlyCal.set(dateOnlyCal.get(Calendar.YEAR), dateOnlyCal
			.get(Calendar.MONTH),
			dateOnlyCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

		return (dateOnlyCal.getTimeInMillis() / 1000);
	}
}
