/*
 * Serves a page for deleting contacts in bulk and carries out the deletion when that page is
 * posted. A GET runs generateForm(), which checks registration, whether contacts are active and
 * the busy flag before it fills the deletecontacts.html template with owner and category menus. A
 * POST goes to handle(), which reads an optional date range plus an owner and a category, logs the
 * request and asks the server to delete the matching contacts. It answers with the
 * deleteresult.html page or a busy page, and every reply is marked no-cache.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPDeleteContacts extends PostableFrame {
    protected static int           ATTR_NAME       = -1;

    Date startDate;
    Date endDate;
    String owner;
    String category;

    protected String username;

    static {
        // Registers a string attribute called "name" for this class in Jigsaw's attribute registry
        // and keeps its index in ATTR_NAME; if the class can't be loaded by name, the whole
        // process exits.
        Class c = null;
        Attribute a = null;
        try {
            c = Class.forName("com.dalbetec.otserver.resources.OTPDeleteContacts");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        a = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * Swaps each |[token]| placeholder in the template. The date fields always start blank, and
     * msg can carry an error such as a bad date. If the template can't be read, the exception is
     * swallowed and the page comes back without the template's content.
     */
    protected HtmlGenerator generateForm(String msg) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Delete Contacts");
        g.emitBODYTag(false);

        try {
            File inf = new File(getServer().getRootDirectory(),"WWW/Dalbetec/deletecontacts.html");
            String template = OTPUtils.StringFromFile(inf);
      
            template = OTPUtils.ReplaceToken(template,"|[namesmenu]|",OTPServer.GetServer().GetExportMenu());
            template = OTPUtils.ReplaceToken(template,"|[categoriesmenu]|",OTPServer.GetServer().GetCategoryMenu(false));
            template = OTPUtils.ReplaceToken(template,"|[startdate]|","");
            template = OTPUtils.ReplaceToken(template,"|[enddate]|","");
            template = OTPUtils.ReplaceToken(template,"|[updatemsg]|",msg);
            template = OTPUtils.ReplaceToken(template,"|[appname]|",OTPServer.GetServer().fAppName);

            g.append(template);

        } catch (IOException ex) {
        }
        return g;
    }

    /**
     * The checks run in order: registration, then whether contacts are active, then busy. The
     * blank form appears only when all three pass.
     */
    protected final HtmlGenerator generateForm() {
        if (OTPServer.GetServer().ServerRegistered()) {
            if (OTPServer.GetServer().ContactsActive()) {
                if (OTPServer.GetServer().IsBusy())
                    return OTPUtils.GenerateBusyReply(getServer(),false);
                else
                    return generateForm("");
            } else
                return OTPUtils.GetUnathorizedPage(getServer(),OTPServer.GetServer().fAppName + " Contacts","You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Contacts.");
        } else
            return OTPUtils.GetRegistrationPage(getServer(),true);
    }

    /**
     * Uses "contacts" as the item name; msg is not used.
     */
    protected HtmlGenerator generateReply(String msg) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Delete Results");
        g.emitBODYTag(false);
            
    	try {	
    		File inf = new File(getServer().getRootDirectory(),"WWW/Dalbetec/deleteresult.html");
    		String template = OTPUtils.StringFromFile(inf);

    		template = OTPUtils.ReplaceToken(template,"|[itemname]|","contacts");
            template = OTPUtils.ReplaceToken(template,"|[appname]|",OTPServer.GetServer().fAppName);

    		g.append(template);
    		
		} catch (IOException ex) {
		}
        return g;
    }

    protected final HtmlGenerator generateReply() {
        return generateReply(null);
    }

    public Reply get(Request request) {
        Reply reply = createDefaultReply(request, 200);
        try {
            reply.setStream(generateForm());
        } catch (Exception e) {
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.append(e.toString());
            reply.setStream(g);
        }
        reply.setNoCache();
        return reply;

    }

    public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, 200);
        Date startDate = null;
        Date endDate = null;
        String owner = null;
        String category = null;

    	String start = data.getValue("fromDate");
    	String end = data.getValue("toDate");
    	
    	// Uses a two-digit year. A value that won't parse sends the form back with a date-format
    	// message, and nothing is deleted.
    	SimpleDateFormat ourFormat = new SimpleDateFormat("MM/dd/yy");
    	
    	if (start.length() > 0) {
    		try {
    			startDate = ourFormat.parse(start);
    			
    			// A range applies only when both dates are given. A start date with an empty end
    			// date is cleared, so the deletion ignores dates, the same as when both are empty.
    			if (end.length() > 0) {
        			endDate = ourFormat.parse(end);
        			
        			// Make the end date inclusive by moving it to the following day
        			Calendar endCal = Calendar.getInstance();
        			endCal.setTime(endDate);
        			endCal.add(Calendar.DATE, 1);
        			
        			// The parsed end date is midnight, so after the shift the bound is midnight of
        			// the next day and covers the whole chosen end day.
        			endDate = endCal.getTime();
        		}
        		else {
        			startDate = null;
        			endDate = null;
        		}
    		} catch (ParseException pe) {
        		reply.setStream(generateForm("Error in date format"));
        		return reply;
    		}
    	}
    	else {
   			startDate = null;
   			endDate = null;
    	}
    	
    	owner = data.getValue("owners");
    	category = data.getValue("categories");    	

    	StringBuffer logString = new StringBuffer();
    	// For example, owner "All" with category "Sales" gives "Deleting All contacts in Sales
    	// category". A named owner gets "'s" added, and category "All" ends with " categories".
    	logString.append("Deleting " + owner + (owner.equals("All") ? "" : "'s") + " contacts in " + category + (category.equals("All") ? " categories" : " category"));
    	if (startDate != null)
    		logString.append(" from " + startDate + " to " + endDate);
    	OTPUtils.Log(logString.toString(),0);

        // A negative count is shown as the busy page, while zero or more shows the result page.
        int numDeleted = OTPServer.GetServer().DeleteContacts(startDate,endDate,owner,category);
        
        if (numDeleted >= 0)
            reply.setStream(generateReply());
        else
           reply.setStream(OTPUtils.GenerateBusyReply(getServer(),false));
        
        reply.setNoCache();
        return reply;
    }    
}
