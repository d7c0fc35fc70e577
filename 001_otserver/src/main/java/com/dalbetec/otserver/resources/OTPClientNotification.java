/*
 * Serves the web client's notification dialog: a GET shows one notification addressed to the
 * session's user, or the next pending one, and a form submission to handle sends a reply or a new
 * message and can mark a notification as read. Both entry points find the client session from an
 * encoded session id and store it and the current message in fields that generateForm reads. Each
 * then picks between the XSL-rendered dialog and a static HTML template. Recipient lists mark an
 * internal recipient as "(name)" while unread and "[name]" once read, with names passed through
 * EncodeForNotification.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.client.xmlgen.NotificationDialogDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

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

public class OTPClientNotification extends PostableFrame
{
/**
 * Registry index of the editable "name" attribute; it stays -1 until the static block below
 * registers it.
 */
protected static int ATTR_NAME		= -1;
static
{
Class cls = null;
Attribute attr = null;
// If this class cannot be found by name, the static initializer prints the error and exits the
// JVM.
try {cls = Class.forName("com.dalbetec.otserver.resources.OTPClientNotification");}
catch (Exception ex) {ex.printStackTrace(); System.exit (1);}
attr = new StringAttribute ("name", null, Attribute.EDITABLE);
ATTR_NAME		= AttributeRegistry.registerAttribute(cls, attr);
}

/**
 * Session of the request being served, set by get and handle and read by generateForm; both
 * handlers are synchronized, so a concurrent request on this resource cannot replace it
 * mid-render.
 */
protected ClientSession
	m_session	= null;
	
/**
 * Notification being shown; generateForm is only called after this has been set to a non-null
 * message.
 */
protected OTPUserMessage
	m_message	= null;

/**
 * Builds an empty DOM, lets NotificationDialogDisplayGenerator fill it for the session and message
 * in "recv" mode, then transforms it with WWW/otweb/notification.xsl under the server root. A
 * missing XSL file or parser setup failure yields an error line in the page instead of an
 * exception.
 */
protected final HtmlGenerator generateForm() {
OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");
	g.emitBODYTag(false);
	
	try
    {
		File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/notification.xsl");
	
		NotificationDialogDisplayGenerator notifyDialogGen = new NotificationDialogDisplayGenerator(m_session, m_message, "recv", false);
		
		DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder myBuilder    = myFactory.newDocumentBuilder();
		Document responseXML     = myBuilder.newDocument();
		notifyDialogGen.CreateXML(responseXML);
		
		XSLTHandler myHandler = new XSLTHandler();
		String response = myHandler.Transform(responseXML,xslFile);
		g.append(response);
		}
	catch (IOException e)
		{
		g.append("Error, notification xsl file not found");
		}
	catch (ParserConfigurationException pce)
    	{
    	g.append("Error, cannot configure document parser - " + pce.toString());
    	}
	
	return g;
}

/**
 * Loads editeventsuccess.html and replaces its |[contactschgd]| token with "true" or "false", so
 * the page can tell whether contacts were changed.
 */
protected HtmlGenerator generateReply(boolean bContacts) {
OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");
	g.emitBODYTag(false);
	try
		{
		File file = new File(getServer().getRootDirectory(), "WWW/otweb/editeventsuccess.html");
		String template = OTPUtils.StringFromFile(file);
		template = OTPUtils.ReplaceToken(template, "|[contactschgd]|", Boolean.toString(bContacts));
		g.append(template);
		}
	catch (IOException e)
		{
		g.append("Error, editeventsuccess.html file not found");
		}
	
	return g;
}

/**
 * Shows notificationdone.html, used once a read notification has been cleared and no further
 * notification is pending.
 */
protected HtmlGenerator generateReply() {
OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");
	g.emitBODYTag(false);
	try
		{
		File file = new File(getServer().getRootDirectory(), "WWW/otweb/notificationdone.html");
		String template = OTPUtils.StringFromFile(file);
		g.append(template);
		}
	catch (IOException e)
		{
		g.append("Error, editeventsuccess.html file not found");
		}
	
	return g;
}

