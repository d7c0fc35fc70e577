/*
 * Serves a form for importing contact names from a CSV or TXT file and starts a background import
 * when one is submitted. get renders the importnames.html template after checking server
 * registration, the Contacts licence and whether the server is busy. handle reads the submitted
 * path into filename and checks that the file exists and has a supported extension. If the server
 * is idle, it switches the busy page to the import progress template, replies with that page and
 * starts an OTPImportNamesHandler thread. A failed check re-renders the form with a message.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.threads.importhandlers.OTPImportNamesHandler;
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

//
//	File:		OTPImportNames.java
//
//	Purpose:	displays import names dialog/applies user selection
//
//
public class OTPImportNames extends PostableFrame {

	//
	// Instance variables
	//
	protected static int	ATTR_NAME	= -1;

	protected String		username;
	/**
	 * Submitted import path; it stays on the frame, so a later GET shows the last path that was
	 * posted.
	 */
	protected String		filename;

	//
	// Class initializer
	//
	static {
		Class cls = null;
		Attribute attr = null;

		try {
			cls = Class.forName("com.dalbetec.otserver.resources.OTPImportNames");
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		attr = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
	}

	//
	// Generate form page
	//
	protected HtmlGenerator generateForm(String msg) {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Import Names");
		g.emitBODYTag(false);
		try {
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/importnames.html");
			String template = OTPUtils.StringFromFile(inf);

		    // The path is HTML-encoded before insertion; a null path becomes an empty string.
		    template = OTPUtils.ReplaceToken(template, "|[filename]|", OTPUtils.EncodeForHTML(filename == null ? "" : filename));

		    File menufile = new File(getServer().getRootDirectory(), "WWW/Dalbetec/nametypemenu.html");
		    String nametypemenu = OTPUtils.StringFromFile(menufile);
		    // The name type menu is read from nametypemenu.html and passed to GetHTMLMenu together
		    // with "Person".
		    nametypemenu = OTPUtils.GetHTMLMenu(nametypemenu, "Person");
			template = OTPUtils.ReplaceToken(template, "|[nametypemenu]|", nametypemenu);

			// msg is null for the plain form, and otherwise the reason a POST was rejected.
			template = OTPUtils.ReplaceToken(template, "|[importmsg]|", msg);
			
			g.append(template);
		} catch (IOException e) { }

		return g;
	}

	//
	// Generate form page
	//
	protected final HtmlGenerator generateForm() {
		if (!OTPServer.GetServer().ServerRegistered()) {
			return OTPUtils.GetRegistrationPage(getServer(), true);
		}
		// Unlike the events form, this form also needs an active Contacts registration; that check
		// runs after the registration check and before the busy check.
		if (!OTPServer.GetServer().ContactsActive()) {
			return OTPUtils.GetUnathorizedPage(getServer(), OTPServer.GetServer().fAppName + " Contacts", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Contacts.");
		}
		if (OTPServer.GetServer().IsBusy()) {
			return OTPUtils.GenerateBusyReply(getServer(), false);
		}
		return generateForm(null);
	}

	//
	// Generate reply page
	//
	protected HtmlGenerator generateReply(String msg) {
		return OTPUtils.GenerateBusyReply(getServer(), false);
	}

	//
	// Generate reply page
	//
	protected final HtmlGenerator generateReply() {
		return generateReply(null);
	}

	//
	// Handle a GET request
	//
	public Reply get(Request request) {
		Reply reply = createDefaultReply(request, 200);
		try {
			// GET takes no parameters, so every opening renders the same checked form.
			reply.setStream(generateForm());
		}
		catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}
	
	
	//
	// Handle a POST request
	//
	public Reply handle(Request request, URLDecoder data) {
		Reply reply = createDefaultReply(request, 200);

		filename = data.getValue("importfile");

		File importFile = new File(filename);
		if (importFile.exists()) {
			// The extension test is case-insensitive; a file ending in .csv or .TXT is accepted.
			if (filename.toUpperCase().endsWith(".CSV") || filename.toUpperCase().endsWith(".TXT")) {

				// Busy is checked again at submit time because a job may have started after the
				// form was shown.
				if (OTPServer.GetServer().IsBusy()) {
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
				}
				else {
					// The busy page template is set first so that generateReply returns the import
					// progress page.
					OTPUtils.UpdateBusyReply("WWW/Dalbetec/importprocess.html");
					reply.setStream(generateReply());
					
					// import type: 0 for CSV files, 1 otherwise
					OTPImportNamesHandler importHandler = new OTPImportNamesHandler(OTPServer.GetServer(), importFile, filename.toUpperCase().endsWith("CSV") ? 0 : 1);
					// The thread runs the import in the background, and the reply is sent without
					// waiting for it.
					importHandler.start();
				}
			}
			else {
				reply.setStream(generateForm("Unsupported file type."));
			}
		}
		else {
			reply.setStream(generateForm("Selected file does not exist."));
		}

		reply.setNoCache();
		return reply;
	}
}
