/*
 * Serves the online appointment scheduling registration form as a Jigsaw frame. get renders a
 * blank form or an account-edit form, and handle processes a submitted form: it checks the decoy
 * fields, resolves the session, validates required fields, then creates, updates or offers to
 * overwrite a contact, emailing a confirmation link where needed. Each request first sets
 * m_session, m_contact and m_browserName, which generateForm and generateReply then read when they
 * fill a DOM and render it through an XSLT stylesheet under the server root. Those fields must be
 * set before either builder is called.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.apptsched.registrant.OnlineRegistrant;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSConfirmDisplayGenerator;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSLoginDisplayGenerator;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSMyAccountDisplayGenerator;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSRegisterDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Client;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * get and handle are synchronized because they keep per-request state in instance fields that the
 * form builders read, so one instance serves one request at a time.
 */
public class OTOSRegister extends PostableFrame {
	
	/**
	 * Index that AttributeRegistry returns for the editable "name" string attribute; it stays -1
	 * until the static block has run.
	 */
	protected static int			ATTR_NAME					= -1;

	/**
	 * Session of the request being served; every display generator receives it.
	 */
	protected OnlineSession			m_session					= null;
	/**
	 * Contact whose stored values prefill the form; it is null for a blank form and is set only
	 * when the user must see stored data again, such as an edit, a taken address or a failed
	 * confirmation email.
	 */
	protected OTPContact			m_contact					= null;
	/**
	 * User-agent string of the current request, passed to every display generator.
	 */
	protected String				m_browserName				= "";
	
