package com.dalbetec.otserver;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.RecurringInfo;

/** A weekly repeating event gives one occurrence a week inside a date range, none past its end. */
public class EventOccurrencesTest {
	@BeforeClass
	public static void Start() throws Exception {
		ServerFixture.Start();
	}

	static Date At(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone(OTPServer.GetServer().GetTimeZone().getID()));
		c.clear();
		c.set(year, month, day, hour, 0, 0);
		return c.getTime();
	}

	@Test
	public void WeeklyEventOccursOnceAWeekUntilItsEnd() {
		RecurringInfo weekly = new RecurringInfo();
		weekly.m_HowOften = RecurringInfo.kEveryWeek;
		weekly.m_Frequency = 1;
		weekly.m_DailyExceptions = RecurringInfo.kIncludeMonday;
		weekly.m_RepeatUntil = At(2026, Calendar.JANUARY, 26, 23);
		// Monday 5 January 2026, 10:00 to 11:00, in the seconds the clients send
		OTPEvent event = new OTPEvent(At(2026, Calendar.JANUARY, 5, 10).getTime() / 1000, At(2026, Calendar.JANUARY, 5, 11).getTime() / 1000, new Vector<String>(), weekly);

		Vector<EventOccurance> inJanuary = event.GetEventOccurances(new DateRange(At(2026, Calendar.JANUARY, 1, 0), At(2026, Calendar.FEBRUARY, 1, 0)));
		assertEquals(4, inJanuary.size());
		assertEquals(At(2026, Calendar.JANUARY, 12, 10), inJanuary.get(1).GetStartDate());
		assertEquals(At(2026, Calendar.JANUARY, 26, 11), inJanuary.get(3).GetEndDate());

		Vector<EventOccurance> midMonth = event.GetEventOccurances(new DateRange(At(2026, Calendar.JANUARY, 10, 0), At(2026, Calendar.JANUARY, 17, 0)));
		assertEquals(1, midMonth.size());
		assertEquals(At(2026, Calendar.JANUARY, 12, 10), midMonth.get(0).GetStartDate());
	}
}
