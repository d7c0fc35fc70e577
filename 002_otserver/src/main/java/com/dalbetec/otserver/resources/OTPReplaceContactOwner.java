package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.threads.OTPContactOwnerChanger;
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

/**
 * Jigsaw frame that moves contacts from a list of owners to one new owner on a background thread.
 */
public class OTPReplaceContactOwner
	extends PostableFrame
{
	/**
	 * The index of the registered name attribute
	 */
	protected static int ATTR_NAME = -1;

	/**
	 * The static initialiser. Registers the different attributes this frame has
	 */

	static
	{
		Class cls = null;
		Attribute attribute = null;
		try
		{
			cls = Class.forName("com.dalbetec.otserver.resources.OTPReplaceContactOwner");
		} catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
	}

	/**
	 * Generates the contact owner replacement form.
	 * 
	 * @return The generated form.
	 */

	protected HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator g;

		g = new OTPHtmlGenerator("Change Contact Owner");

		g.emitBODYTag(false);
		try
		{
			// Getting to the file.
			File inf = new File(getServer().getRootDirectory(),
					"WWW/Dalbetec/replacecontactowner.html");

			// Form generation
			String template = OTPUtils.StringFromFile(inf);
			// Both menus come from the same name list; only the leading string passed differs, " "
			// for owners being replaced and " wo" for the new owner.
			template = OTPUtils.ReplaceToken(template, "|[replacedownersmenu]|",
					OTPServer.GetServer().GetNamesMenu(" ", false, false,
							false, false, true, null));
			template = OTPUtils.ReplaceToken(template, "|[ownersmenu]|",
					OTPServer.GetServer().GetNamesMenu(" wo", false, false,
							false, false, true, null));
			g.append(template);
		} catch (IOException e)
		{
		}
		return g;
	}

	/**
	 * Generates the form, or the registration or busy page when appropriate.
	 * 
	 * @return The generated form.
	 */

	protected final HtmlGenerator generateForm()
	{
		if (!(OTPServer.GetServer().ServerRegistered()))
		{
			return OTPUtils.GetRegistrationPage(getServer(), true);
		} else
		{
			if (OTPServer.GetServer().IsBusy())
			{
				return OTPUtils.GenerateBusyReply(getServer(), false);
			}
			// The message is not used by the form.
			return generateForm("");
		}
	}

	/**
	 * Generate a reply after processing
	 */

	protected HtmlGenerator generateReply(String msg)
	{
		return generateForm(msg);
	}

	/**
	 * Generate the body of the reply.
	 */

	protected final HtmlGenerator generateReply()
	{
		return generateReply("");
	}

	/**
	 * The GET default handler.
	 * 
	 * @param request
	 *            The request to process
	 * @return A Reply object
	 */

	public Reply get(Request request)
	{
		Reply reply = createDefaultReply(request, 200);
		try
		{
			// Generate the form
			reply.setStream(generateForm());
		} catch (Exception e)
		{
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName
					+ " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		// Don't cache
		reply.setNoCache();
		return reply;
	}

	/**
	 * The POST handler. Starts moving the contacts of the listed owners to the
	 * new owner unless the server is busy.
	 * 
	 * @param request
	 *            The request to process
	 * @param data
	 *            The decoded form data
	 * @return A Reply object
	 */

	public Reply handle(Request request, URLDecoder data)
	{
		Reply reply = createDefaultReply(request, 200);
		String userID = data.getValue("newid");
		String labels = data.getValue("idlist");
		// If either field is missing, the form is shown again and nothing is changed.
		if (userID != null && labels != null)
		{
			Vector<String> userList = new Vector<String>();
			StringTokenizer tokenString = new StringTokenizer(labels, ",",
					false);
			while (tokenString.hasMoreTokens())
			{
				String idString = tokenString.nextToken();
				// The new owner is dropped from the list so it is not replaced by itself; for
				// example, idlist "3,5,7" with newid "5" gives "3@name" and "7@name", where name
				// is the server name.
				if (!idString.equals(userID))
					userList.add(idString + "@"
							+ OTPServer.GetServer().GetServerName());
			}
			// The lookup runs even when the server is busy, and its result is passed on as is,
			// null included.
			OTPUser newOwner = OTPServer.GetServer().GetUser(userID);
			if (!OTPServer.GetServer().IsBusy())
			{
				// The busy page template must be set before the reply is generated and before the
				// thread starts.
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/contactownerreplaceprocess.html");
				reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));

				OTPContactOwnerChanger ownerChanger = new OTPContactOwnerChanger(
						OTPServer.GetServer(), userList, newOwner);
				ownerChanger.start();
			} else
			{
				reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
			}
		} else
		{
			reply.setStream(generateForm());
		}

		reply.setNoCache();

		return reply;
	}

}
