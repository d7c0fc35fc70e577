/*
 * Serves a form for importing or restoring the database from an XML file. get sets backupmsg from
 * a backupdone query flag and renders the importrestore.html template. handle reads the choice and
 * the file path, and checks that the file exists and ends in .XML. A restore empties the database
 * and then starts an OTPImportXMLHandler thread with bImport false. An import keeps existing data
 * and passes true. Both paths switch the shared busy page to a progress template and reply with it
 * while the thread works.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.threads.importhandlers.OTPImportXMLHandler;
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

//
//	File:		OTPImportRestoreDB.java
//
//	Purpose:	displays import/restore database dialog/applies user selection
//
public class OTPImportRestoreDB extends PostableFrame {

	//
	// Instance variables
	//
	protected static int	ATTR_NAME	= -1;

	protected String		username;
	
	/**
	 * Status line shown on the form; get resets it to a non-breaking space on every request and
	 * sets it to "Backup complete." when the query carries backupdone.
	 */
	protected String		backupmsg	= " ";
	/**
	 * Submitted XML path; it holds a single space until a POST sets it.
	 */
	protected String		filename	= " ";

	//
	// Class initializer
	//
	static {
		Class cls = null;
		Attribute attr = null;

		try {
			cls = Class.forName("com.dalbetec.otserver.resources.OTPImportRestoreDB");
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
		OTPHtmlGenerator g = new OTPHtmlGenerator("Import/Restore Database");
		g.emitBODYTag(true);
		try {
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/importrestore.html");
			String template = OTPUtils.StringFromFile(inf);

		    // backupmsg is inserted as it is, while filename is HTML-encoded.
		    template = OTPUtils.ReplaceToken(template, "|[backupmsg]|", backupmsg);

		    template = OTPUtils.ReplaceToken(template, "|[filename]|", OTPUtils.EncodeForHTML(filename == null ? "" : filename));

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
			
			String query = request.getQueryString();
			
			backupmsg = "&nbsp;";
			if (query != null) {
				// The query string is parsed with the same URLDecoder that handles POST bodies;
				// only the presence of backupdone matters, so ?backupdone=1 shows the message.
				InputStream in = new ByteArrayInputStream(query.getBytes());
				URLDecoder data = new URLDecoder(in, getOverrideFlag());
				data.parse();

		    	if (data.getValue("backupdone") != null) {
			    	backupmsg = "Backup complete.";
		    	}
			}
			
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

		try {
			if (OTPServer.GetServer() != null) {					//	if valid server instance...
				if (OTPServer.GetServer().IsBusy()) {				//	and it is busy...
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
				}
				else {
					// choice selects restore or import; any value other than "restore" is treated
					// as an import.
					String dowhat = data.getValue("choice");
					filename = data.getValue("importfile");

					File importFile = new File(filename);
					if (importFile.exists()) {
						// Only .XML files are accepted, in any letter case.
						if (filename.toUpperCase().endsWith(".XML")) {

							boolean bImport = true;
							if (dowhat.equals("restore")) {
								// The busy page is set to the restore progress template before the
								// database is dropped, so anyone polling sees a restore in
								// progress.
								OTPUtils.UpdateBusyReply("WWW/Dalbetec/restoreprocess.html");
								OTPUtils.Log("Begin restoring data", 0);
								
								// clear the database
								OTPServer.GetServer().GetDBAccess().SetBusy(OTPLocalDB.kRestore);
								// DropDB runs while the database is marked busy with kRestore, and
								// finally clears that flag even if the drop throws. Such an
								// exception then goes to the outer catch and produces the error
								// page.
								try {
									OTPServer.GetServer().GetDBAccess().DropDB();
								} finally {
									OTPServer.GetServer().GetDBAccess().ClearBusy();
								}
								OTPUtils.Log("Database cleared for import", 0);
								// bImport is false only on the restore path, and it is passed to
								// the handler.
								bImport = false;
							}
							else {	//	otherwise import
								OTPUtils.UpdateBusyReply("WWW/Dalbetec/importprocess.html");
							}
							
							reply.setStream(generateReply());
							OTPImportXMLHandler importHandler = new OTPImportXMLHandler(OTPServer.GetServer(), importFile, bImport);
							importHandler.start();
						}
						else {
							reply.setStream(generateForm("Unsupported file type."));
						}
					}
					else {
						reply.setStream(generateForm("Selected file does not exist."));
					}
				}
			}
		}
		catch (Exception e) {
			// Any exception here is shown as a plain error page with its text instead of the form.
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(e.toString());
			reply.setStream(g);
		}

		reply.setNoCache();
		return reply;
	}
}
