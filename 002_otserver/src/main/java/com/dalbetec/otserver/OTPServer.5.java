/*
 * Serves as the central facade that network and admin code call to read and change the scheduling
 * database through fDBAccess. Most methods that change data first check fDBAccess.IsBusy and
 * return a failure code instead of waiting. Several queries expand a null or "All" attendee or
 * owner into a tab-separated list of every user before calling the database layer. The class also
 * owns the listener, alarmer, idler and Palm sync threads that ShutDown joins in a fixed order.
 * SendEmailNotifications drains queued mail messages and keeps only those that hit an unreachable
 * mail host recently.
 */
package com.dalbetec.otserver;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.db.OTPDBAccess;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPEventIterator;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.objects.OTPUserMessageIterator;
import com.dalbetec.otserver.db.support.OTPImportDB;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.threads.OTPAlarmer;
import com.dalbetec.otserver.threads.OTPIdler;
import com.dalbetec.otserver.threads.OTPListener;
import com.dalbetec.otserver.threads.OTPPalmSyncListener;
import com.dalbetec.otserver.utils.OTPLogger;
import com.dalbetec.otserver.utils.OTPMailer;
import com.sun.mail.smtp.SMTPAddressFailedException;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Vector;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import org.w3c.jigsaw.http.httpd;

public class OTPServer extends Thread
{
	//class members
	private OTPDBAccess fDBAccess = null;

	/**
	 * Web server whose root directory anchors the import folder used by CheckForImportFiles.
	 */
	private httpd fJigsawServer = null;

	/**
	 * Mail sender used by SendEmailNotifications; if it reports not Initialized, the whole pending
	 * batch is left untouched.
	 */
	private OTPMailer fMailer = null;

	/**
	 * ShutDown joins these worker threads; the listeners are joined before fSignal is notified,
	 * and the alarmer and idler after.
	 */
	private OTPIdler fIdler = null;
	private OTPListener fListener = null;
	private OTPListener fOEMListener = null;
	private OTPAlarmer fAlarmer = null;
	/**
	 * Shared monitor; ShutDown calls notifyAll on it so that threads blocked in wait on this
	 * object wake up during shutdown.
	 */
	public Object fSignal = null;

	/**
	 * Optional listener; ShutDown checks it for null before joining, unlike fListener.
	 */
	private OTPPalmSyncListener fPalmSyncListener = null;


	/**
	 * Static logger shared by every instance; ShutDown stops it last so that its final Log calls
	 * are still written.
	 */
	private static OTPLogger fLogger = null;

	/**
	 * The change counters are read through getters synchronized on this server, so they see values
	 * written under the same lock by other threads.
	 */
	private int fCustomFieldChangeCount = 0;
	public synchronized int GetCustomFieldChangeCount()
	{
		return fCustomFieldChangeCount;
	}

	private int fKeywordChangeCount = 0;
	public synchronized int GetKeywordChangeCount()
	{
		return fKeywordChangeCount;
	}

	private int fLabelChangeCount = 0;
	public synchronized int GetLabelChangeCount()
	{
		return fLabelChangeCount;
	}

	private int fAlarmChangeCount = 0;
	public synchronized int GetAlarmChangeCount()
	{
		return fAlarmChangeCount;
	}

	/**
	 * Looks up a user under this server's own name; the two-argument overload lets a caller name
	 * another server.
	 */
	public OTPUser GetUser(String username)
	{
		OTPUser result = fDBAccess.GetOTPUser(username, GetServerName());
		return result;
	}

	public OTPUser GetUser(String username, String serverName)
	{
		OTPUser result = fDBAccess.GetOTPUser(username, serverName);
		return result;
	}

	public OTPUser GetUser(OTPUser matching)
	{
		OTPUser result = fDBAccess.GetOTPUser(matching);
		return result;
	}

