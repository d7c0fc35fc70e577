/*
 * Holds one permission slip that grants a user rights relative to an owner, and converts it
 * between four forms: a bit-flag integer, XML attributes, a row in the otppermissions table, and a
 * binary message. The boolean fields are the working state; SetPermissions and GetPermissions
 * translate them to and from the flag integer, which is what the database row and the message
 * carry. The XML writer and the row loader choose their layout from the server's current database
 * version, and the XML reader from the version it is given; below 11 the layout has a single edit
 * right and a password attribute. SetPermissions, the constructors and UserNameChanged stamp the
 * last-modified time with the current clock, so loaders that hold a stored time assign it after
 * decoding the flags.
 */
package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.UniqueID;
import com.dalbetec.otserver.db.support.XMLElement;
import com.dalbetec.otserver.db.support.XMLString;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * The rights fields are public, so callers can change them without going through SetPermissions,
 * and in that case the last-modified time is not updated.
 */
public class OTPPermissionSlip extends DBObject
{

	// permission flags (each permission is represented by a single bit in the
	// permissions integer)...
	
	public final static int kCanSignInOut = 1;
	/**
	 * Every flag is a distinct power of two from 1 up to 16777216 (bit 24), so any combination
	 * fits in one int and the bit tests below never overlap.
	 */
	public final static int kCanViewSchedule = 2;
	public final static int kCanViewPublicEvents = 4;
	public final static int kCanViewPrivateEvents = 8;
	public final static int kCanScheduleMe = 16;
	public final static int kCanEditMyEventTime = 32;
	public final static int kCanActAsProxy = 64;
	public final static int kCanDeleteMyEvents = 128;
	/**
	 * A set bit means conflicts are refused; AllowConflicts negates the decoded field, so a flag
	 * value without this bit means conflicts are allowed.
	 */
	public final static int kDontAllowConflicts = 256; // note: reverse logic used
	public final static int kCanViewContacts = 512;
	public final static int kCanAddContacts = 1024;
	public final static int kCanEditContacts = 2048;
	public final static int kCanDeleteContacts = 4096;
	public final static int kCanViewPrivateContacts = 8192;
	public final static int kCanScheduleMyAlarms = 16384;
	/**
	 * Unlike kDontAllowConflicts this bit uses normal logic: set means contact conflicts are
	 * allowed.
	 */
	public final static int kAllowContactConflicts = 32768;
	public final static int kCanSkipConflictCheck = 65536;

	/**
	 * The per-field event edit rights occupy bits 17 to 24; GetEditAccessString turns the matching
	 * fields into letter codes.
	 */
	public final static int kCanEditMyEventName = 131072;
	public final static int kCanEditMyEventAttendees = 262144;
	public final static int kCanEditMyEventLabel = 524288;
	public final static int kCanEditMyEventKeyword = 1048576;
	public final static int kCanEditMyEventAgenda = 2097152;
	public final static int kCanEditMyEventLink = 4194304;
	public final static int kCanEditMyEventContacts = 8388608;
	public final static int kCanEditMyEventCustomFields = 16777216;
	
	// default...
	
	public static int m_DefaultEveryOnePermissions = kCanScheduleMe | kCanViewSchedule | kCanViewPublicEvents | kCanSignInOut | kCanViewContacts | kDontAllowConflicts | kCanScheduleMyAlarms;
    /**
     * Worked values: the everyone default is 1+2+4+16+256+512+16384 = 17175, and this guest
     * default is the same set without kCanScheduleMyAlarms, 791. Both include kDontAllowConflicts,
     * so conflicts are refused by default. Neither field is final, so both can be reassigned at
     * run time.
     */
    public static int m_DefaultGuestPermissions = kCanScheduleMe | kCanViewSchedule | kCanViewPublicEvents | kCanSignInOut | kCanViewContacts | kDontAllowConflicts;


	// member vars...
	
	public OTPName m_Owner;
	/**
	 * Owner and user are compared with SameName in the auto constructor and in UserNameChanged,
	 * which may replace either reference with the caller's OTPName object.
	 */
	public OTPName m_User;
	
	// add
	
	public boolean m_addevents;
	
	// edit
	
