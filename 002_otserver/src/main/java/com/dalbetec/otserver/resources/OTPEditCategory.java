/*
 * Serves a page for renaming a category and saves the new name. A GET reads an id from the query
 * string into the id field. It then goes through generateForm(), which checks the server state
 * before filling the editcategory.html template. A POST reads the name and id from the form, calls
 * ChangeCategory, and picks a message from the result code. The page is then rebuilt with that
 * message. The request handlers and the form builder share state only through the instance fields.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCategory;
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
 * Generates HTML for the Editing Category Name Page.
 */
public class OTPEditCategory
extends PostableFrame
{
	/**
	 * The Category to edit.
	 */
	protected String name;
	/**
	 * Identifies the category that is shown and changed. get sets it from the query string, handle
	 * sets it from the posted form, and generateForm(String) reads it when it builds the page.
	 */
	protected int id;

	/**
	 * Generate the default Form.
	 */
	protected HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Category");
		g.emitBODYTag(false);
		try {
			OTPCategory otpCategory = OTPServer.GetServer().GetCategory(id);
			if (otpCategory != null) {
				// The template is read from the server root directory. If reading it throws
				// IOException, the generator is returned holding only the title and body tag.
				File inf = new File(getServer().getRootDirectory(),"WWW/Dalbetec/editcategory.html");
				String template = OTPUtils.StringFromFile(inf);
				// The category name is HTML-encoded before it is substituted, while the id is
				// written as a plain integer.
				template = OTPUtils.ReplaceToken(template, "|[name]|",OTPUtils.EncodeForHTML(otpCategory.GetName()));
				template = OTPUtils.ReplaceToken(template, "|[id]|", Integer.toString(id));
				template = OTPUtils.ReplaceToken(template,"|[msg]|", msg);
				template = OTPUtils.ReplaceToken(template,"|[appname]|", OTPServer.GetServer().fAppName);
				g.append(template);
			} else {
				g.append("The requested category was not found in the database, this may be because it has been deleted."
								,"&nbsp;Please close this window and press the Update button on the Category List window before attempting to edit any category again.");
			}
		} catch (IOException e){ /** ignored */ }
		return g;
	}

	/**
	 * Gets the default form, if there is a batch in process it
	 * will display a page stating there is a page processor currently
	 * running.  If the application is not registered it will display
	 * a page stating that the application is unregistered.
	 */
	protected final HtmlGenerator generateForm()
	{
		// The checks nest in this order: an unregistered server gets the registration page,
		// inactive contacts get the unauthorized page, and a busy server gets the busy page. Only
		// when all three pass is the edit form built.
		if (OTPServer.GetServer().ServerRegistered()) {
			if (OTPServer.GetServer().ContactsActive()) {
				if (OTPServer.GetServer().IsBusy()) {
					return OTPUtils.GenerateBusyReply(getServer(), false);
				}
				return generateForm(null);
			} else {
				return OTPUtils.GetUnathorizedPage(getServer(), OTPServer.GetServer().fAppName + " Contacts",
								"You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Contacts.");
			}  
		}
		return OTPUtils.GetRegistrationPage(getServer(), true);
	}

	/**
	 * Generate the reply with an optional message
	 */
	protected HtmlGenerator generateReply(String msg) {
		// This goes straight to generateForm(String), so replies after a POST skip the
		// registration, contacts and busy checks that generateForm() makes.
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
			// Splitting on both '=' and '&' yields alternating key and value tokens. For example,
			// "id=7&x=1" gives id, 7, x, 1 and sets id to 7. A key with no value makes the second
			// nextToken throw, and a null query string makes the constructor throw; the catch
			// turns either into an error page. A query with no id key leaves id at its earlier
			// value.
			StringTokenizer st = new StringTokenizer(qString, "=&");
			while (st.hasMoreTokens()) {
				String tok1 = st.nextToken(); 
				String tok2 = st.nextToken(); 
				if (tok1.equals("id")) {
					id = Integer.parseInt(tok2);
				}
			}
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
		// The name is trimmed, so a name made only of spaces counts as empty and is refused below.
		name = data.getValue("name").trim();
		id = Integer.parseInt(data.getValue("id").trim());

		Reply reply = createDefaultReply(request, 200);
		if (name.length() > 0) {
			// Result 0 means the category was renamed and 2 means the name is already taken. Any
			// other code answers with the busy page.
			int nRet = OTPServer.GetServer().ChangeCategory(id, name);
			if(nRet == 0) {
				reply.setStream(generateReply("Category updated."));
			} else if(nRet == 2) {
				reply.setStream(generateReply("Cannot change category to " + OTPUtils.EncodeForHTML(name) + ", that category already exists."));
			} else {
				reply.setStream(OTPUtils.GenerateBusyReply(getServer(),false));
			}
		} else {
			reply.setStream(generateReply("You cannot remove the name of a category."));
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
			.forName("com.dalbetec.otserver.resources.OTPEditCategory");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		//add string attribute name
		attribute = new StringAttribute("name", null, Attribute.EDITABLE);
		// Registers an editable "name" string attribute for this class and keeps the returned
		// index. If the class cannot be resolved, the JVM exits with status 1.
		ATTR_NAME = AttributeRegistry.registerAttribute(resourceClass, attribute);
	}
}