	public OTPUser GetUserMain(String username)
	{
		OTPUser result = fDBAccess.GetOTPUserMain(username, GetServerName());
		return result;
	}

	public OTPUser GetUserMain(String username, String serverName)
	{
		OTPUser result = fDBAccess.GetOTPUserMain(username, serverName);
		return result;
	}

	/**
	 * Only the user name and server name of matching are used, and matching must not be null
	 * because it is dereferenced.
	 */
	public OTPUser GetUserMain(OTPUser matching)
	{
		OTPUser result = fDBAccess.GetOTPUserMain(matching.GetUserName(), matching.GetServerName());
		return result;
	}

	public OTPCategory GetCategory(OTPCategory matching)
	{
		OTPCategory result = fDBAccess.GetOTPCategory(matching);
		return result;
	}

	public OTPCategory GetCategory(int uniqueID)
	{
		OTPCategory result = fDBAccess.GetOTPCategory(uniqueID);
		return result;
	}

	public OTPCategory GetCategory(String name)
	{
		OTPCategory result = fDBAccess.GetOTPCategory(name);
		return result;
	}

	public OTPKeyword GetKeyword(int uniqueID)
	{
		OTPKeyword result = fDBAccess.GetOTPKeyword(uniqueID);
		return result;
	}

	public OTPLabel GetLabel(int uniqueID)
	{
		OTPLabel result = fDBAccess.GetOTPLabel(uniqueID);
		return result;
	}

	public OTPContact GetContact(String uniqueID)
	{
		return fDBAccess.GetContactByUniqueID(uniqueID);
	}

	public void DeleteEvent(OTPEvent event)
	{
		fDBAccess.DeleteEvent(event);
	}

	/**
	 * Returns -1 without deleting anything while the database is busy, otherwise the value from
	 * fDBAccess.DeleteEvents.
	 */
	public int DeleteEvents(Date startdate, Date enddate, String attendees)
	{
		if (!fDBAccess.IsBusy())
		{
			String sites = attendees;
			// A null or "All" selector becomes every user name followed by a tab, e.g. users ann
			// and bob give "ann\tbob\t". If iteration fails partway, the error is logged and the
			// names gathered so far are still used.
			if (attendees == null || attendees.equals("All"))//default to all users
			{
				StringBuffer tmpnames = new StringBuffer(128);
				try
				{
					OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(false, true);
					while (useriter.hasMoreElements())
					{
						OTPUser myUser = (OTPUser)useriter.nextElement();
						String username = myUser.GetUserName();
						tmpnames.append(username);
						tmpnames.append("\t");
					}
					useriter.close();
				}
				catch (Exception e)
				{
					Log("Error getting users to delete events " + e.toString(), 2);
				}
				sites = tmpnames.toString();
			}
			return fDBAccess.DeleteEvents(startdate, enddate, sites);
		}
		return -1;
	}

	public void DeleteContact(OTPContact contact)
	{
		fDBAccess.DeleteContact(contact);
	}

	/**
	 * Follows the same busy check and user-list expansion as DeleteEvents; category is passed
	 * through unchanged.
	 */
	public int DeleteContacts(Date startdate, Date enddate, String owner, String category)
	{
		if (!fDBAccess.IsBusy())
		{
			String sites = owner;
			if (owner == null || owner.equals("All"))//default to all users
			{
				StringBuffer tmpnames = new StringBuffer(128);
				try
				{
					OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(false, true);
					while (useriter.hasMoreElements())
					{
						OTPUser myUser = (OTPUser)useriter.nextElement();
						String username = myUser.GetUserName();
						tmpnames.append(username);
						tmpnames.append("\t");
					}
					useriter.close();
				}
				catch (Exception e)
				{
					Log("Error getting users to delete contacts " + e.toString(), 2);
				}
				sites = tmpnames.toString();
			}
			return fDBAccess.DeleteContacts(startdate, enddate, sites, category);
		}
		return -1;
	}


