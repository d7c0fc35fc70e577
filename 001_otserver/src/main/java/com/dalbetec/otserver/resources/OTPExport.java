/*
 * Offers a form for exporting events over a date range and writes the chosen events to a file in
 * the export directory. A GET renders export.html with the names menu, a default file name, and a
 * default range from January 1, 1990 to tomorrow in the server time zone. A POST goes through
 * handle, which parses dates and options into instance fields; ExportToFile and generateReply then
 * read those fields, so handle must fill them first. When database access reports busy, a busy
 * page is returned and no file is written.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.db.importexport.OTPExportDB;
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

public class OTPExport extends PostableFrame {
	
	// -- ATTRIBUTES
	
	/** The name of this user. */
	protected static int ATTR_NAME = -1;
	static {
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
	 * Request state filled by handle and read by ExportToFile and generateReply. attendees is
	 * either "All" or tab-separated names, and format selects the output kind.
	 */
	Date startDate;
	Date endDate;
	String attendees;
	String format;
	String saveName;

	protected HtmlGenerator generateForm(String msg){
		OTPHtmlGenerator g = new OTPHtmlGenerator("Export Data");
		g.emitBODYTag(false);
		try {
			File inf = new File(this.getServer().getRootDirectory(),
			"WWW/Dalbetec/export.html");
			String template = OTPUtils.StringFromFile(inf);
	    template = OTPUtils.ReplaceToken(template,"|[namesmenu]|", OTPServer.GetServer().GetExportMenu());
	    template = OTPUtils.ReplaceToken(template,"|[exportname]|", OTPServer.GetServer().GetDefaultExportName());
	    Calendar calStart = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
	    Calendar calEnd = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
	    // Calendar months are zero-based, so (1990, 0, 1) is January 1, 1990; the time of day
	    // still comes from the current moment.
	    calStart.set(1990,0,1);
	    calEnd.add(Calendar.DATE, 1);  // End date defaults to tomorrow
	    // Rendered as M/D/YYYY without zero padding, adding 1 to the zero-based month; January 1,
	    // 1990 becomes "1/1/1990".
	    String startstr = new String (String.valueOf(calStart.get(Calendar.MONTH) + 1) + "/" +
	        String.valueOf(calStart.get(Calendar.DATE)) + "/" + String.valueOf(calStart.get(Calendar.YEAR)));
	    String endstr = new String (String.valueOf(calEnd.get(Calendar.MONTH) + 1) + "/" +
	        String.valueOf(calEnd.get(Calendar.DATE)) + "/" + String.valueOf(calEnd.get(Calendar.YEAR)));
	    template = OTPUtils.ReplaceToken(template,"|[startdate]|", startstr);
	    template = OTPUtils.ReplaceToken(template,"|[enddate]|", endstr);
	    g.append(template);
		} catch (IOException e) {
		}
		return g;
	}
	
	/**
	 * Generate the form for a client GET request.
	 * @return The generated HtmlGenerator.
	 */
	
	protected final HtmlGenerator generateForm() {
		if (OTPServer.GetServer().ServerRegistered()){
			if (OTPServer.GetServer().IsBusy())
				return OTPUtils.GenerateBusyReply(this.getServer(), false);
			else
				return this.generateForm(null);
		} 
		else
			return OTPUtils.GetRegistrationPage(this.getServer(),true);
	}
	
	/**
	 * Generate a reply to a client POST request.
	 * @return The generated HtmlGenerator.
	 */
	protected HtmlGenerator generateReply(String msg) {
		// Ignores msg and shows the saved file name, HTML-encoded, which handle set before
		// calling.
		OTPHtmlGenerator g = new OTPHtmlGenerator("Export Results");
		g.emitBODYTag(false);
		try {
			File inf = new File(this.getServer().getRootDirectory(),
			"WWW/Dalbetec/exportresult.html");
			String template = OTPUtils.StringFromFile(inf);
	    template = OTPUtils.ReplaceToken(template,"|[filename]|",OTPUtils.EncodeForHTML(this.saveName));
	    g.append(template);
		} catch (IOException e) {
		}
		return g;
	}
	
	/**
	 * Generate a reply to a client POST request.
	 * @return The generated HtmlGenerator.
	 */
	protected final HtmlGenerator generateReply() {
		return generateReply(null);
	} 
	
	// -- PUBLIC METHODS
	
	/**
	 * The get method.
	 * @param request The Request to handle.
	 * @return A Reply.
	 */
	
	public Reply get(Request request) {
		Reply reply=this.createDefaultReply(request, Reply.OK);
		try {
			HtmlGenerator g;
			g=this.generateForm();
			reply.setStream(g);
		} catch (Exception e) {
			HtmlGenerator g;
			g=new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}
	
	/**
	 * Any attendees value other than "All" becomes a list of names, each suffixed with "@" and the
	 * server name. For example, "Ann\tBob" on server S gives Ann@S and Bob@S, while "All" leaves
	 * the list null. A format of "Tab Delimited" selects tab output; every other format is
	 * exported as XML.
	 */
	public void ExportToFile(File inf) throws IOException, Exception {
		FileOutputStream infs = new FileOutputStream(inf);
		DataOutputStream dos = new DataOutputStream(infs);
	  Vector<String> nameList = null;
	  if (!attendees.equals("All")) {
	    nameList = new Vector<String>();
	    String serverName = OTPServer.GetServer().GetServerName();
	    StringTokenizer st = new StringTokenizer(attendees,"\t");
	    while (st.hasMoreTokens()) {
	    	nameList.addElement(new String(st.nextToken() + "@" + serverName));
	    }
	  }
	  OTPExportDB exportdb = new OTPExportDB(OTPServer.GetServer().GetDBAccess());
	  if (format.equals("Tab Delimited")) {
	    exportdb.ExportWithTabs(dos,new DateRange(startDate,endDate),nameList);
	  } 
	  else {
			exportdb.ExportToXML(dos,new DateRange(startDate,endDate),nameList);
	  }
	  infs.close();
	}
	
	public Reply handle(Request request, URLDecoder data) {
		// The date pattern is read in the server time zone. With a two-letter year field, a
		// four-digit year such as 1990 is taken as written.
		SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yy");
    dateformat.setTimeZone(OTPServer.GetServer().GetTimeZone());
		Reply reply=this.createDefaultReply(request, Reply.OK);
		try {
			startDate = dateformat.parse(data.getValue("fromDate"));
			endDate = dateformat.parse(data.getValue("toDate"));
			attendees = data.getValue("attendees");
			format = data.getValue("format");
	    saveName = data.getValue("saveName");
	    // The file extension follows the format field: "XML" gives ".xml" and anything else
	    // ".txt".
	    if (format.equals("XML"))
	    	saveName = saveName + ".xml";
	    else
	    	saveName = saveName + ".txt";
	    // Keep the export inside the export directory
	    saveName = new File(saveName).getName();
	    // The check runs before any file is opened, so a busy database leaves the export directory
	    // untouched.
	    if (!OTPServer.GetServer().GetDBAccess().IsBusy()) {
	    	OTPUtils.Log("Exporting events to: " + saveName,0);
	    	File inf = new File(this.getServer().getRootDirectory(), "WWW/Dalbetec/Export/" + saveName);
	    	ExportToFile(inf);
	    	reply.setStream(this.generateReply());
	    }
	    else {
	    	reply.setStream(OTPUtils.GenerateBusyReply(this.getServer(),false));
	    }
		} catch (Exception e) {
			OTPUtils.Log("Error exporting events: " + e,2);
			HtmlGenerator g;
			g=new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}
}
