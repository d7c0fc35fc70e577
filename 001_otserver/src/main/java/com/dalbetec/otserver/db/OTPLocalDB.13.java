package com.dalbetec.otserver.db;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.db.iterators.OTPAlarmIterator;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.iterators.OTPUserMessageIterator;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.utils.LockResult;
import com.dalbetec.otserver.utils.OTPUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Database helper for users, groups, contacts, events, alarms and notifications; every query goes
 * through the one shared static connection below.
 */
public class OTPLocalDB 
{
	private OTPName m_EveryOneUser			= null;

	public static Connection		m_dbConnection		= null;
	//////////////////////////////////////////////////////////////////////////////////
	// General methods
	//////////////////////////////////////////////////////////////////////////////////
	public void DeleteEvent( OTPEvent event )
	{
		try
		{
			OTPAlarmIterator alarmiter = GetOTPAlarmIterator(event.GetEventID(), true, true);
			// Stops early when the server is shutting down, which can leave some alarms in place.
			while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done())
				{
					OTPAlarm alarm = (OTPAlarm)alarmiter.nextElement();
					alarm.RemoveFromDB();
				}
			alarmiter.close();
		}
		catch (Exception e)
		{
			Log("Error getting reminders for deleted event " + e.toString(), 2);
		}

		// Events with no Palm or BB sync info are kept only on an OEM connection with a non-empty
		// Custom1; otherwise there is nothing to sync against.
		if (!event.HasPalmSyncStatus() && !event.HasBBSyncInfo())
		{
			if (!OTPServer.GetServer().OEMConnection() || event.GetCustom1().length()==0)
			{// event had no sync info so just delete it right away
				event.RemoveFromDB();
			}
			else
			{// keep event in database so it can be synced
				event.SetDeleteFlag(true);
				// Reconciled 2 marks the record as waiting to be synced, so it stays in the table
				// until then.
				event.SetReconciled((short) 2);								
				event.CommitToDB();
			}
		}
		else
		{// we have sync info, modify the record to show it was deleted
			// so it can be synced with the palm device
			event.SetDeleteFlag(true);
			// The modified stamp is set only here, where a device already holds this record and
			// needs to see a newer change.
			event.Modified();
			event.SetReconciled((short) 2);
			event.CommitToDB();
		}
	}

	/**
	 * Same order as DeleteEvent: alarms first, then the contact is dropped or flagged for Palm
	 * sync.
	 */
	public void DeleteContact( OTPContact contact )
	{
		try
		{
			OTPAlarmIterator alarmiter = GetOTPAlarmIterator(contact.GetID(), false, true);
			while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done())
				{
					OTPAlarm alarm = (OTPAlarm)alarmiter.nextElement();
					alarm.RemoveFromDB();
				}
			alarmiter.close();
		}
		catch (Exception e)
		{
			Log("Error getting reminders for deleted event " + e.toString(), 2);
		}

		if (contact.HasPalmSyncStatus())
		{// we have sync info, modify the record to show it was deleted
		 // so it can be synced with the palm device
			contact.SetDeleteFlag(true);
			contact.Modified();
			contact.CommitToDB();	
		}
		else
		{// no sync info so just delete it right away
			contact.RemoveFromDB();
		}
	}

	/**
	 * Changes the owner only while holding the contact lock; returns false, with no change made,
	 * when someone else holds it.
	 */
	public boolean TransferContact( OTPUser user, OTPUser newOwner, OTPContact contact, String clientID, String clientIP )
	{
		boolean bRet = true;  // assume success until otherwise noted
		LockResult lockResult = OTPServer.GetServer().ContactLockUnlock(contact.GetID(), true, clientID, clientIP);
		// Codes 1 and 2 both mean the lock was obtained; any other code means another client owns
		// it.
		if (lockResult.m_nRetCode == 1 ||
			lockResult.m_nRetCode == 2)
			{
			Date lastModDate = new Date();
	
			contact.SetOwnedBy(newOwner);
			contact.SetOwnerChanged(lastModDate);
			// Sync statuses are cleared and the revision raised so every device treats the contact
			// as changed under its new owner.
			contact.ClearSyncStatuses();
			contact.SetRevision(contact.GetRevision()+1); 
			contact.CommitToDB();
			OTPUtils.Log("Contact transferred: " + contact.GetID() + " by " + user.GetUserName() + " at " + clientIP, 0);	

			lockResult = OTPServer.GetServer().ContactLockUnlock(contact.GetID(), false, clientID, clientIP);
		}
		else
		{// we couldn't lock the contact so don't try and update it
			String ownerName = OTPServer.GetServer().GetConnectedUserName(lockResult.m_sLockOwnerID);
			OTPUtils.Log("Transfer contact " + contact.GetID() + " failed. Contact already locked by " + ownerName + " at " +lockResult.m_sLockOwnerIP , 2);	

			bRet = false;
		}
		return bRet;
	}

 	/**
 	 * Returns the single earliest-due alarm for the user, counting overdue ones too; null when
 	 * nothing matches or the query fails.
 	 */
 	public OTPAlarm GetAlarmDue( DateRange dtRange, String username )
	{
		OTPAlarm alarmDue = null;
		try
		{
			String rngStart = Long.toString(dtRange.GetStartDate().getTime());
			String rngEnd   = Long.toString(dtRange.GetEndDate().getTime());
			// The range bounds are epoch-millisecond numbers put straight into the SQL, so alarms
			// whose next time is before the range start still count as due.
			String selectStatement = "select id from "+OTPAlarm.GetOTPAlarmTableName()+" a inner join alarmemailinfo eai on a.id = eai.alarmid where ((a.nextAlarmTime between "+rngStart+" and "+rngEnd+") or (a.nextAlarmTime < "+rngStart+")) and (a.alarmFor = ?) and a.displayAlarm = 1 and a.reconciled <> "+1+" and (eai.addressee = ? and eai.type = "+1+")";
			PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
			statement.setString(1, username);
			statement.setString(2, username);
			if (statement.execute())
			{
				ResultSet rs = (ResultSet)statement.getResultSet();
				while( rs.next() ) 
					{
						OTPAlarm alarm = new OTPAlarm();
						alarm.SetUniqueID(OTPSQLMgr.getString(rs,1));
						// Each id is re-read as a full object and kept only if it still exists,
						// which skips rows removed while the result set is being walked.
						alarm.ReadFromDB();
						if (alarm.InDB())
						{
							// Keeps the smallest next alarm time, so with times 500 and 300 the
							// 300 alarm wins; on a tie the first one read stays.
							if (alarmDue == null)
								alarmDue = alarm;
							else if (alarmDue.GetNextAlarmTime().getTime() > alarm.GetNextAlarmTime().getTime())
								alarmDue = alarm;
						}
					}
				rs.close();
				rs = null;
			}
				
			statement.close();
			statement = null;
		}
		catch(Exception e)
		{
			Log("Exception in GetAlarmDue"+e,2);
		}
		return alarmDue;
	}

	/**
	 * Returns the first message whose recipient list holds the username as a whole entry, or null
	 * when there is none.
	 */
	public OTPUserMessage GetNextNotification(
		String username)
	{
		OTPUserMessage nextMessage = null;	
		OTPUserMessage noteMsg;
		boolean msgFound = false;

		// The encoded name is wrapped in parentheses so the search matches a full bracketed entry
		// rather than part of a longer name.
		String searchStr = new String("("+OTPUtils.EncodeForNotification(username)+")");
		try
		{
			OTPUserMessageIterator e = GetOTPUserMessageIterator(searchStr);
			// The loop also stops when the server reports Done, so a shutdown can return null even
			// if a match exists further on.
			while (e.hasMoreElements() && !msgFound && !GetServer().Done())
			{
				noteMsg = (OTPUserMessage)e.nextElement();
				String recipients = new String(noteMsg.GetRecipients());
				int searchStart = recipients.indexOf(searchStr);
				if (searchStart >= 0)
				{// Found username as a recipient
					// lc is the index just past the match; with "(bob)" found at 4 it is 9, which
					// must be the end of the list or a comma.
					int lc = searchStart+searchStr.length();
					// verify that name is exact - no other chars before or after
					if ( (lc >= recipients.length() || recipients.charAt(lc) == ',')
						&&
						(searchStart == 0 || recipients.charAt(searchStart-1)== ','))
					{
						msgFound = true;
						nextMessage = noteMsg;
					}
				}
			}
			e.close();
		}
		catch (Exception e)
			{
			Log("Error getting notifications "+e.toString(), 2);
		}
			
		return nextMessage;
	}

	/**
	 * Hides the user instead of deleting the row, takes it out of its group, then removes the
	 * slips where it is the permitted user.
	 */
	public void DeleteUserName( String userName, String serverName)
	{
		OTPUser aUser;
		aUser = GetOTPUser(userName,serverName);
			
		// Throws if the user does not exist, since the lookup result is used without a check.
		aUser.SetVisible(false);	
		if (aUser.InGroup()) 
			{// first remove the user from our group list
				OTPUser oldGroup = GetOTPUser(aUser.GetGroupName(),aUser.GetGroup().GetServerName());
				if (oldGroup!=null)
				{
					oldGroup.RemoveFromGroup(aUser);
					oldGroup.Revised();
					oldGroup.CommitToDB();
				}
			}
		aUser.SetGroupName(null);
		aUser.RemoveListsFromDB();
		aUser.CommitToDB();
		
		// now clean out our permission list
		try
		{
			String selectStatement = "select * from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permUser = ?";
			PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
			statement.setString(1, userName);
			if (statement.execute())
			{
				ResultSet rs = (ResultSet)statement.getResultSet();
				while( rs.next() ) 
					{
						OTPPermissionSlip slip = new OTPPermissionSlip();
						slip.SetContents(rs);
						slip.RemoveFromDB();
					}
				rs.close();
				rs = null;
			}				
			statement.close();
			statement = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		GetServer().NamesChanged();
		Log("Deleted user " + userName, 0);
	}

	/**
	 * Returns 0 when a rename is refused because the target name is visible or the current user is
	 * missing, 1 for a normal edit, 2 for a rename, 3 when the user to edit is missing.
	 */
	public int ChangeUserName( String currname,  String name,  String servername,  String userType,
		 String userGroup,  String userMail,  String userNotes, boolean exportEvents, 
		boolean bBCCMe, String password, boolean bDisplayInfo)
		{
		int nRet = 0;
		// Names differing only in case count as a plain edit, so changing the case alone never
		// creates a new user.
		if (!currname.equalsIgnoreCase(name))
		{	// this is actually a name change AND it's a rename
			OTPUser currentUser = GetOTPUser(currname,servername);
			if (currentUser != null)
			{
				OTPUser newUser = GetOTPUser(name,servername);
				if (newUser == null)
				{
					newUser = CreateOTPUser(name,servername);
				}
				else if (!newUser.IsVisible())
				{
					newUser.SetVisible(true); // must reset this because it was deleted before
					newUser.Revised();
				}
				else
				{
					newUser = null;
				}

				if (newUser != null)
				{
					newUser.SetUserData(name,servername, userType, userMail, userNotes, bBCCMe, bDisplayInfo);
					newUser.SetPassword(password);

					if (!userGroup.equals("None"))
					{// in a group
						OTPUser group = GetOTPUser(userGroup,servername);
						if (group != null)
						{
							newUser.SetGroupName(group.GetName());
							if (!userGroup.equals(currentUser.GetGroupName()))
							{// group has changed!
								group.AddToGroup(newUser);	// add to new group
						
								//	  remove old group if set
								OTPUser oldGroup = GetOTPUser(currentUser.GetGroup());
								if (oldGroup!=null)
								{
									oldGroup.RemoveFromGroup(currentUser);
									oldGroup.Revised();
									oldGroup.CommitToDB();
								}
								group.Revised();
								group.CommitToDB();
							
						
								// Remove any permissions slips which are no longer valid 
								try
								{
									String ownerContent = OTPUtils.EncodeCharactersForSQL(currentUser.GetPathName());
									// Changing group clears every slip naming this path as owner
									// or user, except those where the owner is also the user.
									String deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permOwner = '"+ownerContent+"' and permOwner != permUser";
									Statement statement = m_dbConnection.createStatement();
									statement.execute(deleteStatement);
									deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permUser = '"+ownerContent+"' and permOwner != permUser";
									statement.execute(deleteStatement);			
									
									statement.close();
									statement = null;
								}
								catch(Exception e)
								{
									Log("Exception during user changes: "+e.toString(), 2);
									Log("Unable to remove invalid slips from database, please contact "+OTPServer.GetServer().fAppName+" technical support.",2);
								}						
							}
						}
					}
					newUser.SetExportEvents(exportEvents);
					// The old user is not hidden here; it stays in place next to the new record
					// that takes over its prefs.
					newUser.CopyUserPrefs(currentUser);
					newUser.CopyPubPrefs(currentUser);	
					newUser.CommitToDB();
					nRet = 2;
				}
			}
		}
		else
		{// just a normal edit - no renames
			OTPUser user = GetOTPUser(currname,servername);
			if (user != null)
			{
				user.SetUserData(name,servername, userType, userMail, userNotes, bBCCMe, bDisplayInfo);
				user.SetPassword(password);
				if (!userGroup.equals("None"))
				{
					OTPUser newGroup = GetOTPUser(userGroup,servername);
					if (newGroup != null)
					{
						if (user.InGroup())
						{
							if (!user.GetGroup().SameName(newGroup.GetName()))
							{// group has changed! remove this guy from old group and add to new
								newGroup.AddToGroup(user);	// add to new group
						
								//	  remove old group if set
								OTPUser oldGroup = GetOTPUser(user.GetGroup());
								if (oldGroup!=null)
								{
									oldGroup.RemoveFromGroup(user);
									oldGroup.Revised();
									oldGroup.CommitToDB();
								}
										
								user.SetGroupName(newGroup.GetName());
								newGroup.Revised();
								newGroup.CommitToDB();
						
								// Remove any permissions slips which are no longer valid 
								try
								{
									String ownerContent = OTPUtils.EncodeCharactersForSQL(user.GetPathName());
									String deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permOwner = '"+ownerContent+"' and permOwner != permUser";
									Statement statement = m_dbConnection.createStatement();
									statement.execute(deleteStatement);
									deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permUser = '"+ownerContent+"' and permOwner != permUser";
									statement.execute(deleteStatement);	

									statement.close();
									statement = null;
								}
								catch(Exception e)
								{
									Log("Exception during user changes: "+e.toString(), 2);
									Log("Unable to remove invalid slips from database, please contact "+OTPServer.GetServer().fAppName+" technical support.",2);
								}								
							}
						}
						else
						{// new membership
							newGroup.AddToGroup(user);
							user.SetGroupName(newGroup.GetName());
							newGroup.Revised();
							newGroup.CommitToDB();

							// Remove any permissions slips which are no longer valid 
							try
							{
								String ownerContent = OTPUtils.EncodeCharactersForSQL(user.GetPathName());
								String deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permOwner = '"+ownerContent+"' and permOwner != permUser";
								Statement statement = m_dbConnection.createStatement();
								statement.execute(deleteStatement);
								deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permUser = '"+ownerContent+"' and permOwner != permUser";
								statement.execute(deleteStatement);	

								statement.close();
								statement = null;
							}
							catch(Exception e)
							{
								Log("Exception during user changes: "+e.toString(), 2);
								Log("Unable to remove invalid slips from database, please contact "+OTPServer.GetServer().fAppName+" technical support.",2);
							}
						}
					}						
				}
				else
				{// No group
					if (user.InGroup())
					{// otherwise this is a no op
						OTPUser oldGroup = GetOTPUser(user.GetGroupName(),user.GetGroup().GetServerName());
						if (oldGroup!=null)
						{
							oldGroup.RemoveFromGroup(user);
							oldGroup.Revised();
							oldGroup.CommitToDB();
						}
						user.SetGroupName(null);
					}
				}
				
				user.SetExportEvents(exportEvents);
				user.Revised();
				user.CommitToDB();
				GetServer().NamesChanged();
				if (nRet == 0)
					{
						OTPUtils.Log("User "+currname+" updated", 0);
						nRet = 1;
					}
			}
			else
			{
				nRet = 3;
			}
		}
		return nRet;
	}

	/**
	 * Adds a user or brings back a hidden one; returns 0 and changes nothing when a visible user
	 * already has the name.
	 */
	public int SetNameData( String name,  String servername,  String userType,  String userGroup, 
		 String userMail,  String userNotes, boolean bBCCMe, String password, boolean bDisplayInfo)
	{
		int nRet = 1; // success
		OTPUser user = GetOTPUser(name,servername);
		if (user == null)
		{
			user = CreateOTPUser(name,servername);
		}
		else if (!user.IsVisible())
		{// this user was previously deleted - bring him back to life
			user.SetVisible(true);
			user.Revised();
		}
		else
		{// Error this name already exists 
			nRet = 0;
		}
			
		if (nRet == 1)
		{
			user.SetUserData(name,servername,userType,userMail,userNotes, bBCCMe, bDisplayInfo);
			user.SetPassword(password);
				
			// The literal "None" means no group; a group name that is not found leaves the user
			// with no group change.
			if (!userGroup.equals("None"))
			{// join the requested group if it exists
				OTPUser group = GetOTPUser(userGroup,servername);
				if (group != null) 
				{
					group.AddToGroup(user);
					user.SetGroupName(group.GetName());
					group.Revised();
					group.CommitToDB();
				}
			}
			else
			{
				user.SetGroupName(null);
			}
			user.CommitToDB();
			GetServer().NamesChanged();
		}
		return nRet;
	}

	/**
	 * Pushing prefs from a group copies them to each member; pushing from the everyone user copies
	 * them to every user.
	 */
	public boolean ChangeUserPrefs( OTPUser changedUser )
	{
		Log("Web client preferences changed for " + changedUser.GetUserName(), 0);
		// change user prefs for all AND everyone
		if (changedUser.IsGroup())
			{
				Enumeration ge = changedUser.GetGroupList().elements();
				while (ge.hasMoreElements())
				{
					OTPUser groupUser = (OTPUser)ge.nextElement();
					groupUser.CopyUserPrefs(changedUser);
					Vector<String> nameslist = groupUser.GetUserPrefs().GetNamesInView();
					nameslist.removeAllElements();
					nameslist.addAll(changedUser.GetUserPrefs().GetNamesInView());
					// A member must always see someone, so an empty view list falls back to the
					// member's own name.
					if (nameslist.size() == 0)
						nameslist.add(groupUser.GetUserName());
					
					groupUser.Revised();
					groupUser.CommitToDB();
				}
			}

		if (changedUser.GetName().SameName(m_EveryOneUser))
			{
				try
				{
					OTPUserIterator ue = GetOTPAllUserIterator(false, true);
					while (ue.hasMoreElements())
							{
								OTPUser user = (OTPUser)ue.nextElement();
								if (user!=null)
								{
									user.CopyUserPrefs(changedUser);
									Vector<String> nameslist = user.GetUserPrefs().GetNamesInView();			
									nameslist.removeAllElements();
									nameslist.addAll(changedUser.GetUserPrefs().GetNamesInView());
									// Every user keeps its own name in view, even if the everyone
									// list leaves it out.
									if (!nameslist.contains(user.GetUserName()))
										nameslist.add(user.GetUserName());
							
									user.Revised();
									user.CommitToDB();
								}
							}
					ue.close();
					// Returns true even when the iteration fails; the error is only logged.
					return true;
				}
				catch (Exception e)
				{
					Log("Error changing user prefs "+e.toString(), 2);
				}
			}
		else
		{
			changedUser.Revised();
			changedUser.CommitToDB();				
		}
		return true;
	}

	/**
	 * Hides the group and clears its member list, but leaves the members' own group names as they
	 * are.
	 */
	public void DeleteGroupName( String userName, String serverName)
	{
		OTPUser aUser;
		aUser = GetOTPUser(userName,serverName);
					
		aUser.SetVisible(false);
		aUser.CommitToDB();
		aUser.RemoveListsFromDB();
		// clear the group's member list
		aUser.ClearGroup();
		GetServer().NamesChanged();
		Log("Group: " + userName + " deleted", 0);
	}

	/**
	 * Same return codes as ChangeUserName; a rename works only when the new name is fully unused,
	 * not for a hidden one.
	 */
	public int ChangeGroupName( String currname,  String name,  String servername,  String userNotes)
		{
		int nRet = 0;
		if (!currname.equals(name))
		{	// this is actually a name change AND it's a rename
			OTPUser currentUser = GetOTPUser(currname,servername);
			if (currentUser != null)
			{
				OTPUser newUser = GetOTPUser(name,servername);
				if (newUser == null)
				{// this is the only valid case we handle here
					newUser = CreateOTPUser(name,servername);
					newUser.SetUserData(name,servername,"Group", "", userNotes, false, false);

					// carry over the group's members
					newUser.SetGroupList(currentUser.GetGroupList());
					newUser.CommitToDB();
					nRet = 2;
				}
			}
		}
		else
		{// just a normal edit - no renames
			OTPUser user = GetOTPUser(currname,servername);
			if (user != null)
			{
				user.SetUserData(name,servername,"Group", "", userNotes, false, false);
				user.Revised();
				user.CommitToDB();
				GetServer().NamesChanged();
				nRet = 1;
				OTPUtils.Log("Group "+currname+" updated", 0);
			}
			else
			{
				nRet = 3;
			}
		}
		return nRet;
	}

	/**
	 * Returns false when a visible user or group already has the name; a hidden one is brought
	 * back.
	 */
	public boolean SetGroupData( String name,  String servername,  String userNotes)
	{
		boolean bAdded = true;
		OTPUser user = GetOTPUser(name,servername);
		if (user == null)
		{
			user = CreateOTPUser(name,servername);
		}
		else if (!user.IsVisible())
		{// this user was previously deleted - bring him back to life
			user.SetVisible(true);
			user.Revised();
		}
		else
			bAdded = false;		// name must remain unique

		if (bAdded)
		{ 
			user.SetUserData(name,servername,"Group", "", userNotes, false, false);
			
			// Initialize names in view lists
			user.GetUserPrefs().SetNamesInView(new Vector<>());
			user.GetUserPrefs().SetNamesInContactView(new Vector<>());
						
			user.CommitToDB();
			GetServer().NamesChanged();
		}
		return bAdded;
	}
}
