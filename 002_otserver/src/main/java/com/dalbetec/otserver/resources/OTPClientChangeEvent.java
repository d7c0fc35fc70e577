/*
 * Processes a web client request that drags, resizes or reassigns a calendar event, and answers
 * with an HTML page. The get method reads the session, event id, target date, minute and day
 * offsets, old and new user, recurrence mode and view from the query string. It checks the user's
 * edit access and applies the offsets in the client's time zone. Unless the whole series is
 * edited, the changed copy becomes a new event and the original series is updated. With no
 * conflicts both are committed and a notification or success page follows; otherwise the edit
 * dialog is rendered from instance fields that get fills before calling generateForm.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.EventConflict;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPAlarmIterator;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.support.AlarmEmailInfo;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.XSLTHandler;
import com.dalbetec.otserver.webclient.session.ClientSession;
import com.dalbetec.otserver.webclient.session.SessionID;
import com.dalbetec.otserver.webclient.xmlgen.EventDialogDisplayGenerator;
import com.dalbetec.otserver.webclient.xmlgen.NotificationDialogDisplayGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPClientChangeEvent extends PostableFrame {

	/**
	 * Index of the "name" attribute in the attribute registry; it stays -1 until the static block
	 * below has registered it.
	 */
	protected static int ATTR_NAME = -1;

	static {
		Class clazz = null;
		Attribute attr = null;
		try {
			// If this class cannot be found by its own name, the JVM exits with status 1 before
			// any attribute is registered.
			clazz = Class.forName("com.dalbetec.otserver.resources.OTPClientChangeEvent");
		} catch(Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}            
		// Register 'name' Attribute
		attr = new StringAttribute ( "name", 
									 null,
									 2);
		// The registry returns the slot index under which the 'name' string attribute is stored
		// for this class.
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attr);
	}

/**
 * The date to open the page with
 */
	protected String m_date = null;
/**
 * The session of the client
 */
	protected ClientSession m_session = null;

	/**
	 * Form action handed to the event dialog generator when the edit dialog is shown.
	 */
	protected String m_eventAction = "/otweb/OTPClientEditEvent";

	/**
	 * Default edit access string; get replaces it with the session user's sharing rights before
	 * showing the conflict dialog.
	 */
	protected String m_editaccess = "TDNLKCAIU";
	/**
	 * Holds "yes" or "no", set from CanDeleteEvents before the conflict dialog is generated.
	 */
	protected String m_deleteaccess = "yes";
	protected OTPEvent m_event = null;
	/**
	 * Recurrence mode from the query; the code treats "all", "one" and "future" specially, and any
	 * value other than "all" edits only an occurrence.
	 */
	protected String m_recurcode = "";
	protected Vector<EventConflict> m_conflicts = null;
	/**
	 * Client-formatted start and end of the occurrence before any offsets, shown by the dialog
	 * beside the new times.
	 */
	protected String m_origStart = "";
	protected String m_origEnd = "";

	/**
	 * User agent of the last request, passed to the dialog generator.
	 */
	protected String m_browserName = "";

	// Alarm stuff
	protected OTPAlarm m_alarm = null;
	/**
	 * Both vectors outlive a request, so get clears them at its start before refilling them from
	 * the alarm data.
	 */
	protected Vector<AlarmEmailInfo> m_sendToAlarms = new Vector<AlarmEmailInfo>(); // Vector of AlarmEmailInfo
	protected Vector<String> m_existingAlarms = new Vector<String>(); // Vector of strings
	/**
	 * True only when the database already holds an alarm for this user and event.
	 */
	protected boolean m_bAlarmActive = false;
	/**
	 * Calendar view from the query, forwarded to the dialog generator.
	 */
	protected String m_view = "day";

