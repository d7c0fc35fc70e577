package com.dalbetec.otserver.db;

import com.ibm.icu.text.SimpleDateFormat;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.importexport.OTPExportDB;
import com.dalbetec.otserver.db.importexport.OTPImportDB;
import com.dalbetec.otserver.utils.OTPUtils;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

public class OTPLocalDB
{
	private int m_nDBVersion;	// curr db version
	
	//JDBC Connection
	public static Connection m_dbConnection = null;

	private boolean m_bHSQL = true;

	/**
	 * m_dbConnection is static, so this releases the connection for every OTPLocalDB instance. It
	 * ends up null even if close() throws.
	 */
	private void cleanup()
	{
		try
		{
			if(m_dbConnection != null)
			{
				m_dbConnection.close();
				m_dbConnection = null;
				System.gc();
			}
		}
		catch(Exception e) {}

		m_dbConnection = null;
	}

	/**
	 * For HSQL, SHUTDOWN writes the database out and closes it. Otherwise only a commit is issued.
	 * cleanup() runs even if the statement fails, so the shared connection is always dropped, and
	 * "DB closed." is logged either way.
	 */
	public void CloseDB()
	{
		try
		{
			Statement st = m_dbConnection.createStatement();

			// hsql
			if(m_bHSQL)
				st.execute("SHUTDOWN");
			else
				st.execute("COMMIT WORK");

			st.close();
			st = null;
		}
		catch(SQLException sqle)
		{
			Log("Error closing database, shutdown command failed.", 2);
		}
		finally
		{
			cleanup();
		}

		Log("DB closed.", 0);
	}

	/**
	 * The statements run one at a time without a transaction. If one fails, the steps before it
	 * stay applied and the method returns false. The view user is given SELECT only, on the listed
	 * tables.
	 */
	public boolean AddAccess()
	{
		boolean bRet = false;

		try
		{
			Statement st = m_dbConnection.createStatement();

			// sa needs password
			st.execute("ALTER USER sa SET PASSWORD \"DB_ADMIN_PASSWORD\"");

			// create the view user with read-only access to the tables
			st.execute("CREATE USER view PASSWORD \"\"");
			st.execute("GRANT SELECT ON otpusers TO view");
			st.execute("GRANT SELECT ON otpevents TO view");
			st.execute("GRANT SELECT ON otpcontacts TO view");
			st.execute("GRANT SELECT ON otpcategories TO view");
			st.execute("GRANT SELECT ON otpcustomfields TO view");
			st.execute("GRANT SELECT ON otplabels TO view");
			st.execute("GRANT SELECT ON otpkeywords TO view");
			st.execute("GRANT SELECT ON linkedeventscontacts TO view");
			st.execute("GRANT SELECT ON recurexceptions TO view");
			st.execute("GRANT SELECT ON eventattendees TO view");

			st.close();
			st = null;

			Log("DB access changed.", 0);

			bRet = true;

		}
		catch(SQLException sqle)
		{
			Log("Error during add database access: " + sqle.toString(), 2);
		}

		return bRet;
	}

	/**
	 * Undoes AddAccess by clearing the sa password and dropping the view user. If the DROP fails,
	 * the password change has already been applied.
	 */
	public boolean RemoveAccess()
	{
		boolean bRet = false;

		try
		{
			Statement st = m_dbConnection.createStatement();

			// sa needs no password
			st.execute("ALTER USER sa SET PASSWORD \"\"");

			// Drop view user
			st.execute("DROP USER view");

			st.close();
			st = null;

			Log("DB access changed.", 0);

			bRet = true;

		}
		catch(SQLException sqle)
		{
			Log("Error during remove database access, command failed.", 2);
		}

		return bRet;
	}

	/**
	 * "DB checkpoint complete." is logged even when the CHECKPOINT statement fails.
	 */
	public void CheckpointDB()
	{
		try
		{
			Statement st = m_dbConnection.createStatement();

			// hsql
			st.execute("CHECKPOINT");

			st.close();
			st = null;
		}
		catch(SQLException sqle)
		{
			Log("Error during database checkpoint, command failed.", 2);
		}

		Log("DB checkpoint complete.", 0);
	}

