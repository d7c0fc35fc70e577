/*
 * Serves as the SAX callback handler that turns an import XML stream into database changes. Start
 * and end tags, with attribute values re-escaped, are serialized into a shared buffer, while text
 * content and whitespace are discarded. The buffer is reset at the start of each tag that
 * OTPLocalDB recognizes as a database object, and when an end tag that maps to an object arrives,
 * the buffered fragment is loaded into a new DBObject, checked and committed. The "otpserverdata"
 * start tag is instead parsed on its own to read the format version and global settings; the
 * settings are written to the database at once, and the version is passed along with each object.
 * Processing instructions are echoed to an output stream.
 */
package com.dalbetec.otserver.db.importexport;

import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.DBObject;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.OutputStream;
import java.io.PrintStream;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/****************************************************************************
 * Contains callback methods for SAX (Simple API for XML)
 *
 *
 ****************************************************************************/
public class OTPImportHandlers extends DefaultHandler {
    /** Output stream. */
    private PrintStream out;
    /** Character buffer for quick serialization. */
    private StringBuffer m_buffer;
    /** DB that this handler works with */
    private OTPLocalDB m_db;
    /**
     * Format version from the root tag's "version" attribute; it stays 0 until that tag is parsed,
     * and OTPImportDB reads it to drive UpgradeDB.
     */
    public int m_lOldDBVersion;
    /**
     * License code from the root tag, which OTPImportDB applies only for version 15.
     */
    public String m_oldLicenseCode;
    /**
     * Time zone ID from the root tag, which OTPImportDB applies when it is not empty.
     */
    public String m_oldTimezone;

    /************************************************************************
     * Sets the database handler works with
     */
    public void SetDB(OTPLocalDB db) {
        // Must be called before parsing, since startElement and endElement write through this
        // reference.
        m_db = db;
    }
    /**
     * Is compatable.
     */
    private boolean compatable = false;

    /**
     * Default constructor.
     */
    public OTPImportHandlers() {
        // Processing instructions go to standard output by default.
        this(System.out);

        m_lOldDBVersion = 0;
    }

    /**
     * Constructs a handler that prints processing instructions to the
     * specified stream
     *
     * @param out Specifies the output stream to print to.
     */
    public OTPImportHandlers(OutputStream out) {
        // Any other stream is wrapped so that print calls are available; an existing PrintStream
        // is used directly.
        if (!(out instanceof PrintStream)) {
            out = new PrintStream(out);
        }
        this.out = (PrintStream) out;
        // Initial capacity only; the buffer grows as tags are appended.
        m_buffer = new StringBuffer(2048);
        m_lOldDBVersion = 0;
    }

    /**
     * Sets the compatibility flag. When set, processing instructions are
     * always printed with their data, even when the data is null.
     * By default, this property is <code>false</code>.
     *
     * @param compatable the new value of the flag
     */
    public void setCompatable(boolean compatable) {
        this.compatable = compatable;
    }

    /**
     * Returns the compatibility flag.
     * By default, this property is <code>false</code>.
     */
    public boolean isCompatable() {
        return compatable;
    }

    /**
     * SAX Callback Method for Data (ignored)
     */
    @Override
    public void characters(char[] ch, int start, int length) {
    }

