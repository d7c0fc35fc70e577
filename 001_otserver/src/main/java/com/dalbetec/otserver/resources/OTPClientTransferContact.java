/*
 * Builds a dialog for moving contacts to another user and carries out the transfer when the dialog
 * is posted. A GET reads session and contactid, stores them on the frame under its lock, and
 * builds a DOM with TransferContactDialogDisplayGenerator. XSLTHandler then turns that DOM into
 * HTML using transfercontactdialog.xsl. The POST path reads the target user, a scope and a contact
 * id. It moves either that one contact or every entry in the session's contact list. A contact is
 * skipped when the target already owns it or when its owner's permission slip for the session user
 * denies transfers. The outcome picks the success or the fail template.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.IDNameElement;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.client.utils.ContactListHandler;
import com.dalbetec.otserver.web.client.xmlgen.TransferContactDialogDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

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

public class OTPClientTransferContact extends PostableFrame
{
    /**
     * Index that AttributeRegistry returns for the "name" attribute; it is -1 until class load
     * finishes.
     */
    protected static int ATTR_NAME = -1;

    /**
     * Registers the editable "name" attribute at class load. If the class cannot be found by name,
     * the JVM exits with status 1.
     */
    static
    {
        Class<?> c = null;
        Attribute a = null;
        try {
            c = Class.forName("com.dalbetec.otserver.resources.OTPClientTransferContact");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        a = new StringAttribute("name",null,Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * Session for the dialog being built; get writes it, inside the same lock as m_contactid,
     * immediately before generateForm reads both.
     */
    protected ClientSession m_session = null;
    /**
     * Contact id from the latest GET, passed to the dialog generator. It is an empty string until
     * the first GET.
     */
    protected String m_contactid = "";

    /**
     * Fills a fresh, empty DOM from the session and contact id, then applies the XSL file from the
     * server root. IOException and ParserConfigurationException become error text in the page.
     * Other exceptions propagate to get's generic catch and become a 500.
     */
    protected final HtmlGenerator generateForm()
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Transfer Contact");
        g.emitBODYTag(false);
        try
        {
            File xslFile = new File(getServer().getRootDirectory(),"WWW/otweb/"+"transfercontactdialog.xsl");
            TransferContactDialogDisplayGenerator transferDialogGen = new TransferContactDialogDisplayGenerator(m_session,m_contactid);
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            transferDialogGen.CreateXML(responseXML);
            XSLTHandler myHandler = new XSLTHandler();
            String response = myHandler.Transform(responseXML, xslFile);
            g.append(response);
        }
        catch(IOException e)
        {
            g.append("Error, transfer contact dialog xsl file not found");
        }
        catch (ParserConfigurationException pce)
        {
            g.append("Error, cannot configure document parser - "+pce.toString());
        }
        return g;
    }

    /**
     * Wraps a plain message in a page titled "Transfer Contact", with the body tag emitted before
     * the text.
     */
    protected HtmlGenerator generateReply(String msg)
    {
        HtmlGenerator g = new HtmlGenerator("Transfer Contact");
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    public OTPClientTransferContact()
    {
    }

    /**
     * Expects the query parameters session and contactid. Decoding and read errors are rethrown as
     * 400 replies; anything else becomes a 500 page.
     */
    public Reply get(Request request) throws ProtocolException
    {
        try
        {
            Reply reply = createDefaultReply(request, 200);
            String query = request.getQueryString();
            InputStream in = new ByteArrayInputStream(query.getBytes());
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();
            String encodedID = data.getValue("session");
            String contactid = data.getValue("contactid");
            String ID = SessionID.Decode(encodedID);
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if (curSession != null)
            {
                curSession.KeepActive();
                // Both fields are written and consumed inside one lock, so a concurrent GET on
                // this shared instance cannot mix one request's session with another's contact id.
                synchronized (this)
                {
                    m_session = curSession;
                    m_contactid = contactid;
                    reply.setStream(generateForm());
                }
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
        catch (URLDecoderException e)
        {
            // The 400 reply is thrown inside an HTTPException, so the frame sends it instead of
            // returning a page.
            Reply error = request.makeReply(400);
            error.setContent("Invalid request:unable to decode form data.");
            throw new HTTPException(error);
        }
        catch (IOException e)
        {
            Reply error = request.makeReply(400);
            error.setContent("Invalid request: unable to read form data.");
            throw new HTTPException(error);
        }
        catch (Exception e)
        {
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append(e.toString());
            reply.setStream(g);
            reply.setNoCache();
            return reply;
        }
    }

    /**
     * Posted form fields: sessionid, available (target user name), applyto (scope) and contactid.
     * Only IOException is caught here; any runtime exception leaves the method. The reply starts
     * at 200 and keeps that status on every path below.
     */
    public Reply handle(Request request, URLDecoder data)
    {
        Reply reply = createDefaultReply(request, 200);
        try
        {
            // The field is "sessionid", unlike the "session" parameter that get reads, so the
            // dialog form must post the token under this name.
            String sessionID = data.getValue("sessionid");
            String ID = SessionID.Decode(sessionID);
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if (curSession != null)
            {
                OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());
                String newOwner = data.getValue("available");
                OTPUser owner = OTPServer.GetServer().GetUser(newOwner);
                String transferWhat = data.getValue("applyto");
                String contactid = data.getValue("contactid");
                boolean bRet = false;
                // Any applyto value other than "currentrecord" transfers the whole session list. A
                // missing applyto makes equals throw, which is not caught here.
                if(!transferWhat.equals("currentrecord"))
                {
                    // Bulk scope: each list element is cast to IDNameElement, and its m_id is used
                    // to fetch the contact from the server.
                    ContactListHandler listHandler = curSession.GetContactListHandler();
                    Collection<Object> contactList = listHandler.getList();
                    Iterator<Object> li = contactList.iterator();
                    while (li.hasNext())
                    {
                        IDNameElement contactInfo = (IDNameElement) li.next();
                        OTPContact contact = OTPServer.GetServer().GetContact(contactInfo.m_id);
                        if(contact != null)
                        {
                            // Contacts the target already owns are skipped. For the rest, the
                            // current owner's permission slip toward the session user must allow
                            // CanTransferMyContacts.
                            if(!contact.GetOwnedBy().SameUser(owner))
                            {
                                OTPPermissionSlip contactOwnerSlip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(contact.GetOwnedBy().GetName(),sessionUser.GetName());
                                if(contactOwnerSlip.CanTransferMyContacts())
                                {
                                    // bRet is OR-accumulated, so it is true once any transfer
                                    // returns true. Example: results false, true, false give true,
                                    // and the success page is shown although two contacts did not
                                    // move.
                                    bRet |= OTPServer.GetServer().GetDBAccess().TransferContact(sessionUser,owner,contact,curSession.GetUID(),curSession.GetIPAddress());
                                }
                            }
                        }
                        else
                        {
                            // A contact id that no longer resolves is only logged at level 2.
                            // OR-ing false leaves bRet unchanged, so the loop goes on.
                            OTPUtils.Log("Transfer contact "+contactInfo.m_id+" failed. Contact does not exist on server.",2);
                            bRet |= false;
                        }
                    }
                    // ContactsChanged is called once after the loop, and only if at least one
                    // transfer succeeded.
                    if(bRet)
                    {
                        OTPServer.GetServer().ContactsChanged();
                    }
                }
                else
                {
                    // Single-record scope uses the contactid field from the posted form.
                    OTPContact contact = OTPServer.GetServer().GetContact(contactid);
                    if(contact != null)
                    {
                        if(!contact.GetOwnedBy().SameUser(owner))
                        {
                            OTPPermissionSlip contactOwnerSlip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(contact.GetOwnedBy().GetName(),sessionUser.GetName());
                            if(contactOwnerSlip.CanTransferMyContacts())
                            {
                                // Plain assignment here: bRet reflects exactly this one transfer,
                                // and ContactsChanged follows only on success.
                                bRet = OTPServer.GetServer().GetDBAccess().TransferContact(sessionUser,owner,contact,curSession.GetUID(),curSession.GetIPAddress());
                                if(bRet)
                                {
                                    OTPServer.GetServer().ContactsChanged();
                                }
                            }
                        }
                    }
                    else
                    {
                        OTPUtils.Log("Transfer contact "+contactid+" failed. Contact does not exist on server.",2);
                        bRet = false;
                    }
                }
                // bRet is false for an unknown contact, a contact the target already owns, a
                // denied permission slip, or a transfer that returned false. All of these show the
                // same fail template.
                if(bRet == true)
                {
                    OTPHtmlGenerator g = new OTPHtmlGenerator("Contacts Transferred");
                    File inf = new File(getServer().getRootDirectory(),"WWW/otweb/transfercontactsuccess.html");
                    String template = OTPUtils.StringFromFile(inf);
                    g.append(template);
                    reply.setStream(g);
                }
                else
                {
                    OTPHtmlGenerator g = new OTPHtmlGenerator("Contacts Not Transferred");
                    File inf = new File(getServer().getRootDirectory(),"WWW/otweb/transfercontactfail.html");
                    String template = OTPUtils.StringFromFile(inf);
                    g.append(template);
                    reply.setStream(g);
                }
            }
            else
            {
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);
            }
        }
        catch(IOException e)
        {
            // Reached when either result template cannot be read. The status stays 200 because the
            // reply was created before the try.
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append("Error, transfer contact success file not found");
            reply.setStream(g);
        }
        // Runs for every path that completed the try or the IOException catch.
        reply.setNoCache();
        return reply;
    }
}