/**
 * "&" is replaced first so the entities added afterwards are not escaped again; "<a>" becomes
 * "&lt;a&gt;", whereas doing "&" last would turn it into "&amp;lt;a&amp;gt;".
 */
private static String escapeHtml(String s) {
	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
}

/**
 * Reads the "session" and "messageid" query parameters; a missing or non-numeric messageid makes
 * parseInt throw, which ends in the 500 branch below.
 */
public synchronized Reply get(Request request) throws ProtocolException {
try {
	Reply reply = createDefaultReply(request, 200);
	String query = request.getQueryString();
	InputStream input = new ByteArrayInputStream(query.getBytes());
	URLDecoder data = new URLDecoder(input, getOverrideFlag());
	data.parse();
	
	String encodedID = data.getValue("session");
	String msgid = data.getValue("messageid");
	int id = Integer.parseInt(msgid);
	String ID = SessionID.Decode(encodedID);
	m_session = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
	if (m_session != null)
        {
		// Refreshes the session's activity so viewing a notification keeps the login alive.
		m_session.KeepActive();
		m_message = OTPServer.GetServer().GetDBAccess().GetUserMessageByUniqueID(id);
		String encodedUser = OTPUtils.EncodeForNotification(m_session.GetUsername());
		// A message whose recipients contain neither "(user)" nor "[user]" for this user is
		// treated as not found, so only messages addressed to the user, read or unread, are
		// displayed by id.
		if ((m_message != null) && (m_message.GetRecipients().indexOf("(" + encodedUser + ")") < 0)
			&& (m_message.GetRecipients().indexOf("[" + encodedUser + "]") < 0))
			m_message = null;
		if (m_message != null)
			{
			reply.setStream(generateForm());
			}
		else
			{
			// Falls back to the user's next pending notification; if there is none, the success
			// page is shown with contactschgd set to false.
			m_message = OTPServer.GetServer().GetDBAccess().GetNextNotification(m_session.GetUsername());
			if (m_message != null)
				reply.setStream(generateForm());
			else
				reply.setStream(generateReply(false));
			}
		}
	else
		{
        // No session matches the decoded id, so the session-expired page is returned with status
        // 200.
        HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
        g.emitBODYTag(false);
        String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
        g.append(response);
        reply.setStream(g);
        }
	
	// The page depends on session and database state, so it must not be cached.
	reply.setNoCache();
	return reply;
	} 
catch (URLDecoderException e)
    {
	// Query decoding and reading failures become 400 replies thrown as HTTPException rather than
	// returned.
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
        // Any other failure returns a 500 page showing the HTML-escaped exception text.
        Reply reply = createDefaultReply(request, 500);   
        HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
        g.emitBODYTag(false);
        g.append(escapeHtml(e.toString()));
        reply.setStream(g);
        reply.setNoCache();
        return reply;
    }
}

/**
 * Handles the dialog's form: the session comes from the hidden "sessionid" field, and "edits"
 * decides whether a message is created while "action" decides whether a read notification is
 * cleared.
 */
