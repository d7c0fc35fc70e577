package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;
import com.dalbetec.otserver.web.client.xmlgen.DayDisplayGenerator;

import java.io.ByteArrayInputStream;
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
 * Jigsaw resource that renders the day view for a requested date and size for a web client
 * session.
 */
public class OTPClientDay extends PostableFrame {
    protected static int ATTR_NAME = -1;
    protected ClientSession m_session = null;
    /**
     * Stays null until the first GET; then it holds the "date" value from the latest request.
     */
    protected String m_requestedDate = null;
    protected String m_width = "800";
    protected String m_height = "600";

    // Register the resource's name attribute with Jigsaw
    static {
        Class cls = null;
        Attribute attr = null;
        try {
            // Loads this class by name for attribute registration; any failure ends the process
            // with System.exit.
            cls = Class.forName("com.dalbetec.otserver.resources.OTPClientDay");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        attr = new StringAttribute("name", null, 2);
        // ATTR_NAME is set once from the registry when the class loads.
        ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
    }

    /**
     * Needs m_session, m_requestedDate, m_width and m_height set by get first; errors are written
     * into the page and the status stays 200.
     */
    protected final HtmlGenerator generateForm() {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Day View");
        g.emitBODYTag(false);
        try {
            // The publish flag is passed as false to the day generator, with no selected event.
            DayDisplayGenerator dayGen = new DayDisplayGenerator(m_session, m_requestedDate, m_width, m_height, false, "");
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            dayGen.CreateXML(responseXML);

            XSLTHandler myHandler = new XSLTHandler();
            // Uses the Transform overload that takes a number instead of a stylesheet file, so no
            // path is built here.
            String response = myHandler.Transform(0, responseXML);
            g.append(response);
        } catch (IOException e) {
            g.append("Error, day view xsl file not found");

        } catch (ParserConfigurationException pce) {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }
        return g;
    }

    /**
     * Escapes &, <, >, " and ' for HTML, for example <b> becomes &lt;b&gt;.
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
        HtmlGenerator g = new HtmlGenerator("Day View");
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
            // Status 200 is set before the session check, so the expired-session page is also a
            // 200.
            Reply reply = createDefaultReply(request, 200);
            // Parse the URL-encoded query.
            String query = request.getQueryString();
            // Query bytes use the default charset; a request without a query string throws and is
            // answered by the 500 branch.
            InputStream in = new ByteArrayInputStream(query.getBytes());
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();

            String encodedID = data.getValue("session");
            // Date, width and height are copied raw from the query; missing keys overwrite the
            // defaults with whatever getValue returns.
            m_requestedDate = data.getValue("date");
            m_width = data.getValue("width");
            m_height = data.getValue("height");

            // The session id is decoded from its URL form before lookup.
            String ID = SessionID.Decode(encodedID);

            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if (curSession != null) {
                // Keep the session active
                curSession.KeepActive();
                // Instance field shared across requests to this resource.
                m_session = curSession;
                // Get the output stream
                reply.setStream(generateForm());
            } else {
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
            // Form decode failures are reported to the client as 400 via HTTPException.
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
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            // Escaped because exception messages may echo request values into the HTML.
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
        // POST does not render the day view; it returns an empty no-cache page.
        return reply;
    }
}
