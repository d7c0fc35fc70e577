/*
 * Loads server settings, OEM overrides and OEM labels from property files under the embedded
 * httpd's root directory, tracks connected clients in a shared vector, and routes each client
 * message to a handler chosen by its integer message type. processMessage writes each reply into a
 * memory buffer first; only if something was written does it send a five-int header followed by
 * the buffered bytes to the client socket. GetConnectedUser is the single lookup that
 * NoticeConnection, DropConnection and GetConnectedUserName build on. Settings reads and writes
 * are serialized on fServerProperties, and the user list is serialized on its own vector monitor.
 */
package com.dalbetec.otserver;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.clientsupport.OTPConnectedUser;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.OTPDBAccess;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.settings.BackupSettings;
import com.dalbetec.otserver.settings.PalmSyncSettings;
import com.dalbetec.otserver.settings.SSLSettings;
import com.dalbetec.otserver.settings.WebExportSettings;
import com.dalbetec.otserver.threads.OTPShutdownFull;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSessionManager;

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

/**
 * Server thread that coordinates resources and handles connections from
 * clients.
 */
public class OTPServer extends Thread {

    /**
     * Database layer; the delete, find and summary handlers near the end of the class pass the
     * message straight to it.
     */
    private OTPDBAccess fDBAccess = null;
    /**
     * Embedded httpd whose root directory anchors the settings, license, OEM settings and OEM
     * labels file paths read and written below.
     */
    private httpd fJigsawServer = null;
    /**
     * Sessions of web clients; may be null, which DeactivateSockets checks before clearing them.
     */
    private ClientSessionManager fWebClientManager = null;
    public String fAppName = "Office Tracker";
    public String fHomepage = "http://www.product-home.example";
    public String fSupportPh = "555-010-0199";
    /**
     * Stays 0 if the OEM settings file is missing, but becomes 8602 when the file exists without a
     * "port" key.
     */
    public int fRequestPort = 0;
    public boolean fAllowDemo = true;
    private String fOEMAccessCode = "OEMACC81";
    /**
     * First reply id handed out is 100; GetNextMessageID increments it under the object lock.
     */
    private int fNextMessageID = 100;
    private int fNextUserCountRefresh = 0;
    /**
     * Read and written only through synchronized methods, so AcceptClients sees the latest
     * Activate or Deactivate call.
     */
    private boolean bSocketAccepting = true;
    /**
     * Used both as the settings store and as the lock for ReadSettings and WriteSettings, so it
     * must be non-null before either runs.
     */
    private Properties fServerProperties;
    /**
     * Cleared by WriteSettings whether or not the write succeeded.
     */
    private boolean fSettingsDirty = false;
    /**
     * Guarded by its own monitor; each method that walks or changes the list synchronizes on it.
     */
    private Vector<OTPConnectedUser> fConnectedUsers = null;
    
    /**
     * These settings objects are built by ReadSettings in the order palm sync, web export, backup,
     * SSL; a parse failure leaves the later ones at their previous value.
     */
    private WebExportSettings fWebExportSettings = null;
    private BackupSettings fBackupSettings = null;
    private PalmSyncSettings m_palmSyncSettings = null;
    private SSLSettings m_sslSettings = null;
    private boolean m_bDemoExtra = false;

