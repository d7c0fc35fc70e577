/*
 * Tests reminders, user messages, admin mail, session expiry, scheduled backup and web export, all
 * against the fixture server, with mail sent to SmtpSink, a local SMTP receiver. Start adds two
 * names, Amy and Bob, each with a run-unique suffix and its own address. Each mail test calls
 * Sink, which makes a new sink and points the server's notification settings at it, so only that
 * test's mail is collected. The server acts on minute changes, so results are waited for with the
 * bounded polls Within and Mailed rather than by sleeping a fixed time. The start-up mail test
 * runs a second server in a child JVM on a copied root and talks to it through Post.
 */
package com.dalbetec.otserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.iterators.OTPAlarmIterator;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.settings.WebExportSettings;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;

/**
 * Reminders, user messages and admin mail through OTPMailer to a local SMTP sink,
 * and the idle thread's session expiry, automatic backup and web export. The alarm and idle threads
 * work on a minute change, so the waits here are bounded at about a minute and a half.
 */
public class AlarmsMailIdleTest {
	/**
	 * nanoTime modulo 1,000,000 in base 36 is at most four characters, which keeps the names short
	 * but unlikely to clash with names from earlier runs.
	 */
	static final String U = Long.toString(System.nanoTime() % 1000000, 36);
	static final String AMY = "Amy" + U, BOB = "Bob" + U;
	/**
	 * Admin notifications go to this address, which MailForm saves as the admin's e-mail.
	 */
	static final String ADMIN = "admin" + U + "@example.test";

	@BeforeClass
	public static void Start() throws Exception {
		ServerFixture.Start();
		for (String n : new String[] { AMY, BOB })
			Ok(ServerFixture.Post("/Dalbetec/OTPAddName", "username=" + n + "&nametype=Person&email=" + Address(n) + "&group=None&notes=&password=pw" + n));
		// Sets the e-mail info logging option to infofullcb; UserMessageMailed changes it for its
		// own run and then sets it back.
		Logging("infofullcb");
	}

	static String Address(String name) {
		return name.toLowerCase() + "@example.test";
	}

	static String E(String s) throws Exception {
		return URLEncoder.encode(s, "ISO-8859-1");
	}

	/**
	 * Fails unless the reply starts with "200\n", and returns the body after those four
	 * characters.
	 */
	static String Ok(String reply) {
		assertTrue(reply, reply.startsWith("200\n"));
		return reply.substring(4);
	}

	static void Logging(String emailInfo) throws Exception {
		// Every logging box is on; only the e-mail info choice comes from the caller.
		Ok(ServerFixture.Post("/Dalbetec/OTPLoggingSettings", "genwarningcb=on&geninfocb=on&emailwarningcb=on&emailsuccesscb=on&emailinfocb=" + emailInfo));
	}

	/** The notification settings form pointed at a sink, admin mail asked for. */
	static String MailForm(SmtpSink sink) {
		// The host is the loopback address and the sink's port goes in otherport, so mail stays on
		// this machine; statuscb and alertscb ask for admin mail to ADMIN.
		return "hostserveraddr=127.0.0.1&tcpport=2&otherport=" + sink.Port() + "&senderemail=server" + U
				+ "%40example.test&sendername=&username=&userpw=&statuscb=on&alertscb=on&email=" + ADMIN;
	}

	/** A new sink, and the server's mail settings saved through the notification page to point at it. */
	static SmtpSink Sink() throws Exception {
		SmtpSink sink = new SmtpSink();
		// The save must be confirmed. Because the server is pointed at the new sink each time,
		// mail from earlier tests does not show up in this sink.
		assertTrue(Ok(ServerFixture.Post("/Dalbetec/OTPNotificationSettings", MailForm(sink))).contains("Notification settings updated."));
		return sink;
	}

