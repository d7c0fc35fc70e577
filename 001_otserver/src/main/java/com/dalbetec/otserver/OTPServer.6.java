package com.dalbetec.otserver;

import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.OTPConnectedUser;
import com.dalbetec.otserver.client.OTPLock;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.utils.LockResult;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import org.w3c.tools.resources.ProtocolException;

public class OTPServer extends Thread
{
    private OTPLocalDB          fDBAccess = null;
    private int                 fServerChangeCount = 0;
    private int                 fPermissionChangeCount = 0;
    private int                 fNotificationChangeCount = 0;
    private int                 fNamesChangeCount = 0;
    private int                 fContactsChangeCount = 0;
    private int                 fCategoryChangeCount = 0;
    private int                 fCustomFieldChangeCount = 0;
    private int                 fKeywordChangeCount = 0;
    private int                 fLabelChangeCount = 0;
    private int                 fAlarmChangeCount = 0;
    private Vector<OTPLock>             m_lockedContacts = null;

    private void GetLabel(WinClientMessage  inMsg)
    throws  ProtocolException
    {
        try
        {
            fDBAccess.GetLabelInfo(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing GetLabel -rsp: " + ioe, 2);
        }
    }

    private void GetKeyword(WinClientMessage  inMsg)
    throws  ProtocolException
    {
        try
        {
            fDBAccess.GetKeywordInfo(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing GetKeyword -rsp: " + ioe, 2);
        }
    }

    private void GetAlarm(WinClientMessage  inMsg)
    throws  ProtocolException
    {
        try
        {
            fDBAccess.GetAlarm(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing GetAlarm -rsp: " + ioe, 2);
        }
    }

    private void SetPassword(WinClientMessage inMsg)
    throws  ProtocolException
    {
        try
        {
            fDBAccess.SetPassword(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetPassword: " + ioe, 2);
        }
    }

    private void SetNotificationMsg(WinClientMessage inMsg)
    throws  ProtocolException
    {
        try
        {
            fDBAccess.SetNotificationMsg(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetNotificationMsg -rsp: " + ioe, 2);
        }
    }

    private void SetScheduleEvent(WinClientMessage inMsg)
    throws  ProtocolException
    {
        try
        {
            fDBAccess.SetScheduleEvent(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetScheduleEvent -rsp: " + ioe, 2);
        }
    }

    private void SetContact(WinClientMessage inMsg)
    throws  ProtocolException
    {
        try
        {
            fDBAccess.SetContact(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetContact -rsp: " + ioe, 2);
        }
    }

    private void SetAlarm(WinClientMessage inMsg)
    throws  ProtocolException
    {
        try
        {
            fDBAccess.SetAlarm(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetAlarm -rsp: " + ioe, 2);
        }
    }

    private void SetNameStatus(WinClientMessage inMsg)
    throws  ProtocolException
    {
        try
        {
            fDBAccess.SetNameStatus(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetNameStatus -rsp: " + ioe, 2);
        }
    }

    private void SetMailAddress(WinClientMessage inMsg)
    throws  ProtocolException
    {
        try
        {
            fDBAccess.SetMailAddress(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing SetMailAddress -rsp: " + ioe, 2);
        }
    }

    private void GetMailAddress(WinClientMessage inMsg)
    throws  ProtocolException
    {
        try
        {
            fDBAccess.GetMailAddress(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing GetMailAddress -rsp: " + ioe, 2);
        }
    }

    private void GetScheduleName(WinClientMessage   inMsg)
    throws  ProtocolException
    {
        try
        {
            fDBAccess.GetScheduleName(inMsg);
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing GetScheduleName -rsp: " + ioe, 2);
        }
    }

    private void    GetServerProperty(WinClientMessage  inMsg, int  whichProperty)
    {
        try
        {
            switch (whichProperty)
            {
                case    1399023726:
                    fDBAccess.GetServerNameList(inMsg);
                break;
                case    1113869933:
                    fDBAccess.GetInOutBoardList(inMsg);
                break;
                case    1400263789:
                    Date            myDate;
                    int             myTime;

                    myDate = new Date();
                    inMsg.writeInt(1);
                    inMsg.writeInt(1818522656);
                    // The property reply carries a fixed size of 8 bytes, matching the two ints
                    // written next: a zero high word and the low word of the time.
                    inMsg.writeInt(8);  // Size
                    inMsg.writeInt(0);
                    // Only the low 32 bits of the millisecond clock survive the int cast, so the
                    // value wraps and can be negative; clients get the truncated millisecond
                    // count, not seconds.
                    myTime = (int)myDate.getTime();
                    inMsg.writeInt(myTime);
                    Log("Get server time from " + inMsg.GetSocket().getInetAddress().getHostAddress(), 0);
                break;
                case    1400262253:
                    inMsg.writeInt(2);
                    inMsg.writeInt(1413830740);
                    inMsg.writeInt(GetServerName().length());
                    inMsg.GetOutStream().writeBytes(GetServerName());
                    int     nReg = CheckRegistration();
                    inMsg.writeInt(nReg);
                    Date            regDate = GetRegDate();
                    long            rDate = 0;
                    if (regDate != null)
                        rDate = regDate.getTime()/1000l;
                    inMsg.writeLong(rDate);
                    inMsg.writeString(GetSerialNumber());
                    inMsg.writeBoolean(GetMailer().Initialized());
                    Log("Get server name and registration from " + inMsg.GetSocket().getInetAddress().getHostAddress(), 0);
                break;
                case    1937138547:
                    inMsg.writeInt(3);
                    inMsg.writeInt(1937138547);
                    // The stated size of 40 bytes is the ten 4-byte counters that follow; adding
                    // or removing a counter must change this size and keep the order clients read
                    // in.
                    inMsg.writeInt(40);
                    inMsg.writeInt(GetServerChangeCount());
                    inMsg.writeInt(GetPermissionChangeCount());
                    inMsg.writeInt(GetNamesChangeCount());
                    inMsg.writeInt(GetNotificationChangeCount());
                    inMsg.writeInt(GetContactChangeCount());
                    inMsg.writeInt(GetCategoryChangeCount());
                    inMsg.writeInt(GetCustomFieldChangeCount());
                    inMsg.writeInt(GetLabelChangeCount());
                    inMsg.writeInt(GetKeywordChangeCount());
                    inMsg.writeInt(GetAlarmChangeCount());
                break;
             }
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing GetServerProperty -rsp: " + ioe, 2);
        }
        catch (Exception  e)
        {
            Log("Exception while processing GetServerProperty -rsp: " + e, 2);
        }
    }

    public OTPLock GetLockByContact(String contactID)
    {
        boolean     bFound = false;
        Enumeration e;
        OTPLock     lockedContact = null;

        // Callers that already hold this monitor re-enter it, since Java monitors are reentrant,
        // so lookup and insert stay atomic.
        synchronized (m_lockedContacts)
        {
            e = m_lockedContacts.elements();
            // Stops early once Done() is true, in which case the last element examined may be
            // returned even if it did not match only when bFound was set, so a shutdown yields
            // null.
            while (e.hasMoreElements() && !bFound && !Done())
            {
                lockedContact = (OTPLock)e.nextElement();
                if (contactID.equals(lockedContact.GetObjectID()))
                    bFound = true;
            }
        }
        if (bFound)
            return (lockedContact);
        else
            return (null);
    }

    public OTPLock LockContact(String contactID)
    {
        OTPLock     newLock = null;

        try
        {
            // The lock owner ID is the current millisecond time, so two local locks taken in the
            // same millisecond share an ID; UnlockContact must be passed this same string.
            String      serverID = Long.toString(System.currentTimeMillis());
            String      serverIP;
            OTPLock curLock;

            serverIP = InetAddress.getLocalHost().getHostAddress();
            synchronized (m_lockedContacts)
            {
                // Lookup and insert happen under one monitor so two threads cannot both see no
                // lock and both add one.
                curLock = GetLockByContact(contactID);
                if (curLock == null)
                {
                   // Lock the Contact for the local server process
                   newLock = new OTPLock(serverID, contactID, serverIP);
                   m_lockedContacts.addElement(newLock);
                }
            }
        }
        catch (Exception  e)
        {
        }
        // Returns null both when the contact is already locked and when the local address lookup
        // fails.
        return (newLock);
    }

    public boolean UnlockContact(String contactID, String serverID)
    {
        OTPLock     curLock;
        boolean     bSuccess = true;

        try
        {
            synchronized (m_lockedContacts)
            {
                // Unlock the Contact for the local server process
                curLock = GetLockByContact(contactID);
                if (curLock != null)
                {
                   if (curLock.GetClientID().equals(serverID))
                   {
                      // Unlock() may report that the lock is still held, as with a counted lock;
                      // the entry is removed only when it reports fully released.
                      if (curLock.Unlock())
                      {
                         m_lockedContacts.removeElement(curLock);
                      }
                      else
                      {
                         bSuccess = false;
                      }
                   }
                   else
                   {
                      bSuccess = false;
                   }
                }
                else
                {
                   bSuccess = false;
                }
            }
        }
        catch (Exception  uhe)
        {
            bSuccess = false;
        }
        return (bSuccess);
    }

    /**
     * Lock and unlock a contact for one client. Return codes: 1 new lock or fully released, 2
     * re-locked or still held by the same client, 1000 lock held by another client, 2000 unlock by
     * a non-owner, 3000 unlock of an unlocked contact.
     */
    public  LockResult  ContactLockUnlock(String objectID, boolean bLock, String clientID, String    clientIP)
    {
        OTPLock         curLock;
        OTPLock         newLock;
        LockResult      nResult = new LockResult();

        synchronized (m_lockedContacts)
        {
            curLock = GetLockByContact(objectID);
            if (bLock)
            {
                if (curLock != null)
                {
                    if (clientID.equals(curLock.GetClientID()))
                    {
                        nResult.m_nRetCode = 2; // OK
                        // A repeat lock by the owner is counted so each lock needs a matching
                        // unlock before the entry is removed.
                        curLock.Lock();
                    }
                    else
                    {
                        nResult.m_sLockOwnerIP = curLock.GetClientIP();
                        nResult.m_sLockOwnerID = curLock.GetClientID();
                        Log("Lock for contact " + objectID + " denied, already locked by " + nResult.m_sLockOwnerIP, 1);
                        nResult.m_nRetCode = 1000; // locked by another client
                    }
                }
                else
                {
                    nResult.m_nRetCode = 1; // OK
                    // Lock the Contact
                    newLock = new OTPLock(clientID, objectID, clientIP);
                    m_lockedContacts.addElement(newLock);
                }
            }
            else
            {
                if (curLock != null)
                {
                    if (clientID.equals(curLock.GetClientID()))
                    {
                        if (curLock.Unlock())
                        {
                            m_lockedContacts.removeElement(curLock);
                            nResult.m_nRetCode = 1; // OK
                        }
                        else
                        {
                            nResult.m_nRetCode = 2; // OK
                        }
                    }
                    else
                    {
                        Log("Unlock for contact " + objectID + " failed. Contact not locked by this user.", 2);
                        nResult.m_nRetCode = 2000; // locked by another client
                    }
                }
                else
                {
                    Log("Unlock for contact " + objectID + " failed. Contact not locked.", 2);
                    nResult.m_nRetCode = 3000; // not locked
                }

            }
        }
        return (nResult);
    }

    /**
     * Reads an ignored int, then the target type; only contacts are lockable. Reply is an int 1, a
     * success flag, then either a failure code with an optional owner name, or the contact
     * revision after a lock.
     */
    private void    DoLockUnlock(WinClientMessage   inMsg)
    {
        int                 target;
        boolean             bLock;
        boolean             bOK = false;
        String              objectID;
        String              clientID;
        String              clientIP;
        LockResult          nResult;

        try
        {
            inMsg.readInt();
            target = inMsg.readInt();
            if (target == 1668572020)
            {
                bLock = inMsg.readBoolean();
                objectID = inMsg.readString();

                clientID = inMsg.GetMessageMacAddress();
                clientIP = inMsg.GetSocket().getInetAddress().getHostAddress();
                // Clients without a MAC address are identified by IP, so several clients behind
                // one address share lock ownership.
                if (clientID.length() == 0)
                    clientID = clientIP;

                nResult = ContactLockUnlock(objectID, bLock, clientID, clientIP);
                if (nResult.m_nRetCode == 1)
                    bOK = true;    
                else if (nResult.m_nRetCode == 2)
                    bOK = true; 

                // Send the result back
                inMsg.writeInt(1);
                if (!bOK)
                {
                    inMsg.writeBoolean(bOK);
                    inMsg.writeInt(nResult.m_nRetCode);
                    if (bLock && nResult.m_nRetCode == 1000)
                    {
                        // Prefer the connected user's name for the lock owner and fall back to the
                        // owner's IP when no name is known.
                        String      ownerName = GetConnectedUserName(nResult.m_sLockOwnerID);
                        if (ownerName.length() != 0)
                        {
                            inMsg.writeInt(ownerName.length());
                            inMsg.writeString(ownerName, ownerName.length());
                        }
                        else
                        {
                            inMsg.writeInt(nResult.m_sLockOwnerIP.length());
                            inMsg.writeString(nResult.m_sLockOwnerIP, nResult.m_sLockOwnerIP.length());
                        }
                    }
                }
                else
                {
                    if (bLock)
                    {
                        // The lock is kept even when the contact is missing on the server; the
                        // client only gets code 4000.
                        OTPContact  contact = fDBAccess.GetContactByUniqueID(objectID);
                        if (contact != null)
                        {
                            inMsg.writeBoolean(bOK);
                            inMsg.writeInt(contact.GetRevision());
                        }
                        else
                        {
                            Log("Lock for contact " + objectID + " failed. Contact does not exist on server.", 2);
                            inMsg.writeBoolean(false);
                            inMsg.writeInt(4000);   // contact does not exist
                        }
                    }
                    else
                        inMsg.writeBoolean(bOK);
                }
            }
            else
            {
                Log("Lock requested for unknown object.", 1);
            }
        }
        catch (IOException  ioe)
        {
            Log("IOException while processing DoLockUnlock -rsp: " + ioe, 2);
        }
    }

    /**
     * Drops every lock held by a disconnecting user, matching the user ID or, when it is empty,
     * the client IP, the same fallback DoLockUnlock uses.
     */
    private void RemoveLocks(OTPConnectedUser   connectedUser)
    {
        Enumeration e;
        OTPLock     lockedContact;
        String      clientID = connectedUser.GetUserID();

        // Must match how clientID was chosen when the lock was taken, or the locks will never be
        // released.
        if (clientID.length() == 0)
            clientID = connectedUser.GetClientIP();
        // Walk a copy so removals do not skip the following lock
        e = new Vector<OTPLock>(m_lockedContacts).elements();
        // The walk over the copy stops early on shutdown, leaving remaining locks in place.
        while (e.hasMoreElements() && !Done())
        {
            lockedContact = (OTPLock)e.nextElement();
            if (clientID.equals(lockedContact.GetClientID()))
            {
                m_lockedContacts.removeElement(lockedContact);
            }
        }
    }

    /**
     * Counters only grow; clients compare them against earlier values to decide what to refresh.
     * They are plain ints and wrap after about two billion changes.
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

    public synchronized int GetServerChangeCount()
    {
        return fServerChangeCount;
    }

    public synchronized int GetPermissionChangeCount()
    {
        return fPermissionChangeCount;
    }

    public synchronized int GetNamesChangeCount()
    {
        return fNamesChangeCount;
    }

    public synchronized int GetNotificationChangeCount()
    {
        return fNotificationChangeCount;
    }

    public synchronized int GetContactChangeCount()
    {
        return fContactsChangeCount;
    }

    public synchronized int GetCategoryChangeCount()
    {
        return fCategoryChangeCount;
    }

    public synchronized int GetCustomFieldChangeCount()
    {
        return fCustomFieldChangeCount;
    }

    public synchronized int GetKeywordChangeCount()
    {
        return fKeywordChangeCount;
    }

    public synchronized int GetLabelChangeCount()
    {
        return fLabelChangeCount;
    }

    public synchronized int GetAlarmChangeCount()
    {
        return fAlarmChangeCount;
    }

    public OTPUser GetUser(String username)
    {
        OTPUser result;

        result = fDBAccess.GetOTPUser(username, GetServerName());

        return result;
    }

    public OTPUser GetUser(String username, String servername)
    {
        OTPUser result;

        result = fDBAccess.GetOTPUser(username, servername);

        return result;
    }

    public OTPUser GetUser(OTPUser matching)
    {
        OTPUser result;

        result = fDBAccess.GetOTPUser(matching);

        return result;
    }

    public OTPUser GetUserMain(String username)
    {
        OTPUser result;

        result = fDBAccess.GetOTPUserMain(username, GetServerName());

        return result;
    }

    public OTPUser GetUserMain(String username, String servername)
    {
        OTPUser result;

        result = fDBAccess.GetOTPUserMain(username, servername);

        return result;
    }

    public OTPUser GetUserMain(OTPUser matching)
    {
        OTPUser result;

        result = fDBAccess.GetOTPUserMain(matching.GetUserName(), matching.GetServerName());

        return result;
    }

    public OTPCategory GetCategory(OTPCategory  matching)
    {
        OTPCategory     result;

        result = fDBAccess.GetOTPCategory(matching);

        return result;
    }

    public OTPCategory GetCategory(int  uniqueID)
    {
        OTPCategory     result;

        result = fDBAccess.GetOTPCategory(uniqueID);

        return result;
    }

    public OTPCategory GetCategory(String   name)
    {
        OTPCategory     result;

        result = fDBAccess.GetOTPCategory(name);

        return result;
    }

    public OTPKeyword GetKeyword(int    uniqueID)
    {
        OTPKeyword      result;

        result = fDBAccess.GetOTPKeyword(uniqueID);

        return result;
    }

    public OTPLabel GetLabel(int    uniqueID)
    {
        OTPLabel        result;

        result = fDBAccess.GetOTPLabel(uniqueID);

        return result;
    }

    public OTPContact GetContact(String serverID)
    {
        return fDBAccess.GetContactByUniqueID(serverID);
    }

    public void DeleteEvent(OTPEvent    event)
    {
        fDBAccess.DeleteEvent(event);
    }

    /**
     * Returns -1 without deleting when the database is busy. A null or "All" attendee list is
     * expanded to every user name, each followed by a tab.
     */
    public int DeleteEvents(Date    startdate, Date enddate, String    attendees)
    {
        if (fDBAccess.IsBusy())
        {
            return -1;
        }
        else
        {
            if ((attendees == null) || (attendees.equals("All")))
            {
                StringBuffer            tmpnames = new StringBuffer(128);

                try
                {
                    OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(false, true);
                    OTPUser         myUser;
                    String          username;
        
                    while (useriter.hasMoreElements())
                    {
                        myUser = (OTPUser)useriter.nextElement();
                        username =  myUser.GetUserName();
                        tmpnames.append(username);
                        tmpnames.append("\t");
                    }
                    useriter.close();
                }
                catch (Exception    e)
                {
                    // On an error while listing users the names gathered so far are still used,
                    // possibly none.
                    Log("Error getting users to delete events " + e.toString(), 2);
                }
                attendees = tmpnames.toString();
            }
            return fDBAccess.DeleteEvents(startdate, enddate, attendees);
        }
    }

    public void DeleteContact(OTPContact    contact)
    {
        fDBAccess.DeleteContact(contact);
    }

    /**
     * Returns -1 when the database is busy; a null or "All" owner is expanded to every user name,
     * each followed by a tab.
     */
    public int DeleteContacts(Date  startdate, Date enddate, String owner, String category)
    {
        if (fDBAccess.IsBusy())
        {
            return -1;
        }
        else
        {
            if ((owner == null) || (owner.equals("All")))
            {
                StringBuffer            tmpnames = new StringBuffer(128);

                try
                {
                    OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(false, true);
                    OTPUser         myUser;
                    String          username;

                    while (useriter.hasMoreElements())
                    {
                        myUser = (OTPUser)useriter.nextElement();
                        username =  myUser.GetUserName();
                        tmpnames.append(username);
                        tmpnames.append("\t");
                    }
                    useriter.close();
                }
                catch (Exception    e)
                {
                    Log("Error getting users to delete contacts " + e.toString(), 2);
                }
                owner = tmpnames.toString();
            }
            return fDBAccess.DeleteContacts(startdate, enddate, owner, category);
        }
    }

    /**
     * A null or "All" attendee list is expanded to every tab-terminated user name before the
     * database writes the events to the stream.
     */
    public void GetEvents(Date startdate, Date enddate, String attendees, String calendarFile, DataOutputStream dataStream)
    throws  IOException 
    {
        if ((attendees == null) || (attendees.equals("All")))
        {
            StringBuffer                tmpnames = new StringBuffer(128);

            try
            {
                OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(false, true);
                OTPUser         myUser;
                String          username;

                while (useriter.hasMoreElements())
                {
                    myUser = (OTPUser)useriter.nextElement();
                    username =  myUser.GetUserName();
                    tmpnames.append(username);
                    tmpnames.append("\t");
                }
                useriter.close();
            }
            catch (Exception    e)
            {
                Log("Error getting users " + e.toString(), 2);
            }
            attendees = tmpnames.toString();
        }
        fDBAccess.GetEvents(startdate, enddate, attendees, calendarFile, dataStream);
    }

    /**
     * Gathers events for the named users, or all users for null or "All". Stops early on shutdown,
     * so the list may be partial.
     */
    public Vector<Object>  GetEvents(Date startDate, Date endDate, String usernames, boolean bIncludeDeleted, boolean bMobileSync)
    throws  IOException 
    {
        if ((usernames == null) || (usernames.equals("All")))
        {
            StringBuffer        tmpnames = new StringBuffer(128);

            try
            {
                OTPUserIterator         useriter;

                useriter = GetDBAccess().GetOTPUserIterator(false, true);
                OTPUser         myUser;
                String          username;

                while (useriter.hasMoreElements() && !Done())
                {
                    myUser = (OTPUser)useriter.nextElement();
                    username =  myUser.GetUserName();
                    tmpnames.append(username);
                    tmpnames.append("\t");
                }
                useriter.close();
            }
            catch (Exception    e)
            {
                Log("Error getting users to get events " + e.toString(), 2);
            }
            usernames = tmpnames.toString();
        }
        OTPEventIterator        ei = fDBAccess.GetEvents(startDate, endDate, usernames, bIncludeDeleted, bMobileSync);
        Vector<Object>                 eventList = new Vector<Object>();
        OTPEvent                event;

        while (ei.hasMoreElements() && !Done())
        {
            event = (OTPEvent)ei.nextElement();
            // Non-repeating events are assumed to match the range as returned by the database;
            // repeating ones are kept only if an occurrence falls inside it. In a mobile sync,
            // repeating events with reconcile state 5 are kept without the range check.
            if (!event.DoesRepeat() || (bMobileSync && event.GetReconciled() == 5))
            {
                eventList.add(event);
            }
            else
            {
                if (event.TimesIntersect(new DateRange(startDate, endDate), false))
                {
                    eventList.add(event);
                }
                // else not in date range requested
            }
        }
        // The iterator is closed only on normal return; an exception while iterating leaves it
        // open.
        ei.close();
        return eventList;
    }

    public Vector<Object>  GetContacts(String usernames, boolean bIncludeDeleted, boolean bIDOnly)
    throws IOException
    {
        return fDBAccess.GetContacts(usernames, bIncludeDeleted, bIDOnly);
    }

}
