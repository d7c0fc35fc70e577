package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.client.winclient.EventConflict;
import com.dalbetec.otserver.db.objects.AlarmEmailInfo;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.objects.RecurringInfo;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.client.xmlgen.EventDialogDisplayGenerator;
import com.dalbetec.otserver.web.client.xmlgen.NotificationDialogDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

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
 * Resource that will start a new event.
 * 
 */
public class OTPClientNewEvent extends PostableFrame
{
  // attributes
  protected static int ATTR_NAME = -1;

  //-- Local variables
  //------------------------------------------------------------

  protected ClientSession m_session; // session for current user
  /**
   * Action URL the generated dialog posts back to.
   */
  protected String        m_eventAction;
  protected OTPEvent      m_event;
  protected String        m_titleString;
  protected Vector<EventConflict> m_conflicts;     // Any user scheduling conflicts (if they exist)
  /**
   * Start and end strings as entered or derived. They are echoed back into the dialog unchanged.
   */
  protected String        m_origStart;
  protected String        m_origEnd;
  protected String        m_browserName;
  protected String        m_groupName;
  protected String        m_subDialog;     // the currently active panel in the dialog
  protected OTPAlarm      m_alarm;
  protected Vector<AlarmEmailInfo> m_sendToAlarms;
  protected boolean       m_bAlarmActive;
  protected String        m_errmsg;
  protected String        m_view;
  /**
   * Passed to the dialog generator uninterpreted. get() rebuilds it per request.
   */
  protected String        m_editaccess;
  protected String        m_deleteaccess;
  
  // -- Static functions
  //------------------------------------------

  static
  {
    Class rsrcClass = null;
    Attribute attr = null;

    try
    {
      // The literal name must match this class. If the class is renamed and the lookup fails, the
      // whole JVM exits.
      rsrcClass = Class.forName("com.dalbetec.otserver.resources.OTPClientNewEvent");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.exit(1);
    }

    attr = new StringAttribute("name",
                               null,
                               Attribute.EDITABLE);
    // ATTR_NAME keeps the index the registry returns for the "name" attribute. It stays -1 only if
    // this block never runs.
    ATTR_NAME = AttributeRegistry.registerAttribute(rsrcClass, attr);
  }

  // -- Initializer
  //------------------------------------------

  public OTPClientNewEvent()
  {
    m_session = null;
    m_eventAction = "/otweb/OTPClientNewEvent";
    m_event = null;
    m_titleString = "New Event";
    m_conflicts = null;
    m_origStart = "";
    m_origEnd = "";
    m_browserName = "";
    m_groupName = "All";
    m_subDialog = "none";
    m_alarm = new OTPAlarm();
    m_sendToAlarms = new Vector<AlarmEmailInfo>();
    m_bAlarmActive = false;
    m_errmsg = "";
    m_view = "day";
    m_editaccess = "TDNLKCAIUPO";
    m_deleteaccess = "no";
    m_alarm.InitID();
  }

  // -- Form generation
  //--------------------------------------------------------------

  /** Generate a form to create a new event.
   */
  protected final HtmlGenerator generateForm()
  {
    // Create a barebones HTML document and write title and attributes
    OTPHtmlGenerator g = new OTPHtmlGenerator(m_titleString);

    g.emitBODYTag(false);
    
    try
    {
      // Resolved against the server root directory, not the working directory.
      String fileName = "WWW/otweb/eventdialog.xsl";
      File xslFile = new File(this.getServer().getRootDirectory(), fileName);
      
      EventDialogDisplayGenerator editDialogGen = new EventDialogDisplayGenerator(m_session,
                                                                                  m_eventAction,
                                                                                  m_event,
                                                                                  m_browserName,
                                                                                  m_view);
      editDialogGen.SetAccess(m_editaccess, m_deleteaccess);
      editDialogGen.SetConflicts(m_conflicts);
      editDialogGen.SetOrigStartEnd(m_origStart, m_origEnd);
      editDialogGen.SetGroupSel(m_groupName);
      editDialogGen.SetSubDialog(m_subDialog);
      editDialogGen.SetAlarm(m_alarm, m_bAlarmActive);
      editDialogGen.SetSendToAlarms(m_sendToAlarms);
      editDialogGen.SetErrMsg(m_errmsg);
      
      // Create a DOM document that stores all the knowledge of the event
      DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
      Document responseXML = myBuilder.newDocument();
      editDialogGen.CreateXML(responseXML);
      // create the XSL transformer which does the rendering
      XSLTHandler myHandler = new XSLTHandler();
      // create a request body that fills out the XSL template
      String response = myHandler.Transform(responseXML, xslFile);
      
      g.append(response);
    }
    catch (IOException e)
    {
      g.append("Error, event dialog xsl file not found");
    }
    catch (ParserConfigurationException pce)
    {
      g.append("Error, cannot configure document parser - " + pce.toString());
    }

    return g;
  }

