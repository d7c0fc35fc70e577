/*
 * Runs a scheduling server as one process-wide instance. main passes its first two arguments to
 * Jigsaw's ServerHandlerManager, and StartOTPServer creates the instance and calls startup.
 * startup reads the license and settings files, opens the JDBC database, upgrades it when the
 * stored version is below 15, seeds default records and starts the listener, reminder, idle and
 * optional sync threads. Listener threads pass each decoded request to processMessage,
 * processBBMessage or ServiceOEMConnection, which buffer a reply, prefix a header and write it to
 * the socket, mostly by delegating to the OTPLocalDB object. Shared state includes the
 * connected-user and contact-lock vectors, the change counters clients poll, the Properties object
 * behind persisted settings and feature flags taken from the serial number; ShutDown marks the
 * server done, joins the threads and saves dirty settings.
 */
package com.dalbetec.otserver;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.client.OTPConnectedUser;
import com.dalbetec.otserver.client.OTPLock;
import com.dalbetec.otserver.client.bbclient.BBConnectedUser;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.settings.BackupSettings;
import com.dalbetec.otserver.settings.PalmSyncSettings;
import com.dalbetec.otserver.settings.SSLSettings;
import com.dalbetec.otserver.settings.WebExportSettings;
import com.dalbetec.otserver.threads.OTPAlarmer;
import com.dalbetec.otserver.threads.OTPExternalAccessServer;
import com.dalbetec.otserver.threads.OTPIdler;
import com.dalbetec.otserver.threads.client.OTPBBListener;
import com.dalbetec.otserver.threads.client.OTPListener;
import com.dalbetec.otserver.threads.client.OTPPalmSyncListener;
import com.dalbetec.otserver.utils.OTPLogger;
import com.dalbetec.otserver.utils.OTPMailer;
import com.dalbetec.otserver.web.apptsched.registrant.OnlineRegistrantManager;
import com.dalbetec.otserver.web.apptsched.session.OnlineSessionManager;
import com.dalbetec.otserver.web.client.session.ClientSessionManager;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import org.w3c.jigsaw.daemon.ServerHandlerManager;
import org.w3c.jigsaw.http.httpd;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.iterators.OTPKeywordIterator;
import com.dalbetec.otserver.db.iterators.OTPLabelIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.threads.OTPShutdownHook;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.apptsched.utils.OnlineSchedCSSWriter;
import com.dalbetec.otserver.web.xmlgen.DisplayGenerator;
import java.io.File;
import java.net.InetAddress;
import com.dalbetec.otserver.client.bbclient.BBClientMessage;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.objects.OTPLabel;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import org.w3c.tools.resources.ProtocolException;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.objects.BBSyncInfo;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.RecurringInfo;
import com.dalbetec.otserver.db.support.BBSyncUser;
import com.dalbetec.otserver.threads.OTPShutdownFull;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.utils.LockResult;
import com.dalbetec.otserver.db.importexport.OTPImportDB;
import com.dalbetec.otserver.db.iterators.OTPUserMessageIterator;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import java.net.UnknownHostException;
import javax.mail.MessagingException;
import com.dalbetec.otserver.db.iterators.OTPCategoryIterator;
import com.dalbetec.otserver.db.iterators.OTPGroupIterator;
import java.util.Iterator;
import java.util.TreeSet;
import org.w3c.jigsaw.auth.AuthRealm;
import org.w3c.jigsaw.auth.AuthUser;
import org.w3c.jigsaw.auth.RealmsCatalog;
import org.w3c.tools.resources.InvalidResourceException;
import org.w3c.tools.resources.ResourceReference;
import java.util.Hashtable;
import org.w3c.jigsaw.auth.GenericAuthFilter;
import org.w3c.tools.resources.FramedResource;
import org.w3c.tools.resources.LookupResult;
import org.w3c.tools.resources.LookupState;
import org.w3c.tools.resources.MultipleLockException;
import org.w3c.tools.resources.Resource;
import org.w3c.jigsaw.frames.CgiFrame;
import com.syncbuilder.sync.NetworkHSSocketImplFactory;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Only one instance is kept, in fgOTPServer; startup runs on whichever thread calls
 * StartOTPServer, and the listener and worker threads it creates reach the instance through
 * GetServer.
 */
public class OTPServer extends Thread
{
	// versions
	public static final String 	kServerVersion				= "10.1.4";
	public static boolean 		debug 						= false;	public static int 			level;

	// four-character codes packed into ints
	public static final int  	kTypeNull					= 1853189228;
	public static final int  	kTypeRecord				= 1919247215;
	public static final int  	kTypeChar				= 1413830740;
	public static final int  	kTypeLongDateTime		= 1818522656;
	public static final int  	kTypeLabel				= 1164730988;
	public static final int  	kTypeName				= 1886282093;
	public static final int  	kTypeColor				= 1668246642;
	public static final int  	kTypeRGB				= 1666336578;
	public static final int  	kTypeList				= 1818850164;
	public static final int  	kTypeItemType			= 1232366964;
	public static final int  	kTypeEnum				= 1701737837;
	public static final int  	kTypeMail		        = 1298229580;
	/**
	 * processMessage routes these two message types to DoGetData and DoSetData; its case labels
	 * repeat the numeric values as literals, so a change here must be made there as well.
	 */
	public static final int  	kGetDataTag				= 1734702180;
	public static final int  	kSetDataTag				= 1936028772;

	/**
	 * Both of these message types are handled by the same method, DoDelete.
	 */
	public static final int  	kCut					= 1668641824;
	public static final int  	kDelete					= 1684368495;

	/**
	 * Routed to DoFindOpenTime and DoFindEvents, which hand the whole request to the database
	 * object.
	 */
	public static final int  	kFindOpenTime			= 1181635693;
	public static final int  	kFindEvents				= 1181639749;
	/**
	 * The opened notice records the client's identity on its connected-user entry; after the
	 * closed notice processMessage drops the connection and closes the socket.
	 */
	public static final int  	kOpenedFromClientAE		= 1232490352;
	public static final int  	kClosedFromClientAE		= 1232487276;

	/**
	 * processMessage checks for kIsNameOnServer explicitly and always closes the socket after
	 * answering it.
	 */
	public static final int  	kCreateNameOnServer  	= 1668441441;
	public static final int  	kIsNameOnServer  		= 1769164365;

	/**
	 * Each summary request is forwarded unchanged to the matching OTPLocalDB method, which reads
	 * the rest of the request and writes the reply body.
	 */
	public static final int  	kGetNotificationSummary	= 1853117293;
	public static final int  	kGetPermissionSummary	= 1886212973;
	public static final int  	kGetEventSummary		= 1702253421;
	public static final int  	kGetContactSummary		= 1668567917;
	public static final int  	kGetCustomFieldSummary	= 1668633453;
	public static final int  	kGetCategorySummary		= 1667322733;
	public static final int  	kGetLabelSummary		= 1818317677;
	public static final int  	kGetKeywordSummary		= 1803113325;
	public static final int  	kGetNamesSummary		= 1852658541;

	/**
	 * Routed to DoCreateElement, which forwards it to the database object.
	 */
	public static final int  	kAECreateElement		= 1668441452;

	/**
	 * kLockUnlock goes to DoLockUnlock, which handles only contact locks kept in m_lockedContacts.
	 */
	public static final int  	kCheckForConflict  		= 1667787590;
	public static final int  	kLockUnlock  			= 1819239275;
	public static final int  	kGetAlarmSummary		= 1634489197;

	public static final int  	kTransferContacts		= 1953653614;

	/**
	 * kHeartbeat is answered by echoing the client's version followed by 1; kShutdown makes
	 * processMessage stop the server and then start a full shutdown thread.
	 */
	public static final int  	kHeartbeat				= 1752457844;
	public static final int  	kShutdown				= -268435457;

	// Response messages
	public static final int  	kDemoExpired			= 1000;
	public static final int 	kNotRegistered			= 2000;
	public static final int 	kTooManyClients			= 3000;
	public static final int 	kShuttingDown			= 4000;
	public static final int  	kAnnualExpired			= 5000;

	// Data types from the server
	public static final int  	kServerNameAndReg		= 1400262253;
	public static final int 	kServerNameList			= 1399023726;
	public static final int 	kBoardNames				= 1113869933;
	public static final int 	kServerTime				= 1400263789;
	public static final int 	kChangeCounts			= 1937138547;

	/**
	 * Item codes for which DoGetData answers a server property rather than a database element.
	 */
	public static final int  	kOTPServer				= 1868720672;
	public static final int  	kOTPApp					= 1667330160;

	// Scripting elements
	public static final int 	cScheduleEvent			= 1399354996;
	public static final int 	cNotificationMsg		= 1316244807;
	public static final int 	cContactAddress			= 1131377761;
	public static final int 	cStatus					= 1400136052;
	public static final int 	cScheduleName			= 1098149476;
	public static final int 	cPermissionInfo			= 1936484720;
	public static final int 	cContact				= 1668572020;
	public static final int 	cCustomField			= 1667462004;
	public static final int 	cCategory				= 1667457396;
	public static final int 	cLabel					= 1818321516;
	public static final int 	cKeyword				= 1803122532;
	public static final int 	cAlarm					= 1634497133;
	public static final int 	cPassword				= 1886615396;

	/**
	 * Message types handled by processBBMessage's switch, which uses the literal values 1, 2, 3
	 * and 99.
	 */
	public static final int 	kBBConnect				= 1;
	public static final int 	kBBUploadEvents			= 2;
	public static final int 	kBBDownloadEvents		= 3;
	/**
	 * Every handled reply body to a device starts with 90 before its result code.
	 */
	public static final int 	kBBAckNack				= 90;
	public static final int 	kBBDisconnect			= 99;

	/**
	 * Result values written after the 90 marker; login, upload and disconnect replies use 1 for
	 * success and 0 for failure.
	 */
	public static final int 	kBBAck					= 1;
	public static final int 	kBBNack					= 0;

	/**
	 * Change types carried per event in both directions: BBEvents reads 0 as added, 2 as deleted
	 * and any other value as updated, and SendBBEvents writes 0, 1 or 2 with the same meanings.
	 */
	public static final int 	kBBItemAdded			= 0;
	public static final int 	kBBItemUpdated			= 1;
	public static final int 	kBBItemDeleted			= 2;

	/**
	 * Third header word of every reply: the reply type for accepted clients and the error reply
	 * type when the body is only a refusal code.
	 */
	public static final int 	kMessageReplyType		= 1919970425;
	public static final int 	kMessageErrorReplyType	= 1701999218;
	/**
	 * ServiceOEMConnection follows these values: the first request must be type 1, later requests
	 * are 2 (update) or 99 (close), and replies carry type 0 or, after an update, 3, always with
	 * version 1.
	 */
	public static final int 	kMessageACKType			= 0;
	public static final int 	kMessageACKVersion		= 1;
	public static final int 	kMessageLoginType		= 1;	public static final int 	kMessageLoginVersion	= 1;
	public static final int 	kMessageUpdateType		= 2;	public static final int 	kMessageUpdateVersion	= 1;
	public static final int 	kMessageEventsType		= 3;	public static final int 	kMessageEventsVersion	= 1;
	public static final int 	kMessageShutdownType	= 99;	public static final int 	kMessageShutdownVersion	= 1;

	/**
	 * ServiceOEMConnection replies 1 when the first request is not a login and 2 when the access
	 * code does not match, and closes the socket in both cases.
	 */
	public static final int 	kInvalidMessage			= 1;
	public static final int 	kInvalidAccessCode		= 2;

	/**
	 * processMessage writes 10 as the first header word of every reply, matching
	 * kServerCommVersion.
	 */
	private static final int  	kServerCommVersion		= 10;
    private static final int  	kServerOEMCommVersion    = 1;
    private static final int	kServerBBCommVersion	= 1;

	// Database Version Codes
	public static final int 	k50DBVersion			= 1;
	public static final int 	k60DBVersion			= 2;
	public static final int 	k70DBVersion			= 3;
	public static final int 	k71BetaDBVersion		= 4;
	public static final int 	k71DBVersion			= 5;
	public static final int 	k72BetaDBVersion		= 6;
	public static final int 	k72DBVersion			= 7;
	public static final int 	k80DBVersion			= 8;
	public static final int 	k81DBVersion			= 9;
	public static final int 	k82DBVersion			= 10;
	public static final int 	k90DBVersion			= 11;
	public static final int 	k91DBVersion			= 12;
	public static final int 	k913DBVersion			= 13;
	public static final int 	k95DBVersion			= 14;
	public static final int 	k10DBVersion			= 15;

	/**
	 * startup, GetOldDatabaseVersion and DatabaseVersionChanged compare against the literal 15,
	 * the value of this constant, to decide whether to back up, rebuild and upgrade.
	 */
	public static final int 	kCurrentDatabaseVersion	= k10DBVersion;

	// Serial Number and Registration constants
	public static final int 	kSerialNumLen			= 21;
	public static final int 	kSerialBaseLen			= 8;
	public static final int 	kSerialMaxUsersLen		= 4;
	public static final int 	kSerialMaxOnlineUsersLen= 5;
	public static final int 	kSerialCodeSlot1		= 15;
	public static final int 	kSerialCodeSlot2		= 10;
	public static final int 	kSerialCodeSlot3		= 3;
	public static final int 	kSerialCodeSlot4		= 8;
	public static final int 	kLicenseCodeLen			= 15;
	public static final int 	kLCDateLen				= 10;
	public static final int 	kLCNumUsersLen			= 5;

    public static final int kTabDelimited = 1;
    public static final int kCommaDelimited = 2;
    public static final int kCGIDelimited = 3;
    public static final int kXMLDelimited = 4;
    
	/**
	 * startup steps the next user-count refresh hour forward from 2 a.m. in steps of this many
	 * hours.
	 */
	public static final int     kUserCountRefreshRate   = 8;
	/**
	 * OSLimitReached treats the value 99999 as no limit; GetAvailBBUsers simply subtracts the
	 * connected count from the BB maximum.
	 */
	public static final int		kUnlimitedOSUsers		= 99999;
	public static final int		kUnlimitedBBUsers		= 99999;
	
	/**
	 * Set only when the hook was registered, which startup does on systems whose os.name does not
	 * contain "Windows".
	 */
	private boolean fShutdownHooksActive = false;
	private Date fStarttime;
	/**
	 * The single instance; null until StartOTPServer, and ServerRunning reports whether it is set.
	 */
	private static OTPServer fgOTPServer = null;
    /**
     * Static so main can set it from the "-oem" argument before any instance exists; it selects
     * the re-branded name, OEM settings, OEM labels and the extra listener.
     */
    private static boolean m_bOEMVersion = false;
	/**
	 * Nearly every request and admin action delegates to this object; OpenDB replaces it, so code
	 * should fetch it through GetDBAccess rather than keep its own reference.
	 */
	private OTPLocalDB fDBAccess = null;
	private httpd fJigsawServer = null;
	private OTPMailer fMailer = null;
	private ClientSessionManager fWebClientManager = null;
	private OnlineSessionManager fOnlineSchedManager = null;
	private OnlineRegistrantManager fOnlineRegManager = null;
	/**
	 * Worker and listener threads are kept so ShutDown can join them.
	 */
	private OTPIdler fIdler = null;
	private OTPListener fListener = null;
	/**
	 * Holds the main listen socket and is then reassigned to the external socket when
	 * OEMConnection is true, so after startup it refers to the last socket opened.
	 */
	private ServerSocket otpSocket = null;
    private OTPListener fOEMListener = null;
	private OTPAlarmer fAlarmer = null;

	/**
	 * fSignal is notified in ShutDown to wake threads waiting on it, and fLogLock guards fLogger;
	 * both are created in startup and stay null before it.
	 */
	public Object fSignal = null;
	public Object fLogLock = null;

	public String fAppName = "Office Tracker";
	public String fHomepage = "http://www.vendor.example";
	public String fSupportPh = "555-010-0100";
	/**
	 * Port for the external OEM listener, read from OEMSettings; zero leaves OEMConnection false.
	 */
	public int  fRequestPort = 0;
	/**
	 * When false, startup clears a "demo" serial number so the server starts unregistered.
	 */
	public boolean fAllowDemo = true;
	/**
	 * Compared with the eight characters ServiceOEMConnection reads from an external client's
	 * first request.
	 */
	private String fOEMAccessCode = "CHANGEME";
	
	private static OTPLogger fLogger;

	/**
	 * Set once by ServerDone and never cleared; most loops here stop early once Done returns true.
	 */
	private boolean fDone = false;

	/**
	 * Source of server message IDs in reply headers; GetNextMessageID hands out 100, 101 and so
	 * on.
	 */
	private int fNextMessageID = 100;
	/**
	 * Change counters, each bumped by its *Changed method and sent as a group in the kChangeCounts
	 * reply so clients can tell which cached lists to reload.
	 */
	private int fServerChangeCount = 0;
	private int fPermissionChangeCount = 0;
	private int fNotificationChangeCount = 0;
	private int fNamesChangeCount = 0;
	private int fContactsChangeCount = 0;
	private int fCategoryChangeCount = 0;
	private int fCustomFieldChangeCount = 0;
	private int fKeywordChangeCount = 0;
	private int fLabelChangeCount = 0;
	private int fAlarmChangeCount = 0;
	/**
	 * Minute of the hour (0 to 59) at which registration was last checked, not a timestamp.
	 */
	private int fLastRegCheck = 0;
	/**
	 * fMaxUsers starts at 32000 and is replaced from the serial number by UpdateRegistration;
	 * fNextUserCountRefresh is an hour of the day set by startup.
	 */
	private int fMaxUsers = 32000;	private int fNextUserCountRefresh = 0;
	private int fMaxOSUsers = kUnlimitedOSUsers;
	private int fMaxBBUsers = kUnlimitedBBUsers;
	/**
	 * Last status or error message for display, replaced by SetMsg.
	 */
	private String fMessage = "None";
	/**
	 * Annual license code, loaded from the .otpl file by ReadOTPLFile and written back by
	 * SetAnnualCode.
	 */
	private String m_regcode = "";
	/**
	 * Set to the JVM default in startup and possibly replaced by the zone stored in the .otpl
	 * file; GetTimeZone locks on this object, so it must be non-null before use.
	 */
	private TimeZone m_serverTimezone = null;

	/**
	 * Read by AcceptClients; DeactivateSockets clears it when the server is unregistered and
	 * during a database upgrade.
	 */
	private boolean bSocketAccepting = true;
	/**
	 * Feature flags; UpdateRegistration overwrites most of them from the serial number each time
	 * CheckRegistration validates a serial.
	 */
	private boolean m_bPalmSyncActive = true;
	private boolean m_bWebClientActive = true;
	private boolean m_bWebViewerActive = true;
	private boolean m_bContactsActive = true;
	private boolean m_bSSLActive = false;
    private boolean m_bExternalAccessActive = false;
	private boolean m_bNoAnnualFee = false;
	private boolean m_bOnlineSchedulingActive = true;
	private boolean m_bBBSyncActive = true;

	/**
	 * Persisted settings; every accessor locks this object, and setters mark fSettingsDirty so
	 * ShutDown writes the file.
	 */
	private Properties fServerProperties;
	private boolean fSettingsDirty = false;

	/**
	 * Connection tables for desktop clients and BB devices, each locked on itself; entries stay
	 * after disconnect until ClearInactiveConnections or ClearConnections removes them.
	 */
	private Vector<OTPConnectedUser> fConnectedUsers = null;
	private Vector<BBConnectedUser> fConnectedBBUsers = null;

	/**
	 * Contact locks held by clients or by the server; lookups and changes lock this vector.
	 */
	private Vector<OTPLock> m_lockedContacts = null;

	private WebExportSettings fWebExportSettings = null;

	private BackupSettings fBackupSettings = null;
	private PalmSyncSettings m_palmSyncSettings = null;
	private SSLSettings m_sslSettings = null;

	/**
	 * Last generated menus; m_CalendarButtonBarMenu is the names menu written into the button-bar
	 * page and is cleared by PurgeNamesMenus.
	 */
	private String fNamesMenu = null;
	private String fExportMenu = null;
	private String m_CalendarButtonBarMenu = null;

	private OTPBBListener fBBListener = null;
	private ServerSocket m_BBSocket = null;
	private com.syncbuilder.sync.ServerSocket m_PalmSocket = null;
	private OTPPalmSyncListener fPalmSyncListener = null;
	private OTPExternalAccessServer m_otpExternalDBAccess = null;

	/**
	 * m_bDemo and m_bDemoExtra track the basic and extended demo states used by SetSerialNumber;
	 * m_bDBOpen tells LogInfo and LogWarning whether the database may be read.
	 */
	private boolean m_bDemo = false;	private boolean m_bDemoExtra = false;	private boolean m_bDBOpen = false;
	/**
	 * Expects at least two arguments, which go unchanged to ServerHandlerManager.main; a third
	 * argument equal to "-oem" switches on the re-branded mode first. Fewer than two arguments
	 * make the array access throw, and the exception is only printed.
	 */
	public static void main(String args[])
	{
		try
		{
			// Clears any earlier instance so that StartOTPServer, which builds one only when
			// GetServer returns null, creates a fresh one.
			if(fgOTPServer != null)
			{
				fgOTPServer = null;
			}
			String miniargs[] = new String[2];
			miniargs[0] = args[0];
			miniargs[1] = args[1];
            if(args.length > 2 && args[2].equals("-oem"))
            {
                // Has to be set before ServerHandlerManager.main runs, since startup reads it to
                // decide on OEM settings and the external listener.
                m_bOEMVersion = true;
            }
            
			ServerHandlerManager.main(miniargs);
			yield();
		}
		catch (Exception e)
		{
			System.out.println("Exception: " + e);
		}
	}

	/**
	 * Does nothing when an instance already exists. The instance is stored in fgOTPServer before
	 * startup runs because startup itself calls GetServer.
	 */
	public static void StartOTPServer(httpd server)
	{
		if(!OTPServer.ServerRunning())
		{
			fgOTPServer = new OTPServer();
			fgOTPServer.startup(server);
		}
	}
    
	/**
	 * Fills the settings with defaults; ReadSettings later loads the settings file on top, so any
	 * key missing from the file keeps the value set here.
	 */
	public OTPServer()
	{
		fServerProperties = new Properties();
		fServerProperties.put("servername","Schedule Server");
		fServerProperties.put("listenport","4300");
		fServerProperties.put("bblistenport","50000");
		fServerProperties.put("serialnumber","demo");
		fServerProperties.put("dextend","false");
		fServerProperties.put("cgisetup","yes");
		fServerProperties.put("firstviewing","true");
		fServerProperties.put("shutdownflag","1");
		fServerProperties.put("jdbcdriver","org.hsqldb.jdbcDriver");
		fServerProperties.put("jdbcurl","jdbc:hsqldb:file:OTDatabase/otdb");
		fServerProperties.put("jdbcusername","sa");
		fServerProperties.put("jdbcpassword","");
		fServerProperties.put("jdpcpropfile","HSQLDB.prp");
		// Defaults to the current format, so a settings file without this key does not trigger an
		// upgrade.
		fServerProperties.put("database_version",Integer.toString(kCurrentDatabaseVersion));
		fServerProperties.put("sslkeystore","false");
		fServerProperties.put("sslactive","false");
		fServerProperties.put("sslsitename","");
		fServerProperties.put("sslcompany","");
		fServerProperties.put("sslorgunit","");
		fServerProperties.put("sslcity","");
		fServerProperties.put("sslstate","");
		fServerProperties.put("sslcountry","");
		fServerProperties.put("sslpassword","");

		// Initial objects only; the matching getters rebuild these from database values each time
		// they are called.
		m_palmSyncSettings = new PalmSyncSettings(7, 30);
		fWebExportSettings = new WebExportSettings(12, 12, 0, "", "");
		fBackupSettings = new BackupSettings(0, 24, "");
		m_sslSettings = new SSLSettings(false, false, "", "", "", "", "", "", "");

		// These JVM-wide properties pick the XSLT and XML parser implementations returned by the
		// standard factories, for factories created after this point.
		System.setProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.xsltc.trax.SmartTransformerFactoryImpl");
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
		System.setProperty("javax.xml.parsers.SAXParserFactory","org.apache.xerces.jaxp.SAXParserFactoryImpl");
	}

	/**
	 * Returns the live Properties object; code that reads or changes it should lock it as the
	 * accessors here do.
	 */
	public Properties GetServerProperties() { return fServerProperties; }


	// ---- members from OTPServer.2.java ----


