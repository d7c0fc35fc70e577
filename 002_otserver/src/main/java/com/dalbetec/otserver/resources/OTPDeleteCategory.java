/*
 * Deletes one category, chosen by the id query parameter, and reports the result using the
 * categorydeleted.html template. get parses the query, stores the id and the category's name in
 * instance fields, deletes the category and renders a page that reads the stored name back. get is
 * synchronized because the name it stores is read later during page rendering. A category that is
 * not found, a failed delete or any exception each lead to a different page.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCategory;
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
 * Delete the specified category
 */
public class OTPDeleteCategory extends PostableFrame 
{
	/** Attribute: name */
    static protected int ATTR_NAME = -1;
	
	/**
	 * Set from the request in get and kept between calls on this instance; name is read by
	 * generateForm(String) when the page is filled.
	 */
	protected int id;
	protected String name;

	static {
		Class resourceClass = null;
		Attribute attribute = null;	
		
		try {
		    resourceClass = Class.forName("com.dalbetec.otserver.resources.OTPDeleteCategory");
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
			OTPHtmlGenerator g = new OTPHtmlGenerator("Delete Category");
			g.emitBODYTag(false);
		try
		{
			File inf = new File( getServer().getRootDirectory(), "WWW/Dalbetec/categorydeleted.html");
			String template = OTPUtils.StringFromFile( inf );
			// Uses the name stored by get, so this must run after get has set it.
			template = OTPUtils.ReplaceToken(template,  "|[name]|", name );									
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
		// Checks run in order: registration, then the contacts licence, then the busy flag; this
		// gate is not on the path get takes.
		if (OTPServer.GetServer().ServerRegistered())
		{
			if (OTPServer.GetServer().ContactsActive()) 
			{
				if (OTPServer.GetServer().IsBusy())
					return OTPUtils.GenerateBusyReply( getServer(), false );
				else {
					return generateForm(null);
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
		// Goes straight to the template page, bypassing the checks in generateForm().
		return generateForm(null);
	}

	protected final HtmlGenerator generateReply()
	{		
		return generateReply(null);
	}

	/**
	 * Synchronized so one request's id and name cannot be overwritten by another before the page
	 * is filled.
	 */
	public synchronized Reply get(Request request) {
		Reply reply = createDefaultReply(request, 200);
		try {
			String qString = request.getQueryString();
		    
			// Splits the query on both '=' and '&' and reads tokens in pairs; for example "id=42"
			// yields the pair "id" and "42", so id becomes 42.
			StringTokenizer st = new StringTokenizer(qString,"=&");
			while (st.hasMoreTokens()) 
			{
				String tok1 = st.nextToken();
				// An odd token count makes nextToken throw, and a non-numeric id makes parseInt
				// throw; both reach the catch below as an error page.
				String tok2 = st.nextToken();
				// When no id pair is present, the id stored by an earlier request is used.
				if ( tok1.equals("id") )
					id = Integer.parseInt(tok2);
			}	
		
			OTPCategory category = OTPServer.GetServer().GetCategory(id);
			if ( category != null )
			{
				name = category.GetName();

				// A false return from DeleteCategory is treated as the server being busy.
				if ( OTPServer.GetServer().DeleteCategory(id) )
				{
					reply.setStream( generateReply() );
				}
				else {
					reply.setStream( OTPUtils.GenerateBusyReply( getServer(), false ) );
				}
			}
			else {
				// An unknown id gets a not-found page telling the user to refresh the category
				// list.
				HtmlGenerator g = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error");
				g.append("The requested category was not found in the database, this may be because it has been deleted.", 
					"&nbsp;Please close this window and press the Update button on the Category List window before attempting to edit any category again.");
				reply.setStream(g) ;
			}		
		} catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error");
			// The exception text is escaped so that it shows as plain text in the page.
			g.append( escapeHtml( e.toString() ) );
			reply.setStream(g);
		}
		reply.setNoCache();		
		return reply;
	}

	/**
	 * Maps &, <, >, double quote and single quote to entities and copies every other character
	 * unchanged.
	 */
	private static String escapeHtml(String s) {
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

	/**
	 * POST deletes nothing; it renders the deleted-category page with whatever name the last get
	 * stored.
	 */
	public Reply handle(Request request, URLDecoder data) { 
		Reply reply = createDefaultReply(request, 200);
		reply.setStream( generateReply() );
		reply.setNoCache();		
		return reply;
	}
}
