/*
 * Checks the state ServerFixture leaves behind after startup: the status page and the listening
 * port, the database directory and its tables, and the read-only VIEW account that AddAccess and
 * RemoveAccess create and drop.
 */
package com.dalbetec.otserver;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start: main -> Jigsaw -> otphttpd -> OTPServer.startup; database made, listeners open. */
public class StartTest {
	@BeforeClass
	public static void Start() throws Exception {
		ServerFixture.Start();
	}

	@Test
	public void StartsAndShowsStatus() throws Exception {
		// The status page must report the same listen port that the fixture connects to.
		String page = ServerFixture.Get("/Dalbetec/OTPStatus");
		assertTrue(page, page.startsWith("200"));
		assertTrue(page, page.contains("10.1.4"));
		assertTrue(page, page.contains(String.valueOf(ServerFixture.fListenPort)));
		// A plain TCP connect proves the listener accepts connections, not just that the page
		// names the port.
		try (Socket s = new Socket("127.0.0.1", ServerFixture.fListenPort)) {
			assertTrue(s.isConnected());
		}
		assertTrue(new File(ServerFixture.fRoot, "OTDatabase").isDirectory());
		// The test uses the server's own static connection, so it sees exactly the database the
		// server writes to.
		Connection c = com.dalbetec.otserver.db.OTPLocalDB.m_dbConnection;
		// With null catalog and schema and the "%" name pattern, every schema is searched; only
		// type TABLE is counted, so views are excluded.
		try (ResultSet r = c.getMetaData().getTables(null, null, "%", new String[] { "TABLE" })) {
			int n = 0;
			while (r.next())
				n++;
			assertTrue("tables: " + n, n >= 22);
		}
	}

	/** The account external database access adds reads the names, not their passwords. */
	@Test
	public void ExternalAccessReadsNoPasswords() throws Exception {
		Connection c = com.dalbetec.otserver.db.OTPLocalDB.m_dbConnection;
		// AddAccess creates the VIEW account that the next connection logs in as, with an empty
		// password.
		assertTrue(OTPServer.GetServer().GetDBAccess().AddAccess());
		// Same JDBC URL as the server's connection, but a different user, so the grants of that
		// account apply.
		try (Connection view = DriverManager.getConnection(c.getMetaData().getURL(), "VIEW", "")) {
			view.createStatement().executeQuery("select id, name from otpusers").close();
			try {
				// Reading the password column must throw SQLException; if it returns, fail ends
				// the test.
				view.createStatement().executeQuery("select password from otpusers");
				fail("view reads passwords");
			} catch (SQLException e) {
			}
		} finally {
			// The account is removed in finally, so it never outlasts the test, even when an
			// assertion above fails.
			assertTrue(OTPServer.GetServer().GetDBAccess().RemoveAccess());
		}
	}
}
