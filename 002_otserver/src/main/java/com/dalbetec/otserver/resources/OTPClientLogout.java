/*
 * Ends a web client session named in the query string and renders a logged-out page. get parses
 * the query, decodes the "session" value and looks it up through the web client manager. It
 * removes the session if one is found and renders the same page either way. A POST never ends a
 * session and only returns that page. The page reuses the login display generator with a zero
 * count, an empty name and error, and the logged-out notice as its message.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.client.session.ClientSessionManager;
import com.dalbetec.otserver.web.sessions.SessionID;
import com.dalbetec.otserver.web.client.xmlgen.LoginDisplayGenerator;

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
 * Server Frame for logging out remote clients
 */

public class OTPClientLogout extends PostableFrame
{
    //index of the registered "name" attribute
    protected static int ATTR_NAME =  -1;

    /**
     *registers the attributes for <em>this</em> resource if needed.
     */
    static {
        // Registers the editable "name" attribute for this class. The JVM exits if the class
        // cannot be found by name.
        Class cls = null;
        Attribute attr = null;
        try {
            cls = Class.forName(
                "com.dalbetec.otserver.resources.OTPClientLogout");
        } catch ( Exception ex ) {
            ex.printStackTrace();
            System.exit(1);
        }
        attr = new StringAttribute("name", null, Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
    }

    /**
     * Holds the session found by the most recent get, or null when none matched.
     */
    protected ClientSession m_session = null;

    /**
     * Builds the logged-out page. Logins are shown as allowed only while the web client is active,
     * and the browser is always passed as good. The output does not depend on the two flags.
     */
    protected HtmlGenerator generateReply(boolean bSuccess, boolean bPDA)
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Client Logout Result");
        g.emitBODYTag(false);
        String msg;
        try {
           LoginDisplayGenerator loginGen = new LoginDisplayGenerator(0, "", "",
                                                     "You are logged out of " + OTPServer.GetServer().fAppName + ".", OTPServer.GetServer().WebClientActive(), true);

           DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
           DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
           Document responseXML = myBuilder.newDocument();

           loginGen.CreateXML(responseXML);

           XSLTHandler myHandler = new XSLTHandler();
           // Uses the same numeric stylesheet selector as the login form, since the same generator
           // supplies the data.
           msg = myHandler.Transform(6, responseXML);
       } catch (IOException e) {
           // Errors replace the page text, and the reply is still sent.
           msg = "Error,logout result xsl file not found.";
       } catch (ParserConfigurationException pce) {
           msg = "Error, cannot configure document parser - " + pce.toString();
       }

       g.append( msg );
       return g;
    }

    /**
     * @param request
     * @return Reply
     */
    public Reply get( Request request ) throws ProtocolException
    {
        try {
            Reply reply = createDefaultReply(request, 200);
            String browserName = request.getUserAgent();
            boolean bPDA = false;
            //look for keywords in PDA identificatiion
            if (browserName.indexOf("PalmSource") >= 0 || browserName.indexOf("PPC") >= 0 || browserName.indexOf("PDA") >= 0)
                bPDA = true;

            // The query string is parsed as form data. Decoding or read failures are thrown as
            // HTTP 400 errors instead of being rendered.
            String query = request.getQueryString();
            InputStream in = new ByteArrayInputStream(query.getBytes());
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();

            String encodedID = data.getValue("session");
            // The session parameter arrives encoded and must be decoded before the manager lookup.
            String ID = SessionID.Decode(encodedID);
            ClientSessionManager manager = OTPServer.GetServer().GetWebClientManager();
            m_session = manager.GetSession(ID);
            if (m_session != null)
            {
                // The session is removed only when it exists; an unknown or already removed ID
                // just gets the same page.
                manager.RemoveSession(ID);
                reply.setStream(generateReply(true, bPDA));
            }
            else
                reply.setStream(generateReply(false, bPDA));

            reply.setNoCache();
            return reply;
        } catch ( URLDecoderException e ) {
            Reply error = request.makeReply(400);
            error.setContent("Invalid request:unable to decode form data.");
            throw new HTTPException(error);
        } catch ( IOException e ) {
            Reply error = request.makeReply(400);
            error.setContent("Invalid request: unable to read form data.");
            throw new HTTPException(error);
        } catch (Exception e){
            // Any other failure produces a 500 page showing the exception text.
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g =
                    new HtmlGenerator( OTPServer.GetServer().fAppName + " Error" );
            g.emitBODYTag(false);
            g.append( e.toString() );
            reply.setStream(g);

            reply.setNoCache();
            return reply;
        }
    }

    /**
     * Posting does not log out; replies with the logged out page
     * @param request
     * @param data The data sent in the Form
     * @return Reply
     */
    public Reply handle(Request request, URLDecoder data)
    {
        // A POST ends no session and replies with the logged-out page.
        Reply reply = createDefaultReply(request, 200);
        reply.setStream(generateReply(false, false));
        reply.setNoCache();
        return reply;
    }
}
