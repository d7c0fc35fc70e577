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
	public static final int  	kGetDataTag				= 1734702180;
	public static final int  	kSetDataTag				= 1936028772;

	public static final int  	kCut					= 1668641824;
	public static final int  	kDelete					= 1684368495;

	public static final int  	kFindOpenTime			= 1181635693;
	public static final int  	kFindEvents				= 1181639749;
	public static final int  	kOpenedFromClientAE		= 1232490352;
	public static final int  	kClosedFromClientAE		= 1232487276;

	public static final int  	kCreateNameOnServer  	= 1668441441;
	public static final int  	kIsNameOnServer  		= 1769164365;

	public static final int  	kGetNotificationSummary	= 1853117293;
	public static final int  	kGetPermissionSummary	= 1886212973;
	public static final int  	kGetEventSummary		= 1702253421;
	public static final int  	kGetContactSummary		= 1668567917;
	public static final int  	kGetCustomFieldSummary	= 1668633453;
	public static final int  	kGetCategorySummary		= 1667322733;
	public static final int  	kGetLabelSummary		= 1818317677;
	public static final int  	kGetKeywordSummary		= 1803113325;
	public static final int  	kGetNamesSummary		= 1852658541;

	public static final int  	kAECreateElement		= 1668441452;

	public static final int  	kCheckForConflict  		= 1667787590;
	public static final int  	kLockUnlock  			= 1819239275;
	public static final int  	kGetAlarmSummary		= 1634489197;

	public static final int  	kTransferContacts		= 1953653614;

	public static final int  	kHeartbeat				= 1752457844;
	/**
	 * This is the only negative command code. Code that compares or masks command codes must
	 * handle the sign.
	 */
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
	 * Numbering for the BB protocol, which is separate from the four-character codes. kBBAck and
	 * kBBNack reuse the values 1 and 0 and are only meaningful in an ack/nack message.
	 */
	public static final int 	kBBConnect				= 1;
	public static final int 	kBBUploadEvents			= 2;
	public static final int 	kBBDownloadEvents		= 3;
	public static final int 	kBBAckNack				= 90;
	public static final int 	kBBDisconnect			= 99;

	public static final int 	kBBAck					= 1;
	public static final int 	kBBNack					= 0;

	public static final int 	kBBItemAdded			= 0;
	public static final int 	kBBItemUpdated			= 1;
	public static final int 	kBBItemDeleted			= 2;

	public static final int 	kMessageReplyType		= 1919970425;
	public static final int 	kMessageErrorReplyType	= 1701999218;
	public static final int 	kMessageACKType			= 0;
	public static final int 	kMessageACKVersion		= 1;
	/**
	 * Each message type has a matching version. A change to a message layout should bump its
	 * version, not its type.
	 */
	public static final int 	kMessageLoginType		= 1;	public static final int 	kMessageLoginVersion	= 1;
	public static final int 	kMessageUpdateType		= 2;	public static final int 	kMessageUpdateVersion	= 1;
	public static final int 	kMessageEventsType		= 3;	public static final int 	kMessageEventsVersion	= 1;
	public static final int 	kMessageShutdownType	= 99;	public static final int 	kMessageShutdownVersion	= 1;

	public static final int 	kInvalidMessage			= 1;
	public static final int 	kInvalidAccessCode		= 2;

	/**
	 * Protocol versions for the main, OEM and BB client links. They are kept private, so clients
	 * learn them only through the server.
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
	 * User counts are refreshed only every kUserCountRefreshRate passes, which keeps the recount
	 * off the hot path.
	 */
	public static final int     kUserCountRefreshRate   = 8;
	/**
	 * A cap of 99999 stands for no limit. Comparisons against these caps must treat that value as
	 * unlimited rather than as a real count.
	 */
	public static final int		kUnlimitedOSUsers		= 99999;
	public static final int		kUnlimitedBBUsers		= 99999;
	
	private boolean fShutdownHooksActive = false;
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

	public Object fSignal = null;
	public Object fLogLock = null;

	public String fAppName = "Office Tracker";
	public String fHomepage = "http://www.vendor.example";
	public String fSupportPh = "555-010-0100";
	public int  fRequestPort = 0;
	public boolean fAllowDemo = true;
	
	private static OTPLogger fLogger;

	private boolean fDone = false;

	/**
	 * Message IDs start at 100 and increase from there, so the low numbers are never issued.
	 */
	private int fNextMessageID = 100;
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
	private int fLastRegCheck = 0;
	/**
	 * fMaxUsers starts high and is expected to be lowered once registration is checked.
	 */
	private int fMaxUsers = 32000;	private int fNextUserCountRefresh = 0;
	private int fMaxOSUsers = kUnlimitedOSUsers;
	private int fMaxBBUsers = kUnlimitedBBUsers;
	private String fMessage = "None";
	private String m_regcode = "";
	private TimeZone m_serverTimezone = null;

	private boolean bSocketAccepting = true;
	private boolean m_bPalmSyncActive = true;
	private boolean m_bWebClientActive = true;
	private boolean m_bWebViewerActive = true;
	private boolean m_bContactsActive = true;
	private boolean m_bSSLActive = false;
    private boolean m_bExternalAccessActive = false;
	private boolean m_bNoAnnualFee = false;
	private boolean m_bOnlineSchedulingActive = true;
	private boolean m_bBBSyncActive = true;

	private Properties fServerProperties;
	private boolean fSettingsDirty = false;

	/**
	 * Vectors are synchronized per call only. Iterating over them while other threads add or
	 * remove users still needs an outer lock.
	 */
	private Vector<OTPConnectedUser> fConnectedUsers = null;
	private Vector<BBConnectedUser> fConnectedBBUsers = null;

	private Vector<OTPLock> m_lockedContacts = null;

	private WebExportSettings fWebExportSettings = null;

	private BackupSettings fBackupSettings = null;
	private PalmSyncSettings m_palmSyncSettings = null;
	private SSLSettings m_sslSettings = null;

	private String fNamesMenu = null;
	private String fExportMenu = null;
	private String m_CalendarButtonBarMenu = null;

	private OTPBBListener fBBListener = null;
	private ServerSocket m_BBSocket = null;
	private com.syncbuilder.sync.ServerSocket m_PalmSocket = null;
	private OTPPalmSyncListener fPalmSyncListener = null;
	private OTPExternalAccessServer m_otpExternalDBAccess = null;

	private boolean m_bDemo = false;	private boolean m_bDemoExtra = false;	private boolean m_bDBOpen = false;
	/**
	 * Entry point. The first two arguments are handed on to the Jigsaw ServerHandlerManager, and
	 * an optional third argument of "-oem" marks this run as the OEM version. With fewer than two
	 * arguments, args[1] throws ArrayIndexOutOfBoundsException, which the catch below only prints,
	 * so the process starts nothing.
	 */
	public static void main(String args[])
	{
		try
		{
			// Drops any instance left from an earlier call in the same JVM, so StartOTPServer sees
			// no running server and builds a fresh one.
			if(fgOTPServer != null)
			{
				fgOTPServer = null;
			}
			// Only args[0] and args[1] reach Jigsaw. "-oem" and anything after it are never passed
			// on, so Jigsaw never sees the OEM flag.
			String miniargs[] = new String[2];
			miniargs[0] = args[0];
			miniargs[1] = args[1];
            // The flag must be set before ServerHandlerManager.main runs, because that call starts
            // the server that later reads m_bOEMVersion.
            if(args.length > 2 && args[2].equals("-oem"))
            {
                m_bOEMVersion = true;
            }
            
			// Hands control to Jigsaw, which is expected to call StartOTPServer with its httpd
			// instance.
			ServerHandlerManager.main(miniargs);
			yield();
		}
		catch (Exception e)
		{
			System.out.println("Exception: " + e);
		}
	}

	/**
	 * Builds and starts the singleton only when ServerRunning reports false, so a repeated call
	 * while a server is up does nothing.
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
	 * Seeds every known setting with a default, so lookups on a missing key still return a usable
	 * value. The defaults are listen port 4300, BB listen port 50000, serial number "demo" and an
	 * embedded HSQLDB file database.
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
		// A new properties set records the current schema version, so a fresh install starts at
		// kCurrentDatabaseVersion.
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

		// Default settings objects exist before any saved settings are loaded, so code that reads
		// them never sees null.
		m_palmSyncSettings = new PalmSyncSettings(7, 30);
		fWebExportSettings = new WebExportSettings(12, 12, 0, "", "");
		fBackupSettings = new BackupSettings(0, 24, "");
		m_sslSettings = new SSLSettings(false, false, "", "", "", "", "", "", "");

		// These System.setProperty calls change JAXP factory lookup for the whole JVM, including
		// the Jigsaw code in the same process, not just this class. They must run before the first
		// factory is created, because a factory that was already made keeps its implementation.
		System.setProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.xsltc.trax.SmartTransformerFactoryImpl");
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
		System.setProperty("javax.xml.parsers.SAXParserFactory","org.apache.xerces.jaxp.SAXParserFactoryImpl");
	}

	public Properties GetServerProperties() { return fServerProperties; }

}
