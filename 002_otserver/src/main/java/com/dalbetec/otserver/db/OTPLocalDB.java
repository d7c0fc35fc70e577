/*
 * Opens the local database over JDBC and holds the shared state of the database access layer: a
 * busy flag with a reason code, four read/write locks for alarms, events, contacts and users, a
 * schema version number and whether the driver is HSQLDB. The constructor sets up this state and
 * the locks, registers the instance with the server, and only then opens the connection and
 * creates the tables. Callers bracket work on each data set with the matching Lock and Unlock
 * calls, choosing read or write mode when locking.
 */
package com.dalbetec.otserver.db;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.RWLock;
import com.dalbetec.otserver.db.support.XMLElement;
import com.dalbetec.otserver.utils.OTPUtils;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;

public class OTPLocalDB extends OTPDBAccess
{
	/**
	 * Starts at 12 in the constructor and changes only through SetVersion.
	 */
	private int m_nDBVersion;

	private boolean m_busy;
	private int m_whyBusy;
	/**
	 * Static, so one connection is shared by every instance, and each construction replaces it.
	 */
	public static Connection m_dbConnection = null ;
	/**
	 * True only when the JDBC driver class name contains the lowercase text "hsqldb".
	 */
	private boolean m_bHSQL;

	private RWLock m_AlarmLock;
	private RWLock m_EventLock;
	private RWLock m_ContactLock;
	private RWLock m_UserLock;

	//
	// Class IDs
	//

	public static final int kUserNameClassID = 0;
	/**
	 * Numbering runs from 0 up to 9 with no gaps, one value per stored record kind.
	 */
	public static final int kPermissionSlipClassID = 1;
	public static final int kUserMessageClassID = 2;
	public static final int kEventClassID = 3;
	public static final int kContactClassID = 4;
	public static final int kCategoryClassID = 5;
	public static final int kCustomFieldClassID = 6;
	public static final int kKeywordClassID = 7;
	public static final int kLabelClassID = 8;
	public static final int kAlarmClassID = 9;

	//
	// Busy IDs
	//

	public static final int kNothing = 0;
	public static final int kImport = 1;
	public static final int kRebuild = 2;
	public static final int kBackup = 3;
	public static final int kNameChange = 4;
	public static final int kCategoryDelete = 5;
	public static final int kTimeZoneChange = 6;
	public static final int kKeywordDelete = 7;
	public static final int kLabelDelete = 8;
	public static final int kKeywordReplace = 9;
	public static final int kLabelReplace = 10;
	public static final int kUpgrade = 11;
	public static final int kRestore = 12;
	public static final int kContactOwnerReplace = 13;

	//
	// Source IDs
	//

	public static final int kFromBackup = 0;
	public static final int kFromRebuild = 1;
	public static final int kFromImportRestore = 2;

	//
	// Basic Recurrence Constants
	//

	private static final int kAllDays					= 0;	// every day from kStartDate to kEndDate
	private static final int kWeekdays					= 1;	// Monday-Friday from kStartDate to kEndDate
	private static final int kWeekends					= 2;	// Saturday-Sunday from kStartDate to kEndDate
	private static final int kSunday						= 3;	// every Sunday from kStartDate to kEndDate
	private static final int kMonday						= 4;	// every Monday from kStartDate to kEndDate
	private static final int kTuesday					= 5;	// every Tuesday from kStartDate to kEndDate
	private static final int kWednesday					= 6;	// every Wednesday from kStartDate to kEndDate
	private static final int kThursday					= 7;	// every Thursday from kStartDate to kEndDate
	private static final int kFriday						= 8;	// every Friday from kStartDate to kEndDate
	private static final int kSaturday					= 9;	// every Saturday from kStartDate to kEndDate

	private OTPName m_EveryOneUser;				// OTPName of the "Everyone" user


	@Override
	public synchronized boolean IsBusy() { return m_busy; }
	@Override
	public synchronized int WhyBusy() { return m_whyBusy; }

	@Override
	public synchronized void SetBusy( int doingWhat )
	{
		// Set together under the monitor, so no synchronized reader sees a new flag with an old
		// reason.
		m_busy = true;
		m_whyBusy = doingWhat;
	}

