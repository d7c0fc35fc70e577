/*
 * Keeps the server's database and its settings. RebuildDB and BackupDB write the whole database to
 * an XML file through OTPExportDB, and RebuildDB then recreates the tables and reloads that file
 * through OTPImportDB. Both hold the busy flag from SetBusy to ClearBusy, which makes Idle skip
 * its cleanup, and they report progress by swapping HTML reply pages with
 * OTPUtils.UpdateBusyReply. The remaining methods read or write one column of row id 0 in the
 * otpserver table through the static connection shared by every instance. Getters return an empty
 * string or false when the row is missing or the query fails, and setters do nothing without a
 * connection.
 */
package com.dalbetec.otserver.db;

import com.ibm.icu.text.SimpleDateFormat;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.support.OTPExportDB;
import com.dalbetec.otserver.db.support.OTPImportDB;
import com.dalbetec.otserver.utils.OTPUtils;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

public class OTPLocalDB extends OTPDBAccess
{
	/**
	 * Static, so every OTPLocalDB instance and any class that reads this field works on the same
	 * JDBC connection; the getters below do not check it for null, so a null connection ends in
	 * their catch block and the default value is returned.
	 */
	public static Connection m_dbConnection = null;
	/**
	 * Stored schema version; it is handed to each OTPExportDB, RebuildDB logs an upgrade notice
	 * when it is below 8, and BackupDB sends the success email only when it is above 10.
	 */
	private int m_nDBVersion;
	
	/**
	 * With fromFile null, the live database is first exported to WWW/Dalbetec/OTPRebuild.xml under
	 * the web root and then reloaded from that file; with a file given, the export is skipped and
	 * that file is imported instead, so its contents replace the current tables.
	 */
	@Override
	public void RebuildDB(File fromFile)
	{
		File exportFile;
		// Busy code 2 is set before any work so that Idle, which checks IsBusy, does not clean up
		// or checkpoint tables while they are exported, dropped or reloaded.
		SetBusy(2);
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/rebuildprocess.html");
		
		Log("Begin rebuilding DB", 0);
		
		FileInputStream fis;
		
		try
		{
			//save database
			if(fromFile == null)
			{
				File eventdir = new File(OTPServer.GetServer().GetJigsawServer().getRootDirectory(),"WWW/Dalbetec");
				
				// Creates the folder if needed so the FileOutputStream below can open the export
				// file; an existing folder is left as is.
				eventdir.mkdirs();
				
				exportFile = new File(eventdir,"OTPRebuild.xml");
				
				FileOutputStream infs = new FileOutputStream(exportFile);
				DataOutputStream dos = new DataOutputStream(infs);
				
				OTPExportDB exportdb = new OTPExportDB(this);
				exportdb.SetDBVersion(m_nDBVersion);
				
				// Only a log message; the export, table recreation and import run the same way
				// whatever the version.
				if(m_nDBVersion < 8)
					Log("Database contains older format, upgrading to new format", 0);
					
				exportdb.ExportToXML(dos,null,null);
				// DataOutputStream writes straight through to the underlying stream, so closing
				// the FileOutputStream is enough to release the finished file before it is read
				// back.
				infs.close();
			}
			else
			{
				exportFile = fromFile;
			}
			//clear database and recreate tables
			if(!OTPServer.GetServer().Done())
			{
				CreateTables(true);
						
				fis = new FileInputStream(exportFile);
		
				DataInputStream dis = new DataInputStream(fis);
				
				OTPImportDB importdb = new OTPImportDB(this);
				// ImportFromXML's result decides only which reply page is shown; the checkpoint
				// below runs after a failed import as well.
				if(importdb.ImportFromXML(dis) == true)
				{
					Log("DB Rebuild complete.", 0);
					OTPUtils.UpdateBusyReply("WWW/Dalbetec/rebuildcomplete.html");
				}
				else
					OTPUtils.UpdateBusyReply("WWW/Dalbetec/rebuildnotcomplete.html");
				CheckpointDB();
				fis.close();
			}
			else
			{
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/rebuildnotcomplete.html");
			}
				
		}
		catch(Exception ioe)
		{
			OTPUtils.Log("Error exporting database: "+ioe,2);
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/rebuildnotcomplete.html");
		}
		finally
		{
			// Runs on every path, including exceptions, so the busy flag set at the start is
			// always released.
			ClearBusy();
		}
	}
	
