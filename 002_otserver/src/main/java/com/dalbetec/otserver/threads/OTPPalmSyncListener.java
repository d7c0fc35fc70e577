/*
 * Accepts Palm sync links on a sync-library server socket and starts an OTPPalmSyncHandler thread
 * for each one. The loop ends when the server is done or when StopPalmSync has set the stop flag
 * from another thread. Both conditions are seen only between accepts, and each accept waits at
 * most 500 ms. After the loop, the socket is closed whether the loop ended normally or through an
 * IOException. Unlike the TCP listener, an accept failure here does not exit the process.
 */
package com.dalbetec.otserver.threads;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;
import com.syncbuilder.sync.Link;
import com.syncbuilder.sync.ServerSocket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

////////////////////////////////////////////////////////////////////////
// This Thread listens for palm sync clients
////////////////////////////////////////////////////////////////////////
public class OTPPalmSyncListener extends Thread
{
              private OTPServer           m_Server;
              
              private ServerSocket                    m_Socket;
              
              /**
               * StopPalmSync writes this flag and run reads it, both inside synchronized(this).
               * This makes a change made on the caller's thread visible to the listener thread.
               */
              private boolean                  m_bStop;
              
       //public constructor
       public OTPPalmSyncListener(OTPServer server, ServerSocket socket)
       {
                  m_Server =     server;
              
                  m_Socket =     socket;
              
                  m_bStop =    false;
       }
       
       //method to stop the palm sync listener to shutdown
       public void StopPalmSync()
       {
              synchronized(this)
              {
                     m_bStop =     true;
              }
       }

       //main method to accept palm sync clients and start a sync thread for each
       public void run()
       {
              try
              {
                  Link clientLink = null;
                  
                  while (!m_Server.Done())
                  {
                         synchronized(this)
                         {
                                if (m_bStop)
                                       break;
                         }
                         
                         try
                         {
                             // Waits up to 500 ms for a link. A timeout lands in the
                             // InterruptedIOException branch and starts another pass, so the stop
                             // checks run again.
                             clientLink = m_Socket.accept(500);
                         }
                         catch(SocketException sx)
                         {
                             clientLink = null;
                             OTPUtils.Log(sx.toString(), 2);
                         }
                         catch(InterruptedIOException isx)
                         {
                             clientLink = null;
                         }
                         
                         if (clientLink != null)
                         {
                                // Done is checked again because it may have become true during the
                                // accept wait. A link accepted at that point gets no handler.
                                if (!m_Server.Done())
                                {
                                       //Create our sync thread
                                       OTPPalmSyncHandler syncThread = new OTPPalmSyncHandler(m_Server, clientLink);
                                       syncThread.start();
                                }
                         }
                  }
              }
              catch (IOException e)
              {
                      OTPUtils.Log("Accept failure on palm sync port " + e, 2);
              }

              OTPUtils.Log("Closing palm sync accept socket...", 0);
              try
              {
                      // Close errors of any kind are logged rather than thrown, so run always
                      // returns quietly after cleanup.
                      m_Socket.close();
                      m_Socket = null;
              }
              catch (IOException ex)
              {
                      OTPUtils.Log("[cleanup]: IOException while closing palm sync socket.", 2);
              }
              catch (Exception e)
              {
                      OTPUtils.Log("[cleanup]: Exception while closing palm sync socket.", 2);
              }
       }
       
}
