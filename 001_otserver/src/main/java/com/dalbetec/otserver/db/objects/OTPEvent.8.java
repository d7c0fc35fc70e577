package com.dalbetec.otserver.db.objects;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.importexport.EventLabel;
import com.dalbetec.otserver.utils.OTPUtils;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class OTPEvent extends DBObject implements Comparable
{
	/** The recurring info for this event. */
	private RecurringInfo m_eventRecurringInfo;
	/** The start date of the event. */
	private Date m_eventStart;
	/** The end date of the event. */
	private Date m_eventEnd;
	/** The date the event was created. */
	private Date m_eventCreated;
	/** The date the event was last modified. */
	private Date m_eventModified;
	/** The event name. */
	private String m_eventName;
	/** The event location, stored as the old keyword. */
	private String m_eventLocation;
	/** The keyword for the event; can be null. */
	private OTPKeyword m_eventKeyword;
	/** The event agenda. */
	private String m_eventAgenda;
	/** The links stored with the event. */
	private String m_eventLink;
	/** Custom Value 1 */
	private String m_Custom1;
	/** Custom 1 Name */
	private String m_Custom1Name;
	/** Custom Value 2 */
	private String m_Custom2;
	/** The creator of the event. */
	private OTPUser m_eventCreator;
	/** The user that last modified this event. */
	private OTPUser m_eventModifiedBy;
	/**The old-style event label; can be null. */
	private EventLabel m_oldEventLabel;
	/** The new-style label;can be null. */
	private OTPLabel	m_eventLabel;
	
	/** The list of attendees. */
	private Vector<OTPUser> m_eventAttendees;
	/** The flag that tells us if we're using person limits. */
	private boolean	m_usePersonLimits;
	/** The minimum number of persons allowed. */
	private int	m_minPersons;
	/** The maximum number of persons allowed. */
	private int	m_maxPersons;
	/** The list of linked contacts. */
	private Vector<String> m_eventContacts;
	/** The flag that tells us if we're using contact limits. */
	private boolean	m_useContactLimits;
	/** The minimum number of contacts allowed. */
	private	int m_minContacts;
	/** The maximum number of contacts allowed. */
	private int	m_maxContacts;
	/** The revision of the event. */
	private int m_eventRevision;
	/** The version of the event. */
	private int m_eventVersion;
	/** Actual time spent on the item, outside of start and end date / times */
	private int m_eventActualTime;
	/** Private flag for the event. */
	private int m_eventPrivate;
	/** Whether the event has been deleted or not */
	private boolean m_eventDeleted;
	/** The reconciled state of the event */
	private short m_eventReconciled;
	/** flag that marks whether the event is available to the Web */
	private boolean m_bWebAvailable;
	/**A list of PalmSyncStatus objects for this event */
	private Vector<PalmSyncStatus> m_palmSyncStatusList;
	/**A list of BBSyncInfo objects for this event */
	private Vector<BBSyncInfo> m_bbSyncInfoList;
	
	/**
	 * Removes the event and its linked rows (recurring exceptions, attendees,
	 * contacts and sync entries) from the database, holding the event lock.
	 */
	@Override
	public void RemoveFromDB()
	{
		// Global event lock for all adds, removes and gets.
		try
		{
			OTPServer.GetServer().GetDBAccess().LockEvents(true);

			if ( OTPLocalDB.m_dbConnection != null)
			{
				// Remove the recurring exceptions. These are one-to-many.
				try
				{
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
					// Remove the exceptions.
					ResultSet rs = stmt.executeQuery(new StringBuilder("delete from recurexceptions where eventid = ").append(GetPrimaryKey()).append("").toString());
					rs.close();
					// Remove the attendees.
					rs = stmt.executeQuery(new StringBuilder("delete from eventattendees where eventid = ").append(GetPrimaryKey()).append("").toString());
					rs.close();
					// Remove the contacts.
					rs = stmt.executeQuery(new StringBuilder("delete from linkedeventscontacts where eventid = ").append(GetPrimaryKey()).append("").toString());
					rs.close();
					// Remove Palm sync status entries.
					rs = stmt.executeQuery(new StringBuilder("delete from palmsyncstatus where itemid = ").append(GetPrimaryKey()).append("").toString());
					rs.close();
					// Remove BB sync status entries.
					rs = stmt.executeQuery(new StringBuilder("delete from bbsyncinfo where itemid = ").append(GetPrimaryKey()).append("").toString());
					rs.close();
					stmt.close();
					stmt = null;
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

			// Remove the event itself.
			super.RemoveFromDB();
		}
		finally
		{
			OTPServer.GetServer().GetDBAccess().UnlockEvents();
		}
	}
	
	@Override
	public void CommitToDB()
	{
		// If there is a table, proceed.
		String tableName = GetTableName();
		if (tableName.length() > 0)
		{
			try
			{
				// Global event lock for all adds, removes and gets.
				OTPServer.GetServer().GetDBAccess().LockEvents(true);

				// Check to see if the event is already in the DB.
				if (!InDB())
				{
					CheckInDB();
				}

				// Create a statement object to run the query.
				Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

				// Remove the recurring exceptions (recurring info).
				stmt.execute(new StringBuilder("delete from recurexceptions where eventid = ").append(GetPrimaryKey()).append("").toString());

				// Remove all the linked attendees.
				stmt.execute(new StringBuilder("delete from eventattendees where eventid = ").append(GetPrimaryKey()).append("").toString());

				// Remove the links to contacts.
				stmt.execute(new StringBuilder("delete from linkedeventscontacts where eventid = ").append(GetPrimaryKey()).append("").toString());

				// Remove the palm sync status entries.
				stmt.execute(new StringBuilder("delete from palmsyncstatus where itemid = ").append(GetPrimaryKey()).append("").toString());

				// Remove the BB sync status entries.
				stmt.execute(new StringBuilder("delete from bbsyncinfo where itemid = ").append(GetPrimaryKey()).append("").toString());

				// Build the statements.
				String bDeleted;
				if (m_eventDeleted)
		    		bDeleted = "1";
		    	else
		    		bDeleted = "0";

		    	String keywordID = "0";
		    	if (m_eventKeyword != null)
		    		keywordID = Integer.toString(m_eventKeyword.GetUniqueID());
		    	
		    	String labelID = "0";
		    	if (m_eventLabel != null)
		    		labelID = Integer.toString(m_eventLabel.GetUniqueID());

				// Encode the name.
				String nameString = OTPUtils.EncodeCharactersForSQL(m_eventName);
				String oldlabelnameString = "None";
		    	int oldlabelRed = 0;
		    	int oldlabelGreen = 0;
		    	int oldlabelBlue = 0;
		    	if (m_oldEventLabel != null)
		    	{
		    		oldlabelnameString = OTPUtils.EncodeCharactersForSQL(m_oldEventLabel.GetLabelName());
		    		oldlabelRed = m_oldEventLabel.m_labelColorRed;
		    		oldlabelGreen = m_oldEventLabel.m_labelColorGreen;
		    		oldlabelBlue = m_oldEventLabel.m_labelColorBlue;
		    	}
		    	String oldkeywordString = m_eventLocation == null ? "None" : OTPUtils.EncodeCharactersForSQL(m_eventLocation);
		    	String usePersonLimits;
		    	if (m_usePersonLimits)
		    		usePersonLimits = "1";
		    	else
		    		usePersonLimits = "0";
		    	
		    	String useContactLimits;
		    	if (m_useContactLimits)
		    		useContactLimits = "1";
		    	else
		    		useContactLimits = "0";

		    	String webavailableString;
		    	if (this.m_bWebAvailable)
		    		webavailableString = "1";
		    	else
		    		webavailableString = "0";
		    	
				// Execute an update if the event is in the DB, and execute an insert if not.
				// Don't forget to be wary of quotes in the agenda text!
				if (InDB())
				{
					stmt.executeUpdate(new StringBuilder("update ").append(GetOTPEventTableName()).append(" set name='").append(OTPUtils.EncodeCharactersForSQL(m_eventName)).append("', startDate=").append(Long.toString(m_eventStart.getTime())).append(", endDate=").append(Long.toString(m_eventEnd.getTime())).append(", createdDate=").append(Long.toString(m_eventCreated.getTime())).append(", modifiedDate=").append(Long.toString(m_eventModified.getTime())).append(", agenda='").append(OTPUtils.EncodeCharactersForSQL(m_eventAgenda)).append("', link='").append(OTPUtils.EncodeCharactersForSQL(m_eventLink)).append("', custom1='").append(OTPUtils.EncodeCharactersForSQL(m_Custom1)).append("', revision=").append(Integer.toString(m_eventRevision)).append(", version=").append(Integer.toString(m_eventVersion)).append(", actualtime=").append(Integer.toString(m_eventActualTime)).append(", private=").append(Integer.toString(m_eventPrivate)).append(", deleted=").append(bDeleted).append(", reconciled=").append(Short.toString(m_eventReconciled)).append(", custom2='").append(OTPUtils.EncodeCharactersForSQL(m_Custom2)).append("', oldlabelname='").append(oldlabelnameString).append("', oldlabelRed=").append(Integer.toString(oldlabelRed)).append(", oldlabelGreen=").append(Integer.toString(oldlabelGreen)).append(", oldlabelBlue=").append(Integer.toString(oldlabelBlue)).append(", oldkeyword='").append(oldkeywordString).append("', howoften=").append(Short.toString(m_eventRecurringInfo.m_HowOften)).append(", repeatuntil=").append(Long.toString(m_eventRecurringInfo.m_RepeatUntil.getTime())).append(", daily=").append(Integer.toString(m_eventRecurringInfo.m_DailyExceptions)).append(", weekly=").append(Integer.toString(m_eventRecurringInfo.m_WeeklyExceptions)).append(", monthly=").append(Integer.toString(m_eventRecurringInfo.m_MonthlyExceptions)).append(", frequency=").append(Integer.toString(m_eventRecurringInfo.m_Frequency)).append(", reftimezone='").append(m_eventRecurringInfo.m_refTimeZone).append("', creator=").append(m_eventCreator.GetPrimaryKey()).append(", modifiedby=").append(m_eventModifiedBy.GetPrimaryKey()).append(", keyword=").append(keywordID).append(", label=").append(labelID).append(", custom1name='").append(OTPUtils.EncodeCharactersForSQL(m_Custom1Name)).append("', usepersonlimits=").append(usePersonLimits).append(", minPersons=").append(Integer.toString(m_minPersons)).append(", maxPersons=").append(Integer.toString(m_maxPersons)).append(", usecontactlimits=").append(useContactLimits).append(", minContacts= ").append(Integer.toString(m_minContacts)).append(", maxContacts=").append(Integer.toString(m_maxContacts)).append(", webavailable=").append(webavailableString).append(" where id=").append(GetPrimaryKey()).toString());
				}
				else
				{
					// keyword id 0 and label id 0 is None
					stmt.execute(new StringBuilder("insert into ").append(GetOTPEventTableName()).append(" values (").append(GetPrimaryKey()).append(", '").append(nameString).append("', ").append(Long.toString(m_eventStart.getTime())).append(", ").append(Long.toString(m_eventEnd.getTime())).append(", ").append(Long.toString(m_eventCreated.getTime())).append(", ").append(Long.toString(m_eventModified.getTime())).append(", '").append(OTPUtils.EncodeCharactersForSQL(m_eventAgenda)).append("', '").append(OTPUtils.EncodeCharactersForSQL(m_eventLink)).append("', '").append(OTPUtils.EncodeCharactersForSQL(m_Custom1)).append("', ").append(Integer.toString(m_eventRevision)).append(", ").append(Integer.toString(m_eventVersion)).append(", ").append(Integer.toString(m_eventActualTime)).append(", ").append(Integer.toString(m_eventPrivate)).append(", ").append(bDeleted).append(", ").append(Short.toString(m_eventReconciled)).append(", '").append(OTPUtils.EncodeCharactersForSQL(m_Custom2)).append("', '").append(oldlabelnameString).append("', ").append(Integer.toString(oldlabelRed)).append(", ").append(Integer.toString(oldlabelGreen)).append(", ").append(Integer.toString(oldlabelBlue)).append(", '").append(oldkeywordString).append("', ").append(Short.toString(m_eventRecurringInfo.m_HowOften)).append(", ").append(Long.toString(m_eventRecurringInfo.m_RepeatUntil.getTime())).append(", ").append(Integer.toString(m_eventRecurringInfo.m_DailyExceptions)).append(", ").append(Integer.toString(m_eventRecurringInfo.m_WeeklyExceptions)).append(", ").append(Integer.toString(m_eventRecurringInfo.m_MonthlyExceptions)).append(", ").append(Integer.toString(m_eventRecurringInfo.m_Frequency)).append(", '").append(m_eventRecurringInfo.m_refTimeZone).append("', ").append(m_eventCreator.GetPrimaryKey()).append(", ").append(m_eventModifiedBy.GetPrimaryKey()).append(", ").append(keywordID).append(", ").append(labelID).append(", '").append(OTPUtils.EncodeCharactersForSQL(m_Custom1Name)).append("', ").append(usePersonLimits).append(", ").append(Integer.toString(m_minPersons)).append(", ").append(Integer.toString(m_maxPersons)).append(", ").append(useContactLimits).append(", ").append(Integer.toString(m_minContacts)).append(", ").append(Integer.toString(m_maxContacts)).append(", ").append(webavailableString).append(")").toString());
				}
				
				// Insert/update the recurring exceptions (recurring info) - one-to-many.
				Enumeration ne = m_eventRecurringInfo.m_exceptions.elements();
				while (ne.hasMoreElements())
				{
					Date recurExcept = (Date)ne.nextElement();
					// Insert the exception.
					try
					{
						stmt.execute(new StringBuilder("insert into recurexceptions values (").append(GetPrimaryKey()).append(",").append(Long.toString(recurExcept.getTime())).append(")").toString());
					}
					catch(SQLException se)
					{
						OTPUtils.Log("Duplicate recurring exception in event, removing.", 1);
					}
				}
				
				// Insert/update the linked eventattendees - one-to-many.
				ne = m_eventAttendees.elements();
				while (ne.hasMoreElements())
				{
					OTPUser name = (OTPUser)ne.nextElement();
					// Insert the user.
					try
					{
						stmt.execute(new StringBuilder("insert into eventattendees values (").append(GetPrimaryKey()).append(",").append(name.GetPrimaryKey()).append(")").toString());
					}
					catch(SQLException se)
					{
						OTPUtils.Log("Duplicate attendee in event, removing.", 1);
					}
				}
				
				// Insert/update the linked contacts - one-to-many.
				ne = m_eventContacts.elements();
				while (ne.hasMoreElements())
				{
					String contactid = (String)ne.nextElement();
					// Insert the contact.
					try
					{
						stmt.execute(new StringBuilder("insert into linkedeventscontacts values (").append(GetPrimaryKey()).append(",'").append(OTPUtils.EncodeCharactersForSQL(contactid)).append("')").toString());
					}
					catch(SQLException se)
					{
						OTPUtils.Log("Duplicate link to contact in event, removing.", 1);
					}
				}
				
				// Insert/update the palm sync status entries - one-to-many.
				ne = m_palmSyncStatusList.elements();
				while (ne.hasMoreElements())
				{
					// Get the palm sync status object.
					PalmSyncStatus status = (PalmSyncStatus)ne.nextElement();
					// Commit the status entry.
					try
					{
						status.CommitToDB();
					}
					catch(Exception se)
					{
						OTPUtils.Log("Duplicate palm sync status for event, removing.", 1);
					}
				}
				
				// Insert/update the bb sync status entries - one-to-many.
				Enumeration<BBSyncInfo> ne4 = m_bbSyncInfoList.elements();
				while (ne4.hasMoreElements())
				{
					// Get the BB sync info object.
					BBSyncInfo info = ne4.nextElement();
					// Insert the info entry.
					try
					{
						info.CommitToDB();
					}
					catch(Exception se)
					{
						OTPUtils.Log("Duplicate bb sync info for event, removing.", 1);
					}
				}

				// Close the statement.
				stmt.close();
				stmt = null;

				// Flag that it's in the DB now.
				SetInDB(true);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// Unlock all database events
				OTPServer.GetServer().GetDBAccess().UnlockEvents();
			}
		}
	}


}
