package com.dalbetec.otserver;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.client.OTPConnectedUser;
import com.dalbetec.otserver.client.OTPLock;
import com.dalbetec.otserver.client.bbclient.BBConnectedUser;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.iterators.OTPKeywordIterator;
import com.dalbetec.otserver.db.iterators.OTPLabelIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.threads.OTPAlarmer;
import com.dalbetec.otserver.threads.OTPIdler;
import com.dalbetec.otserver.threads.OTPShutdownHook;
import com.dalbetec.otserver.threads.client.OTPListener;
import com.dalbetec.otserver.utils.OTPLogger;
import com.dalbetec.otserver.utils.OTPMailer;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.apptsched.registrant.OnlineRegistrantManager;
import com.dalbetec.otserver.web.apptsched.session.OnlineSessionManager;
import com.dalbetec.otserver.web.apptsched.utils.OnlineSchedCSSWriter;
import com.dalbetec.otserver.web.client.session.ClientSessionManager;
import com.dalbetec.otserver.web.xmlgen.DisplayGenerator;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import org.w3c.jigsaw.http.httpd;

/**
 OTPServer.java
 A server object implementation to handle executing, managing and
 shutting down a server listening on a socket.
 */
public class OTPServer extends Thread {
    private boolean fShutdownHooksActive;
    private Date fStarttime;

    private static OTPServer fgOTPServer = null;
    private static boolean m_bOEMVersion = false;
    private OTPLocalDB fDBAccess = null;
    private httpd fJigsawServer = null;
    private OTPMailer fMailer = null;
    private ClientSessionManager fWebClientManager = null;
    private OnlineSessionManager fOnlineSchedManager = null;
    private OnlineRegistrantManager fOnlineRegManager = null;

    private OTPIdler fIdler = null;
    private OTPListener fListener = null;
    private ServerSocket otpSocket = null;
    private OTPListener fOEMListener = null;
    private OTPAlarmer fAlarmer = null;

    public Object fSignal = null; /* The signal object */
    public Object fLogLock = null; /* The log lock */
    public String fAppName = "Office Tracker";
    public int fRequestPort = 0;
    public boolean fAllowDemo = true;
    private static OTPLogger fLogger;

    private boolean fDone = false; /* Done listening for network connections */
    private int fMaxUsers = 32000; /* Maximum number of free access/customer class users allowed */
    private int fNextUserCountRefresh = 0; /* the hour after which the # of active users is updated. */
    private int fMaxOSUsers = 99999; /* Maximum number of onsite users allowed */
    private int fMaxBBUsers = 99999; /* Maximum number of blackberry users allowed */
    private String fMessage = "None";

    private TimeZone m_serverTimezone = null;
    private Properties fServerProperties;
    private boolean fSettingsDirty = false;
    private Vector<OTPConnectedUser> fConnectedUsers = null; /* The connected users */
    private Vector<BBConnectedUser> fConnectedBBUsers = null; /*
     *
     * The connected blackberry users
     */
    private Vector<OTPLock> m_lockedContacts = null; /* the contacts that are currently locked, preventing other users from advancing to the specified record. */

    private boolean m_bDBOpen = false;

