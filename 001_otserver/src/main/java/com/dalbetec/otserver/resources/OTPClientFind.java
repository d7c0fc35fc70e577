/*
 * Serves the web client's find page as a Jigsaw postable frame: get returns the search dialog,
 * built by filling a DOM document and transforming it with finddialog.xsl, and handle runs the
 * posted event, contact or combined search and returns the result page. Both decode the session
 * token first and answer with the session expired page when no session matches. They pass
 * per-request state to generateForm and generateReply through instance fields, and since both are
 * synchronized, one request cannot overwrite those fields mid-way through another. Contact results
 * are sorted and stored in the session's contact list handler rather than rendered here.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.EventSearchParams;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.db.support.IDNameElement;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.client.utils.IteratorException;
import com.dalbetec.otserver.web.client.xmlgen.FindDialogDisplayGenerator;
import com.dalbetec.otserver.web.client.xmlgen.FindResultsDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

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
 *
 * This class represents the /otweb/OTPClientFind resource. This class
 * is used to handle the find events page for client requests.
 *
 */

public class OTPClientFind extends PostableFrame {

    /**
     * The name attribute
     */
    protected static int ATTR_NAME = -1;
    
    /**
     * Session of the request being served; get and handle assign it before generateForm or
     * generateReply run, and those methods read it from here rather than taking it as an argument.
     */
    protected ClientSession m_session = null;
    protected String m_eventAction = "/otweb/OTPClientFind";
    
    //The default date range to use if none is selected
    protected String m_start = "";
    /**
     * m_start, m_end and m_select are overwritten from the startdate, enddate and defaultto query
     * values on every GET and passed unchanged to the find dialog generator.
     */
    protected String m_end = "";
    
    //The default radio button to check
    protected String m_select = "";
    
    //The result of the find
    protected FindResult m_findResult;
    
    //The find type [event/contact]
    protected int m_searchIndex;
    
    //Sets whether to return the contacts from the found list
    protected boolean m_bReturnContacts;

    /**
     * Registers the name attribute
     */
    static {
        Class clz    = null;
        Attribute at = null;
        
        // The class object is needed to register the attribute against it; if it cannot be
        // resolved, the stack trace is printed and the whole JVM exits with status 1.
        try {
            clz = Class.forName("com.dalbetec.otserver.resources.OTPClientFind");
        } catch (Exception e) {
            e.printStackTrace(); 
            System.exit(1);
        }
        
        at       = new StringAttribute("name", null, Attribute.EDITABLE);
        // The registry returns the index under which the editable string attribute name is stored
        // for this class, and ATTR_NAME keeps that index.
        ATTR_NAME = AttributeRegistry.registerAttribute(clz, at);
    }