    /**
     * SAX Callback Method for White Space
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
        // Forwards to characters, which ignores its input, so whitespace is dropped too and
        // buffered fragments hold only tags and attributes.
        characters(ch, start, length);
    }

    /**
     * SAX Callback Method for start tag
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        // Buffer start tag
        if (OTPLocalDB.IsTagForDBObject(qName)) {
            // Starting a database object clears whatever the previous object or container tags
            // left behind, so each fragment begins with its own start tag; tags of nested children
            // are then appended until the object ends.
            m_buffer.setLength(0);
        }

        m_buffer.append('<');
        m_buffer.append(qName);
        int len = atts.getLength();
        // SAX has already decoded entity references in attribute values, so the loop below
        // re-escapes <, >, & and " to keep the fragment parseable. Example: a value parsed as a&b
        // is stored as a&amp;b.
        for (int i = 0; i < len; i++) {
            // Set attributes in string buffer
            m_buffer.append(' ');
            m_buffer.append(atts.getQName(i));
            m_buffer.append("=\"");
            String value = atts.getValue(i);
            int valueLength = value.length();
            for (int j = 0; j < valueLength; j++) {
                char ch = value.charAt(j);
                switch (ch) {
                    case '<':
                        m_buffer.append("&lt;");
                        break;

                    case '>':
                        m_buffer.append("&gt;");
                        break;

                    case '&':
                        m_buffer.append("&amp;");
                        break;

                    case '"':
                        m_buffer.append("&quot;");
                        break;

                    default:
                        m_buffer.append(ch);

                } // switch
            }
            // Values are always written inside double quotes, which is why a literal " must become
            // &quot; above.
            m_buffer.append('"');
        } // for
        m_buffer.append('>');

        // The root settings tag is handled right away, because its end tag arrives only after
        // every object has been read.
        if (qName.equals("otpserverdata")) {

            // Closing the tag by hand turns the buffered start tag into a complete document that
            // XMLString can parse. Example: <otpserverdata version="14"> becomes <otpserverdata
            // version="14"></otpserverdata>.
            m_buffer.append("</otpserverdata>");

            XMLString ds = new XMLString();
            ds.parse(m_buffer.toString());

            XMLElement element;
            element = new XMLElement(ds.GetRootElement());

            // This version decides which of the settings groups below are read.
            m_lOldDBVersion = element.GetAttributeAsInteger("version");
            m_oldLicenseCode = element.GetAttribute("licensecode");
            m_oldTimezone = element.GetAttribute("timezone");

            // The thresholds are cumulative: version 12 applies this group and the mail group but
            // not the group gated on versions above 13, and versions up to 7 apply none of them.
            if (m_lOldDBVersion > 7) {
                // Stored passwords are passed through OTPUtils.Decrypt before they are set.
                m_db.SetPassword(OTPUtils.Decrypt(element.GetAttribute("adminpw")));
                m_db.SetLoginRequired(element.GetAttributeAsBoolean("adminloginreq"));

                m_db.SetViewerName(element.GetAttribute("viewername"));
                m_db.SetViewerPassword(OTPUtils.Decrypt(element.GetAttribute("viewerpw")));
                m_db.SetViewerLoginRequired(element.GetAttributeAsBoolean("viewerloginreq"));

                m_db.SetCGIInterpreter(element.GetAttribute("cgiinterpreter"));
            }


            if (m_lOldDBVersion > 10) {
                // mail export information
                m_db.SetSMTPHost(element.GetAttribute("smtpmailhost"));
                m_db.SetSMTPEmail(element.GetAttribute("otemail"));
                m_db.SetAuthReq(element.GetAttributeAsBoolean("authreq"));
                m_db.SetSMTPUsername(element.GetAttribute("smtpusername"));
                m_db.SetSMTPPassword(OTPUtils.Decrypt(element.GetAttribute("smtppw")));
                m_db.SetSSLReq(element.GetAttributeAsBoolean("sslreq"));
                m_db.SetSendEmailUpdates(element.GetAttributeAsBoolean("sendupdates"));
                m_db.SetSendEmailAlerts(element.GetAttributeAsBoolean("sendalerts"));
                m_db.SetSendToEmail(element.GetAttribute("sendtoemail"));
                m_db.SetSendFromName(element.GetAttribute("sendername"));
            }


            // This largest group, covering ports, find limits, backup, web and palm export,
            // logging and online scheduling, is read only for versions 14 and above.
            if (m_lOldDBVersion > 13) {
                // port export information
                m_db.SetSMTPPort(element.GetAttribute("smtpport"));

                // find export information
                m_db.SetMaxFind(element.GetAttributeAsInteger("maxfind"));
                m_db.SetMaxContactFind(element.GetAttributeAsInteger("maxcontactfind"));

                // backup export information
                m_db.SetBackupStart(element.GetAttributeAsInteger("backupstart"));
                m_db.SetBackupInterval(element.GetAttributeAsInteger("backupinterval"));
                m_db.SetBackupDirectory(element.GetAttribute("backupdirectory"));
                m_db.SetLastBackupMsg(OTPUtils.DecodeQuotesForXML(element.GetAttribute("lastbackupmsg")));

                // web export info
                m_db.SetWebExportBack(element.GetAttributeAsInteger("webexportback"));
                m_db.SetWebExportForward(element.GetAttributeAsInteger("webexportforward"));
                m_db.SetWebExportInterval(element.GetAttributeAsInteger("webexportinterval"));
                m_db.SetWebExportDirectory(element.GetAttribute("webexportdir"));

                m_db.SetWebButtonBarDirectory(element.GetAttribute("webbuttonbardir"));

                // palm export info
                m_db.SetPalmSyncBack(element.GetAttributeAsInteger("palmsyncback"));
                m_db.SetPalmSyncForward(element.GetAttributeAsInteger("palmsyncforward"));

                // log export info
                m_db.SetLogInfo(element.GetAttributeAsBoolean("loginfo"));
                m_db.SetLogWarning(element.GetAttributeAsBoolean("logwarning"));

                // log email info
                m_db.SetLogEmailInfo(element.GetAttributeAsInteger("logemailinfo"));
                m_db.SetLogEmailWarning(element.GetAttributeAsBoolean("logemailwarning"));

                // online appointment scheduling info
                m_db.SetOnlineApptSchedOwner(element.GetAttribute("onlineapptschedowner"));
                m_db.SetOnlineApptSchedCompany(element.GetAttribute("onlineapptschedcompany"));
                m_db.SetOnlineApptSchedCompanyPhone(element.GetAttribute("onlineapptschedcompanyphone"));
                m_db.SetOnlineApptSchedShowLabel(element.GetAttributeAsBoolean("onlineapptschedshowlabel"));
                m_db.SetOnlineApptSchedShowKeyword(element.GetAttributeAsBoolean("onlineapptschedshowkeyword"));
                m_db.SetOnlineApptSchedURL(element.GetAttribute("onlineapptschedurl"));
                m_db.SetOnlineApptSchedWebsiteURL(element.GetAttribute("onlineapptschedwebsiteurl"));
                m_db.SetOnlineApptSchedDefStartHour(element.GetAttributeAsInteger("onlineapptscheddefstarthour"));
                m_db.SetOnlineApptSchedDefStopHour(element.GetAttributeAsInteger("onlineapptscheddefstophour"));
                m_db.SetOnlineApptSchedDisabled(element.GetAttributeAsBoolean("onlineapptscheddisabled"));
                m_db.SetOnlineApptSchedLabelName(element.GetAttribute("onlineapptschedlabelname"));
                m_db.SetOnlineApptSchedKeywordName(element.GetAttribute("onlineapptschedkeywordname"));
                m_db.SetOnlineApptSchedCutoffTime(element.GetAttributeAsInteger("onlineapptschedcutofftime"));
                m_db.SetOnlineApptSchedCutoffTimeUnits(element.GetAttributeAsInteger("onlineapptschedcutofftimeunits"));
                m_db.SetOnlineApptSchedLogoFilename(element.GetAttribute("onlineapptschedlogofile"));
                m_db.SetOnlineApptSchedLoginLogoFilename(element.GetAttribute("onlineapptschedloginlogofile"));
                m_db.SetOnlineApptSchedStartPage(element.GetAttributeAsInteger("onlineapptschedstartpage"));
                m_db.SetOnlineApptSchedTopBarColor(element.GetAttribute("onlineapptschedtopbarcolor"));
                m_db.SetOnlineApptSchedBackgroundColor(element.GetAttribute("onlineapptschedbackgroundcolor"));
                m_db.SetOnlineApptSchedFrameColor(element.GetAttribute("onlineapptschedframecolor"));
                m_db.SetOnlineApptSchedTextFamily(element.GetAttribute("onlineapptschedtextfamily"));
                m_db.SetOnlineApptSchedTextColor(element.GetAttribute("onlineapptschedtextcolor"));
                m_db.SetOnlineApptSchedBoldTextFamily(element.GetAttribute("onlineapptschedboldtextfamily"));
                m_db.SetOnlineApptSchedBoldTextColor(element.GetAttribute("onlineapptschedboldtextcolor"));
                m_db.SetOnlineApptSchedInputTextFamily(element.GetAttribute("onlineapptschedinputtextfamily"));
                m_db.SetOnlineApptSchedInputTextColor(element.GetAttribute("onlineapptschedinputtextcolor"));
                m_db.SetOnlineApptSchedButtonTextFamily(element.GetAttribute("onlineapptschedbuttontextfamily"));
                m_db.SetOnlineApptSchedButtonTextColor(element.GetAttribute("onlineapptschedbuttontextcolor"));
                m_db.SetOnlineApptSchedEventTextFamily(element.GetAttribute("onlineapptschedeventtextfamily"));
                m_db.SetOnlineApptSchedEventTextColor(element.GetAttribute("onlineapptschedeventtextcolor"));
                m_db.SetOnlineApptSchedLinkTextFamily(element.GetAttribute("onlineapptschedlinktextfamily"));
                m_db.SetOnlineApptSchedLinkTextColor(element.GetAttribute("onlineapptschedlinktextcolor"));
                m_db.SetOnlineApptSchedTopbarLinkTextFamily(element.GetAttribute("onlineapptschedtopbarlinktextfamily"));
                m_db.SetOnlineApptSchedTopbarLinkTextColor(element.GetAttribute("onlineapptschedtopbarlinktextcolor"));
                m_db.SetOnlineApptSchedEventLinkTextFamily(element.GetAttribute("onlineapptschedeventlinktextfamily"));
                m_db.SetOnlineApptSchedEventLinkTextColor(element.GetAttribute("onlineapptschedeventlinktextcolor"));
                m_db.SetOnlineApptSchedEventEmailTextFilename(element.GetAttribute("onlineapptschedeventemailtextfilename"));
                m_db.SetOnlineApptSchedEventChangedEmailTextFilename(element.GetAttribute("onlineapptschedeventchangedemailtextfilename"));
                m_db.SetOnlineApptSchedReminderEmailTextFilename(element.GetAttribute("onlineapptschedreminderemailtextfilename"));

                m_db.SetOnlineApptSchedAutoReminder((element.GetAttributeAsBoolean("onlineapptschedautoreminder")));
                m_db.SetOnlineApptSchedAutoReminderTime(element.GetAttributeAsInteger("onlineapptschedautoremindertime"));
                m_db.SetOnlineApptSchedAutoReminderTimeUnits(element.GetAttributeAsInteger("onlineapptschedautoremindertimeunits"));
            }


            // Clears the buffer so that the root tag is not prefixed to the first object's
            // fragment.
            m_buffer.setLength(0);	// don't include settings in first object
        } // if ( qName.equals( "otpserverdata" ) )

        else if (qName.equals("otpusers")) {
            // The container tags here only log progress; their tags still enter the buffer but are
            // cleared at the next object's start tag.
            OTPUtils.Log("Importing users...", 0);

        } else if (qName.equals("otpevents")) {
            OTPUtils.Log("Importing events...", 0);

        } else if (qName.equals("otppermissions")) {
            OTPUtils.Log("Importing permissions...", 0);

        } else if (qName.equals("otpmessages")) {
            OTPUtils.Log("Importing messages...", 0);

        } else if (qName.equals("otpcategories")) {
            OTPUtils.Log("Importing categories...", 0);

        } else if (qName.equals("otpcontacts")) {
            OTPUtils.Log("Importing contacts...", 0);

        } else if (qName.equals("otpcustomfields")) {
            OTPUtils.Log("Importing custom fields...", 0);

        } else if (qName.equals("otpkeywords")) {
            OTPUtils.Log("Importing keywords...", 0);

        } else if (qName.equals("otplabels")) {
            OTPUtils.Log("Importing labels...", 0);
        } else if (qName.equals("otpalarms")) {
            OTPUtils.Log("Importing reminders...", 0);

        }

    } // startElement( String uri, String localName, String qName, Attributes atts )

    /**
     * SAX Callback Method for each end tag; commits a completed DB object
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        // Buffer end tag
        m_buffer.append("</");
        m_buffer.append(qName);
        m_buffer.append('>');


        // A null result means the tag does not end an object, so the tag only stays in the buffer;
        // the buffer is not cleared here but at the next object's start tag.
        DBObject dbObject = OTPLocalDB.GetDBObjectByXMLTag(qName);


        if (dbObject != null) {
            try {
                // The buffer holds this object's tags from its start tag onward, including those
                // of any nested children.
                String bufferContents = m_buffer.toString();

                // Passes the version from the root tag; for objects parsed before otpserverdata,
                // it is still the initial 0.
                dbObject.SetContents(bufferContents, true, m_lOldDBVersion);

                // CheckImportObject decides for each object whether it is committed; rejected
                // objects are skipped without logging.
                if (m_db.CheckImportObject(dbObject) == true) {
                    dbObject.CommitToDB();
                }
            } catch (Exception e) {
                // Errors in one object are printed and swallowed, so the parse continues with the
                // next object.
                e.printStackTrace();
            }
        }
    } // endElement( String uri, String localName, String qName )

    /**
     * SAX Callback Method for Processing Instructions
     */
    @Override
    public void processingInstruction(String target, String data) {
        // Output goes to the stream given at construction, separate from OTPUtils.Log.
        out.print("<?");
        out.print(target);

        // With the compatibility flag set, the data is printed even when null, which PrintStream
        // renders as "null". Example: target "x" with null data prints <?x?> by default and <?x
        // null?> with the flag.
        if (compatable) {
            out.print(' ');
            out.print(data);
        } else if (data != null) {
            out.print(' ');
            out.print(data);
        }
        out.print("?>");
    }
}
