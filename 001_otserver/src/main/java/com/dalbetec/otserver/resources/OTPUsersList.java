package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.OTPConnectedUser;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * Connected users page. It builds one row per user from a row template and inserts the rows into a
 * table template.
 */
public class OTPUsersList extends PostableFrame {

	protected static int ATTR_NAME = -1;

	static {
		Class cls = null;
		Attribute attribute = null;
		try {
			cls = Class.forName("com.dalbetec.otserver.resources.OTPUsersList"); //$NON-NLS-1$
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		attribute = new StringAttribute("name", null, Attribute.EDITABLE); //$NON-NLS-1$
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
	}

	protected String username;

	/**
	 * Returns the concatenated rows. On an IOException it logs and returns the rows appended so
	 * far, or an empty string if the row template itself could not be read.
	 */
	String GetNameLines()
	{
		StringBuffer namelines = new StringBuffer( 128 );
		
		try
		{
			// The format object we'll use
			SimpleDateFormat theFormat = new SimpleDateFormat();
			theFormat.setTimeZone(OTPServer.GetServer().GetTimeZone());
			
			// Get the HTML fragment used for each line
			File inf = new File( getServer().getRootDirectory() , "WWW/Dalbetec/connectedname.html" ); //$NON-NLS-1$
			// The row template is read once and copied for every user.
			String template = OTPUtils.StringFromFile( inf );
			
			// Put together a list of connected users
			Vector users = OTPServer.GetServer().GetConnectedUsers();
			Enumeration e = users.elements();
			while( e.hasMoreElements() )
			{
				OTPConnectedUser user = (OTPConnectedUser)e.nextElement();
				// The identity is HTML-encoded before it goes into either the text token or the
				// link token.
				String userName = OTPUtils.EncodeForHTML( user.GetLastIdentity() );
				String userline = new String( template );
			
				// Substitute in the user name
				String userNameLink = OTPUtils.ReplaceToken( userName , " " , "%20" ); //$NON-NLS-1$
				userline = OTPUtils.ReplaceToken( userline , "|[name]|" , userName ); //$NON-NLS-1$
				userline = OTPUtils.ReplaceToken( userline , "|[namelink]|" , userNameLink ); //$NON-NLS-1$
				
				// Substitute in the connected and disconnect times
				userline = OTPUtils.ReplaceToken( userline, "|[connected]|" , theFormat.format( user.GetLastConnect() ).toString() ); //$NON-NLS-1$
				
				Date disconnect = user.GetLastDisconnect();
				// A user who has not disconnected has no disconnect time, so "N/A" is shown
				// instead.
				if( disconnect != null )
				{
					userline = OTPUtils.ReplaceToken( userline, "|[disconnected]|" , theFormat.format( disconnect ).toString() ); //$NON-NLS-1$
				}
				else
				{
					userline = OTPUtils.ReplaceToken( userline, "|[disconnected]|" , "N/A" ); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				// IP Address
				userline = OTPUtils.ReplaceToken( userline, "|[ipaddress]|" , user.GetClientIP() ); //$NON-NLS-1$
				
				// Connection status
				userline = OTPUtils.ReplaceToken( userline, "|[active]|" , user.Connected() ? "Active" : "Inactive" ); //$NON-NLS-1$ //$NON-NLS-2$
				// The color follows the same connected flag as the status text: green for active
				// users, red for inactive ones.
				userline = OTPUtils.ReplaceToken( userline, "|[color]|" , user.Connected() ? "#00FF00" : "#FF0000" ); //$NON-NLS-1$ //$NON-NLS-2$
				
				namelines.append( userline );			
			}
		}
		catch( IOException e )
		{
			System.out.println( "Failure in GetNameLines " + e ); //$NON-NLS-1$
		}
			
		return namelines.toString();
	}
	
	/**
	 * If the table template cannot be read, the page holds only the body tag and the failure is
	 * printed to standard output.
	 */
	protected HtmlGenerator generateForm(String msg) {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Connected Users List"); //$NON-NLS-1$
		g.emitBODYTag(false);
		try
		{
			// Get our html template
			File inf = new File( getServer().getRootDirectory() , "WWW/Dalbetec/userstable.html" ); //$NON-NLS-1$
			String template = OTPUtils.StringFromFile( inf );
						
			// NameLines
			String namelines = GetNameLines();
			
			// Substitute in the name lines
			template = OTPUtils.ReplaceToken( template , "|[nameline]|" , namelines ); //$NON-NLS-1$
			
			g.append(template);
		}
		catch( IOException e )
		{
			System.out.println( "Failure in generateForm " + e ); //$NON-NLS-1$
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
			
			return generateForm(null);
		}
		
		return OTPUtils.GetRegistrationPage( getServer() , true );		
	}

	protected HtmlGenerator generateReply(String msg) {
		HtmlGenerator g = new HtmlGenerator("Name Added"); //$NON-NLS-1$
		g.append("<h1>The name: " , username , " has been added!</h1>"); //$NON-NLS-1$
		// The message block is added only when a message is given.
		if (msg != null) {
			g.append("<hr>" , msg , "</hr>"); //$NON-NLS-1$
		}
		return g;
	}


	protected final HtmlGenerator generateReply() {
		return generateReply(null);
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
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error"); //$NON-NLS-1$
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
		reply.setStream(generateReply());
		reply.setNoCache();
		return reply;
	}

}
