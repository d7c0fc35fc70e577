/*
 * Implements the server's data-access layer over one static JDBC connection. Single-object lookups
 * build a blank object, set its key, call ReadFromDB and return it only when InDB reports a stored
 * row; by-name lookups run a select on the shared connection and fill an object from the first row
 * returned. Iterator factories just forward fixed flag combinations to the iterator constructors.
 * Bulk operations (replacing keywords or labels on events, deleting events or contacts,
 * reassigning contact owners) walk an iterator, change and commit each object, then notify the
 * server. The by-name lookups depend on m_dbConnection having been assigned first.
 */
package com.dalbetec.otserver.db;

import com.dalbetec.otserver.clientsupport.DateRange;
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
import com.dalbetec.otserver.db.objects.OTPPermissionSlipIterator;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPUserMessageIterator;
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
 * Concrete OTPDBAccess whose lookups go through the objects' own ReadFromDB and CommitToDB, with
 * raw SQL only in the by-name lookups.
 */
public class OTPLocalDB extends OTPDBAccess
{
    /**
     * Static, so every instance shares it; it stays null until assigned elsewhere. While null,
     * createStatement throws inside the by-name lookups, and the catch there prints the stack
     * trace and returns null.
     */
    public static Connection m_dbConnection = null;

    ////////////////////////////////////////////////
    // User Handling Methods
    ////////////////////////////////////////////////
    
    @Override
    public OTPUser GetOTPUser(OTPUser matching)
    {
        // Unlike the other lookups this one never returns null: when no stored user matches, the
        // caller's own object is marked invisible, committed and handed back, so the caller's
        // argument is changed and saved as a side effect.
        OTPUser result = GetOTPUser(matching.GetUserName(), matching.GetServerName());
        
        if (result == null)
        {
            matching.SetVisible(false);
            matching.CommitToDB();
            result = matching;
        }
        
        return(result);
    }
    
    @Override
    public OTPUser GetOTPUser(String name, String servername)
    {
        OTPUser result = null;
        
        // A fresh object is built from the name pair so the caller's object is never touched.
        OTPUser testUser = new OTPUser(name, servername);
        
        testUser.ReadFromDB();
        
        // InDB separates a real row from an empty shell, so a miss yields null rather than an
        // unsaved user.
        if (testUser.InDB())
        {
            result = testUser;
        }

        return(result);
    }
    
    @Override
    public OTPUser GetOTPUserMain(String name, String servername)
    {
        OTPUser result = null;
        
        OTPUser testUser = new OTPUser(name, servername);
        
        // Same pattern as GetOTPUser(name, servername) but filled through ReadMainFromDB, so the
        // user data loaded may differ.
        testUser.ReadMainFromDB();
        
        if (testUser.InDB())
        {
            result = testUser;
        }

        return(result);
    }
    
    @Override
    public OTPUser GetOTPUser(OTPName searchName)
    {
        // Only the user and server name parts of the OTPName are used.
        return(GetOTPUser(searchName.GetUserName(), searchName.GetServerName()));
    }
    
    ////////////////////////////////////////////////
    // Category Handling Methods
    ////////////////////////////////////////////////
    
    @Override
    public OTPCategory GetOTPCategory(OTPCategory searchCategory)
    {
        // Only the unique ID of the search object matters; its other fields are ignored.
        return(GetOTPCategory(searchCategory.GetUniqueID()));
    }
    
    @Override
    public OTPCategory GetOTPCategory(int uniqueID)
    {
        OTPCategory result = null;
        
        // A separate object is filled, so the search argument is never changed.
        OTPCategory category = new OTPCategory();
        category.SetUniqueID(uniqueID);
        category.ReadFromDB();
        
        if (category.InDB())
        {
            result = category;
        }
        
        return(result);
    }
    
