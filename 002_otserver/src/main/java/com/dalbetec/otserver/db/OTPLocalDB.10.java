/*
 * Applies administrative changes to sharing permissions, custom field names, categories and
 * keywords, writing each changed object through its CommitToDB call and then calling the matching
 * change hook on the server object. SetPermissionSlip does most of the work: it copies the new
 * permissions onto the stored slip for the owner/user pair and then branches on whether either
 * side matches the everyone name or is a group. Those branches delete superseded slip rows with
 * raw SQL on the shared static connection, derive member slips from group slips, and strip names
 * from users' schedule and contact view lists. Categories and keywords are soft deleted, so adding
 * a deleted name restores it instead of creating a second entry. Loops over all users stop early
 * once the server reports Done.
 */
package com.dalbetec.otserver.db;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPCategoryIterator;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPPermissionSlipIterator;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Enumeration;

/**
 * Database-side implementation of the OTPDBAccess operations used to change sharing and lookup
 * lists; every mutator here ends by calling a server change hook so the change is announced after
 * it has been written.
 */
public class OTPLocalDB extends OTPDBAccess
{
    /**
     * Name that both sides of an incoming slip are compared with, through SameName, to choose one
     * of the four SetPermissionSlip branches.
     */
    private OTPName             m_EveryOneUser              = null;
    /**
     * Static connection shared by every instance; each raw delete in SetPermissionSlip creates its
     * Statement from it, so it must already be open before a slip involving everyone or a group is
     * changed.
     */
    public static Connection m_dbConnection = null;

