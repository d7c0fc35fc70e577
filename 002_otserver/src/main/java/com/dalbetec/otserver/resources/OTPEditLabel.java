/*
 * Serves a page for changing a label's name and colour by numeric id. A GET parses the id into
 * labelid, then goes through the registration and busy checks before building the form. The form
 * is built only for labels that exist and report themselves editable. A POST checks that the label
 * exists, calls ChangeLabel with the new name and colour, and rebuilds the page with a message
 * chosen from the result code.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPLabel;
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
 * Generates HTML for the Editing Label Name Page.
 */
public class OTPEditLabel
extends PostableFrame
{

	/**
	 * The label to edit.
	 */

	protected int labelid;

	/**
	 * Generate the default Form.
	 */
	protected HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator g;
		g = new OTPHtmlGenerator("Edit Label");
		g.emitBODYTag(false);
		try {
			OTPLabel otpLabel = OTPServer.GetServer().GetLabel(labelid);
			if (otpLabel != null) {
				// A label that exists but is not editable gets a one-line refusal instead of the
				// form.
				if (otpLabel.IsEditable()){
					File inf = new File(getServer().getRootDirectory(),"WWW/Dalbetec/editlabel.html");
					String template = OTPUtils.StringFromFile(inf);
					template = OTPUtils.ReplaceToken(template, "|[name]|", OTPUtils.EncodeForHTML(otpLabel.GetName()));
					template = OTPUtils.ReplaceToken(template, "|[id]|", Integer.toString(labelid));
					// The colour is inserted exactly as the label returns it and is not
					// HTML-encoded, unlike the name.
					template = OTPUtils.ReplaceToken(template, "|[colorvalue]|",otpLabel.GetColorString());
					template = OTPUtils.ReplaceToken(template, "|[msg]|",msg);
					template = OTPUtils.ReplaceToken(template, "|[appname]|",OTPServer.GetServer().fAppName);
					g.append(template);
				} else {
					g.append("This label cannot be edited.");
				}
			} else {
				g.append("The selected label is not in the database."
								,"&nbsp;Please close this window and press the Update button on the Labels List window before attempting to edit labels again.");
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
		// Builds the form only when the server is registered and not busy. Otherwise it returns
		// the registration page or the busy page.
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
			// With temp starting empty, a query that has no id key makes parseInt throw. A key
			// without a value makes nextToken throw. Both cases end in the error page. For
			// example, "id=3&x=y" sets labelid to 3.
			String temp = "";
			while (st.hasMoreTokens()) {
				String tok1 = st.nextToken(); 
				String tok2 = st.nextToken(); 
				if (tok1.equals("id")) {
					temp = tok2;
				}
			}
			labelid = Integer.parseInt(temp);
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
		labelid = Integer.parseInt(data.getValue("id").trim());
		String name = data.getValue("labelname").trim();
		// The colour value is not trimmed and goes to ChangeLabel as it was posted.
		String color = data.getValue("colorvalue");
		// The label is looked up before the change. A missing label gets a not-found page built
		// inline, with the same text that generateForm(String) uses.
		OTPLabel origLabel = OTPServer.GetServer().GetLabel(labelid);
		Reply reply = createDefaultReply(request, 200);
		if (origLabel != null) {
			if (name.length() > 0) {
				// Result 0 means the label was updated and 2 means the name is already taken. Any
				// other code answers with the busy page.
				int nRet = OTPServer.GetServer().ChangeLabel(labelid, name, color);
				if(nRet == 0) {
					reply.setStream(generateReply("Label updated."));
				} else if(nRet == 2) {
					reply.setStream(generateReply("Cannot change label to " + OTPUtils.EncodeForHTML(name) + ", that label already exists."));
				} else {
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(),false));
				}
			} else {
				reply.setStream(generateReply("You cannot remove the name of a label."));
			}
		} else {
			OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Label");
			g.emitBODYTag(false);
			g.append("The selected label is not in the database."
							,"&nbsp;Please close this window and press the Update button on the Labels List window before attempting to edit labels again.");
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
			.forName("com.dalbetec.otserver.resources.OTPEditLabel");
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
