package com.dalbetec.otserver.resources;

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

/**
 * <P>Title: <I>OTP Logging Settings</I></P>
 * <P>Description: <BR> This file is responsible for turning the logging 
 * of warnings and info on and off from the web client.  
 * No settings to set up logging to file at this time.</P>
 */



public class OTPLoggingSettings extends PostableFrame {

    /**
     * The "name" attribute, the resource name.
     */
     
    protected static int ATTR_NAME = -1;

    /**
     * Build a new empty resource.
     */
    static {
		// Registers the editable "name" attribute once, when the class loads. A missing class
		// exits the whole process.
		Class resourceClass = null;
		Attribute attribute = null;
		try {
		    resourceClass =
			Class.forName("com.dalbetec.otserver.resources.OTPLoggingSettings");
		} catch (Exception ex) {
		    ex.printStackTrace();
		    System.exit(1);
		}
		attribute = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(resourceClass, attribute);
    }

    /**
     * The resource's username.
     */
    protected String username;

    
    /**
     * msg fills the update-message token at the bottom of the form.
     */
    protected HtmlGenerator generateForm(String msg) {
    /* HTML Tokens:
        |[genwarningcb]|
        |[geninfocb]|
        |[emailwarningcb]|
        |[emailsuccesscb]|
        |[infoabbrcb]|
        |[infofullcb]|
        
        |[updatemsg]|
    */
            OTPHtmlGenerator g = new OTPHtmlGenerator("Logging Settings");

            g.emitBODYTag(false);

            // If the template cannot be read, the page has only its body tag.
            try {

            File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/logsettings.html");
            String template = OTPUtils.StringFromFile(inf);
    
            template = OTPUtils.SetHTMLCB(template, "|[genwarningcb]|",OTPServer.GetServer().LogWarning());
            template = OTPUtils.SetHTMLCB(template, "|[geninfocb]|",OTPServer.GetServer().LogInfo());
            template = OTPUtils.SetHTMLCB(template, "|[emailwarningcb]|",OTPServer.GetServer().LogEmailWarning());
        
            // 0 means email info is off, 1 abbreviated, 2 full. The checkbox and the two options
            // below are all derived from this one value.
            short emailInfoSetting = OTPServer.GetServer().LogEmailInfo();
        
            template = OTPUtils.SetHTMLCB(template, "|[emailsuccesscb]|",emailInfoSetting > 0);
            template = OTPUtils.SetHTMLCB(template, "|[infoabbrcb]|",emailInfoSetting == 1);
            template = OTPUtils.SetHTMLCB(template, "|[infofullcb]|",emailInfoSetting == 2);
            
            template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);
            
            // Add the converted template string to the response page object
            g.append(template);
            
            } catch (IOException e) { }
        
            return g;

    }

    /**
     * This method returns the logging settings form.
     * It is used to produce the web page for the server.
     *
     * <P>Actually checks first to make sure the server is 
     * registered and not busy.</P>
     
     * Called by OTPLoggingSettings in 'get'
     */
     
    protected final HtmlGenerator generateForm() { 
        if ( OTPServer.GetServer().ServerRegistered()) { 
            if (OTPServer.GetServer().IsBusy()) { 
                return OTPUtils.GenerateBusyReply(getServer(), false);
            } else {
            // A single space blanks the update-message token on a plain visit.
            return generateForm(" ");
            }
        } else {
            return OTPUtils.GetRegistrationPage(getServer(), true);
        }
    }

    /**
     * This method returns the logging settings form 
     * with msg shown as the update message.
     
     * Called by OTPLoggingSettings in 'handle'
     */
     
    protected HtmlGenerator generateReply(String msg) {
        return generateForm(msg);
    }

    /**
     * This method returns the logging settings form 
     * with an empty update message.
     */
     
    protected final HtmlGenerator generateReply() {
        return generateReply(" ");
    }

    public Reply get(Request request) {
        Reply reply = createDefaultReply(request, 200);
        reply.setStream(generateForm());
        reply.setNoCache();
        return reply;
    }

    /**
     * post requests come when the 'OK' button gets pressed, to update the logging settings.
     */
     
    public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, 200);        
        
        // Browsers omit unchecked checkboxes from a form post, so null means unchecked.
        String genWarningcb = data.getValue("genwarningcb");
        String genInfocb = data.getValue("geninfocb");

        String emailWarningcb = data.getValue("emailwarningcb");
        String emailInfocb = data.getValue("emailsuccesscb");
        // emailinfocb carries the name of the chosen option, infoabbrcb or infofullcb.
        String emailInfoType = data.getValue("emailinfocb");
        
        try {
            
            // Settings are applied one at a time. If a later call throws, the earlier ones stay
            // applied.
            OTPServer.GetServer().LogWarning(genWarningcb != null);
            OTPServer.GetServer().LogInfo(genInfocb != null);
                
            OTPServer.GetServer().LogEmailWarning(emailWarningcb != null);
            
            // Email info needs both the enable box and a known option. Anything else stores 0.
            if (emailInfocb != null && emailInfoType != null) {
                if (emailInfoType.equals("infoabbrcb")) {
                    OTPServer.GetServer().LogEmailInfo((short)1);
                }
                else if (emailInfoType.equals("infofullcb")) {
                    OTPServer.GetServer().LogEmailInfo((short)2);
                }
                else OTPServer.GetServer().LogEmailInfo((short)0);
            }
            else OTPServer.GetServer().LogEmailInfo((short)0);
        
            // The reply re-reads the server settings, so the form shows what was actually stored.
            reply.setStream(generateReply("Logging settings updated."));
        } catch (Exception e) {
            String msg = "Exception: " + e.toString();
            reply.setStream(generateReply(msg));
        }    
        
        reply.setNoCache();
        return reply;
    }
}
