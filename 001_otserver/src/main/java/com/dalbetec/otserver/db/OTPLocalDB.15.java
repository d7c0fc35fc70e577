package com.dalbetec.otserver.db;

import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.db.iterators.OTPCategoryIterator;
import com.dalbetec.otserver.db.iterators.OTPContactIterator;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Local store operations for categories, keywords, labels, custom fields, users, events and
 * contacts. Each change is persisted with CommitToDB and then announced to the server through the
 * matching Changed call.
 */
public class OTPLocalDB 
{
	/**
	 * Shared by every instance. The name lookups below read through it, so it must be open before
	 * any of them run.
	 */
	public static Connection m_dbConnection = null;
	
	/**
	 * Creates the field if it does not exist yet. It writes, notifies and logs only when the name
	 * actually differs, so a repeated call with the same name does nothing but return true.
	 */
	public boolean SetOTPCustomField(int nFieldNum, short fieldType, String name)
	{
		OTPCustomField field = GetOTPCustomField(nFieldNum, fieldType);
		if (field == null) {
			field = new OTPCustomField();
			field.SetFieldNumber(nFieldNum);
			field.SetFieldType(fieldType);
		}
		
		if (!field.GetName().equals(name)) {
			field.SetName(name);
			field.Revised();
			field.CommitToDB();
			
			GetServer().CustomFieldChanged();
		
			// Field type 1 is an event field, anything else a contact field
			Log("Changed " + (fieldType == 1?"event ":"contact ") + "custom field " + nFieldNum +
					" to " + name, 0);
		}
		
		return true;
	}
	
	/**
	 * Returns false only when a live category with this name already exists. A deleted one with
	 * the same name is restored rather than duplicated.
	 */
	public boolean AddCategory(String name)
	{
		boolean bAdded = true;
		
		OTPCategory category = GetOTPCategory(name);
		if (category == null) {
			category = new OTPCategory(name);
		}
		else {
			if (category.IsDeleted()) {
				category.Restore();
				category.Revised();
			}
			else {
				bAdded = false;
			}

		}
		
		if (bAdded) {
			category.CommitToDB();
			GetServer().CategoryChanged();
		}

		return bAdded;
	}
	
	/**
	 * Returns false for an unknown id or when another category already uses the new name. An
	 * unchanged name still commits and notifies, and returns true.
	 */
	public boolean ChangeCategory(int id, String name)
	{
		boolean bChanged = true;
		
		OTPCategory category = GetOTPCategory(id);
		if (category == null) {
			bChanged = false;
		}
		else {
			if (!category.GetName().equals(name)) {
				OTPCategory otherCat = GetOTPCategory(name);
				if (otherCat == null) {
					Log("Category " + category.GetName() + " changed to " + name, 0);
					category.SetName(name);
					category.Revised();
				}
				else {
					bChanged = false;
				}
			}
		}
		
		if (bChanged) {
			category.CommitToDB();
			GetServer().CategoryChanged();
		}
		
		return bChanged;
	}
	
	/**
	 * "none", matched case-insensitively, clears the default without setting a new one. An unknown
	 * name changes nothing and returns false.
	 */
	public boolean ChangeDefaultCategory(String name)
	{
		boolean bChanged = true;
		
		boolean bNone = false;
		if (name.equalsIgnoreCase("none")) {
			bNone = true;
		}
		
		OTPCategory newCategory = null;
		
		if (!bNone) {
			newCategory = GetOTPCategory(name);
			if (newCategory == null) {
				bChanged = false;
			}
		}
		
		if (bChanged) {
		
			// Clear the current default category
			try {
				OTPCategoryIterator catIter = GetOTPCategoryIterator(false);
				while (catIter.hasMoreElements()) {
					OTPCategory cat = (OTPCategory) catIter.nextElement();
					if (cat.IsDefault()) { 
						cat.SetDefault(false);
						cat.Revised();
						cat.CommitToDB();
						GetServer().CategoryChanged();
					}
				}
				catIter.close();
			} 
			catch (Exception e) {
				Log("Error updating default category " + e.toString(), 2);
			}
			
			
			if (!bNone) {
				newCategory.SetDefault(true);
				newCategory.Revised();
				newCategory.CommitToDB();
				GetServer().CategoryChanged();
				Log("Default category changed to " + newCategory.GetName(), 0);
			}
			else {
				Log("Default category changed to none", 0);
			}
			
		}
		
		return bChanged;
		
	}
	
	
	public boolean DeleteCategory(int id)
	{
		OTPCategory category = GetOTPCategory(id);
		if (category != null) {
			category.Delete();
			category.Revised();
			category.CommitToDB();
			GetServer().CategoryChanged();
			Log("Category " + category.GetName() + " deleted", 0);
			return true;
		}
		return false;
	}
	
