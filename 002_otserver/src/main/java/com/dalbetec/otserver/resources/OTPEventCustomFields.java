package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCustomField;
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
 * A frame which shows the event custom fields page.
 */
public class OTPEventCustomFields extends PostableFrame {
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
	    attributeClass = Class.forName("com.dalbetec.otserver.resources.OTPEventCustomFields");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}
	// Now register the name attribute.
	attribute = new StringAttribute("name", null, 2);
	ATTR_NAME = AttributeRegistry.registerAttribute(attributeClass, attribute);
    }
    
    /**
     * Generate the form to change the event custom field names.
     * 
     * @return An instance of <code>HtmlGenerator</code> that represents the
     *         new form.
     */
    protected HtmlGenerator generateForm(String msg) {
	// Fills custom field slots 1 and 2 from the database. A slot with no stored field shows the
	// "Enter Name" placeholder.
	OTPHtmlGenerator g = new OTPHtmlGenerator("Custom Fields");
	g.emitBODYTag(false);
	try {
	    // Get the HTML template
	    File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/eventcustomfields.html");
	    String template = OTPUtils.StringFromFile(inf);
	    // Replace the custom field names
	    for (int i = 1; i <= 2; i++) {
		OTPCustomField otpCustomField = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(i, (short) 1);
		String nameStr = "|[customfield" + i + "]|";
		if (otpCustomField != null)
		    template = OTPUtils.ReplaceToken(template, nameStr, OTPUtils.EncodeForHTML(otpCustomField.GetName()));
		else
		    template = OTPUtils.ReplaceToken(template, nameStr, "Enter Name");
	    }
	    template = OTPUtils.ReplaceToken(template, "|[errmsg]|", msg);
	    g.append(template);
	} catch (IOException e) {
	}
	return g;
    }

    /**
     * Generate the form to change the event custom field names.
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
	// A single space fills the message slot when there is nothing to report.
	return generateReply(" ");
    }

    /**
     * Takes a GET request on the resource.
     * <p>
     * This method simply returns a form that allows to change the event
     * custom field names.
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
	boolean bOK = true;
	// Saves fields 1 and 2. A blank entry stores the "Enter Name" placeholder, so a slot is never
	// saved empty. The first failed save stops the loop and replies with the busy page, and field
	// 1 may already be saved by then.
	for (int i = 1; i <= 2; i++) {
	    String nameStr = "customfield" + i;
	    String fieldName = data.getValue(nameStr).trim();
	    if (fieldName.length() > 0) {
		if (!OTPServer.GetServer().SetCustomField(i, (short) 1, fieldName)) {
		    bOK = false;
		    reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		    break;
		}
	    } else {
		if (!OTPServer.GetServer().SetCustomField(i, (short) 1, "Enter Name")) {
		    bOK = false;
		    reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		    break;
		}
	    }
	}
	// The updated form replaces the default reply only when every save succeeded.
	if (bOK)
	    reply.setStream(generateReply("Event Custom fields updated."));
	reply.setNoCache();
	return reply;
    }
}
