/*
 * Answers an online event search with an XML list of bookable events. handle reads the session,
 * date range, hour range, label and keyword parameters and turns them into a WebEventSearchParams,
 * then runs the database search. It sorts the hits and serializes them under a foundlist element,
 * recording each hit and the search criteria in the client's session, and creates a session when
 * none is given. When the server is not accepting clients or online scheduling is disabled, it
 * drops any given session and returns a foundlist marked disabled. Any exception yields a 500 page
 * with the escaped exception text.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.db.support.WebEventSearchParams;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serializer.DOMSerializer;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Client;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;
import org.w3c.www.mime.MimeType;

public class OTOSFindEvents extends PostableFrame {
    /**
     * definition of tag 'name', the frame's name.
     */
    protected static int ATTR_NAME = -1;

    /**
     * Registers the editable name attribute for this class under the literal class name; a failed
     * lookup exits the process.
     */
    static
    {
	Class c = null;
	Attribute a = null;
	try {
	    //  The following string MUST correspond to the fully qualified name of the class.
	    c = Class.forName("com.dalbetec.otserver.resources.OTOSFindEvents");
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}
	a = new StringAttribute("name", null, Attribute.EDITABLE);
	ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * Set to null by the constructor. handle works with a local of the same name instead, so this
     * field is not updated there.
     */
    protected OnlineSession m_session = null;

    /**
     * Generate the reply.
     * @return An HTML stream.
     */
    protected HtmlGenerator generateReply(String msg) {
	// Wraps msg unchanged in a plain HTML body titled Found Events.
	HtmlGenerator g;

	g = new HtmlGenerator("Found Events");
	g.emitBODYTag(false);

	g.append(msg);

	return g;
    }

    /**
     * Replaces &, <, >, double quotes and single quotes with entities, e.g. "x>1" becomes
     * "x&gt;1", so exception text shows as plain text; a null argument throws.
     */
    private static String escapeHtml(String s) {
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char ch = s.charAt(i);
	    switch (ch) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(ch);
	    }
	}
	return sb.toString();
    }

    /**
     * Runs the search for a posted form. The reply body is XML emitted through OTPHtmlGenerator
     * with a text/xml type.
     */
    public Reply handle(Request request, URLDecoder data) {
	try {
	    Reply reply = createDefaultReply(request, Reply.OK);

	    //Now package this up and return the paramters to the scheduling page...
	    OTPHtmlGenerator g = new OTPHtmlGenerator("Found Events", MimeType.TEXT_XML);

	    // A missing or empty session parameter leaves curSession null, which later causes a new
	    // session to be created.
	    String encodedID= data.getValue("session");

	    OnlineSession curSession = null;
	    if(encodedID != null && !encodedID.isEmpty()) {
		String ID = SessionID.Decode(encodedID);
		curSession = OTPServer.GetServer().GetOnlineSchedManager().GetSession(ID);
	    }

	    // Searching happens only when the server accepts clients and online scheduling is not
	    // disabled in the database settings.
	    if(OTPServer.GetServer().AcceptClients() && !OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled())
	    {
		if(curSession != null) {
		    curSession.KeepActive();
		}

		// Declares a local that hides the m_session field, so every later use of m_session in this
		// branch refers to this local.
		OnlineSession m_session = curSession;

		Calendar clientCal;
		// An existing session's time zone is used to read the client's dates, while a new client
		// falls back to the server's zone.
		if(m_session != null) {
		    clientCal = Calendar.getInstance(m_session.GetTimeZone());
		}
		else {
		    clientCal= Calendar.getInstance(OTPServer.GetServer().GetTimeZone());

		    // No session yet, so create one for this client.
		    Client connectedClient= request.getClient();
		    InetAddress inetAddress= connectedClient.getInetAddress();
		    // The new session is keyed to the client's address and holds the search results stored
		    // below.
		    OnlineSession newSession = OTPServer.GetServer().GetOnlineSchedManager().CreateNewSession("", inetAddress, false, false);
		    m_session = newSession;
		}

		SimpleDateFormat clientDateFormat= new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
		clientDateFormat.setCalendar(clientCal);

		g.emitBODYTag(false);

		String startdate = data.getValue("datestart");
		String enddate = data.getValue("dateend");
		String from = data.getValue("start");
		String to = data.getValue("stop");
		// Hours arrive as 0-23 strings. A missing or non-numeric value throws
		// NumberFormatException and ends in the error page.
		int hourfrom = Integer.parseInt(from);
		int hourto = Integer.parseInt(to);
		String labelid = data.getValue("label");
		String keywordid = data.getValue("keyword");

		// Converts the 24-hour value to the 12-hour form the patterns expect and appends it after
		// the date and a literal T. For example, 14 gives "2:00 PM", 12 gives "12:00 PM" and 9
		// gives "9:00 AM".
		String eventStartStr = startdate + "T";
		if (hourfrom > 12)
		    eventStartStr += Integer.toString(hourfrom-12) + ":00 PM";
		else if (hourfrom == 12)
		    eventStartStr += "12:00 PM";
		else
		    eventStartStr += Integer.toString(hourfrom) + ":00 AM";

		String eventEndStr = enddate + "T";
		if (hourto > 12)
		    eventEndStr += Integer.toString(hourto-12) + ":00 PM";
		else if (hourto == 12)
		    eventEndStr += "12:00 PM";
		else
		    eventEndStr += Integer.toString(hourto) + ":00 AM";

		Date eventStart=null;
		// Dates are tried first as month name, day and year, then on failure as MM/dd/yyyy. If the
		// second pattern also fails, its ParseException propagates to the error page.
		try {
		    eventStart= clientDateFormat.parse(eventStartStr);
		} catch(ParseException pe) {
		    SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
		    altClientDateFormat.setCalendar(clientCal);			
		    eventStart = altClientDateFormat.parse(eventStartStr);
		}

		Date eventEnd=null;
		try {
		    eventEnd= clientDateFormat.parse(eventEndStr);
		} catch(ParseException pe) {
		    SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
		    altClientDateFormat.setCalendar(clientCal);					
		    eventEnd = altClientDateFormat.parse(eventEndStr);
		}

		WebEventSearchParams searchParams = new WebEventSearchParams();

		searchParams.m_startingTime = eventStart.getTime();

		// Adjust the time based on the cutoff time.
		Date now = new Date();
		// advTime is how far ahead the requested start lies. The cutoff setting is in seconds and
		// is turned into milliseconds here.
		long advTime = searchParams.m_startingTime - now.getTime();
		long cutoffTime = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCutoffTime()*1000;
		// When the start is closer than the cutoff, the earliest start is pushed out by the
		// shortfall. For example, a 3600 s cutoff (3,600,000 ms) and a start 1,800,000 ms away
		// give a first start 1,800,000 ms later, one hour from now; a start already past gives a
		// negative advTime and a larger push.
		if(advTime < cutoffTime) {
		    //Adjust the starting time.
		    searchParams.m_firstStartingTime = searchParams.m_startingTime + (cutoffTime - advTime);
		}
		else
		    searchParams.m_firstStartingTime = searchParams.m_startingTime;
		searchParams.m_endingTime = eventEnd.getTime();
		// Only the hour of day is kept for the daily window, as milliseconds since midnight in the
		// session's zone, e.g. hour 14 gives 50,400,000.
		Calendar tempCal = Calendar.getInstance(m_session.GetTimeZone());
		tempCal.setTime(eventStart);
		searchParams.m_notBefore = tempCal.get(Calendar.HOUR_OF_DAY)*3600*1000;
		tempCal.setTime(eventEnd);
		searchParams.m_notAfter = tempCal.get(Calendar.HOUR_OF_DAY)*3600*1000;
		// Keyword and label IDs must be integers, or the request fails with the error page.
		searchParams.keywordID = Integer.parseInt(keywordid);
		searchParams.labelID = Integer.parseInt(labelid);

		FindResult result = OTPServer.GetServer().GetDBAccess().FindWebAvailableEvents(searchParams);

		try{
		    DocumentBuilderFactory myFactory= DocumentBuilderFactory.newInstance();
		    DocumentBuilder myBuilder= myFactory.newDocumentBuilder();
		    Document responseXML= myBuilder.newDocument();

		    Element root= responseXML.createElement("foundlist");
		    // toomany reports whether the search hit its result limit, and max gives that limit as
		    // configured on the server.
		    root.setAttribute("toomany", Boolean.toString(result.m_bLimitExceeded));
		    root.setAttribute("max", Integer.toString(OTPServer.GetServer().GetMaxFindResults()));
		    root.setAttribute("sessionid", m_session.GetEncodedIDString());

		    responseXML.appendChild(root);

		    // Sort the found events before they are written out.
		    Object[] elementArray = result.m_foundList.toArray();
		    // Arrays.sort relies on the found objects' natural ordering, so they must be mutually
		    // Comparable or a ClassCastException reaches the error page. The vector is then
		    // refilled in sorted order.
		    Arrays.sort(elementArray);
		    result.m_foundList.removeAllElements();
		    result.m_foundList.addAll(Arrays.asList(elementArray));

		    clientDateFormat= new SimpleDateFormat("MMM dd, yyyy");
		    clientDateFormat.setCalendar(clientCal);
		    SimpleDateFormat clientTimeFormat= new SimpleDateFormat("hh:mm a");
		    clientTimeFormat.setCalendar(clientCal);
		    
		    // Results of the previous search in this session are discarded and the new criteria
		    // are stored alongside, so the session reflects only the latest search.
		    m_session.GetFoundEvents().removeAllElements();

		    m_session.SetFindStartDate(startdate);
		    m_session.SetFindEndDate(enddate);
		    m_session.SetFindStartHour(from);
		    m_session.SetFindEndHour(to);
		    m_session.SetFindLabel(labelid);
		    m_session.SetFindKeyword(keywordid);
		    Enumeration e= result.m_foundList.elements();
		    while(e.hasMoreElements()) {
			OTPEvent event= (OTPEvent)e.nextElement();

			if(event != null)
			{
			    // Each stored entry is the event ID, a vertical bar, and the event's start date
			    // formatted as month name, day and year in the client's calendar.
			    String idplusdate = event.GetEventID() + "|" + clientDateFormat.format(event.GetEventStart());
			    m_session.StoreFoundEvent(idplusdate);
			    Element eventE= responseXML.createElement("event");

			    // The event writes its own contents into the element using the date and time
			    // formats set up above.
			    event.GetEventContentsOS(eventE, clientDateFormat, clientTimeFormat);

			    root.appendChild(eventE);
			}
		    }

		    // The DOM is serialized with default XML output properties into memory, then decoded
		    // as ISO-8859-1 text before being appended to the reply.
		    Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
		    Serializer ser = SerializerFactory.getSerializer(props);

		    ByteArrayOutputStream outStream= new ByteArrayOutputStream();
		    ser.setOutputStream(outStream);
		    DOMSerializer dser= ser.asDOMSerializer();
		    dser.serialize(responseXML);

		    String response= outStream.toString("iso-8859-1");
		    g.append(response);
		} catch (IOException e) {
		    // Errors here still return status OK, with an error text in the body.
		    g.append("Error, io exception during xml creation");
		} catch(ParserConfigurationException pce) {
		    g.append("Error, cannot configure document parser - "+ pce.toString());
		}
	    }
	    else
	    {
		// When searching is off, a supplied session is removed from the manager so it is freed.
		if(curSession != null) {
		    //Free up this session
		    OTPServer.GetServer().GetOnlineSchedManager().RemoveSession(curSession.GetIDString());
		}

		DocumentBuilderFactory myFactory= DocumentBuilderFactory.newInstance();
		DocumentBuilder myBuilder= myFactory.newDocumentBuilder();
		Document responseXML= myBuilder.newDocument();

		// The client gets a foundlist element with disabled set to true and no events.
		Element root= responseXML.createElement("foundlist");
		root.setAttribute("disabled", "true");

		responseXML.appendChild(root);
		Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
		Serializer ser = SerializerFactory.getSerializer(props);

		ByteArrayOutputStream outStream= new ByteArrayOutputStream();
		ser.setOutputStream(outStream);
		DOMSerializer dser= ser.asDOMSerializer();
		dser.serialize(responseXML);

		String response= outStream.toString("iso-8859-1");
		g.append(response);
	    }

	    reply.setStream(g);
	    reply.setNoCache();

	    return reply;

	} catch(Exception e) {
	    Reply reply = createDefaultReply(request, Reply.INTERNAL_SERVER_ERROR);
	    HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	    g.emitBODYTag(false);
	    g.append(escapeHtml(e.toString()));
	    reply.setStream(g);
	    reply.setNoCache();
	    return reply;
	}
    }

    /**
     * We don't care about gets.
     */
    public Reply get(Request request) throws ProtocolException {
	// GET requests are not searched; they get only the Found Events page with no search results.
	Reply reply = createDefaultReply(request, Reply.OK);
	reply.setStream(this.generateReply(null));
	reply.setNoCache();
	return reply;
    }
    public OTOSFindEvents() {
	m_session = null;
    }
}
