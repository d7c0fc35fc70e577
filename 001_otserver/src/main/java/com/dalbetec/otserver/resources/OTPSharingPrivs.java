/*
 * Serves a web form for viewing and changing the sharing privileges one user or group grants to
 * another user or group. On GET, get parses the query string into the shared name fields, and
 * generateForm fills an HTML template from the permission slip stored for that owner/accessor
 * pair. On POST, handle reads the same fields plus every checkbox, builds a new OTPPermissionSlip,
 * saves it with SetSharing and redisplays the form. generateForm reads the four name fields and
 * needs every one of them set to a non-null string first, which both entry points do before
 * rendering.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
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
 * Jigsaw frame that renders the sharing form and also accepts posts of it, so one instance handles
 * both the display and the update.
 */
public class OTPSharingPrivs extends PostableFrame
{

	/**
	 * Individual owner granting the privileges. Empty means the owner side comes from
	 * groupownername instead.
	 */
	protected String		ownername;
	/**
	 * Individual user receiving the privileges. Empty means the accessor side comes from groupname
	 * instead.
	 */
	protected String		username;
	/**
	 * Group owner, used when ownername is empty.
	 */
	protected String		groupownername;
	/**
	 * Group accessor, used when username is empty.
	 */
	protected String		groupname;
	/**
	 * Value of the "sel" query parameter, which get uses to blank one of the four names. The
	 * default "-1" blanks groupownername.
	 */
	protected String		selection		= "-1";

	/**
	 * Index returned by the attribute registry for the "name" attribute, assigned once in the
	 * static block.
	 */
	protected static int	ATTR_NAME		= -1;

