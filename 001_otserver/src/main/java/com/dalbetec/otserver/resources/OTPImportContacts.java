/*
 * Presents a form for importing contacts for a chosen owner from a CSV or text file, then runs the
 * import on a background thread. get reads owner and filename from the query string into fields.
 * generateForm checks registration, contacts licensing and busy state before filling
 * importcontacts.html with an owners menu, the file name and a message. handle validates the
 * posted owner and file path, switches the busy page to the import-progress template and returns
 * it, then starts OTPImportContactsHandler, so the reply does not wait for the import to finish.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.threads.importhandlers.OTPImportContactsHandler;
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

public class OTPImportContacts extends PostableFrame {
	
	// -- ATTRIBUTES
	
	/** The name of this user. */
	protected static int ATTR_NAME = -1;
	static {
		Class c = null;
		Attribute a = null;
		try {
			c = Class.forName("com.dalbetec.otserver.resources.OTPImportContacts");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		a = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}
	
	/**
	 * Owner name and file path carried between the request methods and generateForm; handle
	 * overwrites both from the posted form.
	 */
	protected String username;
	protected String filename;
	
	protected HtmlGenerator generateForm(String msg){
		OTPHtmlGenerator g = new OTPHtmlGenerator("Import Contacts");
		g.emitBODYTag(false);
		try {
			File inf = new File(this.getServer().getRootDirectory(),
			"WWW/Dalbetec/importcontacts.html");
			String template = OTPUtils.StringFromFile(inf);
	    template = OTPUtils.ReplaceToken(template,"|[ownersmenu]|", OTPServer.GetServer().GetNamesMenu(username,false,false,false,false,true,null));
	    // A null file name is shown as an empty field.
	    template = OTPUtils.ReplaceToken(template,"|[filename]|", OTPUtils.EncodeForHTML(this.filename == null ? "" : this.filename));
	    template = OTPUtils.ReplaceToken(template,"|[importmsg]|", msg);
	    g.append(template);
		} catch (IOException e) {
		}
		return g;
	}
	/**
	 * Generate the form for a client GET request.
	 * @return The generated HtmlGenerator.
	 */
	
	protected final HtmlGenerator generateForm() {
		if (OTPServer.GetServer().ServerRegistered()){
			if (OTPServer.GetServer().ContactsActive()){
				if (OTPServer.GetServer().IsBusy())
					return OTPUtils.GenerateBusyReply(this.getServer(), false);
				else
					return this.generateForm(null);
			}
			else 
				return OTPUtils.GetUnathorizedPage(this.getServer(), OTPServer.GetServer().fAppName + " Contacts", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Contacts.");
		} 
		else
			return OTPUtils.GetRegistrationPage(this.getServer(),true);
	}
	
	/**
	 * Generate a reply to a client POST request.
	 * @return The generated HtmlGenerator.
	 */
	protected HtmlGenerator generateReply(String msg) {
		// Always returns the busy page whatever msg holds; handle relies on this to show import
		// progress.
		return OTPUtils.GenerateBusyReply(this.getServer(),false);
	}
	
	/**
	 * Generate a reply to a client POST request.
	 * @return The generated HtmlGenerator.
	 */
	protected final HtmlGenerator generateReply() {
		return generateReply(null);
	} 
	
	// -- PUBLIC METHODS
	
	/**
	 * The get method.
	 * @param request The Request to handle.
	 * @return A Reply.
	 */
	
	public Reply get(Request request) {
		Reply reply=this.createDefaultReply(request, Reply.OK);
		try {
			HtmlGenerator g;
			String qString = request.getQueryString();
			// A null query string is treated as empty. Pairs split on '&' and then at the first
			// '=', and a pair without '=' has an empty value: "owner=Ann&filename" gives owner
			// "Ann" and filename "".
			StringTokenizer st = new StringTokenizer(qString == null ? "" : qString,"&");
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				int eq = pair.indexOf('=');
				String tok1 = eq < 0 ? pair : pair.substring(0, eq);
				String tok2 = eq < 0 ? "" : pair.substring(eq + 1);
				if (tok1.equals("owner")) {
					this.username = tok2;
				}
				if (tok1.equals("filename")) {
					this.filename = tok2;
				}
			}
			// "Select Name" is the menu placeholder for no owner chosen, so it is cleared to
			// empty.
			this.username = (this.username == null) ? "" : OTPUtils.DecodeCharacters(username).trim();
			if (this.username.equals("Select Name")) this.username = "";
			g=this.generateForm();
			reply.setStream(g);
		} catch (Exception e) {
			HtmlGenerator g;
			g=new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}
	
	public Reply handle(Request request, URLDecoder data) {
		Reply reply=this.createDefaultReply(request, Reply.OK);
		this.username = data.getValue("owner");
		this.filename = data.getValue("importfile");

		// The posted owner is used as sent; the placeholder means no owner was picked, so the form
		// is redrawn with a prompt.
		if (this.username.equals("Select Name")) {
			this.username = "";
			reply.setStream(this.generateForm("Please select an owner name."));
		} else {
			// The path is resolved on the server's own file system, relative to its working
			// directory when not absolute.
			File importFile = new File(this.filename);
			if (importFile.exists()) {
				// The extension test ignores case, so "list.Csv" passes while "list.xls" is
				// refused.
				if (!this.filename.toUpperCase().endsWith(".CSV") &&
					!this.filename.toUpperCase().endsWith(".TXT")) {
					reply.setStream(this.generateForm("Unsupported file type."));
				} else {
					if (OTPServer.GetServer().IsBusy()) {
						reply.setStream(OTPUtils.GenerateBusyReply(this.getServer(),false));
					} else {
						OTPUtils.UpdateBusyReply("WWW/Dalbetec/importprocess.html");
				    reply.setStream(this.generateReply());
				    OTPUser owner = OTPServer.GetServer().GetUser(this.username);
				    // Import format: 0 for CSV files, 1 for text files
				    OTPImportContactsHandler importHandler = new OTPImportContactsHandler(OTPServer.GetServer(),
			  			importFile, (this.filename.toUpperCase().endsWith("CSV")) ? 0 : 1, owner);
			  		// Started after the reply is set, so the client sees the progress page while
			  		// the thread imports. Only names ending in .CSV or .TXT reach this point, so
			  		// the test for "CSV" without the dot splits them exactly into the two formats.
			  		importHandler.start();
		  		}
			  } 
		  } else {
				reply.setStream(this.generateForm("Selected file does not exist."));
		  }
		}
		reply.setNoCache();
		return reply;
	}
}
