/*
 * Builds the XML for the web client's event dialog, used for both new events and edits of existing
 * ones. The constructor fixes the action, event, browser name and view, and sets both date formats
 * to the session time zone. The Set methods then fill the remaining inputs, and they must run
 * before CreateXML, which reads every field once. CreateXML adds, in order: the browser parameter,
 * action attributes, the prebuilt and keyword lists, the users the session user may add events
 * for, the event with its repeat-until dates, an optional alarm section, and any conflicts.
 * InAlarms and ContactInAlarms keep existing alarm recipients out of the list of available
 * recipients.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.winclient.EventConflict;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.AlarmEmailInfo;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EventDialogDisplayGenerator extends DialogDisplayGenerator {
	public static final String HTTP_BROWSER = "browser";
	public static final String XML_EDITACCESS = "editaccess";
	public static final String XML_DELETEACCESS = "deleteaccess";
	public static final String XML_USERS = "users";
	public static final String XML_USER = "user";
	public static final String XML_GROUP = "group";
	public static final String XML_EMAIL = "email";
	public static final String XML_TYPE = "type";
	public static final String XML_RECURCODE = "recurcode";
	public static final String XML_DRAG = "drag";
	public static final String XML_EVENT = "event";
	public static final String XML_CONFLICT = "conflict";
	public static final String XML_CONFLICT_NAME = "conflictname";
	public static final String XML_START = "start";
	public static final String XML_END = "end";
	public static final String XML_ORIGSTART = "origstart";
	public static final String XML_ORIGEND = "origend";
	public static final String XML_DAYSTART = "daystart";
	public static final String XML_DAYEND = "dayend";
	public static final String XML_SUBDIALOG = "subdialog";
	public static final String XML_GROUPNAME = "groupname";
	public static final String XML_ALARM = "alarm";
	public static final String XML_ACTIVE = "active";
	public static final String XML_SENDTOME = "sendtome";
	public static final String XML_SENDTOOTHERS = "sendtoothers";
	public static final String XML_ALARM_TO = "alarmto";
	public static final String XML_ALARM_AVAIL = "alarmavail";
	public static final String XML_MYALARM = "myalarm";
	public static final String XML_ID = "id";
	public static final String XML_SETALARM = "setalarm";
	public static final String XML_ALLOWCONFLICTS = "conflictsok";
	public static final String XML_ERRMSG = "errmsg";
	public static final String XML_CONTACTSACTIVE = "contactsactive";
	public static final String XML_CUSTOM1 = "custom1";
	public static final String XML_CUSTOM2 = "custom2";
	public static final String XML_REPEAT_UNTIL_WEEK = "repeatuntilweek";
	public static final String XML_REPEAT_UNTIL_MONTH = "repeatuntilmonth";
	public static final String XML_REPEAT_UNTIL_YEAR = "repeatuntilyear";
	public static final String XML_ONLINEAPPTSCHEDACTIVE = "onlineapptschedactive";
	public static final String XML_INFO = "info";
	public static final String XML_INFODISPLAY = "infodisplay";
	/**
	 * The literal T splits the date from the time, the same as in the dialog's other date format.
	 */
	public static final String CONFLICT_DATE_TIME_PATTERN = "MM/dd/yy'T'hh:mm a";

	//Input
	private String m_eventAction;
	private OTPEvent m_event;
	/**
	 * Defaults that apply when SetAccess is never called; GetDisplayName only checks whether the
	 * edit access equals "View".
	 */
	private String m_access = "TDNLKCAIUPO";
	private String m_deleteaccess = "yes";
	private String m_recurcode = "All";
	private String m_drag = "false";
	/**
	 * Left null, CreateXML writes no conflict elements at all.
	 */
	private Vector m_conflicts = null;
	private String m_origStart = "";
	private String m_origEnd = "";
	private String m_subDialog = "none";
	private String m_browserName;
	private String m_selectedGroup = "All";
	/**
	 * While null, CreateXML writes no alarm element, so the send-to and existing-alarm lists are
	 * ignored.
	 */
	private OTPAlarm m_myAlarm = null;
	/**
	 * Holds AlarmEmailInfo entries, while m_otherAlarms holds plain user-name strings; both casts
	 * in CreateXML and InAlarms depend on these element types.
	 */
	private Vector m_sendToAlarms = new Vector();
	private Vector m_otherAlarms = new Vector();
	private boolean m_bAlarmActive = true;
	private String m_errMsg = "";
	/**
	 * Replaced by the constructor's viewName, which chooses how daystart and dayend are filled;
	 * any value other than day, week or month is handled as the planner.
	 */
	private String m_view = "day";

	//Date formats
	protected SimpleDateFormat m_dateTimeFormat = null;
	protected SimpleDateFormat m_conflictDateTimeFormat = null;

	public EventDialogDisplayGenerator(ClientSession session, String eventAction, OTPEvent event, String browserName, String viewName) {
		super(session);
		m_eventAction = eventAction;
		m_event = event;
		m_browserName = browserName;

		// Parsing the pattern needs no time zone, so the calendar is set afterwards; both formats
		// share clientCal so every date is written in the session's zone.
		m_dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
		m_conflictDateTimeFormat = new SimpleDateFormat(CONFLICT_DATE_TIME_PATTERN);

		Calendar clientCal = Calendar.getInstance(m_session.GetTimeZone());
		m_dateTimeFormat.setCalendar(clientCal);
		m_conflictDateTimeFormat.setCalendar(clientCal);

		m_view = viewName;
	}

	/**
	 * Each of these setters only stores its value; none has any effect unless it is called before
	 * CreateXML.
	 */
	public void SetAccess(String editaccess, String deleteaccess) {
		m_access = editaccess;
		m_deleteaccess = deleteaccess;
	}

	public void SetRecur(String recurcode) {
		m_recurcode = recurcode;
	}

	public void SetDrag(String drag) {
		m_drag = drag;
	}

	public void SetConflicts(Vector conflictlist) {
		m_conflicts = conflictlist;
	}

	public void SetOrigStartEnd(String origStart, String origEnd) {
		m_origStart = origStart;
		m_origEnd = origEnd;
	}

	public void SetSubDialog(String subDialog) {
		m_subDialog = subDialog;
	}

	public void SetGroupSel(String groupName) {
		m_selectedGroup = groupName;
	}

	/**
	 * bActive is written as "yes" or "no" in the alarm's active attribute, and only when myAlarm
	 * is non-null.
	 */
	public void SetAlarm(OTPAlarm myAlarm, boolean bActive) {
		m_myAlarm = myAlarm;
		m_bAlarmActive = bActive;
	}

	public void SetSendToAlarms(Vector users) {
		m_sendToAlarms = users;
	}

	public void SetExistingAlarms(Vector users) {
		m_otherAlarms = users;
	}

	public void SetErrMsg(String msg) {
		m_errMsg = msg;
	}
	
	//DialogDisplayGenerator
	public String GetRootName() {return "eventdialog";}
	/**
	 * A new event is recognised only by the exact action path; every other action is titled View
	 * or Edit, depending on the edit access string.
	 */
	public String GetDisplayName() {
		String name;
		if (m_eventAction.equals("/otweb/OTPClientNewEvent"))
			name = "New Event";
		else if (m_access.equals("View"))
			name = "View Event";
		else
			name = "Edit Event";

		return name;
	}

	public String GetAction() {
		return m_eventAction;
	}

	/**
	 * Expects super.CreateXML to create the root element, the HTTP params element and
	 * m_actionElement, which this method then fills; it then appends the lists, users, event,
	 * alarm and conflict elements.
	 */
	public void CreateXML(Document xmlDoc) {
		//Do Common Elements.
		super.CreateXML(xmlDoc);

		//Root Element
		Element rootE = xmlDoc.getDocumentElement();

		//HTTP Params
		Element paramsE = GetHttpParamsElement();

		//Browser Name
		Element browserElement = xmlDoc.createElement("param");
		// The browser name travels as a param element with name and value attributes, next to the
		// other HTTP parameters.
		browserElement.setAttribute("name", HTTP_BROWSER);
		browserElement.setAttribute("value", m_browserName);
		paramsE.appendChild(browserElement);

		//Access & Recur Attributes
		m_actionElement.setAttribute(XML_EDITACCESS, m_access);
		m_actionElement.setAttribute(XML_DELETEACCESS, m_deleteaccess);
		m_actionElement.setAttribute(XML_RECURCODE, m_recurcode);
		m_actionElement.setAttribute(XML_DRAG, m_drag);
		m_actionElement.setAttribute(XML_ORIGSTART, m_origStart);
		m_actionElement.setAttribute(XML_ORIGEND, m_origEnd);
		
		// Day and week views pass the stored start and end through as they are, and month passes 0
		// for both. The planner multiplies its hour values by 60 to give minutes, so a planner
		// start of 8 is written as "480".
		if (m_view.equals("day")) {
			m_actionElement.setAttribute(XML_DAYSTART, Integer.toString(GetPrefs().GetViewStart()));
			m_actionElement.setAttribute(XML_DAYEND, Integer.toString(GetPrefs().GetViewEnd()));
		} else if (m_view.equals("week")) {
			m_actionElement.setAttribute(XML_DAYSTART, Integer.toString(GetPrefs().GetWeekViewStart()));
			m_actionElement.setAttribute(XML_DAYEND, Integer.toString(GetPrefs().GetWeekViewEnd()));
		} else if (m_view.equals("month")) {
			//Not used in month view.
			m_actionElement.setAttribute(XML_DAYSTART, "0");
			m_actionElement.setAttribute(XML_DAYEND, "0");
		} else {
			//Planner.
			m_actionElement.setAttribute(XML_DAYSTART, Integer.toString(GetPrefs().GetPlannerStart() * 60));	//Planner view also uses minutes to display time.
			m_actionElement.setAttribute(XML_DAYEND, Integer.toString(GetPrefs().GetPlannerEnd() * 60));		//Planner view also uses Minutes to display time.
		}

		m_actionElement.setAttribute(XML_SUBDIALOG, m_subDialog);
		m_actionElement.setAttribute(XML_GROUPNAME, m_selectedGroup);
		m_actionElement.setAttribute(XML_ERRMSG, m_errMsg);

		//Stuff for JS
		m_actionElement.setAttribute(XML_CONTACTSACTIVE, Boolean.toString(m_Server.ContactsActive()));
		m_actionElement.setAttribute(XML_ONLINEAPPTSCHEDACTIVE, Boolean.toString(m_Server.OnlineSchedulingActive()));
		
		// A custom field still named "Enter Name" is treated as unnamed, so its attribute is left
		// off and the client sees no custom1 or custom2.
		OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1, (short) 1);
		if (field != null && !field.GetName().equals("Enter Name")) {
			m_actionElement.setAttribute(XML_CUSTOM1, field.GetName());
		}

		field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2, (short) 1);
		if (field != null && !field.GetName().equals("Enter Name")) {
			m_actionElement.setAttribute(XML_CUSTOM2, field.GetName());
		}
		
		//Prebuilt lists document
		if (m_listsXMLDoc != null && m_listsXMLDoc.getDocumentElement() != null) {
			// importNode with deep=true copies the whole subtree into xmlDoc, since a node
			// belonging to another document cannot be appended directly.
			Node n = xmlDoc.importNode(m_listsXMLDoc.getDocumentElement(), true);
			rootE.appendChild(n);
		}

		//List of keywords, etc...
		Element listE = xmlDoc.createElement("list");
		rootE.appendChild(listE);
		// The keyword and group lists go under the list element, while the label list is attached
		// directly to the root.
		AddKeywordList(xmlDoc, listE, false);	
		String loggedUser = m_session.GetUsername();
		AddGroupList(xmlDoc, listE, loggedUser, true);
		AddLabelList(xmlDoc, rootE, false);

		//Users List
		Element usersE = xmlDoc.createElement(XML_USERS);
		rootE.appendChild(usersE);

		String serverName = m_Server.GetServerName();
		// sessionUser feeds the permission lookups below and, later, the internal-alarm preference
		// in the alarm section.
		OTPUser sessionUser = m_Server.GetUser(loggedUser);

		try {
			//Do All Users in Server.  Check to see if we have permission to add Events.
			OTPUserIterator useriter = m_Server.GetDBAccess().GetOTPUserIterator(true, false);
			// Stops early once the server reports Done, and the users element keeps whatever items
			// have been added up to that point.
			while (useriter.hasMoreElements() && OTPServer.GetServer().Done() == false) {
				// A user is listed only if it is on this server (or serverName is null), the
				// session user may add events to it, it is not already an attendee, and it matches
				// the selected group unless "All" is selected.
				OTPUser otpUser = (OTPUser)useriter.nextElement();				

				//Check to see if Session User has access to add Events to this user's calendar.
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(otpUser.GetName(), sessionUser.GetName());

				//Skip if:
				//	1) Different Server
				//  2) Cannot Add Events
				//  3) Is an Attendee
				//  4) Force Group selection. (If selected group is not All.)
				if ((serverName == null || otpUser.GetServerName().equals(serverName)) && (sessionuserSlip.CanAddEvents()) && !m_event.ContainsAttendee(otpUser)
					&& (m_selectedGroup.equals("All") || m_selectedGroup.equals(otpUser.GetGroupName()))) {
					//User name & Group
					String userName = otpUser.GetUserName();
					String groupName = otpUser.GetGroupName();

					Element listItemE = xmlDoc.createElement(XML_USER);
					listItemE.setAttribute("name", userName);
					listItemE.setAttribute(XML_GROUP, groupName);
					listItemE.setAttribute(XML_SETALARM, Boolean.toString(sessionuserSlip.CanAddAlarms()));
					listItemE.setAttribute(XML_TYPE, otpUser.GetUserType());
					listItemE.setAttribute(XML_INFO, otpUser.GetNotes());
					listItemE.setAttribute(XML_INFODISPLAY, Boolean.toString(otpUser.DisplayNotes()));
					usersE.appendChild(listItemE);
				}
			}

			// Any exception thrown in the loop skips the rest of it, is logged at level 2, and
			// leaves the users element holding only the items added before the failure.
			useriter.close();
		} catch (Exception e) {
			OTPUtils.Log("Error getting users for event dialog " + e.toString(), 2);
		}

		//Contacts Lists
		if (OTPServer.GetServer().ContactsActive()) {
			//Contact Category List.
			AddCategoryList(xmlDoc, listE);	

			AddCustomFieldList(xmlDoc, listE);
		}

		//Selected Event
		Element eventE = xmlDoc.createElement(XML_EVENT);
		// The event's own contents use the same client-zone format as the repeat-until attributes
		// added next.
		m_event.GetEventContents(eventE, m_dateTimeFormat, loggedUser, false);

		// For a new event, the repeat-until defaults come from the preferences, each added to the
		// event start. For example, weeks 2, months 1 and years 0 give start plus 14 days plus one
		// month for repeatuntilweek.
		if (m_eventAction.equals("/otweb/OTPClientNewEvent")) {
			Calendar eventStart = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			eventStart.setTime(m_event.GetEventStart());			
			eventStart.setTime(m_event.GetEventStart());
			eventStart.add(Calendar.DATE, GetPrefs().RecurWeekWeeks() * 7);
			eventStart.add(Calendar.MONTH, GetPrefs().RecurWeekMonths());
			eventStart.add(Calendar.YEAR, GetPrefs().RecurWeekYears());
			eventE.setAttribute(XML_REPEAT_UNTIL_WEEK, m_dateTimeFormat.format(eventStart.getTime()));

			// The calendar is reset to the event start before each calculation, so the month and
			// year offsets are not added on top of the weekly result.
			eventStart.setTime(m_event.GetEventStart());	
			eventStart.add(Calendar.MONTH, GetPrefs().RecurMonthMonths());
			eventStart.add(Calendar.YEAR, GetPrefs().RecurMonthYears());
			eventE.setAttribute(XML_REPEAT_UNTIL_MONTH, m_dateTimeFormat.format(eventStart.getTime()));

			eventStart.setTime(m_event.GetEventStart());	
			eventStart.add(Calendar.YEAR, GetPrefs().RecurYearYears());
			eventE.setAttribute(XML_REPEAT_UNTIL_YEAR, m_dateTimeFormat.format(eventStart.getTime()));
		} else {
			// An existing event writes its one stored repeat-until date into all three attributes.
			eventE.setAttribute(XML_REPEAT_UNTIL_WEEK, m_dateTimeFormat.format(m_event.GetRecurringInfo().m_RepeatUntil));
			eventE.setAttribute(XML_REPEAT_UNTIL_MONTH, m_dateTimeFormat.format(m_event.GetRecurringInfo().m_RepeatUntil));
			eventE.setAttribute(XML_REPEAT_UNTIL_YEAR, m_dateTimeFormat.format(m_event.GetRecurringInfo().m_RepeatUntil));
		}
	
		rootE.appendChild(eventE);

		//Alarm info, if applicable.
		if (m_myAlarm != null) {
			Element alarmE = xmlDoc.createElement(XML_ALARM);
			// sendtome is "display" when the alarm displays and "email" otherwise. sendtoothers is
			// "display" only if the alarm has no other emails and the session user's preferences
			// ask for internal alarms.
			alarmE.setAttribute(XML_ACTIVE, (m_bAlarmActive ? "yes" : "no"));
			alarmE.setAttribute(XML_SENDTOME, (m_myAlarm.DisplayAlarm() ? "display" : "email"));

			//Only Create internal alarm if there are no other alarm types sending to other users.
			alarmE.setAttribute(XML_SENDTOOTHERS, (!m_myAlarm.OtherEmails(true) && sessionUser.GetUserPrefs().InternalAlarm() ? "display" : "email"));

			//Alarm
			m_myAlarm.GetAlarmContents(alarmE, m_dateTimeFormat);
			
			//Send To Others List
			Vector eventAttendees = m_event.GetEventAttendees();
			// Adds each attendee as an available alarm recipient when it is not already a
			// recipient and the session user may add alarms to that attendee's calendar.
			Enumeration ae = eventAttendees.elements();
			while (ae.hasMoreElements() && OTPServer.GetServer().Done() == false) {
				OTPUser attendee = (OTPUser)ae.nextElement();	
				String username = attendee.GetUserName();

				//See if attendee is not on sendtome or sendtoother lists, and also check to see if
				//logged in user has permission to add an alarm.  Should we check that
				//the server that the user is on also?
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(attendee.GetName(), new OTPName(loggedUser, m_Server.GetServerName()));
				
				// InAlarms compares user names against both recipient lists, so an attendee who
				// already has an alarm is never offered twice.
				if (!InAlarms(username) && sessionuserSlip.CanAddAlarms()) {
					Element alarmAttendeeE = xmlDoc.createElement(XML_ALARM_AVAIL);
					alarmAttendeeE.setAttribute("name", username);
					alarmAttendeeE.setAttribute(XML_ID, username);	
					alarmAttendeeE.setAttribute(XML_TYPE, Short.toString(OTPAlarm.kSendToResource));
					alarmE.appendChild(alarmAttendeeE);
				}
			}
			
			Vector eventContacts = m_event.GetContacts();
			Enumeration ce = eventContacts.elements();
			while (ce.hasMoreElements() && OTPServer.GetServer().Done() == false) {
				String contactID = (String)ce.nextElement();
				OTPContact contact = OTPServer.GetServer().GetContact(contactID);

				// Only contacts that resolve and have a non-empty email are offered, since a
				// contact alarm needs an address to send to.
				if (contact != null && contact.GetEmail().length() > 0) {
					if (!ContactInAlarms(contactID)) {
						Element alarmAttendeeE = xmlDoc.createElement(XML_ALARM_AVAIL);
						alarmAttendeeE.setAttribute("name", contact.GetName());
						alarmAttendeeE.setAttribute(XML_ID, contactID);	
						alarmAttendeeE.setAttribute(XML_TYPE, Short.toString(OTPAlarm.kSendToContact));
						alarmE.appendChild(alarmAttendeeE);
					}
				}
			}

			//Already in list
			Enumeration sta = m_sendToAlarms.elements();
			// Recipients already on this alarm are marked myalarm "yes" and keep their own type,
			// so the dialog can tell them apart from the alarms of others.
			while (sta.hasMoreElements() && OTPServer.GetServer().Done() == false) {
				AlarmEmailInfo info = (AlarmEmailInfo)sta.nextElement();

				Element alarmToE = xmlDoc.createElement(XML_ALARM_TO);

				//Add to Alarm Dialog...
				if (info.m_type == OTPAlarm.kSendToContact) {
					//Contact
					OTPContact contact = OTPServer.GetServer().GetContact(info.m_addressee);
					// A contact id that no longer resolves is dropped silently instead of being
					// written with a blank name.
					if (contact != null) {
						alarmToE.setAttribute("name", contact.GetName());
						alarmToE.setAttribute(XML_MYALARM, "yes");
						alarmToE.setAttribute(XML_ID, info.m_addressee);
						alarmToE.setAttribute(XML_TYPE, Short.toString(info.m_type));
						alarmE.appendChild(alarmToE);
					}
				} else {
					//User or External Email.
					alarmToE.setAttribute("name", info.m_addressee);
					// For user or external-email recipients the addressee string serves as both
					// the displayed name and the id.
					alarmToE.setAttribute(XML_MYALARM, "yes");
					alarmToE.setAttribute(XML_ID, info.m_addressee);
					alarmToE.setAttribute(XML_TYPE, Short.toString(info.m_type));
					alarmE.appendChild(alarmToE);
				}
			}

			// Users holding alarms of their own are written with myalarm "no" and resource type,
			// so the dialog can show them without treating them as this alarm's recipients.
			Enumeration la = m_otherAlarms.elements();
			while (la.hasMoreElements() && OTPServer.GetServer().Done() == false) {
				String otherUser = (String)la.nextElement();

				Element alarmToE = xmlDoc.createElement(XML_ALARM_TO);
				alarmToE.setAttribute("name", otherUser);
				alarmToE.setAttribute(XML_MYALARM, "no");
				alarmToE.setAttribute(XML_ID, otherUser);
				alarmToE.setAttribute(XML_TYPE, Short.toString(OTPAlarm.kSendToResource));
				alarmE.appendChild(alarmToE);
			}

			// The alarm element nests inside the event element, not the root; it is appended after
			// eventE has already been added to the root.
			eventE.appendChild(alarmE);
		}

		//Conflicts.
		if (m_conflicts != null) {
			// Each conflict becomes its own root-level element with start and end times in the
			// conflict format, followed by one conflictname child per party involved.
			Enumeration e = m_conflicts.elements();
			while (e.hasMoreElements() && OTPServer.GetServer().Done() == false) {
				EventConflict conflict = (EventConflict)e.nextElement();
				Element conflictE = xmlDoc.createElement(XML_CONFLICT);
				conflictE.setAttribute(XML_START, m_conflictDateTimeFormat.format(conflict.GetOccurance().GetStartDate()));
				conflictE.setAttribute(XML_END, m_conflictDateTimeFormat.format(conflict.GetOccurance().GetEndDate()));

				Vector namesInConflict = conflict.GetNamesInConflict();
				// A null name list marks a conflict with a contact instead of with users, which
				// switches to the contact branch below.
				if (namesInConflict != null) {				
					Enumeration nc = namesInConflict.elements();
					while (nc.hasMoreElements() && OTPServer.GetServer().Done() == false) {
						OTPUser name = (OTPUser)nc.nextElement();

						Element conflictNameE = xmlDoc.createElement(XML_CONFLICT_NAME);
						conflictNameE.setAttribute("value", name.GetUserName());	

						//Check to see if conflicts are allowed.
						OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(name.GetName(), new OTPName(loggedUser, m_Server.GetServerName()));
						// conflictsok reflects each user's sharing permission for the session
						// user, so the client can decide per name whether the conflict may be
						// overridden.
						conflictNameE.setAttribute(XML_ALLOWCONFLICTS, Boolean.toString(sessionuserSlip.AllowConflicts()));
						conflictE.appendChild(conflictNameE);
					}
				} else {
					//Conflict with Contact.
					OTPContact contact = conflict.GetContactInConflict();
					String contactName = contact.GetName();
					// When a contact has no personal name, its company name is shown instead.
					if (contactName.length() == 0) {
						contactName = contact.GetCompanyName();
					}
					
					Element conflictNameE = xmlDoc.createElement(XML_CONFLICT_NAME);
					conflictNameE.setAttribute("value", contactName);	

					//Check to see if conflicts for contacts are allowed.
					OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(contact.GetOwnedBy().GetName(), new OTPName(loggedUser, m_Server.GetServerName()));
					// The permission is looked up on the contact's owner, and
					// AllowContactConflicts is used instead of AllowConflicts.
					conflictNameE.setAttribute(XML_ALLOWCONFLICTS, Boolean.toString(sessionuserSlip.AllowContactConflicts()));
					conflictE.appendChild(conflictNameE);
				}

				// Conflict elements go on the root, after the event element.
				rootE.appendChild(conflictE);
			}
		}
	}

	//True if found in sendToAlarms or otherAlarms list.
	boolean InAlarms(String user) {
		//Already in list.
		Enumeration sta = m_sendToAlarms.elements();
		// Only resource-type entries of m_sendToAlarms are matched by name, so a contact whose id
		// equals a user name does not count; in m_otherAlarms every string is compared.
		while (sta.hasMoreElements()) {
			AlarmEmailInfo info = (AlarmEmailInfo)sta.nextElement();
			if (info.m_type == OTPAlarm.kSendToResource && info.m_addressee.equals(user))
				return true;
		}
				
		//Already in list.
		Enumeration oa = m_otherAlarms.elements();
		while (oa.hasMoreElements()) {
			String name = (String)oa.nextElement();
			if (name.equals(user)) 
				return true;
		}

		return false;
	}
	
	/**
	 * Checks m_sendToAlarms only, because m_otherAlarms holds user names and never contact ids;
	 * the match needs contact type and an equal id.
	 */
	boolean ContactInAlarms(String id) {
		//Already in list.
		Enumeration sta = m_sendToAlarms.elements();
		while (sta.hasMoreElements()) {
			AlarmEmailInfo info = (AlarmEmailInfo)sta.nextElement();
			if (info.m_type == OTPAlarm.kSendToContact && info.m_addressee.equals(id))
				return true;
		}
				
		return false;
	}
}
