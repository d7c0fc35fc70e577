package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.threads.OTPImportNamesHandler;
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
 * This is the code behind the importnames.html web page
 * and it is the page responsible for importing names
 * from a file. 
 */
public class OTPImportNames extends org.w3c.jigsaw.frames.PostableFrame
{
	protected static int ATTR_NAME = -1;
	
	/**
	 * Registers the editable "name" attribute and keeps its index in ATTR_NAME. The process exits
	 * if the class cannot be found.
	 */
	static 
	{
		Class c = null;
		Attribute a = null;
		try {
			c = Class.forName("com.dalbetec.otserver.resources.OTPImportNames");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}		
		a = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}
	
	protected String username;	
	protected String filename;

    /**
     * get does not read the query string, so the file name shown is whatever the last submission
     * on this frame set.
     */
    protected HtmlGenerator generateForm(String msg)
    {
    	OTPHtmlGenerator g = new OTPHtmlGenerator("Import Names");
    	g.emitBODYTag(false);
    	try
		{
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/importnames.html");
			String template = OTPUtils.StringFromFile(inf);
			
			// display the file to import
			template = OTPUtils.ReplaceToken(template, "|[filename]|", escapeHtml(filename));
			
			// get the html display for a name type menu and select name type as 'Person'
			File menufile = new File(getServer().getRootDirectory(), "WWW/Dalbetec/nametypemenu.html");
			String nametypemenu = OTPUtils.StringFromFile(menufile);
			nametypemenu = OTPUtils.GetHTMLMenu(nametypemenu, "Person");
			template = OTPUtils.ReplaceToken(template, "|[nametypemenu]|", nametypemenu);
			
			// display the message returned from the importing process
			template = OTPUtils.ReplaceToken(template, "|[importmsg]|", msg);			
			
			// add the final page to the output
			g.append(template);
		}
		catch (IOException e) {}
		return g;
    }
    
    /**
 	* Return the code behind the html page. This will check if
 	* the server has been registered and that the user has access
 	* to this module. If so the import names form will be displayed.
 	* @return An HtmlGenerator containing the html page.
 	*/
    protected final HtmlGenerator generateForm()        
    {
 		    			
		// Checks run in order: registration, then the Contacts module, then busy state.
		if (OTPServer.GetServer().ServerRegistered())
		{
			// Check if the server is running with an activated copy of the Contacts
			// DataModule. If it is not active we will return an unauthorized page.
			boolean contactsActive = OTPServer.GetServer().ContactsActive();
			if (contactsActive)
			{
				// check if the server is busy
				if (OTPServer.GetServer().IsBusy())
					return OTPUtils.GenerateBusyReply(getServer(), false);
				
				return generateForm(null);
			}
			else
				return OTPUtils.GetUnathorizedPage(getServer(), OTPServer.GetServer().fAppName + " Contacts", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Contacts.");
		}
		else	// not registered
			return OTPUtils.GetRegistrationPage(getServer(), true);
    }

    private static String escapeHtml(String s)
    {
    	if (s == null)
    		return null;
    	// Same escaping as the other import pages, written as an if chain. For example, "x'y"
    	// becomes "x&#39;y". Null is returned unchanged.
    	StringBuffer sb = new StringBuffer();
    	for (int i = 0; i < s.length(); i++)
    	{
    		char ch = s.charAt(i);
    		if (ch == '&') sb.append("&amp;");
    		else if (ch == '<') sb.append("&lt;");
    		else if (ch == '>') sb.append("&gt;");
    		else if (ch == '"') sb.append("&quot;");
    		else if (ch == '\'') sb.append("&#39;");
    		else sb.append(ch);
    	}
    	return sb.toString();
    }

    /**
     * Always the busy page, which handle points at the import process page through UpdateBusyReply
     * before calling this.
     */
    protected HtmlGenerator generateReply(String msg)
    {
		return OTPUtils.GenerateBusyReply(getServer(), false);
    }
    
    protected final HtmlGenerator generateReply() { return generateReply(null);}
    
    /**
     * Display the html page that contains the import form.
     */
	public Reply get(Request request) 
	{
        Reply reply = createDefaultReply(request, Reply.OK);
        try
        {
        	HtmlGenerator g = null;

        	g = generateForm();
        	reply.setStream(g);		
        }catch (Exception e)
            {
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.append(e.toString());
            reply.setStream(g);
            }
        reply.setNoCache();
        return reply;
	}

    /**
     * Handle is called when the user submits the import form
     * to the server. This process will start the import of the
     * 'csv' or 'txt' file into the database.
     * 
     * @param request The client request.
     * @param data The form data from the request.
     * @return A new HtmlGenerator containing the result
     * of this request.
     */
    public Reply handle(Request request, URLDecoder data)
    {
        Reply reply = createDefaultReply(request, Reply.OK);

		// This page has no owner; only the file name is read from the form.
		filename = data.getValue("importfile");

		// check if the file exists
		File importFile = new File(filename);
		// Existence is checked on the server's file system first, then the extension ignoring
		// case, then busy state.
		if (importFile.exists())
		{
			// check if the filename is a csv or txt file.
			if ((!filename.toUpperCase().endsWith(".CSV")) && (!filename.toUpperCase().endsWith(".TXT")))
			{
	            reply.setStream(generateForm("Unsupported file type."));			
			}
			else
			{
				// check if the server is busy
				if (OTPServer.GetServer().IsBusy())
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));					
				else
				{
					// update the page to display the current status of the import process
					OTPUtils.UpdateBusyReply("WWW/Dalbetec/importprocess.html");
					
					// change reply stream to the generated page
					reply.setStream(generateReply());
					
					// start the import process; 0 selects csv, 1 line based text
					OTPImportNamesHandler importHandler = new OTPImportNamesHandler(OTPServer.GetServer(), importFile, filename.toUpperCase().endsWith("CSV") ? 0 : 1);
					importHandler.start();
				}
			}
		}
		else
			reply.setStream(generateForm("Selected file does not exist."));
		
        reply.setNoCache();
        return reply;
    }	
 }
