/*
 * Drives the web client the way a browser would. Form turns a page's form into the fields a
 * browser would send, and Submit sends them back with a few changed. Event and Rows then read
 * otpevents and the related tables through the server's own database connection to check what was
 * stored. Every name and description carries the suffix U so data from earlier runs cannot match,
 * and every date is a day counted from fMonday, which Start sets. Ok requires a 200 status on each
 * reply and strips it. BarLink replays the schedule bar's script: it collects the variables of the
 * frame and main page, then builds the link URL with Js.
 */
package com.dalbetec.otserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.web.sessions.SessionID;

/**
 * Web client events, as a user does them: the event dialog (eventdialog.xsl) filled in and posted
 * to OTPClientNewEvent / OTPClientEditEvent, the recurring question (askrecurring.xsl), a moved event
 * (OTPClientChangeEvent), notifications (notification.xsl), reminders (reminder.xsl), find open
 * time (fotdialog.xsl, OTPClientFOT, OTPClientFindOpen) and deletes (OTPClientDeleteEvent).
 */
public class WebClientEventsTest {
	/**
	 * nanoTime modulo 1,000,000 written in base 36 is at most four digits, because 36^4 =
	 * 1,679,616.
	 */
	static final String U = Long.toString(System.nanoTime() % 1000000, 36);
	static final String ANN = "Ann" + U, BEN = "Ben" + U, CAL = "Cal" + U;
	static String fSession;
	/** A Monday some weeks ahead, in the session's (the server's) time zone. */
	static Calendar fMonday;

	@BeforeClass
	public static void Start() throws Exception {
		ServerFixture.Start();
		// Each name gets the password "pw" + name, which Login depends on.
		for (String n : new String[] { ANN, BEN, CAL })
			ServerFixture.Post("/Dalbetec/OTPAddName", "username=" + n + "&nametype=Person&email=&group=None&notes=&password=pw" + n);
		fSession = Login(ANN);
		// Built from the server zone's ID, so Day and the server agree on which calendar day a
		// date is.
		fMonday = Calendar.getInstance(TimeZone.getTimeZone(OTPServer.GetServer().GetTimeZone().getID()), Locale.US);
		// Moves 35 days ahead, then forward to a Monday, which lands 35 to 41 days ahead; for
		// example, if day 35 is a Wednesday, five more days are added. Even Day(28) is then still
		// in the future.
		fMonday.add(Calendar.DATE, 35);
		while (fMonday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			fMonday.add(Calendar.DATE, 1);
	}

	static String Login(String name) throws Exception {
		// The reply's first form carries the new session id as its sessionid field.
		String page = Ok(ServerFixture.Post("/otweb/OTPClientLogin", "login=" + name + "&password=pw" + name + "&logincount=0&lastname=&timezone=&uid="));
		return Form(page, 0).get("sessionid");
	}

	static String E(String s) throws Exception {
		// HTML form encoding: a space becomes "+" and ":" becomes %3A.
		return URLEncoder.encode(s, "ISO-8859-1");
	}

	static String Ok(String reply) {
		// A reply is the status, a newline, then the body; substring(4) drops "200\n".
		assertTrue(reply, reply.startsWith("200\n"));
		return reply.substring(4);
	}

	/** The day dayOffset days after the Monday, as the dialogs write it: "Mon dd, yyyy". */
	static String Day(int dayOffset) {
		// Cloned so that fMonday itself is never moved.
		Calendar c = (Calendar) fMonday.clone();
		c.add(Calendar.DATE, dayOffset);
		SimpleDateFormat f = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
		f.setTimeZone(c.getTimeZone());
		return f.format(c.getTime());
	}

	static String Unescape(String s) {
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
		return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&");
	}

	static String Attr(String attrs, String name) {
		// \b stops "name" from matching inside "webviewer_name", since "_" and "n" are both word
		// characters; only the first match counts, and null means the attribute is absent.
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attrs);
		return m.find() ? Unescape(m.group(1)) : null;
	}

