/*
 * Models one permission slip: the rights that an owner grants to a user over the owner's events,
 * contacts and alarms, held as one boolean per right. The slip converts between those booleans and
 * several forms: a packed int bit mask (SetPermissions and GetPermissions), XML attributes
 * (GetSlipContents and SetSlipContents), a database row (SetContents(ResultSet) and CommitToDB)
 * and a binary client message (WriteAsNeoObject). The XML reader and the row reader take different
 * layouts depending on the database version number, and the XML writer's layout depends on the
 * server's current database version. Every mutator except SetSlipContents and the row reader
 * stamps m_lastModified with the current time.
 */
package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.importexport.XMLString;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.utils.UniqueID;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * A slip links exactly one owner name to one user name and carries its own UniqueID, which serves
 * as the database primary key.
 */
public class OTPPermissionSlip extends DBObject {

	/**
	 * Each flag is a distinct power of two, so any set of rights packs into one int. The highest
	 * flag, 0x20000000, is still below the sign bit, so masks stay positive.
	 */
	public final static int kCanSignInOut				= 0x01;
	public final static int kCanViewSchedule			= 0x02;
	public final static int kCanViewPublicEvents		= 0x04;
	public final static int kCanViewPrivateEvents		= 0x08;
	public final static int kCanScheduleMe				= 0x10;
	public final static int kCanEditMyEventTime		= 0x20;
	public final static int kCanActAsProxy				= 0x40;
	public final static int kCanDeleteMyEvents			= 0x80;
	public final static int kDontAllowConflicts		= 0x100;
	public final static int kCanViewContacts			= 0x200;
	public final static int kCanAddContacts			= 0x400;
	public final static int kCanEditContacts			= 0x800;
	public final static int kCanDeleteContacts			= 0x1000;
	public final static int kCanViewPrivateContacts	= 0x2000;
	public final static int kCanScheduleMyAlarms		= 0x4000;
	public final static int kAllowContactConflicts		= 0x8000;
	public final static int kCanSkipConflictCheck		= 0x10000;
	public final static int kCanEditMyEventName		= 0x20000;
	public final static int kCanEditMyEventAttendees	= 0x40000;
	public final static int kCanEditMyEventLabel		= 0x80000;
	public final static int kCanEditMyEventKeyword		= 0x100000;
	public final static int kCanEditMyEventAgenda		= 0x200000;
	public final static int kCanEditMyEventLink		= 0x400000;
	public final static int kCanEditMyEventContacts	= 0x800000;
    public final static int kCanEditMyEventCustomFields= 0x1000000;
	public final static int kCanTransferMyContacts		= 0x2000000;
	public final static int kCanTransferContactsToMe	= 0x4000000;
	public final static int kCanEditPersonLimits		= 0x8000000; 
	public final static int kCanEditLinkedContactLimits= 0x10000000; 	
	public final static int kCanMakeEventWebAvailable	= 0x20000000;

	/**
	 * Lists every edit letter that GetEditAccessString can produce except 'W'. It uses the same
	 * letters, but in a different order from the one that method appends them.
	 */
	public final static String kAllEditAccessString		= "TDNLKCAIUPO";	// T--Time, D--Description, N--Attendees count, L--Label, K--Keyword, C--Contacts, A--Agenda, I--Link, U--User fields, P--Person limits, O--Contact limits

	/**
	 * Sums to 0x4317: the guest set below plus kCanScheduleMyAlarms (0x4000). These are mutable
	 * statics, so changing one at run time affects every later reader.
	 */
	public static int m_DefaultEveryOnePermissions = kCanSignInOut | kCanViewSchedule | kCanViewPublicEvents | kCanScheduleMe | kDontAllowConflicts | kCanViewContacts | kCanScheduleMyAlarms;
	/**
	 * 0x01|0x02|0x04|0x10|0x100|0x200 = 0x317.
	 */
	public static int m_DefaultGuestPermissions = kCanSignInOut | kCanViewSchedule | kCanViewPublicEvents | kCanScheduleMe | kDontAllowConflicts | kCanViewContacts;

