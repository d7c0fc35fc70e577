/*
 * Serves the publish options page through Jigsaw's frame methods. get() reads a session id, date
 * range and view from the query string and renders the options dialog. handle() takes the posted
 * form, turns it into publish settings, stores them on both the client session and its user, and
 * commits the user to the database. Both pages build an empty DOM document, let a display
 * generator fill it, then run an XSL file under the server root over it. The m_ fields carry
 * request state into the page builders, so they must be set before generateForm() or
 * generateReply() runs.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;
import com.dalbetec.otserver.web.client.xmlgen.PubResultDisplayGenerator;
import com.dalbetec.otserver.web.client.xmlgen.PublishOptionsDialogDisplayGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.forms.URLDecoderException;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.HTTPException;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;

/**
 * Jigsaw frame for the publish options page: GET shows the options dialog for a session, POST
 * stores the chosen options on both the session and the user. The fields carry per-request state
 * set by get() and read by generateForm(), so they are only set and read while holding the frame's
 * lock.
 */
public class OTPClientPublishOptions extends PostableFrame
{
	/**
	 * Session the next generated page describes; set by get() or handle() just before a page is
	 * built, and null until a request arrives with a live session.
	 */
	protected ClientSession m_session = null;
	/**
	 * Raw query values copied by get(); each is null when its parameter is absent and is passed
	 * unchanged to the dialog generator.
	 */
	protected String m_start = "";
	protected String m_end = "";
	protected String m_view = "";

