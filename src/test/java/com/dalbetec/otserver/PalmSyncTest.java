/*
 * Tests a HotSync between an in-memory handheld and the running server. ServerFixture.Start runs
 * once for the class; Desk clients create events and contacts on the server side, and the
 * handheld's datebook and address databases are filled directly. Sync queues a Link for the server
 * to pick up and blocks until the handheld's end status arrives. The assertions compare record
 * counts on both sides after each sync.
 */
package com.dalbetec.otserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbetec.otserver.ClientProtocolsTest.Desk;
import com.dalbetec.otserver.ClientProtocolsTest.Out;
import com.dalbetec.otserver.db.support.PalmSyncUser;
import com.syncbuilder.device.UserInfo;
import com.syncbuilder.storage.Database;
import com.syncbuilder.storage.appointment.Record;
import com.syncbuilder.storage.appointment.repeat;
import com.syncbuilder.sync.Dlp;
import com.syncbuilder.sync.Link;
import com.syncbuilder.sync.ServerSocket;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** A stood-in handheld syncs through OTPPalmSyncListener and OTPPalmSyncHandler. */
public class PalmSyncTest {
	@BeforeClass
	public static void Start() throws Exception {
		ServerFixture.Start();
	}

	/**
	 * Returns the status the sync passed to endHotSync, or -1 if it has not ended within 60 s, so
	 * a hung sync fails the assertEquals(0, …) calls instead of blocking.
	 */
	static int Sync(Link link) throws Exception {
		ServerSocket.queueLink(link);
		return link.getDlp().waitEndHotSync(60000);
	}

	/**
	 * begin is in milliseconds; end is one hour later, e.g. begin 1000000 gives end 4600000.
	 */
	static Record Appointment(String description, long begin) {
		Record r = new Record();
		r.description = description;
		r.begin = new Date(begin);
		r.end = new Date(begin + 3600000);
		return r;
	}

	static com.syncbuilder.storage.address.Record Address(String last, String first) {
		com.syncbuilder.storage.address.Record r = new com.syncbuilder.storage.address.Record();
		r.entry[0] = last;
		r.entry[1] = first;
		return r;
	}

	@Test
	public void HandheldSyncs() throws Exception {
		assertTrue(OTPServer.GetServer().PalmSyncActive());
		ClientProtocolsTest.AddName("Palm Tester", "pw");
		// Seconds, as CreateEvent takes them; handheld dates need milliseconds, hence the * 1000
		// below.
		long now = System.currentTimeMillis() / 1000;
		try (Desk c = new Desk("palm-desk", "Palm Tester")) {
			assertEquals(0, c.CreateEvent("PALM-SRV-1", "Server review", now + 86400, "Palm Tester", ""));
			assertEquals(0, c.CreateContact("PALM-CT-1", "Servercontact", "Palm Tester"));
		}

		Link link = new Link(new UserInfo("Palm Tester", 4711));
		Database dates = link.getDlp().getDatabase(new com.syncbuilder.storage.appointment.DatabaseImpl());
		Database addresses = link.getDlp().getDatabase(new com.syncbuilder.storage.address.DatabaseImpl());
		dates.putRecord(Appointment("Palm dentist", (now + 2 * 86400) * 1000));
		Record standup = Appointment("Palm standup", (now + 3 * 86400) * 1000);
		standup.repeatType = repeat.Weekly;
		standup.repeatFrequency = 1;
		// DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 indexes repeatWeekdays 0..6 and marks
		// today's weekday.
		standup.repeatWeekdays[new java.util.GregorianCalendar().get(java.util.Calendar.DAY_OF_WEEK) - 1] = true;
		standup.repeatEnd = new Date((now + 60 * 86400) * 1000);
		dates.putRecord(standup);
		addresses.putRecord(Address("Palmer", "Ann"));
		addresses.putRecord(Address("Handheld", "Bob"));

		// After the first sync each side holds its own two items plus what came from the other
		// side. That is 3 events, 3 datebook records, 3 address records and 3 server contacts.
		assertEquals(0, Sync(link));
		String events;
		try (Desk c = new Desk("palm-desk", "Palm Tester")) {
			events = c.EventSummary("Palm Tester");
		}
		assertEquals(events, 3, events.split(" ").length);
		// putRecord wrote the new id into standup itself before storing a copy, so standup.getID()
		// finds the event the server made from it.
		assertTrue(OTPServer.GetServer().GetDBAccess().GetEventByPalmID(new PalmSyncUser("Palm Tester", 4711), standup.getID()).GetRecurringInfo().DoesRepeat());
		assertEquals(3, dates.getRecordCount());
		assertEquals(3, addresses.getRecordCount());
		assertEquals(3, OTPServer.GetServer().GetContacts("Palm Tester", false, false).size());
		String onPalm = "";
		// getRecord returns copies; the loop only gathers descriptions to find the server event
		// among the three.
		for (int i = 0; i < 3; i++)
			onPalm += ((Record) dates.getRecord(i)).description + ";";
		assertTrue(onPalm, onPalm.contains("Server review;"));

		// second sync: one change on each side travels, nothing else is sent again
		Record changed = (Record) dates.getRecord(0);
		// Record 0 is the dentist appointment, the first one put. The copy must be marked modified
		// and put back for the change to reach the handheld database and the sync.
		changed.description = "Palm dentist moved";
		changed.setModified(true);
		dates.putRecord(changed);
		try (Desk c = new Desk("palm-desk", "Palm Tester")) {
			assertEquals(0, c.CreateEvent("PALM-SRV-2", "Server second", now + 4 * 86400, "Palm Tester", ""));
		}
		assertEquals(0, Sync(link));
		try (Desk c = new Desk("palm-desk", "Palm Tester")) {
			events = c.EventSummary("Palm Tester");
		}
		// The edited dentist record adds no event; only PALM-SRV-2 is new, giving 4.
		assertEquals(events, 4, events.split(" ").length);
		assertEquals(4, dates.getRecordCount());
		assertEquals(3, addresses.getRecordCount());
		// Revision 1 means the second sync left the unchanged server event as it was.
		assertEquals(1, OTPServer.GetServer().GetDBAccess().GetEventByUniqueID("PALM-SRV-1").GetRevision());

		// sync turned off and on again (as registering does) starts a new listener
		OTPServer.GetServer().DeactivatePalmSync();
		// One second passes between turning sync off and on again.
		Thread.sleep(1000);
		OTPServer.GetServer().ActivatePalmSync();
		// a handheld whose user name the server does not know ends its sync with status 2
		assertEquals(2, Sync(new Link(new UserInfo("Nobody Known", 12))));
	}