	/**
	 * Writes the XML export to backupPath, taken as a file name inside the configured backup
	 * folder. nFromWhere selects the page shown afterwards: 1 leads on to a rebuild, 2 leads on to
	 * an import or restore, and any other value shows the plain completion page. Busy code 3 is
	 * held until the end.
	 */
	@Override
	public void BackupDB(String backupPath, int nFromWhere)
	{
		SetBusy(3);
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/backupprocess.html");
		
		Log("Begin backing up DB to "+backupPath, 0);
		
		File eventdir = new File(GetServer().GetBackupDirectory());
		boolean bUseDefault = false;
		FileOutputStream infs;
		
		//try and backup DB
		
		try
		{
			// If the configured folder fails the write test, the backup goes to the default folder
			// instead, and the server's setting is switched to that default.
			bUseDefault = !OTPUtils.TestWriteDir(eventdir);
			if(bUseDefault)
			{
				Log("Unable to access file in supplied backup directory, backing up to default.", 1);
				eventdir = new File(GetServer().GetDefaultBackupDirectory());
				eventdir.mkdirs();
				OTPServer.GetServer().SetBackupDirectoryToDefault();	
			}
			// The file name is joined to whichever folder was chosen above; an existing file of
			// that name is overwritten by FileOutputStream.
			File file = new File(eventdir,backupPath);
			infs = new FileOutputStream(file);
			DataOutputStream dos = new DataOutputStream(infs);
			
			OTPExportDB exportdb = new OTPExportDB(this);
			exportdb.SetDBVersion(m_nDBVersion);
			exportdb.ExportToXML(dos,null,null);
			infs.close();
			Log("DB Backup complete.", 0);
			if(nFromWhere == 1)
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/backuptorebuild.html");
			else if(nFromWhere == 2)
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/backuptoimportrestore.html");
			else
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/backupcomplete.html");
				
			// Default-pattern ICU formatter; the same timestamp text starts both the status
			// message and the email body.
			SimpleDateFormat dateFormat = new SimpleDateFormat();
			Date now = new Date();
			
			// file.length() is read after the stream is closed, so it gives the final size; with a
			// name of b.xml and 20480 bytes written, the text is "<date> saved as file "b.xml"
			// (20480 bytes) was successful.".
			String backupMsg = dateFormat.format(now) + " saved as file \""+ backupPath + "\" (" + file.length() + " bytes) was successful.";
			OTPServer.GetServer().SetLastBackupMsg(backupMsg);
			
			//send email to account if auto update on
			if(m_nDBVersion > 10)
			{
				if(GetSendEmailUpdates() == true)
				{
					try
					{
						OTPServer.GetServer().GetMailer().SendEMail(GetSMTPEmail(),GetSendToEmail(),OTPServer.GetServer().fAppName+" Admin Notification","Your "+OTPServer.GetServer().fAppName+" Server backup on " + backupMsg, false);
					}
					catch(Exception e)
					{
						OTPUtils.Log("Error sending email update: "+e.getMessage(), 12);
						OTPServer.GetServer().SetMsg("Error sending email update: "+e.getMessage());
					}
				}
			}				
		}
		catch(Exception ioe)
		{
			Log("Error backing up database: "+ioe,2);
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/backupnotcomplete.html");
			
			SimpleDateFormat dateFormat = new SimpleDateFormat();
			Date now = new Date();
			OTPServer.GetServer().SetLastBackupMsg(dateFormat.format(now) + " to be saved as file \""+ backupPath + "\" <span class=\"alertfonts\">failed</span>.");
			
			if(GetSendEmailAlerts() == true)
			{
				try
				{
					OTPServer.GetServer().GetMailer().SendEMail(GetSMTPEmail(),GetSendToEmail(),OTPServer.GetServer().fAppName+" Alert","Your backup on " + dateFormat.format(now) + " to be saved as file \""+ backupPath + "\" failed. Check the "+OTPServer.GetServer().fAppName+" Server log for details.", false);
				}
				catch(Exception e)
				{
					OTPUtils.Log("Error sending email alert: "+e.getMessage(), 12);
					OTPServer.GetServer().SetMsg("Error sending email alert: "+e.getMessage());
				}
			}
		}
		finally
		{
			// Releases busy code 3 whether the backup succeeded, fell back to the default folder
			// or failed.
			ClearBusy();
		}
		
	}

	/**
	 * Periodic maintenance that is skipped entirely while a rebuild or backup holds the busy flag.
	 * Deleted items are purged only while Palm sync is active, and the checkpoint runs last so it
	 * covers the cleanups before it.
	 */
	@Override
	public void Idle()
	{
		if(!IsBusy())
		{
			CleanUpMessages();
			CleanUpAlarms();
			if(GetServer().PalmSyncActive())
				CleanUpDeletedItems();
			CheckpointDB();
		}
	} 
	
