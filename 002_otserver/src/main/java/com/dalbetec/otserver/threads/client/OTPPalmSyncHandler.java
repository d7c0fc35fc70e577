/*
 * Runs one HotSync session for a Palm device on its own thread. It checks that the device's user
 * is known to the server, measures the hour gap between the device clock and the server clock,
 * then reconciles the device's datebook with the server's events and, when contacts are active,
 * its address book with the server's contacts. Each pass first walks the device records, matching
 * them to server items through the per-user Palm sync status that holds the device record ID, and
 * applies device deletions, edits and additions to the server subject to sharing permissions. It
 * then walks the server items and pushes deletions, updates and additions back to the device. run
 * sets m_user, m_DateTimeOffset, m_bLastSyncToMe and m_curSyncStart before either pass, and both
 * passes read them.
 */
package com.dalbetec.otserver.threads.client;

import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.client.OTPLock;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.iterators.OTPCustomFieldIterator;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.objects.PalmSyncStatus;
import com.dalbetec.otserver.db.support.PalmSyncUser;
import com.dalbetec.otserver.db.objects.RecurringInfo;
import com.dalbetec.otserver.settings.PalmSyncSettings;
import com.dalbetec.otserver.utils.OTPUtils;
import com.syncbuilder.device.UserInfo;
import com.syncbuilder.storage.Database;
import com.syncbuilder.storage.DatabaseException;
import com.syncbuilder.storage.RecordID;
import com.syncbuilder.storage.address.AppBlock;
import com.syncbuilder.storage.appointment.Record;
import com.syncbuilder.storage.appointment.repeat;
import com.syncbuilder.sync.CancelSyncException;
import com.syncbuilder.sync.Dlp;
import com.syncbuilder.sync.DlpException;
import com.syncbuilder.sync.Link;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One handler serves one device link. Construct it with the server and the link, then start the
 * thread so that run drives the whole session.
 */
public class OTPPalmSyncHandler extends Thread
{
	/**
	 * Device category deleted by RemoveOldOTInfo at the start of every datebook pass.
	 */
	private static final int kOTCategory = 15;
	/**
	 * Written into the device's user info as its last-sync host at the end of a session; run tests
	 * the stored host against 1 to tell whether this server was the last host.
	 */
	private static final int kOTSyncNo = 1;

	private OTPServer m_Server;
	private Link m_Link;
	/**
	 * Device clock minus server clock in milliseconds, in whole hours. It is added to server times
	 * written to the device and subtracted from device times read in. It stays 0 if the device
	 * time cannot be read.
	 */
	private long m_DateTimeOffset;
	/**
	 * Set only by ValidateUser. Every sync-status lookup is keyed by it, so validation must come
	 * before any sync method.
	 */
	private PalmSyncUser m_user;
    /**
     * False when the device last synced with a different host. In that case, unmodified device
     * records whose server sync date is older than this session are still copied to the server.
     */
    private boolean m_bLastSyncToMe;
    /**
     * Start of this session, compared with each item's last sync date.
     */
    private Date m_curSyncStart;

	/**
	 * Indexes into the address AppBlock label array. MapCustomFields reads the four custom labels
	 * at kCustom1 to kCustom4, that is, indexes 14 to 17.
	 */
	public static final int kLastname		= 0;
	public static final int kFirstname		= 1;
	public static final int kCompany		= 2;
	public static final int kPhone1			= 3;
	public static final int kPhone2			= 4;
	public static final int kPhone3			= 5;
	public static final int kPhone4			= 6;
	public static final int kPhone5			= 7;
	public static final int kAddress		= 8;
	public static final int kCity			= 9;
	public static final int kState			= 10;
	public static final int kZip			= 11;
	public static final int kCountry		= 12;
	public static final int kTitle			= 13;
	public static final int kCustom1		= 14;
	public static final int kCustom2		= 15;
	public static final int kCustom3		= 16;
	public static final int kCustom4		= 17;
	public static final int kNote			= 18;

	/**
	 * Phone-type codes, numbered separately from the field indexes above, so kWorkPhone and
	 * kLastname share the value 0.
	 */
	public static final int kWorkPhone		= 0;
	public static final int kHomePhone		= 1;
	public static final int kFax			= 2;
	public static final int kOtherPhone		= 3;
	public static final int kEmail			= 4;
	public static final int kMainPhone		= 5;
	public static final int kPager			= 6;
	public static final int kMobilePhone	= 7;

	/**
	 * Text of the first four custom labels, matching the "Custom N" names that MapCustomFields
	 * uses for server fields that have no stored name.
	 */
	public static final String kCustom1Default = "Custom 1";
	public static final String kCustom2Default = "Custom 2";
	public static final String kCustom3Default = "Custom 3";
	public static final String kCustom4Default = "Custom 4";

	/**
	 * kNumCustomFields sizes m_customMap. kNumCategories sizes m_categoryMap, which MapCategories
	 * indexes by device category slot.
	 */
	public static final int kNumCustomFields = 4;
	public static final int kNumPhoneMapFields = 3;
	public static final int kNumCategories = 16;

	/**
	 * For each of the four device custom labels, the 1-based server custom field number with the
	 * same name, or -1 when none matches. MapCustomFields fills it, and contact conversion
	 * receives this handler.
	 */
	public int[] m_customMap;
	/**
	 * For each device category slot, the unique ID of the server category with the same name, or
	 * -1 when there is none.
	 */
	public int[] m_categoryMap;

	/**
	 * Both maps start at -1, so a label or category without a server match can be told apart from
	 * a real field number or ID.
	 */
	public OTPPalmSyncHandler(OTPServer server, Link link)
	{
		m_Server = server;
		m_Link = link;
		m_DateTimeOffset = 0;
        m_bLastSyncToMe = true;
		m_customMap = new int[kNumCustomFields];

		for (int index = 0; index < kNumCustomFields; index++)
			m_customMap[index] = -1;

		m_categoryMap = new int[kNumCategories];

		for (int index = 0; index < kNumCategories; index++)
			m_categoryMap[index] = -1;
	}

