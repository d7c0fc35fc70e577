package com.dalbetec.otserver.db;

import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.winclient.EventConflict;
import com.dalbetec.otserver.client.winclient.FindOpenTimeRequest;
import com.dalbetec.otserver.client.winclient.FindOpenTimeResult;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.iterators.OTPAlarmIterator;
import com.dalbetec.otserver.db.iterators.OTPCategoryIterator;
import com.dalbetec.otserver.db.iterators.OTPContactIterator;
import com.dalbetec.otserver.db.iterators.OTPCustomFieldIterator;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.iterators.OTPGroupIterator;
import com.dalbetec.otserver.db.iterators.OTPKeywordIterator;
import com.dalbetec.otserver.db.iterators.OTPLabelIterator;
import com.dalbetec.otserver.db.iterators.OTPPermissionSlipIterator;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.iterators.OTPUserMessageIterator;
import com.dalbetec.otserver.db.objects.DBObject;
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
import com.dalbetec.otserver.db.support.BBSyncUser;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.EventSearchParams;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.PalmSyncUser;
import com.dalbetec.otserver.db.support.WebEventSearchParams;
import com.syncbuilder.storage.RecordID;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Provides a way to read and modify data in the server database.
 * <P>
 * This implementation holds no data: getters return default values and
 * setters do nothing.
 **/

public class OTPDBAccess {

	/**
	 * Reads the Database busy status
	 * @return true if the database is busy
	 */
	public boolean IsBusy() {
		// Always false, so any caller that waits on the busy flag proceeds at once. SetBusy and
		// ClearBusy store nothing, so they cannot change this result.
		return false;
	}

	/**
	 * Sets the database busy status
	 */
	public void SetBusy(int why) {
	}

	/**
	 * Clears the database busy status
	 */
	public void ClearBusy() {
	}

	/**
	 * Reads why the Database is busy
	 * @return The reason the database is busy
	 */
	public int WhyBusy() {
		// Always 0, whatever was last passed to SetBusy. A caller cannot tell why the database is
		// busy; it only learns that IsBusy is false.
		return 0;
	}

	/**
	 * Checks to see if the Database is a HSQL Database
	 * @return true if this is a HSQL database, false if it is not
	 */
	public boolean IsHSQL() {
		// Always true, so callers that branch on the database kind always take the HSQL path. This
		// includes the choice of backup source passed to BackupDB.
		return true;
	}

	/**
	 * Locks the Alarm list.
	 *
	 * @param bWrite  True if a write lock should be done.
	 */
	public void LockAlarms(boolean bWrite) {
	}

	/**
	 * Unlocks the Alarm list.
	 */
	public void UnlockAlarms() {
	}

	/**
	 * Locks the Event list.
	 *
	 * @param bWrite  True if a write lock should be done.
	 */
	public void LockEvents(boolean bWrite) {
	}

	/**
	 * Unlocks the Event list.
	 */
	public void UnlockEvents() {
	}

	/**
	 * Locks the Contact list.
	 *
	 * @param bWrite  True if a write lock should be done.
	 */
	public void LockContacts(boolean bWrite) {
	}

	/**
	 * Unlocks the Contact list.
	 */
	public void UnlockContacts() {
	}

	/**
	 * Locks the User list.
	 *
	 * @param bWrite  True if a write lock should be done.
	 */
	public void LockUsers(boolean bWrite) {
	}

	/**
	 * Unlocks the User list.
	 */
	public void UnlockUsers() {
	}

	/**
	 * Sets the database version
	 */
	public void SetVersion(int nDBVersion) {
	}

	/**
	 * gets the database version
	 * @return The database version
	 */
	public int GetVersion() {
		// Always 0, because SetVersion keeps nothing. Upgrade logic that compares this value
		// against a current version sees the lowest possible version every time.
		return 0;
	}

	/**
	 * Adds the server version information to the database.
	 */
	public void AddServerVersion() {
	}

	/**
	 * Prepares an empty DB file.
	 *
	 * @param fromFile  the file containing the empty database
	 */
	public void RebuildDB(File fromFile) {
	}

	/**
	 * Tells the db to delete all its tables, etc.
	 */
	public void DropDB() {
	}

	/**
	 * Causes this database to be backed up now.
	 *
	 * @param backupPath  where to backup to
	 * @param nFromWhere HSQL_NATIVE, HSQL_SCRIPT, or SQL_SCRIPT
	 */
	public void BackupDB(String backupPath, int nFromWhere) {
	}

	/**
	 * Causes the database to do a checkpoint.
	 */
	public void CheckpointDB() {
	}

	/**
	 * Add accessor.  Force a lock on the remote database.
	 * @return true on success, false on error.
	 */
	public boolean AddAccess() {
		// Returns false, which the contract reports as an error. A caller that needs the remote
		// lock must treat every call as a failure to acquire it.
		return false;
	}


	/**
	 * Remove accessor.  Release locks on remote database for this server.
	 * @return true on success, false on error.
	 */
	public boolean RemoveAccess() {
		// Returns false, which the contract reports as an error. Release is never confirmed, even
		// if AddAccess was called first.
		return false;
	}

	/**
	 * Closes down the database.
	 */
	public void CloseDB() {
	}

	/**
	 * Gets the annual code
	 * @return the current annual code
	 */
	public String GetAnnualCode() {
		// Returns an empty string rather than null. Callers may call string methods on the result
		// without a null check.
		return "";
	}

	/**
	 * Gets the Password
	 * @return the current password
	 */
	public String GetPassword() {
		// Returns an empty string, never the value given to SetPassword. SetPassword stores
		// nothing.
		return "";
	}

	/**
	 * Gets whether or not a login is required
	 * @return true if a login is required, false if it is not
	 */
	public boolean GetLoginRequired() {
		// Always false, so code that checks this flag never asks for a login.
		return false;
	}

	/**
	 *  Gets the timezone zoneinfo name this server thinks it is.
	 *  @return The standard zone name for the server's timezone.
	 */
	public String GetServerTimezone() {
		// Returns an empty string rather than a zone name. Code that passes it to a zone lookup
		// gets whatever that lookup does with an empty id.
		return "";
	}

	/**
	 * Gets the viewer
	 * @return the current viewer name
	 */
	public String GetViewerName() {
		// Returns an empty string, regardless of SetViewerName.
		return "";
	}

