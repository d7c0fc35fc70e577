/*
 * Serves the web client's schedule page for the session named in the request. GET requests (get)
 * and posted forms (handle) decode their parameters into instance fields and look up the
 * ClientSession. generateForm then reads those fields and returns one of two pages: the filled-in
 * schedule bar template, or a framed page built as an XML document by FramedDisplayGenerator and
 * transformed with frame.xsl. Each request overwrites the fields, and both entry points are
 * synchronized, so one request's values are not read while another is rendering. An unknown
 * session gets the expired-session page.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.XSLTHandler;
import com.dalbetec.otserver.webclient.session.ClientSession;
import com.dalbetec.otserver.webclient.session.SessionID;
import com.dalbetec.otserver.webclient.xmlgen.FramedDisplayGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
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

public class OTPClientSchedule extends PostableFrame  
{

    /**
     * Registry index of the "name" attribute; stays -1 until the static block registers it.
     */
    protected static int ATTR_NAME = -1;
    /**
     * Set by each request before generateForm runs, since generateForm dereferences it.
     */
    protected ClientSession m_session = null;
    protected String m_viewName = "Schedule";
    /**
     * Main frame view passed to FramedDisplayGenerator; get copies the view parameter into it,
     * while handle maps a view name onto it.
     */
    protected String m_mainView = "OTPClientDay";
    protected String m_requestedDate = "";
    protected String m_width = "800";
    protected String m_height = "600";
    /**
     * Table width for the PDA template: "100%" for PalmSource browsers, otherwise the requested
     * width with "px" appended.
     */
    protected String m_tablewidth = "240px";
    /**
     * When true, generateForm returns only the filled bar template instead of the framed page.
     */
    protected boolean m_bar = false;
    
    static {
	Class		c = null;
	Attribute	a = null;

	try {
	    // If the class cannot be loaded the JVM exits with status 1, so the server never runs with
	    // ATTR_NAME unset.
	    c = Class.forName("com.dalbetec.otserver.resources.OTPClientSchedule");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}

	a = new StringAttribute("name", null, 2);
	ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }	
    
    protected final HtmlGenerator generateForm() 
    {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Schedule");
		g.emitBODYTag(false);

		try {	
			String fileName;
			if(m_session.IsPDA()) {
				fileName = "WWW/otweb/schedulebarpdatemplate.html";
			}
			else {
				fileName = "WWW/otweb/schedulebartemplate.html";
			}
			
			
			// Template paths resolve against the server's root directory.
			File inf = new File(getServer().getRootDirectory(),
								fileName);
	
			String template = OTPUtils.StringFromFile(inf);
			
			// set some tokens
			if(!m_session.IsPDA()) {
				template = OTPUtils.ReplaceToken(template, "|[timezonedisplay]|", GetTimezoneName());
				template = OTPUtils.ReplaceToken(template, "|[contactsactive]|", Boolean.toString(OTPServer.GetServer().ContactsActive()));
			}
			else {
				template = OTPUtils.ReplaceToken(template, "|[tablewidth]|", m_tablewidth);
			}
			
			// the filled-in schedule bar page goes only to this session's title bar
			if(m_bar) {
				g.append(template);
				return g;
			}

	
			
			File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/frame.xsl");	
			FramedDisplayGenerator view = new FramedDisplayGenerator(m_session, "Schedule", m_mainView, m_width, m_height);
			view.SetRequestedDate(m_requestedDate);
	
			
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder		   myBuilder = myFactory.newDocumentBuilder();
			Document		 	   responseXML = myBuilder.newDocument();	
			// CreateXML fills the empty document, and the param elements are only scanned after
			// that call.
			view.CreateXML(responseXML);
			// the schedule title bar asks this page for the bar of this session
			NodeList params = responseXML.getElementsByTagName("param");
			// Example: a param whose value is "schedulebar.html", in an 800-wide session, becomes
			// "OTPClientSchedule?bar=true&session=<encoded id>&width=800", so the bar frame calls
			// get again with bar mode on.
			for(int i = 0; i < params.getLength(); i++) {
				Element param = (Element) params.item(i);
				if(param.getAttribute("value").equals("schedulebar.html"))
					param.setAttribute("value", "OTPClientSchedule?bar=true&session=" + m_session.GetEncodedIDString() + "&width=" + m_width);
			}
			
			XSLTHandler	myHandler = new XSLTHandler();				
			String		response = myHandler.Transform(responseXML, xslFile);		
			g.append(response);				
		} catch (IOException e) {
			g.append("Error, frame xsl file not found");			            
		} catch (ParserConfigurationException pce) {
			g.append("Error, cannot configure document parser - " + pce.toString());
		}	
		
		return g;
    }
    
    

    /**
     * Checks the current instant in the session's zone to pick the daylight or the standard long
     * name; a zone without daylight time always gets the standard name.
     */
    protected String GetTimezoneName() {
    	TimeZone tz = m_session.GetTimeZone();
    	
    	Calendar curCal = Calendar.getInstance(tz);
    	if(tz.useDaylightTime() && tz.inDaylightTime(curCal.getTime())){
    			return tz.getDisplayName(true, TimeZone.LONG);
    	} 
    	else {
    		return tz.getDisplayName(false, TimeZone.LONG);
    	}
    }
    
    protected HtmlGenerator generateReply(String msg)
    {
	HtmlGenerator g = new HtmlGenerator("Schedule View");
	g.emitBODYTag(false);
	g.append(msg);
	return g;
    }

    public synchronized Reply get(Request request) throws ProtocolException
    {
	try {
	    Reply	reply;
	
	    // The reply starts as 200 before any parsing; the error paths below build their own
	    // replies.
	    reply = createDefaultReply(request, 200);
	    
	    String query = request.getQueryString();
	    // A request with no query string throws here, before decoding, and falls to the generic
	    // catch, which returns a 500 page.
	    InputStream   in = new ByteArrayInputStream(query.getBytes());
	    URLDecoder	  data = new URLDecoder(in, getOverrideFlag());
	    data.parse();
	    String encodedID = data.getValue("session");
	    m_requestedDate = data.getValue("date");	
	    m_mainView = data.getValue("view");
	    m_width = data.getValue("width");
	    m_height = data.getValue("height");
	    // Any value for bar, even "false", turns on bar mode, because only the parameter's
	    // presence is tested.
	    m_bar = data.getValue("bar") != null;
		
		String ID = SessionID.Decode(encodedID);
		ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
	
	    if(curSession != null) {
	    	// Refreshes the session's activity before the page is built.
	    	curSession.KeepActive();
	    	m_session = curSession;
	    	if(m_session.IsPDA()) {
	    		String browserName = request.getUserAgent();
	    		// Example: width "320" on a non-Palm PDA gives a table width of "320px".
	    		if( browserName.indexOf("PalmSource") >= 0) {
	    			m_tablewidth = "100%";
	    		}
	    		else {
	    			m_tablewidth = m_width + "px";
	    		}
	    	}
	    	reply.setStream(generateForm());
	    } else {
	    	HtmlGenerator	g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	    	g.emitBODYTag(false);
	    	String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
	    	g.append(response);
	    	reply.setStream(g);
	    }
	    
	    // Marked no-cache so the browser fetches the schedule again each time.
	    reply.setNoCache();
	    return reply;
	} catch (URLDecoderException e) {
	    // Decoding failures become a 400 raised as an HTTPException instead of a returned reply.
	    Reply  error = request.makeReply(400); 
	    error.setContent("Invalid request:unable to decode form data.");
	    throw new HTTPException(error);
	} catch (IOException e) {
	    Reply  error = request.makeReply(400); 
	    error.setContent("Invalid request: unable to read form data.");
	    throw new HTTPException(error);
	} catch (Exception e) {
	    // Any other exception yields a 500 page that shows the exception text.
	    Reply  reply = createDefaultReply(request, 500);
	    HtmlGenerator	g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	    g.emitBODYTag(false);
	    g.append(e.toString());
	    reply.setStream(g);  
	    reply.setNoCache();
	    return reply;
	}	

    }
    
    /**
     * Takes form data the frame has already decoded; it reads "sessionid" instead of "session",
     * always clears bar mode, and translates the view name into a main view before rendering
     * through the same path as get.
     */
    public synchronized Reply handle(Request request, URLDecoder data )
    {
		Reply	reply;
		reply = createDefaultReply(request, 200);
	    
		String encodedID = data.getValue("sessionid");
	    m_requestedDate = data.getValue("date");	
	    m_viewName = data.getValue("view");
	    m_width = data.getValue("width");
	    m_height = data.getValue("height");
	    m_bar = false;
		
		String ID = SessionID.Decode(encodedID);
		ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
	
	    if(curSession != null) {
	    	curSession.KeepActive();
	    	
			// set the view to load up
			if(m_viewName.equals("Daily")){
				m_mainView = "OTPClientDay";
			}
			else if(m_viewName.equals("Weekly")) {
				m_mainView = "OTPClientWeek";
			}
			else if(m_viewName.equals("Monthly")){
				m_mainView = "OTPClientMonth";
			}
			else if(m_viewName.equals("Planner")){
				m_mainView = "OTPClientPlanner";
			}
			else {
				m_mainView = "OTPClientDay";			
			}
			
	    	// The session is stored before generateForm, which reads it for the PDA check and the
	    	// encoded ID.
	    	m_session = curSession;
	    	if(m_session.IsPDA()) {
	    		String browserName = request.getUserAgent();
	    		if( browserName.indexOf("PalmSource") >= 0) {
	    			m_tablewidth = "100%";
	    		}
	    		else {
	    			m_tablewidth = m_width + "px";
	    		}
	    	}
	    	reply.setStream(generateForm());
	    } else {
	    	HtmlGenerator	g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	    	g.emitBODYTag(false);
	    	String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
	    	g.append(response);
	    	reply.setStream(g);
	    }
	    
	    reply.setNoCache();
	    return reply;   
    }

}
