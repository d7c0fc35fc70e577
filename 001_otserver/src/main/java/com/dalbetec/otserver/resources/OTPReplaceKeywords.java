/*
 * Serves an admin form that replaces a set of keywords with one target keyword, or with none,
 * inside a background OTPLabelKeywordChanger thread. A GET fills two keyword menus into an HTML
 * template, with the registration and busy pages taking precedence. A POST parses "newid" and the
 * comma-separated "idlist" as integers and removes the target from the list. It then looks up the
 * target keyword and starts the changer only if the server is not busy; otherwise it returns the
 * busy page.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.threads.admin.OTPLabelKeywordChanger;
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

public class OTPReplaceKeywords extends PostableFrame
{
	/**
	 * msg is not read. An unreadable template yields a page without its content, because the
	 * IOException is dropped.
	 */
	protected HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator html = new OTPHtmlGenerator("Replace Keywords");
		html.emitBODYTag(false);
		try
		{
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/replacekeyword.html");
			String template = OTPUtils.StringFromFile(inf);
			// GetKeywordsMenu(false) fills the list of keywords to replace and
			// GetKeywordsMenu(true) the target list; the flag is the only difference.
			template = OTPUtils.ReplaceToken(template, "|[replacedkeywordsmenu]|", OTPServer.GetServer().GetKeywordsMenu(false));
			template = OTPUtils.ReplaceToken(template, "|[keywordsmenu]|", OTPServer.GetServer().GetKeywordsMenu(true));
			html.append(template);
		}
		catch (IOException e)
		{
		}
		return html;
	}

	protected final HtmlGenerator generateForm()
	{
		// Registration is tested before busy state, so an unregistered server always gets the
		// registration page.
		if (OTPServer.GetServer().ServerRegistered())
		{
			if (OTPServer.GetServer().IsBusy())
				return OTPUtils.GenerateBusyReply(getServer(), false);
			else
				return generateForm(null);
		}
		else
			return OTPUtils.GetRegistrationPage(getServer(), true);
	}

	protected HtmlGenerator generateReply(String msg)
	{
		// Whatever msg holds, null is passed on; generateForm ignores it either way.
		return generateForm(null);
	}

	protected final HtmlGenerator generateReply()
	{
		return generateReply(null);
	}

	protected static int ATTR_NAME = -1;

	// Registers the frame's editable "name" attribute with Jigsaw
	static
	{
		Class frameClass = null;
		Attribute nameAttr = null;
		try
		{
			frameClass = Class.forName("com.dalbetec.otserver.resources.OTPReplaceKeywords");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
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

		String keywordID = data.getValue("newid");
		// "newid" must be a decimal integer, since new Integer throws NumberFormatException
		// otherwise; each idlist token has the same requirement.
		Integer keyID = new Integer(keywordID);
		String keywords = data.getValue("idlist");

		Vector<Integer> keywordList = new Vector<Integer>();
		StringTokenizer tokenString = new StringTokenizer(keywords, ",", false);
		while (tokenString.hasMoreTokens())
		{
			String idString = tokenString.nextToken();
			Integer id = new Integer(idString);
			// The target is skipped so it is not replaced by itself. For example, newid "5" with
			// idlist "3,5,7" leaves [3, 7].
			if (!id.equals(keyID))
			{
				keywordList.add(id);
			}
		}

		OTPKeyword newKeyword;
		// A target ID of 0 means no replacement keyword: no lookup happens and the changer
		// receives null.
		if (keyID.intValue() != 0)
			newKeyword = OTPServer.GetServer().GetKeyword(keyID);
		else
			newKeyword = null;

		if (!OTPServer.GetServer().IsBusy())
		{
			// The progress template must be set before GenerateBusyReply builds this reply.
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/keywordreplaceprocess.html");
			reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));

			OTPLabelKeywordChanger keywordChanger = new OTPLabelKeywordChanger(OTPServer.GetServer(), keywordList, newKeyword);
			// The changer runs on its own thread, so the reply is the busy page whenever the work
			// finishes.
			keywordChanger.start();
		}
		else
			reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));

		reply.setNoCache();
		return reply;
	}
}
