/*
 * Tests the admin pages for names, groups and sharing privileges, and holds the HTTP, SQL and wait
 * helpers that ListsTest imports. Renaming names and groups, moving contact owners and changing
 * time zones run on the server in the background. Tests therefore poll with Await until a database
 * condition holds and the server's busy flag clears. Some setup rows, such as a contact and an
 * event, are committed through object classes rather than pages.
 */
package com.dalbetec.otserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;

/** The admin pages for names, groups and sharing, with the background changers they start. */
public class NamesGroupsTest {
	/**
	 * A base-36 suffix from the clock, so names from repeated runs do not clash.
	 */
	static final String U = Long.toString(System.nanoTime() % 1000000, 36);

	@BeforeClass
	public static void Start() throws Exception {
		ServerFixture.Start();
	}

	static String E(String s) throws Exception {
		// Encodes as UTF-8 form data for the page forms.
		return URLEncoder.encode(s, "UTF-8");
	}

	static String Post(String page, String form) throws Exception {
		// Every page path is prefixed with /Dalbetec/; a reply must start with the status code 200
		// or the test fails.
		String reply = ServerFixture.Post("/Dalbetec/" + page, form);
		assertTrue(reply, reply.startsWith("200"));
		return reply;
	}

	static String Get(String page) throws Exception {
		String reply = ServerFixture.Get("/Dalbetec/" + page);
		assertTrue(reply, reply.startsWith("200"));
		return reply;
	}

	static void Contains(String text, String part) {
		// On failure the message shows the missing text and the whole reply.
		assertTrue("no <" + part + "> in:\n" + text, text.contains(part));
	}

