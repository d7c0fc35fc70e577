package com.dalbetec.otserver.threads;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;

////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////
public class OTPTimeZoneChanger extends Thread
{
       /**
        * This thread applies a time zone change off the caller's thread.
        */
       OTPServer           m_server;
       OTPUser             m_name;
       String              m_newZone;
       
       //Construct with name to change, and replacement data
       public OTPTimeZoneChanger(OTPServer server, OTPUser name, String newZone)
       {
              m_name =      name;
              m_newZone =   newZone;
              
              m_server =    server;
       }
       
       //Method for the thread
       public void run()
       {
              // Exceptions are swallowed, so a failed change is not reported from here.
              try
              {
                     //Try to apply the time zone change
                     m_server.ApplyTimeZoneChange(m_name, m_newZone);
              }
              catch (Exception rsp)
              {
              }
       }
}
