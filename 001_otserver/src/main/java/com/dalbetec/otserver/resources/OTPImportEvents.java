/*
 * Serves a form for importing events from a CSV or TXT file for a chosen owner and time zone, and
 * starts a background import when the form is submitted. A GET copies owner and filename from the
 * query string into instance fields, and generateForm fills the importevents.html template from
 * those fields and from server menus. A POST overwrites the same fields from the form and checks
 * the owner, whether the file exists and its extension. If the server is idle, it switches the
 * busy page to the import progress template, replies with that page and starts an
 * OTPImportEventsHandler thread. The fields live on the frame, so a GET that omits a parameter
 * keeps the value from an earlier request.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.threads.importhandlers.OTPImportEventsHandler;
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

//
//	File:		OTPImportEvents.java
//
//	Purpose:	displays import events dialog/applies user selection
//
//
public class OTPImportEvents extends PostableFrame {

	//
	// Instance variables
	//
	protected static int	ATTR_NAME	= -1;

	/**
	 * Owner name; set by get from the query or by handle from the owner field, and passed to the
	 * owners menu when the form is rendered.
	 */
	protected String		username;
	/**
	 * Time zone ID; generateForm overwrites it with the server's own zone, so only the value
	 * handle reads reaches the import handler.
	 */
	protected String		zonename;
	/**
	 * Path of the file to import, as the user typed it; echoed HTML-encoded into the form.
	 */
	protected String		filename;

	//
	// Class initializer
	//
	static {
		Class cls = null;
		Attribute attr = null;

		try {
			// Looks the class up by name so the editable "name" string attribute can be registered
			// against it; if the lookup fails, the whole process exits.
			cls = Class.forName("com.dalbetec.otserver.resources.OTPImportEvents");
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
		OTPHtmlGenerator g = new OTPHtmlGenerator("Import Events");
		g.emitBODYTag(false);
		try {
			// Each |[...]| placeholder in the template is replaced in turn; an IOException leaves
			// the generator holding only its header and body tag.
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/importevents.html");
			String template = OTPUtils.StringFromFile(inf);
			
			template = OTPUtils.ReplaceToken(template, "|[ownersmenu]|", OTPServer.GetServer().GetNamesMenu(username, false, false, false, false, true, null));

			// The zone menu is always built around the server's own time zone, not any zone from
			// an earlier POST.
			zonename = OTPUtils.GetTimezoneID(OTPServer.GetServer().GetTimeZone());
			String zoneslist = OTPServer.GetServer().GetZonesMenu(zonename);
			template = OTPUtils.ReplaceToken(template, "|[zonesmenu]|", zoneslist);
			
			template = OTPUtils.ReplaceToken(template, "|[filename]|", OTPUtils.EncodeForHTML(filename == null ? "" : filename));
			// msg is null for the plain form and an error text after a rejected POST.
			template = OTPUtils.ReplaceToken(template, "|[importmsg]|", msg);
			
			g.append(template);
		} catch (IOException e) { }
		
		return g;
	}

	//
	// Generate form page
	//
	protected final HtmlGenerator generateForm() {
		// The checks run in order: an unregistered server gets the registration page, a busy
		// server gets the busy page, and otherwise the form is shown.
		if (!OTPServer.GetServer().ServerRegistered()) {
			return OTPUtils.GetRegistrationPage(getServer(), true);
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
		// msg is ignored; the reply is the busy page, whose template handle sets through
		// UpdateBusyReply just before calling this.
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
			String qString = request.getQueryString();
			// Splits on & and splits each pair at its first =; a pair without = gives an empty
			// value. For example, owner=Ann&filename=a.csv sets username to Ann and filename to
			// a.csv.
			StringTokenizer st = new StringTokenizer(qString == null ? "" : qString, "&");
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				int eq = pair.indexOf('=');
				String tok1 = eq < 0 ? pair : pair.substring(0, eq);
				String tok2 = eq < 0 ? "" : pair.substring(eq + 1);
				if (tok1.equals("owner")) {
					username = tok2;
				}
				if (tok1.equals("filename")) {
					filename = tok2;
				}
			}
			// Only username is decoded and trimmed; filename stays as it appeared in the query.
			username = (username == null) ? "" : OTPUtils.DecodeCharacters(username).trim();
			if (username.equals("Select Name"))
				username = "";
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

		username = data.getValue("owner");
		filename = data.getValue("importfile");
		zonename = data.getValue("SelectedZone");

		// The owner check comes first, so a missing owner is reported even when the file is also
		// invalid.
		if (username.equals("Select Name")) {
			username = "";
			reply.setStream(generateForm("Please select an owner name."));
		}
		else {
			File importFile = new File(filename);
			if (importFile.exists()) {
				// The extension test is case-insensitive, so a.CSV and b.txt both pass.
				if (filename.toUpperCase().endsWith(".CSV") || filename.toUpperCase().endsWith(".TXT")) {

					// Busy is checked again here because another job may have started after the
					// form was shown.
					if (OTPServer.GetServer().IsBusy()) {
						reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
					}
					else {
						// The busy template is switched before generateReply runs, so the reply
						// shows the import progress page.
						OTPUtils.UpdateBusyReply("WWW/Dalbetec/importprocess.html");
						reply.setStream(generateReply());
						
						OTPUser owner = OTPServer.GetServer().GetUser(username);
						
						// import type: 0 for CSV files, 1 otherwise
						OTPImportEventsHandler importHandler = new OTPImportEventsHandler(OTPServer.GetServer(), importFile, filename.toUpperCase().endsWith("CSV") ? 0 : 1, owner, zonename);
						// The import runs on its own thread, and the reply returns without waiting
						// for it.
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
		}

		reply.setNoCache();
		return reply;
	}
}
