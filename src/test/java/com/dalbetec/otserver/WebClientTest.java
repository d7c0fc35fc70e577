/*
 * Integration tests that drive the web client over HTTP against a server started once by
 * ServerFixture, asserting on the text of each response. Setup creates two users and three events,
 * and every test reads that shared data. Most tests take a session id from a login page, pass it
 * to each request, and log out at the end. Responses begin with the status code line, so checks
 * such as startsWith("200") test the status. The password and preference tests put changed values
 * back so that other tests can still log in.
 */
package com.dalbetec.otserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;

/** Web client login/logout, schedule frame, views, names shown, preferences, time zone, password, publish, PDF. */
public class WebClientTest {
	/**
	 * A suffix of the current milliseconds mod 100000 (0 to 99999) gives each run a different user
	 * name, such as "Wc Ann 12345". Each constant reads the clock separately, so the two suffixes
	 * can differ.
	 */
	static final String ANN = "Wc Ann " + System.currentTimeMillis() % 100000;
	static final String BOB = "Wc Bob " + System.currentTimeMillis() % 100000;
	/**
	 * The views test expects Mar 10, 2031 to be rendered as a Monday. NEXTDAY holds the second
	 * event, so both land in one week.
	 */
	static final String DAY = "Mar 10, 2031", NEXTDAY = "Mar 11, 2031";

	@BeforeClass
	public static void Start() throws Exception {
		// The server must be running before the accounts below are posted.
		ServerFixture.Start();
		ServerFixture.Post("/Dalbetec/OTPAddName", "username=" + E(ANN) + "&nametype=Person&email=&group=&notes=&password=annpw");
		ServerFixture.Post("/Dalbetec/OTPAddName", "username=" + E(BOB) + "&nametype=Person&email=&group=&notes=&password=bobpw");
		// Each user logs in to create their own events, so Ann holds two events across two days
		// and Bob holds one event on DAY.
		String s = Login(ANN, "annpw");
		NewEvent(s, DAY, "09", "AM", "10", "AM", "Wc Standup", ANN);
		NewEvent(s, NEXTDAY, "02", "PM", "03", "PM", "Wc Review", ANN);
		Logout(s);
		s = Login(BOB, "bobpw");
		NewEvent(s, DAY, "11", "AM", "12", "PM", "Wc Bob Lunch", BOB);
		Logout(s);
	}

	/**
	 * Form-encodes with ISO-8859-1, so spaces become '+' and an apostrophe becomes %27.
	 */
	static String E(String s) throws Exception {
		return URLEncoder.encode(s, "ISO-8859-1");
	}

	/**
	 * Fails at the first missing part and prints the whole page to show what came back.
	 */
	static void Contains(String page, String... parts) {
		for (String part : parts)
			assertTrue("no [" + part + "] in:\n" + page, page.contains(part));
	}

	static String LoginPage(String name, String pass, int count) throws Exception {
		// count is the logincount field, which the server echoes back incremented on a refused
		// login. The timezone and uid fields are sent empty.
		return ServerFixture.Post("/otweb/OTPClientLogin", "logincount=" + count + "&lastname=" + E(name) + "&timezone=&uid=&login=" + E(name) + "&password=" + E(pass));
	}

	/** The value of the form field named name in page. */
	static String Input(String page, String name) {
		// Finds the first input tag whose name attribute matches exactly, then reads its
		// double-quoted value. For example, <input type="hidden" name="sessionid" value="abc">
		// yields abc.
		Matcher m = Pattern.compile("<input[^>]*name=\"" + name + "\"[^>]*>").matcher(page);
		assertTrue("no field " + name + " in:\n" + page, m.find());
		Matcher v = Pattern.compile("value=\"([^\"]*)\"").matcher(m.group());
		assertTrue(v.find());
		return v.group(1);
	}

	/** Logs in through the form; the encoded session id from the login result. */
	static String Login(String name, String pass) throws Exception {
		// The id stays as the page printed it and is pasted unchanged into later query strings and
		// form bodies.
		return Input(LoginPage(name, pass, 0), "sessionid");
	}

