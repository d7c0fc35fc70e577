/*
 * Checks event recurrence in two ways. Directly, it builds an OTPEvent with a RecurringInfo and
 * lists its occurrences inside a DateRange. Through the web client, it submits the event dialog
 * and counts the event's links on month pages. Dates are built in the server's time zone by At, so
 * wall-clock expectations hold whatever the JVM's default zone is. The web tests use names
 * suffixed with U so that reruns against one server do not collide, and they rely on
 * WebClientEventsTest for logging in, parsing forms and submitting them.
 */
package com.dalbetec.otserver;

import static com.dalbetec.otserver.WebClientEventsTest.Contains;
import static com.dalbetec.otserver.WebClientEventsTest.E;
import static com.dalbetec.otserver.WebClientEventsTest.Form;
import static com.dalbetec.otserver.WebClientEventsTest.Ok;
import static com.dalbetec.otserver.WebClientEventsTest.Submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.client.bbclient.BBClientMessage;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.RecurringInfo;
import com.syncbuilder.storage.appointment.Record;
import com.syncbuilder.storage.appointment.repeat;

/**
 * A weekly repeating event gives one occurrence a week inside a date range, none past its end; the
 * event dialog (eventdialog.xsl) makes monthly events by date and by weekday and shows fields
 * read-only without the edit rights they need.
 */
public class EventOccurrencesTest {
	/**
	 * A short base-36 suffix taken from nanoTime, fixed for the run.
	 */
	static final String U = Long.toString(System.nanoTime() % 1000000, 36);

	@BeforeClass
	public static void Start() throws Exception {
		ServerFixture.Start();
	}