	/**
	 * Same rules as AddCategory: a deleted keyword with this name is restored, and a live one
	 * makes the call return false.
	 */
	public boolean AddKeyword(String name)
	{
		boolean bAdded = true;
		
		OTPKeyword keyword = GetOTPKeyword(name);
		if (keyword == null) {
			keyword = new OTPKeyword(name);
		}
		else {
			if (keyword.IsDeleted()) {
				keyword.Restore();
				keyword.Revised();
			}
			else {
				bAdded = false;
			}

		}
		
		if (bAdded) {
			keyword.CommitToDB();
			GetServer().KeywordsChanged();
		}

		return bAdded;
	}
	
	/**
	 * Same rules as ChangeCategory, applied to keywords.
	 */
	public boolean ChangeKeyword(int id, String name)
	{
		boolean bChanged = true;
		
		OTPKeyword keyword = GetOTPKeyword(id);
		if (keyword == null) {
			bChanged = false;
		}
		else {
			if (!keyword.GetName().equals(name)) {
				OTPKeyword otherKeyword = GetOTPKeyword(name);
				if (otherKeyword == null) {
					Log("Keyword " + keyword.GetName() + " changed to " + name, 0);
					keyword.SetName(name);
					keyword.Revised();
				}
				else {
					bChanged = false;
				}
			}
		}
		
		if (bChanged) {
			keyword.CommitToDB();
			GetServer().KeywordsChanged();
		}
		
		return bChanged;
	}
	
	public boolean DeleteKeyword(int id)
	{
		OTPKeyword keyword = GetOTPKeyword(id);
		if (keyword != null) {
			keyword.Delete();
			keyword.Revised();
			keyword.CommitToDB();
			GetServer().KeywordsChanged();
			Log("Keyword " + keyword.GetName() + " deleted", 0);
			return true;
		}
		return false;
	}
	
	/**
	 * For each old keyword ID, its events are moved to newKeyword (null clears the keyword) and
	 * the old keyword is then soft-deleted. The keyword is deleted even if reading its events
	 * failed.
	 */
	public void ReplaceEventKeyword(Vector oldIDs, OTPKeyword newKeyword)
	{
		SetBusy(9);
		
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/keywordreplaceprocess.html");
		
		String keyName =  "None";
		if (newKeyword != null) {
			keyName = newKeyword.GetName();
		}
			
		Log("Replacing keywords in events with " + keyName, 0);
		
		Enumeration ie = oldIDs.elements();
		while (ie.hasMoreElements()) {
			Integer oldid = (Integer) ie.nextElement();
			try {
				OTPEventIterator events = GetOTPEventIterator(oldid.intValue(), false);
				while (events.hasMoreElements()) { 
					OTPEvent event = (OTPEvent) events.nextElement();
					event.SetEventKeyword(newKeyword);
					// The revision is bumped by hand, as well as calling Modified.
					event.SetRevision(event.GetRevision() + 1);
					event.Modified();
					event.CommitToDB();
					GetServer().EventsChanged();
				}
				events.close();
			} 
			catch (Exception e) {
				Log("Error getting events " + e.toString(), 2);
			}
			DeleteKeyword(oldid.intValue());
		} // while		
			
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/keywordreplacecomplete.html");
		
		ClearBusy();
	}
	
