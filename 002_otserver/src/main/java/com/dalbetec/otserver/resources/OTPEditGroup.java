/*
 * Serves a page for renaming a group and editing its notes. Groups are looked up as users by name.
 * A GET takes the group name from the query string, decodes it and stores it in the username
 * field, then builds the editgroup.html form through the registration and busy checks. A POST
 * compares the edited name with the original one carried in the form and calls ChangeGroupName. It
 * then acts on the result code. Code 2 starts a background name-change thread after the busy page
 * template has been switched.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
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

/**
 * Generates HTML for the Editing Group Name Page.
 */
public class OTPEditGroup
extends PostableFrame
{

	/**
	 * The Group to edit.
	 */
	protected String username;
	protected String userType;

	/**
	 * Generate the default Form.
	 */
	protected HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator g;
		g = new OTPHtmlGenerator("Edit Group");
		g.emitBODYTag(false);
		try {
			// A null result means no user has this name. The fallback text reports this as a
			// renamed group.
			OTPUser otpUser = OTPServer.GetServer().GetUser(username);
			if (otpUser != null) {
				File inf = new File(getServer().getRootDirectory(),"WWW/Dalbetec/editgroup.html");
				String template = OTPUtils.StringFromFile(inf);
				// The name and orgname fields both receive the current name, so the POST carries
				// the original name alongside the edited one.
				template = OTPUtils.ReplaceToken(template, "|[name]|",OTPUtils.EncodeForHTML(username));
				template = OTPUtils.ReplaceToken(template, "|[orgname]|",OTPUtils.EncodeForHTML(username));
				String info = otpUser.GetNotes();
				template = OTPUtils.ReplaceToken(template, "|[groupinfo]|",OTPUtils.EncodeForHTML(info));
				template = OTPUtils.ReplaceToken(template, "|[msg]|",msg);
				template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
				g.append(template);
			} else {
				g.append("The selected group name has been changed."
						,"&nbsp;Please close this window and press the Update button on the Groups List window before attempting to edit this group again.");
			}
		} catch (IOException e){ /** ignored */ }
		return g;
	}

	/**
	 * Gets the default form, if there is a batch in process it
	 * will display a page stating there is a page processor currently
	 * running.
	 */
	protected final HtmlGenerator generateForm()
	{
		// Checks registration and then whether the server is busy. There is no contacts check
		// here.
		if (OTPServer.GetServer().ServerRegistered()) {
			if (OTPServer.GetServer().IsBusy()) {
				return OTPUtils.GenerateBusyReply(getServer(), false);
			}
			return generateForm(null);
		} 
		return OTPUtils.GetRegistrationPage(getServer(), true);
	}

	/**
	 * Generate the reply with an optional message
	 */
	protected HtmlGenerator generateReply(String msg) {
		return generateForm(msg);
	}

	/**
	 * Generate the reply with no message
	 */
	protected final HtmlGenerator generateReply()
	{
		return generateReply(null);
	}

	/**
	 * To handle of GET requests.
	 */
	public Reply get(Request request)
	{
		Reply reply = createDefaultReply(request, 200);
		try {
			String qString = request.getQueryString();
			// Only the value of the last "name" key is kept. That value is decoded and trimmed
			// once, after the loop. An odd token count or a null query string ends in the error
			// page.
			StringTokenizer st = new StringTokenizer(qString, "=&");
			while (st.hasMoreTokens()) {
				String tok1 = st.nextToken(); 
				String tok2 = st.nextToken(); 
				if (tok1.equals("name")) {
					username = tok2;
				}
			}
			username = OTPUtils.DecodeCharacters(username).trim();
			reply.setStream(generateForm());
		} catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(OTPUtils.EncodeForHTML(e.toString()));
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}

	/**
	 * Handle HTTP/POST requests.
	 */
	public Reply handle(Request request, URLDecoder data)
	{
		username = data.getValue("username").trim();
		String orgName = data.getValue("orgname").trim();
		// Unlike the two names, the notes are not trimmed.
		String userNotes = data.getValue("groupinfo");
		Reply reply = createDefaultReply(request, 200);
		// The names Everyone and Guest are reserved regardless of case, so "guest" is refused too.
		// username is reset to orgName so that the reloaded form shows the unchanged group.
		if (!username.equalsIgnoreCase("Everyone") && !username.equalsIgnoreCase("Guest")) {
			String msg = "Group updated";
			if (username.length() > 0) {
				// The empty-name check comes after the reserved-name check, so a blank name still
				// passes the first test. In the result codes, 0 means the name exists, 1 means
				// updated, 2 means a name change that needs the background thread, and 3 means a
				// reply with no message. Any other code gives the busy page.
				int nRet = OTPServer.GetServer().ChangeGroupName(orgName, username, userNotes);
				if(nRet == 0) {
					msg = "You cannot change this group to " + OTPUtils.EncodeForHTML(username) + ", that group or name already exists.";
					// The rename did not happen, so the form is rebuilt for the group under its
					// original name.
					username = orgName;
					reply.setStream(generateReply(msg));
				} else if(nRet == 1) {
					reply.setStream(generateReply(msg));
				} else if(nRet == 2) {
					OTPUser currentUser = OTPServer.GetServer().GetUser(orgName);
					OTPUser newUser = OTPServer.GetServer().GetUser(username);
					// Both users are fetched and the busy template is swapped before the reply
					// page is built. Only then is the OTPNameChanger thread started.
					OTPUtils.UpdateBusyReply("WWW/Dalbetec/namechangeprocess.html");
					reply.setStream(generateReply());
					OTPNameChanger nameChanger = new OTPNameChanger(OTPServer.GetServer(), currentUser, newUser);
					nameChanger.start();
				} else if(nRet == 3) {
					reply.setStream(generateReply());
				} else {
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(),false));
				}
			} else {
				reply.setStream(generateReply("You cannot remove the name of a group."));
			}
		} else {
			String message = username + " is reserved for sharing privileges purposes, so the group was not changed.";
			username=orgName;
			reply.setStream(generateReply(message));
		}
		reply.setNoCache();
		return reply;
	}

	/** Where the name attribute is stored */
	protected static int ATTR_NAME = -1;

	/** Static initializer */
	static {
		Class resourceClass = null;
		Attribute attribute = null;
		try {
			resourceClass =  Class
			.forName("com.dalbetec.otserver.resources.OTPEditGroup");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		//add string attribute name
		attribute = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(resourceClass, attribute);
	}
}
