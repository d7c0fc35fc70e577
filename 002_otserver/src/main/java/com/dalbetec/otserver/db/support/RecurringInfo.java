package com.dalbetec.otserver.db.support;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.utils.OTPUtils;
import com.syncbuilder.storage.appointment.Record;
import com.syncbuilder.storage.appointment.repeat;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/*
 * Class that keeps track of a calendar item's recurring status, if any.
 * 
 * 0 = RecurringInfo.kDontRepeat
 * 1 = RecurringInfo.kEveryDay
 * 	m_HowOften		- 1
 * 	m_Frequency		- how many days between recurring events
 *  m_DailyExceptions		- 0x3E for weekdays, 0x7F for every day
 *  m_WeeklyExceptions	- 0x1F for every week
 *  m_MonthlyExceptions	- 0 for days every month
 *  m_RepeatUntil		- end date for repeating
 *  
 * 2 = RecurringInfo.kEveryWeek
 * 	m_HowOften		- 2
 * 	m_Frequency		- how many weeks between recurring events
 *  m_DailyExceptions		- 0x3E for weekdays, 0x7F for every day
 *  m_WeeklyExceptions	- 0x1F for every week
 *  m_MonthlyExceptions	- 0 for days every month
 *  m_RepeatUntil		- end date for repeating
 *  
 * 3 = RecurringInfo.kEveryMonth
 * 	m_HowOften		- 3
 * 	m_Frequency		- how many months between recurring events
 *  m_DailyExceptions		- days of the week
 *  m_MonthlyExceptions	- one bit for each day of the month
 *  m_WeeklyExceptions	- weeks of the month, can be restricted
 *  m_RepeatUntil		- end date for repeating
 * 
 * 4 = RecurringInfo.kEveryYear
 * 	m_HowOften		- 4
 * 	m_Frequency		- how many years between recurring events
 *  m_DailyExceptions		- 0x3E to move occurrences off weekends
 *  m_RepeatUntil		- end date for repeating
 */

public class RecurringInfo
{	
	public static final int kRecurringInfoVersion = 4;
	
	public static final int kDontRepeat		= 0;
	public static final int kEveryDay			= 1;
	public static final int kEveryWeek		= 2;
	public static final int kEveryMonth		= 3;
	public static final int kEveryYear		= 4;
	
	public static final int kIncludeSunday		= 0x01;
	public static final int kIncludeMonday		= 0x02;
	public static final int kIncludeTuesday	= 0x04;
	public static final int kIncludeWednesday	= 0x08;
	public static final int kIncludeThursday	= 0x10;
	public static final int kIncludeFriday	= 0x20;
	public static final int kIncludeSaturday	= 0x40;
	
	public static final int kIncludeEveryDay	= 
		kIncludeSunday | kIncludeMonday | kIncludeTuesday | kIncludeWednesday | kIncludeThursday | kIncludeFriday | kIncludeSaturday;	
	public static final int kIncludeWeekends		= kIncludeSaturday | kIncludeSunday;
	public static final int kIncludeWeekdays	= kIncludeEveryDay & ~kIncludeWeekends;
	
	public static final int kIncludeWeekOne	= 0x01;
	public static final int kIncludeWeekTwo	= 0x02;
	public static final int kIncludeWeekThree	= 0x04;
	public static final int kIncludeWeekFour	= 0x08;
	public static final int kIncludeWeekFive	= 0x10;
	public static final int kIncludeWeekLast	= kIncludeWeekFive;
	public static final int kIncludeAllWeeks	= kIncludeWeekOne | kIncludeWeekTwo | kIncludeWeekThree | kIncludeWeekFour | kIncludeWeekFive;

	public static final int kRecurringInfoNeoSize = 32;		
		
	public short		m_HowOften;
	private int		m_version;
	public Date		m_RepeatUntil;

	/**
	 * A value of -1 means "every other" for weekly and daily rules. A value of 0 means the rule
	 * has no frequency, and each branch handles that case differently.
	 */
	public int		m_Frequency;
	public int		m_DailyExceptions;
	public int		m_MonthlyExceptions;
	public int		m_WeeklyExceptions;
	public Vector<Date>	m_exceptions;
	public String	m_refTimeZone;
	
	/**
	 * Set by LocateValidDate and by the yearly loop, and read by the next step. Its value always
	 * comes from the most recent call on this object.
	 */
	private int	m_nMovedBack;	// how far to move an occurence back to be in range
	
	public RecurringInfo()
	{
		m_HowOften = kDontRepeat;
		m_RepeatUntil = new Date();
		m_Frequency = 0;
		// The defaults are weekdays only (0x3E), all five weeks of the month (31) and no
		// day-of-month bits. The repeat-until date is the current time.
		m_DailyExceptions = kIncludeWeekdays;
		m_MonthlyExceptions = 0;
		m_WeeklyExceptions = 31;
		m_version = kRecurringInfoVersion;
		m_exceptions = new Vector<Date>();
		TimeZone myZone = TimeZone.getDefault();
		m_refTimeZone = OTPUtils.GetTimezoneID(myZone);
		m_nMovedBack = 0;
	}
	
	// create the object from a message from the client
	// see ReadAsNeoObject for details
	public RecurringInfo(DataInputStream importStream)
	{
		m_HowOften = kDontRepeat;
		m_RepeatUntil = new Date();
		m_Frequency = 0;
		m_DailyExceptions = kIncludeWeekdays;
		m_MonthlyExceptions = 0;
		m_WeeklyExceptions = 31;
		TimeZone myZone = TimeZone.getDefault();
		m_refTimeZone = OTPUtils.GetTimezoneID(myZone);
		m_nMovedBack = 0;
		m_exceptions = new Vector<Date>();
		
		// Fields read before a failure keep their new values. The error is only printed, so the
		// object can be left partly filled.
		try
		{ 
			OTPMessage dummyMsg = new OTPMessage(importStream, true);
			ReadAsNeoObject(dummyMsg);
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}
	
	/**
	 * Exception dates are compared in order, so the same dates listed in a different order count
	 * as different. m_version is not compared.
	 */
	public boolean SameRecurring(RecurringInfo otherRecurring)
	{
		boolean bSame = false;
		if (m_HowOften == otherRecurring.m_HowOften &&
			m_Frequency == otherRecurring.m_Frequency &&
			m_RepeatUntil.equals(otherRecurring.m_RepeatUntil) &&
			m_DailyExceptions == otherRecurring.m_DailyExceptions &&
			m_MonthlyExceptions == otherRecurring.m_MonthlyExceptions &&
			m_WeeklyExceptions == otherRecurring.m_WeeklyExceptions &&
			m_refTimeZone.equals(otherRecurring.m_refTimeZone) &&
			m_exceptions.size() == otherRecurring.m_exceptions.size())
		{
			bSame = true;
			
			Enumeration ore = otherRecurring.m_exceptions.elements();
			Enumeration re = m_exceptions.elements();
			
			while (re.hasMoreElements() && bSame)
			{
				Date myDate = (Date)re.nextElement();
				Date otherDate = (Date)ore.nextElement();
				if ( !myDate.equals(otherDate))
					bSame = false;
			}
		}
		return bSame;
	}

	// Read the repeat stuff from the client using the client's own message format
	
	public void ReadFromClientMessage(OTPMessage message) throws IOException
	{
		// This is the client's own layout: version and repeat type as shorts, no exception list,
		// and the time zone last with its length first. The read order must match the sender
		// exactly.
		m_version = message.readShort();
		m_HowOften = message.readShort();
		m_RepeatUntil = OTPUtils.DateFromClientTime(message.readLong());
		m_DailyExceptions = message.readInt();
		m_MonthlyExceptions = message.readInt();
		m_WeeklyExceptions = message.readInt();
		m_Frequency = message.readInt();
		
		int nStrLen = message.readInt();
		m_refTimeZone = message.readString(nStrLen);
	}

	// Read the repeat information from the client, using the neo object format.
	// Returns 2 if an exception date is 0, or 1 if there are duplicate exceptions. 
	
	public int ReadAsNeoObject(OTPMessage message) throws IOException
	{
		// The return value reflects the last problem seen: a later zero date overwrites 1 with 2,
		// and a later duplicate overwrites 2 with 1. Such dates are dropped in either case.
		int nRet = 0;
		
		m_version = message.readInt();
		m_HowOften = (short)message.readInt();
		m_RepeatUntil = OTPUtils.DateFromClientTime(message.readLong());
		m_DailyExceptions = message.readInt();
		m_MonthlyExceptions = message.readInt();
		m_WeeklyExceptions = message.readInt();
		m_Frequency = message.readInt();
		m_exceptions = new Vector<Date>();
		
		// The exception count is always read. The dates themselves are read only for version 3 and
		// up, so for version 2 the count is read and then ignored.
		int nExceptions = message.readInt();

		if (m_version > 2)
		{
			for (int i = 0; i < nExceptions; i++)
			{
				Date exceptDate = OTPUtils.DateFromClientTime(message.readLong());
				long exceptionDate = exceptDate.getTime();
				if ( exceptionDate != 0 )
				{
					if ( m_exceptions.contains(exceptDate)) // skip those exceptions that match an existing one
						nRet = 1;
					else
						m_exceptions.add(exceptDate);
				}
				else
					nRet = 2;
			}
		}
		else if (m_version < 2)
		{
			// v1 recurring doesn't have frequency so set it ourself
			if (m_HowOften == kEveryYear)
				m_Frequency = 1;
			else
				m_Frequency = 0;
		}

		int nStrLen = message.readInt();
		m_refTimeZone = message.readString(nStrLen);
		
		return nRet;
	}
	
	public void WriteAsNeoObject(OTPMessage message) throws IOException
	{
		// The current version is always written, so a reader takes this stream through the branch
		// that reads exception dates. Field order must match ReadAsNeoObject.
		message.writeInt(kRecurringInfoVersion); // m_version
		message.writeInt(m_HowOften);
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_RepeatUntil));
		message.writeInt(m_DailyExceptions);
		message.writeInt(m_MonthlyExceptions);
		message.writeInt(m_WeeklyExceptions);
		message.writeInt(m_Frequency);
		message.writeInt(m_exceptions.size());
		Enumeration e = m_exceptions.elements();
		while (e.hasMoreElements())
		{
			message.writeLong(OTPUtils.LongClientTimeFromDate((Date)e.nextElement()));
		}
		
