/*
 * Builds the shared part of the XML for calendar views and supplies the date and layout helpers
 * that view subclasses reuse. The constructor stores the requested date, size and publish flag,
 * and it prepares date formatters in the session's time zone. CreateXML then writes the request
 * parameters, the current time, the next due alarm and message, the view settings, the visible
 * hour range and the shown users with their permission flags. GetPrevious, GetNext, GetStart,
 * GetEnd, GetEndFind, GetDisplayDate and GetTimerangeDisplay return defaults here and are meant to
 * be overridden to fill those attributes. GetEventsForDay expands and sorts events, and
 * GenerateTable lays a list of events out in side-by-side columns. In publish mode the navigation,
 * alarm and message parameters and the add-event flags are left out, and page layout settings from
 * the publish preferences are written instead.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.webclient.session.ClientSession;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for all XML calendar components.
 *
 */
public class CalendarDisplayGenerator extends SessionDisplayGenerator
{
	/**
	 * Pattern for the long date that the default GetDisplayDate writes into the display attribute.
	 */
	public static final String FULL_DATE_PATTERN = "EEEE, MMMM dd, yyyy";
	/**
	 * Also the width, in minutes, of the look-ahead window that CreateXML uses when asking for the
	 * next due alarm.
	 */
	public static final int kRefreshRate = 10;	// number of minutes between refreshes of alarm

	// Constants for parameters passed into CalendarDisplayGenerator
	public static final String HTTP_DATE = "date";
	public static final String HTTP_VIEW = "view";
	public static final String HTTP_ALARM = "alarm";
	public static final String HTTP_MESSAGE = "message";

	// Constants for XML element names
	public static final String XML_DATE = "date";
	public static final String XML_PREV = "prev";
	public static final String XML_NEXT = "next";
	public static final String XML_DISPLAY = "display";
	public static final String XML_WIDTH = "width";
	public static final String XML_HEIGHT = "height";
	public static final String XML_NOW = "now";
	public static final String XML_CURTIME = "curtime";
	public static final String XML_TZOFFSET = "tzoffset";
	public static final String XML_TIMERANGE = "timerange";
	public static final String XML_NAMESSHOWN = "namesshown";
	public static final String XML_LOGGEDUSER = "loggeduser";
	public static final String XML_USER = "user";
	public static final String XML_ADDEVENT = "addevent";
	public static final String XML_EDITEVENT = "editevent";
	public static final String XML_VIEWPRIVATE = "viewprivate";
	public static final String XML_START = "start";
	public static final String XML_END = "end";
	public static final String XML_ENDFIND = "endfind";
	public static final String XML_INCREMENT = "increment";
	public static final String XML_GIF = "gif";

	public static final String XML_SHOW_ATTENDEES = "showattendees";
	public static final String XML_SHOW_START_TIME = "showstarttime";
	public static final String XML_SHOW_END_TIME = "showendtime";
	public static final String XML_SHOW_AMPM = "showampm";
	public static final String XML_SHOW_LABEL = "showlabel";
	public static final String XML_SHOW_KEYWORD = "showkeyword";
	public static final String XML_SHOW_CONTACTS = "showcontacts";
	public static final String XML_SHOW_CONTACTS_ADDR = "showcontactsaddr";
	public static final String XML_SHOW_CONTACTS_PH = "showcontactsph";
	public static final String XML_SHOW_CUSTOM_FIELDS = "showcustomfields";
	public static final String XML_SHOW_SMALL_ICONS = "showsmicons";
	public static final String XML_SHOW_TOTAL_CONTACTS = "showtotalcontacts";
	public static final String XML_SHOW_TOTAL_ATTENDEES = "showtotalattendees";
	public static final String XML_SHOW_TOTAL_PERSON_ONLY = "showtotalpersononly";
	public static final String XML_SHOW_AGENDA = "showagenda";
	public static final String XML_SHOW_HEADER = "showheader";
	public static final String XML_SHOW_FOOTER = "showfooter";
	public static final String XML_LABEL_COLOR = "labelcolor";
	public static final String XML_EVENT_DURATION = "eventdur";
	public static final String XML_BACKGROUND_SHADING = "backgroundshading";
	public static final String XML_MAIN_HEADER = "mainheader";
	public static final String XML_LEFT_HEADER = "leftheader";
	public static final String XML_RIGHT_HEADER = "rightheader";
	public static final String XML_LEFT_MARGIN = "leftmargin";
	public static final String XML_RIGHT_MARGIN = "rightmargin";
	public static final String XML_TOP_MARGIN = "topmargin";
	public static final String XML_BOTTOM_MARGIN = "bottommargin";
	public static final String XML_PORTRAIT = "portrait";
	public static final String XML_PAGEWIDTH = "pagewidth";
	public static final String XML_PAGEHEIGHT = "pageheight";