    /**
     * Compares the stored database version against 12, so a saved version of 11 reports a change
     * and 12 or higher does not.
     */
    public boolean DatabaseVersionChanged() {
        int saveddbversion = GetOldDatabaseVersion();
        if (saveddbversion < 12) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Read the server settings from file
     *
     */
    private void ReadSettings() {
        // Holding the properties lock keeps WriteSettings from storing a half-loaded property set.
        synchronized (fServerProperties) {
            Log("Reading OTPSettings", 0);
            try {
                // Relative to the httpd root; a missing file raises an IOException, which skips
                // everything after this step, including the license file and settings objects.
                File inf = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/OTPSettings");
                FileInputStream instream = new FileInputStream(inf);
                fServerProperties.load(instream);
                Log("Read settings from: " + inf.toString(), 0);
                instream.close();

            // Read in the binary license code file if it exists
            //
                inf = new File(fJigsawServer.getRootDirectory(), "keystore/.otpl.bin");
                // The license file is optional; when absent, regcode keeps whatever value the
                // settings file gave it.
                if (inf.exists()) {
                    instream = new FileInputStream(inf);
                    byte[] codeBytes = new byte[11];
                    // A single read fills at most the 11-byte array; regcode is overwritten only
                    // when at least one byte came back.
                    int nCount = instream.read(codeBytes);
                    instream.close();
                    if (nCount > 0) {
                        String licenseCode = new String(codeBytes);
                        fServerProperties.setProperty("regcode", licenseCode);
                    }
                }

                // Runs after regcode may have been replaced from the license file, so
                // GetDemoExtended sees the value from that file.
                m_bDemoExtra = GetDemoExtended();

                // Integer.parseInt throws NumberFormatException for a missing key (null) or
                // non-numeric text; the generic catch below logs it and the remaining settings
                // objects are not rebuilt.
                int palmSyncBack = Integer.parseInt(fServerProperties.getProperty("palmsyncback"));
                int palmSyncForward = Integer.parseInt(fServerProperties.getProperty("palmsyncforward"));
                m_palmSyncSettings = new PalmSyncSettings(palmSyncBack, palmSyncForward);

                int exportback = Integer.parseInt(fServerProperties.getProperty("webexpback"));
                int exportforward = Integer.parseInt(fServerProperties.getProperty("webexpforward"));
                int webexpintv = Integer.parseInt(fServerProperties.getProperty("webexpinterval"));
                fWebExportSettings = new WebExportSettings(exportback, exportforward, webexpintv,
                                                        fServerProperties.getProperty("web_export_directory"),
                                                        fServerProperties.getProperty("web_buttonbar_directory"));

                int backupStartHour = Integer.parseInt(fServerProperties.getProperty("backupstart"));
                int backupInterval = Integer.parseInt(fServerProperties.getProperty("backupinterval"));
                String backupDirectory = fServerProperties.getProperty("backupdirectory");
                fBackupSettings = new BackupSettings(backupStartHour, backupInterval, backupDirectory);

                // Boolean.valueOf treats a missing or unrecognized value as false, so absent SSL
                // flags never raise an error.
                boolean bKeystore = Boolean.valueOf(fServerProperties.getProperty("sslkeystore")).booleanValue();
                boolean bActive = Boolean.valueOf(fServerProperties.getProperty("sslactive")).booleanValue();
                String sitename = fServerProperties.getProperty("sslsitename");
                String companyname = fServerProperties.getProperty("sslcompany");
                String unitname = fServerProperties.getProperty("sslorgunit");
                String city = fServerProperties.getProperty("sslcity");
                String state = fServerProperties.getProperty("sslstate");
                String country = fServerProperties.getProperty("sslcountry");
                String password = fServerProperties.getProperty("sslpassword");
                m_sslSettings = new SSLSettings(bKeystore, bActive, sitename,
                                        companyname, unitname, city, state, country, password);

            } catch (IOException e) {
                // Logged at level 2; no exception leaves this method, so callers cannot tell a
                // failed read from a successful one.
                Log("Error reading settings: " + e, 2);
            } catch (Exception e) {
                Log("Exception: " + e, 2);
            }
        }
    }

    /**
     * Write the server settings to file
     *
     */
    public void WriteSettings() {
        // Same lock as ReadSettings so a store never interleaves with a load.
        synchronized (fServerProperties) {
            try {
                File inf = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/OTPSettings");
                FileOutputStream outstream = new FileOutputStream(inf);
                // Properties.store writes this text as a comment line at the top of the file.
                String header = fAppName + " Server " + "9.1";
                // Replaces the whole file with the current properties, so every key set since the
                // last read is persisted together.
                fServerProperties.store(outstream, header);
                Log("Saved settings to: " + inf.toString(), 0);
                outstream.close();

            // Write the binary license code file
                inf = new File(fJigsawServer.getRootDirectory(), "keystore/.otpl.bin");
                outstream = new FileOutputStream(inf);
                String code = GetAnnualCode();
                outstream.write(code.getBytes());
                outstream.close();
            } catch (IOException e) {
                Log("Error writing settings: " + e, 2);
            } catch (Exception e) {
                Log("Exception: " + e, 2);
            }
            // Outside the try, so the dirty flag clears even after a failed write.
            fSettingsDirty = false;
        }
    }

    /**
     * Read the oem specific settings
     *
     */
    private void ReadOEMSettings() {
        // Each key falls back to a default when absent, but a missing file skips every assignment
        // and the fields keep their initial values.
        try {
            File inf = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/OEMSettings");
            FileInputStream instream = new FileInputStream(inf);
            Properties oemProperties = new Properties();
            oemProperties.load(instream);
            System.out.println("Read oem settings from: " + inf.toString());
            instream.close();
            fHomepage = oemProperties.getProperty("homepage", "www.product-home.example");
            fSupportPh = oemProperties.getProperty("supportphone", "555-010-0199");
            // A non-numeric port throws here and jumps to the generic catch, leaving demo and
            // access code at their prior values because assignments stop at this line.
            fRequestPort = Integer.parseInt(oemProperties.getProperty("port", "8602"));
            fAllowDemo = Boolean.parseBoolean(oemProperties.getProperty("demo", "true"));
            fOEMAccessCode = oemProperties.getProperty("accesscode", "OEMACC81");
        } catch (IOException ioe) {
            System.out.println("OEMSettings file not found, using defaults.");
        } catch (Exception e) {
            System.out.println("Exception: " + e);
        }
    }

    /**
     * Read the oem specific labels and commit them to the database
     *
     */
    private boolean ReadOEMLabels() {
        // Labels are read as label1, label2, … with an optional labelNcolor key; each one found
        // becomes a non-editable label committed to the database.
        try {
            File inf = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/OEMLabels");
            FileInputStream instream = new FileInputStream(inf);
            Properties oemProperties = new Properties();
            oemProperties.load(instream);
            System.out.println("Read oem settings from: " + inf.toString());
            instream.close();
            // Bounded by the total number of keys; with two labels and their colors (four keys)
            // count runs 1 to 3 and breaks when label3 is absent.
            for (int count = 1; count < oemProperties.size(); count++) {
                String labelname = oemProperties.getProperty("label" + Integer.toString(count));
                if (labelname == null) {
                    break;
                }
                // May be null when the label has no color key; the null is passed to OTPLabel
                // unchanged.
                String rgbcolor = oemProperties.getProperty("label" + Integer.toString(count) + "color");
                OTPLabel label = new OTPLabel(labelname, rgbcolor);
                label.SetEditable(false);
                label.CommitToDB();
            }
            // True only when the file was read and the loop finished; a missing file or any other
            // exception gives false.
            return true;
        } catch (IOException ioe) {
            System.out.println("OEMSettings file not found, using defaults.");
        } catch (Exception e) {
            System.out.println("Exception: " + e);
            return false;
        }
        return false;
    }

    /**
     * Accept sockets?
     *
     */
    public synchronized boolean AcceptClients() {
        // Synchronized with the activate and deactivate methods so a caller gets a consistent
        // flag.
        return bSocketAccepting;
    }

    /**
     * Turn socket accepting off
     *
     */
    public synchronized void DeactivateSockets() {
        // Deactivating also drops web client sessions; ActivateSockets does not restore them.
        bSocketAccepting = false;
        if (fWebClientManager != null) {
            fWebClientManager.ClearSessions();
        }
    }

    /**
     * Turn socket accepting on
     *
     */
    public synchronized void ActivateSockets() {
        bSocketAccepting = true;
    }

    /**
     * Get the next interval at which the console should refresh the user count
     *
     */
    public synchronized int GetNextUserCountRefresh() {
        // Paired with SetNextUserCountRefresh under the same object lock.
        return fNextUserCountRefresh;
    }

    /**
     * Set the next interval at which the console should refresh the user count
     *
     */
    public synchronized void SetNextUserCountRefresh(int nNewRefreshTime) {
        fNextUserCountRefresh = nNewRefreshTime;
    }

// This method parses through the list of OTPConnectedUser objects
// and disconnects those that haven't been talking to us for at least
// 15 minutes, releasing their locks.
    public void DropInactiveConnections() {
        // Users are disconnected and their locks released, but the entries stay in the list until
        // ClearInactiveConnections removes ones whose Connected() is false.
        synchronized (fConnectedUsers) {

        // Note the drop off time (15 minutes ago)
        //
            Calendar droppofftime = Calendar.getInstance();
            // Cutoff is now minus 15 minutes; run at 10:30, a user last heard from at 10:14 is
            // dropped and one at 10:16 is kept.
            droppofftime.add(Calendar.MINUTE, -15);
        // Now enumerate through the list of OTPConnectedUser objects
        //

            Enumeration<OTPConnectedUser> e = fConnectedUsers.elements();
            // Done() ends the scan early, so during shutdown some stale users may be left
            // untouched.
            while (e.hasMoreElements() && !Done()) {
                OTPConnectedUser user = e.nextElement();
                if (user.GetLastContact().before(droppofftime.getTime())) {
                    user.Disconnect();
                    RemoveLocks(user);
                }
            }
        }
    }

    /**
     * Clear all user connections that are no longer connected
     *
     */
    public void ClearInactiveConnections() {
        synchronized (fConnectedUsers) {
            Enumeration<OTPConnectedUser> e = fConnectedUsers.elements();
            while (e.hasMoreElements() && !Done()) {
                OTPConnectedUser user = e.nextElement();
                // Only entries reporting not connected are removed; a user dropped by
                // DropInactiveConnections or DropConnection is removed here on a later pass.
                if (!user.Connected()) {
                    fConnectedUsers.removeElement(user);
                }
            }
        }
    }

    /**
     * Clear all user connections
     *
     */
    public void ClearConnections() {
        synchronized (fConnectedUsers) {
            // Empties the list without calling Disconnect or RemoveLocks on any user.
            fConnectedUsers.removeAllElements();
        }
    }

    /**
     * Get the OTPConnectedUser object corresponding to this unique id
     *
     */
    public OTPConnectedUser GetConnectedUser(String uid) {
        // Linear scan returning the first user whose id equals uid; null when nothing matches or
        // Done() stops the scan. uid must be non-null because equals is called on it.
        OTPConnectedUser foundUser = null;
        synchronized (fConnectedUsers) {
            Enumeration<OTPConnectedUser> e = fConnectedUsers.elements();
            while (e.hasMoreElements() && !Done()) {
                OTPConnectedUser user = e.nextElement();
                if (uid.equals(user.GetUserID())) {
                    foundUser = user;
                    break;
                }
            }
            return foundUser;
        }
    }

    /**
     * Keep track of new and existing user connections
     *
     */
    public OTPConnectedUser NoticeConnection(String clientIP, String uid) {
        OTPConnectedUser foundUser = null;
        // A known uid only refreshes its contact time; it never counts against the available-user
        // limit.
        foundUser = GetConnectedUser(uid);
        if (foundUser != null) {
            foundUser.Contact();
        } else if (!Done() && (GetAvailUsers() > 0)) {
            if (uid.length() == 0) {
                // An empty uid is replaced by the current time in milliseconds as a decimal
                // string, giving the new user a unique-looking id.
                uid = Long.toString(System.currentTimeMillis());
            }
            foundUser = new OTPConnectedUser(clientIP, uid);
            synchronized (fConnectedUsers) {
                fConnectedUsers.addElement(foundUser);
            }
        }
        return foundUser;
    }

    /**
     * Drop a single connection
     *
     */
    public void DropConnection(String uid) {
        // Disconnects and releases locks but leaves the entry in the list for
        // ClearInactiveConnections.
        OTPConnectedUser user = GetConnectedUser(uid);
        if (user != null) {
            user.Disconnect();
            RemoveLocks(user);
        }
    }

    /**
     * Get the user name associated with a user id
     *
     */
    public String GetConnectedUserName(String uid) {
        // Returns an empty string rather than null when the uid is not connected.
        String name = "";
        OTPConnectedUser user = GetConnectedUser(uid);
        if (user != null) {
            name = user.GetLastIdentity();
        }
        return name;
    }

    /**
     * Builds the message from the socket's input stream; the catches rethrow each exception
     * unchanged, so timeouts and protocol errors reach the caller as thrown.
     */
    public OTPMessage getMessage(Socket client, boolean bOEM)
            throws IOException, ProtocolException, SocketTimeoutException {
        DataInputStream inbound = null;
        OTPMessage message = null;
        try {
            inbound = new DataInputStream(client.getInputStream());
            message = new OTPMessage(inbound, client, bOEM);
        } catch (SocketTimeoutException ste) {
            throw ste;
        } catch (java.net.ProtocolException pe) {
            throw pe;
        } catch (IOException ioe) {
            throw ioe;
        }
        return message;
    }

    /**
     * Post-increment returns the current value then advances it: the first call gives 100, the
     * next 101; synchronization keeps two threads from getting the same id.
     */
    public synchronized int GetNextMessageID() {
        return fNextMessageID++;
    }

    /**
     * Messages from clients come in here
     *
     */
    public boolean processMessage(OTPMessage message, boolean bClientAccepted) {

        // Returns whether the caller should keep the client socket open.
        DataOutputStream outbound = null;
        boolean bShutdown = false;
        boolean bKeepSocketOpen = true;

        try {
            // Create a temp output stream to hold the output message
            ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
            // Buffering the reply lets the header carry the reply length before any byte reaches
            // the socket.
            DataOutputStream outStream = new DataOutputStream(tempBuffer);
            message.SetOutStream(outStream);

            // A refused client gets only an error code: 4000 when accepting but shutting down,
            // 3000 when accepting but out of slots, and with accepting off 1000 for a demo, 5000
            // for an expired annual code, otherwise 2000.
            if (!bClientAccepted) {
                if (AcceptClients()) {
                    // server is shutting down, return error 4000
                    if (Done()) {
                        message.writeInt(4000);
                    }
                    // maybe just out of connections
                    else {
                        message.writeInt(3000);
                    }
                }
                else if (WasDemo()) {
                    // demo user, return error: 1000 (Demo user)
                    message.writeInt(1000);
                }
                // Annual code is expired, return error code 5000
                else if (AnnualExpired()) {
                    message.writeInt(5000);
                } else {
                    // standard user, return error: 2000
                    message.writeInt(2000);
                }

            } else {
                switch (message.GetMessageType()) {
                    // Reads the client's version and echoes it back followed by 1.
                    case 1752457844: {
                        int version = message.readInt();
                        message.writeInt(version);
                        message.writeInt(1);
                        break;
                    }

                    // -268435457 is the shutdown message type
                    case -268435457: {
                		// The version is read before shutdown starts and echoed after it, so the
                		// client still gets a reply.
                		int version = message.readInt();
                        Log("Shutdown message received, shutting down.", 0);
                        // Send a shutdown notification email here
                        if (GetServer().GetDBAccess().GetSendEmailUpdates()) {
                            try {
                                GetServer().GetMailer().SendEMail(GetServer().GetDBAccess().GetSMTPEmail(),
                                                                GetServer().GetDBAccess().GetSendToEmail(),
                                                                 GetServer().fAppName + " Admin Notification",
                                                                 "Your " + GetServer().fAppName + " Server has been shut down.", false);
                            } catch (Exception e) {
                                OTPUtils.Log("Error sending email update: " + e.getMessage(), 12);
                                GetServer().SetMsg("Error sending email update: " + e.getMessage());
                            }
                        }
                        // Close the databases and shut down
                        bShutdown = true;
                        ShutDown();
                		message.writeInt (version);	/* echo the version */
                		message.writeInt (1);		/* operation completed */
                        break;
                    }

                    case 1232490352:
                        DoClientJustConnected(message);
                        break;

                    case 1232487276:
                        DoClientJustDisconnected(message);
                        break;

                    case 1936028772:
                        DoSetData(message);
                        break;

                    case 1734702180:
                        // The only handler whose result decides whether the socket stays open.
                        bKeepSocketOpen = DoGetData(message);
                        break;

                    case 1819239275:
                        DoLockUnlock(message);
                        break;

                    case 1668441452:
                        DoCreateElement(message);
                        break;

                    case 1667787590:
                        DoCheckForConflicts(message);
                        break;

                    case 1769164365:
                        DoIsNameOnServer(message);
                        break;

                    case 1668441441:
                        DoCreateNameOnServer(message);
                        break;

                    case 1853117293:
                        DoGetNotificationSummary(message);
                        break;

                    // Both message types are handled as a delete.
                    case 1668641824:
                    case 1684368495:
                        DoDelete(message);
                        break;

                    case 1181635693:
                        DoFindOpenTime(message);
                        break;

                    case 1181639749:
                        DoFindEvents(message);
                        break;

                    case 1702253421:
                        DoGetEventSummary(message);
                        break;

                    case 1886212973:
                        DoGetPermissionSummary(message);
                        break;

                    case 1668567917:
                        DoGetContactSummary(message);
                        break;

                    case 1667322733:
                        DoGetCategorySummary(message);
                        break;

                    case 1818317677:
                        DoGetLabelSummary(message);
                        break;

                    case 1803113325:
                        DoGetKeywordSummary(message);
                        break;

                    case 1668633453:
                        DoGetCustomFieldSummary(message);
                        break;

                    case 1852658541:
                        DoGetNamesSummary(message);
                        break;

                    case 1634489197:
                        DoGetAlarmSummary(message);
                        break;

                    // Unknown types write nothing, so the empty-buffer branch below logs the type
                    // and dumps the message instead of replying.
                    default:
                        break;
                }
            }

            // here write -rsp stuff
            //
            outStream.flush();
            // Nothing is sent when no handler wrote output; the client then gets no reply at all.
            if (tempBuffer.size() > 0) {
                outbound = new DataOutputStream(message.GetSocket().getOutputStream());
                message.SetOutStream(outbound);
                // Header: marker 9, total length, reply type, a new server id and the request's
                // id; the +20 covers the five header ints if each is four bytes as with
                // DataOutputStream.
                message.writeInt(9);
                message.writeInt(tempBuffer.size() + 20);
                // Error reply for clients that were not accepted
                if (!bClientAccepted) {
                    // Refused clients get a distinct reply type so they can read the buffered
                    // error code.
                    message.writeInt(1701999218);
                } else {
                    message.writeInt(1919970425);
                }
                message.writeInt(GetNextMessageID());
                message.writeInt(message.GetMessageID());
                outbound.write(tempBuffer.toByteArray(), 0, tempBuffer.size());
                outbound.flush();
            } else {
                Log("Server could not respond to message type " + message.GetMessageType() + " from " + message.GetSocket().getInetAddress().getHostAddress(), 2);
                message.DumpMsg();
            }
            // These two message types and a shutdown always close the socket, whatever the handler
            // returned.
            if ((message.GetMessageType() == 1769164365)
                    || (message.GetMessageType() == 1232487276)
                    || bShutdown) {
                bKeepSocketOpen = false;
            }
            // Wait before letting a closing client go
            if (!bKeepSocketOpen && !bShutdown && !Done()) {
                long startTime = System.currentTimeMillis();
                long kDelayTime = 10000;
                while ((System.currentTimeMillis() - startTime) < kDelayTime) {
                    yield();
                }
            }
        } catch (ProtocolException pe) {
            // Protocol errors close the socket without logging, unlike the other exception
            // branches.
            bKeepSocketOpen = false;
        } catch (IOException ioe) {
            Log("IOException while processMessage sending -rsp: " + ioe, 2);
            bKeepSocketOpen = false;
        } catch (Exception e) {
            Log("Exception while processing processMessage -rsp: " + e, 2);
            bKeepSocketOpen = false;
        } finally {
            // Runs even after an exception, so a received shutdown message still starts the
            // shutdown thread.
            if (bShutdown) {
                System.out.println("Spawning shutdown thread");
                OTPShutdownFull shutdownThread = new OTPShutdownFull();
                shutdownThread.start();
            }
        }
        return bKeepSocketOpen;
    }

    /**
     * Delete an element
     *
     */
    private void DoDelete(OTPMessage message) throws ProtocolException {
        // The database layer writes the reply into the message; an IOException is logged and
        // swallowed, while ProtocolException reaches processMessage, which closes the socket.
        try {
            fDBAccess.DoDelete(message);
        } catch (IOException ioe) {
            Log("IOException while processing Delete -rsp: " + ioe, 2);
        }
    }

    /**
     * Find events
     *
     */
    private void DoFindEvents(OTPMessage message) throws ProtocolException {
        try {
            // Whatever the handler wrote before an IOException stays in the buffer, so
            // processMessage still sends that partial reply if it is non-empty.
            fDBAccess.DoFindEvents(message);
        } catch (IOException ioe) {
            Log("IOException while processing FindEvents -rsp: " + ioe, 2);
        }
    }

    /**
     * Get the summary of an event
     *
     */
    private void DoGetEventSummary(OTPMessage message) throws ProtocolException {
        try {
            // Same delegation as DoDelete: IOException logged at level 2, ProtocolException passed
            // up.
            fDBAccess.DoGetEventSummary(message);
        } catch (IOException ioe) {
            Log("IOException while processing GetEventSummary -rsp: " + ioe, 2);
        }
    }
    
    /**
     * Get the summary of permissions
     *
     */
    private void DoGetPermissionSummary(OTPMessage message) throws ProtocolException {
        try {
            // Output goes to the temporary buffer set by processMessage, not directly to the
            // socket.
            fDBAccess.DoGetPermissionSummary(message);
        } catch (IOException ioe) {
            Log("IOException while processing GetPermissionSummary -rsp: " + ioe, 2);
        }
    }

    /**
     * Get the summary of a contact
     *
     */
    private void DoGetContactSummary(OTPMessage message) throws ProtocolException {
        try {
            // A logged IOException with nothing written leads processMessage to log the message
            // type and send no reply.
            fDBAccess.DoGetContactSummary(message);
        } catch (IOException ioe) {
            Log("IOException while processing GetContactSummary -rsp: " + ioe, 2);
        }
    }

    /**
     * Get the summary of a custom field
     *
     */
    private void DoGetCustomFieldSummary(OTPMessage message) throws ProtocolException {
        try {
            // Same delegation pattern; the method itself writes nothing to the message.
            fDBAccess.DoGetCustomFieldSummary(message);
        } catch (IOException ioe) {
            Log("IOException while processing GetCustomFieldSummary -rsp: " + ioe, 2);
        }
    }

    /**
     * Get the summary of a category
     *
     */
    private void DoGetCategorySummary(OTPMessage message) throws ProtocolException {
        try {
            fDBAccess.DoGetCategorySummary(message);
        } catch (IOException ioe) {
            Log("IOException while processing GetCategorySummary -rsp: " + ioe, 2);
        }
    }

    /**
     * Get the summary of a label
     *
     */
    private void DoGetLabelSummary(OTPMessage message) throws ProtocolException {
        try {
            fDBAccess.DoGetLabelSummary(message);
        } catch (IOException ioe) {
            Log("IOException while processing GetLabelSummary -rsp: " + ioe, 2);
        }
    }

    /**
     * Get the summary of a keyword
     *
     */
    private void DoGetKeywordSummary(OTPMessage message) throws ProtocolException {
        try {
            fDBAccess.DoGetKeywordSummary(message);
        } catch (IOException ioe) {
            Log("IOException while processing GetKeywordSummary -rsp: " + ioe, 2);
        }
    }

    /**
     * Get a summary of alarms on the server
     *
     */
    private void DoGetAlarmSummary(OTPMessage message) throws ProtocolException {
        try {
            // Same delegation pattern as the other summary handlers above.
            fDBAccess.DoGetAlarmSummary(message);
        } catch (IOException ioe) {
            Log("IOException while processing GetAlarmSummary -rsp: " + ioe, 2);
        }
    }

    /**
     * Get a summary of user names on the server
     *
     */
    private void DoGetNamesSummary(OTPMessage message) throws ProtocolException {
        try {
            // Same delegation pattern; only the database layer reads the request body.
            fDBAccess.DoGetNamesSummary(message);
        } catch (IOException ioe) {
            Log("IOException while processing GetNamesSummary -rsp: " + ioe, 2);
        }
    }

    /**
     * Respond to a client disconnect message
     *
     */
    private void DoClientJustDisconnected(OTPMessage message) throws ProtocolException {
        try {
        // Until we error check this, it should just return a SUCCESS

            Log("Client disconnected from " + message.GetSocket().getInetAddress().getHostAddress(), 0);
            // Replies success before dropping the connection; processMessage then closes the
            // socket for this message type.
            message.writeInt(1);
            // The uid looked up is the message's MAC address value, so only a user registered
            // under that same string is disconnected and its locks released.
            DropConnection(message.GetMessageMacAddress());
        } catch (IOException ioe) {
            Log("IOException while processing ClientJustDisconnected -rsp: " + ioe, 2);
        }
    }

}
