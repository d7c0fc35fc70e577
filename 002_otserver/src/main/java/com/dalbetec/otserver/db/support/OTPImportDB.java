package com.dalbetec.otserver.db.support;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPDBAccess;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Class to handle all OTP Server Database import functions.
 */
public class OTPImportDB
{
  OTPDBAccess 				fDB;													//Associated data

  OTPImportHandlers 	importHandler;

  /**
   * Constructor - requires access to a database.
   */
  public OTPImportDB(OTPDBAccess database)
  {
  		fDB = database;

		//Create the import handlers class used for importing data
		importHandler = new OTPImportHandlers();
		// The handler keeps state, such as the old version and license code, across every file
		// imported through this instance.
		importHandler.SetDB(fDB);
  }
  
  /**
   * Handle importing from a directory.
   */
  public void CheckForImportFiles(File importDir)
  {
  	// Remembered so sockets are only reactivated if they were accepting clients before the import.
  	boolean bOpenSockets = OTPServer.GetServer().AcceptClients();

    try
    {
    	//Get the list of files in the directory
    	boolean bImportFound = false;

  		String filesList[] = importDir.list();

  		// list() returns null if the path is not a readable directory; then nothing is done and
  		// the busy flag is never set.
  		if(filesList != null)
  		{
	    	int filesSize = filesList.length;

	    	File importFile;

  			// The busy flag is cleared in finally even on failure.
  			fDB.SetBusy(1);

  			OTPUtils.UpdateBusyReply("WWW/Dalbetec/importprocess.html");

  			if(bOpenSockets)
  			{
  				OTPUtils.Log("Client sockets deactivated for import.", 0);
  				OTPServer.GetServer().DeactivateSockets();
  			}

	    	for(int i = 0; i < filesSize; i++)
	    	{
					// Files already imported were renamed with a .done suffix, so they no longer
					// match here.
					if(filesList[i].endsWith(".xml"))
					{
						//Import the data
						importFile = new File(importDir, filesList[i]);

						FileInputStream fis = new FileInputStream(importFile);
					    DataInputStream dis = new DataInputStream(fis);

					    OTPUtils.Log("Importing data...", 0);

					    //Import from the file
					    boolean bParsed = ImportFromXML(dis);

					    // Not closed if the import throws, which leaves the file open and
					    // unrenamed.
					    fis.close();

					    if(!bParsed)
					    	throw new Exception("Unable to import file " + filesList[i]);

						bImportFound = true;

						//Rename the file so that it doesn't get imported later
						if(!importFile.renameTo(new File(importDir, filesList[i] + ".done")))
							OTPUtils.Log("Unable to rename import file, please rename the file or remove it from the Import directory.", 2);
					}
	  		}

	    	// Upgrade and checkpoint run once after all files, using the version from whichever
	    	// file was parsed last.
	    	if(bImportFound)
	    	{
	    		//Upgrade the database now that we've imported the data
         	fDB.UpgradeDB(importHandler.m_lOldDBVersion);

         	//If the imported data carries a license code of the current database version, take it over
	        if ( (importHandler.m_oldLicenseCode.length() > 0) && (importHandler.m_lOldDBVersion == 12) )
	        {
	        	OTPServer.GetServer().SetAnnualCode(importHandler.m_oldLicenseCode);
	        	fDB.SetAnnualCode(importHandler.m_oldLicenseCode);
	        }

	        fDB.CheckpointDB();

	        OTPUtils.Log("Import successful.", 0);
	    	}

	    	OTPUtils.UpdateBusyReply("WWW/Dalbetec/importcomplete.html");

        //Update all Jigsaw settings if the database was updated above
	    	if(bImportFound)
	    		OTPServer.GetServer().UpdateJigsawSettings();
   		}
  	}
    catch(Exception e)
    {
      	OTPUtils.Log("Error in CheckForImportFiles: " + e, 2);

      	// Any failure reports the incomplete page; files imported before the error remain renamed.
      	OTPUtils.UpdateBusyReply("WWW/Dalbetec/importnotcomplete.html");
    }
    finally
    {
    	if ( bOpenSockets )
      	{
    		OTPServer.GetServer().ActivateSockets();
      		OTPUtils.Log("Client sockets reactivated.", 0);
      	}
    	
    	// Runs even when no directory listing was obtained, though SetBusy was not called then.
    	fDB.ClearBusy();
    }
  }

  /**
   * Handle importing from a file.
   */
  public boolean ReadImportFile(File importFile)
  {
    boolean bRet = false;
  	
    // Same socket handling as CheckForImportFiles, but this path never sets or clears the busy
    // flag.
    boolean bOpenSockets = OTPServer.GetServer().AcceptClients();

    try
    {
    	if(bOpenSockets)
    	{
    		OTPUtils.Log("Client sockets deactivated for import.", 0);
    		OTPServer.GetServer().DeactivateSockets();
    	}

		FileInputStream fis = new FileInputStream(importFile);
		DataInputStream dis = new DataInputStream(fis);

		OTPUtils.Log("Importing data...", 0);

		//Import from the file
		boolean bParsed = ImportFromXML(dis);

		// The upgrade below is skipped if the parse failed, since ImportFromXML reports failure by
		// return value, not exception.
		fis.close();

		if(!bParsed)
			return(bRet);

		//Upgrade the database now that we've imported the data
        fDB.UpgradeDB(importHandler.m_lOldDBVersion);

        //If the imported data carries a license code of the current database version, take it over
        if ( (importHandler.m_oldLicenseCode.length() > 0) && (importHandler.m_lOldDBVersion == 12) )
        {
        	OTPServer.GetServer().SetAnnualCode(importHandler.m_oldLicenseCode);
        	fDB.SetAnnualCode(importHandler.m_oldLicenseCode);
        }

        // True means the XML parsed and no exception was thrown.
        bRet = true;
  	}
    catch(Exception e)
    {
      	OTPUtils.Log("Error in ReadImportFile: " + e, 2);
    }
    finally
    {
    	if(bOpenSockets)
      	{
			OTPServer.GetServer().ActivateSockets();
			OTPUtils.Log("Client sockets reactivated.", 0);
      	}
    }
  	
  	return(bRet);
  }

  /**
   * Imports data into the database from the given XML stream.
   *
   * @param dis UTF-8 XML stream containing exported OTP Server data.
   */
  public boolean ImportFromXML(DataInputStream dis)
  {
  	// All errors are logged and turned into a false return, never thrown.
  	try
  	{
		 XMLReader reader = null;

		 SAXParserFactory factory = SAXParserFactory.newInstance();
		 //Never resolve external entities from the import file
		 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		 // Both external entity features are disabled before the parser is created, otherwise they
		 // would not apply to it.
		 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		 SAXParser saxParser = factory.newSAXParser();
		 reader = saxParser.getXMLReader();

		 reader.setContentHandler(importHandler);
		 reader.setDTDHandler(importHandler);
		 reader.setErrorHandler(importHandler);

		// The input is decoded as UTF-8 to match what ExportToXML writes.
		InputStreamReader isreader = new InputStreamReader(dis, "UTF-8");

		reader.parse(new InputSource(isreader));

		return(true);
    }
  	catch(Exception e)
    {
      	OTPUtils.Log("Error in OTPImportDB: " + e, 2);
      	return(false);
    }
  }
}
