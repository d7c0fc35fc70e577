package com.dalbetec.otserver;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.importexport.OTPImportDB;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.iterators.OTPUserMessageIterator;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.settings.BackupSettings;
import com.dalbetec.otserver.threads.OTPAlarmer;
import com.dalbetec.otserver.threads.OTPIdler;
import com.dalbetec.otserver.threads.client.OTPBBListener;
import com.dalbetec.otserver.threads.client.OTPListener;
import com.dalbetec.otserver.threads.client.OTPPalmSyncListener;
import com.dalbetec.otserver.utils.OTPLogger;
import com.dalbetec.otserver.utils.OTPMailer;
import com.dalbetec.otserver.utils.OTPUtils;
import java.io.File;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

import javax.mail.MessagingException;
import org.w3c.jigsaw.http.httpd;

public class OTPServer extends Thread {

	private OTPLocalDB fDBAccess = null;
	private httpd fJigsawServer = null;
	private OTPMailer fMailer = null;
	private OTPIdler fIdler = null;
	private OTPListener fListener = null;
	private OTPListener fOEMListener = null;
	private OTPAlarmer fAlarmer = null;
	public Object fSignal = null;
	private static OTPLogger fLogger = null;
	private Properties fServerProperties;
	private BackupSettings fBackupSettings = null;
	private String fNamesMenu = null;
	private String m_CalendarButtonBarMenu = null;
	
	private OTPBBListener fBBListener = null;
	private OTPPalmSyncListener fPalmSyncListener = null;
	
	public void ShutDown() {
		boolean bInterrupted = false;
		Log("Shutting down OTServer...", 0);
		// Order matters here: the external access server stops first, then ServerDone signals the
		// threads, and only then do the joins run. The listeners are expected to exit on that
		// signal.
		StopExternalDBAccessServer();
		
		this.ServerDone();
		try {
			fListener.join();
			if (fBBListener != null) {
				fBBListener.join();
			}
			if (fPalmSyncListener != null) {
				fPalmSyncListener.join();
			}
			if (fOEMListener != null) {
				fOEMListener.join();
			}
		} catch (Exception e) {}
		
		// The alarmer and idler are woken through fSignal so that any thread waiting on it sees
		// the done state instead of sleeping out its interval.
		synchronized(fSignal) {
			fSignal.notifyAll();
		}
		try {
			fAlarmer.join();
			fIdler.join();
		} catch (Exception e) {
			bInterrupted = true;
		}
		
		// Shutdown is marked OK only when joining the alarmer and idler does not throw. Exceptions
		// from the listener joins are ignored.
		if (!bInterrupted) {
			this.SetShutDownOK(1);
		}
		
		if (SettingsDirty()) {
			WriteSettings();
		}
		
		Log("OTServer shut down.", 0);
		fLogger.shutdown();
	}
	
	private void CheckForImportFiles() {
		this.Log("Checking for import files", 0);
		try {
			// Import files are read from WWW/Dalbetec/Import under the web server root. The directory
			// is created if it is missing, and a failed mkdir shows up as an exception from the
			// importer.
			File importDir = new File(fJigsawServer.getRootDirectory(), "WWW/Dalbetec/Import");
			if (!importDir.exists()) {
				importDir.mkdir();
			}
			OTPImportDB imp = new OTPImportDB(GetDBAccess());
			imp.CheckForImportFiles(importDir);
		} catch (Exception e) {
			Log("Exception: " + e, 2);
		}
	}
	
