package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.settings.PalmSyncSettings;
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
 * <P>Title: <I>OTP Palm Sync Settings</I></P>
 * <P>Description: <P> This file is responsible for the setting of 
 * things specific to the Palm device.  Set option here 
 * regarding the PalmSync</P>
 */



public class OTPPalmSyncSettings extends PostableFrame {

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
			Class.forName("com.dalbetec.otserver.resources.OTPPalmSyncSettings");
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
     * Instance fields written by handle just before the new settings object is built.
     */
    int syncBack;
    int syncForward;
 
    /**
     * Returns only an empty titled page. The real form comes from generateReply.
     */
    protected HtmlGenerator generateForm(String msg) {
    
    HtmlGenerator g = new HtmlGenerator("Palm Sync Settings");
    
       return g;		
    }

    /**
     * This method returns the palm sync settings page.
     * It is used to produce the web page for the server.
     *
     * <P>Actually checks first to make sure the server is 
     * registered, Palm Sync is active and the server is not busy.</P>
     
     * Called by OTPPalmSyncSettings in 'get'
     */
     
    protected final HtmlGenerator generateForm() {
        // Checked in order: registration, then Palm Sync activation, then busy. The first failing
        // check decides the page.
        if (OTPServer.GetServer().ServerRegistered()) { 
            if (OTPServer.GetServer().PalmSyncActive()) {
                if (OTPServer.GetServer().IsBusy()) {
                    return OTPUtils.GenerateBusyReply(getServer(), false);
                } else {
                // The filled settings form is built by generateReply, with a blank update message.
                return generateReply(" ");
                }
            } else {
            return OTPUtils.GetUnathorizedPage(getServer(), "Palm Sync", 
                    "You do not have a registered copy of "+OTPServer.GetServer().fAppName
                    +" Palm Sync.");

            }
        } else {
            return OTPUtils.GetRegistrationPage(getServer(), true);
        }
    }

    /**
     * This method returns the palm sync settings page 
     * filled with the current settings.
     * <P>msg is shown as the update message.</P>
     
     * Called by OTPPalmSyncSettings in 'generateForm' and 'handle'
     */
     
    protected HtmlGenerator generateReply(String msg) {

            /* HTML Tokens:
                
                |[appname]|
                
                |[palmSyncBack]|
                |[palmSyncForward]|
                
                |[updatemsg]|
            */
            OTPHtmlGenerator g = new OTPHtmlGenerator("Palm Sync Results");
            
            try {
                File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/palmsyncsettings.html");
                String template = OTPUtils.StringFromFile(inf);
                
                PalmSyncSettings palmSyncSettings = OTPServer.GetServer().GetPalmSyncSettings();
                
                template = OTPUtils.ReplaceToken(template, "|[palmSyncBack]|",
                Integer.toString(palmSyncSettings.GetSyncBack()));

                template = OTPUtils.ReplaceToken(template, "|[palmSyncForward]|",
                Integer.toString(palmSyncSettings.GetSyncForward()));

                template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);                                

                template = OTPUtils.ReplaceToken(template, "|[appname]|",OTPServer.GetServer().fAppName);                
                
                // Add the converted template string to the response page object
                g.append(template);
            
            } catch (IOException e) {              
                // On failure the page keeps only its title, and the error goes to the log.
                OTPUtils.Log("Failure in OTPPalmSyncSettings::generateReply " + e,2);
            }
            return g;
    }

    /**
     * This method returns the palm sync settings page 
     * without an update message.
     */
     
    protected final HtmlGenerator generateReply() {
        return generateReply(null);
    }

    public Reply get(Request request) {
        Reply reply = createDefaultReply(request, 200);
        try {
            reply.setStream(generateForm());
        } catch (Exception e) {
            HtmlGenerator g = new HtmlGenerator (OTPServer.GetServer().fAppName+" Error");
            g.append(e.toString());
            reply.setStream(g);
        }
        reply.setNoCache();
        return reply;
    }

    /**
     * post requests come when the 'OK' button gets pressed, to update the palm sync settings.
     */
     
    public Reply handle(Request request, URLDecoder data) {
        
        // A missing field makes parseInt throw NumberFormatException, the same as a non-numeric
        // one. Negative numbers are accepted as parsed.
        try {
            syncBack = Integer.parseInt(data.getValue("palmSyncBack"));
            syncForward = Integer.parseInt(data.getValue("palmSyncForward"));
        }

        catch (NumberFormatException e) {
            // Both values reset even if only one failed. For example, back "14" and forward "x"
            // store 7 and 30.
            syncBack = 7;
            syncForward = 30;
            OTPUtils.Log(e.toString(),2);
        }
    
        // Logged even when the defaults were substituted.
        OTPUtils.Log("Palm Sync Settings changed",0);
        PalmSyncSettings newSettings = new PalmSyncSettings(syncBack,syncForward);
        // The new settings replace the current ones in full.
        OTPServer.GetServer().SetPalmSyncSettings(newSettings);
        
        Reply reply = createDefaultReply(request, 200);    
        // The same message is shown whether the entered values or the defaults were stored. The
        // form shows the values actually in effect.
        reply.setStream(generateReply("Settings updated."));
        reply.setNoCache();
        return reply;
    }
}
