/*
 * Keeps part of the server's runtime configuration and builds HTML fragments for its web pages.
 * The setters for backup, web export and Palm sync settings store the new object in a field, then
 * copy its values into fServerProperties under that object's lock and set fSettingsDirty. The menu
 * builders walk database iterators from GetDBAccess(), filter the records and append HTML-encoded
 * OPTION elements to a StringBuffer. A database error is logged and the options built so far are
 * returned. The file helpers resolve backup and export paths, falling back to fixed locations
 * under the Jigsaw root or the working directory when a configured directory is empty, and
 * WriteCalendarButtonBarPage assembles a page from these pieces.
 */
package com.dalbetec.otserver;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.clientsupport.OTPConnectedUser;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPCategoryIterator;
import com.dalbetec.otserver.db.objects.OTPGroupIterator;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPKeywordIterator;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPLabelIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.settings.BackupSettings;
import com.dalbetec.otserver.settings.PalmSyncSettings;
import com.dalbetec.otserver.settings.WebExportSettings;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSessionManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import org.w3c.jigsaw.http.httpd;

/**
 * Runs as a thread; ExportEventData checks Done() between users so that a long export can end
 * early.
 */
public class OTPServer extends Thread
{
    // For interactions with the web client
    private httpd           fJigsawServer    = null;
    /**
     * Tracks web client sessions; GetConnectedWebClientUsers locks this object while it reads the
     * client list.
     */
    private ClientSessionManager fWebClientManager = null;

    /**
     * Key/value settings copied from the settings objects; every setter here locks this object
     * before writing, so the same lock also guards the writes to fSettingsDirty.
     */
    private Properties              fServerProperties;
    /**
     * Marks that fServerProperties has changed; each setter sets it while holding the properties
     * lock.
     */
    private boolean                 fSettingsDirty         = false;

    /**
     * Live list of connected users; GetConnectedUsers hands out copies taken under its lock.
     */
    private Vector<OTPConnectedUser> fConnectedUsers     = null;


    /**
     * Replaced whole by SetWebExportSettings; GetWebExportSettings returns this same shared
     * object.
     */
    private WebExportSettings    fWebExportSettings   = null;
    /**
     * Replaced whole by SetBackupSettings and changed in place by SetBackupDirectoryToDefault.
     */
    private BackupSettings       fBackupSettings      = null;
    /**
     * Replaced whole by SetPalmSyncSettings; GetPalmSyncSettings returns this same shared object.
     */
    private PalmSyncSettings     m_palmSyncSettings   = null;
    /**
     * Last menu from GetNamesMenu, GetViewableNamesMenu or GetViewableContactNamesMenu; each of
     * these calls overwrites it.
     */
    private String          fNamesMenu       = null;
    /**
     * Last menu produced by GetExportMenu.
     */
    private String          fExportMenu      = null;
    /**
     * Names menu that the latest WriteCalendarButtonBarPage put into the button bar page.
     */
    private String          m_CalendarButtonBarMenu = null;

    /**
     * Reads the autobackup property under the properties lock. A missing value means true, "1"
     * means true and any other integer means false; a non-numeric value makes Integer.parseInt
     * throw NumberFormatException to the caller.
     */
    public boolean DoAutoBackup()
    {
        boolean destbackup = true;
        synchronized( fServerProperties )
        {
            String backupstring = fServerProperties.getProperty("autobackup");
            if (backupstring != null)
            {
                destbackup = (Integer.parseInt(backupstring) == 1);
            }
        }
        return destbackup;
    }

    /**
     * Stores the flag as "1" or "0", the two values DoAutoBackup interprets, and marks the
     * settings dirty in the same locked block.
     */
    public void SetAutoBackup(boolean autoBackup)
    {
        synchronized( fServerProperties )
        {
            if (autoBackup)
                fServerProperties.put("autobackup", String.valueOf(1));
            else
                fServerProperties.put("autobackup", String.valueOf(0));
            
            fSettingsDirty = true;
        }	
    }

    /**
     * Replaces the backup settings and copies the start hour, interval and directory into
     * backupstart, backupinterval and backupdirectory; the two locks are taken one after the
     * other, never nested.
     */
    public void SetBackupSettings(BackupSettings newSettings)
    {
        // Locks the server object while the field is replaced, so concurrent setters exclude
        // each other even before any settings were assigned.
        synchronized( this )
        {
            fBackupSettings = newSettings;
        }
    	
        synchronized( fServerProperties )
        {
            fServerProperties.put("backupstart", String.valueOf(newSettings.GetBackupStartHour()));
            fServerProperties.put("backupinterval", String.valueOf(newSettings.GetBackupInterval()));
            fServerProperties.put("backupdirectory", newSettings.GetBackupDirectory());
            
            fSettingsDirty = true;
        }
    }
    
