/*
 * Deletes a label chosen by numeric id in a GET query and shows the labeldeleted.html
 * confirmation. get() parses the id and fetches the label. If the label exists, get() stores its
 * name for the template and asks the server to delete it. An unknown id gets an explanatory error
 * page, and a failed delete gets the busy page. The whole of get() is synchronized because the
 * name field it sets is read later by generateForm().
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPLabel;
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

public class OTPDeleteLabel extends PostableFrame {
    protected static int           ATTR_NAME       = -1;

    protected int id;
    protected String name;

    static {
        Class c = null;
        Attribute a = null;
        try {
            // Registers this class's "name" string attribute and keeps its index; if the class
            // can't be found by name, the process exits.
            c = Class.forName("com.dalbetec.otserver.resources.OTPDeleteLabel");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        a = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * Fills the label name placeholder with the escaped name field, and msg is not used. If the
     * template can't be read, the page is returned without it.
     */
    protected HtmlGenerator generateForm(String msg) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Delete Label");
        g.emitBODYTag(false);

        try {
            File inf = new File(getServer().getRootDirectory(),"WWW/Dalbetec/labeldeleted.html");
            String template = OTPUtils.StringFromFile(inf);
      
            template = OTPUtils.ReplaceToken(template,"|[labelname]|",escapeHtml(name));
            template = OTPUtils.ReplaceToken(template,"|[appname]|",OTPServer.GetServer().fAppName);

            g.append(template);

        } catch (IOException ex) {
        }
        return g;
    }

    /**
     * Registration is checked first, then the busy flag; only when both pass is the confirmation
     * rendered.
     */
    protected final HtmlGenerator generateForm() {
        if (OTPServer.GetServer().ServerRegistered()) {
            if (OTPServer.GetServer().IsBusy())
                return OTPUtils.GenerateBusyReply(getServer(),false);
            else
                return generateForm(null);
    	} else
    		return OTPUtils.GetRegistrationPage(getServer(),true);
    }

    /**
     * Passing null selects the String overload, so this skips the registration and busy checks.
     */
    protected HtmlGenerator generateReply(String msg) {
        return generateForm(null);
    }

    protected final HtmlGenerator generateReply() {
        return generateReply(null);
    }

    /**
     * Escapes &, <, >, double quote and single quote, so a&b becomes a&amp;b; null stays null.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;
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

    public synchronized Reply get(Request request) {
        Reply reply = createDefaultReply(request, 200);
        try {
        	String qString = request.getQueryString();
        	// A null labelId means the query held no id, and that leads to the not-found page
        	// without any lookup.
        	Integer labelId = null;
        	// Keys and values alternate. A non-numeric id makes Integer.valueOf throw, and that is
        	// caught as an error page.
        	StringTokenizer st = new StringTokenizer(qString,"=&");
        	while (st.hasMoreTokens()) {
        		String tok1 = st.nextToken();
        		String tok2 = st.nextToken();
        		
        		if (tok1.equals("id")) {
        			labelId = Integer.valueOf(tok2);
        		}
        	}
        	
        	OTPLabel label = (labelId == null) ? null : OTPServer.GetServer().GetLabel(labelId.intValue());
        	if (label != null) {
        		name = label.GetName();
        		
            	// The name is stored before the delete, so the confirmation can still show it
            	// after the label is gone.
            	if (OTPServer.GetServer().DeleteLabel(labelId.intValue()))
                	reply.setStream(generateReply());
                else
               reply.setStream(OTPUtils.GenerateBusyReply(getServer(),false));
            }            
            else {
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.append("The requested label was not found in the database, this may be because it has been deleted.",
                		 "&nbsp;Please close this window and press the Update button on the Label List window before attempting to edit any label again.");
                reply.setStream(g);        		
            }
                
        } catch (Exception e) {
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.append(escapeHtml(e.toString()));
            reply.setStream(g);
        }
        
        reply.setNoCache();
        return reply;
    }

    /**
     * A POST deletes nothing and only renders the confirmation from the current name field.
     */
    public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, 200);
        reply.setStream(generateReply());
        reply.setNoCache();
        return reply;
    }    
}