	public static final String XML_ALARMDUE = "alarmdue";

	public static final String XML_EVENT_TABLE = "event-table";
		public static final String XML_EVENT = "event";
		public static final String XML_ROW = "row";
		public static final String XML_COLUMN = "column";
		public static final String XML_TIME = "time";
		public static final String XML_NUMBER = "number";
		public static final String XML_EVENT_ROWSPAN = "rowspan";
		public static final String XML_EVENT_COLSPAN = "colspan";
		public static final String XML_EVENT_OFFSET = "offset";
		public static final String XML_EVENT_ALARM = "alarm";

	// Constants for classes that use this
	public static final String XML_DAY = "day";
	public static final String XML_WEEK = "week";
	public static final String XML_MONTH = "month";
	public static final String XML_YEAR = "year";

	public static final String XML_DAY_NUM = "num";

	// Datamembers

	// Element representing the view information
	protected Element m_viewElement = null;
	/**
	 * Raw date string from the request. CreateXML parses it with m_dateFormat ("MMM dd, yyyy") and
	 * echoes it unchanged as the date parameter value.
	 */
	public String m_requestedDate = null;
	protected String m_viewName = "";
	protected String m_width = "800";
	protected String m_height = "600";

	/**
	 * Start of the visible day, applied by SetStartOfDay. CreateXML reports this hour as the
	 * timerange start.
	 */
	protected int m_startHour = 0;
	protected int m_startMinute = 0;
	protected int m_startSecond = 0;

	/**
	 * End of the visible day, applied by SetEndOfDay. With these defaults the timerange end hour
	 * is 23.
	 */
	protected int m_endHour = 23;
	protected int m_endMinute = 59;
	protected int m_endSecond = 59;

	/**
	 * Minutes per time slot, written as the timerange increment attribute.
	 */
	protected int m_increment = 30;

	/**
	 * Selects the page size returned by GetPageHeight and GetPageWidth. The default 0 gives 11 by
	 * 8.5.
	 */
	protected int m_size = 0;

	// Settings
	protected int m_eventDur = 30;
	/**
	 * Display toggles copied into the view element as "true" or "false". They start false, and
	 * nothing in this class sets them.
	 */
	protected boolean m_bShowAttendees;
	protected boolean m_bShowStartTime;
	protected boolean m_bShowEndTime;
	protected boolean m_bShowAMPM;
	protected boolean m_bShowLabel;
	protected boolean m_bShowKeyword;
	protected boolean m_bShowContacts;
	protected boolean m_bShowContactsAddr;
	protected boolean m_bShowContactsPh;
	protected boolean m_bShowCustomFields;
	protected boolean m_bShowSmIcons;
	protected boolean m_bShowTotalContacts;
	protected boolean m_bShowTotalAttendees;
	protected boolean m_bShowTotalPersonOnly;
	protected String m_labelColor = "91B4E8";
	/**
	 * When true, output is for a published calendar: publish preferences replace the user's
	 * preferences and the editing-related parameters are omitted.
	 */
	protected boolean m_bPublish = false;

	// Date formatters
	protected SimpleDateFormat m_dateFormat = null;
	protected SimpleDateFormat m_fullDateFormat = null;
	protected SimpleDateFormat m_timeFormat = null;
	protected SimpleDateFormat m_dateTimeFormat = null;

	public CalendarDisplayGenerator(ClientSession session, String date,
		String width, String height, boolean bPublish)
	{
		super(session);

		m_requestedDate = date;
		m_width = width;
		m_height = height;
		m_bPublish = bPublish;

		// Each formatter gets a calendar in the session's time zone, so parsed request dates and
		// formatted times are read in the user's zone rather than the server default.
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		m_dateFormat = new SimpleDateFormat("MMM dd, yyyy");
		m_dateFormat.setCalendar(cal);
		m_fullDateFormat = new SimpleDateFormat(FULL_DATE_PATTERN);
		m_fullDateFormat.setCalendar(cal);
		m_timeFormat = new SimpleDateFormat("hh:mm a");
		m_timeFormat.setCalendar(cal);
		// Date and time joined by a literal T; GenerateTable hands this formatter to each event to
		// format its times.
		m_dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
		m_dateTimeFormat.setCalendar(cal);

		// Replaces the default label color with the user's preference.
		m_labelColor = session.GetPrefs().GetColorString();
		m_eventDur = session.GetPrefs().EventDuration();
	}



	// Functions

	public String GetRootName()
	{
		return("calview");
	}

	// These functions can be overrided by subclasses

	public String GetPrevious()
	{
		return("");
	}

	public String GetNext()
	{
		return("");
	}

	public String GetStart()
	{
		return("");
	}

	public String GetEnd()
	{
		return("");
	}