    /**
     * Returns the shared settings object itself, not a copy; the lock on it is released as soon as
     * the method returns, so callers read and change it without holding that lock.
     */
    public BackupSettings GetBackupSettings()
    {
        synchronized( fBackupSettings )
        {
            return fBackupSettings;
        }
    }
    
    public String GetDefaultBackupDirectory()
    {
        // Relative to the process working directory, e.g. "/opt/ot/OTBackups/", so it changes if
        // the server is started from another directory.
        String backupDirectory = System.getProperty("user.dir") + "/OTBackups/";
        return backupDirectory;
    }
    
    /**
     * An empty configured directory means the default: "" becomes user.dir + "/OTBackups/", while
     * "/mnt/bk/" is kept as it is.
     */
    public String GetBackupDirectory()
    {
        String backupDirectory = GetBackupSettings().GetBackupDirectory();    
        if (backupDirectory.length() == 0)
            backupDirectory = GetDefaultBackupDirectory();
    
        return backupDirectory;
    }
    
    /**
     * Writes the default path into the existing settings object under that object's lock, then
     * copies the value back into the backupdirectory property under the properties lock.
     */
    public void SetBackupDirectoryToDefault()
    {
        synchronized( fBackupSettings )
        {
            fBackupSettings.SetBackupDirectory(GetDefaultBackupDirectory());
        }
        
        synchronized( fServerProperties )
        {
            fServerProperties.put(
        		"backupdirectory",
        		fBackupSettings.GetBackupDirectory());
        
            fSettingsDirty = true;		
        }
    }

    /**
     * Joins directory and file name by plain string concatenation, so the directory must end with
     * a separator: "/opt/ot/OTBackups/" + "db.bak" gives "/opt/ot/OTBackups/db.bak", but a
     * configured "/mnt/bk" would give "/mnt/bkdb.bak".
     */
    public File GetBackupFile(String saveName)
    {
        String backupDirectory = GetBackupDirectory();
        File backupdir = null;
        backupdir = new File(backupDirectory + saveName);
        return backupdir;
    }
    
    /**
     * Builds OPTION elements for users on this server. The leading option depends on the flags:
     * startwithblankname gives a selected blank option; otherwise an empty nameselected gives a
     * selected "Select Name", and a non-empty one gives no leading option. With includeEveryone an
     * "Everyone" entry follows, selected when nameselected is "Everyone".
     */
    public String GetNamesMenu(
            String nameselected,
            boolean includeEveryone,
            boolean convertSpaces,
            boolean onlyForExport,
            boolean startwithblankname,
            boolean peopleOnly,
            Vector exceptFor)
    {
        StringBuffer tmpmenu = new StringBuffer(128);
    
        boolean selectFirstName = (nameselected.length() == 0);
        if (startwithblankname)
            tmpmenu.append("\n<OPTION SELECTED>     </OPTION>");
        else if (selectFirstName)
            tmpmenu.append("\n<OPTION SELECTED>Select Name</OPTION>");
        
        if (includeEveryone)
        {
            if (nameselected.equals("Everyone"))
                tmpmenu.append("\n<OPTION SELECTED>Everyone</OPTION>");
            else
                tmpmenu.append("\n<OPTION>Everyone</OPTION>");			   
        }
        
        String serverName = GetServerName();
        
        try
        {
            OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(true, false);
            while(useriter.hasMoreElements())
            {
                OTPUser myUser = (OTPUser)useriter.nextElement();
                // A user is skipped in this order: export required but off; GetServerName()
                // non-null and different from the user's server; listed in exceptFor; or, with
                // peopleOnly, a type other than "Person".
                if (onlyForExport && myUser.ExportEvents() == false)
                    continue;
    
                if (serverName != null && 
                    myUser.GetServerName().equals(serverName) == false)
                    continue;
                
                boolean bAdd = true;
                String username = myUser.GetUserName();
                
                if (exceptFor != null && exceptFor.contains(username))
                    bAdd = false;
                
                if (peopleOnly && bAdd == true)
                    bAdd = myUser.GetUserType().equals("Person");
                    
                if (bAdd)
                {
                    // The selection test uses the raw name before spaces are converted, so
                    // nameselected must contain spaces: "Ann Lee" selects the option shown as
                    // Ann_Lee.
                    if (username.equals(nameselected))
                        tmpmenu.append("\n<OPTION SELECTED>");
                    else
                        tmpmenu.append("\n<OPTION>");
        
                    if (convertSpaces == true)
                    	username = OTPUtils.ReplaceToken(username, " ", "_");
                    
                    tmpmenu.append(OTPUtils.EncodeForHTML(username));			   
                    tmpmenu.append("</OPTION>");
                }
            }
            useriter.close();
        }
        catch(Exception e)
        {
            // Any failure, including one raised by the iterator, is logged at level 2, and the
            // options appended so far are still returned and cached.
            Log("Error getting users for menu " + e.toString(), 2);
        }
    
        // Cached in fNamesMenu, replacing whatever the previous names-menu call stored there.
        fNamesMenu = tmpmenu.toString();
        return fNamesMenu;
    }
    
