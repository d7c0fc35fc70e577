package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.threads.OTPRebuildHandler;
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
 * Jigsaw frame that starts a database rebuild on a background thread and shows a backup message on
 * GET.
 */
public class OTPRebuildDB
	extends PostableFrame
{
	/**
	 * The index of the registered name attribute
	 */
	protected static int ATTR_NAME = -1;

	/** The name of the user */
	protected String username;

	/** A global msg */
	protected String msg = " ";

	/**
	 * The static initialiser. Registers the different attributes this frame has
	 */

	static
	{
		Class cls = null;
		Attribute attribute = null;
		try
		{
			cls = Class.forName("com.dalbetec.otserver.resources.OTPRebuildDB");
		} catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
	}

	/**
	 * Generates the rebuild page showing the given message.
	 * 
	 * @return The generated page.
	 */

	protected HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator g;

		g = new OTPHtmlGenerator("Rebuild Database");

		g.emitBODYTag(true);
		try
		{
			// Getting to the file.
			File inf = new File(getServer().getRootDirectory(),
					"WWW/Dalbetec/rebuild.html");

			// Form generation
			String template = OTPUtils.StringFromFile(inf);
			template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer
					.GetServer().fAppName);
			template = OTPUtils.ReplaceToken(template, "|[backupmsg]|", msg);
			g.append(template);
		} catch (IOException e)
		{
		}
		return g;
	}

	/**
	 * Generates the form, or the registration or busy page when appropriate.
	 * 
	 * @return The generated form.
	 */

	protected final HtmlGenerator generateForm()
	{
		if (!(OTPServer.GetServer().ServerRegistered()))
		{
			return OTPUtils.GetRegistrationPage(getServer(), true);
		} else
		{
			if (OTPServer.GetServer().IsBusy())
			{
				return OTPUtils.GenerateBusyReply(getServer(), false);
			}
			return generateForm(msg);
		}
	}

	/**
	 * Generate a reply after processing.
	 */

	protected HtmlGenerator generateReply(String msg)
	{
		// The msg argument is ignored: after a rebuild starts, the reply is always the busy page.
		return OTPUtils.GenerateBusyReply(getServer(), false);
	}

	/**
	 * Generate the body of the reply.
	 */

	protected final HtmlGenerator generateReply()
	{
		return generateReply(null);
	}

	/**
	 * The GET default handler.
	 * 
	 * @param request
	 *            The request to process
	 * @return A Reply object
	 */

	public Reply get(Request request)
	{
		Reply reply = createDefaultReply(request, 200);
		try
		{
			String query = request.getQueryString();
			// Reset on every GET so a previous "Backup complete." does not carry over; any
			// backupdone value, even empty, sets it again.
			msg = "&nbsp;";
			if (query != null)
			{
				// The query string is fed through the form decoder so it parses like POST data;
				// getBytes uses the platform charset.
				InputStream in = new ByteArrayInputStream(query.getBytes());
				URLDecoder data = new URLDecoder(in, getOverrideFlag());
				data.parse();
				String lastbackup = data.getValue("backupdone");
				if (lastbackup != null)
					msg = "Backup complete.";
			}
			// Generate the form
			reply.setStream(generateForm());
		} catch (Exception e)
		{
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName
					+ " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		// Don't cache
		reply.setNoCache();
		return reply;
	}

	/**
	 * The POST handler. Starts the database rebuild unless the server is busy.
	 * 
	 * @param request
	 *            The request to process
	 * @param data
	 *            The decoded form data
	 * @return A Reply object
	 */

	public Reply handle(Request request, URLDecoder data)
	{
		Reply reply = createDefaultReply(request, 200);

		try
		{
			// When there is no server instance, the reply keeps its default empty 200 body.
			if (OTPServer.GetServer() != null)
			{
				if (OTPServer.GetServer().IsBusy())
				{
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
				} else
				{
					// The busy page template must be switched before the reply is built and before
					// the thread starts, or the reply shows the previous process page.
					OTPUtils.UpdateBusyReply("WWW/Dalbetec/rebuildprocess.html");
					reply.setStream(generateReply());

					OTPRebuildHandler rebuild = new OTPRebuildHandler(OTPServer
							.GetServer());
					// The busy check and the thread start are not atomic, so two near-simultaneous
					// POSTs can both start a rebuild.
					rebuild.start();
				}
			}
		} catch (Exception e)
		{
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName
					+ " Error");
			g.append(e.toString());
			reply.setStream(g);
		}

		reply.setNoCache();

		return reply;
	}

}