	/**
	 * Holds one boolean per right. There are 29 fields for 30 flags, because kCanViewSchedule and
	 * kCanViewPublicEvents both map to m_viewschedule.
	 */
	public boolean m_addevents;
	public boolean m_editeventtime;
	public boolean m_editeventname;
	public boolean m_editeventattendees;
	public boolean m_editeventlabel;
	public boolean m_editeventkeyword;
	public boolean m_editeventagenda;
	public boolean m_editeventlink;
	public boolean m_editeventcontacts;
	public boolean m_editeventcustom;
	public boolean m_deleteevents;
	public boolean m_signinout;
	public boolean m_viewprivate;
	public boolean m_beproxy;
	public boolean m_viewschedule;
	public boolean m_dontallowconflicts;
	public boolean m_viewcontacts;
	public boolean m_addcontacts;
	public boolean m_editcontacts;
	public boolean m_deletecontacts;
	public boolean m_viewprivatecontacts;
	public boolean m_addalarms;
	public boolean m_canskipconflictcheck;
	public boolean m_allowcontactconflicts;
	public boolean m_transfermycontacts;
	public boolean m_transfercontactstome;
	public boolean m_editpersonlimits;
	public boolean m_editlinkedcontactlimits;
	public boolean m_makeeventwebavailable;
	
	/**
	 * Both names are public and can be replaced wholesale by UserNameChanged, so another reference
	 * to the old OTPName will not see the rename.
	 */
	public OTPName m_Owner;
	public OTPName m_User;

	/**
	 * Supplies both the primary key (through toString) and the int id sent to clients.
	 */
	private UniqueID	m_uniqueID;
	/**
	 * Milliseconds since 1970, as returned by Date.getTime. It is converted to seconds only in
	 * WriteAsNeoObject.
	 */
	private long		m_lastModified;

	/**
	 * Is set only from an XML "password" attribute or, on databases older than version 11, from
	 * row column 6. It is written back out only when the server's database version is below 11.
	 */
	private String		m_password;	//password carried by older slips

	/**
	 * Builds an empty slip with blank names, every right off, a fresh id and the current time. It
	 * is meant to be filled afterwards by SetContents or SetSlipContents.
	 */
	public OTPPermissionSlip()
	{
		super(1);

		// Owner and User are filled in later
		m_Owner=new OTPName();
		m_User=new OTPName();

		m_addevents=false;
		m_editeventtime=false;
		m_editeventname=false;
		m_editeventattendees=false;
		m_editeventlabel=false;
		m_editeventkeyword=false;
		m_editeventagenda=false;
		m_editeventlink=false;
		m_editeventcontacts=false;
        m_editeventcustom=false;
		m_deleteevents=false;
		m_signinout=false;
		m_viewprivate=false;
		m_beproxy=false;
		m_viewschedule=false;
		m_dontallowconflicts=false;
		m_viewcontacts=false;
		m_addcontacts=false;
		m_editcontacts=false;
		m_deletecontacts=false;
		m_viewprivatecontacts=false;
		m_addalarms=false;
		m_canskipconflictcheck=false;
		m_allowcontactconflicts=false;
		m_transfermycontacts=false;
		m_transfercontactstome=false;
		m_editpersonlimits=false;
		m_editlinkedcontactlimits=false;
		m_makeeventwebavailable=false;

		m_lastModified=new Date().getTime();
		m_uniqueID=new UniqueID();
	}

