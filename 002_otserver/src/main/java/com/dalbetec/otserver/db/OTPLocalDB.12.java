package com.dalbetec.otserver.db;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.DBObject;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPAlarmIterator;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPContactIterator;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPCustomFieldIterator;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPEventIterator;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPPermissionSlipIterator;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.objects.OTPUserMessageIterator;
import com.dalbetec.otserver.db.support.EventLabel;
import com.dalbetec.otserver.db.support.LabelUpgradeInfo;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.WebClientPrefs;
import com.dalbetec.otserver.utils.OTPUtils;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OTPLocalDB extends OTPDBAccess
{

	public OTPAlarmIterator GetOTPAlarmIterator( String itemFor, boolean bIncludeDeleted ) throws Exception
	{
		return ( new OTPAlarmIterator(this, itemFor, bIncludeDeleted) );
	}



	/**
	 * Check our current XML tag to see if it is one for an object in our schema
	 * 
	 * @param tagName the XML tag string to check
	 * @return boolean true if it is for a known object
	 */
	public static boolean IsTagForDBObject( String tagName )
	{
		boolean		result = false;

		// This must list the same tags that GetDBObjectByXMLTag handles. Tag matching is
		// case-sensitive.
		result = ( tagName.equals("user") || tagName.equals("event") || tagName.equals("permissionslip") ||
				tagName.equals("message") || tagName.equals("contact") || tagName.equals("category") ||
				tagName.equals("customfield") || tagName.equals("keyword") || tagName.equals("label") ||
				tagName.equals("alarm") );

		return result;
	}


	/**
	 * Returns a new, empty object for a known tag. Any other tag returns null.
	 */
	public static DBObject GetDBObjectByXMLTag( String tagName )
	{
		DBObject	result = null;

		if ( tagName.equals("user") )
		{
			result = new OTPUser();
		}
		else if ( tagName.equals("event") )
		{
			result = new OTPEvent();
		}
		else if ( tagName.equals("permissionslip") )
		{
			result = new OTPPermissionSlip();
		}
		else if ( tagName.equals("message") )
		{
			result = new OTPUserMessage();
		}
		else if ( tagName.equals("contact") )
		{
			result = new OTPContact();
		}
		else if ( tagName.equals("category") )
		{
			result = new OTPCategory();
		}
		else if ( tagName.equals("customfield") )
		{
			result = new OTPCustomField();
		}
		else if ( tagName.equals("keyword") )
		{
			result = new OTPKeyword();
		}
		else if ( tagName.equals("label") )
		{
			result = new OTPLabel();
		}
		else if ( tagName.equals("alarm") )
		{
			result = new OTPAlarm();
		}
		return result;
	}








	/**
	 * Delete all user messages older than 30 days, and any whose recipients
	 * contain no '('.
	 */
	public void CleanUpMessages()
	{
		Calendar expireCal = Calendar.getInstance();
		// The time is cut to midnight today, and then 30 days are taken off. Run at any time on
		// the 31st, the cutoff becomes midnight on the 1st of that month.
		expireCal.set(expireCal.get(Calendar.YEAR), expireCal.get(Calendar.MONTH), expireCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// Subtract out number of days
		expireCal.add(Calendar.DAY_OF_MONTH, -30);

		Date expireDate = expireCal.getTime();

		try
		{
			// See if anything has expired
			OTPUserMessageIterator e = GetOTPUserMessageIterator(1);

			// Checking Done on each pass lets a server shutdown stop the cleanup partway. Whatever
			// was already removed stays removed.
			while ( e.hasMoreElements() && !GetServer().Done() )
			{
				OTPUserMessage msg = (OTPUserMessage) e.nextElement();

				// A message is removed when it was created strictly before the cutoff.
				if ( expireDate.after(msg.GetCreationDate()) )
				{
					msg.RemoveFromDB();
				}
				else
				{
					// Remove any message whose recipients have no '('
					String slot = new String(msg.GetRecipients());

					int index = slot.indexOf('(');
					if ( index == -1 )
					{
						msg.RemoveFromDB();
					}
				}
			}
			e.close();
		}
		catch (Exception e)
		{
			Log("Error cleaning up messages " + e.toString(), 2);
		}
	}



	/**
	 * Delete all reminders older than 30 days.
	 */
	public void CleanUpAlarms()
	{
		Calendar expireCal = Calendar.getInstance();
		expireCal.set(expireCal.get(Calendar.YEAR), expireCal.get(Calendar.MONTH), expireCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// Subtract out number of days
		expireCal.add(Calendar.DAY_OF_MONTH, -30);

		Date expireDate = expireCal.getTime();

		try
		{
			// See if anything has expired
			OTPAlarmIterator e = new OTPAlarmIterator(this, expireDate.getTime(), false);

			while ( e.hasMoreElements() && !GetServer().Done() )
			{
				OTPAlarm alarm = (OTPAlarm) e.nextElement();

				alarm.RemoveFromDB();
			}
			e.close();
		}
		catch (Exception e)
		{
			Log("Error cleaning up reminders " + e.toString(), 2);
		}
	}



	/**
	 * Delete all events and contacts which have the delete flag set and whose Palm sync
	 * status records are older than 30 days.  Items that are kept have their status
	 * entries older than 30 days removed.
	 */
	public void CleanUpDeletedItems()
	{
		Calendar expireCal = Calendar.getInstance();
		expireCal.set(expireCal.get(Calendar.YEAR), expireCal.get(Calendar.MONTH), expireCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// Subtract out number of days
		expireCal.add(Calendar.DAY_OF_MONTH, -30);

		Date expireDate = expireCal.getTime();

		StringBuffer queryString = new StringBuffer();

		queryString.append("select * from ").append(OTPEvent.GetOTPEventTableName()).append(" where (deleted = 1)");

		try
		{
			// See if anything has expired
			OTPEventIterator e = new OTPEventIterator(this, queryString.toString());

			while ( e.hasMoreElements() && !GetServer().Done() )
			{
				OTPEvent event = (OTPEvent) e.nextElement();

				// See if its Palm sync statuses have expired
				if ( event.HasPalmSyncStatusExpired( expireDate) )
				{
					// Without an OEM connection the item is simply removed
					if ( OTPServer.GetServer().OEMConnection() )
					{
						// With an OEM connection, only remove it once it has been reconciled
						if ( event.Reconciled() )
						{
							event.RemoveFromDB();
						}
						else
						{
							// Keep the item and remove any status entries older than a month
							event.CleanUpPalmSyncStatuses(expireDate);
						}
					}
					else
					{
						event.RemoveFromDB();
					}
				}
				else
				{
					// Keep the item and remove any status entries older than a month
					event.CleanUpPalmSyncStatuses(expireDate);
				}
			}
			e.close();
		}
		catch (Exception e)
		{
			Log("Error cleaning up deleted events " + e.toString(), 2);
		}


		// Contacts are handled in their own try block, so a failure while cleaning events does not
		// stop the contact cleanup.
		queryString = new StringBuffer();
		queryString.append("select * from ").append(OTPContact.GetOTPContactTableName()).append(" where (deleted = 1)");

		try
		{
			// See if anything has expired
			OTPContactIterator c = new OTPContactIterator(this, queryString.toString());

			while ( c.hasMoreElements() && !GetServer().Done() )
			{
				OTPContact contact = (OTPContact) c.nextElement();

				// See if its Palm sync statuses have expired
				if ( contact.HasPalmSyncStatusExpired( expireDate) )
				{
					contact.RemoveFromDB();
				}
				else
				{
					// Keep the item and remove any status entries older than a month
					contact.CleanUpPalmSyncStatuses(expireDate);
				}
			}
			c.close();
		}
		catch (Exception e)
		{
			Log("Error cleaning up deleted contacts " + e.toString(), 2);
		}
	}    

	
	/**
	 * Upgrade the database contents from an older database version.
	 */
	public void UpgradeDB( long lOldVersion )  
	{
		boolean			bChanged = false;

		try
		{
			// The whole upgrade runs only for databases older than version 11. Every nested step
			// checks lOldVersion on its own, so each part applies only to the versions it was
			// written for.
			if ( lOldVersion < 11 )
			{
				// The server is marked busy for the whole upgrade. The finally block clears that
				// mark even when an exception stops the upgrade partway.
				SetBusy(11);
				OTPUtils.UpdateBusyReply( "WWW/Dalbetec/upgradeprocess.html" );

				Log("Upgrading database.", 0);
 
				if ( lOldVersion < 8 )
				{
					Log("Events...", 0);

					OTPEventIterator e = GetOTPEventIterator();
			 		Hashtable<String, LabelUpgradeInfo>	labelMap = new Hashtable<String, LabelUpgradeInfo>();
					bChanged = false;

					while ( e.hasMoreElements() && !GetServer().Done() )
					{
						OTPEvent event = (OTPEvent) e.nextElement();

						// Recurring events
						if ( ( lOldVersion < 2 ) && ( event.GetRecurringInfo().DoesRepeat() ) )
						{
							if ( event.GetRecurringInfo().Upgrade() )
							{
								// We changed the RecurringInfo
								bChanged = true;
							}
						}

						if ( lOldVersion < 3 )
						{
							// bChanged is shared by all the conversion steps for this event, and
							// it is reset only after the event is committed. Using |= keeps an
							// earlier true from being lost.
							bChanged |= event.ConvertDates();

							// Move the old location over to a keyword
							if ( event.GetEventLocation().length() > 0 )
							{
								String keywordName = event.GetEventLocation();
								OTPKeyword	keyword = GetOTPKeyword( keywordName );

								// Does this keyword already exist?
								if ( keyword != null )
								{
									// Yes, so just set our keyword
									event.SetEventKeyword( keyword );
								}
								else
								{
									// No, means we have to create new one
									if ( !keywordName.equalsIgnoreCase( "None") )
									{
										keyword = new OTPKeyword(keywordName);
										event.SetEventKeyword( keyword );

										// Now save it to the database
										keyword.CommitToDB();

										// Tell the world we have new keywords
										GetServer().KeywordsChanged();
									}
								}

								// Now clear out our old item
								event.ClearEventLocation();

								bChanged = true;
							}

							// Convert the old event label over to a normal label
							if ( event.GetOldEventLabel() != null )
							{
								EventLabel oldlabel = event.GetOldEventLabel();
								OTPLabel eventLabel = GetOTPLabel( oldlabel.GetLabelName() );

								// Does this label already exist?
								if ( eventLabel != null )
								{
									event.SetEventLabel( eventLabel );

									// Add the label to our compare map so we can pick a good color
									LabelUpgradeInfo upgradeInfo = labelMap.get( eventLabel.GetName() );

									if ( upgradeInfo != null )
									{
										// Just add this color as another to consider
										upgradeInfo.AddColor( oldlabel.GetLabelColorString() );
									}
									else
									{
										LabelUpgradeInfo newInfo = new LabelUpgradeInfo(eventLabel);

										// Only add the old color if the labels differ
										if ( !eventLabel.equals( oldlabel ) )
										{
											newInfo.AddColor( oldlabel.GetLabelColorString() );
										}
										labelMap.put( eventLabel.GetName(), newInfo );
									}
								}
								else
								{
									if ( !oldlabel.GetLabelName().equalsIgnoreCase( "None" ) )
									{
										// Must actually be a valid label name, not Nothing
										eventLabel = new OTPLabel(oldlabel);
										LabelUpgradeInfo newInfo = new LabelUpgradeInfo(eventLabel);

										labelMap.put(eventLabel.GetName(), newInfo);

										event.SetEventLabel( eventLabel );

										// Now save it to the database
										eventLabel.CommitToDB();

										// Tell the world we have new labels
										GetServer().LabelsChanged();
									}
								}

								// Now clear out our old item
								event.ClearOldEventLabel();

								bChanged = true;
							}
						}
						else
						{
							// Check for bad DateTime values
							bChanged |= event.FixDates();
						}

						if ( lOldVersion < 4 )
						{
							bChanged |= event.CheckDates();
						}

						// See if we need to change anything like the version
						if ( bChanged )
						{
							// The revision is bumped and the current version is set before
							// committing. That way the rewritten event counts as a new revision of
							// the item.
							event.Modified();
							event.SetRevision( event.GetRevision() + 1 );
							event.SetCurrentVersion();
							event.CommitToDB();
				
							bChanged = false;
						}
					}
					e.close();

					GetServer().EventsChanged();

					if ( lOldVersion < 3 )
					{
						Log("Contacts...", 0);

						OTPContactIterator ce = GetOTPContactIterator();

						while ( ce.hasMoreElements() && !GetServer().Done() )
						{
							OTPContact contact = (OTPContact) ce.nextElement();

							// Convert Date structs from DateTime objects
							if ( contact.ConvertDates() )
							{
								contact.Modified();
								contact.SetRevision(contact.GetRevision() + 1);
								contact.SetCurrentVersion();
								contact.CommitToDB();
							}
						}
						ce.close();

						GetServer().ContactsChanged();

						// Pick new color for each item in there
						Enumeration labelkeys = labelMap.keys();

						while ( labelkeys.hasMoreElements() )
						{
							String curLabel = (String) labelkeys.nextElement();
							LabelUpgradeInfo upgradeInfo = (LabelUpgradeInfo) labelMap.get(curLabel);
							String finalColor = upgradeInfo.PickLabelColor();
							OTPLabel theLabel = upgradeInfo.m_label;

							theLabel.SetColor( finalColor );

							// Save to db
							theLabel.CommitToDB();
						}
					}
				}


				Log("Users...", 0);
				OTPUserIterator ue = GetOTPAllUserIterator(false, true);

				while ( ue.hasMoreElements() && !GetServer().Done() )
				{
					boolean	bGone = false;
					OTPUser user = (OTPUser) ue.nextElement();

					if ( lOldVersion < 8 )
					{
						// Everyone and Guest are removed, other users drop slips that only repeat their group's
						if ( ( !user.GetUserName().equals("Everyone") ) && (!user.GetUserName().equals( "Guest" ) ) )
						{
							if ( !user.IsGroup() )
							{
								// If I am in a group, remove any slips with me in it that match my group
								if ( user.InGroup() )
								{
									// A slip on this user is dropped when its owner also has a
									// slip for the user's group with exactly the same permission
									// value. Such a slip adds nothing to what the group slip
									// already grants.
									OTPPermissionSlipIterator  perms = new OTPPermissionSlipIterator( this, user.GetName() );

									while ( perms.hasMoreElements() && !GetServer().Done() )
									{
										OTPPermissionSlip userPerm = (OTPPermissionSlip) perms.nextElement();
										OTPPermissionSlip groupPerm = FindPermissionSlip( userPerm.GetSlipOwner(), user.GetGroup() );

										// Remove any that have the same permissions as the group's as they are just redundant
										if ( groupPerm != null )
										{
											if ( userPerm.GetPermissions() == groupPerm.GetPermissions() )
											{ userPerm.RemoveFromDB(); }
										}
									}
									perms.close();
								}
							}
						}
						else
						{
							// Check on group and if so, remove myself
							if ( user.IsGroup() )
							{
								// A group named Everyone or Guest is cleared of its members before
								// it is removed.
								user.ClearGroup();
							}
							user.RemoveFromDB();  
							bGone = true;
						}
					}

					// Upgrade the user prefs
					if ( !bGone )
					{
						// Name vector holding just this user
						Vector<String> 	userlist = new Vector<String>();
						userlist.add(user.GetUserName());
						WebClientPrefs userPrefs = user.GetUserPrefs();

						// The existing view settings are passed back unchanged. Only the trailing
						// flags are set to fixed new values.
						userPrefs.SetViewPrefs(userPrefs.GetViewStart(), userPrefs.GetViewEnd(), userPrefs.GetViewIncrement(), 
											   userPrefs.ShowStartTime(), userPrefs.ShowEndTime(), userPrefs.ShowAttendees(),  
											   userPrefs.ShowLabel(), userPrefs.ShowKeyword(), userPrefs.ShowAMPM(),
											   userPrefs.ShowContacts(), userPrefs.ShowCustomFields(), false, false, false, false, true, false );

						userPrefs.SetWeekViewPrefs(userPrefs.GetWeekViewStart(), userPrefs.GetWeekViewEnd(), userPrefs.GetWeekViewIncrement(), 
											   userPrefs.ShowWeekends(), userPrefs.WeekShowStartTime(), userPrefs.WeekShowEndTime(), 
											   userPrefs.WeekShowAttendees(), userPrefs.WeekShowLabel(), userPrefs.WeekShowKeyword(),
                                               userPrefs.WeekShowAMPM(), userPrefs.WeekShowContacts(), userPrefs.WeekShowCustomFields(), false, false, false, false, true, false );

						// Add my name to the allowed users for the views if it isn't set yet.
						if ( userPrefs.GetNamesInView().size() == 0 )
						{
							userPrefs.SetNamesInView(userlist);
						}

						if ( userPrefs.GetNamesInContactView().size() == 0 )
						{
							userPrefs.SetNamesInContactView(userlist);
						}

						// Trigger it to be updated in the db
						user.CommitToDB();
					}
				}
				ue.close();

				GetServer().NamesChanged();


				Log("Permissions...", 0);
				// Permission Slips
				OTPPermissionSlipIterator se = GetOTPPermissionSlipIterator();

				while ( se.hasMoreElements() && !GetServer().Done() )
				{
					boolean	bDeleted = false;
					OTPPermissionSlip slip = (OTPPermissionSlip) se.nextElement();
					int newPerms = slip.GetPermissions();

					if ( lOldVersion < 8 )
					{
						// Defaults added to a user's own slip
						int defaultOwnPermissions = 0x8000;

						// Defaults added to slips shared with others
						int defaultNewPermissions = 0;

						if ( lOldVersion < 4 )
						{
							// The own-slip defaults build up as the old version gets older:
							// version 3 adds 0x10000 to the base 0x8000, version 2 adds 0x4000
							// too, and versions 0 and 1 add 0x3c00 as well. For example, an old
							// version of 1 gives 0x8000 | 0x10000 | 0x4000 | 0x3c00 = 0x1fc00.
							defaultOwnPermissions |= 0x10000; 

							if ( lOldVersion < 3 )
							{
								defaultOwnPermissions |= 0x4000;

								if ( lOldVersion < 2 )
								{
									defaultOwnPermissions |= 0x3c00;
									defaultNewPermissions |= 0x200;
								}
							}
						}

						OTPName everyOneName = new OTPName("Everyone", GetServer().GetServerName());

						// Everyone and Guest slips only get the new defaults
						if ( ( ( slip.GetSlipOwner().SameName( everyOneName ) ) && ( slip.GetSlipUser().SameName( everyOneName ) ) ) || 
							 ( ( slip.GetSlipOwner().GetUserName().equals("Guest") ) && ( slip.GetSlipUser().GetUserName().equals("Guest") ) ) )
						{
							if ( lOldVersion < 3 )
							{
								newPerms |= defaultNewPermissions;
							}
						}
						else
						{
							// Remove any slip whose owner or user isn't in the database anymore
							OTPUser owner = GetOTPUser(slip.GetSlipOwner().GetUserName(), slip.GetSlipOwner().GetServerName());
							OTPUser user = GetOTPUser(slip.GetSlipUser().GetUserName(), slip.GetSlipUser().GetServerName());

							// An owner or user named Everyone is allowed to have no user record.
							// Any other name that no longer has a user record causes the slip to
							// be removed.
							if ( ( ( owner == null ) && ( !slip.GetSlipOwner().GetUserName().equals("Everyone") ) ) ||
								 ( ( user == null ) && ( !( slip.GetSlipUser().GetUserName().equals("Everyone") ) ) ) )
							{
								Log("Removing slip for " + slip.GetSlipOwner().GetUserName() + "|" + slip.GetSlipUser().GetUserName() + ", owner or user not in database.", 0);
								slip.RemoveFromDB();
								bDeleted = true;
							}
							else
							{

								// Also remove slips for users that have been deleted but are still in the database
								if ( owner != null && user != null )
								{
									if ( !user.IsVisible() )
									{
										Log("Removing slip for " + slip.GetSlipOwner().GetUserName() + "|" + slip.GetSlipUser().GetUserName() + ", user has been deleted.", 0);
										slip.RemoveFromDB();
										bDeleted = true;
									}
								}

								if ( !bDeleted )
								{
									// Handle setting default permissions
									if ( slip.GetSlipOwner().SameName( slip.GetSlipUser() ) )
									{
										// Add default permissions to ourselves
										newPerms |= defaultOwnPermissions;
									}
									else
									{
										if ( lOldVersion < 4 )
										{
											if ( slip.AllowConflicts() )
											{
												// This changes the shared defaults for every slip
												// that comes after this one in the loop, not only
												// this one. Once one slip allows conflicts, 0x10000
												// is added to all later slips shared with others.
												defaultNewPermissions |= 0x10000;
											}
											newPerms |= defaultNewPermissions;
										}
									}
								}
							}
						}
					}

					if ( !bDeleted )
					{
						// When bit 0x20 is set, also set the bits that go with it
						if ( ( newPerms & 0x20 ) == 0x20 )
						{
							// Setting bit 0x20 also forces every bit in 0x1fe0080, so a slip that
							// has 0x20 always carries that whole set after the upgrade. This runs
							// for every slip that was not removed, whatever the old version.
							newPerms |= 0x1fe0080;
						}

						slip.SetPermissions(newPerms);
						slip.CommitToDB();
					}
				}
				se.close();

				GetServer().PermissionsChanged();

				if ( lOldVersion < 10 )
				{
					Log("Custom Fields...", 0);
					OTPCustomFieldIterator cfe = GetOTPCustomFieldIterator();

					while ( cfe.hasMoreElements() && !GetServer().Done() )
					{
						OTPCustomField field = (OTPCustomField) cfe.nextElement();

						// Resave them
						field.CommitToDB();
					}
					cfe.close();

					GetServer().CustomFieldChanged();
				}

				if ( lOldVersion < 11 )
				{
					// Set all alarms to being unacknowledged
					OTPAlarmIterator ae = GetOTPAlarmIterator();

					while ( ae.hasMoreElements() && !GetServer().Done() )
					{
						OTPAlarm alarm = (OTPAlarm) ae.nextElement();

						alarm.SetReconciled((short) 0 );
						alarm.CommitToDB();
					}

					ae.close();
				}

				// Flush everything
				CheckpointDB();

				Log("Database upgrade complete.", 0);

				OTPUtils.UpdateBusyReply( "WWW/Dalbetec/upgradecomplete.html" );
			}
		}
		catch( Exception e )
		{
			Log("Exception in UpgradeDB " + e, 2);

			OTPUtils.UpdateBusyReply( "WWW/Dalbetec/upgradenotcomplete.html" );
		}
		finally
		{
			// Clear busy status, even if it didn't complete
			ClearBusy();
		}
	}

	/**
	 * Check an imported object against the database to see whether it needs to be
	 * added or not.  This determines whether duplicates and invalid objects get skipped.
	 * 
	 * @param   object object to check before import.
	 * @return boolean true if safe to add to DB, false if you want to skip adding this object
	 */
	public boolean CheckImportObject( DBObject object )
	{
		boolean	bAddToDB = true;
		OTPPermissionSlip testSlip = new OTPPermissionSlip();
		OTPLabel testLabel = new OTPLabel();
		OTPKeyword testKeyword = new OTPKeyword();
		OTPCategory testCategory = new OTPCategory();
		OTPUser testUser = new OTPUser();
		OTPEvent testEvent = new OTPEvent();

		// Every test object is created only so its class can be compared with isInstance. An
		// object may match more than one check, and any check can set the result to false.
		Class classType = testEvent.getClass();
		if ( classType.isInstance(object) )
		{
			testEvent = (OTPEvent) object;

			// Check for event start times past end times
			if ( testEvent.GetEventStart().getTime() > testEvent.GetEventEnd().getTime() )
			{
				bAddToDB = false;
				Log("Ignoring invalid event, start time is greater than end time.", 1);
			}
			else
			{
				// Check for event start times equal to end times
				if ( testEvent.GetEventStart().getTime() == testEvent.GetEventEnd().getTime() )
				{
					bAddToDB = false;
					Log("Ignoring invalid event, start time is exactly equal to end time (zero length event).", 1);
				}
			}
		}

		classType = testSlip.getClass();
		if ( classType.isInstance(object) )
		{
			testSlip = (OTPPermissionSlip) object;

			// Alright, check for minor dupes, i.e. the same slip with two different
			// sets of permissions.  We only care about the newest one.
			try
			{
				OTPPermissionSlipIterator slips = new OTPPermissionSlipIterator(this, testSlip.GetSlipOwner(),
																				testSlip.GetSlipUser());

				while ( slips.hasMoreElements() && !GetServer().Done() )
				{
					OTPPermissionSlip currentSlip = (OTPPermissionSlip) slips.nextElement();

					// Is the one about to be put on the server newer, if so, get rid of
					// the older one, but keep the newest one.
					if ( currentSlip.GetLastModified() < testSlip.GetLastModified() )
					{
						Log("Removing duplicate permission slip: " + currentSlip.toString(), 1);
						currentSlip.RemoveFromDB();
					}
					else
					{
						// Do not put this one in
						bAddToDB = false;
						Log("Ignoring duplicate permission slip: " + testSlip.toString() , 1);	
					}
				}
				slips.close();
			}
			catch (Exception e)
			{
				// If the duplicate check fails, bAddToDB is left as it was, so the slip may still
				// be added.
				Log("Error checking for duplicate permissions " + e.toString(), 2);
			}
		}

		classType = testLabel.getClass();
		if ( classType.isInstance(object) )
		{
			testLabel = (OTPLabel) object;

			// A name made only of whitespace counts as blank.
			if  ( testLabel.GetName().trim().length() == 0 )
			{
				// Do not put this one in
				bAddToDB = false;
				Log("Ignoring blank label" , 1);	
			}
		}

		classType = testKeyword.getClass();
		if ( classType.isInstance(object) )
		{
			testKeyword = (OTPKeyword) object;

			if  ( testKeyword.GetName().trim().length() == 0 )
			{
				// Do not put this one in
				bAddToDB = false;
				Log("Ignoring blank keyword" , 1);	
			}
		}

		classType = testCategory.getClass();
		if ( classType.isInstance(object) )
		{
			testCategory = (OTPCategory) object;

			if  ( testCategory.GetName().trim().length() == 0 )
			{
				// Do not put this one in
				bAddToDB = false;
				Log("Ignoring blank category" , 1);	
			}
		}


		classType = testUser.getClass();
		if ( classType.isInstance(object) )
		{
			testUser = (OTPUser) object;

			if  ( testUser.GetUserName().trim().length() == 0 )
			{
				// Do not put this one in
				bAddToDB = false;
				Log("Ignoring blank " + (testUser.IsGroup() ? "group" : "user" ) , 1);	
			}
		}

		return bAddToDB;
	}

}
