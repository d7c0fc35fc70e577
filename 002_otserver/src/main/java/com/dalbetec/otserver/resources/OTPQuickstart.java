package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ServerInterface;
import org.w3c.tools.resources.StringAttribute;

/**
 * Jigsaw frame that serves the quick start page, with the local IP address filled in for the
 * template's server address token.
 */
public class OTPQuickstart
	extends PostableFrame
{
	/**
	 * The index of the registered name attribute
	 */
	protected static int ATTR_NAME = -1;

	/** The name of the user */
	protected String username;

	/**
	 * The static initialiser. Registers the different attributes this frame has
	 */

	static
	{
		Class cls = null;
		Attribute attribute = null;
		try
		{
			// The class literal would do the same, but a failed lookup here ends the whole process
			// instead of leaving the attribute unregistered.
			cls = Class.forName("com.dalbetec.otserver.resources.OTPQuickstart");
		} catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		attribute = new StringAttribute("bigname", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
	}

	/**
	 * Generates the quick start page.
	 * 
	 * @return The generated page.
	 */

	protected HtmlGenerator generateForm(ServerInterface server)
	{
		OTPHtmlGenerator g;

		g = new OTPHtmlGenerator("Quick Start");

		g.emitBODYTag(false);
		// Unreadable templates and unresolvable hosts are both swallowed, leaving a page with only
		// the body tag and no error text.
		try
		{
			// Getting to the file.
			File inf = new File(server.getRootDirectory(),
					"WWW/Dalbetec/quickstart.html");

			// Form generation
			String template = OTPUtils.StringFromFile(inf);
			// The address comes from the host running the server, not from the request, so a
			// machine with several interfaces shows whichever one this lookup returns.
			InetAddress localAddress = InetAddress.getLocalHost();
			template = OTPUtils.ReplaceToken(template, "|[serveripaddress]|",
					localAddress.getHostAddress());
			g.append(template);
		} catch (UnknownHostException ex)
		{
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
		// Registration is checked before busy, so an unregistered server shows the registration
		// page even while busy.
		if (!(OTPServer.GetServer().ServerRegistered()))
		{
			return OTPUtils.GetRegistrationPage(getServer(), true);
		} else
		{
			if (OTPServer.GetServer().IsBusy())
			{
				return OTPUtils.GenerateBusyReply(getServer(), false);
			}
			return generateForm(getServer());
		}
	}

	/**
	 * Generate the body of the reply.
	 */

	protected final HtmlGenerator generateReply()
	{
		return generateForm();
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
			// Generate the form
			reply.setStream(generateForm());
		} catch (Exception e)
		{
			// Reading the application name here throws again if the server instance is null, and
			// that exception escapes get().
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName
					+ " Error");
			g.emitBODYTag(false);
			g.append(e.toString());
			reply.setStream(g);
		}
		// Don't cache
		reply.setNoCache();
		return reply;
	}

	/**
	 * The POST handler. Resets the server message and generates the form again.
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

		// POST carries no form fields to use; it only clears the server message to "None" before
		// rebuilding the page.
		OTPServer.GetServer().SetMsg("None");
		reply.setStream(generateReply());
		reply.setNoCache();

		return reply;
	}

}