	@Override
	public synchronized void ClearBusy()
	{
		m_busy = false;
		m_whyBusy = kNothing;
	}

	@Override
	public boolean IsHSQL() { return m_bHSQL; }

	@Override
	public void LockAlarms( boolean bWrite )
	{
		if ( bWrite )
			m_AlarmLock.lockWrite();
		else
			m_AlarmLock.lockRead();
	}

	@Override
	public void UnlockAlarms()
	{
		m_AlarmLock.unlock();
	}

	@Override
	public void LockEvents( boolean bWrite )
	{
		if ( bWrite )
			m_EventLock.lockWrite();
		else
			m_EventLock.lockRead();
	}

	@Override
	public void UnlockEvents()
	{
		m_EventLock.unlock();
	}

	@Override
	public void LockContacts( boolean bWrite )
	{
		if ( bWrite )
			m_ContactLock.lockWrite();
		else
			m_ContactLock.lockRead();
	}

	@Override
	public void UnlockContacts()
	{
		m_ContactLock.unlock();
	}

	@Override
	public void LockUsers( boolean bWrite )
	{
		if ( bWrite )
			m_UserLock.lockWrite();
		else
			m_UserLock.lockRead();
	}

	@Override
	public void UnlockUsers()
	{
		m_UserLock.unlock();
	}

	public OTPServer GetServer()
	{
		return OTPServer.GetServer();
	}

	// convenience function
	private void Log( String logstr, int type )
	{
		OTPUtils.Log( logstr, type );
	}

	public OTPLocalDB( String servername, String jdbcDriver, String dburl, String dbbusername, String dbpassword )
	{
		// Runs first so the default date format is in place before any table work in this
		// constructor.
		XMLElement.SetDefaultDateFormat( Locale.US, "GMT" );

		m_busy = false;
		m_whyBusy = kNothing;

		m_bHSQL = true;

		// The locks exist before the instance is handed to the server, so lock calls made through
		// the server find them ready.
		m_AlarmLock = new RWLock();
		m_EventLock = new RWLock();
		m_ContactLock = new RWLock();
		m_UserLock = new RWLock();

		GetServer().SetDBAccess(this);

		m_nDBVersion = 12;

		m_EveryOneUser = new OTPName( "Everyone", servername );

		// The name check is case-sensitive. For example, "org.hsqldb.jdbc.JDBCDriver" keeps
		// m_bHSQL true, while "com.mysql.jdbc.Driver" sets it false.
		if ( jdbcDriver.indexOf( "hsqldb" ) == -1 )
			m_bHSQL = false;

		// The connection must be open before CreateTables runs its statements against it.
		CreateConnection( jdbcDriver, dburl, dbbusername, dbpassword );
		CreateTables( false );
	}

	@Override
	public void SetVersion( int nDBVersion )
	{
		m_nDBVersion = nDBVersion;
	}

	@Override
	public int GetVersion()
	{
		return m_nDBVersion;
	}

	private void CreateConnection( String jdbcDriver, String dburl, String dbusername, String dbpassword )
	{
		Log( "About to create database connection...", 0 );
		try
		{
			// Loading the driver class by name lets it register with DriverManager before
			// getConnection is called.
			Class.forName(jdbcDriver).newInstance();
			m_dbConnection = DriverManager.getConnection(dburl, dbusername, dbpassword);
		}
		catch (SQLException se)
		{
			// Only an SQLException from the first attempt leads to a second try with a fixed
			// default account. Other exceptions skip the retry and are only logged.
			Log( "Unable to connect with username "+ dbusername + ", attempting default.", 1 );
			se.printStackTrace();
			// fall back to the default account
			try
			{
				m_dbConnection = DriverManager.getConnection(dburl, "sa", "");
			}
			catch(Exception ex)
			{
				Log( "Exception connecting to DB driver", 2 );
				ex.printStackTrace();
			}
		}
		catch(Exception ex)
		{
			Log( "Exception connecting to DB driver", 2 );
			ex.printStackTrace();
		}
		Log( "... Create database connection completed successfully.", 0 );
	}

	@Override
	public void DropDB()
	{
		// Reuses table creation with true, where the constructor passes false.
		CreateTables(true);
	}

}
