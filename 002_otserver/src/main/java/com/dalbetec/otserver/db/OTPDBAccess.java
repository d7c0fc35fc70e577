/*
 * Defines the database access calls the server makes for users, groups, events, contacts, alarms,
 * categories, keywords, labels, permission slips, settings and client messages, but holds no
 * fields and keeps no state between calls. Every setter, lock, unlock and message handler returns
 * without effect. Every getter answers with a fixed value: empty strings, false or zero for most,
 * true for a few add and change calls, null for single objects, iterators and search results, and
 * an empty Vector for contacts. The only methods that call another method of this class are the
 * two name-and-server user lookups, which wrap their arguments in an OTPName and forward to
 * GetOTPUser(OTPName), so they also yield null.
 */
package com.dalbetec.otserver.db;

import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventConflict;
import com.dalbetec.otserver.clientsupport.FindOpenTimeRequest;
import com.dalbetec.otserver.clientsupport.FindOpenTimeResult;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.objects.DBObject;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPAlarmIterator;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPCategoryIterator;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPContactIterator;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPCustomFieldIterator;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPEventIterator;
import com.dalbetec.otserver.db.objects.OTPGroupIterator;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPKeywordIterator;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPLabelIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPPermissionSlipIterator;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.objects.OTPUserMessageIterator;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.EventSearchParams;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.PalmSyncUser;
import com.syncbuilder.storage.RecordID;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Has no fields, constructor logic or static state, so every instance behaves the same and calls
 * give identical results in any order.
 */
public class OTPDBAccess {


	/**
	 * Always false, so a caller waiting for the database to become free proceeds at once; SetBusy
	 * and ClearBusy do not change this answer.
	 */
	public boolean IsBusy() {
		return false;
	}


	/**
	 * The reason code is discarded, so WhyBusy still returns 0 after SetBusy(3).
	 */
	public void SetBusy(int why) {
	}


	public void ClearBusy() {
	}


	public int WhyBusy() {
		return 0;
	}


	/**
	 * Returns true unconditionally, so code that branches on this check always takes the true
	 * branch.
	 */
	public boolean IsHSQL() {
		return true;
	}


	/**
	 * The lock and unlock calls for alarms, events, contacts and users are all empty, so they
	 * never block; bWrite has no effect and a missing unlock changes nothing.
	 */
	public void LockAlarms(boolean bWrite) {
	}


	public void UnlockAlarms() {
	}


	public void LockEvents(boolean bWrite) {
	}


	public void UnlockEvents() {
	}


	public void LockContacts(boolean bWrite) {
	}


	public void UnlockContacts() {
	}


	public void LockUsers(boolean bWrite) {
	}


	public void UnlockUsers() {
	}


	/**
	 * The version is not stored; after SetVersion(5), GetVersion still returns 0.
	 */
	public void SetVersion(int nDBVersion) {
	}


	public int GetVersion() {
		return 0;
	}


	/**
	 * fromFile is not read and nothing changes; DropDB, BackupDB and CheckpointDB likewise return
	 * without effect.
	 */
	public void RebuildDB(File fromFile) {
	}


	public void DropDB() {
	}


	public void BackupDB(String backupPath, int nFromWhere) {
	}


	public void CheckpointDB() {
	}


	/**
	 * AddAccess and RemoveAccess both report false on every call, so a caller counting successful
	 * calls never counts one.
	 */
	public boolean AddAccess() {
		return false;
	}


	public boolean RemoveAccess() {
		return false;
	}


	public void CloseDB() {
	}


	/**
	 * The settings getters from here through GetSendFromName return either an empty string or
	 * false, never null, so GetSMTPHost() yields "" and its length can be read without a null
	 * check.
	 */
	public String GetAnnualCode() {
		return "";
	}


	public String GetPassword() {
		return "";
	}


	public boolean GetLoginRequired() {
		return false;
	}


	public String GetViewerName() {
		return "";
	}


	public String GetViewerPassword() {
		return "";
	}


	public boolean GetViewerLoginRequired() {
		return false;
	}


	public String GetCGIInterpreter() {
		return "";
	}


	public String GetCGICommandline1() {
		return "";
	}


	public String GetCGICommandline2() {
		return "";
	}


	public String GetSMTPHost() {
		return "";
	}