	/**
	 * Has no busy check; the database layer writes the events for the expanded user list straight
	 * to outStream in the requested format.
	 */
	public void GetEvents(Date startdate, Date enddate, String attendees, String format, DataOutputStream outStream) throws IOException
	{
		String sites = attendees;
		if (attendees == null || attendees.equals("All"))//default to all users
		{
			StringBuffer tmpnames = new StringBuffer(128);
			try
			{
				OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(false, true);
				while (useriter.hasMoreElements())
				{
					OTPUser myUser = (OTPUser)useriter.nextElement();
					String username = myUser.GetUserName();
					tmpnames.append(username);
					tmpnames.append("\t");
				}
				useriter.close();
			}
			catch (Exception e)
			{
				Log("Error getting users " + e.toString(), 2);
			}
			sites = tmpnames.toString();
		}
		fDBAccess.GetEvents(startdate, enddate, sites, format, outStream);
	}


	/**
	 * Unlike the streaming overload, both the user-list loop and the event loop stop early once
	 * Done() is true, so during shutdown a partial list can be returned.
	 */
	public Vector<Object> GetEvents(Date startdate, Date enddate, String attendees, boolean bIncludeDeleted) throws IOException
	{
		String sites = attendees;
		if (attendees == null || attendees.equals("All"))//default to all users
		{
			StringBuffer tmpnames = new StringBuffer(128);
			try
			{
				OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(false, true);
				while (useriter.hasMoreElements() && !Done())
				{
					OTPUser myUser = (OTPUser)useriter.nextElement();
					String username = myUser.GetUserName();
					tmpnames.append(username);
					tmpnames.append("\t");
				}
				useriter.close();
			}
			catch (Exception e)
			{
				Log("Error getting users to get events " + e.toString(), 2);
			}
			sites = tmpnames.toString();
		}
		OTPEventIterator ei = fDBAccess.GetEvents(startdate, enddate, sites, bIncludeDeleted);
		Vector<Object> eventList = new Vector<Object>();
		OTPEvent event = null;

		//don't return repeating events that do not have a repeat in the current date range.
		while (ei.hasMoreElements() && !Done())
		{
			event = (OTPEvent)ei.nextElement();
			// Non-repeating events are always kept; a repeating event is kept only when one of its
			// occurrences intersects startdate..enddate.
			if (!event.DoesRepeat() || event.TimesIntersect(new DateRange(startdate, enddate)))
				eventList.add(event);
		}
		// The iterator is closed even when the loop ended because of Done().
		ei.close();
		return eventList;
	}


	public Vector<Object> GetContacts(String usernames, boolean bIncludeDeleted, boolean bIDOnly) throws IOException
	{
		return fDBAccess.GetContacts(usernames, bIncludeDeleted, bIDOnly);
	}


	/**
	 * Shutdown order: stop the external DB server, mark the server done, join the listeners, wake
	 * waiters on fSignal, join the alarmer and idler, then save settings and stop the logger.
	 */
	public void ShutDown()
	{
		boolean bInterrupted = false;
		Log("Shutting down OTServer...", 0);

		StopExternalDBAccessServer();

		ServerDone();
		try
		{
			//wait for the listener threads to finish
			fListener.join();
			if (fPalmSyncListener != null)
				fPalmSyncListener.join();
			if (fOEMListener != null)
				fOEMListener.join();
		}
		catch (Exception e)
		{
		}

		// notifyAll must be called while holding fSignal's monitor, or Java throws
		// IllegalMonitorStateException.
		synchronized (fSignal)
		{
			fSignal.notifyAll();
		}

		// If joining the alarmer or idler throws, SetShutDownOK(1) is skipped, but the settings
		// are still written.
		try
		{
			fAlarmer.join();
			fIdler.join();
		}
		catch (Exception e)
		{
			bInterrupted = true;
		}
		if (!bInterrupted)
		{
			SetShutDownOK(1);
		}
		//we're done
		WriteSettings();

		Log("OTServer shut down.", 0);

		fLogger.shutdown();
	}

