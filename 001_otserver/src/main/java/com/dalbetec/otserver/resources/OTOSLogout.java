/*
 * Ends an online scheduling session and renders the main screen with no session attached. get
 * decodes the "session" query value, removes that session from the manager when it exists, then
 * renders; handle only renders. generateReply picks a message from the server's licensing and
 * availability state and passes it, with a login flag, to the main display generator, whose XML is
 * transformed with osmain.xsl. XSL and parser failures are written into the page, and any other
 * exception in get becomes a 500 reply with the exception text.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.apptsched.session.OnlineSessionManager;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSMainDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTOSLogout extends PostableFrame
{
	/**
	 * Index the attribute registry returns for the editable "name" attribute; -1 until the static
	 * block runs.
	 */
	protected static int	           ATTR_NAME	      = -1;

	/**
	 * Registers the "name" attribute when the class loads; a failed class lookup exits the JVM
	 * with status 1.
	 */
	static
	{
		Class clazz = null;
		Attribute attribute = null;
		try
		{
			clazz = Class.forName("com.dalbetec.otserver.resources.OTOSLogout");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		attribute = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
	}

	/**
	 * User agent of the most recent request, handed to the display generator.
	 */
	protected String	              m_browserName	= "";

	/**
	 * Whenever a message is chosen, bAllowLogins is forced to false.
	 */
	protected HtmlGenerator generateReply(boolean bAllowLogins)
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Online Appointment Scheduling Logout");
		g.emitBODYTag(false);
		String msg = "";
		try
		{
			File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/osmain.xsl");

			// check for demo expired or no registered copy
			if (!bAllowLogins
			    && !OTPServer.GetServer().WasDemo()
				&& !OTPServer.GetServer().AnnualExpired())
			{
				if (OTPServer.GetServer().IsBusy()
					|| OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled())
				{
					msg = "Online Appointment Scheduling is temporarily unavailable.  Please try again later.";
					bAllowLogins = false;
				}
				else
				{
					bAllowLogins = false;
					if (OTPServer.GetServer().OEMVersion())
						msg = "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Online Appointment Scheduling.";
					else
						msg = "You do not have a registered copy of Example Suite Online Appointment Scheduling.  Call toll-free: 1-800-555-0100 or visit our website to purchase this add-on: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
				}
			}
			else if (OTPServer.GetServer().WasDemo())
			{
				if (OTPServer.GetServer().OEMVersion())
					msg = "Your demo has expired.";
				else
					msg = "Your demo has expired. Call toll-free: 1-800-555-0100 or visit our website to obtain a license: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
				bAllowLogins = false;
			}
			else if (OTPServer.GetServer().AnnualExpired())
			{
				if (OTPServer.GetServer().OEMVersion())
					msg = "This license has expired.";
				else
					msg = "This license has expired. Call toll-free: 1-800-555-0100 or visit our website to renew your license: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
				bAllowLogins = false;
			}

			// The session is null because the visitor has logged out; msg stays empty when no
			// condition applied.
			OSMainDisplayGenerator loginGen = new OSMainDisplayGenerator(null, m_browserName, msg, bAllowLogins);

			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			Document responseXML = myBuilder.newDocument();
			loginGen.CreateXML(responseXML);
			XSLTHandler myHandler = new XSLTHandler();
			// msg holds the rendered HTML on success or the error text on failure, and is appended
			// once below.
			msg = myHandler.Transform(responseXML, xslFile);
		}
		catch (IOException e)
		{
			msg = "Error,login result xsl file not found.";
		}
		catch (ParserConfigurationException pce)
		{
			msg = "Error, cannot configure document parser - " + pce.toString();
		}

		g.append(msg);
		return g;
	}

	public Reply get(Request request)
	{
		m_browserName = request.getUserAgent();

		try
		{
			Reply reply = createDefaultReply(request, 200);

			String query = request.getQueryString();
			// The request needs a query string; without one, the catch below returns the 500 page.
			InputStream in = new ByteArrayInputStream(query.getBytes());
			URLDecoder data = new URLDecoder(in, getOverrideFlag());
			data.parse();
			String sessionid = data.getValue("session");
			String ID = SessionID.Decode(sessionid);
			OnlineSessionManager manager = OTPServer.GetServer().GetOnlineSchedManager();
			OnlineSession curSession = manager.GetSession(ID);
			// An unknown session ID removes nothing, and the page is still rendered.
			if (curSession != null)
				manager.RemoveSession(ID);

			// Login is offered again only when clients are accepted, scheduling is active and the
			// setting is not disabled.
			reply.setStream(generateReply(OTPServer.GetServer().AcceptClients()
										  && OTPServer.GetServer().OnlineSchedulingActive()
										  && !OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled()));
			reply.setNoCache();
			return reply;

		}
		catch (Exception e)
		{
			Reply reply = createDefaultReply(request, 500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append(e.toString());
			reply.setStream(g);
			reply.setNoCache();
			return reply;
		}

	}

	public Reply handle(Request request, URLDecoder data)
	{
		m_browserName = request.getUserAgent();

		Reply reply = createDefaultReply(request, 200);

		// A posted logout removes no session, and its login flag leaves out the disabled-setting
		// check that get applies.
		reply.setStream(generateReply(OTPServer.GetServer().AcceptClients() && OTPServer.GetServer().OnlineSchedulingActive()));
		reply.setNoCache();
		return reply;
	}
}
