/*
 * Serves the page for adding a category. A GET shows a form built from an HTML template. A POST
 * reads the submitted name, refuses reserved or empty names, and otherwise asks the server to
 * store it. Every reply reuses the same template with an error or status message filled in, and is
 * marked not cacheable. The form itself appears only when the server is registered, Contacts is
 * active and the server is not busy; otherwise a registration, unauthorized or busy page is
 * returned.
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

public class OTPAddCategory extends PostableFrame {

    protected static int ATTR_NAME = -1;
    protected String categoryname;

    static {
	Class c = null;
	Attribute a = null;
	try {
	    // If this class cannot be loaded, the whole JVM exits, because the attribute could not be
	    // registered.
	    c = Class.forName("com.dalbetec.otserver.resources.OTPAddCategory");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}
	// Registers an editable "name" attribute for this resource class and keeps the returned index
	// in ATTR_NAME.
	a = new StringAttribute("name", null, Attribute.EDITABLE);
	ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }
    
    protected HtmlGenerator generateForm(String errmsg, String updatemsg) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Add Category");
        g.emitBODYTag(false);
        	    
        try {	    
            // The template is read from under the server root, and its two |[...]| tokens receive
            // the error and status text. If the file cannot be read, the page holds only the title
            // and body tag.
            File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/newcategory.html");
            String template = OTPUtils.StringFromFile(inf);
            template = OTPUtils.ReplaceToken(template, "|[errormessage]|", errmsg);
            template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", updatemsg);
            g.append(template);
        } catch (IOException e) {
            ;
        }
        return g;
    }
    
    protected final HtmlGenerator generateForm() {
        
        // The checks run in this order, so an unregistered server always gets the registration
        // page, even while busy.
        if (OTPServer.GetServer().ServerRegistered()) {
            if (OTPServer.GetServer().ContactsActive()) { 

                if (OTPServer.GetServer().IsBusy()) {

                    return OTPUtils.GenerateBusyReply(getServer(), false);                    
                }

                return generateForm(null, null);
            }
            
            return OTPUtils.GetUnathorizedPage(getServer(), OTPServer.GetServer().fAppName + " Contacts", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Contacts.");	    
        }

        return OTPUtils.GetRegistrationPage(getServer(), true);
    }
    
    protected HtmlGenerator generateReply(String msg) {
        return generateForm(null, msg);
    }
    
    public Reply get(Request request) {

	Reply reply = createDefaultReply(request, 200);
	try {
	    // Any exception while building the page is shown as its text on an error page, still with
	    // status 200.
	    reply.setStream(generateForm());
	} catch (Exception e) {
	    HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	    g.emitBODYTag(false);
	    g.append(e.toString());
	    reply.setStream(g);
	}
	reply.setNoCache();
	return reply;
	
    }
    
    public Reply handle(Request request, URLDecoder data) {
        
	categoryname = data.getValue("name").trim();
	Reply reply = createDefaultReply(request, 200);
	
	// "None" in any letter case is reserved. The name is trimmed first, so " none " is refused as
	// well.
	if (categoryname.equalsIgnoreCase("None")) {
	    
	    reply.setStream(generateForm("None is used to denote no category selected by default, so it was not added.", ""));
	    
	} else if (categoryname.length() > 0) {	

	    // A return of 0 means the category was added and 1 means the server is busy; any other
	    // value is treated as an existing category.
	    int nRet = OTPServer.GetServer().AddCategory(categoryname);
	    	
	    if (nRet == 0) {
	    	
    		reply.setStream(generateReply("Category added, click Show Categories at left to view all categories."));
	    	
	    } else if (nRet == 1) {
	    	
    		reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
	    	
	    } else {

	    	reply.setStream(generateForm("Category already exists in db, so it was not added.", ""));
	    }
        	
	} else {
	    reply.setStream(generateForm("You must enter a name for this category.", ""));
	}

	reply.setNoCache();
	return reply;
    }
    
}
