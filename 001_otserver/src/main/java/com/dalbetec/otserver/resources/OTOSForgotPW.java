/*
 * Answers a forgot-password form post with a small XML status document wrapped in an
 * OTPHtmlGenerator reply. handle decodes the id from the "session" field and either refreshes that
 * online session or opens an anonymous one. If the server accepts clients and online scheduling is
 * enabled, it looks up a contact by the posted "email" and mails either the stored password or a
 * registration link. The outcome becomes the value attribute of a root "result" element:
 * emailsent, emailerror, noaccount or disabled. get only returns a bare HTML page built by
 * generateReply.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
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
import org.w3c.jigsaw.http.Client;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;
import org.w3c.www.mime.MimeType;

// --(PUBLIC CLASS OTOS FORGOT PW)----------------------------------------------------------------------------------------------------
/**
 * The OT Online Appt Sched Forgot Pw page
 */
public class OTOSForgotPW extends PostableFrame {

	/**
	 * Index that the attribute registry returns for the "name" string attribute; it stays -1 until
	 * the static block below has run.
	 */
	static protected int ATTR_NAME = -1;

	static {
			Class      frameClass = null;
			Attribute       attr = null;
			
			try {
				// The class is looked up by name so the attribute can be registered against it; if
				// the lookup fails, the whole process exits with status 1.
				frameClass = Class.forName("com.dalbetec.otserver.resources.OTOSForgotPW");
			} catch (Exception ex) {
				ex.printStackTrace();
				System.exit(1);
			}
		
			attr = new StringAttribute("name", null, Attribute.EDITABLE);
			ATTR_NAME = AttributeRegistry.registerAttribute(frameClass, attr);
		}

    /**
     * Builds a plain HTML page titled "Forgot Password" with msg as its body; get passes null
     * here, so that page carries no message.
     */
    protected HtmlGenerator generateReply(String msg) {
		HtmlGenerator   g; // Task page to return
		
		g = new HtmlGenerator("Forgot Password");
		g.emitBODYTag(false);

		g.append(msg);
		
		return g;
	}