	static void Logout(String session) throws Exception {
		// A successful logout must show the logout text, so every test that ends with Logout also
		// checks it.
		Contains(ServerFixture.Get("/otweb/OTPClientLogout?session=" + session), "You are logged out");
	}

	static void NewEvent(String s, String date, String sh, String st, String eh, String et, String name, String who) throws Exception {
		// The event starts and ends on the same date at whole hours, with recursel=0 and stopafter
		// equal to that date. It sends ignoredoublebook=yes and lists who as the only attendee.
		ServerFixture.Post("/otweb/OTPClientNewEvent", "sessionid=" + s + "&startdate=" + E(date) + "&enddate=" + E(date) + "&starthour=" + sh
				+ "&startminute=00&starttod=" + st + "&endhour=" + eh + "&endminute=00&endtod=" + et + "&description=" + E(name)
				+ "&agenda=&weblink=&keyword=0&label=0&attendeelist=" + E(who) + "&contactlist=&recursel=0&stopafter=" + E(date)
				+ "&recurfreq=1&recurdaily=0&recurweekly=0&recurmonthly=0&ignoredoublebook=yes");
	}

	static String View(String page, String s, String date, String more) throws Exception {
		// The size is fixed at 800x600. more is appended as is, so it must start with '&'.
		return ServerFixture.Get("/otweb/" + page + "?session=" + s + "&date=" + E(date) + "&width=800&height=600" + more);
	}

	@Test
	public void LoginRefusedThenScheduleAndLogout() throws Exception {
		Contains(ServerFixture.Get("/otweb/OTPClientLogin"), "name=\"login\"", "name=\"password\"", "name=\"logincount\"");
		String refused = LoginPage(ANN, "wrong", 0);
		Contains(refused, "Log in unsuccessful");
		assertEquals("1", Input(refused, "logincount"));
		Contains(LoginPage(ANN, "wrong", 2), "Login unsuccessful");

		String s = Login(ANN, "annpw");
		// The frameset links are HTML-escaped, so the expected bar URL uses &amp; between its
		// parameters.
		String frame = ServerFixture.Post("/otweb/OTPClientSchedule", "sessionid=" + s + "&view=Weekly&date=" + E(DAY) + "&width=800&height=600");
		Contains(frame, "<frameset", "/otweb/OTPClientSchedule?bar=true&amp;session=" + s + "&amp;width=800", "/otweb/OTPClientWeek?session=" + s);
		// The bar must be served as a response, with no schedulebar.html left under the web root.
		assertTrue(!new File(ServerFixture.fRoot, "WWW/otweb/schedulebar.html").exists());
		String bar = ServerFixture.Get("/otweb/OTPClientSchedule?bar=true&session=" + s + "&width=800");
		Contains(bar, "OTPClientLogout", "Time Zone: ");
		assertTrue(bar, !bar.contains("|["));

		Logout(s);
		// The same id used after logout must be answered with the expired-session page.
		Contains(View("OTPClientDay", s, DAY, ""), "Session expired");
	}

	@Test
	public void ViewsShowTheEvents() throws Exception {
		String s = Login(ANN, "annpw");
		String day = View("OTPClientDay", s, DAY, "");
		Contains(day, "Monday, March 10, 2031", "09:00 AM - 10:00 AM Wc Standup");
		// The first link in the day view that leads to a new-event form.
		Matcher slot = Pattern.compile("href=\"(/otweb/OTPClientNewEvent[^\"]*)\"").matcher(day);
		assertTrue(day, slot.find());
		// The href is HTML-escaped, so &amp; is turned back into & before the URL is requested.
		String form = ServerFixture.Get(slot.group(1).replace("&amp;", "&"));
		assertTrue(form, form.startsWith("200") && form.contains("name=\"description\""));
		Contains(View("OTPClientWeek", s, DAY, ""), "Wc Standup", "Wc Review");
		Contains(View("OTPClientMonth", s, DAY, ""), "March 2031", "Wc Standup", "Wc Review");
		// numdays=same and numdays=Month are both tested, and only the Month form is expected to
		// show "Full Month".
		Contains(View("OTPClientPlanner", s, DAY, "&numdays=same"), "Wc Standup", "Wc Review");
		Contains(View("OTPClientPlanner", s, DAY, "&numdays=Month"), "Full Month", "Wc Standup", "Wc Review");
		Logout(s);
	}

