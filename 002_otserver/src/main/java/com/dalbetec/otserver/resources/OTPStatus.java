/*
 * Builds the admin status page by loading an HTML template from the server root and replacing its
 * |[token]| placeholders with live server details. The no-argument generateForm checks access
 * first: an unregistered server gets the registration page, a busy one gets the busy page, and
 * only otherwise does generateForm(server) fill the template. Both get and handle answer with this
 * same page under status 200 with caching disabled. handle first sets the server message to
 * "None". When the server is not running, the version is still shown, while host, address, port,
 * serial, backup and message all read "Unavailable".
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ServerInterface;
import org.w3c.tools.resources.StringAttribute;

/**
 * Generate the Admin side screen that shows the server status
 */

public class OTPStatus extends PostableFrame {

    // Attribute to receive username
    protected static int ATTR_NAME = -1;

    protected String username;

    static {
        // Runs once when the class loads. It registers a string attribute with the resource
        // framework and keeps the returned index in ATTR_NAME. If the class cannot be found by
        // name, the whole process exits with status 1.
        Class cl = null;
        Attribute attr = null;
        try {
            cl = Class.forName("com.dalbetec.otserver.resources.OTPStatus");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        attr = new StringAttribute("bigname", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(cl, attr);
    }

    /**
     * Reads the status template and replaces the placeholders one at a time. ReplaceToken hands
     * back a new string, so each result is assigned back to template. Both branches fill the same
     * server-detail tokens, and serverstatus and clientporthelp are filled after the branch so
     * both paths share them. If the template read or the local host lookup throws, the exception
     * is caught and the generator comes back holding only its header and body tag, with no
     * template content.
     */
    protected HtmlGenerator generateForm(ServerInterface server) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Server Status");
        g.emitBODYTag(false);
        try {
            File inf = new File(server.getRootDirectory(),
                                "WWW/Dalbetec/serverstatus.html");
            String template = OTPUtils.StringFromFile(inf);

            String statusString, helpString;
            if (OTPServer.ServerRunning()) {
                SimpleDateFormat theFormat = new SimpleDateFormat();
                // Builds a status line such as "Running.  Startup at <start time>.  Client Port is
                // open.", using the default pattern of the ICU date formatter.
                statusString = new String("Running.  Startup at " +
                                          theFormat.format(OTPServer.GetServer()
                                                           .
                                                           GetStartTime()).
                                          toString() +
                                          ".  Client Port is " +
                                          (OTPServer.GetServer().
                                           IsClientPortOpen() ?
                                           "open." : "not open."));

                // The help text stays empty while the client port is open; only a closed port
                // produces the advice to stop and restart.
                helpString =
                        new String(OTPServer.GetServer().IsClientPortOpen() ?
                                   "" :
                                   "Client Port is NOT open, please Stop server and Start it again.");

                // The host name and address are those of the machine serving this page.
                // getLocalHost can throw UnknownHostException, which skips every remaining
                // substitution in this method.
                InetAddress localAddress = InetAddress.getLocalHost();
                template = OTPUtils.ReplaceToken(template,
                                                 "|[versionnumber]|",
                                                 OTPServer.GetServer().
                                                 GetVersion());
                template = OTPUtils.ReplaceToken(template,
                                                 "|[servermachinename]|",
                                                 localAddress.getHostName());
                template = OTPUtils.ReplaceToken(template,
                                                 "|[serveripaddress]|",
                                                 localAddress.getHostAddress());
                template = OTPUtils.ReplaceToken(template,
                                                 "|[serverport]|",
                                                 String.valueOf(
                                                         OTPServer.GetServer().
                                                         GetListenPort()));
                // The serial number gets at most one suffix, and the demo notice takes precedence
                // over the annual-licence notice. For example, a demo with 12 days left becomes
                // "<serial> (Your demo will expire in 12 days. ...)" with a link to OTPRegister.
                String sSerialMsg = OTPServer.GetServer().GetSerialNumber();

                if (OTPServer.GetServer().IsDemo()) {
                    sSerialMsg += (" (Your demo will expire in " +
                                   Integer.toString(OTPServer.GetServer().
                                                    DemoDaysLeft()) +
                                   " days. <a href=\"OTPRegister\">Click here</a> to register.)");
                } else if (OTPServer.GetServer().AnnualFee()) {
                    sSerialMsg += (" (Your license will expire in " +
                                   Integer.toString(OTPServer.GetServer().
                                                    AnnualDaysLeft()) +
                                   " days. <a href=\"OTPRegister\">Click here</a> to renew.)");
                }
                template = OTPUtils.ReplaceToken(template,
                                                 "|[serialnumber]|",
                                                 sSerialMsg);

                // The backup and server messages are inserted exactly as returned, without HTML
                // encoding.
                String sBackupMsg =
                        OTPServer.GetServer().GetLastBackupMsg();
                template = OTPUtils.ReplaceToken(template,
                                                 "|[backupstatus]|",
                                                 sBackupMsg);

                String sServerMsg = OTPServer.GetServer().GetMsg();
                template = OTPUtils.ReplaceToken(template, "|[servermsg]|",
                                                 sServerMsg);
            } else {
                // Stopped branch: no help text is given, and every machine-specific token is
                // filled with the fixed word "Unavailable".
                statusString = new String("The server is not running.");
                helpString = new String("");
                template = OTPUtils.ReplaceToken(template,
                                                 "|[versionnumber]|",
                                                 OTPServer.GetServer().
                                                 GetVersion());
                template = OTPUtils.ReplaceToken(template,
                                                 "|[servermachinename]|",
                                                 "Unavailable");
                template = OTPUtils.ReplaceToken(template,
                                                 "|[serveripaddress]|",
                                                 "Unavailable");
                template = OTPUtils.ReplaceToken(template,
                                                 "|[serverport]|",
                                                 "Unavailable");
                template = OTPUtils.ReplaceToken(template,
                                                 "|[serialnumber]|",
                                                 "Unavailable");
                template = OTPUtils.ReplaceToken(template,
                                                 "|[backupstatus]|",
                                                 "Unavailable");
                template = OTPUtils.ReplaceToken(template, "|[servermsg]|",
                                                 "Unavailable");
            }
            // This runs after both branches, so the status line and help text reach the page
            // whichever branch ran.
            template = OTPUtils.ReplaceToken(template, "|[serverstatus]|",
                                             statusString);
            template = OTPUtils.ReplaceToken(template, "|[clientporthelp]|",
                                             helpString);
            g.append(template);
        } catch (UnknownHostException uhe) {
        } catch (IOException ioe) {
        }
        return g;
    }

    /**
     * Gate shared by GET and POST. Registration is checked before busy state, so an unregistered
     * server never reaches the busy check. Being final, subclasses cannot override this ordering.
     */
    protected final HtmlGenerator generateForm() {
        // Registered?
        if (OTPServer.GetServer().ServerRegistered()) {
            if (OTPServer.GetServer().IsBusy()) {
                return OTPUtils.GenerateBusyReply(getServer(),
                                                  false);
            }
            return (generateForm(getServer()));
        }
        return (OTPUtils.GetRegistrationPage(getServer(), true));
    }

    /**
     * POST renders the same gated status page as GET.
     */
    protected final HtmlGenerator generateReply() {
        return (generateForm());
    }

    // GET is like POST, except that the returned page is identical to
    // the one on which the form itself is (and so it has a form).

    public Reply get(Request request) {
        // Any exception thrown while building the page is caught, and its toString is shown in a
        // plain error page titled with the application name. The status is still 200.
        Reply reply = createDefaultReply(request, 200);
        try {
            reply.setStream(generateForm());
        } catch (Exception e) {
            // (There was an error, display it instead)
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().
                                                fAppName +
                                                " Error");
            g.emitBODYTag(false);
            g.append(e.toString());
            reply.setStream(g);
        }
        // Disabling caching makes each request rebuild the page from the current server state.
        reply.setNoCache();
        return reply;
    }

    public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, 200);
        // The server message is set to "None" before the page is built, so the servermsg token is
        // filled after this reset.
        OTPServer.GetServer().SetMsg("None");
        reply.setStream(generateReply());
        reply.setNoCache();
        return reply;
    }
}
