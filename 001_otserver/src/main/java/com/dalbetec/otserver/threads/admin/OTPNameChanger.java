/*
 * Runs the server's ApplyNameChange on a separate thread with the old and new user objects
 * captured at construction; any exception ends the thread without being reported.
 */
package com.dalbetec.otserver.threads.admin;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;

public class OTPNameChanger extends Thread
{
	OTPUser m_oldName;
	OTPUser m_newName;
	OTPServer m_server;
	
	public OTPNameChanger(OTPServer server,OTPUser oldname,OTPUser newname)
	{
		m_oldName = oldname;
		m_newName = newname;
		m_server = server;
	}
	
	public void run()
	{
		try
		{
			m_server.ApplyNameChange(m_oldName,m_newName);
		} catch (Exception e){}
	}
}