	/**
	 * Renders the options dialog from m_session and the three m_ strings, so get() must assign
	 * them first. An IOException or a parser setup failure does not fail the request: the error
	 * text is appended and a normal page is still returned.
	 */
	protected final HtmlGenerator generateForm()
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName+" Search");
		g.emitBODYTag(false);
		
		try
		{				
			// finds xsl file
			File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/puboptionsdialog.xsl");

			// creates generator class
			PublishOptionsDialogDisplayGenerator findDialogGen = new PublishOptionsDialogDisplayGenerator(m_session,m_start,m_end,m_view);
			
			// creates xml doc
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			// A fresh builder and document per call, so no DOM tree is shared between requests.
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			Document responseXML = myBuilder.newDocument();
			// The generator fills the empty document and must run before the transform, which
			// reads only this tree.
			findDialogGen.CreateXML(responseXML);

			// change xml to html
			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(responseXML, xslFile);
			
			g.append(response);
		}
		catch (IOException e)
		{
			g.append("Error, pub options dialog xsl file not found");		
		}
		catch (ParserConfigurationException pce)
		{
			g.append("Error, cannot configure document parser - "+pce.toString());
		}

		return g;
	}
	
	/**
	 * Builds the confirmation page after a POST from m_session alone; same XSL pipeline as
	 * generateForm(), but the result or error text is collected in msg and appended once.
	 */
	protected HtmlGenerator generateReply()
	{
		HtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName+" Publishing");
		g.emitBODYTag(false);

	  String msg;

		try
		{			
			// finds xsl file
			File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/pubresult.xsl");
	
			// creates generator class
			PubResultDisplayGenerator view = new PubResultDisplayGenerator(m_session);

			// creates xml doc
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			Document responseXML = myBuilder.newDocument();
			view.CreateXML(responseXML);

			// change xml to html
			XSLTHandler myHandler = new XSLTHandler();
			msg = myHandler.Transform(responseXML, xslFile);
		}
		catch (IOException e)
		{
			msg = "Error, pub result xsl file not found.";		
		}
		catch (ParserConfigurationException pce)
		{
			msg = "Error, cannot configure document parser - "+pce.toString();
		}

		g.append(msg);
		return g;
	}

	/**
	 * Displays the publish options dialog for the session given in the query string.
	 * @param request The pending request.
	 */

	public synchronized Reply get(Request request) throws ProtocolException
	{
		try
		{
			// Created first so the dialog and the expired-session page both go out on this 200
			// reply.
			Reply reply = createDefaultReply(request, 200);
			String query = request.getQueryString();

			// gets the session id and decodes
			InputStream in = new ByteArrayInputStream(query.getBytes());
			// The query is wrapped as a stream so the form decoder that parses POST bodies can
			// parse it too.
			URLDecoder data = new URLDecoder(in, getOverrideFlag());
			data.parse();
			String encodedID = data.getValue("session");

			m_start = data.getValue("startdate");
			m_end = data.getValue("enddate");
			m_view = data.getValue("view");
	
			// The query carries an encoded id; only the decoded value is a key for the client
			// manager.
			String ID = SessionID.Decode(encodedID);

			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			
			// A null session means the id is not known to the manager; the user gets the
			// expired-session page, still with status 200.
			if (curSession != null)
			{
				// get() is synchronized, so no other request on this frame can replace m_session
				// between this assignment and generateForm().
				curSession.KeepActive();
				m_session = curSession;

				// display generator
				reply.setStream(generateForm());
			}
			else
			{
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
				g.emitBODYTag(false);
				
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				
				g.append(response);
			
				reply.setStream(g);
			}
			// Applied to both outcomes so neither the dialog nor the expired page is cached.
			reply.setNoCache();
			
			return reply;
		}
		catch (URLDecoderException e) {
		    // Malformed encoding is a client error: the 400 reply leaves through HTTPException
		    // instead of being returned.
		    Reply error = request.makeReply(400);
		    error.setContent("Invalid request:unable to decode form data.");
		    throw new HTTPException(error);
		} catch (IOException e) {
		    Reply error = request.makeReply(400);
		    error.setContent("Invalid request: unable to read form data.");
		    throw new HTTPException(error);
		}
		catch (Exception e)
		{
			// Any other failure becomes a 500 page showing the exception text, escaped so it
			// renders as plain text.
			Reply reply = createDefaultReply(request, 500);

			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
			g.emitBODYTag(false);
			g.append(escapeHtml(e.toString()));
		
			reply.setStream(g);
			reply.setNoCache();
			return reply;
		}
	}

	/**
	 * Escapes the five HTML-special characters; null gives "". Example: a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Each input char is visited once, so entities produced here are never re-escaped
			// within a call.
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
  * Unlike get(), this method is not synchronized as a whole. Parsing and the database commit run
  * outside the frame lock; only the m_session write and page build take it.
  */
 public Reply handle(Request request, URLDecoder data)
	{
		Reply reply = createDefaultReply(request, 200);

		try
		{
			// get user object of session user

			String sessionID = data.getValue("sessionid");
			String ID = SessionID.Decode(sessionID);
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

			if (curSession != null)
			{
				// The user record is found by the session's username; its publish prefs receive
				// the same values as the session's and are then persisted.
				OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());

				// get publish parameters

				String format = data.getValue("format");
				// format is required: a missing or non-numeric value throws here, and the catch
				// turns the request into a 500 page.
				int nFormat = Integer.parseInt(format);
				String size = data.getValue("size");
				int nSize = 0;
				if (size != null)
					nSize = Integer.parseInt(size);
				String orientation = data.getValue("orientation");
				// orientation is required too; any value but exactly Portrait, including other
				// letter case, gives false, and a missing one throws.
				boolean bPortrait = orientation.equals("Portrait");
				String increment = data.getValue("increment");
				// Defaults when absent: size 0, increment 30; a present but non-numeric value
				// still throws.
				int nIncrement = 30;
				if (increment != null)
					nIncrement = Integer.parseInt(increment);
				String numdays = data.getValue("numdays");
				String startDate = data.getValue("startdate");
				String endDate = data.getValue("enddate");

				String startHour = data.getValue("starthour");
				String startMinute = data.getValue("startmin");
				String startTOD = data.getValue("starttod");
				
				// Start time is converted from a 12-hour clock to minutes since midnight.
				int hour = 0;
				int min = 0;

				if (startHour != null)
					hour = Integer.parseInt(startHour);

				// Example: starthour 3, starttod PM, startmin 30 gives hour 15 and starttime
				// 15*60+30 = 930; 12 AM maps to hour 0, 12 PM stays 12.
				if (startTOD != null && startTOD.equals("PM") && hour < 12)
					hour += 12;
				else if (startTOD != null && startTOD.equals("AM") && hour == 12)
					hour = 0;

				if (startMinute != null)
					min = Integer.parseInt(startMinute);

				int starttime = hour*60 + min;

				String endHour = data.getValue("endhour");
				String endMinute = data.getValue("endmin");
				String endTOD = data.getValue("endtod");

				// When endhour or endmin is absent, hour or min keeps the value set for the start
				// time.
				if (endHour != null)
					hour = Integer.parseInt(endHour);

				if (endTOD != null && endTOD.equals("PM") && hour < 12)
					hour += 12;
				else if (endTOD != null && endTOD.equals("AM") && hour == 12)
					hour = 0;

				if (endMinute != null)
					min = Integer.parseInt(endMinute);

				// Same conversion as starttime; endhour 5, endtod PM, endmin 0 gives 17*60 = 1020.
				int endtime = hour*60 + min;

				// For these option fields only presence matters: each becomes value != null below.
				// The header and margin strings are passed through unchanged.
				String showstarttime = data.getValue("showstarttime");
				String showendtime = data.getValue("showendtime");
				String customfields = data.getValue("customfields");
				String contacts = data.getValue("contacts");
				String scheduledby = data.getValue("scheduledby");
				String contactaddr = data.getValue("contactaddress");
				String contactph = data.getValue("contactphone");
				String duration = data.getValue("duration");
				String attendees = data.getValue("attendees");
				String label = data.getValue("label");
				String keyword = data.getValue("keyword");
				String attendeetotal = data.getValue("attendeetotal");
				String contacttotal = data.getValue("contacttotal");
				String persononlytotal = data.getValue("totalpersononly");
				String agenda = data.getValue("agenda");
				String link = data.getValue("link");
				String showprivate = data.getValue("private");
				String headers = data.getValue("headers");
				String footers = data.getValue("footers");
				String backgroundshading = data.getValue("backgroundshading");
				String weekends = data.getValue("weekends");
				String textwrap = data.getValue("textwrap");
				String reducedspacing = data.getValue("reducedspacing");
				String colortext = data.getValue("colortext");
				String colorbullet = data.getValue("colorbullet");
				String centerheader = data.getValue("centerheader");
				String leftheader = data.getValue("leftheader");
				String rightheader = data.getValue("rightheader");
				String leftmargin = data.getValue("leftmargin");
				String rightmargin = data.getValue("rightmargin");
				String topmargin = data.getValue("topmargin");
				String bottommargin = data.getValue("bottommargin");

				String namesPerPage = data.getValue("usersperpage");
				// Defaults when absent: 3 names per page and group-by 0.
				int nNamesPerPage = 3;
				if (namesPerPage != null)
					nNamesPerPage = Integer.parseInt(namesPerPage);
				
				String groupBy = data.getValue("groupby");
				int nGroupBy = 0;
				if (groupBy != null)
					nGroupBy = Integer.parseInt(groupBy);
					
				// get names in view

				String names = data.getValue("viewedlist");
				Vector<String> nameList = new Vector<String>();
				// Splits on semicolons without returning them, so empty entries vanish: u1;u2;;u3
				// yields three names in order.
				StringTokenizer tokenString = new StringTokenizer(names,";",false);
				while (tokenString.hasMoreTokens())
				{
					String username = tokenString.nextToken();
					nameList.add(username);
				}

				// set view preferences

				curSession.GetPubPrefs().SetViewPrefs(startDate, endDate, starttime, endtime, nFormat, nSize,
								nIncrement, numdays, bPortrait, 
								showstarttime != null, showendtime != null,
								attendees != null, label != null, keyword != null, 
								contacts != null, customfields != null,
								contactaddr != null, contactph != null, contacttotal != null, 
								attendeetotal != null, persononlytotal != null,
								duration != null, scheduledby != null,
								agenda != null, link != null,
								showprivate != null,
								headers != null, footers != null, textwrap != null,
								backgroundshading != null, reducedspacing != null, weekends != null,
								colortext != null, colorbullet != null,
								centerheader, leftheader, rightheader,
								leftmargin, rightmargin, topmargin, bottommargin, nNamesPerPage, nGroupBy);

				curSession.GetPubPrefs().SetNamesInView(nameList);

				// The user's prefs get the same argument list as the session's; keep both calls
				// matching when adding a field.
				sessionUser.GetPublishPrefs().SetViewPrefs(startDate, endDate, starttime, endtime, nFormat, nSize,
								nIncrement, numdays, bPortrait, 
								showstarttime != null, showendtime != null,
								attendees != null, label != null, keyword != null, 
								contacts != null, customfields != null,
								contactaddr != null, contactph != null, contacttotal != null, 
								attendeetotal != null, persononlytotal != null,
								duration != null, scheduledby != null,
								agenda != null, link != null,
								showprivate != null,
								headers != null, footers != null, textwrap != null,
								backgroundshading != null, reducedspacing != null, weekends != null,
								colortext != null, colorbullet != null,
								centerheader, leftheader, rightheader,
								leftmargin, rightmargin, topmargin, bottommargin, nNamesPerPage, nGroupBy);

				sessionUser.GetPublishPrefs().SetNamesInView(nameList);              

				// If this commit throws, no result page is built and a 500 page is returned,
				// though the session prefs were already set above.
				sessionUser.CommitToDB();
				
				// Takes the same lock as get(), so m_session cannot change between the assignment
				// and generateReply().
				synchronized (this)
				{
					m_session = curSession;
					reply.setStream(generateReply());
				}
			}
			else
			{
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
				g.emitBODYTag(false);
				
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				
				g.append(response);
			
				reply.setStream(g);
			}
		}
		catch (Exception e)
		{
			// Replaces the 200 reply and drops any stream already set on it.
			reply = createDefaultReply(request, 500);

			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
			g.emitBODYTag(false);
			g.append(escapeHtml(e.toString()));
			reply.setStream(g);
		}
		
		// Set after the try so success and error replies alike are marked not to be cached.
		reply.setNoCache();
		return reply;
	}


	/**
	 * Class initializer!
	 */

	protected static int ATTR_NAME = -1;
	/**
	 * Registers a name StringAttribute for this class with Jigsaw's attribute registry and keeps
	 * the returned index in ATTR_NAME; if the class lookup throws, the JVM exits with status 1.
	 */
	static
	{
		Class clazz = null;
		Attribute attribute = null;
		try
		{
			clazz = Class.forName("com.dalbetec.otserver.resources.OTPClientPublishOptions");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
	}

}
