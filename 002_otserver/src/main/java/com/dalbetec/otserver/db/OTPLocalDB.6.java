/*
 * Answers client requests for a local database backend. Each public handler reads request fields
 * from an OTPMessage, fetches or updates records through lookups inherited from OTPDBAccess, and
 * writes its reply back onto the same message. Replies are therefore built in step with the reads.
 * Bulk replies go to a side byte buffer first, so that a count can be written ahead of the objects
 * once the loop has finished. Edit handlers raise the record's revision, commit it, and then tell
 * the server which kind of data changed. The static connection is used directly only by the
 * visible-name count query.
 */
package com.dalbetec.otserver.db;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.OTPLock;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPAlarmIterator;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPContactIterator;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPEventIterator;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.support.IDNameElement;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.DebugTimer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Gets GetServer, Log, the record lookups, the iterators and the LockAlarms/LockEvents calls from
 * OTPDBAccess.
 */
public class OTPLocalDB extends OTPDBAccess {

	/**
	 * Shared by every instance because it is static. It must be opened before GetServerNameList
	 * runs; if it is null, the count query throws, the exception is caught and the name count
	 * becomes 0.
	 */
	public static Connection m_dbConnection = null;

	/**
	 * Type 1 finds a slip by owner and user names, both qualified with this server's name. Type 2
	 * finds it by one int id. Type 3 reads a count followed by that many ids. For types 1 and 2
	 * the status int and the slip are written only when the slip is found, so a miss or an unknown
	 * type leaves the reply empty.
	 */
	public void GetPermissionInfo(OTPMessage message) throws IOException {
		DebugTimer dt = new DebugTimer("Permission Info");
		OTPPermissionSlip theSlip = null;
		long whichType;
		whichType = message.readInt();
		if ( whichType == 1 ) {
			
			String ownerName = message.readString();
			String userName = message.readString();
			String serverName = GetServer().GetServerName();
			theSlip = GetPermissionSlip(new OTPName(ownerName,serverName),new OTPName(userName,serverName));
		} else if (  whichType == 2 ) {
			
			theSlip = GetPermissionSlip(message.readInt());
		} else if (  whichType == 3 ) {
			

			message.writeInt(1);
			// The post-decrement runs the body exactly count times: a count of 3 passes at 3, 2
			// and 1 and stops at 0. A count of zero or less writes nothing after the status. Slips
			// that are not found are skipped, and no count is sent.
			for ( long numslips = message.readInt(); numslips-- > 0; ) {
				theSlip = GetPermissionSlip(message.readInt());
				if ( theSlip != null ) {
					theSlip.WriteAsNeoObject(message);
				}
			}
			// Cleared so that the single-result block below does not write the last bulk slip
			// again with a second status int.
			theSlip = null;
		}
		
		if ( theSlip != null ) {
			message.writeInt(1);
			theSlip.WriteAsNeoObject(message);
		}
		dt.ReportTime();
	}
	
	/**
	 * Each field is keyed by an int followed by a short, read in that order. Type 1 replies with
	 * status 1 and one field. Type 2 reads a count and replies with status 1 and then one field
	 * per key pair. Any other type writes nothing.
	 */
	public void GetCustomFieldInfo(OTPMessage message) throws IOException {
		long whichType;
		OTPCustomField theField = null;
		whichType = message.readInt();
		if ( whichType == 1 ) {
			theField = GetOTPCustomField(message.readInt(), message.readShort());
			message.writeInt(1);
			theField.WriteAsNeoObject(message);
		} else if (  whichType == 2 ) {
			
			message.writeInt(1);
			// The loop runs count times, as in the permission bulk loop, and writes the fields
			// back to back with no count ahead of them.
			for ( long numfields = message.readInt(); numfields-- > 0; ) {
				theField = GetOTPCustomField(message.readInt(), message.readShort());
				theField.WriteAsNeoObject(message);
			}
		}
	}
	
