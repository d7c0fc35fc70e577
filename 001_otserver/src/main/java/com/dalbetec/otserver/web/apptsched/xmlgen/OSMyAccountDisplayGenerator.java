/*
 * Builds the XML for the "my account" page of a logged-in online scheduler user. CreateXML looks
 * up the contact by the session's email. It writes params for the browser, for the user (including
 * up to four address lines assembled from the contact), for layout settings, for the message and
 * for the auto-reminder flag. It then gathers the contact's linked events from midnight today to
 * 30 days ahead, expanding repeating events into their occurrences. These are sorted and written
 * as event elements, each tagged with the contact's alarm id and, when an alarm exists, its
 * advance notice converted to a unit. All dates and times here use the session's time zone.
 */
package com.dalbetec.otserver.web.apptsched.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.xmlgen.SessionDisplayGenerator;

import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generate xml containing the arguments passed in through the current http
 * request, the account details of the session's contact and the events
 * linked to that contact over the next 30 days.
 */
public class OSMyAccountDisplayGenerator extends SessionDisplayGenerator {
	// Http parameters
	public static final String HTTP_BROWSER = "browser";
	public static final String HTTP_USER = "user";
  public static final String HTTP_LAYOUT = "layout";
	public static final String HTTP_MESSAGE = "message";
  public static final String HTTP_AUTOREMINDER = "autoreminder";

	// xml parameters
  public static final String XML_EMAIL = "email";
  public static final String XML_LINE1 = "line1";
  public static final String XML_LINE2 = "line2";
  public static final String XML_LINE3 = "line3";
  public static final String XML_LINE4 = "line4";
  public static final String XML_SHOWLABEL = "showlabel";
  public static final String XML_SHOWKEYWORD = "showkeyword";
  public static final String XML_TIMEZONENAME = "timezonename";
  public static final String XML_LABELNAME = "labelname";
  public static final String XML_KEYWORDNAME = "keywordname";
  public static final String XML_COMPANYPHONE = "phone";

	private String      m_username = "";
  private String      m_msg = "";
	private String m_browserName;
	/**
	 * Pattern "MMM dd, yyyy" in the session's time zone, unlike the main page which uses the
	 * server zone; used for the event dates written to the XML.
	 */
	protected SimpleDateFormat m_dateFormat = null;

	/**
	 * Constructor for this class.
	 * @param theSession The session corrisponding to the current http
	 * client request.
	 * @param browserName The name of the browser as extracted from the HTTP request.
	 */
	public OSMyAccountDisplayGenerator(OnlineSession theSession, String browserName, String message) {
		super(theSession);
		m_browserName = browserName;
    // The session is used without a null check, so this generator needs a logged-in session.
    m_username = m_session.GetUsername();
    m_msg = message;
		m_dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    m_dateFormat.setTimeZone(m_session.GetTimeZone());

	}

	/**
	 * Returns the root element name of the xml to be generated.
	 */
	public String GetRootName() {
		return "osmyaccount";
	}

	/**
	 * Adds the contexts to the given xml document.
	 * @param xmlDoc The document to add the contents to.
	 */
	public void CreateXML(Document xmlDoc) {
		super.CreateXML(xmlDoc);

    OnlineSession mysession = (OnlineSession)m_session;
    // The code below reads the contact without a null check, so a contact matching the session's
    // email must exist.
    OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(mysession.GetEmail());

		// Http Params
		// ***********
		// Get the parameter list element
		Element paramsE = GetHttpParamsElement();

		Element browserElement = xmlDoc.createElement("param");
		browserElement.setAttribute("name", HTTP_BROWSER);
		browserElement.setAttribute("value", m_browserName);
		paramsE.appendChild(browserElement);

    Element paramE = xmlDoc.createElement("param");
    paramE.setAttribute("name", HTTP_USER);
    paramE.setAttribute("value", m_username);
    paramE.setAttribute(XML_EMAIL,mysession.GetEmail());

    // Joins city, state and zip while leaving out separators for empty parts: city X, state Y, zip
    // Z gives "X, Y Z"; with no city it gives "Y Z"; with only a zip it gives "Z".
    String citystatezip = contact.GetCity() + (contact.GetCity().isEmpty()?contact.GetState() : ", " + contact.GetState());
    if (citystatezip.isEmpty())
      citystatezip = contact.GetZip();
    else
      citystatezip += " " + contact.GetZip();

    // Line1 is the company name and work phone joined by a space, or whichever one is set. If both
    // are empty, the address takes line1 and the later lines move up one. An empty address2 also
    // moves the city line up; for example, with no company, no phone and no address2, line1 is the
    // address and line2 is the city line.
    String line1 = contact.GetCompanyName() + (contact.GetCompanyName().isEmpty() ? contact.GetWorkPhone() :  " " + contact.GetWorkPhone());
    String line2 = "";
    String line3 = "";
    String line4 = "";
    if (!line1.isEmpty()) {
      line2 = contact.GetAddress();
      if (contact.GetAddress2().isEmpty()) {
        line3 = citystatezip;
      }
      else {
        line3 = contact.GetAddress2();
        line4 = citystatezip;
      }
    }
    else {
      line1 = contact.GetAddress();
      if (contact.GetAddress2().isEmpty()) {
        line2 = citystatezip;
      }
      else {
        line2 = contact.GetAddress2();
        line3 = citystatezip;
      }
    }

    paramE.setAttribute(XML_LINE1,line1);
    paramE.setAttribute(XML_LINE2,line2);
    paramE.setAttribute(XML_LINE3,line3);
    paramE.setAttribute(XML_LINE4,line4);

    paramsE.appendChild(paramE);

    paramE = xmlDoc.createElement("param");
    paramE.setAttribute("name", HTTP_LAYOUT);
    paramE.setAttribute(XML_SHOWLABEL, OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedShowLabel() ? "true" : "false");
    paramE.setAttribute(XML_SHOWKEYWORD, OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedShowKeyword()? "true" :"false");
    paramE.setAttribute(XML_LABELNAME,OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedLabelName());
    paramE.setAttribute(XML_KEYWORDNAME,OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedKeywordName());
    // Unlike the main page, the layout's time zone name is taken from the session's zone.
    Date curDate = Calendar.getInstance(m_session.GetTimeZone()).getTime();
    TimeZone zone = m_session.GetTimeZone();
    paramE.setAttribute(XML_TIMEZONENAME, zone.getDisplayName(zone.inDaylightTime(curDate),TimeZone.SHORT) );
    paramE.setAttribute(XML_COMPANYPHONE, OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompanyPhone());

    paramsE.appendChild(paramE);

    paramE = xmlDoc.createElement("param");
    paramE.setAttribute("name", HTTP_MESSAGE);
    paramE.setAttribute("value", m_msg);
    paramsE.appendChild(paramE);

    paramE = xmlDoc.createElement("param");
    paramE.setAttribute("name", HTTP_AUTOREMINDER);
    paramE.setAttribute("value", Boolean.toString(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedAutoReminder()));
    paramsE.appendChild(paramE);

		// Events
		// ******
    Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
    cal.add(Calendar.DAY_OF_MONTH, 30);
    Calendar curCal = Calendar.getInstance(m_session.GetTimeZone());
    curCal.set(curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH),curCal.get(Calendar.DAY_OF_MONTH),0,0,0);
    SimpleDateFormat clientTimeFormat = new SimpleDateFormat("hh:mm a");
    clientTimeFormat.setCalendar(cal);

