/*
 * Holds the parameters of a search for a free slot of m_secsNeeded seconds: a search window, a
 * second not-before/not-after bound pair, recurrence info, a day filter and whether every name
 * must be free. The message constructor reads these in a fixed wire order. IsValidRequest checks
 * that both spans are ordered and long enough for the duration. RestartFromOccurance moves the
 * search window onto an occurrence's day while keeping its times of day.
 */
package com.dalbetec.otserver.client.winclient;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.objects.RecurringInfo;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;

public class FindOpenTimeRequest {
	
	private long m_secsNeeded;
	private long m_startingTime;
	private long m_endingTime;
	
	private long m_notBefore;
	private long m_notAfter;
	
	private int m_dayFilter;
	private boolean m_bAllNamesRequired;
	
	private RecurringInfo m_recurringInfo;
	
	public FindOpenTimeRequest() {
		m_recurringInfo = new RecurringInfo();
	}
	
	public FindOpenTimeRequest(WinClientMessage message, int version) throws IOException {
		m_secsNeeded = message.readInt();
		m_startingTime = message.readLong();
		m_endingTime = message.readLong();
		// Unlike the start and end, which arrive as longs, these bounds arrive as ints and are
		// converted with Int2ULong.
		m_notBefore = OTPUtils.Int2ULong(message.readInt());
		m_notAfter = OTPUtils.Int2ULong(message.readInt());		
		
		m_recurringInfo =  new RecurringInfo();
		// Recurrence data sits between the time fields and the day filter in the stream, so this
		// read must stay in this position.
		m_recurringInfo.ReadFromClientMessage(message);
		
		m_dayFilter = message.readInt();
		
		m_bAllNamesRequired = message.readBoolean();
	}
	
	@Override
	public String toString() {
		
		// Times are shown in the server's zone, and the recurrence, day filter and all-names flag
		// are left out.
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		dateFormat.setTimeZone(OTPServer.GetServer().GetTimeZone());
		
		return (new StringBuilder(String.valueOf(m_secsNeeded)).append(" ")
			.append(dateFormat.format(OTPUtils.DateFromClientTime(m_startingTime))).append(" ")
			.append(dateFormat.format(OTPUtils.DateFromClientTime(m_endingTime))).append(" ")
			.append(dateFormat.format(OTPUtils.DateFromClientTime(m_notBefore))).append(" ")
			.append(dateFormat.format(OTPUtils.DateFromClientTime(m_notAfter)))
			.toString());
	
	}

	public boolean IsValidRequest() {
		// A duration equal to a span is accepted; e.g. start 0 and end 3600 with 3600 secs passes,
		// but 3601 fails.
		if(m_startingTime < m_endingTime
			&& m_notBefore < m_notAfter
			&& m_secsNeeded <= (m_endingTime - m_startingTime) 
			&& (m_notAfter - m_notBefore) >= m_secsNeeded) {

			return true;
		}
		
		return false;
	}
	
	public long GetNotAfter() { return m_notAfter; }
	public void SetNotAfter(long notafter) { m_notAfter = notafter; }
	
	public long GetNotBefore() { return m_notBefore; }
	public void SetNotBefore(long notbefore) { m_notBefore = notbefore; }
	
	public long GetStartingTime() { return m_startingTime; }
	public void SetStartingTime(long start) { m_startingTime = start; }
	public long GetEndingTime() { return m_endingTime; }
	public void SetEndingTime(long end) { m_endingTime = end; }
	public long GetSecsNeeded() { return m_secsNeeded; }
	public void SetSecsNeeded(long duration) { m_secsNeeded = duration; }
	
	public void RestartFromOccurance(EventOccurance occurance) {
		
		// grab the real start time from the occurance and
		// adjust the search times to be on that day
		long occuranceStart = OTPUtils.LongClientTimeFromDate(occurance.GetStartDate());
		
		// The recurrence info's reference zone defines the client's local day used below.
		TimeZone clientZone = TimeZone.getTimeZone(m_recurringInfo.m_refTimeZone);
		occuranceStart = OTPUtils.GMTToLocal(occuranceStart, clientZone);
		long requestStart = OTPUtils.GMTToLocal(m_startingTime, clientZone);
		long requestEnd = OTPUtils.GMTToLocal(m_endingTime, clientZone);
		
		// keep only the time of day of the request start/end (seconds since midnight)
		requestStart %= OTPUtils.kOneDay;
		requestEnd %= OTPUtils.kOneDay;
		
		// Subtracting the remainder gives local midnight of the occurrence day; with a one-day
		// length of 86400, 200000 becomes 172800, and a start time of day of 32400 then gives
		// 205200.
		long dayStart = occuranceStart - occuranceStart % OTPUtils.kOneDay;
		long dayEnd = dayStart;
		
		// add back the hours so we have the correct times for this occurdate
		dayStart += requestStart;
		dayEnd += requestEnd;
		
		// store back into the search times, move back into GMT time
		m_startingTime = OTPUtils.LocalToGMT(dayStart, clientZone);
		m_endingTime = OTPUtils.LocalToGMT(dayEnd, clientZone);
	}
	public RecurringInfo GetRecurringInfo() { return m_recurringInfo; }
	public void SetRecurringInfo(RecurringInfo info) { m_recurringInfo = info; }
	
	public int GetDayFilter() { return m_dayFilter; }
	public void SetDayFilter(int filter) { m_dayFilter = filter; }
	
	public boolean AllNamesRequired() { return m_bAllNamesRequired; }
	public void AllNamesRequired(boolean bRequired) { m_bAllNamesRequired = bRequired; }
}
