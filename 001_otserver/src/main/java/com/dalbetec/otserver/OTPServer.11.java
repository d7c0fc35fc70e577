package com.dalbetec.otserver;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.threads.OTPExternalAccessServer;
import com.dalbetec.otserver.threads.client.OTPBBListener;
import com.dalbetec.otserver.threads.client.OTPPalmSyncListener;
import com.dalbetec.otserver.utils.OTPUtils;
import com.syncbuilder.sync.NetworkHSSocketImplFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Properties;
import org.w3c.jigsaw.http.httpd;
import org.w3c.tools.resources.ProtocolException;

public class OTPServer extends Thread
{

    private OTPLocalDB      fDBAccess             = null;
    private httpd           fJigsawServer         = null;
    private boolean         m_bPalmSyncActive     = true;
    private boolean         m_bWebClientActive    = true;
    private boolean         m_bWebViewerActive    = true;

    private boolean         m_bContactsActive     = true;

    private boolean         m_bNoAnnualFee        = false;
    private boolean         m_bOnlineSchedulingActive     = true;

    private Properties      fServerProperties;
    private boolean         fSettingsDirty        = false;

    private ServerSocket                                   m_BBSocket            = null;
    private com.syncbuilder.sync.ServerSocket               m_PalmSocket          = null;
    private OTPPalmSyncListener                             fPalmSyncListener     = null;

    private OTPExternalAccessServer m_otpExternalDBAccess = null;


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

    private boolean m_bDemo = false;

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

    private boolean m_bBBSyncActive = true;
    private OTPBBListener fBBListener = null;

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
        }
    }

    private boolean m_bSSLActive = false;

    public synchronized void SetSSLActive(boolean bActive)
    {
        m_bSSLActive = bActive;
    }

    public synchronized boolean SSLActive()
    {
        boolean bActive = m_bSSLActive;
        return bActive;
    }

    private boolean m_bExternalAccessActive = false;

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
                    if (code.equals("CHANGEME") == false)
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
