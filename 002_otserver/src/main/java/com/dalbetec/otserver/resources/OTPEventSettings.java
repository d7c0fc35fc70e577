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
 * A frame which shows the event settings page.
 */
public class OTPEventSettings extends PostableFrame {
    /**
     * id of the name attribute
     */
    protected static int ATTR_NAME = -1;
    protected String username;
    /*
     * Some static intialization is required.
     */
    static {
	Class attributeClass = null;
	Attribute attribute = null;
	// Try to resolve the class.
	try {
	    // If the class cannot be resolved, the JVM exits, because the attribute cannot be
	    // registered without it.
	    attributeClass = Class.forName("com.dalbetec.otserver.resources.OTPEventSettings");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}
	// Now register the name attribute.
	attribute = new StringAttribute("name", null, 2);
	ATTR_NAME = AttributeRegistry.registerAttribute(attributeClass, attribute);
    }
    
    /**
     * Generate the form to change the event settings.
     * 
     * @return An instance of <code>HtmlGenerator</code> that represents the
     *         new form.
     */
    protected HtmlGenerator generateForm(String msg) {
	// Fills eventsettings.html with the app name and the current maximum number of find results.
	// An IOException leaves the page without the template.
	OTPHtmlGenerator g = new OTPHtmlGenerator("Event Settings");
	g.emitBODYTag(false);
	try {
	    // Get the HTML template
	    File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/eventsettings.html");
	    String template = OTPUtils.StringFromFile(inf);
	    // Replace the app name
	    template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
	    // Replace the max find results
	    template = OTPUtils.ReplaceToken(template, "|[maxfind]|",
		    Integer.toString(OTPServer.GetServer().GetMaxFindResults()));
	    template = OTPUtils.ReplaceToken(template, "|[errmsg]|", msg);
	    g.append(template);
	} catch (IOException e) {
	}
	return g;
    }

    /**
     * Generate the form to change the event settings.
     * 
     * @return An instance of <code>HtmlGenerator</code> that represents the
     *         new form.
     */
    protected final HtmlGenerator generateForm() {
	if (OTPServer.GetServer().ServerRegistered()) {
	    if (OTPServer.GetServer().IsBusy())
		return OTPUtils.GenerateBusyReply(getServer(), false);
	    return generateForm(" ");
	} else {
	    // not registered yet.
	    return OTPUtils.GetRegistrationPage(getServer(), true); // popup
	}
    }

    /**
     * Generate the reply to the form.
     * 
     * @return The regenerated form.
     */
    protected HtmlGenerator generateReply(String msg) {
	return generateForm(msg);
    }

    /**
     * Generate the reply to the form.
     * 
     * @return The regenerated form.
     */
    protected final HtmlGenerator generateReply() {
	return generateReply(" ");
    }

    /**
     * Takes a GET request on the resource.
     * <p>
     * This method simply returns a form that allows to change the event
     * settings.
     * 
     * @param request The request being handled.
     * @return A non-null <strong>Reply</strong> instance.
     */
    public Reply get(Request request) {
	// Creates the default reply:
	Reply reply = createDefaultReply(request, 200);
	// Set the corresponding HTML form
	reply.setStream(generateForm());
	reply.setNoCache();
	return reply;
    }

    /**
     * Takes a POST request on the resource.
     * 
     * @param request The request being handled.
     * @param data Form data.
     * @return A non-null <strong>Reply</strong> instance.
     */
    public Reply handle(Request request, URLDecoder data) {
	Reply reply = createDefaultReply(request, 200);
	//
	// Update settings
	//
	String sMaxfind = data.getValue("maxfind");
	try {
	    boolean bOK = true;
	    // Empty or non-numeric input throws NumberFormatException and gets the same message as a
	    // value of 0 or below.
	    int nMaxFind = Integer.parseInt(sMaxfind);
	    // A value equal to the current one skips both the range check and the store. Only a
	    // changed value must be greater than 0.
	    if (nMaxFind != OTPServer.GetServer().GetMaxFindResults()) {
		if (nMaxFind > 0)
		    OTPServer.GetServer().SetMaxFindResults(nMaxFind);
		else {
		    bOK = false;
		    reply.setStream(generateReply("Max event find value must be a number greater than 0."));
		}
	    }
	    // The success message is set only when no validation message was set above.
	    if (bOK)
		reply.setStream(generateReply("Found Events Settings updated."));
	} catch (NumberFormatException nfe) {
	    reply.setStream(generateReply("Max event find value must be a number greater than 0."));
	}
	reply.setNoCache();
	return reply;
    }
}
