/*
 * Serves the server admin entry page. On the first viewing it shows the setup wizard (wizard.html)
 * with the name-type menus and a clickable list of all stored names. On later views it rewrites
 * admintop.html on disk from its template and shows admin.html pointing at the page held in
 * pagename. get picks pagename from an optional "flag" query parameter; when that parameter is
 * present, get ends first viewing before the page is built. POSTs only return an empty "No Reply"
 * page, and escapeHtml and escapeJsString keep user names from breaking the generated HTML and
 * JavaScript.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class OTPAdmin extends PostableFrame {
 
    protected static int ATTR_NAME = -1;
    protected String username;
    /**
     * Page the admin frame points at, set by get before each render to "OTPStatus" or to the
     * desktop or web OTPInstallClients URL.
     */
    protected String pagename;
    
    static {
        Class cls = null;
        Attribute attribute = null;
        try {
            cls = Class.forName("com.dalbetec.otserver.resources.OTPAdmin");
        } catch (Exception ex) { 
            ex.printStackTrace(); 
            System.exit(1); 
        }                                
        // Registered under "bigname", unlike the "name" attribute used by the other form frames in
        // this package.
        attribute = new StringAttribute("bigname", null, Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
    }

    protected HtmlGenerator generateForm(ServerInterface server) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Server Admin");
        g.emitBODYTag(false);
        try { 
        if (OTPServer.GetServer().FirstViewing()) {
             File inf = new File(server.getRootDirectory(), 
                                "WWW/Dalbetec/wizard.html");
            String template = OTPUtils.StringFromFile(inf); 
            File menufile =                 
            new File(getServer().getRootDirectory(), "WWW/Dalbetec/nametypemenu.html");
            String nametypemenu = OTPUtils.StringFromFile(menufile);
            nametypemenu = OTPUtils.GetHTMLMenu(nametypemenu, "Person");                    
            template = OTPUtils.ReplaceToken(template, "|[nametypemenu]|", nametypemenu); 
            // The same filled menu goes into both the new-name and edit-name slots of the wizard.
            template = OTPUtils.ReplaceToken(template, "|[editnametype]|", nametypemenu);
            // A single space is used when no names exist, so the token is still replaced with
            // something.
            String currentnames = " ";
            try {
                StringBuffer namestrings = new StringBuffer();
                OTPUserIterator userIter = 
                    OTPServer.GetServer().GetDBAccess().GetOTPUserIterator(true, false);
                int count = 0;
                while (userIter.hasMoreElements()) {
                    OTPUser curUser = (OTPUser)userIter.nextElement();
                    ++count;
                    // The separator is written only between entries, so the list has no leading or
                    // trailing ";   ".
                    if (namestrings.length() > 0)
                            namestrings.append(";   ");
                    // Each link calls the page's editName script with the name and type as
                    // single-quoted JavaScript literals; the visible text is HTML-escaped
                    // separately, because the two contexts need different escaping.
                    namestrings.append("<a href=\"#\" onClick=\"editName('" +
                        escapeJsString(curUser.GetUserName()) + "','" + 
                        escapeJsString(curUser.GetUserType()) +
                        "')\" >" +              
                        escapeHtml(curUser.GetUserName()) + ", " + 
                        escapeHtml(curUser.GetUserType()) + 
                        "</a>");
                }
                if (namestrings.length() > 0)               
                   currentnames = namestrings.toString();      
                template = OTPUtils.ReplaceToken(template, "|[namecount]|", Integer.toString(count));                       
                userIter.close();
            } catch (Exception ex) {
                OTPUtils.Log("Error getting users " + ex.toString(), 2);
            }
            template = OTPUtils.ReplaceToken(template, "|[currentnames]|", currentnames);                       
            g.append(template);               
            } else {
                File inf = new File(server.getRootDirectory(), 
                  "WWW/Dalbetec/admintoptemplate.html");
                 String template = OTPUtils.StringFromFile(inf); 
                template = OTPUtils.ReplaceToken(template, "|[homepage]|", 
                                        OTPServer.GetServer().fHomepage);
                template = OTPUtils.ReplaceToken(template, "|[appname]|", 
                                        OTPServer.GetServer().fAppName);
                 // admintop.html is rewritten on each non-wizard view so it carries the current
                 // homepage and application name; getBytes uses the platform default charset.
                 File tmplout = new File(server.getRootDirectory(), 
                    "WWW/Dalbetec/admintop.html");                  
                FileOutputStream tmplouts = new FileOutputStream(tmplout);
                byte[] content = template.getBytes();
                tmplouts.write(content);
                tmplouts.close();
                
                inf = new File(server.getRootDirectory(), 
                                "WWW/Dalbetec/admin.html");
                template = OTPUtils.StringFromFile(inf);                                                         
                template = OTPUtils.ReplaceToken(template, "|[appname]|", 
                                        OTPServer.GetServer().fAppName);
                template = OTPUtils.ReplaceToken(template, "|[pagename]|", pagename);                                                         
                g.append(template);
            }
        } catch (UnknownHostException ex) { 
        } catch (IOException ex) { }
        return g;
    }
    
    protected final HtmlGenerator generateForm() {
        return this.generateForm(getServer());
    }

    /**
     * Replaces the five HTML-special characters with entities. A null argument becomes the text
     * "null" through String.valueOf. Example: Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
     */
    private static String escapeHtml(String s) {
        String str = String.valueOf(s);
        StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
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

    private static String escapeJsString(String s) {
        String str = String.valueOf(s);
        StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            // The c < 128 test matters because Character.isLetterOrDigit also accepts non-ASCII
            // letters, which are escaped here instead of being passed through.
            if (c < 128 && (Character.isLetterOrDigit(c) || c == ' ')) {
                sb.append(c);
            } else {
                // A char is at most 0xFFFF, so the hex string has one to four digits, and the
                // padding loop always brings it to exactly four.
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; ++j)
                    sb.append('0');
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    protected HtmlGenerator generateReply (String msg) {
        HtmlGenerator g = 
            new HtmlGenerator("No Reply");
        return g;
    }

    protected final HtmlGenerator generateReply() {
        return this.generateReply(null);
    }
    
    public Reply get(Request request) {
        Reply reply = createDefaultReply(request, 200);
        try {
             String query = request.getQueryString();
             if (query != null) { 
                // The query string is parsed with the same URLDecoder that parses POST bodies,
                // using this frame's override flag.
                InputStream in = new ByteArrayInputStream(query.getBytes());
                URLDecoder data = new URLDecoder(in, getOverrideFlag());
                data.parse();
                String flag = data.getValue("flag");
                if (flag != null) {
                    // Any flag value ends first viewing before the form is built, so this same
                    // request already gets the admin page instead of the wizard.
                    OTPServer.GetServer().FirstViewing(false);
                    if (flag.equals("skip"))
                        pagename = "OTPStatus";
                    else if (flag.equals("desktop")) {
                            pagename = "OTPInstallClients?type=desk";                            
                    } else {
                            // Any flag value other than "skip" or "desktop" selects the web client
                            // installer.
                            pagename = "OTPInstallClients?type=web";                            
                    }
                } else {
                    pagename = "OTPStatus";                                
                }
             } else {
                pagename = "OTPStatus";                              
             }
            reply.setStream(generateForm());
        } catch (Exception ex) {
            HtmlGenerator g = 
                new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append(ex.toString());
            reply.setStream(g);
        }
        reply.setNoCache();
        return reply;
    }

    /**
     * This page takes no form posts; each POST gets the empty "No Reply" page.
     */
    public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, 200);
        reply.setStream(generateReply());
        reply.setNoCache();
        return reply;
   }
}
