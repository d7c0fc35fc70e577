/*
 * Serves the backup settings page and starts backup, rebuild or restore jobs. A GET whose query
 * holds "rebuild" or "restore" launches an OTPBackupHandler thread; any other GET renders the
 * settings form. A POST either launches a plain backup or parses, tests and saves a new start
 * hour, interval and directory. Both paths load backupDir, backupStart and backupFreq into
 * instance fields that generateForm then reads, so those fields must be set before the form is
 * built. No job starts while the server reports itself busy; the busy page is returned instead.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.settings.BackupSettings;
import com.dalbetec.otserver.threads.admin.OTPBackupHandler;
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

/** The OTPBackup class extends the Jigsaw PostableFrame, to process web
  * requests for Backups
  */
public class OTPBackup extends PostableFrame {

	/**
	 * Index of the "name" attribute in Jigsaw's attribute registry, filled by the static block
	 * below when the class loads.
	 */
	protected static int ATTR_NAME = -1;

	static {
		Class clazz = null;
		Attribute attribute = null;

		try {
			// If the class cannot be found the process exits, because no attribute index could be
			// registered.
			clazz = Class.forName("com.dalbetec.otserver.resources.OTPBackup");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		attribute =
			new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
	}

	/**
	 * Per-request settings copied either from the server or from the posted form; generateForm
	 * reads all three.
	 */
	protected String backupDir;
	protected int backupStart;
	protected int backupFreq;

	/**
	 * Replaces the five HTML-special characters with entities so the text can sit inside markup or
	 * attribute values; for example a<"b" becomes a&lt;&quot;b&quot;. A null input is returned as
	 * null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Fills backup.html by substituting the status message, the escaped directory and two menus
	 * whose selected entry comes from backupStart and backupFreq. An IOException from any template
	 * read is swallowed, so the generator is returned without the template text.
	 */
	protected HtmlGenerator generateForm(String msg) {
		OTPHtmlGenerator g = new OTPHtmlGenerator ("Backup Database");
		g.emitBODYTag (false);
		try {
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/backup.html");
			String template = OTPUtils.StringFromFile(inf);

			template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);
			template = OTPUtils.ReplaceToken(template, "|[backupdir]|", escapeHtml(backupDir));

			// Converts the 24-hour backupStart into the menu's label: 0 gives "12 AM", 9 gives "9
			// AM", 12 gives "12 PM" and 15 gives "3 PM". handle reverses this mapping when the
			// form is posted.
			String startTimeString = "12 AM";

			if (backupStart < 12)
			{
				if (backupStart == 0)
			    {
					startTimeString = "12 AM";
				}
				else
				    startTimeString = Integer.toString(backupStart) + " AM";
			}
			else if (backupStart == 12)
			{
				startTimeString = Integer.toString(backupStart) + " PM";
			}
			else
			{
				startTimeString = Integer.toString(backupStart - 12) + " PM";
			}

			File  menufile = new File(getServer().getRootDirectory(), "WWW/Dalbetec/backupstartmenu.html");
			String backupstartmenu = OTPUtils.StringFromFile(menufile);
			backupstartmenu = OTPUtils.GetHTMLMenu(backupstartmenu, startTimeString);
			template = OTPUtils.ReplaceToken(template, "|[backupstartmenu]|", backupstartmenu);

			// The interval menu entry is matched by the plain hour count, so 24 selects "24".
			String frequencyString = Integer.toString(backupFreq);


			menufile = new File(getServer().getRootDirectory(), "WWW/Dalbetec/backuptimesmenu.html");
			String backuptimesmenu = OTPUtils.StringFromFile(menufile);
			backuptimesmenu = OTPUtils.GetHTMLMenu(backuptimesmenu, frequencyString);
			template = OTPUtils.ReplaceToken(template, "|[backuptimesmenu]|", backuptimesmenu);


			g.append (template);
		} catch (IOException e) {

		}
		return g;
	}

	/**
	 * Only a registered, idle server gets the form, with a single space as its status message;
	 * otherwise the registration page or the busy page is returned.
	 */
	protected final HtmlGenerator generateForm() {
		if (OTPServer.GetServer().ServerRegistered())
		{
			if (OTPServer.GetServer().IsBusy())
				return OTPUtils.GenerateBusyReply(getServer(), false);
			else
				return generateForm(" ");
		}
		else
		{
			return OTPUtils.GetRegistrationPage(getServer(), true);
		}
	}

	/**
	 * Answers with the busy page in every case; callers first point that page at
	 * backupprocess.html through UpdateBusyReply, so it shows backup progress.
	 */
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
			String query = request.getQueryString();
			int nFromWhere = 0;

