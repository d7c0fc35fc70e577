/*
 * Wraps a DateRange with a flag that starts true and is cleared by setting either end, so a new
 * occurrence counts as empty until a time is assigned.
 */
package com.dalbetec.otserver.clientsupport;

import java.util.Date;

public class EventOccurance 
{
	private DateRange m_dateRange;
	private boolean m_empty;
	
	public EventOccurance()
	{
		m_dateRange = new DateRange();
		m_empty = true;
	}
	
	public EventOccurance( EventOccurance from )
	{
		m_dateRange = new DateRange();
		m_empty = true;
		SetOccurance( from );
	}
	
	public boolean IsEmpty()
	{
		return m_empty;
	}
	
	/**
	 * The flag is cleared even when from is itself empty.
	 */
	public void SetOccurance( EventOccurance from )
	{
		SetStartDate( from.GetStartDate() );
		SetEndDate( from.GetEndDate() );
	}
	
	public void SetStartDate( Date startDate )
	{
		m_dateRange.SetStartDate(startDate);
		m_empty = false;
	}
	
	public void SetEndDate( Date endDate )
	{
		m_dateRange.SetEndDate(endDate);
		m_empty = false;
	}
	
	public Date GetStartDate()
	{
		return m_dateRange.GetStartDate();
	}
	
	public Date GetEndDate()
	{
		return m_dateRange.GetEndDate();
	}
	
	public void AddSeconds( int numSecs )
	{
		m_dateRange.AddSeconds(numSecs);
	}
	
	/**
	 * GetEndDate returns the range's own Date, so setTime moves the end in place; secs of 300
	 * moves it five minutes earlier.
	 */
	public void ReduceEndTime( int secs )
	{
		Date newDate = m_dateRange.GetEndDate();
		newDate.setTime(newDate.getTime() - ( secs * 1000 ));
		m_dateRange.SetEndDate( newDate );
	}
	
	public DateRange GetDateRange()
	{
		return m_dateRange;
	}
}
