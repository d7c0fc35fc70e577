/*
 * Renders and updates the server's logging options through an HTML form built from a template
 * file. get checks that the server is registered and not busy, then fills the template's checkbox
 * tokens from the server's current logging flags. handle reads the posted checkboxes, writes each
 * flag back to the server and renders the same page with a status message through generateReply.
 * The email-info option is a single integer level that the form splits into one enable box and two
 * type choices.
 */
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

public class OTPLoggingSettings extends PostableFrame {

    /** Frame name attribute key. */
    protected static int ATTR_NAME = -1;
    /**
     * the user name.
     */
    protected String username;

    /**
     * generate the form.
     */
    protected HtmlGenerator generateForm(String msg) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Logging Settings");
        g.emitBODYTag(false);

        try {
            // The path is resolved under the server root; if reading fails, the IOException is
            // dropped and the page holds only the header and body tag.
            File inf = new File(getServer().getRootDirectory(), 
                                    "WWW/Dalbetec/logsettings.html");

            String template = OTPUtils.StringFromFile( inf );

            template = OTPUtils.SetHTMLCB(template, "|[genwarningcb]|", OTPServer.GetServer().LogWarning());

            template = OTPUtils.SetHTMLCB(template, "|[geninfocb]|", OTPServer.GetServer().LogInfo() );

            template = OTPUtils.SetHTMLCB(template, "|[emailwarningcb]|", OTPServer.GetServer().LogEmailWarning() );

            // Level 0 leaves all three boxes unchecked, 1 checks the enable and abbreviated boxes,
            // and 2 checks the enable and full boxes.
            int emailInfoSetting = OTPServer.GetServer().LogEmailInfo();
            template = OTPUtils.SetHTMLCB(template, "|[emailsuccesscb]|", emailInfoSetting > 0);

            template = OTPUtils.SetHTMLCB(template, "|[infoabbrcb]|", emailInfoSetting == 1);

            template = OTPUtils.SetHTMLCB(template, "|[infofullcb]|", emailInfoSetting == 2);
   
            template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);

            g.append( template );
        } catch (IOException e) {
        }

        return g;
    }
    
    /**
     * generate the form.
     */
    protected final HtmlGenerator generateForm() {
        // Registration is checked before busy state, so an unregistered server always gets the
        // registration page.
        if ( OTPServer.GetServer().ServerRegistered() )
        {
            if ( OTPServer.GetServer().IsBusy() )
                return OTPUtils.GenerateBusyReply( getServer(), false );
            else
                return generateForm( " " );
        }
        else
            return OTPUtils.GetRegistrationPage( getServer(), true );
    }

    /**
     * generate the reply.
     */
    protected HtmlGenerator generateReply(String msg) {
        return generateForm(msg);
    }
    
	/**
	 * generate the reply.
	 */
	protected final HtmlGenerator generateReply() {
        return generateReply(" ");
	}
	
    /**
	 * Get method: get the form.
	 * No parameter accepted by this frame, we just return the form.
     */
	public Reply get(Request request) {
	    Reply reply = createDefaultReply(request, 200);
	    reply.setStream(generateForm());  
        // Disables caching so a reload shows the current flags rather than a stored copy.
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
        
        // Unchecked HTML checkboxes are not submitted, so each value is null when off; only
        // presence is used, never the value itself.
        String genWarningcb = data.getValue("genwarningcb"), 
                genInfocb = data.getValue("geninfocb"), 
                    emailWarningcb = data.getValue("emailwarningcb"), 
                        emailInfocb = data.getValue("emailsuccesscb"), 
                                emailInfoType = data.getValue("emailinfocb");
		
        try {
            OTPServer.GetServer().LogWarning(genWarningcb != null);
            OTPServer.GetServer().LogInfo(genInfocb != null);
            OTPServer.GetServer().LogEmailWarning(emailWarningcb != null);

            // Both the enable box and a recognized type are needed for a nonzero level; for
            // example, enable checked with type "infofullcb" stores 2, while an unknown type
            // stores 0.
            if ( emailInfocb == null || emailInfoType == null)
                OTPServer.GetServer().LogEmailInfo(0);
            else {
                if ( emailInfoType.equals("infoabbrcb") )
                    OTPServer.GetServer().LogEmailInfo(1);
                else if ( emailInfoType.equals("infofullcb") )
                    OTPServer.GetServer().LogEmailInfo(2);
                else
                    OTPServer.GetServer().LogEmailInfo(0);
            }

            reply.setStream(generateReply( "Logging settings updated." ));
        }
        catch (Exception e)
        {
            // The exception text is shown in the page in place of the success message.
            String msg = "Exception: " + e.toString();
            reply.setStream(generateReply(msg));
        }
        
        reply.setNoCache();
		return reply;
	}

	static
	{
		// Registers an editable "name" string attribute for this class with the resource
		// framework; if the class cannot be loaded, the JVM exits.
		Class cls = null;
		Attribute attribute = null;
		try
		{
			cls = Class.forName("com.dalbetec.otserver.resources.OTPLoggingSettings");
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
