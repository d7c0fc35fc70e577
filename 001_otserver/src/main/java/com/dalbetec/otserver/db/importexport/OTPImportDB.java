/*
 * Imports database contents from XML files into the local database, either by scanning a directory
 * for ".xml" files or by reading one given file. Each file is parsed by a SAX reader whose
 * callbacks are a single OTPImportHandlers instance, which writes objects into the database as
 * they are read and records the root tag's version, license code and time zone. A parse error
 * triggers one repair pass: the file is copied with characters outside the XML character ranges
 * removed, and the copy is parsed. After a successful import the database is upgraded from the
 * recorded version and the recorded license code and time zone are applied. Client sockets are
 * suspended for the run and restored afterwards only if they were open at the start.
 */
package com.dalbetec.otserver.db.importexport;

import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/****************************************************************************
 * Contains methods for importing data into the local database
 *
 *
 ****************************************************************************/
public class OTPImportDB extends Object
{
	/************************************************************************
	 *private members
	 */
	OTPLocalDB			fDB;
	
	/**
	 * One handler is created per importer and reused for every file, so its recorded version,
	 * license code and time zone come from the most recent root tag it parsed.
	 */
	OTPImportHandlers	importHandler;
	
	/**************************************************************************
	 * The OTPImportDB constructor.
	 *
	 * @param db - the database that this importer is importing data into
	 */
	public OTPImportDB( OTPLocalDB db )
	{
		fDB = db;
		
		importHandler = new OTPImportHandlers();
		// The handler needs the database before any parse, because it writes settings and commits
		// objects inside the SAX callbacks.
		importHandler.SetDB( fDB );
	}

	/**************************************************************************
	 * Checks for valid import files.
	 *
	 * @param importDir - the directory where import files are located
	 */
	public void CheckForImportFiles( File importDir )
	{
		FileInputStream		fis = null;
		DataInputStream		dis = null;
		
		// Captured before anything changes, so the finally block reactivates sockets only when
		// this method deactivated them.
		boolean				bOpenSockets = OTPServer.GetServer().AcceptClients();
		
		try
		{
			String[]		filesList;
			int				filesSize;
			
			filesList = importDir.list();
			
			
			if ( filesList != null )
			{
				// Marks the database busy; the finally block clears it on success and on failure.
				fDB.SetBusy( 1 );
				
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/importprocess.html");
				
				// suspend http server
				if ( bOpenSockets == true )
				{
					OTPUtils.Log( "Client sockets deactivated for import.",
						0 );
					
					OTPServer.GetServer().DeactivateSockets();
				}
				
				filesSize = filesList.length;
				
				boolean			bImportFound = false;
				
				for ( int fileIndex = 0; fileIndex < filesSize; fileIndex++ )
				{
			        // Search for valid import files
					if ( filesList[ fileIndex ].endsWith(".xml") == true	)
					{
						File 	importFile = new File( importDir, filesList[ fileIndex ] );								
						
						fis = new FileInputStream( importFile );
						dis = new DataInputStream( fis );
						
						int		nRet;
						
						OTPUtils.Log( "Importing data...", 0 );
								
						// Returns 0 on success, 1 on an XML parse error and 3 on any other
						// failure.
						nRet = ImportFromXML( dis );
						fis.close();
						
						// Only a parse error (1) gets a repair pass; a 3 skips it and fails below.
						if ( nRet == 1 )
						{
							try
							{
								OTPUtils.Log( "There was a problem with the data in the file '" + importFile.getName() + "', attempting to repair file.",
									0 );
								File		newFile = FixFile( importFile );
								
								OTPUtils.Log( "The file repair completed with no errors.  The import will resume from the repaired file '" + newFile.getName() + "'.",
									0 );
								
								fis = new FileInputStream( newFile );
								dis = new DataInputStream( fis );
								
								OTPUtils.Log( "Importing repaired data...", 0 );
								
								nRet = ImportFromXML( dis );
								fis.close();
								
								if ( nRet > 0 )
								{
									// Thrown inside the inner try so that its own catch turns any
									// failure of the repair or of the second import into code 2.
									Exception	e = new Exception("Import failed.");
									throw e;
								}								
							}
							
							catch ( Exception e )
							{
								nRet = 2;
							}
						}
								
						// Any non-zero code leaves the loop through the outer catch, and files
						// imported earlier in the loop stay imported and renamed. Example: if the
						// second of three files returns 3, the first file's data remains in the
						// database and the third file is not read.
						if ( nRet > 0 )
						{
							Exception	e = new Exception("Import failed.");
							throw e;
						}
						
						bImportFound = true;
								
						// Renaming "data.xml" to "data.xml.done" keeps the next scan from
						// importing it again; a failed rename is only logged, so that file would
						// be imported again on the next scan.
						if ( importFile.renameTo(
							new File( importDir, filesList[ fileIndex ] + ".done" )
							) == false )
						{
							OTPUtils.Log(
								"Unable to rename import file, please rename the file or remove it from the Import directory.",
								2 );
						}
					}		
				} // for ( int fileIndex = 0; fileIndex < filesSize; fileIndex++ )
				
				if ( bImportFound == true )
				{
					// The upgrade runs once after all files, using the version from the last root
					// tag parsed.
					fDB.UpgradeDB(importHandler.m_lOldDBVersion, true);
					
					if (importHandler.m_oldLicenseCode.length() > 0)
					{
						// The license code is applied only when the imported data reports version
						// 15; any other version ignores it.
						if (importHandler.m_lOldDBVersion == 15)
						{
							OTPServer.GetServer().SetAnnualCode(importHandler.m_oldLicenseCode);
							fDB.SetAnnualCode(importHandler.m_oldLicenseCode);
						}
					}
					
					if (importHandler.m_oldTimezone.length() > 0)
					{
						TimeZone	newZone;
						
						newZone = TimeZone.getTimeZone(importHandler.m_oldTimezone);
						OTPServer.GetServer().SetTimeZone(newZone);
					}
					
					// The checkpoint comes after the upgrade and settings so that the stored state
					// includes them.
					fDB.CheckpointDB();
					OTPUtils.Log( "Import successful.", 0 );
				}
							
				// Set even when the directory held no ".xml" file; the failure path sets the
				// not-complete page instead.
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/importcomplete.html");
				
				if ( bImportFound == true )
				{
					OTPServer.GetServer().UpdateJigsawSettings();	
				}
			} // if ( filesList != null )
		}
		
	    catch( Exception e )
		{
			// Reached when a file fails to import, a stream cannot be opened or a later step
			// throws; any settings steps not yet run are then skipped.
			OTPUtils.Log( "Error in CheckForImportFiles: " + e,
				2 );
				
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/importnotcomplete.html");
		}
		
		finally
		{
			// Runs on success and failure alike, so the server does not stay with its sockets down
			// after an import.
			if ( bOpenSockets == true )
			{
				// resume http server
				OTPServer.GetServer().ActivateSockets();
				
				OTPUtils.Log( "Client sockets reactivated.",
					0 );
			}
						
			fDB.ClearBusy();
		}		
	}
	
