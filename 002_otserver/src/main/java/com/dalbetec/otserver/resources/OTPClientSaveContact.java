/*
 * Saves a contact posted from a web-client form and answers with a small XML summary of the saved
 * record. handle decodes the session parameter and looks the session up through the OTPServer
 * singleton. It then loads the contact named by the id field, or creates a new one owned by the
 * session's user, and copies every form field onto it. Next it parses the date in the client's
 * time zone, bumps the revision, commits, logs, notifies the server and, for an existing contact,
 * releases its lock. The reply carries the id, revision and last-modified time. get only returns
 * an empty page.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSession;
import com.dalbetec.otserver.webclient.session.SessionID;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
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
import org.w3c.dom.Text;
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

public class OTPClientSaveContact extends PostableFrame  
{

    /**
     * Slot index returned by AttributeRegistry for the "name" attribute; it stays -1 until the
     * static block below has run.
     */
    protected static int ATTR_NAME = -1;

    static {
	Class		c = null;
	Attribute	a = null;

	// If the class cannot be loaded by name, the process exits with status 1, so registration
	// never runs with a null class.
	try {
	    c = Class.forName("com.dalbetec.otserver.resources.OTPClientSaveContact");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}

	a = new StringAttribute("name", null, 2);
	ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }	

    /**
     * Builds a page titled "Contact Record" whose body is msg; get passes null, giving an empty
     * body.
     */
    protected HtmlGenerator generateReply(String msg)
    {
	HtmlGenerator g = new HtmlGenerator("Contact Record");
	g.emitBODYTag(false);
	g.append(msg);	
	return g;
    }

    /**
     * Any exception thrown while loading, saving or serializing falls through to the outer catch,
     * which answers 500 with the exception text.
     */
    public Reply handle(Request request, URLDecoder data)  {
		try {
		    Reply	reply;
		
		    reply = createDefaultReply(request, 200);
			String encodedID = data.getValue("session");
		    String contactID = data.getValue("id");
		
			// The session parameter is decoded to the raw ID before lookup; an unknown ID yields
			// null and the session-expired page.
			String ID = SessionID.Decode(encodedID);
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

		    if(curSession != null) {
		    	boolean				 bNewContact = false;
		    	OTPContact 			 contact;
		    	
		    	curSession.KeepActive();
		    	// An empty id field means a new contact with a fresh ID and the current user as
		    	// creator. A non-empty id is looked up and may come back null, which leads to the
		    	// 500 branch below.
		    	if(contactID.length() > 0)
		    	{
		    		contact = OTPServer.GetServer().GetContact(contactID);
		    	}
		    	else {		    		
		    		bNewContact = true;
		    		contact = new OTPContact();
		    		contact.InitID();
		    		contact.SetCreatedBy(OTPServer.GetServer().GetUser(curSession.GetUsername()));
		    	}
		    	
		    	// Marked text/xml because the body will hold the serialized XML response.
		    	OTPHtmlGenerator	 g = new OTPHtmlGenerator("Contact Save", MimeType.TEXT_XML);
		    	g.emitBODYTag(false);
		    	
		    	if(contact != null) {		    	
			    	String sPrivate = data.getValue("private");
			    	// Boolean.valueOf is true only for "true" in any case; any other value or a
			    	// null gives false.
			    	contact.SetPrivate(Boolean.valueOf(sPrivate));
			    	contact.SetName(data.getValue("prefix"), data.getValue("firstname"), data.getValue("middleinitial"), data.getValue("lastname"));
			    	contact.SetCompanyName(data.getValue("company"));
			    	contact.SetTitle(data.getValue("title"));
			    	contact.SetPhoneNumbers(data.getValue("business"), data.getValue("home"), data.getValue("mobile"), data.getValue("fax"));
			    	contact.SetEmail(data.getValue("email"));
			    	contact.SetWeb(data.getValue("web"));
			    	contact.SetAddress(data.getValue("address"), data.getValue("address2"), data.getValue("city"), data.getValue("state"), data.getValue("country"), data.getValue("zip"));
			    	contact.SetAltAddress(data.getValue("addressalt"), data.getValue("address2alt"), data.getValue("cityalt"), data.getValue("statealt"), data.getValue("countryalt"), data.getValue("zipalt"));
			    	contact.SetStatus(data.getValue("status"));
			    	contact.SetNotes(data.getValue("notes"));
			    	contact.SetNumber(data.getValue("number"));
			    	contact.SetInfo(data.getValue("info"));
			    	contact.SetCustom(data.getValue("custom1"), data.getValue("custom2"), data.getValue("custom3"), data.getValue("custom4"), data.getValue("custom5"), data.getValue("custom6"), data.getValue("custom7"), data.getValue("custom8"), data.getValue("custom9"), data.getValue("custom10"));
			    	
			    	String sCategory = data.getValue("category");
			    	OTPCategory category = OTPServer.GetServer().GetCategory(sCategory);
			    	contact.SetCategory(category);
			    	
			    	String sDate = data.getValue("date");
		    		// The date is read in the session's time zone, first with the "MMM dd, yyyy"
		    		// pattern and then with "MM/dd/yyyy".
		    		Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
			    	SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
			    	clientDateFormat.setCalendar(clientCal);
			    	Date theDate = new Date();
			    	String errmsg="";
			    	try {
			    		theDate = clientDateFormat.parse(sDate);
			    		contact.SetDate(theDate);
			    	} catch(ParseException pe) {
			    		try {
			    			SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy");
			    			altClientDateFormat.setCalendar(clientCal);
			    			theDate = altClientDateFormat.parse(sDate);
			    			contact.SetDate(theDate);
			    		} catch(ParseException e) {
			    		}
			    	}		
			    	// Last-modified uses the server clock, unlike the contact date, which follows
			    	// the client's zone.
			    	Date lastModDate = new Date(); // use server time here
			    	contact.SetLastModified(lastModDate);	
			    	// Each save raises the revision by one; the new value is sent back in the
			    	// revision element.
			    	contact.SetRevision(contact.GetRevision() + 1);	
			    	contact.Modified();
			    	
			    	// The commit comes before logging, the ContactsChanged notice and the unlock,
			    	// so those steps refer to the stored record.
			    	contact.CommitToDB();
			    	if(bNewContact) {
			    		OTPUtils.Log("Contact created: " + contact.GetID() + " by " + contact.GetCreatedBy().GetUserName(), 0);
			    	} else {
				        OTPUtils.Log("Contact edited: " + contact.GetID() + " by " + curSession.GetUsername() + " at " + curSession.GetIPAddress(), 0);
			    	}
		    		OTPServer.GetServer().ContactsChanged();
		    		
		    		// Only an edited contact is unlocked, keyed by the id string that came from
		    		// the form.
		    		if(!bNewContact) {
			    		OTPServer.GetServer().ContactLockUnlock(contactID, false, curSession.GetUID(), curSession.GetIPAddress());
		    		}
		    		
			    	// successful load and save
			    	
			        try
			        {
						// Builds a document shaped as contact containing uniqueid, revision and
						// lastmod elements.
						DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
						DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
						Document		responseXML = myBuilder.newDocument();

						Element root = responseXML.createElement("contact");

						responseXML.appendChild(root);	
											
						Element item = responseXML.createElement("uniqueid");
						Text textNode = responseXML.createTextNode(contact.GetID());
						item.appendChild(textNode);
						root.appendChild(item);
						
						item = responseXML.createElement("revision");
						textNode = responseXML.createTextNode(Integer.toString(contact.GetRevision()));
						item.appendChild(textNode);
						root.appendChild(item);
						
						item = responseXML.createElement("lastmod");
						// Uses a 12-hour clock with AM/PM after a literal T, formatted in the
						// server's default zone.
						SimpleDateFormat  lastModDateFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
						textNode = responseXML.createTextNode(lastModDateFormat.format(lastModDate));
						item.appendChild(textNode);
						root.appendChild(item);
						
						// Serializes with the default "xml" output properties into a StringWriter,
						// then appends the text to the page.
						Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
						Serializer ser = SerializerFactory.getSerializer(props);
						Writer owriter = new StringWriter();
						ser.setWriter(owriter);

						DOMSerializer dser = ser.asDOMSerializer();
						dser.serialize(responseXML);	
						String response = owriter.toString();					
						g.append(response);		
			        }  catch (IOException e) {
	    				g.append("Error, io exception during xml creation");			            
	    			} catch (ParserConfigurationException pce) {
	    				g.append("Error, cannot configure document parser - " + pce.toString());
	    			}
		    	} else {
		    		// A missing contact gets status 500 with this reason, while the page set below
		    		// is still attached, with no content.
		    		reply.setStatus(500);
		    		reply.setReason("Contact does not exist on server");
		    	}
		    	
	            reply.setStream(g);
		    } else {
		    	// An expired session still answers 200, with the expired-session page as its body.
		    	HtmlGenerator	g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
		    	g.emitBODYTag(false);
		    	String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
		    	g.append(response);
		    	reply.setStream(g);
		    }
		    	        
		    reply.setNoCache();
		    return reply;
		} catch (Exception e) {
		    Reply  reply = createDefaultReply(request, 500);
		    HtmlGenerator	g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
		    g.emitBODYTag(false);
		    g.append(e.toString());
		    reply.setStream(g);  
		    reply.setNoCache();
		    return reply;
		}	
    }

    /**
     * A plain GET saves nothing; saving happens only through the POST path in handle.
     */
    public Reply get(Request request) throws ProtocolException
    {
		Reply	reply;
		
		reply = createDefaultReply(request, 200);
		reply.setStream(generateReply(null));
	        
		reply.setNoCache();
		return reply;
    }

}
