package com.dalbetec.otserver;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.client.OTPConnectedUser;
import com.dalbetec.otserver.client.bbclient.BBClientMessage;
import com.dalbetec.otserver.client.bbclient.BBConnectedUser;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.settings.SSLSettings;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.apptsched.session.OnlineSessionManager;
import com.dalbetec.otserver.web.client.session.ClientSessionManager;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import org.w3c.jigsaw.http.httpd;
import org.w3c.tools.resources.ProtocolException;

public class OTPServer extends Thread {

        private httpd fJigsawServer = null;
        private ClientSessionManager fWebClientManager = null;
        private OnlineSessionManager fOnlineSchedManager = null;

        public String fAppName = "Office Tracker";
        public String fHomepage = "http://www.otvendor.example";
        public String fSupportPh = "555-555-0100";
        public int fRequestPort = 0;           //the listening port in OEMSettings
        public boolean fAllowDemo = true;             //demo in OEMSettings
        private int fNextMessageID = 100;
        private int fNextUserCountRefresh = 0;
        private String m_regcode = "";
        private TimeZone m_serverTimezone = null;
        
        private boolean bSocketAccepting = true;

        private Properties fServerProperties;
        private boolean fSettingsDirty = false;
        
        private Vector<OTPConnectedUser> fConnectedUsers = null;
        private Vector<BBConnectedUser>  fConnectedBBUsers = null;
        
        private SSLSettings m_sslSettings = null;

	private boolean m_bDemoExtra = false;
        private boolean m_bDBOpen = false;
        
        public int GetBBListenPort() {
            synchronized (fServerProperties) {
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
                fServerProperties.put("servername", servername);
                fSettingsDirty = true;
            }
        }               
        
        public boolean LogInfo() {
            if (m_bDBOpen && GetOldDatabaseVersion() >= 14)
                return (GetDBAccess().GetLogInfo());
            return true;
        }
        public void LogInfo(boolean bLogIt) {
            GetDBAccess().SetLogInfo(bLogIt);
        }
        