	public boolean m_editeventtime;
	/**
	 * The nine edit fields map one-to-one to the kCanEditMyEvent* bits; in XML written for
	 * databases older than version 11, m_editeventtime stands in for all of them.
	 */
	public boolean m_editeventname;
	public boolean m_editeventattendees;
	public boolean m_editeventlabel;
	public boolean m_editeventkeyword;
	public boolean m_editeventagenda;
	public boolean m_editeventlink;
	public boolean m_editeventcontacts;
	public boolean m_editeventcustom;
	
	// delete
	
	public boolean m_deleteevents;
	
	// other

	public boolean m_signinout;
	/**
	 * m_viewschedule stands for two flag bits: SetPermissions sets it when either kCanViewSchedule
	 * or kCanViewPublicEvents is present, and GetPermissions writes both back.
	 */
	public boolean m_viewprivate;
	public boolean m_beproxy;
	public boolean m_viewschedule;
	/**
	 * Stores the reverse-logic flag as is: true means conflicts are refused.
	 */
	public boolean m_dontallowconflicts;
	
	public boolean m_viewcontacts;
	public boolean m_addcontacts;
	public boolean m_editcontacts;
	public boolean m_deletecontacts;	
	public boolean m_viewprivatecontacts;
	public boolean m_addalarms;
	public boolean m_canskipconflictcheck;
	public boolean m_allowcontactconflicts;

	// unique ID...

	private UniqueID m_uniqueID;
	/**
	 * Milliseconds since the epoch, taken from Date.getTime or from the stored row;
	 * WriteAsNeoObject sends it divided by 1000.
	 */
	private long m_lastModified;
	

	// password as stored by older DB versions
	
	private String m_password;
	
	
	// default ctor
	
	public OTPPermissionSlip()
	{
		super(1);
		
		// Starts with empty names and every right off, so GetPermissions returns 0 and
		// AllowConflicts returns true until SetPermissions or a loader fills the slip.
		m_Owner = new OTPName();
		m_User = new OTPName();
		m_addevents = false;
		m_editeventtime = false;
		m_editeventname = false;
		m_editeventattendees = false;
		m_editeventlabel = false;
		m_editeventkeyword = false;
		m_editeventagenda = false;
		m_editeventlink = false;
		m_editeventcontacts = false;
		m_editeventcustom = false;
		m_deleteevents = false;
		m_signinout = false;
		m_viewprivate = false;
		m_beproxy = false;
		m_viewschedule = false;
		m_dontallowconflicts = false;
		m_viewcontacts = false;
		m_addcontacts = false;
		m_editcontacts = false;
		m_deletecontacts = false;
		m_viewprivatecontacts = false;
		m_addalarms = false;
		m_canskipconflictcheck = false;
		m_allowcontactconflicts = false;
		m_lastModified = new Date().getTime();

		// Each new slip gets a fresh UniqueID; the XML and row loaders replace it with the stored
		// id.
		m_uniqueID = new UniqueID();
	}

	
	// auto ctor
    // generates default permissions, depending on whether owner and user are the same

	public OTPPermissionSlip(OTPName owner, OTPName user)
	{
		super(1);

		m_Owner = owner;
		m_User = user;

		// SameName picks the branch. A slip of an owner for themselves gets every right except
		// kDontAllowConflicts, so GetPermissions returns 33554431 - 256 = 33554175.
		if (m_Owner.SameName(m_User)) {
			// if this is owns own person schedule, set perms appropriately...
			m_addevents = true;
			m_editeventtime = true;
			m_editeventname = true;
			m_editeventattendees = true;
			m_editeventlabel = true;
			m_editeventkeyword = true;
			m_editeventagenda = true;
			m_editeventlink = true;
			m_editeventcontacts = true;
			m_editeventcustom = true;			
			m_deleteevents = true;
			m_signinout = true;
			m_viewprivate = true;
			m_beproxy = true;
			m_viewschedule = true;
			m_dontallowconflicts = false; // the owner may have conflicting events on his own schedule

			m_viewcontacts = true;
			m_addcontacts = true;
			m_editcontacts = true;
			m_deletecontacts = true;
			m_viewprivatecontacts = true;
			m_addalarms = true;
			m_canskipconflictcheck = true;
			m_allowcontactconflicts = true;

		} else {
			// set someone else's schedule perms for this user appropriately...
			m_addevents = true;
			// For another user only add, sign in/out, view schedule, view contacts and the
			// no-conflicts flag are on, so GetPermissions gives 16+1+2+4+512+256 = 791, the same
			// value as m_DefaultGuestPermissions.
			m_editeventtime = false;
			m_editeventname = false;
			m_editeventattendees = false;
			m_editeventlabel = false;
			m_editeventkeyword = false;
			m_editeventagenda = false;
			m_editeventlink = false;
			m_editeventcontacts = false;
			m_editeventcustom = false;
			m_deleteevents = false;
			m_signinout = true;
			m_viewprivate = false;
			m_beproxy = false;
			m_viewschedule = true;
			m_dontallowconflicts = true;

			m_viewcontacts = true;
			m_addcontacts = false;
			m_editcontacts = false;
			m_deletecontacts = false;
			m_viewprivatecontacts = false;
			m_addalarms = false;
			m_canskipconflictcheck = false;
			m_allowcontactconflicts = false;
		}

		m_lastModified = new Date().getTime();

		m_uniqueID = new UniqueID();
	}
	
	
	// can you view private events?
	