    @Override
    public OTPCategory GetOTPCategory(String name)
    {
        OTPCategory result = null;
        
        try
        {
            // Throws on a null connection; the catch below turns that into a null result.
            Statement stmt = m_dbConnection.createStatement();
            
            // The name is passed through EncodeCharactersForSQL before it is put between quotes.
            // execute returns false when the statement yields no result set, which is logged at
            // level 2 and gives null.
            if (stmt.execute("select * from " + OTPCategory.GetOTPCategoryTableName() + " where catName = '" + OTPUtils.EncodeCharactersForSQL(name) + "'"))
            {
                ResultSet rs = stmt.getResultSet();

                // Only the first row is read, so if several categories share a name, which one is
                // returned depends on the database's row order.
                if (rs.next())
                {
                    OTPCategory testCategory = new OTPCategory();
                    testCategory.SetContents(rs);
                    result = testCategory;
                }

                rs.close();
                rs = null;
            }
            else
            {
                Log("Select category statement failed", 2);
            }
            
            stmt.close();
            stmt = null;
        }
        catch (Exception ex)
        {
            // Any failure, including SQL errors, is printed and null is returned, so callers
            // cannot tell a failure from a missing category.
            ex.printStackTrace();
        }

        return(result);
    }
    
    @Override
    public OTPCustomField GetOTPCustomField(int fieldNum, short fieldType)
    {
        // A custom field is keyed by the pair of field number and field type, and both must match
        // a stored row.
        OTPCustomField result = null;
        
        OTPCustomField field = new OTPCustomField();
        field.SetFieldNumber(fieldNum);
        field.SetFieldType(fieldType);
        field.ReadFromDB();
        
        if (field.InDB())
        {
            result = field;
        }
        
        return(result);
    }
    
    ////////////////////////////////////////////////
    // Keyword Handling Methods
    ////////////////////////////////////////////////
    
    @Override
    public OTPKeyword GetOTPKeyword(OTPKeyword searchKeyword)
    {
        // Delegates on the unique ID alone.
        return(GetOTPKeyword(searchKeyword.GetUniqueID()));
    }
    
    @Override
    public OTPKeyword GetOTPKeyword(int uniqueID)
    {
        OTPKeyword result = null;
        
        OTPKeyword keyword = new OTPKeyword();
        keyword.SetUniqueID(uniqueID);
        keyword.ReadFromDB();
        
        if (keyword.InDB())
        {
            result = keyword;
        }
        
        return(result);
    }
    
    @Override
    public OTPKeyword GetOTPKeyword(String name)
    {
        OTPKeyword result = null;
        
        try
        {
            Statement stmt = m_dbConnection.createStatement();
            
            // Same first-row-only name lookup as for categories, against the keyword table's
            // keywordName column.
            if (stmt.execute("select * from " + OTPKeyword.GetOTPKeywordTableName() + " where keywordName = '" + OTPUtils.EncodeCharactersForSQL(name) + "'"))
            {
                ResultSet rs = stmt.getResultSet();

                if (rs.next())
                {
                    OTPKeyword testKeyword = new OTPKeyword();
                    testKeyword.SetContents(rs);
                    result = testKeyword;
                }

                rs.close();
                rs = null;
            }
            else
            {
                Log("Select custom field statement failed", 2);
            }
            
            stmt.close();
            stmt = null;
        }
        catch (Exception ex)
        {
            // Errors end up as a null return, the same as "not found".
            ex.printStackTrace();
        }

        return(result);
    }
    
    ////////////////////////////////////////////////
    // Label Handling Methods
    ////////////////////////////////////////////////
    
    @Override
    public OTPLabel GetOTPLabel(OTPLabel searchLabel)
    {
        // Delegates on the unique ID alone.
        return(GetOTPLabel(searchLabel.GetUniqueID()));
    }
    
    @Override
    public OTPLabel GetOTPLabel(int uniqueID)
    {
        OTPLabel result = null;
        
        OTPLabel label = new OTPLabel();
        label.SetUniqueID(uniqueID);
        label.ReadFromDB();
        
        if (label.InDB())
        {
            result = label;
        }
        
        return(result);
    }
    