	/**
	 * Same reply shape as GetCustomFieldInfo, but each category is keyed by a single int.
	 */
	public void GetCategoryInfo(OTPMessage message) throws IOException {
		long whichType;
		OTPCategory theCat = null;
		whichType = message.readInt();
		if ( whichType == 1 ) {
			theCat = GetOTPCategory(message.readInt());
			message.writeInt(1);
			theCat.WriteAsNeoObject(message);
		} else if (  whichType == 2 ) {
			
			message.writeInt(1);
			for ( long numfields = message.readInt(); numfields-- > 0; ) {
				theCat = GetOTPCategory(message.readInt());
				theCat.WriteAsNeoObject(message);
			}
		}
	}
	
	/**
	 * Same reply shape as GetCategoryInfo, applied to labels.
	 */
	public void GetLabelInfo(OTPMessage message) throws IOException {
		long whichType;
		OTPLabel theLabel = null;
		whichType = message.readInt();
		if ( whichType == 1 ) {
			theLabel = GetOTPLabel(message.readInt());
			message.writeInt(1);
			theLabel.WriteAsNeoObject(message);
		} else if (  whichType == 2 ) {
			
			message.writeInt(1);
			for ( long numfields = message.readInt(); numfields-- > 0; ) {
				theLabel = GetOTPLabel(message.readInt());
				theLabel.WriteAsNeoObject(message);
			}
		}
	}
	
	/**
	 * Same reply shape as GetCategoryInfo, applied to keywords.
	 */
	public void GetKeywordInfo(OTPMessage message) throws IOException {
		long whichType;
		OTPKeyword theKey = null;
		
		whichType = message.readInt();
		if ( whichType == 1 ) {			
			theKey = GetOTPKeyword(message.readInt());
			message.writeInt(1);
			theKey.WriteAsNeoObject(message);
		} else if (  whichType == 2 ) {
			
			message.writeInt(1);
			for ( long numfields = message.readInt(); numfields-- > 0; ) {
				theKey = GetOTPKeyword(message.readInt());
				theKey.WriteAsNeoObject(message);
			}
		}
	}
	
	/**
	 * Status 1 is written before the lookup, so an unknown user gets a reply holding only the
	 * status. The user is looked up through GetOTPUserMain, with the name qualified by this
	 * server's name.
	 */
	public void GetScheduleName(OTPMessage message) throws IOException {
		String userName=message.readString();
		String serverName = GetServer().GetServerName();
		OTPUser foundUser = null;
		message.writeInt(1);
		foundUser = GetOTPUserMain(userName, serverName);
		if ( foundUser != null ) {
			foundUser.WriteAsNeoObject(message);
		}
	}
	
	/**
	 * Type 1 returns one event by its string id. Any other type is a bulk request. The bulk buffer
	 * is built from the incoming message, but its output is redirected into byteStream. This lets
	 * the number of events actually found be written before the event bytes. Example: 3 ids
	 * requested with one missing gives a reply of 1, then 2, then two events.
	 */
	public void GetScheduleEvent(OTPMessage message) throws IOException {
		int nCount=0;
		DebugTimer dt = new DebugTimer("GetScheduleEvent ");
		OTPEvent event = null;
		int nType;
		nType = message.readInt();
		message.writeInt(1);
		if ( nType != 1 ) {
			OTPMessage messageBuffer = new OTPMessage(message);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream(new DataOutputStream(byteStream));
			for ( long numevents = message.readInt(); numevents-- > 0; ) {
				event = GetEventByUniqueID(message.readString());
				if ( event != null ) {
					nCount++;
					event.WriteAsNeoObject(messageBuffer);
				} else {
					OTPUtils.Log("Get Event Bulk: Requested Event not found on server", 1);
				}
			}
			message.writeInt(nCount);
			message.write(byteStream.toByteArray());
		} else {
			String eventID = message.readString();
			event = GetEventByUniqueID(eventID);
			if ( event != null ) {
				event.WriteAsNeoObject(message);
			}
		}
		dt.ReportTime();
	}
	