	/**
	 * Rebuilds the database by round-tripping it through XML: export the current tables (unless
	 * fromFile is given), drop and recreate them, then import. Busy state is set for the whole run
	 * and cleared in the finally block on every path, including the early return in the catch.
	 */
	public void RebuildDB(File fromFile)
	{
		// set busy to avoid db access on multiple threads
		SetBusy(2);

		OTPUtils.UpdateBusyReply("WWW/Dalbetec/rebuildprocess.html");

		Log("Begin rebuilding DB", 0);

		try
		{
			File inf = null;

			// backup database to xml
			if(fromFile == null)
			{
				File eventdir = new File(OTPServer.GetServer().GetJigsawServer().getRootDirectory(), "WWW/Dalbetec");
				eventdir.mkdirs();

				inf = new File(eventdir, "OTPRebuild.xml");
				FileOutputStream infs = new FileOutputStream(inf);
				DataOutputStream dos = new DataOutputStream(infs);

				OTPExportDB exportdb = new OTPExportDB(this);
				exportdb.SetDBVersion(m_nDBVersion);

				// older dbs are upgraded to the new format
				if(m_nDBVersion < 8)
					Log("Database contains older format, upgrading to new format", 0);

				// The export runs at the current m_nDBVersion. The import below writes into tables
				// freshly created by CreateTables, which is how a version below 8 ends up in the
				// new format.
				exportdb.ExportToXML(dos, null, null);

				// close file
				infs.close();
			}
			else
				inf = fromFile;

			// check if OTPserver still wants to continue running
			if(!OTPServer.GetServer().Done())
			{
				// drop existing and create blank new tables
				CreateTables(true);

				FileInputStream fis = new FileInputStream(inf);
				DataInputStream dis = new DataInputStream(fis);

				OTPImportDB importdb = new OTPImportDB(this);
				// import the data into now blank db
				if(importdb.ImportFromXML(dis) == 0)
				{
					Log("DB Rebuild complete.", 0);

					OTPUtils.UpdateBusyReply("WWW/Dalbetec/rebuildcomplete.html");
				}
				else
				{
					OTPUtils.UpdateBusyReply("WWW/Dalbetec/rebuildnotcomplete.html");
				}

				// save data to disk
				CheckpointDB();

				// close import file
				fis.close();
			}
			else
			{
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/rebuildnotcomplete.html");
			}

		}
		catch(Exception e)
		{
			OTPUtils.Log("Error exporting database: " + e, 2);
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/rebuildnotcomplete.html");

			return;
		}
		finally
		{
			ClearBusy();
		}
	}