	/**
	 * Gets the viewer Password
	 * @return the current viewer password
	 */
	public String GetViewerPassword() {
		return "";
	}

	/**
	 * Gets whether or not a viewer login is required
	 * @return true if a viewer login is required, false if it is not
	 */
	public boolean GetViewerLoginRequired() {
		// Always false, so the viewer login gate is never enforced by this value.
		return false;
	}

	/**
	 * Gets the CGI Interpreter
	 * @return the cgi interpreter line
	 */
	public String GetCGIInterpreter() {
		return "";
	}

	/**
	 * Gets the current SMTP host
	 * @return the current SMTP host for sending email
	 */
	public String GetSMTPHost() {
		// Returns an empty string. A mail sender that uses this host has no host to connect to.
		return "";
	}

	/**
	 * Gets the SMTP email signature
	 * @return the SMTP email signature for sending email
	 */
	public String GetSMTPEmail() {
		return "";
	}

	/**
	 * Gets the SMTP port
	 * @return the SMTP port
	 */
	public String GetSMTPPort() {
		// The port comes back as a string, so callers must parse it. Here the string is empty, and
		// parsing it as a number throws NumberFormatException.
		return "";
	}

	/**
	 * Gets whether or not SMTP requires Authentication
	 * @return true if Authentication is required, false if not
	 */
	public boolean GetAuthReq() {
		// Always false. The SMTP username and password getters are therefore never needed for
		// authentication.
		return false;
	}

	/**
	 * Gets the SMTP username
	 * @return the SMTP username for Authentication
	 */
	public String GetSMTPUsername() {
		return "";
	}

	/**
	 * Gets the SMTP password
	 * @return the SMTP password for Authentication
	 */
	public String GetSMTPPassword() {
		return "";
	}

	/**
	 * Gets whether or not SSl is required
	 * @return true if SSL is required, false if not
	 */
	public boolean GetSSLReq() {
		// Always false, regardless of SetSSLReq.
		return false;
	}

	/**
	 * Gets the Update Notification Flag
	 * @return true if the Update Notification is enabled, false if not
	 */
	public boolean GetSendEmailUpdates() {
		// Always false, so update notifications are treated as disabled.
		return false;
	}

	/**
	 * Gets the Alert Notification Flag
	 * @return true if the Alert Notification is enabled, false if not
	 */
	public boolean GetSendEmailAlerts() {
		// Always false, so alert notifications are treated as disabled.
		return false;
	}

	/**
	 * Gets the Email Address that updates/alerts will be sent to
	 * @return the email address changes will be sent to
	 */
	public String GetSendToEmail() {
		return "";
	}

	/**
	 * Gets the Email Send Name
	 * @return the name the change notifications will listed as sent from
	 */
	public String GetSendFromName() {
		return "";
	}

	/**
	 * Gets the maximum number to return from a find
	 * @return the current maximum number to return from a find
	 */
	public int GetMaxFind() {
		// Fixed at 250. SetMaxFind does not change it, so every find is capped at 250 results.
		return 250;
	}

	/**
	 * Gets the maximum number to return from a contact find
	 * @return the current maximum number to return from a contact find
	 */
	public int GetMaxContactFind() {
		// Fixed at 250, the same cap as GetMaxFind. The two values are kept separately, so
		// changing one does not change the other.
		return 250;
	}

	/**
	 * Gets the time for the start of the backup
	 * @return the time for the backup to start
	 */
	public int GetBackupStart() {
		// Always 0. SetBackupStart stores nothing.
		return 0;
	}

	/**
	 * Gets the time interval to do the backups
	 * @return the time interval for the backups
	 */
	public int GetBackupInterval() {
		// Fixed at 24. SetBackupInterval does not change it.
		return 24;
	}

	/**
	 * Gets the backup directory
	 * @return the backup directory for the database to be backed up to
	 */
	public String GetBackupDirectory() {
		// Returns an empty string. A backup path built from this value has no directory part.
		return "";
	}

	/**
	 * Gets the results of a backup
	 * @return the message that last backup created
	 */
	public String GetLastBackupMessage() {
		// Returns an empty string, never the text passed to SetLastBackupMsg.
		return "";
	}

	/**
	 * Returns the WebExportBack option.
	 */
	public int GetWebExportBack() {
		// Fixed at 12. It is paired with GetWebExportForward, which also returns 12, so the export
		// window is the same size on both sides.
		return 12;
	}

	/**
	 * Returns the WebExportForward option.
	 */
	public int GetWebExportForward() {
		// Fixed at 12, the same as GetWebExportBack.
		return 12;
	}

	/**
	 * Returns the WebExportInterval option.
	 */
	public int GetWebExportInterval() {
		// Always 0, regardless of SetWebExportInterval.
		return 0;
	}

	/**
	 * Returns the WebExportDirectory option.
	 */
	public String GetWebExportDirectory() {
		return "";
	}

	/**
	 * Returns the WebButtonBarDirectory option.
	 */
	public String GetWebButtonBarDirectory() {
		return "";
	}

	/**
	 * Returns the number of days back sync's synchronize
	 * @return the number of days back sync's synchronize
	 */
	public int GetPalmSyncBack() {
		// Fixed at 7 days back. Together with GetPalmSyncForward this gives a sync window of 7
		// days before and 30 days after, 37 days in all.
		return 7;
	}

	/**
	 * Returns the number of days forward sync's synchronize
	 * @return the number of days forward sync's synchronize
	 */
	public int GetPalmSyncForward() {
		// Fixed at 30 days forward. SetPalmSyncForward does not change it.
		return 30;
	}

	/**
	 * Returns true if informational messages appear in the log file
	 * @return true if informational messages appear in the log file
	 */
	public boolean GetLogInfo() {
		// Always true, so informational messages are always logged.
		return true;
	}

	/**
	 * Returns true if warning messages appear in the log file
	 * @return true if warning messages appear in the log file
	 */
	public boolean GetLogWarning() {
		// Always true, so warning messages are always logged.
		return true;
	}

	/**
	 * Returns the minimum level that entries will be sent in emails
	 * @return the minimum level that entries will be sent in emails
	 */
	public int GetLogEmailInfo() {
		// Fixed minimum email level of 2. Entries below level 2 are not emailed. SetLogEmailInfo
		// does not change this.
		return 2;
	}

