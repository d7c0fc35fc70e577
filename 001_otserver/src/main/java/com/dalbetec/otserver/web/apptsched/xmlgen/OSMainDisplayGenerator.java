/*
 * Builds the XML for the online scheduler's main page, handling both a logged-in session and no
 * session at all. CreateXML appends "param" elements under the HTTP params element: the browser,
 * the username, the layout settings, the find criteria, the error message, the allow-login flag
 * and the logo file. The find criteria come from the session, or from server defaults when there
 * is no session. It then adds one list element holding keyword and hour items, and a separate
 * labellist under the root. With a session, it also writes an event element for each stored found
 * event that still exists and starts at least the cutoff time ahead, and saves the shortened list
 * back to the session. The constructor sets up one date format in the server zone, which is used
 * both to parse the session's stored date strings and to format the dates written out.
 */
package com.dalbetec.otserver.web.apptsched.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.iterators.OTPKeywordIterator;
import com.dalbetec.otserver.db.iterators.OTPLabelIterator;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.xmlgen.SessionDisplayGenerator;

import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generate xml containing the arguments passed in through the current http
 * request, as well as the items requested by the variable <i>find</i> within
 * the session arguments.
 */
public class OSMainDisplayGenerator extends SessionDisplayGenerator {
	// Http parameters
	public static final String HTTP_BROWSER = "browser";
	public static final String HTTP_USERNAME = "username";
  public static final String HTTP_LAYOUT = "layout";
	public static final String HTTP_FIND = "find";
	public static final String HTTP_ERROR_MESSAGE = "errmessage";

	public static final String HTTP_ALLOWLOGIN = "allowlogin";
	public static final String HTTP_LOGO = "logo";
	
	// xml parameters
  public static final String XML_SHOWLABEL = "showlabel";
  public static final String XML_SHOWKEYWORD = "showkeyword";
  public static final String XML_LABELNAME = "labelname";
  public static final String XML_KEYWORDNAME = "keywordname";
  
  public static final String XML_STARTHOUR = "starthour";
	public static final String XML_ENDHOUR = "endhour";
	public static final String XML_STARTDATE = "startdate";
	public static final String XML_ENDDATE = "enddate";
	public static final String XML_LABEL = "label";
	public static final String XML_KEYWORD = "keyword";

	public static final String XML_LABELLIST = "labellist";
	public static final String XML_LISTITEM = "listitem";
	public static final String XML_LIST = "list";
	public static final String XML_TYPE = "type";
	public static final String XML_COLOR = "color";
	public static final String XML_DISPLAY = "display";
	public static final String XML_TIMEZONENAME = "timezonename";

	/**
	 * Copied from the session at construction, or empty when there is no session; written out as
	 * the username param.
	 */
	private String      m_username = "";
  private String      m_errmsg = "";
  private boolean     m_bAllowLogins = false;
	private String m_browserName;
	/**
	 * Pattern "MMM dd, yyyy" in the server's time zone, used both to parse the find dates and
	 * found-event dates stored in the session and to format dates into the XML, so stored strings
	 * must follow this pattern.
	 */
	protected SimpleDateFormat m_dateFormat = null;

	/**
	 * Constructor for this class.
	 * @param newSession The session corrisponding to the current http
	 * client request.
	 * @param browserName The name of the browser as extracted from the HTTP request.
	 */
	public OSMainDisplayGenerator(
		OnlineSession newSession,
		String browserName,
    String errmsg,
    boolean bAllowLogins) {
		super(newSession);
		m_browserName = browserName;
    // The session may be null for a visitor who is not logged in; CreateXML checks m_session again
    // before reading find settings or found events.
    if (m_session != null)
      m_username = m_session.GetUsername();
    else
      m_username = "";
    m_errmsg = errmsg;
    m_bAllowLogins = bAllowLogins;

		m_dateFormat = new SimpleDateFormat("MMM dd, yyyy");
		m_dateFormat.setTimeZone(OTPServer.GetServer().GetTimeZone());
	}

	/**
	 * Returns the root element name of the xml to be generated.
	 */
	public String GetRootName() {
		return "onlinescheduler";
	}