	public void SendEmailNotifications() {
		OTPUser creator;
		String sentFrom;
		Calendar today;
		// Cutoff five days back: unreachable-host failures newer than this are retried
		today = Calendar.getInstance(this.GetTimeZone());
		today.add(Calendar.DATE, -5);
		sentFrom = null;
		try {
			OTPUserMessageIterator messages = this.fDBAccess.GetOTPUserMessageIterator(2);
			// The loop also stops once the server is marked done, so shutdown is not held up by a
			// long queue; unsent messages stay in the database for the next pass.
			while (messages.hasMoreElements() && !GetServer().Done()) {
				// Without a configured mail host nothing is sent and no message is removed, so the
				// whole queue waits until a host is set up.
				if (!fMailer.Initialized()) {
					Log("Unable to send email notification, no host email server configured", 12);
					this.SetMsg("Unable to email notification, no host email server configured.");
					break;
				}
				OTPUserMessage emailMsg = (OTPUserMessage) messages.nextElement();
				creator = GetUser(emailMsg.GetSender());
				if (creator != null) {
					sentFrom = creator.GetMailAddress();
				}
				// The sender falls back to the server SMTP address when the creator is unknown or
				// has no mail address. sentFrom is declared outside the loop, so it is reset here
				// only when empty.
				if (sentFrom == null || sentFrom.length() == 0) {
					sentFrom = fDBAccess.GetSMTPEmail();
				}
				boolean bBCCSender = false;
				if (creator != null) {
					bBCCSender = creator.BCCMe();
				}
				String sendTo = emailMsg.GetRecipients();
				String text = emailMsg.GetMessage();
				// A message is removed after any outcome except a recent unreachable-host failure,
				// so a bad address or other mail error is not retried.
				boolean bDone = true;
				String badEmails;
				try {
					badEmails = fMailer.SendEMail(sentFrom, sendTo, emailMsg.GetSubject(), text, bBCCSender);
					String msg = "";
					if (LogEmailInfo() == 2) {
						msg = "Email notification from " + sentFrom + " to " + sendTo + " content '" + text + "'";
					} else if (LogEmailInfo() == 1) {
						// Log level 1 logs only the text up to the first carriage return. This
						// relies on the message text containing "\r"; without one, substring
						// throws and the catch below treats it as a send failure.
						int nIndex = text.indexOf("\r");
						msg = "Email notification from " + sentFrom + " to " + sendTo + " for " + text.substring(0, nIndex);
					}
					if (badEmails.isEmpty()) {
						msg = msg + " was sent.";
					} else {
						msg = msg + " was sent to all addresses except " + badEmails + ".";
					}
					Log(msg, 10);
				} catch (Exception e) {
					// Only an UnknownHostException chained inside a MessagingException counts as a
					// host problem that can be retried; every other error is final.
					if ((e instanceof MessagingException)) {
						MessagingException sfe = (MessagingException) e;
						Exception ne = sfe.getNextException();
						if ((ne != null) && ((ne instanceof UnknownHostException))) {
							if (emailMsg.GetCreationDate().getTime() >= today.getTimeInMillis()) {
								int nIndex = text.indexOf("\r");
								Log("Email host problem: unable to send notification from " + sentFrom + " to " + sendTo + " for " + text.substring(0, nIndex), 11);
								this.SetMsg("Problem sending email notification, unable to access email host server.");
								bDone = false;
							} else {
								Log("Email host error: " + e.getMessage(), 12);
								Log("Notification from " + sentFrom + " to " + sendTo + " content '" + text + "' was not sent.", 12);
								this.SetMsg("Failure sending email notification, unable to access email host server after multiple attempts.");
							}
						} else {
							Log("Email error: " + e.getMessage(), 12);
							this.SetMsg("Failure sending email notification, check current log for details.");
						}
					} else {
						Log("Exception: " + e.getMessage(), 12);
						this.SetMsg("Failure sending email notification, check current log for details.");
					}
				}
				if (bDone) {
					emailMsg.RemoveFromDB();
				}
			}
			messages.close();
		} catch (Exception e) {
			Log("Exception: " + e.getMessage(), 12);
			this.SetMsg("Failure sending email notification, check current log for details.");
		}
	}
	
	public boolean DeleteUserName(String userName) {
		// Each edit method below runs only when the database is not busy. On busy they return
		// false, -1, 1 or 4 depending on the method, and nothing is queued for later.
		if (!fDBAccess.IsBusy()) {
			fDBAccess.DeleteUserName(userName, this.GetServerName());
			this.PurgeNamesMenus();
			return true;
		}
		return false;
	}
	
	public int ChangeUserName(String existingName, String newName, String userType, String userGroup, String userMail, String userNotes, boolean exportEvents, boolean bBCCMe, String password, boolean bDisplayInfo) {
		int nRet = -1;
		if (!fDBAccess.IsBusy()) {
			nRet = fDBAccess.ChangeUserName(existingName, newName, this.GetServerName(), userType, userGroup, userMail, userNotes, exportEvents, bBCCMe, password, bDisplayInfo);
			// The names menu cache is cleared only when the name itself changes, since other
			// fields do not appear in the menu.
			if (!existingName.equals(newName)) {
				this.PurgeNamesMenus();
			}
		}
		return nRet;
	}
	
