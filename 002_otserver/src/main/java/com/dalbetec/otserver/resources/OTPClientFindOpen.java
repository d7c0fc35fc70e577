/*
 * Serves the find-open-time dialog and turns a chosen free slot into a prefilled new-event dialog.
 * get decodes the query string, resolves the session, sets a default repeat-until date one year
 * after the start, and renders fotdialog.xsl over the XML from FOTDialogDisplayGenerator. handle
 * reads the posted slot, builds a new OTPEvent with creator, times, attendees, recurrence and
 * alarm, and renders eventdialog.xsl over the event dialog XML. The handlers pass data to
 * generateForm and generateReply through instance fields, so each handler must set those fields
 * before calling its generator. Both handlers are synchronized on the shared instance. Expired
 * sessions get the session-expired page, and failures give 400 or 500 replies.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.AlarmEmailInfo;
import com.dalbetec.otserver.db.objects.RecurringInfo;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;
import com.dalbetec.otserver.web.client.xmlgen.EventDialogDisplayGenerator;
import com.dalbetec.otserver.web.client.xmlgen.FOTDialogDisplayGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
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

public class OTPClientFindOpen extends PostableFrame 
{

    protected static int ATTR_NAME;

	/**
	 * The fields below are written by get or handle and read by generateForm or generateReply on
	 * the same instance.
	 */
	protected ClientSession        m_session = null;
	protected OTPEvent             m_event   = null;
	/**
	 * Client-side date-time strings, either abbreviated month text or numeric month, each followed
	 * by "T" and a 12-hour time.
	 */
	protected String               m_start   = "";
	protected String               m_end     = "";
	/**
	 * Set only by get, to one year after the parsed start.
	 */
	protected String               m_repeatuntil = "";
	protected String               m_browserName = "";
	protected OTPAlarm			   m_alarm = new OTPAlarm();
	protected Vector<AlarmEmailInfo> m_sendToAlarms = new Vector<AlarmEmailInfo>();

	/**
	 * True only when the requester is an attendee of the new event and has automatic alarms
	 * enabled.
	 */
	protected boolean			   m_bAlarmActive = false;
	//default day view
	protected String               m_view = "day";

    static {
	ATTR_NAME = -1;
	Class<?>  c = null;
	Attribute a  = null;
	try {
	    c = Class.forName("com.dalbetec.otserver.resources.OTPClientFindOpen");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}
	a  = new StringAttribute("name", null, Attribute.EDITABLE);
	ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * Reads m_session, m_start, m_end, m_repeatuntil and m_view, so get assigns all of them before
     * calling it. Any IOException, including one raised during the transform, appends the same
     * "not found" text.
     */
    protected final HtmlGenerator generateForm() 
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Find Open Time");
		g.emitBODYTag(false);
		try
		{
			File xslFile = new File(getServer().getRootDirectory(),"WWW/otweb/fotdialog.xsl");

			FOTDialogDisplayGenerator fotDialogGen =
				new FOTDialogDisplayGenerator(m_session, m_start, m_end, m_repeatuntil, m_view);
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder( );
			Document responseXML = myBuilder.newDocument( );
			fotDialogGen.CreateXML(responseXML);


			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(responseXML, xslFile);
			g.append(response);
		}
		catch(IOException e)
		{
			g.append("Error, find open time dialog xsl file not found");
		}
		catch (ParserConfigurationException pce)
		{
			g.append("Error, cannot configure document parser - " + pce.toString());
		}
		return g;
	}

	/**
	 * Reads m_event, m_alarm, m_bAlarmActive, m_sendToAlarms, m_start, m_end, m_browserName and
	 * m_view, all assigned by handle just before the call.
	 */
	protected HtmlGenerator generateReply() {
		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Search Results");
		g.emitBODYTag(false);
		try
		{
			EventDialogDisplayGenerator editDialogGen =
				new EventDialogDisplayGenerator(m_session, "/otweb/OTPClientNewEvent",
												m_event, m_browserName, m_view);
			editDialogGen.SetOrigStartEnd(m_start, m_end);
			editDialogGen.SetAlarm(m_alarm, m_bAlarmActive);
			editDialogGen.SetSendToAlarms(m_sendToAlarms);

			File xslFile = new File(getServer().getRootDirectory(),"WWW/otweb/eventdialog.xsl");

			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder( );
			Document responseXML = myBuilder.newDocument( );
			editDialogGen.CreateXML(responseXML);

			//Write the generated xml to a fixed file name
			File xmlFile = new File(getServer().getRootDirectory(),"WWW/otweb/xml/neweventdialog.xml");

			FileOutputStream outStream = new FileOutputStream(xmlFile);
			XMLSerializer serialOut =
				new XMLSerializer(outStream,
								  new OutputFormat(responseXML, "UTF-8", true));
			serialOut.serialize(responseXML.getDocumentElement());
			outStream.close();


			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(responseXML, xslFile);
			g.append(response);

		}
		catch(IOException e)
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
     * This implements the GET method. 
     */ 
    public synchronized Reply get(Request request) throws ProtocolException {
		try {
			Reply reply = createDefaultReply(request,Reply.OK);
	
			// The query string is decoded like a form body; with no query string getBytes throws
			// on null and the generic catch returns a 500 page.
			String query = request.getQueryString();
			InputStream in = new ByteArrayInputStream(query.getBytes());
			URLDecoder data = new URLDecoder(in, getOverrideFlag());
			data.parse();

			String encodedID =   data.getValue("session");
			// These fields are assigned before the session check, so they change even when the
			// session turns out to be expired.
			m_start	 = data.getValue("startdate");
			m_end 	 = data.getValue("enddate");
			m_view   = data.getValue("view");
			String ID = SessionID.Decode(encodedID);
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			if (curSession != null)
			{
				curSession.KeepActive();

				//Set up a default repeat-until date
				Calendar clientCal = Calendar.getInstance();
				clientCal.setTimeZone(curSession.GetTimeZone());
				SimpleDateFormat clientDateFormat =
					new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
				clientDateFormat.setCalendar(clientCal);
				//set up a default start
				Date curStart = new Date();
				//It is in the client's time zone format
				curStart = clientDateFormat.parse(m_start);
				clientCal.setTime(curStart);
				//default repeat until is one year after the start
				clientCal.add(Calendar.YEAR,1);
				m_repeatuntil = clientDateFormat.format(clientCal.getTime());

				m_session = curSession;
				reply.setStream(generateForm());
			}
			else
			{
				//Session expired
				HtmlGenerator g = new HtmlGenerator
					(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
	
				String response =
					OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
	
				reply.setStream(g);
			}

			reply.setNoCache(); 
			return reply;
		}
		catch (URLDecoderException e) 
		{
			// Decoding or reading failures become 400 replies thrown as HTTPException, not a 500
			// page.
			Reply error = request.makeReply(Reply.BAD_REQUEST);
			error.setContent("Invalid request:unable to decode form data.");
			throw new HTTPException(error);
		}
		catch (java.io.IOException e) 
		{
			Reply error = request.makeReply(Reply.BAD_REQUEST);
			error.setContent("Invalid request: unable to read form data.");
			throw new HTTPException(error);
		}
		catch(Exception e)
		{
			Reply reply = createDefaultReply(request,500);
			HtmlGenerator g = new HtmlGenerator
				(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append(e.toString());
			reply.setStream(g);
			reply.setNoCache();
			return reply; 
		}
			
	}

	/**
	 * Reads the session from "sessionid", while get reads "session". It builds the event before
	 * rendering, and on success the reply keeps the 200 status created here.
	 */
	public synchronized Reply handle(Request request, URLDecoder data) {
		Reply reply = createDefaultReply(request,Reply.OK);
		try {
			String sessionID = data.getValue("sessionid");
			String ID = SessionID.Decode(sessionID);
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			if (curSession != null)
			{
				//Get the user's database information
				OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());

				m_event = new OTPEvent();
				// Gives the event a new ID, and the requester is recorded as both creator and last
				// modifier.
				m_event.InitID();
				m_event.SetEventCreator(sessionUser);
				m_event.SetEventModifiedBy(sessionUser);

				//the dates are in plain text format
				//Lets set them up using the timezone from the sessions
				Calendar clientCal = Calendar.getInstance();
				clientCal.setTimeZone(curSession.GetTimeZone());
				SimpleDateFormat clientDateFormat =
					new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
				clientDateFormat.setCalendar(clientCal);

				String startDate = data.getValue("foundstartdate");
				// The end reuses the start date, so the slot lies within one day and only the
				// times differ.
				String endDate = startDate;
				String startTime = data.getValue("foundstart");
				String endTime = data.getValue("foundend");
				String eventStartStr = startDate + "T" + startTime;
				m_start = eventStartStr;
				String eventEndStr = endDate + "T" + endTime;
				m_end = eventEndStr;

				Date eventStart = new Date();
				try
				{
					// The abbreviated-month pattern is tried first and the numeric "MM/dd/yyyy"
					// pattern second; if both fail the ParseException reaches the outer catch and
					// gives a 500 page.
					eventStart = clientDateFormat.parse(eventStartStr);
				}
				catch(ParseException pe)
				{
					//use a different time format
					SimpleDateFormat altClientDateFormat =
						new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
					altClientDateFormat.setCalendar(clientCal);
					eventStart = altClientDateFormat.parse(eventStartStr);
				}
				Date eventEnd = new Date();
				try
				{
					eventEnd = clientDateFormat.parse(eventEndStr);
				}
				catch(ParseException pe)
				{
					//use a different time format
					SimpleDateFormat altClientDateFormat =
						new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
					altClientDateFormat.setCalendar(clientCal);
					eventEnd = altClientDateFormat.parse(eventEndStr);
				}

				//set the event's start and end times
				m_event.SetEventStart(eventStart);
				m_event.SetEventEnd(eventEnd);
						
				//duration in seconds
				int actualTime = (int)((eventEnd.getTime()/1000)-(eventStart.getTime()/1000));
				m_event.SetActualTime(actualTime);
			
				//lets set up the attendees list
				String attendees = data.getValue("attendeelist");
				Vector<OTPUser> attendeeList = new Vector<OTPUser>();
				// Usernames are separated by semicolons and empty tokens are skipped; each lookup
				// result is added without a null check.
				StringTokenizer tokenString = new StringTokenizer(attendees,";",false);
				while (tokenString.hasMoreTokens())
				{
					//get the users
					String username = tokenString.nextToken();
					OTPUser attendee = OTPServer.GetServer().GetUser(username);
					attendeeList.add(attendee);
				}
				m_event.SetEventAttendees(attendeeList);

						
				//Lets set up the recurring info
				RecurringInfo newRecurInfo = new RecurringInfo();

				//recurring
				String recurType = data.getValue("recursel");
				// The repeat-until date comes from "stopafter" combined with the event's end time,
				// and is parsed with the same two patterns.
				String repeatUntil = data.getValue("stopafter") + "T" + endTime;
				String frequency = data.getValue("recurfreq");
				String daily = data.getValue("recurdaily");
				String weekly = data.getValue("recurweekly");
				String monthly = data.getValue("recurmonthly");

				// Each recurrence field must be numeric; a missing or bad value throws
				// NumberFormatException and gives a 500 page.
				newRecurInfo.m_HowOften           = Short.parseShort(recurType);
				newRecurInfo.m_Frequency          = Integer.parseInt(frequency);
				newRecurInfo.m_DailyExceptions    = Integer.parseInt(daily);
				newRecurInfo.m_WeeklyExceptions   = Integer.parseInt(weekly);
				newRecurInfo.m_MonthlyExceptions  = Integer.parseInt(monthly);
				newRecurInfo.m_refTimeZone        = OTPUtils.GetTimezoneID(curSession.GetTimeZone());
				try
				{
					newRecurInfo.m_RepeatUntil = clientDateFormat.parse(repeatUntil);
				}
				catch(ParseException pe)
				{
					// Use an alternate time format
					SimpleDateFormat altClientDateFormat =
						new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
					altClientDateFormat.setCalendar(clientCal);
					newRecurInfo.m_RepeatUntil = altClientDateFormat.parse(repeatUntil);
				}

				m_event.SetRecurringInfo(newRecurInfo);
						
				//lets do the alarm
				m_alarm = new OTPAlarm();
				m_alarm.InitID();
				m_alarm.SetAdvanceNotice(sessionUser.GetUserPrefs().GetAlarmAdvTime());
				// A new list is made for each request, so recipients from an earlier request are
				// never carried over.
				m_sendToAlarms = new Vector<AlarmEmailInfo>();
				// Set it up based on the preferences, if you are an attendee
				if (m_event.ContainsAttendee(sessionUser))
				{
					if (sessionUser.GetUserPrefs().AutoAlarm())
					{
						m_bAlarmActive = true;
					}
					else
						m_bAlarmActive = false;
			
					AlarmEmailInfo info = new AlarmEmailInfo(sessionUser.GetUserName(), (short) 1);
					m_sendToAlarms.add(info);
				}
				else
					m_bAlarmActive = false;

				// View is read after the event is built but before generateReply, which passes it
				// to the dialog generator.
				m_view = data.getValue("view");
				//All done, lets go
				reply.setStream(generateReply());
			}
			else
			{
				//Session expired
				HtmlGenerator g = new HtmlGenerator
					(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				String response =
					OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
	
				reply.setStream(g);
			}
		}
		catch(ParseException pe)
			{
				reply = createDefaultReply(request,500);
				HtmlGenerator g = new HtmlGenerator
					(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				// The parse failure text is appended as it is, while other exceptions go through
				// escapeHtml.
				g.append(pe.toString());
				reply.setStream(g);
			}
		catch(Exception e)
			{
				reply = createDefaultReply(request,500);
				HtmlGenerator g = new HtmlGenerator
					(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				g.append(escapeHtml(e.toString()));
				reply.setStream(g);
			}

		reply.setNoCache();
		return reply; 
	}

	/**
	 * Makes a single pass over the characters, so each of the five special characters is replaced
	 * exactly once and already-written entities are never escaped again.
	 */
	private static String escapeHtml(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
