package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.threads.OTPLabelKeywordChanger;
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
 * Jigsaw frame that replaces a list of keywords with one keyword, or with none, on a background
 * thread.
 */
public class OTPReplaceKeywords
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
			cls = Class.forName("com.dalbetec.otserver.resources.OTPReplaceKeywords");
		} catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
	}

	/**
	 * Generates the keyword replacement form.
	 * 
	 * @return The generated form.
	 */

	protected HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator g;

		g = new OTPHtmlGenerator("Replace Keywords");

		g.emitBODYTag(false);
		try
		{
			// Getting to the file.
			File inf = new File(getServer().getRootDirectory(),
					"WWW/Dalbetec/replacekeyword.html");

			// Form generation
			String template = OTPUtils.StringFromFile(inf);
			// Only the target menu gets the true flag from GetKeywordsMenu; the menu of keywords
			// being replaced gets false.
			template = OTPUtils.ReplaceToken(template,
					"|[replacedkeywordsmenu]|", OTPServer.GetServer()
							.GetKeywordsMenu(false));
			template = OTPUtils.ReplaceToken(template, "|[keywordsmenu]|",
					OTPServer.GetServer().GetKeywordsMenu(true));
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
			return generateForm(null);
		}
	}

	/**
	 * Generate a reply after processing
	 */

	protected HtmlGenerator generateReply(String msg)
	{
		// The message is ignored; the reply is just the form again.
		return generateForm(null);
	}

	/**
	 * Generate the body of the reply.
	 */

	protected final HtmlGenerator generateReply()
	{
		return generateReply(null);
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
	 * The POST handler. Starts replacing the listed keywords with the new
	 * keyword (none when its id is 0) unless the server is busy.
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
		String keywordID = data.getValue("newid");
		// newid and idlist are both required: a missing or non-numeric value throws here or while
		// tokenizing, and handle has no catch.
		Integer keyID = new Integer(keywordID);
		String keywords = data.getValue("idlist");
		Vector<Integer> keywordList = new Vector<Integer>();

		StringTokenizer tokenString = new StringTokenizer(keywords, ",", false);
		while (tokenString.hasMoreTokens())
		{
			String idString = tokenString.nextToken();
			Integer id = new Integer(idString);
			// The target keyword is removed from its own replacement list; for example, idlist
			// "4,9,12" with newid "9" gives [4, 12].
			if (!id.equals(keyID))
				keywordList.add(id);
		}

		OTPKeyword newKeyword;
		// An id of 0 means the listed keywords get no replacement keyword, so the changer receives
		// null.
		if (keyID.intValue() != 0)
			newKeyword = OTPServer.GetServer().GetKeyword(keyID);
		else
			newKeyword = null;

		if (!OTPServer.GetServer().IsBusy())
		{
			// Swapping the busy template first makes the immediate reply show the keyword process
			// page; busy check and start are not atomic.
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/keywordreplaceprocess.html");
			reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
			OTPLabelKeywordChanger keywordChanger = new OTPLabelKeywordChanger(
					OTPServer.GetServer(), keywordList, newKeyword);
			keywordChanger.start();
		} else
		{
			reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		}
		// Don't cache
		reply.setNoCache();

		return reply;
	}
}
