package com.dalbetec.otserver.db.objects;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.iterators.OTPAlarmIterator;
import com.dalbetec.otserver.db.support.BBSyncUser;
import com.dalbetec.otserver.db.support.PalmSyncUser;
import com.dalbetec.otserver.utils.OTPUtils;
import com.syncbuilder.storage.RecordID;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An event with its recurrence, attendees, contacts and per-user Palm and BlackBerry sync records;
 * natural ordering is by start date only, so two events starting at the same instant compare
 * equal.
 */
public class OTPEvent extends DBObject implements Comparable
{
	private RecurringInfo		m_eventRecurringInfo;
	private Date				m_eventStart;
	private Date				m_eventEnd;
	private String				m_eventName;
	private OTPKeyword			m_eventKeyword;
	private String				m_eventID;
	private String				m_eventAgenda;
	private String				m_eventLink;
	private String				m_Custom1;
	private String				m_Custom2;
	private OTPUser				m_eventCreator;
	private OTPUser				m_eventModifiedBy;
	private OTPLabel			m_eventLabel;
	private Vector<OTPUser>		m_eventAttendees;
	private Vector<String>		m_eventContacts;
	private int					m_eventActualTime;
	private boolean				m_eventDeleted;
	private short				m_eventReconciled;
	private Vector<PalmSyncStatus>m_palmSyncStatusList;//palm synch info for updated events
	private Vector <BBSyncInfo>	m_bbSyncInfoList;//bb synch info for updated events
	
	public String GetMessage( String action, TimeZone tz )
	{
        SimpleDateFormat myFormat = new SimpleDateFormat("hh:mm a MM/dd/yyyy");
        myFormat.setTimeZone( tz ); 
		String durString = "";
		// m_eventActualTime is in seconds; 93784 seconds gives 1 day, 2 hours and 3 minutes, and
		// any leftover seconds are dropped from the text.
		int nDuration = m_eventActualTime;
		int nDays = nDuration/(24*60*60);
		if( nDays > 0 )
			nDuration -= nDays*24*60*60;
		int nHours = nDuration/(60*60);
		if( nHours > 0 )
			nDuration -= nHours*60*60;
		int nMinutes = nDuration/(60);

		if( nDays > 0 )
			durString += Integer.toString( nDays ) + (( nDays>1) ? " days " : " day ");
		if( nHours > 0 )
		{
			
			// "and" goes before the hours only when no minutes follow, so 1 day 2 hours reads "1
			// day and 2 hours" while 1 day 2 hours 3 minutes reads "1 day 2 hours and 3 minutes".
			if( nDays > 0 && nMinutes == 0)
				durString += "and ";
			durString += Integer.toString( nHours ) + (( nHours>1) ? " hours " : " hour ");
		}
		if( nMinutes > 0 )
		{

			if( nDays > 0 || nHours > 0)
				durString += "and ";
			durString += Integer.toString( nMinutes ) + (( nMinutes>1) ? " minutes " : " minute ");
		}

		StringBuffer attendeesString = new StringBuffer();
		for( Enumeration ea = m_eventAttendees.elements(); ea.hasMoreElements(); )
		{
			OTPUser user = (OTPUser)ea.nextElement();
			if( attendeesString.length() > 0 )
				attendeesString.append( ", " );
			attendeesString.append( user.GetUserName() );
		}

		String label = (m_eventLabel == null ? "" : m_eventLabel.GetName());
		String keyword = (m_eventKeyword == null ? "" : m_eventKeyword.GetName());
		
		// m_eventModifiedBy must be set, and m_eventLink, m_Custom1, m_Custom2 and m_eventAgenda
		// must be non-null, or this method throws; only label and keyword are null-checked.
		String newMessage = m_eventModifiedBy.GetUserName() + " has " + action +
							" the event \"" + m_eventName + ".\"\r\r" +
							"The event starts at " + myFormat.format( m_eventStart ) + " and continues for " +
							durString + "until " + myFormat.format( m_eventEnd ) + "." + "\r\r" +
							"Attendees/Resources: " + attendeesString.toString();
		if( keyword.length() > 0 )
		{
			newMessage += "\r\r" + "Keyword: " + keyword;
		}
		if( label.length() > 0 )
		{
			newMessage += "\r\r" + "Label: " + label;
		}
		if( m_eventContacts.size() > 0 )
		{
			newMessage += "\r\r" + "Contacts Included: ";
			boolean bFirst = true;
			// Contact IDs the server no longer resolves are skipped, and bFirst keeps the
			// separator correct when the first IDs are missing.
			for( Enumeration ne = m_eventContacts.elements(); ne.hasMoreElements(); )
			{
				String contactID = (String)ne.nextElement();
				OTPContact contact = OTPServer.GetServer().GetContact( contactID );
				if( contact != null )
				{
					if( !bFirst )
						newMessage += ", ";
					newMessage += contact.GetName();
					bFirst = false;
				}
			}
		}
		if( m_eventLink.length() > 0 )
		{
			newMessage += "\r\r" + "Web Link: " + m_eventLink;
		}
		if( m_Custom1.length() > 0 )
		{
			OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField( 1, (short)1 );
			if( field != null )
			{
				// A custom field still carrying the name "Enter Name" is left out of the message
				// even when it holds a value.
				if( !field.GetName().equals( "Enter Name" ) )
					newMessage += "\r\r" + field.GetName() + ": " + m_Custom1;
			}
		}
		if( m_Custom2.length() > 0 )
		{
			OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField( 2, (short)1 );
			if( field != null )
			{
				if( !field.GetName().equals( "Enter Name" ) )
					newMessage += "\r\r" + field.GetName() + ": " + m_Custom2;
			}
		}
		if( m_eventAgenda.length() > 0 )
		{
			newMessage += "\r\r" + "Agenda/Notes: " + m_eventAgenda;
		}
		return newMessage;
	}
	
