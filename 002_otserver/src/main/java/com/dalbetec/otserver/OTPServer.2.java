/*
 * Boots and holds the server that runs inside a Jigsaw httpd. startup runs once, in a fixed order:
 * settings, logger, database, listen sockets, a database version upgrade or rebuild, web client,
 * default data, CGI paths, then the mailer, alarmer and idler. Most accessors below read or write
 * fServerProperties while holding that object's monitor. Several setters also mark fSettingsDirty.
 * The static GetServer accessor gives other components the shared instance. startup's own version
 * and email steps reach the server through it as well.
 */
package com.dalbetec.otserver;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.clientsupport.OTPConnectedUser;
import com.dalbetec.otserver.clientsupport.OTPLock;
import com.dalbetec.otserver.db.OTPDBAccess;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.objects.OTPKeywordIterator;
import com.dalbetec.otserver.db.objects.OTPLabelIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.threads.OTPAlarmer;
import com.dalbetec.otserver.threads.OTPIdler;
import com.dalbetec.otserver.threads.OTPListener;
import com.dalbetec.otserver.threads.OTPShutdownHook;
import com.dalbetec.otserver.utils.OTPLogger;
import com.dalbetec.otserver.utils.OTPMailer;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.XSLTHandler;
import com.dalbetec.otserver.webclient.session.ClientSessionManager;
import com.dalbetec.otserver.webclient.xmlgen.DisplayGenerator;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import org.w3c.jigsaw.http.httpd;

/**
 * Extends Thread, but startup does its work on the calling thread and hands long-running work to
 * the listener, alarmer and idler threads it creates.
 */
