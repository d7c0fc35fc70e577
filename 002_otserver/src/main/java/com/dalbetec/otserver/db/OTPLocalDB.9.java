/*
 * Carries out user, group, alarm and notification changes against the database through one static
 * JDBC connection. Methods either run SQL on that connection or load and save record objects
 * through their ReadFromDB, CommitToDB and RemoveFromDB calls. Afterwards they call the server's
 * NamesChanged, EventsChanged or ContactsChanged so it picks up the changes. A rename takes two
 * steps: ChangeUserName or ChangeGroupName creates a record under the new name, and
 * ApplyNameChange rewrites the old name in events, contacts, users and permission slips, then
 * removes the old record unless the names differ only in case. Most failures are caught and
 * logged, so callers see them only through return codes or null results.
 */
package com.dalbetec.otserver.db;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPContactIterator;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPEventIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPPermissionSlipIterator;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.objects.OTPUserMessageIterator;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

public class OTPLocalDB extends OTPDBAccess
{

	/**
	 * ChangeUserPrefs compares a changed user's name against this to decide whether the change is
	 * copied to every user.
	 */
	private OTPName m_EveryOneUser = null;
	/**
	 * Static, so all instances share it; GetAlarmDue, DeleteUserName and ChangeUserName run their
	 * SQL through it, so it must be open before they are called.
	 */
	public static Connection m_dbConnection = null;

