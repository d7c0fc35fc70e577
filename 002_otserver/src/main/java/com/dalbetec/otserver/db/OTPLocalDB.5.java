/*
 * Decodes client requests from an OTPMessage stream and writes each reply back into the same
 * message. The requests cover creating and deleting events, contacts, reminders and user messages,
 * summarising pending notifications for a set of names, finding open time, searching events, and
 * fetching one notification. Most handlers read a leading version int and then type-specific
 * fields in a fixed order, and replies begin with the int 1. Variable-length replies are first
 * written to a side buffer backed by a ByteArrayOutputStream, so that a count can be sent ahead of
 * the items. Long loops poll GetServer().Done() and return without replying when it is set, and
 * changes are announced through the server's ...Changed() methods.
 */
package com.dalbetec.otserver.db;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.clientsupport.FindOpenTimeRequest;
import com.dalbetec.otserver.clientsupport.FindOpenTimeResult;
import com.dalbetec.otserver.clientsupport.OTPLock;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.objects.OTPUserMessageIterator;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.EventSearchParams;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.RecurringInfo;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Storage and lookups go through inherited OTPDBAccess methods such as GetEventByUniqueID and
 * GetOTPUser, plus each object's own CommitToDB and RemoveFromDB.
 */
public class OTPLocalDB extends OTPDBAccess
{
	/**
	 * Reads a version and a type code, then creates one of four object kinds and replies with 1
	 * followed by an error code, where 0 means success. An unrecognised type code reads nothing
	 * more and replies 1, 0.
	 */
	@Override
	public void DoCreateElement(OTPMessage theMsg) throws java.io.IOException
	{
		int version = theMsg.readInt();
		int error = 0;
		int whichType = theMsg.readInt();
		if(whichType == 1399354996)
		{
			OTPEvent newEvent = new OTPEvent();
			if(newEvent.ReadAsNeoObject(theMsg))
			{
				// A duplicate event is logged, but it only produces an error code for clients
				// sending version 2 or later. For example, a version 1 duplicate still gets error
				// 0.
				OTPEvent existingEvent = GetEventByUniqueID(newEvent.GetEventID());
				if(existingEvent == null)
				{
					newEvent.SetReconciled((short) 3);
					newEvent.CommitToDB();
					Log("Event created: " + newEvent.GetEventID() + " by " +newEvent.GetEventCreator().GetUserName(), 0);
				}
				else
				{
					Log("Event : " + newEvent.GetEventID() + " not created because it already exists.", 1);
					if(version > 1)
						error = 2000;
				}
				// This fires for duplicates as well as for newly stored events.
				GetServer().EventsChanged();
			}
			else
			{
				// The event contents are HTML-encoded before logging. DumpMsg writes out the raw
				// message for diagnosis.
				Log("Event : '" + OTPUtils.EncodeForHTML(newEvent.GetContents()) + "' not created due to error in event data.", 2);
				theMsg.DumpMsg();
				if(version > 1)
					error = 3000;
			}
		} 
		else if(whichType == 1316244807)
		{
			OTPUserMessage newMessage = new OTPUserMessage();
			newMessage.ReadAsNeoObject(theMsg);

			// Any message that uses email or carries explicit email recipients is split into an
			// internal copy and an email copy. Other messages are stored as they are.
			if(newMessage.UseEmail() || newMessage.GetEmailRecipients().length() > 0)
			{
				String emailRecips = "";
				if(newMessage.UseEmail() && newMessage.GetRecipients().length() > 0) // Separate out the actual to fields.
				{
					String recips = newMessage.GetRecipients();
					String recipList[] = recips.split(",");
					String internalRecips = "";
					for(int i=0;i<recipList.length;i++)
					{
						// Each comma-separated entry is expected in the form "Name (user)". The
						// text between the first "(" and the last ")" is the user name, so "Al
						// Smith (al)" yields "al".
						String userName = recipList[i].substring(recipList[i].indexOf("(") + 1, recipList[i].lastIndexOf(")"));
						OTPUser user = GetOTPUser(userName, OTPServer.GetServer().GetServerName());
						// A known user with an empty mail address stays an internal recipient. A
						// known user with an address is converted to that address. An entry whose
						// user lookup returns null is put in neither list.
						if(user != null && user.GetMailAddress().length() == (long)0)
							internalRecips += (internalRecips.length() > 0 ? "," : "") + recipList[i];
						else if(user != null)
							emailRecips += (emailRecips.length() > 0 ? "," : "") + user.GetMailAddress();
					}

					// The internal copy gets only the internal entries. The original newMessage
					// object is kept for reuse as the email message below.
					if(internalRecips.length() > 0) // Create a copy for these internal users.
					{
						OTPUserMessage internalMessage = new OTPUserMessage();
						internalMessage.CopyMessage(newMessage);
						internalMessage.SetRecipients(internalRecips);
						internalMessage.CommitToDB();
						Log("Internal message created for: " + internalMessage.GetRecipients() + " from: " + internalMessage.GetSender(), 0);
					}
					// Explicit email recipients are appended after the addresses converted from
					// user entries.
					if(newMessage.GetEmailRecipients().length() > 0) // Copy the emailed ones.
						emailRecips += (emailRecips.length() > 0 ? "," : "") + newMessage.GetEmailRecipients();
				}
				else
				{
					// Without the email flag, every named recipient keeps an internal copy, and
					// only the explicit email recipients go by email.
					if(newMessage.GetRecipients().length() > 0)
					{
						// Internal recipients get their own copy of the message.
						OTPUserMessage internalMessage = new OTPUserMessage();
						internalMessage.CopyMessage(newMessage);
						internalMessage.SetRecipients(newMessage.GetRecipients());
						internalMessage.CommitToDB();
						Log("Internal message created for: " + internalMessage.GetRecipients() + " from: " + internalMessage.GetSender(), 0);
					}
					emailRecips = newMessage.GetEmailRecipients();
				}

				// newMessage is reused for the email copy. If no email recipients remain, it is
				// never committed, and only the internal copy (if any) is stored.
				if(emailRecips.length() > 0) // Create a message for only these external users.
				{
					newMessage.SetRecipients(emailRecips);
					newMessage.UseEmail(true);
					newMessage.CommitToDB();
					Log("E-Mail message created for: " + newMessage.GetRecipients() + " from: " + newMessage.GetSender(), 0);
				}
			}
			else
			{
				newMessage.CommitToDB();
				Log("Internal message created for: " + newMessage.GetRecipients() + " from: " + newMessage.GetSender(), 0);
			}
			GetServer().NotificationsChanged();
		}
		else if(whichType == 1668572020)
		{
			OTPContact newContact = new OTPContact();
			if(newContact.ReadAsNeoObject(theMsg))
			{
				// Contact errors use their own codes: 1000 for an existing ID and 2000 for
				// unreadable data. ContactsChanged fires only on success.
				OTPContact existingContact = GetContactByUniqueID(newContact.GetID());
				if(existingContact == null)
				{
					newContact.CommitToDB();
					Log("Contact created: " +newContact.GetID() + " by " + newContact.GetCreatedBy().GetUserName(), 0);
					GetServer().ContactsChanged();
				}
				else
				{
					Log("Contact : " + newContact.GetContents() + " not created because it already exists.", 1);
					error = 1000;
				}
			}
			else
			{
				Log("Contact : " + newContact.GetContents() + " not created due to error in contact data.", 2);
				theMsg.DumpMsg();
				error = 2000;
			}
		}
		else if(whichType == 1634497133)
		{
			OTPAlarm newAlarm = new OTPAlarm();
			if(newAlarm.ReadAsNeoObject(theMsg))
			{
				// The email alarm times start out as the display alarm times.
				newAlarm.SetEmailAlarmTime(newAlarm.GetAlarmTime());
				newAlarm.SetNextEmailAlarmTime(newAlarm.GetNextAlarmTime());

				// There are two duplicate checks. The same unique ID gives error 2000, and an
				// existing alarm for the same item and scheduled-for user gives error 1000.
				// Unreadable data gives 3000.
				OTPAlarm existingAlarm = GetAlarmByUniqueID(newAlarm.GetUniqueID());
				if(existingAlarm == null)
				{
					existingAlarm = GetAlarmForUser(newAlarm.GetScheduledForItem(), newAlarm.GetScheduledFor());
					if(existingAlarm == null)
					{
						newAlarm.CommitToDB();
						Log("Reminder created: " +newAlarm.GetUniqueID() + " by " + newAlarm.GetScheduledBy(), 0);
						GetServer().AlarmsChanged();

						// For item type 1 the scheduled-for item is looked up as an event. Its
						// revision is bumped and committed, so adding a reminder also changes the
						// event's stored revision.
						if(newAlarm.GetItemType() == 1)
						{
							OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(newAlarm.GetScheduledForItem());
							if(theEvent != null)
							{
								theEvent.SetRevision(theEvent.GetRevision() + 1);
								theEvent.CommitToDB();
								OTPServer.GetServer().EventsChanged();
							}
						}
					}
					else
					{
						Log("Reminder : " + newAlarm.GetUniqueID() + " not created because it already exists for this user.", 1);
						error = 1000;
					}
				}
				else
				{
					Log("Reminder : " + newAlarm.GetUniqueID() + " not created because it already exists for this id.", 1);
					error = 2000;
				}
			}
			else
			{
				Log("reminder : " + newAlarm.GetUniqueID() + " not created due to error in reminder data.", 2);
				theMsg.DumpMsg();
				error = 3000;
			}
		}
		// The status reply is written only after every branch has run. A failure therefore shows
		// up in the error code and not as a missing reply.
		theMsg.writeInt(1);
		theMsg.writeInt(error);
	}