public class OTPServer extends Thread {
  // Server data members
  // General
  private boolean     fShutdownHooksActive = false;
  /**
   * Set at the start of startup, so GetStartTime returns null until startup has run.
   */
  private Date        fStarttime;
  /**
   * Shared instance returned by GetServer; ServerRunning counts the server as running whenever
   * this is non-null.
   */
  private static OTPServer fgOTPServer            = null;
  private static boolean   m_bOEMVersion = false;
  private OTPDBAccess fDBAccess            = null;
  private httpd       fJigsawServer            = null;
  private OTPMailer     fMailer                  = null;
  private ClientSessionManager fWebClientManager    = null;
  private OTPIdler      fIdler                   = null;
  private OTPListener   fListener                = null;
  /**
   * Holds the most recently opened listen socket, so once the external socket opens it refers to
   * that one rather than the client socket.
   */
  private ServerSocket otpSocket               = null;
  private OTPListener   fOEMListener                = null;
  private OTPAlarmer    fAlarmer                 = null;
  // Locks
  public Object         fSignal                  = null;
  public Object         fLogLock                 = null;
  public String         fAppName                 = "Office Tracker";
  /**
   * External request port; OEMConnection is true only when this is above zero in the OEM version.
   */
  public int            fRequestPort             = 0;
  /**
   * When false, a stored serial number equal to "demo" in any letter case is cleared during
   * startup.
   */
  public boolean        fAllowDemo               = true;
  // Logging
  private static OTPLogger fLogger;
  // User information
  private boolean fDone                     = false;
  /**
   * Ceiling used by GetAvailUsers; SetMaxUsers can lower it below the current connection count.
   */
  private int   fMaxUsers                  = 32000;
  /**
   * Hour of day, one of 2, 10 or 18, picked by startup as the next point on an eight-hour grid
   * that begins at 02:00.
   */
  private int             fNextUserCountRefresh    = 0;
  private String fMessage                  = "None";
  private Properties         fServerProperties      = null;
  /**
   * Set by property setters while they hold the fServerProperties monitor; SettingsDirty reads it
   * under the same monitor.
   */
  private boolean fSettingsDirty           = false;
  private Vector<OTPConnectedUser> fConnectedUsers        = null;
  private Vector<OTPLock> m_lockedContacts        = null;
  /**
   * Must run once before the other instance methods, because it creates the vectors, locks, logger
   * and database that they dereference. Settings are read before OpenDB, which pulls the JDBC keys
   * from them. The stored database version is compared and used before database_version is
   * overwritten with 12.
   */
  public void startup(httpd server) {

    fJigsawServer = server;

    // Open the Server ----------------------------------------------

    // Allocate the vectors
    fStarttime = new Date();
    // Initial capacity 10, growing by 10 each time the vector fills.
    fConnectedUsers = new Vector<OTPConnectedUser>(10, 10);
    m_lockedContacts = new Vector<OTPLock>(10, 10);
    
    // Locks
    fSignal = new Object();
    fLogLock = new Object();
    
    // Startup log entry
    String startupLogEntry = null;
    
    // OEM settings and the app name are set before the banner is built, so the banner shows the
    // OEM name.
    if(OEMVersion())
        {
        ReadOEMSettings();
        fAppName = "Scheduler";
        }
    
    // If getLocalHost throws, startupLogEntry stays null and the banner is only reported on
    // stdout, not written to the log.
    try {
      InetAddress localAddress = InetAddress.getLocalHost();
      startupLogEntry = new String("Starting " + fAppName + " Server version " + 
                                   GetVersion() + ", Copyright 1992-2006 Example Soft Inc., on " + 
                                   localAddress);
      System.out.println(startupLogEntry);
    } catch (Exception ioe) {
      System.out.println("Unknown local host: " + ioe);
    }

    String osName = System.getProperty("os.name");

    // Shutdown hooks are installed only when the OS name lacks "Windows"; the flag records this
    // for ShutdownHooksActive and the log line below.
    if (osName.indexOf("Windows") < 0) {
      OTPShutdownHook shutdownHook = new OTPShutdownHook();
      Runtime.getRuntime().addShutdownHook(shutdownHook);
      fShutdownHooksActive = true;
    }
    
    // The logger is created after the banner has been printed, so the banner reaches the log only
    // through the later Log call.
    fLogger = new OTPLogger();
    fLogger.initialize(server, true);
    if(startupLogEntry != null)
      Log(startupLogEntry, 0);

    if (fShutdownHooksActive)
      Log("Server shutdown hooks installed on " + osName, 0);
    else
      Log("Server shutdown hooks not installed on " + osName, 0);
    
    // Read the settings ---------------------------------------------

    ReadSettings();
    
    // Clears the serial number only when it is "demo" (case-insensitive) and fAllowDemo is false.
    if(GetSerialNumber().equalsIgnoreCase("demo"))
      if(!fAllowDemo)
        StoreSerialNumber("");

    // Startup the database ------------------------------------------------------

    OpenDB();

    // Server subscription annual code
    Log("Checking for annual subscription.", 0);
    // The database's annual code is copied in only when no code is already held locally, so a
    // local code takes precedence.
    if(GetAnnualCode().length() == 0)
      SetAnnualCode(fDBAccess.GetAnnualCode());

    // Make sure Jigsaw has the right settings ---------------------------------

    Log("Updating Jigsaw settings.", 0);
    UpdateJigsawSettings();

    // Open the socket ---------------------------------------------------------


    Log("Opening server socket: " + (new SimpleDateFormat()).format(new Date()), 0);
    try
    {
      // Backlog of 5 pending connections. If opening fails, fListener stays null, IsClientPortOpen
      // reports false, and startup continues without a client listener.
      otpSocket = new ServerSocket(GetListenPort(), 5);
      OTPListener otpListenerThread = new OTPListener(this, otpSocket, false);
      otpListenerThread.start();
      fListener = otpListenerThread;
      Log("Server socket opened: " + (new SimpleDateFormat()).format(new Date()), 0);
    } catch (Exception e)  {
      Log("Exception when creating server socket: " + e, 2);
      Log("Couldn't open listen socket " + GetListenPort() + " " + e,  2);
      fListener = null;
    }

    if(OEMConnection())
      {
      // Open external socket
      Log("Opening server external socket: " + (new SimpleDateFormat()).format(new Date()), 0);
      try
      {
        // Opens the second listener on fRequestPort and flags it true to mark it as the external
        // one; a failure leaves fOEMListener null and startup goes on.
        otpSocket = new ServerSocket(fRequestPort, 5);
        OTPListener otpListenerThread = new OTPListener(this, otpSocket, true);
        otpListenerThread.start();
        fOEMListener = otpListenerThread;
        Log("Server external socket opened: " + (new SimpleDateFormat()).format(new Date()), 0);
      } catch (Exception e)  {
        Log("Exception when creating server external socket: " + e, 2);
        Log("Couldn't open listen socket " + fRequestPort + " " + e,  2);
        fOEMListener = null;
      }
    }
      
    Calendar today = Calendar.getInstance();
    
    // An unregistered server has its client sockets, web viewer and Palm sync all switched off,
    // and its first-viewing flag cleared.
    if(!ServerRegistered())
    {
      OTPUtils.Log("Server not registered, deactivating client sockets", 0);
      DeactivateSockets();
      DeactivateWebViewer();
      SetWebViewerActive(false);
      // Deactivate the palm server
      DeactivatePalmSync();
      SetPalmSyncActive(false);
      FirstViewing(false);
    }
    else
      {
      // Registered, maybe no login is allowed
      SetNoLoginIfDemo();
      // A demo keeps its first-viewing flag unless the database version changed; every other
      // registered server clears it.
      if(Demo())
      {
        // The demo keeps first viewing unless the database version changed
        if(DatabaseVersionChanged())
          FirstViewing(false);
      }
      else
        FirstViewing(false);
    }

    // Stores the minute within the hour (0 to 59), not a full timestamp.
    SetLastRegCheck(today.get(Calendar.MINUTE));
    // See if the database version has changed
    boolean bOpenSockets = AcceptClients();
    
    if (DatabaseVersionChanged()) {
      Log("Server database format has changed. Backing up and rebuilding Database...", 0);
      if (bOpenSockets) {
        Log("Client sockets deactivated for upgrade.", 0);
        DeactivateSockets();
      }

      // Backup the database
      String backupfilename = GetServer().GetDefaultBackupName();
      
      // Set the old version for the backup
      fDBAccess.SetVersion(GetOldDatabaseVersion());      
      fDBAccess.BackupDB(backupfilename, 0);
      
      fDBAccess.SetVersion(12);
      
      // Older databases switch to HSQL database as default
      if (GetOldDatabaseVersion() < 7) {
        Log("Changing to new database driver.", 0);
        // The old connection is closed first; OpenDB then re-reads the JDBC properties just
        // replaced, so those puts must come before it.
        fDBAccess.CloseDB(); 
        fServerProperties.put("jdbcdriver", "org.hsqldb.jdbcDriver");
        fServerProperties.put("jdbcurl", "jdbc:hsqldb:file:OTDatabase/otdb");
        fServerProperties.put("jdbcusername", "sa");
        fServerProperties.put("jdbcpassword", "");
        fServerProperties.put("jdpcpropfile", "HSQLDB.prp");      
        OpenDB();
      }
      
      File backupDir = new File(GetServer().GetBackupDirectory());
      File backupFile = new File(backupDir, backupfilename);
      // Rebuilds from the backup just written in the backup directory, then upgrades from the old
      // version, which is still readable at this point.
      fDBAccess.RebuildDB(backupFile);   
      fDBAccess.UpgradeDB(GetOldDatabaseVersion());
      if (bOpenSockets) {
        ActivateSockets();
        Log("Client sockets reactivated.", 0);
      }
    }
    else
    {
      fDBAccess.SetVersion(12);
      
      // Next, check for a non graceful shutdown
      if (WasShutDownOK() == 0) {
        Log("Server was not shut down properly. Rebuilding Database...", 1);
        if (bOpenSockets) {
          OTPUtils.Log("Client sockets deactivated for rebuild.", 0);
          DeactivateSockets();
        }
        // A null backup file is passed for this in-place rebuild, unlike the upgrade path, which
        // rebuilds from its backup file.
        fDBAccess.RebuildDB(null);
        if (bOpenSockets) {
          ActivateSockets();
          OTPUtils.Log("Client sockets reactivated.", 0);
        }
      }
    }

    // Mark the database as in use
    SetShutDownOK(0);
    // From here on GetOldDatabaseVersion returns 12, so every version check above must come before
    // this line.
    fServerProperties.put("database_version", String.valueOf(12));

    // Startup the web client --------------------------------------------------

    DisplayGenerator.Initialize(this);
    // Display generation and templates are initialized before the session manager is created from
    // this server.
    XSLTHandler.CreateTemplates(this);
    fWebClientManager = new ClientSessionManager(this);
    Log("Web client initialized.", 0);
    // Import any calendars or address books
    CheckForImportFiles();

    // Initialize permissions and labels if needed --------------------------

    String serverName = GetServerName(); 
    // Both owner and grantee of the default slip are this Everyone name, scoped to the configured
    // server name.
    OTPName everyOneName = new OTPName("Everyone", serverName);
    // Default permissions
    if(fDBAccess.FindPermissionSlip(everyOneName, everyOneName) == null)
    {
      Log("Adding default everyone permissions.", 0);
      OTPPermissionSlip everyoneSharing = new OTPPermissionSlip(everyOneName, everyOneName);
      everyoneSharing.SetPermissions(OTPPermissionSlip.m_DefaultEveryOnePermissions);
      everyoneSharing.CommitToDB();
      PermissionsChanged();
    }
    // Default labels
    try
    {
      OTPLabelIterator labelIter = fDBAccess.GetOTPLabelIterator(false);
      // Default labels are added only when the label table is empty. In the OEM version, the five
      // built-in labels are added only when ReadOEMLabels returns false.
      if (!labelIter.hasMoreElements())
      {
        Log("Adding default labels.", 0);
        if(OEMVersion())
        {
          if(!ReadOEMLabels())
          {
            fDBAccess.AddLabel("Meeting", "EF4E7D");
            fDBAccess.AddLabel("Vacation", "4CEB5A");
            fDBAccess.AddLabel("High Priority", "FC7200");
            fDBAccess.AddLabel("Medium Priority", "FF8040");
            fDBAccess.AddLabel("Low Priority", "FFFF00");
          }
        }
        else
        {
          fDBAccess.AddLabel("Meeting", "EF4E7D");
          fDBAccess.AddLabel("Vacation", "4CEB5A");
          fDBAccess.AddLabel("High Priority", "FC7200");
          fDBAccess.AddLabel("Medium Priority", "FF8040");
          fDBAccess.AddLabel("Low Priority", "FFFF00");
        }
        LabelsChanged();
      }
      labelIter.close();

    } catch (Exception e) {
      Log("Error getting lables " + e.toString(), 2);
    }

    // Default keywords
    try
    {
      OTPKeywordIterator keywordIter = fDBAccess.GetOTPKeywordIterator(false);
      
      // Default keywords are seeded only when no keyword exists yet.
      if (!keywordIter.hasMoreElements())
      {
        Log("Adding default keywords.", 0);
        fDBAccess.AddKeyword("Home");
        fDBAccess.AddKeyword("Office");
        KeywordsChanged();
      }
      keywordIter.close();

    } catch (Exception e) {
      Log("Error getting keywords " + e.toString(), 2);
    }

    // Write out the calendar button template to the web page
    WriteCalendarButtonBarPage();
    
    // Settup the CGI --------------------------------------------------------------
    String cgiinterpreter = fDBAccess.GetCGIInterpreter();

    // Get the root directory for location of cgi
    File root = fJigsawServer.getRootDirectory();
    String path = root.getPath();

    // The cgisetup property must be present, or equals throws NullPointerException. An interpreter
    // path is chosen when cgisetup is "yes" or the database holds none, and cgisetup is then set
    // to "no".
    if(fServerProperties.getProperty("cgisetup").equals("yes") || cgiinterpreter.length() == 0) {
      //
      // Setup cgi support. Get the interpreter.
      //
      int nIndex = path.indexOf("Jigsaw");
      if (osName.indexOf("Windows") < 0) {
        cgiinterpreter = "/usr/bin/perl";
      } else {
        // Builds the path from the part of the root before "Jigsaw". For root C:/OT/Jigsaw, nIndex
        // is 6, giving C:/OT/perl/bin/perl.exe; a root without "Jigsaw" makes substring throw.
        cgiinterpreter = new String(path.substring(0, nIndex) + "perl/bin/perl.exe");
      }
      fServerProperties.setProperty("cgisetup", "no");
    }

    // Perl's -x switch followed by a directory changes to that directory before running the
    // script. With root /srv/Jigsaw this gives -x/srv/Jigsaw/WWW/cgi-bin/Calendars.
    String cgicommandline1 = new String("-x" + path + "/WWW/cgi-bin/Calendars");
    String cgicommandline2 = new String(path + "/WWW/cgi-bin/Calendars/calendar.cgi");
    UpdateCalendarCGISettings(cgiinterpreter, cgicommandline1, cgicommandline2);
    
    cgicommandline1 = new String("-x" + path + "/WWW/Dalbetec");
    cgicommandline2 = new String(path + "/WWW/Dalbetec/OTPLog.cgi");
    UpdateLogCGISettings(cgiinterpreter, cgicommandline1, cgicommandline2);
    
    // Start the mailer thread ---------------------------------------------------
    
    Log("Initializing email notification.", 0);
    // Mailer settings (SMTP host, authentication, credentials, SSL) come from the database, so
    // OpenDB must already have run.
    fMailer = new OTPMailer(this, fDBAccess.GetSMTPHost(), fDBAccess.GetAuthReq(),
                            fDBAccess.GetSMTPUsername(), fDBAccess.GetSMTPPassword(), fDBAccess.GetSSLReq());
    
    // Start the alarmer thread --------------------------------------------------

    Log("Initializing reminder thread.", 0);
    fAlarmer = new OTPAlarmer(this);
    fAlarmer.start();

    // Finally check for an activated Palm Desktop Access ------------------------

    if (PalmSyncActive())
      ActivatePalmSync();
    
    // and now for External DB Access
    if (ExternalDBAccessActive())
      StartExternalDBAccessServer();

    // Calc when the idler action should be performed
    Calendar now = Calendar.getInstance();
    // Starts at today's 02:00:00.000 and adds eight hours until it is no earlier than now. At
    // 13:30 the steps are 2, 10, 18, so 18 is stored; at exactly 02:00:00.000 it stays 2.
    Calendar twoam = Calendar.getInstance();
    twoam.set(Calendar.HOUR_OF_DAY, 2);
    twoam.set(Calendar.MINUTE, 0);
    twoam.set(Calendar.SECOND, 0);
    twoam.set(Calendar.MILLISECOND, 0);
    while(twoam.getTimeInMillis() < now.getTimeInMillis()) twoam.add(Calendar.HOUR_OF_DAY, 8);
    fNextUserCountRefresh = twoam.get(Calendar.HOUR_OF_DAY);
    
    // Create the idle thread
    OTPIdler otpIdleThread = new OTPIdler(this);
    otpIdleThread.start();
    fIdler = otpIdleThread;

    // Email server started if requested
    if(GetServer().GetDBAccess().GetSendEmailUpdates())
    {
      try
      {
        GetServer().GetMailer().SendEMail(GetServer().GetDBAccess().GetSMTPEmail(), GetServer().GetDBAccess().GetSendToEmail(), new String(GetServer().fAppName + " Admin Notification"), new String("Your " + GetServer().fAppName + " Server has started successfully."), false);
      } catch (Exception ex) {
        OTPUtils.Log("Error sending email update: " + ex.getMessage(), 12);
        GetServer().SetMsg(new String("Error sending email update: " + ex.getMessage()));
      }
    }
    
  }