    /**
     * Lists users on this server whose sharing permission lets nameselected view their schedule.
     * With an empty nameselected no permission check is made, so every user on this server who is
     * not in exceptFor is listed. No option is marked selected and no leading option is added.
     */
    public String GetViewableNamesMenu(String nameselected, Vector exceptFor)
    {
        StringBuffer tmpmenu = new StringBuffer(128);
    
        String serverName = GetServerName();
    
        try
        {
            OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(true, false);
            while(useriter.hasMoreElements())
            {
                OTPUser myUser = (OTPUser)useriter.nextElement();
                // does the name have view permission?
    
                boolean bAdd = true;
                if (nameselected.length() > 0)
                {
                    // GetSharing receives the listed user's name first and nameselected on this
                    // server second, with one call for each user.
                    OTPPermissionSlip sessionuserSlip = 
                        GetServer().GetSharing(
                                myUser.GetName(), 
                                new OTPName(nameselected, serverName));
                
                    if (sessionuserSlip.CanViewSchedule() == false)
                        bAdd = false;
    
                }
                
                // The server filter runs after the permission lookup, so users on other servers
                // still cost a GetSharing call.
                if (bAdd && serverName != null && 
                    myUser.GetServerName().equals(serverName) == false)
                    bAdd = false;
                
                if (bAdd)
                {
                    String username = myUser.GetUserName();
    
                    if (exceptFor != null && exceptFor.contains(username))
                        bAdd = false;
                    
                    if (bAdd)
                    {
                        tmpmenu.append("\n<OPTION>");
                        tmpmenu.append(OTPUtils.EncodeForHTML(username));			   
                        tmpmenu.append("</OPTION>");
                    }
                }
            }
            useriter.close();
        }
        catch(Exception e)
        {
            Log("Error getting users for menu " + e.toString(), 2);
        }
    
        fNamesMenu = tmpmenu.toString();
        return fNamesMenu;
    }
    
    /**
     * Works like GetViewableNamesMenu, but checks CanViewContacts and keeps only users whose type
     * is "Person".
     */
    public String GetViewableContactNamesMenu(String nameselected, Vector exceptFor)
    {
        StringBuffer tmpmenu = new StringBuffer(128);
        
        String serverName = GetServerName();
    
        try
        {
            OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(true, false);
    
            while(useriter.hasMoreElements())
            {
                OTPUser myUser = (OTPUser)useriter.nextElement();
                // does the name have view permission?
    
                boolean bAdd = true;
                if (nameselected.length() > 0)
                {
                    OTPPermissionSlip sessionuserSlip = 
                        GetServer().GetSharing(
                                myUser.GetName(), 
                                new OTPName(nameselected, serverName));
                
                    if (sessionuserSlip.CanViewContacts() == false)
                        bAdd = false;
    
                }
                
                if (bAdd && serverName != null && 
                    myUser.GetServerName().equals(serverName) == false)
                    bAdd = false;
                
                if (bAdd)
                {
                    String username = myUser.GetUserName();
    
                    if (exceptFor != null && exceptFor.contains(username))
                        bAdd = false;
                    
                    if (bAdd)
                    	bAdd = myUser.GetUserType().equals("Person");
                    
                    if (bAdd)
                    {
                        tmpmenu.append("\n<OPTION>");
                        tmpmenu.append(OTPUtils.EncodeForHTML(username));			   
                        tmpmenu.append("</OPTION>");
                    }
                }
            }
            useriter.close();
        }
        catch(Exception e)
        {
            Log("Error getting users for menu " + e.toString(), 2);
        }
    
        fNamesMenu = tmpmenu.toString();
        return fNamesMenu;
    }
    
