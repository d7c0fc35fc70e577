/*
 * Serves the registration page and applies a posted serial number and annual license code. get
 * shows the page through GetRegistrationPage. handle compares the posted values with the stored
 * ones and re-renders unchanged when both match. Otherwise it sets the serial and, when an annual
 * fee applies and a new code was posted, updates the code. Once the server reports itself
 * registered, it activates client sockets, clears connections and switches each optional feature
 * on or off to match its license, then shows the outcome message.
 */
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
 * Frame for registering the server.
 */
public class OTPRegister extends PostableFrame
{
    /** Name attribute of the frame. */
    protected static int ATTR_NAME;

    protected String username;

    static
    {
	Class c = null;
	Attribute a = null;

	try
	{
	    c = Class.forName("com.dalbetec.otserver.resources.OTPRegister");
	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	    System.exit(1);
	}

	a = new StringAttribute("name", null, Attribute.EDITABLE);
	ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * Generate the form a first time.
     */
    protected final HtmlGenerator generateForm()
    {
	return(OTPUtils.GetRegistrationPage(this.getServer(), false));
    }

    /**
     * Generate reply user reply.
     */
    protected HtmlGenerator generateReply(String msg, String licensemsg, boolean bForceReg, boolean bFirstReg)
    {
	return(OTPUtils.GetRegistrationPage(this.getServer(), bForceReg, bFirstReg, msg, licensemsg));
    }

    /**
     * Handle a GET request by sending the registration page.
     * @param request The request to read.
     * @return A Reply.
     */
    public Reply get(Request request)
    {
	Reply reply = createDefaultReply(request, 200);

	try
	{
	    reply.setStream(generateForm());
	}
	catch (Exception e)
	{
	    HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.append(e.toString());
            reply.setStream(g);
	}

	reply.setNoCache();
	return(reply);
    }

    /**
     * Process form data.
     * @param request The request to read.
     * @param data The form data.
     * @return A Reply.
     */
    public Reply handle(Request request, URLDecoder data)
    {
	String serialNumber = data.getValue("serial_number");
	String forceRegister = data.getValue("forceregister");
	String annualCode = data.getValue("license_code");
	boolean bFirstReg = false;
	boolean bForceReg = false;

	// Only the exact value "yes" sets the force flag, which is passed to every page this method
	// renders.
	if (forceRegister.equals("yes"))
	    bForceReg = true;

	String oldSerialNumber = OTPServer.GetServer().GetSerialNumber();
	String oldAnnualCode = OTPServer.GetServer().GetAnnualCode();

	Reply reply = createDefaultReply(request, 200);

	// The serial is compared ignoring case and the code exactly; if both match there is nothing to
	// apply, so the page is re-rendered with empty messages.
	if (oldSerialNumber.equalsIgnoreCase(serialNumber) && oldAnnualCode.equals(annualCode))
	{
	    reply.setStream(generateReply("", "", bForceReg, bFirstReg));
	}
	else
	{
	    // bFirstReg is set only when moving from the "demo" serial to another one, for example
	    // demo to ABC123; it reaches the page only together with "Registration updated."
	    if (oldSerialNumber.equalsIgnoreCase("demo") && !serialNumber.equalsIgnoreCase("demo"))
		bFirstReg = true;

	    // A rejected serial stops processing at once, with the error shown in the registration
	    // message slot.
	    if (!OTPServer.GetServer().SetSerialNumber(serialNumber))
	    {
		reply.setStream(generateReply("Invalid entry - registration not updated.", "", bForceReg, false));

		reply.setNoCache();
		return(reply);
	    }
	    else if (OTPServer.GetServer().AnnualFee()
		     && annualCode != null && !annualCode.equals(oldAnnualCode)
		     && !OTPServer.GetServer().UpdateAnnualCode(annualCode))
	    {
		reply.setStream(generateReply(" ", "Invalid entry - license not renewed.", bForceReg, false));

		reply.setNoCache();
		return(reply);
	    }
	    else if (OTPServer.GetServer().ServerRegistered())
	    {
		// Sockets are activated and connections cleared first; the login requirement applies only
		// outside demo mode, and then each feature is activated or deactivated according to its
		// own license check.
		OTPUtils.Log("Server registered, activating client sockets", 0);
		OTPServer.GetServer().ActivateSockets();
		OTPServer.GetServer().ClearConnections();

		if (!OTPServer.GetServer().IsDemo())
		    OTPServer.GetServer().ActivateLoginRequirement();

		if (OTPServer.GetServer().PalmSyncActive())
		    OTPServer.GetServer().ActivatePalmSync();
		else
		    OTPServer.GetServer().DeactivatePalmSync();

		if (OTPServer.GetServer().WebViewerActive())
		    OTPServer.GetServer().ActivateWebViewer();
		else
		    OTPServer.GetServer().DeactivateWebViewer();

		if (OTPServer.GetServer().BBSyncActive())
		    OTPServer.GetServer().ActivateBBSync();
		else
		    OTPServer.GetServer().DeactivateBBSync();

		if (OTPServer.GetServer().ExternalDBAccessActive())
		    OTPServer.GetServer().ActivateExternalDBAccess();
		else
		    OTPServer.GetServer().DeactivateExternalDBAccess();

		reply.setStream(generateReply("Registration updated.", "", bForceReg, bFirstReg));
	    }
	    else if (!OTPServer.GetServer().AnnualRequired() && !OTPServer.GetServer().AnnualExpired())
		reply.setStream(generateReply("Invalid serial number.", "", bForceReg, false));
	    else
		reply.setStream(generateReply("Serial number accepted.", "", bForceReg, false));
	}

	reply.setNoCache();
	return(reply);
    }
}
