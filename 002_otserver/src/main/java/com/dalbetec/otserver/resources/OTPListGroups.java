/*
 * Lists user groups as an HTML table. The groups are read from the database, and when the server
 * has a name, only those belonging to that server are shown. get renders groupstable.html with one
 * filled copy of groupline.html per group. handle answers a post with the busy page when the
 * server is busy, otherwise with a "group added" page built from the username field. Registration
 * and busy checks gate the GET listing as well.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.iterators.OTPGroupIterator;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPListGroups extends PostableFrame {

	/**
	 * Holds the index from registering the "name" attribute in the static block.
	 */
	protected static int ATTR_NAME = -1;

	// Static initializer.
	static {
		Class	clazz = null;
		Attribute	attribute = null;

		try {
			clazz = Class.forName("com.dalbetec.otserver.resources.OTPListGroups");
		} catch (Exception ex) { 
			ex.printStackTrace ();
			System.exit (1);
		}
		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
	}
	
	/**
	 * The value read by generateReply for the group-added heading.
	 */
	protected String 	username;

	String GetGroupLines()
	{
		StringBuffer grouplines = new StringBuffer(128);
		
		try { 
			String groupline;
			String groupName;
			String groupNameLink;
			String info;
			
			File inf = new File(getServer().getRootDirectory(),
					"WWW/Dalbetec/groupline.html");
			String template = OTPUtils.StringFromFile(inf);
			// A null server name turns the filter off so that every group is listed.
			String serverName = OTPServer.GetServer().GetServerName();
			
			OTPGroupIterator groupiter = OTPServer.GetServer().GetDBAccess().GetOTPGroupIterator(true, false);
			while(groupiter.hasMoreElements())
			{
				// Groups come out of the iterator as OTPUser objects, and their user name serves
				// as the group name.
				OTPUser otpUser = (OTPUser)groupiter.nextElement();
				// When serverName is non-null, only groups whose server name equals it exactly are
				// shown.
				if((serverName == null) || (otpUser.GetServerName().equals(serverName)))
				{
					groupName = otpUser.GetUserName();
					info = otpUser.GetNotes();
					groupline = new String(template);
					// The name is encoded two ways: EncodeCharacters for the groupnamelink token
					// and EncodeForHTML for the visible name.
					groupNameLink = OTPUtils.EncodeCharacters(groupName);
					groupline = OTPUtils.ReplaceToken(groupline, "|[groupname]|", OTPUtils.EncodeForHTML(groupName));
					groupline = OTPUtils.ReplaceToken(groupline, "|[groupnamelink]|", groupNameLink);
					// The notes are HTML-encoded before they fill the info column.
					groupline = OTPUtils.ReplaceToken(groupline, "|[info]|", OTPUtils.EncodeForHTML(info));
					grouplines.append(groupline);

				}
			}
			groupiter.close();
		} catch (Exception e) { 
			// On any exception the message is printed, and the rows built so far are returned.
			System.out.println("Failure in GetGroupLines " + e);
		}
		return grouplines.toString();
	}

	protected HtmlGenerator generateForm(String msg) {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Group List");
		g.emitBODYTag(false);
		try { 
			File inf = new File(getServer().getRootDirectory(),
					"WWW/Dalbetec/groupstable.html");
			String template = OTPUtils.StringFromFile(inf);
			String grouplines = GetGroupLines();
			template = OTPUtils.ReplaceToken(template, "|[groupline]|", grouplines);
			g.append(template);
		} catch (IOException e) {
			// A read failure is printed, and the page keeps only the body tag.
			System.out.println("Failure in generateForm " + e);
		} 	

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
		HtmlGenerator g = new HtmlGenerator("Group Added");
		g.append("<h1>The group: " , username , " has been added!</h1>");
		// The message section is written only for a non-null msg, and generateReply() passes null,
		// so it is omitted there.
		if (msg != null)
			g.append("<hr>" , msg , "</hr>");
		return g;
	}
	
	protected final HtmlGenerator generateReply() {
		return generateReply(null);
	}

	public Reply get(Request request)
	{
		Reply	reply = createDefaultReply(request, 200);
		try { 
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
		// The busy check comes first, so the group-added page is produced only while the server is
		// idle.
		if(OTPServer.GetServer().IsBusy())
			reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		else
			reply.setStream(generateReply());
		reply.setNoCache();
		return reply;
	}
}
