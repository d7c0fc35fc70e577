/*
 * Serves the page for adding a keyword. A GET shows a form built from an HTML template once the
 * server is registered and not busy. A POST reads the submitted keyword, refuses "None" and empty
 * names, and otherwise asks the server to store it. Every reply reuses the same template with an
 * error or status message filled in, and is marked not cacheable.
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

public class OTPAddKeyword extends PostableFrame {

    protected static int ATTR_NAME = -1;

    static {
	Class c = null;
	Attribute a = null;
	try {
	    // If this class cannot be loaded, the whole JVM exits, because the attribute could not be
	    // registered.
	    c = Class.forName("com.dalbetec.otserver.resources.OTPAddKeyword");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}
	a = new StringAttribute("name", null, Attribute.EDITABLE);
	ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }
    
    protected HtmlGenerator generateForm(String errmsg, String msg) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Add Keyword");
        g.emitBODYTag(false);
        	    
        try {	    
            // The template's two |[...]| tokens receive the error and status text. If the file
            // cannot be read, the page holds only the title and body tag.
            File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/newkeyword.html");
            String template = OTPUtils.StringFromFile(inf);
            template = OTPUtils.ReplaceToken(template, "|[errormessage]|", errmsg);
            template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);
            g.append(template);
        } catch (IOException e) {
            ;
        }
        return g;
    }

    protected final HtmlGenerator generateForm() {
        
        // An unregistered server gets the registration page even while busy, because this check
        // comes first.
        if (OTPServer.GetServer().ServerRegistered()) {
            
            if (OTPServer.GetServer().IsBusy()) {

                return OTPUtils.GenerateBusyReply(getServer(), false);                    
            }

            return generateForm(null, null);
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
	
	String keywordname = data.getValue("keywordname").trim();
	Reply reply = createDefaultReply(request, 200);
	
	// The value is trimmed before this test, so " NONE " is also refused.
	if (keywordname.equalsIgnoreCase("None")) {
	    
	    reply.setStream(generateForm(keywordname + " is used to denote no keyword selected by default, so it was not added.", ""));
	    
	} else if (keywordname.length() > 0) {	
	    
	    // A return of 0 means the keyword was added and 1 means the server is busy; any other
	    // value is treated as an existing keyword.
	    int nRet = OTPServer.GetServer().AddKeyword(keywordname);
	    	
	    if (nRet == 0) {
	    	
    		reply.setStream(generateReply("Keyword added, click Show Keywords at left to view all keywords."));
	    	
	    } else if (nRet == 1) {
	    	
    		reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
	    	
	    } else {

	    	reply.setStream(generateForm("Keyword already exists in db, so it was not added.", ""));
	    }
	    	
	} else {
	    reply.setStream(generateForm("You must enter a name for this keyword.", ""));
	}

	reply.setNoCache();
	return reply;
    }
    
}