	/**************************************************************************
	 * Reads an import file.
	 *
	 * @param importFile - the file being imported
	 *
	 * @return true if the import succeeded
	 */
	public boolean ReadImportFile( File importFile )
	{
		FileInputStream		fis;
		DataInputStream		dis;
		
		boolean				bRet = false;
		
		boolean				bOpenSockets = OTPServer.GetServer().AcceptClients();
		
		try
		{
			// suspend http server
			if ( bOpenSockets == true )
			{
				OTPUtils.Log( "Client sockets deactivated for import.",
					0 );
				
				OTPServer.GetServer().DeactivateSockets();
			}
			
			fis = new FileInputStream( importFile );
			dis = new DataInputStream( fis );
			
			int		nRet;
			
			OTPUtils.Log( "Importing data...", 0 );
					
			nRet = ImportFromXML( dis );
			fis.close();
			
			// Only a parse error triggers repair; here the second import's code is kept as is, so
			// a copy that still fails yields 1 or 3 and the method returns false.
			if ( nRet == 1 )
			{
				try
				{
					OTPUtils.Log( "There was a problem with the data in the file '" + importFile.getName() + "', attempting to repair file.",
						0 );
					File		newFile = FixFile( importFile );
					
					OTPUtils.Log( "The file repair completed with no errors.  The import will resume from the repaired file '" + newFile.getName() + "'.",
						0 );
					
					fis = new FileInputStream( newFile );
					dis = new DataInputStream( fis );
					
					OTPUtils.Log( "Importing repaired data...", 0 );
					
					nRet = ImportFromXML( dis );
					fis.close();
				}
				
				catch ( Exception e )
				{
					nRet = 2;
				}
			}
					
			// The upgrade and settings are applied only for code 0, which is also the only case
			// that returns true; an exception leaves bRet false.
			if ( nRet == 0 )
			{
				fDB.UpgradeDB(importHandler.m_lOldDBVersion, true);
				
				if (importHandler.m_oldLicenseCode.length() > 0)
				{
					if (importHandler.m_lOldDBVersion == 15)
					{
						OTPServer.GetServer().SetAnnualCode(importHandler.m_oldLicenseCode);
						fDB.SetAnnualCode(importHandler.m_oldLicenseCode);
					}
				}
				
				if (importHandler.m_oldTimezone.length() > 0)
				{
					TimeZone	newZone;
					
					newZone = TimeZone.getTimeZone(importHandler.m_oldTimezone);
					OTPServer.GetServer().SetTimeZone(newZone);
				}
				
				bRet = true;
			}
			
			else
			{
				bRet = false;
			}
			
		} // try
		
	    catch( Exception e )
		{
			OTPUtils.Log( "Error in ReadImportFile: " + e,
				2 );
		}
				
		finally
		{
			if ( bOpenSockets == true )
			{
				// resume http server
				OTPServer.GetServer().ActivateSockets();
				
				OTPUtils.Log( "Client sockets reactivated.",
					0 );
			}			
		}

		return bRet;
		
	} // ReadImportFile( File importFile )

	
	/**************************************************************************
	 * Loads data from import file (which is in XML form).
	 *
	 * @param dis - stream where the import file is located
	 *
	 * @return 0 if successful, 1 if the file needs repair
	 *         3 if an unrecoverable error occurred
	 */
	public int ImportFromXML(DataInputStream dis)
	{
		int				bRet = 0;
		
		try
		{
			XMLReader			reader = null;
			
			// Use JAXP's default parser
			SAXParserFactory	factory = SAXParserFactory.newInstance();
			
			// never resolve external entities from the import file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Turning off both external entity features keeps the parser from reading other files
			// or URLs named in the import file's DTD.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			SAXParser			saxParser = factory.newSAXParser();
			
			reader = saxParser.getXMLReader();
			
			// The same handler receives the content, DTD and error callbacks, so database writes
			// happen during the parse itself.
			reader.setContentHandler(importHandler);
			reader.setDTDHandler(importHandler);
			reader.setErrorHandler(importHandler);
				
			// Because the parser is given a Reader, the bytes are decoded as UTF-8 here and any
			// encoding named in the XML declaration has no effect.
			InputStreamReader	isreader = new InputStreamReader(dis, "UTF-8");			
			
			reader.parse( new InputSource( isreader ) );			
		} // try
		
		catch ( SAXParseException spe )
		{
			OTPUtils.Log( "Error in OTPImportDB: " + spe,
				2 );
				
			// A parse error, such as one caused by an illegal character, maps to 1 so callers try
			// FixFile; objects committed before the error remain in the database.
			bRet = 1;
		}
		
		catch( Exception e )
		{
			OTPUtils.Log( "Error in OTPImportDB: " + e,
				2 );
				
			// Any other failure, such as parser setup or I/O, maps to 3, which callers never
			// repair.
			bRet = 3;
		}
		
		return bRet;		
	}
	