        public boolean LogWarning() {
            if (m_bDBOpen && GetOldDatabaseVersion() >= 14)
                return (GetDBAccess().GetLogWarning());
            return true;
        }
        public void LogWarning(boolean bLogIt) {
            GetDBAccess().SetLogWarning(bLogIt);
        }        
        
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
            synchronized (fServerProperties) {
                fServerProperties.put("shutdownflag", String.valueOf(shutdownflag));
                fSettingsDirty = true;
            }
        }
        
	//returns old database version.
        public int GetOldDatabaseVersion() {
            synchronized (fServerProperties) {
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

            if (saveddbversion < 15) {
                    return true;
            }
            return false;
        }
        
        /*
         * Reads the OTPSettings file, containing persistent server info, from www root directory.
         */
        private void ReadSettings() {
            synchronized (fServerProperties) {
                Log("Reading OTPSettings",0);
                try {
                    //read APPLICATION settings
                    File inf = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/OTPSettings");
                    FileInputStream instream = new FileInputStream(inf);

                    fServerProperties.load(instream);
                    Log("Read settings from: " + inf.toString(),0);
                    instream.close();
                    m_bDemoExtra = GetDemoExtended();
                    
                    //ssl settings
                    boolean bKeystore = Boolean.valueOf(fServerProperties.getProperty("sslkeystore"));
                    boolean bActive = Boolean.valueOf(fServerProperties.getProperty("sslactive"));
                    String sitename = fServerProperties.getProperty("sslsitename");
                    String companyname = fServerProperties.getProperty("sslcompany");
                    String unitname = fServerProperties.getProperty("sslorgunit");
                    String city = fServerProperties.getProperty("sslcity");
                    String state = fServerProperties.getProperty("sslstate");
                    String country = fServerProperties.getProperty("sslcountry");
                    String password = fServerProperties.getProperty("sslpassword");		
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
            File inf = new File(fJigsawServer.getRootDirectory(), "keystore/.otpl.bin");
            if (inf.exists()) {
                try {
                    boolean bOldVersion = false;
                    FileInputStream instream = new FileInputStream(inf);
                    DataInputStream datastream = new DataInputStream(instream);
                    byte[] codeBytes = new byte[15];
                    int nCount = datastream.read(codeBytes);
                    if (nCount > 0) {
                        m_regcode = new String(codeBytes, 0, nCount);
                        if (nCount < 15)
                            bOldVersion = true;
                    }
                    if (!bOldVersion) {
                        // get the timezone
                        int nLen = datastream.readInt();
                        byte[] timezoneBytes = new byte[nLen];
                        nCount = datastream.read(timezoneBytes);
                        if (nCount > 0) {
                            String timezoneID = new String(timezoneBytes);
                            m_serverTimezone = TimeZone.getTimeZone(timezoneID);
                        }
                    }
                    datastream.close();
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
                File inf = new File(fJigsawServer.getRootDirectory(), "keystore/.otpl.bin");
                FileOutputStream outstream = new FileOutputStream(inf);
                DataOutputStream datastream = new DataOutputStream(outstream);
                // save the code
                String code = GetAnnualCode();
                datastream.writeBytes(code);
                // only 15-character codes are followed by the timezone
                if (code.length() == 15) {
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
                        fRequestPort  = Integer.parseInt(oemProperties.getProperty("port","8602"));
                        fAllowDemo = Boolean.parseBoolean(oemProperties.getProperty("demo","true"));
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
                        
                        int nameCount = 1; //start at 1
                        while (nameCount < oemProperties.size()) {
                            String labelname = oemProperties.getProperty("label" + Integer.toString(nameCount));
                            if (labelname == null)
                               break;      
                            String rgbcolor = oemProperties.getProperty("label" + Integer.toString(nameCount) + "color");
                            OTPLabel label = new OTPLabel(labelname, rgbcolor);
                            label.SetEditable(false); //non-editable
                            label.CommitToDB();
                            nameCount++;
                        }
                        return true;
                }
                catch (IOException ioe) {
                        System.out.println("OEMSettings file not found, using defaults.");
                }
                catch (Exception e) {
                        System.out.println("Exception: "  + e);
                }				
                return false;
        }

        public synchronized boolean AcceptClients() {
            return (bSocketAccepting);
        }	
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
        public synchronized int GetNextUserCountRefresh() {
            return fNextUserCountRefresh;
        }        
        public synchronized void SetNextUserCountRefresh(int nNewRefreshTime) {
            fNextUserCountRefresh = nNewRefreshTime;
        }        
        public void DropInactiveConnections() {
            synchronized (fConnectedUsers) {
                //if more than 15 minutes since last contact, drop'm
                Calendar droppofftime = Calendar.getInstance(GetTimeZone());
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
        public void ClearConnections() {
            synchronized (fConnectedUsers) {
                fConnectedUsers.removeAllElements();
            }
            synchronized (fConnectedBBUsers) {
                fConnectedBBUsers.removeAllElements();
            }            
        }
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
        
        public OTPConnectedUser NoticeConnection(String clientIP, String uid) {
            OTPConnectedUser foundUser = null;
            foundUser = GetConnectedUser(uid);
            
            if (foundUser != null) {
                foundUser.Contact();
            }
            else if (!Done() && GetAvailUsers() > 0){
                if (uid.length() == 0)
                    uid = Long.toString(System.currentTimeMillis());
                foundUser = new OTPConnectedUser(clientIP,uid);
                synchronized (fConnectedUsers) {
                    fConnectedUsers.addElement(foundUser);
                }
            }
            return foundUser;
        }
        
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
        
        public void DropConnection(String uid) {
            OTPConnectedUser user = GetConnectedUser(uid);
            if (user != null) {
                user.Disconnect();
                RemoveLocks(user);
            }
        }
        public void DropBBConnection(String uid) {
            BBConnectedUser user = GetConnectedBBUser(uid);
            if (user != null) {
                user.Disconnect();
                user.ClearEventsForBB();
            }
        }
        
        public String GetConnectedUserName(String uid) {
            String name = "";
            
            OTPConnectedUser user = GetConnectedUser(uid);
            if (user != null) {
                name = user.GetLastIdentity();
            }
            return name;
        }
        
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
	
	public synchronized int GetNextMessageID() {
		return fNextMessageID++;
	}
        
        public boolean processBBMessage(BBClientMessage message, BBConnectedUser user, boolean bClientAccepted) {
            DataOutputStream outbound = null;
            boolean bKeepSocketOpen = true;
            
            try {
                ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
                DataOutputStream outStream = new DataOutputStream(tempBuffer);
                //formulate the response into a temporary buffer
                message.SetOutStream(outStream);
                if (bClientAccepted) {
                    //deal with specific message requests *** INNER ***
                    int nRet = 1;
                    switch (message.GetMessageType()) {
                        case 1:  //login request                    
                            nRet = BBLoginCheck(message, user);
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
                                curCalendar.add(Calendar.DAY_OF_MONTH, -daysBack);
                                long startDate = curCalendar.getTimeInMillis();
                                curCalendar.add(Calendar.DAY_OF_MONTH,daysBack+daysFwd);
                                long endDate = curCalendar.getTimeInMillis();
                                user.StoreSyncRange(startDate, endDate);
                                //are these the initial events?
                                boolean bInitial = message.readBoolean();
                                user.InitialSync(bInitial);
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
                                bKeepSocketOpen = false;
                                message.writeInt(nRet);
                            }
                            break;

                        case 2:  //events from blackberry                    
                            nRet = BBEvents(message, user);
                            message.writeInt(90);
                            message.writeInt(nRet);
                            break;

                        case 3:  //ready for events, BlackBerry         
                            //send next "packet" of events to BlackBerry
                            SendBBEvents(message, user);
                            break;
                        case 99:
                            //dropout and response
                            DropBBConnection(user.GetUserID());
                            message.writeInt(90);
				//ready for response
				message.writeInt(1);
                            break;

                        default:
                            //ignore
                            break;
                    }  //MESSAGE SWITCH ***END INNER***
                }
                else {
                    if (AcceptClients()) {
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
                    outbound = new DataOutputStream(message.GetSocket().getOutputStream());
                    message.SetOutStream(outbound);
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
                
                if (message.GetMessageType() == 99) {
                    bKeepSocketOpen = false;
                }

                //wait 10 seconds before the socket is closed
                if (!(bKeepSocketOpen || Done())) {
                    long startTime = System.currentTimeMillis();
                    long kDelayTime = 10000L; // 10 seconds
                    while (System.currentTimeMillis() - startTime < kDelayTime) { 
                        yield();
                    }
                }
            } //try
            catch (IOException ioe) {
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
 
}
