/*
 * Represents a span between two instants held in two private Date objects. The setters overwrite
 * those objects in place, so a caller's Date is copied and never shared. A range can be shifted,
 * trimmed from both ends, or tested for overlap by comparing millisecond times.
 */
package com.dalbetec.otserver.clientsupport;

import com.ibm.icu.text.SimpleDateFormat;
import com.dalbetec.otserver.utils.OTPUtils;

import java.util.Date;

public class DateRange 
{
	private Date m_drStart;
	private Date m_drEnd;
	private String m_startStr;
	private String m_endStr;
	
	public DateRange()
	{
		m_drStart = new Date();
		m_drEnd = new Date();
	}
	
	/**
	 * Fresh Dates are created first because the setters copy into the existing objects rather than
	 * replacing them.
	 */
	public DateRange(Date startdt, Date enddt)
	{
		m_drStart = new Date();
		m_drEnd = new Date();
		SetStartDate(startdt);
		SetEndDate(enddt);
	}
	
	public String toString()
	{
		SimpleDateFormat theFormat = new SimpleDateFormat();
		
		return theFormat.format(m_drStart).toString() + " - " +
		theFormat.format(m_drEnd).toString();
	}
	
	public Date GetStartDate()
	{
		return m_drStart;
	}
	
	public Date GetEndDate()
	{
		return m_drEnd;
	}
	
	/**
	 * Overlap requires the later start to be strictly before the earlier end, so ranges that only
	 * touch do not intersect: 10:00-11:00 and 11:00-12:00 give 11:00 < 11:00, which is false.
	 */
	public boolean TimesIntersect(DateRange range)
	{
		if ( OTPUtils.Max( m_drStart.getTime(), range.GetStartDate().getTime() ) < OTPUtils.Min( m_drEnd.getTime(), range.GetEndDate().getTime() ) )
		{
			return true;
		}
		else
			return false;
	}
	
	public void SetStartDate( Date start )
	{
		m_drStart.setTime( start.getTime() );
		m_startStr = start.toString();
	}
	
	public void SetEndDate( Date end )
	{
		m_drEnd.setTime( end.getTime() );
		m_endStr = end.toString();
	}
	
	/**
	 * Only a start after the end counts as empty; equal start and end do not.
	 */
	public boolean IsEmpty()
	{
		return m_drStart.after( m_drEnd );
	}
	
	public void AddSeconds( int numSecs )
	{
		long longSecs = ( (long) numSecs ) * 1000;
		m_drStart.setTime( m_drStart.getTime() + longSecs );
		m_drEnd.setTime( m_drEnd.getTime() + longSecs );
	}
	
	/**
	 * Moves both ends inward by numSecs: 10:00-11:00 shrunk by 600 becomes 10:10-10:50.
	 */
	public void ShrinkRange( int numSecs )
	{
		long longSecs = ( (long) numSecs ) * 1000;
		m_drStart.setTime( m_drStart.getTime() + longSecs );
		m_drEnd.setTime( m_drEnd.getTime() - longSecs );
	}
}
