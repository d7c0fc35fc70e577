/*
 * Serves a settings page for web export and the web viewer through the Jigsaw frame API, using the
 * shared server object both to read and to store every setting. A GET passes through the
 * registration, web viewer and busy checks. It then fills an HTML template from disk with the
 * current export range, export interval, viewer name and password, login flag and CGI interpreter.
 * A POST reads the form fields and stores new export settings. It then applies the viewer name or
 * password, login flag and CGI changes one by one, and any failure clears a shared success flag.
 * The reply to a POST is the same page with a status message, so the menu labels written on GET
 * must be exactly the ones handle parses back.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.settings.WebExportSettings;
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

public class OTPWebSettings
extends PostableFrame
{

	/**
	 * The name attribute
	 */

    protected static int ATTR_NAME = -1;

    // Initialize the frame class

    static {
	Class cls = null;
	Attribute attribute = null;
	try {
	    // If the class cannot be loaded here, the whole process exits rather than running with an
	    // unregistered attribute.
	    cls = Class.forName("com.dalbetec.otserver.resources.OTPWebSettings");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}
	attribute = new StringAttribute("name", null, 2);
	// The registry returns the index of the new attribute, which replaces the -1 placeholder.
	ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
    }

    protected String username ;

    /**
     * Export interval in minutes from the last POST; handle sets it from the submitted label
     * before building the new settings.
     */
    int howoften;
    
    /* HTML EDIT FORM */
    
	/*
	 * Generate an empty form page titled "Web Settings"
	 */
	protected HtmlGenerator generateForm(String msg) {
		HtmlGenerator generator = new HtmlGenerator("Web Settings"); 
		return generator;
	}
    
    /* 
     * Generate a form when used via a HTTP GET method
     */ 
    

    protected final HtmlGenerator generateForm() {
    	
    	// The checks run in a fixed order: an unregistered server gets the registration page, then
    	// an inactive viewer gets the unauthorized page, then a busy server gets the busy reply.
    	// Only past all three does the real settings page appear, with a single space as its
    	// message.
    	if (OTPServer.GetServer().ServerRegistered() == true)
    	{
    		if (OTPServer.GetServer().WebViewerActive() == true)
    		{
    			if (OTPServer.GetServer().IsBusy() == true)
    				return OTPUtils.GenerateBusyReply(getServer(), false);
    			else
    				return (generateReply(" "));
    		}
    		else
    		// web viewer not registered
    			return OTPUtils.GetUnathorizedPage(getServer(), "Web Viewer", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Web Viewer.");

    	}
    	else
    		// generate registration page stating that the server isn't registered
    		return OTPUtils.GetRegistrationPage(getServer(), true);
    		
    
	}

	protected HtmlGenerator generateReply(String msg) {
    	
      // The generator is returned empty if the settings are null or a template read fails, since
      // the filled template is only appended at the very end.
      OTPHtmlGenerator generator = new OTPHtmlGenerator("Export Results");
      
      try
      {
		 // All templates and menu fragments are read from fixed paths under the server root
		 // directory.
		 File templateFile = new File(getServer().getRootDirectory(), "WWW/Dalbetec/websettings.html");
		 String template = OTPUtils.StringFromFile(templateFile);
		 
		 WebExportSettings settings = OTPServer.GetServer().GetWebExportSettings();
		 
		 template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
		 if (settings != null)
		 {
			 File menufile = new File(getServer().getRootDirectory(), "WWW/Dalbetec/exportbackmenu.html");
			 String exportmonthsmenu = OTPUtils.StringFromFile(menufile);
			 
			// The stored count becomes a label such as 1 -> "1 month" or 3 -> "3 months", which
			// GetHTMLMenu receives with the menu markup. handle later reads back the digits before
			// the first space, so this "<n> month(s)" shape must be kept.
			String exportBack = String.valueOf(settings.GetExportBack());
			 if (settings.GetExportBack() == 1)
			 	exportBack = exportBack + " month";
			 else
			 	exportBack = exportBack + " months";
			 exportmonthsmenu = OTPUtils.GetHTMLMenu(exportmonthsmenu,exportBack);
			 template = OTPUtils.ReplaceToken(template, "|[exportbackmenu]|", exportmonthsmenu);
			
			 menufile = new File(getServer().getRootDirectory(), "WWW/Dalbetec/exportforwardmenu.html");
			 exportmonthsmenu = OTPUtils.StringFromFile(menufile);
			 
			String exportForward = String.valueOf(settings.GetExportForward());
			 if (settings.GetExportForward() == 1)
			  	exportForward = exportForward + " month";
			 else
			 	exportForward = exportForward + " months";
			 exportmonthsmenu = OTPUtils.GetHTMLMenu(exportmonthsmenu,exportForward);
			 template = OTPUtils.ReplaceToken(template, "|[exportforwardmenu]|", exportmonthsmenu);
			 
			 // interval menu
			 String expTimeString = "Don't Export";
			 int exptime = settings.GetExportInterval();
			 // Maps the stored minutes to the menu label, for example 360 -> "6 Hrs.". Any value
			 // not listed keeps "Don't Export". handle maps these same labels back to minutes.
			 switch (exptime)
			 {
				case 0: expTimeString = "Don't Export";
						break;
				case 15: expTimeString = "15 Min.";
						break;
				case 30: expTimeString = "30 Min.";
						break;
				case 60: expTimeString = "1 Hr.";
						break;
				case 120: expTimeString = "2 Hrs.";
						break;
				case 360: expTimeString = "6 Hrs.";
						break;
				case 720: expTimeString = "12 Hrs.";
						break;
			 }
			 
			 menufile = new File(getServer().getRootDirectory(), "WWW/Dalbetec/exporttimesmenu.html");
			 String exporttimesmenu = OTPUtils.StringFromFile(menufile);
			 exporttimesmenu = OTPUtils.GetHTMLMenu(exporttimesmenu, expTimeString);
			 template = OTPUtils.ReplaceToken(template, "|[exporttimesmenu]|", exporttimesmenu);
			 
			// The current viewer name and its password are written into the form fields so that a
			// POST can tell whether they changed.
			String name = GetWebViewerUserName();
			String password = OTPServer.GetServer().GetWebViewerPassword(name);
			
			 template = OTPUtils.ReplaceToken(template, "|[webviewername]|", name);
			 template = OTPUtils.ReplaceToken(template, "|[webviewerpw]|", password);

			 // is the webviewer login required?
			 
			 template = OTPUtils.SetHTMLCB(template, "|[loginreqcb]|", OTPServer.GetServer().GetWebViewerIsLoginRequired());
			
			// The CGI attribute "interpreter" is read with flag true, and handle writes the edited
			// value back.
			template = OTPUtils.ReplaceToken(template, "|[cgiinterpreter]|", OTPServer.GetServer().GetCalendarCGIAttribute("interpreter",true));
			 
			// msg carries the status text from handle. It is a single space on a plain GET and
			// null when generateReply() is used.
			template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);
			 
			 // push template into generator
			generator.append(template);
		 }
      }
      catch (IOException exception)
      {
		// The IOException is logged at level 2 and is not rethrown, so the caller still gets a
		// page.
		OTPUtils.Log("Failure in OTPWebSettings::generateReply " + exception, 2);
      }

      return generator;
    }
    
	/*
	 * Generate the settings page without an update message
	 */
	protected final HtmlGenerator generateReply() {
		    		 	
		 // Passes null as the status message.
		 return generateReply(null);
	}
    
    
    /**
     * Build a reply in response to the given request.
     * @param request The HTTP request object.
     */
    public Reply get(Request request) {
        // The status is 200 even on failure: any exception from the checks or the template work
        // replaces the body with an error page showing the exception text.
        Reply reply = createDefaultReply(request, 200);    
            
        try {
            reply.setStream(generateForm());
        } catch(Exception exception) {
            HtmlGenerator generator = 
                new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            generator.append(exception.toString());
            reply.setStream(generator);
        }
        // No-cache makes the browser refetch the current settings each time.
        reply.setNoCache();
        return reply;
    }

    /*
	 * Handle updates made to the page
	 */
	public Reply handle(Request request, URLDecoder data) {
         // Only the interpreter comes from the form. Both command lines are read from the server's
         // current values and stored back unchanged.
         String cgiinterpreter = data.getValue("cgiinterpreter");
         String cgicommandline1 = OTPServer.GetServer().GetCalendarCGIAttribute("command", true);
         String cgicommandline2 = OTPServer.GetServer().GetCalendarCGIAttribute("command", false);
         
         String sExportBack = data.getValue("exportback");
         
         //parse out the number before the first space...
         int nEnd = sExportBack.indexOf(' ');
         // Example: "3 months" has its first space at index 1, so substring(0, 1) gives "3" and
         // then 3. A value without a space gives an index of -1, and substring then throws.
         int exportBack = Integer.parseInt(sExportBack.substring(0, nEnd));
         
         //and now forward
         String sExportForward = data.getValue("exportforward");
         
         nEnd = sExportForward.indexOf(' ');
         int exportForward = Integer.parseInt(sExportForward.substring(0, nEnd));
         
         String expText = data.getValue("exportInterval");
         
		 String webviewerPassword = data.getValue("webviewer_pw"); 
		 String webviewerName = data.getValue("webviewer_name"); 
		 String loginreqcb = data.getValue("loginreqcb"); 
		 
         boolean bOK = true;
         
         	// Starts at 15, so an unrecognised label stores a 15-minute interval.
         	howoften = 15;
         
			// interval menu
			 if (expText.equals("Don't Export"))
				howoften = 0;
			 else if (expText.equals("15 Min."))
				howoften = 15;
			 else if (expText.equals("30 Min."))
				howoften = 30;
			 else if (expText.equals ("1 Hr."))
				howoften = 60;
			 else if (expText.equals("2 Hrs."))
				howoften = 120;
			 else if (expText.equals("6 Hrs."))
				howoften = 360;
			 else if (expText.equals("12 Hrs."))
				howoften = 720;
         
         OTPUtils.Log("Web Settings changed", 0);
         
         // Only the range and the interval come from the form. The export and button bar
         // directories are copied from the current settings.
         WebExportSettings newSettings = new WebExportSettings(exportBack, exportForward, howoften, OTPServer.GetServer().GetWebExportSettings().GetExportDirectory(), OTPServer.GetServer().GetWebExportSettings().GetButtonBarDirectory());
         
         // store the new configuration
         OTPServer.GetServer().SetWebExportSettings(newSettings);
 
		 // A new name goes through the rename call, which also takes the password. An unchanged
		 // name only stores the password.
		 String oldName = GetWebViewerUserName();
		 if (!webviewerName.equals(oldName))
		 	bOK = ChangeWebViewerName(oldName, webviewerName, webviewerPassword);
		 else	
		 {
		 	// see if password changed
		 	if (!ChangeWebViewerPassword(webviewerName, webviewerPassword))
		 		bOK = false;
		}
		
		 // look at isloginrequired
		 boolean bLoginReq = OTPServer.GetServer().GetWebViewerIsLoginRequired();
		 
		 boolean bNewLoginReq;
		 // Under HTML form rules an unchecked checkbox is not submitted, so a missing value means
		 // login is not required.
		 if (loginreqcb == null)
		 	bNewLoginReq = false;
		 else
			bNewLoginReq = true;
		 
		 // The login flag is written only when it differs from the stored one.
		 if (bLoginReq != bNewLoginReq)
		 {
		 	if (!SetWebViewerIsLoginRequired(bNewLoginReq))
				bOK = false;
		 }
		
		// store the cgi settings
		if (!OTPServer.GetServer().StoreCalendarCGISettings(cgiinterpreter, cgicommandline1, cgicommandline2))
			 bOK = false;
		                  
        Reply reply = createDefaultReply(request, 200);
        // The interpreter is copied into the logging CGI settings only when every step above
        // succeeded.
        if (bOK)
        {
			// update the logging cgi settings with the new interpreter
			OTPServer.GetServer().UpdateLogCGISettings(cgiinterpreter, "" , "" );
			reply.setStream(generateReply("Settings updated."));
        }
        else
        	reply.setStream(generateReply("Errors occured while updating Web Viewer settings. Please check server log for details."));
        
        reply.setNoCache();

        return (reply);    
	}
	
	/**
	 * Each of the helpers below delegates straight to the server object, and each store call
	 * reports success as a boolean.
	 */
	public String GetWebViewerUserName()
	{
		return (OTPServer.GetServer().GetWebViewerUserName());
	}
	
	public boolean ChangeWebViewerPassword(String name, String password)
	{
			return (OTPServer.GetServer().StoreWebViewerPassword(name, password));
	}
	
	public boolean ChangeWebViewerName(String oldName, String newName, String password)
	{
		return (OTPServer.GetServer().StoreWebViewerName(oldName, newName, password));
	}
	
	public boolean SetWebViewerIsLoginRequired(boolean on)
	{
		return (OTPServer.GetServer().StoreWebViewerIsLoginRequired(on));
	}

}
