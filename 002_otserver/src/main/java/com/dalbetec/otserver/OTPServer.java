package com.dalbetec.otserver;
import com.dalbetec.otserver.clientsupport.OTPConnectedUser;
import com.dalbetec.otserver.clientsupport.OTPLock;
import com.dalbetec.otserver.db.OTPDBAccess;
import com.dalbetec.otserver.settings.BackupSettings;
import com.dalbetec.otserver.settings.PalmSyncSettings;
import com.dalbetec.otserver.settings.SSLSettings;
import com.dalbetec.otserver.settings.WebExportSettings;
import com.dalbetec.otserver.threads.OTPAlarmer;
import com.dalbetec.otserver.threads.OTPExternalAccessServer;
import com.dalbetec.otserver.threads.OTPIdler;
import com.dalbetec.otserver.threads.OTPListener;
import com.dalbetec.otserver.threads.OTPPalmSyncListener;
import com.dalbetec.otserver.utils.OTPLogger;
import com.dalbetec.otserver.utils.OTPMailer;
import com.dalbetec.otserver.webclient.session.ClientSessionManager;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import org.w3c.jigsaw.daemon.ServerHandlerManager;
import org.w3c.jigsaw.http.httpd;

/****************** Class OTPServer *******************/
public class OTPServer extends Thread	{
	//version number
	private final static String kServerVersion 					= "9.1";
	
	public static boolean debug;
	public static int level;
	
	// the tags and flavors we support (four-character codes)
	public final static int kTypeNull 							= 1853189228;
	public final static int kTypeRecord 							= 1919247215;
	public final static int kTypeChar								= 1413830740;
	public final static int kTypeLongDateTime						= 1818522656;
	public final static int kTypeLabel			 					= 1164730988;
	public final static int kTypeName 								= 1886282093;
	public final static int kTypeColor			 					= 1668246642;
	public final static int kTypeRGB				 				= 1666336578;
	public final static int kTypeList 								= 1818850164;
	public final static int kTypeItemType							= 1232366964;
	public final static int kTypeEnum								= 1701737837;
	public final static int kTypeMail								= 1298229580;

	public final static int kGetDataTag 							= 1734702180;
	public final static int kSetDataTag 							= 1936028772;
	public final static int kCut					 				= 1668641824;
	public final static int kDelete 								= 1684368495;
	public final static int kFindOpenTime							= 1181635693;
	public final static int kFindEvents								= 1181639749;
	
	public final static int kOpenedFromClientAE						= 1232490352;
	public final static int kClosedFromClientAE						= 1232487276;

	public final static int kCreateNameOnServer						= 1668441441;
	public final static int kIsNameOnServer							= 1769164365;

	public final static int kGetNotificationSummary					= 1853117293;
	public final static int kGetPermissionSummary					= 1886212973;
	public final static int kGetEventSummary						= 1702253421;
	public final static int kGetContactSummary						= 1668567917;
	public final static int kGetCustomFieldSummary					= 1668633453;
	public final static int kGetCategorySummary						= 1667322733;
	public final static int kGetLabelSummary						= 1818317677;
	public final static int kGetKeywordSummary						= 1803113325;
	public final static int kGetNamesSummary						= 1852658541;
	
	public final static int kAECreateElement						= 1668441452;
	public final static int kCheckForConflict						= 1667787590;
	public final static int kLockUnlock								= 1819239275;

	public final static int kGetAlarmSummary						= 1634489197;
	public final static int kHeartbeat								= 1752457844;
	/**
	 * This is the only negative code in the table. Any code that treats these values as unsigned
	 * must keep it distinct from the positive codes.
	 */
	public final static int kShutdown								= -268435457;


	/**
	 * Status codes spaced by 1000. They are a separate numbering from the message types and reply
	 * codes below.
	 */
	public final static int kDemoExpired							= 1000;
	public final static int kNotRegistered 							= 2000;
	public final static int kTooManyClients 						= 3000;
	public final static int kShuttingDown							= 4000;
	public final static int kAnnualExpired							= 5000;


	/**
	 * Message types come in type/version pairs. The type values are distinct, but the version
	 * values overlap, so a message is identified by its type, not its version.
	 */
	public final static int kMessageACKType							= 0;
	public final static int kMessageACKVersion 						= 1;
	public final static int kMessageLoginType						= 1;
	public final static int kMessageLoginVersion 					= 1;
	public final static int kMessageUpdateType						= 2;
	public final static int kMessageUpdateVersion 					= 1;
	public final static int kMessageEventsType						= 3;
	public final static int kMessageEventsVersion 					= 1;
	public final static int kMessageShutdownType					= 99;
	public final static int kMessageShutdownVersion					= 1;

