/*
 * Handles a posted contact search and answers with the matching contacts as XML. The "session"
 * form value is decoded and looked up as a web client session. Form fields are copied into a
 * ContactSearchParams, which goes to the database find. The hits are sorted and written as
 * "contact" elements under a "foundlist" root, and the serialized text is appended to the page. An
 * unknown session gets the session-expired page, and any exception escaping handle gives a 500
 * page carrying the escaped exception text.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.db.support.IDNameElement;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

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

public class OTPClientFindContacts extends PostableFrame 
{

	/**
	 * Index that AttributeRegistry returns for the editable "name" string attribute; it holds -1
	 * until the static block has registered it.
	 */
	protected static int ATTR_NAME;

	/**
	 * Shared by every request on this frame instance; handle overwrites it each time a session
	 * resolves, and handle is synchronized so two requests never write it at once.
	 */
	protected ClientSession m_session = null;
	/**
	 * Overwritten with the request's User-Agent at the start of every handle call.
	 */
	protected String 		m_browserName;

	static {
		ATTR_NAME = -1;
		Class  c = null;
		Attribute a  = null;
		try {
			// The class is looked up by its own name so it can be passed to the registry; if that
			// lookup fails the whole process exits.
			c = Class.forName("com.dalbetec.otserver.resources.OTPClientFindContacts");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		a  = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}

	/**
	 * The ampersand is replaced first so the entities added by the later replacements are not
	 * escaped again: "<" becomes "&lt;", not "&amp;lt;".
	 */
	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	protected HtmlGenerator generateReply(String msg) {
		HtmlGenerator g = new HtmlGenerator("Found Contacts");
		g.emitBODYTag(false);
		g.append(msg);
		return g;
	}

	/**
	 * Runs session lookup, search, sorting and XML building in that order; runtime failures such
	 * as a bad number in a form field reach the outer catch and give a 500 reply.
	 */
	public synchronized Reply handle(Request request, URLDecoder data) {
		try {
			m_browserName = request.getUserAgent();

			Reply reply = createDefaultReply(request,Reply.OK);

			String encodedID = data.getValue("session");
			// A null session means the decoded ID is unknown or expired, and the else branch sends
			// the session-expired page.
			String ID = SessionID.Decode(encodedID);
			ClientSession curSession =
				OTPServer.GetServer().GetWebClientManager().GetSession(ID);

			if (curSession != null)
			{
				//Get the user's database information
				OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());

				curSession.KeepActive();
				m_session = curSession;

				OTPHtmlGenerator g = new OTPHtmlGenerator("Found Contacts", MimeType.TEXT_XML);
				g.emitBODYTag(false);

				//lets grab the context for the search
				ContactSearchParams contactParams = new ContactSearchParams();
				// The search covers the owners in the user's contact view, each qualified with the
				// server name; a view name "user1" on server "srv" becomes "user1@srv".
				contactParams.ownerList = new Vector<String>();
				String serverName = OTPServer.GetServer().GetServerName();
				Enumeration<String> vc = curSession.GetPrefs().GetNamesInContactView().elements();
				while (vc.hasMoreElements())
				{
					String name = vc.nextElement();
					contactParams.ownerList.add(new String(name + "@" + serverName));
				}

				contactParams.searchString 		   = data.getValue("searchfor");
				// Integer.parseInt throws NumberFormatException on a missing or non-numeric value,
				// which ends in the 500 reply.
				contactParams.fieldNum 	   		   = Integer.parseInt(data.getValue("searchin"));
				contactParams.compareIndex 		   = Integer.parseInt(data.getValue("compare"));
				contactParams.createdDateCompare   = 0;
				contactParams.modifiedDateCompare  = 0;
				contactParams.modifiedbyList = new Vector<String>();
				contactParams.createdbyList = new Vector<String>();
				// For field number 22 the search string is read as one or two dates and not
				// matched as text.
				if (contactParams.fieldNum == 22)
				{
					String numeric1 = "";
					String numeric2 = "";
					if (contactParams.compareIndex == 5)
					{
						//a range is given as "first..second"
						String string[] = contactParams.searchString.split("\\.\\.");
						numeric1 = string[0];
						numeric2 = string[1];
					}
					else
					{
						numeric1 = contactParams.searchString;
					}
					if (contactParams.fieldNum == 22)
					{
						//the values are formatted w.r.t. the user's time zone
						SimpleDateFormat clientDateFormat =
							new SimpleDateFormat("MM/dd/yyyy");
						// The dates are parsed in the session's time zone, so a typed day starts
						// at the client's midnight, not the server's.
						Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
						clientDateFormat.setCalendar(clientCal);
						contactParams.searchDate = clientDateFormat.parse(numeric1);
						// searchDate2 is set only when a range supplied a non-empty second part.
						if (numeric2.length() > 0)
							contactParams.searchDate2 = clientDateFormat.parse(numeric2);
					}
				}

				String categoryID = data.getValue("category");
				int cID = Integer.parseInt(categoryID);

				contactParams.categoryID = cID;

				FindResult result =
					OTPServer.GetServer().GetDBAccess().
					FindContacts(sessionUser.GetName(), //user making request
								 contactParams, true);

				try
				{
					//lets create the xml to send back
					DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder myBuilder = myFactory.newDocumentBuilder( );
					Document responseXML = myBuilder.newDocument( );
					Element root = responseXML.createElement("foundlist");
					// "toomany" reports that the database hit its result cap, and "max" gives that
					// cap so the client can explain the cut-off.
					root.setAttribute("toomany",Boolean.toString(result.m_bLimitExceeded));
					root.setAttribute("max",Integer.toString(OTPServer.GetServer().GetMaxContactFindResults()));
					responseXML.appendChild(root);

					//Lets sort the list before creating the xml
					Object[] elementArray = result.m_foundList.toArray();
					java.util.Arrays.sort(elementArray);
					result.m_foundList.removeAllElements();
					result.m_foundList.addAll((Collection)Arrays.asList(elementArray));

					//Lets go by the entire list
					Enumeration e = result.m_foundList.elements();
					while (e.hasMoreElements())
					{
						IDNameElement contactInfo = (IDNameElement)e.nextElement();
						OTPContact contact = OTPServer.GetServer().GetContact(contactInfo.m_id);
						// A listed ID that no longer loads as a contact is skipped without any
						// element being written.
						if (contact != null)
						{
							Element contactE = responseXML.createElement("contact");
							contact.GetContactContents(contactE, true, false, null);

							String sMayView = "yes";
							// Public contacts are always viewable; for private ones the sharing
							// slip from the creator to the requester decides "yes" or "no".
							if (contact.IsPrivate())
							{
								OTPPermissionSlip myslip =
									OTPServer.GetServer().GetSharing(contact.GetCreatedBy().GetName(), sessionUser.GetName());
								sMayView = myslip.CanViewPrivateContacts() ? "yes" : "no";
							}

							contactE.setAttribute("mayview",sMayView);
							root.appendChild(contactE);
						}
					}

					//lets process the xml
					Properties	props	= OutputPropertiesFactory.getDefaultMethodProperties( "xml" );
					Serializer	ser = SerializerFactory.getSerializer(props);

					//Tell the serializer to put it right into the return stream
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					ser.setOutputStream(outStream);
					DOMSerializer dser = ser.asDOMSerializer();
					dser.serialize(responseXML);
					// The serializer's bytes are decoded as ISO-8859-1 before being appended to
					// the page.
					String response = outStream.toString("iso-8859-1");
					g.append(response);
				}
				catch(IOException e)
				{
					g.append("Error, io exception during xml creation");
				}
				catch (ParserConfigurationException pce)
				{
					g.append("Error, cannot configure document parser - " + pce.toString());
				}

				reply.setStream(g);
			}
			else
			{
				//Session expired
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);

				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
				reply.setStream(g);
			}

		
			reply.setNoCache();
			return reply; 
		}
		catch(Exception e)
		{
			// Any failure, including a bad session string or a failed date parse, becomes a 500
			// page whose message is HTML-escaped.
			Reply reply = createDefaultReply(request,500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append(escapeHtml(e.toString()));
			reply.setStream(g);
			reply.setNoCache();
			return reply; 
		}
	}

	/**
	 * This implements the GET method. 
	 */ 
	public Reply get(Request request) throws ProtocolException {
		// A GET runs no search and only returns the bare page with no message text appended.
		Reply reply = createDefaultReply(request,200);
		reply.setStream(generateReply(null));
		reply.setNoCache(); 
		return reply;
	}

}
