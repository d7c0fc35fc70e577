/*
 * Accepts TCP connections on a server socket until the server reports it is done, then closes that
 * socket. A 500 ms accept timeout lets the loop recheck Done about twice a second instead of
 * blocking indefinitely. Each accepted OEM socket is serviced by the server on this same thread,
 * so the next accept waits until that call returns. Each client socket gets its own
 * OTPServerRequest thread. An IOException outside the per-accept handling is logged and ends the
 * process with exit code 10.
 */
package com.dalbetec.otserver.threads;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Server Socket listener
 */
public class OTPListener extends Thread
{
         OTPServer      fServer;
         ServerSocket   fAcceptSocket;
       	 /**
       	  * Set at construction, this flag decides whether accepted sockets go to
       	  * ServiceOEMConnection or to a new request thread.
       	  */
       	 boolean 		m_bOEM;

       	 	/**
       	 	 * Constructor for socket listener
       	 	 * @param serv OTPServer
       	 	 * @param sock Server Socket
       	 	 * @param bOEM This is an OEM connection
       	 	 */
        public OTPListener(OTPServer serv, ServerSocket sock, boolean bOEM)
        {       
               fServer =       serv;
               fAcceptSocket = sock;
               m_bOEM =        bOEM;
        }
       
        /**
         * method to do the listening and service OEM or client connections
         */
        public void run()
        {
               try
               {
                       Socket clientSocket = null;
                       // Without this timeout, accept would block and the loop would never notice
                       // that Done has become true. A timeout surfaces as InterruptedIOException,
                       // which is handled below as no connection.
                       fAcceptSocket.setSoTimeout(500);
                       while (!fServer.Done())
                       {
                           try
                           {
                               clientSocket = fAcceptSocket.accept();
                           }
                           catch(SocketException sx)
                           {
                               // A socket error is logged, and the loop carries on instead of
                               // ending the listener.
                               clientSocket = null;
                               OTPUtils.Log(sx.toString(), 2);
                           }
                           catch(InterruptedIOException isx)
                           {
                               clientSocket = null;
                           }

                           if (clientSocket != null)
                           {
                        	   	 if (m_bOEM)
                        	   		 fServer.ServiceOEMConnection(clientSocket);
                        	   	 else
                        	   	 {
                        	   		 OTPServerRequest serverRequest = new OTPServerRequest(fServer, clientSocket);
                        	   		 serverRequest.start();
                        	   	 }
                           }
                       }

               }
               catch (IOException e)
               {
                       OTPUtils.Log("Accept failure on port " + fAcceptSocket.getLocalPort() + " " + e, 2);
                       System.exit(10);
               }

               OTPUtils.Log("Closing accept socket...", 0);
               try {
                       fAcceptSocket.close();
                       fAcceptSocket = null;
               }
               catch (IOException ex) {
                       OTPUtils.Log("[cleanup]: IOException while closing server socket.", 2);
               }
                        
        }
}