	public boolean CanViewPrivateEvents()
	{
		return m_viewprivate;
	}


	public boolean CanViewSchedule()
	{
		return m_viewschedule;
	}
	
	public boolean CanViewPrivateContacts()
	{
		return m_viewprivatecontacts;
	}

	
	public boolean CanViewContacts()
	{
		return m_viewcontacts;
	}


	public boolean CanDeleteEvents()
	{
		return m_deleteevents;
	}


	public boolean CanEditContacts()
	{
		return m_editcontacts;
	}

	
	public boolean CanAddEvents()
	{
		return m_addevents;
	}
	

	public boolean CanAddAlarms()
	{
		return m_addalarms;
	}
	

	public boolean CanAddContacts()
	{
		return m_addcontacts;
	}


	public boolean CanDeleteContacts()
	{
		return m_deletecontacts;
	}

	
	public boolean AllowConflicts()
	{
		// Inverts the stored reverse-logic field: a slip decoded from 17175 has the 256 bit and
		// therefore returns false here.
		return !m_dontallowconflicts;
	}

	public boolean CanSkipConflictCheck()
	{
		return m_canskipconflictcheck;
	}
	
	public boolean AllowContactConflicts()
	{
		// Reads the normal-logic contact field directly; unlike AllowConflicts, no negation is
		// needed.
		return m_allowcontactconflicts;
	}
	

	// GetEditAccessString
    // returns the editable fields as a string of one-letter codes.
    // Possible fields:
    // T - Time
    // D - Description (Name)
    // N - Attendee
    // L - Label
    // K - Keyword
    // C - Contact
    // A - Agenda
    // I - Link
    // U - Custom fields
    
	public String GetEditAccessString()
	{
        // Letters are appended in the fixed order T D N L K C A I U, whatever order the rights
        // were granted in. Example: only time and agenda editable gives "TA"; no edit rights gives
        // an empty string.
        String access = "";
        if (m_editeventtime)
            access += "T";
        if (m_editeventname)
            access += "D";
        if (m_editeventattendees)
            access += "N";
        if (m_editeventlabel)
            access += "L";
        if (m_editeventkeyword)
            access += "K";
        if (m_editeventcontacts)
            access += "C";
        if (m_editeventagenda)
            access += "A";
        if (m_editeventlink)
            access += "I";
        if (m_editeventcustom)
            access += "U";
        return access;
	}
	
	
	// GetSlipOwner
	
	public OTPName GetSlipOwner()
	{
		// Returns the stored reference, so the SetUserName and SetNameContents calls the loaders
		// make on the result change this slip's owner in place.
		return m_Owner;
	}
	
	
	// GetSlipUser
	
	public OTPName GetSlipUser()
	{
		// Returns the stored reference; the loaders fill the user name through it.
		return m_User;
	}


	
	// toString
	
	public String toString()
	{		
		// Yields "Owner: " plus the owner's string, then " User: " plus the user's string.
		// CommitToDB stores these name strings, and the row loader splits them at '@'.
		String result = new String(	"Owner: " + m_Owner.toString() + 
									" User: " + m_User.toString());		
		return result;
	}
	
	
	// SetPermissions - sets the permissions for this slip...
	
