package com.dalbetec.otserver.db;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.iterators.OTPContactIterator;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.iterators.OTPPermissionSlipIterator;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

public class OTPLocalDB {
	private OTPName				m_EveryOneUser	= null;
	public static Connection	m_dbConnection	= null;

	/**
	 * Renames a user or group everywhere it is referenced. Each of the four passes has its own try
	 * block, so a failure in one is logged and recorded in bErrors while the others still run.
	 */
	public void ApplyNameChange(OTPUser oldName, OTPUser newName) {
		SetBusy(4);
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/namechangeprocess.html");
		Log("Changing " + (oldName.IsGroup() ? "group" : "user") + " name from " + oldName.GetUserName() + " to " +
				newName.GetUserName(), 0);
		boolean bErrors = false;
		// Go through events and change the name to match.

		try {
			OTPEventIterator ee = new OTPEventIterator(this, oldName, false);

			while (ee.hasMoreElements()) {
				OTPEvent event = (OTPEvent) ee.nextElement();

				if (event != null && event.UserNameChanged(oldName, newName)) {
					event.CommitToDB();
				}
			}

			ee.close();
		} catch (Exception ex) {
			OTPUtils.Log("Error while changing " + (oldName.IsGroup() ? "group" : "user") + " name in events: " + ex,
					2);
			bErrors = true;
		}

		// Go through contacts and change owning pathName to match.

		Vector<String> owners = new Vector<String>();
		owners.add(oldName.GetPathName());

		try {
			OTPContactIterator ce = new OTPContactIterator(this, owners, 0, false);

			while (ce.hasMoreElements()) {
				OTPContact contact = (OTPContact) ce.nextElement();

				if (contact != null && contact.UserNameChanged(oldName, newName)) {
					contact.CommitToDB();
				}
			}

			ce.close();
		} catch (Exception ex) {
			OTPUtils.Log("Error while changing " + (oldName.IsGroup() ? "group" : "user") + " name in contacts: " + ex,
					2);
			bErrors = true;
		}

		// Go through users and change view names to match.

		try {
			OTPUserIterator ue = GetOTPAllUserIterator(false, true);

			while (ue.hasMoreElements()) {
				OTPUser user = (OTPUser) ue.nextElement();

				if (user != null && user.UserNameChanged(oldName, newName)) {
					user.CommitToDB();
				}
			}

			ue.close();
		} catch (Exception ex) {
			OTPUtils.Log("Error while changing " + (oldName.IsGroup() ? "group" : "user") + " name in users: " + ex,
					2);
			bErrors = true;
		}

		// Go through permission slips and change users and owners to match.

		try {
			OTPPermissionSlipIterator es = GetOTPPermissionSlipIterator();

			while (es.hasMoreElements()) {
				OTPPermissionSlip slip = (OTPPermissionSlip) es.nextElement();

				// Slips are matched by GetName() rather than by the user objects the other passes
				// use.
				if (slip != null && slip.UserNameChanged(oldName.GetName(), newName.GetName())) {
					slip.CommitToDB();
				}
			}

			es.close();
		} catch (Exception ex) {
			OTPUtils.Log("Error while changing " + (oldName.IsGroup() ? "group" : "user") + " name in permissions: " + ex,
					2);
			bErrors = true;
		}

		// The old record is removed only when the user name really changes; a change of case alone
		// keeps it, since the comparison ignores case.
		if (oldName.GetUserName().equalsIgnoreCase(newName.GetUserName()) == false) // only remove if its a new name
		{
			// Removal happens after all four passes so that events, contacts, users and slips have
			// already been repointed to the new name, even if one of the passes failed and set
			// bErrors.
			oldName.RemoveFromDB(); // remove the old user (references were changed above)
		}

		GetServer().NamesChanged();

		if (bErrors) {
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/namechangenotcomplete.html");
		} else {
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/namechangecomplete.html");
		}

		ClearBusy();
	}

