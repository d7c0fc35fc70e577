package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;
import com.dalbetec.otserver.web.client.xmlgen.ContactRecordDisplayGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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

/**
 * Jigsaw resource that renders one contact record for a web client session through
 * contactrecord.xsl; the browser's user agent is passed to the generator.
 */
public class OTPClientContactRecord extends PostableFrame {
    protected static int ATTR_NAME = -1;
    protected ClientSession m_session = null;
    protected String m_browserName = ""; // user agent of the requesting browser

    // Register the resource's name attribute with Jigsaw
    static {
        Class cls = null;
        Attribute attr = null;
        try {
            // Loads this class by name so the attribute below is registered against it; a failure
            // here stops the JVM through System.exit.
            cls = Class.forName("com.dalbetec.otserver.resources.OTPClientContactRecord");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        attr = new StringAttribute("name", null, 2);
        // ATTR_NAME keeps the registry index; it is set once when the class loads.
        ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
    }

    /**
     * Reads m_session and m_browserName, which get sets first; missing stylesheet and parser setup
     * errors are written into the page, and the status stays 200.
     */
    protected final HtmlGenerator generateForm() {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Contact Record");
        g.emitBODYTag(false);
        try {
            File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/contactrecord.xsl");

            ContactRecordDisplayGenerator contactRecordGen = new ContactRecordDisplayGenerator(m_session, m_browserName);
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            contactRecordGen.CreateXML(responseXML);

            XSLTHandler myHandler = new XSLTHandler();
            String response = myHandler.Transform(responseXML, xslFile);
            g.append(response);
        } catch (IOException e) {
            g.append("Error, contact record xsl file not found");

        } catch (ParserConfigurationException pce) {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }
        return g;
    }

    /**
     * Escapes &, <, >, double and single quotes for HTML; for example "x" becomes &quot;x&quot;.
     */
    private static String escapeHtml(String s) {
        StringBuffer sb = new StringBuffer(s.length());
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
     * msg is appended without escaping; handle passes null.
     */
    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("Contact Record");
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    /*************************************************************************
    	* Handles GET requests.
    	* The URL-encoded query is decoded and the view is rendered for the
    	* requesting session.
    	* @param request The Http request containing the URL encoded query.
    	* @return A Http reply.
    	* @exception ProtocolException if there is a protocol error.
    	*/
    public synchronized Reply get(Request request) throws ProtocolException {
        // Create a default reply object:
        try {
            // Read before anything else so the record generator always gets this request's user
            // agent, even if decoding later fails.
            m_browserName = request.getUserAgent();
            Reply reply = createDefaultReply(request, 200);
            // Parse the URL-encoded query.
            String query = request.getQueryString();
            // The query string is turned into bytes with the default charset; a null query throws
            // and ends in the 500 branch below.
            InputStream in = new ByteArrayInputStream(query.getBytes());
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();

            String encodedID = data.getValue("session");

            // The session id is carried encoded in the URL and decoded before the manager lookup.
            String ID = SessionID.Decode(encodedID);

            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if (curSession != null) {
                // Keep the session active
                curSession.KeepActive();
                // Instance field, so concurrent requests to this resource share it.
                m_session = curSession;
                // Get the output stream
                reply.setStream(generateForm());
            } else {
                // Expired or unknown session gets an explanatory page with status 200, not an
                // error code.
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);
            }
            // No cache allowed for this reply:
            reply.setNoCache();
            // Send it back:
            return reply;

        } catch (URLDecoderException e) {
            // Decode failures are reported as 400 by throwing HTTPException, unlike other failures
            // which return a 500 page.
            Reply error = request.makeReply(400);
            error.setContent("Invalid request:unable to decode url data.");
            throw new HTTPException(error);

        } catch (IOException e) {
            Reply error = request.makeReply(400);
            error.setContent("Invalid request: unable to read url data.");
            throw new HTTPException(error);
        } catch (Exception e) {
            // return an internal server error:
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName +  " Error");
            g.emitBODYTag(false);
            // Escaped because the exception message may include text from the request.
            g.append(escapeHtml(e.toString()));
            reply.setStream(g);
            reply.setNoCache();
            return reply;
        }
    }

    /*************************************************************************
    	* The method handle() is called when a POST request has been received
    	* and the form data has been parsed.
    	* @param request The Http request containing URL encoded form data.
    	* @param data The url decoder in charge of decoding the data.
    	* @return A Http reply.
    	*/
    public Reply handle(Request request, URLDecoder data) {
        // Create a default reply object:
        Reply reply = createDefaultReply(request, 200);
        // Get the output stream
        reply.setStream(generateReply(null));
        // Do not cache this reply
        reply.setNoCache();
        // POST only returns an empty page marked no-cache.
        return reply;
    }
}
