/*
 * Drives online appointment booking through HTTP requests to the admin and visitor pages of the
 * shared fixture server, checking page text, database objects and the mail captured by an
 * SmtpSink. Before each test, SetUp points the mailer and the database SMTP settings at the sink,
 * makes sure the owner name exists, saves the booking settings and waits for the server to go
 * idle. Visitor tests register through the form, confirm by the mailed link, log in to get a
 * session number and pass it on every later request. The events to be booked are written straight
 * to the database by WebEvent.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;

/**
 * Online appointment booking. The admin sets booking up on its settings page, the owner's
 * events are made web-available, and a visitor registers, confirms by the mailed link, logs in,
 * finds and books appointments, sees them in My Account, changes the view, asks for the password,
 * and logs out.
 */
public class OnlineBookingTest {
	static final String kOwner = "OSB Owner";
	/**
	 * One sink serves the whole class; it is created after the server has started.
	 */
	static SmtpSink fSink;

	@BeforeClass
	public static void Start() throws Exception {
		ServerFixture.Start();
		fSink = new SmtpSink();
	}

	/** Mail settings as the notification page sets them, booking set up on its admin page. */
	@Before
	public void SetUp() throws Exception {
		OTPServer server = OTPServer.GetServer();
		// The mailer and the database each hold their own SMTP host and port, so both are pointed
		// at the sink; the database also gets the sender address.
		server.GetMailer().SetMailInfo("127.0.0.1", String.valueOf(fSink.Port()), false, "", "", false);
		server.GetDBAccess().SetSMTPHost("127.0.0.1");
		server.GetDBAccess().SetSMTPPort(String.valueOf(fSink.Port()));
		server.GetDBAccess().SetSMTPEmail("booking@clinic.example");
		// SetUp runs before every test, so the owner is added only the first time.
		if (server.GetUser(kOwner) == null)
			server.AddUserName(kOwner, "Person", "None", "", "", false, "", false);
		String page = ServerFixture.Post("/Dalbetec/OTPOnlineApptSchedSetup", "owner=" + Enc(kOwner)
				+ "&starthour=8&stophour=18&labelname=Label&keywordname=Keyword&advancetime=1&timeunits=1"
				+ "&remindertime=1&remindertimeunits=2&companyname=Clinic&phone=555-0100&serverurl=127.0.0.1&websiteurl=www.clinic.example");
		assertTrue(page, page.contains("Online Appointment Scheduling settings updated."));
		// Waits until the server is no longer busy, so a test does not start while the settings
		// are still being saved.
		Idle();
	}

	@Test
	public void AdminSetupPageShowsAndSavesTheSettings() throws Exception {
		String page = ServerFixture.Get("/Dalbetec/OTPOnlineApptSchedSetup");
		// Get returns the status code at the front of the page text, so "200" means the page was
		// served.
		assertTrue(page, page.startsWith("200"));
		assertTrue(page, page.contains("<OPTION SELECTED>" + kOwner));
		assertTrue(page, Field(page, "companyname").equals("Clinic"));
		assertEquals(kOwner, OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedOwner());
		assertEquals(3600, OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCutoffTime());

		page = ServerFixture.Get("/otweb/OTOSGetStarted");
		// The get-started page must link to the main page on the fixture's HTTP port.
		assertTrue(page, page.contains(":" + ServerFixture.fHttpPort + "/otweb/OTOSMain"));
	}

	@Test
	public void AdminCustomPageWritesTheStyleSheet() throws Exception {
		String form = ServerFixture.Get("/Dalbetec/OTPOnlineApptSchedCustom");
		assertTrue(form, form.contains("name=\"textfamily\""));
		// Colours are posted as six hex digits without a leading #.
		StringBuilder post = new StringBuilder("startpage=" + Enc("Find Appointments")
				+ "&logofile=&loginlogofile=&eventemailfile=&eventchangedemailfile=&reminderemailfile="
				+ "&topbarcolorvalue=003366&bkgndcolorvalue=FFFFFF&framecolorvalue=CCCCCC&textcolorvalue=123456");
		// Every text class gets the Georgia family, and every class except text also gets colour
		// 000000.
		for (String f : new String[] { "text", "boldtext", "inputtext", "buttontext", "linktext", "topbarlinktext", "eventtext", "eventlinktext" })
			post.append("&" + f + "family=Georgia" + (f.equals("text") ? "" : "&" + f + "colorvalue=000000"));
		String page = ServerFixture.Post("/Dalbetec/OTPOnlineApptSchedCustom", post.toString());
		assertTrue(page, page.contains("Settings updated."));
		// The stylesheet is rewritten under the server root; its lines end in CRLF and the family
		// gets a serif fallback.
		String css = new String(Files.readAllBytes(new File(ServerFixture.fRoot, "WWW/otweb/onlinesched.css").toPath()), "ISO-8859-1");
		assertTrue(css, css.contains(".text{\r\nfont-family: Georgia, serif;"));
		assertTrue(css, css.contains("color: #123456;"));
	}

