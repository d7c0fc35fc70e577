/*
 * Rebuilds the server database on a background thread. If client sockets were accepting clients
 * when the thread started, they are taken offline for the duration of the rebuild.
 */
package com.dalbetec.otserver.threads;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

////////////////////////////////////////////////////////////////////////
//Thread that will rebuild the source database
////////////////////////////////////////////////////////////////////////
public class OTPRebuildHandler extends Thread
{
       OTPServer           fServer;
       
       //required public constructor
       public OTPRebuildHandler(OTPServer serv)
       {
              fServer =     serv;
       }
       
       public void run()
       {
              //Get the current running state
              boolean bOpenSockets = OTPServer.GetServer().AcceptClients();
              
              // The accept state read just before is kept so that the finally block reopens the
              // sockets only if this thread closed them. Sockets that were already off stay off.
              try
              {
                     //Close the sockets for client access
                     if (bOpenSockets)
                     {
                            OTPUtils.Log("Client sockets deactivated for rebuild.", 0);
                            fServer.DeactivateSockets();
                     }
                     
                     //Rebuild the database
                     fServer.RebuildDB();
              }
              catch (Exception rsp)
              {
              }
              finally
              {
                     //Reactivate the sockets
                     if (bOpenSockets)
                     {
                            // This runs in finally, so the sockets come back even if
                            // DeactivateSockets or RebuildDB throws. The exception itself is
                            // discarded by the empty catch.
                            fServer.ActivateSockets();
                            OTPUtils.Log("Client sockets reactivated.", 0);
                     }
              }
       }
}