	static Date At(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone(OTPServer.GetServer().GetTimeZone().getID()));
		// clear zeroes the milliseconds and all other fields, so the result compares exactly with
		// occurrence dates. Months are 0-based Calendar constants.
		c.clear();
		c.set(year, month, day, hour, 0, 0);
		return c.getTime();
	}

	@Test
	public void WeeklyEventOccursOnceAWeekUntilItsEnd() {
		RecurringInfo weekly = new RecurringInfo();
		weekly.m_HowOften = RecurringInfo.kEveryWeek;
		weekly.m_Frequency = 1;
		// Repeats weekly on Mondays only, until 26 January at 23:00.
		weekly.m_DailyExceptions = RecurringInfo.kIncludeMonday;
		weekly.m_RepeatUntil = At(2026, Calendar.JANUARY, 26, 23);
		// Monday 5 January 2026, 10:00 to 11:00, in the seconds the clients send
		OTPEvent event = new OTPEvent(At(2026, Calendar.JANUARY, 5, 10).getTime() / 1000, At(2026, Calendar.JANUARY, 5, 11).getTime() / 1000, new Vector<String>(), weekly);

		// January holds the Mondays 5, 12, 19 and 26, so there are 4 occurrences: the second
		// starts on the 12th at 10:00 and the fourth ends on the 26th at 11:00.
		Vector<EventOccurance> inJanuary = event.GetEventOccurances(new DateRange(At(2026, Calendar.JANUARY, 1, 0), At(2026, Calendar.FEBRUARY, 1, 0)));
		assertEquals(4, inJanuary.size());
		assertEquals(At(2026, Calendar.JANUARY, 12, 10), inJanuary.get(1).GetStartDate());
		assertEquals(At(2026, Calendar.JANUARY, 26, 11), inJanuary.get(3).GetEndDate());

		// A range from 10 to 17 January holds one Monday, the 12th.
		Vector<EventOccurance> midMonth = event.GetEventOccurances(new DateRange(At(2026, Calendar.JANUARY, 10, 0), At(2026, Calendar.JANUARY, 17, 0)));
		assertEquals(1, midMonth.size());
		assertEquals(At(2026, Calendar.JANUARY, 12, 10), midMonth.get(0).GetStartDate());
	}

	@Test
	public void YearlyEventsKeepTheirDay() {
		RecurringInfo leap = new RecurringInfo();
		leap.m_HowOften = RecurringInfo.kEveryYear;
		leap.m_Frequency = 1;
		leap.m_DailyExceptions = RecurringInfo.kIncludeEveryDay;
		leap.m_RepeatUntil = At(2033, Calendar.JANUARY, 1, 0);
		// 29 February 2028: the 28th in the years between, the 29th again in 2032
		OTPEvent event = new OTPEvent(At(2028, Calendar.FEBRUARY, 29, 10).getTime() / 1000, At(2028, Calendar.FEBRUARY, 29, 11).getTime() / 1000, new Vector<String>(), leap);
		// Of 2029 to 2032, the three non-leap years give 28 February and the leap year 2032 gives
		// the 29th: 4 occurrences in all.
		Vector<EventOccurance> years = event.GetEventOccurances(new DateRange(At(2029, Calendar.JANUARY, 1, 0), At(2033, Calendar.JANUARY, 1, 0)));
		assertEquals(4, years.size());
		for (int i = 0; i < 3; i++)
			assertEquals(At(2029 + i, Calendar.FEBRUARY, 28, 10), years.get(i).GetStartDate());
		assertEquals(At(2032, Calendar.FEBRUARY, 29, 10), years.get(3).GetStartDate());

		// a yearly handheld appointment on Friday 6 March 2026 falls on Saturday 6 March 2027
		Record palm = new Record();
		palm.begin = At(2026, Calendar.MARCH, 6, 10);
		palm.end = At(2026, Calendar.MARCH, 6, 11);
		palm.repeatType = repeat.Yearly;
		palm.repeatFrequency = 1;
		RecurringInfo yearly = new RecurringInfo();
		yearly.SetRecurringContents(palm.begin, palm, 0);
		event = new OTPEvent(palm.begin.getTime() / 1000, palm.end.getTime() / 1000, new Vector<String>(), yearly);
		years = event.GetEventOccurances(new DateRange(At(2027, Calendar.JANUARY, 1, 0), At(2028, Calendar.JANUARY, 1, 0)));
		assertEquals(1, years.size());
		// The yearly repeat keeps the day of the month, so the weekday changes from Friday to
		// Saturday.
		assertEquals(At(2027, Calendar.MARCH, 6, 10), years.get(0).GetStartDate());
	}

	@Test
	public void WeeklyDayMovesBackForADeviceWhereTheEventFallsInThePriorMonth() throws Exception {
		RecurringInfo weekly = new RecurringInfo();
		weekly.m_HowOften = RecurringInfo.kEveryWeek;
		weekly.m_Frequency = 1;
		weekly.m_DailyExceptions = RecurringInfo.kIncludeSaturday;
		// The event's reference zone is Paris, while the device is given New York.
		weekly.m_refTimeZone = "Europe/Paris";
		// Saturday 1 March 2031, 00:30 in Paris, is Friday 28 February, 18:30 in New York
		Calendar paris = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
		paris.clear();
		paris.set(2031, Calendar.MARCH, 1, 0, 30);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BBClientMessage message = new BBClientMessage();
		message.SetOutStream(new DataOutputStream(bytes));
		// WriteBBInfo writes how often, repeat until, frequency and then the day mask. Only the
		// mask is checked: Saturday in Paris becomes Friday because the device zone puts the start
		// at 18:30 on 28 February.
		weekly.WriteBBInfo(message, paris.getTimeInMillis(), "America/New_York");
		DataInputStream sent = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		sent.readInt(); // how often
		sent.readLong(); // repeat until
		sent.readInt(); // frequency
		assertEquals(RecurringInfo.kIncludeFriday, sent.readInt());
	}

	/** "Mon dd, yyyy" of the 15th, months months ahead, in the server's time zone. */
	static String Fifteenth(int months) {
		SimpleDateFormat f = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone(OTPServer.GetServer().GetTimeZone().getID()));
		Calendar c = Calendar.getInstance(f.getTimeZone(), Locale.US);
		// The day is set to 15 before months are added; every month has a 15th, so no clamping
		// occurs. For example, run on 3 June, Fifteenth(1) gives "Jul 15" of that year.
		c.set(Calendar.DAY_OF_MONTH, 15);
		c.add(Calendar.MONTH, months);
		return f.format(c.getTime());
	}

	static String Session(String name) throws Exception {
		// Each name gets the password "pw" followed by the name, and Login opens a web session for
		// it.
		ServerFixture.Post("/Dalbetec/OTPAddName", "username=" + name + "&nametype=Person&email=&group=None&notes=&password=pw" + name);
		return WebClientEventsTest.Login(name);
	}

	static String NewDialog(String session, String user, String day) throws Exception {
		// The new event dialog for that day at 09:00 AM, with 60-minute steps, in month view.
		return Ok(ServerFixture.Get("/otweb/OTPClientNewEvent?session=" + session + "&user=" + user + "&date=" + E(day) + "&time=" + E("09:00 AM") + "&increment=60&view=month"));
	}

	static String EditDialog(String session, String id, String day) throws Exception {
		// recurcode=all asks for the whole series rather than a single occurrence.
		return Ok(ServerFixture.Get("/otweb/OTPClientEditEvent?session=" + session + "&id=" + E(id) + "&date=" + E(day) + "&recurcode=all&subdialog=none&view=month"));
	}

	@Test
	public void MonthlyByDateEventFromTheDialog() throws Exception {
		String me = "Mo" + U, session = Session(me);
		String dialog = NewDialog(session, me, Fifteenth(1));
		// the by-date choice: 0 in the day and week selects, the day as the mask RecurringInfo reads
		Matcher day = Pattern.compile("<select[^>]*name=\"recurmonthly\".*?<option value=\"(\\d+)\">15</option>", Pattern.DOTALL).matcher(dialog);
		assertTrue(day.find());
		assertEquals(String.valueOf(1 << 14), day.group(1));
		// For the by-date choice, the daily and weekly selects must default to 0.
		for (String select : new String[] { "recurdaily", "recurweekly" })
			assertTrue(select, Pattern.compile("name=\"" + select + "\"><option value=\"0\">").matcher(dialog).find());
		// The event recurs every month on the 15th, starting next month and stopping after the
		// 15th four months ahead.
		Contains(Submit(Form(dialog, 0), "description=Dated " + U, "recursel=3", "recurfreq=1", "recurdaily=0", "recurweekly=0", "recurmonthly=" + day.group(1), "stopafter=" + Fifteenth(4)), "Event saved");
		String id = WebClientEventsTest.Event("Dated " + U)[0];
		for (int m = 2; m <= 3; m++) {
			String month = Ok(ServerFixture.Get("/otweb/OTPClientMonth?session=" + session + "&date=" + E(Fifteenth(m)) + "&width=800&height=600"));
			// The number of link occurrences is the number of parts minus one. The -1 limit keeps
			// trailing empty parts, so a link at the very end of the page is still counted;
			// exactly one is expected per month.
			assertEquals(1, month.split(Pattern.quote(id + "&amp;date="), -1).length - 1);
			// Month pages encode the spaces in the link date as +.
			Contains(month, id + "&amp;date=" + Fifteenth(m).replace(' ', '+') + "&amp;");
		}
		// Reopening the series must show the saved day mask, with the daily select still at 0.
		Map<String, String> shown = Form(EditDialog(session, id, Fifteenth(2)), 0);
		assertEquals(day.group(1), shown.get("recurmonthly"));
		assertEquals("0", shown.get("recurdaily"));
	}

	@Test
	public void MonthlyByWeekdayEventFromTheDialog() throws Exception {
		String me = "Mw" + U, session = Session(me);
		// the second Tuesday of each month, the day of the month left at "-"
		Contains(Submit(Form(NewDialog(session, me, "Jan 12, 2027"), 0), "description=Weekday " + U, "recursel=3", "recurfreq=1", "recurdaily=4", "recurweekly=2", "stopafter=Apr 30, 2027"), "Event saved");
		String id = WebClientEventsTest.Event("Weekday " + U)[0];
		// Second Tuesdays from January to May 2027. May 11 is past the 30 April stop date, so that
		// month must show no link.
		String[] months = { "Jan 12", "Feb 09", "Mar 09", "Apr 13", "May 11" };
		for (int m = 0; m < months.length; m++) {
			String month = Ok(ServerFixture.Get("/otweb/OTPClientMonth?session=" + session + "&date=" + E(months[m] + ", 2027") + "&width=800&height=600"));
			assertEquals(m < 4 ? 1 : 0, month.split(Pattern.quote(id + "&amp;date="), -1).length - 1);
			assertEquals(m < 4, month.contains(id + "&amp;date=" + months[m].replace(' ', '+') + ",+2027&amp;"));
		}
		Map<String, String> shown = Form(EditDialog(session, id, "Feb 09, 2027"), 0);
		assertEquals("4", shown.get("recurdaily"));
		assertEquals("2", shown.get("recurweekly"));
	}

	static boolean Locked(String page, String field) {
		// Matches the first input, select or textarea tag with that name. The field counts as
		// locked if the tag contains a readonly or disabled attribute.
		Matcher m = Pattern.compile("<(input|select|textarea)[^>]*name=\"" + field + "\"[^>]*>").matcher(page);
		assertTrue(field, m.find());
		return m.group().contains(" readonly") || m.group().contains(" disabled");
	}

	@Test
	public void AttendeeSeesFieldsReadOnlyWithoutEditRights() throws Exception {
		String owner = "Ow" + U, guest = "Gu" + U, session = Session(owner), guestSession = Session(guest);
		// the owner lets the guest edit the agenda of his events, nothing else
		Contains(ServerFixture.Post("/Dalbetec/OTPSharingPrivs", "AllowPriv=" + owner + "&AllowPrivGroup=Select+Name&AssignPriv=" + guest
				+ "&AssignPrivGroup=Select+Name&viewschedulecb=on&editeventscb=on&editeventsagendacb=on"), "Sharing privileges updated.");
		// Both names are attendees, so the guest can open the event.
		Submit(Form(NewDialog(session, owner, Fifteenth(1)), 0), "description=Shared " + U, "attendeelist=" + owner + ";" + guest);
		String id = WebClientEventsTest.Event("Shared " + U)[0];
		String mine = EditDialog(session, id, Fifteenth(1)), theirs = EditDialog(guestSession, id, Fifteenth(1));
		// Each of these fields is editable for the owner and locked for the guest. The agenda and
		// alarm fields stay open to the guest.
		for (String field : new String[] { "description", "startdate", "attendeelist", "label", "keyword", "weblink", "recursel" }) {
			assertFalse(field, Locked(mine, field));
			assertTrue(field, Locked(theirs, field));
		}
		assertFalse(Locked(theirs, "agenda"));
		assertFalse(Locked(theirs, "alarmdays"));
	}
}
