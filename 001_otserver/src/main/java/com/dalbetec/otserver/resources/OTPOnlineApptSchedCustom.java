/*
 * Serves the admin page that customizes the online appointment scheduling pages: a GET builds a
 * form from an HTML template, and a POST saves the submitted settings. A GET fills the template by
 * replacing each |[token]| with a value read from the local database, but only after checks for
 * registration, whether online scheduling is active, and whether the server is busy. A POST reads
 * the form fields in a fixed order and copies logo files from the OnlineSched folder under the
 * working directory into the web images folder. It also checks the email text file names, stores
 * every color and font family, rewrites the CSS, and then shows the form again with a status
 * message. isWithin keeps each resolved file path inside its expected base folder.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.apptsched.utils.OnlineSchedCSSWriter;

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

public class OTPOnlineApptSchedCustom extends PostableFrame
{
 	/**
 	 * Index of the "name" attribute in Jigsaw's registry, set by the static block; it stays -1
 	 * until registration runs.
 	 */
 	protected static int ATTR_NAME = -1;

 	protected String username;
 	protected String selection = "-1";
 	
 	protected final int DAYS = 2;
 	protected final int HOURS = 1;
 	protected final int MINUTES = 0;

 	/**
 	 * Registers an editable string attribute "name" for this class with AttributeRegistry when the
 	 * class loads. Registration needs the Class object, so if the lookup fails the whole process
 	 * exits with status 1.
 	 */
 	static
 	{
 		Class c = null;
 		Attribute a = null;
	  
 		try 
 		{
 			c = Class.forName("com.dalbetec.otserver.resources.OTPOnlineApptSchedCustom");
 		} 
 		catch(Exception ex)
 		{
 			ex.printStackTrace();
 			System.exit(1);
 		}
  
 		a = new StringAttribute("name", null, Attribute.EDITABLE);
 		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
 	}
  
 	/**
 	 * Builds the form by loading onlineapptschedcustom.html and replacing its tokens one by one
 	 * with stored settings, with msg placed into |[errmsg]|. If either template file cannot be
 	 * read, the IOException is swallowed and the page comes back with only the body tag and no
 	 * template content.
 	 */
 	protected HtmlGenerator generateForm(String msg) 
 	{
 		OTPHtmlGenerator g = new OTPHtmlGenerator("Online Appointment Scheduling Customization");
 		
 		g.emitBODYTag(false);
  
 		// Get the config html template and replace appropriate tokens in it:
 		try
 		{
 			// The OnlineSched folder under the process working directory, shown on the page so the
 			// user knows where to put files; handle reads uploaded files from this same folder.
 			String path = System.getProperty("user.dir") + "/OnlineSched";
 			
 			File templateFile = new File(this.getServer().getRootDirectory(), "WWW/Dalbetec/onlineapptschedcustom.html");
  			String template = OTPUtils.StringFromFile(templateFile);
  		
  			OTPLocalDB db = OTPServer.GetServer().GetDBAccess();
  			
  			template = OTPUtils.ReplaceToken(template, "|[startpagemenu]|", OTPUtils.GetOSStartPageMenu(db.GetOnlineApptSchedStartPage()));

  			template = OTPUtils.ReplaceToken(template, "|[otwebdirectory]|", path);
  			
  			template = OTPUtils.ReplaceToken(template, "|[logofile]|", db.GetOnlineApptSchedLogoFilename());
  			template = OTPUtils.ReplaceToken(template, "|[loginlogofile]|", db.GetOnlineApptSchedLoginLogoFilename());
  			
   			template = OTPUtils.ReplaceToken(template, "|[eventemailfile]|", db.GetOnlineApptSchedEventEmailTextFilename());
   			template = OTPUtils.ReplaceToken(template, "|[eventchangedemailfile]|", db.GetOnlineApptSchedEventChangedEmailTextFilename());
   			template = OTPUtils.ReplaceToken(template, "|[reminderemailfile]|", db.GetOnlineApptSchedReminderEmailTextFilename());
   			
  			template = OTPUtils.ReplaceToken(template, "|[framecolor]|", db.GetOnlineApptSchedFrameColor());
  			template = OTPUtils.ReplaceToken(template, "|[bkgndcolor]|", db.GetOnlineApptSchedBackgroundColor());
  			template = OTPUtils.ReplaceToken(template, "|[topbarcolor]|", db.GetOnlineApptSchedTopBarColor());

  			// fontmenu.html is read once and reused for all eight font menus, and GetHTMLMenu
  			// receives the stored family for each one in turn. The font and fontmenu variables are
  			// overwritten before each menu is built.
  			File menufile = new File(this.getServer().getRootDirectory(), "WWW/Dalbetec/fontmenu.html");
  			String fontmenutemplate = OTPUtils.StringFromFile(menufile);
  			String font = db.GetOnlineApptSchedTextFamily();
  			String fontmenu = OTPUtils.GetHTMLMenu(fontmenutemplate, font);
  			
  			template = OTPUtils.ReplaceToken(template, "|[textfamilymenu]|", fontmenu);
  			template = OTPUtils.ReplaceToken(template, "|[textcolor]|", db.GetOnlineApptSchedTextColor());
  			
  			font = db.GetOnlineApptSchedBoldTextFamily();
  			fontmenu = OTPUtils.GetHTMLMenu(fontmenutemplate, font);
  			
  			template = OTPUtils.ReplaceToken(template, "|[boldtextfamilymenu]|", fontmenu);
  			template = OTPUtils.ReplaceToken(template, "|[boldtextcolor]|", db.GetOnlineApptSchedBoldTextColor());
  			
  			font = db.GetOnlineApptSchedInputTextFamily();
  			fontmenu = OTPUtils.GetHTMLMenu(fontmenutemplate, font);
  			
  			template = OTPUtils.ReplaceToken(template, "|[inputtextfamilymenu]|", fontmenu);
  			template = OTPUtils.ReplaceToken(template, "|[inputtextcolor]|", db.GetOnlineApptSchedInputTextColor());
  			
  			font = db.GetOnlineApptSchedButtonTextFamily();
  			fontmenu = OTPUtils.GetHTMLMenu(fontmenutemplate, font);
  			
  			template = OTPUtils.ReplaceToken(template, "|[buttontextfamilymenu]|", fontmenu);
  			template = OTPUtils.ReplaceToken(template, "|[buttontextcolor]|", db.GetOnlineApptSchedButtonTextColor());	
  			
  			font = db.GetOnlineApptSchedEventTextFamily();
  			fontmenu = OTPUtils.GetHTMLMenu(fontmenutemplate, font);
  			
  			template = OTPUtils.ReplaceToken(template, "|[eventtextfamilymenu]|", fontmenu);
  			template = OTPUtils.ReplaceToken(template, "|[eventtextcolor]|", db.GetOnlineApptSchedEventTextColor());		
  			
  			font = db.GetOnlineApptSchedLinkTextFamily();
  			fontmenu = OTPUtils.GetHTMLMenu(fontmenutemplate, font);
  			
  			template = OTPUtils.ReplaceToken(template, "|[linktextfamilymenu]|", fontmenu);
  			template = OTPUtils.ReplaceToken(template, "|[linktextcolor]|", db.GetOnlineApptSchedLinkTextColor());
  			
  			font = db.GetOnlineApptSchedTopbarLinkTextFamily();
  			fontmenu = OTPUtils.GetHTMLMenu(fontmenutemplate, font);
  			
  			template = OTPUtils.ReplaceToken(template, "|[topbarlinktextfamilymenu]|", fontmenu);
  			template = OTPUtils.ReplaceToken(template, "|[topbarlinktextcolor]|", db.GetOnlineApptSchedTopbarLinkTextColor());
  			
  			font = db.GetOnlineApptSchedEventLinkTextFamily();
  			fontmenu = OTPUtils.GetHTMLMenu(fontmenutemplate, font);
  			
  			template = OTPUtils.ReplaceToken(template, "|[eventlinktextfamilymenu]|", fontmenu);
   			template = OTPUtils.ReplaceToken(template, "|[eventlinktextcolor]|", db.GetOnlineApptSchedEventLinkTextColor());
 			
   			// Callers pass a single space when there is no message, so the token is still replaced
   			// rather than left in the page.
   			template = OTPUtils.ReplaceToken(template, "|[errmsg]|", msg);

  			g.append(template);
  		}
  		catch(IOException ioe)
  		{
  		}
 		
 		return g;
 	}
  
 	/**
 	 * The checks run in order: an unregistered server gets the registration page, and a registered
 	 * server without online scheduling gets the unauthorized page. A busy server gets the busy
 	 * reply, and only if none of these apply is the form shown with a blank message.
 	 */
 	protected final HtmlGenerator generateForm()
 	{	
 		if (OTPServer.GetServer().ServerRegistered() == true)
 		{
 			if (OTPServer.GetServer().OnlineSchedulingActive() == true)
 			{
 				if (OTPServer.GetServer().IsBusy())
 				{
 					return OTPUtils.GenerateBusyReply(getServer(), false);
 				}
 				
 				return generateForm(" ");
 			}
 			else
 			{
 				String msg = "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Online Appointment Scheduling.";
 				return OTPUtils.GetUnathorizedPage(getServer(), "Online Appointment Scheduling", msg);
 			}
 		}
 		else
 		{
 			return OTPUtils.GetRegistrationPage(getServer(), true);
 		}
 	}
 	
 	/**
 	 * handle uses this to show the form again after a POST, with the outcome message placed in the
 	 * errmsg token.
 	 */
 	protected HtmlGenerator generateReply(String msg)
  	{
  		return generateForm(msg);
  	}
  	
  	protected final HtmlGenerator generateReply()
  	{
  		return generateReply(" ");
  	}

 	/**
 	 * Any exception raised while building the page becomes a plain error page holding the
 	 * exception text, still sent with status 200. setNoCache makes the browser fetch the current
 	 * settings each time.
 	 */
 	public Reply get(Request request) 
 	{
 		Reply reply = createDefaultReply(request, 200);
 		
 		try 
 		{
 			reply.setStream(generateForm());	    
 		} 
 		catch(Exception ex)
 		{
 	  		HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
 	  		g.append(ex.toString());
 	  		reply.setStream(g);
 		}
	  
 	    reply.setNoCache();

 		return reply;
 	}
	
 	/**
 	 * Processes the fields in a fixed order. Each failed check overwrites msg, so only the last
 	 * error is shown, while bRet records whether any check failed. For example, if the logo copy
 	 * fails and the reminder file is missing, the page shows "Reminder email text file does not
 	 * exist." The colors, fonts and start page are saved no matter what the earlier checks found.
 	 */
 	public Reply handle(Request request, URLDecoder data)
 	{
 		Reply reply = createDefaultReply(request, 200);
 		OTPLocalDB db = OTPServer.GetServer().GetDBAccess();
 		boolean bRet = true;
 		String msg = "";
 		
 		String homeDir = System.getProperty("user.dir") + "/OnlineSched/";
 		File homeBase = new File(homeDir);
 		File imagesBase = new File(this.getServer().getRootDirectory(), "WWW/otweb/images");
 		File dalbetecBase = new File(this.getServer().getRootDirectory(), "WWW/Dalbetec");
 		
 		// The logo is copied only when the name resolves to a regular file inside OnlineSched and
 		// the target stays inside the images folder; otherwise it is skipped without a message. An
 		// empty value resolves to homeDir itself, which is a directory, so isFile is false and the
 		// stored logo stays unchanged. A name such as "../x.png" canonicalizes outside homeBase
 		// and is rejected.
 		String file = data.getValue("logofile");
		
 		File inFile = new File(homeDir + file);
 		File outFile = new File(this.getServer().getRootDirectory(), "WWW/otweb/images/" + file);
		
 		if (inFile.isFile() == true && isWithin(homeBase, inFile) && isWithin(imagesBase, outFile))
 		{
			if (OTPUtils.CopyFile(inFile, outFile) == true)
			{
	 			db.SetOnlineApptSchedLogoFilename(file);
			}
			else
			{
				msg = "Unable to upload logo file.";
				bRet = false;
			}
 		}
		
 		file = data.getValue("loginlogofile");
		
 		inFile = new File(homeDir + file);
 		outFile = new File(this.getServer().getRootDirectory(), "WWW/otweb/images/" + file);
		
 		if (inFile.isFile() == true && isWithin(homeBase, inFile) && isWithin(imagesBase, outFile))
 		{
			if (OTPUtils.CopyFile(inFile, outFile) == true)
			{
	 			db.SetOnlineApptSchedLoginLogoFilename(file);
			}
			else
			{
				msg = "Unable to upload login logo file.";
				bRet = false;
			}
 		}	
 		
 		file = data.getValue("eventemailfile");
 		
 		// An empty name leaves the stored setting unchanged. A non-empty name must exist inside
 		// OnlineSched; exists() is also true for a directory, and outFile is used here only for
 		// the containment check, with no copy made. The ".txt" test looks anywhere in the name, so
 		// "notes.txt.bak" passes.
 		if (file.isEmpty() == false)
 		{
 			inFile = new File(homeDir + file);
 			outFile = new File(this.getServer().getRootDirectory(), "WWW/Dalbetec/" + file);
 			
 			if (inFile.exists() == true && isWithin(homeBase, inFile) && isWithin(dalbetecBase, outFile))
 			{
 				if (file.indexOf(".txt") != -1)
 				{
 					db.SetOnlineApptSchedEventEmailTextFilename(file);
 				}
 				else
 				{
 					msg = "Event email text file must be a .txt file.";
 					bRet = false;
 				}
 			}
 			else
 			{
 				msg = "Event email text file does not exist.";
 				bRet = false;
 			}
 		}
 		
 		file = data.getValue("eventchangedemailfile");
 		
 		if (file.isEmpty() == false)
 		{
 			inFile = new File(homeDir + file);
 			outFile = new File(this.getServer().getRootDirectory(), "WWW/Dalbetec/" + file);
 			
 			if (inFile.exists() == true && isWithin(homeBase, inFile) && isWithin(dalbetecBase, outFile))
 			{
 				if (file.indexOf(".txt") != -1)
 				{
 					db.SetOnlineApptSchedEventChangedEmailTextFilename(file);
 				}
 				else
 				{
 					msg = "Event changed/deleted email text file must be a .txt file.";
 					bRet = false;
 				}
 			}
 			else
 			{
 				msg = "Event changed/deleted email text file does not exist.";
 				bRet = false;
 			}
 		}
 		
 		file = data.getValue("reminderemailfile");
 		
 		if (file.isEmpty() == false)
 		{
 			inFile = new File(homeDir + file);
 			outFile = new File(this.getServer().getRootDirectory(), "WWW/Dalbetec/" + file);
 			
 			if (inFile.exists() == true && isWithin(homeBase, inFile) && isWithin(dalbetecBase, outFile))
 			{
 				if (file.indexOf(".txt") != -1)
 				{
 					db.SetOnlineApptSchedReminderEmailTextFilename(file);
 				}
 				else
 				{
 					msg = "Reminder email text file must be a .txt file.";
 					bRet = false;
 				}
 			}
 			else
 			{
 				msg = "Reminder email text file does not exist.";
 				bRet = false;
 			}
 		}
 		
 		// Only the exact text "Find Appointments" stores 0; any other value, including an empty
 		// one, stores 1.
 		String startpage = data.getValue("startpage");
 		
 		if (startpage.equals("Find Appointments") == true)
 		{
 			db.SetOnlineApptSchedStartPage(0);
 		}
 		else
 		{
 			db.SetOnlineApptSchedStartPage(1);
 		}
 		
 		// Color and family values are stored exactly as submitted, with no checks, and each
 		// field's setter is called even when the field is empty.
 		String color = data.getValue("topbarcolorvalue");
 		db.SetOnlineApptSchedTopBarColor(color);
 		
  		color = data.getValue("bkgndcolorvalue");
 		db.SetOnlineApptSchedBackgroundColor(color);
 		
 		color = data.getValue("framecolorvalue");
 		db.SetOnlineApptSchedFrameColor(color);
 		
 		String family = data.getValue("textfamily");
 		db.SetOnlineApptSchedTextFamily(family);
 		
  		color = data.getValue("textcolorvalue");
 		db.SetOnlineApptSchedTextColor(color);
 		
 		family = data.getValue("boldtextfamily");
 		db.SetOnlineApptSchedBoldTextFamily(family);
 		
  		color = data.getValue("boldtextcolorvalue");
 		db.SetOnlineApptSchedBoldTextColor(color);
 		
 		family = data.getValue("inputtextfamily");
 		db.SetOnlineApptSchedInputTextFamily(family);
 		
  		color = data.getValue("inputtextcolorvalue");
 		db.SetOnlineApptSchedInputTextColor(color);
 		
 		family = data.getValue("buttontextfamily");
 		db.SetOnlineApptSchedButtonTextFamily(family);
 		
  		color = data.getValue("buttontextcolorvalue");
 		db.SetOnlineApptSchedButtonTextColor(color);
 		
 		family = data.getValue("linktextfamily");
 		db.SetOnlineApptSchedLinkTextFamily(family);
 		
 		color = data.getValue("linktextcolorvalue");
 		db.SetOnlineApptSchedLinkTextColor(color);
 		
 		family = data.getValue("topbarlinktextfamily");
 		db.SetOnlineApptSchedTopbarLinkTextFamily(family);
 		
 		color = data.getValue("topbarlinktextcolorvalue");
 		db.SetOnlineApptSchedTopbarLinkTextColor(color);
 		
 		family = data.getValue("eventtextfamily");
 		db.SetOnlineApptSchedEventTextFamily(family);
 		
 		color = data.getValue("eventtextcolorvalue");
 		db.SetOnlineApptSchedEventTextColor(color);
 		
 		family = data.getValue("eventlinktextfamily");
 		db.SetOnlineApptSchedEventLinkTextFamily(family);
 		
 		color = data.getValue("eventlinktextcolorvalue");
 		db.SetOnlineApptSchedEventLinkTextColor(color);
 		
 		// The CSS is rebuilt after all the database writes. If that rebuild fails, "Settings not
 		// updated." replaces any file error message, although the values written above stay
 		// stored.
 		OnlineSchedCSSWriter csswriter = new OnlineSchedCSSWriter();
 		
 		if (csswriter.UpdateCSSFile() == true)
 		{
 		 	if (bRet)
 		 	{
 		 		reply.setStream(generateReply("Settings updated."));
 		 	}
 		 	else
 		 	{
 		 		reply.setStream(generateReply(msg));
 		 	}
 		}
 		else
 		{
 			reply.setStream(generateReply("Settings not updated."));
 		}
 		
 	    reply.setNoCache();	
 	
 		return reply;
 	}
 	
 	/**
 	 * Canonical paths resolve ".." segments and symbolic links before the comparison. A path
 	 * counts as inside only if it equals the base or starts with the base plus a separator, so for
 	 * a base of /srv/OnlineSched the path /srv/OnlineSched2/a is outside. If canonicalization
 	 * fails, the method returns false and the file is rejected.
 	 */
 	private static boolean isWithin(File base, File f)
 	{
 		try
 		{
 			String basePath = base.getCanonicalPath();
 			String path = f.getCanonicalPath();
 			return path.equals(basePath) || path.startsWith(basePath + File.separator);
 		}
 		catch(IOException ioe)
 		{
 			return false;
 		}
 	}
}
