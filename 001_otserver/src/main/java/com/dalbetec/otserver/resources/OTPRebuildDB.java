/*
 * Shows the database rebuild page and starts a rebuild when that page is posted. get reads an
 * optional query string and sets the msg field to "Backup complete." when a backupdone parameter
 * is present. The no-argument generateForm then checks registration and the busy state before it
 * fills the template with the application name and that message. handle refuses to start while the
 * server is busy; otherwise it switches the busy page to the rebuild-progress template, replies
 * with the busy page and starts an OTPRebuildHandler thread.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.threads.admin.OTPRebuildHandler;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * Frame for rebuilding the database.
 */
public class OTPRebuildDB extends PostableFrame {
	/** Name attribute of the frame. */
	protected static int ATTR_NAME;

	protected String username;
	/**
	 * Message carried from get into the no-argument generateForm, which reads it in the same call.
	 */
	protected String msg = " ";

	static {
		Class c = null;
		Attribute a = null;

		try {
			c = Class.forName("com.dalbetec.otserver.resources.OTPRebuildDB");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		a = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}

	/**
	 * Generate a simple form to collect the user's modified data.
	 */
	protected HtmlGenerator generateForm(String msg) {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Rebuild Database");
		g.emitBODYTag(true);

		try {
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/rebuild.html");
			String template = OTPUtils.StringFromFile(inf);

			template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
			template = OTPUtils.ReplaceToken(template, "|[backupmsg]|", msg);

			g.append(template);
		} catch (IOException e) {
		}

		return (g);
	}

	/**
	 * Generate the form a first time.
	 */
	protected final HtmlGenerator generateForm() {
		if (OTPServer.GetServer().ServerRegistered()) {
			if (OTPServer.GetServer().IsBusy())
				return (OTPUtils.GenerateBusyReply(getServer(), false));
			else
				return (generateForm(msg));
		} else
			return (OTPUtils.GetRegistrationPage(this.getServer(), true));
	}

	/**
	 * Reply with the busy page while the rebuild runs.
	 */
	protected HtmlGenerator generateReply(String msg) {
		// Ignores msg and always returns the busy page, since a rebuild reply only shows progress.
		return (OTPUtils.GenerateBusyReply(getServer(), false));
	}

	protected final HtmlGenerator generateReply() {
		return (generateReply(null));
	}

	/**
	 * Handle a GET request by sending the rebuild form.
	 * 
	 * @param request The request to read.
	 * @return A Reply.
	 */
	public Reply get(Request request) {
		Reply reply = createDefaultReply(request, 200);

		try {
			String query = request.getQueryString();
			// Reset on every GET, so a "Backup complete." from an earlier request is not shown
			// again.
			msg = "&nbsp;";

			if (query != null) {
				// The query string is wrapped in a stream so that the same form decoder used for
				// POST bodies can parse it; only the presence of backupdone matters, not its
				// value.
				InputStream in = new ByteArrayInputStream(query.getBytes());
				URLDecoder data = new URLDecoder(in, getOverrideFlag());

				data.parse();

				if (data.getValue("backupdone") != null)
					msg = "Backup complete.";
			}

			reply.setStream(generateForm());
		} catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(e.toString());
			reply.setStream(g);
		}

		reply.setNoCache();
		return (reply);
	}

	/**
	 * Process form data.
	 * 
	 * @param request The request to read.
	 * @param data    The form data.
	 * @return A Reply.
	 */
	public Reply handle(Request request, URLDecoder data) {
		Reply reply = createDefaultReply(request, 200);

		try {
			if (OTPServer.GetServer() != null) {
				if (OTPServer.GetServer().IsBusy())
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
				else {
					// The steps run in order: the busy-page template is switched to the
					// rebuild-progress page, the reply is built, and only then is the rebuild
					// thread started, which runs apart from this response.
					OTPUtils.UpdateBusyReply("WWW/Dalbetec/rebuildprocess.html");
					reply.setStream(generateReply());

					OTPRebuildHandler rebuild = new OTPRebuildHandler(OTPServer.GetServer());
					rebuild.start();
				}
			}
		} catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(e.toString());
			reply.setStream(g);
		}

		reply.setNoCache();
		return (reply);
	}
}
