/*
 * Serves the find dialog and its results as a Jigsaw postable frame. A GET decodes the query
 * string, looks up the client session and renders the dialog by filling a DOM with
 * FindDialogDisplayGenerator and transforming it with finddialog.xsl. A POST to handle reads the
 * form, builds event and contact search parameters according to the numeric find selection, asks
 * the database for matches and passes them to generateReply. That method either renders them
 * through findresults.xsl or sorts them into the session's contact list and returns a success
 * template. The instance fields carry state from get and handle into the two generators, so they
 * must be set before a generator runs.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.EventSearchParams;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.db.support.IDNameElement;
import com.dalbetec.otserver.utils.IteratorException;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.XSLTHandler;
import com.dalbetec.otserver.webclient.session.ClientSession;
import com.dalbetec.otserver.webclient.session.SessionID;
import com.dalbetec.otserver.webclient.xmlgen.FindDialogDisplayGenerator;
import com.dalbetec.otserver.webclient.xmlgen.FindResultsDisplayGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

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

/**
* Implementation of class responsible for generating HTML find page content.
*/
public class OTPClientFind extends PostableFrame
{
	
	/**
	* The name attribute.
	*/
	protected static int  ATTR_NAME = -1;

	/**
	* Class initializer.
	*/
	static {
		// Registers a "name" string attribute for this class with the Jigsaw registry and keeps
		// the returned index in ATTR_NAME; if the class cannot be loaded the JVM exits.
		Class<?> frameClass = null;
		Attribute nameAttribute = null;
		try {
			frameClass = Class.forName("com.dalbetec.otserver.resources.OTPClientFind");	
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		nameAttribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(frameClass, nameAttribute);
	}
	
    /**
     * Session used by both generators; get assigns it when the decoded session is found.
     */
    protected ClientSession 	m_session = null;
    protected String 			m_eventAction = "/otweb/OTPClientFind";
    /**
     * Raw start, end and default-selection values from the GET query, passed unchanged to the
     * dialog generator.
     */
    protected String 			m_start = "";
    protected String 			m_end = "";
    protected String 			m_select = "";
    /**
     * Result of the last database search, written by handle and then read and reordered by
     * generateReply.
     */
    protected FindResult 		m_findResult;
    /**
     * Find selection from the form: 1 searches events, 2 searches contacts, 3 searches events
     * while also checking contacts.
     */
    protected int				m_searchIndex;
    /**
     * True only when the posted listselect value equals "contactlist".
     */
    protected boolean			m_bReturnContacts;
	
    /**
     * Errors are caught and appended to the page as text, so the caller always gets a page back.
     */
    protected final HtmlGenerator generateForm()
	{
		OTPHtmlGenerator page = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Search");
		page.emitBODYTag(false);
		try
		{
			// The stylesheet path is resolved against the server's root directory.
			File xslFile = new File( getServer().getRootDirectory(),
									 "WWW/otweb/finddialog.xsl");		
			FindDialogDisplayGenerator findDialogGen = new FindDialogDisplayGenerator(m_session, m_start, m_end, m_select);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document responseDoc = builder.newDocument();
			findDialogGen.CreateXML(responseDoc);
			XSLTHandler xslHandler = new XSLTHandler();
			String response = xslHandler.Transform(responseDoc, xslFile);
			page.append(response);
		}
		catch (java.io.IOException e)
		{
			page.append("Error, find dialog xsl file not found");
		}
		catch (ParserConfigurationException pce) {
		   page.append("Error, cannot configure document parser - " + pce.toString());
		}
		return page;
	}

    protected HtmlGenerator generateReply(EventSearchParams eventParams)
	{
		OTPHtmlGenerator page = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Search Results");
		page.emitBODYTag(false);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document responseDoc = builder.newDocument();

			// Selection 1, or selection 3 without a contact list request, renders through XSLT;
			// any other case fills the session's contact list instead. For example, selection 3
			// with listselect=contactlist takes the else branch.
			if ((m_searchIndex == 1) || ((m_searchIndex == 3) && (!m_bReturnContacts)))
			{
				File xslFile = new File( getServer().getRootDirectory(),
										 "WWW/otweb/findresults.xsl");		
				FindResultsDisplayGenerator findResultsGen = new FindResultsDisplayGenerator(m_session, 
																							 m_findResult, 
																							 eventParams.searchString, eventParams.dateRange, eventParams.checkContacts);
				findResultsGen.CreateXML(responseDoc);
				XSLTHandler xslHandler = new XSLTHandler();
				String response = xslHandler.Transform(responseDoc, xslFile);
				page.append(response);
			}
			else
			{
				Object[] elementArray;

				if ((m_searchIndex == 3) && (m_bReturnContacts))
				{
					// Each found event's contact ids are resolved to id and name entries; a
					// contact attached to two found events is added twice.
					Vector<Object> contactList = new Vector<Object>();

					Enumeration<Object> eventEnum = m_findResult.m_foundList.elements();
					while (eventEnum.hasMoreElements()) {
						OTPEvent event = (OTPEvent)eventEnum.nextElement();
						Enumeration<String> contactEnum = event.GetContacts().elements();

						while (contactEnum.hasMoreElements()) {
							// Get the contact for this id
							String contactID = (String)contactEnum.nextElement();
							OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByUniqueID(contactID);
							IDNameElement contactInfo = new IDNameElement();
							contactInfo.m_id = contact.GetID();
							contactInfo.m_Lastname = contact.GetLastName();
							contactInfo.m_Firstname = contact.GetFirstName();
							contactList.add(contactInfo);
						}
					}

					elementArray = contactList.toArray();
				}
				else
				{
					// For a contact search the found list already holds the elements to sort.
					elementArray = m_findResult.m_foundList.toArray();
				}
				// Sorting uses natural ordering, so the elements must be mutually Comparable; a
				// ClassCastException would reach the generic catch below.
				java.util.Arrays.sort(elementArray);
				// The vector is refilled in place, so the same object handed to the contact list
				// handler holds the sorted order.
				m_findResult.m_foundList.removeAllElements();
       			m_findResult.m_foundList.addAll(java.util.Arrays.asList(elementArray));

				m_session.GetContactListHandler().setList(m_findResult.m_foundList);
				m_session.GetContactListHandler().SetFoundList(true);

				File successFile = new File( getServer().getRootDirectory(),
										 "WWW/otweb/contactfindsuccess.html");		
				String template = OTPUtils.StringFromFile(successFile);
				page.append(template);
			}
		}
		catch (java.io.IOException e)
		{
			page.append("Error, find results xsl file not found");
		}
		catch (IteratorException e)
		{
			page.append("Error, cannot initialize found list");
		}
		catch (ParserConfigurationException pce) {
		   page.append("Error, cannot configure document parser - " + pce.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
			page.append("Error, unable to complete find or report");
		}

		return page;
	}
	
	/**
	 * Generate the "GET" reply.
	 * @param request The web client request object.
	 * @exception ProtocolException If the request is not well-formed.
	 * @return A reply object.
	 */
	public Reply get(Request request)
		throws ProtocolException
	{
		try {
			// Starts with a 200 reply; an expired session still gets a 200 with the
			// expired-session page.
			Reply reply = createDefaultReply(request, 200);
				String query = request.getQueryString();
					// A request without a query string makes getBytes throw a
					// NullPointerException, which the last catch turns into a 500 page.
					InputStream input =
						new ByteArrayInputStream(query.getBytes());
						URLDecoder data = new URLDecoder(input,
						getOverrideFlag());
						data.parse();
						String encodedID = data.getValue("session");
						m_start = data.getValue("startdate");
						m_end = data.getValue("enddate");
						m_select = data.getValue("defaultto");

						// Check if session is still there
						String sessionId = SessionID.Decode(encodedID);
						ClientSession curSession =
							OTPServer.GetServer().GetWebClientManager().
							GetSession(sessionId);
					
			if (curSession != null)
			{
				// Refreshes the session's activity before the dialog is built for it.
				curSession.KeepActive();
				m_session = curSession;
				reply.setStream(generateForm());
			}
			else
			{
				HtmlGenerator page = new HtmlGenerator(
					OTPServer.GetServer().fAppName + " Error");
				page.emitBODYTag(false);

				String response = OTPUtils.GetWebClientSessionExpiredPage(
					getServer());
				page.append(response);
				reply.setStream(page);
			}

			reply.setNoCache();
				return reply;
		} catch (org.w3c.jigsaw.forms.URLDecoderException e) {
			// Form decoding and read failures become 400 replies thrown as HTTPException rather
			// than returned.
			Reply error = request.makeReply(400);
				error.setContent("Invalid request:unable to decode form data.");
				throw new HTTPException(error);
		} catch (IOException e) {
			Reply error = request.makeReply(400);
				error.setContent("Invalid request: unable to read form data.");
				throw new HTTPException(error);
		} catch (Exception e) {
				// Send any other error back to the client
				Reply reply = createDefaultReply(request, 500);
				HtmlGenerator page = new HtmlGenerator(
					OTPServer.GetServer().fAppName + " Error");
				page.emitBODYTag(false);
				page.append(e.toString());
				reply.setStream(page);
				reply.setNoCache();
				return reply;
		}
	}

	/**
	 * Handle the posted find form.
	 * @param request The web client request.
	 * @param data The request's form processed data.
	 */
	public Reply handle(Request request, URLDecoder data)
	{
		// The reply starts at 200 and is replaced with a 500 reply if parsing or the search fails.
		Reply reply = createDefaultReply(request, 200);
			try {
				// Get the session ID of the sender!
				String sessionID = data.getValue("sessionid");

				// Check if session is still there
				String sessionId = SessionID.Decode(sessionID);
				ClientSession curSession =
					OTPServer.GetServer().GetWebClientManager().
					GetSession(sessionId);
				if (curSession != null)
				{
					OTPUser sessionUser =
						OTPServer.GetServer().GetUser(curSession.GetUsername());
					String searchFor = data.getValue("findselect");
					
					if (searchFor != null)
					{
						// Remember the last find selection
						curSession.SetLastFind(searchFor);
						// A non-numeric findselect throws NumberFormatException and ends in the
						// 500 page; a missing one defaults to an event search.
						m_searchIndex = Integer.parseInt(searchFor);
					}
					else
					{
						m_searchIndex = 1;
					}

					EventSearchParams eventParams = new EventSearchParams();
					// Contacts are checked only for selection 3.
					eventParams.checkContacts = (m_searchIndex == 3);

					ContactSearchParams contactParams = 
						new ContactSearchParams();

					// Localize dates
					Calendar clientCal =
						Calendar.getInstance(curSession.GetTimeZone());

					// If events need to be searched
					if ((m_searchIndex == 1) || (m_searchIndex == 3))
					{
						eventParams.attendeeList = new Vector<String>();
						String attendees = data.getValue("attendeelist");

						// Usernames are separated by semicolons; StringTokenizer skips empty
						// tokens, so "a;;b" yields two users, each stored by path name.
						StringTokenizer tokenString =
							new StringTokenizer(attendees, ";", false);
						while (tokenString.hasMoreTokens())
						{
							String username = tokenString.nextToken();
							OTPUser user =
								OTPServer.GetServer().GetUser(username);
							eventParams.attendeeList.add(user.GetPathName());
						}

						SimpleDateFormat clientDateFormat = 
							new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
						clientDateFormat.setCalendar(clientCal);
						
						eventParams.searchString = data.getValue("searchfor");
						String startDate;
						startDate = data.getValue("startdate");
						String endDate;
						endDate = data.getValue("enddate");
						String startHour = data.getValue("starthour");
						String startMinute = data.getValue("startmin");
						String startTOD = data.getValue("starttod");
						String endHour = data.getValue("endhour");
						String endMinute = data.getValue("endmin");
						String endTOD = data.getValue("endtod");
						// The date and the separate hour, minute and AM/PM fields are joined with
						// "T", ":" and a space so that the string matches the patterns below.
						String eventStartStr =		
							startDate + "T" + startHour + ":" + startMinute + 
							" " + startTOD;
						String eventEndStr = 
							endDate + "T" + endHour + ":" + endMinute + " " + 
							endTOD;
						Date eventStart = null;
						// The month-name pattern is tried first and the numeric month pattern
						// second; a failure of the second reaches the ParseException handler and a
						// 500 reply.
						try {
							eventStart = clientDateFormat.parse(eventStartStr);
						} catch (java.text.ParseException pe) {
							// Try the default format
							SimpleDateFormat altClientDateFormat = 
								new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
							altClientDateFormat.setCalendar(clientCal);
							eventStart = altClientDateFormat.parse(
								eventStartStr);
						}
						Date eventEnd = null;
						try {
							eventEnd = clientDateFormat.parse(eventEndStr);
						} catch (java.text.ParseException pe) {
							// Try the default format
							SimpleDateFormat altClientDateFormat = 
								new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
							altClientDateFormat.setCalendar(clientCal);
							eventEnd = altClientDateFormat.parse(eventEndStr);
						}
						eventParams.dateRange = new DateRange(eventStart, 
							eventEnd);
						String description = data.getValue("description");
						// Checkbox fields count as selected whenever they are present; their
						// values are not read.
						eventParams.checkDescription = 
							(description != null);
						String agenda = data.getValue("agenda");
						eventParams.checkAgenda = (agenda != null);
						String custom = data.getValue("custom");
						eventParams.checkCustomFields = (custom != null);
						String labelID = data.getValue("label");
						// Label and keyword ids must be integers or parsing throws.
						int labelId = Integer.parseInt(labelID);
						eventParams.labelID = labelId;
						String keywordID = data.getValue("keyword");
						int keywordId = Integer.parseInt(keywordID);
						eventParams.keywordID = keywordId;
					}

					// If contacts need to be searched
					if ((m_searchIndex == 2) || (m_searchIndex == 3))
					{
						contactParams.ownerList = new Vector<String>();
						
						String names = data.getValue("ownerlist");
						StringTokenizer tokenString =
							new StringTokenizer(names, ";", false);

						while (tokenString.hasMoreTokens())
						{
							String username = tokenString.nextToken();
							OTPUser user =
								OTPServer.GetServer().GetUser(username);
							contactParams.ownerList.add(user.GetPathName());
						}

						contactParams.searchString = data.getValue("searchforcontacts");
						contactParams.fieldNum = Integer.parseInt(data.getValue("searchin"));
						contactParams.compareIndex = Integer.parseInt(data.getValue("compare"));
						
						// When the searched field number is 22, the search string is read as one
						// date, or as two dates when the compare index is 5.
						if (contactParams.fieldNum == 22)
						{
							// If comparison is within a date range
							String firstDate;
							String secondDate = "";
							if (contactParams.compareIndex == 5)
							{
								// A range is written "first..second" and split at the first "..":
								// for "X..Y" the first date is X and the second is Y. Without ".."
								// the index is -1, and substring throws.
								int pos = contactParams.searchString.indexOf("..");
								firstDate = contactParams.searchString.substring(
								   0, pos);
								secondDate = 
									contactParams.searchString.substring(
									pos + 2, contactParams.searchString.length());
							}
							else
							{
								firstDate = contactParams.searchString;
							}

							SimpleDateFormat clientDateFormat;
	 						clientDateFormat = 
								new SimpleDateFormat("MM/dd/yyyy");
							clientDateFormat.setCalendar(clientCal);
							contactParams.searchDate = clientDateFormat.parse(
								firstDate);

							// The second date is set only when a range supplied one.
							if (secondDate.length() > 0)
							{
								contactParams.searchDate2  = 
									clientDateFormat.parse(secondDate);
							}
						}

						String categoryID = data.getValue("category");
						int categoryId = Integer.parseInt(categoryID);
						contactParams.categoryID = categoryId;

						SimpleDateFormat clientDateFormat;

 						clientDateFormat = 
							new SimpleDateFormat("MMM dd, yyyy");
						clientDateFormat.setCalendar(clientCal);

						SimpleDateFormat altClientDateFormat;
 						altClientDateFormat = 
							new SimpleDateFormat("MMM dd, yyyy");
						altClientDateFormat.setCalendar(clientCal);

						// Created and modified dates are parsed with the calendar above; a
						// ParseException from the fallback attempt propagates to the handler.
						try {
							contactParams.createdOn =
								clientDateFormat.parse(
								data.getValue("createddate"));
						} catch (java.text.ParseException pe) {
							contactParams.createdOn = 
								altClientDateFormat.parse(
								data.getValue("createddate"));
						}
						// The compare codes for created and modified dates are parsed as integers.
						contactParams.createdDateCompare = 
							Integer.parseInt(data.getValue("createddatecompare"));

						try {
							contactParams.modifiedOn =
								clientDateFormat.parse(
								data.getValue("modifieddate"));
						} catch (java.text.ParseException pe) { 
							contactParams.modifiedOn =
								altClientDateFormat.parse(
								data.getValue("modifieddate"));
						}
						contactParams.modifiedDateCompare = 
							Integer.parseInt(data.getValue("modifieddatecompare"));
					}
							
					// Get the record contacts flag	
					m_bReturnContacts = false;
					String returnList = data.getValue("listselect");

					if (returnList != null) 
					{ 
						m_bReturnContacts = returnList.equals("contactlist");
					} 

					// The event search receives both parameter sets, while a contact-only search
					// receives just the contact parameters.
					if ((m_searchIndex == 1) || (m_searchIndex == 3))
    	    		{
						// Ask database for event search
						m_findResult = 
							OTPServer.GetServer().GetDBAccess().FindEvents(
							sessionUser.GetName(), eventParams, contactParams);
					}
					else
					{
						// Ask database for contact find
						m_findResult = 
							OTPServer.GetServer().GetDBAccess().FindContacts(
							sessionUser.GetName(), contactParams, false);
					}

					// Generate the HTML content
					reply.setStream(generateReply(eventParams));
				}
				else
				{
					// A missing session still gets a 200 reply carrying the expired-session page.
					HtmlGenerator page = new HtmlGenerator(
						OTPServer.GetServer().fAppName + " Error");
					page.emitBODYTag(false);

					String response = OTPUtils.GetWebClientSessionExpiredPage(
						getServer());
					page.append(response);
					reply.setStream(page);
				}
			} catch (java.text.ParseException pe) {
				reply = createDefaultReply(request, 500);
				HtmlGenerator page = new HtmlGenerator(OTPServer.GetServer().
					fAppName + " Error");
				page.emitBODYTag(false);
				page.append(pe.toString());
				reply.setStream(page);
			} catch (Exception e) {
				reply = createDefaultReply(request, 500);
				HtmlGenerator page = new HtmlGenerator(OTPServer.GetServer().
					fAppName + " Error");
				page.emitBODYTag(false);
				page.append(e.toString());
				reply.setStream(page);
			}

		// Every reply from handle, including error replies, is marked as not cacheable.
		reply.setNoCache();
		return reply;
	}
}