	/**
	 * Reads a list of user names and scans messages from GetOTPUserMessageIterator(1). For each
	 * name found as a whole recipient entry "(name)", it writes the message ID and rewrites the
	 * entry to "[name]", which stops the next scan from matching it again. The reply is 1, the
	 * count, then the IDs.
	 */
	@Override
	public void DoGetNotificationSummary(OTPMessage theMsg) throws java.io.IOException
	{
		int summaryCount = 0;
		theMsg.readInt();

		Vector<String> peopleList = new Vector<String>();
		theMsg.readInt();
		int numNames = theMsg.readInt();
		while(numNames-- > 0 && !GetServer().Done())
		{
			// Each name is length-prefixed, and the length counts one leading byte that is
			// skipped. A length of 5 therefore yields 4 name bytes. A length below 1 is rejected
			// with an IOException.
			int stringlength = theMsg.readInt();
			if(stringlength < 1)
				throw new IOException("Invalid name length: " + stringlength);
			theMsg.readByte();
			ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
			for(int i=1;i<stringlength && !GetServer().Done();i++)
				nameBytes.write(theMsg.readByte());
			// The bytes are decoded with the platform's default charset.
			peopleList.addElement(new String(nameBytes.toByteArray()));
		}

		if(GetServer().Done()) // Check for abort.
			return;

		// The IDs are collected here so that summaryCount can be written before them in the real
		// reply.
		OTPMessage messageBuffer = new OTPMessage(theMsg);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		try
		{
			OTPUserMessageIterator e = GetOTPUserMessageIterator(1);
			while(e.hasMoreElements() && !GetServer().Done())
			{
				OTPUserMessage noteMsg = (OTPUserMessage)e.nextElement();

				boolean msgChanged = false;
				String recipients = new String(noteMsg.GetRecipients());
				Enumeration ne = peopleList.elements();
				while(ne.hasMoreElements() && !GetServer().Done())
				{
					String searchName = (String)ne.nextElement();
					String searchStr = new String("(" + searchName + ")");
					int searchStart = recipients.indexOf(searchStr);

					// A match counts only if the end of the string or a comma follows it, and the
					// start of the string or a comma precedes it. In "(al),(alice)", "(al)"
					// matches at 0 because a comma follows it.
					if(searchStart >= 0) // Found a name, but it may be part of another name, check surrounding chars.
					{
						int lc = searchStart + searchStr.length();
						if(lc < recipients.length() && recipients.charAt(lc) != ',')
							continue;
						if(searchStart != 0 && recipients.charAt(searchStart - 1) != ',')
							continue;

						// One ID is written per matching name. A message addressed to two of the
						// listed names is therefore sent and counted twice.
						messageBuffer.writeInt(noteMsg.GetUniqueID()); // Tell the client which message it will be given.

						summaryCount++;
						msgChanged = true;
						recipients = OTPUtils.ReplaceToken(recipients, searchStr, new String("[" + searchName + "]"));
					}
				}

				// Only messages with at least one rewritten entry are written back to the
				// database.
				if(msgChanged)
				{
					noteMsg.SetRecipients(recipients);
					noteMsg.CommitToDB();
				}
			}
			e.close();
		}
		catch(Exception e)
		{
			// Errors during the scan are logged without rethrowing, and the reply still carries
			// whatever IDs were buffered before the error.
			Log("Error getting message summary " + e.toString(), 2);
		}

		if(GetServer().Done()) // Check for abort.
			return;

		theMsg.writeInt(1);
		theMsg.writeInt(summaryCount);
		theMsg.write(byteStream.toByteArray());
	}
	
