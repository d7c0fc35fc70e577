/*
 * Accepts BlackBerry sync connections on a server socket and starts one OTPBBSyncRequest thread
 * per accepted socket. The loop runs until the server reports done or StopBBSync sets the stop
 * flag, and then the listening socket is closed.
 */
package com.dalbetec.otserver.threads.client;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class OTPBBListener extends Thread
{
	OTPServer fServer;
	ServerSocket fAcceptSocket;
	/**
	 * Written by StopBBSync and read in run, both under this object's lock.
	 */
	boolean m_bStop;
	
	public OTPBBListener(OTPServer serv,ServerSocket sock)
	{
		fServer = serv;
		fAcceptSocket = sock;
	}
	
	public void StopBBSync()
	{
		synchronized(this)
		{
			m_bStop = true;
		}
	}
	
	public void run()
	{
		Socket clientSocket = null;
		OTPBBSyncRequest bbSyncRequest;
		
		try
		{
			clientSocket = null;
			
			// With a 500 ms accept timeout, accept throws an InterruptedIOException (its timeout
			// subclass) whenever no client arrives, so the loop rechecks Done and the stop flag
			// about twice a second.
			fAcceptSocket.setSoTimeout(500);
			
			while((fServer.Done() == false))
			{			
				synchronized(this)
				{
					if (m_bStop)
						break;
				}
				
				try
				{
					clientSocket = fAcceptSocket.accept();
				} 
				catch (SocketException sx)
				{
					clientSocket = null;
					OTPUtils.Log(sx.toString(),2);
				}
				catch (InterruptedIOException isx)
				{
					clientSocket = null;
				}
				
				if (clientSocket != null)
				{
					bbSyncRequest = new OTPBBSyncRequest(fServer,clientSocket);
					bbSyncRequest.start();
				}
			}
		} catch (IOException e) {
			// This catch handles errors outside the per-accept handlers, such as a failure to set
			// the timeout: it logs the port and exits the process with status 10.
			OTPUtils.Log("BBListener accept failure on port " + fAcceptSocket.getLocalPort() + " " + e,2);
			System.exit(10);
		}

		OTPUtils.Log("Closing BB accept socket...",0);
		try
		{
			fAcceptSocket.close();
			fAcceptSocket = null;
		} catch (java.io.IOException ex) {
			OTPUtils.Log("[cleanup]: IOException while closing BB socket.",2);
		}
	}
};
