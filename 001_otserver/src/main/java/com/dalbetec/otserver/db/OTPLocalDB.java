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
import com.ibm.icu.text.SimpleDateFormat;
import com.dalbetec.otserver.db.importexport.OTPExportDB;
import com.dalbetec.otserver.db.importexport.OTPImportDB;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.util.Date;
import java.sql.PreparedStatement;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.iterators.OTPAlarmSummaryIterator;
import com.dalbetec.otserver.db.iterators.OTPCategoryIterator;
import com.dalbetec.otserver.db.iterators.OTPContactSummaryIterator;
import com.dalbetec.otserver.db.iterators.OTPCustomFieldIterator;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.iterators.OTPKeywordIterator;
import com.dalbetec.otserver.db.iterators.OTPLabelIterator;
import com.dalbetec.otserver.db.iterators.OTPPermissionSlipSummaryIterator;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.AlarmSummary;
import com.dalbetec.otserver.db.support.ContactSummary;
import com.dalbetec.otserver.db.support.EventInfo;
import com.dalbetec.otserver.db.support.PermissionSummary;
import com.dalbetec.otserver.utils.DebugTimer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.client.OTPLock;
import com.dalbetec.otserver.client.winclient.EventConflict;
import com.dalbetec.otserver.db.iterators.OTPUserMessageIterator;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import java.util.Enumeration;
import com.dalbetec.otserver.client.winclient.FindOpenTimeRequest;
import com.dalbetec.otserver.client.winclient.FindOpenTimeResult;
import com.dalbetec.otserver.db.objects.RecurringInfo;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.EventSearchParams;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.db.iterators.OTPAlarmIterator;
import com.dalbetec.otserver.db.iterators.OTPContactIterator;
import com.dalbetec.otserver.db.support.BBSyncUser;
import com.dalbetec.otserver.db.support.IDNameElement;
import com.dalbetec.otserver.db.support.PalmSyncUser;
import com.syncbuilder.storage.RecordID;
import java.util.StringTokenizer;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.db.support.WebEventSearchParams;
import com.dalbetec.otserver.db.utils.DateTimeRec;
import com.dalbetec.otserver.db.utils.LockResult;
import com.dalbetec.otserver.db.iterators.OTPPermissionSlipIterator;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.db.iterators.OTPGroupIterator;
import com.dalbetec.otserver.db.objects.DBObject;
import com.dalbetec.otserver.db.importexport.EventLabel;
import com.dalbetec.otserver.db.objects.WebClientPrefs;
import com.dalbetec.otserver.db.utils.LabelUpgradeInfo;
import java.util.Hashtable;
import java.util.Properties;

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


	// ---- members from OTPLocalDB.2.java ----


    /**
     * Builds the schema on m_dbConnection, optionally dropping the existing tables first. Each
     * table is created in its own try block, so a table that already exists makes only its own
     * block fail and the rest still get created. An error outside those blocks, such as a failing
     * drop or a null connection, goes to the outer handler, which logs and calls cleanup().
     */
    private void CreateTables(boolean droptables)
    {
        Log("About to CreateTables...", 0);
        boolean          bNewTables   = true;

        try
        {
            Statement          stmt;

            stmt = m_dbConnection.createStatement();

            if (droptables)
            {
                // Each drop runs on its own. A missing table is skipped and the remaining drops and
                // creates still run.
                DropTable(stmt, "drop table otpserver");
                DropTable(stmt, "drop table otpusers");

                DropTable(stmt, "drop table otppermissions");

                DropTable(stmt, "drop table otpmessages");

                DropTable(stmt, "drop table otpevents");

                DropTable(stmt, "drop table otpcontacts");

                DropTable(stmt, "drop table otpcategories");
                DropTable(stmt, "drop table otpcustomfields");
                DropTable(stmt, "drop table otpkeywords");
                DropTable(stmt, "drop table otplabels");
                DropTable(stmt, "drop table otpalarms");

                DropTable(stmt, "drop table usersingroup");
                DropTable(stmt, "drop table usersinview");
                DropTable(stmt, "drop table usersincontactview");
                DropTable(stmt, "drop table recurexceptions");
                DropTable(stmt, "drop table eventattendees");
                DropTable(stmt, "drop table linkedeventscontacts");
                DropTable(stmt, "drop table palmsyncstatus");

                DropTable(stmt, "drop table alarmemailinfo");
                DropTable(stmt, "drop table userwebclientsettings");
                DropTable(stmt, "drop table userpuboptsettings");
                DropTable(stmt, "drop table bbsyncinfo");
            }

            // HSQLDB's "set ignorecase true" makes varchar columns created after it compare
            // case-insensitively. It only affects tables created later, so it has to run before
            // the create statements below.
            if (m_bHSQL)
                stmt.execute("set ignorecase true");

            // Column types for big text, long, boolean and the table kind come from OTPSQLMgr
            // instead of being written as literals. A change to those types is made there and
            // applies to every table below.
            String sBigTextType = OTPSQLMgr.BigTextType;
            String sLongType = OTPSQLMgr.LongType;
            String sBooleanType = OTPSQLMgr.BooleanType;
            String sTableType = OTPSQLMgr.TableType;

            /////////////////
            //
            // otpserver - server info table

            try
            {
                // The default row below is inserted only when this create succeeds, because both
                // statements share this try block. An existing otpserver table therefore keeps its
                // current row, and a duplicate id 0 is never inserted.
                stmt.execute( 
                            "create table otpserver " +
                            "(id int PRIMARY KEY, " +                                       // Row ID for record

                            "code varchar(15), " +

                            "adminpw varchar(255), " +                                   // Password to log in to OT as administrator
                            "adminloginreq " + sBooleanType + ", " +

                            "timezone varchar(255), " +

                            "viewername varchar(255), " +                   // Password to log in to OT as a viewer
                            "viewerpw varchar(255), " +
                            "viewerloginreq " + sBooleanType + ", " +


                            "cgiinterpreter varchar(1024), " +               // CGI interpreter path

                            "mailhostaddr varchar(255), " +                 // Email server email service info
                            "otemail varchar(255), " +                       // Office Tracker email address
                            "authreq " + sBooleanType + ", " +                       // does the SMTP server require authorization
                            "smtpusername varchar(255), " +                 // SMTP user name
                            "smtppw varchar(255), " +                      // SMTP password
                            "smtpport varchar(5), " +                 // Port for SMTP server
                            "sslreq " + sBooleanType + ", " +

                            "sendupdates " + sBooleanType + ", " +                       // do we send people updates when things change
                            "sendalerts " + sBooleanType + ", " +                        // do we we want a copy of each notification

                            "sendtoemail varchar(255), " +                      // Email address to send modification info to when people change scheduler entries
                            "sendername varchar(255), " +

                            "serverversion varchar(255), " +                 // Office Tracker version

                            "maxfind int, " +                               // Default maximum number of scheduler items to find in a date range.
                            "maxcontactfind int, " +                        // Default maximum number of contacts items to find in a date range.
                            "backupstart int, " +                         // Time for starting automatic backups
                            "backupinterval int, " +                      // Number of hours between automatic backups
                            "backupdirectory varchar(1024), " +               // Directory path for backups
                            "lastbackupmsg varchar(1024), " +                 // Message about the last backup

                            "webexpback int, " +                          // Hours that webexport should look back.
                            "webexpforward int, " +                       // Hours that webexport should look forward.
                            "webexpinterval int, " +                      // Number of hours between webexports
                            "webexpdir varchar(1024), " +                     // Directory path for webexports
                            "webbuttonbardir varchar(1024), " +               // Directory path for the web button bar

                            "palmsyncback int, " +                        // Number of hours that palmsync should go back
                            "palmsyncforward int, " +                     // Number of hours that palmsync should go forward

                            " loginfo " + sBooleanType + ", " +                          // should log info?
                            " logwarning " + sBooleanType + ", " +                       // should log warnings?

                            " logemailinfo int, " +                         // email level for logging

                            " logemailwarning " + sBooleanType + ", " +                  // should email warnings?

                            // start web client premium services variables
                            " onlineapptschedowner varchar(64), " +         // Name of appt schedule owner
                            " onlineapptschedcompany varchar(255), " +       // Name of organization
                            " onlineapptschedcompanyphone varchar(255), " + // Phone number for organization
                            " onlineapptschedshowlabel " + sBooleanType + ", " +         // Should the online appt sched show the label name associated with an event
                            " onlineapptschedshowkeyword " + sBooleanType + ", " +       // Should the online appt sched show the keyword name associated with an event.
                            " onlineapptschedurl varchar(255), " +           // Path to the URL that the online appt schedule can be visited at
                            " onlineapptschedwebsiteurl varchar(255), " +    // Path to the website that the user should see for your organization
                            " onlineapptscheddefstarthour int, " +           // Default start hour for the booking agent
                            " onlineapptscheddefstophour int, " +            // Default stop hour for the booking agent
                            " onlineapptscheddisabled " + sBooleanType + ", " +           // disable the online appt sched cgi
                            " onlineapptschedlabelname varchar(11), " +      // Name to replace Label with
                            " onlineapptschedkeywordname varchar(11), " +    // Name to replace Keyword with
                            " onlineapptschedcutofftime int, " +            // cut off time in units for booking
                            " onlineapptschedcutofftimeunits int, " +       // cut off time units
                            " onlineapptschedlogofilename varchar(255), " +  // Filename to use in OTPC to overide gif
                            " onlineapptschedloginlogofilename varchar(255)," +  // Filename to use at login for user to overide gif
                            " onlineapptschedstartpage int, " +             // Startup page for the online appointment scheduler


                            // Web Client/Online Appointment Look and Feel settings

                            " onlineapptschedtopbarcolor varchar(6), " +    // color of top bar hex value
                            " onlineapptschedbckgndcolor varchar(6), " +    // color of background hex value
                            " onlineapptschedframecolor varchar(6), " +     // color of frame hex value

                            " onlineapptschedtextfamily varchar(255), " +   // font family for text
                            " onlineapptschedtextcolor varchar(6), " +      // text color

                            " onlineapptschedboldtextfamily varchar(255), " + // bold font family
                            " onlineapptschedboldtextcolor varchar(6), " +    // bold text color

                            " onlineapptschedinputtextfamily varchar(255), " + // font family for text inputt
                            " onlineapptschedinputtextcolor varchar(6), " +    // text color for text input

                            " onlineapptschedbuttontextfamily varchar(255), " + // font family for button text
                            " onlineapptschedbuttontextcolor varchar(6), " +    // text color for button text

                            " onlineapptschedtopbarlinktextfamily varchar(255), " + // font family for top bar link text
                            " onlineapptschedtopbarlinktextcolor varchar(6), " +    // text color for top bar link text

                            " onlineapptschedeventtextfamily varchar(255), " + // font family for event text
                            " onlineapptschedeventtextcolor varchar(6), " +    // text color for event text

                            " onlineapptschedlinktextfamily varchar(255), " + // font family for link text
                            " onlineapptschedlinktextcolor varchar(6), " +    // text color for link text

                            " onlineapptschedeventlinktextfamily varchar(255), " + // font family for event link text
                            " onlineapptschedeventlinktextcolor varchar(6), " +    // text color for event link text

                            " onlineapptschedeventemailtextfilename varchar(1024), " + // text file name for non-reminder email body
                            " onlineapptschedreminderemailtextfilename varchar(1024), " + // text file name for reminder email body

                            " onlineapptschedautoreminder " + sBooleanType + ", " +  // do we remind people automatically
                            " onlineapptschedautoremindertime int, " +       // when do we remind people
                            " onlineapptschedautoreminderunits int, " +      // in what units do we remind people

                            " onlineapptschedeventchangedemailtextfilename varchar(1024) " + // text file name for event changed email body

                            // end web client premium services variables
                            ")");

                // Set default server values

                stmt.execute("insert into otpserver " +
                                "values (0, '', '', 0, '', '', '', 1, '', '', '', 0, '', '', '25', 0, 0, 0, '', 'Office Tracker','10.1.4', 250, 100, 0, 24, '', 'Unknown', 12, 12, 0, '', '', 7, 30, 1, 1, 2, 1, '', " +
                                "'Office Tracker', '', 0, 0, '', '', 8, 18, 0, 'Label', 'Keyword', 3600, 1, 'otlogo.gif', 'officetrackerlogo.jpg', 0, " +
                                "'E1E1E1', 'FFFFFF', '333399', 'Verdana', '000000', 'Verdana', '000000', 'Verdana', '000000', 'Verdana', '000000', 'Verdana', '0000FF', 'Verdana', '000000', 'Verdana', '0000FF', 'Verdana', '0000FF', '', '', 0, 1440, 2, '')");

            }
            catch (Exception ex)
            {
            }

            /////////////////
            //
            // otpusers table

            try
            {
                // The indexes are created in the same try block as the table. When the table
                // already exists, the create throws, and the index statements are skipped rather
                // than run against the old table.
                stmt.execute("create table otpusers(id varchar(128) PRIMARY KEY, " +
                            "name varchar(64), " +
                            "serverName varchar(32), " +
                            "mailAddress varchar(255), " +
                            "notes varchar(255), " +

                            "userType varchar(100), " +
                            "visible " + sBooleanType + ", " +
                            "exportEvents " + sBooleanType + ", " +

                            "revision " + sLongType + ", " +

                            "groupName varchar(128), " +

                             "bccme " + sBooleanType + ", " +                        // Whether to cc or bcc

                             "password varchar(100), " +
                             "displayinfo " + sBooleanType + ")");

                // The index names must be unique in the database. Reusing one of these names for
                // another table would make that table's index statement fail, and because it
                // shares a try block with its create, the failure would be silently ignored.
                stmt.execute("create index usersvisible_index on otpusers (visible)");
                stmt.execute("create index userstype_index on otpusers (userType)");
            }
            catch (Exception ex)
            {
                // This flag is cleared only when creating otpusers fails. The other tables do not
                // change it.
                bNewTables = false;
            }

            ///////////////////////
            //
            // ... if some of these tables already exist, that is fine ...

            

            try
            {
                // sTableType is placed between "create" and "table". Only the tables written this
                // way get it; the ones with a plain "create table" do not.
                stmt.execute("create " + sTableType + " table userwebclientsettings " +
                            "(id varchar(128) PRIMARY KEY, " +
                            "viewStartTime int, " +                         // Start time for day view
                            "viewEndTime int, " +                           // End time for day view
                            "viewIncrement int, " +                         // viewing increment for day view

                            "weekviewStartTime int, " +                     // Start time for week view
                            "weekviewEndTime int, " +                       // End time for week view
                            "weekviewIncrement int, " +                     // viewing increment for week view

                            "plannerStartTime int, " +                      // Start time for planner view
                            "plannerEndTime int, " +                        // End time planner view
                            "plannerDays varchar(10), " +                       // Span of days for planner view


                            "eventinfoorder varchar(20), " +                 // order of displaying info
                            "eventinfodisplay varchar(20), " +               // settings for each info item

                            "contactinfoorder varchar(30), " +
                            "contactinfodisplay varchar(30), " +            // settings for each info item

                             "weekeventinfoorder varchar(20), " +           // order of displaying info
                             "weekeventinfodisplay varchar(20), " +         // settings for each info item

                             "weekcontactinfoorder varchar(30), " +
                             "weekcontactinfodisplay varchar(30), " +       // settings for each info item

                             "montheventinfoorder varchar(20), " +          // order of displaying info
                             "montheventinfodisplay varchar(20), " +        // settings for each info item

                             "monthcontactinfoorder varchar(30), " +
                             "monthcontactinfodisplay varchar(30), " +      // settings for each info item

                             "plannereventinfoorder varchar(20), " +          // order of displaying info
                             "plannereventinfodisplay varchar(20), " +        // settings for each info item

                             "plannercontactinfoorder varchar(30), " +
                             "plannercontactinfodisplay varchar(30), " +      // settings for each info item

                             "showAMPM " + sBooleanType + ", " +                // 12 Hour time
                             "showWeekends " + sBooleanType + ", " +

                             "weekshowAMPM " + sBooleanType + ", " +
                             "monthshowAMPM " + sBooleanType + ", " +
                             "plannershowAMPM " + sBooleanType + ", " +


                            "notifications " + sBooleanType + ", " +
                            "defaultView varchar(30), " +                             // daily, weekly, monthly, planner, org, contact
                            "showTotalContacts " + sBooleanType + ", " +
                            "showTotalAttendees " + sBooleanType + ", " +

                            "weekshowTotalContacts " + sBooleanType + ", " +
                            "weekshowTotalAttendees " + sBooleanType + ", " +

                            "notifyviaemail " + sBooleanType + ", " +
                            "autoalarm " + sBooleanType + ", " +
                            "alarmadvancetime int, " +                            // number of minutes in advance to alarm

                            "showSmallIcons " + sBooleanType + ", " +          // does the minimonth show small icons
                            "showTotalPersonOnly " + sBooleanType + ", " +
                            "weekshowSmallIcons " + sBooleanType + ", " +
                            "weekshowTotalPersonOnly " + sBooleanType + ", " +

                            "plannershowSmallIcons " + sBooleanType + ", " +
                            "plannershowTotalAttendees " + sBooleanType + ", " +
                            "plannershowTotalContacts " + sBooleanType + ", " +
                            "plannershowTotalPersonOnly " + sBooleanType + ", " +

                            "colorEventText " + sBooleanType + ", " +          // should text of events be colored based on label
                            "colorBullet " + sBooleanType + ", " +             // should bullet of events be colored based on label

                            "eventDuration int, " +                            // this many mins
                            "defaultLabelRed int, " +                          // this is the default label that is added
                            "defaultLabelGreen int ," +                        //    if no label is selected when adding an event
                            "defaultLabelBlue int, " +

                            "recurDayYears int, " +                            // default recurring appts for busy x years
                            "recurDayMonths int, " +                            // default recurring appts for busy x months
                            "recurDayWeeks int, " +                         // default recurring appts for busy x weeks

                            "recurWeekYears int, " +                            // default recurring appts for busy x years
                            "recurWeekMonths int, " +                           // default recurring appts for busy x months
                            "recurWeekWeeks int, " +                            // default recurring appts for busy x weeks

                            "recurMonthYears int, " +                           // default recurring appts for busy x years
                            "recurMonthMonths int, " +                          // default recurring appts for busy x months

                            "recurYearYears int, " +                            // default recurring appts for busy x years

                            "internalAlarm " + sBooleanType + ")");
            }
            catch (Exception ex)
            {
            }
            
            // userpuboptsettings

            try
            {
                stmt.execute("create " + sTableType + " table userpuboptsettings " +
                                "(id varchar(128) PRIMARY KEY, " +
                                "viewFormat int, " +
                                "viewSize int," +

                                "viewIncrement int, " +
                                "orientPortrait " + sBooleanType + ", " +
                                "showAttendees " + sBooleanType + ", " +

                                "showStartTime " + sBooleanType + ", " +
                                "showEndTime " + sBooleanType + ", " +
                                
                                "showLabel " + sBooleanType + ", " +
                                "showKeyword " + sBooleanType + ", " +
                                "showContacts " + sBooleanType + ", " +
                                "showCustomFields " + sBooleanType + ", " +
                                
                                "showContactsAddr " + sBooleanType + ", " +
                                "showContactsPh " + sBooleanType + ", " +
                                
                                "showTotalContacts " + sBooleanType + ", " +
                                "showTotalAttendees " + sBooleanType + ", " +

                                "showDuration " + sBooleanType + ", " +
                                "showScheduledBy " + sBooleanType + ", " +
                                
                                "showAgenda " + sBooleanType + ", " +
                                "showLink " + sBooleanType + ", " +
                                "showPrivateEvents " + sBooleanType + ", " +
                                
                                "includeHeaders " + sBooleanType + ", " +
                                "includeFooter " + sBooleanType + ", " +
                                
                                "useTextWrap " + sBooleanType + ", " +
                                "useBackgroundShading " + sBooleanType + ", " +
                                "showWeekends " + sBooleanType + ", " +

                                "useReducedSpacing " + sBooleanType + ", " +
                                
                                "mainheader varchar(256), " +
                                "leftsubheader varchar(256), " +
                                "rightsubheader varchar(256), " +
                                "leftmargin varchar(20), " +
                                "rightmargin varchar(20), " +
                                "topmargin varchar(20), " +
                                "bottommargin varchar(20), " +
                                "namesperpage int, " +
                                "groupby int, " +
                                "viewNumDays varchar(3), " +

                                "showTotalPersonOnly " + sBooleanType + ", " +
                                "showColorText " + sBooleanType + ", " +
                                "showColorBullet " + sBooleanType + ")");
            }
            catch (Exception ex)
            {
            }
            
            ///////////////////
            //
            // usersingroup table

            try
            {
                // The composite key allows a user to appear in a group only once. Inserting the
                // same group and user pair again fails.
                stmt.execute("create " + sTableType + " table usersingroup (groupid varchar(128), " +       // value from the map of group name to index e.g. could contain 0
                                                               "userid varchar(128), " +              // what user is in the group
                                                               "primary key (groupid, userid))");
            }
            catch (Exception ex)
            {
            }

            ///////////////////
            //
            // usersinview table

            try
            {
                // A viewer can list each viewed name only once. nameIndex is not part of the key.
                stmt.execute("create " + sTableType + " table usersinview (userid varchar(128), " +        // user doing the viewing
                                                              "viewedName varchar(64), " +    // user whose events are being viewed
                                                              "nameIndex int, " +
                                                              "primary key (userid, viewedName))");
            }
            catch (Exception ex)
            {
            }

            ////////////////////
            //
            // usersincontactview table

            try
            {
                // Same rule as usersinview: one row for each viewer and viewed-name pair.
                stmt.execute("create " + sTableType + " table usersincontactview (userid varchar(128), " +         // user doing the viewing
                                                               "viewedName varchar(64), " +    // user whose contacts are being viewed
                                                               "primary key (userid, viewedName))");
            }
            catch (Exception ex)
            {
            }


            ///////////////////////
            //
            // otppermissions table

            try
            {
                // Three separate indexes follow: by owner, by user and by lastMod. Each one runs
                // only if the table was created here.
                stmt.execute("create table otppermissions(id int PRIMARY KEY, " +                        // database index
                                "permOwner varchar(128), " +
                                "permUser varchar(128), " +            // user who (or actually all who) can access owner's events
                                "permFlags int, " +                      // what permissions are allowed
                                "morePermFlags int , " +
                                "lastMod " + sLongType + ")");
                stmt.execute("create index permissionsOwner_index on otppermissions (permOwner)");
                stmt.execute("create index permissionsUser_index on otppermissions (permUser)");
                stmt.execute("create index permissionslastMod_index on otppermissions (lastMod)");
            }
            catch (Exception ex)
            {
            }


            ////////////////////////
            //
            // otpmessages table

            try
            {
                // recipients and message use the big text type, so their length is not capped the
                // way subject's varchar(32) is.
                stmt.execute("create " + sTableType + " table otpmessages(id int PRIMARY KEY, " +
                                                               "created " + sLongType + ", " +
                                                               "modified " + sLongType + ", " +
                                                               "received " + sLongType + ", " +
                                                               "sender varchar(255), " +
                                                               "subject varchar(32), " +
                                                               "recipients " + sBigTextType + ", " +
                                                               "message " + sBigTextType + ", " +
                                                               "useemail " + sBooleanType + ")");

            }
            catch (Exception ex)
            {
            }


            ////////////////////////
            //
            // otpkeywords table

            try
            {
                stmt.execute("create table otpkeywords(id int PRIMARY KEY, " +
                                "keywordName varchar(255), " +
                                "revision " + sLongType + ", " +
                                "deleted " + sBooleanType + ")");
            }
            catch (Exception ex)
            {
            }


            ////////////////////////
            //
            // otplabels table

            try
            {
                stmt.execute("create table otplabels(id int PRIMARY KEY, " +
                                "labelName varchar(255), " +
                                "colorRed int, " +
                                "colorGreen int, " +
                                "colorBlue int, " +
                                "revision " + sLongType + ", " +
                                "deleted " + sBooleanType + ", " +
                                "editable " + sBooleanType + ")");
            }
            catch (Exception ex)
            {
            }
            

            ///////////////////////
            //
            // otpevents table

            try
            {
                // The id is a varchar(255), not an int like the keyword and label tables. The
                // keyword and label columns below are plain ints with no foreign-key constraint
                // declared here.
                stmt.execute("create " + sTableType + " table otpevents(id varchar(255) PRIMARY KEY, " +           // event ID
                                                    "name varchar(255), " +              // name of event
                                                    "startDate " + sLongType + ", " +                // start time of event
                                                    "endDate " + sLongType + ", " +                  // end time of event in milliseconds
                                                    "createdDate " + sLongType + ", " +              // created date in milliseconds
                                                    "modifiedDate " + sLongType + ", " +             // modified date in milliseconds
                                                    "agenda " + sBigTextType + ", " +                // agenda for event
                                                    "link varchar(255), " +              // URL for event
                                                    "custom1 varchar(255), " +           // custom field info
                                                    "revision int, " +

                                                    "version int, " +
                                                    "actualtime int, " +                         // actual start time of the event in minutes
                                                    "private int, " +                            // private event
                                                    "deleted " + sBooleanType + ", " +
                                                    
                                                    "reconciled int, " +                          // have been sent to palmconduit

                                                    "custom2 varchar(255), " +           // custom field 2

                                                    "oldlabelname varchar(255), " +
                                                    "oldlabelRed int, " +
                                                    "oldlabelGreen int, " +
                                                    "oldlabelBlue int, " +

                                                    "oldkeyword varchar(255), " +

                                                    "howoften int, " +                        // 0) Day   1) Weekdays   2) Week   3) Month   4) Year   5) Once
                                                    "repeatuntil " + sLongType + ", " +

                                                    "daily int, " +                           // how many days until every nth day repeating (data used only by PDA users)
                                                    "weekly int, " +                        // every 1st Sunday 2nd Monday etc (for Every Weekday set Sunday thru Saturday to 1 and others to 0)
                                                    "monthly int, " +                       // every 2nd month eg. weekly set to 0 eg. monthly set to 2
                                                    "frequency int, " +                     // number of months, weeks, years (frequency is only used when weekly or monthly are set)
                                                    "reftimezone varchar(255), " +
                                                    "creator varchar(255), " +
                                                    "modifiedby varchar(255), " +
                                                    "keyword int, " +
                                                    "label int, " +
                                                    "custom1name varchar(15), " +

                                                    "usepersonlimits " + sBooleanType + ", " +
                                                    "minpersons int, " +
                                                    "maxpersons int, " +
                                                    "usecontactlimits " + sBooleanType + ", " +
                                                    "mincontacts int, " +
                                                    "maxcontacts int, " +
                                                    "webavailable " + sBooleanType + ")");

                // These six indexes cover the date-range and recurrence columns. If the create
                // above fails, none of them is built.
                stmt.execute("create index eventstart_index on otpevents (startDate)");
                stmt.execute("create index eventend_index on otpevents (endDate)");
                // The table declares "howoften" and "repeatuntil" in lower case, and the index
                // names them in mixed case. Unquoted SQL identifiers are case-insensitive, so both
                // refer to the same columns.
                stmt.execute("create index eventhowoften_index on otpevents (howOften)");
                stmt.execute("create index eventrepeatuntil_index on otpevents (repeatUntil)");
                stmt.execute("create index eventkeyword_index on otpevents (keyword)");
                stmt.execute("create index eventlabel_index on otpevents (label)");
            }
            catch (Exception ex)
            {
            }


            //////////////////////////
            //
            // recurexceptions table

            try
            {
                // The composite key stops the same exception date from being recorded twice for
                // one event. The extra eventid index is declared separately from that key.
                stmt.execute("create " + sTableType + " table recurexceptions(eventid varchar(255), " +   // foreign key into otpevents
                                                                 "exceptDate " + sLongType + ", " +      // date of an exception
                                                                 "primary key (eventid, exceptDate))");
                // This index is skipped along with the table when the table already exists.
                stmt.execute("create index recurexceptions_eventid_index on recurexceptions (eventid)");
            }
            catch (Exception ex)
            {
            }

            ///////////////////////
            //
            // eventattendees table

            try
            {
                // An attendee can be linked to a given event only once. Lookups by either side
                // have their own index.
                stmt.execute("create " + sTableType + " table eventattendees(eventid varchar(255), " +   // foreign key into otpevents
                                                             "userid varchar(128), " +      // what user is being scheduled for this event
                                                             "primary key (eventid, userid))");
                stmt.execute("create index eventattendees_eventid_index on eventattendees (eventid)");
                stmt.execute("create index eventattendees_userid_index on eventattendees (userid)");
            }
            catch (Exception ex)
            {
            }

            /////////////////////////////
            //
            // linkedeventscontacts table

            try
            {
                // Each event and contact pair is stored at most once.
                stmt.execute("create " + sTableType + " table linkedeventscontacts(eventid varchar(255), " +     // foreign key into otpevents
                                                                "contactid varchar(255), primary key (eventid, contactid))");
                stmt.execute("create index linkedevents_eventid_index on linkedeventscontacts (eventid)");
                stmt.execute("create index linkedevents_contactid_index on linkedeventscontacts (contactid)");
            }
            catch (Exception ex)
            {
            }

            //////////////////////////
            //
            // palmsyncstatus table

            try
            {
                // itemid has no declared foreign key, so a row may refer to either otpevents or
                // otpcontacts.
                stmt.execute("create " + sTableType + " table palmsyncstatus(id varchar(128) PRIMARY KEY, " +
                        "itemid varchar(255), " +                  // foreign key into otpevents or otpcontacts
                        "username varchar(255), " +                // user id string for user on palm
                        "userid int, " +                           // sync manager table id
                        "syncstatus int, " +
                        "lastsyncdate " + sLongType + ", " +
                        "idnumber int)");
                stmt.execute("create index palmsyncstatus_itemid_index on palmsyncstatus (itemid)");
                stmt.execute("create index palmsyncstatus_username_index on palmsyncstatus (username)");
                stmt.execute("create index palmsyncstatus_userid_index on palmsyncstatus (userid)");
                stmt.execute("create index palmsyncstatus_idnumber_index on palmsyncstatus (idnumber)");
            }
            catch (Exception ex)
            {
            }

            //////////////////////////
            //
            // bbsyncinfo table

            try
            {
                // emaillist uses the big text type, so the list has no varchar length cap.
                stmt.execute("create " + sTableType + " table bbsyncinfo(id varchar(255) PRIMARY KEY, " +
                        "itemid varchar(255), " +                  // foreign key into otpevents
                        "bbitemid varchar(255), " +                // blackberry event id
                        "username varchar(255), " +                // user id string for user
                        "bbuserid varchar(255), " +
                        "syncstatus int, " +
                        "lastsyncdate " + sLongType + ", " +
                        "emaillist " + sBigTextType + ")");
                stmt.execute("create index bbsyncinfo_itemid_index on bbsyncinfo (itemid)");
                stmt.execute("create index bbsyncinfo_username_index on bbsyncinfo (username)");
                stmt.execute("create index bbsyncinfo_bbuserid_index on bbsyncinfo (bbuserid)");
                stmt.execute("create index bbsyncinfo_bbitemid_index on bbsyncinfo (bbitemid)");
            }
            catch (Exception ex)
            {
            }


            ////////////////////////
            //
            // otpcategories table

            try
            {
                // catName is limited to 25 characters. Longer names are rejected or cut off by the
                // database, depending on its settings.
                stmt.execute("create table otpcategories(id int PRIMARY KEY, " +
                                "catName varchar(25), " +
                                "revision " + sLongType + ", " +
                                "defaultCat " + sBooleanType + ", " +
                                "deleted " + sBooleanType + ")");
            }
            catch (Exception ex)
            {
            }


            ////////////////////////
            //
            // otpcontacts table

            try
            {
                // revision and version are separate counters, per the comments below. Five indexes
                // follow and are built only when this create succeeds.
                stmt.execute("create " + sTableType + " table otpcontacts(id varchar(255) PRIMARY KEY, " +
                                                                "revision int, " +     // modifications on this particular contact
                                                                "version int, " +      // mods on the system as a whole

                                                                "firstName varchar(100), " +
                                                                "middleinitial varchar(2), " +
                                                                "lastName varchar(100), " +
                                                                "salutation varchar(10), " +
                                                                "title varchar(255), " +
                                                                "company varchar(255), " +
                                                                "address1 varchar(255), " +
                                                                "address2 varchar(255), " +
                                                                "city varchar(100), " +
                                                                "state varchar(32), " +
                                                                "zipcode varchar(32), " +
                                                                "country varchar(100), " +

                                                                "firstNamealt varchar(100), " +
                                                                "middleinitialalt varchar(2), " +
                                                                "lastNamealt varchar(100), " +
                                                                "salutationalt varchar(10), " +
                                                                "titlealt varchar(255), " +
                                                                "companyalt varchar(255), " +
                                                                "address1alt varchar(255), " +
                                                                "address2alt varchar(255), " +
                                                                "cityalt varchar(100), " +
                                                                "statealt varchar(32), " +
                                                                "zipcodealt varchar(32), " +
                                                                "countryalt varchar(100), " +

                                                                "businessPh varchar(20), " +
                                                                "homePh varchar(20), " +
                                                                "mobilePh varchar(20), " +
                                                                "fax varchar(20), " +

                                                                "email varchar(255), " +

                                                                "status varchar(255), " +
                                                                "category int, " +
                                                                "dateInfo " + sLongType + ", " +
                                                                "notes " + sBigTextType + ", " +
                                                                "private " + sBooleanType + ", " +

                                                                "web varchar(255), " +
                                                                "info varchar(255), " +
                                                                "numberInfo varchar(21), " +

                                                                "custom1 varchar(255), " +
                                                                "custom2 varchar(255), " +
                                                                "custom3 varchar(255), " +
                                                                "custom4 varchar(255), " +
                                                                "custom5 varchar(255), " +
                                                                "custom6 varchar(255), " +
                                                                "custom7 varchar(255), " +
                                                                "custom8 varchar(255), " +
                                                                "custom9 " + sBigTextType + ", " +
                                                                "custom10 " + sBigTextType + ", " +

                                                                "createDate " + sLongType + ", " +
                                                                "lastMod " + sLongType + ", " +
                                                                "contactOwner varchar(128), " +
                                                                "reconciled smallint, " +              // whether this information has been reconciled with palm

                                                                "deleted " + sBooleanType + ", " +
                                                                "createdBy varchar(128), " +
                                                                "modifiedBy varchar(128), " +
                                                                "ownerDate " + sLongType + ", " +
                                                                "password varchar(100), " +
                                                                "enablelogin " + sBooleanType + ")");

                // Indexes on category, owner, creator and the two dates. All share the table's try
                // block.
                stmt.execute("create index contactcategory_index on otpcontacts (category)");
                stmt.execute("create index contactowner_index on otpcontacts (contactOwner)");
                stmt.execute("create index contactcreator_index on otpcontacts (createdBy)");
                stmt.execute("create index contactcreatedate_index on otpcontacts (createDate)");
                stmt.execute("create index contactlastmod_index on otpcontacts (lastMod)");
            }
            catch (Exception ex)
            {
            }


            //////////////////////////
            //
            // otpcustomfields table

            try
            {
                // The key is (id, type), so the same id can exist once for each type value.
                stmt.execute("create table otpcustomfields(id int, " +    // index between 1 and 10 -> custom1 custom2 etc
                                "revision " + sLongType + ", " +
                                "name varchar(15), " +
                                "type smallint, " +
                                "primary key (id, type))");
            }
            catch (Exception ex)
            {
            }


            //
            // otpalarms table

            try
            {
                // All the alarm time columns use the long type, while advanceNotice is an int.
                stmt.execute("create " + sTableType + " table otpalarms(id varchar(255) PRIMARY KEY, " +
                                                               "revision int," +
                                                               "version int," +
                                                               "reconciled smallint, " +                 // have been sent to palmconduit

                                                               "alarmedItemType smallint, " +
                                                               "alarmedItemID varchar(255), " +
                                                               "alarmCreator varchar(255), " +
                                                               "alarmFor varchar(255), " +
                                                               "createdOn " + sLongType + ", " +
                                                               "advanceNotice int, " +
                                                               "soundAlarm " + sBooleanType + ", " +
                                                               "displayAlarm " + sBooleanType + ", " +
                                                               "sendEmailAlarm " + sBooleanType + ", " +
                                                               "soundToPlay varchar(255), " +
                                                               "alarmTime " + sLongType + ", " +
                                                               "nextAlarmTime " + sLongType + ", " +
                                                               "emailAlarmTime " + sLongType + ", " +
                                                               "nextEmailAlarmTime " + sLongType + ", " +
                                                               "alarmCreatorType smallint, " +
                                                               "alarmForType smallint)");
            }
            catch (Exception ex)
            {
            }


            //
            // alarmemailinfo table - one entry per alarm and addressee

            try
            {
                // One row for each alarm and addressee pair. A second row for the same pair fails
                // on the key.
                stmt.execute("create " + sTableType + " table alarmemailinfo(alarmid varchar(255), " +
                                                                "addressee varchar(255), " +     // who should receive both email and attendee info
                                                                "type smallint, " +
                                                                "primary key (alarmid, addressee))");
            }
            catch (Exception ex)
            {
            }

            // These settings apply only to HSQLDB. In this class m_bHSQL is only read, never
            // assigned, so it keeps its initial true.
            if (m_bHSQL)
            {
                // A failure here is logged at level 1 and does not stop the method. The tables
                // already created remain.
                try
                {
                	// 	Increases the internal size of the log that keeps track of database changes.
					//	The size is the number of changes (approximately).

                    stmt.execute("SET LOGSIZE 50");


					// hsqldb.cache_size_scale	
					// The database has got a cache for its rows, that swell to a maximum size of 2 ^ scale rows. 

                    stmt.execute("SET PROPERTY \"hsqldb.cache_size_scale\" 10");

                    // CHECKPOINT runs after the two settings, inside the same try block. If either
                    // setting throws, the checkpoint is skipped.
                    stmt.execute("CHECKPOINT");
                }
                catch (Exception ex)
                {
                    Log("Unable to set database cache or logfile size.", 1);
                }
            }

            // This is reached only when nothing above escaped to the outer catch.
            stmt.close();
            stmt = null;
        }
        catch (Exception ex)
        {
            // This covers failures outside the per-table try blocks: a null m_dbConnection failing
            // at createStatement, a failing drop, or the ignorecase statement.
            Log("Exception adding DB content", 2);
            ex.printStackTrace();
            // cleanup() runs only on this path. The successful path never calls it.
            cleanup();
        }
        // This is logged on both the success and the failure path, so it does not mean the tables
        // were created.
        Log("... CreateTables completed.", 0);
    }


	private void DropTable(Statement stmt, String sql)
	{
		try
		{
			stmt.execute(sql);
		}
		catch(SQLException e) {}
	}


	// ---- members from OTPLocalDB.3.java ----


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
	 * tables; of otpusers every column but password.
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
			st.execute("GRANT SELECT (id, name, serverName, mailAddress, notes, userType, visible, exportEvents, revision, groupName, bccme, displayinfo) ON otpusers TO view");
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


	// ---- members from OTPLocalDB.4.java ----


	// methods
	public int GetBackupStart() {
		int nBackupStart =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			// A SELECT yields a result set, so execute returns true here. The else branch only
			// logs and leaves the default in place.
			b = stmt.execute("select backupstart from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				// Only the first row is read. If no row has id 0, the method returns 0.
				if (rs.next()) {
					// JDBC getInt returns 0 for a SQL NULL, so a null column and a stored 0 look
					// the same to callers.
					nBackupStart = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				// No exception is thrown in this branch, so the caller still receives the default
				// of 0.
				Log("Get backup start statement failed",2);
			}		
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}	

		// This is 0 when no row exists, the column is NULL, the statement gave no result set, or
		// an exception occurred.
		return nBackupStart;
	}





	/**
	 * Same pattern as GetBackupStart, but reads backupinterval. It returns 0 on any failure or a
	 * missing row.
	 */
	public int GetBackupInterval() {
		int nBackupInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select backupinterval from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nBackupInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get backup interval statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nBackupInt;
	}





	/**
	 * Returns the backupdirectory column as converted by OTPSQLMgr.getString. It returns an empty
	 * string when no row has id 0 or when the read fails.
	 */
	public String GetBackupDirectory() {
		String dir = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select backupdirectory from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					dir = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get backup directory statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return dir;
	}





	/**
	 * Reads lastbackupmsg. The result is an empty string if the row is missing or the query fails.
	 */
	public String GetLastBackupMessage() {
		String msg = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select lastbackupmsg from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					msg = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get backup message statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return msg;
	}



	/**
	 * Reads webexpback. It falls back to 0 on failure, the same as the other integer getters.
	 */
	public int GetWebExportBack() {
		int nInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select webexpback from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get web export back statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nInt;

	}




	/**
	 * Reads webexpforward. It falls back to 0 on failure.
	 */
	public int GetWebExportForward() {
		int nInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select webexpforward from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get web export forward statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nInt;

	}



	/**
	 * Reads webexpinterval. It falls back to 0 on failure.
	 */
	public int GetWebExportInterval() {
		int nInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select webexpinterval from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get web export interval statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nInt;
	}



	/**
	 * Reads webexpdir through OTPSQLMgr.getString. It falls back to an empty string on failure.
	 */
	public String GetWebExportDirectory() {
		String dir = "";
		Statement stmt = null;
		boolean b = false;
		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select webexpdir from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					dir = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get web export directory statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dir;
	}



	/**
	 * Reads webbuttonbardir. It falls back to an empty string on failure.
	 */
	public String GetWebButtonBarDirectory() {
		String dir = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select webbuttonbardir from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					dir = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get web button bar directory statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return dir;
	}


	/**
	 * Reads palmsyncback. It falls back to 0 on failure.
	 */
	public int GetPalmSyncBack() {
		int nInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select palmsyncback from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get palm sync back statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nInt;

	}




	/**
	 * Reads palmsyncforward. It falls back to 0 on failure.
	 */
	public int GetPalmSyncForward() {
		int nInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select palmsyncforward from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get palm sync forward statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nInt;

	}


	/**
	 * Reads loginfo as a boolean. The result is false when the row is missing, the query fails, or
	 * the column is NULL.
	 */
	public boolean GetLogInfo() {
		boolean bLogInfo = false;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select loginfo from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					// JDBC getBoolean returns false for a SQL NULL, so NULL and false cannot be
					// told apart.
					bLogInfo = rs.getBoolean(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get log info statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bLogInfo;
	}



	/**
	 * Reads logwarning. It falls back to false on failure or NULL.
	 */
	public boolean GetLogWarning() {
		boolean bLogWarning = false;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select logwarning from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					bLogWarning = rs.getBoolean(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get log warning statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bLogWarning;
	}



	/**
	 * Unlike the neighbouring log flags, this reads logemailinfo with getInt, so callers receive a
	 * number rather than a boolean. It falls back to 0.
	 */
	public int GetLogEmailInfo() {
		int nInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select logemailinfo from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get log email info statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nInt;

	}



	/**
	 * Reads logemailwarning as a boolean. It falls back to false.
	 */
	public boolean GetLogEmailWarning() {
		boolean bLogEmailWarning = false;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select logemailwarning from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					bLogEmailWarning = rs.getBoolean(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get log email warning statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bLogEmailWarning;
	}



	/**
	 * Reads onlineapptschedowner. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedOwner() {
		String owner = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedowner from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					owner = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling owner statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return owner;
	}



	/**
	 * Reads onlineapptschedcompany. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedCompany() {
		String company = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedcompany from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					company = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling company statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return company;
	}



	/**
	 * Reads onlineapptschedcompanyphone. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedCompanyPhone() {
		String company = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedcompanyphone from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					company = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling company phone statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return company;
	}



	/**
	 * Reads onlineapptschedshowlabel. It falls back to false on failure or NULL.
	 */
	public boolean GetOnlineApptSchedShowLabel() {
		boolean bShowLabel = false;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedshowlabel from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					bShowLabel = rs.getBoolean(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling show label statement failed",2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bShowLabel;
	}



	/**
	 * Reads onlineapptschedshowkeyword. It falls back to false on failure or NULL.
	 */
	public boolean GetOnlineApptSchedShowKeyword() {
		boolean bShowKeyword = false;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedshowkeyword from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					bShowKeyword = rs.getBoolean(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling show keyword statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bShowKeyword;
	}



	/**
	 * Reads onlineapptschedurl. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedURL() {
		String url = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedurl from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					url = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling url statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return url;
	}






	/**
	 * Reads onlineapptschedwebsiteurl, a different column from GetOnlineApptSchedURL. It falls
	 * back to an empty string on failure.
	 */
	public String GetOnlineApptSchedWebsiteURL() {
		String url = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedwebsiteurl from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					url = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling website url statement failed",2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return url;
	}


	/**
	 * Reads onlineapptscheddefstarthour. A failure gives 0, which is indistinguishable from a
	 * stored hour of 0. The stored value is returned unchanged, with no range check.
	 */
	public int GetOnlineApptSchedDefStartHour() {
		int hour = 0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptscheddefstarthour from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					hour = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling start hour statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return hour;
	}



	/**
	 * Reads onlineapptscheddefstophour. A failure gives 0. Nothing here checks the stop hour
	 * against the start hour.
	 */
	public int GetOnlineApptSchedDefStopHour() {
		int hour = 0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptscheddefstophour from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					hour = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling stop hour statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return hour;
	}





	/**
	 * Reads onlineapptscheddisabled. A failure or NULL gives false.
	 */
	public boolean GetOnlineApptSchedDisabled() {
		boolean bDisabled = false;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptscheddisabled from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					bDisabled = rs.getBoolean(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling disabled statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bDisabled;
	}



	/**
	 * Reads onlineapptschedlabelname. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedLabelName() {
		String name = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedlabelname from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					name = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling label name statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}





	/**
	 * Reads onlineapptschedkeywordname. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedKeywordName() {
		String name = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedkeywordname from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					name = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling keyword name statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}



	/**
	 * Reads onlineapptschedcutofftime as a bare integer. Its unit is stored separately and read by
	 * GetOnlineApptSchedCutoffTimeUnits, so callers need both values. It falls back to 0.
	 */
	public int GetOnlineApptSchedCutoffTime() {
		int seconds = 0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedcutofftime from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					seconds = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling cutoff time statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return seconds;
	}



	/**
	 * Reads onlineapptschedcutofftimeunits, which pairs with the cutoff time. It falls back to 0
	 * on failure.
	 */
	public int GetOnlineApptSchedCutoffTimeUnits() {
		int unit = 0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedcutofftimeunits from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					unit = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling cutoff time units statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return unit;
	}



	/**
	 * Reads onlineapptschedlogofilename. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedLogoFilename() {
		String url = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedlogofilename from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					url = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling logo filename statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return url;
	}



	/**
	 * Reads onlineapptschedloginlogofilename, a separate column from the main logo. It falls back
	 * to an empty string on failure.
	 */
	public String GetOnlineApptSchedLoginLogoFilename() {
		String url = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedloginlogofilename from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					url = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling login logo filename statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return url;
	}


	
	/**
	 * Reads onlineapptschedstartpage. It falls back to 0 on failure.
	 */
	public int GetOnlineApptSchedStartPage() {
		int page = 0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedstartpage from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					page = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling start page statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return page;
	}



	/**
	 * Reads onlineapptschedtopbarcolor as stored text. It falls back to an empty string on
	 * failure.
	 */
	public String GetOnlineApptSchedTopBarColor() {
		String color = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedtopbarcolor from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					color = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling top bar color statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return color;
	}


	/**
	 * The column name here is spelled onlineapptschedbckgndcolor, and it must match the table
	 * exactly. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedBackgroundColor() {
		String color = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedbckgndcolor from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					color = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling background color statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return color;
	}


	/**
	 * Reads onlineapptschedframecolor. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedFrameColor() {
		String color = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedframecolor from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					color = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling frame color statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return color;
	}



	/**
	 * Reads onlineapptschedtextfamily. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedTextFamily() {
		String family = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedtextfamily from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					family = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling text family statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return family;
	}


	// ---- members from OTPLocalDB.5.java ----


	
	/**
	 * Returns the stored text color. Returns "" if the row is missing, the query fails or the
	 * connection is unset, because every exception is caught and printed, never rethrown.
	 */
	public String GetOnlineApptSchedTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			// execute returns true only when the statement yields a result set. So the else branch
			// logs that no result set came back; it does not fire on an SQL error, which throws
			// and goes to the catch block instead.
			if( stmt.execute( "select onlineapptschedtextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				// If row 0 is missing, rs.next() is false and the method returns its empty-string
				// default. The caller cannot tell that apart from a stored empty value or a failed
				// query.
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				// The result set and statement are closed only on the normal path. If anything
				// above throws, control jumps to the catch block and neither is closed. The same
				// pattern holds in every method of this class.
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}


	/**
	 * Returns the stored input text family, or "" on a missing row or any failure, as with the
	 * other string getters.
	 */
	public String GetOnlineApptSchedInputTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedinputtextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling input text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}

	
	public String GetOnlineApptSchedInputTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedinputtextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling input text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}

	
	
	/**
	 * Same single-column read of row 0 as the getters above. Only the column name and the log text
	 * differ.
	 */
	public String GetOnlineApptSchedButtonTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedbuttontextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling button text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}

	
	
	public String GetOnlineApptSchedButtonTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedbuttontextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling button text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}

	
	
	public String GetOnlineApptSchedEventTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedeventtextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling event text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}

	
	
	public String GetOnlineApptSchedEventTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedeventtextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling event text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}

	
	
	public String GetOnlineApptSchedBoldTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedboldtextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling bold text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}

	
	
	public String GetOnlineApptSchedBoldTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedboldtextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling bold text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}

	
	
	public String GetOnlineApptSchedLinkTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedlinktextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling link text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}

	
	
	public String GetOnlineApptSchedLinkTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedlinktextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling link text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}

	
	
	public String GetOnlineApptSchedTopbarLinkTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedtopbarlinktextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling top bar link text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}

	
	
	public String GetOnlineApptSchedTopbarLinkTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedtopbarlinktextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling top bar link text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}

	
	
	public String GetOnlineApptSchedEventLinkTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedeventlinktextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling event link text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}

	
	
	public String GetOnlineApptSchedEventLinkTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedeventlinktextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling event link text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}

	
	
	/**
	 * Returns the stored file name for the event email text. The local is named url but holds
	 * whatever the column contains. Returns "" on a missing row or any failure.
	 */
	public String GetOnlineApptSchedEventEmailTextFilename() {
		String url = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedeventemailtextfilename from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					url = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling event email text filename statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( url );
	}

	
	
	public String GetOnlineApptSchedEventChangedEmailTextFilename() {
		String url = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedeventchangedemailtextfilename from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					url = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling event changed email text filename statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( url );
	}

	
	
	public String GetOnlineApptSchedReminderEmailTextFilename() {
		String url = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedreminderemailtextfilename from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					url = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling reminder email text filename statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( url );
	}

	
	
	/**
	 * Reads the flag with getBoolean. Under JDBC a SQL NULL reads as false, the same as a missing
	 * row or a failure, so false does not prove the flag was stored as off.
	 */
	public boolean GetOnlineApptSchedAutoReminder() {
		final String param = "onlineapptschedautoreminder";
		boolean bReminder = false;
		try {
			Statement stmt = m_dbConnection.createStatement();
			// The column name is a constant, so the concatenated query text is fixed.
			if (stmt.execute("select " + param + " from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
					bReminder = rs.getBoolean(1);
				rs.close();
				rs = null;
			} else
				Log("Get online appointment scheduling auto reminder statement failed", 2);
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (bReminder);
	}

	
	
	/**
	 * Returns the stored reminder time as an int. The unit is held in a separate column, read by
	 * GetOnlineApptSchedAutoReminderTimeUnits, so this value is only meaningful together with that
	 * one. A SQL NULL, a missing row and a failure all give 0.
	 */
	public int GetOnlineApptSchedAutoReminderTime() {
		final String param = "onlineapptschedautoremindertime";
		int seconds = 0;

		try {
			Statement stmt = m_dbConnection.createStatement();
			if (stmt.execute("select " + param + " from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
					seconds = rs.getInt(1);
				rs.close();
				rs = null;
			} else
				Log("Get online appointment scheduling auto reminder time statement failed", 2);
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (seconds);
	}

	
	
	/**
	 * Returns the stored unit code for the reminder time. What each code means is not defined
	 * here. NULL, a missing row and a failure all give 0, so 0 cannot be told apart from an error.
	 */
	public int GetOnlineApptSchedAutoReminderTimeUnits() {
		final String param = "onlineapptschedautoreminderunits";
		int unit = 0;

		try {
			Statement stmt = m_dbConnection.createStatement();
			if (stmt.execute("select " + param + " from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
					unit = rs.getInt(1);
				rs.close();
				rs = null;
			} else
				Log("Get online appointment scheduling auto reminder time units statement failed", 2);
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (unit);
	}

	
	
	/**
	 * Counts contacts whose enablelogin column equals 1. There is no else branch, so unlike the
	 * getters above a statement without a result set is not logged and 0 is returned silently. Any
	 * exception also gives 0.
	 */
	public int GetOSUserCount() {
		int count = 0;
		
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select count(id) from otpcontacts where enablelogin = 1" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					count = rs.getInt( 1 );
				rs.close();
				rs = null;
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( count );
	}


	
	/**
	 * Each setter writes one column of row 0 and returns nothing. If the connection is null it
	 * silently does nothing. If row 0 does not exist, the update matches no row and changes
	 * nothing without any signal, because the update count is ignored.
	 */
	public void SetAnnualCode(String code) {
		try {
			if( m_dbConnection != null ) {
				// The value is bound as a parameter rather than concatenated, so quotes or other
				// characters in the code are stored as given.
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set code = ? where id = 0" );
				stmt.setString( 1, code );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	/**
	 * Stores pw exactly as passed. Nothing in this method transforms it before the write.
	 */
	public void SetPassword(String pw) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set adminpw = ? where id = 0" );
				stmt.setString( 1, pw );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	
	/**
	 * The boolean is stored as the literal 1 or 0. Only those two fixed strings are concatenated
	 * into the SQL, never caller text.
	 */
	public void SetLoginRequired(boolean bLoginReq) {
		try {
			if( m_dbConnection != null ) {
				String sLoginReq = bLoginReq ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate( "update otpserver set adminloginreq = " + sLoginReq + " where id = 0" );
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	public void SetViewerName(String name) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set viewername = ? where id = 0" );
				stmt.setString( 1, name );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	public void SetViewerPassword(String pw) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set viewerpw = ? where id = 0" );
				stmt.setString( 1, pw );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	public void SetViewerLoginRequired(boolean bLoginReq) {
		try {
			if( m_dbConnection != null ) {
				String sLoginReq = bLoginReq ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate( "update otpserver set viewerloginreq = " + sLoginReq + " where id = 0" );
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	public void SetCGIInterpreter(String name) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set cgiinterpreter = ? where id = 0" );
				stmt.setString( 1, name );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	public void SetSMTPHost(String name) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set mailhostaddr = ? where id = 0" );
				stmt.setString( 1, name );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	/**
	 * The port is taken and bound as a string. This method does no numeric check, so any text the
	 * caller passes is sent to the smtpport column.
	 */
	public void SetSMTPPort(String port) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set smtpport = ? where id = 0" );
				stmt.setString( 1, port );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	/**
	 * Writes the otemail column. The method name says SMTP email, but the column written is
	 * otemail.
	 */
	public void SetSMTPEmail(String email) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set otemail = ? where id = 0" );
				stmt.setString( 1, email );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	public void SetSendFromName(String name) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set sendername = ? where id = 0" );
				stmt.setString( 1, name );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	public void SetAuthReq(boolean bAuthReq) {
		try {
			if( m_dbConnection != null ) {
				String sAuthReq = bAuthReq ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate( "update otpserver set authreq = " + sAuthReq + " where id = 0" );
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	public void SetSMTPUsername(String name) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set smtpusername = ? where id = 0" );
				stmt.setString( 1, name );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	/**
	 * The parameter is named name but holds the SMTP password, which is written to smtppw
	 * unchanged.
	 */
	public void SetSMTPPassword(String name) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set smtppw = ? where id = 0" );
				stmt.setString( 1, name );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	/**
	 * Like the other boolean setters, this writes 1 or 0 into sslreq of row 0.
	 */
	public void SetSSLReq(boolean bSSLReq) {
		try {
			if( m_dbConnection != null ) {
				String sSSLReq = bSSLReq ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate( "update otpserver set sslreq = " + sSSLReq + " where id = 0" );
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	public void SetSendEmailUpdates(boolean bSendUpdates) {
		try {
			if( m_dbConnection != null ) {
				String sSendUpdates = bSendUpdates ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate( "update otpserver set sendupdates = " + sSendUpdates + " where id = 0" );
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	public void SetSendEmailAlerts(boolean bSendAlerts) {
		try {
			if( m_dbConnection != null ) {
				String sSendAlerts = bSendAlerts ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate( "update otpserver set sendalerts = " + sSendAlerts + " where id = 0" );
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	/**
	 * Writes the address into sendtoemail. This is a separate column from the sender address
	 * written by SetSMTPEmail.
	 */
	public void SetSendToEmail(String email) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set sendtoemail = ? where id = 0" );
				stmt.setString( 1, email );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	// ---- members from OTPLocalDB.6.java ----


	public void SetServerVersion(String version)
	{
		try
		{
			// When there is no connection the call returns without any error, so callers cannot
			// tell a skipped write from a successful one.
			if (m_dbConnection != null)
			{
				// The value is bound as a parameter rather than concatenated, so quotes or other
				// SQL characters in the text are stored as they are.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set serverversion = ? where id = 0");
				// String.valueOf turns a null argument into the four-character text "null", so a
				// null version is stored as that text, never as SQL NULL. The other string setters
				// behave the same way.
				stmt.setString(1, String.valueOf(version));
				// Only the row with id 0 is targeted. If that row does not exist, the update
				// changes zero rows. The count is not checked, so this case also passes silently.
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			// Exceptions are printed and swallowed, so a failed write never reaches the caller.
			// This holds for every setter in the class.
			ex.printStackTrace();
		}
	}
	

	public void SetMaxFind(int nMax)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// Only an int is concatenated here, so the SQL text can only gain digits and a
				// leading minus sign. For example, -5 yields "maxfind = -5". No range check is
				// made, so zero and negative values are written unchanged.
				stmt.executeUpdate("update otpserver set maxfind = " + Integer.toString(nMax) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetMaxContactFind(int nMax)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set maxcontactfind = " + Integer.toString(nMax) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetBackupStart(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set backupstart = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetBackupInterval(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set backupinterval = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetBackupDirectory(String dir)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// The directory text is stored as given, and nothing checks that the path exists.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set backupdirectory = ? where id = 0");
				stmt.setString(1, String.valueOf(dir));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetLastBackupMsg(String msg)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// Each call overwrites the previous message, so only the latest backup message is
				// kept.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set lastbackupmsg = ? where id = 0");
				stmt.setString(1, String.valueOf(msg));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetWebExportBack(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// The count is written as given. Like the other numeric setters, it accepts
				// negative values.
				stmt.executeUpdate("update otpserver set webexpback = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetWebExportForward(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set webexpforward = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetWebExportInterval(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set webexpinterval = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetWebExportDirectory(String dir)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// This value goes to the column webexpdir, which is shorter than the method name.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set webexpdir = ? where id = 0");
				stmt.setString(1, String.valueOf(dir));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetWebButtonBarDirectory(String dir)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set webbuttonbardir = ? where id = 0");
				stmt.setString(1, String.valueOf(dir));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetPalmSyncBack(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set palmsyncback = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetPalmSyncForward(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set palmsyncforward = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetLogInfo(boolean bLog)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// The boolean is stored as the number 1 or 0, unquoted. Readers of loginfo must
				// treat 1 as true.
				String sLog = (bLog == true) ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set loginfo = " + sLog + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetLogWarning(boolean bLog)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// This uses the same encoding as loginfo: 1 for true and 0 for false.
				String sLog = (bLog == true) ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set logwarning = " + sLog + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetLogEmailInfo(int nLog)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// Unlike the other log settings, this one takes an int rather than a boolean, so
				// any integer value, not just 0 or 1, is written as given.
				stmt.executeUpdate("update otpserver set logemailinfo = " + Integer.toString(nLog) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void SetLogEmailWarning(boolean bLog)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// The flag is stored as an unquoted 1 or 0, matching loginfo and logwarning.
				String sLog = (bLog == true) ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set logemailwarning = " + sLog + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	public void SetOnlineApptSchedOwner(String owner)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedowner = ? where id = 0");
				stmt.setString(1, String.valueOf(owner));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void SetOnlineApptSchedCompany(String company)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedcompany = ? where id = 0");
				stmt.setString(1, String.valueOf(company));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void SetOnlineApptSchedCompanyPhone(String company)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedcompanyphone = ? where id = 0");
				// The argument named company is written to the onlineapptschedcompanyphone column.
				stmt.setString(1, String.valueOf(company));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void SetOnlineApptSchedShowLabel(boolean bShowLabel)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// This is the same 1/0 numeric encoding as the log flags, without the comparison
				// to true.
				String sShowLabel = (bShowLabel) ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set onlineapptschedshowlabel = " + sShowLabel + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	public void SetOnlineApptSchedShowKeyword(boolean bShowKeyword)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// The flag is stored as an unquoted 1 or 0.
				String sShowKeyword = (bShowKeyword) ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set onlineapptschedshowkeyword = " + sShowKeyword + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	public void SetOnlineApptSchedURL(String url)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedurl = ? where id = 0");
				stmt.setString(1, String.valueOf(url));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void SetOnlineApptSchedWebsiteURL(String url)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedwebsiteurl = ? where id = 0");
				stmt.setString(1, String.valueOf(url));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void SetOnlineApptSchedDefStartHour(int hour)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// The hour is written as given, with no check that it lies in any range or comes
				// before the stop hour.
				stmt.executeUpdate("update otpserver set onlineapptscheddefstarthour = " + Integer.toString(hour) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void SetOnlineApptSchedDefStopHour(int hour)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// There is no check against the start hour, so a stop hour earlier than the start
				// hour is stored unchanged.
				stmt.executeUpdate("update otpserver set onlineapptscheddefstophour = " + Integer.toString(hour) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void SetOnlineApptSchedDisabled(boolean bDisabled)
	{
		try
		{
			if (m_dbConnection != null)
			{
				String disabled = (bDisabled == true) ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				// Unlike the other flag setters, this one writes the 1 or 0 inside single quotes,
				// so the database receives a string literal rather than a number. Any conversion
				// to the column's type is left to the database.
				stmt.executeUpdate("update otpserver set onlineapptscheddisabled = '" + disabled + "' where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
  
	
	public void SetOnlineApptSchedLabelName(String name)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedlabelname = ? where id = 0");
				stmt.setString(1, String.valueOf(name));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
  
	
	public void SetOnlineApptSchedKeywordName(String name)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedkeywordname = ? where id = 0");
				stmt.setString(1, String.valueOf(name));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
 
	
	public void SetOnlineApptSchedCutoffTime(int minutes)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// The value is stored as a bare number, and its meaning depends on the units
				// written by SetOnlineApptSchedCutoffTimeUnits. The two columns are updated in
				// separate calls.
				stmt.executeUpdate("update otpserver set onlineapptschedcutofftime = " + Integer.toString(minutes) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void SetOnlineApptSchedCutoffTimeUnits(int unit)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// The unit code is stored as an integer with no validation of its range.
				stmt.executeUpdate("update otpserver set onlineapptschedcutofftimeunits = " + Integer.toString(unit) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void SetOnlineApptSchedLogoFilename(String url)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedlogofilename = ? where id = 0");
				// The argument named url is stored in the logo filename column. A null argument
				// becomes the text "null".
				stmt.setString(1, String.valueOf(url));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void SetOnlineApptSchedLoginLogoFilename(String url)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedloginlogofilename = ? where id = 0");
				stmt.setString(1, String.valueOf(url));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void SetOnlineApptSchedStartPage(int page)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// The page number is stored as a bare integer with no range check.
				stmt.executeUpdate("update otpserver set onlineapptschedstartpage = " + Integer.toString(page) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void SetOnlineApptSchedTopBarColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// The color text is bound as a parameter, so its format is whatever the caller
				// supplies.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedtopbarcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void SetOnlineApptSchedBackgroundColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// The column name here is onlineapptschedbckgndcolor, which is abbreviated
				// differently from the method name.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedbckgndcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void SetOnlineApptSchedFrameColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedframecolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void SetOnlineApptSchedTextFamily(String family)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedtextfamily = ? where id = 0");
				stmt.setString(1, String.valueOf(family));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void SetOnlineApptSchedTextColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedtextcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void SetOnlineApptSchedBoldTextFamily(String family)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedboldtextfamily = ? where id = 0");
				stmt.setString(1, String.valueOf(family));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void SetOnlineApptSchedBoldTextColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedboldtextcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void SetOnlineApptSchedInputTextFamily(String family)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedinputtextfamily = ? where id = 0");
				stmt.setString(1, String.valueOf(family));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void SetOnlineApptSchedInputTextColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedinputtextcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void SetOnlineApptSchedButtonTextFamily(String family)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedbuttontextfamily = ? where id = 0");
				stmt.setString(1, String.valueOf(family));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void SetOnlineApptSchedButtonTextColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedbuttontextcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void SetOnlineApptSchedEventTextFamily(String family)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedeventtextfamily = ? where id = 0");
				stmt.setString(1, String.valueOf(family));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void SetOnlineApptSchedEventTextColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedeventtextcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void SetOnlineApptSchedLinkTextFamily(String family)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedlinktextfamily = ? where id = 0");
				stmt.setString(1, String.valueOf(family));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	// ---- members from OTPLocalDB.7.java ----


	/**
	 * Does nothing while no connection is open. Any exception is printed and swallowed, so callers
	 * never learn whether the update happened. The setters below follow the same pattern.
	 */
	public void SetOnlineApptSchedLinkTextColor(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection
						.prepareStatement("update otpserver set onlineapptschedlinktextcolor = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void SetOnlineApptSchedTopbarLinkTextFamily(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection
						.prepareStatement("update otpserver set onlineapptschedtopbarlinktextfamily = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void SetOnlineApptSchedTopbarLinkTextColor(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection
						.prepareStatement("update otpserver set onlineapptschedtopbarlinktextcolor = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void SetOnlineApptSchedEventLinkTextFamily(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection
						.prepareStatement("update otpserver set onlineapptschedeventlinktextfamily = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void SetOnlineApptSchedEventLinkTextColor(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection
						.prepareStatement("update otpserver set onlineapptschedeventlinktextcolor = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void SetOnlineApptSchedEventEmailTextFilename(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection
						.prepareStatement("update otpserver set onlineapptschedeventemailtextfilename = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void SetOnlineApptSchedEventChangedEmailTextFilename(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection.prepareStatement(
						"update otpserver set onlineapptschedeventchangedemailtextfilename = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void SetOnlineApptSchedReminderEmailTextFilename(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection.prepareStatement(
						"update otpserver set onlineapptschedreminderemailtextfilename = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * The flag is stored as the text '1' or '0', not as a boolean column value.
	 */
	public void SetOnlineApptSchedAutoReminder(boolean bAutoReminder) {
		try {
			if (m_dbConnection != null) {
				Statement stmt = m_dbConnection.createStatement();
				String autoreminder = (bAutoReminder ? "1" : "0");
				stmt.executeUpdate("update otpserver set onlineapptschedautoreminder = '" + autoreminder
						+ "' where id = 0");
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void SetOnlineApptSchedAutoReminderTime(int value) {
		try {
			if (m_dbConnection != null) {
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set onlineapptschedautoremindertime = "
						+ Integer.toString(value) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void SetOnlineApptSchedAutoReminderTimeUnits(int value) {
		try {
			if (m_dbConnection != null) {
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set onlineapptschedautoreminderunits = "
						+ Integer.toString(value) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Reads a version, a start and end time in client units, and a list of names. It replies with
	 * a status of 1, the event count, and then each event's id and revision.
	 */
	public void DoGetEventSummary(WinClientMessage message) throws IOException {
		DebugTimer dt = new DebugTimer("Event Summary");

		String serverName = GetServer().GetServerName();
		long version = message.readInt();
		long startDateTime = message.readLong();
		long endDateTime = message.readLong();

		String requestedNames = new String();
		Vector<String> theNameList = new Vector<String>();
		int numNames = message.readInt();
		int nn;
		// Each name is qualified with this server's name, so "bob" becomes "bob@" plus the server
		// name, before it is used as a lookup key. If the server stops mid-loop, the rest of the
		// names are left unread.
		for (nn = numNames; nn-- > 0 && !GetServer().Done();) {
			String nameString = message.readString();
			nameString += "@" + serverName;
			theNameList.addElement(nameString);
			requestedNames += nameString + "\t";
		}

		if (!GetServer().Done()) {
			// Entries go into a side buffer because the count must come before them in the reply,
			// and the count is known only after iterating.
			WinClientMessage messageBuffer = new WinClientMessage(message);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream(new DataOutputStream(byteStream));
			int eventsFound = 0;

			DateRange dtRange = new DateRange(OTPUtils.DateFromClientTime(startDateTime),
					OTPUtils.DateFromClientTime(endDateTime));
			try {
				OTPEventIterator e = new OTPEventIterator(this, dtRange, theNameList, false, false);
				while (e.hasMoreElements() && !GetServer().Done()) {
					EventInfo eventInfo = e.nextEventInfo();
					// A nonzero howoften marks a repeating event. Its full time span must be
					// loaded and tested against the range, so the iterator's match alone is not
					// enough. A one-off event is reported straight from the iterator row.
					if (eventInfo.m_howoften != 0) {
						OTPEvent event = new OTPEvent();
						event.SetEventID(eventInfo.m_id);
						event.ReadSummaryFromDB();
						// A repeating event that was deleted meanwhile, or has no occurrence
						// inside the range, is skipped and not counted.
						if (event.InDB() && event.TimesIntersect(dtRange, false)) {
							eventsFound++;
							messageBuffer.writeString(event.GetEventID());
							messageBuffer.writeInt(event.GetRevision());
						}
					} else {
						eventsFound++;
						messageBuffer.writeString(eventInfo.m_id);
						messageBuffer.writeInt(eventInfo.m_revision);
					}
				}
				e.close();
			} catch (Exception e) {
				OTPUtils.Log("Error gathering event summary: " + e, 2);
			}

			// During shutdown nothing is written, so the client gets no reply body at all.
			if (!GetServer().Done()) {
				message.writeInt(1);
				message.writeInt(eventsFound);
				message.write(byteStream.toByteArray());
			}

		}
		dt.ReportTime();
	}


	/**
	 * Replies with a status of 1, the contact count, and then each contact's id and revision.
	 */
	public void DoGetContactSummary(WinClientMessage message) throws IOException {
		DebugTimer dt = new DebugTimer("Contact Summary");

		String serverName = GetServer().GetServerName();
		long version = message.readInt();

		Vector<String> theNameList = new Vector<String>();
		int numNames = message.readInt();
		int nn;
		for (nn = numNames; nn-- > 0 && !GetServer().Done();) {
			String nameString = message.readString();
			nameString += "@" + serverName;
			theNameList.addElement(nameString);
			// This value is read only to keep the stream aligned with the next name. It is not
			// used to filter contacts.
			int lastSummaryVersion = message.readInt();
		}

		if (!GetServer().Done()) {
			WinClientMessage messageBuffer = new WinClientMessage(message);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream(new DataOutputStream(byteStream));
			int contactsFound = 0;
			try {
				OTPContactSummaryIterator ci = new OTPContactSummaryIterator(this, theNameList);
				dt.ReportTime();
				while (ci.hasMoreElements() && !GetServer().Done()) {
					ContactSummary contact = (ContactSummary) ci.nextElement();
					messageBuffer.writeString(contact.m_id);
					messageBuffer.writeInt(contact.m_revision);
					contactsFound++;
				}
				ci.close();
			} catch (Exception e) {
				OTPUtils.Log("Error gathering contact summary: " + e, 2);
			}

			if (!GetServer().Done()) {
				message.writeInt(1);
				message.writeInt(contactsFound);

				message.write(byteStream.toByteArray());
			}
		}
		dt.ReportTime();
	}


	/**
	 * Replies with version 3, the slip count, and each slip's id and last-modified time. An
	 * unknown user gets a count of 0 and no entries.
	 */
	public void DoGetPermissionSummary(WinClientMessage message) throws IOException {
		DebugTimer dt = new DebugTimer("Permission Summary");

		message.readInt(); // version
		int nSize = message.readInt();
		String username = message.readString(nSize);
		int summaryCount = 0;

		// The version is written before the user lookup, so it goes out even when the user is not
		// found.
		message.writeInt(3); // version
		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		OTPUser forName = GetOTPUserMain(username, GetServer().GetServerName());
		if (forName != null) {
			OTPName groupName = null;
			// Slips granted to the user's group are gathered together with the user's own.
			if (forName.InGroup()) {
				groupName = forName.GetGroup();
			}
			try {
				OTPPermissionSlipSummaryIterator slipiter = new OTPPermissionSlipSummaryIterator(this,
						forName.GetName(), groupName);
				while (slipiter.hasMoreElements() && !GetServer().Done()) {
					PermissionSummary testSlip = (PermissionSummary) slipiter.nextElement();
					messageBuffer.writeInt(testSlip.m_id);
					// Converts milliseconds to seconds, so 1500000 becomes 1500.
					messageBuffer.writeLong(testSlip.m_lastmod / 1000);
					summaryCount++;
				}
				slipiter.close();
			} catch (Exception e) {
				OTPUtils.Log("Error gathering permission summary: " + e, 2);
			}
		}

		if (!GetServer().Done()) {
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}

		dt.ReportTime();
	}


	/**
	 * Returns the fields whose revision is at or after the client's cutoff. The reply holds
	 * version 1, the current server time in seconds, the count, and then each field's number and
	 * type.
	 */
	public void DoGetCustomFieldSummary(WinClientMessage message) throws IOException {
		message.readInt(); // version
		long afterTime = message.readLong();
		// The client sends seconds but revisions are in milliseconds, so a cutoff of 1200 becomes
		// 1200000. An entry whose revision equals the cutoff is included.
		afterTime *= 1000;

		int summaryCount = 0;

		message.writeInt(1); // version
		// The client can send this time back as its next cutoff to receive only later changes.
		Long serverTime = new Long(new Date().getTime() / 1000);
		message.writeLong(serverTime);
		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		try {
			OTPCustomFieldIterator fielditer = new OTPCustomFieldIterator(this, false);
			while (fielditer.hasMoreElements() && !GetServer().Done()) {
				OTPCustomField testField = (OTPCustomField) fielditer.nextElement();
				if (testField != null && testField.GetRevision() >= afterTime) {
					messageBuffer.writeInt(testField.GetFieldNumber());
					messageBuffer.writeShort(testField.GetFieldType());
					summaryCount++;
				}
			}
			fielditer.close();
		} catch (Exception e) {
			OTPUtils.Log("Error gathering custom field summary: " + e, 2);
		}

		if (!GetServer().Done()) {
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
	}


	/**
	 * Same layout as the custom field summary, with only the unique id in each entry.
	 */
	public void DoGetCategorySummary(WinClientMessage message) throws IOException {
		message.readInt(); // version
		long afterTime = message.readLong();
		afterTime *= 1000;

		int summaryCount = 0;

		message.writeInt(1); // version
		Long serverTime = new Long(new Date().getTime() / 1000);
		message.writeLong(serverTime);
		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		try {
			OTPCategoryIterator catiter = new OTPCategoryIterator(this, false, false);
			while (catiter.hasMoreElements() && !GetServer().Done()) {
				OTPCategory testCat = (OTPCategory) catiter.nextElement();
				if (testCat != null && testCat.GetRevision() >= afterTime) {
					messageBuffer.writeInt(testCat.GetUniqueID());
					summaryCount++;
				}
			}
			catiter.close();
		} catch (Exception e) {
			OTPUtils.Log("Error gathering category summary: " + e, 2);
		}

		if (!GetServer().Done()) {
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
	}


	/**
	 * Same layout as the category summary, for labels.
	 */
	public void DoGetLabelSummary(WinClientMessage message) throws IOException {
		message.readInt(); // version
		long afterTime = message.readLong();
		afterTime *= 1000;

		int summaryCount = 0;

		message.writeInt(1); // version
		Long serverTime = new Long(new Date().getTime() / 1000);
		message.writeLong(serverTime);
		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		try {
			OTPLabelIterator labeliter = new OTPLabelIterator(this, false, false);
			while (labeliter.hasMoreElements() && !GetServer().Done()) {
				OTPLabel testLabel = (OTPLabel) labeliter.nextElement();
				if (testLabel != null && testLabel.GetRevision() >= afterTime) {
					messageBuffer.writeInt(testLabel.GetUniqueID());
					summaryCount++;
				}
			}
			labeliter.close();
		} catch (Exception e) {
			OTPUtils.Log("Error gathering label summary: " + e, 2);
		}

		if (!GetServer().Done()) {
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
	}


	/**
	 * Same layout as the category summary, for keywords.
	 */
	public void DoGetKeywordSummary(WinClientMessage message) throws IOException {
		message.readInt(); // version
		long afterTime = message.readLong();
		afterTime *= 1000;

		int summaryCount = 0;

		message.writeInt(1); // version
		Long serverTime = new Long(new Date().getTime() / 1000);
		message.writeLong(serverTime);
		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		try {
			OTPKeywordIterator keyiter = new OTPKeywordIterator(this, false, false);
			while (keyiter.hasMoreElements() && !GetServer().Done()) {
				OTPKeyword testKey = (OTPKeyword) keyiter.nextElement();
				if (testKey != null && testKey.GetRevision() >= afterTime) {
					messageBuffer.writeInt(testKey.GetUniqueID());
					summaryCount++;
				}
			}
			keyiter.close();
		} catch (Exception e) {
			OTPUtils.Log("Error gathering keyword summary: " + e, 2);
		}

		if (!GetServer().Done()) {
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
	}


	/**
	 * Replies with the count and then each alarm as a length-prefixed id plus its revision. There
	 * is no version in the reply. An unknown user gets a count of 0.
	 */
	public void DoGetAlarmSummary(WinClientMessage message) throws IOException {
		int summaryCount = 0;
		message.readInt(); // version
		String userName = message.readString();

		// If the server is stopping at this point, no reply at all is written.
		if (!GetServer().Done()) {

			OTPUser user = GetOTPUserMain(userName, OTPServer.GetServer().GetServerName());

			WinClientMessage messageBuffer = new WinClientMessage(message);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream(new DataOutputStream(byteStream));

			if (user != null) {
				try {
					OTPAlarmSummaryIterator e = new OTPAlarmSummaryIterator(this, user);
					while (e.hasMoreElements() && !GetServer().Done()) {
						AlarmSummary alarm = (AlarmSummary) e.nextElement();
						// The length is sent ahead of the id so the client can read a string of
						// exactly that size.
						messageBuffer.writeInt(alarm.m_id.length());
						messageBuffer.writeString(alarm.m_id, alarm.m_id.length());
						// The revision is narrowed to an int for the wire format.
						messageBuffer.writeInt((int) alarm.m_revision);
						summaryCount++;
					}
					e.close();
				} catch (Exception e) {
					OTPUtils.Log("Error gathering reminder summary: " + e, 2);
				}
			}

			if (!GetServer().Done()) {
				message.writeInt(summaryCount);
				message.write(byteStream.toByteArray());
			}
		}
	}


	/**
	 * Unlike the other cutoff summaries, the cutoff here arrives as an int and the server time
	 * goes out as an int.
	 */
	public void DoGetNamesSummary(WinClientMessage message) throws IOException {
		message.readInt(); // version
		long afterTime = message.readInt();
		afterTime *= 1000;
		int summaryCount = 0;

		message.writeInt(1); // version
		Long serverTime = new Long(new Date().getTime() / 1000);
		message.writeInt(serverTime.intValue());
		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		try {
			// Each entry is the user name alone, without the server qualifier.
			OTPUserIterator nameiter = new OTPUserIterator(this, false, false, true, false);
			while (nameiter.hasMoreElements() && !GetServer().Done()) {
				OTPUser testName = (OTPUser) nameiter.nextElement();
				if (testName != null && testName.GetRevision() >= afterTime) {
					messageBuffer.writeString(testName.GetUserName());
					summaryCount++;
				}
			}
			nameiter.close();
		} catch (Exception e) {
			OTPUtils.Log("Error gathering names summary: " + e, 2);
		}

		if (!GetServer().Done()) {
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
	}


	// ---- members from OTPLocalDB.8.java ----

	public void DoCheckForConflicts(WinClientMessage mySocket) throws IOException 
	{
		int iVersion = mySocket.readInt();
		OTPEvent event = new OTPEvent();
		event.ReadAsNeoObject(mySocket);

		Vector <EventConflict> eventConflicts = new Vector <EventConflict> ();
		boolean bOK = CheckForConflicts(event, true, false, eventConflicts);
		if (bOK)
		{
			mySocket.writeInt(1);
			mySocket.writeInt(0);
			mySocket.writeInt(0);
		}
		else
		{
			if (!GetServer().Done())
			{
				String myServerName = OTPServer.GetServer().GetServerName();
				mySocket.writeInt(1);
				mySocket.writeInt(-1);
				mySocket.writeInt(eventConflicts.size());
		
				Enumeration ec = eventConflicts.elements();
				EventConflict conflict;
				OTPUser name;
				while (ec.hasMoreElements() && !GetServer().Done())
				{
					conflict = (EventConflict)ec.nextElement();
					EventOccurance occurance = conflict.GetOccurance();
					mySocket.writeInt(conflict.GetEvent().GetEventID().length());
					mySocket.writeString(conflict.GetEvent().GetEventID(), conflict.GetEvent().GetEventID().length());		
					mySocket.writeLong(OTPUtils.LongClientTimeFromDate(occurance.GetStartDate()));
					mySocket.writeLong(OTPUtils.LongClientTimeFromDate(occurance.GetEndDate()));
		
					Vector namesInConflict = conflict.GetNamesInConflict();
					if (namesInConflict != null)
					{
						mySocket.writeInt(namesInConflict.size());
	   					Enumeration nc = namesInConflict.elements();
						while (nc.hasMoreElements() && !GetServer().Done())
						{
	   						name = (OTPUser)nc.nextElement();
							if (myServerName.equals(name.GetServerName()))
								mySocket.writeString(name.GetUserName());
							else
								mySocket.writeString(name.GetPathName());
							if (iVersion > 2)
								mySocket.writeInt(name.GetUserTypeClientAsInt());
						}
					}
					else
					{
						mySocket.writeInt(0);
						String contactName = conflict.GetContactInConflict().GetName();
						if (contactName.length() == 0)
							contactName = conflict.GetContactInConflict().GetCompanyName();
						mySocket.writeString(contactName);
						mySocket.writeString(conflict.GetContactInConflict().GetOwnedBy().GetUserName());
						mySocket.writeInt(conflict.GetContactInConflict().GetOwnedBy().GetUserTypeClientAsInt());
					}
				}
			}
		}
	}

	
	public void DoCreateElement(WinClientMessage mySocket) throws IOException 
	{
		OTPEvent event;
		OTPEvent existingEvent;
		OTPUserMessage message;
		OTPUserMessage newMessage;
		OTPUser user;
		OTPContact contact;
		OTPContact existingContact;
		OTPAlarm alarm;
		OTPAlarm existingAlarm;
		
		int error = 0;

		int iVersion = mySocket.readInt();
		int whichType = mySocket.readInt();
		// event
		if (whichType == 1399354996) 
		{
			event = new OTPEvent();
			if (event.ReadAsNeoObject(mySocket))
			{
				existingEvent = GetEventByUniqueID(event.GetEventID());
				if (existingEvent == null)
				{
					event.SetReconciled((short) 3);
					event.CommitToDB();
					Log("Event created: " + event.GetEventID() + " by " + event.GetEventCreator().GetUserName(), 0);
				}
				else
				{
					Log("Event : " + event.GetEventID() + " not created because it already exists.", 1);
					if (iVersion > 1)
						error = 2000;
				}
				// tell everyone that they need to reload the events
				GetServer().EventsChanged();
			}
			else
			{
				Log("Event : '" + OTPUtils.EncodeForHTML(event.GetContents()) + "' not created due to error in event data.", 2);
				mySocket.DumpMsg();	
				if (iVersion > 1)
					error = 3000;
			}
		}
		else
		// user message
		if (whichType == 1316244807) 
		{
			newMessage = new OTPUserMessage();
			newMessage.ReadAsNeoObject(mySocket);

			if (newMessage.UseEmail() || newMessage.GetEmailRecipients().length() > 0)
			{	
				// split the recipients into internal and e-mail ones
				String emailRecips = "";
				if (newMessage.UseEmail() && newMessage.GetRecipients().length() > 0)
				{
					String recips = newMessage.GetRecipients();
					String[] recipList = recips.split(",");
					String internalRecips = "";
					for (int i = 0; i < recipList.length; i++)
					{
						String userName = recipList[i].substring(recipList[i].indexOf("(")+1, recipList[i].lastIndexOf(")"));
						userName = OTPUtils.DecodeForNotification(userName);
						user = GetOTPUser(userName, OTPServer.GetServer().GetServerName());
						if (user != null && user.GetMailAddress().length() == 0)
							internalRecips += (internalRecips.length() > 0 ? "," : "") + recipList[i];
						else
						if (user != null)
							emailRecips += (emailRecips.length() > 0 ? "," : "") + user.GetMailAddress();
					}
					
					if (internalRecips.length() > 0)
					{
						message = new OTPUserMessage();
						message.CopyMessage(newMessage);
						message.SetRecipients(internalRecips);
						message.CommitToDB();
						Log("Internal message created for: " + message.GetRecipients() + " from: " + message.GetSender(), 0);
					}
					if (newMessage.GetEmailRecipients().length() > 0)
						emailRecips += (emailRecips.length() > 0 ? "," : "") + newMessage.GetEmailRecipients();
				}
				else
				{
					if (newMessage.GetRecipients().length() > 0)
					{
						message = new OTPUserMessage();
						message.CopyMessage(newMessage);
						message.SetRecipients(newMessage.GetRecipients());
						message.CommitToDB();
						Log("Internal message created for: " + message.GetRecipients() + " from: " + message.GetSender(), 0);
					}
					emailRecips = newMessage.GetEmailRecipients();
				}
				
				if (emailRecips.length() > 0)
				{
					newMessage.SetRecipients(emailRecips);
					newMessage.UseEmail(true);
					newMessage.CommitToDB();
					Log("E-Mail message created for: " + newMessage.GetRecipients() + " from: " + newMessage.GetSender(), 0);
				}
			}
			else
			{
				newMessage.CommitToDB();
				Log("Internal message created for: " + newMessage.GetRecipients() + " from: " + newMessage.GetSender(), 0);
			}
			// tell everyone that they need to reload the notifications
			GetServer().NotificationsChanged();
		}
		else
		// contact
		if (whichType == 1668572020) 
		{
			contact = new OTPContact();
			if (contact.ReadAsNeoObject(mySocket))
			{
				existingContact = GetContactByUniqueID(contact.GetID());
				if (existingContact == null)
				{
					contact.CommitToDB();
					Log("Contact created: " + contact.GetID() + " by " + contact.GetCreatedBy().GetUserName(), 0);
					GetServer().ContactsChanged();
				}
				else
				{
					Log("Contact : " + contact.GetContents() + " not created because it already exists.", 1);
					error = 1000;
				}
			}
			else
			{
				Log("Contact : " + contact.GetContents() + " not created due to error in contact data.", 2);
				mySocket.DumpMsg();	
				error = 2000;
			}
		}
		else
		// reminder
		if (whichType == 1634497133) 
		{
			alarm = new OTPAlarm();
			if (alarm.ReadAsNeoObject(mySocket))
			{
				alarm.SetEmailAlarmTime(alarm.GetAlarmTime());
				alarm.SetNextEmailAlarmTime(alarm.GetNextAlarmTime());
				existingAlarm = GetAlarmByUniqueID(alarm.GetUniqueID());
				if (existingAlarm == null)
				{
					existingAlarm = GetAlarmForUser(alarm.GetScheduledForItem(), alarm.GetScheduledFor());
					if (existingAlarm == null)
					{
						alarm.CommitToDB();
						Log("Reminder created: " + alarm.GetUniqueID() + " by " + alarm.GetScheduledBy(), 0);
						GetServer().AlarmsChanged();
						if (alarm.GetItemType() == 1)
						{
							OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(alarm.GetScheduledForItem());
							if (theEvent != null)
							{
								theEvent.SetRevision(theEvent.GetRevision()+1);
								theEvent.CommitToDB();
								OTPServer.GetServer().EventsChanged();
							}
						}
					}
					else
					{
						Log("Reminder : " + alarm.GetUniqueID() + " not created because it already exists for this user.", 1);
						error = 1000;
					}
				}
				else
				{
					Log("Reminder : " + alarm.GetUniqueID() + " not created because it already exists for this id.", 1);
					error = 2000;
				}
			}
			else
			{
				Log("reminder : " + alarm.GetUniqueID() + " not created due to error in reminder data.", 2);
				mySocket.DumpMsg();	
				error = 3000;
			}
		}
		
		mySocket.writeInt(1);	// result code ok
		mySocket.writeInt(error);
	}

	
	public void DoTransferContacts(WinClientMessage mySocket) throws IOException
	{
		OTPContact contact;
	
		// get details of who is sending and for what
		String ipAddress = mySocket.GetSocket().getInetAddress().getHostAddress();
		String userName = OTPServer.GetServer().GetConnectedUserName(mySocket.GetMessageMacAddress());
		OTPUser user = GetOTPUser(userName, OTPServer.GetServer().GetServerName());
		
		mySocket.readInt();	// version
		String newOwner = mySocket.readString();
		OTPUser owner = GetOTPUser(newOwner, OTPServer.GetServer().GetServerName());
		int numContacts = mySocket.readInt();
		
		boolean bRet = true;
		WinClientMessage messageBuffer = new WinClientMessage(mySocket);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));
		int numChanged = 0;
		for (int nCount = 0; nCount < numContacts && !GetServer().Done(); nCount++)
		{
			// read in a contact id and revision to transfer
			String uniqueID = mySocket.readString(); 
			int revision = mySocket.readInt(); 
			
			// See if we already have this contact here
			contact = GetContactByUniqueID(uniqueID);
			
			// Did we find the contact
			if (contact != null)
			{		
				// if the new owner does not already own this contact
				if (!contact.GetOwnedBy().SameUser(owner))
				{		
					// if user has permission to transfer contacts of the current owner of this contact
					OTPPermissionSlip contactOwnerSlip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(contact.GetOwnedBy().GetName(), user.GetName());
					if (contactOwnerSlip.CanTransferMyContacts())
					{
						int oldRevision = contact.GetRevision();
						if (TransferContact(user, owner, contact, mySocket.GetMessageMacAddress(), ipAddress))
						{
							messageBuffer.writeString(uniqueID);
							messageBuffer.writeLong(OTPUtils.LongClientTimeFromDate(contact.GetOwnerChanged()));
							
							// if the client had the current revision, return the new revision
							if (oldRevision == revision)
								messageBuffer.writeInt(contact.GetRevision());
							else
								messageBuffer.writeInt(revision);
								
							numChanged++;
						}
						else
							bRet = false;
					} 
				}
			}
			else
			{
				// contact does not exist on server
				OTPUtils.Log("Transfer contact " + uniqueID + " failed. Contact does not exist on server.", 2);
				bRet = false;
			}
		}
		
		mySocket.writeInt(1);	// result code ok
		mySocket.writeBoolean(bRet); // no transfer failed?
		mySocket.writeInt(numChanged);
		mySocket.write(byteStream.toByteArray());
		
		// now let everyone know that the contacts have changed
		OTPServer.GetServer().ContactsChanged();
	}


	public void DoGetNotificationSummary(WinClientMessage mySocket) throws IOException
	{
		int retVal = 1;
		int summaryCount = 0;
		String msgRecipients;
		WinClientMessage messageBuffer;
		ByteArrayOutputStream byteStream;
		
		mySocket.readInt();	// version
		
		// read people list
		Vector <String> peopleList = new Vector <String> ();
		mySocket.readInt();
		int stringCount = mySocket.readInt();
		int stringlength, nn = stringCount;
		while (nn-- > 0 && !GetServer().Done())
		{
			stringlength = mySocket.readInt();
			byte myStr[] = new byte[stringlength-1];
			mySocket.readByte();
			mySocket.read(myStr);
			String scope = new String(myStr);
			peopleList.addElement(scope);
		}
		
		// collect the reply in a buffer
		if (!GetServer().Done())
		{
			messageBuffer = new WinClientMessage(mySocket);
			byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream(new DataOutputStream(byteStream));
			
			try
			{
				OTPUserMessageIterator e;
				e = GetOTPUserMessageIterator(1);
			
				// start reading notifications
				// for each notification
				while (e.hasMoreElements() && !GetServer().Done())
				{
					OTPUserMessage noteMsg = (OTPUserMessage)e.nextElement();
					boolean msgChanged = false;
					// get all the recipients
					
					msgRecipients = new String(noteMsg.GetRecipients());
					
					// check the scope for each user
					// user has opened this msg
					// open the msg by adding a square bracket around the users name in the recipients list
					Enumeration ne = peopleList.elements();
					while (ne.hasMoreElements() && !GetServer().Done()) 
					{
				        String scope = (String)ne.nextElement();
				        // encode the name as it appears in the recipients list
						scope = OTPUtils.EncodeForNotification(scope);
						// search for name
				    	String searchStr = new String("(" + scope + ")");
						int searchStart = msgRecipients.indexOf(searchStr);
						if (searchStart >= 0)
						{
							// Check that the name is a whole entry of the comma separated list
							int lc = searchStart + searchStr.length();
							if ((lc >= msgRecipients.length() || msgRecipients.charAt(lc) == ',') &&
								(searchStart == 0 || msgRecipients.charAt(searchStart-1) == ','))
							{
								// if it is, replace the name with name in square brackets
		    					messageBuffer.writeInt(noteMsg.GetUniqueID());
								summaryCount++;
								msgChanged = true;
								msgRecipients = OTPUtils.ReplaceToken(msgRecipients, searchStr, new String("[" + scope + "]"));
							}
						}
					}
					
					// if a recipient has been updated
					if (msgChanged)
					{
						// write out the notification
						noteMsg.SetRecipients(msgRecipients);
						noteMsg.CommitToDB();
					}
				}
				
				// close the database request
				e.close();	
			}
			catch (Exception e)
			{
				Log("Error getting message summary " + e.toString(), 2);
			}
			
			if (!GetServer().Done())
			{			
				// Return the value to the client
				mySocket.writeInt(retVal);
				mySocket.writeInt(summaryCount);
				mySocket.write(byteStream.toByteArray());
			}
		}
	}

	
	public void DoCreateNameOnServer(WinClientMessage mySocket) throws IOException
	{
	}

	
	public void DoDelete(WinClientMessage mySocket) throws IOException 
	{
		OTPEvent existingEvent;
		OTPContact existingContact;
		OTPAlarm existingAlarm;
		
		// get details of who is sending and for what
		String ipAddress = mySocket.GetSocket().getInetAddress().getHostAddress();
		String userName = OTPServer.GetServer().GetConnectedUserName(mySocket.GetMessageMacAddress());

		mySocket.readInt();	// version
		int whichType = mySocket.readInt();
		mySocket.writeInt(1);	// result code ok

		// read in item unique id and delete
		// event
		if (whichType == 1399354996) 
		{
			String uniqueID = mySocket.readString();
			existingEvent = GetEventByUniqueID(uniqueID);
			if (existingEvent != null)
			{
				Log("User " + userName + " at " + ipAddress + " deleting an event: '" + OTPUtils.EncodeForHTML(existingEvent.GetContents()) + "'", 0);
				DeleteEvent(existingEvent);
				Date now = new Date();
				if (existingEvent.WebAvailable() && 
					existingEvent.GetMessageContactRecipients().length() > 0 &&
					now.before(existingEvent.GetEventStart()))
				{
					try
					{
						// send an email to the recipient
						String companyname = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany();
						String emailText = existingEvent.GetEmailText(2);
						OTPServer.GetServer().GetMailer().SendEMail(OTPServer.GetServer().GetDBAccess().GetSMTPEmail(), existingEvent.GetMessageEmailRecipients() , companyname + " Appointment Cancelled", emailText, false);
						OTPUtils.Log("Appointment cancelled e-mail sent.", 10);
					}
					catch (Exception e)
					{
						OTPUtils.Log("Error sending appointment cancelled email: " + e.getMessage(), 12);
						OTPServer.GetServer().SetMsg("Error sending appointment cancelled email: " + e.getMessage());
					}
				}
			}
			else
				Log("Event " + uniqueID + " not found, cannot delete.", 1);
			
			mySocket.writeInt(0);
		}
		else
		// contact
		if (whichType == 1668572020) 
		{
			String uniqueID = mySocket.readString();
			OTPLock theLock = OTPServer.GetServer().GetLockByContact(uniqueID);
			if (theLock != null)
			{
				String clientID = mySocket.GetMessageMacAddress();
				if (clientID.length() == 0)
					clientID = mySocket.GetSocket().getInetAddress().getHostAddress();
				if (theLock.GetClientID().equals(clientID))
				{
					existingContact = GetContactByUniqueID(uniqueID);
					if (existingContact != null)
					{
						Log("User " + userName + " at " + ipAddress + " deleting a contact: '" + OTPUtils.EncodeForHTML(existingContact.GetContents()) + "'", 0);
						DeleteContact(existingContact);
					}
					else
						Log("Contact " + uniqueID + " not found, cannot delete.", 1);

					mySocket.writeInt(0);
				}
				else
				{
					Log("Delete contact failed, contact not locked by " + ipAddress, 2);
					mySocket.writeInt(1);
				}
			}
			else
			{
				Log("Delete contact failed, contact not locked by " + ipAddress, 2);
				mySocket.writeInt(1);
			}
		}
		else
		// reminder
		if (whichType == 1634497133) 
		{
			String uniqueID = mySocket.readString();
			boolean bDismiss = mySocket.readBoolean();
			try
			{
				LockAlarms(true);
				
				existingAlarm = GetAlarmByUniqueID(uniqueID);
				if (existingAlarm != null)
				{
					Log("User " + userName + " at " + ipAddress + (bDismiss ? " dismissing " : " deleting ") + "a reminder: '" + OTPUtils.EncodeForHTML(existingAlarm.GetContents()) + "'", 0);
					if (existingAlarm.GetItemType() == 1)
					{
						OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(existingAlarm.GetScheduledForItem());
						if (theEvent != null)
						{
							theEvent.SetRevision(theEvent.GetRevision()+1);
							theEvent.CommitToDB();
						}
					}
					if (bDismiss)
					{
						if (existingAlarm.GetReconciled() != 2 &&
							(!existingAlarm.DisplayAlarm() || existingAlarm.OtherEmails(false)))
						{
							existingAlarm.SetReconciled((short) 1);
							existingAlarm.CommitToDB();
						}
						else
							existingAlarm.RemoveFromDB();
					}
					else
						existingAlarm.RemoveFromDB();
				}
				else
				Log("Reminder " + uniqueID + " not found, cannot delete.", 1);
			}
			finally
			{
				UnlockAlarms();
			}
			
			mySocket.writeInt(0);
		}
		
		GetServer().AlarmsChanged();
		GetServer().EventsChanged();
		GetServer().ContactsChanged();
		GetServer().PermissionsChanged();
		GetServer().NamesChanged();
		GetServer().NotificationsChanged();
	}


	// ---- members from OTPLocalDB.9.java ----


	/**
	 * Does a discrete find open time
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void DoFindOpenTime(WinClientMessage message) throws IOException {
		int version = message.readInt();
		FindOpenTimeRequest request = new FindOpenTimeRequest(message, version);

		String serverName = GetServer().GetServerName();

		Vector<String> nameList = new Vector<String>();
		int numNames = message.readInt();
		while (numNames-- > 0 && !GetServer().Done()) {
			String nameString = message.readString();
			long itemType = message.readInt();
			long isGuest = message.readInt();
			nameString += ("@" + serverName);
			nameList.addElement(nameString);
		}

		if (GetServer().Done())
			return;

		message.writeInt(1); // Status = Success

		FindOpenTimeResult result = new FindOpenTimeResult();

		if (request.IsValidRequest()) {
			RecurringInfo recurringInfo = request.GetRecurringInfo();

			if (recurringInfo.DoesRepeat()) {
				long startingTime = request.GetStartingTime();
				DateRange eventRange = new DateRange(OTPUtils
						.DateFromClientTime(startingTime), OTPUtils
						.DateFromClientTime(startingTime
								+ request.GetSecsNeeded()));
				DateRange withinRange = new DateRange(OTPUtils
						.DateFromClientTime(startingTime), OTPUtils
						.DateFromClientTime(request.GetEndingTime()));
				EventOccurance recurringOccurance = recurringInfo
						.GetNextOccurance(eventRange, withinRange, false);
				if (!recurringOccurance.IsEmpty()) {
					request.RestartFromOccurance(recurringOccurance);
					result = NextAvailableTime(request, nameList);
				}
			} else
				result = NextAvailableTime(request, nameList);

			message.writeLong(OTPUtils.LongClientTimeFromDate(result.foundRange
					.GetStartDate()));
			message.writeLong(OTPUtils.LongClientTimeFromDate(result.foundRange
					.GetEndDate()));
			message.writeInt(result.availableNames.size());
			for (int i = 0; i < result.availableNames.size(); i++) {
				String name = (String) result.availableNames.elementAt(i);
				int atPos = name.indexOf("@");
				message.writeString(name.substring(0, atPos));
			}

		} else {
			message.writeLong(0);
			message.writeLong(0);
			message.writeLong(0);
		}
	}


	/**
	 * Find Events method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void DoFindEvents(WinClientMessage message) throws IOException {
		long version = message.readInt();

		EventSearchParams eventParams = new EventSearchParams();
		ContactSearchParams contactParams = new ContactSearchParams();

		String serverName = GetServer().GetServerName();


		int numNames;

		eventParams.searchString = message.readString();
		eventParams.checkDescription = message.readBoolean();
		eventParams.checkAgenda = message.readBoolean();
		eventParams.checkCustomFields = message.readBoolean();

		eventParams.labelID = message.readInt();
		eventParams.keywordID = message.readInt();

		long startTime = message.readLong();
		long endTime = message.readLong();
		eventParams.dateRange = new DateRange(OTPUtils
				.DateFromClientTime(startTime), OTPUtils
				.DateFromClientTime(endTime));

		String identUserName = message.readString();

		numNames = message.readInt();

		boolean bReturnContacts = false;

		eventParams.attendeeList = new Vector<String>();

		while (numNames-- > 0 && !GetServer().Done()) {
			String nameString = message.readString();
			nameString += ("@" + serverName);
			eventParams.attendeeList.addElement(nameString);
		}

		eventParams.checkContacts = message.readBoolean();

		if (eventParams.checkContacts) {

			contactParams.fieldNum = message.readInt();
			contactParams.compareIndex = message.readInt();
			contactParams.searchString = message.readString();
			contactParams.searchDate = OTPUtils.DateFromClientTime(message
					.readLong());
			contactParams.searchDate2 = OTPUtils.DateFromClientTime(message
					.readLong());
			contactParams.categoryID = message.readInt();

			contactParams.createdDateCompare = message.readInt();
			contactParams.createdOn = OTPUtils.DateFromClientTime(message
					.readLong());
			contactParams.modifiedDateCompare = message.readInt();
			contactParams.modifiedOn = OTPUtils.DateFromClientTime(message
					.readLong());
			contactParams.ownerChangedDateCompare = message.readInt();
			contactParams.ownerChangedOn = OTPUtils.DateFromClientTime(message
					.readLong());

			numNames = message.readInt();
			contactParams.ownerList = new Vector<String>();
			while (numNames-- > 0 && !GetServer().Done()) {
				String nameString = message.readString();
				nameString += ("@" + serverName);
				contactParams.ownerList.addElement(nameString);
			}

			numNames = message.readInt();
			contactParams.modifiedbyList = new Vector<String>();
			while (numNames-- > 0 && !GetServer().Done()) {
				String nameString = message.readString();
				nameString += ("@" + serverName);
				contactParams.modifiedbyList.addElement(nameString);
			}

			numNames = message.readInt();
			contactParams.createdbyList = new Vector<String>();
			while (numNames-- > 0 && !GetServer().Done()) {
				String nameString = message.readString();
				nameString += ("@" + serverName);
				contactParams.createdbyList.addElement(nameString);
			}

			bReturnContacts = message.readBoolean();
		}

		if (GetServer().Done())
			return;

		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		OTPName searchName = new OTPName(identUserName, serverName);
		FindResult findResult = FindEvents(searchName, eventParams,
				contactParams);

		int nCount = 0;
		int nLimit = OTPServer.GetServer().GetMaxFindResults();
		boolean bLimitExceeded = findResult.m_bLimitExceeded;

		for (Enumeration eventEnum = findResult.m_foundList.elements(); eventEnum
				.hasMoreElements()
				&& nCount < nLimit && !GetServer().Done();) {
			OTPEvent foundEvent = (OTPEvent) eventEnum.nextElement();
			
			if (bReturnContacts) {
				Vector<String> linkedContacts = foundEvent.GetContacts();
				for (Enumeration<String> contactEnum = linkedContacts.elements(); contactEnum
						.hasMoreElements();) {
					String contactID = (String) contactEnum.nextElement();
					messageBuffer.writeString(contactID);
					nCount++;
				}
			} else {
				Vector foundOccurances = foundEvent
						.GetEventOccurances(eventParams.dateRange);

				for (Enumeration occuranceEnum = foundOccurances.elements(); occuranceEnum
						.hasMoreElements()
						&& nCount < nLimit && !GetServer().Done(); nCount++) {
					EventOccurance foundOccurance = (EventOccurance) occuranceEnum
							.nextElement();

					messageBuffer.writeString(foundEvent.GetEventName());
					messageBuffer.writeString(foundEvent.GetEventID());
					messageBuffer.writeLong(OTPUtils
							.LongClientTimeFromDate(foundOccurance
									.GetStartDate()));
				}
			}
			
			if (nCount == nLimit)
				bLimitExceeded = true;
		}

		if (!GetServer().Done()) {

			// now write the reply to the stream
			message.writeInt(1);
			message.writeInt(nCount);
			message.writeBoolean(bLimitExceeded);
			message.write(byteStream.toByteArray());
		}
	}


	/**
	 * Get Notification method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetNotificationMsg(WinClientMessage message) throws IOException {
		message.writeInt(1); // result = 1 client compatability
		int msgID = message.readInt();
		OTPUserMessage notificationMsg = OTPLocalDB.this
				.GetUserMessageByUniqueID(msgID);
		if (notificationMsg != null)
			notificationMsg.WriteAsNeoObject(message);
	}


	/**
	 * Get Permission Slip info method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetPermissionInfo(WinClientMessage message) throws IOException {

		DebugTimer dt = new DebugTimer("Permission Info");
		OTPPermissionSlip theSlip = null;

		long whichType = message.readInt();
		if (whichType == 1) {
			String ownerName = message.readString();
			String userName = message.readString();
			String serverName = GetServer().GetServerName();

			theSlip = OTPLocalDB.this.GetPermissionSlip(new OTPName(ownerName,
					serverName), new OTPName(userName, serverName));

		} else if (whichType == 2) {
			int uniqueID = message.readInt();
			theSlip = OTPLocalDB.this.GetPermissionSlip(uniqueID);
		} else if (whichType == 3) {
			message.writeInt(1); // result = 1 client compatability

			long numSlips = message.readInt();
			while (numSlips-- > 0) {
				int uniqueID = message.readInt();
				theSlip = OTPLocalDB.this.GetPermissionSlip(uniqueID);
				if (theSlip != null)
					theSlip.WriteAsNeoObject(message);
				theSlip = null;
			}
		}

		if (theSlip != null) {
			message.writeInt(1); // result = 1 client compatability
			theSlip.WriteAsNeoObject(message);
		}

		dt.ReportTime();
	}


	/**
	 * Get Custom Field info method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetCustomFieldInfo(WinClientMessage message) throws IOException {
		OTPCustomField theField = null;

		long whichType = message.readInt();
		if (whichType == 1) {
			int labelID = message.readInt();
			int fieldType = message.readShort();
			theField = OTPLocalDB.this.GetOTPCustomField(labelID, (short) fieldType);
			message.writeInt(1); // result = 1 client compatability 
			theField.WriteAsNeoObject(message);
		} else if (whichType == 2) {
			message.writeInt(1); // result = 1 client compatability

			long numFields = message.readInt();
			while (numFields-- > 0) {
				int labelID = message.readInt();
				int fieldType = message.readShort();
				theField = OTPLocalDB.this.GetOTPCustomField(labelID, (short) fieldType);
				theField.WriteAsNeoObject(message);
				theField = null;
			}
		}
	}


	/**
	 * Get Category Field info method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetCategoryInfo(WinClientMessage message) throws IOException {
		OTPCategory theCat = null;

		long whichType = message.readInt();
		if (whichType == 1) {
			theCat = OTPLocalDB.this.GetOTPCategory(message.readInt());
			message.writeInt(1); // result = 1 client compatability
			theCat.WriteAsNeoObject(message);
		} else if (whichType == 2) {
			message.writeInt(1); // result = 1 client compatability

			long numFields = message.readInt();
			while (numFields-- > 0) {
				theCat = OTPLocalDB.this.GetOTPCategory(message.readInt());
				theCat.WriteAsNeoObject(message);
				theCat = null;
			}
		}
	}


	/**
	 * Get label info method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetLabelInfo(WinClientMessage message) throws IOException {
		OTPLabel theLabel = null;

		long whichType = message.readInt();
		if (whichType == 1) {
			theLabel = OTPLocalDB.this.GetOTPLabel(message.readInt());
			message.writeInt(1); // result = 1 client compatability 
			theLabel.WriteAsNeoObject(message);
		} else if (whichType == 2) {
			message.writeInt(1); // result = 1 client compatability 

			long numFields = message.readInt();
			while (numFields-- > 0) {
				theLabel = OTPLocalDB.this.GetOTPLabel(message.readInt());
				theLabel.WriteAsNeoObject(message);
				theLabel = null;
			}
		}
	}


	/**
	 * Get keyword info method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetKeywordInfo(WinClientMessage message) throws IOException {
		OTPKeyword theKey = null;

		long whichType = message.readInt();
		if (whichType == 1) {
			theKey = OTPLocalDB.this.GetOTPKeyword(message.readInt());
			message.writeInt(1); // result = 1 client compatability 
			theKey.WriteAsNeoObject(message);
		} else if (whichType == 2) {
			message.writeInt(1); // result = 1 client compatability 

			long numFields = message.readInt();
			while (numFields-- > 0) {
				theKey = OTPLocalDB.this.GetOTPKeyword(message.readInt());
				theKey.WriteAsNeoObject(message);
				theKey = null;
			}
		}
	}


	/**
	 * Get Schedule Name method
	 * 
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetScheduleName(WinClientMessage message) throws IOException {
		String userName = message.readString();
		String serverName = GetServer().GetServerName();

		message.writeInt(1); // result = 1 client compatability
		
		OTPUser foundUser = OTPLocalDB.this.GetOTPUserMain(userName, serverName);
		if (foundUser != null)
			foundUser.WriteAsNeoObject(message);
	}


	/**
	 * Get Schedule Events method
	 * 
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetScheduleEvent(WinClientMessage message) throws IOException {
		int nCount = 0;
		DebugTimer dt = new DebugTimer("GetScheduleEvent ");
		int nType = message.readInt();
		message.writeInt(1); // result = 1 client compatability 

		OTPEvent event = null;
		if (nType == 1) {
			String eventID = message.readString();
			event = GetEventByUniqueID(eventID);

			if (event != null)
				event.WriteAsNeoObject(message);
		} else {
			WinClientMessage messageBuffer = new WinClientMessage(message);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			messageBuffer.SetOutStream(new DataOutputStream(byteStream));

			long numevents = message.readInt();
			while (numevents-- > 0) {
				String eventID = message.readString();
				event = GetEventByUniqueID(eventID);

				if (event != null) {
					nCount++;
					event.WriteAsNeoObject(messageBuffer);
				} else
					OTPUtils.Log(
							"Get Event Bulk: Requested Event not found on server",
							1);
			}

			message.writeInt(nCount);
			message.write(byteStream.toByteArray());
		}
		dt.ReportTime();
	}


	/**
	 * Get Contact method
	 * 
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetContact(WinClientMessage message) throws IOException {
		int nCount = 0;
		DebugTimer dt = new DebugTimer("GetContact ");
		int nType = message.readInt();
		message.writeInt(1); // result = 1 client compatability 

		OTPContact contact = null;
		if (nType != 1) {
			WinClientMessage messageBuffer = new WinClientMessage(message);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			messageBuffer.SetOutStream(new DataOutputStream(byteStream));

			long numcontacts = message.readInt();
			while (numcontacts-- > 0) {
				String contactID = message.readString();
				contact = GetContactByUniqueID(contactID);

				if (contact != null) {
					contact.WriteAsNeoObject(messageBuffer);
					nCount++;
				} else
					OTPUtils
							.Log(
									"Get Contact Bulk:Requested Contact not found on server",
									1);
			}
			message.writeInt(nCount);
			message.write(byteStream.toByteArray());
		} else {
			String contactID = message.readString();
			contact = GetContactByUniqueID(contactID);

			if (contact != null)
				contact.WriteAsNeoObject(message);
		}
		dt.ReportTime();
	}


	/**
	 * Get Alarm method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetAlarm(WinClientMessage message) throws IOException {
		DebugTimer dt = new DebugTimer("GetAlarm");
		message.writeInt(1); // result = 1 client compatability
		
		OTPAlarm alarm = null;
		String alarmID = message.readString();
		alarm = GetAlarmByUniqueID(alarmID);

		if (alarm != null)
			alarm.WriteAsNeoObject(message);
		
		dt.ReportTime();
	}


	/**
	 * Set password method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void SetPassword(WinClientMessage message) throws IOException {
		message.writeInt(1);  // result = 1 client compatability
		message.writeInt(0);
		String userName = message.readString();
		int passlen = message.readInt();
		String newPassword = message.readString(passlen);
		String serverName = GetServer().GetServerName();

		OTPUser user = GetOTPUser(userName, serverName);
		if (user != null) {
			Log(
					"Password changed for "
							+ userName
							+ " by "
							+ message.GetSocket().getInetAddress()
									.getHostAddress(),
					0);
			user.SetPassword(newPassword);
			user.CommitToDB();
		}
		GetServer().NamesChanged();
	}


	/**
	 * Set Notification method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void SetNotificationMsg(WinClientMessage message) throws IOException {
		// Does nothing
	}


	/**
	 * Set mail address method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void SetMailAddress(WinClientMessage message) throws IOException {
		message.writeInt(1);  // result = 1 client compatability
		message.writeInt(0);
		String userName = message.readString();
		String newAddress = message.readNeoBlob();
		
		String serverName = GetServer().GetServerName();

		OTPUser user = GetOTPUser(userName, serverName);
		if (user != null) {
			Log("Mail address changed for " + userName + " by "
					+ message.GetSocket().getInetAddress().getHostAddress(),
					0);
			user.SetMailAddress(newAddress);
			user.CommitToDB();
		}
		GetServer().NamesChanged();
	}


	/**
	 * Get Mail Address method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetMailAddress(WinClientMessage message) throws IOException {
		// Only logs that the unused message was received
		String ipAddress = message.GetSocket().getInetAddress().getHostAddress();
		String userName = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());
		
		Log("Unused message get mail address received from " + userName + " at " + ipAddress,
			1);
	}


	/**
	 * Set Name Status method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void SetNameStatus(WinClientMessage message) throws IOException {
		// Reads and ignores the status fields, only logs the unused message
		String ipAddress = message.GetSocket().getInetAddress().getHostAddress();
		String name = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());
		
		message.writeInt(1);  // result = 1 client compatability 
		message.writeInt(0);
		String userName = message.readString();
		
		int type = message.readInt();
		String mailServer = message.readString();
		String id = message.readString();
		String mailPath = message.readString();

		String serverName = GetServer().GetServerName();

		OTPUser user = GetOTPUser(userName, serverName);
		if (user != null) {
			Log(
					"Unused message set name status for " + userName + " received from " + name + " at " + ipAddress,
					1);
			user.CommitToDB();
		}
		GetServer().NamesChanged();
	}


	// ---- members from OTPLocalDB.10.java ----


     /**
      * This method writes an entire active event back to the
      * local database from a winclient message, and reports the
      * users whose reminders were affected if the event's reminders
      * were removed.  This method assumes that the header and
      * contents are the OTPEvent as a neo object.
      */
     public void SetScheduleEvent(WinClientMessage message)
          throws IOException
     {
          OTPAlarm userAlarm;
          OTPUser scheduledFor;
          int savedRevision = 0;
          boolean bAlarmsRemoved;
          String eventID = message.readString();
          String ipAddress = message.GetSocket().getInetAddress().getHostAddress();
          String userName = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());
          Log("Event edited: " + eventID + " by " + userName + " at " + ipAddress,
              0);

          // Written before the event is looked up, so the reply starts with this value on both the
          // found and the not-found path.
          message.writeInt(3);

          OTPEvent event = GetEventByUniqueID(eventID);
          if (event != null)
          {
               message.writeInt(0);

               // This is a second, separate read of the same event. The edit below overwrites only
               // "event", so "savedEvent" keeps the stored state. It is later used to find removed
               // contacts and to build the cancellation e-mail text.
               OTPEvent savedEvent = GetEventByUniqueID(eventID);
               // The new revision is based on the stored revision, read before the client's data
               // replaces the event's fields.
               savedRevision = event.GetRevision();

               // When this returns false, the else branch replies 1 and nothing is committed or
               // sent. The revision is also left unchanged.
               if (event.ReadAsNeoObject(message) == true) {
                    // The revision goes up by exactly one per successful edit. For example, a
                    // stored revision of 7 is saved and returned as 8.
                    savedRevision++;
                    event.SetRevision(savedRevision);
                    //Modified() reports whether the event's alarms were removed
                    bAlarmsRemoved = event.Modified();
                    event.CommitToDB();

                    Date now = new Date();
                    // E-mails go out only for web-available events whose start is still in the
                    // future. Edits to past events send nothing.
                    if (event.WebAvailable() && now.before(event.GetEventStart())) {
                         // The guard checks the contact recipient list, but the mail itself is
                         // addressed to the e-mail recipient list.
                         if(event.GetMessageContactRecipients().length() > 0) {
                              // A mail failure is logged and shown on the server but does not fail
                              // the edit. The event is already committed at this point.
                              try {
                                   String companyname =OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany();
                                   String emailText = event.GetEmailText(1);
                                   OTPServer.GetServer().GetMailer().SendEMail(
                                        OTPServer.GetServer().GetDBAccess().GetSMTPEmail(),
                                        event.GetMessageEmailRecipients(),
                                        companyname + " Appointment Changed",
                                        emailText, false);

                                   OTPUtils.Log("Appointment changed e-mail sent.", 10);
                              } catch (Exception e) {
                                   OTPUtils.Log("Error sending appointment changed email: " + e.getMessage(), 12);
                                   OTPServer.GetServer().SetMsg("Error sending appointment changed email: " + e.getMessage());
                              }

                         }

                         //check if attendee was removed from event and send email
                         Vector<String> oldContacts = savedEvent.GetContacts();
                         Vector<String> newContacts = event.GetContacts();
                         // This is a quick pre-check: the per-contact scan below runs only when at
                         // least one old contact is missing from the new list. Reordering or
                         // adding contacts alone triggers no mail.
                         if (!newContacts.containsAll(oldContacts)) {
                              for (Enumeration<String> oc = oldContacts.elements(); oc.hasMoreElements();) {
                                   String contactID = oc.nextElement();
                                   // A contact counts as removed only if no new contact ID equals
                                   // it exactly, using case-sensitive string comparison.
                                   boolean bFound = false;
                                   for (Enumeration<String> nc = newContacts.elements(); nc.hasMoreElements();) {
                                        String newContactID = nc.nextElement();
                                        if (contactID.equals(newContactID)) {
                                             bFound = true;
                                        }
                                   }
                                   if (!bFound) {
                                        //contact has been removed.
                                        try {
                                             String companyname =OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany();
                                             // The text comes from the saved, pre-edit event, so
                                             // the cancellation describes the appointment the
                                             // contact was attending.
                                             String emailText = savedEvent.GetEmailText(2);
                                             // Each removed contact gets its own try block. One
                                             // failed lookup or send does not stop the mails to
                                             // the others.
                                             OTPContact contact = OTPServer.GetServer().GetContact(contactID);
                                             OTPServer.GetServer().GetMailer().SendEMail(
                                                  OTPServer.GetServer().GetDBAccess().GetSMTPEmail(),
                                                  contact.GetEmail(),
                                                  companyname + " Appointment Cancelled",
                                                  emailText, false);

                                             OTPUtils.Log("Appointment cancelled e-mail sent.", 10);
                                        } catch (Exception e) {
                                             OTPUtils.Log("Error sending appointment cancelled email: " + e.getMessage(), 12);
                                             OTPServer.GetServer().SetMsg("Error sending appointment cancelled email: " + e.getMessage());
                                        }
                                   }
                              }
                         }
                    }

                    // Reply on success: status 0, then the new revision, then the alarms-removed
                    // flag. If the flag is true, a count and the user names follow.
                    message.writeInt(savedRevision);

                    message.writeBoolean(bAlarmsRemoved);

                    if (bAlarmsRemoved)
                    {
                         //since the size of the list won't be known until we
                         //write it, we're going to use a buffer to throw into the
                         //existing output stream
                         WinClientMessage messageBuffer = new WinClientMessage(message);
                         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                         messageBuffer.SetOutStream(new DataOutputStream(byteStream));

                         //scheduled for count
                         int nCount = 0;

                         try
                         {
                              OTPAlarmIterator alarmiter = GetOTPAlarmIterator(event.GetEventID(), true, false);
                              // The loop also stops when the server is shutting down, so the count
                              // reflects only the alarms written so far.
                              while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done())
                              {
                                   userAlarm = (OTPAlarm)alarmiter.nextElement();

                                   // Only alarms of scheduled-for type 0 are listed. Their
                                   // scheduled-for value is resolved as a user.
                                   if (userAlarm.GetScheduledForType() == 0)
                                   {
                                        //write the name of the user the reminder is scheduled for
                                        scheduledFor =
                                             OTPServer.GetServer().GetUserMain(userAlarm.GetScheduledFor());
                                        // Each name is sent as its length followed by the string.
                                        messageBuffer.writeInt(scheduledFor.GetUserName().length());
                                        messageBuffer.writeString(scheduledFor.GetUserName());
                                        nCount++;
                                   }
                              }
                              alarmiter.close();
                         }
                         catch (Exception e)
                         {
                              // On error the names gathered so far are still sent, with a matching
                              // count.
                              Log("Error updating reminder for event edit " + e, 2);
                         }
                         // The count is always written. The name bytes follow only when at least
                         // one name was gathered, so a count of 0 has no payload after it.
                         message.writeInt(nCount);
                         if (nCount > 0)
                              message.write(byteStream.toByteArray());
                    }
               }
               else {
                    //the event could not be read from the message
                    Log("Error updating event, event has no attendees.", 2);
                    message.writeInt(1);
               }
          }
          else
          {
               //the event does not exist
               message.writeInt(1);
          }

          // This runs on every path, including a missing or unreadable event, so listeners are
          // notified even when nothing changed.
          GetServer().EventsChanged();
     }


     /**
      * This method writes an entire active contact back to the
      * local database from a winclient message.
      */
     public void SetContact(WinClientMessage message)
          throws IOException
     {
          OTPContact contact;
          String contactID = message.readString();
          String ipAddress = message.GetSocket().getInetAddress().getHostAddress();
          String clientID;
          OTPLock lock;
          String userName = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());
          Log("Contact edited: " + contactID + " by " + userName + " at " + ipAddress,
              0);

          // Written before the lock check, so every reply starts with this value.
          message.writeInt(1);

          lock = OTPServer.GetServer().GetLockByContact(contactID);
          if (lock != null)
          {
               // The lock owner is identified by MAC address. If the client sent no MAC, its IP
               // address is used instead, matching how the lock's client ID must have been
               // recorded.
               clientID = message.GetMessageMacAddress();
               if (clientID.length() == 0)
                    clientID = message.GetSocket().getInetAddress().getHostAddress();
               // Only the client that holds the contact's lock may save it. Otherwise the reply is
               // 2, the same as when there is no lock at all.
               if (lock.GetClientID().equals(clientID))
               {
                    contact = GetContactByUniqueID(contactID);
                    if (contact != null)
                    {
                         // Reply codes: 0 means the contact exists and a revision follows, 1 means
                         // no such contact, 2 means not locked by this client.
                         message.writeInt(0);

                         int savedRevision = contact.GetRevision();
                         // The result is kept rather than used as a gate. The contact is committed
                         // and its revision bumped even when this is false.
                         boolean bSavedOK = contact.ReadAsNeoObject(message);
                         savedRevision++;
                         contact.SetRevision(savedRevision);
                         contact.Modified();
                         contact.CommitToDB();

                         message.writeInt(savedRevision);
                         if(!bSavedOK) {
                              Log("Online appointment scheduling limit reached. Web login not enabled for contact.", 1);
                         }
                         // This trailing value tells the client whether web login was enabled: 0
                         // if enabled, 1 if the scheduling limit was reached.
                         message.writeInt(bSavedOK?0:1);

                    }
                    else
                    {
                         Log("Contact edit failed, contact does not exist on server", 2);
                         message.writeInt(1);
                    }
               }
               else
               {
                    Log("Contact edit failed, contact not locked by " +
                         message.GetSocket().getInetAddress().getHostAddress(), 2);
                    message.writeInt(2);
               }
          }
          else
          {
               Log("Contact edit failed, contact not locked by " +
                    message.GetSocket().getInetAddress().getHostAddress(), 2);
               message.writeInt(2);
          }
          // Listeners are notified on every path, including rejected edits.
          GetServer().ContactsChanged();
     }


     /**
      * This method writes an entire active alarm back to the
      * local database from a winclient message.
      */
     public void SetAlarm(WinClientMessage message)
          throws IOException
     {
          OTPAlarm alarm;
          String alarmID = message.readString();
          // This flag is read right after the ID, before any reply is written, matching the order
          // the client sends them in.
          boolean bUserEdit = message.readBoolean();
          String ipAddress = message.GetSocket().getInetAddress().getHostAddress();
          String userName = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());
          Log("Reminder " + ((bUserEdit) ? "edited: " : " updated: ") + alarmID + " by " + userName + " at " + ipAddress,
              0);

          message.writeInt(1);

          try
          {
               // The alarm table is held for the whole read, modify and commit sequence. The
               // finally block releases it even if reading the stream throws.
               LockAlarms(true);
               alarm = GetAlarmByUniqueID(alarmID);
               if (alarm!= null)
               {
                    message.writeInt(0);
                    int savedRevision = alarm.GetRevision();

                    //read in the alarm from the pumped in stream
                    alarm.ReadAsNeoObject(message);
                    savedRevision++;
                    alarm.SetRevision(savedRevision);
                    //if this was a user made edit, reset the e-mail alarm
                    //times to the alarm times and clear the reconciled flag
                    if (bUserEdit)
                    {
                         // On a user edit the e-mail times follow the new alarm times, and the
                         // reconciled flag is cleared to 0. Other updates keep their existing
                         // e-mail times and flag.
                         alarm.SetEmailAlarmTime(alarm.GetAlarmTime());
                         alarm.SetNextEmailAlarmTime(alarm.GetNextAlarmTime());
                         alarm.SetReconciled((short) 0);
                    }
                    alarm.CommitToDB();

                    message.writeInt(savedRevision);
               }
               else
               {
                    //the reminder does not exist
                    Log("Reminder edit failed, reminder does not exist on server", 2);
                    message.writeInt(1);
               }
          }
          finally
          {
               UnlockAlarms();
          }

          // Runs after the lock is released, including when the reminder was not found.
          GetServer().AlarmsChanged();
     }


     /**
      * This method writes an entire list of names including
      * server name to the winclient
      */
     public void GetServerNameList(WinClientMessage message)
          throws IOException
     {
          int numNames = 0;

          message.writeInt(2);

          //stop if the server is shutting down
          GetServer().GetServerName();
          // If the server is shutting down, only the leading 2 is written and no count follows.
          if (!GetServer().Done())
          {
               //since the size of the list won't be known until we
               //write it, we're going to use a buffer to throw into the
               //existing output stream
               WinClientMessage messageBuffer = new WinClientMessage(message);
               ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
               messageBuffer.SetOutStream(new DataOutputStream(byteStream));

               try
               {
                    OTPUserIterator e = new OTPUserIterator(this);
                    // Users are written into the buffer so that the count can precede them in the
                    // real reply.
                    while (e.hasMoreElements() && !GetServer().Done())
                    {
                         OTPUser user = (OTPUser)e.nextElement();
                         user.WriteAsNeoObject(messageBuffer);
                         numNames++;
                    }
                    e.close();
               }
               catch (Exception e)
               {
                    OTPUtils.Log("Error gathering names list: " + e, 2);
               }

               // Shutdown is checked again because it may have started during the loop. A partial
               // list is then not sent at all.
               if (!GetServer().Done())
               {
                    message.writeInt(numNames);
                    message.write(byteStream.toByteArray());
               }
          }
     }


     /**
      * This method returns a reply telling the winclient that the
      * in/out board is not available
      */
     public void GetInOutBoardList(WinClientMessage message)
          throws IOException
     {
          try
          {
               //Just return some non-success
               message.writeInt(1);
               // This constant is sent as-is after the non-success code. The client expects this
               // fixed value.
               message.writeInt(1853189228);
               message.writeInt(0); //no data
          }
          catch (IOException ioe)
          {
               throw ioe;
          }
     }


     /**
      * This method writes the count and the list of events that need
      * to be sent out to the OEM application
      */
     public void DoOEMUpdate(WinClientMessage message)
          throws IOException
     {
          short deleteFlag;
          int eventsFound = 0;

          //Write the events to a buffer first, since the count
          //has to be written before them
          WinClientMessage messageBuffer = new WinClientMessage(message);
          ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
          messageBuffer.SetOutStream(new DataOutputStream(byteStream));

          try
          {
               OTPEventIterator events = new OTPEventIterator(this, false, true);
               while (events.hasMoreElements())
               {
                    // The event lock is held only around the reset and commit of each event, not
                    // across the whole iteration, so other users of the events can proceed between
                    // items.
                    LockEvents(true);

                    OTPEvent event;
                    try
                    {
                         event = (OTPEvent)events.nextElement();
                         // Every event from the iterator is marked unreconciled and committed,
                         // including those skipped below because Custom1 is empty.
                         event.SetReconciled((short) 0);
                         event.CommitToDB();
                    }
                    finally
                    {
                         UnlockEvents();
                    }

                    // Only events with a non-empty Custom1 are sent and counted.
                    if (event.GetCustom1().length() > 0)
                    {
                         //Each event is preceded by its deletion flag
                         deleteFlag = (short)(event.IsDeleted() ? 1 : 0);
                         // Each sent record is a short (1 if deleted, 0 otherwise) followed by the
                         // OEM form of the event.
                         messageBuffer.writeShort(deleteFlag);
                         event.WriteAsOEMObject(messageBuffer);
                         eventsFound++;
                    }
               }
               events.close();
          }
          catch (Exception e)
          {
               // On error the events gathered so far are still sent with a matching count. An
               // event whose lock was taken before the failure may not reach UnlockEvents.
               OTPUtils.Log("Error gathering events update: " + e, 2);
          }

          //write out the total and the events to the main buffer
          message.writeInt(eventsFound);
          message.write(byteStream.toByteArray());
     }


     /**
      * This method returns the contacts of the given tab separated users,
      * as id/name elements for the web or as contact objects otherwise
      */
     public Vector<Object> GetContacts(String usernames, boolean bIncludeDeleted, boolean bForWeb)
          throws IOException
     {
          String serverName = GetServer().GetServerName();

          Vector<String> nameList = new Vector<String>();
          // StringTokenizer skips empty tokens, so consecutive or trailing tabs add no names. An
          // empty string yields an empty list.
          StringTokenizer st = new StringTokenizer(usernames, "\t");
          while (st.hasMoreTokens()) {
               //qualify each user name with the server name
               nameList.addElement(new String(st.nextToken() + "@" + serverName));
          }

          Vector<Object> result = new Vector<Object>();
          try {
               // For the web only the ID and name of each contact are returned, and the
               // bIncludeDeleted flag is not used on this path.
               if (bForWeb) {
                    OTPContactIterator ci = GetOTPContactIterator(nameList);

                    while (ci.hasMoreElements() && !GetServer().Done()) {
                         IDNameElement contactInfo = ci.nextIDNameElement();
                         result.addElement(contactInfo);
                    }

                    ci.close();
               } else {
                    OTPContactIterator ci = GetOTPContactIterator(nameList, 0, bIncludeDeleted);

                    while (ci.hasMoreElements() && !GetServer().Done()) {
                         OTPContact contact = (OTPContact)ci.nextElement();
                         result.addElement(contact);
                    }

                    ci.close();
               }
          } catch (Exception e) {
               Log("Error getting contacts " + e.toString(), 2);
          }

          return result;
     }


     //---------------------
     //Object request methods
     //---------------------
     public OTPUserMessage GetUserMessageByUniqueID(int id)
     {
          OTPUserMessage result = null;

          OTPUserMessage message = new OTPUserMessage();
          message.SetUniqueID(id);
          message.ReadFromDB();
          // Returns null when no stored message has this ID.
          if (message.InDB())
          {
               result = message;
          }

          return(result);
     }


     /**
      * Gets a user from the local database based on their unique id
      */
     public OTPUser GetUserByUniqueID(String userid, boolean bFull)
     {
          OTPUser result = null;

          try
          {
               // This is a shared (false) lock on the users table, released in finally on every
               // path.
               LockUsers(false);

               Statement stmt = m_dbConnection.createStatement();

               if (stmt.execute("select * from " + OTPUser.GetOTPUserTableName() +
                                " where id = '" + OTPUtils.EncodeCharactersForSQL(userid) + "'"))
               {
                    ResultSet rs = stmt.getResultSet();

                    // Only the first matching row is used. bFull chooses between all columns and
                    // only the main ones.
                    if (rs.next())
                    {
                         result = new OTPUser();
                         if (bFull)
                              result.SetContents(rs);
                         else
                              result.SetMainContents(rs);
                    }

                    rs.close();
                    rs = null;
               }

               stmt.close();
               stmt = null;
          }
          catch (Exception ex)
          {
               // On any error the result is null, or a user if the failure came after the row was
               // read.
               ex.printStackTrace();
          }
          finally
          {
               UnlockUsers();
          }

          return(result);
     }


     /**
      * Gets a user from the local database based on their email address
      */
     public OTPUser GetUserByEmail(String email)
     {
          OTPUser result = null;

          try
          {
               Statement stmt = m_dbConnection.createStatement();

               // Unlike the lookup by ID, this takes no users lock. Only the main contents of the
               // first row are loaded.
               if (stmt.execute("select * from " + OTPUser.GetOTPUserTableName() +
                                " where mailAddress = '" + OTPUtils.EncodeCharactersForSQL(email) + "'"))
               {
                    ResultSet rs = stmt.getResultSet();

                    if (rs.next())
                    {
                         result = new OTPUser();
                         result.SetMainContents(rs);
                    }
               }
               else
                    Log("Select user by email statement failed", 2);

               stmt.close();
               stmt = null;
          }
          catch (Exception ex)
          {
               ex.printStackTrace();
          }

          return(result);
     }


     /**
      * Gets an event from the local database based on its unique id
      */
     public OTPEvent GetEventByUniqueID(String id)
     {
          OTPEvent result = null;

          DebugTimer dt = new DebugTimer("Get Event by uniqueid ");

          OTPEvent event = new OTPEvent();
          event.SetEventID(id);
          event.ReadFromDB();
          if (event.InDB())
          {
               result = event;
          }

          dt.ReportTime();

          return(result);
     }


     /**
      * Gets an event from the local database based on its palmid
      */
     public OTPEvent GetEventByPalmID(PalmSyncUser user, RecordID id)
     {
          OTPEvent result = null;

          DebugTimer dt = new DebugTimer("Get Event by palm id ");

          try
          {
               Statement stmt = m_dbConnection.createStatement();
               StringBuffer selectStatement = new StringBuffer();

               // Matches the event linked to this Palm user and record number. For example, user
               // "ann" with userid 3 and record 42 gives the condition username 'ann', userid 3
               // and idnumber 42.
               selectStatement.append("select ev.* from palmsyncstatus ps inner join " + OTPEvent.GetOTPEventTableName() +
                                      " ev on ev.id = ps.itemid where (ps.username = '");
               selectStatement.append(OTPUtils.EncodeCharactersForSQL(user.GetUserName()));
               selectStatement.append("' and ps.userid = ");
               selectStatement.append(Integer.toString(user.GetUserID()));
               selectStatement.append(" and ps.idnumber = ");
               selectStatement.append(Integer.toString(id.getID()));
               selectStatement.append(")");
               if (stmt.execute(selectStatement.toString()))
               {
                    ResultSet rs = stmt.getResultSet();

                    // Only the first joined row is used.
                    if (rs.next())
                    {
                         OTPEvent event = new OTPEvent();
                         event.SetContents(rs);
                         result = event;
                    }

                    rs.close();
                    rs = null;
               }
               else
                    Log("Select event by palm id statement failed", 2);

               stmt.close();
               stmt = null;
          }
          catch (Exception ex)
          {
               ex.printStackTrace();
          }

          dt.ReportTime();

          return(result);
     }


     /**
      * Gets an event from the local database based on its blackberry id
      */
     public OTPEvent GetEventByBBUID(BBSyncUser user, String bbUID)
     {
          OTPEvent result = null;

          DebugTimer dt = new DebugTimer("Get Event by bbuid ");

          try
          {
               Statement stmt = m_dbConnection.createStatement();
               StringBuffer selectStatement = new StringBuffer();

               // All three keys are text and are each encoded before being quoted.
               selectStatement.append("select ev.* from bbsyncinfo bbinfo inner join " + OTPEvent.GetOTPEventTableName() +
                                      " ev on ev.id = bbinfo.itemid where (bbinfo.username = '");
               selectStatement.append(OTPUtils.EncodeCharactersForSQL(user.GetUserName()));
               selectStatement.append("' and bbinfo.bbuserid = '");
               selectStatement.append(OTPUtils.EncodeCharactersForSQL(user.GetBBUserID()));
               selectStatement.append("' and bbinfo.bbitemid = '");
               selectStatement.append(OTPUtils.EncodeCharactersForSQL(bbUID));
               selectStatement.append("')");
               if (stmt.execute(selectStatement.toString()))
               {
                    ResultSet rs = stmt.getResultSet();

                    if (rs.next())
                    {
                         OTPEvent event = new OTPEvent();
                         event.SetContents(rs);
                         result = event;
                    }

                    rs.close();
                    rs = null;
               }
               else
                    Log("Select event by bbitemid statement failed", 2);

               stmt.close();
               stmt = null;
          }
          catch (Exception ex)
          {
               ex.printStackTrace();
          }

          dt.ReportTime();

          return(result);
     }



     /**
      * Gets a contact from the local database based on its unique id
      */
     public OTPContact GetContactByUniqueID(String id)
     {
          OTPContact result = null;

          OTPContact contact = new OTPContact();
          contact.SetID(id);
          contact.ReadFromDB();
          // Returns null when no stored contact has this ID.
          if (contact.InDB())
               result = contact;

          return(result);
     }


     /**
      * Gets a contact from the local database based on their email address
      */
     public OTPContact GetContactByEmail(String email)
     {
          OTPContact result = null;

          try
          {
               Statement stmt = m_dbConnection.createStatement();

               // Only the ID is selected. The full contact is then loaded through its own read, so
               // the result matches a lookup by ID.
               if (stmt.execute("select id from " + OTPContact.GetOTPContactTableName() +
                                " where email = '" + OTPUtils.EncodeCharactersForSQL(email) + "'"))
               {
                    ResultSet rs = stmt.getResultSet();

                    // If several contacts share the e-mail address, only the first row returned is
                    // used.
                    if (rs.next())
                    {
                         String id = rs.getString(1);
                         OTPContact contact = new OTPContact();
                         contact.SetID(id);
                         contact.ReadFromDB();
                         if (contact.InDB())
                              result = contact;
                    }
               }
               else
                    Log("Select contact by email statement failed", 2);

               stmt.close();
               stmt = null;
          }
          catch (Exception ex)
          {
               ex.printStackTrace();
          }

          return(result);
     }



     /**
      * Gets an alarm from the local database based on its server unique id
      */
     public OTPAlarm GetAlarmByUniqueID(String id)
     {
          OTPAlarm result = null;

          OTPAlarm alarm = new OTPAlarm();
          alarm.SetUniqueID(id);
          alarm.ReadFromDB();
          // Returns null when no stored alarm has this ID.
          if (alarm.InDB())
               result = alarm;

          return(result);
     }


     /**
      * Gets an alarm from the local database based on its item's unique id
      */
     public OTPAlarm GetAlarmForUser(String itemID, String user)
     {
          OTPAlarm result = null;

          try
          {
               LockAlarms(false);
               Statement stmt = m_dbConnection.createStatement();

               String testPath = OTPUtils.EncodeCharactersForSQL(user);
               // Alarms whose reconciled flag is 1 are excluded, so a reconciled alarm is never
               // returned here even if it matches the item and user.
               if (stmt.execute("select * from " + OTPAlarm.GetOTPAlarmTableName() +
                                " where alarmedItemID = '" + OTPUtils.EncodeCharactersForSQL(itemID) +
                                "' and alarmFor = '" + testPath + "'" +
                                " and reconciled <> " + 1))
               {
                    ResultSet rs = stmt.getResultSet();

                    if (rs.next())
                    {
                         OTPAlarm alarm = new OTPAlarm();
                         alarm.SetContents(rs);
                         result = alarm;
                    }

                    rs.close();
                    rs = null;
               }
               else
                    Log("Select reminder for user statement failed", 2);

               stmt.close();
               stmt = null;
          }
          catch (Exception ex)
          {
               ex.printStackTrace();
          }
          finally
          {
               UnlockAlarms();
          }

          return(result);
     }


	// ---- members from OTPLocalDB.11.java ----
	//default is for HSQLDB
	  
	public boolean CheckForConflicts(OTPEvent forEvent, boolean checkPermissions, boolean bScheduleAnyway, Vector<EventConflict> conflicts)
	{	boolean result = true;
		
		//collect the attendees whose conflicts must be checked
		boolean doCheck = true;
		Vector<String> dontAllowConflicts = new Vector<String>();
		Enumeration ne = forEvent.GetEventAttendees().elements();
		while (ne.hasMoreElements() && !GetServer().Done())
		{	OTPUser attendee = (OTPUser) ne.nextElement();
			OTPPermissionSlip slip = GetPermissionSlip(attendee.GetName(), forEvent.GetEventModifiedBy().GetName());
			// An attendee is checked unless their slip from the modifier allows conflicts. Even
			// then they are checked if the slip cannot skip the check and bScheduleAnyway is
			// false. With checkPermissions false, every attendee is checked.
			if (!checkPermissions || !slip.AllowConflicts() ||
							(slip.AllowConflicts() && !slip.CanSkipConflictCheck() && !bScheduleAnyway))
				dontAllowConflicts.addElement(attendee.GetPathName());
		}
		// With no attendees to check, the attendee event query is skipped. Linked contact events
		// are still checked below.
		doCheck = (dontAllowConflicts.size() > 0);
		
		DebugTimer ctTimer = new DebugTimer("Conflict Check");
		DateRange rangeToCheck = forEvent.GetEventRange();
		// The range is shrunk by 1 before it is used for the query and the occurrences. Events
		// that only touch at an edge, one ending as the other starts, then do not count as
		// conflicts.
		rangeToCheck.ShrinkRange(1);
		Vector occurances = forEvent.GetEventOccurances(rangeToCheck);
		Vector<OTPEvent> eventsToCheck = new Vector<OTPEvent>();
		if (doCheck && !GetServer().Done())
		{	try
			{	OTPEventIterator e = GetOTPEventIterator(rangeToCheck, dontAllowConflicts, false, false);
				while (e.hasMoreElements() && !GetServer().Done())
				{	OTPEvent event = (OTPEvent) e.nextElement();
					if (!event.GetEventID().equals(forEvent.GetEventID()))
					{	if (!event.DoesRepeat() || event.TimesIntersect(rangeToCheck, false))
							eventsToCheck.add(event);
					}
				}
				e.close();
			}
			catch (Exception e)
			{	Log("Error gathering events for double-book check " + e.toString(), 2);
			}
		}
		
		Enumeration oe = occurances.elements(); 
		while (oe.hasMoreElements() && !GetServer().Done()) 
		{	EventOccurance occurance = (EventOccurance) oe.nextElement(); 

			//do other events conflict with this occurance?
			Enumeration ee = eventsToCheck.elements();
			while (ee.hasMoreElements() && !GetServer().Done()) 
			{	OTPEvent event = (OTPEvent) ee.nextElement(); 
				if (event.TimesIntersect(occurance.GetDateRange(), false))
				{	Vector<OTPUser> namesInCommon = event.GetAttendeesInCommon(dontAllowConflicts);
					Vector conflictingOccurances = event.GetEventOccurances(occurance.GetDateRange());
					Enumeration co = conflictingOccurances.elements(); 
					while (co.hasMoreElements() && !GetServer().Done()) 
					{	result = false;
						EventOccurance conflictingOccurance = (EventOccurance) co.nextElement(); 
						EventConflict conflict = new EventConflict(conflictingOccurance, namesInCommon, event);
						conflicts.addElement(conflict);
					}
				}
			}

			//do events from linked contacts conflict with this occurance?
			Enumeration ce = forEvent.GetContacts().elements();
			while (ce.hasMoreElements() && !GetServer().Done()) 
			{	String contactID = (String) ce.nextElement();
				OTPContact contact = GetContactByUniqueID(contactID);
				if (contact != null)
				{	Enumeration ee1 = contact.GetLinkedEvents().elements();
					while (ee1.hasMoreElements() && !GetServer().Done()) 
					{	String eventID = (String) ee1.nextElement(); 
						if (!eventID.equals(forEvent.GetEventID()))
						{	OTPEvent event = GetEventByUniqueID(eventID);
							if (event != null)
							{	if (event.TimesIntersect(occurance.GetDateRange(), false))
								{	String contactName = contact.GetName();
									// A contact with an empty name is shown by company name.
									if (contactName.length() == 0)
										contactName = contact.GetCompanyName();
									Vector conflictingOccurances = event.GetEventOccurances(occurance.GetDateRange());
									Enumeration co = conflictingOccurances.elements(); 
									while (co.hasMoreElements() && !GetServer().Done()) 
									{	result = false;
										EventOccurance conflictingOccurance = (EventOccurance) co.nextElement(); 
										EventConflict conflict = new EventConflict(conflictingOccurance, contact, event);
										conflicts.addElement(conflict);
									}
								}
							}
						}
					}
				}
			}
		}
		ctTimer.ReportTime();
		
		// A shutdown during the scan can leave the conflict list partial, so false is returned no
		// matter what was found.
		return (GetServer().Done()) ? false : result;
	}


	/**
	 * Stops at the first event that starts after the range ends, which assumes events are sorted
	 * by start time. An unsorted list can miss matches.
	 */
	Vector<OTPEvent> GetEventsForTime(DateRange dtRange, Vector<OTPEvent> events)
	{	Vector<OTPEvent> foundEvents = new Vector<OTPEvent>();
		for (int i = 0; i < events.size() && !GetServer().Done(); i++) 
		{	OTPEvent foundEvent = (OTPEvent) events.elementAt(i);
			if (foundEvent.TimesIntersect(dtRange, false))
				foundEvents.add(foundEvent);
			else if (foundEvent.GetEventStart().getTime() > dtRange.GetEndDate().getTime())
				break;
		}
		return foundEvents;
	}

	  
	public FindOpenTimeResult NextAvailableTime(FindOpenTimeRequest request, Vector<String> nameList)
	{	FindOpenTimeResult result = new FindOpenTimeResult();
		result.availableNames.addAll(nameList);
		
		long startingTime = request.GetStartingTime();
		long endingTime = request.GetEndingTime();
		RecurringInfo recurringInfo = request.GetRecurringInfo();
		TimeZone clientZone = TimeZone.getTimeZone(recurringInfo.m_refTimeZone);
		long notBefore = request.GetNotBefore();
		long notAfter = request.GetNotAfter();
		int dayFilter = request.GetDayFilter();
		boolean bAllNamesRequired = request.AllNamesRequired();
		
		Vector<OTPEvent> events = new Vector<OTPEvent>();
		try
		{	DateRange dtRange = new DateRange(OTPUtils.DateFromClientTime(startingTime), OTPUtils.DateFromClientTime(endingTime));
			OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false, false);
			while (e.hasMoreElements() && !GetServer().Done())
			{	OTPEvent event = (OTPEvent) e.nextElement();
				events.add(event);
			}
			e.close();
		}
		catch (Exception e)
		{	result.foundRange = new DateRange(new Date(0), new Date(0));
			return result;
		}
		boolean bFound = false;
		long curStartTime = OTPUtils.GMTToLocal(startingTime, clientZone);
		long curEndTime = curStartTime + request.GetSecsNeeded();
		long lastEndTime = OTPUtils.GMTToLocal(endingTime, clientZone);
		// Times are in seconds here, so "% 86400" gives the offset into the local day; notBefore
		// and notAfter are compared against that offset. Example: 90000 % 86400 = 3600, one hour
		// after local midnight.
		while (!bFound && curEndTime <= lastEndTime && !GetServer().Done())
		{	if (curEndTime % ((long) 86400) > notAfter)
			{	curStartTime = curStartTime - (curStartTime % ((long) 86400)) + notBefore + ((long) 86400);
				curEndTime = curStartTime + request.GetSecsNeeded();
				if (curEndTime > lastEndTime)
					break;
			}
			if (dayFilter != 0)
			{	boolean bGoodDay = false;
				while (!bGoodDay && curEndTime <= lastEndTime && !GetServer().Done())
				{	DateTimeRec startDate = new DateTimeRec(curStartTime, clientZone);
					DateTimeRec endDate = new DateTimeRec(curEndTime, clientZone);
					// The day-of-week value is shifted by 2 before it is compared with dayFilter.
					// Filter 1 rejects a slot whose start or end lands on 3 or 9, filter 2 accepts
					// only slots that both start and end on 3 or 9, and any other filter needs
					// both ends to equal dayFilter exactly.
					long nStartDayNum = startDate.GetDOW() + 2;
					long nEndDayNum = endDate.GetDOW() + 2;
					if ((dayFilter == 1) && ((nStartDayNum == 3) || (nStartDayNum == 9) || (nEndDayNum == 3) || (nEndDayNum == 9)))
						curStartTime = curStartTime - (curStartTime % ((long) 86400)) + notBefore + ((long) 86400);
					else if ((dayFilter == 2) && (((nStartDayNum != 3) && (nStartDayNum != 9)) || ((nEndDayNum != 3) && (nEndDayNum != 9))))
						curStartTime = curStartTime - (curStartTime % ((long) 86400)) + notBefore + ((long) 86400);
					else if ((dayFilter != 1) && (dayFilter != 2) && ((nStartDayNum != dayFilter) || (nEndDayNum != dayFilter)))
						curStartTime = curStartTime - (curStartTime % ((long) 86400)) + notBefore + ((long) 86400);
					else
						bGoodDay = true;
					if (bGoodDay)
						break;
					curEndTime = curStartTime + request.GetSecsNeeded();
				}
				if ((!bGoodDay) || GetServer().Done())
					break;
			}
			
			DateRange dtRange = new DateRange(OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(curStartTime, clientZone)), OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(curEndTime, clientZone)));
			Vector<OTPEvent> eventList = GetEventsForTime(dtRange, events);
			// When every name is required, the next try is pushed later to the latest blocking end
			// (max). Otherwise it starts at notAfter for the day and is pulled earlier to the
			// earliest blocking end (min), so a smaller group can be tried sooner.
			long nextStartTime = (bAllNamesRequired) ? curStartTime : (curStartTime - (curStartTime % ((long) 86400)) + notAfter);
			
			//for each event, remove any attendent and check the start time
			for (int i = 0; i < eventList.size() && !GetServer().Done(); i++) 
			{	OTPEvent eventToCheck = eventList.elementAt(i);
				long eventEndTime = OTPUtils.GMTToLocal(OTPUtils.IntClientTimeFromDate(eventToCheck.GetEventEnd()), clientZone);
				// Only the time of day of the blocking event's end is kept, set on nextStartTime's
				// day. When every name is required, an end that falls at or before the current
				// start is moved to the next day.
				long endTime = nextStartTime - (nextStartTime % ((long) 86400)) + (eventEndTime % ((long) 86400));
				if (!bAllNamesRequired)
				{	nextStartTime = Math.min(nextStartTime, endTime);
					Vector<OTPUser> removeAttendees = eventToCheck.GetEventAttendees();
					Enumeration<OTPUser> names = removeAttendees.elements();
					while (names.hasMoreElements())
					{	OTPUser user = names.nextElement();
						result.availableNames.removeElement(user.GetPathName());
					}
				}
				else
				{	if (endTime <= curStartTime)
						endTime += 86400L;
					nextStartTime = Math.max(nextStartTime, endTime);
				}
			}
			if (GetServer().Done())
				break;
			
			//if the time is free, check the recurring occurances for conflicts
			if (eventList.size() == 0 || (!bAllNamesRequired && result.availableNames.size() > 0))
			{	if (!recurringInfo.DoesRepeat())
					bFound = true;
				else
				{	Vector<EventConflict> conflicts = new Vector<EventConflict>();
					OTPEvent newEvent = new OTPEvent(OTPUtils.LocalToGMT(curStartTime, clientZone), OTPUtils.LocalToGMT(curEndTime, clientZone), nameList, request.GetRecurringInfo());
					if (!CheckForConflicts(newEvent, false, false, conflicts))
					{	Enumeration<EventConflict> ce = conflicts.elements();
						while (ce.hasMoreElements())
						{	EventConflict conflict = ce.nextElement();
							long eventEndTime = OTPUtils.GMTToLocal(OTPUtils.IntClientTimeFromDate(conflict.GetOccurance().GetEndDate()), clientZone);
							long endTime = nextStartTime - (nextStartTime % ((long) 86400)) + (eventEndTime % ((long) 86400));
							if (bAllNamesRequired)
								nextStartTime = Math.max(nextStartTime, endTime);
							else
							{	nextStartTime = Math.min(nextStartTime, endTime);
								Vector<OTPUser> removeAttendees = conflict.GetNamesInConflict();
								Enumeration<OTPUser> names = removeAttendees.elements();
								while (names.hasMoreElements())
								{	OTPUser user = names.nextElement();
									result.availableNames.removeElement(user.GetPathName());
								}
							}
						}	
						if (!bAllNamesRequired && result.availableNames.size() > 0)
							bFound = true;
					}
					else
						bFound = true;
				}
			}
			if (!bFound)
			{	curStartTime = nextStartTime;
				curEndTime = curStartTime + request.GetSecsNeeded();
				if (!bAllNamesRequired)
					result.availableNames.addAll(nameList);
			}
		}
		if (bFound)
			result.foundRange = new DateRange(OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(curStartTime, clientZone)), OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(curEndTime, clientZone)));
		return result;
	}

	  
	public FindResult FindWebAvailableEvents(WebEventSearchParams searchParams)
	{	FindResult result = new FindResult();
		result.m_foundList = new Vector<>();
		result.m_bLimitExceeded = false;
		StringBuffer queryString = new StringBuffer();
		// Numeric values are put straight into the SQL text. Only ids and longs are added this
		// way.
		queryString.append("select distinct id from otpevents where (webavailable = 1 and ");
		String rngStart = Long.toString(searchParams.m_firstStartingTime);
		String rngEnd = Long.toString(searchParams.m_endingTime);
		queryString.append("(startDate <= " + rngEnd + " and ((howoften = 0 and startDate >= " + rngStart + ") or " +
												"(howoften <> 0 and repeatuntil > " + rngStart + ")))");
		// A label or keyword id of 1 means no filter on that field.
		if (searchParams.labelID != 1)
			queryString.append(" and (label = " + Integer.toString(searchParams.labelID) + ")");
		if (searchParams.keywordID != 1)
			queryString.append(" and (keyword = " + Integer.toString(searchParams.keywordID) + ")");
		queryString.append(" and (deleted = 0))");
		DateRange dateRange = new DateRange(new Date(searchParams.m_firstStartingTime), new Date(searchParams.m_endingTime));
		
		String selectStatement = queryString.toString();
		Vector<OTPEvent> tempList = new Vector<OTPEvent>();
		try
		{	Statement statement = m_dbConnection.createStatement();
			if (statement.execute(selectStatement))
			{	ResultSet resultset = statement.getResultSet();
				while(resultset.next())
				{	OTPEvent event = new OTPEvent();
					event.SetEventID(resultset.getString(1));
					event.ReadFromDB();
					if (!event.InDB())
						continue;
					if (!event.DoesRepeat() || event.TimesIntersect(dateRange, true))
					{	if (!event.ContactLimitMet())
							tempList.add(event);
					}
				}
				resultset.close();
				resultset = null;
			}
			statement.close();
			statement = null;
		} 
		catch(SQLException se)
		{	OTPUtils.Log("SQLException while getting events from database: " + se.toString(), 2);
		}
		catch (Exception ex)
		{	ex.printStackTrace();
		}
		
		//iterate through day date range to get times
		long notBefore = searchParams.m_notBefore;
		long notAfter = searchParams.m_notAfter;
		long firstStartTime = searchParams.m_firstStartingTime;
		long otherStartTime = searchParams.m_startingTime;
		long curStartTime = searchParams.m_firstStartingTime;
		long lastEndTime = searchParams.m_endingTime;
		int nCount = 0;
		int nLimit = OTPServer.GetServer().GetMaxFindResults();
		// The first day searched starts at m_firstStartingTime, but every window is (notAfter -
		// notBefore) wide from m_startingTime. These times are milliseconds, unlike the seconds
		// used in NextAvailableTime.
		long curEndTime = otherStartTime + (notAfter - notBefore);
		while (curEndTime <= lastEndTime && !GetServer().Done())
		{	//get all occurances of all events in day and check
			dateRange = new DateRange(new Date(curStartTime), new Date(curEndTime));
			Enumeration fe = tempList.elements();
			while (fe.hasMoreElements() && (nCount < nLimit) && !GetServer().Done()) 
			{	OTPEvent foundEvent = (OTPEvent) fe.nextElement();
				Vector foundOccurances = foundEvent.GetEventOccurancesStartingWithin(dateRange);
				Enumeration oe = foundOccurances.elements();
				while (oe.hasMoreElements() && (nCount < nLimit) && !GetServer().Done()) 
				{	EventOccurance foundOccurance = (EventOccurance) oe.nextElement();
					OTPEvent newEvent = foundEvent.ChangeEventToOccurance(foundOccurance);
					result.m_foundList.add(newEvent);
					nCount++;
					// Reaching the limit here counts as exceeded, though no result was left out.
					// The outer loop checks nCount too, so it stops as well.
					if (nCount == nLimit)
					{	result.m_bLimitExceeded = true;
						break;
					}
				}
			}	
			// After the first day, the window start snaps to m_startingTime, so later days line up
			// with the end times.
			if (curStartTime == firstStartTime)
				curStartTime = otherStartTime;
			curStartTime += ((long) 86400000);		//24 hours
			curEndTime += ((long) 86400000);		//24 hours
		}	
		return result;	
	}


	public FindResult FindEvents(OTPName searchName, EventSearchParams searchParams, ContactSearchParams contactSearchParams)
	{	FindResult result = new FindResult();
		result.m_foundList = new Vector<>();
		result.m_bLimitExceeded = false;
		StringBuffer queryString = new StringBuffer();
		Vector<String> queryParams = new Vector<String>();
		queryString.append("select distinct ev.id from otpevents ev inner join ");
		// For HSQLDB the attendee filter is a subquery joined in. Otherwise it is a plain join
		// with an IN clause added later, so the order of placeholders changes. queryParams must be
		// filled in the same order as the ? marks appear.
		if (m_bHSQL)
		{	queryString.append("(select distinct eventid from eventattendees where (userid in (");
			Enumeration fe = searchParams.attendeeList.elements();
			while (fe.hasMoreElements())
			{	String name = (String) fe.nextElement();
				queryString.append("?");
				// User ids are upper-cased to match how they are stored for comparison. An empty
				// attendeeList gives "in ()", which the database rejects.
				queryParams.add(name.toUpperCase());
				if (fe.hasMoreElements())
					queryString.append(", ");
			}
			queryString.append("))) ea on ev.id = ea.eventid");
		}
		else
			queryString.append("eventattendees ea on ev.id = ea.eventid");
		if (m_bHSQL && searchParams.checkContacts)
			queryString.append(" inner join linkedeventscontacts le on ev.id = le.eventid");
		String rngStart = Long.toString(searchParams.dateRange.GetStartDate().getTime());
		String rngEnd = Long.toString(searchParams.dateRange.GetEndDate().getTime());
		queryString.append(" where (ev.startDate < " + rngEnd + " and ((ev.howoften = 0 and ev.endDate > " + rngStart + ") or " +
							   "(ev.howoften <> 0 and ev.repeatuntil > " + rngStart + "))");
		if (searchParams.searchString.length() > 0)
		{	String searchString = "%" + searchParams.searchString + "%";
			if (searchParams.checkDescription)
			{	queryString.append(" and (ev.name like ?");
				queryParams.add(searchString);
				if (searchParams.checkAgenda)
				{	queryString.append(" or ev.agenda like ?");
					queryParams.add(searchString);
				}
				if (searchParams.checkCustomFields)
				{	queryString.append(" or ev.custom1 like ?" +
							  		   " or ev.custom2 like ?");
					queryParams.add(searchString);
					queryParams.add(searchString);
				}
				queryString.append(")");
			}
			else if (searchParams.checkAgenda)
			{	queryString.append(" and (ev.agenda like ?");
				queryParams.add(searchString);
				if (searchParams.checkCustomFields)
				{	queryString.append(" or ev.custom1 like ?" +
							  		   " or ev.custom2 like ?");
					queryParams.add(searchString);
					queryParams.add(searchString);
				}
				queryString.append(")");
			}
			else if (searchParams.checkCustomFields)
			{	queryString.append(" and (ev.custom1 like ?" +
			  		               " or ev.custom2 like ?)");
				queryParams.add(searchString);
				queryParams.add(searchString);
			}
		}
		if (searchParams.labelID != 1)
			queryString.append(" and (ev.label = " + Integer.toString(searchParams.labelID) + ")");
		if (searchParams.keywordID != 1)
			queryString.append(" and (ev.keyword = " + Integer.toString(searchParams.keywordID) + ")");
		queryString.append(" and (ev.deleted = 0)");
		if (!m_bHSQL)
		{	queryString.append(" and ea.userid in (");
			Enumeration fe = searchParams.attendeeList.elements();
			while (fe.hasMoreElements())
			{	String name = (String) fe.nextElement();
				queryString.append("?");
				queryParams.add(name.toUpperCase());
				if (fe.hasMoreElements())
					queryString.append(", ");
			}
			queryString.append(")");
		}
		queryString.append(")");
		
		String selectStatement = queryString.toString();
		try
		{	PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
			for (int i = 0; i < queryParams.size(); i++)
				statement.setString(i + 1, queryParams.elementAt(i));
			if (statement.execute())
			{	ResultSet resultset = statement.getResultSet();
				int nCount = 0;
				int nMax = OTPServer.GetServer().GetMaxFindResults();
				while(resultset.next())
				{	OTPEvent event = new OTPEvent();
					event.SetEventID(resultset.getString(1));
					event.ReadFromDB();
					if (!event.InDB())
						continue;
					if (!event.DoesRepeat() || event.TimesIntersect(searchParams.dateRange, false))
					{	if (event.IncludeInFind(searchName, searchParams, contactSearchParams))
						{	nCount++;
							// One match more than nMax is read to detect overflow, and that match
							// is not added.
							if (nCount > nMax)
							{	result.m_bLimitExceeded = true;
								break;
							}
							else
								result.m_foundList.add(event);
						}
					}
				}
				resultset.close();
				resultset = null;
			}
			statement.close();
			statement = null;
		} 
		catch(SQLException se)
		{	OTPUtils.Log("SQLException while getting events from database: " + se.toString(), 2);
		}
		catch (Exception ex)
		{	ex.printStackTrace();
		}
		return result;
	}


	// ---- members from OTPLocalDB.12.java ----


/**
 * Builds one SQL query from the search parameters and returns the matching contact IDs and names.
 * A private contact is returned only when the searcher's permission slip allows viewing private
 * contacts. When bLimit is set, reading stops once more than the server's maximum number of rows
 * has been read, and m_bLimitExceeded is set.
 */
public FindResult FindContacts(OTPName searchName, ContactSearchParams searchParams, boolean bLimit)
{
	FindResult		result = new FindResult();
	result.m_foundList = new Vector();
	result.m_bLimitExceeded = false;

	StringBuffer queryString = new StringBuffer();

	// The "where (" opened here is closed by the "))" appended together with the deleted test at
	// the end. Every clause added in between has to keep the parentheses balanced.
	queryString.append("select id, lastName, firstName, private from " + OTPContact.GetOTPContactTableName() + " where (contactOwner in (");

	Enumeration fe = searchParams.ownerList.elements();
	while (fe.hasMoreElements()) 
	{
		String name = (String) fe.nextElement();
		// Owner names are upper-cased before comparison, so contactOwner is matched against the
		// upper-case form.
		queryString.append("'" + OTPUtils.EncodeCharactersForSQL(name.toUpperCase()) + "'");
		if(fe.hasMoreElements())
			queryString.append (", ");
	}
	queryString.append(")");

	if(searchParams.modifiedbyList.size() > 0)
	{
		queryString.append(" and (modifiedBy in (");
		Enumeration fe1 = searchParams.modifiedbyList.elements();
		while (fe1.hasMoreElements()) 
		{
			String name = (String) fe1.nextElement();
			queryString.append("'" + OTPUtils.EncodeCharactersForSQL(name.toUpperCase()) + "'");
			if(fe1.hasMoreElements())
				queryString.append (", ");
		}
		queryString.append("))");
	}

	if(searchParams.createdbyList.size() > 0)
	{
		queryString.append(" and (createdBy in (");
		Enumeration fe1 = searchParams.createdbyList.elements() ;
		while (fe1.hasMoreElements()) 
		{
			String name = (String) fe1.nextElement();
			queryString.append("'" + OTPUtils.EncodeCharactersForSQL(name.toUpperCase()) + "'");
			if(fe1.hasMoreElements())
				queryString.append (", ");
		}
		queryString.append("))");
	}

	queryString.append(" and (");

	String compareString = "";
	String compareString2 = "";
	// Search text escaped for use inside SQL string literals
	String searchText = OTPUtils.EncodeCharactersForSQL(String.valueOf(searchParams.searchString));
	// Field 22 compares dateInfo as a millisecond count taken from Date.getTime(). Compare index 5
	// is an inclusive range, from searchDate to searchDate2.
	if( searchParams.fieldNum == 22 )
	{	
		switch( searchParams.compareIndex )
		{
		case 0:// =
			compareString = " = ";
			break;
		case 1:// >
			compareString = " > ";
			break;
		case 2:// <
			compareString = " < ";
			break;
		case 3:// >=
			compareString = " >= ";
			break;
		case 4:// <=
			compareString = " <= ";
			break;
		case 5:// -
			compareString = " >= ";
			compareString2 = " <= ";
			break;
		}
		
		queryString.append("dateInfo " + compareString +Long.toString(searchParams.searchDate.getTime()) );
		if( searchParams.compareIndex == 5 )	// -
			queryString.append(" and dateInfo " + compareString2 + Long.toString(searchParams.searchDate2.getTime()));
	}
	else if( searchParams.fieldNum == 26 ) // Number Field
	{
		// For the number field, only "=" is done in SQL. Every other comparison just asks for a
		// non-empty numberField, and the numeric test is done row by row further down.
		switch(searchParams.compareIndex)
		{
		case 0:// =
			compareString = " = '";
			queryString.append("numberField " + compareString + searchText + "'");
			break;
		case 1:// >
		case 2:// <
		case 3:// >=
		case 4:// <=
		case 5:// -
			queryString.append("numberField != ''");
			break;
		}
	}
	else
	{
		String searchString = "";
		// Text searches use the same operator for every column that a field expands to. The "or"
		// joins stay correct only because of the enclosing parentheses.
		switch(searchParams.compareIndex)
		{
		case 0:// contains
			searchString = " like '%" + searchText + "%'";
			break;
		case 1:// is
			searchString = " = '" + searchText + "'";
			break;
		case 2:// is not
			searchString = " != '" + searchText + "'";
			break;
		case 3:// begins with
			searchString = " like '" + searchText + "%'";
			break;
		case 4:// ends with
			searchString = " like '%" + searchText + "'";
			break;
		}

		switch(searchParams.fieldNum)
		{
		case 0:// Any Name
			queryString.append("firstName" + searchString + " or lastName" + searchString);
			break;
		case 1:// Last Name
			queryString.append("lastName" + searchString);
			break;
		case 2:// First Name
			queryString.append("firstName" + searchString);
			break;
		case 3:// Full Name
			queryString.append("firstName" + searchString + " or middleinitial" + searchString + " or lastName" + searchString);
			break;
		case 4:// Title
			queryString.append("title" + searchString);
			break;
		case 5:// Company
			queryString.append("company" + searchString);
			break;
		case 6:// address
			queryString.append("address1" + searchString + " or address2" + searchString);
			break;
		case 7:// city
			queryString.append("city" + searchString);
			break;
		case 8:// State
			queryString.append("state" + searchString);
			break;
		case 9:// Country
			queryString.append("country" + searchString);
			break;
		case 10:// Zipcode
			queryString.append("zipcode" + searchString);
			break;
		case 11:// Address (alt)
			queryString.append("address1alt" + searchString + " or address2alt" + searchString);
			break;
		case 12:// City (alt)
			queryString.append("cityalt" + searchString);
			break;
		case 13:// State (alt)
			queryString.append("statealt" + searchString);
			break;
		case 14:// Country (alt)
			queryString.append("countryalt" + searchString);
			break;
		case 15:// Zip (alt)
			queryString.append("zipcodealt" + searchString);
			break;
		case 16:// Phone (main)
			queryString.append("businessPh" + searchString);
			break;
		case 17:// Phone (home)
			queryString.append("homePh" + searchString);
			break;
		case 18:// Phone (fax)
			queryString.append("fax" + searchString);
			break;
		case 19:// Phone (mobile)
			queryString.append("mobilePh" + searchString);
			break;
		case 20:// Email
			queryString.append("email" + searchString);
			break;
		case 21:// Status
			queryString.append("status" + searchString);
			break;
		case 23:// Notes
			queryString.append("notes" + searchString);
			break;
		case 24:// Web page
			queryString.append("web" + searchString);
			break;
		case 25:// Info
			queryString.append("info" + searchString);
			break;
		case 27:// Text Field 1
			queryString.append("custom1" + searchString);
			break;
		case 28:// Text Field 2
			queryString.append("custom2" + searchString);
			break;
		case 29:// Text Field 3
			queryString.append("custom3" + searchString);
			break;
		case 30:// Text Field 4
			queryString.append("custom4" + searchString);
			break;
		case 31:// Text Field5
			queryString.append("custom5" + searchString);
			break;
		case 32:// Text Field 6
			queryString.append("custom6" + searchString);
			break;
		case 33:// Text Field 7
			queryString.append("custom7" + searchString);
			break;
		case 34:// Text Field 8
			queryString.append("custom8" + searchString);
			break;
		case 35:// Text Field 9
			queryString.append("custom9" + searchString);
			break;
		case 36:// Text Field 10
			queryString.append("custom10" + searchString);
			break;

		}
	}

	queryString.append(")");

	// A category ID of 0 means no category filter.
	if( searchParams.categoryID != 0 )
	{
	    queryString.append(" and (category = " + Integer.toString(searchParams.categoryID) + ")");
	}

	// A compare value of 0 leaves the owner-changed date unfiltered. Values 1 to 5 choose the
	// operator, and the date is compared in milliseconds.
	if( searchParams.ownerChangedDateCompare != 0 )
	{
	    queryString.append(" and (ownerDate");

		switch( searchParams.ownerChangedDateCompare)
		{
		case 1://is on
			queryString.append(" = ");
			break;
		case 2:// is after
			queryString.append(" > ");
			break;
		case 3:// Before
			queryString.append(" < ");
			break;
		case 4:// is on or before
			queryString.append(" <= ");
			break;
		case 5:// is on or after
			queryString.append(" >= ");
			break;
		}
		queryString.append(Long.toString(searchParams.ownerChangedOn.getTime()) + ")");
   	};
 	if( searchParams.createdDateCompare != 0 )
	{
	    queryString.append(" and (createDate");

		switch( searchParams.createdDateCompare)
		{
		case 1://is on
			queryString.append(" = ");
			break;
		case 2:// is after
			queryString.append(" > ");
			break;
		case 3:// Before
			queryString.append(" < ");
			break;
		case 4:// is on or before
			queryString.append(" <= ");
			break;
		case 5:// is on or after
			queryString.append(" >= ");
			break;
		}
		queryString.append(Long.toString(searchParams.createdOn.getTime()) + ")");
   	};
 	if( searchParams.modifiedDateCompare != 0 )
	{
	    queryString.append(" and (lastMod ");

		switch( searchParams.modifiedDateCompare)
		{
		case 1://is on
			queryString.append(" = ");
			break;
		case 2:// is after
			queryString.append(" > ");
			break;
		case 3:// Before
			queryString.append(" < ");
			break;
		case 4:// is on or before
			queryString.append(" <= ");
			break;
		case 5:// is on or after
			queryString.append(" >= ");
			break;
		}
		queryString.append(Long.toString(searchParams.modifiedOn.getTime()) + ")");
   	}
 
	// Deleted contacts are always excluded. This also closes the group opened after "where".
	queryString.append(" and (deleted = 0))");

	String selectStatement = queryString.toString();

	try
	{
		Statement statement = m_dbConnection.createStatement();
		
		if(statement.execute(selectStatement))
		{
			ResultSet	resultset = statement.getResultSet();
			int			nCount = 0;
			int			nMax = OTPServer.GetServer().GetMaxContactFindResults();

			while(resultset.next())
			{	
				// The count includes rows that are later dropped for privacy or by the number
				// test. Because of that, the limit caps rows read, not contacts returned.
				nCount++;
				if( bLimit && nCount > nMax )
				{
					result.m_bLimitExceeded = true;
					break;
				};
				IDNameElement			contact = new IDNameElement();
				contact.m_id = resultset.getString(1);
				contact.m_Lastname = OTPSQLMgr.getString(resultset, 2);
				contact.m_Firstname = OTPSQLMgr.getString(resultset, 3);

				boolean bOK = true;
				//If it is a private contact, check permissions
				if (resultset.getBoolean(4) )		// Private?
				{
					// A private contact that cannot be loaded by its ID is left out rather than
					// shown.
					OTPContact	theContact = GetContactByUniqueID(contact.m_id);
					if (theContact!=null)
					{
						OTPPermissionSlip	slip = GetPermissionSlip(theContact.GetOwnedBy().GetName(), searchName);
						if( ! slip.CanViewPrivateContacts())
							bOK = false;				// Can't view this private contact
					}
					else
						bOK = false;
				}

				if( bOK == true )
				{
		
					if( searchParams.fieldNum == 26 )
					{
						// This is the numeric filter for the number field that the SQL left
						// undone. Compare index 0 was already matched exactly in SQL.
						if( searchParams.compareIndex > 0 )
					    {
							int		num = 0;
							int		num2 = 0;
							int		myNum = 0;
							
							OTPContact	theContact = GetContactByUniqueID(contact.m_id);
							if (theContact!=null)
							{
								String	numString = theContact.GetNumber();
								// An empty number string keeps myNum at 0. The row is then
								// compared as 0 rather than skipped.
								if( numString.length() > 0 )
								{
									try
									{
										myNum = Integer.parseInt(numString);
									}
									catch(NumberFormatException nfe)
									{
										// When the text does not parse as an integer, its digits
										// alone are used. For example, "12-34" becomes 1234. A
										// value with no digits drops the row.
										StringBuffer		tempString = new StringBuffer();

										for(int i=0; i<numString.length(); i++)
										{
											if( Character.isDigit(numString.charAt(i)) )
												tempString.append(numString.charAt(i));
										}
										if(tempString.length()>0)
											myNum = Integer.parseInt(tempString.toString());
										else
											bOK = false;
									}	
								}
							}
							else
								bOK = false;

							if( bOK == true )
							{
								// A search string of the form "a..b" gives the bounds for the
								// range compare. For example, "5..10" sets num to 5 and num2 to
								// 10. Without "..", the whole string is the single bound.
								int	pos = searchParams.searchString.indexOf("..");
							
								if( pos > -1 )
								{
									String	string1 = searchParams.searchString.substring(0, pos);
									String	string2 = searchParams.searchString.substring(pos+2, searchParams.searchString.length());
								
									num = Integer.parseInt(string1);
									num2 = Integer.parseInt(string2);
								}
								else
								{
									if(searchParams.searchString.length() > 0)
										num = Integer.parseInt(searchParams.searchString);
								}

					
								switch( searchParams.compareIndex )
								{
								case 1:// >
									bOK = (myNum > num);
									break;
								case 2:// <
									bOK = (myNum < num);
									break;
								case 3: // >=
									bOK = (myNum >= num);
									break;
								case 4: // <=
									bOK = (myNum <= num);
									break;
								case 5: // -
									bOK = ((myNum >= num) && (myNum <= num2));
									break;
								}
							}
					    }
					}
					if(bOK == true)
						result.m_foundList.add(contact);
				}
			}
			resultset.close();
			resultset = null;
		}
		statement.close();
		statement = null;
    } 
    catch (SQLException se) 
    {
		// SQL failures are logged and the partial result gathered so far is still returned.
		OTPUtils.Log("SQLException while getting contacts from database: " + se.toString(), 2);
	} 
	catch (Exception ex)
    {
		ex.printStackTrace();
    }

	return(result);
}


// Looks up the permission slip stored for exactly this owner and user; null if there is none.
public OTPPermissionSlip FindPermissionSlip(OTPName owner, OTPName user) 
{
	OTPPermissionSlip	result = null;

	try
	{
		Statement stmt = m_dbConnection.createStatement();

      	String		ownerContent = OTPUtils.EncodeCharactersForSQL(owner.toString());
		String		userContent = OTPUtils.EncodeCharactersForSQL(user.toString());
		String 		statementString = new String("select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where permOwner = '" + ownerContent  + "' and permUser = '" + userContent + "'");
				
		if(stmt.execute(statementString))
		{
			ResultSet rs = stmt.getResultSet();
			
			if (rs.next())
			{
				OTPPermissionSlip	testSlip = new OTPPermissionSlip();
				testSlip.SetContents(rs);
				result = testSlip;
			};
			rs.close();
			rs = null;
		}
		else
		{
    		Log("Select permissions by owner and user statement failed", 2);
		}
    	stmt.close();
    	stmt = null;
    } 
    catch (Exception ex)
    {
  		ex.printStackTrace();
    }

	return(result);
}


/**
 * Loads a slip by its unique ID. Returns null when no stored row has that ID.
 */
public OTPPermissionSlip GetPermissionSlip(int uniqueID)
{
	OTPPermissionSlip	result = null;
	OTPPermissionSlip	slip = new OTPPermissionSlip();
	
	slip.SetUniqueID(uniqueID);
	slip.ReadFromDB();
	if(slip.InDB())
		result = slip;
	return(result);
}


/**
 * Never returns null. An explicit slip for this owner and user is used as is. Otherwise a new slip
 * for the pair is built, and its permissions are copied from the first slip found in this order:
 * owner/user's group, owner's group/user, owner's group/user's group, owner/everyone, owner's
 * group/everyone, everyone/user, everyone/user's group, everyone/everyone. If none is found, the
 * default everyone permissions are used.
 */
public OTPPermissionSlip GetPermissionSlip(OTPName ownername, OTPName username)
{
	OTPPermissionSlip	result = null;

	result = FindPermissionSlip(ownername, username );
	if( result == null )
	{
		result = new OTPPermissionSlip(ownername, username);

		OTPPermissionSlip foundSlip = null;
	
		// Group lookups apply only when owner and user are on the same server. Users from another
		// server get guest permissions.
		if( ownername.GetServerName().equals(username.GetServerName() ) )
		{
			OTPUser	user = GetOTPUserMain(username.GetUserName(), username.GetServerName());
			OTPUser owner = GetOTPUserMain(ownername.GetUserName(), ownername.GetServerName() );

			if( user != null )
			{

				if( user.InGroup() )
					foundSlip = FindPermissionSlip(ownername, user.GetGroup() );
			}
	
			if( foundSlip == null )
			{
				if( owner != null )
				{
					if( owner.InGroup() )
						foundSlip = FindPermissionSlip(owner.GetGroup(), username );
				}

				if( foundSlip == null )
				{
					// The group-to-group slip is tried only when both sides exist and are in a
					// group.
					if( user!=null && user.InGroup() && owner != null && owner.InGroup() )
						foundSlip = FindPermissionSlip(owner.GetGroup(), user.GetGroup() );

					if( foundSlip == null )
					{		
						foundSlip = FindPermissionSlip(ownername, m_EveryOneUser );
						if( foundSlip == null )
						{
							if( owner != null )
							{
								if( owner.InGroup() )
								{
									foundSlip = FindPermissionSlip( owner.GetGroup(), m_EveryOneUser );
								}
							}
							if( foundSlip == null )
							{
								foundSlip = FindPermissionSlip(m_EveryOneUser, username );
								if( foundSlip == null )
								{
									if( user != null )
									{
										if( user.InGroup() )
										{
											foundSlip = FindPermissionSlip(m_EveryOneUser, user.GetGroup() );
										}
									}
									if( foundSlip == null )
									{
										foundSlip = FindPermissionSlip(m_EveryOneUser, m_EveryOneUser );
									}

									if( foundSlip == null )
									{
										// This fallback slip is built in memory only, to supply
										// the default permissions.
										foundSlip = new OTPPermissionSlip( m_EveryOneUser, m_EveryOneUser );
										foundSlip.SetPermissions( OTPPermissionSlip.m_DefaultEveryOnePermissions);
									}
								}
							}
						}
					}
				}
			}
			result.SetPermissions(foundSlip.GetPermissions() );
		}
		else
		{
			// User is from different server.
			result.SetPermissions(OTPPermissionSlip.m_DefaultGuestPermissions);
		}
	}
	return(result);
}

/**
 * Writes each occurrence of the attendees' events within the date range to outStream. The format
 * is "Comma Delimited" for 2, "CGI Export" for 3, and any other text gives 1.
 */
public void GetEvents(Date startdate, Date enddate, String attendees, String format, DataOutputStream outStream) throws IOException {

	int evtformat = 1;
	if (format.equals("Comma Delimited")) {
		evtformat = 2;
	}
	if (format.equals("CGI Export")) {
		evtformat = 3;
	}

	String serverName = GetServer().GetServerName();
	Vector	 nameList = new Vector();
			
	// Attendees arrive tab-separated as bare user names. Each one is qualified with this server's
	// name, for example "bob" becomes "bob@" followed by the server name.
	StringTokenizer st = new StringTokenizer(attendees, "\t");
	while(st.hasMoreTokens())
	{
		nameList.addElement(new String(st.nextToken()+"@"+serverName));
	}
           
	DateRange dtRange = new DateRange(startdate, enddate);
                
    try 
    {
		OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false, false);

		// Export stops early when the server reports it is done.
		while(e.hasMoreElements() && !GetServer().Done()) {
			OTPEvent foundEvent = (OTPEvent)e.nextElement();

			// Non-repeating events are always exported. Repeating events are exported only when
			// their times intersect the range.
			if(!foundEvent.DoesRepeat() || foundEvent.TimesIntersect(dtRange, false)) {
						Vector occurances = foundEvent.GetEventOccurances(dtRange);
						Enumeration oe = occurances.elements();
						while(oe.hasMoreElements()) {
							EventOccurance evtOccur = (EventOccurance)oe.nextElement();
							foundEvent.ExportEventData(evtformat, evtOccur, outStream);
						}
			}
		}

		e.close();
	}
	catch(Exception e)
	{
		// Errors are logged and not rethrown, so output may end partway through.
		Log("Error getting events " + e.toString(), 2);
	}
}


/**
 * Same attendee and range handling as the export variant, but returns the iterator for the caller
 * to walk and close. Returns null if the iterator cannot be created.
 */
public OTPEventIterator GetEvents(Date startdate, Date enddate, String attendees, boolean bIncludeDeleted, boolean bMobileSync) throws IOException {

	String serverName = GetServer().GetServerName();
	Vector	 nameList = new Vector();
			
	StringTokenizer st = new StringTokenizer(attendees, "\t");
	while(st.hasMoreTokens())
	{
		nameList.addElement(new String(st.nextToken()+"@"+serverName));
	}
           
	DateRange dtRange = new DateRange(startdate, enddate);
                
    try 
    {
		OTPEventIterator ei = GetOTPEventIterator(dtRange, nameList, bIncludeDeleted, bMobileSync);
		return(ei);
	}
	catch(Exception e)
	{
		Log("Error getting events " + e.toString(), 2);
	}
	return null;
}


	// ---- members from OTPLocalDB.13.java ----

	//////////////////////////////////////////////////////////////////////////////////
	// General methods
	//////////////////////////////////////////////////////////////////////////////////
	public void DeleteEvent( OTPEvent event )
	{
		try
		{
			OTPAlarmIterator alarmiter = GetOTPAlarmIterator(event.GetEventID(), true, true);
			// Stops early when the server is shutting down, which can leave some alarms in place.
			while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done())
				{
					OTPAlarm alarm = (OTPAlarm)alarmiter.nextElement();
					alarm.RemoveFromDB();
				}
			alarmiter.close();
		}
		catch (Exception e)
		{
			Log("Error getting reminders for deleted event " + e.toString(), 2);
		}

		// Events with no Palm or BB sync info are kept only on an OEM connection with a non-empty
		// Custom1; otherwise there is nothing to sync against.
		if (!event.HasPalmSyncStatus() && !event.HasBBSyncInfo())
		{
			if (!OTPServer.GetServer().OEMConnection() || event.GetCustom1().length()==0)
			{// event had no sync info so just delete it right away
				event.RemoveFromDB();
			}
			else
			{// keep event in database so it can be synced
				event.SetDeleteFlag(true);
				// Reconciled 2 marks the record as waiting to be synced, so it stays in the table
				// until then.
				event.SetReconciled((short) 2);								
				event.CommitToDB();
			}
		}
		else
		{// we have sync info, modify the record to show it was deleted
			// so it can be synced with the palm device
			event.SetDeleteFlag(true);
			// The modified stamp is set only here, where a device already holds this record and
			// needs to see a newer change.
			event.Modified();
			event.SetReconciled((short) 2);
			event.CommitToDB();
		}
	}


	/**
	 * Same order as DeleteEvent: alarms first, then the contact is dropped or flagged for Palm
	 * sync.
	 */
	public void DeleteContact( OTPContact contact )
	{
		try
		{
			OTPAlarmIterator alarmiter = GetOTPAlarmIterator(contact.GetID(), false, true);
			while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done())
				{
					OTPAlarm alarm = (OTPAlarm)alarmiter.nextElement();
					alarm.RemoveFromDB();
				}
			alarmiter.close();
		}
		catch (Exception e)
		{
			Log("Error getting reminders for deleted event " + e.toString(), 2);
		}

		if (contact.HasPalmSyncStatus())
		{// we have sync info, modify the record to show it was deleted
		 // so it can be synced with the palm device
			contact.SetDeleteFlag(true);
			contact.Modified();
			contact.CommitToDB();	
		}
		else
		{// no sync info so just delete it right away
			contact.RemoveFromDB();
		}
	}


	/**
	 * Changes the owner only while holding the contact lock; returns false, with no change made,
	 * when someone else holds it.
	 */
	public boolean TransferContact( OTPUser user, OTPUser newOwner, OTPContact contact, String clientID, String clientIP )
	{
		boolean bRet = true;  // assume success until otherwise noted
		LockResult lockResult = OTPServer.GetServer().ContactLockUnlock(contact.GetID(), true, clientID, clientIP);
		// Codes 1 and 2 both mean the lock was obtained; any other code means another client owns
		// it.
		if (lockResult.m_nRetCode == 1 ||
			lockResult.m_nRetCode == 2)
			{
			Date lastModDate = new Date();
	
			contact.SetOwnedBy(newOwner);
			contact.SetOwnerChanged(lastModDate);
			// Sync statuses are cleared and the revision raised so every device treats the contact
			// as changed under its new owner.
			contact.ClearSyncStatuses();
			contact.SetRevision(contact.GetRevision()+1); 
			contact.CommitToDB();
			OTPUtils.Log("Contact transferred: " + contact.GetID() + " by " + user.GetUserName() + " at " + clientIP, 0);	

			lockResult = OTPServer.GetServer().ContactLockUnlock(contact.GetID(), false, clientID, clientIP);
		}
		else
		{// we couldn't lock the contact so don't try and update it
			String ownerName = OTPServer.GetServer().GetConnectedUserName(lockResult.m_sLockOwnerID);
			OTPUtils.Log("Transfer contact " + contact.GetID() + " failed. Contact already locked by " + ownerName + " at " +lockResult.m_sLockOwnerIP , 2);	

			bRet = false;
		}
		return bRet;
	}


 	/**
 	 * Returns the single earliest-due alarm for the user, counting overdue ones too; null when
 	 * nothing matches or the query fails.
 	 */
 	public OTPAlarm GetAlarmDue( DateRange dtRange, String username )
	{
		OTPAlarm alarmDue = null;
		try
		{
			String rngStart = Long.toString(dtRange.GetStartDate().getTime());
			String rngEnd   = Long.toString(dtRange.GetEndDate().getTime());
			// The range bounds are epoch-millisecond numbers put straight into the SQL, so alarms
			// whose next time is before the range start still count as due.
			String selectStatement = "select id from "+OTPAlarm.GetOTPAlarmTableName()+" a inner join alarmemailinfo eai on a.id = eai.alarmid where ((a.nextAlarmTime between "+rngStart+" and "+rngEnd+") or (a.nextAlarmTime < "+rngStart+")) and (a.alarmFor = ?) and a.displayAlarm = 1 and a.reconciled <> "+1+" and (eai.addressee = ? and eai.type = "+1+")";
			PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
			statement.setString(1, username);
			statement.setString(2, username);
			if (statement.execute())
			{
				ResultSet rs = statement.getResultSet();
				while( rs.next() ) 
					{
						OTPAlarm alarm = new OTPAlarm();
						alarm.SetUniqueID(OTPSQLMgr.getString(rs,1));
						// Each id is re-read as a full object and kept only if it still exists,
						// which skips rows removed while the result set is being walked.
						alarm.ReadFromDB();
						if (alarm.InDB())
						{
							// Keeps the smallest next alarm time, so with times 500 and 300 the
							// 300 alarm wins; on a tie the first one read stays.
							if (alarmDue == null)
								alarmDue = alarm;
							else if (alarmDue.GetNextAlarmTime().getTime() > alarm.GetNextAlarmTime().getTime())
								alarmDue = alarm;
						}
					}
				rs.close();
				rs = null;
			}
				
			statement.close();
			statement = null;
		}
		catch(Exception e)
		{
			Log("Exception in GetAlarmDue"+e,2);
		}
		return alarmDue;
	}


	/**
	 * Returns the first message whose recipient list holds the username as a whole entry, or null
	 * when there is none.
	 */
	public OTPUserMessage GetNextNotification(
		String username)
	{
		OTPUserMessage nextMessage = null;	
		OTPUserMessage noteMsg;
		boolean msgFound = false;

		// The encoded name is wrapped in parentheses so the search matches a full bracketed entry
		// rather than part of a longer name.
		String searchStr = new String("("+OTPUtils.EncodeForNotification(username)+")");
		try
		{
			OTPUserMessageIterator e = GetOTPUserMessageIterator(searchStr);
			// The loop also stops when the server reports Done, so a shutdown can return null even
			// if a match exists further on.
			while (e.hasMoreElements() && !msgFound && !GetServer().Done())
			{
				noteMsg = (OTPUserMessage)e.nextElement();
				String recipients = new String(noteMsg.GetRecipients());
				int searchStart = recipients.indexOf(searchStr);
				if (searchStart >= 0)
				{// Found username as a recipient
					// lc is the index just past the match; with "(bob)" found at 4 it is 9, which
					// must be the end of the list or a comma.
					int lc = searchStart+searchStr.length();
					// verify that name is exact - no other chars before or after
					if ( (lc >= recipients.length() || recipients.charAt(lc) == ',')
						&&
						(searchStart == 0 || recipients.charAt(searchStart-1)== ','))
					{
						msgFound = true;
						nextMessage = noteMsg;
					}
				}
			}
			e.close();
		}
		catch (Exception e)
			{
			Log("Error getting notifications "+e.toString(), 2);
		}
			
		return nextMessage;
	}


	/**
	 * Hides the user instead of deleting the row, takes it out of its group, then removes the
	 * slips where it is the permitted user.
	 */
	public void DeleteUserName( String userName, String serverName)
	{
		OTPUser aUser;
		aUser = GetOTPUser(userName,serverName);
			
		// Throws if the user does not exist, since the lookup result is used without a check.
		aUser.SetVisible(false);	
		if (aUser.InGroup()) 
			{// first remove the user from our group list
				OTPUser oldGroup = GetOTPUser(aUser.GetGroupName(),aUser.GetGroup().GetServerName());
				if (oldGroup!=null)
				{
					oldGroup.RemoveFromGroup(aUser);
					oldGroup.Revised();
					oldGroup.CommitToDB();
				}
			}
		aUser.SetGroupName(null);
		aUser.RemoveListsFromDB();
		aUser.CommitToDB();
		
		// now clean out our permission list
		try
		{
			String selectStatement = "select * from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permUser = ?";
			PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
			statement.setString(1, OTPUtils.EncodeCharactersForSQL(aUser.GetPathName()));
			if (statement.execute())
			{
				ResultSet rs = statement.getResultSet();
				while( rs.next() ) 
					{
						OTPPermissionSlip slip = new OTPPermissionSlip();
						slip.SetContents(rs);
						slip.RemoveFromDB();
					}
				rs.close();
				rs = null;
			}				
			statement.close();
			statement = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		GetServer().NamesChanged();
		Log("Deleted user " + userName, 0);
	}


	/**
	 * Returns 0 when a rename is refused because the target name is visible or the current user is
	 * missing, 1 for a normal edit, 2 for a rename, 3 when the user to edit is missing.
	 */
	public int ChangeUserName( String currname,  String name,  String servername,  String userType,
		 String userGroup,  String userMail,  String userNotes, boolean exportEvents, 
		boolean bBCCMe, String password, boolean bDisplayInfo)
		{
		int nRet = 0;
		// Names differing only in case count as a plain edit, so changing the case alone never
		// creates a new user.
		if (!currname.equalsIgnoreCase(name))
		{	// this is actually a name change AND it's a rename
			OTPUser currentUser = GetOTPUser(currname,servername);
			if (currentUser != null)
			{
				OTPUser newUser = GetOTPUser(name,servername);
				if (newUser == null)
				{
					newUser = CreateOTPUser(name,servername);
				}
				else if (!newUser.IsVisible())
				{
					newUser.SetVisible(true); // must reset this because it was deleted before
					newUser.Revised();
				}
				else
				{
					newUser = null;
				}

				if (newUser != null)
				{
					newUser.SetUserData(name,servername, userType, userMail, userNotes, bBCCMe, bDisplayInfo);
					newUser.SetPassword(password);

					if (!userGroup.equals("None"))
					{// in a group
						OTPUser group = GetOTPUser(userGroup,servername);
						if (group != null)
						{
							newUser.SetGroupName(group.GetName());
							if (!userGroup.equals(currentUser.GetGroupName()))
							{// group has changed!
								group.AddToGroup(newUser);	// add to new group
						
								//	  remove old group if set
								OTPUser oldGroup = GetOTPUser(currentUser.GetGroup());
								if (oldGroup!=null)
								{
									oldGroup.RemoveFromGroup(currentUser);
									oldGroup.Revised();
									oldGroup.CommitToDB();
								}
								group.Revised();
								group.CommitToDB();
							
						
								// Remove any permissions slips which are no longer valid 
								try
								{
									String ownerContent = OTPUtils.EncodeCharactersForSQL(currentUser.GetPathName());
									// Changing group clears every slip naming this path as owner
									// or user, except those where the owner is also the user.
									String deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permOwner = '"+ownerContent+"' and permOwner != permUser";
									Statement statement = m_dbConnection.createStatement();
									statement.execute(deleteStatement);
									deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permUser = '"+ownerContent+"' and permOwner != permUser";
									statement.execute(deleteStatement);			
									
									statement.close();
									statement = null;
								}
								catch(Exception e)
								{
									Log("Exception during user changes: "+e.toString(), 2);
									Log("Unable to remove invalid slips from database, please contact "+OTPServer.GetServer().fAppName+" technical support.",2);
								}						
							}
						}
					}
					newUser.SetExportEvents(exportEvents);
					// The old user is not hidden here; it stays in place next to the new record
					// that takes over its prefs.
					newUser.CopyUserPrefs(currentUser);
					newUser.CopyPubPrefs(currentUser);	
					newUser.CommitToDB();
					nRet = 2;
				}
			}
		}
		else
		{// just a normal edit - no renames
			OTPUser user = GetOTPUser(currname,servername);
			if (user != null)
			{
				user.SetUserData(name,servername, userType, userMail, userNotes, bBCCMe, bDisplayInfo);
				user.SetPassword(password);
				if (!userGroup.equals("None"))
				{
					OTPUser newGroup = GetOTPUser(userGroup,servername);
					if (newGroup != null)
					{
						if (user.InGroup())
						{
							if (!user.GetGroup().SameName(newGroup.GetName()))
							{// group has changed! remove this guy from old group and add to new
								newGroup.AddToGroup(user);	// add to new group
						
								//	  remove old group if set
								OTPUser oldGroup = GetOTPUser(user.GetGroup());
								if (oldGroup!=null)
								{
									oldGroup.RemoveFromGroup(user);
									oldGroup.Revised();
									oldGroup.CommitToDB();
								}
										
								user.SetGroupName(newGroup.GetName());
								newGroup.Revised();
								newGroup.CommitToDB();
						
								// Remove any permissions slips which are no longer valid 
								try
								{
									String ownerContent = OTPUtils.EncodeCharactersForSQL(user.GetPathName());
									String deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permOwner = '"+ownerContent+"' and permOwner != permUser";
									Statement statement = m_dbConnection.createStatement();
									statement.execute(deleteStatement);
									deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permUser = '"+ownerContent+"' and permOwner != permUser";
									statement.execute(deleteStatement);	

									statement.close();
									statement = null;
								}
								catch(Exception e)
								{
									Log("Exception during user changes: "+e.toString(), 2);
									Log("Unable to remove invalid slips from database, please contact "+OTPServer.GetServer().fAppName+" technical support.",2);
								}								
							}
						}
						else
						{// new membership
							newGroup.AddToGroup(user);
							user.SetGroupName(newGroup.GetName());
							newGroup.Revised();
							newGroup.CommitToDB();

							// Remove any permissions slips which are no longer valid 
							try
							{
								String ownerContent = OTPUtils.EncodeCharactersForSQL(user.GetPathName());
								String deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permOwner = '"+ownerContent+"' and permOwner != permUser";
								Statement statement = m_dbConnection.createStatement();
								statement.execute(deleteStatement);
								deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permUser = '"+ownerContent+"' and permOwner != permUser";
								statement.execute(deleteStatement);	

								statement.close();
								statement = null;
							}
							catch(Exception e)
							{
								Log("Exception during user changes: "+e.toString(), 2);
								Log("Unable to remove invalid slips from database, please contact "+OTPServer.GetServer().fAppName+" technical support.",2);
							}
						}
					}						
				}
				else
				{// No group
					if (user.InGroup())
					{// otherwise this is a no op
						OTPUser oldGroup = GetOTPUser(user.GetGroupName(),user.GetGroup().GetServerName());
						if (oldGroup!=null)
						{
							oldGroup.RemoveFromGroup(user);
							oldGroup.Revised();
							oldGroup.CommitToDB();
						}
						user.SetGroupName(null);
					}
				}
				
				user.SetExportEvents(exportEvents);
				user.Revised();
				user.CommitToDB();
				GetServer().NamesChanged();
				if (nRet == 0)
					{
						OTPUtils.Log("User "+currname+" updated", 0);
						nRet = 1;
					}
			}
			else
			{
				nRet = 3;
			}
		}
		return nRet;
	}


	/**
	 * Adds a user or brings back a hidden one; returns 0 and changes nothing when a visible user
	 * already has the name.
	 */
	public int SetNameData( String name,  String servername,  String userType,  String userGroup, 
		 String userMail,  String userNotes, boolean bBCCMe, String password, boolean bDisplayInfo)
	{
		int nRet = 1; // success
		OTPUser user = GetOTPUser(name,servername);
		if (user == null)
		{
			user = CreateOTPUser(name,servername);
		}
		else if (!user.IsVisible())
		{// this user was previously deleted - bring him back to life
			user.SetVisible(true);
			user.Revised();
		}
		else
		{// Error this name already exists 
			nRet = 0;
		}
			
		if (nRet == 1)
		{
			user.SetUserData(name,servername,userType,userMail,userNotes, bBCCMe, bDisplayInfo);
			user.SetPassword(password);
				
			// The literal "None" means no group; a group name that is not found leaves the user
			// with no group change.
			if (!userGroup.equals("None"))
			{// join the requested group if it exists
				OTPUser group = GetOTPUser(userGroup,servername);
				if (group != null) 
				{
					group.AddToGroup(user);
					user.SetGroupName(group.GetName());
					group.Revised();
					group.CommitToDB();
				}
			}
			else
			{
				user.SetGroupName(null);
			}
			user.CommitToDB();
			GetServer().NamesChanged();
		}
		return nRet;
	}


	/**
	 * Pushing prefs from a group copies them to each member; pushing from the everyone user copies
	 * them to every user.
	 */
	public boolean ChangeUserPrefs( OTPUser changedUser )
	{
		Log("Web client preferences changed for " + changedUser.GetUserName(), 0);
		// change user prefs for all AND everyone
		if (changedUser.IsGroup())
			{
				Enumeration ge = changedUser.GetGroupList().elements();
				while (ge.hasMoreElements())
				{
					OTPUser groupUser = (OTPUser)ge.nextElement();
					groupUser.CopyUserPrefs(changedUser);
					Vector<String> nameslist = groupUser.GetUserPrefs().GetNamesInView();
					nameslist.removeAllElements();
					nameslist.addAll(changedUser.GetUserPrefs().GetNamesInView());
					// A member must always see someone, so an empty view list falls back to the
					// member's own name.
					if (nameslist.size() == 0)
						nameslist.add(groupUser.GetUserName());
					
					groupUser.Revised();
					groupUser.CommitToDB();
				}
			}

		if (changedUser.GetName().SameName(m_EveryOneUser))
			{
				try
				{
					OTPUserIterator ue = GetOTPAllUserIterator(false, true);
					while (ue.hasMoreElements())
							{
								OTPUser user = (OTPUser)ue.nextElement();
								if (user!=null)
								{
									user.CopyUserPrefs(changedUser);
									Vector<String> nameslist = user.GetUserPrefs().GetNamesInView();			
									nameslist.removeAllElements();
									nameslist.addAll(changedUser.GetUserPrefs().GetNamesInView());
									// Every user keeps its own name in view, even if the everyone
									// list leaves it out.
									if (!nameslist.contains(user.GetUserName()))
										nameslist.add(user.GetUserName());
							
									user.Revised();
									user.CommitToDB();
								}
							}
					ue.close();
					// Returns true even when the iteration fails; the error is only logged.
					return true;
				}
				catch (Exception e)
				{
					Log("Error changing user prefs "+e.toString(), 2);
				}
			}
		else
		{
			changedUser.Revised();
			changedUser.CommitToDB();				
		}
		return true;
	}


	/**
	 * Hides the group and clears its member list, but leaves the members' own group names as they
	 * are.
	 */
	public void DeleteGroupName( String userName, String serverName)
	{
		OTPUser aUser;
		aUser = GetOTPUser(userName,serverName);
					
		aUser.SetVisible(false);
		aUser.CommitToDB();
		aUser.RemoveListsFromDB();
		// clear the group's member list
		aUser.ClearGroup();
		GetServer().NamesChanged();
		Log("Group: " + userName + " deleted", 0);
	}


	/**
	 * Same return codes as ChangeUserName; a rename works only when the new name is fully unused,
	 * not for a hidden one.
	 */
	public int ChangeGroupName( String currname,  String name,  String servername,  String userNotes)
		{
		int nRet = 0;
		if (!currname.equals(name))
		{	// this is actually a name change AND it's a rename
			OTPUser currentUser = GetOTPUser(currname,servername);
			if (currentUser != null)
			{
				OTPUser newUser = GetOTPUser(name,servername);
				if (newUser == null)
				{// this is the only valid case we handle here
					newUser = CreateOTPUser(name,servername);
					newUser.SetUserData(name,servername,"Group", "", userNotes, false, false);

					// carry over the group's members
					newUser.SetGroupList(currentUser.GetGroupList());
					newUser.CommitToDB();
					nRet = 2;
				}
			}
		}
		else
		{// just a normal edit - no renames
			OTPUser user = GetOTPUser(currname,servername);
			if (user != null)
			{
				user.SetUserData(name,servername,"Group", "", userNotes, false, false);
				user.Revised();
				user.CommitToDB();
				GetServer().NamesChanged();
				nRet = 1;
				OTPUtils.Log("Group "+currname+" updated", 0);
			}
			else
			{
				nRet = 3;
			}
		}
		return nRet;
	}


	/**
	 * Returns false when a visible user or group already has the name; a hidden one is brought
	 * back.
	 */
	public boolean SetGroupData( String name,  String servername,  String userNotes)
	{
		boolean bAdded = true;
		OTPUser user = GetOTPUser(name,servername);
		if (user == null)
		{
			user = CreateOTPUser(name,servername);
		}
		else if (!user.IsVisible())
		{// this user was previously deleted - bring him back to life
			user.SetVisible(true);
			user.Revised();
		}
		else
			bAdded = false;		// name must remain unique

		if (bAdded)
		{ 
			user.SetUserData(name,servername,"Group", "", userNotes, false, false);
			
			// Initialize names in view lists
			user.GetUserPrefs().SetNamesInView(new Vector<>());
			user.GetUserPrefs().SetNamesInContactView(new Vector<>());
						
			user.CommitToDB();
			GetServer().NamesChanged();
		}
		return bAdded;
	}


	// ---- members from OTPLocalDB.14.java ----


	/**
	 * Renames a user or group everywhere it is referenced. Each of the four passes has its own try
	 * block, so a failure in one is logged and recorded in bErrors while the others still run.
	 */
	public void ApplyNameChange(OTPUser oldName, OTPUser newName) {
		SetBusy(4);
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/namechangeprocess.html");
		Log("Changing " + (oldName.IsGroup() ? "group" : "user") + " name from " + oldName.GetUserName() + " to " +
				newName.GetUserName(), 0);
		boolean bErrors = false;
		// Go through events and change the name to match.

		try {
			OTPEventIterator ee = new OTPEventIterator(this, oldName, false);

			while (ee.hasMoreElements()) {
				OTPEvent event = (OTPEvent) ee.nextElement();

				if (event != null && event.UserNameChanged(oldName, newName)) {
					event.CommitToDB();
				}
			}

			ee.close();
		} catch (Exception ex) {
			OTPUtils.Log("Error while changing " + (oldName.IsGroup() ? "group" : "user") + " name in events: " + ex,
					2);
			bErrors = true;
		}

		// Go through contacts and change owning pathName to match.

		Vector<String> owners = new Vector<String>();
		owners.add(oldName.GetPathName());

		try {
			OTPContactIterator ce = new OTPContactIterator(this, owners, 0, false);

			while (ce.hasMoreElements()) {
				OTPContact contact = (OTPContact) ce.nextElement();

				if (contact != null && contact.UserNameChanged(oldName, newName)) {
					contact.CommitToDB();
				}
			}

			ce.close();
		} catch (Exception ex) {
			OTPUtils.Log("Error while changing " + (oldName.IsGroup() ? "group" : "user") + " name in contacts: " + ex,
					2);
			bErrors = true;
		}

		// Go through users and change view names to match.

		try {
			OTPUserIterator ue = GetOTPAllUserIterator(false, true);

			while (ue.hasMoreElements()) {
				OTPUser user = (OTPUser) ue.nextElement();

				if (user != null && user.UserNameChanged(oldName, newName)) {
					user.CommitToDB();
				}
			}

			ue.close();
		} catch (Exception ex) {
			OTPUtils.Log("Error while changing " + (oldName.IsGroup() ? "group" : "user") + " name in users: " + ex,
					2);
			bErrors = true;
		}

		// Go through permission slips and change users and owners to match.

		try {
			OTPPermissionSlipIterator es = GetOTPPermissionSlipIterator();

			while (es.hasMoreElements()) {
				OTPPermissionSlip slip = (OTPPermissionSlip) es.nextElement();

				// Slips are matched by GetName() rather than by the user objects the other passes
				// use.
				if (slip != null && slip.UserNameChanged(oldName.GetName(), newName.GetName())) {
					slip.CommitToDB();
				}
			}

			es.close();
		} catch (Exception ex) {
			OTPUtils.Log("Error while changing " + (oldName.IsGroup() ? "group" : "user") + " name in permissions: " + ex,
					2);
			bErrors = true;
		}

		// The old record is removed only when the user name really changes; a change of case alone
		// keeps it, since the comparison ignores case.
		if (oldName.GetUserName().equalsIgnoreCase(newName.GetUserName()) == false) // only remove if its a new name
		{
			// Removal happens after all four passes so that events, contacts, users and slips have
			// already been repointed to the new name, even if one of the passes failed and set
			// bErrors.
			oldName.RemoveFromDB(); // remove the old user (references were changed above)
		}

		GetServer().NamesChanged();

		if (bErrors) {
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/namechangenotcomplete.html");
		} else {
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/namechangecomplete.html");
		}

		ClearBusy();
	}


	/**
	 * Rewrites the time zone on the user's events and contacts. Each changed item is marked
	 * modified and its revision is raised by one before it is stored, e.g. revision 3 becomes 4.
	 */
	public void ApplyTimeZoneChange(OTPUser name, String newZone) {
		SetBusy(6);
		GetServer().Log(
				"Changing " + name.GetUserName() + " to " + newZone + " time zone.", 0);
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/timezonechangeprocess.html");
		boolean bErrors = false;
		try {
			OTPEventIterator ee = new OTPEventIterator(this, name, true);

			while (ee.hasMoreElements()) {
				OTPEvent event = (OTPEvent) ee.nextElement();

				if (event != null && event.UserTimeZoneChanged(name, newZone)) {
					event.Modified();
					event.SetRevision(event.GetRevision()+1);
					event.CommitToDB();
				}
			}

			ee.close();
		} catch (Exception ex) {
			OTPUtils.Log("Error while changing user time zone in events: " + ex, 2);
			bErrors = true;
		}

		Vector<String> owners = new Vector<String>();
		owners.add(name.GetPathName());

		try {
			OTPContactIterator ce = new OTPContactIterator(this, owners, 0, false);

			while (ce.hasMoreElements()) {
				OTPContact contact = (OTPContact) ce.nextElement();

				if (contact != null && contact.UserTimeZoneChanged(name, newZone)) {
					contact.Modified();
					contact.SetRevision(contact.GetRevision()+1);
					contact.CommitToDB();
				}
			}

			ce.close();
		} catch (Exception ex) {
			OTPUtils.Log("Error while changing user time zone in contacts: " + ex, 2);
			bErrors = true;
		}

		GetServer().EventsChanged();
		GetServer().ContactsChanged();
		if (bErrors) {
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/timezonechangenotcomplete.html");
		} else {
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/timezonechangecomplete.html");
		}
		ClearBusy();
	}


	/**
	 * Applies the sharing in sharinginfo to the slip stored for the same owner and user. It then
	 * deletes slips the change makes invalid and strips names from views that are no longer
	 * permitted. There are four cases: the owner is Everyone, the user is Everyone, both are, or
	 * neither is.
	 */
	public void SetPermissionSlip(OTPPermissionSlip sharinginfo) {
		// We want to make sure we got a valid object to work with.

		OTPPermissionSlip existingSlip = GetPermissionSlip(sharinginfo.m_Owner, sharinginfo.m_User);

		Log("Set sharing for " + sharinginfo.toString(), 0);
		existingSlip.SetPermissions(sharinginfo.GetPermissions()); // set to our new permissions

		// Now we deal with users who have needed permissions removed from their view lists

		boolean bOwnerEveryone = sharinginfo.m_Owner.SameName(m_EveryOneUser);
		boolean bAccessEveryone = sharinginfo.m_User.SameName(m_EveryOneUser);

		// When both owner and user are Everyone, every slip in the table is deleted and the other
		// names are cleared from all users' views.
		if (bAccessEveryone && bOwnerEveryone) {
			try {
				// First, we clear out all slips.

				String deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName();

				Statement statement = m_dbConnection.createStatement();

				statement.execute(deleteStatement);
				statement.close();
				statement = null;

				if (sharinginfo.CanViewSchedule() == false || sharinginfo.CanViewContacts() == false) {
					OTPUserIterator allusers = GetOTPUserIterator(false, false);

					// These loops stop early once the server reports Done(), which leaves the rest
					// of the users unchanged.
					while (allusers.hasMoreElements() && !GetServer().Done()) {
						OTPUser user = (OTPUser) allusers.nextElement();
						if (sharinginfo.CanViewSchedule() == false) {
							user.RemoveOtherNamesInView();
							user.CommitToDB();
						}
						if (sharinginfo.CanViewContacts() == false) {
							user.RemoveOtherNamesInContactView();
							user.CommitToDB();
						}
					}

					allusers.close();
				}
			} catch (Exception e) {
				Log("Exception during permission changes: " + e.toString(), 2);
				Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName +
						" technical support.", 2);
			}
		} else if (bAccessEveryone) {
			try {
				// Every name is passed through EncodeCharactersForSQL before it is placed inside
				// quotes in a statement.
				String ownerContent = OTPUtils.EncodeCharactersForSQL(sharinginfo.m_Owner.toString());

				// First, we clear out all slips for this owner.

				String deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
						" where permOwner = '" + ownerContent + "'";

				Statement statement = m_dbConnection.createStatement();

				statement.execute(deleteStatement);

				// Check to see if the owner is a group

				OTPUser owner = GetOTPUser(sharinginfo.m_Owner.GetUserName(), sharinginfo.m_Owner.GetServerName());

				// For a group owner, slips owned by each member are deleted as well, and each
				// member's name is removed from all other users' views.
				if (owner.IsGroup()) {
					Enumeration ge = owner.GetGroupList().elements();
					while (ge.hasMoreElements()) {
						OTPUser owner2 = (OTPUser) ge.nextElement();
						ownerContent = OTPUtils.EncodeCharactersForSQL(owner2.GetPathName());
						deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
								" where permOwner = '" + ownerContent + "'";
						statement.execute(deleteStatement);
					}

					if (sharinginfo.CanViewSchedule() == false || sharinginfo.CanViewContacts() == false) {
						OTPUserIterator allusers = GetOTPUserIterator(false, false);

						while (allusers.hasMoreElements() && !GetServer().Done()) {
							OTPUser user = (OTPUser) allusers.nextElement();
							// Remove each group member from each user's view and contact view
							Enumeration ge1 = owner.GetGroupList().elements();
							while (ge1.hasMoreElements()) {
								OTPUser owner2 = (OTPUser) ge1.nextElement();
								if (!owner2.SameUser(user)) {
									if (sharinginfo.CanViewSchedule() == false) {
										user.GetUserPrefs().RemoveNameFromView(owner2.GetUserName());
									}
									if (sharinginfo.CanViewContacts() == false) {
										user.GetUserPrefs().RemoveNameFromContactView(owner2.GetUserName());
									}
								}
							}
							// One commit per user covers both the schedule and contact view
							// changes made for all group members.
							user.CommitToDB(); // save whichever type of changes were made to the views
						}

						allusers.close();
					}
				} else {
					// If the owner is part of a group, give the owner slips matching the group's

					if (owner.InGroup()) {
						// A member owner receives one new slip for each slip the group owns,
						// carrying the new permissions instead of the group's.
						OTPUser group = GetOTPUser(owner.GetGroupName(), sharinginfo.m_Owner.GetServerName());

						if (group != null) {
							OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this, group.GetName());

							while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done()) {
								OTPPermissionSlip userSlip = (OTPPermissionSlip) userPerms.nextElement();
								OTPPermissionSlip newSlip = new OTPPermissionSlip(owner.GetName(), userSlip.GetSlipUser());
								newSlip.SetPermissions(sharinginfo.GetPermissions());
								newSlip.CommitToDB();
							}
							userPerms.close();
						}
					}

					if (sharinginfo.CanViewSchedule() == false || sharinginfo.CanViewContacts() == false) {
						// Remove the owner's name from every other user's views.

						OTPUserIterator allusers = GetOTPUserIterator(false, false);

						while (allusers.hasMoreElements() && !GetServer().Done()) {
							OTPUser user = (OTPUser) allusers.nextElement();
							// The owner's own views are left unchanged.
							if (!owner.SameUser(user)) {
								if (sharinginfo.CanViewSchedule() == false) {
									user.GetUserPrefs().RemoveNameFromView(owner.GetUserName());
									user.CommitToDB();
								}
								if (sharinginfo.CanViewContacts() == false) {
									user.GetUserPrefs().RemoveNameFromContactView(owner.GetUserName());
									user.CommitToDB();
								}
							}
						}

						allusers.close();
					}
				}

				statement.close();
				statement = null;
			} catch (Exception e) {
				Log("Exception during permission changes: " + e.toString(), 2);
				Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName +
						" technical support.", 2);
			}
		} else if (bOwnerEveryone) {
			try {
				String userContent = OTPUtils.EncodeCharactersForSQL(sharinginfo.m_User.toString());
				// First, we clear out all slips for this user.

				String deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
						" where permUser = '" + userContent + "'";

				Statement statement = m_dbConnection.createStatement();

				statement.execute(deleteStatement);

				// Check to see if the user is a group

				OTPUser user = GetOTPUser(sharinginfo.m_User.GetUserName(), sharinginfo.m_User.GetServerName());

				// For a group user, each member's slips are deleted and the member's views are
				// cleared, then the group's own views are cleared too.
				if (user.IsGroup()) {
					// Remove slips and view names for everyone in the group.

					Enumeration ge = user.GetGroupList().elements();
					while (ge.hasMoreElements()) {
						OTPUser user2 = (OTPUser) ge.nextElement();
						userContent = OTPUtils.EncodeCharactersForSQL(user2.GetPathName());
						deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
								" where permUser = '" + userContent + "'";
						statement.execute(deleteStatement);
						if (sharinginfo.CanViewSchedule() == false) {
							user2.RemoveOtherNamesInView();
							user2.CommitToDB();
						}
						if (sharinginfo.CanViewContacts() == false) {
							user2.RemoveOtherNamesInContactView();
							user2.CommitToDB();
						}
					}
					// Remove view names for the group itself
					if (sharinginfo.CanViewSchedule() == false) {
						user.RemoveOtherNamesInView();
						user.CommitToDB();
					}
					if (sharinginfo.CanViewContacts() == false) {
						user.RemoveOtherNamesInContactView();
						user.CommitToDB();
					}
				} else {
					// Remove view and contact view if we're not allowed to view this user.
					if (sharinginfo.CanViewSchedule() == false) {
						user.RemoveOtherNamesInView();
						user.CommitToDB();
					}
					if (sharinginfo.CanViewContacts() == false) {
						user.RemoveOtherNamesInContactView();
						user.CommitToDB();
					}

					if (user.InGroup()) {
						OTPUser group = GetOTPUser(user.GetGroupName(), sharinginfo.m_User.GetServerName());

						if (group != null) {
							// Give this user slips matching the group's

							OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this, group.GetName());

							while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done()) {
								OTPPermissionSlip userSlip = (OTPPermissionSlip) userPerms.nextElement();
								OTPPermissionSlip newSlip = new OTPPermissionSlip(userSlip.GetSlipOwner(), user.GetName());
								newSlip.SetPermissions(sharinginfo.GetPermissions());
								newSlip.CommitToDB();
							}

							userPerms.close();
						}
					}
				}

				statement.close();
				statement = null;
				// Slips owned by Everyone on the owner's server are copied to this user with the
				// new permissions.
				OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this, new OTPName("Everyone",
						sharinginfo.m_Owner.GetServerName()));

				while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done()) {
					OTPPermissionSlip userSlip = (OTPPermissionSlip) userPerms.nextElement();
					OTPPermissionSlip newSlip = new OTPPermissionSlip(userSlip.GetSlipOwner(), user.GetName());

					newSlip.SetPermissions(sharinginfo.GetPermissions());
					newSlip.CommitToDB();
				}

				userPerms.close();
			} catch (Exception e) {
				Log("Exception during permission changes: " + e.toString(), 2);
				Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName +
						" technical support.", 2);
			}
		} else {
			// this might be a change to sharing of a single slip or might change sharing for an entire group

			OTPUser owner = GetOTPUser(sharinginfo.m_Owner.GetUserName(), sharinginfo.m_Owner.GetServerName());
			OTPUser user = GetOTPUser(sharinginfo.m_User.GetUserName(), sharinginfo.m_User.GetServerName());

			// The simple case, where neither side is a group, also covers a user or owner that
			// cannot be found.
			if (user == null || owner == null || !(user.IsGroup() || owner.IsGroup())) { // simple case
				// This uses existingSlip, which already holds the new permissions because they
				// were set above.
				if (existingSlip.CanViewSchedule() == false) {
					user.GetUserPrefs().RemoveNameFromView(sharinginfo.m_Owner.GetUserName());
					user.CommitToDB();
				}
				if (existingSlip.CanViewContacts() == false) {
					user.GetUserPrefs().RemoveNameFromContactView(sharinginfo.m_Owner.GetUserName());
					user.CommitToDB();
				}
			} else {
				// In this case, the access or the owner is a group, possibly both.  Remove the slips and view names
				// for the group members.

				try {
					Statement statement = m_dbConnection.createStatement();

					if (user.IsGroup()) {
						String ownerContent = OTPUtils.EncodeCharactersForSQL(owner.GetPathName());

						// Remove the slips for each member of the access group.

						Enumeration ge = user.GetGroupList().elements();
						while (ge.hasMoreElements()) {
							OTPUser user2 = (OTPUser) ge.nextElement();
							// A member that is the owner itself is skipped, so nobody loses access
							// to their own data.
							if (!user2.SameUser(owner)) {
								String userContent = OTPUtils.EncodeCharactersForSQL(user2.GetPathName());
								// Remove slips for this user as an accessor of the owner
								String deleteStatement = "delete from " +
										OTPPermissionSlip.GetOTPPermissionSlipTableName() +
										" where permOwner = '" + ownerContent + "' and permUser = '" + userContent + "'";
								statement.execute(deleteStatement);

								// If the owner is a group, remove slips for this user as an accessor of each member of the owner group.
								if (owner.IsGroup()) {
									Enumeration oge = owner.GetGroupList().elements();
									while (oge.hasMoreElements()) {
										OTPUser owner2 = (OTPUser) oge.nextElement();
										// When both sides are groups, slips are deleted pairwise
										// for every member of the access group and every member of
										// the owner group, except where the two are the same user.
										if (!user2.SameUser(owner2)) {
											String owner2Content = OTPUtils.EncodeCharactersForSQL(owner2.GetPathName());
											// Remove slips for this user as an accessor of the group member
											deleteStatement = "delete from " +
													OTPPermissionSlip.GetOTPPermissionSlipTableName() +
													" where permOwner = '" + owner2Content + "' and permUser = '" +
													userContent + "'";
											statement.execute(deleteStatement);

											// Remove viewable users as appropriate
											if (existingSlip.CanViewSchedule() == false) {
												user2.GetUserPrefs().RemoveNameFromView(owner2.GetUserName());
												user2.CommitToDB();
											}
											if (existingSlip.CanViewContacts() == false) {
												user2.GetUserPrefs().RemoveNameFromContactView(owner2.GetUserName());
												user2.CommitToDB();
											}
										}
									}
								} else {
									// Remove viewable users as appropriate
									if (existingSlip.CanViewSchedule() == false) {
										user2.GetUserPrefs().RemoveNameFromView(owner.GetUserName());
										user2.CommitToDB();
									}
									if (existingSlip.CanViewContacts() == false) {
										user2.GetUserPrefs().RemoveNameFromContactView(owner.GetUserName());
										user2.CommitToDB();
									}
								}
							}
							// Remove owner from the group's views if requested.
							if (existingSlip.CanViewSchedule() == false) {
								user.GetUserPrefs().RemoveNameFromView(owner.GetUserName());
								user.CommitToDB();
							}
							if (existingSlip.CanViewContacts() == false) {
								user.GetUserPrefs().RemoveNameFromContactView(owner.GetUserName());
								user.CommitToDB();
							}
						}
					}

					if (owner.IsGroup()) {
						String userContent = OTPUtils.EncodeCharactersForSQL(user.GetPathName());
						// Remove the slips for each member of the owner group.

						Enumeration oge = owner.GetGroupList().elements();
						while (oge.hasMoreElements()) {
							OTPUser owner2 = (OTPUser) oge.nextElement();
							if (!owner2.SameUser(user)) {
								String ownerContent = OTPUtils.EncodeCharactersForSQL(owner2.GetPathName());
								String deleteStatement = "delete from " +
										OTPPermissionSlip.GetOTPPermissionSlipTableName() +
										" where permOwner = '" + ownerContent + "' and permUser = '" + userContent + "'";
								statement.execute(deleteStatement);
								// When the user is a group, its members' views were already
								// handled in the block above.
								if (!user.IsGroup()) // otherwise, we did it above
								{
									// Remove viewable users as appropriate
									if (existingSlip.CanViewSchedule() == false) {
										user.GetUserPrefs().RemoveNameFromView(owner2.GetUserName());
										user.CommitToDB();
									}
									if (existingSlip.CanViewContacts() == false) {
										user.GetUserPrefs().RemoveNameFromContactView(owner2.GetUserName());
										user.CommitToDB();
									}
									// If the user is a member of a group, put in the slips its group has for this group member.

									if (user.InGroup()) {
										OTPUser group = GetOTPUser(user.GetGroupName(), sharinginfo.m_User.GetServerName());

										if (group != null) {
											// The iterator selects only slips that owner2 gave to
											// the user's group. The user gets one slip per match,
											// carrying the new permissions.
											OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this,
													owner2.GetName(), group.GetName());

											while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done()) {
												OTPPermissionSlip userSlip = (OTPPermissionSlip) userPerms.nextElement();
												OTPPermissionSlip newSlip = new OTPPermissionSlip(owner2.GetName(),
														user.GetName());
												newSlip.SetPermissions(sharinginfo.GetPermissions());
												newSlip.CommitToDB();
											}

											userPerms.close();
										}
									}
								}
							}
						}
					}
					statement.close();
					statement = null;
				} catch (Exception e) {
					Log("Exception during permission changes: " + e.toString(), 2);
					Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName +
							" technical support.", 2);
				}
			}
		}

		// The new permissions are applied to existingSlip early but stored only here, after every
		// branch above has run, including when one of them logged an exception.
		existingSlip.CommitToDB(); // the changes have not been committed until this point.
		GetServer().PermissionsChanged();
	}


	// ---- members from OTPLocalDB.15.java ----

	
	/**
	 * Creates the field if it does not exist yet. It writes, notifies and logs only when the name
	 * actually differs, so a repeated call with the same name does nothing but return true.
	 */
	public boolean SetOTPCustomField(int nFieldNum, short fieldType, String name)
	{
		OTPCustomField field = GetOTPCustomField(nFieldNum, fieldType);
		if (field == null) {
			field = new OTPCustomField();
			field.SetFieldNumber(nFieldNum);
			field.SetFieldType(fieldType);
		}
		
		if (!field.GetName().equals(name)) {
			field.SetName(name);
			field.Revised();
			field.CommitToDB();
			
			GetServer().CustomFieldChanged();
		
			// Field type 1 is an event field, anything else a contact field
			Log("Changed " + (fieldType == 1?"event ":"contact ") + "custom field " + nFieldNum +
					" to " + name, 0);
		}
		
		return true;
	}

	
	/**
	 * Returns false only when a live category with this name already exists. A deleted one with
	 * the same name is restored rather than duplicated.
	 */
	public boolean AddCategory(String name)
	{
		boolean bAdded = true;
		
		OTPCategory category = GetOTPCategory(name);
		if (category == null) {
			category = new OTPCategory(name);
		}
		else {
			if (category.IsDeleted()) {
				category.Restore();
				category.Revised();
			}
			else {
				bAdded = false;
			}

		}
		
		if (bAdded) {
			category.CommitToDB();
			GetServer().CategoryChanged();
		}

		return bAdded;
	}

	
	/**
	 * Returns false for an unknown id or when another category already uses the new name. An
	 * unchanged name still commits and notifies, and returns true.
	 */
	public boolean ChangeCategory(int id, String name)
	{
		boolean bChanged = true;
		
		OTPCategory category = GetOTPCategory(id);
		if (category == null) {
			bChanged = false;
		}
		else {
			if (!category.GetName().equals(name)) {
				OTPCategory otherCat = GetOTPCategory(name);
				if (otherCat == null) {
					Log("Category " + category.GetName() + " changed to " + name, 0);
					category.SetName(name);
					category.Revised();
				}
				else {
					bChanged = false;
				}
			}
		}
		
		if (bChanged) {
			category.CommitToDB();
			GetServer().CategoryChanged();
		}
		
		return bChanged;
	}

	
	/**
	 * "none", matched case-insensitively, clears the default without setting a new one. An unknown
	 * name changes nothing and returns false.
	 */
	public boolean ChangeDefaultCategory(String name)
	{
		boolean bChanged = true;
		
		boolean bNone = false;
		if (name.equalsIgnoreCase("none")) {
			bNone = true;
		}
		
		OTPCategory newCategory = null;
		
		if (!bNone) {
			newCategory = GetOTPCategory(name);
			if (newCategory == null) {
				bChanged = false;
			}
		}
		
		if (bChanged) {
		
			// Clear the current default category
			try {
				OTPCategoryIterator catIter = GetOTPCategoryIterator(false);
				while (catIter.hasMoreElements()) {
					OTPCategory cat = (OTPCategory) catIter.nextElement();
					if (cat.IsDefault()) { 
						cat.SetDefault(false);
						cat.Revised();
						cat.CommitToDB();
						GetServer().CategoryChanged();
					}
				}
				catIter.close();
			} 
			catch (Exception e) {
				Log("Error updating default category " + e.toString(), 2);
			}
			
			
			if (!bNone) {
				newCategory.SetDefault(true);
				newCategory.Revised();
				newCategory.CommitToDB();
				GetServer().CategoryChanged();
				Log("Default category changed to " + newCategory.GetName(), 0);
			}
			else {
				Log("Default category changed to none", 0);
			}
			
		}
		
		return bChanged;
		
	}

	
	
	public boolean DeleteCategory(int id)
	{
		OTPCategory category = GetOTPCategory(id);
		if (category != null) {
			category.Delete();
			category.Revised();
			category.CommitToDB();
			GetServer().CategoryChanged();
			Log("Category " + category.GetName() + " deleted", 0);
			return true;
		}
		return false;
	}

	
	/**
	 * Same rules as AddCategory: a deleted keyword with this name is restored, and a live one
	 * makes the call return false.
	 */
	public boolean AddKeyword(String name)
	{
		boolean bAdded = true;
		
		OTPKeyword keyword = GetOTPKeyword(name);
		if (keyword == null) {
			keyword = new OTPKeyword(name);
		}
		else {
			if (keyword.IsDeleted()) {
				keyword.Restore();
				keyword.Revised();
			}
			else {
				bAdded = false;
			}

		}
		
		if (bAdded) {
			keyword.CommitToDB();
			GetServer().KeywordsChanged();
		}

		return bAdded;
	}

	
	/**
	 * Same rules as ChangeCategory, applied to keywords.
	 */
	public boolean ChangeKeyword(int id, String name)
	{
		boolean bChanged = true;
		
		OTPKeyword keyword = GetOTPKeyword(id);
		if (keyword == null) {
			bChanged = false;
		}
		else {
			if (!keyword.GetName().equals(name)) {
				OTPKeyword otherKeyword = GetOTPKeyword(name);
				if (otherKeyword == null) {
					Log("Keyword " + keyword.GetName() + " changed to " + name, 0);
					keyword.SetName(name);
					keyword.Revised();
				}
				else {
					bChanged = false;
				}
			}
		}
		
		if (bChanged) {
			keyword.CommitToDB();
			GetServer().KeywordsChanged();
		}
		
		return bChanged;
	}

	
	public boolean DeleteKeyword(int id)
	{
		OTPKeyword keyword = GetOTPKeyword(id);
		if (keyword != null) {
			keyword.Delete();
			keyword.Revised();
			keyword.CommitToDB();
			GetServer().KeywordsChanged();
			Log("Keyword " + keyword.GetName() + " deleted", 0);
			return true;
		}
		return false;
	}

	
	/**
	 * For each old keyword ID, its events are moved to newKeyword (null clears the keyword) and
	 * the old keyword is then soft-deleted. The keyword is deleted even if reading its events
	 * failed.
	 */
	public void ReplaceEventKeyword(Vector oldIDs, OTPKeyword newKeyword)
	{
		SetBusy(9);
		
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/keywordreplaceprocess.html");
		
		String keyName =  "None";
		if (newKeyword != null) {
			keyName = newKeyword.GetName();
		}
			
		Log("Replacing keywords in events with " + keyName, 0);
		
		Enumeration ie = oldIDs.elements();
		while (ie.hasMoreElements()) {
			Integer oldid = (Integer) ie.nextElement();
			try {
				OTPEventIterator events = GetOTPEventIterator(oldid.intValue(), false);
				while (events.hasMoreElements()) { 
					OTPEvent event = (OTPEvent) events.nextElement();
					event.SetEventKeyword(newKeyword);
					// The revision is bumped by hand, as well as calling Modified.
					event.SetRevision(event.GetRevision() + 1);
					event.Modified();
					event.CommitToDB();
					GetServer().EventsChanged();
				}
				events.close();
			} 
			catch (Exception e) {
				Log("Error getting events " + e.toString(), 2);
			}
			DeleteKeyword(oldid.intValue());
		} // while		
			
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/keywordreplacecomplete.html");
		
		ClearBusy();
	}

	
	/**
	 * Same rules as AddCategory. When a deleted label is restored, its existing colour is kept and
	 * rgbColor is ignored.
	 */
	public boolean AddLabel(String name, String rgbColor)
	{
		boolean bAdded = true;
		
		OTPLabel label = GetOTPLabel(name);
		if (label == null) {
			label = new OTPLabel(name, rgbColor);
		}
		else {
			if (label.IsDeleted()) {
				label.Restore();
				label.Revised();
			}
			else {
				bAdded = false;
			}

		}
		
		if (bAdded) {
			label.CommitToDB();
			GetServer().LabelsChanged();
		}

		return bAdded;
	}

	
	/**
	 * The colour is always overwritten when the name is unchanged or free. A name clash rejects
	 * the whole change, including the colour.
	 */
	public boolean ChangeLabel(int id, String name, String rgbColor)
	{
		boolean bChanged = true;
		
		OTPLabel label = GetOTPLabel(id);
		if (label == null) {
			bChanged = false;
		}
		else {
			if (!label.GetName().equals(name)) {
				OTPLabel otherlabel = GetOTPLabel(name);
				if (otherlabel == null) {
					Log("Label " + label.GetName() + " name changed to " + name, 0);
					label.SetName(name);
				}
				else {
					bChanged = false;
				}
			}
			if (bChanged) {
				label.SetColor(rgbColor);
				label.Revised();
				Log("Label " + label.GetName() + " color changed", 0);
			}
		}
		
		if (bChanged) {
			label.CommitToDB();
			GetServer().LabelsChanged();
		}
		
		return bChanged;
	}

	
	public boolean DeleteLabel(int id)
	{
		OTPLabel label = GetOTPLabel(id);
		if (label != null) {
			label.Delete();
			label.Revised();
			label.CommitToDB();
			GetServer().LabelsChanged();
			Log("Label " + label.GetName() + " deleted", 0);
			return true;
		}
		return false;
	}

	
	/**
	 * Works like ReplaceEventKeyword, except the event iterator is opened with true rather than
	 * false.
	 */
	public void ReplaceEventLabel(Vector oldIDs, OTPLabel newLabel)
	{
		SetBusy(10);
		
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/labelreplaceprocess.html");
		
		String labelName = "None";
		if (newLabel != null) {
			labelName = newLabel.GetName();
		}
		
		Log("Replacing labels in events with " + labelName, 0);
		
		Enumeration ie = oldIDs.elements();
		while (ie.hasMoreElements()) {
			Integer oldid = (Integer) ie.nextElement();
			try {
				OTPEventIterator events = GetOTPEventIterator(oldid.intValue(), true);
				while (events.hasMoreElements()) { 
					OTPEvent event = (OTPEvent) events.nextElement();
					event.SetEventLabel(newLabel);
					event.SetRevision(event.GetRevision() + 1);
					event.Modified();
					event.CommitToDB();
					GetServer().EventsChanged();
				}
				events.close();
			} 
			catch (Exception e) {
				Log("Error getting events " + e.toString(), 0);
			}
			DeleteLabel(oldid.intValue());
		} // while		
			
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/labelreplacecomplete.html");
		
		ClearBusy();
	}

	
	/**
	 * attendees are tab-separated user names, and each is qualified as name@serverName. For
	 * example, "ann\tbob" on server s gives ann@s and bob@s. Returns the count of deleted events
	 * only; events updated by removing an attendee are logged but not counted. The loop stops
	 * early once the server reports Done.
	 */
	public int DeleteEvents(Date startdate, Date enddate, String attendees)
	{
		int numDeleted = 0;
		int numUpdated = 0;
		
		Log("DeleteEvents for: " + startdate.toString() + " - " + enddate.toString() + " attendees: " + attendees, 0);
		
		Vector nameList = new Vector();
		String serverName = GetServer().GetServerName();
		StringTokenizer st = new StringTokenizer(attendees, "\t");
		while (st.hasMoreTokens()) {
			nameList.addElement(st.nextToken() + "@" + serverName);
		}
		
		boolean bContactsChanged = false;
		
		DateRange dtRange = new DateRange(startdate, enddate);
			
		try {
			OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false, false);
			while (e.hasMoreElements() && !GetServer().Done()) {
				OTPEvent foundEvent = (OTPEvent) e.nextElement();
				// The iterator's candidates are filtered again here. An event is kept only if its
				// times intersect the range and its last occurrence ends on or before enddate, so
				// events running past the range are left alone.
				if (foundEvent.TimesIntersect(dtRange, false) && foundEvent.GetEventLastTime().getTime() <= enddate.getTime()) {
					
					// If only one attendee was specified and the event has other attendees,
					// just remove that attendee instead of deleting the event
					if (nameList.size() == 1 && foundEvent.GetEventAttendees().size() > 1) {
						String testPath = (String) nameList.firstElement();
					
						// Remove the user
						
						foundEvent.RemoveAttendee(testPath);
						foundEvent.SetRevision(foundEvent.GetRevision() + 1);
						foundEvent.Modified();
						foundEvent.CommitToDB();
						
						numUpdated++;
					}	
					else {
					
						// Update contacts
						
						Vector linkedContacts = foundEvent.GetContacts();
						
						String eventID = foundEvent.GetEventID();
						
						Enumeration ne = linkedContacts.elements();
						while (ne.hasMoreElements()) {
							String contactID = (String) ne.nextElement();
							
							OTPContact contact = GetContactByUniqueID(contactID);
							if (contact != null) {
								Vector linkedEvents = contact.GetLinkedEvents();
								linkedEvents.removeElement(eventID);
								
								contact.CommitToDB();
								
								bContactsChanged = true;
							}
						}
						
						DeleteEvent(foundEvent);
						numDeleted++;
					}
				}
			}
			e.close();
		} 
		catch (Exception e) {
			Log("Error getting events to be deleted " + e.toString(), 2);
		}
		
		// This is announced even when nothing was deleted or updated, including after an
		// exception.
		GetServer().EventsChanged();
		
		if (bContactsChanged) {
			GetServer().ContactsChanged();
		}
		
		OTPUtils.Log("Deleted " + numDeleted + " events.", 0);
		OTPUtils.Log("Updated " + numUpdated + " events.", 0);
		
		return numDeleted;
	}

	
	public int DeleteContacts(Date startdate, Date enddate, String owners, String category)
	{
		int numDeleted = 0;
		
		// The log text says DeleteEvents although this deletes contacts.
		Log("DeleteEvents for: " + startdate + " - " + enddate + " owners: " + owners, 0);
		
		Vector nameList = new Vector();
		String serverName = GetServer().GetServerName();
		StringTokenizer st = new StringTokenizer(owners, "\t");
		while (st.hasMoreTokens()) {
			nameList.addElement(st.nextToken() + "@" + serverName);
		}
		
		// Zero means no category filter. It is used for "All" and also when the named category is
		// not found.
		int categoryID = 0;
		if (!category.equals("All")) {
			OTPCategory otpCategory = GetOTPCategory(category);
			if (otpCategory != null) {
				categoryID = otpCategory.GetUniqueID();
			}
		}
		
		boolean bEventsChanged = false;
		
		try {
		
			OTPContactIterator contactIter;
			
			// A null startdate selects the owner and category iterator instead of a date range,
			// and enddate is then not used.
			if (startdate != null) {
				DateRange dtRange = new DateRange(startdate, enddate);
				contactIter = GetOTPContactIterator(dtRange, nameList, categoryID);
			}
			else {
				contactIter = GetOTPContactIterator(nameList, categoryID, true);
			}
			
			while (contactIter.hasMoreElements()) {
				OTPContact foundContact = (OTPContact) contactIter.nextElement();
				// The iterator may return deleted contacts, so they are skipped here and not
				// counted.
				if (!foundContact.IsDeleted()) {
			
					// Update events
				
					Vector linkedEvents = foundContact.GetLinkedEvents();
					
					String contactID = foundContact.GetID();
					
					Enumeration ne = linkedEvents.elements();
					while (ne.hasMoreElements()) {
						String eventID = (String) ne.nextElement();
						
						OTPEvent event = GetEventByUniqueID(eventID);
						if (event != null) {
							Vector linkedContacts = event.GetContacts();
							linkedContacts.removeElement(contactID);
							
							event.CommitToDB();
							
							bEventsChanged = true;
						}
					}
					
					DeleteContact(foundContact);
					numDeleted++;
				}
			}
			contactIter.close();
		} 
		catch (Exception e) {
			Log("Error getting contacts to be deleted " + e.toString(), 2);
		}
		
		if (bEventsChanged) {
			GetServer().EventsChanged();
		}
		GetServer().ContactsChanged();
		
		OTPUtils.Log("Deleted " + numDeleted + " contacts.", 0);
		
		return numDeleted;
	}

		
	/**
	 * Moves every contact owned by any of oldOwners to newOwner. Clearing the sync statuses forces
	 * each contact to be synced again. newOwner must not be null because its name is logged first.
	 */
	public void ReplaceContactOwner(Vector oldOwners, OTPUser newOwner)
	{
		SetBusy(13);
		
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/contactownerreplaceprocess.html");
		
		Log("Replacing contact owners with " + newOwner.GetUserName(), 0);
		
		try {
			OTPContactIterator contacts = GetOTPContactIterator(oldOwners);
			while (contacts.hasMoreElements()) { 
				OTPContact contact = (OTPContact) contacts.nextElement();
				contact.SetOwnedBy(newOwner);
				contact.SetOwnerChanged(new Date());
				contact.SetRevision(contact.GetRevision() + 1);
				contact.ClearSyncStatuses();
				contact.CommitToDB();
				GetServer().ContactsChanged();
			}
			contacts.close();
		} 
		catch (Exception e) {
			Log("Error getting contacts " + e.toString(), 0);
		}
		
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/contactownerreplacecomplete.html");
		
		ClearBusy();
	}

	
	/**
	 * If no stored user matches, the argument itself is stored as an invisible user and returned,
	 * so the result is never null.
	 */
	public OTPUser GetOTPUser(OTPUser matching)
	{
		OTPUser result = GetOTPUser(matching.GetUserName(), matching.GetServerName());
		if (result == null) {
			matching.SetVisible(false);
			matching.CommitToDB();
			result = matching;
		}
		return result;
	}

	
	/**
	 * Returns null when no row exists for this name and server pair.
	 */
	public OTPUser GetOTPUser(String name, String servername)
	{
		OTPUser result = null;
		
		OTPUser testUser = new OTPUser(name, servername);
		testUser.ReadFromDB();
		if (testUser.InDB()) {
			result = testUser;
		}
		return result;
	}

	
	public OTPUser GetOTPUserMain(String name, String servername)
	{
		OTPUser result = null;
		
		OTPUser testUser = new OTPUser(name, servername);
		testUser.ReadMainFromDB();
		if (testUser.InDB()) {
			result = testUser;
		}
		return result;
	}

	
	public OTPUser GetOTPUser(OTPName searchName)
	{
		return GetOTPUser(searchName.GetUserName(), searchName.GetServerName());
	}

	
	public OTPCategory GetOTPCategory(OTPCategory searchCategory)
	{
		return GetOTPCategory(searchCategory.GetUniqueID());
	}

	
	public OTPCategory GetOTPCategory(int uniqueID)
	{
		OTPCategory result = null;
		
		OTPCategory category = new OTPCategory();
		category.SetUniqueID(uniqueID);
		category.ReadFromDB();
		if (category.InDB()) {
			result = category;
		}
		return result;
	}

	
	/**
	 * Returns the first row matching the exact name, or null. Errors are printed and also give
	 * null, so a DB failure looks the same as "not found" to the callers that add or rename.
	 */
	public OTPCategory GetOTPCategory(String name) 
	{
		OTPCategory result = null;
				
		try {
			Statement stmt = m_dbConnection.createStatement();
			if (stmt.execute(
				"select * from " + OTPCategory.GetOTPCategoryTableName() + " where catName = '" + OTPUtils.EncodeCharactersForSQL(name) + "'" 
			)) { 
				ResultSet rs = stmt.getResultSet();
				
				if (rs.next()) {
					OTPCategory testCategory = new OTPCategory();
					testCategory.SetContents(rs);
					result = testCategory;
				}
				rs.close();
				rs = null;
			}
			else {
				Log("Select category statement failed", 2);
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}

	
	/**
	 * A field is identified by its number together with its type.
	 */
	public OTPCustomField GetOTPCustomField(int fieldNum, short fieldType)
	{
		OTPCustomField result = null;
		
		OTPCustomField field = new OTPCustomField();
		field.SetFieldNumber(fieldNum);
		field.SetFieldType(fieldType);
		field.ReadFromDB();
		if (field.InDB()) {
			result = field;
		}
		
		return result;
	
	}

	
	public OTPKeyword GetOTPKeyword(OTPKeyword searchKeyword)
	{
		return GetOTPKeyword(searchKeyword.GetUniqueID());
	}

	
	public OTPKeyword GetOTPKeyword(int uniqueID)
	{
		OTPKeyword result = null;
		
		OTPKeyword keyword = new OTPKeyword();
		keyword.SetUniqueID(uniqueID);
		keyword.ReadFromDB();
		if (keyword.InDB()) {
			result = keyword;
		}
		
		return result;
	
	}

	
	public OTPKeyword GetOTPKeyword(String name) 
	{
		OTPKeyword result = null;
				
		try {
			Statement stmt = m_dbConnection.createStatement();
			if (stmt.execute(
				"select * from " + OTPKeyword.GetOTPKeywordTableName() + " where keywordName = '" + OTPUtils.EncodeCharactersForSQL(name) + "'" 
			)) { 
				ResultSet rs = stmt.getResultSet();
				
				if (rs.next()) {
					OTPKeyword testKeyword = new OTPKeyword();
					testKeyword.SetContents(rs);
					result = testKeyword;
				}
				rs.close();
				rs = null;
			}
			else {
				Log("Select custom field statement failed", 2);
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}

	
	public OTPLabel GetOTPLabel(OTPLabel searchLabel)
	{
		return GetOTPLabel(searchLabel.GetUniqueID());
	}

	
	public OTPLabel GetOTPLabel(int uniqueID)
	{
		OTPLabel result = null;
		
		OTPLabel label = new OTPLabel();
		label.SetUniqueID(uniqueID);
		label.ReadFromDB();
		if (label.InDB()) {
			result = label;
		}
		return result;
	
	}

	
	public OTPLabel GetOTPLabel(String name) 
	{
		OTPLabel result = null;
				
		try {
			Statement stmt = m_dbConnection.createStatement();
			if (stmt.execute(
				"select * from " + OTPLabel.GetOTPLabelTableName() + " where labelName = '" + OTPUtils.EncodeCharactersForSQL(name) + "'" 
			)) { 
				ResultSet rs = stmt.getResultSet();
				
				if (rs.next()) {
					OTPLabel testLabel = new OTPLabel();
					testLabel.SetContents(rs);
					result = testLabel;
				}
				rs.close();
				rs = null;
			}
			else {
				Log("Select label statement failed", 2);
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}

	
	public OTPUser CreateOTPUser(String name, String servername)
	{
		OTPUser newUser = new OTPUser(name, servername);
		return newUser;
	}


	/**
	 * Unlike GetOTPAllUserIterator, this passes true as the fourth flag and fixes the other flags.
	 */
	public OTPUserIterator GetOldOTPAllUserIterator() throws Exception
	{
		OTPUserIterator allusers = new OTPUserIterator(this, false, true, false, true);
		return allusers;
	}

	
	public OTPUserIterator GetOTPAllUserIterator(boolean orderNames, boolean bIncludeDeleted) throws Exception
	{
		OTPUserIterator allusers = new OTPUserIterator(this, orderNames, bIncludeDeleted, false, false);
		return allusers;
	}


	// ---- members from OTPLocalDB.16.java ----

	
	/**
	 * Creates an iterator for retrieving user information from the database
	 * 
	 * @param orderNames if true, order by the user's name, else order by user's id
	 * @param bIncludeDeleted if true, iterator will return deleted users as well
	 * @return iterator for retrieving user information
	 */
	public OTPUserIterator GetOTPUserIterator(boolean orderNames, boolean bIncludeDeleted) throws Exception {
		// The last two flags are fixed to true and false for every caller of this method.
		return new OTPUserIterator(this, orderNames, bIncludeDeleted, true, false);
	}


	/**
	 * Creates iterator for retrieving group information from the database
	 * 
	 * @param orderNames if true, order by the group's name, else order by the group's id
	 * @param bIncludeDeleted if true, iterator will return deleted groups as well
	 * @return iterator for retrieving group information
	 */
	public OTPGroupIterator GetOTPGroupIterator(boolean orderNames, boolean bIncludeDeleted) throws Exception {
		return new OTPGroupIterator(this, orderNames, bIncludeDeleted, false);
	}


	/**
	 * Iterator for retrieving user messages
	 * 
	 * @param nType type of message
	 */
	public OTPUserMessageIterator GetOTPUserMessageIterator(int nType) throws Exception {
		return new OTPUserMessageIterator(this, false, nType);
	}


	/**
	 * Iterator for retrieving obsolete user messages
	 */
	public OTPUserMessageIterator GetOldOTPUserMessageIterator() throws Exception {
		// Obsolete messages are not filtered by type, so the type passed here is 0.
		return new OTPUserMessageIterator(this, true, 0);
	}


	/**
	 * Iterator for retrieving user messages for a specific recipient
	 * 
	 * @param username retrieve messages for this specific recipient
	 */
	public OTPUserMessageIterator GetOTPUserMessageIterator(String username) throws Exception {
		return new OTPUserMessageIterator(this, username);
	}


	/**
	 * Iterator for retrieving permission slips information
	 */
	public OTPPermissionSlipIterator GetOTPPermissionSlipIterator()  throws Exception {
		return new OTPPermissionSlipIterator(this);
	}


	/**
	 * Iterator for retrieving permission slips information
	 * 
	 * @return permission slips information for obsolete slips
	 */
	public OTPPermissionSlipIterator GetOldOTPPermissionSlipIterator() throws Exception {
		return new OTPPermissionSlipIterator(this, true);
	}


	/**
	 * Iterator for retrieving obsolete events
	 * 
	 * @return iterator for retrieving event information for obsolete events
	 */
	public OTPEventIterator GetOldOTPEventIterator() throws Exception {
		return new OTPEventIterator(this, true, false);
	}


	/**
	 * @return iterator for retrieving event information
	 */
	public OTPEventIterator GetOTPEventIterator() throws Exception{
		return new OTPEventIterator(this);
	}


	/**
	 * Queries the database for all events that are within the specified date range
	 * 
	 * @param withinRange date range of the events
	 * @param attendees vector of users that the event must have as attendees
	 * @param bIncludeDeleted if true, iterator will return deleted events as well
	 * @param bMobileSync mobile sync call
	 * @return iterator for events
	 */
	public OTPEventIterator GetOTPEventIterator(DateRange withinRange, Vector attendees, boolean bIncludeDeleted, boolean bMobileSync) throws Exception {
		return new OTPEventIterator(this, withinRange, attendees, bIncludeDeleted, bMobileSync);
	}


	/**
	 * Queries the database for all events for the specified category or label
	 * 
	 * @param id category or label id
	 * @param bLabel if true, id is for a label, else for a category
	 * @return iterator for events
	 */
	public OTPEventIterator GetOTPEventIterator(int id, boolean bLabel) throws Exception {
		return new OTPEventIterator(this, id, bLabel);
	}

	
	/** 
	 * @return iterator for retrieving contact information 
	 */
	public OTPContactIterator GetOTPContactIterator() throws Exception {
		return new OTPContactIterator(this);
	}


	/** 
	 * @return iterator for retrieving obsolete contact information 
	 */
	public OTPContactIterator GetOldOTPContactIterator() throws Exception {
		return new OTPContactIterator(this, true);
	}


	/** 
	 * Queries for all contacts matching the specified id
	 * 
	 * @param id unique id to query for
	 * @return iterator for matching contacts
	 */
	public OTPContactIterator GetOTPContactIterator(int id) throws Exception {
		return new OTPContactIterator(this, id);
	}
	

	/**
	 * Queries for all contacts that are for the specified users
	 * 
	 * @param users Vector of users that the contacts must have as group owners
	 */
	public OTPContactIterator GetOTPContactIterator(Vector users) throws Exception {
		return new OTPContactIterator(this, users);
	}


	/**
	 * Queries for all contacts that are for the specified users and id
	 * 
	 * @param users vector of users that the contact must have as group owners
	 * @param id id of contacts to return
	 * @param bIncludeDeleted if true, iterator will return deleted contacts as well
	 */
	public OTPContactIterator GetOTPContactIterator(Vector users, int id, boolean bIncludeDeleted) throws Exception {
		return new OTPContactIterator(this, users, id, bIncludeDeleted);
	}

	
	/**
	 * Queries for all contacts that are within the specified create date
	 * 
	 * @param createdWithinRange create date range of contacts
	 * @param users vector of users that the contact must have as group owners
	 * @param id id of contacts to return
	 */
	public OTPContactIterator GetOTPContactIterator(DateRange createdWithinRange, Vector users, int id) throws Exception {
		return new OTPContactIterator(this, createdWithinRange, users, id);
	}

	
	public OTPCategoryIterator GetOTPCategoryIterator(boolean bOrderByName) throws Exception {
		return new OTPCategoryIterator(this, bOrderByName, false);
	}


	public OTPCategoryIterator GetOldOTPCategoryIterator() throws Exception {
		// Obsolete categories are always returned in id order, whatever order the caller might
		// want.
		return new OTPCategoryIterator(this, false, true);
	}


	public OTPCustomFieldIterator GetOTPCustomFieldIterator() throws Exception {
		return new OTPCustomFieldIterator(this, false);
	}


	public OTPCustomFieldIterator GetOldOTPCustomFieldIterator() throws Exception {
		return new OTPCustomFieldIterator(this, true);
	}


	public OTPKeywordIterator GetOTPKeywordIterator(boolean bOrderByName) throws Exception {
		return new OTPKeywordIterator(this, bOrderByName, false);
	}


	public OTPKeywordIterator GetOldOTPKeywordIterator() throws Exception {
		return new OTPKeywordIterator(this, false, true);
	}


	public OTPLabelIterator GetOTPLabelIterator(boolean bOrderByName) throws Exception {
		return new OTPLabelIterator(this, bOrderByName, false);
	}


	public OTPLabelIterator GetOldOTPLabelIterator() throws Exception {
		return new OTPLabelIterator(this, false, true);
	}


	public OTPAlarmIterator GetOTPAlarmIterator() throws Exception {
		return new OTPAlarmIterator(this);
	}


	public OTPAlarmIterator GetOldOTPAlarmIterator() throws Exception {
		return new OTPAlarmIterator(this, true);
	}


	public OTPAlarmIterator GetOTPAlarmIterator(long time) throws Exception {
		// The true flag selects the query variant for this time. CleanUpAlarms passes false to the
		// same constructor for its cutoff query.
		return new OTPAlarmIterator(this, time, true);
	}


	public OTPAlarmIterator GetOTPAlarmIterator(DateRange withinRange, Vector forName, boolean bIncludeBefore) throws Exception {
		return new OTPAlarmIterator(this, withinRange, forName, bIncludeBefore);
	}


	public OTPAlarmIterator GetOTPAlarmIterator(String ID, boolean bEvent, boolean bIncludeDeleted) throws Exception {
		return new OTPAlarmIterator(this, ID, bEvent, bIncludeDeleted);
	}


	/**
	 * Returns true if the specified xml tag is a valid type for converting to a DBObject
	 * 
	 * @param tagName tag to check
	 * @return if true, tagName is a valid tag for creating a DBObject with
	 */
	public static boolean IsTagForDBObject(String tagName) {
		// This list of tags must stay in step with GetDBObjectByXMLTag. A tag accepted here but
		// missing there would produce a null object. Throws NullPointerException if tagName is
		// null.
		if (tagName.equals("user") || tagName.equals("event") ||
			tagName.equals("permissionslip") || tagName.equals("message") ||
			tagName.equals("contact") || tagName.equals("category") || tagName.equals("customfield") ||
			tagName.equals("keyword") || tagName.equals("label") || tagName.equals("alarm")) {
			return true;
		}
		return false;
	}


	/**
	 * Creates a DBObject for the specified tag name identifier
	 * 
	 * @param tagName type of dbobject to create
	 * @return dbobject
	 */
	public static DBObject GetDBObjectByXMLTag(String tagName) {
		// Returns null for any tag that IsTagForDBObject rejects. Callers must check for null, or
		// call IsTagForDBObject first.
		DBObject obj = null;
		if (tagName.equals("user")) {
			obj = new OTPUser();
		} else if (tagName.equals("event")) {
			obj = new OTPEvent();
		} else if (tagName.equals("permissionslip")) {
			obj = new OTPPermissionSlip();
		} else if (tagName.equals("message")) {
			obj = new OTPUserMessage();
		} else if (tagName.equals("contact")) {
			obj = new OTPContact();
		}else if (tagName.equals("category")) {
			obj = new OTPCategory();
		} else if (tagName.equals("customfield")) {
			obj = new OTPCustomField();
		} else if (tagName.equals("keyword")) {
			obj = new OTPKeyword();
		} else if (tagName.equals("label")) {
			obj = new OTPLabel();
		} else if (tagName.equals("alarm")) {
			obj = new OTPAlarm();
		}
		return obj;
	}

	
	/**
	 * Cleans up message database of messages older than 30 days
	 */
	public void CleanUpMessages() {
		
		// create a current date range
		Calendar expireCal = Calendar.getInstance(GetServer().GetTimeZone());
		int year = expireCal.get(Calendar.YEAR);
		int month = expireCal.get(Calendar.MONTH);
		int day = expireCal.get(Calendar.DAY_OF_MONTH);
		// Truncates to local midnight in the server time zone before subtracting, so the cutoff is
		// a whole calendar day. The MONTH value read from the calendar is zero-based and is passed
		// back unchanged, so no offset is needed. Milliseconds are not reset by this call.
		expireCal.set(year, month, day, 0, 0, 0);	
		// back 30 days
		expireCal.add(Calendar.DATE, -30);
		Date expireDate = expireCal.getTime();
		
		// search for old messages
		try {
			OTPUserMessageIterator e = GetOTPUserMessageIterator(1);
			// The loop stops early when the server reports it is done. The iterator is still
			// closed afterwards, and remaining rows are handled on a later run.
			while (e.hasMoreElements() && !GetServer().Done()) {
				OTPUserMessage noteMsg = (OTPUserMessage)e.nextElement();
				// The check is strict, so a message created exactly at the cutoff instant is kept.
				if (expireDate.after(noteMsg.GetCreationDate())) {
					noteMsg.RemoveFromDB();
				} else {
					// messages whose recipients contain no '(' are removed as well
					String recipients = new String(noteMsg.GetRecipients());
					int index = recipients.indexOf('(');
					if (index == -1) {
						noteMsg.RemoveFromDB();
					}
				}
			}
			// The iterator is not closed when an exception is thrown inside the loop. The error is
			// only logged, at level 2.
			e.close();
		} catch (Exception e) {
			Log("Error cleaning up messages " + e.toString(), 2);
		}
	}

	
	/**
	 * Cleans up alarm database of reminders older than 30 days
	 */
	public void CleanUpAlarms() {

		// create a current date range
		Calendar expireCal = Calendar.getInstance(GetServer().GetTimeZone());
		int year = expireCal.get(Calendar.YEAR);
		int month = expireCal.get(Calendar.MONTH);
		int day = expireCal.get(Calendar.DAY_OF_MONTH);
		expireCal.set(year, month, day, 0, 0, 0);

		// back 30 days
		expireCal.add(Calendar.DATE, -30);
		Date expireDate = expireCal.getTime();

		try {
			// The cutoff is passed as epoch milliseconds. The false flag makes this constructor
			// differ from GetOTPAlarmIterator(long), which passes true. Every alarm the iterator
			// returns is removed without any further check.
			OTPAlarmIterator e = new OTPAlarmIterator(this, expireDate.getTime(), false);
			while (e.hasMoreElements() && !GetServer().Done()) {
				OTPAlarm alarm = (OTPAlarm)e.nextElement();
				alarm.RemoveFromDB();
			}
			e.close();
		} catch (Exception e) {
			Log("Error cleaning up reminders " + e.toString(), 2);
		}
	}


	/**
	 * Cleans up database, 
	 * 	deleted events with sync conflicts older than 30 days
	 * 	deleted events that have already  reconciled
	 */
	public void CleanUpDeletedItems() {
			
		// deleted events
		Calendar expireCal = Calendar.getInstance(GetServer().GetTimeZone());
		int year = expireCal.get(Calendar.YEAR);
		int month = expireCal.get(Calendar.MONTH);
		int day = expireCal.get(Calendar.DAY_OF_MONTH);
		expireCal.set(year, month, day, 0, 0, 0);
		// This cutoff is shared by the event pass and the contact pass below, so both use the same
		// 30-day boundary.
		expireCal.add(Calendar.DATE, -30);
		Date expireDate = expireCal.getTime();
			
		StringBuffer queryString = new StringBuffer();
		// The query is built from the table name alone, with no user input, and selects only rows
		// flagged deleted = 1.
		queryString.append("select * from " + OTPEvent.GetOTPEventTableName() + " where (deleted = 1)");
			
		try {
			OTPEventIterator e = new OTPEventIterator(this, queryString.toString());
			while (e.hasMoreElements() && !GetServer().Done()) {
				OTPEvent event = (OTPEvent)e.nextElement();
				// check for expired status list items
				if (event.HasPalmSyncStatusExpired(expireDate)) {
					// On an OEM connection, an event whose palm status has expired is removed only
					// if it has also reconciled. Otherwise its expired palm and BB entries are
					// trimmed, and the event row stays.
					if (OTPServer.GetServer().OEMConnection()) {
						// OEM only
						if (event.Reconciled()) {
							// this item has already reconciled, so just delete permanently
							event.RemoveFromDB();
						} else {
							// try cleaning up any remaining items
							event.CleanUpPalmSyncStatuses(expireDate);
							// Both status lists are trimmed on this path, even though the palm
							// status as a whole has already expired.
							event.CleanUpBBSyncInfoList(expireDate);
						}
					} else {
						// check for expired info
						if (event.HasBBSyncInfoExpired(expireDate)) {
							// all sync info has expired, so just delete it
							event.RemoveFromDB();
						} else {
							// try cleaning up any remaining status items
							event.CleanUpBBSyncInfoList(expireDate);
						}
					}
				} else {
					// try cleaning up any remaining items
					event.CleanUpPalmSyncStatuses(expireDate);
					// The event has not expired yet, so only its individual expired palm and BB
					// entries are trimmed, and the row itself is kept.
					event.CleanUpBBSyncInfoList(expireDate);
				}
			}
			e.close();
		} catch (Exception e) {
			Log("Error cleaning up deleted events " + e.toString(), 2);
		}
		
		// deleted contacts
		queryString = new StringBuffer();
		// The contact pass runs even if the event pass failed, because each pass has its own
		// try/catch block. For contacts, only the palm sync status decides whether the row is
		// removed.
		queryString.append("select * from " + OTPContact.GetOTPContactTableName() + " where (deleted = 1)");
		
		try {
			OTPContactIterator c = new OTPContactIterator(this, queryString.toString());
			while (c.hasMoreElements() && !GetServer().Done()) {
				OTPContact contact = (OTPContact)c.nextElement();
				// check for expired status list items
				if (contact.HasPalmSyncStatusExpired(expireDate)) {
					// ok to delete this item
					contact.RemoveFromDB();
				} else {
					// try cleaning up any remaining items
					contact.CleanUpPalmSyncStatuses(expireDate);
				}
			}
			c.close();
		} catch (Exception e) {
			Log("Error cleaning up deleted contacts " + e.toString(), 2);
		}
	}


	// ---- members from OTPLocalDB.17.java ----

	public void UpgradeDB(long lOldVersion, boolean bImport)
	{
		try
		{
			SetBusy(11); //Busy upgrading
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/upgradeprocess.html");
			Log("Upgrading database.", 0);
			// Everything below runs only for databases older than version 15. Newer ones just set
			// and then clear the busy state. Inner blocks are nested by version, so an older
			// database passes through every later step too.
			if(lOldVersion < 15)
			{
				// Server settings are copied from the properties file into the database only when
				// not importing. A non-numeric value makes parseInt throw, and the outer catch
				// then stops the whole upgrade.
				if(lOldVersion < 14 && bImport == false)
				{
					Log("Server info...", 0);
					Properties serverProps = GetServer().GetServerProperties();
					String prop = serverProps.getProperty("maxfind");
					if(prop != null)
						SetMaxFind(Integer.parseInt(prop));
					else
						SetMaxFind(250);
					
					prop = serverProps.getProperty("maxcontactfind");
					if(prop != null)
						SetMaxContactFind(Integer.parseInt(prop));
					else
						SetMaxContactFind(100);
						
					prop = serverProps.getProperty("backupstart");
					if(prop != null)
						SetBackupStart(Integer.parseInt(prop));
					else
						SetBackupStart(0);
					
					prop = serverProps.getProperty("backupinterval");
					if(prop != null)
						SetBackupInterval(Integer.parseInt(prop));
					else
						SetBackupInterval(24);
						
					prop = serverProps.getProperty("backupdirectory");
					if(prop != null)
						SetBackupDirectory(prop);
						
					prop = serverProps.getProperty("lastbackupmsg");
					if(prop != null)
						SetLastBackupMsg(prop);
					else
						SetLastBackupMsg("Unknown");
						
					prop = serverProps.getProperty("webexpback");
					if(prop != null)
						SetWebExportBack(Integer.parseInt(prop));
					else
						SetWebExportBack(12);
						
					prop = serverProps.getProperty("webexpforward");
					if(prop != null)
						SetWebExportForward(Integer.parseInt(prop));
					else
						SetWebExportForward(12);
					
					prop = serverProps.getProperty("webexpinterval");
					if(prop != null)
						SetWebExportInterval(Integer.parseInt(prop));
					else
						SetWebExportInterval(0);
						
					prop = serverProps.getProperty("web_export_directory");
					if(prop != null)
						SetWebExportDirectory(prop);
						
					prop = serverProps.getProperty("web_buttonbar_directory");
					if(prop != null)
						SetWebButtonBarDirectory(prop);
					
					prop = serverProps.getProperty("palmsyncback");
					if(prop != null)
						SetPalmSyncBack(Integer.parseInt(prop));
					else
						SetPalmSyncBack(7);
						
					prop = serverProps.getProperty("palmsyncforward");
					if(prop != null)
						SetPalmSyncForward(Integer.parseInt(prop));
					else
						SetPalmSyncForward(30);
						
					prop = serverProps.getProperty("loginfo");
					if(prop != null)
						SetLogInfo(Boolean.parseBoolean(prop));
					else
						SetLogInfo(true);
						
					prop = serverProps.getProperty("logwarning");
					if(prop != null)
						SetLogWarning(Boolean.parseBoolean(prop));
					else
						SetLogWarning(true);
						
					prop = serverProps.getProperty("logemailinfo");
					if(prop != null)
						SetLogEmailInfo(Integer.parseInt(prop));
					else
						SetLogEmailInfo(2);
						
					prop = serverProps.getProperty("logemailwarning");
					if(prop != null)
						SetLogEmailWarning(Boolean.parseBoolean(prop));
					else
						SetLogEmailWarning(true);
				}
				
				Log("Events...", 0);
				//Load each event and commit to DB
				OTPEventIterator e = GetOTPEventIterator();
				// Filled only for databases older than version 3. It maps each label name to the
				// colours seen on its events, so one final colour can be picked after all events
				// are read.
				Hashtable<String, LabelUpgradeInfo> labelMap = new Hashtable<String, LabelUpgradeInfo>();
									
				// Every loop also stops when the server reports Done. What has already been
				// converted stays committed, and the checkpoint below still runs.
				while(e.hasMoreElements() && !GetServer().Done())
				{
					OTPEvent event = (OTPEvent)e.nextElement();

					if(lOldVersion < 8)
					{
						if(lOldVersion < 3)
						{
							event.ConvertDates();
					
							//look for the location in the keyword list
							if(event.GetEventLocation().length() > 0)
							{
								String keywordName = event.GetEventLocation();
								// An existing keyword is reused. A new one is created only when
								// the name is not "None" in any letter case. The location text is
								// cleared either way.
								OTPKeyword keyword = GetOTPKeyword(keywordName);
								if(keyword != null)
								{
									event.SetEventKeyword(keyword);
								}
								else
								{
									if(!keywordName.equalsIgnoreCase("None"))
									{
										keyword = new OTPKeyword(keywordName);
										event.SetEventKeyword(keyword);
										keyword.CommitToDB();
										GetServer().KeywordsChanged();
									}
								}
								event.ClearEventLocation();
							}
							
							//Build hash table of all labels
							if(event.GetOldEventLabel() != null)
							{
								EventLabel oldlabel = event.GetOldEventLabel();
								OTPLabel eventLabel = GetOTPLabel(oldlabel.GetLabelName());
								if(eventLabel != null)
								{
									event.SetEventLabel(eventLabel);
									LabelUpgradeInfo upgradeInfo = labelMap.get(eventLabel.GetName());
									if(upgradeInfo != null)
									{
										upgradeInfo.AddColor(oldlabel.GetLabelColorString());
									}
									else
									{
										LabelUpgradeInfo newInfo = new LabelUpgradeInfo(eventLabel);
										// The old colour is recorded only when the stored label
										// differs from the event's old label.
										if(eventLabel.equals(oldlabel) == false)
											newInfo.AddColor(oldlabel.GetLabelColorString());
										labelMap.put(eventLabel.GetName(), newInfo);
									}
								}
								else
								{
									// A label named "None" in any letter case is never created.
									// The event is left without a label, but its old label is
									// still cleared below.
									if(!oldlabel.GetLabelName().equalsIgnoreCase("None"))
									{
										eventLabel = new OTPLabel(oldlabel);
										LabelUpgradeInfo newInfo = new LabelUpgradeInfo(eventLabel);
										labelMap.put(eventLabel.GetName(), newInfo);
										event.SetEventLabel(eventLabel);
										
										eventLabel.CommitToDB();
										GetServer().LabelsChanged();
									}
								}
								event.ClearOldEventLabel();
							}
						}
						else
						{
							event.FixDates();
						}
						if(lOldVersion < 4)
							event.CheckDates();
					}
					
					if(lOldVersion < 14)
					{
						// Events from before version 14 get limits turned off, with a range of 0
						// to 999, for both persons and contacts.
						event.SetEventPersonLimits(false, 0, 999);
						event.SetEventContactLimits(false,  0, 999);
					}
					
					if(event.GetRecurringInfo().DoesRepeat())
						event.GetRecurringInfo().Upgrade(lOldVersion, event.GetEventStart().getTime());
					
					// Bumping the revision and setting the current version on every event makes
					// each one count as changed after the upgrade, even when nothing else was
					// converted.
					event.Modified();
					event.SetRevision(event.GetRevision()+1);
					event.SetCurrentVersion();
					event.CommitToDB(); //Add the converted object
				}
				e.close();
				GetServer().EventsChanged();
			
				if(lOldVersion < 14)
				{
					if(lOldVersion < 3)
					{
						//Finish labels
						//Go through the hash table and set the final color of each label
						Enumeration labelkeys = labelMap.keys();
						
						while(labelkeys.hasMoreElements())
						{
							String curLabel = (String)labelkeys.nextElement();
							LabelUpgradeInfo upgradeInfo = labelMap.get(curLabel);
							// This runs only after every event has been read, so the chosen colour
							// reflects all events that used the label.
							String finalColor = upgradeInfo.PickLabelColor();
							OTPLabel theLabel = upgradeInfo.m_label;
							theLabel.SetColor(finalColor);
							theLabel.CommitToDB();
						}
					
						//Contacts
						Log("Contacts...", 0);
						OTPContactIterator ce = GetOTPContactIterator();						
						while(ce.hasMoreElements() && !GetServer().Done())
						{
							OTPContact contact = (OTPContact)ce.nextElement();
							//Only modify the contact if needed
							if(contact.ConvertDates())
							{
								contact.Modified(); //Set the modified flag
								contact.SetRevision(contact.GetRevision()+1);
								contact.SetCurrentVersion();
								contact.CommitToDB(); //Add the converted object
							}
						}
						ce.close();
						GetServer().ContactsChanged();
					}
					
					if(lOldVersion < 11)
					{
						//Users
						Log("Users...", 0);
						OTPUserIterator ue = GetOTPAllUserIterator(false, true);
						while(ue.hasMoreElements() && !GetServer().Done())
						{
							OTPUser user = (OTPUser)ue.nextElement();
							boolean bGone = false;
							if(lOldVersion < 8)
							{
								// Before version 8, the "Everyone" and "Guest" records are
								// deleted, and any group data is cleared first. bGone keeps their
								// preferences from being written back.
								if((user.GetUserName().equals("Everyone")) || (user.GetUserName().equals("Guest")))
								{
									if(user.IsGroup())
										user.ClearGroup();
									user.RemoveFromDB();
									bGone = true;
								}
								else
								{
									//If this is a user and user is in a group, remove any permission slips given to the user
									//whose rights are the same as the group's.
									if((!user.IsGroup()) && user.InGroup())
									{
										OTPPermissionSlipIterator perms = new OTPPermissionSlipIterator(this, user.GetName());
										while(perms.hasMoreElements() && !GetServer().Done())
										{
											OTPPermissionSlip userPerm = (OTPPermissionSlip)perms.nextElement();
											// A user's slip is dropped only when the group holds a
											// slip from the same owner with identical permission
											// bits.
											OTPPermissionSlip groupPerm = FindPermissionSlip(userPerm.GetSlipOwner(), user.GetGroup());
											if(groupPerm != null)
											{
												if(userPerm.GetPermissions() == groupPerm.GetPermissions())
													userPerm.RemoveFromDB(); //Remove it, it's not unique for user alone
											}
										}
										perms.close();
									}
								}
							}						
							if(!bGone)
							{
								//If there are no names in the view list already, add this user
								Vector<String> userlist = new Vector<String>();
								userlist.add(user.GetUserName());
								WebClientPrefs userPrefs = user.GetUserPrefs();
		
								//Daily
								userPrefs.SetViewPrefs(userPrefs.GetViewStart(), 
									userPrefs.GetViewEnd(), 
									userPrefs.GetViewIncrement(), 
									userPrefs.GetEventDisplayOrder(), 
									userPrefs.GetEventInfoDisplay(),
									userPrefs.GetContactDisplayOrder(),
									userPrefs.GetContactInfoDisplay(),
									userPrefs.ShowAMPM(), false, false, true, false);
				
								//Weekly
								userPrefs.SetWeekViewPrefs(userPrefs.GetWeekViewStart(), 
									userPrefs.GetWeekViewEnd(),
									userPrefs.GetWeekViewIncrement(),
									userPrefs.ShowWeekends(),
									userPrefs.GetWeekEventDisplayOrder(), 
									userPrefs.GetWeekEventInfoDisplay(),
									userPrefs.GetWeekContactDisplayOrder(),
									userPrefs.GetWeekContactInfoDisplay(),
									userPrefs.WeekShowAMPM(), false, false, true, false);
								
								// The user's own name is added only when the view list is empty,
								// so existing selections are kept.
								if(userPrefs.GetNamesInView().size() == 0)
									userPrefs.SetNamesInView(userlist);
									
								if(userPrefs.GetNamesInContactView().size() == 0)
									userPrefs.SetNamesInContactView(userlist);

								user.CommitToDB();
							}
						}										
						ue.close();
						GetServer().NamesChanged();
					}
					
					//Permissions
					Log("Permissions...", 0);
					OTPPermissionSlipIterator se = GetOTPPermissionSlipIterator();						
					while(se.hasMoreElements() && !GetServer().Done())
					{
						OTPPermissionSlip slip = (OTPPermissionSlip)se.nextElement();
						boolean bDeleted = false;
					
						int newPerms = slip.GetPermissions();
						
						// Both defaults are rebuilt for each slip and grow with the age of the
						// database. For example, version 1 gives own permissions
						// 0x6000000|0x8000|0x10000|0x4000|0x3c00 = 0x601FC00 and new permissions
						// 0x200, while version 8 or later gives only 0x6000000 and 0.
						int defaultOwnPermissions = 0x6000000;
								
						int defaultNewPermissions = 0;					
								
						if(lOldVersion < 8)
						{
							defaultOwnPermissions |= 0x8000;
							if(lOldVersion < 4)
							{
								defaultOwnPermissions |= 0x10000;
								if(lOldVersion < 3)
								{
									defaultOwnPermissions |= 0x4000;							
									if(lOldVersion < 2)
									{
										defaultOwnPermissions |= 0x3c00;
										defaultNewPermissions |= 0x200;
									}
								}
							}
						}
							
						//Fix permissions for the case of everyone->everyone or guest->guest
						OTPName everyOneName = new OTPName("Everyone", GetServer().GetServerName());
						// Everyone-to-Everyone and Guest-to-Guest slips skip the existence checks.
						// They get the new default bits only before version 3.
						if((slip.GetSlipOwner().SameName(everyOneName) && slip.GetSlipUser().SameName(everyOneName)) ||
							(slip.GetSlipOwner().GetUserName().equals("Guest") && slip.GetSlipUser().GetUserName().equals("Guest")))  
						{
							if(lOldVersion < 3)
								newPerms |= defaultNewPermissions;
						}
						else
						{
							//Find owner and user and make sure they exist
							OTPUser owner = GetOTPUser(slip.GetSlipOwner().GetUserName(), slip.GetSlipOwner().GetServerName());
							OTPUser user = GetOTPUser(slip.GetSlipUser().GetUserName(), slip.GetSlipUser().GetServerName());
							// "Everyone" may be missing from the user table without the slip being
							// removed. Any other missing owner or user removes it.
							if( (owner == null && !slip.GetSlipOwner().GetUserName().equals("Everyone")) ||
								(user == null && !slip.GetSlipUser().GetUserName().equals("Everyone")) )
							{
								Log("Removing slip for " + slip.GetSlipOwner().GetUserName() + "|" + slip.GetSlipUser().GetUserName() + ", owner or user not in database.", 0);
								slip.RemoveFromDB();
								bDeleted = true;
							}
							else
							{
								//Check if user is deleted, if so get rid of the permission slip
								if(owner != null && user != null)
								{
									if(!user.IsVisible())
									{
										Log("Removing slip for " + slip.GetSlipOwner().GetUserName() + "|" + slip.GetSlipUser().GetUserName() + ", user has been deleted.", 0);
										slip.RemoveFromDB();
										bDeleted = true;	
									}
								}
		
								if(!bDeleted)
								{
									//Create new permissions for this user
									if(slip.GetSlipOwner().SameName(slip.GetSlipUser()))
										newPerms |= defaultOwnPermissions;
									else
									{
										if(lOldVersion < 4)
										{
											//Handle conflict permission
											if(slip.AllowConflicts())
												defaultNewPermissions |= 0x10000;
											
											//Now new permissions are set
											newPerms |= defaultNewPermissions;
										}
									}		
								}
							}
						}
						
						if(bDeleted == false)
						{
							if(lOldVersion < 11)
							{
								// The bit rules below are applied after the defaults. One set bit
								// implies others: 0x20 adds 0x1fe0080 before version 11, 0x40000
								// always adds 0x8000000, and 0x800000 always adds 0x10000000.
								// Because they only OR bits in, running them again changes
								// nothing.
								if((newPerms & 0x20) == 0x20)
								{
									newPerms |= 0x1fe0080;
								}
							}
							
							if((newPerms & 0x40000) == 0x40000)
							{
								newPerms |= 0x8000000;
							}
							
							if((newPerms & 0x800000) == 0x800000)
							{
								newPerms |= 0x10000000;
							}
							//update and commit the permission slip
							slip.SetPermissions(newPerms);
							slip.CommitToDB();
						}
					}
					se.close();
					GetServer().PermissionsChanged();
			
					if(lOldVersion < 10)
					{
						Log("Custom Fields...", 0);
						//Commit each custom field
						OTPCustomFieldIterator cfe = GetOTPCustomFieldIterator();
						while(cfe.hasMoreElements() && !GetServer().Done())
						{
							OTPCustomField field = (OTPCustomField)cfe.nextElement();
							// Committing each custom field unchanged is the whole conversion for
							// versions before 10.
							field.CommitToDB(); //Add the converted object
						}
						cfe.close();
						GetServer().CustomFieldChanged();
					}
					
					if(lOldVersion < 11)
					{
						OTPAlarmIterator ae = GetOTPAlarmIterator();
						while(ae.hasMoreElements() && !GetServer().Done())
						{
							OTPAlarm alarm = (OTPAlarm)ae.nextElement();
							// Before version 11, every alarm is reset to not reconciled.
							alarm.SetReconciled((short)0);
							alarm.CommitToDB();
						}
						ae.close();
					}
				}
				// The checkpoint is reached only when no exception was thrown. On failure, the
				// catch shows the not-complete page instead, and finally still clears the busy
				// state.
				CheckpointDB();
				Log("Database upgrade complete.", 0);
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/upgradecomplete.html");
			}
		}
		catch(Exception e)
		{
			Log("Exception in UpgradeDB " + e, 2);
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/upgradenotcomplete.html");
			return;
		}
		finally
		{
			ClearBusy();
		}
	}

	
	//Returns true if the object should be added to database.
	public boolean CheckImportObject(DBObject object)
	{
		boolean bAddToDB = true;
		
		//Check permission slips for duplicates
		//Check event dates to make sure start is less than end
		OTPPermissionSlip testSlip = new OTPPermissionSlip();
		OTPLabel testLabel = new OTPLabel();
		OTPKeyword testKeyword = new OTPKeyword();
		OTPCategory testCategory = new OTPCategory();
		OTPUser testUser = new OTPUser();
		OTPEvent testEvent = new OTPEvent();
	
		Class classType = testEvent.getClass();
		if(classType.isInstance(object)) 
		{
			testEvent = (OTPEvent)object;
			
			// Events whose start is at or after their end are rejected. This includes zero-length
			// events.
			if(testEvent.GetEventStart().getTime() > testEvent.GetEventEnd().getTime())
			{
				bAddToDB = false;
				Log("Ignoring invalid event, start time is greater than end time.", 1);
			}
			else if(testEvent.GetEventStart().getTime() == testEvent.GetEventEnd().getTime())
			{
				bAddToDB = false;
				Log("Ignoring invalid event, start time is exactly equal to end time (zero length event).", 1);
			}
		}
		
		classType = testSlip.getClass();
		if (classType.isInstance(object))
		{
			testSlip = (OTPPermissionSlip)object;
			
			//Check for duplicates and replace older dup with newer
			try
			{
				// Existing slips for the same owner and user are compared by last-modified time.
				// Strictly older ones are removed. An equal or newer one rejects the import.
				OTPPermissionSlipIterator slips = new OTPPermissionSlipIterator(this, testSlip.GetSlipOwner(), testSlip.GetSlipUser());
				while(slips.hasMoreElements() && !GetServer().Done())
				{
					OTPPermissionSlip currentSlip = (OTPPermissionSlip)slips.nextElement();
					if(currentSlip.GetLastModified() < testSlip.GetLastModified())
					{
						Log("Removing duplicate permission slip: " + currentSlip.toString(), 1);
						currentSlip.RemoveFromDB();
					}
					else
					{
						bAddToDB = false;
						Log("Ignoring duplicate permission slip: " + testSlip.toString(), 1);
					}
				}
				slips.close();
			}
			catch(Exception e)
			{
				Log("Error checking for duplicate permissions " + e.toString(), 2);
			}
		}
		
		classType = testLabel.getClass();
		if (classType.isInstance(object))
		{
			testLabel = (OTPLabel)object;
			// Names made only of whitespace count as blank and are rejected, for labels, keywords,
			// categories and users alike.
			if(testLabel.GetName().trim().length() == 0)
			{
				Log("Ignoring blank label", 1);
				bAddToDB = false;
			}
		}
		
		classType = testKeyword.getClass();
		if (classType.isInstance(object))
		{
			testKeyword = (OTPKeyword)object;
			if(testKeyword.GetName().trim().length() == 0)
			{
				Log("Ignoring blank keyword", 1);
				bAddToDB = false;
			}
		}
		
		classType = testCategory.getClass();
		if (classType.isInstance(object))
		{
			testCategory = (OTPCategory)object;
			if(testCategory.GetName().trim().length() == 0)
			{
				Log("Ignoring blank category", 1);
				bAddToDB = false;
			}
		}
		
		classType = testUser.getClass();
		if (classType.isInstance(object))
		{
			testUser = (OTPUser)object;
			if(testUser.GetUserName().trim().length() == 0)
			{
				Log("Ignoring blank " + (testUser.IsGroup() ? "group" : "user"), 1);
				bAddToDB = false;
			}
		}		
		
		return bAddToDB;
	}
}
