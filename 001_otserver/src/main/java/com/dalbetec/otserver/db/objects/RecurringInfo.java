/*
 * Holds one event's repeat rule and moves it between the WinClientMessage and BBClientMessage
 * streams, XML, tab text, database rows and sync appointment records. The rule is made of a repeat
 * kind, an interval, bit masks for days of the week, weeks of the month and days of the month, an
 * end instant, a reference time zone and a list of skipped dates. GetNextOccurance is the core:
 * given the event's first occurrence and a search window, it steps through local calendar days in
 * the reference zone and returns the first occurrence that meets the window, or an empty one. It
 * uses LocateValidDay, LocateValidDate and CheckAgainstExceptions to skip days that do not match,
 * and GetPrevOccurance runs that same search forward to find the occurrence before a given one.
 * LocateValidDate leaves m_nMovedBack set for the next step of its caller's loop, so those calls
 * depend on running in order on the same instance.
 */
package com.dalbetec.otserver.db.objects;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.client.bbclient.BBClientMessage;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.utils.DateTimeRec;
import com.dalbetec.otserver.utils.OTPUtils;
import com.syncbuilder.storage.appointment.Record;
import com.syncbuilder.storage.appointment.repeat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Apart from the version and the move-back counter, every field is public, so the rules noted on
 * each field are not enforced by setters.
 */
public class RecurringInfo {
	
	/**
	 * WriteAsNeoObject always writes this version, whatever version was read; ReadAsNeoObject
	 * reads exception dates only when the incoming version is above 2.
	 */
	public static final int kRecurringInfoVersion = 4;
	
	/**
	 * Values of m_HowOften. GetNextOccurance sends any value other than 0, 2, 3 and 4 through its
	 * every-day branch.
	 */
	public static final int kDontRepeat = 0;
	public static final int kEveryDay = 1;
	public static final int kEveryWeek = 2;
	public static final int kEveryMonth = 3;
	public static final int kEveryYear = 4;

	//	Day-of-week selection flags
	public static final int kIncludeSunday = 1;
	public static final int kIncludeMonday = 2;
	public static final int kIncludeTuesday = 4;
	public static final int kIncludeWednesday = 8;
	public static final int kIncludeThursday = 16;
	public static final int kIncludeFriday = 32;
	public static final int kIncludeSaturday = 64;
	
	/**
	 * Combined day masks. Bit 0 is Sunday and bit 6 is Saturday, so every day is 127, weekends are
	 * Sunday plus Saturday (1+64=65) and weekdays are Monday to Friday (2+4+8+16+32=62). Several
	 * methods test m_DailyExceptions for exact equality with 62 to turn on weekend skipping.
	 */
	public static final int kIncludeEveryDay = 127;
	public static final int kIncludeWeekends = 65;
	public static final int kIncludeWeekdays = 62;
	
	//	Week-of-month selection flags
	public static final int kIncludeWeekOne = 1;
	public static final int kIncludeWeekTwo = 2;
	public static final int kIncludeWeekThree = 4;
	public static final int kIncludeWeekFour = 8;
	public static final int kIncludeWeekFive = 16;
	/**
	 * Shares bit 16 with week five; when week four is clear, LocateValidDay reads that bit as the
	 * last week of the month.
	 */
	public static final int kIncludeWeekLast = 16;
	
	/**
	 * Weeks one to five (1+2+4+8+16). A week index is (day of month − 1) / 7, so days 29 to 31
	 * fall in week five.
	 */
	public static final int kIncludeAllWeeks = 31;

	public static final int kRecurringInfoNeoSize = 32;
	
	/**
	 * Repeat kind, one of the kDontRepeat to kEveryYear codes; 0 means a single occurrence.
	 */
	public short m_HowOften;
	/**
	 * End of the repeat. GetNextOccurance lets the last occurrence start up to this instant, so
	 * the last end can be one event length later.
	 */
	public Date m_RepeatUntil;

	/**
	 * Interval. Positive values count units of the repeat kind, -1 is read as 2 (every other), and
	 * 0 has per-kind meanings, such as the day-scanning paths in GetNextOccurance.
	 */
	public int m_Frequency;
	/**
	 * Day-of-week mask built from the kInclude*day bits.
	 */
	public int m_DailyExceptions;
	/**
	 * Day-of-month mask: bit i selects day i + 1, so bit 30 is the 31st.
	 */
	public int m_MonthlyExceptions;
	/**
	 * Week-of-month mask built from the kIncludeWeek* bits.
	 */
	public int m_WeeklyExceptions;

	/**
	 * Dates on which an occurrence is skipped. CheckAgainstExceptions matches them by local
	 * calendar day only and ignores their time.
	 */
	public Vector<Date> m_exceptions;

	/**
	 * Time zone ID in whose local calendar all day, week and month arithmetic is done.
	 */
	public String m_refTimeZone;

	/**
	 * Version read from a client stream; only the reading methods set it.
	 */
	private int m_version;
	/**
	 * Days that LocateValidDate or the yearly loop moved an occurrence back to reach Friday: 1
	 * from Saturday, 2 from Sunday. The next loop step adds them back first, so stepping continues
	 * from the real rule date rather than from the Friday.
	 */
	private int m_nMovedBack;
	
	/**
	 * Defaults to a non-repeating rule that ends now, with the weekday and all-weeks masks, no
	 * month days, and the server's current time zone as reference.
	 */
	public RecurringInfo() {
		m_HowOften = 0;
		m_Frequency = 0;

		m_RepeatUntil = new Date();
		m_DailyExceptions = kIncludeWeekdays;
		m_MonthlyExceptions = 0;
		m_WeeklyExceptions = kIncludeAllWeeks;
		m_version = kRecurringInfoVersion;

		m_exceptions = new Vector<Date>();
		
		TimeZone myZone = OTPServer.GetServer().GetTimeZone();
		m_refTimeZone = OTPUtils.GetTimezoneID(myZone);
		
		m_nMovedBack = 0;
	}

	/**
	 * True only when every rule field matches and both exception lists hold equal dates in the
	 * same order; the version and the move-back counter are not compared. Because the sizes are
	 * checked first, the two enumerations can be advanced in step without one running out.
	 */
	public boolean SameRecurring(RecurringInfo otherRecurring)
	{
		boolean bSame = false;
		if (    (m_HowOften == otherRecurring.m_HowOften) &&
				(m_Frequency == otherRecurring.m_Frequency) &&
				(m_RepeatUntil.equals(otherRecurring.m_RepeatUntil)) &&
				(m_DailyExceptions == otherRecurring.m_DailyExceptions) &&
				(m_MonthlyExceptions == otherRecurring.m_MonthlyExceptions) &&
				(m_WeeklyExceptions == otherRecurring.m_WeeklyExceptions) &&
				(m_refTimeZone.equals(otherRecurring.m_refTimeZone)) &&
				(m_exceptions.size() == otherRecurring.m_exceptions.size()) ) 
		{
			bSame = true;
			Enumeration<Date> ore = otherRecurring.m_exceptions.elements();
			Enumeration<Date> re = m_exceptions.elements();
			while (re.hasMoreElements() && bSame)
			{
				Date myDate = re.nextElement();
				Date otherDate = ore.nextElement();
				if (!myDate.equals(otherDate))
					bSame = false;
			}
		}

		return bSame;
	}

	/**
	 * Reads the short form: version and kind as shorts, the end as client time, the three masks,
	 * the interval and a length-prefixed zone ID. No exceptions are read, so the existing list is
	 * kept.
	 */
	public void ReadFromClientMessage(WinClientMessage message) throws IOException
	{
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

	/**
	 * Reads the form written by WriteAsNeoObject. Returns 0 normally, 1 if a duplicate exception
	 * date was dropped and 2 if a zero-time exception was dropped; when both happen, the one seen
	 * later sets the result.
	 */
	public int ReadAsNeoObject(WinClientMessage message) throws IOException
	{
		int nRet = 0;
		m_version = message.readInt();
		m_HowOften = (short)message.readInt();
		
		m_RepeatUntil = OTPUtils.DateFromClientTime(message.readLong());
		m_DailyExceptions = message.readInt();
		m_MonthlyExceptions = message.readInt();
		m_WeeklyExceptions = message.readInt();
		m_Frequency = message.readInt();
	
		m_exceptions = new Vector<Date>();
		
		// The count is always present, but for versions up to 2 no dates are read after it.
		int nExceptions = message.readInt();
	
		if ( m_version > 2 )	{
			long exceptionDate;
			for (int i=0;i<nExceptions;i++) {

				Date exceptDate = OTPUtils.DateFromClientTime(message.readLong());
				exceptionDate = exceptDate.getTime();

				// Zero-time dates and duplicates are dropped, so the list holds each date once.
				if ( exceptionDate != 0 ) {
					if (m_exceptions.contains(exceptDate))
						nRet = 1;
					else
						m_exceptions.add(exceptDate);
				} else
					nRet = 2;
			}
		} else if ( m_version < 2 ) {	
			// For versions below 2, the interval just read is overwritten: yearly rules get 1 and
			// all others get 0.
			if (m_HowOften == kEveryYear)
				m_Frequency = 1;
			else
				m_Frequency = 0;
		}
	
		int nStrLen = message.readInt();
		m_refTimeZone = message.readString(nStrLen);
	
		return nRet;
	}
	
	/**
	 * Writes the current version, so data read in an older form leaves in the new one. The field
	 * order must stay in step with ReadAsNeoObject.
	 */
	public void WriteAsNeoObject(WinClientMessage message) throws IOException
	{
		message.writeInt(kRecurringInfoVersion);
		message.writeInt(m_HowOften);
		
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_RepeatUntil));
		