	@Test
	public void VisitorRegistersBooksTwoAppointmentsAndLogsOut() throws Exception {
		// A nanoTime tag makes the event names and the email address unique across runs.
		String tag = "OSB" + System.nanoTime();
		OTPUser owner = OTPServer.GetServer().GetUser(kOwner);
		Date day = DaysAhead(2);
		// 999 places no contact limit, since WebEvent turns the limit on only below 999; the
		// second event takes one contact.
		String first = WebEvent(owner, tag + " first", At(day, 10), 999);
		String second = WebEvent(owner, tag + " second", At(day, 14), 1);
		String email = tag.toLowerCase() + "@visitor.example";

		// registers; the confirmation mail's link confirms
		String page = Register(email, "Pat", "Visitor", "555-0199");
		assertTrue(page, page.contains("A confirmation e-mail has been sent"));
		String mail = Mail(email, "OTOSConfirm");
		// The confirmation link is absolute, with the fixture's port; group 1 keeps only the path
		// and session, which Get needs.
		Matcher link = Pattern.compile("http://127\\.0\\.0\\.1:" + ServerFixture.fHttpPort + "(/otweb/OTOSConfirm\\?session=\\d+)").matcher(mail);
		assertTrue(mail, link.find());
		page = ServerFixture.Get(link.group(1));
		assertTrue(page, page.contains("Your registration is complete."));
		OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(email);
		assertNotNull(contact);

		// logs in
		page = ServerFixture.Post("/otweb/OTOSLogin", "sessionid=&logincount=0&lastname=&email=" + Enc(email) + "&pword=secret1");
		assertTrue(page, page.contains("Welcome, Pat Visitor"));
		// The session is read from a hidden input or, failing that, from "session=digits" in a
		// link.
		String session = Field(page, "session");

		// finds the open appointments; the main page lists them
		String date = DateText(day);
		// Searches from two to three days ahead, over hours 0 to 23, with label 1 and keyword 1.
		page = ServerFixture.Post("/otweb/OTOSFindEvents", "session=" + session + "&datestart=" + Enc(date) + "&dateend=" + Enc(DateText(DaysAhead(3)))
				+ "&start=0&stop=23&label=1&keyword=1");
		assertTrue(page, page.contains("sessionid=\"" + session + "\""));
		assertTrue(page, page.contains(first) && page.contains(second));
		page = ServerFixture.Get("/otweb/OTOSMain?session=" + session);
		assertTrue(page, page.contains(tag + " first") && page.contains(tag + " second"));

		// books both
		for (String id : new String[] { first, second }) {
			// The GET shows a confirmation page whose hidden eventid and eventdate are posted back
			// unchanged to book the appointment.
			page = ServerFixture.Get("/otweb/OTOSSelectEvent?session=" + session + "&event=" + Enc(id) + "&date=" + Enc(date));
			assertTrue(page, page.contains("Please confirm this appointment."));
			page = ServerFixture.Post("/otweb/OTOSSelectEvent", "sessionid=" + session + "&eventid=" + Enc(Field(page, "eventid"))
					+ "&eventdate=" + Enc(Field(page, "eventdate")) + "&setalarm=no&timebefore=1&timeunits=1");
			assertTrue(page, page.contains("Your appointment has been scheduled."));
			// Booking adds the visitor's contact id to the event's contacts.
			assertTrue(OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(id).GetContacts().contains(contact.GetID()));
		}
		assertTrue(Mail(email, tag + " second").contains("was successfully scheduled"));
		// the second takes one contact only: it is full now
		page = ServerFixture.Post("/otweb/OTOSSelectEvent", "sessionid=" + session + "&eventid=" + Enc(second) + "&eventdate=" + Enc(date) + "&setalarm=no&timebefore=1&timeunits=1");
		assertTrue(page, page.contains("Sorry, this appointment is no longer available."));
		assertEquals(1, OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(second).GetContacts().size());

		// sees them in My Account and changes the view
		page = ServerFixture.Get("/otweb/OTOSMyAccount?session=" + session);
		assertTrue(page, page.contains(tag + " first") && page.contains(tag + " second") && page.contains(email));
		// View type 1 lists the booked events, and view type 0 does not include the first one.
		page = ServerFixture.Post("/otweb/OTOSViewChange", "session=" + session + "&viewtype=1");
		assertTrue(page, page.contains("<eventlist") && page.contains(first) && page.contains(second));
		page = ServerFixture.Post("/otweb/OTOSViewChange", "session=" + session + "&viewtype=0");
		assertFalse(page, page.contains(first));

		// asks for the password, then logs out
		page = ServerFixture.Post("/otweb/OTOSForgotPW", "session=" + session + "&email=" + Enc(email));
		assertTrue(page, page.contains("value=\"emailsent\""));
		// Mail throws unless a mail to this address holding the password text arrives.
		Mail(email, "Your password for our online appointment scheduling system is: secret1");
		page = ServerFixture.Get("/otweb/OTOSLogout?session=" + session);
		// After logout, the login link carries an empty session, and the old session number is
		// answered as expired.
		assertTrue(page, page.contains("OTOSLogin?session=\""));
		page = ServerFixture.Get("/otweb/OTOSMyAccount?session=" + session);
		assertTrue(page, page.contains("Your session has expired."));
		Idle();
	}