	/**
	 * These error codes reuse the values 1 and 2 that also appear among the message types. Check
	 * which field a number came from before comparing it.
	 */
	public final static int kInvalidMessage							= 1;
	public final static int kInvalidAccessCode						= 2;


	public final static int kServerNameAndReg 						= 1400262253;
	public final static int kServerNameList							= 1399023726;
	public final static int kBoardNames 							= 1113869933;
	public final static int kServerTime 							= 1400263789;
	public final static int kChangeCounts 							= 1937138547;
	
	public final static int kOTPServer								= 1868720672;
	public final static int kOTPApp									= 1667330160;
	
	public final static int cScheduleEvent							= 1399354996;
	public final static int cNotificationMsg						= 1316244807;
	public final static int cContactAddress							= 1131377761;
	public final static int cStatus									= 1400136052;
	public final static int cScheduleName							= 1098149476;
	public final static int cPermissionInfo							= 1936484720;

	public final static int cContact								= 1668572020;
	public final static int cCustomField							= 1667462004;
	public final static int cCategory								= 1667457396;
	public final static int cLabel									= 1818321516;
	public final static int cKeyword								= 1803122532;
	
	public final static int cAlarm									= 1634497133;
	
	public final static int cPassword								= 1886615396;

	
	/**
	 * Reply and error-reply types use the same four-character-code form as the tags above, not the
	 * small message type numbers.
	 */
	public final static int kMessageReplyType						= 1919970425;
	public final static int kMessageErrorReplyType					= 1701999218;
	

	
	/**
	 * The protocol version numbers are separate from kServerVersion and from the database version.
	 * Each changes on its own schedule.
	 */
	private final static int kServerCommVersion						= 9;	
	
	private final static int kServerOEMCommVersion					= 1;
	
	
	
	// database versions
	public final static int k50DBVersion 							= 1;
	/**
	 * Schema versions increase by one per release, so a plain integer comparison tells older from
	 * newer. A new schema needs a new constant and an update to kCurrentDatabaseVersion.
	 */
	public final static int k60DBVersion 							= 2;
	public final static int k70DBVersion 							= 3;
	public final static int k71BetaDBVersion						= 4;
	public final static int k71DBVersion 							= 5;
	public final static int k72BetaDBVersion 						= 6;
	public final static int k72DBVersion 							= 7;
	public final static int k80DBVersion 							= 8;
	public final static int k81DBVersion 							= 9;
	public final static int k82DBVersion 							= 10;
	public final static int k90DBVersion 							= 11;
	public final static int k91DBVersion 							= 12;


	// the current database version
	public final static int kCurrentDatabaseVersion					= k91DBVersion;	

	
	
	// export delimiters
	public final static int kTabDelimited							= 1;
	public final static int kCommaDelimited							= 2;
	public final static int kCGIDelimited							= 3;
	public final static int kXMLDelimited							= 4;
	
	public final static long CRYPT_KEY								= 296415504L;

	/**
	 * Used as a number of seconds. A timed-out user is noticed only at the next refresh, so it can
	 * stay counted for up to this long.
	 */
	public final static int kUserCountRefreshRate					= 8;			// seconds between user checks to see if any timed out


	/***********************************************************************************/
	/*	Instance Variables
	/***********************************************************************************/
	
	// class variables
	private boolean fShutdownHooksActive		= false;
	private Date fStarttime;

	// functional variables
	private static OTPServer fgOTPServer			= null;														// singleton instance

	/**
	 * Static so that main can set it before any instance exists.
	 */
	private static boolean m_bOEMVersion 						= false;												// are we using the OEM version of the class

	private OTPDBAccess fDBAccess				= null;														// database access class
	private org.w3c.jigsaw.http.httpd fJigsawServer		= null;														// jigsaw interface for the GUI
	private OTPMailer fMailer					= null;														// mail notification class
	private ClientSessionManager fWebClientManager					= null;														// web cache manager

	private OTPIdler fIdler					= null;														// idler thread
	private OTPListener fListener					= null;														// port listener object
	private ServerSocket otpSocket				= null;														// client listen socket
	private OTPListener fOEMListener					= null;														// OEM listener

	private OTPAlarmer fAlarmer					= null;														// scheduled alarm notification class

	public Object fSignal						= null;														// a lock object
	public Object fLogLock					= null;														// a lock object for writing to the log


	
	/***************** non-persistent options *****************/
	public String fAppName						= "Office Tracker";											// application name
	public String fHomepage					= "http://www.officeapp.example";							// home page
	public String fSupportPh					= "555-010-0100";											// customer support number
	public int fRequestPort					= 0;															// request port;
	public boolean fAllowDemo					= true;														// allow demo version


	private static OTPLogger fLogger;																		// status log 
	
	private boolean fDone						= false;													// client has gone bye bye..

	/**
	 * Starts at 100, so IDs handed out from here never fall below 100.
	 */
	private int fNextMessageID					= 100;														// ID for PITs and PALMs

