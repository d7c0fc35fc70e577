/*
 * Serves the online scheduling account page, falling back to the main page or the login page when
 * the caller's session can't be used. get needs a query string with a "session" value, decodes it
 * and looks it up in the online scheduling manager. It sets nType to 0 for a usable session, 1
 * when the session exists but the server is not taking online clients, and 2 when no session is
 * found. generateForm maps that code to a display generator and an XSL stylesheet under the server
 * root and returns the transformed HTML. m_session and m_browserName carry the request state from
 * get into generateForm.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.apptsched.session.OnlineSessionManager;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSLoginDisplayGenerator;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSMainDisplayGenerator;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSMyAccountDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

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
 * Content is served only by GET; POST gets an empty page.
 */
public class OTOSMyAccount extends PostableFrame
{
	// The name attribute:
	protected static int ATTR_NAME = -1;
	/**
	 * Session of the request being served; it is null in the nType 1 and 2 cases.
	 */
	protected OnlineSession	m_session = null;
	/**
	 * User agent of the current request, handed to each display generator.
	 */
	protected String		m_browserName = "";
	
	// Static constructor, to register the attribute:
	static {
		Class c = null;
		Attribute a = null;
		try {
			// A failed lookup of this class ends the process before the attribute is registered.
			c = Class.forName("com.dalbetec.otserver.resources.OTOSMyAccount");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		a = new StringAttribute("name", null, Attribute.EDITABLE);
		// Stores the registry index of the editable "name" attribute.
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}
	
	/**
	 * Generate the account page, the main page or the login page.
	 * @return An HtmlGenerator, ready to be replied.
	 */
	protected final HtmlGenerator generateForm(int nType ) 
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator ("Online Appointment Scheduling");
		g.emitBODYTag(false);
		
        try 
        {
			// Prepare document builder
	        DocumentBuilderFactory myFactory = null;
	        DocumentBuilder myBuilder = null;
	        
	        String fileName;
        	File xslFile;
        	Document responseXML;
        	// nType 0 means the session passed every server check, so the account page is rendered
        	// with it.
        	if( nType == 0 )
	        {
    	    	// account page
        		fileName = "WWW/otweb/osmyaccount.xsl";
        		xslFile = new File(getServer().getRootDirectory(), fileName);
        		OSMyAccountDisplayGenerator loginGen = 
        			new OSMyAccountDisplayGenerator(m_session, m_browserName, " ");
		    	myFactory = DocumentBuilderFactory.newInstance();
		    	myBuilder = myFactory.newDocumentBuilder();
		    	responseXML = myBuilder.newDocument();
		    	loginGen.CreateXML(responseXML);
	        }
	        else if( nType == 1 )
	        {
    
	        	// In case 1 logins are always disallowed, so the message only explains why.
	        	String demomsg = "";
		        // When neither demo nor expired applies, a server that is not busy and not
		        // disabled gets the unregistered-copy message; otherwise it gets the
		        // temporary-outage message.
		        if( !OTPServer.GetServer().WasDemo() 
		              && !OTPServer.GetServer().AnnualExpired() )
		        {
		            if( !OTPServer.GetServer().IsBusy() && 
		                    !OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled() )
		            {
		                if( OTPServer.GetServer().OEMVersion() )
		                {
		                    demomsg = "You do not have a registered copy of " +
		                    			OTPServer.GetServer().fAppName + 
		                    			" Online Appointment Scheduling.";
		                }
		                else
		                {
		                    demomsg = "You do not have a registered copy of " +
		                    			"Office Tracker Online Appointment Scheduling.  " +
		                    			"To purchase it, call toll-free: 1-800-555-0100 or visit " +
		                    			"<a href=\"http://www.vendor.example\">" +
		                    			"www.vendor.example.</a>";
		                }
		            }
		            else
		            {
		                demomsg = "Online Appointment Scheduling is temporarily " +
		                			"unavailable.  Please try again later.";
		            }
		        }
	        	else if( OTPServer.GetServer().WasDemo() )
	            {
	    			if( OTPServer.GetServer().OEMVersion() )
	    			{
	    				demomsg = "Your demo has expired.";
	    			}
	    			else
	    			{
	    			demomsg = "Your demo has expired. " +
	    					  "To obtain a license, call toll-free: 1-800-555-0100 " +
	    					  "or visit <a href=\"http://www.vendor.example\">" +
	    					  "www.vendor.example.</a>";
	    			}
	            }
	    		else if( OTPServer.GetServer().AnnualExpired() )
	    		{
	    			if( OTPServer.GetServer().OEMVersion() )
	    			{
	    				demomsg = "This license has expired.";
	    			}
	    			else
	    			{
	    			demomsg = "This license has expired. " +
	    					  "To renew, call toll-free: 1-800-555-0100 " +
	    					  "or visit <a href=\"http://www.vendor.example\">" +
	    					  "www.vendor.example.</a>";
	    			}
	    		}
	        	
	        	// if here then need main page
        		fileName = "WWW/otweb/osmain.xsl";
        		xslFile = new File(getServer().getRootDirectory(), fileName);
        		OSMainDisplayGenerator loginGen = 
        			new OSMainDisplayGenerator(m_session, m_browserName, demomsg, false);
		    	myFactory = DocumentBuilderFactory.newInstance();
		    	myBuilder = myFactory.newDocumentBuilder();
		    	responseXML = myBuilder.newDocument();
		    	    	
		    	loginGen.CreateXML(responseXML);
	        }
	        else
	        {
	        	// session expired, show login page
        		xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/oslogin.xsl");
        		OSLoginDisplayGenerator loginGen = 
        		new OSLoginDisplayGenerator(m_session, 0,"", 
              		  "Your session has expired.  Please log-in again.", 
              		  OTPServer.GetServer().AcceptClients() && 
                        OTPServer.GetServer().OnlineSchedulingActive(), m_browserName);
		    	myFactory = DocumentBuilderFactory.newInstance();
		    	myBuilder = myFactory.newDocumentBuilder();
		    	responseXML = myBuilder.newDocument();
		    	loginGen.CreateXML(responseXML);
	        }
	        XSLTHandler myHandler = new XSLTHandler();
	        // The transform output is appended to the page body as it stands.
	        String response = myHandler.Transform(responseXML, xslFile);
	        g.append(response);
        } 
        catch (IOException e) 
        {
        	// A missing stylesheet shows up as text in a normal 200 page.
        	g.append("Error, xsl file not found");
        }
        catch( ParserConfigurationException pce ) 
        {
        	g.append("Error, cannot configure document parser - " + pce.toString());
        }
		return g;
	}
	