	@Test
	public void RegistrationWithoutARequiredFieldOrTheFormKeyIsRefused() throws Exception {
		String email = "osbrefused" + System.nanoTime() + "@visitor.example";
		// Each refusal is for a different reason: a missing phone number, a missing last name, and
		// finally a post without the form's hidden fields, with an empty sessionkey.
		String page = Register(email, "Pat", "Visitor", "");
		assertTrue(page, page.contains("You must enter a daytime phone number."));
		page = Register(email, "Pat", "", "555-0199");
		assertTrue(page, page.contains("You must enter a first name or middle initial and a last name."));
		page = ServerFixture.Post("/otweb/OTOSRegister", "sessionid=&edit=false&sessionkey=&altaddress=&altphone=&altemail=&email=" + Enc(email)
				+ "&password=secret1&firstname=Pat&lastname=Visitor&workph=555-0199&update=false");
		assertTrue(page, page.contains("You seem to be a spam bot."));
		// Allows half a second for any stray mail to arrive, then checks that none of the mails
		// Await(0, 0) returns went to this address.
		Thread.sleep(500);
		for (SmtpSink.Mail m : fSink.Await(0, 0))
			assertFalse(m.fTo.toString().contains(email));
		assertNull(OTPServer.GetServer().GetDBAccess().GetContactByEmail(email));
	}