	public String GetSMTPEmail() {
		return "";
	}


	public boolean GetAuthReq() {
		return false;
	}


	public String GetSMTPUsername() {
		return "";
	}


	public String GetSMTPPassword() {
		return "";
	}


	public boolean GetSSLReq() {
		return false;
	}


	public boolean GetSendEmailUpdates() {
		return false;
	}


	public boolean GetSendEmailAlerts() {
		return false;
	}


	public String GetSendToEmail() {
		return "";
	}


	public String GetSendFromName() {
		return "";
	}


	/**
	 * The settings setters from here through SetSendFromName discard their argument, so
	 * SetSMTPHost("x") followed by GetSMTPHost() still gives "".
	 */
	public void SetAnnualCode(String code) {
	}


	public void SetPassword(String pw) {
	}


	public void SetLoginRequired(boolean bLoginReq) {
	}


	public void SetViewerName(String name) {
	}


	public void SetViewerPassword(String pw) {
	}


	public void SetViewerLoginRequired(boolean bLoginReq) {
	}


	public void SetCGIInterpreter(String name) {
	}


	public void SetCGICommandline1(String name) {
	}


	public void SetCGICommandline2(String name) {
	}


	public void SetSMTPHost(String name) {
	}


	public void SetSMTPEmail(String email) {
	}


	public void SetAuthReq(boolean bAuthReq) {
	}


	public void SetSMTPUsername(String name) {
	}


	public void SetSMTPPassword(String name) {
	}


	public void SetSSLReq(boolean bSSLReq) {
	}


	public void SetSendEmailUpdates(boolean bSendUpdates) {
	}


	public void SetSendEmailAlerts(boolean bSendAlerts) {
	}


	public void SetSendToEmail(String email) {
	}


	public void SetSendFromName(String name) {
	}


	/**
	 * The message handlers in this group read nothing from message and write no reply, so no
	 * IOException can arise from them despite the declared throws clause.
	 */
	public void DoGetEventSummary(OTPMessage message) throws IOException {
	}


	public void DoGetContactSummary(OTPMessage message) throws IOException {
	}


	public void DoGetPermissionSummary(OTPMessage message) throws IOException {
	}


	public void DoGetNotificationSummary(OTPMessage message) throws IOException {
	}


	public void DoGetCustomFieldSummary(OTPMessage message) throws IOException {
	}


	public void DoGetCategorySummary(OTPMessage message) throws IOException {
	}


	public void DoGetLabelSummary(OTPMessage message) throws IOException {
	}


	public void DoGetKeywordSummary(OTPMessage message) throws IOException {
	}


	public void DoGetNamesSummary(OTPMessage message) throws IOException {
	}


	public void DoGetAlarmSummary(OTPMessage message) throws IOException {
	}


	public void DoCreateElement(OTPMessage message) throws IOException {
	}


	public void DoCheckForConflicts(OTPMessage message) throws IOException {
	}


	public void GetServerNameList(OTPMessage message) throws IOException {
	}


	public void GetInOutBoardList(OTPMessage message) throws IOException {
	}


	public void GetPermissionInfo(OTPMessage message) throws IOException {
	}


	public void GetNotificationMsg(OTPMessage message) throws IOException {
	}


	public void GetScheduleEvent(OTPMessage message) throws IOException {
	}


	public void GetContact(OTPMessage message) throws IOException {
	}


	public void GetScheduleName(OTPMessage message) throws IOException {
	}


	public void GetCustomFieldInfo(OTPMessage message) throws IOException {
	}


	public void GetCategoryInfo(OTPMessage message) throws IOException {
	}


	public void GetLabelInfo(OTPMessage message) throws IOException {
	}


	public void GetKeywordInfo(OTPMessage message) throws IOException {
	}


	public void GetAlarm(OTPMessage message) throws IOException {
	}


	/**
	 * Overloads SetPassword(String); the argument's static type picks which one runs, and neither
	 * keeps anything.
	 */
	public void SetPassword(OTPMessage message) throws IOException {
	}


	public void SetNotificationMsg(OTPMessage message) throws IOException {
	}


	public void SetMailAddress(OTPMessage message) throws IOException {
	}


	public void GetMailAddress(OTPMessage message) throws IOException {
	}