	public void SetPermissions(int permissions)
	{
		// get me some ADD perm...
		
		m_addevents = (permissions & kCanScheduleMe) == kCanScheduleMe;
		
		
		// get me some EDIT perm...
		
		m_editeventtime = (permissions & kCanEditMyEventTime) == kCanEditMyEventTime;
		// Each field becomes true only when its own bit is set; bits outside the 25 defined ones
		// are ignored. The add right comes from kCanScheduleMe (16). Example:
		// SetPermissions(17175) turns on add, sign in/out, view schedule, view contacts, the
		// no-conflicts flag and add alarms, and leaves every other field false.
		m_editeventname = (permissions & kCanEditMyEventName) == kCanEditMyEventName;
		m_editeventattendees = (permissions & kCanEditMyEventAttendees) == kCanEditMyEventAttendees;
		m_editeventlabel = (permissions & kCanEditMyEventLabel) == kCanEditMyEventLabel;
		m_editeventkeyword = (permissions & kCanEditMyEventKeyword) == kCanEditMyEventKeyword;
		m_editeventagenda = (permissions & kCanEditMyEventAgenda) == kCanEditMyEventAgenda;
		m_editeventlink = (permissions & kCanEditMyEventLink) == kCanEditMyEventLink;
		m_editeventcontacts = (permissions & kCanEditMyEventContacts) == kCanEditMyEventContacts;
		m_editeventcustom = (permissions & kCanEditMyEventCustomFields) == kCanEditMyEventCustomFields;
		
		
		// get me some delete perms...
		
		m_deleteevents = (permissions & kCanDeleteMyEvents) == kCanDeleteMyEvents;
		
		
		// get me some other perms...
		
		m_signinout = (permissions & kCanSignInOut) == kCanSignInOut;
		m_viewprivate = (permissions & kCanViewPrivateEvents) == kCanViewPrivateEvents;
		m_beproxy = (permissions & kCanActAsProxy) == kCanActAsProxy;
		// Either bit suffices, so SetPermissions(4) sets m_viewschedule and a later GetPermissions
		// returns 6, not 4.
		m_viewschedule = ((permissions & kCanViewSchedule) == kCanViewSchedule) || ((permissions & kCanViewPublicEvents) == kCanViewPublicEvents);
		m_dontallowconflicts = (permissions & kDontAllowConflicts) == kDontAllowConflicts; // reverse logic used here
		m_viewcontacts = (permissions & kCanViewContacts) == kCanViewContacts;
		m_addcontacts = (permissions & kCanAddContacts) == kCanAddContacts;
		m_editcontacts = (permissions & kCanEditContacts) == kCanEditContacts;
		m_deletecontacts = (permissions & kCanDeleteContacts) == kCanDeleteContacts;
		m_viewprivatecontacts = (permissions & kCanViewPrivateContacts) == kCanViewPrivateContacts;
		m_addalarms = (permissions & kCanScheduleMyAlarms) == kCanScheduleMyAlarms;
		m_canskipconflictcheck = (permissions & kCanSkipConflictCheck) == kCanSkipConflictCheck;
		m_allowcontactconflicts = (permissions & kAllowContactConflicts) == kAllowContactConflicts;

		
		// set last mod date...
		
		Date curDate = new Date();
		// The time moves forward on every call, even if the decoded bits equal the current ones.
		m_lastModified = curDate.getTime();
	}

	
	// GetPermissions - gets the permissions in an integer...
	
