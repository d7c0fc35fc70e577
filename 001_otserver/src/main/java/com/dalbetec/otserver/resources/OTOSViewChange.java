/*
 * Answers a posted request with an XML list of the events linked to an online scheduling session's
 * contact, for a date window chosen by the viewtype value. handle decodes the session ID, checks
 * that the server takes clients and online scheduling is on, and builds an eventlist DOM. It
 * expands repeating events into occurrences, stops collecting once 500 or more are gathered, and
 * sorts them. Each event element carries any alarm the contact has on that event. The DOM is
 * serialized into an OTPHtmlGenerator sent as text/xml, and any uncaught exception becomes a 500
 * reply with the escaped exception text.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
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

/*

Resource that returns the events of an online scheduler
session as xml.  The date range served is picked by the
viewtype value, and the session is looked up from the
session value.

*/

public class OTOSViewChange extends PostableFrame
{
	/** Name of this resource */
	protected static int ATTR_NAME = -1;

	static {
		// Registers an editable "name" string attribute for this resource class and keeps the
		// index the registry returns in ATTR_NAME; if the class cannot be loaded, the whole
		// process exits.
		Class c = null;
		Attribute a = null;

		try {
			c = Class.forName("com.dalbetec.otserver.resources.OTOSViewChange");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		a = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}

	// View types
	public static final int TODAY = 0;
	/**
	 * Values compared against the parsed viewtype field; each non-today value is the number of
	 * days added to the current time to end the window.
	 */
	public static final int SEVENDAY = 1;
	public static final int THIRTYDAY = 2;
	public static final int SIXTYDAY = 3;
	public static final int NINETYDAY = 4;
	public static final int ONEEIGHTYDAY = 5;
	public static final int THREESIXTYFIVEDAY = 6;

//-----------------------------------------------------------------------------

	protected HtmlGenerator generateReply(String msg)
	{
		HtmlGenerator g = new HtmlGenerator("View Change");
		g.emitBODYTag(false);
		g.append(msg);

		return g;
	}

	/**
	 * Replaces the five HTML-special characters with entities so exception text placed in the
	 * error page is shown as text; for example a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String s)
	{
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt(i);
			switch ( c )
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

//-----------------------------------------------------------------------------

	public Reply handle(Request request, URLDecoder data)
	{
		try {
			Reply reply = createDefaultReply(request, 200);
			OTPHtmlGenerator g = new OTPHtmlGenerator("View Change", MimeType.TEXT_XML);
			g.emitBODYTag (false);

			String encodedID = data.getValue("session");
			String viewtype = data.getValue("viewtype");

			// A missing or non-numeric viewtype throws here, and the outer catch turns it into a
			// 500 error page.
			int nView = Integer.parseInt(viewtype);

			OnlineSession curSession = null;

			String ID = SessionID.Decode(encodedID);
			curSession = OTPServer.GetServer().GetOnlineSchedManager().GetSession(ID);

			try {
				DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
				// create the document
				Document responseXML = myBuilder.newDocument();
				// create main resource root node
				Element root = responseXML.createElement("eventlist");
				responseXML.appendChild(root);
				
				// When the server refuses clients or online scheduling is disabled, the reply
				// carries only disabled="true", and any live session is dropped.
				if ( OTPServer.GetServer().AcceptClients() && 
					!OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled() )
				{
					if ( curSession != null )
					{
						// Touching the session keeps it from expiring while the client is polling
						// for views.
						curSession.KeepActive();

						Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
						SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
						clientDateFormat.setCalendar(clientCal);

						// The window starts at midnight today in the session's time zone, not at
						// the current moment.
						Calendar startCal = Calendar.getInstance(curSession.GetTimeZone());
						startCal.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), 
								startCal.get(Calendar.DATE), 0, 0, 0);

						Calendar endCal = Calendar.getInstance(curSession.GetTimeZone());
						// TODAY ends the window at the next midnight, while the other views end N
						// days after the current time of day; any other number leaves endCal at
						// now, so the window runs from midnight to the present.
						switch ( nView )
						{
							case TODAY:
								endCal.set(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), 
									endCal.get(Calendar.DATE), 0, 0, 0);
								endCal.add(Calendar.DATE, 1);
								break;
							case SEVENDAY:
								endCal.add(Calendar.DATE, 7);
								break;
							case THIRTYDAY:
								endCal.add(Calendar.DATE, 30);
								break;
							case SIXTYDAY:
								endCal.add(Calendar.DATE, 60);
								break;
							case NINETYDAY:
								endCal.add(Calendar.DATE, 90);
								break;
							case ONEEIGHTYDAY:
								endCal.add(Calendar.DATE, 180);
								break;
							case THREESIXTYFIVEDAY:
								endCal.add(Calendar.DATE, 365);
								break;
						}

						DateRange daterange = new DateRange(startCal.getTime(), endCal.getTime());
						OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(curSession.GetEmail());

						Vector eventlist = new Vector();
						boolean bTooMany = false;
						// The cap is tested only after a whole event has been added, so one
						// repeating event with many occurrences can push the list well past 500
						// before the loop stops.
						for ( Enumeration eventids = contact.GetLinkedEvents().elements(); 
								eventids.hasMoreElements() && !bTooMany; )
						{
							String id = (String)eventids.nextElement();
							OTPEvent event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(id);
							// A repeating event yields one copy per occurrence starting inside the
							// window; a single event is kept if its times intersect the window.
							if ( event.DoesRepeat() )
							{
								Vector eventoccurs = event.GetEventOccurancesStartingWithin(daterange);
								for ( Enumeration e = eventoccurs.elements(); e.hasMoreElements(); )
								{
									EventOccurance occur = (EventOccurance)e.nextElement();
									OTPEvent newevent = event.ChangeEventToOccurance(occur);
									eventlist.add(newevent);
								}
							}
							else
							{
								if ( event.TimesIntersect(daterange, true) )
								{
									eventlist.add(event);
								}
							}
							if ( eventlist.size() >= 500 )
							{
								bTooMany = true;
							}
						}

						// The Vector is sorted through an array using the events' natural
						// ordering, then refilled in sorted order.
						Object [] elementArray = eventlist.toArray();
						Arrays.sort(elementArray);
						eventlist.removeAllElements();
						eventlist.addAll(Arrays.asList(elementArray));

						SimpleDateFormat clientTimeFormat = new SimpleDateFormat("hh:mm a");
						clientTimeFormat.setCalendar(clientCal);

						for ( Enumeration e = eventlist.elements(); e.hasMoreElements(); )
						{
							OTPEvent event = (OTPEvent)e.nextElement();
							Element eventE = responseXML.createElement("event");
							event.GetEventContentsOS(eventE,clientDateFormat,clientTimeFormat);

							// The alarm lookup pairs this event with the session's contact;
							// alarmid is "0" when that contact has none.
							OTPAlarm userAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(event.GetEventID(), contact.GetID());

							// If signed in and alarm exists, show alarm info
							eventE.setAttribute("alarmid", userAlarm != null ? userAlarm.GetUniqueID() : "0");
							if ( userAlarm != null )
							{
								// The advance notice is converted to the largest whole unit: 0
								// leaves the value as is, 1 means hours, 2 days, 3 weeks and 4
								// thirty-day months. Values up to 99 other than 60 stay in unit 0.
								int advTime = userAlarm.GetAdvanceNotice();
								int units = 0;

								// Exactly 60 is reported as 1 in unit 1; other values of 60
								// through 99 fall through unchanged.
								if ( advTime == 60 )
								{
									advTime = 1;
									units = 1;
								}
								else if ( advTime > 99 )
								{
									// Integer division drops any remainder: 150 gives 2 hours,
									// which is sent as 2 in unit 1. 10080 gives 168 hours, then 7
									// days, then 1 in unit 3.
									int hours = (advTime/60);
									if ( hours%24 == 0 )
									{
										int days = (hours/24);
										// Weeks are tried before 30-day months, so 210 days
										// becomes 30 in unit 3. 60 days is not a whole number of
										// weeks, so it becomes 2 in unit 4.
										if ( days%7 == 0 )
										{
											advTime = (days/7);
											units = 3;
										}
										else if ( days%30 == 0 )
										{
											advTime = (days/30);
											units = 4;
										}
										else
										{
											advTime = days;
											units = 2;
										}
									}
									else
									{
										advTime = hours;
										units = 1;
									}
								}

								eventE.setAttribute("alarmtime", Integer.toString(advTime));
								eventE.setAttribute("alarmunits", Integer.toString(units));
							}

							root.appendChild(eventE);
						}

						// toomany tells the client the list was cut off after reaching the
						// 500-event cap.
						if ( bTooMany )
						{
							root.setAttribute("toomany", "true");
						}
						else
						{
							root.setAttribute("toomany", "false");
						}
					}
					else
					{
						// A session ID that no longer maps to a live session yields only
						// sessionexpired="true" with no events.
						root.setAttribute("sessionexpired", "true");
					}
				}
				else
				{
					if ( curSession != null )
					{
						OTPServer.GetServer().GetOnlineSchedManager().RemoveSession(curSession.GetIDString());
					}
					root.setAttribute("disabled", "true");
				}

				// serialize the xml to a stream to be written to output
				Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
				Serializer ser = SerializerFactory.getSerializer(props);
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				ser.setOutputStream(outStream);
				DOMSerializer dser = ser.asDOMSerializer();
				dser.serialize(responseXML);
				// The serialized bytes are decoded as ISO-8859-1 before being appended to the
				// reply body.
				String response = outStream.toString("iso-8859-1");
				g.append(response);
			}
			catch(IOException e) {
				g.append("Error, io exception during xml creation");
			}
			catch(ParserConfigurationException pce) {
				g.append("Error, cannot configure document parser - "+pce.toString());
			}
			// Fill in the body
			reply.setStream (g);
			reply.setNoCache();
			return reply;
		} 
		catch (Exception e) 
		{
			// Any failure outside the XML-building try, including a bad viewtype, becomes a 500
			// page.
			Reply reply = createDefaultReply(request, 500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
			g.emitBODYTag(false);
			g.append(escapeHtml(e.toString()));
			reply.setStream(g);
			reply.setNoCache();
			return reply;
		}
	}

//-----------------------------------------------------------------------------

   public Reply get(Request request) throws ProtocolException
   {
   	// A plain GET gets an empty body; the event list is produced only by posts through handle.
   	Reply reply = createDefaultReply(request, 200);
		reply.setStream(generateReply(null));
		reply.setNoCache();

		return reply;
	}

}
