/*
 * Tests the web client's contact and find pages the way a browser would. Form parses the fields a
 * browser would send from the n-th form with a given action, and Submit posts them back with some
 * fields changed. Two run-unique names are added and logged in once in Start, and every test
 * shares those two sessions. Results are checked in the replies and also straight in the database
 * with Sql. Events for the find tests are built and committed through OTPEvent in code, not
 * through a page.
 */
package com.dalbetec.otserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;

/**
 * Web client contacts and find. Two names added on the admin page log in to the web client;
 * the first adds contacts (contact record form, quick add), lists and opens them, edits one under
 * a lock the second cannot take, finds contacts and events by text and by date, transfers a
 * contact to the second name and deletes one. Pages are used through their own forms.
 */
public class ContactsFindTest {
	static final String U = Long.toString(System.nanoTime() % 1000000, 36);
	/**
	 * The zone is sent at login and used to build the events, so times given in the find form line
	 * up with the events' times.
	 */
	static final String kZone = "America/New_York";
	static final String kName1 = "ctone" + U, kName2 = "cttwo" + U;
	static String fSession1, fSession2;

	@BeforeClass
	public static void Start() throws Exception {
		ServerFixture.Start();
		for (String name : new String[] { kName1, kName2 })
			ServerFixture.Post("/Dalbetec/OTPAddName", "username=" + E(name) + "&nametype=Person&email=" + E(name + "@example.com") + "&group=&notes=&password=pw" + name);
		fSession1 = Login(kName1);
		fSession2 = Login(kName2);
	}

	static String E(String s) throws Exception {
		return URLEncoder.encode(s, "ISO-8859-1");
	}

	static String Login(String name) throws Exception {
		// The page after login has a form for OTPClientSchedule, and the session id is read from
		// that form.
		String page = ServerFixture.Post("/otweb/OTPClientLogin", "logincount=0&login=" + E(name) + "&password=pw" + name + "&lastname=&timezone=" + E(kZone) + "&uid=" + name);
		Map<String, String> form = Form(page, "OTPClientSchedule");
		assertNotNull(page, form.get("sessionid"));
		return form.get("sessionid");
	}

	static String Get(String path) throws Exception {
		String reply = ServerFixture.Get(path);
		assertTrue(reply, reply.startsWith("200"));
		return reply;
	}

	static String Body(String reply) {
		// Drops the status line, leaving the page.
		return reply.substring(reply.indexOf('\n') + 1);
	}

