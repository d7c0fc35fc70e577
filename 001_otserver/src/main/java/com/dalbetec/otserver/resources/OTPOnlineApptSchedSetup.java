/*
 * Serves the online appointment scheduling settings page and saves what the user posts back. A GET
 * goes through the no-argument generateForm, which checks registration, the scheduling license and
 * the busy state before it fills an HTML template with the stored settings. A POST arrives in
 * handle, which reads the form fields and converts the cutoff time to seconds and the reminder
 * time to minutes. If the chosen owner is a known user, it writes every setting through the
 * server's database access object, then renders the same page again with a status message. The
 * DAYS, HOURS and MINUTES codes drive the conversion in both directions, so an entered amount
 * comes back as entered.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * Frame for the online appointment scheduling settings.
 */
public class OTPOnlineApptSchedSetup extends PostableFrame
{
    /** Name attribute of the frame. */
    protected static int ATTR_NAME;

    /**
     * Holds the owner name from the most recently posted form; handle sets it before reading any
     * other field.
     */
    protected String username;
    protected String selection = "-1";
    /**
     * Unit codes as stored in the database and posted from the time-units menus: 0 is minutes, 1
     * is hours, 2 is days; the same codes select the conversion in both generateForm and handle.
     */
    protected final int DAYS = 2;
    protected final int HOURS = 1;
    protected final int MINUTES = 0;