	/**
	 * Chooses defaults by comparing the two names. A self slip grants everything except web
	 * publishing. A slip for another user grants only adding events, sign in/out and viewing the
	 * schedule and contacts, and it blocks conflicts.
	 */
	public OTPPermissionSlip(OTPName owner, OTPName user)
	{
		super(1);

		m_Owner=owner;
		m_User=user;

		// Now set some defaults depending on who's who.
		// If User and Owner are the same auto allow usually
		// forbidden things.
		if(owner.SameName(user))
		{
			// Same-person slip: every right is on except m_dontallowconflicts and
			// m_makeeventwebavailable, so GetEditAccessString yields "TDNLKCAIUPO".
			m_addevents=true;			//can add self usually to todo
			m_editeventtime=true;
			m_editeventname=true;
			m_editeventattendees=true;
			m_editeventlabel=true;
			m_editeventkeyword=true;
			m_editeventagenda=true;
			m_editeventlink=true;
			m_editeventcontacts=true;
            m_editeventcustom=true;
			m_deleteevents=true;					//can delete usually
			m_signinout=true;
			m_viewprivate=true;
			m_beproxy=true;
			m_viewschedule=true;
			m_dontallowconflicts=false;				//usually ok to schedule yourself even for private appts
			m_viewcontacts=true;
			m_addcontacts=true;						//ditto same as scheduling, do it a lot at first
			m_editcontacts=true;
			m_deletecontacts=true;
			m_viewprivatecontacts=true;
			m_addalarms=true;
			m_canskipconflictcheck=true;
			m_allowcontactconflicts=true;
			m_transfermycontacts=true;
			m_transfercontactstome=true;
			m_editpersonlimits=true;
			m_editlinkedcontactlimits=true;
			m_makeeventwebavailable=false;			//needs explicit permission
		}
		else
		// Permission from somebody else
		{
			m_addevents=true;						// other user can add appts to your todo list by default
			m_editeventtime=false;					// can't edit by default
			m_editeventname=false;					// can't edit by default
			m_editeventattendees=false;				// can't edit by default
			m_editeventlabel=false;					// can't edit by default
			m_editeventkeyword=false;				// can't edit by default
			m_editeventagenda=false;				// can't edit by default
			m_editeventlink=false;					// can't edit by default
			m_editeventcontacts=false;				// can't edit by default
            m_editeventcustom=false;
			m_deleteevents=false;					// can't delete by default
			m_signinout=true;						// can sign you in/out by default
			m_viewprivate=false;
			m_beproxy=false;						// can't act as proxy by default
			m_viewschedule=true;					// can view schedule
			m_dontallowconflicts=true;				// can't schedule when conflict by default
			m_viewcontacts=true;					// can view contacts
			m_addcontacts=false;					// can't add contacts by default
			m_editcontacts=false;					// can't edit contacts by default
			m_deletecontacts=false;					// can't delete contacts by default
			m_viewprivatecontacts=false;			// can't view private contacts by default
			m_addalarms=false;						// can't schedule alarms by default
			m_canskipconflictcheck=false;			// can't override the conflict warning on event add
			m_allowcontactconflicts=false;			// throw warning on duplicate contact add
			m_transfermycontacts=false;				// cant send contacts by default back home
			m_transfercontactstome=false;			// can't send contacts by default home
			m_editpersonlimits=false;				// can't edit person limits by default
			m_editlinkedcontactlimits=false;		// can't edit linked contact limits by default
			m_makeeventwebavailable=false;			// can't make events available for web by default
		}

		// The timestamp and the id are set after the rights so that both branches share them.
		m_lastModified=new Date().getTime();
		m_uniqueID=new UniqueID();
	}

	/**
	 * Each query returns its field directly; these read the rights and do not combine them.
	 */
	public boolean CanViewPrivateEvents() { return m_viewprivate; }
	public boolean CanViewSchedule() { return m_viewschedule; }
	public boolean CanViewPrivateContacts() {return m_viewprivatecontacts; }
	public boolean CanViewContacts() {return m_viewcontacts; }
	public boolean CanDeleteEvents() { return m_deleteevents; }
	public boolean CanEditContacts() { return m_editcontacts; }
	public boolean CanAddEvents() { return m_addevents; }
	public boolean CanAddAlarms() { return m_addalarms; }
	public boolean CanMakeWebAvailableEvents() { return m_makeeventwebavailable; }
	public boolean CanAddContacts() { return m_addcontacts; }
	public boolean CanDeleteContacts() { return m_deletecontacts; }
	/**
	 * Is inverted, because the stored field records the prohibition rather than the permission.
	 */
	public boolean AllowConflicts() { return !m_dontallowconflicts; }
	public boolean CanSkipConflictCheck() { return m_canskipconflictcheck; }
	public boolean AllowContactConflicts() { return m_allowcontactconflicts; }

	/**
	 * Appends one letter per enabled edit right, in a fixed order. For example, a slip with only
	 * time, agenda and web rights returns "TAW", and a default slip for another user returns "".
	 */
	public String GetEditAccessString()
	{
		String access="";
		if(m_editeventtime) access+='T';
		if(m_editeventname) access+='D';
		if(m_editeventattendees) access+='N';
		if(m_editeventlabel) access+='L';
		if(m_editeventkeyword) access+='K';
		if(m_editeventcontacts) access+='C';
		if(m_editeventagenda) access+='A';
		if(m_editeventlink) access+='I';
        if(m_editeventcustom) access+='U';
		if(m_editpersonlimits) access+='P';
		if(m_editlinkedcontactlimits) access+='O';
		if(m_makeeventwebavailable) access+='W';
		return(access);
	}
	public boolean CanTransferMyContacts() { return m_transfermycontacts; }
	public boolean CanTransferContactsToMe() { return m_transfercontactstome; }

	public OTPName GetSlipOwner() { return m_Owner; }
	public OTPName GetSlipUser() { return m_User; }

	@Override
	public String toString()
	{
		// The two names are concatenated with their own toString output.
		String result=new String("Owner: "+m_Owner.toString()+" User: "+m_User.toString());
		return(result);
	}

