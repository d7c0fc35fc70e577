/*
 * Serves the online appointment scheduling entry page as a Jigsaw frame. A GET request may carry a
 * "session" query value. get decodes it, looks it up in the server's online scheduling manager,
 * and then either keeps the session alive or drops it when the server is not taking online
 * clients. It then calls generateForm, which works out a status message and whether logins are
 * allowed from the server's licence and setup state. generateForm builds an XML document with a
 * login or main display generator and renders it through an XSL stylesheet under the server root.
 * The session and browser name found by get are held in instance fields that generateForm reads,
 * so get must set them before generateForm runs.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.apptsched.session.OnlineSessionManager;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSLoginDisplayGenerator;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSMainDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Client;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * All page content comes from GET; the POST handler below returns an empty page.
 */
public class OTOSMain extends PostableFrame
{
	// The name attribute:
	protected static int ATTR_NAME = -1;
	/**
	 * Session of the request being served, or null when none was given, found or kept; get sets it
	 * and generateForm reads it.
	 */
	protected OnlineSession	m_session = null;
	/**
	 * User agent of the current request, handed to the display generators.
	 */
	protected String		m_browserName = "";
	
	// Static constructor, to register the attribute:
	static {
		Class c = null;
		Attribute a = null;
		try {
			// The lookup names this class itself; if it fails, the process exits instead of
			// running with ATTR_NAME unregistered.
			c = Class.forName("com.dalbetec.otserver.resources.OTOSMain");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		a = new StringAttribute("name", null, Attribute.EDITABLE);
		// The registry returns the index under which this frame's editable "name" attribute is
		// kept.
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}
	
	/**
	 * Generate the online scheduling page.
	 * @return An HtmlGenerator, ready to be replied.
	 */
	protected final HtmlGenerator generateForm(boolean bAcceptingLogins, InetAddress inetAddress, boolean bPDA ) 
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator ("Online Appointment Scheduling");
		g.emitBODYTag(false);
		
        try 
        {
			// Prepare document builder
	        DocumentBuilderFactory myFactory = null;
	        DocumentBuilder myBuilder = null;
	        
	        // first make sure that we're either a demo or licensed
	        String demomsg = "";
	        boolean bAllowLogins = true;
	        // This branch is taken only when the caller is not accepting logins and the licence is
	        // neither a demo nor expired. Demo and annual expiry are tested in the branches below,
	        // so they block logins even when bAcceptingLogins is true.
	        if( !bAcceptingLogins && !OTPServer.GetServer().WasDemo() 
	              && !OTPServer.GetServer().AnnualExpired() )
	        {
	            // If the server is neither busy nor has scheduling disabled, the refusal is
	            // reported as an unregistered copy; otherwise it is reported as a temporary
	            // outage.
	            if( !OTPServer.GetServer().IsBusy() && 
	                    !OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled() )
	            {
	                bAllowLogins = false;
	                // OEM builds use the server's application name and leave out purchase details.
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
	                demomsg = "Online Appointment Scheduling is temporarily unavailable.  " +
	                			"Please try again later.";
	                bAllowLogins = false;
	            }
	        }
        	else if( OTPServer.GetServer().WasDemo() )
            {
    			// Because the demo test comes before the annual one, a server that is both demo
    			// and expired shows the demo message.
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
    			bAllowLogins = false;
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
    			bAllowLogins = false;
    		}
            else if( OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedOwner().isEmpty() )
	        {
	        	demomsg = "Your Online Appointment Scheduling System is not set up.  To set it up, go to "+
							"the Server Admin Pages and select Web Access/Online Appointments/Settings.";
	        	bAllowLogins = false;
	        }
        	else if( !OTPServer.GetServer().GetMailer().Initialized() )
    		{
    			demomsg = "You must configure a host email server to use Online Appointment Scheduling.  To do " +
    					  "this, go to the Server Admin Pages and select Server Properties/Email Notifications.";
    			bAllowLogins = false;
    		}
	        String fileName;
        	File xslFile;
        	Document responseXML;
        	// The simple login page is used only when there is no session and the start page
        	// setting is 1. Any other setting, or an existing session, gives the main page; for
        	// example, no session with start page 0 renders osmain.xsl.
        	if( m_session == null && 
                OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedStartPage() == 1 )
	        {
    	    	// simple login page
        		fileName = "WWW/otweb/oslogin.xsl";
        		xslFile = new File(getServer().getRootDirectory(), fileName);
        		OSLoginDisplayGenerator loginGen = 
        			new OSLoginDisplayGenerator(m_session, 0,"", demomsg, bAllowLogins, m_browserName);
		    	myFactory = DocumentBuilderFactory.newInstance();
		    	myBuilder = myFactory.newDocumentBuilder();
		    	responseXML = myBuilder.newDocument();
		    	// The generator fills the empty DOM document that the stylesheet transforms below.
		    	loginGen.CreateXML(responseXML);
	        }
	        else
	        {
    	    	// main page
        		fileName = "WWW/otweb/osmain.xsl";
        		xslFile = new File(getServer().getRootDirectory(), fileName);
        		OSMainDisplayGenerator loginGen = 
        		new OSMainDisplayGenerator(m_session, m_browserName, demomsg, bAllowLogins);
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
        	// A missing stylesheet is reported as text inside a normal 200 page, not as an error
        	// reply.
        	g.append("Error, online scheduling xsl file not found");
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
		// Bare page titled with the frame name, with no scheduling content.
		OTPHtmlGenerator g = new OTPHtmlGenerator("OSMain");
		g.emitBODYTag(false);
		return g;
	}

	/**
	 * The GET method.
	 */
	public synchronized Reply get(Request request) 
	{
		// Both fields are reset at the start of each GET. The method is synchronized, so the
		// fields stay tied to one request while generateForm reads them.
		m_browserName = request.getUserAgent();                
        m_session = null;
        
        try {
            Reply reply = createDefaultReply(request, 200);
            Client connectedClient = request.getClient();
            InetAddress inetAddress = connectedClient.getInetAddress();

            String query = request.getQueryString();
            // Without a query string, no session is looked up and the page is built for a visitor
            // with no session.
            if (query != null) {
                InputStream in = new ByteArrayInputStream(query.getBytes());
                URLDecoder data = new URLDecoder(in, getOverrideFlag());
                data.parse();
                String sessionid = data.getValue("session");
                if (sessionid != null && !sessionid.isEmpty())
                {
                    // The query carries an encoded ID; the manager is keyed by the decoded form.
                    String ID = SessionID.Decode(sessionid);
                    OnlineSessionManager manager = 
                        OTPServer.GetServer().GetOnlineSchedManager();
                    m_session = manager.GetSession(ID);
                    // An unknown ID leaves m_session null, which generateForm handles the same as
                    // no session.
                    if( m_session != null )
                    {
                        // These same three server checks decide both whether the session is kept
                        // and, below, whether logins are accepted.
                        if( OTPServer.GetServer().AcceptClients() 
                            && OTPServer.GetServer().OnlineSchedulingActive()
                            && !OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled() )
                        {
                            m_session.KeepActive();
                            m_session.SelectEvent("", "");
                        }
                        else
                        {
                            // The session is removed from the manager, not only ignored, so later
                            // requests with this ID find nothing.
                            manager.RemoveSession( ID );
                            m_session = null;
                        }
                    }
                }
            }
            // Passed as false on every GET.
            boolean bPDA = false;
            
			// bAcceptingLogins is true only when the server accepts clients, online scheduling is
			// active and scheduling is not disabled.
			reply.setStream(this.generateForm(
                OTPServer.GetServer().AcceptClients() && 
                    OTPServer.GetServer().OnlineSchedulingActive()&&
                    !OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled(), 
                                                         		 inetAddress, bPDA));
			// Marked no-cache, so each visit asks the server for the current status.
			reply.setNoCache();
	        return reply;
            
		} catch (Exception e) {
            // Any exception not caught inside generateForm, including query parsing errors,
            // becomes a 500 page whose body is the exception text.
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
		// The posted data is not read; the reply is an empty page with the scheduling title.
		HtmlGenerator g = new HtmlGenerator("Online Appointment Scheduling");
		g.emitBODYTag(false);
		reply.setStream(g);
		reply.setNoCache();
		return reply;
	}

	/**
	 * Default constructor.
	 */
	public OTOSMain() {
		super();
		// The field already starts as null; it is set again after the frame's own construction.
		m_session = null;
	}
}
