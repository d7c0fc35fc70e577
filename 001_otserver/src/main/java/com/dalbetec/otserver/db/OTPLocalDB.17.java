package com.dalbetec.otserver.db;
import com.dalbetec.otserver.db.importexport.EventLabel;
import com.dalbetec.otserver.db.iterators.OTPAlarmIterator;
import com.dalbetec.otserver.db.iterators.OTPContactIterator;
import com.dalbetec.otserver.db.iterators.OTPCustomFieldIterator;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.iterators.OTPPermissionSlipIterator;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.DBObject;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.WebClientPrefs;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.utils.LabelUpgradeInfo;
import com.dalbetec.otserver.utils.OTPUtils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class OTPLocalDB
{
	public void UpgradeDB(long lOldVersion, boolean bImport)
	{
		try
		{
			SetBusy(11); //Busy upgrading
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/upgradeprocess.html");
			Log("Upgrading database.", 0);
			// Everything below runs only for databases older than version 15. Newer ones just set
			// and then clear the busy state. Inner blocks are nested by version, so an older
			// database passes through every later step too.
			if(lOldVersion < 15)
			{
				// Server settings are copied from the properties file into the database only when
				// not importing. A non-numeric value makes parseInt throw, and the outer catch
				// then stops the whole upgrade.
				if(lOldVersion < 14 && bImport == false)
				{
					Log("Server info...", 0);
					Properties serverProps = GetServer().GetServerProperties();
					String prop = serverProps.getProperty("maxfind");
					if(prop != null)
						SetMaxFind(Integer.parseInt(prop));
					else
						SetMaxFind(250);
					
					prop = serverProps.getProperty("maxcontactfind");
					if(prop != null)
						SetMaxContactFind(Integer.parseInt(prop));
					else
						SetMaxContactFind(100);
						
					prop = serverProps.getProperty("backupstart");
					if(prop != null)
						SetBackupStart(Integer.parseInt(prop));
					else
						SetBackupStart(0);
					
					prop = serverProps.getProperty("backupinterval");
					if(prop != null)
						SetBackupInterval(Integer.parseInt(prop));
					else
						SetBackupInterval(24);
						
					prop = serverProps.getProperty("backupdirectory");
					if(prop != null)
						SetBackupDirectory(prop);
						
					prop = serverProps.getProperty("lastbackupmsg");
					if(prop != null)
						SetLastBackupMsg(prop);
					else
						SetLastBackupMsg("Unknown");
						
					prop = serverProps.getProperty("webexpback");
					if(prop != null)
						SetWebExportBack(Integer.parseInt(prop));
					else
						SetWebExportBack(12);
						
					prop = serverProps.getProperty("webexpforward");
					if(prop != null)
						SetWebExportForward(Integer.parseInt(prop));
					else
						SetWebExportForward(12);
					
					prop = serverProps.getProperty("webexpinterval");
					if(prop != null)
						SetWebExportInterval(Integer.parseInt(prop));
					else
						SetWebExportInterval(0);
						
					prop = serverProps.getProperty("web_export_directory");
					if(prop != null)
						SetWebExportDirectory(prop);
						
					prop = serverProps.getProperty("web_buttonbar_directory");
					if(prop != null)
						SetWebButtonBarDirectory(prop);
					
					prop = serverProps.getProperty("palmsyncback");
					if(prop != null)
						SetPalmSyncBack(Integer.parseInt(prop));
					else
						SetPalmSyncBack(7);
						
					prop = serverProps.getProperty("palmsyncforward");
					if(prop != null)
						SetPalmSyncForward(Integer.parseInt(prop));
					else
						SetPalmSyncForward(30);
						
					prop = serverProps.getProperty("loginfo");
					if(prop != null)
						SetLogInfo(Boolean.parseBoolean(prop));
					else
						SetLogInfo(true);
						
					prop = serverProps.getProperty("logwarning");
					if(prop != null)
						SetLogWarning(Boolean.parseBoolean(prop));
					else
						SetLogWarning(true);
						
					prop = serverProps.getProperty("logemailinfo");
					if(prop != null)
						SetLogEmailInfo(Integer.parseInt(prop));
					else
						SetLogEmailInfo(2);
						
					prop = serverProps.getProperty("logemailwarning");
					if(prop != null)
						SetLogEmailWarning(Boolean.parseBoolean(prop));
					else
						SetLogEmailWarning(true);
				}
				
				Log("Events...", 0);
				//Load each event and commit to DB
				OTPEventIterator e = GetOTPEventIterator();
				// Filled only for databases older than version 3. It maps each label name to the
				// colours seen on its events, so one final colour can be picked after all events
				// are read.
				Hashtable<String, LabelUpgradeInfo> labelMap = new Hashtable<String, LabelUpgradeInfo>();
									
				// Every loop also stops when the server reports Done. What has already been
				// converted stays committed, and the checkpoint below still runs.
				while(e.hasMoreElements() && !GetServer().Done())
				{
					OTPEvent event = (OTPEvent)e.nextElement();

					if(lOldVersion < 8)
					{
						if(lOldVersion < 3)
						{
							event.ConvertDates();
					
							//look for the location in the keyword list
							if(event.GetEventLocation().length() > 0)
							{
								String keywordName = event.GetEventLocation();
								// An existing keyword is reused. A new one is created only when
								// the name is not "None" in any letter case. The location text is
								// cleared either way.
								OTPKeyword keyword = GetOTPKeyword(keywordName);
								if(keyword != null)
								{
									event.SetEventKeyword(keyword);
								}
								else
								{
									if(!keywordName.equalsIgnoreCase("None"))
									{
										keyword = new OTPKeyword(keywordName);
										event.SetEventKeyword(keyword);
										keyword.CommitToDB();
										GetServer().KeywordsChanged();
									}
								}
								event.ClearEventLocation();
							}
							
							//Build hash table of all labels
							if(event.GetOldEventLabel() != null)
							{
								EventLabel oldlabel = event.GetOldEventLabel();
								OTPLabel eventLabel = GetOTPLabel(oldlabel.GetLabelName());
								if(eventLabel != null)
								{
									event.SetEventLabel(eventLabel);
									LabelUpgradeInfo upgradeInfo = labelMap.get(eventLabel.GetName());
									if(upgradeInfo != null)
									{
										upgradeInfo.AddColor(oldlabel.GetLabelColorString());
									}
									else
									{
										LabelUpgradeInfo newInfo = new LabelUpgradeInfo(eventLabel);
										// The old colour is recorded only when the stored label
										// differs from the event's old label.
										if(eventLabel.equals(oldlabel) == false)
											newInfo.AddColor(oldlabel.GetLabelColorString());
										labelMap.put(eventLabel.GetName(), newInfo);
									}
								}
								else
								{
									// A label named "None" in any letter case is never created.
									// The event is left without a label, but its old label is
									// still cleared below.
									if(!oldlabel.GetLabelName().equalsIgnoreCase("None"))
									{
										eventLabel = new OTPLabel(oldlabel);
										LabelUpgradeInfo newInfo = new LabelUpgradeInfo(eventLabel);
										labelMap.put(eventLabel.GetName(), newInfo);
										event.SetEventLabel(eventLabel);
										
										eventLabel.CommitToDB();
										GetServer().LabelsChanged();
									}
								}
								event.ClearOldEventLabel();
							}
						}
						else
						{
							event.FixDates();
						}
						if(lOldVersion < 4)
							event.CheckDates();
					}
					
					if(lOldVersion < 14)
					{
						// Events from before version 14 get limits turned off, with a range of 0
						// to 999, for both persons and contacts.
						event.SetEventPersonLimits(false, 0, 999);
						event.SetEventContactLimits(false,  0, 999);
					}
					
					if(event.GetRecurringInfo().DoesRepeat())
						event.GetRecurringInfo().Upgrade(lOldVersion, event.GetEventStart().getTime());
					
					// Bumping the revision and setting the current version on every event makes
					// each one count as changed after the upgrade, even when nothing else was
					// converted.
					event.Modified();
					event.SetRevision(event.GetRevision()+1);
					event.SetCurrentVersion();
					event.CommitToDB(); //Add the converted object
				}
				e.close();
				GetServer().EventsChanged();
			
				if(lOldVersion < 14)
				{
					if(lOldVersion < 3)
					{
						//Finish labels
						//Go through the hash table and set the final color of each label
						Enumeration labelkeys = labelMap.keys();
						
						while(labelkeys.hasMoreElements())
						{
							String curLabel = (String)labelkeys.nextElement();
							LabelUpgradeInfo upgradeInfo = labelMap.get(curLabel);
							// This runs only after every event has been read, so the chosen colour
							// reflects all events that used the label.
							String finalColor = upgradeInfo.PickLabelColor();
							OTPLabel theLabel = upgradeInfo.m_label;
							theLabel.SetColor(finalColor);
							theLabel.CommitToDB();
						}
					
						//Contacts
						Log("Contacts...", 0);
						OTPContactIterator ce = GetOTPContactIterator();						
						while(ce.hasMoreElements() && !GetServer().Done())
						{
							OTPContact contact = (OTPContact)ce.nextElement();
							//Only modify the contact if needed
							if(contact.ConvertDates())
							{
								contact.Modified(); //Set the modified flag
								contact.SetRevision(contact.GetRevision()+1);
								contact.SetCurrentVersion();
								contact.CommitToDB(); //Add the converted object
							}
						}
						ce.close();
						GetServer().ContactsChanged();
					}
					
					if(lOldVersion < 11)
					{
						//Users
						Log("Users...", 0);
						OTPUserIterator ue = GetOTPAllUserIterator(false, true);
						while(ue.hasMoreElements() && !GetServer().Done())
						{
							OTPUser user = (OTPUser)ue.nextElement();
							boolean bGone = false;
							if(lOldVersion < 8)
							{
								// Before version 8, the "Everyone" and "Guest" records are
								// deleted, and any group data is cleared first. bGone keeps their
								// preferences from being written back.
								if((user.GetUserName().equals("Everyone")) || (user.GetUserName().equals("Guest")))
								{
									if(user.IsGroup())
										user.ClearGroup();
									user.RemoveFromDB();
									bGone = true;
								}
								else
								{
									//If this is a user and user is in a group, remove any permission slips owned by the user
									//whose rights are the same as the group.
									if((!user.IsGroup()) && user.InGroup())
									{
										OTPPermissionSlipIterator perms = new OTPPermissionSlipIterator(this, user.GetName(), null);
										while(perms.hasMoreElements() && !GetServer().Done())
										{
											OTPPermissionSlip userPerm = (OTPPermissionSlip)perms.nextElement();
											// A user's slip is dropped only when the group holds a
											// slip from the same owner with identical permission
											// bits.
											OTPPermissionSlip groupPerm = FindPermissionSlip(userPerm.GetSlipOwner(), user.GetGroup());
											if(groupPerm != null)
											{
												if(userPerm.GetPermissions() == groupPerm.GetPermissions())
													userPerm.RemoveFromDB(); //Remove it, it's not unique for user alone
											}
										}
										perms.close();
									}
								}
							}						
							if(!bGone)
							{
								//If there are no names in the view list already, add this user
								Vector<String> userlist = new Vector<String>();
								userlist.add(user.GetUserName());
								WebClientPrefs userPrefs = user.GetUserPrefs();
		
								//Daily
								userPrefs.SetViewPrefs(userPrefs.GetViewStart(), 
									userPrefs.GetViewEnd(), 
									userPrefs.GetViewIncrement(), 
									userPrefs.GetEventDisplayOrder(), 
									userPrefs.GetEventInfoDisplay(),
									userPrefs.GetContactDisplayOrder(),
									userPrefs.GetContactInfoDisplay(),
									userPrefs.ShowAMPM(), false, false, true, false);
				
								//Weekly
								userPrefs.SetWeekViewPrefs(userPrefs.GetWeekViewStart(), 
									userPrefs.GetWeekViewEnd(),
									userPrefs.GetWeekViewIncrement(),
									userPrefs.ShowWeekends(),
									userPrefs.GetWeekEventDisplayOrder(), 
									userPrefs.GetWeekEventInfoDisplay(),
									userPrefs.GetWeekContactDisplayOrder(),
									userPrefs.GetWeekContactInfoDisplay(),
									userPrefs.WeekShowAMPM(), false, false, true, false);
								
								// The user's own name is added only when the view list is empty,
								// so existing selections are kept.
								if(userPrefs.GetNamesInView().size() == 0)
									userPrefs.SetNamesInView(userlist);
									
								if(userPrefs.GetNamesInContactView().size() == 0)
									userPrefs.SetNamesInContactView(userlist);

								user.CommitToDB();
							}
						}										
						ue.close();
						GetServer().NamesChanged();
					}
					
					//Permissions
					Log("Permissions...", 0);
					OTPPermissionSlipIterator se = GetOTPPermissionSlipIterator();						
					while(se.hasMoreElements() && !GetServer().Done())
					{
						OTPPermissionSlip slip = (OTPPermissionSlip)se.nextElement();
						boolean bDeleted = false;
					
						int newPerms = slip.GetPermissions();
						
						// Both defaults are rebuilt for each slip and grow with the age of the
						// database. For example, version 1 gives own permissions
						// 0x6000000|0x8000|0x10000|0x4000|0x3c00 = 0x601FC00 and new permissions
						// 0x200, while version 8 or later gives only 0x6000000 and 0.
						int defaultOwnPermissions = 0x6000000;
								
						int defaultNewPermissions = 0;					
								
						if(lOldVersion < 8)
						{
							defaultOwnPermissions |= 0x8000;
							if(lOldVersion < 4)
							{
								defaultOwnPermissions |= 0x10000;
								if(lOldVersion < 3)
								{
									defaultOwnPermissions |= 0x4000;							
									if(lOldVersion < 2)
									{
										defaultOwnPermissions |= 0x3c00;
										defaultNewPermissions |= 0x200;
									}
								}
							}
						}
							
						//Fix permissions for the case of everyone->everyone or guest->guest
						OTPName everyOneName = new OTPName("Everyone", GetServer().GetServerName());
						// Everyone-to-Everyone and Guest-to-Guest slips skip the existence checks.
						// They get the new default bits only before version 3.
						if((slip.GetSlipOwner().SameName(everyOneName) && slip.GetSlipUser().SameName(everyOneName)) ||
							(slip.GetSlipOwner().GetUserName().equals("Guest") && slip.GetSlipUser().GetUserName().equals("Guest")))  
						{
							if(lOldVersion < 3)
								newPerms |= defaultNewPermissions;
						}
						else
						{
							//Find owner and user and make sure they exist
							OTPUser owner = GetOTPUser(slip.GetSlipOwner().GetUserName(), slip.GetSlipOwner().GetServerName());
							OTPUser user = GetOTPUser(slip.GetSlipUser().GetUserName(), slip.GetSlipUser().GetServerName());
							// "Everyone" may be missing from the user table without the slip being
							// removed. Any other missing owner or user removes it.
							if( (owner == null && !slip.GetSlipOwner().GetUserName().equals("Everyone")) ||
								(user == null && !slip.GetSlipUser().GetUserName().equals("Everyone")) )
							{
								Log("Removing slip for " + slip.GetSlipOwner().GetUserName() + "|" + slip.GetSlipUser().GetUserName() + ", owner or user not in database.", 0);
								slip.RemoveFromDB();
								bDeleted = true;
							}
							else
							{
								//Check if user is deleted, if so get rid of the permission slip
								if(owner != null && user != null)
								{
									if(!user.IsVisible())
									{
										Log("Removing slip for " + slip.GetSlipOwner().GetUserName() + "|" + slip.GetSlipUser().GetUserName() + ", user has been deleted.", 0);
										slip.RemoveFromDB();
										bDeleted = true;	
									}
								}
		
								if(!bDeleted)
								{
									//Create new permissions for this user
									if(slip.GetSlipOwner().SameName(slip.GetSlipUser()))
										newPerms |= defaultOwnPermissions;
									else
									{
										if(lOldVersion < 4)
										{
											//Handle conflict permission
											if(slip.AllowConflicts())
												defaultNewPermissions |= 0x10000;
											
											//Now new permissions are set
											newPerms |= defaultNewPermissions;
										}
									}		
								}
							}
						}
						
						if(bDeleted == false)
						{
							if(lOldVersion < 11)
							{
								// The bit rules below are applied after the defaults. One set bit
								// implies others: 0x20 adds 0x1fe0080 before version 11, 0x40000
								// always adds 0x8000000, and 0x800000 always adds 0x10000000.
								// Because they only OR bits in, running them again changes
								// nothing.
								if((newPerms & 0x20) == 0x20)
								{
									newPerms |= 0x1fe0080;
								}
							}
							
							if((newPerms & 0x40000) == 0x40000)
							{
								newPerms |= 0x8000000;
							}
							
							if((newPerms & 0x800000) == 0x800000)
							{
								newPerms |= 0x10000000;
							}
							//update and commit the permission slip
							slip.SetPermissions(newPerms);
							slip.CommitToDB();
						}
					}
					se.close();
					GetServer().PermissionsChanged();
			
					if(lOldVersion < 10)
					{
						Log("Custom Fields...", 0);
						//Commit each custom field
						OTPCustomFieldIterator cfe = GetOTPCustomFieldIterator();
						while(cfe.hasMoreElements() && !GetServer().Done())
						{
							OTPCustomField field = (OTPCustomField)cfe.nextElement();
							// Committing each custom field unchanged is the whole conversion for
							// versions before 10.
							field.CommitToDB(); //Add the converted object
						}
						cfe.close();
						GetServer().CustomFieldChanged();
					}
					
					if(lOldVersion < 11)
					{
						OTPAlarmIterator ae = GetOTPAlarmIterator();
						while(ae.hasMoreElements() && !GetServer().Done())
						{
							OTPAlarm alarm = (OTPAlarm)ae.nextElement();
							// Before version 11, every alarm is reset to not reconciled.
							alarm.SetReconciled((short)0);
							alarm.CommitToDB();
						}
						ae.close();
					}
				}
				// The checkpoint is reached only when no exception was thrown. On failure, the
				// catch shows the not-complete page instead, and finally still clears the busy
				// state.
				CheckpointDB();
				Log("Database upgrade complete.", 0);
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/upgradecomplete.html");
			}
		}
		catch(Exception e)
		{
			Log("Exception in UpgradeDB " + e, 2);
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/upgradenotcomplete.html");
			return;
		}
		finally
		{
			ClearBusy();
		}
	}
	
	//Returns true if the object should be added to database.
	public boolean CheckImportObject(DBObject object)
	{
		boolean bAddToDB = true;
		
		//Check permission slips for duplicates
		//Check event dates to make sure start is less than end
		OTPPermissionSlip testSlip = new OTPPermissionSlip();
		OTPLabel testLabel = new OTPLabel();
		OTPKeyword testKeyword = new OTPKeyword();
		OTPCategory testCategory = new OTPCategory();
		OTPUser testUser = new OTPUser();
		OTPEvent testEvent = new OTPEvent();
	
		Class classType = testEvent.getClass();
		if(classType.isInstance(object)) 
		{
			testEvent = (OTPEvent)object;
			
			// Events whose start is at or after their end are rejected. This includes zero-length
			// events.
			if(testEvent.GetEventStart().getTime() > testEvent.GetEventEnd().getTime())
			{
				bAddToDB = false;
				Log("Ignoring invalid event, start time is greater than end time.", 1);
			}
			else if(testEvent.GetEventStart().getTime() == testEvent.GetEventEnd().getTime())
			{
				bAddToDB = false;
				Log("Ignoring invalid event, start time is exactly equal to end time (zero length event).", 1);
			}
		}
		
		classType = testSlip.getClass();
		if (classType.isInstance(object))
		{
			testSlip = (OTPPermissionSlip)object;
			
			//Check for duplicates and replace older dup with newer
			try
			{
				// Existing slips for the same owner and user are compared by last-modified time.
				// Strictly older ones are removed. An equal or newer one rejects the import.
				OTPPermissionSlipIterator slips = new OTPPermissionSlipIterator(this, testSlip.GetSlipOwner(), testSlip.GetSlipUser());
				while(slips.hasMoreElements() && !GetServer().Done())
				{
					OTPPermissionSlip currentSlip = (OTPPermissionSlip)slips.nextElement();
					if(currentSlip.GetLastModified() < testSlip.GetLastModified())
					{
						Log("Removing duplicate permission slip: " + currentSlip.toString(), 1);
						currentSlip.RemoveFromDB();
					}
					else
					{
						bAddToDB = false;
						Log("Ignoring duplicate permission slip: " + testSlip.toString(), 1);
					}
				}
				slips.close();
			}
			catch(Exception e)
			{
				Log("Error checking for duplicate permissions " + e.toString(), 2);
			}
		}
		
		classType = testLabel.getClass();
		if (classType.isInstance(object))
		{
			testLabel = (OTPLabel)object;
			// Names made only of whitespace count as blank and are rejected, for labels, keywords,
			// categories and users alike.
			if(testLabel.GetName().trim().length() == 0)
			{
				Log("Ignoring blank label", 1);
				bAddToDB = false;
			}
		}
		
		classType = testKeyword.getClass();
		if (classType.isInstance(object))
		{
			testKeyword = (OTPKeyword)object;
			if(testKeyword.GetName().trim().length() == 0)
			{
				Log("Ignoring blank keyword", 1);
				bAddToDB = false;
			}
		}
		
		classType = testCategory.getClass();
		if (classType.isInstance(object))
		{
			testCategory = (OTPCategory)object;
			if(testCategory.GetName().trim().length() == 0)
			{
				Log("Ignoring blank category", 1);
				bAddToDB = false;
			}
		}
		
		classType = testUser.getClass();
		if (classType.isInstance(object))
		{
			testUser = (OTPUser)object;
			if(testUser.GetUserName().trim().length() == 0)
			{
				Log("Ignoring blank " + (testUser.IsGroup() ? "group" : "user"), 1);
				bAddToDB = false;
			}
		}		
		
		return bAddToDB;
	}
}
