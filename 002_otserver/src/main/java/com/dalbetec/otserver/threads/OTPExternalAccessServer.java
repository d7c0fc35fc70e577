/*
 * Starts and stops an HSQLDB network server exposing the file database OTDatabase/otdb under the
 * alias dbaccess.
 */
package com.dalbetec.otserver.threads;

import org.hsqldb.Server;

public class OTPExternalAccessServer {
	
	private Server	m_DBServer = null;
	
	public void startServer() {
		String serverProps = "database.0=file:OTDatabase/otdb;dbname.0=dbaccess";
		m_DBServer = new org.hsqldb.Server();
		m_DBServer.putPropertiesFromString(serverProps);
		m_DBServer.start();
	}

	public void stopServer() {
		if (m_DBServer != null) {
			m_DBServer.stop();
			// Clearing the reference makes a repeat stopServer call do nothing.
			m_DBServer = null;
		}
	}

}
