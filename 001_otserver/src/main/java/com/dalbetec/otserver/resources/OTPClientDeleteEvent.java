/*
 * Deletes a calendar event, or a single occurrence or the following occurrences of a recurring
 * event, on behalf of a web client session. get parses the query string for the session, id, date
 * and recurcode fields. It checks that the event exists, is not marked deleted, and that its
 * creator has granted the session user delete rights. For "all" it deletes the whole event;
 * otherwise it edits the event's recurrence and commits the event. Afterwards it raises the
 * server's change flags, may email contact recipients about the cancellation, and replies with
 * either a notification form for other recipients or a success page. handle, used for posts, only
 * returns a blank page.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.support.OTPName;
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
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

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

public class OTPClientDeleteEvent extends PostableFrame
{
    /**
     * Index that AttributeRegistry returns for the editable "name" string attribute; it stays -1
     * until the static block below runs.
     */
    protected static  int ATTR_NAME = -1;


    static
    {
        Class   c = null;
        Attribute   a = null;
        try
        {
            // Loads this class by name so the attribute can be registered against it; a failure
            // prints the trace and exits the process.
            c = Class.forName("com.dalbetec.otserver.resources.OTPClientDeleteEvent");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        a = new StringAttribute("name", null, Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * Builds the notification dialog page: message and session are turned into a DOM by
     * NotificationDialogDisplayGenerator (mode "send"), and the DOM is rendered to HTML with
     * notification.xsl under the server root.
     */
    protected final HtmlGenerator generateNotificationForm(ClientSession session, OTPUserMessage message)
    {
        OTPHtmlGenerator     g;
        g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");
        g.emitBODYTag(false);
        try
        {
            // The stylesheet path is resolved against the server's root directory, so the page
            // depends on WWW/otweb/notification.xsl being present there.
            File    xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/notification.xsl");
             NotificationDialogDisplayGenerator notifyDialogGen = new NotificationDialogDisplayGenerator(session, message, "send", false);

             //create our XML "tree" to run our XSLT Handler against.
              // First, create a DOM document
             DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
             DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
             Document responseXML = myBuilder.newDocument();
             // CreateXML fills the new, empty document; the transform below runs on whatever this
             // call builds.
             notifyDialogGen.CreateXML(responseXML);

             // now, call our XSLT Handler to convert this XML to HTML using the
             // layout in our notification.xsl stylesheet.

             // create the XSLT handler
             XSLTHandler myHandler = new XSLTHandler();
             //transform responseXML with the stylesheet.
             String  response = myHandler.Transform(responseXML, xslFile);
             // The transformed HTML is appended after the body tag; on either caught error, a
             // short message is appended instead, so a page is still returned.
             g.append(response);
        }
        catch (java.io.IOException e)
        {
               //XSLFile not found, just append a generic message.
               g.append("Error, notification xsl file not found");
        }
        catch (javax.xml.parsers.ParserConfigurationException pce)
        {
            // Parser setup failure is shown in the page rather than thrown, so the caller still
            // gets a reply.
            g.append("Error, cannot configure document parser - " + pce.toString());
        }
        return g;
    }

    //
    // handle GET request
    //

    public Reply get(Request request)
    throws ProtocolException
    {
        try
        {
            Reply   reply = createDefaultReply(request, Reply.OK);
             String  query = request.getQueryString();
             // Form fields come from the URL query string, which is wrapped in a stream so
             // URLDecoder can parse it the same way as a posted body.
             InputStream in = new ByteArrayInputStream(query.getBytes());
             //
             // extract form data from input stream
             //
             URLDecoder  data = new URLDecoder(in, getOverrideFlag());
             // Decoding failures surface as URLDecoderException or IOException and are turned into
             // 400 replies by the catches below.
             data.parse();

             String  encodedID = data.getValue("session");
             String  eventID = data.getValue("id");
             String  date = data.getValue("date");
             String  recurcode = data.getValue("recurcode");
             // The session id arrives encoded and must be decoded before the web client manager
             // lookup.
             String  ID = SessionID.Decode(encodedID);

             ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
             if (null != curSession)
             {
                 OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());
                 // Marks the session as active so this request counts as activity for it.
                 curSession.KeepActive();
                 OTPEvent  event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventID);
                 // An event that is flagged deleted is treated the same as a missing one.
                 if ( (null != event) && (!event.IsDeleted()) )
                 {
                     OTPUser   eventOwner = event.GetEventCreator();
                     // Rights come from the slip the event's creator grants the session user;
                     // without delete rights, the reply is an error page and nothing changes.
                     OTPPermissionSlip   privs = OTPServer.GetServer().GetSharing(eventOwner.GetName(), new OTPName(curSession.GetUsername(), ""));
                     if (privs.CanDeleteEvents())
                     {
                         Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
                         // Parses the date field in the session's time zone using this pattern;
                         // text that does not match throws ParseException, which becomes a 400.
                         SimpleDateFormat clientDateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
                         clientDateTimeFormat.setCalendar(clientCal);
                         if ( !recurcode.equals("all") ) // Delete one instance or the following instances
                         {
                            // Only the day of occurDate is kept; the hours and minutes are
                            // replaced below with those of the series' original start and end.
                            Date occurDate = clientDateTimeFormat.parse(date);
                            clientCal.setTime(occurDate);
                            Date start = event.GetEventStart(); // The initial start date
                            Date end = event.GetEventEnd(); // The initial end date
                            Calendar otherClientCal = Calendar.getInstance(curSession.GetTimeZone());
                            otherClientCal.setTime(start);
                            // For example, if the series runs from 09:30 to 10:15 and the date
                            // field names some day, start becomes 09:30 and end becomes 10:15 on
                            // that day, both in the session's time zone.
                            clientCal.set(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
                            clientCal.set(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
                            start = clientCal.getTime();
                            // The calendar is reset to the parsed date before the end time is set,
                            // so the start's hour and minute do not carry into end.
                            clientCal.setTime(occurDate);
                            otherClientCal.setTime(end);
                            clientCal.set(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
                            clientCal.set(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
                            end = clientCal.getTime();
                            if ( !recurcode.equals("one") ) //Delete "following" events instances
                            {
                                Calendar newRepeatUntilCal = Calendar.getInstance(curSession.GetTimeZone());
                                newRepeatUntilCal.setTime(end);
                                // The repeat-until date is set to the occurrence's end minus one
                                // calendar day, so the series stops before the chosen day; an
                                // occurrence ending at 10:15 gives repeat-until 10:15 on the
                                // previous day.
                                newRepeatUntilCal.add(Calendar.DAY_OF_MONTH, -1);
                                event.GetRecurringInfo().m_RepeatUntil = newRepeatUntilCal.getTime();
                                // Delete all exceptions past the end date
                                Enumeration ee = event.GetRecurringInfo().m_exceptions.elements();
                                while (ee.hasMoreElements())
                                {
                                    Date exceptDate = (Date)ee.nextElement();
                                    // Provide a day of overlap
                                    if (exceptDate.getTime() > (event.GetEventLastTime().getTime() + 24*60*60*1000) )
                                    {
                                        event.RemoveException(exceptDate);
                                    }
                                }
                            }
                            else //Delete this one event instance
                            {
                                // Records this occurrence's start time as an exception of the
                                // recurrence, leaving the rest of the series unchanged.
                                event.AddException(start);
                            }
                            // The revision bump, modified mark, modifier and modification time are
                            // all set before CommitToDB, so the stored record carries them.
                            event.SetRevision(event.GetRevision()+1);
                            event.Modified();
                            event.SetEventModifiedBy(sessionUser);
                            Calendar curCal = Calendar.getInstance(curSession.GetTimeZone());
                            event.SetModifiedDate(curCal.getTime());
                            event.CommitToDB();
                            OTPUtils.Log("Event instance deleted: " + event.GetEventID() + " by " + sessionUser.GetUserName() + " at " + curSession.GetIPAddress(), 0);
                         }
                         else // Delete the whole event
                         {
                             OTPUtils.Log("User " + curSession.GetUsername() + " at " + curSession.GetIPAddress() + " deleting an event: '" + OTPUtils.EncodeForHTML(event.GetContents()) + "'", 0);
                             // Whole-event deletes go through the server; the event description is
                             // HTML-encoded in the log line just before.
                             OTPServer.GetServer().DeleteEvent(event);
                         }

                         // Events, alarms and contacts are all flagged as changed, whichever of
                         // the three delete modes ran.
                         OTPServer.GetServer().EventsChanged();
                         OTPServer.GetServer().AlarmsChanged();
                         OTPServer.GetServer().ContactsChanged();

                         Date now = new Date();

                         //
                         // if this is a web available appointment with contact
                         // recipients that hasn't started yet, send the
                         // cancellation email
                         //
                         if ( (event.WebAvailable()) && (event.GetMessageContactRecipients().length() > 0) && (now.before(event.GetEventStart())) )
                         {
                            // Mail failures are logged and posted as a server message but do not
                            // change the reply, so the delete still reports success.
                            try
                            {
                                String  companyname = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany();
                                String emailText = event.GetEmailText(OTPEvent.kOSDeleted);
                                // The subject is the configured company name plus " Appointment
                                // Cancelled", and the body is the event's text for the deleted
                                // state.
                                OTPServer.GetServer().GetMailer().SendEMail(OTPServer.GetServer().GetDBAccess().GetSMTPEmail(), event.GetMessageEmailRecipients(),
                                        companyname + " Appointment Cancelled", emailText, false);
                                OTPUtils.Log("Appointment cancelled e-mail sent.", 10);
                            }
                            catch (Exception e)
                            {
                                OTPUtils.Log("Error sending appointment cancelled email: " + e.getMessage(), 12);
                                OTPServer.GetServer().SetMsg("Error sending appointment cancelled email: " + e.getMessage());
                            }
                         }

                         // The form is offered only when the user's prefs enable notify and
                         // someone besides the user is involved: more than one attendee, a single
                         // attendee who is not the user, or contact recipients on an event that is
                         // not web available.
                         if ( (curSession.GetPrefs().Notify()) &&
                               ( (event.GetEventAttendees().size() > 1) ||
                                 ((event.GetEventAttendees().size() == 1) && (!event.ContainsAttendee(sessionUser))) ||
                                 ((event.GetMessageContactRecipients().length() > 0) && (!event.WebAvailable()))))
                         {
                             //
                             // if this event has some other attendees, offer a
                             // notification telling them that this event has been deleted
                             //
                             String  recips = event.GetMessageRecipients();
                             String  theMessage = event.GetMessage("deleted", curSession.GetTimeZone());

                             //
                             // create the OTPUserMessage object for use by the notification page
                             //
                             OTPUserMessage   newMessage = new OTPUserMessage();
                             newMessage.SetSender(sessionUser.GetUserName());
                             newMessage.SetRecipients(recips);
                             if (!event.WebAvailable())
                             {
                                 // Contact recipients are copied only for events that are not web
                                 // available, since web available ones were already emailed above.
                                 newMessage.SetContactRecipients(event.GetMessageContactRecipients());
                             }
                             newMessage.SetEmailRecipients(event.GetMessageEmailRecipients());
                             // The subject is the event name cut to at most 32 characters; for
                             // example, a 40-character name keeps its first 32, and a 10-character
                             // one stays whole.
                             newMessage.SetSubject(event.GetEventName().substring(0, Math.min(32, event.GetEventName().length())));
                             newMessage.SetMessage(theMessage);
                             reply.setStream(generateNotificationForm(curSession, newMessage));
                         }
                         else
                         {
                              // Successfully deleted event..
                               //generate response from generic success page..
                               OTPHtmlGenerator g;
                               // Without a notification form, the reply is the success template
                               // read from deleteeventsuccess.html under the server root.
                               g = new OTPHtmlGenerator("Event Deleted");
                               File    inf = new File(getServer().getRootDirectory(), "WWW/otweb/deleteeventsuccess.html");
                               String template = OTPUtils.StringFromFile(inf);
                               g.append(template);
                               reply.setStream(g);
                         }
                     }
                     else
                     {
                        // The error names the event creator, whose sharing settings denied the
                        // delete.
                        HtmlGenerator   g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                         g.emitBODYTag(false);
                         g.append(eventOwner.GetUserName() + " has not given you permission to delete this event.");
                         reply.setStream(g);
                     }

                 }
                 else
                 {
                     // Missing or already deleted events get this error page with status OK,
                     // asking the user to refresh.
                     HtmlGenerator   g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                     g.emitBODYTag(false);
                     g.append("Event does not exist on server, please close this dialog and refresh your view.");
                     reply.setStream(g);
                }
            }
            else
            {

                HtmlGenerator   g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                // An unknown or expired session gets the server's session-expired page.
                String  response = OTPUtils.GetWebClientSessionExpiredPage(this.getServer());
                g.append(response);
                reply.setStream(g);
            }
            reply.setNoCache();
            return  reply;
        }
        catch (URLDecoderException e)
        {
            // Form data that cannot be decoded is answered by throwing an HTTPException that
            // carries a 400 reply.
            Reply   error = request.makeReply(Reply.BAD_REQUEST);
            error.setContent("Invalid request:unable to decode form data.");
            throw new HTTPException(error);
        }
        catch (IOException e)
        {
            Reply   error = request.makeReply(Reply.BAD_REQUEST);
            error.setContent("Invalid request: unable to read form data.");
            throw new HTTPException(error);
        }
        catch (ParseException pe)
        {
            // ParseException here comes from the date field not matching the expected pattern.
            Reply   error = request.makeReply(Reply.BAD_REQUEST);
            error.setContent("Invalid request: unable to parse form data.");
            throw new HTTPException(error);
        }
        catch(Exception e)
        {
            // Any other exception becomes a 500 page showing the HTML-encoded exception text.
            Reply       reply = createDefaultReply(request, 500);
            HtmlGenerator   g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append(OTPUtils.EncodeForHTML(e.toString()));
            reply.setStream(g);
            reply.setNoCache();
            return reply;
        }
    }

    public Reply handle(Request request, URLDecoder data)
    {
        // Posts to this resource do nothing; deletion is done only through get, and this returns a
        // blank titled page.
        Reply reply = createDefaultReply(request, Reply.OK);
        HtmlGenerator g = new HtmlGenerator("OTP Web Client");
        g.emitBODYTag(false);
        reply.setStream(g);
        reply.setNoCache();
        return reply;


    }
}