	static {
		Class c = null;
		Attribute a = null;
		try {
			// The class object is needed as the key for registering attributes. If it cannot be
			// loaded the whole process exits rather than running with an unregistered resource.
			c = Class
					.forName("com.dalbetec.otserver.resources.OTPSharingPrivs");
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		a = new StringAttribute("name", null, Attribute.EDITABLE);
		OTPSharingPrivs.ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}

	/**
	 * Builds the page by token replacement on the template file: the menus first, then the group
	 * labels, then every permission checkbox, and the status message last.
	 */
	protected HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Sharing Privileges");
		g.emitBODYTag(false);
		try {
			// Template path is resolved against the server root directory, so the file must exist
			// under WWW/Dalbetec there.
			File inf = new File(getServer().getRootDirectory(),
					"WWW/Dalbetec/sharingprivs.html");
			String template = OTPUtils.StringFromFile(inf);
			// The owner and user menus are built with the same call and differ only in the fifth
			// boolean flag. The current name is passed so it shows as selected.
			template = OTPUtils.ReplaceToken(template, "|[ownersmenu]|",
					OTPServer.GetServer().GetNamesMenu(ownername, true, false,
							false, false, false, null));
			// The group label is shown only when the user exists and belongs to a group. Otherwise
			// the token is replaced with an empty string so it never reaches the page.
			OTPUser owner = OTPServer.GetServer().GetUser(ownername);
			if (owner != null && owner.InGroup()) {
				template = OTPUtils.ReplaceToken(template, "|[ownergroup]|",
						"In Group: " + owner.GetGroupName());
			} else {
				template = OTPUtils.ReplaceToken(template, "|[ownergroup]|",
						"");
			}
			// groupslist is reused for both group menus. Each call preselects a different group:
			// groupname for the accessor menu and groupownername for the owner menu.
			String groupslist = OTPServer.GetServer().GetGroupsMenu(groupname,
					false, true);
			template = OTPUtils.ReplaceToken(template, "|[groupnamesmenu]|",
					groupslist);
			groupslist = OTPServer.GetServer().GetGroupsMenu(groupownername,
					false, true);
			template = OTPUtils.ReplaceToken(template, "|[groupownersmenu]|",
					groupslist);
			template = OTPUtils.ReplaceToken(template, "|[namesmenu]|",
					OTPServer.GetServer().GetNamesMenu(username, true, false,
							false, false, true, null));
			OTPUser user = OTPServer.GetServer().GetUser(username);
			if (user != null && user.InGroup()) {
				template = OTPUtils.ReplaceToken(template, "|[usergroup]|",
						"In Group: " + user.GetGroupName());
			} else {
				template = OTPUtils.ReplaceToken(template, "|[usergroup]|", "");
			}
			// If either side has neither an individual nor a group name, there is no pair to look
			// up. Every checkbox is then made inactive instead of shown checked or unchecked.
			if ((ownername.length() == 0 && groupownername.length() == 0)
					|| (username.length() == 0 && groupname.length() == 0)) {
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[editeventscb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[editeventstimecb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[editeventsnamecb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[editeventsattendeescb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[editeventsminmaxpeoplecb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[editeventslabelcb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[editeventskeywordcb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[editeventsagendacb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[editeventslinkcb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[editeventscontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[editeventsminmaxcontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[editeventscustomcb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[deleteeventscb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[signinoutcb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[viewprivatecb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[beproxycb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[addeventscb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[viewschedulecb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[allowdoublebookcb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[nodoublebookcheckcb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[viewcontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[addcontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[editcontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[deletecontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[viewprivatecontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[allowdoublebookcontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[addalarmscb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[transfermycontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[transfercontactstomecb]|");
				template = OTPUtils.SetHTMLCBInactive(template,
						"|[makewebavailcb]|");
			} else {
				// Both names are qualified with this server's name before the lookup.
				String serverName = OTPServer.GetServer().GetServerName();
				// The individual name wins over the group name. For example, ownername "" and
				// groupownername "Sales" look up "Sales".
				String ownerName = (ownername.length() == 0) ? groupownername
						: ownername;
				String accessName = (username.length() == 0) ? groupname
						: username;
				// The stored slip for the owner/accessor pair drives every checkbox below.
				OTPPermissionSlip permSlip = OTPServer.GetServer().GetSharing(
						new OTPName(ownerName, serverName),
						new OTPName(accessName, serverName));
				// Each edit sub-permission is read from one letter of this string, and an empty
				// string means no edit rights at all. For example, "TD" checks the main edit box
				// plus the time and name boxes.
				String access = permSlip.GetEditAccessString();
				// adding events
				template = OTPUtils.SetHTMLCB(template, "|[addeventscb]|",
						permSlip.m_addevents);
				// editing events is first a check to see if they have any
				// editing rights at all
				template = OTPUtils.SetHTMLCB(template, "|[editeventscb]|",
						(access.length() > 0));
				// otherwise, edit events is split up into different levels of
				// permission
				template = OTPUtils.SetHTMLCB(template,
						"|[editeventstimecb]|", access.contains("T"));
				template = OTPUtils.SetHTMLCB(template,
						"|[editeventsnamecb]|", access.contains("D"));
				template = OTPUtils.SetHTMLCB(template,
						"|[editeventsattendeescb]|", access.contains("N"));
				template = OTPUtils.SetHTMLCB(template,
						"|[editeventsminmaxpeoplecb]|", access.contains("P"));
				template = OTPUtils.SetHTMLCB(template,
						"|[editeventslabelcb]|", access.contains("L"));
				template = OTPUtils.SetHTMLCB(template,
						"|[editeventskeywordcb]|", access.contains("K"));
				template = OTPUtils.SetHTMLCB(template,
						"|[editeventsagendacb]|", access.contains("A"));
				template = OTPUtils.SetHTMLCB(template,
						"|[editeventslinkcb]|", access.contains("I"));
				template = OTPUtils.SetHTMLCB(template,
						"|[editeventscontactscb]|", access.contains("C"));
				template = OTPUtils.SetHTMLCB(template,
						"|[editeventsminmaxcontactscb]|",
						access.contains("O"));
				template = OTPUtils.SetHTMLCB(template,
						"|[editeventscustomcb]|", access.contains("U"));
				// some other permissions related to events
				template = OTPUtils.SetHTMLCB(template, "|[deleteeventscb]|",
						permSlip.CanDeleteEvents());
				template = OTPUtils.SetHTMLCB(template, "|[signinoutcb]|",
						permSlip.m_signinout);
				template = OTPUtils.SetHTMLCB(template, "|[viewprivatecb]|",
						permSlip.m_viewprivate);
				template = OTPUtils.SetHTMLCB(template, "|[beproxycb]|",
						permSlip.m_beproxy);
				template = OTPUtils.SetHTMLCB(template, "|[viewschedulecb]|",
						permSlip.m_viewschedule);
				template = OTPUtils.SetHTMLCB(template, "|[allowdoublebookcb]|",
						permSlip.AllowConflicts());
				// Skipping the double-booking check only makes sense when double booking is
				// allowed. Without that, the box is shown inactive instead of reflecting
				// m_canskipconflictcheck.
				if (permSlip.AllowConflicts()) {
					template = OTPUtils.SetHTMLCB(template,
							"|[nodoublebookcheckcb]|",
							permSlip.m_canskipconflictcheck);
				} else {
					template = OTPUtils.SetHTMLCBInactive(template,
							"|[nodoublebookcheckcb]|");
				}
				// then do all the contacts related perms
				template = OTPUtils.SetHTMLCB(template,
						"|[viewcontactscb]|", permSlip.m_viewcontacts);
				// if both owner name and access name are the same and they
				// aren't "everyone" they get to have add contact permissions
				// otherwise, they don't
				if (ownername.length() > 0 && ownerName.equals(accessName)
						&& !ownerName.equals("Everyone")) {
					// The test uses the ownername field, not the resolved ownerName, so a group
					// owner never gets an active add-contacts box even when the group names match.
					template = OTPUtils.SetHTMLCB(template,
							"|[addcontactscb]|", permSlip.m_addcontacts);
				} else {
					template = OTPUtils.SetHTMLCBInactive(template,
							"|[addcontactscb]|");
				}
				template = OTPUtils.SetHTMLCB(template,
						"|[editcontactscb]|", permSlip.m_editcontacts);
				template = OTPUtils.SetHTMLCB(template,
						"|[deletecontactscb]|", permSlip.m_deletecontacts);
				template = OTPUtils.SetHTMLCB(template,
						"|[viewprivatecontactscb]|",
						permSlip.m_viewprivatecontacts);
				template = OTPUtils.SetHTMLCB(template,
						"|[allowdoublebookcontactscb]|",
						permSlip.AllowContactConflicts());
				template = OTPUtils.SetHTMLCB(template, "|[addalarmscb]|",
						permSlip.m_addalarms);
				template = OTPUtils.SetHTMLCB(template,
						"|[transfermycontactscb]|",
						permSlip.CanTransferMyContacts());
				template = OTPUtils.SetHTMLCB(template,
						"|[transfercontactstomecb]|",
						permSlip.CanTransferContactsToMe());
				template = OTPUtils.SetHTMLCB(template, "|[makewebavailcb]|",
						permSlip.CanMakeWebAvailableEvents());
			}
			// The message is substituted last, after all checkbox tokens. It is "" for a plain
			// display.
			template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);
			g.append(template);
		}
		catch (IOException e) {
		}
		// If reading the template throws IOException, it is swallowed and the page holds only the
		// title and body tag.
		return g;
	}

	protected final HtmlGenerator generateForm()
	{
		// An unregistered server always gets the registration page. A registered but busy server
		// gets the busy page, and only otherwise is the form rendered with no message.
		if (OTPServer.GetServer().ServerRegistered()) {
			if (OTPServer.GetServer().IsBusy()) {
				return OTPUtils.GenerateBusyReply(getServer(), false);
			}
			return generateForm("");
		} else {
			return OTPUtils.GetRegistrationPage(getServer(), true);
		}
	}

	protected HtmlGenerator generateReply(String msg)
	{
		return generateForm(msg);
	}

	/**
	 * generateReply and generateForm both end in generateForm(msg), so a reply after an update is
	 * the same form with a status message.
	 */
	protected final HtmlGenerator generateReply()
	{
		return generateReply("");
	}

	/**
	 * Parses the query string into the name fields and renders the form. Any exception during
	 * parsing or rendering becomes a plain error page showing the exception text.
	 */
	public Reply get(Request request)
	{
		Reply reply = createDefaultReply(request, 200);
		try {
			String qString = request.getQueryString();
			// Tokens come in name/value pairs split on '=' and '&'. A name with no value leaves
			// the pairing off by one, or makes nextToken throw, which lands in the catch.
			StringTokenizer st = new StringTokenizer(qString, "=&");
			// Only the group names and selection are reset per request. ownername and username
			// keep their earlier values if the query string lacks "name" or "perm".
			groupname = "";
			groupownername = "";
			selection = "-1";
			while (st.hasMoreTokens()) {
				String tok1 = st.nextToken();
				String tok2 = st.nextToken();
				if (tok1.equals("name"))
					ownername = tok2;
				if (tok1.equals("groupname"))
					groupownername = tok2;
				if (tok1.equals("perm"))
					username = tok2;
				if (tok1.equals("group"))
					groupname = tok2;
				if (tok1.equals("sel"))
					selection = tok2;
			}
			// Each name is decoded and trimmed. "Select Name", the menu placeholder, becomes "".
			ownername = OTPUtils.DecodeCharacters(ownername).trim();
			// sel picks one name to blank: "2" ownername, "-1" groupownername, "0" username, "1"
			// groupname. For example, sel=0 blanks username, so the accessor side resolves to
			// groupname.
			if (ownername.equals("Select Name") || selection.equals("2"))
				ownername = "";
			groupownername = OTPUtils.DecodeCharacters(groupownername).trim();
			if (groupownername.equals("Select Name") || selection.equals("-1"))
				groupownername = "";
			username = OTPUtils.DecodeCharacters(username).trim();
			if (username.equals("Select Name") || selection.equals("0"))
				username = "";
			groupname = OTPUtils.DecodeCharacters(groupname).trim();
			if (groupname.equals("Select Name") || selection.equals("1"))
				groupname = "";
			// Fields must all be set before this point because generateForm reads their lengths.
			reply.setStream(generateForm());
		}
		catch (Exception e) {
			// The error page uses the base HtmlGenerator titled with the application name, not the
			// template.
			HtmlGenerator g = new HtmlGenerator(
					OTPServer.GetServer().fAppName + " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		// No-cache is set on every path so a browser never reuses stale privilege values.
		reply.setNoCache();
		return reply;
	}

	public Reply handle(Request request, URLDecoder data)
	{
		Reply reply = createDefaultReply(request, 200);
		// The four menus post "Select Name" when nothing is chosen, so that literal stands for
		// "unset" throughout this method.
		ownername = data.getValue("AllowPriv");
		groupownername = data.getValue("AllowPrivGroup");
		username = data.getValue("AssignPriv");
		groupname = data.getValue("AssignPrivGroup");
		// A pair is needed on both sides. If the individual and group menus on either side are
		// both unset, all names are cleared and the blank form is shown with a prompt, and nothing
		// is saved.
		if ((ownername.equals("Select Name")
				&& groupownername.equals("Select Name"))
				|| (username.equals("Select Name")
						&& groupname.equals("Select Name"))) {
			ownername = "";
			username = "";
			groupname = "";
			groupownername = "";
			reply.setStream(generateForm(
					"Please select a name or group to change privileges."));
		} else {
			// first grab the values
			String addeventscb = data.getValue("addeventscb");
			// An HTML checkbox is submitted only when checked, so each value below is null exactly
			// when its box was unchecked.
			String editeventscb = data.getValue("editeventscb");
			String editeventstimecb = data.getValue("editeventstimecb");
			String editeventsnamecb = data.getValue("editeventsnamecb");
			String editeventsattendeescb = data
					.getValue("editeventsattendeescb");
			String editeventsminmaxpeoplecb = data
					.getValue("editeventsminmaxpeoplecb");
			String editeventslabelcb = data.getValue("editeventslabelcb");
			String editeventskeywordcb = data.getValue("editeventskeywordcb");
			String editeventsagendacb = data.getValue("editeventsagendacb");
			String editeventslinkcb = data.getValue("editeventslinkcb");
			String editeventscontactscb = data.getValue("editeventscontactscb");
			String editeventsminmaxcontactscb = data
					.getValue("editeventsminmaxcontactscb");
			String editeventscustomcb = data.getValue("editeventscustomcb");
			String deleteeventscb = data.getValue("deleteeventscb");
			String signinoutcb = data.getValue("signinoutcb");
			String viewprivatecb = data.getValue("viewprivatecb");
			String beproxycb = data.getValue("beproxycb");
			String viewSchedulecb = data.getValue("viewschedulecb");
			String allowconflictscb = data.getValue("allowdoublebookcb");
			String noconflictcheckcb = data.getValue("nodoublebookcheckcb");
			String viewcontactscb = data.getValue("viewcontactscb");
			String addcontactscb = data.getValue("addcontactscb");
			String editcontactscb = data.getValue("editcontactscb");
			String deletecontactscb = data.getValue("deletecontactscb");
			String viewprivatecontactscb = data
					.getValue("viewprivatecontactscb");
			String allowcontactconflictscb = data
					.getValue("allowdoublebookcontactscb");
			String addalarmscb = data.getValue("addalarmscb");
			String transfermycontactscb = data.getValue("transfermycontactscb");
			String transfercontactstomecb = data
					.getValue("transfercontactstomecb");
			String makewebavailcb = data.getValue("makewebavailcb");
			// The individual menu wins on each side. The other field is cleared so the redisplayed
			// form resolves the same name that was saved.
			String serverName = OTPServer.GetServer().GetServerName();
			OTPName userName;
			// Accessor side: falls back to the group only when no individual was picked.
			if (username.equals("Select Name")) {
				username = "";
				userName = new OTPName(groupname, serverName);
			} else {
				groupname = "";
				userName = new OTPName(username, serverName);
			}
			OTPName ownerName;
			// Owner side, resolved by the same rule as the accessor side.
			if (ownername.equals("Select Name")) {
				ownername = "";
				ownerName = new OTPName(groupownername, serverName);
			} else {
				groupownername = "";
				ownerName = new OTPName(ownername, serverName);
			}
			// A fresh slip is built from the form alone. Every permission is set explicitly below,
			// so nothing from the stored slip carries over.
			OTPPermissionSlip sharinginfo = new OTPPermissionSlip(ownerName,
					userName);
			// adding events page
			sharinginfo.m_addevents = (addeventscb != null);
			// editing events
			if (editeventscb != null) {
				// Sub-permissions count only while the main edit box is checked. Otherwise all of
				// them are forced false below, even if their boxes were posted.
				sharinginfo.m_editeventtime = (editeventstimecb != null);
				sharinginfo.m_editeventname = (editeventsnamecb != null);
				sharinginfo.m_editeventattendees = (editeventsattendeescb != null);
				// Person limits depend on attendee editing. A checked limits box is ignored when
				// attendees is unchecked.
				if (editeventsattendeescb != null) {
					sharinginfo.m_editpersonlimits = (editeventsminmaxpeoplecb != null);
				} else {
					sharinginfo.m_editpersonlimits = false;
				}
				sharinginfo.m_editeventlabel = (editeventslabelcb != null);
				sharinginfo.m_editeventkeyword = (editeventskeywordcb != null);
				sharinginfo.m_editeventagenda = (editeventsagendacb != null);
				sharinginfo.m_editeventlink = (editeventslinkcb != null);
				sharinginfo.m_editeventcontacts = (editeventscontactscb != null);
				// Linked-contact limits depend on contact editing in the same way.
				if (editeventscontactscb != null) {
					sharinginfo.m_editlinkedcontactlimits = (editeventsminmaxcontactscb != null);
				} else {
					sharinginfo.m_editlinkedcontactlimits = false;
				}

				sharinginfo.m_editeventcustom = (editeventscustomcb != null);
			} else {
				// disable all other editing permissions
				sharinginfo.m_editeventtime = false;
				// With the main edit box unchecked, every sub-permission is cleared so the saved
				// slip yields an empty edit access string.
				sharinginfo.m_editeventname = false;
				sharinginfo.m_editeventattendees = false;
				sharinginfo.m_editpersonlimits = false;
				sharinginfo.m_editeventlabel = false;
				sharinginfo.m_editeventkeyword = false;
				sharinginfo.m_editeventagenda = false;
				sharinginfo.m_editeventlink = false;
				sharinginfo.m_editeventcontacts = false;
				sharinginfo.m_editlinkedcontactlimits = false;
				sharinginfo.m_editeventcustom = false;
			}
			// some other permissions related to events
			sharinginfo.m_deleteevents = (deleteeventscb != null);
			sharinginfo.m_signinout = (signinoutcb != null);
			sharinginfo.m_viewprivate = (viewprivatecb != null);
			sharinginfo.m_beproxy = (beproxycb != null);
			sharinginfo.m_viewschedule = (viewSchedulecb != null);
			// The stored flag is the inverse of the checkbox: an unchecked "allow double booking"
			// box means conflicts are disallowed.
			sharinginfo.m_dontallowconflicts = (allowconflictscb == null);
			// Stored as posted. When double booking was not allowed, the form showed this box
			// inactive, so the value depends on what the browser submits for it.
			sharinginfo.m_canskipconflictcheck = (noconflictcheckcb != null);
			// then do all the contacts related perms
			sharinginfo.m_viewcontacts = (viewcontactscb != null);
			sharinginfo.m_addcontacts = (addcontactscb != null);
			sharinginfo.m_editcontacts = (editcontactscb != null);
			sharinginfo.m_deletecontacts = (deletecontactscb != null);
			sharinginfo.m_viewprivatecontacts = (viewprivatecontactscb != null);
			sharinginfo.m_allowcontactconflicts = (allowcontactconflictscb != null);
			// finally all web and alarm perms
			sharinginfo.m_addalarms = (addalarmscb != null);
			sharinginfo.m_transfermycontacts = (transfermycontactscb != null);
			sharinginfo.m_transfercontactstome = (transfercontactstomecb != null);
			sharinginfo.m_makeeventwebavailable = (makewebavailcb != null);
			// and then the update command to the server
			if (OTPServer.GetServer().SetSharing(sharinginfo)) {
				reply.setStream(generateReply("Sharing privileges updated."));
			} else
				reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		}
		reply.setNoCache();
		return reply;
	}
}
