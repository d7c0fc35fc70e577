/*
 * Serves the web client's new-event dialog as a Jigsaw postable frame. A GET request reads query
 * parameters and builds a fresh OTPEvent with a start, end, default repeat-until, attendees and
 * alarm defaults. It stores the event and dialog settings in the m_ fields and renders them
 * through generateForm, which builds XML and transforms it with an XSL file. A POST request
 * rebuilds the event from the submitted form, parsing dates in either of two layouts, and collects
 * attendees, contacts, recurrence and alarm recipients. It then checks for conflicts and either
 * commits the event and its alarms or re-renders the dialog with an error or the conflict list.
 * Both entry points are synchronized, so the fields they share with generateForm are used by one
 * request at a time on this instance.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventConflict;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.support.AlarmEmailInfo;
import com.dalbetec.otserver.db.support.RecurringInfo;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.XSLTHandler;
import com.dalbetec.otserver.webclient.session.ClientSession;
import com.dalbetec.otserver.webclient.session.SessionID;
import com.dalbetec.otserver.webclient.xmlgen.EventDialogDisplayGenerator;
import com.dalbetec.otserver.webclient.xmlgen.NotificationDialogDisplayGenerator;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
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
 * Keeps the dialog state in instance fields between processing a request and rendering it, so
 * every value generateForm reads must be set before generateForm is called.
 */
public class OTPClientNewEvent extends org.w3c.jigsaw.frames.PostableFrame
{

    /**
     * Attribute index returned by AttributeRegistry in the static block below; it holds -1 until
     * that registration completes.
     */
    protected static int        ATTR_NAME;

    protected ClientSession     m_session = null;
    /**
     * Action URL passed to the dialog generator, so the rendered form posts back to this
     * resource's handle method.
     */
    protected String            m_eventAction = "/otweb/OTPClientNewEvent";
    protected OTPEvent          m_event   = null;
    protected String            m_titleString = "New Event";
    /**
     * A null value means no conflicts are shown; handle fills it only when CheckForConflicts fails
     * and the user has not chosen to ignore double booking.
     */
    protected Vector  <EventConflict> m_conflicts = null;
    /**
     * Start and end exactly as the user gave or saw them, passed to SetOrigStartEnd, so a
     * re-rendered dialog can show the text even when parsing failed.
     */
    protected String            m_origStart = "";
    protected String            m_origEnd   = "";
    protected String            m_browserName = "";
    protected String            m_groupName = "All";
    protected String            m_subDialog = "none";
    protected OTPAlarm          m_alarm   = new OTPAlarm();
    /**
     * Alarm recipients shown in the dialog; get seeds it with the session user, and handle
     * rebuilds it from alarmtolist and empties it once the alarms are committed.
     */
    protected Vector<AlarmEmailInfo>  m_sendToAlarms = new Vector<AlarmEmailInfo>();
    /**
     * Whether the dialog shows the alarm as switched on; handle also uses it to decide whether
     * alarms are committed.
     */
    protected boolean           m_bAlarmActive = false;
    protected String            m_errmsg = "";
    protected String            m_view = "day";

    /**
     * Passed unchanged to SetAccess together with m_deleteaccess; no method here changes either
     * value.
     */
    protected String            m_editaccess = "TDNLKCAIU";
    protected String            m_deleteaccess = "no";