	/**
	 * Looks for the import folder at WWW/Dalbetec/Import under the web server root and hands it to
	 * OTPImportDB; any exception is logged at level 2 rather than propagated.
	 */
	private void CheckForImportFiles()
	{
		//find the import directory
		Log("Checking for import files", 0);
		try
		{
			File importDir = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/Import");
			if (!importDir.exists())
			{
				// mkdir creates only the last path level, and its result is not checked.
				importDir.mkdir();
			}
			OTPImportDB imp = new OTPImportDB(GetDBAccess());
			imp.CheckForImportFiles(importDir);
		}
		catch (Exception e)
		{
			Log("Exception: " + e, 2);
		}
	}

	/**
	 * Sends every queued message returned for selector 2, deleting each one after the attempt
	 * unless it qualifies for a later retry.
	 */
	public void SendEmailNotifications()
	{
		//only retry for up to 5 days if the host is not working
		Calendar today = Calendar.getInstance();
		// Sets the retry cutoff to now minus five days: a run at noon on the 10th gives a cutoff
		// of noon on the 5th.
		today.add(Calendar.DAY_OF_MONTH, -5);

		String sentFrom = null;
		try
		{
			OTPUserMessageIterator messages = fDBAccess.GetOTPUserMessageIterator(2);
			while (messages.hasMoreElements() && !GetServer().Done())
			{
				// The check runs before nextElement, so with no mail host configured the loop ends
				// without removing any message.
				if (!fMailer.Initialized())
				{
					Log("Unable to send email notification, no host email server configured", 12);
					SetMsg("Unable to email notification, no host email server configured.");
					break;//we can't send so do none of them
				}
				OTPUserMessage emailMsg = (OTPUserMessage)messages.nextElement();
				// The sender address is the creator's mail address, falling back to the configured
				// SMTP address when the creator is unknown or has a null or empty address.
				OTPUser creator = GetUser(emailMsg.GetSender());
				if (creator != null)
					sentFrom = creator.GetMailAddress();
				else
					sentFrom = null;
				if (sentFrom == null || sentFrom.length() == 0)
					sentFrom = fDBAccess.GetSMTPEmail();

				boolean bBCCSender = false;
				if (creator != null)
					bBCCSender = creator.BCCMe();
				String sendTo = emailMsg.GetRecipients();
				String text = emailMsg.GetMessage();
				boolean bDone = true;
				try
				{
					fMailer.SendEMail(sentFrom, sendTo, emailMsg.GetSubject(), text, bBCCSender);
					String msg = "";
					// With setting 2 the full text is logged and with 1 only the part before the
					// first carriage return; with any other value an empty message is still logged
					// at level 10.
					if (LogEmailInfo() == 2)
					{
						msg = "Email notification from " + sentFrom + " to " + sendTo + " content '" + text + "' was sent.";
					}
					else if (LogEmailInfo() == 1)
					{
						int nIndex = text.indexOf("\r");
						msg = "Email notification from " + sentFrom + " to " + sendTo + " for " + text.substring(0, nIndex);//strip off rest of string after title
					}
					Log(msg, 10);
				}
				catch (Exception e)
				{
					// An address-level send failure is logged but not retried, because bDone stays
					// true and the message is removed.
					if (e instanceof SendFailedException)
					{

						MessagingException sfe = (MessagingException)e;
						Exception ne = sfe.getNextException();
						if (ne == null)
						{
							Log("Email Send Error:" + sfe.getMessage(), 12);
							SetMsg("Problem sending email notification, check current log for details.");
						}
						else
						{
							Log("Email Send Error:", 12);
							SetMsg("Problem sending email notification, invalid email address, check current log for details.");
							//print out the chained exception objects
							while (ne != null && ne instanceof MessagingException)
							{
								sfe = (MessagingException)ne;
								if (sfe instanceof SMTPAddressFailedException)
								{
									SMTPAddressFailedException ssfe =
										(SMTPAddressFailedException)sfe;
									Log(" Address Failed:", 12);
									Log("  Address: " + ssfe.getAddress(), 12);
									Log("  Command: " + ssfe.getCommand(), 12);
									Log("  RetCode: " + ssfe.getReturnCode(), 12);
									Log("  Response: " + ssfe.getMessage(), 12);
								}
								ne = sfe.getNextException();
							}
						}
					}
					else
					{
						// Authentication failures are not retried; the message is removed after
						// logging.
						if (e instanceof AuthenticationFailedException)
						{
							Log("Email Authentication error: " + e.getMessage(), 12);
							SetMsg("Problem sending email notification, invalid username or password for email host authentication.");
						}
						else if (e instanceof MessagingException)
						{
							MessagingException sfe = (MessagingException)e;
							Exception ne = sfe.getNextException();
							// Only an UnknownHostException chained under a MessagingException
							// leads to a retry, and only for messages created at or after the
							// cutoff. For example, a message from the 6th is kept on the 10th, but
							// one from the 4th is logged as unsent and removed.
							if (ne != null && ne instanceof UnknownHostException)
							{
								//for this failure mode we need to retry sending
								if (emailMsg.GetCreationDate().getTime() >= today.getTimeInMillis())
								{
									int nIndex = text.indexOf("\r");
									// Unlike the success branch, this guards against text with no
									// carriage return by logging the whole text.
									Log("Email host problem: unable to send notification from " + sentFrom + " to " + sendTo + " for " + (nIndex < 0 ? text : text.substring(0, nIndex)), 11);
									SetMsg("Problem sending email notification, unable to access email host server.");
									bDone = false;
								}
								else
								{
									Log("Email host error: " + e.getMessage(), 12);
									Log("Notification from " + sentFrom + " to " + sendTo + " content '" + text + "' was not sent.", 12);
									SetMsg("Failure sending email notification, unable to access email host server after multiple attempts.");
								}
							}
							else
								Log("Email error: " + e.getMessage(), 12);
						}
						else
						{
							Log("Exception: " + e.getMessage(), 12);
						}
					}
				} //end catch
				// bDone is false only in the recent unknown-host case, so every other outcome,
				// success or failure, deletes the message.
				if (bDone)
					emailMsg.RemoveFromDB();//keep it only if it is to be retried
			}//end while
			messages.close();
		}
		catch (Exception e)
		{
			Log("Exception: " + e.getMessage(), 12);
		}
	}

