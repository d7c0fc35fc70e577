/*
 * Renders and saves the SMTP settings used for email notifications, through an HTML form built
 * from a template file. get fills the form from values held by the database access object. handle
 * parses the posted form into the instance fields, maps the port menu choice to a port number,
 * hands the settings to the mailer, tests the connection when the mailer is initialized, and only
 * after that writes each value to the database. When the test or a save fails, the mailer is reset
 * from the stored values; on that path and on an invalid port, the form is rendered from the
 * instance fields with bReturnSettings true, so the user sees what was submitted. The instance
 * fields are therefore state shared between one handle call and the generateForm call it makes.
 */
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

public class OTPNotificationSettings extends PostableFrame {

    /** Frame name attribute key. */
    protected static int ATTR_NAME = -1;
    /**
     * the submitted mail settings.
     */
    protected String sHostAddr, 
                        sHostPort, 
                            sSenderEmail, 
                                sSenderName,
                                    authReqcb, 
                                        sUsername, 
                                            sPassword, 
                                                sslReqcb, 
                                                    statuscb,
                                                        alertscb,
                                                            sEmail; 

    /**
     * generate the form.
     */
    protected HtmlGenerator generateForm(String msg, boolean bReturnSettings) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Notification Settings");
        g.emitBODYTag(false);

        try {
            File inf = new File(getServer().getRootDirectory(), 
                                    "WWW/Dalbetec/notificationsettings.html");

            String template = OTPUtils.StringFromFile( inf );
        
            template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName );

            int nPortIndex = 0;
            boolean bSSL = false;

            // With bReturnSettings the form echoes the submitted fields; otherwise every value is
            // read fresh from the database.
            if ( bReturnSettings )
            {
                bSSL = sslReqcb != null;

                // Chooses the port menu entry: index 0 when the port is the default for the SSL
                // mode (25 without, 465 with), index 1 for 587, and index 2 with the port shown in
                // the other-port box. For example, SSL off with port 465 gives index 2 and shows
                // 465, while SSL on with 465 gives index 0 and a blank box.
                if ( (!bSSL && !sHostPort.equals("25")) || (bSSL && !sHostPort.equals("465")) )
                {
                    if ( sHostPort.equals("587") )
                    {
                        nPortIndex = 1;
                        // Clearing sHostPort here overwrites the field, so after rendering it no
                        // longer holds the submitted port.
                        sHostPort = "";
                    }
                    else
                        nPortIndex = 2;
                }
                else
                    sHostPort = "";

                // Submitted text is escaped before insertion so characters such as quotes or angle
                // brackets display as literal text inside the page's markup.
                template = OTPUtils.ReplaceToken(template, "|[hostserveraddr]|", escapeHtml( sHostAddr ) );
        
                template = OTPUtils.ReplaceToken(template, "|[tcpportoptions]|", OTPUtils.GetTCPPortMenu(nPortIndex) );

                template = OTPUtils.ReplaceToken(template, "|[otherport]|", escapeHtml( sHostPort ) );
        
                template = OTPUtils.ReplaceToken(template, "|[senderemail]|", escapeHtml( sSenderEmail ) );

                template = OTPUtils.SetHTMLCB(template, "|[authcb]|", authReqcb != null );

                template = OTPUtils.ReplaceToken(template, "|[username]|", escapeHtml( sUsername ) );

                // The password is written into the page as well, escaped like the other fields.
                template = OTPUtils.ReplaceToken(template, "|[userpw]|", escapeHtml( sPassword ) );

                template = OTPUtils.SetHTMLCB(template, "|[sslsendcb]|", bSSL );

                template = OTPUtils.SetHTMLCB(template, "|[statuscb]|", statuscb != null );

                template = OTPUtils.SetHTMLCB(template, "|[alertscb]|", alertscb != null );

                template = OTPUtils.ReplaceToken(template, "|[email]|", escapeHtml( sEmail ) );
                
                template = OTPUtils.ReplaceToken(template, "|[sendername]|", escapeHtml( sSenderName ) );
            }
            else
            {
                bSSL = OTPServer.GetServer().GetDBAccess().GetSSLReq();

                sHostPort = OTPServer.GetServer().GetDBAccess().GetSMTPPort();

                // Applies the same port-to-menu mapping as the submitted branch, this time to the
                // stored port and SSL flag.
                if ( (!bSSL && !sHostPort.equals("25")) || (bSSL && !sHostPort.equals("465")) )
                {
                    if ( sHostPort.equals("587") )
                    {
                        nPortIndex = 1;
                        sHostPort = "";
                    }
                    else
                        nPortIndex = 2;
                }
                else
                    sHostPort = "";
                
                template = OTPUtils.ReplaceToken(template, "|[hostserveraddr]|", escapeHtml( OTPServer.GetServer().GetDBAccess().GetSMTPHost() ) );

                template = OTPUtils.ReplaceToken(template, "|[tcpportoptions]|", OTPUtils.GetTCPPortMenu(nPortIndex) );

                template = OTPUtils.ReplaceToken(template, "|[otherport]|", sHostPort );
        
                template = OTPUtils.ReplaceToken(template, "|[senderemail]|", escapeHtml( OTPServer.GetServer().GetDBAccess().GetSMTPEmail() ) );
                
                template = OTPUtils.SetHTMLCB(template, "|[authcb]|", OTPServer.GetServer().GetDBAccess().GetAuthReq() );

                template = OTPUtils.ReplaceToken(template, "|[username]|", escapeHtml( OTPServer.GetServer().GetDBAccess().GetSMTPUsername() ) );

                template = OTPUtils.ReplaceToken(template, "|[userpw]|", escapeHtml( OTPServer.GetServer().GetDBAccess().GetSMTPPassword() ) );
                
                template = OTPUtils.SetHTMLCB(template, "|[sslsendcb]|", bSSL );

                template = OTPUtils.SetHTMLCB(template, "|[statuscb]|", OTPServer.GetServer().GetDBAccess().GetSendEmailUpdates() );

                template = OTPUtils.SetHTMLCB(template, "|[alertscb]|", OTPServer.GetServer().GetDBAccess().GetSendEmailAlerts() );

                template = OTPUtils.ReplaceToken(template, "|[email]|", escapeHtml( OTPServer.GetServer().GetDBAccess().GetSendToEmail() ) );
                
                template = OTPUtils.ReplaceToken(template, "|[sendername]|", escapeHtml( OTPServer.GetServer().GetDBAccess().GetSendFromName() ) );
            }            
   
