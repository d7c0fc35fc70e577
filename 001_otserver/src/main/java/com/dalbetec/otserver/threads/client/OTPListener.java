/*
 * Accepts client connections on a server socket until the server reports done, then closes the
 * socket. Each accepted socket is either serviced through ServiceOEMConnection on this thread when
 * the listener was built in OEM mode, or given its own OTPServerRequest thread.
 */
package com.dalbetec.otserver.threads.client;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class OTPListener extends Thread
{
	OTPServer fServer;
	ServerSocket fAcceptSocket;
	boolean m_bOEM;
	
	public OTPListener(OTPServer serv,ServerSocket sock,boolean bOEM)
	{
		fServer = serv;
		fAcceptSocket = sock;
		m_bOEM = bOEM;		
	}
	
	public void run()
	{
		Socket clientSocket = null;
		OTPServerRequest serverRequest;
		
		try
		{
			clientSocket = null;
			
			// The 500 ms accept timeout surfaces as an InterruptedIOException, which lets the loop
			// recheck Done regularly.
			fAcceptSocket.setSoTimeout(500);
			
			while(fServer.Done() == false)
			{			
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
				    // In OEM mode the accept loop does not resume until ServiceOEMConnection
				    // returns.
				    if (m_bOEM)
				    {
				        fServer.ServiceOEMConnection(clientSocket);
				    } else {
					    serverRequest = new OTPServerRequest(fServer,clientSocket);
					    serverRequest.start();
					}
				}
			}
		} catch (IOException e) {
			// Failures outside the per-accept handlers log the port and exit the process with
			// status 10.
			OTPUtils.Log("Accept failure on port " + fAcceptSocket.getLocalPort() + " " + e,2);
			System.exit(10);
		}
	
		OTPUtils.Log("Closing accept socket...",0);
		try
		{
			fAcceptSocket.close();
			fAcceptSocket = null;
		} catch (java.io.IOException ex) {
			OTPUtils.Log("[cleanup]: IOException while closing server socket.",2);
		}
	}
};