    /**
     * Registers an editable "name" string attribute for this class and keeps its registry index in
     * ATTR_NAME; if the class cannot be loaded by name, the process exits with status 1.
     */
    static
    {
	Class c = null;
	Attribute a = null;

	try
	{
	    c = Class.forName("com.dalbetec.otserver.resources.OTPOnlineApptSchedSetup");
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
     * Generate a simple form to collect the user's modified data.
     */
    protected HtmlGenerator generateForm(String msg)
    {
	OTPHtmlGenerator g = new OTPHtmlGenerator("Online Appointment Scheduling Settings");
	g.emitBODYTag(false);

	try
	{
	    // The template sits under the server root and holds |[token]| placeholders that are
	    // replaced one by one below; if reading it throws IOException, the page is returned with
	    // only the header and body tag.
	    File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/onlineapptsched.html");
	    String template = OTPUtils.StringFromFile(inf);

	    template = OTPUtils.ReplaceToken(template, "|[namesmenu]|", OTPServer.GetServer().GetNamesMenu(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedOwner(), false, false, false, false, true, null));
	    
	    template = OTPUtils.ReplaceToken(template, "|[starthourmenu]|", OTPUtils.GetHourMenu(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDefStartHour()));
	    template = OTPUtils.ReplaceToken(template, "|[stophourmenu]|", OTPUtils.GetHourMenu(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDefStopHour()));
	    
	    template = OTPUtils.SetHTMLCB(template, "|[showlabelcb]|", OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedShowLabel());
	    template = OTPUtils.SetHTMLCB(template, "|[showkeywordcb]|", OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedShowKeyword());
	    
	    // Free-text values go through escapeHtml so that quotes, ampersands and angle brackets in
	    // stored text cannot break the template's markup or attribute values.
	    template = OTPUtils.ReplaceToken(template, "|[labelname]|", escapeHtml(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedLabelName()));
	    template = OTPUtils.ReplaceToken(template, "|[keywordname]|", escapeHtml(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedKeywordName()));
	    
	    // the cutoff time is stored in seconds; convert it to the selected unit
	    int time = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCutoffTime();
	    // The stored cutoff is in seconds; any unit code other than MINUTES or HOURS is treated as
	    // days. Integer division truncates: 172800 with DAYS shows 2, and 5400 with HOURS shows 1,
	    // not 1.5.
	    int units = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCutoffTimeUnits();
	    if (units == MINUTES)
		time = time / 60;
	    else if (units == HOURS)
		time = time / (60 * 60);
	    else
		time = time / (24 * 60 * 60);
	    
	    template = OTPUtils.ReplaceToken(template, "|[advancetime]|", Integer.toString(time));
	    template = OTPUtils.ReplaceToken(template, "|[timeunitsmenu]|", OTPUtils.GetTimeUnitsMenu(units));

	    // the reminder time is stored in minutes; convert it to the selected unit
	    time = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedAutoReminderTime();
	    // The reminder time is stored in minutes, so the MINUTES code needs no conversion; for
	    // example, 2880 with DAYS shows 2 and 90 with HOURS shows 1.
	    units = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedAutoReminderTimeUnits();
	    if (units == HOURS)
		time = time / 60;
	    else if (units == DAYS)
		time = time / (24 * 60);
	    
	    template = OTPUtils.SetHTMLCB(template, "|[autoremindercb]|", OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedAutoReminder());
	    template = OTPUtils.ReplaceToken(template, "|[remindertime]|", Integer.toString(time));
	    template = OTPUtils.ReplaceToken(template, "|[remindertimeunitsmenu]|", OTPUtils.GetTimeUnitsMenu(units));

	    template = OTPUtils.ReplaceToken(template, "|[companyname]|", escapeHtml(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany()));
	    template = OTPUtils.ReplaceToken(template, "|[phone]|", escapeHtml(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompanyPhone()));
	    template = OTPUtils.ReplaceToken(template, "|[websiteurl]|", escapeHtml(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedWebsiteURL()));

	    String serverURL = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedURL();

	    // A remote service is queried only when no URL is stored, and the first line of its
	    // response becomes the displayed address; on IOException the empty stored value is shown.
	    if (serverURL.isEmpty())
	    {
		// ask the remote service for this server's address
		try
		{
		    String serverport = Integer.toString(getServer().getPort());
		    
		    String pagetoget = "http://www.appvendor.example/cgi-bin/reportip.cgi";
		    
		    URL otweburl = new URL(pagetoget);
		    URLConnection otserverconnection;
		    BufferedReader in;
			
		    otserverconnection = otweburl.openConnection();
		    
		    in = new BufferedReader(new InputStreamReader(otserverconnection.getInputStream()));
		    
		    String urltext = in.readLine();
		    
		    in.close();
		    
		    ((HttpURLConnection)otserverconnection).disconnect();
		    
		    serverURL = urltext;
		}
		catch (java.io.IOException ioexception) 
		{
		}
	    }

	    template = OTPUtils.ReplaceToken(template, "|[serverurl]|", escapeHtml(serverURL));

	    template = OTPUtils.SetHTMLCB(template, "|[disablecb]|", OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled());
	    
	    // msg is inserted as-is; every caller in this class passes a fixed string, such as a
	    // single space for the first view.
	    template = OTPUtils.ReplaceToken(template, "|[errmsg]|", msg);
	    
	    g.append(template);
	}
	catch (IOException e)
	{
	}

	return(g);
    }

    /**
     * Encode a plain text value for inclusion in the HTML page.
     */
    private static String escapeHtml(String s)
    {
	// Returns null for null input; otherwise the five HTML-significant characters become entities
	// and all others are copied, so Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
	if (s == null)
	    return(null);

	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++)
	{
	    char ch = s.charAt(i);
	    switch (ch)
	    {
		case '&': sb.append("&amp;"); break;
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '"': sb.append("&quot;"); break;
		case '\'': sb.append("&#39;"); break;
		default: sb.append(ch);
	    }
	}
	return(sb.toString());
    }

    /**
     * Generate the form a first time.
     */
    protected final HtmlGenerator generateForm()
    {
	// The checks run in order: an unregistered server gets the registration page, a registered one
	// without the scheduling license gets the unauthorized page, and a busy one gets the busy
	// page; only after all three does the settings form appear with a blank message.
	if (OTPServer.GetServer().ServerRegistered())
	{
	    if (OTPServer.GetServer().OnlineSchedulingActive())
	    {
		if (OTPServer.GetServer().IsBusy())
		    return(OTPUtils.GenerateBusyReply(getServer(), false));
		else
		    return(generateForm(" "));
	    }
	    else
	    {
		// This page will be displayed if online scheduling is not licensed
		return(
		    OTPUtils.GetUnathorizedPage(
			getServer(),
			"Online Appointment Scheduling",
			"You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Online Appointment Scheduling."
			)
		    );
	    }
	}
	else
	    return(OTPUtils.GetRegistrationPage(this.getServer(), true));
    }

    /**
     * Generate reply user reply.
     */
    protected HtmlGenerator generateReply(String msg)
    {
	// Re-renders the settings form with the given message directly, skipping the registration,
	// license and busy checks of the no-argument generateForm.
	return(generateForm(msg));
    }

    protected final HtmlGenerator generateReply()
    {
	return(generateReply(" "));
    }

    /**
     * Handle a GET request by sending the settings form.
     * @param request The request to read.
     * @return A Reply.
     */
    public Reply get(Request request)
    {
	// Any exception while the page is built becomes a plain error page showing the exception text,
	// still sent with status 200; setNoCache makes the browser fetch the current settings each
	// time.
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
	Reply reply = createDefaultReply(request, 200);

	username = data.getValue("owner");

	// "Select Name" is the menu's placeholder entry; posting it redisplays the form and saves
	// nothing.
	if (username.equals("Select Name"))
	{
	    reply.setStream(generateForm());
	}
	else
	{
	    String starthour = data.getValue("starthour");
	    int hourstart = Integer.parseInt(starthour);
	    String stophour = data.getValue("stophour");
	    int hourstop = Integer.parseInt(stophour);
	    String showlabelcb = data.getValue("showlabelcb");
	    String labelname = data.getValue("labelname");
	    String showkeywordcb = data.getValue("showkeywordcb");
	    String keywordname = data.getValue("keywordname");
	    String advancetime = data.getValue("advancetime");
	    int cutofftime = Integer.parseInt(advancetime);
	    String timeunits = data.getValue("timeunits");
	    int cutofftimeunits = Integer.parseInt(timeunits);

	    // Inverse of the display conversion: 3 with HOURS stores 10800 seconds, and an unknown
	    // unit code multiplies as days.
	    if (cutofftimeunits == MINUTES)
		cutofftime = cutofftime * 60;
	    else if (cutofftimeunits == HOURS)
		cutofftime = cutofftime * (60 * 60);
	    else
		cutofftime = cutofftime * (24 * 60 * 60);
	    
	    String autoremindercb = data.getValue("autoremindercb");
	    String sRemindertime = data.getValue("remindertime");
	    int remindertime = Integer.parseInt(sRemindertime);
	    timeunits = data.getValue("remindertimeunits");
	    
	    int remindertimeunits = Integer.parseInt(timeunits);
	    
	    // Stored in minutes: 2 with DAYS stores 2880, and a MINUTES entry is kept unchanged.
	    if (remindertimeunits == HOURS)
		remindertime = remindertime * 60;
	    else if (remindertimeunits == DAYS)
		remindertime = remindertime * (24 * 60);

	    String company = data.getValue("companyname");
	    String phone = data.getValue("phone");
	    String url = data.getValue("serverurl");
	    String websiteurl = data.getValue("websiteurl");
	    String disablecb = data.getValue("disablecb");
	    
	    OTPUser user;

	    user = OTPServer.GetServer().GetUser(username);

	    // Settings are written only when the owner resolves to a user; otherwise nothing is saved
	    // and the form asks for another name.
	    if (user != null)
	    {
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedOwner(username);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedDefStartHour(hourstart);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedDefStopHour(hourstop);
		// A checkbox counts as on whenever its field is present in the post, whatever its value.
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedShowLabel(showlabelcb != null);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedLabelName(labelname);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedShowKeyword(showkeywordcb != null);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedKeywordName(keywordname);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedCutoffTime(cutofftime);
		// The unit code is saved next to the converted amount, so generateForm can divide back to
		// the number the user entered.
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedCutoffTimeUnits(cutofftimeunits);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedAutoReminder(autoremindercb != null);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedAutoReminderTime(remindertime);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedAutoReminderTimeUnits(remindertimeunits);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedCompany(company);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedCompanyPhone(phone);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedWebsiteURL(websiteurl);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedURL(url);
		OTPServer.GetServer().GetDBAccess().SetOnlineApptSchedDisabled(disablecb != null);
	    
		reply.setStream(generateReply("Online Appointment Scheduling settings updated."));
	    }
	    else
	    {
		reply.setStream(generateReply("Selected name no longer exists in the database.  Please select another name."));
	    }
	}
	
	reply.setNoCache();
	return(reply);
    }
}
