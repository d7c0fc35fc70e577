/*
 * Dispatches decoded client request messages to handlers and keeps an in-memory table of contact
 * locks plus a set of change counters. Most handlers hand the whole message to the database layer,
 * which reads the rest of the request from it and writes the reply into it. The get and set
 * requests branch on an item ID read from the message; server properties are answered here, using
 * the change counters and registration data. Lock requests go through ContactLockUnlock, which
 * checks and updates the shared lock list while holding that list's monitor. Counters are bumped
 * by the *Changed methods and read back, each under the object's own monitor.
 */
package com.dalbetec.otserver;
import com.dalbetec.otserver.clientsupport.OTPConnectedUser;
import com.dalbetec.otserver.clientsupport.OTPLock;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.OTPDBAccess;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.LockResult;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import org.w3c.tools.resources.ProtocolException;

public class OTPServer
	extends Thread
{
	/**
	 * Database access object that nearly every handler forwards to. It must be assigned before any
	 * request is handled, because no handler checks it for null.
	 */
	private OTPDBAccess fDBAccess = null;
	/**
	 * Per-category change counters. Each one only ever grows, wrapping to negative past
	 * Integer.MAX_VALUE. All ten are sent to clients in a single server-property reply.
	 */
	private int			fServerChangeCount = 0;
	private int			fPermissionChangeCount = 0;
	private int			fNotificationChangeCount = 0;
	private int			fNamesChangeCount = 0;
	private int			fContactsChangeCount = 0;
	private int			fCategoryChangeCount = 0;
	private int			fCustomFieldChangeCount = 0;
	private int			fKeywordChangeCount = 0;
	private int			fLabelChangeCount = 0;
	private int			fAlarmChangeCount = 0;
	/**
	 * Shared list of current contact locks. Every access synchronizes on the list itself, so it
	 * must be assigned a non-null Vector before any lock method runs: synchronizing on null throws
	 * NullPointerException.
	 */
	private Vector<OTPLock> m_lockedContacts = null;
	
	//***************************************************************************
	//  Process client requests
	//***************************************************************************
	
	private void DoClientJustConnected(final OTPMessage message)
		throws ProtocolException
	{
		try {
			// The request begins with an int that is read and ignored. After it come a one-byte
			// name length and that many bytes of identity name.
			message.readInt();
			
			int nNameSize = message.readByte();
			byte nName[] = new byte[nNameSize];
			message.read(nName);
			String szIdentityName = new String(nName);
			// The peer address is used only for the log line.
			String szClientIP = message.GetSocket().getInetAddress().getHostAddress();
			Log("Client connected from " + szClientIP + " as user " + szIdentityName, 0);
			
			// tell the client we're OK
			message.writeInt(1);
			
			// save the client name in the connected user list 
			OTPConnectedUser connectedUser = GetConnectedUser(message.GetMessageMacAddress());
			// A message whose MAC address has no tracked user still gets the OK reply above; only
			// the connect bookkeeping is skipped.
			if (connectedUser != null) {
				connectedUser.Connect();
				connectedUser.SetLastIdentity(szIdentityName);
			}
		} catch (IOException ioe) {
			// As in every handler here, an IOException is logged at level 2 and swallowed, so the
			// caller returns normally. The reply may be partly written.
			Log("IOException while processing ClientJustConnected -rsp: " + ioe, 2);
		}
	}

	//***************************************************************************
	//**
	private void DoCreateElement(final OTPMessage message)
		throws ProtocolException
	{
		// Thin forwarder: the database layer parses the request and writes the reply, and this
		// method only logs I/O failures. The other one-line Do*, Get* and Set* methods below
		// follow the same shape.
		try {
			fDBAccess.DoCreateElement(message);
		} catch (IOException ioe) {
			Log("IOException while processing CreateElement -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//**
	private void DoCheckForConflicts(final OTPMessage message)
		throws ProtocolException
	{
		try {
			fDBAccess.DoCheckForConflicts(message);
		} catch (IOException ioe) {
			Log("IOException while processing CheckForConflicts -rsp: " + ioe, 2);
		}
	}

	//***************************************************************************
	//**
	private void DoIsNameOnServer(final OTPMessage message)
		throws ProtocolException
	{
		try {
			// Skips the leading int, then reads the name to look up.
			message.readInt();
			String szNameToLookFor = message.readString();
	
			// The reply starts with 1, then an int flag, then possibly a string.
			message.writeInt(1);
			boolean bIsOnServer = false;
			new OTPName(szNameToLookFor, GetServerName());
			OTPUser otpUser = fDBAccess.GetOTPUserMain(szNameToLookFor, GetServerName());
			// A name counts as present only when a record was found, its type is exactly "Person",
			// it is visible, and its stored name matches the request exactly (case-sensitive).
			if (	otpUser != null
				&&	otpUser.GetUserType().equals("Person")
				&&	otpUser.IsVisible()
				&&	otpUser.GetUserName().equals(szNameToLookFor)
				)
			{
				bIsOnServer = true;
			}
			message.writeInt(bIsOnServer ? 1 : 0);
			
			// If a user with this name exists, send its password back as well
			if (otpUser != null)
				message.writeString(otpUser.GetPassword());
		} catch(IOException ioe) {
			Log("IOException while processing IsNameOnServer -rsp: " + ioe, 2);
		}		
	}
	
	//***************************************************************************
	//**
	private void DoCreateNameOnServer(final OTPMessage message)
		throws ProtocolException
	{
		try {
			fDBAccess.DoCreateNameOnServer(message);
		} catch (IOException ioe) {
			Log("IOException while procesing CreateNameOnServer -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//**
	private void DoGetNotificationSummary(final OTPMessage message)
		throws ProtocolException
	{
		try {
			fDBAccess.DoGetNotificationSummary(message);
		} catch (IOException ioe) {
			Log("IOException while processing GetNotificationSummary -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//**
	private void DoFindOpenTime(final OTPMessage message)
		throws ProtocolException
	{
		try {
			fDBAccess.DoFindOpenTime(message);
		} catch (IOException ioe) {
			Log("IOException while procesing FindOpenTime -rsp: " + ioe, 2);
		}
	}
	
	//**************************************************************************
	//** 
	private void DoSetData(final OTPMessage message)
		throws ProtocolException
	{		
		try {
			// Request layout is an ignored int, then the item ID. The ID is read as int and
			// widened to long, then cast back for the switch, so its value is unchanged.
			message.readInt();
			long itemID = message.readInt();
			
			switch ((int)itemID) {
			case 1131377761:	SetMailAddress(message);	break;
			case 1316244807:	SetNotificationMsg(message); break;
			case 1399354996:	SetScheduleEvent(message);	break;
			case 1400136052:	SetNameStatus(message); 	break;
			case 1634497133:	SetAlarm(message);			break;
			case 1668572020:	SetContact(message);		break;
			case 1886615396:	SetPassword(message); 		break;
		// An unknown item ID is logged and answered with 1 followed by 0.
		default:
			Log("DoSetData called for " + itemID, 1);
			message.writeInt(1);
			message.writeInt(0);
			break;
			}
		} catch (IOException ioe) {
			Log("IOException while processing SetData -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//** 
	private boolean DoGetData(final OTPMessage message)
		throws ProtocolException
	{
		boolean bKeepSocketOpen = true;

		try {
			// Layout is an ignored int, a property selector, and then the item ID. The selector
			// only matters for the server-property items.
			message.readInt();
			int propertyVersion = message.readInt();
			long itemID = message.readInt();		
			
			switch ((int)itemID) {
				case 1098149476:	GetScheduleName(message);		break;			
				case 1131377761:	GetMailAddress(message);		break;
				case 1316244807:	GetNotificationMsg(message);	break;
				case 1399354996:	GetScheduleEvent(message);		break;
				case 1634497133:	GetAlarm(message);				break;
				// Both item IDs go to GetServerProperty. Only the server-name-and-registration
				// selector clears the keep-open flag.
				case 1667330160:
				case 1868720672:
					// the server name and registration request closes the socket afterwards
					if (propertyVersion == 1400262253) 
						bKeepSocketOpen = false;
					GetServerProperty(message, propertyVersion);
					break;
				case 1667457396:	GetCategory(message);			break;
				case 1667462004:	GetCustomField(message);		break;
				case 1668572020:	GetContact(message);			break;
				case 1803122532:	GetKeyword(message);			break;
				case 1818321516:	GetLabel(message);				break;
				case 1936484720:	GetPermissionInfo(message);		break;
				default:
					// unknown items get no reply
					break;
			}
		} catch (IOException ioe) {
			Log("IOException while processing GetData -rsp: " + ioe, 2);
		}
			
		// Still true after an IOException unless that flag was already cleared, so the caller
		// decides whether to close the socket from this value alone.
		return bKeepSocketOpen;
	}
		
	
	//***************************************************************************
	//** 
	private void GetPermissionInfo(final OTPMessage message)
		throws ProtocolException
	{
	    try {		
			fDBAccess.GetPermissionInfo(message);
	    } catch (IOException ioe) {
			Log("IOException while processing GetPermissionInfo -rsp: " + ioe, 2);
		}
	}

	
	//***************************************************************************
	//** 
	private void GetNotificationMsg(final OTPMessage message)
		throws ProtocolException
	{
	    try {			    
			fDBAccess.GetNotificationMsg(message);
	    } catch (IOException ioe) {
			Log("IOException while processing GetNotificationMsg -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//**
	private void GetScheduleEvent(final OTPMessage message)
		throws ProtocolException
	{
		try {
			fDBAccess.GetScheduleEvent(message);
		} catch (IOException ioe) {
			Log("IOException while processing GetScheduleEvent -rsp: " + ioe, 2);
		}
	}

	
	//***************************************************************************
	//** 
	private void GetContact(final OTPMessage message)
		throws ProtocolException
	{
		try {
		    fDBAccess.GetContact(message);		    
		} catch (IOException ioe) {
			Log("IOException while processing GetContact -rsp: " + ioe, 2);
		}
	}

	//***************************************************************************
	//** 
	private void GetCustomField(final OTPMessage message)
		throws ProtocolException
	{
	    try {		
			fDBAccess.GetCustomFieldInfo(message);
	    } catch (IOException ioe) {
			Log("IOException while processing GetCustomField -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//** 
	private void GetCategory(final OTPMessage message)
		throws ProtocolException
	{
	    try {		
			fDBAccess.GetCategoryInfo(message);
	    } catch (IOException ioe) {
			Log("IOException while processing GetCategory -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//** 
	private void GetLabel(final OTPMessage message)
		throws ProtocolException
	{
	    try {		
			fDBAccess.GetLabelInfo(message);
	    } catch (IOException ioe) {
			Log("IOException while processing GetLabel -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//** 
	private void GetKeyword(final OTPMessage message)
		throws ProtocolException
	{
	    try {		
			fDBAccess.GetKeywordInfo(message);
	    } catch (IOException ioe) {
			Log("IOException while processing GetKeyword -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//** 
	private void GetAlarm(final OTPMessage message)
		throws ProtocolException
	{
		try {		
			fDBAccess.GetAlarm(message);
	    } catch (IOException ioe) {
			Log("IOException while processing GetAlarm -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//**
	private void SetPassword(final OTPMessage message)
		throws ProtocolException
	{
		try {
			fDBAccess.SetPassword(message);			
		} catch (IOException ioe) {
			Log("IOException while processing SetPassword: " + ioe, 2);
		}
	}
	
	
	//***************************************************************************
	//**
	private void SetNotificationMsg(final OTPMessage message)
		throws ProtocolException
	{
		try {	
			fDBAccess.SetNotificationMsg(message);			
		} catch (IOException ioe) {
			Log("IOException while processing SetNotificationMsg -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//**
	private void SetScheduleEvent(final OTPMessage message)
		throws ProtocolException
	{
		try {	
			fDBAccess.SetScheduleEvent(message);			
		} catch (IOException ioe) {
			Log("IOException while processing SetScheduleEvent -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//**
	private void SetContact(final OTPMessage message)
		throws ProtocolException
	{
		try {
			// pull in the data supplied in the message
			fDBAccess.SetContact(message);			
		} catch (IOException ioe) {
			Log("IOException while processing SetContact -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//**
	private void SetAlarm(final OTPMessage message)
		throws ProtocolException
	{
		try {	
			fDBAccess.SetAlarm(message);			
		} catch (IOException ioe) {
			Log("IOException while processing SetAlarm -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//**
	private void SetNameStatus(final OTPMessage message)
		throws ProtocolException
	{
		try {	
			fDBAccess.SetNameStatus(message);			
		} catch (IOException ioe) {
			Log("IOException while processing SetNameStatus -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//**
	private void SetMailAddress(final OTPMessage message)
		throws ProtocolException
	{
		try {
			fDBAccess.SetMailAddress(message);			
		} catch (IOException ioe) {
			Log("IOException while processing SetMailAddress -rsp: " + ioe, 2);
		}
	}

	
	//***************************************************************************
	//**
	private void GetMailAddress(final OTPMessage message)
		throws ProtocolException
	{
		try {
			fDBAccess.GetMailAddress(message);			
		} catch (IOException ioe) {
			Log("IOException while processing GetMailAddress -rsp: " + ioe, 2);
		}
	}
	
	//***************************************************************************
	//**
	private void GetScheduleName(final OTPMessage message)
		throws ProtocolException
	{
	    try {
			fDBAccess.GetScheduleName(message);			
	    } catch (IOException ioe) {
			Log("IOException while processing GetScheduleName -rsp: " + ioe, 2);
		}
	}

	
	//***************************************************************************
	//**
	private void GetServerProperty(final OTPMessage message, int propertyVersion)
		
	{
		// Each selector writes a different reply layout. An unknown selector writes nothing at
		// all. Any exception, not just I/O, is logged and stops the reply where it is.
		try {		
			switch (propertyVersion)
			{
				case 1113869933:
					fDBAccess.GetInOutBoardList(message);
					break;
				case 1399023726:				
					fDBAccess.GetServerNameList(message);
					break;
				case 1400262253:
				{	
					// Leading ints come before the payload. The name length is String.length(), a
					// count of characters, written before the raw bytes.
					message.writeInt(2);			
					message.writeInt(kTypeChar);
					
					// Server Name		
					message.writeInt(GetServerName().length());
					message.GetOutStream().writeBytes(GetServerName());
					
					// Registration
					int nReg = CheckRegistration();
					message.writeInt(nReg);
					
					// Registration Date
					java.util.Date rDate = GetRegDate();
					// No registration date is sent as 0. Otherwise milliseconds are turned into
					// whole seconds: 1,000,000,000,500 ms becomes 1,000,000,000.
					long regDate = 0;
					if (rDate != null)
						regDate = (long)(rDate.getTime() / 1000);
					message.writeLong(regDate);
					
					// Registration Years
					int nYears = GetRegYears();
					message.writeInt(nYears);
					
					// Registration Code
					message.writeString(GetSerialNumber());
					
					// Mail setup flag
					message.writeBoolean(GetMailer().Initialized());
					
					Log("Get server name and registration from " + message.GetSocket().getInetAddress().getHostAddress(), 0);
					break;
				}
						
				case 1400263789:
				{
					Date myDate = new Date();
					// The payload length is 8 because the 64-bit millisecond time goes out as two
					// ints.
					message.writeInt(1);	
					message.writeInt(1818522656);
					message.writeInt(8);
					// The unsigned shift takes the high 32 bits and the int cast keeps the low 32.
					// For a time of 0x1_00000005 ms this writes 1 and then 5.
					message.writeInt((int)(myDate.getTime() >>> 32));
					int myTime = (int)myDate.getTime();
					message.writeInt(myTime);
					
					Log("Get server time from " + message.GetSocket().getInetAddress().getHostAddress(), 0);
					break;
				}
				
				case 1937138547:
					// The length 40 is 10 counters times 4 bytes. The order of the ten writes
					// below is the order the client reads them in.
					message.writeInt(3);
					message.writeInt(1937138547);
					message.writeInt(40);
					message.writeInt(GetServerChangeCount());
					message.writeInt(GetPermissionChangeCount());
					message.writeInt(GetNamesChangeCount());
					message.writeInt(GetNotificationChangeCount());
					message.writeInt(GetContactChangeCount());
					message.writeInt(GetCategoryChangeCount());
					message.writeInt(GetCustomFieldChangeCount());
					message.writeInt(GetLabelChangeCount());
					message.writeInt(GetKeywordChangeCount());
					message.writeInt(GetAlarmChangeCount());
					break;	
					
				default:
					break;
			}
	    } catch (IOException ioe) {
			Log("IOException while processing GetServerProperty -rsp: " + ioe, 2);		
		} catch (Exception e) {
			Log("Exception while processing GetServerProperty -rsp: " + e, 2);
		}
	}
	
	//*********************************************************************************
	//** 
	public OTPLock GetLockByContact(final String contactID)
	{
		OTPLock lockedContact = null;
		boolean bFound = false;
		
		// The caller may already hold this monitor; Java monitors are re-entrant, so calls from
		// LockContact, UnlockContact and ContactLockUnlock do not deadlock.
		synchronized (m_lockedContacts) {
			Enumeration e = m_lockedContacts.elements();
			// The scan is linear and stops at the first match. If Done() returns true before a
			// match is found, the loop ends early and null is returned.
			while (e.hasMoreElements() && !bFound && !Done()) {
				lockedContact = (OTPLock)e.nextElement();			
				if (contactID.equals(lockedContact.GetObjectID())) 
					bFound = true;
			}
		}
		
		// lockedContact keeps the last element examined, so bFound decides whether it is returned.
		return (bFound ? lockedContact : null);	
	}
	
//*********************************************************************************
//** 
public OTPLock LockContact(final String contactID)
{
//	 Lock the contact for the server itself if nobody holds a lock on it yet
	OTPLock newLock = null;
	try {
		// The lock's owner ID is the current time in milliseconds, and the local host address
		// stands in for the IP. UnlockContact must later be given this same ID.
		String serverID = Long.toString(System.currentTimeMillis());
		String serverIP = InetAddress.getLocalHost().getHostAddress();
		
		// The lookup and the add share one monitor hold, so two threads cannot both find no lock
		// and each add one.
		synchronized (m_lockedContacts) {
			OTPLock curLock = GetLockByContact(contactID);
		
			// An existing lock of any owner, including an earlier server lock, leaves newLock
			// null.
			if (curLock == null) {
				newLock = new OTPLock(serverID, contactID, serverIP);
				m_lockedContacts.addElement(newLock);
			}
		}
	} 
	catch (Exception e) {	}
	
	// Null means either that the contact was already locked or that an exception was thrown, for
	// example by InetAddress.getLocalHost.
	return newLock;
}
	
//*********************************************************************************
//** 

public boolean UnlockContact(final String contactID, final String serverID)
{
	boolean bSuccess = true;
	
	try {
		synchronized (m_lockedContacts) {

			OTPLock curLock = GetLockByContact(contactID);
			// The given ID is compared with GetClientID, which here is the ID passed first to the
			// OTPLock constructor (the server ID in LockContact).
			if (curLock != null && curLock.GetClientID().equals(serverID)) {
				// When Unlock() returns false the lock stays in the list and the call reports
				// failure.
				if (curLock.Unlock())
					m_lockedContacts.removeElement(curLock);
				else
					bSuccess = false;
				}
			else
				bSuccess = false;
			}
	} catch (Exception uhe) {
		// Any exception counts as failure.
		bSuccess = false;
	}
	
	return bSuccess;
}

//*********************************************************************************
//** 

public LockResult ContactLockUnlock(final String objectID, 
									final boolean bLock,
									final String clientID, 
									final String clientIP)
{
	// Return codes are 1 for a new lock, or for an unlock that removed the lock. Code 2 is a
	// repeat lock by the owner, or an unlock that left the lock in place. Codes 1000, 2000 and
	// 3000 mean held by another client, unlock by a non-owner, and not locked.
	LockResult nResult = new LockResult();
	
	synchronized (m_lockedContacts) {
		// The whole check-then-update runs under the list monitor, so the decision and the add or
		// remove cannot be interleaved with another client's request.
		OTPLock lockedContact = GetLockByContact(objectID);	
		if (bLock) {		
			if (lockedContact == null) {							// New Lock added
				nResult.m_nRetCode = 1;
				OTPLock newLock = new OTPLock(clientID, objectID, clientIP);
				m_lockedContacts.addElement(newLock);				
			}					
			
			else if (clientID.equals(lockedContact.GetClientID())) {// Same client - Lock succeeds again											
				nResult.m_nRetCode = 2;
				// A repeat lock by the same owner calls Lock() on the existing entry instead of
				// adding a second one.
				lockedContact.Lock();				
			}
			else {													// Contact locked by another client. Lock fails.
				// Owner details are filled in only for this denial. DoLockUnlock uses them to name
				// the holder in its reply.
				nResult.m_sLockOwnerIP = lockedContact.GetClientIP();
				nResult.m_sLockOwnerID = lockedContact.GetClientID();
				Log("Lock for contact " + objectID + " denied, already locked by " + nResult.m_sLockOwnerIP, 1);
				nResult.m_nRetCode = 1000;
			}																		
		}
		else {
			if (lockedContact != null) {				
				if (clientID.equals(lockedContact.GetClientID())) {	// Same Client - Unlock is a go	
					// Only when Unlock() returns true is the entry removed, giving 1. Otherwise
					// the entry stays and the result is 2.
					if (lockedContact.Unlock())
					{
						m_lockedContacts.removeElement(lockedContact);
						nResult.m_nRetCode = 1;
					}
					else {
						nResult.m_nRetCode = 2;
					}
				}
				else {											// Contacts is locked by a different client. Our unlock fails.
					Log("Unlock for contact " + objectID + " failed. Contact not locked by this user.", 2);				
					nResult.m_nRetCode = 2000;
				}
			}
			else {												// Contact not locked. Need to return failure.
				Log("Unlock for contact " + objectID + " failed. Contact not locked.", 2);
				nResult.m_nRetCode = 3000;
			}				
		}
	}
	
	return nResult;
}
	
//***************************************************************************
//**
private void DoLockUnlock(final OTPMessage message)
{
	// bOK means code 1 or 2. bUnlockComplete is set only for code 1 and is not read afterwards.
	boolean bOK = false;
	boolean bUnlockComplete = false;
	
	try {		
		message.readInt();		
		int nItemID = message.readInt();
		
		// Only the contact item ID is handled. For any other ID the only action is a log line, and
		// no reply is written.
		if (nItemID == 1668572020) {
			boolean bLock = message.readBoolean();
			String objectID = message.readString();
			String clientID = message.GetMessageMacAddress();
			String clientIP = message.GetSocket().getInetAddress().getHostAddress();
				
			// Clients with no MAC address are identified by IP, so two such clients behind one
			// address share lock ownership.
			if (clientID.length() == 0)
				clientID = clientIP;
				
			LockResult nResult = ContactLockUnlock(objectID, bLock, clientID, clientIP);
			
			if (nResult.m_nRetCode == 1) {
				bOK = true;
				bUnlockComplete = true;
			}
			else if (nResult.m_nRetCode == 2)
				bOK = true;
			
			
			// Every handled request starts its reply with 1, then a boolean. What follows depends
			// on success and on lock versus unlock.
			message.writeInt(1);				
			if (bOK) {				
				if (bLock) {
					// A successful lock also returns the contact's revision. If the contact is not
					// in the database, the reply is false plus code 4000 instead.
					OTPContact contact = fDBAccess.GetContactByUniqueID(objectID);
					if (contact != null) {
						message.writeBoolean(bOK);
						// Added to send back the Revision Number
						message.writeInt(contact.GetRevision());
					}
					else {
						Log("Lock for contact " + objectID + " failed. Contact does not exist on server.", 2);						
						message.writeBoolean(false);
						message.writeInt(4000);						
					}						
				}
				else {
					// Removing lock only returns ok
					message.writeBoolean(bOK);
				}
			}
			else {
				// Failure sends false and the result code. For a lock denied with 1000, a
				// length-prefixed owner name follows.
				message.writeBoolean(bOK);
				message.writeInt(nResult.m_nRetCode);
				
				// Only Send back the lock owner for a failed lock requests
				if (bLock && nResult.m_nRetCode == 1000) {
					// Need to write out the message here with the client name added.						
					String ownerName = GetConnectedUserName(nResult.m_sLockOwnerID);
					// The holder's connected user name is sent when known; otherwise it falls back
					// to the holder's IP. Either way the text is preceded by its length.
					if (ownerName.length() != 0) {
						// We know the username of the client
						message.writeInt(ownerName.length());
						message.writeString(ownerName, ownerName.length());
					}
					else {
						// We don't know the username of the client
						message.writeInt(nResult.m_sLockOwnerIP.length());
						message.writeString(nResult.m_sLockOwnerIP, nResult.m_sLockOwnerIP.length());
					}
				}
			}			 
		}
		else {							
			Log("Lock requested for unknown object.", 1);			
		}
	} catch (IOException ioe) {
		Log("IOException while processing DoLockUnlock -rsp: " + ioe, 2);
	}      
}

//***************************************************************************
//**

private void RemoveLocks(final OTPConnectedUser connectedUser)
{
	// The same fallback as DoLockUnlock: if the user ID is empty, the client IP is used. Locks are
	// then matched by exact ID equality.
	String clientID = connectedUser.GetUserID();
	
	if (clientID.length() == 0)
		clientID = connectedUser.GetClientIP();
	
	synchronized (m_lockedContacts) {
		// Iterator.remove deletes matches safely during the walk. If Done() returns true, the walk
		// stops and later locks are left in place.
		Iterator<OTPLock> e = m_lockedContacts.iterator();
		while (e.hasNext() && !Done()) {
			OTPLock lockedContact = e.next();
			if (clientID.equals(lockedContact.GetClientID()))
				e.remove();
		}
	}
}

	/**
	 * The increments and the getters below all synchronize on this server object, so a reader
	 * never sees a half-done update. The ten counters are still read one by one, not as a single
	 * snapshot.
	 */
	public synchronized void EventsChanged()
	{
		fServerChangeCount++;
	}
	
	public synchronized void PermissionsChanged()
	{
		fPermissionChangeCount++;
	}
	
	public synchronized void NamesChanged()
	{
		fNamesChangeCount++;
	}
	
	public synchronized void NotificationsChanged()
	{
		fNotificationChangeCount++;
	}
	
	public synchronized void ContactsChanged()
	{
		fContactsChangeCount++;
	}
	
	public synchronized void CategoryChanged()
	{
		fCategoryChangeCount++;
	}
	
	public synchronized void CustomFieldChanged()
	{
		fCustomFieldChangeCount++;
	}
	
	public synchronized void KeywordsChanged()
	{
		fKeywordChangeCount++;
	}
	
	public synchronized void LabelsChanged()
	{
		fLabelChangeCount++;
	}
	
	public synchronized void AlarmsChanged()
	{
		fAlarmChangeCount++;
	}
	
	/**
	 * Getters that feed the counter reply in GetServerProperty.
	 */
	public synchronized int GetServerChangeCount()
	{
		return(fServerChangeCount);
	}

	public synchronized int GetPermissionChangeCount()
	{
		return(fPermissionChangeCount);
	}
	
	public synchronized int GetNamesChangeCount()
	{
		return(fNamesChangeCount);
	}
	
	public synchronized int GetNotificationChangeCount()
	{
		return(fNotificationChangeCount);
	}
	
	public synchronized int GetContactChangeCount()
	{
		return(fContactsChangeCount);
	}
	
	public synchronized int GetCategoryChangeCount()
	{
		return(fCategoryChangeCount);
	}

}
