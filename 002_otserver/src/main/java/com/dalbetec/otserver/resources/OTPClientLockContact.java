/*
 * Locks or unlocks a contact for a web-client session when a form is POSTed, and answers with XML
 * describing the result. handle reads session, id, lock and, when locking, revision from the form
 * data. It refreshes the session and asks the server to lock or unlock, then fetches the contact
 * to choose a generator that fills a DOM document. That document is serialized as ISO-8859-1 into
 * an XML-typed reply. A missing contact gives 500, an expired session an HTML page, and any other
 * exception a 500 page with the escaped message; GET returns an empty page.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.utils.LockResult;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSession;
import com.dalbetec.otserver.webclient.session.SessionID;
import com.dalbetec.otserver.webclient.xmlgen.ContactLockGenerator;
import com.dalbetec.otserver.webclient.xmlgen.LockGenerator;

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

public class OTPClientLockContact extends PostableFrame
{
	/**
	 * Index of the registered name attribute.
	 */
	protected static int ATTR_NAME = -1;

	// Static initialization
	static {
		// register the name attribute for this class
		Class myClass = null;
		Attribute attribute = null;
		
		try
		{
			myClass = Class.forName( "com.dalbetec.otserver.resources.OTPClientLockContact" );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			System.exit( 1 );
		}
		attribute = new StringAttribute( "name", null, 2 );
		ATTR_NAME  = AttributeRegistry.registerAttribute(myClass, attribute);
	}
	
    /**
     * Set to the current session on each successful handle call; m_browserName keeps the request's
     * user agent.
     */
    protected ClientSession m_session = null;
    protected String  m_browserName;
    
    /**
     * Builds an HTML page titled "Contact Record" with msg as the body; get passes null.
     */
    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("Contact Record");
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    public Reply handle(Request request, URLDecoder data) {
        try
        {
            m_browserName = request.getUserAgent();

            Reply reply = createDefaultReply(request, 200);
            String encodedID = data.getValue("session");
            String contactID = data.getValue("id");
            String lockunlock = data.getValue("lock");
            // Boolean.valueOf yields true only for "true" in any case, so a missing or other value
            // means unlock.
            boolean bLock = Boolean.valueOf( lockunlock );
        	String ID = SessionID.Decode( encodedID );
            ClientSession curSession= OTPServer.GetServer().GetWebClientManager().GetSession( ID );
            if ( curSession != null )
            {
            	curSession.KeepActive();
	            m_session = curSession;
		        // The lock or unlock happens before the contact is fetched; its result, keyed by
		        // session UID and IP address, feeds whichever generator is chosen.
		        LockResult lockResult = OTPServer.GetServer().ContactLockUnlock( contactID, bLock, curSession.GetUID(), curSession.GetIPAddress() );
	            OTPHtmlGenerator g = new OTPHtmlGenerator("Contact Lock", MimeType.TEXT_XML);
		        g.emitBODYTag(false);		
		        try 
		        {
		   			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			 		DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			 		Document responseXML = myBuilder.newDocument();
            		OTPContact contact = OTPServer.GetServer().GetContact( contactID );
            		if ( contact != null )
            		{
            			LockGenerator lockGen=null;
            			if ( bLock )
            			{
	                		String revision = data.getValue("revision");
	                		// Locking a stale copy (client revision 3, stored 4) or a contact with
	                		// linked events selects the generator that also receives the contact.
	                		// A missing or non-numeric revision makes parseInt throw, and the
	                		// outer catch answers 500.
	                		if ( ( contact != null )  && ( ( contact.GetRevision() != Integer.parseInt( revision ) ) || ( contact.GetLinkedEvents().size() > 0 ) ) )
	                		{
			            		lockGen = new ContactLockGenerator( curSession, lockResult, contact );
	                		}
	                		else
	                		{
	                			lockGen = new LockGenerator( curSession, lockResult );
	                		}
            			}
            			else
            			{
	                		lockGen = new LockGenerator( curSession, lockResult );
            			}
			            // The chosen generator fills the empty document, which is then serialized
			            // to ISO-8859-1 text.
			            lockGen.CreateXML( responseXML ); 
			   			Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
						Serializer ser = SerializerFactory.getSerializer(props);
					    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				        ser.setOutputStream( outStream );
				 		DOMSerializer dser = ser.asDOMSerializer();
				        dser.serialize( responseXML );
				        String response = outStream.toString( "iso-8859-1" );
				        g.append(response);
            		}
            		else
            		{
            			// Unknown contact id: status 500 with a reason, and no XML in the body.
            			reply.setStatus( 500 );
	                    reply.setReason( "Contact does not exist on server" );
            		}
		        } catch (IOException e) {
		            // Serializer or parser setup failures append error text instead of XML,
		            // leaving the status at 200.
		            g.append("Error, io exception during xml creation");
		        } catch ( ParserConfigurationException pce ) {
		        	g.append( "Error, cannot configure document parser - " + pce.toString() );
		        }
	            reply.setStream(g);
            }
            else
            {
            	// Expired session: an HTML page from OTPUtils is sent with status 200.
            	HtmlGenerator g = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
               	String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
       			reply.setStream(g);
            }
           	reply.setNoCache();
            return reply;
        }
        catch( Exception e ) 
        {
		    Reply reply = createDefaultReply(request, 500);
		 	HtmlGenerator g = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            // The exception text is escaped so that it shows as literal text in the HTML error
            // page.
            g.append( escapeHtml( e.toString() ) );
	    	reply.setStream(g);
	        reply.setNoCache();
	        return reply;
        }
    }
    
    /**
     * Replaces &, <, >, " and ' with entities and copies other characters unchanged, e.g. "a<b"
     * becomes "a&lt;b".
     */
    private static String escapeHtml(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The query string is ignored; GET always returns 200 with an empty generated page and no
     * caching.
     */
    public Reply get(Request request)
    throws ProtocolException
{
        Reply reply = createDefaultReply(request, 200);
        reply.setStream(generateReply(null));
        reply.setNoCache();
        return reply;
    }

}