public synchronized Reply handle(Request request, URLDecoder data) {
Reply reply = createDefaultReply(request, 200);

try
    {
    // Get the active session from the id passed in from hidden form data
    String sessionID = data.getValue("sessionid");
    String ID = SessionID.Decode(sessionID);
    ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
    if (curSession != null)
        {
		m_session = curSession;
		OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());
		
        String action = data.getValue("action");
        String contacts = data.getValue("contactschgd");
        // Boolean.valueOf yields true only for "true" in any case; a missing or other value counts
        // as false.
        boolean bContacts = Boolean.valueOf(contacts).booleanValue();
        String edits = data.getValue("edits");
        boolean bEdits = Boolean.valueOf(edits).booleanValue();
        
        // If options were changed, create the notification message
        if (bEdits)
			{
            String message = data.getValue("message");
            // Newlines are stripped from the message text before it is stored.
            message = OTPUtils.ReplaceToken(message, "\n", "");
            OTPUserMessage newMessage = new OTPUserMessage();
            newMessage.SetMessage(message);
            newMessage.SetSender(sessionUser.GetUserName());
            newMessage.UseEmail(sessionUser.GetUserPrefs().NotifyViaEmail());
            
            // If this is a reply to a notification
            if (action.equals("recv"))
				{
				// Reply mode: the subject gets a "Re: " prefix and the only recipient is the
				// original sender.
				newMessage.SetSubject("Re: " + data.getValue("subject"));
				String senderPath = data.getValue("sender");
				if (newMessage.UseEmail())
					{
					// When the user prefers email, the sender's mail address is used if known;
					// otherwise the reply falls back to an internal "(sender)" entry with email
					// switched off.
					OTPUser user = OTPServer.GetServer().GetUser(senderPath);
					// If we got the user and they have a valid email address,
					// use it:
					if ((user != null) && (user.GetMailAddress().length() > 0))
						{
						senderPath = user.GetMailAddress();
						}
					// Otherwise, send it an internal message
					else
						{
						newMessage.UseEmail(false);
						senderPath = "(" + OTPUtils.EncodeForNotification(senderPath) + ")";
						}
					}
				else
					{
					senderPath = "(" + OTPUtils.EncodeForNotification(senderPath) + ")";
					}
					
				newMessage.SetRecipients(senderPath);
				newMessage.CommitToDB();
				OTPServer.GetServer().NotificationsChanged();
				OTPUtils.Log(new StringBuilder(newMessage.UseEmail() ? "E-Mail" : "Internal").append(" message created for: ").append(newMessage.GetRecipients()).
					append(" from: ").append(newMessage.GetSender()).toString(), 0);
				}
			// Otherwise we should get the various fields from the user
            else
				{
				newMessage.SetSubject(data.getValue("subject"));
				
				// Collect the email addresses from the email recipients
				// and the cc fields, then sort the plain recipients into
				// those reachable by email and those that get an
				// internal message
				StringBuffer emailRecipients = new StringBuffer();
				// Typed email addresses and the cc field are joined with ", "; addresses found for
				// named recipients are appended later with a bare comma.
				String emailRecips = data.getValue("emailrecipients");
				if (emailRecips.length() > 0)
					emailRecipients.append(emailRecips);
				String ccRecips = data.getValue("cc");
				if (ccRecips.length() > 0)
					{
					if (emailRecipients.length() > 0)
						emailRecipients.append(", ");

					emailRecipients.append(ccRecips);
					}
				
				// Get the list of recipients from the recipients field
				String recips = data.getValue("recipients");
				StringBuffer recipients = new StringBuffer();
				if (recips.length() > 0)
					{
					// The list is split on ", " exactly; "alice, bob" gives two entries, while
					// "alice,bob" stays one.
					String [] reciplist = recips.split(", ");
					for (int i = 0; i < reciplist.length; i++)
						{	
						// If email is enabled
						if (newMessage.UseEmail())
							{
							// Decode the entry so it can be matched to a user
							String username = OTPUtils.DecodeForNotification(reciplist[i]);
							OTPUser user = OTPServer.GetServer().GetUser(username);
							
							// If we got the user and they have a valid email address,
							// use it:
							if ((user != null) && (user.GetMailAddress().length() > 0))
								{
								if (emailRecipients.length() > 0)
									emailRecipients.append(',');
									
								emailRecipients.append(user.GetMailAddress());
								}
							// Otherwise, send it an internal message
							else
								{
								// Internal recipients are written as "(name)", comma-separated;
								// for example "alice" and "bob" give "(alice),(bob)".
								if(recipients.length()>0)
									recipients.append(",");
									
								recipients.append('(');
								recipients.append(reciplist[i]);
								recipients.append(')');
								}
							}
						else
							{
							if(recipients.length()>0)
								recipients.append(",");
								
							recipients.append('(');
							recipients.append(reciplist[i]);
							recipients.append(')');
							}
						}
					}
					
				// If we have emails to send:
				if (emailRecipients.length() > 0)
					{
					// If we also have to send internal messages, then
					// create them
					if (recipients.length() > 0)
						{
						// With both email and internal recipients, the internal list goes out as a
						// separate copied message, and newMessage keeps only the email list.
						OTPUserMessage internalMessage = new OTPUserMessage();
						internalMessage.CopyMessage(newMessage);
						internalMessage.SetRecipients(recipients.toString());
						internalMessage.CommitToDB();
						OTPUtils.Log(new StringBuilder("Internal message created for: ").append(internalMessage.GetRecipients()).
							append(" from: ").append(internalMessage.GetSender()).toString(), 0);
						}
					// set the new message recipient to the emails
					if (emailRecipients.length() > 0)
						{
						newMessage.SetRecipients(emailRecipients.toString());
						newMessage.UseEmail(true);
						OTPUtils.Log(new StringBuilder("E-Mail message created for: ").append(newMessage.GetRecipients()).
							append(" from: ").append(newMessage.GetSender()).toString(), 0);
						// NotificationsChanged is signalled after the email message is committed,
						// not after the internal copy alone.
						newMessage.CommitToDB();
						OTPServer.GetServer().NotificationsChanged();
						}
					}
				// Otherwise only the internal messages will be sent
				else
					{
					// No email recipients, so the whole message goes internally; an empty
					// recipients field still produces a committed message with an empty list.
					newMessage.SetRecipients(recipients.toString());
					newMessage.UseEmail(false);
					OTPUtils.Log(new StringBuilder("Internal message created for: ").append(newMessage.GetRecipients()).
						append(" from: ").append(newMessage.GetSender()).toString(), 0);
					newMessage.CommitToDB();
					OTPServer.GetServer().NotificationsChanged();
					}
				}
			}
			
		// If this is a response to a notification, need to get the notification
		// switched off for us
		if (action.equals("recv"))
            {
			// Clears this user's notification by rewriting "(user)" to "[user]" in its recipients;
			// with "(alice),(bob)" and user bob it becomes "(alice),[bob]", which
			// GetNextNotification then no longer returns for bob.
			String messageid = data.getValue("notificationid");
			int id = Integer.parseInt(messageid);
			
			String encodedUsername = OTPUtils.EncodeForNotification(m_session.GetUsername());
			
			// Mark our name in the message as done so that we
			// don't get the notification again
			String searchStr = new String("(" + encodedUsername + ")");            	
			m_message = OTPServer.GetServer().GetDBAccess().GetUserMessageByUniqueID(id);
			if (m_message != null)
				{
				String recipients = m_message.GetRecipients();
				recipients = OTPUtils.ReplaceToken(recipients, searchStr, new String("[" + encodedUsername + "]"));
				m_message.SetRecipients(recipients);
				m_message.CommitToDB();
 				}

			// Shows the next pending notification if any, otherwise the done page.
			m_message = OTPServer.GetServer().GetDBAccess().GetNextNotification(m_session.GetUsername());
			if (m_message != null)
				reply.setStream(generateForm());
			else
				reply.setStream(generateReply());
			}
		else
            {
            // Non-reply actions end on the success page, passing on whether contacts changed.
            reply.setStream(generateReply(bContacts));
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
catch (Exception e)
	{
	// Any failure replaces the reply with a 500 page showing the escaped exception text.
	reply = createDefaultReply(request, 500);
	HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	g.emitBODYTag(false);
	g.append(escapeHtml(e.toString()));
	reply.setStream(g);
	}
    
// Applied to every outcome, including the error and expired-session pages.
reply.setNoCache();
return reply;
}
}