	/** The fields of form n of a page as a browser would send them, plus "@action" and "@method". */
	static Map<String, String> Form(String page, int n) {
		// DOTALL lets a form span lines, and the lazy .*? ends each match at the first </form>;
		// calling find n + 1 times leaves the matcher on form n, counting from 0.
		Matcher fm = Pattern.compile("<form([^>]*)>(.*?)</form>", Pattern.DOTALL).matcher(page);
		for (int i = 0; i <= n; i++)
			assertTrue("no form " + n + " in:\n" + page, fm.find());
		Map<String, String> form = new LinkedHashMap<String, String>();
		// The "@" keys ride along with the fields, and Submit leaves them out of the body.
		form.put("@action", Attr(fm.group(1), "action"));
		form.put("@method", Attr(fm.group(1), "method"));
		// Three alternatives: an input's attributes, a select with its options, or a textarea with
		// its text.
		Matcher em = Pattern.compile("<input([^>]*)>|<select([^>]*)>(.*?)</select>|<textarea([^>]*)>(.*?)</textarea>", Pattern.DOTALL).matcher(fm.group(2));
		while (em.find()) {
			if (em.group(1) != null) {
				String type = Attr(em.group(1), "type");
				// As in a browser, unchecked boxes and submit buttons are not sent; only the
				// lowercase " checked" marks a checked box, and a pressed button is passed as one
				// of Submit's changes.
				if (("checkbox".equals(type) && !em.group(1).contains(" checked")) || "submit".equals(type))
					continue;
				// An input with no value attribute is sent as an empty string.
				form.put(Attr(em.group(1), "name"), Attr(em.group(1), "value") == null ? "" : Attr(em.group(1), "value"));
			} else if (em.group(2) != null) {
				String value = null;
				// Takes the first option's value unless an option is marked selected; if several
				// are, the last one wins.
				Matcher om = Pattern.compile("<option([^>]*)>").matcher(em.group(3));
				while (om.find())
					if (value == null || om.group(1).contains(" selected"))
						value = Attr(om.group(1), "value");
				form.put(Attr(em.group(2), "name"), value);
			} else
				form.put(Attr(em.group(4), "name"), Unescape(em.group(5)));
		}
		return form;
	}