	public int GetPermissions()
	{
		// Rebuilds the integer from the booleans, starting at 0 so unset fields add nothing. A
		// round trip through SetPermissions keeps every bit, except that kCanViewSchedule and
		// kCanViewPublicEvents always come back together.
		int permflags = 0;
		
		// get me some ADD perm into permflags 
		
		if (m_addevents)
			permflags |= kCanScheduleMe;
		
		
		// get me some EDIT perm into permflags
		
		if (m_editeventtime)
			permflags |= kCanEditMyEventTime;
		if (m_editeventname)
			permflags |= kCanEditMyEventName;
		if (m_editeventattendees)
			permflags |= kCanEditMyEventAttendees;
		if (m_editeventlabel)
			permflags |= kCanEditMyEventLabel;
		if (m_editeventkeyword)
			permflags |= kCanEditMyEventKeyword;
		if (m_editeventagenda)
			permflags |= kCanEditMyEventAgenda;
		if (m_editeventlink)
			permflags |= kCanEditMyEventLink;
		if (m_editeventcontacts)
			permflags |= kCanEditMyEventContacts;
		if (m_editeventcustom)
			permflags |= kCanEditMyEventCustomFields;
		
		
		// get me some delete perms into permflags
		
		if (m_deleteevents)
			permflags |= kCanDeleteMyEvents;
		
		
		// get me some other perms into permflags
		
		if (m_signinout)
			permflags |= kCanSignInOut;
		
		if (m_viewprivate)
			permflags |= kCanViewPrivateEvents;
		
		if (m_beproxy)
			permflags |= kCanActAsProxy;
		
		if (m_dontallowconflicts)
			permflags |= kDontAllowConflicts; // reverse logic: set when conflicts are NOT allowed
		
		// Both bits are set together because one field stands for either of them.
		if (m_viewschedule)
			permflags |= kCanViewPublicEvents | kCanViewSchedule;
		
		if (m_viewcontacts)
			permflags |= kCanViewContacts;
		
		if (m_addcontacts)
			permflags |= kCanAddContacts;
		
		if (m_editcontacts)
			permflags |= kCanEditContacts;
		
		if (m_deletecontacts)
			permflags |= kCanDeleteContacts;
		
		if (m_viewprivatecontacts)
			permflags |= kCanViewPrivateContacts;
		
		if (m_addalarms)
			permflags |= kCanScheduleMyAlarms;
		
		if (m_canskipconflictcheck)
			permflags |= kCanSkipConflictCheck;
		
		if (m_allowcontactconflicts)
			permflags |= kAllowContactConflicts;
		
		
		return permflags;
	}
	
	
	// GetUniqueID - returns the unique ID...
	
	public int GetUniqueID()
	{
		return m_uniqueID.GetUniqueID();
	}
	
	
	// SetUniqueID - sets the unique ID...
	
	public void SetUniqueID(int id)
	{
		// Replaces the UniqueID object rather than changing it; GetPrimaryKey and the XML id
		// attribute follow the new value.
		m_uniqueID = new UniqueID(id);
	}
	
	
	// GetLastModified
	
	public long GetLastModified()
	{
		return m_lastModified;
	}
	
	
	//******************************************************************
    // Type-specific contents accessing (XML format)
    //******************************************************************
	
	public String GetContents()
	{
		// Builds a new XML document with root element permissionslip, fills its attributes and
		// child elements through GetSlipContents, and returns the serialized text.
		XMLString ds = new XMLString("permissionslip");		
		GetSlipContents(new XMLElement(ds.GetRootElement()));		
		return ds.toString();
	}
	
	
	// GetSlipContents
	