	public String GetEndFind()
	{
		return("");
	}

	/**
	 * Default display text is the full date of cal; endCal is accepted so that range views can
	 * show a span.
	 */
	public String GetDisplayDate(Calendar cal,Calendar endCal)
	{
		return(m_fullDateFormat.format(cal.getTime()));
	}

	public String GetTimerangeDisplay()
	{
		return("Time");
	}

	public void CreateXML(Document xmlDoc)
	{
		// Runs first; the rest of this method appends to the document element and to the element
		// returned by GetHttpParamsElement.
		super.CreateXML(xmlDoc);

		// Get the parameters element
		Element paramsE = GetHttpParamsElement();

		Element rootE = xmlDoc.getDocumentElement();

		// Write parameters
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		// Parse the requested date
		try
		{
			// If the string does not parse, the exception is swallowed and cal keeps the current
			// time, so month, year and display still get values while the echoed date stays the
			// raw string.
			Date reqDate = m_dateFormat.parse(m_requestedDate);
			cal.setTime(reqDate);
		}
		catch(ParseException pe)
		{
		}

		// Navigation, view size, current time, alarm and message parameters are written only for
		// the interactive client and are skipped when publishing.
		if(!m_bPublish)
		{
			Element paramE = xmlDoc.createElement("param");
			paramE.setAttribute("name",HTTP_DATE);
			paramE.setAttribute("value",m_requestedDate);
			paramE.setAttribute(XML_PREV,GetPrevious());
			paramE.setAttribute(XML_NEXT,GetNext());
			paramE.setAttribute(XML_START,GetStart());
			paramE.setAttribute(XML_END,GetEnd());
			paramE.setAttribute(XML_ENDFIND,GetEndFind());
			// Calendar.MONTH is zero-based, so January is written as 0.
			paramE.setAttribute("month",Integer.toString(cal.get(Calendar.MONTH)));
			paramE.setAttribute("year",Integer.toString(cal.get(Calendar.YEAR)));

			// The same calendar is passed as both start and end, so an override receives the
			// parsed requested date twice.
			String displayDate = GetDisplayDate(cal,cal);
			paramE.setAttribute(XML_DISPLAY,displayDate);
			paramsE.appendChild(paramE);

			// Create the view parameter

			paramE = xmlDoc.createElement("param");
			paramE.setAttribute("name",HTTP_VIEW);
			paramE.setAttribute("value",m_viewName);
			paramE.setAttribute(XML_WIDTH,m_width);
			paramE.setAttribute(XML_HEIGHT,m_height);
			paramsE.appendChild(paramE);

			// Create the current time parameter
			TimeZone theZone = m_session.GetTimeZone();
			// cal now holds the current moment and no longer holds the requested date.
			cal = Calendar.getInstance(theZone);

			Element nowE = xmlDoc.createElement(XML_NOW);

			nowE.setAttribute("date",m_dateFormat.format(cal.getTime()));
			nowE.setAttribute(XML_CURTIME,Long.toString(cal.getTimeInMillis()));
			// Offset of the session zone from UTC at this instant, in milliseconds with daylight
			// saving included, so the client can turn curtime into local time.
			nowE.setAttribute(XML_TZOFFSET,Long.toString(theZone.getOffset(cal.getTimeInMillis())));
			rootE.appendChild(nowE);

			// Create the next alarm parameter
			String alarmID = "";
			String alarmDue = "";

			// Asks for an alarm due between now and now plus kRefreshRate (10) minutes. The add
			// leaves cal advanced by those minutes.
			Date from = cal.getTime();
			cal.add(Calendar.MINUTE,kRefreshRate);
			Date to = cal.getTime();
			DateRange range = new DateRange(from,to);

			OTPAlarm dueAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmDue(range,m_session.GetUsername());
			// With no due alarm, both value and alarmdue are written as empty strings, so the
			// attributes are always present.
			if(dueAlarm != null)
			{
				alarmID = dueAlarm.GetUniqueID();
				alarmDue = Long.toString(dueAlarm.GetNextAlarmTime().getTime());
			}

			paramE = xmlDoc.createElement("param");
			paramE.setAttribute("name",HTTP_ALARM);
			paramE.setAttribute("value",alarmID);
			paramE.setAttribute(XML_ALARMDUE,alarmDue);
			paramsE.appendChild(paramE);

			// Create the next message parameter
			String messageID = "";

			// Only the ID of the next pending notification is sent; the value is empty when there
			// is none.
			OTPUserMessage message = OTPServer.GetServer().GetDBAccess().GetNextNotification(m_session.GetUsername());
			if(message != null)
			{
				messageID = Integer.toString(message.GetUniqueID());
			}

			paramE = xmlDoc.createElement("param");
			paramE.setAttribute("name",HTTP_MESSAGE);
			paramE.setAttribute("value",messageID);
			paramsE.appendChild(paramE);
		}

		// Create the view
		m_viewElement = xmlDoc.createElement("view");
		rootE.appendChild(m_viewElement);

		m_viewElement.setAttribute(XML_LABEL_COLOR,m_labelColor);
		m_viewElement.setAttribute(XML_EVENT_DURATION,Integer.toString(m_eventDur));

		m_viewElement.setAttribute(XML_SHOW_ATTENDEES, Boolean.toString(m_bShowAttendees));
		m_viewElement.setAttribute(XML_SHOW_START_TIME, Boolean.toString(m_bShowStartTime));
		m_viewElement.setAttribute(XML_SHOW_END_TIME, Boolean.toString(m_bShowEndTime));
		m_viewElement.setAttribute(XML_SHOW_AMPM, Boolean.toString(m_bShowAMPM));
		m_viewElement.setAttribute(XML_SHOW_LABEL, Boolean.toString(m_bShowLabel));
		m_viewElement.setAttribute(XML_SHOW_KEYWORD, Boolean.toString(m_bShowKeyword));
		m_viewElement.setAttribute(XML_SHOW_CONTACTS, Boolean.toString(m_bShowContacts));
		m_viewElement.setAttribute(XML_SHOW_CONTACTS_ADDR, Boolean.toString(m_bShowContactsAddr));
		m_viewElement.setAttribute(XML_SHOW_CONTACTS_PH, Boolean.toString(m_bShowContactsPh));
		m_viewElement.setAttribute(XML_SHOW_CUSTOM_FIELDS, Boolean.toString(m_bShowCustomFields));
		m_viewElement.setAttribute(XML_SHOW_SMALL_ICONS, Boolean.toString(m_bShowSmIcons));
		m_viewElement.setAttribute(XML_SHOW_TOTAL_CONTACTS, Boolean.toString(m_bShowTotalContacts));
		m_viewElement.setAttribute(XML_SHOW_TOTAL_ATTENDEES, Boolean.toString(m_bShowTotalAttendees));
		m_viewElement.setAttribute(XML_SHOW_TOTAL_PERSON_ONLY, Boolean.toString(m_bShowTotalPersonOnly));

		// Page layout attributes come only from the publish preferences; interactive views never
		// carry them.
		if(m_bPublish)
		{
			m_viewElement.setAttribute(XML_SHOW_AGENDA,Boolean.toString(m_session.GetPubPrefs().ShowAgenda()));
			m_viewElement.setAttribute(XML_SHOW_HEADER,Boolean.toString(m_session.GetPubPrefs().Headers()));
			m_viewElement.setAttribute(XML_SHOW_FOOTER,Boolean.toString(m_session.GetPubPrefs().Footers()));
			m_viewElement.setAttribute(XML_BACKGROUND_SHADING,Boolean.toString(m_session.GetPubPrefs().UseBackgroundShading()));

			m_viewElement.setAttribute(XML_MAIN_HEADER,m_session.GetPubPrefs().GetMainHeader());
			m_viewElement.setAttribute(XML_LEFT_HEADER,m_session.GetPubPrefs().GetLeftSubHeader());
			m_viewElement.setAttribute(XML_RIGHT_HEADER,m_session.GetPubPrefs().GetRightSubHeader());

			m_viewElement.setAttribute(XML_LEFT_MARGIN,m_session.GetPubPrefs().GetLeftMargin());
			m_viewElement.setAttribute(XML_TOP_MARGIN,m_session.GetPubPrefs().GetTopMargin());
			m_viewElement.setAttribute(XML_RIGHT_MARGIN,m_session.GetPubPrefs().GetRightMargin());
			m_viewElement.setAttribute(XML_BOTTOM_MARGIN,m_session.GetPubPrefs().GetBottomMargin());

			m_viewElement.setAttribute(XML_PORTRAIT,Boolean.toString(m_session.GetPubPrefs().Portrait()));
		}

		// Write the start /end time
		Element timerangeE = xmlDoc.createElement(XML_TIMERANGE);

		// Only HOUR_OF_DAY is read, so the calendar's date (requested, or advanced to now) does
		// not change the result.
		SetStartOfDay(cal);
		timerangeE.setAttribute(XML_START,Integer.toString(cal.get(Calendar.HOUR_OF_DAY)));
		SetEndOfDay(cal);
		String endHourString;
		int endHour = cal.get(Calendar.HOUR_OF_DAY);
		// An end hour of 0 means the day runs through midnight, so it is written as 24 to stay
		// after the start. With the default end of 23:59:59 the value is 23.
		if(endHour == 0)
			endHourString = "24";
		else
			endHourString = Integer.toString(endHour);
		timerangeE.setAttribute(XML_END,endHourString);

		timerangeE.setAttribute(XML_INCREMENT,Long.toString((long)m_increment));

		timerangeE.setAttribute(XML_DISPLAY,GetTimerangeDisplay());

		m_viewElement.appendChild(timerangeE);

		// Create the namesShown list
		String sessionUsername = m_session.GetUsername();
		String serverName = OTPServer.GetServer().GetServerName();

		// Write the logged-in user and their permissions
		Element loggeduserE = xmlDoc.createElement(XML_LOGGEDUSER);
		// Both parties of this slip are the session user; it decides the logged-in user's own view
		// and add-event flags.
		OTPPermissionSlip sessionownerSlip = OTPServer.GetServer().GetSharing(new OTPName(sessionUsername,serverName),new OTPName(sessionUsername, serverName));
		loggeduserE.setAttribute("name",sessionUsername);
		loggeduserE.setAttribute(XML_GIF,GetUserGIF(sessionUsername));
		// new Boolean(...).toString() yields "true" or "false".
		loggeduserE.setAttribute("view",(new Boolean(sessionownerSlip.CanViewSchedule())).toString());
		if(!m_bPublish)
		{
			loggeduserE.setAttribute(XML_ADDEVENT,(new Boolean(sessionownerSlip.CanAddEvents())).toString());
		}
		m_viewElement.appendChild(loggeduserE);

		Element namesshownE = xmlDoc.createElement(XML_NAMESSHOWN);
		m_viewElement.appendChild(namesshownE);

		// The source list depends on the mode: publish preferences when publishing, otherwise the
		// session user's preferences. Entries keep the stored order.
		Vector<String> namesShown;
		if(m_bPublish)
			namesShown = m_session.GetPubPrefs().GetNamesInView();
		else
			namesShown = m_session.GetPrefs().GetNamesInView();
		Enumeration<String> nameEnum = namesShown.elements();
		while(nameEnum.hasMoreElements())
		{
			String username = nameEnum.nextElement();

			OTPUser user = OTPServer.GetServer().GetUser(username);

			// Don't include groups in the list; only normal users
			if(!user.IsGroup())
			{
				// The slip is fetched for the pair (shown user, session user), and its view and
				// add-event answers are written on that user's entry.
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(new OTPName(username,serverName), new OTPName(sessionUsername,serverName));

				Element userE = xmlDoc.createElement(XML_USER);
				userE.setAttribute("name",username);
				userE.setAttribute(XML_GIF,GetUserGIF(username));
				userE.setAttribute("view",(new Boolean(sessionuserSlip.CanViewSchedule())).toString());
				if(!m_bPublish)
				{
					userE.setAttribute(XML_ADDEVENT,(new Boolean(sessionuserSlip.CanAddEvents())).toString());
				}
				namesshownE.appendChild(userE);
			}
		}
	}


