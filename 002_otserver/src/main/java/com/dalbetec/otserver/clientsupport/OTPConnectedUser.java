/*
 * Tracks one client's address, identity, and connect, disconnect and last-contact times. Every
 * accessor is synchronized, so threads handling the same client see consistent values.
 */
package com.dalbetec.otserver.clientsupport;

import java.util.Date;

public class OTPConnectedUser {
	
	private String fClientIP;
	private String fLastIdentity;
	private Date fLastConnect;
	private Date fLastDisconnect;
	private Date fLastContact;
	private boolean  m_bConnected;
	private String m_userID;
	
	/**
	 * A new record starts connected, with connect and contact times stamped now; last disconnect
	 * stays null until Disconnect is called.
	 */
	public OTPConnectedUser( String clientip, String userID )
	{
		fLastIdentity = new String("Unknown");
		fClientIP = clientip;
		m_userID = userID;
		m_bConnected = true;
		fLastConnect = new Date();
		fLastDisconnect = null;
		Contact();
	}

	public synchronized String GetClientIP()
	{
		return fClientIP;
	}
	
	public synchronized String GetUserID()
	{
		return m_userID;
	}
	
	public synchronized Date GetLastConnect()
	{
		return fLastConnect;
	}
	
	public synchronized Date GetLastDisconnect()
	{
		return fLastDisconnect;
	}
	
	public synchronized Date GetLastContact()
	{
		return fLastContact;
	}
	
	/**
	 * Any contact also marks the user connected again, whereas Connect resets the connect time but
	 * not the contact time.
	 */
	public synchronized void Contact()
	{
		fLastContact = new Date();
		m_bConnected = true;
	}
	
	public synchronized String GetLastIdentity()
	{
		return fLastIdentity;
	}
	
	public synchronized void SetLastIdentity( String lastidentity )
	{
		fLastIdentity = lastidentity;
	}
	
	public synchronized void Disconnect()
	{
		m_bConnected = false;
		fLastDisconnect = new Date();
	}

	public synchronized void Connect()
	{
		m_bConnected = true;
		fLastConnect = new Date();
	}
	
	public synchronized boolean Connected()
	{
		return m_bConnected;
	}
}
