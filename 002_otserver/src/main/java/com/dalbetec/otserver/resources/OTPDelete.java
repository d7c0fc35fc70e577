/*
 * Deletes events from the database for a date range and an attendee selection. GET shows the
 * delete.html form, prefilled with 1/1/1990 as the start date and tomorrow as the end date, once
 * the server is registered and not busy. POST parses both dates, moves the end bound one day
 * forward and asks the server to delete the matching events. A non-negative count leads to the
 * result page and a negative one to the busy page. Date parse errors are shown with their text
 * HTML-escaped.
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

/**
 * This resource performs a deletion of events
 * in the database.
 */
public class OTPDelete extends PostableFrame 
{
	/** Attribute: name */
    static protected int ATTR_NAME = -1;
	protected String username;
	Date				startDate;
	Date				endDate;
	String			 	attendees;
	
	/** Bind attributes */
	static {
		Class resourceClass = null;
		Attribute attribute = null;	    
		try {
		    resourceClass = Class.forName("com.dalbetec.otserver.resources.OTPDelete");
		} catch (Exception ex) {
		    ex.printStackTrace();
		    System.exit(1);
		}
			
		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(resourceClass, attribute);
	}
	
	/**
	 * Generate the form
	 */
	protected HtmlGenerator generateForm(String msg)
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Delete Data");		
		g.emitBODYTag(false);

		try
		{
			File inf = new File( getServer().getRootDirectory(), "WWW/Dalbetec/delete.html");
			String template = OTPUtils.StringFromFile( inf );
			// Fills the attendee choices from the server's export menu before the dates are added.
			template = OTPUtils.ReplaceToken(template,  "|[namesmenu]|",  OTPServer.GetServer().GetExportMenu() );						
			Calendar calStart = Calendar.getInstance();
			Calendar calEnd = Calendar.getInstance();
			// Calendar months are zero-based, so 0 is January and the start default is 1 January
			// 1990.
			calStart.set(1990, 0, 1);
			// The end default is one day after the current date, so events dated today fall within
			// the default range.
			calEnd.add(Calendar.DATE, 1);
			// Formats dates as month/day/four-digit-year without zero padding, adding 1 back to
			// the zero-based month; for example 1/1/1990.
			String startstr = new String(String.valueOf(calStart.get(Calendar.MONTH)+1) + '/' + String.valueOf(calStart.get(Calendar.DAY_OF_MONTH)) + '/' + String.valueOf(calStart.get(Calendar.YEAR)));
			String endstr = new String(String.valueOf(calEnd.get(Calendar.MONTH)+1) + '/' + String.valueOf(calEnd.get(Calendar.DAY_OF_MONTH)) + '/' + String.valueOf(calEnd.get(Calendar.YEAR)));
			template = OTPUtils.ReplaceToken(template,  "|[startdate]|", startstr );
			template = OTPUtils.ReplaceToken(template,  "|[enddate]|", endstr );							
			template = OTPUtils.ReplaceToken(template,  "|[appname]|", OTPServer.GetServer().fAppName );
			g.append( template );
		}
		catch (IOException e)
		{
		} 
	
		return g;
	}

	protected final HtmlGenerator generateForm()
	{	
		// An unregistered server always gets the registration page; a registered but busy server
		// gets the busy page instead of the form.
		if (OTPServer.GetServer().ServerRegistered())
		{
				if (OTPServer.GetServer().IsBusy())
					return OTPUtils.GenerateBusyReply( getServer(), false );
				else {
					return generateForm(null);
				}			

		} 
		else 
		{
			return OTPUtils.GetRegistrationPage( getServer(), true );
		}
	}

	/**
	 * Ignores msg and fills the deleteresult.html template, with "events" as the item name.
	 */
	protected HtmlGenerator generateReply(String msg)
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Delete Results");
		g.emitBODYTag(false);

		try
		{
			File inf = new File( getServer().getRootDirectory(), "WWW/Dalbetec/deleteresult.html");
			String template = OTPUtils.StringFromFile( inf );
			template = OTPUtils.ReplaceToken(template,  "|[itemname]|", "events" );
			template = OTPUtils.ReplaceToken(template,  "|[appname]|", OTPServer.GetServer().fAppName );
			g.append( template );
		}
		catch (IOException e)
		{
		} 
		return g;
	}

	protected final HtmlGenerator generateReply()
	{		
		return generateReply(null);
	}

	/**
	 * Replaces the five HTML-significant characters with entities so that exception text displays
	 * literally inside the error page; for example "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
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

	public Reply handle(Request request, URLDecoder data) 
	{
		Reply reply = createDefaultReply(request, 200);
		try
		{
			// Parses with the month/day/two-digit-year pattern, and a field that does not parse
			// raises ParseException, which is handled below.
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
			Date startDate, endDate;
			String attendees;
			startDate = format.parse( data.getValue("fromDate"));
			endDate = format.parse( data.getValue("toDate"));
			Calendar cal = Calendar.getInstance();
			// Adding one day puts the end bound at midnight starting the following day; for
			// example a toDate of 03/15/24 becomes a bound at the start of 16 March, so the whole
			// chosen end day lies before it.
			cal.setTime(endDate);
			cal.add(Calendar.DATE, 1);
			endDate = cal.getTime();
			attendees = data.getValue("attendees");			
			// The value "All", compared case-insensitively, changes only the log wording here; the
			// attendee string is passed to DeleteEvents unchanged either way.
			if (attendees.compareToIgnoreCase("All") == 0)
				OTPUtils.Log("Deleting events from " + startDate + " to " + endDate + " for " + attendees, 0);
			else
				OTPUtils.Log("Deleting/Updating events from " + startDate + " to " + endDate + " for " + attendees, 0);
			int numDeleted = OTPServer.GetServer().DeleteEvents(startDate, endDate, attendees);
			// A negative count is the failure signal and leads to the busy page; zero deletions
			// still count as success.
			if (numDeleted >= 0)
			{
				  reply.setStream(generateReply());
			}
			else 
			{
			  reply.setStream( OTPUtils.GenerateBusyReply( getServer(), false ) );
			}					
		}
		catch (ParseException pe)
		{
			HtmlGenerator g = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error");		
			g.append( escapeHtml( pe.toString() ) );
			reply.setStream(g);
		}
		reply.setNoCache();		
		return reply;
	}
}
