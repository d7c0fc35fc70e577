/*
 * Handles the web calendar client's request to change an event in place: moving it by minutes or
 * days, resizing it, or reassigning it from one user to another. The synchronized get parses the
 * query, validates the session, checks sharing rights and applies the offsets. It then checks the
 * recurrence for self-overlap and looks for conflicts. On a clean result it commits the event,
 * splitting a recurring series when one occurrence or later ones were edited, and shows a
 * notification or success page. Otherwise it stores the event, conflicts, alarms and access
 * strings in instance fields that generateForm reads to render the edit dialog.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.client.winclient.EventConflict;
import com.dalbetec.otserver.db.iterators.OTPAlarmIterator;
import com.dalbetec.otserver.db.objects.AlarmEmailInfo;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.objects.RecurringInfo;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.client.xmlgen.EventDialogDisplayGenerator;
import com.dalbetec.otserver.web.client.xmlgen.NotificationDialogDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * Applies changes made to an event in the web client (moving, resizing, reassigning)
 * and updates the record in the database.
 */
public class OTPClientChangeEvent extends PostableFrame {

    /**
     * Index that AttributeRegistry returns for the "name" attribute; it stays -1 until the static
     * block below has run.
     */
    protected static int ATTR_NAME = -1;

    static {
        Class clazz = null;
        Attribute attribute = null;
        // Registers a mandatory "name" string attribute, with no default, for this frame class. If
        // the class cannot be looked up, the stack trace is printed and the whole JVM exits, so
        // registration never runs with a null class.
        try {
            clazz = Class
                    .forName("com.dalbetec.otserver.resources.OTPClientChangeEvent");

        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        attribute = new StringAttribute("name", null, Attribute.MANDATORY);
        ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
    }
    /**
     * Raw "date" query value for the occurrence being edited; get parses it as "MMM dd, yyyy"
     * first and falls back to "MM/dd/yyyy".
     */
    protected String m_date = null;
    /**
     * Read by both dialog generators; get assigns it just before each call to generateForm or
     * generateNotificationForm.
     */
    protected ClientSession m_session = null;
    /**
     * Action passed to the edit dialog generator.
     */
    protected String m_eventAction = "/otweb/OTPClientEditEvent";
    /**
     * Edit access string handed to the dialog; get replaces it with the sharing string of the
     * event's creator before re-rendering the form.
     */
    protected String m_editaccess = "TDNLKCAIUPO";
    /**
     * Either "yes" or "no", set from the creator's sharing permissions before the form is rebuilt.
     */
    protected String m_deleteaccess = "yes";
    protected OTPEvent m_event = null;
    /**
     * Recurrence scope from the query; get compares it with "all", "future" and "one", and
     * rewrites "future" to "all" when the edited occurrence is the series' first.
     */
    protected String m_recurcode = "";
    /**
     * Conflicts shown in the form: filled after a failed conflict check, null after a self-overlap
     * error, empty when a recurring event was dragged across days.
     */
    protected Vector<EventConflict> m_conflicts = null;
    /**
     * Start and end of the edited occurrence, formatted in the session time zone with the
     * date-time pattern used by get.
     */
    protected String m_origStart = "";
    protected String m_origEnd = "";
    protected String m_browserName = "";
    /**
     * Alarm of the current user for this event, or a fresh unsaved alarm when none exists;
     * m_bAlarmActive tells the dialog which case applies.
     */
    protected OTPAlarm m_alarm = null;
    /**
     * Both lists live on the shared frame instance and are cleared at the start of each get, so
     * entries from an earlier request do not leak into the next dialog.
     */
    protected Vector<AlarmEmailInfo> m_sendToAlarms = new Vector<AlarmEmailInfo>();
    protected Vector<String> m_existingAlarms = new Vector<String>();
    protected boolean m_bAlarmActive = false;
    /**
     * View name from the query, passed through to the edit dialog.
     */
    protected String m_view = "day";
    /**
     * Set when a recurring event overlaps itself and shown in the re-rendered form.
     */
    protected String m_errmsg = "";

    /**
     * Generates the HTML form to allow the user to edit the event.
     */
    protected final HtmlGenerator generateForm() {
        // Page wrapper titled for editing; the transformed dialog markup is appended into it.
        OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Event");

        g.emitBODYTag(false);

        try {
            // The stylesheet path is resolved against the server root directory, so the dialog
            // depends on that file being deployed there.
            File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/eventdialog.xsl");

            // Every value given to the generator comes from instance fields that get has just set;
            // calling this method before get fills them would render stale or null data.
            EventDialogDisplayGenerator editDialogGen = new EventDialogDisplayGenerator(m_session,
                    m_eventAction, m_event, m_browserName, m_view);
            editDialogGen.SetAccess(m_editaccess, m_deleteaccess);
            editDialogGen.SetRecur(m_recurcode);
            // The drag flag is always "true" here, because this resource only handles changes made
            // directly in the client views.
            editDialogGen.SetDrag("true");
            editDialogGen.SetConflicts(m_conflicts);
            editDialogGen.SetOrigStartEnd(m_origStart, m_origEnd);
            editDialogGen.SetAlarm(m_alarm, m_bAlarmActive);
            editDialogGen.SetSendToAlarms(m_sendToAlarms);
            editDialogGen.SetExistingAlarms(m_existingAlarms);
            editDialogGen.SetErrMsg(m_errmsg);
            
            // A new empty DOM document is built for every call; the generator writes the dialog
            // model into it and the stylesheet turns that into HTML.
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            
            editDialogGen.CreateXML(responseXML);
            
            XSLTHandler myHandler = new XSLTHandler();
            
            // The transformed result comes back as one string and is appended unchanged to the
            // page.
            String response = myHandler.Transform(responseXML, xslFile);
            
            g.append(response);
        } catch (IOException e) {
            // A missing or unreadable stylesheet does not fail the request; the message goes into
            // the page and the reply status stays as the caller set it.
            g.append("Error, xsl file not found");
        } catch (ParserConfigurationException pce) {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }

        return g;
    }

    /**
     * Builds the notification dialog for a message that get has prepared, passing "send" as the
     * action and the contacts flag through to the generator. It reads m_session, so get sets that
     * field first. The page is produced the same way as in generateForm: an empty DOM filled by
     * the generator, then transformed with notification.xsl from the server root.
     */
    protected final HtmlGenerator generateNotificationForm(OTPUserMessage message, boolean bContacts) {
        OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");

        g.emitBODYTag(false);

        try {
            File xslFile = new File(getServer().getRootDirectory(), 
                    "WWW/otweb/notification.xsl");

            NotificationDialogDisplayGenerator notifyDialogGen = 
                new NotificationDialogDisplayGenerator(m_session, message, "send", bContacts);

            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            
            notifyDialogGen.CreateXML(responseXML);
            
            XSLTHandler myHandler = new XSLTHandler();
            
            String response = myHandler.Transform(responseXML, xslFile);
            
            g.append(response);
        } catch (IOException e) {
            // As in generateForm, stylesheet and parser errors end up as text in the page instead
            // of an error status.
            g.append("Error, notification xsl file not found");
        } catch (ParserConfigurationException pce) {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }

        return g;

    }

    /**
     * Processes user submission.  Determines if the session is valid and then updates the
     * event based on the changed values.  Checks for conflicts and recurrence overlap.
     * Returns the form to allow the user to edit if there
     * are conflicts or recurrence overlap. Handles the special case of dragging & dropping an event.
     */
    @Override
	public synchronized Reply get(Request request) {
        try {

            // The user agent is kept for the edit dialog, which receives it as the browser name.
            m_browserName = request.getUserAgent();
            // Clearing these lists first is required, because get adds to them and the frame
            // instance is reused for every request.
            m_sendToAlarms.clear();
            m_existingAlarms.clear();

            Reply reply = createDefaultReply(request, Reply.OK);

            // A request without a query string, or without any of the offset or recurcode
            // parameters, raises an exception in the code below. The outer catch turns that into a
            // 500 error page.
            String query = request.getQueryString();

            InputStream in = new ByteArrayInputStream(query.getBytes());

            URLDecoder data = new URLDecoder(in, getOverrideFlag());

            data.parse();

            String encodedID = data.getValue("session");
            // Unique ID of the event; it is used both to load the event and to restore its ID when
            // the form is shown again.
            String eventid = data.getValue("id");  //event id
            m_date = data.getValue("date");
            // Offsets are decimal strings in minutes (start, length) and days (day); the literal
            // "0" means no change for that part.
            String startoffset = data.getValue("startoffset");
            String lengthoffset = data.getValue("lengthoffset");
            String dayoffset = data.getValue("dayoffset");
            // Reassignment is only attempted when olduser and newuser are both present and differ.
            String olduser = data.getValue("olduser");
            String newuser = data.getValue("newuser");  //user to switch the appointment to
            m_recurcode = data.getValue("recurcode");
            m_view = data.getValue("view");

            String ID = SessionID.Decode(encodedID);

            // A null session means the ID is unknown or expired, which leads to the
            // session-expired page at the end.
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(
                    ID);

            if (curSession != null) {  //session is valid

                // Marks the session as active so that this change request keeps it alive.
                curSession.KeepActive();

                OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());

                // The event is loaded twice. changedEvent receives every modification, while
                // originalEvent is used to compare against the stored start, to filter conflicts
                // and to cut or shift the existing series.
                OTPEvent originalEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(
                        eventid);

                OTPEvent changedEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(
                        eventid);

                //a move needs the owner's leave to edit the time, a reassignment also the attendees
                String access = ((changedEvent != null) && !changedEvent.IsDeleted()) ?
                    OTPServer.GetServer().GetSharing(changedEvent.GetEventCreator().GetName(),
                            new OTPName(sessionUser.GetUserName(), "")).GetEditAccessString() : "";

                // Access is refused when the event exists and is not deleted but either the
                // creator's edit string for this user lacks 'T', or a real reassignment is
                // requested and the string lacks 'N'. For example, an access string without 'N'
                // still allows a move with olduser equal to newuser, but blocks a move that
                // changes the user.
                if ((changedEvent != null) && !changedEvent.IsDeleted() && (access.indexOf('T') < 0 ||
                        (olduser != null && newuser != null && !olduser.equals(newuser) && access.indexOf('N') < 0))) {
                    HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                    g.emitBODYTag(false);
                    g.append(changedEvent.GetEventCreator().GetUserName() +
                            " has not given you permission to change this event.");
                    reply.setStream(g);
                } else if ((changedEvent != null) && !changedEvent.IsDeleted()) {

                    // All date arithmetic below uses calendars in the session's time zone, so the
                    // offsets and the time of day match what the user saw.
                    Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());

                    // Pattern with abbreviated month, day, year, a literal T, then a 12-hour time
                    // with AM/PM; used for the original start and end shown in the form.
                    SimpleDateFormat clientDateTimeFormat = new SimpleDateFormat(
                            "MMM dd, yyyy'T'hh:mm a");

                    clientDateTimeFormat.setCalendar(clientCal);

                    // The change is applied directly unless the day offset is non-zero, the event
                    // repeats, and the scope is "all" or "future". For example, dayoffset "2" on a
                    // repeating event with recurcode "future" skips to the else branch near the
                    // end, which only opens the edit form.
                    if (dayoffset.equals("0") || !changedEvent.GetRecurringInfo().DoesRepeat() ||
                            (!m_recurcode.equals("all") && !m_recurcode.equals("future"))) {

                        // Both default to the current time; they only get meaningful values when
                        // the scope is not "all", and only those branches read them later.
                        Date exceptStart = new Date();
                        Date exceptEnd = new Date();

                        // For a single occurrence or later ones, changedEvent is first rebuilt to
                        // start at the clicked occurrence rather than at the series start.
                        if (!m_recurcode.equals("all")) {

                            //get the date/time of the occurance that has been changed

                            SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");

                            clientDateFormat.setCalendar(clientCal);

                            Date occurDate = null;

                            try {
                                // If the fallback pattern also fails, its ParseException escapes
                                // to the outer catch and the user gets a 500 error page.
                                occurDate = clientDateFormat.parse(m_date);
                            } catch (ParseException pe) {
                                // fall back to the numeric date format

                                SimpleDateFormat altClientDateFormat = new SimpleDateFormat(
                                        "MM/dd/yyyy");

                                altClientDateFormat.setCalendar(clientCal);

                                occurDate = altClientDateFormat.parse(m_date);

                            }

                            // After parsing, clientCal sits at midnight of the occurrence date in
                            // the session time zone.
                            clientCal.setTime(occurDate);

                            //Let's use the day selected but set the time from the start time.

                            Date start = changedEvent.GetEventStart();

                            // The series start is read in the same time zone, so its hour and
                            // minute can be added to that midnight.
                            Calendar otherClientCal = Calendar.getInstance(curSession.GetTimeZone());

                            otherClientCal.setTime(start);

                            // Only hours and minutes are added, so seconds are dropped. For
                            // example, date 00:00 plus a series start of 09:30 gives an occurrence
                            // start of 09:30 on the clicked day.
                            clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
                            clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));

                            // exceptStart records where the occurrence began before any offsets;
                            // it is later used to cut the series or to add an exception.
                            changedEvent.SetEventStart(clientCal.getTime());  //reset the start time to get proper exception
                            exceptStart.setTime(clientCal.getTimeInMillis());

                            m_origStart = clientDateTimeFormat.format(clientCal.getTime());

                            // The end is the occurrence start plus the event's actual time in
                            // seconds; with 3600 seconds, a 09:30 start gives 10:30.
                            clientCal.add(Calendar.SECOND, changedEvent.GetActualTime());

                            changedEvent.SetEventEnd(clientCal.getTime());  //reset the end time to get end exception
                            exceptEnd.setTime(clientCal.getTimeInMillis());

                            m_origEnd = clientDateTimeFormat.format(clientCal.getTime());

                            //we need to modify the recurringinfo for repeat until as well

                            if (m_recurcode.equals("one")) {
                                // With scope "one", the split-off occurrence becomes a standalone
                                // event: HowOften 0 and no exceptions carried over from the
                                // series.
                                changedEvent.GetRecurringInfo().m_HowOften = 0;
                                changedEvent.GetRecurringInfo().m_exceptions.removeAllElements();
                            } else {
                                // If the "future" occurrence is the series' first, editing it and
                                // every later one is the same as editing the whole series.
                                // Switching to "all" keeps the ID, skips the conflict filter and
                                // leaves the original series untouched.
                                if (changedEvent.GetEventStart().equals(originalEvent.GetEventStart())) {
                                    m_recurcode = "all";
                                }
                            }

                        } else {
                            // For the whole series, the original start and end are simply the
                            // stored ones.
                            m_origStart = clientDateTimeFormat.format(changedEvent.GetEventStart());

                            m_origEnd = clientDateTimeFormat.format(changedEvent.GetEventEnd());
                        }

                        //now let's set the new time

                        Calendar clientCalStart = Calendar.getInstance(curSession.GetTimeZone());
                        // These calendars start from the current start and end, which are the
                        // occurrence's when one was rebuilt above.
                        clientCalStart.setTime(changedEvent.GetEventStart());

                        Calendar clientCalEnd = Calendar.getInstance(curSession.GetTimeZone());
                        clientCalEnd.setTime(changedEvent.GetEventEnd());

                        // The start offset moves only the start and the length offset moves only
                        // the end. Start 30 with length 30 moves a 09:00–10:00 event to
                        // 09:30–10:30, while start 0 with length 15 stretches it to 10:15.
                        if (!startoffset.equals("0")) {
                            clientCalStart.add(Calendar.MINUTE, Integer.parseInt(startoffset));
                            changedEvent.SetEventStart(clientCalStart.getTime());
                        }
                        if (!lengthoffset.equals("0")) {
                            clientCalEnd.add(Calendar.MINUTE, Integer.parseInt(lengthoffset));
                            changedEvent.SetEventEnd(clientCalEnd.getTime());
                        }

                        // The day shift is applied on top of the minute offsets, because both
                        // calendars already contain them, and it moves start and end by the same
                        // number of days.
                        if (!dayoffset.equals("0")) {
                            int dayoff = Integer.parseInt(dayoffset);
                            clientCalStart.add(Calendar.DATE, dayoff);
                            clientCalEnd.add(Calendar.DATE, dayoff);
                            changedEvent.SetEventStart(clientCalStart.getTime());
                            changedEvent.SetEventEnd(clientCalEnd.getTime());
                        }

                        //reset actual time since may have changed
                        int newDuration = 
                            (int) ((changedEvent.GetEventEnd().getTime() - 
                                    changedEvent.GetEventStart().getTime())/1000);
                        // Duration is recomputed in seconds from the final start and end; 09:00 to
                        // 10:30 gives 5400.
                        changedEvent.SetActualTime(newDuration);

                        //switching who appointment is booked for
                        if (olduser != null && newuser != null && !olduser.equals(newuser)) {
                            // Unknown user names are skipped silently. The old attendee is removed
                            // by path name, and the new one is only added if not already present,
                            // so duplicates are avoided.
                            OTPUser oldUser = OTPServer.GetServer().GetUser(olduser);

                            if (oldUser != null) {
                                changedEvent.RemoveAttendee(oldUser.GetPathName());
                            }

                            OTPUser newUser = OTPServer.GetServer().GetUser(newuser);

                            if (newUser != null && !changedEvent.ContainsAttendee(newUser)) {
                                changedEvent.GetEventAttendees().addElement(newUser);
                            }
                        }

                        // Set by the self-overlap check; when true, the conflict check and the
                        // commit are skipped and the form is shown again.
                        boolean bError = false;

                        //we were editing an occurance, so we have a new event.
                        if (!m_recurcode.equals("all")) {
                            // The original series keeps its ID and is adjusted separately after a
                            // successful conflict check.
                            changedEvent.InitID();  //this makes it "new" when we add to db
                            changedEvent.SetInDB(false);
                        }

                        //adjust the recurrence to the new start time
                        if (changedEvent.GetRecurringInfo().DoesRepeat()) {

                            // Only a start change moves the repeat-until time. Its date is kept
                            // but the time of day becomes the new start's: an until of 09:00
                            // becomes 10:30 when the start moves to 10:30. The existing Date
                            // object is updated in place.
                            if (!startoffset.equals("0")) { //set new time for repeat until
                                Calendar repeatUntilCal = 
                                    Calendar.getInstance(curSession.GetTimeZone());
                                repeatUntilCal.setTime(changedEvent.GetRecurringInfo().m_RepeatUntil);

                                repeatUntilCal.set(repeatUntilCal.get(Calendar.YEAR), 
                                                   repeatUntilCal.get(Calendar.MONTH), 
                                                   repeatUntilCal.get(Calendar.DATE),
                                                   clientCalStart.get(Calendar.HOUR_OF_DAY),
                                                   clientCalStart.get(Calendar.MINUTE),
                                                   clientCalStart.get(Calendar.SECOND));
                                changedEvent.GetRecurringInfo().
                                m_RepeatUntil.setTime(repeatUntilCal.getTimeInMillis());
                            }

                            // A start equal to the repeat-until leaves a single occurrence, so
                            // HowOften is cleared before the overlap check asks DoesRepeat again.
                            if (changedEvent.GetEventStart().equals(
                                    changedEvent.GetRecurringInfo().m_RepeatUntil)) {
                                RecurringInfo eventRecurInfo = changedEvent.GetRecurringInfo();
                                eventRecurInfo.m_HowOften = 0;
                                changedEvent.SetRecurringInfo(eventRecurInfo);
                            }

                            //check for overlap in first occurance and the recurring occurance
                            if (changedEvent.GetRecurringInfo().DoesRepeat()) {
                                //get the first occurance of the event
                                Date startrange = changedEvent.GetEventEnd();
                                // The search for the second occurrence begins one second after the
                                // first ends and runs to the event's last time.
                                EventOccurance nextOccur = changedEvent.GetNextOccurance(
                                        new DateRange(new Date(startrange.getTime() + 1000), 
                                                changedEvent.GetEventLastTime()), 
                                                    false, true);

                                // Overlap means the first occurrence ends at or after the next one
                                // starts; a daily event stretched to 25 hours fails this check.
                                if (changedEvent.GetEventEnd().getTime() >= nextOccur.GetStartDate().getTime()) {
                                    m_errmsg = "Recurring Event overlaps itself. Please adjust " + 
                                    "start or end date/time.";
                                    bError = true;
                                }
                            }
                        }

                        //remove any out dated exceptions
                        Enumeration ee = changedEvent.GetRecurringInfo().m_exceptions.elements();

                        // Exceptions are kept only within one day before the start and one day
                        // after the last occurrence; any outside that window can no longer match
                        // an occurrence and are removed.
                        while (ee.hasMoreElements()) {
                            Date exceptDate = (Date) ee.nextElement();

                            if (!(exceptDate.getTime() >= changedEvent.GetEventStart().getTime()
                                    - (1000 * 60 * 60 * 24)) || 
                                    exceptDate.getTime() > changedEvent.GetEventLastTime().getTime() +
                                    (1000 * 60 * 60 * 24)) {
                                changedEvent.RemoveException(exceptDate);
                            }
                        }

                        //gather the alarm info so we can set it
                        m_alarm = OTPServer.GetServer().GetDBAccess()
                                .GetAlarmForUser(changedEvent.GetEventID(), sessionUser
                            .GetUserName());
                        
                        // An existing alarm is marked active and its e-mail recipients are copied
                        // into the list shown by the dialog.
                        if (m_alarm != null) {
                            m_bAlarmActive = true;

                            Enumeration emails = m_alarm.GetEmailAlarmList();

                            while (emails.hasMoreElements()) {
                                AlarmEmailInfo eInfo = (AlarmEmailInfo) emails.nextElement();
                                m_sendToAlarms.add(eInfo);
                            }
                        } else {
                            // Without a stored alarm, a fresh one with a new ID is prepared but
                            // not saved; it only feeds the dialog.
                            m_bAlarmActive = false;
                            m_alarm = new OTPAlarm();
                            m_alarm.InitID();  //initialize so a new database id will be assigned
                            // This user object, built with the server name, exists only for the
                            // attendee comparison that follows.
                            OTPUser loggedUser = new OTPUser(sessionUser.GetUserName(),
                                                             OTPServer.GetServer().GetServerName());

                            //if user is attendee, set them as the defaulted alarm user
                            if (changedEvent.ContainsAttendee(loggedUser)) {
                                AlarmEmailInfo info = 
                                    new AlarmEmailInfo(sessionUser.GetUserName(), 
                                                                    OTPAlarm.kSendToResource);
                                // A logged-in attendee is pre-selected as recipient of the new
                                // alarm.
                                m_sendToAlarms.add(info);
                            }
                        }
                        
                        // Collects the names of other users who have alarms on this event; the
                        // loop stops early if the server is shutting down.
                        OTPAlarmIterator alarmiter =  
                            OTPServer.GetServer().GetDBAccess().GetOTPAlarmIterator(
                                changedEvent.GetEventID(), true, false);

                        while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done()) {
                            OTPAlarm otherUserAlarm = (OTPAlarm) alarmiter.nextElement();

                            if (!otherUserAlarm.GetScheduledFor().equals(sessionUser.GetUserName())) {
                                m_existingAlarms.add(otherUserAlarm.GetScheduledFor());
                            }
                        }

                        // The database iterator is closed explicitly after the loop.
                        alarmiter.close();

                        // Conflicts are only checked when the recurrence does not overlap itself.
                        if (!bError) {
                            Vector<EventConflict> conflicts = new Vector<EventConflict>();

                            // The check fills the conflicts vector; an empty vector after
                            // filtering is what permits the commit.
                            boolean bRet = OTPServer.GetServer().GetDBAccess().CheckForConflicts(
                                    changedEvent, true, false, conflicts);

                            if (!bRet && !m_recurcode.equals("all")) {
                                //remove original event from conflict list
                                Iterator<EventConflict> ce = conflicts.iterator();

                                // Because changedEvent now has a fresh ID, the series it was split
                                // from can appear as a conflict; entries with the original event's
                                // ID are dropped.
                                while (ce.hasNext()) {
                                    EventConflict conflict = ce.next();

                                    if (conflict.GetEvent().GetEventID()
                                            .equals(originalEvent.GetEventID())) {
                                        ce.remove();
                                    }
                                }
                            }

                            // With no conflicts, changes are committed: the original series first,
                            // then the changed event.
                            if (conflicts.isEmpty()) {
                                //successfully scheduled...commit change to database

                                Calendar curCal =
                                    Calendar.getInstance(curSession.GetTimeZone());

                                // The original series only needs adjusting when an occurrence was
                                // split off from it.
                                if (!m_recurcode.equals("all")) {
                                    //editing this and later occurrences, so end the original series
                                    //at the previous occurrence
                                    if (!m_recurcode.equals("one")) {
                                        // For "future", the original series is ended at the start
                                        // of the occurrence before the edited one.
                                        EventOccurance prevOccur =
                                            originalEvent.GetRecurringInfo().GetPrevOccurance(
                                                    new DateRange(originalEvent.GetEventStart(),
                                                                  originalEvent.GetEventEnd()), 
                                                                      new DateRange(exceptStart, exceptEnd));
                                        originalEvent.GetRecurringInfo().m_RepeatUntil =
                                            prevOccur.GetStartDate();

                                        // Events with mobile sync info are flagged so the change
                                        // is pushed to the device.
                                        if (originalEvent.HasBBSyncInfo()) {
                                            originalEvent.SetReconciled(OTPEvent.kChangedForceMobileSync);
                                        }

                                        //remove any old out of range exceptions
                                        Enumeration ee1 =
                                            originalEvent.GetRecurringInfo().m_exceptions.elements();

                                        // Exceptions more than one day past the shortened series'
                                        // last time are removed.
                                        while (ee1.hasMoreElements()) {
                                            Date exceptDate = (Date) ee1.nextElement();

                                            if (exceptDate.getTime() > originalEvent.GetEventLastTime().getTime()
                                                    + (1000 * 60 * 60 * 24)) {
                                                originalEvent.RemoveException(exceptDate);
                                            }
                                        }
                                    } else {
                                        //adjust original event to reflect next occurance or set
                                        //repeat orig to previous occurance if no next

                                        DateRange range = originalEvent.GetEventRange();
                                        // The search for a next occurrence begins one second after
                                        // the edited occurrence ended.
                                        range.SetStartDate(new Date(exceptEnd.getTime() + 1000));
                                        EventOccurance occur = originalEvent.GetNextOccurance(range
                                                , false);

                                        // An empty result means the edited occurrence was the last
                                        // one, so the series is simply cut at the previous
                                        // occurrence.
                                        if (occur.IsEmpty()) {
                                            //we don't have a next, just set repeat until to previous
                                            EventOccurance prevOccur =
                                                originalEvent.GetRecurringInfo()
                                                    .GetPrevOccurance(
                                                    new DateRange(originalEvent.GetEventStart()
                                                                , originalEvent.GetEventEnd()), 
                                                      new DateRange(exceptStart, exceptEnd));
                                            originalEvent.
                                            GetRecurringInfo().m_RepeatUntil =
                                                prevOccur.GetStartDate();

                                            if (originalEvent.HasBBSyncInfo()) {
                                                originalEvent.SetReconciled(OTPEvent.kChangedForceMobileSync);
                                            }
                                        } else {
                                            //we have a next occ, so if we edited that occur, set
                                            //original start/end to next, else add exception
                                            if (exceptStart.equals(originalEvent.GetEventStart())) {
                                                // When the edited occurrence was the first, the
                                                // series is moved to start at the next one;
                                                // otherwise the edited start is added as an
                                                // exception so the series skips it.
                                                originalEvent.SetEventStart(occur.GetStartDate());
                                                originalEvent.SetEventEnd(occur.GetEndDate());

                                                if (originalEvent.HasBBSyncInfo()) {
                                                    originalEvent.SetReconciled(OTPEvent.kChangedForceMobileSync);
                                                }
                                            } else {
                                                originalEvent.AddException(exceptStart);
                                            }
                                        }
                                    }

                                    //if repeat until is same as event start, it is a one time app
                                    if (originalEvent.GetEventStart().equals(
                                            originalEvent.GetRecurringInfo().m_RepeatUntil)) {
                                        // A series whose start equals its repeat-until now has one
                                        // occurrence left and is stored as a one-time event.
                                        RecurringInfo eventRecurInfo = originalEvent.GetRecurringInfo();
                                        eventRecurInfo.m_HowOften = 0;
                                        originalEvent.SetRecurringInfo(eventRecurInfo);
                                    }

                                    // Revision, modified mark, modifier and time are updated
                                    // before the adjusted series is written.
                                    originalEvent.SetRevision(originalEvent.GetRevision() + 1);
                                    originalEvent.Modified();  //mark event as updated
                                    originalEvent.SetEventModifiedBy(sessionUser);
                                    originalEvent.SetModifiedDate(curCal.getTime());
                                    originalEvent.CommitToDB();  //commit the adjusted original event
                                }
                                
                                // The changed event is committed after the original; with a fresh
                                // ID and SetInDB(false) it is stored as a new event.
                                changedEvent.SetRevision(changedEvent.GetRevision() + 1);

                                changedEvent.Modified();  //mark event as updated
                                changedEvent.SetEventModifiedBy(sessionUser);
                                changedEvent.SetModifiedDate(curCal.getTime());

                                changedEvent.CommitToDB();

                                // Each successful edit is logged with the event ID, the user and
                                // the client IP.
                                OTPUtils.Log("Event edited: " + changedEvent.GetEventID() + 
                                        " by " + sessionUser.GetUserName() + " at " + 
                                        curSession.GetIPAddress(), 0);
                                // Signals the server that stored events have changed.
                                OTPServer.GetServer().EventsChanged();

                                // The change e-mail is only sent for web-available events that
                                // have contact recipients and have not started yet. A send failure
                                // is logged and set as the server message, but the edit stays
                                // committed and the user still gets the normal page.
                                Date now = new Date();
                                
                                //email appt changed notice for web based users
                                if (changedEvent.WebAvailable() && 
                                    changedEvent.GetMessageContactRecipients().length() > 0 && 
                                    now.before(changedEvent.GetEventStart())) {
                                    try {
                                        String emailText = changedEvent.GetEmailText(OTPEvent.kOSChanged);
                                        
                                        OTPServer.GetServer().GetMailer()
                                        .SendEMail(OTPServer.GetServer().
                                                GetDBAccess().GetSMTPEmail(),
                                                changedEvent.GetMessageEmailRecipients(),
                                                OTPServer.GetServer().GetDBAccess().
                                                GetOnlineApptSchedCompany()+
                                                " Appointment Changed",
                                                emailText, false);

                                        OTPUtils.Log("Appointment changed e-mail sent.", 10);
                                    } catch (Exception e) {
                                        OTPUtils.Log("Error sending appointment changed email: " + 
                                                e.getMessage(), 12);
                                        OTPServer.GetServer().
                                        SetMsg("Error sending appointment changed email: " + 
                                                e.getMessage());
                                    }
                                }
                                
                                // Tells both the notification dialog and the success page whether
                                // the event has contacts.
                                boolean bContacts = changedEvent.GetContacts().size() > 0;
                                
                                //if we are notifying client, assemble their list and send to form
                                if (curSession.GetPrefs().Notify() && 
                                      (changedEvent.GetEventAttendees().size() > 1 ||
                                       (changedEvent.GetEventAttendees().size() == 1 &&
                                                       !changedEvent.ContainsAttendee(sessionUser)) ||
                                        changedEvent.GetMessageContactRecipients().length() > 0 &&
                                        !changedEvent.WebAvailable())) {
                                    // Because && binds tighter than ||, the notification form is
                                    // shown when the user's Notify preference is set and at least
                                    // one holds: several attendees, one attendee other than this
                                    // user, or contact recipients on an event that is not
                                    // web-available.
                                    String recips = changedEvent.GetMessageRecipients();

                                    String theMessage = changedEvent.GetMessage("changed",
                                            curSession.GetTimeZone());

                                    OTPUserMessage newMessage = new OTPUserMessage();
                                    newMessage.SetSender(sessionUser.GetUserName());
                                    newMessage.SetRecipients(recips);
                                    
                                    // Contacts of web-available events were already e-mailed
                                    // above, so they are only added as message recipients
                                    // otherwise.
                                    if (!changedEvent.WebAvailable()) {
                                        newMessage.SetContactRecipients(
                                                                changedEvent.GetMessageContactRecipients());
                                    }
                                    newMessage.SetEmailRecipients(
                                            changedEvent.GetMessageEmailRecipients());
                                    // The subject is the event name cut to at most 32 characters;
                                    // a 40-character name keeps its first 32.
                                    newMessage.SetSubject(changedEvent.GetEventName().
                                            substring(0, Math.min(32, 
                                              changedEvent.GetEventName().length())));
                                    newMessage.SetMessage(theMessage);

                                    // Must be set before the notification form is generated,
                                    // because the generator reads it.
                                    m_session = curSession;

                                    reply.setStream(generateNotificationForm(newMessage,
                                            bContacts));
                                } else {
                                    OTPHtmlGenerator g = new OTPHtmlGenerator("Event Edited");

                                    // The success page is a static template from the server root
                                    // in which the contacts token is replaced with "true" or
                                    // "false".
                                    File inf = new File(getServer().getRootDirectory()
                                                                           ,
                                            "WWW/otweb/editeventsuccess.html");

                                    String template = OTPUtils.StringFromFile(inf);

                                    template = OTPUtils.ReplaceToken(template,
                                            "|[contactschgd]|", Boolean.toString(bContacts));

                                    g.append(template);

                                    reply.setStream(g);
                                }
                            } else {
                                // On conflicts, the ID is set back to the requested one, undoing
                                // InitID, so the form edits the stored event.
                                changedEvent.SetEventID(eventid);
                                m_event = changedEvent;
                                m_conflicts = conflicts;
                                m_session = curSession;
                                
                                OTPUser eventOwner = m_event.GetEventCreator();
                                
                                // Access strings are reloaded from the creator's sharing
                                // permissions so the form shows exactly what this user may do.
                                OTPPermissionSlip privs = OTPServer.GetServer().
                                GetSharing(eventOwner.GetName(), 
                                        new OTPName(sessionUser.GetUserName(), ""));

                                m_editaccess = privs.GetEditAccessString();

                                if (privs.CanDeleteEvents()) {
                                    m_deleteaccess = "yes";
                                } else {
                                    m_deleteaccess = "no";
                                }

                                reply.setStream(generateForm());
                            }
                        } else {
                            // Self-overlap path: the same form is shown with the error message and
                            // no conflict list.
                            changedEvent.SetEventID(eventid);
                            m_event = changedEvent;
                            m_conflicts = null;
                            m_session = curSession;

                            OTPUser eventOwner = m_event.GetEventCreator();

                            OTPPermissionSlip privs = OTPServer.GetServer().
                            GetSharing(eventOwner.GetName(), 
                                    new OTPName(sessionUser.GetUserName(), ""));

                            m_editaccess = privs.GetEditAccessString();

                            if (privs.CanDeleteEvents()) {
                                m_deleteaccess = "yes";
                            } else {
                                m_deleteaccess = "no";
                            }

                            reply.setStream(generateForm());
                        }
                    } else {
                        //dayoffset is non-zero and we're dragging recurring event, so just edit form
                        m_event = changedEvent;

                        // A recurring event dragged across days with scope "all" or "future" gets
                        // no changes at all; the form opens with its stored times and no
                        // conflicts.
                        m_origStart = clientDateTimeFormat.format(m_event.GetEventStart());

                        m_origEnd = clientDateTimeFormat.format(m_event.GetEventEnd());

                        m_conflicts = new Vector<EventConflict>();
                        m_session = curSession;
                        reply.setStream(generateForm());
                    }
                } else {
                    //oops, event not found
                    OTPHtmlGenerator g = new OTPHtmlGenerator("Event Not Found");
                    // Reached when the event ID matches nothing or the event is deleted.
                    g.append("Event does not exist on server, " +
                    "please close this dialog and refresh your view.");
                    reply.setStream(g);
                }
            } else {  //session has expired
                // An unknown or expired session gets the standard session-expired page inside an
                // error wrapper.
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());

                g.append(response);
                reply.setStream(g);
            }

            // Every page from this handler depends on current event and session state, so caching
            // is disabled.
            reply.setNoCache();
            return reply;
        } catch (Exception e) {
            // Display error to user
            Reply reply = createDefaultReply(request, Reply.INTERNAL_SERVER_ERROR);
            // Any exception becomes a 500 reply whose text is HTML-escaped before being put into
            // the page.
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append(escapeHtml(e.toString()));
            reply.setStream(g);
            reply.setNoCache();

            return reply;
        }
    }

    /**
     * POST submissions are not processed here; the reply is just an empty, uncached body page.
     */
    @Override
	public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, Reply.OK);

        HtmlGenerator g = new HtmlGenerator("OTP Web Client");
        g.emitBODYTag(false);
        reply.setStream(g);
        reply.setNoCache();
        return reply;
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped again;
     * "<a>" becomes "&lt;a&gt;".
     */
    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