	/** First column of the first row, or null when there is none. */
	static String Sql(String sql, Object... args) throws Exception {
		try (PreparedStatement st = OTPLocalDB.m_dbConnection.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			try (ResultSet rs = st.executeQuery()) {
				// The column is read as a string, so numbers and booleans are compared as "1", "0"
				// or "170".
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** Waits for what a background changer does, then until the server is no longer busy. */
	static void Await(Callable<Boolean> done) throws Exception {
		// The wait is limited to 30 seconds.
		long until = System.currentTimeMillis() + 30000;
		// The loop ends only when the condition holds and the server is also no longer busy.
		while (!done.call() || OTPServer.GetServer().IsBusy()) {
			// Fails the test once the deadline has passed.
			assertTrue("background change not done", System.currentTimeMillis() < until);
			Thread.sleep(100);
		}
	}

	static String AddName(String name, String type, String group) throws Exception {
		// The name is added with empty email and password and the notes "n".
		return Post("OTPAddName", "username=" + E(name) + "&nametype=" + E(type) + "&email=&group=" + E(group) + "&notes=n&password=");
	}

	/** "1" or "0" as the database keeps booleans, null when no such name is stored. */
	static String Visible(String name) throws Exception {
		return Sql("select visible from otpusers where name = ?", name);
	}

	@Test
	public void NamesAreAddedRenamedAndDeleted() throws Exception {
		String ann = "Ann " + U, room = "Room " + U, hall = "Hall " + U;
		Contains(AddName(ann, "Person", "None"), "Name added");
		Contains(AddName(room, "Room", "None"), "Name added");
		String list = Get("OTPListNames");
		Contains(list, ">" + ann + "</a></td><td>Person</td>");
		Contains(list, ">" + room + "</a></td><td>Room</td>");
		// A new name is stored as visible.
		assertEquals("1", Visible(ann));
		assertEquals("Room", Sql("select userType from otpusers where name = ?", room));

		// the show-notes flag is kept in displayinfo, set on add and cleared on edit
		String bea = "Bea " + U;
		Contains(Post("OTPAddName", "username=" + E(bea) + "&nametype=Person&email=&group=None&notes=n&showinfocb=on&password="), "Name added");
		// showinfocb=on stores 1 in displayinfo.
		assertEquals("1", Sql("select displayinfo from otpusers where name = ?", bea));
		Contains(Get("OTPEditName?name=" + E(bea)), "name=\"showinfocb\" CHECKED");
		// The edit form leaves out showinfocb, which stores 0.
		Contains(Post("OTPEditName", "orgname=" + E(bea) + "&username=" + E(bea) + "&nametype=Person&email=&group=None&notes=n&password="), "Name updated");
		assertEquals("0", Sql("select displayinfo from otpusers where name = ?", bea));

		// a new name: the page answers busy and the name changer moves everything over
		Contains(Get("OTPEditName?name=" + E(room)), "value=\"" + room + "\"");
		// A username different from orgname starts the background name change.
		Contains(Post("OTPEditName", "orgname=" + E(room) + "&username=" + E(hall) + "&nametype=Room&email=&group=None&notes=moved&password="), "Changing Name");
		// The change is done once no row under the old name is left.
		Await(() -> Visible(room) == null);
		list = Get("OTPListNames");
		Contains(list, ">" + hall + "</a>");
		assertFalse(list.contains(">" + room + "</a>"));
		assertEquals("moved", Sql("select notes from otpusers where name = ?", hall));

		Contains(Get("OTPDeleteName?name=" + E(hall)), "The name " + hall + " has been deleted");
		assertFalse(Get("OTPListNames").contains(">" + hall + "</a>"));
		// A deleted name keeps its row, with visible 0.
		assertEquals("0", Visible(hall));
	}

	@Test
	public void GroupIsAddedSharedRenamedAndDeleted() throws Exception {
		String group = "Team " + U, renamed = "Crew " + U, owner = "Owner " + U, member = "Member " + U;
		Contains(Post("OTPAddGroup", "username=" + E(group) + "&notes=sales"), "Group added");
		Contains(AddName(owner, "Person", "None"), "Name added");
		Contains(AddName(member, "Person", group), "Name added");
		Contains(Get("OTPListGroups"), ">" + group + "</a></td><td>sales</td>");
		Contains(Get("OTPListNames?group=" + E(group)), ">" + member + "</a>");
		// groupName holds the group name, then "@" and more text, so only the part before "@" is
		// compared.
		assertEquals(group, Sql("select groupName from otpusers where name = ?", member).split("@")[0]);

		// the owner lets the member delete his events
		String pair = "&AllowPrivGroup=Select+Name&AssignPriv=" + E(member) + "&AssignPrivGroup=Select+Name";
		Contains(Post("OTPSharingPrivs", "AllowPriv=" + E(owner) + pair + "&viewschedulecb=on&deleteeventscb=on"), "Sharing privileges updated.");
		Contains(Get("OTPSharingPrivs?name=" + E(owner) + "&perm=" + E(member)), "name=\"deleteeventscb\" CHECKED");
		String server = OTPServer.GetServer().GetServerName();
		// The permission slip is looked up by owner and member, each paired with this server's
		// name.
		OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess().FindPermissionSlip(new OTPName(owner, server), new OTPName(member, server));
		assertNotNull(slip);
		assertTrue(slip.CanDeleteEvents());

		Post("OTPEditGroup", "orgname=" + E(group) + "&username=" + E(renamed) + "&groupinfo=sales");
		// The rename is done once no row under the old group name is left.
		Await(() -> Visible(group) == null);
		Contains(Get("OTPListGroups"), ">" + renamed + "</a>");
		// The member's row in the name list shows the new group name.
		Contains(Get("OTPListNames"), ">" + member + "</a></td><td>Person</td><td>unknown</td><td>" + renamed + "</td>");

		Contains(Get("OTPDeleteGroup?name=" + E(renamed)), "The group " + renamed + " has been deleted");
		assertFalse(Get("OTPListGroups").contains(">" + renamed + "</a>"));
		assertEquals("0", Visible(renamed));
	}

	@Test
	public void ContactOwnerAndTimeZoneChangersRun() throws Exception {
		String from = "From " + U, to = "To " + U;
		AddName(from, "Person", "None");
		AddName(to, "Person", "None");
		OTPUser fromUser = OTPServer.GetServer().GetUser(from);
		OTPContact contact = new OTPContact();
		contact.InitID();
		contact.SetCompanyName("Acme " + U);
		contact.SetCreatedBy(fromUser);
		contact.SetModifiedBy(fromUser);
		contact.SetOwnedBy(fromUser);
		// The contact starts out owned by from, so the owner change has something to move.
		contact.CommitToDB();
		OTPEvent event = new OTPEvent();
		event.InitID();
		event.SetEventName("Zone " + U);
		event.SetEventCreator(fromUser);
		event.SetEventModifiedBy(fromUser);
		event.CommitToDB();

		Contains(Post("OTPReplaceContactOwner", "idlist=" + E(from) + "&newid=" + E(to)), "Changing Contact Owner");
		// contactOwner is stored as the upper-cased name followed by "@".
		Await(() -> Sql("select contactOwner from otpcontacts where id = ?", contact.GetID()).startsWith(to.toUpperCase() + "@"));

		Contains(Get("OTPAdjustTimeZones"), "<OPTION>" + from + "</OPTION>");
		// the page starts the change before it reads the busy page, which the change may have moved on to complete
		String changing = Post("OTPAdjustTimeZones", "UsersList=" + E(from) + "&SelectedZone=" + E("America/Denver"));
		assertTrue(changing, changing.contains("<title>Changing Time Zone</title>") || changing.contains("<title>Time Zone Change Complete</title>"));
		// Await also waits for the server to stop being busy, so this test ends only after the
		// change.
		Await(() -> "America/Denver".equals(Sql("select reftimezone from otpevents where id = ?", event.GetEventID())));
	}

	@Test
	public void EmptyAndReservedNamesAreRefused() throws Exception {
		// A name made only of spaces is refused.
		Contains(AddName("   ", "Person", "None"), "You must enter a name for this resource.");
		Contains(AddName("Everyone", "Person", "None"), "Everyone is reserved for sharing privileges purposes");
		String ann = "Kept " + U;
		AddName(ann, "Person", "None");
		// Adding the same name twice is refused the second time.
		Contains(AddName(ann, "Person", "None"), "Name already exists in db, so it was not added.");
		Contains(Post("OTPEditName", "orgname=" + E(ann) + "&username=+&nametype=Person&email=&group=None&notes=&password="), "You cannot remove the name of a resource.");
		// The refused edit leaves the name stored and visible.
		assertEquals("1", Visible(ann));
		Contains(Post("OTPAddGroup", "username=&notes="), "You must enter a name for this group.");
		Contains(Post("OTPAddGroup", "username=All&notes="), "All is used to denote everyone by default");
		Contains(Post("OTPEditPasswords", "server_admin_pw="), "You may not leave the Server Admin password blank.");
		// None of the refused forms stored a row with an empty name.
		assertNull(Sql("select name from otpusers where name = ?", ""));
	}

	@Test
	public void TransferToMePrivilegeIsKeptByARebuild() throws Exception {
		String giver = "Giver " + U, taker = "Taker " + U;
		AddName(giver, "Person", "None");
		AddName(taker, "Person", "None");
		String pair = "&AllowPrivGroup=Select+Name&AssignPriv=" + E(giver) + "&AssignPrivGroup=Select+Name";
		// The taker gets the view-contacts and transfer-contacts-to-me privileges over the giver.
		Contains(Post("OTPSharingPrivs", "AllowPriv=" + E(taker) + pair + "&viewcontactscb=on&transfercontactstomecb=on"), "Sharing privileges updated.");
		String slip = "OTPSharingPrivs?name=" + E(taker) + "&perm=" + E(giver);
		Contains(Get(slip), "name=\"transfercontactstomecb\" CHECKED");
		// The rebuild runs as a busy task, so DataTest.Run waits for it to finish.
		Contains(DataTest.Run("/Dalbetec/OTPRebuildDB", "rebuild=Rebuild"), "Rebuild Complete");
		// The same privilege page still shows the transfer box checked after the rebuild.
		Contains(Get(slip), "name=\"transfercontactstomecb\" CHECKED");
	}
}