	/**************************************************************************
	 * Fixes corrupted file.
	 *
	 * @param importFile - the corrupted file (what used to be the import file)
	 *
	 * @return new file that has fixes applied to it (the fixes remove illegal
	 *		characters)
	 */
	public File FixFile(File importFile) throws Exception
	{
		FileInputStream		fis;
		DataInputStream		dis;

		fis = new FileInputStream( importFile );
		dis = new DataInputStream( fis );
		
		String				filename;		
		File 				outputFile;
		FileOutputStream	fos;
		
		int					testChar;
		
		// Reads decoded characters, so the filter below compares character values, not raw bytes.
		InputStreamReader	isreader = new InputStreamReader(dis, "UTF-8");	
		OutputStreamWriter	outwriter = null;
		DataOutputStream	dos = null;
		
		filename = importFile.getName();
		// Keeps everything before the first ".xml", so "data.xml" becomes "datafixed.xml".
		filename = filename.substring(0, filename.indexOf(".xml"));
		filename = filename + "fixed.xml";
		
		// The repaired copy is written to the server's backup directory rather than beside the
		// original.
		outputFile = new File(OTPServer.GetServer().GetBackupDirectory(), filename);
		
		fos = new FileOutputStream(outputFile);
		dos = new DataOutputStream(fos);
		
		outwriter = new OutputStreamWriter(dos, "UTF-8");
		
		testChar = isreader.read();
		
		// Copies characters until read() returns -1, keeping only those the XML 1.0 Char
		// production allows: tab, line feed, carriage return, U+0020 to U+D7FF, U+E000 to U+FFFD
		// and U+10000 to U+10FFFF. Example: a vertical tab (11) or U+FFFE (65534) is dropped
		// silently.
		while	( testChar > -1 )
		{
			// Allowed ranges for xml for bytes and characters
			if  (
					( testChar == 9 ) ||
					( testChar == 10 ) ||
					( testChar == 13 ) ||
					( testChar >= 32 && testChar <= 55295 )
				)				
			{
				outwriter.write(testChar);
			}
			
			else if ((testChar >= 57344) && (testChar <= 65533))
			{
				outwriter.write(testChar);
			}
				
			else if ((testChar >= 65536) && (testChar <= 1114111))
			{
				outwriter.write(testChar);
			}		
			
			testChar = isreader.read();
		}
			
		fis.close();
		// Closing the writer flushes its buffered, encoded output; without this the copy could be
		// truncated.
		outwriter.close();
		dos.close();
		fos.close();
				
		return outputFile;
		
	} // FixFile( File importFile )	
}
