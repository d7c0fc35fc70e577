package com.dalbetec.otserver.db;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.client.winclient.FindOpenTimeRequest;
import com.dalbetec.otserver.client.winclient.FindOpenTimeResult;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.objects.RecurringInfo;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.EventSearchParams;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.DebugTimer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class implementing the database that the OTP server uses locally
 */

public class OTPLocalDB {

	/**
	 * Does a discrete find open time
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void DoFindOpenTime(WinClientMessage message) throws IOException {
		int version = message.readInt();
		FindOpenTimeRequest request = new FindOpenTimeRequest(message, version);

		String serverName = GetServer().GetServerName();

		Vector<String> nameList = new Vector<String>();
		int numNames = message.readInt();
		while (numNames-- > 0 && !GetServer().Done()) {
			String nameString = message.readString();
			long itemType = message.readInt();
			long isGuest = message.readInt();
			nameString += ("@" + serverName);
			nameList.addElement(nameString);
		}

		if (GetServer().Done())
			return;

		message.writeInt(1); // Status = Success

		FindOpenTimeResult result = new FindOpenTimeResult();

		if (request.IsValidRequest()) {
			RecurringInfo recurringInfo = request.GetRecurringInfo();

			if (recurringInfo.DoesRepeat()) {
				long startingTime = request.GetStartingTime();
				DateRange eventRange = new DateRange(OTPUtils
						.DateFromClientTime(startingTime), OTPUtils
						.DateFromClientTime(startingTime
								+ request.GetSecsNeeded()));
				DateRange withinRange = new DateRange(OTPUtils
						.DateFromClientTime(startingTime), OTPUtils
						.DateFromClientTime(request.GetEndingTime()));
				EventOccurance recurringOccurance = recurringInfo
						.GetNextOccurance(eventRange, withinRange, false);
				if (!recurringOccurance.IsEmpty()) {
					request.RestartFromOccurance(recurringOccurance);
					result = NextAvailableTime(request, nameList);
				}
			} else
				result = NextAvailableTime(request, nameList);

			message.writeLong(OTPUtils.LongClientTimeFromDate(result.foundRange
					.GetStartDate()));
			message.writeLong(OTPUtils.LongClientTimeFromDate(result.foundRange
					.GetEndDate()));
			message.writeInt(result.availableNames.size());
			for (int i = 0; i < result.availableNames.size(); i++) {
				String name = (String) result.availableNames.elementAt(i);
				int atPos = name.indexOf("@");
				message.writeString(name.substring(0, atPos));
			}

		} else {
			message.writeLong(0);
			message.writeLong(0);
			message.writeLong(0);
		}
	}

	/**
	 * Find Events method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void DoFindEvents(WinClientMessage message) throws IOException {
		long version = message.readInt();

		EventSearchParams eventParams = new EventSearchParams();
		ContactSearchParams contactParams = new ContactSearchParams();

		String serverName = GetServer().GetServerName();


		int numNames;

		eventParams.searchString = message.readString();
		eventParams.checkDescription = message.readBoolean();
		eventParams.checkAgenda = message.readBoolean();
		eventParams.checkCustomFields = message.readBoolean();

		eventParams.labelID = message.readInt();
		eventParams.keywordID = message.readInt();

		long startTime = message.readLong();
		long endTime = message.readLong();
		eventParams.dateRange = new DateRange(OTPUtils
				.DateFromClientTime(startTime), OTPUtils
				.DateFromClientTime(endTime));

		String identUserName = message.readString();

		numNames = message.readInt();

		boolean bReturnContacts = false;

		eventParams.attendeeList = new Vector<String>();

		while (numNames-- > 0 && !GetServer().Done()) {
			String nameString = message.readString();
			nameString += ("@" + serverName);
			eventParams.attendeeList.addElement(nameString);
		}

		eventParams.checkContacts = message.readBoolean();

		if (eventParams.checkContacts) {

			contactParams.fieldNum = message.readInt();
			contactParams.compareIndex = message.readInt();
			contactParams.searchString = message.readString();
			contactParams.searchDate = OTPUtils.DateFromClientTime(message
					.readLong());
			contactParams.searchDate2 = OTPUtils.DateFromClientTime(message
					.readLong());
			contactParams.categoryID = message.readInt();

			contactParams.createdDateCompare = message.readInt();
			contactParams.createdOn = OTPUtils.DateFromClientTime(message
					.readLong());
			contactParams.modifiedDateCompare = message.readInt();
			contactParams.modifiedOn = OTPUtils.DateFromClientTime(message
					.readLong());
			contactParams.ownerChangedDateCompare = message.readInt();
			contactParams.ownerChangedOn = OTPUtils.DateFromClientTime(message
					.readLong());

			numNames = message.readInt();
			contactParams.ownerList = new Vector<String>();
			while (numNames-- > 0 && !GetServer().Done()) {
				String nameString = message.readString();
				nameString += ("@" + serverName);
				contactParams.ownerList.addElement(nameString);
			}

			numNames = message.readInt();
			contactParams.modifiedbyList = new Vector<String>();
			while (numNames-- > 0 && !GetServer().Done()) {
				String nameString = message.readString();
				nameString += ("@" + serverName);
				contactParams.modifiedbyList.addElement(nameString);
			}

			numNames = message.readInt();
			contactParams.createdbyList = new Vector<String>();
			while (numNames-- > 0 && !GetServer().Done()) {
				String nameString = message.readString();
				nameString += ("@" + serverName);
				contactParams.createdbyList.addElement(nameString);
			}

			bReturnContacts = message.readBoolean();
		}

		if (GetServer().Done())
			return;

		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		OTPName searchName = new OTPName(identUserName, serverName);
		FindResult findResult = FindEvents(searchName, eventParams,
				contactParams);

		int nCount = 0;
		int nLimit = OTPServer.GetServer().GetMaxFindResults();
		boolean bLimitExceeded = findResult.m_bLimitExceeded;

		for (Enumeration eventEnum = findResult.m_foundList.elements(); eventEnum
				.hasMoreElements()
				&& nCount < nLimit && !GetServer().Done();) {
			OTPEvent foundEvent = (OTPEvent) eventEnum.nextElement();
			
			if (bReturnContacts) {
				Vector<String> linkedContacts = foundEvent.GetContacts();
				for (Enumeration<String> contactEnum = linkedContacts.elements(); contactEnum
						.hasMoreElements();) {
					String contactID = (String) contactEnum.nextElement();
					messageBuffer.writeString(contactID);
					nCount++;
				}
			} else {
				Vector foundOccurances = foundEvent
						.GetEventOccurances(eventParams.dateRange);

				for (Enumeration occuranceEnum = foundOccurances.elements(); occuranceEnum
						.hasMoreElements()
						&& nCount < nLimit && !GetServer().Done(); nCount++) {
					EventOccurance foundOccurance = (EventOccurance) occuranceEnum
							.nextElement();

					messageBuffer.writeString(foundEvent.GetEventName());
					messageBuffer.writeString(foundEvent.GetEventID());
					messageBuffer.writeLong(OTPUtils
							.LongClientTimeFromDate(foundOccurance
									.GetStartDate()));
				}
			}
			
			if (nCount == nLimit)
				bLimitExceeded = true;
		}

		if (!GetServer().Done()) {

			// now write the reply to the stream
			message.writeInt(1);
			message.writeInt(nCount);
			message.writeBoolean(bLimitExceeded);
			message.write(byteStream.toByteArray());
		}
	}

	/**
	 * Get Notification method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetNotificationMsg(WinClientMessage message) throws IOException {
		message.writeInt(1); // result = 1 client compatability
		int msgID = message.readInt();
		OTPUserMessage notificationMsg = OTPLocalDB.this
				.GetUserMessageByUniqueID(msgID);
		if (notificationMsg != null)
			notificationMsg.WriteAsNeoObject(message);
	}

	/**
	 * Get Permission Slip info method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetPermissionInfo(WinClientMessage message) throws IOException {

		DebugTimer dt = new DebugTimer("Permission Info");
		OTPPermissionSlip theSlip = null;

		long whichType = message.readInt();
		if (whichType == 1) {
			String ownerName = message.readString();
			String userName = message.readString();
			String serverName = GetServer().GetServerName();

			theSlip = OTPLocalDB.this.GetPermissionSlip(new OTPName(ownerName,
					serverName), new OTPName(userName, serverName));

		} else if (whichType == 2) {
			int uniqueID = message.readInt();
			theSlip = OTPLocalDB.this.GetPermissionSlip(uniqueID);
		} else if (whichType == 3) {
			message.writeInt(1); // result = 1 client compatability

			long numSlips = message.readInt();
			while (numSlips-- > 0) {
				int uniqueID = message.readInt();
				theSlip = OTPLocalDB.this.GetPermissionSlip(uniqueID);
				theSlip.WriteAsNeoObject(message);
				theSlip = null;
			}
		}

		if (theSlip != null) {
			message.writeInt(1); // result = 1 client compatability
			theSlip.WriteAsNeoObject(message);
		}

		dt.ReportTime();
	}

	/**
	 * Get Custom Field info method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetCustomFieldInfo(WinClientMessage message) throws IOException {
		OTPCustomField theField = null;

		long whichType = message.readInt();
		if (whichType == 1) {
			int labelID = message.readInt();
			int fieldType = message.readShort();
			theField = OTPLocalDB.this.GetOTPCustomField(labelID, (short) fieldType);
			message.writeInt(1); // result = 1 client compatability 
			theField.WriteAsNeoObject(message);
		} else if (whichType == 2) {
			message.writeInt(1); // result = 1 client compatability

			long numFields = message.readInt();
			while (numFields-- > 0) {
				int labelID = message.readInt();
				int fieldType = message.readShort();
				theField = OTPLocalDB.this.GetOTPCustomField(labelID, (short) fieldType);
				theField.WriteAsNeoObject(message);
				theField = null;
			}
		}
	}

	/**
	 * Get Category Field info method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetCategoryInfo(WinClientMessage message) throws IOException {
		OTPCategory theCat = null;

		long whichType = message.readInt();
		if (whichType == 1) {
			theCat = OTPLocalDB.this.GetOTPCategory(message.readInt());
			message.writeInt(1); // result = 1 client compatability
			theCat.WriteAsNeoObject(message);
		} else if (whichType == 2) {
			message.writeInt(1); // result = 1 client compatability

			long numFields = message.readInt();
			while (numFields-- > 0) {
				theCat = OTPLocalDB.this.GetOTPCategory(message.readInt());
				theCat.WriteAsNeoObject(message);
				theCat = null;
			}
		}
	}

	/**
	 * Get label info method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetLabelInfo(WinClientMessage message) throws IOException {
		OTPLabel theLabel = null;

		long whichType = message.readInt();
		if (whichType == 1) {
			theLabel = OTPLocalDB.this.GetOTPLabel(message.readInt());
			message.writeInt(1); // result = 1 client compatability 
			theLabel.WriteAsNeoObject(message);
		} else if (whichType == 2) {
			message.writeInt(1); // result = 1 client compatability 

			long numFields = message.readInt();
			while (numFields-- > 0) {
				theLabel = OTPLocalDB.this.GetOTPLabel(message.readInt());
				theLabel.WriteAsNeoObject(message);
				theLabel = null;
			}
		}
	}

	/**
	 * Get keyword info method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetKeywordInfo(WinClientMessage message) throws IOException {
		OTPKeyword theKey = null;

		long whichType = message.readInt();
		if (whichType == 1) {
			theKey = OTPLocalDB.this.GetOTPKeyword(message.readInt());
			message.writeInt(1); // result = 1 client compatability 
			theKey.WriteAsNeoObject(message);
		} else if (whichType == 2) {
			message.writeInt(1); // result = 1 client compatability 

			long numFields = message.readInt();
			while (numFields-- > 0) {
				theKey = OTPLocalDB.this.GetOTPKeyword(message.readInt());
				theKey.WriteAsNeoObject(message);
				theKey = null;
			}
		}
	}

	/**
	 * Get Schedule Name method
	 * 
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetScheduleName(WinClientMessage message) throws IOException {
		String userName = message.readString();
		String serverName = GetServer().GetServerName();

		message.writeInt(1); // result = 1 client compatability
		
		OTPUser foundUser = OTPLocalDB.this.GetOTPUserMain(userName, serverName);
		if (foundUser != null)
			foundUser.WriteAsNeoObject(message);
	}

	/**
	 * Get Schedule Events method
	 * 
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetScheduleEvent(WinClientMessage message) throws IOException {
		int nCount = 0;
		DebugTimer dt = new DebugTimer("GetScheduleEvent ");
		int nType = message.readInt();
		message.writeInt(1); // result = 1 client compatability 

		OTPEvent event = null;
		if (nType == 1) {
			String eventID = message.readString();
			event = GetEventByUniqueID(eventID);

			if (event != null)
				event.WriteAsNeoObject(message);
		} else {
			WinClientMessage messageBuffer = new WinClientMessage(message);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			messageBuffer.SetOutStream(new DataOutputStream(byteStream));

			long numevents = message.readInt();
			while (numevents-- > 0) {
				String eventID = message.readString();
				event = GetEventByUniqueID(eventID);

				if (event != null) {
					nCount++;
					event.WriteAsNeoObject(messageBuffer);
				} else
					OTPUtils.Log(
							"Get Event Bulk: Requested Event not found on server",
							1);
			}

			message.writeInt(nCount);
			message.write(byteStream.toByteArray());
		}
		dt.ReportTime();
	}

	/**
	 * Get Contact method
	 * 
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetContact(WinClientMessage message) throws IOException {
		int nCount = 0;
		DebugTimer dt = new DebugTimer("GetContact ");
		int nType = message.readInt();
		message.writeInt(1); // result = 1 client compatability 

		OTPContact contact = null;
		if (nType != 1) {
			WinClientMessage messageBuffer = new WinClientMessage(message);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			messageBuffer.SetOutStream(new DataOutputStream(byteStream));

			long numcontacts = message.readInt();
			while (numcontacts-- > 0) {
				String contactID = message.readString();
				contact = GetContactByUniqueID(contactID);

				if (contact != null) {
					contact.WriteAsNeoObject(messageBuffer);
					nCount++;
				} else
					OTPUtils
							.Log(
									"Get Contact Bulk:Requested Contact not found on server",
									1);
			}
			message.writeInt(nCount);
			message.write(byteStream.toByteArray());
		} else {
			String contactID = message.readString();
			contact = GetContactByUniqueID(contactID);

			if (contact != null)
				contact.WriteAsNeoObject(message);
		}
		dt.ReportTime();
	}

	/**
	 * Get Alarm method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetAlarm(WinClientMessage message) throws IOException {
		DebugTimer dt = new DebugTimer("GetAlarm");
		message.writeInt(1); // result = 1 client compatability
		
		OTPAlarm alarm = null;
		String alarmID = message.readString();
		alarm = GetAlarmByUniqueID(alarmID);

		if (alarm != null)
			alarm.WriteAsNeoObject(message);
		
		dt.ReportTime();
	}

	/**
	 * Set password method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void SetPassword(WinClientMessage message) throws IOException {
		message.writeInt(1);  // result = 1 client compatability
		message.writeInt(0);
		String userName = message.readString();
		int passlen = message.readInt();
		String newPassword = message.readString(passlen);
		String serverName = GetServer().GetServerName();

		OTPUser user = GetOTPUser(userName, serverName);
		if (user != null) {
			Log(
					"Password changed for "
							+ userName
							+ " by "
							+ message.GetSocket().getInetAddress()
									.getHostAddress(),
					0);
			user.SetPassword(newPassword);
			user.CommitToDB();
		}
		GetServer().NamesChanged();
	}

	/**
	 * Set Notification method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void SetNotificationMsg(WinClientMessage message) throws IOException {
		// Does nothing
	}

	/**
	 * Set mail address method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void SetMailAddress(WinClientMessage message) throws IOException {
		message.writeInt(1);  // result = 1 client compatability
		message.writeInt(0);
		String userName = message.readString();
		String newAddress = message.readNeoBlob();
		
		String serverName = GetServer().GetServerName();

		OTPUser user = GetOTPUser(userName, serverName);
		if (user != null) {
			Log("Mail address changed for " + userName + " by "
					+ message.GetSocket().getInetAddress().getHostAddress(),
					0);
			user.SetMailAddress(newAddress);
			user.CommitToDB();
		}
		GetServer().NamesChanged();
	}

	/**
	 * Get Mail Address method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void GetMailAddress(WinClientMessage message) throws IOException {
		// Only logs that the unused message was received
		String ipAddress = message.GetSocket().getInetAddress().getHostAddress();
		String userName = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());
		
		Log("Unused message get mail address received from " + userName + " at " + ipAddress,
			1);
	}

	/**
	 * Set Name Status method
	 *
	 * @param message
	 *            the WinClientMessage to process
	 */

	public void SetNameStatus(WinClientMessage message) throws IOException {
		// Reads and ignores the status fields, only logs the unused message
		String ipAddress = message.GetSocket().getInetAddress().getHostAddress();
		String name = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());
		
		message.writeInt(1);  // result = 1 client compatability 
		message.writeInt(0);
		String userName = message.readString();
		
		int type = message.readInt();
		String mailServer = message.readString();
		String id = message.readString();
		String mailPath = message.readString();

		String serverName = GetServer().GetServerName();

		OTPUser user = GetOTPUser(userName, serverName);
		if (user != null) {
			Log(
					"Unused message set name status for " + userName + " received from " + name + " at " + ipAddress,
					1);
			user.CommitToDB();
		}
		GetServer().NamesChanged();
	}
}
