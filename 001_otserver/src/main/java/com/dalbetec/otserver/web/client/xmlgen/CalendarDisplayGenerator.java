/*
 * Builds the calendar view's XML for a client session. The constructor stores the requested date
 * and page size and sets up date formats in the session's time zone. CreateXML then adds the
 * request parameters, the current time, any alarm or message due soon, the display preferences,
 * the hour range and the permissions of each shown user. GetEventsForDay reduces an event
 * enumeration to the sorted occurrences inside a date range, and GenerateTable lays those
 * occurrences out in side-by-side sub-columns with offsets, column spans and alarm flags.
 * CreateXML reads the show flags and info-order strings as they stand when it runs, so they must
 * be filled in before it is called.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.web.client.session.ClientSession;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CalendarDisplayGenerator extends ClientSessionDisplayGenerator
{
	public static final String FULL_DATE_PATTERN = "EEEE, MMMM dd, yyyy";
	
	/**
	 * Minutes of look-ahead CreateXML uses when asking for an alarm due soon; at 14:00 the window
	 * runs from 14:00 to 14:10.
	 */
	public static final int kRefreshRate = 10; //minutes
	
	//Form/Request parameters (HTTP)
	public static final String HTTP_DATE = "date";
	public static final String HTTP_VIEW = "view";
	public static final String HTTP_ALARM = "alarm";
	public static final String HTTP_MESSAGE = "message";
	
	//Tags/attributes in XML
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
	
	public static final String XML_EVENTINFOORDER = "eventinfoorder";
	public static final String XML_EVENTINFODISPLAY = "eventinfodisplay";
	public static final String XML_CONTACTINFOORDER = "contactinfoorder";
	public static final String XML_CONTACTINFODISPLAY = "contactinfodisplay";
	
	public static final String XML_SHOWINFO = "showinfo";
	public static final String XML_INFO = "info";
	public static final String XML_ALARMDUE = "alarmdue";
	
	//Tags used in GenerateTable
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
	
	//XML tags for days, weeks, months and years
	public static final String XML_DAY = "day";
	public static final String XML_WEEK = "week";
	public static final String XML_MONTH = "month";
	public static final String XML_YEAR = "year";
	public static final String XML_DAY_NUM = "num";
	
	//XML elements
	protected Element m_viewElement = null;
	
	//Session info
	public String m_requestedDate = null; //m_requestedDate is local to client
	
	//Preferences
	protected String m_viewName = "";
	protected String m_width = "800";
	protected String m_height = "600";
	
	//Time range
	protected int m_startHour = 0;
	protected int m_startMinute = 0;
	protected int m_startSecond = 0;
	protected int m_endHour = 23;
	protected int m_endMinute = 59;
	protected int m_endSecond = 59;
	protected int m_increment = 30; // Time slot increment in minutes
	/**
	 * GetPageWidth and GetPageHeight read this code; any value outside 1 to 3 falls back to the
	 * letter size.
	 */
	protected int m_size = 0; //0 = 8.5x11", 1 = 8.5x14", 2 = 3.75x6.75", 3 = 5.5x8.5"
	
	// Other preferences
	protected int m_eventDur = 30; //minutes
	/**
	 * In publish mode CreateXML turns these flags into one '0' or '1' per character of the
	 * info-order strings.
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
	 * In publish mode each character of the order strings names one item: S, E, C, L, K, N, U and
	 * D for events, and N, A, H, M and P for contacts. Any other letter yields '0'.
	 */
	protected String m_eventinfoorder;
	protected String m_eventinfodisplay;
	protected String m_contactinfoorder;
	protected String m_contactinfodisplay;

	//Publish-specific prefs
	protected boolean m_bPublish;
	
	//Date formats
	protected SimpleDateFormat m_dateFormat = null;
	protected SimpleDateFormat m_fullDateFormat = null;
	protected SimpleDateFormat m_timeFormat = null;
	protected SimpleDateFormat m_dateTimeFormat = null;
	
	/**
	 * Stores the request values as given; width and height stay strings and are written unchanged
	 * into the view param. Label colour and event duration come from the session's preferences,
	 * replacing the field defaults.
	 */
	public CalendarDisplayGenerator(ClientSession session, String date, String width, String height, boolean bPublish) 
	{
		super(session);
		
		m_requestedDate = date;
		m_width = width;
		m_height = height;
		m_bPublish = bPublish;
		
		//Set up user's date formats based-on user's TimeZone
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		
		// Each format gets a Calendar in the session's time zone, so parsing and formatting happen
		// in the user's local time rather than the server's.
		m_dateFormat = new SimpleDateFormat("MMM dd, yyyy");
		m_dateFormat.setCalendar(cal);
				
		m_fullDateFormat = new SimpleDateFormat(FULL_DATE_PATTERN);
		m_fullDateFormat.setCalendar(cal);
		
		m_timeFormat = new SimpleDateFormat("hh:mm a");
		m_timeFormat.setCalendar(cal);
		
		m_dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy\'T\'hh:mm a");
		m_dateTimeFormat.setCalendar(cal);
		
		//Set up user's label preferences
		m_labelColor = session.GetPrefs().GetColorString();
		m_eventDur = session.GetPrefs().EventDuration();
	}
	
	/**
	 * Default hook values: GetPrevious through GetEndFind return empty strings and
	 * GetTimerangeDisplay returns "Time". CreateXML writes these as attributes, so overriding them
	 * changes what the view emits. GetDisplayDate ignores endCal and formats only cal with
	 * FULL_DATE_PATTERN.
	 */
	public String GetRootName() { return "calview"; }
	public String GetPrevious() { return ""; }
	public String GetNext() { return ""; }
	public String GetStart() { return ""; }
	public String GetEnd() { return ""; }
	public String GetEndFind() { return ""; }
	public String GetDisplayDate(Calendar cal, Calendar endCal) { return m_fullDateFormat.format(cal.getTime()); }
	public String GetTimerangeDisplay() { return "Time"; }
		
	/**
	 * The appends below rely on the parent's CreateXML having left a document element and an HTTP
	 * params element in xmlDoc.
	 */
	public void CreateXML(Document xmlDoc)
	{
		super.CreateXML(xmlDoc);
		Element paramsE = GetHttpParamsElement();
		Element rootE = xmlDoc.getDocumentElement();
		
		//Set up timerange in user's TimeZone
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		Date reqDate;
		// On a ParseException cal keeps the current instant in the user's zone, so the month, year
		// and display values fall back to today.
		try
		{
			reqDate = m_dateFormat.parse(m_requestedDate);
			cal.setTime(reqDate);
		} catch (ParseException e) {}

		// Session-only data, skipped entirely when publishing.
		if(!m_bPublish)
		{
			//Add date info
			Element paramE = xmlDoc.createElement("param");
			paramE.setAttribute("name", HTTP_DATE);
			paramE.setAttribute("value", m_requestedDate);
			paramE.setAttribute(XML_PREV, GetPrevious());
			paramE.setAttribute(XML_NEXT, GetNext());
			paramE.setAttribute(XML_START, GetStart());
			paramE.setAttribute(XML_END, GetEnd());
			paramE.setAttribute(XML_ENDFIND, GetEndFind());
			// Calendar.MONTH is zero-based, so January is written as "0"; whatever reads this must
			// add one to show it.
			paramE.setAttribute(XML_MONTH, Integer.toString(cal.get(Calendar.MONTH)));
			paramE.setAttribute(XML_YEAR, Integer.toString(cal.get(Calendar.YEAR)));
			
			//m_requestedDate to display for user
			String displayDate = GetDisplayDate(cal, cal);		
			// cal is passed as both arguments, so GetDisplayDate sees the same instant for start
			// and end.
			paramE.setAttribute(XML_DISPLAY, displayDate);
			paramsE.appendChild(paramE);
			
			//Add view info
			paramE = xmlDoc.createElement("param");
			paramE.setAttribute("name", HTTP_VIEW);
			paramE.setAttribute("value", m_viewName);
			paramE.setAttribute(XML_WIDTH, m_width);
			paramE.setAttribute(XML_HEIGHT, m_height);
			paramsE.appendChild(paramE);

			//Add current time based-on user's TimeZone
			TimeZone theZone = m_session.GetTimeZone();
			// From here cal holds the current time, so the timerange code below works on today's
			// date rather than the requested one; only its hour fields are read there.
			cal = Calendar.getInstance(theZone);
			Element nowE = xmlDoc.createElement(XML_NOW);
			nowE.setAttribute(XML_DATE, m_dateFormat.format(cal.getTime()));
			nowE.setAttribute(XML_CURTIME, Long.toString(cal.getTimeInMillis()));
			// getOffset at the current instant includes any daylight-saving shift, in
			// milliseconds; a zone one hour east of UTC writes 3600000.
			nowE.setAttribute(XML_TZOFFSET, Long.toString(theZone.getOffset(cal.getTimeInMillis())));
			rootE.appendChild(nowE);
			
			//Check if there is an alarm due soon for logged-in session-user
			String alarmID = "";
			// Both values stay empty when no alarm is found, so the alarm param always carries
			// value and alarmdue attributes.
			String alarmDue = "";
			Date from = cal.getTime();
			// Moves cal forward by kRefreshRate minutes to close the lookup window; cal is not
			// reset afterwards.
			cal.add(Calendar.MINUTE, kRefreshRate);
			Date to = cal.getTime();
			DateRange range = new DateRange(from, to);
			OTPAlarm dueAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmDue(range, m_session.GetUsername());
			if(dueAlarm != null)
			{
				// alarmDue is the next alarm time as epoch milliseconds.
				alarmID = dueAlarm.GetUniqueID(); 
				//Due time for *our user*
				alarmDue = Long.toString(dueAlarm.GetNextAlarmTime().getTime());
			}
			paramE = xmlDoc.createElement("param");
			paramE.setAttribute("name", HTTP_ALARM);
			paramE.setAttribute("value", alarmID);
			paramE.setAttribute(XML_ALARMDUE, alarmDue);
			paramsE.appendChild(paramE);		

			//Check if a message is due soon for logged-in session-user
			String messageID = "";
			// Only the unique ID of the next notification is sent; an empty value means none is
			// pending.
			OTPUserMessage message = OTPServer.GetServer().GetDBAccess().GetNextNotification(m_session.GetUsername());
			if(message != null)
			{
				messageID = Integer.toString(message.GetUniqueID());
			}		
			paramE = xmlDoc.createElement("param");
			paramE.setAttribute("name", HTTP_MESSAGE);
			paramE.setAttribute("value", messageID);
			paramsE.appendChild(paramE);		
		}
		
		//Add view element with display preferences
		m_viewElement = xmlDoc.createElement("view");
		// From here on the method runs in both modes.
		rootE.appendChild(m_viewElement);
		m_viewElement.setAttribute(XML_LABEL_COLOR, m_labelColor);
		m_viewElement.setAttribute(XML_EVENT_DURATION, Integer.toString(m_eventDur));
		m_viewElement.setAttribute(XML_SHOW_AMPM, Boolean.toString(m_bShowAMPM));
		m_viewElement.setAttribute(XML_SHOW_SMALL_ICONS, Boolean.toString(m_bShowSmIcons));
		m_viewElement.setAttribute(XML_SHOW_TOTAL_CONTACTS, Boolean.toString(m_bShowTotalContacts));
		m_viewElement.setAttribute(XML_SHOW_TOTAL_ATTENDEES, Boolean.toString(m_bShowTotalAttendees));
		m_viewElement.setAttribute(XML_SHOW_TOTAL_PERSON_ONLY, Boolean.toString(m_bShowTotalPersonOnly));
		
		m_viewElement.setAttribute(XML_EVENTINFOORDER, m_eventinfoorder);
		m_viewElement.setAttribute(XML_CONTACTINFOORDER, m_contactinfoorder);

		// Publish mode builds the display flag strings from the show flags. The interactive view
		// uses the stored m_eventinfodisplay and m_contactinfodisplay as they are.
		if(m_bPublish)
		{
			String eventinfodisplay = "";
			// When contacts are hidden, the contact flags stay this fixed run of zeros whatever
			// m_contactinfoorder holds.
			String contactinfodisplay = "0000000000000000000000000";
			// One flag per order character, in order. For example, "SEDK" with start time and
			// keyword shown but end time hidden gives "1011". 'D' is always '1'.
			for(int i=0; i < m_eventinfoorder.length(); i++)
			{
				switch(m_eventinfoorder.charAt(i))
				{
					case 'S':
						eventinfodisplay += (m_bShowStartTime) ? '1' : '0';
						break;
					case 'E':
						eventinfodisplay += (m_bShowEndTime) ? '1' : '0';
						break;
					case 'C':
						eventinfodisplay += (m_bShowContacts) ?  '1' : '0';
						break;
					case 'L':
						eventinfodisplay += (m_bShowLabel) ? '1' : '0';
						break;
					case 'K':
						eventinfodisplay += (m_bShowKeyword) ? '1' : '0';
						break;
					case 'N':
						eventinfodisplay += (m_bShowAttendees) ? '1' : '0';
						break;
					case 'U':
						eventinfodisplay += (m_bShowCustomFields) ? '1' : '0';
						break;
					case 'D':
						eventinfodisplay += '1';
						break;
					default:
						eventinfodisplay += '0';
						break;
				}
			}
			
			if(m_bShowContacts)
			{
				contactinfodisplay = "";
				// 'N' is always '1', 'A' follows the address flag, and 'H', 'M' and 'P' all follow
				// the phone flag; "NAH" with address hidden and phone shown gives "101".
				for(int i=0; i < m_contactinfoorder.length(); i++)
				{
					switch(m_contactinfoorder.charAt(i))
					{
						case 'N':
							contactinfodisplay += '1';
							break;
						case 'A':
							contactinfodisplay += (m_bShowContactsAddr) ? '1' : '0';
							break;
						case 'H':
							contactinfodisplay += (m_bShowContactsPh) ?  '1' : '0';
							break;
						case 'M':
							contactinfodisplay += (m_bShowContactsPh) ?  '1' : '0';
							break;
						case 'P':
							contactinfodisplay += (m_bShowContactsPh) ?  '1' : '0';
							break;
						default:
							contactinfodisplay += '0';
							break;
					}
				}
			}
			m_viewElement.setAttribute(XML_EVENTINFODISPLAY, eventinfodisplay);
			m_viewElement.setAttribute(XML_CONTACTINFODISPLAY, contactinfodisplay);
			m_viewElement.setAttribute(XML_SHOW_LABEL, Boolean.toString(m_bShowLabel));
			// Booleans are written as "true" or "false"; header texts and margins are passed
			// through as the strings the publish prefs return.
			m_viewElement.setAttribute(XML_SHOW_AGENDA, Boolean.toString(GetPubPrefs().ShowAgenda()));
			m_viewElement.setAttribute(XML_SHOW_HEADER, Boolean.toString(GetPubPrefs().Headers()));
			m_viewElement.setAttribute(XML_SHOW_FOOTER, Boolean.toString(GetPubPrefs().Footers()));
			m_viewElement.setAttribute(XML_BACKGROUND_SHADING, Boolean.toString(GetPubPrefs().UseBackgroundShading()));			
			m_viewElement.setAttribute(XML_MAIN_HEADER, GetPubPrefs().GetMainHeader());
			m_viewElement.setAttribute(XML_LEFT_HEADER, GetPubPrefs().GetLeftSubHeader());
			m_viewElement.setAttribute(XML_RIGHT_HEADER, GetPubPrefs().GetRightSubHeader());
			m_viewElement.setAttribute(XML_LEFT_MARGIN, GetPubPrefs().GetLeftMargin());
			m_viewElement.setAttribute(XML_TOP_MARGIN, GetPubPrefs().GetTopMargin());
			m_viewElement.setAttribute(XML_RIGHT_MARGIN, GetPubPrefs().GetRightMargin());
			m_viewElement.setAttribute(XML_BOTTOM_MARGIN, GetPubPrefs().GetBottomMargin());
			m_viewElement.setAttribute(XML_PORTRAIT, Boolean.toString(GetPubPrefs().Portrait()));
		}
		else
		{
			m_viewElement.setAttribute(XML_EVENTINFODISPLAY, m_eventinfodisplay);
			m_viewElement.setAttribute(XML_CONTACTINFODISPLAY, m_contactinfodisplay);
		}

		// Only the hour fields are reported and the minutes and seconds are dropped, so the
		// default end of 23:59:59 is written as "23".
		Element timerangeE = xmlDoc.createElement(XML_TIMERANGE);
		SetStartOfDay(cal);
		timerangeE.setAttribute(XML_START, Integer.toString(cal.get(Calendar.HOUR_OF_DAY)));
		SetEndOfDay(cal);
		//An end hour of 0 means midnight; report it as 24 so that the
		//end hour always stays after the start hour.
		int endHour = cal.get(Calendar.HOUR_OF_DAY);
		String endHourString;
		if(endHour == 0)
		{
			endHourString = "24";
		}
		else
		{
			endHourString = Integer.toString(endHour);
		}
		
		timerangeE.setAttribute(XML_END, endHourString);
		// Minutes per time slot, "30" by default.
		timerangeE.setAttribute(XML_INCREMENT, Long.toString(m_increment));
		timerangeE.setAttribute(XML_DISPLAY, GetTimerangeDisplay());
		m_viewElement.appendChild(timerangeE);
			
		// Both the session user and the shown users are looked up as names on this server only.
		String sessionUsername = m_session.GetUsername();
		String serverName = OTPServer.GetServer().GetServerName();
		
		//Add logged-in user's name & GIF
		Element loggeduserE = xmlDoc.createElement(XML_LOGGEDUSER);
		
		//Session user's permissions on own schedule
		OTPPermissionSlip sessionownerSlip = OTPServer.GetServer().GetSharing(new OTPName(sessionUsername, serverName), new OTPName(sessionUsername, serverName));
		
		// The view and addevent flags come from the session user's slip on their own schedule,
		// fetched with the session user as both GetSharing arguments.
		loggeduserE.setAttribute("name", sessionUsername);
		loggeduserE.setAttribute(XML_GIF, GetUserGIF(sessionUsername));
		// new Boolean(...).toString() gives "true" or "false", the same text Boolean.toString
		// would.
		loggeduserE.setAttribute("view", (new Boolean(sessionownerSlip.CanViewSchedule())).toString());
		if(!m_bPublish)
		{
			loggeduserE.setAttribute(XML_ADDEVENT, (new Boolean(sessionownerSlip.CanAddEvents())).toString());
		}
		m_viewElement.appendChild(loggeduserE);
		
		//Add all non-group users' name, GIF and permissions
		Element namesshownE = xmlDoc.createElement(XML_NAMESSHOWN);
		m_viewElement.appendChild(namesshownE);
		
		Vector<String> namesShown;
		// Published and interactive views keep separate name lists.
		if(m_bPublish)
		{
			namesShown = GetPubPrefs().GetNamesInView();
		}
		else
		{
			namesShown = GetPrefs().GetNamesInView();
		}
		// Names are written in list order; group accounts are skipped, so namesshown can end up
		// empty.
		Enumeration<String> ne = namesShown.elements();
		while(ne.hasMoreElements())
		{
			String username = ne.nextElement();
			// The result is used without a null check, so every listed name must resolve to a
			// user.
			OTPUser user = OTPServer.GetServer().GetUser(username);
			
			if(!user.IsGroup())
			{
				//CAUTION: Check server name if necessary
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(new OTPName(username, serverName), new OTPName(sessionUsername, serverName));
				
				// The slip is fetched with the shown user first and the session user second; its
				// view and addevent answers become this user's attributes.
				Element userE = xmlDoc.createElement(XML_USER);
				userE.setAttribute("name", username);
				userE.setAttribute(XML_GIF, GetUserGIF(username));
				userE.setAttribute("view", (new Boolean(sessionuserSlip.CanViewSchedule())).toString());
				// Add-event rights and notes go out only in the interactive view, and info is
				// written only when the user allows their notes to be displayed.
				if(!m_bPublish)
				{
					userE.setAttribute(XML_ADDEVENT, (new Boolean(sessionuserSlip.CanAddEvents())).toString());
					userE.setAttribute(XML_SHOWINFO, Boolean.toString(user.DisplayNotes()));
					if(user.DisplayNotes())
					{
						userE.setAttribute(XML_INFO, user.GetNotes());
					}
				}
				namesshownE.appendChild(userE);
			}
		}
	}
	
	/**
	 * Looks the user up on m_Server and hands the result to the type-based lookup.
	 */
	String GetUserGIF(String username)
	{
		OTPUser user = m_Server.GetUser(username);
		
		return GetUserGIF(user);
	}
	
	/**
	 * Maps the user's type string to an icon file name by exact, case-sensitive match; unknown
	 * types get the same name.gif as "Person".
	 */
	String GetUserGIF(OTPUser user)
	{
		//Possibly add code to upload a small icon to the server for individual users
		String type = user.GetUserType();
		
		// The tests run in order and return at the first match; several types share one file.
		if(type.equals("Person"))			{ return "name.gif"; }
		if(type.equals("Book"))				{ return "book.gif"; }
		if(type.equals("Building"))			{ return "building.gif"; }
		if(type.equals("Campus"))			{ return "campus.gif"; }
		if(type.equals("Car"))				{ return "car.gif"; }
		if(type.equals("Computer"))			{ return "computer.gif"; }
		if(type.equals("Conference Room"))	{ return "confroom.gif"; }
		if(type.equals("Cord/Cable"))		{ return "car.gif"; }
		if(type.equals("Facility"))			{ return "facility.gif"; }
		if(type.equals("Folder"))			{ return "folder.gif"; }
		if(type.equals("Generic"))			{ return "generic.gif"; }
		if(type.equals("Grounds"))			{ return "grounds.gif"; }
		if(type.equals("Group"))			{ return "group.gif"; }
		if(type.equals("Headphone"))		{ return "headphone.gif"; }
		if(type.equals("Key"))				{ return "key.gif"; }
		if(type.equals("Lighting Kit"))		{ return "lightingkit.gif"; }
		if(type.equals("Microphone"))		{ return "mic.gif"; }
		if(type.equals("Modem"))			{ return "modem.gif"; }
		if(type.equals("Monitor"))			{ return "monitor.gif"; }
		if(type.equals("Overhead Projector")){return "overhead.gif"; }
		if(type.equals("Portable"))			{ return "portable.gif"; }
		if(type.equals("Projector"))		{ return "projector.gif"; }
		if(type.equals("Room"))				{ return "room.gif"; }
		if(type.equals("School"))			{ return "school.gif"; }
		if(type.equals("Software"))			{ return "software.gif"; }
		if(type.equals("Sports Facility"))	{ return "sports.gif"; }
		if(type.equals("Studio"))			{ return "studio.gif"; }
		if(type.equals("Tape Deck"))		{ return "tapedeck.gif"; }
		if(type.equals("Telephone"))		{ return "phone.gif"; }
		if(type.equals("Television"))		{ return "television.gif"; }
		if(type.equals("Tripod"))			{ return "tripod.gif"; }
		if(type.equals("Van"))				{ return "van.gif"; }
		if(type.equals("VCR"))				{ return "vcr.gif"; }
		if(type.equals("Video"))			{ return "video.gif"; }
		if(type.equals("Video Camera"))		{ return "videocamera.gif"; }
		return "name.gif";
	}
	
	/**
	 * Expands each event into its occurrences inside [startDate, endDate] and returns them sorted.
	 * If m_Server.Done() becomes true the loop stops early, and what was collected so far is still
	 * sorted and returned.
	 */
	Vector<Object> GetEventsForDay(Date startDate, Date endDate, Enumeration<Object> eventList)
	{
		DateRange dtRange = new DateRange(startDate, endDate);
		Vector<Object> actualEventList = new Vector<Object>();
		
		while(eventList.hasMoreElements() && !m_Server.Done())
		{
			// Every element must be an OTPEvent or this cast throws.
			OTPEvent foundEvent = (OTPEvent) eventList.nextElement();
			//Conserve CPU time by quickly testing if there is an intersection before testing events for intersections
			//This will weed out non-matching events.  If it's a recurrent event, it will check each date
			//If the Intersection test fails, move on to the next event
			if(	foundEvent.TimesIntersect(dtRange, false) &&
				(
					!foundEvent.IsPrivate() ||
					foundEvent.IsPrivate() && ( (!m_bPublish) ||
												(m_bPublish && GetPubPrefs().ShowPrivate())
											  )
				)
			  )
			{
				// Reached only for events that pass the intersection test and are either public,
				// or private in the interactive view, or private with publish prefs allowing them.
				Vector<EventOccurance> occurances = foundEvent.GetEventOccurances(dtRange);
				if(occurances.size() > 0)
				{
					//This could be n+1 actual events on day of event if a recurring event spans multiple days
					Enumeration<?>	oe = occurances.elements(); 
					while(oe.hasMoreElements())
					{
						EventOccurance evtOccur = (EventOccurance) oe.nextElement();
						// Each occurrence becomes its own event, so a recurring event adds one
						// entry per occurrence in the range.
						OTPEvent newEvent = foundEvent.ChangeEventToOccurance(evtOccur);
						actualEventList.add(newEvent);
					}
				}
			}
		}
		
		//Sort the vector based-on start time
		Object[] eventArray = actualEventList.toArray();
		// Arrays.sort on Object[] uses the elements' natural ordering, so the events must be
		// Comparable. The vector is then refilled in that order.
		Arrays.sort(eventArray);
		
		actualEventList.removeAllElements();
		actualEventList.addAll(Arrays.asList(eventArray));
		
		return actualEventList;
	}
	
	/**
	 * Expects events sorted by start time, as GetEventsForDay returns them. It runs three passes:
	 * assign each event a sub-column, widen each event across free columns to its right, then
	 * write one column element per sub-column. time is the table start used for offsets, and
	 * usernames is a tab-separated list checked for alarms.
	 */
	void GenerateTable (Document xmlDoc, Date time, Element ownerE, Vector<OTPEvent> events, String usernames, String viewOwner)
	{
		int numEvents = events.size();
		// Both arrays are indexed by the event's position in events: eventColcnt holds its column
		// span and eventStartcol its sub-column.
		int eventColcnt[] = new int[numEvents];
		int eventStartcol[] = new int[numEvents];
		
		for(int i=0; i < numEvents  && !m_Server.Done(); i++)
		{
			eventColcnt[i] = 0;
			eventStartcol[i] = 0;
		}
	
	// CALCULATE HOW MANY SUB-COLUMNS NEEDED FOR EACH DATE
		Vector<Date> subcolend = new Vector<Date>();
		// subcolstart keeps the start of the first event placed in each sub-column, while
		// subcolend holds the end of its latest event.
		Vector<Date> subcolstart = new Vector<Date>();
		int subcolcnt = 0;
		int eventCounter = 0;
		Enumeration<OTPEvent> ee = events.elements();
		while(ee.hasMoreElements() && !m_Server.Done())
		{
			OTPEvent event = ee.nextElement();
			{
				// The first event always opens sub-column 0.
				if (subcolcnt <= 0)
				{
					// There are no sub-columns, add the current event to a new sub-col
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
					// First fit: sub-columns are scanned left to right and the first whose last
					// event ends at or before this start is taken, so back-to-back events share a
					// column.
					Enumeration<Date> se = subcolend.elements();
					while(se.hasMoreElements() && !bFound  && !m_Server.Done())
					{
						Date endDate = se.nextElement();
						if (event.GetEventStart().getTime() >= endDate.getTime() )
						{
							// This event can be added to this sub-col
							bFound = true;
							eventStartcol[eventCounter] = subcolCounter;
							eventColcnt[eventCounter]++;
							// This changes the Date stored in subcolend itself. Example: A
							// 9:00-10:00 and B 9:30-10:30 take columns 0 and 1; C 11:00-12:00 fits
							// column 0, whose end becomes 12:00.
							endDate.setTime(event.GetEventEnd().getTime());
						}
						subcolCounter++;
					}
					if (!bFound)
					{
						// This event requires its own sub-col, add the current event to a new sub-col
						eventStartcol[eventCounter] = subcolcnt;
						eventColcnt[eventCounter]++;
						Date endDate = new Date(event.GetEventEnd().getTime());
						subcolend.add(endDate);
						Date startDate = new Date(event.GetEventStart().getTime());
						subcolstart.add(startDate);
						subcolcnt++;
					}
				}
			}
			eventCounter++;
		}
	
		// HOW BIG CAN EACH EVENT BOX GET FORWARD WITHOUT WRAPPING JUST BEFORE
		// THE NEXT STARTS OR ENDS?
		eventCounter = 0;
		Enumeration<?> he = events.elements();
		while(he.hasMoreElements() && !m_Server.Done())
		{
			OTPEvent event = (OTPEvent)he.nextElement();
			// The span grows one column at a time while the event misses a column's whole span,
			// from its first start to its last end. The check on curSubCol minus the span stops
			// growth after the first blocked column. In the example C starts after column 1 ends
			// at 10:30, so its colspan becomes 2, while A overlaps column 1 and keeps 1.
			for (int curSubCol = eventStartcol[eventCounter] + 1; curSubCol < subcolcnt  && !m_Server.Done(); curSubCol++)
			{
				// Check all the next sub-columns for possible intersection
				Date startDate = subcolstart.elementAt(curSubCol);
				Date endDate = subcolend.elementAt(curSubCol);
				if (((event.GetEventEnd().getTime() <= startDate.getTime()) ||
					 (event.GetEventStart().getTime() >= endDate.getTime()))	&&
					 (curSubCol - eventColcnt[eventCounter]) == eventStartcol[eventCounter])
				{
					// There is no intersection so increase this event to intersect the next sub-col
					eventColcnt[eventCounter]++;
				}
			}
			eventCounter++;
		}
		
		// Columns are numbered from 0, and each holds the events whose start column matches it.
		Element tableE = xmlDoc.createElement(XML_EVENT_TABLE);
		ownerE.appendChild(tableE);
		for(int i=0; i<subcolcnt  && !m_Server.Done(); i++)
		{
			Element columnE = xmlDoc.createElement(XML_COLUMN);
			columnE.setAttribute(XML_NUMBER, Integer.toString(i));
			tableE.appendChild(columnE);
			
			// Add this day's events to this sub-column
			eventCounter = 0;
			Enumeration<?> ee1 = events.elements();
			while(ee1.hasMoreElements()  && !m_Server.Done())
			{
				OTPEvent event = (OTPEvent)ee1.nextElement();
				{
					if (eventStartcol[eventCounter] == i)
					{
						Element eventE = xmlDoc.createElement(XML_EVENT);
						// The event fills in its own details using the user's date-time format;
						// the last argument is true only in the interactive view.
						event.GetEventContents(eventE, m_dateTimeFormat, viewOwner, !m_bPublish);
						
						//Minutes from the table start to the event start
						int offset = (int)((event.GetEventStart().getTime() - time.getTime()) / 1000 / 60);
						// Truncated minutes from the table start to the event start; with time
						// 08:00 and an event at 09:30 this is 90, and an event starting before
						// time gives a negative value.
						eventE.setAttribute(XML_EVENT_OFFSET, Integer.toString(offset));
						eventE.setAttribute(XML_EVENT_COLSPAN, Integer.toString(eventColcnt[eventCounter]));
						
						//Check alarm
						//Check each user's alarm.... If alarm is due ([email] alarm is for us) && ([display] alarm time <= event start time || [email] next email alarm <= event start time)... we found an alarm
						StringTokenizer st = new StringTokenizer(usernames, "\t");
						// Each tab-separated name is checked for an alarm on this event, and only
						// an alarm scheduled for viewOwner counts.
						boolean bHasAlarm = false;
						
						while(st.hasMoreTokens())
						{
							OTPAlarm userAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(event.GetEventID(), st.nextToken());
							// A display alarm counts when its next time is at or before the event
							// start. Otherwise, an email alarm counts when AlarmIsForMe is true
							// and its next email time is at or before the start. The first match
							// ends the search.
							if(userAlarm != null && userAlarm.GetScheduledFor().equals(viewOwner))
							{
								//Parse through these two conditions if we've got an alarm block
								if	(	(userAlarm.DisplayAlarm()) &&
										(userAlarm.GetNextAlarmTime().compareTo(event.GetEventStart()) <= 0)
									)
								{
									//Alarm has a display portion... Next alarm is <= event orig. start time
									//NOTE: WE DO NOT CARE ABOUT ALARM OCCURANCE
									bHasAlarm = true;
									break;
								}
								else if	(	(userAlarm.EmailAlarm()) &&
											(userAlarm.AlarmIsForMe()) &&
											(userAlarm.GetNextEmailAlarmTime().compareTo(event.GetEventStart()) <= 0)
										)
								{
									//Next email alarm is <= event orig. start time
									//NOTE: WE DO NOT CARE ABOUT EMAIL ALARM OCCURANCE
									bHasAlarm = true;
									break;
								}
							}
						} //end while

						//Add alarm info to XML
						if(bHasAlarm)
						{
							eventE.setAttribute(XML_EVENT_ALARM, "yes");
						}
						else
						{
							eventE.setAttribute(XML_EVENT_ALARM, "no");
						}
						
						// Events are appended in enumeration order, which for sorted input means
						// start-time order within each column.
						columnE.appendChild(eventE);
					}
				}
				eventCounter++;
			}
		}
	}
	
	//Date & time utils
	public void SetStartOfDay(Calendar cal)
	{
		// Sets the time of day to the configured start and leaves the date unchanged; milliseconds
		// are zeroed so the resulting instants compare exactly.
		cal.set(Calendar.HOUR_OF_DAY, m_startHour);
		cal.set(Calendar.MINUTE, m_startMinute);
		cal.set(Calendar.SECOND, m_startSecond);
		cal.set(Calendar.MILLISECOND, 0);
	}

	public void SetEndOfDay(Calendar cal)
	{
		// Same as SetStartOfDay but with the end fields, so the defaults give 23:59:59.000 on the
		// same date.
		cal.set(Calendar.HOUR_OF_DAY, m_endHour);
		cal.set(Calendar.MINUTE, m_endMinute);
		cal.set(Calendar.SECOND, m_endSecond);
		cal.set(Calendar.MILLISECOND, 0);
	}
	
	public void SetStartOfWeek(Calendar cal, int weekStartDay)
	{
		// Moves back to the latest weekStartDay, counting today, then sets the start time. With
		// SUNDAY=1 through SATURDAY=7, a Wednesday (4) with a Monday (2) start rolls back 2 days;
		// a Sunday (1) gives -1, plus 7, so 6 days.
		int rolls = cal.get(Calendar.DAY_OF_WEEK) - weekStartDay;
		if (rolls < 0)
		{
			rolls += 7;
		}
		for(int i=0; i<rolls; i++)
		{
			SetPreviousDay(cal);
		}
		SetStartOfDay(cal);		
	}
	
	public void SetEndOfWeek(Calendar cal, int weekEndDay)
	{
		// The forward counterpart: a Wednesday (4) with a Saturday (7) end rolls forward 3 days; a
		// Saturday with a Friday (6) end gives -1, plus 7, so 6 days.
		int rolls = weekEndDay - cal.get(Calendar.DAY_OF_WEEK);
		if (rolls < 0)
		{
			rolls += 7;
		}
		for(int i=0; i<rolls; i++)
		{
			SetNextDay(cal);
		}
		SetEndOfDay(cal);		
	}	
	
	/**
	 * These static helpers move by whole days, weeks or months through Calendar.add, which carries
	 * over into month and year.
	 */
	public static void SetPreviousDay(Calendar cal)
	{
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
	
	/**
	 * Calendar.add pins the day to the new month's length, so moving from the 31st into a 30-day
	 * month lands on the 30th.
	 */
	public static void SetPreviousMonth(Calendar cal)
	{
		cal.add(Calendar.MONTH, -1);
	}
	
	public static void SetNextMonth(Calendar cal)
	{
		cal.add(Calendar.MONTH, 1);
	}
	
	public String GetPageHeight()
	{
		// Height in inches for the m_size code: 1 gives 14, 2 gives 6.75, 3 gives 8.5, and 0 or
		// any other value gives 11.
		switch (m_size)
		{
			case 1: return "14"; // Legal 14"
			case 2: return "6.75"; // Large
			case 3: return "8.5"; // Large
			case 0:
			default: return "11"; // Regular letter 11"
		}
	}

	public String GetPageWidth()
	{
		// Paired with GetPageHeight, code 2 gives 3.75 by 6.75 and code 3 gives 5.5 by 8.5; every
		// other code is 8.5 wide.
		switch (m_size)
		{
			case 2: return "3.75"; // Large
			case 3: return "5.5"; // Large
			case 1:
			case 0:
			default: return "8.5";
		}
	}
}
