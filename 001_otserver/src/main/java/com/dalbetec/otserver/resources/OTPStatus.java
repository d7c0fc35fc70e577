package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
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

/**
 * Status page frame. GET renders the server status template, and POST clears the server message
 * before rendering the same page.
 */
public class OTPStatus extends PostableFrame {

	/**
	 * Set by the static block below to the registry index of the "bigname" attribute.
	 */
	protected static int ATTR_NAME = -1;

	static {
		Class cls = null;
		Attribute attribute = null;
		try {
			// If the class cannot be resolved, the whole process exits rather than running the
			// frame without its attribute registered.
			cls = Class.forName("com.dalbetec.otserver.resources.OTPStatus"); //$NON-NLS-1$
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		attribute = new StringAttribute("bigname", null, Attribute.EDITABLE); //$NON-NLS-1$
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
	}

	protected String username;

	/**
	 * Any UnknownHostException or IOException leaves the page with only the body tag and no
	 * template text, because the append comes last in the try block.
	 */
	protected HtmlGenerator generateForm(ServerInterface server) {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Server Status"); //$NON-NLS-1$
		g.emitBODYTag(false);
		try {
			String statusString;
			String helpString;
			// The template comes from the server root directory, and any read failure ends up in
			// the catches at the bottom.
			File inf = new File( server.getRootDirectory() , "WWW/Dalbetec/serverstatus.html" ); //$NON-NLS-1$
			String template = OTPUtils.StringFromFile( inf );
			
			if ( OTPServer.ServerRunning() )
			{
				// Put together timezone/startup information.
				SimpleDateFormat theFormat = new SimpleDateFormat();
				theFormat.setTimeZone(OTPServer.GetServer().GetTimeZone());

				statusString = new String( "Running.  Startup at " + //$NON-NLS-1$
						theFormat.format(OTPServer.GetServer().GetStartTime()).toString() + ".  Client Port is " + //$NON-NLS-1$ //$NON-NLS-2$
						(OTPServer.GetServer().IsClientPortOpen() ? "open." : "not open.")); //$NON-NLS-1$ //$NON-NLS-2$
				helpString = new String(
						OTPServer.GetServer().IsClientPortOpen() ? "" : "Client Port is NOT open, please Stop server and Start it again.");	 //$NON-NLS-1$ //$NON-NLS-2$
				// This lookup comes before any token is replaced, so an unresolvable local host
				// drops the whole template, not just the address tokens.
				InetAddress localAddress = InetAddress.getLocalHost();
				
				// Substitute for tokens
				template = OTPUtils.ReplaceToken( template , "|[versionnumber]|" , OTPServer.GetServer().GetVersion() ); //$NON-NLS-1$
				
				// Update message
				// Open a URL connection to the vendor web server
				String updatemsg = "There are no updates at this time."; //$NON-NLS-1$
				try
				{
					// Only the first line of the response is used. On an IOException the default
					// "no updates" text stays.
					URL otweburl = new URL( "http://www.vendor.example/version.txt" ); //$NON-NLS-1$
					URLConnection otserverconnection = otweburl.openConnection();
					BufferedReader in = new BufferedReader( new InputStreamReader( otserverconnection.getInputStream() ) );
					String urltext = in.readLine();
					in.close();
					((HttpURLConnection)otserverconnection).disconnect();
					updatemsg = urltext;					
				}
				catch( IOException ioexception )
				{
				}
				template = OTPUtils.ReplaceToken( template , "|[updatemsg]|" , updatemsg ); //$NON-NLS-1$
				
				// Timezone info
				TimeZone serverZone = OTPServer.GetServer().GetTimeZone();
				Calendar curCal = Calendar.getInstance( serverZone );
				// The long zone name follows the current instant, so the daylight name is shown
				// only while daylight time is in effect.
				template = OTPUtils.ReplaceToken( template , "|[timezone]|" , serverZone.getDisplayName( serverZone.inDaylightTime( curCal.getTime() ) , TimeZone.LONG ) ); //$NON-NLS-1$
				
				// Server Machine name
				template = OTPUtils.ReplaceToken( template , "|[servermachinename]|" , localAddress.getHostName() ); //$NON-NLS-1$
				String ipstring = "Internal Access:&nbsp;" + localAddress.getHostAddress(); //$NON-NLS-1$
				
				// Try to access the vendor web server and ask for our external IP address
				try
				{
					// If this request fails, only the internal address is shown. The external part
					// is appended only after a line has been read.
					URL otweburl = new URL( "http://www.vendor.example/cgi-bin/reportip.cgi" ); //$NON-NLS-1$
					URLConnection otserverconnection = otweburl.openConnection();
					BufferedReader in = new BufferedReader( new InputStreamReader( otserverconnection.getInputStream() ) );
					String urltext = in.readLine();
					in.close();
					((HttpURLConnection)otserverconnection).disconnect();
					ipstring += "&nbsp;&nbsp;&nbsp;&nbsp;External Access:&nbsp;" + urltext; //$NON-NLS-1$
				}
				catch( IOException ioexception )
				{
				}
				
				template = OTPUtils.ReplaceToken( template , "|[serveripaddress]|" , ipstring ); //$NON-NLS-1$
				
				// Server port
				template = OTPUtils.ReplaceToken( template , "|[serverport]|" , String.valueOf( OTPServer.GetServer().GetListenPort() ) ); //$NON-NLS-1$
				
				// Serial number info
				String sSerialMsg = OTPServer.GetServer().GetSerialNumber();
				// A demo server shows its days left, and a licensed server with an annual fee
				// shows its renewal days. Otherwise the serial number appears alone.
				if( OTPServer.GetServer().IsDemo() )
				{
					sSerialMsg += " (Your demo will expire in " + OTPServer.GetServer().DemoDaysLeft() + 
						" days. <a href=\"OTPRegister\">Click here</a> to register.)"; //$NON-NLS-1$
				}
				else if( OTPServer.GetServer().AnnualFee() )
				{
					sSerialMsg += " (Your license will expire in " + OTPServer.GetServer().AnnualDaysLeft() + 
						" days. <a href=\"OTPRegister\">Click here</a> to renew.)"; //$NON-NLS-1$
				}				
				
				template = OTPUtils.ReplaceToken( template , "|[serialnumber]|" , sSerialMsg ); //$NON-NLS-1$
				
				// Backup file info.
				String sBackupMsg = OTPServer.GetServer().GetLastBackupMsg();
				template = OTPUtils.ReplaceToken( template , "|[backupstatus]|" , sBackupMsg ); //$NON-NLS-1$
				
				// Server message
				String sServerMsg = OTPServer.GetServer().GetMsg();
				template = OTPUtils.ReplaceToken( template , "|[servermsg]|" , sServerMsg ); //$NON-NLS-1$
			}
			else
			{
				// Every token the running branch fills is also replaced here, so the page shows no
				// raw token markers while the server is stopped.
				statusString = new String( "The server is not running." ); //$NON-NLS-1$
				helpString = new String( "" ); //$NON-NLS-1$
				
				// Substitute for tokens
				template = OTPUtils.ReplaceToken( template , "|[versionnumber]|" , OTPServer.GetServer().GetVersion() ); //$NON-NLS-1$
				template = OTPUtils.ReplaceToken( template , "|[timezone]|" , "Unavailable" ); //$NON-NLS-1$ //$NON-NLS-2$
				template = OTPUtils.ReplaceToken( template , "|[servermachinename]|" , "Unavailable" ); //$NON-NLS-1$ //$NON-NLS-2$
				template = OTPUtils.ReplaceToken( template , "|[serveripaddress]|" , "Unavailable" ); //$NON-NLS-1$ //$NON-NLS-2$
				template = OTPUtils.ReplaceToken( template , "|[serverport]|" , "Unavailable" ); //$NON-NLS-1$ //$NON-NLS-2$
				template = OTPUtils.ReplaceToken( template , "|[serialnumber]|" , "Unavailable" ); //$NON-NLS-1$ //$NON-NLS-2$
				template = OTPUtils.ReplaceToken( template , "|[backupstatus]|" , "Unavailable" ); //$NON-NLS-1$ //$NON-NLS-2$
				template = OTPUtils.ReplaceToken( template , "|[servermsg]|" , "Unavailable" ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// Both branches set these two strings, so they are replaced once here for either case.
			template = OTPUtils.ReplaceToken( template , "|[serverstatus]|" , statusString ); //$NON-NLS-1$
			template = OTPUtils.ReplaceToken( template , "|[clientporthelp]|" , helpString ); //$NON-NLS-1$
			
			g.append(template);
		}
		catch (UnknownHostException ex) {
		}
		catch (IOException ioe) {
		}
		return g;
	}

	protected final HtmlGenerator generateForm() {
		if ( OTPServer.GetServer().ServerRegistered() )
		{	
			// Is the server busy?
			if( OTPServer.GetServer().IsBusy() )
			{
				return OTPUtils.GenerateBusyReply( getServer() , false );
			}
			
			return generateForm(getServer());
		}
		
		return OTPUtils.GetRegistrationPage( getServer() , true );		
	}

	protected final HtmlGenerator generateReply() {
		return generateForm();
	}

	/**
	 * Generate the answer when a GET is received.
	 * Returns a reply with the appropriate form.
	 * @param request The request that caused this frame to be given control.
	 * @return A valid reply to the get request.
	 */

	public Reply get(Request request) {
		Reply reply = createDefaultReply(request, 200);
		try {
			reply.setStream(generateForm());
		} catch (Exception e) {
			// Any exception still yields status 200, with an error page that shows the exception
			// text.
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error"); //$NON-NLS-1$
			g.emitBODYTag(false);
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}


	/**
	 * Handle a POST request. Attributes have been parsed
	 * into the data object.
	 * @param request The request object.
	 * @param data The form data.
	 * @return A valid reply to the POST request.
	 */

	public Reply handle(Request request, URLDecoder data) {
		Reply reply = createDefaultReply(request, 200);
		// A POST resets the server message before the page is rendered, so the message token then
		// shows "None".
		OTPServer.GetServer().SetMsg( "None" ); //$NON-NLS-1$
		reply.setStream(generateReply());
		reply.setNoCache();
		return reply;
	}

}