    @Override
    public OTPLabel GetOTPLabel(String name)
    {
        OTPLabel result = null;
        
        try
        {
            Statement stmt = m_dbConnection.createStatement();
            
            // The name match has no deleted filter, so it can return a label that has been
            // deleted; AddLabel relies on this to restore such labels.
            if (stmt.execute("select * from " + OTPLabel.GetOTPLabelTableName() + " where labelName = '" + OTPUtils.EncodeCharactersForSQL(name) + "'"))
            {
                ResultSet rs = stmt.getResultSet();

                if (rs.next())
                {
                    OTPLabel testLabel = new OTPLabel();
                    testLabel.SetContents(rs);
                    result = testLabel;
                }

                rs.close();
                rs = null;
            }
            else
            {
                Log("Select label statement failed", 2);
            }
            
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
     * Only builds the object; nothing is written until the caller commits it.
     */
    public OTPUser CreateOTPUser(String name, String servername)
    {
        OTPUser newUser = new OTPUser(name, servername);
        return(newUser);
    }
    
    @Override
    public OTPUserIterator GetOldOTPAllUserIterator() throws Exception
    {
        // The "Old" variant differs from GetOTPAllUserIterator only in the flags it passes: names
        // unordered, and true in the second and fifth positions.
        OTPUserIterator allusers = new OTPUserIterator(this, false, true, false, true);
        return(allusers);
    }
    
    @Override
    public OTPUserIterator GetOTPAllUserIterator(boolean orderNames, boolean bIncludeDeleted) throws Exception
    {
        // Same constructor as the other user iterators; this one passes false for the fourth flag.
        OTPUserIterator allusers = new OTPUserIterator(this, orderNames, bIncludeDeleted, false, false);
        return(allusers);
    }
    
    @Override
    public OTPUserIterator GetOTPUserIterator(boolean orderNames, boolean bIncludeDeleted) throws Exception
    {
        // Differs from GetOTPAllUserIterator only in passing true as the fourth flag.
        return(new OTPUserIterator(this, orderNames, bIncludeDeleted, true, false));
    }
    
    @Override
    public OTPGroupIterator GetOTPGroupIterator(boolean orderNames, boolean bIncludeDeleted) throws Exception
    {
        return(new OTPGroupIterator(this, orderNames, bIncludeDeleted, false));
    }
    
    @Override
    public OTPUserMessageIterator GetOTPUserMessageIterator(int nType) throws Exception
    {
        return(new OTPUserMessageIterator(this, false, nType));
    }
    
    @Override
    public OTPUserMessageIterator GetOldOTPUserMessageIterator() throws Exception
    {
        // The old-message variant passes true with a type of 0, so the type argument is not chosen
        // by the caller.
        return(new OTPUserMessageIterator(this, true, 0));
    }
    
    @Override
    public OTPUserMessageIterator GetOTPUserMessageIterator(String username) throws Exception
    {
        return(new OTPUserMessageIterator(this, username));
    }
    
    @Override
    public OTPPermissionSlipIterator GetOTPPermissionSlipIterator() throws Exception
    {
        return(new OTPPermissionSlipIterator(this));
    }
    
    @Override
    public OTPPermissionSlipIterator GetOldOTPPermissionSlipIterator() throws Exception
    {
        return(new OTPPermissionSlipIterator(this, true));
    }
    
    ////////////////////////////////////////////////
    // Event Handling Methods
    ////////////////////////////////////////////////

    @Override
    public OTPEventIterator GetOldOTPEventIterator() throws Exception
    {
        // Old event iteration passes true then false to the three-argument constructor.
        return(new OTPEventIterator(this, true, false));
    }
    
    @Override
    public OTPEventIterator GetOTPEventIterator() throws Exception
    {
        return(new OTPEventIterator(this));
    }
    
    @Override
    public OTPEventIterator GetOTPEventIterator(DateRange withinRange, Vector attendees, boolean bIncludeDeleted) throws Exception
    {
        return(new OTPEventIterator(this, withinRange, attendees, bIncludeDeleted));
    }

    @Override
    public OTPEventIterator GetOTPEventIterator(int id, boolean bLabel) throws Exception
    {
        // bLabel chooses whether id is read as a label ID (true) or a keyword ID (false); the
        // replace methods below rely on this.
        return(new OTPEventIterator(this, id, bLabel));
    }

    @Override
    public OTPContactIterator GetOTPContactIterator() throws Exception
    {
        return(new OTPContactIterator(this));
    }
    
    @Override
    public OTPContactIterator GetOldOTPContactIterator() throws Exception
    {
        return(new OTPContactIterator(this, true));
    }
    
    @Override
    public OTPContactIterator GetOTPContactIterator(int id) throws Exception
    {
        return(new OTPContactIterator(this, id));
    }
    
    @Override
    public OTPContactIterator GetOTPContactIterator(Vector users) throws Exception
    {
        return(new OTPContactIterator(this, users));
    }
    
    /**
     * Not an override; DeleteContacts uses it when no start date is given, passing true so deleted
     * contacts are included.
     */
    public OTPContactIterator GetOTPContactIterator(Vector users, int id, boolean bIncludeDeleted) throws Exception
    {
        return(new OTPContactIterator(this, users, id, bIncludeDeleted));
    }
    
    @Override
    public OTPContactIterator GetOTPContactIterator(DateRange createdWithinRange, Vector users, int id) throws Exception
    {
        // DeleteContacts uses this variant when a start date is given.
        return(new OTPContactIterator(this, createdWithinRange, users, id));
    }
    
    @Override
    public OTPCategoryIterator GetOTPCategoryIterator(boolean bOrderByName) throws Exception
    {
        return(new OTPCategoryIterator(this, bOrderByName, false));
    }

    @Override
    public OTPCategoryIterator GetOldOTPCategoryIterator() throws Exception
    {
        return(new OTPCategoryIterator(this, false, true));
    }
    
    @Override
    public OTPCustomFieldIterator GetOTPCustomFieldIterator() throws Exception
    {
        return(new OTPCustomFieldIterator(this, false));
    }

    @Override
    public OTPCustomFieldIterator GetOldOTPCustomFieldIterator() throws Exception
    {
        return(new OTPCustomFieldIterator(this, true));
    }

    @Override
    public OTPKeywordIterator GetOTPKeywordIterator(boolean bOrderByName) throws Exception
    {
        return(new OTPKeywordIterator(this, bOrderByName, false));
    }

    @Override
    public OTPKeywordIterator GetOldOTPKeywordIterator() throws Exception
    {
        return(new OTPKeywordIterator(this, false, true));
    }

    @Override
    public OTPLabelIterator GetOTPLabelIterator(boolean bOrderByName) throws Exception
    {
        return(new OTPLabelIterator(this, bOrderByName, false));
    }

    @Override
    public OTPLabelIterator GetOldOTPLabelIterator() throws Exception
    {
        return(new OTPLabelIterator(this, false, true));
    }

    @Override
    public OTPAlarmIterator GetOTPAlarmIterator() throws Exception
    {
        return(new OTPAlarmIterator(this));
    }

    @Override
    public OTPAlarmIterator GetOldOTPAlarmIterator() throws Exception
    {
        return(new OTPAlarmIterator(this, true));
    }
    
    @Override
    public OTPAlarmIterator GetOTPAlarmIterator(long time) throws Exception
    {
        // A single time value is passed with a fixed true flag.
        return(new OTPAlarmIterator(this, time, true));
    }
    
    @Override
    public OTPAlarmIterator GetOTPAlarmIterator(DateRange withinRange, Vector forName, boolean bIncludeBefore) throws Exception
    {
        return(new OTPAlarmIterator(this, withinRange, forName, bIncludeBefore));
    }

    @Override
    public void ReplaceEventKeyword(Vector oldIDs, OTPKeyword newKeyword)
    {
        // For each old keyword ID in turn, every event carrying that keyword gets newKeyword
        // (which may be null), a revision one higher and a commit, and then the old keyword is
        // deleted. For example, oldIDs [4, 7] updates and deletes keyword 4 before moving on to 7.
        // The whole run sits between SetBusy and ClearBusy, with the busy reply page set before
        // and after.
        SetBusy(9);

        OTPUtils.UpdateBusyReply("WWW/Dalbetec/keywordreplaceprocess.html");
        
        String keyName = "None";
        
        // A null newKeyword is allowed; it only changes the logged name to "None" and is passed on
        // to every event as it is.
        if (newKeyword != null)
        {
            keyName = newKeyword.GetName();
        }
        
        Log("Replacing keywords in events with " + keyName, 0);

        Enumeration ie = oldIDs.elements();

        while (ie.hasMoreElements())
        {
            // Each element must be an Integer; any other type throws ClassCastException here,
            // outside the try.
            Integer oldid = (Integer)ie.nextElement();

            try
            {
                // false selects events by keyword ID rather than label ID.
                OTPEventIterator events = GetOTPEventIterator(oldid.intValue(), false);

                while (events.hasMoreElements())
                {
                    OTPEvent event = (OTPEvent)events.nextElement();

                    event.SetEventKeyword(newKeyword);
                    // The revision is raised before the commit so the stored event carries a
                    // number above the one it was read with.
                    event.SetRevision(event.GetRevision() + 1);
                    event.Modified();
                    event.CommitToDB();
                    // The server is notified once per changed event, not once per batch.
                    GetServer().EventsChanged();
                }

                events.close();
            }
            catch(Exception e)
            {
                Log("Error getting events " + e.toString(), 2);
            }

            // This call sits outside the try, so the old keyword is deleted even when reading its
            // events failed.
            DeleteKeyword(oldid.intValue());
        }
    
        OTPUtils.UpdateBusyReply("WWW/Dalbetec/keywordreplacecomplete.html");    

        ClearBusy();
    }
    
    @Override
    public boolean AddLabel(String name, String rgbColor)
    {
        // Three outcomes: no label of that name, so a new one is created; a deleted label of that
        // name, so it is restored and revised; a live label of that name, so nothing changes and
        // false is returned. In the restore case rgbColor is not applied and the label keeps its
        // stored color.
        boolean bAdded = true;
        
        OTPLabel label = GetOTPLabel(name);
        
        if (label == null)
        {
            label = new OTPLabel(name, rgbColor);
        }
        else if (label.IsDeleted())
        {
            label.Restore();
            label.Revised();
        }
        else
        {
            // label already exists

            bAdded = false;
        }

        // Only the create and restore paths commit and notify the server.
        if (bAdded)
        {
            label.CommitToDB();

            GetServer().LabelsChanged();
        }
        
        return(bAdded);
    }
    
    @Override
    public boolean ChangeLabel(int id, String name, String rgbColor)
    {
        // Returns false when the ID is unknown or the new name belongs to another label. A name
        // lookup also finds deleted labels, so their names block a rename as well.
        boolean bChanged = true;
        
        OTPLabel label = GetOTPLabel(id);
        
        if (label == null)
        {
            bChanged = false;
        }
        else
        {
            // equals is case-sensitive, so changing only the case still runs the duplicate check.
            // When the name is unchanged the check is skipped, because the label would otherwise
            // find itself and refuse the change.
            if (!label.GetName().equals(name))
            {
                OTPLabel otherlabel = GetOTPLabel(name);

                if (otherlabel == null)
                {
                    Log("Label " + label.GetName() + " name changed to " + name, 0);

                    label.SetName(name);
                }
                else
                {
                    // label already exists

                    bChanged = false;
                }
            }
            
            // The color is set only once the name is settled, so a refused rename leaves the color
            // unchanged too.
            if (bChanged)
            {
                label.SetColor(rgbColor);
                label.Revised();

                Log("Label " + label.GetName() + " color changed", 0);
            }
        }
        
        if (bChanged)
        {
            label.CommitToDB();
            GetServer().LabelsChanged();
        }
        
        return(bChanged);
    }

    @Override
    public boolean DeleteLabel(int id)
    {
        // Returns true whenever the ID resolves, even for a label that is already deleted; the
        // label is flagged through Delete and Revised and then committed.
        OTPLabel label = GetOTPLabel(id);
        
        if (label != null)
        {
            label.Delete();
            label.Revised();
            label.CommitToDB();

            GetServer().LabelsChanged();

            Log("Label " + label.GetName() + " deleted", 0);

            return(true);
        }        
        
        return(false);
    }
    
    @Override
    public void ReplaceEventLabel(Vector oldIDs, OTPLabel newLabel)
    {
        // Same flow as ReplaceEventKeyword, but looks events up by label (true below) and logs
        // lookup errors at level 0.
        SetBusy(10);

        OTPUtils.UpdateBusyReply("WWW/Dalbetec/labelreplaceprocess.html");
        
        String labelName = "None";
        
        if (newLabel != null)
        {
            labelName = newLabel.GetName();
        }
        
        Log("Replacing labels in events with " + labelName, 0);

        Enumeration ie = oldIDs.elements();

        while (ie.hasMoreElements())
        {
            Integer oldid = (Integer)ie.nextElement();

            try
            {
                OTPEventIterator events = GetOTPEventIterator(oldid.intValue(), true);

                while (events.hasMoreElements())
                {
                    OTPEvent event = (OTPEvent)events.nextElement();

                    event.SetEventLabel(newLabel);
                    event.SetRevision(event.GetRevision() + 1);
                    event.Modified();
                    event.CommitToDB();
                    GetServer().EventsChanged();
                }

                events.close();
            }
            catch(Exception e)
            {
                Log("Error getting events " + e.toString(), 0);
            }

            // Runs even when the event lookup for this ID threw.
            DeleteLabel(oldid.intValue());
        }
    
        OTPUtils.UpdateBusyReply("WWW/Dalbetec/labelreplacecomplete.html");    

        ClearBusy();
    }
    
    @Override
    public int DeleteEvents(Date startdate, Date enddate, String attendees)
    {
        // attendees is a tab-separated list of bare user names, each qualified with the server
        // name: "alice\tbob" on server "srv" becomes ["alice@srv", "bob@srv"]. Only events that
        // overlap the range and end no later than enddate are affected. Returns the count deleted;
        // events that only lose an attendee are logged but not counted.
        int numDeleted = 0;
        int numUpdated = 0;
        
        // Both dates must be non-null: toString is called here, before the try.
        Log("DeleteEvents for: " + startdate.toString() + " - " + enddate.toString() + " attendees: " + attendees, 0);
        
        Vector<String> nameList = new Vector<String>();
        String serverName = GetServer().GetServerName();
        
        for (StringTokenizer st = new StringTokenizer(attendees, "\t"); st.hasMoreTokens(); )
        {
            nameList.addElement(st.nextToken() + "@" + serverName);
        }
        
        boolean bContactsChanged = false;
        
        DateRange dtRange = new DateRange(startdate, enddate);
        
        try
        {
            // false excludes deleted events from the scan.
            OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false);

            // Stops early once the server reports Done, leaving the rest unprocessed.
            while (e.hasMoreElements() && !GetServer().Done())
            {
                OTPEvent foundEvent = (OTPEvent)e.nextElement();
                
                // Intersecting is not enough: with a range of Jan 1 to Jan 31, an event from Jan
                // 30 to Feb 2 overlaps the range but ends after enddate, so it is left alone.
                if (foundEvent.TimesIntersect(dtRange) && (foundEvent.GetEventLastTime().getTime() <= enddate.getTime()))
                {
                    // With exactly one requested attendee on a shared event, only that person is
                    // removed. With nameList ["alice@srv"] and attendees alice and bob, alice is
                    // dropped, the revision rises and numUpdated grows. With two or more requested
                    // names, matching events are deleted outright.
                    if ((nameList.size() == 1) && (foundEvent.GetEventAttendees().size() > 1))
                    {
                        String testPath = (String)nameList.firstElement();

                        foundEvent.RemoveAttendee(testPath);

                        foundEvent.SetRevision(foundEvent.GetRevision() + 1);
                        foundEvent.Modified();
                        foundEvent.CommitToDB();

                        numUpdated++;
                    }
                    else
                    {
                        // Before the event is deleted, its ID is removed from the Vector each
                        // linked contact's GetLinkedEvents returns, and that contact is committed;
                        // IDs that resolve to no contact are skipped.
                        Vector linkedContacts = foundEvent.GetContacts();
                        String eventID = foundEvent.GetEventID();
                        Enumeration ne = linkedContacts.elements();
                        
                        while (ne.hasMoreElements())
                        {
                            String contactID = (String)ne.nextElement();
                            OTPContact contact = GetContactByUniqueID(contactID);
                        
                            if (contact != null)
                            {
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
        catch(Exception e)
        {
            Log("Error getting events to be deleted " + e.toString(), 2);
        }
        
        // Event listeners are always notified, even when nothing changed; contact listeners only
        // when a contact was edited.
        GetServer().EventsChanged();

        if (bContactsChanged)
        {
            GetServer().ContactsChanged();
        }
        
        OTPUtils.Log("Deleted " + numDeleted + " events.", 0);           
        OTPUtils.Log("Updated " + numUpdated + " events.", 0);           
        
        return(numDeleted);
    }

    @Override
    public int DeleteContacts(Date startdate, Date enddate, String owners, String category)
    {
        // owners is tab-separated and qualified with the server name just as in DeleteEvents.
        // category must be non-null, since equals is called on it. A null startdate switches to an
        // undated scan that includes deleted contacts, which the loop then skips.
        int numDeleted = 0;
        
        Log("DeleteEvents for: " + startdate + " - " + enddate + " owners: " + owners, 0);
        
        Vector<String> nameList = new Vector<String>();
        String serverName = GetServer().GetServerName();
        
        for (StringTokenizer st = new StringTokenizer(owners, "\t"); st.hasMoreTokens(); )
        {
            nameList.addElement(st.nextToken() + "@" + serverName);
        }
        
        // Both "All" and a category name that does not resolve leave 0 here, so the iterator gets
        // the same ID in either case.
        int categoryID = 0;
        
        if (!category.equals("All"))
        {
            OTPCategory otpCategory = GetOTPCategory(category);
            
            if (otpCategory != null)
            {
                categoryID = otpCategory.GetUniqueID();
            }
        }
        
        boolean bEventsChanged = false;
        
        try
        {
            OTPContactIterator contactIter;
            
            if (startdate != null)
            {
                // enddate is only used when startdate is set.
                DateRange dtRange = new DateRange(startdate, enddate);
                contactIter = GetOTPContactIterator(dtRange, nameList, categoryID);
            }
            else
            {
                contactIter = GetOTPContactIterator(nameList, categoryID, true);
            }
            
            while (contactIter.hasMoreElements())
            {
                OTPContact foundContact = (OTPContact)contactIter.nextElement();
                
                // Needed because the undated iterator was asked to include deleted contacts; this
                // keeps them from being counted or deleted again.
                if (!foundContact.IsDeleted())
                {
                    // Mirrors DeleteEvents: the contact's ID is removed from each linked event's
                    // contact list and the event is committed before the contact is deleted.
                    Vector linkedEvents = foundContact.GetLinkedEvents();
                    String contactID = foundContact.GetID();
                    Enumeration ne = linkedEvents.elements();
                    
                    while (ne.hasMoreElements())
                    {
                        String eventID = (String)ne.nextElement();
                        OTPEvent event = GetEventByUniqueID(eventID);
                        
                        if (event != null)
                        {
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
        catch(Exception e)
        {
            Log("Error getting contacts to be deleted " + e.toString(), 2);
        }
        
        if (bEventsChanged)
        {
            GetServer().EventsChanged();
        }
        
        // Contact listeners are always notified; event listeners only when an event's links were
        // edited.
        GetServer().ContactsChanged();
        
        OTPUtils.Log("Deleted " + numDeleted + " contacts.", 0);
        
        return(numDeleted);
    }

    @Override
    public void ReplaceContactOwner(Vector oldOwners, OTPUser newOwner)
    {
        // Every contact that the iterator finds for the old owners gets newOwner as creator, a
        // higher revision and a commit. newOwner must be non-null, because GetUserName is called
        // on it before the try.
        SetBusy(13);
        
        OTPUtils.UpdateBusyReply("WWW/Dalbetec/contactownerreplaceprocess.html");
        
        Log("Replacing contact owners with " + newOwner.GetUserName(), 0);
        
        try
        {
            OTPContactIterator contacts = GetOTPContactIterator(oldOwners);

            while (contacts.hasMoreElements())
            {
                OTPContact contact = (OTPContact)contacts.nextElement();

                contact.SetCreatedBy(newOwner);
                contact.SetRevision(contact.GetRevision() + 1);
                contact.Modified();
                contact.CommitToDB();

                // Notifies once per contact, as the event replace methods do.
                GetServer().ContactsChanged();
            }

            contacts.close();
        }
        catch(Exception e)
        {
            // A failure while iterating is logged at level 0. Contacts committed before the
            // failure keep their new owner, and the busy state is still cleared below.
            Log("Error getting contacts " + e.toString(), 0);
        }
        
        OTPUtils.UpdateBusyReply("WWW/Dalbetec/contactownerreplacecomplete.html");
        
        ClearBusy();

    }
}