	/** Get the GIF name for the user based on his/her user type **/
	String GetUserGIF(String username)
	{
		// Resolves the name through m_Server and delegates to the OTPUser overload.
		OTPUser user = m_Server.GetUser(username);

		return(GetUserGIF(user));
	}

	String GetUserGIF(OTPUser user)
	{
		// Matching is exact and case sensitive. Any type not listed falls back to name.gif, the
		// same icon used for Person.
		String type = user.GetUserType();

		if(type.equals("Person"))
			return("name.gif");
		if(type.equals("Book"))
			return("book.gif");
		if(type.equals("Building"))
			return("building.gif");
		if(type.equals("Campus"))
			return("campus.gif");
		if(type.equals("Car"))
			return("car.gif");
		if(type.equals("Computer"))
			return("computer.gif");
		if(type.equals("Conference Room"))
			return("confroom.gif");
		if(type.equals("Cord/Cable"))
			return("car.gif");
		if(type.equals("Facility"))
			return("facility.gif");
		if(type.equals("Folder"))
			return("folder.gif");
		if(type.equals("Generic"))
			return("generic.gif");
		if(type.equals("Grounds"))
			return("grounds.gif");
		if(type.equals("Group"))
			return("group.gif");
		if(type.equals("Headphone"))
			return("headphone.gif");
		if(type.equals("Key"))
			return("key.gif");
		if(type.equals("Lighting Kit"))
			return("lightingkit.gif");
		if(type.equals("Microphone"))
			return("mic.gif");
		if(type.equals("Modem"))
			return("modem.gif");
		if(type.equals("Monitor"))
			return("monitor.gif");
		if(type.equals("Overhead Projector"))
			return("overhead.gif");
		if(type.equals("Portable"))
			return("portable.gif");
		if(type.equals("Projector"))
			return("projector.gif");
		if(type.equals("Room"))
			return("room.gif");
		if(type.equals("School"))
			return("school.gif");
		if(type.equals("Software"))
			return("software.gif");
		if(type.equals("Sports Facility"))
			return("sports.gif");
		if(type.equals("Studio"))
			return("studio.gif");
		if(type.equals("Tape Deck"))
			return("tapedeck.gif");
		if(type.equals("Telephone"))
			return("phone.gif");
		if(type.equals("Television"))
			return("television.gif");
		if(type.equals("Tripod"))
			return("tripod.gif");
		if(type.equals("Van"))
			return("van.gif");
		if(type.equals("VCR"))
			return("vcr.gif");
		if(type.equals("Video"))
			return("video.gif");
		if(type.equals("Video Camera"))
			return("videocamera.gif");

		return("name.gif");
	}

