package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.threads.OTPNameChanger;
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

/**
 * A frame which shows the edit name page.
 */
public class OTPEditName extends PostableFrame {
    /**
     * id of the name attribute
     */
    protected static int ATTR_NAME = -1;
    /**
     * The name of the user being edited
     */
    protected String username;
    /**
     * The name of the user type being edited
     */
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
	    attributeClass = Class.forName("com.dalbetec.otserver.resources.OTPEditName");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}
	// Now register the name attribute.
	attribute = new StringAttribute("name", null, 2);
	// Registers the "name" string attribute for this frame class and keeps the returned index in
	// ATTR_NAME.
	ATTR_NAME = AttributeRegistry.registerAttribute(attributeClass, attribute);
    }
    
    /**
     * Generate the form to change the user of the resource.
     * 
     * @return An instance of <code>HtmlGenerator</code> that represents the
     *         new form.
     */
    protected HtmlGenerator generateForm(String msg) {
	// Builds the page for the user held in username from the editname.html template. If a template
	// cannot be read, the IOException is ignored and whatever was built so far is returned.
	OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Name");
	g.emitBODYTag(false);
	try {
	    OTPUser otpUser = OTPServer.GetServer().GetUser(username);
	    if (otpUser != null) {
		// Get the HTML template
		File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/editname.html");
		String template = OTPUtils.StringFromFile(inf);
		// Replace the name
		template = OTPUtils.ReplaceToken(template, "|[name]|", OTPUtils.EncodeForHTML(username));
		// The original name is filled in as well. handle() treats the posted "orgname" as the user
		// being renamed, even when the name field was edited.
		template = OTPUtils.ReplaceToken(template, "|[orgname]|", OTPUtils.EncodeForHTML(username));
		String mailAddress = otpUser.GetMailAddress();
		String info = otpUser.GetNotes();
		// userType is kept on the frame so the type menu below can preselect it.
		userType = otpUser.GetUserType();
		// Replace the mail address
		template = OTPUtils.ReplaceToken(template, "|[mailaddress]|", OTPUtils.EncodeForHTML(mailAddress));
		// Replace the info
		template = OTPUtils.ReplaceToken(template, "|[info]|", OTPUtils.EncodeForHTML(info));
		// Replace the web state
		if (OTPServer.GetServer().WebViewerActive())
		    template = OTPUtils.SetHTMLCB(template, "|[webscbscb]|", otpUser.ExportEvents());
		else
		    template = OTPUtils.SetHTMLCBInactive(template, "|[webscbscb]|");
		// The notify box is offered only when the user has a mail address and the mailer is
		// initialized. Otherwise it is rendered inactive.
		if (mailAddress.length() > 0 && OTPServer.GetServer().GetMailer().Initialized())
		    template = OTPUtils.SetHTMLCB(template, "|[bccmecb]|", otpUser.BCCMe());
		else
		    template = OTPUtils.SetHTMLCBInactive(template, "|[bccmecb]|");
		// Replace password
		if (otpUser.GetUserType().equals("Person"))
		    template = OTPUtils.ReplaceToken(template, "|[password]|", 
			    OTPUtils.EncodeForHTML(otpUser.GetPassword()));
		else {
		    // Users that are not Person types get an empty, disabled password field.
		    template = OTPUtils.ReplaceToken(template, "|[password]|", "");
		    template = OTPUtils.ReplaceToken(template, "|[passworddisabled]|", "disabled");
		}
		// Email address enabled flag
		template = OTPUtils.ReplaceToken(template, "|[emailactive]|", Boolean.toString(OTPServer.GetServer().GetMailer().Initialized()));
		//
		// Set the user type menu
		//
		File menufile = new File(getServer().getRootDirectory(), "WWW/Dalbetec/nametypemenu.html");
		String nametypemenu = OTPUtils.StringFromFile(menufile);
		nametypemenu = OTPUtils.GetHTMLMenu(nametypemenu, userType);
		template = OTPUtils.ReplaceToken(template, "|[nametypemenu]|", nametypemenu);
		//
		// Set the group list
		//
		String groupName = "";
		// A user in no group passes an empty group name to the groups menu.
		if (otpUser.InGroup())
		    groupName = otpUser.GetGroupName();
		String groupslist = OTPServer.GetServer().GetGroupsMenu(groupName, false, false);
		template = OTPUtils.ReplaceToken(template, "|[groups]|", groupslist);
		template = OTPUtils.ReplaceToken(template, "|[msg]|", msg);
		template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
		g.append(template);
	    } else {
		// There is no user under this name, as after a rename. The page asks for a list refresh
		// instead of showing the form.
		g.append("The selected user name has been changed.", "&nbsp;Please close this window and press the Update button on the Names List window before attempting to edit this name again.");
	    }
	} catch (IOException e) {
	}
	return g;
    }

    /**
     * Generate the form to change the user of the resource.
     * 
     * @return An instance of <code>HtmlGenerator</code> that represents the
     *         new form.
     */
    protected final HtmlGenerator generateForm() {
	// Unregistered servers get the registration popup and busy servers get the busy page. Only
	// otherwise is the edit form built, with no message.
	if (OTPServer.GetServer().ServerRegistered()) {
	    if (OTPServer.GetServer().IsBusy())
		return OTPUtils.GenerateBusyReply(getServer(), false);
	    return generateForm(null);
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
     * This method simply returns a form that allows to change the user name
     * of the underlying resource.
     * 
     * @param request The request being handled.
     * @return A non-null <strong>Reply</strong> instance.
     */
    public synchronized Reply get(Request request) {
	// Creates the default reply:
	Reply reply = createDefaultReply(request, 200);
	// username and userType live in fields shared by all requests, which is why get and handle are
	// synchronized. Only the last "name" pair is used. A null query, or an odd token count such as
	// "name=" with no value, throws here. The catch then shows the exception text as an error
	// page.
	try {
	    // Get the query string parsed
	    String qString = request.getQueryString();
	    StringTokenizer st = new StringTokenizer(qString, "=&");
	    String name = "";
	    while (st.hasMoreTokens()) {
		String tok1 = st.nextToken();
		String tok2 = st.nextToken();
		if (tok1.equals("name"))
		    name = tok2;
	    }
	    //
	    // Decode the name
	    //
	    username = OTPUtils.DecodeCharacters(name).trim();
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
    public synchronized Reply handle(Request request, URLDecoder data) {
	username = data.getValue("username").trim();
	String orgName = data.getValue("orgname").trim();
	userType = data.getValue("nametype");
	String userMail = data.getValue("email");
	String userGroup = data.getValue("group");
	String userNotes = data.getValue("notes");
	String password = data.getValue("password");
	Reply reply = createDefaultReply(request, 200);
	// Everyone and Guest are refused in any letter case. The form is redrawn for the original name
	// along with the reason.
	if (username.equalsIgnoreCase("Everyone") || username.equalsIgnoreCase("Guest")) {
	    String message = username + " is reserved for sharing privileges purposes, so this name was not changed.";
	    username = orgName;
	    reply.setStream(generateForm(message));
	} else {
	    // Collapses runs of spaces, so " Ann   Lee " becomes "Ann Lee".
	    String[] names = username.split(" ");
	    StringBuffer newName = new StringBuffer();
	    for (int i = 0; i < names.length; i++) {
		if (names[i].length() > 0) {
		    newName.append(names[i].trim());
		    newName.append(" ");
		}
	    }
	    username = newName.toString().trim();
	    String serverName = OTPServer.GetServer().GetServerName();
	    // editName holds the new name and is used only when the change completes at once (nRet 1).
	    OTPName editName = new OTPName(username, serverName);
	    //
	    // Get Export Calendar Events to Web Check Box status
	    //
	    String webscbscb = data.getValue("webscbscb");
	    // Checkboxes are posted only when ticked, so presence means true.
	    boolean exportevents = webscbscb != null;
	    //
	    // Get notify on change check box status
	    //
	    String bccmecb = data.getValue("bccmecb");
	    boolean bccme = bccmecb != null;
	    String msg = "Name updated";
	    // A name that is empty after collapsing is refused, and the form reverts to the original
	    // name.
	    if (username.length() > 0) {
		//
		// Apply the change; the return code decides the reply.
		//
		int nRet = OTPServer.GetServer()
			.ChangeUserName(orgName, username, userType, userGroup, userMail, userNotes, exportevents, bccme, password);
		// Return codes: 0 means the name or group exists, 1 means changed at once, 2 means the
		// change runs on a background thread, 3 redraws the form, and anything else gets the busy
		// page.
		if (nRet == 0) {
		    msg = "You cannot change this name to " + OTPUtils.EncodeForHTML(username) + ", that name or group already exists.";
		    username = orgName;
		    reply.setStream(generateReply(msg));

		} else if (nRet == 1) {
		    // update calendar button bar page and export files
		    OTPServer.GetServer().WriteCalendarButtonBarPage();
		    OTPServer.GetServer().UpdateCalendarExportFiles(editName);
		    reply.setStream(generateReply(msg));

		} else if (nRet == 2) {
		//
		// Run the name change on a separate thread and reply with the busy page
		//
		    OTPUser currentUser = OTPServer.GetServer().GetUser(orgName);
		    // Both users are looked up before the thread starts, and the busy page is returned
		    // while OTPNameChanger runs.
		    OTPUser newUser = OTPServer.GetServer().GetUser(username);
		    // The busy page template is switched to the name-change page before it is generated.
		    OTPUtils.UpdateBusyReply("WWW/Dalbetec/namechangeprocess.html");
		    reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		    OTPNameChanger nameChanger = new OTPNameChanger(OTPServer.GetServer(), currentUser, newUser);
		    nameChanger.start();

		} else if (nRet == 3)
		    reply.setStream(generateReply());
		else
		    reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		
	    } else {
		username = orgName;
		reply.setStream(generateReply("You cannot remove the name of a resource."));
	    }
	}
	reply.setNoCache();
	return reply;
    }
}