	/**
	 * Overwrites every right from the mask; a right whose bit is clear becomes false, so this is a
	 * full replace, not a merge. Example: 0x317 sets add, sign in/out, view schedule, no conflicts
	 * and view contacts true, and all the others false.
	 */
	public void SetPermissions(int permissions)
	{
		m_addevents=(permissions & kCanScheduleMe) == kCanScheduleMe;
		m_editeventtime=(permissions & kCanEditMyEventTime) == kCanEditMyEventTime;
		m_editeventname=(permissions & kCanEditMyEventName) == kCanEditMyEventName;
		m_editeventattendees=(permissions & kCanEditMyEventAttendees) == kCanEditMyEventAttendees;
		m_editeventlabel=(permissions & kCanEditMyEventLabel) == kCanEditMyEventLabel;
		m_editeventkeyword=(permissions & kCanEditMyEventKeyword) == kCanEditMyEventKeyword;
		m_editeventagenda=(permissions & kCanEditMyEventAgenda) == kCanEditMyEventAgenda;
		m_editeventlink=(permissions & kCanEditMyEventLink) == kCanEditMyEventLink;
		m_editeventcontacts=(permissions & kCanEditMyEventContacts) == kCanEditMyEventContacts;
        m_editeventcustom=(permissions & kCanEditMyEventCustomFields) == kCanEditMyEventCustomFields;
		m_deleteevents=(permissions & kCanDeleteMyEvents) == kCanDeleteMyEvents;
		m_signinout=(permissions & kCanSignInOut) == kCanSignInOut;
		m_viewprivate=(permissions & kCanViewPrivateEvents) == kCanViewPrivateEvents;
		m_beproxy=(permissions & kCanActAsProxy) == kCanActAsProxy;
		// Either of the two view bits enables the schedule. So a mask of just 0x04 round-trips
		// through GetPermissions as 0x06.
		m_viewschedule=(permissions & kCanViewSchedule) == kCanViewSchedule || (permissions & kCanViewPublicEvents) == kCanViewPublicEvents;
		m_dontallowconflicts=(permissions & kDontAllowConflicts) == kDontAllowConflicts;
		m_viewcontacts=(permissions & kCanViewContacts) == kCanViewContacts;
		m_addcontacts=(permissions & kCanAddContacts) == kCanAddContacts;
		m_editcontacts=(permissions & kCanEditContacts) == kCanEditContacts;
		m_deletecontacts=(permissions & kCanDeleteContacts) == kCanDeleteContacts;
		m_viewprivatecontacts=(permissions & kCanViewPrivateContacts) == kCanViewPrivateContacts;
		m_addalarms=(permissions & kCanScheduleMyAlarms) == kCanScheduleMyAlarms;
		m_canskipconflictcheck=(permissions & kCanSkipConflictCheck)== kCanSkipConflictCheck;
		m_allowcontactconflicts=(permissions & kAllowContactConflicts)== kAllowContactConflicts;
		m_transfermycontacts=(permissions & kCanTransferMyContacts)== kCanTransferMyContacts;
		m_transfercontactstome=(permissions & kCanTransferContactsToMe)== kCanTransferContactsToMe;
		m_editpersonlimits=(permissions & kCanEditPersonLimits)== kCanEditPersonLimits;
		m_editlinkedcontactlimits=(permissions & kCanEditLinkedContactLimits)== kCanEditLinkedContactLimits;
		m_makeeventwebavailable=(permissions & kCanMakeEventWebAvailable)== kCanMakeEventWebAvailable;
		
		// The timestamp is refreshed even when the mask matches the current rights.
		Date curDate=new Date();
		m_lastModified=curDate.getTime();
	}