	static String Login(String name) throws Exception {
		// The login page carries the new session id in a form field.
		String page = Ok(ServerFixture.Post("/otweb/OTPClientLogin", "login=" + name + "&password=pw" + name + "&logincount=0&lastname=&timezone=&uid="));
		// The id may come before or after the name attribute, so the pattern has two branches and
		// the match is in whichever group is set.
		Matcher m = Pattern.compile("value=\"([^\"]*)\" name=\"sessionid\"|name=\"sessionid\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	/**
	 * A one-hour event through the web client's new-event form with an e-mail reminder one minute
	 * before it, due at the next minute change; with remindTo null, no reminder. Returns the event id.
	 */
	static String NewEvent(String session, String user, String name, String remindTo) throws Exception {
		// Times are worked out in the server's own time zone so that the hour and minute fields
		// mean the same thing to the server.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone(OTPServer.GetServer().GetTimeZone().getID()), Locale.US);
		// Adds five seconds, drops the seconds, then adds two minutes, so the start is always a
		// whole minute and the one-minute reminder is 5 to 65 seconds away. At 10:14:30 the start
		// is 10:16 and the reminder 10:15, 30 seconds away. At 10:14:57 the start is 10:17 and the
		// reminder 10:16, 63 seconds away.
		c.add(Calendar.SECOND, 5);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.MINUTE, 2);
		// "hh|mm|a" splits into the hour, minute and AM/PM values for the form's three time
		// fields, for example 03, 16, PM.
		SimpleDateFormat day = new SimpleDateFormat("MMM dd, yyyy", Locale.US), time = new SimpleDateFormat("hh|mm|a", Locale.US);
		day.setTimeZone(c.getTimeZone());
		time.setTimeZone(c.getTimeZone());
		String[] start = time.format(c.getTime()).split("\\|");
		String startDay = day.format(c.getTime());
		// The end date is formatted after the hour is added, so an event that crosses midnight
		// gets the next day as its end date.
		c.add(Calendar.HOUR_OF_DAY, 1);
		String[] end = time.format(c.getTime()).split("\\|");
		// The reminder is set 0 days, 0 hours and 1 minute before the start, sent by e-mail to the
		// encoded addressee entry.
		String reminder = remindTo == null ? "" : "&doalarm=1&alarmdays=0&alarmhours=0&alarmminutes=1&sendme=Email&sendothers=Email&alarmtolist=" + E(remindTo + ":|%1;");
		// The event does not repeat, and ignoredoublebook=yes lets two events at the same time for
		// the same attendee both be saved, which TwoRemindersMailedToTheirAddresses needs.
		String saved = Ok(ServerFixture.Post("/otweb/OTPClientNewEvent", "sessionid=" + session + "&startdate=" + E(startDay) + "&enddate=" + E(day.format(c.getTime()))
				+ "&starthour=" + start[0] + "&startminute=" + start[1] + "&starttod=" + start[2] + "&endhour=" + end[0] + "&endminute=" + end[1] + "&endtod=" + end[2]
				+ "&description=" + E(name) + "&agenda=&weblink=&keyword=0&label=0&attendeelist=" + E(user) + "&contactlist=&recursel=0&stopafter=" + E(startDay)
				+ "&recurfreq=1&recurdaily=0&recurweekly=0&recurmonthly=0&ignoredoublebook=yes" + reminder));
		assertTrue(saved, saved.contains("Event saved"));
		// The name is unique to this run, so looking it up by name gives this event's id.
		return Value("select id from otpevents where name = ?", name);
	}

	/** The first column of the first row, or null. */
	static String Value(String sql, Object... args) throws Exception {
		// Reads through the server's own database connection; arguments are bound in order
		// starting at 1.
		try (PreparedStatement st = OTPLocalDB.m_dbConnection.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** The mail to this address whose text holds all the parts. */
	static SmtpSink.Mail Find(List<SmtpSink.Mail> mails, String to, String... parts) {
		for (SmtpSink.Mail m : mails) {
			// A mail matches only if its recipients include the address and its data contains
			// every part.
			boolean all = m.fTo.toString().contains(to);
			for (String p : parts)
				all &= m.fData.contains(p);
			if (all)
				return m;
		}
		return null;
	}

	/** The first mail to an address holding all parts, waited for while other mail may come first. */
	static SmtpSink.Mail Mailed(SmtpSink sink, long ms, String to, String... parts) throws Exception {
		// Checks the sink every 200 ms through Await(0, 0). It returns the mail as soon as one
		// matches, or null once the time is up, so the caller makes the assertion.
		for (long until = System.currentTimeMillis() + ms;; Thread.sleep(200)) {
			SmtpSink.Mail m = Find(sink.Await(0, 0), to, parts);
			if (m != null || System.currentTimeMillis() > until)
				return m;
		}
	}

	static String Log() throws Exception {
		StringBuilder all = new StringBuilder();
		// Every file in the logs folder is read as ISO-8859-1 and joined into one string, so a
		// message is found whichever file holds it.
		for (File f : new File(ServerFixture.fRoot, "logs").listFiles())
			all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
		return all.toString();
	}

	/** Waits (bounded) until the condition holds; false if it never did. */
	interface Check {
		boolean Holds() throws Exception;
	}

	static boolean Within(long ms, Check check) throws Exception {
		// Checks every 500 ms until the deadline, then checks once more, so a condition that
		// becomes true at the very end still counts.
		for (long until = System.currentTimeMillis() + ms; System.currentTimeMillis() < until; Thread.sleep(500))
			if (check.Holds())
				return true;
		return check.Holds();
	}

	static void Idle() throws Exception {
		// Gives the server up to a minute to stop being busy.
		assertTrue("server stayed busy", Within(60000, () -> !OTPServer.GetServer().IsBusy()));
	}

	@Test
	public void TwoRemindersMailedToTheirAddresses() throws Exception {
		SmtpSink sink = Sink();
		String s = Login(AMY);
		// Both events start at the same time. Amy's reminder goes to Amy and the other one goes to
		// Bob.
		String own = NewEvent(s, AMY, "Kickoff " + U, AMY);
		String other = NewEvent(s, AMY, "Review " + U, BOB);
		// The alarm id is read before sending so that the addressee rows can be checked after the
		// alarm is gone.
		String alarm = Value("select id from otpalarms where alarmedItemID = ?", other);
		assertNotNull(alarm);
		// 90 seconds is longer than the latest reminder time of 65 seconds plus the sending.
		SmtpSink.Mail toAmy = Mailed(sink, 90000, Address(AMY), "Subject: Office Tracker Reminder", "\"Kickoff " + U + "\" is scheduled for");
		SmtpSink.Mail toBob = Mailed(sink, 90000, Address(BOB), "Subject: Office Tracker Reminder", "\"Review " + U + "\" is scheduled for");
		assertNotNull("mails: " + sink.fMails.size(), toAmy);
		assertNotNull("mails: " + sink.fMails.size(), toBob);
		// The mail to Bob is sent from Amy's address, because she made the event, and it has Bob
		// as its only recipient.
		assertEquals("<" + Address(AMY) + ">", toBob.fFrom);
		assertEquals(1, toBob.fTo.size());
		// a sent one-off reminder is gone, with its addressees
		assertTrue(Within(5000, () -> Value("select id from otpalarms where alarmedItemID = ? or alarmedItemID = ?", own, other) == null));
		assertNull(Value("select alarmid from alarmemailinfo where alarmid = ?", alarm));
	}

	@Test
	public void UnreachableHostKeepsTheAlarm() throws Exception {
		SmtpSink sink = Sink();
		OTPServer server = OTPServer.GetServer();
		// The .invalid domain never resolves, so every send fails while the port still points at
		// the sink.
		server.GetMailer().SetMailInfo("nosuchhost.invalid", String.valueOf(sink.Port()), false, "", "", false);
		String event = null;
		try {
			event = NewEvent(Login(AMY), AMY, "Offline " + U, AMY);
			// The due time read before the failure must be unchanged after it, which shows that a
			// failed send neither moves nor deletes the alarm.
			String due = Value("select nextEmailAlarmTime from otpalarms where alarmedItemID = ?", event);
			String logged = "Email host problem: unable to send reminder from " + Address(AMY) + " to " + Address(AMY) + " for Offline " + U;
			assertTrue("not logged: " + logged, Within(90000, () -> Log().contains(logged)));
			assertEquals(due, Value("select nextEmailAlarmTime from otpalarms where alarmedItemID = ?", event));
			assertEquals(0, sink.fMails.size());
		} finally {
			// Restores the loopback host and deletes the event's alarms so they do not keep
			// failing in later tests.
			server.GetMailer().SetMailInfo("127.0.0.1", String.valueOf(sink.Port()), false, "", "", false);
			if (event != null) {
				OTPAlarmIterator alarms = server.GetDBAccess().GetOTPAlarmIterator(event, true, true);
				while (alarms.hasMoreElements())
					((OTPAlarm) alarms.nextElement()).RemoveFromDB();
				alarms.close();
			}
		}
	}

	@Test
	public void UserMessageMailed() throws Exception {
		SmtpSink sink = Sink();
		String carol = "carol" + U + "@example.test";
		// Switches to the short log form, which the log check below expects; the finally block
		// sets full logging back.
		Logging("infoabbrcb");
		try {
			// The message goes only to an outside address in emailrecipients, with no name
			// recipients and no cc.
			String reply = Ok(ServerFixture.Post("/otweb/OTPClientNotification", "sessionid=" + Login(AMY) + "&action=send&contactschgd=false&edits=true"
					+ "&recipients=&emailrecipients=" + E(carol) + "&cc=&subject=" + E("Lunch " + U) + "&message=" + E("Lunch moved to noon " + U)));
			assertTrue(reply, reply.contains("saved"));
			SmtpSink.Mail mail = Mailed(sink, 90000, carol, "Subject: Lunch " + U, "Lunch moved to noon " + U);
			assertNotNull(mail);
			assertEquals("<" + Address(AMY) + ">", mail.fFrom);
			// logged in short, and off the queue
			assertTrue(Within(5000, () -> Log().contains("Email notification from " + Address(AMY) + " to " + carol + " for Lunch moved to noon " + U + " was sent.")));
			// Once sent, the message is no longer stored under its subject.
			assertNull(Value("select id from otpmessages where subject = ?", "Lunch " + U));
		} finally {
			Logging("infofullcb");
		}
	}

	@Test
	public void IdleWebSessionExpires() throws Exception {
		String s = Login(BOB);
		// The session object is taken from the server by decoding the id the login page returned.
		ClientSession session = OTPServer.GetServer().GetWebClientManager().GetSession(SessionID.Decode(s));
		// no more idle time allowed: the session is idle from now on
		session.SetSessionExpires(0);
		session.KeepActive();
		assertTrue("session not dropped", Within(90000, () -> OTPServer.GetServer().GetWebClientManager().GetSession(SessionID.Decode(s)) == null));
		// A page asked for with the dropped session's id must say the session expired; the date is
		// arbitrary.
		assertTrue(ServerFixture.Get("/otweb/OTPClientDay?session=" + s + "&date=" + E("Jan 05, 2032") + "&width=800&height=600").contains("Session expired"));
	}

	@Test
	public void AutomaticBackupOnSchedule() throws Exception {
		SmtpSink sink = Sink();
		OTPServer server = OTPServer.GetServer();
		// Waits for the server to be idle so that the backup seen below comes from the new
		// settings.
		Idle();
		String dir = server.GetBackupDirectory();
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone(server.GetTimeZone().getID()), Locale.US);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		SimpleDateFormat day = new SimpleDateFormat("EEE", Locale.US);
		day.setTimeZone(now.getTimeZone());
		String dow = day.format(now.getTime());
		// Backups are named by the weekday abbreviation, for example OTDATAMon.xml on a Monday.
		File file = new File(dir, "OTDATA" + dow + ".xml");
		// today's first backup is due this hour, and the last one of that name is yesterday's
		if (file.exists())
			assertTrue(file.setLastModified(System.currentTimeMillis() - 86400000L));
		// Starts one second back, so a file time kept only to the second still counts as newer.
		long before = System.currentTimeMillis() - 1000;
		try {
			// Turns the 24-hour clock into the form's label: hour 0 gives "12+AM", 12 gives
			// "12+PM" and 13 gives "1+PM", where "+" is an encoded space.
			String hourLabel = (hour % 12 == 0 ? 12 : hour % 12) + (hour < 12 ? "+AM" : "+PM");
			assertTrue(Ok(ServerFixture.Post("/Dalbetec/OTPBackup", "doBackup=no&starttime=" + hourLabel + "&frequency=1&backupdir=" + E(dir))).contains("Backup settings updated."));
			// Waits both for a newer file time and for the server to stop being busy, so the file
			// is complete before it is read.
			assertTrue("no backup in " + file, Within(30000, () -> file.lastModified() >= before && !server.IsBusy()));
			assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(AMY));
			// The admin mail must name the backup file.
			assertNotNull(Mailed(sink, 10000, ADMIN, "backup on", "saved as file \"OTDATA" + dow + ".xml\""));
		} finally {
			// Puts a once-a-day backup at 12 AM back in place and waits for it to settle.
			ServerFixture.Post("/Dalbetec/OTPBackup", "doBackup=no&starttime=12+AM&frequency=24&backupdir=" + E(dir));
			Idle();
		}
	}

	@Test
	public void WebExportWritesCalendarFiles() throws Exception {
		OTPServer server = OTPServer.GetServer();
		// An event with no reminder, which the export should write out.
		NewEvent(Login(AMY), AMY, "Shown " + U, null);
		// Re-saves Amy's name with the webscbscb box on, after which the button bar file lists
		// her.
		assertTrue(Ok(ServerFixture.Post("/Dalbetec/OTPEditName", "orgname=" + AMY + "&username=" + AMY + "&nametype=Person&email=" + E(Address(AMY))
				+ "&group=None&notes=&password=pw" + AMY + "&webscbscb=on")).contains("Name updated"));
		String bar = new String(Files.readAllBytes(new File(ServerFixture.fRoot, "WWW/Calendar/buttonbar.html").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(bar, bar.contains("<OPTION>" + AMY + "</OPTION>") && !bar.contains("|["));
		File events = new File(ServerFixture.fRoot, "WWW/cgi-bin/Calendars/Databases/" + AMY + "/calendar.events");
		WebExportSettings old = server.GetWebExportSettings();
		try {
			// Keeps the old directories and sets 1, 1 and 15 for the first three values, after
			// which the export is expected within 30 seconds. The finally block puts the old first
			// two values back, with 0 in the third.
			server.SetWebExportSettings(new WebExportSettings(1, 1, 15, old.GetExportDirectory(), old.GetButtonBarDirectory()));
			assertTrue("no export in " + events, Within(30000,
					() -> events.exists() && new String(Files.readAllBytes(events.toPath()), StandardCharsets.ISO_8859_1).contains("|Shown " + U + "|")));
			// the button bar's form shows them through the web viewer's script
			String shown = Ok(ServerFixture.Get("/cgi-bin/Calendars/calendar.cgi?calendar=" + AMY + "&zone="));
			assertTrue(shown, shown.contains(">Shown " + U + "<"));
		} finally {
			server.SetWebExportSettings(new WebExportSettings(old.GetExportBack(), old.GetExportForward(), 0, old.GetExportDirectory(), old.GetButtonBarDirectory()));
			Idle();
		}
	}

	/** Start-up mail needs a start with the settings saved: a second server, in its own JVM and root. */
	@Test
	public void AdminGetsStartUpMail() throws Exception {
		SmtpSink sink = new SmtpSink();
		Path root = Files.createTempDirectory("otstart");
		Process p = null;
		try {
			// Copies every file under serverroot, from the basedir property or else the working
			// directory, into the temporary root, creating parent folders as needed.
			Path source = new File(System.getProperty("basedir", "."), "serverroot").toPath();
			try (Stream<Path> walk = Files.walk(source)) {
				for (Path f : (Iterable<Path>) walk::iterator)
					if (!Files.isDirectory(f))
						Files.copy(f, Files.createDirectories(root.resolve(source.relativize(f.getParent()).toString())).resolve(f.getFileName().toString()));
			}
			// The child's HTTP port, listen port and bblistenport are all set to free ports so the
			// two servers do not clash. The OTPSettings file is written over with just the two
			// listen ports.
			int http = ServerFixture.FreePort();
			Path props = root.resolve("config/http-server.props");
			Files.write(props, new String(Files.readAllBytes(props), StandardCharsets.ISO_8859_1).replaceAll("org.w3c.jigsaw.port=\\d+", "org.w3c.jigsaw.port=" + http)
					.getBytes(StandardCharsets.ISO_8859_1));
			Files.write(root.resolve("WWW/Dalbetec/OTPSettings"), ("listenport=" + ServerFixture.FreePort() + "\nbblistenport=" + ServerFixture.FreePort() + "\n").getBytes());
			p = Child(root);
			// The first child saves the mail settings through its own HTTP port.
			assertTrue(Post(http, "/Dalbetec/OTPNotificationSettings", MailForm(sink)).contains("Notification settings updated."));
			// Waits up to 60 seconds for the child to exit before starting it again on the same
			// root and ports.
			p.destroy();
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			// started again with the settings saved
			p = Child(root);
			// other mail (a backup the first run left undone) may come first
			assertNotNull(Mailed(sink, 30000, ADMIN, "Subject: Office Tracker Admin Notification", "has started successfully"));
		} finally {
			if (p != null) {
				p.destroy();
				p.waitFor(60, TimeUnit.SECONDS);
			}
			// Walking in reverse order deletes each folder's files before the folder itself.
			try (Stream<Path> walk = Files.walk(root)) {
				walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/**
	 * Starts OTPServer in its own JVM on a root, as the README does; returns once the start is
	 * through (the idle thread, started last, has logged its next backup).
	 */
	static Process Child(Path root) throws Exception {
		File logs = root.resolve("logs").toFile();
		// a start writes its log anew; the last start's log is dropped so that it is not read for this one
		for (File f : logs.exists() ? logs.listFiles() : new File[0])
			assertTrue(f.delete());
		// Uses the test JVM's own java binary and classpath, runs in the root folder, and sends
		// all of the child's output to server.out.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.dalbetec.otserver.OTPServer", "-root", root.toString()).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve("server.out").toFile()).start();
		// Gives the child up to two minutes. The assertion inside the check fails right away if
		// the process has exited, instead of waiting out the time.
		assertTrue("second server did not start", Within(120000, () -> {
			assertTrue("second server ended", p.isAlive());
			for (File f : logs.exists() ? logs.listFiles() : new File[0])
				if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("|Next backup to: "))
					return true;
			return false;
		}));
		return p;
	}

	/**
	 * Posts straight to a given port, for the child server. The timeouts are 5 seconds to connect
	 * and 30 seconds to read, and the body is read as ISO-8859-1.
	 */
	static String Post(int port, String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(30000);
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.ISO_8859_1));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
	}
}