	/**
	 * nFromWhere only selects the reply page: 1 means the backup precedes a rebuild, 2 means it
	 * precedes an import or restore, and any other value means a plain backup.
	 */
	public void BackupDB(String backupPath, int nFromWhere)
	{
		boolean bUseDefault = false;

		// set busy so no one else is using db
		SetBusy(3);

		OTPUtils.UpdateBusyReply("WWW/Dalbetec/backupprocess.html");
		Log("Begin backing up DB to " + backupPath, 0);

		File eventdir = new File(GetServer().GetBackupDirectory());

		try
		{
			// make sure backup dir can be created ok, if not try default
			bUseDefault = (OTPUtils.TestWriteDir(eventdir) == false);
			if(bUseDefault)
			{
				Log("Unable to access file in supplied backup directory, backing up to default.", 1);

				eventdir = new File(GetServer().GetDefaultBackupDirectory());

				eventdir.mkdirs();

				// reset backup dir to be default one
				OTPServer.GetServer().SetBackupDirectoryToDefault();
			}

			// backupPath is resolved relative to the chosen directory, so a path meant for the
			// configured directory lands under the default one after a fallback.
			File inf = new File(eventdir, backupPath);
			FileOutputStream infs = new FileOutputStream(inf);
			DataOutputStream dos = new DataOutputStream(infs);

			OTPExportDB exportdb = new OTPExportDB(this);
			exportdb.SetDBVersion(m_nDBVersion);

			exportdb.ExportToXML(dos, null, null);

			infs.close();

			Log("DB Backup complete.", 0);

			// update correct reply, depending on whether this is during a rebuild or not
			if(nFromWhere == 1)
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/backuptorebuild.html");
			else if(nFromWhere == 2)
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/backuptoimportrestore.html");
			else
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/backupcomplete.html");

			// backup done, set to idle for other processes
			ClearBusy();

			SimpleDateFormat dateFormat = new SimpleDateFormat();
			dateFormat.setTimeZone(GetServer().GetTimeZone());
			Date now = new Date();

			// inf.length() is read after the stream is closed, so it reports the full size on
			// disk. For example, a 20480-byte file gives "... saved as file "x.xml" (20480 bytes)
			// was successful."
			String backupMsg = dateFormat.format(now) + " saved as file \"" + backupPath + "\""
			    + " (" +  inf.length() + " bytes)" + " was successful.";

			OTPServer.GetServer().SetLastBackupMsg(backupMsg);

			// email user about successful msg if option is present
			if(m_nDBVersion > 10 && GetSendEmailUpdates())
			{
				// A mail failure is logged and shown as a server message. It does not turn a
				// successful backup into a failed one.
				try
				{
					OTPServer.GetServer().GetMailer().SendEMail(GetSMTPEmail(), GetSendToEmail(),
						OTPServer.GetServer().fAppName + " Admin Notification", "Your " + OTPServer.GetServer().fAppName + " Server backup on " + backupMsg, false);
				}
				catch(Exception e)
				{
					OTPUtils.Log("Error sending email update: " + e.getMessage(), 12);
					OTPServer.GetServer().SetMsg("Error sending email update: " + e.getMessage());
				}
			}
		}
		catch(Exception ioe)
		{
			Log("Error backing up database: " + ioe, 2);
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/backupnotcomplete.html");

			SimpleDateFormat dateFormat = new SimpleDateFormat();
			dateFormat.setTimeZone(GetServer().GetTimeZone());
			Date now = new Date();

			OTPServer.GetServer().SetLastBackupMsg(dateFormat.format(now) + " to be saved as file \"" + backupPath + "\" " + "<span class=\"alertfonts\">failed</span>.");

			if(GetSendEmailAlerts())
			{
				try
				{
					OTPServer.GetServer().GetMailer().SendEMail(GetSMTPEmail(), GetSendToEmail(),
							OTPServer.GetServer().fAppName + " Alert", "Your backup on " + dateFormat.format(now) + " to be saved as file \"" + backupPath + "\" " + "failed." + " Check the " + OTPServer.GetServer().fAppName + " Server log for details.", false);
				}
				catch(Exception e)
				{
					OTPUtils.Log("Error sending email alert: " + e.getMessage(), 12);
					OTPServer.GetServer().SetMsg("Error sending email alert: " + e.getMessage());
				}
			}
		}
		finally
		{
			ClearBusy();
		}
	}

	/**
	 * Housekeeping is skipped entirely while a rebuild or backup holds the busy flag. The
	 * checkpoint comes last so the removals are written to disk.
	 */
	public void Idle()
	{
		// only do idle house keeping if the database isn't busy
		if(IsBusy()== false)
		{
			// take out any dead messages
			CleanUpMessages();

			// take out any dead alarms
			CleanUpAlarms();

			// remove deleted items
			// only needed if palm sync is active
			if(GetServer().PalmSyncActive())
				CleanUpDeletedItems();

			// do checkpoint after dead item removal
			CheckpointDB();
		}
	}