	/** Sends a form with some fields changed ("name=value"; a pressed button is one of them); the reply page. */
	static String Submit(Map<String, String> form, String... changes) throws Exception {
		// Works on a copy, so the caller can submit one parsed form several times with different
		// changes.
		Map<String, String> fields = new LinkedHashMap<String, String>(form);
		for (String c : changes)
			fields.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> f : fields.entrySet())
			if (!f.getKey().startsWith("@"))
				body.append(body.length() > 0 ? "&" : "").append(E(f.getKey())).append('=').append(E(f.getValue()));
		// A GET form sends the same encoded body as its query string.
		if ("get".equalsIgnoreCase(fields.get("@method")))
			return Ok(ServerFixture.Get(fields.get("@action") + "?" + body));
		return Ok(ServerFixture.Post(fields.get("@action"), body.toString()));
	}

	/** The new-event dialog for the session user at a time of a day, as a view's time slot opens it. */
	static Map<String, String> NewEvent(String day, String time) throws Exception {
		// Opens the dialog for Ann in the week view with a 60-minute slot.
		return Form(Ok(ServerFixture.Get("/otweb/OTPClientNewEvent?session=" + fSession + "&user=" + ANN + "&date=" + E(day) + "&time=" + E(time) + "&increment=60&view=week")), 0);
	}

	/** The schedule frame of a session for a view and day. */
	static String Frame(String session, String view, String day) throws Exception {
		return Ok(ServerFixture.Post("/otweb/OTPClientSchedule", "sessionid=" + session + "&view=" + view + "&date=" + E(day) + "&width=800&height=600"));
	}

	/** The schedule bar a frame shows in its title bar. */
	static String Bar(String frame) throws Exception {
		// The src attribute holds &amp; escapes, so it is unescaped before being fetched.
		Matcher titlebar = Pattern.compile("<frame src=\"([^\"]*)\" name=\"titlebar\"").matcher(frame);
		assertTrue(frame, titlebar.find());
		return Unescape(Ok(ServerFixture.Get(Unescape(titlebar.group(1)))));
	}

	/** The page a schedule bar link opens, as a browser runs the bar's script in the schedule frame of a view and day. */
	static String BarLink(String view, String day, String text) throws Exception {
		// Variables assigned through parent. on the main page are put after the frame's own var
		// lines, so they win when a name appears in both.
		String frame = Frame(fSession, view, day);
		Map<String, String> parent = new HashMap<String, String>();
		for (Matcher m = Pattern.compile("var (\\w+) = \"([^\"]*)\";").matcher(frame); m.find();)
			parent.put(m.group(1), m.group(2));
		Matcher main = Pattern.compile("<frame src=\"([^\"]*)\" name=\"main\"").matcher(frame);
		assertTrue(frame, main.find());
		for (Matcher m = Pattern.compile("parent\\.(\\w+) = \"([^\"]*)\";").matcher(Ok(ServerFixture.Get(Unescape(main.group(1))))); m.find();)
			parent.put(m.group(1), m.group(2));
		String bar = Bar(frame);
		// q() gives the common query string, and the link passes the servlet name and its own
		// extra arguments to dialog().
		Matcher q = Pattern.compile("function q\\(\\) \\{ return (.*?); \\}").matcher(bar);
		// text goes into the pattern unquoted, so it must contain no regex metacharacters.
		Matcher link = Pattern.compile("dialog\\('(\\w+)'(.*?)\\)\">" + text + "</a>").matcher(bar);
		assertTrue(bar, q.find() && link.find());
		// The URL is the servlet name, "?", then q() and the link's arguments evaluated against
		// the collected variables.
		return Ok(ServerFixture.Get("/otweb/" + link.group(1) + "?" + Js(q.group(1), parent) + Js(link.group(2), parent)));
	}

	/** A string expression of the bar's script: quoted text, parent.x and encodeURIComponent(parent.x) joined by "+". */
	static String Js(String expr, Map<String, String> parent) throws Exception {
		StringBuilder s = new StringBuilder();
		// Quoted text is taken as it is, parent.x is looked up, and encodeURIComponent(parent.x)
		// is encoded with E; everything between tokens, such as "+", is skipped. For example,
		// "'&view='+parent.view" with view set to Daily gives "&view=Daily".
		for (Matcher m = Pattern.compile("'([^']*)'|\"([^\"]*)\"|encodeURIComponent\\(parent\\.(\\w+)\\)|parent\\.(\\w+)").matcher(expr); m.find();)
			s.append(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3) != null ? E(parent.get(m.group(3))) : parent.get(m.group(4)));
		return s.toString();
	}

	static List<String[]> Rows(String sql, Object... args) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		try (PreparedStatement st = OTPLocalDB.m_dbConnection.prepareStatement(sql)) {
			// JDBC parameters are numbered from 1.
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					// Every column is read as a string, whatever its type.
					String[] row = new String[rs.getMetaData().getColumnCount()];
					for (int i = 0; i < row.length; i++)
						row[i] = rs.getString(i + 1);
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** id, startDate, endDate, howoften of the live event with this name, or null. */
	static String[] Event(String name) throws Exception {
		// Only rows not marked deleted count; at most one is allowed, which the U suffix and a
		// unique description per test keep true.
		List<String[]> rows = Rows("select id, startDate, endDate, howoften from otpevents where name = ? and deleted = 0", name);
		assertTrue(name + " stored " + rows.size() + " times", rows.size() <= 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	static String Week(int dayOffset) throws Exception {
		return Ok(ServerFixture.Get("/otweb/OTPClientWeek?session=" + fSession + "&date=" + E(Day(dayOffset)) + "&width=800&height=600"));
	}

	static void Contains(String text, String part) {
		assertTrue("no <" + part + "> in:\n" + text, text.contains(part));
	}

	@Test
	public void OneOffEventWithTwoAttendees() throws Exception {
		// Opening the slot at 9:00 gives a one-hour event, which is why end minus start is
		// 3,600,000 ms.
		String saved = Submit(NewEvent(Day(0), "09:00 AM"), "description=Kickoff " + U, "attendeelist=" + ANN + ";" + BEN);
		Contains(saved, "Event saved");
		String[] ev = Event("Kickoff " + U);
		assertNotNull(ev);
		assertEquals("0", ev[3]);
		assertEquals(3600000L, Long.parseLong(ev[2]) - Long.parseLong(ev[1]));
		// Each attendee is its own eventattendees row.
		assertEquals(2, Rows("select userid from eventattendees where eventid = ?", ev[0]).size());
		Contains(Week(0), "Kickoff " + U);
	}

	@Test
	public void BarNewEventAtTheNextHalfHour() throws Exception {
		Map<String, String> form = Form(BarLink("Daily", Day(5), "New Event"), 0);
		// The bar starts a new event on the given day at a time on the hour or the half hour.
		assertTrue(form.get("origstart"), form.get("origstart").matches(Pattern.quote(Day(5)) + "T\\d\\d:[03]0 [AP]M"));
		Contains(Submit(form, "description=Bar " + U), "Event saved");
		assertNotNull(Event("Bar " + U));
	}

	@Test
	public void EachSessionGetsItsOwnScheduleBar() throws Exception {
		String cal = Login(CAL);
		com.ibm.icu.util.TimeZone paris = com.ibm.icu.util.TimeZone.getTimeZone("Europe/Paris");
		// Gives only Cal's session the Paris zone, so his bar must differ from Ann's.
		OTPServer.GetServer().GetWebClientManager().GetSession(SessionID.Decode(cal)).SetTimeZone(paris);
		String frame = Frame(cal, "Daily", Day(0));
		// Ann opens her schedule before Cal's browser loads his bar
		Frame(fSession, "Daily", Day(0));
		// The short name depends on whether Paris is on daylight time now.
		Contains(Bar(frame), "Time Zone: " + paris.getDisplayName(paris.inDaylightTime(new java.util.Date()), com.ibm.icu.util.TimeZone.SHORT));
	}

	@Test
	public void BarPublishGivesThePdfOfTheView() throws Exception {
		// The event lies inside the week that Publish prints.
		Submit(NewEvent(Day(1), "03:00 PM"), "description=Printed " + U);
		Map<String, String> form = Form(BarLink("Weekly", Day(4), "Publish"), 0);
		assertEquals("1", form.get("format"));
		// the week view gives the bar its first and last day
		assertEquals(Day(0) + " - " + Day(4), form.get("startdate") + " - " + form.get("enddate"));
		// the dialog's script joins the checked names into viewedlist
		Matcher pdf = Pattern.compile("href=\"(/otweb/OTPClientPDF[^\"]*)\"").matcher(Submit(form, "viewedlist=" + ANN));
		assertTrue(pdf.find());
		// A PDF body starts with "%PDF-".
		assertTrue(ServerFixture.Get(Unescape(pdf.group(1))).startsWith("200\n%PDF-"));
		Contains(new String(Files.readAllBytes(new File(ServerFixture.fRoot, "WWW/otweb/xml/fo.xml").toPath()), "UTF-8"), "Printed " + U);
	}

	@Test
	public void WeeklyEventWithTwoAttendees() throws Exception {
		// recurdaily is a weekday mask, 2 here because Day(0) is a Monday; stopping at Day(21)
		// leaves occurrences on days 0, 7, 14 and 21, so week 28 shows none.
		Submit(NewEvent(Day(0), "11:00 AM"), "description=Weekly " + U, "attendeelist=" + ANN + ";" + CAL, "recursel=2", "recurfreq=1", "recurdaily=2", "stopafter=" + Day(21));
		String[] ev = Event("Weekly " + U);
		assertEquals("2", ev[3]);
		assertEquals(2, Rows("select userid from eventattendees where eventid = ?", ev[0]).size());
		Contains(Week(7), "Weekly " + U);
		Contains(Week(21), "Weekly " + U);
		assertFalse(Week(28).contains("Weekly " + U));
	}

	@Test
	public void EditOneOccurrenceThenTheSeries() throws Exception {
		Submit(NewEvent(Day(0), "01:00 PM"), "description=Series " + U, "recursel=2", "recurfreq=1", "recurdaily=2", "stopafter=" + Day(21));
		String id = Event("Series " + U)[0];
		// Asks about the Day(7) occurrence with no offsets, which is what opening it for editing
		// does.
		String ask = Ok(ServerFixture.Get("/otweb/OTPClientAskRecurring?session=" + fSession + "&id=" + E(id) + "&date=" + E(Day(7)) + "&startoffset=0&lengthoffset=0&view=week"));
		Contains(ask, "Only this occurrence");
		// recurcode=one opens an edit dialog for that one occurrence, as a non-recurring event
		// (recursel 0).
		Map<String, String> one = Form(Submit(Form(ask, 0), "recurcode=one"), 0);
		assertEquals(Day(7) + "T01:00 PM", one.get("origstart"));
		assertEquals("0", one.get("recursel"));
		// Saving the single occurrence creates a new one-off event and adds one exception date to
		// the series.
		Contains(Submit(one, "description=Moved " + U, "starthour=03", "endhour=04"), "Event saved");
		assertEquals("0", Event("Moved " + U)[3]);
		assertEquals(1, Rows("select exceptDate from recurexceptions where eventid = ?", id).size());

		// The same ask page is reused with recurcode=all to edit the whole series.
		Map<String, String> all = Form(Submit(Form(ask, 0), "recurcode=all"), 0);
		assertEquals("2", all.get("recursel"));
		Submit(all, "description=Renamed " + U);
		assertNull(Event("Series " + U));
		// The series keeps its id when renamed, and its exception stays.
		assertEquals(id, Event("Renamed " + U)[0]);
		assertEquals(1, Rows("select exceptDate from recurexceptions where eventid = ?", id).size());
	}

	@Test
	public void MovedEventChanges() throws Exception {
		Submit(NewEvent(Day(1), "09:00 AM"), "description=Drag " + U);
		String[] before = Event("Drag " + U);
		// startoffset and lengthoffset are in minutes, and dayoffset is in days.
		String move = "&id=" + E(before[0]) + "&date=" + E(Day(1)) + "&startoffset=30&lengthoffset=30&dayoffset=1&recurcode=all&view=week";
		// a user Ann has given no leave to edit her events cannot move hers
		Contains(Ok(ServerFixture.Get("/otweb/OTPClientChangeEvent?session=" + Login(BEN) + move)), "has not given you permission");
		assertEquals(before[1], Event("Drag " + U)[1]);
		// a view moves an event a day later and 30 minutes later in the day
		Contains(Ok(ServerFixture.Get("/otweb/OTPClientChangeEvent?session=" + fSession + move)), "Event saved");
		String[] after = Event("Drag " + U);
		// One day (86,400,000 ms) plus 30 minutes (1,800,000 ms) moves the start and the end by
		// 88,200,000 ms each.
		assertEquals(Long.parseLong(before[1]) + 86400000L + 1800000L, Long.parseLong(after[1]));
		assertEquals(Long.parseLong(before[2]) + 86400000L + 1800000L, Long.parseLong(after[2]));
	}

	@Test
	public void SeriesDraggedEarlierMoves() throws Exception {
		Submit(NewEvent(Day(6), "03:00 PM"), "description=Earlier " + U, "recursel=2", "recurfreq=1", "recurdaily=1", "stopafter=" + Day(27));
		String[] before = Event("Earlier " + U);
		// a view drags an occurrence an hour earlier and asks which occurrences to move
		String ask = Ok(ServerFixture.Get("/otweb/OTPClientAskRecurring?session=" + fSession + "&id=" + E(before[0]) + "&date=" + E(Day(13)) + "&startoffset=-60&lengthoffset=0&view=week"));
		Map<String, String> form = Form(ask, 0);
		assertEquals("/otweb/OTPClientChangeEvent", form.get("@action"));
		Contains(Submit(form, "recurcode=all"), "Event saved");
		// With recurcode=all, the whole series starts 3,600,000 ms earlier.
		assertEquals(Long.parseLong(before[1]) - 3600000L, Long.parseLong(Event("Earlier " + U)[1]));
	}

	@Test
	public void DayViewWithoutDateShowsToday() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
		f.setTimeZone(fMonday.getTimeZone());
		// Creates the event today, in the Monday's zone, so a day view with an empty date must
		// show it.
		Submit(NewEvent(f.format(new java.util.Date()), "12:00 PM"), "description=Today " + U);
		Contains(Ok(ServerFixture.Get("/otweb/OTPClientDay?session=" + fSession + "&date=&width=800&height=600")), "Today " + U);
	}

	@Test
	public void AttendeeSetsOwnReminder() throws Exception {
		String dan = "Dan" + U;
		ServerFixture.Post("/Dalbetec/OTPAddName", "username=" + dan + "&nametype=Person&email=dan%40example.com&group=None&notes=&password=pw" + dan);
		Submit(NewEvent(Day(4), "01:00 PM"), "description=Joined " + U, "attendeelist=" + ANN + ";" + dan);
		String id = Event("Joined " + U)[0];
		// the attendee may not edit the event, only set a reminder for himself
		String view = Ok(ServerFixture.Get("/otweb/OTPClientEditEvent?session=" + Login(dan) + "&id=" + E(id) + "&date=" + E(Day(4)) + "&recurcode=all&subdialog=none&view=week"));
		Submit(Form(view, 0), "doalarm=1", "alarmdays=0", "alarmhours=1", "alarmminutes=0", "sendothers=Email");
		List<String[]> alarms = Rows("select alarmFor, alarmCreator from otpalarms where alarmedItemID = ?", id);
		assertEquals(1, alarms.size());
		assertEquals(dan, alarms.get(0)[0]);
		// Both the alarm's target and its creator must be Dan, not Ann.
		assertEquals(dan, alarms.get(0)[1]);
	}

	@Test
	public void NotificationSentAndReceived() throws Exception {
		// With notifications on, saving an event with attendees first returns the notification
		// form.
		OTPServer.GetServer().GetWebClientManager().GetSession(SessionID.Decode(fSession)).GetPrefs().SetNotifications(true);
		try {
			String notify = Submit(NewEvent(Day(1), "11:00 AM"), "description=Notice " + U, "attendeelist=" + ANN + ";" + BEN);
			Map<String, String> send = Form(notify, 0);
			assertEquals("send", send.get("action"));
			// The sender, Ann, is not among the recipients.
			assertEquals(BEN, send.get("recipients"));
			Contains(send.get("message"), "Notice " + U);
			Contains(Submit(send, "edits=true"), "Event saved");
		} finally {
			// Switched off again in finally, so the other tests save events directly.
			OTPServer.GetServer().GetWebClientManager().GetSession(SessionID.Decode(fSession)).GetPrefs().SetNotifications(false);
		}
		String received = Ok(ServerFixture.Get("/otweb/OTPClientNotification?session=" + Login(BEN) + "&messageid=0"));
		Contains(received, "Notice " + U);
		Map<String, String> recv = Form(received, 0);
		assertEquals("recv", recv.get("action"));
		assertEquals(ANN, recv.get("sender"));
		Contains(Submit(recv, "edits=false"), "Notifications done");
		// an id that is no number comes back on the error page as text
		Contains(ServerFixture.Post("/otweb/OTPClientNotification", "sessionid=" + recv.get("sessionid") + "&action=recv&edits=false&notificationid=" + E("1<2")), "1&lt;2");
	}

	@Test
	public void ReminderSetShownAndSnoozed() throws Exception {
		// Reminder one hour before the event, delivered inside the client (sendme=Internal).
		Submit(NewEvent(Day(1), "01:00 PM"), "description=Remind " + U, "doalarm=1", "alarmhours=1", "alarmminutes=0", "sendme=Internal");
		String[] ev = Event("Remind " + U);
		List<String[]> alarms = Rows("select id, advanceNotice, nextAlarmTime from otpalarms where alarmedItemID = ?", ev[0]);
		assertEquals(1, alarms.size());
		// advanceNotice is in minutes, and the next alarm is 3,600,000 ms before the event's
		// start.
		assertEquals("60", alarms.get(0)[1]);
		assertEquals(Long.parseLong(ev[1]) - 3600000L, Long.parseLong(alarms.get(0)[2]));

		String reminder = Ok(ServerFixture.Get("/otweb/OTPClientReminder?session=" + fSession + "&alarmid=" + E(alarms.get(0)[0])));
		Contains(reminder, "Remind " + U);
		long now = System.currentTimeMillis();
		// A 10-minute snooze is 600,000 ms; the check allows 10,000 ms on each side, measured from
		// before and after the submit.
		Submit(Form(reminder, 0), "Choice=Snooze", "alarmdays=0", "alarmhours=0", "alarmminutes=10");
		long next = Long.parseLong(Rows("select nextAlarmTime from otpalarms where id = ?", alarms.get(0)[0]).get(0)[0]);
		assertTrue("snoozed to " + next, next >= now + 590000L && next <= System.currentTimeMillis() + 610000L);
	}

	@Test
	public void FindOpenTimeForTwoNamesAndBookIt() throws Exception {
		// Ben and Cal are both busy from 9 to 10 on Day(2), a Wednesday.
		Submit(NewEvent(Day(2), "09:00 AM"), "description=Busy " + U, "attendeelist=" + BEN + ";" + CAL);
		String dialog = Ok(ServerFixture.Get("/otweb/OTPClientFindOpen?session=" + fSession + "&startdate=" + E(Day(2) + "T09:00 AM") + "&enddate=" + E(Day(4) + "T05:00 PM") + "&view=week"));
		Contains(dialog, "<option value=\"6\">Wednesday</option>");
		String found = Submit(Form(dialog, 0), "names=" + BEN + ";" + CAL);
		// The first hour free for both is 10 to 11 on the same day.
		Contains(found, "<foundstartdate>" + Day(2) + "</foundstartdate><foundstart>10:00 AM</foundstart><foundend>11:00 AM</foundend>");
		Contains(found, "<namesavail>" + BEN + ";" + CAL + ";</namesavail>");
		// the dialog's script copies the reply into the booking form, which opens the new-event dialog
		Map<String, String> event = Form(Submit(Form(dialog, 1), "foundstartdate=" + Day(2), "foundstart=10:00 AM", "foundend=11:00 AM", "attendeelist=" + BEN + ";" + CAL + ";"), 0);
		assertEquals("/otweb/OTPClientNewEvent", event.get("@action"));
		assertEquals(Day(2) + "T10:00 AM", event.get("origstart"));
		Contains(Submit(event, "description=Found " + U), "Event saved");
		assertEquals(2, Rows("select userid from eventattendees where eventid = ?", Event("Found " + U)[0]).size());

		// only Thursdays: the first open hour is at the start of the next day
		Contains(Submit(Form(dialog, 0), "names=" + BEN + ";" + CAL, "days=7"), "<foundstartdate>" + Day(3) + "</foundstartdate><foundstart>08:00 AM</foundstart>");
	}

	@Test
	public void DeleteEventAndOneOccurrence() throws Exception {
		Submit(NewEvent(Day(3), "09:00 AM"), "description=Gone " + U);
		String id = Event("Gone " + U)[0];
		String edit = Ok(ServerFixture.Get("/otweb/OTPClientEditEvent?session=" + fSession + "&id=" + E(id) + "&date=" + E(Day(3)) + "&recurcode=all&subdialog=none&view=week"));
		// On the edit page, form 1 is the delete form, which is sent unchanged.
		Contains(Submit(Form(edit, 1)), "Event deleted");
		assertNull(Event("Gone " + U));
		// Deleting the event also removes its attendee rows.
		assertTrue(Rows("select userid from eventattendees where eventid = ?", id).isEmpty());

		// Mask 16 with Day(3), a Thursday, gives occurrences on days 3, 10, 17 and 24.
		Submit(NewEvent(Day(3), "11:00 AM"), "description=Thursdays " + U, "recursel=2", "recurfreq=1", "recurdaily=16", "stopafter=" + Day(24));
		id = Event("Thursdays " + U)[0];
		String ask = Ok(ServerFixture.Get("/otweb/OTPClientAskRecurring?session=" + fSession + "&id=" + E(id) + "&date=" + E(Day(10)) + "&startoffset=0&lengthoffset=0&view=week"));
		// After recurcode=one, form 1 of the returned dialog deletes only the Day(10) occurrence.
		Map<String, String> delete = Form(Submit(Form(ask, 0), "recurcode=one"), 1);
		assertEquals(Day(10) + "T11:00 AM", delete.get("date"));
		Contains(Submit(delete), "Event deleted");
		// The series itself stays, and only week 10 loses its occurrence.
		assertNotNull(Event("Thursdays " + U));
		assertFalse(Week(10).contains("Thursdays " + U));
		Contains(Week(17), "Thursdays " + U);
	}

	@Test
	public void DialogRefusesBadDatesOverlapsAndPastReminders() throws Exception {
		// One parsed form is reused for each bad case, since Submit copies it.
		Map<String, String> form = NewEvent(Day(4), "09:00 AM");
		Contains(Submit(form, "description=Bad " + U, "startdate=the 5th"), "Error in event Start Date format");
		Contains(Submit(form, "description=Bad " + U, "stopafter=soon"), "Error in event Repeat Until format");
		// An event two days long that repeats every day (mask 127) would overlap its own next
		// occurrence.
		Contains(Submit(form, "description=Bad " + U, "enddate=" + Day(6), "recursel=1", "recurfreq=1", "recurdaily=127"), "Recurring Event overlaps itself");
		// Day(4) is 39 to 45 days ahead, so a reminder 60 days before it is already in the past.
		Contains(Submit(form, "description=Bad " + U, "doalarm=1", "alarmdays=60"), "Reminder time has passed");
		// None of the refused forms may have stored an event.
		assertNull(Event("Bad " + U));
	}
}
