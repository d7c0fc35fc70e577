package com.dalbetec.otserver.threads;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.OTPConnectedUser;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.w3c.tools.resources.ProtocolException;

public class OTPServerRequest extends Thread
{
    OTPServer fServer;
    Socket fSocket;
    /**
     * The user stays null until the first message is accepted; later messages are compared against
     * it.
     */
    OTPConnectedUser user; // keep a reference to the user on this socket so we can update
						   // information when this connection has completed.
    
    public OTPServerRequest( OTPServer serv , Socket sock )
    {
	fServer = serv;
	fSocket = sock;
	user = null;
    }
    
    public void run()
    {
	OTPConnectedUser newUser = null;
	OTPMessage message = null;
	Socket clientSocket = fSocket;
	try
	{
	    while( ! fServer.Done() )
	    {
		try
		{
		    // Each pass reads one message; a read timeout lands in the SocketTimeoutException
		    // handler.
		    message = fServer.getMessage( clientSocket , false );
		    
		    // if this is an unknown user then check to see that we haven't
		    // exceeded the maximum number of user connections in the server
		    // before continuing with this message.
		    boolean bAcceptClient = fServer.AcceptClients();
		    if (bAcceptClient)
		    {
		    	// if we hit the admin password then don't check for
				// maximum connections
				if( message.GetMessageType() == -268435457)
				{
				}
				else
				{
				    newUser = fServer.NoticeConnection( clientSocket.getInetAddress().getHostAddress(), message.GetMessageMacAddress() );
					// A null user means the connection limit was reached; the message is still
					// processed with accept set to false, and then the loop ends.
					if( newUser == null ) // exceeded maximum amount
					{
						bAcceptClient = false;
						
						OTPUtils.Log("Maximum number of clients connected - client connection refused.",1);
						
						// send notice, if set in preferences
						if(fServer.GetDBAccess().GetSendEmailAlerts())
						{
							// A failed alert email is logged and shown as a server message, but it
							// does not stop refusing the client.
							try
							{
								OTPServer.GetServer().GetMailer().SendEMail(fServer.GetDBAccess().GetSMTPEmail(),
																			 fServer.GetDBAccess().GetSendToEmail(),
																			 fServer.fAppName + " Alert",
																			 "The attempted client connection to your " + fServer.fAppName + " Server exceeded the maximum number currently allowed.",false);
							}
							
							catch( Exception e )
							{
								OTPUtils.Log("Error sending email alert: " + e.getMessage(),12);
								OTPServer.GetServer().SetMsg("Error sending email alert: " + e.getMessage());
							}
						}
					}
				}
			}
		    else
		    {
				OTPUtils.Log("Server not accepting clients.",1);
		    }
		    
		    // if we've finished (usually by a server shutdown)
			// do not continue after processing the current command (if received!)
			if( fServer.Done() )
				bAcceptClient = false;
			
		    // The loop ends when processing fails or the client is not accepted, so a refused
		    // client gets one reply at most.
		    if( ! fServer.processMessage( message , bAcceptClient ) || ! bAcceptClient )
		    {
		    	break;
		    }
		    else
		    	if( user == null )
		    	{
					user = newUser;
				
					// The 500 ms read timeout is set only if none was set before, so the loop
					// wakes up to check the user's connection state.
					int timeout = clientSocket.getSoTimeout();
					
					// set the read time out on the socket so we fall out when no data
					// has been received for some period of time.
					if( timeout == 0 )
						clientSocket.setSoTimeout(500);
		    	}
		    	else 
		    		if( ! user.GetUserID().equals(newUser.GetUserID()))
		    			OTPUtils.Log(Long.toString(getId()) + "-Somehow the user changed on this socket!!!",1);
		}
		catch( ProtocolException pe )
		{
			OTPUtils.Log( "ProtocolException: " + pe , 2 );
			break;
		}
		catch( java.net.SocketTimeoutException ste )
		{
			// we've hit a read timeout, keep waiting while the user is connected,
			// otherwise drop this socket.
			if( user == null || ( user != null && ! user.Connected() ) )
			{
				break;
			}
		}
		
		catch( IOException ioe )
		{
			// IO errors are logged only for users that are unknown or still connected, so routine
			// disconnects are not logged.
			if( user == null || ( user != null && user.Connected() ) )
			{
			    OTPUtils.Log( "IOException: " + ioe , 2 );
			}
	
			break;
		}
	}
	
	    // Every exit from the loop reaches this cleanup unless an exception escapes; any such
	    // exception is swallowed.
	    clientSocket.shutdownInput();
	    clientSocket.shutdownOutput();
	    clientSocket.close();
	}
	catch( Exception e )
	{
	}
    }
}