	/**
	 * Rebuilds the mask from the booleans with one OR per field. For masks that use both view bits
	 * together (or neither), this inverts SetPermissions exactly: 0x4317 in gives 0x4317 out.
	 */
	public int GetPermissions()
	{
		int permflags=0;

		if(m_addevents) permflags |= kCanScheduleMe;
		if(m_editeventtime) permflags |= kCanEditMyEventTime;
		if(m_editeventname) permflags |= kCanEditMyEventName;
		if(m_editeventattendees) permflags |= kCanEditMyEventAttendees;
		if(m_editeventlabel) permflags |= kCanEditMyEventLabel;
		if(m_editeventkeyword) permflags |= kCanEditMyEventKeyword;
		if(m_editeventagenda) permflags |= kCanEditMyEventAgenda;
		if(m_editeventlink) permflags |= kCanEditMyEventLink;
		if(m_editeventcontacts) permflags |= kCanEditMyEventContacts;
        if(m_editeventcustom) permflags |= kCanEditMyEventCustomFields;
		if(m_deleteevents) permflags |= kCanDeleteMyEvents;
		if(m_signinout) permflags |= kCanSignInOut;
		if(m_viewprivate) permflags |= kCanViewPrivateEvents;
		if(m_beproxy) permflags |= kCanActAsProxy;
		if(m_dontallowconflicts) permflags |= kDontAllowConflicts;

		// m_viewschedule always sets both view bits, because the single field cannot tell which of
		// the two was originally present.
		if(m_viewschedule)
		{
			permflags |= kCanViewSchedule;
			permflags |= kCanViewPublicEvents;
		}

		if(m_viewcontacts) permflags |= kCanViewContacts;
		if(m_addcontacts) permflags |= kCanAddContacts;
		if(m_editcontacts) permflags |= kCanEditContacts;
		if(m_deletecontacts) permflags |= kCanDeleteContacts;
		if(m_viewprivatecontacts) permflags |= kCanViewPrivateContacts;
		if(m_addalarms) permflags |= kCanScheduleMyAlarms;
		if(m_canskipconflictcheck) permflags |= kCanSkipConflictCheck;
		if(m_allowcontactconflicts) permflags |= kAllowContactConflicts;
		if(m_transfermycontacts) permflags |= kCanTransferMyContacts;
		if(m_transfercontactstome) permflags |= kCanTransferContactsToMe;
		if(m_editpersonlimits) permflags |= kCanEditPersonLimits;
		if(m_editlinkedcontactlimits) permflags |= kCanEditLinkedContactLimits;
		if(m_makeeventwebavailable) permflags |= kCanMakeEventWebAvailable;
			
		return(permflags);
	}

	/**
	 * Reads the int held by the current UniqueID; SetUniqueID swaps in a new UniqueID object
	 * rather than changing the old one.
	 */
	public int GetUniqueID() { return m_uniqueID.GetUniqueID(); }
	public void SetUniqueID(int id) { m_uniqueID=new UniqueID(id); }

	public long GetLastModified() { return(m_lastModified); }

    /**
     * Wraps the slip attributes under a root element named "permissionslip". SetContents(String)
     * parses that same text back.
     */
    @Override
    public String GetContents()
    {
        XMLString ds=new XMLString("permissionslip");

        GetSlipContents(new XMLElement(ds.GetRootElement()));
        return ds.toString();
    }

