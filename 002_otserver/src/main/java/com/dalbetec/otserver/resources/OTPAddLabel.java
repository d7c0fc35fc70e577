/*
 * Serves the add-label page as a Jigsaw form frame. A GET renders the newlabel.html template. A
 * POST validates the submitted label name and asks the OTPServer singleton to store it with the
 * posted color. Both paths build their page through generateForm(errmsg, msg), which fills the
 * template's error and update tokens, so most POST outcomes redisplay the same form with a
 * different message; only the busy case returns the busy page instead.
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

public class OTPAddLabel extends PostableFrame {
 
    /**
     * Index returned by AttributeRegistry for the editable "name" attribute registered in the
     * static block; it stays -1 until that block runs.
     */
    protected static int ATTR_NAME = -1;
 
    static {
        Class cls = null;
        Attribute attribute = null;
        try {
            // The class object is looked up by name so it can be handed to AttributeRegistry; if
            // the lookup fails, the whole process exits.
            cls = Class.forName("com.dalbetec.otserver.resources.OTPAddLabel");
        } catch (Exception ex) { 
            ex.printStackTrace(); 
            System.exit(1); 
        }                                
        attribute = new StringAttribute("name", null, Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
    }

    protected HtmlGenerator generateForm(String errmsg, String msg) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Add Label");
        g.emitBODYTag(false);
        try { 
            File inf = new File(getServer().getRootDirectory(), 
                                "WWW/Dalbetec/newlabel.html");
            // If the template cannot be read, control jumps to the empty catch below, and the
            // reply is a page holding only the body tag.
            String template = OTPUtils.StringFromFile(inf);
            template = OTPUtils.ReplaceToken(template, "|[errormessage]|", errmsg);
            template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);
            g.append(template);
        } catch (IOException ex) { }
        return g;
    }
    
    protected final HtmlGenerator generateForm() {
        // Checks run in order: an unregistered server gets the registration page, a registered but
        // busy one gets the busy page, and only otherwise is the plain form shown.
        if (OTPServer.GetServer().ServerRegistered()) {
            if (OTPServer.GetServer().IsBusy()) 
                return OTPUtils.GenerateBusyReply(this.getServer(), false);
            else return generateForm(null, null);
        } else 
            return OTPUtils.GetRegistrationPage(getServer(), true);
    }
    
    protected HtmlGenerator generateReply (String msg) {
        return this.generateForm(null, msg);
    }

    public Reply get(Request request) {
        Reply reply = createDefaultReply(request, 200);
        try {
            reply.setStream(generateForm());
        } catch (Exception ex) {
            // Any exception while building the page is shown as its toString under an "<app name>
            // Error" title instead of failing the request.
            HtmlGenerator g = new HtmlGenerator
                (OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append(ex.toString());
            reply.setStream(g);
        }
        reply.setNoCache();
        return reply;
    }

    public Reply handle(Request request, URLDecoder data) {
        String labelname = data.getValue("labelname").trim();        
        String color = data.getValue("colorvalue");
        Reply reply = createDefaultReply(request, 200);
        
        // "None" is refused in any letter case, so "none" or "NONE" also gets the error message
        // and is not stored.
        if (labelname.equalsIgnoreCase("None"))
            reply.setStream(generateForm(labelname + 
                " is used to denote no label selected by default, so it was not added.", ""));
        else if (labelname.length() > 0) {
            // AddLabel result: 0 means stored, 1 means the server is busy, and any other value is
            // reported as an existing label.
            int nRet = OTPServer.GetServer().AddLabel(labelname, color);
            if (nRet == 0)
                reply.setStream
                (generateReply("Label added, click Show Labels at left to view all labels."));
            else if (nRet == 1)
                reply.setStream
                (OTPUtils.GenerateBusyReply(this.getServer(), false));               
            else
                reply.setStream(generateForm
                    ("Label already exists in db, so it was not added.", ""));
        } else
            reply.setStream(generateForm("You must enter a name for this label.", ""));
        // Every reply is marked not cacheable, so the browser fetches the form again on each
        // visit.
        reply.setNoCache();
        return reply;
    }

}