	/** Get all of the events occurring between the two dates for each user **/
	Vector<Object> GetEventsForDay(Date startDate, Date endDate, Enumeration<Object> eventList)
	{
		//Determine whether the event intersects with the day
		DateRange dtRange = new DateRange(startDate, endDate);

		// Start with vector of events
		Vector<Object> actualEventList = new Vector<Object>();

		// The loop also stops once m_Server.Done() reports true; whatever has been collected so
		// far is still sorted and returned.
		while(eventList.hasMoreElements() && !m_Server.Done())
		{
			OTPEvent foundEvent = (OTPEvent)eventList.nextElement();

			// An event passes when its times intersect the range and it is public, or private but
			// allowed. Private events always show in interactive mode, and in publish mode only
			// when the publish preferences enable them.
			if(foundEvent.TimesIntersect(dtRange)
				&& (!foundEvent.IsPrivate()
						|| (foundEvent.IsPrivate()
									&& (!m_bPublish || (m_bPublish && m_session.GetPubPrefs().ShowPrivate())))))
			{
				// Each occurrence inside the range becomes its own event through
				// ChangeEventToOccurance, so a repeating event can appear several times in the
				// result.
				Vector<EventOccurance> occurances = foundEvent.GetEventOccurances(dtRange);
				if(occurances.size() > 0)
				{
					Enumeration<?> occurEnum = occurances.elements();
					while(occurEnum.hasMoreElements())
					{
						EventOccurance evtOccur = (EventOccurance)occurEnum.nextElement();
						OTPEvent	newEvent = foundEvent.ChangeEventToOccurance(evtOccur);
						actualEventList.add(newEvent);
					}
				}
			}
		}

		// Now sort the events by their natural ordering
		Object[] eventArray = actualEventList.toArray();
		// Arrays.sort uses the events' Comparable ordering, and a non-Comparable element raises
		// ClassCastException. Sorting a copy and refilling the vector keeps the same Vector
		// instance.
		Arrays.sort(eventArray);
		actualEventList.removeAllElements();
		actualEventList.addAll((Collection<?>) Arrays.asList(eventArray));

		return(actualEventList);
	}

