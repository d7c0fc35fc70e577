/*
 * Shows an edit form for one stored name and applies the edits posted back from it. A GET reads
 * the name from the query string into the username field. generateForm then checks registration
 * and busy state and fills the editname.html template from that user's record: mail address,
 * notes, checkbox states, password, name-type menu and groups menu. A POST goes through handle,
 * which tidies the new name, calls ChangeUserName and picks a reply from the returned code.
 * Depending on the code it either redraws the form with a message or starts a background
 * OTPNameChanger and shows a busy page. The username and userType fields are shared between the
 * request methods and generateForm, so handle must set username before it redraws the form.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.threads.admin.OTPNameChanger;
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

public class OTPEditName extends PostableFrame {
	
	// -- ATTRIBUTES
	
	/** The name of this user. */
	protected static int ATTR_NAME = -1;
	static {
		Class c = null;
		Attribute a = null;
		try {
			c = Class.forName("com.dalbetec.otserver.resources.OTPEditName");
		} catch (Exception ex) {
			ex.printStackTrace();
			// If the class cannot be found by name, the process exits with status 1 rather than
			// registering the attribute against a null class.
			System.exit(1);
		}
		a = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}
	
	/**
	 * Name that generateForm renders. get sets it from the query string and handle from the posted
	 * form; handle resets it to the original name when a change is refused, so the form shows the
	 * record that still exists.
	 */
	protected String username;
	protected String userType;
	
	/**
	 * Returns a short notice instead of the form when no user is stored under username, for
	 * example when the name was renamed in the meantime.
	 */
	protected HtmlGenerator generateForm(String msg){
		OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Name");
		g.emitBODYTag(false);
		try {
			OTPUser otpUser = OTPServer.GetServer().GetUser(username);
			if (otpUser != null) {
				File inf = new File(this.getServer().getRootDirectory(),
				    "WWW/Dalbetec/editname.html");
				String template = OTPUtils.StringFromFile(inf);
				template = OTPUtils.ReplaceToken(template, "|[name]|",
				    OTPUtils.EncodeForHTML(username));
				// Both tokens get the current name; orgname is posted back unchanged, so handle
				// knows which record to change even after the name field is edited.
				template = OTPUtils.ReplaceToken(template, "|[orgname]|",
				    OTPUtils.EncodeForHTML(username));
				String mailAddress = otpUser.GetMailAddress();
				String info = otpUser.GetNotes();
				// Overwrites userType from the stored record so that the name-type menu built
				// below starts from the user's actual type.
				userType = otpUser.GetUserType();
				template = OTPUtils.ReplaceToken(template, "|[mailaddress]|",
				    OTPUtils.EncodeForHTML(mailAddress));
				template = OTPUtils.ReplaceToken(template, "|[info]|",
				    OTPUtils.EncodeForHTML(info));
				template = OTPUtils.SetHTMLCB(template, "|[showinfocb]|",
				    otpUser.DisplayNotes());
				// Web server components
				if (OTPServer.GetServer().WebViewerActive()) {
					// The export-events checkbox is live only while the web viewer is active;
					// otherwise it is rendered inactive.
					template = OTPUtils.SetHTMLCB(template, "|[webscbscb]|",
					    otpUser.ExportEvents());
				} else {
					template = OTPUtils.SetHTMLCBInactive(template, "|[webscbscb]|");
				}
				// EMail components
				if (mailAddress.length() > 0 && OTPServer.GetServer().GetMailer().Initialized()) {
					template = OTPUtils.SetHTMLCB(template, "|[bccmecb]|", otpUser.BCCMe());
				} else {
					template = OTPUtils.SetHTMLCBInactive(template, "|[bccmecb]|");
				}
				
				// Password Components
				if (otpUser.GetUserType().equals("Person")) {
					// Only "Person" names get their password filled in and the field enabled;
					// every other type gets an empty value and the "disabled" attribute.
					template = OTPUtils.ReplaceToken(template, "|[password]|",
					    OTPUtils.EncodeForHTML(otpUser.GetPassword()));
					template = OTPUtils.ReplaceToken(template, "|[passworddisabled]|", "");
				} else {
					template = OTPUtils.ReplaceToken(template, "|[password]|", "");
					template = OTPUtils.ReplaceToken(template, "|[passworddisabled]|", "disabled");
				}
				template = OTPUtils.ReplaceToken(template, "|[emailactive]|",
				    Boolean.toString(OTPServer.GetServer().GetMailer().Initialized()));
				//Name type
				File menufile = new File(this.getServer().getRootDirectory(),
				    "WWW/Dalbetec/nametypemenu.html");
				String nametypemenu = OTPUtils.StringFromFile(menufile);
				nametypemenu = OTPUtils.GetHTMLMenu(nametypemenu, userType);
				template = OTPUtils.ReplaceToken(template, "|[nametypemenu]|", nametypemenu);
				// A user outside any group passes an empty group name to the groups menu.
				String groupName = "";
				if (otpUser.InGroup())
					groupName = otpUser.GetGroupName();
				String groupslist = OTPServer.GetServer().GetGroupsMenu(groupName, false, false);
				template = OTPUtils.ReplaceToken(template, "|[groups]|", groupslist);
				template = OTPUtils.ReplaceToken(template, "|[msg]|", msg);
				template = OTPUtils.ReplaceToken(template, "|[appname]|",
				    OTPServer.GetServer().fAppName);
				g.append(template);
			} else {
				g.append("The selected user name has been changed.",
								 "&nbsp;Please close this window and press the Update button on the Names List window before attempting to edit this name again.");
			}
		} catch (IOException e) {
		}
		return g;
	}
	
	/**
	 * Generate the form for a client GET request.
	 * @return The generated HtmlGenerator.
	 */
	
	protected final HtmlGenerator generateForm() {
		// Registration is checked before busy state, so an unregistered server always gets the
		// registration page.
		if (OTPServer.GetServer().ServerRegistered()) {
			if (OTPServer.GetServer().IsBusy())
				return OTPUtils.GenerateBusyReply(this.getServer(), false);
			else
				return this.generateForm(null);
		} else
			return OTPUtils.GetRegistrationPage(this.getServer(), true);
	}
	
	/**
	 * Generate a reply to a client POST request.
	 * @return The generated HtmlGenerator.
	 */
	protected HtmlGenerator generateReply(String msg) {
		return generateForm(msg);
	}
	
	/**
	 * Generate a reply to a client POST request.
	 * @return The generated HtmlGenerator.
	 */
	protected final HtmlGenerator generateReply() {
		return generateReply(null);
	}
	
	// -- PUBLIC METHODS
	
	/**
	 * The get method.
	 * @param request The Request to handle.
	 * @return A Reply.
	 */
	
	public Reply get(Request request) {
		Reply reply = this.createDefaultReply(request, Reply.OK);
		try {
			HtmlGenerator g;
			String qString = request.getQueryString();
			// Splitting on both '=' and '&' makes tokens alternate key and value; "name=Ann%20Lee"
			// gives "name" then "Ann%20Lee". If several name pairs appear, the last one wins.
			StringTokenizer st = new StringTokenizer(qString, "=&");
			while (st.hasMoreTokens()) {
				String tok1 = st.nextToken();
				String tok2 = st.nextToken();
				if (tok1.equals("name")) {
					username = tok2;
				}
			}
			// Decoded only after the loop, because the tokens are still URL-encoded.
			username = OTPUtils.DecodeCharacters(username).trim();
			g = generateForm();
			reply.setStream(g);
		} catch (Exception e) {
			// Any exception during parsing or rendering becomes an error page that shows the
			// exception text.
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}
	
	public Reply handle(Request request, URLDecoder data) {
		username = data.getValue("username").trim();
		String orgName = data.getValue("orgname").trim();
		userType = data.getValue("nametype");
		String userMail = data.getValue("email");
		String userGroup = data.getValue("group");
		String userNotes = data.getValue("notes");
		String showinfo = data.getValue("showinfocb");
		// A checkbox counts as checked when any value for it was posted and as unchecked when none
		// was.
		boolean bShowInfo = (showinfo != null);
		String password = data.getValue("password");
		Reply reply = this.createDefaultReply(request, Reply.OK);
		
		// "Everyone" and "Guest", in any letter case, are refused as new names; the original name
		// is restored and the form redrawn with a message.
		if (!username.equalsIgnoreCase("Everyone") && !username.equalsIgnoreCase("Guest")) {
			// Collapses runs of spaces. Splitting on one space yields empty strings between
			// neighbouring spaces, and those are skipped, so " Ann  Lee " becomes "Ann Lee".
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
			// Built from the tidied name and the server name; it is used only after a plain
			// rename, to refresh calendar export files.
			OTPName editName = new OTPName(username, serverName);
			
			String webscbscb = data.getValue("webscbscb");
			boolean exportevents = (webscbscb != null);
			String bccmecb = data.getValue("bccmecb");
			boolean bccme = (bccmecb != null);
			
			String msg = "Name updated";
			// A name made only of spaces is empty after tidying and is refused.
			if (username.length() > 0) {
				int nRet = OTPServer.GetServer().ChangeUserName(orgName, username, userType,
				    userGroup, userMail, userNotes, exportevents, bccme, password, bShowInfo);
				// Return codes: 0 refused because the name or group exists; 1 renamed with no
				// group effect; 2 renamed with other group names affected, handled on a thread; 3
				// nothing changed; any other value means busy.
				if (nRet == 0) { // change failed
					msg = "You cannot change this name to " + OTPUtils.EncodeForHTML(username) + ", that name or"
					    + " group already exists.";
					// Restores the original name so the redrawn form shows the unchanged record.
					username = orgName;
					reply.setStream(this.generateReply(msg));
				} else if (nRet == 1) { // name change/ no group change
					OTPServer.GetServer().WriteCalendarButtonBarPage();
					OTPServer.GetServer().UpdateCalendarExportFiles(editName);
					reply.setStream(this.generateReply(msg));
				} else if (nRet == 2) { // name change/ other group names
					
					// Both records are fetched before the thread starts.
					OTPUser currentUser = OTPServer.GetServer().GetUser(orgName);
					OTPUser newUser = OTPServer.GetServer().GetUser(username);
					
					// The busy page template is switched to the name-change template before it is
					// rendered. The reply is set before the thread starts, so the client gets the
					// progress page while OTPNameChanger runs.
					OTPUtils.UpdateBusyReply("WWW/Dalbetec/namechangeprocess.html");
					reply.setStream(OTPUtils.GenerateBusyReply(this.getServer(), false));
					OTPNameChanger nameChanger = new OTPNameChanger(OTPServer.GetServer(),
					    currentUser, newUser);
					nameChanger.start();
				} else if (nRet == 3) { // system considers no changes
					reply.setStream(this.generateReply());
				} else { // system busy
					reply.setStream(OTPUtils.GenerateBusyReply(this.getServer(), false));
				}
			} else {
				username = orgName;
				reply.setStream(this.generateReply("You cannot remove the name of a resource."));
			}
		} else {
			String message = username + " is reserved for sharing privileges purposes,"
			    + " so this name was not changed.";
			username = orgName;
			reply.setStream(this.generateForm(message));
		}
		reply.setNoCache();
		
		return reply;
	}
}