	// variables for cacheable items (user count the only non-cacheable item)
	private int fServerChangeCount				= 0;														// number of changes to server options / regcode, etc
	private int fPermissionChangeCount 			= 0;														// number of changes to viewer permissions objects
	private int fNotificationChangeCount			= 0;														// number of changes to notification objects (Viewer and Notification Match)
	private int fNamesChangeCount 				= 0;														// names have changed
	private int fContactsChangeCount				= 0;														// contacts have changed
	private int fCategoryChangeCount 				= 0;														// categories have changed
	private int fCustomFieldChangeCount 			= 0;														// custom fields have changed
	private int fKeywordChangeCount 				= 0;														// keywords have changed
	private int fLabelChangeCount 				= 0;														// lables have changed
	private int fAlarmChangeCount 				= 0;														// alarms have changed


	private int fLastRegCheck					= 0;														// the last reg code check we performed

	/**
	 * A high default cap on viewer clients, used until a license sets its own limit.
	 */
	private int fMaxUsers						= 32000;													// max number of viewer clients for ths license
	private int fNextUserCountRefresh 			= 0;														// when to update the user count information
	
	// client server message
	private String fMessage 					= "None";													// message from OTP server to all client apps

	// server state info
	private boolean bSocketAccepting 			= true;														// is server accepting socket connections
	private boolean m_bPalmSyncActive 			= true;														// is Palm Sync activated
	private boolean m_bWebClientActive 			= true;														// is web client connection active
	private boolean m_bWebViewerActive 			= true;														// is web viewer connection active
	private boolean m_bContactsActive 			= true;														// is contacts available
	private boolean m_bSSLActive 				= false;													// is SSL active
	private boolean m_bExternalAccessActive 		= false;													// is external DB access active

	private boolean m_bNoAnnualFee 				= false;													// don't check for annual fee when viewing the reg code dialog


	/**
	 * Holds string-valued settings; the defaults are filled in by the constructor.
	 */
	private Properties fServerProperties;																	// Server properties for Distributed Extend
	private boolean fSettingsDirty 				= false;													// are the server settings dirty
	
	/**
	 * Both lists stay null until startup creates them, so code that runs earlier must not use
	 * them.
	 */
	private Vector<OTPConnectedUser> fConnectedUsers 					= null;														// all users currently connected to the server (viewer, palm, web viewer)
	private Vector<OTPLock> m_lockedContacts 			= null;														// contacts that are locked

	private WebExportSettings fWebExportSettings				= null;														// web export settings
	private BackupSettings fBackupSettings 					= null;														// settings for backups

	private PalmSyncSettings m_palmSyncSettings 				= null;														// settings for Palm Sync

	private SSLSettings m_sslSettings 						= null;														// sett SSL settings

	
	// UI variables
	private String fNamesMenu 					= null;														// names for the viewer and name menu's etc
	private String fExportMenu 					= null;														// menus used in export dialogs
	private String m_CalendarButtonBarMenu 		= null;														// calendar button menu used in web export
	
	// Palm Sync variables
	private com.syncbuilder.sync.ServerSocket m_PalmSocket						= null;														// the socket on the Palm desktop
	private OTPPalmSyncListener fPalmSyncListener 			= null;														// thread that handles listening for a Palm Sync session

	// External Access variables
	private OTPExternalAccessServer m_otpExternalDBAccess					= null;														// used to talk with the external DB access connection


	// demo mode variables
	private boolean m_bDemo						= false;												// is this a demo copy for registered users
	private boolean m_bDemoExtra					= false;												// allow user to extend for 1 extra month

	/***********************************************************************************/
	/*	Main entry point
	/***********************************************************************************/
	
 
	public static void main(String argv[]) {

		try {				
			// Clears the singleton so that StartOTPServer builds a fresh instance once the daemon
			// calls it.
			fgOTPServer = null;								// singleton instance

			// Only the first two arguments are handed on to the Jigsaw daemon, so both must be
			// present; with fewer, the array access throws and the catch below just prints the
			// exception.
			String[] newArgs = new String[2];
			newArgs[0] = argv[0];
			newArgs[1] = argv[1];
			
			// The OEM switch is read only from the third argument and must be exactly "-oem". It
			// is set before the daemon starts so that code run during startup sees it.
			if (argv.length > 2 && argv[2].equals("-oem")) {
				m_bOEMVersion = true;
			}
 			// Hands control to the Jigsaw daemon, which is expected to call StartOTPServer with
 			// its httpd instance.
 			ServerHandlerManager.main(newArgs);
			yield();
		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}

	} 

