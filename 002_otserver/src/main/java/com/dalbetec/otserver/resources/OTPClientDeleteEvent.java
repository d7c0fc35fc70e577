/*
 * Deletes a calendar event, or part of a recurring one, from a GET query string. It resolves the
 * session, loads the event by unique ID, and checks the delete permission granted by the event's
 * creator. The recurcode value then chooses the action: "all" removes the whole event, "one" adds
 * an exception for the chosen occurrence, and any other value ends the series just before that
 * occurrence. After a deletion, the server is told that events, alarms and contacts changed. The
 * reply is then either a notification form produced through XSLT or a success template.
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
import com.dalbetec.otserver.webclient.XSLTHandler;
import com.dalbetec.otserver.webclient.session.ClientSession;
import com.dalbetec.otserver.webclient.session.SessionID;
import com.dalbetec.otserver.webclient.xmlgen.NotificationDialogDisplayGenerator;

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

public class OTPClientDeleteEvent extends PostableFrame {

	protected static int ATTR_NAME = -1;

	static {
		Class c = null;
		Attribute a = null;
		try {
			c = Class.forName("com.dalbetec.otserver.resources.OTPClientDeleteEvent");
		} catch(Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		a = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}

	/**
	 *  Generate the notification message form after an event is deleted
	 */

	protected final HtmlGenerator generateNotificationForm(ClientSession session, OTPUserMessage message)
	{
		// Builds a DOM from NotificationDialogDisplayGenerator in "send" mode and transforms it
		// with notification.xsl from the server root directory. IOException and
		// parser-configuration errors are appended to the page as text rather than thrown.
		OTPHtmlGenerator    g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");
		g.emitBODYTag(false);
		try
		{
			File    xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/notification.xsl");
			NotificationDialogDisplayGenerator notifyDialogGen =
				new NotificationDialogDisplayGenerator(session, message, "send", false);

			DocumentBuilderFactory    myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder           myBuilder = myFactory.newDocumentBuilder();
			Document                  responseXML = myBuilder.newDocument();
			notifyDialogGen.CreateXML(responseXML);

			XSLTHandler    myHandler = new XSLTHandler();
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

	public Reply get(Request request) throws ProtocolException {
		try
		{
			Reply reply = createDefaultReply(request, 200);
			String query = request.getQueryString();
			// The query string is parsed as form data using the frame's override flag, the same
			// decoder used for POST bodies.
			InputStream    in = new ByteArrayInputStream(query.getBytes());
			URLDecoder     data = new URLDecoder(in, getOverrideFlag());
			data.parse();

			String  encodedID = data.getValue("session");
			String  eventID = data.getValue("id");
			String  date = data.getValue("date");
			String recurcode = data.getValue("recurcode");

			String    ID = SessionID.Decode(encodedID);
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			if (curSession != null)
			{
				// The session's user is fetched once and reused as the modifier of the event and
				// as the sender of any notification.
				OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());
				curSession.KeepActive();
				OTPEvent    event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventID);
				// An event already flagged as deleted is treated the same as a missing one.
				if ((event != null) && (!event.IsDeleted()))
				{
					OTPUser eventOwner = event.GetEventCreator();
					OTPPermissionSlip privs = OTPServer.GetServer().GetSharing(eventOwner.GetName(), new OTPName(curSession.GetUsername(), ""));
					if (privs.CanDeleteEvents())
					{
						Calendar    clientCal = Calendar.getInstance(curSession.GetTimeZone());
						// The occurrence date from the client must match this pattern and is read
						// in the session's time zone. A date that does not match raises
						// ParseException, which produces a 400 error.
						SimpleDateFormat    clientDateTimeFormat = new SimpleDateFormat("MMM dd, yyyy\'T\'hh:mm a");
						clientDateTimeFormat.setCalendar(clientCal);

						if (!recurcode.equals("all"))
						{
							// The parsed date supplies only the day. Hours and minutes are then
							// copied from the stored event start and end. For example, an event
							// stored as 09:15 to 10:00 gives that day at 09:15 and 10:00 in the
							// session zone, with seconds at zero because the pattern has none.
							Date    occurDate = clientDateTimeFormat.parse(date);
							//  Replace current day/time with day/time of selected event from user depending on recurcode
							clientCal.setTime(occurDate);
							Date    start = event.GetEventStart();
							Date    end = event.GetEventEnd();
							// Calculate starting and ending date/time of this event occurrence...
							Calendar    otherClientCal = Calendar.getInstance(curSession.GetTimeZone());
							otherClientCal.setTime(start);
							clientCal.set(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
							clientCal.set(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
							start = clientCal.getTime();
							clientCal.setTime(occurDate);
							otherClientCal.setTime(end);
							clientCal.set(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
							clientCal.set(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
							end = clientCal.getTime();

							if (!recurcode.equals("one"))
							{
								Calendar    newRepeatUntilCal = Calendar.getInstance(curSession.GetTimeZone());
								newRepeatUntilCal.setTime(end);
								// For the "from here on" case, the series end moves to 24 hours
								// before this occurrence's end. For example, an occurrence ending
								// at 10:00 sets the repeat-until to 10:00 on the previous day.
								newRepeatUntilCal.add(Calendar.DATE, -1);
								event.GetRecurringInfo().m_RepeatUntil = newRepeatUntilCal.getTime();
								for (Enumeration ee = event.GetRecurringInfo().m_exceptions.elements(); ee.hasMoreElements();)
								{
									Date    exceptDate = (Date)ee.nextElement();
									// Removes exceptions dated more than 86,400,000 ms (one day)
									// after the event's last time as now computed.
									if (exceptDate.getTime() > event.GetEventLastTime().getTime() + 86400000L)
										event.RemoveException(exceptDate);
								}
							}
							else event.AddException(start);

							// The revision bump, the modified flag, the modifier and the commit
							// apply only to the partial deletions. A whole deletion goes through
							// DeleteEvent instead.
							event.SetRevision(event.GetRevision() + 1);
							event.Modified();
							event.SetEventModifiedBy(sessionUser);
							Calendar curCal = Calendar.getInstance(curSession.GetTimeZone());
							event.SetModifiedDate(curCal.getTime());
							event.CommitToDB();
							OTPUtils.Log("Event instance deleted: " + event.GetEventID() + " by " + sessionUser.GetUserName() + " at " + curSession.GetIPAddress(), 0);
						}
						else    //  Delete all recurrences or stand alone event
						{
							OTPUtils.Log("User " + curSession.GetUsername() + " at " + curSession.GetIPAddress() + " deleting an event: \'" + OTPUtils.EncodeForHTML(event.GetContents()) + "\'", 0);
							OTPServer.GetServer().DeleteEvent(event);
						}
						// These change signals fire for both whole and partial deletions.
						OTPServer.GetServer().EventsChanged();
						OTPServer.GetServer().AlarmsChanged();
						OTPServer.GetServer().ContactsChanged();

						//  Notify all attendees event was deleted...
						if ((curSession.GetPrefs().Notify()) && ((event.GetEventAttendees().size() > 1) ||
							((event.GetEventAttendees().size() == 1) && (!event.ContainsAttendee(sessionUser))) ||
							(event.GetMessageContactRecipients().length() > 0)))
						{
							// Reached only when the user's preferences ask for notification and
							// someone else is involved: more than one attendee, a single attendee
							// other than the session user, or contact recipients.
							String    recips = event.GetMessageRecipients();
							String theMessage = event.GetMessage("deleted", curSession.GetTimeZone());
							OTPUserMessage    newMessage = new OTPUserMessage();
							newMessage.SetSender(sessionUser.GetUserName());
							newMessage.SetRecipients(recips);
							newMessage.SetContactRecipients(event.GetMessageContactRecipients());
							newMessage.SetEmailRecipients(event.GetMessageEmailRecipients());
							// The subject is the first 32 characters of the event name, or the
							// whole name if it is shorter.
							newMessage.SetSubject(event.GetEventName().substring(0, Math.min(32, event.GetEventName().length())));
							newMessage.SetMessage(theMessage);
							reply.setStream(generateNotificationForm(curSession, newMessage));
						}
						else
						{
							OTPHtmlGenerator g = new OTPHtmlGenerator("Event Deleted");
							// With no notification to send, the success page is read from
							// deleteeventsuccess.html under the server root.
							File inf = new File(getServer().getRootDirectory(), "WWW/otweb/deleteeventsuccess.html");
							String template = OTPUtils.StringFromFile(inf);
							g.append(template);
							reply.setStream(g);
						}
					}
					else
					{
						HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
						g.emitBODYTag(false);
						g.append(eventOwner.GetUserName() + " has not given you permission to delete this event.");
						reply.setStream(g);
					}
				}
				else
				{
					HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
					g.emitBODYTag(false);
					g.append("Event does not exist on server, please close this dialog and refresh your view.");
					reply.setStream(g);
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
			reply.setNoCache();
			return reply;
		}
		catch (URLDecoderException e) {
			// Decode, read and parse failures are thrown as HTTPException with status 400. All
			// other exceptions are returned as a 500 page showing the exception text.
			Reply error = request.makeReply(400);
			error.setContent("Invalid request:unable to decode form data.");
			throw new HTTPException(error);
		}
		catch (IOException e) {
			Reply error = request.makeReply(400);
			error.setContent("Invalid request: unable to read form data.");
			throw new HTTPException(error);
		}
		catch (ParseException pe) {
			Reply error = request.makeReply(400);
			error.setContent("Invalid request: unable to parse form data.");
			throw new HTTPException(error);
		}
		catch (Exception e) {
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
	 * POST requests get a blank 200 page and perform no deletion; the deletion happens only in
	 * get.
	 */
	public Reply handle(Request request, URLDecoder data) {
		Reply reply = createDefaultReply(request, 200);
		HtmlGenerator g = new HtmlGenerator("OTP Web Client");
		g.emitBODYTag(false);
		reply.setStream(g);
		reply.setNoCache();
		return reply;
	}
}
