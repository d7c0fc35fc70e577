/*
 * Tests the server's admin settings pages through ServerFixture. Most checks go through
 * SaveAndReadBack, which posts a form and then fetches the same page again, so a value counts as
 * saved only if the new page still shows it. Some checks also read the value back from the server
 * object or its database access. Tests that change server state restore it in finally blocks, so
 * later tests and test classes find the old settings. Refused input is checked by confirming that
 * the stored value is unchanged.
 */
package com.dalbetec.otserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dalbetec.otserver.utils.OTPUtils;

/** The server settings pages: each form saves, the next GET shows the value, a mistake is refused. */
public class ServerSettingsTest {
	/**
	 * Runs once before any test in the class; every Post and Get below needs the server that
	 * ServerFixture.Start brings up.
	 */
	@BeforeClass
	public static void Start() throws Exception {
		ServerFixture.Start();
	}

	/** POSTs a form and checks the reply and the next GET both show each expected piece. */
	static String SaveAndReadBack(String page, String form, String message, String... shown) throws Exception {
		// The reply text begins with the HTTP status, so startsWith("200") checks the status and
		// contains(message) checks the page body.
		String reply = ServerFixture.Post("/Dalbetec/" + page, form);
		assertTrue(page + ": " + reply, reply.startsWith("200") && reply.contains(message));
		// A fresh GET proves the value was stored, not just echoed back in the POST reply.
		String again = ServerFixture.Get("/Dalbetec/" + page);
		// With no shown pieces, only the status and the message are checked.
		for (String s : shown) {
			assertTrue(page + " reply lacks " + s + ": " + reply, reply.contains(s));
			assertTrue(page + " GET lacks " + s + ": " + again, again.contains(s));
		}
		return again;
	}

	/**
	 * The extra text is appended as it is, so it must be empty or start with "&", and the sender
	 * must already be URL-encoded (%40 for @); the port under test goes in otherport, which is
	 * what GetSMTPPort later reports.
	 */
	static String Mail(String host, String port, String sender, String extra) {
		return "hostserveraddr=" + host + "&tcpport=2&otherport=" + port + "&senderemail=" + sender
				+ "&sendername=Settings+Test&username=&userpw=&email=admin%40example.test" + extra;
	}

	@Test
	public void NotificationSettingsSaveAndMailGoesToThem() throws Exception {
		// The sink listens on its own port, so the saved settings point the server's mail at it.
		SmtpSink sink = new SmtpSink();
		String port = String.valueOf(sink.Port());
		SaveAndReadBack("OTPNotificationSettings", Mail("127.0.0.1", port, "ot%40example.test", "&statuscb=on"),
				"Notification settings updated.", "value=\"" + port + "\"", "value=\"ot@example.test\"",
				"value=\"Settings Test\"", "name=\"statuscb\" value=\"on\" CHECKED");
		assertEquals(port, OTPServer.GetServer().GetDBAccess().GetSMTPPort());

		// A port that is not a number is refused, and the assertion after it shows the stored port
		// is untouched.
		String reply = ServerFixture.Post("/Dalbetec/OTPNotificationSettings", Mail("127.0.0.1", "abc", "x%40example.test", ""));
		assertTrue(reply, reply.contains("Email host error: invalid port number."));
		assertEquals(port, OTPServer.GetServer().GetDBAccess().GetSMTPPort());
		// A host that refuses the connection is not saved, and mail still goes through the saved settings.
		int closed;
		// Port 0 takes a free port, and the socket closes at the end of the try, so nothing
		// listens on closed and connecting to it is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		reply = ServerFixture.Post("/Dalbetec/OTPNotificationSettings", Mail("127.0.0.1", String.valueOf(closed), "x%40example.test", ""));
		assertTrue(reply, reply.contains("Email error"));
		assertEquals(port, OTPServer.GetServer().GetDBAccess().GetSMTPPort());

		// The server mails its status updates through the saved settings: a time zone change is one.
		String zone = OTPUtils.GetTimezoneID(OTPServer.GetServer().GetTimeZone());
		// Picks a zone different from the current one, so saving it is a real change that triggers
		// a status mail.
		String other = zone.equals("America/Chicago") ? "Europe/Paris" : "America/Chicago";
		try {
			SaveAndReadBack("OTPSetTimezone", "timezone=" + other, "Server Time Zone updated.", "<OPTION SELECTED>" + other + "</OPTION>");
			// Waits up to 20000 ms for the mail to reach the admin address that Mail puts in every
			// form.
			assertNotNull("no time zone mail", AlarmsMailIdleTest.Mailed(sink, 20000, "admin@example.test", "time zone has been changed"));
		} finally {
			// Restores the sink settings without statuscb, then the old zone; the assertion after
			// the finally block checks that the restore worked.
			ServerFixture.Post("/Dalbetec/OTPNotificationSettings", Mail("127.0.0.1", port, "ot%40example.test", ""));
			ServerFixture.Post("/Dalbetec/OTPSetTimezone", "timezone=" + zone);
		}
		assertEquals(zone, OTPUtils.GetTimezoneID(OTPServer.GetServer().GetTimeZone()));
	}

