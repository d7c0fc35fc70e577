package com.dalbetec.otserver.threads;

import com.dalbetec.otserver.OTPServer;

/**
 * This class provides the main function used during shutdown
 */
public class OTPShutdownServer extends Thread
{
       /**
        * Public run method to handle setup of the shutdown to include server shutdown
        */
       public void run()
       {
              // The server is shut down first, then Jigsaw, and only when hooks will not do it.
              if (OTPServer.GetServer() != null)
              {
                     if (!OTPServer.GetServer().Done())
                            OTPServer.GetServer().ShutDown();
                     
                     // This is checked after ShutDown, so Jigsaw is handled even if the server was
                     // already done.
                     if (!OTPServer.GetServer().ShutdownHooksActive())
                            OTPServer.GetServer().GetJigsawServer().shutdown();
              }

              //Exit the server
              System.exit(0);
       }
}