	/**
	 * Reads no request data and writes no reply.
	 */
	@Override
	public void DoCreateNameOnServer(OTPMessage theMsg) throws java.io.IOException
	{
	}

	/**
	 * Reads a version and a type code and deletes the identified event, contact or reminder. It
	 * replies 1 and then 0 for handled requests or 1 for a refused contact deletion. An unknown
	 * type gets only the leading 1.
	 */
	@Override
	public void DoDelete(OTPMessage theMsg) throws java.io.IOException
	{
		// The IP address and connected user name are used only in log lines.
		String ipAddress = theMsg.GetSocket().getInetAddress().getHostAddress();
		String userName = OTPServer.GetServer().GetConnectedUserName(theMsg.GetMessageMacAddress());
		theMsg.readInt();

		int whichType = theMsg.readInt();
		theMsg.writeInt(1);
		if(whichType == 1399354996) // This is an incoming event.
		{
			String uniqueID = theMsg.readString();
			OTPEvent existingEvent = GetEventByUniqueID(uniqueID);
			if(existingEvent != null)
			{
				Log("User " + userName + " at " + ipAddress + " deleting an event: '" + OTPUtils.EncodeForHTML(existingEvent.GetContents()) + "'", 0);
				DeleteEvent(existingEvent);
			}
			else
				Log("Event " + uniqueID + " not found, cannot delete.", 1);

			// Events reply 0 even when the ID was not found.
			theMsg.writeInt(0);
		}
		else if(whichType == 1668572020) // This is an incoming contact.
		{
			String uniqueID = theMsg.readString();
			// A contact is deleted only while the requesting client holds its lock. The client is
			// identified by the message MAC address, or by the socket IP address when the MAC
			// address is empty.
			OTPLock lock = OTPServer.GetServer().GetLockByContact(uniqueID);
			if(lock != null)
			{
				String clientID = theMsg.GetMessageMacAddress();
				if(clientID.length() == 0)
					clientID = theMsg.GetSocket().getInetAddress().getHostAddress();

				if(lock.GetClientID().equals(clientID))
				{
					OTPContact existingContact = GetContactByUniqueID(uniqueID);
					if(existingContact != null)
					{
						Log("User " + userName + " at " + ipAddress + " deleting a contact: '" + OTPUtils.EncodeForHTML(existingContact.GetContents()) + "'", 0);
						DeleteContact(existingContact);
					}
					else
						Log("Contact " + uniqueID + " not found, cannot delete.", 1);

					theMsg.writeInt(0);
				}
				else
				{
					Log("Delete contact failed, contact not locked by " + ipAddress, 2);
					theMsg.writeInt(1);
				}
			}
			else
			{
				Log("Delete contact failed, contact not locked by " + ipAddress, 2);
				theMsg.writeInt(1);
			}
		}
		else if(whichType == 1634497133) // This is an incoming alarm.
		{
			// For reminders, the request also carries a dismiss flag after the ID.
			String uniqueID = theMsg.readString();
			boolean bDismiss = theMsg.readBoolean();
			try
			{
				// The alarm lock is held across lookup and removal. The finally block releases it
				// even if a commit throws.
				LockAlarms(true);
				OTPAlarm existingAlarm = GetAlarmByUniqueID(uniqueID);
				if(existingAlarm != null)
				{
					Log("User " + userName + " at " + ipAddress + (bDismiss ? " dismissing " : " deleting ") + "a reminder: '" + OTPUtils.EncodeForHTML(existingAlarm.GetContents()) + "'", 0);
					// As in creation, a reminder on an event bumps that event's revision.
					if(existingAlarm.GetItemType() == 1)
					{
						OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(existingAlarm.GetScheduledForItem());
						if(theEvent != null)
						{
							theEvent.SetRevision(theEvent.GetRevision() + 1);
							theEvent.CommitToDB();
						}
					}

					if(bDismiss)
					{
						// A dismiss removes the alarm when its reconciled state is 2, or when it
						// is a display alarm and OtherEmails(false) is false. Otherwise the alarm
						// is kept and marked reconciled 1.
						if(existingAlarm.GetReconciled() == 2 || 
						   (existingAlarm.DisplayAlarm() && !existingAlarm.OtherEmails(false)))
						{
							existingAlarm.RemoveFromDB();
						}
						else
						{
							existingAlarm.SetReconciled((short) 1);
							existingAlarm.CommitToDB();
						}
					}
					else
						existingAlarm.RemoveFromDB();
				}
				else
					Log("Reminder " + uniqueID + " not found, cannot delete.", 1);
			}
			finally
			{
				UnlockAlarms();
			}
			theMsg.writeInt(0);
		}

		// All six change notifications fire on every call, whatever the type or outcome.
		GetServer().AlarmsChanged();
		GetServer().EventsChanged();
		GetServer().ContactsChanged();
		GetServer().PermissionsChanged();
		GetServer().NamesChanged();
		GetServer().NotificationsChanged();
	}