	/**
	 * Steps run in a fixed order: read user info, validate, switch message, record the start time,
	 * compute the offset, sync the datebook, then the address book, stamp this host and end the
	 * HotSync. A cancel or any other exception ends the HotSync with an end code, and errors
	 * raised while ending it are ignored.
	 */
	public void run()
	{
		m_Server.Log("PalmSyncHandler serving " + m_Link.toString(), 0);

		Dlp dlp = m_Link.getDlp();

		try
		{
			// User info is read first because its username selects the server user and its
			// last-sync host sets m_bLastSyncToMe.
			UserInfo uinfo = dlp.getUserInfo();

			// Validate user
			if (ValidateUser(uinfo) == true)
			{
				dlp.switchMessage();
				// Taken before any record is handled; it is the point used to judge which server
				// sync dates predate this session.
				m_curSyncStart = Calendar.getInstance().getTime();

                // Any host value other than 1, which is this server's kOTSyncNo, means another
                // host synced last.
                if(uinfo.getLastSyncHost() != 1)
                    m_bLastSyncToMe = false;

				// Calculate datetime offset
				CalculatePalmDateTimeOffset(dlp);

				m_Server.Log("PalmSyncHandler synchronizing datebook.", 0);

				// The two results are OR-ed, so a failure in either pass marks the session as
				// having errors.
				boolean bErrors = SynchronizeDatebook(dlp);

				if(m_Server.ContactsActive() == true)
				{
					m_Server.Log("PalmSyncHandler synchronizing addressbook.", 0);
					bErrors |= SynchronizeAddressbook(dlp);
				}

				m_Server.Log("PalmSyncHandler synchronization complete.", 0);

				// Stamped even when a pass reported errors, so the next session sees this server
				// as the last host.
				uinfo.setLastSyncHost(kOTSyncNo);
				dlp.setUserInfo(uinfo);

				// A different end code is sent when either pass reported errors.
				if(bErrors)
					dlp.endHotSync(3);
				else
					dlp.endHotSync();
			}
			else
			{
				// An unknown user gets no sync, and nothing on the device or the server is
				// changed.
				m_Server.Log("PalmSyncHandler user not recognized.", 2);
				dlp.endHotSync(2);
			}
		}
		catch (CancelSyncException cse)
		{
			try
			{
				m_Server.Log("PalmSyncHandler synchronization cancelled by user.", 1);
				dlp.endHotSync(2);
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			try
			{
				m_Server.Log("PalmSyncHandler synchronization unknown error.", 2);
				dlp.endHotSync(3);
			}
			catch (Exception e1)
			{
			}
		}
	}

	/**
	 * Accepts the device user only if the server has a main user with that name, and only then
	 * creates m_user. Otherwise it returns false and leaves m_user as it was, which is null for a
	 * new handler.
	 */
	boolean ValidateUser(UserInfo uinfo)
	{
		boolean bValid = false;
				
		// Check user store for user...
		if(m_Server.GetUserMain(uinfo.getUsername()) != null)
		{
			bValid = true;
			m_user = new PalmSyncUser(uinfo.getUsername(), uinfo.getUserID());
		}
			
		return bValid;
	}

	/**
	 * Both calendars have their minutes, seconds and milliseconds zeroed before the subtraction,
	 * so only the difference in hours counts. Example: device 14:52 and server 09:07 on the same
	 * day give 14:00 - 09:00 = +5 hours, or 18,000,000 ms. On any failure the offset keeps its
	 * previous value.
	 */
	void CalculatePalmDateTimeOffset(Dlp dlp)
	{
		try
		{
			Calendar serverCal = Calendar.getInstance();
			Date palmDate = dlp.getTime();

			Calendar palmCal = Calendar.getInstance();
			palmCal.setTime(palmDate);

			palmCal.set(Calendar.MINUTE, 0);
			palmCal.set(Calendar.SECOND, 0);
			palmCal.set(Calendar.MILLISECOND, 0);

			serverCal.set(Calendar.MINUTE, 0);
			serverCal.set(Calendar.SECOND, 0);
			serverCal.set(Calendar.MILLISECOND, 0);

			Date serverDate = serverCal.getTime();

			palmDate = palmCal.getTime();

			m_DateTimeOffset = palmDate.getTime() - serverDate.getTime();
		}
		catch(DlpException dlpE)
		{
			m_Server.Log("PalmSyncHandler DlpException during date time offset calculation for palm:" + dlpE, 2);
		}
		catch(Exception e)
		{
			m_Server.Log("PalmSyncHandler Exception during date time offset calculation for palm:" + e, 2);
		}
	}

	/**
	 * Returns true when an I/O, database or link exception stopped the pass; failures inside the
	 * per-record helpers are only logged. Phase one walks the device records, applies device
	 * changes to the server, and collects in foundEventList the IDs of server events matched to a
	 * device record. Phase two walks the server events and deletes, updates or adds device records
	 * based on that list and each event's sync status.
	 */
	boolean SynchronizeDatebook(Dlp dlp)
	{
		boolean bErrors = false;
		Database dbase = null;

		try
		{
			// RemoveOldOTInfo runs on the opened database before the record walk, and its failures
			// are only logged.
			dbase = dlp.openDB(new com.syncbuilder.storage.appointment.DatabaseImpl());

			// Delete old OT Data
			RemoveOldOTInfo(dbase);

			PalmSyncSettings palmSyncSettings = m_Server.GetPalmSyncSettings();

			Calendar curCalendar = Calendar.getInstance();
			Vector<String> foundEventList = new Vector<String>();
			String serverName = OTPServer.GetServer().GetServerName();
			OTPPermissionSlip permSlip;
			// The user's permissions over their own events. It is reused whenever the creator of
			// an event is this user, which saves a sharing lookup per event.
			OTPPermissionSlip userSlip = OTPServer.GetServer().GetSharing(new OTPName(m_user.GetUserName(), serverName), new OTPName(m_user.GetUserName(), serverName));

			try
			{
				// Get current date, remove time info
				curCalendar.set(curCalendar.get(Calendar.YEAR), curCalendar.get(Calendar.MONTH), curCalendar.get(Calendar.DATE), 0, 0, 0);
				// Example: with SyncBack 7 and SyncForward 30, a session on the 10th at 15:20 gets
				// a window from midnight on the 3rd to midnight 30 days after the 10th, because
				// the end adds 7 + 30 days to the start.
				curCalendar.add(Calendar.DATE, -palmSyncSettings.GetSyncBack());

				Date startDate = curCalendar.getTime();				
				curCalendar.add(Calendar.DATE, palmSyncSettings.GetSyncBack() + palmSyncSettings.GetSyncForward());
				Date endDate = curCalendar.getTime();
				// The server events in this window form eventList. Phase one can append to it an
				// event found by device ID outside the window whose sync status is unsynced.
				DateRange dtRange = new DateRange(startDate, endDate);
							
				// Get events from start of sync back period to end of sync forward period
                Vector<Object> eventList = m_Server.GetEvents(startDate, endDate, m_user.GetUserName(), true, false);

                // Records are fetched by increasing index until getRecord yields null. The record
                // count only guards the first fetch.
                int i = 0;
                Record palmRecord = null;

                if(dbase.getRecordCount() > 0)
                    palmRecord = (Record) dbase.getRecord(i++);

                while(palmRecord != null)
                {
                    // Device records with no end time are skipped entirely.
                    if(palmRecord.end != null)
                    {
                        // A deleted device record removes its matched server event only when the
                        // user may delete that creator's events. Either way the event is marked
                        // found, so phase two will not add it back.
                        if(palmRecord.isDeleted())
                        {
                            OTPEvent event = LocatePalmEvent(eventList, palmRecord);

                            // Do we have this event from Palm?
                            if(event != null)
                            {
                                foundEventList.add(event.GetEventID());

                                // Events this user created use userSlip. Other events need the
                                // sharing grant from their creator to this user.
                                if(event.GetEventCreator().GetUserName().equals(m_user.GetUserName()))
                                    permSlip = userSlip;
                                else
                                    permSlip = OTPServer.GetServer().GetSharing(event.GetEventCreator().GetName(), new OTPName(m_user.GetUserName(), serverName));

                                if(permSlip.CanDeleteEvents())
                                    DeleteServerEvent(event, palmRecord);
                            }
                        }
                        else
                        {
                            OTPEvent event = LocatePalmEvent(eventList, palmRecord);

                            // Do we have this event from Palm?
                            if(event != null)
                            {
                                foundEventList.add(event.GetEventID());

                                if(event.GetEventCreator().GetUserName().equals(m_user.GetUserName()))
                                    permSlip = userSlip;
                                else
                                    permSlip = OTPServer.GetServer().GetSharing(event.GetEventCreator().GetName(), new OTPName(m_user.GetUserName(), serverName));

                                // A modified record that is archived deletes the server event when
                                // that is permitted. Otherwise the record overwrites the server
                                // event when the user has any edit access, meaning a non-empty
                                // access string.
                                if(palmRecord.isModified())
                                {
                                    if(palmRecord.isArchived())
                                    {
                                        if(permSlip.CanDeleteEvents())
                                            DeleteServerEvent(event, palmRecord);
                                    }
                                    else
                                    {
                                        String access = permSlip.GetEditAccessString();

                                        if(access.length() > 0)
                                        {
                                            // Clears any server-side delete mark so the device
                                            // edit brings the event back.
                                            event.SetDeleteFlag(false); // just in case
                                            UpdateServerEvent(event, palmRecord, access);
                                        }
                                    }
                                }
                                else
                                {
                                    PalmSyncStatus syncStat = event.GetPalmSyncStatus(m_user);

                                    // Palm last synced with another host: refresh the server event from the Palm record
                                    if(!event.IsDeleted() && syncStat.IsSynched() && !m_bLastSyncToMe && syncStat.GetLastSyncDate().before(m_curSyncStart))
                                    {
                                        String access = permSlip.GetEditAccessString();

                                        if(access.length() > 0)
                                        {
                                            UpdateServerEvent(event, palmRecord, access);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // No windowed server event claims this record, so it is converted
                                // into a fresh event with the default access string and the offset
                                // removed, and its own times decide what happens next.
                                OTPEvent newEvent = CreateNewEvent();
                                String access = "TDNLKCAIU";
                                newEvent.SetEventContents(m_user.GetUserName(), palmRecord, 0 - m_DateTimeOffset, access);

                                // Records outside the sync window are ignored. Otherwise the whole
                                // database is searched by device record ID, in case the event
                                // exists but was not in the window list.
                                if(newEvent.TimesIntersect(dtRange, false))
                                {
                                    OTPEvent curEvent = OTPServer.GetServer().GetDBAccess().GetEventByPalmID(m_user, palmRecord.getID());

                                    // Unknown to the server: a live record becomes a new server
                                    // event, and an archived one is dropped.
                                    if(curEvent == null)
                                    {
                                        if(!palmRecord.isArchived())
                                            AddServerEvent(newEvent, palmRecord.getID());
                                    }
                                    else if(palmRecord.isModified())
                                    {
                                        // Known but outside the window list and edited on the
                                        // device: the same delete or update rules apply as for a
                                        // windowed match.
                                        if(curEvent.GetEventCreator().GetUserName().equals(m_user.GetUserName()))
                                            permSlip = userSlip;
                                        else
                                            permSlip = OTPServer.GetServer().GetSharing(curEvent.GetEventCreator().GetName(), new OTPName(m_user.GetUserName(), serverName));

                                        if(palmRecord.isArchived())
                                        {
                                            if(permSlip.CanDeleteEvents())
                                                DeleteServerEvent(curEvent, palmRecord);
                                        }
                                        else
                                        {
                                            access = permSlip.GetEditAccessString();

                                            if(access.length() > 0)
                                            {
                                                curEvent.SetDeleteFlag(false); // just in case
                                                UpdateServerEvent(curEvent, palmRecord, access);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        PalmSyncStatus syncStat = curEvent.GetPalmSyncStatus(m_user);

                                        // An unsynced server copy is appended to eventList and
                                        // marked found, so phase two writes the server version
                                        // onto this device record.
                                        if(!syncStat.IsSynched())
                                        {
                                            eventList.add(curEvent);
                                            foundEventList.add(curEvent.GetEventID());
                                        }
                                        else if(!curEvent.IsDeleted() && !m_bLastSyncToMe && syncStat.GetLastSyncDate().before(m_curSyncStart))
                                        {
                                            // When the server copy is synced and not deleted, it
                                            // is refreshed from the device under the same
                                            // other-host rule as windowed matches.
                                            if(curEvent.GetEventCreator().GetUserName().equals(m_user.GetUserName()))
                                                permSlip = userSlip;
                                            else
                                                permSlip = OTPServer.GetServer().GetSharing(curEvent.GetEventCreator().GetName(), new OTPName(m_user.GetUserName(), serverName));

                                            access = permSlip.GetEditAccessString();

                                            if(access.length() > 0)
                                            {
                                                UpdateServerEvent(curEvent, palmRecord, access);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    palmRecord = (Record) dbase.getRecord(i++);
                }

                // Phase two: events with a sync status are deleted from, updated on or added back
                // to the device; events without one are added unless they are deleted or already
                // matched.
                Enumeration e = eventList.elements();

                while(e.hasMoreElements())
                {
                    OTPEvent event = (OTPEvent)e.nextElement();
                    PalmSyncStatus status = event.GetPalmSyncStatus(m_user);

                    if(status != null)
                    {
                        // A server-deleted event is removed from the device only while its sync
                        // status is unsynced; a synced one is left alone.
                        if(event.IsDeleted())
                        {
                            if(!status.IsSynched())
                                DeletePalmEvent(dbase, event);
                        }
                        else
                        {
                            // Matched in phase one: the device record is rewritten only when the
                            // server copy is unsynced.
                            if(foundEventList.contains(event.GetEventID()))
                            {
                                if(!status.IsSynched())
                                    UpdatePalmEvent(dbase, event);
                            }
                            else
                            {
                                // The event has a sync status but no device record was seen, so it
                                // is added again. A private event needs the creator's grant to
                                // view private events; without it, the user's sync status is
                                // removed instead.
                                if(event.GetEventCreator().GetUserName().equals(m_user.GetUserName()))
                                    permSlip = userSlip;
                                else
                                    permSlip = OTPServer.GetServer().GetSharing(event.GetEventCreator().GetName(), new OTPName(m_user.GetUserName(), serverName));

                                if(!event.IsPrivate() || (event.IsPrivate() && permSlip.CanViewPrivateEvents()))
                                    AddPalmEvent(dbase, event);
                                else
                                    event.RemoveSyncStatus(m_user);
                            }
                        }
                    }
                    else
                    {
                        // Never synced to this device: it is added unless it is deleted, already
                        // matched, or private without view permission.
                        if(!event.IsDeleted() && !foundEventList.contains(event.GetEventID()))
                        {
                            if(event.GetEventCreator().GetUserName().equals(m_user.GetUserName()))
                                permSlip = userSlip;
                            else
                                permSlip = OTPServer.GetServer().GetSharing(event.GetEventCreator().GetName(), new OTPName(m_user.GetUserName(), serverName));

                            if(!event.IsPrivate() || (event.IsPrivate() && permSlip.CanViewPrivateEvents()))
                            AddPalmEvent(dbase, event);
                        }
                    }
                }

                // Reached only when both phases finish without an I/O or database exception; an
                // exception skips the purge, the flag reset and the close.
                dbase.purgeRecords();
                dbase.resetFlags();
                dbase.close();
			}
			catch(IOException e)
			{
				m_Server.Log("PalmSyncHandler IOException during event sync to palm:" + e, 2);
				bErrors = true;
			}
			catch(DatabaseException e)
			{
				m_Server.Log("PalmSyncHandler DatabaseException during event sync to palm:" + e, 2);
				bErrors = true;
			}
		}
		catch(DlpException de)
		{
			m_Server.Log("PalmSyncHandler DlpException during event sync for palm:" + de, 2);
			m_Server.Log("Error code:" + de.getCode(), 2);
			bErrors = true;
		}	

		return bErrors;
	}

	/**
	 * Linear search for the first event whose sync status for this user holds the given record ID,
	 * returning null when none does. The matching records cost one status lookup per event for
	 * each device record.
	 */
	OTPEvent LocatePalmEvent(Vector eventList, com.syncbuilder.storage.Record palmRecord)
	{
		OTPEvent event = null;
		OTPEvent foundEvent = null;
		Enumeration e = eventList.elements();

		while(e.hasMoreElements())
        {
            event = (OTPEvent)e.nextElement();
            PalmSyncStatus status = event.GetPalmSyncStatus(m_user);

            if((status != null) && (status.GetObjectID().equals(palmRecord.getID())))
            {
                foundEvent = event;
                break;
            }
        }

		return foundEvent;
	}

	/**
	 * The user's sync status is removed before the database delete, then listeners are told that
	 * events changed.
	 */
	void DeleteServerEvent(OTPEvent event, com.syncbuilder.storage.Record palmRecord)
	{
		// Remove id and sync status from event
		OTPUtils.Log("Palm Sync deleting event from server: " + event.GetEventID(), 0);
		event.RemoveSyncStatus(m_user);
		// Delete event from database
		OTPServer.GetServer().GetDBAccess().DeleteEvent(event);
		OTPServer.GetServer().EventsChanged();
	}

	/**
	 * Removes this user from the attendees by "name@server" path, raises the revision by one,
	 * stamps and then removes the user's sync status, and saves the event.
	 */
	void DeleteUserFromEvent(OTPEvent event, com.syncbuilder.storage.Record palmRecord)
	{
		// Remove user from attendees and clear sync status
		OTPUtils.Log("Palm Sync removing user " + m_user.GetUserName() + "from event: " + event.GetEventID(), 0);

		String path = m_user.GetUserName() + "@" + OTPServer.GetServer().GetServerName();
		event.RemoveAttendee(path);
        event.SetRevision(event.GetRevision() + 1);
        event.Synched(m_user, palmRecord.getID());
		event.RemoveSyncStatus(m_user);
		// Save event to database
        event.CommitToDB();
        OTPServer.GetServer().EventsChanged();
	}

	/**
	 * The device record is deleted first. If that throws, the server event keeps its sync status
	 * and stays in the database.
	 */
	void DeletePalmEvent(Database dbase, OTPEvent event)
	{
		OTPUtils.Log("Palm Sync deleting event from palm: " + event.GetEventID(), 0);
		PalmSyncStatus status;

		try
		{
			status = event.GetPalmSyncStatus(m_user);
			dbase.deleteRecord(status.GetObjectID());
			// Remove id and sync status from event
			event.RemoveSyncStatus(m_user);
			// Delete event from database
			OTPServer.GetServer().GetDBAccess().DeleteEvent(event);
		}
		catch(DatabaseException dbe)
		{
			// Unable to delete
			OTPUtils.Log("Unable to delete event: " + event.GetEventID() + " on palm.", 2);
		}
	}

	/**
	 * The event is linked to the device record ID before its first save, so the stored event
	 * already carries its sync status.
	 */
	void AddServerEvent(OTPEvent newEvent, RecordID id)
	{
		newEvent.Synched(m_user, id);
		// Save new event to database
		newEvent.CommitToDB();
		OTPUtils.Log("Palm Sync adding event: " + newEvent.GetEventID() + " to server from Palm.", 0);
		OTPServer.GetServer().EventsChanged();
	}

	/**
	 * Fills a new device record from the event. A repeating event goes through
	 * TransferRecurringInfo, which writes one or more records and links the event itself. A
	 * one-off event is written here, and its record ID, available only after putRecord, goes into
	 * its sync status.
	 */
	void AddPalmEvent(Database dbase, OTPEvent event)
	{
		OTPUtils.Log("Adding event " + event.GetEventID() + " to Palm from server.", 0);
		Record record = (Record) dbase.createRecord();

		TransferEventInfo(event, record);

		RecurringInfo recurInfo = event.GetRecurringInfo();

		try
		{
			if(recurInfo.DoesRepeat())
				TransferRecurringInfo(event, dbase, record);
			else
			{
				dbase.putRecord(record);
				RecordID recordID = record.getID();
				event.Synched(m_user, recordID);
				event.CommitToDB();
			}
		}
		catch(DatabaseException de)
		{
			OTPUtils.Log("Unable to add event: " + event.GetEventID() + " to palm.", 2);
		}
	}

	/**
	 * The revision is read before SetEventContents and stored plus one, so the result is one more
	 * than the revision before the update, whatever the copy set. Example: revision 4 before the
	 * call becomes 5.
	 */
	void UpdateServerEvent(OTPEvent event, Record palmRecord, String access)
	{
		OTPUtils.Log("Palm Sync updating event on server: " + event.GetEventID(), 0);
		int savedRevision = event.GetRevision();
		event.SetEventContents(m_user.GetUserName(), palmRecord, 0 - m_DateTimeOffset, access);
		savedRevision++;
		event.SetRevision(savedRevision);
		event.Synched(m_user, palmRecord.getID());
		// Save updated event to database
        event.CommitToDB();
		OTPServer.GetServer().EventsChanged();
	}

	/**
	 * Recurrences that DoesNotMapToPalm rejects are deleted and added again, which can split them
	 * into several records. Other events are rewritten in place under the stored record ID.
	 */
	void UpdatePalmEvent(Database dbase, OTPEvent event)
	{
		OTPUtils.Log("Palm Sync updating event on palm: " + event.GetEventID(), 0);
		// Get the PalmSyncStatus for this palm
		PalmSyncStatus status = event.GetPalmSyncStatus(m_user);

		try
		{
			// Any exception from the device database here leaves the event's sync status as it was
			// before the call.
			if(DoesNotMapToPalm(event.GetRecurringInfo()) == true)
			{
				// Delete old record from palm
				RecordID recordID = status.GetObjectID();
				dbase.deleteRecord(recordID);
				// Remove sync status and save
				event.RemoveSyncStatus(m_user);
                // Saved without a sync status before the new add, so if the add fails the event is
                // not left pointing at the deleted record.
                event.CommitToDB();
				// Add new record, update sync status and save again
				AddPalmEvent(dbase, event);
			}
			else
			{
				// Create a new record object
				Record curRecord = (Record) dbase.createRecord();
				// Modify uid to match palm uid
				RecordID recordID = status.GetObjectID();
				curRecord.setID(recordID);
				TransferEventInfo(event, curRecord);
				TransferRecurringInfo(event, dbase, curRecord);
				// Save event to palm
				dbase.putRecord(curRecord);
				event.Synched(m_user, curRecord.getID());
				// Save event to database
                event.CommitToDB();
			}
		}
		catch(DatabaseException de)
		{
			OTPUtils.Log("Unable to update event: " + event.GetEventID() + " on palm.", 2);
		}
	}

	/**
	 * Returns true for three patterns, each of which TransferRecurringInfo also expands through
	 * GenerateRecordsForEventOccurances: daily with daily exceptions 62 and a frequency above 1
	 * that is not a multiple of 5; weekly with frequency 0 and weekly exceptions other than 31;
	 * and monthly with frequency 0. Example: daily, 62, frequency 10 maps, since 10 % 5 == 0,
	 * while frequency 3 does not.
	 */
	boolean DoesNotMapToPalm(RecurringInfo recurInfo)
	{
		boolean bDoesNotMap = false;

		if(recurInfo.m_HowOften == 1)
		{
			if(recurInfo.m_DailyExceptions == 62 && recurInfo.m_Frequency > 1 && (recurInfo.m_Frequency % 5) != 0)
				bDoesNotMap = true;
		}
		else if(recurInfo.m_HowOften == 2)
		{
			if((recurInfo.m_Frequency == 0) && (recurInfo.m_WeeklyExceptions != 31))
				bDoesNotMap = true;
		}
		else if(recurInfo.m_HowOften == 3)
		{
			if(recurInfo.m_Frequency == 0)
				bDoesNotMap = true;
		}

		return bDoesNotMap;
	}

	/**
	 * Each new event gets a fresh ID before it is filled.
	 */
	OTPEvent CreateNewEvent()
	{
		OTPEvent newEvent = new OTPEvent();

		newEvent.InitID();

		return newEvent;
	}

	/**
	 * Deletes device category kOTCategory. A failure is logged and the sync goes on.
	 */
	void RemoveOldOTInfo(Database dbase)
	{
		try
		{
			dbase.deleteCategory(kOTCategory);
		}
		catch(DatabaseException e)
		{
			m_Server.Log("PalmSyncHandler DatabaseException during old event removal from palm:" + e, 2);
		}
	}

	/**
	 * Copies name, times, agenda and privacy into the device record. Both times are shifted by
	 * m_DateTimeOffset on copies, so the server event's own dates stay unchanged. Example: a 09:00
	 * server start with a +5 hour offset is written as 14:00. An empty agenda leaves the note
	 * untouched, and a non-private event leaves the secret flag untouched.
	 */
	void TransferEventInfo(OTPEvent event, Record palmRecord)
	{
		Date startDate = (new Date(event.GetEventStart().getTime()));
		Date endDate = (new Date(event.GetEventEnd().getTime()));
		long time1 = startDate.getTime();
		long time2 = endDate.getTime();
		time1 = time1 + m_DateTimeOffset;
		time2 = time2 + m_DateTimeOffset;
		startDate.setTime(time1);
		endDate.setTime(time2);
		
		palmRecord.description = event.GetEventName();
		palmRecord.begin = startDate;
		palmRecord.end = endDate;

		String agenda = event.GetEventAgenda();

		if(agenda.length() > 0)
			palmRecord.note = agenda;

		if(event.IsPrivate() == true)
			palmRecord.setSecret(true);
	}

	/**
	 * Sets the repeat end and the exception dates, each shifted by the offset, then maps the
	 * pattern by m_HowOften as 1 daily, 2 weekly, 3 monthly or 4 yearly. Each listed case either
	 * writes the record and links the event, or hands off to GenerateRecordsForEventOccurances.
	 * Any other value writes nothing. A DatabaseException is logged here and not rethrown.
	 */
	void TransferRecurringInfo(OTPEvent event, Database dbase, Record palmRecord)
	{
		RecurringInfo recurInfo = event.GetRecurringInfo();

		try
		{
			// Copied before shifting, so the server's repeat-until date is not changed.
			palmRecord.repeatEnd = (new Date(recurInfo.m_RepeatUntil.getTime()));
			long newEnd = palmRecord.repeatEnd.getTime();
			newEnd = newEnd + m_DateTimeOffset;
			palmRecord.repeatEnd.setTime(newEnd);
			// Sized to the exception count and filled in enumeration order, each entry a shifted
			// copy.
			palmRecord.exceptions = new Date[recurInfo.m_exceptions.size()];
			int count = 0;
			Enumeration e = recurInfo.m_exceptions.elements();

			while(e.hasMoreElements())
			{
				Date except = new Date(((Date)e.nextElement()).getTime());
				newEnd = except.getTime();
				newEnd = newEnd + m_DateTimeOffset;
				except.setTime(newEnd);
				palmRecord.exceptions[count++] = except;
			}

			switch(recurInfo.m_HowOften)
			{
				case 1: // daily
					// Only a daily-exceptions value of exactly 62 sets bExcludeWeekends.
					boolean bExcludeWeekends = (recurInfo.m_DailyExceptions == 62) ? true : false;
					int nFrequency = recurInfo.m_Frequency;

					// After -1 becomes 2, a frequency of 1 with weekends excluded is turned into
					// 0, which takes the weekday path below.
					if(nFrequency == -1)
						nFrequency = 2; // invalid
					if(nFrequency == 1 && bExcludeWeekends)
						nFrequency = 0;
					// Frequency 0 gives one weekly record with frequency 1. Weekday i is set for
					// each bit i of m_DailyExceptions, with bit 0 going to repeatWeekdays[0].
					if(nFrequency == 0)
					{
						palmRecord.repeatType = repeat.Weekly;
						palmRecord.repeatFrequency = 1;

						for(int i = 0;i < 7;i++)
						{
							if(((1 << i) & recurInfo.m_DailyExceptions) != 0)
								palmRecord.repeatWeekdays[i] = true;
						}

						dbase.putRecord(palmRecord);
						RecordID recordID = palmRecord.getID();
						event.Synched(m_user, recordID);
						event.CommitToDB();

						break;
					}

					palmRecord.repeatFrequency = nFrequency;

					// Weekends excluded with a frequency above 1: a multiple of 5 becomes a weekly
					// repeat on the start's weekday every frequency/5 weeks, so frequency 10 gives
					// every 2 weeks. Any other frequency is expanded into several records.
					if(bExcludeWeekends)
					{
						palmRecord.repeatType = repeat.Weekly;

						if(nFrequency % 5 == 0)
						{
							Calendar curCal = Calendar.getInstance();
							curCal.setTime(event.GetEventStart());
							// DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives the 0-based
							// repeatWeekdays index.
							palmRecord.repeatWeekdays[curCal.get(Calendar.DAY_OF_WEEK) - 1] = true;
							palmRecord.repeatFrequency = nFrequency/5;
							dbase.putRecord(palmRecord);
							RecordID recordID = palmRecord.getID();
							event.Synched(m_user, recordID);
							event.CommitToDB();
						}
						else
						{
							// Don't support every other/third etc weekdays on Palm
							GenerateRecordsForEventOccurances(event, dbase, palmRecord, false);
						}
					}
					else
					{
						// Without the weekend exclusion the record is a plain daily repeat every
						// nFrequency days.
						palmRecord.repeatType = repeat.Daily;

						dbase.putRecord(palmRecord);
						RecordID recordID = palmRecord.getID();
						event.Synched(m_user, recordID);
						event.CommitToDB();
					}
				break;

				case 2: // weekly
					nFrequency = recurInfo.m_Frequency;

					if(nFrequency == -1)
						nFrequency = 2; // invalid

					// Weekly with frequency 0 and weekly exceptions other than 31 is turned into
					// monthly-by-day records, one per distinct position. bLastWeekOnly is true
					// when bit 4 of the weekly exceptions is set and bit 3 is clear; 16 gives true
					// and 24 gives false.
					if(nFrequency == 0 && (recurInfo.m_WeeklyExceptions != 31))
					{
						palmRecord.repeatFrequency = 1;
						palmRecord.repeatType = repeat.MonthlyByDay;
						boolean bLastWeekOnly = ((recurInfo.m_WeeklyExceptions & (1 << 4)) != 0) &&
												((recurInfo.m_WeeklyExceptions & (1 << 3)) == 0);

						GenerateRecordsForEventOccurances(event, dbase, palmRecord, bLastWeekOnly);
					}
					else
					{
						// Otherwise frequency 0 is treated as every week, and the weekdays come
						// from the bits of m_DailyExceptions as in the daily case.
						if(nFrequency == 0)
							nFrequency = 1;
						
						palmRecord.repeatFrequency = nFrequency;
						palmRecord.repeatType = repeat.Weekly;

						for(int i = 0;i < 7;i++)
						{
							if(((1 << i) & recurInfo.m_DailyExceptions) != 0)
								palmRecord.repeatWeekdays[i] = true;
						}

						dbase.putRecord(palmRecord);
						RecordID recordID = palmRecord.getID();
						event.Synched(m_user, recordID);
						event.CommitToDB();
					}
				break;

				case 3: // monthly
					// Monthly with frequency 0 is expanded into by-date records.
					if(recurInfo.m_Frequency == 0)
					{
						palmRecord.repeatFrequency = 1;
						palmRecord.repeatType = repeat.MonthlyByDate;

						GenerateRecordsForEventOccurances(event, dbase, palmRecord, false);
					}
					else
					{
						palmRecord.repeatFrequency = recurInfo.m_Frequency;

						// If either exception mask is 0 the repeat is by date. Otherwise it is by
						// day, using the lowest set week bit and the lowest set weekday bit.
						// Example: weekly exceptions 4 (bit 2) and daily exceptions 2 (bit 1) give
						// repeatDay 7*2 + 1 = 15.
						if(recurInfo.m_DailyExceptions == 0 || recurInfo.m_WeeklyExceptions == 0)
							palmRecord.repeatType = repeat.MonthlyByDate;
						else
						{
							palmRecord.repeatType = repeat.MonthlyByDay;
							int nWeek, nDayOfWeek;

							// With no bit set among bits 0 to 4, nWeek ends at 5; likewise
							// nDayOfWeek ends at 7 with no bit set among bits 0 to 6.
							for(nWeek = 0; nWeek < 5; nWeek++)
							{
								if(((1 << nWeek) & recurInfo.m_WeeklyExceptions) != 0)
									break;
							}

							for(nDayOfWeek = 0; nDayOfWeek < 7; nDayOfWeek++)
							{
								if(((1 << nDayOfWeek) & recurInfo.m_DailyExceptions) != 0)
									break;
							}

							palmRecord.repeatDay = (7 * nWeek) + nDayOfWeek;
						}

						dbase.putRecord(palmRecord);
						RecordID recordID = palmRecord.getID();
						event.Synched(m_user, recordID);
						event.CommitToDB();
					}
				break;

				// Yearly copies the frequency unchanged.
				case 4: // yearly
					// Set repeat frequency
					palmRecord.repeatFrequency = recurInfo.m_Frequency;
					// Set repeat type to yearly
					palmRecord.repeatType = repeat.Yearly;
					// Save event to palm
					dbase.putRecord(palmRecord);
					RecordID recordID = palmRecord.getID();
					event.Synched(m_user, recordID);
					// Save event and sync status to server
					event.CommitToDB();
				break;
			};
		}
		catch(DatabaseException e)
		{
			m_Server.Log("PalmSyncHandler DatabaseException during event addition to palm:" + e, 2);
		}
	}

	/**
	 * Splits one repeating event into several device records, each a copy of palmRecord with its
	 * own start. The first record rewrites the original server event through UpdateServerEvent,
	 * and each later one becomes a new server event copied from it, each linked to its own record
	 * ID. All of these server events use the default access string.
	 */
	void GenerateRecordsForEventOccurances(OTPEvent event, Database dbase, Record palmRecord, boolean bLastWeekOnly)
	{
		Record newRecord;

		Calendar calendar = Calendar.getInstance();
		int nDayOfWeek, whichDate;
		boolean[] daysOfMonth = new boolean[35];
		int i, count, whichDay, whichWeek;
		boolean bNewWeek, bFirst;
				
		String access = "TDNLKCAIU"; // Default everything
				
		try
		{
			// This branch is reached from the daily weekday-only case whose frequency is not a
			// multiple of 5, so repeatFrequency is the step in weekdays and that many records are
			// built.
			if(palmRecord.repeatType == repeat.Weekly)
			{
				// Mark the day the event starts on and the earlier days
				// of the week at the repeat interval
				newRecord = CopyPalmRecord(palmRecord);
				calendar.setTime(event.GetEventStart());
				// 0-based weekday of the event start.
				nDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
				newRecord.repeatWeekdays[nDayOfWeek] = true;
						
				// Example: a Thursday start (index 4) with step 2 also marks Tuesday (2) and
				// Sunday (0), then stops at -2.
				nDayOfWeek -= palmRecord.repeatFrequency;

				while(nDayOfWeek >= 0)
				{
					newRecord.repeatWeekdays[nDayOfWeek] = true;
					nDayOfWeek -= palmRecord.repeatFrequency;
				}

				count = 0;
				bNewWeek = false;
				bFirst = true;
						
				// For each record the calendar moves forward one day at a time. Reaching Saturday
				// jumps two days to Monday and closes the current record, and each full step of
				// repeatFrequency days before that marks the weekday reached.
				for(i = 0;i < palmRecord.repeatFrequency;i++)
				{
					while(bNewWeek == false)
					{
						while(count < palmRecord.repeatFrequency)
						{
							calendar.add(Calendar.DATE, 1);
							count++;

							if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
							{
								calendar.add(Calendar.DATE, 2);
								bNewWeek = true;
								break;
							}
						}

						if(bNewWeek == false)
						{
							newRecord.repeatWeekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1] = true;
							count = 0;
						}
					}

					// The record has to be written before its ID is used for the server link
					// below.
					dbase.putRecord(newRecord);

					if(bFirst)
					{
						bFirst = false;
						UpdateServerEvent(event, newRecord, access);
					}
					else
					{
						OTPEvent newEvent = CreateNewEvent();
						newEvent.CopyFromEvent(event);
						newEvent.SetEventContents(m_user.GetUserName(), newRecord, 0 - m_DateTimeOffset, access);
						newEvent.Synched(m_user, newRecord.getID());
						newEvent.CommitToDB();
					}
							
					// The next record starts on the date the calendar reached, at the event's
					// start time plus the offset, and keeps the original duration.
					newRecord = CopyPalmRecord(palmRecord);
					newRecord.begin.setTime(calendar.getTime().getTime() + m_DateTimeOffset);
					newRecord.end.setTime(newRecord.begin.getTime() + (palmRecord.end.getTime() - palmRecord.begin.getTime()));
					bNewWeek = false;
				}
			}
			else // every x months on day y or date z
			{
				// By-day or by-date branch: gathers the occurrences in the month after the event
				// start and writes one record per distinct position, tracked in daysOfMonth.
				for(i = 0;i < 35;i++)
					daysOfMonth[i] = false;

				calendar = Calendar.getInstance();
				calendar.setTime(event.GetEventStart());
				calendar.add(Calendar.MONTH, 1);
				DateRange dtRange = new DateRange(event.GetEventStart(), calendar.getTime());

				Vector occurances = event.GetEventOccurances(dtRange);

				bFirst = true;
				Enumeration e = occurances.elements();

				// The loop stops early once m_Server.Done() returns true.
				while(e.hasMoreElements() && m_Server.Done() == false)
				{
					EventOccurance occurance = (EventOccurance)e.nextElement();
					calendar.setTime(occurance.GetStartDate());

					if(palmRecord.repeatType == repeat.MonthlyByDay)
					{
						// By-day position is the week of the month times 7 plus the weekday, both
						// 0-based; with bLastWeekOnly a fourth-week occurrence is stored as 28 +
						// weekday. Example: the second Tuesday gives 1*7 + 2 = 9.
						whichWeek = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) - 1;
						whichDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;

						if((whichWeek == 3) && bLastWeekOnly) // only support last week
							whichDate = 28 + whichDay;
						else
							whichDate = whichWeek * 7 + whichDay;
					}
					else
						whichDate = calendar.get(Calendar.DATE);

					// By-date positions are the day of month, from 1 to 31. Only the first
					// occurrence at each position creates a record; later ones at the same
					// position are skipped.
					if(daysOfMonth[whichDate] == false)
					{
						daysOfMonth[whichDate] = true;

						newRecord = CopyPalmRecord(palmRecord);
						newRecord.begin.setTime(occurance.GetStartDate().getTime() + m_DateTimeOffset);
						newRecord.end.setTime(occurance.GetEndDate().getTime() + m_DateTimeOffset);

						if(palmRecord.repeatType == repeat.MonthlyByDay)
							newRecord.repeatDay = whichDate;
								
						dbase.putRecord(newRecord);

						if(bFirst)
						{
							bFirst = false;
							UpdateServerEvent(event, newRecord, access);
						}
						else
						{
							OTPEvent newEvent = CreateNewEvent();
							newEvent.CopyFromEvent(event);
							newEvent.SetEventContents(m_user.GetUserName(), newRecord, 0 - m_DateTimeOffset, access);
							newEvent.Synched(m_user, newRecord.getID());
							newEvent.CommitToDB();
						}
					}
				}
			}
		}
		catch(DatabaseException e)
		{
			m_Server.Log("PalmSyncHandler DatabaseException during event addition to palm:" + e, 2);
		}
	}

	/**
	 * Dates are copied into the new record's own begin, end and repeatEnd objects, so changing the
	 * copy's times leaves the source unchanged. Exceptions, weekdays and repeatDay are not copied.
	 */
	Record CopyPalmRecord(Record recordIn)
	{
		Record newRecord = new Record();

		newRecord.begin.setTime(recordIn.begin.getTime());
		newRecord.end.setTime(recordIn.end.getTime());
		newRecord.description = recordIn.description;
		newRecord.note = recordIn.note;
		newRecord.setSecret(recordIn.isSecret());
		newRecord.repeatType = recordIn.repeatType;
		newRecord.repeatEnd = new Date(recordIn.repeatEnd.getTime());
		newRecord.repeatFrequency = recordIn.repeatFrequency;

		return newRecord;
	}

	/**
	 * Same two-phase shape as the datebook pass, but with no date window and no archive handling.
	 * Each matched contact is locked on the server before a device change is applied, and a
	 * contact locked elsewhere marks the pass as errored. Purge and flag reset are skipped when
	 * there are errors, while close still runs unless an exception was thrown.
	 */
	boolean SynchronizeAddressbook(Dlp dlp)
	{
		boolean bErrors = false;

		try
		{
			Database dbase = dlp.openDB(new com.syncbuilder.storage.address.DatabaseImpl());

			AppBlock ab = (AppBlock) dbase.getAppBlock();

			// Both maps must be filled before any contact is converted, since the conversions
			// receive this handler.
			MapCustomFields(ab);
			MapCategories(ab);

			Vector<Object> contactList = new Vector<Object>();
			Vector<String> foundContactList = new Vector<String>();
			
			try
			{	
				contactList = m_Server.GetContacts(m_user.GetUserName(), true, false);
				String serverName = OTPServer.GetServer().GetServerName();
				// Only the user's own permission slip is used, to decide whether new device
				// contacts may be added.
				OTPPermissionSlip permSlip = OTPServer.GetServer().GetSharing(new OTPName(m_user.GetUserName(), serverName), new OTPName(m_user.GetUserName(), serverName));

                int i = 0;
                com.syncbuilder.storage.address.Record palmRecord = null;

                if(dbase.getRecordCount() > 0)
                    palmRecord = (com.syncbuilder.storage.address.Record) dbase.getRecord(i++);

                while(palmRecord != null)
                {
                    // A device record with no matching server contact becomes a new server contact
                    // only when it is not deleted and the user may add contacts.
                    OTPContact contact = LocatePalmContact(contactList, palmRecord);

                    // Do we have this contact from Palm?
                    if(contact != null)
                    {
                        foundContactList.add(contact.GetID());

                        // Try to lock contact on server
                        OTPLock newLock = OTPServer.GetServer().LockContact(contact.GetID());

                        // The lock is released after the change. On a failed lock the contact is
                        // still in foundContactList, so phase two will not add a duplicate to the
                        // device.
                        if(newLock != null)
                        {
                            if(palmRecord.isDeleted())
                                DeleteServerContact(contact);
                            else
                            {
                                if(palmRecord.isModified())
                                {
                                    contact.SetDeleteFlag(false); // just in case
                                    UpdateServerContact(contact, palmRecord, ab);
                                }
                                else
                                {
                                    PalmSyncStatus syncStat = contact.GetPalmSyncStatus(m_user);

                                    if(!contact.IsDeleted() && syncStat.IsSynched() && !m_bLastSyncToMe && syncStat.GetLastSyncDate().before(m_curSyncStart))
                                        UpdateServerContact(contact, palmRecord, ab);
                                }
                            }

                            OTPServer.GetServer().UnlockContact(contact.GetID(), newLock.GetClientID());
                        }
                        else
                        {
                            // Unable to update contact due to lock
                            OTPUtils.Log("Unable to update contact " + contact.GetID() + " on server, already locked by another user.", 2);
                            bErrors = true;
                        }
                    }
                    else if(!palmRecord.isDeleted() && permSlip.CanAddContacts())
                        AddServerContact(palmRecord, ab);

                    palmRecord = (com.syncbuilder.storage.address.Record) dbase.getRecord(i++);
                }

				Enumeration e = contactList.elements();

				while(e.hasMoreElements())
				{
					OTPContact contact = (OTPContact)e.nextElement();

					PalmSyncStatus status = contact.GetPalmSyncStatus(m_user);

					if(status != null)
					{
						// Unlike events, a server-deleted contact with a sync status is removed
						// from the device whatever its sync state.
						if(contact.IsDeleted())
							DeletePalmContact(dbase, contact);
						else
						{
							// A matched contact is rewritten on the device only when its sync
							// status is unsynced. A contact with a sync status whose device record
							// was not seen is added again.
							if(foundContactList.contains(contact.GetID()))
							{
								if(!status.IsSynched())
									UpdatePalmContact(dbase, contact, ab);
							}
							else
								AddPalmContact(dbase, contact, ab);
						}
					}
					else
					{
						if(!contact.IsDeleted())
							AddPalmContact(dbase, contact, ab);
					}
				}
                // The purge and flag reset are skipped when any contact could not be locked.
                if(!bErrors)
                {
                    dbase.purgeRecords();
                    dbase.resetFlags();
                }
                dbase.close();
            }
			catch(IOException e)
			{
				m_Server.Log("PalmSyncHandler IOException during addressbook sync to palm:" + e, 2);
				bErrors = true;
			}
		}
		catch(DatabaseException e)
		{
			m_Server.Log("PalmSyncHandler DatabaseException during addressbook sync:" + e, 2);
			bErrors = true;
		}
		catch(DlpException de)
		{
			m_Server.Log("PalmSyncHandler DlpException during addressbook sync for palm:" + de, 2);
			bErrors = true;
		}

		return bErrors;
	}

	/**
	 * Linear search for the first contact whose sync status for this user holds the given record
	 * ID, returning null when none does.
	 */
	OTPContact LocatePalmContact(Vector contactList, com.syncbuilder.storage.Record palmRecord)
	{
		OTPContact contact = null;
		OTPContact foundContact = null;
		Enumeration e = contactList.elements();

		while(e.hasMoreElements())
        {
            contact = (OTPContact)e.nextElement();
            PalmSyncStatus status = contact.GetPalmSyncStatus(m_user);

            if((status != null) && (status.GetObjectID().equals(palmRecord.getID())))
            {
                foundContact = contact;
                break;
            }
        }

		return foundContact;
	}

	/**
	 * The user's sync status is removed before the database delete, then listeners are told that
	 * contacts changed.
	 */
	void DeleteServerContact(OTPContact contact)
	{
		// Remove id and sync status from contact
		OTPUtils.Log("Palm Sync deleting contact from server: " + contact.GetID(), 0);
		contact.RemoveSyncStatus(m_user);
		// Delete contact from database
		OTPServer.GetServer().GetDBAccess().DeleteContact(contact);
		OTPServer.GetServer().ContactsChanged();
	}

	/**
	 * The device record is deleted first. If that throws, the server contact keeps its sync status
	 * and stays in the database.
	 */
	void DeletePalmContact(Database dbase, OTPContact contact)
	{
		OTPUtils.Log("Palm Sync deleting contact from palm: " + contact.GetID(), 0);
		PalmSyncStatus status;

		try
		{
			status = contact.GetPalmSyncStatus(m_user);
			dbase.deleteRecord(status.GetObjectID());
			// Remove id and sync status from contact
			contact.RemoveSyncStatus(m_user);
			// Delete contact from database
			OTPServer.GetServer().GetDBAccess().DeleteContact(contact);
		}
		catch(DatabaseException dbe)
		{
			OTPUtils.Log("Unable to delete contact: " + contact.GetID() + " on palm.", 2);
		}		
	}

	/**
	 * A fresh contact is filled from the device record, linked to its record ID before the first
	 * save, and then announced.
	 */
	void AddServerContact(com.syncbuilder.storage.address.Record palmRecord, AppBlock ab)
	{
		OTPContact newContact = CreateNewContact();
        newContact.SetContactContents(m_user.GetUserName(), palmRecord, this);
		newContact.Synched(m_user, palmRecord.getID());
		// Save new contact to database
        newContact.CommitToDB();
        OTPUtils.Log("Palm Sync adding contact " + newContact.GetID() + " to server.", 0);
		OTPServer.GetServer().ContactsChanged();
	}

	/**
	 * The record ID exists only after putRecord, so the link and the save follow the write.
	 */
	void AddPalmContact(Database dbase, OTPContact contact, AppBlock ab)
	{
		OTPUtils.Log("Palm Sync adding contact " + contact.GetID() + " to Palm from server.", 0);
		com.syncbuilder.storage.address.Record record = (com.syncbuilder.storage.address.Record) dbase.createRecord();

		contact.GetContactContents(record, this);

		try
		{
			dbase.putRecord(record);
			RecordID recordID = record.getID();
			contact.Synched(m_user, recordID);
           	contact.CommitToDB();
		}
		catch(DatabaseException de)
		{
			OTPUtils.Log("Unable to add contact: " + contact.GetID() + " to palm.", 2);
		}
	}

	/**
	 * Same revision rule as UpdateServerEvent: the revision is read before the copy and stored
	 * plus one.
	 */
	void UpdateServerContact(OTPContact contact, com.syncbuilder.storage.address.Record palmRecord, AppBlock ab)
	{
		OTPUtils.Log("Palm Sync updating contact on server: " + contact.GetID(), 0);
		int savedRevision = contact.GetRevision();
        contact.SetContactContents(m_user.GetUserName(), palmRecord, this);
		savedRevision++;
		contact.SetRevision(savedRevision);
		contact.Synched(m_user, palmRecord.getID());
		// Save updated contact to database
       	contact.CommitToDB();
		OTPServer.GetServer().ContactsChanged();
	}

	/**
	 * Rewrites the device record in place under the stored record ID. Contacts have no split case,
	 * unlike events.
	 */
	void UpdatePalmContact(Database dbase, OTPContact contact, AppBlock ab)
	{
		OTPUtils.Log("Palm Sync updating contact on palm: " + contact.GetID(), 0);
        // Get the PalmSyncStatus for this palm
        PalmSyncStatus status = contact.GetPalmSyncStatus(m_user);

        try
        {
            // Create a new record object
            com.syncbuilder.storage.address.Record curRecord = (com.syncbuilder.storage.address.Record) dbase.createRecord();
            // Modify uid to match palm uid
            RecordID recordID = status.GetObjectID();
            curRecord.setID(recordID);
            contact.GetContactContents(curRecord, this);
            // Save contact to palm
            dbase.putRecord(curRecord);
            contact.Synched(m_user, curRecord.getID());
            // Save contact and sync status to server
            contact.CommitToDB();
        }
        catch(DatabaseException de)
        {
            OTPUtils.Log("Unable to update contact: " + contact.GetID() + " on palm.", 2);
        }
	}

	OTPContact CreateNewContact()
	{
		OTPContact newContact = new OTPContact();

		newContact.InitID();

		return newContact;
	}

	/**
	 * Starts with "Custom 1" to "Custom 10" for server fields 1 to 10, and replaces each one with
	 * the stored name of the server field at number - 1. If reading the fields fails, the names
	 * read so far are kept and the rest keep their defaults.
	 */
	void MapCustomFields(AppBlock ab)
	{
		String[] fieldnames = new String[10];

		for(int i=1;i<11;i++)
			fieldnames[i-1] = new String("Custom " + Integer.toString(i));

		OTPCustomFieldIterator ecst;

		try
		{
			ecst = OTPServer.GetServer().GetDBAccess().GetOTPCustomFieldIterator();

			while(ecst.hasMoreElements())
			{
				OTPCustomField customfield = (OTPCustomField)ecst.nextElement();
				fieldnames[customfield.GetFieldNumber() - 1] = new String(customfield.GetName());
			}

			ecst.close();
		}
		catch(Exception e)
		{
			OTPUtils.Log("Error collecting custom field names " + e.toString(), 2);
		}

		// For each device label the highest-numbered matching field wins, because later i
		// overwrite earlier ones. Example: device label 2 "Region" and server field 3 "Region"
		// give m_customMap[1] = 3. A label with no match keeps its earlier value.
		for(int i=0;i<10;i++)
		{
			for(int j=0;j<kNumCustomFields;j++)
			{
				// The device labels are at indexes kCustom1 to kCustom4 (14 to 17) of ab.label.
				if(ab.label[kCustom1+j].equals(fieldnames[i]))
					m_customMap[j] = i + 1;
			}
		}
	}

	/**
	 * Empty category names are skipped, and a name with no server category keeps its earlier
	 * entry, which is -1 on first use.
	 */
	void MapCategories(AppBlock ab)
	{
		for(int i=0;i < ab.categoryName.length;i++)
		{
			if(ab.categoryName[i].length() > 0)
			{
				OTPCategory category = OTPServer.GetServer().GetDBAccess().GetOTPCategory(ab.categoryName[i]);

				if(category != null)
					m_categoryMap[i] = category.GetUniqueID();
			}
		}
	}
}
