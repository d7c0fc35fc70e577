/*
 * Lists the keywords stored in the database as an HTML table. get renders keywordstable.html and
 * fills its keyword-line token with one filled copy of keywordline.html for each keyword not
 * marked deleted. The registration and busy checks run first and decide whether the list, the busy
 * page or the registration page is returned. A post to handle produces an empty no-cache reply.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.iterators.OTPKeywordIterator;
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

public class OTPKeywords extends PostableFrame {

	protected static int ATTR_NAME = -1;

	// Static initializer.
	static {
		Class	clazz = null;
		Attribute	attribute = null;

		try {
			clazz = Class.forName("com.dalbetec.otserver.resources.OTPKeywords");
		} catch (Exception ex) { 
			ex.printStackTrace ();
			System.exit (1);
		}
		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
	}
	
	String GetKeywordLines()
	{
		// The 128 is only the initial capacity; the buffer grows as rows are appended.
		StringBuffer keywordlines = new StringBuffer(128);
		
		try { 
			String keywordline;
			String keywordName;
			String keywordIDLink;
			
			File inf = new File(getServer().getRootDirectory(),
					"WWW/Dalbetec/keywordline.html");
			String template = OTPUtils.StringFromFile(inf);

			// The iterator is closed once the loop has consumed every keyword.
			OTPKeywordIterator keyworditer = OTPServer.GetServer().GetDBAccess().GetOTPKeywordIterator(true);
			while(keyworditer.hasMoreElements())
			{
				OTPKeyword otpKeyword = (OTPKeyword)keyworditer.nextElement();
				// Deleted keywords still come out of the iterator and are skipped here.
				if(!otpKeyword.IsDeleted())
				{
					keywordName = OTPUtils.EncodeForHTML(otpKeyword.GetName());
					// Each row starts from the unfilled row template and receives the HTML-encoded
					// name and the unique ID as decimal text.
					keywordline = new String(template);
					keywordIDLink = Integer.toString(otpKeyword.GetUniqueID());
					keywordline = OTPUtils.ReplaceToken(keywordline, "|[keywordname]|", keywordName);
					keywordline = OTPUtils.ReplaceToken(keywordline, "|[keywordidlink]|", keywordIDLink);
					keywordlines.append(keywordline);
				}
			}
			keyworditer.close();
		} catch (Exception e) { 
			// On any exception the message is printed and the rows built so far are returned, so
			// the table can be partial or empty.
			System.out.println("Failure in GetKeywordLines " + e);
		}
		return keywordlines.toString();
	}

	protected HtmlGenerator generateForm(String msg) {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Keywords List");
		g.emitBODYTag(false);
		try { 
			File inf = new File(getServer().getRootDirectory(),
					"WWW/Dalbetec/keywordstable.html");
			String template = OTPUtils.StringFromFile(inf);
			String keywordlines = GetKeywordLines();
			template = OTPUtils.ReplaceToken(template, "|[keywordline]|", keywordlines);
			g.append(template);
		} catch (IOException e) { } 	

		return g;
	}

	protected final HtmlGenerator generateForm() {
		if(OTPServer.GetServer().ServerRegistered())
		{
			if(OTPServer.GetServer().IsBusy())
				return OTPUtils.GenerateBusyReply(getServer(), false);
			else
				return generateForm(" ");
		}
		return OTPUtils.GetRegistrationPage(getServer(), true);
	}	
	
	protected HtmlGenerator generateReply(String msg) {
		// msg is ignored, and the busy page is always returned.
		return OTPUtils.GenerateBusyReply(getServer(), false);	
	}
	
	protected final HtmlGenerator generateReply() {
		return generateReply(null);
	}

	public Reply get(Request request)
	{
		Reply	reply = createDefaultReply(request, 200);
		try { 
			reply.setStream(generateForm());
		} catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + 
					" Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}

	public Reply handle(Request request, URLDecoder data) {
		// No stream is set, so a POST gets a 200 reply with no body from this class.
		Reply	reply = createDefaultReply(request, 200);
		reply.setNoCache();
		return reply;
	}
}