	@Test
	public void PagesShowNothingOfTheVisitorBeforeAndBookWithoutAReminderTime() throws Exception {
		String tag = "OSE" + System.nanoTime();
		String email = tag.toLowerCase() + "@visitor.example";
		// the form opens without a query too
		String form = ServerFixture.Get("/otweb/OTOSRegister");
		assertTrue(form, form.contains("name=\"sessionkey\""));
		assertTrue(Register(email, "Sam", "Earlier", "555-0198").contains("A confirmation e-mail has been sent"));
		Matcher link = Pattern.compile("(/otweb/OTOSConfirm\\?session=(\\d+))").matcher(Mail(email, "OTOSConfirm"));
		assertTrue(link.find());
		// Following the confirmation link leads to a login link that carries the same session
		// number.
		assertTrue(ServerFixture.Get(link.group(1)).contains("OTOSLogin?session=" + link.group(2)));
		// An unknown session number gives an error with a login link carrying an empty session.
		String page = ServerFixture.Get("/otweb/OTOSConfirm?session=1000000000000000000");
		assertTrue(page, page.contains("unable to locate your registration") && page.contains("OTOSLogin?session=\""));

		// a failed log-in after a fresh log-in page gets the form again
		ServerFixture.Get("/otweb/OTOSLogin");
		// The login page is fetched first, then a wrong password is posted.
		page = ServerFixture.Post("/otweb/OTOSLogin", "sessionid=&logincount=1&lastname=" + Enc(email) + "&email=" + Enc(email) + "&pword=wrong");
		assertTrue(page, page.contains("Log in unsuccessful"));
		String session = Field(ServerFixture.Post("/otweb/OTOSLogin", "sessionid=&logincount=0&lastname=&email=" + Enc(email) + "&pword=secret1"), "session");

		// the next visitor's refused registration shows nothing of this visitor's account
		assertTrue(ServerFixture.Get("/otweb/OTOSRegister?session=" + session + "&edit=true").contains(email));
		// A second registration is posted with the hidden fields of the form fetched before login
		// and no phone number; the refusal page must echo neither the earlier visitor's email nor
		// their password.
		StringBuilder post = new StringBuilder("email=" + Enc(tag + "@later.example") + "&password=secret2&firstname=Kim&middleinit=&lastname=Later"
				+ "&workph=&mobileph=&company=&address=&address2=&city=&state=&country=&zip=");
		for (String f : new String[] { "sessionid", "edit", "sessionkey", "altaddress", "altphone", "altemail", "update" })
			post.append("&" + f + "=" + Enc(Field(form, f)));
		page = ServerFixture.Post("/otweb/OTOSRegister", post.toString());
		assertTrue(page, page.contains("You must enter a daytime phone number.") && !page.contains(email) && !page.contains("secret1"));

		// books with no reminder and the reminder time left empty
		Date day = DaysAhead(2);
		String id = WebEvent(OTPServer.GetServer().GetUser(kOwner), tag, At(day, 11), 999);
		// An empty timebefore must still let the booking go through.
		page = ServerFixture.Post("/otweb/OTOSSelectEvent", "sessionid=" + session + "&eventid=" + Enc(id) + "&eventdate=" + Enc(DateText(day)) + "&setalarm=no&timebefore=&timeunits=1");
		assertTrue(page, page.contains("Your appointment has been scheduled."));

		// sets a reminder and removes it; the owner's reminder for the appointment it neither changes nor removes
		String remind = "session=" + session + "&eventid=" + Enc(id) + "&eventdate=" + Enc(DateText(day)) + "&timebefore=1&timeunits=1";
		// An alarm id of 0 with save creates the visitor's own reminder, whose id is read from the
		// page's alarmid attribute.
		Matcher own = Pattern.compile("alarmid=\"([^\"]+)\"").matcher(Reminder(remind, "save", "0"));
		assertTrue(own.find());
		// An owner alarm on the same event, committed directly, with an advance notice of 30.
		OTPAlarm other = new OTPAlarm();
		other.InitID();
		other.SetScheduledFor(kOwner);
		other.SetScheduledForItem(id);
		other.SetAdvanceNotice(30);
		other.SetNextAlarmTime(OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(id), false);
		other.CommitToDB();
		// Saving and then deleting with the owner alarm's id must leave that alarm in place, with
		// its advance notice still 30.
		Reminder(remind, "save", other.GetUniqueID());
		Reminder(remind, "delete", other.GetUniqueID());
		assertEquals(30, OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(other.GetUniqueID()).GetAdvanceNotice());
		// Deleting the visitor's own reminder returns retvalue 0 and removes it from the database.
		assertTrue(Reminder(remind, "delete", own.group(1)).contains("retvalue=\"0\""));
		assertNull(OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(own.group(1)));
		Idle();
	}

	/** Fills the registration form the page gives, hidden fields as they come. */
	static String Register(String email, String first, String last, String phone) throws Exception {
		// The hidden fields are copied from the form just fetched, so that the sessionkey the
		// server issued goes back with the post.
		String form = ServerFixture.Get("/otweb/OTOSRegister?session=");
		StringBuilder post = new StringBuilder("email=" + Enc(email) + "&password=secret1&firstname=" + Enc(first) + "&middleinit=&lastname=" + Enc(last)
				+ "&workph=" + Enc(phone) + "&mobileph=&company=&address=&address2=&city=&state=&country=&zip=");
		for (String f : new String[] { "sessionid", "edit", "sessionkey", "altaddress", "altphone", "altemail", "update" })
			post.append("&" + f + "=" + Enc(Field(form, f)));
		return ServerFixture.Post("/otweb/OTOSRegister", post.toString());
	}