    /**
     * Starts the server up by looking for the proper configuration and checking
     * the database validity.
     *
     * @param server
     *            The httpd server which runs the Jigsaw web server.
     */
    public void startup(httpd server) {
        // Stored first because the settings, license, database property file and web pages are all
        // located under its root directory.
        fJigsawServer = server;
        // Default zone until ReadOTPLFile possibly replaces it; it has to be set before any
        // GetTimeZone call, since that method locks on it.
        m_serverTimezone = TimeZone.getDefault();
        fStarttime = new Date();
        // The vectors start with room for 10 entries and grow by 10.
        fConnectedUsers = new Vector<OTPConnectedUser>(10, 10);
        fConnectedBBUsers = new Vector<BBConnectedUser>(10, 10);
        m_lockedContacts = new Vector<OTPLock>(10, 10);
        // GetLogger locks fLogLock, so Log can be used only after this line and after fLogger is
        // created below.
        fSignal = new Object();
        fLogLock = new Object();
        String startupLogEntry = null;

        // Show information.
        if (OEMVersion()) {
            // Runs before the logger exists, which is why ReadOEMSettings prints to standard
            // output instead of calling Log.
            ReadOEMSettings(); // run properties check for re-branded version.
            fAppName = "Scheduler"; // update app name
        }

        try {
            // Only used for the startup banner; a failed lookup prints a message and leaves
            // startupLogEntry null, so no banner is logged.
            InetAddress localAddress = InetAddress.getLocalHost();
            startupLogEntry = new String("Starting " + fAppName + " Server version " + GetVersion()
                    + ", Copyright 1992-2011 Example Software Co., on " + localAddress);
            System.out.println(startupLogEntry);
        } catch (Exception ioe) {
            System.out.println("Unknown local host: " + ioe);
        }

        String osName = java.lang.System.getProperty("os.name");
        if (osName.indexOf("Windows") < 0) {
            // install a terminate handler
            OTPShutdownHook shutdownHook = new OTPShutdownHook();
            // The hook object is handed to the runtime, which runs it when the JVM terminates.
            Runtime.getRuntime().addShutdownHook(shutdownHook);
            fShutdownHooksActive = true;
        }

        // activate logging
        fLogger = new OTPLogger();
        // From here on Log works, and the banner built above is written to the log.
        fLogger.initialize(server, true);

        if (startupLogEntry != null) {
            Log(startupLogEntry, 0);
        }

        if (fShutdownHooksActive) {
            Log("Server shutdown hooks installed on " + osName, 0);
        } else {
            Log("Server shutdown hooks not installed on " + osName, 0);
        }

        // Reads the annual code and stored time zone; if the file is missing or in the old short
        // format it is rewritten straight away.
        ReadOTPLFile(); // read the settings in the otpl file.
        // the settings need to be set pretty soon after startup if its going
        // to be used.

        ReadSettings(); // read the settings from the disk
        // ReadSettings has just loaded the flag saved by the previous run; 0 means that run never
        // reached SetShutDownOK(1) in ShutDown.
        if (WasShutDownOK() == 0) {
            Log("Server was not shut down properly.", 1);
        }

        // With demo mode disallowed, the "demo" serial is replaced by an empty one, which fails
        // every registration check below.
        if (GetSerialNumber().equalsIgnoreCase("demo") && fAllowDemo == false) {
            StoreSerialNumber("");
        }

        // open the database
        OpenDB();
        // When the .otpl file held no code, the code stored in the database is used and written to
        // the .otpl file by SetAnnualCode.
        if (GetAnnualCode().length() == 0) {
            Log("Checking for annual subscription.", 0);
            SetAnnualCode(fDBAccess.GetAnnualCode());
        }

        // The formatter only timestamps log lines in the server's zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.setTimeZone(GetTimeZone());
        Log("Opening server socket: " + dateFormat.format(new Date()), 0);

        try {
            // Backlog of 5 pending connections on the configured listen port, "4300" unless the
            // settings file says otherwise.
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
            // Reached only in the re-branded mode with a port above zero; this listener gets true
            // as its third constructor argument, the main one false.
            Log("Opening server external socket: " + dateFormat.format(new Date()), 0);

            try {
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
        // ServerRegistered runs CheckRegistration, which for a valid serial also applies its
        // feature flags and for a demo with no end date starts the demo period.
        if (!ServerRegistered()) {
            OTPUtils.Log("Server not registered, deactivating client sockets", 0);
            // Unregistered: client sockets, the web viewer and PalmSync are switched off and first
            // viewing is cleared.
            DeactivateSockets(); // deactivate the sockets if no reg code
            DeactivateWebViewer(); // deactivate the web viewer too
            SetWebViewerActive(false);
            DeactivatePalmSync(); // deactivate palm and PC sync too
            SetPalmSyncActive(false);
            FirstViewing(false); // force first time viewing to false.
        } else {
            // Registered or demo: for an active demo the server login requirement is removed.
            SetNoLoginIfDemo(); // make sure logins are deactivated for demo.
            if (Demo()) {
                // A demo over an older database also gets first viewing cleared, the same as
                // registered servers in the branch below.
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
        // Stores the current minute (0 to 59) as the last registration check.
        SetLastRegCheck(today.get(Calendar.MINUTE));

        // Read before the upgrade so the sockets are reopened afterwards only if they were open
        // before it.
        boolean bOpenSockets = AcceptClients();
        // check the database to see if the format has changed
        if (DatabaseVersionChanged()) {
            // Upgrade path: deactivate sockets, back up in the old format, optionally switch to
            // the HSQLDB driver, rebuild from the backup, run the upgrade, then reactivate
            // sockets.
            Log("Server database format has changed. Backing up and rebuilding Database...",
                    0);

            if (bOpenSockets) {
                Log("Client sockets deactivated for upgrade.", 0);
                DeactivateSockets(); // deactivate the sockets here if
                // needed
            }

            // Name built from the current time, such as "OTDATA1457.xml" at 14:05:07; the fields
            // are not zero-padded.
            String backupfilename = GetServer().GetDefaultBackupName();
            // The backup is written while the access object reports the old version; it is set to
            // 15 again right after.
            fDBAccess.SetVersion(GetOldDatabaseVersion()); // temporarily
            // set back to
            // old version

            fDBAccess.BackupDB(backupfilename, 0); // simply backup the
            // database
            fDBAccess.SetVersion(15); // set back to current version

            // Stored versions below 7 (k72DBVersion) switch the JDBC settings to the HSQLDB
            // defaults and reopen, which replaces fDBAccess before the rebuild.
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

                OpenDB();
            }

            // rebuild & upgrade.
            File backupDir = new File(GetServer().GetBackupDirectory());
            // The backup is looked up in GetBackupDirectory, which uses the database's setting
            // only for stored versions 14 or newer and otherwise the default directory.
            File backupFile = new File(backupDir, backupfilename);
            // Rebuild from the backup first, then run the upgrade steps starting from the old
            // version number.
            fDBAccess.RebuildDB(backupFile); // should upgrade the db here.
            fDBAccess.UpgradeDB(GetOldDatabaseVersion(), false); // run
            // recheck
            // here.

            if (bOpenSockets) {
                ActivateSockets(); // reactivate the sockets here if needed
                Log("Client sockets reactivated.", 0);
            }
        } else {// make sure database version is set up-to-date
            // No upgrade needed: the database is stamped with format 15 and the current server
            // version.
            fDBAccess.SetVersion(15);
            fDBAccess.SetServerVersion(GetVersion());
        }
        // Stays 0 for the whole run; only a completed ShutDown sets it back to 1, so a crash
        // leaves 0 for the next start to report.
        SetShutDownOK(0);

        // Records the new format so the next start skips the upgrade; it reaches disk when
        // WriteSettings runs, and SetShutDownOK above has already marked the settings dirty.
        fServerProperties.put("database_version", String.valueOf(15));
        Log("Updating Jigsaw settings.", 0);
        // Copies the admin and web viewer credentials and login requirements stored in the
        // database into Jigsaw's realms and directory filters.
        UpdateJigsawSettings();

        // Now load the server specific Handler.
        DisplayGenerator.Initialize(this);
        // Display generation and the XSLT templates are set up before the web client session
        // manager that serves pages with them.
        XSLTHandler.CreateTemplates(this);
        fWebClientManager = new ClientSessionManager(this);
        Log("Web client initialized.", 0);

        // write the css file if its not found
        File cssFile = new File(GetServer().GetJigsawServer().getRootDirectory(), "WWW/otweb/onlinesched.css");
        if (cssFile.exists() == false) {
            OnlineSchedCSSWriter csswriter = new OnlineSchedCSSWriter();
            if (csswriter.UpdateCSSFile() == false) {
                Log("Unable to create online scheduling css file.", 2);
            }
        }

        // The sample email files are rewritten on every start; see WriteOnlineSchedSampleFiles.
        WriteOnlineSchedSampleFiles();
        fOnlineSchedManager = new OnlineSessionManager();
        fOnlineRegManager = new OnlineRegistrantManager();
        Log("Online Appointment Scheduling initialized.", 0);

        // Any files waiting in the import directory are imported before clients are served.
        CheckForImportFiles();

        // create default access permission slip.
        String serverName = GetServerName();
        // The default sharing record is the slip of "Everyone" toward "Everyone"; it is created
        // once with the default permissions, and the permission counter is bumped so clients
        // reload.
        OTPName everyOneName = new OTPName("Everyone", serverName);
        OTPPermissionSlip everyoneSharing = fDBAccess.FindPermissionSlip(everyOneName, everyOneName);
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
            // Default labels are added only when the label table is empty, so deleted or renamed
            // labels are not restored on later starts.
            OTPLabelIterator labelIter = fDBAccess.GetOTPLabelIterator(false);
            if (!labelIter.hasMoreElements()) {
                Log("Adding default labels.", 0);
                if (OEMVersion()) {
                    // If the OEM label file is missing or unreadable the five standard labels are
                    // used; a readable file with no label entries adds none and skips the standard
                    // ones too.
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
                // Bumps the label counter so connected clients reload their label lists.
                LabelsChanged(); // clear the label cache
            }
            labelIter.close();
        } catch (Exception e) {
            Log("Error getting lables " + e.toString(), 2);
        }

        // create default keywords if needed.
        try {
            OTPKeywordIterator keywordIter = fDBAccess.GetOTPKeywordIterator(false);
            // Same rule as for labels: "Home" and "Office" are added only to an empty keyword
            // table.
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
        // The CGI paths below are built from the Jigsaw root directory.
        File root = fJigsawServer.getRootDirectory();
        String path = root.getPath();

        // First run, or no interpreter stored: the default is /usr/bin/perl, or on Windows the
        // root path up to "Jigsaw" plus "perl/bin/perl.exe", so a root of "C:/App/Jigsaw/Jigsaw"
        // gives "C:/App/perl/bin/perl.exe".
        if (fServerProperties.getProperty("cgisetup").equals("yes") || cgiinterpreter.length() == 0) {
            // assume this is the first run
            int nIndex = path.indexOf("Jigsaw");
            if (osName.indexOf("Windows") < 0) {
                cgiinterpreter = "/usr/bin/perl";
            } else {
                cgiinterpreter = path.substring(0, nIndex) + "perl/bin/perl.exe";
            }
            fServerProperties.setProperty("cgisetup", "no"); // only set up once
        }
        // set up what we can
        String cgicommandline1 = new String("-x" + path + "/WWW/cgi-bin/Calendars");
        // The "-x" option with the script directory and the script path form the two-element
        // command list of the CGI frame.
        String cgicommandline2 = new String(path + "/WWW/cgi-bin/Calendars/calendar.cgi");
        // This only updates the Jigsaw frame; StoreCalendarCGISettings is the method that also
        // saves the interpreter to the database.
        UpdateCalendarCGISettings(cgiinterpreter, cgicommandline1, cgicommandline2);

        // now check the log cgi settings as well.
        cgicommandline1 = new String("-x" + path + "/WWW/Dalbetec");
        // The log viewer script gets the same interpreter with its own directory and script path.
        cgicommandline2 = new String(path + "/WWW/Dalbetec/OTPLog.cgi");
        UpdateLogCGISettings(cgiinterpreter, cgicommandline1, cgicommandline2);

        // now start up the email sender
        Log("Initializing email notification.", 0);
        // The mailer is built once from the SMTP settings stored in the database.
        fMailer = new OTPMailer(this, fDBAccess.GetSMTPHost(), fDBAccess.GetSMTPPort(), fDBAccess.GetAuthReq(), fDBAccess.GetSMTPUsername(),
                fDBAccess.GetSMTPPassword(), fDBAccess.GetSSLReq());

        // start up the reminder system
        Log("Initializing reminder thread.", 0);
        // The reminder thread starts before the sync listeners and the idle thread.
        fAlarmer = new OTPAlarmer(this);
        fAlarmer.start();

        // The BB instruction pages are regenerated on every start with the current address and BB
        // port.
        WriteBBSyncInstructionPages(); // set up blackberry instruction pages

        // start up blackberry sync
        if (BBSyncActive()) {
            // BB sync, PalmSync and external database access start only when their flags, which
            // UpdateRegistration sets from the serial number, are on.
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
        // Example: at 13:30 the refresh hour steps 2, 10, 18 and stops at 18; at 01:00 it stays 2,
        // because 2 a.m. today is still ahead.
        Calendar twoam = Calendar.getInstance(GetTimeZone());
        twoam.set(Calendar.HOUR_OF_DAY, 2);
        twoam.set(Calendar.MINUTE, 0);
        twoam.set(Calendar.SECOND, 0);
        twoam.set(Calendar.MILLISECOND, 0);

        // step forward in 8 hour intervals from 2am until past the current time
        while (twoam.getTimeInMillis() < now.getTimeInMillis()) {
            twoam.add(Calendar.HOUR_OF_DAY, 8);
        }
        // Only the hour of day is kept, not the full date.
        fNextUserCountRefresh = twoam.get(Calendar.HOUR_OF_DAY);

        // The idle thread starts last, after everything it might touch exists.
        OTPIdler otpIdleThread = new OTPIdler(this);
        otpIdleThread.start();
        fIdler = otpIdleThread;

        // send the email notification
        if (GetServer().GetDBAccess().GetSendEmailUpdates()) {
            // A mail failure is logged at level 12 and shown through SetMsg; it does not stop
            // startup.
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
        // All connection settings come from fServerProperties, so ReadSettings has to run first;
        // the property file named there is read from the web root's settings directory before the
        // connection is made.
        String driverName = fServerProperties.getProperty("jdbcdriver");
        String url = fServerProperties.getProperty("jdbcurl");
        String username = fServerProperties.getProperty("jdbcusername");
        String password = fServerProperties.getProperty("jdbcpassword");
        String jdbcPropFile = fServerProperties.getProperty("jdpcpropfile");
        File propfile = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/" + jdbcPropFile);
        OTPSQLMgr.ReadSettings(propfile);

        // The server name goes to the database object; m_bDBOpen then lets LogInfo and LogWarning
        // read from it.
        fDBAccess = new OTPLocalDB(GetServerName(), driverName, url, username, password);
        m_bDBOpen = true;
    }


    /**
     * Close the database connection and perform any tasks to bring it down.
     */
    public void CloseDB() {
        // The flag is cleared before closing so LogInfo and LogWarning fall back to true instead
        // of reading the closed database.
        m_bDBOpen = false;
        fDBAccess.CloseDB();
    }


    /**
     * Check to see if the system is busy.
     *
     */
    public boolean IsBusy() {
        // The database's busy state; most admin changes here refuse to run while it is true.
        return fDBAccess.IsBusy();
    }


    /**
     * Check to see if the client port is open
     */
    public boolean IsClientPortOpen() {
        // True when the main listener thread was created, which fails only if its socket could not
        // be opened.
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
        // True only where startup registered the OTPShutdownHook, that is, on systems other than
        // Windows.
        return fShutdownHooksActive;
    }


    /**
     * Checks the done status of the server
     *
     *
     * @return true if the server is done, false otherwise
     */
    public synchronized boolean Done() {
        // Synchronized with ServerDone; loops that must stop when shutdown begins check it on
        // every pass.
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
        // True once StartOTPServer has stored an instance.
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
        // True only in the re-branded mode with an external port above zero.
        if (m_bOEMVersion && fRequestPort > 0) {
            return true;
        }
        return false;
    }


    /**
     * Returns the version of the Office Tracker Server.
     */
    public String GetVersion() {
        // Same text as kServerVersion.
        return "10.1.4";
    }


    /**
     * Gets the logger for this server
     */
    public OTPLogger GetLogger() {
        // Locks fLogLock, which is null before startup creates it, so this must not be called
        // earlier.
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
        // Copies the field under a lock on the current zone object; SetTimeZone replaces that
        // object while holding the old one's lock.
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
        // The zone is stored in the .otpl file after the annual code, so the file is rewritten at
        // once; with a code of any length other than 15 no zone is written.
        synchronized (m_serverTimezone) {
            m_serverTimezone = newZone;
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
        // Returns the current access object; OpenDB replaces it during an upgrade that switches
        // drivers.
        return fDBAccess;
    }


    /**
     * Takes in a new DB Access object for this server thread to use.
     *
     */
    public void SetDBAccess(OTPLocalDB accessDB) {
        // Replaces the object used by every delegating method; m_bDBOpen is left as it is.
        fDBAccess = accessDB;
    }


    /**
     * Retrieves the OTPMailer SMTP mail object.
     *
     * @return OTPMailer The mailer object
     */
    public OTPMailer GetMailer() {
        // Null until startup creates it, after the database is open.
        return fMailer;
    }


    /**
     * Maximum concurrent desktop clients; 32000 until a serial sets it.
     */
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
    public int GetAvailUsers() {
        // Example: with a maximum of 50 and 48 entries, 2 is returned; the result is negative when
        // the maximum has been lowered below the number of entries, and disconnected entries still
        // count until they are removed.
        int nMax = GetMaxUsers();
        int nNum = 0;
        synchronized (fConnectedUsers) {
            nNum = nMax - fConnectedUsers.size();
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


    /**
     * Same as GetAvailUsers for BB devices; the maximum is 99999 by default, or 5, 20, 50 or
     * Integer.MAX_VALUE from the serial.
     */
    public int GetAvailBBUsers() {
        int nMax = GetMaxBBUsers();
        int nNum = 0;
        synchronized (fConnectedBBUsers) {
            nNum = nMax - fConnectedBBUsers.size();
        }

        return nNum;
    }


    /**
     * Locks the current message string before replacing the reference.
     */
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


    /**
     * Stored as "true" or "false" and marked dirty so it is saved.
     */
    public synchronized void FirstViewing(boolean bFirst) {
        synchronized (fServerProperties) {
            fServerProperties.setProperty("firstviewing", Boolean.toString(bFirst));
            fSettingsDirty = true;
        }
    }


    public synchronized boolean FirstViewing() {
        boolean parseBoolean;


        synchronized (fServerProperties) {
            // Boolean.parseBoolean gives true only for "true" in any case; a missing key gives
            // false.
            parseBoolean = Boolean.parseBoolean(fServerProperties.getProperty("firstviewing"));
        }
        return parseBoolean;
    }


    /**
     * ShutDown reads this to decide whether to write the settings file.
     */
    public boolean SettingsDirty() {


        synchronized (fServerProperties) {
            return fSettingsDirty;
        }
    }


    public void SetLastBackupMsg(String msg) {
        // The backup message is written only when the stored database version is 14 (k95DBVersion)
        // or newer; otherwise it is dropped.
        if (GetOldDatabaseVersion() >= 14) {
            GetDBAccess().SetLastBackupMsg(msg);
        }
    }


    /**
     * Always read from the database, without the version check SetLastBackupMsg applies.
     */
    public String GetLastBackupMsg() {
        return GetDBAccess().GetLastBackupMessage();
    }


    /**
     * Find-result limits live in the database, not in the settings file.
     */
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
            // Integer.parseInt throws NumberFormatException when the stored port is not a number;
            // the default is "4300".
            parseInt = Integer.parseInt(fServerProperties.getProperty("listenport"));
        }
        return parseInt;
    }


	// ---- members from OTPServer.3.java ----

        
        public int GetBBListenPort() {
            synchronized (fServerProperties) {
                // Defaults to "50000" and is parsed the same way as GetListenPort.
                return Integer.parseInt(fServerProperties.getProperty("bblistenport"));
            }
        }
        
        
        public String GetServerName() {
            synchronized (fServerProperties) {
                return fServerProperties.getProperty("servername");
            }
        }
        
        public void SetServerName(String servername) {
            synchronized (fServerProperties) {
                // Marked dirty; the file itself is updated by WriteSettings.
                fServerProperties.put("servername", servername);
                fSettingsDirty = true;
            }
        }
               
        
        public boolean LogInfo() {
            // Before the database is open, or with a stored version below 14, informational
            // logging defaults to on.
            if (m_bDBOpen && GetOldDatabaseVersion() >= 14)
                return (GetDBAccess().GetLogInfo());
            return true;
        }

        /**
         * Saved in the database; the getter above ignores it until the database is open at version
         * 14 or newer.
         */
        public void LogInfo(boolean bLogIt) {
            GetDBAccess().SetLogInfo(bLogIt);
        }

        
        /**
         * Same default rule as LogInfo.
         */
        public boolean LogWarning() {
            if (m_bDBOpen && GetOldDatabaseVersion() >= 14)
                return (GetDBAccess().GetLogWarning());
            return true;
        }

        public void LogWarning(boolean bLogIt) {
            GetDBAccess().SetLogWarning(bLogIt);
        }
        
        
        /**
         * Level used by SendEmailNotifications: 2 logs the whole text, 1 only its first line, and
         * any other value only the status words.
         */
        public int LogEmailInfo() {
            return (GetDBAccess().GetLogEmailInfo());
        }

        public void LogEmailInfo(int LogWhat) {
            GetDBAccess().SetLogEmailInfo(LogWhat);
        }

        
        public boolean LogEmailWarning() {
            return (GetDBAccess().GetLogEmailWarning());
        }

        public void LogEmailWarning(boolean bLogIt) {
            GetDBAccess().SetLogEmailWarning(bLogIt);
        }
                 
        
        //returns current "shutdownflag" setting, 0 if not saved.
	public int WasShutDownOK() {
            // Gives 0 when the key is absent; a non-numeric value throws NumberFormatException.
            synchronized (fServerProperties) {
                int result = 0;
                String shutdownstring = fServerProperties.getProperty("shutdownflag");
                if (shutdownstring != null)
                    result = Integer.parseInt(shutdownstring);
                return (result);
            }
        }

        //sets current "shutdownflag" setting.
        public void SetShutDownOK(int shutdownflag) {
            // Saved as a string and marked dirty.
            synchronized (fServerProperties) {
                fServerProperties.put("shutdownflag", String.valueOf(shutdownflag));
                fSettingsDirty = true;
            }
        }

        
	//returns old database version.
        public int GetOldDatabaseVersion() {
            synchronized (fServerProperties) {
                // The default of 15 means a settings file without a version is treated as current
                // and never upgraded.
                int saveddbversion = 15; //defaults to 15 when no version is saved in the settings
                String dbVersionString = fServerProperties.getProperty("database_version");
                if (dbVersionString != null)
                    saveddbversion = Integer.parseInt(dbVersionString);
                return (saveddbversion);
            }
        }

        
        //returns true if the saved database version is older than 15.
        public boolean DatabaseVersionChanged() {
            int saveddbversion = GetOldDatabaseVersion();

            // Example: a stored 14 returns true and makes startup upgrade; 15 or more returns
            // false.
            if (saveddbversion < 15) {
                    return true;
            }
            return false;
        }

        
        /*
         * Reads the OTPSettings file, containing persistent server info, from www root directory.
         */
        private void ReadSettings() {
            // Loading adds or overwrites keys from the file and keeps constructor defaults for any
            // key it lacks; a missing file is logged and the defaults stay.
            synchronized (fServerProperties) {
                Log("Reading OTPSettings",0);
                try {
                    //read APPLICATION settings
                    File inf = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/OTPSettings");
                    FileInputStream instream = new FileInputStream(inf);

                    // The extended-demo flag and SSL settings are taken from the just-loaded
                    // properties, so they are read after load.
                    fServerProperties.load(instream);
                    Log("Read settings from: " + inf.toString(),0);
                    instream.close();
                    m_bDemoExtra = GetDemoExtended();
                    
                    //ssl settings
                    boolean bKeystore = Boolean.valueOf(fServerProperties.getProperty("sslkeystore"));
                    // Boolean.valueOf gives true only for "true" in any case, and false for a
                    // missing key.
                    boolean bActive = Boolean.valueOf(fServerProperties.getProperty("sslactive"));
                    String sitename = fServerProperties.getProperty("sslsitename");
                    String companyname = fServerProperties.getProperty("sslcompany");
                    String unitname = fServerProperties.getProperty("sslorgunit");
                    String city = fServerProperties.getProperty("sslcity");
                    String state = fServerProperties.getProperty("sslstate");
                    String country = fServerProperties.getProperty("sslcountry");
                    String password = fServerProperties.getProperty("sslpassword");		
                    // A fresh SSLSettings object replaces the default one built in the
                    // constructor.
                    m_sslSettings = new SSLSettings(bKeystore, bActive, sitename, companyname, unitname, city, state, country, password);
                }
                catch (IOException e) {
                    Log("Error reading settings: "  + e, 2);
                }
                catch (Exception e) {
                    Log("Exception: "  + e, 2);
                }
            }
        }

        
        /*
         * Writes the server properties back to the OTPSettings file.
         */
        public void WriteSettings() {
            // The file is rewritten in full with a header comment naming the app and version;
            // fSettingsDirty is cleared at the end.
            synchronized (fServerProperties) {
                try {
                    File inf = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/OTPSettings");
                    FileOutputStream outstream = new FileOutputStream(inf);

                    String i18n_appversion = fAppName + " Server " + "10.1.4";
                    fServerProperties.store(outstream,i18n_appversion);
                    Log("Saved settings to: " + inf.toString(),0);
                    outstream.close();
                }
                catch (IOException e) {
                    Log("Error writing settings: " + e, 2);
                }
                catch (Exception e) {
                    Log("Exception: " + e, 2);
                }					
                fSettingsDirty = false;
            }
        }

        
        /** 
         * Reads the .otpl (Office Tracker - - license) file, containing annual renewal
         * info, from the /keystore directory.
         */
        public void ReadOTPLFile() {
            // Layout: the annual code's bytes, then, in the current format, a four-byte zone ID
            // length and the ID's bytes.
            File inf = new File(fJigsawServer.getRootDirectory(), "keystore/.otpl.bin");
            if (inf.exists()) {
                try {
                    boolean bOldVersion = false;
                    FileInputStream instream = new FileInputStream(inf);
                    DataInputStream datastream = new DataInputStream(instream);
                    // The 15-byte buffer matches the current code length; a read returning fewer
                    // bytes marks the file as the old format, which has no zone.
                    byte[] codeBytes = new byte[15];
                    int nCount = datastream.read(codeBytes);
                    // An empty file makes read return -1: the code is left unchanged, the file is
                    // not taken as old, and the following readInt throws, which is logged below.
                    if (nCount > 0) {
                        m_regcode = new String(codeBytes, 0, nCount);
                        if (nCount < 15)
                            bOldVersion = true;
                    }
                    if (!bOldVersion) {
                        // get the timezone
                        int nLen = datastream.readInt();
                        // The zone ID length comes from the file itself, so the buffer follows
                        // whatever length was written.
                        byte[] timezoneBytes = new byte[nLen];
                        nCount = datastream.read(timezoneBytes);
                        if (nCount > 0) {
                            String timezoneID = new String(timezoneBytes);
                            // The zone from the file replaces the default set in startup.
                            m_serverTimezone = TimeZone.getTimeZone(timezoneID);
                        }
                    }
                    datastream.close();
                    // Old-format files are rewritten at once in the current layout.
                    if (bOldVersion) {
                        Log("Old annual subscription info found." ,0);
                        WriteOTPLFile();
                    }
                    else {
                        Log("Annual subscription info found." ,0);
                    }
                }
                catch (Exception e) {
                    Log("Unable to read otpl file: " + e, 2);
                }
            }
            else {
                // With no file, one is created from the current code and zone.
                Log("Annual subscription info not found." ,0);
                WriteOTPLFile();
            }
        }

        
        /** 
         * Writes the .otpl (Office Tracker - - license) file, containing annual renewal
         * info, to the /keystore directory.
         */
        public void WriteOTPLFile()
        {
            try {
                // The file is overwritten; it lives in the keystore folder under the Jigsaw root.
                File inf = new File(fJigsawServer.getRootDirectory(), "keystore/.otpl.bin");
                FileOutputStream outstream = new FileOutputStream(inf);
                DataOutputStream datastream = new DataOutputStream(outstream);
                // save the code
                String code = GetAnnualCode();
                // writeBytes keeps only the low byte of each character.
                datastream.writeBytes(code);
                // only 15-character codes are followed by the timezone
                if (code.length() == 15) {
                    // The reader expects a zone only after a 15-byte code, so the zone is written
                    // only in that case.
                    String timezoneID = OTPUtils.GetTimezoneID(GetTimeZone());
                    datastream.writeInt(timezoneID.length());
                    datastream.writeBytes(timezoneID);
                }
                datastream.close();
                Log("Annual subscription info updated successfully.", 0);
            }
            catch (IOException e) {
                Log("Unable to write otpl file: " + e, 2);
            }
            catch (Exception e) {
                Log("Unable to write otpl file: " + e, 2);
            }
        }

        
        
        /**
         * Reads the OEMSettings (OEM =Original Equipment Manufacturer) file, containing application specific info.
         */
        private void ReadOEMSettings() {
                // Each key falls back to its default when absent; a missing file leaves every
                // field as it was.
                try {
                        //read APPLICATION settings
                        File inf = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/OEMSettings");
                        FileInputStream instream = new FileInputStream(inf);
                        Properties oemProperties = new Properties();
                        oemProperties.load(instream);

                        System.out.println("Read oem settings from: " + inf.toString());
                        instream.close();

                        fHomepage = oemProperties.getProperty("homepage","www.otvendor.example");
                        fSupportPh = oemProperties.getProperty("supportphone","555-555-0100");
                        // A port above zero enables the external listener through OEMConnection.
                        fRequestPort  = Integer.parseInt(oemProperties.getProperty("port","8602"));
                        // Decides whether startup keeps a "demo" serial.
                        fAllowDemo = Boolean.parseBoolean(oemProperties.getProperty("demo","true"));
                        fOEMAccessCode = oemProperties.getProperty("accesscode","CHANGEME");
                }
                catch (IOException ioe) {
                        System.out.println("OEMSettings file not found, using defaults.");
                }
                catch (Exception e) {
                        System.out.println("Exception: "  + e);
                }					
        }


        /**
         * Reads the OEMLabels (OEM =Original Equipment Manufacturer) file, containing application specific info.
         */
        private boolean ReadOEMLabels() {
                try {
                        //read APPLICATION settings
                        File inf = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/OEMLabels");
                        FileInputStream instream = new FileInputStream(inf);
                        Properties oemProperties = new Properties();
                        oemProperties.load(instream);

                        System.out.println("Read oem settings from: " + inf.toString());
                        instream.close();
                        
                        // Keys are numbered label1, label1color, label2, label2color and so on;
                        // the loop stops at the first missing labelN or once the counter reaches
                        // the number of keys.
                        int nameCount = 1; //start at 1
                        // Example: a file with label1, label1color, label2 and label2color has
                        // four keys; the loop runs with 1, 2 and 3 and stops when label3 is
                        // missing, so two labels are stored.
                        while (nameCount < oemProperties.size()) {
                            String labelname = oemProperties.getProperty("label" + Integer.toString(nameCount));
                            if (labelname == null)
                               break;      
                            String rgbcolor = oemProperties.getProperty("label" + Integer.toString(nameCount) + "color");
                            OTPLabel label = new OTPLabel(labelname, rgbcolor);
                            // OEM labels are stored as non-editable.
                            label.SetEditable(false); //non-editable
                            label.CommitToDB();
                            nameCount++;
                        }
                        return true;
                }
                catch (IOException ioe) {
                        System.out.println("OEMLabels file not found, using defaults.");
                }
                catch (Exception e) {
                        System.out.println("Exception: "  + e);
                }				
                return false;
        }


        /**
         * ServiceOEMConnection refuses external clients while this is false, and startup reads it
         * before an upgrade.
         */
        public synchronized boolean AcceptClients() {
            return (bSocketAccepting);
        }
	
        /**
         * Besides refusing new clients, all web client and online scheduling sessions are ended.
         */
        public synchronized void DeactivateSockets() {
            bSocketAccepting = false;
            if (null != fWebClientManager)
                fWebClientManager.ClearSessions();
            if (null != fOnlineSchedManager)
                fOnlineSchedManager.ClearSessions();
        }

        public synchronized void ActivateSockets() {
            bSocketAccepting = true;
        }

        /**
         * Hour of day (0 to 23) for the next user-count refresh.
         */
        public synchronized int GetNextUserCountRefresh() {
            return fNextUserCountRefresh;
        }
        
        public synchronized void SetNextUserCountRefresh(int nNewRefreshTime) {
            fNextUserCountRefresh = nNewRefreshTime;
        }
        
        /**
         * Users silent for more than 15 minutes are disconnected; desktop users also lose their
         * contact locks and BB users their queue of events to send. The entries stay in the
         * vectors until ClearInactiveConnections.
         */
        public void DropInactiveConnections() {
            synchronized (fConnectedUsers) {
                //if more than 15 minutes since last contact, drop'm
                Calendar droppofftime = Calendar.getInstance(GetTimeZone());
                // Example: at 10:00 the cutoff is 09:45, so a user last heard from at 09:44 is
                // dropped and one at 09:46 is kept.
                droppofftime.add(Calendar.MINUTE, -15);
                Enumeration<OTPConnectedUser> e = fConnectedUsers.elements();
                while (e.hasMoreElements() && !Done()) {
                    OTPConnectedUser user = e.nextElement();
                    if (user.Connected() && user.GetLastContact().before(droppofftime.getTime())) {
                        user.Disconnect();
                        RemoveLocks(user);
                    }
                }
            }
            synchronized (fConnectedBBUsers) {
                Calendar droppofftime = Calendar.getInstance(GetTimeZone());
                droppofftime.add(Calendar.MINUTE, -15);
                Enumeration<BBConnectedUser> e = fConnectedBBUsers.elements();
                while (e.hasMoreElements() && !Done()) {
                    BBConnectedUser user = e.nextElement();
                    if (user.Connected() && user.GetLastContact().before(droppofftime.getTime())) {
                        user.Disconnect();
                        user.ClearEventsForBB();
                    }
                }
            }                        
        }

        /**
         * Removes entries whose Connected is false, the state DropInactiveConnections and
         * DropConnection leave behind.
         */
        public void ClearInactiveConnections() {
            synchronized (fConnectedUsers) {
                Enumeration e = fConnectedUsers.elements();
                while (e.hasMoreElements() && !Done()) {
                    OTPConnectedUser user = (OTPConnectedUser) e.nextElement();
                    if (!user.Connected()) {
                        fConnectedUsers.removeElement(user);
                    }
                }	
            }
            synchronized (fConnectedBBUsers) {
                Enumeration e = fConnectedBBUsers.elements();
                while (e.hasMoreElements() && !Done()) {
                    OTPConnectedUser user = (OTPConnectedUser) e.nextElement();
                    if (!user.Connected()) {
                        fConnectedBBUsers.removeElement(user);
                    }
                }	
            }            
        }

        /**
         * Empties both tables without disconnecting anyone or releasing locks.
         */
        public void ClearConnections() {
            synchronized (fConnectedUsers) {
                fConnectedUsers.removeAllElements();
            }
            synchronized (fConnectedBBUsers) {
                fConnectedBBUsers.removeAllElements();
            }            
        }

        /**
         * Linear search by exact user ID; returns null when none matches or once shutdown has
         * started, since the loop stops on Done.
         */
        public OTPConnectedUser GetConnectedUser(String uid) {
            OTPConnectedUser foundUser = null;
            synchronized (fConnectedUsers) {
                Enumeration<OTPConnectedUser> e = fConnectedUsers.elements();
                while (e.hasMoreElements() && !Done()) {
                    OTPConnectedUser user = e.nextElement();
                    if ( uid.equals(user.GetUserID() ) ) {
                        foundUser = user;
                        break;
                    }
                }

            }
            return foundUser;
        }

        /**
         * Same search over BB devices.
         */
        public BBConnectedUser GetConnectedBBUser(String uid) {
            BBConnectedUser foundUser = null;
            synchronized (fConnectedBBUsers) {
                Enumeration<BBConnectedUser> e = fConnectedBBUsers.elements();
                while (e.hasMoreElements() && !Done()) {
                    BBConnectedUser user = e.nextElement();
                    if ( uid.equals(user.GetUserID() ) ) {
                        foundUser = user;
                        break;
                    }
                }

            }
            return foundUser;
        }

        
        /**
         * A known ID only has its last-contact time refreshed; otherwise a new entry is added
         * while there is capacity and the server is not done, and null is returned when neither
         * applies.
         */
        public OTPConnectedUser NoticeConnection(String clientIP, String uid) {
            OTPConnectedUser foundUser = null;
            foundUser = GetConnectedUser(uid);
            
            if (foundUser != null) {
                foundUser.Contact();
            }
            else if (!Done() && GetAvailUsers() > 0){
                // An empty ID is replaced by the current time in milliseconds, so each such
                // connection gets its own entry.
                if (uid.length() == 0)
                    uid = Long.toString(System.currentTimeMillis());
                foundUser = new OTPConnectedUser(clientIP,uid);
                synchronized (fConnectedUsers) {
                    fConnectedUsers.addElement(foundUser);
                }
            }
            return foundUser;
        }

        
        /**
         * Like NoticeConnection but bounded by the BB limit; an empty ID is kept as it is.
         */
        public BBConnectedUser NoticeBBConnection(String clientIP, String uid) {
            BBConnectedUser foundUser = null;
            foundUser = GetConnectedBBUser(uid);
            
            if (foundUser != null) {
                foundUser.Contact();
            }
            else if (!Done() && GetAvailBBUsers() > 0){
                foundUser = new BBConnectedUser(clientIP,uid);
                synchronized (fConnectedBBUsers) {
                    fConnectedBBUsers.addElement(foundUser);
                }
            }
            return foundUser;
        }
        
        
        /**
         * Disconnects and releases the user's contact locks; the entry itself is removed later by
         * ClearInactiveConnections.
         */
        public void DropConnection(String uid) {
            OTPConnectedUser user = GetConnectedUser(uid);
            if (user != null) {
                user.Disconnect();
                RemoveLocks(user);
            }
        }

        /**
         * Disconnects and discards the events still queued for the device.
         */
        public void DropBBConnection(String uid) {
            BBConnectedUser user = GetConnectedBBUser(uid);
            if (user != null) {
                user.Disconnect();
                user.ClearEventsForBB();
            }
        }

        
        /**
         * Empty when the ID is unknown, so DoLockUnlock can fall back to the lock holder's IP
         * address.
         */
        public String GetConnectedUserName(String uid) {
            String name = "";
            
            OTPConnectedUser user = GetConnectedUser(uid);
            if (user != null) {
                name = user.GetLastIdentity();
            }
            return name;
        }

        
        /**
         * The message object is built from the socket's input stream; timeouts, protocol errors
         * and other I/O errors reach the listener unchanged.
         */
        public WinClientMessage getMessage(final Socket client,final boolean bOEM) throws IOException, ProtocolException, SocketTimeoutException {
            DataInputStream inbound = null;
            WinClientMessage  message = null;

            try {
                inbound = new DataInputStream(client.getInputStream());
                message = new WinClientMessage(inbound, client, bOEM);
                return message;
            }
            catch (SocketTimeoutException ste) {
                throw ste;
            }
            catch (java.net.ProtocolException pe) {
                throw pe;
            }
            catch (IOException ioe) {
                throw ioe;
            }
        }

	
	/**
	 * Post-increment under the instance lock, so concurrent replies get distinct IDs starting at
	 * 100.
	 */
	public synchronized int GetNextMessageID() {
		return fNextMessageID++;
	}

        
        /**
         * The reply body is built in a byte buffer so its length is known; then a header of three
         * ints is sent: 1, body length plus 12, and the reply or error type. Example: a 16-byte
         * body gets a length field of 28. Returns whether the socket should stay open.
         */
        public boolean processBBMessage(BBClientMessage message, BBConnectedUser user, boolean bClientAccepted) {
            DataOutputStream outbound = null;
            boolean bKeepSocketOpen = true;
            
            try {
                ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
                DataOutputStream outStream = new DataOutputStream(tempBuffer);
                //formulate the response into a temporary buffer
                message.SetOutStream(outStream);
                // Accepted devices get their request handled; others get a single refusal code.
                if (bClientAccepted) {
                    //deal with specific message requests *** INNER ***
                    int nRet = 1;
                    switch (message.GetMessageType()) {
                        // Login: BBLoginCheck reads the name and password; on success the sync
                        // window, device zone and initial-sync flag follow in the request.
                        case 1:  //login request                    
                            nRet = BBLoginCheck(message, user);
                            // Written before the result, as in every handled reply.
                            message.writeInt(90);
                            if (nRet == 1) {
                                //get the date range to sync
                                int daysBack = message.readInt();
                                int daysFwd = message.readInt();
                                int nLen = message.readInt();
                                String tz = message.readString(nLen);
                                user.SetTimezone(tz);                                
                                TimeZone bbTZ = TimeZone.getTimeZone(tz);
                                Calendar curCalendar = Calendar.getInstance(bbTZ);
                                //normalize to midnight BB timezone on startDate
                                curCalendar.set(curCalendar.get(Calendar.YEAR),curCalendar.get(Calendar.MONTH),curCalendar.get(Calendar.DATE),0,0,0);
                                // The window starts at midnight in the device's zone, daysBack
                                // days ago.
                                curCalendar.add(Calendar.DAY_OF_MONTH, -daysBack);
                                long startDate = curCalendar.getTimeInMillis();
                                // Example: daysBack 7 and daysFwd 30 give a start at midnight 7
                                // days ago and an end 37 days later, at midnight 30 days ahead.
                                curCalendar.add(Calendar.DAY_OF_MONTH,daysBack+daysFwd);
                                long endDate = curCalendar.getTimeInMillis();
                                user.StoreSyncRange(startDate, endDate);
                                //are these the initial events?
                                boolean bInitial = message.readBoolean();
                                user.InitialSync(bInitial);
                                // Queues the events to send; the count goes back to the device, or
                                // 0 alone when gathering failed or was stopped by shutdown.
                                int count = GatherEventsForBB(message, user);
                                if (count < 0) {
                                    message.writeInt(0);
                                }
                                else {
                                    message.writeInt(nRet);
                                    message.writeInt(count);
                                }
                            }
                            else {
                                // A failed login closes the socket after the reply, which is 90
                                // followed by 0.
                                bKeepSocketOpen = false;
                                message.writeInt(nRet);
                            }
                            break;

                        case 2:  //events from blackberry                    
                            // Upload: the events sent by the device are applied and 1 or 0
                            // returned.
                            nRet = BBEvents(message, user);
                            message.writeInt(90);
                            message.writeInt(nRet);
                            break;

                        case 3:  //ready for events, BlackBerry         
                            //send next "packet" of events to BlackBerry
                            SendBBEvents(message, user);
                            break;
                        // Disconnect: the device is dropped and the reply is 90, 1; the socket is
                        // then closed below.
                        case 99:
                            //dropout and response
                            DropBBConnection(user.GetUserID());
                            message.writeInt(90);
				//ready for response
				message.writeInt(1);
                            break;

                        // Unknown types write nothing, so the empty-buffer branch below logs and
                        // dumps the message.
                        default:
                            //ignore
                            break;
                    }  //MESSAGE SWITCH ***END INNER***
                }
                else {
                    if (AcceptClients()) {
                        // Same refusal codes as processMessage: 4000 when done and 3000 when
                        // accepting but refused, then 1000, 5000 or 2000.
                        if (Done()) //machine expired or shutting down			
                            message.writeInt(4000);
                        else			
                            message.writeInt(3000);
                    }
                    //client's application code is demo
                    else if (WasDemo()) {
                        message.writeInt(1000); 
                    }
                    //IF ANNUAL EXPIRED IRRESPECTIVE OF DEMO
                    else if (AnnualExpired()) {
                        message.writeInt(5000); 
                    }			
                    //client's application code is full
                    else {
                        message.writeInt(2000); 
                    }
                }
                outStream.flush();

                //create response with all data in it
                if (tempBuffer.size() > 0) {
                    // The socket's stream receives the header and then the buffered body, sent in
                    // one flush.
                    outbound = new DataOutputStream(message.GetSocket().getOutputStream());
                    message.SetOutStream(outbound);
                    // The header always reports one message.
                    message.writeInt(1); //number of messages should always be 1, for now
                    message.writeInt(tempBuffer.size() + 12);
                    if (bClientAccepted)
                        message.writeInt(1919970425);
                    else
                        message.writeInt(1701999218);
                    outbound.write(tempBuffer.toByteArray(), 0, tempBuffer.size());
                    outbound.flush();
                }
                else {
                    //nothing to send
                        Log("Server could not respond to message type " + message.GetMessageType() + " from " + message.GetSocket().getInetAddress().getHostAddress(), 2);
                        message.DumpMsg();
                }
                
                // Disconnect requests always close the socket.
                if (message.GetMessageType() == 99) {
                    bKeepSocketOpen = false;
                }

                //wait 10 seconds before the socket is closed
                if (!(bKeepSocketOpen || Done())) {
                    // Before closing, the thread spins with yield for 10,000 ms so the device can
                    // read the reply; skipped when the server is done.
                    long startTime = System.currentTimeMillis();
                    long kDelayTime = 10000L; // 10 seconds
                    while (System.currentTimeMillis() - startTime < kDelayTime) { 
                        yield();
                    }
                }
            } //try
            catch (IOException ioe) {
                // Any failure closes the socket and drops the device, which also discards its
                // queued events.
                Log("IOException while processBBMessage sending -rsp: " + ioe, 2);
                bKeepSocketOpen = false;
                DropBBConnection(user.GetUserID());
            }
            catch (Exception e) {
                Log("Exception while processing processBBMessage -rsp: " + e, 2);
                bKeepSocketOpen = false;
                DropBBConnection(user.GetUserID());
            }
            return (bKeepSocketOpen);
        }


	// ---- members from OTPServer.4.java ----

	
	private int BBLoginCheck(BBClientMessage message, BBConnectedUser user) throws IOException
	{
		// Two length-prefixed strings: user name, then password.
		int nLen = message.readInt();
		String username = message.readString(nLen);
		nLen = message.readInt();
		String password = message.readString(nLen);

		OTPUser userobj = fDBAccess.GetOTPUserMain(username, GetServerName());

		// Accepted only for a visible "Person" record whose stored name equals the name sent
		// exactly and whose password matches.
		if (userobj != null && userobj.GetUserType().equals("Person") && userobj.IsVisible()
				&& userobj.GetUserName().equals(username) && userobj.GetPassword().equals(password))
		{
			// On success the entry is marked connected and remembers the user name, which BBEvents
			// and GatherEventsForBB use later.
			user.Connect();
			user.SetLastIdentity(username);
			return 1;
		}
		return 0;
	}

	
	private int BBEvents(BBClientMessage message, BBConnectedUser user)
	{
		// Returns 1 when every event was processed and 0 when shutdown interrupted the loop or
		// reading failed; events handled before the failure stay committed.
		int nRet = 1;
		int i = 0;
		int nLen;

		boolean bEventsChanged = false;
		
		try
		{
			// The count is followed by that many records: change type, length-prefixed device item
			// ID, then event data for adds and updates.
			int num_events = message.readInt();
			// Sync records are kept per user name and device ID, so the same user on two devices
			// has separate mappings.
			BBSyncUser bbuser = new BBSyncUser(user.GetLastIdentity(), user.GetUserID());
			// A User is logged on, if they're not the user, need to validate all sharing.
			OTPUser userobj = fDBAccess.GetOTPUserMain(user.GetLastIdentity(), GetServerName());
			// The user's own slip is fetched once and used for events the user created.
			OTPPermissionSlip userslip = GetServer().GetSharing(userobj.GetName(), userobj.GetName());
			OTPPermissionSlip permslip;

			for (i = 0; i < num_events && !Done(); i++)
			{
				int nChangeType = message.readInt();
				nLen = message.readInt();
				String bbitemid = message.readString(nLen);
				// Full edit access for the user's own events; for another creator's event it is
				// replaced by that creator's edit access string toward this user.
				String access = "TDNLKCAIUPO";
				boolean bTreatAsEdit = false;
				String emailList;

				// Events are matched by the device's item ID for this user and device.
				OTPEvent event = fDBAccess.GetEventByBBUID(bbuser, bbitemid);

				// Delete: unknown IDs are ignored, and a known event is removed only when the
				// applicable slip allows deleting events.
				if (nChangeType == 2)
				{
					if (event != null)
					{
						if (event.GetEventCreator().GetUserName().equals(userobj.GetUserName()))
							permslip = userslip;
						else
						{
							permslip = GetServer().GetSharing(
									event.GetEventCreator().GetName(), userobj.GetName());
						}
						
						if (permslip.CanDeleteEvents())
						{
							bEventsChanged = true;
							event.RemoveBBSyncInfo(bbuser);
							fDBAccess.DeleteEvent(event);
						}
					}
				}
				else if (nChangeType == 0)
				{
					// Add: an unknown ID creates a new event owned by this user, with the user as
					// its only attendee so far.
					if (event == null)
					{
						event = new OTPEvent();
						event.InitID();
						event.SetEventCreator(userobj);
						Vector<OTPUser> attendees = event.GetEventAttendees();
						attendees.add(userobj);
					}
					else
					{
						// An add for an event another user created is applied with that creator's
						// edit access and counted as an edit below.
						if (!event.GetEventCreator().GetUserName().equals(userobj.GetUserName()))
						{
							permslip = GetServer().GetSharing(
									event.GetEventCreator().GetName(), userobj.GetName());
							access = permslip.GetEditAccessString();
							bTreatAsEdit = true;
						}
					}
					// ReadBBInfo reads the event fields, limited by the access string, and returns
					// the email list kept with the sync record.
					emailList = event.ReadBBInfo(message, user.GetTimezone(), access);
					event.SetEventModifiedBy(userobj);
					if (bTreatAsEdit)
					{
						event.SetRevision(event.GetRevision() + 1);
						event.SetModifiedDate(new Date());
						event.Modified();
					}
					// Records the mapping between this event and the device item.
					event.Synched(bbuser, bbitemid);
					event.GetBBSyncInfo(bbuser).SetEmailList(emailList);
					event.CommitToDB();
					bEventsChanged = true;
				}
				else // modified
				{
					// Any other change type is handled as an update; a known event that was
					// deleted is revived by clearing its delete flag.
					if (event == null)
					{
						event = new OTPEvent();
						event.InitID();
						event.SetEventCreator(userobj);
						Vector<OTPUser> attendees = event.GetEventAttendees();
						attendees.add(userobj);
					}
					else
						event.SetDeleteFlag(false);
					if (event.GetEventCreator().GetUserName().equals(userobj.GetUserName()))
						permslip = userslip;
					else
					{
						permslip = GetServer().GetSharing(
								event.GetEventCreator().GetName(), userobj.GetName());
					}
					// Updates always use the slip's edit access string, even for the user's own
					// events, and always bump the revision.
					access = permslip.GetEditAccessString();
					emailList = event.ReadBBInfo(message, user.GetTimezone(), access);
					event.SetEventModifiedBy(userobj);
					event.SetRevision(event.GetRevision() + 1);
					event.SetModifiedDate(new Date());
					event.Modified();
					event.Synched(bbuser, bbitemid);
					event.GetBBSyncInfo(bbuser).SetEmailList(emailList);
					event.CommitToDB();
					bEventsChanged = true;
				}
			}
			// Fewer records than announced means the loop was stopped by shutdown.
			if (i < num_events)
				nRet = 0;
		}
		catch (IOException ioe)
		{
			nRet = 0;
		}
		
		// The event counter is bumped once per batch, not once per event.
		if (bEventsChanged)
			EventsChanged();
		return nRet;
	}


	private int GatherEventsForBB(BBClientMessage message, BBConnectedUser user) throws IOException
	{
		// Returns the number of queued events, or -1 when shutdown interrupted the scan or reading
		// failed.
		int count = 0;
		Date startdate = new Date(user.SyncStartDate());
		Date enddate = new Date(user.SyncEndDate());
		BBSyncUser bbuser = new BBSyncUser(user.GetLastIdentity(), user.GetUserID());

		// Any queue left from an earlier exchange is dropped first.
		user.ClearEventsForBB();
		try
		{
			// Deleted events are included so deletions can reach the device; the set is limited to
			// this user's events in the sync window.
			Vector<Object> eventlist = GetEvents(startdate, enddate,
					user.GetLastIdentity(), true, true);
			Enumeration<Object> ee = eventlist.elements();

			while (ee.hasMoreElements() && !Done())
			{
				OTPEvent event = (OTPEvent) ee.nextElement();
	
				BBSyncInfo bbinfo = event.GetBBSyncInfo(bbuser);
				// Events never synced to this device are queued unless deleted; deleted events the
				// device never had are skipped.
				if (bbinfo == null && !event.IsDeleted())
				{
					user.AddEventForBB(event.GetEventID());
					count++;
				}
				else
				{
					// Already mapped events are queued when not yet synced, or always during an
					// initial sync.
					if (bbinfo != null &&
						(!bbinfo.IsSynched() || user.InitialSync()))
					{
						user.AddEventForBB(event.GetEventID());
						count++;
					}
				}
			}
			// Elements left over mean the loop stopped on Done.
			if (ee.hasMoreElements())
				count = -1;
		}
		catch (IOException ioe)
		{
			count = -1;
		}
		return count;
	}

	
	private void SendBBEvents(BBClientMessage message, BBConnectedUser user) throws IOException
	{
		String eventid, bbeventid;
		int i, nLen;
		OTPEvent event;
		BBSyncInfo bbinfo;
		try
		{
			// The queue built by GatherEventsForBB; IDs are taken from its front, and any left
			// after this batch wait for the next request.
			Vector<String> eventlist = user.GetEventsForBB();
			BBSyncUser bbuser = new BBSyncUser(user.GetLastIdentity(), user.GetUserID());
			
			// Adjust all the local events to match the sync'd values from BB.
			int num_acks = message.readInt();
			
			// Each acknowledgement carries the server event ID and the device item ID given to it,
			// "0" meaning the device holds no item.
			for (i = 0; i < num_acks && !Done(); i++)
			{
				nLen = message.readInt();
				eventid = message.readString(nLen);
				nLen = message.readInt();
				bbeventid = message.readString(nLen);
				
				event = fDBAccess.GetEventByUniqueID(eventid);
				// An acknowledgement counts only when the event's revision still equals the one
				// sent; an event edited since then stays unsynced and is sent again later.
				if (event != null && event.GetRevision() == user.GetEventSentToBBRevision(eventid))
				{
					// A deleted event the device no longer holds is removed from the database for
					// good.
					if (event.IsDeleted() && bbeventid.equals("0"))
					{
						event.RemoveBBSyncInfo(bbuser);
						GetDBAccess().DeleteEvent(event);
					}
					else if (!bbeventid.equals("0"))
					{
						// Otherwise the device item ID is recorded and the event marked
						// reconciled.
						event.Synched(bbuser, bbeventid);
						event.UpdateReconciled();
						event.CommitToDB();
					}
				}
			}
			
			// Send a batch of events over to BB.			
			int num_sent = 0;
			int change_type;
			BBClientMessage cBuffer;
			boolean bOK = true;
			
			// The batch goes to a separate buffer so the count can be sent before the events.
			cBuffer = new BBClientMessage(message);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream bos = new DataOutputStream(baos);
			cBuffer.SetOutStream(bos);
			
			// At most 100 events per reply.
			while (!eventlist.isEmpty() && (num_sent < 100))
			{
				if (Done())
				{
					bOK = false;
					break;
				}
				eventid = eventlist.remove(0);
				event = fDBAccess.GetEventByUniqueID(eventid);
				
				if (event != null)
				{
					change_type = -1;
					bbinfo = event.GetBBSyncInfo(bbuser);
					// Change type: 0 (add) for a live event never synced or during an initial
					// sync, 1 or 2 (update or delete) for a mapped event not yet synced, and -1 to
					// skip, such as a synced event outside an initial sync.
					if (!event.IsDeleted() && (bbinfo == null ||
							(bbinfo != null &&
							user.InitialSync())))
						change_type = 0;
					else if (bbinfo != null && !bbinfo.IsSynched())
					{
						if (event.IsDeleted())
							change_type = 2;
						else
							change_type = 1;
					}

					if (change_type >= 0)
					{
						cBuffer.writeInt(change_type);
						cBuffer.writeInt(event.GetEventID().length());
						cBuffer.writeString(event.GetEventID(), event.GetEventID().length());
						// Updates and deletes also name the device item they refer to.
						if (change_type != 0)
						{
							cBuffer.writeInt(bbinfo.GetBBItemID().length());
							cBuffer.writeString(bbinfo.GetBBItemID(), bbinfo.GetBBItemID().length());
						}
						if (change_type != 2)
						{
							// A repeat pattern the device cannot represent is rewritten first;
							// ChangeEventToMatchBB may add new event IDs to the queue and returns
							// false only when shutdown began.
							if (!event.GetRecurringInfo().DoesMapToBB())
								bOK = ChangeEventToMatchBB(user, event, eventlist);
							if (bOK)
								event.WriteBBInfo(cBuffer, bbuser, user.GetTimezone());
						}
						if (bOK)
						{
							// The revision sent is remembered so the acknowledgement check above
							// can compare against it.
							user.AddEventSentToBB(event.GetEventID(), event.GetRevision());
							num_sent++;
						}
					}
				}
			}
			
			// Reply: 90, then 1, the count and the batch bytes, or 90 and 0 when shutdown
			// interrupted the batch.
			message.writeInt(90);
			if (bOK)
			{
				message.writeInt(1);
				message.writeInt(num_sent);
				if (num_sent > 0)
				{
					message.write(baos.toByteArray());
				}
			}
			else
				message.writeInt(0);
		}
		catch (IOException ioe)
		{
			// Read errors also send the 90, 0 failure reply.
			message.writeInt(90);
			message.writeInt(0);
		}
	}


	private boolean ChangeEventToMatchBB(BBConnectedUser user, OTPEvent event, Vector<String> eventlist)
	{
		// Rewrites the event's repeat pattern in place, chosen by m_HowOften, and may split it
		// into several events whose IDs are added to eventlist; returns false only if shutdown
		// interrupted the work.
		boolean bOK = true;
		RecurringInfo recur_info = event.GetRecurringInfo();
		switch (recur_info.m_HowOften)
		{
		case 1:
			// 62 sets bits 1 to 5, and bit n stands for DAY_OF_WEEK n + 1, so the mask covers
			// Monday to Friday.
			boolean bExcludeWeekends = (recur_info.m_DailyExceptions == 62 ? true : false);
			// A frequency of -1 becomes 2, and 1 with the weekday mask becomes 0.
			if (recur_info.m_Frequency == -1)
				recur_info.m_Frequency = 2;
			else if (recur_info.m_Frequency == 1 && bExcludeWeekends)
				recur_info.m_Frequency = 0;
			// The pattern becomes HowOften 2 in every branch below.
			recur_info.m_HowOften = 2;
			recur_info.m_WeeklyExceptions = 31;
			// Example: frequency 0 becomes every 1 week with the Monday-to-Friday mask 62.
			if (recur_info.m_Frequency == 0)
			{
				// Weekdays only: becomes a weekly event on Monday to Friday.
				recur_info.m_Frequency = 1;
				recur_info.m_DailyExceptions = 62;
				event.SetRevision(event.GetRevision() + 1);
				event.Modified();
				event.CommitToDB();
				EventsChanged();
			}
			else if (recur_info.m_Frequency % 5 == 0)
			{
				// Take the original start date's weekday and repeat it every Frequency / 5 weeks.
				TimeZone timezone = TimeZone.getTimeZone(recur_info.m_refTimeZone);
				Calendar cal = Calendar.getInstance(timezone);
				cal.setTimeInMillis(event.GetEventStart().getTime());
				// Example: a start on Wednesday (DAY_OF_WEEK 4) gives mask 1 << 3 = 8, and
				// frequency 10 becomes 2.
				recur_info.m_DailyExceptions = 1 << (cal.get(Calendar.DAY_OF_WEEK) - 1);
				recur_info.m_Frequency /= 5;
				event.SetRevision(event.GetRevision() + 1);
				event.Modified();
				event.CommitToDB();
				EventsChanged();
			}
			else
			{
				// Other frequencies: the first week's mask holds the start day and earlier
				// weekdays spaced by the frequency, then one event per following week is built.
				int i, j;
				TimeZone timezone = TimeZone.getTimeZone(recur_info.m_refTimeZone);
				Calendar cal = Calendar.getInstance(timezone);
				cal.setTime(event.GetEventStart());
				i = cal.get(Calendar.DAY_OF_WEEK) - 1;
				recur_info.m_DailyExceptions = 1 << i;
				// Example: a Thursday start (index 4) with frequency 3 sets bits 4 and 1, mask 18,
				// that is Thursday and Monday.
				i -= recur_info.m_Frequency;
				while (i > 0)
				{
					recur_info.m_DailyExceptions |= 1 << i;
					i -= recur_info.m_Frequency;
				}
				i = 0;
				j = 0;
				boolean bNewWeek = false;
				boolean bFirst = true;
				OTPEvent newevent = null; 
				Date eventstart, eventend;
				// Each new week gets its own weekly event with the days hit in that week.
				while (i < recur_info.m_Frequency && !Done())
				{
					// Runs until as many new weeks as the frequency have been started, or until
					// shutdown.
					while (true)
					{
						// At a week boundary the original is committed with a revision bump the
						// first time, later the previous copy is committed and queued, and a new
						// copy starting at the current date begins the next week.
						if (bNewWeek)
						{
							if (bFirst)
							{
								event.SetRevision(event.GetRevision() + 1);
								event.Modified();
								event.CommitToDB();
								bFirst = false;
							}
							else
							{
								newevent.CommitToDB();
								eventlist.add(newevent.GetEventID());
							}
							newevent = new OTPEvent();
							newevent.InitID();
							eventstart = new Date(cal.getTime().getTime());
							newevent.SetEventStart(eventstart);
							// The copy keeps the original's duration: GetActualTime seconds times
							// 1000.
							eventend = new Date(cal.getTime().getTime() + (event.GetActualTime() * 1000));
							newevent.SetEventEnd(eventend);
							newevent.CopyFromEvent(event);
							newevent.SetEventModifiedBy(newevent.GetEventCreator());
							// The copy gets its own repeat record with an empty day mask, filled
							// as days in its week are reached.
							RecurringInfo newrecur = newevent.GetRecurringInfo();
							newrecur.m_HowOften = recur_info.m_HowOften;
							newrecur.m_Frequency = recur_info.m_Frequency;
							newrecur.m_RepeatUntil = recur_info.m_RepeatUntil;
							newrecur.m_DailyExceptions = 0;
							newrecur.m_WeeklyExceptions = recur_info.m_WeeklyExceptions;
							newrecur.m_MonthlyExceptions = recur_info.m_MonthlyExceptions;
							newrecur.m_exceptions.addAll(recur_info.m_exceptions);
							// Later days are recorded on the copy's pattern, not the original's.
							recur_info = newrecur;
							bNewWeek = false;
							i++;
							break;
						}
						while (true)
						{
							// Once frequency day steps have been taken, the day reached is added
							// to the current mask and counting restarts; if a week boundary came
							// first, that waits until the new week's copy exists.
							if (j >= recur_info.m_Frequency)
							{
								if (!bNewWeek)
								{
									recur_info.m_DailyExceptions |= (1 << (cal.get(Calendar.DAY_OF_WEEK) - 1));
									j = 0;
								}
								break;
							}
							cal.add(Calendar.DATE, 1);
							j++;
							// Landing on Saturday jumps two days to Monday and marks a new week;
							// the skipped weekend is not counted as steps.
							if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
							{
								cal.add(Calendar.DATE, 2);
								bNewWeek = true;
							}
						}
					}
				}
				// Events committed before shutdown stay as they are.
				if (Done())
					bOK = false;
				EventsChanged();
			}
			break;
		case 2:
			// HowOften 2 goes straight to the monthly split.
			bOK = GenerateMultipleMonthlyEventsForBB(event, eventlist);
			break;
		case 3:
			// HowOften 3 with the weekday mask is split by GenerateMultipleEventsForBB, otherwise
			// by the monthly split.
			if (recur_info.m_DailyExceptions == 62)
				bOK = GenerateMultipleEventsForBB(user, event, eventlist);
			else
				bOK = GenerateMultipleMonthlyEventsForBB(event, eventlist);
			break;
		case 4:
			if (recur_info.m_Frequency > 1)
			{
				// Make this an every (Frequency * 12) months event.
				recur_info.m_HowOften = 3;
				// Example: frequency 2 becomes 24 with HowOften 3.
				recur_info.m_Frequency *= 12;
				recur_info.m_WeeklyExceptions = 0;
				event.SetRevision(event.GetRevision() + 1);
				event.Modified();
				event.CommitToDB();
				EventsChanged();
			}
			// As for HowOften 3, the weekday mask leads to GenerateMultipleEventsForBB.
			if (recur_info.m_DailyExceptions == 62)
				bOK = GenerateMultipleEventsForBB(user, event, eventlist);
			break;
		default:
			break;
		}
		return bOK;
	}

	
	/**
	 * For each occurrence whose day of month is missing from m_MonthlyExceptions, the first later
	 * masked day is added to the pattern's exceptions, and a stand-alone event is created for the
	 * occurrence when it overlaps the device's sync window. HowOften 3 with frequency 0 is first
	 * split by GenerateMultipleMonthlyEventsForBB and each resulting event is checked the same
	 * way. Checked events become frequency 1 with no day mask, and all but the first are queued.
	 */
	boolean GenerateMultipleEventsForBB(BBConnectedUser user, OTPEvent event, Vector<String> eventlist)
	{
		RecurringInfo recur_info = event.GetRecurringInfo();
		TimeZone timezone = TimeZone.getTimeZone(recur_info.m_refTimeZone);
		Calendar cal = Calendar.getInstance(timezone);
		Date eventstart, eventend;
		OTPEvent newevent;
		Enumeration<OTPEvent> ee;
		Enumeration<EventOccurance> e;
		Vector<EventOccurance> occurances;
		
		Vector<OTPEvent> eventstocheck = new Vector<OTPEvent>();
		eventstocheck.add(event);
		if (recur_info.m_HowOften == 3 &&
				recur_info.m_Frequency == 0)
		{
			// The split events' IDs go into a private list; they are checked here and queued only
			// by the rule at the end.
			Vector<String> eventlist2 = new Vector<String>();
			GenerateMultipleMonthlyEventsForBB(event, eventlist2);
			Enumeration<String> ids = eventlist2.elements();
			while (ids.hasMoreElements() && !Done())
			{
				OTPEvent thisevent = GetDBAccess().GetEventByUniqueID(ids.nextElement());
				eventstocheck.add(thisevent);
			}
		}
		boolean bFirst = true;
		
		ee = eventstocheck.elements();
		OTPEvent curevent;
		DateRange dtrange;
		while (ee.hasMoreElements() && !Done())
		{
			curevent = ee.nextElement();
			recur_info = curevent.GetRecurringInfo();
			// Occurrences are taken over the event's whole span, from start to last time.
			dtrange = new DateRange(curevent.GetEventStart(), curevent.GetEventLastTime());
			occurances = curevent.GetEventOccurances(dtrange);
			e = occurances.elements();
			while (e.hasMoreElements() && !Done())
			{
				EventOccurance occurance = e.nextElement();
				cal.setTime(occurance.GetStartDate());
				// Bit for the day of month: day 15 gives 1 << 14 = 16384.
				int which_date = 1 << (cal.get(Calendar.DAY_OF_MONTH) - 1);
				int found = recur_info.m_MonthlyExceptions & which_date;
				if (found == 0)
				{
					while (found == 0)
					{
						cal.add(Calendar.DAY_OF_MONTH, 1);
						which_date = 1 << (cal.get(Calendar.DAY_OF_MONTH) - 1);
						found = recur_info.m_MonthlyExceptions & which_date;
					}
					recur_info.m_exceptions.add(cal.getTime());
					// Overlap rule: the occurrence starts in [start, end) of the sync window, or
					// ends in (start, end].
					if ((occurance.GetStartDate().getTime() >= user.SyncStartDate() &&
							occurance.GetStartDate().getTime() < user.SyncEndDate()) ||
							occurance.GetEndDate().getTime() > user.SyncStartDate() &&
							occurance.GetEndDate().getTime() <= user.SyncEndDate())
					{
						newevent = new OTPEvent();
						newevent.InitID();
						eventstart = occurance.GetStartDate();
						newevent.SetEventStart(eventstart);
						eventend = occurance.GetEndDate();
						newevent.SetEventEnd(eventend);
						// The new event copies the original's fields; its start and end are the
						// occurrence's.
						newevent.CopyFromEvent(event);
						newevent.CommitToDB();
						eventlist.add(newevent.GetEventID());
					}
				}
			}
			if (!Done())
			{
				// The checked event keeps its monthly mask but is reset to frequency 1 with no day
				// mask, and gets a revision bump.
				recur_info.m_Frequency = 1;
				recur_info.m_DailyExceptions = 0;
				curevent.SetRevision(curevent.GetRevision() + 1);
				curevent.Modified();
				curevent.CommitToDB();
				// The first event is already in the caller's queue, so only the others are added.
				if (bFirst)
					bFirst = false;
				else
					eventlist.add(curevent.GetEventID());
			}
		}		
		return (!Done());
	}


	// ---- members from OTPServer.5.java ----


	
	/**
	 * Splits a monthly recurring event into one monthly event per distinct
	 * day within the first month of occurrences. The original event becomes
	 * the first of them; the IDs of the newly created events are added to
	 * eventsToSend.
	 * 
	 * @return false if the server started shutting down meanwhile
	 */
	boolean
	GenerateMultipleMonthlyEventsForBB (OTPEvent event, Vector<String> eventsToSend) {
		// 35 slots cover both indexings: week-of-month times 7 plus weekday (0 to 34), or day of
		// month minus 1 (0 to 30).
		boolean [] daysOfMonth = new boolean [35];
		for (int i = 0; i < 35; i++)
			daysOfMonth [i] = false;
		
		RecurringInfo recurInfo = event.GetRecurringInfo ();
		// Patterns with both a day mask and a week mask are split by weekday within the month;
		// others by date.
		boolean bByDay = (recurInfo.m_DailyExceptions != 0) && (recurInfo.m_WeeklyExceptions != 0);
		
		TimeZone tz = TimeZone.getTimeZone (recurInfo.m_refTimeZone);
		Calendar cal = Calendar.getInstance (tz);
		cal.setTime (event.GetEventStart ());
		// Only the first month of occurrences is examined.
		cal.add (Calendar.MONTH, 1);
		
		DateRange dtRange = new DateRange (event.GetEventStart (), cal.getTime ());
		Vector<EventOccurance> occurances = event.GetEventOccurances (dtRange);
		
		boolean bFirst = true;
		OTPEvent newEvent = null;
		Enumeration<EventOccurance> e = occurances.elements ();
		while (e.hasMoreElements () && !Done ()) {
			EventOccurance occurance = e.nextElement ();
			cal.setTime (occurance.GetStartDate ());
			
			int whichWeek;
			int whichDay;
			int whichDate;
			if (bByDay) {
				whichWeek = cal.get (Calendar.DAY_OF_WEEK_IN_MONTH) - 1;
				whichDay = cal.get (Calendar.DAY_OF_WEEK) - 1;
				// Example: the third Tuesday gives week 2 and day 2, slot 16; by date, the 20th
				// gives slot 19.
				whichDate = whichWeek * 7 + whichDay;
			} else {
				whichWeek = 0;
				whichDay = 0;
				whichDate = cal.get (Calendar.DATE) - 1;
			}
			
			// Each distinct slot produces one event; later occurrences in the same slot are
			// skipped.
			if (!daysOfMonth [whichDate]) {
				daysOfMonth [whichDate] = true;
				
				if (bByDay) {
					// Example: the third Tuesday sets the day mask to 1 << 2 and the week mask to
					// 1 << 2, both 4.
					recurInfo.m_DailyExceptions = 1 << whichDay;
					recurInfo.m_WeeklyExceptions = 1 << whichWeek;
				}
				// The monthly mask always holds the occurrence's date bit, even in by-weekday
				// mode.
				recurInfo.m_MonthlyExceptions = 1 << (cal.get (Calendar.DATE) - 1);
				
				// The original becomes the first split event, modified in place to repeat every
				// month.
				if (bFirst) {
					//  the original event becomes the first one
					recurInfo.m_Frequency = 1;
					recurInfo.m_HowOften = 3;
					event.SetRevision (event.GetRevision () + 1);
					event.Modified ();
					event.CommitToDB ();
					bFirst = false;
				} else {
					newEvent = new OTPEvent ();
					newEvent.InitID ();
					// The new event starts at the occurrence and keeps the original's duration in
					// seconds.
					Date eventStart = new Date (cal.getTime ().getTime ());
					newEvent.SetEventStart (eventStart);
					Date eventEnd = new Date (cal.getTime ().getTime () + event.GetActualTime () * 1000);
					newEvent.SetEventEnd (eventEnd);
					newEvent.SetRecurringInfo (recurInfo);
					newEvent.CopyFromEvent (event);
					newEvent.CommitToDB ();
					eventsToSend.add (newEvent.GetEventID ());
				}
				
				//  the next event gets its own recurring info
				RecurringInfo newRecur = new RecurringInfo ();
				// A fresh record for the next split, so the one just committed is not changed;
				// m_MonthlyExceptions is set again before each use, so it is not copied.
				newRecur.m_HowOften = recurInfo.m_HowOften;
				newRecur.m_Frequency = recurInfo.m_Frequency;
				newRecur.m_RepeatUntil = recurInfo.m_RepeatUntil;
				newRecur.m_DailyExceptions = recurInfo.m_DailyExceptions;
				newRecur.m_WeeklyExceptions = recurInfo.m_WeeklyExceptions;
				newRecur.m_exceptions.addAll (recurInfo.m_exceptions);
				recurInfo = newRecur;
			}
		}
		
		return !Done ();
	}

	
	
	/**
	 * The main individual client message processor. Messages are decoded here
	 * and the outbound response buffered to an internal buffer, then encoded to
	 * the socket.
	 * 
	 * @param message
	 *            the client message
	 */
	@SuppressWarnings ("unused")
    public boolean
	processMessage (WinClientMessage message, boolean bClientAccepted) {
		// Returns whether the socket should stay open.
		DataOutputStream outbound = null;
		boolean bShutdown = false, bKeepSocketOpen = true;
		
		try {
			ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream ();
			DataOutputStream outStream = new DataOutputStream (tempBuffer);
			
			// Handlers write into this buffer, so nothing reaches the socket until the header
			// length is known.
			message.SetOutStream (outStream);

			// Refused clients get one refusal code as the whole body.
			if (!bClientAccepted) {
				//	make sure the serial number has not expired
				//
				if (AcceptClients ())
					if (Done ())
						message.writeInt (4000);
					else
						message.writeInt (3000);
				else if (WasDemo ())
					message.writeInt (1000);
				else if (AnnualExpired ())
					message.writeInt (5000);

				else message.writeInt (2000);
			}

			else switch (message.GetMessageType ()) {

				// Case labels are the k* message constants written as literals.
				case 1852658541:
					DoGetNamesSummary (message);
					break;
				
				case 1634489197:
					DoGetAlarmSummary (message);
					break;
				
				case 1803113325:
					DoGetKeywordSummary (message);
					break;
				
				case 1818317677:
					DoGetLabelSummary (message);
					break;
				
				case 1667322733:
					DoGetCategorySummary (message);
					break;
				
				case 1769164365:
					DoIsNameOnServer (message);
					break;
				
				case 1734702180:
					// DoGetData returns false after a server name and registration query, which
					// closes the socket.
					bKeepSocketOpen = DoGetData (message);
					break;
				
				case 1936028772:
					DoSetData (message);
					break;
				
				case 1668567917:
					DoGetContactSummary (message);
					break;
				
				case 1886212973:
					DoGetPermissionSummary (message);
					break;
				
				case 1668441441:
					DoCreateNameOnServer (message);
					break;
				
				case 1668441452:
					DoCreateElement (message);
					break;
				
				case 1702253421:
					DoGetEventSummary (message);
					break;
				
				case 1953653614:
					DoTransferContacts (message);
					break;
				
				case 1181639749:
					DoFindEvents (message);
					break;
				
				case 1668633453:
					DoGetCustomFieldSummary (message);
					break;
				
				case 1667787590:
					DoCheckForConflicts (message);
					break;
				
				case 1668641824:
				case 1684368495:
					DoDelete (message);
					break;
				
				case 1232490352:
					DoClientJustConnected (message);
					break;
					
				case 1232487276:
					DoClientJustDisconnected (message);
					break;
				
				case 1853117293:
					DoGetNotificationSummary (message);
					break;
				
				case 1181635693:
					DoFindOpenTime (message);
					break;
				
				case 1819239275:
					DoLockUnlock (message);
					break;
				
				case 1752457844:
					{
					// Heartbeat: the client's version is echoed, then 1.
					int version = message.readInt ();
					message.writeInt (version);  //  client version
					message.writeInt (1);  //  errcode
					}
					break;
				
				case -268435457:
					{
					// The version is read first so it can be echoed after ShutDown returns.
					int version = message.readInt ();

					Log ("Shutdown message received, shutting down.", 0);
					
					// An admin mail is sent first when update emails are enabled; a mail failure
					// does not stop the shutdown.
					if (GetServer ().GetDBAccess ().GetSendEmailUpdates ())
						try {
							GetServer ().GetMailer ().SendEMail (
								GetServer ().GetDBAccess ().GetSMTPEmail (),
								GetServer ().GetDBAccess ().GetSendToEmail (),
								GetServer ().fAppName + " Admin Notification",
								"Your " + GetServer ().fAppName + " Server has been shut down.",
								false);
						} catch (Exception e) {
							OTPUtils.Log ("Error sending email update: " + e.getMessage (), 12);
							GetServer ().SetMsg ("Error sending email update: " + e.getMessage ());
						}
					
					bShutdown = true;
					// ShutDown runs on this thread before the reply is buffered; the full shutdown
					// thread starts in the finally block.
					ShutDown ();
					
					message.writeInt (version);  //  client version
					message.writeInt (1);  //  errcode
					}
					break;
					
				default:
					break;

			}
			
			outStream.flush ();
			
			//  only send if there is content
			if (tempBuffer.size () > 0) {
				outbound = new DataOutputStream (message.GetSocket ().getOutputStream ());
				message.SetOutStream (outbound);
				// Five header ints, 20 bytes: protocol version 10, body length plus 20, reply
				// type, a new server message ID and the client's message ID. Example: an 8-byte
				// body gets a length of 28.
				message.writeInt (10);
				message.writeInt (tempBuffer.size () + 20);  //  plus header
				
				if (!bClientAccepted)
					message.writeInt (1701999218);
				else
					message.writeInt (1919970425);
				message.writeInt (GetNextMessageID ());
				message.writeInt (message.GetMessageID ());
				outbound.write (tempBuffer.toByteArray (), 0, tempBuffer.size ());
				outbound.flush ();
				
			} else {
				// An empty body means no handler answered; nothing is sent and the request is
				// dumped.
				Log ("Server could not respond to message type " + message.GetMessageType () + " from " + message.GetSocket ().getInetAddress ().getHostAddress (), 2);
				message.DumpMsg ();
			}
			
			// Name lookups, disconnect notices and shutdowns always close the socket.
			if ((message.GetMessageType () == 1769164365) ||
				(message.GetMessageType () == 1232487276) ||
				(bShutdown)) {
				bKeepSocketOpen = false;
			}

			if ((!bKeepSocketOpen) &&
				(!bShutdown) &&
				(!Done ())) {
				//  delay for adequate time to let the client get it's data
				//  from the stream before it catches the EOF
				long startTime = System.currentTimeMillis ();
				// Same 10,000 ms spin with yield as in processBBMessage, used before a close that
				// is not part of a shutdown.
				final long kDelayTime = 10000;
				while ((System.currentTimeMillis () - startTime) < kDelayTime)
					this.yield ();
			}
			
		} catch (ProtocolException pe) {
			// A protocol error closes the socket without logging.
			bKeepSocketOpen = false;
		} catch (IOException ioe) {
			Log ("IOException while processMessage sending -rsp: " + ioe, 2);
			bKeepSocketOpen = false;
		} catch (Exception e) {
			Log ("Exception while processing processMessage -rsp: " + e, 2);
			bKeepSocketOpen = false;
		} finally {
			// Runs whether or not the reply was sent.
			if (bShutdown) {
				//  they told us to shutdown,
				//  so spawn the full shutdown off on its own thread
				//
				System.out.println ("Spawning shutdown thread");
				OTPShutdownFull shutdownThread = new OTPShutdownFull ();
				shutdownThread.start ();
				
				
			}
			
		}
		
		return bKeepSocketOpen;
		
	}


	
	
	
	
	/**
	 * Forwards the whole request to the database object, which reads the rest of it and writes the
	 * reply body; an IOException is logged, and whatever was already buffered is still sent.
	 */
	private void
	DoDelete (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoDelete (message);
		} catch (IOException ioe) {
			Log ("IOException while processing Delete -rsp: " + ioe, 2);
		}
	}

	
	
	/**
	 * The database object reads the search criteria and writes the matching events.
	 */
	private void
	DoFindEvents (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoFindEvents (message);
		} catch (IOException ioe) {
			Log ("IOException while processing FindEvents -rsp: " + ioe, 2);
		}
	}

	
	
	/**
	 * Event summaries come entirely from the database object; I/O errors are logged, not passed
	 * up.
	 */
	private void
	DoGetEventSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetEventSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetEventSummary -rsp: " + ioe, 2);
		}
	}

	
	
	
	
	/**
	 * Permission summaries are built by the database object in the same way.
	 */
	private void
	DoGetPermissionSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetPermissionSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetPermissionSummary -rsp: " + ioe, 2);
		}
	}

	
	
	
	
	/**
	 * Contact summaries, built by the database object.
	 */
	private void
	DoGetContactSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetContactSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetContactSummary -rsp: " + ioe, 2);
		}
	}

	
	
	/**
	 * Custom field summaries, built by the database object.
	 */
	private void
	DoGetCustomFieldSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetCustomFieldSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetCustomFieldSummary -rsp: " + ioe, 2);
		}
	}

	
	
	/**
	 * Category summaries, built by the database object.
	 */
	private void
	DoGetCategorySummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetCategorySummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetCategorySummary -rsp: " + ioe, 2);
		}
	}

	
	/**
	 * Label summaries, built by the database object.
	 */
	private void
	DoGetLabelSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetLabelSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetLabelSummary -rsp: " + ioe, 2);
		}
	}


	
	
	/**
	 * Keyword summaries, built by the database object.
	 */
	private void
	DoGetKeywordSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetKeywordSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetKeywordSummary -rsp: " + ioe, 2);
		}
	}

	
	
	/**
	 * Alarm summaries, built by the database object.
	 */
	private void
	DoGetAlarmSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetAlarmSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetAlarmSummary -rsp: " + ioe, 2);
		}
	}

	
	
	
	
	
	/**
	 * Name summaries, built by the database object.
	 */
	private void
	DoGetNamesSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetNamesSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetNamesSummary -rsp: " + ioe, 2);
		}
	}


	
	
	
	
	/**
	 * Acknowledges with 1 before dropping the connection, which finds the user by the message's
	 * MAC-address ID and releases its locks.
	 */
	private void
	DoClientJustDisconnected (WinClientMessage message) throws ProtocolException {
		try {
			Log ("Client disconnected from " + message.GetSocket ().getInetAddress ().getHostAddress (), 0);
			message.writeInt (1);
			DropConnection (message.GetMessageMacAddress ());
		} catch (IOException ioe) {
			Log ("IOException while processing ClientJustDisconnected -rsp: " + ioe, 2);
		}
	}

	
	
	private void
	DoClientJustConnected (WinClientMessage message) throws ProtocolException {
		// Request body: a version int (skipped), a one-byte name length, then the name bytes
		// decoded with the platform charset.
		try {
			message.readInt ();
			int nameLength = message.readByte ();
			byte [] content = new byte [nameLength];
			message.read (content);

			String identityName = new String (content);
			String clientIP = message.GetSocket ().getInetAddress ().getHostAddress ();
			
			Log ("Client connected from " + clientIP + " as user " + identityName, 0);

			message.writeInt (1);
			
			// Only an entry already noticed for this MAC-address ID is updated; otherwise the
			// acknowledgement goes out and nothing is recorded.
			OTPConnectedUser user = GetConnectedUser (message.GetMessageMacAddress ());
			if (user != null) {
				user.Connect ();
				user.SetLastIdentity (identityName);
			}
			
			} catch (IOException ioe) {
				Log ("IOException while processing ClientJustConnected -rsp: " + ioe, 2);
			}
			
	}

	
	/**
	 * Element creation is handled by the database object from the request data.
	 */
	private void
	DoCreateElement (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoCreateElement (message);
		} catch (IOException ioe) {
			Log ("IOException while processing CreateElement -rsp: " + ioe, 2);
		}
	}

	
	
	/**
	 * Conflict checks run in the database object, which writes the result.
	 */
	private void
	DoCheckForConflicts (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoCheckForConflicts (message);
		} catch (IOException ioe) {
			Log ("IOException while processing CheckForConflicts -rsp: " + ioe, 2);
		}
	}

	
	
	
	/**
	 * The reply starts with 1, then 1 if the name belongs to a visible "Person" record whose
	 * stored name matches exactly, else 0.
	 */
	private void
	DoIsNameOnServer (WinClientMessage message) throws ProtocolException {
		try {
			message.readInt ();  //  not used
			String nametoLookFor = message.readString ();
			
			message.writeInt (1);  //  errcode
			OTPUser user;
			int hasName = 0;

			user = fDBAccess.GetOTPUserMain (nametoLookFor,
											 GetServerName ());
			if (user != null)
				if ((user.GetUserType ().equals ("Person")) &&
					(user.IsVisible ()) &&
					(user.GetUserName ().equals (nametoLookFor)))
				{
					hasName = 1;
				}
			
			message.writeInt (hasName);
			if (user != null)
				message.writeString (user.GetPassword ());
			
		} catch (IOException ioe) {
			Log ("IOException while processing IsNameOnServer -rsp: " + ioe, 2);
		}
			
	}

	
	
	/**
	 * The database object reads the new name and writes the result.
	 */
	private void
	DoCreateNameOnServer (WinClientMessage message) throws ProtocolException {
		
		try {
			
			fDBAccess.DoCreateNameOnServer (message);
			
		} catch (IOException ioe) {
			Log ("IOException while procesing CreateNameOnServer -rsp: " + ioe, 2);
		}
	}

	
	
	
	/**
	 * Notification summaries, built by the database object.
	 */
	private void
	DoGetNotificationSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetNotificationSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetNotificationSummary -rsp: " + ioe, 2);
		}
	}

	
	
	/**
	 * Open-time searches run in the database object.
	 */
	private void
	DoFindOpenTime (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoFindOpenTime (message);
		} catch (IOException ioe) {
			Log ("IOException while procesing FindOpenTime -rsp: " + ioe, 2);
		}
	}

	
	
	
	/**
	 * Request: a version (ignored), then an item code choosing the setter; each setter writes its
	 * own reply.
	 */
	private void
	DoSetData (WinClientMessage message) throws ProtocolException {
		try {
			
			message.readInt ();
			
			int whichItem = message.readInt ();
			switch (whichItem) {
				case 1400136052:
					SetNameStatus (message);
					break;
				
				case 1131377761:
					SetMailAddress (message);
					break;
				
				case 1634497133:
					SetAlarm (message);
					break;
				
				case 1668572020:
					SetContact (message);
					break;

				case 1886615396:
					SetPassword (message);
					break;
				
				case 1316244807:
					SetNotificationMsg (message);
					break;
					
				case 1399354996:
					SetScheduleEvent (message);
					break;
					
				// Unknown items are logged and answered with 1 and 0.
				default:
					Log ("DoSetData called for " + whichItem, 1);
					message.writeInt (1);  //  errcode
					message.writeInt (0);
					break;
				
			}
			
		} catch (IOException ioe) {
			Log ("IOException while processing SetData -rsp: " + ioe, 2);
		}
	}

	
	

	/**
	 * Contact transfers are done by the database object.
	 */
	private void
	DoTransferContacts (WinClientMessage message) throws ProtocolException {
		try {
			
			fDBAccess.DoTransferContacts (message);
			
		} catch (IOException ioe) {
			Log ("IOException while processing TransferContacts -rsp: " + ioe, 2);
		}
	}

	
	
	
	/**
	 * Request: version, a property code used only for server queries, then an item code; returns
	 * false only for the name and registration query.
	 */
	private boolean
	DoGetData (WinClientMessage message) throws ProtocolException {
		boolean bKeepOpen = true;
		
		try {
			
			//  read up the version
			//
			message.readInt ();
			
			int whichProperty = message.readInt ();
			
			//  read up what we want to get
			//
			int whichItem = message.readInt ();
			switch (whichItem) {
				case 1667457396:
					GetCategory (message);
					break;

				case 1131377761:
					GetMailAddress (message);
					break;
				
				case 1803122532:
					GetKeyword (message);
					break;
				
				case 1634497133:
					GetAlarm (message);
					break;
					
				case 1818321516:
					GetLabel (message);
					break;
				
				case 1399354996:
					GetScheduleEvent (message);
					break;

				case 1668572020:
					GetContact (message);
					break;

				case 1936484720:
					GetPermissionInfo (message);
					break;

				case 1316244807:
					GetNotificationMsg (message);
					break;
					
				case 1098149476:
					GetScheduleName (message);
					break;
					
				case 1667462004:
					GetCustomField (message);
					break;
					
				// Both the server and the application item codes mean a server property.
				case 1667330160:
				case 1868720672:
					if (whichProperty == 1400262253)
						bKeepOpen = false;
					GetServerProperty (message, whichProperty);
					break;
					
				// Unknown items write nothing, so processMessage logs that it could not respond.
				default:
					break;
				
			}

		} catch (IOException ioe) {
			Log ("IOException while processing GetData -rsp: " + ioe, 2);
		}
		
		return bKeepOpen;

	}

	
	
	
	/**
	 * Permission details come from the database object.
	 */
	private void
	GetPermissionInfo (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.GetPermissionInfo (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetPermissionInfo -rsp: " + ioe, 2);
		}
	}

	
	
	
	/**
	 * Notification messages come from the database object.
	 */
	private void
	GetNotificationMsg (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.GetNotificationMsg (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetNotificationMsg -rsp: " + ioe, 2);
		}
	}

	
	
	
	/**
	 * Event details come from the database object.
	 */
	private void
	GetScheduleEvent (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.GetScheduleEvent (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetScheduleEvent -rsp: " + ioe, 2);
		}
	}

	
	
	
	/**
	 * Contact details come from the database object.
	 */
	private void
	GetContact (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.GetContact (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetContact -rsp: " + ioe, 2);
		}
		
	}

	
	
	/**
	 * Custom field details come from the database object.
	 */
	private void
	GetCustomField (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.GetCustomFieldInfo (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetCustomField -rsp: " + ioe, 2);
		}
		
	}

	
	
	/**
	 * Category details come from the database object.
	 */
	private void
	GetCategory (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.GetCategoryInfo (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetCategory -rsp: " + ioe, 2);
		}
	}


	// ---- members from OTPServer.6.java ----


    private void GetLabel(WinClientMessage  inMsg)
    throws  ProtocolException
    {
        // Label details come from the database object.
        try
        {
            fDBAccess.GetLabelInfo(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing GetLabel -rsp: " + ioe, 2);
        }
    }


    private void GetKeyword(WinClientMessage  inMsg)
    throws  ProtocolException
    {
        // Keyword details come from the database object.
        try
        {
            fDBAccess.GetKeywordInfo(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing GetKeyword -rsp: " + ioe, 2);
        }
    }


    private void GetAlarm(WinClientMessage  inMsg)
    throws  ProtocolException
    {
        // Alarm details come from the database object.
        try
        {
            fDBAccess.GetAlarm(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing GetAlarm -rsp: " + ioe, 2);
        }
    }


    private void SetPassword(WinClientMessage inMsg)
    throws  ProtocolException
    {
        // The database object reads and stores the new password.
        try
        {
            fDBAccess.SetPassword(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetPassword: " + ioe, 2);
        }
    }


    private void SetNotificationMsg(WinClientMessage inMsg)
    throws  ProtocolException
    {
        // The database object stores the notification message.
        try
        {
            fDBAccess.SetNotificationMsg(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetNotificationMsg -rsp: " + ioe, 2);
        }
    }


    private void SetScheduleEvent(WinClientMessage inMsg)
    throws  ProtocolException
    {
        // The database object stores the event sent by the client.
        try
        {
            fDBAccess.SetScheduleEvent(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetScheduleEvent -rsp: " + ioe, 2);
        }
    }


    private void SetContact(WinClientMessage inMsg)
    throws  ProtocolException
    {
        // The database object stores the contact sent by the client.
        try
        {
            fDBAccess.SetContact(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetContact -rsp: " + ioe, 2);
        }
    }


    private void SetAlarm(WinClientMessage inMsg)
    throws  ProtocolException
    {
        // The database object stores the alarm sent by the client.
        try
        {
            fDBAccess.SetAlarm(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetAlarm -rsp: " + ioe, 2);
        }
    }


    private void SetNameStatus(WinClientMessage inMsg)
    throws  ProtocolException
    {
        // The database object stores the name status.
        try
        {
            fDBAccess.SetNameStatus(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetNameStatus -rsp: " + ioe, 2);
        }
    }


    private void SetMailAddress(WinClientMessage inMsg)
    throws  ProtocolException
    {
        // The database object stores the mail address.
        try
        {
            fDBAccess.SetMailAddress(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetMailAddress -rsp: " + ioe, 2);
        }
    }


    private void GetMailAddress(WinClientMessage inMsg)
    throws  ProtocolException
    {
        // The database object writes the mail address reply.
        try
        {
            fDBAccess.GetMailAddress(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing GetMailAddress -rsp: " + ioe, 2);
        }
    }


    private void GetScheduleName(WinClientMessage   inMsg)
    throws  ProtocolException
    {
        // The database object writes the schedule name reply.
        try
        {
            fDBAccess.GetScheduleName(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing GetScheduleName -rsp: " + ioe, 2);
        }
    }


    /**
     * Writes the reply for one server property; unknown codes write nothing, and errors are
     * logged.
     */
    private void    GetServerProperty(WinClientMessage  inMsg, int  whichProperty)
    {
        try
        {
            switch (whichProperty)
            {
                case    1399023726:
                    fDBAccess.GetServerNameList(inMsg);
                break;
                case    1113869933:
                    fDBAccess.GetInOutBoardList(inMsg);
                break;
                case    1400263789:
                    Date            myDate;
                    int             myTime;

                    myDate = new Date();
                    // Time reply: 1 and the long-date-time type tag, then size and value.
                    inMsg.writeInt(1);
                    inMsg.writeInt(1818522656);
                    // The property reply carries a fixed size of 8 bytes, matching the two ints
                    // written next: the high word and the low word of the time.
                    inMsg.writeInt(8);  // Size
                    // High 32 bits first; >>> shifts without sign extension.
                    inMsg.writeInt((int)(myDate.getTime() >>> 32));
                    // The two words together are the whole millisecond time since 1970 (a long,
                    // high word first), not seconds.
                    myTime = (int)myDate.getTime();
                    inMsg.writeInt(myTime);
                    Log("Get server time from " + inMsg.GetSocket().getInetAddress().getHostAddress(), 0);
                break;
                case    1400262253:
                    // Name and registration reply: 2, the char type tag, name length and bytes,
                    // then the CheckRegistration result (0 invalid, 1 good, 2 demo, 3 expired
                    // demo, 4 expired annual code, 5 annual code required).
                    inMsg.writeInt(2);
                    inMsg.writeInt(kTypeChar);
                    inMsg.writeInt(GetServerName().length());
                    // writeBytes sends one byte per character.
                    inMsg.GetOutStream().writeBytes(GetServerName());
                    int     nReg = CheckRegistration();
                    inMsg.writeInt(nReg);
                    Date            regDate = GetRegDate();
                    long            rDate = 0;
                    // Registration date in seconds since 1970, or 0 when there is none.
                    if (regDate != null)
                        rDate = regDate.getTime()/1000l;
                    inMsg.writeLong(rDate);
                    inMsg.writeString(GetSerialNumber());
                    // Also tells the client whether the mailer is configured.
                    inMsg.writeBoolean(GetMailer().Initialized());
                    Log("Get server name and registration from " + inMsg.GetSocket().getInetAddress().getHostAddress(), 0);
                break;
                case    1937138547:
                    inMsg.writeInt(3);
                    inMsg.writeInt(1937138547);
                    inMsg.writeInt(40);
                    inMsg.writeInt(GetServerChangeCount());
                    inMsg.writeInt(GetPermissionChangeCount());
                    inMsg.writeInt(GetNamesChangeCount());
                    inMsg.writeInt(GetNotificationChangeCount());
                    inMsg.writeInt(GetContactChangeCount());
                    inMsg.writeInt(GetCategoryChangeCount());
                    inMsg.writeInt(GetCustomFieldChangeCount());
                    inMsg.writeInt(GetLabelChangeCount());
                    inMsg.writeInt(GetKeywordChangeCount());
                    inMsg.writeInt(GetAlarmChangeCount());
                break;
             }
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing GetServerProperty -rsp: " + ioe, 2);
        }
        catch (Exception  e)
        {
            Log("Exception while processing GetServerProperty -rsp: " + e, 2);
        }
    }


    public OTPLock GetLockByContact(String contactID)
    {
        boolean     bFound = false;
        Enumeration e;
        OTPLock     lockedContact = null;

        synchronized (m_lockedContacts)
        {
            e = m_lockedContacts.elements();
            while (e.hasMoreElements() && !bFound && !Done())
            {
                lockedContact = (OTPLock)e.nextElement();
                if (contactID.equals(lockedContact.GetObjectID()))
                    bFound = true;
            }
        }
        if (bFound)
            return (lockedContact);
        else
            return (null);
    }


    public OTPLock LockContact(String contactID)
    {
        OTPLock     newLock = null;

        try
        {
            String      serverID = Long.toString(System.currentTimeMillis());
            String      serverIP;
            OTPLock curLock;

            serverIP = InetAddress.getLocalHost().getHostAddress();
            synchronized (m_lockedContacts)
            {
                curLock = GetLockByContact(contactID);
                if (curLock == null)
                {
                   // Lock the Contact for the local server process
                   newLock = new OTPLock(serverID, contactID, serverIP);
                   m_lockedContacts.addElement(newLock);
                }
            }
        }
        catch (Exception  e)
        {
        }
        return (newLock);
    }


    public boolean UnlockContact(String contactID, String serverID)
    {
        OTPLock     curLock;
        boolean     bSuccess = true;

        try
        {
            synchronized (m_lockedContacts)
            {
                // Unlock the Contact for the local server process
                curLock = GetLockByContact(contactID);
                if (curLock != null)
                {
                   if (curLock.GetClientID().equals(serverID))
                   {
                      if (curLock.Unlock())
                      {
                         m_lockedContacts.removeElement(curLock);
                      }
                      else
                      {
                         bSuccess = false;
                      }
                   }
                   else
                   {
                      bSuccess = false;
                   }
                }
                else
                {
                   bSuccess = false;
                }
            }
        }
        catch (Exception  uhe)
        {
            bSuccess = false;
        }
        return (bSuccess);
    }


    public  LockResult  ContactLockUnlock(String objectID, boolean bLock, String clientID, String    clientIP)
    {
        OTPLock         curLock;
        OTPLock         newLock;
        LockResult      nResult = new LockResult();

        synchronized (m_lockedContacts)
        {
            curLock = GetLockByContact(objectID);
            if (bLock)
            {
                if (curLock != null)
                {
                    if (clientID.equals(curLock.GetClientID()))
                    {
                        nResult.m_nRetCode = 2; // OK
                        curLock.Lock();
                    }
                    else
                    {
                        nResult.m_sLockOwnerIP = curLock.GetClientIP();
                        nResult.m_sLockOwnerID = curLock.GetClientID();
                        Log("Lock for contact " + objectID + " denied, already locked by " + nResult.m_sLockOwnerIP, 1);
                        nResult.m_nRetCode = 1000; // locked by another client
                    }
                }
                else
                {
                    nResult.m_nRetCode = 1; // OK
                    // Lock the Contact
                    newLock = new OTPLock(clientID, objectID, clientIP);
                    m_lockedContacts.addElement(newLock);
                }
            }
            else
            {
                if (curLock != null)
                {
                    if (clientID.equals(curLock.GetClientID()))
                    {
                        if (curLock.Unlock())
                        {
                            m_lockedContacts.removeElement(curLock);
                            nResult.m_nRetCode = 1; // OK
                        }
                        else
                        {
                            nResult.m_nRetCode = 2; // OK
                        }
                    }
                    else
                    {
                        Log("Unlock for contact " + objectID + " failed. Contact not locked by this user.", 2);
                        nResult.m_nRetCode = 2000; // locked by another client
                    }
                }
                else
                {
                    Log("Unlock for contact " + objectID + " failed. Contact not locked.", 2);
                    nResult.m_nRetCode = 3000; // not locked
                }

            }
        }
        return (nResult);
    }


    private void    DoLockUnlock(WinClientMessage   inMsg)
    {
        int                 target;
        boolean             bLock;
        boolean             bOK = false;
        String              objectID;
        String              clientID;
        String              clientIP;
        LockResult          nResult;

        try
        {
            inMsg.readInt();
            target = inMsg.readInt();
            if (target == 1668572020)
            {
                bLock = inMsg.readBoolean();
                objectID = inMsg.readString();

                clientID = inMsg.GetMessageMacAddress();
                clientIP = inMsg.GetSocket().getInetAddress().getHostAddress();
                if (clientID.length() == 0)
                    clientID = clientIP;

                nResult = ContactLockUnlock(objectID, bLock, clientID, clientIP);
                if (nResult.m_nRetCode == 1)
                    bOK = true;    
                else if (nResult.m_nRetCode == 2)
                    bOK = true; 

                // Send the result back
                inMsg.writeInt(1);
                if (!bOK)
                {
                    inMsg.writeBoolean(bOK);
                    inMsg.writeInt(nResult.m_nRetCode);
                    if (bLock && nResult.m_nRetCode == 1000)
                    {
                        String      ownerName = GetConnectedUserName(nResult.m_sLockOwnerID);
                        if (ownerName.length() != 0)
                        {
                            inMsg.writeInt(ownerName.length());
                            inMsg.writeString(ownerName, ownerName.length());
                        }
                        else
                        {
                            inMsg.writeInt(nResult.m_sLockOwnerIP.length());
                            inMsg.writeString(nResult.m_sLockOwnerIP, nResult.m_sLockOwnerIP.length());
                        }
                    }
                }
                else
                {
                    if (bLock)
                    {
                        OTPContact  contact = fDBAccess.GetContactByUniqueID(objectID);
                        if (contact != null)
                        {
                            inMsg.writeBoolean(bOK);
                            inMsg.writeInt(contact.GetRevision());
                        }
                        else
                        {
                            Log("Lock for contact " + objectID + " failed. Contact does not exist on server.", 2);
                            inMsg.writeBoolean(false);
                            inMsg.writeInt(4000);   // contact does not exist
                        }
                    }
                    else
                        inMsg.writeBoolean(bOK);
                }
            }
            else
            {
                Log("Lock requested for unknown object.", 1);
            }
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing DoLockUnlock -rsp: " + ioe, 2);
        }
    }


    private void RemoveLocks(OTPConnectedUser   connectedUser)
    {
        Enumeration e;
        OTPLock     lockedContact;
        String      clientID = connectedUser.GetUserID();

        if (clientID.length() == 0)
            clientID = connectedUser.GetClientIP();
        // Walk a copy so removals do not skip the following lock
        e = new Vector<OTPLock>(m_lockedContacts).elements();
        while (e.hasMoreElements() && !Done())
        {
            lockedContact = (OTPLock)e.nextElement();
            if (clientID.equals(lockedContact.GetClientID()))
            {
                m_lockedContacts.removeElement(lockedContact);
            }
        }
    }


    public synchronized void EventsChanged()
    {
        fServerChangeCount++;
    }


    public synchronized void PermissionsChanged()
    {
        fPermissionChangeCount++;
    }


    public synchronized void NamesChanged()
    {
        fNamesChangeCount++;
    }


    public synchronized void NotificationsChanged()
    {
        fNotificationChangeCount++;
    }


    public synchronized void ContactsChanged()
    {
        fContactsChangeCount++;
    }


    public synchronized void CategoryChanged()
    {
        fCategoryChangeCount++;
    }


    public synchronized void CustomFieldChanged()
    {
        fCustomFieldChangeCount++;
    }


    public synchronized void KeywordsChanged()
    {
        fKeywordChangeCount++;
    }


    public synchronized void LabelsChanged()
    {
        fLabelChangeCount++;
    }


    public synchronized void AlarmsChanged()
    {
        fAlarmChangeCount++;
    }


    public synchronized int GetServerChangeCount()
    {
        return fServerChangeCount;
    }


    public synchronized int GetPermissionChangeCount()
    {
        return fPermissionChangeCount;
    }


    public synchronized int GetNamesChangeCount()
    {
        return fNamesChangeCount;
    }


    public synchronized int GetNotificationChangeCount()
    {
        return fNotificationChangeCount;
    }


    public synchronized int GetContactChangeCount()
    {
        return fContactsChangeCount;
    }


    public synchronized int GetCategoryChangeCount()
    {
        return fCategoryChangeCount;
    }


    public synchronized int GetCustomFieldChangeCount()
    {
        return fCustomFieldChangeCount;
    }


    public synchronized int GetKeywordChangeCount()
    {
        return fKeywordChangeCount;
    }


    public synchronized int GetLabelChangeCount()
    {
        return fLabelChangeCount;
    }


    public synchronized int GetAlarmChangeCount()
    {
        return fAlarmChangeCount;
    }


    public OTPUser GetUser(String username)
    {
        OTPUser result;

        result = fDBAccess.GetOTPUser(username, GetServerName());

        return result;
    }


    public OTPUser GetUser(String username, String servername)
    {
        OTPUser result;

        result = fDBAccess.GetOTPUser(username, servername);

        return result;
    }


    public OTPUser GetUser(OTPUser matching)
    {
        OTPUser result;

        result = fDBAccess.GetOTPUser(matching);

        return result;
    }


    public OTPUser GetUserMain(String username)
    {
        OTPUser result;

        result = fDBAccess.GetOTPUserMain(username, GetServerName());

        return result;
    }


    public OTPUser GetUserMain(String username, String servername)
    {
        OTPUser result;

        result = fDBAccess.GetOTPUserMain(username, servername);

        return result;
    }


    public OTPUser GetUserMain(OTPUser matching)
    {
        OTPUser result;

        result = fDBAccess.GetOTPUserMain(matching.GetUserName(), matching.GetServerName());

        return result;
    }


    public OTPCategory GetCategory(OTPCategory  matching)
    {
        OTPCategory     result;

        result = fDBAccess.GetOTPCategory(matching);

        return result;
    }


    public OTPCategory GetCategory(int  uniqueID)
    {
        OTPCategory     result;

        result = fDBAccess.GetOTPCategory(uniqueID);

        return result;
    }


    public OTPCategory GetCategory(String   name)
    {
        OTPCategory     result;

        result = fDBAccess.GetOTPCategory(name);

        return result;
    }


    public OTPKeyword GetKeyword(int    uniqueID)
    {
        OTPKeyword      result;

        result = fDBAccess.GetOTPKeyword(uniqueID);

        return result;
    }


    public OTPLabel GetLabel(int    uniqueID)
    {
        OTPLabel        result;

        result = fDBAccess.GetOTPLabel(uniqueID);

        return result;
    }


    public OTPContact GetContact(String serverID)
    {
        return fDBAccess.GetContactByUniqueID(serverID);
    }


    public void DeleteEvent(OTPEvent    event)
    {
        fDBAccess.DeleteEvent(event);
    }


    public int DeleteEvents(Date    startdate, Date enddate, String    attendees)
    {
        if (fDBAccess.IsBusy())
        {
            return -1;
        }
        else
        {
            if ((attendees == null) || (attendees.equals("All")))
            {
                StringBuffer            tmpnames = new StringBuffer(128);

                try
                {
                    OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(false, true);
                    OTPUser         myUser;
                    String          username;
        
                    while (useriter.hasMoreElements())
                    {
                        myUser = (OTPUser)useriter.nextElement();
                        username =  myUser.GetUserName();
                        tmpnames.append(username);
                        tmpnames.append("\t");
                    }
                    useriter.close();
                }
                catch (Exception    e)
                {
                    Log("Error getting users to delete events " + e.toString(), 2);
                }
                attendees = tmpnames.toString();
            }
            return fDBAccess.DeleteEvents(startdate, enddate, attendees);
        }
    }


    public void DeleteContact(OTPContact    contact)
    {
        fDBAccess.DeleteContact(contact);
    }


    public int DeleteContacts(Date  startdate, Date enddate, String owner, String category)
    {
        if (fDBAccess.IsBusy())
        {
            return -1;
        }
        else
        {
            if ((owner == null) || (owner.equals("All")))
            {
                StringBuffer            tmpnames = new StringBuffer(128);

                try
                {
                    OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(false, true);
                    OTPUser         myUser;
                    String          username;

                    while (useriter.hasMoreElements())
                    {
                        myUser = (OTPUser)useriter.nextElement();
                        username =  myUser.GetUserName();
                        tmpnames.append(username);
                        tmpnames.append("\t");
                    }
                    useriter.close();
                }
                catch (Exception    e)
                {
                    Log("Error getting users to delete contacts " + e.toString(), 2);
                }
                owner = tmpnames.toString();
            }
            return fDBAccess.DeleteContacts(startdate, enddate, owner, category);
        }
    }


    public void GetEvents(Date startdate, Date enddate, String attendees, String calendarFile, DataOutputStream dataStream)
    throws  IOException 
    {
        if ((attendees == null) || (attendees.equals("All")))
        {
            StringBuffer                tmpnames = new StringBuffer(128);

            try
            {
                OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(false, true);
                OTPUser         myUser;
                String          username;

                while (useriter.hasMoreElements())
                {
                    myUser = (OTPUser)useriter.nextElement();
                    username =  myUser.GetUserName();
                    tmpnames.append(username);
                    tmpnames.append("\t");
                }
                useriter.close();
            }
            catch (Exception    e)
            {
                Log("Error getting users " + e.toString(), 2);
            }
            attendees = tmpnames.toString();
        }
        fDBAccess.GetEvents(startdate, enddate, attendees, calendarFile, dataStream);
    }


    public Vector<Object>  GetEvents(Date startDate, Date endDate, String usernames, boolean bIncludeDeleted, boolean bMobileSync)
    throws  IOException 
    {
        if ((usernames == null) || (usernames.equals("All")))
        {
            StringBuffer        tmpnames = new StringBuffer(128);

            try
            {
                OTPUserIterator         useriter;

                useriter = GetDBAccess().GetOTPUserIterator(false, true);
                OTPUser         myUser;
                String          username;

                while (useriter.hasMoreElements() && !Done())
                {
                    myUser = (OTPUser)useriter.nextElement();
                    username =  myUser.GetUserName();
                    tmpnames.append(username);
                    tmpnames.append("\t");
                }
                useriter.close();
            }
            catch (Exception    e)
            {
                Log("Error getting users to get events " + e.toString(), 2);
            }
            usernames = tmpnames.toString();
        }
        OTPEventIterator        ei = fDBAccess.GetEvents(startDate, endDate, usernames, bIncludeDeleted, bMobileSync);
        Vector<Object>                 eventList = new Vector<Object>();
        OTPEvent                event;

        while (ei.hasMoreElements() && !Done())
        {
            event = (OTPEvent)ei.nextElement();
            if (!event.DoesRepeat() || (bMobileSync && event.GetReconciled() == 5))
            {
                eventList.add(event);
            }
            else
            {
                if (event.TimesIntersect(new DateRange(startDate, endDate), false))
                {
                    eventList.add(event);
                }
                // else not in date range requested
            }
        }
        ei.close();
        return eventList;
    }


    public Vector<Object>  GetContacts(String usernames, boolean bIncludeDeleted, boolean bIDOnly)
    throws IOException
    {
        return fDBAccess.GetContacts(usernames, bIncludeDeleted, bIDOnly);
    }


	// ---- members from OTPServer.7.java ----

	
	public void ShutDown() {
		boolean bInterrupted = false;
		Log("Shutting down OTServer...", 0);
		StopExternalDBAccessServer();
		
		this.ServerDone();
		try {
			fListener.join();
			if (fBBListener != null) {
				fBBListener.join();
			}
			if (fPalmSyncListener != null) {
				fPalmSyncListener.join();
			}
			if (fOEMListener != null) {
				fOEMListener.join();
			}
		} catch (Exception e) {}
		
		synchronized(fSignal) {
			fSignal.notifyAll();
		}
		try {
			fAlarmer.join();
			fIdler.join();
		} catch (Exception e) {
			bInterrupted = true;
		}
		
		if (!bInterrupted) {
			this.SetShutDownOK(1);
		}
		
		if (SettingsDirty()) {
			WriteSettings();
		}
		
		Log("OTServer shut down.", 0);
		fLogger.shutdown();
	}

	
	private void CheckForImportFiles() {
		this.Log("Checking for import files", 0);
		try {
			// Import files are read from WWW/Dalbetec/Import under the web server root. The directory
			// is created if it is missing, and a failed mkdir shows up as an exception from the
			// importer.
			File importDir = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/Import");
			if (!importDir.exists()) {
				importDir.mkdir();
			}
			OTPImportDB imp = new OTPImportDB(GetDBAccess());
			imp.CheckForImportFiles(importDir);
		} catch (Exception e) {
			Log("Exception: " + e, 2);
		}
	}

	
	public void SendEmailNotifications() {
		OTPUser creator;
		String sentFrom;
		Calendar today;
		// Cutoff five days back: unreachable-host failures newer than this are retried
		today = Calendar.getInstance(this.GetTimeZone());
		today.add(Calendar.DATE, -5);
		sentFrom = null;
		try {
			OTPUserMessageIterator messages = this.fDBAccess.GetOTPUserMessageIterator(2);
			while (messages.hasMoreElements() && !GetServer().Done()) {
				if (!fMailer.Initialized()) {
					Log("Unable to send email notification, no host email server configured", 12);
					this.SetMsg("Unable to email notification, no host email server configured.");
					break;
				}
				OTPUserMessage emailMsg = (OTPUserMessage) messages.nextElement();
				creator = GetUser(emailMsg.GetSender());
				if (creator != null) {
					sentFrom = creator.GetMailAddress();
				}
				if (sentFrom == null || sentFrom.length() == 0) {
					sentFrom = fDBAccess.GetSMTPEmail();
				}
				boolean bBCCSender = false;
				if (creator != null) {
					bBCCSender = creator.BCCMe();
				}
				String sendTo = emailMsg.GetRecipients();
				String text = emailMsg.GetMessage();
				boolean bDone = true;
				String badEmails;
				try {
					badEmails = fMailer.SendEMail(sentFrom, sendTo, emailMsg.GetSubject(), text, bBCCSender);
					String msg = "";
					if (LogEmailInfo() == 2) {
						msg = "Email notification from " + sentFrom + " to " + sendTo + " content '" + text + "'";
					} else if (LogEmailInfo() == 1) {
						// Log level 1 logs only the text up to the first carriage return, or
						// all of a one-line text.
						int nIndex = text.indexOf("\r") < 0 ? text.length() : text.indexOf("\r");
						msg = "Email notification from " + sentFrom + " to " + sendTo + " for " + text.substring(0, nIndex);
					}
					if (badEmails.isEmpty()) {
						msg = msg + " was sent.";
					} else {
						msg = msg + " was sent to all addresses except " + badEmails + ".";
					}
					Log(msg, 10);
				} catch (Exception e) {
					if ((e instanceof MessagingException)) {
						MessagingException sfe = (MessagingException) e;
						Exception ne = sfe.getNextException();
						if ((ne != null) && ((ne instanceof UnknownHostException))) {
							if (emailMsg.GetCreationDate().getTime() >= today.getTimeInMillis()) {
								int nIndex = text.indexOf("\r") < 0 ? text.length() : text.indexOf("\r");
								Log("Email host problem: unable to send notification from " + sentFrom + " to " + sendTo + " for " + text.substring(0, nIndex), 11);
								this.SetMsg("Problem sending email notification, unable to access email host server.");
								bDone = false;
							} else {
								Log("Email host error: " + e.getMessage(), 12);
								Log("Notification from " + sentFrom + " to " + sendTo + " content '" + text + "' was not sent.", 12);
								this.SetMsg("Failure sending email notification, unable to access email host server after multiple attempts.");
							}
						} else {
							Log("Email error: " + e.getMessage(), 12);
							this.SetMsg("Failure sending email notification, check current log for details.");
						}
					} else {
						Log("Exception: " + e.getMessage(), 12);
						this.SetMsg("Failure sending email notification, check current log for details.");
					}
				}
				if (bDone) {
					emailMsg.RemoveFromDB();
				}
			}
			messages.close();
		} catch (Exception e) {
			Log("Exception: " + e.getMessage(), 12);
			this.SetMsg("Failure sending email notification, check current log for details.");
		}
	}

	
	public boolean DeleteUserName(String userName) {
		if (!fDBAccess.IsBusy()) {
			fDBAccess.DeleteUserName(userName, this.GetServerName());
			this.PurgeNamesMenus();
			return true;
		}
		return false;
	}

	
	public int ChangeUserName(String existingName, String newName, String userType, String userGroup, String userMail, String userNotes, boolean exportEvents, boolean bBCCMe, String password, boolean bDisplayInfo) {
		int nRet = -1;
		if (!fDBAccess.IsBusy()) {
			nRet = fDBAccess.ChangeUserName(existingName, newName, this.GetServerName(), userType, userGroup, userMail, userNotes, exportEvents, bBCCMe, password, bDisplayInfo);
			if (!existingName.equals(newName)) {
				this.PurgeNamesMenus();
			}
		}
		return nRet;
	}

	
	public int AddUserName(String nameToAdd, String userType, String userGroup, String userMail, String userNotes, boolean bBCCMe, String password, boolean bDisplayInfo) {
		int nRet = -1;
		if (!fDBAccess.IsBusy()) {
			nRet = fDBAccess.SetNameData(nameToAdd, this.GetServerName(), userType, userGroup, userMail, userNotes, bBCCMe, password, bDisplayInfo);
			this.PurgeNamesMenus();
		}
		return nRet;
	}

	
	public boolean ChangeUserPrefs(OTPUser changedUser) {
		boolean bRet = true;
		if (!fDBAccess.IsBusy()) {
			fDBAccess.ChangeUserPrefs(changedUser);
		} else {
			bRet = false;
		}
		return bRet;
	}

	
	public void PurgeNamesMenus() {
		m_CalendarButtonBarMenu = null;
	}

	
	public boolean DeleteGroupName(String userName) {
		if (!fDBAccess.IsBusy()) {
			fDBAccess.DeleteGroupName(userName, this.GetServerName());
			return true;
		}
		return false;
	}

	
	public int ChangeGroupName(String existingName, String newName, String userNotes) {
		int nRet = 4;
		if (!fDBAccess.IsBusy()) {
			nRet = fDBAccess.ChangeGroupName(existingName, newName, this.GetServerName(), userNotes);
		}
		return nRet;
	}

	
	public int AddGroupName(String nameToAdd, String userNotes) {
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.SetGroupData(nameToAdd, this.GetServerName(), userNotes)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}

	
	public void ApplyNameChange(OTPUser oldName, OTPUser newName) {
		fDBAccess.ApplyNameChange(oldName, newName);
	}

	
	public void ApplyTimeZoneChange(OTPUser name, String tz) {
		fDBAccess.ApplyTimeZoneChange(name, tz);
	}

	
	public void ReplaceEventLabel(Vector oldIDs, OTPLabel newLabel) {
		fDBAccess.ReplaceEventLabel(oldIDs, newLabel);
	}

	
	public void ReplaceEventKeyword(Vector oldIDs, OTPKeyword newKeyword) {
		fDBAccess.ReplaceEventKeyword(oldIDs, newKeyword);
	}

	
	public void ReplaceContactOwner(Vector oldOwners, OTPUser newOwner) {
		fDBAccess.ReplaceContactOwner(oldOwners, newOwner);
	}

	
	public boolean SetSharing(OTPPermissionSlip sharinginfo) {
		if (!fDBAccess.IsBusy()) {
			fDBAccess.SetPermissionSlip(sharinginfo);
			return true;
		}
		return false;
	}

	
	public OTPPermissionSlip GetSharing(OTPName owner, OTPName user) {
		return fDBAccess.GetPermissionSlip(owner, user);
	}


	public boolean SetCustomField(int nFieldNum, short nFieldType, String name) {
		if (!this.fDBAccess.IsBusy()) {
			this.fDBAccess.SetOTPCustomField(nFieldNum, nFieldType, name);
			return true;
		}
		return false;
	}

	
	public int AddCategory(String nameToAdd) {
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.AddCategory(nameToAdd)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}

	
	public int ChangeCategory(int id, String name) {
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.ChangeCategory(id, name)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}

	
	public boolean ChangeDefaultCategory(String name) {
		if (!fDBAccess.IsBusy()) {
			return fDBAccess.ChangeDefaultCategory(name);
		}
		return false;
	}

	
	public boolean DeleteCategory(int id) {
		if (!fDBAccess.IsBusy()) {
			return fDBAccess.DeleteCategory(id);
		}
		return false;
	}

	
	public int AddLabel(String labelToAdd, String color) {
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.AddLabel(labelToAdd, color)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}

	
	public int ChangeLabel(int id, String name, String color) {
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.ChangeLabel(id, name, color)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}

	
	public boolean DeleteLabel(int id) {
		if (!fDBAccess.IsBusy()) {
			return fDBAccess.DeleteLabel(id);
		}
		return false;
	}

	
	public int AddKeyword(String keywordToAdd) {
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.AddKeyword(keywordToAdd)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}

	
	public int ChangeKeyword(int id, String name) {
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.ChangeKeyword(id, name)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}

	
	public boolean DeleteKeyword(int id) {
		if (!fDBAccess.IsBusy()) {
			return fDBAccess.DeleteKeyword(id);
		}
		return false;
	}

	
	public boolean RebuildDB() {
		if (!fDBAccess.IsBusy()) {
			fDBAccess.RebuildDB(null);
			return true;
		}
		return false;
	}

	
	public void InitBackupInfo() {
		fIdler.InitBackupInfo();
	}

	
	public boolean BackupDB(String backupPath, int nFromWhere) {
		if (!fDBAccess.IsBusy()) {
			fDBAccess.BackupDB(backupPath, nFromWhere);
			return true;
		} else {
			return false;
		}
	}

	
	public String GetDefaultBackupName() {
		String exportname = new String("OTDATA");
		Calendar today = Calendar.getInstance(this.GetTimeZone());
		exportname = exportname + today.get(Calendar.HOUR_OF_DAY);
		exportname = exportname + today.get(Calendar.MINUTE);
		exportname = exportname + today.get(Calendar.SECOND) + ".xml";
		return exportname;
	}

	
	public boolean DoAutoBackup() {
		synchronized (this.fServerProperties) {
			return true;
		}
	}

	
	public void SetBackupSettings(BackupSettings newSettings) {
		GetDBAccess().SetBackupStart(newSettings.GetBackupStartHour());
		GetDBAccess().SetBackupInterval(newSettings.GetBackupInterval());
		GetDBAccess().SetBackupDirectory(newSettings.GetBackupDirectory());
	}

	
	public BackupSettings GetBackupSettings() {
		fBackupSettings = new BackupSettings(GetDBAccess().GetBackupStart(), GetDBAccess().GetBackupInterval(), GetDBAccess().GetBackupDirectory());
		return fBackupSettings;
	}

	
	public String GetDefaultBackupDirectory() {
		String backupDirectory = System.getProperty("user.dir") + "/OTBackups";
		return backupDirectory;
	}

	
	public String GetBackupDirectory() {
		String backupDirectory = "";
		if (this.GetOldDatabaseVersion() >= 14) {
			backupDirectory = GetDBAccess().GetBackupDirectory();
		}
		if (backupDirectory.length() == 0) {
			backupDirectory = GetDefaultBackupDirectory();
		}
		return backupDirectory;
	}

	
	public void SetBackupDirectoryToDefault() {
		GetDBAccess().SetBackupDirectory(GetDefaultBackupDirectory());
	}

	
	public File GetBackupFile(String saveName) {
		String backupDirectory = GetBackupDirectory();
		File backupdir = null;
		// The name is joined as a child of the backup directory, so the file lands inside it.
		backupdir = new File(backupDirectory, saveName);
		return backupdir;
	}

	
	public String GetNamesMenu(String nameselected, boolean includeEveryone, boolean convertSpaces, boolean onlyForExport, boolean startwithblankname, boolean peopleOnly, Vector exceptFor) {
		StringBuffer tmpmenu = new StringBuffer(128);
		boolean selectFirstName = nameselected.length() == 0;
		if (startwithblankname) {
			tmpmenu.append("\n<OPTION SELECTED>     </OPTION>");
		} else if (selectFirstName) {
			tmpmenu.append("\n<OPTION SELECTED>Select Name</OPTION>");
		}
		if (includeEveryone) {
			if (nameselected.equals("Everyone")) {
				tmpmenu.append("\n<OPTION SELECTED>Everyone</OPTION>");
			} else {
				tmpmenu.append("\n<OPTION>Everyone</OPTION>");
			}
		}
		String serverName = this.GetServerName();
		try {
			OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(true, false);
			while (useriter.hasMoreElements()) {
				OTPUser myUser = (OTPUser) useriter.nextElement();
				if (((!onlyForExport) || (myUser.ExportEvents())) && ((serverName == null) || (myUser.GetServerName().equals(serverName)))) {
					boolean bAdd = true;
					String username = myUser.GetUserName();
					if ((exceptFor != null) && (exceptFor.contains(username))) {
						bAdd = false;
					}
					if ((peopleOnly) && (bAdd)) {
						bAdd = myUser.GetUserType().equals("Person");
					}
					if (bAdd) {
						if (username.equals(nameselected)) {
							tmpmenu.append("\n<OPTION SELECTED>");
						} else {
							tmpmenu.append("\n<OPTION>");
						}
						if (convertSpaces) {
							username = OTPUtils.ReplaceToken(username, " ", "_");
						}
						username = OTPUtils.EncodeForHTML(username);
						tmpmenu.append(username);
						tmpmenu.append("</OPTION>");
					}
				}
			}
			useriter.close();
		} catch (Exception e) {
			Log("Error getting users for menu " + e.toString(), 2);
		}
		fNamesMenu = tmpmenu.toString();
		return fNamesMenu;
	}

	
	public String GetViewableNamesMenu(String nameselected, Vector exceptFor) {
		StringBuffer tmpmenu = new StringBuffer(128);
		String serverName = this.GetServerName();
		try {
			OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(true, false);
			while (useriter.hasMoreElements()) {
				OTPUser myUser = (OTPUser) useriter.nextElement();
				boolean bAdd = true;
				if (nameselected.length() > 0) {
					OTPPermissionSlip sessionuserSlip = GetServer().GetSharing(myUser.GetName(), new OTPName(nameselected, serverName));
					if (!sessionuserSlip.CanViewSchedule()) {
						bAdd = false;
					}
				}
				if ((bAdd) && ((serverName == null) || (myUser.GetServerName().equals(serverName)))) {
					String username = myUser.GetUserName();
					if ((exceptFor != null) && (exceptFor.contains(username))) {
						bAdd = false;
					}
					if (bAdd) {
						tmpmenu.append("\n<OPTION>");
						username = OTPUtils.EncodeForHTML(username);
						tmpmenu.append(username);
						tmpmenu.append("</OPTION>");
					}
				}
			}
			useriter.close();
		} catch (Exception e) {
			Log("Error getting users for menu " + e.toString(), 2);
		}
		fNamesMenu = tmpmenu.toString();
		return fNamesMenu;
	}

	
	public String GetViewableContactNamesMenu(String nameselected, Vector exceptFor) {
		StringBuffer tmpmenu = new StringBuffer(128);
		String serverName = this.GetServerName();
		try {
			OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(true, false);
			while (useriter.hasMoreElements()) {
				OTPUser myUser = (OTPUser) useriter.nextElement();
				boolean bAdd = true;
				if (nameselected.length() > 0) {
					OTPPermissionSlip sessionuserSlip = GetServer().GetSharing(myUser.GetName(), new OTPName(nameselected, serverName));
					if (!sessionuserSlip.CanViewContacts()) {
						bAdd = false;
					}
				}
				if ((bAdd) && ((serverName == null) || (myUser.GetServerName().equals(serverName)))) {
					String username = myUser.GetUserName();
					if ((exceptFor != null) && (exceptFor.contains(username))) {
						bAdd = false;
					}
					if (bAdd) {
						bAdd = myUser.GetUserType().equals("Person");
					}
					if (bAdd) {
						tmpmenu.append("\n<OPTION>");
						username = OTPUtils.EncodeForHTML(username);
						tmpmenu.append(username);
						tmpmenu.append("</OPTION>");
					}
				}
			}
			useriter.close();
		} catch (Exception e) {
			Log("Error getting users for menu " + e.toString(), 2);
		}
		fNamesMenu = tmpmenu.toString();
		return fNamesMenu;
	}


	// ---- members from OTPServer.8.java ----

	public String GetZonesMenu( String zonename )
	{
		StringBuffer tmpmenu = new StringBuffer( 128 );

		String[] zones = TimeZone.getAvailableIDs();

		TreeSet<String> sortedZones = new TreeSet<String>();
		for (int i = 0; i < zones.length; ++i)
		{
			sortedZones.add( zones[i] );
		}

		Iterator zi = sortedZones.iterator();
		while ( zi.hasNext() )
		{
			String curzone = (String)zi.next();
			if ( curzone.equals( zonename ) )
				tmpmenu.append( "\n<OPTION SELECTED>" );
			else
				tmpmenu.append( "\n<OPTION>" );
			tmpmenu.append( OTPUtils.EncodeForHTML( curzone ) );
			tmpmenu.append( "</OPTION>" );

		}

		return( tmpmenu.toString() );

	}


	public String GetExportMenu()
	{
		/* Generate the menu */
		StringBuffer tmpmenu = new StringBuffer( 128 );

		tmpmenu.append( "\n<OPTION SELECTED>All</OPTION>" );

		try
		{
			OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator( true, false );

			String serverName = GetServerName();

			while ( useriter.hasMoreElements() )
			{
				OTPUser myUser = (OTPUser)useriter.nextElement();

				if (serverName == null || myUser.GetServerName().equals( serverName ))
				{
					String username = myUser.GetUserName();

					tmpmenu.append( "\n<OPTION>" );
					tmpmenu.append( OTPUtils.EncodeForHTML( username ) );
					tmpmenu.append( "</OPTION>" );
				}
			}
			useriter.close();
		} catch ( Exception e )
		{
			Log( "Error getting users for menu " + e.toString(), 2 );
		}

		fExportMenu = tmpmenu.toString();

		return ( fExportMenu );

	}


	public String GetDefaultExportName()
	{
		String exportname = new String( "Export" );

		Calendar today = Calendar.getInstance( GetTimeZone() );
		exportname = exportname + ( ( today.get( Calendar.MONTH ) + 1 ) )
		               + today.get( Calendar.DAY_OF_MONTH ) + today.get( Calendar.HOUR_OF_DAY )
		               + today.get( Calendar.MINUTE );

		return ( exportname );

	}


	public String GetGroupsMenu( String nameselected, boolean bUseAll, boolean bUseSelectName )
	{
		/* Generate the menu */
		StringBuffer tmpmenu = new StringBuffer( 128 );

		boolean selectFirstName = (nameselected.length() == 0);

		if ( selectFirstName )
		{
			if ( bUseAll )
				tmpmenu.append( "\n<OPTION SELECTED>All</OPTION>" );
			else if ( bUseSelectName )
				tmpmenu.append( "\n<OPTION SELECTED>Select Name</OPTION>" );
			else
				tmpmenu.append( "\n<OPTION SELECTED>None</OPTION>" );
		}
		else
		{
			if ( bUseAll )
				tmpmenu.append( "\n<OPTION>All</OPTION>" );
			else if ( !bUseSelectName )
				tmpmenu.append( "\n<OPTION>None</OPTION>" );
		}

		int userindex = 1;

		try
		{
			OTPGroupIterator useriter = GetDBAccess().GetOTPGroupIterator( true, false );

			while ( useriter.hasMoreElements() )
			{
				OTPUser myUser = (OTPUser)useriter.nextElement();

				String username = myUser.GetUserName();

				if ( username.equals( nameselected ) )
					tmpmenu.append( "\n<OPTION SELECTED>" );
				else
					tmpmenu.append( "\n<OPTION>" );
				tmpmenu.append( OTPUtils.EncodeForHTML( username ) );
				tmpmenu.append( "</OPTION>" );
				userindex++;
			}
			useriter.close();
		} catch ( Exception e )
		{
			Log( "Error getting groups for menu " + e.toString(), 2 );
		}

		return ( tmpmenu.toString() );

	}


	public Vector<OTPConnectedUser> GetConnectedUsers()
	{
		Vector<OTPConnectedUser> userList;
		synchronized( fConnectedUsers )
		{
			userList = new Vector<OTPConnectedUser>( fConnectedUsers );
		}

		return userList;
	}


	/**
	 * Create the menu used to choose a category.  If bForDefault is true,
	 *  the menu is to be used for selecting a default category.  Otherwise
	 *  it is used for filtering and starts with an "All" item.
	 */
	public String GetCategoryMenu( boolean bForDefault )
	{
		/* Generate the menu */
		StringBuffer tmpmenu = new StringBuffer( 128 );
		boolean bDefault = false;

		try
		{
			OTPCategoryIterator catiter = GetDBAccess().GetOTPCategoryIterator( true );
			while ( catiter.hasMoreElements() )
			{
				OTPCategory myCat = (OTPCategory)catiter.nextElement();
				if ( !myCat.IsDeleted() )
				{
					String name = myCat.GetName();

					if ( !myCat.IsDefault() || !bForDefault )
					{
						tmpmenu.append( "\n<OPTION>" );
					}
					else
					{
						bDefault = true;
						tmpmenu.append( "\n<OPTION SELECTED>" );
					}
					tmpmenu.append( OTPUtils.EncodeForHTML( name ) );
					tmpmenu.append( "</OPTION>" );
				}
			}
			catiter.close();
		} catch ( Exception e )
		{
			Log( "Error getting categories for menu " + e.toString(), 2 );
		}

		if ( bDefault )
			tmpmenu.insert( 0, "\n<OPTION>None</OPTION>" );
		else
		{
			if ( bForDefault )
				tmpmenu.insert( 0, "\n<OPTION SELECTED>None</OPTION>" );
			else
				tmpmenu.insert( 0, "\n<OPTION SELECTED>All</OPTION>" );

		}

		return ( tmpmenu.toString() );

	}


	/**
	 * Generate the keywords menu.  If bDrop is true,
	 * include a "None" item, to support the case where no keyword is selected.
	 */
	public String GetKeywordsMenu( boolean bDrop )
	{
		StringBuffer tmpmenu = new StringBuffer( 128 );

		try
		{
			OTPKeywordIterator keyiter = GetDBAccess().GetOTPKeywordIterator( true );
			while ( keyiter.hasMoreElements() )
			{
				OTPKeyword myKeyword = (OTPKeyword)keyiter.nextElement();
				if ( !myKeyword.IsDeleted() )
				{
					String name = myKeyword.GetName();

					tmpmenu.append( "\n<OPTION value=" );
					tmpmenu.append( Integer.toString( myKeyword.GetUniqueID() ) );
					tmpmenu.append( ">" ); //$NON-NLS-1$
					tmpmenu.append( OTPUtils.EncodeForHTML( name ) );
					tmpmenu.append( "</OPTION>" ); //$NON-NLS-1$
				}
			}
			keyiter.close();
		} catch ( Exception e )
		{
			Log( "Error getting keywords for menu " + e.toString(), 2 );
		}

		if ( bDrop )
			tmpmenu.insert( 0, "\n<OPTION value=0 SELECTED>None</OPTION>" ); //$NON-NLS-1$

		return ( tmpmenu.toString() );

	}


	/**
	 * Generate the labels menu.  If bDrop is true,
	 * include a "None" item, to support the case where no label is selected.
	 */
	public String GetLabelsMenu( boolean bDrop )
	{
		StringBuffer tmpmenu = new StringBuffer( 128 );

		try
		{
			OTPLabelIterator labeliter = GetDBAccess().GetOTPLabelIterator( true );
			while ( labeliter.hasMoreElements() )
			{
				OTPLabel myLabel = (OTPLabel)labeliter.nextElement();
				if ( !myLabel.IsDeleted() )
				{
					String name = myLabel.GetName();

					tmpmenu.append( "\n<OPTION value=" );
					tmpmenu.append( Integer.toString( myLabel.GetUniqueID() ) );
					tmpmenu.append( ">" ); //$NON-NLS-1$
					tmpmenu.append( OTPUtils.EncodeForHTML( name ) );
					tmpmenu.append( "</OPTION>" ); //$NON-NLS-1$
				}
			}
			labeliter.close();
		} catch ( Exception e )
		{
			Log( "Error getting lables for menu " + e.toString(), 2 );
		}

		if ( bDrop )
			tmpmenu.insert( 0, "\n<OPTION value=0 SELECTED>None</OPTION>" ); //$NON-NLS-1$

		return ( tmpmenu.toString() );

	}


	public void SetWebExportSettings( WebExportSettings newSettings )
	{
		GetDBAccess().SetWebExportBack( newSettings.GetExportBack() );
		GetDBAccess().SetWebExportForward( newSettings.GetExportForward() );
		GetDBAccess().SetWebExportInterval( newSettings.GetExportInterval() );
		GetDBAccess().SetWebExportDirectory( newSettings.GetExportDirectory() );
		GetDBAccess().SetWebButtonBarDirectory( newSettings.GetButtonBarDirectory() );
	}


	public WebExportSettings GetWebExportSettings()
	{
		fWebExportSettings = new WebExportSettings( GetDBAccess().GetWebExportBack(),
		        GetDBAccess().GetWebExportForward(), GetDBAccess().GetWebExportInterval(),
		        GetDBAccess().GetWebExportDirectory(),
		        GetDBAccess().GetWebButtonBarDirectory() );
		return ( fWebExportSettings );

	}


	public File GetCalendarExportFile( String saveName )
	{
		String exportDirectory = GetDBAccess().GetWebExportDirectory();
		File eventdir = null;

		if ( exportDirectory.length() == 0 )
		{
			eventdir = new File( GetServer().GetJigsawServer().getRootDirectory(),
			        "WWW/cgi-bin/Calendars/Databases/" + saveName );
		}
		else
		{
			eventdir = new File( exportDirectory + saveName );
		}

		return ( eventdir );

	}


	public File GetButtonBarExportFile( String saveName )
	{
		String bbDirectory = GetDBAccess().GetWebButtonBarDirectory();
		File bbdir = null;

		if ( bbDirectory.length() == 0 )
		{
			bbdir = new File( fJigsawServer.getRootDirectory(), "WWW/Calendar/" + saveName );
		}
		else
		{
			bbdir = new File( bbDirectory + saveName );
		}

		return ( bbdir );

	}


	public void WriteCalendarButtonBarPage()
	{
		byte[] content = (byte[])null;

		try
		{
			File inf = new File( fJigsawServer.getRootDirectory(), "WWW/Calendar/buttonbartmpl.html" );
			String template = OTPUtils.StringFromFile( inf );

			m_CalendarButtonBarMenu = GetNamesMenu( "", false, true, true, true, false, null );
			template = OTPUtils.ReplaceToken( template, "|[namesmenu]|",
			        m_CalendarButtonBarMenu );
			TimeZone tz = GetTimeZone();
			String timeZoneString = OTPUtils.GetTimezoneID( tz );
			template = OTPUtils.ReplaceToken( template, "|[ZONE]|", timeZoneString );

			File tmplout = new File( fJigsawServer.getRootDirectory(), "WWW/Calendar/buttonbar.html" );
			FileOutputStream tmplouts = new FileOutputStream( tmplout );
			content = new byte[template.length()];
			content = template.getBytes();

			tmplouts.write( content );
			tmplouts.close();

		} catch ( IOException e )
		{
			Log( "Failure in WriteCalendarButtonBarPage " + e, 2 );
		}
	}


	/**
	 * ExportEventData cycles through all of the users, and has each
	 *  one that is set for export write it's own calendar file.
	 */
	public void ExportEventData()
	{
		WebExportSettings websettings = GetWebExportSettings();

		try
		{
			OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator( false, false );
			while ( useriter.hasMoreElements() && !Done() )
			{

				OTPUser myUser = (OTPUser)useriter.nextElement();
				if ( myUser.ExportEvents() )
				{
					myUser.ExportEventData( websettings.GetExportStart(), websettings
					        .GetExportEnd() );
				}
			}
			useriter.close();
		} catch ( Exception e )
		{
			Log( "Error getting users for export " + e.toString(), 2 );
		}
	}


	/**
	 * UpdateCalendarExportFiles rewrites the given user's calendar file
	 *  but only if it's currently marked as being exported.
	 */
	public void UpdateCalendarExportFiles( OTPName name )
	{
		OTPUser user = GetUser( name.GetUserName(), name.GetServerName() );
		if ( user.ExportEvents() )
		{
			try
			{
				FileOutputStream infs = user.CreateCalendarExportFile();
				// Clean up.
				infs.close();
			} catch ( IOException e )
			{
				Log( "Error creating event export file: " + e, 2 );
			}
		}
	}

	
	public void SetPalmSyncSettings( PalmSyncSettings newSettings )
	{
		GetDBAccess().SetPalmSyncBack( newSettings.GetSyncBack() );
		GetDBAccess().SetPalmSyncForward( newSettings.GetSyncForward() );

		// If the HotSync Manager is currently active, restart it with the
		// new settings...
		if ( PalmSyncActive() )
			ActivatePalmSync();
	}


	// Returns the current PalmSyncSettings
	public PalmSyncSettings GetPalmSyncSettings()
	{
		m_palmSyncSettings = new PalmSyncSettings( GetDBAccess().GetPalmSyncBack(),
		        GetDBAccess().GetPalmSyncForward() );
		return ( m_palmSyncSettings );

	}


	public void SetSSLSettings( SSLSettings newSettings )
	{
		synchronized ( m_sslSettings )
		{
			m_sslSettings = newSettings;
		}

		synchronized ( fServerProperties )
		{
			fServerProperties.put( "sslkeystore", Boolean.toString( newSettings.Keystore() ) );
			fServerProperties.put( "sslactive", Boolean.toString( newSettings.Active() ) );
			fServerProperties.put( "sslsitename", newSettings.GetSiteName() );
			fServerProperties.put( "sslcompany", newSettings.GetCompany() );
			fServerProperties.put( "sslorgunit", newSettings.GetOrg() );
			fServerProperties.put( "sslcity", newSettings.GetCity() );
			fServerProperties.put( "sslstate", newSettings.GetState() );
			fServerProperties.put( "sslcountry", newSettings.GetCountry() );
			fServerProperties.put( "sslpassword", newSettings.GetPassword() );

			fSettingsDirty = true;
		}
	}


	// Returns the current SSLSettings
	public SSLSettings GetSSLSettings()
	{
		synchronized ( m_sslSettings )
		{
			return( m_sslSettings );
		}
	}


	public void DropInactiveOnlineSessions()
	{
		if ( fOnlineSchedManager != null )
		{
			fOnlineSchedManager.CheckOnlineSessions();
		}

		if ( fOnlineRegManager != null )
		{
			fOnlineRegManager.CheckOnlineRegistrations();
		}
	}


	public OnlineSessionManager GetOnlineSchedManager()
	{
		return fOnlineSchedManager;
	}


	public OnlineRegistrantManager GetOnlineRegManager()
	{
		return fOnlineRegManager;
	}


	public OTPContact CheckOnlineSchedulingLogin( String email, String password )
	{
		OTPContact contact = GetDBAccess().GetContactByEmail( email );
		if ( contact != null )
		{
			if ( contact.GetPassword().isEmpty() )
				contact = null;				// If no password...then we can't process this...
			else if ( !contact.GetPassword().equals( password ) )
				contact = null;				// Password's must be equal...
		}

		return( contact );
	}


    // This function simply tells us if the limit has been
    // reached for the number of online scheduling user's allowed.

	public boolean OSLimitReached()
	{
		int maxUsers = GetMaxOSUsers();

		if ( maxUsers == 99999 )
			return( false );

		int numOSUsers = GetDBAccess().GetOSUserCount();

		// If the current number of OS Users is less than the max
		// allowed return(false) (Not_Limit_Reached) else...
		if ( numOSUsers < maxUsers )
			return( false );
		else
			return( true );
	}


	public void DropInactiveWebSessions()
	{
		if ( fWebClientManager != null )
		{
			fWebClientManager.CheckClientSessions();
		}
	}


	public ClientSessionManager GetWebClientManager()
	{
		return fWebClientManager;
	}


	public int CheckClientLogin( String username, String password )
	{
		OTPUser user = GetUser( username );

		if (( user == null ) || !user.IsVisible() || !user.GetUserType().equals("Person"))
			return( 0 );

		if ( !user.GetUserName().equals(username) )
			return( 0 );

		if ( WasDemo() )
			return( 0 );

		String currentPassword = user.GetPassword();
		if ( currentPassword.equals(password) )
			return( 1 );

		// We need to fail if the password is not an exact match, but we could
		// use a special value (2) to indicate that login is not required for
		// this user.
		if ( currentPassword.length() <= 0 )
		{
			return( 2 );
		}

		return( 0 );

	}


	/**
	 * Update the Jigsaw login and password, and the login requirement.
	 * Get these information from our database
	 **/
	public void UpdateJigsawSettings()
	{
		Log("Updating password.", 0);
		String password = fDBAccess.GetPassword();
		if (password.length() > 0)
		{
			if (!ChangeJigsawPasswords(password))
			{
				Log("Unable to restore admin password", 1);
			}
		}

		Log("Updating login requirement.", 0);
		boolean bLoginReq = fDBAccess.GetLoginRequired();
		if (!SetServerIsLoginRequired(bLoginReq))
		{
			Log("Unable to restore admin login requirement", 1);
		}

		Log("Updating web viewer name.", 0);
		String name		= fDBAccess.GetViewerName();
		password		= fDBAccess.GetViewerPassword();

		if ((name.length() > 0) && (password.length() > 0))
		{
			if (!ChangeWebViewerName(GetWebViewerUserName(), name, password))
			{
				Log("Unable to restore web viewer name", 1);
			}
		}
		else if (password.length() > 0)
		{
			name = GetWebViewerUserName();
			if (!ChangeWebViewerPassword(GetWebViewerUserName(), password))
			{
				Log("Unable to restore web viewer password", 1);
			}
		}

		Log("Updating web viewer login requirement.", 0);
		bLoginReq = fDBAccess.GetViewerLoginRequired();
		if (!SetWebViewerIsLoginRequired(bLoginReq))
		{
			Log("Unable to restore web viewer login requirement", 1);
		}
	}


	/**
	 * Retrieve the Jigsaw server admin password.
	 **/
	public String GetServerAdminPassword()
	{
		String sPassword = "";

		// Gain access to the realms catalog & retrieve the Admin user's password...
		RealmsCatalog catalog = GetJigsawServer().getRealmsCatalog();

		if ( catalog != null )
		{
			ResourceReference realmRef = catalog.loadRealm( "Admin" );
			if ( realmRef != null )
			{
				try
				{
					AuthRealm realm = (AuthRealm) realmRef.lock();

					ResourceReference userRef = realm.loadUser( "Admin" );
					if ( userRef != null )
					{
						try
						{
							AuthUser user = (AuthUser) userRef.lock();
							sPassword = user.getPassword();
						}
						catch ( InvalidResourceException ex )
						{
							OTPUtils.Log( "Invalid user Admin, unable to retrieve password.", 2 );
						}
						finally
						{
							userRef.unlock();
						}
					}
					else
					{
						OTPUtils.Log( "Missing user Admin, unable to retrieve password.", 2 );
					}
				}
				catch ( InvalidResourceException ex )
				{
					OTPUtils.Log( "Invalid realm Admin, unable to retrieve password.", 2 );
				}
				finally
				{
					realmRef.unlock();
				}
			}
			else
			{
				OTPUtils.Log( "Missing realm Admin, unable to retrieve password.", 2 );
			}
		}
		else
		{
			OTPUtils.Log( "No catalog for http server!  Unable to access passwords.", 2 );
		}

		return( sPassword );
	}


	/**
	 * Sets the Jigsaw admin password.
	 **/
	public boolean StoreJigsawPasswords(String serverAdmin)
	{
		boolean status = false;

		if ( ChangeJigsawPasswords(serverAdmin) )
		{
			fDBAccess.SetPassword(serverAdmin);
			status = true;
		}

		return status;
	}


	// ---- members from OTPServer.9.java ----


    public boolean ChangeJigsawPasswords(String serverAdmin) {
        boolean bUpdatedAdminUpper = false;
        boolean bUpdatedAdminLower = false;
        httpd server = GetJigsawServer();
        RealmsCatalog catalog = server.getRealmsCatalog();
        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("Admin");
            if (realmRef != null) {
                try {
                    AuthRealm realm = (AuthRealm)realmRef.lock();
                    ResourceReference userRef = realm.loadUser("Admin");
                    if (userRef != null) {

                        try {
                            AuthUser user = (AuthUser) userRef.lock();
                            user.setPassword(serverAdmin);
                            OTPUtils.Log("Server password updated for Admin.", 0);
                            bUpdatedAdminUpper = true;
                        } catch (InvalidResourceException ex) {
                            OTPUtils.Log("Invalid user Admin in realm Admin, unable to update password.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    } else {
                        OTPUtils.Log("Missing user Admin, unable to update password.", 2);
                    }
                    realm.save();
               } catch (InvalidResourceException ex) {
                   OTPUtils.Log("Invalid realm Admin, unable to update password.", 2);
               } finally {
                   realmRef.unlock();
               }
            } else {
                OTPUtils.Log("Missing realm Admin, unable to update password.", 2);
            }
            realmRef = catalog.loadRealm("admin");
            if (realmRef != null) {
                try {
                    AuthRealm realm = (AuthRealm)realmRef.lock();
                    ResourceReference userRef = realm.loadUser("Admin");
                    if (userRef != null) {
                        try {
                            AuthUser user = (AuthUser) userRef.lock();
                            user.setPassword(serverAdmin);
                            OTPUtils.Log("Server password updated for admin.", 0);
                            bUpdatedAdminLower = true;
                        } catch (InvalidResourceException ex) {
                           OTPUtils.Log("Invalid user admin, unable to update password.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    } else {
                        OTPUtils.Log("Missing user Admin in realm admin, unable to update password.", 2);
                    }
                    realm.save();
                } catch (InvalidResourceException ex) {
                    OTPUtils.Log("Invalid realm admin, unable to update password.", 2);
               } finally {
                    realmRef.unlock();
                }
            } else {
                OTPUtils.Log("Missing realm admin, unable to update password.", 2);
            }
            catalog.save();
            server.checkpoint();
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to update passwords.", 2);
        }
        if (bUpdatedAdminUpper && bUpdatedAdminLower)
            return true;
        else
            return false;
    }


    /**
     * Returns whether the "Dalbetec" directory has a GenericAuthFilter frame. The default is true, so
     * any lookup failure or exception reports that login is required. Only a found directory with
     * no such filter returns false.
     */
    public boolean GetServerIsLoginRequired() {
            boolean retVal = true;
            httpd server = GetJigsawServer();
            FramedResource root = server.getRoot();
            if (root != null) {
		try {
                    LookupState lookup = new LookupState("Dalbetec");
                    LookupResult result = new LookupResult(null);
                    if (root.lookup(lookup, result)) {
			ResourceReference rr = result.getTarget();
			if (rr != null) {
                            try {
                                Resource dalbetec = rr.lock();
                                Class dalbetecFilter = Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter");
                                GenericAuthFilter filter = (GenericAuthFilter)dalbetec.getFrame(dalbetecFilter);
                                if (filter == null) {
                                    retVal = false;
                                }
                            } catch (InvalidResourceException ire) {
                                OTPUtils.Log("Exception: Invalid directory resource, unable to retrieve login requirement.", 2);
                            } catch (Exception e) {
                                OTPUtils.Log("Edit Passwords Exception: " + e.toString() + ", unable to retrieve login requirement.", 2);
                            } catch (Error e) {
                                OTPUtils.Log("Edit Passwords Error: " + e.toString() + ", unable to retrieve login requirement.", 2);
                            } finally {
                                rr.unlock();
                            }
			} else {
                            OTPUtils.Log("Lookup of directory failed, no result target, unable to retrieve login requirement.", 2);
                        }

                    } else {
                        OTPUtils.Log("Lookup of directory failed, unable to retrieve login requirement.", 2);
                    }
		} catch (ProtocolException pe) {
                    OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of directory failed, unable to retrieve login requirement.", 2);
            	}
            } else {
                OTPUtils.Log("No root resource on server! Lookup of directory failed, unable to retrieve login requirement.", 2);
        }
        return retVal;
    }


    public boolean StoreServerIsLoginRequired(boolean On) {
        if (SetServerIsLoginRequired(On)) {
            fDBAccess.SetLoginRequired(On);
            return true;
        } else
            return false;
    }


    /**
     * Adds a GenericAuthFilter restricted to realm "Admin" to the "Dalbetec" directory, or removes
     * it. The server is checkpointed on every path, including failures.
     */
    public boolean SetServerIsLoginRequired(boolean On) {
            String sValue = "";
            boolean retVal = false;
            httpd server = GetJigsawServer();
            FramedResource root = server.getRoot();
            if (root != null) {
		try {
                    LookupState lookup = new LookupState("Dalbetec");
                    LookupResult result = new LookupResult(null);
                    if (root.lookup(lookup, result)) {
			ResourceReference rr = result.getTarget();
			if (rr != null) {
                            try {
                                Resource dalbetec = rr.lock();
                                Class dalbetecFilter = Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter");
                                GenericAuthFilter filter = (GenericAuthFilter)dalbetec.getFrame(dalbetecFilter);
				if (On) {
                                    if (filter == null) {
                                        try {
                                            filter = (GenericAuthFilter) Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter").newInstance();
                                        } catch (Exception ex) {
                                            OTPUtils.Log("Exception: Cannot create authorization filter resource, cannot change login requirement.", 2);
                                        }
                                        Hashtable<String, String> defs = new Hashtable<String, String>(3);
                                        // Supply an identifier to the newly created frame
                                        defs.put("identifier", "frame-1");
                                        ((FramedResource)dalbetec).registerFrame(filter, defs);
                                        dalbetec.markModified();
					// An authentication filter has been created.
					// Configure the authentication filter by using the lookupAttribute / setValue methods.
					// An example of attribute name is "realm"
                                        int nIndex = filter.lookupAttribute("realm");
					if (nIndex >= 0) {
					// Found the realm restriction
                                            sValue = "Admin";
					// Valid values are those returned by: realmsCatalog.enumerateRealms() !!!
                                            filter.setValue(nIndex, sValue);
                                            filter.markModified();
                                            retVal = true;
                                            OTPUtils.Log("Server login requirement activated.", 0);
					} else {
                                            String sErr = "Error: No GenericAuthFilter Realm attribute found, cannot change login requirement.";
                                            OTPUtils.Log(sErr, 2);
					}
				} else {
                                    OTPUtils.Log("Login already required.", 0);
                                    retVal = true;
				}
			} else {
				if (filter != null) {
					dalbetec.unregisterFrame(filter);
					dalbetec.markModified();
					filter.delete();
                                        retVal = true;
				}
                                OTPUtils.Log("Server login requirement removed.", 0);
                            }
                        } catch (InvalidResourceException ire) {
                            OTPUtils.Log("Exception: Invalid directory resource, cannot change login requirement.", 2);
                        } catch (Exception e) {
                            OTPUtils.Log("Exception: " + e.toString() + ". Cannot change login requirement.", 2);
                        } catch (Error e) {
                            OTPUtils.Log("Error: " + e.toString() + ". Cannot change login requirement.", 2);
                        } finally {
                            rr.unlock();
                        }
                    } else {
                        OTPUtils.Log("Lookup of directory failed, no result target.  Cannot change login requirement.", 2);
		    }
                } else {
                    OTPUtils.Log("Lookup of directory failed, cannot change login requirement.", 2);
		}
            } catch (ProtocolException pe) {
                OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of directory failed, cannot change login requirement.", 2);
            }
        } else {
            OTPUtils.Log("No root resource on server! Lookup of directory failed, cannot change login requirement.", 2);
        }
        server.checkpoint();
        return retVal;
    }


    public boolean StoreWebViewerName(String oldname, String newname, String password) {
        if (ChangeWebViewerName(oldname, newname, password)) {
            fDBAccess.SetViewerName(newname);
            fDBAccess.SetViewerPassword(password);
            return true;
        } else
            return false;
    }


    public boolean StoreWebViewerPassword(String name, String password) {
        if (ChangeWebViewerPassword(name, password)) {
            fDBAccess.SetViewerPassword(password);
            return true;
        } else
            return false;
    }


    public boolean StoreWebViewerIsLoginRequired(boolean On) {
        if (SetWebViewerIsLoginRequired(On)) {
            fDBAccess.SetViewerLoginRequired(On);
            return true;
        } else
            return false;
    }


    public String GetWebViewerUserName() {
        String sName = "";
        httpd server = GetJigsawServer();
        RealmsCatalog catalog = server.getRealmsCatalog();
        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("WebUser");
            if (realmRef != null) {
                try {
                    AuthRealm realm = (AuthRealm)realmRef.lock();
                    Enumeration names = realm.enumerateUserNames();
                    String userName = null;
                    ResourceReference userRef = null;
                    // An empty realm has no user to load
                    if (names.hasMoreElements()) {
                        userName = (String)names.nextElement();
                        userRef = realm.loadUser(userName);
                    }
                    if (userRef != null) {
                        try {
                            AuthUser user = (AuthUser) userRef.lock();
                            sName = user.getName();
                        } catch (InvalidResourceException ex) {
                            OTPUtils.Log("Invalid user " + userName + ", unable to retrieve.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    } else {
                        OTPUtils.Log("No users in WebUser..", 2);
                    }
                } catch (InvalidResourceException ex) {
                    OTPUtils.Log("Invalid realm WebUser, unable to retrieve user name.", 2);
               } finally {
                   realmRef.unlock();
                }
            } else {
                OTPUtils.Log("Missing realm WebUser, unable to retrieve user name.", 2);
            }
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to access user name.", 2);
        }
        return sName;
    }


    public String GetWebViewerPassword(String userName) {
        String sPassword = "";
        httpd server = GetJigsawServer();
        RealmsCatalog catalog = server.getRealmsCatalog();
        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("WebUser");
            if (realmRef != null) {
                try {
                    AuthRealm realm = (AuthRealm)realmRef.lock();
                    ResourceReference userRef = realm.loadUser(userName);
                    if (userRef != null) {
                        try {
                            AuthUser user = (AuthUser) userRef.lock();
                            sPassword = user.getPassword();
                        } catch (InvalidResourceException ex) {
                            OTPUtils.Log("Invalid user " + userName + ", unable to retrieve password.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    } else {
                        OTPUtils.Log("Missing user " + userName + ", unable to retrieve password.", 2);
                    }
               } catch (InvalidResourceException ex) {
                   OTPUtils.Log("Invalid realm WebUser, unable to retrieve password.", 2);
              } finally {
                   realmRef.unlock();
                }
            } else {
                OTPUtils.Log("Missing realm WebUser, unable to retrieve password.", 2);
            }
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to access passwords.", 2);
        }
        return sPassword;
    }


    public boolean ChangeWebViewerPassword(String name, String password) {
        boolean bUpdatedWebViewer = false;
        httpd server = GetJigsawServer();
        RealmsCatalog catalog = server.getRealmsCatalog();
        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("WebUser");
            if (realmRef != null) {
                try {
                    AuthRealm realm = (AuthRealm)realmRef.lock();
                    ResourceReference userRef = realm.loadUser(name);
                    if (userRef != null) {
                        try {
                            AuthUser user = (AuthUser) userRef.lock();
                            user.setPassword(password);
                            OTPUtils.Log("WebViewer password updated.", 0);
                            bUpdatedWebViewer = true;
                        } catch (InvalidResourceException ex) {
                            OTPUtils.Log("Invalid user " + name + ", unable to update password.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    } else {
                        OTPUtils.Log("Missing user " + name + ", unable to update password.", 2);
                    }
                    realm.save();
               } catch (InvalidResourceException ex) {
                   OTPUtils.Log("Invalid realm WebUser, unable to update password.", 2);
              } finally {
                   realmRef.unlock();
               }
            } else {
                OTPUtils.Log("Missing realm WebUser, unable to update password.", 2);
            }
            catalog.save();
            server.checkpoint();
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to update password.", 2);
        }
        return bUpdatedWebViewer;
    }


    public boolean ChangeWebViewerName(String oldName, String newName, String password) {
        boolean bUpdatedWebViewer = false;
        httpd server = GetJigsawServer();
        RealmsCatalog catalog = server.getRealmsCatalog();
        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("WebUser");
            if (realmRef != null) {
                try {
                    AuthRealm realm = (AuthRealm)realmRef.lock();

                    try {
                        realm.unregisterUser(oldName);
                    } catch (MultipleLockException ex) {
                        OTPUtils.Log("Invalid user " + oldName + ", unable to remove from WebUser realm.", 2);
                    }
                    try {
                        AuthUser newUser = new AuthUser();
                        realm.registerResource(newName, newUser, null);

                        ResourceReference userRef = realm.loadUser(newName);
                        if (userRef != null) {
                            try {
                                newUser = (AuthUser) userRef.lock();
                                newUser.setPassword(password);
                                OTPUtils.Log("WebViewer name changed.", 0);
                                bUpdatedWebViewer = true;
                            } catch (InvalidResourceException ire) {
                                OTPUtils.Log("Create user " + newName + " failed, invalid user in WebUser realm.", 2);
                            } finally {
                                userRef.unlock();
                            }
                        } else {
                            OTPUtils.Log("Create user " + newName + " failed, user not found in WebUser realm.", 2);
                        }
                    } catch (Exception e) {
                        OTPUtils.Log("Unable to create user " + newName + " in WebUser realm.", 2);
                    }
                    realm.save();
                } catch (InvalidResourceException ex) {
                    OTPUtils.Log("Invalid realm WebUser, unable to change user.", 2);
                } finally {
                    realmRef.unlock();
                }
            } else {
                OTPUtils.Log("Missing realm WebUser, unable to change user.", 2);
            }
            catalog.save();
            server.checkpoint();
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to change user.", 2);
        }
        return bUpdatedWebViewer;
    }


    public boolean GetWebViewerIsLoginRequired() {
        boolean retVal = true;
        httpd server = GetJigsawServer();
        FramedResource root = server.getRoot();
        if (root != null) {
            try {
                LookupState lookup = new LookupState("Calendar");
                LookupResult result = new LookupResult(null);
                if (root.lookup(lookup, result)) {
                    ResourceReference rr = result.getTarget();
                    if (rr != null) {
                        try {
                            Resource calendar = rr.lock();
                            Class calFilter = Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter");
                            GenericAuthFilter filter = (GenericAuthFilter)calendar.getFrame(calFilter);
                            if (filter == null) {
                                retVal = false;
                            }
                        } catch (InvalidResourceException ire) {
                            OTPUtils.Log("Exception: Invalid Calendar directory resource, unable to retrieve login requirement.", 2);
                        } catch (Exception e) {
                            OTPUtils.Log("WebViewer settings Exception: " + e.toString() + ", unable to retrieve login requirement.", 2);
                        } catch (Error e) {
                            OTPUtils.Log("WebViewer settings Error: " + e.toString() + ", unable to retrieve login requirement.", 2);
                        } finally {
                            rr.unlock();
                        }
                    } else {
                        OTPUtils.Log("Lookup of Calendar directory failed, no result target, unable to retrieve login requirement.", 2);
                    }
                } else {
                    OTPUtils.Log("Lookup of Calendar directory failed, unable to retrieve login requirement.", 2);
                }
            } catch (ProtocolException pe) {
                OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of Calendar directory failed, unable to retrieve login requirement.", 2);
            }
        } else {
            OTPUtils.Log("No root resource on server! Lookup of Calendar directory failed, unable to retrieve login requirement.", 2);
        }
        return retVal;
    }


	// ---- members from OTPServer.10.java ----


  //--------------------------------------------------------------------------
  // public OTPServer methods

  public boolean SetWebViewerIsLoginRequired(boolean On) {
    String sValue = "";
    boolean retVal = false;

    httpd server = GetJigsawServer();
    FramedResource root = (FramedResource) server.getRoot();
    if (root != null) {
      try {
        // Lookup the Calendar directory
        LookupState lookup = new LookupState("Calendar");
        LookupResult result = new LookupResult(null);
        if (root.lookup(lookup, result)) {
          ResourceReference rr = result.getTarget();
          if (rr != null) {
            try {
              Resource calendar = rr.lock();
              // Find the GenericAuthFilter frame if it exists
              @SuppressWarnings("rawtypes")
              Class calFilter = Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter");
              GenericAuthFilter filter = (GenericAuthFilter) calendar.getFrame(calFilter);
              // Active now?
              if (On) {
                if (filter == null) {
                  // Create a filter resource
                  try {
                    filter = (GenericAuthFilter) Class
                        .forName("org.w3c.jigsaw.auth.GenericAuthFilter")
                        .newInstance();
                  } catch (Exception ex) {
                    OTPUtils
                        .Log("Exception: Cannot create authorization filter resource, cannot change login requirement.", 2);
                  }
                  // Register it on the Calendar resource
                  @SuppressWarnings("rawtypes")
                  Hashtable defs = new Hashtable(3);
                  defs.put("identifier", "frame-1");
                  ((FramedResource) calendar).registerFrame(filter, defs);
                  // Mark the Calendar resource modified
                  calendar.markModified();
                  // Set the realm attribute
                  int nIndex = filter.lookupAttribute("realm");
                  if (nIndex >= 0) {
                    sValue = "WebUser";
                    filter.setValue(nIndex, sValue);
                    filter.markModified();
                    retVal = true;
                    OTPUtils.Log("Web Viewer login requirement activated.", 0);
                  } else {
                    String sErr = "Error: No Calendar GenericAuthFilter Realm attribute found, cannot change login requirement.";
                    OTPUtils.Log(sErr, 2);
                  }
                } else {
                  OTPUtils.Log("Login already required.", 0);
                  retVal = true;
                }
              } else {
                // Not active
                if (filter != null) {
                  // Remove the filter resource
                  calendar.unregisterFrame(filter);
                  // Mark the Calendar resource modified
                  calendar.markModified();
                  // Delete the filter resource
                  filter.delete();
                }
                retVal = true;
                OTPUtils.Log("Web Viewer login requirement removed.", 0);
              }
            } catch (InvalidResourceException ire) {
              OTPUtils
                  .Log("Exception: Invalid Calendar directory resource, cannot change login requirement.", 2);
            } catch (Exception e) {
              OTPUtils
                  .Log("WebViewer settings Exception: " + e.toString()
                      + ". Cannot change login requirement.", 2);
            } catch (Error e) {
              OTPUtils
                  .Log("WebViewer settings Error: " + e.toString() + ". Cannot change login requirement.", 2);
            } finally {
              rr.unlock();
            }
          } else {
            OTPUtils
                .Log("Lookup of Calendar directory failed, no result target.  Cannot change login requirement.", 2);
          }
        } else {
          OTPUtils
              .Log("Lookup of Calendar directory failed, cannot change login requirement.", 2);
        }
      } catch (ProtocolException pe) {
        OTPUtils
            .Log("Protocol exception: " + pe.toString() + ". Lookup of Calendar directory failed, cannot change login requirement.", 2);
      }
    } else {
      OTPUtils.Log("No root resource on server! Lookup of Calendar directory failed, cannot change login requirement.", 2);
    }
    server.checkpoint();

    return retVal;
  }


  public String GetCalendarCGIAttribute(String sAttrib, boolean bFirst) {
    String sValue = "";

    FramedResource root = (FramedResource) GetJigsawServer().getRoot();
    if (root != null) {
      try {
        // Lookup the calendar.cgi resource to get the executable CGI Framed resource path
        LookupState lookup = new LookupState("cgi-bin/Calendars/calendar.cgi");
        LookupResult result = new LookupResult(null);
        if (root.lookup(lookup, result)) {
          ResourceReference rr = result.getTarget();
          if (rr != null) {
            try {
              Resource cgi = rr.lock();
              // Find the CgiFrame if it exists
              @SuppressWarnings("rawtypes")
              Class cgiFrame = Class.forName("org.w3c.jigsaw.frames.CgiFrame");
              CgiFrame frame = (CgiFrame) cgi.getFrame(cgiFrame);
              if (frame != null) {
                // Read the requested attribute
                int nIndex = frame.lookupAttribute(sAttrib);
                if (nIndex >= 0) {
                  if (sAttrib.equals("command")) {
                    String Paths[] = {"", ""};
                    Paths = (String[]) frame.getValue(nIndex, Paths);
                    if (bFirst) {
                      sValue = Paths[0].toString();
                    } else {
                      sValue = Paths[1].toString();
                    }
                  } else {
                    sValue = (String) frame.getValue(nIndex, sValue);
                  }
                } else {
                  String sErr = "Error: No Calendar CGIFrame " + sAttrib + " attribute found, unable to access paths.";
                  OTPUtils.Log(sErr, 2);
                }
              } else {
                OTPUtils
                    .Log("Error: No Calendar CGIFrame found for calendar.cgi, unable to access paths.", 2);
              }
            } catch (InvalidResourceException ire) {
              OTPUtils
                  .Log("Exception: Invalid calendar.cgi resource, unable to access paths.", 2);
            } catch (Exception e) {
              OTPUtils
                  .Log("WebViewer settings Exception: " + e.toString()
                      + ", unable to access paths.", 2);
            } catch (Error e) {
              OTPUtils
                  .Log("WebViewer settings Error: " + e.toString() + ", unable to access paths.", 2);
            } finally {
              rr.unlock();
            }
          } else {
            OTPUtils
                .Log("Lookup of calendar.cgi failed, no result target, unable to access paths.", 2);
          }
        } else {
          OTPUtils
              .Log("Lookup of calendar.cgi failed, unable to access paths.", 2);
        }
      } catch (ProtocolException pe) {
        OTPUtils
            .Log("Protocol exception: " + pe.toString() + ". Lookup of calendar.cgi failed, unable to access paths.", 2);
      }
    } else {
      OTPUtils.Log("No root resource on server! Lookup of calendar.cgi failed, unable to access paths.", 2);
    }

    return sValue;
  }


  public boolean StoreCalendarCGISettings(String cgiinterpreter, String cgicommandline1, String cgicommandline2) {

    if (UpdateCalendarCGISettings(cgiinterpreter, cgicommandline1, cgicommandline2)) {
      fDBAccess.SetCGIInterpreter(cgiinterpreter);
      return true;
    }

    return false;
  }


  public boolean UpdateCalendarCGISettings(String cgiinterpreter, String cgicommandline1, String cgicommandline2) {

    boolean bInterpreterUpdated = false;
    boolean bCommandUpdated = false;

    FramedResource root = (FramedResource) fJigsawServer.getRoot();
    if (root != null) {
      try {
        // Lookup the calendar.cgi resource to get the executable CGI Framed resource path
        LookupState lookup = new LookupState("cgi-bin/Calendars/calendar.cgi");
        LookupResult result = new LookupResult(null);
        if (root.lookup(lookup, result)) {
          ResourceReference rr = result.getTarget();
          if (rr != null) {
            try {
              Resource cgi = rr.lock();
              // Find the CgiFrame if it exists
              @SuppressWarnings("rawtypes")
              Class cgiFrame = Class.forName("org.w3c.jigsaw.frames.CgiFrame");
              CgiFrame frame = (CgiFrame) cgi.getFrame(cgiFrame);
              if (frame != null) {
                // Set the interpreter attribute
                int nIndex = frame.lookupAttribute("interpreter");
                if (nIndex >= 0) {
                  frame.setValue(nIndex, cgiinterpreter);
                  frame.markModified();
                  cgi.markModified();
                  bInterpreterUpdated = true;
                  OTPUtils.Log("WebViewer interpreter setting updated.", 0);
                } else {
                  String sErr = "Error: No Calendar CGIFrame interpreter attribute found, unable to update interpreter path.";
                  OTPUtils.Log(sErr, 2);
                }
                // Set the command attribute (array)
                nIndex = frame.lookupAttribute("command");
                if (nIndex >= 0) {
                  String Paths[] = {cgicommandline1, cgicommandline2};
                  frame.setValue(nIndex, Paths);
                  frame.markModified();
                  cgi.markModified();
                  bCommandUpdated = true;
                  OTPUtils.Log("WebViewer command setting updated.", 0);
                } else {
                  String sErr = "Error: No Calendar CGIFrame command attribute found, unable to update command paths.";
                  OTPUtils.Log(sErr, 2);
                }
              } else {
                OTPUtils
                    .Log("Error: No Calendar CGIFrame found for calendar.cgi, unable to update paths.", 2);
              }
            } catch (InvalidResourceException ire) {
              OTPUtils
                  .Log("Exception: Invalid calendar.cgi resource, unable to update paths.", 2);
            } catch (Exception e) {
              OTPUtils
                  .Log("WebViewer settings update Exception: " + e.toString()
                      + ", unable to update paths.", 2);
            } catch (Error e) {
              OTPUtils
                  .Log("WebViewer settings update Error: " + e.toString() + ", unable to update paths.", 2);
            } finally {
              rr.unlock();
            }
          } else {
            OTPUtils
                .Log("Lookup of calendar.cgi failed, no result target, unable to update paths.", 2);
          }
        } else {
          OTPUtils
              .Log("Lookup of calendar.cgi failed, unable to update paths.", 2);
        }
      } catch (ProtocolException pe) {
        OTPUtils
            .Log("Protocol exception: " + pe.toString() + ". Lookup of calendar.cgi failed, unable to update paths.", 2);
      }
    } else {
      OTPUtils.Log("No root resource on server! Lookup of calendar.cgi failed, unable to update paths.", 2);
    }
    fJigsawServer.checkpoint();

    if (bInterpreterUpdated && bCommandUpdated) {
      return true;
    }

    return false;
  }


  public boolean UpdateLogCGISettings(String cgiinterpreter, String cgicommandline1, String cgicommandline2) {

    boolean bInterpreterUpdated = false;
    boolean bCommandUpdated = false;

    FramedResource root = (FramedResource) fJigsawServer.getRoot();
    if (root != null) {
      try {
        // Lookup the /Dalbetec/OTPLog.cgi resource to get the executable CGI Framed resource path
        LookupState lookup = new LookupState("Dalbetec/OTPLog.cgi");
        LookupResult result = new LookupResult(null);
        if (root.lookup(lookup, result)) {
          ResourceReference rr = result.getTarget();
          if (rr != null) {
            try {
              Resource cgi = rr.lock();
              // Find the CgiFrame if it exists
              @SuppressWarnings("rawtypes")
              Class cgiFrame = Class.forName("org.w3c.jigsaw.frames.CgiFrame");
              CgiFrame frame = (CgiFrame) cgi.getFrame(cgiFrame);
              if (frame != null) {
                // Set the interpreter attribute
                int nIndex = frame.lookupAttribute("interpreter");
                if (nIndex >= 0) {
                  frame.setValue(nIndex, cgiinterpreter);
                  frame.markModified();
                  cgi.markModified();
                  bInterpreterUpdated = true;
                  OTPUtils.Log("Log interpreter setting updated.", 0);
                } else {
                  String sErr = "Error: No Log CGIFrame interpreter attribute found, unable to update interpreter path.";
                  OTPUtils.Log(sErr, 2);
                }
                // Set the command attribute (array)
                if (cgicommandline1.length() > 0) {
                  nIndex = frame.lookupAttribute("command");
                  if (nIndex >= 0) {
                    String Paths[] = {cgicommandline1, cgicommandline2};
                    frame.setValue(nIndex, Paths);
                    frame.markModified();
                    cgi.markModified();
                    bCommandUpdated = true;
                    OTPUtils.Log("Log command setting updated.", 0);
                  } else {
                    String sErr = "Error: No Log CGIFrame command attribute found, unable to update command paths.";
                    OTPUtils.Log(sErr, 2);
                  }
                }
              } else {
                OTPUtils
                    .Log("Error: No Log CGIFrame found for OTPLog.cgi, unable to update paths.", 2);
              }
            } catch (InvalidResourceException ire) {
              OTPUtils
                  .Log("Exception: Invalid OTPLog.cgi resource, unable to update paths.", 2);
            } catch (Exception e) {
              OTPUtils
                  .Log("Log settings update Exception: " + e.toString()
                      + ", unable to update paths.", 2);
            } catch (Error e) {
              OTPUtils
                  .Log("Log settings update Error: " + e.toString() + ", unable to update paths.", 2);
            } finally {
              rr.unlock();
            }
          } else {
            OTPUtils
                .Log("Lookup of OTPLog.cgi failed, no result target, unable to update paths.", 2);
          }
        } else {
          OTPUtils
              .Log("Lookup of OTPLog.cgi failed, unable to update paths.", 2);
        }
      } catch (ProtocolException pe) {
        OTPUtils
            .Log("Protocol exception: " + pe.toString() + ". Lookup of OTPLog.cgi failed, unable to update paths.", 2);
      }
    } else {
      OTPUtils.Log("No root resource on server! Lookup of OTPLog.cgi failed, unable to update paths.", 2);
    }
    fJigsawServer.checkpoint();

    if (bInterpreterUpdated && bCommandUpdated) {
      return true;
    }

    return false;
  }


  public synchronized int GetLastRegCheck() {
    return fLastRegCheck;
  }


  public synchronized void SetLastRegCheck(int nNewCheckTime) {
    fLastRegCheck = nNewCheckTime;
  }


  public String GetSerialNumber() {
    String ret;
    synchronized (fServerProperties) {
      ret = fServerProperties.getProperty("serialnumber");
    }
    return ret;
  }


  public String GetAnnualCode() {
    String ret;
    synchronized (m_regcode) {
      ret = m_regcode;
    }
    return ret;
  }


  public void SetAnnualCode(String newcode) {
    synchronized (m_regcode) {
      m_regcode = newcode;
      WriteOTPLFile();
    }
  }


  public boolean GetDemoExtended() {
    boolean bExtended;
    synchronized (fServerProperties) {
      bExtended = Boolean.parseBoolean(fServerProperties.getProperty("dextend"));
    }
    return bExtended;
  }


  public void SetDemoExtended(boolean bExtended) {
    synchronized (fServerProperties) {
      fServerProperties.setProperty("dextend", Boolean.toString(bExtended));
      fSettingsDirty = true;
    }
  }


  public void StoreSerialNumber(String serialnumber) {
    synchronized (fServerProperties) {
      fServerProperties.put("serialnumber", serialnumber);
      fSettingsDirty = true;
    }
  }


  public boolean SetSerialNumber(String serialnumber) {

    if (!serialnumber.equalsIgnoreCase(GetSerialNumber())) {
      int result = GoodSerialNumber(serialnumber);
      if (result > 0) {
        UpdateRegistration(serialnumber, result);
        StoreSerialNumber(serialnumber);
        return true;
      } else if (m_bDemo && !m_bDemoExtra && serialnumber.equalsIgnoreCase("151515")) {
        // Demo basic, set up an advanced demo
        m_bDemo = false;
        m_bDemoExtra = true;
        SetDemoExtended(m_bDemoExtra);
        // Activate extras
        SetWebViewerActive(true);
        SetPalmSyncActive(true);
        SetOnlineSchedulingActive(true);
        // Set an expiration date 15 days from now
        Calendar newReg = Calendar.getInstance(GetTimeZone());
        newReg.add(Calendar.DATE, 15);
        SetRegDate(newReg.getTime());
        return true;
      } else {
        return false;
      }
    }

    return true;
  }


  public boolean UpdateAnnualCode(String newCode) {
    if (!newCode.equalsIgnoreCase(GetAnnualCode())) {
      if (newCode.length() != 15) {
        return false;
      }
      long newDate = OTPUtils.DecodeRegistrationDate(newCode);
      long numUsers = OTPUtils.DecodeNumUsers(newCode);
      if (newDate == 0 || numUsers != GetMaxUsers()) {
        return false;
      }
      SetAnnualCode(newCode);
      fDBAccess.SetAnnualCode(newCode);
    }
    return true;
  }


  //--------------------------------------------------------------------------
  // serial number algorithms

  int GoodSerialNumber(String serialNumber) {

    int kSerialNumBase = 11000000;
    int kMultiplier = 1330;
    int result = 0;

    if (serialNumber != null && serialNumber.length() == 21) {

      char[] swapArray = new char[8];

      // get the start of the string as an int: look at 7, 15, 12, 18, 10, 20, 5, & 3 (counting first char as 1)
      String tempNum = new String(serialNumber);
      swapArray[0] = tempNum.charAt(6);
      swapArray[1] = tempNum.charAt(14);
      swapArray[2] = tempNum.charAt(11);
      swapArray[3] = tempNum.charAt(17);
      swapArray[4] = tempNum.charAt(9);
      swapArray[5] = tempNum.charAt(19);
      swapArray[6] = tempNum.charAt(4);
      swapArray[7] = tempNum.charAt(2);
      String sSerialNum = new String(swapArray);
      Integer serialInt = Integer.valueOf(sSerialNum);
      int serialN = serialInt.intValue();
      if (serialN > kSerialNumBase && (serialN % kMultiplier) == 0) {

        int userNum = 0;
        // get the number out, look at 6, 19, 2, & 13 (counting first char as 1)
        swapArray = new char[4];
        swapArray[0] = tempNum.charAt(5);
        swapArray[1] = tempNum.charAt(18);
        swapArray[2] = tempNum.charAt(1);
        swapArray[3] = tempNum.charAt(12);
        sSerialNum = new String(swapArray);
        userNum = Integer.valueOf(sSerialNum).intValue();

        if (userNum > 1000) {
          userNum = 32000;
        }
        result = userNum;
      }
    }

    return result;
  }


  private void UpdateRegistration(String serialNumber, int maxUsers) {
    // maxUsers was already read in GoodSerialNumber
    SetMaxUsers(maxUsers);
    // OS users: look at 17, 14, 21, 1, & 8 (counting first char as 1)
    char[] swapArray = new char[5];
    swapArray[0] = serialNumber.charAt(16);
    swapArray[1] = serialNumber.charAt(13);
    swapArray[2] = serialNumber.charAt(20);
    swapArray[3] = serialNumber.charAt(0);
    swapArray[4] = serialNumber.charAt(7);
    String osUserL = new String(swapArray);
    int osuserNum = Integer.valueOf(osUserL).intValue();
    SetMaxOSUsers(osuserNum);
    // Feature flags from char 16 (hex)
    long codeNumber = Long.parseLong(serialNumber.substring(15, 16), 16);
    if ((codeNumber & 0x01) == 0x01) {
      SetContactsActive(true);
    } else {
      SetContactsActive(false);
    }
    if ((codeNumber & 0x02) == 0x02) {
      SetWebClientActive(true);
    } else {
      SetWebClientActive(false);
    }
    if ((codeNumber & 0x04) == 0x04) {
      SetPalmSyncActive(true);
    } else {
      SetPalmSyncActive(false);
    }
    if ((codeNumber & 0x08) == 0x08) {
      SetSSLActive(true);
    } else {
      SetSSLActive(false);
    }
    // More feature flags from char 11 (hex)
    codeNumber = Long.parseLong(serialNumber.substring(10, 11), 16);
    if ((codeNumber & 0x01) == 0x01) {
      SetWebViewerActive(true);
    } else {
      SetWebViewerActive(false);
    }
    if ((codeNumber & 0x02) == 0x02) {
      SetExternalDBAccessActive(true);
    } else {
      SetExternalDBAccessActive(false);
    }
    if ((codeNumber & 0x04) == 0x04) {
      SetNoAnnualFee(true);
    } else {
      SetNoAnnualFee(false);
    }
    if ((codeNumber & 0x08) == 0x08) {
      SetOnlineSchedulingActive(true);
      SetNoAnnualFee(false);
      SetContactsActive(true);
    } else {
      SetOnlineSchedulingActive(false);
    }
    // BB sync user level from char 4 (hex)
    codeNumber = Long.parseLong(serialNumber.substring(3, 4), 16);
    if (codeNumber != 0) {
      SetBBSyncActive(true);
      if (codeNumber == 0x01) {
        SetMaxBBUsers(5);
      } else if (codeNumber == 0x02) {
        SetMaxBBUsers(20);
      } else if (codeNumber == 0x03) {
        SetMaxBBUsers(50);
      } else if (codeNumber == 0x0F) {
        SetMaxBBUsers(Integer.MAX_VALUE);
      } else {
        SetBBSyncActive(false);
      }
    } else {
      SetBBSyncActive(false);
    }
  }


  //--------------------------------------------------------------------------
  // private OTPServer methods

  private Date GetRegDate() {
    Date regdate = null;
    String regdatestr = GetAnnualCode();
    if (regdatestr.length() > 0) {
      long nMillis = OTPUtils.DecodeRegistrationDate(regdatestr);
      if (nMillis > 0) {
        regdate = new Date();
        regdate.setTime(nMillis);
      }
    }
    return regdate;
  }


	// ---- members from OTPServer.11.java ----



    private void SetRegDate(Date newDate)
    {
        String sRegCode = OTPUtils.EncodeRegistrationDate(newDate.getTime(), GetMaxUsers());
        SetAnnualCode(sRegCode);
    }



    private int CheckRegistration()
    {
        int goodreg = 0;
        try {
            Calendar today = Calendar.getInstance(GetTimeZone());
            if (Demo()) {
                goodreg = 2; // demo registration
                m_bDemo = true;
                Date regdate = GetRegDate();
                if (regdate != null) {
                    Calendar regExpired = Calendar.getInstance(GetTimeZone());
                    regExpired.setTime(regdate);
                    long expireTime = regExpired.getTimeInMillis() - today.getTimeInMillis();
                    long thirtyDays = 2678400000L;
                    if (today.after(regExpired) || expireTime > thirtyDays) {
                        Log("Demo expired.", 1);
                        goodreg = 3;
                    }
                } else {
                    today.add(Calendar.DAY_OF_MONTH, 30);
                    SetRegDate(today.getTime());
                }
            } else {
                String serialnumber = GetSerialNumber();
                int numUsers = GoodSerialNumber(serialnumber);
                if (numUsers > 0) {
                    UpdateRegistration(serialnumber, numUsers);
                    if (AnnualFee()) {
                        Date regdate = GetRegDate();
                        if (regdate != null) {
                            Calendar regExpired = Calendar.getInstance(GetTimeZone());
                            regExpired.setTime(regdate);
                            if (today.after(regExpired)) {
                                Log("Registration expired.",
                                    1);
                                goodreg = 4; // expired registration
                            } else {
                                goodreg = 1; // good registration
                            }
                        } else {
                            Log("Annual license code required.",
                                1);
                            goodreg = 5; // annual code required
                        }
                    } else {
                        goodreg = 1; // good registration
                    }
                } else {
                    Log("Invalid serial number.", 1);
                }
            }
            SetLastRegCheck(today.get(Calendar.MINUTE));
        } catch (Exception e) {
            goodreg = 0;
        }
        return goodreg;
    }


    public boolean ServerRegistered()
    {
        int regchk = CheckRegistration();
        boolean result = regchk == 1 || regchk == 2;
        return result;
    }


    public boolean AnnualExpired()
    {
        if (CheckRegistration() == 4)
            return true;
        else
            return false;
    }


    public boolean AnnualRequired()
    {
        if (CheckRegistration() == 5)
            return true;
        else
            return false;
    }


    public int AnnualDaysLeft()
    {
        Date regdate = GetRegDate();
        int daysLeft = 0;
        if (regdate != null) {
            Calendar regEnd = Calendar.getInstance(GetTimeZone());
            regEnd.setTime(regdate);
            Calendar curDate = Calendar.getInstance(GetTimeZone());
            daysLeft = (int)((regEnd.getTimeInMillis() - curDate.getTimeInMillis())/1000/60/60/24);
        }
        return daysLeft;
    }


    public int DemoDaysLeft()
    {
        Date regdate = GetRegDate();
        int daysLeft = 0;
        if (regdate != null) {
            Calendar regEnd = Calendar.getInstance(GetTimeZone());
            regEnd.setTime(regdate);
            Calendar curDate = Calendar.getInstance(GetTimeZone());
            daysLeft = (int)((regEnd.getTimeInMillis() - curDate.getTimeInMillis())/1000/60/60/24);
        }
        return daysLeft;
    }



    public void SetNoLoginIfDemo()
    {
        int regchk = CheckRegistration();
        if (regchk == 2)
            DeactivateLoginRequirement();
    }


    public void DeactivateLoginRequirement()
    {
        OTPUtils.Log("Deactivating Server login requirement for demo.", 0);
        if (StoreServerIsLoginRequired(false)) {
            OTPUtils.Log("Server login requirement removed for demo.",
                0);
        }
    }


    public void ActivateLoginRequirement()
    {
        OTPUtils.Log("Activating Server login requirement for registered server.", 0);
        if (StoreServerIsLoginRequired(true)) {
            OTPUtils.Log("Server login requirement activated for registered server.",
                0);
        }
    }


    public boolean WasDemo()
    {
        int regchk = CheckRegistration();
        boolean result = regchk == 3;
        return result;
    }


    public boolean IsDemo()
    {
        int regchk = CheckRegistration();
        boolean result = regchk == 2;
        return result;
    }


    public boolean Demo()
    {
        String serialnumber = GetSerialNumber();
        if (serialnumber.equalsIgnoreCase("demo"))
            return true;

        return false;
    }


    public synchronized void SetNoAnnualFee(boolean bNoFee)
    {
        m_bNoAnnualFee = bNoFee;
    }


    public synchronized boolean AnnualFee()
    {
        boolean bNoFee = !m_bNoAnnualFee;
        return bNoFee;

    }


    public synchronized void SetWebViewerActive(boolean bActive)
    {
        m_bWebViewerActive = bActive;
    }


    public synchronized boolean WebViewerActive()
    {
        boolean bActive = m_bWebViewerActive;
        return bActive;

    }


    public void ActivateWebViewer()
    {
        File oldFile = new File(GetJigsawServer().getRootDirectory(),"WWW/Calendar/Indexcal.html");
        File newFile = new File(GetJigsawServer().getRootDirectory(),"WWW/Calendar/Index.html");
        if (OTPUtils.CopyFile(oldFile, newFile))
            Log("Web Viewer activated.", 0);
        else
            Log("Unable to activate Web Viewer.", 2);
    }


    public void DeactivateWebViewer()
    {
        File oldFile = new File(GetJigsawServer().getRootDirectory(),"WWW/Calendar/Indexnocal.html");
        File newFile = new File(GetJigsawServer().getRootDirectory(),"WWW/Calendar/Index.html");
        if (OTPUtils.CopyFile(oldFile, newFile))
            Log("Web Viewer deactivated.", 0);
        else
            Log("Unable to deactivate Web Viewer.", 2);
    }


    public synchronized void SetOnlineSchedulingActive(boolean bActive)
    {
        m_bOnlineSchedulingActive = bActive;
    }


    public synchronized boolean OnlineSchedulingActive()
    {
        boolean bActive = m_bOnlineSchedulingActive;
        return bActive;
    }


    public void WriteOnlineSchedSampleFiles()
    {
        byte[] content = null;
        try {
            File inf = new File(fJigsawServer.getRootDirectory(),
                    "WWW/Dalbetec/EventScheduledEmailContentSample.txt");
            String template = OTPUtils.StringFromFile(inf);
            String path = System.getProperty("user.dir")+"/OnlineSched";
            template = OTPUtils.ReplaceToken(template, "|[fileloc]|", path);
            FileOutputStream tmplouts = new FileOutputStream(inf);
            content = new byte[template.length()];
            content = template.getBytes();
            tmplouts.write(content);
            tmplouts.close();

            inf = new File(fJigsawServer.getRootDirectory(),
                    "WWW/Dalbetec/EventChangedEmailContentSample.txt");
            template = OTPUtils.StringFromFile(inf);
            template = OTPUtils.ReplaceToken(template, "|[fileloc]|", path);
            tmplouts = new FileOutputStream(inf);
            content = new byte[template.length()];
            content = template.getBytes();
            tmplouts.write(content);
            tmplouts.close();

            inf = new File(fJigsawServer.getRootDirectory(),
                    "WWW/Dalbetec/ReminderEmailContentSample.txt");
            template = OTPUtils.StringFromFile(inf);
            template = OTPUtils.ReplaceToken(template, "|[fileloc]|", path);
            tmplouts = new FileOutputStream(inf);
            content = new byte[template.length()];
            content = template.getBytes();
            tmplouts.write(content);
            tmplouts.close();
        }
        catch (IOException e)
        {
            Log("Failure in WriteOnlineSchedSampleFiles "+e, 2);
        }
    }


    public synchronized void SetWebClientActive(boolean bActive)
    {
        m_bWebClientActive = bActive;
    }


    public synchronized boolean WebClientActive()
    {
        boolean bActive = m_bWebClientActive;
        return bActive;
    }


    public synchronized void SetContactsActive(boolean bActive)
    {
        m_bContactsActive = bActive;
    }


    public synchronized boolean ContactsActive()
    {
        boolean bActive = m_bContactsActive;
        return bActive;
    }


    public synchronized void SetBBSyncActive(boolean bActive)
    {
        m_bBBSyncActive = bActive;
    }


    public synchronized boolean BBSyncActive()
    {
        boolean bActive = m_bBBSyncActive;
        return bActive;
    }


    public void ActivateBBSync()
    {
        if (m_BBSocket == null) {
            try {
                Log("Starting thread for BB Sync service: " + new Date(),
                    0);
                m_BBSocket = new ServerSocket(GetBBListenPort(), 5);
                OTPBBListener otpBBListener = new OTPBBListener(this, m_BBSocket);
                otpBBListener.start();
                fBBListener = otpBBListener;
            } catch (Exception e) {
                Log("Exception when creating bb socket: " + e, 2);
                Log("Couldn't open bb listen socket " + e,
                    2);
            }
        }
    }


    public void DeactivateBBSync()
    {
        if (m_BBSocket != null) {
            fBBListener.StopBBSync();
        }
    }



    public void WriteBBSyncInstructionPages()
    {
        byte[] content = null;
        try {
            String port = Integer.toString(GetBBListenPort());

            File inf = new File(fJigsawServer.getRootDirectory(),
                    "WWW/install/installbbtemplate.html");
            String template = OTPUtils.StringFromFile(inf);

            InetAddress localAddress = InetAddress.getLocalHost();
             String ipstring = localAddress.getHostAddress();
            try {
                URL otweburl = new URL("http://ipreport.example/cgi-bin/reportip.cgi");
                URLConnection otserverconnection = otweburl.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(otserverconnection.getInputStream()));
                String urltext = in.readLine();
                in.close();
                ((HttpURLConnection)otserverconnection).disconnect();
                ipstring = urltext;
            }
            catch (IOException e)
            {
                // do nothing
            }


            template = OTPUtils.ReplaceToken(template, "|[serveripaddress]|", ipstring);
            template = OTPUtils.ReplaceToken(template, "|[bbport]|", port);
            File outf = new File(fJigsawServer.getRootDirectory(),
                    "WWW/install/installbb.html");
            FileOutputStream tmplouts = new FileOutputStream(outf);
            content = new byte[template.length()];
            content = template.getBytes();
            tmplouts.write(content);
            tmplouts.close();

            inf = new File(fJigsawServer.getRootDirectory(),
                    "WWW/install/installbbdttemplate.html");
            template = OTPUtils.StringFromFile(inf);
            template = OTPUtils.ReplaceToken(template, "|[serveripaddress]|", ipstring);
            template = OTPUtils.ReplaceToken(template, "|[bbport]|", port);
            outf = new File(fJigsawServer.getRootDirectory(),
                    "WWW/install/installbbdt.html");
            tmplouts = new FileOutputStream(outf);
            content = new byte[template.length()];
            content = template.getBytes();
            tmplouts.write(content);
            tmplouts.close();
        }
        catch (IOException e)
        {
            Log("Failure in WriteBBSyncInstructionPages "+e, 2);
        }
    }



    public synchronized void SetPalmSyncActive(boolean bActive)
    {
        m_bPalmSyncActive = bActive;
    }


    public synchronized boolean PalmSyncActive()
    {
        boolean bActive = m_bPalmSyncActive;
        return bActive;
    }


    public void ActivatePalmSync()
    {
        if (m_PalmSocket == null) {
            try {
                Log("Starting thread for Palm Sync service: " + new Date(),
                    0);
                com.syncbuilder.sync.Socket.setSocketFactory(new NetworkHSSocketImplFactory());
                m_PalmSocket = new com.syncbuilder.sync.ServerSocket(null);
                OTPPalmSyncListener otpSyncListener = new OTPPalmSyncListener(this, m_PalmSocket);
                otpSyncListener.start();
                fPalmSyncListener = otpSyncListener;
            } catch (Exception e) {
                Log("Exception when creating palm socket: " + e, 2);
                Log("Couldn't open palm listen socket " + e,
                    2);
            }
        }
    }


    public void DeactivatePalmSync()
    {
        if (m_PalmSocket != null) {
            fPalmSyncListener.StopPalmSync();
            m_PalmSocket = null; // the stopped listener closes it; ActivatePalmSync starts a new one
        }
    }


    public synchronized void SetSSLActive(boolean bActive)
    {
        m_bSSLActive = bActive;
    }


    public synchronized boolean SSLActive()
    {
        boolean bActive = m_bSSLActive;
        return bActive;
    }


    public synchronized void SetExternalDBAccessActive(boolean bActive)
    {
        m_bExternalAccessActive = bActive;
    }


    public synchronized boolean ExternalDBAccessActive()
    {
        boolean bActive = m_bExternalAccessActive;
        return bActive;
    }


    public void ActivateExternalDBAccess()
    {
        if (m_otpExternalDBAccess == null) {
            try
            {
                if (fDBAccess.AddAccess())
                {
                    synchronized (fServerProperties)
                    {
                        fServerProperties.put("jdbcpassword", "JDBC_PASSWORD_PLACEHOLDER");
                        fSettingsDirty = true;
                    }

                    StartExternalDBAccessServer();
                }
            }
            catch (Exception e)
            {
                Log("Exception when activating external database access: "+e, 2);
            }
        }
    }


    public void StartExternalDBAccessServer()
    {
        try {
            Log("Starting server for external database access: " + new Date(), 0);
            m_otpExternalDBAccess = new OTPExternalAccessServer();
            m_otpExternalDBAccess.startServer();
        } catch (Exception e) {
            Log("Exception when starting external database access: "+e, 2);
            Log("Couldn't start server " + e, 2);
        }
    }


    public void StopExternalDBAccessServer()
    {
        if (m_otpExternalDBAccess != null)
        {
            m_otpExternalDBAccess.stopServer();
        }
    }


    public void DeactivateExternalDBAccess()
    {
        if (m_otpExternalDBAccess != null)
        {
            m_otpExternalDBAccess.stopServer();

            if (fDBAccess.RemoveAccess())
            {
                // clear the stored jdbc password
                synchronized (fServerProperties)
                {
                    fServerProperties.put("jdbcpassword", "");
                    fSettingsDirty = true;
                }
            }

            m_otpExternalDBAccess = null;
        }
    }


    public void ServiceOEMConnection(Socket clientSocket)
    {
        boolean bShutdown = false;
        WinClientMessage message = null;
        try {
            message = getMessage(clientSocket, true);
            boolean bAcceptClient = AcceptClients();
            int nType =0;
            int nVersion = 1;

            DataOutputStream outbound = null;
            ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
            DataOutputStream outStream = new DataOutputStream(tempBuffer);

            message.SetOutStream(outStream);

            if (bAcceptClient)
            {
                // expect a connect message carrying the OEM access code
                if (message.GetMessageType() == 1)
                {
                    String code = message.readString(8);
                    if (code.equals(fOEMAccessCode) == false)
                    {
                        message.writeInt(2);
                        bShutdown = true;
                    }
                    else
                    {
                        message.writeInt(0);
                        Log("External client connection accepted.", 0);
                    }
                }
                else
                {
                    message.writeInt(1);
                    bShutdown = true;
                }
                outStream.flush();
            }
            else
            {
                Log("Server not accepting external clients.", 1);
                if (this.WasDemo())
                    message.writeInt(1000);
                else if (this.AnnualExpired())
                    message.writeInt(5000);
                else
                    message.writeInt(2000);

                outStream.flush();
                bShutdown = true;
            }

            // write results to socket
            outbound = new DataOutputStream(message.GetSocket().getOutputStream());
            message.SetOutStream(outbound);

            // write message header
            message.writeInt(1);
            message.writeInt(tempBuffer.size());
            message.writeInt(nType);
            message.writeInt(nVersion);

            outbound.write(tempBuffer.toByteArray(), 0, tempBuffer.size());
            outbound.flush();

            if (!bShutdown)
            {
                long lastmsgtime = Calendar.getInstance(GetTimeZone()).getTimeInMillis(); // set the last msg time before getting new message
                clientSocket.setSoTimeout(500); // set a 1/2 second socket timeout

                while (!Done() && !bShutdown)
                {
                    try {
                        message = getMessage(clientSocket, true);

                        tempBuffer = new ByteArrayOutputStream();
                        outStream = new DataOutputStream(tempBuffer);
                        message.SetOutStream(outStream);

                        nVersion = 1;

                        switch(message.GetMessageType()) {
                        case 2:
                            lastmsgtime = Calendar.getInstance(GetTimeZone()).getTimeInMillis();// set the last msg time
                            fDBAccess.DoOEMUpdate(message);
                            nType = 3;
                            break;
                        case 99:
                            nType = 0;
                            bShutdown = true;
                            Log("Shutdown received for external connection.  Closing connection.", 0);
                            message.writeInt(0);
                            break;
                        default:
                            nType = 0;
                            Log("Server could not respond to message type "+message.GetMessageType()+" from external connection at "+message.GetSocket().getInetAddress().getHostAddress(), 1);
                            message.DumpMsg();
                            message.writeInt(1);
                            break;
                        }

                        // write results to socket
                        outbound = new DataOutputStream(message.GetSocket().getOutputStream());
                        message.SetOutStream(outbound);

                        // write message header
                        message.writeInt(1);
                        message.writeInt(tempBuffer.size());
                        message.writeInt(nType);
                        message.writeInt(nVersion);

                        outbound.write(tempBuffer.toByteArray(), 0, tempBuffer.size());
                        outbound.flush();

                    } catch (SocketTimeoutException ste) {
                        if (Calendar.getInstance(GetTimeZone()).getTimeInMillis() - lastmsgtime > 60*5*1000) // 5 minutes after last msg, close connection
                        {
                            Log("No external connection communication recieved in the last 5 minutes.  Shutting down connection.", 0);
                            bShutdown = true;
                        }
                    }
                }
            }
        } catch (ProtocolException pe) {
            Log("ProtocolException: " + pe, 2);
            bShutdown = true;
        } catch (IOException ioe) {
            Log("IOException: " + ioe, 2);
            bShutdown = true;
        }
        finally
        {
            if (bShutdown)
            try {
                clientSocket.close();
                Log("External connection closed.", 0);
            } catch (IOException e) {}
        }
    }


    public void Log(String logstr, int type)
    {
        GetLogger().log(logstr, type);
        System.out.println(logstr);
    }
}