	/**
	 * Reads the code column of row 0; returns an empty string when there is no such row, when the
	 * select yields no result set, or when any exception occurs.
	 */
	@Override
	public String GetAnnualCode()
	{
		String	code = "";
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			// execute returns true when the statement produced a ResultSet, as a select does; the
			// else branch only logs, and the empty default is returned.
			if (stmt.execute("select code from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					code = OTPSQLMgr.getString(rs,1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get annual code statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return code;
	}

	/**
	 * Binds the value as a parameter and updates row 0 only; if that row does not exist, zero rows
	 * change and nothing is inserted. With no connection the call returns without effect.
	 */
	@Override
	public void SetAnnualCode(String code)
	{
		try
		{
			if(m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set code = ? where id = 0");

				stmt.setString(1, code);
				stmt.executeUpdate();

				stmt.close();
				stmt = null;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Reads adminpw from row 0, returning an empty string on a missing row or error.
	 */
	@Override
	public String GetPassword()
	{
		String	pw = "";
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select adminpw from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					pw = OTPSQLMgr.getString(rs,1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get password statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return pw;
	}

	/**
	 * Writes adminpw on row 0 exactly as given; any hashing would have to happen before this call.
	 */
	@Override
	public void SetPassword(String pw)
	{
		try
		{
			if(m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set adminpw = ? where id = 0");

				stmt.setString(1, pw);
				stmt.executeUpdate();

				stmt.close();
				stmt = null;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * rs.getBoolean returns false for SQL NULL, so a NULL column, a missing row and a failed query
	 * all mean no login is required.
	 */
	@Override
	public boolean GetLoginRequired()
	{
		boolean	bLoginReq = false;
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select adminloginreq from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					bLoginReq = rs.getBoolean(1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get login required statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return bLoginReq;
	}

	/**
	 * The value can only be the literal 1 or 0, taken from a boolean, so it is concatenated into
	 * the SQL text instead of bound.
	 */
	@Override
	public void SetLoginRequired(boolean bLoginReq)
	{
		try
		{
			if(m_dbConnection != null)
			{
				String sLoginReq;

				sLoginReq = bLoginReq ? "1" : "0";

				Statement stmt = m_dbConnection.createStatement();

				stmt.executeUpdate("update otpserver set adminloginreq = "+
					sLoginReq + " where id = 0");

				stmt.close();
				stmt = null;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads viewername from row 0; an empty string means unset, missing or failed.
	 */
	@Override
	public String GetViewerName()
	{
		String	name = "";
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select viewername from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					name = OTPSQLMgr.getString(rs,1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get viewer name statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}

	/**
	 * Parameter-bound update of viewername on row 0; silently does nothing without a connection.
	 */
	@Override
	public void SetViewerName(String name)
	{
		try
		{
			if(m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set viewername = ? where id = 0");

				stmt.setString(1, name);
				stmt.executeUpdate();

				stmt.close();
				stmt = null;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads viewerpw from row 0 with the same empty-string fallback as the other getters.
	 */
	@Override
	public String GetViewerPassword()
	{
		String	pw = "";
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select viewerpw from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					pw = OTPSQLMgr.getString(rs,1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get viewer password statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return pw;
	}

	/**
	 * Stores viewerpw on row 0 as given, bound as a parameter.
	 */
	@Override
	public void SetViewerPassword(String pw)
	{
		try
		{
			if(m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set viewerpw = ? where id = 0");

				stmt.setString(1, pw);
				stmt.executeUpdate();

				stmt.close();
				stmt = null;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads viewerloginreq; SQL NULL, no row or an error all give false.
	 */
	@Override
	public boolean GetViewerLoginRequired()
	{
		boolean	bLoginReq = false;
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select viewerloginreq from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					bLoginReq = rs.getBoolean(1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get viewer login required statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return bLoginReq;
	}

	/**
	 * Writes 1 or 0 into viewerloginreq, built from the boolean as in SetLoginRequired.
	 */
	@Override
	public void SetViewerLoginRequired(boolean bLoginReq)
	{
		try
		{
			if(m_dbConnection != null)
			{
				String sLoginReq;

				sLoginReq = bLoginReq ? "1" : "0";

				Statement stmt = m_dbConnection.createStatement();

				stmt.executeUpdate("update otpserver set viewerloginreq = "+
					sLoginReq + " where id = 0");

				stmt.close();
				stmt = null;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads cgiinterpreter from row 0, or an empty string when it cannot be read.
	 */
	@Override
	public String GetCGIInterpreter()
	{
		String	name = "";
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select cgiinterpreter from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					name = OTPSQLMgr.getString(rs,1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get interpreter statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}

	/**
	 * Updates cgiinterpreter on row 0 with a bound parameter.
	 */
	@Override
	public void SetCGIInterpreter(String name)
	{
		try
		{
			if(m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set cgiinterpreter = ? where id = 0");

				stmt.setString(1, name);
				stmt.executeUpdate();

				stmt.close();
				stmt = null;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads cgicmdline1 from row 0, or an empty string on failure.
	 */
	@Override
	public String GetCGICommandline1()
	{
		String	name = "";
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select cgicmdline1 from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					name = OTPSQLMgr.getString(rs,1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get command line 1 statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}

	/**
	 * Updates cgicmdline1 on row 0 with a bound parameter.
	 */
	@Override
	public void SetCGICommandline1(String name)
	{
		try
		{
			if(m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set cgicmdline1 = ? where id = 0");

				stmt.setString(1, name);
				stmt.executeUpdate();

				stmt.close();
				stmt = null;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads cgicmdline2 from row 0, or an empty string on failure.
	 */
	@Override
	public String GetCGICommandline2()
	{
		String	name = "";
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select cgicmdline2 from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					name = OTPSQLMgr.getString(rs,1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get command line 2 statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}

	/**
	 * Updates cgicmdline2 on row 0 with a bound parameter.
	 */
	@Override
	public void SetCGICommandline2(String name)
	{
		try
		{
			if(m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set cgicmdline2 = ? where id = 0");

				stmt.setString(1, name);
				stmt.executeUpdate();

				stmt.close();
				stmt = null;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads mailhostaddr from row 0, or an empty string on failure.
	 */
	@Override
	public String GetSMTPHost()
	{
		String	name = "";
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select mailhostaddr from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					name = OTPSQLMgr.getString(rs,1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get mail host address statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}

	/**
	 * Updates mailhostaddr on row 0; nothing happens without a connection.
	 */
	@Override
	public void SetSMTPHost(String name)
	{
		try
		{
			if(m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set mailhostaddr = ? where id = 0");

				stmt.setString(1, name);
				stmt.executeUpdate();

				stmt.close();
				stmt = null;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads otemail; BackupDB passes it as the first address argument of both its update and alert
	 * mails.
	 */
	@Override
	public String GetSMTPEmail()
	{
		String	name = "";
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select otemail from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					name = OTPSQLMgr.getString(rs,1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get email address statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}
	
	/**
	 * Reads the sendername column of row 0, or an empty string on failure.
	 */
	@Override
	public String GetSendFromName()
	{
		String	email = "";
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select sendername from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					email = OTPSQLMgr.getString(rs,1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get send from name statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return email;
	}

	/**
	 * Reads authreq; SQL NULL or any failure yields false.
	 */
	@Override
	public boolean GetAuthReq()
	{
		boolean	bAuthReq = false;
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select authreq from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					bAuthReq = rs.getBoolean(1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get authentication required statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return bAuthReq;
	}

	/**
	 * Reads smtpusername from row 0, or an empty string.
	 */
	@Override
	public String GetSMTPUsername()
	{
		String	name = "";
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select smtpusername from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					name = OTPSQLMgr.getString(rs,1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get smtp user name statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}

	/**
	 * Reads smtppw from row 0, or an empty string when it cannot be read.
	 */
	@Override
	public String GetSMTPPassword()
	{
		String	name = "";
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select smtppw from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					name = OTPSQLMgr.getString(rs,1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get smtp password statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}

	/**
	 * Reads sslreq; a NULL value or a failed query yields false.
	 */
	@Override
	public boolean GetSSLReq()
	{
		boolean	bSSLReq = false;
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select sslreq from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					bSSLReq = rs.getBoolean(1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get ssl required statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return bSSLReq;
	}

	/**
	 * Reads sendupdates; BackupDB checks it on each successful backup, and false, including on
	 * error, means no update mail.
	 */
	@Override
	public boolean GetSendEmailUpdates()
	{
		boolean	bMailUpdates = false;
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select sendupdates from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					bMailUpdates = rs.getBoolean(1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get send email updates statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return bMailUpdates;
	}

	/**
	 * Reads sendalerts; BackupDB checks it after a failed backup to decide whether to send the
	 * alert mail.
	 */
	@Override
	public boolean GetSendEmailAlerts()
	{
		boolean	bMailAlerts = false;
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select sendalerts from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					bMailAlerts = rs.getBoolean(1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get send email alerts statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return bMailAlerts;
	}

	/**
	 * Reads sendtoemail, the second address argument BackupDB passes to SendEMail; an empty string
	 * is returned on failure.
	 */
	@Override
	public String GetSendToEmail()
	{
		String	email = "";
		try {
			Statement stmt;

			stmt = m_dbConnection.createStatement();

			if (stmt.execute("select sendtoemail from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
	
				if (rs.next())
					email = OTPSQLMgr.getString(rs,1);
	
				rs.close();
				rs = null;
			}
			else {
				Log("Get send to email statement failed", 2);
			}
	
			stmt.close();
			stmt = null;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return email;
	}
	
}