/**
 * @return the edit event dialog page
 */
	protected final HtmlGenerator generateForm() {
		// Builds an empty DOM document, lets the dialog generator fill it from the instance
		// fields, and transforms it with eventdialog.xsl into the page body; m_session and m_event
		// must already be set by get.
		OTPHtmlGenerator page = new OTPHtmlGenerator("Edit Event");
		page.emitBODYTag(false);
		try {
			// The stylesheet path is resolved against the server's root directory.
			File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/eventdialog.xsl");

			EventDialogDisplayGenerator editDialogGen = new EventDialogDisplayGenerator(m_session, m_eventAction, m_event, m_browserName, m_view);
			editDialogGen.SetAccess(m_editaccess, m_deleteaccess);
			editDialogGen.SetRecur(m_recurcode);
			editDialogGen.SetDrag("true");
			editDialogGen.SetConflicts(m_conflicts);
			editDialogGen.SetOrigStartEnd(m_origStart, m_origEnd);
			editDialogGen.SetAlarm(m_alarm, m_bAlarmActive);
			editDialogGen.SetSendToAlarms(m_sendToAlarms);
			editDialogGen.SetExistingAlarms(m_existingAlarms);

			// Setup the DOM document and its builder factory
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			Document responseXML = myBuilder.newDocument();
			
			editDialogGen.CreateXML(responseXML);
			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(responseXML, xslFile);
			page.append(response);
		} catch (IOException ioe) {
			// A failed stylesheet read yields an error text in the page instead of an exception,
			// so the reply still carries status 200.
			page.append("Error, xsl file not found");
		} catch (ParserConfigurationException pce) {
			page.append("Error, cannot configure document parser - " + pce.toString());
		}
		return page;
	}

	/**
	 * Same DOM and XSLT pipeline as generateForm, but it renders a notification message in "send"
	 * mode with notification.xsl; it reads m_session, so callers must set that field first.
	 */
	protected final HtmlGenerator generateNotificationForm(OTPUserMessage message, boolean bContacts) {
		OTPHtmlGenerator page = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");
		page.emitBODYTag(false);
		try {
			File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/notification.xsl");

			NotificationDialogDisplayGenerator notifyDialogGen = new NotificationDialogDisplayGenerator(m_session, message, "send", bContacts);

			// Setup the DOM document and its builder factory
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			Document responseXML = myBuilder.newDocument();
			
			notifyDialogGen.CreateXML(responseXML);
			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(responseXML, xslFile);
			page.append(response);
		} catch (IOException ioe) {
			page.append("Error, notification xsl file not found");
		} catch (ParserConfigurationException pce) {
			page.append("Error, cannot configure document parser - " + pce.toString());
		}
		return page;
	}

	/**
	 * Synchronized because each request stores its state in instance fields that generateForm
	 * reads later; without it, concurrent requests could render each other's data.
	 */
	public synchronized Reply get(Request request) {
		try {
			
			// These vectors persist between requests and would otherwise accumulate recipients
			// from earlier calls.
			m_sendToAlarms.clear();
			m_existingAlarms.clear();
			m_browserName = request.getUserAgent();

			Reply reply = createDefaultReply(request, 200);

			String query = request.getQueryString ();
			// A request without a query string throws here, and the outer catch turns that into a
			// 500 reply.
			InputStream in = new ByteArrayInputStream (query.getBytes());
			URLDecoder data = new URLDecoder (in, getOverrideFlag());

			data.parse ();

			String encodedID = data.getValue("session");
			String eventid = data.getValue("id");
			m_date = data.getValue("date");
			// The offsets are required strings compared against "0"; a missing one throws later
			// and also ends in the 500 reply.
			String startoffset = data.getValue("startoffset");
			String lengthoffset = data.getValue("lengthoffset");
			String dayoffset = data.getValue("dayoffset");
			
			String olduser = data.getValue("olduser");
			String newuser = data.getValue("newuser");
			m_recurcode = data.getValue("recurcode");
			m_view = data.getValue("view");

			// The session parameter arrives encoded and must be decoded before the web client
			// manager can find the session.
			String ID = SessionID.Decode(encodedID);
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			if (curSession!=null) {
				
				curSession.KeepActive();
				OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername()); 

				// The event is fetched twice: changedEvent takes the edits, while originalEvent is
				// the record later committed as the updated series.
				OTPEvent originalEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventid);
				OTPEvent changedEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventid);
				// A move needs the owner's leave to edit the time, a reassignment also the attendees
				String access = (changedEvent != null && !changedEvent.IsDeleted()) ? OTPServer.GetServer().GetSharing(changedEvent.GetEventCreator().GetName(), new OTPName(sessionUser.GetUserName(), "")).GetEditAccessString() : "";
				// Missing or deleted events skip both permission branches and reach the "Event Not
				// Found" page.
				if (changedEvent != null && !changedEvent.IsDeleted() && (access.indexOf('T') < 0 ||
						(olduser != null && newuser != null && !olduser.equals(newuser) && access.indexOf('N') < 0))) {
					HtmlGenerator page = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
					page.emitBODYTag(false);
					page.append(changedEvent.GetEventCreator().GetUserName() + " has not given you permission to change this event.");
					reply.setStream(page);
				}
				else if (changedEvent != null && !changedEvent.IsDeleted()) {

					// Get times as the client sees them
					Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
					// Time format with a literal 'T' between date and time, used for every
					// m_origStart and m_origEnd value.
					SimpleDateFormat clientDateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
					clientDateTimeFormat.setCalendar(clientCal);

					// This must be the first moved instance, handle it by default manner
					if (dayoffset.equals("0") || !changedEvent.GetRecurringInfo().DoesRepeat() || 
								(!m_recurcode.equals("all") && !m_recurcode.equals("future"))) {
	
						// Starts at the current time and is overwritten below whenever an
						// occurrence is edited; only the "one" mode later uses it as an exception
						// date.
						Date exceptStart = new Date(); // This is the original occurrence we are moving
						if (!m_recurcode.equals("all")) {
							SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
							clientDateFormat.setCalendar(clientCal);

							Date occurDate = null;
							try {
								// The date is tried as "MMM dd, yyyy" first, then as "MM/dd/yyyy";
								// a second failure propagates and produces the 500 reply.
								occurDate = clientDateFormat.parse(m_date);
							}
							catch (ParseException pe) {
								SimpleDateFormat altClientDateFormat = new SimpleDateFormat("MM/dd/yyyy");
								altClientDateFormat.setCalendar(clientCal);
								occurDate = altClientDateFormat.parse(m_date);
							}

							// Move SQL _local_ time to given date and time, then translate date added on to client calendar
							clientCal.setTime(occurDate);
							Date start = changedEvent.GetEventStart();
							Date end = changedEvent.GetEventEnd();

							Calendar otherClientCal = Calendar.getInstance(curSession.GetTimeZone());
							otherClientCal.setTime(start);
							// Hours and minutes are added to the parsed midnight, so any seconds
							// of the series' start are dropped.
							clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
							clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
							
							changedEvent.SetEventStart(clientCal.getTime());
							// Keeps the occurrence's original start so that "one" mode can exclude
							// exactly this instance from the original series.
							exceptStart.setTime(clientCal.getTimeInMillis());
							m_origStart = clientDateTimeFormat.format(clientCal.getTime());

							// The end is derived the same way, from the occurrence date plus the
							// series' end clock time.
							clientCal.setTime(occurDate);
							otherClientCal.setTime(end);
							clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
							clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
							
							changedEvent.SetEventEnd(clientCal.getTime());
							m_origEnd = clientDateTimeFormat.format(clientCal.getTime());

							if (m_recurcode.equals("one")) {
								// In "one" mode the copy no longer repeats, so it becomes a single
								// event.
								changedEvent.GetRecurringInfo().m_HowOften = 0;
								changedEvent.GetRecurringInfo().m_exceptions.removeAllElements(); // Remove exceptions to avoid weirdness
							}
						}
						else {
							// For "all" the series' own start and end are shown as the original
							// times.
							m_origStart = clientDateTimeFormat.format(changedEvent.GetEventStart());
							m_origEnd = clientDateTimeFormat.format(changedEvent.GetEventEnd());
						}

						Calendar clientCalStart = Calendar.getInstance(curSession.GetTimeZone());
						clientCalStart.setTime(changedEvent.GetEventStart());
	
						Calendar clientCalEnd = Calendar.getInstance(curSession.GetTimeZone());
						clientCalEnd.setTime(changedEvent.GetEventEnd());
	
						// Offsets are in minutes: startoffset moves only the start and
						// lengthoffset only the end, so 30 for both shifts the event half an hour
						// and keeps its length.
						if (!startoffset.equals("0")) {
							clientCalStart.add(Calendar.MINUTE, Integer.parseInt(startoffset));
							changedEvent.SetEventStart(clientCalStart.getTime());
						}
						if (!lengthoffset.equals("0")) {
							clientCalEnd.add(Calendar.MINUTE, Integer.parseInt(lengthoffset));
							changedEvent.SetEventEnd(clientCalEnd.getTime());
						}
						// The day offset is added on top of the minute offsets already in both
						// calendars, so start and end are set again from them.
						if (!dayoffset.equals("0")) {
							int dayoff = Integer.parseInt(dayoffset);
							clientCalStart.add(Calendar.DAY_OF_MONTH, dayoff);
							clientCalEnd.add(Calendar.DAY_OF_MONTH, dayoff);

							changedEvent.SetEventStart(clientCalStart.getTime());
							changedEvent.SetEventEnd(clientCalEnd.getTime());
						}

						// calc the new duration
						int newDuration = (int) ((changedEvent.GetEventEnd().getTime() - changedEvent.GetEventStart().getTime()) / 1000);
						changedEvent.SetActualTime(newDuration);
							
						// Change the attendees list
						if (olduser != null && newuser != null && !olduser.equals(newuser)) {
							// Unknown user names are skipped; the new user is added only if not
							// already an attendee, so duplicates are not created.
							OTPUser oldUser = OTPServer.GetServer().GetUser(olduser);
							if (oldUser != null)
								changedEvent.RemoveAttendee(oldUser.GetPathName());
							OTPUser newUser = OTPServer.GetServer().GetUser(newuser);
							if (newUser != null && !changedEvent.ContainsAttendee(newUser))
								changedEvent.GetEventAttendees().addElement(newUser);
						}

						// If moved only this instance, must create a new one-time event
						if (!m_recurcode.equals("all")) {
							// A fresh ID and the not-in-database flag make the commit insert the
							// occurrence as a separate event instead of overwriting the series.
							changedEvent.InitID();
							changedEvent.SetInDB(false);
						}

						// Go through exceptions and remove any that aren't in the event's range to clean up some junk
						Enumeration exceptions = changedEvent.GetRecurringInfo().m_exceptions.elements();
						while (exceptions.hasMoreElements()) {
							Date exceptDate = (Date) exceptions.nextElement();
							if (exceptDate.getTime() < (changedEvent.GetEventStart().getTime() - (1000 * 60 * 60 * 24)) || 
									exceptDate.getTime() > (changedEvent.GetEventLastTime().getTime() + (1000 * 60 * 60 * 24))) {
								changedEvent.RemoveException(exceptDate);
							}
						}

						// Setup alarm stuff
						// Setup the alarm active bool and existing alarms
						m_alarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(changedEvent.GetEventID(), sessionUser.GetUserName());
						if (m_alarm != null) {
							// An existing alarm supplies its email recipient list to the dialog.
							m_bAlarmActive = true;
							// School the given sendTo-alarms
							Enumeration emails = m_alarm.GetEmailAlarmList();
							while (emails.hasMoreElements()) {
								AlarmEmailInfo eInfo = (AlarmEmailInfo) emails.nextElement();
								m_sendToAlarms.add(eInfo);
							}
						} else {
							m_bAlarmActive = false;
							// Without a stored alarm a new one gets a unique ID, and the user is
							// preselected as a recipient with code 1 only when they attend the
							// event.
							m_alarm = new OTPAlarm();
							m_alarm.InitID(); // Gen unique id for alarm
							// School the sendTo-alarms
							OTPUser loggedUser = new OTPUser(sessionUser.GetUserName(), OTPServer.GetServer().GetServerName());
							if (changedEvent.ContainsAttendee(loggedUser)) {
								AlarmEmailInfo info = new AlarmEmailInfo(sessionUser.GetUserName(), (short)1);
								m_sendToAlarms.add(info);
							}
						}

						// GetOTPAlarmIterator just for existing (scheduled for) alarms
						OTPAlarmIterator alarmiter = OTPServer.GetServer().GetDBAccess().GetOTPAlarmIterator(changedEvent.GetEventID(), false);
						while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done()) {
							OTPAlarm otherUserAlarm = (OTPAlarm)alarmiter.nextElement();
							if (!otherUserAlarm.GetScheduledFor().equals(sessionUser.GetUserName()))
								m_existingAlarms.add(otherUserAlarm.GetScheduledFor());
						}
						// The iterator is closed after use, including when the loop ends early.
						alarmiter.close();
						// End Alarm Stuff

						Vector<EventConflict> conflicts = new Vector<EventConflict>();
						// CheckForConflicts fills the conflicts vector; when it returns false and
						// the edit is not "all", clashes with the source event are filtered out
						// below.
						boolean bRet = OTPServer.GetServer().GetDBAccess().CheckForConflicts(changedEvent, true, false, conflicts);
						
						// Unless the whole series was moved, drop conflicts with the original event itself
						if (bRet == false && !m_recurcode.equals("all")) {
			        		// Use event id's to compare instead of event objects since they
			        		// could be represented by the same office db object but 
			        		// instantiated twice into different objects
				        	Iterator<EventConflict> conflictEnum = conflicts.iterator();
				        	while (conflictEnum.hasNext()) {
				        		EventConflict conflict = conflictEnum.next();
				        		// originalEvent keeps the old ID after changedEvent received a new
				        		// one, so only clashes with the series the occurrence came from
				        		// are removed.
				        		if (conflict.GetEvent().GetEventID().equals(originalEvent.GetEventID())) {
				        			conflictEnum.remove();
				        		}
				        	}
						}
						
						// Changes are committed only when no conflict remains; otherwise the edit
						// dialog lists the conflicts.
						if (conflicts.isEmpty()) {

							Calendar curCal = Calendar.getInstance(curSession.GetTimeZone());
							// Moving just this instance, so update the original series with new exceptions
							if (!m_recurcode.equals("all")) {
								if (!m_recurcode.equals("one")) { // Split a repeating series
									// Must adjust the until date of the original event
									Calendar newRepeatUntilCal = Calendar.getInstance(curSession.GetTimeZone());
									newRepeatUntilCal.setTime(changedEvent.GetEventEnd());
									newRepeatUntilCal.add(Calendar.DAY_OF_MONTH, -1);
									originalEvent.GetRecurringInfo().m_RepeatUntil = newRepeatUntilCal.getTime();
									// Remove exceptions on this original event
									Enumeration originalExceptions = originalEvent.GetRecurringInfo().m_exceptions.elements();
									while (originalExceptions.hasMoreElements()) {
										Date exceptDate = (Date) originalExceptions.nextElement();
										// Exceptions more than a day past the shortened series'
										// last time no longer apply and are removed.
										if (exceptDate.getTime() > (originalEvent.GetEventLastTime().getTime() + (1000 * 60 * 60 * 24)))
											originalEvent.RemoveException(exceptDate);
									}
								}
								else { // Moving a single occurrence
									// The moved occurrence's original start becomes an exception,
									// so the series stops showing that instance.
									originalEvent.AddException(exceptStart);
								}

								// The original series is committed first, with a higher revision,
								// modifier and modification time, before the changed event is
								// saved.
								originalEvent.SetRevision(originalEvent.GetRevision() + 1);
								originalEvent.Modified();
								originalEvent.SetEventModifiedBy(sessionUser);
								originalEvent.SetModifiedDate(curCal.getTime());
								originalEvent.CommitToDB();
							}

							// The changed event gets the same revision and modification stamping
							// before its commit.
							changedEvent.SetRevision(changedEvent.GetRevision() + 1);	// Increment revision of event
							changedEvent.Modified();
							changedEvent.SetEventModifiedBy(sessionUser);
							changedEvent.SetModifiedDate(curCal.getTime());
							changedEvent.CommitToDB();

							OTPUtils.Log("Event edited: " + changedEvent.GetEventID() + " by " + sessionUser.GetUserName() + " at " + curSession.GetIPAddress(), 0);
							// Tells the server that stored events changed after both commits.
							OTPServer.GetServer().EventsChanged();

							// A notification form is shown only if the user's prefs ask for it and
							// the event involves someone else: several attendees, one attendee
							// other than the user, or contact recipients.
							boolean bContacts = (changedEvent.GetContacts().size() > 0);
							// Perform notifications if required by prefs
							if (curSession.GetPrefs().Notify() &&
							   (changedEvent.GetEventAttendees().size() > 1 ||
							   (changedEvent.GetEventAttendees().size() == 1 && !changedEvent.ContainsAttendee(sessionUser)) ||
								changedEvent.GetMessageContactRecipients().length() > 0)) {
								String recips = changedEvent.GetMessageRecipients();
								String theMessage = changedEvent.GetMessage("changed", curSession.GetTimeZone());
								// create the message
								OTPUserMessage newMessage = new OTPUserMessage();
								newMessage.SetSender(sessionUser.GetUserName());
								newMessage.SetRecipients(recips);
								newMessage.SetContactRecipients(changedEvent.GetMessageContactRecipients());
								newMessage.SetEmailRecipients(changedEvent.GetMessageEmailRecipients());
								// The subject is the event name cut to at most 32 characters.
								newMessage.SetSubject(changedEvent.GetEventName().substring(0, Math.min(32, changedEvent.GetEventName().length())));
								newMessage.SetMessage(theMessage);
								// Set before generateNotificationForm because that method reads
								// the session from this field.
								m_session = curSession;
								reply.setStream(generateNotificationForm(newMessage, bContacts));
							}
							else {
								OTPHtmlGenerator page = new OTPHtmlGenerator("Event Edited");
								
								// The success template's |[contactschgd]| token becomes "true" or
								// "false" depending on whether the event has contacts.
								File inf = new File(getServer().getRootDirectory(), "WWW/otweb/editeventsuccess.html");
								String template = OTPUtils.StringFromFile(inf);
								template = OTPUtils.ReplaceToken(template, "|[contactschgd]|", Boolean.toString(bContacts));
											
								page.append(template);
								reply.setStream(page);
							}
						}
						else {
							// InitID may have replaced the ID, so the original ID is restored and
							// the dialog edits the stored event.
							changedEvent.SetEventID(eventid);	// Reset to original id
							m_event = changedEvent;
							m_conflicts = conflicts;
							m_session = curSession;
	
							// Setup the access for this event
				        	OTPUser eventOwner = m_event.GetEventCreator();
				    		
				    		// The dialog's edit and delete rights come from the owner's sharing
				    		// settings for the session user.
				    		OTPPermissionSlip privs = OTPServer.GetServer().GetSharing(eventOwner.GetName(), new OTPName(sessionUser.GetUserName(), ""));
				    		m_editaccess = privs.GetEditAccessString();
				    		if (privs.CanDeleteEvents())
				    			m_deleteaccess = "yes";
				    		else
				    			m_deleteaccess = "no";
	
				    		reply.setStream(generateForm());
						}
					}
					else {
						// A day move of a repeating series in "all" or "future" mode changes
						// nothing here; the dialog opens with the unchanged times and no
						// conflicts.
						m_event = changedEvent;
						m_origStart = clientDateTimeFormat.format(m_event.GetEventStart());
						m_origEnd = clientDateTimeFormat.format(m_event.GetEventEnd());
						m_conflicts = new Vector<EventConflict>();
						m_session = curSession;
						reply.setStream(generateForm());
					}
				}
				else {
					// Reached when the event is missing or marked deleted.
					OTPHtmlGenerator page = new OTPHtmlGenerator("Event Not Found");
					page.append("Event does not exist on server, please close this dialog and refresh your view.");
					reply.setStream(page);
				}
			}
			else {
				HtmlGenerator page = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				page.emitBODYTag(false);
				// An unknown or expired session gets the standard session-expired page.
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				page.append(response);
				reply.setStream(page);
			}
			// Every normal reply is marked non-cacheable, since it reflects current event state.
			reply.setNoCache();
			return reply;
		} catch (Exception e) {
			// Any exception in processing yields a 500 reply whose text is the escaped exception
			// message.
			Reply reply = createDefaultReply (request, 500);

			HtmlGenerator page = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			page.emitBODYTag(false);
			page.append(escapeHtml(e.toString()));
			reply.setStream (page);
			reply.setNoCache();
			return reply;
		}
	}
	
	/**
	 * Ampersands are replaced first so the entities added afterwards are not escaped again; "<a>"
	 * becomes "&lt;a&gt;".
	 */
	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

/**
 * Answers posted requests with an empty web client page
 */
	public Reply handle(Request request, URLDecoder data) {
		// Posted data is ignored; every POST gets the same empty page with status 200.
		Reply reply = createDefaultReply (request, 200);
		
		HtmlGenerator page = new HtmlGenerator ("OTP Web Client");
		page.emitBODYTag(false);

		reply.setStream (page);
		reply.setNoCache();
		return reply;
	}
	
}