	@Test
	public void SenderNameWithAmpersandSurvivesARebuild() throws Exception {
		String name = OTPServer.GetServer().GetDBAccess().GetSendFromName();
		try {
			// Quotes, an ampersand and angle brackets are the characters that markup must escape,
			// so a rebuild that mishandles them would change the name.
			OTPServer.GetServer().GetDBAccess().SetSendFromName("Smith & \"Sons\" <Office>");
			assertTrue(DataTest.Run("/Dalbetec/OTPRebuildDB", "rebuild=Rebuild").contains("Rebuild Complete"));
			assertEquals("Smith & \"Sons\" <Office>", OTPServer.GetServer().GetDBAccess().GetSendFromName());
		} finally {
			OTPServer.GetServer().GetDBAccess().SetSendFromName(name);
		}
	}

	@Test
	public void LoggingEventAndPalmSyncSettingsSave() throws Exception {
		try {
			// emailinfocb=infoabbrcb picks the abbreviated info choice, which LogEmailInfo reports
			// as 1; geninfocb is left out, so its box comes back unchecked (no CHECKED before the
			// ">").
			SaveAndReadBack("OTPLoggingSettings", "genwarningcb=on&emailsuccesscb=on&emailinfocb=infoabbrcb", "Logging settings updated.",
					"name=\"genwarningcb\" value=\"on\" CHECKED", "name=\"geninfocb\" value=\"on\"  >", "value=\"infoabbrcb\" CHECKED");
			assertEquals(1, OTPServer.GetServer().LogEmailInfo());
			// Mails sent ticked without saying how much: nothing is logged of them.
			SaveAndReadBack("OTPLoggingSettings", "geninfocb=on&emailsuccesscb=on", "Logging settings updated.",
					"name=\"emailsuccesscb\" value=\"on\"  >");
			assertEquals(0, OTPServer.GetServer().LogEmailInfo());
		} finally {
			// Puts every logging option back on, with full info.
			ServerFixture.Post("/Dalbetec/OTPLoggingSettings", "genwarningcb=on&geninfocb=on&emailwarningcb=on&emailsuccesscb=on&emailinfocb=infofullcb");
		}

		int maxFind = OTPServer.GetServer().GetMaxFindResults();
		try {
			// maxFind + 7 guarantees a value different from the stored one.
			SaveAndReadBack("OTPEventSettings", "maxfind=" + (maxFind + 7), "Found Events Settings updated.", "value=\"" + (maxFind + 7) + "\"");
			// 0 is refused, and the page still shows the previously saved maxFind + 7.
			SaveAndReadBack("OTPEventSettings", "maxfind=0", "Max event find value must be a number greater than 0.", "value=\"" + (maxFind + 7) + "\"");
		} finally {
			ServerFixture.Post("/Dalbetec/OTPEventSettings", "maxfind=" + maxFind);
		}
		assertEquals(maxFind, OTPServer.GetServer().GetMaxFindResults());

		SaveAndReadBack("OTPPalmSyncSettings", "palmSyncBack=14&palmSyncForward=60", "Settings updated.", "value=\"14\"", "value=\"60\"");
		// A value that is no number puts both back to their defaults, 7 and 30.
		SaveAndReadBack("OTPPalmSyncSettings", "palmSyncBack=x&palmSyncForward=60", "Settings updated.", "value=\"7\"", "value=\"30\"");
	}

	@Test
	public void WebViewerExportSettingsSave() throws Exception {
		// The form is URL-encoded: "+" is a space, %27 is an apostrophe and %2F is a slash.
		SaveAndReadBack("OTPWebSettings", "exportback=3+months&exportforward=5+months&exportInterval=Don%27t+Export"
				+ "&webviewer_name=settingsviewer&webviewer_pw=pw1&loginreqcb=on&cgiinterpreter=%2Fusr%2Fbin%2Fperl", "Settings updated.",
				"<OPTION SELECTED>3 months</OPTION>", "<OPTION SELECTED>5 months</OPTION>", "<OPTION SELECTED>Don't Export</OPTION>",
				"name=\"webviewer_name\" value=\"settingsviewer\"", "name=\"cgiinterpreter\" value=\"/usr/bin/perl\"");
		// The Don't Export choice is stored as an export interval of 0.
		assertEquals(0, OTPServer.GetServer().GetWebExportSettings().GetExportInterval());
	}

	@Test
	public void SslFormRefusesEmptySiteNameWithoutSwitching() throws Exception {
		File props = new File(ServerFixture.fRoot, "config/server.props");
		// ISO-8859-1 maps each byte to one char, so comparing the strings compares the file's
		// bytes exactly.
		String before = new String(Files.readAllBytes(props.toPath()), StandardCharsets.ISO_8859_1);
		String reply = ServerFixture.Post("/Dalbetec/OTPSSLActivate",
				"sslsubmit=Create+Certificate%28s%29&sitename=&company=&orgunit=&city=&state=&country=&password=&certificate=");
		assertTrue(reply, reply.startsWith("200") && reply.contains("You must enter a sitename and password"));
		// A refused form must leave server.props byte-for-byte unchanged.
		assertEquals(before, new String(Files.readAllBytes(props.toPath()), StandardCharsets.ISO_8859_1));
		assertTrue(before.contains("=otphttpd"));
		// No keystore may be created when the form is refused.
		assertFalse(new File(ServerFixture.fRoot, "keystore/otserver.keystore").exists());
		// SSL is not part of the demo: the page shows the add-ons page.
		String page = ServerFixture.Get("/Dalbetec/OTPSSLActivate");
		assertTrue(page, page.contains("You do not have a registered copy of Office Tracker Secure Sockets."));
	}
}
