/*
 * Shows a web-client user a password-change form and applies the change when the form is posted. A
 * GET decodes the session token from the query string and looks up the ClientSession. If the
 * session is found, it renders setpass.html with the token embedded; if not, it renders the
 * session-expired page. The POST path receives the decoded form and compares the submitted current
 * password with the stored one. On a match it stores the new password, commits the user and
 * notifies the server, then shows a done or fail template. Any exception in either path becomes a
 * 500 page showing the exception text.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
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

public class OTPClientSetPassword extends PostableFrame
{
    /**
     * Index that AttributeRegistry returns for the "name" attribute; it stays -1 until the static
     * block below has run.
     */
    protected static int ATTR_NAME = -1;

    /**
     * Runs once at class load and registers an editable "name" string attribute for this frame
     * class. If the class cannot be resolved by name, the stack trace is printed and the JVM exits
     * with status 1, so registration never runs with a null class.
     */
    static
    {
        Class<?> c = null;
        Attribute a = null;
        try {
            c = Class.forName("com.dalbetec.otserver.resources.OTPClientSetPassword");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        a = new StringAttribute("name",null,Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * Session of the page being rendered. get assigns it under the instance lock just before
     * calling generateForm, which reads it to embed the token.
     */
    protected ClientSession m_session = null;

    /**
     * Loads setpass.html from the server root and puts the encoded session ID in place of the
     * |[sessionid]| token, so the posted form carries the session back. A read failure leaves a
     * short error text in the page instead of failing the request.
     */
    protected final HtmlGenerator generateForm()
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Set Password");
        g.emitBODYTag(false);
        try
        {
            File inf = new File(getServer().getRootDirectory(),"WWW/otweb/setpass.html");
            String template = OTPUtils.StringFromFile(inf);
            // The encoded form is used because both get and handle run SessionID.Decode on the
            // value they receive.
            template = OTPUtils.ReplaceToken(template, "|[sessionid]|", m_session.GetEncodedIDString());
            g.append(template);
        }
        catch(IOException e)
        {
            g.append("Error, setpass.html file not found");
        }
        return g;
    }

    public OTPClientSetPassword()
    {
    }

    /**
     * Expects a query such as session=<encoded id>. A missing query makes getBytes throw, and that
     * lands in the generic catch as a 500.
     */
    public Reply get(Request request)
    {
        try
        {
            Reply reply = createDefaultReply(request, 200);
            String query = request.getQueryString();
            InputStream in = new ByteArrayInputStream(query.getBytes());
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();
            String encodedID = data.getValue("session");
            String ID = SessionID.Decode(encodedID);
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if (curSession != null)
            {
                curSession.KeepActive();
                // Assigning m_session and generating in one synchronized block stops another
                // request on this shared frame instance from replacing the session between the
                // write and generateForm's read.
                synchronized (this)
                {
                    m_session = curSession;
                    reply.setStream(generateForm());
                }
            }
            else
            {
                // An unknown or expired session still returns status 200, with the expired-session
                // page as the body.
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);
            }
            reply.setNoCache();
            return reply;
        }
        catch (Exception e)
        {
            // Any failure discards the 200 reply and answers 500, with the exception's toString as
            // the body.
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append(e.toString());
            reply.setStream(g);
            reply.setNoCache();
            return reply;
        }
    }

    /**
     * Called for a posted form with the fields currpass, newpass and session already decoded.
     */
    public Reply handle(Request request, URLDecoder data)
    {
        try
        {
            Reply reply = createDefaultReply(request, 200);
            String curpass = data.getValue("currpass");
            String newpass = data.getValue("newpass");
            String session = data.getValue("session");
            String ID = SessionID.Decode(session);
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if (curSession != null)
            {
                // A session whose username no longer resolves to a user produces a 500 page rather
                // than the fail template.
                OTPUser user = OTPServer.GetServer().GetUser(curSession.GetUsername());
                if (user != null)
                {
                    HtmlGenerator g = new HtmlGenerator("OTP Web Client");
                    g.emitBODYTag(false);
                    // compareTo returning 0 means exact, case-sensitive equality. A null currpass
                    // makes compareTo throw, which the catch turns into a 500.
                    if(user.GetPassword().compareTo(curpass) == 0)
                    {
                        // Sets the password, then calls Revised and CommitToDB before
                        // NamesChanged. The done page is read only after all of these return, so
                        // an exception from the commit yields a 500 instead of a false success.
                        user.SetPassword(newpass);
                        user.Revised();
                        user.CommitToDB();
                        OTPServer.GetServer().NamesChanged();

                        File inf = new File(getServer().getRootDirectory(),"WWW/otweb/setpassdone.html");
                        String template = OTPUtils.StringFromFile(inf);
                        g.append(template);
                    }
                    else
                    {
                        // On a mismatch the user is left untouched. An IOException while reading
                        // either template goes to the catch and becomes a 500.
                        File inf = new File(getServer().getRootDirectory(),"WWW/otweb/setpassfail.html");
                        String template = OTPUtils.StringFromFile(inf);
                        g.append(template);
                    }
                    reply.setStream(g);
                }
                else
                {
                    // Replaces the 200 reply created above, so this branch answers with status
                    // 500.
                    reply = createDefaultReply(request, 500);
                    HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                    g.emitBODYTag(false);
                    g.append("Error: User does not exist on server!");
                    reply.setStream(g);
                }
            }
            else
            {
                // As in get, an expired session is reported with status 200.
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);
            }
            reply.setNoCache();
            return reply;
        }
        catch (Exception e)
        {
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append(e.toString());
            reply.setStream(g);
            reply.setNoCache();
            return reply;
        }
    }
}