	public void GetSlipContents(XMLElement intoElement)
	{		
		// set attributes of this element...
		
		intoElement.SetAttribute("add", m_addevents);	// add

        // The version comes from the server's current database access, not from a parameter. Below
        // 11, every edit attribute and the delete attribute carry m_editeventtime; the separate
        // edit fields and m_deleteevents are not written.
        if (OTPServer.GetServer().GetDBAccess().GetVersion() < 11) {
            intoElement.SetAttribute("edittime", m_editeventtime);	// edit old
            intoElement.SetAttribute("editname", m_editeventtime); // edit
            intoElement.SetAttribute("editattendees", m_editeventtime);
            intoElement.SetAttribute("editlabel", m_editeventtime);
            intoElement.SetAttribute("editkeyword", m_editeventtime);
            intoElement.SetAttribute("editagenda", m_editeventtime);
            intoElement.SetAttribute("editlink", m_editeventtime);
            intoElement.SetAttribute("editcontacts", m_editeventtime);
            intoElement.SetAttribute("editcustom", m_editeventtime);
            intoElement.SetAttribute("delete", m_editeventtime);	    // delete - same old access as edit
        } else {
            intoElement.SetAttribute("edittime", m_editeventtime);	// edit
            intoElement.SetAttribute("editname", m_editeventname);
            intoElement.SetAttribute("editattendees", m_editeventattendees);
            intoElement.SetAttribute("editlabel", m_editeventlabel);
            intoElement.SetAttribute("editkeyword", m_editeventkeyword);
            intoElement.SetAttribute("editagenda", m_editeventagenda);
            intoElement.SetAttribute("editlink", m_editeventlink);
            intoElement.SetAttribute("editcontacts", m_editeventcontacts);
            intoElement.SetAttribute("editcustom", m_editeventcustom);
            intoElement.SetAttribute("delete", m_deleteevents);	    // delete
        }
		
		intoElement.SetAttribute("signinout", m_signinout);		// other
		intoElement.SetAttribute("viewprivate", m_viewprivate);
		intoElement.SetAttribute("beproxy", m_beproxy);
		intoElement.SetAttribute("viewschedule", m_viewschedule);
		intoElement.SetAttribute("dontallowconflicts", m_dontallowconflicts);
		intoElement.SetAttribute("viewcontacts", m_viewcontacts);
		intoElement.SetAttribute("addcontacts", m_addcontacts);
		intoElement.SetAttribute("editcontacts", m_editcontacts);
		intoElement.SetAttribute("deletecontacts", m_deletecontacts);
		intoElement.SetAttribute("viewprivatecontacts", m_viewprivatecontacts);
		intoElement.SetAttribute("addalarms", m_addalarms);
		intoElement.SetAttribute("skipconflictcheck", m_canskipconflictcheck);
		intoElement.SetAttribute("allowcontactconflicts", m_allowcontactconflicts);
		
		// The id is written in the UniqueID's string form and lastmod as the millisecond long;
		// SetSlipContents reads both back under the same names.
		intoElement.SetAttribute("id", m_uniqueID.toString());
		intoElement.SetAttribute("lastmod", m_lastModified);

		// Written only for the older layout; m_password stays null unless a loader set it from an
		// older XML or row.
		if (OTPServer.GetServer().GetDBAccess().GetVersion() < 11) {
			// include old password (if it exists)...
			
			intoElement.SetAttribute("password", m_password);
		}
		
		
		// set slip owner and user node...
		
		Element owner = intoElement.GetElement().getOwnerDocument().createElement("slipowner");
		// Owner and user go into the child elements slipowner and slipuser, created through the
		// element's owner document so they can be appended to it.
		GetSlipOwner().GetNameContents(new XMLElement(owner));
		intoElement.GetElement().appendChild(owner);
		
		Element user = intoElement.GetElement().getOwnerDocument().createElement("slipuser");
		GetSlipUser().GetNameContents(new XMLElement(user));
		intoElement.GetElement().appendChild(user);
	}
	
	
	// SetSlipContents
	