	/**
	 * Mirrors GetScheduleEvent for contacts: type 1 returns a single contact, any other type
	 * returns a found-count followed by the buffered contacts. Missing ids are logged and left out
	 * of the count.
	 */
	public void GetContact(OTPMessage message) throws IOException {
		int nCount=0;
		DebugTimer dt = new DebugTimer("GetContact ");
		OTPContact contact = null;
		int nType;
		nType = message.readInt();
		message.writeInt(1);
		if ( nType != 1 ) {
			OTPMessage messageBuffer = new OTPMessage(message);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream(new DataOutputStream(byteStream));
			for ( long numcontacts = message.readInt(); numcontacts-- > 0; ) {
				contact = GetContactByUniqueID(message.readString());
				if ( contact != null ) {
					contact.WriteAsNeoObject(messageBuffer);
					nCount++;
				} else {
					OTPUtils.Log("Get Contact Bulk:Requested Contact not found on server", 1);
				}
			}
			message.writeInt(nCount);
			message.write(byteStream.toByteArray());
		} else {
			String contactID = message.readString();
			contact = GetContactByUniqueID(contactID);
			if ( contact != null ) {
				contact.WriteAsNeoObject(message);
			}
		}
		dt.ReportTime();
	}
	
	/**
	 * The status is written before the id is read. A missing alarm gives a reply holding only the
	 * status.
	 */
	public void GetAlarm(OTPMessage message) throws IOException {
		DebugTimer dt = new DebugTimer("GetAlarm");
		OTPAlarm alarm = null;
		String alarmID;
		message.writeInt(1);
		alarmID = message.readString();
		alarm = GetAlarmByUniqueID(alarmID);
		if ( alarm != null ) {
			alarm.WriteAsNeoObject(message);
		}
		dt.ReportTime();
	}
	
	/**
	 * Writes 1 and 0 before reading the request, so the reply is the same whether or not the user
	 * exists. The change is committed only for a user that is found. NamesChanged is called on
	 * every path.
	 */
	public void SetPassword( OTPMessage message ) throws IOException {
		String userName;
		OTPUser user;
		String newPassword;
		int passlen;
		String serverName;
		
		message.writeInt(1);
		
		message.writeInt(0);
		userName = message.readString();
		passlen = message.readInt();
		// The client sends the password length ahead of the text, and readString reads exactly
		// that many units.
		newPassword = message.readString(passlen);
		
		serverName = GetServer().GetServerName();
		user = GetOTPUser(userName, serverName);
		if (user != null){
			Log("Password changed for "+userName+" by "+message.GetSocket().getInetAddress().getHostAddress(), 0 );
			user.SetPassword(newPassword);
			user.CommitToDB();
		}
		GetServer().NamesChanged();
		
	}
	
 	public void SetNotificationMsg( OTPMessage message ) throws IOException {
 		
 	}
	
 	/**
 	 * Same reply and commit pattern as SetPassword, except that the new address is read as a blob
 	 * rather than a length-prefixed string.
 	 */
 	public void SetMailAddress(OTPMessage message) throws IOException {
 		String userName;
 		OTPUser user;
 		String newAddress;
		String serverName;
		message.writeInt(1);
		message.writeInt(0);
		userName = message.readString();
		newAddress = message.readNeoBlob();
		serverName = GetServer().GetServerName();
		user = GetOTPUser(userName, serverName);
		if ( user != null ) {
			Log( "Mail address changed for "+userName+
				" by "+message.GetSocket().getInetAddress().getHostAddress()
				, 0 );
			user.SetMailAddress(newAddress);
			user.CommitToDB();
		}
		GetServer().NamesChanged();
	}
 	
	/**
	 * Writes nothing to the message. It only logs the sender's connected user name, found by MAC
	 * address, together with the socket's IP.
	 */
	public void GetMailAddress(OTPMessage message) throws IOException {
		String ipAddressUser = message.GetSocket().getInetAddress().getHostAddress();
		String user = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());