	// check for an alarm due to be acted on in the given time frame
	@Override
	public OTPAlarm GetAlarmDue(DateRange dtRange, String username) {
		// Holds the earliest qualifying alarm seen so far. It stays null if no row matches, the
		// query fails, or no listed alarm loads from the database.
		OTPAlarm		alarmDue = null;
		try {
			// the query returns all alarms for username that are due in the range
			// or overdue; the earliest one is picked here

			String rngStart = Long.toString(dtRange.GetStartDate().getTime());
			String rngEnd = Long.toString(dtRange.GetEndDate().getTime());
			// alarm with this user in addr list
			String selectStatement = "select id from " + OTPAlarm.GetOTPAlarmTableName()
					 + " a inner join alarmemailinfo eai on a.id = eai.alarmid"
					 + " where ((a.nextAlarmTime between "
							+ rngStart + " and " + rngEnd + ")"
					 + " or (a.nextAlarmTime < " + rngStart + "))"
					 + " and (a.alarmFor = ?)"
					 + " and a.displayAlarm = 1"
					 + " and a.reconciled <> "
							+ 1
					 + " and (eai.addressee = ?"
							+ " and eai.type = "
							+ 1
							+ ")";

			PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
			// The same username fills both placeholders, alarmFor and addressee.
			statement.setString(1, username);
			statement.setString(2, username);
			if (statement.execute()) {
				ResultSet		rs = statement.getResultSet();
				while (rs.next()) {
					// Each row carries only an id. ReadFromDB loads the full alarm, and ids that
					// no longer load (InDB false) are skipped.
					OTPAlarm alarm = new OTPAlarm();
					alarm.SetUniqueID(OTPSQLMgr.getString(rs, 1));
					alarm.ReadFromDB();
					if (alarm.InDB()) {
						// Keeps the smallest nextAlarmTime. A later row replaces the current pick
						// only when it is strictly earlier, so on a tie the first row read wins.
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
		catch (Exception e) {
			// A failure anywhere, including part way through the rows, is logged at level 2, and
			// the earliest alarm found before it is returned.
			Log("Exception in GetAlarmDue" + e, 2);
		}
		return alarmDue;
	}

	@Override
	public OTPUserMessage GetNextNotification(String username) {
		// Returns the first message whose recipient list has "(username)" as a whole
		// comma-separated entry, or null if there is none.
		OTPUserMessage	nextMessage = null;
		boolean			msgFound = false;

		// The parenthesised form marks a recipient who has not yet been handled; the bracketed
		// form written below marks one who has.
		String searchStr = new String("(" + username + ")");
		try {
			OTPUserMessageIterator e = GetOTPUserMessageIterator(searchStr);
			// Stops at the first match, or early if the server reports Done.
			while (e.hasMoreElements() && !msgFound && !GetServer().Done()) {
				OTPUserMessage		noteMsg = (OTPUserMessage)e.nextElement();

				String recipients = new String(noteMsg.GetRecipients());
				// Only the first occurrence of the token in the list is examined.
				int searchStart = recipients.indexOf(searchStr);
				if (searchStart >= 0) {
					int lc = searchStart + searchStr.length();

					// The token must be bounded by commas or by the ends of the string. For bob in
					// "(al),(bob)", searchStart is 5 and lc is 10, which equals the length, and
					// the character at 4 is ',' so it matches. In "(al)(bob)" the character before
					// the token is ')' so it does not.
					if ((lc >= recipients.length() || recipients.charAt(lc) == ',')
								&& (searchStart == 0 || recipients.charAt(searchStart - 1) == ','))
					{
						msgFound = true;

						// mark this recipient as handled: "(name)" becomes "[name]"
						recipients = OTPUtils.ReplaceToken(recipients, searchStr, new String("[" + username + "]"));
						nextMessage = noteMsg;
					}
				}

				// Only the matched message is rewritten and committed. Because the recipient now
				// reads "[bob]", a later call does not return the same message for bob again.
				if (msgFound) {
					noteMsg.SetRecipients(recipients);
					noteMsg.CommitToDB();
				}
			}
			e.close();
		}
		catch (Exception e) {
			// On an exception the message found so far, possibly null, is still returned.
			Log("Error getting notifications " + e.toString(), 2);
		}

		return nextMessage;
	}

	@Override
	public void DeleteUserName(String userName, String serverName) {

		// The record is kept but marked invisible, which lets SetNameData or ChangeUserName revive
		// the name later.
		OTPUser aUser = GetOTPUser(userName, serverName);
		aUser.SetVisible(false);

		// The user is removed from its group, and the group is saved, before the user's own group
		// name is cleared.
		if (aUser.InGroup()) {
			OTPUser oldGroup = GetOTPUser(aUser.GetGroupName(), aUser.GetGroup().GetServerName());
			if (oldGroup != null) {
				oldGroup.RemoveFromGroup(aUser);
				oldGroup.Revised();
				oldGroup.CommitToDB();
			}
		}
		aUser.SetGroupName(null);

		aUser.RemoveListsFromDB();
		aUser.CommitToDB();

		try {
			// delete all permission slips granted to this user
			String selectStatement = "select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName()
							+ " where permUser = ?";

			PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
			// permUser is compared with the path name after EncodeCharactersForSQL, the same
			// encoding ChangeUserName applies when it deletes slips.
			statement.setString(1, OTPUtils.EncodeCharactersForSQL(aUser.GetPathName()));
			if (statement.execute()) {
				ResultSet		rs = statement.getResultSet();
				while (rs.next()) {
					// Each row is loaded into a slip object and removed through it, rather than
					// with a single delete statement.
					OTPPermissionSlip		slip = new OTPPermissionSlip();
					slip.SetContents(rs);
					slip.RemoveFromDB();
				}
				rs.close();
				rs = null;
			}
			statement.close();
			statement = null;
		}
		catch( Exception e ) {
			// A failure here only prints a stack trace. The user has already been hidden and
			// committed, and NamesChanged still runs.
			e.printStackTrace();
		}

		GetServer().NamesChanged();

		Log("Deleted user " + userName, 0);

	}

	@Override
	public int ChangeUserName(
			String currname, String name, String servername, String userType, String userGroup, String userMail,
			String userNotes, boolean exportEvents, boolean bBCCMe, String password) {

		// Return codes: 0 when the current user is missing on a rename or a visible user already
		// has the new name; 1 when data was updated under the same name; 2 when a record was made
		// under the new name; 3 when the user is missing on the same-name path.
		int nRet = 0;
		// Names that differ only in letter case take the update path, so a case change is an
		// in-place edit of the same record.
		if (!currname.equalsIgnoreCase(name)) {
			OTPUser				currentUser = GetOTPUser(currname, servername);
			if (currentUser != null) {
				// the new name must be unused or belong to a deleted user
				OTPUser newUser = GetOTPUser(name, servername);
				if (newUser == null)
					newUser = CreateOTPUser(name, servername);
				else if (!newUser.IsVisible()) {
					newUser.SetVisible(true);
					newUser.Revised();
				}
				else
					newUser = null;

				if (newUser != null) {
					// The old record is left as it is here; ApplyNameChange is the method that
					// rewrites references to a name and removes the old record.
					newUser.SetUserData(name, servername, userType, userMail, userNotes, bBCCMe);
					newUser.SetPassword(password);

					// "None" means no group. Any other value that names no existing group leaves
					// the group unset on this path.
					if ( !userGroup.equals("None")) {
						OTPUser		group = GetOTPUser(userGroup, servername);
						if (group != null) {
							newUser.SetGroupName(group.GetName());

							// Group membership and slips are touched only when the chosen group
							// differs from the current user's group name.
							if (!userGroup.equals(currentUser.GetGroupName())) {
								group.AddToGroup(newUser);
								// The old record is taken out of its old group while the new
								// record joins the new group.
								OTPUser oldgroup = GetOTPUser(currentUser.GetGroup());
								if ( oldgroup != null) {
									oldgroup.RemoveFromGroup(currentUser);
									oldgroup.Revised();
									oldgroup.CommitToDB();
								}

								group.Revised();
								group.CommitToDB();

								try {
									// delete the permission slips this user grants to or holds from others
									String ownerContent = OTPUtils.EncodeCharactersForSQL(currentUser.GetPathName());
									String deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName()
																	+ " where permOwner = '" + ownerContent
																	+ "' and permOwner != permUser";

									// One Statement runs both deletes, so a failure in the first
									// skips the second. Either failure is only logged, and the
									// rename still goes ahead.
									Statement statement = m_dbConnection.createStatement();
									statement.execute(deleteStatement);

									deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName()
																	+ " where permUser = '" + ownerContent
																	+ "' and permOwner != permUser";
									statement.execute(deleteStatement);

									statement.close();
									statement = null;
								}
								catch(Exception e) {
									Log( "Exception during user changes: " + e.toString(), 2);
									Log( "Unable to remove invalid slips from database, please contact "
													+ OTPServer.GetServer().fAppName + " technical support.", 2);
								}
							}
						}
					}

					newUser.SetExportEvents(exportEvents);

					// Both preference sets are copied from the old record, so the new name starts
					// with the same settings.
					newUser.CopyUserPrefs(currentUser);
					newUser.CopyPubPrefs(currentUser);

					newUser.CommitToDB();
					nRet = 2;
				}
			}
		}
		else {
			// they are just changing data
			OTPUser user = GetOTPUser(currname, servername);
			if (user != null) {
				user.SetUserData(name, servername, userType, userMail, userNotes, bBCCMe);
				user.SetPassword(password);

				if ( !userGroup.equals("None")) {
					OTPUser		newgroup = GetOTPUser(userGroup, servername);
					if (newgroup != null) {
						// A user already in a group moves only when SameName reports a different
						// group.
						if ( user.InGroup() ) {
							if (!user.GetGroup().SameName(newgroup.GetName())) {
								newgroup.AddToGroup(user);
								OTPUser oldgroup = GetOTPUser(user.GetGroup());
								if ( oldgroup != null) {
									oldgroup.RemoveFromGroup(user);
									oldgroup.Revised();
									oldgroup.CommitToDB();
								}
								user.SetGroupName(newgroup.GetName());
								newgroup.Revised();
								newgroup.CommitToDB();

								try {
									// delete the permission slips this user grants to or holds from others
									String ownerContent = OTPUtils.EncodeCharactersForSQL(user.GetPathName());
									String deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName()
																	+ " where permOwner = '" + ownerContent
																	+ "' and permOwner != permUser";
									Statement statement = m_dbConnection.createStatement();
									statement.execute(deleteStatement);

									deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName()
																	+ " where permUser = '" + ownerContent
																	+ "' and permOwner != permUser";
									statement.execute(deleteStatement);

									statement.close();
									statement = null;
								}
								catch(Exception e) {
									Log( "Exception during user changes: " + e.toString(), 2);
									Log( "Unable to remove invalid slips from database, please contact "
													+ OTPServer.GetServer().fAppName + " technical support.", 2);
								}
							}
						}
						else {
							// A user not yet in any group joins the new one, and the same slip
							// deletion as for a group change follows.
							newgroup.AddToGroup(user);
							user.SetGroupName(newgroup.GetName());
							newgroup.Revised();
							newgroup.CommitToDB();

							try {
								// delete the permission slips this user grants to or holds from others
								String ownerContent = OTPUtils.EncodeCharactersForSQL(user.GetPathName());
								String deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName()
																+ " where permOwner = '" + ownerContent
																+ "' and permOwner != permUser";
								Statement statement = m_dbConnection.createStatement();
								statement.execute(deleteStatement);

								deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName()
																+ " where permUser = '" + ownerContent
																+ "' and permOwner != permUser";
								statement.execute(deleteStatement);

								statement.close();
								statement = null;
							}
							catch (Exception e) {
								Log("Exception during user changes: " + e.toString(), 2);
								Log("Unable to remove invalid slips from database, please contact "
												+ OTPServer.GetServer().fAppName + " technical support.", 2);
							}
						}
					}
				}
				else if (user.InGroup()) {
					// they want out
					OTPUser oldgroup = GetOTPUser(user.GetGroupName(), user.GetGroup().GetServerName());
					// Leaving a group removes the user from the old group and clears the group
					// name; no slips are deleted in this case.
					if ( oldgroup != null) {
						oldgroup.RemoveFromGroup(user);
						oldgroup.Revised();
						oldgroup.CommitToDB();
					}
					user.SetGroupName(null);
				}

				user.SetExportEvents(exportEvents);
				user.Revised();

				user.CommitToDB();
				GetServer().NamesChanged();
				// nRet is still 0 on this path, so the method logs the update and returns 1.
				if (nRet == 0) {
					OTPUtils.Log("User " + currname + " updated", 0);
					nRet = 1;
				}
			}
			else
				nRet = 3;
		}

		return nRet;
	}

	@Override
	public int SetNameData(
									String name, String servername, String userType, String userGroup, String userMail,
									String userNotes, boolean bBCCMe, String password) {
		// Returns 1 when the name was added or revived, and 0 when a visible user already has it.
		int nRet = 1;
		// the name must be unused or belong to a deleted user
		OTPUser user = GetOTPUser(name, servername);
		if (user == null)
			user = CreateOTPUser(name, servername);
		else if (!user.IsVisible()) {
			user.SetVisible(true);
			user.Revised();
		}
		else
			nRet = 0;

		if (nRet == 1) {
			user.SetUserData(name, servername, userType, userMail, userNotes, bBCCMe);
			user.SetPassword(password);

			if ( !userGroup.equals("None") ) {
				OTPUser		group = GetOTPUser(userGroup, servername);

				// If no group has that name, SetGroupName is not called here.
				if (group != null)
				{
					group.AddToGroup(user);
					user.SetGroupName(group.GetName());
					group.Revised();
					group.CommitToDB();
				}
			} else
				user.SetGroupName(null);

			user.CommitToDB();

			GetServer().NamesChanged();
		}
		return nRet;
	}

	@Override
	public boolean ChangeUserPrefs(OTPUser changedUser)
	{
		Log("Web client preferences changed for " + changedUser.GetUserName(), 0);

		// this is used from the web-site when someone
		// changes their personal prefs. we want to apply
		// their changed prefs to all of their group
		// members
		if (changedUser.IsGroup())
		{
			Enumeration ge;
			OTPUser groupUser;

			ge = changedUser.GetGroupList().elements();
			while (ge.hasMoreElements()) {
				groupUser = (OTPUser)ge.nextElement();

				groupUser.CopyUserPrefs(changedUser);

				Vector<String> nameslist = groupUser.GetUserPrefs().GetNamesInView();
				nameslist.removeAllElements();
				nameslist.addAll(changedUser.GetUserPrefs().GetNamesInView());

				if (nameslist.size() == 0)
					nameslist.add(groupUser.GetUserName());
				groupUser.Revised();
				groupUser.CommitToDB();
			}
		}

		// For the everyone name, every user from GetOTPAllUserIterator(false, true) gets the same
		// copy. Each user's own name is added if it is missing, not only when the list is empty.
		if (changedUser.GetName().SameName(m_EveryOneUser))
		{
			try {
				OTPUserIterator ue = GetOTPAllUserIterator(false, true);
				OTPUser user;
				while (ue.hasMoreElements()) {
					user = (OTPUser)ue.nextElement();
					if (user != null) {
						user.CopyUserPrefs(changedUser);
						Vector<String> nameslist = user.GetUserPrefs().GetNamesInView();
						nameslist.removeAllElements();
						nameslist.addAll(changedUser.GetUserPrefs().GetNamesInView());

						if (!nameslist.contains(user.GetUserName()))
							nameslist.add(user.GetUserName());

						user.Revised();
						user.CommitToDB();
					}
				}
				ue.close();
				return true;
			}
			catch (Exception e) {
				// The error is logged and the method still returns true below; every path here
				// returns true.
				Log("Error changing user prefs " + e.toString(), 2);
			}
		}
		else {
			changedUser.Revised();
			changedUser.CommitToDB();
			return true;
		}
		return true;
	}

	@Override
	public void DeleteGroupName(String userName, String serverName)
	{

		// The group is hidden and committed first, then its lists are removed and its membership
		// cleared.
		OTPUser aUser = GetOTPUser(userName, serverName);
		aUser.SetVisible(false);
		aUser.CommitToDB();

		aUser.RemoveListsFromDB();

		aUser.ClearGroup();

		GetServer().NamesChanged();

		Log("Group: " + userName + " deleted", 0);

	}

	// begins a group name change: the new group is made as a copy of the old one
	@Override
	public int ChangeGroupName(String currname, String name, String servername,	String userNotes)
	{
		// Return codes match ChangeUserName, but the name test is case-sensitive. A new name that
		// any record already holds, even a hidden one, gives 0, and the rename path does not call
		// NamesChanged.
		int nRet = 0;
		if (!currname.equals(name))
		{
			OTPUser currentUser = GetOTPUser(currname, servername);
			if (currentUser != null)
			{
				// the new name must not be in use
				OTPUser newUser = GetOTPUser(name, servername);
				if (newUser == null)
				{
					newUser = CreateOTPUser(name, servername);

					newUser.SetUserData(name, servername, "Group", "", userNotes, false);
					// The new group gets the old group's member list; the old group record is left
					// in place.
					newUser.SetGroupList(currentUser.GetGroupList());
					newUser.CommitToDB();
					nRet = 2;
				}
			}
		}
		else
		{
			OTPUser user = GetOTPUser(currname, servername);
			if (user != null)
			{
				user.SetUserData(name, servername, "Group", "", userNotes, false);

				user.Revised();

				user.CommitToDB();
				GetServer().NamesChanged();

				nRet = 1;
				OTPUtils.Log("Group " + currname + " updated", 0);
			}
			else
				nRet = 3;
		}

		return nRet;
	}

	// adds a group record, or revives a deleted one, with empty name views
	@Override
	public boolean SetGroupData(
			String name, String servername,	String userNotes)
	{
		// Returns true when the group was added or a hidden record was revived, and false when a
		// visible record has the name.
		boolean bAdded = true;
		OTPUser user = GetOTPUser(name, servername);
		if (user == null)
			user = CreateOTPUser(name, servername);
		else if (!user.IsVisible())
		{
			user.SetVisible(true);
			user.Revised();
		}
		else
			bAdded = false;

		if (bAdded)
		{
			user.SetUserData(name, servername, "Group", "", userNotes, false);

			// Empty view lists ensure a revived group does not keep its earlier views.
			user.GetUserPrefs().SetNamesInView(new Vector<String>());
			user.GetUserPrefs().SetNamesInContactView(new Vector<String>());

			user.CommitToDB();
			GetServer().NamesChanged();
		}
		return bAdded;
	}

	@Override
	public void ApplyNameChange(OTPUser oldName, OTPUser newName)
	{
		// SetBusy marks the server busy for the whole run, and ClearBusy ends it. Each of the four
		// passes has its own try, so a failure in one is logged and the others still run; bErrors
		// then picks the busy page shown at the end.
		SetBusy(4);
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/namechangeprocess.html");
		Log("Changing " + (oldName.IsGroup() ? "group" : "user") + " name from "
																+ oldName.GetUserName() + " to " + newName.GetUserName(), 0);
		boolean bErrors = false;

		try
		{
			// replace oldName with newName in all events, contacts, users and permission slips
			OTPEventIterator ee = new OTPEventIterator(this, oldName, false);
			OTPEvent event;
			while (ee.hasMoreElements())
			{
				event = (OTPEvent)ee.nextElement();

				if (event != null && event.UserNameChanged(oldName, newName))
					event.CommitToDB();
			}
			ee.close();
		}
		catch (Exception ex)
		{
			OTPUtils.Log("Error while changing " + (oldName.IsGroup() ? "group" : "user")
															+ " name in events: " + ex, 2);
			bErrors = true;
		}

		Vector<String> owners = new Vector<String>();
		// Contacts are selected by the old name's path as owner.
		owners.add(oldName.GetPathName());

		try
		{
			OTPContactIterator ce = new OTPContactIterator(this, owners, 0, false);
			OTPContact contact;
			while (ce.hasMoreElements())
			{
				contact = (OTPContact)ce.nextElement();
				if (contact != null && contact.UserNameChanged( oldName, newName))
					contact.CommitToDB();
			}
			ce.close();
		}
		catch (Exception ex)
		{
			OTPUtils.Log("Error while changing " + (oldName.IsGroup() ? "group" : "user")
															+ " name in contacts: " + ex, 2);
			bErrors = true;
		}

		try
		{
			OTPUserIterator ue = GetOTPAllUserIterator(false, true);
			OTPUser user;
			while (ue.hasMoreElements())
			{
				user = (OTPUser)ue.nextElement();
				if (user != null && user.UserNameChanged(oldName, newName))
					user.CommitToDB();
			}
			ue.close();
		}
		catch (Exception ex)
		{
			OTPUtils.Log("Error while changing " + (oldName.IsGroup() ? "group" : "user")
												+ " name in users: " + ex, 2);
			bErrors = true;
		}

		try
		{
			OTPPermissionSlipIterator es = GetOTPPermissionSlipIterator();
			OTPPermissionSlip slip;
			while (es.hasMoreElements())
			{
				slip = (OTPPermissionSlip)es.nextElement();
				// Slips are compared by name objects rather than by user records.
				if (slip != null && slip.UserNameChanged(oldName.GetName(), newName.GetName()))
					slip.CommitToDB();
			}
			es.close();
		}
		catch (Exception ex)
		{
			OTPUtils.Log("Error while changing " + (oldName.IsGroup() ? "group" : "user")
																+ " name in permissions: " + ex, 2);
			bErrors = true;
		}

		// The old record is removed only when the names differ beyond letter case; renaming bob to
		// Bob keeps it.
		if (!oldName.GetUserName().equalsIgnoreCase(newName.GetUserName()))
			oldName.RemoveFromDB();
		GetServer().NamesChanged();
		if (bErrors)
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/namechangenotcomplete.html");
		else
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/namechangecomplete.html");
		ClearBusy();
	}

	@Override
	public void ApplyTimeZoneChange(OTPUser name, String newZone) {
		// Runs like ApplyNameChange, with separate passes over events and contacts under busy code
		// 6.
		SetBusy(6);
		GetServer().Log("Changing " + name.GetUserName() + " to " + newZone + " time zone.", 0);
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/timezonechangeprocess.html");
		boolean bErrors = false;

		try {
			// apply the new time zone to all of this user's events and contacts
			OTPEventIterator	ee = new OTPEventIterator(this, name, true);
			OTPEvent				event;
			while ( ee.hasMoreElements() ) {
				event = (OTPEvent)ee.nextElement();

				// Each changed item is marked modified and its revision raised by one before the
				// commit, so revision 3 becomes 4.
				if ( event != null && event.UserTimeZoneChanged(name, newZone) ) {
					event.Modified();
					event.SetRevision(event.GetRevision() + 1);
					event.CommitToDB();
				}
			}
			ee.close();
		}
		catch (Exception ex) {
			OTPUtils.Log("Error while changing user time zone in events: " + ex, 2);
			bErrors = true;
		}

		Vector<String> owners = new Vector<String>();
		owners.add(name.GetPathName());
		try {
			OTPContactIterator	ce = new OTPContactIterator(this, owners, 0, false);
			OTPContact				contact;
			while ( ce.hasMoreElements() ) {
				contact = (OTPContact)ce.nextElement();
				if ( contact != null && contact.UserTimeZoneChanged(name, newZone) ) {
					contact.Modified();
					contact.SetRevision(contact.GetRevision() + 1);
					contact.CommitToDB();
				}
			}
			ce.close();
		}
		catch (Exception ex) {
			OTPUtils.Log("Error while changing user time zone in contacts: " + ex, 2);
			bErrors = true;
		}

		// Both change notices are sent even if a pass failed.
		GetServer().EventsChanged();
		GetServer().ContactsChanged();
		if (bErrors)
		 OTPUtils.UpdateBusyReply("WWW/Dalbetec/timezonechangenotcomplete.html");
		else
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/timezonechangecomplete.html");
		ClearBusy();
	}
}