	/**
	 * Returns every attendee except the one who made the change, encoded for notification and
	 * comma separated; empty when the modifier is the only attendee.
	 */
	public String GetMessageRecipients()
	{
		StringBuffer attendeesString = new StringBuffer();
		for( Enumeration ea = m_eventAttendees.elements(); ea.hasMoreElements(); )
		{
			OTPUser user = (OTPUser)ea.nextElement();
			if( !user.GetUserName().equals(m_eventModifiedBy.GetUserName()) )
			{
				if( attendeesString.length() > 0 )
					attendeesString.append( ", " );
				attendeesString.append( OTPUtils.EncodeForNotification( user.GetUserName() ) );
			}
		}
		return attendeesString.toString();
	}
	public String GetMessageContactRecipients()
	{
		StringBuffer contactsString = new StringBuffer();
		for( Enumeration ne = m_eventContacts.elements(); ne.hasMoreElements(); )
		{
			String contactID = (String)ne.nextElement();
			OTPContact contact = OTPServer.GetServer().GetContact( contactID );
			// Only contacts with an e-mail address are listed, so this stays aligned with
			// GetMessageEmailRecipients, which lists the same contacts' addresses.
			if( contact != null && contact.GetEmail().length() > 0 )
			{
				if( contactsString.length() > 0 )
					contactsString.append( ", " );
				contactsString.append( contact.GetName() );
			}	
		}
		return contactsString.toString();		
	}
	public String GetMessageEmailRecipients()
	{
		StringBuffer contactsString = new StringBuffer();
		for( Enumeration ne = m_eventContacts.elements(); ne.hasMoreElements(); )
		{
			String contactID = (String)ne.nextElement();
			OTPContact contact = OTPServer.GetServer().GetContact( contactID );
			if( contact != null && contact.GetEmail().length() > 0 )
			{
				if( contactsString.length() > 0 )
					contactsString.append( ", " );
				contactsString.append( contact.GetEmail() );
			}	
		}
		return contactsString.toString();		
	}
	public String GetAttendeesString()
	{
		StringBuffer attendeesString = new StringBuffer();
		for( Enumeration ea = m_eventAttendees.elements(); ea.hasMoreElements(); )
		{
			OTPUser user = (OTPUser)ea.nextElement();
			if( attendeesString.length() > 0 )
				attendeesString.append( ", " );
			attendeesString.append( user.GetUserName() );
		}
		return attendeesString.toString();
	}
	public String GetContactsString()
	{
		StringBuffer contactsString = new StringBuffer();
		for( Enumeration ne = m_eventContacts.elements(); ne.hasMoreElements(); )
		{
			String contactID = (String)ne.nextElement();
			OTPContact contact = OTPServer.GetServer().GetContact( contactID );
			if( contact != null ) 
			{
				if( contactsString.length() > 0 )
					contactsString.append( ", " );
				contactsString.append( contact.GetName() );
			}	
		}
		return contactsString.toString();		
	}
	
