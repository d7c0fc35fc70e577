package com.dalbetec.otserver.threads;

import com.dalbetec.otserver.OTPServer;

/**
* This class provides the main function used during shutdown
*/
public class OTPShutdownFull extends Thread
{
	/**
	 * default constructor
	 */
	public OTPShutdownFull()
	{
	}
	
	/**
	 * Public run method to handle setup of the shutdown to include server shutdown
	 */
	public void run()
	{
		// Jigsaw is shut down here only when the registered shutdown hooks are not going to do it.
		if (OTPServer.GetServer() != null && !OTPServer.GetServer().ShutdownHooksActive())
		{
			//Show the shutdown message
			System.out.println("Shutting down jigsaw");
			
			//Shutdown the jigsaw server
			OTPServer.GetServer().GetJigsawServer().shutdown();
		}
		
		//Show the shutdown message
		System.out.println("Shutting down vm");
		
		//Exit the server
		System.exit(0);
	}
}
