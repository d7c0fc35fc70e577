/*
 * Serializes the contents of an OTPLocalDB to a DataOutputStream in one of two forms. One is a
 * tab-separated dump of events, written through each event's ExportEventData. The other is a full
 * XML document of server settings followed by ten record sections. The XML path reads
 * m_nDBVersion, which the constructor sets to 15 and SetDBVersion can change before an export; it
 * decides whether the older or current iterators and element readers are used, and which header
 * attributes come from the database rather than fixed defaults. Both exports pull records from
 * database iterators, stop early once the server reports Done, and close each iterator after its
 * loop ends. ExportToXML finishes by closing its writer.
 */
package com.dalbetec.otserver.db.importexport;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.iterators.OTPAlarmIterator;
import com.dalbetec.otserver.db.iterators.OTPCategoryIterator;
import com.dalbetec.otserver.db.iterators.OTPContactIterator;
import com.dalbetec.otserver.db.iterators.OTPCustomFieldIterator;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.iterators.OTPKeywordIterator;
import com.dalbetec.otserver.db.iterators.OTPLabelIterator;
import com.dalbetec.otserver.db.iterators.OTPPermissionSlipIterator;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.iterators.OTPUserMessageIterator;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Keeps only the database handle and the layout version, so an export's behaviour depends on those
 * two values plus the arguments passed in.
 */
public class OTPExportDB
{
    /**
     * Source of every record and setting written by both export methods.
     */
    OTPLocalDB         fDB;
    /**
     * Layout version of the database being read, consulted only by ExportToXML. Below 8 it selects
     * the Old iterators and nextOldElement readers, below 9 it also uses nextOldElement for users,
     * and 8, 11 and 14 are the thresholds between header formats.
     */
    private int        m_nDBVersion;

    /**
     * Stores the database without checking it, so a null argument only shows up when an export
     * first calls into it.
     */
    public OTPExportDB(OTPLocalDB database)
    {
        fDB = database;
        // 15 is at least 14, so unless SetDBVersion lowers it, ExportToXML uses the current
        // iterators and builds every header attribute from the database.
        m_nDBVersion = 15;
    }

    /**
     * Has effect only if called before ExportToXML; ExportWithTabs never reads the version. There
     * is no range check: any value below 8 behaves like the oldest layout and any value of 14 or
     * more like the newest.
     */
    public void SetDBVersion(int nDBVersion)
    {
        m_nDBVersion = nDBVersion;
    }

    /* ***************************************************
     * Exports the requested events, in the requested date range, to a DataOutputStream
     * using Tab separation.
     */
    public void ExportWithTabs(DataOutputStream dos, DateRange withinDates,
                        Vector attendees)
    {
        // The outer try catches failures in opening the iterator or while iterating, logs them and
        // returns normally, so callers never receive an exception from this method.
        try
        {
            OTPEventIterator ee = null;

            // With a range, the iterator is built from the range and attendees, with both flags
            // passed as false. Without one, every event is iterated and attendees is ignored.
            if (withinDates != null)
                ee = fDB.GetOTPEventIterator(withinDates, attendees, false, false);
            else
                ee = fDB.GetOTPEventIterator();

            // The Done flag is polled on every pass, so a server shutdown ends the export after
            // the current event while anything already written stays in dos.
            while (ee.hasMoreElements() && !OTPServer.GetServer().Done())
            {
                // Catching per event lets one bad record be logged and skipped while the loop
                // continues with the next.
                try
                {
                    OTPEvent event = (OTPEvent) ee.nextElement();

                    // Null elements from the iterator are skipped silently.
                    if (event != null)
                    {
                        // In a ranged export, a repeating event is written only if
                        // TimesIntersect(withinDates, false) holds. A non-repeating event is
                        // written as soon as the iterator returns it, and with no range every
                        // non-null event is written.
                        if ((withinDates != null) && (event.DoesRepeat()))
                        {
                            if (event.TimesIntersect(withinDates, false))
                                event.ExportEventData(1L, null, dos);
                        } else
                        {
                            event.ExportEventData(1L, null, dos);
                        }
                    }
                } catch (Exception ex)
                {
                    // Logged and swallowed; iteration resumes with the next element.
                    OTPUtils.Log("Error exporting events: " + ex, 2);
                }
            }

            // Releases the iterator once the loop ends, whether the events ran out or the Done
            // flag stopped it.
            ee.close();
        } catch (Exception e)
        {
            // Logs at the same level as per-event errors and does not rethrow, so whatever was
            // written before the failure stays in dos.
            OTPUtils.Log("Error exporting events: " + e, 2);
        }
    }


