/*
 * Tests the admin console against the one server that ServerFixture starts, over HTTP and through
 * OTPServer.GetServer(). Each reply is a string that starts with its status code, so checks look
 * for "200" at the front and for marker text in the page. The server's first-viewing flag is
 * shared by every test and decides whether OTPAdmin shows the setup wizard or the console
 * frameset, so each test that depends on it sets it first instead of relying on test order. After
 * a change, AwaitIdle waits for the server to settle before the next page is read.
 */
package com.dalbetec.otserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The admin console: frameset and first-run wizard, registration, the console pages. */
public class AdminConsoleTest {
	/**
	 * Runs once before any test here; each test relies on the server it starts.
	 */
	@BeforeClass
	public static void Start() throws Exception {
		ServerFixture.Start();
	}

	static String Enc(String s) throws Exception {
		// Form values are encoded as the pages read them, in ISO-8859-1, so a space becomes "+"
		// and other characters become escapes.
		return URLEncoder.encode(s, "ISO-8859-1");
	}

	static void AwaitIdle() throws Exception {
		// Polls at most 240 times, 250 ms apart, which is about a minute, then fails the test if
		// the server is still busy.
		for (int i = 0; i < 240 && OTPServer.GetServer().IsBusy(); i++)
			Thread.sleep(250);
		assertFalse("server still busy", OTPServer.GetServer().IsBusy());
	}

	@Test
	public void WizardAddsAndRenamesNamesThenOpensConsole() throws Exception {
		// The nanoTime suffix keeps the name from matching one left by an earlier run, which would
		// make the first add fail as a duplicate.
		String name = "AdminWizRoom" + System.nanoTime(), renamed = name + "B";
		// Forcing the first-viewing flag on makes OTPAdmin serve the wizard page; the default type
		// offered in its list is Person.
		OTPServer.GetServer().FirstViewing(true);
		String page = ServerFixture.Get("/Dalbetec/OTPAdmin");
		assertTrue(page, page.startsWith("200") && page.contains("Setup Wizard") && page.contains("<OPTION SELECTED>Person"));

		String xml = ServerFixture.Get("/Dalbetec/OTPWizardSetup?action=add&username=" + Enc(name) + "&usertype=Room");
		assertTrue(xml, xml.contains("ok=\"yes\"") && xml.contains("<user name=\"" + name + "\" type=\"Room\"/>"));
		// Adding the same name a second time must come back with ok="no".
		xml = ServerFixture.Get("/Dalbetec/OTPWizardSetup?action=add&username=" + Enc(name) + "&usertype=Room");
		assertTrue("a name already there is refused: " + xml, xml.contains("ok=\"no\""));
		// The edit names both the old and the new name, and the reply lists the names that exist,
		// so the old one must be gone from it.
		xml = ServerFixture.Get("/Dalbetec/OTPWizardSetup?action=edit&oldusername=" + Enc(name) + "&username=" + Enc(renamed) + "&usertype=Room");
		assertTrue(xml, xml.contains("ok=\"yes\"") && xml.contains("name=\"" + renamed + "\"") && !xml.contains("name=\"" + name + "\""));
		AwaitIdle();
		page = ServerFixture.Get("/Dalbetec/OTPAdmin");
		assertTrue(page, page.contains("editName('" + renamed + "','Room')"));

		// Finishing the wizard with flag=desktop gives the frameset with the desktop client
		// install page, and it clears the first-viewing flag.
		page = ServerFixture.Get("/Dalbetec/OTPAdmin?flag=desktop");
		assertTrue(page, page.contains("<frameset") && page.contains("src=\"OTPInstallClients?type=desk\""));
		assertFalse(OTPServer.GetServer().FirstViewing());
		// With the flag off, OTPAdmin gives the console frameset with the status page and the menu
		// frame.
		page = ServerFixture.Get("/Dalbetec/OTPAdmin");
		assertTrue(page, page.contains("src=\"OTPStatus\"") && page.contains("src=\"admintop.html\""));
		page = ServerFixture.Get("/Dalbetec/admintop.html");
		assertTrue(page, page.startsWith("200") && page.contains("href=\"OTPShutDown\""));
		// Deletes the renamed name so that repeated runs do not leave names behind.
		assertTrue(OTPServer.GetServer().DeleteUserName(renamed));
		AwaitIdle();
	}

