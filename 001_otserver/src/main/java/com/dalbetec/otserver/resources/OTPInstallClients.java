/*
 * Serves one of three client installer pages, chosen by the type query parameter: desk, web, or
 * any other value for the BlackBerry sync page, which also needs an active BBSync licence.
 * generateForm loads the chosen template and fills in an address with port, the local host name
 * with port, and a display value for the free-trial note. get parses the query into m_type before
 * rendering. A POST clears the server message and re-renders the page with whatever m_type the
 * last GET left.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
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

//
//	File:		OTPInstallClients.java
//
//	Purpose:	Displays the desktop, web or BlackBerry sync client installer page
//
public class OTPInstallClients extends PostableFrame {

	//
	// Instance variables
	//
	protected static int ATTR_NAME = -1;
	/**
	 * Page type from the last GET; generateForm reads it, and later POSTs reuse it.
	 */
	protected String m_type;

	//
	// Class initializer
	//
	static {
		Class cls = null;
		Attribute attr = null;
		
		try {
			cls = Class.forName("com.dalbetec.otserver.resources.OTPInstallClients");
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		
		// Registers an editable "bigname" string attribute, not the "name" attribute the import
		// frames register.
		attr = new StringAttribute("bigname", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
	}
	
	//
	// Generate form page
	//
	protected HtmlGenerator generateForm(ServerInterface server) {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Install Clients");
		g.emitBODYTag(false);
		try {
			File inf;

			// "desk" and "web" pick their templates; any other value falls through to the
			// BlackBerry sync page.
			if (m_type.equals("desk")) {
				inf = new File(server.getRootDirectory(), "WWW/Dalbetec/desktopscheduler.html");
			}
			else if (m_type.equals("web")) {
				inf = new File(server.getRootDirectory(), "WWW/Dalbetec/webscheduler.html");
			}
			else {
				// The licence is checked only for the sync page; without it, the unauthorized page
				// is returned instead of the template.
				if (!OTPServer.GetServer().BBSyncActive()) {
					return OTPUtils.GetUnathorizedPage(getServer(), "BlackBerry Sync", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " BlackBerry Sync.");
				}

				inf = new File(server.getRootDirectory(), "WWW/Dalbetec/bbsync.html");
			}
			
			String template = OTPUtils.StringFromFile(inf);
			// The local host is resolved first; an UnknownHostException here ends generation, so
			// the generator is returned without the template.
			InetAddress localAddress = InetAddress.getLocalHost();
			String port = Integer.toString(server.getPort());
			String addressPort;
			
			// ask the remote service for the public address; fall back to the local address
			try {
				URL otweburl = new URL("http://ipreport.example/cgi-bin/reportip.cgi");
				URLConnection otserverconnection = otweburl.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(otserverconnection.getInputStream()));
				String urltext = in.readLine();
				in.close();
				((HttpURLConnection) otserverconnection).disconnect();
				addressPort = urltext + ":" + port;
			} catch (IOException ioe) {
			    
			    addressPort = localAddress.getHostAddress() + ":" + port;
			}

			template = OTPUtils.ReplaceToken(template, "|[serveripaddress]|", addressPort);
			// The machine-name placeholder uses the local host name instead of an address, with
			// the same port.
			addressPort = localAddress.getHostName() + ":" + Integer.toString(server.getPort());
			template = OTPUtils.ReplaceToken(template, "|[servermachinename]|", addressPort);
			// Inserts "inherit" on demo servers and "none" otherwise, which controls whether the
			// free-trial note is displayed.
			template = OTPUtils.ReplaceToken(template, "|[freetrialnote]|", OTPServer.GetServer().IsDemo() ? "inherit" : "none");
		
			g.append(template);
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}
		return g;
	}

	//
	// Generate form page
	//
	protected final HtmlGenerator generateForm() {
		if (!OTPServer.GetServer().ServerRegistered()) {
			return OTPUtils.GetRegistrationPage(getServer(), true);
		}
		if(OTPServer.GetServer().IsBusy()) {
			return OTPUtils.GenerateBusyReply(getServer(), false);
		}
		return generateForm(getServer());
	}

	//
	// Generate reply page
	//
	protected final HtmlGenerator generateReply() {
		// The reply is the same checked form that get renders.
		return generateForm();
	}
	
	//
	// Handle a GET request
	//
	public Reply get(Request request) {
		Reply reply = createDefaultReply( request, 200);
		try {
			String query = request.getQueryString();
			// The query string is decoded with the same URLDecoder used for form posts, and only
			// the type value is kept.
			InputStream in = new ByteArrayInputStream(query.getBytes());
			URLDecoder data = new URLDecoder(in, getOverrideFlag());
			data.parse();
			m_type = data.getValue("type");
			reply.setStream(generateForm());
		}
		catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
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

		// The server message is reset to "None" before the page is re-rendered.
		OTPServer.GetServer().SetMsg("None");
		reply.setStream(generateReply());
		reply.setNoCache();
		return reply;
	}
}
