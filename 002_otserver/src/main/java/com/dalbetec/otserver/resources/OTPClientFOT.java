/*
 * Answers a posted find-open-time form from a web client with XML that holds the first open slot
 * and the names who are free in it. `handle` looks up the session from the encoded session field.
 * It then turns the form's date, time, duration, day-filter, names and recurrence fields into a
 * `FindOpenTimeRequest`, reading all times in the session's time zone. It passes the request to
 * the server's database search and writes the result as an XML document into the reply body. An
 * unknown session gets a session-expired page, date parse errors set status 500 with a hint about
 * the format, and any other exception gives a 500 page with the escaped exception text. `get` only
 * returns an empty page titled "Find Open Time".
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.client.winclient.FindOpenTimeRequest;
import com.dalbetec.otserver.client.winclient.FindOpenTimeResult;
import com.dalbetec.otserver.db.objects.RecurringInfo;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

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

/**
 * Web frame that answers form posts through `handle` and plain GETs through `get`; each post
 * overwrites the instance fields `m_session` and `m_browserName`.
 */
public class OTPClientFOT extends PostableFrame
{


    /**
     * Session of the most recent post that had a valid session; it is overwritten on every such
     * post and is not reset when a later session is invalid.
     */
    protected ClientSession     m_session   =   null;
    /**
     * Set on every post from the request's User-Agent header.
     */
    protected String            m_browserName;
    
