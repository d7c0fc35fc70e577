package com.dalbetec.otserver.db;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.client.OTPLock;
import com.dalbetec.otserver.client.winclient.EventConflict;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.iterators.OTPUserMessageIterator;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class OTPLocalDB 
{
	public void DoCheckForConflicts(WinClientMessage mySocket) throws IOException 
	{
		int iVersion = mySocket.readInt();
		OTPEvent event = new OTPEvent();
		event.ReadAsNeoObject(mySocket);

		Vector <EventConflict> eventConflicts = new Vector <EventConflict> ();
		boolean bOK = CheckForConflicts(event, true, false, eventConflicts);
		if (bOK)
		{
			mySocket.writeInt(1);
			mySocket.writeInt(0);
			mySocket.writeInt(0);
		}
		else
		{
			if (!GetServer().Done())
			{
				String myServerName = OTPServer.GetServer().GetServerName();
				mySocket.writeInt(1);
				mySocket.writeInt(-1);
				mySocket.writeInt(eventConflicts.size());
		
				Enumeration ec = eventConflicts.elements();
				EventConflict conflict;
				OTPUser name;
				while (ec.hasMoreElements() && !GetServer().Done())
				{
					conflict = (EventConflict)ec.nextElement();
					EventOccurance occurance = conflict.GetOccurance();
					mySocket.writeInt(conflict.GetEvent().GetEventID().length());
					mySocket.writeString(conflict.GetEvent().GetEventID(), conflict.GetEvent().GetEventID().length());		
					mySocket.writeLong(OTPUtils.LongClientTimeFromDate(occurance.GetStartDate()));
					mySocket.writeLong(OTPUtils.LongClientTimeFromDate(occurance.GetEndDate()));
		
					Vector namesInConflict = conflict.GetNamesInConflict();
					if (namesInConflict != null)
					{
						mySocket.writeInt(namesInConflict.size());
	   					Enumeration nc = namesInConflict.elements();
						while (nc.hasMoreElements() && !GetServer().Done())
						{
	   						name = (OTPUser)nc.nextElement();
							if (myServerName.equals(name.GetServerName()))
								mySocket.writeString(name.GetUserName());
							else
								mySocket.writeString(name.GetPathName());
							if (iVersion > 2)
								mySocket.writeInt(name.GetUserTypeClientAsInt());
						}
					}
					else
					{
						mySocket.writeInt(0);
						String contactName = conflict.GetContactInConflict().GetName();
						if (contactName.length() == 0)
							contactName = conflict.GetContactInConflict().GetCompanyName();
						mySocket.writeString(contactName);
						mySocket.writeString(conflict.GetContactInConflict().GetOwnedBy().GetUserName());
						mySocket.writeInt(conflict.GetContactInConflict().GetOwnedBy().GetUserTypeClientAsInt());
					}
				}
			}
		}
	}
	
	public void DoCreateElement(WinClientMessage mySocket) throws IOException 
	{
		OTPEvent event;
		OTPEvent existingEvent;
		OTPUserMessage message;
		OTPUserMessage newMessage;
		OTPUser user;
		OTPContact contact;
		OTPContact existingContact;
		OTPAlarm alarm;
		OTPAlarm existingAlarm;
		
		int error = 0;

		int iVersion = mySocket.readInt();
		int whichType = mySocket.readInt();
		// event
		if (whichType == 1399354996) 
		{
			event = new OTPEvent();
			if (event.ReadAsNeoObject(mySocket))
			{
				existingEvent = GetEventByUniqueID(event.GetEventID());
				if (existingEvent == null)
				{
					event.SetReconciled((short) 3);
					event.CommitToDB();
					Log("Event created: " + event.GetEventID() + " by " + event.GetEventCreator().GetUserName(), 0);
				}
				else
				{
					Log("Event : " + event.GetEventID() + " not created because it already exists.", 1);
					if (iVersion > 1)
						error = 2000;
				}
				// tell everyone that they need to reload the events
				GetServer().EventsChanged();
			}
			else
			{
				Log("Event : '" + OTPUtils.EncodeForHTML(event.GetContents()) + "' not created due to error in event data.", 2);
				mySocket.DumpMsg();	
				if (iVersion > 1)
					error = 3000;
			}
		}
		else
		// user message
		if (whichType == 1316244807) 
		{
			newMessage = new OTPUserMessage();
			newMessage.ReadAsNeoObject(mySocket);

			if (newMessage.UseEmail() || newMessage.GetEmailRecipients().length() > 0)
			{	
				// split the recipients into internal and e-mail ones
				String emailRecips = "";
				if (newMessage.UseEmail() && newMessage.GetRecipients().length() > 0)
				{
					String recips = newMessage.GetRecipients();
					String[] recipList = recips.split(",");
					String internalRecips = "";
					for (int i = 0; i < recipList.length; i++)
					{
						String userName = recipList[i].substring(recipList[i].indexOf("(")+1, recipList[i].lastIndexOf(")"));
						userName = OTPUtils.DecodeForNotification(userName);
						user = GetOTPUser(userName, OTPServer.GetServer().GetServerName());
						if (user != null && user.GetMailAddress().length() == 0)
							internalRecips += (internalRecips.length() > 0 ? "," : "") + recipList[i];
						else
						if (user != null)
							emailRecips += (emailRecips.length() > 0 ? "," : "") + user.GetMailAddress();
					}
					
					if (internalRecips.length() > 0)
					{
						message = new OTPUserMessage();
						message.CopyMessage(newMessage);
						message.SetRecipients(internalRecips);
						message.CommitToDB();
						Log("Internal message created for: " + message.GetRecipients() + " from: " + message.GetSender(), 0);
					}
					if (newMessage.GetEmailRecipients().length() > 0)
						emailRecips += (emailRecips.length() > 0 ? "," : "") + newMessage.GetEmailRecipients();
				}
				else
				{
					if (newMessage.GetRecipients().length() > 0)
					{
						message = new OTPUserMessage();
						message.CopyMessage(newMessage);
						message.SetRecipients(newMessage.GetRecipients());
						message.CommitToDB();
						Log("Internal message created for: " + message.GetRecipients() + " from: " + message.GetSender(), 0);
					}
					emailRecips = newMessage.GetEmailRecipients();
				}
				
				if (emailRecips.length() > 0)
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
			// tell everyone that they need to reload the notifications
			GetServer().NotificationsChanged();
		}
		else
		// contact
		if (whichType == 1668572020) 
		{
			contact = new OTPContact();
			if (contact.ReadAsNeoObject(mySocket))
			{
				existingContact = GetContactByUniqueID(contact.GetID());
				if (existingContact == null)
				{
					contact.CommitToDB();
					Log("Contact created: " + contact.GetID() + " by " + contact.GetCreatedBy().GetUserName(), 0);
					GetServer().ContactsChanged();
				}
				else
				{
					Log("Contact : " + contact.GetContents() + " not created because it already exists.", 1);
					error = 1000;
				}
			}
			else
			{
				Log("Contact : " + contact.GetContents() + " not created due to error in contact data.", 2);
				mySocket.DumpMsg();	
				error = 2000;
			}
		}
		else
		// reminder
		if (whichType == 1634497133) 
		{
			alarm = new OTPAlarm();
			if (alarm.ReadAsNeoObject(mySocket))
			{
				alarm.SetEmailAlarmTime(alarm.GetAlarmTime());
				alarm.SetNextEmailAlarmTime(alarm.GetNextAlarmTime());
				existingAlarm = GetAlarmByUniqueID(alarm.GetUniqueID());
				if (existingAlarm == null)
				{
					existingAlarm = GetAlarmForUser(alarm.GetScheduledForItem(), alarm.GetScheduledFor());
					if (existingAlarm == null)
					{
						alarm.CommitToDB();
						Log("Reminder created: " + alarm.GetUniqueID() + " by " + alarm.GetScheduledBy(), 0);
						GetServer().AlarmsChanged();
						if (alarm.GetItemType() == 1)
						{
							OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(alarm.GetScheduledForItem());
							if (theEvent != null)
							{
								theEvent.SetRevision(theEvent.GetRevision()+1);
								theEvent.CommitToDB();
								OTPServer.GetServer().EventsChanged();
							}
						}
					}
					else
					{
						Log("Reminder : " + alarm.GetUniqueID() + " not created because it already exists for this user.", 1);
						error = 1000;
					}
				}
				else
				{
					Log("Reminder : " + alarm.GetUniqueID() + " not created because it already exists for this id.", 1);
					error = 2000;
				}
			}
			else
			{
				Log("reminder : " + alarm.GetUniqueID() + " not created due to error in reminder data.", 2);
				mySocket.DumpMsg();	
				error = 3000;
			}
		}
		
		mySocket.writeInt(1);	// result code ok
		mySocket.writeInt(error);
	}
	
	public void DoTransferContacts(WinClientMessage mySocket) throws IOException
	{
		OTPContact contact;
	
		// get details of who is sending and for what
		String ipAddress = mySocket.GetSocket().getInetAddress().getHostAddress();
		String userName = OTPServer.GetServer().GetConnectedUserName(mySocket.GetMessageMacAddress());
		OTPUser user = GetOTPUser(userName, OTPServer.GetServer().GetServerName());
		
		mySocket.readInt();	// version
		String newOwner = mySocket.readString();
		OTPUser owner = GetOTPUser(newOwner, OTPServer.GetServer().GetServerName());
		int numContacts = mySocket.readInt();
		
		boolean bRet = true;
		WinClientMessage messageBuffer = new WinClientMessage(mySocket);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));
		int numChanged = 0;
		for (int nCount = 0; nCount < numContacts && !GetServer().Done(); nCount++)
		{
			// read in a contact id and revision to transfer
			String uniqueID = mySocket.readString(); 
			int revision = mySocket.readInt(); 
			
			// See if we already have this contact here
			contact = GetContactByUniqueID(uniqueID);
			
			// Did we find the contact
			if (contact != null)
			{		
				// if the new owner does not already own this contact
				if (!contact.GetOwnedBy().SameUser(owner))
				{		
					// if user has permission to transfer contacts of the current owner of this contact
					OTPPermissionSlip contactOwnerSlip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(contact.GetOwnedBy().GetName(), user.GetName());
					if (contactOwnerSlip.CanTransferMyContacts())
					{
						int oldRevision = contact.GetRevision();
						if (TransferContact(user, owner, contact, mySocket.GetMessageMacAddress(), ipAddress))
						{
							messageBuffer.writeString(uniqueID);
							messageBuffer.writeLong(OTPUtils.LongClientTimeFromDate(contact.GetOwnerChanged()));
							
							// if the client had the current revision, return the new revision
							if (oldRevision == revision)
								messageBuffer.writeInt(contact.GetRevision());
							else
								messageBuffer.writeInt(revision);
								
							numChanged++;
						}
						else
							bRet = false;
					} 
				}
			}
			else
			{
				// contact does not exist on server
				OTPUtils.Log("Transfer contact " + uniqueID + " failed. Contact does not exist on server.", 2);
				bRet = false;
			}
		}
		
		mySocket.writeInt(1);	// result code ok
		mySocket.writeBoolean(bRet); // no transfer failed?
		mySocket.writeInt(numChanged);
		mySocket.write(byteStream.toByteArray());
		
		// now let everyone know that the contacts have changed
		OTPServer.GetServer().ContactsChanged();
	}

	public void DoGetNotificationSummary(WinClientMessage mySocket) throws IOException
	{
		int retVal = 1;
		int summaryCount = 0;
		String msgRecipients;
		WinClientMessage messageBuffer;
		ByteArrayOutputStream byteStream;
		
		mySocket.readInt();	// version
		
		// read people list
		Vector <String> peopleList = new Vector <String> ();
		mySocket.readInt();
		int stringCount = mySocket.readInt();
		int stringlength, nn = stringCount;
		while (nn-- > 0 && !GetServer().Done())
		{
			stringlength = mySocket.readInt();
			byte myStr[] = new byte[stringlength-1];
			mySocket.readByte();
			mySocket.read(myStr);
			String scope = new String(myStr);
			peopleList.addElement(scope);
		}
		
		// collect the reply in a buffer
		if (!GetServer().Done())
		{
			messageBuffer = new WinClientMessage(mySocket);
			byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream(new DataOutputStream(byteStream));
			
			try
			{
				OTPUserMessageIterator e;
				e = GetOTPUserMessageIterator(1);
			
				// start reading notifications
				// for each notification
				while (e.hasMoreElements() && !GetServer().Done())
				{
					OTPUserMessage noteMsg = (OTPUserMessage)e.nextElement();
					boolean msgChanged = false;
					// get all the recipients
					
					msgRecipients = new String(noteMsg.GetRecipients());
					
					// check the scope for each user
					// user has opened this msg
					// open the msg by adding a square bracket around the users name in the recipients list
					Enumeration ne = peopleList.elements();
					while (ne.hasMoreElements() && !GetServer().Done()) 
					{
				        String scope = (String)ne.nextElement();
				        // encode the name as it appears in the recipients list
						scope = OTPUtils.EncodeForNotification(scope);
						// search for name
				    	String searchStr = new String("(" + scope + ")");
						int searchStart = msgRecipients.indexOf(searchStr);
						if (searchStart >= 0)
						{
							// Check that the name is a whole entry of the comma separated list
							int lc = searchStart + searchStr.length();
							if ((lc >= msgRecipients.length() || msgRecipients.charAt(lc) == ',') &&
								(searchStart == 0 || msgRecipients.charAt(searchStart-1) == ','))
							{
								// if it is, replace the name with name in square brackets
		    					messageBuffer.writeInt(noteMsg.GetUniqueID());
								summaryCount++;
								msgChanged = true;
								msgRecipients = OTPUtils.ReplaceToken(msgRecipients, searchStr, new String("[" + scope + "]"));
							}
						}
					}
					
					// if a recipient has been updated
					if (msgChanged)
					{
						// write out the notification
						noteMsg.SetRecipients(msgRecipients);
						noteMsg.CommitToDB();
					}
				}
				
				// close the database request
				e.close();	
			}
			catch (Exception e)
			{
				Log("Error getting message summary " + e.toString(), 2);
			}
			
			if (!GetServer().Done())
			{			
				// Return the value to the client
				mySocket.writeInt(retVal);
				mySocket.writeInt(summaryCount);
				mySocket.write(byteStream.toByteArray());
			}
		}
	}
	
	public void DoCreateNameOnServer(WinClientMessage mySocket) throws IOException
	{
	}
	
	public void DoDelete(WinClientMessage mySocket) throws IOException 
	{
		OTPEvent existingEvent;
		OTPContact existingContact;
		OTPAlarm existingAlarm;
		
		// get details of who is sending and for what
		String ipAddress = mySocket.GetSocket().getInetAddress().getHostAddress();
		String userName = OTPServer.GetServer().GetConnectedUserName(mySocket.GetMessageMacAddress());

		mySocket.readInt();	// version
		int whichType = mySocket.readInt();
		mySocket.writeInt(1);	// result code ok

		// read in item unique id and delete
		// event
		if (whichType == 1399354996) 
		{
			String uniqueID = mySocket.readString();
			existingEvent = GetEventByUniqueID(uniqueID);
			if (existingEvent != null)
			{
				Log("User " + userName + " at " + ipAddress + " deleting an event: '" + OTPUtils.EncodeForHTML(existingEvent.GetContents()) + "'", 0);
				DeleteEvent(existingEvent);
				Date now = new Date();
				if (existingEvent.WebAvailable() && 
					existingEvent.GetMessageContactRecipients().length() > 0 &&
					now.before(existingEvent.GetEventStart()))
				{
					try
					{
						// send an email to the recipient
						String companyname = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany();
						String emailText = existingEvent.GetEmailText(2);
						OTPServer.GetServer().GetMailer().SendEMail(OTPServer.GetServer().GetDBAccess().GetSMTPEmail(), existingEvent.GetMessageEmailRecipients() , companyname + " Appointment Cancelled", emailText, false);
						OTPUtils.Log("Appointment cancelled e-mail sent.", 10);
					}
					catch (Exception e)
					{
						OTPUtils.Log("Error sending appointment cancelled email: " + e.getMessage(), 12);
						OTPServer.GetServer().SetMsg("Error sending appointment cancelled email: " + e.getMessage());
					}
				}
			}
			else
				Log("Event " + uniqueID + " not found, cannot delete.", 1);
			
			mySocket.writeInt(0);
		}
		else
		// contact
		if (whichType == 1668572020) 
		{
			String uniqueID = mySocket.readString();
			OTPLock theLock = OTPServer.GetServer().GetLockByContact(uniqueID);
			if (theLock != null)
			{
				String clientID = mySocket.GetMessageMacAddress();
				if (clientID.length() == 0)
					clientID = mySocket.GetSocket().getInetAddress().getHostAddress();
				if (theLock.GetClientID().equals(clientID))
				{
					existingContact = GetContactByUniqueID(uniqueID);
					if (existingContact != null)
					{
						Log("User " + userName + " at " + ipAddress + " deleting a contact: '" + OTPUtils.EncodeForHTML(existingContact.GetContents()) + "'", 0);
						DeleteContact(existingContact);
					}
					else
						Log("Contact " + uniqueID + " not found, cannot delete.", 1);

					mySocket.writeInt(0);
				}
				else
				{
					Log("Delete contact failed, contact not locked by " + ipAddress, 2);
					mySocket.writeInt(1);
				}
			}
			else
			{
				Log("Delete contact failed, contact not locked by " + ipAddress, 2);
				mySocket.writeInt(1);
			}
		}
		else
		// reminder
		if (whichType == 1634497133) 
		{
			String uniqueID = mySocket.readString();
			boolean bDismiss = mySocket.readBoolean();
			try
			{
				LockAlarms(true);
				
				existingAlarm = GetAlarmByUniqueID(uniqueID);
				if (existingAlarm != null)
				{
					Log("User " + userName + " at " + ipAddress + (bDismiss ? " dismissing " : " deleting ") + "a reminder: '" + OTPUtils.EncodeForHTML(existingAlarm.GetContents()) + "'", 0);
					if (existingAlarm.GetItemType() == 1)
					{
						OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(existingAlarm.GetScheduledForItem());
						if (theEvent != null)
						{
							theEvent.SetRevision(theEvent.GetRevision()+1);
							theEvent.CommitToDB();
						}
					}
					if (bDismiss)
					{
						if (existingAlarm.GetReconciled() != 2 &&
							(!existingAlarm.DisplayAlarm() || existingAlarm.OtherEmails(false)))
						{
							existingAlarm.SetReconciled((short) 1);
							existingAlarm.CommitToDB();
						}
						else
							existingAlarm.RemoveFromDB();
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
			
			mySocket.writeInt(0);
		}
		
		GetServer().AlarmsChanged();
		GetServer().EventsChanged();
		GetServer().ContactsChanged();
		GetServer().PermissionsChanged();
		GetServer().NamesChanged();
		GetServer().NotificationsChanged();
	}
}
