/*
 * Deletes a contact for a web client session. The handle method decodes the session from the
 * posted form, keeps it alive, and loads the contact. It checks the sharing permissions that the
 * contact's creator gives the session user, then takes a lock, and only then deletes the contact
 * and signals that contacts and events have changed. Each refusal sets a status and reason on the
 * reply. Any exception becomes a 500 page carrying the exception text.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.LockResult;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSession;
import com.dalbetec.otserver.webclient.session.SessionID;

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

public class OTPClientDeleteContact extends PostableFrame {

	protected static int ATTR_NAME = -1;

	static {
		Class c = null;
		Attribute a = null;
		try {
			// Registers a "name" string attribute for this class with the Jigsaw registry and
			// keeps the returned index in ATTR_NAME. If the class cannot be loaded, the whole
			// process exits.
			c = Class.forName("com.dalbetec.otserver.resources.OTPClientDeleteContact");
		} catch(Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		a = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}

	/**
	 * Builds a page titled "Contact Record" around msg. The get method passes null, so GET
	 * requests receive a page with an empty body.
	 */
	protected HtmlGenerator generateReply(String msg) {
		HtmlGenerator g = new HtmlGenerator("Contact Record");
		g.emitBODYTag(false);
		g.append(msg);
		return g;
	}

	public Reply handle(Request request, URLDecoder data) {
		try {
			Reply    reply = createDefaultReply(request, 200);

			String   encodedID = data.getValue("session");
			String   contactID = data.getValue("id");
			// The form carries the session ID in encoded form, and the decoded value is the key
			// into the web client manager. A null session leads to the session-expired page.
			String   ID = SessionID.Decode(encodedID);
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

			if (curSession != null)
			{
				// Refreshes the session's activity before any lookup, so the refresh happens even
				// when the deletion is later refused.
				curSession.KeepActive();
				OTPHtmlGenerator g = new OTPHtmlGenerator("Delete Contact", MimeType.TEXT_XML);
	
				g.emitBODYTag(false);
				OTPContact contact = OTPServer.GetServer().GetContact(contactID);
				if (contact != null)
				{
					OTPUser contactOwner = contact.GetCreatedBy();
					// Permission is looked up from the contact's creator toward the session user,
					// named with an empty second OTPName part. Ownership of the contact is not
					// checked separately, so everything rests on this permission slip.
					OTPPermissionSlip privs = OTPServer.GetServer().GetSharing(contactOwner.GetName(), new OTPName(curSession.GetUsername(),""));
					if (privs.CanDeleteContacts())
					{
						// Requests the contact lock for this session's UID and IP address. Return
						// codes up to 2 count as success; any higher code is reported as a 405
						// saying another user holds the lock.
						LockResult lockResult = OTPServer.GetServer().ContactLockUnlock(contactID, true, curSession.GetUID(), curSession.GetIPAddress());
						if (lockResult.m_nRetCode <= 2)
						{
							OTPServer.GetServer().DeleteContact(contact);
							OTPServer.GetServer().ContactsChanged();
							OTPServer.GetServer().EventsChanged();
						}
						else
						{
							reply.setStatus(405);
							reply.setReason("Unable to delete contact, it is already locked by another user for editing.");
						}
					}
					else
					{
						reply.setStatus(405);
						reply.setReason(contactOwner.GetUserName() + " has not given you permission to delete contacts.");
					}
				}
				else
				{
					reply.setStatus(404);
					reply.setReason("Contact does not exist on server");
				}
				// The body is attached on the success, 404 and 405 paths alike, so error statuses
				// still carry the generated XML body.
				reply.setStream(g);
			}
			else
			{
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
				reply.setStream(g);
			}
			reply.setNoCache();
			return reply;
		}
		catch (Exception e) {
			Reply reply = createDefaultReply(request, 500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append(e.toString());
			reply.setStream(g);
			reply.setNoCache();
			return reply;
		}
	}

	public Reply get(Request request) throws ProtocolException {
		Reply reply = createDefaultReply(request, 200);
		reply.setStream(generateReply(null));
		reply.setNoCache();
		return reply;
	}
}