  /**
   *  Open the database
   */
  private void OpenDB() {
  
    // Open the database ---------------------------------------------------------
    
    String driverName =    fServerProperties.getProperty("jdbcdriver");
    String url =           fServerProperties.getProperty("jdbcurl");
    String username =      fServerProperties.getProperty("jdbcusername");
    String password =      fServerProperties.getProperty("jdbcpassword");
    String jdbcPropFile =  fServerProperties.getProperty("jdpcpropfile");
    // Read the database property file from the WWW root
    File propfile = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/" + jdbcPropFile);
    OTPSQLMgr.ReadSettings(propfile);

    fDBAccess = new OTPLocalDB(GetServerName(), driverName, url, username, password);
  }
  
  /**
   *  Close the database
   */
  public void CloseDB() {
    fDBAccess.CloseDB();
  }
  
  /**
   *  Return true if the database is busy.
   */  
  public boolean IsBusy() {
    return fDBAccess.IsBusy();
  }
    
  /**
   *  Returns true if the client socket is open.
   */
  public boolean IsClientPortOpen() {
    // Reports open when the client listener was created; if the ServerSocket failed, fListener
    // stays null.
    if(fListener != null)
      return true;
    else return false;
  }

  /**
   *  Return true if the server is using Shutdown Hooks.
   */
  public boolean ShutdownHooksActive() {
    return fShutdownHooksActive; 
  }
  