	public void SetSlipContents(XMLElement fromElement, boolean bImport, int ndbVersion)
	{		
		// get some attributes of this element...
		
		m_uniqueID = new UniqueID(fromElement.GetAttribute("id"));
		
		m_addevents = fromElement.GetAttributeAsBoolean("add");		// add

        // Here the caller's ndbVersion decides, unlike the writer, which asks the server. Below
        // 11, only the single edit attribute is read into m_editeventtime; the other edit fields
        // and m_deleteevents keep their current values.
        if (ndbVersion < 11) {
            m_editeventtime = fromElement.GetAttributeAsBoolean("edit");	// edit old
        } else {
            m_editeventtime = fromElement.GetAttributeAsBoolean("edittime");	// edit
            m_editeventname = fromElement.GetAttributeAsBoolean("editname");
            m_editeventattendees = fromElement.GetAttributeAsBoolean("editattendees");
            m_editeventlabel = fromElement.GetAttributeAsBoolean("editlabel");
            m_editeventkeyword = fromElement.GetAttributeAsBoolean("editkeyword");
            m_editeventagenda = fromElement.GetAttributeAsBoolean("editagenda");
            m_editeventlink = fromElement.GetAttributeAsBoolean("editlink");
            m_editeventcontacts = fromElement.GetAttributeAsBoolean("editcontacts");
            m_editeventcustom = fromElement.GetAttributeAsBoolean("editcustom");
            m_deleteevents = fromElement.GetAttributeAsBoolean("delete");	    // delete
        }
        
		m_signinout = fromElement.GetAttributeAsBoolean("signinout");		// other
		m_viewprivate = fromElement.GetAttributeAsBoolean("viewprivate");
		m_beproxy = fromElement.GetAttributeAsBoolean("beproxy");
		m_viewschedule = fromElement.GetAttributeAsBoolean("viewschedule");
		m_dontallowconflicts = fromElement.GetAttributeAsBoolean("dontallowconflicts");
		m_viewcontacts = fromElement.GetAttributeAsBoolean("viewcontacts");
		m_addcontacts = fromElement.GetAttributeAsBoolean("addcontacts");
		m_editcontacts = fromElement.GetAttributeAsBoolean("editcontacts");
		m_deletecontacts = fromElement.GetAttributeAsBoolean("deletecontacts");
		m_viewprivatecontacts = fromElement.GetAttributeAsBoolean("viewprivatecontacts");
		m_addalarms = fromElement.GetAttributeAsBoolean("addalarms");
		m_canskipconflictcheck = fromElement.GetAttributeAsBoolean("skipconflictcheck");
		m_allowcontactconflicts = fromElement.GetAttributeAsBoolean("allowcontactconflicts");
		
		// The stored time is taken as is; nothing in this method stamps the current clock.
		m_lastModified = fromElement.GetAttributeAsLong("lastmod");
		

		// get name values...
		
		Element ownerElement = (Element)fromElement.GetElement().getElementsByTagName("slipowner").item(0);
		// getElementsByTagName searches all descendants, and item(0) takes the first match in
		// document order; if a child is missing, item(0) returns null.
		Element userElement = (Element)fromElement.GetElement().getElementsByTagName("slipuser").item(0);
		
		// The names are written into the OTPName objects this slip already holds, not into new
		// ones.
		GetSlipOwner().SetNameContents(new XMLElement(ownerElement));
		GetSlipUser().SetNameContents(new XMLElement(userElement));
		
		
		// old format with a password attribute?
		
		if (fromElement.GetElement().hasAttribute("password")) {
			// Only the older layout carries this attribute; keeping it in m_password lets
			// GetSlipContents write it back for databases below version 11.
			m_password = fromElement.GetAttribute("password");

			// on import, a slip of the owner for himself also hands
			// the password over to the user object
			
			if (GetSlipOwner().SameName(GetSlipUser())) {
				// The hand-over happens only when the owner and user are the same name and only on
				// import; if GetUser returns null, it is skipped without notice.
				if (bImport) {
					OTPUser myUser = OTPServer.GetServer().GetUser(GetSlipOwner().GetUserName(), GetSlipOwner().GetServerName());
					
					if (myUser != null) {
						myUser.SetPassword(m_password);
						myUser.CommitToDB();
					}
				}
			}
		}
	}
	
	
	//******************************************************************
    // DB Helpers
    //******************************************************************

	
	// SetContents
	
