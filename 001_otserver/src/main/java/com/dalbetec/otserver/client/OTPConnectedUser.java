/*
 * Tracks one client's IP, user ID, last identity and its connect, disconnect and contact times,
 * with every method synchronized on the instance so separate threads can update and read it. A new
 * user counts as connected, with connect and contact set to now.
 */
package com.dalbetec.otserver.client;

import java.util.Date;

public class OTPConnectedUser {
	private String fClientIP;
	private String fLastIdentity;
	private Date fLastConnect;
	private Date fLastDisconnect;
	private Date fLastContact;
	private String m_userID;
	private boolean m_bConnected;

	public OTPConnectedUser(String clientip, String userID) {
		fLastIdentity = new String ("Unknown");
		fClientIP = clientip;
		m_userID = userID;
		m_bConnected = true;
		fLastConnect= new Date();
		fLastDisconnect = null;
		Contact();
	}
	
	public synchronized String GetClientIP() { return fClientIP; }
	public synchronized String GetUserID() { return m_userID; }
	public synchronized Date GetLastConnect() { return fLastConnect; }
	public synchronized Date GetLastDisconnect() { return fLastDisconnect; }
	public synchronized Date GetLastContact() { return fLastContact; }
	/**
	 * Contact also sets the connected flag, so a contact after Disconnect marks the user connected
	 * again without changing the last connect time.
	 */
	public synchronized void Contact() { fLastContact = new Date(); m_bConnected = true; }
	public synchronized String GetLastIdentity() { return fLastIdentity; }
	public synchronized void SetLastIdentity(String lastidentity) { fLastIdentity = lastidentity; }
	
	public synchronized void Disconnect() { m_bConnected = false; fLastDisconnect = new Date(); }
	public synchronized void Connect() { m_bConnected = true; fLastConnect = new Date(); }
	public synchronized boolean Connected() { return m_bConnected; }
	
}
