/*
 * Lets an admin pick a name and a time zone and starts a background time zone change for that
 * user. GET resets the selected name and shows a form built from a template with a names menu, a
 * zones menu preset to the server's zone, and the app name. A post with the placeholder name
 * redisplays the form. Any other name is looked up, and if the server is not busy an
 * OTPTimeZoneChanger thread is started with that user and zone. The reply is then the busy page.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.threads.admin.OTPTimeZoneChanger;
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

public class OTPAdjustTimeZones extends PostableFrame
{
	/**
	 * Read by generateForm to preselect an entry in the names menu; get clears it and handle sets
	 * it from the post.
	 */
	protected String username;
	/**
	 * generateForm always resets this to the server's own zone before building the menu, so the
	 * form shows the server zone as selected.
	 */
	protected String zonename;

	/** Name of this resource */
	protected static int ATTR_NAME = -1;

	static {
		// Registers the editable "name" attribute for this class, exiting the process if the class
		// cannot be loaded.
		Class c = null;
		Attribute a = null;

		try {
			c = Class.forName("com.dalbetec.otserver.resources.OTPAdjustTimeZones");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		a = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}

	//-------------------------------------------------------------------------

	protected HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Adjust Time Zones");
		g.emitBODYTag(false);

		try {
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/timezoneadjust.html");
			String template = OTPUtils.StringFromFile(inf);

			zonename = OTPUtils.GetTimezoneID(OTPServer.GetServer().GetTimeZone());

			// get the html for the selectlist
			template = OTPUtils.ReplaceToken(template, "|[ownersmenu]|", OTPServer.GetServer().GetNamesMenu(username,false, false, false, false, false, null));
			String zoneslist = OTPServer.GetServer().GetZonesMenu(zonename);
			template = OTPUtils.ReplaceToken(template, "|[zonesmenu]|", zoneslist);
			template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);

			g.append(template);
		}
		catch (IOException e) {}

		return g;
	}

	//-------------------------------------------------------------------------

	protected final HtmlGenerator generateForm()
	{
		// A registered, idle server shows the form, a busy one shows the busy page, and an
		// unregistered one shows the registration page.
		if ( OTPServer.GetServer().ServerRegistered() )
		{
			if ( OTPServer.GetServer().IsBusy() )
				return OTPUtils.GenerateBusyReply(getServer(), false);
			else
				return generateForm(null);
		}
		return OTPUtils.GetRegistrationPage(getServer(),true);
	}

	//-------------------------------------------------------------------------

	protected HtmlGenerator generateReply(String msg)
	{
		// The message argument is not passed on; the form is always rebuilt with no message.
		return generateForm(null);
	}

	//-------------------------------------------------------------------------

	protected final HtmlGenerator generateReply()
	{
		return generateReply(null);
	}

	//-------------------------------------------------------------------------

	public Reply get(Request request)
	{
		Reply reply = createDefaultReply(request, 200);	
		try {
			username = "";
			reply.setStream(generateForm());
		}
		catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();

		return reply;
	}

	//-------------------------------------------------------------------------

	public Reply handle (Request request, URLDecoder data)
	{
		Reply reply = createDefaultReply(request, 200);

		username = data.getValue("UsersList");
		zonename = data.getValue("SelectedZone");

		// "Select Name" is the menu's placeholder entry, so picking it just redisplays a blank
		// form.
		if ( username.equals("Select Name") )
		{
			username = "";
			reply.setStream(generateForm());
		}
		else
		{
			String serverName = OTPServer.GetServer().GetServerName();
			OTPUser user = OTPServer.GetServer().GetUser(username, serverName);

			if ( !OTPServer.GetServer().IsBusy() )
			{
				// The busy page template is switched to the time zone progress page before the
				// changer thread starts, so later busy replies show that page.
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/timezonechangeprocess.html");
				OTPTimeZoneChanger tzChanger = new OTPTimeZoneChanger(OTPServer.GetServer(), user, zonename);
				tzChanger.start();
				reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
			}
			// The reply is the busy page whether or not a new change was started; when the server
			// is already busy, nothing new starts.
			reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		}

		reply.setNoCache();
		return reply;
	}
}