    /**
     * Lists every ICU time zone ID. The option equal to zonename is selected, compared exactly and
     * case-sensitively, so an unknown or null zonename selects none.
     */
    public String GetZonesMenu(String zonename)
    {
        StringBuffer tmpmenu = new StringBuffer(128);
    
        String[] zones = TimeZone.getAvailableIDs();
        // sort the zone names and remove duplicates
        TreeSet<String> sortedZones = new TreeSet<String>();
        for (int i = 0 ; i < zones.length; i++)
            sortedZones.add(zones[i]);
            
        // TreeSet iterates in natural String order, so "America/..." entries come before
        // "Europe/..." and uppercase letters sort before lowercase.
        Iterator zi = sortedZones.iterator();
        while(zi.hasNext())
        {
            String curzone = (String)zi.next();
            if (curzone.equals(zonename))
                tmpmenu.append("\n<OPTION SELECTED>");
            else
                tmpmenu.append("\n<OPTION>");
            
            tmpmenu.append(OTPUtils.EncodeForHTML(curzone));	   		   			
            tmpmenu.append("</OPTION>"); 
        }
    
        return tmpmenu.toString();
    }
    
    /**
     * A selected "All" option comes first, followed by every user on this server with no further
     * filtering; the result is cached in fExportMenu.
     */
    public String GetExportMenu()
    {
        StringBuffer tmpmenu = new StringBuffer(128);
    
        tmpmenu.append("\n<OPTION SELECTED>All</OPTION>");		
        try
        {
            OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator(true, false);
            String serverName = GetServerName();
    
            while(useriter.hasMoreElements())
            {
                OTPUser myUser = (OTPUser)useriter.nextElement();
                if (serverName != null && myUser.GetServerName().equals(serverName) == false)
                    continue;
    
                String username = myUser.GetUserName();
                tmpmenu.append("\n<OPTION>");
                tmpmenu.append(OTPUtils.EncodeForHTML(username));
                tmpmenu.append("</OPTION>");
            }
            useriter.close();
        }
        catch(Exception e)
        {
            Log("Error getting users for menu " + e.toString(), 2);
        }
        
        fExportMenu = tmpmenu.toString();
        return fExportMenu;
    }
    
    /**
     * Builds a file name from the current month, day, hour and minute with no zero padding: March
     * 5 at 14:07 gives "Export35147.xml".
     */
    public String GetDefaultExportName()
    {
        String exportname = new String("Export");
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; the trailing "" turns the sum into a string
        // before it is appended.
        exportname += today.get(Calendar.MONTH)+1 + "";
        exportname += today.get(Calendar.DATE);
        exportname += today.get(Calendar.HOUR_OF_DAY);
        exportname += today.get(Calendar.MINUTE);
        exportname += ".xml";
    
        return exportname;
    }
    
    /**
     * Lists groups, each option selected when its name equals nameselected. With an empty
     * nameselected the leading option is a selected "All" if bUseAll, else a selected "Select
     * Name" if bUseSelectName, else a selected "None". With a non-empty nameselected it is an
     * unselected "All" if bUseAll, an unselected "None" if neither flag is set, and nothing when
     * only bUseSelectName is set.
     */
    public String GetGroupsMenu(String nameselected, boolean bUseAll, boolean bUseSelectName)
    {
        StringBuffer tmpmenu = new StringBuffer(128);
    
        boolean selectFirstName = (nameselected.length() == 0);
        if (selectFirstName)
        {
            if (bUseAll)
                tmpmenu.append("\n<OPTION SELECTED>All</OPTION>");
            else if (bUseSelectName)
	            tmpmenu.append("\n<OPTION SELECTED>Select Name</OPTION>");
	        else
	            tmpmenu.append("\n<OPTION SELECTED>None</OPTION>");
        }
        else if (bUseAll)
        	tmpmenu.append("\n<OPTION>All</OPTION>");	
        else if (!bUseSelectName)
        	tmpmenu.append("\n<OPTION>None</OPTION>");	
        	
        int userindex = 1;
        try
        {
            OTPGroupIterator useriter = GetDBAccess().GetOTPGroupIterator(true, false);
            while(useriter.hasMoreElements())
            {
                // The group iterator yields OTPUser objects, and unlike the user menus no
                // server-name filter is applied here.
                OTPUser myUser = (OTPUser)useriter.nextElement();
                String username = myUser.GetUserName();
                if (username.equals(nameselected))
                    tmpmenu.append("\n<OPTION SELECTED>");
                else
                    tmpmenu.append("\n<OPTION>");
                	
                tmpmenu.append(OTPUtils.EncodeForHTML(username));			   
               	tmpmenu.append("</OPTION>");
                userindex++;
            }
            useriter.close();
        }
        catch(Exception e)
        {
            Log("Error getting groups for menu " + e.toString(), 2);
        }
    
        return tmpmenu.toString();
    }
    