	/**
	 * Rewrites the time zone on the user's events and contacts. Each changed item is marked
	 * modified and its revision is raised by one before it is stored, e.g. revision 3 becomes 4.
	 */
	public void ApplyTimeZoneChange(OTPUser name, String newZone) {
		SetBusy(6);
		GetServer().Log(
				"Changing " + name.GetUserName() + " to " + newZone + " time zone.", 0);
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/timezonechangeprocess.html");
		boolean bErrors = false;
		try {
			OTPEventIterator ee = new OTPEventIterator(this, name, true);

			while (ee.hasMoreElements()) {
				OTPEvent event = (OTPEvent) ee.nextElement();

				if (event != null && event.UserTimeZoneChanged(name, newZone)) {
					event.Modified();
					event.SetRevision(event.GetRevision()+1);
					event.CommitToDB();
				}
			}

			ee.close();
		} catch (Exception ex) {
			OTPUtils.Log("Error while changing user time zone in events: " + ex, 2);
			bErrors = true;
		}

		Vector<String> owners = new Vector<String>();
		owners.add(name.GetPathName());

		try {
			OTPContactIterator ce = new OTPContactIterator(this, owners, 0, false);

			while (ce.hasMoreElements()) {
				OTPContact contact = (OTPContact) ce.nextElement();

				if (contact != null && contact.UserTimeZoneChanged(name, newZone)) {
					contact.Modified();
					contact.SetRevision(contact.GetRevision()+1);
					contact.CommitToDB();
				}
			}

			ce.close();
		} catch (Exception ex) {
			OTPUtils.Log("Error while changing user time zone in contacts: " + ex, 2);
			bErrors = true;
		}

		GetServer().EventsChanged();
		GetServer().ContactsChanged();
		if (bErrors) {
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/timezonechangenotcomplete.html");
		} else {
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/timezonechangecomplete.html");
		}
		ClearBusy();
	}

	/**
	 * Applies the sharing in sharinginfo to the slip stored for the same owner and user. It then
	 * deletes slips the change makes invalid and strips names from views that are no longer
	 * permitted. There are four cases: the owner is Everyone, the user is Everyone, both are, or
	 * neither is.
	 */
	public void SetPermissionSlip(OTPPermissionSlip sharinginfo) {
		// We want to make sure we got a valid object to work with.

		OTPPermissionSlip existingSlip = GetPermissionSlip(sharinginfo.m_Owner, sharinginfo.m_User);

		Log("Set sharing for " + sharinginfo.toString(), 0);
		existingSlip.SetPermissions(sharinginfo.GetPermissions()); // set to our new permissions

		// Now we deal with users who have needed permissions removed from their view lists

		boolean bOwnerEveryone = sharinginfo.m_Owner.SameName(m_EveryOneUser);
		boolean bAccessEveryone = sharinginfo.m_User.SameName(m_EveryOneUser);

		// When both owner and user are Everyone, every slip in the table is deleted and the other
		// names are cleared from all users' views.
		if (bAccessEveryone && bOwnerEveryone) {
			try {
				// First, we clear out all slips.

				String deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName();

				Statement statement = m_dbConnection.createStatement();

				statement.execute(deleteStatement);
				statement.close();
				statement = null;

				if (sharinginfo.CanViewSchedule() == false || sharinginfo.CanViewContacts() == false) {
					OTPUserIterator allusers = GetOTPUserIterator(false, false);

					// These loops stop early once the server reports Done(), which leaves the rest
					// of the users unchanged.
					while (allusers.hasMoreElements() && !GetServer().Done()) {
						OTPUser user = (OTPUser) allusers.nextElement();
						if (sharinginfo.CanViewSchedule() == false) {
							user.RemoveOtherNamesInView();
							user.CommitToDB();
						}
						if (sharinginfo.CanViewContacts() == false) {
							user.RemoveOtherNamesInContactView();
							user.CommitToDB();
						}
					}

					allusers.close();
				}
			} catch (Exception e) {
				Log("Exception during permission changes: " + e.toString(), 2);
				Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName +
						" technical support.", 2);
			}
		} else if (bAccessEveryone) {
			try {
				// Every name is passed through EncodeCharactersForSQL before it is placed inside
				// quotes in a statement.
				String ownerContent = OTPUtils.EncodeCharactersForSQL(sharinginfo.m_Owner.toString());

				// First, we clear out all slips for this owner.

				String deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
						" where permOwner = '" + ownerContent + "'";

				Statement statement = m_dbConnection.createStatement();

				statement.execute(deleteStatement);

				// Check to see if the owner is a group

				OTPUser owner = GetOTPUser(sharinginfo.m_Owner.GetUserName(), sharinginfo.m_Owner.GetServerName());

				// For a group owner, slips owned by each member are deleted as well, and each
				// member's name is removed from all other users' views.
				if (owner.IsGroup()) {
					Enumeration ge = owner.GetGroupList().elements();
					while (ge.hasMoreElements()) {
						OTPUser owner2 = (OTPUser) ge.nextElement();
						ownerContent = OTPUtils.EncodeCharactersForSQL(owner2.GetPathName());
						deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
								" where permOwner = '" + ownerContent + "'";
						statement.execute(deleteStatement);
					}

					if (sharinginfo.CanViewSchedule() == false || sharinginfo.CanViewContacts() == false) {
						OTPUserIterator allusers = GetOTPUserIterator(false, false);

						while (allusers.hasMoreElements() && !GetServer().Done()) {
							OTPUser user = (OTPUser) allusers.nextElement();
							// Remove each group member from each user's view and contact view
							Enumeration ge1 = owner.GetGroupList().elements();
							while (ge1.hasMoreElements()) {
								OTPUser owner2 = (OTPUser) ge1.nextElement();
								if (!owner2.SameUser(user)) {
									if (sharinginfo.CanViewSchedule() == false) {
										user.GetUserPrefs().RemoveNameFromView(owner2.GetUserName());
									}
									if (sharinginfo.CanViewContacts() == false) {
										user.GetUserPrefs().RemoveNameFromContactView(owner2.GetUserName());
									}
								}
							}
							// One commit per user covers both the schedule and contact view
							// changes made for all group members.
							user.CommitToDB(); // save whichever type of changes were made to the views
						}

						allusers.close();
					}
				} else {
					// If the owner is part of a group, give the owner slips matching the group's

					if (owner.InGroup()) {
						// A member owner receives one new slip for each slip the group owns,
						// carrying the new permissions instead of the group's.
						OTPUser group = GetOTPUser(owner.GetGroupName(), sharinginfo.m_Owner.GetServerName());

						if (group != null) {
							OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this, group.GetName());

							while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done()) {
								OTPPermissionSlip userSlip = (OTPPermissionSlip) userPerms.nextElement();
								OTPPermissionSlip newSlip = new OTPPermissionSlip(owner.GetName(), userSlip.GetSlipUser());
								newSlip.SetPermissions(sharinginfo.GetPermissions());
								newSlip.CommitToDB();
							}
							userPerms.close();
						}
					}

					if (sharinginfo.CanViewSchedule() == false || sharinginfo.CanViewContacts() == false) {
						// Remove the owner's name from every other user's views.

						OTPUserIterator allusers = GetOTPUserIterator(false, false);

						while (allusers.hasMoreElements() && !GetServer().Done()) {
							OTPUser user = (OTPUser) allusers.nextElement();
							// The owner's own views are left unchanged.
							if (!owner.SameUser(user)) {
								if (sharinginfo.CanViewSchedule() == false) {
									user.GetUserPrefs().RemoveNameFromView(owner.GetUserName());
									user.CommitToDB();
								}
								if (sharinginfo.CanViewContacts() == false) {
									user.GetUserPrefs().RemoveNameFromContactView(owner.GetUserName());
									user.CommitToDB();
								}
							}
						}

						allusers.close();
					}
				}

