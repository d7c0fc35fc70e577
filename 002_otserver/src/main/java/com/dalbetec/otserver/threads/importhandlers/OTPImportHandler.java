package com.dalbetec.otserver.threads.importhandlers;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;

////////////////////////////////////////////////////////////////////////
// This Thread handles the import needs based on changes set in the import file types
////////////////////////////////////////////////////////////////////////
public class OTPImportHandler extends Thread
{
              /**
               * Fields are package-visible so subclasses in this package reach the server and the
               * file directly.
               */
              OTPServer           m_Server;
              File                m_importFile;
       /**
        * Format codes passed as nFormatType to delimited import handlers; code 0 selects the comma
        * delimiter, any other value selects tab.
        */
       final  static    public     int                     cCommaDelimited                 =     0;
       final  static    public     int                     cTabDelimited                   =     1;
       
       //public constructor
       public OTPImportHandler(OTPServer serv, File importFile)
       {
              m_Server =              serv;
              m_importFile =          importFile;
       }

       //method to read in a file and import it into the database
       public void ReadImportFile()
       {
       }

       //main method to handle the import
       //needs to set the server to busy
       public void DoImport()
       {
              // The finally block always checkpoints the database and clears the busy flag, even
              // when the file is missing or an exception escapes, so the server never stays busy.
              try
              {
                     //Set busy import
                     m_Server.GetDBAccess().SetBusy(1);
                     
                     //update the busy page
                     OTPUtils.UpdateBusyReply("WWW/Dalbetec/importprocess.html");
                     
                     //Check if the import file exist
                     if(m_importFile.exists())
                            ReadImportFile();
                     else
                     {
                            // A missing file is only logged and reported; it is not treated as an
                            // exception.
                            OTPUtils.Log("Import file not found.", 2);
                            
                            //update the busy reply(import not finished)
                            OTPUtils.UpdateBusyReply ("WWW/Dalbetec/importnotcomplete.html");
                     }
              }
              catch (Exception rsp)
              {
                     //Log the error
                     OTPUtils.Log("Exception while importing" + " -rsp: " + rsp, 2);
                     
                     //update the busy reply(import not finished)
                     OTPUtils.UpdateBusyReply ("WWW/Dalbetec/importnotcomplete.html");
              }
              finally
              {
                     //Checkpoint the database
                     m_Server.GetDBAccess().CheckpointDB();
                     
                     //Clear busy import
                     m_Server.GetDBAccess().ClearBusy();
              }
       }

       public void run()
       {
              // Running on its own thread keeps the caller from blocking for the whole import.
              DoImport();
       }
}
