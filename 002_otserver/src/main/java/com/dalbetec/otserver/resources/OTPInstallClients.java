/*
 * Serves the page for installing scheduler clients and picks a desktop or web template by the
 * "type" query parameter. get stores that parameter in m_type and renders the page. The template
 * receives the server's local IP address and host name, each joined with the server port. handle
 * sets the server message to "None" and re-renders using the m_type left by the last GET.
 * Unregistered or busy servers get the registration or busy page instead.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

public class OTPInstallClients extends PostableFrame {

	/**
	 * Holds the index from registering the "bigname" attribute in the static block.
	 */
	protected static int ATTR_NAME = -1;

	// Static initializer.
	static {
		Class	clazz = null;
		Attribute	attribute = null;

		try {
			clazz = Class.forName("com.dalbetec.otserver.resources.OTPInstallClients");
		} catch (Exception ex) { 
			ex.printStackTrace ();
			System.exit (1);
		}
		attribute = new StringAttribute("bigname", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
	}
	
	/**
	 * This is shared across requests and must be set by get before handle renders, because
	 * generateForm calls equals on it.
	 */
	protected String 	m_type;
	
	protected HtmlGenerator generateForm(ServerInterface server) {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Install Clients");
		g.emitBODYTag(false);
		try { 
			File	inf;
			// Only the exact value "desk" selects the desktop page; any other non-null type gets
			// the web page.
			if(m_type.equals("desk"))
			{
				inf = new File(server.getRootDirectory(),
						"WWW/Dalbetec/desktopscheduler.html");
			}
			else
			{
				inf = new File(server.getRootDirectory(),
						"WWW/Dalbetec/webscheduler.html");
			}
			String template = OTPUtils.StringFromFile(inf);
			
			InetAddress		localAddress = InetAddress.getLocalHost();
			String			addressPort = localAddress.getHostAddress() + ":" + 
					Integer.toString(server.getPort());
			template = OTPUtils.ReplaceToken(template, "|[serveripaddress]|", addressPort);
			addressPort = localAddress.getHostName() + ":" + 
					Integer.toString(server.getPort());
			template = OTPUtils.ReplaceToken(template, "|[servermachinename]|", addressPort);
			
			g.append(template);
		} catch (UnknownHostException e) {
		} catch (IOException e) { } 	

		return g;
	}

	protected final HtmlGenerator generateForm() {
		if(OTPServer.GetServer().ServerRegistered())
		{
			if(OTPServer.GetServer().IsBusy())
				return OTPUtils.GenerateBusyReply(getServer(), false);
			else
				return generateForm(this.getServer());
		}
		return OTPUtils.GetRegistrationPage(getServer(), true);
	}

	protected final HtmlGenerator generateReply() {
		return generateForm();
	}
	
	public Reply get(Request request)
	{
		Reply	reply = createDefaultReply(request, 200);
		try { 
			String query = request.getQueryString();
			// When there is no query string, getBytes throws, and the catch renders the error
			// page.
			InputStream in = new ByteArrayInputStream(query.getBytes());
			URLDecoder data = new URLDecoder(in, getOverrideFlag());
			data.parse();
			m_type = data.getValue("type");
			reply.setStream(generateForm());
		} catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + 
					" Error");
			g.emitBODYTag(false);
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}

	public Reply handle(Request request, URLDecoder data) {
		Reply	reply = createDefaultReply(request, 200);
		// The message is set before rendering, and the reply is the same page a GET would produce
		// with the stored type.
		OTPServer.GetServer().SetMsg("None");
		reply.setStream(generateReply());
		reply.setNoCache();
		return reply;
	}
}
