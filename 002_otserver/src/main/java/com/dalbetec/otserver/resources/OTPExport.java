package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.db.support.OTPExportDB;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * This is the code behind the export.html web page
 * and it is the page responsible for exporting events
 * to a file. 
 */
public class OTPExport extends org.w3c.jigsaw.frames.PostableFrame
{
	protected static int ATTR_NAME = -1;
	
	/**
	 * Registers the editable "name" attribute for this class, and ATTR_NAME keeps the index the
	 * registry returns. If the class cannot be found, the whole process exits.
	 */
	static 
	{
		Class c = null;
		Attribute a = null;
		try {
			c = Class.forName("com.dalbetec.otserver.resources.OTPExport");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}		
		a = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}

	protected String username;	
    /**
     * Filled by handle from the posted form and read later by ExportToFile and generateReply, so
     * these hold the values of the most recent submission on this frame.
     */
    Date startDate;
    Date endDate;
    String attendees;
    String format;
    String saveName;	
	
    protected HtmlGenerator generateForm(String msg)
    {
    	OTPHtmlGenerator g = new OTPHtmlGenerator("Export Data");
    	g.emitBODYTag(false);
    	try
		{
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/export.html");
			String template = OTPUtils.StringFromFile(inf);
			
			// insert the name combobox
			template = OTPUtils.ReplaceToken(template, "|[namesmenu]|", OTPServer.GetServer().GetExportMenu());

			// insert a default name for the export
			template = OTPUtils.ReplaceToken(template, "|[exportname]|", OTPServer.GetServer().GetDefaultExportName());			
			
			// insert the start and end dates
			Calendar calStart = Calendar.getInstance();
			Calendar calEnd = Calendar.getInstance();
			// Month 0 is January, so the default range starts on the first day of 1990. The end is
			// one day after today.
			calStart.set(1990, 0, 1);
			calEnd.add(Calendar.DATE, 1);
			// Calendar.MONTH is zero based, hence the +1. Fields are not zero padded, so month
			// index 2 on day 5 prints as "3/5/" followed by the four-digit year. The form posts
			// these back to handle, which parses them with the MM/dd/yy pattern.
			String startstr = new String(String.valueOf(calStart.get(Calendar.MONTH) + 1) + "/" + String.valueOf(calStart.get(Calendar.DAY_OF_MONTH)) + "/" + String.valueOf(calStart.get(Calendar.YEAR)));			
			String endstr = new String(String.valueOf(calEnd.get(Calendar.MONTH) + 1) + "/" + String.valueOf(calEnd.get(Calendar.DAY_OF_MONTH)) + "/" + String.valueOf(calEnd.get(Calendar.YEAR)));
			template = OTPUtils.ReplaceToken(template, "|[startdate]|", startstr);
			template = OTPUtils.ReplaceToken(template, "|[enddate]|", endstr);
			
			// add the final page to the output
			g.append(template);
		}
		catch (IOException e) {}
		return g;
    }
    
    /**
 	* Return the code behind the html page. This will check if
 	* the server has been registered and is not busy. If so the
 	* export form will be displayed.
 	* @return An HtmlGenerator containing the html page.
 	*/
    protected final HtmlGenerator generateForm()        
    {
 		    			
		// Registration is checked before busy state, so an unregistered server always gets the
		// registration page.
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

    protected HtmlGenerator generateReply(String msg)
    {
    	OTPHtmlGenerator g = new OTPHtmlGenerator("Export Results");
    	g.emitBODYTag(false);
    	try
		{
			File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/exportresult.html");
			String template = OTPUtils.StringFromFile(inf);
			
			// insert the name of the file that will be generated
			template = OTPUtils.ReplaceToken(template, "|[filename]|", saveName);			
			
			// add the final page to the output
			g.append(template);			
		}
		catch (IOException e) {}
		return g;
    }
    
    /**
     * This reads saveName, so it is only meaningful after handle has assigned it.
     */
    protected final HtmlGenerator generateReply() { return generateReply(null);}
    
    /**
     * Display the html page that contains the export form.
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
	 * Generates the file that will contain the export data.
	 * @param inf The file object that will be created to 
	 * save the export data to.
	 * @throws IOException This is thrown if there is an error
	 * reading or writing to the file.
	 * @throws Exception A generic exception is thrown if there
	 * is any error while working with the database.
	 */
	public void ExportToFile(File inf) throws IOException, Exception
	{
        // This reads the fields that handle sets (attendees, format, startDate, endDate), so it
        // must run after they are assigned. The file is created, or truncated if it exists. Any
        // format other than "Tab Delimited" produces XML.
        FileOutputStream infs = new FileOutputStream (inf);
        DataOutputStream dos = new DataOutputStream (infs);   
        
        Vector<String> nameList = null;		
        if (!attendees.equals("All"))
        {
        	nameList = new Vector<String>();
        	String serverName = OTPServer.GetServer().GetServerName();
			
        	// transform the name list into an email list
        	StringTokenizer st = new StringTokenizer(attendees, "\t");
			while (st.hasMoreTokens())
			{
				String username = st.nextToken();
				nameList.addElement(new String(username + "@" + serverName));
			}
        }
        
        OTPExportDB exportdb = new OTPExportDB(OTPServer.GetServer().GetDBAccess());
        if (format.equals("Tab Delimited"))
    		exportdb.ExportWithTabs(dos, new DateRange(startDate, endDate), nameList);
        else
        	exportdb.ExportToXML(dos, new DateRange(startDate, endDate), nameList);	        	            	
                
        infs.close();	
	}
	
    /**
     * Handle is called when the user submits the export
     * form to the server. This process will generate the
     * actual file with the export data.
     * 
     * @param request The client request.
     * @param data The form data from the request.
     * @return A new HtmlGenerator containing the result
     * of this request.
     */
    public Reply handle(Request request, URLDecoder data)
    {
    	SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yy");
        Reply reply = createDefaultReply(request, Reply.OK);
        try
        {
            HtmlGenerator g = null;
            
            // read the submitted form values; an unparsable date aborts the export
            startDate = dateformat.parse(data.getValue("fromDate"));
            endDate = dateformat.parse(data.getValue("toDate"));
            attendees = data.getValue("attendees");
            format = data.getValue("format");
            saveName = data.getValue("saveName");
            
            // check if the database is busy
        	if (!OTPServer.GetServer().GetDBAccess().IsBusy())
        	{
        		//write to the log file
            	OTPUtils.Log("Exporting events to: " + saveName, 0);
            	
        		// build the path for the file
        		File exportDir = new File(getServer().getRootDirectory(), "WWW/Dalbetec/Export");
        		File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/Export/" + saveName);
        		// The separator is appended so the canonical path must lie strictly below the
        		// Export directory. A name like "../x" resolves above it, a sibling such as
        		// "Export2/x" shares the prefix only without the separator, and an empty name
        		// resolves to the directory itself. All three are rejected before any file is
        		// opened.
        		if (!inf.getCanonicalPath().startsWith(exportDir.getCanonicalPath() + File.separator))
        			throw new IOException("Invalid export file name.");
        		
        		// The file is written completely before the result page is built. Any failure
        		// while exporting skips the result page and falls through to the error reply.
        		ExportToFile(inf);
        		g = generateReply();
        		reply.setStream(g);
        	}
        	else
        	{
        		g = OTPUtils.GenerateBusyReply(getServer(), false);
        		reply.setStream(g);
        	}
        }catch (Exception e)
            {
        	OTPUtils.Log("Error exporting events: " + e, 2);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.append(e.toString());
            reply.setStream(g);
            }
        reply.setNoCache();
        return reply;
    }	
 }
