package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;
import com.dalbetec.otserver.web.client.xmlgen.ContactListDisplayGenerator;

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
 * Jigsaw resource that renders the contact list for a web client session; GET reads the session,
 * go and start values and renders the list through contactlist.xsl.
 */
public class OTPClientContactList extends PostableFrame {
    protected static int ATTR_NAME = -1;
    protected ClientSession m_session = null;
    /**
     * Set from the "go" query value on each GET and passed to the list generator, so it holds
     * whatever the last request sent.
     */
    protected String m_goWhere = "";
    protected String m_startWhere = "";

    // Register the resource's name attribute with Jigsaw
    static {
        Class cls = null;
        Attribute attr = null;
        try {
            // Loads this class by name so the attribute below is registered against it; a failure
            // here ends the whole process, not just this resource.
            cls = Class.forName("com.dalbetec.otserver.resources.OTPClientContactList");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        attr = new StringAttribute("name", null, 2);
        // The returned index is kept in ATTR_NAME; registration happens once per class load,
        // before any instance serves a request.
        ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
    }

    /**
     * Builds the page from the fields set by get, so m_session must be assigned first; transform
     * and parser failures become text in the page instead of an error status.
     */
    protected final HtmlGenerator generateForm() {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Contact List");
        g.emitBODYTag(false);
        try {
            File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/contactlist.xsl");

            ContactListDisplayGenerator contactListGen = new ContactListDisplayGenerator(m_session, m_goWhere, m_startWhere);
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            contactListGen.CreateXML(responseXML);

            XSLTHandler myHandler = new XSLTHandler();
            String response = myHandler.Transform(responseXML, xslFile);
            g.append(response);
        } catch (IOException e) {
            g.append("Error, contact list xsl file not found");

        } catch (ParserConfigurationException pce) {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }
        return g;
    }

    /**
     * Escapes the five HTML-special characters so exception text can be shown in the page, for
     * example a<b becomes a&lt;b.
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
     * Appends msg as is; the POST handler passes null.
     */
    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("Contact List");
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
            // Status 200 is fixed here; the expired-session page below is also sent with 200.
            Reply reply = createDefaultReply(request, 200);
            // Parse the URL-encoded query.
            String query = request.getQueryString();
            // Uses the platform default charset to turn the query into bytes for the decoder; a
            // request with no query string gives a null query and lands in the generic 500 branch.
            InputStream in = new ByteArrayInputStream(query.getBytes());
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();

            String encodedID = data.getValue("session");
            m_goWhere = data.getValue("go");
            m_startWhere = data.getValue("start");

            // The session value arrives encoded and is decoded before lookup; a missing or bad
            // value is handled by whatever Decode and GetSession do with it.
            String ID = SessionID.Decode(encodedID);

            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if (curSession != null) {
                // Keep the session active
                curSession.KeepActive();
                // Stored on the instance so generateForm can read it; the instance fields are
                // shared by every request this resource serves.
                m_session = curSession;
                // Get the output stream
                reply.setStream(generateForm());
            } else {
                // Unknown or expired session: the reply stays 200 and carries the expired-session
                // page instead of the list.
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
            // Decoder failures are client errors and go out as 400 through HTTPException rather
            // than as a returned reply.
            Reply error = request.makeReply(400);
            error.setContent("Invalid request:unable to decode form data.");
            throw new HTTPException(error);

        } catch (IOException e) {
            Reply error = request.makeReply(400);
            error.setContent("Invalid request: unable to read form data.");
            throw new HTTPException(error);
        } catch (Exception e) {
            // return an internal server error:
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName +  " Error");
            g.emitBODYTag(false);
            // The exception text is escaped because it may echo request values into the HTML page.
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
        // POST does nothing here beyond an empty no-cache page.
        return reply;
    }
}