	/**
	 * Generate table of events
	 * During this process the "event-table" is inserted into the XML
	 * It has the following structure.
	 *
	 *  <column number=1>
	 *    <event .../>
	 *    <event .../>
	 *  </column>
	 *
	 *	<column number=2>
	 *    <event .../>
	 *    <event .../>
	 *	</column>
	 */
	void GenerateTable(Document xmlDoc, Date time, Element ownerE, Vector<OTPEvent> events, String usernames, String viewOwner)
	{
		// In order for the events to be able to span multiple rows, we need to be able to
		// track how many columns an event spans
		// eventColcnt stores the number of columns an event needs ot display itself
		int numEvents = events.size();
		// eventColcnt holds each event's column span and eventStartcol its first column. Both are
		// indexed by the event's position in events.
		int[] eventColcnt = new int[numEvents];
		int[] eventStartcol = new int[numEvents];

		for(int i=0;i<numEvents && !m_Server.Done();i++)
		{
			eventColcnt[i] = 0;
			eventStartcol[i] = 0;
		}
		// Now go through all of the events and create the number of
		// columns
		// We keep an array with the end date of each column we've
		// created. If the current event is contained entirely
		// after the end event of a column, them we can start the
		// event in that column. If it is not, we will create a new
		// column

		Vector<Date> subcolend = new Vector<Date>();
		// subcolend keeps the latest end placed in each column and is updated as events are added.
		// subcolstart keeps the start of the first event placed in each column and is never
		// updated.
		Vector<Date> subcolstart = new Vector<Date>();
		int subcolcnt = 0;
		int eventCounter = 0;
		Enumeration<OTPEvent> eventEnum = events.elements();
		// Events are placed greedily in list order, each into the first column whose last end is
		// not after its start. Example: A 9:00-10:00 goes to column 0. B 9:30-10:00 starts before
		// 10:00, so it opens column 1. D 10:00-11:00 fits column 0 and moves that column's end to
		// 11:00.
		while(eventEnum.hasMoreElements() && !m_Server.Done())
		{
			OTPEvent event = (OTPEvent)eventEnum.nextElement();
			if(subcolcnt == 0)
			{
				eventColcnt[eventCounter]++;
				eventStartcol[eventCounter] = subcolcnt;
				Date endDate = new Date(event.GetEventEnd().getTime());
				subcolend.add(endDate);

				Date startDate = new Date(event.GetEventStart().getTime());
				subcolstart.add(startDate);

				subcolcnt++;
			}
			else
			{
				boolean bFound = false;
				int subcolCounter = 0;
				Enumeration<Date> endEnum = subcolend.elements();
				while(endEnum.hasMoreElements() && !bFound && !m_Server.Done())
				{
					Date endDate = (Date)endEnum.nextElement();
					// Equal times count as free, so an event that starts exactly when the column's
					// last event ends shares that column.
					if(event.GetEventStart().getTime() >= endDate.getTime())
					{
						bFound = true;
						eventStartcol[eventCounter] = subcolCounter;
						eventColcnt[eventCounter]++;
						// This Date is the object stored in subcolend, so setTime updates the
						// column's end in place.
						endDate.setTime(event.GetEventEnd().getTime());
					}

					subcolCounter++;
				}
				// No column is free, so a new one is opened at index subcolcnt.
				if(!bFound)
				{
					eventStartcol[eventCounter] = subcolcnt;
					eventColcnt[eventCounter]++;
					Date endDate = new Date(event.GetEventEnd().getTime());
					subcolend.add(endDate);

					Date startDate = new Date(event.GetEventStart().getTime());
					subcolstart.add(startDate);

					subcolcnt++;
				}
			}

			eventCounter++;
		}
		// Now we go back through and attempt to span cells if possible
		eventCounter = 0;
		Enumeration<?> spanEnum = events.elements();
		// An event widens rightward only while each next column's span (first start to latest end)
		// does not overlap it. The check (curSubCol - span) == startcol keeps the columns
		// contiguous: after one column blocks, later free columns are not added. In the example
		// above, D clears column 1's 9:30-10:00 and gets colspan 2, while A overlaps it and keeps
		// 1.
		while(spanEnum.hasMoreElements() && !m_Server.Done())
		{
			OTPEvent event = (OTPEvent)spanEnum.nextElement();

			for(int curSubCol=eventStartcol[eventCounter]+1;curSubCol < subcolcnt && !m_Server.Done();curSubCol++)
			{
				Date startDate = (Date)subcolstart.elementAt(curSubCol);
				Date endDate = (Date)subcolend.elementAt(curSubCol);

				if(event.GetEventEnd().getTime() <= startDate.getTime()
					|| event.GetEventStart().getTime() >= endDate.getTime())
				{
					if((curSubCol-eventColcnt[eventCounter]) == eventStartcol[eventCounter])
						eventColcnt[eventCounter]++;
				}
			}
			eventCounter++;
		}

		// Now put this table in XML
		Element tableE = xmlDoc.createElement(XML_EVENT_TABLE);
		ownerE.appendChild(tableE);

		// Now get all of the events for this owner

		for(int i=0;i<subcolcnt && !m_Server.Done();i++)
		{
			// One column element per packed column, numbered from 0. The events vector is
			// rescanned for each column, and only events that start in that column are written, in
			// list order.
			Element columnE = xmlDoc.createElement(XML_COLUMN);
			columnE.setAttribute(XML_NUMBER,Integer.toString(i));
			tableE.appendChild(columnE);

			eventCounter = 0;
			Enumeration<?> columnEnum = events.elements();
			while(columnEnum.hasMoreElements() && !m_Server.Done())
			{
				OTPEvent event = (OTPEvent)columnEnum.nextElement();

				if(eventStartcol[eventCounter] == i)
				{
					Element eventE = xmlDoc.createElement(XML_EVENT);

					event.GetEventContents(eventE,m_dateTimeFormat,viewOwner,!m_bPublish);
					// Set the offset
					int offset = (int)((event.GetEventStart().getTime() - time.getTime()) / 1000 / 60);
					eventE.setAttribute(XML_EVENT_OFFSET,Integer.toString(offset));

					// Set the colspan
					eventE.setAttribute(XML_EVENT_COLSPAN,Integer.toString(eventColcnt[eventCounter]));

					// Check the event's alarm status

					StringTokenizer st = new StringTokenizer(usernames,"\t");
					// usernames is tab-separated, and each listed user's alarm for this event is
					// checked in turn.
					boolean	bHasAlarm = false;
					while(st.hasMoreTokens())
					{
						OTPAlarm userAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(event.GetEventID(),st.nextToken());
						// An alarm counts only if it is scheduled for viewOwner and fires no later
						// than the event start, by its display time or, for an email alarm where
						// AlarmIsForMe is true, by its email time. The first match ends the
						// search.
						if(userAlarm != null && userAlarm.GetScheduledFor().equals(viewOwner))
						{
							if((userAlarm.DisplayAlarm() && userAlarm.GetNextAlarmTime().compareTo(event.GetEventStart()) <= 0)
								|| (userAlarm.EmailAlarm() && userAlarm.AlarmIsForMe() && userAlarm.GetNextEmailAlarmTime().compareTo(event.GetEventStart()) <= 0))
							{
								bHasAlarm = true;
								break;
							}
						}
					}
					if(bHasAlarm)
						eventE.setAttribute(XML_EVENT_ALARM,"yes");
					else
						eventE.setAttribute(XML_EVENT_ALARM,"no");
					columnE.appendChild(eventE);
				}

				eventCounter++;
			}
		}
	}

