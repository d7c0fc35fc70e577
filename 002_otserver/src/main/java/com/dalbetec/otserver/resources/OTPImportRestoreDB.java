/*
 * Serves an admin page for importing or restoring the database from an XML file that already sits
 * on the server machine. get renders the form from an HTML template and shows a backup notice when
 * the query carries backupdone. handle checks the posted path and, for a restore, drops the
 * database before it starts a background XML import handler. The backupmsg and filename fields
 * persist on the instance between requests, so a path posted to handle reappears in the next
 * rendered form. Unregistered servers get the registration page and busy servers get the busy page
 * instead of the form.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.threads.OTPImportXMLHandler;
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

public class OTPImportRestoreDB extends PostableFrame {
	
	/**
	 * Holds the index returned when the static block registers the "name" string attribute for
	 * this class.
	 */
	protected static int ATTR_NAME = -1;
	protected String  backupmsg = " ";
	protected String  filename = " ";
	// Static initializer.
	static {
		// The class is looked up by its literal name, and the process exits if that lookup fails,
		// because the registration below needs the class object.
		Class	clazz = null;
		Attribute	attribute = null;

		try {
			clazz = Class.forName("com.dalbetec.otserver.resources.OTPImportRestoreDB");
		} catch (Exception ex) { 
			ex.printStackTrace ();
			System.exit (1);
		}
		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
	}
	
	protected String 	username;

	protected HtmlGenerator generateForm(String msg) {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Import/Restore Database");
		g.emitBODYTag(true);
		try { 
			// The template path is resolved against the server root directory; if reading it
			// throws IOException, the page is returned with only the body tag emitted.
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/importrestore.html");
			String template = OTPUtils.StringFromFile(inf);
			template = OTPUtils.ReplaceToken(template, "|[backupmsg]|", backupmsg);
			// The path is HTML-encoded before insertion because it echoes text the user posted.
			template = OTPUtils.ReplaceToken(template, "|[filename]|",
					filename == null ? null : OTPUtils.EncodeForHTML(filename));
			template = OTPUtils.ReplaceToken(template, "|[importmsg]|", msg);
			g.append(template);
		} catch (IOException e) { } 	
		return g;
	}

	protected final HtmlGenerator generateForm() {
		if(OTPServer.GetServer().ServerRegistered())
		{
			if(OTPServer.GetServer().IsBusy())
				return OTPUtils.GenerateBusyReply(getServer(), false);
			else
				return generateForm(null);
		}
		return OTPUtils.GetRegistrationPage(getServer(), true);
	}	
	
	protected HtmlGenerator generateReply(String msg) {
		return OTPUtils.GenerateBusyReply(getServer(), false);	
	}
	
	protected final HtmlGenerator generateReply() {
		return generateReply(null);
	}

	public Reply get(Request request)
	{
		Reply	reply = createDefaultReply(request, 200);
		try { 
			String query = request.getQueryString();
			// This is reset on every GET, so the backup notice appears only when this request's
			// query includes a backupdone key, whatever its value.
			backupmsg = "&nbsp;";
			if (query != null) {
				InputStream in = new ByteArrayInputStream(query.getBytes());
				URLDecoder data = new URLDecoder(in, getOverrideFlag());
				data.parse();
				if(data.getValue("backupdone") != null)
				{
					backupmsg = "Backup complete.";
				}
			}
			reply.setStream(generateForm());
		} catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + 
					" Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}


	public Reply handle(Request request, URLDecoder data)
	{
		Reply	reply = createDefaultReply(request, 200);
		try { 
			if(OTPServer.GetServer() == null)
			{
			}
			else if(OTPServer.GetServer().IsBusy())
			{
				reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
			}
			else
			{
				String dowhat = data.getValue("choice");
				filename = data.getValue("importfile");
				// The posted value is used as a path on the server's own file system; the file
				// itself is not uploaded.
				File importFile = new File(filename);
				if(importFile.exists())
				{
					boolean bImport = true;
					// The check is case-insensitive: "data.xml" becomes "DATA.XML" and passes,
					// while "data.xml.bak" fails and re-renders the form with an error.
					if(!filename.toUpperCase().endsWith(".XML"))
					{
						reply.setStream(generateForm("Unsupported file type."));
					}
					else
					{
						if(dowhat.equals("restore")) // restore
						{	
							OTPUtils.UpdateBusyReply("WWW/Dalbetec/restoreprocess.html");
							OTPUtils.Log("Begin restoring data", 0);
							// The busy flag is held only around DropDB; the finally block clears
							// it even if the drop throws, and the exception then reaches the outer
							// catch.
							OTPServer.GetServer().GetDBAccess().SetBusy(12);
							try {
								OTPServer.GetServer().GetDBAccess().DropDB();
							} finally {
								OTPServer.GetServer().GetDBAccess().ClearBusy();
							}
							OTPUtils.Log("Database cleared for import", 0);
							// false is passed to the handler for a restore into the just-cleared
							// database, while an import keeps true.
							bImport = false;
						}
						else
						{
							OTPUtils.UpdateBusyReply("WWW/Dalbetec/importprocess.html");
						}
						// The reply is set before the handler starts, and handle does not wait for
						// the import to finish.
						reply.setStream(generateReply());
						OTPImportXMLHandler importHandler = new OTPImportXMLHandler(OTPServer.GetServer(), importFile, bImport);
						importHandler.start();
					}
				}
				else
					reply.setStream(generateForm("Selected file does not exist."));
			}
			
		} catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + 
					" Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}
}
