/*
 * Runs the server's contact-owner replacement on a separate thread, passing it the vector of old
 * owners and the new owner captured at construction; any exception from the call ends the thread
 * without being reported.
 */
package com.dalbetec.otserver.threads.admin;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;

import java.util.Vector;

public class OTPContactOwnerChanger extends Thread 
{
	Vector m_oldOwners;
	OTPUser m_newOwner;
	OTPServer m_server;
	
	public OTPContactOwnerChanger(OTPServer server,Vector oldOwners, OTPUser newOwner)
	{
		m_oldOwners = oldOwners;
		m_newOwner = newOwner;
		m_server = server;
	}
	
	public void run()
	{
		try
		{
			m_server.ReplaceContactOwner(m_oldOwners,m_newOwner);
		} catch (Exception e){}
	}
}
