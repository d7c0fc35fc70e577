package com.dalbetec.otserver;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.client.bbclient.BBClientMessage;
import com.dalbetec.otserver.client.bbclient.BBConnectedUser;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.BBSyncInfo;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.RecurringInfo;
import com.dalbetec.otserver.db.support.BBSyncUser;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class OTPServer extends Thread
{
	private OTPLocalDB fDBAccess = null;
	
	private int BBLoginCheck(BBClientMessage message, BBConnectedUser user) throws IOException
	{
		int nLen = message.readInt();
		String username = message.readString(nLen);
		nLen = message.readInt();
		String password = message.readString(nLen);

		OTPUser userobj = fDBAccess.GetOTPUserMain(username, GetServerName());

		if (userobj != null && userobj.GetUserType().equals("Person") && userobj.IsVisible()
				&& userobj.GetUserName().equals(username) && userobj.GetPassword().equals(password))
		{
			user.Connect();
			user.SetLastIdentity(username);
			return 1;
		}
		return 0;
	}
	
	private int BBEvents(BBClientMessage message, BBConnectedUser user)
	{
		int nRet = 1;
		int i = 0;
		int nLen;

		boolean bEventsChanged = false;
		
		try
		{
			int num_events = message.readInt();
			BBSyncUser bbuser = new BBSyncUser(user.GetLastIdentity(), user.GetUserID());
			// A User is logged on, if they're not the user, need to validate all sharing.
			OTPUser userobj = fDBAccess.GetOTPUserMain(user.GetLastIdentity(), GetServerName());
			OTPPermissionSlip userslip = GetServer().GetSharing(userobj.GetName(), userobj.GetName());
			OTPPermissionSlip permslip;

			for (i = 0; i < num_events && !Done(); i++)
			{
				int nChangeType = message.readInt();
				nLen = message.readInt();
				String bbitemid = message.readString(nLen);
				String access = "TDNLKCAIUPO";
				boolean bTreatAsEdit = false;
				String emailList;

				OTPEvent event = fDBAccess.GetEventByBBUID(bbuser, bbitemid);

				if (nChangeType == 2)
				{
					if (event != null)
					{
						if (event.GetEventCreator().GetUserName().equals(userobj.GetUserName()))
							permslip = userslip;
						else
						{
							permslip = GetServer().GetSharing(
									event.GetEventCreator().GetName(), userobj.GetName());
						}
						
						if (permslip.CanDeleteEvents())
						{
							bEventsChanged = true;
							event.RemoveBBSyncInfo(bbuser);
							fDBAccess.DeleteEvent(event);
						}
					}
				}
				else if (nChangeType == 0)
				{
					if (event == null)
					{
						event = new OTPEvent();
						event.InitID();
						event.SetEventCreator(userobj);
						Vector<OTPUser> attendees = event.GetEventAttendees();
						attendees.add(userobj);
					}
					else
					{
						if (!event.GetEventCreator().GetUserName().equals(userobj.GetUserName()))
						{
							permslip = GetServer().GetSharing(
									event.GetEventCreator().GetName(), userobj.GetName());
							access = permslip.GetEditAccessString();
							bTreatAsEdit = true;
						}
					}
					emailList = event.ReadBBInfo(message, user.GetTimezone(), access);
					event.SetEventModifiedBy(userobj);
					if (bTreatAsEdit)
					{
						event.SetRevision(event.GetRevision() + 1);
						event.SetModifiedDate(new Date());
						event.Modified();
					}
					event.Synched(bbuser, bbitemid);
					event.GetBBSyncInfo(bbuser).SetEmailList(emailList);
					event.CommitToDB();
					bEventsChanged = true;
				}
				else // modified
				{
					if (event == null)
					{
						event = new OTPEvent();
						event.InitID();
						event.SetEventCreator(userobj);
						Vector<OTPUser> attendees = event.GetEventAttendees();
						attendees.add(userobj);
					}
					else
						event.SetDeleteFlag(false);
					if (event.GetEventCreator().GetUserName().equals(userobj.GetUserName()))
						permslip = userslip;
					else
					{
						permslip = GetServer().GetSharing(
								event.GetEventCreator().GetName(), userobj.GetName());
					}
					access = permslip.GetEditAccessString();
					emailList = event.ReadBBInfo(message, user.GetTimezone(), access);
					event.SetEventModifiedBy(userobj);
					event.SetRevision(event.GetRevision() + 1);
					event.SetModifiedDate(new Date());
					event.Modified();
					event.Synched(bbuser, bbitemid);
					event.GetBBSyncInfo(bbuser).SetEmailList(emailList);
					event.CommitToDB();
					bEventsChanged = true;
				}
			}
			if (i < num_events)
				nRet = 0;
		}
		catch (IOException ioe)
		{
			nRet = 0;
		}
		
		if (bEventsChanged)
			EventsChanged();
		return nRet;
	}

	private int GatherEventsForBB(BBClientMessage message, BBConnectedUser user) throws IOException
	{
		int count = 0;
		Date startdate = new Date(user.SyncStartDate());
		Date enddate = new Date(user.SyncEndDate());
		BBSyncUser bbuser = new BBSyncUser(user.GetLastIdentity(), user.GetUserID());

		user.ClearEventsForBB();
		try
		{
			Vector<Object> eventlist = GetEvents(startdate, enddate,
					user.GetLastIdentity(), true, true);
			Enumeration<Object> ee = eventlist.elements();

			while (ee.hasMoreElements() && !Done())
			{
				OTPEvent event = (OTPEvent) ee.nextElement();
	
				BBSyncInfo bbinfo = event.GetBBSyncInfo(bbuser);
				if (bbinfo == null && !event.IsDeleted())
				{
					user.AddEventForBB(event.GetEventID());
					count++;
				}
				else
				{
					if (bbinfo != null &&
						(!bbinfo.IsSynched() || user.InitialSync()))
					{
						user.AddEventForBB(event.GetEventID());
						count++;
					}
				}
			}
			if (ee.hasMoreElements())
				count = -1;
		}
		catch (IOException ioe)
		{
			count = -1;
		}
		return count;
	}
	
	private void SendBBEvents(BBClientMessage message, BBConnectedUser user) throws IOException
	{
		String eventid, bbeventid;
		int i, nLen;
		OTPEvent event;
		BBSyncInfo bbinfo;
		try
		{
			Vector<String> eventlist = user.GetEventsForBB();
			BBSyncUser bbuser = new BBSyncUser(user.GetLastIdentity(), user.GetUserID());
			
			// Adjust all the local events to match the sync'd values from BB.
			int num_acks = message.readInt();
			
			for (i = 0; i < num_acks && !Done(); i++)
			{
				nLen = message.readInt();
				eventid = message.readString(nLen);
				nLen = message.readInt();
				bbeventid = message.readString(nLen);
				
				event = fDBAccess.GetEventByUniqueID(eventid);
				if (event != null && event.GetRevision() == user.GetEventSentToBBRevision(eventid))
				{
					if (event.IsDeleted() && bbeventid.equals("0"))
					{
						event.RemoveBBSyncInfo(bbuser);
						GetDBAccess().DeleteEvent(event);
					}
					else if (!bbeventid.equals("0"))
					{
						event.Synched(bbuser, bbeventid);
						event.UpdateReconciled();
						event.CommitToDB();
					}
				}
			}
			
			// Send a batch of events over to BB.			
			int num_sent = 0;
			int change_type;
			BBClientMessage cBuffer;
			boolean bOK = true;
			
			cBuffer = new BBClientMessage(message);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream bos = new DataOutputStream(baos);
			cBuffer.SetOutStream(bos);
			
			while (!eventlist.isEmpty() && (num_sent < 100))
			{
				if (Done())
				{
					bOK = false;
					break;
				}
				eventid = eventlist.remove(0);
				event = fDBAccess.GetEventByUniqueID(eventid);
				
				if (event != null)
				{
					change_type = -1;
					bbinfo = event.GetBBSyncInfo(bbuser);
					if (!event.IsDeleted() && (bbinfo == null ||
							(bbinfo != null &&
							user.InitialSync())))
						change_type = 0;
					else if (bbinfo != null && !bbinfo.IsSynched())
					{
						if (event.IsDeleted())
							change_type = 2;
						else
							change_type = 1;
					}

					if (change_type >= 0)
					{
						cBuffer.writeInt(change_type);
						cBuffer.writeInt(event.GetEventID().length());
						cBuffer.writeString(event.GetEventID(), event.GetEventID().length());
						if (change_type != 0)
						{
							cBuffer.writeInt(bbinfo.GetBBItemID().length());
							cBuffer.writeString(bbinfo.GetBBItemID(), bbinfo.GetBBItemID().length());
						}
						if (change_type != 2)
						{
							if (!event.GetRecurringInfo().DoesMapToBB())
								bOK = ChangeEventToMatchBB(user, event, eventlist);
							if (bOK)
								event.WriteBBInfo(cBuffer, bbuser, user.GetTimezone());
						}
						if (bOK)
						{
							user.AddEventSentToBB(event.GetEventID(), event.GetRevision());
							num_sent++;
						}
					}
				}
			}
			
			message.writeInt(90);
			if (bOK)
			{
				message.writeInt(1);
				message.writeInt(num_sent);
				if (num_sent > 0)
				{
					message.write(baos.toByteArray());
				}
			}
			else
				message.writeInt(0);
		}
		catch (IOException ioe)
		{
			message.writeInt(90);
			message.writeInt(0);
		}
	}

	private boolean ChangeEventToMatchBB(BBConnectedUser user, OTPEvent event, Vector<String> eventlist)
	{
		boolean bOK = true;
		RecurringInfo recur_info = event.GetRecurringInfo();
		switch (recur_info.m_HowOften)
		{
		case 1:
			boolean bExcludeWeekends = (recur_info.m_DailyExceptions == 62 ? true : false);
			if (recur_info.m_Frequency == -1)
				recur_info.m_Frequency = 2;
			else if (recur_info.m_Frequency == 1 && bExcludeWeekends)
				recur_info.m_Frequency = 0;
			recur_info.m_HowOften = 2;
			recur_info.m_WeeklyExceptions = 31;
			if (recur_info.m_Frequency == 0)
			{
				// Weekdays only: becomes a weekly event on Monday to Friday.
				recur_info.m_Frequency = 1;
				recur_info.m_DailyExceptions = 62;
				event.SetRevision(event.GetRevision() + 1);
				event.Modified();
				event.CommitToDB();
				EventsChanged();
			}
			else if (recur_info.m_Frequency % 5 == 0)
			{
				// Take the original start date's weekday and repeat it every Frequency / 5 weeks.
				TimeZone timezone = TimeZone.getTimeZone(recur_info.m_refTimeZone);
				Calendar cal = Calendar.getInstance(timezone);
				cal.setTimeInMillis(event.GetEventStart().getTime());
				recur_info.m_DailyExceptions = 1 << (cal.get(Calendar.DAY_OF_WEEK) - 1);
				recur_info.m_Frequency /= 5;
				event.SetRevision(event.GetRevision() + 1);
				event.Modified();
				event.CommitToDB();
				EventsChanged();
			}
			else
			{
				int i, j;
				TimeZone timezone = TimeZone.getTimeZone(recur_info.m_refTimeZone);
				Calendar cal = Calendar.getInstance(timezone);
				cal.setTime(event.GetEventStart());
				i = cal.get(Calendar.DAY_OF_WEEK) - 1;
				recur_info.m_DailyExceptions = 1 << i;
				i -= recur_info.m_Frequency;
				while (i > 0)
				{
					recur_info.m_DailyExceptions |= 1 << i;
					i -= recur_info.m_Frequency;
				}
				i = 0;
				j = 0;
				boolean bNewWeek = false;
				boolean bFirst = true;
				OTPEvent newevent = null; 
				Date eventstart, eventend;
				// Each new week gets its own weekly event with the days hit in that week.
				while (i < recur_info.m_Frequency && !Done())
				{
					while (true)
					{
						if (bNewWeek)
						{
							if (bFirst)
							{
								event.SetRevision(event.GetRevision() + 1);
								event.Modified();
								event.CommitToDB();
								bFirst = false;
							}
							else
							{
								newevent.CommitToDB();
								eventlist.add(newevent.GetEventID());
							}
							newevent = new OTPEvent();
							newevent.InitID();
							eventstart = new Date(cal.getTime().getTime());
							newevent.SetEventStart(eventstart);
							eventend = new Date(cal.getTime().getTime() + (event.GetActualTime() * 1000));
							newevent.SetEventEnd(eventend);
							newevent.CopyFromEvent(event);
							newevent.SetEventModifiedBy(newevent.GetEventCreator());
							RecurringInfo newrecur = newevent.GetRecurringInfo();
							newrecur.m_HowOften = recur_info.m_HowOften;
							newrecur.m_Frequency = recur_info.m_Frequency;
							newrecur.m_RepeatUntil = recur_info.m_RepeatUntil;
							newrecur.m_DailyExceptions = 0;
							newrecur.m_WeeklyExceptions = recur_info.m_WeeklyExceptions;
							newrecur.m_MonthlyExceptions = recur_info.m_MonthlyExceptions;
							newrecur.m_exceptions.addAll(recur_info.m_exceptions);
							recur_info = newrecur;
							bNewWeek = false;
							i++;
							break;
						}
						while (true)
						{
							if (j >= recur_info.m_Frequency)
							{
								if (!bNewWeek)
								{
									recur_info.m_DailyExceptions |= (1 << (cal.get(Calendar.DAY_OF_WEEK) - 1));
									j = 0;
								}
								break;
							}
							cal.add(Calendar.DATE, 1);
							j++;
							if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
							{
								cal.add(Calendar.DATE, 2);
								bNewWeek = true;
							}
						}
					}
				}
				if (Done())
					bOK = false;
				EventsChanged();
			}
			break;
		case 2:
			bOK = GenerateMultipleMonthlyEventsForBB(event, eventlist);
			break;
		case 3:
			if (recur_info.m_DailyExceptions == 62)
				bOK = GenerateMultipleEventsForBB(user, event, eventlist);
			else
				bOK = GenerateMultipleMonthlyEventsForBB(event, eventlist);
			break;
		case 4:
			if (recur_info.m_Frequency > 1)
			{
				// Make this an every (Frequency * 12) months event.
				recur_info.m_HowOften = 3;
				recur_info.m_Frequency *= 12;
				recur_info.m_WeeklyExceptions = 0;
				event.SetRevision(event.GetRevision() + 1);
				event.Modified();
				event.CommitToDB();
				EventsChanged();
			}
			if (recur_info.m_DailyExceptions == 62)
				bOK = GenerateMultipleEventsForBB(user, event, eventlist);
			break;
		default:
			break;
		}
		return bOK;
	}
	
	boolean GenerateMultipleEventsForBB(BBConnectedUser user, OTPEvent event, Vector<String> eventlist)
	{
		RecurringInfo recur_info = event.GetRecurringInfo();
		TimeZone timezone = TimeZone.getTimeZone(recur_info.m_refTimeZone);
		Calendar cal = Calendar.getInstance(timezone);
		Date eventstart, eventend;
		OTPEvent newevent;
		Enumeration<OTPEvent> ee;
		Enumeration<EventOccurance> e;
		Vector<EventOccurance> occurances;
		
		Vector<OTPEvent> eventstocheck = new Vector<OTPEvent>();
		eventstocheck.add(event);
		if (recur_info.m_HowOften == 3 &&
				recur_info.m_Frequency == 0)
		{
			Vector<String> eventlist2 = new Vector<String>();
			GenerateMultipleMonthlyEventsForBB(event, eventlist2);
			Enumeration<String> ids = eventlist2.elements();
			while (ids.hasMoreElements() && !Done())
			{
				OTPEvent thisevent = GetDBAccess().GetEventByUniqueID(ids.nextElement());
				eventstocheck.add(thisevent);
			}
		}
		boolean bFirst = true;
		
		ee = eventstocheck.elements();
		OTPEvent curevent;
		DateRange dtrange;
		while (ee.hasMoreElements() && !Done())
		{
			curevent = ee.nextElement();
			recur_info = curevent.GetRecurringInfo();
			dtrange = new DateRange(curevent.GetEventStart(), curevent.GetEventLastTime());
			occurances = curevent.GetEventOccurances(dtrange);
			e = occurances.elements();
			while (e.hasMoreElements() && !Done())
			{
				EventOccurance occurance = e.nextElement();
				cal.setTime(occurance.GetStartDate());
				int which_date = 1 << (cal.get(Calendar.DAY_OF_MONTH) - 1);
				int found = recur_info.m_MonthlyExceptions & which_date;
				if (found == 0)
				{
					while (found == 0)
					{
						cal.add(Calendar.DAY_OF_MONTH, 1);
						which_date = 1 << (cal.get(Calendar.DAY_OF_MONTH) - 1);
						found = recur_info.m_MonthlyExceptions & which_date;
					}
					recur_info.m_exceptions.add(cal.getTime());
					if ((occurance.GetStartDate().getTime() >= user.SyncStartDate() &&
							occurance.GetStartDate().getTime() < user.SyncEndDate()) ||
							occurance.GetEndDate().getTime() > user.SyncStartDate() &&
							occurance.GetEndDate().getTime() <= user.SyncEndDate())
					{
						newevent = new OTPEvent();
						newevent.InitID();
						eventstart = occurance.GetStartDate();
						newevent.SetEventStart(eventstart);
						eventend = occurance.GetEndDate();
						newevent.SetEventEnd(eventend);
						newevent.CopyFromEvent(event);
						newevent.CommitToDB();
						eventlist.add(newevent.GetEventID());
					}
				}
			}
			if (!Done())
			{
				recur_info.m_Frequency = 1;
				recur_info.m_DailyExceptions = 0;
				curevent.SetRevision(curevent.GetRevision() + 1);
				curevent.Modified();
				curevent.CommitToDB();
				if (bFirst)
					bFirst = false;
				else
					eventlist.add(curevent.GetEventID());
			}
		}		
		return (!Done());
	}
}