    /**
     * Escapes the four characters &, <, > and the double quote, copying every other character
     * unchanged; for example a<b&c becomes a&lt;b&amp;c. The argument must not be null, because
     * its length is read at once.
     */
    private static String escapeHtml(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Generates the Find page form
     *
     * @return an HTML representation of the find form
     */

    protected final HtmlGenerator generateForm() {
        // Builds the dialog for m_session with the m_start, m_end and m_select defaults set by
        // get. FindDialogDisplayGenerator writes XML into an empty DOM document, and
        // finddialog.xsl, resolved under the server root directory, turns it into markup appended
        // after the body tag. Failures become an error line inside the page, so the caller still
        // receives a normal page.
        OTPHtmlGenerator g = new OTPHtmlGenerator(
                                   OTPServer.GetServer().fAppName + " Search");
        g.emitBODYTag(false);
        
        try {
            File xslFile = new File(getServer().getRootDirectory(), 
                                    "WWW/otweb/finddialog.xsl");
                                                
            FindDialogDisplayGenerator findDialogGen = new FindDialogDisplayGenerator(m_session, m_start, m_end, m_select);
            
            DocumentBuilderFactory myFactory 
                        = DocumentBuilderFactory.newInstance();

            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            
            Document responseXML = myBuilder.newDocument();
            
            // The generator must fill the document before the transform runs; otherwise the
            // stylesheet is applied to an empty document.
            findDialogGen.CreateXML(responseXML);
            
            XSLTHandler myHandler = new XSLTHandler();
            
            String response = myHandler.Transform(responseXML, xslFile);
        
            g.append(response);
        } catch (IOException e) {
            // Any IOException from the try block lands here, whatever its cause, and the page
            // shows only this fixed message.
            g.append("Error, find dialog xsl file not found");
        } catch (ParserConfigurationException pce) {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }
        
        return g;
    }

    /**
     * Generates the reply to the find request
     *
     * @param eventParams the event search parameters
     * @return an HTML representation of the find reply
     */

    protected HtmlGenerator generateReply(EventSearchParams eventParams) {
        // Chooses the result page from m_searchIndex and m_bReturnContacts, which handle sets: 1
        // is an event search, 3 an event search that also checks contacts, and any other index a
        // contact search. Event results are rendered through findresults.xsl. Contact results are
        // instead stored in the session's contact list handler, and the page carries the static
        // contactfindsuccess.html template.
        OTPHtmlGenerator g = new OTPHtmlGenerator(
                                 OTPServer.GetServer().fAppName + " Search Results");
        g.emitBODYTag(false); 
        
        try {
            DocumentBuilderFactory myFactory 
                        = DocumentBuilderFactory.newInstance();

            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            
            Document responseXML = myBuilder.newDocument();
            
            // Event list page, taken for plain event searches and for combined searches where the
            // events themselves are wanted; eventParams supplies the search text, date range and
            // contact flag that the results generator receives.
            if ((m_searchIndex == 1) || ((m_searchIndex == 3) && (!m_bReturnContacts)))
            {
                File xslFile = new File(getServer().getRootDirectory(), 
                                    "WWW/otweb/findresults.xsl");
                                                
                FindResultsDisplayGenerator findResultsGen = new FindResultsDisplayGenerator(m_session, m_findResult, eventParams.searchString, eventParams.dateRange, eventParams.checkContacts);
            
                findResultsGen.CreateXML(responseXML);
            
                XSLTHandler myHandler = new XSLTHandler();
            
                String response = myHandler.Transform(responseXML, xslFile);
        
                g.append(response);
            }
            else if ((m_searchIndex == 3) && (m_bReturnContacts))
            {
                //The search was a combined event/contact find result
                //But we are also returning contacts
                
                Vector contactList = new Vector();
                
                // Converts the found events into their contacts. Each event's contact IDs are
                // looked up by unique ID, and an ID with no matching contact is skipped, so the
                // list can be shorter than the number of IDs.
                Enumeration foundEvents = m_findResult.m_foundList.elements();
                
                while (foundEvents.hasMoreElements())
                {
                    OTPEvent event = (OTPEvent)foundEvents.nextElement();
                    
                    Enumeration contactIDs = event.GetContacts().elements();
                    
                    while (contactIDs.hasMoreElements())
                    {
                        String contactID = (String)contactIDs.nextElement();
                        
                        OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByUniqueID(contactID);

                        if (contact != null)
                        {
                            // Only the ID and the last and first names are copied into each list
                            // element.
                            IDNameElement contactInfo = new IDNameElement();

                            contactInfo.m_id = contact.GetID();
                            contactInfo.m_Lastname = contact.GetLastName();
                            contactInfo.m_Firstname = contact.GetFirstName();

                            contactList.add(contactInfo);
                        }
                    }
                }
                
                Object[] elementArray = contactList.toArray();

                // Arrays.sort uses the elements' natural ordering, so every element must be
                // Comparable with the others; a ClassCastException would fall to the generic catch
                // below.
                Arrays.sort(elementArray);

                // The found list is emptied and refilled in sorted order in place, so m_findResult
                // and the handler get the same Vector; for a combined search this replaces the
                // events with the contact elements.
                m_findResult.m_foundList.removeAllElements();
                m_findResult.m_foundList.addAll(Arrays.asList(elementArray));

                // The sorted list is passed to the session's contact list handler and marked as
                // found; the reply itself holds only the success template read from under the
                // server root.
                m_session.GetContactListHandler().setList(m_findResult.m_foundList);
                m_session.GetContactListHandler().SetFoundList(true);
        
                File inf = new File(getServer().getRootDirectory(),
                                "WWW/otweb/contactfindsuccess.html");
            
                String template = OTPUtils.StringFromFile(inf);

                g.append(template);
            }
            else
            {
                //The search returned a list of contacts
                
                Object[] elementArray = m_findResult.m_foundList.toArray();

                // The results are already contact elements here, so they are only sorted in place
                // and handed to the handler, as in the branch above.
                Arrays.sort(elementArray);

                m_findResult.m_foundList.removeAllElements();
                m_findResult.m_foundList.addAll(Arrays.asList(elementArray));

                m_session.GetContactListHandler().setList(m_findResult.m_foundList);
                m_session.GetContactListHandler().SetFoundList(true);
        
                File inf = new File(getServer().getRootDirectory(),
                                "WWW/otweb/contactfindsuccess.html");
            
                String template = OTPUtils.StringFromFile(inf);

                g.append(template);
            }
        }
        catch (IOException e) 
        {
            // Covers the stylesheet, the success template and any other IOException under one
            // fixed message.
            g.append("Error, find results xsl file not found");
        }
        catch (IteratorException e)
        {
            g.append("Error, cannot initialize found list");
        }
        catch (ParserConfigurationException pce) 
        {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }
        catch (Exception e)
        {
            // Anything else, such as runtime errors from the sort or the database lookups, is
            // printed to standard error and reported with a generic message; handle still sends
            // this page with status 200.
            e.printStackTrace();
            g.append("Error, unable to complete find or report");
        }
        
        return g;
    }

    /**
     * This method is called upon GET request of the
     * resource - in this case, the search form
     */
    
    public synchronized Reply get(Request request) throws ProtocolException {
        // The GET query carries the encoded session token and the date and radio button defaults
        // for the dialog. Decoding or read errors raise an HTTPException with status 400 instead
        // of returning a reply.
        try {
            Reply reply = createDefaultReply(request, 200);            
            String query = request.getQueryString();
            
            InputStream in = new ByteArrayInputStream(query.getBytes());
            // The query bytes are fed to the form decoder as if they were a posted body, using the
            // frame's override flag; parse must run before any getValue call.
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();

            String encodedID = data.getValue("session");
            m_start = data.getValue("startdate");
            m_end = data.getValue("enddate");
            m_select = data.getValue("defaultto");
            
            // The token is decoded to the ID that the web client manager keys sessions by. If no
            // session exists for it, the reply is the expired page, still with status 200.
            String ID = SessionID.Decode(encodedID);
                
            ClientSession curSession = 
                OTPServer.GetServer().GetWebClientManager().GetSession(ID);
                
            if (null != curSession)
            {
                // Only a live session is refreshed and stored in m_session, which generateForm
                // reads next.
                curSession.KeepActive();
                m_session = curSession;

                reply.setStream(generateForm());
            }
            else
            {
                HtmlGenerator g = new HtmlGenerator(
                                        OTPServer.GetServer().fAppName + " Error");
                
                g.emitBODYTag(false);
            
                String response = 
                     OTPUtils.GetWebClientSessionExpiredPage(getServer());
        
                g.append(response);

                reply.setStream(g);
            }

            // Both the dialog and the expired page are marked not cacheable.
            reply.setNoCache();

            return reply;

        } catch (URLDecoderException e) {
            // Bad form data: bad request
            Reply error = request.makeReply(400);
            error.setContent("Invalid request:unable to decode form data.");
            throw new HTTPException(error);
        } catch (IOException e) {
            // Bad form data: bad request
            Reply error = request.makeReply(400);
            error.setContent("Invalid request: unable to read form data.");
            throw new HTTPException(error);
        } catch (Exception e) {
            // Any other failure becomes a 500 page whose body is the exception text.
            Reply reply = createDefaultReply(request, 500);

            HtmlGenerator g = new HtmlGenerator(
                                    OTPServer.GetServer().fAppName + " Error");

            g.emitBODYTag(false);
            g.append(e.toString());
            reply.setStream(g);

            reply.setNoCache();
            return reply;
        }
    }

    /**
     * Handles the submitted find form: builds the event and/or contact
     * search parameters from the form data, runs the search and returns
     * the results page. An expired session yields the session expired page.
     */
    
    public synchronized Reply handle(Request request, URLDecoder data) {
        // The reply starts as 200 and is replaced by a 500 reply only in the catch blocks;
        // setNoCache at the end applies to every outcome.
        Reply reply = createDefaultReply(request, 200);

        try {

            // Posted forms carry the token as sessionid, whereas get reads it from a query value
            // named session.
            String sessionID = data.getValue("sessionid");
            
            String ID = SessionID.Decode(sessionID);
               
            ClientSession curSession = 
                OTPServer.GetServer().GetWebClientManager().GetSession(ID);
                
            if (null != curSession)
            {
                m_session = curSession;
                
                OTPUser sessionUser = 
                    OTPServer.GetServer().GetUser(
                                            curSession.GetUsername());

                // findselect picks the search kind, and a missing value means 1. The raw string is
                // saved as the session's last find before parsing, so a non-numeric value is still
                // stored and then fails with NumberFormatException, which leads to the generic 500
                // page.
                String searchFor = data.getValue("findselect");
                    
                if (null != searchFor)
                {
                    curSession.SetLastFind(searchFor);
                    m_searchIndex = Integer.parseInt(searchFor);
                }
                else
                {
                    m_searchIndex = 1;
                }

                EventSearchParams eventParams = new EventSearchParams();
                
                // Index 3 is the only kind that asks the event search to check contacts.
                eventParams.checkContacts = (m_searchIndex == 3);
                
                ContactSearchParams contactParams = new ContactSearchParams();

                // All client dates below are parsed in the session's time zone, so the same
                // wall-clock text maps to different instants for sessions in different zones.
                Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
                
                if ((m_searchIndex == 1) || (m_searchIndex == 3))
                {
                    eventParams.attendeeList = new Vector();

                    String attendees = data.getValue("attendeelist");
                
                    // Usernames are separated by semicolons and empty tokens are skipped, so
                    // u1;;u2; yields u1 and u2. Each user's path name, not the username, goes into
                    // the attendee list.
                    StringTokenizer tokenString = new StringTokenizer(attendees, ";", false);

                    while (tokenString.hasMoreTokens())
                    {
                        String username = tokenString.nextToken();

                        OTPUser name = OTPServer.GetServer().GetUser(username);

                        eventParams.attendeeList.add(name.GetPathName());
                    }
            
                    SimpleDateFormat clientDateFormat = 
                        new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
                
                    clientDateFormat.setCalendar(clientCal);
                
                    eventParams.searchString = data.getValue("searchfor");

                    String startDate = data.getValue("startdate");
                    String endDate = data.getValue("enddate");

                    String startHour = data.getValue("starthour");
                    String startMinute = data.getValue("startmin");
                    String startTOD = data.getValue("starttod");

                    String endHour = data.getValue("endhour");
                    String endMinute = data.getValue("endmin");
                    String endTOD = data.getValue("endtod");

                    // Each bound is built as date, T, hour, colon, minute, space, then AM or PM.
                    // For example, a start date in the form Mmm DD, YYYY with hour 09, minute 30
                    // and PM gives Mmm DD, YYYYT09:30 PM, which the first pattern matches.
                    String eventStartStr = startDate + "T" + startHour + ":" + startMinute + " " + startTOD;
                    String eventEndStr = endDate + "T" + endHour + ":" + endMinute + " " + endTOD;

                    Date eventStart = null;

                    try
                    {
                        // The month-name form is tried first and, after a ParseException, the
                        // numeric MM/dd/yyyy form; if that also fails, the exception leaves
                        // through the outer ParseException handler. The end bound below follows
                        // the same steps.
                        eventStart = clientDateFormat.parse(eventStartStr);
                    }
                    catch (ParseException pe)
                    {
                        SimpleDateFormat altClientDateFormat = 
                            new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");

                        altClientDateFormat.setCalendar(clientCal);

                        eventStart = altClientDateFormat.parse(eventStartStr);
                    }

                    Date eventEnd = null;

                    try
                    {
                        eventEnd = clientDateFormat.parse(eventEndStr);
                    }
                    catch (ParseException pe)
                    {
                        SimpleDateFormat altClientDateFormat = 
                            new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");

                        altClientDateFormat.setCalendar(clientCal);

                        eventEnd = altClientDateFormat.parse(eventEndStr);
                    }
            
                    // Both bounds are full instants in the client's zone, so the range is exact to
                    // the minute.
                    eventParams.dateRange = new DateRange(eventStart, eventEnd);
                
                    String description = data.getValue("description");
            
                    // A checkbox is posted only when it is ticked, so the mere presence of each
                    // value switches on the description, agenda and custom field checks.
                    eventParams.checkDescription = (description != null);

                    String agenda = data.getValue("agenda");
            
                    eventParams.checkAgenda = (agenda != null);

                    String custom = data.getValue("custom");
            
                    eventParams.checkCustomFields = (custom != null);
                
                    String labelID = data.getValue("label");

                    // label and keyword must be numeric IDs; any other text throws
                    // NumberFormatException and ends in the generic 500 page.
                    int lID = Integer.parseInt(labelID);
                    eventParams.labelID = lID;
                
                    String keywordID = data.getValue("keyword");
                
                    int kID = Integer.parseInt(keywordID);
                    eventParams.keywordID = kID;
                }
                
                // Contact criteria are filled only for index 2, index 3 and other non-event
                // indexes; for a plain event search, contactParams stays as constructed and is
                // still passed to FindEvents.
                if ((m_searchIndex == 2) || (m_searchIndex == 3))
                {
                    contactParams.ownerList = new Vector();
                
                    // Owners use the same semicolon list as attendees and are stored as path
                    // names. The modified-by and created-by lists below are tokenized only when
                    // non-empty, and otherwise stay as empty Vectors.
                    String names = data.getValue("ownerlist");
                
                    StringTokenizer tokenString = new StringTokenizer(names, ";", false);
                
                    while (tokenString.hasMoreTokens())
                    {
                        String username = tokenString.nextToken();

                        OTPUser name = OTPServer.GetServer().GetUser(username);

                        contactParams.ownerList.add(name.GetPathName());
                    }
                
                    contactParams.modifiedbyList = new Vector();
                
                    names = data.getValue("modlist");
                
                    if (names.length() > 0)
                    {
                        tokenString = new StringTokenizer(names, ";", false);
                
                        while (tokenString.hasMoreTokens())
                        {
                            String username = tokenString.nextToken();

                            OTPUser name = OTPServer.GetServer().GetUser(username);

                            contactParams.modifiedbyList.add(name.GetPathName());
                        }
                    }

                    contactParams.createdbyList = new Vector();
                
                    names = data.getValue("createdlist");
                
                    if (names.length() > 0)
                    {
                        tokenString = new StringTokenizer(names, ";", false);
                
                        while (tokenString.hasMoreTokens())
                        {
                            String username = tokenString.nextToken();

                            OTPUser name = OTPServer.GetServer().GetUser(username);

                            contactParams.createdbyList.add(name.GetPathName());
                        }
                    }
                
                    contactParams.searchString = 
                        data.getValue("searchforcontacts");
                
                    // searchin selects the contact field and compare the comparison; both must be
                    // integers.
                    contactParams.fieldNum = 
                        Integer.parseInt(data.getValue("searchin"));
                    
                    contactParams.compareIndex = 
                        Integer.parseInt(data.getValue("compare"));
                    
                    // When searchin is 22, the search text is also parsed into searchDate using
                    // MM/dd/yyyy in the client's zone.
                    if (contactParams.fieldNum == 22)
                    {
                        String string1;
                        String string2 = "";
                        
                        // Compare index 5 takes a range written X..Y and splits it at the first
                        // double dot, so X becomes the first date text and Y the second. Text
                        // without .. makes indexOf return -1, and substring then throws, which
                        // ends in the 500 page.
                        if (contactParams.compareIndex == 5)
                        {
                            int pos = 
                                contactParams.searchString.indexOf("..");
                                                    
                            string1 = 
                                contactParams.searchString.substring(0, pos);

                            string2 = 
                                contactParams.searchString.substring(pos + 2,
                                        contactParams.searchString.length());
                        }
                        else
                        string1 = contactParams.searchString;
                
                        SimpleDateFormat clientDateFormat = 
                            new SimpleDateFormat("MM/dd/yyyy");
                
                        clientDateFormat.setCalendar(clientCal);

                        contactParams.searchDate = 
                            clientDateFormat.parse(string1);
                
                        // searchDate2 is set only when text follows the dots; for X.. only the
                        // first date is parsed and searchDate2 stays as constructed.
                        if (string2.length() > 0)
                        {
                            contactParams.searchDate2 = 
                                clientDateFormat.parse(string2);
                        }
                    }
                
                    String categoryID = data.getValue("category");
                
                    int cID = Integer.parseInt(categoryID);
                    contactParams.categoryID = cID;

                    // The owner-changed, created and modified dates each try clientDateFormat
                    // first and, after a ParseException, altClientDateFormat once; a second
                    // failure propagates to the ParseException handler.
                    SimpleDateFormat clientDateFormat = 
                        new SimpleDateFormat("MMM dd, yyyy");

                    clientDateFormat.setCalendar(clientCal);

                    SimpleDateFormat altClientDateFormat = 
                        new SimpleDateFormat("MMM dd, yyyy");

                    altClientDateFormat.setCalendar(clientCal);
                                    
                    try
                    {
                        contactParams.ownerChangedOn = 
                            clientDateFormat.parse(data.getValue("owneddate"));
                    }
                    catch (ParseException pe)
                    {
                        contactParams.ownerChangedOn = 
                            altClientDateFormat.parse(data.getValue("owneddate"));
                    }
                
                    // Each of these dates has its own compare index, also parsed as an integer.
                    contactParams.ownerChangedDateCompare =
                        Integer.parseInt(data.getValue("owneddatecompare"));

                    try
                    {
                        contactParams.createdOn = 
                            clientDateFormat.parse(data.getValue("createddate"));
                    }
                    catch (ParseException pe)
                    {
                        contactParams.createdOn = 
                            altClientDateFormat.parse(data.getValue("createddate"));
                    }
                
                    contactParams.createdDateCompare =
                        Integer.parseInt(data.getValue("createddatecompare"));

                    try
                    {
                        contactParams.modifiedOn = 
                            clientDateFormat.parse(data.getValue("modifieddate"));
                    }
                    catch (ParseException pe)
                    {
                        contactParams.modifiedOn = 
                            altClientDateFormat.parse(data.getValue("modifieddate"));
                    }
                
                    contactParams.modifiedDateCompare = 
                        Integer.parseInt(data.getValue("modifieddatecompare"));
                }
                
                // Reset before listselect is read, so a value left by an earlier request on this
                // shared resource cannot carry over; only the value contactlist turns it on.
                m_bReturnContacts = false;

                String returnList = data.getValue("listselect");
                
                if (null != returnList)
                {
                    m_bReturnContacts = (returnList.equals("contactlist"));
                }

                // Any index other than 1 and 3 runs the contact search for the session user's
                // name. Indexes 1 and 3 run the event search with both parameter sets, so a
                // combined search can apply the contact criteria. Either result goes into
                // m_findResult for generateReply.
                if ((m_searchIndex != 1) && (m_searchIndex != 3))
                    m_findResult = 
                        OTPServer.GetServer().GetDBAccess().FindContacts(
                                                      sessionUser.GetName(),
                                                      contactParams,
                                                      false);
                else
                    m_findResult = 
                        OTPServer.GetServer().GetDBAccess().FindEvents(
                                                      sessionUser.GetName(),
                                                      eventParams,
                                                      contactParams);

                // generateReply must run only after m_findResult, m_searchIndex and
                // m_bReturnContacts have all been set above.
                reply.setStream(generateReply(eventParams));
            } 
            else
            {
                HtmlGenerator g = new HtmlGenerator(
                                        OTPServer.GetServer().fAppName + " Error");

                g.emitBODYTag(false);
            
                String response = 
                     OTPUtils.GetWebClientSessionExpiredPage(getServer());
        
                g.append(response);

                reply.setStream(g);
            }

        } catch (ParseException pe) {
            // Parse failures from any of the date formats above end here, and the exception text
            // is escaped before it is placed in the page.
            reply = createDefaultReply(request, 500);

            HtmlGenerator g = new HtmlGenerator(
                                    OTPServer.GetServer().fAppName + " Error");

            g.emitBODYTag(false);
            g.append(escapeHtml(pe.toString()));
            reply.setStream(g);
        }
        catch (Exception e) {
            // Every other failure, such as NumberFormatException from the numeric fields or a
            // runtime error from a lookup, gets the same escaped 500 page.
            reply = createDefaultReply(request, 500);

            HtmlGenerator g = new HtmlGenerator(
                                    OTPServer.GetServer().fAppName + " Error");

            g.emitBODYTag(false);
            g.append(escapeHtml(e.toString()));
            reply.setStream(g);
        }        
        
        reply.setNoCache();
        return reply;
    }
}