	public void SetNameStatus(OTPMessage message) throws IOException {
	}


	public void SetScheduleEvent(OTPMessage message) throws IOException {
	}


	public void SetContact(OTPMessage message) throws IOException {
	}


	public void SetAlarm(OTPMessage message) throws IOException {
	}


	public void DoFindOpenTime(OTPMessage message) throws IOException {
	}


	/**
	 * Returns null rather than a result object, so the caller must check before reading fields;
	 * request and nameList are not read.
	 */
	public FindOpenTimeResult NextAvailableTime(FindOpenTimeRequest request,
			Vector<String> nameList) {
		return null;
	}


	public void DoFindEvents(OTPMessage message) throws IOException {
	}


	/**
	 * FindEvents and FindContacts return null for any search parameters, including when all of
	 * them are null.
	 */
	public FindResult FindEvents(OTPName searchName,
			EventSearchParams searchParams,
			ContactSearchParams contactSearchParams) {
		return null;
	}


	public FindResult FindContacts(OTPName searchName,
			ContactSearchParams contactSearchParams, boolean bLimit) {
		return null;
	}


	public void DoDelete(OTPMessage message) throws IOException {
	}


	public void DoCreateNameOnServer(OTPMessage message) throws IOException {
	}


	public void DoOEMUpdate(OTPMessage message) throws IOException {
	}


	/**
	 * Returns false and never adds to conflicts, so the caller's vector keeps the size it had when
	 * passed in, for example 0 for an empty one.
	 */
	public boolean CheckForConflicts(OTPEvent forEvent,
			boolean checkPermissions, boolean bScheduleAnyway,
			Vector<EventConflict> conflicts) {
		return false;
	}


	/**
	 * Returns null for any range and user, including null arguments, since neither is read;
	 * GetNextNotification behaves the same way.
	 */
	public OTPAlarm GetAlarmDue(DateRange dtRange, String username) {
		return null;
	}


	public OTPUserMessage GetNextNotification(String username) {
		return null;
	}


	public void DeleteEvent(OTPEvent event) {
	}


	public void DeleteContact(OTPContact contact) {
	}


	public void DeleteUserName(String userName, String serverName) {
	}


	/**
	 * Returns 0 for any input, even when currname equals name; SetNameData and ChangeGroupName
	 * also return 0.
	 */
	public int ChangeUserName(String currname, String name, String servername,
			String userType, String userGroup, String userMail,
			String userNotes, boolean exportEvents, boolean bBCCMe,
			String password) {
		return 0;
	}


	public int SetNameData(String name, String serverName, String userType,
			String userGroup, String userMail, String userNotes,
			boolean bBCCMe, String password) {
		return 0;
	}


	/**
	 * Reports true for any argument, null included, because the user is never dereferenced;
	 * SetGroupData does the same.
	 */
	public boolean ChangeUserPrefs(OTPUser changedUser) {
		return true;
	}


	public boolean SetGroupData(String name, String serverName, String userNotes) {
		return true;
	}


	public int ChangeGroupName(String currname, String name, String servername,
			String userNotes) {
		return 0;
	}


	public void DeleteGroupName(String userName, String serverName) {
	}


	public void ApplyNameChange(OTPUser oldName, OTPUser newName) {
	}


	public void ApplyTimeZoneChange(OTPUser name, String newZone) {
	}


	/**
	 * Adding a category, keyword or label returns true even for an empty or repeated name, while
	 * the matching change and delete calls by id return false, so an add appears to succeed but a
	 * later change or delete of it does not.
	 */
	public boolean AddCategory(String name) {
		return true;
	}


	public boolean ChangeCategory(int id, String name) {
		return false;
	}


	public boolean ChangeDefaultCategory(String name) {
		return false;
	}


	public boolean DeleteCategory(int id) {
		return false;
	}


	public void RemoveContactCategory(int id) {
	}


	public void SetPermissionSlip(OTPPermissionSlip sharinginfo) {
	}


	public OTPUser GetOTPUser(OTPUser matching) {
		return null;
	}


	public OTPUser GetOTPUser(OTPName searchName) {
		return null;
	}


	/**
	 * Wraps name and servername in a new OTPName and delegates to GetOTPUser(OTPName), so the
	 * result is whatever that overload returns, here null.
	 */
	public OTPUser GetOTPUser(String name, String servername) {
		return (this.GetOTPUser(new OTPName(name, servername)));
	}