    /**
     * Copies the list while holding its lock, so callers can iterate the snapshot while users
     * connect or disconnect; the OTPConnectedUser objects themselves are shared, not copied.
     */
    public Vector<OTPConnectedUser> GetConnectedUsers()
    {
        Vector<OTPConnectedUser> userList;
        synchronized( fConnectedUsers )
        {
            userList = new Vector<OTPConnectedUser>(fConnectedUsers);
        }
        return userList;
    }
    
    /**
     * Returns the manager's result as it is while holding the manager's lock; whether that result
     * is a copy depends on GetConnectedClients.
     */
    public Vector GetConnectedWebClientUsers()
    {
        Vector vector;
        synchronized( fWebClientManager )
        {
        	vector = fWebClientManager.GetConnectedClients();
        }
        return vector;
    }

    /**
     * Lists categories that are not deleted. The leading option is inserted after the loop,
     * because only then is it known whether a default was marked. With bForDefault and a default
     * found it is an unselected "None"; with bForDefault and no default it is a selected "None";
     * without bForDefault it is a selected "All" and no category is selected.
     */
    public String GetCategoryMenu(boolean bForDefault)
    {
        StringBuffer tmpmenu = new StringBuffer(128);
        boolean bDefault = false;
        try
        {
            OTPCategoryIterator catiter = GetDBAccess().GetOTPCategoryIterator(true);
            while(catiter.hasMoreElements())
            {
                OTPCategory myCat = (OTPCategory)catiter.nextElement();
                if (!myCat.IsDeleted())
                {
                    String name = myCat.GetName();
                    // If several categories are flagged as default, every one of them is marked
                    // selected.
                    if (myCat.IsDefault() && bForDefault)
                    {
                        bDefault = true;
                        tmpmenu.append("\n<OPTION SELECTED>");
                    }
                    else
                        tmpmenu.append("\n<OPTION>");
                        
                    tmpmenu.append(OTPUtils.EncodeForHTML(name));		   
                    tmpmenu.append("</OPTION>");
                }
            }
            catiter.close();
        }
        catch(Exception e)
        {
            Log("Error getting categories for menu " + e.toString(), 2);
        }
        
        if (bDefault)
            tmpmenu.insert(0, "\n<OPTION>None</OPTION>");
        else if (bForDefault)
            tmpmenu.insert(0, "\n<OPTION SELECTED>None</OPTION>");
            
        else
            tmpmenu.insert(0, "\n<OPTION SELECTED>All</OPTION>");
    
        return tmpmenu.toString();
    }
    
    /**
     * Option values carry each keyword's unique ID rather than its name, so a submitted form
     * returns IDs; with bDrop a selected "None" with value 0 is put at the front.
     */
    public String GetKeywordsMenu(boolean bDrop)
    {
        StringBuffer tmpmenu = new StringBuffer(128);
    
        try
        {
            OTPKeywordIterator keyiter = GetDBAccess().GetOTPKeywordIterator(true);
            while(keyiter.hasMoreElements())
            {
                OTPKeyword myKeyword = (OTPKeyword)keyiter.nextElement();
                if (!myKeyword.IsDeleted())
                {
                    String name = myKeyword.GetName();
                    tmpmenu.append("\n<OPTION value=");
                    tmpmenu.append(Integer.toString(myKeyword.GetUniqueID()));
                    tmpmenu.append(">");
                    tmpmenu.append(OTPUtils.EncodeForHTML(name));		   
                    tmpmenu.append("</OPTION>");
                }
            }
            keyiter.close();
        }
        catch(Exception e)
        {
            Log("Error getting keywords for menu " + e.toString(), 2);
        }
        
        if (bDrop)
            tmpmenu.insert(0, "\n<OPTION value=0 SELECTED>None</OPTION>");
    
        return tmpmenu.toString();
    }
    