		message.writeInt(m_DailyExceptions);
		message.writeInt(m_MonthlyExceptions);
		message.writeInt(m_WeeklyExceptions);
		message.writeInt(m_Frequency);
		
		int count = m_exceptions.size();
	
		message.writeInt(count);
		Enumeration<Date> e = m_exceptions.elements();
		while ( e.hasMoreElements() ) {
			Date curExcept = (Date) e.nextElement();
			message.writeLong(OTPUtils.LongClientTimeFromDate(curExcept));
		}
	
		// The zone ID is written as its length followed by its characters.
		message.writeInt(m_refTimeZone.length());
		message.writeString(m_refTimeZone,m_refTimeZone.length());
	}
	
	/**
	 * Writes the rule for the BB client. The end goes out as raw milliseconds rather than client
	 * time, the interval with -1 mapped to 2 and 0 mapped to 1, the masks reduced to what the kind
	 * uses, the lowest selected month day, and then the exception dates. When bbTimezone differs
	 * from the reference zone, the day selections are shifted so they still name the day the event
	 * falls on in bbTimezone.
	 */
	public void WriteBBInfo(BBClientMessage message, long eventStartTime, String bbTimezone) throws IOException
	{
		message.writeInt(m_HowOften);
		message.writeLong(m_RepeatUntil.getTime());
		
		int nFreq = m_Frequency;
		
		if ( nFreq == -1 )
			nFreq = 2;
		if ( nFreq == 0 )
			nFreq = 1;
		
		message.writeInt(nFreq);
		
		// Every-day rules send no day or week selection; weekly rules send their days but no
		// weeks.
		int dailySelections = 0;
		int weeklySelection = 0;
		if (m_HowOften != kEveryDay) {
			dailySelections = m_DailyExceptions;
			if (m_HowOften != kEveryWeek) {
				weeklySelection = m_WeeklyExceptions;
			}
		}
		// Only the first selected day of the month is sent: a mask of 5 (the 1st and 3rd) sends 1.
		// Zero means no day is selected.
		int monthlyDate = 0;
		for(int i=0;i<31;i++) {
			if ((m_MonthlyExceptions & (1L << i)) != 0) {
				monthlyDate = i + 1;
				break;
			}
		}

		if (bbTimezone.equals(m_refTimeZone)) {
			// do nothing, things will work out;
		} else {
			// timezones are different.
			// we need to convert weekly and monthly selections
			
			TimeZone tz = TimeZone.getTimeZone(m_refTimeZone);
			Calendar eventCal = Calendar.getInstance(tz);
			eventCal.setTimeInMillis(eventStartTime);
			
			TimeZone bbtz = TimeZone.getTimeZone(bbTimezone);
			Calendar bbCal = Calendar.getInstance(bbtz);
			bbCal.setTimeInMillis(eventStartTime);
			
			// Julian day numbers compare the event's local date in the two zones. If the date is
			// later in the reference zone, the BB zone sees the event one day earlier.
			if (eventCal.get(Calendar.JULIAN_DAY) > bbCal.get(Calendar.JULIAN_DAY)) {
				// the event falls a day earlier on the BB, shift the day selections back by one day
				if (dailySelections != 0) {
					// Each day bit moves one day back, with Sunday wrapping to Saturday:
					// Monday|Wednesday (10) becomes Sunday|Tuesday (5).
					int newDailySelections = 0;
					if ((dailySelections & kIncludeSunday) == kIncludeSunday) {
						newDailySelections |= kIncludeSaturday;
						// we should modify our weekly selections too
						if(weeklySelection != 0 && weeklySelection != 31) {
							if((weeklySelection & 1) == 1)
								weeklySelection = 16;
							else if((weeklySelection & 2) == 2)
								weeklySelection = 1;
							else if((weeklySelection & 4) == 4)
								weeklySelection = 2;
							else if((weeklySelection & 8) == 8)
								weeklySelection = 4;
							else if((weeklySelection & 16) == 16)
								weeklySelection = 8;
						}
					}
					if ((dailySelections & kIncludeMonday) == kIncludeMonday) {
						newDailySelections |= kIncludeSunday;
					}
					if ((dailySelections & kIncludeTuesday) == kIncludeTuesday) {
						newDailySelections |= kIncludeMonday;
					}
					if ((dailySelections & kIncludeWednesday) == kIncludeWednesday) {
						newDailySelections |= kIncludeTuesday;
					}
					if ((dailySelections & kIncludeThursday) == kIncludeThursday) {
						newDailySelections |= kIncludeWednesday;
					}
					if ((dailySelections & kIncludeFriday) == kIncludeFriday) {
						newDailySelections |= kIncludeThursday;
					}
					if ((dailySelections & kIncludeSaturday) == kIncludeSaturday) {
						newDailySelections |= kIncludeFriday;
					}
					
					dailySelections = newDailySelections;
				}
				// use the BB-local day of the month
				if (monthlyDate != 0) {
					// A date-based rule takes the BB-local day of month of this start instant in
					// place of its original mask bit.
					monthlyDate = bbCal.get(Calendar.DAY_OF_MONTH);
				}
			} else if (eventCal.get(Calendar.JULIAN_DAY) < bbCal.get(Calendar.JULIAN_DAY)) {
				// the event falls a day later on the BB, shift the day selections forward by one day
				if (dailySelections != 0) {
					// Mirror of the shift above. Each day moves forward, and Saturday wraps to
					// Sunday, which also pulls the week forward, with week five wrapping to week
					// one.
					int newDailySelections = 0;
					if ((dailySelections & kIncludeSunday) == kIncludeSunday) {
						newDailySelections |= kIncludeMonday;
					}
					if ((dailySelections & kIncludeMonday) == kIncludeMonday) {
						newDailySelections |= kIncludeTuesday;
					}
					if ((dailySelections & kIncludeTuesday) == kIncludeTuesday) {
						newDailySelections |= kIncludeWednesday;
					}
					if ((dailySelections & kIncludeWednesday) == kIncludeWednesday) {
						newDailySelections |= kIncludeThursday;
					}
					if ((dailySelections & kIncludeThursday) == kIncludeThursday) {
						newDailySelections |= kIncludeFriday;
					}
					if ((dailySelections & kIncludeFriday) == kIncludeFriday) {
						newDailySelections |= kIncludeSaturday;
					}
					if ((dailySelections & kIncludeSaturday) == kIncludeSaturday) {
						newDailySelections |= kIncludeSunday;
						// we should modify our weekly selections too
						if(weeklySelection != 0 && weeklySelection != 31) {
							if((weeklySelection & 1) == 1)
								weeklySelection = 2;
							else if((weeklySelection & 2) == 2)
								weeklySelection = 4;
							else if((weeklySelection & 4) == 4)
								weeklySelection = 8;
							else if((weeklySelection & 8) == 8)
								weeklySelection = 16;
							else if((weeklySelection & 16) == 16)
								weeklySelection = 1;
						}
					}
					
					dailySelections = newDailySelections;
				}
				// use the BB-local day of the month
				if (monthlyDate != 0) {
					monthlyDate = bbCal.get(Calendar.DAY_OF_MONTH);
				}
			}			
		}
				
		message.writeInt(dailySelections);
		message.writeInt(monthlyDate);
		message.writeInt(weeklySelection);

		// The exceptions are buffered first so their count can be written ahead of them; each is
		// written as its millisecond time.
		ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(tempBuffer);
		int count = 0;
		Enumeration<Date> ee = m_exceptions.elements();
		while ( ee.hasMoreElements() ) {
			count++;
			outStream.writeLong(ee.nextElement().getTime());
		}
		
		message.writeInt(count);
		message.write(tempBuffer.toByteArray());
	}
	
	/**
	 * Rounds up to the next local midnight and returns that instant in GMT. A local value of 90000
	 * seconds becomes 172800, while an exact midnight is kept.
	 */
	long RoundToLocalDayEnd(long dateTime, TimeZone timeZone)
	{
		long result = dateTime;
		
		result = OTPUtils.GMTToLocal(dateTime, timeZone);
		if (result % 86400L > 0)
			result = result - (result % 86400L) + 86400L;
		result = OTPUtils.LocalToGMT(result, timeZone);
	
		return result;
	}
	
	/**
	 * Returns local midnight of the day as a local-time value, not as GMT. Callers add a local
	 * start time and then call LocalToGMT.
	 */
	public long TruncToLocalDayBegin(long dateTime, TimeZone timeZone)
	{
		long result = dateTime;
		
		result = OTPUtils.GMTToLocal(dateTime, timeZone);
		result = result - result % 86400L;
		
		return result;
	}
	
	/**
	 * Seconds since local midnight, for example 7200 for an event starting at 02:00 local. The
	 * day-stepping loops compare this value with 7200 to decide on their extra adjustment.
	 */
	public long GetLocalStartTime(long dateTime, TimeZone timeZone)
	{
		long result = dateTime;
		
		result = OTPUtils.GMTToLocal(dateTime, timeZone);
		
		return result % 86400L;
	}
	
	/**
	 * Finds the occurrence just before the one starting at occurRange's start by stepping
	 * GetNextOccurance forward from the event's start. Each step restarts the window one second
	 * (1000 ms) after the last occurrence's end. The window ends at occurRange's start, so the
	 * walk also stops there when no occurrence starts exactly at it. For a non-repeating event, or
	 * when occurRange is the first occurrence, the event itself is returned.
	 */
	public EventOccurance GetPrevOccurance(DateRange eventRange, DateRange occurRange)
	{
		boolean doIntersect = false;

		EventOccurance result = new EventOccurance();
		result.SetStartDate(eventRange.GetStartDate());
		result.SetEndDate(eventRange.GetEndDate());

		if (m_HowOften != kDontRepeat && (eventRange.GetStartDate().getTime() != occurRange.GetStartDate().getTime())) {
		}
		else
			return result;
		DateRange withinRange = new DateRange(eventRange.GetStartDate(),occurRange.GetStartDate());
		EventOccurance nextOccur = GetNextOccurance(eventRange,withinRange,false);

		while (!nextOccur.IsEmpty() && (nextOccur.GetStartDate().getTime() != occurRange.GetStartDate().getTime())) {
			result = nextOccur;

			withinRange.SetStartDate(new Date(nextOccur.GetEndDate().getTime() + 1000));
			nextOccur = GetNextOccurance(eventRange,withinRange,false);
		}
		
		return result;
	}

	public EventOccurance GetNextOccurance(DateRange eventRange, DateRange withinRange, boolean bStartingWithin)
	{
		return GetNextOccurance(eventRange, withinRange, bStartingWithin, false);
	}
	
	/**
	 * Returns the first occurrence that intersects withinRange, or, with bStartingWithin, the
	 * first whose start lies within it; the result is empty if none does. All arithmetic is in
	 * client-time seconds, and calendar steps are taken with DateTimeRec in the reference zone.
	 * Some rules step forward from the event start: yearly, monthly with a positive interval,
	 * weekly with an interval over 1, and daily with an interval over 1. The remaining cases jump
	 * to the window's first day and scan forward day by day.
	 */
	public EventOccurance GetNextOccurance(DateRange eventRange, DateRange withinRange, boolean bStartingWithin, boolean bIgnoreExceptions)
	{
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
		// The last occurrence may start at the repeat end, so the window is cut at that start plus
		// one event length.
		long eventLastEnd = repeatUntil + (eventEnd - eventStart);
		
		if (m_HowOften != kDontRepeat && endWithin > eventLastEnd)
			endWithin = eventLastEnd;
				
		// An empty or inverted window gives an empty result, including one that the repeat-end cut
		// has reduced to nothing.
		if (startWithin >= endWithin) 
			return result;
		
		// A window that ends before the first occurrence leaves doIntersect false, so the result
		// is empty. A window that starts earlier is moved up to the first occurrence.
		if (endWithin >= eventStart) {
			if (startWithin < eventStart) {
				startWithin = eventStart;
			}
			
			long eventLength = eventEnd - eventStart;
			
			if (m_HowOften == kDontRepeat) {
				result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
				result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
			} else if (m_HowOften == kEveryYear) {
				if (m_Frequency > 0) {
					DateTimeRec dtRec = new DateTimeRec(eventStart,timeZone);
					// Only an exact weekday mask (62) turns on the weekend adjustment.
					boolean bExcludeWeekends = m_DailyExceptions == kIncludeWeekdays;
					boolean bLeapDay = false;
					//	Make sure that events that occur on February 29 stay
					//	occuring on February 29, and fall back to February 28
					//	in years that do not have a February 29
					if ( (dtRec.GetMonth() == 1) && ( dtRec.GetDay() == 29)  ) {
						bLeapDay = true;
					}
					boolean bValid = true;
					m_nMovedBack = 0;
					bValid = CheckAgainstExceptions(occStart,timeZone,bIgnoreExceptions);
					// Steps whole intervals of years from the event start until an occurrence ends
					// after the window start and does not fall on an exception date. The first
					// occurrence is returned as it is if it already qualifies.
					while (occEnd <= startWithin || !bValid) {
						// Undoes the previous weekend move-back before adding years, so a rule on
						// Saturday the 10th returns to the 10th rather than to Friday the 9th.
						dtRec.AddDays(m_nMovedBack);
						dtRec.AddYears(m_Frequency);
						// In a common year a February 29 start is expected to land on the 28th;
						// when a leap year comes round again, this restores the 29th.
						if (bLeapDay && IsLeapYear(dtRec.GetYear()) && (dtRec.GetDay() == 28))
							dtRec.AddDays(1);
						// Saturday (DOW 7) moves back one day and Sunday (DOW 1) back two, both
						// landing on Friday.
						if ( bExcludeWeekends ) {
							if (  (dtRec.GetDOW() == 7)  ) {
								m_nMovedBack = 1;
								dtRec.AddDays(-1);
							} else if (  (dtRec.GetDOW() == 1)  ) {
								m_nMovedBack = 2;
								dtRec.AddDays(-2);
							} else {
								m_nMovedBack = 0;
							}
						}
						occStart = dtRec.GetSeconds();
						occEnd = occStart + eventLength;
						bValid = CheckAgainstExceptions(occStart,timeZone,bIgnoreExceptions);
					}
					result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
				} else {
					result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
				}
			} else if (m_HowOften == kEveryMonth) {
				// A monthly rule with no month-day bits yields only the first occurrence.
				if (m_MonthlyExceptions == 0) {
					result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
				} else {
					if (m_Frequency > 0) {
						DateTimeRec theDateRec = new DateTimeRec(eventStart,timeZone);
						boolean bValid = true;
						bValid = CheckAgainstExceptions(occStart, timeZone,bIgnoreExceptions);
						
						// Each step jumps to the first of the month that lies interval months
						// ahead. It then scans forward to the day matching the weekday and week
						// masks or, when either of those is empty, the day-of-month mask.
						while (occEnd <= startWithin || !bValid) {
							theDateRec.SetDay(1);

							theDateRec.AddMonths(m_Frequency);
							
							occStart = theDateRec.GetSeconds();
							occEnd = occStart + eventLength;
							
							if (m_DailyExceptions != 0 && m_WeeklyExceptions != 0) {
								occStart = LocateValidDay(occStart, timeZone);
							} else {
								occStart = LocateValidDate(occStart, timeZone);
							}
							occEnd = occStart + eventLength;
							
							bValid = CheckAgainstExceptions(occStart,timeZone,bIgnoreExceptions);
						}
					} else {
						// Interval 0 or less: the search starts from the window's first day rather
						// than stepping from the event start, then scans forward to a matching
						// month day.
						eventStartTime = GetLocalStartTime(eventStart,timeZone);
						DateTimeRec eventStartRec = new DateTimeRec(eventStart,timeZone);
						DateTimeRec eventEndRec = new DateTimeRec(eventEnd, timeZone);
						//
						// If this is a single day event, we have to very slightly different things
						if ( eventStartRec.GetDateOnly() == eventEndRec.GetDateOnly() ) {
							// This is a single day event
							occStart = TruncToLocalDayBegin(startWithin, timeZone) + eventStartTime;
						} else if ( eventEndRec.GetDateOnly() - eventStartRec.GetDateOnly() > 24*60*60 ) {
							// this is a multi day event (longer than 24 hours)
							DateTimeRec startWithinRec = new DateTimeRec(startWithin,timeZone);
							if ( startWithinRec.GetDateOnly() > eventStartRec.GetDateOnly() ) {
								// If the search starts after the event's first day, back up by the event's span
								occStart = TruncToLocalDayBegin(startWithin, timeZone) - (eventEndRec.GetDateOnly() - eventStartRec.GetDateOnly()) + eventStartTime;
							} else {
								// else start on the search day
								occStart = TruncToLocalDayBegin(startWithin, timeZone)  + eventStartTime; 
							}
						} else {
							// this is an event that is under 24 hours but wraps around midnight, so
							// don't sutract off the length of the event but just back it up to the last day that would fit.
							occStart = TruncToLocalDayBegin(startWithin, timeZone) - 86400L + eventStartTime;
						}
						// The candidate is converted to GMT only after the local start time is
						// added, because TruncToLocalDayBegin returns a local value.
						occStart = OTPUtils.LocalToGMT(occStart, timeZone);
						occEnd = occStart + eventLength;
						
						DateRange oocRange = new DateRange(OTPUtils.DateFromClientTime(occStart),OTPUtils.DateFromClientTime(occEnd));
						DateRange evtWithinRange = new DateRange(OTPUtils.DateFromClientTime(startWithin), OTPUtils.DateFromClientTime(endWithin));
						
						DateTimeRec occDateRec = new DateTimeRec(occStart,timeZone);

						boolean bWithin;
						if (bStartingWithin)	
							bWithin = oocRange.StartTimeWithin(evtWithinRange);
						else
							bWithin = oocRange.TimesIntersect(evtWithinRange);
						
						// If the candidate on the window's first day misses the window, the next
						// day is tried. The candidate has not yet been checked against the month
						// mask at this point.
						if (!bWithin) {
							occDateRec.AddDays(1);
							occStart = occDateRec.GetSeconds();
							// For an event at 02:00 local, if a day step lands off 02:00 local,
							// the step is stretched by a further day less one hour.
							if ( eventStartTime == 7200 ) {
								if ( eventStartTime != GetLocalStartTime(occStart,timeZone) ) {
									occDateRec.AddDays(1);
									occDateRec.AddHours(-1);
									occStart = occDateRec.GetSeconds();
								}
							}
							occEnd = occStart + eventLength;
						}
						// Reset so that only the weekend move-back of the LocateValidDate call
						// below is recorded.
						m_nMovedBack = 0;
						occStart = LocateValidDate(occStart, timeZone);
						occEnd = occStart + eventLength;
						boolean bValid = CheckAgainstExceptions(occStart,timeZone,bIgnoreExceptions);
						// With weekday-only rules, LocateValidDate may move a weekend date back to
						// a Friday that lies before the window. Such a candidate is rejected here
						// so the loop moves on.
						if ( m_DailyExceptions == kIncludeWeekdays ) {
							//
							// We have to check here to handle 29/30/31 extra weekend days
							//
							if ( occEnd < startWithin ) {
								bValid = false;
							}
						}
			
						while (!bValid) {
							occDateRec = new DateTimeRec(occStart,timeZone);
							// Adds back any weekend move-back before stepping one day, so the scan
							// resumes after the real month day instead of finding it again.
							occDateRec.AddDays(m_nMovedBack);
							occDateRec.AddDays(1);
							
							occStart = occDateRec.GetSeconds();
							if ( eventStartTime == 7200 ) {
								if ( eventStartTime != GetLocalStartTime(occStart, timeZone) ) {
									occDateRec.AddDays(1);
									occDateRec.AddHours(-1);
									occStart = occDateRec.GetSeconds();
								}
							}
							occStart = LocateValidDate(occStart, timeZone);
							occEnd = occStart + eventLength;
							bValid = CheckAgainstExceptions(occStart,timeZone,bIgnoreExceptions);
							if ( m_DailyExceptions == kIncludeWeekdays ) {
								//
								// We have to check here to handle 29/30/31 extra weekend days
								//
								if ( occEnd < startWithin ) {
									bValid = false;
								}
							}
						} 
					}
					result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
				}
			} else if (m_HowOften == kEveryWeek) {
				// A weekly rule with an empty day or week mask yields only the first occurrence.
				if (m_DailyExceptions != 0 && m_WeeklyExceptions != 0) {
					int nFrequency = m_Frequency;

					if (m_Frequency == -1)
						nFrequency = 2;
					
					eventStartTime = GetLocalStartTime(eventStart, timeZone);
					// Weekly interval above 1: walk day by day from the event start, and on
					// leaving Saturday skip interval − 1 whole weeks. With interval 2, the walk
					// goes from Saturday to Sunday and then 7 days further, so only every second
					// week is visited.
					if (nFrequency > 1 && (m_DailyExceptions & kIncludeEveryDay) != 0) {
						DateTimeRec theDateRec = new DateTimeRec(occStart,timeZone);
						// DOW 1 to 7 maps to bit DOW − 1, so Sunday tests bit 0 (kIncludeSunday).
						int isDailyException = m_DailyExceptions & (1 << (theDateRec.GetDOW() - 1));
						boolean bValid = CheckAgainstExceptions(occStart,timeZone,bIgnoreExceptions);
						while (occEnd <= startWithin || isDailyException == 0 || !bValid) {
							if (theDateRec.GetDOW() == 7) {
								theDateRec.AddDays(1);
								// The same 02:00 adjustment as elsewhere, applied either once the
								// Sunday is reached, before the week skip, or after the skip.
								if ( eventStartTime == 7200 && eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(),timeZone) ) {
									theDateRec.AddDays(7*(nFrequency-1));
									theDateRec.AddHours(-1);
								} else {
									theDateRec.AddDays(7*(nFrequency-1));
									if ( eventStartTime == 7200 ) {
										if ( eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(),timeZone) ) {
											theDateRec.AddDays(1);
											theDateRec.AddHours(-1);
										}
									}
								}
								
							} else {
								theDateRec.AddDays(1);
								if ( eventStartTime == 7200 ) {
									if ( eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(),timeZone) ) {
										theDateRec.AddDays(1);
										theDateRec.AddHours(-1);
									}
								}
							}
							occStart = theDateRec.GetSeconds();
							occEnd = occStart + eventLength;
							isDailyException = m_DailyExceptions & (1 << (theDateRec.GetDOW() - 1));
							bValid = CheckAgainstExceptions(occStart,timeZone,bIgnoreExceptions);
						}
					} else {
						// Interval 0 or 1: jump to the window's first day and scan forward with
						// LocateValidDay, which also applies the week-of-month mask.
						DateTimeRec eventStartRec = new DateTimeRec(eventStart,timeZone);
						DateTimeRec eventEndRec = new DateTimeRec(eventEnd, timeZone);
						//
						// If this is a single day event, we have to very slightly different things
						if ( eventStartRec.GetDateOnly() == eventEndRec.GetDateOnly() ) {
							// This is a single day event
							occStart = TruncToLocalDayBegin(startWithin, timeZone) + eventStartTime;
						} else if ( eventEndRec.GetDateOnly() - eventStartRec.GetDateOnly() > 24*60*60 ) {
							// this is a multi day event (longer than 24 hours)
							DateTimeRec startWithinRec = new DateTimeRec(startWithin,timeZone);
							if ( startWithinRec.GetDateOnly() > eventStartRec.GetDateOnly() ) {
								// If the search starts after the event's first day, back up by the event's span
								occStart = TruncToLocalDayBegin(startWithin, timeZone) - (eventEndRec.GetDateOnly() - eventStartRec.GetDateOnly()) + eventStartTime;
							} else {
								// else start on the search day
								occStart = TruncToLocalDayBegin(startWithin, timeZone)  + eventStartTime; 
							}
						} else {
							// this is an event that is under 24 hours but wraps around midnight, so
							// don't sutract off the length of the event but just back it up to the last day that would fit.
							occStart = TruncToLocalDayBegin(startWithin, timeZone) - 86400L + eventStartTime;
						}
						occStart = OTPUtils.LocalToGMT(occStart, timeZone);						
						occEnd = occStart + eventLength;
						result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
						result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
						DateRange oocRange = new DateRange(OTPUtils.DateFromClientTime(occStart),OTPUtils.DateFromClientTime(occEnd));
						DateRange evtWithinRange = new DateRange(OTPUtils.DateFromClientTime(startWithin), OTPUtils.DateFromClientTime(endWithin));
						
						DateTimeRec occDateRec = new DateTimeRec(occStart,timeZone);

						boolean bWithin;
						if (bStartingWithin)	
							bWithin = oocRange.StartTimeWithin(evtWithinRange);
						else
							bWithin = oocRange.TimesIntersect(evtWithinRange);
						
						if (!bWithin) {
							occDateRec.AddDays(1);
							occStart = occDateRec.GetSeconds();
							if ( eventStartTime == 7200 ) {
								if ( eventStartTime != GetLocalStartTime(occStart,timeZone) ) {
									occDateRec.AddDays(1);
									occDateRec.AddHours(-1);
									occStart = occDateRec.GetSeconds();
								}
							}
							occEnd = occStart + eventLength;
						}
						occStart = LocateValidDay(occStart, timeZone);
						occEnd = occStart + eventLength;
						boolean bValid = CheckAgainstExceptions(occStart,timeZone,bIgnoreExceptions);

						while (!bValid) {
							occDateRec = new DateTimeRec(occStart,timeZone);

							occDateRec.AddDays(1);
							occStart = occDateRec.GetSeconds();
							if ( eventStartTime == 7200 ) {
								if ( eventStartTime != GetLocalStartTime(occStart,timeZone) ) {
									occDateRec.AddDays(1);
									occDateRec.AddHours(-1);
									occStart = occDateRec.GetSeconds();
								}
							}
							occStart = LocateValidDay(occStart, timeZone);
							occEnd = occStart + eventLength;
							bValid = CheckAgainstExceptions(occStart,timeZone,bIgnoreExceptions);
						} 
					}
					result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
				} else {
					result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
				}	
			} else {
				// Every-day rules, like any unknown kind, need both masks set; otherwise only the
				// first occurrence is returned.
				if (m_DailyExceptions != 0 && m_WeeklyExceptions != 0) {
					
					boolean bExcludeWeekends = m_DailyExceptions == kIncludeWeekdays;
					int nFrequency = m_Frequency;
		
					if (m_Frequency == -1)
						nFrequency = 2;
	
					// Every weekday with interval 1 is sent through the scanning path, where
					// LocateValidDay skips weekends using the day mask.
					if ( (m_Frequency == 1) && (bExcludeWeekends) )
						nFrequency = 0;

					eventStartTime = GetLocalStartTime(eventStart,timeZone);
					// Interval 0 or 1: start on the window's first day. Unlike the weekly path
					// there is no multi-day case, so any event that ends on a later date backs up
					// exactly one day.
					if ( nFrequency <= 1 ) {
						DateTimeRec eventStartRec = new DateTimeRec(eventStart,timeZone);
						DateTimeRec eventEndRec = new DateTimeRec(eventEnd, timeZone);
						//
						// If this is a single day event, we have to very slightly different things
						if ( eventStartRec.GetDateOnly() == eventEndRec.GetDateOnly() ) {
							// This is a single day event
							occStart = TruncToLocalDayBegin(startWithin, timeZone) + eventStartTime;
						} else {
							// this is an event that is under 24 hours but wraps around midnight, so
							// don't sutract off the length of the event but just back it up to the last day that would fit.
							occStart = TruncToLocalDayBegin(startWithin, timeZone) - 86400L + eventStartTime;
						}
						occStart = OTPUtils.LocalToGMT(occStart, timeZone);						
						occEnd = occStart + eventLength;
						result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
						result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
						DateRange oocRange = new DateRange(OTPUtils.DateFromClientTime(occStart),OTPUtils.DateFromClientTime(occEnd));
						DateRange evtWithinRange = new DateRange(OTPUtils.DateFromClientTime(startWithin), OTPUtils.DateFromClientTime(endWithin));
						
						DateTimeRec occDateRec = new DateTimeRec(occStart,timeZone);

						boolean bWithin;
						if (bStartingWithin)	
							bWithin = oocRange.StartTimeWithin(evtWithinRange);
						else
							bWithin = oocRange.TimesIntersect(evtWithinRange);
						
						if (!bWithin) {
							occDateRec.AddDays(1);
							occStart = occDateRec.GetSeconds();
							if ( eventStartTime == 7200 ) {
								if ( eventStartTime != GetLocalStartTime(occStart,timeZone) ) {
									occDateRec.AddDays(1);
									occDateRec.AddHours(-1);
									occStart = occDateRec.GetSeconds();
								}
							}
							occEnd = occStart + eventLength;
						}
						occStart = LocateValidDay(occStart, timeZone);
						occEnd = occStart + eventLength;
						boolean bValid = CheckAgainstExceptions(occStart,timeZone,bIgnoreExceptions);

						while (!bValid) {
							occDateRec = new DateTimeRec(occStart,timeZone);

							occDateRec.AddDays(1);
							occStart = occDateRec.GetSeconds();
							if ( eventStartTime == 7200 ) {
								if ( eventStartTime != GetLocalStartTime(occStart,timeZone) ) {
									occDateRec.AddDays(1);
									occDateRec.AddHours(-1);
									occStart = occDateRec.GetSeconds();
								}
							}
							occStart = LocateValidDay(occStart, timeZone);
							occEnd = occStart + eventLength;
							bValid = CheckAgainstExceptions(occStart,timeZone,bIgnoreExceptions);
						} 
					} else {
						DateTimeRec theDateRec = new DateTimeRec(occStart,timeZone);
						boolean bValid = CheckAgainstExceptions(occStart,timeZone,bIgnoreExceptions);
						int nDaysIncrement;
						// Interval above 1: step interval counted days at a time from the event
						// start. With weekday-only rules, weekend days are passed over without
						// being counted: every 2 weekdays from Thursday goes to Friday (1), skips
						// Saturday and Sunday, and stops on Monday (2).
						while (occEnd <= startWithin || !bValid) {
							nDaysIncrement = nFrequency;
							while (nDaysIncrement > 0) {
								theDateRec.AddDays(1);
								// The condition reduces to: a weekday-only rule and a day that is
								// Saturday or Sunday.
								if ( bExcludeWeekends &&                // is it OK to count the day we just found
										!(bExcludeWeekends
												&& (theDateRec.GetDOW() >= 2 )
												&& (theDateRec.GetDOW() <= 6 ) )      // no, not a valid day
								) {
									// do nothing
								} else {
									nDaysIncrement--;
								}
								if ( eventStartTime == 7200 ) {
									if ( eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(),timeZone) ) {
										theDateRec.AddDays(1);
										theDateRec.AddHours(-1);
										if ( bExcludeWeekends &&                // is it OK to count the day we just found
												!(bExcludeWeekends
														&& (theDateRec.GetDOW() >= 2 )
														&& (theDateRec.GetDOW() <= 6 ) ) ) {    // no, not a valid day
											// do nothing
										} else
											nDaysIncrement--;
									}
								}
							}
							occStart = theDateRec.GetSeconds();
							occEnd = occStart + eventLength;
						
							bValid = CheckAgainstExceptions(occStart,timeZone,bIgnoreExceptions);
						}
					}
					result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
				} else {
					result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
				}	
			}
			// Final test on whatever candidate the branch produced. A candidate past the window,
			// for example beyond the cut repeat end, gives an empty result.
			DateRange oocRange = new DateRange(OTPUtils.DateFromClientTime(occStart),OTPUtils.DateFromClientTime(occEnd));
			DateRange evtWithinRange = new DateRange(OTPUtils.DateFromClientTime(startWithin), OTPUtils.DateFromClientTime(endWithin));
			if (bStartingWithin)
				doIntersect = oocRange.StartTimeWithin(evtWithinRange);
			else
				doIntersect = oocRange.TimesIntersect(evtWithinRange);
		}
		if (!doIntersect) {
			result = new EventOccurance(); // empty
		}

		return result;
	}
	
	/**
	 * Moves occStart forward, keeping its time of day, to the first day whose weekday bit and
	 * week-of-month bit are both set. It is returned unchanged if either mask is empty.
	 */
	public long LocateValidDay(long occStart, TimeZone timeZone)
	{
		long newOccStart = occStart;
		
		long eventStartTime = GetLocalStartTime(occStart,timeZone);
		
		if ((m_DailyExceptions & kIncludeEveryDay) == 0 || (m_WeeklyExceptions & kIncludeAllWeeks) == 0)
			return newOccStart;
		
		DateTimeRec dtRec;
		boolean keepChecking;
		// First moves to an allowed weekday; this is skipped when every weekday is allowed.
		if (m_DailyExceptions != kIncludeEveryDay) {
			dtRec = new DateTimeRec(newOccStart,timeZone);
			int isDailyException = m_DailyExceptions & (1 << (dtRec.GetDOW() - 1));
			while ( isDailyException == 0 ) {
				dtRec.AddDays(1);
				if ( eventStartTime == 7200 ) {
					if ( eventStartTime != GetLocalStartTime(dtRec.GetSeconds(),timeZone) ) {
						dtRec.AddDays(1);
						dtRec.AddHours(-1);
					}
				}
				isDailyException = m_DailyExceptions & (1 << (dtRec.GetDOW() - 1));
			}
			newOccStart = dtRec.GetSeconds();
		}
		if (m_WeeklyExceptions != kIncludeAllWeeks) {
			long theWX = m_WeeklyExceptions;
			// check for fifth week in a four week month
			boolean checkLastWeek = (theWX & kIncludeWeekFive) != 0 && (theWX & kIncludeWeekFour) == 0;
			keepChecking = true;
			dtRec = new DateTimeRec(newOccStart,timeZone);
			while ( keepChecking ) {
				// Week index 0 to 4 from the day of month: the 22nd gives (22 − 1) / 7 = 3, which
				// is week four.
				long whichWeek = (dtRec.GetDay() - 1) / 7;
				theWX = m_WeeklyExceptions;
				// a late day in the fourth week counts as the last week: after the 24th,
				// after the 23rd in 30-day months, after the 21st in February
				long month = dtRec.GetMonth();
				// Month is zero-based here: 1 is February, and 3, 5, 8 and 10 are the 30-day
				// months. Each cut-off is the first day whose date a week later runs past the
				// month end, for example 24 + 7 = 31 > 30.
				if (checkLastWeek && whichWeek == 3 && (dtRec.GetDay() > 24 ||
						(month == 3 || month == 5 || month == 8 || month == 10) && dtRec.GetDay() > 23 ||
						(month == 1 && dtRec.GetDay() > 21))) {
					theWX |= kIncludeWeekFour;
				}
				keepChecking = (theWX & (1 << whichWeek)) == 0;
				// After a rejected day, steps one day and then on to the next allowed weekday, so
				// the week test only sees days that pass the weekday mask.
				if ( keepChecking ) {
					dtRec.AddDays(1);
					if ( eventStartTime == 7200 ) {
						if ( eventStartTime != GetLocalStartTime(dtRec.GetSeconds(),timeZone) ) {
							dtRec.AddDays(1);
							dtRec.AddHours(-1);
						}
					}
					int isDailyException = m_DailyExceptions & (1 << (dtRec.GetDOW() - 1));
					while ( isDailyException == 0 ) {
						dtRec.AddDays(1);
						if ( eventStartTime == 7200 ) {
							if ( eventStartTime != GetLocalStartTime(dtRec.GetSeconds(),timeZone) ) {
								dtRec.AddDays(1);
								dtRec.AddHours(-1);
							}
						}
						isDailyException = m_DailyExceptions & (1 << (dtRec.GetDOW() - 1));
					}
				}
			}
			newOccStart = dtRec.GetSeconds();
		}

		return newOccStart;
	}
	
	/**
	 * Moves occStart forward, keeping its time of day, to the first day whose bit is set in the
	 * day-of-month mask. With weekday-only rules, a result on a weekend is moved back to Friday
	 * and m_nMovedBack records by how many days. An empty mask leaves the date where it is.
	 */
	public long LocateValidDate(long occStart, TimeZone timeZone)
	{
		// Bits 27 to 30 are days 28 to 31, following bit = day − 1.
		boolean bDay28 = (m_MonthlyExceptions & (long)0x08000000) != 0;
		boolean bDay29 = (m_MonthlyExceptions & (long)0x10000000) != 0;
		boolean bDay30 = (m_MonthlyExceptions & (long)0x20000000) != 0;
		boolean bDay31 = (m_MonthlyExceptions & (long)0x40000000) != 0;

		DateTimeRec theDateRec = new DateTimeRec(occStart,timeZone);
		boolean bLeapYear = IsLeapYear(theDateRec.GetYear());
		long eventStartTime = GetLocalStartTime(occStart,timeZone);
		long newOccStart = occStart;
		
		boolean bExcludeWeekends = m_DailyExceptions == kIncludeWeekdays;
	
		boolean bHasMonthDays = (m_MonthlyExceptions & 0x7FFFFFFF) != 0;
		int isMonthlyException = m_MonthlyExceptions & (1 << (theDateRec.GetDay() - 1));
		while (isMonthlyException == 0 && bHasMonthDays) {
			bLeapYear = IsLeapYear(theDateRec.GetYear());
			long month = theDateRec.GetMonth();

			// Short-month fallback: when a rule names a day the month lacks, and the mask does not
			// also name the month's real last day, the scan stops on that last day. With only the
			// 31st selected, a scan from April 20 stops on April 30; with only the 30th selected
			// in a common year, it stops on February 28.
			if (	((bDay29 || bDay30 || bDay31) && !bDay28 && (month == 1) && theDateRec.GetDay() == 28 && !bLeapYear) ||
					(( bDay30 || bDay31 ) && !bDay29 && (month == 1) && theDateRec.GetDay() == 29 ) ||
					(( bDay31 ) && !bDay30 && ((month == 3) || (month == 5) || (month == 8) || (month == 10) ) && theDateRec.GetDay() == 30 ) ) {
				break;
			}
			theDateRec.AddDays(1);
			if ( eventStartTime == 7200 ) {
				if ( eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(),timeZone) ) {
					theDateRec.AddDays(1);
					theDateRec.AddHours(-1);
				}
			}
			isMonthlyException = m_MonthlyExceptions & (1 << (theDateRec.GetDay() - 1));
		}
		// Reset here, so the value reflects only this call's own move-back.
		m_nMovedBack = 0;
		if ( bExcludeWeekends ) {
			//	Back up to Friday if the date falls on a weekend
			if (  (theDateRec.GetDOW() == 7)  ) {
				theDateRec.AddDays(-1);
				m_nMovedBack = 1;
			} else if (  (theDateRec.GetDOW() == 1)  ) {
				theDateRec.AddDays(-2);
				m_nMovedBack = 2;
			}
		}
		newOccStart = theDateRec.GetSeconds();
	
		return newOccStart;
	}
	
	/**
	 * Gregorian rule: divisible by 4, except century years, which must be divisible by 400. So
	 * 1900 is not a leap year and 2000 is.
	 */
	public boolean IsLeapYear(long ulYear)
	{
		boolean bRet = false;
		
		if ( ulYear % 4 == 0 ) {
			if ( ulYear % 100 == 0 ) {
				if ( ulYear % 400 == 0 )
					bRet = true;
			} else
				bRet = true;
		}
		
	    return bRet;
	}
	
	/**
	 * True unless an exception date falls on the same local calendar day as occStart in timeZone;
	 * the exception's own time is ignored. An empty list, or bIgnoreExceptions, always gives true.
	 */
	public boolean CheckAgainstExceptions(long occStart, TimeZone timeZone, boolean bIgnoreExceptions)
	{
	    boolean bOK = true;
	    DateTimeRec occurDate = new DateTimeRec(occStart, timeZone);
	
	    if (  (m_exceptions.size() > 0) && !bIgnoreExceptions  ) {
	        Enumeration<Date> e = m_exceptions.elements();
	        while ( e.hasMoreElements() && bOK ) {
	            Date except = (Date) e.nextElement();
	            DateTimeRec exceptDate = new DateTimeRec(OTPUtils.LongClientTimeFromDate(except),timeZone);
	            if (  (occurDate.GetDay() == exceptDate.GetDay()) && (occurDate.GetMonth() == exceptDate.GetMonth())  && (occurDate.GetYear() == exceptDate.GetYear())  ) {
	                bOK = false;
	            }
	        }
	    }
	
	    return bOK;
	}

	public boolean DoesRepeat()
	{
		if (m_HowOften != 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns false for these combinations: daily or monthly with interval 0 or a weekday-only
	 * mask, weekly with interval 0 and a partial week-of-month mask, and yearly with an interval
	 * over 1 or a weekday-only mask. All other rules, non-repeating ones included, give true.
	 */
	public boolean DoesMapToBB()
	{
		boolean bRet = true;
		
		switch( m_HowOften ) {
			case kEveryDay :
				if ( (m_Frequency == 0) || (m_DailyExceptions == kIncludeWeekdays) )
					bRet = false;
				break;
			case kEveryWeek :
				if ( (m_Frequency == 0) && (m_WeeklyExceptions != kIncludeAllWeeks) )
					bRet = false;
				break;
			case kEveryMonth :
				if ( (m_Frequency == 0) || (m_DailyExceptions == kIncludeWeekdays) )
					bRet = false;
				break;
			case kEveryYear :
				if ( (m_Frequency > 1) || (m_DailyExceptions == kIncludeWeekdays) )
					bRet = false;
				break;
		}
		
		return bRet;
	}

	/**
	 * Builds an English phrase such as "Repeat Monday, Wednesday every other week until …"
	 * (weekly, interval -1, day mask 10), with the end date formatted in tz. A non-repeating rule
	 * gives an empty string.
	 */
	public String GetSummaryText(TimeZone tz)
	{
		StringBuffer text = new StringBuffer();
		
		if (DoesRepeat()) {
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
				int i;
				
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
	
				// When the interval is nonzero, the weekday-of-month form uses only the first set
				// week bit and the first set day bit: week mask 2 with day mask 4 gives "2nd
				// Tuesday of the month".
				if (m_Frequency != 0 && m_WeeklyExceptions != 0 && m_DailyExceptions != 0)
				{
					String day = "";
					String week = "";
					for (i = 0; i < 6; i++)
					{
						if ((m_WeeklyExceptions & (1 << i)) != 0)
						{
							week = DayCountString(i);
							break;
						}
					}
					for (i = 0; i < 7; i++)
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
				else
				{
					boolean addSepStr = false;
		
					// Otherwise every selected month day is listed as an ordinal: mask 5 gives
					// "1st, 3rd".
					for (i = 0; i < 31; i++)
					{
						if ((m_MonthlyExceptions & (1L << i)) != 0)
						{
							if (addSepStr)
								text.append(sepStr);
								
							addSepStr = true;
								
							String date = DateString(i);
							text.append(date);
						}
					}
				}
				text.append(" ");
			}
			else if (m_HowOften == kEveryWeek)
			{
				String sepStr = new String(", ");
				boolean addSepStr = false;
				// Interval 0 with a partial week mask reads as weeks of the month, for example
				// "every 1st, 3rd Monday of the month".
				if ((m_Frequency == 0) && (m_WeeklyExceptions != kIncludeAllWeeks))
				{
					text.append("every ");
					for (int i = 0; i < 6; i++)
					{
						if ((m_WeeklyExceptions & (1 << i)) != 0)
						{
							if (addSepStr)
								text.append(sepStr);
							addSepStr = true;
							String whichWeekStr = DayCountString(i);
							text.append(whichWeekStr);
						}
					}
					text.append(" ");
					text.append(EnumerateDays());
				}
				else if (m_DailyExceptions == kIncludeEveryDay)
				{
					text.append("every day ");
				}
				else if (m_DailyExceptions == kIncludeWeekdays)
				{
					text.append("every weekday ");	
				}
				else if (m_DailyExceptions == kIncludeWeekends)
				{
					text.append("every weekend ");	
				}
				else
				{
					// "every" is added only for interval 1, or for interval 0 with all weeks
					// selected; other intervals get their own wording below.
					if ( (m_Frequency == 1) || ((m_Frequency == 0) && (m_WeeklyExceptions == kIncludeAllWeeks) ) )
						text.append("every ");
	
					text.append(EnumerateDays());
				}
	
				if (m_Frequency == 0)
				{
					if (m_WeeklyExceptions != kIncludeAllWeeks)
						text.append("of the month ");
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
				// For the every-day kind, interval 0 means weekdays, -1 means every other day, and
				// larger values are written as a count.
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
						text.append(Integer.toString(m_Frequency));
					
					if (m_DailyExceptions == kIncludeWeekdays)
					{
						if (m_Frequency > 1)
							text.append(" weekdays ");
						else
							text.append(" weekday ");
					}
					else
					{
						if (m_Frequency > 1)
					    	text.append(" days ");
					    else
					    	text.append(" day ");
					}
				}
			}
			
			SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("MMM dd, yyyy");
			dateOnlyFormat.setTimeZone(tz);
			String dateStr = dateOnlyFormat.format(m_RepeatUntil);
			
			text.append("until ");
			text.append(dateStr);
		}
		
		return text.toString();
	}

	/**
	 * Turns a zero-based day index into an ordinal. 0 gives "1st", 21 gives "22nd", and 11 gives
	 * "12th", because any two-digit number starting with 1 takes "th".
	 */
	public String DateString(int nDay)
	{
		String dateStr;
		String day = Integer.toString(nDay + 1);
		
		int numDigits = day.length();
		char lastChar = day.charAt(numDigits - 1);
		char firstChar = day.charAt(0);
		
		if (numDigits > 1 && firstChar == '1') {
			dateStr = day + "th";
		} else if (lastChar == '1') {
			dateStr = day + "st";
		} else if (lastChar == '2') {
			dateStr = day + "nd";
		} else if (lastChar == '3') {
			dateStr = day + "rd";
		} else {
			dateStr = day + "th";
		}
		
		return dateStr;
	}
	
	/**
	 * Zero-based week index to ordinal; indexes above 5 throw ArrayIndexOutOfBoundsException.
	 */
	public String DayCountString(int nWeekOfMonth)
	{
		String [] weeks = { "1st", "2nd", "3rd", "4th", "5th", "6th" };
		
		return weeks[nWeekOfMonth];
	}

	/**
	 * Zero-based and Sunday first, matching the bit order of m_DailyExceptions; indexes above 6
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public String DayOfWeekString(int nDayOfWeek)
	{
		String [] days = {	"Sunday", "Monday", "Tuesday", "Wednesday", 
		"Thursday", "Friday", "Saturday"
		};
		
		return days[nDayOfWeek];
	}

	/**
	 * Comma-separated names of the selected days in Sunday-first order, with a trailing space:
	 * mask 65 gives "Sunday, Saturday ".
	 */
	public String EnumerateDays()
	{
	  String days = "";
	  boolean addSepStr = false;
	  String sepStr = new String(", ");
	  String dayOfWeek;
	
	  for (int i = 0; i < 7; i++)
	  	{
	    if ((m_DailyExceptions & (1 << i)) != 0)
	    {
	      if (addSepStr)
	        days += sepStr;
	      addSepStr = true;
	      dayOfWeek = DayOfWeekString(i);
	      days+=dayOfWeek;
	    }
	  }
	   days+=" ";
	
		return days;
	}

	/**
	 * Tab-separated line: the summary in the server zone, the kind, the end date in Date.toString
	 * form, then the day, month-day and week masks. The interval and exceptions are not included.
	 */
	public String GetWithTabs()
	{
		StringBuffer exportBuf = new StringBuffer();
		exportBuf.append(GetSummaryText(OTPServer.GetServer().GetTimeZone()));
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

	public Date GetRepeatUntil()
	{
		return m_RepeatUntil;
	}
	
	/**
	 * Writes each exception as a child element named recurexcept0, recurexcept1 and so on, with a
	 * date attribute. The XML reader stops at the first missing index, so the numbering must stay
	 * unbroken from 0.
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
		Enumeration<Date> ne = m_exceptions.elements();
		while (ne.hasMoreElements())
		{
			Date exception = (Date) ne.nextElement();
			Element exceptElement = intoElement.GetElement().getOwnerDocument().createElement("recurexcept" + exceptionIndex);
			XMLElement recurExceptElement = new XMLElement(exceptElement);
			recurExceptElement.SetAttribute("date", exception);
			intoElement.GetElement().appendChild(exceptElement);
			exceptionIndex++;
		}

		intoElement.SetAttribute("reftimezone", m_refTimeZone);
	}

	/**
	 * Writes the rule together with a summary attribute; exceptions and the reference zone are not
	 * written. Dates use dateFormat, and the summary uses its time zone.
	 */
	public void GetRecurringContents(Element intoElement, SimpleDateFormat dateFormat)
	{
		intoElement.setAttribute("howoften", Short.toString(m_HowOften));
		intoElement.setAttribute("repeatuntil", dateFormat.format(m_RepeatUntil));
		intoElement.setAttribute("daily", Integer.toString(m_DailyExceptions));
		intoElement.setAttribute("monthly", Integer.toString(m_MonthlyExceptions));
		intoElement.setAttribute("weekly", Integer.toString(m_WeeklyExceptions));
		intoElement.setAttribute("frequency", Integer.toString(m_Frequency));
		intoElement.setAttribute("summary", GetSummaryText(dateFormat.getTimeZone()));
	}
	
	/**
	 * Reads columns 22 to 28 in this order: kind, end in milliseconds, day mask, week mask,
	 * month-day mask, interval, zone ID. The week mask comes before the month-day mask. For
	 * repeating rules it then loads the event's exception dates from recurexceptions; a failure
	 * there is printed and leaves the list with whatever was read so far.
	 */
	public void SetContents(String eventid, ResultSet rs) throws SQLException {
		m_HowOften = rs.getShort(22);
		m_RepeatUntil = new Date(rs.getLong(23));
		m_DailyExceptions = rs.getInt(24);
		m_WeeklyExceptions = rs.getInt(25);
		m_MonthlyExceptions = rs.getInt(26);
		m_Frequency = rs.getInt(27);
		m_refTimeZone = OTPSQLMgr.getString(rs,28);
		m_exceptions = new Vector<Date>();
		if ( m_HowOften != 0 ) {
			try {
				PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement("select exceptDate from recurexceptions where eventid = ?");
				stmt.setString(1, eventid);
				if (stmt.execute()) {
					ResultSet rs2 = stmt.getResultSet();
					while ( rs2.next() ) {
						long datetime = rs2.getLong(1);
						Date exceptDate = new Date(datetime);
						m_exceptions.add(exceptDate);
					}
					rs2.close();
					rs2 = null;
				}
				stmt.close();
				stmt = null;
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Like SetContents but on columns 5 to 11. For non-repeating rules only the kind is changed,
	 * and the other fields keep their earlier values.
	 */
	public void SetSummaryContents(String eventid, ResultSet rs) throws SQLException {
		m_HowOften = rs.getShort(5);
		if ( m_HowOften != 0 ) {
			m_RepeatUntil = new Date(rs.getLong(6));
			m_DailyExceptions = rs.getInt(7);
			m_WeeklyExceptions = rs.getInt(8);
			m_MonthlyExceptions = rs.getInt(9);
			m_Frequency = rs.getInt(10);
			m_refTimeZone = OTPSQLMgr.getString(rs,11);
			m_exceptions = new Vector<Date>();
			try {
				PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement("select exceptDate from recurexceptions where eventid = ?");
				stmt.setString(1, eventid);
				if (stmt.execute()) {
					ResultSet rs2 = stmt.getResultSet();
					while ( rs2.next() ) {
						long datetime = rs2.getLong(1);
						Date exceptDate = new Date(datetime);
						m_exceptions.add(exceptDate);
					}
					rs2.close();
					rs2 = null;
				}
				stmt.close();
				stmt = null;
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the attributes written by GetRecurringContents(XMLElement). The date format depends on
	 * ndbVersion: the old short format below 3, short date and time below 8, medium date and short
	 * time below 11, and otherwise a format set from the zone alone. Each exception element gets
	 * the same choice.
	 */
	public void SetRecurringContents(XMLElement fromElement, String localeName, String timeZoneName, int ndbVersion)
	{
		if (ndbVersion < 3) {
			fromElement.SetOldDateFormat(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, localeName, timeZoneName);
		} else if (ndbVersion < 8) {
			fromElement.SetDateFormat(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, localeName, timeZoneName);
		} else if (ndbVersion < 11) {
			fromElement.SetDateFormat(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT, localeName, timeZoneName);
		} else {
			fromElement.SetDateFormat(timeZoneName);
		}
		
		m_HowOften = fromElement.GetAttributeAsShort("howoften");
		m_RepeatUntil = fromElement.GetAttributeAsDate("repeatuntil");
		m_DailyExceptions = fromElement.GetAttributeAsInteger("daily");
		m_MonthlyExceptions = fromElement.GetAttributeAsInteger("monthly");
		m_WeeklyExceptions = fromElement.GetAttributeAsInteger("weekly");
		m_Frequency = fromElement.GetAttributeAsInteger("frequency");

		m_exceptions = new Vector<Date>();
		
		int exceptionIndex = 0;
		boolean moreExceptions = true;
		// Exception elements are fetched as recurexcept0, recurexcept1 and so on until one is
		// missing.
		while (moreExceptions)
		{
			Element exceptionElement = (Element) 
				fromElement.GetElement().getElementsByTagName("recurexcept" + exceptionIndex).item(0);
			if (exceptionElement == null)
			{
				moreExceptions = false;
				continue;
			}
			
			XMLElement exceptElement = new XMLElement(exceptionElement);
			if (ndbVersion < 3) {
				exceptElement.SetOldDateFormat(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, localeName, timeZoneName);
			} else if (ndbVersion < 8) {
				exceptElement.SetDateFormat(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, localeName, timeZoneName);
			} else if (ndbVersion < 11) {
				exceptElement.SetDateFormat(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT, localeName, timeZoneName);
			} else {
				exceptElement.SetDateFormat(timeZoneName);
			}
			
			Date except = exceptElement.GetAttributeAsDate("date");
			// Dates at or before the epoch, and repeated dates, are skipped.
			if (except.getTime() > 0 && !m_exceptions.contains(except))
				m_exceptions.addElement(except);
			exceptionIndex++;
		}
		
		// An empty attribute keeps the current reference zone.
		String refTimeZone = fromElement.GetAttribute("reftimezone");
		if (refTimeZone.length() > 0)
			m_refTimeZone = refTimeZone;
	}

	/**
	 * Builds the rule from a sync appointment Record. A "None" repeat sets only the kind and
	 * returns. With no end, the rule runs 5 years from startDate for yearly repeats and 1 year
	 * otherwise. A given end or exception date takes the hour and minute of the record's begin
	 * time, and palmOffset milliseconds are added.
	 */
	public void SetRecurringContents(Date startDate, Record palmRecord, long palmOffset)
	{
		if (palmRecord.repeatType == repeat.None)
		{
			m_HowOften = kDontRepeat;
			return;
		}
	
		Calendar cal = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		cal.setTime(startDate);
	
		
		long newEnd = 0;
		
		m_Frequency = palmRecord.repeatFrequency;

		if (palmRecord.repeatEnd == null)
		{
			if (palmRecord.repeatType == repeat.Yearly)
				cal.add(Calendar.YEAR, 5);
			else
				cal.add(Calendar.YEAR, 1);
			newEnd = cal.getTime().getTime();
		}
		else
		{
			Calendar palmCalRepeatEnd = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			Calendar palmCalStart = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			palmCalRepeatEnd.setTime(palmRecord.repeatEnd);
			palmCalStart.setTime(palmRecord.begin);
			
			palmCalRepeatEnd.set(Calendar.HOUR_OF_DAY, palmCalStart.get(Calendar.HOUR_OF_DAY));
			palmCalRepeatEnd.set(Calendar.MINUTE, palmCalStart.get(Calendar.MINUTE));

			newEnd = new Date(palmCalRepeatEnd.getTime().getTime() + palmOffset).getTime();
		}

		// The existing Date object is updated in place.
		m_RepeatUntil.setTime(newEnd);
		
		m_exceptions = new Vector<Date>();
		if (palmRecord.exceptions != null)
		{
			Calendar palmCalStart = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			Calendar palmCalExcept = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			palmCalStart.setTime(palmRecord.begin);
			
			for (int i = 0; i < palmRecord.exceptions.length; i++)
			{
				Date except = palmRecord.exceptions[i];
				palmCalExcept.setTime(except);
				palmCalExcept.set(Calendar.HOUR_OF_DAY, palmCalStart.get(Calendar.HOUR_OF_DAY));
				palmCalExcept.set(Calendar.MINUTE, palmCalStart.get(Calendar.MINUTE));
	
				newEnd = new Date(palmCalExcept.getTime().getTime() + palmOffset).getTime();

				// The record's own exception Date is changed in place and then stored in the list.
				except.setTime(newEnd);
				m_exceptions.add(except);
			}
		}
		
		if (palmRecord.repeatType == repeat.Yearly)
		{
			m_HowOften = kEveryYear;
			m_DailyExceptions = kIncludeEveryDay;
		}
		else if (palmRecord.repeatType == repeat.MonthlyByDay)
		{
			m_HowOften = kEveryMonth;
			
			// repeatDay packs week and weekday as week × 7 + day: 9 gives week index 1 (mask 2)
			// and day 2, Tuesday (mask 4).
			int nWeek = palmRecord.repeatDay / 7;
			int nDayOfWeek = palmRecord.repeatDay % 7;
	
			m_WeeklyExceptions  = 1 << nWeek;
			m_DailyExceptions = 1 << nDayOfWeek;
	
			// The start's day of month is kept in the month-day mask as well.
			m_MonthlyExceptions = 1 << (cal.get(Calendar.DAY_OF_MONTH) - 1);
		}
		else if (palmRecord.repeatType == repeat.MonthlyByDate)
		{
			m_HowOften = kEveryMonth;
			m_DailyExceptions = 0;
			m_WeeklyExceptions = 0;
			m_MonthlyExceptions = 1 << (cal.get(Calendar.DAY_OF_MONTH) - 1);
		}
		else if (palmRecord.repeatType == repeat.Weekly)
		{
			m_HowOften = kEveryWeek;
			m_WeeklyExceptions = kIncludeAllWeeks;
			m_DailyExceptions = 0;
	
			for (int i = 0; i < 7; i++)		// repeatWeekdays: weekday 0 (Sunday) to 6 (Saturday)
				if (palmRecord.repeatWeekdays[i])
					m_DailyExceptions |= 1 << i;		// m_DailyExceptions: weekday 0 (Sunday) to 6 (Saturday)
		}
		else
		{
			m_HowOften = kEveryDay;
			m_DailyExceptions = kIncludeEveryDay;
			m_WeeklyExceptions = kIncludeAllWeeks;
		}
	}
	
	/**
	 * Brings a rule stored under an older database version up to date. Returns true if the kind,
	 * interval or week mask changed; the month-day and end-time changes below do not count toward
	 * the result.
	 */
	public boolean Upgrade(long lOldDBVersion, long eventStartTime)
	{
		boolean bRet = false;
		
		if ( m_HowOften == RecurringInfo.kEveryYear )
		{
			if ( m_Frequency == 0 )
			{
				m_Frequency = 1;
				bRet = true;
			}
			// Yearly rules without a month-day bit get the bit for the start's day of month in the
			// reference zone.
			if (m_MonthlyExceptions == 0)
			{
				TimeZone tz = TimeZone.getTimeZone(m_refTimeZone);
				Calendar myCal = Calendar.getInstance(tz);
				myCal.setTimeInMillis(eventStartTime);
				m_MonthlyExceptions = (1 << (myCal.get(Calendar.DAY_OF_MONTH) - 1));
			}
		}
		else if ( (m_HowOften == RecurringInfo.kEveryDay) && (lOldDBVersion < 2) )
		{
			// Old every-day rules with a custom day mask become weekly rules, and the week mask is
			// widened to all weeks.
			if ( (m_DailyExceptions != RecurringInfo.kIncludeWeekdays) && (m_DailyExceptions != RecurringInfo.kIncludeEveryDay) )
			{
				m_HowOften = RecurringInfo.kEveryWeek;
				bRet = true;
			}

			if ( m_WeeklyExceptions != RecurringInfo.kIncludeAllWeeks )
			{
				m_WeeklyExceptions = RecurringInfo.kIncludeAllWeeks;
				bRet = true;
			}
		}
		// For versions below 15, the end keeps its date but takes the event start's hour, minute
		// and second in the reference zone. This matches GetNextOccurance, which lets the last
		// occurrence start at m_RepeatUntil.
		if (lOldDBVersion < 15) {
			TimeZone tz = TimeZone.getTimeZone(m_refTimeZone);
			Calendar myCal = Calendar.getInstance(tz);
			myCal.setTimeInMillis(eventStartTime);
			Calendar repeatUntilCal = Calendar.getInstance(tz);
			repeatUntilCal.setTime(m_RepeatUntil);
			repeatUntilCal.set(repeatUntilCal.get(Calendar.YEAR), 
					repeatUntilCal.get(Calendar.MONTH),
					repeatUntilCal.get(Calendar.DAY_OF_MONTH),
					myCal.get(Calendar.HOUR_OF_DAY),
					myCal.get(Calendar.MINUTE), 
					myCal.get(Calendar.SECOND));
			m_RepeatUntil.setTime(repeatUntilCal.getTimeInMillis());			
		}
		return bRet;
	}
}
