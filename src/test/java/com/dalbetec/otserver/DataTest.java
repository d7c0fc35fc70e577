/*
 * Drives the server's data pages end to end: the tests write small import files under the fixture
 * root and post forms that start busy tasks. Run polls the busy page until each task ends, and the
 * results are then checked by SQL on the shared local database connection. Each test adds a suffix
 * from Unique to every name it creates, so "like %u" queries only match that test's rows. Seed
 * imports two names, three contacts and two events for ann<u>, and the export, backup, rebuild and
 * delete tests then check or remove them.
 */
package com.dalbetec.otserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dalbetec.otserver.db.OTPLocalDB;

/**
 * Import (names, contacts, events), export, backup and restore, rebuild, delete, through
 * the admin pages of the started server.
 */
public class DataTest {
	@BeforeClass
	public static void Start() throws Exception {
		// Runs once before any test of this class, so every test can reach the admin pages and the
		// database connection.
		ServerFixture.Start();
	}

	@Test
	public void ImportsNamesContactsAndEventsAndReportsBadRow() throws Exception {
		// Every row this test makes ends in u, which keeps its counts apart from rows left by
		// other tests.
		String u = Unique();
		Seed(u);
		assertNotNull(OTPServer.GetServer().GetUser("ann" + u));
		assertNotNull(OTPServer.GetServer().GetUser("bob" + u));
		// The three seeded companies are Acme<u>, Widgets<u> and Shop<u>, so all three match "%u".
		assertEquals(3, Count("select count(*) from otpcontacts where company like ?", "%" + u));
		assertEquals(2, Count("select count(*) from otpevents where name like ?", "%" + u));
		// Only the Review row had True in the Private column of the seeded events file.
		assertEquals(1, Count("select count(*) from otpevents where name = ? and private = 1", "Review" + u));

		// A row with more fields than the header names is skipped and counted on the result page.
		File bad = Write("names" + u + ".txt", "Name\tEmail\r\ncarl" + u + "\tc@example.com\r\ndan" + u + "\td@example.com\textra\r\n");
		// The header names two fields: carl's row has two and dan's has three, so only dan's row
		// counts as an error.
		String page = Run("/Dalbetec/OTPImportNames", "importfile=" + Enc(bad.getPath()));
		assertTrue(page, page.contains("Import Not Complete") && page.contains("1 records with errors in data file."));
		// The good row is still imported although the result page reports the import as not
		// complete.
		assertNotNull(OTPServer.GetServer().GetUser("carl" + u));
	}

	@Test
	public void ImportPagesRefuseMissingFileWrongTypeAndNoOwner() throws Exception {
		// Only this .doc file is written; the same path with ".csv" appended does not exist.
		File doc = Write("names" + Unique() + ".doc", "Name\r\nx\r\n");
		assertTrue(ServerFixture.Post("/Dalbetec/OTPImportNames", "importfile=" + Enc(doc.getPath() + ".csv")).contains("Selected file does not exist."));
		assertTrue(ServerFixture.Post("/Dalbetec/OTPImportNames", "importfile=" + Enc(doc.getPath())).contains("Unsupported file type."));
		// "Select Name" is the owner list's placeholder, and the page refuses it as no owner.
		assertTrue(ServerFixture.Post("/Dalbetec/OTPImportContacts", "owner=Select+Name&importfile=" + Enc(doc.getPath())).contains("Please select an owner name."));
		assertTrue(ServerFixture.Post("/Dalbetec/OTPImportRestoreDB", "choice=restore&importfile=" + Enc(doc.getPath())).contains("Unsupported file type."));
	}

	@Test
	public void ImportPagesOpenWithoutQuery() throws Exception {
		assertTrue(ServerFixture.Get("/Dalbetec/OTPImportContacts").contains("name=\"importfile\""));
		assertTrue(ServerFixture.Get("/Dalbetec/OTPImportEvents").contains("name=\"importfile\""));
	}

	@Test
	public void ExportsTabAndXmlFiles() throws Exception {
		String u = Unique();
		Seed(u);
		// Both seeded events fall in March 2030, so this range and attendee export both of
		// ann<u>'s events.
		String page = ServerFixture.Post("/Dalbetec/OTPExport", "fromDate=1/1/2030&toDate=12/31/2030&attendees=ann" + u + "&format=Tab+Delimited&saveName=tab" + u);
		assertTrue(page, page.contains("tab" + u + ".txt"));
		String tab = new String(Files.readAllBytes(new File(ServerFixture.fRoot, "WWW/Dalbetec/Export/tab" + u + ".txt").toPath()), StandardCharsets.ISO_8859_1);
		// The row order is not fixed, so either seeded event may come first.
		assertTrue(tab, tab.startsWith("Planning" + u + "\t") || tab.startsWith("Review" + u + "\t"));
		assertEquals(tab, 2, tab.split("\r").length);

		page = ServerFixture.Post("/Dalbetec/OTPExport", "fromDate=1/1/2030&toDate=12/31/2030&attendees=All&format=XML&saveName=xml" + u);
		assertTrue(page, page.contains("xml" + u + ".xml"));
		// The reply holds the status code, then a newline, then the body, which the next check
		// relies on.
		String xml = ServerFixture.Get("/Dalbetec/Export/xml" + u + ".xml");
		assertTrue(xml, xml.startsWith("200\n<?xml") && xml.contains("name=\"Planning" + u + "\"") && xml.contains("companyname=\"Acme" + u + "\""));
	}