	public EventOccurance		GetNextOccurance( DateRange withinRange, boolean bStartingWithin, boolean bIgnoreExceptions )
	{
		EventOccurance result = m_eventRecurringInfo.GetNextOccurance( GetEventFirstRange(), withinRange, bStartingWithin, bIgnoreExceptions );
		return result;
	} 	
	public EventOccurance		GetNextOccurance( DateRange withinRange, boolean bStartingWithin )
	{
		EventOccurance result = m_eventRecurringInfo.GetNextOccurance( GetEventFirstRange(), withinRange, bStartingWithin );
		return result;
	} 	
	
	/**
	 * Walks the occurrences one after another, starting each search 1 second past the previous
	 * occurrence's end so the same occurrence is not returned again; stops at an empty occurrence,
	 * an empty search range, or the first occurrence that no longer overlaps withinRange.
	 */
	public Vector<EventOccurance>GetEventOccurances( DateRange withinRange )
	{
		Vector<EventOccurance> result = new Vector<EventOccurance>(); 
		DateRange temptime = new DateRange( withinRange.GetStartDate(), withinRange.GetEndDate() );
		EventOccurance occurance = GetNextOccurance( temptime, false );
		while( !occurance.IsEmpty() && !temptime.IsEmpty() && occurance.GetDateRange().TimesIntersect( withinRange ) )
		{
			result.addElement( occurance );
			temptime.SetStartDate( new Date( occurance.GetEndDate().getTime() + 1000 ) );
			if( !temptime.IsEmpty() )
				occurance = GetNextOccurance( temptime, false );
		}
		return result;
	}
	
	/**
	 * Same walk as GetEventOccurances, but an occurrence counts only if it starts inside
	 * withinRange, so one already running at the range start is left out.
	 */
	public Vector<EventOccurance>GetEventOccurancesStartingWithin( DateRange withinRange )
	{
		Vector<EventOccurance> result = new Vector<EventOccurance>(); 
		DateRange temptime = new DateRange( withinRange.GetStartDate(), withinRange.GetEndDate() );
		EventOccurance occurance = GetNextOccurance( temptime, true );
		while( !occurance.IsEmpty() && !temptime.IsEmpty() && occurance.GetDateRange().StartTimeWithin( withinRange ) )
		{
			result.addElement( occurance );
			temptime.SetStartDate( new Date( occurance.GetEndDate().getTime() + 1000 ) );
			if( !temptime.IsEmpty() )
				occurance = GetNextOccurance( temptime, true );
		}
		return result;
		
	}
	
	public Vector<PalmSyncStatus> GetPalmSyncStatuses(String user)
	{
		Vector<PalmSyncStatus> statusList = new Vector<PalmSyncStatus>();
		if( !m_palmSyncStatusList.isEmpty() )
		{
			Enumeration e = m_palmSyncStatusList.elements();
			while( e.hasMoreElements() )
			{
				PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
				if(curStatus.GetUserName().equals(user)){
					statusList.add(curStatus);
				}
			}
			return statusList;
		}
		return statusList;
	}	
	