	/**
	 * Each getter reads one column from the otpserver row with id 0. If that row is missing, the
	 * statement reports no result set, or an exception is thrown, it returns the default: "" for
	 * strings, false for flags, 0 for numbers. Errors are printed, not rethrown.
	 */
	public String GetAnnualCode()
	{
		String code = "";

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			// execute() returns true only when the statement produced a ResultSet.
			if(stmt.execute("select code from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					code = OTPSQLMgr.getString(rs, 1);

				rs.close();
				rs = null;
			}
			else
				Log("Get annual code statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return code;
	}

	public String GetPassword()
	{
		String pw = "";

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select adminpw from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					pw = OTPSQLMgr.getString(rs, 1);

				rs.close();
				rs = null;
			}
			else
				Log("Get password statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return pw;
	}

	public boolean GetLoginRequired()
	{
		boolean bLoginReq = false;

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select adminloginreq from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					bLoginReq = rs.getBoolean(1);

				rs.close();
				rs = null;
			}
			else
				Log("Get login required statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return bLoginReq;
	}

	public String GetServerTimezone()
	{
		String name = "";

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select timezone from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					name = OTPSQLMgr.getString(rs, 1);

				rs.close();
				rs = null;
			}
			else
				Log("Get timezone statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return name;
	}

	public String GetViewerName()
	{
		String name = "";

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select viewername from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					name = OTPSQLMgr.getString(rs, 1);

				rs.close();
				rs = null;
			}
			else
				Log("Get viewer name statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return name;
	}

	public String GetViewerPassword()
	{
		String pw = "";

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select viewerpw from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					pw = OTPSQLMgr.getString(rs, 1);

				rs.close();
				rs = null;
			}
			else
				Log("Get viewer password statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return pw;
	}

	public boolean GetViewerLoginRequired()
	{
		boolean bLoginReq = false;

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select viewerloginreq from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					bLoginReq = rs.getBoolean(1);

				rs.close();
				rs = null;
			}
			else
				Log("Get viewer login required statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return bLoginReq;
	}

	public String GetCGIInterpreter()
	{
		String name = "";

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select cgiinterpreter from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					name = OTPSQLMgr.getString(rs, 1);

				rs.close();
				rs = null;
			}
			else
				Log("Get interpreter statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return name;
	}

	public String GetSMTPHost()
	{
		String name = "";

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select mailhostaddr from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					name = OTPSQLMgr.getString(rs, 1);

				rs.close();
				rs = null;
			}
			else
				Log("Get mail host address statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return name;
	}

	public String GetSMTPEmail()
	{
		String name = "";

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select otemail from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					name = OTPSQLMgr.getString(rs, 1);

				rs.close();
				rs = null;
			}
			else
				Log("Get email address statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return name;
	}

	public String GetSMTPPort()
	{
		String name = "";

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select smtpport from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					name = OTPSQLMgr.getString(rs, 1);

				rs.close();
				rs = null;
			}
			else
				Log("Get mail host port statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return name;
	}

	public String GetSendFromName()
	{
		String email = "";

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select sendername from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					email = OTPSQLMgr.getString(rs, 1);

				rs.close();
				rs = null;
			}
			else
				Log("Get send from name statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return email;
	}

	public boolean GetAuthReq()
	{
		boolean bAuthReq = false;

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select authreq from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					bAuthReq = rs.getBoolean(1);

				rs.close();
				rs = null;
			}
			else
				Log("Get authentication required statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return bAuthReq;
	}

	public String GetSMTPUsername()
	{
		String name = "";

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select smtpusername from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					name = OTPSQLMgr.getString(rs, 1);

				rs.close();
				rs = null;
			}
			else
				Log("Get smtp user name statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return name;
	}

	public String GetSMTPPassword()
	{
		String name = "";

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select smtppw from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					name = OTPSQLMgr.getString(rs, 1);

				rs.close();
				rs = null;
			}
			else
				Log("Get smtp password statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return name;
	}

	public boolean GetSSLReq()
	{
		boolean bSSLReq = false;

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select sslreq from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					bSSLReq = rs.getBoolean(1);

				rs.close();
				rs = null;
			}
			else
				Log("Get ssl required statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return bSSLReq;
	}

	public boolean GetSendEmailUpdates()
	{
		boolean bMailUpdates = false;

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select sendupdates from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					bMailUpdates = rs.getBoolean(1);

				rs.close();
				rs = null;
			}
			else
				Log("Get send email updates statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return bMailUpdates;
	}

	public boolean GetSendEmailAlerts()
	{
		boolean bMailAlerts = false;

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select sendalerts from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					bMailAlerts = rs.getBoolean(1);

				rs.close();
				rs = null;
			}
			else
				Log("Get send email alerts statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return bMailAlerts;
	}

	public String GetSendToEmail()
	{
		String email = "";

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select sendtoemail from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					email = OTPSQLMgr.getString(rs, 1);

				rs.close();
				rs = null;
			}
			else
				Log("Get send to email statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return email;
	}

	/**
	 * A return of 0 may mean the stored value is 0, or that the read failed.
	 */
	public int GetMaxFind()
	{
		int nMaxFind = 0;

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select maxfind from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					nMaxFind = rs.getInt(1);

				rs.close();
				rs = null;
			}
			else
				Log("Get max find statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return nMaxFind;
	}

	public int GetMaxContactFind()
	{
		int nMaxFind = 0;

		try
		{
			Statement stmt = m_dbConnection.createStatement();

			if(stmt.execute("select maxcontactfind from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();

				if(rs.next())
					nMaxFind = rs.getInt(1);

				rs.close();
				rs = null;
			}
			else
				Log("Get max contact find statement failed", 2);

			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return nMaxFind;
	}

}