	/**
	 * Performs the same delegation as GetOTPUser(String, String), so both give identical results
	 * for the same arguments.
	 */
	public OTPUser GetOTPUserMain(String name, String servername) {
		return (this.GetOTPUser(new OTPName(name, servername)));
	}


	public OTPCategory GetOTPCategory(OTPCategory searchCategory) {
		return null;
	}


	public OTPCategory GetOTPCategory(int uniqueID) {
		return null;
	}


	public OTPCategory GetOTPCategory(String name) {
		return null;
	}


	/**
	 * Returns null for any field number and type; SetOTPCustomField reports false for any field,
	 * type and name.
	 */
	public OTPCustomField GetOTPCustomField(int fieldNum, short fieldType) {
		return null;
	}


	public boolean SetOTPCustomField(int nFieldNum, short fieldType, String name) {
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
		return true;
	}


	public boolean ChangeKeyword(int id, String name) {
		return false;
	}


	public boolean DeleteKeyword(int id) {
		return false;
	}


	public void RemoveEventKeyword(int id) {
	}


	/**
	 * oldIDs is a raw Vector whose elements are never read, so their type makes no difference;
	 * ReplaceEventLabel behaves the same.
	 */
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
		return true;
	}


	public boolean ChangeLabel(int id, String name, String color) {
		return false;
	}


	public boolean DeleteLabel(int id) {
		return false;
	}


	public void RemoveEventLabel(int id) {
	}


	public void ReplaceEventLabel(Vector oldIDs, OTPLabel newLabel) {
	}


	/**
	 * bFull has no effect; the lookup returns null for any id, as do the other unique-id lookups
	 * below.
	 */
	public OTPUser GetUserByUniqueID(String id, boolean bFull) {
		return null;
	}


	public OTPUserMessage GetUserMessageByUniqueID(int id) {
		return null;
	}


	public OTPEvent GetEventByUniqueID(String id) {
		return null;
	}


	/**
	 * Returns null for every user and record id, so no event is ever matched to a record id.
	 */
	public OTPEvent GetEventByPalmID(PalmSyncUser user, RecordID id) {
		return null;
	}


	public OTPContact GetContactByUniqueID(String id) {
		return null;
	}


	public OTPAlarm GetAlarmByUniqueID(String id) {
		return null;
	}


	public OTPAlarm GetAlarmForUser(String itemID, String user) {
		return null;
	}


	/**
	 * Writes nothing to outStream, so its content is unchanged after the call; the dates,
	 * attendees and format are not read.
	 */
	public void GetEvents(Date startdate, Date enddate, String attendees,
			String format, DataOutputStream outStream) throws IOException {
	}


	public OTPEventIterator GetEvents(Date startdate, Date enddate,
			String attendees, boolean bIncludeDeleted) throws IOException {
		return null;
	}


	/**
	 * Unlike the other lookups here, returns a new empty Vector instead of null, so a caller can
	 * iterate the result directly and see size 0.
	 */
	public Vector<Object> GetContacts(String usernames, boolean bIncludeDeleted,
			boolean bIDOnly) throws IOException {
		return (new Vector<Object>());
	}


	/**
	 * Reports 0 deleted events for any range and attendee list; DeleteContacts also reports 0
	 * whatever its filters.
	 */
	public int DeleteEvents(Date startdate, Date enddate, String attendees) {
		return 0;
	}


	public int DeleteContacts(Date startdate, Date enddate, String owners,
			String category) {
		return 0;
	}


	public void ReplaceContactOwner(Vector oldOwners, OTPUser newOwner) {
	}


	/**
	 * The local is never assigned anything but null, so FindPermissionSlip and GetPermissionSlip
	 * both return null for any owner and user.
	 */
	public OTPPermissionSlip FindPermissionSlip(OTPName owner, OTPName user) {
		OTPPermissionSlip result = null;
		return result;
	}


	public OTPPermissionSlip GetPermissionSlip(OTPName owner, OTPName user) {
		OTPPermissionSlip result = null;
		return result;
	}


	/**
	 * Every iterator factory from here to GetOldOTPAlarmIterator returns null even though each
	 * declares Exception, so callers must test for null before iterating.
	 */
	public OTPUserIterator GetOTPAllUserIterator(boolean orderNames,
			boolean bIncludeDeleted) throws Exception {
		return null;
	}


	public OTPUserIterator GetOldOTPAllUserIterator() throws Exception {
		return null;
	}


	public OTPUserIterator GetOTPUserIterator(boolean orderNames,
			boolean bIncludeDeleted) throws Exception {
		return null;
	}


	public OTPGroupIterator GetOTPGroupIterator(boolean orderNames,
			boolean bIncludeDeleted) throws Exception {
		return null;
	}


	public OTPEventIterator GetOTPEventIterator(DateRange withinRange,
			Vector attendees, boolean bIncludeDeleted) throws Exception {
		return null;
	}


	public OTPEventIterator GetOldOTPEventIterator() throws Exception {
		return null;
	}


	public OTPEventIterator GetOTPEventIterator() throws Exception {
		return null;
	}


	public OTPEventIterator GetOTPEventIterator(int id, boolean bLabel)
			throws Exception {
		return null;
	}


	public OTPPermissionSlipIterator GetOTPPermissionSlipIterator()
			throws Exception {
		return null;
	}


	public OTPPermissionSlipIterator GetOldOTPPermissionSlipIterator()
			throws Exception {
		return null;
	}


	public OTPUserMessageIterator GetOTPUserMessageIterator(int nType)
			throws Exception {
		return null;
	}


	public OTPUserMessageIterator GetOldOTPUserMessageIterator()
			throws Exception {
		return null;
	}


	public OTPUserMessageIterator GetOTPUserMessageIterator(String username)
			throws Exception {
		return null;
	}


	public OTPContactIterator GetOTPContactIterator() throws Exception {
		return null;
	}


	public OTPContactIterator GetOldOTPContactIterator() throws Exception {
		return null;
	}


	public OTPContactIterator GetOTPContactIterator(Vector names)
			throws Exception {
		return null;
	}


	public OTPContactIterator GetOTPContactIterator(int id) throws Exception {
		return null;
	}


	public OTPContactIterator GetOTPContactIterator(DateRange createdWithinRange,
			Vector users, int id) throws Exception {
		return null;
	}


	public OTPCategoryIterator GetOTPCategoryIterator(boolean bOrderByName)
			throws Exception {
		return null;
	}


	public OTPCategoryIterator GetOldOTPCategoryIterator() throws Exception {
		return null;
	}


	public OTPCustomFieldIterator GetOTPCustomFieldIterator() throws Exception {
		return null;
	}


	public OTPCustomFieldIterator GetOldOTPCustomFieldIterator()
			throws Exception {
		return null;
	}


	public OTPKeywordIterator GetOTPKeywordIterator(boolean bOrderByName)
			throws Exception {
		return null;
	}


	public OTPKeywordIterator GetOldOTPKeywordIterator() throws Exception {
		return null;
	}


	public OTPLabelIterator GetOTPLabelIterator(boolean bOrderByName)
			throws Exception {
		return null;
	}


	public OTPLabelIterator GetOldOTPLabelIterator() throws Exception {
		return null;
	}


	public OTPAlarmIterator GetOTPAlarmIterator(DateRange withinRange,
			Vector alarmFor, boolean bIncludeBefore) throws Exception {
		return null;
	}


	public OTPAlarmIterator GetOTPAlarmIterator(String itemFor,
			boolean bIncludeDeleted) throws Exception {
		return null;
	}


	public OTPAlarmIterator GetOTPAlarmIterator(long time) throws Exception {
		return null;
	}


	public OTPAlarmIterator GetOTPAlarmIterator() throws Exception {
		return null;
	}


	public OTPAlarmIterator GetOldOTPAlarmIterator() throws Exception {
		return null;
	}


	/**
	 * Does nothing, so it can be called at any rate with no effect.
	 */
	public void Idle() {
	}


	/**
	 * nOldDBVersion is not read and no upgrade step runs, whatever version is passed.
	 */
	public void UpgradeDB(long nOldDBVersion) {
	}


	/**
	 * Accepts every object, null included, because the argument is never examined.
	 */
	public boolean CheckImportObject(DBObject object) {
		return true;
	}

}
