package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * <P>Title: <I>OTP Notification Settings</I></P>
 * <P>Description: <BR> This file is responsible for the processing of 
 *	the forms for the Email settings.
 *	The sever returns HTML pages in response to these operations.  
 *	These operations include setting the HostAddr, and checking to test it</P>
 */



public class OTPNotificationSettings extends PostableFrame {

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
			Class.forName("com.dalbetec.otserver.resources.OTPNotificationSettings");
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
     * The form is filled from the stored database values, not from the mailer's current state.
     */
    protected HtmlGenerator generateForm(String msg) {
    
        OTPHtmlGenerator g = new OTPHtmlGenerator("Notification Settings");

        g.emitBODYTag(false);

        try {

        File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/notificationsettings.html");
        String template = OTPUtils.StringFromFile(inf);
        
        template = OTPUtils.ReplaceToken(template, "|[appname]|",OTPServer.GetServer().fAppName);         
        
        template = OTPUtils.ReplaceToken(template, "|[hostserveraddr]|", OTPServer.GetServer().GetDBAccess().GetSMTPHost());           
        template = OTPUtils.ReplaceToken(template, "|[senderemail]|", OTPServer.GetServer().GetDBAccess().GetSMTPEmail());
            
        template = OTPUtils.SetHTMLCB(template, "|[authcb]|", OTPServer.GetServer().GetDBAccess().GetAuthReq());
        template = OTPUtils.ReplaceToken(template, "|[username]|", OTPServer.GetServer().GetDBAccess().GetSMTPUsername());                    
        // The stored password is written into the form, so submitting unchanged sends it back
        // as-is.
        template = OTPUtils.ReplaceToken(template, "|[userpw]|", OTPServer.GetServer().GetDBAccess().GetSMTPPassword());        
        template = OTPUtils.SetHTMLCB(template, "|[sslsendcb]|", OTPServer.GetServer().GetDBAccess().GetSSLReq());

        template = OTPUtils.SetHTMLCB(template, "|[statuscb]|", OTPServer.GetServer().GetDBAccess().GetSendEmailUpdates());
        template = OTPUtils.SetHTMLCB(template, "|[alertscb]|", OTPServer.GetServer().GetDBAccess().GetSendEmailAlerts());

        template = OTPUtils.ReplaceToken(template, "|[email]|", OTPServer.GetServer().GetDBAccess().GetSendToEmail());

        template = OTPUtils.ReplaceToken(template, "|[sendername]|", OTPServer.GetServer().GetDBAccess().GetSendFromName());
           
        // msg fills the update-message token. A single space blanks it.
        template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);
         
        // Add the converted template string to the response page object
        g.append(template);
        
        } catch (IOException e) { }
        
        return g;		
    }

    /**
     * This method returns the notification settings form.
     * It is used to produce the web page for the server.
     *
     * <P>Actually checks first to make sure the server is 
     * registered and not busy.</P>
     
     * Called by OTPNotificationSettings in 'get'
     */
     
    protected final HtmlGenerator generateForm() { 
        if ( OTPServer.GetServer().ServerRegistered()) { 
            if (OTPServer.GetServer().IsBusy()) {
                return OTPUtils.GenerateBusyReply(getServer(), false);
            } else {
            return generateForm(" ");
            }
        } else {
            return OTPUtils.GetRegistrationPage(getServer(), true);
        }
    }

    /**
     * This method returns the notification settings form 
     * with msg shown as the update message.
     
     * Called by OTPNotificationSettings in 'handle'
     */
     
    protected HtmlGenerator generateReply(String msg) {
        return generateForm(msg);
    }

    /**
     * This method returns the notification settings form 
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
     * post requests come when the 'OK' button gets pressed, to update the database info.
     */
     
    public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, 200); 
        
        String sHostAddr = data.getValue("hostserveraddr");
    
        String sSenderEmail = data.getValue("senderemail");
        String sSenderName = data.getValue("sendername");

        // Sender name cannot be empty
        if (sSenderName.length() == 0 || sSenderName.trim().length() == 0) 
            sSenderName = "Office Tracker";
            
        String authReqcb = data.getValue("authcb");
    
        String sUsername = data.getValue("username");
        String sPassword = data.getValue("userpw");
        String sslReqcb = data.getValue("sslsendcb");
                
        String statuscb = data.getValue("statuscb");
        String alertscb = data.getValue("alertscb");
        String sEmail = data.getValue("email");
        
        // The mailer gets the new values first, so the connection test below runs against what the
        // user entered.
        OTPServer.GetServer().GetMailer().SetMailInfo(sHostAddr, authReqcb != null, 
    			sUsername, sPassword, sslReqcb != null);
    			
    	try {
    		// An uninitialized mailer skips the test, and the settings are saved unchecked.
    		if (OTPServer.GetServer().GetMailer().Initialized()) {
    			OTPServer.GetServer().GetMailer().TestHostConnection();
            }
    	    
    		// Nothing is stored unless the test passed. A failure in one of these setters leaves
    		// the earlier ones stored, and the catch then reloads the mailer from that partly
    		// updated store.
    		OTPServer.GetServer().GetDBAccess().SetSMTPHost(sHostAddr);
    		OTPServer.GetServer().GetDBAccess().SetSMTPEmail(sSenderEmail);
    		OTPServer.GetServer().GetDBAccess().SetSendFromName(sSenderName);
    		OTPServer.GetServer().GetDBAccess().SetAuthReq(authReqcb != null);
    		OTPServer.GetServer().GetDBAccess().SetSMTPUsername(sUsername);
    		OTPServer.GetServer().GetDBAccess().SetSMTPPassword(sPassword);
    		OTPServer.GetServer().GetDBAccess().SetSSLReq(sslReqcb != null);
    		OTPServer.GetServer().GetDBAccess().SetSendEmailUpdates(statuscb != null);
    		OTPServer.GetServer().GetDBAccess().SetSendEmailAlerts(alertscb != null);
    		OTPServer.GetServer().GetDBAccess().SetSendToEmail(sEmail);
                
            reply.setStream(generateReply("Notification settings updated."));
    	} catch (Exception e) {
            // Put the mailer back on the settings that are still stored
            OTPServer.GetServer().GetMailer().SetMailInfo(OTPServer.GetServer().GetDBAccess().GetSMTPHost(),
                OTPServer.GetServer().GetDBAccess().GetAuthReq(),
                OTPServer.GetServer().GetDBAccess().GetSMTPUsername(),
                OTPServer.GetServer().GetDBAccess().GetSMTPPassword(),
                OTPServer.GetServer().GetDBAccess().GetSSLReq());
        String msg = "";
            // AuthenticationFailedException is a subclass of MessagingException, so it must be
            // tested first or it would get the generic email message.
            if (e instanceof AuthenticationFailedException) 
                msg = "Email Authentication error: invalid username or password.";
            else if (e instanceof MessagingException) {
                MessagingException sfe = (MessagingException)e;
                // An unreachable host shows up as the nested exception of the MessagingException,
                // not as the exception itself.
                Exception ne = sfe.getNextException();
                if (ne != null && (ne instanceof UnknownHostException))
                    msg = "Email host error: unable to connect to email host.";
                else
                    msg = "Email error: " + e.toString();
            }
            else {
                msg = "Exception: " + e.toString();
            }
            // The form is redrawn from the stored values, so the rejected entries do not appear in
            // it.
            reply.setStream(generateReply(msg));
    	}
            
        reply.setNoCache();
        return reply;
    }
}