  /** 
   * Generate a form to edit notification messages.
   */
  protected final HtmlGenerator generateNotificationForm(OTPUserMessage message, boolean bContacts)
  {
    // Create a barebones HTML document and write title and attributes
    OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");

    g.emitBODYTag(false);
    
    try
    {
      //-- Create a handler that parses the XML file and generates the DOM
      File xslFile = new File(getServer().getRootDirectory(),
                              "WWW/otweb/notification.xsl");
      NotificationDialogDisplayGenerator notifyDialogGen = 
          new NotificationDialogDisplayGenerator(m_session, message, "send", bContacts);
      
      // Create a DOM document that stores all the knowledge of the event
      DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
      Document responseXML = myBuilder.newDocument();
      notifyDialogGen.CreateXML(responseXML);
      
      // create the XSL transformer which does the rendering
      XSLTHandler myHandler = new XSLTHandler();
      // create a request body that fills out the XSL template
      String response = myHandler.Transform(responseXML, xslFile);
      
      g.append(response);
    }
    catch (IOException e)
    {
      g.append("Error, notification xsl file not found");
    }
    catch (ParserConfigurationException pce)
    {
      g.append("Error, cannot configure document parser - " + pce.toString());
    }

    return g;
  }
  
  /**
   * Replaces the five HTML-special characters, so "a<b" becomes "a&lt;b". A null argument returns
   * null.
   */
  private static String escapeHtml(String s)
  {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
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
   * msg is appended as-is, so callers must escape any user text themselves.
   */
  protected HtmlGenerator generateReply(String msg)
  {
    HtmlGenerator g = new HtmlGenerator(m_titleString);

    g.emitBODYTag(false);
    g.append(msg);

    return g;
  }

  /**
   * Get method implementation.
   */
  public synchronized Reply get(Request request)
  {
    try
    {
      m_browserName = request.getUserAgent();
      
      Reply reply = createDefaultReply(request, 200 /* OK */ );

      String encodedID = "";
      String time = "";
      String date = "";
      String incr = "";
      String user = "";
      String contact = null;
      String view = "day";

      String query = request.getQueryString();
      // Keys and values alternate in this tokenizer. It skips empty tokens, so a key sent with an
      // empty value takes the next key as its value, and every pair after it shifts. A request
      // with no query string makes the tokenizer throw, and the outer catch turns that into a 500
      // reply.
      StringTokenizer st = new StringTokenizer(query, "=&");

      while (st.hasMoreTokens())
      {
        String tok1 = st.nextToken();
        String tok2 = null;

        if (st.hasMoreTokens()) tok2 = st.nextToken();

        // A trailing key with no value leaves tok2 null. If a key repeats, the last value wins.
        // Unknown keys are ignored.
        if (tok1.equals("user")) user = tok2;
        if (tok1.equals("session")) encodedID = tok2;
        if (tok1.equals("time")) time = tok2;
        if (tok1.equals("date")) date = tok2;
        if (tok1.equals("increment")) incr = tok2;
        if (tok1.equals("contact")) contact = tok2;
        if (tok1.equals("view")) view = tok2;
      }

      // perform any character conversions necessary
      user = OTPUtils.DecodeCharacters(user);
      time = OTPUtils.DecodeCharacters(time);
      date = OTPUtils.DecodeCharacters(date);

      // first we decode the session we're trying for
      String ID = SessionID.Decode(encodedID);

      // now we get the session that belongs to this session ID
      // checking it against out hashed lookup
      ClientSession curSession = OTPServer.GetServer()
                                          .GetWebClientManager()
                                          .GetSession(ID);

      // show the session expired page if the session hasn't been found due to timing out
      if (curSession != null)
      {
        // The session is marked active before any work, so a long request does not let it time
        // out.
        curSession.KeepActive();

        // the user who owns this session
        OTPUser sessionUser = OTPServer.GetServer()
                                       .GetUser(curSession.GetUsername());

        // always create an event, even for the default, with appropriate changes
        OTPEvent newEvent = new OTPEvent();
        newEvent.InitID();
        newEvent.SetEventCreator(sessionUser);
        newEvent.SetEventModifiedBy(sessionUser);

        if (contact != null)
        {
          newEvent.GetContacts().addElement(contact);
        }
        
        Calendar clientCal = Calendar.getInstance();
        // The calendar carries the session's time zone. Both parsing and formatting therefore read
        // client times in the user's zone, not the server's.
        clientCal.setTimeZone(curSession.GetTimeZone());

        SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
        clientDateFormat.setCalendar(clientCal);
       
        String startDate;
        
        if (time.equals("now"))
        {
          SimpleDateFormat clientTimeFormat = new SimpleDateFormat("hh:mm a");
          clientTimeFormat.setCalendar(clientCal);
          
          // if we want to start an event now, we want to adjust from current time
          // to next half hour
          int addMinute = clientCal.get(Calendar.MINUTE);
          // Minutes past the last half hour. The next line rounds up to the next half hour. At
          // 10:17, 17 % 30 is 17, so 13 minutes are added and the start is 10:30. At 10:45 it adds
          // 15 and gives 11:00. At exactly 10:30 it adds nothing. Seconds are kept, but the "hh:mm
          // a" format drops them.
          addMinute = addMinute%30;
          clientCal.add(Calendar.MINUTE, addMinute == 0 ? 0 : 30-addMinute);
          // The time is written as "hh:mm a" so that date + "T" + time matches clientDateFormat's
          // "MMM dd, yyyy'T'hh:mm a". The date argument must already be in "MMM dd, yyyy" form, or
          // the parse below throws and the outer catch replies 500.
          startDate = date + "T" + clientTimeFormat.format(clientCal.getTime());
        }
        else
        {
          startDate = date + "T" + time;
        }
        
        Date eventStart = clientDateFormat.parse(startDate);
        
        newEvent.SetEventStart(eventStart);
        m_origStart = startDate;

        // The calendar was moved by rounding, so it is reset to the parsed start before the
        // increment is added.
        clientCal.setTime(newEvent.GetEventStart());
        
        // The increment is in minutes and is required. A missing or non-numeric value throws and
        // gives a 500 reply. SetActualTime takes seconds, so an increment of 60 becomes 3600.
        int increment = Integer.parseInt(incr);
        clientCal.add(Calendar.MINUTE, increment);
        newEvent.SetEventEnd(clientCal.getTime());
        newEvent.SetActualTime(increment*60);

        // Formatted with the same pattern as m_origStart, so the dialog receives both strings in
        // one form.
        m_origEnd = clientDateFormat.format(clientCal.getTime());
        
        //-- set the repeat value from the last viewed range into the event
        clientCal.setTime(newEvent.GetEventStart());
        // The default repeat-until is the start plus the weeks, months and years from the session
        // prefs, added in that order. Calendar clamps month ends, so a start on the 31st plus one
        // month lands on that month's last day.
        clientCal.add(Calendar.DATE, 7*curSession.GetPrefs().RecurDayWeeks());
        clientCal.add(Calendar.MONTH, curSession.GetPrefs().RecurDayMonths());
        clientCal.add(Calendar.YEAR, curSession.GetPrefs().RecurDayYears());
        newEvent.GetRecurringInfo().m_RepeatUntil = clientCal.getTime();
        // The recurrence records the client's zone id, so later expansion uses the same zone as
        // the start.
        newEvent.GetRecurringInfo().m_refTimeZone = OTPUtils.GetTimezoneID(curSession.GetTimeZone());
        
        Vector attendeeList = new Vector();

        if (user.equals("all"))
        {
          Vector namesShown = curSession.GetPrefs().GetNamesInView();

          Enumeration ne = namesShown.elements();

          while (ne.hasMoreElements())
          {
            String username = (String) ne.nextElement();
            OTPUser attendee = OTPServer.GetServer().GetUser(username);
            
            // is the sessionUser allowed to add an event on 
            // this attendee's calendar
            OTPPermissionSlip sessionuserSlip = 
                OTPServer.GetServer().GetSharing(attendee.GetName(),
                                                 sessionUser.GetName());
            // The sharing slip is looked up as the attendee's calendar shared with the session
            // user. Names in view that the session user may not add events to are dropped
            // silently.
            if (sessionuserSlip.CanAddEvents())
            {
              attendeeList.addElement(attendee);
            }
          }
        }
        else
        {
          if (!user.equals("none"))
          {
            OTPUser attendee = OTPServer.GetServer().GetUser(user);
            
            if (attendee == null)
            {
              // generate an error reply which quits
              
              // the reply generator turns this into an error dialog
              HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");

              g.emitBODYTag(false);
              // The user name comes from the query string and is echoed into HTML, so it is
              // escaped first.
              g.append("The user " + escapeHtml(user) + " does not exist in the server database.<br/> Please contact "+ OTPServer.GetServer().fAppName + " technical support.");
              reply.setStream(g);
              reply.setNoCache();
              
              return reply;
            }
            
            attendeeList.addElement(attendee);
          }
        }      
        
        newEvent.SetEventAttendees(attendeeList);

        // Does the active user have rights to make an event webavailable
        OTPPermissionSlip sessionuserSlip = 
            OTPServer.GetServer().GetSharing(sessionUser.GetName(),
                                             sessionUser.GetName());
        
        // Instance fields outlive a request, so the access string is rebuilt every time. "W" is
        // appended only when the session user may make events web-available.
        m_editaccess = "TDNLKCAIUPO";
        if (sessionuserSlip.CanMakeWebAvailableEvents())
        {
          m_editaccess += "W";
        }

        // set the values we want for the event creation dialog
        m_session = curSession;
        m_event = newEvent;
        m_conflicts = null;
        m_subDialog = "none";
        m_groupName = "All";
        m_view = view;
        m_errmsg = "";
        
        // create an alarm with the default alarm time as set by this user
        m_alarm = new OTPAlarm();
        m_alarm.InitID();
        m_alarm.SetAdvanceNotice(sessionUser.GetUserPrefs().GetAlarmAdvTime());
        m_alarm.DisplayAlarm(sessionUser.GetUserPrefs().InternalAlarm());
        m_sendToAlarms = new Vector<AlarmEmailInfo>();
        
        // If the event being created contains the session user, the alarm is active and
        // by default is sent to the session user
        if (newEvent.ContainsAttendee(sessionUser))
        {
          // is the alarm supposed to be automatically turned on
          if (sessionUser.GetUserPrefs().AutoAlarm())
          {
            m_bAlarmActive = true;
          }
          else
          {
            m_bAlarmActive = false;
          }
          
          // this user will get the alarm
          AlarmEmailInfo info = new AlarmEmailInfo(sessionUser.GetUserName(),
                                                   OTPAlarm.kSendToResource);
          m_sendToAlarms.addElement(info);

        }
        else
        {
          m_bAlarmActive = false;
        }

        // Generate the event dialog
        reply.setStream(generateForm());
      }
      else
      {
        // generate an error reply which quits
        
        // the reply generator turns this into an error dialog
        HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");

        g.emitBODYTag(false);
        
        String response = OTPUtils.GetWebClientSessionExpiredPage(this.getServer());
        g.append(response);
        reply.setStream(g);
      }

      reply.setNoCache();

      return reply;
    }
    catch (Exception e)
    {
      // then an error occurred
      // generate a 500 (INTERNAL_ERROR) message
      Reply reply = createDefaultReply(request, 
                                       500 /* INTERNAL_ERROR */ );
      // the reply generator turns this into an error dialog
      HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");

      g.emitBODYTag(false);
      // Exception text can contain request data, so it is escaped before being placed in the page.
      g.append(escapeHtml(e.toString()));

      reply.setStream(g);
      reply.setNoCache();

      return reply;
    }
  }

  /**
   * Handles the POST data received.
   * 
   * @param data
   *          The data received
   */
  public synchronized Reply handle(Request request,
                                   URLDecoder data)
  {
    // Default 200 reply. The catch below replaces it with a 500 reply, and setNoCache is applied
    // to whichever reply is returned.
    Reply reply = createDefaultReply(request, 200 /* OK */ );

    try
    {
      String sessionID = data.getValue("sessionid");

      // first we decode the session we're trying for
      String ID = SessionID.Decode(sessionID);

      // now we get the session that belongs to this session ID
      // checking it against out hashed lookup
      ClientSession curSession = OTPServer.GetServer()
                                          .GetWebClientManager()
                                          .GetSession(ID);

      // show the session expired page if the session hasn't been found due to timing out
      if (curSession != null)
      {
        //-- Get the user object for which events are being shown
        OTPUser sessionUser = OTPServer.GetServer()
                                       .GetUser(curSession.GetUsername());

        // we create an event with this information plus the
        // user who created the event
        OTPEvent newEvent = new OTPEvent();
        newEvent.InitID();
        newEvent.SetEventCreator(sessionUser);
        newEvent.SetEventModifiedBy(sessionUser);

        Calendar clientCal = Calendar.getInstance();
        clientCal.setTimeZone(curSession.GetTimeZone());

        SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
        clientDateFormat.setCalendar(clientCal);
       
        String startDate = data.getValue("startdate");
        String endDate = data.getValue("enddate");
        String startHour = data.getValue("starthour");
        String startMinute = data.getValue("startminute");
        String startTOD = data.getValue("starttod");
        String endHour = data.getValue("endhour");
        String endMinute = data.getValue("endminute");
        String endTOD = data.getValue("endtod");

        String eventStartStr = startDate + "T" + startHour + ":" + startMinute + " " + startTOD;
        m_origStart = eventStartStr;
        String eventEndStr = endDate + "T" + endHour + ":" + endMinute + " " + endTOD;
        m_origEnd = eventEndStr;

        boolean bError = false;
        
        // If both formats fail, this placeholder stays. bError then keeps the event from being
        // committed, and the dialog is shown again with m_errmsg.
        Date eventStart = new Date();
        
        try
        {
          eventStart = clientDateFormat.parse(eventStartStr);
        }
        catch (ParseException pe)
        {
          // try a different format
          try
          {
            SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
            altClientDateFormat.setCalendar(clientCal);
            eventStart = altClientDateFormat.parse(eventStartStr);
          }
          catch (ParseException pe2)
          {
            // Start, end, repeat-until and overlap errors all write to m_errmsg in that order.
            // When several fail, only the last message is shown.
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
          // try a different format
          try
          {
            SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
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
        
        // Each time is truncated to whole seconds before subtracting. 9:00 to 10:30 gives 5400.
        int actualTime = (int) ((eventEnd.getTime()/1000) - (eventStart.getTime()/1000));
        newEvent.SetActualTime(actualTime);

        String isPrivate = data.getValue("private");
        // Only the checkbox's presence matters, not its value.
        int bPrivate = isPrivate == null ? 0 : 1;
        newEvent.SetPrivate(bPrivate);
        
        // Does the active user have rights to make an event webavailable
        OTPPermissionSlip privs = 
            OTPServer.GetServer().GetSharing(sessionUser.GetName(),
                                             sessionUser.GetName());
        // webavailable is read only with the permission. Otherwise the event keeps whatever value
        // OTPEvent starts with.
        if (privs.CanMakeWebAvailableEvents())
        {
          String isWebAvail = data.getValue("webavailable");
          boolean bWebAvail = isWebAvail != null ? true : false;
          newEvent.SetWebAvailable(bWebAvail);
        }

        String name = data.getValue("description");
        newEvent.SetEventName(name);

        // set the user agenda
        String agenda = data.getValue("agenda");
        newEvent.SetEventAgenda(agenda);

        // set the link
        String link = data.getValue("weblink");
        newEvent.SetEventLink(link);

        // set the user keyword
        String keywordID = data.getValue("keyword");
        // Keyword and label ids must be integers, or the request ends in a 500 reply.
        int keyID = Integer.parseInt(keywordID);
        OTPKeyword newKeyword = OTPServer.GetServer().GetKeyword(keyID);
        newEvent.SetEventKeyword(newKeyword);

        // set the user label
        String labelID = data.getValue("label");
        int lID = Integer.parseInt(labelID);
        OTPLabel newLabel = OTPServer.GetServer().GetLabel(lID);
        newEvent.SetEventLabel(newLabel);

        // set the value of custom 1
        String custom1 = data.getValue("custom1");
        if (custom1 != null)
        {
          newEvent.SetCustom1(custom1);
        }

        // set the value of custom 2
        String custom2 = data.getValue("custom2");
        if (custom2 != null)
        {
          newEvent.SetCustom2(custom2);
        }

        // set the value of event attendees
        String attendees = data.getValue("attendeelist");
        Vector attendeeList = new Vector();
        // Ids are separated by ";". Unknown users and users who do not share add rights with the
        // session user are dropped without an error.
        StringTokenizer tokenString = new StringTokenizer(attendees,
                                                          ";",
                                                          false);

        while (tokenString.hasMoreTokens())
        {
          String username = tokenString.nextToken();
          OTPUser attendee = OTPServer.GetServer().GetUser(username);
          // is the sessionUser allowed to add an event on 
          // this attendee's calendar
          if (attendee != null
              && OTPServer.GetServer().GetSharing(attendee.GetName(),
                                                  sessionUser.GetName()).CanAddEvents())
          {
            attendeeList.addElement(attendee);
          }
        }
        newEvent.SetEventAttendees(attendeeList);
 
        String personlimit = data.getValue("usepersonlimits");
        String minpersons = data.getValue("minpersons");
        String maxpersons = data.getValue("maxpersons");
        
        // Person limits apply only when the checkbox is present. minpersons and maxpersons must
        // then parse as integers. The same rule holds for the contact limits below.
        if (personlimit != null)
        {
          newEvent.SetEventPersonLimits(true,
                                        Integer.parseInt(minpersons),
                                        Integer.parseInt(maxpersons));
        }
        
        // set the value of event contacts
        String contacts = data.getValue("contactlist");
        boolean bContacts = false;
        
        // contactlist must be present, or length() throws. bContacts becomes true for any
        // non-empty string, even if none of its ids match a contact.
        if (contacts.length() > 0)
        {
          Vector contactlist = newEvent.GetContacts();

          tokenString = new StringTokenizer(contacts, ";", false);

          while (tokenString.hasMoreTokens())
          {
            String contactid = tokenString.nextToken();
            OTPContact contact = OTPServer.GetServer().GetContact(contactid);
            if (contact != null)
            {
              contactlist.addElement(contactid);
            }
          }
          
          // one or more contacts was received
          bContacts = true;
        }

        // set the min and max numbers of contacts
        String contactlimit = data.getValue("usecontactlimits");
        String mincontacts = data.getValue("mincontacts");
        String maxcontacts = data.getValue("maxcontacts");

        if (contactlimit != null)
        {
          newEvent.SetEventContactLimits(true,
                                         Integer.parseInt(mincontacts),
                                         Integer.parseInt(maxcontacts));
        }

        // set the recurrence information
        RecurringInfo newRecurInfo = new RecurringInfo();
        String recurType = data.getValue("recursel");
        // The stop-after date takes the event's start time of day, so the same two date patterns
        // as start and end can parse it.
        String repeatUntil = data.getValue("stopafter") + "T" + startHour + ":" + startMinute + " " + startTOD;
        String frequency = data.getValue("recurfreq");
        String daily = data.getValue("recurdaily");
        String weekly = data.getValue("recurweekly");
        String monthly = data.getValue("recurmonthly");

        // Every recurrence field is a required number, even for a non-repeating event.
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
          // try a different format
          try
          {
            SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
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
        
        if (newEvent.GetRecurringInfo().DoesRepeat())
        {
          // the event created does repeat, so we need to set the event start and end
          // at the first occurance.
          
          // make the event start exactly match the event occurance start and end
          EventOccurance firstOccur = 
              newEvent.GetNextOccurance(new DateRange(newEvent.GetEventStart(), newEvent.GetEventLastTime()), false);

          if (firstOccur.GetStartDate().equals(newEvent.GetEventStart()) == false)
          {
            newEvent.SetEventStart(firstOccur.GetStartDate());
            newEvent.SetEventEnd(firstOccur.GetEndDate());
          }
          
          // If there are no occurrences of re-occurring events, then the event took
          // place entirely on the first day. So we set the recurrance to false.
          if (newEvent.GetEventEnd().equals(newEvent.GetEventLastTime()))
          {
            RecurringInfo eventRecurInfo = newEvent.GetRecurringInfo();
            eventRecurInfo.m_HowOften = 0;
            newEvent.SetRecurringInfo(eventRecurInfo);
          }
              
          // Next, we ensure that this event only takes place once per occurance.
          if (newEvent.GetRecurringInfo().DoesRepeat())
          {
            // The search starts one second after the first occurrence ends, so the first
            // occurrence itself cannot be returned as its own successor.
            Date startrange = newEvent.GetEventEnd();
            
            // get the next occurence taking place in between the daterange
            EventOccurance nextOccur =
                newEvent.GetNextOccurance(new DateRange(new Date(startrange.getTime()+1000), newEvent.GetEventLastTime()), false, true);

            // if the next occurence starts before this one ends, then the event
            // overlaps itself and is inconsistent.
            if (newEvent.GetEventEnd().getTime() >= nextOccur.GetStartDate().getTime())
            {
              m_errmsg = "Recurring Event overlaps itself. Please adjust start or end date/time.";
              bError = true;
            }
          }

        }

        String hasAlarm = data.getValue("doalarm");
        boolean bCanSetAlarm = true;
        
        // a list of alarms to be sent to one email address
        Vector alarmEmailList = new Vector();
        
        // a list of alarms to be sent to internal users
        Vector alarmOtherList = new Vector();
        
        if (hasAlarm != null)
        {
          // an alarm was specified for the updated event, so create an alarm
          OTPAlarm userAlarm = new OTPAlarm();
          userAlarm.InitID();

          String alarmDays = data.getValue("alarmdays");
          String alarmHours = data.getValue("alarmhours");
          String alarmMinutes = data.getValue("alarmminutes");
          
          // Advance notice in minutes. 1 day, 2 hours, 15 minutes gives 1440 + 120 + 15 = 1575.
          // All three fields are required integers.
          int advanceNotice = 
              (Integer.parseInt(alarmDays)*24*60)
              +(Integer.parseInt(alarmHours)*60)
              + (Integer.parseInt(alarmMinutes));
          
          String sendtoMe = data.getValue("sendme");

          userAlarm.SetAdvanceNotice(advanceNotice);
          userAlarm.SetAlarmTime(eventStart);
          userAlarm.SetEmailAlarmTime(eventStart);
          userAlarm.SetScheduledBy(sessionUser.GetUserName());
          userAlarm.SetScheduledFor(sessionUser.GetUserName());
          userAlarm.SetScheduledForItem(newEvent.GetEventID());
          // sendme must be present whenever doalarm is. "Internal" turns on the display alarm and
          // "Email" turns on the email alarm. Any other value turns on neither.
          userAlarm.DisplayAlarm(sendtoMe.equals("Internal"));
          userAlarm.EmailAlarm(sendtoMe.equals("Email"));
          // A false result means the reminder time cannot be scheduled. It is only acted on at
          // commit time, where it produces the "Reminder time has passed" dialog.
          bCanSetAlarm = userAlarm.SetNextAlarmTime(newEvent, false);
          
          //-- Now a list of any users this alarm should be sent to
          String sendtoOthers = data.getValue("sendothers");
          
          String alarmTo = data.getValue("alarmtolist");
          
          // the "Send to Others" fields
          m_sendToAlarms = new Vector<AlarmEmailInfo>();

          // alarmtolist must be present whenever doalarm is.
          tokenString = new StringTokenizer(alarmTo, ";", false);

          while (tokenString.hasMoreTokens())
          {
            String alarmto = tokenString.nextToken();
            
            // each entry is "<id>:|%<type>"
            String id = alarmto.substring(0,alarmto.indexOf(":|%"));
            String type = alarmto.substring(alarmto.indexOf(":|%")+3);

            short nType = Short.parseShort(type);
            
            AlarmEmailInfo info = new AlarmEmailInfo(id,nType);
            m_sendToAlarms.addElement(info);

            // Routing: a resource entry for the session user goes on this alarm's email list.
            // Other resources go to the internal list when sendothers is "Internal". Otherwise
            // they go on the email list only if they are a known user with a non-empty mail
            // address, and to the internal list if not. Every non-resource type goes on the email
            // list.
            if (nType == OTPAlarm.kSendToResource)
            {
              if (id.equals(sessionUser.GetUserName()))
              {
                // a special case, this can be treated like sending only to the
                // session user
                alarmEmailList.addElement(info);
              }
              else
              {
                // if we are sending things internal, add it to the list of those to send
                // internal
                if (sendtoOthers.equals("Internal"))
                {
                  alarmOtherList.addElement(id);
                }
                else
                {
                  // we know that it is a user, so see if it has an email address
                  OTPUser user = OTPServer.GetServer().GetUser(id);
                  
                  if ((user != null) && (user.GetMailAddress().length() > 0))
                  {
                    // email address exists
                    alarmEmailList.addElement(info);
                  }
                  else
                  {
                    alarmOtherList.addElement(id);
                  }
                }
              }
            }
            else
            {
              // any other type is added to the email alarm list
              alarmEmailList.addElement(info);
            }
          }
          
          // Only the email list belongs to this alarm. Internal recipients are turned into their
          // own alarms when the event is committed.
          userAlarm.SetEmailAlarmList(alarmEmailList);
               
          m_alarm = userAlarm;
          m_bAlarmActive = true;
        }
        else
        {
          m_bAlarmActive = false;
        }
        
        // On error nothing is committed. m_alarm and m_sendToAlarms keep the submitted values so
        // the dialog is refilled with them.
        if (bError == true)
        {
          //-- Create the dialog
          m_session = curSession;
          m_event = newEvent;
          m_conflicts = null;
          m_subDialog = "none";
          m_groupName = "All";

          reply.setStream(generateForm());
        }
        else
        {
          String ignoreconflicts = data.getValue("ignoredoublebook");

          // the variable for it to fill out
          Vector conflicts = new Vector();

          // check the new event against existing events for double booking
          boolean bRet = OTPServer.GetServer()
                                  .GetDBAccess()
                                  .CheckForConflicts(newEvent, true, false, conflicts);

          // The || short-circuits, so ignoredoublebook is read only when CheckForConflicts
          // returned false. That field must then be present, or equals throws.
          if (bRet || (!bRet && ignoreconflicts.equals("yes")))
          {
            // Check if the next alarm time is possible
            if ((m_bAlarmActive && bCanSetAlarm) || (!m_bAlarmActive))
            {
              // everything is valid, commit into the DB     
              newEvent.CommitToDB();
              OTPUtils.Log("Event created: " + newEvent.GetEventID() + " by " + newEvent.GetEventCreator().GetUserName(),
                           0);
              
              //-- set the alarm info in the DB and send the appropriate messages to other users
              OTPServer.GetServer().EventsChanged();
              
              if (m_bAlarmActive)
              {
                // commit the alarm itself only if it has email recipients
                if (alarmEmailList.size() > 0)
                {
                  m_alarm.CommitToDB();
                }
                
                //-- send the alarms for each for one alarm each
                Enumeration ae = alarmOtherList.elements();
                     
                while (ae.hasMoreElements())
                {
                  String user = (String) ae.nextElement();
                  
                  OTPAlarm userAlarm = new OTPAlarm();
                  userAlarm.InitID();
                  
                  userAlarm.SetAdvanceNotice(m_alarm.GetAdvanceNotice());
                  userAlarm.SetAlarmTime(eventStart);
                  userAlarm.SetEmailAlarmTime(eventStart);
                  userAlarm.SetScheduledBy(sessionUser.GetUserName());
                  userAlarm.SetScheduledFor(user);
                  userAlarm.SetScheduledForItem(newEvent.GetEventID());
                  // Both next times are copied from m_alarm's next alarm time, computed by
                  // SetNextAlarmTime above, so every internal alarm fires together with the shared
                  // one.
                  userAlarm.SetNextAlarmTime(m_alarm.GetNextAlarmTime());
                  userAlarm.SetNextEmailAlarmTime(m_alarm.GetNextAlarmTime());
                  Vector sendAlarmList = new Vector();
                  AlarmEmailInfo info = new AlarmEmailInfo(user, OTPAlarm.kSendToResource);
                  sendAlarmList.addElement(info);
                  userAlarm.SetEmailAlarmList(sendAlarmList);
                  userAlarm.CommitToDB();                             
                }

                OTPServer.GetServer().AlarmsChanged();

                // Cleared after the commit so that no later dialog from this resource shows the
                // recipients again.
                m_sendToAlarms.removeAllElements();
              }
              
              if (curSession.GetPrefs().Notify() == true)
              {
                // if you have the session user as the only attendee, you don't
                // need to send notifications.
                if ((newEvent.GetEventAttendees().size() > 1) 
                    || ((newEvent.GetEventAttendees().size() == 1) 
                        && (newEvent.ContainsAttendee(sessionUser) == false))
                    || (newEvent.GetMessageContactRecipients().length() > 0))
                {
                  //-- Build the notification message for attendees and contacts
                  String recips = newEvent.GetMessageRecipients();
                  String theMessage = newEvent.GetMessage("scheduled",
                                                          curSession.GetTimeZone());

                  // create a new message to be filled out and sent
                  OTPUserMessage newMessage = new OTPUserMessage();
                  newMessage.SetSender(sessionUser.GetUserName());
                  newMessage.SetRecipients(recips);
                  newMessage.SetContactRecipients(newEvent.GetMessageContactRecipients());
                  newMessage.SetEmailRecipients(newEvent.GetMessageEmailRecipients());
                  // Subject is the event name cut to at most 32 characters. A shorter name is used
                  // whole.
                  newMessage.SetSubject(newEvent.GetEventName().substring(0, Math.min(32,
                                                                                      newEvent.GetEventName().length())));
                  newMessage.SetMessage(theMessage);

                  m_session = curSession;
                  
                  //-- And generate the page to edit the message
                  reply.setStream(generateNotificationForm(newMessage,bContacts));
                }
                else
                {
                  // Generate success dialog
                  OTPHtmlGenerator g = new OTPHtmlGenerator("Event Created");
                  File inf = new File(this.getServer().getRootDirectory(), 
                                      "WWW/otweb/editeventsuccess.html");
                  String template = OTPUtils.StringFromFile(inf);
                  // The token is replaced with "true" or "false" depending on whether a contact
                  // list was submitted.
                  template = OTPUtils.ReplaceToken(template, "|[contactschgd]|", Boolean.toString(bContacts));
                  g.append(template);
                  reply.setStream(g);
                }
              }
              else
              {
                // Generate success dialog
                OTPHtmlGenerator g = new OTPHtmlGenerator("Event Created");
                File inf = new File(this.getServer().getRootDirectory(), 
                                    "WWW/otweb/editeventsuccess.html");
                String template = OTPUtils.StringFromFile(inf);
                template = OTPUtils.ReplaceToken(template, "|[contactschgd]|", Boolean.toString(bContacts));
                g.append(template);
                reply.setStream(g);
              }
            }
            else
            {
              //-- Create the dialog
              m_session = curSession;
              m_event = newEvent;
              m_conflicts = null;
              m_subDialog = "none";
              m_groupName = "All";

              m_errmsg = "Reminder time has passed, unable to set reminder for this event.";
              
              reply.setStream(generateForm());
            }
          }
          else
          {
            //-- Create the dialog
            m_session = curSession;
            m_event = newEvent;
            // Conflicts are shown in the dialog. The user can resubmit with ignoredoublebook set
            // to "yes" to commit anyway.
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
        // generate an error reply which quits
        // the reply generator turns this into an error dialog
        HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");

        g.emitBODYTag(false);
        
        String response = OTPUtils.GetWebClientSessionExpiredPage(this.getServer());
        g.append(response);
        reply.setStream(g);
      }
    }
    catch (Exception e)
    {
      // then an error occurred
      // generate a 500 (INTERNAL_ERROR) message
      reply = createDefaultReply(request, 
                                 500 /* INTERNAL_ERROR */ );
      // the reply generator turns this into an error dialog
      HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");

      g.emitBODYTag(false);
      g.append(escapeHtml(e.toString()));

      reply.setStream(g);
    }
    
    reply.setNoCache();

    return reply;
  }
}