	public PalmSyncStatus GetPalmSyncStatus(PalmSyncUser user)
	{
		if( !m_palmSyncStatusList.isEmpty() )
		{
			Enumeration e = m_palmSyncStatusList.elements();
			while( e.hasMoreElements() )
			{
				PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
				if (curStatus.SameUser(user)){
					return curStatus;
				}
				//a status stored without a user ID is matched by user name and takes the user's ID
				else if( curStatus.GetUserName().equals(user.GetUserName()) && curStatus.GetUserID() == 0 ){
					curStatus.SetUserID(user.GetUserID());
					return curStatus;
				}
			}
		}
		return null;
	}	
	
	public boolean HasPalmSyncStatus()
	{
		if( !m_palmSyncStatusList.isEmpty() )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when no status was synced after expireDate, including when there are no
	 * statuses at all.
	 */
	public boolean HasPalmSyncStatusExpired(Date expireDate)
	{
		boolean bExpired = true;
		Enumeration e = m_palmSyncStatusList.elements();
		while( e.hasMoreElements() )
		{
			PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
			if( palmSyncStat.GetLastSyncDate().after(expireDate) )
			{
				bExpired = false;
			}
		}
		return bExpired;
	}	
	
	public void CleanUpPalmSyncStatuses(Date expireDate)
	{
		// Iterates over a copy because entries are removed from m_palmSyncStatusList inside the
		// loop.
		Enumeration e = new Vector<PalmSyncStatus>( m_palmSyncStatusList ).elements();
		while( e.hasMoreElements() )
		{
			PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
			if( palmSyncStat.GetLastSyncDate().before(expireDate) )
			{
				//palm sync status record has expired - so delete from the list 
				//and remove from the DB
				palmSyncStat.RemoveFromDB();
				m_palmSyncStatusList.remove(palmSyncStat);
			}
		}
	}
	
	public void Synched(PalmSyncUser user, RecordID objectID)
	{
		boolean bFound = false;
		Enumeration e = m_palmSyncStatusList.elements();
		while( e.hasMoreElements() && !bFound )
		{
			PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
			if( palmSyncStat.SameUser(user) )
			{
				bFound = true;
				palmSyncStat.SetObjectID(objectID);
				palmSyncStat.Synched();
			}
		}
		if( !bFound )
		{
			// A first sync for this user creates the status and commits it right away; an existing
			// status is only updated in memory here.
			PalmSyncStatus palmSyncStat = new PalmSyncStatus( m_eventID, user );
			palmSyncStat.SetObjectID(objectID);
			palmSyncStat.Synched();
			palmSyncStat.CommitToDB();
			m_palmSyncStatusList.add(palmSyncStat);
		}
	}
	
	public void RemoveSyncStatus( PalmSyncUser user )
	{
		// Removing from the list while enumerating it is safe here only because the loop breaks
		// immediately afterwards; only the first matching status is removed.
		for( Enumeration e = m_palmSyncStatusList.elements(); e.hasMoreElements(); )
		{
			PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
			if( curStatus.SameUser(user) )
			{
				m_palmSyncStatusList.remove( curStatus );
				curStatus.RemoveFromDB();
				break;
			}
		}
    }
	
	//****************************************
	// BlackBerry related calls
	public Vector<BBSyncInfo> GetBBSyncInfoList(String user)
	{
		Vector<BBSyncInfo> infoList = new Vector<BBSyncInfo>();
		if( !m_bbSyncInfoList.isEmpty() )
		{
			Enumeration<BBSyncInfo> e = m_bbSyncInfoList.elements();
			while( e.hasMoreElements() )
			{
				BBSyncInfo curInfo = (BBSyncInfo)e.nextElement();
				if(curInfo.GetUserName().equals(user)){
					infoList.add(curInfo);
				}
			}
			return infoList;
		}
		return infoList;
	}	
	
	public BBSyncInfo GetBBSyncInfo(BBSyncUser user)
	{
		if( !m_bbSyncInfoList.isEmpty() )
		{
			Enumeration<BBSyncInfo> e = m_bbSyncInfoList.elements();
			while( e.hasMoreElements() )
			{
				BBSyncInfo curInfo = (BBSyncInfo)e.nextElement();
				if (curInfo.SameUser(user)){
					return curInfo;
				}
			}
		}
		return null;
	}	
	
	public boolean HasBBSyncInfo()
	{
		if( !m_bbSyncInfoList.isEmpty() )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when no record was synced after expireDate, including when the list is empty.
	 */
	public boolean HasBBSyncInfoExpired(Date expireDate)
	{
		boolean bExpired = true;
		Enumeration<BBSyncInfo> e = m_bbSyncInfoList.elements();
		while( e.hasMoreElements() )
		{
			BBSyncInfo bbSyncInfo = (BBSyncInfo)e.nextElement();
			if( bbSyncInfo.GetLastSyncDate().after(expireDate) )
			{
				bExpired = false;
			}
		}
		return bExpired;
	}	
	
	public void CleanUpBBSyncInfoList(Date expireDate)
	{
		// Iterates over a copy because entries are removed from m_bbSyncInfoList inside the loop.
		Enumeration<BBSyncInfo> e = new Vector<BBSyncInfo>( m_bbSyncInfoList ).elements();
		while( e.hasMoreElements() )
		{
			BBSyncInfo bbSyncInfo = (BBSyncInfo)e.nextElement();
			if( bbSyncInfo.GetLastSyncDate().before(expireDate) )
			{
				//bb sync record has expired - so delete from the list 
				//and remove from the DB
				bbSyncInfo.RemoveFromDB();
				m_bbSyncInfoList.remove(bbSyncInfo);
			}
		}
	}
	
	public void Synched(BBSyncUser user, String bbItemID)
	{
		boolean bFound = false;
		Enumeration<BBSyncInfo> e = m_bbSyncInfoList.elements();
		while( e.hasMoreElements() && !bFound )
		{
			BBSyncInfo bbSyncInfo = (BBSyncInfo)e.nextElement();
			if( bbSyncInfo.SameUser(user) )
			{
				bFound = true;
				bbSyncInfo.SetBBItemID(bbItemID);
				bbSyncInfo.Synched();
			}
		}
		if( !bFound )
		{
			// Unlike the Palm version, a new record is only added to the list and is not committed
			// here.
			BBSyncInfo bbSyncInfo = new BBSyncInfo( m_eventID, user );
			bbSyncInfo.SetBBItemID(bbItemID);
			bbSyncInfo.Synched();
			m_bbSyncInfoList.add(bbSyncInfo);
		}
	}
	
	public void RemoveBBSyncInfo( BBSyncUser user )
	{
		for( Enumeration<BBSyncInfo> e = m_bbSyncInfoList.elements(); e.hasMoreElements(); )
		{
			BBSyncInfo curStatus = (BBSyncInfo)e.nextElement();
			if( curStatus.SameUser(user) )
			{
				m_bbSyncInfoList.remove( curStatus );
				curStatus.RemoveFromDB();
				break;
			}
		}
    }
	
	//end BB info
	
	//****************************************
	
	public boolean Modified()
	{
		if( m_eventReconciled != 5 )
		{
			SetReconciled((short)1);
		}
		//set all palm synch info to not updated
		Enumeration e = m_palmSyncStatusList.elements();
		while( e.hasMoreElements() )
		{
			PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
			palmSyncStat.NotSynched();
		}
		//set all bb synch info to not updated
		Enumeration<BBSyncInfo> e1 = m_bbSyncInfoList.elements();
		while( e1.hasMoreElements() )
		{
			BBSyncInfo bbSyncInfo = (BBSyncInfo)e1.nextElement();
			bbSyncInfo.NotSynched();
		}
		
		boolean bAlarmsRemoved = false;
		try
		{
			OTPAlarmIterator alarmiter = OTPServer.GetServer().GetDBAccess().GetOTPAlarmIterator( GetEventID(), true, true );
			while( alarmiter.hasMoreElements() && !OTPServer.GetServer().Done() )
			{
				try
				{
					// The alarm lock is taken per alarm and always released in the finally block,
					// even when an alarm update throws.
					OTPServer.GetServer().GetDBAccess().LockAlarms(true);
					OTPAlarm userAlarm = (OTPAlarm)alarmiter.nextElement();
					boolean bUpdate = false;
					// Scheduled-for type 0 refers to a user and must still be an attendee; any
					// other type is treated as a contact ID that must still be among the event's
					// contacts.
					if( userAlarm.GetScheduledForType() == 0 )
					{
						OTPUser scheduledFor = OTPServer.GetServer().GetUserMain( userAlarm.GetScheduledFor() );
						if( ContainsAttendee( scheduledFor ) )
							bUpdate = true;
					}
					else
					{
						if( m_eventContacts.contains( userAlarm.GetScheduledFor() ) )
							bUpdate = true;
					}
					if( bUpdate )
					{
						// Alarm times are reset to the event start before SetNextAlarmTime
						// computes the next firing for the changed event.
						userAlarm.SetAlarmTime( GetEventStart() );
						userAlarm.SetEmailAlarmTime( GetEventStart() );
						if( userAlarm.SetNextAlarmTime( this, false ) )
						{
							userAlarm.Revised();
							userAlarm.CommitToDB();
							userAlarm.SetReconciled( (short)0 );
						}
						else if( userAlarm.GetReconciled() != 2 )
						{
							bAlarmsRemoved = true;
							userAlarm.RemoveFromDB();
						}
					}
					else
					{
						// Alarms for people no longer on the event are deleted.
						bAlarmsRemoved = true;
						userAlarm.RemoveFromDB();
					}
				}
				finally
				{
					OTPServer.GetServer().GetDBAccess().UnlockAlarms();
				}
				OTPServer.GetServer().AlarmsChanged();
			}
			alarmiter.close();
		}
		catch( Exception e2 )
		{
			OTPUtils.Log( "Error updating reminders " + e2.toString(), 2 );
		}
		return bAlarmsRemoved;
	}
	
	public void SetDeleteFlag( boolean flag )
	{
		m_eventDeleted = flag;
	}
	
	public boolean IsDeleted( )
	{
		return m_eventDeleted;
	}
	
	/**
	 * The creator must be valid. With attemptRepair, invalid or null attendees are dropped, and an
	 * empty attendee list gets the creator added, so a repair always succeeds once the creator is
	 * valid.
	 */
	public boolean	IsValid( boolean attemptRepair )
	{
		boolean eventValid = true;
		
		eventValid = eventValid && (m_eventCreator != null) && m_eventCreator.IsValid();
		
		if( eventValid )
		{
			// invalid attendees are dropped when repairing
			Enumeration ne = new Vector<OTPUser>( m_eventAttendees ).elements();
			while( ne.hasMoreElements() )
			{
				OTPUser attendee = (OTPUser)ne.nextElement();
				
				eventValid = eventValid && (attendee != null) && attendee.IsValid();
				
				// Without repair, one bad attendee keeps eventValid false for the rest of the
				// loop, and the method returns false.
				if( !eventValid && attemptRepair )
				{
					m_eventAttendees.removeElement( attendee );
					eventValid = true;
				}
			}
			
			eventValid = eventValid && (m_eventAttendees.size() > 0);
			if( !eventValid && attemptRepair )
			{
				m_eventAttendees.addElement( m_eventCreator );
				eventValid = true;
			}
		}		

		
		return eventValid;
	}

	public int compareTo(Object otherObject) throws ClassCastException 
    {
           Class classType = otherObject.getClass();
           if (classType.isInstance(this)) {
                  OTPEvent otherEvent = (OTPEvent) otherObject;
                  return m_eventStart.compareTo(otherEvent.m_eventStart);    
           }
           else {
                  throw new ClassCastException("Cannot compare an OTPEvent to a non-OTPEvent");
           }
    }
	public int compareTo(OTPEvent otherEvent) 
    {
           return m_eventStart.compareTo(otherEvent.m_eventStart);    
    }
	
	
}