            // msg may hold exception text, so it is escaped too.
            template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", escapeHtml( msg ));

            g.append( template );
        } catch (IOException e) {
        }

        return g;
    }
    
    /**
     * encode text for inclusion in the HTML page.
     */
    private static String escapeHtml(String s) {
        // Null passes through unchanged; otherwise each of the five characters & < > " ' is
        // replaced by its entity and all others are copied, so a<b"c becomes a&lt;b&quot;c.
        if ( s == null )
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for ( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt(i);
            switch ( c )
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * generate the form.
     */
    protected final HtmlGenerator generateForm() {
        // Registration is checked first, then busy state; only a registered, idle server gets the
        // form filled from the database.
        if ( OTPServer.GetServer().ServerRegistered() )
        {
            if ( OTPServer.GetServer().IsBusy() )
                return OTPUtils.GenerateBusyReply( getServer(), false );
            else
                return generateForm( " ", false );
        }
        else
            return OTPUtils.GetRegistrationPage( getServer(), true );
    }

    /**
     * generate the reply.
     */
    protected HtmlGenerator generateReply(String msg, boolean bReturnSettings) {
        return generateForm(msg, bReturnSettings);
    }
    
	/**
	 * generate the reply.
	 */
	protected final HtmlGenerator generateReply() {
        return generateReply(" ", false);
	}
	
    /**
	 * Get method: get the form.
	 * No parameter accepted by this frame, we just return the form.
     */
	public Reply get(Request request) {
	    Reply reply = createDefaultReply(request, 200);
	    reply.setStream(generateForm());     
        // Disables caching so the page always reflects the stored settings.
        reply.setNoCache();
	    return reply;
	}

    /**
     * Handle a form submission.
     * @param request The request sent to the resource.
     * @param data The URLDecoder holding the data sent.
     * @return A <strong>Reply</strong> instance holding the resource reply.
     */
	public Reply handle(Request request, URLDecoder data) {
		Reply reply = createDefaultReply(request, 200);
		
        sHostAddr = data.getValue("hostserveraddr");

        try
        {
        	sslReqcb = data.getValue("sslsendcb");

            sHostPort = data.getValue("tcpport");

            // The menu sends 0, 1 or another value: 0 means the default for the SSL box (465 when
            // checked, 25 when not), 1 means 587, and any other value takes the typed port. For
            // example, tcpport=0 with sslsendcb present gives 465.
            if ( sHostPort.equals("0") )
            {
                if ( sslReqcb != null )
                    sHostPort = "465";
                else
                    sHostPort = "25";
            }
            else if ( sHostPort.equals("1") )
                sHostPort = "587";
            else
            {
                // parseInt only checks that the typed port is numeric; its result is discarded,
                // and a NumberFormatException jumps to the outer catch before the mailer or
                // database are touched.
                sHostPort = data.getValue("otherport");
                // validate the port number
                Integer.parseInt(sHostPort);
            }
            
            sSenderEmail = data.getValue("senderemail");
                    
            sSenderName = data.getValue("sendername");
            // A blank or whitespace-only sender name is replaced by a fixed default before use.
            if ( sSenderName.length() == 0 || sSenderName.trim().length() == 0 )
                sSenderName = "Office Tracker";

            authReqcb = data.getValue("authcb");

            sUsername = data.getValue("username");

            sPassword = data.getValue("userpw");

            statuscb = data.getValue("statuscb");

            alertscb = data.getValue("alertscb");

            sEmail = data.getValue("email");

            // The mailer gets the new settings first so the connection test runs against them.
            OTPServer.GetServer().GetMailer().SetMailInfo( sHostAddr, sHostPort,
                            authReqcb != null, 
                                sUsername, sPassword, sslReqcb != null);
        
            try
            {
            	// The test only runs when the mailer reports itself initialized; otherwise the
            	// settings are saved untested.
            	if (  OTPServer.GetServer().GetMailer().Initialized() )
            		OTPServer.GetServer().GetMailer().TestHostConnection();

                // Database writes happen only after the test passes; if one setter throws, the
                // earlier ones have already been stored and the catch below runs.
                OTPServer.GetServer().GetDBAccess().SetSMTPHost( sHostAddr );

                OTPServer.GetServer().GetDBAccess().SetSMTPPort( sHostPort );

                OTPServer.GetServer().GetDBAccess().SetSMTPEmail( sSenderEmail );
                OTPServer.GetServer().GetDBAccess().SetSendFromName( sSenderName );

                OTPServer.GetServer().GetDBAccess().SetAuthReq( authReqcb != null );
                
                OTPServer.GetServer().GetDBAccess().SetSMTPUsername( sUsername );

                OTPServer.GetServer().GetDBAccess().SetSMTPPassword( sPassword );

                OTPServer.GetServer().GetDBAccess().SetSSLReq( sslReqcb != null );

                OTPServer.GetServer().GetDBAccess().SetSendEmailUpdates( statuscb != null );

                OTPServer.GetServer().GetDBAccess().SetSendEmailAlerts( alertscb != null );

                OTPServer.GetServer().GetDBAccess().SetSendToEmail( sEmail );
                
                // Rendered from the database with bReturnSettings false, showing the values just
                // saved.
                reply.setStream(generateReply( "Notification settings updated.", false));
            }
            catch (Exception e)
            {
                String msg = null;

                // AuthenticationFailedException is a subclass of MessagingException, so it must be
                // tested first or it would get the generic email message.
                if ( e instanceof AuthenticationFailedException )
                    msg = "Email Authentication error: invalid username or password.";
                else if ( e instanceof MessagingException )
                {
                    MessagingException sfe = (MessagingException)e;
            
                    // A host lookup failure arrives as the nested exception of a
                    // MessagingException, so that exception is checked to give a host-specific
                    // message.
                    Exception ne = sfe.getNextException();
            
                    if(ne!=null && ne instanceof UnknownHostException )
                        msg = "Email host error: unable to connect to email host.";
                    else
                        msg = "Email error: " + e.toString();
                }
                else
                    msg = "Exception: " + e.toString();

                // Puts the mailer back on the stored settings so it does not keep the rejected
                // ones.
                OTPServer.GetServer().GetMailer().SetMailInfo( OTPServer.GetServer().GetDBAccess().GetSMTPHost(),
                                OTPServer.GetServer().GetDBAccess().GetSMTPPort(),
                                    OTPServer.GetServer().GetDBAccess().GetAuthReq(),
                                        OTPServer.GetServer().GetDBAccess().GetSMTPUsername(),
                                            OTPServer.GetServer().GetDBAccess().GetSMTPPassword(),
                                                OTPServer.GetServer().GetDBAccess().GetSSLReq());
        
                // bReturnSettings true redisplays the submitted values so the user can correct
                // them.
                reply.setStream(generateReply(msg, true));
            }
        }
        catch (NumberFormatException e)
        {
            // The mailer and database keep their previous settings, because the failure happens
            // before either is updated.
            reply.setStream(generateReply("Email host error: invalid port number.", true));
            //invalid port
        }
        reply.setNoCache();
		return reply;
	}

	static
	{
		// Same registration as the logging settings frame: an editable "name" string attribute,
		// with the JVM exiting if the class cannot be loaded.
		Class cls = null;
		Attribute attribute = null;
		try
		{
			cls = Class.forName("com.dalbetec.otserver.resources.OTPNotificationSettings");
		}
		catch (Exception exn)
		{
			exn.printStackTrace();
			System.exit(1);
		}
		//register the specific attributes	   
		attribute = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
	}

}
