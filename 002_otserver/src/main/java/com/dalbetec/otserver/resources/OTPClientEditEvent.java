/*
 * Serves the web client's event edit dialog as a Jigsaw postable resource: a GET request renders
 * the form for one event, and a POST is passed to handle, which applies the submitted changes. get
 * decodes the query, checks the session and sharing rights, moves a repeating event's times onto
 * the chosen occurrence and loads reminder data. generateForm then turns the m_ fields into XML
 * and transforms it through an XSL file. handle reloads the event, applies the field groups its
 * access letters allow, rebuilds recurrence and reminders, checks conflicts and commits. Both
 * entry points are synchronized and must set the shared m_ fields before calling generateForm.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventConflict;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPAlarmIterator;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.support.AlarmEmailInfo;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.RecurringInfo;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.XSLTHandler;
import com.dalbetec.otserver.webclient.session.ClientSession;
import com.dalbetec.otserver.webclient.session.SessionID;
import com.dalbetec.otserver.webclient.xmlgen.EventDialogDisplayGenerator;
import com.dalbetec.otserver.webclient.xmlgen.NotificationDialogDisplayGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.forms.URLDecoderException;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.HTTPException;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;

/**
 * The <strong>OTPClientEditEvent</strong> class implements an editor for
 * the web client edit event
 */

public class OTPClientEditEvent extends PostableFrame  {

    /**
     * Session the dialog is rendered for. get and handle assign it before each generateForm call,
     * and both form generators receive it.
     */
    protected ClientSession m_session = null;
    /**
     * Path of this resource. It is handed unchanged to the dialog generator together with the
     * event.
     */
    protected String m_eventAction  =  "/otweb/OTPClientEditEvent" ;
    protected String m_editaccess = "TDNLKCAIU";
    /**
     * Either "yes" or "no", taken from the permission slip's CanDeleteEvents result and passed to
     * the dialog generator with the edit letters.
     */
    protected String m_deleteaccess = "yes";
    /**
     * Event shown in the dialog. After get, its start and end may have been moved onto a single
     * occurrence. After a failed save in handle, it is the edited copy, so the user sees their own
     * input again.
     */
    protected OTPEvent m_event = null;
    /**
     * Page title used by generateForm and generateReply. get sets "Edit Event" or "View Event"
     * depending on whether any edit letters were granted.
     */
    protected String m_titleString = "Edit Event";
    /**
     * Conflicts listed in the dialog. Every path sets it to null except the one in handle that
     * refuses to save because overlapping events remain.
     */
    protected Vector<EventConflict> m_conflicts = null;
    /**
     * Recurrence scope taken from the query. get compares it with "all" and "one", and any other
     * value on a repeating event is handled like "one" when times are built. handle treats values
     * other than "all" and "one" as splitting the series from this occurrence onward.
     */
    protected String m_recurcode = "All";
    /**
     * Occurrence start in the client's time zone, written with the pattern "MMM dd, yyyy'T'hh:mm
     * a". It is rendered into the form and comes back as origstart, where handle parses it with
     * the same pattern to find the occurrence being replaced.
     */
    protected String m_origStart = "";
    /**
     * Occurrence end, formatted and posted back as origend exactly like m_origStart.
     */
    protected String m_origEnd = "";
    /**
     * Sub dialog to open inside the form. get clears "alarm" back to "none" when no reminder data
     * is loaded, and handle sets "alarm" when a reminder-only change fails.
     */
    protected String m_subDialog = "none";
    /**
     * User agent of the last GET request, passed to the dialog generator.
     */
    protected String m_browserName = "";
    /**
     * Group preselected in the dialog. Every render path resets it to "All".
     */
    protected String m_groupName = "All";
    /**
     * Reminder of the session user for the shown event. get either loads it from the database or
     * builds an unsaved default that uses the user's preferred advance time.
     */
    protected OTPAlarm m_alarm = null;
    /**
     * Reminder recipients shown in the form. get clears and refills this list, while handle
     * replaces it with a new vector built from the posted alarm list.
     */
    protected Vector<AlarmEmailInfo> m_sendToAlarms = new Vector<AlarmEmailInfo>();
    /**
     * Names of other users who already hold a reminder for this event. The session user is left
     * out, and get clears the list before refilling it.
     */
    protected Vector<String> m_existingAlarms = new Vector<String>();
    /**
     * True when m_alarm is a stored reminder (get) or was requested in the posted form (handle).
     * It is false for the default reminder built in get.
     */
    protected boolean m_bAlarmActive = false;
    /**
     * Message shown at the top of the dialog. An empty string shows none; handle sets it when a
     * date fails to parse or a reminder time has passed.
     */
    protected String m_errmsg = "";
    /**
     * Calendar view name taken from the query and passed to the dialog generator.
     */
    protected String m_view = "day";

    /**
     * Registry index of the "name" attribute. It stays -1 until the static block below has
     * registered the attribute.
     */
    protected static int ATTR_NAME = -1;

