package com.dalbetec.otserver.db;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.utils.RWLock;
import com.dalbetec.otserver.utils.OTPUtils;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class OTPLocalDB
{
	private OTPName			m_EveryOneUser = null;
	private int m_nDBVersion;
	private boolean			m_busy = false;
	private int				m_whyBusy = 0;

	// Various initialization and version things
	public static Connection	m_dbConnection = null;
	private boolean				m_bHSQL = true; // assume default
	/* One read/write lock per group of tables, so readers of one group do not block other threads */
	private RWLock				m_AlarmLock, m_EventLock, m_ContactLock, m_UserLock;

	public static final int		kUserNameClassID = 0;
	public static final int		kPermissionSlipClassID = 1;
	public static final int		kUserMessageClassID = 2;
	public static final int		kEventClassID = 3;
	public static final int		kContactClassID = 4;
	public static final int		kCategoryClassID = 5;
	public static final int		kCustomFieldClassID = 6;
	public static final int		kKeywordClassID = 7;
	public static final int		kLabelClassID = 8;
	public static final int		kAlarmClassID = 9;
	// Reasons the database may be busy
	public static final int		kNothing = 0;

	public static final int		kImport = 1;
	public static final int		kRebuild = 2;
	public static final int		kBackup = 3;
	public static final int		kNameChange = 4;
	public static final int		kCategoryDelete = 5;
	public static final int		kTimeZoneChange = 6;
	public static final int		kKeywordDelete = 7;
	public static final int		kLabelDelete = 8;
	public static final int		kKeywordReplace = 9;
	public static final int		kLabelReplace = 10;
	public static final int		kUpgrade = 11;
	public static final int		kRestore = 12;
	public static final int		kContactOwnerReplace = 13;
	
	public static final int		kFromBackup = 0;
	public static final int 	kFromRebuild = 1;
	public static final int 	kFromImportRestore = 2;

	private static final int kAllDays = 0;
	private static final int kWeekdays = 1;
	private static final int kWeekends = 2;
	private static final int kSunday = 3;
	private static final int kMonday = 4;
	private static final int kTuesday = 5;
	private static final int kWednesday = 6;
	private static final int kThursday = 7;
	private static final int kFriday = 8;
	private static final int kSaturday = 9;

	public synchronized boolean IsBusy() {
		return m_busy;
	}

	public synchronized int WhyBusy() {
		return m_whyBusy;
	}

	/**
	 * Busy state and reason are set and read together under the object monitor, so WhyBusy()
	 * always matches IsBusy(). A reason of kNothing (0) still marks the database busy.
	 */
	public synchronized void SetBusy(int doingWhat) {
		m_busy = true;
		m_whyBusy = doingWhat;
	}

	public synchronized void ClearBusy() {
		m_busy = false;
		m_whyBusy = 0;
	}

	public boolean IsHSQL() {
		return m_bHSQL;
	}

	/**
	 * Each Lock call must be paired with the matching Unlock on the same group. bWrite takes the
	 * exclusive lock, otherwise a shared read lock.
	 */
	public void LockAlarms(boolean bWrite) {
		if (bWrite)
			m_AlarmLock.lockWrite();
		else
			m_AlarmLock.lockRead();
	}

	public void UnlockAlarms() {
		m_AlarmLock.unlock();
	}

	public void LockEvents(boolean bWrite) {
		if (bWrite)
			m_EventLock.lockWrite();
		else
			m_EventLock.lockRead();
	}

	public void UnlockEvents() {
		m_EventLock.unlock();
	}

	public void LockContacts(boolean bWrite) {
		if (bWrite)
			m_ContactLock.lockWrite();
		else
			m_ContactLock.lockRead();
	}

	public void UnlockContacts() {
		m_ContactLock.unlock();
	}

	public void LockUsers(boolean bWrite) {
		if (bWrite)
			m_UserLock.lockWrite();
		else
			m_UserLock.lockRead();
	}

	public void UnlockUsers() {
		m_UserLock.unlock();
	}

	public OTPServer GetServer() {
		return OTPServer.GetServer();
	}

	private void Log(String logstr, int type) {
		OTPUtils.Log(logstr, type);
	}
	
	// CONSTRUCTOR
	public OTPLocalDB(String servername, String jdbcDriver, String dburl, String dbbusername, String dbpassword)
	{
		super();

		// Set default locale and date format
		XMLElement.SetDefaultDateFormat(Locale.US, "GMT");

	    m_AlarmLock = new RWLock();
	    m_EventLock = new RWLock();
	    m_ContactLock = new RWLock();
	    m_UserLock = new RWLock();
		// The server is handed this object before the connection exists, so anything it calls back
		// into during this window sees no connection yet.
		GetServer().SetDBAccess(this);
		// Schema version assumed for a fresh database; SetVersion overrides it.
		m_nDBVersion = 15;
		m_EveryOneUser = new OTPName("Everyone", servername);
		// Any driver class name without "hsqldb" in it turns off HSQL mode, so IsHSQL() reflects
		// the driver string alone.
		if (jdbcDriver.indexOf("hsqldb") == -1)
			m_bHSQL = false;
		//open databases

		CreateConnection(jdbcDriver, dburl, dbbusername, dbpassword); // Make DB connection
		CreateTables(false);
	}
	
	public void SetVersion(int nDBVersion)
	{
		m_nDBVersion = nDBVersion;
	}
	
	public int GetVersion()
	{
		return m_nDBVersion;
	}
	
	private void CreateConnection(String jdbcDriver, String dburl, String dbusername, String dbpassword)
	{
		// Make sure DB is accessable
		boolean bSuccess = true;
		Log("About to create database connection...", 0);
		try {
			// Create an instance of the jdbcDriver
			Class.forName(jdbcDriver).newInstance();
			m_dbConnection = DriverManager.getConnection(dburl, dbusername, dbpassword);
		} catch (SQLException se) {
			Log("Unable to connect with username "+dbusername+", attempting default.", 1);
			se.printStackTrace();
			try {
				m_dbConnection = DriverManager.getConnection(dburl, "sa", "");
			} catch (Exception ex) {
				Log("Exception connecting to DB driver", 2);
				ex.printStackTrace();
				bSuccess = false;
			}
		} catch (Exception ex) {
			Log("Exception connecting to DB driver", 2);
			ex.printStackTrace();
			bSuccess = false;
		}

		if (bSuccess)
			Log("... Create database connection completed successfully.", 0);
		else
			Log("... Create database connection unsuccessful, no database connection established.", 0);
	}

	/**
	 * Reuses table creation with the drop flag set, so dropping and recreating share one path.
	 */
	public void DropDB() {
		CreateTables(true);
	}

	public void AddServerVersion() {
		try {
			// The alter is wrapped on its own so a table that already has the column only logs a
			// warning. The outer catch handles failure to create the statement.
			Statement stmt = m_dbConnection.createStatement();
			try {
				stmt.execute("alter table otpserver add serverversion varchar(255) default '10.1.4' not null"); //Add server version to otpserver
			}
			catch (Exception ex) {
				Log("Unable to add server version to server table", 1);
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex) {
			Log("Exception adding DB content", 2);
			ex.printStackTrace();
			cleanup();
		}
	}

}