	/**
	 * Returns true if warning messages appear in emails
	 * @return true if warning messages appear in emails
	 */
	public boolean GetLogEmailWarning() {
		// Always true, regardless of SetLogEmailWarning.
		return true;
	}

	/**
	 *  Returns the name of the person to send appointments to for web requests.
	 */
	public String GetOnlineApptSchedOwner() {
		return "";
	}

	/**
	 * Returns the company name to display on the web appointment pages.
	 */
	public String GetOnlineApptSchedCompany() {
		return "";
	}

	/**
	 * Returns the company phone to display on the web appointment pages.
	 */
	public String GetOnlineApptSchedCompanyPhone() {
		return "";
	}

	/**
	 * Returns true if the label should be displayed on the web appointment page.
	 */
	public boolean GetOnlineApptSchedShowLabel() {
		return false;
	}

	/**
	 * Returns true if the keyword should be displayed on the web appointment page.
	 */
	public boolean GetOnlineApptSchedShowKeyword() {
		return false;
	}

	/**
	 * Returns the URL to use for a link back into the site.
	 */
	public String GetOnlineApptSchedURL() {
		return "";
	}

	/**
	 * Returns the URL to use for a link back to the company's website.
	 */
	public String GetOnlineApptSchedWebsiteURL() {
		return "";
	}

	/**
	 * Returns the earliest hour web users can schedule an appointment.
	 */
	public int GetOnlineApptSchedDefStartHour() {
		// Returns 0 for the start hour. GetOnlineApptSchedDefStopHour also returns 0, so the start
		// and stop hours are equal.
		return 0;
	}

	/**
	 * Returns the latest hour web users can schedule an appointment.
	 */
	public int GetOnlineApptSchedDefStopHour() {
		// Returns 0, the same as the start hour. Any range check of start before stop sees an
		// empty range.
		return 0;
	}

	/**
	 * Returns true if online appointment scheduling is disabled.
	 */
	public boolean GetOnlineApptSchedDisabled() {
		// Always false, so online scheduling is reported as enabled.
		return false;
	}

	/**
	 * Returns the name of the label to add to appointments scheduled online.
	 */
	public String GetOnlineApptSchedLabelName() {
		return "";
	}

	/**
	 * Returns the name of the keyword to add to appointments scheduled online.
	 */
	public String GetOnlineApptSchedKeywordName() {
		return "";
	}

	/**
	 * Returns the number of (time units) from now before web events can be scheduled.
	 */
	public int GetOnlineApptSchedCutoffTime() {
		// Returns 0 units. With units also 0 (minutes), the cutoff is 0 minutes from now.
		return 0;
	}

	/**
	 * Returns the cutoff time units.
	 * 0 = minutes
	 * 1 = hours
	 * 2 = days.
	 */
	public int GetOnlineApptSchedCutoffTimeUnits() {
		// Returns 0, which by the documented coding means minutes. Valid codes are 0 for minutes,
		// 1 for hours and 2 for days.
		return 0;
	}

	/**
	 * Returns the filename for the image to use on the main web page.
	 */
	public String GetOnlineApptSchedLogoFilename() {
		return "";
	}

	/**
	 * Returns the filename for the image to use on the login web page.
	 */
	public String GetOnlineApptSchedLoginLogoFilename() {
		return "";
	}

	/**
	 * Returns the start page.
	 */
	public int GetOnlineApptSchedStartPage() {
		// Always 0, regardless of SetOnlineApptSchedStartPage.
		return 0;
	}

	/**
	 * Returns the color to use behind the logo at the top web frame.
	 */
	public String GetOnlineApptSchedTopBarColor() {
		return "";
	}

	/**
	 * Returns the background color to use on web frames.
	 */
	public String GetOnlineApptSchedBackgroundColor() {
		return "";
	}

	/**
	 * Returns the color to use for frame borders and buttons on web frames.
	 */
	public String GetOnlineApptSchedFrameColor() {
		return "";
	}

	/**
	 * Returns the font family for normal text on web pages.
	 */
	public String GetOnlineApptSchedTextFamily() {
		return "";
	}

	/**
	 * Returns the color for normal text on web pages.
	 */
	public String GetOnlineApptSchedTextColor() {
		return "";
	}

	/**
	 * Returns the font family for input fields on web pages.
	 */
	public String GetOnlineApptSchedInputTextFamily() {
		return "";
	}

	/**
	 * Returns the color for input fields on web pages.
	 */
	public String GetOnlineApptSchedInputTextColor() {
		return "";
	}

	/**
	 * Returns the font family for button text on web pages.
	 */
	public String GetOnlineApptSchedButtonTextFamily() {
		return "";
	}

	/**
	 * Returns the color for button text on web pages.
	 */
	public String GetOnlineApptSchedButtonTextColor() {
		return "";
	}

	/**
	 * Returns the font family for the calendar text.
	 */
	public String GetOnlineApptSchedEventTextFamily() {
		return "";
	}

	/**
	 * Returns the color for the calendar text.
	 */
	public String GetOnlineApptSchedEventTextColor() {
		return "";
	}

	/**
	 * Returns the font family for bold text.
	 */
	public String GetOnlineApptSchedBoldTextFamily() {
		return "";
	}

	/**
	 * Returns the color for bold text.
	 */
	public String GetOnlineApptSchedBoldTextColor() {
		return "";
	}

	/**
	 * Returns the family for links on normal text.
	 */
	public String GetOnlineApptSchedLinkTextFamily() {
		return "";
	}

	/**
	 * Returns the color for links on normal text.
	 */
	public String GetOnlineApptSchedLinkTextColor() {
		return "";
	}

	/**
	 * Returns the font family for links in the topbar.
	 */
	public String GetOnlineApptSchedTopbarLinkTextFamily() {
		return "";
	}

	/**
	 * Returns the color for links in the topbar.
	 */
	public String GetOnlineApptSchedTopbarLinkTextColor() {
		return "";
	}

	/**
	 * Returns the font family for links on events.
	 */
	public String GetOnlineApptSchedEventLinkTextFamily() {
		return "";
	}


	/**
	 * Returns the color for links on events.
	 */
	public String GetOnlineApptSchedEventLinkTextColor() {
		return "";
	}

	/**
	 *   Returns the filename for the event email text.
	 */
	public String GetOnlineApptSchedEventEmailTextFilename() {
		return "";
	}

