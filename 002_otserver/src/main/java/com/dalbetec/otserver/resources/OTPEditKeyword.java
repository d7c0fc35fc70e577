/*
 * Serves a page for renaming a keyword by numeric id. A GET parses the id, then goes through the
 * registration and busy checks before filling the editkeyword.html template. A POST first confirms
 * that the keyword still exists. It then calls ChangeKeyword and rebuilds the page with a message
 * chosen from the result code. The id field carries the keyword from the request handler to the
 * form builder.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPKeyword;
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
 * Generates HTML for the Editing Keyword Name Page.
 */
public class OTPEditKeyword
extends PostableFrame
{

	/**
	 * The Keyword to edit.
	 */

	protected int id;

	/**
	 * Generate the default Form.
	 */
	protected HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Keyword");
		g.emitBODYTag(false);
		try {
			// A null result means the id is not in the database, and the not-found text is shown
			// instead of the template.
			OTPKeyword otpKeyword = OTPServer.GetServer().GetKeyword(id);
			if (otpKeyword != null) {
				File inf = new File(getServer().getRootDirectory(),"WWW/Dalbetec/editkeyword.html");
				String template = OTPUtils.StringFromFile(inf);
				template = OTPUtils.ReplaceToken(template, "|[name]|", OTPUtils.EncodeForHTML(otpKeyword.GetName()));
				template = OTPUtils.ReplaceToken(template, "|[id]|", Integer.toString(id));
				template = OTPUtils.ReplaceToken(template, "|[msg]|", msg);
				template = OTPUtils.ReplaceToken(template,"|[appname]|", OTPServer.GetServer().fAppName);
				g.append(template);
			} else {
				g.append("The selected keyword is not in the database."
								,"&nbsp;Please close this window and press the Update button on the Keywords List window before attempting to edit keywords again.");
			}
		} catch (IOException e){ /** ignored */ }
		return g;
	}

	/**
	 * Builds the form only when the server is registered and not busy. Otherwise it returns the
	 * registration page or the busy page.
	 */
	protected final HtmlGenerator generateForm()
	{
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
			StringTokenizer st = new StringTokenizer(qString, "=&");
			// temp starts out empty, so a query without an id key makes parseInt throw
			// NumberFormatException. The catch then shows the error page. For example, "id=12"
			// sets id to 12.
			String temp = "";
			while (st.hasMoreTokens()) {
				String tok1 = st.nextToken(); 
				String tok2 = st.nextToken(); 
				if (tok1.equals("id")) {
					temp = tok2;
				}
			}
			id = Integer.parseInt(temp);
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
		id = Integer.parseInt(data.getValue("id").trim());
		String name = data.getValue("keywordname").trim();
		// The keyword is looked up before any change is made. A missing keyword gets a not-found
		// page built here, with the same text that generateForm(String) uses.
		OTPKeyword origKeyword = OTPServer.GetServer().GetKeyword(id);
		Reply reply = createDefaultReply(request, 200);
		if (origKeyword != null) {
			if (name.length() > 0) {
				// Result 0 means the keyword was renamed and 2 means the name is already taken.
				// Any other code gives the busy page.
				int nRet = OTPServer.GetServer().ChangeKeyword(id, name);
				if(nRet == 0) {
					reply.setStream(generateReply("Keyword updated."));
				} else if(nRet == 2) {
					reply.setStream(generateReply("Cannot change keyword to " + OTPUtils.EncodeForHTML(name) + ", that keyword already exists."));
				} else {
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(),false));
				}
			} else {
				reply.setStream(generateReply("You cannot remove the name of a keyword."));
			}
		} else {
			OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Keyword");
			g.emitBODYTag(false);
			g.append("The selected keyword is not in the database."
							,"&nbsp;Please close this window and press the Update button on the Keywords List window before attempting to edit keywords again.");
			reply.setStream(g);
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
			.forName("com.dalbetec.otserver.resources.OTPEditKeyword");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		//add string attribute name
		attribute = new StringAttribute("name", null, Attribute.EDITABLE);
		// Registers an editable "name" string attribute for this class. If the class cannot be
		// resolved, the JVM exits with status 1.
		ATTR_NAME = AttributeRegistry.registerAttribute(resourceClass, attribute);
	}
}
