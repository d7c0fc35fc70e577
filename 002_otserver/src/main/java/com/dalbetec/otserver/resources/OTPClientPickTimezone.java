/*
 * Lets a web client session choose its time zone. A GET decodes the session query parameter, finds
 * the session and fills the tzdialog.html template with the zone menu, the current zone ID and the
 * encoded session ID. handle reads zoneid and session from posted form data, sets the session's
 * zone and returns the tzchanged.html page. Both paths answer an unknown session with the
 * expired-session page and any exception with a 500 page that shows the exception text.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPClientPickTimezone  extends PostableFrame
{
    /**
     * Holds the session found by the last successful get; the no-argument generateForm builds from
     * it, so get must have stored a session before that overload is called.
     */
    protected ClientSession m_session = null;

    protected static int    ATTR_NAME = -1;

    /**
     * Create the timezone selection HTML form.
     */
    protected final HtmlGenerator generateForm() {
        return generateForm(m_session);
    }

    /**
     * Reads the template from disk on every call, so changes to tzdialog.html show up without a
     * restart. The zone ID comes from the session's current time zone and is also passed to
     * GetZonesMenu.
     */
    private HtmlGenerator generateForm(ClientSession session) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Select Timezone");
        g.emitBODYTag(false);
        try
        {
            File inf = new File(this.getServer().getRootDirectory(), "WWW/otweb/tzdialog.html");
            String template = OTPUtils.StringFromFile(inf);

            String zonename = OTPUtils.GetTimezoneID(session.GetTimeZone());
            String zoneslist = OTPServer.GetServer().GetZonesMenu(zonename);

            // Tokens we need to replace
            template = OTPUtils.ReplaceToken(template, "|[zonesmenu]|", zoneslist);
            // Each bracketed marker is replaced by its value; the session ID goes in encoded, the
            // same form that get and handle decode with SessionID.Decode.
            template = OTPUtils.ReplaceToken(template, "|[curzoneid]|", zonename);
            template = OTPUtils.ReplaceToken(template, "|[sessionid]|", session.GetEncodedIDString());

            g.append(template);
        }
        catch(IOException e)
        {
            // A failed template read still yields a 200 page, holding only this message instead of
            // the dialog.
            g.append("Error, tzdialog.html file not found");
            return g;
        }
        return g;
    }

    /*--[ Methods ]------------------------------------------------------------*/

    /**
     * Registers the frame's name attribute
     */

    static { 
        Class                  clazz     = null;
        Attribute              attribute = null;

        try {
            // The two string parts join into this class's full name; if the lookup fails, the
            // trace is printed and the process exits with status 1.
            clazz = Class.forName("com.dalbetec.otserver.resources." + "OTPClientPickTimezone");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        attribute = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute); 
    }

    /**
     *  Handle a get request.
     */
    public Reply get(Request request)
    {
        try
        {
            // The reply starts with status 200; only the catch below builds a 500 reply.
            Reply reply = createDefaultReply(request, 200);

            String query = request.getQueryString();
            // Construct a input stream with the passed in parameters to put in the data filter
            InputStream in = new ByteArrayInputStream(query.getBytes());
            // Read in parameters
            URLDecoder data = new URLDecoder(in, this.getOverrideFlag());
            data.parse();

            // Unlike the PDF frame, this frame reads the session ID from the session parameter.
            String encodedID = data.getValue("session");
            String ID = SessionID.Decode(encodedID);
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if(curSession != null)
            {
                // Keep session alive
                curSession.KeepActive();
                // Stored for the no-argument generateForm; the reply itself is built from
                // curSession directly.
                m_session = curSession;
                reply.setStream(generateForm(curSession));
            }
            else
            {
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                // An unknown or expired session ID gets the shared expired-session page, still
                // with status 200.
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);
            }

            reply.setNoCache();
            return reply;
        }
        catch(Exception e)
        {
            //Generate error message
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);

            g.append(e.toString());
            reply.setStream(g);
            reply.setNoCache();
            return (reply);
        }
    }

    /**
     *  Handle a post request.
     *  @param request the request
     *  @return a reply
     */
    public Reply handle(Request request, URLDecoder data)
    {
        try
        {
            Reply       reply        = createDefaultReply(request, 200);

            // Unlike get, handle receives the form fields already decoded as data, so no query
            // parsing is needed; zoneid is read before the session is checked.
            String newZoneID = data.getValue("zoneid");

            String session = data.getValue("session");
            String ID = SessionID.Decode(session);
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if(curSession != null)
            {        
                // Grab timezone and set it
                TimeZone tz = TimeZone.getTimeZone(newZoneID);
                curSession.SetTimeZone(tz);

                HtmlGenerator g = new HtmlGenerator("OTP Web Client");
                g.emitBODYTag(false);

                // Open timezone changed page
                File inf = new File(this.getServer().getRootDirectory(), "WWW/otweb/tzchanged.html");
                // tzchanged.html is appended as is, with no token replacement; if the read fails,
                // the IOException reaches the outer catch and becomes a 500 page.
                String template = OTPUtils.StringFromFile(inf);
                g.append(template);

                reply.setStream(g);
            }
            else
            {
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);
            }

            reply.setNoCache();
            return reply;
        }
        catch(Exception e)
        {
            //Generate error message
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);

            g.append(e.toString());
            reply.setStream(g);
            reply.setNoCache();
            return (reply);
        }
    }
}