  /**
   *  Return true if the server is done
   */
  synchronized public boolean Done() {
    return fDone;
  }
  
  // Server is done
  synchronized public void ServerDone() {
    fDone = true;
  }
  
  /**
   *  Return true if the server is running
   */
  static public boolean ServerRunning() {
    if(GetServer() != null)
      return true;
    else
      return false;
  }

  /**
   *  Return true if we are running OEM version
   */
  public boolean OEMVersion() {
    return m_bOEMVersion;
  }
  
  /**
   *  Return true if running OEM external connection
   */
  public boolean OEMConnection() {
    // Requires both the OEM flag and a request port above zero.
    if(m_bOEMVersion && fRequestPort > 0)
      return true;
    else return false;
  }
  
  /**
   *  Get the server version
   */
  public String GetVersion() {
    return "9.1";
  }
  
  /**
   *  Get the logger
   */
  public OTPLogger GetLogger() {
    // Synchronizes on fLogLock, which exists only after startup.
    synchronized(fLogLock) {
      return fLogger;
    }
  }
  
  public void SetLogger(OTPLogger newLogger) {
    synchronized(fLogLock) {
      fLogger = newLogger;
    }
  }
    
  /**
   *  Return the server object
   */
  public static OTPServer GetServer() {
    return fgOTPServer;
  }
  
