/*
 * Represents one scheduling user or resource (person, room, equipment and so on) on the server and
 * converts it between several forms: an imported binary packet, an XML document, rows of the
 * otpusers table with its link tables, and the Windows client message format. A user of type Group
 * also holds a list of member users, and any user can point to a group by name. Both sides are
 * saved and reloaded together with the web client view lists. Database reads and writes bracket
 * their work with LockUsers and UnlockUsers on the server's database access object. Rows are keyed
 * by the upper-cased user@server path.
 */
package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.utils.DataString;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.objects.WebClientPrefs;
import com.dalbetec.otserver.db.objects.WebClientPublishPrefs;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.importexport.XMLString;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Stored through DBObject with a primary key built from the user path. Each constructor starts
 * from the same defaults: a visible Person that does not export events and has no group or
 * password, with the current time as its revision.
 */
public class OTPUser extends DBObject
{
    /**
     * Holds the user and server names; SameUser, IsValid, GetPathName and the primary key are all
     * derived from it.
     */
    private OTPName m_Name;
    private String  fMailAddress;
    /**
     * Carried through the "bccme" XML attribute, the bccme column and the SetUserData argument;
     * nothing else in this class reads it.
     */
    private boolean m_bBCCMe;
    private boolean m_bDisplayNotes;
    private String  fNotes;
    /**
     * Display type name such as "Person" or "Conference Room". GetUserTypeClient maps it to a
     * four-character code, and IsGroup tests it against exactly "Group".
     */
    private String  fUserType;
    /**
     * Kept as plain text in memory. The XML form passes it through OTPUtils.Encrypt and Decrypt,
     * while the database form stores it SQL-encoded.
     */
    private String  m_password;
    /**
     * Users with this flag false are dropped from other users' view lists by
     * UpdateViewedNamesList.
     */
    private boolean fIsVisible;
    /**
     * ExportEventData does nothing unless this is true.
     */
    private boolean fExportEvents;
    /**
     * Milliseconds from Date.getTime. Revised resets it, and so does UserNameChanged when
     * something was replaced; the Windows client format carries it divided by 1000.
     */
    private long    m_Revision;

    /**
     * Name of the group this user belongs to, or null when ungrouped, in which case GetGroupName
     * reports "All". Only its user-name part is persisted. Reloads pair it with this server's
     * name, or with the user's own server name when reading XML.
     */
    private OTPName  m_groupName;
    /**
     * Member users when this user is a group. Entries are whole OTPUser objects, and most lookups
     * match them by name rather than by object identity.
     */
    private Vector<OTPUser>  m_namesInGroup;
    /**
     * Both preference objects are created with this user as owner. The web preferences hold the
     * names-in-view and names-in-contact-view lists that several methods here rewrite.
     */
    private WebClientPrefs      m_webPrefs;
    private WebClientPublishPrefs m_pubPrefs;
    
    
    
    
    /**
     * Each display type name is paired with a four-character client code. GetUserTypeClient
     * translates from the first to the second, and every code has exactly four characters, so
     * GetUserTypeClientAsInt can pack it into one int.
     */
    public static final String kPerson = "Person";
    public static final String kenumPersonType = "Pers";
    public static final String kBook = "Book";
    public static final String kenumBookType = "Book";
    public static final String kBuilding = "Building";
    public static final String kenumBuildingType = "Bldg";
    public static final String kCampus = "Campus";
    public static final String kenumCampusType = "Camp";
    public static final String kCar = "Car";
    public static final String kenumCarType = "Car ";
    public static final String kComputer = "Computer";
    public static final String kenumComputerType = "Comp";
    public static final String kConferenceRoom = "Conference Room";
    public static final String kenumConferenceRoomType = "Conf";
    public static final String kCordCable = "Cord/Cable";
    public static final String kenumCordCableType = "Corb";
    public static final String kFacility = "Facility";
    public static final String kenumFacilityType = "Flty";
    public static final String kFolder = "Folder";
    public static final String kenumFolderType = "Fold";
    public static final String kGeneric = "Generic";
    public static final String kenumGenericType = "Genr";
    public static final String kGrounds = "Grounds";
    public static final String kenumGroundsType = "Gnds";
    public static final String kGroup = "Group";
    public static final String kenumGroupType = "Grup";
    public static final String kHeadphone = "Headphone";
    public static final String kenumHeadphoneType = "Hdph";
    public static final String kKey = "Key";
    public static final String kenumKeyType = "Key ";
    public static final String kLightingKit = "Lighting Kit";
    public static final String kenumLightingKitType = "Ligk";
    public static final String kMicrophone = "Microphone";
    public static final String kenumMicrophoneType = "Micp";
    public static final String kModem = "Modem";
    public static final String kenumModemType = "Modm";
    public static final String kMonitor = "Monitor";
    public static final String kenumMonitorType = "Moni";
    public static final String kOverhead = "Overhead Projector";
    public static final String kenumOverheadType = "Ovhp";
    public static final String kPortable = "Portable";
    public static final String kenumPortableType = "Powb";
    public static final String kProjector = "Projector";
    public static final String kenumProjectorType = "Prrr";
    public static final String kRoom = "Room";
    public static final String kenumRoomType = "Room";
    public static final String kSchool = "School";
    public static final String kenumSchoolType = "Schl";
    public static final String kSoftware = "Software";
    public static final String kenumSoftwareType = "Soft";
    public static final String kSportsFacility = "Sports Facility";
    public static final String kenumSportsFacilityType = "Sprt";
    public static final String kStudio = "Studio";
    public static final String kenumStudioType = "Stud";
    public static final String kTapeDeck = "Tape Deck";
    public static final String kenumTapeDeckType = "Tapd";
    public static final String kTelephone = "Telephone";
    public static final String kenumTelephoneType = "Teph";
    public static final String kTelevision = "Television";
    public static final String kenumTelevisionType = "Telv";
    public static final String kTripod = "Tripod";
    public static final String kenumTripodType = "Trip";
    public static final String kVan = "Van";
    public static final String kenumVanType = "Van ";
    public static final String kVCR = "VCR";
    public static final String kenumVCRType = "Vcrr";
    public static final String kVideo = "Video";
    public static final String kenumVideoType = "Vido";
    public static final String kVideoCamera = "Video Camera";
    public static final String kenumVideoCameraType = "Vdcm";

    /**
     * Field selectors accepted by ImportNameData, one per imported column.
     */
    private static final int    cName        = 0;
    private static final int    cPassword    = 1;
    private static final int    cEmail       = 2;
    private static final int    cType        = 3;
    private static final int    cGroup       = 4;
    private static final int    cInfo        = 5;

    /**
     * Stored length limits. ImportNameData keeps at most one character less than each limit, so a
     * name is cut to 63 characters and a mail address to 254.
     */
    private static final int    cNAME_LENGTH = 64;
    private static final int    cPASSWORD_LENGTH = 100;
    private static final int    cEMAIL_LENGTH = 255;
    private static final int    cTYPE_LENGTH = 100;
    private static final int    cGROUP_LENGTH= 64;
    private static final int    cINFO_LENGTH = 255;