    /**
     * Stores one sharing grant and makes the rest of the data agree with it. The four cases are:
     * everyone to everyone, an owner to everyone, everyone to a user, and an ordinary owner/user
     * pair, where either side may be a group. Each case wraps its SQL in a try block that logs
     * failures, and existingSlip is committed and PermissionsChanged is called afterwards whether
     * or not that block succeeded.
     */
    @Override
    public void SetPermissionSlip(OTPPermissionSlip sharinginfo)
    {
        // The stored slip for this exact pair is fetched before any branch runs and takes the new
        // permissions at once; the standard branch reads its view flags, and it is written only at
        // the very end, after every delete below.
        OTPPermissionSlip existingSlip = GetPermissionSlip(sharinginfo.m_Owner, sharinginfo.m_User);
        Log("Set sharing for " + sharinginfo.toString(), 0);
        
        existingSlip.SetPermissions(sharinginfo.GetPermissions());
        
        // The two flags pick the branch; the both-everyone test must come first because either
        // single flag is also true in that case.
        boolean bOwnerEveryone = sharinginfo.m_Owner.SameName(m_EveryOneUser);
        boolean bAccessEveryone = sharinginfo.m_User.SameName(m_EveryOneUser);
        if (bAccessEveryone && bOwnerEveryone)
        {
            try
            {
                // No where clause: a new global default replaces every stored slip row of every
                // owner and user.
                String deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName();

                Statement statement = m_dbConnection.createStatement();
                statement.execute( deleteStatement );
                statement.close();
                statement=null;
                
                // View lists are trimmed only when the new default denies schedule or contact
                // viewing; a default that grants both leaves every user's lists as they are.
                if ((!sharinginfo.CanViewSchedule()) || (!sharinginfo.CanViewContacts()))
                {
                    OTPUserIterator alluser = GetOTPUserIterator(false,false);
                    // Done is checked on each pass, so a server shutdown ends the scan partway and
                    // later users keep their lists; a user who loses both views is committed
                    // twice.
                    while((alluser.hasMoreElements()) && (!GetServer().Done()))
                    {
                        OTPUser user = (OTPUser)(alluser.nextElement());
                        if (!sharinginfo.CanViewSchedule())
                        {
                            user.RemoveOtherNamesInView();
                            user.CommitToDB();
                        }
                        if (!sharinginfo.CanViewContacts())
                        {
                            user.RemoveOtherNamesInContactView();
                            user.CommitToDB();
                        }
                    }
                    alluser.close();
                }
            }
            catch (Exception e)
            {
                // Errors use log level 2 and informational messages use level 0; the method
                // carries on to the final commit after logging.
                Log( "Exception during permission changes: " + e.toString(), 2 );
                Log( "Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.", 2 );
            }
            
        }
        else if (bAccessEveryone)
        {
            // Owner shares with everyone: every slip this owner holds toward individual users is
            // deleted, and the row for the owner's everyone slip matches the same filter, so
            // existingSlip's final CommitToDB runs after these deletes.
            try
            {
                // The owner name is passed through EncodeCharactersForSQL before it is put inside
                // the quoted literal; toString is the form matched in permOwner here, while group
                // members below are matched by GetPathName.
                String ownerContent = OTPUtils.EncodeCharactersForSQL( sharinginfo.m_Owner.toString() );
                String deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permOwner = \'"+ownerContent+"\'";

                Statement statement = m_dbConnection.createStatement();
                statement.execute( deleteStatement );

                // If this lookup returns null, the next call throws, the catch below logs it, and
                // the method still goes on to commit existingSlip.
                OTPUser owner = GetOTPUser(sharinginfo.m_Owner.GetUserName(), sharinginfo.m_Owner.GetServerName());
                // A group owner's grant now covers its members, so each member's own outgoing
                // slips are deleted as well, all with the same Statement.
                if (owner.IsGroup())
                {
                    // delete all existing permissions where owner is in this group
                    Enumeration ge = owner.GetGroupList().elements();
                    while(ge.hasMoreElements())
                    {
                        OTPUser owner2 = (OTPUser)(ge.nextElement());
                        ownerContent = OTPUtils.EncodeCharactersForSQL( owner2.GetPathName() );
                        deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permOwner = \'"+ownerContent+"\'";
                        statement.execute( deleteStatement );
                    }
                    
                    // For each user, every group member other than that user has its name removed
                    // from the user's lists, so a member's own lists never lose the member's own
                    // name; the user is committed once per pass even if nothing was removed.
                    if ((!sharinginfo.CanViewSchedule()) || (!sharinginfo.CanViewContacts()))
                    {
                        OTPUserIterator alluser = GetOTPUserIterator(false,false);
                        while((alluser.hasMoreElements()) && (!GetServer().Done()))
                        {
                            OTPUser user = (OTPUser)(alluser.nextElement());

                            // An Enumeration cannot be rewound, so the member list is fetched
                            // again for each user.
                            ge = owner.GetGroupList().elements();
                            while(ge.hasMoreElements())
                            {
                                OTPUser owner2 = (OTPUser)(ge.nextElement());

                                if (!owner2.SameUser(user))
                                {
                                    if (!sharinginfo.CanViewSchedule())
                                    {
                                        user.GetUserPrefs().RemoveNameFromView(owner2.GetUserName());
                                    }                    
                                    if (!sharinginfo.CanViewContacts())
                                    {
                                        user.GetUserPrefs().RemoveNameFromContactView(owner2.GetUserName());
                                    }                    
                                }
                            }
                            user.CommitToDB();
                        }
                        alluser.close();
                    }
                }
                else
                {
                    // Individual owner who belongs to a group: for each slip the iterator yields
                    // for the group's name, a slip from this owner to that slip's user is written
                    // with the new permissions, not the group slip's. Example: the iterator yields
                    // G->A and G->B, and owner O in G sets permissions P; then O->A and O->B are
                    // committed with P.
                    if (owner.InGroup())
                    {
                        OTPUser group = GetOTPUser(owner.GetGroupName(), sharinginfo.m_Owner.GetServerName());
                        if (group != null)
                        {
                            // Handle case where owner is in a group already
                            // Loop through all sharing with group and create/update sharing from this user

                            OTPPermissionSlipIterator userperm = new OTPPermissionSlipIterator(this,group.GetName());
                            while(userperm.hasMoreElements()&& (!OTPServer.GetServer().Done()))
                            {
                                OTPPermissionSlip userslip = (OTPPermissionSlip)(userperm.nextElement());

                                OTPPermissionSlip newslip = new OTPPermissionSlip(owner.GetName(),userslip.GetSlipUser()); 
                                newslip.SetPermissions(sharinginfo.GetPermissions());
                                newslip.CommitToDB();
                            }
                            userperm.close();
                        }
                    }
                    
                    // Then the owner's name is removed from every other user's lists for each view
                    // the new grant denies.
                    if ((!sharinginfo.CanViewSchedule()) || (!sharinginfo.CanViewContacts()))
                    {
                        OTPUserIterator alluser = GetOTPUserIterator(false,false);
                        while((alluser.hasMoreElements()) && (!GetServer().Done()))
                        {
                            OTPUser user = (OTPUser)(alluser.nextElement());
                            // The owner is skipped so that the owner's own schedule and contact
                            // lists keep the owner's name.
                            if (!owner.SameUser(user))
                            {
                                if (!sharinginfo.CanViewSchedule())
                                {
                                    user.GetUserPrefs().RemoveNameFromView(owner.GetUserName());
                                    user.CommitToDB();
                                }
                                if (!sharinginfo.CanViewContacts())
                                {
                                    user.GetUserPrefs().RemoveNameFromContactView(owner.GetUserName());
                                    user.CommitToDB();
                                }
                            }
                        }
                        alluser.close();
                    }
                    
                }
                // The Statement is closed only on the success path, after every delete in this
                // branch has run.
                statement.close();
                statement=null;
            }
            catch (Exception e)
            {
                Log( "Exception during permission changes: " + e.toString(), 2 );
                Log( "Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.", 2 );
            }        
        }
        else if (bOwnerEveryone)
        {
            // Everyone shares with this user: every slip pointing at the user is deleted, because
            // the everyone grant replaces them.
            try
            {
                String userContent = OTPUtils.EncodeCharactersForSQL( sharinginfo.m_User.toString() );
                String deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permUser = \'"+userContent+"\'";

                Statement statement = m_dbConnection.createStatement();
                statement.execute( deleteStatement );
                
                OTPUser user = GetOTPUser(sharinginfo.m_User.GetUserName(), sharinginfo.m_User.GetServerName());
                // For a group recipient, rows pointing at each member are deleted too, and each
                // member's lists are trimmed for denied views before the group's own lists are.
                if (user.IsGroup())
                {
                    // delete all existing permissions where user is in this group
                    Enumeration ge = user.GetGroupList().elements();
                    while(ge.hasMoreElements())
                    {
                        OTPUser user2 = (OTPUser)(ge.nextElement());
                        userContent = OTPUtils.EncodeCharactersForSQL( user2.GetPathName() );
                        deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permUser = \'"+userContent+"\'";
                        statement.execute( deleteStatement );
                        if (!sharinginfo.CanViewSchedule())
                        {
                            user2.RemoveOtherNamesInView();
                            user2.CommitToDB();
                        }
                        if (!sharinginfo.CanViewContacts())
                        {
                            user2.RemoveOtherNamesInContactView();
                            user2.CommitToDB();
                        }
                    }
                    
                    if (!sharinginfo.CanViewSchedule())
                    {
                        user.RemoveOtherNamesInView();
                        user.CommitToDB();
                    }
                    if (!sharinginfo.CanViewContacts())
                    {
                        user.RemoveOtherNamesInContactView();
                        user.CommitToDB();
                    }
                }
                else
                {
                    // Individual recipient: its lists are trimmed first, then group slips are
                    // copied down to it if it belongs to a group.
                    if (!sharinginfo.CanViewSchedule())
                    {
                        user.RemoveOtherNamesInView();
                        user.CommitToDB();
                    }
                    if (!sharinginfo.CanViewContacts())
                    {
                        user.RemoveOtherNamesInContactView();
                        user.CommitToDB();
                    }
                    
                    // For each slip the iterator yields for the user's group, a slip from that
                    // slip's owner to this user is written with the new everyone permissions.
                    if (user.InGroup())
                    {
                        OTPUser group = GetOTPUser(user.GetGroupName(), sharinginfo.m_User.GetServerName());
                        if (group != null)
                        {
                            // Handle case where user is in a group already
                            // Loop through all sharing with group and create/update sharing to this user

                            OTPPermissionSlipIterator userperm = new OTPPermissionSlipIterator(this,group.GetName());
                            while(userperm.hasMoreElements()&& (!OTPServer.GetServer().Done()))
                            {
                                OTPPermissionSlip userslip = (OTPPermissionSlip)(userperm.nextElement());

                                OTPPermissionSlip newslip = new OTPPermissionSlip(userslip.GetSlipOwner(),user.GetName()); 
                                newslip.SetPermissions(sharinginfo.GetPermissions());
                                newslip.CommitToDB();
                            }
                            userperm.close();
                        }
                    }                    
                }
                // The Statement is closed before the slips from everyone are re-added, since that
                // step writes through CommitToDB and does not use it.
                statement.close();
                statement=null;
                
                // Add slips from everyone to this user
                OTPPermissionSlipIterator userperm = new OTPPermissionSlipIterator(this,new OTPName("Everyone",sharinginfo.m_Owner.GetServerName()));
                while(userperm.hasMoreElements()&& (!OTPServer.GetServer().Done()))
                {
                    OTPPermissionSlip userslip = (OTPPermissionSlip)(userperm.nextElement());

                    OTPPermissionSlip newslip = new OTPPermissionSlip(userslip.GetSlipOwner(),user.GetName()); 
                    newslip.SetPermissions(sharinginfo.GetPermissions());
                    newslip.CommitToDB();
                }
                userperm.close();
            }
            catch (Exception e)
            {
                Log( "Exception during permission changes: " + e.toString(), 2 );
                Log( "Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.", 2 );
            }
            
        }
        else // standard permission slip changes
        {
            // Standard branch: owner and user are both named accounts, and either one may be a
            // group.
            OTPUser owner = GetOTPUser(sharinginfo.m_Owner.GetUserName(), sharinginfo.m_Owner.GetServerName());
            OTPUser user = GetOTPUser(sharinginfo.m_User.GetUserName(), sharinginfo.m_User.GetServerName());
            
            // A plain pair, where neither side is a group, needs no deletes. Example: Alice shares
            // with Bob and the slip now denies schedule viewing, so Alice's user name is removed
            // from Bob's schedule view and Bob is committed.
            if ((user == null) || (owner == null) || (!user.IsGroup() && !owner.IsGroup()))
            {
                if (!existingSlip.CanViewSchedule())
                {
                    user.GetUserPrefs().RemoveNameFromView(sharinginfo.m_Owner.GetUserName());
                    user.CommitToDB();
                }
                if (!existingSlip.CanViewContacts())
                {
                    user.GetUserPrefs().RemoveNameFromContactView(sharinginfo.m_Owner.GetUserName());
                    user.CommitToDB();
                }
            }
            else // One or both are in groups
            {
                // At least one side is a group, so slips between the other side and each member
                // are deleted, because the group-level slip now governs them.
                try
                {
                    String userContent=null;
                    String ownerContent=null;
                    String deleteStatement=null;

                    // One Statement serves every delete in this branch and is closed at the end of
                    // the try block.
                    Statement statement = m_dbConnection.createStatement();

                    // User is a group: for each member other than the owner, the owner-to-member
                    // row is deleted and the member's lists are trimmed of the owner's name, or of
                    // each owner member's name when the owner is a group as well.
                    if (user.IsGroup())
                    {
                        // delete all existing permissions where user is in this group
                        ownerContent = OTPUtils.EncodeCharactersForSQL( owner.GetPathName() );

                        Enumeration ge = user.GetGroupList().elements();
                        while(ge.hasMoreElements())
                        {
                            OTPUser user2 = (OTPUser)(ge.nextElement());
                            // Skipping the owner avoids deleting or trimming a row in which one
                            // account would share with itself.
                            if (!user2.SameUser(owner))
                            {
                                userContent = OTPUtils.EncodeCharactersForSQL( user2.GetPathName() );
                                ownerContent = OTPUtils.EncodeCharactersForSQL( owner.GetPathName() );

                                deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permOwner = \'"+ownerContent+"\' and permUser = \'"+userContent+"\'";
                                statement.execute( deleteStatement );

                                if (!owner.IsGroup())
                                {
                                    if (!existingSlip.CanViewSchedule())
                                    {
                                        user2.GetUserPrefs().RemoveNameFromView(owner.GetUserName());
                                        user2.CommitToDB();
                                    }
                                    if (!existingSlip.CanViewContacts())
                                    {
                                        user2.GetUserPrefs().RemoveNameFromContactView(owner.GetUserName());
                                        user2.CommitToDB();
                                    }                    
                                }
                                else
                                {
                                    // delete all existing permissions where owner is in this group
                                    Enumeration oge = owner.GetGroupList().elements();
                                    // Both sides are groups, so every owner-member to user-member
                                    // pair is deleted except a person paired with themself.
                                    // Example: owner group {A,B} and user group {B,C}. For member
                                    // B: owner->B, then A->B (B->B skipped). For member C:
                                    // owner->C, A->C, B->C.
                                    while(oge.hasMoreElements())
                                    {
                                        OTPUser owner2 = (OTPUser)(oge.nextElement());
                                        if (user2.SameUser(owner2))
                                        {
                                            continue;
                                        }
                                        ownerContent = OTPUtils.EncodeCharactersForSQL( owner2.GetPathName() );

                                        deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permOwner = \'"+ownerContent+"\' and permUser = \'"+userContent+"\'";
                                        statement.execute( deleteStatement );
                                        
                                        if (!existingSlip.CanViewSchedule())
                                        {
                                            user2.GetUserPrefs().RemoveNameFromView(owner2.GetUserName());
                                            user2.CommitToDB();
                                        }
                                        if (!existingSlip.CanViewContacts())
                                        {
                                            user2.GetUserPrefs().RemoveNameFromContactView(owner2.GetUserName());
                                            user2.CommitToDB();
                                        }                    
                                    }
                                }
                            }

                            // This step sits inside the member loop, so the group's own lists are
                            // trimmed of the owner name and committed once for each member.
                            if (!existingSlip.CanViewSchedule())
                            {
                                user.GetUserPrefs().RemoveNameFromView(owner.GetUserName());
                                user.CommitToDB();
                            }
                            if (!existingSlip.CanViewContacts())
                            {
                                user.GetUserPrefs().RemoveNameFromContactView(owner.GetUserName());
                                user.CommitToDB();
                            }                    
                        }
                    }
                    
                    // Owner is a group: for each member other than the user, the member-to-user
                    // row is deleted; the recipient is matched by GetPathName, the same form used
                    // for owners.
                    if (owner.IsGroup())
                    {
                        // delete all existing permissions where owner is in this group
                        userContent = OTPUtils.EncodeCharactersForSQL( user.GetPathName() );

                        Enumeration ge = owner.GetGroupList().elements();
                        while(ge.hasMoreElements())
                        {
                            OTPUser owner2 = (OTPUser)(ge.nextElement());
                            // A member who is the recipient is skipped, so no self-sharing row is
                            // touched.
                            if (owner2.SameUser(user))
                            {
                                continue;
                            }
                        
                            ownerContent = OTPUtils.EncodeCharactersForSQL( owner2.GetPathName() );
                            deleteStatement = "delete from "+OTPPermissionSlip.GetOTPPermissionSlipTableName()+" where permOwner = \'"+ownerContent+"\' and permUser = \'"+userContent+"\'";
                            statement.execute( deleteStatement );
                            
                            // Individual recipient: each owner member's name is removed from its
                            // lists for each denied view.
                            if (!user.IsGroup())
                            {
                                if (!existingSlip.CanViewSchedule())
                                {
                                    user.GetUserPrefs().RemoveNameFromView(owner2.GetUserName());
                                    user.CommitToDB();
                                }
                                if (!existingSlip.CanViewContacts())
                                {
                                    user.GetUserPrefs().RemoveNameFromContactView(owner2.GetUserName());
                                    user.CommitToDB();
                                }
                                
                                // Handle case where user is in a group already
                                // Loop through all sharing with group and create/update sharing to this user
                                if (user.InGroup())
                                {
                                    // Recipient also in a group: for each slip the two-name
                                    // iterator yields for this owner member and that group, a
                                    // direct owner-member-to-user slip is written with the new
                                    // permissions.
                                    OTPUser group = GetOTPUser(user.GetGroupName(), sharinginfo.m_User.GetServerName());
                                    if (group != null)
                                    {
                                        OTPPermissionSlipIterator userperm = new OTPPermissionSlipIterator(this,owner2.GetName(),group.GetName());
                                        while(userperm.hasMoreElements()&& (!OTPServer.GetServer().Done()))
                                        {
                                            OTPPermissionSlip userslip = (OTPPermissionSlip)(userperm.nextElement());

                                            OTPPermissionSlip newslip = new OTPPermissionSlip(owner2.GetName(),user.GetName()); 
                                            newslip.SetPermissions(sharinginfo.GetPermissions());
                                            newslip.CommitToDB();
                                        }
                                        userperm.close();
                                    }
                                }
                            }
                        }
                    }
                    // Closed only when every delete in this branch has succeeded.
                    statement.close();
                    statement=null;
                    
                }
                catch (Exception e)
                {
                    Log( "Exception during permission changes: " + e.toString(), 2 );
                    Log( "Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.", 2 );
                }

                
            }
        }
        
        // The updated pair slip is written last, so none of the deletes above can remove it after
        // it is saved, and then the server is told that permissions changed.
        existingSlip.CommitToDB();
        GetServer().PermissionsChanged();    
    }