	/**
	 * Generate an empty reply page.
	 * @return An HtmlGenerator, ready to be replied.
	 */
	protected HtmlGenerator generateReply()
	{
		// Bare page titled with the frame name.
		OTPHtmlGenerator g = new OTPHtmlGenerator("OSMyAccount");
		g.emitBODYTag(false);
		return g;
	}

	/**
	 * The GET method.
	 */
	public synchronized Reply get(Request request) 
	{
		m_browserName = request.getUserAgent();                
        
        try {
            Reply reply = createDefaultReply(request, 200);

            String query = request.getQueryString();
            // If there is no query string, query.getBytes() throws, and the catch below returns a
            // 500 page.
            InputStream in = new ByteArrayInputStream(query.getBytes());
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();
            String sessionid = data.getValue("session");
            String ID = SessionID.Decode(sessionid);
            OnlineSessionManager manager = 
                OTPServer.GetServer().GetOnlineSchedManager();
            // m_session is reassigned here on every successful parse, so generateForm never sees a
            // session from an earlier request.
            m_session = manager.GetSession(ID);
            // Defaults to the account page; it changes only when the session is missing or can't
            // be kept.
            int nType = 0;	
            if( m_session != null )
            {
                // A found session is kept only if the server accepts clients, scheduling is active
                // and scheduling is not disabled.
                if( OTPServer.GetServer().AcceptClients() 
                    && OTPServer.GetServer().OnlineSchedulingActive()
                    && !OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled() )
                {
                    m_session.KeepActive();
                }
                else
                {
                    // The session is removed from the manager so the same ID finds nothing next
                    // time; the main page then shows why.
                    manager.RemoveSession( ID );
                    m_session = null;
                    nType = 1;
                }
            }
            else
            {
            	// no session for this client
            	nType = 2;
            }
			// generateForm reads m_session and m_browserName set above, so it must run after the
			// lookup.
			reply.setStream(this.generateForm(nType));
			reply.setNoCache();
	        return reply;
            
		} catch (Exception e) {
            // Exceptions from decoding, lookup or page building become a 500 page whose body is
            // the exception text.
            Reply reply = 
                createDefaultReply(request, 500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append(e.toString());
			reply.setStream(g);
			reply.setNoCache();
			return reply;
		}
	}
	
	/**
	 * The POST method.
	 */
	public Reply handle(Request request, URLDecoder data)
	{
		// Create default reply:
		Reply reply = createDefaultReply(request, 200);
		// The posted data is not read; the reply is an empty titled page.
		HtmlGenerator g = new HtmlGenerator("Online Appointment Scheduling");
		g.emitBODYTag(false);
		reply.setStream(g);
		reply.setNoCache();
		return reply;
	}

	/**
	 * Default constructor.
	 */
	public OTOSMyAccount() {
		super();
		// The field already starts as null; it is set again after the frame's construction.
		m_session = null;
	}
}
