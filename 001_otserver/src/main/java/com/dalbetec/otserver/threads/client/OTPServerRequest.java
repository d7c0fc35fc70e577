/*
 * Serves one desktop client socket: each pass gets a WinClientMessage from the server, registers
 * the connection and passes the message to processMessage. The first accepted user is remembered,
 * and later ones are compared with it. The loop ends on refusal, a false processing result, a
 * protocol or I/O error, or a read timeout with no connected user, and the finally block closes
 * the socket in every case.
 */
package com.dalbetec.otserver.threads.client;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.OTPConnectedUser;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.w3c.tools.resources.ProtocolException;

public class OTPServerRequest extends Thread
{
	OTPServer fServer;
	Socket fSocket;
	OTPConnectedUser user;
	
	public OTPServerRequest(OTPServer serv,Socket sock)
	{
		fServer = serv;
		fSocket = sock;
		user = null;
	}
	
	public void run()
	{
		OTPConnectedUser newUser = null;
		WinClientMessage message = null;		
		Socket clientSocket = fSocket;
		
		try
		{
			while(fServer.Done() == false)
			{			
				try
				{
					message = fServer.getMessage(clientSocket,false);				
					// While the server is accepting, every message type except kShutdown registers
					// through NoticeConnection; a null result means the client limit is reached,
					// which refuses the message and may send an alert email.
					boolean bAcceptClient = fServer.AcceptClients();
					if (bAcceptClient)
					{						
						// this message type is processed without registering a connection
						if (message.GetMessageType() != OTPServer.kShutdown)
						{
							newUser = fServer.NoticeConnection(clientSocket.getInetAddress().getHostAddress(),message.GetMessageMacAddress());
							if (newUser == null)
							{
								bAcceptClient = false;
								OTPUtils.Log("Maximum number of clients connected - client connection refused.",1);	
								if (fServer.GetDBAccess().GetSendEmailAlerts())
								{
									try
									{
										OTPServer.GetServer().GetMailer().SendEMail(
											fServer.GetDBAccess().GetSMTPEmail(),
											fServer.GetDBAccess().GetSendToEmail(),
											fServer.fAppName + " Alert",
											"The attempted client connection to your " + 
											fServer.fAppName + " Server exceeded the maximum number currently allowed.",false);
									}
									catch (Exception e)
									{
										OTPUtils.Log("Error sending email alert: " + e.getMessage(),12);
										OTPServer.GetServer().SetMsg("Error sending email alert: " + e.getMessage());
									}
								}
							}
						}
						// A shutdown that begins during registration also refuses the message.
						if (fServer.Done())
							bAcceptClient = false;
					}
					else
					{
						OTPUtils.Log("Server not accepting clients.",1);
					}
					
					// processMessage is evaluated first, so a refused message is still processed
					// with bAcceptClient false before the loop breaks.
					if ((fServer.processMessage(message,bAcceptClient) == false) || (bAcceptClient == false))
					{
						break;
					}
					if (user == null)
					{
						user = newUser;
						// A 500 ms read timeout is set once, after the first accepted message, so
						// idle reads reach the SocketTimeoutException handler.
						if (clientSocket.getSoTimeout() == 0)
						{
							clientSocket.setSoTimeout(500);
						}
					} else {
						if (!user.GetUserID().equals(newUser.GetUserID()))
						{
							OTPUtils.Log(Long.toString(getId()) + "-Somehow the user changed on this socket!!!",1);
						}
					}
				} catch (ProtocolException pe) {
					OTPUtils.Log("ProtocolException: " + pe,2);
					break;
				} catch (SocketTimeoutException ste) {
					// A timeout ends the session only when no user is remembered or that user has
					// disconnected; otherwise the next read is attempted.
					if (user == null || (user != null && user.Connected() == false)) 
						break;
				} catch (IOException ioe) {
					// Either branch exits the loop; the exception is logged unless the remembered
					// user has already disconnected.
					if (user != null && (user == null || (user != null && user.Connected() == false)))
					{
						break;
					} else {
						OTPUtils.Log("IOException: " + ioe,2);
						break;
					}
				}
			}
			// Shuts down both directions before closing; any exception here is logged and the socket still closed.
			clientSocket.shutdownInput();
			clientSocket.shutdownOutput();
			clientSocket.close();
		} catch (Exception e) {
			OTPUtils.Log("Exception: " + e,2);
		} finally {
			try
			{
				// The close is repeated here so the socket is released even when the shutdown
				// calls above throw.
				clientSocket.close();
			} catch (IOException e) {}
		}
	}
}
