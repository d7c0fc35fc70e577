package com.dalbetec.otserver.threads.importhandlers;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.importexport.OTPImportDB;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;

////////////////////////////////////////////////////////////////////////
// This Thread handles the import needs based on changes set in the import file types
////////////////////////////////////////////////////////////////////////
public class OTPImportXMLHandler extends OTPImportHandler
{
              //boolean to alert if we are importing or restoring
              boolean                           m_bImport;

       //public constructor
       public OTPImportXMLHandler(OTPServer serv, File importFile, boolean bImport)
       {
              // The base constructor stores the server and file; the restore or import mode is
              // kept separately here.
              super(serv, importFile);
              
              // True means import, false means restore; this flag selects the busy code, the pages
              // and the log text throughout.
              m_bImport = bImport;
       }
       
       //Override the import function to check the import/restore
       public void DoImport()
       {
              // This override replaces the base flow so restores report on their own pages, but it
              // keeps the same rule that the finally block always checkpoints and clears busy.
              try
              {
                     // Import and restore set different busy codes, 1 and 12, so the server can
                     // tell which operation is running.
                     if (m_bImport)
                     {
                            //Set busy import
                            m_Server.GetDBAccess().SetBusy(1);
                            
                            //update the busy page
                            OTPUtils.UpdateBusyReply("WWW/Dalbetec/importprocess.html");
                     }
                     else
                     {
                            //Set busy restore
                            m_Server.GetDBAccess().SetBusy(12);
                            
                            //update the busy page
                            OTPUtils.UpdateBusyReply("WWW/Dalbetec/restoreprocess.html");
                     }
                         
                     //Check if the import file exist
                     if(m_importFile.exists())
                            ReadImportFile();
                     else
                     {
                            // Each missing-file branch reports on the page that matches the
                            // current mode.
                            if (m_bImport)
                            {
                                   OTPUtils.Log("Selected file for import not found.", 2);
                                   
                                   //update the busy reply(import not finished)
                                   OTPUtils.UpdateBusyReply ("WWW/Dalbetec/importnotcomplete.html");
                            }
                            else
                            {
                                   OTPUtils.Log("Selected file for restore not found.", 2);
                                   
                                   //update the busy reply(restore not finished)
                                   OTPUtils.UpdateBusyReply ("WWW/Dalbetec/restorenotcomplete.html");
                            }
                     }
              }
              catch (Exception rsp)
              {
                     // Exceptions are reported per mode as well, and the finally block still runs
                     // afterwards.
                     if (m_bImport)
                     {
                            //Log the error
                            OTPUtils.Log("Exception while importing" + " -rsp: " + rsp, 2);
                            
                            //update the busy reply(import not finished)
                            OTPUtils.UpdateBusyReply ("WWW/Dalbetec/importnotcomplete.html");
                     }
                     else
                     {
                            OTPUtils.Log("Exception while restoring" + " -rsp: " + rsp, 2);
                            
                            //update the busy reply(restore not finished)
                            OTPUtils.UpdateBusyReply ("WWW/Dalbetec/restorenotcomplete.html");
                     }
              }
              finally
              {
                     //Checkpoint the database
                     m_Server.GetDBAccess().CheckpointDB();
                     
                     //Clear busy state
                     m_Server.GetDBAccess().ClearBusy();
              }
       }

       //method to read in a file and import it into the database
       public void ReadImportFile()
       {
              //Create a new import DB Object
              OTPImportDB importDB =  new OTPImportDB(m_Server.GetDBAccess());

              // A false result only switches the page to not-complete; no log entry is written
              // here, so any detail has to come from OTPImportDB.
              if (importDB.ReadImportFile(m_importFile))
              {
                     if (m_bImport)
                     {
                            OTPUtils.Log("Import successful." ,   0);
                            //update the busy reply(import finished)
                            OTPUtils.UpdateBusyReply ("WWW/Dalbetec/importcomplete.html");
                     }
                     else
                     {
                            OTPUtils.Log("Restore successful." ,   0);
                            //update the busy reply(restore finished)
                            OTPUtils.UpdateBusyReply ("WWW/Dalbetec/restorecomplete.html");
                     }
              }
              else
              {
                     if (m_bImport)
                            //update the busy reply(import not finished)
                            OTPUtils.UpdateBusyReply ("WWW/Dalbetec/importnotcomplete.html");
                     else
                            //update the busy reply(restore not finished)
                            OTPUtils.UpdateBusyReply ("WWW/Dalbetec/restorenotcomplete.html");
              }
       }
}
