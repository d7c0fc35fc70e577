/*
 * Rebuilds the database on a separate thread and closes client sockets for the duration if the
 * server was accepting clients.
 */
package com.dalbetec.otserver.threads.admin;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

public class OTPRebuildHandler extends Thread
{
	OTPServer fServer;
	
	public OTPRebuildHandler(OTPServer serv)
	{
		fServer = serv;
	}
	
	public void run()
	{
		// The flag is read before the rebuild, so the finally block reopens sockets only if they
		// were open, even when RebuildDB throws.
		boolean bOpenSockets = OTPServer.GetServer().AcceptClients();
		
		try
		{
			if (bOpenSockets)
			{
				OTPUtils.Log("Client sockets deactivated for rebuild.",0);
				fServer.DeactivateSockets();
			}
			fServer.RebuildDB();
		} catch (Exception e){
		} finally {
			if (bOpenSockets)
			{ 
				fServer.ActivateSockets();
				OTPUtils.Log("Client sockets reactivated.",0);
			}
		}
	}
}