  /**
   *  Get the server this server is running under
   */
  public httpd GetJigsawServer() {
    return fJigsawServer;
  }

  /**
   *  Get the start time of the server
   */
  public Date GetStartTime() {
    return fStarttime;
  }
  
  /**
   * Get the server database
   */
  public OTPDBAccess GetDBAccess() {
    return fDBAccess;
  }
  
  /**
   * Set a new database
   */
  public void SetDBAccess(OTPDBAccess accessDB) {
    fDBAccess = accessDB;
  }
  
  /**
   * Get the mailer
   */
  public OTPMailer GetMailer() {
    return fMailer;
  }

  /**
   * Get the max number of connected users
   */
  synchronized public int GetMaxUsers() {
    return fMaxUsers;
  }
  
  /**
   * Set a new max num of connected users
   */
  synchronized public void SetMaxUsers(int fNewMaxUsers) {
    fMaxUsers = fNewMaxUsers;
  }
  
  /**
   * Get the number of users who can still connect.
   */
  synchronized public int GetAvailUsers() {
    // With the default 32000 and 5 connected users this gives 31995; it goes negative if the
    // maximum is set below the current count.
    return fMaxUsers - fConnectedUsers.size();
  }
  
  // Message interface
  public void SetMsg(String msg) {
    synchronized(fMessage) {
      fMessage = msg;
    }
  }
  