	/**
	 * Same rules as AddCategory. When a deleted label is restored, its existing colour is kept and
	 * rgbColor is ignored.
	 */
	public boolean AddLabel(String name, String rgbColor)
	{
		boolean bAdded = true;
		
		OTPLabel label = GetOTPLabel(name);
		if (label == null) {
			label = new OTPLabel(name, rgbColor);
		}
		else {
			if (label.IsDeleted()) {
				label.Restore();
				label.Revised();
			}
			else {
				bAdded = false;
			}

		}
		
		if (bAdded) {
			label.CommitToDB();
			GetServer().LabelsChanged();
		}

		return bAdded;
	}
	
	/**
	 * The colour is always overwritten when the name is unchanged or free. A name clash rejects
	 * the whole change, including the colour.
	 */
	public boolean ChangeLabel(int id, String name, String rgbColor)
	{
		boolean bChanged = true;
		
		OTPLabel label = GetOTPLabel(id);
		if (label == null) {
			bChanged = false;
		}
		else {
			if (!label.GetName().equals(name)) {
				OTPLabel otherlabel = GetOTPLabel(name);
				if (otherlabel == null) {
					Log("Label " + label.GetName() + " name changed to " + name, 0);
					label.SetName(name);
				}
				else {
					bChanged = false;
				}
			}
			if (bChanged) {
				label.SetColor(rgbColor);
				label.Revised();
				Log("Label " + label.GetName() + " color changed", 0);
			}
		}
		
		if (bChanged) {
			label.CommitToDB();
			GetServer().LabelsChanged();
		}
		
		return bChanged;
	}
	
	public boolean DeleteLabel(int id)
	{
		OTPLabel label = GetOTPLabel(id);
		if (label != null) {
			label.Delete();
			label.Revised();
			label.CommitToDB();
			GetServer().LabelsChanged();
			Log("Label " + label.GetName() + " deleted", 0);
			return true;
		}
		return false;
	}
	
	/**
	 * Works like ReplaceEventKeyword, except the event iterator is opened with true rather than
	 * false.
	 */
	public void ReplaceEventLabel(Vector oldIDs, OTPLabel newLabel)
	{
		SetBusy(10);
		
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/labelreplaceprocess.html");
		
		String labelName = "None";
		if (newLabel != null) {
			labelName = newLabel.GetName();
		}
		
		Log("Replacing labels in events with " + labelName, 0);
		
		Enumeration ie = oldIDs.elements();
		while (ie.hasMoreElements()) {
			Integer oldid = (Integer) ie.nextElement();
			try {
				OTPEventIterator events = GetOTPEventIterator(oldid.intValue(), true);
				while (events.hasMoreElements()) { 
					OTPEvent event = (OTPEvent) events.nextElement();
					event.SetEventLabel(newLabel);
					event.SetRevision(event.GetRevision() + 1);
					event.Modified();
					event.CommitToDB();
					GetServer().EventsChanged();
				}
				events.close();
			} 
			catch (Exception e) {
				Log("Error getting events " + e.toString(), 0);
			}
			DeleteLabel(oldid.intValue());
		} // while		
			
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/labelreplacecomplete.html");
		
		ClearBusy();
	}
	