		// Write the timezone with its length.
		message.writeInt(m_refTimeZone.length());
		message.writeString(m_refTimeZone, m_refTimeZone.length());
	}
	
	// rounds the given GMT time to the next local midnight and returns back as GMT
	
	long RoundToLocalDayEnd(long dateTime, TimeZone timeZone)
	{
		// The input is GMT seconds, and it is converted to local time before rounding. A time
		// already at local midnight is left unchanged.
		long result = dateTime;
		  
		result = OTPUtils.GMTToLocal(dateTime, timeZone);
		if (result%86400L > 0)
			result = result - result%86400L + 86400L;
		result = OTPUtils.LocalToGMT(result, timeZone);
		  
		return result;
	}
	
	// snaps the given GMT time to the previous local midnight and returns it as local time
	  
	public long TruncToLocalDayBegin(long dateTime, TimeZone timeZone)
	{
		// Unlike RoundToLocalDayEnd, the result stays in local seconds. Callers add a local time
		// of day and then call LocalToGMT.
		long result = dateTime;
		  
		result = OTPUtils.GMTToLocal(dateTime, timeZone);
		  
		result -= result%86400L;
		  
		return result;
	}
	  
	// gets the local start time for the given GMT time

	public long GetLocalStartTime(long dateTime, TimeZone timeZone)
	{
		// Returns seconds since local midnight. For example, 09:15 local gives 33300, and 02:00
		// gives the 7200 tested throughout this class.
		long result = dateTime;
		
		result = OTPUtils.GMTToLocal(dateTime, timeZone);
		
		return result%86400L;
	}
	
	/*
	 * Find the next occurence of the repeating event that intersects with the withinRange.
	 */

	public EventOccurance GetNextOccurance(DateRange eventRange, DateRange withinRange)
	{
		// Finds the first occurrence, starting from the event itself, that ends after the start of
		// withinRange, is not on an exception date and falls inside the window. It returns an
		// empty EventOccurance when there is none. Every branch must leave occStart and occEnd
		// set, because the intersection test at the end decides the result.
		boolean doIntersect = false;
		
		EventOccurance result = new EventOccurance();
		
		long eventStart = OTPUtils.LongClientTimeFromDate(eventRange.GetStartDate());
		long eventEnd = OTPUtils.LongClientTimeFromDate(eventRange.GetEndDate());
		long endWithin = OTPUtils.LongClientTimeFromDate(withinRange.GetEndDate());
		long startWithin = OTPUtils.LongClientTimeFromDate(withinRange.GetStartDate());
		
		long occStart = eventStart;
		long occEnd = eventEnd;
		
		long eventStartTime = 0;

		TimeZone timeZone = TimeZone.getTimeZone(m_refTimeZone);

		long repeatUntil = OTPUtils.LongClientTimeFromDate(m_RepeatUntil);
		// The repeat-until date is pushed forward to the next local midnight, so an occurrence on
		// the last repeat day still counts. For example, a local time of 10:30 becomes 00:00 of
		// the following day.
		repeatUntil = RoundToLocalDayEnd(repeatUntil, timeZone);
		
		if ( m_HowOften != kDontRepeat )
		{
			// Only repeating events are clipped to the repeat-until date. A non-repeating event
			// keeps the caller's window end.
			if ( endWithin >  repeatUntil )
				endWithin = repeatUntil;
		}
		
		if ( startWithin < endWithin )
		{
			if ( endWithin >= eventStart )
			{
				// REC-INTERSECT

				if ( startWithin < eventStart ) // shift start if it begins before the start of the event
					startWithin = eventStart;			
				
				// eventLength is fixed here. Every occurrence found below gets occEnd = occStart +
				// eventLength, so an event that runs past midnight keeps its length.
				long eventLength = eventEnd - eventStart;
				if (m_HowOften == kDontRepeat) // REC-DONTREPEAT
				{
					result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
				}
				else if ( m_HowOften == kEveryYear ) // REC-EVERYYEAR
				{
					if ( m_Frequency == 0 ) // REC-EVERYYEAR-NOFREQUENCY
					{
						result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
						result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
					}
					else  // REC-EVERYYEAR-FREQUENCY
					{
						DateTimeRec dtRec = new DateTimeRec(eventStart, timeZone);
	
						boolean bExcludeWeekends = (m_DailyExceptions == kIncludeWeekdays);
						boolean bLeapDay = false;
						
						// Month numbers here are zero-based, so month 1 day 29 is February 29. A
						// leap-day event falls back to February 28 in common years and returns to
						// the 29th in leap years.
						if ( dtRec.GetMonth()  == 1 && dtRec.GetDay() == 29)
							bLeapDay = true;
	
						boolean bValid = true;
						// LocateValidDate and this loop both write m_nMovedBack. It must start at
						// 0, or the first pass would shift the date by a value left over from an
						// earlier call.
						m_nMovedBack = 0; // need to reset this before these calls
						bValid = CheckAgainstExceptions(occStart, timeZone);							  
							
						// This loop ends only when the occurrence ends after startWithin and is
						// not on an exception date. A frequency of 0 never gets here, because that
						// case returns the event itself.
						while ( (occEnd <= startWithin) || (bValid == false) )
						{
							// This first undoes the previous weekend shift and then adds the
							// years. Without it the base date would drift: an anniversary moved
							// from Saturday back to Friday would then be moved again from Friday
							// in later years.
							dtRec.AddDays(m_nMovedBack);
							dtRec.AddYears(m_Frequency);
							
							// if last year was a leap year, then this year may not be a leap year and we will end up on
							// Feb 29 on a non leap year, so just move the date back
							
							if (bLeapDay )
							{
								if ( ! IsLeapYear(dtRec.GetYear()))
								{
									if (dtRec.GetDay() != 28)
										dtRec.AddDays(-1); // move back to feb 28
								}
								else if (dtRec.GetDay() == 28)
									dtRec.AddDays(1); // move forward to feb 29
							}
							
							if (bExcludeWeekends )
							{
								// GetDOW numbers Sunday as 1 and Saturday as 7. With weekends
								// excluded, a Saturday moves back 1 day and a Sunday moves back 2
								// days, both to the Friday before.
								if (dtRec.GetDOW() == 7 )
								{
									m_nMovedBack = 1;				// moving back from Saturday
									dtRec.AddDays(-1);
								}
								else if (dtRec.GetDOW() == 1)
								{
									m_nMovedBack = 2;				// moving back from Sunday
									dtRec.AddDays(-2);
								}
								else
									m_nMovedBack = 0;
							}
							
							occStart = dtRec.GetSeconds();
							occEnd = occStart + eventLength;
							bValid = CheckAgainstExceptions(occStart, timeZone); // if true			  
						}
						result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
						result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
					}
				}
				else if ( m_HowOften == kEveryMonth ) // REC-EVERYMONTH
				{
					if ( m_MonthlyExceptions == 0 )  // REC-EVERYMONTH-ONTHEDATE
					{
						result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
						result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
					}
					else // REC-EVERYMONTH-NOTONDATE
					{
						// if it has a frequency
				
						if (m_Frequency > 0 )
						{	
							// get the event's days
							
							DateTimeRec theDateRec = new DateTimeRec(eventStart, timeZone);
								  
							// so far, always skip forward for monthly appointments
							boolean bValid = true;
							bValid = CheckAgainstExceptions(occStart, timeZone);							  
							  
							while ( (occEnd <= startWithin) || (bValid == false))
							{
								// The date is set to the 1st before the months are added, so a
								// start on the 31st can't spill into the month after.
								// LocateValidDay or LocateValidDate then moves forward to the
								// matching day within that month.
								theDateRec.SetDay(1);						// always set the day to the first of the month
								theDateRec.AddMonths(m_Frequency);
								occStart = theDateRec.GetSeconds();
								occEnd = occStart + eventLength;
							
								// A non-zero day mask together with a non-zero week mask means a
								// rule like "2nd Tuesday". Otherwise m_MonthlyExceptions holds
								// day-of-month bits.
								if ((m_DailyExceptions != 0) && (m_WeeklyExceptions != 0 )) // week-day rule
									occStart = LocateValidDay(occStart, timeZone);
								else // date rule
									occStart = LocateValidDate(occStart, timeZone);
								
								occEnd = occStart + eventLength;
								bValid = CheckAgainstExceptions(occStart, timeZone);
							}
						}
						else
						{
							// Without a frequency, the search starts on the local day of
							// startWithin, at the event's local start time. If the event crosses
							// midnight, the search starts one day earlier, so an occurrence that
							// began the day before but reaches into the window is still found.
							eventStartTime = GetLocalStartTime(eventStart, timeZone);
							DateTimeRec eventStartRec = new DateTimeRec(eventStart, timeZone);
							DateTimeRec eventEndRec = new DateTimeRec(eventEnd, timeZone);
							
							// shift the date, now it must intersect the search within range
							if ( eventStartRec.GetDay() == eventEndRec.GetDay() )
								occStart = TruncToLocalDayBegin(startWithin, timeZone) + eventStartTime; // on the same day
							else
								occStart = TruncToLocalDayBegin(startWithin, timeZone) - 86400L + eventStartTime; // move back a day
							occStart = OTPUtils.LocalToGMT(occStart, timeZone);		// make it GMT
							occEnd = occStart + eventLength;
							  
							DateRange oocRange = new DateRange(OTPUtils.DateFromClientTime(occStart), 
																OTPUtils.DateFromClientTime(occEnd));
							DateRange evtWithinRange = new DateRange(OTPUtils.DateFromClientTime(startWithin), OTPUtils.DateFromClientTime(endWithin));

							// move a day ahead if it does not intersect the search in range
							  
							DateTimeRec occDateRec = new DateTimeRec(occStart, timeZone);	  
							// If the first candidate misses the window, advance one local day. The
							// 7200 check below applies only to events that start at 02:00 local
							// time (7200 s after midnight). When the step lands on a different
							// local time of day, it takes one more day and one hour back. The same
							// correction appears at every day step in this class, so keep them all
							// alike.
							if (!oocRange.TimesIntersect(evtWithinRange))
							{
								occDateRec.AddDays(1);
								occStart = occDateRec.GetSeconds();
							
				                    if ( (eventStartTime == 7200) &&  eventStartTime != GetLocalStartTime(occStart, timeZone))
				                    {
					                 	occDateRec.AddDays(1);
					                 	occDateRec.AddHours(-1);
				                     	occStart = occDateRec.GetSeconds();
				                    }
							  
								occEnd = occStart + eventLength;
							}
								  
							// does the day match a valid day of the month we are looking for?
							
							m_nMovedBack = 0;

							occStart = LocateValidDate(occStart, timeZone);
							occEnd = occStart + eventLength;
							  
							boolean bValid = CheckAgainstExceptions(occStart, timeZone);
							
							// With weekends excluded, LocateValidDate can move a weekend date back
							// to a Friday before the window. Such a candidate is rejected so the
							// loop moves on.
							if (m_DailyExceptions == kIncludeWeekdays && occEnd < startWithin ) // this means it has passed the within range & don't have to move back
								bValid = false;
							
							while (! bValid)
							{
								occDateRec = new DateTimeRec(occStart, timeZone);
								// Adding m_nMovedBack first returns to the weekend day the date
								// was moved back from. The extra day then steps past it, so the
								// same Friday is not found again.
								occDateRec.AddDays(m_nMovedBack);
								occDateRec.AddDays(1);
								occStart = occDateRec.GetSeconds();
								
		                        if ( (eventStartTime == 7200) &&  eventStartTime != GetLocalStartTime(occStart, timeZone))
		                        {
		                            occDateRec.AddDays(1);
		                            occDateRec.AddHours(-1);
		                            occStart = occDateRec.GetSeconds();
		                        }
		                    
								occStart = LocateValidDate(occStart, timeZone);
								occEnd = occStart + eventLength;
								bValid = CheckAgainstExceptions(occStart, timeZone);
								if (m_DailyExceptions == kIncludeWeekdays && occEnd < startWithin ) // this means it has passed the within range & don't have to move back
									bValid = false;
								
							}
						}
						result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
						result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
					}
				}
				else if ( m_HowOften == kEveryWeek ) // REC-EVERYWEEK
				{
					// if no exceptions, then we are done
					
					if (((m_DailyExceptions & kIncludeEveryDay) == 0) || (m_WeeklyExceptions == 0 ))
					{
						result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
						result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
					}
					else
					{		
						// A frequency of -1 is stored for "every other", so it is treated as 2
						// here.
						int nFrequency = m_Frequency;
						if (m_Frequency == -1)	// we make -1 to always represent every other week
							nFrequency = 2;
						
						eventStartTime = GetLocalStartTime(eventStart, timeZone);

						if ( nFrequency > 1 ) // REC-EVERYWEEK-REALFREQUENCY
						{
							// go in on criteria
							// does it match the week?
							
							DateTimeRec theDateRec = new DateTimeRec(occStart, timeZone);
							// Bit (DOW - 1) of m_DailyExceptions matches the kInclude day
							// constants: Sunday is bit 0 (0x01) and Saturday is bit 6 (0x40).
							int isDailyException = m_DailyExceptions & (1 << (theDateRec.GetDOW()-1));
							boolean bValid = CheckAgainstExceptions(occStart, timeZone);
							
							while ( (occEnd <= startWithin) || (isDailyException == 0) || (bValid == false) )
							{
								// The search walks day by day through the current week. After
								// Saturday it goes to Sunday and then skips (nFrequency - 1) whole
								// weeks. For example, every 2 weeks on Monday: Saturday, then
								// Sunday plus 7 days, then the next Monday is checked.
								if ( theDateRec.GetDOW() == 7 ) // Saturday, jump to the next week in the cycle
								{
									theDateRec.AddDays(1);
				                    if ( (eventStartTime == 7200) &&  eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(), timeZone))
				                    {
				                     	theDateRec.AddDays(7 * (nFrequency - 1));
				                     	theDateRec.AddHours(-1);
				                    }
				                    else
				                    {
								  		theDateRec.AddDays(7 * (nFrequency-1));
				                     	if ( (eventStartTime == 7200) &&  eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(), timeZone))
				                     	{
				                         	// an hour missed in DST
				                         	theDateRec.AddDays(1);
				                         	theDateRec.AddHours(-1);
				                     	}
				                    }
								}
								else
								{
									theDateRec.AddDays(1);
									if ( (eventStartTime == 7200) &&  eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(), timeZone))
									{
			                     		// an hour missed in DST
			                     		theDateRec.AddDays(1);
			                     		theDateRec.AddHours(-1);
									}
								}
								occStart = theDateRec.GetSeconds();
								occEnd = occStart + eventLength;
								isDailyException = m_DailyExceptions & (1 << (theDateRec.GetDOW()-1));
								bValid = CheckAgainstExceptions(occStart, timeZone);
							}  
						}
						else  // REC-EVERYWEEK-ZEROFREQUENCY
						{
							// we must grow events until they are within range
							
							// get the event's days
								  
							DateTimeRec eventStartRec = new DateTimeRec(eventStart, timeZone);
							DateTimeRec eventEndRec = new DateTimeRec(eventEnd, timeZone);
							
							// The same start-of-search rule as the monthly branch applies.
							// LocateValidDay then applies both the weekday mask and the
							// week-of-month mask.
							if ( eventStartRec.GetDay() == eventEndRec.GetDay() )	// on the same day
								occStart = TruncToLocalDayBegin(startWithin, timeZone) + eventStartTime; // make it on the start of a day
							else
								occStart = TruncToLocalDayBegin(startWithin, timeZone) - 86400L + eventStartTime; // on the previous days
							
							occStart = OTPUtils.LocalToGMT(occStart, timeZone);		// make it GMT
							occEnd = occStart + eventLength;
							result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
							result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
							  
							DateRange oocRange = new DateRange(OTPUtils.DateFromClientTime(occStart), 
																OTPUtils.DateFromClientTime(occEnd));
							DateRange evtWithinRange = new DateRange(OTPUtils.DateFromClientTime(startWithin), OTPUtils.DateFromClientTime(endWithin));

							// move a day ahead if it does not intersect the search in range
							  
							DateTimeRec occDateRec = new DateTimeRec(occStart, timeZone);	  
							if (!oocRange.TimesIntersect(evtWithinRange))
							{
								occDateRec.AddDays(1);
								occStart = occDateRec.GetSeconds();
							
		                        if ( (eventStartTime == 7200) &&  eventStartTime != GetLocalStartTime(occStart, timeZone))
		                        {
		                         	occDateRec.AddDays(1);
		                         	occDateRec.AddHours(-1);
		                         	occStart = occDateRec.GetSeconds();
		                        }
							  
								occEnd = occStart + eventLength;
							}
								  
							// does the day match a valid day of the week we are looking for?
							
							occStart = LocateValidDay(occStart, timeZone);
							occEnd = occStart + eventLength;
							  
							boolean bValid = CheckAgainstExceptions(occStart, timeZone);
							
							while (bValid == false)
							{
								occDateRec = new DateTimeRec(occStart, timeZone);
								occDateRec.AddDays(1);
								occStart = occDateRec.GetSeconds();
							
								if ( (eventStartTime == 7200) &&  eventStartTime != GetLocalStartTime(occStart, timeZone))
								{
									// an hour missed in DST
									occDateRec.AddDays(1);
									occDateRec.AddHours(-1);
									occStart = occDateRec.GetSeconds();
								}
							  
								occStart = LocateValidDay(occStart, timeZone);
								occEnd = occStart + eventLength;
								bValid = CheckAgainstExceptions(occStart, timeZone);
							}
						}
						result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
						result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
					}
				}					
				else if ( (m_DailyExceptions == 0) || (m_WeeklyExceptions == 0 )) // REF-EVERYDAY OR EVERY X DAYS
				{
					result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
				}
				else // REC-EVERYDAY-EXCEPTIONS
				{
					// Weekends count as excluded only when the mask is exactly kIncludeWeekdays
					// (0x3E). A frequency of 1 with that mask is turned into 0, the day-by-day
					// weekday walk.
					boolean bExcludeWeekends = ( m_DailyExceptions == kIncludeWeekdays );
					int nFrequency = m_Frequency;
					if (m_Frequency == -1)	// we make -1 to always represent every other day
						nFrequency = 2;
					if ((m_Frequency == 1) && bExcludeWeekends )
						nFrequency = 0;		// this is every weekday
					  
					eventStartTime = GetLocalStartTime(eventStart, timeZone);

					if (( nFrequency == 0 ) || (nFrequency == 1))	// one and zero is the weekday rule
					{
						// shift the date, now it must intersect the search within range

						DateTimeRec eventStartRec = new DateTimeRec(eventStart, timeZone);
						DateTimeRec eventEndRec = new DateTimeRec(eventEnd, timeZone);
											  
						if ( eventStartRec.GetDay() == eventEndRec.GetDay() )	// on the same day
							occStart = TruncToLocalDayBegin(startWithin, timeZone) + eventStartTime; // make it on the start of a day
						else
							occStart = TruncToLocalDayBegin(startWithin, timeZone) - 86400L + eventStartTime; // move back a day
							
						occStart = OTPUtils.LocalToGMT(occStart, timeZone);		// make it GMT
						occEnd = occStart + eventLength;

						result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
						result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
						  
						DateRange oocRange = new DateRange(OTPUtils.DateFromClientTime(occStart), 
															OTPUtils.DateFromClientTime(occEnd));
						DateRange evtWithinRange = new DateRange(OTPUtils.DateFromClientTime(startWithin), OTPUtils.DateFromClientTime(endWithin));

						// move a day ahead if it does not intersect the "search in range"
						  
						DateTimeRec occDateRec = new DateTimeRec(occStart, timeZone);	  
						if (!oocRange.TimesIntersect(evtWithinRange))
						{
							occDateRec.AddDays(1);
							occStart = occDateRec.GetSeconds();
		                        if ( (eventStartTime == 7200) &&  eventStartTime != GetLocalStartTime(occStart, timeZone))
		                        {
		                             occDateRec.AddDays(1);
		                             occDateRec.AddHours(-1);
		                             occStart = occDateRec.GetSeconds();
		                        }
							  
							occEnd = occStart + eventLength;
						}
								  
						// does the day match a valid day of the week we are looking for?
							
						occStart = LocateValidDay(occStart, timeZone);
						occEnd = occStart + eventLength;
						  
						boolean bValid = CheckAgainstExceptions(occStart, timeZone); 
							  
						while (bValid == false)
						{
							occDateRec = new DateTimeRec(occStart, timeZone);
							occDateRec.AddDays(1);
							occStart = occDateRec.GetSeconds();
							if ( (eventStartTime == 7200) &&  eventStartTime != GetLocalStartTime(occStart, timeZone))
							{
								// an hour missed in DST
								occDateRec.AddDays(1);
								occDateRec.AddHours(-1);
								occStart = occDateRec.GetSeconds();
							}
							
							occStart = LocateValidDay(occStart, timeZone);
							occEnd = occStart + eventLength;
							bValid = CheckAgainstExceptions(occStart, timeZone);
						}
					}
					else
					{
						  
						boolean bValid = CheckAgainstExceptions(occStart, timeZone);

						DateTimeRec theDateRec = new DateTimeRec(occStart, timeZone);
						while ( (occEnd <= startWithin) || (bValid == false) )
						{
							// Adds nFrequency counted days. With weekends excluded, only Monday
							// through Friday (DOW 2 to 6) count. For example, every 2 weekdays
							// from a Friday: Saturday and Sunday don't count, Monday is 1 and
							// Tuesday is 2.
							int nDaysIncrement = nFrequency;
							while (nDaysIncrement > 0)
							{
								theDateRec.AddDays(1);
								  if ( !bExcludeWeekends )
									  nDaysIncrement--;
								  else if ( bExcludeWeekends && (theDateRec.GetDOW() >= 2) && (theDateRec.GetDOW() <= 6) )
									nDaysIncrement--;
								  if ( (eventStartTime == 7200) &&  (eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(), timeZone)))
								  {
									  // there is an hour missing during the DST switch at 2
									  theDateRec.AddDays(1);
									  theDateRec.AddHours(-1);
									  if ( !bExcludeWeekends )
										  nDaysIncrement--;
									  else if ( bExcludeWeekends && (theDateRec.GetDOW() >= 2) && (theDateRec.GetDOW() <= 6) )
										nDaysIncrement--;
								  }
							  }
							  occStart = theDateRec.GetSeconds();								
							  occEnd = occStart + eventLength;
							  bValid = CheckAgainstExceptions(occStart, timeZone);
						  }
					  }
					result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
				  }
				
				  // REC-INTERSECT-CHECK   Check to see if the event still intersects the find within range
				
				  DateRange oocRange = new DateRange(OTPUtils.DateFromClientTime(occStart), OTPUtils.DateFromClientTime(occEnd));
				  DateRange evtWithinRange = new DateRange(OTPUtils.DateFromClientTime(startWithin), OTPUtils.DateFromClientTime(endWithin));
				  // The candidate is compared with the window, which has already been clipped to
				  // repeat-until and raised to the event start. A candidate that fails this test
				  // gives an empty result.
				  doIntersect = oocRange.TimesIntersect(evtWithinRange);
			  }
		  }
				
		  if (doIntersect == false )
		  {
			   result = new EventOccurance();	// there was no intersection, return an empty result
		  }
		
		  return result;		
		}
		
		// ===
	  
		public long LocateValidDay(long occStart, TimeZone timeZone)
		{
			// Moves occStart forward to the first day that matches the day-of-week mask and then
			// the week-of-month mask, keeping the local time. With a full mask (127) or an empty
			// mask the date is left alone.
			long theWX;
			long whichWeek;
			long month;
			boolean checkLastWeek;
			boolean keepChecking;
			
			long newOccStart = occStart;
			long eventStartTime = GetLocalStartTime(occStart, timeZone);

			if ( m_DailyExceptions != 127 && (m_DailyExceptions & kIncludeEveryDay) != 0 )
			{
				DateTimeRec dtRec = new DateTimeRec(newOccStart, timeZone);
				
				int isDailyException = m_DailyExceptions & (1 << (dtRec.GetDOW()-1));
				while (isDailyException == 0)
				{
					dtRec.AddDays(1);
					// DST daylight savings time check
					if ( (eventStartTime == 7200) &&  (eventStartTime != GetLocalStartTime(dtRec.GetSeconds(), timeZone)))
					{
					   dtRec.AddDays(1);
					   dtRec.AddHours(-1);
					}
		            	isDailyException = m_DailyExceptions & (1 << (dtRec.GetDOW()-1));
				}
				newOccStart = dtRec.GetSeconds();
			}
			// The week-of-month step runs only when some weeks, but not all five (31), are
			// selected and a day mask is set.
			if ( m_WeeklyExceptions != 31 && (m_WeeklyExceptions & kIncludeAllWeeks) != 0 && (m_DailyExceptions & kIncludeEveryDay) != 0 )
			{
				theWX = m_WeeklyExceptions;
				// The "last week" rule applies when week five is selected and week four is not.
				checkLastWeek = (theWX & 0x10) != 0 && (theWX & 8) == 0;
				keepChecking = true;
				
				// so far, we do the weekly exceptions only very coarsely 
				DateTimeRec dtRec = new DateTimeRec(newOccStart, timeZone);
				while ( keepChecking )
				{	
					// Days 1 to 7 are week index 0, and days 29 to 31 are index 4. For example,
					// day 23 gives (23 - 1) / 7 = 3.
					whichWeek = (dtRec.GetDay()-1) / 7;
					
					// check for the last week rule here, since we cannot figure out how many weeks are in a month;
					
					theWX = m_WeeklyExceptions;
					month = dtRec.GetMonth();
					if ( checkLastWeek && whichWeek == 3 )
					{					
						// On the fourth-week index, days that fall in the month's final seven days
						// count as week four, which acts as "last week". For 31-day months these
						// are the 25th to the 28th. For April, June, September and November
						// (zero-based 3, 5, 8, 10) they are the 24th to the 28th. For February
						// they are the 22nd to the 28th.
						if ( dtRec.GetDay() > 24 || ( (month == 3 || month == 5 || month == 8 || month == 10) && dtRec.GetDay() > 23) || (month == 1 && dtRec.GetDay() > 21) )
							theWX |= kIncludeWeekFour;
					}
					// When the week doesn't match, step a day and then skip forward to the next
					// allowed weekday before testing the week again.
					keepChecking = (theWX & 1 << whichWeek) == 0;
					if ( keepChecking )
					{
						dtRec.AddDays(1);
						// DST daylight savings time check
						if ( (eventStartTime == 7200) &&  (eventStartTime != GetLocalStartTime(dtRec.GetSeconds(), timeZone)))
						{
							dtRec.AddDays(1);
							dtRec.AddHours(-1);
						}
						// does this week apply to this day of the week
		                		int isDailyException = m_DailyExceptions & (1 << (dtRec.GetDOW()-1));
						while (isDailyException == 0)
						{
							dtRec.AddDays(1);
							// DST daylight savings time check
							if ( (eventStartTime == 7200) &&  (eventStartTime != GetLocalStartTime(dtRec.GetSeconds(), timeZone)))
							{
								dtRec.AddDays(1);
								dtRec.AddHours(-1);
							}
							isDailyException = m_DailyExceptions & (1 << (dtRec.GetDOW()-1));
						}
					}
				}
				newOccStart = dtRec.GetSeconds();    
			}
			
			return newOccStart;
		}
	  
      /**
       * Moves occStart forward to the next day whose bit is set in m_MonthlyExceptions, where bit
       * i is day i + 1. If a selected day doesn't exist in a month, it stops on that month's last
       * day. A date on a weekend is then moved back to Friday when only weekdays are included.
       */
      public long LocateValidDate (long occStart, TimeZone timeZone)
      {
		long newOccStart = occStart;
		
		// Bits 27 to 30 stand for days 28 to 31. For example, 0x40000000 is 1 << 30, which is the
		// 31st.
		boolean bDay28 = (m_MonthlyExceptions & 0x08000000) != 0;
		boolean bDay29 = (m_MonthlyExceptions & 0x10000000) != 0;
		boolean bDay30 = (m_MonthlyExceptions & 0x20000000) != 0;
		boolean bDay31 = (m_MonthlyExceptions & 0x40000000) != 0;

		DateTimeRec theDateRec = new DateTimeRec(occStart, timeZone);
		boolean bLeapYear = IsLeapYear(theDateRec.GetYear());
		long eventStartTime = GetLocalStartTime(occStart, timeZone);
		long month;

		newOccStart = occStart;
	
		boolean bExcludeWeekends = (m_DailyExceptions == kIncludeWeekdays);

		// does the day match a valid day of the month we are looking for?
		int isMonthlyException = m_MonthlyExceptions & (1 << (theDateRec.GetDay()-1));
		// The 0x7FFFFFFF mask covers all 31 day bits. When no day is selected, the loop is skipped
		// and the date stays as it is.
		while (isMonthlyException == 0 && (m_MonthlyExceptions & 0x7FFFFFFF) != 0)
		{
			bLeapYear = IsLeapYear(theDateRec.GetYear());
			month = theDateRec.GetMonth();
			// These are the short-month stops. A rule for the 29th to 31st stops on February 28 in
			// a common year, a rule for the 30th or 31st stops on February 29, and a rule for the
			// 31st stops on the 30th of a 30-day month. For example, the 31st in April gives April
			// 30.
			if (  (((bDay29 || bDay30 || bDay31)) && (bDay28 == false) && (month == 1) && (theDateRec.GetDay() == 28) && (bLeapYear == false)) || // if feb 28 occurs on a non leapyear, then stop at it
				  ((bDay30 || bDay31) && (bDay29 == false) && (month == 1) && (theDateRec.GetDay() == 29)) || // if calculating past feb, stop at the 29th
				  ((bDay31) && (bDay30 == false) && (month == 3 || month == 5 || month == 8 || month == 10) && (theDateRec.GetDay() == 30))) // if calculating past Apr, Jun, Sep, Nov, stop at the 30th
				break;		// put the date of the event back in bounds
				
			theDateRec.AddDays(1);
			// DST daylight savings time check
			if ( (eventStartTime == 7200) &&  (eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(), timeZone)))
			{
				theDateRec.AddDays(1);
				theDateRec.AddHours(-1);
			}
	            	isMonthlyException = m_MonthlyExceptions & (1 << (theDateRec.GetDay()-1));			
		}
	
		// m_nMovedBack records how many days the date was moved back (1 for Saturday, 2 for
		// Sunday). Callers add it to step past that weekend day.
		m_nMovedBack = 0;
		// move a weekend occurrence back to the Friday before
		if ( bExcludeWeekends )
		{
			if ( theDateRec.GetDOW() == 7 )
			{
				theDateRec.AddDays(-1);
				m_nMovedBack = 1;
			}
			else if ( theDateRec.GetDOW() == 1 )
			{
				theDateRec.AddDays(-2);
				m_nMovedBack = 2;
			}
		}

		newOccStart = theDateRec.GetSeconds();
	
		return newOccStart;			// this will be the same if there is no change for the date exception
      }
      
      /**
       * Gregorian rule: years divisible by 4 are leap years, except century years, which are leap
       * years only when divisible by 400.
       */
      public boolean IsLeapYear(long ulYear)
      {
		  boolean bRet = false;
		  if (ulYear % 4 == 0)
		  {
			if (ulYear % 100 == 0)
			{
				if (ulYear % 400 == 0)
				  bRet = true;
				else
				  bRet = false;
			}
			else
				bRet = true;
		  }
		  else
			bRet = false;
		  return bRet;
      }
      
	  /**
	   * Returns false when occStart falls on the same calendar day as any exception, both taken in
	   * timeZone. The time of day is ignored.
	   */
	  public boolean CheckAgainstExceptions(long occStart, TimeZone timeZone)			// true is okay
	  {
		  boolean bOK = true;
		  
		  DateTimeRec occurDate = new DateTimeRec(occStart, timeZone);		  
		  if ( m_exceptions.size() > 0 )
		  {
			  Enumeration e = m_exceptions.elements();
			  while (e.hasMoreElements() && bOK)
			  {
				Date except = (Date)e.nextElement();
				DateTimeRec exceptDate = new DateTimeRec(OTPUtils.LongClientTimeFromDate(except), timeZone);
				if (occurDate.GetDay() == exceptDate.GetDay() && 
					occurDate.GetMonth() == exceptDate.GetMonth() &&
					occurDate.GetYear() == exceptDate.GetYear())
					bOK = false;
			  }
		  }
		  
		  return bOK;
	  }
	  
	  public boolean DoesRepeat()
	  {
	     if (m_HowOften != kDontRepeat)
	     {
	    	 return true;
	     }
	     else
	        return false;
	  }
	
	  public String GetSummaryText()
	  {
			StringBuffer text = new StringBuffer();
			
			if (DoesRepeat())
			{
				text.append("Repeat ");
				if (m_HowOften == kEveryYear)
				{
					text.append("every ");
					
					if (m_Frequency > 1)
					{
						text.append(Integer.toString(m_Frequency));
						text.append(" years ");
					}
					else
					{
						text.append("year ");
					}	
				}
				else if (m_HowOften == kEveryMonth)
				{
					text.append("every ");

					String sepStr = new String(", ");
					
					if (m_Frequency > 1)
					{
						text.append(Integer.toString(m_Frequency));
						text.append(" months on the ");
					}
					else
					{
						text.append("month on the ");
					}

					// A day-of-month list is shown unless both week and day masks are set with a
					// non-zero frequency. For example, bits 0 and 14 give "1st, 15th".
					if ((m_Frequency == 0) || (m_WeeklyExceptions == 0) || (m_DailyExceptions == 0))
					{
						boolean addSepStr = false;
						for (int i=0 ; i < 31 ; i++)
						{
							if ((m_MonthlyExceptions & (1 << i)) != 0)
							{
								if (addSepStr == true)
								{
									text.append(sepStr);
								}						
								addSepStr = true;
								String date = DateString(i);
								text.append(date);
							}
						}
					}
					else
					{
						String day = "";
						String week = "";

						// Only the lowest set week bit and the lowest set day bit are named.
						for (int i=0; i < 6; i++)
						{
							if ((m_WeeklyExceptions & (1 << i)) != 0)
							{
								week = DayCountString(i);
								break;
							}
						}
						
						for (int i=0; i < 7 ; i++)
						{
							if ((m_DailyExceptions & (1 << i)) != 0)
							{
								day = DayOfWeekString(i);
								break;
							}
						}
						
						text.append(week);
						text.append(" ");
						text.append(day);
						text.append(" of the month");

					}
					text.append(" ");
				}
				else if (m_HowOften == kEveryWeek)
				{
					String sepStr = new String(", ");
					boolean addSepStr = false;
					
					// With no frequency and not all weeks selected, the text names the weeks of
					// the month, as in "every 1st, 3rd Monday of the month".
					if ((m_Frequency == 0) && (m_WeeklyExceptions != 31))
					{
						text.append("every ");
						
						for (int i=0; i < 6; i++)
						{
							if ((m_WeeklyExceptions & (1 << i)) != 0)
							{
								if (addSepStr == true)
								{
									text.append(sepStr);
								}
								addSepStr = true;
								String whichWeekStr = DayCountString(i);
								text.append(whichWeekStr);
							}
						}
						
						text.append(" ");
						String dayList = EnumerateDays();
						text.append(dayList);
					}
					else
					{
						// 127 is every day, 62 is Monday to Friday, and 65 is Saturday plus
						// Sunday.
						if (m_DailyExceptions == 127)
						{
							text.append("every day ");
						}
						else if (m_DailyExceptions == 62)
						{
							text.append("every weekday ");
						}
						else if (m_DailyExceptions == 65)
						{
							text.append("every weekend ");
						}
						else
						{
							if ((m_Frequency == 1) || ((m_Frequency == 0) && (m_WeeklyExceptions == 31)))
							{
								text.append("every ");
							}
							String dayList = EnumerateDays();
							text.append(dayList);
						}
					}
					
					if (m_Frequency == 0)
					{
						if (m_WeeklyExceptions != 31)
						{
							text.append("of the month ");
						}
					}
					else if (m_Frequency == -1)
					{
						text.append("every other week ");
					}
					else if (m_Frequency > 1)
					{
						text.append(" every ");
						text.append(Integer.toString(m_Frequency));
						text.append(" weeks ");
					}
				}
				else
				{
					text.append("every ");
					
					if (m_Frequency == 0)
					{
						text.append("weekday ");
					}
					else if (m_Frequency == -1)
					{
						text.append("other day ");
					}
					else
					{
						if (m_Frequency > 1)
						{
							text.append(Integer.toString(m_Frequency));
						}
						
						if (m_DailyExceptions == kIncludeWeekdays)
						{
							if (m_Frequency > 1)
							{
								text.append(" weekdays ");
							}
							else
							{
								text.append(" weekday ");
							}
						}
						else
						{
							if (m_Frequency > 1)
							{
								text.append(" days ");
							}
							else
							{
								text.append(" day ");
							}
						}
					}
				}

				// The repeat-until date is formatted in the default time zone, not in
				// m_refTimeZone.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
				String dateStr = dateFormat.format(m_RepeatUntil);
				
				text.append("until ");
				text.append(dateStr);
			} 
			
			return text.toString();
		}
	
		/**
		 * nDay is zero-based, from 0 to 30. Two-digit numbers starting with 1 always get "th", so
		 * 11, 12 and 13 read "11th", "12th" and "13th", while 21 gives "21st".
		 */
		public String DateString (int nDay)
		{
			String dateStr;
			
			String day = Integer.toString(nDay+1);
			
			int numDigits = day.length();
			char lastChar = day.charAt(numDigits-1);
			char firstChar = day.charAt(0);

			if ((numDigits > 1) && (firstChar == '1')) 
			{
				dateStr = day + "th";
			} 
			else if (lastChar == '1')
			{
				dateStr = day + "st";
			}
			else if (lastChar == '2')
			{
				dateStr = day + "nd";
			}
			else if (lastChar == '3')
			{
				dateStr = day + "rd";
			}
			else
			{
				dateStr = day + "th";
			}
		
			return dateStr;
		}

		public String DayCountString (int nWeekOfMonth)
		{
			// Index 0 is the first week. An index above 5 throws.
			String weeks[] = {"1st", "2nd", "3rd", "4th", "5th", "6th"};
			
			return weeks[nWeekOfMonth];
		}
	
		public String DayOfWeekString (int nDayOfWeek)
		{
			String days[] = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
			
			return days[nDayOfWeek];
		}
	
		public String EnumerateDays ()
		{
			String days = ""; // result
			boolean addSepStr = false;
			
			String sepStr = new String(", ");
			
			for (int i=0; i < 7; i++)
			{
				if ((m_DailyExceptions & (1 << i)) != 0)
				{
					if (addSepStr == true)
					{
						days += sepStr;
					}
					
					addSepStr = true;
					
					days += DayOfWeekString(i);
				}
			}
			days += " ";
			
			return days;
		}
	
		public String GetWithTabs()
		{
			StringBuffer exportBuf = new StringBuffer();
			
			exportBuf.append(GetSummaryText());
			exportBuf.append('\t');
			exportBuf.append(m_HowOften);
			exportBuf.append('\t');
			exportBuf.append(m_RepeatUntil);
			exportBuf.append('\t');
			exportBuf.append(m_DailyExceptions);
			exportBuf.append('\t');
			exportBuf.append(m_MonthlyExceptions);
			exportBuf.append('\t');
			exportBuf.append(m_WeeklyExceptions);
			
			return exportBuf.toString();
		}
	
		public Date GetRepeatUntil( )
		{
			// The stored Date itself is returned, so changes made by a caller change this rule.
			return m_RepeatUntil;
		}

		/**
		 * Exceptions are written as children named recurexcept0, recurexcept1 and so on, numbered
		 * without gaps. SetRecurringContents stops reading at the first missing index.
		 */
		public void GetRecurringContents(XMLElement intoElement)
		{
			intoElement.SetAttribute("howoften", m_HowOften);
			intoElement.SetAttribute("repeatuntil", m_RepeatUntil);
			intoElement.SetAttribute("daily", m_DailyExceptions);
			intoElement.SetAttribute("monthly", m_MonthlyExceptions);
			intoElement.SetAttribute("weekly", m_WeeklyExceptions);
			intoElement.SetAttribute("frequency", m_Frequency);

			int exceptionIndex = 0;
			Enumeration ne = m_exceptions.elements();
			while (ne.hasMoreElements())
			{
				Date exception = (Date)ne.nextElement();
				Element exceptElement = intoElement.GetElement().getOwnerDocument().createElement("recurexcept" + exceptionIndex);
				XMLElement recurExceptElement = new XMLElement(exceptElement);
				recurExceptElement.SetAttribute("date", exception);
				intoElement.GetElement().appendChild(exceptElement);
				exceptionIndex++;
			}
			intoElement.SetAttribute("reftimezone", m_refTimeZone);
		}
		
		/**
		 * This form writes no exception dates and no time zone, but it adds the summary text.
		 */
		public void GetRecurringContents(Element intoElement, SimpleDateFormat dateFormat)
		{
			intoElement.setAttribute("howoften", Short.toString(m_HowOften));
			intoElement.setAttribute("repeatuntil", dateFormat.format(m_RepeatUntil));
			intoElement.setAttribute("daily", Integer.toString(m_DailyExceptions));
			intoElement.setAttribute("monthly", Integer.toString(m_MonthlyExceptions));
			intoElement.setAttribute("weekly", Integer.toString(m_WeeklyExceptions));
			intoElement.setAttribute("frequency", Integer.toString(m_Frequency));
			intoElement.setAttribute("summary", GetSummaryText());
		}
		
	  /*
	   * Set the contents of a repeating object into the object.
	   */
	  public void SetContents(String eventid, ResultSet rs) throws SQLException
	  {
		  // Fixed column positions in the caller's query: 22 to 28, with weekly before monthly.
		  // Dates are epoch milliseconds.
		  m_HowOften = rs.getShort(22);
		  m_RepeatUntil = new Date(rs.getLong(23));
		  m_DailyExceptions = rs.getInt(24);
		  m_WeeklyExceptions = rs.getInt(25);
		  m_MonthlyExceptions = rs.getInt(26);
		  m_Frequency = rs.getInt(27);
		  m_refTimeZone = OTPSQLMgr.getString(rs, 28);
		  m_exceptions = new Vector<Date>();
		  
		  // Exception dates are loaded only for repeating events. An SQL failure is printed and
		  // leaves the list with whatever rows were read.
		  if (m_HowOften != kDontRepeat)
		  {
			  try
			  {
			      PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement("select exceptDate from recurexceptions where eventid = ?");
			      stmt.setString(1, eventid);
			      if (stmt.execute())
			      {
			    	  ResultSet rs2 = stmt.getResultSet();

			    	  while (rs2.next())
			    	  {
			    		  long datetime = rs2.getLong(1);
			    		  Date exceptDate = new Date(datetime);
			    		  m_exceptions.add(exceptDate);
			    	  }
			    	  rs2.close();
			    	  rs2 = null;
			      }
			      stmt.close();
			      stmt = null;
			  }
			  catch(Exception e)
			  {
			      e.printStackTrace();
			  }
		  }
	  }
	  
	  /*
	   * Set the contents of a repeating object for a summary into the object.
	   */
	  public void SetSummaryContents(String eventid, ResultSet rs) throws SQLException
	  {
		  m_HowOften = rs.getShort(5);
		  
		  // For a non-repeating event only m_HowOften is read, and every other field keeps its
		  // previous value.
		  if (m_HowOften != kDontRepeat)
		  {
			  m_RepeatUntil = new Date(rs.getLong(6));
			  m_DailyExceptions = rs.getInt(7);
			  m_WeeklyExceptions = rs.getInt(8);
			  m_MonthlyExceptions = rs.getInt(9);
			  m_Frequency = rs.getInt(10);
			  m_refTimeZone = OTPSQLMgr.getString(rs, 11);
			  m_exceptions = new Vector<Date>();
			  
			  try
			  {
			      PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement("select exceptDate from recurexceptions where eventid = ?");
			      stmt.setString(1, eventid);
			      if (stmt.execute())
			      {
			    	  ResultSet rs2 = stmt.getResultSet();

			    	  while (rs2.next())
			    	  {
			    		  long datetime = rs2.getLong(1);
			    		  Date exceptDate = new Date(datetime);
			    		  m_exceptions.add(exceptDate);
			    	  }
			    	  rs2.close();
			    	  rs2 = null;
			      }
			      stmt.close();
			      stmt = null;
			  }
			  catch(Exception e)
			  {
			      e.printStackTrace();
			  }
		  }
	  }
	  
		public void SetRecurringContents(XMLElement fromElement, String localeName, String timeZoneName, int ndbVersion)
		{
			// The date format of the stored attributes depends on the database version they were
			// written with. Exception children use the same rule.
			if (ndbVersion < 3)
				fromElement.SetOldDateFormat(3, 3, localeName, timeZoneName);
			else if (ndbVersion < 8)
				fromElement.SetDateFormat(3, 3, localeName, timeZoneName);
			else if (ndbVersion < 11)
				fromElement.SetDateFormat(2, 3, localeName, timeZoneName);
			else 
				fromElement.SetDateFormat(timeZoneName);
		
			m_HowOften = fromElement.GetAttributeAsShort("howoften");
			
			m_RepeatUntil = fromElement.GetAttributeAsDate("repeatuntil");
			m_DailyExceptions = fromElement.GetAttributeAsInteger("daily");
			m_MonthlyExceptions = fromElement.GetAttributeAsInteger("monthly");
			m_WeeklyExceptions = fromElement.GetAttributeAsInteger("weekly");
			m_Frequency = fromElement.GetAttributeAsInteger("frequency");
			m_exceptions = new Vector<Date>();

			boolean moreExceptions = true;
			int exceptionIndex = 0;
			
			// Reading stops at the first missing index. Dates at or before the epoch and
			// duplicates are dropped.
			while (moreExceptions)
			{
				Element exceptionElement = (Element)fromElement.GetElement().getElementsByTagName("recurexcept" + exceptionIndex).item(0);
				if (exceptionElement == null)
				{
					moreExceptions = false;
				}
				else
				{
					XMLElement exceptElement = new XMLElement(exceptionElement);
					if (ndbVersion < 3)
						exceptElement.SetOldDateFormat(3, 3, localeName, timeZoneName);
					else if (ndbVersion < 8)
						exceptElement.SetDateFormat(3, 3, localeName, timeZoneName);
					else if (ndbVersion < 11)
						exceptElement.SetDateFormat(2, 3, localeName, timeZoneName);
					else 
						exceptElement.SetDateFormat(timeZoneName);
		
					Date except = exceptElement.GetAttributeAsDate("date");

					// just throw out bad exceptions
					
					if ( except.getTime() > 0 )
					{
						if (! m_exceptions.contains(except))
							m_exceptions.addElement(except);
					}
				}
				exceptionIndex++;
			}
			
			String refTimeZone = fromElement.GetAttribute("reftimezone");
			// An empty reftimezone keeps the current zone, which is the default zone when this
			// object was built with the plain constructor.
			if (refTimeZone.length() > 0)
			{
				m_refTimeZone = refTimeZone;
			}
		}
		
		public void SetRecurringContents(Date startDate, Record palmRecord, long palmOffset)
		{
			// Sets the member of RecurringInfo using the contents of the Record object
			
			if (palmRecord.repeatType != repeat.None)
			{
				long newEnd = 0;
			
				Calendar cal = Calendar.getInstance();		
				cal.setTime(startDate);
				
				m_Frequency = palmRecord.repeatFrequency;
				
				// With no end date, repeating is capped at 5 years after startDate for yearly
				// records and 1 year for all others.
				if ( palmRecord.repeatEnd == null )
				{
					if ( palmRecord.repeatType == repeat.Yearly )
						cal.add(Calendar.YEAR, 5); // add 5 years as default
					else	
						cal.add(Calendar.YEAR, 1); // add 1 year as default
					newEnd = cal.getTime().getTime();
				}
				else
				{
					Calendar palmCalRepeatEnd = Calendar.getInstance();
					Calendar palmCalEnd = Calendar.getInstance();
					
					palmCalRepeatEnd.setTime(palmRecord.repeatEnd);
					palmCalEnd.setTime(palmRecord.end);
					
					// The record's end time of day is copied onto the repeat-end date, and then
					// palmOffset milliseconds are added.
					palmCalRepeatEnd.set(Calendar.HOUR_OF_DAY, palmCalEnd.get(Calendar.HOUR_OF_DAY));
					palmCalRepeatEnd.set(Calendar.MINUTE, palmCalEnd.get(Calendar.MINUTE));
					
					newEnd = new Date(palmCalRepeatEnd.getTime().getTime() + palmOffset).getTime();
				}
				
				// The existing Date object is changed in place rather than replaced.
				m_RepeatUntil.setTime(newEnd);
				m_exceptions = new Vector<Date>();
	
				// calculate the exceptions for days we do not do events
				
				if ( palmRecord.exceptions != null )
				{
					Calendar palmCalStart = Calendar.getInstance();
					Calendar palmCalExcept = Calendar.getInstance();
					
					palmCalStart.setTime(palmRecord.begin);
					
					for (int i = 0; i < palmRecord.exceptions.length; i++)
					{
						Date except = palmRecord.exceptions[i];
						
						palmCalExcept.setTime(except);
						
						palmCalExcept.set(Calendar.HOUR_OF_DAY, palmCalStart.get(Calendar.HOUR_OF_DAY));
						palmCalExcept.set(Calendar.MINUTE, palmCalStart.get(Calendar.MINUTE));
						
						newEnd = new Date(palmCalExcept.getTime().getTime() + palmOffset).getTime();
						
						// The record's own exception Date objects are changed to the start time of
						// day plus palmOffset and then stored, so the record sees the new values
						// too.
						except.setTime(newEnd);
						
						m_exceptions.add(except);
					}
				}
				
				if (palmRecord.repeatType == repeat.Yearly)
				{
					m_HowOften = kEveryYear;
					// The full day mask keeps yearly occurrences off the weekend shift, which
					// applies only when the mask is exactly kIncludeWeekdays.
					m_DailyExceptions = kIncludeEveryDay;	// do not move off weekends
				}
				else if (palmRecord.repeatType == repeat.MonthlyByDay)
				{
					m_HowOften = kEveryMonth;
					
					// repeatDay is split into a week index and a day index, each zero-based. For
					// example, repeatDay 9 gives week 1 (bit 0x02) and day 2 (bit 0x04).
					int nWeek = palmRecord.repeatDay/7;
					int nDayOfWeek = palmRecord.repeatDay%7;
					
					// the first week is 0, but we should make it 1 for each cell
					
					m_WeeklyExceptions = (1 << nWeek);
					m_DailyExceptions = (1 << nDayOfWeek);			
					m_MonthlyExceptions = (1 << (cal.get(Calendar.DATE) - 1));
				}
				else if ( palmRecord.repeatType == repeat.MonthlyByDate )
				{
					m_HowOften = kEveryMonth;
					m_DailyExceptions = 0;
					m_WeeklyExceptions = 0;
					m_MonthlyExceptions = (1 << (cal.get(Calendar.DATE) - 1));
				}
				else if ( palmRecord.repeatType == repeat.Weekly )
				{
					m_HowOften = kEveryWeek;
					m_WeeklyExceptions = 31;
					m_DailyExceptions = 0;
					
					// Index 0 of repeatWeekdays becomes bit 0, Sunday.
					for (int i = 0; i < 7; i++)
					{
						if ( palmRecord.repeatWeekdays[i] )
							m_DailyExceptions |= 1 << i;
					}
				}
				else
				{
					// default is day
					
					m_HowOften = kEveryDay;
					m_DailyExceptions = 0x7F;		// all days
					m_WeeklyExceptions = 31;
				}		
			}
			else
			{
				m_HowOften = kDontRepeat; // no repeat rule
			}
		}
		
		public boolean Upgrade() // returns true if something changed
		{
			boolean bRet = false;

			if ( m_HowOften == kEveryYear && m_Frequency == 0 )
			{
				// every year frequency is zero, assume it is every 1 year
				
				m_Frequency = 1;
				bRet = true;
			}
			else if ( m_HowOften == kEveryDay )
			{
				// if every day but neither all days nor weekdays, make it weekly
				
				if ( m_DailyExceptions != kIncludeWeekdays && m_DailyExceptions != 127 ) // 127 == every day
				{
					// A daily rule with a custom day set is turned into a weekly rule. Daily rules
					// always get all five weeks.
					m_HowOften = kEveryWeek;
					bRet = true;
				}
				
				if ( m_WeeklyExceptions != 31 )
				{
					m_WeeklyExceptions = 31;
					bRet = true;
				}
			}
			return bRet;
		}
}