    /**
     * Registers an editable string attribute called "name" for this class with Jigsaw's
     * AttributeRegistry when the class loads.
     */
    static
    {
        ATTR_NAME = -1;
        Class attrClass = null;
        Attribute attr = null;

        try
        {
            // Looks up this class by its own name to get the Class object that registerAttribute
            // needs; if that lookup fails, the whole process exits with status 1.
            attrClass = Class.forName("com.dalbetec.otserver.resources.OTPClientNewEvent");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }

        attr = new StringAttribute("name", null,
                                 Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(attrClass, attr);
    }

    // escapes text that is written into an HTML page
    private static String
    escapeHtml(String text)
    {
        // Null is returned unchanged. Otherwise the five HTML-special characters become entities,
        // so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
        if ( text == null )
            return text;
        // The input length is only the starting capacity; the builder grows as entities lengthen
        // the text.
        StringBuilder sb = new StringBuilder(text.length());
        for ( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt(i);
            switch ( c )
            {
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
     * Builds the event dialog page by copying every dialog-state field into an
     * EventDialogDisplayGenerator. It writes the generator's XML into an empty DOM document and
     * transforms that with eventdialog.xsl into HTML. A missing XSL file or a parser setup failure
     * becomes error text in the page, while other exceptions reach the caller's catch.
     */
    protected final HtmlGenerator
    generateForm()
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator(m_titleString);
        g.emitBODYTag(false);

        try
        {
            // The path is resolved against the server's root directory, not the working directory.
            String fileName = "WWW/otweb/eventdialog.xsl";
            File xslFile = new java.io.File(getServer().getRootDirectory(),fileName);
            EventDialogDisplayGenerator editDialogGen =
                new EventDialogDisplayGenerator(m_session,m_eventAction,m_event,m_browserName,m_view);
            // All setters must run before CreateXML, because the XML is produced from the state
            // they hand over.
            editDialogGen.SetAccess(m_editaccess,m_deleteaccess);
            editDialogGen.SetConflicts(m_conflicts);
            editDialogGen.SetOrigStartEnd(m_origStart,m_origEnd);
            editDialogGen.SetGroupSel(m_groupName);
            editDialogGen.SetSubDialog(m_subDialog);
            editDialogGen.SetAlarm(m_alarm,m_bAlarmActive);
            editDialogGen.SetSendToAlarms(m_sendToAlarms);
            editDialogGen.SetErrMsg(m_errmsg);
            DocumentBuilderFactory myFactory =
                DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            editDialogGen.CreateXML(responseXML);
            XSLTHandler myHandler = new XSLTHandler();
            // Transform returns the finished HTML as a string, which is appended inside the body
            // emitted above.
            String response = myHandler.Transform(responseXML,xslFile);
            g.append(response);
        }
        catch (IOException e)
        {
            g.append("Error, event dialog xsl file not found");
        }
        catch (ParserConfigurationException pce)
        {
            g.append("Error, cannot configure document parser - "+pce.toString());
        }

        return g;
    }

    /**
     * Uses the same XML-to-XSLT pipeline as generateForm, with notification.xsl and a prepared
     * message in "send" mode. bContacts tells the generator whether the event was given contacts.
     */
    protected final HtmlGenerator
    generateNotificationForm(OTPUserMessage   message, boolean bContacts)
    {
        OTPHtmlGenerator g = new
            OTPHtmlGenerator(OTPServer.GetServer().fAppName+" Notification");

        g.emitBODYTag(false);

        try
        {
            File xslFile = new java.io.File(getServer().getRootDirectory(),
                                       "WWW/otweb/notification.xsl");

            NotificationDialogDisplayGenerator notifyDialogGen =
                new NotificationDialogDisplayGenerator(m_session,message,"send",bContacts);

            DocumentBuilderFactory myFactory =
                DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            notifyDialogGen.CreateXML(responseXML);
            XSLTHandler myHandler = new XSLTHandler();
            String response = myHandler.Transform(responseXML,xslFile);
            g.append(response);
        }
        catch (IOException e)
        {
            g.append("Error, notification xsl file not found");
        }
        catch (ParserConfigurationException pce)
        {
            g.append("Error, cannot configure document parser - "+pce.toString());
        }

        return g;
    }

    /**
     * Wraps msg in a minimal page titled with m_titleString; msg is appended as given.
     */
    protected HtmlGenerator
    generateReply(String msg)
    {
        HtmlGenerator   g = new HtmlGenerator(m_titleString);
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    /**
     * Opens the dialog for a new event. The date, time, increment, user, contact, view and session
     * query parameters decide the default start, the length, the attendees and which session is
     * used.
     */
    public synchronized Reply
    get(Request request)
    {
       try
       {
          m_browserName = request.getUserAgent();

          Reply reply = createDefaultReply(request,200);
          String encodedID = "";
          String time = "";
          String date = "";
          String incr = "";
          String user = "";
          String contact = null;
          String view = "day";
          // look for a set of parameters:
          String query = request.getQueryString();
          // Splitting on both '=' and '&' makes tokens alternate between name and value.
          // StringTokenizer skips empty tokens, so every parameter needs a non-empty value to keep
          // the pairs aligned. A request with no query string throws here and ends in the 500
          // reply.
          StringTokenizer st = new StringTokenizer(query,"=&");

          while ( st.hasMoreTokens() ) {
             String tok1 = st.nextToken();
             String tok2 = null;
             // The last name may have no value token, which leaves tok2 null for it.
             if ( st.hasMoreTokens() ) {
               tok2 = st.nextToken();
             }
             if ( tok1.equals("user") ) {
                user = tok2;
             }
             if ( tok1.equals("session") ) {
                encodedID = tok2;
             }
             if ( tok1.equals("time") ) {
                time = tok2;
             }
             if ( tok1.equals("date") ) {
                date = tok2;
             }
             if ( tok1.equals("increment") ) {
                incr = tok2;
             }
             if ( tok1.equals("contact") ) {
                contact = tok2;
             }
             if ( tok1.equals("view") ) {
                view = tok2;
             }
          }

          // Only user, time and date are decoded; increment, contact and view are used as they
          // arrive.
          user = OTPUtils.DecodeCharacters(user);
          time = OTPUtils.DecodeCharacters(time);
          date = OTPUtils.DecodeCharacters(date);

          // The session parameter is in encoded form; a decoded ID with no live session leads to
          // the expired-session page.
          String ID = SessionID.Decode(encodedID);
          ClientSession curSession =
                 OTPServer.GetServer().GetWebClientManager().GetSession(ID);
          if ( curSession != null )
          {
             curSession.KeepActive();
             OTPUser sessionUser =
                OTPServer.GetServer().GetUser(curSession.GetUsername());
             // Each call creates a new event with its own ID, with the session user as both
             // creator and last modifier.
             OTPEvent newEvent = new OTPEvent();
             newEvent.InitID();
             newEvent.SetEventCreator(sessionUser);
             newEvent.SetEventModifiedBy(sessionUser);
             if ( contact != null )
                newEvent.GetContacts().add(contact);


             // Binding the format to a calendar in the session's time zone makes parse and format
             // read and write wall-clock times in the client's zone, not the server's.
             Calendar clientCal = Calendar.getInstance();
             clientCal.setTimeZone(curSession.GetTimeZone());
             SimpleDateFormat clientDateFormat =
                  new SimpleDateFormat(
                      "MMM dd, yyyy'T'hh:mm a");
             clientDateFormat.setCalendar(clientCal);
             String startDate;
             // For "now", the current time is rounded up to the next half hour. For example, 10:07
             // gives 7 % 30 = 7, so 23 minutes are added, making 10:30. 10:45 gives 15, so 15
             // minutes are added, making 11:00. 10:30 stays as it is.
             if ( time.equals("now") )
             {
                SimpleDateFormat clientTimeFormat =
                    new SimpleDateFormat("hh:mm a");
                clientTimeFormat.setCalendar(clientCal);
                int addMinute = clientCal.get(Calendar.MINUTE);
                addMinute %= 30;
                clientCal.add(Calendar.MINUTE,addMinute == 0 ? 0 : 30 - addMinute);
                // Joins the date and the time with a literal T to match the pattern "MMM dd,
                // yyyy'T'hh:mm a"; seconds drop out because the time format has none.
                startDate = date + "T" + clientTimeFormat.format(clientCal.getTime());
             }
             else
             {
                startDate = date + "T" + time;
             }
             // If the text does not fit the pattern, the ParseException goes to the outer catch
             // and a 500 reply is sent.
             Date        eventStart = clientDateFormat.parse(startDate);
             newEvent.SetEventStart(eventStart);
             m_origStart = startDate;
             // Resetting the calendar to the parsed start is required before adding the increment.
             // For example, a 10:30 start with increment=60 ends at 11:30, and the actual time is
             // 3600 seconds.
             clientCal.setTime(newEvent.GetEventStart());
             // A missing or non-numeric increment throws NumberFormatException, which also ends in
             // the 500 reply.
             int increment = Integer.parseInt(incr);
             clientCal.add(Calendar.MINUTE,increment);
             newEvent.SetEventEnd(clientCal.getTime());
             newEvent.SetActualTime(increment*60);
             m_origEnd = clientDateFormat.format(clientCal.getTime());

             // The default repeat-until is the event end moved forward by the preference weeks,
             // then months, then years. With 0 weeks, 6 months and 0 years, it falls six months
             // after the end.
             clientCal.add(Calendar.DATE,curSession.GetPrefs().RecurDayWeeks()*7);
             clientCal.add(Calendar.MONTH,curSession.GetPrefs().RecurDayMonths());
             clientCal.add(Calendar.YEAR,curSession.GetPrefs().RecurDayYears());
             newEvent.GetRecurringInfo().m_RepeatUntil = clientCal.getTime();
             newEvent.GetRecurringInfo().m_refTimeZone = OTPUtils.GetTimezoneID(curSession.GetTimeZone());

             Vector<OTPUser> attendeeList = new Vector<OTPUser>();
             // "all" takes each name shown in the session's view whose sharing permits adding
             // events. "none" leaves the attendee list empty. Any other value must name one
             // existing user.
             if ( user.equals("all") )
             {
                Vector       namesShown = curSession.GetPrefs().GetNamesInView();
                Enumeration  ne = namesShown.elements();
                while (ne.hasMoreElements())
                {
                  String      username = (String) ne.nextElement();
                  OTPUser     attendee = OTPServer.GetServer().GetUser(username);
                  // The slip is looked up with the attendee's name first and the session user's
                  // name second; only its CanAddEvents answer is used.
                  OTPPermissionSlip sessionuserSlip =
                          OTPServer.GetServer().GetSharing(attendee.GetName(),sessionUser.GetName());
                  if ( sessionuserSlip.CanAddEvents() )
                      attendeeList.add(attendee);
                }
             }
             else if ( !user.equals("none") )
             {
                OTPUser   attendee = OTPServer.GetServer().GetUser(user);
                if ( attendee == null )
                {
                   HtmlGenerator  g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
                   g.emitBODYTag(false);
                   // The user name comes from the query string, so it is escaped before being
                   // written into the error page.
                   g.append("The user "+escapeHtml(user)+" does not exist in the server database.<br/> Please contact "+OTPServer.GetServer().fAppName+" technical support.");
                   reply.setStream(g);
                   reply.setNoCache();

                   return(reply);
                }
                attendeeList.add(attendee);
             }

             newEvent.SetEventAttendees(attendeeList);
             // Every dialog field is reset here so that nothing from an earlier request on this
             // shared instance shows up in the new dialog.
             m_session = curSession;
             m_event = newEvent;
             m_conflicts = null;
             m_subDialog = "none";
             m_groupName = "All";
             m_view = view;
             m_errmsg = "";
             // A fresh alarm gets its own ID and takes its advance notice from the user's
             // preferences; it is not stored until a POST commits it.
             m_alarm = new OTPAlarm();
             m_alarm.InitID();
             m_alarm.SetAdvanceNotice(sessionUser.GetUserPrefs().GetAlarmAdvTime());
             m_sendToAlarms = new Vector<AlarmEmailInfo>();
             // Only when the session user attends is the alarm turned on (following the AutoAlarm
             // preference) and the user added as a type 1 recipient; otherwise the alarm stays off
             // and the recipient list stays empty.
             if ( newEvent.ContainsAttendee(sessionUser) )
             {
                 if ( sessionUser.GetUserPrefs().AutoAlarm() )
                     m_bAlarmActive = true;
                 else
                     m_bAlarmActive = false;

                 AlarmEmailInfo info = new AlarmEmailInfo(sessionUser.GetUserName(),(short) 1);
                 m_sendToAlarms.add(info);
             }
             else
                 m_bAlarmActive = false;

             reply.setStream(generateForm());
          }
          else
          {
             HtmlGenerator g = new
               HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
             g.emitBODYTag(false);
             // An unknown or expired session gets the server's expired-session page inside an
             // error page.
             String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
             g.append(response);
             reply.setStream(g);
          }
          reply.setNoCache();

          return(reply);
      }
      catch (Exception e)
      {
          Reply reply = createDefaultReply(request,500);
          HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
          g.emitBODYTag(false);
          g.append(escapeHtml(e.toString()));
          reply.setStream(g);
          reply.setNoCache();

          return(reply);
      }
    }

    /**
     * Creates the event from the submitted dialog. Date errors send the dialog back with a
     * message, conflicts send it back with the conflict list, and a passed reminder time sends it
     * back with a message. Otherwise the event and its alarms are committed and the response is a
     * notification form or a success page.
     */
    public synchronized Reply
    handle(Request request,URLDecoder data)
    {
        Reply reply = createDefaultReply(request,200);

        try
        {
            // The session comes from the sessionid form field rather than the query string, but it
            // is decoded and looked up the same way as in get.
            String      sessionID = data.getValue("sessionid");
            String      ID = SessionID.Decode(sessionID);
            ClientSession   curSession =
                 OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if ( curSession != null )
            {
               OTPUser     sessionUser =
                    OTPServer.GetServer().GetUser(curSession.GetUsername());
               OTPEvent    newEvent = new OTPEvent();
               newEvent.InitID();
               newEvent.SetEventCreator(sessionUser);
               newEvent.SetEventModifiedBy(sessionUser);

               Calendar clientCal = Calendar.getInstance();
               clientCal.setTimeZone(curSession.GetTimeZone());
               SimpleDateFormat clientDateFormat =
                   new SimpleDateFormat(
                        "MMM dd, yyyy'T'hh:mm a");
               clientDateFormat.setCalendar(clientCal);
               String      startDate = data.getValue("startdate");
               String      endDate = data.getValue("enddate");

               String      startHour = data.getValue("starthour");
               String      startMinute = data.getValue("startminute");
               String      startTOD = data.getValue("starttod");

               String      endHour = data.getValue("endhour");
               String      endMinute = data.getValue("endminute");
               String      endTOD = data.getValue("endtod");

               // Builds text in the form date, then T, then hh:mm, then AM or PM, for the two
               // parsers below to read.
               String      eventStartStr = startDate + "T" + startHour + ":" + startMinute +
                                           " " + startTOD;
               m_origStart = eventStartStr;
               String      eventEndStr = endDate + "T" + endHour + ":" + endMinute +
                                           " " + endTOD;
               m_origEnd = eventEndStr;

               boolean     bError = false;
               // Defaults to the current time so later steps always have a value. bError then
               // stops anything from being committed.
               Date        eventStart = new Date();
               try
               {
                   // First tries the "MMM dd, yyyy" layout, then "MM/dd/yyyy". Only when both fail
                   // is an error message recorded; a failed start and a failed end each overwrite
                   // m_errmsg, so the message shown is the last one set.
                   eventStart = clientDateFormat.parse(eventStartStr);
               }
               catch (ParseException pe)
               {
                  try
                  {
                      SimpleDateFormat altClientDateFormat =
                          new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
                      altClientDateFormat.setCalendar(clientCal);
                      eventStart = altClientDateFormat.parse(eventStartStr);
                  }
                  catch (ParseException pe2)
                  {
                    m_errmsg = "Error in event Start Date format, please use 'Month Date, Year' or 'mm/dd/yyyy' format";
                    bError = true;
                  }
               }

               Date eventEnd = new Date();
               try
               {
                   eventEnd = clientDateFormat.parse(eventEndStr);
               }
               catch (ParseException pe)
               {
                  try
                  {
                      SimpleDateFormat altClientDateFormat =
                          new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
                      altClientDateFormat.setCalendar(clientCal);
                      eventEnd = altClientDateFormat.parse(eventEndStr);
                  }
                  catch (ParseException pe2)
                  {
                    m_errmsg = "Error in event End Date format, please use 'Month Date, Year' or 'mm/dd/yyyy' format";
                    bError = true;
                  }
               }

               newEvent.SetEventStart(eventStart);
               newEvent.SetEventEnd(eventEnd);

               // The duration is in whole seconds, narrowed to int. For example, 09:30 to 11:00
               // gives 5400.
               int actualTime = (int)((eventEnd.getTime() / 1000) - (eventStart.getTime() / 1000));
               newEvent.SetActualTime(actualTime);

               String      isPrivate = data.getValue("private");
               // This is a checkbox: the field is present only when ticked, giving 1, and absent
               // when not ticked, giving 0.
               int         bPrivate = isPrivate == null ? 0 : 1;
               newEvent.SetPrivate(bPrivate);

               String      name = data.getValue("description");
               newEvent.SetEventName(name);

               String      agenda = data.getValue("agenda");
               newEvent.SetEventAgenda(agenda);

               String      link = data.getValue("weblink");
               newEvent.SetEventLink(link);

               String      keywordID = data.getValue("keyword");
               // The keyword and label IDs must be numeric; otherwise NumberFormatException ends
               // in the 500 reply.
               int         keyID = Integer.parseInt(keywordID);
               OTPKeyword    newKeyword = OTPServer.GetServer().GetKeyword(keyID);
               newEvent.SetEventKeyword(newKeyword);


               String      labelID = data.getValue("label");
               int         lID = Integer.parseInt(labelID);
               OTPLabel    newLabel = OTPServer.GetServer().GetLabel(lID);
               newEvent.SetEventLabel(newLabel);

               String      custom1 = data.getValue("custom1");
               // The custom fields are set only when present, so the event's own defaults stay in
               // place otherwise.
               if ( custom1 != null )
                   newEvent.SetCustom1(custom1);

               String      custom2 = data.getValue("custom2");
               if ( custom2 != null )
                   newEvent.SetCustom2(custom2);

               String      attendees = data.getValue("attendeelist");

               Vector<OTPUser> attendeeList = new Vector<OTPUser>();
               // Semicolon-separated user names. A resolved user is kept when it is the session
               // user or its sharing slip lets the session user add events; otherwise it is
               // dropped without a message.
               StringTokenizer     tokenString = new StringTokenizer(attendees,";",false);
               while ( tokenString.hasMoreTokens() )
               {
                  String   username = tokenString.nextToken();
                  OTPUser       attendee = OTPServer.GetServer().GetUser(username);
                  if ( attendee == null ||
                       attendee.GetUserName().equals(sessionUser.GetUserName()) ||
                       OTPServer.GetServer().GetSharing(attendee.GetName(),sessionUser.GetName()).CanAddEvents() )
                     attendeeList.add(attendee);
               }
               newEvent.SetEventAttendees(attendeeList);

               String      contacts = data.getValue("contactlist");
               boolean     bContacts = false;
               // Each contact ID is kept only if GetContact finds it, but bContacts becomes true
               // whenever the field is non-empty, even if no ID resolves.
               if ( contacts.length() > 0 )
               {
                  Vector<String>    contactlist = newEvent.GetContacts();
                  tokenString = new StringTokenizer(contacts,";",false);
                  while ( tokenString.hasMoreTokens() )
                  {
                     String   contactid = tokenString.nextToken();
                     OTPContact    contact = OTPServer.GetServer().GetContact(contactid);
                     if ( contact != null )
                        contactlist.add(contactid);
                  }
                  bContacts = true;
               }

               RecurringInfo   newRecurInfo = new RecurringInfo();

               String      recurType = data.getValue("recursel");
               // Repeat-until combines the stopafter date with the event's end time of day, using
               // the same two accepted date layouts.
               String      repeatUntil = data.getValue("stopafter") + "T" + endHour + ":" +
                                         endMinute + " " + endTOD;
               String      frequency = data.getValue("recurfreq");
               String      daily = data.getValue("recurdaily");
               String      weekly = data.getValue("recurweekly");
               String      monthly = data.getValue("recurmonthly");

               // All five recurrence fields must be numeric, or a NumberFormatException produces
               // the 500 reply.
               newRecurInfo.m_HowOften = Short.parseShort(recurType);
               newRecurInfo.m_Frequency = Integer.parseInt(frequency);
               newRecurInfo.m_DailyExceptions = Integer.parseInt(daily);
               newRecurInfo.m_WeeklyExceptions = Integer.parseInt(weekly);
               newRecurInfo.m_MonthlyExceptions = Integer.parseInt(monthly);
               newRecurInfo.m_refTimeZone = OTPUtils.GetTimezoneID(curSession.GetTimeZone());

               try
               {
                   newRecurInfo.m_RepeatUntil = clientDateFormat.parse(repeatUntil);
               }
               catch (ParseException pe)
               {
                  try
                  {
                      SimpleDateFormat altClientDateFormat =
                          new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
                      altClientDateFormat.setCalendar(clientCal);
                      newRecurInfo.m_RepeatUntil = altClientDateFormat.parse(repeatUntil);
                  }
                  catch (ParseException pe2)
                  {
                    m_errmsg = "Error in event Repeat Until format, please use 'Month Date, Year' or 'mm/dd/yyyy' format";
                    bError = true;
                  }
               }
               newEvent.SetRecurringInfo(newRecurInfo);
               // For a repeating event, the first occurrence between the start and
               // GetEventLastTime is found. If it does not begin at the entered start, the event
               // is moved to that occurrence. If the end then equals the last time, HowOften is
               // set to 0, so the event is stored as non-repeating.
               if ( newEvent.GetRecurringInfo().DoesRepeat() )
               {
                  EventOccurance   firstOccur = newEvent.GetNextOccurance(new DateRange(newEvent.GetEventStart(),newEvent.GetEventLastTime()));
                  if ( !firstOccur.GetStartDate().equals(newEvent.GetEventStart()) )
                  {
                      newEvent.SetEventStart(firstOccur.GetStartDate());
                      newEvent.SetEventEnd(firstOccur.GetEndDate());
                  }
                  if ( newEvent.GetEventEnd().equals(newEvent.GetEventLastTime()) )
                  {
                      RecurringInfo   eventRecurInfo = newEvent.GetRecurringInfo();
                      eventRecurInfo.m_HowOften = 0;
                      newEvent.SetRecurringInfo(eventRecurInfo);
                  }
               }

               String      hasAlarm = data.getValue("doalarm");
               boolean     bCanSetAlarm = true;
               Vector<AlarmEmailInfo>    alarmEmailList = new Vector<AlarmEmailInfo>();
               Vector<String>    alarmOtherList = new Vector<String>();


               // doalarm is a checkbox, so its presence alone turns the reminder on.
               if ( hasAlarm != null )
               {
                  OTPAlarm    userAlarm = new OTPAlarm();
                  userAlarm.InitID();

                  String      alarmDays = data.getValue("alarmdays");
                  String      alarmHours = data.getValue("alarmhours");
                  String      alarmMinutes = data.getValue("alarmminutes");

                  // Advance notice is in minutes. For example, 1 day, 2 hours and 15 minutes gives
                  // 1440 + 120 + 15 = 1575.
                  int         advanceNotice = Integer.parseInt(alarmDays)*24*60 +
                                              Integer.parseInt(alarmHours)*60 +
                                              Integer.parseInt(alarmMinutes);
                  String      sendtoMe = data.getValue("sendme");


                  userAlarm.SetAdvanceNotice(advanceNotice);
                  // The alarm is seeded with the parsed start, not any start moved by the
                  // recurrence step. SetNextAlarmTime then works out the actual next time, and a
                  // false result means the reminder cannot be set.
                  userAlarm.SetAlarmTime(eventStart);
                  userAlarm.SetEmailAlarmTime(eventStart);
                  userAlarm.SetScheduledBy(sessionUser.GetUserName());
                  userAlarm.SetScheduledFor(sessionUser.GetUserName());
                  userAlarm.SetScheduledForItem(newEvent.GetEventID());
                  // sendme "Internal" turns on the on-screen alarm and "Email" turns on the email
                  // alarm; any other value turns on neither.
                  userAlarm.DisplayAlarm(sendtoMe.equals("Internal"));
                  userAlarm.EmailAlarm(sendtoMe.equals("Email"));
                  bCanSetAlarm = userAlarm.SetNextAlarmTime(newEvent,false);

                  String      sendtoOthers = data.getValue("sendothers");
                  String      alarmTo = data.getValue("alarmtolist");
                  m_sendToAlarms = new Vector<AlarmEmailInfo>();

                  // Entries have the form id|type and are separated by ';'. For example, "u1|1"
                  // gives id "u1" and type 1. An entry without '|' makes substring throw and ends
                  // in the 500 reply.
                  tokenString = new StringTokenizer(alarmTo,";",false);
                  while ( tokenString.hasMoreTokens() )
                  {
                      String       alarmto = tokenString.nextToken();
                      String       id = alarmto.substring(0,alarmto.indexOf("|"));
                      String       type = alarmto.substring(alarmto.indexOf("|")+1);
                      short        nType = Short.parseShort(type);
                      AlarmEmailInfo info = new AlarmEmailInfo(id,nType);

                      m_sendToAlarms.add(info);

                      // A type 1 entry for the session user always rides on the main alarm. Other
                      // type 1 users get their own alarms when sendothers is "Internal" or when
                      // they lack a mail address, and otherwise join the email list. Entries of
                      // any other type always join the email list.
                      if ( nType == 1 )
                      {
                         if ( id.equals(sessionUser.GetUserName()) )
                            alarmEmailList.add(info);
                         else
                         {
                            if ( sendtoOthers.equals("Internal") )
                                alarmOtherList.add(id);
                            else
                            {
                                OTPUser user = OTPServer.GetServer().GetUser(id);
                                if ( user != null && user.GetMailAddress().length() > 0 )
                                   alarmEmailList.add(info);
                                else
                                   alarmOtherList.add(id);
                            }
                         }
                      }
                      else
                         alarmEmailList.add(info);
                  }

                  // m_alarm is replaced so that a dialog rendered again after a conflict or error
                  // shows the reminder just entered.
                  userAlarm.SetEmailAlarmList(alarmEmailList);
                  m_alarm = userAlarm;
                  m_bAlarmActive = true;
               }
               else
                  m_bAlarmActive = false;


               // On a date error nothing is stored, and the dialog comes back showing m_errmsg and
               // the original text.
               if ( bError )
               {
                  m_session = curSession;
                  m_event = newEvent;
                  m_conflicts = null;
                  m_subDialog = "none";
                  m_groupName = "All";

                  reply.setStream(generateForm());
               }
               else
               {
                  String           ignoreconflicts = data.getValue("ignoredoublebook");
                  Vector<EventConflict> conflicts = new Vector<EventConflict>();
                  // Fills conflicts as a side effect. A true result lets creation go ahead; a
                  // false result blocks it unless ignoredoublebook is "yes".
                  boolean          bRet = OTPServer.GetServer().GetDBAccess().CheckForConflicts(newEvent,true,false,conflicts);

                  if ( bRet || (!bRet && ignoreconflicts.equals("yes")) )
                  {
                     // The event is committed when no alarm was requested, or when the requested
                     // alarm found a future time.
                     if ( (m_bAlarmActive && bCanSetAlarm) || (!m_bAlarmActive) )
                     {
                        // The event is committed before any alarm, so the alarms refer to an event
                        // ID that is already stored.
                        newEvent.CommitToDB();
                        OTPUtils.Log("Event created: " + newEvent.GetEventID() + " by " +
                                      newEvent.GetEventCreator().GetUserName(),0);
                        OTPServer.GetServer().EventsChanged();
                        if ( m_bAlarmActive )
                        {
                            // The main alarm is stored only when it has email recipients;
                            // recipients who get their own alarms are handled in the loop.
                            if ( alarmEmailList.size() > 0 )
                               m_alarm.CommitToDB();

                            // Each other recipient gets an alarm scheduled for them. It copies the
                            // advance notice and next alarm time from the main alarm and has a
                            // single type 1 recipient entry for that user.
                            Enumeration     ae = alarmOtherList.elements();
                            while (ae.hasMoreElements())
                            {
                               String       user = (String) ae.nextElement();
                               OTPAlarm     userAlarm = new OTPAlarm();
                               userAlarm.InitID();
                               userAlarm.SetAdvanceNotice(m_alarm.GetAdvanceNotice());
                               userAlarm.SetAlarmTime(eventStart);
                               userAlarm.SetEmailAlarmTime(eventStart);
                               userAlarm.SetScheduledBy(sessionUser.GetUserName());
                               userAlarm.SetScheduledFor(user);
                               userAlarm.SetScheduledForItem(newEvent.GetEventID());
                               userAlarm.SetNextAlarmTime(m_alarm.GetNextAlarmTime());
                               userAlarm.SetNextEmailAlarmTime(m_alarm.GetNextAlarmTime());

                               Vector<AlarmEmailInfo>   sendAlarmList = new Vector<AlarmEmailInfo>();
                               AlarmEmailInfo      info = new AlarmEmailInfo(user,(short) 1);
                               sendAlarmList.add(info);
                               userAlarm.SetEmailAlarmList(sendAlarmList);
                               userAlarm.CommitToDB();
                            }
                            // Listeners are told about alarm changes once, after all the alarms
                            // are stored.
                            OTPServer.GetServer().AlarmsChanged();
                            // Emptied so the committed recipients are not carried into a later
                            // dialog on this instance.
                            m_sendToAlarms.removeAllElements();
                        }

                        // A notification form is offered only when the Notify preference is on and
                        // the event involves someone else. That means more than one attendee, one
                        // attendee who is not the session user, or any contact recipients.
                        if ( curSession.GetPrefs().Notify() &&
                             (newEvent.GetEventAttendees().size() > 1 ||
                                (newEvent.GetEventAttendees().size() == 1 &&
                                                  !newEvent.ContainsAttendee(sessionUser)) ||
                                   newEvent.GetMessageContactRecipients().length() > 0) )
                        {
                           String   recips = newEvent.GetMessageRecipients();
                           String   theMessage =
                             newEvent.GetMessage("scheduled",curSession.GetTimeZone());

                           OTPUserMessage    newMessage = new OTPUserMessage();

                           newMessage.SetSender(sessionUser.GetUserName());
                           newMessage.SetRecipients(recips);
                           newMessage.SetContactRecipients(newEvent.GetMessageContactRecipients());
                           newMessage.SetEmailRecipients(newEvent.GetMessageEmailRecipients());
                           // The subject is the first 32 characters of the event name. A
                           // 50-character name is cut to 32, and a shorter name is used whole.
                           newMessage.SetSubject(newEvent.GetEventName().substring(0,Math.min(32,newEvent.GetEventName().length())));
                           newMessage.SetMessage(theMessage);
                           m_session = curSession;
                           reply.setStream(generateNotificationForm(newMessage,bContacts));
                        }
                        else
                        {
                           OTPHtmlGenerator  g = new OTPHtmlGenerator("Event Created");
                           File     inf =
                                new File(getServer().getRootDirectory(),
                                            "WWW/otweb/editeventsuccess.html");

                           // The success template's |[contactschgd]| token is replaced with "true"
                           // or "false" from bContacts.
                           String   template = OTPUtils.StringFromFile(inf);

                           template = OTPUtils.ReplaceToken(template,
                                          "|[contactschgd]|",Boolean.toString(bContacts));
                           g.append(template);
                           reply.setStream(g);
                        }
                     }
                     else
                     {
                       m_session = curSession;
                       m_event = newEvent;
                       m_conflicts = null;
                       m_subDialog = "none";
                       m_groupName = "All";
                       // SetNextAlarmTime refused, so nothing is committed and the dialog comes
                       // back with this message.
                       m_errmsg = "Reminder time has passed, unable to set reminder for this event.";
                       reply.setStream(generateForm());
                     }
                  }
                  else
                  {
                     m_session = curSession;
                     m_event = newEvent;
                     // The conflict list is handed to the dialog so the user can see it and
                     // resubmit with double booking ignored.
                     m_conflicts = conflicts;
                     m_subDialog = "none";
                     m_groupName = "All";
                     m_errmsg = "";

                     reply.setStream(generateForm());
                  }
               }
            }
            else
            {
               HtmlGenerator g = new
                 HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
               g.emitBODYTag(false);
               String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
               g.append(response);
               reply.setStream(g);
            }
        }
        catch (Exception e)
        {
            // Any exception replaces the 200 reply with a 500 page showing the escaped exception
            // text.
            reply = createDefaultReply(request,500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
            g.emitBODYTag(false);
            g.append(escapeHtml(e.toString()));
            reply.setStream(g);
        }

        // Every path, including the error pages, is marked as not cacheable.
        reply.setNoCache();

        return(reply);
    }

    /**
     * Gives the initial m_alarm an ID, so the dialog has a usable alarm even before get sets one
     * up.
     */
    public OTPClientNewEvent()
    {
       m_alarm.InitID();
    }
}