				statement.close();
				statement = null;
			} catch (Exception e) {
				Log("Exception during permission changes: " + e.toString(), 2);
				Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName +
						" technical support.", 2);
			}
		} else if (bOwnerEveryone) {
			try {
				String userContent = OTPUtils.EncodeCharactersForSQL(sharinginfo.m_User.toString());
				// First, we clear out all slips for this user.

				String deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
						" where permUser = '" + userContent + "'";

				Statement statement = m_dbConnection.createStatement();

				statement.execute(deleteStatement);

				// Check to see if the user is a group

				OTPUser user = GetOTPUser(sharinginfo.m_User.GetUserName(), sharinginfo.m_User.GetServerName());

				// For a group user, each member's slips are deleted and the member's views are
				// cleared, then the group's own views are cleared too.
				if (user.IsGroup()) {
					// Remove slips and view names for everyone in the group.

					Enumeration ge = user.GetGroupList().elements();
					while (ge.hasMoreElements()) {
						OTPUser user2 = (OTPUser) ge.nextElement();
						userContent = OTPUtils.EncodeCharactersForSQL(user2.GetPathName());
						deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
								" where permUser = '" + userContent + "'";
						statement.execute(deleteStatement);
						if (sharinginfo.CanViewSchedule() == false) {
							user2.RemoveOtherNamesInView();
							user2.CommitToDB();
						}
						if (sharinginfo.CanViewContacts() == false) {
							user2.RemoveOtherNamesInContactView();
							user2.CommitToDB();
						}
					}
					// Remove view names for the group itself
					if (sharinginfo.CanViewSchedule() == false) {
						user.RemoveOtherNamesInView();
						user.CommitToDB();
					}
					if (sharinginfo.CanViewContacts() == false) {
						user.RemoveOtherNamesInContactView();
						user.CommitToDB();
					}
				} else {
					// Remove view and contact view if we're not allowed to view this user.
					if (sharinginfo.CanViewSchedule() == false) {
						user.RemoveOtherNamesInView();
						user.CommitToDB();
					}
					if (sharinginfo.CanViewContacts() == false) {
						user.RemoveOtherNamesInContactView();
						user.CommitToDB();
					}

					if (user.InGroup()) {
						OTPUser group = GetOTPUser(user.GetGroupName(), sharinginfo.m_User.GetServerName());

						if (group != null) {
							// Give this user slips matching the group's

							OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this, group.GetName());

							while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done()) {
								OTPPermissionSlip userSlip = (OTPPermissionSlip) userPerms.nextElement();
								OTPPermissionSlip newSlip = new OTPPermissionSlip(userSlip.GetSlipOwner(), user.GetName());
								newSlip.SetPermissions(sharinginfo.GetPermissions());
								newSlip.CommitToDB();
							}

							userPerms.close();
						}
					}
				}

				statement.close();
				statement = null;
				// Slips owned by Everyone on the owner's server are copied to this user with the
				// new permissions.
				OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this, new OTPName("Everyone",
						sharinginfo.m_Owner.GetServerName()));

				while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done()) {
					OTPPermissionSlip userSlip = (OTPPermissionSlip) userPerms.nextElement();
					OTPPermissionSlip newSlip = new OTPPermissionSlip(userSlip.GetSlipOwner(), user.GetName());

					newSlip.SetPermissions(sharinginfo.GetPermissions());
					newSlip.CommitToDB();
				}

				userPerms.close();
			} catch (Exception e) {
				Log("Exception during permission changes: " + e.toString(), 2);
				Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName +
						" technical support.", 2);
			}
		} else {
			// this might be a change to sharing of a single slip or might change sharing for an entire group

			OTPUser owner = GetOTPUser(sharinginfo.m_Owner.GetUserName(), sharinginfo.m_Owner.GetServerName());
			OTPUser user = GetOTPUser(sharinginfo.m_User.GetUserName(), sharinginfo.m_User.GetServerName());

			// The simple case, where neither side is a group, also covers a user or owner that
			// cannot be found.
			if (user == null || owner == null || !(user.IsGroup() || owner.IsGroup())) { // simple case
				// This uses existingSlip, which already holds the new permissions because they
				// were set above.
				if (existingSlip.CanViewSchedule() == false) {
					user.GetUserPrefs().RemoveNameFromView(sharinginfo.m_Owner.GetUserName());
					user.CommitToDB();
				}
				if (existingSlip.CanViewContacts() == false) {
					user.GetUserPrefs().RemoveNameFromContactView(sharinginfo.m_Owner.GetUserName());
					user.CommitToDB();
				}
			} else {
				// In this case, the access or the owner is a group, possibly both.  Remove the slips and view names
				// for the group members.

				try {
					Statement statement = m_dbConnection.createStatement();

					if (user.IsGroup()) {
						String ownerContent = OTPUtils.EncodeCharactersForSQL(owner.GetPathName());

						// Remove the slips for each member of the access group.

						Enumeration ge = user.GetGroupList().elements();
						while (ge.hasMoreElements()) {
							OTPUser user2 = (OTPUser) ge.nextElement();
							// A member that is the owner itself is skipped, so nobody loses access
							// to their own data.
							if (!user2.SameUser(owner)) {
								String userContent = OTPUtils.EncodeCharactersForSQL(user2.GetPathName());
								// Remove slips for this user as an accessor of the owner
								String deleteStatement = "delete from " +
										OTPPermissionSlip.GetOTPPermissionSlipTableName() +
										" where permOwner = '" + ownerContent + "' and permUser = '" + userContent + "'";
								statement.execute(deleteStatement);

								// If the owner is a group, remove slips for this user as an accessor of each member of the owner group.
								if (owner.IsGroup()) {
									Enumeration oge = owner.GetGroupList().elements();
									while (oge.hasMoreElements()) {
										OTPUser owner2 = (OTPUser) oge.nextElement();
										// When both sides are groups, slips are deleted pairwise
										// for every member of the access group and every member of
										// the owner group, except where the two are the same user.
										if (!user2.SameUser(owner2)) {
											String owner2Content = OTPUtils.EncodeCharactersForSQL(owner2.GetPathName());
											// Remove slips for this user as an accessor of the group member
											deleteStatement = "delete from " +
													OTPPermissionSlip.GetOTPPermissionSlipTableName() +
													" where permOwner = '" + owner2Content + "' and permUser = '" +
													userContent + "'";
											statement.execute(deleteStatement);

											// Remove viewable users as appropriate
											if (existingSlip.CanViewSchedule() == false) {
												user2.GetUserPrefs().RemoveNameFromView(owner2.GetUserName());
												user2.CommitToDB();
											}
											if (existingSlip.CanViewContacts() == false) {
												user2.GetUserPrefs().RemoveNameFromContactView(owner2.GetUserName());
												user2.CommitToDB();
											}
										}
									}
								} else {
									// Remove viewable users as appropriate
									if (existingSlip.CanViewSchedule() == false) {
										user2.GetUserPrefs().RemoveNameFromView(owner.GetUserName());
										user2.CommitToDB();
									}
									if (existingSlip.CanViewContacts() == false) {
										user2.GetUserPrefs().RemoveNameFromContactView(owner.GetUserName());
										user2.CommitToDB();
									}
								}
							}
							// Remove owner from the group's views if requested.
							if (existingSlip.CanViewSchedule() == false) {
								user.GetUserPrefs().RemoveNameFromView(owner.GetUserName());
								user.CommitToDB();
							}
							if (existingSlip.CanViewContacts() == false) {
								user.GetUserPrefs().RemoveNameFromContactView(owner.GetUserName());
								user.CommitToDB();
							}
						}
					}

					if (owner.IsGroup()) {
						String userContent = OTPUtils.EncodeCharactersForSQL(user.GetPathName());
						// Remove the slips for each member of the owner group.

						Enumeration oge = owner.GetGroupList().elements();
						while (oge.hasMoreElements()) {
							OTPUser owner2 = (OTPUser) oge.nextElement();
							if (!owner2.SameUser(user)) {
								String ownerContent = OTPUtils.EncodeCharactersForSQL(owner2.GetPathName());
								String deleteStatement = "delete from " +
										OTPPermissionSlip.GetOTPPermissionSlipTableName() +
										" where permOwner = '" + ownerContent + "' and permUser = '" + userContent + "'";
								statement.execute(deleteStatement);
								// When the user is a group, its members' views were already
								// handled in the block above.
								if (!user.IsGroup()) // otherwise, we did it above
								{
									// Remove viewable users as appropriate
									if (existingSlip.CanViewSchedule() == false) {
										user.GetUserPrefs().RemoveNameFromView(owner2.GetUserName());
										user.CommitToDB();
									}
									if (existingSlip.CanViewContacts() == false) {
										user.GetUserPrefs().RemoveNameFromContactView(owner2.GetUserName());
										user.CommitToDB();
									}
									// If the user is a member of a group, put in the slips its group has for this group member.

									if (user.InGroup()) {
										OTPUser group = GetOTPUser(user.GetGroupName(), sharinginfo.m_User.GetServerName());

										if (group != null) {
											// The iterator selects only slips that owner2 gave to
											// the user's group. The user gets one slip per match,
											// carrying the new permissions.
											OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this,
													owner2.GetName(), group.GetName());

											while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done()) {
												OTPPermissionSlip userSlip = (OTPPermissionSlip) userPerms.nextElement();
												OTPPermissionSlip newSlip = new OTPPermissionSlip(owner2.GetName(),
														user.GetName());
												newSlip.SetPermissions(sharinginfo.GetPermissions());
												newSlip.CommitToDB();
											}

											userPerms.close();
										}
									}
								}
							}
						}
					}
					statement.close();
					statement = null;
				} catch (Exception e) {
					Log("Exception during permission changes: " + e.toString(), 2);
					Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName +
							" technical support.", 2);
				}
			}
		}

		// The new permissions are applied to existingSlip early but stored only here, after every
		// branch above has run, including when one of them logged an exception.
		existingSlip.CommitToDB(); // the changes have not been committed until this point.
		GetServer().PermissionsChanged();
	}

}