	public int AddUserName(String nameToAdd, String userType, String userGroup, String userMail, String userNotes, boolean bBCCMe, String password, boolean bDisplayInfo) {
		int nRet = -1;
		if (!fDBAccess.IsBusy()) {
			nRet = fDBAccess.SetNameData(nameToAdd, this.GetServerName(), userType, userGroup, userMail, userNotes, bBCCMe, password, bDisplayInfo);
			this.PurgeNamesMenus();
		}
		return nRet;
	}
	
	public boolean ChangeUserPrefs(OTPUser changedUser) {
		boolean bRet = true;
		if (!fDBAccess.IsBusy()) {
			fDBAccess.ChangeUserPrefs(changedUser);
		} else {
			bRet = false;
		}
		return bRet;
	}
	
	public void PurgeNamesMenus() {
		m_CalendarButtonBarMenu = null;
	}
	
	public boolean DeleteGroupName(String userName) {
		if (!fDBAccess.IsBusy()) {
			fDBAccess.DeleteGroupName(userName, this.GetServerName());
			return true;
		}
		return false;
	}
	
	public int ChangeGroupName(String existingName, String newName, String userNotes) {
		// 4 is what a busy database returns here; other codes come from the database call.
		int nRet = 4;
		if (!fDBAccess.IsBusy()) {
			nRet = fDBAccess.ChangeGroupName(existingName, newName, this.GetServerName(), userNotes);
		}
		return nRet;
	}
	
	public int AddGroupName(String nameToAdd, String userNotes) {
		// Result codes: 0 success, 1 database busy, 2 the database rejected the change. The Add
		// and Change methods for categories, labels and keywords use the same codes.
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.SetGroupData(nameToAdd, this.GetServerName(), userNotes)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}
	
	public void ApplyNameChange(OTPUser oldName, OTPUser newName) {
		fDBAccess.ApplyNameChange(oldName, newName);
	}
	
	public void ApplyTimeZoneChange(OTPUser name, String tz) {
		fDBAccess.ApplyTimeZoneChange(name, tz);
	}
	
	public void ReplaceEventLabel(Vector oldIDs, OTPLabel newLabel) {
		fDBAccess.ReplaceEventLabel(oldIDs, newLabel);
	}
	
	public void ReplaceEventKeyword(Vector oldIDs, OTPKeyword newKeyword) {
		fDBAccess.ReplaceEventKeyword(oldIDs, newKeyword);
	}
	
	public void ReplaceContactOwner(Vector oldOwners, OTPUser newOwner) {
		fDBAccess.ReplaceContactOwner(oldOwners, newOwner);
	}
	
	public boolean SetSharing(OTPPermissionSlip sharinginfo) {
		if (!fDBAccess.IsBusy()) {
			fDBAccess.SetPermissionSlip(sharinginfo);
			return true;
		}
		return false;
	}
	
	public OTPPermissionSlip GetSharing(OTPName owner, OTPName user) {
		return fDBAccess.GetPermissionSlip(owner, user);
	}

	public boolean SetCustomField(int nFieldNum, short nFieldType, String name) {
		if (!this.fDBAccess.IsBusy()) {
			this.fDBAccess.SetOTPCustomField(nFieldNum, nFieldType, name);
			return true;
		}
		return false;
	}
	
	/**
	 * Same result codes as AddGroupName: 0 success, 1 busy, 2 rejected.
	 */
	public int AddCategory(String nameToAdd) {
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.AddCategory(nameToAdd)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}
	
	public int ChangeCategory(int id, String name) {
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.ChangeCategory(id, name)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}
	
	public boolean ChangeDefaultCategory(String name) {
		if (!fDBAccess.IsBusy()) {
			return fDBAccess.ChangeDefaultCategory(name);
		}
		return false;
	}
	
	public boolean DeleteCategory(int id) {
		if (!fDBAccess.IsBusy()) {
			return fDBAccess.DeleteCategory(id);
		}
		return false;
	}
	
	public int AddLabel(String labelToAdd, String color) {
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.AddLabel(labelToAdd, color)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}
	
	public int ChangeLabel(int id, String name, String color) {
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.ChangeLabel(id, name, color)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}
	
	public boolean DeleteLabel(int id) {
		if (!fDBAccess.IsBusy()) {
			return fDBAccess.DeleteLabel(id);
		}
		return false;
	}
	
	public int AddKeyword(String keywordToAdd) {
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.AddKeyword(keywordToAdd)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}
	
