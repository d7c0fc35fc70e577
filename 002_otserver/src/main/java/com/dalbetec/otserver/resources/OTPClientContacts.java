package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;
import com.dalbetec.otserver.web.client.xmlgen.FramedDisplayGenerator;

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
 * Jigsaw resource for the contact tracker frame page; it wraps the OTPClientContactList view in
 * frame.xsl at the requested width and height.
 */
public class OTPClientContacts extends PostableFrame {
    protected static int ATTR_NAME = -1;
    protected ClientSession m_session = null;
    /**
     * Set but not read here; generateForm passes the literal title instead.
     */
    protected String m_viewName = "Contact Tracker";
    /**
     * Defaults of 800 by 600 apply only until the first request; get and handle overwrite both
     * with whatever the request sends, null included.
     */
    protected String m_width = "800";
    protected String m_height = "600";
    /**
     * Command passed to the frame generator through SetCommand; only GET sets it, so a POST reuses
     * the value from the last GET.
     */
    protected String m_go = "get";

    // Register the resource's name attribute with Jigsaw
    static {
        Class cls = null;
        Attribute attr = null;
        try {
            // Loads this class by name for attribute registration; if it fails the server process
            // exits.
            cls = Class.forName("com.dalbetec.otserver.resources.OTPClientContacts");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        attr = new StringAttribute("name", null, 2);
        // Registry index stored once per class load.
        ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
    }

    /**
     * Uses the fields set by get or handle, so those must run first; stylesheet and parser errors
     * appear as page text while the status stays 200.
     */
    protected final HtmlGenerator generateForm() {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Contact Tracker");
        g.emitBODYTag(false);
        try {
            File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/frame.xsl");

            // The inner view name is fixed here; the frame always shows the contact list.
            FramedDisplayGenerator view = new FramedDisplayGenerator(m_session, "Contact Tracker", "OTPClientContactList", m_width, m_height);
            view.SetCommand(m_go);

            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            view.CreateXML(responseXML);

            XSLTHandler myHandler = new XSLTHandler();
            String response = myHandler.Transform(responseXML, xslFile);
            g.append(response);
        } catch (IOException e) {
            g.append("Error, frame xsl file not found");

        } catch (ParserConfigurationException pce) {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }
        return g;
    }

    /**
     * Replaces the five HTML-special characters with entities, for example & becomes &amp;.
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
     * msg is appended as given without escaping.
     */
    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("Contact Tracker");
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
    public Reply get(Request request) throws ProtocolException {
        // Create a default reply object:
        try {
            // The reply is created with 200 before the session is checked; the expired-session
            // page also goes out with this status.
            Reply reply = createDefaultReply(request, 200);
            // Parse the URL-encoded query.
            String query = request.getQueryString();
            // Converts the query with the default charset; a missing query string gives a null and
            // ends in the 500 branch.
            InputStream in = new ByteArrayInputStream(query.getBytes());
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();

            String encodedID = data.getValue("session");
            String width = data.getValue("width");
            String height = data.getValue("height");

            // Stored for SetCommand in generateForm; a missing "go" value gives whatever getValue
            // returns for an absent key.
            String go = data.getValue("go");
            String ID = SessionID.Decode(encodedID);

            // Decoded id is looked up in the web client manager; null means no live session.
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if (curSession != null) {
                // Keep the session active
                curSession.KeepActive();
                // Shared instance fields, read by generateForm right after.
                synchronized (this) {
                    m_session = curSession;
                    m_width = width;
                    m_height = height;
                    m_go = go;
                    // Get the output stream
                    reply.setStream(generateForm());
                }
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
            // Decode errors become a 400 thrown as HTTPException.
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
            // Escaped because the exception text can carry request input into the page.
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
        // POST reads "sessionid", not the "session" key used by GET, so forms posting here must
        // use that name.
        String encodedID = data.getValue("sessionid");

        String width = data.getValue("width");
        String height = data.getValue("height");
        // No try block here, so a decode or lookup exception propagates out of handle.
        String ID = SessionID.Decode(encodedID);

        ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
        if (curSession != null) {
            // Keep the session active
            curSession.KeepActive();
            // Sets the shared fields; m_go keeps its previous value for generateForm.
            synchronized (this) {
                m_session = curSession;
                m_width = width;
                m_height = height;
                // Get the output stream
                reply.setStream(generateForm());
            }
        } else {
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
            g.append(response);
            reply.setStream(g);
        }
        // Do not cache this reply
        reply.setNoCache();
        // Not cached, like the GET reply.
        return reply;
    }
}
