package com.dalbetec.otserver.db;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.OTPLock;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.iterators.OTPAlarmIterator;
import com.dalbetec.otserver.db.iterators.OTPContactIterator;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.support.BBSyncUser;
import com.dalbetec.otserver.db.support.IDNameElement;
import com.dalbetec.otserver.db.support.PalmSyncUser;
import com.dalbetec.otserver.utils.DebugTimer;
import com.dalbetec.otserver.utils.OTPUtils;
import com.syncbuilder.storage.RecordID;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class OTPLocalDB
{
     public static Connection m_dbConnection = null;

     /**
      * This method writes an entire active event back to the
      * local database from a winclient message, and reports the
      * users whose reminders were affected if the event's reminders
      * were removed.  This method assumes that the header and
      * contents are the OTPEvent as a neo object.
      */
     public void SetScheduleEvent(WinClientMessage message)
          throws IOException
     {
          OTPAlarm userAlarm;
          OTPUser scheduledFor;
          int savedRevision = 0;
          boolean bAlarmsRemoved;
          String eventID = message.readString();
          String ipAddress = message.GetSocket().getInetAddress().getHostAddress();
          String userName = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());
          Log("Event edited: " + eventID + " by " + userName + " at " + ipAddress,
              0);

          // Written before the event is looked up, so the reply starts with this value on both the
          // found and the not-found path.
          message.writeInt(3);

          OTPEvent event = GetEventByUniqueID(eventID);
          if (event != null)
          {
               message.writeInt(0);

               // This is a second, separate read of the same event. The edit below overwrites only
               // "event", so "savedEvent" keeps the stored state. It is later used to find removed
               // contacts and to build the cancellation e-mail text.
               OTPEvent savedEvent = GetEventByUniqueID(eventID);
               // The new revision is based on the stored revision, read before the client's data
               // replaces the event's fields.
               savedRevision = event.GetRevision();

               // When this returns false, the else branch replies 1 and nothing is committed or
               // sent. The revision is also left unchanged.
               if (event.ReadAsNeoObject(message) == true) {
                    // The revision goes up by exactly one per successful edit. For example, a
                    // stored revision of 7 is saved and returned as 8.
                    savedRevision++;
                    event.SetRevision(savedRevision);
                    //Modified() reports whether the event's alarms were removed
                    bAlarmsRemoved = event.Modified();
                    event.CommitToDB();

                    Date now = new Date();
                    // E-mails go out only for web-available events whose start is still in the
                    // future. Edits to past events send nothing.
                    if (event.WebAvailable() && now.before(event.GetEventStart())) {
                         // The guard checks the contact recipient list, but the mail itself is
                         // addressed to the e-mail recipient list.
                         if(event.GetMessageContactRecipients().length() > 0) {
                              // A mail failure is logged and shown on the server but does not fail
                              // the edit. The event is already committed at this point.
                              try {
                                   String companyname =OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany();
                                   String emailText = event.GetEmailText(1);
                                   OTPServer.GetServer().GetMailer().SendEMail(
                                        OTPServer.GetServer().GetDBAccess().GetSMTPEmail(),
                                        event.GetMessageEmailRecipients(),
                                        companyname + " Appointment Changed",
                                        emailText, false);

                                   OTPUtils.Log("Appointment changed e-mail sent.", 10);
                              } catch (Exception e) {
                                   OTPUtils.Log("Error sending appointment changed email: " + e.getMessage(), 12);
                                   OTPServer.GetServer().SetMsg("Error sending appointment changed email: " + e.getMessage());
                              }

                         }

                         //check if attendee was removed from event and send email
                         Vector<String> oldContacts = savedEvent.GetContacts();
                         Vector<String> newContacts = event.GetContacts();
                         // This is a quick pre-check: the per-contact scan below runs only when at
                         // least one old contact is missing from the new list. Reordering or
                         // adding contacts alone triggers no mail.
                         if (!newContacts.containsAll(oldContacts)) {
                              for (Enumeration<String> oc = oldContacts.elements(); oc.hasMoreElements();) {
                                   String contactID = oc.nextElement();
                                   // A contact counts as removed only if no new contact ID equals
                                   // it exactly, using case-sensitive string comparison.
                                   boolean bFound = false;
                                   for (Enumeration<String> nc = newContacts.elements(); nc.hasMoreElements();) {
                                        String newContactID = nc.nextElement();
                                        if (contactID.equals(newContactID)) {
                                             bFound = true;
                                        }
                                   }
                                   if (!bFound) {
                                        //contact has been removed.
                                        try {
                                             String companyname =OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany();
                                             // The text comes from the saved, pre-edit event, so
                                             // the cancellation describes the appointment the
                                             // contact was attending.
                                             String emailText = savedEvent.GetEmailText(2);
                                             // Each removed contact gets its own try block. One
                                             // failed lookup or send does not stop the mails to
                                             // the others.
                                             OTPContact contact = OTPServer.GetServer().GetContact(contactID);
                                             OTPServer.GetServer().GetMailer().SendEMail(
                                                  OTPServer.GetServer().GetDBAccess().GetSMTPEmail(),
                                                  contact.GetEmail(),
                                                  companyname + " Appointment Cancelled",
                                                  emailText, false);

                                             OTPUtils.Log("Appointment cancelled e-mail sent.", 10);
                                        } catch (Exception e) {
                                             OTPUtils.Log("Error sending appointment cancelled email: " + e.getMessage(), 12);
                                             OTPServer.GetServer().SetMsg("Error sending appointment cancelled email: " + e.getMessage());
                                        }
                                   }
                              }
                         }
                    }

                    // Reply on success: status 0, then the new revision, then the alarms-removed
                    // flag. If the flag is true, a count and the user names follow.
                    message.writeInt(savedRevision);

                    message.writeBoolean(bAlarmsRemoved);

                    if (bAlarmsRemoved)
                    {
                         //since the size of the list won't be known until we
                         //write it, we're going to use a buffer to throw into the
                         //existing output stream
                         WinClientMessage messageBuffer = new WinClientMessage(message);
                         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                         messageBuffer.SetOutStream(new DataOutputStream(byteStream));

                         //scheduled for count
                         int nCount = 0;

                         try
                         {
                              OTPAlarmIterator alarmiter = GetOTPAlarmIterator(event.GetEventID(), true, false);
                              // The loop also stops when the server is shutting down, so the count
                              // reflects only the alarms written so far.
                              while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done())
                              {
                                   userAlarm = (OTPAlarm)alarmiter.nextElement();

                                   // Only alarms of scheduled-for type 0 are listed. Their
                                   // scheduled-for value is resolved as a user.
                                   if (userAlarm.GetScheduledForType() == 0)
                                   {
                                        //write the name of the user the reminder is scheduled for
                                        scheduledFor =
                                             OTPServer.GetServer().GetUserMain(userAlarm.GetScheduledFor());
                                        // Each name is sent as its length followed by the string.
                                        messageBuffer.writeInt(scheduledFor.GetUserName().length());
                                        messageBuffer.writeString(scheduledFor.GetUserName());
                                        nCount++;
                                   }
                              }
                              alarmiter.close();
                         }
                         catch (Exception e)
                         {
                              // On error the names gathered so far are still sent, with a matching
                              // count.
                              Log("Error updating reminder for event edit " + e, 2);
                         }
                         // The count is always written. The name bytes follow only when at least
                         // one name was gathered, so a count of 0 has no payload after it.
                         message.writeInt(nCount);
                         if (nCount > 0)
                              message.write(byteStream.toByteArray());
                    }
               }
               else {
                    //the event could not be read from the message
                    Log("Error updating event, event has no attendees.", 2);
                    message.writeInt(1);
               }
          }
          else
          {
               //the event does not exist
               message.writeInt(1);
          }

          // This runs on every path, including a missing or unreadable event, so listeners are
          // notified even when nothing changed.
          GetServer().EventsChanged();
     }

     /**
      * This method writes an entire active contact back to the
      * local database from a winclient message.
      */
     public void SetContact(WinClientMessage message)
          throws IOException
     {
          OTPContact contact;
          String contactID = message.readString();
          String ipAddress = message.GetSocket().getInetAddress().getHostAddress();
          String clientID;
          OTPLock lock;
          String userName = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());
          Log("Contact edited: " + contactID + " by " + userName + " at " + ipAddress,
              0);

          // Written before the lock check, so every reply starts with this value.
          message.writeInt(1);

          lock = OTPServer.GetServer().GetLockByContact(contactID);
          if (lock != null)
          {
               // The lock owner is identified by MAC address. If the client sent no MAC, its IP
               // address is used instead, matching how the lock's client ID must have been
               // recorded.
               clientID = message.GetMessageMacAddress();
               if (clientID.length() == 0)
                    clientID = message.GetSocket().getInetAddress().getHostAddress();
               // Only the client that holds the contact's lock may save it. Otherwise the reply is
               // 2, the same as when there is no lock at all.
               if (lock.GetClientID().equals(clientID))
               {
                    contact = GetContactByUniqueID(contactID);
                    if (contact != null)
                    {
                         // Reply codes: 0 means the contact exists and a revision follows, 1 means
                         // no such contact, 2 means not locked by this client.
                         message.writeInt(0);

                         int savedRevision = contact.GetRevision();
                         // The result is kept rather than used as a gate. The contact is committed
                         // and its revision bumped even when this is false.
                         boolean bSavedOK = contact.ReadAsNeoObject(message);
                         savedRevision++;
                         contact.SetRevision(savedRevision);
                         contact.Modified();
                         contact.CommitToDB();

                         message.writeInt(savedRevision);
                         if(!bSavedOK) {
                              Log("Online appointment scheduling limit reached. Web login not enabled for contact.", 1);
                         }
                         // This trailing value tells the client whether web login was enabled: 0
                         // if enabled, 1 if the scheduling limit was reached.
                         message.writeInt(bSavedOK?0:1);

                    }
                    else
                    {
                         Log("Contact edit failed, contact does not exist on server", 2);
                         message.writeInt(1);
                    }
               }
               else
               {
                    Log("Contact edit failed, contact not locked by " +
                         message.GetSocket().getInetAddress().getHostAddress(), 2);
                    message.writeInt(2);
               }
          }
          else
          {
               Log("Contact edit failed, contact not locked by " +
                    message.GetSocket().getInetAddress().getHostAddress(), 2);
               message.writeInt(2);
          }
          // Listeners are notified on every path, including rejected edits.
          GetServer().ContactsChanged();
     }

     /**
      * This method writes an entire active alarm back to the
      * local database from a winclient message.
      */
     public void SetAlarm(WinClientMessage message)
          throws IOException
     {
          OTPAlarm alarm;
          String alarmID = message.readString();
          // This flag is read right after the ID, before any reply is written, matching the order
          // the client sends them in.
          boolean bUserEdit = message.readBoolean();
          String ipAddress = message.GetSocket().getInetAddress().getHostAddress();
          String userName = OTPServer.GetServer().GetConnectedUserName(message.GetMessageMacAddress());
          Log("Reminder " + ((bUserEdit) ? "edited: " : " updated: ") + alarmID + " by " + userName + " at " + ipAddress,
              0);

          message.writeInt(1);

          try
          {
               // The alarm table is held for the whole read, modify and commit sequence. The
               // finally block releases it even if reading the stream throws.
               LockAlarms(true);
               alarm = GetAlarmByUniqueID(alarmID);
               if (alarm!= null)
               {
                    message.writeInt(0);
                    int savedRevision = alarm.GetRevision();

                    //read in the alarm from the pumped in stream
                    alarm.ReadAsNeoObject(message);
                    savedRevision++;
                    alarm.SetRevision(savedRevision);
                    //if this was a user made edit, reset the e-mail alarm
                    //times to the alarm times and clear the reconciled flag
                    if (bUserEdit)
                    {
                         // On a user edit the e-mail times follow the new alarm times, and the
                         // reconciled flag is cleared to 0. Other updates keep their existing
                         // e-mail times and flag.
                         alarm.SetEmailAlarmTime(alarm.GetAlarmTime());
                         alarm.SetNextEmailAlarmTime(alarm.GetNextAlarmTime());
                         alarm.SetReconciled((short) 0);
                    }
                    alarm.CommitToDB();

                    message.writeInt(savedRevision);
               }
               else
               {
                    //the reminder does not exist
                    Log("Reminder edit failed, reminder does not exist on server", 2);
                    message.writeInt(1);
               }
          }
          finally
          {
               UnlockAlarms();
          }

          // Runs after the lock is released, including when the reminder was not found.
          GetServer().AlarmsChanged();
     }

     /**
      * This method writes an entire list of names including
      * server name to the winclient
      */
     public void GetServerNameList(WinClientMessage message)
          throws IOException
     {
          int numNames = 0;

          message.writeInt(2);

          //stop if the server is shutting down
          GetServer().GetServerName();
          // If the server is shutting down, only the leading 2 is written and no count follows.
          if (!GetServer().Done())
          {
               //since the size of the list won't be known until we
               //write it, we're going to use a buffer to throw into the
               //existing output stream
               WinClientMessage messageBuffer = new WinClientMessage(message);
               ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
               messageBuffer.SetOutStream(new DataOutputStream(byteStream));

               try
               {
                    OTPUserIterator e = new OTPUserIterator(this);
                    // Users are written into the buffer so that the count can precede them in the
                    // real reply.
                    while (e.hasMoreElements() && !GetServer().Done())
                    {
                         OTPUser user = (OTPUser)e.nextElement();
                         user.WriteAsNeoObject(messageBuffer);
                         numNames++;
                    }
                    e.close();
               }
               catch (Exception e)
               {
                    OTPUtils.Log("Error gathering names list: " + e, 2);
               }

               // Shutdown is checked again because it may have started during the loop. A partial
               // list is then not sent at all.
               if (!GetServer().Done())
               {
                    message.writeInt(numNames);
                    message.write(byteStream.toByteArray());
               }
          }
     }

     /**
      * This method returns a reply telling the winclient that the
      * in/out board is not available
      */
     public void GetInOutBoardList(WinClientMessage message)
          throws IOException
     {
          try
          {
               //Just return some non-success
               message.writeInt(1);
               // This constant is sent as-is after the non-success code. The client expects this
               // fixed value.
               message.writeInt(1853189228);
               message.writeInt(0); //no data
          }
          catch (IOException ioe)
          {
               throw ioe;
          }
     }

     /**
      * This method writes the count and the list of events that need
      * to be sent out to the OEM application
      */
     public void DoOEMUpdate(WinClientMessage message)
          throws IOException
     {
          short deleteFlag;
          int eventsFound = 0;

          //Write the events to a buffer first, since the count
          //has to be written before them
          WinClientMessage messageBuffer = new WinClientMessage(message);
          ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
          messageBuffer.SetOutStream(new DataOutputStream(byteStream));

          try
          {
               OTPEventIterator events = new OTPEventIterator(this, false, true);
               while (events.hasMoreElements())
               {
                    // The event lock is held only around the reset and commit of each event, not
                    // across the whole iteration, so other users of the events can proceed between
                    // items.
                    LockEvents(true);

                    OTPEvent event = (OTPEvent)events.nextElement();
                    // Every event from the iterator is marked unreconciled and committed,
                    // including those skipped below because Custom1 is empty.
                    event.SetReconciled((short) 0);
                    event.CommitToDB();

                    UnlockEvents();

                    // Only events with a non-empty Custom1 are sent and counted.
                    if (event.GetCustom1().length() > 0)
                    {
                         //Each event is preceded by its deletion flag
                         deleteFlag = (short)(event.IsDeleted() ? 1 : 0);
                         // Each sent record is a short (1 if deleted, 0 otherwise) followed by the
                         // OEM form of the event.
                         messageBuffer.writeShort(deleteFlag);
                         event.WriteAsOEMObject(messageBuffer);
                         eventsFound++;
                    }
               }
               events.close();
          }
          catch (Exception e)
          {
               // On error the events gathered so far are still sent with a matching count. An
               // event whose lock was taken before the failure may not reach UnlockEvents.
               OTPUtils.Log("Error gathering events update: " + e, 2);
          }

          //write out the total and the events to the main buffer
          message.writeInt(eventsFound);
          message.write(byteStream.toByteArray());
     }

     /**
      * This method returns the contacts of the given tab separated users,
      * as id/name elements for the web or as contact objects otherwise
      */
     public Vector<Object> GetContacts(String usernames, boolean bIncludeDeleted, boolean bForWeb)
          throws IOException
     {
          String serverName = GetServer().GetServerName();

          Vector<String> nameList = new Vector<String>();
          // StringTokenizer skips empty tokens, so consecutive or trailing tabs add no names. An
          // empty string yields an empty list.
          StringTokenizer st = new StringTokenizer(usernames, "\t");
          while (st.hasMoreTokens()) {
               //qualify each user name with the server name
               nameList.addElement(new String(st.nextToken() + "@" + serverName));
          }

          Vector<Object> result = new Vector<Object>();
          try {
               // For the web only the ID and name of each contact are returned, and the
               // bIncludeDeleted flag is not used on this path.
               if (bForWeb) {
                    OTPContactIterator ci = GetOTPContactIterator(nameList);

                    while (ci.hasMoreElements() && !GetServer().Done()) {
                         IDNameElement contactInfo = ci.nextIDNameElement();
                         result.addElement(contactInfo);
                    }

                    ci.close();
               } else {
                    OTPContactIterator ci = GetOTPContactIterator(nameList, 0, bIncludeDeleted);

                    while (ci.hasMoreElements() && !GetServer().Done()) {
                         OTPContact contact = (OTPContact)ci.nextElement();
                         result.addElement(contact);
                    }

                    ci.close();
               }
          } catch (Exception e) {
               Log("Error getting contacts " + e.toString(), 2);
          }

          return result;
     }

     //---------------------
     //Object request methods
     //---------------------
     public OTPUserMessage GetUserMessageByUniqueID(int id)
     {
          OTPUserMessage result = null;

          OTPUserMessage message = new OTPUserMessage();
          message.SetUniqueID(id);
          message.ReadFromDB();
          // Returns null when no stored message has this ID.
          if (message.InDB())
          {
               result = message;
          }

          return(result);
     }

     /**
      * Gets a user from the local database based on their unique id
      */
     public OTPUser GetUserByUniqueID(String userid, boolean bFull)
     {
          OTPUser result = null;

          try
          {
               // This is a shared (false) lock on the users table, released in finally on every
               // path.
               LockUsers(false);

               Statement stmt = m_dbConnection.createStatement();

               if (stmt.execute("select * from " + OTPUser.GetOTPUserTableName() +
                                " where id = '" + OTPUtils.EncodeCharactersForSQL(userid) + "'"))
               {
                    ResultSet rs = stmt.getResultSet();

                    // Only the first matching row is used. bFull chooses between all columns and
                    // only the main ones.
                    if (rs.next())
                    {
                         result = new OTPUser();
                         if (bFull)
                              result.SetContents(rs);
                         else
                              result.SetMainContents(rs);
                    }

                    rs.close();
                    rs = null;
               }

               stmt.close();
               stmt = null;
          }
          catch (Exception ex)
          {
               // On any error the result is null, or a user if the failure came after the row was
               // read.
               ex.printStackTrace();
          }
          finally
          {
               UnlockUsers();
          }

          return(result);
     }

     /**
      * Gets a user from the local database based on their email address
      */
     public OTPUser GetUserByEmail(String email)
     {
          OTPUser result = null;

          try
          {
               Statement stmt = m_dbConnection.createStatement();

               // Unlike the lookup by ID, this takes no users lock. Only the main contents of the
               // first row are loaded.
               if (stmt.execute("select * from " + OTPUser.GetOTPUserTableName() +
                                " where mailAddress = '" + OTPUtils.EncodeCharactersForSQL(email) + "'"))
               {
                    ResultSet rs = stmt.getResultSet();

                    if (rs.next())
                    {
                         result = new OTPUser();
                         result.SetMainContents(rs);
                    }
               }
               else
                    Log("Select user by email statement failed", 2);

               stmt.close();
               stmt = null;
          }
          catch (Exception ex)
          {
               ex.printStackTrace();
          }

          return(result);
     }

     /**
      * Gets an event from the local database based on its unique id
      */
     public OTPEvent GetEventByUniqueID(String id)
     {
          OTPEvent result = null;

          DebugTimer dt = new DebugTimer("Get Event by uniqueid ");

          OTPEvent event = new OTPEvent();
          event.SetEventID(id);
          event.ReadFromDB();
          if (event.InDB())
          {
               result = event;
          }

          dt.ReportTime();

          return(result);
     }

     /**
      * Gets an event from the local database based on its palmid
      */
     public OTPEvent GetEventByPalmID(PalmSyncUser user, RecordID id)
     {
          OTPEvent result = null;

          DebugTimer dt = new DebugTimer("Get Event by palm id ");

          try
          {
               Statement stmt = m_dbConnection.createStatement();
               StringBuffer selectStatement = new StringBuffer();

               // Matches the event linked to this Palm user and record number. For example, user
               // "ann" with userid 3 and record 42 gives the condition username 'ann', userid 3
               // and idnumber 42.
               selectStatement.append("select ev.* from palmsyncstatus ps inner join " + OTPEvent.GetOTPEventTableName() +
                                      " ev on ev.id = ps.itemid where (ps.username = '");
               selectStatement.append(OTPUtils.EncodeCharactersForSQL(user.GetUserName()));
               selectStatement.append("' and ps.userid = ");
               selectStatement.append(Integer.toString(user.GetUserID()));
               selectStatement.append(" and ps.idnumber = ");
               selectStatement.append(Integer.toString(id.getID()));
               selectStatement.append(")");
               if (stmt.execute(selectStatement.toString()))
               {
                    ResultSet rs = stmt.getResultSet();

                    // Only the first joined row is used.
                    if (rs.next())
                    {
                         OTPEvent event = new OTPEvent();
                         event.SetContents(rs);
                         result = event;
                    }

                    rs.close();
                    rs = null;
               }
               else
                    Log("Select event by palm id statement failed", 2);

               stmt.close();
               stmt = null;
          }
          catch (Exception ex)
          {
               ex.printStackTrace();
          }

          dt.ReportTime();

          return(result);
     }

     /**
      * Gets an event from the local database based on its blackberry id
      */
     public OTPEvent GetEventByBBUID(BBSyncUser user, String bbUID)
     {
          OTPEvent result = null;

          DebugTimer dt = new DebugTimer("Get Event by bbuid ");

          try
          {
               Statement stmt = m_dbConnection.createStatement();
               StringBuffer selectStatement = new StringBuffer();

               // All three keys are text and are each encoded before being quoted.
               selectStatement.append("select ev.* from bbsyncinfo bbinfo inner join " + OTPEvent.GetOTPEventTableName() +
                                      " ev on ev.id = bbinfo.itemid where (bbinfo.username = '");
               selectStatement.append(OTPUtils.EncodeCharactersForSQL(user.GetUserName()));
               selectStatement.append("' and bbinfo.bbuserid = '");
               selectStatement.append(OTPUtils.EncodeCharactersForSQL(user.GetBBUserID()));
               selectStatement.append("' and bbinfo.bbitemid = '");
               selectStatement.append(OTPUtils.EncodeCharactersForSQL(bbUID));
               selectStatement.append("')");
               if (stmt.execute(selectStatement.toString()))
               {
                    ResultSet rs = stmt.getResultSet();

                    if (rs.next())
                    {
                         OTPEvent event = new OTPEvent();
                         event.SetContents(rs);
                         result = event;
                    }

                    rs.close();
                    rs = null;
               }
               else
                    Log("Select event by bbitemid statement failed", 2);

               stmt.close();
               stmt = null;
          }
          catch (Exception ex)
          {
               ex.printStackTrace();
          }

          dt.ReportTime();

          return(result);
     }


     /**
      * Gets a contact from the local database based on its unique id
      */
     public OTPContact GetContactByUniqueID(String id)
     {
          OTPContact result = null;

          OTPContact contact = new OTPContact();
          contact.SetID(id);
          contact.ReadFromDB();
          // Returns null when no stored contact has this ID.
          if (contact.InDB())
               result = contact;

          return(result);
     }

     /**
      * Gets a contact from the local database based on their email address
      */
     public OTPContact GetContactByEmail(String email)
     {
          OTPContact result = null;

          try
          {
               Statement stmt = m_dbConnection.createStatement();

               // Only the ID is selected. The full contact is then loaded through its own read, so
               // the result matches a lookup by ID.
               if (stmt.execute("select id from " + OTPContact.GetOTPContactTableName() +
                                " where email = '" + OTPUtils.EncodeCharactersForSQL(email) + "'"))
               {
                    ResultSet rs = stmt.getResultSet();

                    // If several contacts share the e-mail address, only the first row returned is
                    // used.
                    if (rs.next())
                    {
                         String id = rs.getString(1);
                         OTPContact contact = new OTPContact();
                         contact.SetID(id);
                         contact.ReadFromDB();
                         if (contact.InDB())
                              result = contact;
                    }
               }
               else
                    Log("Select contact by email statement failed", 2);

               stmt.close();
               stmt = null;
          }
          catch (Exception ex)
          {
               ex.printStackTrace();
          }

          return(result);
     }


     /**
      * Gets an alarm from the local database based on its server unique id
      */
     public OTPAlarm GetAlarmByUniqueID(String id)
     {
          OTPAlarm result = null;

          OTPAlarm alarm = new OTPAlarm();
          alarm.SetUniqueID(id);
          alarm.ReadFromDB();
          // Returns null when no stored alarm has this ID.
          if (alarm.InDB())
               result = alarm;

          return(result);
     }

     /**
      * Gets an alarm from the local database based on its item's unique id
      */
     public OTPAlarm GetAlarmForUser(String itemID, String user)
     {
          OTPAlarm result = null;

          try
          {
               LockAlarms(false);
               Statement stmt = m_dbConnection.createStatement();

               String testPath = OTPUtils.EncodeCharactersForSQL(user);
               // Alarms whose reconciled flag is 1 are excluded, so a reconciled alarm is never
               // returned here even if it matches the item and user.
               if (stmt.execute("select * from " + OTPAlarm.GetOTPAlarmTableName() +
                                " where alarmedItemID = '" + OTPUtils.EncodeCharactersForSQL(itemID) +
                                "' and alarmFor = '" + testPath + "'" +
                                " and reconciled <> " + 1))
               {
                    ResultSet rs = stmt.getResultSet();

                    if (rs.next())
                    {
                         OTPAlarm alarm = new OTPAlarm();
                         alarm.SetContents(rs);
                         result = alarm;
                    }

                    rs.close();
                    rs = null;
               }
               else
                    Log("Select reminder for user statement failed", 2);

               stmt.close();
               stmt = null;
          }
          catch (Exception ex)
          {
               ex.printStackTrace();
          }
          finally
          {
               UnlockAlarms();
          }

          return(result);
     }
}
