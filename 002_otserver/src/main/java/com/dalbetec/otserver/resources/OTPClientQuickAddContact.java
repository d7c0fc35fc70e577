/*
 * Handles a quick add contact POST. For a live session it creates a contact created, owned and
 * modified by the session user and fills it from the form. It files the contact under the first
 * non-deleted default category, commits it, logs it and notifies the server. The reply is the
 * contact serialized as XML. An unknown session gets the expired-session page, and an exception
 * gets a 500 page with escaped text; GET returns an empty page.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.iterators.OTPCategoryIterator;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serializer.DOMSerializer;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;
import org.w3c.www.mime.MimeType;

public class OTPClientQuickAddContact extends PostableFrame
{
	/**
	 * Plain page wrapper used only by get(), which passes null.
	 */
	protected HtmlGenerator generateReply(String msg)
	{
		HtmlGenerator g = new HtmlGenerator("Add Contact");
		g.emitBODYTag(false);
		g.append(msg);
		return g;
	}

	public Reply handle(Request request, URLDecoder data)
	{
		try
		{
			Reply reply = createDefaultReply(request, 200);

			String encodedID = data.getValue("session");
				
			// Unlike the publish page, the encoded id comes from the session field of the POST
			// body.
			String ID = SessionID.Decode(encodedID);

			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			
			if (curSession != null)
			{
				curSession.KeepActive();
											
				// create the object

				OTPContact contact = new OTPContact();
				contact.InitID();

				// record the creator

				contact.SetCreatedBy(OTPServer.GetServer().GetUser(curSession.GetUsername()));
				// Owner and modifier are set to the same user object as the creator.
				contact.SetOwnedBy(contact.GetCreatedBy());
				contact.SetModifiedBy(contact.GetCreatedBy());
				
				// The reply is declared text/xml because its body is the serialized contact, not
				// HTML.
				OTPHtmlGenerator g = new OTPHtmlGenerator("Add Contact", MimeType.TEXT_XML);
				g.emitBODYTag(false);											

				// set the object parameters

				contact.SetName("", data.getValue("firstname"), data.getValue("middleinitial"), data.getValue("lastname"));
				contact.SetCompanyName(data.getValue("company"));
				contact.SetAddress(data.getValue("address1"), data.getValue("address2"), data.getValue("city"),
									data.getValue("state"), data.getValue("country"), data.getValue("zip"));
				// The fourth phone slot is always the empty string; no form field feeds it.
				contact.SetPhoneNumbers(data.getValue("busph"), data.getValue("homeph"), data.getValue("mobileph"), "");
				contact.SetEmail(data.getValue("email"));

				// set default website category

				OTPCategoryIterator catiter = OTPServer.GetServer().GetDBAccess().GetOTPCategoryIterator(true);

				// Takes the first category that is both not deleted and marked default; if none
				// matches, the contact gets no category.
				while (catiter.hasMoreElements())
				{
					OTPCategory myCat = (OTPCategory)catiter.nextElement();

					if (!myCat.IsDeleted())
						if (myCat.IsDefault())
						{
							contact.SetCategory(myCat);
							break;
						}
				}
				
				// save and commit the object
			
				Date lastModDate = new Date();
				// Stamps the time and raises the revision by one before the commit.
				contact.SetLastModified(lastModDate);
				contact.SetRevision(contact.GetRevision()+1);
				contact.Modified();
				contact.CommitToDB();

				OTPUtils.Log("Contact created: "+contact.GetID()+" by "+contact.GetCreatedBy().GetUserName(), 0);
														
				// Reached only if the commit returned normally; a commit exception skips it and
				// yields a 500.
				OTPServer.GetServer().ContactsChanged();

				try
				{
				    // A failure in this block leaves the contact committed; only the reply body
				    // becomes an error text.
				    DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
				    DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
				    Document responseXML = myBuilder.newDocument();
				    Element root = responseXML.createElement("contact");
				    responseXML.appendChild(root);
					contact.GetContactContents(root, true, false, null);
					
					String sMayView = "yes";
				    // mayview is set to yes with no check.
				    root.setAttribute("mayview", sMayView);
				    
				    // Default XML output properties; the serializer writes into a StringWriter
				    // whose text becomes the page body.
				    Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
			        Serializer ser = SerializerFactory.getSerializer(props);
			        Writer owriter = new StringWriter();
			        ser.setWriter(owriter);
			        DOMSerializer dser = ser.asDOMSerializer();
				    
				    dser.serialize(responseXML);
				    String response = owriter.toString();
									
					g.append(response);
				}
				catch (IOException e)
				{
					g.append("Error, io exception during xml creation");		
				}
				catch (ParserConfigurationException pce)
				{
					g.append("Error, cannot configure document parser - "+pce.toString());
				}
							
				reply.setStream(g);
			}
			else
			{
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
				g.emitBODYTag(false);
				
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				
				g.append(response);
			
				reply.setStream(g);
			}
			reply.setNoCache();
			return reply;
		}				
		catch (Exception e)
		{
			// Any exception, including one from the commit, yields a 500 page with the exception
			// text escaped.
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
	 * Replaces & < > " and ' with entities so exception text shows literally; null gives an empty
	 * string. Example: x&y becomes x&amp;y.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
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
	 * Returns an empty page on GET requests.
	 * @param request The pending request.
	 */

	public Reply get(Request request) throws ProtocolException
	{
		// GET does no work and returns an empty, non-cached page.
		Reply reply = createDefaultReply(request, 200);
		reply.setStream(generateReply(null));
		reply.setNoCache();
		return reply;
	}

	/**
	 * Class initializer!
	 */

	protected static int ATTR_NAME = -1;
	/**
	 * Same registration as the publish options frame: a name StringAttribute registered for this
	 * class, its index kept in ATTR_NAME, and a JVM exit if the class lookup throws.
	 */
	static
	{
		Class clazz = null;
		Attribute attribute = null;
		try
		{
			clazz = Class.forName("com.dalbetec.otserver.resources.OTPClientQuickAddContact");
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
