/*
 * Accepts Palm sync links from a syncbuilder server socket and starts an OTPPalmSyncHandler thread
 * for each one. The loop stops when the server reports done or StopPalmSync sets the stop flag,
 * after which the socket is closed.
 */
package com.dalbetec.otserver.threads.client;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

public class OTPPalmSyncListener extends Thread
{
	private OTPServer m_Server;
	private com.syncbuilder.sync.ServerSocket m_Socket;
	/**
	 * Set by StopPalmSync and read in run, both under this object's lock.
	 */
	private boolean m_bStop;
	
	public OTPPalmSyncListener(OTPServer server,com.syncbuilder.sync.ServerSocket socket)
	{
		m_Server = server;
		m_Socket = socket;
		m_bStop = false;
	}
	
	public void StopPalmSync()
	{
		synchronized(this)
		{
			m_bStop = true;
		}
	}
	
	public void run()
	{
		try
		{
			com.syncbuilder.sync.Link clientLink = null;
			
			while (m_Server.Done() == false)
			{		
				synchronized(this)
				{
					if (m_bStop)
						break;
				}
				
				try
				{
					clientLink = m_Socket.accept(500);
				}
				catch (SocketException sx)
				{
					clientLink = null;
					OTPUtils.Log(sx.toString(),2);
				}
				catch (InterruptedIOException isx)
				{
					clientLink = null;
				}
				
				// Done is checked again because it may have changed while accept was waiting; this
				// way no handler is started once shutdown has begun.
				if ((clientLink != null) && (m_Server.Done() == false))
				{
					OTPPalmSyncHandler syncThread = new OTPPalmSyncHandler(m_Server,clientLink);
					syncThread.start();
				}
			}
		} catch (IOException e) {
			// An IOException here is only logged and falls through to closing the socket; the
			// process keeps running.
			OTPUtils.Log("Accept failure on palm sync port " + e,2);
		}
	
		OTPUtils.Log("Closing palm sync accept socket...",0);
		try
		{
			m_Socket.close();
			m_Socket = null;
		} catch (java.io.IOException ex) {
			OTPUtils.Log("[cleanup]: IOException while closing palm sync socket.",2);
		} catch (Exception e) {
			OTPUtils.Log("[cleanup]: Exception while closing palm sync socket.",2);
		}
	}
}
