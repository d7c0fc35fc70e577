/*
 * Shows and saves the display names of ten server custom fields, numbered 1 to 10 and each read or
 * written with a second argument of 0. GET goes through generateForm(), which checks registration,
 * then the contacts licence, then the busy flag before filling the customfields.html template.
 * POST writes the ten names in order and then re-renders the same template with a confirmation
 * message. A busy server or a failed write produces the shared busy page instead.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCustomField;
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
 * This puts up a page to allow you to rename the
 * server custom fields.
 */
public class OTPCustomFields extends PostableFrame 
{
	/** Attribute: name */
    static protected int ATTR_NAME = -1;

	static {
		Class resourceClass = null;
		Attribute attribute = null;	
		
		try {
		    // If the class cannot be loaded, the JVM exits so the resource is never left without
		    // its registered name attribute.
		    resourceClass = Class.forName("com.dalbetec.otserver.resources.OTPCustomFields");
		} catch (Exception ex) {
		    ex.printStackTrace();
		    System.exit(1);
		}

		/*
		 * Initializes {ATTR_NAME}.
		 */
		attribute = new StringAttribute("name", null, 2);
		// The registry returns the attribute's index, which replaces the initial -1.
		ATTR_NAME = AttributeRegistry.registerAttribute(resourceClass,
							    attribute);
	}

	protected HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Custom Fields Page");
		g.emitBODYTag(false);

		try
		{
			// The template path is resolved against the server root directory; if reading it
			// throws IOException, the catch is empty, so the page has only its title and body tag.
			File inf = new File( getServer().getRootDirectory(), "WWW/Dalbetec/customfields.html");
			String template = OTPUtils.StringFromFile( inf );
			for ( int i = 1; i <= 10; i++)
			{				
				// Field numbers run from 1 to 10 inclusive; a field with no stored record is shown
				// with the default name, for example "Field 3" for i = 3.
				OTPCustomField otpCustomField = OTPServer.GetServer().GetDBAccess().GetOTPCustomField( i, (short) 0 );
				String nameStr = new String("|[customfield" + i + "]|" );
				if ( otpCustomField != null )
					template = OTPUtils.ReplaceToken(template,  nameStr, otpCustomField.GetName() );
				else
					template = OTPUtils.ReplaceToken(template,  nameStr, "Field " + Integer.toString(i) );	
			}

			// The message fills the updatemsg token; a single space is passed on GET, so the slot
			// renders blank.
			template = OTPUtils.ReplaceToken(template,  "|[updatemsg]|", msg );	
			g.append( template );
		}
		catch (IOException e)
		{
		}

		return g;
	}

	protected final HtmlGenerator generateForm()
	{	
		// Checks run in a fixed order: an unregistered server gets the registration page, an
		// inactive contacts licence gets the unauthorized page, and a busy server gets the busy
		// page.
		if (OTPServer.GetServer().ServerRegistered())
		{
			if (OTPServer.GetServer().ContactsActive()) 
			{
				if (OTPServer.GetServer().IsBusy())
					return OTPUtils.GenerateBusyReply( getServer(), false );
				else {
					return generateForm(" ");
				}
			} 
			else 
			{
				return OTPUtils.GetUnathorizedPage(getServer(), OTPServer.GetServer().fAppName + " Contacts", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Contacts.");
			}
		} 
		else 
		{
				return OTPUtils.GetRegistrationPage( getServer(), true );
		}
	}

	protected HtmlGenerator generateReply(String msg)
	{		
		// The message is ignored; this always returns the busy page.
		return OTPUtils.GenerateBusyReply(getServer(), false );
	}

	protected final HtmlGenerator generateReply()
	{		
		return generateReply(null);
	}

	public Reply get(Request request) {
		Reply reply = createDefaultReply(request, 200);
		try {
			reply.setStream( generateForm() );
		} catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error");
			g.append( e.toString() );
			reply.setStream(g);
		}
		reply.setNoCache();		
		return reply;
	}

	public Reply handle(Request request, URLDecoder data) { 
		Reply reply = createDefaultReply(request, 200);
		try
		{
			// While the server is busy nothing is written and the busy page is returned.
			if (!OTPServer.GetServer().IsBusy())
			{
			  boolean updated = true;
			  for (int i=1; i <= 10; i++)
				  {
				  String nameStr = new String("customfield" + i );
				  // A missing form field makes getValue return null, so trim throws and the
				  // generic catch shows the exception text.
				  String fieldName = data.getValue(nameStr).trim();
					// A blank or all-space name resets the field to its default, for example
					// "Field 7", rather than storing an empty string.
					if ( fieldName.length() > 0 )
					{
						// A failed write stops the loop, so fields with lower numbers stay updated
						// while the rest keep their old names, and the busy page is shown.
						if ( OTPServer.GetServer().SetCustomField( i, (short) 0, fieldName ) == false )
						{						  					  					  
						  reply.setStream( OTPUtils.GenerateBusyReply( getServer(), false ) );
						  updated = false;
						  break;												
					  }						    						
					}
					else
					{						
					if ( OTPServer.GetServer().SetCustomField( i, (short) 0, "Field " + Integer.toString(i) ) == false )
					  {
						  reply.setStream( OTPUtils.GenerateBusyReply( getServer(), false ) );
					  updated = false;
					  break;
					}						  						
				  }		  		 					  
			  }
			  // The form with the confirmation is rendered only when all ten writes succeeded.
			  if (updated)
				  reply.setStream(generateForm("Custom Fields updated."));
			}
			else
		 		reply.setStream( OTPUtils.GenerateBusyReply( getServer(), false ) );
					
		} 
		catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error");		
			g.append( e.toString() );
			reply.setStream(g);
		}
		reply.setNoCache();		
		return reply;
	}
}
