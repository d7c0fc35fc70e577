/*
 * Exercises the server's client ports end to end over loopback sockets, against the shared fixture
 * server that is started once per class. Out builds big-endian payloads and frames. Desk wraps one
 * desktop connection, numbers each request and checks that the reply echoes that number; BB and
 * OEM each frame a single message for their port and strip the reply header. Each test adds a name
 * through the admin page, creates data through Desk, and reads it back through the port under
 * test. DesktopClient switches client sockets off and turns them back on in a finally block,
 * because the other tests share the same server.
 */
package com.dalbetec.otserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalbetec.otserver.threads.client.OTPListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The desktop and BlackBerry client ports (and the OEM port): small clients speaking the frames the server reads. */
public class ClientProtocolsTest {
	/**
	 * Item type codes sent as words in payloads: kSchd goes with event requests (crel, getd, delo)
	 * and kCntc with contact creation and locking.
	 */
	static final int kSchd = 1399354996, kCntc = 1668572020;

	@BeforeClass
	public static void Start() throws Exception {
		// The server must be running before any test here opens a socket; its ports and root come
		// from ServerFixture.
		ServerFixture.Start();
	}

	/** A payload or frame, big-endian (a version word of 0x0100 or less tells the server so). */
	static class Out extends DataOutputStream {
		/**
		 * The wrapped stream is a ByteArrayOutputStream, which Bytes recovers by casting the
		 * inherited out field; every write accumulates until Bytes copies it out.
		 */
		Out() { super(new ByteArrayOutputStream()); }
		byte[] Bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
		/**
		 * Writes exactly n bytes: the ISO-8859-1 bytes of s, truncated or zero-padded to n. For
		 * example, "desk-client-1" with n=16 gives 13 letters followed by 3 zero bytes.
		 */
		Out Fixed(String s, int n) throws IOException { write(Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), n)); return this; }
		/**
		 * Str writes a 4-byte length and then one byte per char (writeBytes keeps only the low
		 * byte), so the length counts chars. PStr does the same with a 1-byte length, so it only
		 * fits strings of up to 255 chars.
		 */
		Out Str(String s) throws IOException { writeInt(s.length()); writeBytes(s); return this; }
		Out PStr(String s) throws IOException { writeByte(s.length()); writeBytes(s); return this; }
		/**
		 * Each value becomes a 4-byte word. Every builder returns this, so payloads can be
		 * chained.
		 */
		Out Ints(int... v) throws IOException { for (int i : v) writeInt(i); return this; }
		/** An OTPUser as the client sends it: id, name, server, type, picture, mail, password, no group, revision, 24 spare. */
		Out User(String name) throws IOException { Ints(3).Fixed(name, 64).Fixed("", 32).Ints(1); writeBoolean(false); Ints(0, 0, 0); writeLong(0); write(new byte[24]); return this; }
	}

	/**
	 * Reads exactly len bytes, or throws EOFException. Each byte maps to one char, so fixed-width
	 * fields keep their zero padding, which callers trim.
	 */
	static String ReadStr(DataInputStream in, int len) throws IOException {
		byte[] b = new byte[len];
		in.readFully(b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/** A desktop client: frames of version 10, size, client id, command, message id, unused, payload. */
	static class Desk implements AutoCloseable {
		final Socket fSocket;
		final String fClientID;
		/**
		 * Four-char type of the last reply, for example "rply" or "errr".
		 */
		String fReplyType;
		/**
		 * Message id of the last request; it is incremented before each send, so the first frame
		 * carries 1.
		 */
		int fID;

		/**
		 * The 30-second read timeout makes a silent server fail the test instead of hanging it.
		 * With an identity, IvOp is sent first and must answer 1; with null, the connection stays
		 * unidentified.
		 */
		Desk(String clientID, String identity) throws IOException {
			fSocket = new Socket("127.0.0.1", ServerFixture.fListenPort);
			fSocket.setSoTimeout(30000);
			fClientID = clientID;
			if (identity != null)
				assertEquals(1, Send("IvOp", new Out().Ints(1).PStr(identity)).readInt());
		}

		/**
		 * The frame header is 36 bytes: version 10, size, a 16-byte client id, the 4-char command,
		 * the message id and an unused word. The size includes the header, so a 12-byte payload
		 * gives 48.
		 */
		DataInputStream Send(String code, Out payload) throws IOException {
			byte[] p = payload.Bytes();
			Out f = new Out().Ints(10, 36 + p.length).Fixed(fClientID, 16);
			f.writeBytes(code);
			f.Ints(++fID, 0).write(p);
			fSocket.getOutputStream().write(f.Bytes());
			DataInputStream in = new DataInputStream(fSocket.getInputStream());
			// The first reply word is skipped. The second is the total size, and subtracting the 8
			// bytes of these two words leaves the type, an unused word, the echoed id and the
			// payload.
			in.readInt();
			byte[] r = new byte[in.readInt() - 8];
			in.readFully(r);
			DataInputStream reply = new DataInputStream(new ByteArrayInputStream(r));
			fReplyType = ReadStr(reply, 4);
			reply.readInt();
			// The echoed id must equal the one just sent, so requests on one connection have to be
			// answered in order. The returned stream is positioned at the payload.
			assertEquals(fID, reply.readInt());
			return reply;
		}

		/** crel of an event (no attendee: malformed); returns the error code of the reply. */
		int CreateEvent(String id, String title, long start, String attendee, String custom1) throws IOException {
			// Default recurring block, in field order: version 3, how often 0, until 0 (two zero
			// words form the long), days 0, months 0, weeks 0, frequency 1, no exceptions, and an
			// empty zone string.
			return CreateEvent(id, title, start, attendee, custom1, new Out().Ints(3, 0, 0, 0, 0, 0, 0, 1, 0).Str(""));
		}

		/** The same with its recurring info: version, how often, until (long), days, months, weeks, frequency, exceptions (count, longs), zone. */
		int CreateEvent(String id, String title, long start, String attendee, String custom1, Out recurring) throws IOException {
			// Times in this payload are seconds. The event ends one hour after start, and 8943 is
			// the word that getd later reads back.
			Out p = new Out().Ints(2, kSchd, 8943, 5, 1);
			p.writeLong(start);
			p.writeLong(start + 3600);
			p.Ints(0, 3600);
			p.writeLong(start);
			p.writeLong(start);
			// The title takes a fixed 256 bytes, which is why getd reads 256 bytes and trims them.
			p.Fixed(title, 256).writeBoolean(false);
			p.Str(id).write(recurring.Bytes());
			p.Str(custom1).Str("").Str("").Str("");
			p.writeBoolean(false);
			p.Ints(0, 0);
			p.writeBoolean(false);
			p.Ints(0, 0);
			p.writeBoolean(false);
			p.writeShort(0);
			p.writeBoolean(false);
			// The attendee count is 1 or 0. With a null attendee the list is empty, which the
			// server refuses with code 3000, and the two user records that follow carry empty
			// names.
			p.Ints(OTPServer.kTypeChar).Str("agenda").Ints(0, attendee == null ? 0 : 1);
			if (attendee != null)
				p.User(attendee).writeBoolean(false);
			p.User(attendee == null ? "" : attendee).User(attendee == null ? "" : attendee).Ints(0);
			// A crel reply holds status 1 followed by an error code, which is 0 on success.
			DataInputStream r = Send("crel", p);
			assertEquals(1, r.readInt());
			return r.readInt();
		}

		int CreateContact(String id, String lastName, String owner) throws IOException {
			// The payload holds 29 strings, of which only the third (index 2) carries the last
			// name. The owner record is written three times near the end.
			Out p = new Out().Ints(2, kCntc, 1, 1, 1);
			for (int i = 0; i < 29; i++)
				p.Str(i == 2 ? lastName : "");
			p.writeBoolean(false);
			p.writeLong(0);
			p.Str("").writeBoolean(false);
			for (int i = 0; i < 13; i++)
				p.Str("");
			p.Ints(0).writeLong(0);
			p.writeLong(0);
			p.writeLong(0);
			p.Str(id).User(owner).User(owner).User(owner).writeShort(0);
			p.Str("").writeBoolean(false);
			DataInputStream r = Send("crel", p);
			assertEquals(1, r.readInt());
			return r.readInt();
		}

		/** evSm of one name over the coming weeks: the event ids. */
		String EventSummary(String name) throws IOException {
			// The window runs from one day ago to 60 days ahead, in seconds, so events created one
			// day ahead fall inside it.
			long now = System.currentTimeMillis() / 1000;
			Out p = new Out().Ints(1);
			p.writeLong(now - 86400);
			p.writeLong(now + 86400 * 60);
			DataInputStream r = Send("evSm", p.Ints(1).PStr(name));
			assertEquals(1, r.readInt());
			StringBuilder ids = new StringBuilder();
			// Each entry is a 1-byte-length id followed by one word, which the loop's update
			// clause skips. Ids are joined with trailing spaces, for example "DESK-EVT-1
			// DESK-EVT-2 ", in the order the server returns them.
			for (int n = r.readInt(); n-- > 0; r.readInt())
				ids.append(ReadStr(r, r.readUnsignedByte())).append(' ');
			return ids.toString();
		}

		/**
		 * After status 1, the reply holds whether the lock was granted and, when refused, a code
		 * word (1000 in the test).
		 */
		DataInputStream Lock(String contactID, boolean bLock) throws IOException {
			Out p = new Out().Ints(1, kCntc);
			p.writeBoolean(bLock);
			DataInputStream r = Send("lock", p.PStr(contactID));
			assertEquals(1, r.readInt());
			return r;
		}

		public void close() throws IOException {
			fSocket.close();
		}
	}

	/** A name added through the admin page, as an administrator does. */
	static void AddName(String name, String password) throws Exception {
		// Polls every 100 ms until the server no longer reports busy, so the admin post is not
		// made mid-operation.
		while (OTPServer.GetServer().IsBusy())
			Thread.sleep(100);
		ServerFixture.Post("/Dalbetec/OTPAddName", "username=" + URLEncoder.encode(name, "UTF-8") + "&nametype=Person&email=&group=&notes=&password=" + password);
		// The post counts only if the server can now find the name.
		assertNotNull(OTPServer.GetServer().GetUserMain(name));
	}

	@Test
	public void DesktopClient() throws Exception {
		AddName("Desk Tester", "pw");
		// Start one day from now, in seconds, as the desktop frames carry it.
		long start = System.currentTimeMillis() / 1000 + 86400;
		// Both connections identify as the same name but use different client ids, which lets lock
		// contention between clients be checked.
		try (Desk c = new Desk("desk-client-1", "Desk Tester"); Desk other = new Desk("desk-client-2", "Desk Tester")) {
			// An nmSm reply holds status 1, an ignored word, a count, then names with 1-byte
			// lengths.
			DataInputStream names = c.Send("nmSm", new Out().Ints(1, 0));
			assertEquals("rply", c.fReplyType);
			assertEquals(1, names.readInt());
			names.readInt();
			String list = "";
			for (int n = names.readInt(); n-- > 0;)
				list += ReadStr(names, names.readUnsignedByte()) + "\n";
			assertTrue(list, list.contains("Desk Tester\n"));

			assertEquals(0, c.CreateEvent("DESK-EVT-1", "Desk planning", start, "Desk Tester", ""));
			assertEquals(0, c.CreateEvent("DESK-EVT-2", "Desk review", start + 7200, "Desk Tester", ""));
			String ids = c.EventSummary("Desk Tester");
			assertTrue(ids, ids.contains("DESK-EVT-1 ") && ids.contains("DESK-EVT-2 "));

			DataInputStream event = c.Send("getd", new Out().Ints(1, 0, kSchd, 1).PStr("DESK-EVT-2"));
			assertEquals(1, event.readInt());
			assertEquals(8943, event.readInt());
			// The fixed fields between the returned word and the 256-byte title are skipped.
			event.skipBytes(48);
			assertEquals("Desk review", ReadStr(event, 256).trim());
			// With two ids, the reply holds status 1 and count 2, then both bodies, read here as
			// one block of text.
			DataInputStream both = c.Send("getd", new Out().Ints(1, 0, kSchd, 2, 2).PStr("DESK-EVT-1").PStr("DESK-EVT-2"));
			assertEquals(1, both.readInt());
			assertEquals(2, both.readInt());
			String bodies = ReadStr(both, both.available());
			assertTrue(bodies.contains("Desk planning") && bodies.contains("Desk review"));

			// server time: a long (8 bytes, high word first) of the milliseconds since 1970
			DataInputStream time = c.Send("getd", new Out().Ints(1, 1400263789, 1868720672));
			assertEquals(1, time.readInt());
			// The reply echoes a type word and then gives the length of the value, which is 8
			// bytes.
			assertEquals(1818522656, time.readInt());
			assertEquals(8, time.readInt());
			long serverTime = time.readLong();
			assertTrue(String.valueOf(serverTime), Math.abs(serverTime - System.currentTimeMillis()) < 60000);

			DataInputStream deleted = c.Send("delo", new Out().Ints(1, kSchd).PStr("DESK-EVT-1"));
			assertEquals(1, deleted.readInt());
			// delo answers status 1 and error 0, after which only the second event is still
			// listed.
			assertEquals(0, deleted.readInt());
			assertEquals("DESK-EVT-2 ", c.EventSummary("Desk Tester"));

			assertEquals(0, c.CreateContact("DESK-CT-1", "Deskcontact", "Desk Tester"));
			// The lock is held by the first client, so the second is refused with 1000. After
			// release the second may lock and unlock; leaving it locked would affect later tests
			// on the same contact.
			DataInputStream locked = c.Lock("DESK-CT-1", true);
			assertTrue(locked.readBoolean());
			DataInputStream denied = other.Lock("DESK-CT-1", true);
			assertEquals(false, denied.readBoolean());
			assertEquals(1000, denied.readInt());
			assertTrue(c.Lock("DESK-CT-1", false).readBoolean());
			assertTrue(other.Lock("DESK-CT-1", true).readBoolean());
			assertTrue(other.Lock("DESK-CT-1", false).readBoolean());

			// malformed: an event without attendees is refused with 3000
			assertEquals(3000, c.CreateEvent("DESK-EVT-3", "No one", start, null, ""));
		}
		// refused: while the server does not accept clients, the reply is an error with its code
		OTPServer.GetServer().DeactivateSockets();
		// A null identity skips IvOp, so the first request made while sockets are off is the htbt
		// below.
		try (Desk c = new Desk("desk-client-3", null)) {
			DataInputStream refused = c.Send("htbt", new Out().Ints(1));
			assertEquals("errr", c.fReplyType);
			assertEquals(2000, refused.readInt());
		}
		// nor is the shutdown message (type -268435457) served then
		try (Desk c = new Desk("desk-client-4", null)) {
			// writeBytes sends the low byte of each char, giving 0xEF 0xFF 0xFF 0xFF, which is
			// -268435457 read as a big-endian int.
			assertEquals(2000, c.Send("\u00ef\u00ff\u00ff\u00ff", new Out().Ints(1)).readInt());
			assertEquals("errr", c.fReplyType);
			assertTrue(!OTPServer.GetServer().Done());
		} finally {
			// Sockets are turned back on even if an assertion fails, since the other tests share
			// this server.
			OTPServer.GetServer().ActivateSockets();
		}
	}

	/** A BlackBerry message: version, size, type, client id, payload; the reply: count, size, type, payload. */
	static DataInputStream BB(Socket s, int type, Out payload) throws IOException {
		// The body is the type, a client id string and the payload. The two leading words (version
		// 1 and size) count in the size, hence 8 + body size.
		Out body = new Out().Ints(type).Str("bb-tester@example.com");
		body.write(payload.Bytes());
		Out f = new Out().Ints(1, 8 + body.size());
		f.write(body.Bytes());
		s.getOutputStream().write(f.Bytes());
		DataInputStream in = new DataInputStream(s.getInputStream());
		// The reply's first word must be 1. Its size also counts the 8 header bytes, and the body
		// starts with "rply" and the word 90 before the payload.
		assertEquals(1, in.readInt());
		byte[] r = new byte[in.readInt() - 8];
		in.readFully(r);
		DataInputStream reply = new DataInputStream(new ByteArrayInputStream(r));
		assertEquals("rply", ReadStr(reply, 4));
		assertEquals(90, reply.readInt());
		return reply;
	}

	static Out BBLogin(String password) throws IOException {
		// Login payload: name, password, two words (7 and 30), the zone string "GMT" and a false
		// flag.
		Out p = new Out().Str("BB Tester").Str(password).Ints(7, 30).Str("GMT");
		p.writeBoolean(false);
		return p;
	}

	@Test
	public void BlackBerry() throws Exception {
		AddName("BB Tester", "bbpw");
		try (Desk c = new Desk("bb-desk", "BB Tester")) {
			// The event is created through a desktop connection first, so that the handheld
			// download has a server item to send.
			assertEquals(0, c.CreateEvent("BB-SRV-1", "Server meeting", System.currentTimeMillis() / 1000 + 86400, "BB Tester", ""));
		}
		try (Socket s = new Socket("127.0.0.1", ServerFixture.fBBListenPort)) {
			s.setSoTimeout(30000);
			// A wrong password is answered with 0.
			assertEquals(0, BB(s, 1, BBLogin("wrong")).readInt());
		}
		try (Socket s = new Socket("127.0.0.1", ServerFixture.fBBListenPort)) {
			s.setSoTimeout(30000);
			DataInputStream login = BB(s, 1, BBLogin("bbpw"));
			assertEquals(1, login.readInt());
			assertEquals(1, login.readInt());

			// Handheld times are milliseconds, unlike the desktop's seconds. This one is two days
			// ahead, for one hour.
			long start = System.currentTimeMillis() + 2 * 86400000L;
			Out upload = new Out().Ints(1, 0).Str("bb-item-1");
			upload.writeLong(start);
			upload.writeLong(start + 3600000);
			upload.writeBoolean(false);
			upload.Str("BB lunch").writeBoolean(false);
			upload.Str("").Str("from the handheld").Ints(0, 0);
			// Type 2 uploads one item, and 1 means it was accepted.
			assertEquals(1, BB(s, 2, upload).readInt());

			// Type 3 with an ack count of 0 returns the pending server items: status 1, count 1, a
			// 0 word, then the length-prefixed id.
			DataInputStream download = BB(s, 3, new Out().Ints(0));
			assertEquals(1, download.readInt());
			assertEquals(1, download.readInt());
			assertEquals(0, download.readInt());
			assertEquals("BB-SRV-1", ReadStr(download, download.readInt()));
			// Acking both the server event and the uploaded item leaves nothing pending, so the
			// count is 0. Type 99 with an empty payload is answered 1.
			DataInputStream acked = BB(s, 3, new Out().Ints(1).Str("BB-SRV-1").Str("bb-item-2"));
			assertEquals(1, acked.readInt());
			assertEquals(0, acked.readInt());
			assertEquals(1, BB(s, 99, new Out()).readInt());
		}
		try (Desk c = new Desk("bb-desk", "BB Tester")) {
			// The summary "X Y " splits into 2 because split drops the trailing empty string, so
			// it must hold the server event and the uploaded one.
			assertEquals(2, c.EventSummary("BB Tester").split(" ").length);
		}
	}

	/** The OEM port, served by the listener startup opens with -oem (the shared server runs without it). */
	@Test
	public void OEMUpdates() throws Exception {
		AddName("OEM Tester", "pw");
		try (Desk c = new Desk("oem-desk", "OEM Tester")) {
			assertEquals(0, c.CreateEvent("OEM-EVT-1", "Booked outside", System.currentTimeMillis() / 1000 + 86400, "OEM Tester", "ext-42"));
		}
		// Port 0 takes any free port, bound to loopback with a backlog of 5. The true flag gives
		// the listener the OEM mode that the shared server was not started with.
		ServerSocket port = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new OTPListener(OTPServer.GetServer(), port, true).start();
		try (Socket s = new Socket("127.0.0.1", port.getLocalPort())) {
			s.setSoTimeout(30000);
			// A wrong access code is answered 2, after which the server closes the connection, so
			// read returns -1.
			assertEquals(2, OEM(s, 1, "WRONGCOD").readInt());
			assertEquals(-1, s.getInputStream().read());
		}
		try (Socket s = new Socket("127.0.0.1", port.getLocalPort())) {
			s.setSoTimeout(30000);
			assertEquals(0, OEM(s, 1, "CHANGEME").readInt());
			// The type 2 reply (type 3, checked in OEM) starts with a count of at least 1; the
			// rest, read as text, includes the event created above.
			DataInputStream update = OEM(s, 2, "");
			assertTrue(update.readInt() >= 1);
			byte[] events = new byte[update.available()];
			update.readFully(events);
			assertTrue(new String(events, StandardCharsets.ISO_8859_1).contains("OEM-EVT-1"));
			assertEquals(0, OEM(s, 99, "").readInt());
		}
	}

	/** A start with -oem, in its own JVM and root, serves the port and access code set in WWW/Dalbetec/OEMSettings. */
	@Test
	public void OEMStart() throws Exception {
		// A fresh temp root receives every file of serverroot at the same relative path, creating
		// directories as needed.
		Path root = Files.createTempDirectory("otoem");
		Process p = null;
		try {
			Path source = new File(System.getProperty("basedir", "."), "serverroot").toPath();
			try (Stream<Path> walk = Files.walk(source)) {
				for (Path f : (Iterable<Path>) walk::iterator)
					if (!Files.isDirectory(f))
						Files.copy(f, Files.createDirectories(root.resolve(source.relativize(f.getParent()).toString())).resolve(f.getFileName().toString()));
			}
			// Each port the child opens is a new free one, so the child does not collide with the
			// shared server in this JVM.
			int oem = ServerFixture.FreePort();
			Edit(root.resolve("config/http-server.props"), "org.w3c.jigsaw.port=\\d+", "org.w3c.jigsaw.port=" + ServerFixture.FreePort());
			// Only a line that reads exactly port=8602 is replaced; the new port is written with
			// an access code on the next line.
			Edit(root.resolve("WWW/Dalbetec/OEMSettings"), "(?m)^port=8602$", "port=" + oem + "\naccesscode=SITECODE");
			Files.write(root.resolve("WWW/Dalbetec/OTPSettings"), ("listenport=" + ServerFixture.FreePort() + "\nbblistenport=" + ServerFixture.FreePort() + "\n").getBytes());
			// The child uses the same Java home and class path, runs in the root directory, and
			// sends its output to server.out.
			Process child = p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "com.dalbetec.otserver.OTPServer",
					"-root", root.toString(), "-oem").directory(root.toFile()).redirectErrorStream(true).redirectOutput(root.resolve("server.out").toFile()).start();
			// refused until startup opens the port; turned away (2000) while startup holds clients off
			assertTrue("no OEM port " + oem, AlarmsMailIdleTest.Within(120000, () -> {
				// If the child has exited, waiting stops at once instead of polling until the
				// timeout.
				assertTrue("OEM server ended", child.isAlive());
				try (Socket s = new Socket("127.0.0.1", oem)) {
					s.setSoTimeout(30000);
					// A nonzero login reply means startup is still holding clients off, so false
					// makes Within poll again.
					if (OEM(s, 1, "SITECODE").readInt() != 0)
						return false;
					assertEquals(0, OEM(s, 2, "").readInt());
					return OEM(s, 99, "").readInt() == 0;
				} catch (ConnectException e) {
					// The port is not open yet, so this counts as not ready.
					return false;
				}
			}));
		} finally {
			if (p != null) {
				// The child is stopped and awaited for up to 60 seconds before its root is
				// deleted.
				p.destroy();
				p.waitFor(60, TimeUnit.SECONDS);
			}
			try (Stream<Path> walk = Files.walk(root)) {
				// Reverse order deletes files before their directories; any failed delete is
				// ignored.
				walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	static void Edit(Path file, String regex, String to) throws IOException {
		// ISO-8859-1 maps every byte to one char and back, so the file's other bytes come out
		// unchanged. The replacement string is a regex replacement, in which $ and \ are special.
		Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).replaceAll(regex, to).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** An OEM message: version, size of the payload, type, version, payload; the reply likewise. */
	static DataInputStream OEM(Socket s, int type, String payload) throws IOException {
		// Unlike the other ports, the size word counts only the payload (one byte per char), not
		// the 16 header bytes.
		Out f = new Out().Ints(1, payload.length(), type, 1);
		f.writeBytes(payload);
		s.getOutputStream().write(f.Bytes());
		DataInputStream in = new DataInputStream(s.getInputStream());
		assertEquals(1, in.readInt());
		// The reply header is version 1, payload length, reply type and version 1; the reply type
		// must be 3 for a type 2 request and 0 otherwise.
		byte[] r = new byte[in.readInt()];
		int replyType = in.readInt();
		assertEquals(1, in.readInt());
		in.readFully(r);
		assertEquals(type == 2 ? 3 : 0, replyType);
		return new DataInputStream(new ByteArrayInputStream(r));
	}
}