    /**
     * Follows the GetKeywordsMenu pattern for labels: deleted labels are skipped, values are
     * unique IDs, and bDrop puts a selected value-0 "None" at the front.
     */
    public String GetLabelsMenu(boolean bDrop)
    {
        StringBuffer tmpmenu = new StringBuffer(128);
    
        try
        {
            OTPLabelIterator labeliter = GetDBAccess().GetOTPLabelIterator(true);
            while(labeliter.hasMoreElements())
            {
                OTPLabel myLabel = (OTPLabel)labeliter.nextElement();
                if (!myLabel.IsDeleted())
                {
                    String name = myLabel.GetName();
                    tmpmenu.append("\n<OPTION value=");
                    tmpmenu.append(Integer.toString(myLabel.GetUniqueID()));
                    tmpmenu.append(">");
                    tmpmenu.append(OTPUtils.EncodeForHTML(name));		   
                    tmpmenu.append("</OPTION>");
                }
            }
            labeliter.close();
        }
        catch(Exception e)
        {
            Log("Error getting lables for menu " + e.toString(), 2);
        }
        
        if (bDrop)
            tmpmenu.insert(0, "\n<OPTION value=0 SELECTED>None</OPTION>");
            
        return tmpmenu.toString();
    }
    
    /**
     * Replaces the web export settings, then copies back, forward, interval and the export and
     * button bar directories into five properties under the properties lock.
     */
    public void SetWebExportSettings(WebExportSettings newSettings)
    {
        // Same lock pattern as the backup settings: the server object is locked while the field
        // is replaced.
        synchronized( this )
        {		
            fWebExportSettings = newSettings;
        }
        
        synchronized( fServerProperties )	
        {
            fServerProperties.put("webexpback", String.valueOf(newSettings.GetExportBack()));
            fServerProperties.put("webexpforward", String.valueOf(newSettings.GetExportForward()));
            fServerProperties.put("webexpinterval", String.valueOf(newSettings.GetExportInterval()));
            
            fServerProperties.put("web_export_directory", 
                    newSettings.GetExportDirectory());
            
            fServerProperties.put("web_buttonbar_directory",
                    newSettings.GetButtonBarDirectory());

            fSettingsDirty = true;
        }
    }
    
    /**
     * Returns the shared object, not a copy; the lock is released on return.
     */
    public WebExportSettings GetWebExportSettings()
    {
        synchronized( fWebExportSettings )
        {
            return fWebExportSettings;
        }
    }
    
    /**
     * An empty export directory falls back to WWW/cgi-bin/Calendars/Databases/ under the Jigsaw
     * root, reached through GetServer(). Otherwise the configured directory and saveName are
     * concatenated, so the directory needs a trailing separator, as in "/srv/exp/" + "bob.xml".
     */
    public File GetCalendarExportFile(String saveName)
    {
        String exportDirectory = 
            GetWebExportSettings().GetExportDirectory();
        
        File eventdir = null;
        
        if (exportDirectory.length() == 0)
        {
            eventdir = 
                new File(
                    GetServer().GetJigsawServer().getRootDirectory(),
                    "WWW/cgi-bin/Calendars/Databases/" + saveName);			
        }
        else
            eventdir = 
                new File(exportDirectory + saveName);
    
        return eventdir;
    }
    