	/** The reply to the My Account page's reminder form: the action on the alarm, the other fields as given. */
	static String Reminder(String fields, String action, String alarmid) throws Exception {
		return ServerFixture.Post("/otweb/OTOSReminder", fields + "&alarmaction=" + action + "&alarmid=" + Enc(alarmid));
	}

	/** The value of the named input in a page (the session also from its links). */
	static String Field(String page, String name) {
		// Matches the input tag case-insensitively and returns its value attribute, or "" when the
		// tag has none.
		Matcher m = Pattern.compile("<input[^>]*name=\"" + name + "\"[^>]*>", Pattern.CASE_INSENSITIVE).matcher(page);
		if (m.find()) {
			Matcher v = Pattern.compile("value=\"([^\"]*)\"").matcher(m.group());
			return v.find() ? v.group(1) : "";
		}
		// The fallback picks up the digits after "name=" in a link, which is how a session appears
		// on pages without the input.
		m = Pattern.compile(name + "=(\\d+)").matcher(page);
		return m.find() ? m.group(1) : "";
	}

	/** The mail to the address whose text holds the given words, waited for. */
	static String Mail(String to, String holds) throws Exception {
		// Polls up to 100 times at 200 ms intervals, about 20 seconds, before failing.
		for (int i = 0; i < 100; i++) {
			for (SmtpSink.Mail m : fSink.Await(0, 0))
				if (m.fTo.toString().contains(to) && m.fData.contains(holds))
					return m.fData;
			Thread.sleep(200);
		}
		throw new AssertionError("no mail to " + to + " with " + holds);
	}

	/** A web-available event of the owner for up to maxContacts contacts, made as the web client's new event page makes it. */
	static String WebEvent(OTPUser owner, String name, Date start, int maxContacts) {
		OTPEvent event = new OTPEvent();
		event.InitID();
		event.SetEventCreator(owner);
		event.SetEventModifiedBy(owner);
		event.SetEventStart(start);
		event.SetEventEnd(new Date(start.getTime() + 3600000L));
		event.SetActualTime(3600);
		event.SetEventName(name);
		event.SetEventKeyword(OTPServer.GetServer().GetKeyword(0));
		event.SetEventLabel(OTPServer.GetServer().GetLabel(0));
		Vector<OTPUser> attendees = new Vector<OTPUser>();
		attendees.add(owner);
		event.SetEventAttendees(attendees);
		event.SetWebAvailable(true);
		// The limit flag is set only below 999, with a minimum of 0 contacts and a maximum of
		// maxContacts.
		event.SetEventContactLimits(maxContacts < 999, 0, maxContacts);
		event.CommitToDB();
		// The server is told about the change only after the event is committed.
		OTPServer.GetServer().EventsChanged();
		return event.GetEventID();
	}

	static TimeZone Zone() {
		return TimeZone.getTimeZone(OTPServer.GetServer().GetTimeZone().getID());
	}

	static Date DaysAhead(int days) {
		// Keeps the current time of day, in the server's zone; At then resets it to the hour.
		Calendar c = Calendar.getInstance(Zone());
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	/**
	 * Same day in the server's zone, at the given hour, with minutes, seconds and milliseconds
	 * cleared.
	 */
	static Date At(Date day, int hour) {
		Calendar c = Calendar.getInstance(Zone());
		c.setTime(day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	static String DateText(Date day) {
		// The "MMM dd, yyyy" date in US English, in the server's zone, which is the form the
		// booking pages take.
		SimpleDateFormat f = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
		f.setTimeZone(Zone());
		return f.format(day);
	}

	static String Enc(String s) throws Exception {
		// Encodes in ISO-8859-1, with spaces as +.
		return URLEncoder.encode(s, "ISO-8859-1");
	}

	static void Idle() throws Exception {
		// Waits at most 200 × 100 ms, about 20 seconds, then returns without failing even if the
		// server is still busy.
		for (int i = 0; i < 200 && OTPServer.GetServer().IsBusy(); i++)
			Thread.sleep(100);
	}
}
