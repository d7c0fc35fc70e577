/*
 * Shows the dialog that asks how to edit a recurring event. get decodes the session and event
 * parameters from the query string and stores them in instance fields. For a live client session,
 * generateForm builds an XML DOM with AskRecurDialogDisplayGenerator and turns it into HTML with
 * askrecurring.xsl. An unknown session yields the session-expired page, and any exception yields a
 * 500 error page.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;
import com.dalbetec.otserver.web.client.xmlgen.AskRecurDialogDisplayGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/** The OTPClientAskRecurring class extends the Jigsaw PostableFrame, to handle ask recurring
  * dialog
  */
public class OTPClientAskRecurring extends PostableFrame {
	/**
	 * Request parameters copied by get and read by generateForm. The defaults apply only before
	 * the first request, because each get overwrites them with whatever the query holds, including
	 * null.
	 */
	protected static int  ATTR_NAME  = -1;
	protected String	  m_eventid	 = null;		// id of the event
	protected String	  m_date 	 = null;		// date passed in the request
	protected ClientSession		m_session = null;
	protected String	  m_startoffset  = "0";		// start offset passed in the request
	protected String	  m_lengthoffset  = "0";	// length offset passed in the request
	protected String	  m_view		 = "";		// current calendar view

	static {
		Class clazz = null;
		Attribute attribute = null;
		try {
			clazz = Class.forName("com.dalbetec.otserver.resources.OTPClientAskRecurring");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		attribute =
			new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
	}

	/**
	 * Builds a fresh DOM, lets the dialog generator fill it from the fields, then applies the XSL
	 * transform. File and parser-configuration failures become an error line in the page; other
	 * exceptions reach the handler in get.
	 */
	protected final HtmlGenerator generateForm () {
		OTPHtmlGenerator g = new OTPHtmlGenerator ("Edit Recurring");
		g.emitBODYTag (false);
		try
		{
			File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/askrecurring.xsl");

			// build the XML
			DocumentBuilder myBuilder;
			Document        responseXML;
			AskRecurDialogDisplayGenerator dialogGen = new AskRecurDialogDisplayGenerator(m_session, m_date, m_eventid,
										m_startoffset, m_lengthoffset, m_view);

			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			myBuilder = myFactory.newDocumentBuilder();

			// Create the responseXML DOM
			responseXML = myBuilder.newDocument();

			dialogGen.CreateXML(responseXML);

			XSLTHandler myHandler = new XSLTHandler();

			String response = myHandler.Transform(responseXML, xslFile);

			g.append (response);
		}
		catch (IOException e)
		{
			g.append ("Error, askrecurring xsl file not found");
		}
		catch (ParserConfigurationException pce)
		{
			g.append ("Error, cannot configure document parser - " + pce.toString());
		}

		return g;
	}

	/**
	 * Synchronized so that one request's parameters stay in the shared fields until its own
	 * generateForm has run.
	 */
	public synchronized Reply get (Request request) {
		try
		{
			Reply reply = createDefaultReply (request, 200);

		    String query = request.getQueryString();
			// A request without a query string throws here and ends in the 500 page below.
			InputStream in = new ByteArrayInputStream(query.getBytes());
			URLDecoder  data = new URLDecoder(in, getOverrideFlag());
			data.parse();

			String encodedID = data.getValue("session");
			m_eventid = data.getValue("id");
			m_date = data.getValue("date");
			m_startoffset = data.getValue("startoffset");
			m_lengthoffset = data.getValue("lengthoffset");
			m_view = data.getValue("view");

			// The session parameter arrives encoded and is decoded before it is looked up in the
			// web client manager.
			String ID = SessionID.Decode(encodedID);

			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

			if (curSession != null)
			{
				curSession.KeepActive();		// update the last activity time

				m_session = curSession;
				reply.setStream (generateForm());
			}
			else
			{
				HtmlGenerator g = new HtmlGenerator (OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
				reply.setStream(g);
			}

			reply.setNoCache ();
			return reply;
		}
		catch (Exception e)
		{
			// Failures answer with status 500 rather than the 200 of the normal path.
			Reply reply = createDefaultReply (request, 500);
			HtmlGenerator g = new HtmlGenerator (OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append (e.toString());
			reply.setStream (g);
			reply.setNoCache ();
			return reply;

		}
	}

	/**
	 * Posts are not processed here; they get an empty "OTP Web Client" page with caching turned
	 * off.
	 */
	public Reply handle (Request request, URLDecoder data) {
		Reply   reply = createDefaultReply (request, 200);

		HtmlGenerator g = new HtmlGenerator ("OTP Web Client");
		g.emitBODYTag(false);
		reply.setStream (g);
		reply.setNoCache ();

		return reply;
	}
}