  public String GetMsg() {
    synchronized(fMessage) {
      return fMessage;
    }
  }
  
  /**
   * Stores the flag as the text "true" or "false" and marks the settings dirty.
   */
  public synchronized void FirstViewing(boolean bFirst) {
    synchronized(fServerProperties) {
      fServerProperties.setProperty("firstviewing", Boolean.toString(bFirst));
      fSettingsDirty = true;
    }
  }
  
  public synchronized boolean FirstViewing() {
    synchronized(fServerProperties) {
      // A missing property parses to false.
      return Boolean.parseBoolean(fServerProperties.getProperty("firstviewing"));
    }
  }
  
  public boolean SettingsDirty() {
    synchronized(fServerProperties) {
      return fSettingsDirty;
    }
  }
  
  public void SetLastBackupMsg(String msg) {
    synchronized (fServerProperties) {
      fServerProperties.setProperty("lastbackupmsg", msg);
      fSettingsDirty = true;
    }
  }
  
  public String GetLastBackupMsg() {
    synchronized (fServerProperties) {
      return fServerProperties.getProperty("lastbackupmsg");
    }
  }
  
  public int GetMaxContactFindResults() {
    synchronized(fServerProperties) {
      // Integer.parseInt throws NumberFormatException if the key is missing or not numeric.
      return Integer.parseInt(fServerProperties.getProperty("maxcontactfind"));
    }    
  }