	@Test
	public void MenuWebClientLinkOpensTheSettings() throws Exception {
		OTPServer.GetServer().FirstViewing(false);
		assertTrue(ServerFixture.Get("/Dalbetec/OTPAdmin").contains("src=\"admintop.html\""));
		String menu = ServerFixture.Get("/Dalbetec/admintop.html");
		// The link is taken from the menu, so the test follows whatever query string the menu puts
		// on it.
		Matcher link = Pattern.compile("href=\"(OTPWebClientPrefs[^\"]*)\"").matcher(menu);
		assertTrue(menu, link.find());
		String page = ServerFixture.Get("/Dalbetec/" + link.group(1));
		assertTrue(page, page.contains("<h2>Web Client Preferences</h2>") && page.contains("name=\"AssignPrefs\""));
	}

	@Test
	public void RegisterRefusesWrongSerialAndAnnualCode() throws Exception {
		// The annual code is saved before the attempts so the test can show that a refused
		// registration changed nothing.
		String code = OTPServer.GetServer().GetAnnualCode();
		String page = ServerFixture.Get("/Dalbetec/OTPRegister");
		assertTrue(page, page.contains("name=\"serial_number\" value=\"demo\"") && page.contains("demo mode"));
		// A serial number other than demo, sent without a license code, is refused with a message.
		page = ServerFixture.Post("/Dalbetec/OTPRegister", "forceregister=no&serial_number=12345");
		assertTrue(page, page.startsWith("200") && page.contains("Invalid entry - registration not updated."));
		// The demo serial with a wrong code gives the form again, still in demo; the server's
		// serial, code and demo state must be unchanged.
		page = ServerFixture.Post("/Dalbetec/OTPRegister", "forceregister=no&serial_number=demo&license_code=WRONGCODE");
		assertTrue(page, page.startsWith("200") && page.contains("name=\"serial_number\" value=\"demo\""));
		assertEquals("demo", OTPServer.GetServer().GetSerialNumber());
		assertEquals(code, OTPServer.GetServer().GetAnnualCode());
		assertTrue(OTPServer.GetServer().IsDemo());
	}

	@Test
	public void ConsolePagesOpen() throws Exception {
		// The install pages give client addresses, so they are expected to contain the server's
		// HTTP port.
		String port = ":" + ServerFixture.fHttpPort;
		String[][] pages = {
			{ "OTPQuickstart", "Quick Start" },
			{ "OTPUsersList", "Connected Users" },
			{ "OTPViewLog", "Server Log" },
			{ "OTPInstallClients?type=desk", port },
			{ "OTPInstallClients?type=web", port + "/otweb/OTPClientLogin" },
			{ "OTPInstallClients?type=bb", port },
			{ "OTPShutDown", "action=\"OTPShutDown\"" },
		};
		for (String[] p : pages) {
			String page = ServerFixture.Get("/Dalbetec/" + p[0]);
			// Each page must reply 200, contain its marker, and not contain the text "|[".
			assertTrue(p[0] + ": " + page, page.startsWith("200") && page.contains(p[1]) && !page.contains("|["));
		}
		// Opening OTPShutDown by GET only shows its form, so the server must still be running
		// afterward.
		assertTrue(OTPServer.ServerRunning() && !OTPServer.GetServer().Done());
	}

	@Test
	public void OnlineBookingStyleSavesWithNoLogoChosen() throws Exception {
		// the folder the logo files are taken from is there
		new File(ServerFixture.fRoot, "OnlineSched").mkdirs();
		// All the logo and mail file fields are sent empty, which is the case under test; the
		// colors are six-digit hex values.
		StringBuilder post = new StringBuilder("startpage=" + Enc("Find Appointments")
				+ "&logofile=&loginlogofile=&eventemailfile=&eventchangedemailfile=&reminderemailfile="
				+ "&topbarcolorvalue=003366&bkgndcolorvalue=FFFFFF&framecolorvalue=CCCCCC&textcolorvalue=123456");
		// Each of the eight font fields is set to Georgia; every field except "text" also gets a
		// color value.
		for (String f : new String[] { "text", "boldtext", "inputtext", "buttontext", "linktext", "topbarlinktext", "eventtext", "eventlinktext" })
			post.append("&" + f + "family=Georgia" + (f.equals("text") ? "" : "&" + f + "colorvalue=000000"));
		String page = ServerFixture.Post("/Dalbetec/OTPOnlineApptSchedCustom", post.toString());
		assertTrue(page, page.contains("Settings updated."));
	}
}