    /**
     * Uses the same fallback rule as GetCalendarExportFile, but the default is WWW/Calendar/ under
     * the root of fJigsawServer, read directly from the field.
     */
    public File GetButtonBarExportFile(String saveName)
    {
        String bbDirectory = 
            GetWebExportSettings().GetButtonBarDirectory();
        
        File bbdir = null;
        
        if (bbDirectory.length() == 0)
        {
            bbdir = 
                new File(
                	fJigsawServer.getRootDirectory(),
                    "WWW/Calendar/" + saveName);			
        }
        else
            bbdir = 
                new File(bbDirectory + saveName);
    
        return bbdir;
    }
    
    
    /**
     * Reads WWW/Calendar/buttonbartmpl.html, replaces the |[namesmenu]| token with a names menu
     * and |[ZONE]| with a time zone ID, and writes the result to buttonbar.html in the same
     * directory, replacing any earlier copy. Only IOException is caught and logged.
     */
    public void WriteCalendarButtonBarPage()
    {
        byte[] content = (byte[])null;
    
        try
        {
            File inf =
                    new File
                        (
                            fJigsawServer.getRootDirectory(),
                            "WWW/Calendar/" + "buttonbartmpl.html"
                            );
                    
            String template = OTPUtils.StringFromFile(inf);
                    
            // The flags give no Everyone entry, spaces turned into underscores, exporting users
            // only, a selected blank first option, all user types and no exclusions; the call also
            // overwrites fNamesMenu.
            m_CalendarButtonBarMenu = GetNamesMenu("", false, true, true, true, false, null);
    
            template = OTPUtils.ReplaceToken(template, "|[namesmenu]|", m_CalendarButtonBarMenu);	        
    
            // Get the timezone
            TimeZone tz = TimeZone.getDefault();
            
            // Now write the timezone out
            String     timeZoneString    = OTPUtils.GetTimezoneID(tz);		
            // The zone comes from TimeZone.getDefault(), the process default, not from any user's
            // setting.
            template = OTPUtils.ReplaceToken(template, "|[ZONE]|", timeZoneString);
                    
                    File tmplout =
                        new File
                            (
                                fJigsawServer.getRootDirectory(),
                                "WWW/Calendar/" + "buttonbar.html"
                                );
                    
                    FileOutputStream tmplouts = new FileOutputStream(tmplout);
          
                    content = new byte[template.length()];
                    // getBytes() encodes with the platform default charset, so for non-ASCII names
                    // the byte count can be larger than template.length().
                    content = template.getBytes();
                    tmplouts.write(content);
                    tmplouts.close();
        }
        catch(IOException e)
        {
            Log("Failure in WriteCalendarButtonBarPage " + e, 2);
        }
    }
    
    /**
     * Exports event data for each user whose ExportEvents() is true, over the start and end range
     * of the current web export settings. The loop checks Done() before each user, so a stop
     * request leaves the remaining users unexported.
     */
    public void ExportEventData()
    {
        WebExportSettings websettings = GetWebExportSettings();	
        
        try 
        {		
            OTPUserIterator useriter = 
                GetDBAccess().GetOTPUserIterator(false, false);
                        
            while (useriter.hasMoreElements() && !Done())
            {
                OTPUser myUser = (OTPUser)useriter.nextElement();
                if (myUser.ExportEvents())
                {
                    myUser.ExportEventData(websettings.GetExportStart(), websettings.GetExportEnd());
                }
            }
            
            useriter.close();
        } 
        catch(Exception e)
        {
            Log("Error getting users for export " + e.toString(), 2);
        }
    }
    
    /**
     * Looks up the user by name and server. For exporting users the stream from
     * CreateCalendarExportFile is opened and closed at once with nothing written here, so the file
     * holds whatever that call leaves; a failure is logged at level 2.
     */
    public void UpdateCalendarExportFiles(OTPName name)
    {
        OTPUser user = GetUser(name.GetUserName(), name.GetServerName());
        if (user.ExportEvents())
        {
            try
            {
            	FileOutputStream infs = user.CreateCalendarExportFile();
                infs.close();
            }
            catch(IOException e)
            {
                Log("Error creating event export file: " + e, 2);
            }
        }
    }
    
    /**
     * Stores the settings and copies sync back and forward into palmsyncback and palmsyncforward.
     * Only if PalmSyncActive() is true does it call ActivatePalmSync, and it does so after both
     * updates, so activation runs with the new settings in place.
     */
    public void SetPalmSyncSettings(PalmSyncSettings newSettings)
    {
        synchronized( this )
        {	
            m_palmSyncSettings = newSettings;
        }
        
        synchronized( fServerProperties )
        {
            fServerProperties.put("palmsyncback", String.valueOf(newSettings.GetSyncBack()));
            fServerProperties.put("palmsyncforward", String.valueOf(newSettings.GetSyncForward()));
            
            fSettingsDirty = true;
        }
     
        if (PalmSyncActive())
            ActivatePalmSync();	
    }
    
    /**
     * Like the other settings getters, returns the shared object rather than a copy.
     */
    public PalmSyncSettings GetPalmSyncSettings()
    {
        synchronized( m_palmSyncSettings )
        {	
            return m_palmSyncSettings;
        }	
    }
}