	/**
	 * Adds the contexts to the given xml document.
	 * @param xmlDoc The document to add the contents to.
	 */
	public void CreateXML(Document xmlDoc) {
		super.CreateXML(xmlDoc);

		// Http Params
		// ***********
		// Get the parameter list element
		Element paramsE = GetHttpParamsElement();

		Element browserElement = xmlDoc.createElement("param");
		browserElement.setAttribute("name", HTTP_BROWSER);
		browserElement.setAttribute("value", m_browserName);
		paramsE.appendChild(browserElement);

    Element paramE = xmlDoc.createElement("param");
    paramE.setAttribute("name", HTTP_USERNAME);
    paramE.setAttribute("value", m_username);
    paramsE.appendChild(paramE);

    paramE = xmlDoc.createElement("param");
    paramE.setAttribute("name", HTTP_LAYOUT);
    // The layout param carries server-wide settings as attributes instead of a value: label and
    // keyword visibility as "true"/"false" strings, their display names, and the short time zone
    // name.
    paramE.setAttribute(XML_SHOWLABEL, OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedShowLabel() ? "true" : "false");
    paramE.setAttribute(XML_SHOWKEYWORD, OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedShowKeyword()? "true" :"false");
    paramE.setAttribute(XML_LABELNAME,OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedLabelName());
    paramE.setAttribute(XML_KEYWORDNAME,OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedKeywordName());
    Date curDate = Calendar.getInstance(OTPServer.GetServer().GetTimeZone()).getTime();
    TimeZone zone = OTPServer.GetServer().GetTimeZone();
    // inDaylightTime picks the daylight or standard short name for the current moment, so the
    // label matches the season in which the page is rendered.
    paramE.setAttribute(XML_TIMEZONENAME, zone.getDisplayName(zone.inDaylightTime(curDate),TimeZone.SHORT) );

    paramsE.appendChild(paramE);

		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_FIND);
		Calendar cal = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
    // Captured once and later used as "now" for the cutoff test on every found event.
    Calendar curCal = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		if (m_session != null) {
			OnlineSession session = (OnlineSession)m_session;
      Date userDate = null;
			try {
        // A stored string that fails to parse falls back to the current date and is logged at
        // level 2, so a bad value never stops the page from rendering.
        userDate = m_dateFormat.parse(session.GetFindStartDate());
			}
			catch (ParseException pe) {
        userDate = new Date();
				OTPUtils.Log("Bad date format in stored start date!!!",2);
			}
			cal.setTime(userDate);
			// Parsing and then reformatting means the XML always carries a date in the "MMM dd,
			// yyyy" pattern, even after a fallback.
			paramE.setAttribute(XML_STARTDATE, m_dateFormat.format(cal.getTime()));
			try {
        userDate = m_dateFormat.parse(session.GetFindEndDate());
			}
			catch (ParseException pe) {
        userDate = new Date();
				OTPUtils.Log("Bad date format in stored end date!!!",2);
			}
			cal.setTime(userDate);
			paramE.setAttribute(XML_ENDDATE, m_dateFormat.format(cal.getTime()));
      cal = Calendar.getInstance(m_session.GetTimeZone());
			paramE.setAttribute(XML_STARTHOUR, session.GetFindStartHour());
			paramE.setAttribute(XML_ENDHOUR, session.GetFindEndHour());
			paramE.setAttribute(XML_LABEL, session.GetFindLabel());
      paramE.setAttribute(XML_KEYWORD, session.GetFindKeyword());
		}
		else {
			// Without a session both dates are today in the server zone, and the hours come from
			// the configured defaults. Label and keyword are "1", which matches the value of the
			// "Any" entries that AddLabelList and AddKeywordList add.
			paramE.setAttribute(XML_STARTDATE, m_dateFormat.format(cal.getTime()));
			paramE.setAttribute(XML_ENDDATE, m_dateFormat.format(cal.getTime()));
      paramE.setAttribute(XML_STARTHOUR, Integer.toString(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDefStartHour()));
      paramE.setAttribute(XML_ENDHOUR, Integer.toString(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDefStopHour()));
    	paramE.setAttribute(XML_LABEL, "1");
      paramE.setAttribute(XML_KEYWORD, "1");
		}
		paramsE.appendChild(paramE);

    paramE = xmlDoc.createElement("param");
    paramE.setAttribute("name", HTTP_ERROR_MESSAGE);
    paramE.setAttribute("value", m_errmsg);
    paramsE.appendChild(paramE);

    paramE = xmlDoc.createElement("param");
    paramE.setAttribute("name", HTTP_ALLOWLOGIN);
    paramE.setAttribute("value", m_bAllowLogins ? "true" : "false");
    paramsE.appendChild(paramE);