  public void SetMaxContactFindResults(int nMax) {
    synchronized(fServerProperties) {
      fServerProperties.put("maxcontactfind", Integer.toString(nMax));
      fSettingsDirty = true;
    }
  }
  
  public int GetMaxFindResults() {
    synchronized(fServerProperties) {
      return Integer.parseInt(fServerProperties.getProperty("maxfind"));
    }    
  }

  public void SetMaxFindResults(int nMax) {
    synchronized(fServerProperties) {
      fServerProperties.put("maxfind", Integer.toString(nMax));
      fSettingsDirty = true;
    }
  }
  
  /**
   * Parsed on each call; startup uses it to open the client socket.
   */
  public int GetListenPort() {
    synchronized(fServerProperties) {
      return Integer.parseInt(fServerProperties.getProperty("listenport"));
    }
  }
  
  public String GetServerName() {
    synchronized (fServerProperties) {
      return fServerProperties.getProperty("servername");
    }
  }

  public void SetServerName(String servername) {
    synchronized (fServerProperties) {
      fServerProperties.put("servername", servername);
      fSettingsDirty = true;
    }
  }

  
  // Log options
  // Info
  public boolean LogInfo() {
    synchronized(fServerProperties) {
      // Matches only the exact lowercase "true" that Boolean.toString writes; a missing key throws
      // NullPointerException.
      return fServerProperties.getProperty("loginfo").equals("true");
    }
  }
  public void LogInfo(boolean bLogIt) {
    synchronized(fServerProperties) {
      fServerProperties.setProperty("loginfo", Boolean.toString(bLogIt));
    }
  }
 
  // Warning
  public boolean LogWarning() {
    synchronized(fServerProperties) {
      return fServerProperties.getProperty("logwarning").equals("true");
    }    
  }
  public void LogWarning(boolean bLogIt) {
    synchronized(fServerProperties) {
      fServerProperties.setProperty("logwarning", Boolean.toString(bLogIt));
    }
  }
  
  // If log information by email
  public short LogEmailInfo() {
    synchronized(fServerProperties) {
      // Short.parseShort throws NumberFormatException when the value lies outside -32768 to 32767
      // or is missing.
      return Short.parseShort(fServerProperties.getProperty("logemailinfo"));    
    }
  }
  public void LogEmailInfo(short LogWhat) {
    synchronized(fServerProperties) {
        fServerProperties.setProperty("logemailinfo", Short.toString(LogWhat));
    }
  }
  
  // If log warnings by email
  public boolean LogEmailWarning() {
    synchronized(fServerProperties) {
      return fServerProperties.getProperty("logemailwarning").equals("true");
    }
  }
  public void LogEmailWarning(boolean bLogIt) {
    synchronized(fServerProperties) {
      fServerProperties.setProperty("logemailwarning", Boolean.toString(bLogIt));
    }
  }
  
  public int WasShutDownOK() {
    return 1;
  }

  /**
   * startup writes 0 here to mark the database as in use.
   */
  public void SetShutDownOK(int shutdownflag) {
    synchronized(fServerProperties) {
      fServerProperties.put("shutdownflag", String.valueOf(shutdownflag));
      fSettingsDirty = true;
    }
  }

  /**
   * Defaults to 12 when database_version is absent. Callers must read it before startup overwrites
   * the key with 12, or the old version is lost.
   */
  public int GetOldDatabaseVersion() {
    int saveddbversion;
    synchronized(fServerProperties) {
      saveddbversion = 12;
      String dbVersionString = fServerProperties.getProperty("database_version");
      
      if(dbVersionString != null)
        saveddbversion = Integer.parseInt(dbVersionString);

      return saveddbversion;
    }
  }
}