	@Test
	public void BackupIsRestoredWithTheSameRows() throws Exception {
		String u = Unique();
		Seed(u);
		File dir = new File(OTPServer.GetServer().GetBackupDirectory());
		String page = Run("/Dalbetec/OTPBackup", "doBackup=yes");
		assertTrue(page, page.contains("Backup Complete"));
		// Taken to be the backup just written, since it has the latest modification time in the
		// directory.
		File backup = Newest(dir);
		assertTrue(backup.getName(), new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8).contains("name=\"Review" + u + "\""));

		// Changes made after the backup are undone by the restore.
		ServerFixture.Post("/Dalbetec/OTPDelete", "fromDate=1/1/2030&toDate=12/31/2030&attendees=ann" + u);
		// With ann<u>'s events gone, the counts after the restore can only come from the backup
		// file.
		assertEquals(0, Count("select count(*) from otpevents where name like ?", "%" + u));
		page = Run("/Dalbetec/OTPImportRestoreDB", "choice=restore&importfile=" + Enc(backup.getPath()));
		assertTrue(page, page.contains("Restore Complete"));
		assertEquals(2, Count("select count(*) from otpevents where name like ?", "%" + u));
		assertEquals(3, Count("select count(*) from otpcontacts where company like ?", "%" + u));
		assertNotNull(OTPServer.GetServer().GetUser("bob" + u));
	}

	@Test
	public void BackupSettingsRefuseUnwritableDirectory() throws Exception {
		String dir = OTPServer.GetServer().GetBackupDirectory();
		// A subdirectory that does not exist is refused; doBackup=no only saves the settings.
		String page = ServerFixture.Post("/Dalbetec/OTPBackup", "doBackup=no&starttime=12+AM&frequency=24&backupdir=" + Enc(dir + "/missing" + Unique()));
		assertTrue(page, page.contains("Invalid directory."));
		page = ServerFixture.Post("/Dalbetec/OTPBackup", "doBackup=no&starttime=12+AM&frequency=24&backupdir=" + Enc(dir));
		// After a valid directory is saved, the page shows the chosen frequency of 24 as selected.
		assertTrue(page, page.contains("Backup settings updated.") && page.contains("<OPTION SELECTED>24</OPTION>"));
	}

	@Test
	public void RebuildKeepsTheRows() throws Exception {
		String u = Unique();
		Seed(u);
		String page = Run("/Dalbetec/OTPRebuildDB", "rebuild=Rebuild");
		assertTrue(page, page.contains("Rebuild Complete"));
		assertEquals(2, Count("select count(*) from otpevents where name like ?", "%" + u));
		assertEquals(3, Count("select count(*) from otpcontacts where company like ?", "%" + u));
		assertNotNull(OTPServer.GetServer().GetUser("ann" + u));
	}

	@Test
	public void DeletesEventsAndContactsOfTheChosenName() throws Exception {
		String u = Unique();
		Seed(u);
		// A second events file gives bob<u> one event, which deleting ann<u>'s events must leave
		// in place.
		File other = Write("events" + u + "b.txt", "Subject\tStart Date\tStart Time\tEnd Date\tEnd Time\r\nOther" + u + "\t03/17/2030\t09:00:00 AM\t03/17/2030\t10:00:00 AM\r\n");
		Run("/Dalbetec/OTPImportEvents", "owner=bob" + u + "&SelectedZone=Etc%2FUTC&importfile=" + Enc(other.getPath()));

		String page = ServerFixture.Post("/Dalbetec/OTPDelete", "fromDate=1/1/2030&toDate=12/31/2030&attendees=ann" + u);
		assertTrue(page, page.contains("The selected events were deleted"));
		assertEquals(0, Count("select count(*) from otpevents where name in (?, ?)", "Planning" + u, "Review" + u));
		assertEquals(1, Count("select count(*) from otpevents where name = ?", "Other" + u));

		// Empty dates and "All" categories limit the delete only by owner, so all three of
		// ann<u>'s contacts go.
		page = ServerFixture.Post("/Dalbetec/OTPDeleteContacts", "fromDate=&toDate=&owners=ann" + u + "&categories=All");
		assertTrue(page, page.contains("The selected contacts were deleted"));
		assertEquals(0, Count("select count(*) from otpcontacts where company like ?", "%" + u));
	}

	// Two names, three contacts (comma file, one quoted field with a comma) and two events (tab
	// file) for ann<u>, each through its import page.
	static void Seed(String u) throws Exception {
		// Two names are imported from a comma file, one per row after the header.
		File names = Write("names" + u + ".csv", "Name,Password,Email,Type,Group,Info\r\nann" + u + ",pw,ann" + u + "@example.com,Person,None,first\r\nbob" + u + ",pw,bob" + u + "@example.com,Person,None,second\r\n");
		assertTrue(Run("/Dalbetec/OTPImportNames", "importfile=" + Enc(names.getPath())).contains("Import Complete"));
		// Brian's last name is quoted because it holds a comma; the import must still read four
		// fields.
		File contacts = Write("contacts" + u + ".csv", "First Name,Last Name,Company,E-mail Address\r\nAlice,Smith,Acme" + u + ",alice@example.com\r\nBrian,\"Jones, Jr\",Widgets" + u + ",brian@example.com\r\nCora,Lee,Shop" + u + ",cora@example.com\r\n");
		assertTrue(Run("/Dalbetec/OTPImportContacts", "owner=ann" + u + "&importfile=" + Enc(contacts.getPath())).contains("Import Complete"));
		File events = Write("events" + u + ".txt", "Subject\tStart Date\tStart Time\tEnd Date\tEnd Time\tDescription\tPrivate\r\nPlanning" + u + "\t03/15/2030\t09:00:00 AM\t03/15/2030\t10:00:00 AM\tplan\tFalse\r\nReview" + u + "\t03/16/2030\t02:30:00 PM\t03/16/2030\t03:30:00 PM\treview\tTrue\r\n");
		// The events are imported in UTC, so their stored times match the times written in the
		// file.
		assertTrue(Run("/Dalbetec/OTPImportEvents", "owner=ann" + u + "&SelectedZone=Etc%2FUTC&importfile=" + Enc(events.getPath())).contains("Import Complete"));
	}

	/** POSTs a form that starts a busy task, waits until the task is done, and returns its result page. */
	static String Run(String path, String form) throws Exception {
		String reply = ServerFixture.Post(path, form);
		// The first reply must already be a 200 page before the wait for the task begins.
		assertTrue(reply, reply.startsWith("200"));
		// The wait gives up after two minutes, and the assertion after the loop then fails if the
		// server is still busy.
		long until = System.currentTimeMillis() + 120000;
		String page;
		do {
			// Sleeping before the first read gives the task time to mark the server busy.
			Thread.sleep(200);
			page = ServerFixture.Get("/Dalbetec/busy.html");
		} while ((page.contains("http-equiv") || OTPServer.GetServer().IsBusy()) && System.currentTimeMillis() < until);
		assertTrue(page, !OTPServer.GetServer().IsBusy());
		return page;
	}

	/**
	 * Binds each value as a string to the placeholders in order, from 1, and returns the first
	 * column of the first row; count(*) queries always return one row.
	 */
	static int Count(String sql, String... values) throws Exception {
		try (PreparedStatement s = OTPLocalDB.m_dbConnection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				s.setString(i + 1, values[i]);
			try (ResultSet r = s.executeQuery()) {
				r.next();
				return r.getInt(1);
			}
		}
	}

	static File Write(String name, String text) throws Exception {
		// Files go under fRoot/DataTest, and the directory is created on first use.
		File f = new File(ServerFixture.fRoot, "DataTest/" + name);
		f.getParentFile().mkdirs();
		// Written as ISO-8859-1 bytes, and any existing file of that name is replaced.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	static File Newest(File dir) {
		File newest = null;
		for (File f : dir.listFiles())
			if (newest == null || f.lastModified() > newest.lastModified())
				newest = f;
		// Fails the test when the directory holds no files.
		assertNotNull(newest);
		return newest;
	}

	/**
	 * Shared by all calls to Unique, which is synchronized so two threads never read the same
	 * count.
	 */
	static int fCount;

	static synchronized String Unique() {
		// For example, at 1234567890123 ms with fCount 4 the result is "d" + 90123 + 4, which is
		// "d901234".
		return "d" + (System.currentTimeMillis() % 100000) + (fCount++);
	}

	static String Enc(String s) throws Exception {
		// Form-encodes the path, including its separators, so it can be sent as one form field.
		return URLEncoder.encode(s, "ISO-8859-1");
	}
}
