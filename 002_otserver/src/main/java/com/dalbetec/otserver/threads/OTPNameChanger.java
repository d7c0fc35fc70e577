/*
 * Applies a user name change through the server on a separate thread. The old and new user objects
 * are held until run passes them to ApplyNameChange. Any exception from that call is caught and
 * dropped, so neither the caller nor the log learns that the change failed.
 */
package com.dalbetec.otserver.threads;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;

////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////
public class OTPNameChanger extends Thread
{
       OTPServer           m_server;
       OTPUser             m_oldName;
       OTPUser             m_newName;
       
       //Construct with name to change, and replacement data
       public OTPNameChanger(OTPServer server, OTPUser oldName, OTPUser newName)
       {
              m_oldName =             oldName;
              m_newName =             newName;
              
              m_server =    server;
       }
       
       //Method for the thread
       public void run()
       {
              try
              {
                     //Try to apply the name change
                     m_server.ApplyNameChange(m_oldName, m_newName);
              }
              catch (Exception rsp)
              {
              }
       }
}
