/*
 * Deletes a user name given in a GET query string and shows the namedeleted.html confirmation.
 * get() reads and decodes the name, then asks the server to delete it. On success it rewrites the
 * calendar button-bar page and renders the confirmation. The name is copied into the shared
 * username field only inside a synchronized block that also renders the page, so concurrent
 * requests can't mix names. A failed delete returns the busy page.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPDeleteName extends PostableFrame {
    protected static int           ATTR_NAME       = -1;

    protected String username;

    static {
        Class c = null;
        Attribute a = null;
        try {
            // Registers this class's "name" string attribute and stores its index; the process
            // exits if the class can't be loaded.
            c = Class.forName("com.dalbetec.otserver.resources.OTPDeleteName");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        a = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * Inserts the escaped username into the template, and msg is not used. An unreadable template
     * gives a page without its content.
     */
    protected HtmlGenerator generateForm(String msg) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Delete Name");
        g.emitBODYTag(false);

        try {
            File inf = new File(getServer().getRootDirectory(),"WWW/Dalbetec/namedeleted.html");
            String template = OTPUtils.StringFromFile(inf);
      
            template = OTPUtils.ReplaceToken(template,"|[name]|",escapeHtml(username));
            template = OTPUtils.ReplaceToken(template,"|[appname]|",OTPServer.GetServer().fAppName);

            g.append(template);

        } catch (IOException ex) {
        }
        return g;
    }

    /**
     * Maps each HTML-special character to its entity, so <b> becomes &lt;b&gt;; null returns null.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    protected final HtmlGenerator generateForm() {
        if (OTPServer.GetServer().ServerRegistered()) {
            if (OTPServer.GetServer().IsBusy())
                return OTPUtils.GenerateBusyReply(getServer(),false);
            else
                return generateForm(null);
    	} else
    		return OTPUtils.GetRegistrationPage(getServer(),true);
    }

    protected HtmlGenerator generateReply(String msg) {
        return generateForm(null);
    }

    protected final HtmlGenerator generateReply() {
        return generateReply(null);
    }

    public Reply get(Request request) {
        Reply reply = createDefaultReply(request, 200);
        try {
        	String qString = request.getQueryString();
        	// Tokens alternate key and value, and a key with no value throws, which the catch
        	// reports. A local variable holds the name, so the shared field is untouched until the
        	// delete succeeds.
        	StringTokenizer st = new StringTokenizer(qString,"=&");
        	String name = null;
        	while (st.hasMoreTokens()) {
        		String tok1 = st.nextToken();
        		String tok2 = st.nextToken();
        		
        		if (tok1.equals("name")) {
        			name = tok2;
        		}
        	}
        	
        	// If no name pair was present, name is still null when it is decoded and deleted.
        	name = OTPUtils.DecodeCharacters(name);
        	
        	if (OTPServer.GetServer().DeleteUserName(name)) {
        		OTPServer.GetServer().WriteCalendarButtonBarPage();
                synchronized (this) {
                    username = name;
                    reply.setStream(generateForm());
                }
            } else
               reply.setStream(OTPUtils.GenerateBusyReply(getServer(),false));

        } catch (Exception e) {
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.append(e.toString());
            reply.setStream(g);
        }
        
        reply.setNoCache();
        return reply;
    }

    /**
     * A POST deletes nothing; it renders the confirmation from whatever username was last set.
     */
    public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, 200);
        reply.setStream(generateReply());
        reply.setNoCache();
        return reply;
    }    
}
