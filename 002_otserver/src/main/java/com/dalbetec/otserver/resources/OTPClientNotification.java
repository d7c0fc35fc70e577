/*
 * Serves a web page that shows a user's pending notification messages and takes replies or new
 * messages from that page. A GET request carries an encoded session and a message id. If the
 * session exists, the message is shown when the session user is among its recipients; otherwise
 * the user's next notification is shown, or a completion page. A posted form goes to handle, which
 * may build and store new messages and then shows the next notification or a result page. get and
 * handle put the session and message in instance fields that the page builders read, and both are
 * synchronized on the instance, so two requests cannot mix those fields.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.XSLTHandler;
import com.dalbetec.otserver.webclient.session.ClientSession;
import com.dalbetec.otserver.webclient.session.SessionID;
import com.dalbetec.otserver.webclient.xmlgen.NotificationDialogDisplayGenerator;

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
	//======================================================================
	//## Attribute Registry Section
	//##

	/** Index of the registered name attribute. */
	static protected int ATTR_NAME = -1;
	static {
	    // The class is looked up by name so its attribute can be registered, and a failed lookup
	    // ends the whole process with exit code 1.
	    String clname = "com.dalbetec.otserver.resources.OTPClientNotification";
	    Class clazz = null;
	    Attribute attribute = null;
	    try {
	    	clazz = Class.forName(clname);
	    } catch(Exception ex) {
	    	ex.printStackTrace();
	    	System.exit(1);
	    }
	    attribute = new StringAttribute("name", 
					    (String)null, 
					    Attribute.EDITABLE);
	    // ATTR_NAME keeps the index the registry returns for the editable "name" string attribute,
	    // which has no default value.
	    ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
	}

	/**
	 * Both fields are set by get or handle before a page builder runs, and generateForm reads them
	 * to build the dialog.
	 */
	protected ClientSession m_session = null;
	protected OTPUserMessage m_message = null;

	/**
	 * Fills an empty XML document from the session and message in "recv" mode, transforms it with
	 * notification.xsl under the server root, and appends the result to the page. Read and parser
	 * failures are appended as text rather than thrown, so the caller always gets a page.
	 */
	protected final HtmlGenerator generateForm()
   	 {
		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");

		g.emitBODYTag(false);
		try
		{
			File xslFile = new File(this.getServer().getRootDirectory(), "WWW/otweb/notification.xsl");
				
			NotificationDialogDisplayGenerator notifyDialogGen = new NotificationDialogDisplayGenerator(m_session, m_message, "recv", false);

			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			Document responseXML = myBuilder.newDocument();

			notifyDialogGen.CreateXML(responseXML);
			
			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(responseXML, xslFile);
			g.append(response);
		}
		catch(IOException e)
		{
			g.append("Error, notification xsl file not found");
		}
		catch(ParserConfigurationException pce)
		{
			g.append("Error, cannot configure document parser - " + pce.toString());
		}
	
		return g;
	}

	/**
	 * Loads editeventsuccess.html and puts "true" or "false" in place of the |[contactschgd]|
	 * token, so the page can tell whether contacts changed. get calls this with false when no
	 * message is left to show.
	 */
	protected HtmlGenerator generateReply(boolean bContacts)
   	
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");

		g.emitBODYTag(false);
		try
		{
			File file = new File(this.getServer().getRootDirectory(), "WWW/otweb/editeventsuccess.html");
			String template = OTPUtils.StringFromFile(file);
			template = OTPUtils.ReplaceToken(template, "|[contactschgd]|", Boolean.toString(bContacts));
			g.append(template);
		}
		catch(IOException e)
		{
			g.append("Error, editeventsuccess.html file not found");
		}

		return g;

	}
	
	/**
	 * Used after a "recv" action when no further notification is waiting; the template is appended
	 * unchanged.
	 */
	protected HtmlGenerator generateReply()
   	{
		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");

		g.emitBODYTag(false);
		try
		{
			File file = new File(this.getServer().getRootDirectory(), "WWW/otweb/notificationdone.html");
			String template = OTPUtils.StringFromFile(file);
			g.append(template);
		}
		catch(IOException e)
		{
			g.append("Error, editeventsuccess.html file not found");
		}

		return g;
		
	}
	
	/**
	 * Ampersands are replaced first so the entities made by the later replacements are not escaped
	 * again; for example "<a&b>" becomes "&lt;a&amp;b&gt;".
	 */
	private static String escapeHtml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
    	public synchronized Reply get(Request request) throws ProtocolException
   	{
		try
		{
			// Create appropriate reply
		    Reply reply = createDefaultReply(request, 200);
		
		    // A request without a query string fails in getBytes, and the last catch turns that
		    // into a 500 page.
		    String query = request.getQueryString();

		    InputStream in = new ByteArrayInputStream(query.getBytes());
	    
		    // Decipher form
		    URLDecoder data = new URLDecoder(in,this.getOverrideFlag());
		    data.parse();

		    String encodedID = data.getValue("session");
		    
		    String msgid = data.getValue("messageid");
		    // A missing or non-numeric messageid throws NumberFormatException, which also ends in
		    // the 500 page.
		    int id = Integer.parseInt(msgid);
		   
		    String ID = SessionID.Decode(encodedID);

		    // A null session means the decoded id is not known to the web client manager, and the
		    // expired-session page is sent instead.
		    m_session = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

		    if(m_session != null)
		    {
		    	// let's keep this session active
		    	m_session.KeepActive();
		    	// Recipients are matched by substring on "(name)" or "[name]". With recipients
		    	// "(alice),[bob]", user bob passes through "[bob]", while user "bo" fails, since
		    	// neither "(bo)" nor "[bo]" occurs.
		    	m_message = OTPServer.GetServer().GetDBAccess().GetUserMessageByUniqueID(id);
		    	// only a message sent to the session user is shown
		    	if((m_message != null) && (m_message.GetRecipients().indexOf("(" + m_session.GetUsername() + ")") < 0)
		    		&& (m_message.GetRecipients().indexOf("[" + m_session.GetUsername() + "]") < 0))
		    		m_message = null;

		    	if(m_message != null)
		    	{		    
					reply.setStream(generateForm());
		    	}
		    	else
		    	{
					// When the requested message is missing or not addressed to this user, the
					// next pending notification for the user is shown instead.
					m_message = OTPServer.GetServer().GetDBAccess().GetNextNotification(m_session.GetUsername());
			    	if(m_message != null)
			    	{		    
						reply.setStream(generateForm());
			    	}
			    	else
			    	{
						reply.setStream(generateReply(false));
					}
				}
		    }
		    else
		    {
				HtmlGenerator g 
				= new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");

				g.emitBODYTag(false);

				String response = OTPUtils.GetWebClientSessionExpiredPage(this.getServer());

				g.append(response);		    
				reply.setStream(g);
		    }

		    // Caching is turned off so each visit shows the current state of the user's messages.
		    reply.setNoCache();

		    return reply;
	
		} // try
	    	catch (URLDecoderException e)
	    	{
			    // Form decoding and read failures become 400 replies thrown as HTTPException, not
			    // returned pages.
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
			// Any other failure returns a 500 page carrying the exception text, HTML-escaped.
			Reply reply = createDefaultReply(request, 500);
			
			HtmlGenerator g 
			= new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");

			g.emitBODYTag(false);
			
			g.append(escapeHtml(e.toString()));
			
			reply.setStream(g);
			
			reply.setNoCache();
	
			return reply;
		}	
	}

	
	/**
	 * Handles the posted dialog. If "edits" is true, a message is built from the form and stored;
	 * then "action" picks the page. "recv" shows the next notification or the done page, and any
	 * other action shows the edit result page.
	 */
	public synchronized Reply handle(Request request, URLDecoder data) 
	{
		// Create appropriate reply
        	Reply reply = createDefaultReply(request, 200);

		// get the session ID passed in via the form
		try
		{
			// The session field here is named "sessionid", while get reads "session".
			String sessionID = data.getValue("sessionid");
			// get the string representation of the session ID
			String ID = SessionID.Decode(sessionID);
			// get the session using the ID we retrieved from the form
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			if(curSession != null)
			{
				m_session = curSession;
				OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());

				String action = data.getValue("action");
				String contacts = data.getValue("contactschgd");
				// Boolean.valueOf gives true only for "true" in any case, so a missing or other
				// value counts as false.
				boolean bContacts = Boolean.valueOf(contacts);

				String edits = data.getValue("edits");
				boolean bEdits = Boolean.valueOf(edits);

				if(bEdits)
				{
					String message = data.getValue("message");

					// Line breaks are removed from the message text before it is stored.
					message = OTPUtils.ReplaceToken( message, "\n", "");

					OTPUserMessage newMessage;

					newMessage = new OTPUserMessage();				
					newMessage.SetMessage(message);
					newMessage.SetSender(sessionUser.GetUserName());
					newMessage.UseEmail( sessionUser.GetUserPrefs().NotifyViaEmail() );

					// In "recv" mode the new message replies to the sender of the shown message,
					// with "Re: " added before its subject.
					if(action.equals("recv"))
					{
						newMessage.SetSubject("Re: "+data.getValue("subject"));

						String senderPath = data.getValue("sender");

						// The sender gets their mail address only when email is on and the user
						// has a non-empty address; otherwise the chat form "(name)" is used, so
						// sender "carol" with no address becomes "(carol)".
						if(newMessage.UseEmail())
						{
							OTPUser user = OTPServer.GetServer().GetUser(senderPath);
							// if this is a valid user
							if(user != null)
							{
								// if we have an E-Mail address for the user use it
								if(user.GetMailAddress().length() > 0)
								{
									senderPath = user.GetMailAddress();
								}
								else
								{
									// ... otherwise, use Chat path
									senderPath = "("+senderPath+")";
								}
							}
							// ... otherwise default to Chat
							else
							{
								senderPath = "("+senderPath+")";							
							}
						}
						// ... otherwise default to Chat
						else
						{							
							senderPath = "("+senderPath+")";
						}

						newMessage.SetRecipients(senderPath);	

						newMessage.CommitToDB();

						OTPServer.GetServer().NotificationsChanged();	
						
						OTPUtils.Log(  ((newMessage.UseEmail())?("E-Mail"):("Internal")) + " message created for: " + newMessage.GetRecipients() + " from: "+ newMessage.GetSender(), 0 );
					}
					else 
					{
						newMessage.SetSubject(data.getValue("subject"));
						
						// Mail addresses and chat recipients are collected apart because each
						// group is stored as its own message.
						StringBuffer emailRecipients = new StringBuffer();
						StringBuffer recipients = new StringBuffer();

						String emailRecips = data.getValue("emailrecipients");

						// if the user entered email addresses
						if(emailRecips.length() > 0)
						{
							emailRecipients.append(emailRecips);
						}

						String ccRecips = data.getValue("cc");
						
						// if the user entered cc addresses
						if(ccRecips.length() > 0)
						{
							if(emailRecipients.length() > 0)
							{
								// The typed email and cc lists are joined with ", ", while
								// addresses taken from users below are joined with a bare comma.
								emailRecipients.append(", ");
							}
							emailRecipients.append(ccRecips);
						}					

						String recips = data.getValue("recipients");

						// if the user entered addresses
						if(recips.length() > 0)
						{					
							// Names must be separated by exactly ", ", so "alice,bob" is treated
							// as one name.
							String[] reciplist = recips.split(", ");
							for(int i=0; i< reciplist.length;i++)
							{
								// if we are emailing....
								if(newMessage.UseEmail())
								{
									OTPUser user = OTPServer.GetServer().GetUser(reciplist[i]);
									if(user != null)
									{
										if(user.GetMailAddress().length() > 0)
										{
											// ... if we have an email address put it in emailrecipients
											if(emailRecipients.length() > 0)
											{
												emailRecipients.append(',');
											}
											emailRecipients.append(user.GetMailAddress());
										}
										else
										{
											if(recipients.length() > 0)
											{
												recipients.append(",");
											}
											// ... otherwise default to chat
											recipients.append('(');
											recipients.append(reciplist[i]);
											recipients.append(')');						
										}
									}
									else
									{
										if(recipients.length() > 0)
										{
											recipients.append(",");
										}
										// ... otherwise default to chat
										recipients.append('(');
										recipients.append(reciplist[i]);
										recipients.append(')');
									}
								}
								// ... otherwise default to chat
								else
								{
									if(recipients.length() > 0)
									{
										recipients.append(",");
									}


									recipients.append('(');
									recipients.append(reciplist[i]);
									recipients.append(')');
								}
							}			
						}

						// With email on, recipients "alice, bob", alice having address a@x and bob
						// none, and no typed addresses, this gives "a@x" and "(bob)": an internal
						// copy goes to "(bob)" and the mail message to "a@x".
						if(emailRecipients.length() > 0)
						{
							// if this is a mix of mail and notifications...
							if(recipients.length() > 0)
							{
								OTPUserMessage internalMessage;

								internalMessage = new OTPUserMessage();
								// The copy takes the message's content, then gets only the chat
								// recipients before it is stored.
								internalMessage.CopyMessage(newMessage);
								internalMessage.SetRecipients(recipients.toString());
								internalMessage.CommitToDB();

								OTPUtils.Log( "Internal message created for: " + internalMessage.GetRecipients() + " from: "+ internalMessage.GetSender(), 0 );
							}

							// if we have email recipients make one message with all recipients
							if( emailRecipients.length() > 0)
							{
								newMessage.SetRecipients(emailRecipients.toString());			
								// The mail message is forced to email even when the user prefers
								// internal delivery, since typed addresses can only be mailed.
								newMessage.UseEmail(true);

								OTPUtils.Log( "E-Mail message created for: " + newMessage.GetRecipients() + " from: "+ newMessage.GetSender(), 0 );

								newMessage.CommitToDB();
								OTPServer.GetServer().NotificationsChanged();			
							}		
						}
						// ... if it's all notifications...
						else
						{
							// With no mail addresses every recipient is in chat form; if nothing
							// was entered, the stored recipient list is empty.
							newMessage.SetRecipients(recipients.toString());
							
							OTPUtils.Log( "Internal message created for: " + newMessage.GetRecipients() + " from: "+ newMessage.GetSender(), 0 );

							newMessage.CommitToDB();

							OTPServer.GetServer().NotificationsChanged();	
						}
					}
				}
			
				// The action decides the page even when nothing was edited, so a plain "recv" post
				// just moves to the next notification.
				if(action.equals("recv"))
				{	
					m_message = OTPServer.GetServer().GetDBAccess().GetNextNotification(m_session.GetUsername());
					
					if(m_message != null)
					{		    
						reply.setStream(generateForm());
					}
					else
					{
						reply.setStream(generateReply());
					}
				}
				else
				{	
					reply.setStream(generateReply(bContacts));
				}
			
			}
			else
			{
				HtmlGenerator g 
				= new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");

				g.emitBODYTag(false);

				String response = OTPUtils.GetWebClientSessionExpiredPage(this.getServer());

				g.append(response);		    
				reply.setStream(g);
			}
		}
		catch(Exception e)
		{
			// The 200 reply is replaced with a 500 page holding the exception text, which, unlike
			// in get, is appended without escaping.
			reply = createDefaultReply(request, 500);
			
			HtmlGenerator g 
				= new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");

				g.emitBODYTag(false);
					
				g.append(e.toString());
					
				reply.setStream(g);			
		}
	    	// No-cache is set on every outcome, including the error and expired-session pages.
	    	reply.setNoCache();

	    	return reply;
	}

}