	/***********************************************************************************/
	/**	Start up the OTP Server
	/***********************************************************************************/
	public static void StartOTPServer(httpd httpdserver) 
	{
		
		// only start if we're not already running
		if (false == ServerRunning()) {
			// The instance is stored before startup runs, so code reached from startup can already
			// find it.
			fgOTPServer = new OTPServer();
			fgOTPServer.startup(httpdserver);
		}
	}


	/***********************************************************************************/
	/**	Constructor - singleton class
	/***********************************************************************************/
	//everything in startup
	public OTPServer()
	{
		// Every value is stored as a String, including numbers and flags, so readers must parse
		// them. These are defaults only and are later replaced by saved settings.
		fServerProperties = new Properties();
		fServerProperties.put("servername", "Schedule Server");
		fServerProperties.put("listenport", "4300");
		fServerProperties.put("serialnumber","demo");
		fServerProperties.put("dextend", "false");
		fServerProperties.put("regcode", "");
		fServerProperties.put("cgisetup", "yes");
		fServerProperties.put("firstviewing", "true");									// used to show the first viewing dialog on startup
		fServerProperties.put("maxfind", "250");										// when doing contact summaries, the highest number to return to viewer clients
		fServerProperties.put("maxcontactfind", "100");									// max number of contacts to find initally
		// The backup start (0) and interval (24) are repeated in the BackupSettings below and must
		// match.
		fServerProperties.put("backupstart", "0");										// when to start the backup, 0 = 12:00 am
		fServerProperties.put("backupinterval", "24");									// number of intervals between backups
		fServerProperties.put("backupdirectory", "");									// directory to save previous calendar backups
		fServerProperties.put("lastbackupmsg", "Unknown");								// the last backup message
		// The web export defaults (12 weeks back, 12 forward, interval 0) are repeated in the
		// WebExportSettings below and must match.
		fServerProperties.put("webexpback", "12");										// weeks before export
		fServerProperties.put("webexpforward", "12");									// weeks after export
		fServerProperties.put("webexpinterval", "0");									// number of days between re-exports, 0 = never
		fServerProperties.put("web_export_directory", "");
		fServerProperties.put("web_buttonbar_directory", "");
		fServerProperties.put("jdbcdriver", "org.hsqldb.jdbcDriver");					// default the jdbc driver to be the HSQLDB driver
		fServerProperties.put("jdbcurl", "jdbc:hsqldb:file:OTDatabase/otdb");			// default the jdbc url
		fServerProperties.put("jdbcusername", "sa");									// default the jdbc username to be sa
		fServerProperties.put("jdbcpassword", "");										// default the jdbc password to be empty
		fServerProperties.put("jdpcpropfile", "HSQLDB.prp");							// default jdbc property file
		// Written as a decimal string, for example "12" for the 9.1 schema. A stored value lower
		// than this marks a database made by an older release.
		fServerProperties.put("database_version", Integer.toString(kCurrentDatabaseVersion));	// the current database version
		// The Palm range defaults here and in the PalmSyncSettings built below (7 back, 30
		// forward) must be kept equal by hand.
		fServerProperties.put("palmsyncback", "7");										// palm sync range back
		fServerProperties.put("palmsyncforward", "30");									// palm sync range forward
		fServerProperties.put("sslkeystore", "false");
		fServerProperties.put("sslactive", "false");
		fServerProperties.put("sslsitename", "");
		fServerProperties.put("sslcompany", "");
		fServerProperties.put("sslorgunit", "");
		fServerProperties.put("sslcity", "");
		fServerProperties.put("sslstate", "");
		fServerProperties.put("sslcountry", "");
		fServerProperties.put("sslpassword", "");
		fServerProperties.put("loginfo", "true");
		fServerProperties.put("logwarning", "true");
		fServerProperties.put("logemailinfo", "2");
		fServerProperties.put("logemailwarning", "true");
		

		
		// These settings objects repeat the property defaults above. Changing a default in one
		// place and not the other leaves the two disagreeing until settings are reloaded.
		m_palmSyncSettings = new PalmSyncSettings(7, 30);
		fWebExportSettings = new WebExportSettings(12, 12, 0, "", "");
		fBackupSettings = new BackupSettings(0, 24, "");
		// SSL starts off, matching the "sslkeystore" and "sslactive" properties of "false" and the
		// m_bSSLActive default.
		m_sslSettings = new SSLSettings(false, false, "", "", "", "", "", "", "");

		
		/* set up the proper utils */
        System.setProperty("javax.xml.transform.TransformerFactory",
            "org.apache.xalan.xsltc.trax.SmartTransformerFactoryImpl");
        // These are JVM-wide system properties, so they affect every JAXP lookup in the process.
        // They must be set before any parser or transformer factory is first created.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
            "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
        System.setProperty("javax.xml.parsers.SAXParserFactory",
            "org.apache.xerces.jaxp.SAXParserFactoryImpl");
			
	}
	

}
/**************** End of Class OTPServer ****************/
