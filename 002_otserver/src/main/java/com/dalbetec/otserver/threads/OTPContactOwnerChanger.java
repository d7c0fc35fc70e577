package com.dalbetec.otserver.threads;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;

import java.util.Vector;

// This class sets the owner of all contacts for any userID in the passed vector to newOwner
public class OTPContactOwnerChanger extends Thread {

	/**
	 * Contains the user IDs whose contacts are handed over to m_newOwner on a separate thread.
	 */
	Vector m_oldOwners;
	OTPUser	m_newOwner;
	OTPServer m_server;
	
	public OTPContactOwnerChanger(OTPServer server, Vector oldOwners, OTPUser newOwner) {
		m_oldOwners = oldOwners;
		m_newOwner = newOwner;
		m_server = server;
	}
	
	/**
	 * Failures are ignored, so the caller gets no sign of whether the handover finished.
	 */
	public void run() {
		try {
			m_server.ReplaceContactOwner(m_oldOwners, m_newOwner);
		}
		catch(Exception e) {
		}
	}
}
