/*
 * Lists connected users for the admin side. A per-user row template is expanded once for each
 * entry of the server's connected-user vector, and the joined rows are spliced into a table
 * template at |[nameline]|. generateForm() applies the registration and busy checks before the
 * table is built. GET returns the table, while POST returns a fixed "Name Added" page built from
 * the username field. Both replies use status 200 with caching disabled.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.OTPConnectedUser;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * Generate the Admin side screen that lists the connected users
 */

public class OTPUsersList extends PostableFrame {

    // Attribute to receive username
    protected static int ATTR_NAME = -1;

    protected String username;


    static {
        // Runs once at class load to register a string attribute and store its index in ATTR_NAME.
        // If the class lookup fails, the process exits with status 1.
        Class cl = null;
        Attribute attr = null;
        try {
            cl = Class.forName("com.dalbetec.otserver.resources.OTPUsersList");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        attr = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(cl, attr);
    }

    /**
     * Returns the concatenated rows in the order of the vector, one row per connected user. An
     * empty vector yields an empty string. An IOException is printed to standard output, and
     * whatever rows were built before it are returned.
     */
    String GetNameLines() {
        StringBuffer namelines = new StringBuffer(128);

        try {
            SimpleDateFormat theFormat = new SimpleDateFormat();
            File inf = new File(getServer().getRootDirectory(),
                                "WWW/Dalbetec/connectedname.html");
            String template = OTPUtils.StringFromFile(inf);
            Vector users = OTPServer.GetServer().GetConnectedUsers();
            Enumeration e = users.elements();
            while (e.hasMoreElements()) {
                OTPConnectedUser user = (OTPConnectedUser)e.nextElement();
                String userName = user.GetLastIdentity();
                // Each user's row starts again from the unmodified template.
                String userline = new String(template);
                // Spaces become %20 to form the link value, so "first last" becomes
                // "first%20last". Both the plain name and the link form are then HTML-encoded
                // before insertion.
                String userNameLink = OTPUtils.ReplaceToken(userName, " ", "%20");

                userline = OTPUtils.ReplaceToken(userline, "|[name]|", OTPUtils.EncodeForHTML(userName));
                userline = OTPUtils.ReplaceToken(userline, "|[namelink]|", OTPUtils.EncodeForHTML(userNameLink));
                userline = OTPUtils.ReplaceToken(userline, "|[connected]|", theFormat.format(user.GetLastConnect()).toString());
                // A user who has not yet disconnected has a null disconnect date, and the row
                // shows "N/A" instead.
                Date disconnect = user.GetLastDisconnect();
                if (disconnect != null) {
                    userline = OTPUtils.ReplaceToken(userline, "|[disconnected]|", theFormat.format(disconnect).toString());
                }
                else {
                    userline = OTPUtils.ReplaceToken(userline, "|[disconnected]|", "N/A");
                }
                userline = OTPUtils.ReplaceToken(userline, "|[ipaddress]|",
                                                 user.GetClientIP());
                // The connected state drives two tokens: the label, and the colour #00FF00 for
                // Active or #FF0000 for Inactive.
                userline = OTPUtils.ReplaceToken(userline, "|[active]|",
                                                 user.Connected() ? "Active" : "Inactive");
                userline = OTPUtils.ReplaceToken(userline, "|[color]|",
                                                 user.Connected() ? "#00FF00" : "#FF0000");
                namelines.append(userline);
            }
        } catch (IOException ioe) {
            System.out.println("Failure in GetNameLines " + ioe);
        }

        return (namelines.toString());
    }

    /**
     * The msg argument is not read here. The page is the table template with the joined rows
     * inserted. If the template read fails, the failure is printed and the page comes back holding
     * only its header and body tag.
     */
    protected HtmlGenerator generateForm(String msg) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Connected Users List");
        g.emitBODYTag(false);
        try {
            File inf = new File(getServer().getRootDirectory(),
                                "WWW/Dalbetec/userstable.html");
            String template = OTPUtils.StringFromFile(inf);
            String namelines = GetNameLines();
            template = OTPUtils.ReplaceToken(template, "|[nameline]|",
                                             namelines);
            g.append(template);
        } catch (IOException ioe) {
            System.out.println("Failure in generateForm " + ioe);
        }
        return g;
    }

    /**
     * Registration is checked first, then busy state. Only when both pass is the table built.
     */
    protected final HtmlGenerator generateForm() {
        // Registered?
        if (OTPServer.GetServer().ServerRegistered()) {
            if (OTPServer.GetServer().IsBusy()) {
                return OTPUtils.GenerateBusyReply(getServer(),
                                                  false);
            }
            return (generateForm(null));
        }
        return (OTPUtils.GetRegistrationPage(getServer(), true));
    }

    /**
     * POST reply page. username is inserted as it stands, and a non-null msg is appended after it.
     */
    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("Name Added");
        g.append("<h1>The name: ", username, " has been added!</h1>");
        if (msg != null) {
            // (if there is extra information, output it as well)
            g.append("<hr>", msg, "</hr>");
        }
        return g;
    }

    protected final HtmlGenerator generateReply() {
        return (generateReply(null));
    }

    // GET is like POST, except that the returned page is identical to
    // the one on which the form itself is (and so it has a form).

    public Reply get(Request request) {
        // Any exception while building the list is shown as an error page titled with the
        // application name, still with status 200.
        Reply reply = createDefaultReply(request, 200);
        try {
            reply.setStream(generateForm());
        } catch (Exception e) {
            // (There was an error, display it instead)
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().
                                                fAppName +
                                                " Error");
            g.append(e.toString());
            reply.setStream(g);
        }
        reply.setNoCache();
        return reply;
    }

    /**
     * POST ignores the decoded form data and always returns the "Name Added" page.
     */
    public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, 200);
        reply.setStream(generateReply());
        reply.setNoCache();
        return reply;
    }
}