    /**
     * Starts the server up by looking for the proper configuration and checking
     * the database validity.
     *
     * @param server
     *            The httpd server which runs the Jigsaw web server.
     */
    public void startup(httpd server) {
        fJigsawServer = server;
        m_serverTimezone = TimeZone.getDefault();
        fStarttime = new Date();
        // Initial capacity 10, growing by 10 each time it fills.
        fConnectedUsers = new Vector<OTPConnectedUser>(10, 10);
        fConnectedBBUsers = new Vector<BBConnectedUser>(10, 10);
        m_lockedContacts = new Vector<OTPLock>(10, 10);
        fSignal = new Object();
        fLogLock = new Object();
        String startupLogEntry = null;

        // Show information.
        if (OEMVersion()) {
            ReadOEMSettings(); // run properties check for re-branded version.
            fAppName = "Scheduler"; // update app name
        }

        try {
            InetAddress localAddress = InetAddress.getLocalHost();
            startupLogEntry = new String("Starting " + fAppName + " Server version " + GetVersion()
                    + ", Copyright 1992-2011 Example Software Co., on " + localAddress);
            System.out.println(startupLogEntry);
        } catch (Exception ioe) {
            System.out.println("Unknown local host: " + ioe);
        }

        String osName = java.lang.System.getProperty("os.name");
        // The shutdown hook is installed only when the OS name does not contain "Windows".
        // Otherwise fShutdownHooksActive stays false.
        if (osName.indexOf("Windows") < 0) {
            // install a terminate handler
            OTPShutdownHook shutdownHook = new OTPShutdownHook();
            Runtime.getRuntime().addShutdownHook(shutdownHook);
            fShutdownHooksActive = true;
        }

        // activate logging
        fLogger = new OTPLogger();
        fLogger.initialize(server, true);

        if (startupLogEntry != null) {
            Log(startupLogEntry, 0);
        }

        if (fShutdownHooksActive) {
            Log("Server shutdown hooks installed on " + osName, 0);
        } else {
            Log("Server shutdown hooks not installed on " + osName, 0);
        }

        // The otpl settings are read before ReadSettings and before the database opens, so values
        // from them apply to everything that follows.
        ReadOTPLFile(); // read the settings in the otpl file.
        // the settings need to be set pretty soon after startup if its going
        // to be used.

        ReadSettings(); // read the settings from the disk
        // A result of 0 means the last run never reached a clean shutdown. SetShutDownOK(0)
        // further down marks this run as unclean until shutdown records otherwise.
        if (WasShutDownOK() == 0) {
            Log("Server was not shut down properly.", 1);
        }

        // When demo use is not allowed, a "demo" serial number is cleared before the database is
        // opened and before registration is checked below.
        if (GetSerialNumber().equalsIgnoreCase("demo") && fAllowDemo == false) {
            StoreSerialNumber("");
        }

        // open the database
        OpenDB();
        // The annual code is fetched from the database only when none is held in the settings.
        // That is why this call must follow OpenDB.
        if (GetAnnualCode().length() == 0) {
            Log("Checking for annual subscription.", 0);
            SetAnnualCode(fDBAccess.GetAnnualCode());
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.setTimeZone(GetTimeZone());
        Log("Opening server socket: " + dateFormat.format(new Date()), 0);

        try {
            // Backlog of 5 pending connections. On failure fListener stays null, and
            // IsClientPortOpen reports the port as closed.
            otpSocket = new ServerSocket(GetListenPort(), 5);
            OTPListener otpListenerThread = new OTPListener(this, otpSocket, false);
            otpListenerThread.start();
            fListener = otpListenerThread;
            Log("Server socket opened: " + dateFormat.format(new Date()), 0);
        } catch (Exception e) {
            Log("Exception when creating server socket: " + e, 2);
            Log("Couldn't open listen socket " + GetListenPort() + " " + e, 2);
            fListener = null;
        }

        // check to see if we should start external connection
        if (OEMConnection()) {
            Log("Opening server external socket: " + dateFormat.format(new Date()), 0);

            try {
                // The external listener reuses the otpSocket field. After this point otpSocket
                // refers to the external socket, not the client one.
                otpSocket = new ServerSocket(fRequestPort, 5);
                OTPListener otpListenerThread = new OTPListener(this, otpSocket, true);
                otpListenerThread.start();
                fOEMListener = otpListenerThread;
                Log("Server external socket opened: " + dateFormat.format(new Date()),
                        0);
            } catch (Exception e) {
                Log("Exception when creating server external socket: " + e, 2);
                Log("Couldn't open listen socket " + fRequestPort + " " + e, 2);
                fOEMListener = null;
            }
        }


        // add this check for deactivation of the server.
        Calendar today = Calendar.getInstance(GetTimeZone());
        // An unregistered server shuts off the client sockets, the web viewer and Palm/PC sync. It
        // also stores those features as inactive, so they stay off on later starts.
        if (!ServerRegistered()) {
            OTPUtils.Log("Server not registered, deactivating client sockets", 0);
            DeactivateSockets(); // deactivate the sockets if no reg code
            DeactivateWebViewer(); // deactivate the web viewer too
            SetWebViewerActive(false);
            DeactivatePalmSync(); // deactivate palm and PC sync too
            SetPalmSyncActive(false);
            FirstViewing(false); // force first time viewing to false.
        } else {
            SetNoLoginIfDemo(); // make sure logins are deactivated for demo.
            if (Demo()) {
                if (DatabaseVersionChanged()) {
                    FirstViewing(false); // force first time viewing to false
                    // for pre v10 demo users
                    // because the demo before
                    // was set at v1 of the db
                }
            } else {
                // set first time viewing to false. We are from a
                // non-demo
                // source or someone more recent than the demo
                // version
                // has opened the database on a new machine.
                FirstViewing(false); // force first time viewing to false
            }
        }
        // Only the minute of the hour is stored.
        SetLastRegCheck(today.get(Calendar.MINUTE));

        // Read before the upgrade block. Its value decides whether the sockets are reactivated
        // after the rebuild.
        boolean bOpenSockets = AcceptClients();
        // check the database to see if the format has changed
        if (DatabaseVersionChanged()) {
            Log("Server database format has changed. Backing up and rebuilding Database...",
                    0);

            // Client sockets are closed only if AcceptClients() reported them open. The same flag
            // decides whether they are reopened after the upgrade, so a server that did not accept
            // clients stays closed.
            if (bOpenSockets) {
                Log("Client sockets deactivated for upgrade.", 0);
                DeactivateSockets(); // deactivate the sockets here if
                // needed
            }

            String backupfilename = GetServer().GetDefaultBackupName();
            // The version is set back to the old one before the backup, so the backup file is
            // stamped with the format its data is actually in. Then 15 is restored before the
            // rebuild reads that file back.
            fDBAccess.SetVersion(GetOldDatabaseVersion()); // temporarily
            // set back to
            // old version

            fDBAccess.BackupDB(backupfilename, 0); // simply backup the
            // database
            fDBAccess.SetVersion(15); // set back to current version

            // Databases older than version 7 move to the HSQLDB driver. The current connection is
            // closed first, and the jdbc properties are rewritten before OpenDB, because OpenDB
            // reads them from fServerProperties.
            if (GetOldDatabaseVersion() < 7) // upgrade the driver.
            {
                Log("Changing to new database driver.", 0);

                fDBAccess.CloseDB(); // closed the current access driver
                // change the server properties and driver.

                fServerProperties.put("jdbcdriver", "org.hsqldb.jdbcDriver");
                fServerProperties.put("jdbcurl", "jdbc:hsqldb:file:OTDatabase/otdb");
                fServerProperties.put("jdbcusername", "sa");
                fServerProperties.put("jdbcpassword", "");
                fServerProperties.put("jdpcpropfile", "HSQLDB.prp");

                // This replaces fDBAccess with a new OTPLocalDB. Any reference to the old one
                // taken earlier in startup no longer points at the open database.
                OpenDB();
            }

            // rebuild & upgrade.
            File backupDir = new File(GetServer().GetBackupDirectory());
            File backupFile = new File(backupDir, backupfilename);
            // The rebuild reads the file written by BackupDB above. Both must use the same name
            // and backup directory.
            fDBAccess.RebuildDB(backupFile); // should upgrade the db here.
            fDBAccess.UpgradeDB(GetOldDatabaseVersion(), false); // run
            // recheck
            // here.

            if (bOpenSockets) {
                ActivateSockets(); // reactivate the sockets here if needed
                Log("Client sockets reactivated.", 0);
            }
        } else {// make sure database version is set up-to-date
            fDBAccess.SetVersion(15);
            fDBAccess.SetServerVersion(GetVersion());
        }
        // From here on, a crash is reported as an unclean shutdown on the next start.
        SetShutDownOK(0);

        // The properties record version 15 whether or not an upgrade ran.
        fServerProperties.put("database_version", String.valueOf(15));
        Log("Updating Jigsaw settings.", 0);
        UpdateJigsawSettings();

        // Now load the server specific Handler.
        DisplayGenerator.Initialize(this);
        XSLTHandler.CreateTemplates(this);
        fWebClientManager = new ClientSessionManager(this);
        Log("Web client initialized.", 0);

        // write the css file if its not found
        File cssFile = new File(GetServer().GetJigsawServer().getRootDirectory(), "www/otweb/onlinesched.css");
        if (cssFile.exists() == false) {
            OnlineSchedCSSWriter csswriter = new OnlineSchedCSSWriter();
            if (csswriter.UpdateCSSFile() == false) {
                Log("Unable to create online scheduling css file.", 2);
            }
        }

        WriteOnlineSchedSampleFiles();
        fOnlineSchedManager = new OnlineSessionManager();
        fOnlineRegManager = new OnlineRegistrantManager();
        Log("Online Appointment Scheduling initialized.", 0);

        CheckForImportFiles();

        // create default access permission slip.
        String serverName = GetServerName();
        OTPName everyOneName = new OTPName("Everyone", serverName);
        OTPPermissionSlip everyoneSharing = fDBAccess.FindPermissionSlip(everyOneName, everyOneName);
        // The default Everyone-to-Everyone slip is created only when none exists, so permissions
        // edited later are kept across restarts.
        if (everyoneSharing == null) {
            // add defaults
            Log("Adding default everyone permissions.", 0);
            everyoneSharing = new OTPPermissionSlip(everyOneName, everyOneName);
            everyoneSharing.SetPermissions(OTPPermissionSlip.m_DefaultEveryOnePermissions);
            everyoneSharing.CommitToDB();
            PermissionsChanged();
        }

        // create default labels if needed.
        try {
            OTPLabelIterator labelIter = fDBAccess.GetOTPLabelIterator(false);
            // Default labels are added only when the label table is empty. OEM builds try their
            // own label set first and fall back to the standard five.
            if (!labelIter.hasMoreElements()) {
                Log("Adding default labels.", 0);
                if (OEMVersion()) {
                    if (!ReadOEMLabels()) { // couldn't read OEM labels
                        fDBAccess.AddLabel("Meeting", "EF4E7D");
                        fDBAccess.AddLabel("Vacation", "4CEB5A");
                        fDBAccess.AddLabel("High Priority", "FC7200");
                        fDBAccess.AddLabel("Medium Priority", "FF8040");
                        fDBAccess.AddLabel("Low Priority", "FFFF00");
                    }
                } else {// normal default labels
                    fDBAccess.AddLabel("Meeting", "EF4E7D");
                    fDBAccess.AddLabel("Vacation", "4CEB5A");
                    fDBAccess.AddLabel("High Priority", "FC7200");
                    fDBAccess.AddLabel("Medium Priority", "FF8040");
                    fDBAccess.AddLabel("Low Priority", "FFFF00");
                }
                // The label cache is cleared so the labels just added are visible.
                LabelsChanged(); // clear the label cache
            }
            labelIter.close();
        } catch (Exception e) {
            Log("Error getting lables " + e.toString(), 2);
        }

        // create default keywords if needed.
        try {
            OTPKeywordIterator keywordIter = fDBAccess.GetOTPKeywordIterator(false);
            // Default keywords are added only when there are none.
            if (!keywordIter.hasMoreElements()) {
                Log("Adding default keywords.", 0);
                fDBAccess.AddKeyword("Home");
                fDBAccess.AddKeyword("Office");
                KeywordsChanged(); // clear the keyword cache
            }
            keywordIter.close();
        } catch (Exception e) {
            Log("Error getting keywords " + e.toString(), 2);
        }

        // update the calendar button bar settings on the welcome screen.
        WriteCalendarButtonBarPage();

        // set up cgi scripts on startup.
        String cgiinterpreter = fDBAccess.GetCGIInterpreter();
        File root = fJigsawServer.getRootDirectory();
        String path = root.getPath();

        // This counts as a first run when cgisetup is "yes" or no interpreter is stored. The
        // interpreter is then guessed from the OS: /usr/bin/perl off Windows, or a perl folder
        // beside the Jigsaw root on Windows. cgisetup is then set to "no" so the guess is made
        // only once.
        if (fServerProperties.getProperty("cgisetup").equals("yes") || cgiinterpreter.length() == 0) {
            // assume this is the first run
            int nIndex = path.indexOf("Jigsaw");
            if (osName.indexOf("Windows") < 0) {
                cgiinterpreter = "/usr/bin/perl";
            } else {
                // nIndex is the start of "Jigsaw" in the root path. For C:/App/Jigsaw this gives
                // C:/App/perl/bin/perl.exe.
                cgiinterpreter = path.substring(0, nIndex) + "perl/bin/perl.exe";
            }
            fServerProperties.setProperty("cgisetup", "no"); // only set up once
        }
        // set up what we can
        String cgicommandline1 = new String("-x" + path + "/WWW/cgi-bin/Calendars");
        String cgicommandline2 = new String(path + "/WWW/cgi-bin/Calendars/calendar.cgi");
        UpdateCalendarCGISettings(cgiinterpreter, cgicommandline1, cgicommandline2);

        // now check the log cgi settings as well.
        cgicommandline1 = new String("-x" + path + "/WWW/Dalbetec");
        cgicommandline2 = new String(path + "/WWW/Dalbetec/OTPLog.cgi");
        UpdateLogCGISettings(cgiinterpreter, cgicommandline1, cgicommandline2);

        // now start up the email sender
        Log("Initializing email notification.", 0);
        // The mailer takes its SMTP settings once, here. Changes made later in the database do not
        // reach this instance.
        fMailer = new OTPMailer(this, fDBAccess.GetSMTPHost(), fDBAccess.GetSMTPPort(), fDBAccess.GetAuthReq(), fDBAccess.GetSMTPUsername(),
                fDBAccess.GetSMTPPassword(), fDBAccess.GetSSLReq());

        // start up the reminder system
        Log("Initializing reminder thread.", 0);
        fAlarmer = new OTPAlarmer(this);
        fAlarmer.start();

        WriteBBSyncInstructionPages(); // set up blackberry instruction pages

        // start up blackberry sync
        if (BBSyncActive()) {
            ActivateBBSync();
        }

        if (PalmSyncActive()) {
            ActivatePalmSync();
        }

        if (ExternalDBAccessActive()) {
            StartExternalDBAccessServer();
        }

        // the final step is to start up the Idler thread.
        Calendar now = Calendar.getInstance(GetTimeZone());
        Calendar twoam = Calendar.getInstance(GetTimeZone());
        twoam.set(Calendar.HOUR_OF_DAY, 2);
        twoam.set(Calendar.MINUTE, 0);
        twoam.set(Calendar.SECOND, 0);
        twoam.set(Calendar.MILLISECOND, 0);

        // step forward in 8 hour intervals from 2am until past the current time
        while (twoam.getTimeInMillis() < now.getTimeInMillis()) {
            twoam.add(Calendar.HOUR_OF_DAY, 8);
        }
        // Only the hour of day is kept. The idler compares against this hour, so the date of twoam
        // is dropped here.
        fNextUserCountRefresh = twoam.get(Calendar.HOUR_OF_DAY);

        OTPIdler otpIdleThread = new OTPIdler(this);
        otpIdleThread.start();
        fIdler = otpIdleThread;

        // send the email notification
        if (GetServer().GetDBAccess().GetSendEmailUpdates()) {
            try {
                GetServer().GetMailer().SendEMail(GetServer().GetDBAccess().GetSMTPEmail(),
                        GetServer().GetDBAccess().GetSendToEmail(), GetServer().fAppName + " Admin Notification",
                        "Your " + GetServer().fAppName + " Server has started successfully.", false);
            } catch (Exception e) {
                OTPUtils.Log("Error sending email update: " + e.getMessage(), 12);
                GetServer().SetMsg("Error sending email update: " + e.getMessage());
            }
        }
    }

    // opens the database using the jdbc settings in the server properties.
    private void OpenDB() {
        String driverName = fServerProperties.getProperty("jdbcdriver");
        String url = fServerProperties.getProperty("jdbcurl");
        String username = fServerProperties.getProperty("jdbcusername");
        String password = fServerProperties.getProperty("jdbcpassword");
        String jdbcPropFile = fServerProperties.getProperty("jdpcpropfile");
        File propfile = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/" + jdbcPropFile);
        OTPSQLMgr.ReadSettings(propfile);

        fDBAccess = new OTPLocalDB(GetServerName(), driverName, url, username, password);
        // The flag is set once the access object has been constructed.
        m_bDBOpen = true;
    }

    /**
     * Close the database connection and perform any tasks to bring it down.
     */
    public void CloseDB() {
        // The flag is cleared before the close, so it reads closed even if CloseDB throws.
        m_bDBOpen = false;
        fDBAccess.CloseDB();
    }

    /**
     * Check to see if the system is busy.
     *
     */
    public boolean IsBusy() {
        return fDBAccess.IsBusy();
    }

    /**
     * Check to see if the client port is open
     */
    public boolean IsClientPortOpen() {
        if (fListener != null) {
            return true;
        }
        return false;
    }

    /**
     * Lets the caller know if shutdown hooks are active.
     *
     *
     * @return boolean Whether or not shutdown hooks in the server are supported
     *         and active
     */
    public boolean ShutdownHooksActive() {
        return fShutdownHooksActive;
    }

    /**
     * Checks the done status of the server
     *
     *
     * @return true if the server is done, false otherwise
     */
    public synchronized boolean Done() {
        return fDone;
    }

    /**
     * Sets the server's done status to true
     */
    public synchronized void ServerDone() {
        fDone = true;
    }

    /**
     * Lets the caller know the status of the server
     *
     *
     * @return true if the server is running, false otherwise
     */
    public static boolean ServerRunning() {
        if (OTPServer.GetServer() != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns true in a re-branded version of the application
     */
    public boolean OEMVersion() {
        return m_bOEMVersion;
    }

    /**
     * Checks to see if this is an oem version, and if the connect port is
     * specified.
     */
    public boolean OEMConnection() {
        // True only for OEM builds that have a positive request port.
        if (m_bOEMVersion && fRequestPort > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the version of the Office Tracker Server.
     */
    public String GetVersion() {
        return "10.1.4";
    }

    /**
     * Gets the logger for this server
     */
    public OTPLogger GetLogger() {
        synchronized (fLogLock) {
            return fLogger;
        }
    }

    /**
     * Sets the logger for this server
     */
    public void SetLogger(OTPLogger newLogger) {


        synchronized (fLogLock) {
            fLogger = newLogger;
        }
    }

    /**
     * Retrieves the static member storing the reference to the OTPServer
     * object.
     *
     *
     * @return a static handle to the OTP Server object
     */
    public static OTPServer GetServer() {
        return fgOTPServer;
    }

    /**
     * retrieves the server object
     */
    public httpd GetJigsawServer() {
        return fJigsawServer;
    }

    /**
     * Retrieves the start time of the server.
     *
     * @return A reference to the Date object representing the time when the
     *         server started
     */
    public Date GetStartTime() {
        return fStarttime;
    }

    /**
     * Gets the time zone used by this server.
     */
    public TimeZone GetTimeZone() {
        TimeZone m_serverTimezone;


        synchronized (this.m_serverTimezone) {
            m_serverTimezone = this.m_serverTimezone;
        }
        return m_serverTimezone;
    }

    /**
     * Sets the TimeZone used by this server, should not be called without
     * careful consideration. This action is not meant to be done willy-nilly
     */
    public void SetTimeZone(TimeZone newZone) {
        synchronized (m_serverTimezone) {
            m_serverTimezone = newZone;
            // The otpl file is written while the lock is held, so the new zone is stored to disk
            // along with the change.
            this.WriteOTPLFile();
        }
    }

    /**
     * Accessor function used to get a reference to the database access object.
     *
     *
     * @return a reference to the OTP Server's DB Access object
     */
    public OTPLocalDB GetDBAccess() {
        return fDBAccess;
    }

    /**
     * Takes in a new DB Access object for this server thread to use.
     *
     */
    public void SetDBAccess(OTPLocalDB accessDB) {
        fDBAccess = accessDB;
    }

    /**
     * Retrieves the OTPMailer SMTP mail object.
     *
     * @return OTPMailer The mailer object
     */
    public OTPMailer GetMailer() {
        return fMailer;
    }

    public synchronized int GetMaxUsers() {
        return fMaxUsers;
    }

    public synchronized void SetMaxUsers(int fNewMaxUsers) {
        fMaxUsers = fNewMaxUsers;
    }

    /**
     * The GetAvailUsers method retrieves the number of free connections
     * available to be handled by the server.
     *
     *
     * @return int Returns the number of free connections available.
     */
    public synchronized int GetAvailUsers() {
        int nNum = 0;
        synchronized (fConnectedUsers) {
            // The result is negative when more users are connected than fMaxUsers allows.
            nNum = fMaxUsers - fConnectedUsers.size();
        }

        return nNum;
    }

    public synchronized int GetMaxOSUsers() {
        return fMaxOSUsers;
    }

    public synchronized void SetMaxOSUsers(int fNewMaxUsers) {
        fMaxOSUsers = fNewMaxUsers;
    }

    public synchronized int GetMaxBBUsers() {
        return fMaxBBUsers;
    }

    public synchronized void SetMaxBBUsers(int fNewMaxUsers) {
        fMaxBBUsers = fNewMaxUsers;
    }

    public synchronized int GetAvailBBUsers() {
        int nNum = 0;
        synchronized (fConnectedBBUsers) {
            // The result is negative when more BlackBerry users are connected than fMaxBBUsers
            // allows.
            nNum = fMaxBBUsers - fConnectedBBUsers.size();
        }

        return nNum;
    }

    public void SetMsg(String msg) {
        synchronized (fMessage) {
            fMessage = msg;
        }

    }

    public String GetMsg() {


        synchronized (fMessage) {
            return fMessage;
        }
    }

    public synchronized void FirstViewing(boolean bFirst) {
        synchronized (fServerProperties) {
            fServerProperties.setProperty("firstviewing", Boolean.toString(bFirst));
            fSettingsDirty = true;
        }
    }

    public synchronized boolean FirstViewing() {
        boolean parseBoolean;


        synchronized (fServerProperties) {
            // A missing or non-"true" value parses as false.
            parseBoolean = Boolean.parseBoolean(fServerProperties.getProperty("firstviewing"));
        }
        return parseBoolean;
    }

    public boolean SettingsDirty() {


        synchronized (fServerProperties) {
            return fSettingsDirty;
        }
    }

    public void SetLastBackupMsg(String msg) {
        // The message is stored only when the old database format is version 14 or later.
        if (GetOldDatabaseVersion() >= 14) {
            GetDBAccess().SetLastBackupMsg(msg);
        }
    }

    public String GetLastBackupMsg() {
        return GetDBAccess().GetLastBackupMessage();
    }

    public int GetMaxContactFindResults() {
        return GetDBAccess().GetMaxContactFind();
    }

    public void SetMaxContactFindResults(int nMax) {
        GetDBAccess().SetMaxContactFind(nMax);
    }

    public int GetMaxFindResults() {
        return GetDBAccess().GetMaxFind();
    }

    public void SetMaxFindResults(int nMax) {
        GetDBAccess().SetMaxFind(nMax);
    }

    public int GetListenPort() {
        int parseInt;


        synchronized (fServerProperties) {
            // Integer.parseInt throws if listenport is missing or not numeric.
            parseInt = Integer.parseInt(fServerProperties.getProperty("listenport"));
        }
        return parseInt;
    }

}