    public OTPUser()
    {
        // All three constructors pass 0 to the DBObject constructor.
        super(0);
        m_Name = new OTPName();
        fMailAddress = "";
        m_bBCCMe = false;
        m_bDisplayNotes = false;
        fNotes = "";
        fUserType = "Person";
        fIsVisible = true;
        fExportEvents = false;
        m_Revision = new Date().getTime();
        m_groupName = null;
        m_namesInGroup = new Vector<OTPUser>();
        m_webPrefs = new WebClientPrefs(this);
        m_pubPrefs = new WebClientPublishPrefs(this);
        m_password = "";
    }

    /**
     * Same defaults as the no-argument constructor, with the name built from the given user and
     * server names.
     */
    public OTPUser(String userName, String serverName)
    {
        super(0);
        m_Name = new OTPName(userName, serverName);
        fMailAddress = "";
        m_bBCCMe = false;
        m_bDisplayNotes = false;
        fNotes = "";
        fUserType = "Person";
        fIsVisible = true;
        fExportEvents = false;
        m_Revision = new Date().getTime();
        m_groupName = null;
        m_namesInGroup = new Vector<OTPUser>();
        m_webPrefs = new WebClientPrefs(this);
        m_pubPrefs = new WebClientPublishPrefs(this);
        m_password = "";
    }

