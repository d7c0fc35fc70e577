/*
 * Serves the server shutdown page. A GET shows the confirmation template. A POST stops the server,
 * shows the completion template and starts a background thread that finishes the shutdown. The
 * POST goes ahead only when the database is not busy. When email updates are enabled, it reads the
 * mail addresses before shutting down and afterwards sends a notice that names the requesting
 * client's IP address.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.threads.OTPShutdownFull;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPShutDown extends PostableFrame
{
  protected static int ATTR_NAME = -1;
  protected String username;
  
  	static 
  	{
  	  Class<?> cls = null;
  	  Attribute attr = null;

  	  try 
  	  {
  	    // If the class cannot be loaded the process exits before the name attribute is registered
  	    // with Jigsaw.
  	    cls = Class.forName("com.dalbetec.otserver.resources.OTPShutDown");
  	  }
  	  catch (Exception ex)
  	  {
  	    ex.printStackTrace();
  	    System.exit(1);
  	  }

  	  attr = new StringAttribute("name", null, 2);
  	  ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
  	}

	/**
	 * Fills the app name into shut_down.html; msg is not used. If reading the template throws an
	 * IOException, the page holds only the head and the body tag.
	 */
	protected HtmlGenerator generateForm(String msg) 
  	{
    	OTPHtmlGenerator g = new OTPHtmlGenerator("Server Shutdown");
    	g.emitBODYTag(false);

    	try 
    	{
      		// Read the html
      		File inf = null;
      		FileInputStream infs = null;
      		inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/shut_down.html");
      		infs = new FileInputStream(inf);
      		String template = null;
      		template = OTPUtils.StringFromFile(inf);
		
      		template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);

      		g.append(template);
      		infs.close();
    	} catch (IOException e) {}

    	return g;
	}

	/**
	 * An unregistered server gets the registration page, and a busy server gets the busy page, in
	 * place of the shutdown form.
	 */
	protected final HtmlGenerator generateForm() 
  	{
    	// Only a registered server gets the form
    	if (OTPServer.GetServer().ServerRegistered())
    	{

      		if (OTPServer.GetServer().IsBusy())
        		return (OTPUtils.GenerateBusyReply(getServer(), false));
      		else
        		return generateForm(null);
    	} 
    	else 
    	{
      		return (OTPUtils.GetRegistrationPage(getServer(), true));
    	}
  	}

  	/**
  	 * Completion page shown after ShutDown has been called; msg is not used.
  	 */
  	protected HtmlGenerator generateReply(String msg) 
  	{
    	OTPHtmlGenerator g = new OTPHtmlGenerator("Server Shutdown");
    	g.emitBODYTag(false);

    	try 
    	{
      		// Read the html
      		File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/shutdown_complete.html");
      		String template = OTPUtils.StringFromFile(inf);
 	
      		template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);

      		g.append(template);
    	} 
    	catch (IOException e) {}

    	return g;
  	}

  	protected final HtmlGenerator generateReply() 
  	{
    	return generateReply(null);
  	}

  	public Reply get(Request request) 
  	{
    	Reply reply = createDefaultReply(request, 200);

    	try 
    	{
      		reply.setStream(generateForm());
    	} catch (Exception e) 
    	{
      		HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
      		g.append(e.toString());
      		reply.setStream(g);
    	}

    	reply.setNoCache();
    	return reply;
  	}

  	public Reply handle(Request request, URLDecoder data) 
  	{
    	boolean bShutdown = true; // assume we can shut down
    	String sFrom = null, sTo = null; // e-mail settings, read while the database is open
    
    	Reply reply = createDefaultReply(request, 200);
    	// A missing or already finished server skips this block with bShutdown still true. In that
    	// case no page body is set and no mail is sent, but the full shutdown thread below still
    	// starts.
    	if (OTPServer.GetServer() != null && !OTPServer.GetServer().Done()) 
    	{
			// check to see if we can shutdown
			if (!OTPServer.GetServer().GetDBAccess().IsBusy()) 
			{
				// The addresses are read only when email updates are enabled; if sTo stays null,
				// no notice is sent later.
				if (OTPServer.GetServer().GetDBAccess().GetSendEmailUpdates()) 
				{
					sFrom = OTPServer.GetServer().GetDBAccess().GetSMTPEmail();
					sTo = OTPServer.GetServer().GetDBAccess().GetSendToEmail();
				}
				OTPServer.GetServer().ShutDown();
				reply.setStream(generateReply());
			} 
			else 
			{
				// A busy database blocks the whole shutdown, including the background thread.
				bShutdown = false;
				reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));      	
			}
    	}	// was already shutdown
    	if (bShutdown)
    	{
	  		if (sTo != null) 
	  		{
	    		try 
	    		{
	      			OTPServer.GetServer().GetMailer().SendEMail(sFrom, sTo, 
	      					OTPServer.GetServer().fAppName + " Admin Notification", 
	      					"Your " + OTPServer.GetServer().fAppName + " Server has been shut down by " + request.getClient().getInetAddress().getHostAddress() + ".", false);
	    		}
	    		catch (Exception e) 
	    		{
	      			// A mail failure is logged at level 12 and shown as a server message, but the
	      			// shutdown thread still starts.
	      			OTPUtils.Log("Error sending email update: " + e.getMessage(), 12);
	      			OTPServer.GetServer().SetMsg("Error sending email update: " + e.getMessage());
	    		}
	  		}
	  		// Start the full shutdown thread
	  		OTPShutdownFull shutdownThread = new OTPShutdownFull();
			shutdownThread.start();
    	}
    	
    	reply.setNoCache();
    	return reply;
  	}
}
