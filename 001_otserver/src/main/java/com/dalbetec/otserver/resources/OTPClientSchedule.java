/*
 * Serves the web client's schedule page for GET and POST requests. Each request decodes a session
 * ID, looks up the client session, and stores the requested date, size and view in instance
 * fields. generateForm then reads those fields and does one of two things: it returns the schedule
 * bar template filled in for PDA or desktop, or it builds a framed XML display whose schedule bar
 * parameter points back at this resource, and transforms it through frame.xsl. Because state
 * passes from the request methods to generateForm through shared fields, get and handle are
 * synchronized. Unknown sessions get the session-expired page.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.client.xmlgen.FramedDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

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

//-----------------------------------------------------------------------------------
//  webbased client schedule form
//
//-----------------------------------------------------------------------------------
public class OTPClientSchedule extends PostableFrame {

//
// constants
//

  // some attributes
    protected static int ATTR_NAME = -1;
    /**
     * Set only after a session lookup succeeds; generateForm dereferences it, so it must be called
     * only after that assignment.
     */
    protected ClientSession m_session = null;  
    protected String m_viewName = "Schedule";  
    protected String m_mainView = "OTPClientDay";
    /**
     * Copied unchanged from the request's date parameter and passed to the framed display.
     */
    protected String m_requestedDate = "";    
    protected String m_width = "800";
    protected String m_height = "600";
    protected String m_tablewidth = "240px";
    /**
     * True only for GET requests that carry a bar parameter; handle always clears it.
     */
    protected boolean m_bar = false;
								
    static {

        Class frameClass = null;

        Attribute nameAttribute = null;

        try {
            // Failing to load this class terminates the whole process rather than running without
            // the attribute.
            frameClass = Class.forName("com.dalbetec.otserver.resources.OTPClientSchedule");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        // Registers an editable string attribute called name; the registry's returned index is
        // kept in ATTR_NAME.
        nameAttribute = new StringAttribute("name", null, Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(frameClass, nameAttribute);

    }

  							    
    //-----------------------------------------------------
    // generateForm - build the schedule bar page, or the
    // framed schedule view whose title bar asks for it
    //-----------------------------------------------------
    protected final HtmlGenerator generateForm()	{
				
			OTPHtmlGenerator g = new OTPHtmlGenerator("Schedule");
      g.emitBODYTag(false);
					
      try	{									
					
					// pick the PDA or desktop template
					String fileName;
					
					// PDA sessions get a different bar template, and later only the PDA branch
					// fills in the table width token.
					if(m_session.IsPDA()) {
  			  	fileName = "WWW/otweb/schedulebarpdatemplate.html";
					}
					else {
  			  	fileName = "WWW/otweb/schedulebartemplate.html";
  			  	
  			  }
  			  
  			  // open template file
					File inf = new File(getServer().getRootDirectory(), fileName);  				 
  			
  			  // read in file contents
          String template = OTPUtils.StringFromFile(inf);
          
          // PDA templates only need the width token; desktop templates instead get the timezone
          // label and a true/false flag for contacts.
          if(m_session.IsPDA()) {
           	template = OTPUtils.ReplaceToken(template, "|[tablewidth]|", m_tablewidth);  			  
					}
					else {
						
						// desktop
						
						// get display name for user's timezone settings
						template = OTPUtils.ReplaceToken(template, "|[timezonedisplay]|", GetTimezoneName());
						
							// return whether contact features are enabled
			   			template = OTPUtils.ReplaceToken(template, "|[contactsactive]|", Boolean.toString(OTPServer.GetServer().ContactsActive()));
						
					}
					
					// the filled-in schedule bar page goes only to this session's title bar
					if(m_bar) {
						// Bar requests stop here, so the XML building and XSLT transform below run
						// only for the framed page.
						g.append(template);
						return g;
					}
						
  			  File inf2 = new File(getServer().getRootDirectory(), "WWW/otweb/frame.xsl");  				       		    			   							    
						
						// The main frame shows the resource named by m_mainView at the requested
						// width and height.
						FramedDisplayGenerator view = new FramedDisplayGenerator(m_session, "Schedule", m_mainView, m_width, m_height);
						
 						view.SetRequestedDate(m_requestedDate);
  			
    				DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
  	      DocumentBuilder myBuilder = myFactory.newDocumentBuilder();

  	      Document responseXML = myBuilder.newDocument();						

  			  view.CreateXML(responseXML);
  			  
  			  // the schedule title bar asks this page for the bar of this session
  			  NodeList params = responseXML.getElementsByTagName("param");
  			  // Every param whose value is exactly schedulebar.html is rewritten to a URL back to
  			  // this resource with bar=true, the encoded session and the width; for example width
  			  // 800 gives OTPClientSchedule?bar=true&session=...&width=800. That request then
  			  // reaches get, which sets m_bar and returns only the filled-in bar.
  			  for(int i = 0; i < params.getLength(); i++) {
  			  	Element param = (Element) params.item(i);
  			  	if(param.getAttribute("value").equals("schedulebar.html"))
  			  		param.setAttribute("value", "OTPClientSchedule?bar=true&session=" + m_session.GetEncodedIDString() + "&width=" + m_width);
  			  }
  
  				XSLTHandler myHandler = new XSLTHandler();
  				
  				// The transformed markup is appended as-is after the body tag opened above.
  				String response = myHandler.Transform(responseXML, inf2);
  										 				
  	  	  g.append(response);

    	}
    	catch(java.io.IOException e) {
    		// Any IOException raised inside the try block is reported with this one message in
    		// place of a page.
    		g.append("Error, frame xsl file not found");    		
    	}
      catch (ParserConfigurationException pce) {
        
				g.append("Error, cannot configure document parser - " + pce.toString());
      }   		  		

      return g;
    }
    
	//-------------------------------------------------------------------------------------
	// GetTimezoneName - return the name of the user's timezone (and dst time alternative if dst is used)
	//-------------------------------------------------------------------------------------
	protected String GetTimezoneName()	{

		// get timezone
		TimeZone tz = m_session.GetTimeZone();
			
		// get current time
		Calendar curCal = Calendar.getInstance(tz);

		// see if it uses and is in dst 
		if(tz.useDaylightTime() && tz.inDaylightTime(curCal.getTime()))	{				
			
			// get alternative dst name
			return(tz.getDisplayName(true, TimeZone.SHORT));
		
		}
		// else not in dst or the time zone has no dst		
		else {
			// get standard name
			return(tz.getDisplayName(false, TimeZone.SHORT));				
		}
		
	}
  
  //-----------------------------------------------------
  // escapeHtml - escape markup characters in a value placed in a page
  //-----------------------------------------------------
  private static String escapeHtml(String s)	{
    // String.valueOf turns a null argument into the text "null", so a missing width still yields a
    // string here instead of an exception.
    String v = String.valueOf(s);
    StringBuffer b = new StringBuffer(v.length());
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      // Only these five characters are replaced, so "80<0" becomes "80&lt;0"; this keeps
      // request-supplied widths from adding markup to the template.
      if (c == '&') b.append("&amp;");
      else if (c == '<') b.append("&lt;");
      else if (c == '>') b.append("&gt;");
      else if (c == '"') b.append("&quot;");
      else if (c == '\'') b.append("&#39;");
      else b.append(c);
    }
    return b.toString();
  }

  //-----------------------------------------------------
  // generateReply - build a simple page around a message
  //-----------------------------------------------------
  protected HtmlGenerator generateReply(String msg)	{

    // Builds a plain page with the given message, placed after the body tag without escaping.
    HtmlGenerator g = new HtmlGenerator("Schedule View");
    g.emitBODYTag(false);
    
    g.append(msg);

    return g;
  }

  public synchronized Reply get(Request request) throws ProtocolException	{

		try	{
		 
			// The reply starts as 200; the expired-session case keeps that status and changes only
			// the page body.
			Reply reply = createDefaultReply(request, 200);
	
			String query = request.getQueryString();
			
	    // The query string is re-read as a stream so URLDecoder can parse it the same way as
	    // posted form data.
	    InputStream in = new ByteArrayInputStream(query.getBytes());
 
			// parse the form
    	URLDecoder data = new URLDecoder(in, getOverrideFlag());
    	data.parse();									
								                              											
 			String encodedID = data.getValue("session");
 			m_requestedDate = data.getValue("date");
			
			// Unlike handle, GET takes the view parameter directly as the resource name, without
			// mapping Daily, Weekly and the other names.
			m_mainView = data.getValue("view");
			
			m_width = data.getValue("width"); 			
			m_height = data.getValue("height");
			// Only the presence of bar matters; bar=false or an empty value still selects the
			// bar-only page.
			m_bar = data.getValue("bar") != null;
			
 			String ID = SessionID.Decode(encodedID);
 										
 			// The decoded ID selects the live session from the web client manager; a null result
 			// means it expired or never existed.
 			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
 			
 			if (curSession != null)	{
 				
 		    // Refreshes the session's activity before rendering so the page request itself counts
 		    // as use.
 		    curSession.KeepActive();
		
				m_session = curSession;

			  // check to see if this is from a palm pilot
			  if(m_session.IsPDA()) {
				  
  			  String browserName = request.getUserAgent();
			
					// PalmSource browsers get a full-width table; other PDA browsers get the
					// requested pixel width, so width 320 gives "320px".
					if(browserName.indexOf("PalmSource") >=0 ) {
				
						m_tablewidth = "100%";
						
					}
					else {

						m_tablewidth = escapeHtml(m_width) + "px";
      		
					}
      		  			  					
				}		
				
				// return our form
		  	reply.setStream(generateForm());       

			}
			else	{
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
	
	  		String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				
				g.append(response);
	
	  		// set reply
				reply.setStream(g);
	
			}	
									
			// Both the schedule page and the expired page are marked no-cache, so a later request
			// fetches fresh content.
			reply.setNoCache();
			
			return(reply);
																	
		}
		catch (URLDecoderException e) {
			// Form decoding failures become a 400 reply thrown as an HTTPException instead of
			// returning a page.
			Reply error = request.makeReply(400);
			error.setContent("Invalid request:unable to decode form data.");
			throw new HTTPException(error);					
		}
		catch (java.io.IOException e) {
			Reply error = request.makeReply(400);
			error.setContent("Invalid request: unable to read form data.");
			throw new HTTPException(error);					
		}
	  // just in case
		catch (Exception e) {		
			
			// Any other failure produces a 500 page showing the exception's text, also marked
			// no-cache.
			Reply reply = createDefaultReply(request, 500);

			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			
			g.append(e.toString());
			reply.setStream(g);
			
      reply.setNoCache();
			return reply;
		}
			
  }	  

    //-----------------------------------------------------
    // handle - handle a post method
    //-----------------------------------------------------			
		public synchronized Reply handle(Request request, URLDecoder data) {
						    		
    	Reply reply = createDefaultReply(request, 200);
    	    					
			// Posted forms carry the session under sessionid, while GET requests use session.
			String encodedID = data.getValue("sessionid");

			m_requestedDate = data.getValue("date");
      
      // The posted view name is kept in m_viewName and mapped to a resource name below.
      m_viewName = data.getValue("view");
			
			m_width = data.getValue("width");
			m_height = data.getValue("height");
			// POST always renders the framed page, never the bar on its own.
			m_bar = false;
      
			String ID = SessionID.Decode(encodedID);
    							
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

 			// if I found the session
 			if (curSession != null)	{
						
				// update time
				curSession.KeepActive();

        // set day view
        if(m_viewName.equals("Daily")) {
	        // Daily, Weekly, Monthly and Planner map to OTPClientDay, OTPClientWeek,
	        // OTPClientMonth and OTPClientPlanner.
	        m_mainView = "OTPClientDay";
        }
				// set week view
        else if(m_viewName.equals("Weekly")) {
	        m_mainView = "OTPClientWeek";
        }
				// set month view
        else if(m_viewName.equals("Monthly")) {
	        m_mainView = "OTPClientMonth";
        }
        
        else if(m_viewName.equals("Planner")) {
	        m_mainView = "OTPClientPlanner";
        }
				// set default view
        else {
	        // Any other view name falls back to the day view.
	        m_mainView = "OTPClientDay";
        }

				// m_session must be set before generateForm runs, because generateForm reads it
				// for the PDA check and the frame.
				m_session = curSession;
				
				// check to see if this is from a palm pilot
				if(m_session.IsPDA()) {
					
  			  String browserName = request.getUserAgent();
					
					// Same width rule as in get: PalmSource gets 100%, and other PDAs get the
					// escaped width in pixels.
					if(browserName.indexOf("PalmSource") >=0 ) {
						
						m_tablewidth = "100%";
						
					}
					else {
						
						m_tablewidth = escapeHtml(m_width) +"px";
						
					}
					
					
        	
				}		
            		
				// set reply with the new form 
		  	reply.setStream(generateForm());       
		
			}
			else	{
				// An expired or unknown session gets the server's expired-session page, titled
				// with the application name.
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);

				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				
				g.append(response);

  			// set reply
				reply.setStream(g);

			}
			
			// The no-cache marking applies to both outcomes of the post.
			reply.setNoCache();		 					
			return reply;
										
    }
}
