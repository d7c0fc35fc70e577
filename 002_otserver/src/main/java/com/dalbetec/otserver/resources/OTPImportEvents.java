package com.dalbetec.otserver.resources;

import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.threads.OTPImportEventsHandler;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * This is the code behind the importevents.html web page
 * and it is the page responsible for importing events
 * from a file. 
 */
public class OTPImportEvents extends org.w3c.jigsaw.frames.PostableFrame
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
			c = Class.forName("com.dalbetec.otserver.resources.OTPImportEvents");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}		
		a = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}

	protected String username;	
	protected String zonename;
	protected String filename;	
	
    protected HtmlGenerator generateForm(String msg)
    {
    	OTPHtmlGenerator g = new OTPHtmlGenerator("Import Events");
    	g.emitBODYTag(false);
    	try
		{
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/importevents.html");
			String template = OTPUtils.StringFromFile(inf);
			
			// insert the owners menu that will show all the account users managed by OTPServer. 
			template = OTPUtils.ReplaceToken(template, "|[ownersmenu]|", OTPServer.GetServer().GetNamesMenu(username, false, false, false, false, true, null));
			
			// list the current computer time zone in the menu
			zonename = OTPUtils.GetTimezoneID(TimeZone.getDefault());
			String zoneslist = OTPServer.GetServer().GetZonesMenu(zonename);
			template = OTPUtils.ReplaceToken(template, "|[zonesmenu]|", zoneslist);
			
			// display the file to import
			template = OTPUtils.ReplaceToken(template, "|[filename]|", escapeHtml(filename));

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
 	* the server has been registered and is not busy. If so the
 	* import events form will be displayed.
 	* @return An HtmlGenerator containing the html page.
 	*/
    protected final HtmlGenerator generateForm()        
    {
 		    			
		// Registration is checked before busy state.
		if (OTPServer.GetServer().ServerRegistered())
		{
			// check if the server is busy
			if (OTPServer.GetServer().IsBusy())
				return OTPUtils.GenerateBusyReply(getServer(), false);
			return generateForm(null);
		}
		else	// not registered
			return OTPUtils.GetRegistrationPage(getServer(), true);
    }

    /**
     * Escapes the five HTML special characters, so "<x>" becomes "&lt;x&gt;". Null is returned
     * unchanged.
     */
    private static String escapeHtml(String s)
    {
    	if (s == null)
    		return null;
    	StringBuffer sb = new StringBuffer(s.length());
    	for (int i = 0; i < s.length(); i++)
    	{
    		char c = s.charAt(i);
    		switch (c)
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
     * Always the busy page. handle sets the import process page through UpdateBusyReply just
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

    		String qString = request.getQueryString();
        	
        	// we received the user id that we need to extract described 
        	// by the 'owner' key 
    		StringTokenizer st = new StringTokenizer(qString == null ? "" : qString, "&");
    		while (st.hasMoreTokens())
    		{
    			String pair = st.nextToken();
    			int eq = pair.indexOf('=');
    			String tok1 = eq < 0 ? pair : pair.substring(0, eq);
    			String tok2 = eq < 0 ? "" : pair.substring(eq + 1);
    			
    			// The fields are not cleared per request, so a key absent from the query keeps the
    			// value from the previous request on this frame.
    			if (tok1.equals("owner"))
    				username = tok2;
    			
    			if (tok1.equals("filename"))
    				filename = tok2;
    		}
    		
    		// extract the user and handle special characters
    		username = (username == null) ? "" : OTPUtils.DecodeCharacters(username).trim();
    		
    		// "Select Name" is the menu placeholder and counts as no owner.
    		if (username.equals("Select Name"))
    			username = "";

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

		username = data.getValue("owner");
		filename = data.getValue("importfile");
		// On the path that starts the import nothing rebuilds the form, so this posted zone
		// reaches the handler unchanged.
		zonename = data.getValue("SelectedZone");		

		// check for an empty owner name
		if (username.equals("Select Name"))
		{
			username = "";
	        reply.setStream(generateForm("Please select an owner name."));			
		}
		else
		{
			// check if the file exists
			File importFile = new File(filename);
			// Existence is checked first, then the extension ignoring case, then busy state.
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
						OTPUser owner = OTPServer.GetServer().GetUser(username);
						// The name already ends in .CSV or .TXT, so "CSV" alone tells the two
						// apart. The owner and the posted zone are handed to the handler.
						OTPImportEventsHandler importHandler = new OTPImportEventsHandler(OTPServer.GetServer(), importFile, filename.toUpperCase().endsWith("CSV") ? 0 : 1, owner, zonename);
						importHandler.start();
					}
				}
			}
			else
				reply.setStream(generateForm("Selected file does not exist."));
		}
		
        reply.setNoCache();
        return reply;
    }	
 }