	/**
	 * Returns true once the delete has been issued, or false if the database was busy; the cached
	 * names menu is cleared afterwards.
	 */
	public boolean DeleteUserName(String userName)
	{
		if (!fDBAccess.IsBusy())
		{
			fDBAccess.DeleteUserName(userName, GetServerName());
			PurgeNamesMenus();
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 while busy; the menu cache is purged only when the name actually changes,
	 * compared case-sensitively.
	 */
	public int ChangeUserName(String existingName, String newName, String userType, String userGroup, String userMail, String userNotes, boolean exportEvents, boolean bBCCMe, String password)
	{
		int nRet = -1;
		if (!fDBAccess.IsBusy())
		{
			nRet = fDBAccess.ChangeUserName(existingName, newName, GetServerName(), userType, userGroup, userMail, userNotes, exportEvents, bBCCMe, password);
			if (!existingName.equals(newName))
				PurgeNamesMenus();
		}

		return nRet;
	}

	/**
	 * Returns -1 while busy, otherwise the code from SetNameData; the menu cache is purged
	 * whatever that code is.
	 */
	public int AddUserName(String nameToAdd, String userType, String userGroup, String userMail, String userNotes, boolean bBCCMe, String password)
	{
		int nRet = -1;
		if (!fDBAccess.IsBusy())
		{
			nRet = fDBAccess.SetNameData(nameToAdd, GetServerName(), userType, userGroup, userMail, userNotes, bBCCMe, password);

			PurgeNamesMenus();
		}
		return nRet;
	}

	public boolean ChangeUserPrefs(OTPUser changedUser)
	{
		boolean bRet = true;
		if (!fDBAccess.IsBusy())
		{
			fDBAccess.ChangeUserPrefs(changedUser);
		}
		else
			bRet = false;

		return bRet;
	}

	/**
	 * Cached menu text; PurgeNamesMenus resets it to null whenever user names are added, deleted
	 * or renamed.
	 */
	private String m_CalendarButtonBarMenu = null;

	public void PurgeNamesMenus()
	{
		m_CalendarButtonBarMenu = null;
	}

	public boolean DeleteGroupName(String userName)
	{
		if (!fDBAccess.IsBusy())
		{
			fDBAccess.DeleteGroupName(userName, GetServerName());
			return true;
		}
		return false;
	}

	/**
	 * Returns 4 while busy, otherwise the code from fDBAccess.ChangeGroupName.
	 */
	public int ChangeGroupName(String existingName, String newName, String userNotes)
	{
		int nRet = 4;
		if (!fDBAccess.IsBusy())
		{
			nRet = fDBAccess.ChangeGroupName(existingName, newName, GetServerName(), userNotes);
		}

		return nRet;
	}

	//returns 0 on success, 1 if the database is busy, 2 if adding failed
	public int AddGroupName(String nameToAdd, String userNotes)
	{
		int nRet = 0;
		if (!fDBAccess.IsBusy())
		{
			if (!fDBAccess.SetGroupData(nameToAdd, GetServerName(), userNotes))
			{
				nRet = 2;
			}
		}
		else
		{
			nRet = 1;
		}
		return nRet;
	}

	public void ApplyNameChange(OTPUser oldName, OTPUser newName)
	{
		fDBAccess.ApplyNameChange(oldName, newName);
	}

	public void ApplyTimeZoneChange(OTPUser name, String tz)
	{
		fDBAccess.ApplyTimeZoneChange(name, tz);
	}

	public void ReplaceEventLabel(Vector oldIDs, OTPLabel newLabel)
	{
		fDBAccess.ReplaceEventLabel(oldIDs, newLabel);
	}

	public void ReplaceEventKeyword(Vector oldIDs, OTPKeyword newKeyword)
	{
		fDBAccess.ReplaceEventKeyword(oldIDs, newKeyword);
	}

	public void ReplaceContactOwner(Vector oldOwners, OTPUser newOwner)
	{
		fDBAccess.ReplaceContactOwner(oldOwners, newOwner);
	}

	public boolean SetSharing(OTPPermissionSlip sharinginfo)
	{
		if (!fDBAccess.IsBusy())
		{
			fDBAccess.SetPermissionSlip(sharinginfo);
			return true;
		}
		return false;
	}

	public OTPPermissionSlip GetSharing(OTPName owner, OTPName user)
	{
		return fDBAccess.GetPermissionSlip(owner, user);
	}

	public boolean SetCustomField(int nFieldNum, short nFieldType, String name)
	{
		if (!fDBAccess.IsBusy())
		{
			fDBAccess.SetOTPCustomField(nFieldNum, nFieldType, name);
			return true;
		}
		return false;
	}


	/**
	 * Uses the same codes as AddGroupName: 0 for success, 1 if busy, 2 if the database rejected
	 * it. The category, label and keyword add and change methods below all follow this pattern.
	 */
	public int AddCategory(String nameToAdd)
	{
		int nRet = 0;
		if (!fDBAccess.IsBusy())
		{
			if (!fDBAccess.AddCategory(nameToAdd))
			{
				nRet = 2;
			}
		}
		else
		{
			nRet = 1;
		}
		return nRet;
	}

	public int ChangeCategory(int id, String name)
	{
		int nRet = 0;
		if (!fDBAccess.IsBusy())
		{
			if (!fDBAccess.ChangeCategory(id, name))
			{
				nRet = 2;
			}
		}
		else
		{
			nRet = 1;
		}
		return nRet;
	}

	/**
	 * Returns false both when busy and when the database refuses, so callers cannot tell the two
	 * cases apart.
	 */
	public boolean ChangeDefaultCategory(String name)
	{
		if (!fDBAccess.IsBusy())
		{
			return fDBAccess.ChangeDefaultCategory(name);
		}
		return false;
	}

	public boolean DeleteCategory(int id)
	{
		if (!fDBAccess.IsBusy())
		{
			return fDBAccess.DeleteCategory(id);
		}
		return false;
	}

	public int AddLabel(String labelToAdd, String color)
	{
		int nRet = 0;
		if (!fDBAccess.IsBusy())
		{
			if (!fDBAccess.AddLabel(labelToAdd, color))
			{
				nRet = 2;
			}
		}
		else
		{
			nRet = 1;
		}
		return nRet;
	}

	public int ChangeLabel(int id, String name, String color)
	{
		int nRet = 0;
		if (!fDBAccess.IsBusy())
		{
			if (!fDBAccess.ChangeLabel(id, name, color))
			{
				nRet = 2;
			}
		}
		else
		{
			nRet = 1;
		}
		return nRet;
	}

	public boolean DeleteLabel(int id)
	{
		if (!fDBAccess.IsBusy())
		{
			return fDBAccess.DeleteLabel(id);
		}
		return false;
	}

	public int AddKeyword(String keywordToAdd)
	{
		int nRet = 0;
		if (!fDBAccess.IsBusy())
		{
			if (!fDBAccess.AddKeyword(keywordToAdd))
			{
				nRet = 2;
			}
		}
		else
		{
			nRet = 1;
		}
		return nRet;
	}

	public int ChangeKeyword(int id, String name)
	{
		int nRet = 0;
		if (!fDBAccess.IsBusy())
		{
			if (!fDBAccess.ChangeKeyword(id, name))
			{
				nRet = 2;
			}
		}
		else
		{
			nRet = 1;
		}
		return nRet;
	}

	public boolean DeleteKeyword(int id)
	{
		if (!fDBAccess.IsBusy())
		{
			return fDBAccess.DeleteKeyword(id);
		}
		return false;
	}

	/**
	 * Starts the rebuild with a null argument and reports true once it has been issued, or false
	 * if busy.
	 */
	public boolean RebuildDB()
	{
		if (!fDBAccess.IsBusy())
		{
			fDBAccess.RebuildDB(null);
			return true;
		}
		return false;
	}

	/**
	 * Delegates to the idler thread, so fIdler must already exist.
	 */
	public void InitBackupInfo()
	{
		fIdler.InitBackupInfo();
	}

	public boolean BackupDB(String backupPath, int nFromWhere)
	{
		if (!fDBAccess.IsBusy())
		{
			fDBAccess.BackupDB(backupPath, nFromWhere);
			return true;
		}
		return false;
	}


	/**
	 * Builds OTDATA plus hour, minute and second without zero padding, using no date. For example,
	 * 1:15:07 and 11:05:07 both give OTDATA1157.xml.
	 */
	public String GetDefaultBackupName()
	{

		String exportname = new String("OTDATA");
		Calendar today = Calendar.getInstance();
		exportname = exportname.concat(String.valueOf(today.get(Calendar.HOUR_OF_DAY)));
		exportname = exportname.concat(String.valueOf(today.get(Calendar.MINUTE)));
		exportname = exportname.concat(String.valueOf(today.get(Calendar.SECOND)));
		exportname = exportname.concat(".xml");

		return exportname;
	}




}