    // reads a user from an imported binary user data packet
    public OTPUser(DataInputStream importStream)
    {
        // Defaults are assigned before reading so that any field the stream never reaches keeps
        // its Person default. Read errors are printed and leave the object partly filled rather
        // than being thrown to the caller.
        super(0);
        fMailAddress = "";
        m_bBCCMe = false;
        m_bDisplayNotes = false;
        fNotes = "";
        fUserType = "Person";
        fIsVisible = true;
        fExportEvents = false;
        m_Revision = new Date().getTime();
        m_groupName = null;
        m_namesInGroup = new Vector<OTPUser>();
        m_webPrefs = new WebClientPrefs(this);
        m_pubPrefs = new WebClientPublishPrefs(this);
        String userName;
        String serverName;
        m_password = "";
        try {
            // The leading int is read and discarded; it only advances the stream.
            OTPUtils.swapint(importStream.readInt());
            // Fixed-width name fields: 64 bytes for the user name, then 32 bytes for the server
            // name.
            userName = OTPUtils.readStringFromStream(importStream, 64);
            serverName =  OTPUtils.readStringFromStream(importStream, 32);
            m_Name = new OTPName(userName, serverName);

            // A second int is consumed and ignored. The type is preset to Person before the extra
            // info is parsed.
            OTPUtils.swapint(importStream.readInt());
            fUserType = OTPUser.kPerson;
            //skip 1 byte
            importStream.readByte();
            // The length prefix goes through OTPUtils.swapint before that many bytes are read as
            // the address.
            int mailAddressLength = OTPUtils.swapint(importStream.readInt());
            fMailAddress = OTPUtils.readStringFromStream(importStream, mailAddressLength);
            // Addresses with a length below three, for example a two-byte value, are replaced with
            // an empty string.
            if (mailAddressLength < 3)
                fMailAddress = "";
            // The extra info is a keyed string parsed by DataString. Both flags are true only when
            // their value equals "1", and type, notes and visibility taken from it override the
            // defaults set above.
            int extraInfoLength = OTPUtils.swapint(importStream.readInt());
            String extraInfo = OTPUtils.readStringFromStream(importStream, extraInfoLength);
            DataString userData = new DataString(extraInfo);
            fExportEvents = userData.GetData("export_events").equals("1");
            fUserType = userData.GetData("type");
            fNotes = userData.GetData("notes");
            fIsVisible = userData.GetData("visible").equals("1");
            // Eight trailing bytes are consumed so the stream ends at the end of this record.
            importStream.skipBytes(8); // skip pointers to sharing list.
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public boolean IsValid()
    {
        return m_Name.IsValid();
    }

    // compares two users and returns if they are the same user
    public boolean SameUser(OTPUser asThisUser)
    {
        // Compares only through OTPName.SameName; type, mail and every other field play no part.
        return m_Name.SameName(asThisUser.GetName());
    }

    /**
     * Overwrites the name, server, type, mail, notes and both flags in place. Revision, group and
     * password are left untouched.
     */
    public void SetUserData(String name,
            String servername,
            String userType,
            String userMail,
            String userNotes,
            boolean bBCCMe,
            boolean bDisplayNotes)
    {
        m_Name.SetUserName(name);
        m_Name.SetServerName(servername);
        fUserType = userType;
        fMailAddress = userMail;
        m_bBCCMe = bBCCMe;
        m_bDisplayNotes = bDisplayNotes;
        fNotes = userNotes;
    }

    /**
     * The data is truncated to its field's limit minus one before it is stored. An nType outside
     * the six selectors leaves the user unchanged.
     */
    public void ImportNameData(String data, int nType)
    {
        switch (nType)
        {
            case cName : 
                // Example: a 70-character name keeps its first 63 characters, while a 10-character
                // name is kept whole.
                m_Name.SetUserName(data.substring(0, Math.min(cNAME_LENGTH-1, data.length())));
                break;
            case cPassword :
                m_password = data.substring(0, Math.min(data.length(), cPASSWORD_LENGTH-1));
                break;
            case cEmail :
                fMailAddress = data.substring(0, Math.min(data.length(), cEMAIL_LENGTH-1));
                break;
            case cType :
                // Any type missing from the table in GetUserTypeClient also maps to the generic
                // code. So "Generic" and unrecognised types alike end up stored as Person.
                fUserType = data.substring(0, Math.min(data.length(), cTYPE_LENGTH-1));
                // a type that maps to the generic client type is stored as a person
                if (GetUserTypeClient() == "Genr")
                    fUserType = OTPUser.kPerson;
                break;
            case cGroup :
                // The group is looked up on the server by name. It is assigned only when such a
                // user exists and is of type Group; otherwise the imported value is ignored.
                String sGroup = data.substring(0, Math.min(data.length(), cGROUP_LENGTH-1));
                OTPUser group = OTPServer.GetServer().GetUser(sGroup);
                if (group != null)
                {
                    if (group.IsGroup())
                        SetGroupName(group.GetName());
                }
                break;
            case cInfo :
                fNotes = data.substring(0, Math.min(data.length(), cINFO_LENGTH-1));
                break;
        }
    }

    public void SetExportEvents(boolean doexport)
    {
        fExportEvents = doexport;
    }

    public WebClientPrefs GetUserPrefs()
    {
        return m_webPrefs;
    }
    
    public WebClientPublishPrefs GetPublishPrefs()
    {
        return m_pubPrefs;
    }

    /**
     * Empties the main view list and leaves only this user's own name in it.
     */
    public void RemoveOtherNamesInView()
    {
        m_webPrefs.GetNamesInView().removeAllElements();
        m_webPrefs.GetNamesInView().add(m_Name.GetUserName());
    }

    /**
     * Contact-view counterpart of RemoveOtherNamesInView.
     */
    public void RemoveOtherNamesInContactView()
    {
        m_webPrefs.GetNamesInContactView().removeAllElements();
        m_webPrefs.GetNamesInContactView().add(m_Name.GetUserName());
    }
    
    /**
     * True whenever a group name is set, whether or not that group still exists on the server.
     */
    public boolean InGroup()
    {
        if (m_groupName != null)
            return true;
        else
            return false;
    }

    public OTPName GetGroup()
    {
        return m_groupName;
    }

    /**
     * "All" stands in for having no group.
     */
    public String GetGroupName()
    {
        if (m_groupName != null)
            return m_groupName.GetUserName();

        return "All";
    }
    public void SetGroupName(OTPName name)
    {
        m_groupName = name;
    }

    public boolean IsGroup()
    {
        // Case-sensitive comparison, so a type of "group" is not treated as a group.
        return fUserType.equals("Group");
    }

    /**
     * Returns the live list, so changes made by callers act on this user directly.
     */
    public Vector GetGroupList()
    {
        return m_namesInGroup;
    }

    // a group list has changed so copy it over to our current list.
    public void SetGroupList(Vector otherList)
    {
        // Clearing first and re-adding through AddToGroup means entries in otherList that share a
        // name collapse into one, with the later entry winning.
        m_namesInGroup.removeAllElements();
        Enumeration e = otherList.elements();
        while (e.hasMoreElements())
        {
            OTPUser user = (OTPUser)e.nextElement();
            AddToGroup(user);
        }
    }    
    
    /**
     * Matches by user name, ignoring case. A matching member is removed and the new user is
     * appended at the end. Example: members [Ann, Bob] plus "ann" give [Bob, ann].
     */
    public void AddToGroup(OTPUser newUser)
    {
        boolean bFound = false;
        OTPUser user = null;
        Enumeration e = m_namesInGroup.elements();
        while (e.hasMoreElements())
        {
            user = (OTPUser)e.nextElement();
            if (user.GetUserName().equalsIgnoreCase(newUser.GetUserName()))
            {
                bFound = true;
                break;
            }

        }

        // user refers to the matching element only when bFound is set, because the loop breaks
        // right on the match.
        if (bFound)
            m_namesInGroup.removeElement(user);

        m_namesInGroup.addElement(newUser);
    }

    /**
     * Uses SameUser, that is OTPName.SameName, not the case-insensitive user-name match that
     * AddToGroup uses.
     */
    public boolean IsNameInGroup(OTPUser otherUser)
    {
        boolean bAlreadyThere = false;
        Enumeration e = m_namesInGroup.elements();
        while (e.hasMoreElements())
        {
            OTPUser user = (OTPUser)e.nextElement();
            if (user.SameUser(otherUser))
            {
                bAlreadyThere = true;
                break;
            }            
        }
        return bAlreadyThere;
    }

    /**
     * Removes only the first member whose name matches. The index tracks the enumeration position
     * so the element can be removed by index, and breaking right afterwards stops the enumeration
     * from continuing over the changed list.
     */
    public void RemoveFromGroup(OTPUser oldUser)
    {
        int nIndex = 0;
        Enumeration e = m_namesInGroup.elements();
        while (e.hasMoreElements())
        {
            OTPUser user = (OTPUser)e.nextElement();
            if (user.SameUser(oldUser))
            {
               m_namesInGroup.remove(nIndex);
               break;
            }
            nIndex++;
        }

    }

    // tell every user in the group that they are no longer in the group, save them,
    // then empty the member list.
    public boolean ClearGroup()
    {
        boolean bThereWereNames = false;
        Enumeration e = m_namesInGroup.elements();
        while (e.hasMoreElements())
        {
            OTPUser user = (OTPUser)e.nextElement();
            // Each member is committed on its own, so each one takes the users lock and rewrites
            // its row. This group itself is not saved here.
            user.SetGroupName(null);
            user.CommitToDB();
            bThereWereNames = true;
        }
        
        m_namesInGroup.removeAllElements();
        // False when the group had no members.
        return bThereWereNames;
    }

    public OTPName GetName()
    {
        return m_Name;
    }

    public String GetUserName()
    {
        return m_Name.GetUserName();
    }

    public String GetServerName()
    {
        return m_Name.GetServerName();
    }

    /**
     * Example: user "Ann" on server "Main" gives "Ann@Main", the basis for GetPrimaryKey.
     */
    public String GetPathName()
    {
        return m_Name.GetUserName() + "@" + m_Name.GetServerName();
    }

    public String GetPassword()
    {
        return m_password;
    }
    
    public void SetPassword(String password)
    {
        m_password = password;
    }

    public String GetMailAddress()
    {
        return fMailAddress;
    }
    public void SetMailAddress(String newAddress)
    {
        fMailAddress = newAddress;
    }

    public String GetNotes()
    {
        return fNotes;
    }

    public String GetUserType()
    {
        return fUserType;
    }

    public void SetUserType(String type)
    {
        fUserType = type;
    }

    public boolean BCCMe()
    {
        return m_bBCCMe;
    }

    // whether the user's notes (info) are shown with the name in the web client
    public boolean DisplayNotes()
    {
        return m_bDisplayNotes;
    }
    
    public String GetUserTypeClient()
    {
        // Linear lookup using exact, case-sensitive matches. Any type not listed, including an
        // empty string, falls through to the generic code. Example: "Conference Room" gives
        // "Conf", while "conference room" gives "Genr".
        if (fUserType.equals(OTPUser.kBook))
            return OTPUser.kenumBookType;
        else if (fUserType.equals(OTPUser.kBuilding))
            return OTPUser.kenumBuildingType;
        else if (fUserType.equals(OTPUser.kCampus))
            return OTPUser.kenumCampusType;
        else if (fUserType.equals(OTPUser.kCar))
            return OTPUser.kenumCarType;
        else if (fUserType.equals(OTPUser.kComputer))
            return OTPUser.kenumComputerType;
        else if (fUserType.equals(OTPUser.kConferenceRoom))
            return OTPUser.kenumConferenceRoomType;
        else if (fUserType.equals(OTPUser.kCordCable))
            return OTPUser.kenumCordCableType;
        else if (fUserType.equals(OTPUser.kFacility))
            return OTPUser.kenumFacilityType;
        else if (fUserType.equals(OTPUser.kFolder))
            return OTPUser.kenumFolderType;
        else if (fUserType.equals(OTPUser.kGeneric))
            return OTPUser.kenumGenericType;
        else if (fUserType.equals(OTPUser.kGrounds))
            return OTPUser.kenumGroundsType;
        else if (fUserType.equals(OTPUser.kGroup))
            return OTPUser.kenumGroupType;
        else if (fUserType.equals(OTPUser.kHeadphone))
            return OTPUser.kenumHeadphoneType;
        else if (fUserType.equals(OTPUser.kKey))
            return OTPUser.kenumKeyType;
        else if (fUserType.equals(OTPUser.kLightingKit))
            return OTPUser.kenumLightingKitType;
        else if (fUserType.equals(OTPUser.kMicrophone))
            return OTPUser.kenumMicrophoneType;
        else if (fUserType.equals(OTPUser.kModem))
            return OTPUser.kenumModemType;
        else if (fUserType.equals(OTPUser.kMonitor))
            return OTPUser.kenumMonitorType;
        else if (fUserType.equals(OTPUser.kOverhead))
            return OTPUser.kenumOverheadType;
        else if (fUserType.equals(OTPUser.kPerson))
            return OTPUser.kenumPersonType;
        else if (fUserType.equals(OTPUser.kPortable))
            return OTPUser.kenumPortableType;
        else if (fUserType.equals(OTPUser.kProjector))
            return OTPUser.kenumProjectorType;
        else if (fUserType.equals(OTPUser.kRoom))
            return OTPUser.kenumRoomType;
        else if (fUserType.equals(OTPUser.kSchool))
            return OTPUser.kenumSchoolType;
        else if (fUserType.equals(OTPUser.kSoftware))
            return OTPUser.kenumSoftwareType;
        else if (fUserType.equals(OTPUser.kSportsFacility))
            return OTPUser.kenumSportsFacilityType;
        else if (fUserType.equals(OTPUser.kStudio))
            return OTPUser.kenumStudioType;
        else if (fUserType.equals(OTPUser.kTapeDeck))
            return OTPUser.kenumTapeDeckType;
        else if (fUserType.equals(OTPUser.kTelephone))
            return OTPUser.kenumTelephoneType;
        else if (fUserType.equals(OTPUser.kTelevision))
            return OTPUser.kenumTelevisionType;
        else if (fUserType.equals(OTPUser.kTripod))
            return OTPUser.kenumTripodType;
        else if (fUserType.equals(OTPUser.kVan))
            return OTPUser.kenumVanType;
        else if (fUserType.equals(OTPUser.kVCR))
            return OTPUser.kenumVCRType;
        else if (fUserType.equals(OTPUser.kVideo))
            return OTPUser.kenumVideoType;
        else if (fUserType.equals(OTPUser.kVideoCamera))
            return OTPUser.kenumVideoCameraType;
        else return OTPUser.kenumGenericType;
    }

    /**
     * Packs the four-character client code into one int, first character in the highest byte.
     * Example: "Car " has the bytes 67, 97, 114 and 32, giving (67<<24) + (97<<16) + (114<<8) +
     * 32.
     */
    public int GetUserTypeClientAsInt()
    {
        String userTypeClient = GetUserTypeClient();
        // getBytes uses the platform default charset. In any ASCII-compatible charset, each of the
        // codes yields exactly four bytes with positive values.
        byte[] typeBytes = userTypeClient.getBytes();
        int nUserType = typeBytes[0] << 24;  
        nUserType += typeBytes[1] << 16;  
        nUserType += typeBytes[2] << 8;  
        nUserType += typeBytes[3];  
        return nUserType;
    }

    public void SetVisible(boolean visible)
    {
        fIsVisible = visible;
    }

    public boolean IsVisible()
    {
        return fIsVisible;
    }

    /**
     * Marks the user as changed now by restamping the revision with the current time.
     */
    public void Revised()
    {
        m_Revision = new Date().getTime();
    }
    public long GetRevision()
    {
        return m_Revision;
    }

    public boolean ExportEvents()
    {
        return fExportEvents;
    }

    // replaces oldUser with newUser in the group, group name and view lists; returns whether anything changed
    public boolean UserNameChanged(OTPUser oldUser, OTPUser newUser)
    {
        boolean userChanged = false;
        // A group checks only its member list, and a non-group checks only the group it belongs
        // to. Both branches then fall through to the two view lists.
        if (IsGroup())
        {
            if (IsNameInGroup(oldUser))
            {
                // The old entry is removed and the new user is added through AddToGroup, which
                // also drops any member already carrying the new user's name.
                m_namesInGroup.removeElement(oldUser);
                AddToGroup(newUser);
                userChanged = true;
            }
        }
        else
        {
            // Now check if the name is in a group of another user
            if (InGroup())
            {
                // Only the reference changes: the renamed group's new name takes the place of the
                // old one.
                if (m_groupName.SameName(oldUser.GetName()))
                {
                    m_groupName = newUser.GetName();
                    userChanged = true;
                }
            }
        }

        // See if in main view
        int nIndex = 0;
        // Only the first matching name in each view is replaced, and the replacement goes to the
        // end of the list, so the order changes. Example: view [Ann, Bob, Cy] with Bob renamed to
        // Bo becomes [Ann, Cy, Bo].
        Enumeration e = m_webPrefs.GetNamesInView().elements();
        while (e.hasMoreElements())
        {
            String user = (String)e.nextElement();
            if (user.equals(oldUser.GetUserName()))
            {
                m_webPrefs.GetNamesInView().remove(nIndex);
                m_webPrefs.GetNamesInView().add(newUser.GetUserName());
                userChanged = true;
                // Breaking right after the removal stops the enumeration from running on over a
                // list that has just changed.
                break;
            }
            nIndex++;
        }

        nIndex = 0;
        // Same replacement in the contact view, matched by exact user name.
        e = m_webPrefs.GetNamesInContactView().elements();
        while (e.hasMoreElements())
        {
            String user = (String)e.nextElement();
            if (user.equals(oldUser.GetUserName()))
            {
                m_webPrefs.GetNamesInContactView().remove(nIndex);
                m_webPrefs.GetNamesInContactView().add(newUser.GetUserName());
                userChanged = true;
                break;
            }
            nIndex++;
        }

        // The revision is touched only when the method returns true.
        if (userChanged)
            m_Revision = new Date().getTime();
        return userChanged;
    }

    /**
     * Drops names from both view lists whose users no longer exist on the server or are invisible.
     * The index advances only when an entry is kept, because a removal shifts the next entry into
     * the current slot. Example: [Ann, Gone, Bob] with Gone missing: Ann is kept, Gone is removed,
     * and Bob moves to index 1 and is checked next.
     */
    public void UpdateViewedNamesList()
    {
        // See if in main view
        int nIndex = 0;
        while (nIndex < m_webPrefs.GetNamesInView().size())
        {
            String viewedName = (String)m_webPrefs.GetNamesInView().get(nIndex);
            OTPUser viewedUser = OTPServer.GetServer().GetUser(viewedName);
            if (viewedUser == null)
                m_webPrefs.GetNamesInView().remove(nIndex);
            else
                if (viewedUser.IsVisible() == false)
                m_webPrefs.GetNamesInView().remove(nIndex);
                else
                    nIndex++;
        }

        nIndex = 0;
        while (nIndex < m_webPrefs.GetNamesInContactView().size())
        {
            String viewedName = (String)m_webPrefs.GetNamesInContactView().get(nIndex);
            OTPUser viewedUser = OTPServer.GetServer().GetUser(viewedName);
            if (viewedUser == null)
                m_webPrefs.GetNamesInContactView().remove(nIndex);
            else
                if (viewedUser.IsVisible() == false)
                m_webPrefs.GetNamesInContactView().remove(nIndex);
                else
                    nIndex++;
        }
    }

    /**
     * Copies web preferences from otherUser and rebuilds both view lists from that user's lists,
     * substituting this user's name wherever otherUser's own name appears. Example: copying from
     * Ann, whose view is [Ann, Bob], gives Cy the view [Cy, Bob].
     */
    public void CopyUserPrefs(OTPUser otherUser)
    {
        m_webPrefs.CopyUserPrefs(otherUser.m_webPrefs);
        // Emptying both lists after the general copy means the two loops below define their whole
        // contents.
        m_webPrefs.GetNamesInView().removeAllElements();
        m_webPrefs.GetNamesInContactView().removeAllElements();
        Enumeration e = otherUser.m_webPrefs.GetNamesInView().elements();
        while (e.hasMoreElements())
        {
            String othername = (String)e.nextElement();
            if (othername.equals(otherUser.GetUserName()))
                m_webPrefs.GetNamesInView().add(this.GetUserName());
            else
                m_webPrefs.GetNamesInView().add(othername);
        }
        Enumeration e2 = otherUser.m_webPrefs.GetNamesInContactView().elements();
        while (e2.hasMoreElements())
        {
            String othername = (String)e2.nextElement();
            if (othername.equals(otherUser.GetUserName()))
                m_webPrefs.GetNamesInContactView().add(this.GetUserName());
            else
                m_webPrefs.GetNamesInContactView().add(othername);
        }
    }

    /**
     * Publishing preferences are copied without any name substitution.
     */
    public void CopyPubPrefs(OTPUser otherUser)
    {
        m_pubPrefs.CopyPublishPrefs(otherUser.m_pubPrefs);
    }

    /**
     * Wraps the user in a new document whose root element is "user" and returns its text;
     * SetContents parses that text back.
     */
    public String GetContents()
    {
        XMLString ds = new XMLString("user");
        GetUserContents(new XMLElement(ds.GetRootElement()));
        return ds.toString();
    }
    
    /**
     * Writes the user into intoElement: a "name" child, flat attributes, one "groupmember<N>"
     * child per member numbered from 0, then web and publishing preferences. Each member is
     * written recursively with this same method, and SetUserContents reads the layout back.
     */
    public void GetUserContents(XMLElement intoElement)
    {
        // create the xml "name" part of the user
        Element owner = intoElement.GetElement().getOwnerDocument().createElement("name");
        m_Name.GetNameContents(new XMLElement(owner));
        intoElement.GetElement().appendChild(owner);

        // create the xml "attribute" parts of the user
        intoElement.SetAttribute("mail", fMailAddress);
        intoElement.SetAttribute("notes", fNotes);
        intoElement.SetAttribute("type", fUserType);
        // The password is encrypted only in this XML form; SetUserContents decrypts it on the way
        // back in.
        intoElement.SetAttribute("password", OTPUtils.Encrypt(m_password));
        intoElement.SetAttribute("visible", fIsVisible);
        intoElement.SetAttribute("export", fExportEvents);
        intoElement.SetAttribute("revision", m_Revision);
        intoElement.SetAttribute("bccme", m_bBCCMe);
        intoElement.SetAttribute("displayinfo", m_bDisplayNotes);
        if (m_groupName != null)
            intoElement.SetAttribute("group", m_groupName.GetUserName());

        // The numbered tag names let SetUserContents find members by index until the first gap.
        // Example: three members give groupmember0, groupmember1 and groupmember2.
        int groupIndex = 0;
        Enumeration ne = m_namesInGroup.elements();
        while (ne.hasMoreElements())
        {
            OTPUser groupName = (OTPUser)ne.nextElement();
            owner = intoElement.GetElement().getOwnerDocument().createElement("groupmember" + groupIndex);
            groupName.GetUserContents(new XMLElement(owner));
            intoElement.GetElement().appendChild(owner);
            groupIndex++;
        }
        
        // create web client preferences for this user
        m_webPrefs.GetUserContents(intoElement);
        
        // create web client publishing preferences for this user
        m_pubPrefs.GetContents(intoElement);
    }
    
    /**
     * Lighter form that writes only name, mail, type and group. Sharing permissions are added when
     * loggedUser is not empty. No password, notes, members or preferences are written.
     */
    public void GetUserContents(Element intoElement, String loggedUser)
    {
        // create the xml "name" part of the user
        Element owner = intoElement.getOwnerDocument().createElement("name");
        m_Name.GetNameContents(owner);
        intoElement.appendChild(owner);

        // create the xml "attribute" parts of the user
        intoElement.setAttribute("mail", fMailAddress);
        intoElement.setAttribute("type", fUserType);

        if (m_groupName != null)
            intoElement.setAttribute("group", m_groupName.GetUserName());
        
        // if a logged user is present then check for slip privileges
        if (loggedUser.length() > 0)
        {
            // Sharing is looked up between this user's name and loggedUser on this server. The
            // returned slip supplies three attributes: whether alarms may be added, the edit
            // access string, and whether private events may be viewed.
            OTPPermissionSlip myslip = OTPServer.GetServer().GetSharing(m_Name, new OTPName(loggedUser, OTPServer.GetServer().GetServerName()));
            intoElement.setAttribute("setalarm", Boolean.toString(myslip.CanAddAlarms()));
            intoElement.setAttribute("editevent", myslip.GetEditAccessString());
            intoElement.setAttribute("viewprivate", Boolean.toString(myslip.CanViewPrivateEvents()));
        }
    }
    
    /**
     * Parses XML text in the form GetContents produces; bImport and nVersion pass straight
     * through.
     */
    public void SetContents(String newContent, boolean bImport, int nVersion)
    {
        XMLString ds = new XMLString();
        ds.parse(newContent);
        SetUserContents(new XMLElement(ds.GetRootElement()), bImport, nVersion);
    }
    
    public void SetUserContents(XMLElement fromElement, boolean bImport, int nVersion)
    {
        // The name is replaced by a fresh OTPName rather than updated in place.
        m_Name = new OTPName();
        // Takes the first "name" element anywhere below fromElement. GetUserContents writes it as
        // the first child, so it comes before any member's own name element in document order.
        Element nameElement = (Element)fromElement.GetElement().getElementsByTagName("name").item(0);
        m_Name.SetNameContents(new XMLElement(nameElement));
        fMailAddress = fromElement.GetAttribute("mail");
        fNotes = fromElement.GetAttribute("notes");
        fUserType = fromElement.GetAttribute("type");
        fIsVisible = fromElement.GetAttributeAsBoolean("visible");
        fExportEvents = fromElement.GetAttributeAsBoolean("export");
        m_password = OTPUtils.Decrypt(fromElement.GetAttribute("password"));
        m_Revision = fromElement.GetAttributeAsLong("revision");
        m_bBCCMe = fromElement.GetAttributeAsBoolean("bccme");
        m_bDisplayNotes = fromElement.GetAttributeAsBoolean("displayinfo");
        String groupName = fromElement.GetAttribute("group");
        // An empty group attribute leaves m_groupName as it was. A non-empty one is paired with
        // this user's own server name.
        if (groupName.length() > 0)
            m_groupName = new OTPName(groupName, m_Name.GetServerName());

        m_namesInGroup = new Vector<OTPUser>();
        int groupIndex = 0;
        boolean moreUsers = true;
        // Member indexes are probed from 0 upward and the loop stops at the first missing one. So
        // groupmember0 and groupmember2 without groupmember1 yield only the first member.
        while (moreUsers)
        {
            Element groupNameElement = (Element)fromElement.GetElement().getElementsByTagName("groupmember" + groupIndex).item(0);
            if (groupNameElement == null)
                moreUsers = false;
            else
            {
                OTPUser user = new OTPUser();
                user.SetUserContents(new XMLElement(groupNameElement), bImport, nVersion);
                OTPUser userToAdd = user;
                // On import, a member that already exists on the server is replaced by the
                // server's object. An unknown member is committed to the database first and then
                // used.
                if (bImport)
                {
                    userToAdd = OTPServer.GetServer().GetUser(user.GetUserName(), user.GetServerName());
                    if (userToAdd == null)
                    {
                        user.CommitToDB();
                        userToAdd = user;
                    }
                }
                AddToGroup(userToAdd);
            }
            groupIndex++;
        }

        // Older formats carry less: web preferences are read only above version 2, and publishing
        // preferences only above version 10. Example: version 5 reads web preferences but not
        // publishing ones.
        if (nVersion > 2)
            m_webPrefs.SetContents(fromElement, nVersion);
        if (nVersion > 10)
            m_pubPrefs.SetContents(fromElement);
    }
    
    // sets the main table contents and group members for a user, without the web client preferences
    public void SetMainContents(ResultSet rs) throws SQLException
    {
        // Column layout matches the insert in CommitToDB: 1 id, 2 name, 3 server, 4 mail, 5 notes,
        // 6 type, 7 visible, 8 export, 9 revision, 10 group, 11 bccme, 12 password, 13
        // displayinfo.
        m_Name.SetUserName(OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 2)));
        m_Name.SetServerName(OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 3)));
        fMailAddress = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 4));
        fNotes = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 5));
        fUserType = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 6));
        fIsVisible = rs.getBoolean(7);
        fExportEvents = rs.getBoolean(8);
        m_Revision = rs.getLong(9);
        String groupName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 10));
        if (groupName.length() > 0)
            m_groupName = new OTPName(groupName, OTPServer.GetServer().GetServerName());
        else
            m_groupName = null;

        // The bccme and password columns are read only when the schema version is above 10, and
        // displayinfo only above 13. Otherwise those fields keep their current values.
        if (OTPServer.GetServer().GetDBAccess().GetVersion() > 10)
        {
            m_bBCCMe = rs.getBoolean(11);
            m_password = OTPSQLMgr.getString(rs, 12);
        }
        if (OTPServer.GetServer().GetDBAccess().GetVersion() > 13)
            m_bDisplayNotes = rs.getBoolean(13);
        m_namesInGroup = new Vector<OTPUser>();
        // Members are found by querying usersingroup for this group's key and then reading each
        // member's own row with SetMainContents, which loads that member's own members in turn and
        // skips preferences. A userid with no matching row is skipped.
        if (IsGroup())
        {
            Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
            // GetPrimaryKey already carries its quotes, so it is appended straight into the SQL
            // text.
            if (stmt.execute("select userid from usersingroup where groupid = " + GetPrimaryKey()))
            {
                ResultSet rs2 = stmt.getResultSet();
                while (rs2.next())
                {
                    String userpath = rs2.getString(1);
                    OTPUser userToAdd = null;
                    PreparedStatement stmt2 = OTPLocalDB.m_dbConnection.prepareStatement("select * from " + GetOTPUserTableName() + " where id = ?");
                    stmt2.setString(1, userpath);
                    if (stmt2.execute())
                    {
                        ResultSet rs3 = stmt2.getResultSet();
                        if (rs3.next())
                        {
                            userToAdd = new OTPUser();
                            userToAdd.SetMainContents(rs3);
                        }
                        rs3.close();
                        rs3 = null;
                    }
                    stmt2.close();
                    stmt2 = null;
                    if (userToAdd != null)
                        m_namesInGroup.add(userToAdd);
                }
                rs2.close();
                rs2 = null;
            }
            stmt.close();
            stmt = null;
        }
    }
    
    /**
     * Full load from a row: same columns as SetMainContents, with members resolved through
     * GetUserByUniqueID. Web and publishing preferences are loaded by primary key only while the
     * web client is active.
     */
    public void SetContents(ResultSet rs) throws SQLException
    {
        m_Name.SetUserName(OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 2)));
        m_Name.SetServerName(OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 3)));
        fMailAddress = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 4));
        fNotes = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 5));
        fUserType = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 6));
        fIsVisible = rs.getBoolean(7);
        fExportEvents = rs.getBoolean(8);
        m_Revision = rs.getLong(9);
        String groupName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 10));
        if (groupName.length() > 0)
            m_groupName = new OTPName(groupName, OTPServer.GetServer().GetServerName());
        else
            m_groupName = null;

        if (OTPServer.GetServer().GetDBAccess().GetVersion() > 10)
        {
            m_bBCCMe = rs.getBoolean(11);
            m_password = OTPSQLMgr.getString(rs, 12);
        }
        if (OTPServer.GetServer().GetDBAccess().GetVersion() > 13)
            m_bDisplayNotes = rs.getBoolean(13);

        m_namesInGroup = new Vector<OTPUser>();
        if (IsGroup())
        {
            Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
            if (stmt.execute("select userid from usersingroup where groupid = " + GetPrimaryKey()))
            {
                ResultSet rs2 = stmt.getResultSet();
                while (rs2.next())
                {
                    String userpath = OTPUtils.DecodeCharactersForSQL(rs2.getString(1));
                    OTPUser userToAdd = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(userpath, true);
                    if (userToAdd != null)
                        m_namesInGroup.add(userToAdd);
                }
                rs2.close();
                rs2 = null;
            }
            stmt.close();
            stmt = null;
        }
        
        // When the web client is inactive, both preference objects keep whatever they already
        // held.
        if (OTPServer.GetServer().WebClientActive())
        {
            m_webPrefs.SetContents(GetPrimaryKey());
            m_pubPrefs.SetContents(GetPrimaryKey());
        }
    }
    
    /**
     * Reads the older row layout: columns 2 to 10 as in SetContents, web preferences from the same
     * row through SetOldFormatContents, and members by loading each member row with this method.
     * nVersion is only passed along to members; nothing in this method branches on it.
     */
    public void SetOldFormatContents(ResultSet rs, int nVersion) throws SQLException
    {
        m_Name.SetUserName(OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 2)));
        m_Name.SetServerName(OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 3)));
        fMailAddress = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 4));
        fNotes = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 5));
        fUserType = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 6));
        fIsVisible = rs.getBoolean(7);
        fExportEvents = rs.getBoolean(8);
        m_Revision = rs.getLong(9);
        String groupName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 10));
        if (groupName.length() > 0)
            m_groupName = new OTPName(groupName, OTPServer.GetServer().GetServerName());
        else
            m_groupName = null;
        m_webPrefs.SetOldFormatContents(rs, GetPrimaryKey());

        m_namesInGroup = new Vector<OTPUser>();
        if (IsGroup())
        {
            Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
            if (stmt.execute("select userid from usersingroup where groupid = " + GetPrimaryKey()))
            {
                ResultSet rs2 = stmt.getResultSet();
                while (rs2.next())
                {
                    String userpath = rs2.getString(1);
                    OTPUser userToAdd = null;
                    PreparedStatement stmt2 = OTPLocalDB.m_dbConnection.prepareStatement("select * from " + GetOTPUserTableName() + " where id = ?");
                    stmt2.setString(1, userpath);
                    if (stmt2.execute())
                    {
                        ResultSet rs3 = stmt2.getResultSet();
                        if (rs3.next())
                        {
                            userToAdd = new OTPUser();
                            userToAdd.SetOldFormatContents(rs3, nVersion);
                        }
                        rs3.close();
                        rs3 = null;
                    }
                    stmt2.close();
                    stmt2 = null;
                    if (userToAdd != null)
                        m_namesInGroup.add(userToAdd);
                }
                rs2.close();
                rs2 = null;
            }
            stmt.close();
            stmt = null;
        }
    }

    public void ExportEventData(Date exportStartDate, Date exportEndDate)
    {
        // Does nothing unless the export flag is set. Events between the two dates with this user
        // as attendee are fetched through the server's GetEvents, acting as "CGI Export", and
        // written into the file from CreateCalendarExportFile.
        if (ExportEvents())
        {
            String saveName = OTPUtils.ReplaceToken(GetUserName(), " ", "_");
            OTPUtils.Log("Exporting events to: " + saveName, 0);

            String userToMimic = "CGI Export";
            String attendees = GetUserName();
            
            FileOutputStream infs = null;
            try {
                infs = CreateCalendarExportFile();
                DataOutputStream dos = new DataOutputStream(infs);
                OTPServer.GetServer().GetEvents(exportStartDate, exportEndDate, attendees, userToMimic, dos);
                // The stream is closed only after GetEvents returns. An IOException is logged at
                // level 2 and the method returns normally.
                infs.close();
            } catch (IOException e) {
                OTPUtils.Log("Error exporting events: " + e, 2);
            }
        }
    }

    /**
     * The directory name is the user name with spaces replaced by underscores, so "Ann Lee" gives
     * "Ann_Lee". The file inside is always "calendar.events" and is overwritten each time. The
     * caller owns the returned stream and must close it.
     */
    public FileOutputStream CreateCalendarExportFile() throws IOException
    {
        String saveName = OTPUtils.ReplaceToken(GetUserName(), " ", "_");

        File eventdir = OTPServer.GetServer().GetCalendarExportFile(saveName);
        try {
            // A SecurityException from mkdirs is only logged. If the directory is then still
            // missing, opening the file below throws IOException to the caller.
            eventdir.mkdirs();
        } catch (SecurityException e) {
            OTPUtils.Log("Error creating directory: " + e, 2);
        }
        File eventfile = new File(eventdir, "calendar.events");

        FileOutputStream infs = new FileOutputStream(eventfile);
        return infs;
    }
    
    /**
     * Reads the Windows client layout in the order WriteAsNeoObject writes it: id, name, type
     * code, picture flag, mail blob, length-prefixed password, member count, then either the
     * members and a revision long, or a revision long followed by 24 filler bytes. The id, type
     * code, picture flag and revision are read but not kept.
     */
    public void ReadAsNeoObject(WinClientMessage message) throws IOException
    {
        @SuppressWarnings("unused")
        int id = message.readInt();// id
        m_Name.ReadAsNeoObject(message);
        message.readInt(); //     int32     usertype;
        @SuppressWarnings("unused")
        boolean hasPicture = message.readBoolean(); //     BOOL     hasPicture;
        fMailAddress = message.readNeoBlob();
        int nlen = message.readInt();
        m_password = message.readString(nlen);
        int nSize = message.readInt();
        // A non-zero count makes this user a group. Members are read recursively and those with
        // empty names are skipped. Each remaining member is swapped for the server's copy from
        // GetUserMain before joining.
        if (nSize > 0)
        {
            fUserType = OTPUser.kGroup;
            for (int i=0;i<nSize;i++)
            {
                OTPUser user = new OTPUser();
                user.ReadAsNeoObject(message);
                if (user.GetUserName().length() != 0)
                {
                    OTPUser clientUser = OTPServer.GetServer().GetUserMain(user);
                    AddToGroup(clientUser);
                }
            }
            message.readLong();
            // The revision sent by the client is consumed and replaced with the current time.
            m_Revision = new Date().getTime();
        }
        else
        {
            // The 24 filler bytes appear only when there are no members, matching the write side.
            byte[] unused = new byte[24];
            message.readLong();
            m_Revision = new Date().getTime();
            message.read(unused);
        }
    }

    /**
     * Field order must match ReadAsNeoObject exactly. The leading value is always 3, the type goes
     * as its packed four-character code, and the picture flag is always false. Revision is sent in
     * seconds, so 5,432,100 ms becomes 5432.
     */
    public void WriteAsNeoObject(WinClientMessage message) throws IOException
    {
        message.writeInt(3);
        m_Name.WriteAsNeoObject(message);
        message.writeInt(GetUserTypeClientAsInt());
        message.writeBoolean(false);
        message.writeNeoBlob(fMailAddress);
        message.writeInt(m_password.length());
        message.writeString(m_password, m_password.length());
        // Members are written recursively with this method, so each member carries its own member
        // count.
        message.writeInt(m_namesInGroup.size());
        if (m_namesInGroup.size() > 0)
        {
            Enumeration ge = m_namesInGroup.elements();
            while (ge.hasMoreElements())
            {
                OTPUser user = (OTPUser)ge.nextElement();
                user.WriteAsNeoObject(message);
            }
            message.writeLong(m_Revision / 1000);
        }
        else
        {
            byte[] unused = new byte[24];
            message.writeLong(m_Revision / 1000);
            message.write(unused);
        }
    }

    public String GetPrimaryKey()
    {
        // Upper-casing makes names that differ only in case share one key. Example: "Ann@Main"
        // becomes 'ANN@MAIN', already quoted for direct use in SQL text.
        return "'" + OTPUtils.EncodeCharactersForSQL(GetPathName().toUpperCase()) + "'";
    }
    
    public String GetPrimaryKeyNoQuotes()
    {
        // Same key without the quotes, for binding as a prepared-statement parameter.
        return OTPUtils.EncodeCharactersForSQL(GetPathName().toUpperCase());
    }

    public String GetTableName()
    {
        return GetOTPUserTableName();
    }

    public static String GetOTPUserTableName()
    {
        return "otpusers";
    }
    
    /**
     * Wraps DBObject's read in the users lock, passing false as every read path here does; the
     * writing paths pass true. Unlocking in finally releases the lock even if the read throws.
     */
    public void ReadFromDB()
    {
        try
        {
            OTPServer.GetServer().GetDBAccess().LockUsers(false);
            super.ReadFromDB();
        }
        finally
        {
            OTPServer.GetServer().GetDBAccess().UnlockUsers();
        }
    }
    
    public void ReadOldFormatFromDB(int nVersion)
    {
        try
        {
            OTPServer.GetServer().GetDBAccess().LockUsers(false);
            super.ReadOldFormatFromDB(nVersion);
        }
        finally
        {
            OTPServer.GetServer().GetDBAccess().UnlockUsers();
        }
    }
    
    /**
     * Loads only the main row through SetMainContents and leaves preferences untouched. If no row
     * matches, nothing changes and InDB is not set. Exceptions are printed rather than thrown.
     */
    public void ReadMainFromDB()
    {
        try 
        {
            OTPServer.GetServer().GetDBAccess().LockUsers(false);
            if (OTPLocalDB.m_dbConnection != null)
            {
                Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
                if (stmt.execute("select * from " + GetTableName() + " where id = " + GetPrimaryKey()))
                {
                    ResultSet rs = stmt.getResultSet();
                    if (rs.next())
                    {
                        SetInDB(true);
                        SetMainContents(rs);
                    }
                    rs.close();
                    rs = null;
                }
                else
                {
                    OTPUtils.Log("User select statement failed", 2);
                }
                stmt.close();
                stmt = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally
        {
            OTPServer.GetServer().GetDBAccess().UnlockUsers();
        }
    }

    /**
     * Deletes this user's rows from the three link tables. CommitToDB calls it on update so the
     * lists can be rewritten from memory.
     */
    public void RemoveListsFromDB()
    {
        try 
        {
            OTPServer.GetServer().GetDBAccess().LockUsers(true);
            Statement clearLists = OTPLocalDB.m_dbConnection.createStatement();
            clearLists.execute("delete from usersingroup where groupid = " + GetPrimaryKey());
            clearLists.execute("delete from usersinview where userid = " + GetPrimaryKey());
            clearLists.execute("delete from usersincontactview where userid = " + GetPrimaryKey());
            clearLists.close();
            clearLists = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            OTPServer.GetServer().GetDBAccess().UnlockUsers();
        }
    }

    public void RemoveFromDB()
    {
        // Does nothing without a connection. Link-table and settings rows are deleted first and
        // the main row last. Errors are printed, and the lock is released in finally.
        if (OTPLocalDB.m_dbConnection != null)
        {
            try 
            {
                OTPServer.GetServer().GetDBAccess().LockUsers(true);
                // clean up the group/views/contact list for a user
                Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
                // remove group member list
                stmt.execute("delete from usersingroup where groupid = " + GetPrimaryKey());
                // remove names in view
                stmt.execute("delete from usersinview where userid = " + GetPrimaryKey());
                // remove contact views
                stmt.execute("delete from usersincontactview where userid = " + GetPrimaryKey());
                // remove web client settings
                stmt.execute("delete from userwebclientsettings where id = " + GetPrimaryKey());
                // remove from users
                stmt.execute("delete from " + GetOTPUserTableName() + " where id = " + GetPrimaryKey());
                stmt.close();
                stmt = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            finally
            {
                OTPServer.GetServer().GetDBAccess().UnlockUsers();
            }
        }
    }

    /**
     * Saves the user under the users lock. CheckInDB settles whether to update or insert, and then
     * the group, view and contact-view link tables are rewritten from memory.
     */
    public void CommitToDB()
    {
        String tableName = GetTableName();
        if (tableName.length() > 0)
        {
            try 
            {
                OTPServer.GetServer().GetDBAccess().LockUsers(true);
                // CheckInDB runs only when the user is not already known to be stored, so InDB
                // below reflects whether a row exists.
                if (!InDB())
                    CheckInDB();
                if (OTPLocalDB.m_dbConnection != null)
                {
                    Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

                    String nameContent = OTPUtils.EncodeCharactersForSQL(GetUserName());
                    String serverNameContent = OTPUtils.EncodeCharactersForSQL(GetServerName());
                    String mailContent = OTPUtils.EncodeCharactersForSQL(fMailAddress);
                    String notesContent = OTPUtils.EncodeCharactersForSQL(fNotes);
                    String typeContent = OTPUtils.EncodeCharactersForSQL(fUserType);
                    String password = GetPassword();
                    // A null password is stored as an empty string.
                    String passwordContent = OTPUtils.EncodeCharactersForSQL((password != null ? password : ""));
                    String groupNameContent;
                    if (m_groupName != null)
                        groupNameContent = OTPUtils.EncodeCharactersForSQL(m_groupName.GetUserName());
                    else
                        groupNameContent = "";

                    // Booleans are written into the SQL text as 1 or 0.
                    String visibleString = (fIsVisible ? "1" : "0");
                    String exportEventsString = (fExportEvents ? "1" : "0");
                    String bccMeString = (m_bBCCMe ? "1" : "0");
                    String displayNotesString = (m_bDisplayNotes ? "1" : "0");
                    if (InDB())
                    {
                        stmt.executeUpdate("update " + GetTableName() + " set " + "name ='" + nameContent + "', " + "serverName = '" + serverNameContent + "', " + "mailAddress = '" + mailContent + "', " + "notes = '" + notesContent + "', " + "userType = '" + typeContent + "', " + "visible = " + visibleString + ", " + "exportEvents = " + exportEventsString + ", " + "revision = " + Long.toString(m_Revision) + ", " + "groupName = '" + groupNameContent + "', " + "bccme = " + bccMeString + ", " + "password = '" + passwordContent + "' " + "where id = " + GetPrimaryKey());
                        // displayinfo is set by a separate prepared statement bound to the
                        // unquoted key.
                        PreparedStatement displayStmt = OTPLocalDB.m_dbConnection.prepareStatement("update " + GetTableName() + " set displayinfo = ? where id = ?");
                        displayStmt.setBoolean(1, m_bDisplayNotes);
                        displayStmt.setString(2, GetPrimaryKeyNoQuotes());
                        displayStmt.executeUpdate();
                        displayStmt.close();
                        m_webPrefs.CommitToDB(GetPrimaryKey(), true);
                        m_pubPrefs.CommitToDB(GetPrimaryKey(), true);
                        // On update, the existing link rows are deleted before the inserts below
                        // so they are not doubled. RemoveListsFromDB takes the users lock again
                        // while this method still holds it.
                        RemoveListsFromDB();
                    }
                    else
                    {
                        // Value order follows the column layout that SetContents reads: primary
                        // key first, displayinfo last.
                        stmt.execute("insert into " + GetTableName() + " values (" + GetPrimaryKey() + "," + "'" + nameContent + "', " + "'" + serverNameContent + "', " + "'" + mailContent + "', " + "'" + notesContent + "', " + "'" + typeContent + "', " + visibleString + ", " + exportEventsString + ", " + Long.toString(m_Revision) + ", " + "'" + groupNameContent + "', " + bccMeString + ", " + "'" + passwordContent + "', " + displayNotesString + ")");
                        m_webPrefs.CommitToDB(GetPrimaryKey(), false);
                        m_pubPrefs.CommitToDB(GetPrimaryKey(), false);
                    }

                    // Now add the group members to the group
                    Enumeration ne = m_namesInGroup.elements();
                    while (ne.hasMoreElements())
                    {
                        OTPUser name = (OTPUser)ne.nextElement();
                        // Each insert is attempted separately. A failure, for example a duplicate,
                        // is logged and the remaining members are still saved.
                        try
                        {
                            stmt.execute("insert into usersingroup values (" + GetPrimaryKey() + "," + name.GetPrimaryKey() + ")");
                        }
                        catch (SQLException se)
                        {
                            OTPUtils.Log("Duplicate user in group, removing.", 1);
                        }
                    }

                    // View rows get positions starting at 1, and nCount advances only after a
                    // successful insert, so the positions have no gaps. Example: names [Ann, Ann,
                    // Bob] with the second insert failing give Ann position 1 and Bob position 2.
                    int nCount = 1;
                    ne = m_webPrefs.GetNamesInView().elements();
                    while (ne.hasMoreElements())
                    {
                        String name = OTPUtils.EncodeCharactersForSQL((String)ne.nextElement());
                        try 
                        {
                            stmt.execute("insert into usersinview values (" + GetPrimaryKey() + "," + "'" + name + "', " + Integer.toString(nCount) + ")");
                            nCount++;
                        }
                        catch (SQLException se)
                        {
                            OTPUtils.Log("Duplicate user in view, removing.", 1);
                        }
                    }

                    ne = m_webPrefs.GetNamesInContactView().elements();
                    while (ne.hasMoreElements())
                    {
                        String name = OTPUtils.EncodeCharactersForSQL((String)ne.nextElement());
                        try
                        {
                            stmt.execute("insert into usersincontactview values (" + GetPrimaryKey() + "," + "'" + name + "')");
                        }
                        catch (SQLException se)
                        {
                            OTPUtils.Log("Duplicate user in contact view, removing.", 1);
                        }
                    }

                    // Marked as stored, so the next commit takes the update path.
                    SetInDB(true);
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            finally
            {
                OTPServer.GetServer().GetDBAccess().UnlockUsers();
            }
        }
    }
}