    /**
     * Sets the display name of a custom field identified by its number and type, creating a new
     * object when none exists. Nothing is written or announced unless the name differs, and the
     * method always returns true. Type 1 is logged as an event field, and any other value as a
     * contact field.
     */
    @Override
    public boolean SetOTPCustomField(int nFieldNum, short fieldType, String name)
    {
        OTPCustomField field = GetOTPCustomField(nFieldNum, fieldType);
        if (field == null)
        {
            field = new OTPCustomField();
            field.SetFieldNumber(nFieldNum);
            field.SetFieldType(fieldType);
        }
        
        // Equal names skip the commit, the server hook and the log entry, so setting a field to
        // its current name has no effect; a field created above is written only when it passes
        // this same check.
        if (!field.GetName().equals(name))
        {
            field.SetName(name);
            field.Revised();
            field.CommitToDB();

            GetServer().CustomFieldChanged();
            Log("Changed "+(fieldType == 1 ? "event " : "contact ")+"custom field "+nFieldNum+" to "+name, 0);
        }
        
        return true;    
    }

    /**
     * Adds a category by name. It returns true after creating a new one or restoring a
     * soft-deleted one, and false when an active category already has the name; nothing is written
     * in that case.
     */
    @Override
    public boolean AddCategory(String name)
    {
        boolean bAdded = true;
        OTPCategory category = GetOTPCategory(name);
        if (category == null)
        {
            // A new category is committed below without Revised, unlike the restore path.
            category = new OTPCategory(name);
        }
        else if (category.IsDeleted())
        {
            // A deleted category is brought back rather than duplicated, so its id is kept.
            category.Restore();
            category.Revised();
        }
        else
        {
            bAdded = false;
        }
        
        if (bAdded)
        {
            category.CommitToDB();
            GetServer().CategoryChanged();
        }
        return bAdded; 
    }
    /**
     * Renames a category by id. It returns false when the id is unknown or another category
     * already has the new name. If the name is unchanged it still commits and calls
     * CategoryChanged, returning true.
     */
    @Override
    public boolean ChangeCategory(int id, String name)
    {
        boolean bChanged = true;
        OTPCategory category = GetOTPCategory(id);
        if (category == null)
        {
            bChanged = false;
        }
        else if (!category.GetName().equals(name))
        {
            // The name lookup guards against two categories with one name; because the equality
            // check comes first, a category is never rejected for clashing with its own name.
            OTPCategory othercat = GetOTPCategory(name);
            if (othercat == null)
            {
                Log("Category "+category.GetName()+" changed to "+name, 0);
                category.SetName(name);
                category.Revised();
            }
            else
            {
                bChanged = false;
            }
        }
        if (bChanged)
        {
            category.CommitToDB();
            GetServer().CategoryChanged();
        }
        return bChanged; 
    }
    /**
     * Makes the named category the only default, or clears every default when the name is none in
     * any case, so a category actually named none cannot be chosen this way. An unknown name
     * returns false before any existing default is cleared.
     */
    @Override
    public boolean ChangeDefaultCategory(String name)
    {
        boolean bChanged = true;
        boolean bNone = false;
        
        if (name.equalsIgnoreCase("none"))
        {
            bNone = true;
        }
        
        OTPCategory newcategory = null;
        if (!bNone)
        {
            newcategory = GetOTPCategory(name);
            if (newcategory == null)
            {
                bChanged = false;
            }
        }
        if (bChanged)
        {
            try
            {
                // Every current default is cleared first, each with its own commit and
                // CategoryChanged call. Doing this before setting the new default means a category
                // that is already the default gets cleared and then set again, instead of being
                // left cleared.
                OTPCategoryIterator cats = GetOTPCategoryIterator(false);
                while(cats.hasMoreElements())
                {
                    OTPCategory cat = (OTPCategory)(cats.nextElement()); 
                    if (cat.IsDefault())
                    {
                        cat.SetDefault(false);
                        cat.Revised();
                        cat.CommitToDB();
                        GetServer().CategoryChanged();
                    }
                }
                cats.close();
            }
            catch (Exception ex)
            {
                // A failure while clearing is only logged; the new default is still set, so two
                // defaults can remain.
                Log("Error updating default category "+ex.toString(), 2);
            }
            
            if (!bNone)
            {
                newcategory.SetDefault(true);
                newcategory.Revised();
                newcategory.CommitToDB();
                
                GetServer().CategoryChanged();

                Log("Default category changed to "+newcategory.GetName(), 0);
            }
            else
            {
                Log("Default category changed to none", 0);
            }
            
        }
        return bChanged; 
    }
    /**
     * Soft deletes a category by id through its deleted flag, so AddCategory with the same name
     * can restore it later; it returns false when the id is unknown.
     */
    @Override
    public boolean DeleteCategory(int id)
    {
        OTPCategory category = GetOTPCategory(id);
        if (category != null)
        {
            category.Delete();
            category.Revised();
            category.CommitToDB();
            GetServer().CategoryChanged();
            Log("Category "+category.GetName()+" deleted", 0);
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * Keyword counterpart of AddCategory: it creates a new keyword, restores a soft-deleted one,
     * or returns false without writing when an active keyword has the name, and it calls
     * KeywordsChanged on success.
     */
    @Override
    public boolean AddKeyword(String name)
    {
        boolean bAdded = true;
        OTPKeyword keyword = GetOTPKeyword(name);
        if (keyword == null)
        {
            keyword = new OTPKeyword(name);
        }
        else if (keyword.IsDeleted())
        {
            keyword.Restore();
            keyword.Revised();
        }
        else
        {
            bAdded = false;
        }
        
        if (bAdded)
        {
            keyword.CommitToDB();
            GetServer().KeywordsChanged();
        }
        return bAdded; 
    }

    /**
     * Keyword counterpart of ChangeCategory: it fails on an unknown id or a clash with another
     * keyword's name. An unchanged name still commits and calls KeywordsChanged.
     */
    @Override
    public boolean ChangeKeyword(int id, String name)
    {
        boolean bChanged = true;
        OTPKeyword keyword = GetOTPKeyword(id);
        if (keyword == null)
        {
            bChanged = false;
        }
        else if (!keyword.GetName().equals(name))
        {
            OTPKeyword otherkeyword = GetOTPKeyword(name);
            if (otherkeyword == null)
            {
                Log("Keyword "+keyword.GetName()+" changed to "+name, 0);
                keyword.SetName(name);
                keyword.Revised();
            }
            else
            {
                bChanged = false;
            }
        }
        
        if (bChanged)
        {
            keyword.CommitToDB();
            GetServer().KeywordsChanged();
        }
        return bChanged; 
    }

    /**
     * Soft deletes a keyword by id, so AddKeyword can restore it later; it returns false when no
     * keyword has the id.
     */
    @Override
    public boolean DeleteKeyword(int id)
    {
        OTPKeyword keyword = GetOTPKeyword(id);
        if (keyword != null)
        {
            keyword.Delete();
            keyword.Revised();
            keyword.CommitToDB();
            GetServer().KeywordsChanged();
            Log("Keyword "+keyword.GetName()+" deleted", 0);
            return true;
        }
        else
        {
            return false;
        }
    }

}