	/**
	 * attendees are tab-separated user names, and each is qualified as name@serverName. For
	 * example, "ann\tbob" on server s gives ann@s and bob@s. Returns the count of deleted events
	 * only; events updated by removing an attendee are logged but not counted. The loop stops
	 * early once the server reports Done.
	 */
	public int DeleteEvents(Date startdate, Date enddate, String attendees)
	{
		int numDeleted = 0;
		int numUpdated = 0;
		
		Log("DeleteEvents for: " + startdate.toString() + " - " + enddate.toString() + " attendees: " + attendees, 0);
		
		Vector nameList = new Vector();
		String serverName = GetServer().GetServerName();
		StringTokenizer st = new StringTokenizer(attendees, "\t");
		while (st.hasMoreTokens()) {
			nameList.addElement(st.nextToken() + "@" + serverName);
		}
		
		boolean bContactsChanged = false;
		
		DateRange dtRange = new DateRange(startdate, enddate);
			
		try {
			OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false, false);
			while (e.hasMoreElements() && !GetServer().Done()) {
				OTPEvent foundEvent = (OTPEvent) e.nextElement();
				// The iterator's candidates are filtered again here. An event is kept only if its
				// times intersect the range and its last occurrence ends on or before enddate, so
				// events running past the range are left alone.
				if (foundEvent.TimesIntersect(dtRange, false) && foundEvent.GetEventLastTime().getTime() <= enddate.getTime()) {
					
					// If only one attendee was specified and the event has other attendees,
					// just remove that attendee instead of deleting the event
					if (nameList.size() == 1 && foundEvent.GetEventAttendees().size() > 1) {
						String testPath = (String) nameList.firstElement();
					
						// Remove the user
						
						foundEvent.RemoveAttendee(testPath);
						foundEvent.SetRevision(foundEvent.GetRevision() + 1);
						foundEvent.Modified();
						foundEvent.CommitToDB();
						
						numUpdated++;
					}	
					else {
					
						// Update contacts
						
						Vector linkedContacts = foundEvent.GetContacts();
						
						String eventID = foundEvent.GetEventID();
						
						Enumeration ne = linkedContacts.elements();
						while (ne.hasMoreElements()) {
							String contactID = (String) ne.nextElement();
							
							OTPContact contact = GetContactByUniqueID(contactID);
							if (contact != null) {
								Vector linkedEvents = contact.GetLinkedEvents();
								linkedEvents.removeElement(eventID);
								
								contact.CommitToDB();
								
								bContactsChanged = true;
							}
						}
						
						DeleteEvent(foundEvent);
						numDeleted++;
					}
				}
			}
			e.close();
		} 
		catch (Exception e) {
			Log("Error getting events to be deleted " + e.toString(), 2);
		}
		
		// This is announced even when nothing was deleted or updated, including after an
		// exception.
		GetServer().EventsChanged();
		
		if (bContactsChanged) {
			GetServer().ContactsChanged();
		}
		
		OTPUtils.Log("Deleted " + numDeleted + " events.", 0);
		OTPUtils.Log("Updated " + numUpdated + " events.", 0);
		
