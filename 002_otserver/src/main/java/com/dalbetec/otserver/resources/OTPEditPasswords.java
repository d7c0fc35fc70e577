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
 * A frame which shows the server password and login settings page.
 */
public class OTPEditPasswords extends PostableFrame {
    /**
     * id of the name attribute
     */
    protected static int ATTR_NAME = -1;
    protected String username;
    protected String permname;
    protected String userType;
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
	    attributeClass = Class.forName("com.dalbetec.otserver.resources.OTPEditPasswords");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}
	// Now register the name attribute.
	attribute = new StringAttribute("name", null, 2);
	ATTR_NAME = AttributeRegistry.registerAttribute(attributeClass, attribute);
    }
    
    /**
     * Generate the form to change the server password settings.
     * 
     * @return An instance of <code>HtmlGenerator</code> that represents the
     *         new form.
     */
    protected HtmlGenerator generateForm(String msg) {
	// Fills otpasswords.html with the app name, the current admin password and the login-required
	// box. An IOException leaves the page without the template.
	OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Passwords");
	g.emitBODYTag(false);
	try {
	    // Get the HTML template
	    File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/otpasswords.html");
	    String template = OTPUtils.StringFromFile(inf);
	    // Replace the tokens
	    template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
	    template = OTPUtils.ReplaceToken(template, "|[serveradminpw]|", OTPUtils.EncodeForHTML(OTPServer.GetServer().GetServerAdminPassword()));
	    template = OTPUtils.SetHTMLCB(template, "|[loginreqcb]|", OTPServer.GetServer().GetServerIsLoginRequired());
	    template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);
	    g.append(template);
	} catch (IOException e) {
	}
	return g;
    }

    /**
     * Generate the form to change the server password settings.
     * 
     * @return An instance of <code>HtmlGenerator</code> that represents the
     *         new form.
     */
    protected final HtmlGenerator generateForm() {
	if (OTPServer.GetServer().ServerRegistered()) {
	    if (OTPServer.GetServer().IsBusy())
		return OTPUtils.GenerateBusyReply(getServer(), false);
	    // A single space fills the message slot when there is nothing to report.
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
	return generateReply(null);
    }

    /**
     * Takes a GET request on the resource.
     * <p>
     * This method simply returns a form that allows to change the server
     * password and login requirement.
     * 
     * @param request The request being handled.
     * @return A non-null <strong>Reply</strong> instance.
     */
    public Reply get(Request request) {
	// Creates the default reply:
	Reply reply = createDefaultReply(request, 200);
	try {
	    // Set the corresponding HTML form
	    reply.setStream(generateForm());
	} catch (Exception e) {
	    HtmlGenerator g = new HtmlGenerator("" + OTPServer.GetServer().fAppName + " Error");
	    g.append(e.toString());
	    reply.setStream(g);
	}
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
	// A blank admin password is rejected before anything is stored. The password is stored first,
	// and then the login requirement is changed only if the box state differs. A failure in either
	// step clears bOK, but the other step still runs.
	String serverPassword = data.getValue("server_admin_pw");
	String loginreqcb = data.getValue("loginreqcb");
	Reply reply = createDefaultReply(request, 200);
	boolean bOK = true;
	// Make sure server password not blank
	if (serverPassword.length() > 0) {
	    if (OTPServer.GetServer().StoreJigsawPasswords(serverPassword)) {
		// Notification mail goes out only when email updates are enabled. A mail failure is logged
		// and shown as a server message but leaves bOK unchanged.
		if (OTPServer.GetServer().GetDBAccess().GetSendEmailUpdates()) {
		    try {
			OTPServer.GetServer().GetMailer().SendEMail(
				OTPServer.GetServer().GetDBAccess().GetSMTPEmail(),
				OTPServer.GetServer().GetDBAccess().GetSendToEmail(),
				OTPServer.GetServer().fAppName + " Admin Notification",
				"Your " + OTPServer.GetServer().fAppName + 
					" Server password has been changed by " + request.getClient().getInetAddress().getHostAddress() + ".",
				false);
		    } catch (Exception e) {
			OTPUtils.Log("Error sending email update: " + e.getMessage(), 12);
			OTPServer.GetServer().SetMsg("Error sending email update: " + e.getMessage());
		    }
		}
	    } else {
		bOK = false;
	    }
	    //
	    // See if the state of the login requirement has changed
	    //
	    boolean bLoginReq = OTPServer.GetServer().GetServerIsLoginRequired();
	    // An unticked checkbox is not posted, so null means login is not required.
	    boolean bNewLoginReq = (loginreqcb != null);
	    if (bLoginReq != bNewLoginReq) {
		if (SetServerIsLoginRequired(bNewLoginReq)) {
		    if (OTPServer.GetServer().GetDBAccess().GetSendEmailUpdates()) {
			try {
			    OTPServer.GetServer().GetMailer().SendEMail(
				    OTPServer.GetServer().GetDBAccess().GetSMTPEmail(),
				    OTPServer.GetServer().GetDBAccess().GetSendToEmail(),
				    OTPServer.GetServer().fAppName + " Admin Notification",
				    "Your " + OTPServer.GetServer().fAppName + 
					    " Server login requirement has been changed by " + request.getClient().getInetAddress() + ".",
					    false);
			} catch (Exception e) {
			    OTPUtils.Log("Error sending email update: " + e.getMessage(), 12);
			    OTPServer.GetServer().SetMsg("Error sending email update: " + e.getMessage());
			}
		    }
		} else
		    bOK = false;
	    }
	    if (bOK)
		reply.setStream(generateReply("Server Login and Password updated."));
	    else
		reply.setStream(generateReply(
			"Errors occured while updating server password. Please check server log for details."));
	} else
	    reply.setStream(generateReply(
		    "You may not leave the Server Admin password blank.  Please enter a password."));
	reply.setNoCache();
	return reply;
    }
    
    public boolean ChangeJigsawPasswords(String serverAdmin) {
	return OTPServer.GetServer().StoreJigsawPasswords(serverAdmin);
    }
    
    /**
     * Returns false when the server could not store the setting, which handle() reports as an
     * error.
     */
    public boolean SetServerIsLoginRequired(boolean On) {
	return OTPServer.GetServer().StoreServerIsLoginRequired(On);
    }
}
