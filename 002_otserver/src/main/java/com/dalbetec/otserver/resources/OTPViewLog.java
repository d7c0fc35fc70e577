/*
 * Serves the admin log-viewing page. The server's logger is synced first, then a static template
 * from the server root is returned without any token substitution. generateForm() applies the
 * registration and busy checks before the page is built. GET returns that page, while POST returns
 * an empty page titled "No Reply". Both use status 200 with caching disabled.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * Generate the Admin side screen that allows viewing of the Log
 */

public class OTPViewLog extends PostableFrame {

    // Attribute to receive username
    protected static int ATTR_NAME = -1;

    protected String username;

    static {
        // Class-load registration of a string attribute, whose index is kept in ATTR_NAME. If the
        // class lookup fails, the process exits with status 1.
        Class cl = null;
        Attribute attr = null;
        try {
            cl = Class.forName("com.dalbetec.otserver.resources.OTPViewLog");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        attr = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(cl, attr);
    }


    /**
     * msg is not read. The sync runs before the template read and happens even when that read
     * fails. A read failure is printed, and the page comes back with only its header and body tag.
     */
    protected HtmlGenerator generateForm(String msg) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Server Log");
        g.emitBODYTag(false);

        OTPServer.GetServer().GetLogger().sync(); // flush to file

        try {
            File inf = new File(getServer().getRootDirectory(),
                                "WWW/Dalbetec/OTPViewLog.html");
            String template = OTPUtils.StringFromFile(inf);

            g.append(template);
        } catch (IOException ioe) {
            System.out.println("Failure in generateForm " + ioe);
        }
        return g;
    }

    /**
     * Registration is checked before busy state. Only a registered, idle server gets the log page.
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
     * Produces a page that has a title and no body content; msg is not read.
     */
    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("No Reply");
        return g;
    }

    protected final HtmlGenerator generateReply() {
        return (generateReply(null));
    }

    // GET is like POST, except that the returned page is identical to
    // the one on which the form itself is (and so it has a form).

    public Reply get(Request request) {
        // Any exception while building the page becomes an error page showing its toString.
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

    public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, 200);
        reply.setStream(generateReply());
        reply.setNoCache();
        return reply;
    }
}