	public int ChangeKeyword(int id, String name) {
		int nRet = 0;
		if (!fDBAccess.IsBusy()) {
			if (!fDBAccess.ChangeKeyword(id, name)) {
				nRet = 2;
			}
		} else {
			nRet = 1;
		}
		return nRet;
	}
	
	public boolean DeleteKeyword(int id) {
		if (!fDBAccess.IsBusy()) {
			return fDBAccess.DeleteKeyword(id);
		}
		return false;
	}
	
	public boolean RebuildDB() {
		if (!fDBAccess.IsBusy()) {
			fDBAccess.RebuildDB(null);
			return true;
		}
		return false;
	}
	
	public void InitBackupInfo() {
		fIdler.InitBackupInfo();
	}
	
	public boolean BackupDB(String backupPath, int nFromWhere) {
		if (!fDBAccess.IsBusy()) {
			fDBAccess.BackupDB(backupPath, nFromWhere);
			return true;
		} else {
			return false;
		}
	}
	
	public String GetDefaultBackupName() {
		// The name has no zero padding. For example, 9:05:07 gives "OTDATA957.xml", so different
		// times can produce the same name.
		String exportname = new String("OTDATA");
		Calendar today = Calendar.getInstance(this.GetTimeZone());
		exportname = exportname + today.get(Calendar.HOUR_OF_DAY);
		exportname = exportname + today.get(Calendar.MINUTE);
		exportname = exportname + today.get(Calendar.SECOND) + ".xml";
		return exportname;
	}
	
	/**
	 * Always returns true. The lock only waits for any holder of fServerProperties to finish.
	 */
	public boolean DoAutoBackup() {
		synchronized (this.fServerProperties) {
			return true;
		}
	}
	
	public void SetBackupSettings(BackupSettings newSettings) {
		GetDBAccess().SetBackupStart(newSettings.GetBackupStartHour());
		GetDBAccess().SetBackupInterval(newSettings.GetBackupInterval());
		GetDBAccess().SetBackupDirectory(newSettings.GetBackupDirectory());
	}
	
	public BackupSettings GetBackupSettings() {
		fBackupSettings = new BackupSettings(GetDBAccess().GetBackupStart(), GetDBAccess().GetBackupInterval(), GetDBAccess().GetBackupDirectory());
		return fBackupSettings;
	}
	
	public String GetDefaultBackupDirectory() {
		// This is relative to the working directory of the JVM, so it depends on where the server
		// is started.
		String backupDirectory = System.getProperty("user.dir") + "/OTBackups";
		return backupDirectory;
	}
	
	public String GetBackupDirectory() {
		String backupDirectory = "";
		// The stored backup directory is read only when the old database version is 14 or higher;
		// otherwise, or when it is empty, the default is used.
		if (this.GetOldDatabaseVersion() >= 14) {
			backupDirectory = GetDBAccess().GetBackupDirectory();
		}
		if (backupDirectory.length() == 0) {
			backupDirectory = GetDefaultBackupDirectory();
		}
		return backupDirectory;
	}
	
	public void SetBackupDirectoryToDefault() {
		GetDBAccess().SetBackupDirectory(GetDefaultBackupDirectory());
	}
	
	public File GetBackupFile(String saveName) {
		String backupDirectory = GetBackupDirectory();
		File backupdir = null;
		// The name is joined by plain concatenation, so the directory must end with a separator
		// for the file to land inside it.
		backupdir = new File(backupDirectory + saveName);
		return backupdir;
	}
	
