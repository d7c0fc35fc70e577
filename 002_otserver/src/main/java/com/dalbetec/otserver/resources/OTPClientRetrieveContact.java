/*
 * Returns one contact record as XML to a logged-in web client. A POST with a session and a contact
 * id looks up the session and fetches the contact. The contact then writes its fields under a
 * "contact" root element, formatting dates in the session's time zone. The document is serialized
 * and sent as text/xml. A missing contact gives status 500 with a reason; an unknown session gives
 * the session-expired page; any exception gives a 500 error page. A GET returns an empty page.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;
import org.w3c.www.mime.MimeType;

/**
 * Jigsaw frame that answers contact lookups; its fields are overwritten by each POST.
 */
public class OTPClientRetrieveContact extends PostableFrame{

	/**
	 * Registry index of the "name" attribute, set once by the static block.
	 */
	protected static int ATTR_NAME = -1;
	
	protected ClientSession m_session = null;
	
	protected String m_browserName;

    static {
		//We execute this code only once:
		Class 	frameClass 	= null;
		Attribute nameAttribute = null;
	
		try {
		    // The JVM exits if the class cannot be found, since the attribute is registered
		    // against it.
		    frameClass = Class.forName("com.dalbetec.otserver.resources.OTPClientRetrieveContact");
		} catch (Exception ex) {
		    ex.printStackTrace();
		    System.exit(1);
		}
			
		nameAttribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(frameClass, nameAttribute);
    }
    
    /**
     * Wraps a message in a plain HTML page titled "Contact Record".
     */
    protected HtmlGenerator generateReply(String msg) {

		HtmlGenerator g = new HtmlGenerator("Contact Record");
		g.emitBODYTag(false);
		g.append(msg);
		return g;
    }

    //Answer to a POST Request:
    public Reply handle(Request request, URLDecoder data){
    	try {
    		// The browser's user-agent string is recorded on every POST.
    		m_browserName = request.getUserAgent();
    		Reply reply = createDefaultReply(request, 200);

    		String encodedID = data.getValue("session");
    		String contactID = data.getValue("id");
		    
		    String ID = SessionID.Decode(encodedID);
	        ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
	        if (curSession != null){
	    		// Refreshes the session so that contact lookups keep it alive.
	    		curSession.KeepActive();
	    		m_session = curSession;
	    		
	    		// The generator is created with the text/xml type, because the body is raw XML
	    		// rather than HTML.
	    		OTPHtmlGenerator g = new OTPHtmlGenerator("Contact Record", MimeType.TEXT_XML);
	    		g.emitBODYTag(false);
	    		OTPContact contact =  OTPServer.GetServer().GetContact(contactID);
	    		if (contact != null)
	    		{
	    			try{
	            		DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
	            		DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
	            		Document responseXML = myBuilder.newDocument();
	            		Element root = responseXML.createElement ("contact");
	            		responseXML.appendChild (root);
	            		
	            		Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
	    		        // A literal T separates the date from a 12-hour time with an AM/PM marker;
	    		        // the second format has the date only.
	    		        SimpleDateFormat clientDateTimeFormat = new SimpleDateFormat ("MMM dd, yyyy'T'hh:mm a");
	    		        clientDateTimeFormat.setCalendar(clientCal);
	    		        SimpleDateFormat clientDateFormat = new SimpleDateFormat ("MMM dd, yyyy");
	    		        clientDateFormat.setCalendar(clientCal);
	    		        
	    		        // The contact fills the root itself, using both formats and the username.
	    		        contact.GetContactContents(root, clientDateTimeFormat, clientDateFormat, curSession.GetUsername());
	                    
	                    // Default properties for the xml output method; the DOM is written into an
	                    // in-memory byte buffer.
	                    Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
	                    Serializer ser = SerializerFactory.getSerializer(props);
	                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	                    ser.setOutputStream(outStream);
	                    DOMSerializer dser = ser.asDOMSerializer();
	                    dser.serialize(responseXML);
	    		    
	                    // The buffered bytes are decoded as ISO-8859-1 before they are appended.
	                    String response = outStream.toString( "iso-8859-1" );

		                
	    		        g.append(response);
	        	    } catch(IOException e) {
	        	    	g.append("Error, io exception during xml creation");
	        	    } catch (ParserConfigurationException pce){
	        	    	g.append("Error, cannot configure document parser - " + pce.toString());
	        	    }
	    		} else {
	    			// The status is changed to 500, but the empty generator is still attached as
	    			// the body below.
	    			reply.setStatus(500);
	    			reply.setReason("Contact does not exist on server");
	    		}
		        reply.setStream(g);
	        }
	        else{
	        	HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
	    		String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
	    		g.append(response);
				reply.setStream(g);
	        }
    	    reply.setNoCache();
    	    return reply;
		} catch (Exception e) {
			Reply reply = createDefaultReply(request, 500);
	        // Failures inside handle return a 500 page with the exception text, unescaped, under
	        // an "W Error" title.
	        HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + "W Error");
			g.emitBODYTag(false);
			g.append(e.toString());
			reply.setStream(g);
			reply.setNoCache();
			return reply;
		}
	}

   
    //Answer to a GET Request:
    public Reply get(Request request) throws ProtocolException  {
		Reply reply = createDefaultReply(request, 200);
		// A GET carries no contact id, so it only returns a page built with a null message.
		reply.setStream(generateReply(null));
		reply.setNoCache();
		return reply;
    }
}