	/** Manipulate times appropriately **/
	public void SetStartOfDay(Calendar cal)
	{
		// Milliseconds are cleared as well, so repeated calls on the same date produce identical
		// instants.
		cal.set(Calendar.HOUR_OF_DAY, m_startHour);
		cal.set(Calendar.MINUTE, m_startMinute);
		cal.set(Calendar.SECOND, m_startSecond);
		cal.set(Calendar.MILLISECOND, 0);
	}

	public void SetEndOfDay(Calendar cal)
	{
		// With the defaults this gives 23:59:59.000.
		cal.set(Calendar.HOUR_OF_DAY, m_endHour);
		cal.set(Calendar.MINUTE, m_endMinute);
		cal.set(Calendar.SECOND, m_endSecond);
		cal.set(Calendar.MILLISECOND, 0);
	}

	public void SetStartOfWeek(Calendar cal,int weekStartDay)
	{
		// Set to the beginning of the week
		int rolls = cal.get(Calendar.DAY_OF_WEEK) - weekStartDay;
		// Days to step back to reach weekStartDay, using Calendar's values 1 (Sunday) to 7
		// (Saturday). Tuesday (3) with a Sunday start (1) gives 2. Sunday (1) with a Monday start
		// (2) gives -1, which wraps to 6.
		if(rolls < 0)
			rolls += 7;	// Set to last week's start if needed
		for(int i=0;i<rolls;i++)
		{
			SetPreviousDay(cal);
		}

		SetStartOfDay(cal);
	}