	/**
	 *   Returns the filename for the event changed email text.
	 */
	public String GetOnlineApptSchedEventChangedEmailTextFilename() {
		return "";
	}

	/**
	 *   Returns the filename for the event reminder email text.
	 */
	public String GetOnlineApptSchedReminderEmailTextFilename() {
		return "";
	}

	/**
	 * Returns true if reminder emails should be sent to the online scheduling user.
	 */
	public boolean GetOnlineApptSchedAutoReminder() {
		// Always false, so no reminder emails are requested.
		return false;
	}

	/**
	 * Returns the number of units before an event to send the reminder.
	 */
	public int GetOnlineApptSchedAutoReminderTime() {
		// Returns 0. With units 0 (minutes), the reminder lead time is 0 minutes.
		return 0;
	}

	/**
	 * Returns the reminder time units.
	 * 0 = minutes
	 * 1 = hours
	 * 2 = days.
	 */
	public int GetOnlineApptSchedAutoReminderTimeUnits() {
		// Returns 0, which means minutes, using the same 0, 1, 2 coding as the cutoff units.
		return 0;
	}

	/**
	 * Returns the number of OS users.
	 */
	public int GetOSUserCount() {
		// Always 0 users.
		return 0;
	}

	/**
	 * sets the annual code
	 */
	public void SetAnnualCode(String code) {
	}

	/**
	 * sets the Password
	 */
	public void SetPassword(String pw) {
	}

	/**
	 * sets whether or not a login is required
	 */
	public void SetLoginRequired(boolean bLoginReq) {
	}

	/**
	 * sets the viewer name
	 */
	public void SetViewerName(String name) {
	}

	/**
	 * sets the Viewer Password
	 */
	public void SetViewerPassword(String pw) {
	}

	/**
	 * sets whether or not a login is required to access the viewer
	 */
	public void SetViewerLoginRequired(boolean bLoginReq) {
	}

	/**
	 * sets the CGI Interpreter
	 */
	public void SetCGIInterpreter(String name) {
	}

	/**
	 * sets the current SMTP host
	 */
	public void SetSMTPHost(String name) {
	}

	/**
	 * sets the SMTP email signature
	 */
	public void SetSMTPEmail(String email) {
	}

	/**
	 * sets the SMTP port
	 */
	public void SetSMTPPort(String port) {
	}

	/**
	 * sets whether or not SMTP requires Authentication
	 */
	public void SetAuthReq(boolean bAuthReq) {
	}

	/**
	 * sets the SMTP username
	 */
	public void SetSMTPUsername(String name) {
	}

	/**
	 * sets the SMTP password
	 */
	public void SetSMTPPassword(String name) {
	}

	/**
	 * sets whether or not SSl is required
	 */
	public void SetSSLReq(boolean bSSLReq) {
	}

	/**
	 * sets the Update Notification
	 */
	public void SetSendEmailUpdates(boolean bSendUpdates) {
	}

	/**
	 * sets the Alert Notification
	 */
	public void SetSendEmailAlerts(boolean bSendAlerts) {
	}

	/**
	 * sets the Email Address that updates/alerts will be sent to.
	 */
	public void SetSendToEmail(String email) {
	}

	/**
	 * sets the Email Send Name
	 */
	public void SetSendFromName(String name) {
	}

	/**
	 * sets the server version
	 */
	public void SetServerVersion(String version) {
	}

	/**
	 * sets the maximum number to return from a find
	 */
	public void SetMaxFind(int nMax) {
	}

	/**
	 * sets the maximum number to return from a contact find
	 */
	public void SetMaxContactFind(int nMax) {
	}

	/**
	 * sets the time for the start of the backup
	 */
	public void SetBackupStart(int nNum) {
	}

	/**
	 * sets the time interval to do the backups
	 */
	public void SetBackupInterval(int nNum) {
	}

	/**
	 * sets the backup directory
	 */
	public void SetBackupDirectory(String dir) {
	}
	/**
	 * sets the results of the last backup
	 **/

	public void SetLastBackupMsg(String msg) {
	}

	/**
	 * Sets the WebExportBack option.
	 */
	public void SetWebExportBack(int nNum) {
	}

	/**
	 * Sets the WebExportForward option.
	 */
	public void SetWebExportForward(int nNum) {
	}

	/**
	 * Sets the WebExportInterval option.
	 */
	public void SetWebExportInterval(int nNum) {
	}

	/**
	 * Sets the WebExportDirectory option.
	 */
	public void SetWebExportDirectory(String dir) {
	}

	/**
	 * Sets the WebButtonBarDirectory option.
	 */
	public void SetWebButtonBarDirectory(String dir) {
	}

	/**
	 * Sets the number of days back that sync's synchronize
	 */
	public void SetPalmSyncBack(int nNum) {
	}

	/**
	 * Sets the number of days forward that sync's synchronize
	 */
	public void SetPalmSyncForward(int nNum) {
	}

	/**
	 * Sets true if informational messages appear in the log file
	 */
	public void SetLogInfo(boolean bLog) {
	}

	/**
	 * Sets true if warning messages appear in the log file
	 */
	public void SetLogWarning(boolean bLog) {
	}

	/**
	 * Sets the minimum level that entries will be sent in emails
	 */
	public void SetLogEmailInfo(int nLog) {
	}

	/**
	 * Sets true if warning messages appear in emails
	 */
	public void SetLogEmailWarning(boolean bLog) {
	}

	/**
	 *  Sets the name of the person to send appointments to for web requests.
	 */
	public void SetOnlineApptSchedOwner(String owner) {
	}

	/**
	 * Sets the company name to display on the web appointment pages.
	 */
	public void SetOnlineApptSchedCompany(String company) {
	}

	/**
	 * Sets the company phone to display on the web appointment pages.
	 */
	public void SetOnlineApptSchedCompanyPhone(String company) {
	}

	/**
	 * Sets true if the label should be displayed on the web appointment page.
	 */
	public void SetOnlineApptSchedShowLabel(boolean bShowLabel) {
	}

	/**
	 * Sets true if the keyword should be displayed on the web appointment page.
	 */
	public void SetOnlineApptSchedShowKeyword(boolean bShowKeyword) {
	}

	/**
	 * Sets the URL to use for a link back into the site.
	 */
	public void SetOnlineApptSchedURL(String url) {
	}