	/**
	 * Writes the rights as boolean attributes on intoElement, then appends "slipowner" and
	 * "slipuser" child elements filled by OTPName. The attribute layout follows the server's
	 * current database version, not the version of any reader.
	 */
	public void GetSlipContents(XMLElement intoElement)
	{
		intoElement.SetAttribute("add",m_addevents);
		// Below version 11, every edit attribute and "delete" carry the value of m_editeventtime,
		// so the one time-edit right stands for all of them.
		if (OTPServer.GetServer().GetDBAccess().GetVersion() < 11)
		{
			intoElement.SetAttribute("edittime",m_editeventtime);
			intoElement.SetAttribute("editname",m_editeventtime);
			intoElement.SetAttribute("editattendees",m_editeventtime);
			intoElement.SetAttribute("editpersonlimits",m_editeventtime);
			intoElement.SetAttribute("editlabel",m_editeventtime);
			intoElement.SetAttribute("editkeyword",m_editeventtime);
			intoElement.SetAttribute("editagenda",m_editeventtime);
			intoElement.SetAttribute("editlink",m_editeventtime);
			intoElement.SetAttribute("editcontacts",m_editeventtime);
			intoElement.SetAttribute("editlinkedcontactlimits",m_editeventtime);
			intoElement.SetAttribute("editcustom",m_editeventtime);
			intoElement.SetAttribute("delete",m_editeventtime);
		}
		else
		{
			intoElement.SetAttribute("edittime",m_editeventtime);
			intoElement.SetAttribute("editname",m_editeventname);
			intoElement.SetAttribute("editattendees",m_editeventattendees);
			intoElement.SetAttribute("editlabel",m_editeventlabel);
			intoElement.SetAttribute("editkeyword",m_editeventkeyword);
			intoElement.SetAttribute("editagenda",m_editeventagenda);
			intoElement.SetAttribute("editlink",m_editeventlink);
			intoElement.SetAttribute("editcontacts",m_editeventcontacts);
			intoElement.SetAttribute("editcustom",m_editeventcustom);
			intoElement.SetAttribute("delete",m_deleteevents);
			
			// Versions 11 to 13 derive the two limit attributes from the attendee and
			// event-contact edit rights. Version 14 and later write the dedicated fields.
			if (OTPServer.GetServer().GetDBAccess().GetVersion() < 14)
			{
				intoElement.SetAttribute("editpersonlimits",m_editeventattendees);
				intoElement.SetAttribute("editlinkedcontactlimits",m_editeventcontacts);
			}
			else
			{
				intoElement.SetAttribute("editpersonlimits",m_editpersonlimits);
				intoElement.SetAttribute("editlinkedcontactlimits",m_editlinkedcontactlimits);
			}	
		}
		intoElement.SetAttribute("signinout",m_signinout);
		intoElement.SetAttribute("viewprivate",m_viewprivate);
		intoElement.SetAttribute("beproxy",m_beproxy);
		intoElement.SetAttribute("viewschedule",m_viewschedule);
		intoElement.SetAttribute("dontallowconflicts",m_dontallowconflicts);
		intoElement.SetAttribute("viewcontacts",m_viewcontacts);
		intoElement.SetAttribute("addcontacts",m_addcontacts);
		intoElement.SetAttribute("editcontacts",m_editcontacts);
		intoElement.SetAttribute("deletecontacts",m_deletecontacts);
		intoElement.SetAttribute("viewprivatecontacts",m_viewprivatecontacts);
		intoElement.SetAttribute("addalarms",m_addalarms);
		intoElement.SetAttribute("skipconflictcheck",m_canskipconflictcheck);
		intoElement.SetAttribute("allowcontactconflicts",m_allowcontactconflicts);
		intoElement.SetAttribute("transfermycontacts",m_transfermycontacts);
		// The attribute name "tranfercontactstome" must stay spelled the same as in
		// SetSlipContents, or the right would not survive a round trip.
		intoElement.SetAttribute("tranfercontactstome",m_transfercontactstome);
		intoElement.SetAttribute("makeeventwebavailable",m_makeeventwebavailable);
		
		// The id is stored as text and parsed back by the UniqueID(String) constructor on read.
		intoElement.SetAttribute("id",m_uniqueID.toString());
		intoElement.SetAttribute("lastmod",m_lastModified);

		// The password attribute is emitted only for pre-11 databases; SetSlipContents picks it up
		// whenever the attribute is present.
		if (OTPServer.GetServer().GetDBAccess().GetVersion() < 11)
			intoElement.SetAttribute("password",m_password);

		// Children are created from the element's owner document, so they belong to the same DOM
		// tree before being appended.
		Element owner=intoElement.GetElement().getOwnerDocument().createElement("slipowner");
		XMLElement ownerElement=new XMLElement(owner);
		GetSlipOwner().GetNameContents(ownerElement);
		intoElement.GetElement().appendChild(owner);

		Element user=intoElement.GetElement().getOwnerDocument().createElement("slipuser");
		XMLElement userElement=new XMLElement(user);
		GetSlipUser().GetNameContents(userElement);
		intoElement.GetElement().appendChild(user);
	}