		Log( "Unused message get mail address received from "+user+" at "+ipAddressUser,
				1);
	}
	
	/**
	 * Replies 1 and 0 at once. The trailing int and three strings are read and discarded so that
	 * the whole request is consumed. A matching user is committed with no field changed, and names
	 * are marked changed either way.
	 */
	public void SetNameStatus(OTPMessage message) throws IOException {
		String userName;
		String ipAddressUser = message.GetSocket().getInetAddress().getHostAddress();
		String user = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());

		message.writeInt(1);
		
		message.writeInt(0);
		
		userName = message.readString();
		message.readInt();
		message.readString();
		message.readString();
		message.readString();

		String serverName = GetServer().GetServerName();
		
				
		OTPUser otpUser = GetOTPUser(userName, serverName);
		if ( otpUser != null ){
			Log( "Unused message set name status for "+userName+" received from "+user+
					" at "+ipAddressUser, 1 );
			otpUser.CommitToDB();
		}

		GetServer().NamesChanged();
	}
	
	/**
	 * The reply starts with 3. Result code 0 means the edit was stored and is followed by the new
	 * revision, a boolean, and, when that boolean is true, a count of user names. Result code 1
	 * means the event was missing or ReadAsNeoObject returned false. EventsChanged is called on
	 * every path.
	 */
	public void SetScheduleEvent(OTPMessage message) throws IOException {
		String eventID = message.readString();
		String ipAddressUser = message.GetSocket().getInetAddress().getHostAddress();
		String user = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());

		OTPEvent event = null;
		OTPAlarmIterator alarmiter;
		
		Log("Event edited: "+eventID+" by "+user+" at "+ipAddressUser,
				0);
		message.writeInt(3);
		event = GetEventByUniqueID(eventID);
		if ( event != null ) {
			boolean bAlarmsRemoved=false;
			message.writeInt(0);
			// The revision is taken before the client data is read. The new revision is therefore
			// one above the value held before the edit, for example 7 becoming 8.
			int savedRevision = event.GetRevision();
			if( event.ReadAsNeoObject(message) ){
				savedRevision++;
				event.SetRevision(savedRevision);
				// The return value of Modified decides whether the names of the users scheduled on
				// this event's alarms are sent back.
				bAlarmsRemoved = event.Modified();
				event.CommitToDB();
				message.writeInt(savedRevision);
				message.writeBoolean(bAlarmsRemoved);
				if ( bAlarmsRemoved ) {
					
					int nCount=0;
					OTPMessage messageBuffer = new OTPMessage(message);
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					messageBuffer.SetOutStream(new DataOutputStream(byteStream));

					// If listing fails, the error is logged. Names already buffered are still
					// sent, and nCount matches them.
					try {
						OTPAlarm userAlarm;
						alarmiter = GetOTPAlarmIterator(event.GetEventID(),false);
						while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done())	{
							userAlarm = (OTPAlarm) alarmiter.nextElement();
							
							OTPUser scheduledFor = OTPServer.GetServer().GetUserMain(userAlarm.GetScheduledFor());				
							// Each name is framed as its String.length() followed by writeString.
							// The count precedes all the names.
							messageBuffer.writeInt(scheduledFor.GetUserName().length());
							messageBuffer.writeString(scheduledFor.GetUserName());
		                     nCount++;
						}
						alarmiter.close();
					}
					catch(Exception e){
						Log("Error updating reminder for event edit "+e, 2);
					}
		             // The count is always written, but the buffer is appended only when at least
		             // one name was gathered.
		             message.writeInt(nCount);
		             if (nCount > 0)
		       			message.write(byteStream.toByteArray());
				}
			} else {
				Log("Error updating event, event has no attendees.", 2);
			message.writeInt(1);
			}
		} else {
			message.writeInt(1);
		}
		
		GetServer().EventsChanged();
	}
	
	/**
	 * The edit is allowed only when the server holds a lock on this contact for the requesting
	 * client. Reply codes after status 1 are: 0 with the new revision, 1 if the contact is
	 * missing, and 2 if there is no lock or another client holds it. ContactsChanged is called on
	 * every path.
	 */
	public void SetContact(OTPMessage message) throws IOException {
		String contactID = message.readString();
		String ipAddressUser = message.GetSocket().getInetAddress().getHostAddress();
		String user = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());

		OTPContact contact;

		Log("Contact edited: "+contactID+" by "+user+" at "+ipAddressUser,
		0 );
		message.writeInt(1);
		OTPLock lock = OTPServer.GetServer().GetLockByContact(contactID);

		if ( lock != null ){
			// The lock owner is identified by the message's MAC address. When that is empty, the
			// socket's IP address is used instead, so the comparison follows the same identity
			// rule.
			String clientID = message.GetMessageMacAddress();
			if ( clientID.length() == 0 ){
				clientID = message.GetSocket().getInetAddress().getHostAddress();
			}
			if ( lock.GetClientID().equals(clientID) ){
				contact = GetContactByUniqueID(contactID);
				if ( contact != null ) {
					message.writeInt(0);
					int savedRevision = contact.GetRevision();
					// The result of ReadAsNeoObject is not checked here, so the revision is bumped
					// and committed after any read that returns.
					contact.ReadAsNeoObject(message);
					savedRevision++;
					contact.SetRevision(savedRevision);
					contact.Modified();
					contact.CommitToDB();
					message.writeInt(savedRevision);
				} else {
					Log("Contact edit failed, contact does not exist on server",2);
					message.writeInt(1);
				}
			} else {
				Log("Contact edit failed, contact not locked by "+message.GetSocket().getInetAddress().getHostAddress(),2);
		message.writeInt(2);
			}
		} else {
			Log("Contact edit failed, contact not locked by "+message.GetSocket().getInetAddress().getHostAddress(),2);
			message.writeInt(2);
		}
		GetServer().ContactsChanged();
	}
	
	/**
	 * Updates a reminder while alarms are locked. The unlock sits in finally, so it runs even if
	 * reading or committing throws. A user edit (bUserEdit true) also copies the alarm and
	 * next-alarm times into the email times and resets the reconciled flag to 0. Reply codes after
	 * status 1 are 0 with the new revision, or 1 if the reminder is missing.
	 */
	public void SetAlarm(OTPMessage message) throws IOException {
		String alarmID = message.readString();
		boolean bUserEdit = message.readBoolean();
		String ipAddressUser = message.GetSocket().getInetAddress().getHostAddress();
		String user = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());
		
		int savedRevision;
		
		OTPAlarm alarm;
		
		Log("Reminder "+(bUserEdit ? "edited: ":" updated: ")+alarmID+" by "+user+" at "+ipAddressUser,
		0 );
		message.writeInt(1);
		try {
			LockAlarms(true);
			alarm = GetAlarmByUniqueID(alarmID);
			if ( alarm != null ) {
				message.writeInt(0);
				savedRevision = alarm.GetRevision();
				alarm.ReadAsNeoObject(message);
				savedRevision++;
				alarm.SetRevision(savedRevision);
				if ( bUserEdit ){
					alarm.SetEmailAlarmTime(alarm.GetAlarmTime());
					alarm.SetNextEmailAlarmTime(alarm.GetNextAlarmTime());
					alarm.SetReconciled((short)0);
				}
				alarm.CommitToDB();
				
				message.writeInt(savedRevision);
			} else {
				Log("Reminder edit failed, reminder does not exist on server",2);
				message.writeInt(1);
			}
		}finally {
			UnlockAlarms();
		}
		GetServer().AlarmsChanged();
	}
	
	/**
	 * Replies with status 1, then a "list" tag, the byte size of a side buffer and the buffer
	 * itself. The buffer holds a header carrying the count of visible users on this server, then
	 * one record per user from OTPUserIterator. The count comes from the SQL query and the records
	 * come from the iterator. Anything that fails while gathering is logged or treated as zero
	 * names.
	 */
	public void GetServerNameList( OTPMessage message ) throws IOException {
		int numNames = 0;
		String selectStatement;
		
		message.writeInt(1);
//		Build the select statement to get the count so we can tell the client the number of names
		String serverName = GetServer().GetServerName();
		selectStatement = "select count(*) from "+
		OTPUser.GetOTPUserTableName()+
		" where visible = 1 and serverName = ?";		
		
		try {
			PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
			statement.setString(1, serverName);
			// A failed query or an exception leaves numNames at 0. The list is still built.
			if ( statement.execute() ) {
				ResultSet rs = statement.getResultSet();
				if ( rs.next() ) {
					numNames = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				numNames = 0;
			}
			statement.close();
			statement = null;		
		} catch (Exception e) {
			numNames = 0;
		}
		// If the server is shutting down, nothing follows the status int.
		if ( !GetServer().Done() ){
			//      First build the names stream in another buffer
			OTPMessage messageBuffer = new OTPMessage();
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream(new DataOutputStream(byteStream));
			messageBuffer.writeInt(0);
			messageBuffer.writeInt(0);
			messageBuffer.writeInt(24);
			messageBuffer.writeInt(0x6c697374);      //"list"
			messageBuffer.writeInt(numNames);         //number of names       
			messageBuffer.writeInt(0);
			
			try {
				OTPUserIterator e;
				OTPUser user;
				String userName;
				String mailAddress;
				String userType;
				int userNameLength, userNamePad, mailAddressLength, mailAddressPad;
				int dataSize;
				e = new OTPUserIterator(this);
				while ( e.hasMoreElements() && !GetServer().Done() ){
					user = (OTPUser)e.nextElement();
					userName = user.GetUserName();
					mailAddress = user.GetMailAddress();
					userType = user.GetUserTypeClient();
					messageBuffer.writeInt(0x7265636f);              //record mark, "reco"
					// names and mail addresses are padded to an even length
					userNameLength = userName.getBytes().length;
					userNamePad     = userNameLength % 2;
					userNameLength += userNamePad;
					mailAddressLength = mailAddress.getBytes().length;
					mailAddressPad     = mailAddressLength % 2;
					mailAddressLength += mailAddressPad;
					dataSize =40+4+4;
					dataSize += userNameLength;
					dataSize += mailAddressLength;
					messageBuffer.writeInt(dataSize);              //length of record
					messageBuffer.writeInt(3);              //number of entries
					messageBuffer.writeInt(0);
					messageBuffer.writeInt(0x706e616d);		//"pnam"
					messageBuffer.writeInt(OTPServer.kTypeChar);		//"TEXT"
					// The length written is the unpadded byte count. The pad byte follows the data
					// without being counted in it.
					messageBuffer.writeInt(userName.getBytes().length);
					messageBuffer.write(userName.getBytes());
					if (userNamePad > 0 )
						messageBuffer.writeByte((byte) 0 );
					messageBuffer.writeInt(0x49746d74);		//"Itmt"
					messageBuffer.writeInt(0x656e756d);		//"enum"
					// The user type is written without padding, using its char count as the
					// length.
					messageBuffer.writeInt(userType.length());
					messageBuffer.write(userType.getBytes());
					messageBuffer.writeInt(0x4d61694c);		//"MaiL"
					messageBuffer.writeInt(OTPServer.kTypeChar);		//"TEXT"
					messageBuffer.writeInt(mailAddress.getBytes().length);
					
					messageBuffer.write(mailAddress.getBytes());
					if (mailAddressPad > 0 )
						messageBuffer.writeByte((byte) 0 );
				}
				e.close();
			} catch (Exception e) {
				OTPUtils.Log("Error gathering names summary: "+e,2);
			}
			// The buffer is appended only if no shutdown began while records were being gathered.
			// It is framed with the tag and the buffer's byte size.
			if( !GetServer().Done() ) {
				//		append the byte stream to the original message
				message.writeInt(0x6c697374);              //"list"
				message.writeInt(byteStream.size());
				message.write(byteStream.toByteArray());
			}
		}
	}
	
//	Get InOut board list
	
	public void GetInOutBoardList( OTPMessage message ) throws IOException {
		// The reply is fixed and reads nothing from the request. The catch rethrows the same
		// exception, so failures reach the caller unchanged.
		try {
			message.writeInt(1);	//mode, 1= have all
			message.writeInt(0x6e756c6c);	//key, "null"
			message.writeInt(0 );			//value, len = 0
		} catch (IOException ioe) {
			throw ioe;
		}
	}
	
	
	/**
	 * Walks the events from OTPEventIterator. Every event visited is reset to reconciled 0 and
	 * committed. Only events with a non-empty Custom1 are sent, each as a short delete flag (1 if
	 * deleted, else 0) followed by its OEM form. The reply is the number sent, then the buffered
	 * bytes. An exception stops the walk, and the events already buffered are still sent.
	 */
	public void DoOEMUpdate( OTPMessage message ) throws IOException {
		OTPEvent event;
		short deleteFlag;
		int eventsFound=0;
		OTPEventIterator events;
		OTPMessage messageBuffer = new OTPMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));
		try {
			events = new OTPEventIterator(this, false, true);
			while(events.hasMoreElements() ) {
				// The events lock is held only around each single reset and commit, not across the
				// whole iteration.
				LockEvents(true);
				try {
					event = (OTPEvent) events.nextElement();
					event.SetReconciled((short)0);
					event.CommitToDB();
				} finally {
					UnlockEvents();
				}
				if (event.GetCustom1().length() > 0 ) {
					deleteFlag = (short) (event.IsDeleted() ? 1 : 0) ;
					messageBuffer.writeShort(deleteFlag);
					event.WriteAsOEMObject(messageBuffer);
					eventsFound++;
				}
			}
			events.close();
		} catch(Exception e){
			OTPUtils.Log("Error gathering events update: "+e,2); 
		}
		message.writeInt(eventsFound);
		message.write(byteStream.toByteArray());
	 }

	/**
	 * usernames is a tab-separated list. Each name is qualified as name@serverName, so "ann\tbob"
	 * on server S becomes ann@S and bob@S. For the web, lightweight IDNameElement entries are
	 * returned. Otherwise full OTPContact objects are returned, honouring bIncludeDeleted. Errors
	 * are logged, and whatever was gathered so far is returned, never null.
	 */
	public Vector<Object> GetContacts(String usernames,boolean bIncludeDeleted, boolean bForWeb) throws IOException {
		String serverName = GetServer().GetServerName();
		String name;
		Vector<Object> result;OTPContact contact;
		Vector<String> nameList = new Vector<String>();
		StringTokenizer st = new StringTokenizer(usernames, "\t");
		while( st.hasMoreTokens() ) {
			name = st.nextToken();
			nameList.addElement( new String(name+"@"+serverName));
		} 
		result = new Vector<Object>();
		try{
				if( bForWeb ){
					OTPContactIterator ci = GetOTPContactIterator(nameList);
					// The loop also stops early if the server is shutting down, so a partial list
					// can be returned.
					while(ci.hasMoreElements() && !GetServer().Done()){
						IDNameElement contactInfo = (IDNameElement) ci.nextIDNameElement();
						result.addElement(contactInfo);
					}
					ci.close();
				} else {
					OTPContactIterator ci = GetOTPContactIterator(nameList, 0, bIncludeDeleted);
					while(ci.hasMoreElements() && !GetServer().Done()) {
						contact = (OTPContact) ci.nextElement();
						result.addElement(contact);
					}
					ci.close();
				}
		} catch (Exception e) {
			Log("Error getting contacts "+e.toString(), 2);
		}
		return result;
	}

	/**
	 * Builds a message with the given id and loads it. Null is returned when InDB reports that no
	 * stored record was found.
	 */
	public OTPUserMessage GetUserMessageByUniqueID(int id) {
		OTPUserMessage result = null;
		OTPUserMessage message = new OTPUserMessage();
		message.SetUniqueID(id);
		message.ReadFromDB();
		if ( message.InDB() ) {
			result = message;
		}
		return result;
	}
	
}
