package com.dalbetec.otserver.threads;

import com.dalbetec.otserver.OTPServer;

/**
 * This class provides the hook called during shutdown
 */
public class OTPShutdownHook extends Thread
{
       /**
        * default constructor
        */
       public OTPShutdownHook()
       {
       }
       
       /**
        * Public run method to shut down the server if it is still running
        */
       public void run()
       {
              //Shutdown the server if it is not already done
              if (OTPServer.GetServer() != null && !OTPServer.GetServer().Done())
                     OTPServer.GetServer().ShutDown();
       }
}
