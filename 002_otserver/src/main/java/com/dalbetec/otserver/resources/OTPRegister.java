package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * Jigsaw frame for entering the serial number and annual license code, then enabling the features
 * the license allows.
 */
public class OTPRegister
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
			cls = Class.forName("com.dalbetec.otserver.resources.OTPRegister");
		} catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
	}

	/**
	 * Generates the registration page.
	 * 
	 * @return The generated page.
	 */

	protected final HtmlGenerator generateForm()
	{
		return OTPUtils.GetRegistrationPage(getServer(), false);
	}

	/**
	 * Generate a reply after processing: the registration page with the given
	 * registration and license messages.
	 */

	protected HtmlGenerator generateReply(String msg, String licensemsg, boolean bForceReg, boolean bFirstReg)
	{
		return OTPUtils.GetRegistrationPage(getServer(), bForceReg, bFirstReg, msg, licensemsg);
	}

	/**
	 * The GET default handler.
	 * 
	 * @param request
	 *          The request to process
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
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName
					+ " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		// Don't cache
		reply.setNoCache();
		return reply;
	}

	/**
	 * The POST handler.
	 * 
	 * @param request
	 *          The request to process
	 * @param data
	 *          The decoded form data
	 * @return A Reply object
	 */

	public Reply handle(Request request, URLDecoder data)
	{
		String serialNumber = data.getValue("serial_number");
		String forceRegister = data.getValue("forceregister");
		String annualCode = data.getValue("license_code");
		boolean bForceReg = false;
		// forceregister is required; a missing field makes this throw, so a page that posts here
		// must always send it.
		if (forceRegister.equals("yes"))
			bForceReg = true;
		boolean bFirstReg = false;
		// bFirstReg marks a move from the "demo" serial number to a real one, compared without
		// case; a null serial_number throws here.
		if(OTPServer.GetServer().GetSerialNumber().equalsIgnoreCase("demo") && !serialNumber.equalsIgnoreCase("demo"))
			bFirstReg = true;
		Reply reply = createDefaultReply(request, 200);

		// Set the serial number
		if (!OTPServer.GetServer().SetSerialNumber(serialNumber))
		{
			reply.setStream(generateReply("Invalid entry - registration not updated.", "", bForceReg, false));
			reply.setNoCache();
			return reply;
		}
		// The license code is only checked when the server has an annual fee and the field was
		// sent; when it is omitted, the stored code stays.
		if (OTPServer.GetServer().AnnualFee() && annualCode != null)
		{
			if(!OTPServer.GetServer().UpdateAnnualCode(annualCode))
			{
				//Invalid code
				reply.setStream(generateReply(" ", "Invalid entry - license not renewed.", bForceReg, false));
				reply.setNoCache();
				return reply;
			}
		}
		// Check if we want to activate this server
		if (OTPServer.GetServer().ServerRegistered())
		{
			OTPUtils.Log("Server registered, activating client sockets", 0);
			// Sockets are activated before connections are cleared, and then each optional feature
			// is turned on or off to match the current license.
			OTPServer.GetServer().ActivateSockets();
			OTPServer.GetServer().ClearConnections();
			// Do we need to check for being logged in?
			if (!OTPServer.GetServer().IsDemo())
			{
				OTPServer.GetServer().ActivateLoginRequirement();
			}

			if (OTPServer.GetServer().PalmSyncActive())
			{
				OTPServer.GetServer().ActivatePalmSync();
			} else
			{
				OTPServer.GetServer().DeactivatePalmSync();
			}
			if (OTPServer.GetServer().WebViewerActive())
			{
				OTPServer.GetServer().ActivateWebViewer();
			} else
			{
				OTPServer.GetServer().DeactivateWebViewer();
			}
			if (OTPServer.GetServer().ExternalDBAccessActive())
			{
				OTPServer.GetServer().ActivateExternalDBAccess();
			} else
			{
				OTPServer.GetServer().DeactivateExternalDBAccess();
			}
			reply.setStream(generateReply("Registration updated.", "", bForceReg, bFirstReg));
		} else
		{
			// The serial number was accepted by SetSerialNumber, but the server still does not
			// count as registered.
			reply.setStream(generateReply("Invalid serial number.", "", bForceReg, false));
		}
		reply.setNoCache();
		return reply;
	}

}