	static String Attr(String tag, String name) {
		// Matches the attribute only after whitespace. A bare attribute such as checked gives "",
		// and a missing one gives null. &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and
		// not "<".
		Matcher m = Pattern.compile("\\s" + name + "(?:=\"([^\"]*)\")?").matcher(tag);
		if (!m.find())
			return null;
		String v = m.group(1) == null ? "" : m.group(1);
		return v.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/** The fields a browser would send for the n-th form whose action ends with the name (its ACTION too). */
	static Map<String, String> Form(String page, String action, int n) {
		// DOTALL lets a form span lines and CASE_INSENSITIVE accepts FORM or form; the lazy match
		// stops at the first </form>.
		Matcher f = Pattern.compile("<form([^>]*)>(.*?)</form>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(page);
		while (f.find()) {
			// n is only counted down on forms whose action matches, so n=2 skips two matching
			// forms and returns the third.
			if (!Attr(f.group(1), "action").endsWith(action) || n-- > 0)
				continue;
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("ACTION", Attr(f.group(1), "action"));
			String body = f.group(2);
			Matcher i = Pattern.compile("<(input|select|textarea)([^>]*)>").matcher(body);
			while (i.find()) {
				String tag = i.group(1), name = Attr(i.group(2), "name"), type = Attr(i.group(2), "type");
				boolean box = "checkbox".equals(type) || "radio".equals(type);
				// Leaves out unnamed fields, submit buttons and unchecked boxes, as a browser
				// does.
				if (name == null || "submit".equals(type) || (box && Attr(i.group(2), "checked") == null))
					continue;
				String value = Attr(i.group(2), "value");
				// For a select or a textarea, the text up to its closing tag holds the options or
				// the value.
				String inner = tag.equals("input") ? "" : body.substring(i.end(), body.indexOf("</" + tag + ">", i.end()));
				if (tag.equals("select")) {
					Matcher o = Pattern.compile("<option([^>]*)>").matcher(inner);
					// With no value yet, the first option is taken; after that, any option marked
					// selected replaces it. For options a, b(selected), the result is b.
					while (o.find())
						if (value == null || Attr(o.group(1), "selected") != null)
							value = Attr(o.group(1), "value");
				} else if (tag.equals("textarea"))
					value = inner;
				// A checked box with no value is sent as "on", and any other field with no value
				// is sent as "".
				fields.put(name, value == null ? (box ? "on" : "") : value);
			}
			return fields;
		}
		return null;
	}

	static Map<String, String> Form(String page, String action) {
		return Form(page, action, 0);
	}

	/** Posts the form with some fields changed ("name", "value" pairs; a null value leaves the field out). */
	static String Submit(Map<String, String> form, String... changes) throws Exception {
		// Works on a copy, so one parsed form, such as a lock form, can be submitted several times
		// with different changes.
		Map<String, String> fields = new LinkedHashMap<String, String>(form);
		for (int i = 0; i < changes.length; i += 2)
			fields.put(changes[i], changes[i + 1]);
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet())
			if (!e.getKey().equals("ACTION") && e.getValue() != null)
				data.append(data.length() > 0 ? "&" : "").append(E(e.getKey())).append('=').append(E(e.getValue()));
		return ServerFixture.Post(fields.get("ACTION"), data.toString());
	}

	static String Sql(String sql, Object... args) throws Exception {
		try (PreparedStatement st = OTPLocalDB.m_dbConnection.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	static String List(String session, String go) throws Exception {
		// go=get gives the contact list and go=next gives the last find results, always from the
		// first entry.
		return Get("/otweb/OTPClientContactList?session=" + session + "&go=" + go + "&start=0");
	}

	/** A contact made through the contact record form; its id. */
	static String NewContact(String last, String company, String date) throws Exception {
		String page = Get("/otweb/OTPClientContactRecord?session=" + fSession1);
		String reply = Submit(Form(page, "OTPClientSaveContact"), "firstname", "Ann", "lastname", last, "company", company, "date", date);
		// The save reply gives the new contact's id in a uniqueid element.
		Matcher m = Pattern.compile("<uniqueid>([^<]+)</uniqueid>").matcher(reply);
		assertTrue(reply, m.find());
		return m.group(1);
	}

	/** Index of the contact's forms on the list page (the list shows its contacts by last name). */
	static int Index(String list, String id) {
		// Counts up through the retrieve forms until it finds the id; if the list runs out, the
		// null form fails the assertion.
		for (int n = 0;; n++) {
			Map<String, String> open = Form(list, "OTPClientRetrieveContact", n);
			assertNotNull("contact " + id + " not listed", open);
			if (id.equals(open.get("id")))
				return n;
		}
	}

	static String Owner(String id) throws Exception {
		return Sql("select contactOwner from otpcontacts where id = ?", id);
	}

	@Test
	public void ContactRecordFormSavesANewContact() throws Exception {
		String page = Get("/otweb/OTPClientContactRecord?session=" + fSession1);
		assertTrue(page, page.contains("New Contact"));
		String id = NewContact("Record" + U, "Acme", "03/15/2027");
		assertEquals("Record" + U, Sql("select lastName from otpcontacts where id = ?", id));
		// The owner is stored as name@servername in upper case.
		assertEquals((kName1 + "@" + OTPServer.GetServer().GetServerName()).toUpperCase(), Owner(id));
	}

	@Test
	public void QuickAddMakesAContactTheListShows() throws Exception {
		String list = List(fSession1, "get");
		String reply = Submit(Form(list, "OTPClientQuickAddContact"), "firstname", "Bob", "lastname", "Quick" + U, "company", "QCo");
		assertTrue(reply, reply.contains("name=\"Bob Quick" + U + "\""));
		list = List(fSession1, "get");
		assertTrue(list, list.contains("Quick" + U + ", Bob"));
		// The second name's list must not show the first name's contact.
		assertTrue(list, !List(fSession2, "get").contains("Quick" + U));
	}

	@Test
	public void ContactsFrameWrapsTheList() throws Exception {
		String page = Get("/otweb/OTPClientContacts?session=" + fSession1 + "&width=800&height=600&go=get");
		assertTrue(page, page.contains("OTPClientContactList?session=" + fSession1));
		// opened without go= too, the main frame asks the list for go=get
		page = Get("/otweb/OTPClientContacts?session=" + fSession1 + "&width=800&height=600");
		// The frame source is HTML-escaped, so &amp; is turned back into & before the GET.
		Matcher main = Pattern.compile("src=\"(/otweb/OTPClientContactList[^\"]*)\"").matcher(page);
		assertTrue(page, main.find());
		assertTrue(Get(main.group(1).replace("&amp;", "&")).contains("<h3>Contacts</h3>"));
	}

	@Test
	public void OpenRetrievesTheContact() throws Exception {
		String id = NewContact("Open" + U, "OpenCo", "03/15/2027");
		String list = List(fSession1, "get");
		// The retrieve form is posted unchanged, and the reply gives the contact's fields as
		// attributes.
		String reply = Submit(Form(list, "OTPClientRetrieveContact", Index(list, id)));
		assertTrue(reply, reply.startsWith("200") && reply.contains("lastname=\"Open" + U + "\"") && reply.contains("companyname=\"OpenCo\""));
	}

	@Test
	public void EditLocksTheContactAndSaveReleasesIt() throws Exception {
		String id = NewContact("Edit" + U, "Before", "03/15/2027");
		String list = List(fSession1, "get");
		int n = Index(list, id);
		// Takes the 2n-th lock form for the contact at index n, the one whose lock field is true.
		Map<String, String> lock = Form(list, "OTPClientLockContact", 2 * n);
		assertEquals("true", lock.get("lock"));
		assertTrue(Body(Submit(lock)).contains("<locked>true</locked>"));
		// The same lock form under the second session is refused, and the reply names the holder.
		String refused = Submit(lock, "session", fSession2);
		assertTrue(refused, refused.contains("<locked user=\"" + kName1 + "\">false</locked>"));
		// The save form for the same contact changes only the company; a first edit gives revision
		// 1 and records the editor.
		String saved = Submit(Form(list, "OTPClientSaveContact", n), "company", "After");
		assertTrue(saved, saved.contains("<revision>1</revision>") && saved.contains("<modifiedby>" + kName1 + "</modifiedby>"));
		assertEquals("After", Sql("select company from otpcontacts where id = ?", id));
		assertEquals("Edit" + U, Sql("select lastName from otpcontacts where id = ?", id));
		// the save released the lock: the second name may lock it now
		assertTrue(Submit(lock, "session", fSession2).contains("<locked>true"));
		// The second name unlocks it so no lock is left behind.
		Submit(lock, "session", fSession2, "lock", "false");
	}

	@Test
	public void SaveIsRefusedForAContactNotOnTheServerOrAnExpiredSession() throws Exception {
		String id = NewContact("Gone" + U, "GoneCo", "03/15/2027");
		String list = List(fSession1, "get");
		Map<String, String> save = Form(list, "OTPClientSaveContact", Index(list, id));
		// The contact is deleted after its save form was read, so the save carries an id that no
		// longer exists; it is refused with 500 and no row is written.
		Submit(Form(list, "OTPClientDeleteContact", Index(list, id)));
		String reply = Submit(save, "lastname", "Back" + U);
		assertTrue(reply, reply.startsWith("500"));
		assertNull(Sql("select id from otpcontacts where lastName = ?", "Back" + U));
		// A session number that was never issued is answered as expired, and nothing is saved.
		reply = Submit(Form(Get("/otweb/OTPClientContactRecord?session=" + fSession1), "OTPClientSaveContact"), "session", "1000000000000000000", "lastname", "Expired" + U);
		assertTrue(reply, reply.contains("expired"));
		assertNull(Sql("select id from otpcontacts where lastName = ?", "Expired" + U));
	}

	@Test
	public void FindContactsRepliesWithTheContactsFoundByTextAndDate() throws Exception {
		String id = NewContact("Xml" + U, "XmlCo", "04/10/2027");
		// The lower-case search text still finds the mixed-case last name.
		String reply = ServerFixture.Post("/otweb/OTPClientFindContacts", "session=" + fSession1 + "&searchfor=xml" + U + "&searchin=1&compare=0&category=0");
		assertTrue(reply, reply.contains("uniqueid=\"" + id + "\""));
		// searchin=22 with compare=5 and a "from..to" range finds the contact dated 04/10/2027;
		// the range 04/11 to 04/12 does not.
		reply = ServerFixture.Post("/otweb/OTPClientFindContacts", "session=" + fSession1 + "&searchfor=04/09/2027..04/11/2027&searchin=22&compare=5&category=0");
		assertTrue(reply, reply.contains("uniqueid=\"" + id + "\""));
		reply = ServerFixture.Post("/otweb/OTPClientFindContacts", "session=" + fSession1 + "&searchfor=04/11/2027..04/12/2027&searchin=22&compare=5&category=0");
		assertTrue(reply, reply.startsWith("200") && !reply.contains(id));
	}

	@Test
	public void FindDialogPutsTheContactsFoundByTextAndDateInTheList() throws Exception {
		NewContact("Found" + U, "FindCo", "05/20/2027");
		NewContact("Other" + U, "FindCo", "05/25/2027");
		Map<String, String> find = Form(Get("/otweb/OTPClientFind?session=" + fSession1 + "&startdate=&enddate=&defaultto=2"), "OTPClientFind");
		// findselect=2 searches contacts. The results are not in the reply; they go to the list
		// shown with go=next.
		String reply = Submit(find, "findselect", "2", "searchforcontacts", "found" + U);
		assertTrue(reply, reply.contains("Contacts found"));
		String list = List(fSession1, "next");
		assertTrue(list, list.contains("Found Contacts") && list.contains("Found" + U) && !list.contains("Other" + U));
		// The date range 05/24 to 05/26 takes the contact dated 05/25 and leaves out the one dated
		// 05/20.
		Submit(find, "findselect", "2", "searchin", "22", "compare", "5", "searchforcontacts", "05/24/2027..05/26/2027");
		list = List(fSession1, "next");
		assertTrue(list, list.contains("Other" + U) && !list.contains("Found" + U));
	}

	@Test
	public void FindDialogListsTheEventsFoundByTextAndDate() throws Exception {
		OTPUser user = OTPServer.GetServer().GetUser(kName1);
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone(kZone));
		// clear() zeroes every field first, so the start is exactly 10:00 New York time with no
		// seconds left from now.
		start.clear();
		start.set(2027, Calendar.JUNE, 8, 10, 0);
		OTPEvent event = new OTPEvent();
		event.InitID();
		event.SetEventCreator(user);
		event.SetEventModifiedBy(user);
		event.SetEventStart(start.getTime());
		// The end is 3,600,000 ms, that is one hour, after the start.
		event.SetEventEnd(new java.util.Date(start.getTimeInMillis() + 3600000L));
		event.SetActualTime(3600);
		event.SetEventName("Review " + U);
		Vector<OTPUser> attendees = new Vector<OTPUser>();
		attendees.add(user);
		event.SetEventAttendees(attendees);
		event.CommitToDB();
		OTPServer.GetServer().EventsChanged();

		Map<String, String> find = Form(Get("/otweb/OTPClientFind?session=" + fSession1 + "&startdate=&enddate=&defaultto=1"), "OTPClientFind");
		// The find form comes filled with the logged-in name as attendee.
		assertEquals(kName1, find.get("attendeelist"));
		String reply = Submit(find, "findselect", "1", "searchfor", "review " + U, "startdate", "06/01/2027", "enddate", "06/30/2027");
		assertTrue(reply, reply.contains("Review " + U) && reply.contains("Jun 08, 2027 10:00 AM"));
		// The search must not leave a findresults.xml file in the web folder.
		assertFalse(new File(ServerFixture.fRoot, "WWW/otweb/xml/findresults.xml").exists());
		// A range of one day on 06/08 still finds the event, and a range starting 06/09 finds
		// none.
		reply = Submit(find, "findselect", "1", "searchfor", "", "startdate", "06/08/2027", "enddate", "06/08/2027");
		assertTrue(reply, reply.contains("Review " + U));
		reply = Submit(find, "findselect", "1", "searchfor", "", "startdate", "06/09/2027", "enddate", "06/30/2027");
		assertTrue(reply, reply.contains("No events found."));
	}

	@Test
	public void TransferGivesTheContactToTheNameThatAcceptsIt() throws Exception {
		String id = NewContact("Moved" + U, "MoveCo", "03/15/2027");
		// Posts sharing settings with the second name in AllowPriv and the first in AssignPriv,
		// and the view-contacts and transfer-to-me boxes on; the transfer dialog then offers the
		// second name.
		ServerFixture.Post("/Dalbetec/OTPSharingPrivs", "AllowPriv=" + E(kName2) + "&AllowPrivGroup=Select+Name&AssignPriv=" + E(kName1) + "&AssignPrivGroup=Select+Name&viewcontactscb=on&transfercontactstomecb=on");
		String list = List(fSession1, "get");
		// The link is picked by this contact's id, which is quoted so the id is matched as literal
		// text.
		Matcher link = Pattern.compile("href=\"(/otweb/OTPClientTransferContact\\?[^\"]*contactid=" + Pattern.quote(id) + ")\"").matcher(list);
		assertTrue(list, link.find());
		String dialog = Get(link.group(1).replace("&amp;", "&"));
		assertTrue(dialog, dialog.contains("<option value=\"" + kName2 + "\">"));
		// the second name may not give away a contact of the first
		String reply = Submit(Form(dialog, "OTPClientTransferContact"), "sessionid", fSession2, "available", kName2);
		assertTrue(reply, reply.contains("Contacts not transferred"));
		// With the first name's own session, the transfer goes through and the owner becomes the
		// second name.
		reply = Submit(Form(dialog, "OTPClientTransferContact"), "available", kName2);
		assertTrue(reply, reply.contains("Contacts transferred"));
		assertEquals((kName2 + "@" + OTPServer.GetServer().GetServerName()).toUpperCase(), Owner(id));
		assertTrue(List(fSession2, "get").contains("Moved" + U));
	}

	@Test
	public void DeleteRemovesTheContactUnlessAnotherUserHasItLocked() throws Exception {
		String id = NewContact("Deleted" + U, "DelCo", "03/15/2027");
		String list = List(fSession1, "get");
		int n = Index(list, id);
		Map<String, String> lock = Form(list, "OTPClientLockContact", 2 * n);
		// The second name locks the contact, so the first name's delete is refused with 405 and
		// the row stays.
		Submit(lock, "session", fSession2);
		Map<String, String> delete = Form(list, "OTPClientDeleteContact", n);
		String reply = Submit(delete);
		assertTrue(reply, reply.startsWith("405"));
		assertNotNull(Owner(id));
		Submit(lock, "session", fSession2, "lock", "false");
		// After the unlock the delete succeeds. Sending the same delete again gives 404, since the
		// contact is gone.
		assertTrue(Submit(delete).startsWith("200"));
		assertNull(Owner(id));
		assertTrue(!List(fSession1, "get").contains("Deleted" + U));
		assertTrue(Submit(delete).startsWith("404"));
	}

	@Test
	public void FindDialogFindsTheEventsByTheCreatedDateOfTheirContact() throws Exception {
		// the contact is created today; its own date field is in 2000
		String id = NewContact("Linked" + U, "LinkCo", "01/01/2000");
		OTPUser user = OTPServer.GetServer().GetUser(kName1);
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone(kZone));
		start.clear();
		start.set(2027, Calendar.JULY, 6, 9, 0);
		OTPEvent event = new OTPEvent();
		event.InitID();
		event.SetEventCreator(user);
		event.SetEventModifiedBy(user);
		event.SetEventStart(start.getTime());
		event.SetEventEnd(new java.util.Date(start.getTimeInMillis() + 3600000L));
		event.SetActualTime(3600);
		event.SetEventName("Visit " + U);
		Vector<OTPUser> attendees = new Vector<OTPUser>();
		attendees.add(user);
		event.SetEventAttendees(attendees);
		// Links the contact to the event by its id before the commit.
		event.GetContacts().add(id);
		event.CommitToDB();
		OTPServer.GetServer().EventsChanged();

		Map<String, String> find = Form(Get("/otweb/OTPClientFind?session=" + fSession1 + "&startdate=&enddate=&defaultto=1"), "OTPClientFind");
		// findselect=3 finds events through their contacts. The contact was created today, so
		// compare code 2 against Jan 01, 2020 finds the event and code 3 finds none.
		String reply = Submit(find, "findselect", "3", "searchfor", "", "startdate", "07/01/2027", "enddate", "07/31/2027", "searchforcontacts", "linked" + U, "searchin", "1", "createddatecompare", "2", "createddate", "Jan 01, 2020");
		assertTrue(reply, reply.contains("Visit " + U));
		reply = Submit(find, "findselect", "3", "searchfor", "", "startdate", "07/01/2027", "enddate", "07/31/2027", "searchforcontacts", "linked" + U, "searchin", "1", "createddatecompare", "3", "createddate", "Jan 01, 2020");
		assertTrue(reply, reply.contains("No events found."));
	}
}