	@Test
	public void NamesShownAndPreferences() throws Exception {
		String s = Login(ANN, "annpw");
		Contains(ServerFixture.Get("/otweb/OTPClientNamesShown?session=" + s), "name=\"nameslist\"", "value=\"" + BOB + "\"");
		// nameslist is separated by semicolons. After the update, Ann's day view has a column for
		// Bob and shows his lunch.
		Contains(ServerFixture.Post("/otweb/OTPClientNamesShown", "sessionid=" + s + "&nameslist=" + E(ANN + ";" + BOB) + "&finalchoice=yes&group=All"), "Names shown updated");
		Contains(View("OTPClientDay", s, DAY, ""), "<th>" + BOB + "</th>", "Wc Bob Lunch", "Wc Standup");
		Contains(ServerFixture.Get("/otweb/OTPClientGetGroupList?session=" + s + "&name=All&type=names"), "<grouplist>", "name=\"" + BOB + "\"");
		// An unknown group name must produce a status of 500.
		assertTrue(ServerFixture.Get("/otweb/OTPClientGetGroupList?session=" + s + "&name=NoSuchGroup&type=names").startsWith("500"));
		Logout(s);

		// The same order string is sent for all four views.
		String order = "&dayinfoorder=SECDLNKU&daycontactinfoorder=N&weekinfoorder=SECDLNKU&weekcontactinfoorder=N&monthinfoorder=SECDLNKU&monthcontactinfoorder=N&plannerinfoorder=SECDLNKU&plannercontactinfoorder=N";
		// chosennames is left empty at the end, so the first post is refused. Later posts append
		// Ann's encoded name to fill it.
		String prefs = "AssignPrefs=" + E(ANN) + "&AssignPrefsGroup=Select+Name&view=daily&alarmadvdays=0&alarmadvhours=0&alarmadvminutes=30&internalalarm=Internal"
				+ "&eventdurhours=1&eventdurminutes=00&colorvalue=91B4E8&recurdailyyears=0&recurdailymonths=1&recurdailyweeks=0&recurweeklyyears=0"
				+ "&recurweeklymonths=6&recurweeklyweeks=0&recurmonthlyyears=1&recurmonthlymonths=0&recuryearlyyears=5&dailystarthour=8&dailystarttod=AM"
				+ "&dailyendhour=6&dailyendtod=PM&dailyincrement=30&weeklystarthour=8&weeklystarttod=AM&weeklyendhour=6&weeklyendtod=PM&weeklyincrement=30"
				+ "&plannerstarthour=8&plannerstarttod=AM&plannerendhour=5&plannerendtod=PM&numdays=5&dayS=on&dayD=on&weekD=on&monthD=on&plannerD=on"
				+ order + "&defaultview=Weekly&chosennames=";
		Contains(ServerFixture.Post("/Dalbetec/OTPWebClientPrefs", prefs), "You must select at least one name to view");
		// Blanking one numeric field while a name is chosen must trip the number check.
		Contains(ServerFixture.Post("/Dalbetec/OTPWebClientPrefs", prefs.replace("alarmadvdays=0", "alarmadvdays=") + E(ANN)), "Please enter a number in each number field.");
		Contains(ServerFixture.Post("/Dalbetec/OTPWebClientPrefs", prefs + E(ANN)), "User preferences updated.");
		Contains(ServerFixture.Get("/Dalbetec/OTPWebClientPrefs?name=" + E(ANN) + "&sel=1"), "<OPTION SELECTED>Weekly", "name=\"dayinfoorder\"");
		// After Weekly is saved as the default view, a fresh login page carries view=Weekly.
		String result = LoginPage(ANN, "annpw", 0);
		assertEquals("Weekly", Input(result, "view"));
		Logout(Input(result, "sessionid"));
		Contains(ServerFixture.Post("/Dalbetec/OTPWebClientPrefs", prefs.replace("defaultview=Weekly", "defaultview=" + E("Ann's")) + E(ANN)), "User preferences updated.");
		assertEquals("Ann's", WebClientEventsTest.Rows("select defaultView from userwebclientsettings where id = ?",
				OTPServer.GetServer().GetUser(ANN).GetPrimaryKeyNoQuotes()).get(0)[0]);
		Contains(ServerFixture.Post("/Dalbetec/OTPWebClientPrefs", prefs + E(ANN)), "User preferences updated.");

		Contains(ServerFixture.Post("/Dalbetec/OTPWebClientContactPrefs", "maxcontactfind=900&namesfor=" + E(ANN) + "&chosennames=" + E(ANN)),
				"Max contact find value must be a number between 1 and 500.");
		Contains(ServerFixture.Post("/Dalbetec/OTPWebClientContactPrefs", "maxcontactfind=100&namesfor=" + E(ANN) + "&chosennames=" + E(ANN + ";" + BOB)),
				"Web client contact settings updated.");
		assertEquals(2, OTPServer.GetServer().GetUser(ANN).GetUserPrefs().GetNamesInContactView().size());
	}