	public Reply handle(Request request, URLDecoder data) {
		try { 
				Reply           reply; // Reply to return
				// Status 200 is used even when the XML reports an error or no account; only
				// exceptions that escape the inner try reach the 500 reply at the end.
				reply = createDefaultReply(request, 200);
				OTPHtmlGenerator   g = new OTPHtmlGenerator("Forgot Password", MimeType.TEXT_XML);
				g.emitBODYTag(false);
				OnlineSession   curSession = null;
				// Get the session value from the page
				String encodedID = data.getValue("session");
				// The decoded id is looked up in the online scheduling manager; a null result
				// sends the request down the anonymous-session path below.
				String ID = SessionID.Decode(encodedID);
				curSession = OTPServer.GetServer().GetOnlineSchedManager().GetSession(ID);
				if (curSession == null)
					{
					// they are not logged in, log them in anonymously
					Client  connectedClient = request.getClient();
					InetAddress inetAddress = connectedClient.getInetAddress();
					// The new session has an empty name and is tied to the connecting client's
					// address.
					curSession = OTPServer.GetServer().GetOnlineSchedManager().CreateNewSession("", inetAddress, false, false);
					}
				else
					curSession.KeepActive();
			  try {
			    DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			    DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
				Document   responseXML = myBuilder.newDocument();
				Element    root = responseXML.createElement("result");
				responseXML.appendChild(root);
				// make sure accepting new clients and online appt scheduling enabled
				if (OTPServer.GetServer().AcceptClients() && !OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled()) {
						String  email = data.getValue("email");
		 				OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(email);
		 				if (contact != null) {
		  					// send password to contact's e-mail
		  					String companyname = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany();
		  					try {
		   						// An empty stored password is treated as not registered, so that
		   						// mail carries the scheduling website link instead of a password.
		   						if (contact.GetPassword().isEmpty()) {
		     						String url = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedWebsiteURL();
		    						if (!url.startsWith("http://") && !url.startsWith("https://"))
		      							url = "http://" + url;
		      						OTPServer.GetServer().GetMailer().SendEMail(OTPServer.GetServer().GetDBAccess().GetSMTPEmail(), 
		      																	contact.GetEmail(), 
		      																	companyname + " Online Scheduling Password Request",
		       																	"Hello,\r\r" +
		       																	"You are not currently registered for online scheduling.  Please click the link below to register now.\r\r" + url +
		       																	"\r\rThank you,\r" + companyname, 
		       																	false);
		       							OTPUtils.Log("Password request need registration e-mail sent.", 10);
										}						   
		    					else
		    						{
		      						OTPServer.GetServer().GetMailer().SendEMail(OTPServer.GetServer().GetDBAccess().GetSMTPEmail(), 
		      															contact.GetEmail(), 
		      															companyname + " Online Scheduling Password Request",
		       															"Hello,\r\r" +
		       															"Your password for our online appointment scheduling system is: " + contact.GetPassword() +
		       															"\r\rThank you,\r" + companyname, 
		       															false);
		       							OTPUtils.Log("Password request e-mail sent.", 10);
										}
		    						// Reached only when SendEMail returned without throwing,
		    						// whichever of the two mails was sent.
		    						root.setAttribute("value", "emailsent");
		   						}
		  					catch (Exception e) 
		  						{
		    					// Any exception while building or sending the mail is logged,
		    					// stored as the server message and reported as "emailerror".
		    					OTPUtils.Log("Error sending password request email: " + e.getMessage(), 12);
                                OTPServer.GetServer().SetMsg("Error sending password request email: " + e.getMessage());
		    					root.setAttribute("value", "emailerror");
		   						}
							}
		 				else {
		  					OTPUtils.Log("Contact does not exist for e-mail: " + email, 2);
		  					// No contact matched the posted address, so no mail is sent.
		  					root.setAttribute("value", "noaccount");
							}
		    		}
				else
					{
					// The session found or created above is removed, so a disabled service leaves
					// no session behind for this request.
					if (curSession != null)
						OTPServer.GetServer().GetOnlineSchedManager().RemoveSession(curSession.GetIDString());
					root.setAttribute("value", "disabled");
					}
		  		// The DOM is serialised with the default XML output properties into memory, and
		  		// the bytes are then decoded as ISO-8859-1 before being appended to the page.
		  		Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
		  		Serializer ser = SerializerFactory.getSerializer(props);
		  		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		  		ser.setOutputStream(outStream);
		  		DOMSerializer dser = ser.asDOMSerializer();
		  		dser.serialize( responseXML );
		  		String response = outStream.toString("iso-8859-1");
				g.append(response);
		  		}
			  catch(IOException e) 
			  	{
				// Failures here become plain page text instead of a result element, and the reply
				// still has status 200.
				g.append("Error, io exception during xml creation");
			  	}
			  
			  catch(ParserConfigurationException pce) 
			  	{
				g.append("Error, cannot configure document parser - " + pce.toString());
			  	}

			  reply.setStream(g);
			  
    		  reply.setNoCache();
			  
			  return reply; 
		  }
		catch (Exception ex0)
			{
				// Any other exception, including one from the session lookup, gives a 500 page
				// that shows the exception text.
				Reply	   reply;
				reply  = createDefaultReply(request, 500);
				HtmlGenerator  g =	new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				g.append(ex0.toString());	   
				reply.setStream(g);

  	          	reply.setNoCache();
				
				return reply;
			}
	}

    /**
     * A GET only shows generateReply(null), a titled page with no message body.
     */
    public Reply get(Request request) throws ProtocolException {
		Reply           reply;
		// create reply
		reply = createDefaultReply(request, 200);
		reply.setStream(generateReply(null));
		reply.setNoCache();
		return reply;
	}

}
// --(END PUBLIC CLASS OTOS FORGOT PW)------------------------------------------------------------------------------------------------