	/**
	 * Sets the URL to use for a link back to the company's website.
	 */
	public void SetOnlineApptSchedWebsiteURL(String url) {
	}

	/**
	 * Sets the earliest hour web users can schedule an appointment.
	 */
	public void SetOnlineApptSchedDefStartHour(int hour) {
	}

	/**
	 * Sets the latest hour web users can schedule an appointment.
	 */
	public void SetOnlineApptSchedDefStopHour(int hour) {
	}

	/**
	 * Sets whether online appointment scheduling is disabled.
	 */
	public void SetOnlineApptSchedDisabled(boolean bDisable) {
	}

	/**
	 * Sets the name of the label to add to appointments scheduled online.
	 */
	public void SetOnlineApptSchedLabelName(String name) {
	}

	/**
	 * Sets the name of the keyword to add to appointments scheduled online.
	 */
	public void SetOnlineApptSchedKeywordName(String name) {
	}

	/**
	 * Sets the number of (time units) from now before web events can be scheduled.
	 */
	public void SetOnlineApptSchedCutoffTime(int hour) {
	}

	/**
	 * Sets the cutoff time units.
	 * 0 = minutes
	 * 1 = hours
	 * 2 = days.
	 */
	public void SetOnlineApptSchedCutoffTimeUnits(int hour) {
	}

	/**
	 * Sets the filename for the image to use on the main web page.
	 */
	public void SetOnlineApptSchedLogoFilename(String name) {
	}

	/**
	 * Sets the filename for the image to use on the login web page.
	 */
	public void SetOnlineApptSchedLoginLogoFilename(String name) {
	}

	/**
	 * Sets the start page.
	 */
	public void SetOnlineApptSchedStartPage(int page) {
	}

	/**
	 * Sets the color to use behind the logo at the top web frame.
	 */
	public void SetOnlineApptSchedTopBarColor(String color) {
	}

	/**
	 * Sets the background color to use on web frames.
	 */
	public void SetOnlineApptSchedBackgroundColor(String color) {
	}

	/**
	 * Sets the color to use for frame borders and buttons on web frames.
	 */
	public void SetOnlineApptSchedFrameColor(String color) {
	}

	/**
	 * Sets the font family for normal text on web pages.
	 */
	public void SetOnlineApptSchedTextFamily(String family) {
	}

	/**
	 * Sets the color for normal text on web pages.
	 */
	public void SetOnlineApptSchedTextColor(String color) {
	}

	/**
	 * Sets the font family for bold text on web pages.
	 */
	public void SetOnlineApptSchedBoldTextFamily(String family) {
	}

	/**
	 * Sets the color for bold text on web pages.
	 */
	public void SetOnlineApptSchedBoldTextColor(String color) {
	}

	/**
	 * Sets the font family for input fields on web pages.
	 */
	public void SetOnlineApptSchedInputTextFamily(String family) {
	}

	/**
	 * Sets the color for input fields on web pages.
	 */
	public void SetOnlineApptSchedInputTextColor(String color) {
	}

	/**
	 * Sets the font family for button text on web pages.
	 */
	public void SetOnlineApptSchedButtonTextFamily(String family) {
	}

	/**
	 * Sets the color for button text on web pages.
	 */
	public void SetOnlineApptSchedButtonTextColor(String color) {
	}

	/**
	 * Sets the font family for the calendar text.
	 */
	public void SetOnlineApptSchedEventTextFamily(String family) {
	}

	/**
	 * Sets the color for the calendar text.
	 */
	public void SetOnlineApptSchedEventTextColor(String color) {
	}

	/**
	 * Sets the family for links on normal text.
	 */
	public void SetOnlineApptSchedLinkTextFamily(String family) {
	}

	/**
	 * Sets the color for links on normal text.
	 */
	public void SetOnlineApptSchedLinkTextColor(String color) {
	}

	/**
	 * Sets the font family for links in the topbar.
	 */
	public void SetOnlineApptSchedTopbarLinkTextFamily(String family) {
	}

	/**
	 * Sets the color for links in the topbar.
	 */
	public void SetOnlineApptSchedTopbarLinkTextColor(String color) {
	}

	/**
	 * Sets the font family for links on events.
	 */
	public void SetOnlineApptSchedEventLinkTextFamily(String family) {
	}


	/**
	 * Sets the color for links on events.
	 */
	public void SetOnlineApptSchedEventLinkTextColor(String color) {
	}

	/**
	 *   Sets the filename for the event email text.
	 */
	public void SetOnlineApptSchedEventEmailTextFilename(String name) {
	}

	/**
	 *   Sets the filename for the event changed email text.
	 */
	public void SetOnlineApptSchedEventChangedEmailTextFilename(String name) {
	}

	/**
	 *   Sets the filename for the event reminder email text.
	 */
	public void SetOnlineApptSchedReminderEmailTextFilename(String name) {
	}

	/**
	 * Sets true if reminder emails should be sent to the online scheduling user.
	 */
	public void SetOnlineApptSchedAutoReminder(boolean bAutoReminder) {
	}

	/**
	 * Sets the number of units before an event to send the reminder.
	 */
	public void SetOnlineApptSchedAutoReminderTime(int minutes) {
	}

	/**
	 * Sets the reminder time units.
	 * 0 = minutes
	 * 1 = hours
	 * 2 = days.
	 */
	public void SetOnlineApptSchedAutoReminderTimeUnits(int unit) {
	}

