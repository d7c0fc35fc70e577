/*
 * Saves a contact submitted from the web client's contact form and answers with a short XML
 * summary of the saved record. handle decodes the posted session value and looks up the client
 * session; without one it returns a session-expired page. An empty id creates a contact owned by
 * the session's user, and any other id loads that existing contact. The form fields are copied
 * onto the contact and the date is parsed in one of two formats. Edits also update the
 * modification stamp and revision, and after the commit the contact's lock is released. A GET only
 * returns an empty page.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;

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

//-----------------------------------------------------------------------------------
//  new and edited contact save handler frame
//
//-----------------------------------------------------------------------------------
public class OTPClientSaveContact extends PostableFrame {

//
// constants
//	
	
    // some attributes
    protected static int ATTR_NAME = -1;
    
    static {

        Class  frameClass = null;

        Attribute nameAttribute = null;

        // The attribute can only be registered against a resolved class, so a failed lookup prints
        // the trace and ends the JVM.
        try {
            frameClass = Class.forName("com.dalbetec.otserver.resources.OTPClientSaveContact");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        // Registers an editable string attribute "name" with the registry when the class loads;
        // the index the registry returns is kept in ATTR_NAME.
        nameAttribute = new StringAttribute("name", null, Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(frameClass, nameAttribute);

    }

		/**
		 * Builds an HTML page titled "Contact Record" whose body holds only msg; get passes null,
		 * so its body is empty.
		 */
		protected HtmlGenerator generateReply(String msg)	{
			HtmlGenerator g = new HtmlGenerator("Contact Record");
			g.emitBODYTag(false);
			g.append(msg);
		
			return g;

		}

    //-----------------------------------------------------
    // handle - handle a post method
    //-----------------------------------------------------			
		public Reply handle(Request request, URLDecoder data) {

			// The whole handler sits in one try, so any runtime failure, including one from a
			// server lookup or setter, ends in the 500 page built in the catch below.
			try	{									
				
				// Status starts at 200 and is changed only when an edit names a contact the server
				// cannot return.
				Reply reply = createDefaultReply(request, 200);
				
				String encodedID = data.getValue("session");
				String contactID = data.getValue("id");
										                              											
            // The session value arrives encoded and must be decoded before the web client manager
            // can find it; a null session means it has expired or is unknown.
            String ID = SessionID.Decode(encodedID);
										
				ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
										
			  if(curSession != null) {										

						boolean bNewContact = false; 
			
						curSession.KeepActive();
														
						OTPContact contact;
						
						// A non-empty id means an edit of the stored contact with that id; an
						// empty id means a new contact. A failed lookup leaves contact null, which
						// the else at the end of this block reports.
						if(contactID.length() > 0) {
						
							// retrieve the existing contact
						  contact = OTPServer.GetServer().GetContact(contactID);
						  
						}
						else {
							
							// new contact
							bNewContact = true;
							
							// A new contact gets a fresh id, and its creator, owner and modifier
							// are all the session's user, so the response's modifiedby names the
							// creator.
							contact = new OTPContact();
	            contact.InitID();
	            contact.SetCreatedBy(OTPServer.GetServer().GetUser(curSession.GetUsername()));
	            contact.SetOwnedBy(contact.GetCreatedBy());
	            contact.SetModifiedBy(contact.GetCreatedBy());
						
						}
						
					  // create our reply generator
					  OTPHtmlGenerator g = new OTPHtmlGenerator("Contact Save",MimeType.TEXT_XML);
					  // The generator is typed text/xml because its body will carry the serialized
					  // response document.
					  g.emitBODYTag(false);
					  
					  // Boolean.valueOf is true only for "true" in any letter case, so a missing
					  // or other "private" value clears the private flag.
					  if(contact != null) {
					  										
									// get the private
									String sPrivate = data.getValue("private");  
									// set it
									contact.SetPrivate(Boolean.valueOf(sPrivate));
																			
								  // set values not from XSL form fields
								  boolean bLimitReached = false;
								  
								  // Login access is only touched while online scheduling is
								  // active; otherwise the contact keeps whatever login state it
								  // had.
								  if(OTPServer.GetServer().OnlineSchedulingActive()) {
								  										
										String sEnableLogin = data.getValue("enablelogin");
 
									 // determine if login should be enabled for the contact
									 boolean bEnable = Boolean.valueOf(sEnableLogin);
									 									 
									 // only enable it while the online scheduling limit isn't reached
									 if(bEnable) {
										 // If enabling is requested but the limit is reached,
										 // login stays as it was and bLimitReached is reported as
										 // true in the oslimitreached element. A request to
										 // disable always succeeds, because it needs no free slot.
										 if(!OTPServer.GetServer().OSLimitReached()) {

										   // set it
										   contact.EnableLogin(true);
										   
										 }
										 else {
											 bLimitReached = true;
										 }
										 									 
									 }
									 else if(!bEnable) {

										 // set it
										 contact.EnableLogin(false);
										 
									 }
								  		
								 }
												  													  							
								// set contact values
							  contact.SetName(data.getValue("prefix"), data.getValue("firstname"),data.getValue("middleinitial"), data.getValue("lastname"));
							  contact.SetCompanyName(data.getValue("company"));
								contact.SetTitle(data.getValue("title"));
								contact.SetPhoneNumbers(data.getValue("business"), data.getValue("home"), data.getValue("mobile"), data.getValue("fax"));
							  contact.SetEmail(data.getValue("email"));
							  contact.SetPassword(data.getValue("password"));
								contact.SetWeb(data.getValue("web"));								
							  							  
								// Both the primary and the alternate address take six fields, in
								// the order street, second line, city, state, country, zip.
								contact.SetAddress(data.getValue("address"),  data.getValue("address2"),
								   data.getValue("city"),  data.getValue("state"),
								   data.getValue("country"),  data.getValue("zip"));

								contact.SetAltAddress(data.getValue("addressalt"),  data.getValue("address2alt"),
								   data.getValue("cityalt"),  data.getValue("statealt"),
								   data.getValue("countryalt"),  data.getValue("zipalt"));
							  
								// set status, notes, number and info
								contact.SetStatus(data.getValue("status"));
							  contact.SetNotes(data.getValue("notes"));
							  contact.SetNumber(data.getValue("number"));
							  contact.SetInfo(data.getValue("info"));
								
								// set custom field data
							  contact.SetCustom(data.getValue("custom1"),data.getValue("custom2"),
							    data.getValue("custom3"),data.getValue("custom4"), 
									data.getValue("custom5"), data.getValue("custom6"),
									data.getValue("custom7"),data.getValue("custom8"),
									data.getValue("custom9"),data.getValue("custom10"));								

							  String sCategory = data.getValue("category");

							  // The posted category value is resolved through the server, and
							  // whatever that lookup returns is stored on the contact.
							  OTPCategory category = OTPServer.GetServer().GetCategory(sCategory);
							  
							  contact.SetCategory(category);
								
								String sDate = data.getValue("date");
	
							  // get user calendar
							  Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
								// Parsing with a calendar in the session's time zone makes a
								// date-only string mean the start of that day in the client's
								// zone, not in the server's zone.
								SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");        					
                clientDateFormat.setCalendar(clientCal);
							  Date theDate = new Date();
							  
							  // try named month format
							  try	{
							   theDate = clientDateFormat.parse(sDate);
								 contact.SetDate(theDate);																						
							  }
							  catch(ParseException e) {							
									
									// try numeric format
									try	{
										
										// As a fallback the same date is tried as month/day/year
										// digits with the same calendar; only a string that
										// matches neither pattern leaves the stored date alone.
										SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy");            
										altClientDateFormat.setCalendar(clientCal);
										theDate = altClientDateFormat.parse(sDate);
										contact.SetDate(theDate);
									}
									catch(ParseException e2)	{
										// leave the date unchanged
									}
								  									  
										
							  }

  							
							// Only edits are stamped here: the current time, the session's user as
							// modifier, and the revision raised by one, so a contact at revision 3
							// is saved and reported as 4. New contacts keep the revision they were
							// created with.
							if(!bNewContact) {
														
								// update modified info
								Date lastModDate = new Date();
								contact.SetLastModified(lastModDate);									
								contact.SetModifiedBy(OTPServer.GetServer().GetUser(curSession.GetUsername()));
								contact.SetRevision(contact.GetRevision() + 1);								
								contact.Modified();
									
							}	
														
							// The commit comes after every setter so the bumped revision is saved
							// with the fields. Logging, the client change notice and, for edits
							// only, the lock release all follow it.
							contact.CommitToDB();
							
							// log contact
						  if(bNewContact) OTPUtils.Log("Contact created: " + contact.GetID() + " by " + contact.GetCreatedBy().GetUserName(), 0);
						  else OTPUtils.Log("Contact edited: " + contact.GetID() + " by " + curSession.GetUsername() + " at " + curSession.GetIPAddress(), 0);
																																																																																															
							// tell clients that the contact database has changed
							OTPServer.GetServer().ContactsChanged();

							// if we were editting
							if(!bNewContact) {
							
								// release the contact
							  OTPServer.GetServer().ContactLockUnlock(contactID, false, curSession.GetUID(), curSession.GetIPAddress());
							  								
							}
							
	           // The response is built as a DOM document with root "contact" and five children. A
	           // parser or IO failure appends an error text in place of the XML, and the status
	           // stays 200.
	           try {

							  // build the response xml
							  DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance ();
					                DocumentBuilder myBuilder = myFactory.newDocumentBuilder();

					                Document responseXML = myBuilder.newDocument();
					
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

				          // The 'T' is a literal letter, and hh with a gives a 12-hour time with
				          // an AM/PM marker. The time zone is the session's, so the client sees
				          // its own local time.
				          SimpleDateFormat lastModDateFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");        					
                  lastModDateFormat.setTimeZone(curSession.GetTimeZone());
							    
	            	  textNode = responseXML.createTextNode(lastModDateFormat.format(contact.GetLastModified()));
							    item.appendChild(textNode);
							    root.appendChild(item);
							    
							    item = responseXML.createElement("modifiedby");
							    textNode = responseXML.createTextNode(contact.GetModifiedBy().GetUserName());
							    item.appendChild(textNode);
							    root.appendChild(item);					    					    

							    // The text is "true" only when a login was requested while the
							    // online scheduling limit was reached.
							    Element items = responseXML.createElement("oslimitreached");
							    textNode = responseXML.createTextNode(Boolean.toString(bLimitReached));
							    items.appendChild(textNode);
							    root.appendChild(items);					    					    
							    							    							    							    							    							    							           												
				          // The document is written with the serializer's default XML output
				          // properties into an in-memory writer, and the resulting string becomes
				          // the body of the text/xml reply.
				          Properties props = OutputPropertiesFactory.getDefaultMethodProperties( "xml");
				          
								  Serializer ser = SerializerFactory.getSerializer(props);
								
								  Writer owriter = new StringWriter();
								  ser.setWriter(owriter);
								
								  DOMSerializer dser = ser.asDOMSerializer();
								
								  dser.serialize(responseXML);
		
	  							String response = owriter.toString();
	  								  							
					  	  	g.append(response);
						
							}
							catch(java.io.IOException e) {
								g.append("Error, io exception during xml creation");
							}
						  catch (ParserConfigurationException pce) {
						    
	  						g.append("Error, cannot configure document parser - " + pce.toString());
											     
						  } 
						  																											
						}
						else {
							// The contact named by the id could not be loaded, so the reply is a
							// 500 with this reason, and its stream is the generator holding only
							// the body tag.
							reply.setStatus(500);
							reply.setReason("Contact does not exist on server");
						 											
						}
					
						reply.setStream(g);
					  
					}
					else {														
						// A missing session gets an HTML page titled with the application name
						// whose body is the session-expired page; the status is left at 200.
						HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
						g.emitBODYTag(false);

	 			  	String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
					 										
						g.append(response);
						
						// set reply
						reply.setStream(g);
						 		
					}
							
			    // Both normal outcomes are marked no-cache, so a browser asks again rather than
			    // reusing an earlier save result.
			    reply.setNoCache();													
					return reply;
					
			}
			// just in case
			catch (Exception e) {									
				
				// Any exception becomes a 500 page whose body is just the exception's toString
				// text.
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
	 * A GET saves nothing: it returns the empty "Contact Record" page with status 200 and no
	 * caching.
	 */
	public Reply get(Request request) throws ProtocolException	{
		Reply reply = createDefaultReply(request, 200);
		reply.setStream(generateReply(null));
		reply.setNoCache();
		
		return reply;		
	}	

 }