	@Test
	public void TimeZoneAndPassword() throws Exception {
		String s = Login(BOB, "bobpw");
		Contains(ServerFixture.Get("/otweb/OTPClientPickTimezone?session=" + s), "name=\"zoneid\"", "<OPTION");
		// From here on, Bob's session shows times in Paris.
		Contains(ServerFixture.Post("/otweb/OTPClientPickTimezone", "session=" + s + "&zoneid=Europe/Paris"), "Time zone changed");
		SimpleDateFormat server = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
		server.setTimeZone(OTPServer.GetServer().GetTimeZone());
		SimpleDateFormat paris = new SimpleDateFormat("MMM dd, yyyy");
		paris.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
		SimpleDateFormat parisTime = new SimpleDateFormat("hh:mm a");
		parisTime.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
		// The lunch was entered as 11:00 AM in server time. If the server zone were UTC, Paris on
		// Mar 10, 2031 (UTC+1) would show 12:00 PM.
		java.util.Date lunch = server.parse(DAY + " 11:00 AM");
		// The date is asked for in Paris terms, because the shift could move the event to another
		// day.
		String day = View("OTPClientDay", s, paris.format(lunch), "");
		Contains(day, parisTime.format(lunch) + " - ", "Wc Bob Lunch");
		// Posting the Daily view with an empty date comes before the bar is fetched; its response
		// is not checked.
		ServerFixture.Post("/otweb/OTPClientSchedule", "sessionid=" + s + "&view=Daily&date=&width=800&height=600");
		String bar = ServerFixture.Get("/otweb/OTPClientSchedule?bar=true&session=" + s + "&width=800");
		TimeZone zone = TimeZone.getTimeZone("Europe/Paris");
		// The short zone name uses daylight time as of now, not as of the event date.
		Contains(bar, "Time Zone: " + zone.getDisplayName(zone.inDaylightTime(new java.util.Date()), TimeZone.SHORT));

		// The form must carry the session id in a hidden value.
		Contains(ServerFixture.Get("/otweb/OTPClientSetPassword?session=" + s), "name=\"currpass\"", "value=\"" + s + "\"");
		Contains(ServerFixture.Post("/otweb/OTPClientSetPassword", "session=" + s + "&currpass=nope&newpass=x"), "Password not changed");
		Contains(ServerFixture.Post("/otweb/OTPClientSetPassword", "session=" + s + "&currpass=bobpw&newpass=bobpw2"), "Password changed");
		Logout(s);
		Contains(LoginPage(BOB, "bobpw", 0), "Log in unsuccessful");
		s = Login(BOB, "bobpw2");
		Contains(ServerFixture.Post("/otweb/OTPClientSetPassword", "session=" + s + "&currpass=bobpw2&newpass=bobpw"), "Password changed");
		Logout(s);
	}