    /**
     * Index returned by the attribute registry for the "name" attribute; it holds -1 until the
     * static block below has run.
     */
    protected static int	    ATTR_NAME	=   -1;
    static
    {
        Class           classobj        =   null;
        Attribute       attr            =   null;
   
        try
        {
            // The class object is needed to register the attribute; if it cannot be loaded the
            // whole process exits with status 1.
            classobj = Class.forName("com.dalbetec.otserver.resources.OTPClientFOT");
        }   catch   ( Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
   
        // The attribute is named "name" with a null default; the returned index lets instances
        // look up its value.
        attr    =   new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(classobj, attr);
   
    };

    /**
     * Wraps an arbitrary message in a minimal HTML page titled "Find Open Time"; `get` passes null
     * here.
     */
    protected HtmlGenerator generateReply(String msg) 
    {
        HtmlGenerator   g = new HtmlGenerator("Find Open Time");

        g.emitBODYTag(false);
        g.append(msg);

        return g;
    }

    /**
     * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b"; a null
     * argument throws at `s.length()`.
     */
    private static String escapeHtml(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the request from the form fields, runs the search and serializes the result; the
     * status starts at 200 and is changed to 500 only by the catch blocks.
     */
    public Reply handle(Request request, URLDecoder data)
    {

        try
        {
            m_browserName = request.getUserAgent();
                

            Reply           reply;
            HtmlGenerator   g    =   null;

            // Create a reply for a successful posting action
            reply = createDefaultReply(request, 200);

		// Test Session is valid
            String encodedID = data.getValue("session");
            // A null session from the lookup selects the expired-page branch below.
            String ID = SessionID.Decode(encodedID);
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if (curSession != null)
            {
                // Update Expiration Time
                OTPServer.GetServer().GetUser(curSession.GetUsername());
                // Keeps the session alive so that each successful post extends its expiry.
                curSession.KeepActive();
                m_session = curSession;

                // Build Session objects
		Calendar clientCal = Calendar.getInstance();  // current date
		// Every formatter below shares this calendar, so times typed by the user are parsed in the
		// client's zone rather than the server's.
		clientCal.setTimeZone(curSession.GetTimeZone());

                // Combined date-and-time pattern; date and time fields are joined with a literal
                // 'T' to match it.
                SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
                clientDateFormat.setCalendar(clientCal);

                SimpleDateFormat clientTimeFormat = new SimpleDateFormat("hh:mm a");
                clientTimeFormat.setCalendar(clientCal);


                g = new OTPHtmlGenerator("Found Time", MimeType.TEXT_XML);
                g.emitBODYTag(false);
                
                try
                {
                    // Build find open time request
                    FindOpenTimeRequest     fotrequest = new FindOpenTimeRequest();

                    String allrequired = data.getValue("allnamesrequired");
                    // `Boolean.valueOf` yields true only for "true" in any letter case; a missing
                    // or other value means false.
                    fotrequest.AllNamesRequired(Boolean.valueOf(allrequired).booleanValue());

                    String startStr = data.getValue("startdate");     // from user, pre-formated string
                    String startTimeStr = data.getValue("starttime");     // from user

                    String   notbefore = data.getValue("notbefore");    // from user
                    // Parsing a bare time gives an instant on the formatter's base day in the
                    // client zone; `tempCal` uses the same zone, so the hour and minute come back
                    // unchanged.
                    Date notbeforeTime = clientTimeFormat.parse(notbefore);

					Calendar tempCal = Calendar.getInstance();
					tempCal.setTimeZone(curSession.GetTimeZone());
					
					tempCal.setTime(notbeforeTime);
                    // Stored as seconds after midnight: "09:30 AM" gives 9*3600 + 30*60 = 34200.
                    fotrequest.SetNotBefore(tempCal.get(Calendar.HOUR_OF_DAY)*3600 + tempCal.get(Calendar.MINUTE) * 60);

                    // The start uses the "starttime" field, while the not-before bound comes from
                    // "notbefore".
                    startStr += ("T" +   startTimeStr);
                    Date rangeStart = new Date();
                    
                    try
                    {
                        rangeStart = clientDateFormat.parse(startStr);
                    }
                    catch   ( ParseException pe)
                    {
                        SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
                        altClientDateFormat.setCalendar(clientCal);
                        rangeStart = altClientDateFormat.parse(startStr);
                    }
                    // The start is passed as whole seconds since the epoch, so milliseconds are
                    // dropped.
                    fotrequest.SetStartingTime(rangeStart.getTime()/1000); 

                    String   endStr = data.getValue("enddate");

					// orafter (ends before)
					String notafter = data.getValue("orafter");
					Date notafterTime = clientTimeFormat.parse(notafter);

					tempCal.setTime(notafterTime);
                    // Same seconds-after-midnight conversion as the not-before bound: "05:00 PM"
                    // gives 17*3600 = 61200.
                    fotrequest.SetNotAfter(tempCal.get(Calendar.HOUR_OF_DAY)* 3600 + tempCal.get(Calendar.MINUTE)*60);
					
                    // The range ends at the not-after time on the end date, so that daily cut-off
                    // also caps the final day.
                    endStr     += ("T" + notafter);     
                    Date rangeEnd = new Date();

                    try
                    {
                        rangeEnd = clientDateFormat.parse(endStr);
                    }
                    catch   ( ParseException pe)
                    {
                        SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
                        altClientDateFormat.setCalendar(clientCal);
                        rangeEnd = altClientDateFormat.parse(endStr);
                    }
                    fotrequest.SetEndingTime(rangeEnd.getTime() /1000);

                    String  sDuration = data.getValue("durationhours");
                    int duration = Integer.parseInt(sDuration)*60;
                    sDuration = data.getValue("durationmins");
                    duration += Integer.parseInt(sDuration);
                    fotrequest.SetSecsNeeded(duration * 60);  // seconds needed, as desired
                    
                    String sDays = data.getValue("days");
                    // The day filter is read as a decimal integer.
                    fotrequest.SetDayFilter(Integer.parseInt(sDays));   // Use decimal
                    
					String sNames = data.getValue("names");
					// `split` drops trailing empty strings, so "ann;bob;" yields two names; an
					// empty field still yields one empty name, which becomes "@" plus the server
					// name.
					String[] namelist = sNames.split(";");
					Vector<String> nameList = new Vector<String>();
											
                    // build names vector
	        		for (int i=0; i < namelist.length; i++)
					{
						// Each bare name is qualified with this server's name; the response later
						// strips everything from '@' onward.
						String userpath = namelist[i] + "@" + OTPServer.GetServer().GetServerName();
						nameList.add(userpath);
					}	
					
					String   recurType = data.getValue("recursel");

                    RecurringInfo   recurringInfo = new RecurringInfo();

					String   repeatUntil = data.getValue("stopafter");
						 // Repeating stops on the "stopafter" date at the not-before time of day.
						 repeatUntil += ("T" + notbefore);
                    
                    String   frequency = data.getValue("recurfreq");
                    String   daily = data.getValue("recurdaily");
                    String   weekly = data.getValue("recurweekly");
                    String   monthly = data.getValue("recurmonthly");

                    // All recurrence fields must be numeric; a missing or blank one throws and
                    // ends in the outer 500 page.
                    recurringInfo.m_HowOften = Short.parseShort(recurType);
                    recurringInfo.m_Frequency = Integer.parseInt(frequency);
                    recurringInfo.m_DailyExceptions = Integer.parseInt(daily);
                    recurringInfo.m_WeeklyExceptions = Integer.parseInt(weekly);
                    recurringInfo.m_MonthlyExceptions = Integer.parseInt(monthly);
                    // The session's zone ID is recorded so that recurrences are computed in the
                    // client's zone.
                    recurringInfo.m_refTimeZone = OTPUtils.GetTimezoneID(curSession.GetTimeZone());

                    try
                    {
                        recurringInfo.m_RepeatUntil = clientDateFormat.parse(repeatUntil);
                    }
                    catch   ( ParseException pe)
                    {
                        SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy'T'hh:mm a");
                        altClientDateFormat.setCalendar(clientCal);
                        recurringInfo.m_RepeatUntil = altClientDateFormat.parse(repeatUntil);
                    }

                    fotrequest.SetRecurringInfo(recurringInfo);
                    // If the request is invalid, or a repeating request finds no occurrence, this
                    // default-constructed result is what gets serialized below.
                    FindOpenTimeResult result = new FindOpenTimeResult();

                    if  ( fotrequest.IsValidRequest() == true)
                    {

                        if  ( recurringInfo.DoesRepeat() == true)
                        {
                            long startingTime = fotrequest.GetStartingTime();
                            // The event range covers one required duration from the start, and the
                            // search window runs from the start to the end time; both are
                            // converted from client seconds to dates.
                            DateRange eventRange = new DateRange(OTPUtils.DateFromClientTime(startingTime), OTPUtils.DateFromClientTime(startingTime + fotrequest.GetSecsNeeded()));
                            DateRange withinRange = new DateRange(OTPUtils.DateFromClientTime(startingTime), OTPUtils.DateFromClientTime(fotrequest.GetEndingTime()));
                            EventOccurance recurringOccurance = recurringInfo.GetNextOccurance(eventRange, withinRange, false);
                            if (recurringOccurance.IsEmpty() != true)
                            {
                                // The search restarts from the next occurrence of the recurrence
                                // rather than from the raw start time.
                                fotrequest.RestartFromOccurance(recurringOccurance);
                                result = OTPServer.GetServer().GetDBAccess().NextAvailableTime(fotrequest, nameList);
                            }
                        }
                        else
                        {
                            result = OTPServer.GetServer().GetDBAccess().NextAvailableTime(fotrequest, nameList);  // non-recurring
                        }
                    }
     
                    DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder myBuilder   = myFactory.newDocumentBuilder();
                    Document responseXML    =   myBuilder.newDocument();
                    Element root = responseXML.createElement("foundtime");
                    responseXML.appendChild(root);

                    Element item = responseXML.createElement("foundstartdatetext");
                    SimpleDateFormat resultDateFormat = new SimpleDateFormat("EEE MMM dd, yyyy");
                    resultDateFormat.setCalendar(clientCal);
                    // This text form is written whether or not a time was found, unlike
                    // "foundstartdate" below.
                    String startDate = resultDateFormat.format(result.foundRange.GetStartDate());
                    Text textNode = responseXML.createTextNode(startDate);
                    item.appendChild(textNode);
                    root.appendChild(item);

                    item = responseXML.createElement("foundstartdate");
                    // A start at epoch millisecond 0 is treated as "no time found" and reported as
                    // "None".
                    if  ( result.foundRange.GetStartDate().getTime() == 0)  // no found date
                    {
                        textNode = responseXML.createTextNode("None");
                    }
                    else
                    {
                        // The date-only pattern replaces the combined one here, since the parsing
                        // steps are already finished.
                        clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
                        clientDateFormat.setCalendar(clientCal);
                        startDate = clientDateFormat.format(result.foundRange.GetStartDate());
                        textNode = responseXML.createTextNode(startDate);
                    }

                    item.appendChild(textNode);
                    root.appendChild(item);

                    item = responseXML.createElement("foundstart");
                    SimpleDateFormat resultTimeFormat = new SimpleDateFormat("hh:mm a");
                    resultTimeFormat.setCalendar(clientCal);
                    String startTime = resultTimeFormat.format(result.foundRange.GetStartDate());
                    textNode = responseXML.createTextNode(startTime);
                    item.appendChild(textNode);
                    root.appendChild(item);

                    item = responseXML.createElement("foundend");
                    String endTime = resultTimeFormat.format(result.foundRange.GetEndDate());
                    textNode = responseXML.createTextNode(endTime);
                    item.appendChild(textNode);
                    root.appendChild(item);

                    item = responseXML.createElement("namesavail");
                    String names = "";
                    // Builds a ';'-terminated list of bare names: "ann@srv" and "bob@srv" give
                    // "ann;bob;". A name without '@' makes `indexOf` return -1, so `substring`
                    // throws and the outer catch returns a 500 page.
                    for (int i = 0; i < result.availableNames.size(); i++)
                    {
                        String name = result.availableNames.elementAt(i);
                        int atPos = name.indexOf("@");
                        names += (name.substring(0, atPos) + ";");
                    }
                    textNode = responseXML.createTextNode(names);
                    item.appendChild(textNode);
                    root.appendChild(item);

                    // string it together. Use the default serializer for XML (root doc only)
                    Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");   
                    // The default XML output properties are used; only the document built above is
                    // serialized.
                    Serializer ser = SerializerFactory.getSerializer(props);
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    ser.setOutputStream(outStream);
                    
                    DOMSerializer dser = ser.asDOMSerializer();
                    dser.serialize(responseXML);
                    // The serialized bytes are decoded as ISO-8859-1 before they are appended to
                    // the page.
                    String response = outStream.toString("iso-8859-1");
                    // The XML is appended last, so if any earlier step throws, none of it reaches
                    // the body.
                    g.append(response);

                }
                catch   ( IOException e)
                {
                    reply.setStatus(500);
                    reply.setReason("Error, io exception during xml creation");
                }
                catch   ( ParserConfigurationException pce)
                {
                    reply.setStatus(500);
                    reply.setReason("Error, cannot configure document parser - " + pce.toString());
                }
                catch   ( ParseException pe)
                {
                    reply.setStatus(500);
                    reply.setReason("Invalid date format, please use MMM DD, YYYY or mm/dd/yyyy format for dates");
                }

                reply.setStream(g);

            }   // end if session valid
            else	// session expired, generate session expired page
            {
                // Session-expired page titled with the application name; the reply keeps status
                // 200.
                g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                String response;
                response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);

                reply.setStream(g);
            }   // end else session expired

            // Every response from this handler is marked not cacheable, including the expired
            // page.
            reply.setNoCache();

            return reply;
        }   
        catch   ( Exception e)
        {
            // A fresh 500 reply replaces the partly built one for any exception the inner catches
            // did not handle.
            Reply   reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            // Escaping keeps characters in the exception message from being read as HTML markup.
            g.append(escapeHtml(e.toString()));
            reply.setStream(g);
            reply.setNoCache();

            return reply;
        }
    }

    /**
     * A GET performs no search and returns the empty page built by `generateReply`.
     */
    public Reply    get(Request request) throws ProtocolException 
    {
  	// Create a reply for a successful get action

  	Reply reply = createDefaultReply(request, 200);
  	reply.setStream(generateReply(null));
  	reply.setNoCache();
	return reply;
    }

}   // end class
