/*
 * Renders the contact categories page: one row per non-deleted category, built from a row template
 * and spliced into a table template. A GET passes checks for registration, the Contacts feature
 * and server busy state before the table is built. A POST gets an empty reply marked no-cache.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.iterators.OTPCategoryIterator;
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

/** The OTPCategories class extends the Jigsaw PostableFrame, to process web
 * requests for contact categories
 */
public class OTPCategories extends PostableFrame {

	/**
	 * Registry index of the "name" attribute, set once by the static block when the class loads; a
	 * failed class lookup exits the process.
	 */
	protected static int ATTR_NAME = -1;

	static {
		Class clazz = null;
		Attribute attribute = null;

		try {
			clazz = Class.forName("com.dalbetec.otserver.resources.OTPCategories");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		attribute =
			new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
	}

	/** create the category list lines
	 */
	String	GetCategoryLines()
	{
		// Reads categoryline.html once and copies it for each category, replacing the name and ID
		// tokens. Deleted categories are skipped, and the default one is wrapped in bold tags
		// after HTML-encoding, so the tags themselves are not encoded. Any exception is printed
		// and the rows built so far are returned, which may be an empty string.
		StringBuffer categorylines = new StringBuffer(128);

		try
		{
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/categoryline.html");
			String template = OTPUtils.StringFromFile(inf);

			OTPCategoryIterator categoryiter = OTPServer.GetServer().GetDBAccess().GetOTPCategoryIterator(true);

			while (categoryiter.hasMoreElements())
			{
				OTPCategory otpCategory = (OTPCategory) categoryiter.nextElement();

				if (otpCategory.IsDeleted() == false)
				{
					String categoryName = OTPUtils.EncodeForHTML(otpCategory.GetName());
					String categoryline = new String(template);
					// The unique ID fills the row's link token; ID 7 gives "7".
					String categoryIDLink = Integer.toString(otpCategory.GetUniqueID());

					if (otpCategory.IsDefault())
						categoryName = "<B>" + categoryName + "</B>";

					categoryline = OTPUtils.ReplaceToken(categoryline, "|[categoryname]|", categoryName);
					categoryline = OTPUtils.ReplaceToken(categoryline, "|[categoryidlink]|", categoryIDLink);

					categorylines.append(categoryline);
				}
			}

			// The iterator is closed once every category has been read.
			categoryiter.close();
		}
		catch(Exception e)
		{
			System.out.println("Failure in GetCategoryLines " + e);
		}

		return categorylines.toString();
	}

	/**
	 * The msg argument is not placed in the page. If the table template cannot be read, the
	 * generator is returned without content.
	 */
	protected HtmlGenerator generateForm(String msg) {
		OTPHtmlGenerator g = new OTPHtmlGenerator ("Contact Categories");
		g.emitBODYTag (false);
		try
		{
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/categoriestable.html");
			String template = OTPUtils.StringFromFile(inf);

			String categorylines = GetCategoryLines();

			template = OTPUtils.ReplaceToken(template, "|[categoryline]|", categorylines);

			g.append (template);
		}
		catch (IOException e)
		{
		}
		return g;
	}

	/**
	 * Checks run in order: an unregistered server gets the registration page, a server without
	 * Contacts gets the unauthorized page, a busy one gets the busy page, and only then is the
	 * table built.
	 */
	protected final HtmlGenerator generateForm() {
		if (OTPServer.GetServer().ServerRegistered())
		{
			if (OTPServer.GetServer().ContactsActive())
			{
				if (OTPServer.GetServer().IsBusy())
					return OTPUtils.GenerateBusyReply(getServer(), false);
				else
					return generateForm(" ");
			}
			else
				return OTPUtils.GetUnathorizedPage(getServer(), OTPServer.GetServer().fAppName + " Contacts",
						"You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Contacts.");
		}
		else
		{
			return OTPUtils.GetRegistrationPage(getServer(), true);
		}
	}

	protected HtmlGenerator generateReply(String msg) {
		// show the 'cannot process request' page.
		return OTPUtils.GenerateBusyReply (getServer(), false);
	}

	protected final HtmlGenerator generateReply() {
		return generateReply(null);
	}

	public Reply get (Request request) {
		Reply        reply = createDefaultReply (request, 200);

		try
		{
			reply.setStream(generateForm ());
		}
		catch (Exception e)
		{
			HtmlGenerator g = new HtmlGenerator (OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append (e.toString());
			reply.setStream (g);
		}
		reply.setNoCache ();
		return reply;
	}

	/**
	 * Posted data is ignored; the reply carries status 200 and no page content is set here.
	 */
	public Reply handle (Request request, URLDecoder data) {
		Reply   reply = createDefaultReply (request, 200);

		reply.setNoCache ();
		return reply;
	}
}