	static String Publish(String s) throws Exception {
		// Format 1 over Mar 10 to 14, 2031, which covers both of Ann's events.
		return Publish(s, 1, DAY, "Mar 14, 2031");
	}

	static String Publish(String s, int format, String start, String end) throws Exception {
		// Only Ann is listed in viewedlist. The layout fields are fixed values.
		return ServerFixture.Post("/otweb/OTPClientPublishOptions", "sessionid=" + s + "&format=" + format + "&size=0&orientation=Portrait&increment=30&numdays=5"
				+ "&startdate=" + E(start) + "&enddate=" + E(end) + "&starthour=8&startmin=00&starttod=AM&endhour=6&endmin=00&endtod=PM"
				+ "&showstarttime=on&showendtime=on&headers=on&footers=on&centerheader=" + E("Wc Week") + "&leftheader=&rightheader="
				+ "&leftmargin=0.5&rightmargin=0.5&topmargin=0.5&bottommargin=0.5&usersperpage=3&groupby=0&viewedlist=" + E(ANN));
	}

	@Test
	public void PublishesOptions() throws Exception {
		String s = Login(ANN, "annpw");
		Contains(ServerFixture.Get("/otweb/OTPClientPublishOptions?session=" + s + "&startdate=" + E(DAY) + "&enddate=" + E(NEXTDAY) + "&view=OTPClientWeek"),
				"name=\"format\"", "name=\"viewedlist\"", "value=\"" + DAY + "\"");
		Contains(Publish(s), "Publish options saved", "/otweb/OTPClientPDF?sessionid=" + s);
		// The saved publish preferences must hold the format that was posted.
		assertEquals(1, OTPServer.GetServer().GetUser(ANN).GetPublishPrefs().GetViewFormat());
		Logout(s);
	}

	@Test
	public void PdfOfTheWeek() throws Exception {
		String s = Login(ANN, "annpw");
		Contains(Publish(s), "Publish options saved");
		String pdf = ServerFixture.Get("/otweb/OTPClientPDF?sessionid=" + s);
		// On failure, only the first 200 characters are printed, since a PDF body can be large.
		assertTrue(pdf.substring(0, Math.min(pdf.length(), 200)), pdf.startsWith("200\n%PDF-"));
		Contains(pdf, "/Type /Page", "%%EOF");
		// The server writes fo.xml under the web root while building the PDF. Reading it shows
		// that the events went into the document.
		String fo = new String(Files.readAllBytes(new File(ServerFixture.fRoot, "WWW/otweb/xml/fo.xml").toPath()), "UTF-8");
		Contains(fo, "Wc Standup", "Wc Review");
		Logout(s);
	}

	/** A published month whose last day starts a week (Feb 28, 2027 is a Sunday) looped for ever; ServerFixture's read timeout ends the request. */
	@Test
	public void PdfOfAMonthEndingOnSunday() throws Exception {
		String s = Login(ANN, "annpw");
		NewEvent(s, "Feb 28, 2027", "09", "AM", "10", "AM", "Wc Last Sunday", ANN);
		Contains(Publish(s, 2, "Feb 01, 2027", "Feb 28, 2027"), "Publish options saved");
		assertTrue(ServerFixture.Get("/otweb/OTPClientPDF?sessionid=" + s).startsWith("200\n%PDF-"));
		Contains(new String(Files.readAllBytes(new File(ServerFixture.fRoot, "WWW/otweb/xml/fo.xml").toPath()), "UTF-8"), "Wc Last Sunday");
		Logout(s);
	}
}
