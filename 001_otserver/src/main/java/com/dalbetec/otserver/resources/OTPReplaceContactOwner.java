/*
 * Serves an admin form that moves contacts from selected users to one new owner, and on submit
 * hands the work to a background OTPContactOwnerChanger thread. A GET builds the page from an HTML
 * template with two name menus filled in. If the server is unregistered or busy, a registration or
 * busy page is shown instead. A POST turns the comma-separated "idlist" into server-qualified user
 * names and drops the chosen owner. It starts the changer only when the server is not already
 * busy, and otherwise returns the busy page.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.threads.admin.OTPContactOwnerChanger;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPReplaceContactOwner extends PostableFrame
{
	/**
	 * msg is not read here. If the template cannot be read, the IOException is dropped and the
	 * page goes out without the template content.
	 */
	protected HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator html = new OTPHtmlGenerator("Change Contact Owner");
		html.emitBODYTag(false);
		try
		{
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/replacecontactowner.html");
			String template = OTPUtils.StringFromFile(inf);
			// Both menus come from GetNamesMenu with identical flags and differ only in the
			// leading string argument. The first fills the owners-to-replace token and the second
			// the owners token.
			template = OTPUtils.ReplaceToken(template, "|[replacedownersmenu]|", OTPServer.GetServer().GetNamesMenu(" ", false, false, false, false, true, null));
			template = OTPUtils.ReplaceToken(template, "|[ownersmenu]|", OTPServer.GetServer().GetNamesMenu(" wo", false, false, false, false, true, null));
			html.append(template);
		}
		catch (IOException e)
		{
		}
		return html;
	}

	protected final HtmlGenerator generateForm()
	{
		// Registration is checked first, so an unregistered server shows the registration page
		// even while busy.
		if (OTPServer.GetServer().ServerRegistered())
		{
			if (OTPServer.GetServer().IsBusy())
				return OTPUtils.GenerateBusyReply(getServer(), false);
			else
				return generateForm("");
		}
		else
			return OTPUtils.GetRegistrationPage(getServer(), true);
	}

	protected HtmlGenerator generateReply(String msg)
	{
		return generateForm(msg);
	}

	protected final HtmlGenerator generateReply()
	{
		return generateReply("");
	}

	/**
	 * Holds the index AttributeRegistry assigns to the "name" attribute. It stays -1 until the
	 * static block below runs.
	 */
	protected static int ATTR_NAME = -1;

	// Registers the frame's editable "name" attribute with Jigsaw
	static
	{
		Class frameClass = null;
		Attribute nameAttr = null;
		try
		{
			frameClass = Class.forName("com.dalbetec.otserver.resources.OTPReplaceContactOwner");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// A failed class lookup ends the whole process, not just this frame.
			System.exit(1);
		}
		nameAttr = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(frameClass, nameAttr);
	}

	public Reply get(Request request)
	{
		Reply reply = createDefaultReply(request, 200);
		try
		{
			reply.setStream(generateForm());
		}
		catch (Exception e)
		{
			// Any exception while building the form becomes a page showing the exception text,
			// still sent with status 200.
			HtmlGenerator html = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			html.append(e.toString());
			reply.setStream(html);
		}
		reply.setNoCache();

		return reply;
	}

	public Reply handle(Request request, URLDecoder data)
	{
		Reply reply = createDefaultReply(request, 200);

		String userID = data.getValue("newid");
		String labels = data.getValue("idlist");

		// If either field is absent, the form is shown again and no change is started.
		if ((userID != null) && (labels != null))
		{
			Vector<String> userList = new Vector<String>();
			StringTokenizer tokenString = new StringTokenizer(labels, ",", false);
			while (tokenString.hasMoreTokens())
			{
				String idString = tokenString.nextToken();
				// The new owner is skipped. For example, newid "bob" with idlist "ann,bob,cy"
				// yields "ann@" and "cy@", each followed by the server name; repeated IDs are
				// kept.
				if (!idString.equals(userID))
				{
					userList.add(idString + '@' + OTPServer.GetServer().GetServerName());
				}
			}

			OTPUser newOwner = OTPServer.GetServer().GetUser(userID);

			if (!OTPServer.GetServer().IsBusy())
			{
				// The progress template is set before GenerateBusyReply builds this reply from it.
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/contactownerreplaceprocess.html");
				reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));

				OTPContactOwnerChanger ownerChanger = new OTPContactOwnerChanger(OTPServer.GetServer(), userList, newOwner);
				// The change runs on its own thread, so this request returns the busy page without
				// waiting for it.
				ownerChanger.start();
			}
			else
				reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		}
		else
		{
			reply.setStream(generateForm());
		}

		reply.setNoCache();
		return reply;
	}
}
