/*
 * Deletes one contact for a logged-in web client session when a form is posted. handle decodes the
 * session field and finds the live ClientSession, then loads the contact named by the id field. It
 * checks the sharing permission slip that the contact's owner holds for the session user. If
 * delete rights are present, it takes the contact's edit lock before deleting the contact and
 * flagging contacts and events as changed. Outcomes are reported through the reply's status and
 * reason, and any exception becomes a 500 page. A GET performs no delete.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.utils.LockResult;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;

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

public class OTPClientDeleteContact extends PostableFrame
{
    /**
     * Index that AttributeRegistry returns for the editable "name" string attribute; it stays -1
     * until the static block below has run.
     */
    protected static  int ATTR_NAME = -1;

    static
    {
        Class   c = null;
        Attribute   a = null;
        try
        {
            // Loads this class by name so the attribute can be registered against it; if loading
            // fails, the trace is printed and the process exits, so registration never runs with a
            // null class.
            c = Class.forName("com.dalbetec.otserver.resources.OTPClientDeleteContact");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        a = new StringAttribute("name", null, Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * Builds a page titled "Contact Record" with the given message appended after the body tag;
     * get passes null.
     */
    protected HtmlGenerator generateReply(String msg)
    {
        HtmlGenerator       g = new HtmlGenerator("Contact Record");
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    public Reply handle(Request request, URLDecoder data)
    {
        try
        {
            Reply reply = createDefaultReply(request, Reply.OK);
            String  encodedID = data.getValue("session");
            String  contactID = data.getValue("id");
            // The session id arrives encoded in the form field and must be decoded before the web
            // client manager can find the session.
            String  ID = SessionID.Decode(encodedID);

            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if (null != curSession)
            {
                // Marks the session as active so this request counts as activity for it.
                curSession.KeepActive();

                // On every path with a valid session, the body is this empty XML-typed page; the
                // real outcome travels in the status and reason set below.
                OTPHtmlGenerator g = new OTPHtmlGenerator("Delete Contact", MimeType.TEXT_XML);
                g.emitBODYTag(false);
                OTPContact contact = OTPServer.GetServer().GetContact(contactID);
                if (null != contact)
                {
                    OTPUser   contactOwner = contact.GetOwnedBy();
                    // Rights come from the slip that the contact's owner grants the session user;
                    // without delete rights, nothing is locked or changed.
                    OTPPermissionSlip   privs = OTPServer.GetServer().GetSharing(contactOwner.GetName(), new OTPName(curSession.GetUsername(), ""));
                    if (privs.CanDeleteContacts())
                    {
                        // Requests the lock (true) on this contact, tagged with the session's UID
                        // and IP address, so a contact held open for editing elsewhere is refused.
                        LockResult lockResult = OTPServer.GetServer().ContactLockUnlock(contactID, true, curSession.GetUID(), curSession.GetIPAddress());
                        // return codes up to 2 mean this session may go ahead with the delete
                        if (lockResult.m_nRetCode <= 2)
                        {
                            OTPServer.GetServer().DeleteContact(contact);
                            // Both the contacts and the events change flags are raised after a
                            // successful delete.
                            OTPServer.GetServer().ContactsChanged();
                            OTPServer.GetServer().EventsChanged();
                        }
                        else
                        {
                            reply.setStatus(Reply.NOT_ALLOWED);
                            reply.setReason("Unable to delete contact, it is already locked by another user for editing.");
                        }
                    }
                    else
                    {
                        reply.setStatus(Reply.NOT_ALLOWED);
                        reply.setReason(contactOwner.GetUserName() + " has not given you permission to delete contacts.");
                    }
                }
                else
                {
                    // An unknown contact id gives a 404 with this reason, and no permission check
                    // or lock is attempted.
                    reply.setStatus(Reply.NOT_FOUND);
                    reply.setReason("Contact does not exist on server");
                }
                reply.setStream(g);
           }
            else
            {

                HtmlGenerator   g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                // An unknown or expired session gets the server's session-expired page in an
                // error-titled HTML reply, with status left at OK.
                String  response = OTPUtils.GetWebClientSessionExpiredPage(this.getServer());
                g.append(response);
                reply.setStream(g);
            }
            // Every normal reply is marked no-cache, because it reflects current server state.
            reply.setNoCache();
            return reply;
        }
        catch(Exception e)
        {
            // Any exception on the path above ends here as a 500 page whose text is the
            // exception's string form, HTML-encoded before it is appended.
            Reply       reply = createDefaultReply(request, 500);
            HtmlGenerator   g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append(OTPUtils.EncodeForHTML(e.toString()));
            reply.setStream(g);
            reply.setNoCache();
            return reply;
        }
    }

    //
    // handle GET request
    //

    public Reply get(Request request)
    throws ProtocolException
    {
        // GET performs no delete; it returns the empty Contact Record page with no message.
        Reply   reply = createDefaultReply(request, Reply.OK);
        reply.setStream(generateReply(null));
        reply.setNoCache();
        return  reply;
    }

}
