/*
 * Shows and applies the server's time zone. A GET renders a template with the application name, a
 * zone menu built from the current zone, and an update-message slot, unless the registration or
 * busy page applies. A POST compares the submitted zone ID with the current one. On a change it
 * sets the new zone, logs the old and new display names, may email a notice naming the client
 * address, and redisplays the form with a confirmation. Both POST replies go through
 * generateReply, which skips the registration and busy checks that the GET path makes.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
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

public class OTPSetTimezone extends PostableFrame
{
	protected final HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator html = new OTPHtmlGenerator("Server Timezone");
		html.emitBODYTag(false);
		try
		{
			// If reading this file fails, the page shows a not-found message instead of the form.
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/ottimezone.html");
			String template = OTPUtils.StringFromFile(inf);
			template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
			// The menu is built from the ID of the zone currently set on the server.
			String zonename = OTPUtils.GetTimezoneID(OTPServer.GetServer().GetTimeZone());
			String zoneslist = OTPServer.GetServer().GetZonesMenu(zonename);
			template = OTPUtils.ReplaceToken(template, "|[timezonesmenu]|", zoneslist);
			// msg fills the update-message slot: a single space on GET, the confirmation after a
			// change, and null on an unchanged POST.
			template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);
			html.append(template);
		}
		catch (IOException e)
		{
			html.append("Error, ottimezone.html file not found");
		}

		return html;
	}

	protected final HtmlGenerator generateForm()
	{
		// Registration is checked before busy state, so the registration page wins when both
		// apply.
		if (OTPServer.GetServer().ServerRegistered())
		{
			if (OTPServer.GetServer().IsBusy())
				return OTPUtils.GenerateBusyReply(getServer(), false);
			else
				return generateForm(" ");
		}
		else
			return OTPUtils.GetRegistrationPage(getServer(), true);
	}

	protected HtmlGenerator generateReply(String msg)
	{
		return generateForm(msg);
	}

	protected final HtmlGenerator generateReply()
	{
		return generateReply(null);
	}

	protected static int ATTR_NAME = -1;

	// Registers the frame's editable "name" attribute with Jigsaw
	static
	{
		Class frameClass = null;
		Attribute nameAttr = null;
		try
		{
			frameClass = Class.forName("com.dalbetec.otserver.resources.OTPSetTimezone");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		nameAttr = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(frameClass, nameAttr);
	}

	public Reply get(Request request)
	{
		Reply reply = createDefaultReply(request, 200);
		try
		{
			reply.setStream(generateForm());
		}
		catch (Exception e)
		{
			HtmlGenerator html = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			html.append(e.toString());
			reply.setStream(html);
		}
		reply.setNoCache();

		return reply;
	}

	public Reply handle(Request request, URLDecoder data)
	{
		Reply reply = createDefaultReply(request, 200);

		String newZoneID = data.getValue("timezone");
		String oldZoneID = OTPUtils.GetTimezoneID(OTPServer.GetServer().GetTimeZone());
		// When the same zone is resubmitted, nothing is changed, logged or mailed, and the form is
		// shown again.
		if (!newZoneID.equals(oldZoneID))
		{
			TimeZone oldZone = OTPServer.GetServer().GetTimeZone();
			Calendar myCal = Calendar.getInstance(oldZone);
			// The old name is captured before SetTimeZone replaces the zone. Whether the long
			// standard or long daylight name is used depends on whether that zone is in daylight
			// time at the current instant.
			String oldTZName = oldZone.getDisplayName(oldZone.inDaylightTime(myCal.getTime()), TimeZone.LONG);

			TimeZone tz = TimeZone.getTimeZone(newZoneID);
			OTPServer.GetServer().SetTimeZone(tz);
			// The same instant from myCal decides the new zone's daylight state, so both logged
			// names describe the same moment.
			String newTZName = tz.getDisplayName(tz.inDaylightTime(myCal.getTime()), TimeZone.LONG);

			OTPUtils.Log("Server Time Zone changed from: " + oldTZName + " to: " + newTZName, 0);

			// The notice is sent only when the stored settings ask for email updates. It goes from
			// the configured SMTP address to the configured recipient and includes the requesting
			// client's address.
			if (OTPServer.GetServer().GetDBAccess().GetSendEmailUpdates())
			{
				try
				{
					OTPServer.GetServer().GetMailer().SendEMail(OTPServer.GetServer().GetDBAccess().GetSMTPEmail(), OTPServer.GetServer().GetDBAccess().GetSendToEmail(),
							OTPServer.GetServer().fAppName + " Admin Notification", "Your " + OTPServer.GetServer().fAppName + " Server time zone has been changed by " + request.getClient().getInetAddress() + ".", false);
				}
				catch (Exception e)
				{
					// A mail failure is logged and set as the server message, but the zone change
					// already made stays in place.
					OTPUtils.Log("Error sending email update: " + e.getMessage(), 12);
					OTPServer.GetServer().SetMsg("Error sending email update: " + e.getMessage());
				}
			}

			// generateReply passes the message straight to generateForm(String), which puts it in
			// the update-message slot.
			reply.setStream(generateReply("Server Time Zone updated."));
		}
		else
			reply.setStream(generateReply());

		reply.setNoCache();
		return reply;
	}
}
