/*
 * Runs a server-side replacement of event labels or keywords on its own thread, so the caller does
 * not wait for it to finish. The constructor that is used picks the mode by setting m_bLabel, and
 * run passes the stored old IDs and the replacement object to the matching server method. Any
 * exception from that call is swallowed, so the caller gets no report of a failure.
 */
package com.dalbetec.otserver.threads;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;

import java.util.Vector;

////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////
public class OTPLabelKeywordChanger extends Thread
{
       OTPServer           m_server;
       
       /**
        * The IDs to be replaced are handed to the server as given.
        */
       Vector                    m_oldIDs;
       OTPLabel           m_newLabel;
       OTPKeyword                m_newKeyword;
       
       /**
        * This is true when the label constructor was used. Only one of m_newLabel and m_newKeyword
        * is set, and this flag tells run which one to use.
        */
       boolean                   m_bLabel;
       
       //Construct with server, old IDs, and replacement data
       public OTPLabelKeywordChanger(OTPServer server, Vector oldIDs, OTPLabel newLabel)
       {
              m_oldIDs =              oldIDs;
              m_newLabel =            newLabel;
              
              m_bLabel =    true;
              
              m_server =    server;
       }
       
       //Construct with server, old IDs, and replacement data
       public OTPLabelKeywordChanger(OTPServer server, Vector oldIDs, OTPKeyword newKeyword)
       {
              m_oldIDs =              oldIDs;
              m_newKeyword =          newKeyword;
              
              m_bLabel =    false;
              
              m_server =    server;
       }
       
       //Method for the thread
       public void run()
       {
              try
              {
                     //Try to replace the label or keyword
                     if (m_bLabel)
                            m_server.ReplaceEventLabel(m_oldIDs, m_newLabel);
                     else
                            m_server.ReplaceEventKeyword(m_oldIDs, m_newKeyword);
              }
              catch (Exception rsp)
              {
              }
       }
}
