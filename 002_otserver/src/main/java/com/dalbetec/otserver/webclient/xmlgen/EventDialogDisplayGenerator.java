/*
 * Builds the XML tree for the event dialog, which serves creating, viewing or editing one event
 * for the session's user. Callers pass the event and action to the constructor and may then call
 * the Set methods to override defaults. CreateXML reads all of that stored state. It runs the base
 * class's CreateXML, then adds dialog attributes, shared lists, the users the logged-in user may
 * invite, the event with its repeat-until dates, an optional alarm section and any scheduling
 * conflicts. InAlarms and ContactInAlarms keep people who already receive an alarm out of the
 * alarm candidate list.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.EventConflict;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.support.AlarmEmailInfo;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSession;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EventDialogDisplayGenerator extends DialogDisplayGenerator
{
	
	/**
	 * Name of the extra HTTP param that CreateXML adds, carrying the browser name passed to the
	 * constructor.
	 */
	public static final String HTTP_BROWSER			= "browser";

	public static final String XML_EDITACCESS		= "editaccess";
	public static final String XML_DELETEACCESS		= "deleteaccess";
	public static final String XML_USERS			= "users";
	public static final String XML_USER				= "user";
	public static final String XML_GROUP			= "group";
	public static final String XML_EMAIL			= "email";

	public static final String XML_RECURCODE		= "recurcode";
	public static final String XML_DRAG				= "drag";
	public static final String XML_EVENT			= "event";
	public static final String XML_CONFLICT			= "conflict";
	public static final String XML_CONFLICT_NAME	= "conflictname";
	public static final String XML_START			= "start";
	public static final String XML_END				= "end";
	public static final String XML_ORIGSTART		= "origstart";
	public static final String XML_ORIGEND			= "origend";
	public static final String XML_DAYSTART			= "daystart";
	public static final String XML_DAYEND			= "dayend";
	public static final String XML_SUBDIALOG		= "subdialog";
	public static final String XML_GROUPNAME		= "groupname";

	public static final String XML_ALARM			= "alarm";
	public static final String XML_ACTIVE			= "active";
	public static final String XML_SENDTOME			= "sendtome";
	public static final String XML_SENDTOOTHERS		= "sendtoothers";
	public static final String XML_ALARM_TO			= "alarmto";
	public static final String XML_ALARM_AVAIL		= "alarmavail";
	public static final String XML_MYALARM			= "myalarm";
	public static final String XML_ID				= "id";
	public static final String XML_SETALARM			= "setalarm";

	public static final String XML_ALLOWCONFLICTS	= "conflictsok";
	public static final String XML_ERRMSG			= "errmsg";

	public static final String XML_CONTACTSACTIVE	= "contactsactive";
	public static final String XML_CUSTOM1			= "custom1";
	public static final String XML_CUSTOM2			= "custom2";
	public static final String XML_REPEAT_UNTIL_WEEK	= "repeatuntilweek";
	public static final String XML_REPEAT_UNTIL_MONTH	= "repeatuntilmonth";
	public static final String XML_REPEAT_UNTIL_YEAR	= "repeatuntilyear";

	/**
	 * Renders two-digit month, day and year, a literal T, then 12-hour time with an AM/PM marker;
	 * it is used only for the conflict start and end attributes.
	 */
	public static final String CONFLICT_DATE_TIME_PATTERN = "MM/dd/yy'T'hh:mm a";


	/**
	 * Request path of the dialog's action; comparing it to the new-event path selects the title
	 * and the way repeat-until dates are chosen.
	 */
	private String m_eventAction;
	private OTPEvent m_event;
	/**
	 * Written as-is to the editaccess attribute; GetDisplayName treats only the exact value "View"
	 * as read-only.
	 */
	private String m_access = "TDNLKCAIU";
	private String m_deleteaccess = "yes";
	private String m_recurcode = "All";
	private String m_drag = "false";
	/**
	 * Holds EventConflict objects; while it stays null, CreateXML emits no conflict elements.
	 */
	private Vector m_conflicts = null;
	private String m_origStart = "";
	private String m_origEnd = "";
	private String m_subDialog = "none";
	private String m_browserName;
	private String m_selectedGroup = "All";
	/**
	 * While null, CreateXML emits no alarm element, and the two alarm vectors are then not read.
	 */
	private OTPAlarm m_myAlarm = null;
	/**
	 * Holds AlarmEmailInfo entries, where type 1 is a user name and type 2 is a contact id.
	 */
	private Vector m_sendToAlarms = new Vector();
	/**
	 * Holds plain user-name strings, emitted as alarm recipients that are not the session user's
	 * own.
	 */
	private Vector m_otherAlarms = new Vector();
	private boolean m_bAlarmActive = true;
	private String m_errMsg = "";
	
	/**
	 * Picks which preference pair fills daystart and dayend; anything other than day, week or
	 * month is treated as the planner.
	 */
	private String m_view = "day";
	
	protected SimpleDateFormat m_dateTimeFormat = null;
	protected SimpleDateFormat m_conflictDateTimeFormat = null;
	
	
	// ===================================================================
	public EventDialogDisplayGenerator( ClientSession session, String eventAction, OTPEvent event, String browserName, String viewName )
	{
		super( session );
		m_eventAction = eventAction;
		m_event = event;
		m_browserName = browserName;
		m_dateTimeFormat = new SimpleDateFormat( "MMM dd, yyyy'T'hh:mm a" );
		m_conflictDateTimeFormat = new SimpleDateFormat( CONFLICT_DATE_TIME_PATTERN );
		
		// Both formatters share one calendar in the session's time zone, so every formatted time
		// is shown in the client's zone, not the server's.
		Calendar clientCal = Calendar.getInstance( m_session.GetTimeZone() );
		m_dateTimeFormat.setCalendar( clientCal );
		m_conflictDateTimeFormat.setCalendar( clientCal );
		m_view = viewName;

	} // EventDialogDisplayGenerator() 
	
	
	// ===================================================================
	public void SetAccess( String editaccess, String deleteaccess )
	{
		m_access = editaccess;
		m_deleteaccess = deleteaccess;

	} // SetAccess() 
	
	
	// ===================================================================
	public void SetRecur( String recurcode )
	{
		m_recurcode = recurcode;

	} // SetRecur() 
	
	
	// ===================================================================
	public void SetDrag( String drag )
	{
		m_drag = drag;

	} // SetDrag() 
	
	
	// ===================================================================
	public void SetConflicts( Vector conflictlist )
	{
		m_conflicts = conflictlist;

	} // SetConflicts() 
	
	
	// ===================================================================
	public void SetOrigStartEnd( String origStart, String origEnd )
	{
		m_origStart = origStart;
		m_origEnd = origEnd;

	} // SetOrigStartEnd() 
	
	
	// ===================================================================
	public void SetSubDialog( String subDialog )
	{
		m_subDialog = subDialog;

	} // SetSubDialog() 
	
	
	// ===================================================================
	public void SetGroupSel( String groupName )
	{
		m_selectedGroup = groupName;
		
	} // SetGroupSel() 
	
	
	// ===================================================================
	public void SetAlarm( OTPAlarm myAlarm, boolean bActive )
	{
		m_myAlarm = myAlarm;
		m_bAlarmActive = bActive;
		
	} // SetAlarm() 
	
	
	// ===================================================================
	public void SetSendToAlarms( Vector users )
	{
		m_sendToAlarms = users;
		
	} // SetSendToAlarms()
	
	
	// ===================================================================
	public void SetExistingAlarms( Vector users )
	{
		m_otherAlarms = users;
		
	} // SetExistingAlarms()
	
	
	// ===================================================================
	public void SetErrMsg( String msg )
	{
		m_errMsg = msg;
		
	} // SetErrMsg()
	
	
	@Override
	public String GetRootName()
	{
		return "eventdialog";
		
	} // GetRootName()


	@Override
	public String GetDisplayName()
	{
		String name;
		
		// Only this exact action path counts as a new event; any other action is view or edit,
		// decided by the access string.
		if( m_eventAction.equals( "/otweb/OTPClientNewEvent" ) )
		{
			name = "New Event";
		}
		else if( m_access.equals( "View" ) )
		{
			name = "View Event";
		}
		else
		{
			name = "Edit Event";
		}
		return name;
		
	} // GetDisplayName()


	@Override
	public String GetAction()
	{
		return m_eventAction;
		
	} // GetAction()


	@Override
	public void CreateXML( Document xmlDoc )
	{
		// The base class builds its part of the document first; the code below then sets
		// attributes on m_actionElement and appends to the document root.
		super.CreateXML( xmlDoc );
		Element rootE = xmlDoc.getDocumentElement();
		Element paramsE = GetHttpParamsElement();
				
		Element browserElement = xmlDoc.createElement( "param" );
		browserElement.setAttribute( "name", HTTP_BROWSER );
		browserElement.setAttribute( "value", m_browserName );
		paramsE.appendChild( browserElement );
		
		m_actionElement.setAttribute( XML_EDITACCESS, m_access );
		m_actionElement.setAttribute( XML_DELETEACCESS, m_deleteaccess );
		m_actionElement.setAttribute( XML_RECURCODE, m_recurcode );
		m_actionElement.setAttribute( XML_DRAG, m_drag );
		m_actionElement.setAttribute( XML_ORIGSTART, m_origStart );
		m_actionElement.setAttribute( XML_ORIGEND, m_origEnd );
		// Day and week views send the stored preference values unchanged, while month sends zeros.
		// The planner multiplies its preferences by 60, so a planner start of 8 becomes "480".
		if( m_view.equals( "day" ) )
		{
			m_actionElement.setAttribute( XML_DAYSTART, Integer.toString( m_session.GetPrefs().GetViewStart() ) );
			m_actionElement.setAttribute( XML_DAYEND, Integer.toString( m_session.GetPrefs().GetViewEnd() ) );
		}
		else if( m_view.equals( "week" ) )
		{
			m_actionElement.setAttribute( XML_DAYSTART, Integer.toString( m_session.GetPrefs().GetWeekViewStart() ) );
			m_actionElement.setAttribute( XML_DAYEND, Integer.toString( m_session.GetPrefs().GetWeekViewEnd() ) );			
		}
		else if( m_view.equals( "month" ) )
		{
			m_actionElement.setAttribute( XML_DAYSTART, "0" );
			m_actionElement.setAttribute( XML_DAYEND, "0" );
		}
		else
		{
			// Must be Planner
			m_actionElement.setAttribute( XML_DAYSTART, Integer.toString( m_session.GetPrefs().GetPlannerStart() * 60 ) );
			m_actionElement.setAttribute( XML_DAYEND, Integer.toString( m_session.GetPrefs().GetPlannerEnd() * 60 ) );	
		}
		m_actionElement.setAttribute( XML_SUBDIALOG, m_subDialog );
		m_actionElement.setAttribute( XML_GROUPNAME, m_selectedGroup );	
		m_actionElement.setAttribute( XML_ERRMSG, m_errMsg );
		m_actionElement.setAttribute( XML_CONTACTSACTIVE, Boolean.toString( m_Server.ContactsActive()) );
		
		// Each custom field name is published only when the field exists and its name is not the
		// placeholder "Enter Name"; otherwise the attribute is left off.
		OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField( 1, (short) 1 );
		if( field != null && !(field.GetName().equals("Enter Name") ) )
		{
			m_actionElement.setAttribute( XML_CUSTOM1, field.GetName() );
		}
		field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField( 2, (short) 1 );
		if( field != null && !(field.GetName().equals("Enter Name") ) )
		{
			m_actionElement.setAttribute( XML_CUSTOM2, field.GetName() );
		}
		
		// Any pre-built lists document is deep-copied into this document, because a DOM node can
		// only be appended to the document that owns it.
		if( m_listsXMLDoc != null && m_listsXMLDoc.getDocumentElement() != null )
		{
			Node n = xmlDoc.importNode( m_listsXMLDoc.getDocumentElement(), true );
			rootE.appendChild( n );

		}
		Element listE = xmlDoc.createElement( "list" );
		rootE.appendChild( listE );
		AddKeywordList( xmlDoc, listE, false );
		String loggedUser = m_session.GetUsername();
		AddGroupList( xmlDoc, listE, loggedUser, true );
		
		AddLabelList( xmlDoc, rootE, false );
				
		Element usersE = xmlDoc.createElement( XML_USERS );
		rootE.appendChild( usersE );
		String serverName = m_Server.GetServerName();
		try
		{
			// A user is listed only if all of these hold: they are on this server (or no server
			// name is set), the session user's sharing slip lets them add events for that user,
			// the user is not already an attendee, and the user is in the selected group (or "All"
			// is selected). An exception anywhere in the loop is logged and skipped, and the
			// dialog is still built with the users appended so far.
			OTPUserIterator useriter = m_Server.GetDBAccess().GetOTPUserIterator( true, false );
			while( useriter.hasMoreElements() && !OTPServer.GetServer().Done() )
			{
				OTPUser otpUser = ( OTPUser ) useriter.nextElement();
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing( otpUser.GetName(), new OTPName( loggedUser, m_Server.GetServerName()) );
				if( ( ( serverName == null || otpUser.GetServerName().equals( serverName ) )
						&& sessionuserSlip.CanAddEvents() )
						&& !m_event.ContainsAttendee( otpUser ) )
				{
					if( m_selectedGroup.equals( "All" ) || m_selectedGroup.equals( otpUser.GetGroupName() ) )
					{
						String userName = otpUser.GetUserName();
						String groupName = otpUser.GetGroupName();
						Element listItemE = xmlDoc.createElement( XML_USER );
						listItemE.setAttribute( "name", userName );
						listItemE.setAttribute( XML_GROUP, groupName );
						// Tells the client whether the session user may also put an alarm on this
						// user's calendar.
						listItemE.setAttribute( XML_SETALARM, Boolean.toString(sessionuserSlip.CanAddAlarms()));
						usersE.appendChild( listItemE );

					}
				}
			} // while
			useriter.close();

		}
		catch( Exception e )
		{
			OTPUtils.Log( "Error getting users for event dialog " + e.toString(), 2 );
		}

		// Contact categories and custom fields are sent only when contacts are enabled on the
		// server.
		if( OTPServer.GetServer().ContactsActive() )
		{
			AddCategoryList( xmlDoc, listE );
			AddCustomFieldList( xmlDoc, listE );
		}

		Element eventE = xmlDoc.createElement( XML_EVENT );
		m_event.GetEventContents( eventE, m_dateTimeFormat, loggedUser, false );
		// For a new event, each recurrence type gets its own default end date. The date is rebuilt
		// from the event start and then offset by the user's preferences. For example, with 2
		// weeks, 1 month and 0 years set for weekly recurrence, the weekly date is the start plus
		// 14 days, then plus 1 month.
		if( m_eventAction.equals( "/otweb/OTPClientNewEvent" ) )
		{
			// Default repeat-until dates for a new event, taken from the user's recurrence preferences.
			Calendar eventStart = Calendar.getInstance();
			eventStart.setTime( m_event.GetEventStart() );
			eventStart.setTime( m_event.GetEventStart() );
			eventStart.add( Calendar.DAY_OF_MONTH, m_session.GetPrefs().RecurWeekWeeks() * 7 );
			eventStart.add( Calendar.MONTH, m_session.GetPrefs().RecurWeekMonths() );
			eventStart.add( Calendar.YEAR, m_session.GetPrefs().RecurWeekYears() );
			eventE.setAttribute( XML_REPEAT_UNTIL_WEEK, m_dateTimeFormat.format( eventStart.getTime()));
			// Resetting to the event start keeps the offsets for the weekly date from carrying
			// over into the monthly and yearly dates.
			eventStart.setTime( m_event.GetEventStart() );
			eventStart.add( Calendar.MONTH, m_session.GetPrefs().RecurMonthMonths() );
			eventStart.add( Calendar.YEAR, m_session.GetPrefs().RecurMonthYears() );
			eventE.setAttribute( XML_REPEAT_UNTIL_MONTH, m_dateTimeFormat.format( eventStart.getTime()));
			eventStart.setTime( m_event.GetEventStart() );
			eventStart.add( Calendar.YEAR, m_session.GetPrefs().RecurYearYears() );
			eventE.setAttribute( XML_REPEAT_UNTIL_YEAR, m_dateTimeFormat.format( eventStart.getTime()));
		}
		else
		{
			// An existing event sends its stored repeat-until date for all three recurrence types.
			eventE.setAttribute( XML_REPEAT_UNTIL_WEEK, m_dateTimeFormat.format( m_event.GetRecurringInfo().m_RepeatUntil) );
			eventE.setAttribute( XML_REPEAT_UNTIL_MONTH, m_dateTimeFormat.format( m_event.GetRecurringInfo().m_RepeatUntil) );
			eventE.setAttribute( XML_REPEAT_UNTIL_YEAR, m_dateTimeFormat.format( m_event.GetRecurringInfo().m_RepeatUntil) );
		}
		rootE.appendChild( eventE );
		
		// The alarm element lists three things: the candidates who could still be added, then the
		// session user's own recipients, then recipients from other users' alarms. It is nested
		// inside the event element instead of under the root.
		if( m_myAlarm != null )
		{
			Element alarmE = xmlDoc.createElement( XML_ALARM );
			alarmE.setAttribute( XML_ACTIVE, ( m_bAlarmActive ? "yes" : "no") );
			alarmE.setAttribute( XML_SENDTOME, ( m_myAlarm.DisplayAlarm() ? "display" : "email") );
			alarmE.setAttribute( XML_SENDTOOTHERS, ( m_myAlarm.OtherEmails( true ) ? "email" : "display") );
			m_myAlarm.GetAlarmContents( alarmE, m_dateTimeFormat );
			Vector eventAttendees = m_event.GetEventAttendees();
			Enumeration ae = eventAttendees.elements();
			while( ae.hasMoreElements() && !OTPServer.GetServer().Done() )
			{
				OTPUser attendee = ( OTPUser ) ae.nextElement();
				String username = attendee.GetUserName();
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing( attendee.GetName(), new OTPName( loggedUser, m_Server.GetServerName()) );
				// An attendee becomes a candidate only if no alarm already covers them and the
				// session user may add alarms for them. The type attribute is 1 for users.
				if( !InAlarms( username ) && sessionuserSlip.CanAddAlarms() )
				{
					Element alarmAttendeeE = xmlDoc.createElement( XML_ALARM_AVAIL );
					alarmAttendeeE.setAttribute( "name", username );
					alarmAttendeeE.setAttribute( XML_ID, username );
					alarmAttendeeE.setAttribute( "type", Short.toString( (short) 1 ) );
					alarmE.appendChild( alarmAttendeeE );
				}			
			}
			Vector eventContacts = m_event.GetContacts();
			Enumeration ce = eventContacts.elements();
			while( ce.hasMoreElements() && !OTPServer.GetServer().Done() )
			{
				String contactID = ( String ) ce.nextElement();
				OTPContact contact = OTPServer.GetServer().GetContact( contactID );
				// A contact becomes a candidate only if it can be found, has a non-empty email
				// address and is not already a type-2 recipient. The type attribute is 2 for
				// contacts.
				if( contact != null && contact.GetEmail().length() > 0 && !ContactInAlarms( contactID ) )
				{
					Element alarmAttendeeE = xmlDoc.createElement( XML_ALARM_AVAIL );
					alarmAttendeeE.setAttribute( "name", contact.GetName() );
					alarmAttendeeE.setAttribute( XML_ID, contactID );
					alarmAttendeeE.setAttribute( "type", Short.toString( (short) 2 ) );
					alarmE.appendChild( alarmAttendeeE );
				}			
			}
			
			Enumeration ue = m_sendToAlarms.elements();
			while( ue.hasMoreElements() && !OTPServer.GetServer().Done() )
			{
				AlarmEmailInfo info = ( AlarmEmailInfo ) ue.nextElement();
				
				Element alarmToE = xmlDoc.createElement( XML_ALARM_TO );				
				// A contact recipient shows the contact's name, and it is dropped silently if the
				// contact can no longer be found. Any other type shows the addressee string as its
				// name.
				if( info.m_type == 2 )
				{
					OTPContact contact = OTPServer.GetServer().GetContact( info.m_addressee );
					if( contact != null )
					{
						alarmToE.setAttribute( "name", contact.GetName() );
						alarmToE.setAttribute( XML_MYALARM, "yes" );
						alarmToE.setAttribute( XML_ID, info.m_addressee );
						alarmToE.setAttribute( "type", Short.toString( info.m_type ) );
						alarmE.appendChild( alarmToE );
					}
				}
				else
				{
					alarmToE.setAttribute( "name", info.m_addressee );
					alarmToE.setAttribute( XML_MYALARM, "yes" );
					alarmToE.setAttribute( XML_ID, info.m_addressee );
					alarmToE.setAttribute( "type", Short.toString( info.m_type ) );
					alarmE.appendChild( alarmToE );
				}
			}
			// These recipients belong to other users' alarms. They are marked myalarm "no" and
			// always typed as users.
			ue = m_otherAlarms.elements();
			while( ue.hasMoreElements() && !OTPServer.GetServer().Done() )
			{
				String otherUser = ( String ) ue.nextElement();
				Element alarmToE = xmlDoc.createElement( XML_ALARM_TO );				
				alarmToE.setAttribute( "name", otherUser );
				alarmToE.setAttribute( XML_MYALARM, "no" );
				alarmToE.setAttribute( XML_ID, otherUser );
				alarmToE.setAttribute( "type", Short.toString( (short) 1 ) );
				alarmE.appendChild( alarmToE );
			}			
	
			eventE.appendChild( alarmE );
		}
		if( m_conflicts != null )
		{
			Enumeration e = m_conflicts.elements();
			// Each loop in CreateXML also stops once the server reports Done, which can leave a
			// partial list in the output.
			while( e.hasMoreElements() && !OTPServer.GetServer().Done() )
			{
				EventConflict conflict = ( EventConflict ) e.nextElement();
				Element conflictE = xmlDoc.createElement( XML_CONFLICT );
				conflictE.setAttribute( XML_START, m_conflictDateTimeFormat.format( conflict.GetOccurance().GetStartDate() ) );
				conflictE.setAttribute( XML_END, m_conflictDateTimeFormat.format( conflict.GetOccurance().GetEndDate() ) );
				Vector namesInConflict = conflict.GetNamesInConflict();
				// A null name list means the conflict is with a contact rather than with users.
				// Each user name carries whether the session user may override conflicts on that
				// user's calendar.
				if( namesInConflict != null )
				{
				    Enumeration nc = namesInConflict.elements();
				    while( nc.hasMoreElements() && !OTPServer.GetServer().Done() )
				    {
				        OTPUser name = ( OTPUser ) nc.nextElement();
				        Element conflictNameE = xmlDoc.createElement( XML_CONFLICT_NAME );
				        conflictNameE.setAttribute( "value", name.GetUserName() );
			            OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing( name.GetName(), new OTPName( loggedUser, m_Server.GetServerName()) );
				        conflictNameE.setAttribute( XML_ALLOWCONFLICTS, Boolean.toString(sessionuserSlip.AllowConflicts()));
				        conflictE.appendChild( conflictNameE );
				    }
				}
				else
				{
				    OTPContact contact = conflict.GetContactInConflict();
				    String contactName = contact.GetName();
				    // A contact with an empty personal name is shown by its company name instead.
				    if( contactName.length() == 0 )
				    {
				        contactName = contact.GetCompanyName();
				    }
			        Element conflictNameE = xmlDoc.createElement( XML_CONFLICT_NAME );
			        conflictNameE.setAttribute( "value", contactName );
			        // Whether a contact conflict may be overridden depends on the session user's
			        // sharing slip from the user who created the contact.
			        OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing( contact.GetCreatedBy().GetName(), new OTPName( loggedUser, m_Server.GetServerName()) );
			        conflictNameE.setAttribute( XML_ALLOWCONFLICTS, Boolean.toString(sessionuserSlip.AllowContactConflicts()));
			        conflictE.appendChild( conflictNameE );
				}
				rootE.appendChild( conflictE );
			}
		}
		
	} //	CreateXML()
	
	
	/**
	 * Returns true if the user name is already an alarm recipient. It checks the type-1 entries of
	 * the session user's own recipients first, then every name in the other users' recipients, and
	 * stops at the first match.
	 */
	boolean InAlarms( String user )
	{
		Enumeration sta = m_sendToAlarms.elements();
		while( sta.hasMoreElements() )
		{
			AlarmEmailInfo info = ( AlarmEmailInfo ) sta.nextElement();
			if( info.m_type == 1 && info.m_addressee.equals( user ) )
			{
				return true;
				
			} // if
			
		} // while
		Enumeration oa = m_otherAlarms.elements();
		while( oa.hasMoreElements() )
		{
			String name = ( String ) oa.nextElement();
			if( name.equals( user ) )
			{
				return true;
				
			} // if
			
		} // while
		return false;
		
	} // InAlarms()
	
	
	/**
	 * Returns true if the contact id is among the type-2 recipients of the session user's own
	 * alarm. Other users' alarm recipients are not checked, since that list holds only user names.
	 */
	boolean ContactInAlarms( String id )
	{
		Enumeration sta = m_sendToAlarms.elements();
		while( sta.hasMoreElements() )
		{
			AlarmEmailInfo info = ( AlarmEmailInfo ) sta.nextElement();
			if( info.m_type == 2 && info.m_addressee.equals( id ) )
			{
				return true;
				
			} // if
			
		} // while
		return false;
		
	} // ContactInAlarms()
	
	
} // EventDialogDisplayGenerator