	/**
	 * Parses a FindOpenTimeRequest, reads the names to check, and replies with the found start and
	 * end times and the names free in that range.
	 */
	@Override
	public void DoFindOpenTime(OTPMessage theMsg) throws java.io.IOException
	{
		int version = theMsg.readInt();
		FindOpenTimeRequest request = new FindOpenTimeRequest(theMsg, version);

		String serverName = GetServer().GetServerName();
		Vector<String> nameList = new Vector<String>();

		int numNames = theMsg.readInt();
		while(numNames-- > 0 && !GetServer().Done())
		{
			String nameString = theMsg.readString();
			long itemType = theMsg.readInt();
			long isGuest = theMsg.readInt();
			// Names are qualified with the server name, so "bob" becomes "bob@" plus the server
			// name. The suffix is stripped again at "@" when replying.
			nameList.addElement(nameString + "@" + serverName);
		}

		if(GetServer().Done()) // Check for abort.
			return;

		theMsg.writeInt(1);
		FindOpenTimeResult result = new FindOpenTimeResult();
		if(request.IsValidRequest())
		{
			// For a repeating request, the first occurrence range runs from the start time to
			// start plus GetSecsNeeded, for example 1000 to 4600 client time for one hour. It is
			// bounded by the ending time. If no next occurrence exists, the empty default result
			// is returned.
			RecurringInfo r = request.GetRecurringInfo(); // We have to expand the recurring info and then search new ranges.
			if(r.DoesRepeat())
			{
				long startingTime = request.GetStartingTime();
				DateRange eventRange = new DateRange(OTPUtils.DateFromClientTime(startingTime), OTPUtils.DateFromClientTime(startingTime + request.GetSecsNeeded()));
				DateRange withinRange = new DateRange(OTPUtils.DateFromClientTime(startingTime), OTPUtils.DateFromClientTime(request.GetEndingTime()));
				EventOccurance recurringOccurance = r.GetNextOccurance(eventRange, withinRange);
				if(!recurringOccurance.IsEmpty()) // Search again from the next occurrence.
				{
					request.RestartFromOccurance(recurringOccurance);
					result = NextAvailableTime(request, nameList);
				}
			}
			else
			   result = NextAvailableTime(request, nameList);

			theMsg.writeLong(OTPUtils.LongClientTimeFromDate(result.foundRange.GetStartDate()));
			theMsg.writeLong(OTPUtils.LongClientTimeFromDate(result.foundRange.GetEndDate()));
			theMsg.writeInt(result.availableNames.size());

			for(int i=0;i<result.availableNames.size();i++)
			{
				String name = (String)result.availableNames.elementAt(i);
				int atPos = name.indexOf("@");
				theMsg.writeString(name.substring(0,atPos));
			}
		}
		else // This is an invalid request, return empty bounds.
		{
			// Invalid requests get zeroed values and no names.
			theMsg.writeLong(0);
			theMsg.writeLong(0);
			theMsg.writeLong(0);
		}
	}