    static {
        Class<?> cls = null;
        Attribute  attr = null;
        try {
            // Loads this class by name so the attribute can be registered against it. If loading
            // fails, the stack trace is printed and the JVM exits with status 1, so the resource
            // never runs without its attribute.
            cls = Class.forName("com.dalbetec.otserver.resources.OTPClientEditEvent");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        // String attribute called "name" with a null default, registered for this class; the
        // returned index is stored in ATTR_NAME.
        attr = new StringAttribute("name", null, 2);
        OTPClientEditEvent.ATTR_NAME =
                AttributeRegistry.registerAttribute(cls, attr);

    }

    /**
     * Create a <strong>html form generator</strong> for the event edit
     * dialog.
     */

    protected final HtmlGenerator generateForm() {

        // Renders the edit dialog from the m_ fields. The fields are copied into an
        // EventDialogDisplayGenerator, which writes XML into a new DOM document, and XSLTHandler
        // transforms that document with eventdialog.xsl into HTML appended to the page. Errors are
        // appended as text instead of thrown, so the caller always gets a page back. Values left
        // over from an earlier request are rendered unless the caller resets them first.
        OTPHtmlGenerator g = new OTPHtmlGenerator(m_titleString);
        g.emitBODYTag(false);

        try {
            String fileName = "WWW/otweb/eventdialog.xsl";

            // The stylesheet path is resolved against the Jigsaw server's root directory, not the
            // process working directory.
            File xslFile = new File(getServer().getRootDirectory(), fileName);
            EventDialogDisplayGenerator editDialogGen = new EventDialogDisplayGenerator(m_session, m_eventAction, m_event, m_browserName, m_view);

            // Each setter copies one field into the generator; CreateXML below reads them when it
            // builds the document.
            editDialogGen.SetAccess(m_editaccess, m_deleteaccess);
            editDialogGen.SetConflicts(m_conflicts);
            editDialogGen.SetRecur(m_recurcode);
            editDialogGen.SetOrigStartEnd(m_origStart, m_origEnd);
            editDialogGen.SetGroupSel(m_groupName);
            editDialogGen.SetSubDialog(m_subDialog);
            editDialogGen.SetAlarm(m_alarm, m_bAlarmActive);
            editDialogGen.SetSendToAlarms(m_sendToAlarms);
            editDialogGen.SetExistingAlarms(m_existingAlarms);
            editDialogGen.SetErrMsg(m_errmsg);

            // A fresh empty document is built for every render, and CreateXML fills it with the
            // dialog's elements.
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            editDialogGen.CreateXML(responseXML);
            XSLTHandler myHandler = new XSLTHandler();
            // Transform returns the finished HTML as a string, which is appended after the body
            // tag.
            String response = myHandler.Transform(responseXML, xslFile);

            g.append(response);

        } catch (IOException e) {
            // An IOException, such as a missing stylesheet, becomes this message inside an
            // otherwise normal page.
            g.append("Error, event dialog xsl file not found");
        } catch(ParserConfigurationException pce) {
            // A parser configuration failure is shown with the exception text appended.
            g.append("Error, cannot configure document parser - " + pce.toString());

        }

        return g;
    }

    /**
     * Create a <strong>notification html form</strong>.
     * @param message the message field seed
     * @param bContacts  true if notification includes contacts supplied
     */

    protected final HtmlGenerator generateNotificationForm(OTPUserMessage message, boolean bContacts) {

        // Renders the dialog for notifying people about a changed event. The title is the
        // application name followed by " Notification", and the message to seed the form plus the
        // contacts flag are passed to NotificationDialogDisplayGenerator with the action "send".
        OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");
        g.emitBODYTag(false);

        try {

            // notification.xsl is resolved against the server root directory, in the same way as
            // the event dialog stylesheet.
            File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/notification.xsl");
            NotificationDialogDisplayGenerator notifyDialogGen = new NotificationDialogDisplayGenerator(m_session, message, "send", bContacts);

            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            notifyDialogGen.CreateXML(responseXML);

            // Also write the generated notification XML to disk
            File xmlFile = Files.createTempFile("notification", ".xml").toFile();
            // Writes the generated document as indented UTF-8 XML into a new temporary file whose
            // name starts with "notification" and ends with ".xml". The stream is closed after
            // serializing, and an IOException here yields the same error text as a missing
            // stylesheet.
            FileOutputStream outStream = new FileOutputStream(xmlFile);
            XMLSerializer serialOut = new XMLSerializer(outStream, new OutputFormat(responseXML, "UTF-8", true));
            serialOut.serialize(responseXML.getDocumentElement());
            outStream.close();

            XSLTHandler myHandler = new XSLTHandler();
            // The in-memory document, not the temporary file, is what gets transformed into the
            // page.
            String response = myHandler.Transform(responseXML, xslFile);

            g.append(response);

        } catch (IOException e) {
            // Error text appended in place of the notification form.
            g.append("Error, notification xsl file not found");
        } catch(ParserConfigurationException pce) {
            g.append("Error, cannot configure document parser - " + pce.toString());

        }

        return g;
    }


    /**
     * Create a <strong>html reply</strong> showing the given message.
     * This method can be overriden by subclasses.
     */

    protected HtmlGenerator generateReply(String msg) {

        // Builds a plain page with m_titleString as its title. msg is appended as given, so it is
        // treated as HTML.
        HtmlGenerator g = new HtmlGenerator(m_titleString);
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    /**
     * Encode text for inclusion in an html page.
     * @param text the plain text
     */

    private static String escapeHtml(String text) {
        // String.valueOf turns a null argument into the text "null" instead of failing. Ampersand,
        // less-than, greater-than, double quote and single quote are each replaced by an entity,
        // so "a<b & c" becomes "a&lt;b &amp; c", and every other character is copied. Error pages
        // use this for event ids and exception text.
        String s = String.valueOf(text);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Handle get request
     * @param request the current http request.
     */

    public synchronized Reply get(Request request) throws ProtocolException {
        // Handles a GET for the edit dialog. The query supplies session, id, date, recurcode,
        // subdialog and view. Without a live session it returns the expired page, and for an
        // unknown event an error page. Otherwise it works out edit or view access, adjusts
        // occurrence times, loads reminder data and renders the form. Decoding and date parse
        // failures become 400 errors, and any other exception becomes a 500 page.
        try {
            // Stored before any lookup so that generateForm can pass it to the dialog generator.
            m_browserName = request.getUserAgent();
        
            Reply reply = createDefaultReply(request, 200);
            String query = request.getQueryString();
            // The query string is wrapped in a byte stream because URLDecoder parses from a
            // stream. A request without a query string fails here and ends in the generic 500 page
            // below.
            InputStream in = (InputStream) new ByteArrayInputStream(query.getBytes());
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();

            String encodedID = data.getValue("session");
            String eventID = data.getValue("id");
            String date = data.getValue("date");

            // These three values are stored as received. They steer the occurrence handling and
            // the rendered sub dialog and view.
            m_recurcode = data.getValue("recurcode");
            m_subDialog = data.getValue("subdialog");
            m_view = data.getValue("view");

            // The session token in the query is encoded, so it is decoded before it is looked up
            // in the web client manager.
            String ID = SessionID.Decode(encodedID);

            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

            if (curSession != null) {

                // Refreshes the session's activity before the event is loaded, so it does not
                // expire while the form is open.
                curSession.KeepActive();

                m_event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventID);

                if (m_event != null) {

                    boolean bAlarm = true;
                    OTPUser eventOwner = m_event.GetEventCreator();
                    String sessionUser = curSession.GetUsername();
                    // Sharing rights of the session user on the event owner's calendar. The edit
                    // access string decides between edit and view mode, and CanDeleteEvents
                    // decides m_deleteaccess.
                    OTPPermissionSlip privs = OTPServer.GetServer().GetSharing(eventOwner.GetName(), new OTPName(sessionUser, ""));

                    m_editaccess = privs.GetEditAccessString();

                    if (m_editaccess.length() > 0) {
                        m_titleString = "Edit Event";
                        m_deleteaccess = privs.CanDeleteEvents() ? "yes" : "no";

                        // Both formats below use this calendar, so parsing and formatting happen
                        // in the client's time zone rather than the server's.
                        Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());

                        // Produces text such as a date followed by "T09:30 AM": a literal T, a
                        // 12-hour clock and a marker. handle parses origstart and origend with the
                        // same pattern.
                        SimpleDateFormat clientDateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
                            
                        clientDateTimeFormat.setCalendar(clientCal);

                        // For a repeating event opened on one occurrence, the event's start and
                        // end are rebuilt on the requested date so the form shows that occurrence.
                        // A scope of "all" or a non-repeating event keeps the stored times.
                        if (m_event.GetRecurringInfo().DoesRepeat() && !m_recurcode.equals("all")) {

                            // This is a single occurance of the repeating event
                            SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
                            clientDateFormat.setCalendar(clientCal);
                            Date occurDate = null;
                            
                            // The date is tried as "MMM dd, yyyy" first and then as "MM/dd/yyyy".
                            // If both fail, the ParseException reaches the catch below that
                            // answers 400.
                            try {
                                occurDate = clientDateFormat.parse(date);
                            } catch (ParseException pe) {
                                SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                                altClientDateFormat.setCalendar(clientCal);
                                occurDate = altClientDateFormat.parse(date);                            
                            }
                            
                            // Parsing a date without a time gives the start of that day in the
                            // client's zone, so the calendar now sits at midnight of the
                            // occurrence day.
                            clientCal.setTime(occurDate);

                            Date start = m_event.GetEventStart();
                            Date end = m_event.GetEventEnd();
                            
                            Calendar otherClientCal = Calendar.getInstance(curSession.GetTimeZone());

                            clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
                            clientDateFormat.setCalendar(clientCal);

                            // The series start's hour and minute are added to that midnight. For a
                            // series starting at 14:30, 14 hours and then 30 minutes are added,
                            // giving 14:30 on the occurrence day; seconds are not carried over.
                            otherClientCal.setTime(start);
                            clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));                                
                            clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));                                
                            m_event.SetEventStart(clientCal.getTime());
                            // The occurrence start is kept as text so the form can post it back as
                            // origstart.
                            m_origStart = clientDateTimeFormat.format(clientCal.getTime());
                            
                            // The calendar is reset to the occurrence midnight, and the end's hour
                            // and minute are added to that same date.
                            clientCal.setTime(occurDate);
                            otherClientCal.setTime(end);
                            clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));                                
                            clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));                                
                            m_event.SetEventEnd(clientCal.getTime());

                            m_origEnd = clientDateTimeFormat.format(clientCal.getTime());
                            
                            // For a single-occurrence edit, the event is shown without repetition:
                            // the frequency is set to 0 and all exception dates are removed.
                            if (m_recurcode.equals("one")) {
                                // If only keeping this occurence, strip out recurring info.
                                m_event.GetRecurringInfo().m_HowOften = 0;
                                m_event.GetRecurringInfo().m_exceptions.removeAllElements();
                            }

                        } else {

                            // Whole series or non-repeating event: the stored start and end are
                            // formatted unchanged.
                            m_origStart = clientDateTimeFormat.format(m_event.GetEventStart());
                            m_origEnd = clientDateTimeFormat.format(m_event.GetEventEnd());

                        }

                    } else {

                        // No edit letters were granted, so the dialog opens read-only under this
                        // title.
                        m_titleString = "View Event";
                        m_deleteaccess = privs.CanDeleteEvents() ? "yes" : "no";
                        m_alarm = null;
                        OTPUser loggedUser = new OTPUser(sessionUser, OTPServer.GetServer().GetServerName());

                    }

                    if (bAlarm) {

                        // Both lists live on the resource instance, so entries from the previous
                        // request are cleared before they are refilled.
                        m_sendToAlarms.removeAllElements();
                        m_existingAlarms.removeAllElements();

                        // Looks up the session user's own reminder for this event. When one
                        // exists, it is marked active and its email recipients are copied into
                        // m_sendToAlarms.
                        m_alarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(m_event.GetEventID(), sessionUser);
                        if (m_alarm != null) {

                            m_bAlarmActive = true;

                            Enumeration emails = m_alarm.GetEmailAlarmList();

                            while (emails.hasMoreElements()) {

                                AlarmEmailInfo eInfo = (AlarmEmailInfo)emails.nextElement();
                                m_sendToAlarms.add(eInfo);
                                          
                            }

                        } else {

                            // Without a stored reminder, an unsaved default with a fresh id and
                            // the user's preferred advance time is shown inactive.
                            m_alarm = new OTPAlarm();
                            m_alarm.InitID();
                            m_alarm.SetAdvanceNotice(curSession.GetPrefs().GetAlarmAdvTime());

                            m_bAlarmActive = false;
                            OTPUser loggedUser = new OTPUser(sessionUser, OTPServer.GetServer().GetServerName());

                            // The session user is preselected as a recipient only when they attend
                            // the event, using an entry of type 1, the type that handle checks for
                            // existing per-user reminders.
                            if (m_event.ContainsAttendee(loggedUser)) {

                                AlarmEmailInfo info = new AlarmEmailInfo(sessionUser, (short) 1);
                                m_sendToAlarms.add(info);

                            }

                        }
                    
                        // Walks every reminder stored for the event and records who each one is
                        // scheduled for, except the session user. The loop stops early if the
                        // server reports it is done.
                        OTPAlarmIterator alarmiter = OTPServer.GetServer().GetDBAccess().GetOTPAlarmIterator(m_event.GetEventID(), false);

                        while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done()) {

                            OTPAlarm otherUserAlarm = (OTPAlarm)alarmiter.nextElement();

                            if (!otherUserAlarm.GetScheduledFor().equals(sessionUser)) {
                                m_existingAlarms.add(otherUserAlarm.GetScheduledFor());                            
                            }

                        }

                        // The iterator is closed after the loop ends, including when the server
                        // shutdown check ended it early.
                        alarmiter.close();                        

                    } else {

                        if (m_subDialog.equals("alarm")) {
                            m_subDialog = "none";
                        }

                    }

                    // The remaining dialog fields are set here because generateForm reads all of
                    // its input from them. Conflicts and the error message are cleared, since a
                    // GET starts a fresh edit.
                    m_session = curSession;
                    m_conflicts = null;
                    m_groupName = "All"; // initial selected group
                    m_errmsg = "";
                    reply.setStream(generateForm());
                    
                } else {

                    HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                    g.emitBODYTag(false);
                    // The event id comes from the query, so it is escaped before it goes into the
                    // page.
                    g.append("Event " + escapeHtml(eventID) + " not found on server, unable to edit event.");
                    reply.setStream(g);

                }

            } else {

                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                // With no session for the decoded id, the server's session-expired page is shown
                // inside an error page.
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);

            }

            // Applies to the dialog and to both error pages built above.
            reply.setNoCache(); // Make sure the browser doesn't cache the reply
            return reply;

        } catch (URLDecoderException e) {

                // Form data that URLDecoder cannot decode is answered with 400, thrown as an
                // HTTPException rather than returned.
                Reply error = request.makeReply(400);
                error.setContent("Invalid request:unable to decode form data.");
                throw new HTTPException(error);

        } catch (IOException e) {

            // A read failure while parsing the query string also yields 400.
            Reply error = request.makeReply(400);
            error.setContent("Invalid request: unable to read form data.");
            throw new HTTPException(error);

        } catch (ParseException pe) {

            // Reached when neither date pattern matches the date parameter.
            Reply error = request.makeReply(400);
            error.setContent("Invalid request: unable to parse form data.");
            throw new HTTPException(error);

        } catch (Exception e) {
            // Any other failure, including a missing query string or a missing sharing record,
            // returns a 500 page that shows the escaped exception text.
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append(escapeHtml(e.toString()));
            reply.setStream(g);
            reply.setNoCache();
            return reply;

        }

    }

    /**
     * Handles the posted edit form. With edit letters, it applies the allowed fields, rebuilds
     * recurrence and reminder, and on a clean check commits the event (and, for split edits, the
     * adjusted original). It then shows the notification form or a success page, or redisplays the
     * form with conflicts or an error. Without edit letters, only the session user's reminder is
     * changed. ParseException and any other exception become 500 pages, and a missing or deleted
     * event gets a not-found page.
     */
    public synchronized Reply handle(Request request, URLDecoder data) {

        Reply reply = createDefaultReply(request, 200);

        String eventID = data.getValue("eventid");
        // The event is read twice. originalEvent supplies the stored owner, contacts, recurrence
        // and exceptions, and for split edits it is changed and committed on its own; changedEvent
        // receives the posted values.
        OTPEvent originalEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventID);
        OTPEvent changedEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventID);

        // A missing or deleted event skips all processing and shows the not-found page at the end.
        if (changedEvent != null && !changedEvent.IsDeleted()) {

            try {

                String sessionID = data.getValue("sessionid");

                String ID = SessionID.Decode(sessionID);

                ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

                if (curSession != null) {

                    // The session user's account is loaded by name; it is needed for sharing,
                    // reminders, the modified-by field and the log.
                    OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());

                    Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
                    // Same pattern get uses for origstart and origend, with the same fallback
                    // pattern used for the form's date fields.
                    SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
                    clientDateFormat.setCalendar(clientCal);

                    OTPUser eventOwner = originalEvent.GetEventCreator();
                    OTPPermissionSlip privs = OTPServer.GetServer().GetSharing(eventOwner.GetName(), sessionUser.GetName());
                    String access = privs.GetEditAccessString();

                    // Any edit letter enables the full edit path. An empty string leads to the
                    // reminder-only branch further below.
                    if (access.length() > 0) {

                        m_origStart = data.getValue("origstart");
                        m_origEnd = data.getValue("origend");
 
                        // The original occurrence times must parse with the primary pattern. A
                        // failure here is not turned into a form error; it reaches the
                        // ParseException catch and gives a 500 page.
                        Date origStart = clientDateFormat.parse(m_origStart);
                        Date origEnd = clientDateFormat.parse(m_origEnd);
                        // Placeholders: if a posted date fails to parse, the current time is
                        // stored instead, and bError makes sure the form is shown again rather
                        // than saved.
                        Date eventStart = new Date();
                        Date eventEnd = new Date();
                        
                        String startDate = "", endDate = "", startHour = "", startMinute = "";
                        String startTOD = "", endHour = "", endMinute = "", endTOD = "";
                        boolean bError = false;

                        // Date, time and recurrence fields are read only when the T letter is
                        // granted. Without it, the stored times and recurrence stay as loaded.
                        if (access.contains("T")) {

                            startDate = data.getValue("startdate");
                            endDate = data.getValue("enddate");
                            startHour = data.getValue("starthour");
                            startMinute = data.getValue("startminute");
                            startTOD = data.getValue("starttod");
                            endHour = data.getValue("endhour");
                            endMinute = data.getValue("endminute");
                            endTOD = data.getValue("endtod");

                            // Rebuilds text in the dialog's pattern. A start date, hour "09",
                            // minute "05" and "PM" give the date followed by "T09:05 PM".
                            String eventStartStr = startDate + "T" + startHour + ":" + startMinute + " " + startTOD;
                            String eventEndStr = endDate + "T" + endHour + ":" + endMinute + " " + endTOD;

                            try {                        

                                // The primary pattern is tried first, then "MM/dd/yyyy'T'hh:mm a".
                                // If both fail, the error message is recorded and saving is
                                // blocked.
                                eventStart = clientDateFormat.parse(eventStartStr);

                            } catch (ParseException pe) {

                                try {

                                    SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
                                    altClientDateFormat.setCalendar(clientCal);
                                    eventStart = altClientDateFormat.parse(eventStartStr);

                                } catch (ParseException pe2) {

                                    m_errmsg = "Error in event Start Date format, please use 'Month Date, Year' or 'mm/dd/yyyy' format";
                                    bError = true;
                                }

                            }

                            try {                        

                                // The end string is parsed in the same order with the same
                                // fallback and its own error message.
                                eventEnd = clientDateFormat.parse(eventEndStr);

                            } catch (ParseException pe) {

                                try {

                                    SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
                                    altClientDateFormat.setCalendar(clientCal);
                                    eventEnd = altClientDateFormat.parse(eventEndStr);

                                } catch (ParseException pe2) {

                                    m_errmsg = "Error in event End Date format, please use 'Month Date, Year' or 'mm/dd/yyyy' format";
                                    bError = true;

                                }

                            }

                            changedEvent.SetEventStart(eventStart);
                            changedEvent.SetEventEnd(eventEnd);
                            // Duration in whole seconds, with both times truncated to seconds
                            // before the subtraction. A 09:00 to 10:30 event stores 5400.
                            int actualTime = (int)(eventEnd.getTime()/1000 - eventStart.getTime()/1000);
                            changedEvent.SetActualTime(actualTime);

                            
                        }

                        String isPrivate = data.getValue("private");
                        // A checkbox sends a value only when ticked, so any value marks the event
                        // private and absence clears the flag. This field is not gated by any
                        // access letter.
                        int bPrivate = (isPrivate == null) ? 0 : 1;

                        changedEvent.SetPrivate(bPrivate);

                        if (access.contains("D")) {

                            // The description field becomes the event name, which is also the
                            // source of the notification subject.
                            String name = data.getValue("description");
                            changedEvent.SetEventName(name);
                    
                        }

                        if (access.contains("A")) {

                            String agenda = data.getValue("agenda");
                            changedEvent.SetEventAgenda(agenda);

                        }

                        if (access.contains("I")) {

                            String link = data.getValue("weblink");
                            changedEvent.SetEventLink(link);

                        }

                        if (access.contains("K")) {

                            String keywordID = data.getValue("keyword");
                            // A keyword id that is not a number throws NumberFormatException,
                            // which ends in the generic 500 page.
                            int keyID = Integer.parseInt(keywordID);
                            OTPKeyword newKeyword = OTPServer.GetServer().GetKeyword(keyID);
                            changedEvent.SetEventKeyword(newKeyword);

                        }

                        if (access.contains("L")) {

                            String labelID = data.getValue("label");
                            // The label id is parsed and looked up in the same way as the keyword.
                            int lID = Integer.parseInt(labelID);
                            OTPLabel newLabel = OTPServer.GetServer().GetLabel(lID);
                            changedEvent.SetEventLabel(newLabel);

                        }

                        if (access.contains("U")) {

                            // Each custom field is overwritten only when the form sent it, so a
                            // missing field keeps the stored value.
                            String custom1 = data.getValue("custom1");
                            if (custom1 != null) {
                                changedEvent.SetCustom1(custom1);
                            }

                            String custom2 = data.getValue("custom2");
                            if (custom2 != null) {
                                changedEvent.SetCustom2(custom2);
                            }

                        }
                        
                        if (access.contains("N")) {                    
                    
                            String attendees = data.getValue("attendeelist");
                            Vector<OTPUser> attendeeList = new Vector<OTPUser>();
                            // Semicolon-separated usernames. StringTokenizer skips empty tokens,
                            // so "u1;;u2;" gives two lookups.
                            StringTokenizer tokenString = new StringTokenizer(attendees, ";", false);

                            while (tokenString.hasMoreTokens()) {

                                String username = tokenString.nextToken();
                                OTPUser attendee = OTPServer.GetServer().GetUser(username);
                                attendeeList.add(attendee);

                            }

                            // The attendee list is replaced as a whole, not merged with the stored
                            // one.
                            changedEvent.SetEventAttendees(attendeeList);

                        }

                        boolean bContacts = false;

                        if (access.contains("C")) {

                            String contacts = data.getValue("contactlist"); // String of contacts separated by semicolons
                            // The event's contact list is cleared and refilled from the posted
                            // ids. An id that GetContact cannot resolve is dropped.
                            Vector<String> contactlist = changedEvent.GetContacts();
                            contactlist.clear();

                            if (contacts.length() > 0) {

                                StringTokenizer tokenString = new StringTokenizer(contacts, ";", false);

                                while (tokenString.hasMoreTokens()) {

                                    String contactid = tokenString.nextToken();
                                    OTPContact contact = OTPServer.GetServer().GetContact(contactid);

                                    if (contact != null) {
                                        contactlist.add(contactid);
                                    }

                                }

                                // bContacts tells the result pages that contacts were involved. It
                                // is also set when every contact was removed from an event that
                                // had some, because the original list is checked when the posted
                                // list is empty.
                                bContacts = true;

                            } else if (originalEvent.GetContacts().size() > 0) {

                                bContacts = true;

                            }

                        }

                        // Without the T letter the scope stays "all", so no split happens and the
                        // existing reminder can be removed as for a whole-series edit.
                        String recurcode = "all";

                        if (access.contains("T")) {

                            recurcode = data.getValue("recurcode");

                            // For "one" or a split from this occurrence onward, changedEvent gets
                            // a new id and is treated as not yet stored, so committing it adds a
                            // separate event while the original series is adjusted later.
                            if (!recurcode.equals("all")) {
    
                                // For single or future in series, this event is NEW...
                                changedEvent.InitID(); // Get a unique event number for this event
                                changedEvent.SetInDB(false);  // This is a new event from here on out...
                            
                            }

                            RecurringInfo newRecurInfo = new RecurringInfo();

                            String recurType = data.getValue("recursel");

                            // The stop-after date is combined with the event's end time of day, so
                            // repetition runs until that time on the last allowed day.
                            String repeatUntil = data.getValue("stopafter") + "T" + endHour + ":"
                                               + endMinute + " " + endTOD;
                            String frequency = data.getValue("recurfreq");
                            String daily = data.getValue("recurdaily");
                            String weekly = data.getValue("recurweekly");
                            String monthly = data.getValue("recurmonthly");

                            // The recurrence fields are parsed as numbers; a non-numeric value
                            // throws and ends in the 500 page.
                            newRecurInfo.m_HowOften = Short.parseShort(recurType);
                            newRecurInfo.m_Frequency = Integer.parseInt(frequency);
                            newRecurInfo.m_DailyExceptions = Integer.parseInt(daily);
                            newRecurInfo.m_WeeklyExceptions = Integer.parseInt(weekly);
                            newRecurInfo.m_MonthlyExceptions = Integer.parseInt(monthly);
                            // The reference time zone is carried over from the stored series,
                            // because the form does not send one.
                            newRecurInfo.m_refTimeZone = originalEvent.GetRecurringInfo().m_refTimeZone;

                            // Keep exceptions within a day of the new event's span
                            Enumeration ee = originalEvent.GetRecurringInfo().m_exceptions.elements();
                            // 86400000 ms is 24 hours, so an exception date two days before the
                            // new start is dropped. The window is evaluated before the new
                            // recurrence is set below.
                            while (ee.hasMoreElements()) {
                                                                
                                Date exceptDate = (Date)ee.nextElement();
                                if (exceptDate.getTime() >= changedEvent.GetEventStart().getTime() - 86400000L &&
                                    exceptDate.getTime() <= changedEvent.GetEventLastTime().getTime() + 86400000L) {

                                    newRecurInfo.m_exceptions.add(exceptDate);

                                }
                                
                            }
                            
                            try {

                                // Repeat-until is parsed with the primary pattern and then the
                                // fallback; if both fail, saving is blocked with a form error.
                                newRecurInfo.m_RepeatUntil = clientDateFormat.parse(repeatUntil);

                            } catch (ParseException pe) {

                                try {

                                    SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
                                    altClientDateFormat.setCalendar(clientCal);                                    
                                    newRecurInfo.m_RepeatUntil = altClientDateFormat.parse(repeatUntil);

                                } catch (ParseException pe2) {

                                    m_errmsg = "Error in event Repeat Until format, please use 'Month Date, Year' or 'mm/dd/yyyy' format";
                                    bError = true;

                                }
                            }

                            changedEvent.SetRecurringInfo(newRecurInfo);

                            if (changedEvent.GetRecurringInfo().DoesRepeat()) {

                                // Exceptions can exclude the start day, so the first real
                                // occurrence within the event's span is located, and the event is
                                // moved onto it when it differs.
                                EventOccurance firstOccur = changedEvent.GetNextOccurance(new DateRange(changedEvent.GetEventStart(), changedEvent.GetEventLastTime()));

                                // The start date here could be different from the event start date because of exceptions.
                                if (!firstOccur.GetStartDate().equals(changedEvent.GetEventStart())) {

                                    changedEvent.SetEventStart(firstOccur.GetStartDate());
                                    changedEvent.SetEventEnd(firstOccur.GetEndDate());

                                }

                                // When the end coincides with the event's last time, the series is
                                // stored as non-repeating by setting its frequency to 0.
                                if (changedEvent.GetEventEnd().equals(changedEvent.GetEventLastTime())) {

                                    RecurringInfo eventRecurInfo = changedEvent.GetRecurringInfo();
                                    eventRecurInfo.m_HowOften = 0;
                                    changedEvent.SetRecurringInfo(eventRecurInfo);

                                }

                            }

                        }

                        String alarmID = data.getValue("alarmid");

                        // doalarm is sent only when the reminder is switched on; a null value
                        // means the user wants no reminder.
                        OTPAlarm changedAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(alarmID);
                        String hasAlarm = data.getValue("doalarm");
                        boolean bCanSetAlarm = true;

                        Vector<AlarmEmailInfo> alarmemaillist = new Vector<AlarmEmailInfo>();
                        Vector<String> alarmOtherList = new Vector<String>();

                        
                        if (hasAlarm != null) {
                            
                            // A new reminder is scheduled by and for the session user. It uses
                            // changedEvent's id, which for a split edit is already the new event's
                            // id.
                            if (changedAlarm == null) {

                                changedAlarm = new OTPAlarm();
                                changedAlarm.InitID();
                                changedAlarm.SetScheduledBy(sessionUser.GetUserName());
                                changedAlarm.SetScheduledFor(sessionUser.GetUserName());
                                changedAlarm.SetScheduledForItem(changedEvent.GetEventID());

                            } else {

                                changedAlarm.Revised();

                            }

                            // m_sendToAlarms is rebuilt from the posted list so a redisplayed form
                            // shows what the user chose.
                            m_sendToAlarms = new Vector<AlarmEmailInfo>();

                            String alarmDays = data.getValue("alarmdays");
                            String alarmHours = data.getValue("alarmhours");
                            String alarmMinutes = data.getValue("alarmminutes");                           
                            // Advance notice in minutes: 1 day, 2 hours and 15 minutes gives 1440
                            // + 120 + 15 = 1575.
                            int advanceNotice = Integer.parseInt(alarmDays) * 24 * 60 + Integer.parseInt(alarmHours) * 60 + Integer.parseInt(alarmMinutes);

                            String sendtoMe = data.getValue("sendme");

                            changedAlarm.SetAdvanceNotice(advanceNotice);
                            // sendme "Internal" turns on the display reminder and "Email" the
                            // email reminder; any other value turns both off.
                            changedAlarm.SetAlarmTime(changedEvent.GetEventStart());
                            changedAlarm.DisplayAlarm(sendtoMe.equals("Internal"));
                            changedAlarm.EmailAlarm(sendtoMe.equals("Email"));
                            
                            // The result is kept in bCanSetAlarm. A false value stops the save
                            // further on with the "Reminder time has passed" message.
                            bCanSetAlarm = changedAlarm.SetNextAlarmTime(changedEvent, false);
                            changedAlarm.SetReconciled((short)0);
                            
                            String sendtoOthers = data.getValue("sendothers");
                            String alarmTo = data.getValue("alarmtolist");
                            
                            // Entries have the form id|type, separated by semicolons, so
                            // "u1|1;g2|2" yields id "u1" type 1 and id "g2" type 2. An entry
                            // without "|" makes substring throw and ends in the 500 page.
                            StringTokenizer tokenString = new StringTokenizer(alarmTo, ";", false);

                            while (tokenString.hasMoreTokens()) {

                                String alarmto = tokenString.nextToken();
                                String id = alarmto.substring(0, alarmto.indexOf("|"));
                                String type = alarmto.substring(alarmto.indexOf("|") + 1);
                                short nType = Short.parseShort(type);

                                // A type 1 id without a stored reminder goes into the email list
                                // when it is the session user. With sendothers "Internal" it gets
                                // its own reminder later; otherwise it goes into the email list if
                                // it is a known user with a mail address, or gets its own reminder
                                // if not.
                                if (nType == 1) {
                                    OTPAlarm tempAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(changedEvent.GetEventID(), id);                            
                                    if (tempAlarm == null) {
                                        AlarmEmailInfo info = new AlarmEmailInfo(id, nType);
                                        m_sendToAlarms.add(info);
                                        if (id.equals(sessionUser.GetUserName())) {
                                            // Email alarm for current user
                                            alarmemaillist.add(info);
                                        } else if (sendtoOthers.equals("Internal")) {
                                            // an Internal alarm for an other user or group,
                                            // scheduled later while alarms are locked
                                            alarmOtherList.add(id);
                                        } else {
                                            OTPUser user = OTPServer.GetServer().GetUser(id);
                                            if (user != null && user.GetMailAddress().length() > 0) {
                                                // email alarm for other specific user
                                                alarmemaillist.add(info);
                                            } else {
                                                // group, or alarm for user with no email address
                                                alarmOtherList.add(id);
                                            }
                                        }
                                    } else if (id.equals(sessionUser.GetUserName())) {                                                
                                        // The session user already has a reminder for this event,
                                        // so they stay on the email list of the reminder being
                                        // edited.
                                        AlarmEmailInfo info = new AlarmEmailInfo(id, nType);
                                        alarmemaillist.add(info); // change the alarm in the db.
                                        m_sendToAlarms.add(info);                                  
                                    }
                                } else {
                                    // Entries of any other type go straight into the email list
                                    // without a lookup.
                                    AlarmEmailInfo info = new AlarmEmailInfo(id, nType);
                                    alarmemaillist.add(info);
                                    m_sendToAlarms.add(info);
                                }

                            }

                            // The email list is attached to the reminder, which is kept in m_alarm
                            // so a redisplayed form shows the edited reminder.
                            changedAlarm.SetEmailAlarmList(alarmemaillist);
                            m_alarm = changedAlarm;
                            m_bAlarmActive = true;

                        } else {

                            // Reminder switched off. A stored reminder found by id may be removed
                            // after the event is saved.
                            m_bAlarmActive = false;

                        }

                        // A date parse failure redisplays the edited values with m_errmsg. Nothing
                        // has been committed at this point, and the original event is left as
                        // stored.
                        if (bError) {

                            m_session = curSession;
                            m_event = changedEvent;
                            m_conflicts = null;
                            m_subDialog = "none";
                            m_groupName = "All";
                            reply.setStream(generateForm());

                        } else {

                            Vector<EventConflict> conflicts = new Vector<EventConflict>();

                            // Overlapping events are collected into conflicts. A false result
                            // leads to filtering when the edit splits a series.
                            boolean bRet = OTPServer.GetServer().GetDBAccess().CheckForConflicts(changedEvent, true, false, conflicts);

                            // A split-off event overlaps the series it came from, so those hits
                            // are filtered: for "one", only the replaced occurrence at origStart
                            // and origEnd is dropped, and for a split from this occurrence onward,
                            // every hit on the original event is dropped.
                            if (!bRet && !recurcode.equals("all")) {

                                // if single or future event returning conflict with itself then not a real conflict
                                Vector<EventConflict> realConflicts = new Vector<EventConflict>();                                 
                                Enumeration ce = conflicts.elements();
                                
                                while (ce.hasMoreElements()) {
                                    
                                    EventConflict conflict = (EventConflict)ce.nextElement();

                                    if (conflict.GetEvent().GetEventID().equals(originalEvent.GetEventID())) {

                                        // skip if conflict with existing occurence 
                                        if (recurcode.equals("one")) {

                                            if (origStart.getTime() != conflict.GetOccurance().GetStartDate().getTime() ||
                                                origEnd.getTime() != conflict.GetOccurance().GetEndDate().getTime()) {

                                                realConflicts.addElement(conflict);

                                            }

                                        }

                                    } else {

                                        realConflicts.addElement(conflict);

                                    }

                                }

                                // The filtered list replaces the contents of conflicts, keeping
                                // the vector that is later handed to the form.
                                conflicts.removeAllElements();
                                conflicts.addAll(realConflicts);
                                
                            }

                            // The user can save despite conflicts by sending ignoredoublebook
                            // "yes". Because of ||, the value is read only when conflicts remain.
                            String ignoreconflicts = data.getValue("ignoredoublebook");

                            if (conflicts.isEmpty() || ignoreconflicts.equals("yes")) {

                                // Saving needs the reminder to be off, or on with a next alarm
                                // time that could be set.
                                if ((m_bAlarmActive && bCanSetAlarm) || !m_bAlarmActive) {
                                                                        
                                    // The current time in the client's zone becomes the modified
                                    // date of every event saved below.
                                    Calendar curCal = Calendar.getInstance(curSession.GetTimeZone());

                                    // Split edits also change the original series, which is
                                    // committed before the new event.
                                    if (!recurcode.equals("all")) {
                                         
                                        if (!recurcode.equals("one")) {

                                            // Here, need to change the old event.repeatuntil to the previous
                                            // day and also need to remove the latter exceptions for the original
                                            // event. This is the previous entry
                                        
                                            Calendar newRepeatUntilCal = Calendar.getInstance(curSession.GetTimeZone());
                                            // The original series now repeats until one day before
                                            // the new event's end. A new part running 10:00 to
                                            // 11:00 leaves the original repeating until 11:00 on
                                            // the previous day.
                                            newRepeatUntilCal.setTime(changedEvent.GetEventEnd());
                                            newRepeatUntilCal.add(Calendar.DAY_OF_MONTH, -1);
                                            originalEvent.GetRecurringInfo().m_RepeatUntil = newRepeatUntilCal.getTime();
                                        
                                            // Exceptions lying more than a day after the shortened
                                            // series' last time no longer apply and are removed
                                            // from the original.
                                            Enumeration ee = originalEvent.GetRecurringInfo().m_exceptions.elements();
                                            while (ee.hasMoreElements()) {
                                                                
                                                Date exceptDate = (Date)ee.nextElement();
                                                if (exceptDate.getTime() > originalEvent.GetEventLastTime().getTime() + 86400000L) {
                                                    originalEvent.RemoveException(exceptDate);
                                                }
                                                                
                                            }                                        

                                        } else {

                                            // Single occurance, must add this as an exception date to the original event
                                            
                                            originalEvent.AddException(origStart);

                                        }

                                        // The original's revision is raised, it is marked modified
                                        // with editor and date, and then committed.
                                        originalEvent.SetRevision(originalEvent.GetRevision() + 1);
                                        originalEvent.Modified();
                                        originalEvent.SetEventModifiedBy(sessionUser);
                                        originalEvent.SetModifiedDate(curCal.getTime());
                                        
                                        originalEvent.CommitToDB();
                                    
                                    }

                                    // For a whole-series edit this updates the stored event; for a
                                    // split it stores the new event created with InitID.
                                    changedEvent.SetRevision(changedEvent.GetRevision() + 1);
                                    changedEvent.Modified();
                                    changedEvent.SetEventModifiedBy(sessionUser);
                                    changedEvent.SetModifiedDate(curCal.getTime());
                                    
                                    changedEvent.CommitToDB();

                                    // Logs the event id, the editor and the session's IP address.
                                    OTPUtils.Log("Event edited: " + changedEvent.GetEventID() + " by " +
                                                 sessionUser.GetUserName() + " at " + curSession.GetIPAddress(), 0);

                                    try {

                                        // Reminder records are written only while the alarm lock
                                        // is held. The finally block releases the lock even when a
                                        // write throws.
                                        OTPServer.GetServer().GetDBAccess().LockAlarms(true);

                                        if (m_bAlarmActive) {

                                            // If have other users to alarm, do this here.

                                            Enumeration ae = alarmOtherList.elements();
                                            // Each id in alarmOtherList gets its own reminder
                                            // unless it already has one. The advance notice is
                                            // copied from the session user's reminder, and the id
                                            // itself is the only type 1 recipient.
                                            while (ae.hasMoreElements()) {

                                                String user = (String)ae.nextElement();

                                                // Not having already scheduled by another without asking
                                                OTPAlarm userAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(changedEvent.GetEventID(), user);
                                           
                                                if (userAlarm == null) {

                                                    userAlarm = new OTPAlarm();
                                                    userAlarm.InitID();
                                                    userAlarm.SetScheduledBy(sessionUser.GetUserName());
                                                    userAlarm.SetScheduledFor(user);
                                                    userAlarm.SetScheduledForItem(changedEvent.GetEventID());                                    
                                                    // copy advance notice frm user alarm
                                                    userAlarm.SetAdvanceNotice(changedAlarm.GetAdvanceNotice());
                                                    userAlarm.SetAlarmTime(changedEvent.GetEventStart());
                                                    userAlarm.SetEmailAlarmTime(changedEvent.GetEventStart());
                                                    userAlarm.SetNextAlarmTime(changedEvent, false);
                                                           
                                                    Vector<AlarmEmailInfo> sendAlarmList = new Vector<AlarmEmailInfo>();

                                                    AlarmEmailInfo info = new AlarmEmailInfo(user, (short) 1);
                                                    sendAlarmList.add(info);
                                                    userAlarm.SetEmailAlarmList(sendAlarmList);

                                                    userAlarm.CommitToDB();

                                                }
                                           
                                            }
                                        
                                            // The session user's reminder is stored only when its
                                            // email list has entries; with an empty list it is
                                            // removed, even if the display option was chosen.
                                            if (alarmemaillist.size() > 0) {
                                                changedAlarm.CommitToDB();
                                            } else {
                                                changedAlarm.RemoveFromDB();
                                            }

                                            // Tells the server that stored reminders changed after
                                            // the writes are done.
                                            OTPServer.GetServer().AlarmsChanged();

                                        } else if (changedAlarm != null) {

                                            // Only remove the existing reminder when the whole series was edited.

                                            if (recurcode.equals("all")) {

                                                // With the reminder off, a stored reminder is
                                                // removed only for whole-series edits. For a split
                                                // edit, the reminder found by id is left in place.
                                                changedAlarm.RemoveFromDB();
                                                OTPServer.GetServer().AlarmsChanged();

                                            }

                                        }

                                    } finally {

                                        OTPServer.GetServer().GetDBAccess().UnlockAlarms();

                                    }

                                    // Tells the server that stored events changed, after the
                                    // reminders and the alarm lock are finished.
                                    OTPServer.GetServer().EventsChanged();

                                    // Offer to notify attendees and contacts of the change

                                    if (curSession.GetPrefs().Notify() && (changedEvent.GetEventAttendees().size() > 1 ||
                                                                           (changedEvent.GetEventAttendees().size() == 1 && !changedEvent.ContainsAttendee(sessionUser)) ||
                                                                           changedEvent.GetMessageContactRecipients().length() > 0)) {                                      

                                        // Reached when the user's notify preference is on and
                                        // someone besides the user is involved: more than one
                                        // attendee, a single attendee who is not the user, or
                                        // contact recipients. The message text is built in the
                                        // client's time zone.
                                        String recips = changedEvent.GetMessageRecipients();
                                        String theMessage = changedEvent.GetMessage("changed", curSession.GetTimeZone());

                                        OTPUserMessage newMessage = new OTPUserMessage();                                
                                        newMessage.SetSender(sessionUser.GetUserName());
                                        newMessage.SetRecipients(recips);
                                        newMessage.SetContactRecipients(changedEvent.GetMessageContactRecipients());
                                        newMessage.SetEmailRecipients(changedEvent.GetMessageEmailRecipients());
                                        // The subject is the first 32 characters of the event
                                        // name; a shorter name is used in full.
                                        newMessage.SetSubject(changedEvent.GetEventName().substring(0, Math.min(32, changedEvent.GetEventName().length())));
                                        newMessage.SetMessage(theMessage);

                                        m_session = curSession;
                                        // The notification form takes the place of the success
                                        // page. bContacts tells it whether contacts were part of
                                        // the edit.
                                        reply.setStream(generateNotificationForm(newMessage, bContacts));

                                    } else {

                                        // The success page is read from a template, and its
                                        // |[contactschgd]| token is replaced with "true" or
                                        // "false".
                                        OTPHtmlGenerator g = new OTPHtmlGenerator("Event Created");
                                    
                                        File inf = new File(getServer().getRootDirectory(), "WWW/otweb/editeventsuccess.html");
                                        String template = OTPUtils.StringFromFile(inf);
                                        template = OTPUtils.ReplaceToken(template, "|[contactschgd]|", Boolean.toString(bContacts));                             
                                        g.append(template);
                                        reply.setStream(g);

                                    }

                                } else {

                                    // The reminder time has passed, so the edited values are shown
                                    // again with an error and nothing is committed.
                                    m_session = curSession;
                                    m_event = changedEvent;
                                    m_conflicts = null;
                                    m_subDialog = "none";
                                    m_groupName = "All";
                                    m_errmsg = "Reminder time has passed, unable to set reminder for this event."; 
                                    reply.setStream(generateForm());

                                }

                            } else {
                     
                                // The posted id is restored because a split edit gave changedEvent
                                // a new id. The redisplayed form then still refers to the stored
                                // event while it lists the remaining conflicts.
                                changedEvent.SetEventID(eventID);
                                m_event = changedEvent;
                                m_conflicts = conflicts;
                                m_session = curSession;
                                m_subDialog = "none";
                                m_groupName = "All";
                                m_errmsg = "";
                                reply.setStream(generateForm());

                            }

                        }

                    } else {
                        // If not can edit event, but can edit alarm, lets check
                        // here and just do it.

                        String alarmID = data.getValue("alarmid");
                        // Reminder-only path for users without edit letters. Only the session
                        // user's reminder and any reminders they add for others are touched, and
                        // the event itself only gets a new revision.
                        boolean bCanSetAlarm = true;
                        OTPAlarm changedAlarm = null;

                        try {

                            // The lock is taken before the posted reminder is read, so lookups and
                            // writes see one consistent state until the finally block unlocks.
                            OTPServer.GetServer().GetDBAccess().LockAlarms(true);
                            changedAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(alarmID);
                            OTPAlarm ownAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(changedEvent.GetEventID(), sessionUser.GetUserName());
                            // A posted alarm id is honoured only when it is the session user's own
                            // reminder for this event. Otherwise the id is ignored and, if doalarm
                            // is set, a new reminder is created for the user.
                            if (changedAlarm != null && (ownAlarm == null || !String.valueOf(ownAlarm.GetUniqueID()).equals(String.valueOf(changedAlarm.GetUniqueID())))) {
                                changedAlarm = null;
                            }

                            String hasAlarm = data.getValue("doalarm");

                            if (hasAlarm != null) {
                            
                                if (changedAlarm == null) {

                                    changedAlarm = new OTPAlarm();
                                    changedAlarm.InitID();
                                    changedAlarm.SetScheduledBy(sessionUser.GetUserName());
                                    changedAlarm.SetScheduledFor(sessionUser.GetUserName());
                                    changedAlarm.SetScheduledForItem(changedEvent.GetEventID());
                                    // Only a newly created reminder gets the event start as its
                                    // alarm time here; an existing one keeps its stored alarm
                                    // time.
                                    changedAlarm.SetAlarmTime(changedEvent.GetEventStart());

                                } else {

                                    changedAlarm.Revised();

                                }

                                String alarmDays = data.getValue("alarmdays");
                                String alarmHours = data.getValue("alarmhours");
                                String alarmMinutes = data.getValue("alarmminutes");                           
                                // Same minute calculation as the edit path: days times 1440 plus
                                // hours times 60 plus minutes.
                                int advanceNotice = Integer.parseInt(alarmDays) * 24 * 60 + Integer.parseInt(alarmHours) * 60 + Integer.parseInt(alarmMinutes);

                                String sendtoMe = data.getValue("sendme");

                                changedAlarm.SetAdvanceNotice(advanceNotice);                            
                                bCanSetAlarm = changedAlarm.SetNextAlarmTime(changedEvent, false);
                                changedAlarm.DisplayAlarm(sendtoMe.equals("Internal"));
                                changedAlarm.EmailAlarm(sendtoMe.equals("Email"));
                                changedAlarm.SetReconciled((short)0);

                                // Nothing is stored when no next alarm time could be set. The form
                                // then reopens on the reminder sub dialog with an error.
                                if (bCanSetAlarm) {

                                    String sendtoOthers = data.getValue("sendothers");
                                    String alarmTo = data.getValue("alarmtolist");

                                    Vector<String> alarmToList = new Vector<String>();
                                    Vector<AlarmEmailInfo> alarmEmailList = new Vector<AlarmEmailInfo>();
                                    StringTokenizer tokenString = new StringTokenizer(alarmTo, ";", false);

                                    while (tokenString.hasMoreTokens()) {

                                        alarmTo = tokenString.nextToken();
                                        String id = alarmTo.substring(0, alarmTo.indexOf("|"));
                                        String type = alarmTo.substring(alarmTo.indexOf("|") + 1);
                                        short nType = Short.parseShort(type);

                                        if (nType == 1) {
                                            OTPAlarm tempAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(changedEvent.GetEventID(), id);                            
                                            if (tempAlarm == null) {
                                                // A type 1 id without a reminder gets its own
                                                // reminder when sendothers is "Internal". Otherwise
                                                // it goes on the email list if it is a known user
                                                // with a mail address, and gets its own reminder if
                                                // not.
                                                if (sendtoOthers.equals("Internal")) {
                                                    // an Internal alarm for an other user or group,
                                                    // scheduled below while alarms are locked
                                                    alarmToList.add(id);
                                                } else {
                                                    OTPUser user = OTPServer.GetServer().GetUser(id);
                                                    if (user != null && user.GetMailAddress().length() > 0) {
                                                        // email alarm for other specific user
                                                        AlarmEmailInfo info = new AlarmEmailInfo(id, nType);
                                                        alarmEmailList.add(info);
                                                    } else {
                                                        // group, or alarm for user with no email address
                                                        alarmToList.add(id);
                                                    }
                                                }
                                            } else if (tempAlarm.GetScheduledFor().equals(sessionUser.GetUserName())) {
                                                // this is another alarm scheduled by someone else for the user
                                                // change the alarm in the db.
                                                AlarmEmailInfo info = new AlarmEmailInfo(id, nType);
                                                // The existing reminder belongs to the session user,
                                                // so they stay on the email list.
                                                alarmEmailList.add(info); 
                                            }
                                        } else {
                                            // Entries of other types are added to the email list
                                            // directly.
                                            AlarmEmailInfo info = new AlarmEmailInfo(id, nType);
                                            alarmEmailList.add(info);
                                        }

                                    }

                                    // Reminders for other ids are created only where none exists.
                                    // Their next alarm and email times are copied from the session
                                    // user's reminder rather than computed separately.
                                    Enumeration ae = alarmToList.elements();
                                    while (ae.hasMoreElements()) {

                                        String user = (String)ae.nextElement();
                                        OTPAlarm userAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(changedEvent.GetEventID(), user);
                                           
                                        if (userAlarm == null) {

                                            userAlarm = new OTPAlarm();
                                            userAlarm.InitID();
                                            userAlarm.SetScheduledBy(sessionUser.GetUserName());
                                            userAlarm.SetScheduledFor(user);
                                            userAlarm.SetScheduledForItem(changedEvent.GetEventID());
                                                           
                                            Vector<AlarmEmailInfo> sendAlarmList = new Vector<AlarmEmailInfo>();

                                            AlarmEmailInfo info = new AlarmEmailInfo(user, (short) 1);
                                            sendAlarmList.add(info);
                                            userAlarm.SetEmailAlarmList(sendAlarmList);

                                            userAlarm.SetAdvanceNotice(changedAlarm.GetAdvanceNotice());
                                            userAlarm.SetAlarmTime(changedEvent.GetEventStart());
                                            userAlarm.SetEmailAlarmTime(changedEvent.GetEventStart());
                                            userAlarm.SetNextAlarmTime(changedAlarm.GetNextAlarmTime());
                                            userAlarm.SetNextEmailAlarmTime(changedAlarm.GetNextAlarmTime());

                                            userAlarm.CommitToDB();

                                        }
                                           
                                    }
                                        
                                    // The user's reminder is stored only when its email list has
                                    // entries; otherwise it is removed.
                                    if (alarmEmailList.size() > 0) {
                                        changedAlarm.CommitToDB();
                                    } else {
                                        changedAlarm.RemoveFromDB();
                                    }

                                    // The event's revision is raised and committed even though its
                                    // fields were not edited here.
                                    changedEvent.SetRevision(changedEvent.GetRevision() + 1);
                                    changedEvent.CommitToDB();

                                    OTPServer.GetServer().EventsChanged();
                                    OTPServer.GetServer().AlarmsChanged();


                                }

                            } else if (changedAlarm != null) {

                                // Reminder switched off while the user has one: it is removed and
                                // the event revision is raised.
                                changedAlarm.RemoveFromDB();
                                changedEvent.SetRevision(changedEvent.GetRevision() + 1);
                                changedEvent.CommitToDB();

                                OTPServer.GetServer().EventsChanged();
                                OTPServer.GetServer().AlarmsChanged();

                            }

                        } finally {

                            // Always runs, so an exception inside the reminder work still releases
                            // the alarm lock.
                            OTPServer.GetServer().GetDBAccess().UnlockAlarms();

                        }

                        // bCanSetAlarm stays true when no reminder was requested, so turning a
                        // reminder off also leads to the success page.
                        if (bCanSetAlarm) {

                            if (changedAlarm != null) {
                                // A log line is written only when a reminder was involved.
                                OTPUtils.Log("Reminder edited: " + changedAlarm.GetUniqueID() + " by " +
                                             sessionUser.GetUserName() + " at " + curSession.GetIPAddress(), 0);
                            }

                            // The same success template as the edit path, appended without token
                            // replacement.
                            OTPHtmlGenerator g = new OTPHtmlGenerator("Reminder Changed");
                                    
                            File inf = new File(getServer().getRootDirectory(), "WWW/otweb/editeventsuccess.html");
                            String template = OTPUtils.StringFromFile(inf);
                            g.append(template);
                            reply.setStream(g);

                        } else {

                            // The reminder time has passed, so the dialog reopens on the reminder
                            // sub dialog with the error and nothing stored.
                            m_session = curSession;
                            m_event = changedEvent;
                            m_conflicts = null;
                            m_subDialog = "alarm";
                            m_groupName = "All";
                            m_errmsg = "Reminder time has passed, unable to set reminder for this event."; 
                            reply.setStream(generateForm());

                        }

                    }
                    
                } else {

                    // No session matches the posted id, so the expired-session page is shown.
                    HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                    g.emitBODYTag(false);
                    String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                    g.append(response);
                    reply.setStream(g);

                }

            } catch (ParseException pe) {

                // A failed origstart or origend parse replaces the 200 reply with a 500 page
                // showing the escaped exception text.
                reply = createDefaultReply(request, 500);
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                g.append(escapeHtml(pe.toString()));
                reply.setStream(g);

            } catch (Exception e) {

                // Any other exception, such as a bad number or a malformed alarm entry, ends the
                // same way with a 500 page.
                reply = createDefaultReply(request, 500);
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                g.append(escapeHtml(e.toString()));
                reply.setStream(g);

            }

        } else {

            // The event is missing or marked deleted, so the user is asked to close the dialog and
            // refresh.
            OTPHtmlGenerator g = new OTPHtmlGenerator("Event Not Found");
            g.append("Event does not exist on server, please close this dialog and refresh your view.");
            reply.setStream(g);

        }
        
        // Every reply from this method, including the error pages, is marked as not cacheable.
        reply.setNoCache(); // Make sure the browser doesn't cache the reply
        return reply;

    }

}