	/** A handheld whose clock runs an hour ahead gets a daily event's skipped day an hour later; the server keeps its own. */
	@Test
	public void HandheldClockAheadLeavesTheServerExceptions() throws Exception {
		ClientProtocolsTest.AddName("Palm Ahead Tester", "pw");
		// Tomorrow, in seconds.
		long start = System.currentTimeMillis() / 1000 + 86400;
		Out daily = new Out().Ints(3, 1);
		daily.writeLong(start + 10 * 86400);
		daily.Ints(127, 0, 0, 1, 1).writeLong(start + 2 * 86400);
		try (Desk c = new Desk("palm-ahead-desk", "Palm Ahead Tester")) {
			assertEquals(0, c.CreateEvent("PALM-DAILY-1", "Daily check", start, "Palm Ahead Tester", "", daily.Str("")));
		}
		// The server's first exception of the daily event, in milliseconds, as the reference for
		// both checks below.
		long skipped = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID("PALM-DAILY-1").GetRecurringInfo().m_exceptions.get(0).getTime();

		UserInfo user = new UserInfo("Palm Ahead Tester", 4712);
		// This handheld reports a clock 3600000 ms (one hour) ahead of the server.
		Dlp ahead = new Dlp(user) {
			public Date getTime() { return new Date(System.currentTimeMillis() + 3600000L); }
		};
		// The server reaches the handheld only through getDlp, so it must return the Dlp with the
		// shifted clock.
		Link link = new Link(user) {
			public Dlp getDlp() { return ahead; }
		};
		Database dates = ahead.getDatabase(new com.syncbuilder.storage.appointment.DatabaseImpl());
		assertEquals(0, Sync(link));
		assertEquals(1, dates.getRecordCount());
		// The handheld's exception is the server's moved by the clock offset, e.g. skipped +
		// 3600000.
		assertEquals(skipped + 3600000L, ((Record) dates.getRecord(0)).exceptions[0].getTime());
		assertEquals(skipped, OTPServer.GetServer().GetDBAccess().GetEventByUniqueID("PALM-DAILY-1").GetRecurringInfo().m_exceptions.get(0).getTime());
	}
}