    paramE = xmlDoc.createElement("param");
    paramE.setAttribute("name", HTTP_LOGO);
    String filePath = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedLoginLogoFilename();
    paramE.setAttribute("value", filePath);

    paramsE.appendChild(paramE);

		// Lists
		// *****
		// Get Main element
		Element rootE = xmlDoc.getDocumentElement();
    // Keyword and hour items share this one list element and are told apart by their type
    // attribute; labels go into their own labellist directly under the root.
    Element listE = xmlDoc.createElement(XML_LIST);
    rootE.appendChild(listE);

    // Keywords
    AddKeywordList(xmlDoc,listE);

		// Times
		AddTimesList(xmlDoc, listE);

		// Labels
		AddLabelList(xmlDoc, rootE);

		// Events
		// ******
		if (m_session != null) {
			OnlineSession session = (OnlineSession)m_session;
			SimpleDateFormat clientTimeFormat = new SimpleDateFormat("hh:mm a");
			clientTimeFormat.setTimeZone(m_session.GetTimeZone());
      // The configured cutoff is multiplied by 1000 into milliseconds, so it is read as seconds;
      // for example 3600 means an event must start at least one hour after curCal's time.
      int cutofftime = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCutoffTime() * 1000;
			// Only entries that are actually written to the XML are collected here; this replaces
			// the session's list at the end.
			Vector<String> newfoundList = new Vector<String>();
			Enumeration e = session.GetFoundEvents().elements();
			while(e.hasMoreElements()) {
				String idplusdate = (String)e.nextElement();
				// Each entry has the form "<id>|<date>": the text before the first bar is the
				// event's unique id and the rest is the occurrence date string.
				int vertbarloc = idplusdate.indexOf("|");
				String id = idplusdate.substring(0, vertbarloc);
				String date = idplusdate.substring(vertbarloc + 1);
				OTPEvent event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(id);
        // Entries whose event can no longer be found are skipped, so they drop out of
        // newfoundList.
        if (event != null) {
          // Convert an occur to an event if necessary
          if (event.DoesRepeat()) {
            Date occurDate = null;
            try {
              // The date was formatted in the server zone and clientCal reads it in the same
              // zone, so the day boundary matches the one the server stored.
              occurDate = m_dateFormat.parse(date);
            }
            catch (ParseException pe) {
              occurDate = new Date();
              OTPUtils.Log("Bad date format in stored found events list!!!",2);
            }
            // The occurrence is rebuilt from the stored day plus the hour and minute of the
            // event's own start and end, read in the server zone. An event running 14:30 to 15:15
            // gives an occurrence from 14:30 to 15:15 on the stored day; seconds are not carried
            // over.
            EventOccurance occur = new EventOccurance();
            Calendar clientCal = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
            clientCal.setTime(occurDate);
            Date start = event.GetEventStart();
            Calendar otherClientCal = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
            otherClientCal.setTime(start);
            clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
            clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
            occur.SetStartDate(clientCal.getTime());
            Date end = event.GetEventEnd();
            clientCal.setTime(occurDate);
            otherClientCal.setTime(end);
            clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
            clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
            occur.SetEndDate(clientCal.getTime());
            // From here on, event refers to the object ChangeEventToOccurance returns, so the
            // cutoff test and the XML below use this occurrence's times.
            event = event.ChangeEventToOccurance(occur);
          }
          // Event must also start at least the cutoff time into the future
          // to appear on this list
          if ( curCal.getTimeInMillis() + cutofftime <= event.GetEventStart().getTime()) {
            Element eventE = xmlDoc.createElement("event");
            // Dates are written with m_dateFormat in the server zone, and times with
            // clientTimeFormat in the session's zone.
            event.GetEventContentsOS(eventE, m_dateFormat, clientTimeFormat);
            rootE.appendChild(eventE);
            newfoundList.add(idplusdate);
          }
				}
			}
			// Replacing the found list drops entries whose events are missing or now start too
			// soon, so later renders of this page no longer show them.
			session.SetFoundEvents(newfoundList);
		}
	}

	/**
	 * Adds the list of keywords to the given list element.
	 */
	public void AddKeywordList(Document xmlDoc, Element listE) {
    // Two fixed entries come first: value "1" shown as "Any" and value "0" shown as "None". Real
    // keywords follow, with their unique ids as values.
    Element listItemE;
    listItemE = xmlDoc.createElement(XML_LISTITEM);
    listItemE.setAttribute(XML_TYPE, XML_KEYWORD);
    listItemE.setAttribute("value", "1");
    listItemE.setAttribute(XML_DISPLAY, "Any");
    listE.appendChild(listItemE);

    listItemE = xmlDoc.createElement(XML_LISTITEM);
    listItemE.setAttribute(XML_TYPE, XML_KEYWORD);
    listItemE.setAttribute("value", "0");
    listItemE.setAttribute(XML_DISPLAY, "None");
    listE.appendChild(listItemE);

    try {
      OTPKeywordIterator keyworditer = m_Server.GetDBAccess().GetOTPKeywordIterator(true);
      OTPKeyword otpKeyword;
      // The loop also stops when the server reports Done, so a shutdown can leave the list partly
      // filled.
      while ((keyworditer.hasMoreElements())&&(!OTPServer.GetServer().Done())) {
        otpKeyword = (OTPKeyword)keyworditer.nextElement();
        if (!otpKeyword.IsDeleted()) {
          listItemE = xmlDoc.createElement(XML_LISTITEM);
          listItemE.setAttribute(XML_TYPE, XML_KEYWORD);
          listItemE.setAttribute("value", Integer.toString(otpKeyword.GetUniqueID()));
          listItemE.setAttribute(XML_DISPLAY, otpKeyword.GetName());
          listE.appendChild(listItemE);
        }
      }
      keyworditer.close();
    }
    catch (Exception e) {
      OTPUtils.Log("Error getting keyword list " + e.toString(),2);
    }
  }
	/**
	 * Adds the list of labels to the given root.
	 */
	public void AddLabelList(Document xmlDoc, Element rootE) {

    // Unlike keywords, label items carry a color attribute. The fixed "Any" and "None" entries use
    // fixed hex values, and real labels use GetColorString.
    Element labellistE = xmlDoc.createElement(XML_LABELLIST);
    rootE.appendChild(labellistE);

		Element listItemE = xmlDoc.createElement(XML_LISTITEM);
		listItemE.setAttribute("value", "1");
		listItemE.setAttribute(XML_DISPLAY, "Any");
		listItemE.setAttribute(XML_COLOR, "FFFFFF");
		labellistE.appendChild(listItemE);

		listItemE = xmlDoc.createElement(XML_LISTITEM);
		listItemE.setAttribute("value", "0");
		listItemE.setAttribute(XML_DISPLAY, "None");
		listItemE.setAttribute(XML_COLOR, "91B4E8");
		labellistE.appendChild(listItemE);

		try {
			OTPLabelIterator labeliter = m_Server.GetDBAccess().GetOTPLabelIterator(true);
			OTPLabel otpLabel;
			// Same rules as the keyword loop: stop once the server is Done, skip deleted items,
			// and on error log it and keep the items added so far.
			while ((labeliter.hasMoreElements())&&(!OTPServer.GetServer().Done())) {
        otpLabel = (OTPLabel)labeliter.nextElement();
        if (!otpLabel.IsDeleted()) {
          listItemE = xmlDoc.createElement(XML_LISTITEM);
          listItemE.setAttribute("value", Integer.toString(otpLabel.GetUniqueID()));
          listItemE.setAttribute(XML_DISPLAY, otpLabel.GetName());
          listItemE.setAttribute(XML_COLOR, otpLabel.GetColorString());
          labellistE.appendChild(listItemE);
        }
			}
			labeliter.close();
		}
		catch (Exception e) {
			OTPUtils.Log("Error getting label list " + e.toString(),2);
		}
	}

	/**
	 * Adds the list of times to the given list element.
	 */
	public void AddTimesList(Document xmlDoc, Element listE) {

		// Produces 24 items with values 0 to 23, shown in 12-hour form: 0 gives "12:00 am", 9
		// gives "9:00 am", 12 gives "12:00 pm", 13 gives "1:00 pm".
		for (int i = 0; i < 24; i++) {
			Element listItemE = xmlDoc.createElement(XML_LISTITEM);
			listItemE.setAttribute(XML_TYPE, "times");
			listItemE.setAttribute("value", Integer.toString(i));
			String time;
			if (i == 0)
				time = "12:00 am";
			else if (i < 12)
				time = Integer.toString(i) + ":00 am";
			else if (i == 12)
				time = "12:00 pm";
			else
				time = Integer.toString(i - 12) + ":00 pm";
			listItemE.setAttribute(XML_DISPLAY, time);
			listE.appendChild(listItemE);
		}
	}
}