	/**
	 * Reads event search criteria and, when checkContacts is set, contact criteria, in this fixed
	 * order. It replies with 1, the entry count, a limit-exceeded flag and the buffered entries.
	 */
	@Override
	public void DoFindEvents(OTPMessage theMsg) throws java.io.IOException
	{
		long version = theMsg.readInt();
		EventSearchParams eventParams = new EventSearchParams();
		ContactSearchParams contactParams = new ContactSearchParams();
		String serverName = GetServer().GetServerName();
		eventParams.searchString = theMsg.readString();
		eventParams.checkDescription = theMsg.readBoolean();
		eventParams.checkAgenda = theMsg.readBoolean();
		eventParams.checkCustomFields = theMsg.readBoolean();
		eventParams.labelID = theMsg.readInt();
		eventParams.keywordID = theMsg.readInt();
		long startTime = theMsg.readLong();
		long endTime = theMsg.readLong();
		eventParams.dateRange = new DateRange(OTPUtils.DateFromClientTime(startTime), OTPUtils.DateFromClientTime(endTime));
		String identUserName = theMsg.readString();

		int numNames = theMsg.readInt();
		boolean bReturnContacts = false;
		eventParams.attendeeList = new Vector<String>();
		// Attendee and owner names are server-qualified, in the same way as the open-time search.
		while(numNames-- > 0 && !GetServer().Done())
		{
			String nameString = new String(theMsg.readString() + "@" + serverName);
			eventParams.attendeeList.addElement(nameString);
		}

		eventParams.checkContacts = theMsg.readBoolean();
		if(eventParams.checkContacts)
		{
			contactParams.fieldNum = theMsg.readInt();
			contactParams.compareIndex = theMsg.readInt();
			contactParams.searchString = theMsg.readString();
			contactParams.searchDate = OTPUtils.DateFromClientTime(theMsg.readLong());
			contactParams.searchDate2 = OTPUtils.DateFromClientTime(theMsg.readLong());
			contactParams.categoryID = theMsg.readInt();
			contactParams.createdDateCompare = theMsg.readInt();
			contactParams.createdOn = OTPUtils.DateFromClientTime(theMsg.readLong());
			contactParams.modifiedDateCompare = theMsg.readInt();
			contactParams.modifiedOn = OTPUtils.DateFromClientTime(theMsg.readLong());
			numNames = theMsg.readInt();
			contactParams.ownerList = new Vector<String>();
			while(numNames-- > 0 && !GetServer().Done())
			{
				String nameString = new String(theMsg.readString() + "@" + serverName);
				contactParams.ownerList.addElement(nameString);
			}
			bReturnContacts = theMsg.readBoolean();
		}

		if(GetServer().Done()) // Check for abort.
			return;

		OTPMessage messageBuffer = new OTPMessage(theMsg);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		OTPName searchName = new OTPName(identUserName, serverName);
		FindResult findResult = FindEvents(searchName, eventParams, contactParams);

		int nCount = 0;
		// Entries written are capped at the server's maximum number of find results.
		int nLimit = OTPServer.GetServer().GetMaxFindResults();
		boolean bLimitExceeded = findResult.m_bLimitExceeded;
		Enumeration e = findResult.m_foundList.elements();
		while(e.hasMoreElements() && nCount < nLimit && !GetServer().Done())
		{
			OTPEvent foundEvent = (OTPEvent)e.nextElement();

			// In contact mode each found event contributes all of its linked contact IDs. The
			// limit is checked only between events, so one event's contacts are always written in
			// full.
			if(bReturnContacts)
			{
				Vector<String> linkedContacts = foundEvent.GetContacts();
				Enumeration<String> lc = linkedContacts.elements();
				while(lc.hasMoreElements())
				{
					String contactID = lc.nextElement();
					messageBuffer.writeString(contactID);
					nCount++;
				}
			}
			else
			{
				// Otherwise there is one entry per occurrence within the searched date range: the
				// event name, the event ID and the occurrence start time.
				Vector foundOccurances = foundEvent.GetEventOccurances(eventParams.dateRange);
				Enumeration oe = foundOccurances.elements();
				while(oe.hasMoreElements() && nCount < nLimit && !GetServer().Done())
				{
					EventOccurance foundOccurance = (EventOccurance)oe.nextElement();

					messageBuffer.writeString(foundEvent.GetEventName());
					messageBuffer.writeString(foundEvent.GetEventID());
					messageBuffer.writeLong(OTPUtils.LongClientTimeFromDate(foundOccurance.GetStartDate()));
					nCount++;
				}
			}

			// Reaching the limit exactly sets the flag. With a limit of 50, writing the 50th entry
			// marks it exceeded even if nothing else remained.
			if(nCount == nLimit)
				bLimitExceeded = true;
		}

		if(GetServer().Done()) // Check for abort.
			return;

		theMsg.writeInt(1);
		theMsg.writeInt(nCount);
		theMsg.writeBoolean(bLimitExceeded);
		theMsg.write(byteStream.toByteArray());
	}

	/**
	 * Writes 1, then reads a message ID. If the ID is not found, the reply holds only that leading
	 * 1.
	 */
	@Override
	public void GetNotificationMsg(OTPMessage theMsg) throws java.io.IOException
	{
		theMsg.writeInt(1);
		int msgID = theMsg.readInt();
		OTPUserMessage notificationMsg = GetUserMessageByUniqueID(msgID);
		if(notificationMsg != null)
			notificationMsg.WriteAsNeoObject(theMsg);
	}
}