	public void SetContents(ResultSet rs) throws SQLException
	{
		// Columns are read by position: 1 id, 2 owner, 3 user, 4 flags, then either the password
		// at 6 and the time at 7 (below version 11) or the time at 6; column 5 is not read.
		m_uniqueID = new UniqueID(rs.getInt(1));
		
		String namePath = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,2));
		// Names are stored as user@server and split at the first '@': "user1@serverA@x" gives user
		// "user1" and server "serverA@x". A value without '@' makes indexOf return -1, and
		// substring(0, -1) then throws StringIndexOutOfBoundsException, which is not caught here.
		GetSlipOwner().SetUserName(namePath.substring(0, namePath.indexOf('@')));
		GetSlipOwner().SetServerName(namePath.substring(namePath.indexOf('@')+1));
		
		namePath = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,3));
		GetSlipUser().SetUserName(namePath.substring(0, namePath.indexOf('@')));
		GetSlipUser().SetServerName(namePath.substring(namePath.indexOf('@')+1));
		
		SetPermissions(rs.getInt(4)); // sets both permflags and the date/time as well
		
		// The live server version selects the column layout, so the row must come from a table of
		// that same version.
		if (OTPServer.GetServer().GetDBAccess().GetVersion() < 11) {
			// get DB version < 11-specific vars...
			
			m_password = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,6));
			m_lastModified = rs.getLong(7); // otherwise overridden by SetPermissions above!
		} else {
			m_lastModified = rs.getLong(6); // otherwise overridden by SetPermissions above!
		}
	}
	
	

	// SetContents - overridden variant without return code...
	
	public void SetContents(String newContent, boolean bImport, int nVersion)
	{
		// Parses the whole text and hands the root element to SetSlipContents, along with the
		// caller's import flag and version.
		XMLString ds = new XMLString();
		ds.parse(newContent);
		SetSlipContents(new XMLElement(ds.GetRootElement()), bImport, nVersion);
	}
	

	// object neo write as neo object
	
	public void WriteAsNeoObject(OTPMessage message) throws IOException
	{
		// Order on the wire: the type int, the id, owner, user, the flag int from GetPermissions,
		// a zero int, then the time as a long in seconds.
		message.writeInt(3); // type = ePermissionObject
		message.writeInt(m_uniqueID.GetUniqueID());

		GetSlipOwner().WriteAsNeoObject(message);
		GetSlipUser().WriteAsNeoObject(message);

		message.writeInt(GetPermissions());
		message.writeInt(0); // pad

		// Integer division truncates: 1234567 ms is sent as 1234.
		message.writeLong(GetLastModified()/1000);
	}
	
	
	//******************************************************************
    // DB Handling - pkey, table, get, save, etc.
    //******************************************************************

	
	// GetPrimaryKey
	
	public String GetPrimaryKey()
	{
		// CommitToDB places this string without quotes in both the insert values and the update's
		// where clause.
		return m_uniqueID.toString();
	}
	
	
	// GetTableName
	
	public String GetTableName()
	{
		return GetOTPPermissionSlipTableName();
	}
	
	
	// GetOTPPermissionSlipTableName
	
	public static String GetOTPPermissionSlipTableName()
	{
		// One fixed table name, shared by the instance accessor GetTableName and by static
		// callers.
		return "otppermissions";
	}
	
	
	// Save - saves to DB
	
	public void CommitToDB()
	{
		// Writes the slip as one row. It first runs CheckInDB when InDB is false, then updates the
		// row keyed by id or inserts a new one. Any exception is printed and swallowed, so callers
		// get no signal of failure, and SetInDB(true) is skipped on that path.
		String tableName = GetTableName();	
		
		if (tableName.length() > 0) 
		{
			try
			{
				// make sure we're in DB...
				
				if (!InDB())
					CheckInDB();
				
				// With no open connection, nothing is written, SetInDB is not called and no error
				// is reported.
				if (OTPLocalDB.m_dbConnection != null) 
				{
					// create a statement, for SQL commands...
					
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
					
					// encode name values, and do the actual statement execution...
					
					String ownerContent = OTPUtils.EncodeCharactersForSQL(GetSlipOwner().toString());
					String userContent = OTPUtils.EncodeCharactersForSQL(GetSlipUser().toString());
					
					String lastModContent = Long.toString(GetLastModified());
					
					// InDB is asked again after CheckInDB has run, so the choice between update
					// and insert uses the state after that check. The insert lists its values by
					// position (id, owner, user, flags, a zero, lastMod), so they must match the
					// table's column order; both statements set the fifth column, morePermFlags,
					// to 0.
					if (InDB())
						stmt.executeUpdate("update " + GetTableName() + " set " +
									   "permOwner = '" + ownerContent + "' , " + 
									   "permUser = '" + userContent + "', " +
									   "permFlags = " + Integer.toString(GetPermissions()) + ", " +
									   "morePermFlags = 0, " +
									   "lastMod = " + lastModContent +
									   " where id = " + GetPrimaryKey());
					else
						stmt.execute("insert into " + GetTableName() + 
										 " values (" +
										 GetPrimaryKey() + " , '" +
										 ownerContent + "' , '" +
										 userContent + "', " +
										 Integer.toString(GetPermissions()) + ", " +
										 "0" + ", " +
										 lastModContent + ")");
					
					// clean up...
					
					stmt.close();
					stmt = null;
					
					// we are now, erm, in the db...
					
					SetInDB(true);
				}
			}
			catch (Exception ex)
			{
				// tell user of our offense...
				
				ex.printStackTrace();
			}
		}
	}

	
	// UserNameChanged - called when a user's name was changed
	
	public boolean UserNameChanged(OTPName oldName, OTPName newName)
	{		
		// Owner and user are checked separately, so a slip whose owner and user both match oldName
		// ends with both fields referring to the same newName object.
		boolean slipChanged = false;
		
		if (m_Owner.SameName(oldName)) {
			m_Owner = newName;
			slipChanged = true;
		}
		
		if (m_User.SameName(oldName)) {
			m_User = newName;
			slipChanged = true;
		}
		
		if (slipChanged) {
			// The time is stamped only on a change; nothing here writes to the database, so the
			// change persists only once CommitToDB is called.
			m_lastModified = new Date().getTime();
		}
		
		return slipChanged;
	}
}