    /* -------------------------------------------------------
     * Exports the local database to XML.
     */
    public void ExportToXML(DataOutputStream dos, DateRange withinDates, Vector attendees)
        throws UnsupportedEncodingException, IOException, Exception
    {
        //Have to use UTF-8 encoding here, so we don't lose any
        //language data for foreign-language events
        OutputStreamWriter writer = new OutputStreamWriter(dos, "UTF-8");

        // The declaration and every element after it are concatenated with no whitespace or line
        // breaks between them.
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        // Exactly one of the four branches below assigns this, and each produces a single opening
        // root tag.
        String serverString;

        // The header depends on m_nDBVersion: below 8 it uses fixed defaults only, 8 to 10 adds
        // login and viewer settings, 11 to 13 also adds the email settings, and 14 and up reads
        // everything. For example, version 12 takes the second branch and version 7 the innermost
        // first one. The version attribute is the literal 15 in every branch, whatever the
        // database version.
        if (m_nDBVersion < 11)
        {
            if (m_nDBVersion < 8)
            {
                // Only the license code and time zone come from the running server; every other
                // attribute is a literal. Passwords and the viewer name are empty, and both login
                // flags are written as 1.
                serverString =
                   "<otpserverdata version=\"" +Integer.toString(15) + "\" licensecode=\"" +
                    OTPServer.GetServer().GetAnnualCode() + "\" timezone=\"" +
                    OTPUtils.GetTimezoneID(OTPServer.GetServer().GetTimeZone()) + "\" adminpw=\"\" adminloginreq=\"1\" viewername=\"\" viewerpw=\"\"  viewerloginreq=\"1\"" +
                    " cgiinterpreter=\"\" maxfind=\"250\" maxcontactfind=\"100\" backupstart=\"0\" backupinterval=\"24\"" +
                    " backupdirectory=\"\" lastbackupmsg=\"\" webexportback=\"12\" webexportforward=\"12\" webexportinterval=\"0\"" +
                    " webexportdir=\"\" webbuttonbardir=\"\" palmsyncback=\"7\" palmsyncforward=\"30\" loginfo=\"1\" logwarning=\"1\"" +
                    " logemailinfo=\"2\" logemailwarning=\"1\"" +
                    " smtpmailhost=\"\" otemail=\"\" authreq=\"0\" smtpusername=\"\" smtppw=\"\" sslreq=\"0\" smtpport=\"25\"" +
                    " sendupdates=\"0\" sendalerts=\"0\" sendtoemail=\"\" sendername=\"\" onlineapptschedowner=\"\"" +
                    " onlineapptschedcompany=\"Office Tracker\" onlineapptschedcompanyphone=\"\" onlineapptschedshowlabel=\"0\" onlineapptschedshowkeyword=\"0\"" +
                    " onlineapptschedurl=\"\" onlineapptschedwebsiteurl=\"\" onlineapptscheddefstarthour=\"8\"" +
                    " onlineapptscheddefstophour=\"18\" onlineapptscheddisabled=\"0\" onlineapptschedlabelname=\"Label\"" +
                    " onlineapptschedkeywordname=\"Keyword\" onlineapptschedcutofftime=\"3600\" onlineapptschedcutofftimeunits=\"1\"" +
                    " onlineapptschedlogofile=\"otlogo.gif\" onlineapptschedloginlogofile=\"officetrackerlogo.jpg\"" +
                    " onlineapptschedstartpage=\"0\" onlineapptschedtopbarcolor=\"E1E1E1\" onlineapptschedbackgroundcolor=\"FFFFFF\" onlineapptschedframecolor=\"333399\"" +
                    " onlineapptschedtextfamily=\"Verdana\" onlineapptschedtextcolor=\"000000\" onlineapptschedboldtextfamily=\"Verdana\"" +
                    " onlineapptschedboldtextcolor=\"000000\" onlineapptschedinputtextfamily=\"Verdana\" onlineapptschedinputtextcolor=\"000000\"" +
                    " onlineapptschedbuttontextfamily=\"Verdana\" onlineapptschedbuttontextcolor=\"000000\" onlineapptschedeventtextfamily=\"Verdana\"" +
                    " onlineapptschedtopbarlinktextfamily=\"Verdana\" onlineapptschedtopbarlinktextcolor=\"0000FF\"" +
                    " onlineapptschedeventtextcolor=\"000000\" onlineapptschedlinktextfamily=\"Verdana\" onlineapptschedlinktextcolor=\"0000FF\"" +
                    " onlineapptschedeventlinktextfamily=\"Verdana\" onlineapptschedeventlinktextcolor=\"0000FF\" onlineapptschedeventemailtextfilename=\"\"" +
                    " onlineapptschedreminderemailtextfilename=\"\" onlineapptschedeventchangedemailtextfilename=\"\"" +
                    " onlineapptschedautoreminder=\"0\" onlineapptschedautoremindertime=\"1440\" onlineapptschedautoremindertimeunits=\"2\">";
            } else
            {
                // Admin and viewer passwords pass through OTPUtils.Encrypt, and the viewer name
                // and CGI interpreter through EncodeForHTML. The login flags are written as true
                // or false, unlike the literal 1 of the oldest branch, while the backup, email and
                // scheduling attributes keep their fixed defaults.
                serverString =
                    "<otpserverdata version=\"" +Integer.toString(15) + "\" licensecode=\"" +
                    OTPServer.GetServer().GetAnnualCode() + "\" timezone=\"" +
                    OTPUtils.GetTimezoneID(OTPServer.GetServer().GetTimeZone()) + "\" adminpw=\"" + OTPUtils.Encrypt(fDB.GetPassword()) + "\" adminloginreq=\"" +
                    Boolean.toString(fDB.GetLoginRequired()) + "\" viewername=\"" +
                    OTPUtils.EncodeForHTML(fDB.GetViewerName()) + "\" viewerpw=\"" + OTPUtils.Encrypt(fDB.GetViewerPassword()) + "\" viewerloginreq=\"" +
                    Boolean.toString(fDB.GetViewerLoginRequired()) + "\" cgiinterpreter=\"" + OTPUtils.EncodeForHTML(fDB.GetCGIInterpreter()) + "\" maxfind=\"250\" maxcontactfind=\"100\" backupstart=\"0\" backupinterval=\"24\"" +
                    " backupdirectory=\"\" lastbackupmsg=\"\" webexportback=\"12\" webexportforward=\"12\" webexportinterval=\"0\"" +
                    " webexportdir=\"\" webbuttonbardir=\"\" palmsyncback=\"7\" palmsyncforward=\"30\" loginfo=\"1\" logwarning=\"1\"" +
                    " logemailinfo=\"2\" logemailwarning=\"1\"" +
                    " smtpmailhost=\"\" otemail=\"\" authreq=\"0\" smtpusername=\"\" smtppw=\"\" sslreq=\"0\" smtpport=\"25\"" +
                    " sendupdates=\"0\" sendalerts=\"0\" sendtoemail=\"\" sendername=\"\" onlineapptschedowner=\"\"" +
                    " onlineapptschedcompany=\"Office Tracker\" onlineapptschedcompanyphone=\"\" onlineapptschedshowlabel=\"0\" onlineapptschedshowkeyword=\"0\"" +
                    " onlineapptschedurl=\"\" onlineapptschedwebsiteurl=\"\" onlineapptscheddefstarthour=\"8\"" +
                    " onlineapptscheddefstophour=\"18\" onlineapptscheddisabled=\"0\" onlineapptschedlabelname=\"Label\"" +
                    " onlineapptschedkeywordname=\"Keyword\" onlineapptschedcutofftime=\"3600\" onlineapptschedcutofftimeunits=\"1\"" +
                    " onlineapptschedlogofile=\"otlogo.gif\" onlineapptschedloginlogofile=\"officetrackerlogo.jpg\"" +
                    " onlineapptschedstartpage=\"0\" onlineapptschedtopbarcolor=\"E1E1E1\" onlineapptschedbackgroundcolor=\"FFFFFF\" onlineapptschedframecolor=\"333399\"" +
                    " onlineapptschedtextfamily=\"Verdana\" onlineapptschedtextcolor=\"000000\" onlineapptschedboldtextfamily=\"Verdana\"" +
                    " onlineapptschedboldtextcolor=\"000000\" onlineapptschedinputtextfamily=\"Verdana\" onlineapptschedinputtextcolor=\"000000\"" +
                    " onlineapptschedbuttontextfamily=\"Verdana\" onlineapptschedbuttontextcolor=\"000000\" onlineapptschedeventtextfamily=\"Verdana\"" +
                    " onlineapptschedeventtextcolor=\"000000\" onlineapptschedlinktextfamily=\"Verdana\" onlineapptschedlinktextcolor=\"0000FF\"" +
                    " onlineapptschedtopbarlinktextfamily=\"Verdana\" onlineapptschedtopbarlinktextcolor=\"0000FF\"" +
                    " onlineapptschedeventlinktextfamily=\"Verdana\" onlineapptschedeventlinktextcolor=\"0000FF\" onlineapptschedeventemailtextfilename=\"\"" +
                    " onlineapptschedreminderemailtextfilename=\"\" onlineapptschedeventchangedemailtextfilename=\"\"" +
                    " onlineapptschedautoreminder=\"0\" onlineapptschedautoremindertime=\"1440\" onlineapptschedautoremindertimeunits=\"2\">";
            }
        } else if (m_nDBVersion < 14)
        {
            // This branch does not read a stored port; it derives one from the SSL flag, so
            // GetSSLReq returning true yields smtpport="465" and false yields "25".
            String defaultPort = "25";
            // Read once so the same value feeds both the port choice and the sslreq attribute.
            boolean bSSL = fDB.GetSSLReq();

            if (bSSL)
                defaultPort = "465";

            serverString =
                "<otpserverdata version=\"" +Integer.toString(15) + "\" licensecode=\"" +
                OTPServer.GetServer().GetAnnualCode() + "\" timezone=\"" +
                OTPUtils.GetTimezoneID(OTPServer.GetServer().GetTimeZone()) + "\" adminpw=\"" + OTPUtils.Encrypt(fDB.GetPassword()) + "\" adminloginreq=\"" +
                Boolean.toString(fDB.GetLoginRequired()) + "\" viewername=\"" +
                OTPUtils.EncodeForHTML(fDB.GetViewerName()) + "\" viewerpw=\"" + OTPUtils.Encrypt(fDB.GetViewerPassword()) + "\" viewerloginreq=\"" +
                Boolean.toString(fDB.GetViewerLoginRequired()) + "\" cgiinterpreter=\"" + OTPUtils.EncodeForHTML(fDB.GetCGIInterpreter()) + "\" smtpmailhost=\"" +
                OTPUtils.EncodeForHTML(fDB.GetSMTPHost()) + "\" otemail=\"" + OTPUtils.EncodeForHTML(fDB.GetSMTPEmail()) + "\" authreq=\"" +
                Boolean.toString(fDB.GetAuthReq()) + "\" smtpusername=\"" + OTPUtils.EncodeForHTML(fDB.GetSMTPUsername()) + "\" smtppw=\"" +
                OTPUtils.Encrypt(fDB.GetSMTPPassword()) + "\" sslreq=\"" + Boolean.toString(bSSL) + "\" sendupdates=\"" +
                Boolean.toString(fDB.GetSendEmailUpdates()) + "\" sendalerts=\"" + Boolean.toString(fDB.GetSendEmailAlerts()) + "\" sendtoemail=\"" +
                OTPUtils.EncodeForHTML(fDB.GetSendToEmail()) + "\" sendername=\"" + OTPUtils.EncodeForHTML(fDB.GetSendFromName()) + "\" smtpport=\"" + defaultPort + "\"" +
                " maxfind=\"250\" maxcontactfind=\"100\" backupstart=\"0\" backupinterval=\"24\"" +
                " backupdirectory=\"\" lastbackupmsg=\"\" webexportback=\"12\" webexportforward=\"12\" webexportinterval=\"0\"" +
                " webexportdir=\"\" webbuttonbardir=\"\" palmsyncback=\"7\" palmsyncforward=\"30\" loginfo=\"1\" logwarning=\"1\"" +
                " logemailinfo=\"2\" logemailwarning=\"1\" onlineapptschedowner=\"\"" +
                " onlineapptschedcompany=\"Office Tracker\" onlineapptschedcompanyphone=\"\" onlineapptschedshowlabel=\"0\" onlineapptschedshowkeyword=\"0\"" +
                " onlineapptschedurl=\"\" onlineapptschedwebsiteurl=\"\" onlineapptscheddefstarthour=\"8\"" +
                " onlineapptscheddefstophour=\"18\" onlineapptscheddisabled=\"0\" onlineapptschedlabelname=\"Label\"" +
                " onlineapptschedkeywordname=\"Keyword\" onlineapptschedcutofftime=\"3600\" onlineapptschedcutofftimeunits=\"1\"" +
                " onlineapptschedlogofile=\"otlogo.gif\" onlineapptschedloginlogofile=\"officetrackerlogo.jpg\"" +
                " onlineapptschedstartpage=\"0\" onlineapptschedtopbarcolor=\"E1E1E1\" onlineapptschedbackgroundcolor=\"FFFFFF\" onlineapptschedframecolor=\"333399\"" +
                " onlineapptschedtextfamily=\"Verdana\" onlineapptschedtextcolor=\"000000\" onlineapptschedboldtextfamily=\"Verdana\"" +
                " onlineapptschedboldtextcolor=\"000000\" onlineapptschedinputtextfamily=\"Verdana\" onlineapptschedinputtextcolor=\"000000\"" +
                " onlineapptschedbuttontextfamily=\"Verdana\" onlineapptschedbuttontextcolor=\"000000\" onlineapptschedeventtextfamily=\"Verdana\"" +
                " onlineapptschedeventtextcolor=\"000000\" onlineapptschedlinktextfamily=\"Verdana\" onlineapptschedlinktextcolor=\"0000FF\"" +
                " onlineapptschedtopbarlinktextfamily=\"Verdana\" onlineapptschedtopbarlinktextcolor=\"0000FF\"" +
                " onlineapptschedeventlinktextfamily=\"Verdana\" onlineapptschedeventlinktextcolor=\"0000FF\" onlineapptschedeventemailtextfilename=\"\"" +
                " onlineapptschedreminderemailtextfilename=\"\" onlineapptschedeventchangedemailtextfilename=\"\"" +
                " onlineapptschedautoreminder=\"0\" onlineapptschedautoremindertime=\"1440\" onlineapptschedautoremindertimeunits=\"2\">";
        } else
        {
            // From version 14 on, every attribute comes from the database. The stored SMTP port is
            // used in place of the SSL-derived one. Text values are XML-escaped; the last backup
            // message first passes through EncodeQuotesForXML.
            serverString =
                "<otpserverdata version=\"" +Integer.toString(15) + "\" licensecode=\"" +
                OTPServer.GetServer().GetAnnualCode() + "\" timezone=\"" +
                OTPUtils.GetTimezoneID(OTPServer.GetServer().GetTimeZone()) + "\" adminpw=\"" + OTPUtils.Encrypt(fDB.GetPassword()) + "\" adminloginreq=\"" +
                Boolean.toString(fDB.GetLoginRequired()) + "\" viewername=\"" +
                OTPUtils.EncodeForHTML(fDB.GetViewerName()) + "\" viewerpw=\"" + OTPUtils.Encrypt(fDB.GetViewerPassword()) + "\" viewerloginreq=\"" +
                Boolean.toString(fDB.GetViewerLoginRequired()) + "\" cgiinterpreter=\"" + OTPUtils.EncodeForHTML(fDB.GetCGIInterpreter()) + "\" maxfind=\"" +
                Integer.toString(fDB.GetMaxFind()) + "\" maxcontactfind=\"" + Integer.toString(fDB.GetMaxContactFind()) + "\" backupstart=\"" +
                Integer.toString(fDB.GetBackupStart()) + "\" backupinterval=\"" + Integer.toString(fDB.GetBackupInterval()) + "\"" +
                " backupdirectory=\"" + OTPUtils.EncodeForHTML(fDB.GetBackupDirectory()) + "\" lastbackupmsg=\"" +
                OTPUtils.EncodeForHTML(OTPUtils.EncodeQuotesForXML(fDB.GetLastBackupMessage())) + "\" webexportback=\"" + Integer.toString(fDB.GetWebExportBack()) + "\"" +
                " webexportforward=\"" + Integer.toString(fDB.GetWebExportForward()) + "\" webexportinterval=\"" + Integer.toString(fDB.GetWebExportInterval()) + "\"" +
                " webexportdir=\"" + OTPUtils.EncodeForHTML(fDB.GetWebExportDirectory()) + "\" webbuttonbardir=\"" + OTPUtils.EncodeForHTML(fDB.GetWebButtonBarDirectory()) + "\" palmsyncback=\"" +
                Integer.toString(fDB.GetPalmSyncBack()) + "\" palmsyncforward=\"" + Integer.toString(fDB.GetPalmSyncForward()) + "\" loginfo=\"" +
                Boolean.toString(fDB.GetLogInfo()) + "\" logwarning=\"" + Boolean.toString(fDB.GetLogWarning()) + "\"" +
                " logemailinfo=\"" + Integer.toString(fDB.GetLogEmailInfo()) + "\" logemailwarning=\"" + Boolean.toString(fDB.GetLogEmailWarning()) + "\"" +
                " smtpmailhost=\"" + OTPUtils.EncodeForHTML(fDB.GetSMTPHost()) + "\" smtpport=\"" + OTPUtils.EncodeForHTML(fDB.GetSMTPPort()) + "\" otemail=\"" + OTPUtils.EncodeForHTML(fDB.GetSMTPEmail()) + "\"" +
                " authreq=\"" + Boolean.toString(fDB.GetAuthReq()) + "\" smtpusername=\"" + OTPUtils.EncodeForHTML(fDB.GetSMTPUsername()) + "\" smtppw=\"" + OTPUtils.Encrypt(fDB.GetSMTPPassword()) + "\"" +
                " sslreq=\"" + Boolean.toString(fDB.GetSSLReq()) + "\" sendupdates=\"" + Boolean.toString(fDB.GetSendEmailUpdates()) + "\"" +
                " sendalerts=\"" + Boolean.toString(fDB.GetSendEmailAlerts()) + "\" sendtoemail=\"" + OTPUtils.EncodeForHTML(fDB.GetSendToEmail()) + "\" sendername=\"" + OTPUtils.EncodeForHTML(fDB.GetSendFromName()) + "\"" +
                " onlineapptschedowner=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedOwner()) + "\" onlineapptschedcompany=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedCompany()) + "\"" +
                " onlineapptschedcompanyphone=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedCompanyPhone()) + "\" onlineapptschedshowlabel=\"" + Boolean.toString(fDB.GetOnlineApptSchedShowLabel()) + "\"" +
                " onlineapptschedshowkeyword=\"" + Boolean.toString(fDB.GetOnlineApptSchedShowKeyword()) + "\" onlineapptschedurl=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedURL()) + "\"" +
                " onlineapptschedwebsiteurl=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedWebsiteURL()) + "\" onlineapptscheddefstarthour=\"" + Integer.toString(fDB.GetOnlineApptSchedDefStartHour()) + "\"" +
                " onlineapptscheddefstophour=\"" + Integer.toString(fDB.GetOnlineApptSchedDefStopHour()) + "\" onlineapptscheddisabled=\"" + Boolean.toString(fDB.GetOnlineApptSchedDisabled()) + "\"" +
                " onlineapptschedlabelname=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedLabelName()) + "\" onlineapptschedkeywordname=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedKeywordName()) + "\"" +
                " onlineapptschedcutofftime=\"" + fDB.GetOnlineApptSchedCutoffTime() + "\" onlineapptschedcutofftimeunits=\"" + fDB.GetOnlineApptSchedCutoffTimeUnits() + "\"" +
                " onlineapptschedlogofile=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedLogoFilename()) + "\" onlineapptschedloginlogofile=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedLoginLogoFilename()) + "\"" +
                " onlineapptschedstartpage=\"" + Integer.toString(fDB.GetOnlineApptSchedStartPage()) + "\" onlineapptschedtopbarcolor=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedTopBarColor()) + "\"" +
                " onlineapptschedbackgroundcolor=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedBackgroundColor()) + "\" onlineapptschedframecolor=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedFrameColor()) + "\"" +
                " onlineapptschedtextfamily=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedTextFamily()) + "\" onlineapptschedtextcolor=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedTextColor()) + "\"" +
                " onlineapptschedboldtextfamily=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedBoldTextFamily()) + "\" onlineapptschedboldtextcolor=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedBoldTextColor()) + "\"" +
                " onlineapptschedinputtextfamily=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedInputTextFamily()) + "\" onlineapptschedinputtextcolor=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedInputTextColor()) + "\"" +
                " onlineapptschedbuttontextfamily=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedButtonTextFamily()) + "\" onlineapptschedbuttontextcolor=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedButtonTextColor()) + "\"" +
                " onlineapptschedeventtextfamily=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedEventTextFamily()) + "\" onlineapptschedeventtextcolor=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedEventTextColor()) + "\"" +
                " onlineapptschedlinktextfamily=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedLinkTextFamily()) + "\" onlineapptschedlinktextcolor=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedLinkTextColor()) + "\"" +
                " onlineapptschedtopbarlinktextfamily=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedTopbarLinkTextFamily()) + "\" onlineapptschedtopbarlinktextcolor=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedTopbarLinkTextColor()) + "\"" +
                " onlineapptschedeventlinktextfamily=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedEventLinkTextFamily()) + "\" onlineapptschedeventlinktextcolor=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedEventLinkTextColor()) + "\"" +
                " onlineapptschedeventemailtextfilename=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedEventEmailTextFilename()) + "\"" +
                " onlineapptschedeventchangedemailtextfilename=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedEventChangedEmailTextFilename()) + "\"" +
                " onlineapptschedreminderemailtextfilename=\"" + OTPUtils.EncodeForHTML(fDB.GetOnlineApptSchedReminderEmailTextFilename()) + "\"" +
                " onlineapptschedautoreminder=\"" + Boolean.toString(fDB.GetOnlineApptSchedAutoReminder()) + "\"" +
                " onlineapptschedautoremindertime=\"" + Integer.toString(fDB.GetOnlineApptSchedAutoReminderTime()) + "\"" +
                " onlineapptschedautoremindertimeunits=\"" + Integer.toString(fDB.GetOnlineApptSchedAutoReminderTimeUnits()) + "\">";
        }

        // The root element opened here stays open until all ten sections are written and is closed
        // just before the writer.
        writer.write(serverString);

        // Sections are written in a fixed order: users, keywords, labels, events, permissions,
        // messages, categories, contacts, custom fields, alarms.
        writer.write("<otpusers>");

        OTPUserIterator useriter = null;

        // For users, versions below 8 use the Old iterator and later ones use
        // GetOTPAllUserIterator with the flags false and true.
        if (m_nDBVersion < 8)
        {
            useriter = fDB.GetOldOTPAllUserIterator();
        } else
        {
            useriter = fDB.GetOTPAllUserIterator(false, true);
        }

        while (useriter.hasMoreElements() && !OTPServer.GetServer().Done())
        {
            OTPUser otpUser;
            
            // The reader threshold for users is 9, one above the iterator threshold. Version 8
            // therefore pairs the current iterator with nextOldElement(8), while version 7 pairs
            // the Old iterator with nextOldElement(7). Users are the only readers that receive the
            // version number.
            if (m_nDBVersion < 9)
            {
                otpUser = (OTPUser) useriter.nextOldElement(m_nDBVersion);
            } else
            {
                otpUser = (OTPUser) useriter.nextElement();
            }

            // Null users and users failing IsValid are left out without logging.
            if (otpUser != null && otpUser.IsValid())
                writer.write(otpUser.GetContents());
        }

        // Reached whether the loop ran out or Done stopped it, so the section's closing tag is
        // written in either case.
        useriter.close();

        writer.write("</otpusers>");

        writer.write("<otpkeywords>");

        OTPKeywordIterator ekey;

        // Keywords, labels, permissions, messages, categories and custom fields share one rule: a
        // version below 8 picks both the Old iterator and nextOldElement, otherwise the current
        // ones.
        if (m_nDBVersion < 8)
        {
            ekey = fDB.GetOldOTPKeywordIterator();
        } else
        {
            ekey = fDB.GetOTPKeywordIterator(false);
        }

        while (ekey.hasMoreElements() && !OTPServer.GetServer().Done())
        {
            OTPKeyword keyword;
            
            if (m_nDBVersion < 8)
            {
                keyword = (OTPKeyword) ekey.nextOldElement();
            } else
            {
                keyword = (OTPKeyword) ekey.nextElement();
            }
                
            // Unlike users, no null or validity check guards this call, so any exception from the
            // reader or GetContents propagates out of ExportToXML.
            writer.write(keyword.GetContents());
        }

        ekey.close();

        writer.write("</otpkeywords>");

        writer.write("<otplabels>");

        OTPLabelIterator elabel;

        if (m_nDBVersion < 8)
        {
            elabel = fDB.GetOldOTPLabelIterator();
        } else
        {
            elabel = fDB.GetOTPLabelIterator(false);
        }

        while (elabel.hasMoreElements() && !OTPServer.GetServer().Done())
        {
            OTPLabel label;

            if (m_nDBVersion < 8)
            {
                label = (OTPLabel) elabel.nextOldElement();
            } else
            {
                label = (OTPLabel) elabel.nextElement();
            }

            // Labels are written unfiltered, the same as keywords.
            writer.write(label.GetContents());
        }

        elabel.close();

        writer.write("</otplabels>");

        writer.write("<otpevents>");

        OTPEventIterator ee = null;

        // With a range, the ranged iterator is used for every version, passing true as its third
        // argument where ExportWithTabs passes false. Without a range, the version chooses between
        // the Old and current iterators.
        if (withinDates != null)
            ee = fDB.GetOTPEventIterator(withinDates, attendees, true, false);
        else
        {
            if (m_nDBVersion < 8)
                ee = fDB.GetOldOTPEventIterator();
            else
                ee = fDB.GetOTPEventIterator();
        }

        while (ee.hasMoreElements() && !OTPServer.GetServer().Done())
        {
            try
            {
                OTPEvent event;
                
                // The reader is chosen by version alone, independent of which iterator was opened
                // above.
                if (m_nDBVersion < 8)
                {
                    event = (OTPEvent) ee.nextOldElement();
                } else
                {
                    event = (OTPEvent) ee.nextElement();
                }
                
                // IsValid(true) filters events here, a check ExportWithTabs does not make. After
                // it, as there, a repeating event in a ranged export is kept only if
                // TimesIntersect(withinDates, false) holds.
                if ((event != null) && event.IsValid(true))
                {
                    if ((withinDates != null) && (event.DoesRepeat()))
                    {
                        if (event.TimesIntersect(withinDates, false))
                            writer.write(event.GetContents());
                    } else
                    {
                        writer.write(event.GetContents());
                    }
                }
            } catch (Exception ex)
            {
                // Unlike ExportWithTabs, the error is logged and then rethrown, so one failing
                // event ends the whole export. The remaining sections, ee.close and writer.close
                // are then not reached.
                OTPUtils.Log("Error exporting events: " + ex, 2);
                throw ex;
            }
        }

        ee.close();

        writer.write("</otpevents>");

        writer.write("<otppermissions>");

        OTPPermissionSlipIterator es;

        if (m_nDBVersion < 8)
        {
            es = fDB.GetOldOTPPermissionSlipIterator();
        } else
        {
            es = fDB.GetOTPPermissionSlipIterator();
        }

        while (es.hasMoreElements() && !OTPServer.GetServer().Done())
        {
            OTPPermissionSlip slip;
           
            if (m_nDBVersion < 8)
            {
                slip = (OTPPermissionSlip) es.nextOldElement();
            } else
            {
                slip = (OTPPermissionSlip) es.nextElement();
            }

            // Permission slips are written without a null or validity check.
            writer.write(slip.GetContents());
        }

        es.close();

        writer.write("</otppermissions>");

        writer.write("<otpmessages>");

        OTPUserMessageIterator em;

        if (m_nDBVersion < 8)
        {
            em = fDB.GetOldOTPUserMessageIterator();
        } else
        {
            // The 0 is passed unchanged to GetOTPUserMessageIterator; older layouts use the Old
            // iterator, which takes no argument.
            em = fDB.GetOTPUserMessageIterator(0);
        }

        while (em.hasMoreElements() && !OTPServer.GetServer().Done())
        {
            OTPUserMessage message;
                    
            if (m_nDBVersion < 8)
            {
                message = (OTPUserMessage) em.nextOldElement();
            } else
            {
                message = (OTPUserMessage) em.nextElement();
            }
            writer.write(message.GetContents());
        }

        em.close();

        writer.write("</otpmessages>");

        writer.write("<otpcategories>");

        OTPCategoryIterator ecat;

        if (m_nDBVersion < 8)
        {
            ecat = fDB.GetOldOTPCategoryIterator();
        } else
        {
            // Passes false, matching the keyword and label iterators.
            ecat = fDB.GetOTPCategoryIterator(false);
        }

        while (ecat.hasMoreElements() && !OTPServer.GetServer().Done())
        {
            OTPCategory category;
        
            if (m_nDBVersion < 8)
            {
                category = (OTPCategory) ecat.nextOldElement();
            } else
            {
                category = (OTPCategory) ecat.nextElement();
            }
            
            writer.write(category.GetContents());
        }

        ecat.close();

        writer.write("</otpcategories>");

        writer.write("<otpcontacts>");

        OTPContactIterator ec;

        // Contacts get no date range or attendee filter; every contact the iterator yields is
        // considered.
        if (m_nDBVersion < 8)
        {
            ec = fDB.GetOldOTPContactIterator();
        } else
        {
            ec = fDB.GetOTPContactIterator();
        }

        while (ec.hasMoreElements() && !OTPServer.GetServer().Done())
        {
            try
            {
                OTPContact contact;
                
                if (m_nDBVersion < 8)
                {
                    contact = (OTPContact) ec.nextOldElement();
                } else
                {
                    contact = (OTPContact) ec.nextElement();
                }
                
                // Null and invalid contacts are skipped, while an exception is logged under
                // contacts and rethrown, ending the export.
                if ((contact != null) && contact.IsValid())
                    writer.write(contact.GetContents());
            } catch (Exception ex)
            {
                OTPUtils.Log("Error exporting contacts: " + ex, 2);
                throw ex;
            }
        }

        ec.close();

        writer.write("</otpcontacts>");

        writer.write("<otpcustomfields>");

        OTPCustomFieldIterator ecst;
        
        if (m_nDBVersion < 8)
        {
            ecst = fDB.GetOldOTPCustomFieldIterator();
        } else
        {
            ecst = fDB.GetOTPCustomFieldIterator();
        }

        while (ecst.hasMoreElements() && !OTPServer.GetServer().Done())
        {
            OTPCustomField customfield;
            
            if (m_nDBVersion < 8)
            {
                customfield = (OTPCustomField) ecst.nextOldElement();
            } else
            {
                customfield = (OTPCustomField) ecst.nextElement();
            }
            
            // Custom fields are written unfiltered, like keywords and categories.
            writer.write(customfield.GetContents());
        }

        ecst.close();

        writer.write("</otpcustomfields>");

        writer.write("<otpalarms>");

        OTPAlarmIterator ae = null;

        // Alarms are limited to the range only when withinDates and attendees are both non-null.
        // For example, ExportToXML(dos, range, null) writes only events in the range but every
        // alarm, because this test fails and the full alarm iterator is opened.
        if ((withinDates != null) && (attendees != null))
            ae = fDB.GetOTPAlarmIterator(withinDates, attendees, false);
        else
        {
            if (m_nDBVersion < 8)
                ae = fDB.GetOldOTPAlarmIterator();
            else
                ae = fDB.GetOTPAlarmIterator();
        }

        while (ae.hasMoreElements() && !OTPServer.GetServer().Done())
        {
            try
            {
                OTPAlarm alarm;
                
                if (m_nDBVersion < 8)
                {
                    alarm = (OTPAlarm) ae.nextOldElement();
                } else
                {
                    alarm = (OTPAlarm) ae.nextElement();
                }
                
                // Null and invalid alarms are dropped, and errors are logged under alarms and
                // rethrown.
                if (alarm != null && alarm.IsValid())
                    writer.write(alarm.GetContents());
            } catch (Exception ex)
            {
                OTPUtils.Log("Error exporting alarms: " + ex, 2);
                throw ex;
            }
        }

        // Reached only if no alarm error was rethrown; this is the last iterator the export opens.
        ae.close();

        writer.write("</otpalarms>");
        // The root closes after alarms, the final section.
        writer.write("</otpserverdata>");

        // Closing the OutputStreamWriter flushes its buffered characters and closes the
        // DataOutputStream it wraps, so the caller cannot write to dos afterwards. Without this
        // call, the end of the document could remain unwritten in the buffer.
        writer.close();
    }
}
