/*
 * Serves the online scheduling getting-started page. generateForm() first checks the server's
 * registration and busy state and returns the registration page or a busy reply. Otherwise
 * generateForm(server) loads an HTML template from the server root and fills its |[serverurl]|
 * token with an address and the server's port. get wraps the result in a 200 reply and shows the
 * exception text on failure, while handle resets the server message to "None" and returns the same
 * page.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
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

// --(PUBLIC CLASS OTOS GET STARTED PAGE)---------------------------------------------------------------------------------------------
/**
 * The OT Online Appt Sched getting started page
 */
public class OTOSGetStarted extends PostableFrame {

	/**
	 * Registry index for the "bigname" attribute, set by the static block.
	 */
	static protected int ATTR_NAME = -1;

	static {
			Class      frameClass = null;
			Attribute       attr = null;
			
			try {
				frameClass = Class.forName("com.dalbetec.otserver.resources.OTOSGetStarted");
			} catch (Exception ex) {
				ex.printStackTrace();
				System.exit(1);
			}
		
			attr = new StringAttribute("bigname", null, Attribute.EDITABLE);
			ATTR_NAME = AttributeRegistry.registerAttribute(frameClass, attr);
		}

	protected HtmlGenerator generateForm(ServerInterface server) {
		OTPHtmlGenerator   g =	new OTPHtmlGenerator("Getting Started");
	  	g.emitBODYTag(false);
 		try {
			// Get the HTML template file
			File inf = new File(server.getRootDirectory(), "WWW/Dalbetec/onlineapptschedgetstarted.html");
			String template = OTPUtils.StringFromFile(inf);
			// Get the server's IP
			String port = Integer.toString(server.getPort());
			String serverURL;
     		try {
       			// A remote script is asked for this host's address; its first line plus ":" and
       			// the port becomes the server URL, so a returned line A and port 8001 give
       			// "A:8001".
       			URL otweburl =		new URL("http://www.appsched.example/cgi-bin/reportip.cgi");
       			URLConnection otserverconnection =		otweburl.openConnection();
       			// The cgi returns the IP as a line type string
       			BufferedReader in =			new BufferedReader(new InputStreamReader(otserverconnection.getInputStream()));
       			String urltext = in.readLine();
       			in.close();
       			((HttpURLConnection) otserverconnection).disconnect();
       			serverURL = urltext + ":" + port;
       		}
     		catch (IOException ioe)
     			{
       			// Could not access ot webpage use local address
       			InetAddress localAddress =			InetAddress.getLocalHost();
       			serverURL = localAddress.getHostAddress() + ":" + port;
       		}
     		template = OTPUtils.ReplaceToken(template, "|[serverurl]|", serverURL);
     		g.append(template);
     	}
   		catch (UnknownHostException ex)
   			{
   		}
   		catch (IOException ex)
   			{
   		}
		return g;
	}

	/**
	 * Unregistered servers get the registration page, registered but busy ones get the busy reply,
	 * and only otherwise is the template page built.
	 */
	protected final HtmlGenerator generateForm() {
	 	if (OTPServer.GetServer().ServerRegistered())
   			if (OTPServer.GetServer().IsBusy())
       			return OTPUtils.GenerateBusyReply(getServer(), false);
   			else
       			return generateForm(getServer());
		else
			return OTPUtils.GetRegistrationPage(getServer(), true);
	}

	protected final HtmlGenerator generateReply() {
		return generateForm();
	}

	public Reply get(Request request) {
		Reply   reply; // Reply to return
		// Create the reply
		reply = createDefaultReply(request, 200);
 		try {
      		// Exceptions from generateForm are shown as page text, but the status stays 200.
      		reply.setStream(generateForm());
      	}
		catch (Exception ex0)
			{
			HtmlGenerator  g =	new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append(ex0.toString());	   
			reply.setStream(g);
		  	}
	  	reply.setNoCache();
		return reply;
	}

	public Reply handle(Request request, URLDecoder data) {
		Reply       reply; // Reply to return
		reply = createDefaultReply(request, 200);
		// Clear error to start
		OTPServer.GetServer().SetMsg("None");
		reply.setStream(generateReply());
		reply.setNoCache();
		return reply;
	}

}
// --(END PUBLIC CLASS OTOS GET STARTED PAGE)-----------------------------------------------------------------------------------------
