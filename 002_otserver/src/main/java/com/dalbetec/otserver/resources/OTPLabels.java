/*
 * Lists the labels stored in the database as an HTML table. get renders labelstable.html and fills
 * its label-line token with one copy of labelline.html for each label not marked deleted. Each row
 * carries the label's encoded name, its unique ID, its color string and its separate red, green
 * and blue values. Registration and busy checks run first and can replace the list with the
 * registration or busy page. A post to handle returns an empty no-cache reply.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.iterators.OTPLabelIterator;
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

public class OTPLabels extends PostableFrame {

	/**
	 * Holds the index from registering the "name" attribute in the static block.
	 */
	protected static int ATTR_NAME = -1;

	// Static initializer.
	static {
		Class	clazz = null;
		Attribute	attribute = null;

		try {
			clazz = Class.forName("com.dalbetec.otserver.resources.OTPLabels");
		} catch (Exception ex) { 
			ex.printStackTrace ();
			System.exit (1);
		}
		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
	}
	
	String GetLabelLines()
	{
		// The 128 is only the starting capacity of the buffer that collects all rows.
		StringBuffer labellines = new StringBuffer(128);
		try { 			
			File inf = new File(getServer().getRootDirectory(),
					"WWW/Dalbetec/labelline.html");
			String template = OTPUtils.StringFromFile(inf);

			// The iterator is closed after every label has been read.
			OTPLabelIterator labeliter = OTPServer.GetServer().GetDBAccess().GetOTPLabelIterator(true);
			while(labeliter.hasMoreElements())
			{
				OTPLabel otpLabel = (OTPLabel)labeliter.nextElement();
				// Labels marked deleted are filtered out here rather than by the iterator.
				if(!otpLabel.IsDeleted())
				{
					// The name is HTML-encoded because label names are stored text inserted into
					// markup.
					String labelName = OTPUtils.EncodeForHTML(otpLabel.GetName());
					
					String labelline = new String(template);
					String labelIDLink = Integer.toString(otpLabel.GetUniqueID());
					labelline = OTPUtils.ReplaceToken(labelline, "|[labelname]|", labelName);
					labelline = OTPUtils.ReplaceToken(labelline, "|[labelidlink]|", labelIDLink);
					// The color string goes in as returned, and each component goes in as a
					// decimal integer; for example, red 255 fills "|[red]|" with "255".
					labelline = OTPUtils.ReplaceToken(labelline, "|[color]|", otpLabel.GetColorString());
					labelline = OTPUtils.ReplaceToken(labelline, "|[red]|", Integer.toString(otpLabel.GetRed()));
					labelline = OTPUtils.ReplaceToken(labelline, "|[green]|", Integer.toString(otpLabel.GetGreen()));
					labelline = OTPUtils.ReplaceToken(labelline, "|[blue]|", Integer.toString(otpLabel.GetBlue()));
					labellines.append(labelline);
				}
			}
			labeliter.close();
		} catch (Exception e) { 
			// On any exception the message is printed, and the rows appended so far are still
			// returned.
			System.out.println("Failure in GetLabelLines " + e);
		}
		return labellines.toString();
	}

	protected HtmlGenerator generateForm(String msg) {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Labels List");
		g.emitBODYTag(false);
		try { 
			File inf = new File(getServer().getRootDirectory(),
					"WWW/Dalbetec/labelstable.html");
			String template = OTPUtils.StringFromFile(inf);
			String labellines = GetLabelLines();
			template = OTPUtils.ReplaceToken(template, "|[labelline]|", labellines);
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
		// No body is attached to a POST reply here.
		Reply	reply = createDefaultReply(request, 200);
		reply.setNoCache();
		return reply;
	}
}