	public String GetNamesMenu(String nameselected, boolean includeEveryone, boolean convertSpaces, boolean onlyForExport, boolean startwithblankname, boolean peopleOnly, Vector exceptFor) {
		StringBuffer tmpmenu = new StringBuffer(128);
		// An empty selection puts a selected "Select Name" placeholder at the top, unless
		// startwithblankname already added a selected blank entry.
		boolean selectFirstName = nameselected.length() == 0;
		if (startwithblankname) {
			tmpmenu.append("\n<OPTION SELECTED>     </OPTION>");
		} else if (selectFirstName) {
			tmpmenu.append("\n<OPTION SELECTED>Select Name</OPTION>");
		}
		if (includeEveryone) {
			if (nameselected.equals("Everyone")) {
				tmpmenu.append("\n<OPTION SELECTED>Everyone</OPTION>");
			} else {
				tmpmenu.append("\n<OPTION>Everyone</OPTION>");
			}
		}
		String serverName = this.GetServerName();
		try {
			OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(true, false);
			while (useriter.hasMoreElements()) {
				OTPUser myUser = (OTPUser) useriter.nextElement();
				// A null server name means users from every server are listed; otherwise only
				// users on this server are shown.
				if (((!onlyForExport) || (myUser.ExportEvents())) && ((serverName == null) || (myUser.GetServerName().equals(serverName)))) {
					boolean bAdd = true;
					String username = myUser.GetUserName();
					if ((exceptFor != null) && (exceptFor.contains(username))) {
						bAdd = false;
					}
					if ((peopleOnly) && (bAdd)) {
						bAdd = myUser.GetUserType().equals("Person");
					}
					if (bAdd) {
						if (username.equals(nameselected)) {
							tmpmenu.append("\n<OPTION SELECTED>");
						} else {
							tmpmenu.append("\n<OPTION>");
						}
						// Spaces are replaced before HTML encoding, so the encoded form is the one
						// with underscores. Matching against nameselected uses the raw name.
						if (convertSpaces) {
							username = OTPUtils.ReplaceToken(username, " ", "_");
						}
						username = OTPUtils.EncodeForHTML(username);
						tmpmenu.append(username);
						tmpmenu.append("</OPTION>");
					}
				}
			}
			useriter.close();
		} catch (Exception e) {
			Log("Error getting users for menu " + e.toString(), 2);
		}
		// Each menu method overwrites fNamesMenu with its own result. A failed iteration still
		// returns the options built so far.
		fNamesMenu = tmpmenu.toString();
		return fNamesMenu;
	}
	
	public String GetViewableNamesMenu(String nameselected, Vector exceptFor) {
		StringBuffer tmpmenu = new StringBuffer(128);
		String serverName = this.GetServerName();
		try {
			OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(true, false);
			while (useriter.hasMoreElements()) {
				OTPUser myUser = (OTPUser) useriter.nextElement();
				boolean bAdd = true;
				// With no session user, every name is offered. Otherwise only users whose
				// permission slip lets that user view their schedule are included.
				if (nameselected.length() > 0) {
					OTPPermissionSlip sessionuserSlip = GetServer().GetSharing(myUser.GetName(), new OTPName(nameselected, serverName));
					if (!sessionuserSlip.CanViewSchedule()) {
						bAdd = false;
					}
				}
				if ((bAdd) && ((serverName == null) || (myUser.GetServerName().equals(serverName)))) {
					String username = myUser.GetUserName();
					if ((exceptFor != null) && (exceptFor.contains(username))) {
						bAdd = false;
					}
					if (bAdd) {
						tmpmenu.append("\n<OPTION>");
						username = OTPUtils.EncodeForHTML(username);
						tmpmenu.append(username);
						tmpmenu.append("</OPTION>");
					}
				}
			}
			useriter.close();
		} catch (Exception e) {
			Log("Error getting users for menu " + e.toString(), 2);
		}
		fNamesMenu = tmpmenu.toString();
		return fNamesMenu;
	}
	
	public String GetViewableContactNamesMenu(String nameselected, Vector exceptFor) {
		StringBuffer tmpmenu = new StringBuffer(128);
		String serverName = this.GetServerName();
		try {
			OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(true, false);
			while (useriter.hasMoreElements()) {
				OTPUser myUser = (OTPUser) useriter.nextElement();
				boolean bAdd = true;
				// Same filter as the schedule menu, but it checks contact viewing and keeps only
				// users of type "Person".
				if (nameselected.length() > 0) {
					OTPPermissionSlip sessionuserSlip = GetServer().GetSharing(myUser.GetName(), new OTPName(nameselected, serverName));
					if (!sessionuserSlip.CanViewContacts()) {
						bAdd = false;
					}
				}
				if ((bAdd) && ((serverName == null) || (myUser.GetServerName().equals(serverName)))) {
					String username = myUser.GetUserName();
					if ((exceptFor != null) && (exceptFor.contains(username))) {
						bAdd = false;
					}
					if (bAdd) {
						bAdd = myUser.GetUserType().equals("Person");
					}
					if (bAdd) {
						tmpmenu.append("\n<OPTION>");
						username = OTPUtils.EncodeForHTML(username);
						tmpmenu.append(username);
						tmpmenu.append("</OPTION>");
					}
				}
			}
			useriter.close();
		} catch (Exception e) {
			Log("Error getting users for menu " + e.toString(), 2);
		}
		fNamesMenu = tmpmenu.toString();
		return fNamesMenu;
	}

}