	/**
	 * Reads attributes using the caller's ndbVersion rather than the server's. The
	 * "editpersonlimits", "editlinkedcontactlimits" and "makeeventwebavailable" attributes are
	 * read for every version, so an old-format source must still supply them.
	 */
	public void SetSlipContents(XMLElement fromElement, boolean bImport, int ndbVersion)
	{
		m_uniqueID=new UniqueID(fromElement.GetAttribute("id"));
		m_addevents=fromElement.GetAttributeAsBoolean("add");
		// Below version 11, only m_editeventtime is loaded; the other event edit fields and
		// m_deleteevents keep whatever values the slip already had.
		if (ndbVersion < 11)
		{
			m_editeventtime=fromElement.GetAttributeAsBoolean("edit");	// in older slips, "edit" was a single boolean
		}
		else
		{
			m_editeventtime=fromElement.GetAttributeAsBoolean("edittime");
			m_editeventname=fromElement.GetAttributeAsBoolean("editname");
			m_editeventattendees=fromElement.GetAttributeAsBoolean("editattendees");
			m_editeventlabel=fromElement.GetAttributeAsBoolean("editlabel");
			m_editeventkeyword=fromElement.GetAttributeAsBoolean("editkeyword");
			m_editeventagenda=fromElement.GetAttributeAsBoolean("editagenda");
			m_editeventlink=fromElement.GetAttributeAsBoolean("editlink");
			m_editeventcontacts=fromElement.GetAttributeAsBoolean("editcontacts");
			m_editeventcustom=fromElement.GetAttributeAsBoolean("editcustom");
			m_deleteevents=fromElement.GetAttributeAsBoolean("delete");
		}
		m_signinout=fromElement.GetAttributeAsBoolean("signinout");
		m_viewprivate=fromElement.GetAttributeAsBoolean("viewprivate");
		m_beproxy=fromElement.GetAttributeAsBoolean("beproxy");
		m_viewschedule=fromElement.GetAttributeAsBoolean("viewschedule");
		m_dontallowconflicts=fromElement.GetAttributeAsBoolean("dontallowconflicts");
		m_viewcontacts=fromElement.GetAttributeAsBoolean("viewcontacts");
		m_addcontacts=fromElement.GetAttributeAsBoolean("addcontacts");
		m_editcontacts=fromElement.GetAttributeAsBoolean("editcontacts");
		m_deletecontacts=fromElement.GetAttributeAsBoolean("deletecontacts");
		m_viewprivatecontacts=fromElement.GetAttributeAsBoolean("viewprivatecontacts");
		m_addalarms=fromElement.GetAttributeAsBoolean("addalarms");
		m_canskipconflictcheck=fromElement.GetAttributeAsBoolean("skipconflictcheck");
		m_allowcontactconflicts=fromElement.GetAttributeAsBoolean("allowcontactconflicts");
		m_transfermycontacts=fromElement.GetAttributeAsBoolean("transfermycontacts");
		m_transfercontactstome=fromElement.GetAttributeAsBoolean("tranfercontactstome");
		m_editpersonlimits=fromElement.GetAttributeAsBoolean("editpersonlimits");
		m_editlinkedcontactlimits=fromElement.GetAttributeAsBoolean("editlinkedcontactlimits");
		m_makeeventwebavailable=fromElement.GetAttributeAsBoolean("makeeventwebavailable");
			
		// Unlike the other setters, this keeps the stored timestamp instead of stamping the
		// current time, so an imported slip retains its original modification date.
		m_lastModified=fromElement.GetAttributeAsLong("lastmod");

		// getElementsByTagName searches all descendants; the first match of each name is used.
		Element ownerElement=(Element)fromElement.GetElement().getElementsByTagName("slipowner").item(0);
		Element userElement=(Element)fromElement.GetElement().getElementsByTagName("slipuser").item(0);

		GetSlipOwner().SetNameContents(new XMLElement(ownerElement));
		GetSlipUser().SetNameContents(new XMLElement(userElement));

		// Older slips carry the password as an attribute of the slip
		if(fromElement.GetElement().hasAttribute("password"))
		{
			m_password=fromElement.GetAttribute("password");
			
			// On import of the owner's own slip, set that password on the matching user of this server
			if(GetSlipOwner().SameName(GetSlipUser()) && bImport)
			{
				// The user is looked up by the owner's user and server names. The new password is
				// committed immediately, independently of whether this slip is committed.
				OTPUser myUser=OTPServer.GetServer().GetUser(GetSlipOwner().GetUserName(),GetSlipOwner().GetServerName());
				if(myUser!=null)
				{
					myUser.SetPassword(m_password);
					myUser.CommitToDB();
				}
			}
		}
	}

