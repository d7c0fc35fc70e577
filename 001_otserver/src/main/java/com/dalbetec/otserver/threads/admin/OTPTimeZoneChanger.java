/*
 * Runs the server's ApplyTimeZoneChange on a separate thread for one user and the new zone string;
 * any exception ends the thread without being reported.
 */
package com.dalbetec.otserver.threads.admin;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;

public class OTPTimeZoneChanger extends Thread
{
	OTPUser m_name;
	OTPServer m_server;
	String m_newZone;
	
	public OTPTimeZoneChanger(OTPServer server,OTPUser name,String newZone)
	{
		m_name = name;
		m_newZone = newZone;
		m_server = server;
	}
	
	public void run()
	{
		try
		{
			m_server.ApplyTimeZoneChange(m_name,m_newZone);
		} catch (Exception e){}
	}
}