		return numDeleted;
	}
	
	public int DeleteContacts(Date startdate, Date enddate, String owners, String category)
	{
		int numDeleted = 0;
		
		// The log text says DeleteEvents although this deletes contacts.
		Log("DeleteEvents for: " + startdate + " - " + enddate + " owners: " + owners, 0);
		
		Vector nameList = new Vector();
		String serverName = GetServer().GetServerName();
		StringTokenizer st = new StringTokenizer(owners, "\t");
		while (st.hasMoreTokens()) {
			nameList.addElement(st.nextToken() + "@" + serverName);
		}
		
		// Zero means no category filter. It is used for "All" and also when the named category is
		// not found.
		int categoryID = 0;
		if (!category.equals("All")) {
			OTPCategory otpCategory = GetOTPCategory(category);
			if (otpCategory != null) {
				categoryID = otpCategory.GetUniqueID();
			}
		}
		
		boolean bEventsChanged = false;
		
		try {
		
			OTPContactIterator contactIter;
			
			// A null startdate selects the owner and category iterator instead of a date range,
			// and enddate is then not used.
			if (startdate != null) {
				DateRange dtRange = new DateRange(startdate, enddate);
				contactIter = GetOTPContactIterator(dtRange, nameList, categoryID);
			}
			else {
				contactIter = GetOTPContactIterator(nameList, categoryID, true);
			}
			
			while (contactIter.hasMoreElements()) {
				OTPContact foundContact = (OTPContact) contactIter.nextElement();
				// The iterator may return deleted contacts, so they are skipped here and not
				// counted.
				if (!foundContact.IsDeleted()) {
			
					// Update events
				
					Vector linkedEvents = foundContact.GetLinkedEvents();
					
					String contactID = foundContact.GetID();
					
					Enumeration ne = linkedEvents.elements();
					while (ne.hasMoreElements()) {
						String eventID = (String) ne.nextElement();
						
						OTPEvent event = GetEventByUniqueID(eventID);
						if (event != null) {
							Vector linkedContacts = event.GetContacts();
							linkedContacts.removeElement(contactID);
							
							event.CommitToDB();
							
							bEventsChanged = true;
						}
					}
					
					DeleteContact(foundContact);
					numDeleted++;
				}
			}
			contactIter.close();
		} 
		catch (Exception e) {
			Log("Error getting contacts to be deleted " + e.toString(), 2);
		}
		
		if (bEventsChanged) {
			GetServer().EventsChanged();
		}
		GetServer().ContactsChanged();
		
		OTPUtils.Log("Deleted " + numDeleted + " contacts.", 0);
		
		return numDeleted;
	}
		
	/**
	 * Moves every contact owned by any of oldOwners to newOwner. Clearing the sync statuses forces
	 * each contact to be synced again. newOwner must not be null because its name is logged first.
	 */
	public void ReplaceContactOwner(Vector oldOwners, OTPUser newOwner)
	{
		SetBusy(13);
		
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/contactownerreplaceprocess.html");
		
		Log("Replacing contact owners with " + newOwner.GetUserName(), 0);
		
		try {
			OTPContactIterator contacts = GetOTPContactIterator(oldOwners);
			while (contacts.hasMoreElements()) { 
				OTPContact contact = (OTPContact) contacts.nextElement();
				contact.SetOwnedBy(newOwner);
				contact.SetOwnerChanged(new Date());
				contact.SetRevision(contact.GetRevision() + 1);
				contact.ClearSyncStatuses();
				contact.CommitToDB();
				GetServer().ContactsChanged();
			}
			contacts.close();
		} 
		catch (Exception e) {
			Log("Error getting contacts " + e.toString(), 0);
		}
		
		OTPUtils.UpdateBusyReply("WWW/Dalbetec/contactownerreplacecomplete.html");
		
		ClearBusy();
	}
	
	/**
	 * If no stored user matches, the argument itself is stored as an invisible user and returned,
	 * so the result is never null.
	 */
	public OTPUser GetOTPUser(OTPUser matching)
	{
		OTPUser result = GetOTPUser(matching.GetUserName(), matching.GetServerName());
		if (result == null) {
			matching.SetVisible(false);
			matching.CommitToDB();
			result = matching;
		}
		return result;
	}
	
	/**
	 * Returns null when no row exists for this name and server pair.
	 */
	public OTPUser GetOTPUser(String name, String servername)
	{
		OTPUser result = null;
		
		OTPUser testUser = new OTPUser(name, servername);
		testUser.ReadFromDB();
		if (testUser.InDB()) {
			result = testUser;
		}
		return result;
	}
	
	public OTPUser GetOTPUserMain(String name, String servername)
	{
		OTPUser result = null;
		
		OTPUser testUser = new OTPUser(name, servername);
		testUser.ReadMainFromDB();
		if (testUser.InDB()) {
			result = testUser;
		}
		return result;
	}
	
	public OTPUser GetOTPUser(OTPName searchName)
	{
		return GetOTPUser(searchName.GetUserName(), searchName.GetServerName());
	}
	
	public OTPCategory GetOTPCategory(OTPCategory searchCategory)
	{
		return GetOTPCategory(searchCategory.GetUniqueID());
	}
	
	public OTPCategory GetOTPCategory(int uniqueID)
	{
		OTPCategory result = null;
		
		OTPCategory category = new OTPCategory();
		category.SetUniqueID(uniqueID);
		category.ReadFromDB();
		if (category.InDB()) {
			result = category;
		}
		return result;
	}
	
	/**
	 * Returns the first row matching the exact name, or null. Errors are printed and also give
	 * null, so a DB failure looks the same as "not found" to the callers that add or rename.
	 */
	public OTPCategory GetOTPCategory(String name) 
	{
		OTPCategory result = null;
				
		try {
			Statement stmt = m_dbConnection.createStatement();
			if (stmt.execute(
				"select * from " + OTPCategory.GetOTPCategoryTableName() + " where catName = '" + OTPUtils.EncodeCharactersForSQL(name) + "'" 
			)) { 
				ResultSet rs = stmt.getResultSet();
				
				if (rs.next()) {
					OTPCategory testCategory = new OTPCategory();
					testCategory.SetContents(rs);
					result = testCategory;
				}
				rs.close();
				rs = null;
			}
			else {
				Log("Select category statement failed", 2);
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * A field is identified by its number together with its type.
	 */
	public OTPCustomField GetOTPCustomField(int fieldNum, short fieldType)
	{
		OTPCustomField result = null;
		
		OTPCustomField field = new OTPCustomField();
		field.SetFieldNumber(fieldNum);
		field.SetFieldType(fieldType);
		field.ReadFromDB();
		if (field.InDB()) {
			result = field;
		}
		
		return result;
	
	}
	
	public OTPKeyword GetOTPKeyword(OTPKeyword searchKeyword)
	{
		return GetOTPKeyword(searchKeyword.GetUniqueID());
	}
	
	public OTPKeyword GetOTPKeyword(int uniqueID)
	{
		OTPKeyword result = null;
		
		OTPKeyword keyword = new OTPKeyword();
		keyword.SetUniqueID(uniqueID);
		keyword.ReadFromDB();
		if (keyword.InDB()) {
			result = keyword;
		}
		
		return result;
	
	}
	
	public OTPKeyword GetOTPKeyword(String name) 
	{
		OTPKeyword result = null;
				
		try {
			Statement stmt = m_dbConnection.createStatement();
			if (stmt.execute(
				"select * from " + OTPKeyword.GetOTPKeywordTableName() + " where keywordName = '" + OTPUtils.EncodeCharactersForSQL(name) + "'" 
			)) { 
				ResultSet rs = stmt.getResultSet();
				
				if (rs.next()) {
					OTPKeyword testKeyword = new OTPKeyword();
					testKeyword.SetContents(rs);
					result = testKeyword;
				}
				rs.close();
				rs = null;
			}
			else {
				Log("Select custom field statement failed", 2);
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public OTPLabel GetOTPLabel(OTPLabel searchLabel)
	{
		return GetOTPLabel(searchLabel.GetUniqueID());
	}
	
	public OTPLabel GetOTPLabel(int uniqueID)
	{
		OTPLabel result = null;
		
		OTPLabel label = new OTPLabel();
		label.SetUniqueID(uniqueID);
		label.ReadFromDB();
		if (label.InDB()) {
			result = label;
		}
		return result;
	
	}
	
	public OTPLabel GetOTPLabel(String name) 
	{
		OTPLabel result = null;
				
		try {
			Statement stmt = m_dbConnection.createStatement();
			if (stmt.execute(
				"select * from " + OTPLabel.GetOTPLabelTableName() + " where labelName = '" + OTPUtils.EncodeCharactersForSQL(name) + "'" 
			)) { 
				ResultSet rs = stmt.getResultSet();
				
				if (rs.next()) {
					OTPLabel testLabel = new OTPLabel();
					testLabel.SetContents(rs);
					result = testLabel;
				}
				rs.close();
				rs = null;
			}
			else {
				Log("Select label statement failed", 2);
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public OTPUser CreateOTPUser(String name, String servername)
	{
		OTPUser newUser = new OTPUser(name, servername);
		return newUser;
	}

	/**
	 * Unlike GetOTPAllUserIterator, this passes true as the fourth flag and fixes the other flags.
	 */
	public OTPUserIterator GetOldOTPAllUserIterator() throws Exception
	{
		OTPUserIterator allusers = new OTPUserIterator(this, false, true, false, true);
		return allusers;
	}
	
	public OTPUserIterator GetOTPAllUserIterator(boolean orderNames, boolean bIncludeDeleted) throws Exception
	{
		OTPUserIterator allusers = new OTPUserIterator(this, orderNames, bIncludeDeleted, false, false);
		return allusers;
	}
	
	
}