		Element rootE = xmlDoc.getDocumentElement();

		DateRange daterange = new DateRange(curCal.getTime(),cal.getTime());
    Vector<Object> eventlist = new Vector<Object>();

    Enumeration eventids = contact.GetLinkedEvents().elements();
    while (eventids.hasMoreElements()) {
      String id = (String)eventids.nextElement();
      OTPEvent event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(id);
      // Linked ids whose event no longer exists are skipped.
      if (event == null)
        continue;
			// A repeating event adds one entry for each occurrence that starts within the range,
			// each converted by ChangeEventToOccurance. Other events are kept when TimesIntersect
			// accepts the range.
			if (event.DoesRepeat()) {
        // Add in all occurances within range
        Vector<EventOccurance> eventoccurs = event.GetEventOccurancesStartingWithin(daterange);
        Enumeration<EventOccurance> e = eventoccurs.elements();
        while (e.hasMoreElements()) {
          EventOccurance occur = e.nextElement();
          OTPEvent newevent = event.ChangeEventToOccurance(occur);
          eventlist.add(newevent);
        }
      }
      else {
        if (event.TimesIntersect(daterange,true))
          eventlist.add(event);
      }
    }

    // Sort the list of events
    Object[] elementArray = eventlist.toArray();
    Arrays.sort(elementArray);
    eventlist.removeAllElements();
    eventlist.addAll(Arrays.asList(elementArray));

		// Add events to xml doc
    Enumeration events = eventlist.elements();
		while(events.hasMoreElements()) {
      OTPEvent event = (OTPEvent)events.nextElement();

			Element eventE = xmlDoc.createElement("event");
			event.GetEventContentsOS(eventE, m_dateFormat, clientTimeFormat);
      // Find the alarm advance notice time for this event
      OTPAlarm userAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(event.GetEventID(),contact.GetID());
      // alarmid is "0" when this contact has no alarm on the event; alarmtime and alarmunits are
      // then left out.
      eventE.setAttribute("alarmid",userAlarm!=null?userAlarm.GetUniqueID():"0");
      if (userAlarm != null) {
        // Units: 0 minutes, 1 hours, 2 days, 3 weeks, 4 months
        int advTime = userAlarm.GetAdvanceNotice();
        int units = 0;
        if (advTime == 60) {
          advTime = 1;
          units = 1;
        }
        else if (advTime > 99) {
          int hours = advTime / 60;
          if ((hours % 24) == 0) {
            int days = hours/24;
            if ((days % 7) == 0) {
              advTime = days / 7;
              units = 3;
            }
            else if ((days % 30) == 0) {
              advTime = days / 30;
              units = 4;
            }
            else {
              advTime = days;
              units = 2;
            }
          }
          else {
            advTime = hours;
            units = 1;
          }
        }
        eventE.setAttribute("alarmtime",Integer.toString(advTime));
        eventE.setAttribute("alarmunits",Integer.toString(units));
      }
			rootE.appendChild(eventE);
		}
	}
}