	public void SetEndOfWeek(Calendar cal,int weekEndDay)
	{
		// Set to end of the week
		int rolls = weekEndDay - cal.get(Calendar.DAY_OF_WEEK);
		// Days forward to weekEndDay. Tuesday (3) to Saturday (7) is 4, a negative count wraps by
		// adding 7, and 0 leaves the day unchanged.
		if(rolls < 0)
			rolls += 7;
		for(int i=0;i<rolls;i++)
		{
			SetNextDay(cal);
		}

		SetEndOfDay(cal);
	}

	/** Set the cal variable to the previous day **/
	public static void SetPreviousDay(Calendar cal)
	{
		// add carries across month and year boundaries, so the first of a month moves to the last
		// day of the previous month.
		cal.add(Calendar.DATE, -1);
	}

	public static void SetNextDay(Calendar cal)
	{
		cal.add(Calendar.DATE, 1);
	}

	public static void SetPreviousWeek(Calendar cal)
	{
		cal.add(Calendar.DATE, -7);
	}

	public static void SetNextWeek(Calendar cal)
	{
		cal.add(Calendar.DATE, 7);
	}

	public static void SetPreviousMonth(Calendar cal)
	{
		// Adding months clamps the day to the target month's length, so the 31st moves to the last
		// day of a shorter month.
		cal.add(Calendar.MONTH, -1);
	}

	public static void SetNextMonth(Calendar cal)
	{
		cal.add(Calendar.MONTH, 1);
	}

	/**
	 * Subclasses need to implement this if they are multi-view
	 */
	public String GetPageHeight()
	{
		// Height per m_size: 1 gives 14, 2 gives 6.75, 3 gives 8.5, and any other value gives 11.
		switch(m_size)
		{
		case 1:
			return("14");
		case 2:
			return("6.75");
		case 3:
			return("8.5");
		default:
			return("11");
		}
	}

	/**
	 * Subclasses need to implement this if they are multi-view
	 */
	public String GetPageWidth()
	{
		// Width per m_size: 2 gives 3.75, 3 gives 5.5, and any other value (including 1) gives
		// 8.5.
		switch(m_size)
		{
			case 2:
				return("3.75");
			case 3:
				return("5.5");
			default:
				return("8.5");
		}
	}
}
