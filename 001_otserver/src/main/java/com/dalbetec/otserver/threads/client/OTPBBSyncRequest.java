/*
 * Serves one BlackBerry client socket: each pass reads a BBClientMessage, registers the connection
 * with the server and hands the message to processBBMessage. The first accepted user is
 * remembered, and later messages are checked against it. The loop ends on refusal, a false
 * processing result, a protocol or I/O error, or a read timeout when no connected user remains;
 * the socket is then shut down and closed.
 */
package com.dalbetec.otserver.threads.client;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.OTPConnectedUser;
import com.dalbetec.otserver.client.bbclient.BBClientMessage;
import com.dalbetec.otserver.client.bbclient.BBConnectedUser;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class OTPBBSyncRequest extends Thread
{	
	OTPServer fServer;
	Socket fSocket;
	OTPConnectedUser user;
	
	public OTPBBSyncRequest(OTPServer serv,Socket sock)
	{
		fServer = serv;
		fSocket = sock;
		user = null;
	}
	
	public void run()
	{
		BBConnectedUser newUser = null;
		DataInputStream inbound;
		BBClientMessage message = null;

		Socket clientSocket = fSocket;
		
		try
		{
			while(fServer.Done() == false)
			{			
				try
				{
					inbound = new DataInputStream(fSocket.getInputStream());
					message = new BBClientMessage(inbound, fSocket);
										
					// While the server is accepting, NoticeBBConnection must return a user; null
					// means the client limit is reached, so the message is refused and an alert
					// email may be sent.
					boolean bAcceptClient = fServer.AcceptClients();
					if (bAcceptClient)
					{												
						newUser = fServer.NoticeBBConnection(clientSocket.getInetAddress().getHostAddress(),message.GetMessageEmailID());
						if (newUser == null)
						{
							bAcceptClient = false;
							OTPUtils.Log("Maximum number of Blackberry clients connected - Blackberry client connection refused.",1);	
							if (fServer.GetDBAccess().GetSendEmailAlerts())
							{
								try
								{
									OTPServer.GetServer().GetMailer().SendEMail(
										fServer.GetDBAccess().GetSMTPEmail(),
										fServer.GetDBAccess().GetSendToEmail(),
										fServer.fAppName + " Alert",
										"The attempted Blackberry client connection to your " + 
										fServer.fAppName + " Server exceeded the maximum number currently allowed.",false);
								}
								catch (Exception e)
								{
									OTPUtils.Log("Error sending email alert: " + e.getMessage(),12);
									OTPServer.GetServer().SetMsg("Error sending email alert: " + e.getMessage());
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
					
					// processBBMessage is evaluated first, so a refused message is still processed
					// with bAcceptClient false before the loop exits.
					if ((fServer.processBBMessage(message,newUser,bAcceptClient) == false) || (bAcceptClient == false))
					{
						break;
					}

					if (user == null)
					{
						user = newUser;
						// After the first accepted message, reads get a 500 ms timeout unless one
						// is already set, so an idle socket regularly reaches the
						// SocketTimeoutException handler.
						if (clientSocket.getSoTimeout() == 0)
						{
							clientSocket.setSoTimeout(500);
						}
					} 
					else 
					{
						if (!user.GetUserID().equals(newUser.GetUserID()))
						{
							OTPUtils.Log("BBSync " + Long.toString(getId()) + "-Somehow the user changed on this socket!!!",1);
						}
					}
				} catch (ProtocolException pe) {
					OTPUtils.Log("ProtocolException BBSync: " + pe,2);
					break;
				} catch (SocketTimeoutException ste) {
					// A timeout ends the session only when no user is remembered or that user is
					// no longer connected; otherwise the next read is attempted.
					if (user == null || (user != null && user.Connected() == false)) 
						break;
				} catch (IOException ioe) {
					// Both branches leave the loop; the exception is logged unless the remembered
					// user has already disconnected.
					if (user != null && (user == null || (user != null && user.Connected() == false)))
					{
						break;
					} else {
						OTPUtils.Log("IOException BBSync: " + ioe,2);
						break;
					}
				}
			}
			clientSocket.shutdownInput();
			clientSocket.shutdownOutput();
			clientSocket.close();
		} catch (Exception e) {}
	}
}
