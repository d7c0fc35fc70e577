/*
 * Serves the page that books one online appointment for a web visitor, using the Jigsaw resource
 * framework. `get` reads `session`, `event` and `date` from the query string and finds or creates
 * the visitor's session. It then either asks the visitor to log in or shows a confirm,
 * already-booked or full page. `handle` takes the posted confirm form, books the contact onto the
 * event, and may create an emailed reminder and send a confirmation email. Both methods store the
 * session, event, date, reminder text and user agent in instance fields. `generateForm` then reads
 * those fields to build XML and render it through an XSL file.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.objects.AlarmEmailInfo;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSApptDisplayGenerator;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSLoginDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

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

public class OTOSSelectEvent extends PostableFrame
{
	/**
	 * Index that the Jigsaw attribute registry returns for the `name` attribute; it stays -1 until
	 * the static block below runs.
	 */
	protected static int ATTR_NAME = -1;
	/**
	 * Display type that sends `generateForm` down the login-page branch; every other value is
	 * passed on to the appointment page generator.
	 */
	protected static int ACTION_LOGIN = 0;
	/**
	 * These fields are per-request scratch state shared by all requests to this resource instance.
	 * `get` and `handle` are synchronized so that one request's values are not replaced before
	 * `generateForm` reads them.
	 */
	protected OnlineSession	m_session = null;
	protected OTPEvent		m_event = null;
	/**
	 * Reminder text shown on the appointment page, such as "2 hours before appointment". It is
	 * reset to "None" on each path that picks an event, so an earlier request's text is not shown.
	 */
	protected String		m_alarm = "None";
	protected String		m_date = null;
	protected String		m_browserName = "";
	/**
	 * Registers an editable string attribute named `name` for this class with the Jigsaw attribute
	 * registry, once, when the class loads.
	 */
	static
	{
		Class			clazz = null;
		Attribute		attribute = null;
		// If the class cannot be found by name, the whole process exits with status 1 rather than
		// running without the attribute registered.
		try { clazz = Class.forName("com.dalbetec.otserver.resources.OTOSSelectEvent"); } 
		catch (Exception ex) { ex.printStackTrace(); System.exit(1); }

		// Register attributes
		attribute = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
	}

	/**
	 * Builds the reply page for a display type and message. The matching generator fills an empty
	 * DOM document, `XSLTHandler` turns that document into markup with an XSL file under the
	 * server root, and the result is appended to an HTML page. Any I/O or parser-setup failure
	 * becomes a one-line error inside the page rather than an exception.
	 */
	protected final HtmlGenerator generateForm(int type, String errmsg)
	{
		OTPHtmlGenerator	page = new OTPHtmlGenerator("Online Appointment");
		page.emitBODYTag(false);
		try
		{
			File XSLFile;
			Document responseXML;
			// The login generator is given whether the server accepts clients and has online
			// scheduling active, so that the login page can reflect that state.
			if (type == ACTION_LOGIN)
			{
				XSLFile = new File(this.getServer().getRootDirectory(), "WWW/otweb/oslogin.xsl"); 
				OSLoginDisplayGenerator loginGen = new OSLoginDisplayGenerator(m_session, 0, "", errmsg, (OTPServer.GetServer().AcceptClients() && OTPServer.GetServer().OnlineSchedulingActive()), m_browserName);
				DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
				responseXML = myBuilder.newDocument();
				loginGen.CreateXML(responseXML);
			}
			else
			{
				XSLFile = new File(this.getServer().getRootDirectory(), "WWW/otweb/osappt.xsl"); 
				// The appointment generator reads `m_event`, `m_alarm` and `m_date`, so callers
				// must set those fields before calling this method.
				OSApptDisplayGenerator apptschedGen = new OSApptDisplayGenerator(m_session, m_browserName, m_event, m_alarm, m_date, type, errmsg);
				DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
				responseXML = myBuilder.newDocument();
				apptschedGen.CreateXML(responseXML);
			}
			
	        XSLTHandler myHandler = new XSLTHandler();
	        String response = myHandler.Transform(responseXML, XSLFile);
			page.append(response);
		}
		catch (IOException e)
		{
			page.append("Error, oslogin xsl file not found");
		}
		catch (ParserConfigurationException pce)
		{
			page.append("Error, cannot configure document parser - " + pce.toString());
		}

		return page;
	}

	/**
	 * Answers the link a visitor follows to pick an event. Any exception is turned into a 500 page
	 * that shows the escaped exception text.
	 */
	@Override
	public synchronized Reply get(Request request)
	{
		// The user agent is stored for `generateForm`, which passes it to both page generators.
		m_browserName = request.getUserAgent();

		try
		{
			Reply reply = createDefaultReply(request, 200);

			//Get form data from query string
			String query = request.getQueryString();
			InputStream in = new ByteArrayInputStream(query.getBytes());
			URLDecoder data = new URLDecoder(in, getOverrideFlag());
			data.parse();

			String sessionid = data.getValue("session");
			String eventid = data.getValue("event");
			String date = data.getValue("date");

			//Get session data
			int type = ACTION_LOGIN;
			String msg = "";
			OnlineSession curSession;
			boolean bLoggedIn = false;
			// With no session token, or one whose decoded ID matches no live session, a fresh
			// session is made for the client's address; that new session is not logged in, so the
			// visitor is sent to the login page.
			if (sessionid == null || sessionid.isEmpty())
			{
	    		Client connectedClient = request.getClient();
	    		InetAddress inetAddress = connectedClient.getInetAddress();
	    		curSession = OTPServer.GetServer().GetOnlineSchedManager().CreateNewSession("", inetAddress, false, false);
			}
			else
			{
				String ID = SessionID.Decode(sessionid);
				curSession = OTPServer.GetServer().GetOnlineSchedManager().GetSession(ID);
				if (curSession == null)
				{
		    		Client connectedClient = request.getClient();
		    		InetAddress inetAddress = connectedClient.getInetAddress();
		    		curSession = OTPServer.GetServer().GetOnlineSchedManager().CreateNewSession("", inetAddress, false, false);
				}
				else
				{
					// Touching a found session keeps it alive; only a found session can be logged
					// in.
					curSession.KeepActive();
					bLoggedIn = curSession.LoggedIn();
				}
			}
			m_session = curSession;

			if (bLoggedIn)  //Is Logged In
			{
				//Fetch the event and make sure that all of the spaces have not
				// been filled
				OTPEvent event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventid);
				// A missing event and an event whose contact limit is met both give the "full"
				// page.
				if (event != null && !event.ContactLimitMet())
				{
					//Check to see if the user is already attending
					OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(curSession.GetEmail());
					// If the logged-in contact is already on the event, the page shows the
					// existing booking and turns the stored reminder's advance notice (in minutes)
					// back into words.
					if (event.GetContacts().contains(contact.GetID()))
					{
						type = OSApptDisplayGenerator.ACTION_ALREADYSCHED;
						OTPAlarm alarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(event.GetEventID(), contact.GetID());
						if (alarm != null)
						{
							int advTime = alarm.GetAdvanceNotice();
							// Worked values: 60 becomes "1 hour" because 1 % 24 is not 0. 1440
							// gives 24 hours, then 1 day, which is not a multiple of 7 or 30, so
							// the text is "1 day". 10080 becomes "1 week". 43200 gives 30 days; 30
							// % 7 is 2, so the text is "1 month". 90 is under 100, so it stays "90
							// minutes". 150 becomes "2 hours" through integer division.
							if (advTime == 60 || advTime > 99)
							{
								int hours = advTime / 60;
								if (hours % 24 == 0)
								{
									int days = hours / 24;
									if (days % 7 == 0)
									{
										int weeks = days / 7;
										m_alarm = Integer.toString(weeks) + (weeks == 1 ? " week" : " weeks") + " before appointment";
									}
									else if (days % 30 == 0)
									{
										// Weeks are checked before months, so a day count that is
										// a multiple of both 7 and 30, such as 210, is shown in
										// weeks.
										int months = days / 30;
										m_alarm = Integer.toString(months) + (months == 1 ? " month" : " months") + " before appointment";
									}
									else
										m_alarm = Integer.toString(days) + (days == 1 ? " day" : " days") + " before appointment";
								}
								else
									m_alarm = Integer.toString(hours) + (hours == 1 ? " hour" : " hours") + " before appointment";
							}
							else
								m_alarm = Integer.toString(advTime) + (advTime == 1 ? " minute" : " minutes") + " before appointment";
						}
						else
							m_alarm = "None";
					}
					else
					{
						type = OSApptDisplayGenerator.ACTION_CONFIRM;
						m_alarm = "None";
					}
					// `m_event` and `m_date` are set only on this path; on the full path they keep
					// whatever an earlier request stored.
					m_event = event;
					m_date = date;
				}
				else
				{
					type = OSApptDisplayGenerator.ACTION_FULL;
				}
			}
			else  //Not logged In
			{
				//Send to login screen and remember what to display
				curSession.SelectEvent(eventid, date);
				// `SelectEvent` stores the chosen event and date on the session, so that after
				// login the visitor can be brought back to this appointment.
				msg = "Please log in to schedule this appointment.";
			}

			reply.setStream(generateForm(type, msg));
			reply.setNoCache();
			return reply;
		}
		catch (Exception e)
		{
			// Any failure while reading the query, the session or the database ends here with a
			// plain 500 page instead of the XSL-rendered one.
			Reply reply = createDefaultReply(request, 500);
			HtmlGenerator page = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			page.emitBODYTag(false);
			page.append(escapeHtml(e.toString()));
			reply.setStream(page);
			reply.setNoCache();
			return reply;
		}
	}

	/**
	 * Takes the posted confirm form and books the session's contact onto the event, or onto a
	 * one-off copy of one occurrence if the event repeats. It can also create an emailed reminder
	 * and send a confirmation email. The resulting display type and message are rendered by
	 * `generateForm`.
	 */
	@Override
	public synchronized Reply handle(Request request,URLDecoder data)
	{
		m_browserName = request.getUserAgent();
		int type = ACTION_LOGIN;
		String msg = "";

		Reply reply = createDefaultReply(request, 200);
		
		// The posted field names (`sessionid`, `eventid`, `eventdate`) differ from the query names
		// that `get` reads.
		String sessionid = data.getValue("sessionid");
		String eventid = data.getValue("eventid");
		String date = data.getValue("eventdate");
		//Get session data
		String ID = SessionID.Decode(sessionid);
			OnlineSession curSession = OTPServer.GetServer().GetOnlineSchedManager().GetSession(ID);
			if (curSession != null)
			{
				m_session = curSession;
				// The session's list of found events is emptied once a booking attempt starts.
				curSession.KeepActive();
				
				//Clear out the events found for this session
				m_session.GetFoundEvents().removeAllElements();

				//Fetch the event and make sure that all of the spaces have not
				// been filled
				OTPEvent event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventid);
				// If the event is gone or already full, nothing is written and the "full" page is
				// shown.
				if (event != null && !event.ContactLimitMet())
				{
					//Make sure we can add them to event
					int bCanSchedule = 0;  // 0 = true, 1 = too late, 2 = no reminder allowed

					//Find contact in database
					OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(curSession.GetEmail());
                    if (contact != null)
                    {
						//Work out the reminder settings
						boolean bAutoAlarm = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedAutoReminder();
						String setalarm = data.getValue("setalarm");
						String notice = data.getValue("timebefore");
						// timebefore is parsed only when the user asks for a reminder. handle has
						// no catch, unlike get.
						int advanceNotice = 0;
						String units = " minutes";
						m_alarm = "None";
						// When the server forces automatic reminders, the form's reminder fields
						// are ignored and `setalarm` is forced to "yes". The database time is
						// treated as minutes and only reduced for the display text. Example: 2880
						// with units 2 shows "2 days", while the alarm still stores 2880.
						if (bAutoAlarm)
						{
							//We will use the reminder time and units from the db
							advanceNotice = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedAutoReminderTime();
							int advanceUnits = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedAutoReminderTimeUnits();
							int nNotice = advanceNotice;
							// A units value other than 1 or 2 leaves the notice text in minutes.
							switch (advanceUnits)
							{
							case 1:  //hours
								nNotice /= 60;
								units = nNotice == 1 ? " hour" : " hours";
								break;
							case 2:  //days
								nNotice /= 1440;
								units = nNotice == 1 ? " day" : " days";
								break;
							}
							// `notice` and `units` are used only to build `m_alarm` once the
							// reminder is saved.
							notice = Integer.toString(nNotice);
							setalarm = "yes";
						}
						else if (setalarm.equals("yes"))
						{
							advanceNotice = Integer.parseInt(notice);
							String unitvalue = data.getValue("timeunits");
							int advanceUnits = Integer.parseInt(unitvalue);
							// Example: `timebefore` 3 with units 2 stores 3 * 24 * 60 = 4320
							// minutes and shows "3 days". Months count as 30 days. A units value
							// outside 1 to 4 keeps the number as minutes.
							switch (advanceUnits)
							{
							case 1:  //Hours
								units = advanceNotice == 1 ? " hour" : " hours"; 
								advanceNotice = advanceNotice * 60;
								break;
							case 2:  //Days
								units = advanceNotice == 1 ? " day" : " days"; 
								advanceNotice = advanceNotice * 24 * 60;
								break;
							case 3:  //Weeks
								units = advanceNotice == 1 ? " week" : " weeks"; 
								advanceNotice = advanceNotice * 7 * 24 * 60;
								break;
							case 4:  //Months
								units = advanceNotice == 1 ? " month" : " months"; 
								advanceNotice = advanceNotice * 30 * 24 * 60;
								break;
							}
						}
						
						// The current time is taken in the session's time zone; it is used both
						// for the cutoff check and as the modified date.
						Calendar curCal = Calendar.getInstance(curSession.GetTimeZone());
						// A repeating event is never booked directly. A separate copy is loaded,
						// given a new ID, marked as not yet stored, and reduced to the single
						// chosen occurrence; the master is then trimmed around that occurrence.
						if (event.DoesRepeat())
						{
							/* Set the date the appointment is scheduled for */
							OTPEvent newEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventid);
							newEvent.InitID();
							newEvent.SetInDB(false);
							Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
							// The posted date is parsed in the session's time zone as midnight of
							// that day. The master's start hour and minute are then added: with a
							// master start of 14:30, the copy starts at 14:30 on the chosen day.
							SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
							clientDateFormat.setCalendar(clientCal);
							Date occurDate = null;
							// An unparsable date falls back to the current time and is logged, so
							// the booking goes on with today's date.
							try { occurDate = clientDateFormat.parse(date); }
							catch (ParseException pe)
							{ 
								occurDate = new Date();
								OTPUtils.Log("Bad date format in select event command!!!", 2);
							}
							clientCal.setTime(occurDate);
							Date start = event.GetEventStart();
							Calendar otherClientCal = Calendar.getInstance(curSession.GetTimeZone());
							otherClientCal.setTime(start);
							clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));  
							clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
							newEvent.SetEventStart(clientCal.getTime());

							//Make sure appointment time isn't expired yet
							int cutofftime = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCutoffTime() * 1000;
							// The cutoff is read as seconds and converted to milliseconds.
							// Example: a cutoff of 3600 means the occurrence must start at least
							// one hour after now; otherwise the request is marked too late.
							if (curCal.getTimeInMillis() + (long)cutofftime <= newEvent.GetEventStart().getTime())
							{
								/* Set the end date */
								Date exceptStart = new Date(clientCal.getTimeInMillis());
								Date end = event.GetEventEnd();
								// The end time is built the same way from the chosen day plus the
								// master end's hour and minute.
								clientCal.setTime(occurDate);
								otherClientCal.setTime(end);
								clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));  
								clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
								newEvent.SetEventEnd(clientCal.getTime());

								/* Remove Reoccuring data from new appointment */
								newEvent.GetRecurringInfo().m_HowOften = 0;
								newEvent.GetRecurringInfo().m_exceptions.removeAllElements();

								//Deal with the old event: See if there is another occurance coming up
								DateRange range = event.GetEventRange();
								range.SetStartDate(new Date(newEvent.GetEventEnd().getTime() + 1000));
								EventOccurance occur = event.GetNextOccurance(range, false);
								// With no later occurrence, the master's repeat-until date is
								// moved back to the occurrence before the booked one.
								if (occur.IsEmpty())
								{
									//We're at the end of our occurances, set a cut off date
									EventOccurance prevOccur =
										event.GetRecurringInfo().GetPrevOccurance(
											new DateRange(event.GetEventStart(), event.GetEventEnd()), 
											new DateRange(newEvent.GetEventStart(), newEvent.GetEventEnd()));
									event.GetRecurringInfo().m_RepeatUntil = prevOccur.GetStartDate();
								}								
								else
								{
									// If the booked occurrence was the master's first, the
									// master's start and end move to the next occurrence;
									// otherwise the booked date is added as an exception to the
									// master.
									if (exceptStart.equals(event.GetEventStart()))
									{
										//We will have to change the start and end date
										event.SetEventStart(occur.GetStartDate());
										event.SetEventEnd(occur.GetEndDate());
									}
									else //in the middle somewhere
									{
										//Add an exception
										event.AddException(exceptStart);
									}
								}

								//Create the alarm for the new single event
								if (setalarm.equals("yes"))
								{
									//Create the alarm
									OTPAlarm userAlarm = new OTPAlarm();
									// The reminder belongs to the contact, targets the copy's new
									// event ID, and is sent by email only, not shown on screen.
									userAlarm.InitID();
									userAlarm.SetAdvanceNotice(advanceNotice);
									userAlarm.SetAlarmTime(newEvent.GetEventStart());
									userAlarm.SetEmailAlarmTime(newEvent.GetEventStart());
				
									userAlarm.SetScheduledBy(contact.GetID());
									userAlarm.SetScheduledByType(OTPAlarm.kContact);
									
					  				userAlarm.SetScheduledFor(contact.GetID());
					  				userAlarm.SetScheduledForType(OTPAlarm.kContact);
					  				userAlarm.SetScheduledForItem(newEvent.GetEventID());
									userAlarm.DisplayAlarm(false);
									userAlarm.EmailAlarm(true);
									
					  				// `SetNextAlarmTime` decides whether a reminder time is still
					  				// ahead. If it is not, a requested reminder blocks the
					  				// booking, while a forced automatic reminder is simply left
					  				// out.
					  				boolean bCanSetAlarm = userAlarm.SetNextAlarmTime(newEvent, false);
					  				if (bCanSetAlarm)
					  				{
					  					Vector<AlarmEmailInfo> alarmEmailList = new Vector<AlarmEmailInfo>();
					  					AlarmEmailInfo info = new AlarmEmailInfo(contact.GetID(), OTPAlarm.kSendToContact);
					  					alarmEmailList.add(info);
					  					userAlarm.SetEmailAlarmList(alarmEmailList);

					  					//Commit it to the database
						  				userAlarm.CommitToDB();

						  				//Set the display message
						  				m_alarm = notice + units + (bAutoAlarm ? " before your appointment." : " before appointment");
					  				}
					  				else if (!bAutoAlarm)
					  				{
					  					//Do not schedule them if they couldn't install the requested reminder
					  					bCanSchedule = 2;
					  					// Because `bCanSchedule` is 2 here, neither the master nor
					  					// the copy is written, and the confirm page is shown again
					  					// with this message.
					  					msg = "The time for that reminder has already passed.  Please try again.";
					  				}
								}
								// The master is saved with the exception or new bounds only when
								// the booking will go ahead.
								if (bCanSchedule == 0)
								{
									//Finalize the master with the exceptions
									event.SetRevision(event.GetRevision() + 1);
									event.Modified();
									event.SetEventModifiedBy(contact.GetCreatedBy());
									event.SetModifiedDate(curCal.getTime());
									
									event.CommitToDB();

									// From here on the contact is added to the single-occurrence
									// copy, not to the master.
									event = newEvent;
								}
								
							}
							else
							{
								//Too late, expired
								bCanSchedule = 1;
							}
						}
						else
						{
							//Make sure appointment time isn't expired yet
							int cutofftime = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCutoffTime() * 1000;
							// A non-repeating event gets the same cutoff check without any copy or
							// exception handling.
							if (curCal.getTimeInMillis() + (long)cutofftime <= event.GetEventStart().getTime())
							{
								if (setalarm.equals("yes"))
								{
									//Create the alarm
									OTPAlarm userAlarm = new OTPAlarm();
									userAlarm.InitID();
									userAlarm.SetAdvanceNotice(advanceNotice);
									userAlarm.SetAlarmTime(event.GetEventStart());
									userAlarm.SetEmailAlarmTime(event.GetEventStart());
				
									userAlarm.SetScheduledBy(contact.GetID());
									userAlarm.SetScheduledByType(OTPAlarm.kContact);
					  				
					  				userAlarm.SetScheduledFor(contact.GetID());
					  				userAlarm.SetScheduledForType(OTPAlarm.kContact);
					  				userAlarm.SetScheduledForItem(event.GetEventID());
									userAlarm.DisplayAlarm(false);
									userAlarm.EmailAlarm(true);
									
					  				boolean bCanSetAlarm = userAlarm.SetNextAlarmTime(event, false);
					  				if (bCanSetAlarm)
					  				{
					  					Vector<AlarmEmailInfo> alarmEmailList = new Vector<AlarmEmailInfo>();
					  					AlarmEmailInfo info = new AlarmEmailInfo(contact.GetID(), OTPAlarm.kSendToContact);
					  					alarmEmailList.add(info);
					  					userAlarm.SetEmailAlarmList(alarmEmailList);

					  					//Commit it to the database
						  				userAlarm.CommitToDB();
						  				// Listeners are told that alarms changed after the
						  				// reminder is saved.
						  				OTPServer.GetServer().AlarmsChanged();
						  				
						  				//Set the display message
						  				m_alarm = notice + units + (bAutoAlarm ? " before your appointment." : " before appointment");
					  				}
					  				else if (!bAutoAlarm)
					  				{
					  					//Do not schedule them if they couldn't install the requested reminder
					  					bCanSchedule = 2;
					  					msg = "The time for that reminder has already passed.  Please try again.";
					  				}
								}
							}
							else
							{
								//Too late, expired
								bCanSchedule = 1;
							}
						}

						// Only state 0 adds the contact. State 1 shows the "full" page, and state
						// 2 shows the confirm page again with the reminder message.
						if (bCanSchedule == 0)
						{
							//Add the user to the event
							Vector<String> contacts = event.GetContacts();
							// The contact ID is appended to the event's own contact vector,
							// bumping the revision, then committed and announced to the event and
							// contact listeners.
							contacts.add(contact.GetID());
							event.SetRevision(event.GetRevision() + 1);
							event.Modified();
							event.SetEventModifiedBy(contact.GetCreatedBy());
							event.SetModifiedDate(curCal.getTime());
							
							event.CommitToDB();
							OTPServer.GetServer().EventsChanged();
							OTPServer.GetServer().ContactsChanged();
							
							m_event = event;

							//Send them the confirmation email
							try
							{
								String emailText = m_event.GetEmailText(OTPEvent.kOSScheduled);
								String ccNames = "";
								// Each event attendee with a non-empty mail address is copied,
								// joined with ", ". Example: attendees with addresses a and b give
								// "a, b".
								Enumeration<OTPUser> attendees = event.GetEventAttendees().elements();
								while (attendees.hasMoreElements())
								{
									OTPUser attendee = attendees.nextElement();
									if (attendee.GetMailAddress().length() > 0)
									{
										ccNames = ccNames + (ccNames.length() > 0 ? ", " : "" ) + attendee.GetMailAddress(); 
									}
								}
								// The mail is sent from the configured SMTP address to the
								// contact, with a subject built from the configured company name.
								OTPServer.GetServer().GetMailer().SendEMail(OTPServer.GetServer().GetDBAccess().GetSMTPEmail(), contact.GetEmail(), ccNames, OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany() + " Appointment Scheduled", emailText, false);
				      			OTPUtils.Log("Appointment confirmation e-mail sent.", 10);
							}
							catch (Exception e)
							{
								OTPUtils.Log("Error sending appointment confirmation email: " + e.getMessage(), 12);
								// A mail failure is logged and posted as a server message, but the
								// booking already committed stays, and the page still reports it
								// as scheduled.
								OTPServer.GetServer().SetMsg("Error sending appointment confirmation email: " + e.getMessage()); 
							}							
							
							type = OSApptDisplayGenerator.ACTION_SCHEDULED;
						}
						else if (bCanSchedule == 1)
						{
							//Appointment time has expired, let them know
							type = OSApptDisplayGenerator.ACTION_FULL;
						}
						else
						{
							//Error setting reminder alarm, try again
							type = OSApptDisplayGenerator.ACTION_CONFIRM;
						}
                    }
                    else  //couldn't find their contact
					{
						// The contact for the session's email was not found, so the event is
						// remembered and the visitor is asked to log in again.
						type = ACTION_LOGIN;
						msg = "Your account was not found so we are unable to schedule your appointment.  Please log in again.";
						//Send to login screen and remember what to display
						curSession.SelectEvent(eventid, date);
					}
				}
				else
				{
					//Event was taken, say that the event it is full
					type = OSApptDisplayGenerator.ACTION_FULL;
				}
			}
			else
			{
				// An unknown session gets a fresh anonymous session for the client's address,
				// which remembers the chosen event and date before the login page is shown.
				type = ACTION_LOGIN;
				msg = "Your session has expired so we are unable to schedule your appointment.  Please log in again.";
	    		Client connectedClient = request.getClient();
	    		InetAddress inetAddress = connectedClient.getInetAddress();
	    		m_session = OTPServer.GetServer().GetOnlineSchedManager().CreateNewSession("", inetAddress, false, false);
				//Send to login screen and remember what to display
				m_session.SelectEvent(eventid, date);
			}
		reply.setStream(generateForm(type, msg));
		reply.setNoCache();
		return reply;
	}

	/**
	 * Replaces the five characters that are special in HTML with entities, one character at a
	 * time. Example: `a<b&c` becomes `a&lt;b&amp;c`. A null input gives an empty string.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