	/**
	 * Maps a row laid out as id, owner, user, flags, an extra flags column and last modified.
	 * Column 5 is not read; CommitToDB always writes 0 there.
	 */
	@Override
	public void SetContents(ResultSet rs) throws SQLException
	{
		//setup owner and user
		m_uniqueID=new UniqueID(rs.getInt(1));	
		// The name column must contain an '@'. It splits at the first '@', so "user1@hostA" gives
		// user "user1" and server "hostA"; without an '@', indexOf returns -1 and substring(0,-1)
		// throws.
		String namePath=OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 2));
		GetSlipOwner().SetUserName(namePath.substring(0,namePath.indexOf('@')));
		GetSlipOwner().SetServerName(namePath.substring(namePath.indexOf('@')+1));

		namePath=OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,3));
		GetSlipUser().SetUserName(namePath.substring(0,namePath.indexOf('@')));
		GetSlipUser().SetServerName(namePath.substring(namePath.indexOf('@')+1));

		// Rights come only from the mask, so they also get a fresh timestamp, which the column
		// read below then overwrites.
		SetPermissions(rs.getInt(4));

		// The branch uses the server's current database version to choose between the 7-column
		// layout with a password and the 6-column layout.
		if (OTPServer.GetServer().GetDBAccess().GetVersion() < 11)
		{
			m_password=OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,6));
			m_lastModified = rs.getLong(7);
		}
		else
		{
			// version 11 or later, no password column
			m_lastModified = rs.getLong(6);
		}
	}

	/**
	 * Parses the XML text and delegates to SetSlipContents with the root element.
	 */
	@Override
	public void SetContents(String newContent, boolean bImport, int nVersion)
	{
		XMLString ds=new XMLString();
		ds.parse(newContent);

		SetSlipContents(new XMLElement(ds.GetRootElement()),bImport,nVersion);
	}

	/**
	 * Writes in a fixed order: type code 3, id, owner, user, flags, a zero for the second flag
	 * word, then the timestamp in seconds. A reader must consume the fields in the same order.
	 */
	public void WriteAsNeoObject(WinClientMessage message) throws IOException
	{
		message.writeInt(3);						// hard code OTPM#Permission
		message.writeInt(m_uniqueID.GetUniqueID());
		GetSlipOwner().WriteAsNeoObject(message);
		GetSlipUser().WriteAsNeoObject(message);
		message.writeInt(GetPermissions());
		message.writeInt(0);						// hard code morePermissions
		message.writeLong(GetLastModified()/1000);	// neo date is in secs since 1970
	}

	@Override
	public String GetPrimaryKey() { return m_uniqueID.toString(); }
	@Override
	public String GetTableName() { return GetOTPPermissionSlipTableName();}

	/**
	 * The static form lets queries name the table without a slip instance.
	 */
	static public String GetOTPPermissionSlipTableName() { return("otppermissions"); } // table name used for queries

	/**
	 * Decides between UPDATE and INSERT from InDB(), after first asking CheckInDB when the slip is
	 * not yet known to be stored. The INSERT column order matches the version 11 and later layout
	 * read by SetContents(ResultSet).
	 */
	@Override
	public void CommitToDB()
	{
		String tableName=GetTableName();
		if(tableName.length()>0)		// if tablename is empty ignore
		{
			try
			{
				if(!InDB()) CheckInDB();

				// With no connection, nothing is written and the slip is not marked as stored.
				if(OTPLocalDB.m_dbConnection!=null)
				{
					Statement stmt=OTPLocalDB.m_dbConnection.createStatement();
					String ownerContent=OTPUtils.EncodeCharactersForSQL(GetSlipOwner().toString());
					String userContent=OTPUtils.EncodeCharactersForSQL(GetSlipUser().toString());
					String lastModContent=Long.toString(GetLastModified());	// long date in milliseconds

					// morePermFlags is always written as 0, matching the zero sent by
					// WriteAsNeoObject.
					if(InDB())
					{
						stmt.executeUpdate("update "+GetTableName()+" set "+"permOwner = '"+ownerContent+"' , permUser = '"+userContent+"'"+", permFlags = "+Integer.toString(GetPermissions())+", morePermFlags = 0"+", lastMod = "+lastModContent+ " where id = "+GetPrimaryKey());
					}
					else
					{
						stmt.execute("insert into "+GetTableName()+" values ("+GetPrimaryKey()+" , '"+ownerContent+"' , '"+userContent+"', "+Integer.toString(GetPermissions())+", 0, "+lastModContent+")");
					}

					stmt.close();
					stmt=null;

					// The slip is marked as stored only after the statement succeeds, so a failed
					// insert is retried as an insert next time.
					SetInDB(true);
				}
			}
			catch(Exception ex)
			{
				// Failures are printed and swallowed; callers get no signal that the write did not
				// happen.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Replaces whichever of the owner and user names matches oldName. If both match, both fields
	 * end up referring to the same newName object. The change is only in memory; CommitToDB must
	 * be called to persist it.
	 */
	public boolean UserNameChanged(OTPName oldName, OTPName newName)
	{
		boolean slipChanged=false;

		if(m_Owner.SameName(oldName))
		{
			m_Owner=newName;
			slipChanged=true;
		}

		if(m_User.SameName(oldName))
		{
			m_User=newName;
			slipChanged=true;
		}

		// The timestamp moves only when a name actually changed, so an unrelated rename leaves the
		// slip untouched.
		if(slipChanged)
		{
			m_lastModified=new Date().getTime();
		}

		// A return of true tells the caller that this slip now differs from its stored row.
		return(slipChanged);
	}
}