	// Registers the resource attributes to this class
	static {
		Class cls = null;
		Attribute attr = null;
		try {
			// Registration cannot proceed without the class object, so a failed lookup ends the
			// JVM with status 1.
			cls = Class.forName("com.dalbetec.otserver.resources.OTOSRegister");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		attr = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
	}
	
	// All-in-one form generator
	protected final HtmlGenerator generateForm(final boolean bAcceptingLogins, final String errmsg, final boolean bEdit, final boolean bRecordExists) {
		// OSRegisterDisplayGenerator fills an empty DOM from the shared fields and the arguments,
		// and osregistration.xsl turns that DOM into HTML inside the page; the flags set whether
		// logins are accepted, edit mode and whether a record already exists.
		OTPHtmlGenerator g = new OTPHtmlGenerator("Online Appointment Scheduling Registration");
		g.emitBODYTag(false);
		
		try {
			File xslFile = new File(this.getServer().getRootDirectory(),  "WWW/otweb/osregistration.xsl");
			OSRegisterDisplayGenerator loginGen = new OSRegisterDisplayGenerator(m_session, m_contact, errmsg, bAcceptingLogins, bEdit, m_browserName, bRecordExists);
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			Document responseXML = myBuilder.newDocument();
			loginGen.CreateXML(responseXML);
			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(responseXML, xslFile);
			g.append(response);
		}
		catch (IOException e) {
			// An IOException from locating or transforming the stylesheet is written into the page
			// as text, so callers always get a page back rather than an exception.
			g.append("Error, osregistration xsl file not found");
		}
		catch (ParserConfigurationException pce) {
			g.append("Error, cannot configure document parser - " + pce.toString());
		}	
		return(g);
	}
	
	// success message
	protected HtmlGenerator generateReply(final boolean bEdit, final boolean bEmailChanged, final boolean bEvent) {
		// Edit mode renders the account page with a status line; otherwise the confirmation page
		// is rendered, told through bEvent whether an appointment event was selected.
		OTPHtmlGenerator g = new OTPHtmlGenerator("Online Appointment Scheduling Registration Result");
		g.emitBODYTag(false);
		// msg first holds the status line for the account page, then is replaced by the whole
		// rendered HTML or by an error text.
		String msg = " ";
		try {
			File xslFile;
			Document responseXML;
			DocumentBuilderFactory myFactory;
			DocumentBuilder myBuilder;
			if (bEdit) {
				xslFile = new File(this.getServer().getRootDirectory(),  "WWW/otweb/osmyaccount.xsl");
				// An address change is not saved until the new address is confirmed, so its
				// message says an email went out; a plain edit is already committed.
				if (bEmailChanged)
					msg = "Confirmation email sent.";
				else
					msg = "Account updated.";
				OSMyAccountDisplayGenerator acctGen = new OSMyAccountDisplayGenerator(m_session, m_browserName, msg);
				myFactory = DocumentBuilderFactory.newInstance();
				myBuilder = myFactory.newDocumentBuilder();
				responseXML = myBuilder.newDocument();
				acctGen.CreateXML(responseXML);
			}
			else {
				xslFile = new File(this.getServer().getRootDirectory(),  "WWW/otweb/osconfirm.xsl");
				OSConfirmDisplayGenerator apptschedGen = new OSConfirmDisplayGenerator(m_session, m_browserName, bEvent);
				myFactory = DocumentBuilderFactory.newInstance();
				myBuilder = myFactory.newDocumentBuilder();
				responseXML = myBuilder.newDocument();
				apptschedGen.CreateXML(responseXML);
			}
			
			XSLTHandler myHandler = new XSLTHandler();
			// The same variable now receives the full transformed page, which is what gets
			// appended below.
			msg = myHandler.Transform(responseXML, xslFile);
		}
		catch (IOException e) {
			msg = "Error, registered xsl file not found.";
		}
		catch (ParserConfigurationException pce) {
			msg = "Error, cannot configure document parser - " + pce.toString();
		}	
		g.append(msg);
		return(g);
	}
	
	// handles GET request
	public synchronized Reply get(Request request) {
		// Parses the query string, resolves or creates a session when scheduling is open,
		// otherwise picks a message explaining why it is closed, and always ends by rendering the
		// registration form.
		try {
			// Stays false in this method and is passed to CreateNewSession.
			boolean bPDA = false;
		    Reply reply = createDefaultReply(request, 200);
			String query = request.getQueryString();
			// A missing query becomes an empty string so getBytes has something to read and the
			// decoder parses no values.
			if (query == null)
				query = "";
			InputStream in = new ByteArrayInputStream(query.getBytes());
			URLDecoder data = new URLDecoder(in,this.getOverrideFlag());
			data.parse();
		
			String msg = "";
			// The shared fields are cleared at the start so no session or contact from an earlier
			// request reaches this form.
			m_browserName = request.getUserAgent();
			m_contact = null;
			m_session = null;

			// first, check parameters for login
			String sessionid = data.getValue("session");
			String edit = data.getValue("edit");
			// Scheduling is open only when clients are accepted, online scheduling is active and
			// the database has not disabled it; the same three-part test is computed again when
			// the form is generated below.
			if (OTPServer.GetServer().AcceptClients() && OTPServer.GetServer().OnlineSchedulingActive() && ! OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled()) {
				OnlineSession curSession = null;
					
				// check session key
				if ((sessionid != null) && (! sessionid.isEmpty())) {
					// The public session key is decoded to the internal ID the scheduling manager
					// uses; a lookup that finds nothing leaves curSession null.
					String ID = SessionID.Decode(sessionid);
					curSession = OTPServer.GetServer().GetOnlineSchedManager().GetSession(ID);
				}
				if (curSession == null) {	
					// An edit needs a live session, so without one the login page is rendered with
					// an expiry message and returned at once.
					if (edit != null) {
						File xslFile = new File(this.getServer().getRootDirectory(),  "WWW/otweb/oslogin.xsl");
						// m_session is still null here; the login generator receives it as is.
						OSLoginDisplayGenerator loginGen = new OSLoginDisplayGenerator(m_session, 0, "", "Your session has expired.  Please log-in again.", (OTPServer.GetServer().AcceptClients() && OTPServer.GetServer().OnlineSchedulingActive()), m_browserName);
						DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
						DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
						Document responseXML = myBuilder.newDocument();
						loginGen.CreateXML(responseXML);
						XSLTHandler myHandler = new XSLTHandler();
						String response = myHandler.Transform(responseXML, xslFile);
						OTPHtmlGenerator g = new OTPHtmlGenerator("Online Appointment Scheduling");
						g.emitBODYTag(false);
						g.append(response);
						reply.setStream(g);
						reply.setNoCache();
						return(reply);
					}
					Client connectedClient = request.getClient();
					InetAddress inetAddress = connectedClient.getInetAddress();
					// if here, then invalid id key so create a new session
					OnlineSession newSession = OTPServer.GetServer().GetOnlineSchedManager().CreateNewSession("", inetAddress, false, bPDA);
					m_session = newSession;
				}
				else {
					// A found session is kept alive; in edit mode its stored email finds the
					// contact that prefills the form.
					curSession.KeepActive();
					m_session = curSession;
					if (edit != null)
						m_contact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(m_session.GetEmail());
				}
			}
			else if (OTPServer.GetServer().WasDemo()) {
				if (OTPServer.GetServer().OEMVersion())	
					msg = "Your demo has expired.";
				else
					msg = "Your demo has expired. To obtain a license, call toll-free: 1-800-555-0100 or visit <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
			}
			else if (OTPServer.GetServer().AnnualExpired()) {
				if (OTPServer.GetServer().OEMVersion())	
					msg = "This license has expired.";
				else
					msg = "This license has expired. To renew, call toll-free: 1-800-555-0100 or visit <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
			} 
			else if (OTPServer.GetServer().IsBusy() || OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled()) {
				msg = "Online Appointment Scheduling is temporarily unavailable.  Please try again later.";
			}
			else {
				if (OTPServer.GetServer().OEMVersion())
					msg = "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Online Appointment Scheduling.";
				else
					msg = "You do not have a registered copy of Acme Planner Online Appointment Scheduling."
										+ "  To purchase it, call toll-free: 1-800-555-0100 or visit <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
			}
			// Every path that gets here renders the form. The recomputed availability test is
			// false on every message branch, so those forms never accept logins. Edit mode is true
			// whenever the query had an edit parameter, whatever its value, and bRecordExists is
			// always false for a GET.
			reply.setStream(generateForm((OTPServer.GetServer().AcceptClients() && OTPServer.GetServer().OnlineSchedulingActive() && ! OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled()), msg, (edit != null), false));
			reply.setNoCache();
			return(reply);
		}
		catch (Exception e) {
			// Any exception becomes a 500 page that shows the exception text.
			Reply reply = createDefaultReply(request,500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append(e.toString());
			reply.setStream(g);
			reply.setNoCache();
			return(reply);
		}
	}
	
	// handles form post
	// request is http request, data is form values
	public synchronized Reply handle(Request request, URLDecoder data) {
		// The shared fields are reset before anything else so the forms built below see only this
		// submission's state.
		m_browserName = request.getUserAgent();
		m_contact = null;
		m_session = null;
		
		try {
		  Reply reply = createDefaultReply(request, 200);
		  
		  // check if this is an account edit
		  String edit = data.getValue("edit");
		  // Only the exact text "true" turns on edit mode; the same value also feeds the
		  // record-exists flag in most error forms.
		  boolean bEdit = edit.equals("true");
		  
		  // check for spam bots
		  boolean bSpambot = false;
		  // Decoy check: the form carries an encrypted key and three hidden decoy fields. A
		  // genuine submission fills exactly the decoy the key names, with a value that passes the
		  // numeric test below.
		  try {
			  String honeykey = data.getValue("sessionkey");
			  String honeypot1 = data.getValue("altaddress");
			  String honeypot2 = data.getValue("altphone");
			  String honeypot3 = data.getValue("altemail");
			  // A missing or empty key is counted as a bot without further checks.
			  if ((honeykey == null) || (honeykey.isEmpty()))
				  bSpambot = true;
			  else {  // decrypt, only the field at the decoded index may hold a value
				  // decrypt string
				  honeykey = OTPUtils.Decrypt(honeykey);
				  // get the index to the filled field
				  int honeyindex = Integer.parseInt(honeykey.substring(0,1));
				  // get the good string
				  String honeystring = "";
				  // Each case requires the indexed decoy to be non-empty and the other two to be
				  // empty. An index outside 1 to 3 matches no case and leaves honeystring empty,
				  // which the else below counts as a bot.
				  switch (honeyindex) {
				    case 1:  
				    	if ((honeypot1.isEmpty()) || (! honeypot2.isEmpty()) || (! honeypot3.isEmpty()))
				    		bSpambot = true;
				    	else
				    		honeystring = honeypot1;
				    	break;
				    case 2:  
				    	if ((! honeypot1.isEmpty()) || (honeypot2.isEmpty()) || (! honeypot3.isEmpty()))
				    		bSpambot = true;
				    	else
				    		honeystring = honeypot2;
				    	break;
				    case 3:  
				    	if ((! honeypot1.isEmpty()) || (! honeypot2.isEmpty()) || (honeypot3.isEmpty()))
				    		bSpambot = true;
				    	else
				    		honeystring = honeypot3;
				    	break;
				  }
				  // The chosen decoy is decrypted, parsed as a long and divided by the divisor
				  // from the key. For example, a key decrypting to "245" selects altphone with
				  // divisor 45; a decoy decrypting to "900" gives 900 / 45 = 20, which must equal
				  // OSRegisterDisplayGenerator.honeyValue.
				  if ((! bSpambot) && (! honeystring.isEmpty())) {  // still might be a bot
					  honeystring = OTPUtils.Decrypt(honeystring);
					  // get the value we need to check against
					  int honeyHash = Integer.parseInt(honeykey.substring(1));
					  // the decoded value divided by the hash should match this
					  long honeyvalue = Long.parseLong(honeystring) / honeyHash;
					  if (honeyvalue != OSRegisterDisplayGenerator.honeyValue)
						  bSpambot = true;
				  }
				  else
					  bSpambot = true;
			  }
		  }
		  catch (Exception e) {  // signals honeypots may have been changed, always assume it's a bot
			  // Any failure during the check, such as a non-numeric key or a zero divisor, is
			  // logged and counted as a bot.
			  OTPUtils.LogException(e);
			  bSpambot = true;
		  }
		  
		  if (bSpambot) {  // trapped spam bot
				// generate error
		        Client connectedClient = request.getClient();
		        InetAddress inetAddress = connectedClient.getInetAddress();
				// The client address is logged, and the form comes back refusing logins, with
				// bEdit used for both the edit and record-exists flags.
				OTPUtils.Log("Detected spam bot attempt on online scheduling registration form from ip: " + inetAddress.getHostAddress(), 1);
				reply.setStream(generateForm(false, "You seem to be a spam bot.  Please try again as a human.", bEdit, bEdit));
				reply.setNoCache();
				return(reply);
		  }
		  
		  	// decode the session id and get the session
		  	String sessionid = data.getValue("sessionid");
		  	// The post carries the session under "sessionid", while get reads "session" from the
		  	// query.
		  	String ID = SessionID.Decode(sessionid);
		  	OnlineSession curSession = OTPServer.GetServer().GetOnlineSchedManager().GetSession(ID);
		  	if (curSession == null) {	// session id expired
				// An expired session in edit mode gets the login page, as in get.
				if (edit.equals("true")) {
					File xslFile = new File(this.getServer().getRootDirectory(),  "WWW/otweb/oslogin.xsl");
					OSLoginDisplayGenerator loginGen = new OSLoginDisplayGenerator(m_session, 0, "", "Your session has expired.  Please log-in again.", (OTPServer.GetServer().AcceptClients() && OTPServer.GetServer().OnlineSchedulingActive()), m_browserName);
					DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
					Document responseXML = myBuilder.newDocument();
					loginGen.CreateXML(responseXML);
					XSLTHandler myHandler = new XSLTHandler();
					String response = myHandler.Transform(responseXML, xslFile);
					OTPHtmlGenerator g = new OTPHtmlGenerator("Online Appointment Scheduling");
					g.emitBODYTag(false);
					g.append(response);
					reply.setStream(g);
					reply.setNoCache();
					return(reply);
				}
	            Client connectedClient = request.getClient();
	            InetAddress inetAddress = connectedClient.getInetAddress();
	            // if here, then invalid id key so create a new session
	            OnlineSession newSession = OTPServer.GetServer().GetOnlineSchedManager().CreateNewSession("", inetAddress, false, false);
	            m_session = newSession;
	        }
	        else {
	        	curSession.KeepActive();
	        	m_session = curSession;
	        }
		    // check if clients are accepted and online appt scheduling enabled
		  	if (OTPServer.GetServer().AcceptClients() && ! OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled()) {
		  		// first make sure an e-mail is entered
		  		String email = data.getValue("email").trim();
		  		// Email, then password, then name, then daytime phone are checked in turn, and the
		  		// first one missing decides which message the form shows.
		  		if (! email.isEmpty()) {
		  			String password = data.getValue("password").trim();
		  			if (! password.isEmpty()) {
				  		// first make sure a name is entered
		  				String firstname = data.getValue("firstname");
		  				// Optional text fields that are absent become empty strings so the
		  				// emptiness tests below can treat them alike.
		  				if (firstname != null)
		  					firstname = firstname.trim();
		  				else
		  					firstname = "";
		  				String mi = data.getValue("middleinit");
		  				if (mi != null)
		  					mi = mi.trim();
		  				else
		  					mi = "";
		  				String lastname = data.getValue("lastname");
		  				if (lastname != null)
		  					lastname = lastname.trim();
		  				else
		  					lastname = "";
		  				// A name needs a last name plus a first name or a middle initial. For
		  				// example, first "", middle "J", last "Doe" passes, while first "Ann" with
		  				// an empty last name fails.
		  				if (((firstname.isEmpty()) && (mi.isEmpty())) || (lastname.isEmpty())) {
		  					reply.setStream(generateForm(true, "You must enter a first name or middle initial and a last name.", bEdit, bEdit));
		  				}
			  			else {
			  				String dayphone = data.getValue("workph").trim();
			  				if (! dayphone.isEmpty()) {
			  					// check for a contact
			  					boolean bNewRegistrant = true;
			  					OTPContact contact;
			  					// An edit looks the contact up by the session's current email,
			  					// since the submitted address may be a new one; a registration
			  					// looks it up by the submitted address.
			  					if (bEdit)
			  						contact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(m_session.GetEmail());
			  					else
			  						contact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(email);
			  					if (contact != null) {
			  						if (bEdit) {
			  							// before updating a record, check if we're changing e-mail addresses
			  							if (! email.equals(m_session.GetEmail())) {
			  								OTPContact othercontact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(email);
			  								if (othercontact != null) {
			  									m_contact = contact;
			  									reply.setStream(generateForm(true, "A record with this e-mail already exists.", true, true));
			  									reply.setNoCache();
			  									return(reply);
			  								}
			  							}
			  							// existing record, handled as an edit below
	  									bNewRegistrant = false;
			  						}
			  						else {
			  							// don't allow if the contact already registered
			  							if (! contact.GetPassword().isEmpty()) {
			  								reply.setStream(generateForm(true, "A record with this e-mail already exists.  Please select another e-mail address to register.", false, false));
			  								reply.setNoCache();
			  								return(reply);
			  							}
			  							// signals to overwrite an existing record
			  							// informs user of the existing contact and ask if they want to overwrite the existing record with the same e-mail address, phone, etc.
			  							String oktoupdate = data.getValue("update");
			  							// When the "update" field is exactly "false", the contact
			  							// is not treated as a new registrant, which leads to the
			  							// final branch asking whether to overwrite the record.
			  							if (oktoupdate.equals("false"))
			  								bNewRegistrant = false;  // do not want to overwrite
			  						}
			  					}
			  					else if (bEdit) {
			  						// An edit whose session email matches no contact cannot
			  						// continue, so an error form is returned.
			  						reply.setStream(generateForm(true, "Error accessing your information.", true, false));
			  						reply.setNoCache();
			  						return(reply);
			  					}
			  					else  // create new registration
			  						contact = new OTPContact();
			  					// set new/updated info
			  					contact.SetEmail(email);
			  					contact.SetPassword(password);
		  						// The stored prefix is kept, since the form has no prefix field.
		  						contact.SetName(contact.GetPrefix(), firstname, mi, lastname);
			  					
			  					// store the other field information
			  					String altphone = data.getValue("mobileph");
			  					if (altphone != null)
			  						altphone = altphone.trim();
			  					else
			  						altphone = "";
		  						// Empty optional inputs keep the stored values instead of clearing
		  						// them; for example, a blank mobile field keeps GetMobilePhone,
		  						// while home phone and fax always keep their stored values.
		  						contact.SetPhoneNumbers(dayphone, contact.GetHomePhone(), (altphone.isEmpty() ? contact.GetMobilePhone() : altphone), contact.GetFax());
			  					String company = data.getValue("company");
			  					if (company != null)
			  						company = company.trim();
			  					else
			  						company = "";
		  						// Company is overwritten only when one was entered.
		  						if (! company.isEmpty())
		  							contact.SetCompanyName(company);
			  					String address = data.getValue("address");
			  					if (address != null)
			  						address = address.trim();
			  					else
			  						address = "";
			  					String address2 = data.getValue("address2");
			  					if (address2 != null)
			  						address2 = address2.trim();
			  					else
			  						address2 = "";
			  					String city = data.getValue("city");
			  					if (city != null)
			  						city = city.trim();
			  					else
			  						city = "";
			  					String state = data.getValue("state");
			  					if (state != null)
			  						state = state.trim();
			  					else
			  						state = "";
			  					String country = data.getValue("country");
			  					if (country != null)
			  						country = country.trim();
			  					else
			  						country = "";
			  					String zip = data.getValue("zip");
			  					if (zip != null)
			  						zip = zip.trim();
			  					else
			  						zip = "";
		  						// Each address part follows the same rule: an empty input keeps
		  						// the stored value.
		  						contact.SetAddress((address.isEmpty() ? contact.GetAddress() : address),
		  										   (address2.isEmpty() ? contact.GetAddress2() : address2),
		  										   (city.isEmpty() ? contact.GetCity() : city),
		  										   (state.isEmpty() ? contact.GetState() : state),
		  										   (country.isEmpty() ? contact.GetCountry() : country),
		  										   (zip.isEmpty() ? contact.GetZip() : zip)
		  						);
			  					// A new registrant is stored as pending under the session, sent a
			  					// confirmation link, and shown the confirmation page only if the
			  					// email went out.
			  					if (bNewRegistrant) {   // a new registrant (not updating existing contact)
									// send confirmation e-mail for the new registration
		  							boolean bOK = true;
		  							// The pending registrant holds the session ID, the contact,
		  							// and the session's selected event, date and search info.
		  							OnlineRegistrant newRegistrant = new OnlineRegistrant(m_session.GetIDString(), contact, m_session.SelectedEvent(), m_session.SelectedDate(), m_session.GetFindInfo());
		  							OTPServer.GetServer().GetOnlineRegManager().AddRegistrant(newRegistrant);
		  							// build the link
		  							String url = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedURL();
		  							String port = Integer.toString(this.getServer().getPort());
		  							if (url.isEmpty()) {
		  								// no URL configured, ask the vendor's service for the external address
		  								try {
		  									URL otweburl = new URL("http://www.vendor.example/cgi-bin/reportip.cgi");
		  									URLConnection otserverconnection = otweburl.openConnection();
		  									BufferedReader in = new BufferedReader(new InputStreamReader(otserverconnection.getInputStream()));
		  									String urltext = in.readLine();
		  									in.close();
		  									((HttpURLConnection)otserverconnection).disconnect();
		  									url = urltext;
		  								}
		  								catch (IOException ioe) {  // couldn't reach the service, use local ip
		  									InetAddress localAddress = InetAddress.getLocalHost();
		  									url = localAddress.getHostAddress();
		  								}
		  							}
		  							if (! url.endsWith(":" + port))
		  								url += ":" + port;
		  							if ((! url.startsWith("http://")) && (! url.startsWith("https://"))) {
				  						Properties serverProp = this.getServer().getProperties();
				  						if (serverProp.get("org.w3c.jigsaw.http.ClientFactory") == null)
				  							url = "http://" + url;
				  						else
				  							url = "https://" + url;
		  							}
		  							// The link carries the encoded form of the session ID that the
		  							// registrant was built with.
		  							String link = url + "/otweb/OTOSConfirm?session=" + m_session.GetEncodedIDString();
		  							String companyname = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany();
		  							// e-mail the link
		  							boolean bEventSelected = (! newRegistrant.GetEventID().isEmpty());
		  							try {
		  								String emailText;
		  								if (bEventSelected)
		  									emailText = "Hello,\r\r" +
		  												"You are receiving this e-mail because this address was used to register with our online appointment scheduling system.\r\r" +
		  												"You will be able to log-in and complete your selected appointment once you confirm this registration.\r\r" +
		  												"Please click on this link to confirm your registration by " + newRegistrant.GetExpireDateTime() + ": " + link + "\r\r" +
		  												"If you did not initiate this request, simply delete this e-mail.\r\r" +
		  												"Thank you,\r" +
		  												companyname;
		  								else	
		  									emailText = "Hello,\r\r" +
		  												"You are receiving this e-mail because this address was used to register with our online appointment scheduling system.\r\r" +
		  												"Please click on this link to confirm your registration by " + newRegistrant.GetExpireDateTime() + ": " + link + "\r\r" +
		  												"If you did not initiate this request, simply delete this e-mail.\r\r" +
		  												"Thank you,\r" +
		  												companyname;
		  								// Mail goes from the configured SMTP address to the
		  								// contact's email, with carriage returns separating the
		  								// lines.
		  								OTPServer.GetServer().GetMailer().SendEMail(OTPServer.GetServer().GetDBAccess().GetSMTPEmail(), contact.GetEmail(), "Confirmation for " + companyname + " Online Appointment Scheduling Registration", emailText, false);
		  								OTPUtils.Log("Registration confirmation e-mail sent.", 10);
		  							}
		  							catch (Exception e) {
		  								// If sending fails, the pending registrant is removed and
		  								// the form is shown again with the entered data, so the
		  								// user can correct the address.
		  								bOK = false;
		  								OTPUtils.Log("Error sending confirmation email: " + e.getMessage(), 12);
		  								OTPServer.GetServer().SetMsg("Error sending confirmation email: " + e.getMessage());
		  							}
		  							if (bOK)
		  								reply.setStream(generateReply(false, false, bEventSelected));
		  							else {
		  								m_contact = contact;
		  								OTPServer.GetServer().GetOnlineRegManager().RemoveRegistrant(newRegistrant);
		  								reply.setStream(generateForm(true, "Unable to send confirmation e-mail, please enter a valid e-mail address.", false, false));
		  							}
		  						}
				  				else if (bEdit) {  // edits all the other fields
				  					// When the email is unchanged, the contact is stamped with the
				  					// time in the session's time zone, the configured scheduling
				  					// owner as modifier and a revision one higher, then committed,
				  					// and the server is told that contacts changed.
				  					if (m_session.GetEmail().equals(email)) {  // email hasn't changed, just update
				  		        		OTPUser user = OTPServer.GetServer().GetUser(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedOwner());
				  						Calendar curCal = Calendar.getInstance(m_session.GetTimeZone());
				  						contact.SetLastModified(curCal.getTime());	// set last modified date
				  						contact.SetModifiedBy(user);			// set who modified the contact
				  						contact.SetRevision(contact.GetRevision() + 1);		// increment revision
				  						contact.Modified();
				  						contact.CommitToDB();
				  						OTPServer.GetServer().ContactsChanged();
				  						reply.setStream(generateReply(true, false, false));
				  					}
				  					else {  // e-mail changed, confirm the new address first
			  							boolean bOK = true;
			  							// A changed address is held as a pending registrant marked
			  							// not new; the change waits until the emailed link is
			  							// confirmed.
			  							OnlineRegistrant newRegistrant = new OnlineRegistrant(m_session.GetIDString(), contact, m_session.SelectedEvent(), m_session.SelectedDate(), m_session.GetFindInfo());
			  							newRegistrant.SetNewRegistrant(false);
			  							OTPServer.GetServer().GetOnlineRegManager().AddRegistrant(newRegistrant);
			  							// build the link
			  							String url = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedURL();
			  							String port = Integer.toString(this.getServer().getPort());
			  							if (url.isEmpty()) {
			  								// no URL configured, ask the vendor's service for the external address
			  								try {
			  									URL otweburl = new URL("http://www.vendor.example/cgi-bin/reportip.cgi");
			  									URLConnection otserverconnection = otweburl.openConnection();
			  									BufferedReader in = new BufferedReader(new InputStreamReader(otserverconnection.getInputStream()));
			  									String urltext = in.readLine();
			  									in.close();
			  									((HttpURLConnection)otserverconnection).disconnect();
			  									url = urltext;
			  								}
			  								catch (IOException ioe) {  // couldn't reach the service, use local ip
			  									InetAddress localAddress = InetAddress.getLocalHost();
			  									url = localAddress.getHostAddress();
			  								}
			  							}
			  							if (! url.endsWith(":" + port))
			  								url += ":" + port;
			  							if ((! url.startsWith("http://")) && (! url.startsWith("https://"))) {
					  						Properties serverProp = this.getServer().getProperties();
					  						if (serverProp.get("org.w3c.jigsaw.http.ClientFactory") == null)
					  							url = "http://" + url;
					  						else
					  							url = "https://" + url;
			  							}
			  							// "&exists=true" marks this link as confirming an address
			  							// change rather than a new registration.
			  							String link = url + "/otweb/OTOSConfirm?session=" + m_session.GetEncodedIDString() + "&exists=true";
			  							String companyname = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany();
			  							// e-mail the link
			  							try {
			  								OTPServer.GetServer().GetMailer().SendEMail(OTPServer.GetServer().GetDBAccess().GetSMTPEmail(), contact.GetEmail(), "Confirmation for " + companyname + " Online Appointment Scheduling Account Change", "Hello,\r\r" +
			  																				"You are receiving this e-mail because this address was used to update your account in our online appointment scheduling system.\r\r" +
			  																				"Please click on this link to confirm the change to this e-mail address by " + newRegistrant.GetExpireDateTime() + ": " + link + "\r\r" +
			  																				"If you did not initiate this request, simply delete this e-mail.\r\r" +
			  																				"Thank you,\r" +
			  																				companyname, false);
			  								OTPUtils.Log("E-mail address change confirmation e-mail sent.", 10);
			  							}
			  							catch (Exception e) {
			  								bOK = false;
			  								OTPUtils.Log("Error sending confirmation email: " + e.getMessage(), 12);
			  								OTPServer.GetServer().SetMsg("Error sending confirmation email: " + e.getMessage());
			  							}
			  							// The account page reports that a confirmation email was
			  							// sent, passing whether the session has an event selected.
			  							if (bOK)
			  								reply.setStream(generateReply(true, true, (! m_session.SelectedEvent().isEmpty())));
			  							else {
			  								m_contact = contact;
			  								OTPServer.GetServer().GetOnlineRegManager().RemoveRegistrant(newRegistrant);
			  								reply.setStream(generateForm(true, "Unable to send confirmation e-mail, please enter a valid e-mail address.", false, true));
			  							}
				  					}
				  				}
				  				else {
				  					// An existing contact without an online account, where
				  					// "update" was "false", is shown prefilled with a question
				  					// about overwriting it.
				  					m_contact = contact;
				  					reply.setStream(generateForm(true, "A record with this e-mail already exists, do you wish to update it with this information?", false, true));
				  				}
			  				}
			  				else
			  					reply.setStream(generateForm(true, "You must enter a daytime phone number.", bEdit, bEdit));
			  			}
		  			}
			  		else
			  			reply.setStream(generateForm(true, "You must enter a password.", bEdit, bEdit));
		  		}
		  		else
		  			reply.setStream(generateForm(true, "You must enter your e-mail.", bEdit, bEdit));
		  	}
		  	else
					reply.setStream(generateForm(false, "Temporarily unavailable.  Please try again later.", bEdit, bEdit));
			// Every branch that did not return early shares this no-cache setting and return.
			reply.setNoCache();
		  	return(reply);
		}
		catch (Exception e) {
			// Any exception, including a failed lookup or mail setup, becomes a 500 page that
			// shows the exception text.
			Reply reply = createDefaultReply(request,500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append(e.toString());
			reply.setStream(g);
			reply.setNoCache();
			return(reply);
		}
	}
	
	// constructor
	public OTOSRegister() {
		// Both fields start null; each request sets its own values in get or handle.
		m_session = null;
		m_contact = null;
	}
}