	/**
	 * Handles a client request for the event summary.
	 */
	public void DoGetEventSummary(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request for the contact summary.
	 */
	public void DoGetContactSummary(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request for the permission summary.
	 */
	public void DoGetPermissionSummary(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request for the notification summary.
	 */
	public void DoGetNotificationSummary(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request for the custom field summary.
	 */
	public void DoGetCustomFieldSummary(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request for the category summary.
	 */
	public void DoGetCategorySummary(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request for the label summary.
	 */
	public void DoGetLabelSummary(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request for the keyword summary.
	 */
	public void DoGetKeywordSummary(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request for the names summary.
	 */
	public void DoGetNamesSummary(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request for the alarm summary.
	 */
	public void DoGetAlarmSummary(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request to create an element.
	 */
	public void DoCreateElement(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request to check for conflicts.
	 */
	public void DoCheckForConflicts(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request to transfer contacts.
	 */
	public void DoTransferContacts(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles the request without writing a reply to the message.
	 */
	public void GetServerNameList(WinClientMessage message) throws IOException {
	}

	public void GetInOutBoardList(WinClientMessage message) throws IOException {
	}

	public void GetPermissionInfo(WinClientMessage message) throws IOException {
	}

	public void GetNotificationMsg(WinClientMessage message) throws IOException {
	}

	public void GetScheduleEvent(WinClientMessage message) throws IOException {
	}

	public void GetContact(WinClientMessage message) throws IOException {
	}

	public void GetScheduleName(WinClientMessage message) throws IOException {
	}

	public void GetCustomFieldInfo(WinClientMessage message) throws IOException {
	}

	public void GetCategoryInfo(WinClientMessage message) throws IOException {
	}

	public void GetLabelInfo(WinClientMessage message) throws IOException {
	}

	public void GetKeywordInfo(WinClientMessage message) throws IOException {
	}

	/**
	 * Like the other message handlers here, this does nothing with the message.
	 */
	public void GetAlarm(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request to set a password.
	 */
	public void SetPassword(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles the request without changing any state.
	 */
	public void SetNotificationMsg(WinClientMessage message) throws IOException {
	}

	public void SetMailAddress(WinClientMessage message) throws IOException {
	}

	public void GetMailAddress(WinClientMessage message) throws IOException {
	}

	public void SetNameStatus(WinClientMessage message) throws IOException {
	}

	public void SetScheduleEvent(WinClientMessage message) throws IOException {
	}

	public void SetContact(WinClientMessage message) throws IOException {
	}

	public void SetAlarm(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request to find open time.
	 */
	public void DoFindOpenTime(WinClientMessage message) throws IOException {
	}

	/**
	 * Finds the next available time for the given names.
	 */
	public FindOpenTimeResult NextAvailableTime(FindOpenTimeRequest request, Vector<String> nameList) {
		// Returns null rather than an empty result. Callers must check for null before reading the
		// result.
		return null;
	}

	/**
	 * Handles a client request to find events.
	 */
	public void DoFindEvents(WinClientMessage message) throws IOException {
	}

	/**
	 * Finds the events matching the search parameters.
	 */
	public FindResult FindEvents(OTPName searchName, EventSearchParams searchParams,
	                             ContactSearchParams contactSearchParams) {
		// Returns null, not an empty FindResult. Callers must check for null before using the
		// result.
		return null;
	}

	/**
	 * Finds the contacts matching the search parameters.
	 */
	public FindResult FindContacts(OTPName searchName, ContactSearchParams contactSearchParams, boolean bLimit) {
		// Returns null whatever the value of bLimit, so the GetMaxContactFind cap is never reached
		// here.
		return null;
	}

	/**
	 * Finds the events available for online scheduling.
	 */
	public FindResult FindWebAvailableEvents(WebEventSearchParams searchParams) {
		// Returns null, so callers must check for it before reading results.
		return null;
	}

	/**
	 * Handles a client request to delete an element.
	 */
	public void DoDelete(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles a client request to create a name on the server.
	 */
	public void DoCreateNameOnServer(WinClientMessage message) throws IOException {
	}

	/**
	 * Handles an OEM update request.
	 */
	public void DoOEMUpdate(WinClientMessage message) throws IOException {
	}

	/**
	 * Checks an event for conflicts, adding any found to the given list.
	 */
	public boolean CheckForConflicts(OTPEvent forEvent, boolean checkPermissions, boolean bScheduleAnyway,
	                                 Vector<EventConflict> conflicts) {
		// Always false, and the conflicts vector is left unchanged. Callers that read conflicts
		// from that vector find only what they put in.
		return false;
	}

	/**
	 * Gets the alarm due within the range for the given user.
	 */
	public OTPAlarm GetAlarmDue(DateRange dtRange, String username) {
		// Returns null, meaning no alarm is found for the given range and user.
		return null;
	}

	/**
	 * Gets the next notification for the given user.
	 */
	public OTPUserMessage GetNextNotification(String username) {
		// Returns null, so a loop that reads notifications until null stops right away.
		return null;
	}

	/**
	 * Deletes nothing.
	 */
	public void DeleteEvent(OTPEvent event) {
	}

	public void DeleteContact(OTPContact contact) {
	}

	/**
	 * Transfers a contact to a new owner.
	 */
	public boolean TransferContact(OTPUser user, OTPUser newOwner, OTPContact contact, String clientID, String clientIP) {
		// Always false, so every contact transfer is reported as not done.
		return false;
	}

	public void DeleteUserName(String userName, String serverName) {
	}

	public int ChangeUserName(String currname, String name, String servername, String userType, String userGroup,
	                          String userMail, String userNotes, boolean exportEvents, boolean bBCCMe, String password,
	                          boolean bDisplayInfo) {
		// Returns 0 for every input.
		return 0;
	}

	public int SetNameData(String name, String serverName, String userType, String userGroup, String userMail,
	                       String userNotes, boolean bBCCMe, String password, boolean bDisplayInfo) {
		// Returns 0 for every input.
		return 0;
	}

	public boolean ChangeUserPrefs(OTPUser changedUser) {
		// Returns true although no preference is stored. Callers cannot rely on the result to
		// confirm a change.
		return true;
	}

	public boolean SetGroupData(String name, String serverName, String userNotes) {
		// Returns true, yet nothing is stored.
		return true;
	}

	public int ChangeGroupName(String currname, String name, String servername, String userNotes) {
		// Returns 0 for every input.
		return 0;
	}

	public void DeleteGroupName(String userName, String serverName) {
	}

	public void ApplyNameChange(OTPUser oldName, OTPUser newName) {
	}

	public void ApplyTimeZoneChange(OTPUser name, String newZone) {
	}

	public boolean AddCategory(String name) {
		// Reports success, but a later GetOTPCategory(name) still returns null.
		return true;
	}

	public boolean ChangeCategory(int id, String name) {
		// Returns false, while AddCategory returns true. Adds report success; changes and deletes
		// report failure.
		return false;
	}

	public boolean ChangeDefaultCategory(String name) {
		// Always false.
		return false;
	}

	public boolean DeleteCategory(int id) {
		// Always false, so callers that only clear contact categories after a successful delete
		// never do so.
		return false;
	}

	public void RemoveContactCategory(int id) {
	}

	public void SetPermissionSlip(OTPPermissionSlip sharinginfo) {
	}

	public OTPUser GetOTPUser(OTPUser matching) {
		// Always returns null.
		return null;
	}

	public OTPUser GetOTPUser(OTPName searchName) {
		// Always returns null. The string overloads below delegate to this method, so they also
		// return null.
		return null;
	}

	public OTPUser GetOTPUser(String name, String servername) {
		// Wraps the two strings in an OTPName and delegates. The result therefore follows
		// GetOTPUser(OTPName).
		return GetOTPUser(new OTPName(name, servername));
	}

	public OTPUser GetOTPUserMain(String name, String servername) {
		// Has the same body as GetOTPUser(String, String), so both return the same result for the
		// same arguments.
		return GetOTPUser(new OTPName(name, servername));
	}

	public OTPCategory GetOTPCategory(OTPCategory searchCategory) {
		// Always returns null.
		return null;
	}

	public OTPCategory GetOTPCategory(int uniqueID) {
		return null;
	}

	public OTPCategory GetOTPCategory(String name) {
		return null;
	}

	public OTPCustomField GetOTPCustomField(int fieldNum, short fieldType) {
		// Always returns null for any field number and type.
		return null;
	}

	public boolean SetOTPCustomField(int nFieldNum, short fieldType, String name) {
		// Always false.
		return false;
	}

	public OTPKeyword GetOTPKeyword(OTPKeyword searchKeyword) {
		return null;
	}

	public OTPKeyword GetOTPKeyword(String name) {
		return null;
	}

	public OTPKeyword GetOTPKeyword(int uniqueID) {
		return null;
	}

	public boolean AddKeyword(String name) {
		// Reports success, but GetOTPKeyword(name) still returns null afterwards.
		return true;
	}

	public boolean ChangeKeyword(int id, String name) {
		// Always false, in contrast to AddKeyword.
		return false;
	}

	public boolean DeleteKeyword(int id) {
		// Always false.
		return false;
	}

	public void RemoveEventKeyword(int id) {
	}

	public void ReplaceEventKeyword(Vector oldIDs, OTPKeyword newKeyword) {
	}

	public OTPLabel GetOTPLabel(OTPLabel searchLabel) {
		return null;
	}

	public OTPLabel GetOTPLabel(String name) {
		return null;
	}

	public OTPLabel GetOTPLabel(int uniqueID) {
		return null;
	}

	public boolean AddLabel(String name, String color) {
		// Reports success, but the label is not stored and GetOTPLabel(name) returns null.
		return true;
	}

	public boolean ChangeLabel(int id, String name, String color) {
		// Always false.
		return false;
	}

	public boolean DeleteLabel(int id) {
		// Always false.
		return false;
	}

	public void RemoveEventLabel(int id) {
	}

	public void ReplaceEventLabel(Vector oldIDs, OTPLabel newLabel) {
	}

	public OTPUser GetUserByUniqueID(String id, boolean bFull) {
		// Returns null whether bFull is true or false.
		return null;
	}

	public OTPUser GetUserByEmail(String id) {
		return null;
	}

	public OTPUserMessage GetUserMessageByUniqueID(int id) {
		return null;
	}

	public OTPEvent GetEventByUniqueID(String id) {
		// Returns null for any id.
		return null;
	}

	public OTPEvent GetEventByPalmID(PalmSyncUser user, RecordID id) {
		// Returns null for any sync user and record id.
		return null;
	}

	public OTPEvent GetEventByBBUID(BBSyncUser user, String bbUID) {
		return null;
	}

	public OTPContact GetContactByUniqueID(String id) {
		// Returns null for any id.
		return null;
	}

	public OTPContact GetContactByEmail(String email) {
		return null;
	}

	public OTPAlarm GetAlarmByUniqueID(String id) {
		return null;
	}

	public OTPAlarm GetAlarmForUser(String itemID, String user) {
		// Returns null for any item and user pair.
		return null;
	}

	/**
	 * Writes the events in a date range to a stream.
	 * @param startdate The start date for the events to return
	 * @param enddate The end date for the events to return
	 * @param attendees The people to return information for
	 * @param format the format to write the events in
	 * @param outStream The output stream to place the formatted events on
	 */
	public void GetEvents(Date startdate, Date enddate, String attendees,
	                      String format, DataOutputStream outStream) throws IOException {
	}

	/**
	 * Gets an iterator for the events in a date range.
	 * @param startdate The start date for the events to return
	 * @param enddate The end date for the events to return
	 * @param attendees The people to return information for
	 */
	public OTPEventIterator GetEvents(Date startdate, Date enddate, String attendees, boolean bIncludeDeleted,
	                                  boolean bMobileSync) throws IOException {
		// Returns null, not an empty iterator. Callers must check for null before iterating.
		return null;
	}

	/**
	 * Returns the contacts for the given users.
	 * @param usernames The people to return information for
	 * @param bIDOnly true to return only the contact ids
	 */
	public Vector<Object> GetContacts(String usernames, boolean bIncludeDeleted, boolean bIDOnly)
			throws IOException {
		// Returns a new empty Vector, never null. Unlike the iterator getters, the result can be
		// looped over directly.
		return new Vector<Object>();
	}

	/**
	 * Deletes events in a range.
	 *
	 * @param startdate The start date for the events to delete
	 * @param enddate The end date for the events to delete
	 * @param attendees The people to delete events for
	 * @return the number of events deleted
	 */
	public int DeleteEvents(Date startdate, Date enddate, String attendees) {
		// Reports 0 events deleted.
		return 0;
	}

	/**
	 * Deletes contacts in a range.
	 *
	 * @param startdate The start date for the contacts to delete
	 * @param enddate The end date for the contacts to delete
	 * @param owners The people to delete contacts for
	 * @param category the category of contacts to delete
	 * @return the number of contacts deleted
	 */
	public int DeleteContacts(Date startdate, Date enddate, String owners, String category) {
		// Reports 0 contacts deleted.
		return 0;
	}


	/**
	 * Replaces all contact owners
	 *
	 * @param oldOwners The old owners to replace
	 * @param newOwner  the new owner to replace with
	 */
	public void ReplaceContactOwner(Vector oldOwners, OTPUser newOwner) {
	}

	/**
	 * Finds an OTPPermissionSlip for the given owner and user.
	 */
	public OTPPermissionSlip FindPermissionSlip(OTPName owner, OTPName user) {
		// The local variable is never assigned anything else, so the method returns null.
		OTPPermissionSlip result = null;
		return result;
	}

	/**
	 * Gets an OTPPermissionSlip for the given owner and user.
	 */
	public OTPPermissionSlip GetPermissionSlip(OTPName owner, OTPName user) {
		// Returns null for every owner and user pair, just like FindPermissionSlip.
		OTPPermissionSlip result = null;
		return result;
	}

	/**
	 * Gets an iterator for the set of names.
	 * This is the same as GetOTPUserIterator, but this gets all users.
	 * <P>
	 * Some names will be users while others will be groups.
	 */
	public OTPUserIterator GetOTPAllUserIterator(boolean orderNames, boolean bIncludeDeleted)
			throws Exception {
		// Returns null whatever the ordering and deleted-item flags, so callers must check for
		// null before iterating.
		return null;
	}

	/**
	 * Gets an iterator for the set of names in the old format.
	 */
	public OTPUserIterator GetOldOTPAllUserIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of names.
	 * This does not get groups.
	 */
	public OTPUserIterator GetOTPUserIterator(boolean orderNames, boolean bIncludeDeleted)
			throws Exception {
		// Returns null, just like GetOTPAllUserIterator.
		return null;
	}


	/**
	 * Gets an iterator for the set of groups.
	 */
	public OTPGroupIterator GetOTPGroupIterator(boolean orderNames, boolean bIncludeDeleted)
			throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of events in a date range.
	 *
	 * @param withinRange the range to return events for
	 * @param attendees a list of names to return events for
	 */
	public OTPEventIterator GetOTPEventIterator(DateRange withinRange, Vector attendees, boolean bIncludeDeleted, boolean bMobileSync)
			throws Exception {
		// Returns null for any range and attendee list.
		return null;
	}


	/**
	 * Gets an iterator for the set of events in the old format.
	 */
	public OTPEventIterator GetOldOTPEventIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of events.
	 */
	public OTPEventIterator GetOTPEventIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of events matching the given id.
	 */
	public OTPEventIterator GetOTPEventIterator(int id, boolean bLabel) throws Exception {
		// Returns null for any id, whether it is a label or a keyword id.
		return null;
	}

	/**
	 * Gets an iterator for the set of Permission Slips.
	 */
	public OTPPermissionSlipIterator GetOTPPermissionSlipIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of Permission Slips in the old format.
	 */
	public OTPPermissionSlipIterator GetOldOTPPermissionSlipIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of user messages of the given type.
	 */
	public OTPUserMessageIterator GetOTPUserMessageIterator(int nType) throws Exception {
		// Returns null for any message type.
		return null;
	}

	/**
	 * Gets an iterator for the set of user messages in the old format.
	 */
	public OTPUserMessageIterator GetOldOTPUserMessageIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of user messages for the given user.
	 */
	public OTPUserMessageIterator GetOTPUserMessageIterator(String username) throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of contacts.
	 */
	public OTPContactIterator GetOTPContactIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of contacts in the old format.
	 */
	public OTPContactIterator GetOldOTPContactIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of contacts with the names in list.
	 */
	public OTPContactIterator GetOTPContactIterator(Vector names) throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of contacts matching the given id.
	 */
	public OTPContactIterator GetOTPContactIterator(int id) throws Exception {
		// Returns null for any id.
		return null;
	}


	/**
	 * Gets an iterator for the set of contacts created within a range for the given users.
	 */
	public OTPContactIterator GetOTPContactIterator(DateRange createdWithinRange, Vector users, int id)
			throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of categories.
	 */
	public OTPCategoryIterator GetOTPCategoryIterator(boolean bOrderByName) throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of categories in the old format.
	 */
	public OTPCategoryIterator GetOldOTPCategoryIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of Custom Fields.
	 */
	public OTPCustomFieldIterator GetOTPCustomFieldIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of Custom Fields in the old format.
	 */
	public OTPCustomFieldIterator GetOldOTPCustomFieldIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of keywords.
	 */
	public OTPKeywordIterator GetOTPKeywordIterator(boolean bOrderByName) throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of keywords in the old format.
	 */
	public OTPKeywordIterator GetOldOTPKeywordIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of labels.
	 */
	public OTPLabelIterator GetOTPLabelIterator(boolean bOrderByName) throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of labels in the old format.
	 */
	public OTPLabelIterator GetOldOTPLabelIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of alarms in a date range.
	 *
	 * @param withinRange the range to return alarms for
	 * @param alarmFor the users to return alarms for
	 * @param bIncludeBefore if true alarms before this range will also be returned.
	 */
	public OTPAlarmIterator GetOTPAlarmIterator(DateRange withinRange , Vector alarmFor, boolean bIncludeBefore) throws Exception {
		// Returns null whether or not bIncludeBefore is set.
		return null;
	}

	/**
	 * Gets an iterator for the set of alarms that are connected to a particular item.
	 *
	 * @param ID the id of the item the alarms are connected to
	 * @param bEvent true if this is an event id, false if it is a contact id.
	 */
	public OTPAlarmIterator GetOTPAlarmIterator(String ID, boolean bEvent, boolean bIncludeDeleted) throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set of alarms due by a time.
	 *
	 * @param time the time the alarms are due by
	 */
	public OTPAlarmIterator GetOTPAlarmIterator(long time) throws Exception {
		// Returns null for any time value.
		return null;
	}


	/**
	 * Gets an iterator for the set alarms.
	 */
	public OTPAlarmIterator GetOTPAlarmIterator() throws Exception {
		return null;
	}

	/**
	 * Gets an iterator for the set alarms in the old format.
	 */
	public OTPAlarmIterator GetOldOTPAlarmIterator() throws Exception {
		return null;
	}

	/**
	 * Performs idle processing.
	 */
	public void Idle() {
	}

	/**
	 * upgrades the old database to the current database
	 */
	public void UpgradeDB(long nOldDBVersion, boolean bImport) {
	}

	/**
	 * Checks whether an object may be imported.
	 */
	public boolean CheckImportObject(DBObject object) {
		// Always true, so every object passed in is accepted for import.
		return true;
	}
}