			if (query != null)
			{
				// The query string is run through Jigsaw's form decoder to read its name/value
				// pairs; "rebuild" wins when both keys are present.
				InputStream in  = new ByteArrayInputStream(query.getBytes());
				URLDecoder  data = new URLDecoder(in, getOverrideFlag());
				data.parse();

				if (data.getValue("rebuild") != null)
					nFromWhere = 1;

				else if (data.getValue("restore") != null)
					nFromWhere = 2;
			}

			backupDir = OTPServer.GetServer().GetBackupDirectory();

			BackupSettings settings = OTPServer.GetServer().GetBackupSettings();

			// Without saved settings the form defaults to a midnight start every 24 hours.
			if (settings != null)
			{
				backupStart = settings.GetBackupStartHour();
				backupFreq = settings.GetBackupInterval();
			}
			else
			{
				backupStart = 0;
				backupFreq = 24;
			}

			// rebuild or restore the DB
			if (nFromWhere != 0)
			{
				String backupfilename = OTPServer.GetServer().GetDefaultBackupName();

				if (OTPServer.GetServer().IsBusy())
					reply.setStream (OTPUtils.GenerateBusyReply (getServer(), false));
				else
				{
					// The busy template is switched and the reply built before the handler thread
					// starts, so the progress page is what the user gets while the job runs. The
					// handler receives 1 for a rebuild request and 2 for a restore request.
					OTPUtils.UpdateBusyReply("WWW/Dalbetec/backupprocess.html");
					reply.setStream(generateReply());
					OTPBackupHandler backup = new OTPBackupHandler(OTPServer.GetServer(), backupfilename, nFromWhere);
					backup.start();
				}
			}
			else
				reply.setStream(generateForm());
		}
		catch (Exception e)
		{
			HtmlGenerator g = new HtmlGenerator (OTPServer.GetServer().fAppName + " Error");
			g.append (e.toString());
			reply.setStream (g);
		}
		reply.setNoCache ();
		return reply;
	}

	/**
	 * Processes the posted form: doBackup equal to "yes" starts a backup thread with mode 0; any
	 * other value is treated as a settings update.
	 */
	public Reply handle (Request request, URLDecoder data) {
		Reply   reply = createDefaultReply (request, 200);

		String sDoBackup = data.getValue("doBackup");

		boolean bDoBackup = sDoBackup.equals("yes");

		try
		{
			if (bDoBackup)
			{
				String backupfilename = OTPServer.GetServer().GetDefaultBackupName();

				if (OTPServer.GetServer() != null)
				{
					if (OTPServer.GetServer().IsBusy())
						reply.setStream (OTPUtils.GenerateBusyReply (getServer(), false));
					else
					{
						OTPUtils.UpdateBusyReply("WWW/Dalbetec/backupprocess.html");
						reply.setStream(generateReply());
						OTPBackupHandler backup = new OTPBackupHandler(OTPServer.GetServer(), backupfilename, 0);
						backup.start();
					}
				}
			}
			else
			{
				String sBackupFrequency = data.getValue("frequency");
				backupFreq = Integer.parseInt(sBackupFrequency);

				String sBackupStart = data.getValue("starttime");

				// starttime has the menu's "H AM" or "H PM" form; "3 PM" splits at the space into
				// 3 and "PM", giving 15, while "12 AM" gives 0 and "12 PM" stays 12. Text without
				// a space makes indexOf return -1, substring throws, and the error page is shown.
				int nPos = sBackupStart.indexOf(' ');
				String sTime = sBackupStart.substring(0, nPos);

				backupStart = Integer.parseInt(sTime);

				String sAMPM = sBackupStart.substring(nPos + 1);

				if (sAMPM.equals("PM") && backupStart < 12)
					backupStart += 12;
				else if (sAMPM.equals("AM") && backupStart == 12)
					backupStart = 0;

				backupDir = data.getValue("backupdir");

				// only update the settings if the directory is writable
				File tempDir = new File(backupDir);
				// Settings are saved and the server's backup schedule reinitialised only when the
				// directory passes the write test; otherwise the form comes back with the
				// submitted values and an "Invalid directory." message.
				boolean bCanAccess = OTPUtils.TestWriteDir(tempDir);

				if (bCanAccess)
				{
					BackupSettings newSettings = new BackupSettings(backupStart, backupFreq, backupDir);

					OTPServer.GetServer().SetBackupSettings(newSettings);
					OTPServer.GetServer().InitBackupInfo();

					reply.setStream(generateForm("Backup settings updated."));
				}
				else
					reply.setStream(generateForm("Invalid directory."));
			}
		}
		catch (Exception e)
		{
			HtmlGenerator g = new HtmlGenerator (OTPServer.GetServer().fAppName + " Error");
			// The exception text is escaped before it is placed in the HTML error page.
			g.append (escapeHtml(e.toString()));
			reply.setStream (g);
		}

		reply.setNoCache ();
		return reply;
	}
}
