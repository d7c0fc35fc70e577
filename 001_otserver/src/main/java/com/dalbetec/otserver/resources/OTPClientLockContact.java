/*
 * Handles a web client's POST that locks or unlocks a contact for the session's user and answers
 * with XML describing the result. The form gives the session, the contact id, the lock flag and,
 * when locking, the revision the client holds. The server performs the lock change first, and then
 * a generator writes the result into a DOM, which is serialized to ISO-8859-1 text. GET requests
 * only get an empty page.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.utils.LockResult;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.client.xmlgen.ContactLockGenerator;
import com.dalbetec.otserver.web.client.xmlgen.LockGenerator;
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
 * Web client resource that locks or unlocks a contact.
 * 
 */

public class OTPClientLockContact
	extends PostableFrame {
	/**
	 * Registry index for the "name" attribute; it is -1 until registration runs.
	 */
	protected static int ATTR_NAME = -1;

    /**
     * Registers the resource specific attribute.
     */

    static {
       
        Class c = null;
        
        Attribute a = null;
        try {
            c =
            Class.forName("com.dalbetec.otserver.resources.OTPClientLockContact");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        
        a = new StringAttribute("name", null, Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /** 
     * The session
     */
    protected ClientSession m_session = null;


	/**
	 * Overwritten with the request's user agent on each POST.
	 */
	protected String m_browserName = null;


    /**
     * A simple reply to a GET request.
     * @return the page to send back.
     */

    protected HtmlGenerator generateReply(String msg) {

        HtmlGenerator g = new HtmlGenerator("Contact Record");
        g.emitBODYTag(false);

        g.append(msg);
        return g;
    }

        public Reply handle(Request request, URLDecoder data) {
		try {
			m_browserName = request.getUserAgent();
	
			Reply reply = createDefaultReply(request, 200);
			String encodedID = data.getValue("session");
			String contactID = data.getValue("id");
			String lockunlock = data.getValue("lock");
			// Only "true", in any letter case, yields true, so a missing or different lock value
			// means unlock.
			boolean bLock = Boolean.valueOf(lockunlock).booleanValue();

			String ID = SessionID.Decode(encodedID);
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			if (curSession != null) {
				curSession.KeepActive();
				// The resolved session is kept in the field for later use by this frame.
				m_session = curSession;
				// The lock change is requested before the contact is looked up, so its result is
				// only reported when the contact exists.
				LockResult lockResult = OTPServer.GetServer().ContactLockUnlock(contactID, bLock, curSession.GetUID(), curSession.GetIPAddress());

				OTPHtmlGenerator g = new OTPHtmlGenerator("Contact Lock", MimeType.TEXT_XML);
				g.emitBODYTag(false);

				try {
					DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
					Document responseXML = myBuilder.newDocument();
					OTPContact contact = OTPServer.GetServer().GetContact(contactID);
					if (contact != null) {
						LockGenerator lockGen;
						// An unlock reply carries only the lock result.
						if (!bLock) {
							lockGen = new LockGenerator(curSession, lockResult);
						}
						else {
							String revision = data.getValue("revision");
							// A lock reply includes the contact when the client's revision is
							// stale or the contact has linked events; for example, revision "3"
							// against a stored revision of 4 selects the contact generator. A
							// missing or non-numeric revision makes parseInt throw, and the outer
							// catch turns that into a 500.
							if (contact == null || contact.GetRevision() != Integer.parseInt(revision) || contact.GetLinkedEvents().size() > 0) {
								lockGen = new ContactLockGenerator(curSession, lockResult, contact);
							}
							else {
								lockGen = new LockGenerator(curSession, lockResult);
							}
						}
						
						// The chosen generator fills the empty document, which is then serialized.
						lockGen.CreateXML(responseXML);

						Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
						Serializer ser = SerializerFactory.getSerializer(props);
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						ser.setOutputStream(outStream);
						DOMSerializer dser = ser.asDOMSerializer();
						dser.serialize(responseXML);

						String response = outStream.toString("iso-8859-1");
						g.append(response);
					}
					else {
						// When the contact is unknown, the status becomes 500 and the body holds
						// no XML.
						reply.setStatus(500);
						reply.setReason("Contact does not exist on server");
					}
				}
				catch (IOException e) {
					// Serialization and parser setup errors leave the status at 200 and put the
					// message in the body.
					g.append("Error, io exception during xml creation");
				}
				catch (ParserConfigurationException pce) {
					g.append("Error, cannot configure document parser - " + pce.toString());
				}
				reply.setStream(g);
			}
			else {
		    		HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
		    		g.emitBODYTag(false);
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());  
				g.append(response);
				reply.setStream(g);
		    	}
			reply.setNoCache();
			return reply;
		}
		catch (Exception e) {
			Reply reply = createDefaultReply(request, 500);

			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			// The exception text is HTML-encoded before being placed in the error page.
			g.append(OTPUtils.EncodeForHTML(e.toString()));
			reply.setStream(g);
			reply.setNoCache();

			return reply;
		}
        }

	/**
	 * GET does not lock anything and returns a page with no message.
	 */
	public Reply get(Request request)
		throws ProtocolException {
		Reply reply = createDefaultReply(request, 200);
		reply.setStream(generateReply(null));
		reply.setNoCache();
		return reply;
	}
}
