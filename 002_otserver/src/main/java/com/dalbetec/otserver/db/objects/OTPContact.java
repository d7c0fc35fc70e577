/*
 * Holds one contact and converts it between several forms: XML attributes, a row of the contacts
 * table plus its link and sync-status rows, a length-prefixed binary client message, a Palm
 * address record, and tab, comma or XML export text. Data comes in through SetContents,
 * SetContactContents, ReadAsNeoObject and ImportContactData, and goes out through
 * GetContactContents, WriteAsNeoObject, ExportContactData and CommitToDB. Per-user Palm sync state
 * sits in a list of PalmSyncStatus objects: Modified marks them unsynced, and Synched updates the
 * matching one or appends a new one. Database reads, removals and commits run under the server's
 * contact lock, which is released in finally blocks. IncludeInFind checks a contact against search
 * parameters: owner, category, two date tests and one chosen field.
 */
package com.dalbetec.otserver.db.objects;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.GUID;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.PalmSyncStatus;
import com.dalbetec.otserver.db.support.PalmSyncUser;
import com.dalbetec.otserver.db.support.XMLElement;
import com.dalbetec.otserver.db.support.XMLString;
import com.dalbetec.otserver.threads.OTPPalmSyncHandler;
import com.dalbetec.otserver.utils.OTPUtils;
import com.syncbuilder.storage.RecordID;
import com.syncbuilder.storage.address.Record;

import java.io.DataOutputStream;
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
 * Extends DBObject and calls its ReadFromDB, RemoveFromDB, InDB, CheckInDB and SetInDB, wrapping
 * each database step in the server's contact lock. Every string field starts as an empty string
 * instead of null, so the many length() and getBytes calls below work on a fresh object.
 */
public class OTPContact extends DBObject {

        // Revision
        private int m_Revision;

        // Version   
        private int m_Version;

        // Contact information
        private String m_sFirstName;
        /**
         * Middle initial. ImportContactData cuts it to two characters, because cCONTACTMI_LENGTH
         * is 3 and every truncation in this class keeps at most the limit minus one.
         */
        private String m_sMI;
        private String m_sLastName;
        private String m_sSalutation;
        private String m_sTitle;
        private String m_sCompanyName;
        private String m_sAddress1;
        private String m_sAddress2;
        private String m_sCity;
        private String m_sState;
        private String m_sZip;
        private String m_sCountry;

        /**
         * Second set of name and address fields, stored in parallel with the primary ones.
         * m_sTitleAlt is read from and written to the SQL row only; the XML and binary-message
         * methods do not carry it.
         */
        private String m_sFirstNameAlt;
        private String m_sMIAlt;
        private String m_sLastNameAlt;
        private String m_sSalutationAlt;
        private String m_sTitleAlt;
        private String m_sCompanyNameAlt;
        private String m_sAddress1Alt;
        private String m_sAddress2Alt;
        private String m_sCityAlt;
        private String m_sStateAlt;
        private String m_sZipAlt;
        private String m_sCountryAlt;

        /**
         * Phone fields. In the binary message the order is business, home, fax, mobile; the XML
         * and SQL code lists mobile before fax. Each format must keep its own order.
         */
        private String m_sBusinessPh;
        private String m_sHomePh;
        private String m_sMobilePh;
        private String m_sFax;
        private String m_sEmail;
        /**
         * Free-text status. IncludeInFind field 21 searches it, and imports truncate it to 254
         * characters.
         */
        private String m_sStatus;

        /**
         * Null means the contact has no category. CommitToDB stores null as category 0, and
         * SetContents(ResultSet) reads 0 back as null. The binary message sends a boolean flag
         * before any category data.
         */
        private OTPCategory m_Category;

        /**
         * The contact's own date, set to the current time at construction. CheckDate compares
         * against it, and the SQL row stores it as epoch milliseconds.
         */
        private Date m_Date;
        private String m_sNotes;
        private boolean m_bPrivate;

        /**
         * Web, info and number text. m_sNumber also drives the numeric comparisons in
         * IncludeInFind, where it is parsed as an int.
         */
        private String m_sWeb;
        private String m_sInfo;
        private String m_sNumber;

        /**
         * Ten custom fields. Palm sync fills them through a custom-field map and StoreCustomField.
         * Fields 9 and 10 accept up to 32767 characters on import and Palm sync; fields 1 to 8
         * accept 254.
         */
        private String m_sCustom1;
        private String m_sCustom2;
        private String m_sCustom3;
        private String m_sCustom4;
        private String m_sCustom5;
        private String m_sCustom6;
        private String m_sCustom7;
        private String m_sCustom8;
        private String m_sCustom9;
        private String m_sCustom10;        

        // Linked Events
        private Vector<String> m_linkedEvents; 
        
        // SHARED FIELDS
        private Date m_createdOn;
        /**
         * Last-modified time. A Palm update of an existing contact sets it to the current time,
         * and UserTimeZoneChanged and ConvertDates shift it along with the other two dates.
         */
        private Date m_lastModified;

        // Unique ID for this object
        private String m_uniqueID;

        // Owner of object
        private OTPUser m_createdBy;

        // Reconciled status of object
        private short m_Reconciled;

        /**
         * Sync state for each Palm user of this contact. Statuses are matched by
         * PalmSyncStatus.SameUser. Synched appends a new entry when none matches, and CommitToDB
         * rewrites the palmsyncstatus rows from this list.
         */
        private Vector<PalmSyncStatus> m_palmSyncStatusList;
        
        /**
         * Deletion flag. It is written as 1 or 0 to the deleted column and as a "deleted" XML
         * attribute; the binary client message does not carry it.
         */
        private boolean m_bDeleted;
        

        // Contact States for reconciling objects
        private static final short kReconciled                  = 0;
        /**
         * Values for m_Reconciled. InitFields sets kReconciled. The field travels as a short in
         * XML, SQL and the client message.
         */
        private static final short kChangedLocally              = 1;
        private static final short kDeletedLocally              = 2;
        private static final short kCreatedLocally              = 3;
        private static final short kDeletedWhileReconciling     = 4;
        private static final short kWaitingToBeDeleted          = 5;        

        public static final int kContactUniqueIDLen             = 255;
        /**
         * kContactMessageVersion is written first by WriteAsNeoObject; ReadAsNeoObject reads that
         * int and discards it. kContactVersion is always written as the version in the message,
         * and SetCurrentVersion copies it into m_Version.
         */
        public static final int kContactMessageVersion          = 3;
        public static final int kContactVersion                 = 2;

        // Field types for importing
        private static final int cSalutation                    = 0;
        /**
         * nType codes for ImportContactData, one for each importable field. cExtraAddress2 and
         * cExtraAddress2Alt append to the existing second address line instead of replacing it.
         */
        private static final int cFirstName                     = 1;
        private static final int cMiddleInitial                 = 2;
        private static final int cLastName                      = 3;
        private static final int cTitle                         = 4;
        private static final int cCompanyName                   = 5;
        private static final int cAddress1                      = 6;
        private static final int cAddress2                      = 7;
        private static final int cCity                          = 8;
        private static final int cState                         = 9;
        private static final int cZip                           = 10;
        private static final int cCountry                       = 11;
        private static final int cSalutationAlt                 = 12;
        private static final int cFirstNameAlt                  = 13;
        private static final int cMiddleInitialAlt              = 14;
        private static final int cLastNameAlt                   = 15;
        private static final int cCompanyNameAlt                = 16;
        private static final int cAddress1Alt                   = 17;
        private static final int cAddress2Alt                   = 18;
        private static final int cCityAlt                       = 19;
        private static final int cStateAlt                      = 20;
        private static final int cZipAlt                        = 21;
        private static final int cCountryAlt                    = 22;
        private static final int cBusinessPh                    = 23;
        private static final int cHomePh                        = 24;
        private static final int cFax                           = 25;
        private static final int cMobilePh                      = 26;
        private static final int cEmail                         = 27;
        private static final int cStatus                        = 28;
        private static final int cCategory                      = 29;
        private static final int cDate                          = 30;
        private static final int cNotes                         = 31;
        private static final int cPrivate                       = 32;
        private static final int cWeb                           = 33;
        private static final int cInfo                          = 34;
        private static final int cNumber                        = 35;
        private static final int cCustom1                       = 36;
        private static final int cCustom2                       = 37;
        private static final int cCustom3                       = 38;
        private static final int cCustom4                       = 39;
        private static final int cCustom5                       = 40;
        private static final int cCustom6                       = 41;
        private static final int cCustom7                       = 42;
        private static final int cCustom8                       = 43;
        private static final int cCustom9                       = 44;
        private static final int cCustom10                      = 45;
        private static final int cExtraAddress2                 = 46;
        private static final int cExtraAddress2Alt              = 47;

        // Field lengths
        private static final int cCONTACTNAME_LENGTH            = 100;
        /**
         * Column limits used when truncating imported and Palm data. Each cut keeps the limit
         * minus one characters: a 150-character first name becomes 99 characters under
         * cCONTACTNAME_LENGTH 100, and a zip code keeps at most 31.
         */
        private static final int cCONTACTMI_LENGTH              = 3;
        private static final int cCONTACTSAL_LENGTH             = 10;
        private static final int cCONTACTGEN_LENGTH             = 255;
        private static final int cCONTACTCITY_LENGTH            = 100;
        private static final int cCONTACTCOUNTRY_LENGTH         = 100;
        private static final int cCONTACTSTATE_LENGTH           = 32;
        private static final int cCONTACTZIP_LENGTH             = 32;
        private static final int cCONTACTPH_LENGTH              = 20;
        private static final int cCONTACTFAX_LENGTH             = 30;
        private static final int cCONTACTNOTES_LENGTH           = 32768;
        private static final int cCONTACTUNIQUEID_LENGTH        = 255;
        private static final int cCONTACTNUMBER_LENGTH          = 21;
        
        /**
         * Creates an empty contact with a null unique ID. InitID or SetID must run before
         * WriteAsNeoObject, ExportContactData or Synched, because they read the ID.
         */
        public OTPContact()
        {
                super(4);
                InitFields();
        }

        /**
         * Resets every field to its empty default. Version starts at 2, which equals
         * kContactVersion, so ConvertDates leaves a new contact's dates alone. The three dates
         * take the current time, the creator is a blank OTPUser, the category is null, and the
         * linked-event and sync-status lists are new and empty.
         */
        private void InitFields()
        {
                m_Revision = 0;
                m_Version = 2;
                m_sFirstName = new String();
                m_sMI = new String();
                m_sLastName = new String();
                m_sSalutation = new String();
                m_sTitle = new String();
                m_sCompanyName = new String();
                m_sAddress1 = new String();
                m_sAddress2 = new String();
                m_sCity = new String();
                m_sState = new String();
                m_sZip = new String();
                m_sCountry = new String();
                m_sFirstNameAlt = new String();
                m_sMIAlt = new String();
                m_sLastNameAlt = new String();
                m_sSalutationAlt = new String();
                m_sTitleAlt = new String();
                m_sCompanyNameAlt = new String();
                m_sAddress1Alt = new String();
                m_sAddress2Alt = new String();
                m_sCityAlt = new String();
                m_sStateAlt = new String();
                m_sZipAlt = new String();
                m_sCountryAlt = new String();
                m_sBusinessPh = new String();
                m_sHomePh = new String();
                m_sMobilePh = new String();
                m_sFax = new String();
                m_sEmail = new String();
                m_sStatus = new String();
                m_Category = null;
                // A new contact's date is the moment of construction, so a date search on an
                // unedited contact compares against that moment.
                m_Date = new Date();
                m_sNotes = new String();
                m_bPrivate = false;
                m_sWeb = new String();
                m_sInfo = new String();
                m_sNumber = new String();
                m_sCustom1 = new String();
                m_sCustom2 = new String();
                m_sCustom3 = new String();
                m_sCustom4 = new String();
                m_sCustom5 = new String();
                m_sCustom6 = new String();
                m_sCustom7 = new String();
                m_sCustom8 = new String();
                m_sCustom9 = new String();
                m_sCustom10 = new String();	
                m_linkedEvents = new Vector<String>();
                m_createdOn = new Date();
                m_lastModified = new Date();
                // The unique ID stays null until InitID or SetID assigns one. GetPrimaryKey then
                // turns it into the text null through String.valueOf.
                m_uniqueID = null;
                // A blank user, not null, so IsValid and the Palm-sync code can call methods on
                // the creator. The Palm-sync path treats an empty name and empty server as a
                // contact without an owner.
                m_createdBy = new OTPUser();
                m_Reconciled = kReconciled;
                m_palmSyncStatusList = new Vector<PalmSyncStatus>();
                m_bDeleted = false;
        }
        
	// Assigns a new unique ID that no stored contact uses yet
	public void InitID()
	{
                // Draws GUIDs until the database lookup finds no contact with that ID. Normally
                // the loop runs once and repeats only when a generated ID is already stored.
                GUID id = null;
                boolean bFound = true;
                
                while (bFound)
                {
                        id = new GUID();
                        
                        OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByUniqueID(
                                                        id.GetGUID());
                        
                        if (contact == null)
                        {
                                bFound = false;
                        }
                }

                // id is never null here, because bFound starts true and the loop body runs at
                // least once.
                m_uniqueID = id.GetGUID();
	}
        
        public void SetDeleteFlag(boolean flag)
        {
                m_bDeleted = flag;
        }
        
        public boolean IsDeleted()
        {
                return m_bDeleted;
        }
        
        /**
         * The contact is valid when it has a creator that reports itself valid and, if it has a
         * category, that category is valid too. A null category does not make the contact invalid.
         */
        public boolean IsValid()
        {
                boolean contactValid = true;
                
                contactValid = contactValid && 
                        ((m_createdBy != null) && (m_createdBy.IsValid()));

                if (contactValid)
                {
                        if (m_Category != null)
                        {
                                contactValid = contactValid && 
                                        (m_Category.IsValid());
                        }
                }
                
                return contactValid;
        }

        /**
         * Compares the contact's m_Date with searchDate using codes 1 to 5 for equal, after,
         * before, at-or-after and at-or-before. Any other code, including 0, returns false.
         */
        private boolean CheckDate(int compareIndex, Date searchDate)
        {
                boolean bInclude = false;
                
                switch (compareIndex)
                {
                        case 1:
                        {       // equals
                                // Date.equals compares exact millisecond times, so two dates one
                                // millisecond apart are not equal.
                                bInclude = m_Date.equals(searchDate);
                                break;
                        }
                        case 2:
                        {       // >
                                bInclude = m_Date.after(searchDate);
                                break;
                        }
                        case 3:
                        {       // <
                                bInclude = m_Date.before(searchDate);
                                break;
                        }
                        case 4:
                        {       // >=
                                bInclude = (m_Date.after(searchDate) || 
                                        m_Date.equals(searchDate));
                                break;
                        }
                        case 5:
                        {       // <=
                                // Case 5 is the last case, so the missing break has no effect.
                                bInclude = (m_Date.before(searchDate) || 
                                        m_Date.equals(searchDate));
                        }
                
                }
                
                return bInclude;
        }
        
    /**
     * Applies the filters in order and skips the rest once one fails: the owner's path name must
     * be in ownerList, then category, then two CheckDate tests, then the test on the field chosen
     * by fieldNum. An empty ownerList excludes every contact.
     */
    public boolean IncludeInFind(ContactSearchParams searchParams)
    {
        boolean bInclude = false;
        // Owner entries are cast to String and compared exactly, including case, with the
        // creator's GetPathName.
        Enumeration e = searchParams.ownerList.elements();

        while (e.hasMoreElements() && !bInclude)
        {
            String owner = (String)e.nextElement();
            
            if (owner.equals(m_createdBy.GetPathName()))
            {
                bInclude = true;
            }
        }
        
        if (bInclude)
        {
                // A categoryID of 0 means any category. Any other value needs an exact ID match,
                // so a contact without a category is excluded.
                if (searchParams.categoryID != 0)
                {
                        if (m_Category != null)                        
                        {
                                bInclude = (searchParams.categoryID == 
                                        (m_Category.GetUniqueID()));
                        }
                        else
                        {
                                bInclude = false;
                        }
                }
                
                if (bInclude)
                {
                        // A compare code of 0 skips this test. Other codes go to CheckDate, which
                        // uses 1 to 5 as equals, after, before, at-or-after and at-or-before.
                        if (searchParams.createdDateCompare != 0)
                        {
                                bInclude = CheckDate(searchParams.createdDateCompare,
                                        searchParams.createdOn);
                        }
                }
                
                if (bInclude)
                {
                        if (searchParams.modifiedDateCompare != 0)
                        {
                                bInclude = CheckDate(searchParams.modifiedDateCompare,
                                        searchParams.modifiedOn);
                        }
                }
                
                if (bInclude)
                {
                        // Field 22 is the date field and 26 the number field, per the case labels
                        // below. Every other field number goes through an upper-cased string
                        // comparison.
                        if (searchParams.fieldNum != 22 && searchParams.fieldNum != 26)
                        {       // should be string compare
                                SimpleDateFormat dateFormat = new SimpleDateFormat();
                                String fieldString = "";
                                
                                // Builds the text to search for the chosen field. A fieldNum with
                                // no matching case leaves fieldString empty, so only an empty
                                // search or a not-equals test can include the contact.
                                switch(searchParams.fieldNum)
                                {
                                        case 0: // cContactsFindFieldName
                                        {                                                                        
                                                // Joins first and last name with a space only when
                                                // the first name is non-empty: ("Ann", "Lee") gives
                                                // "Ann Lee" and ("", "Lee") gives "Lee", while
                                                // ("Ann", "") gives "Ann " with a trailing space.
                                                fieldString = m_sFirstName + 
                                                        ((m_sFirstName.length() > 0) ? " " : "") + 
                                                        m_sLastName;
                                                
                                                break;
                                        }
                                        case 1: // cContactsFindFieldLastName
                                        {
                                                fieldString = m_sLastName;
                                                break;
                                        }
                                        case 2: // cContactsFindFieldFirstName
                                        {
                                                fieldString = m_sFirstName;
                                                break;
                                        }
                                        case 3: // cContactsFindFieldLForFName
                                        {
                                                // Like the name case but adds the middle initial
                                                // with its own space: ("Ann", "B", "Lee") gives "Ann
                                                // B Lee" and ("Ann", "", "Lee") gives "Ann Lee".
                                                fieldString = m_sFirstName + 
                                                        ((m_sFirstName.length() > 0) ? " " : "") + 
                                                        m_sMI + 
                                                        ((m_sMI.length() > 0) ? " " : "") + 
                                                        m_sLastName;
                                                
                                                break;
                                        }
                                        case 4: // cContactsFindFieldTitle
                                        {
                                                fieldString = m_sTitle;
                                                break;
                                        }
                                        case 5: // cContactsFindFieldCompanyName
                                        {
                                                fieldString = m_sCompanyName;
                                                break;
                                        }
                                        case 6: // cContactsFindFieldAddress
                                        {
                                                fieldString = m_sAddress1 + 
                                                        ((m_sAddress1.length() > 0) ? " " : "") + 
                                                        m_sAddress2;
                                                break;
                                        }                                                        
                                        case 7: // cContactsFindFieldCity
                                        {
                                                fieldString = m_sCity;
                                                break;
                                        }
                                        case 8: // cContactsFindFieldState
                                        {
                                                fieldString = m_sState;
                                                break;
                                        }
                                        case 9: // cContactsFindFieldCountry
                                        {
                                                fieldString = m_sCountry;
                                                break;
                                        }
                                        case 10: //    cContactsFindFieldZip
                                        {
                                                fieldString = m_sZip;
                                                break;
                                        }                                        
                                        case 11:        //cContactsFindFieldAltAddress
                                        {
                                                fieldString = m_sAddress1Alt + 
                                                        ((m_sAddress1Alt.length() > 0) ? " " : "") + 
                                                        m_sAddress2Alt;
                                                break;
                                        }
                                        case 12:        // cContactsFindFieldAltCity
                                        {
                                                fieldString = m_sCityAlt;
                                                break;
                                        }
                                        case 13:        // cContactsFindFieldAltState
                                        {
                                                fieldString = m_sStateAlt;
                                                break;
                                        }
                                        case 14:        // cContactsFindFieldAltCountry
                                        {
                                                fieldString = m_sCountryAlt;
                                                break;
                                        }
                                        case 15:        // cContactsFindFieldAltZip
                                        {
                                                fieldString = m_sZipAlt;
                                                break;
                                        }
                                        case 16:        // cContactsFindFieldBusinessPhone
                                        {
                                                fieldString = m_sBusinessPh;
                                                break;
                                        }
                                        case 17:        // cContactsFindFieldHomePhone
                                        {
                                                fieldString = m_sHomePh;
                                                break;
                                        }
                                        case 18:        // cContactsFindFieldFax
                                        {
                                                fieldString = m_sFax;
                                                break;
                                        }
                                        case 19:        // cContactsFindFieldMobilePh
                                        {
                                                fieldString = m_sMobilePh;
                                                break;
                                        }
                                        case 20:        // cContactsFindFieldEmail
                                        {
                                                fieldString = m_sEmail;
                                                break;
                                        }
                                        case 21:        // cContactsFindFieldStatus
                                        {
                                                fieldString = m_sStatus;
                                                break;
                                        }
                                        case 22:        // cContactsFindFieldDate
                                        {
                                                fieldString = dateFormat.format(m_Date);
                                                break;
                                        }
                                        case 23:        // cContactsFindFieldNotes
                                        {
                                                fieldString = m_sNotes;
                                                break;
                                        }
                                        case 24:        // cContactsFindFieldWebPage
                                        {
                                                fieldString = m_sWeb;
                                                break;
                                        }
                                        case 25:        // cContactsFindFieldInfo
                                        {
                                                fieldString = m_sInfo;
                                                break;
                                        }
                                        case 26:        // cContactsFindFieldNumber
                                        {
                                                fieldString = m_sNumber;
                                                break;
                                        }
                                        case 27:        // cContactsFindFieldCustom1
                                        {
                                                fieldString = m_sCustom1;
                                                break;
                                        }
                                        case 28:        // cContactsFindFieldCustom2
                                        {
                                                fieldString = m_sCustom2;
                                                break;
                                        }
                                        case 29:        // cContactsFindFieldCustom3
                                        {
                                                fieldString = m_sCustom3;
                                                break;
                                        }
                                        case 30:        // cContactsFindFieldCustom4
                                        {
                                                fieldString = m_sCustom4;
                                                break;
                                        }
                                        case 31:        // cContactsFindFieldCustom5
                                        {
                                                fieldString = m_sCustom5;
                                                break;
                                        }
                                        case 32:        // cContactsFindFieldCustom6
                                        {
                                                fieldString = m_sCustom6;
                                                break;
                                        }
                                        case 33:        // cContactsFindFieldCustom7
                                        {
                                                fieldString = m_sCustom7;
                                                break;
                                        }
                                        case 34:        // cContactsFindFieldCustom8
                                        {
                                                fieldString = m_sCustom8;
                                                break;
                                        }
                                        case 35:        // cContactsFindFieldCustom9
                                        {
                                                fieldString = m_sCustom9;
                                                break;
                                        }
                                        case 36:        // cContactsFindFieldCustom10
                                        {
                                                fieldString = m_sCustom10;
                                                break;
                                        }
                                }
                                        
                                // Both sides are upper-cased, so every string comparison ignores
                                // case: a search for "smi" with compare code 0 matches a field
                                // holding "Smith". toUpperCase uses the default locale.
                                String searchString = searchParams.searchString.toUpperCase();
                                                                
                                fieldString = fieldString.toUpperCase();

                                switch(searchParams.compareIndex)
                                {
                                        // Compare code 0 is a contains test, and an empty search
                                        // string includes every contact. A code outside 0 to 4
                                        // matches no case, and bInclude stays true.
                                        case 0: // ====
                                        {
                                                if (searchString.length() == 0)
                                                {
                                                        bInclude = true;
                                                }
                                                else
                                                {
                                                        bInclude = (fieldString.indexOf(searchString) >= 0);    
                                                }
                                                        
                                                break;
                                        }
                                        case 1: // ==
                                        {
                                                bInclude = (fieldString.equals(searchString));
                                                break;
                                        }
                                        case 2: // !=
                                        {
                                                bInclude = (!fieldString.equals(searchString));
                                                break;
                                        }
                                        case 3: // begins with
                                        {
                                                bInclude = (fieldString.startsWith(searchString));
                                                break;
                                        }      
                                        case 4: // ends with
                                        {
                                                bInclude = (fieldString.endsWith(searchString));
                                                break;
                                        }
                                }                                

                        }
                        else if (searchParams.fieldNum == 22) // should be date
                        {       
                                // For the date field, compare code 5 is an inclusive range from
                                // searchDate to searchDate2, checked as at-or-after and then
                                // at-or-before. Other codes are shifted by one to fit CheckDate's
                                // numbering: search code 0 (equals) becomes CheckDate code 1.
                                if (searchParams.compareIndex == 5)
                                {
                                        bInclude = CheckDate(4, searchParams.searchDate);
                                        
                                        if (bInclude == true)
                                        {
                                                bInclude = CheckDate(5, searchParams.searchDate2);
                                        }
                                }
                                else
                                {
                                   bInclude = CheckDate(searchParams.compareIndex + 1, 
                                           searchParams.searchDate);
                                }
                        }
                        else // shold be number compare
                        {
                                // When the contact's number is empty, myNum stays 0, so an empty
                                // number compares as zero: a search for "0" with code 0 includes
                                // it.
                                int num = 0;
                                int num2 = 0;
                                int myNum = 0;
                                
                                String numString = GetNumber();
                                
                                if (numString.length() > 0)
                                {
                                        // A plain parse runs first. If it fails, only the digit
                                        // characters are kept and parsed: "A-12b3" becomes "123"
                                        // and compares as 123, while a number with no digits
                                        // excludes the contact. A digit string beyond the int
                                        // range makes the second parseInt throw
                                        // NumberFormatException out of this method.
                                        try
                                        {       
                                                myNum = Integer.parseInt(numString);    
                                        }
                                        catch (NumberFormatException nfe)
                                        {
                                                StringBuffer tempString = 
                                                        new StringBuffer();
                                                
                                                for (int i = 0; i < numString.length(); i++)
                                                {
                                                        if (Character.isDigit(numString.charAt(i)))
                                                        {
                                                                tempString.append(
                                                                        numString.charAt(i)); 
                                                        }
                                                }
                                                
                                                if (tempString.length() > 0)
                                                {
                                                        myNum = Integer.parseInt(tempString.toString());
                                                }
                                                else
                                                {
                                                        bInclude = false;
                                                }
                                        }                                                        
                                }
                                
                                if (bInclude)
                                {                                                
                                        // A search string of the form "a..b" is a range: "10..20"
                                        // sets num to 10 and num2 to 20, and only compare code 5
                                        // uses num2. An empty search string leaves num at 0.
                                        // Search text that is not a number throws
                                        // NumberFormatException out of this method.
                                        int pos = searchParams.searchString.indexOf("..");
                                                
                                        if (pos > -1)
                                        {       // found a range find.
                                                String string1 = searchParams.searchString.substring(0, pos);
                                                String string2 = searchParams.searchString.substring(pos + 2, 
                                                        searchParams.searchString.length());
        
                                                num = Integer.parseInt(string1);
                                                num2 = Integer.parseInt(string2);     
                                        }
                                        else
                                        {
                                                if (searchParams.searchString.length() > 0)
                                                {
                                                        num = Integer.parseInt(searchParams.searchString);                                     
                                                }
                                        }

                                        // Numeric compare codes differ from the string codes: here
                                        // 0 means equals, 1 to 4 mean greater, less, at-least and
                                        // at-most, and 5 is the inclusive range. An unknown code
                                        // leaves bInclude true.
                                        switch(searchParams.compareIndex)
                                        {
                                                case 0: // equals
                                                {
                                                        bInclude = (myNum == num);
                                                        break;
                                                }
                                                case 1: // >
                                                {
                                                        bInclude = (myNum > num);
                                                        break;
                                                }
                                                case 2: // <
                                                {
                                                        bInclude = (myNum < num);
                                                        break;
                                                }
                                                case 3: // >=
                                                {
                                                        bInclude = (myNum >= num);
                                                        break;
                                                }
                                                case 4: // <=
                                                {
                                                        bInclude = (myNum <= num);
                                                        break;
                                                }
                                                case 5: // ..
                                                {
                                                        bInclude = 
                                                                ((myNum >= num) && 
                                                                (myNum <= num2));
                                                        break;
                                                }
                                        }
                                }
                        }
                }
                        
        }
      
        return bInclude;
    }
        
    /**
     * Stamps the current version. Once m_Version is 2 or more, ConvertDates no longer treats the
     * stored dates as local times.
     */
    public void SetCurrentVersion()
    {
            m_Version = kContactVersion;
    }

    public int GetRevision()
    {
            return m_Revision;
    }

    public void SetRevision(int newRevision)
    {
            m_Revision = newRevision;
    }

    public boolean IsPrivate()
    {
            return m_bPrivate;
    }

    public void SetPrivate(boolean bPrivate)
    {
            m_bPrivate = bPrivate;
    }

    public void SetLastModified(Date lastMod)
    {
            m_lastModified = lastMod;
    }

    public String GetID()
    {
            return m_uniqueID;
    }

    public void SetID(String id)
    {
            m_uniqueID = id;
    }

    public OTPUser GetCreatedBy()
    {
            return m_createdBy;
    }

    public void SetCreatedBy(OTPUser owner)
    {
            m_createdBy = owner;
    }

    /**
     * Joins first name, middle initial and last name with single spaces and drops the separators
     * around empty parts: ("Ann", "", "Lee") gives "Ann Lee", ("Ann", "B", "") gives "Ann B", and
     * ("", "B", "Lee") gives "B Lee".
     */
    public String GetName()
    {
            return (m_sFirstName + (((m_sFirstName.length() == 0) || 
                    ((m_sMI.length() == 0) && (m_sLastName.length() == 0))) ? "" : " ")  + 
                    m_sMI + (((m_sMI.length() == 0) || (m_sLastName.length() == 0)) ? "" : " ") + 
                    m_sLastName);
    }

    public String GetLastName()
    {
            return m_sLastName;
    }
    
    public String GetFirstName()
    {
            return m_sFirstName;
    }

    /**
     * The prefix goes into the salutation field. Values are stored as given, with no truncation to
     * column limits, unlike ImportContactData and the Palm-sync path.
     */
    public void SetName(String sPrefix, String sFirstName, String sMI, String sLastName)
    {
            m_sSalutation = sPrefix;
            m_sFirstName = sFirstName;
            m_sMI = sMI;
            m_sLastName = sLastName;
    }

    public String GetCompanyName()
    {
        return m_sCompanyName;
    }

    public void SetCompanyName(String sName)
    {
        m_sCompanyName = sName;
    }
    
    public void SetTitle(String sName)
    {
        m_sTitle = sName;
    }

    /**
     * Argument order is business, home, mobile, fax, which differs from the order the binary
     * message uses.
     */
    public void SetPhoneNumbers(String sBusinessNumber, String sHomeNumber, String sMobileNumber, String sFax)
    {
        m_sHomePh = sHomeNumber;
        m_sMobilePh = sMobileNumber;
        m_sBusinessPh = sBusinessNumber;
        m_sFax = sFax;
    }

    /**
     * Argument order puts country before zip. Swapping them at a call site stores each value in
     * the other column.
     */
    public void SetAddress(String sLine1, String sLine2, String sCity, 
            String sState, String sCountry, String sZip)
    {
        m_sAddress1 = sLine1;
        m_sAddress2 = sLine2;
        m_sCity = sCity;
        m_sState = sState;
        m_sCountry = sCountry;
        m_sZip = sZip;
    }

    /**
     * Same argument order as SetAddress, for the alternate address fields.
     */
    public void SetAltAddress(String sLine1, String sLine2, String sCity, 
            String sState, String sCountry, String sZip)
    {
        m_sAddress1Alt = sLine1;
        m_sAddress2Alt = sLine2;
        m_sCityAlt = sCity;
        m_sStateAlt = sState;
        m_sCountryAlt = sCountry;
        m_sZipAlt = sZip;
    }

    public String GetEmail()
    {
        return m_sEmail;
    }

    public void SetEmail(String sEmail)
    {
        m_sEmail = sEmail;
    }

    public void SetWeb(String sWeb)
    {
        m_sWeb = sWeb;
    }

    public void SetNotes(String sNotes)
    {
        m_sNotes = sNotes;
    }

    public String GetNumber()
    {
        return m_sNumber;
    }

    public void SetNumber(String sNumber)
    {
        m_sNumber = sNumber;
    }

    public void SetStatus(String sStatus)
    {
        m_sStatus = sStatus;
    }

    public void SetInfo(String sInfo)
    {
        m_sInfo = sInfo;
    }

    public void SetDate(Date date)
    {
        m_Date = date;
    }

    public void SetCustom(String sCustom1, String sCustom2, String sCustom3, 
            String sCustom4, String sCustom5, String sCustom6, 
            String sCustom7, String sCustom8, String sCustom9, 
            String sCustom10)
    {
        m_sCustom1 = sCustom1;
        m_sCustom2 = sCustom2;
        m_sCustom3 = sCustom3;
        m_sCustom4 = sCustom4;
        m_sCustom5 = sCustom5;
        m_sCustom6 = sCustom6;
        m_sCustom7 = sCustom7;
        m_sCustom8 = sCustom8;
        m_sCustom9 = sCustom9;
        m_sCustom10 = sCustom10;
    }

    /**
     * Stores the category reference as given. CommitToDB then saves only its unique ID.
     */
    public void SetCategory(OTPCategory category)
    {        
            m_Category = category;
    }

    public void ClearCategory()
    {        
            m_Category = null;
    }
    
    /**
     * Returns the list object itself, so a caller that adds or removes IDs changes this contact's
     * links, and the next CommitToDB saves those changes.
     */
    public Vector GetLinkedEvents()
    {
            return m_linkedEvents;
    }
        
    public boolean HasPalmSyncStatus()
    {
            return !(m_palmSyncStatusList.isEmpty());
    }

    /**
     * Reports expiry unless at least one status was last synced strictly after expireDate. An
     * empty list counts as expired.
     */
    public boolean HasPalmSyncStatusExpired(Date expireDate)
    {
            boolean bExpired = true;
            Enumeration e = m_palmSyncStatusList.elements();
            
            while (e.hasMoreElements())
            {
                    PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
                    
                    if ( palmSyncStat.GetLastSyncDate().after(expireDate) )
                    {
                            bExpired = false;
                    }
            }

            return bExpired;
    }

    /**
     * Tests before(expireDate), the opposite of HasPalmSyncStatusExpired. A status dated exactly
     * at expireDate is neither removed here nor counted as fresh there.
     */
    public void CleanUpPalmSyncStatuses(Date expireDate)
    {
            Enumeration e = m_palmSyncStatusList.elements();
            
            while (e.hasMoreElements())
            {
                    PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
                    
                    if ( palmSyncStat.GetLastSyncDate().before(expireDate) )
                    {		
                            m_palmSyncStatusList.remove(palmSyncStat);
                    }
            }        
    }

    /**
     * Returns the status for this Palm user, or null. An exact SameUser match wins. Otherwise a
     * status with the same user name and user ID 0 is adopted: its ID is set to the caller's user
     * ID and the status is returned, so the next lookup finds it by SameUser.
     */
    public PalmSyncStatus GetPalmSyncStatus(PalmSyncUser user)
    {
            if (!m_palmSyncStatusList.isEmpty())
            {
                    Enumeration e = m_palmSyncStatusList.elements();
                    
                    while (e.hasMoreElements())
                    {
                            PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
                            
                            if ( curStatus.SameUser(user) )
                            {
                                    return curStatus;
                            }
                            else
                            {
                                    // A user ID of 0 marks a status not yet tied to a numeric
                                    // user, for example one loaded from data that stored only the
                                    // name.
                                    if ( (curStatus.GetUserName().equals(user.GetUserName())) &&
                                         (curStatus.GetUserID() == 0) )
                                    {                                
                                            curStatus.SetUserID(user.GetUserID());                                
                                            return curStatus;
                                    }
                            }
                    }
            }	
            
            return null;
    }
    
    public Vector GetPalmSyncStatuses()
    {
            return m_palmSyncStatusList;
    }

    /**
     * Calls NotSynched on every stored status after a local change. A contact with no statuses is
     * left as is.
     */
    public void Modified()
    {   
            Enumeration e = m_palmSyncStatusList.elements();
            
            while (e.hasMoreElements())
            {
                    PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();

                    palmSyncStat.NotSynched();
            }
    }

    /**
     * Updates the object ID and sync state of the first status whose user matches. Without a
     * match, a new status is built with this contact's unique ID and appended, so m_uniqueID must
     * be set before the first sync.
     */
    public void Synched(PalmSyncUser user, RecordID objectID)
    {
            boolean bFound = false;
            Enumeration e = m_palmSyncStatusList.elements();
            
            while (e.hasMoreElements() && !bFound)
            {
                    PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
                    
                    if ( palmSyncStat.SameUser(user) )
                    {
                            bFound = true;
                            palmSyncStat.SetObjectID(objectID);
                            palmSyncStat.Synched();
                    }
            }
            
            if (!bFound)
            {
                    PalmSyncStatus palmSyncStat = new PalmSyncStatus(m_uniqueID, user);
                    palmSyncStat.SetObjectID(objectID);
                    palmSyncStat.Synched();
                    m_palmSyncStatusList.add(palmSyncStat);
            }
    }

    /**
     * Removes only the first status for this user. The break stops the enumeration right after the
     * removal from the Vector.
     */
    public void RemoveSyncStatus(PalmSyncUser user)
    {
            Enumeration e = m_palmSyncStatusList.elements();
            
            while (e.hasMoreElements())
            {
                    PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
                    
                    if ( curStatus.SameUser(user) )
                    {
                            m_palmSyncStatusList.remove(curStatus);
                            break;
                    }
            }
    }

    /**
     * Builds a standalone XML document whose root element is named "contact". toString and the XML
     * export both use this output.
     */
    public String GetContents()
    {
        XMLString ds = new XMLString("contact");

        GetContactContents(new XMLElement(ds.GetRootElement()));

        return ds.toString();
    }

    /**
     * Writes every field as an attribute, plus child elements for the category, the linked events,
     * the creator and the sync statuses. Line-ending encoding is applied to the same attributes
     * that SetContactContents decodes, so the two lists must change together. Any exception is
     * printed and swallowed, which can leave the element partly filled.
     */
    public void GetContactContents(XMLElement intoElement)
    {
        try
        {
            intoElement.SetAttribute("revision", m_Revision);
            intoElement.SetAttribute("version", m_Version);
            intoElement.SetAttribute("firstname", OTPUtils.EncodeLineEndings(m_sFirstName));
            intoElement.SetAttribute("middleinitial", m_sMI);
            intoElement.SetAttribute("lastname", OTPUtils.EncodeLineEndings(m_sLastName));
            intoElement.SetAttribute("salutation", m_sSalutation);
            intoElement.SetAttribute("title", OTPUtils.EncodeLineEndings(m_sTitle));
            intoElement.SetAttribute("companyname", OTPUtils.EncodeLineEndings(m_sCompanyName));
            intoElement.SetAttribute("address1", OTPUtils.EncodeLineEndings(m_sAddress1));
            intoElement.SetAttribute("address2", m_sAddress2);
            intoElement.SetAttribute("city", OTPUtils.EncodeLineEndings(m_sCity));
            intoElement.SetAttribute("state", OTPUtils.EncodeLineEndings(m_sState));
            intoElement.SetAttribute("zip", OTPUtils.EncodeLineEndings(m_sZip));
            intoElement.SetAttribute("country", OTPUtils.EncodeLineEndings(m_sCountry));
            intoElement.SetAttribute("firstnamealt", m_sFirstNameAlt);
            intoElement.SetAttribute("middleinitialalt", m_sMIAlt);
            intoElement.SetAttribute("lastnamealt", m_sLastNameAlt);
            intoElement.SetAttribute("salutationalt", m_sSalutationAlt);
            intoElement.SetAttribute("companynamealt", m_sCompanyNameAlt);
            intoElement.SetAttribute("address1alt", m_sAddress1Alt);
            intoElement.SetAttribute("address2alt", m_sAddress2Alt);
            intoElement.SetAttribute("cityalt", m_sCityAlt);
            intoElement.SetAttribute("statealt", m_sStateAlt);
            intoElement.SetAttribute("zipalt", m_sZipAlt);
            intoElement.SetAttribute("countryalt", m_sCountryAlt);
            intoElement.SetAttribute("businessph", OTPUtils.EncodeLineEndings(m_sBusinessPh));
            intoElement.SetAttribute("homeph", OTPUtils.EncodeLineEndings(m_sHomePh));
            intoElement.SetAttribute("mobileph", OTPUtils.EncodeLineEndings(m_sMobilePh));
            intoElement.SetAttribute("fax", OTPUtils.EncodeLineEndings(m_sFax));
            intoElement.SetAttribute("email", OTPUtils.EncodeLineEndings(m_sEmail));
            intoElement.SetAttribute("status", m_sStatus);
            intoElement.SetAttribute("date", m_Date);
            intoElement.SetAttribute("notes", OTPUtils.EncodeLineEndings(m_sNotes));
            intoElement.SetAttribute("private", m_bPrivate);
            intoElement.SetAttribute("web", m_sWeb);
            intoElement.SetAttribute("info", m_sInfo);
            intoElement.SetAttribute("number", m_sNumber);
            intoElement.SetAttribute("custom1", OTPUtils.EncodeLineEndings(m_sCustom1));
            intoElement.SetAttribute("custom2", OTPUtils.EncodeLineEndings(m_sCustom2));
            intoElement.SetAttribute("custom3", OTPUtils.EncodeLineEndings(m_sCustom3));
            intoElement.SetAttribute("custom4", OTPUtils.EncodeLineEndings(m_sCustom4));
            intoElement.SetAttribute("custom5", OTPUtils.EncodeLineEndings(m_sCustom5));
            intoElement.SetAttribute("custom6", OTPUtils.EncodeLineEndings(m_sCustom6));
            intoElement.SetAttribute("custom7", OTPUtils.EncodeLineEndings(m_sCustom7));
            intoElement.SetAttribute("custom8", OTPUtils.EncodeLineEndings(m_sCustom8));
            intoElement.SetAttribute("custom9", OTPUtils.EncodeLineEndings(m_sCustom9));
            intoElement.SetAttribute("custom10", OTPUtils.EncodeLineEndings(m_sCustom10));
            intoElement.SetAttribute("createdon", m_createdOn);
            intoElement.SetAttribute("lastmodified", m_lastModified);
            intoElement.SetAttribute("uniqueid", m_uniqueID);           
            intoElement.SetAttribute("reconciled", m_Reconciled);       
            // Records the server's default time-zone ID. SetContactContents reads it back and
            // passes it to the date-format setup before parsing the dates.
            intoElement.SetAttribute("timezone", XMLElement.GetDefaultTimeZoneID()); 
            intoElement.SetAttribute("deleted", m_bDeleted);
            
            // set category
            Element categoryElement = intoElement.GetElement().getOwnerDocument().
                            createElement("incategory");

            // With a category, only its numeric id goes on the incategory element. Without one, a
            // new category named "none" fills the element. SetContactContents treats an id of 0 as
            // no category.
            if (m_Category != null)
            {
                    categoryElement.setAttribute("id", 
                            (new Integer(m_Category.GetUniqueID())).toString());
            }
            else
            {
                    OTPCategory noneCategory = new OTPCategory("none");
                    noneCategory.GetCategoryContents(new XMLElement(categoryElement));
            }
    
            intoElement.GetElement().appendChild(categoryElement);

            // Add linked events
            int eventIndex = 0;        
            // Each linked event becomes its own element named linkedevent0, linkedevent1 and so
            // on. The reader stops at the first missing index, so numbering must be contiguous
            // from 0.
            Enumeration ne = m_linkedEvents.elements();
            
            while (ne.hasMoreElements())
            {
                    String event = (String)ne.nextElement();

                    Element eventElement = intoElement.GetElement().getOwnerDocument().
                                    createElement("linkedevent" + eventIndex);

                    XMLElement linkedEventElement = new XMLElement(eventElement);
                    linkedEventElement.SetAttribute("uniqueid", event);

                    intoElement.GetElement().appendChild(eventElement);
                    eventIndex++;
            }

            // set createdby
            Element creatorElement = intoElement.GetElement().getOwnerDocument().
                            createElement("createdby");

            // Name and server go directly on createdby. Readers with ndbVersion 9 or higher read
            // them there; older data is read from a nested name element.
            creatorElement.setAttribute("name", m_createdBy.GetUserName());
            creatorElement.setAttribute("server", m_createdBy.GetServerName());
            intoElement.GetElement().appendChild(creatorElement);

            // Loop through all the palm sync status objects
            // and add them.
            int palmSyncIndex = 0;
            // Statuses use the same numbered-name scheme, palmsyncstatus0, palmsyncstatus1 and so
            // on, and the reader likewise stops at the first gap.
            Enumeration ne1 = m_palmSyncStatusList.elements();
            
            while(ne1.hasMoreElements())
            {
                    PalmSyncStatus status = (PalmSyncStatus)ne1.nextElement();

                    Element statusElement = intoElement.GetElement().getOwnerDocument().
                                    createElement("palmsyncstatus" + palmSyncIndex);

                    status.GetPalmSyncStatusContents(new XMLElement(statusElement));

                    intoElement.GetElement().appendChild(statusElement);
                    palmSyncIndex++;
            }  
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the short form used for contact lists: unique ID, the composed GetName, company,
     * first address line, city, state, zip, three phone numbers and email. The flag selects
     * OTPUtils HTML encoding or raw values.
     */
    public void GetContactContents(Element intoElement, boolean bEncodeForHtml)
    {
            intoElement.setAttribute("uniqueid", m_uniqueID);

            if (bEncodeForHtml)
            {
                    intoElement.setAttribute("name", OTPUtils.EncodeForHTML(GetName()));
                    intoElement.setAttribute("company", OTPUtils.EncodeForHTML(m_sCompanyName));
                    intoElement.setAttribute("address", OTPUtils.EncodeForHTML(m_sAddress1));
                    intoElement.setAttribute("city", OTPUtils.EncodeForHTML(m_sCity));
                    intoElement.setAttribute("state", OTPUtils.EncodeForHTML(m_sState));
                    intoElement.setAttribute("zip", OTPUtils.EncodeForHTML(m_sZip));
                    intoElement.setAttribute("homeph", OTPUtils.EncodeForHTML(m_sHomePh));
                    intoElement.setAttribute("businessph", OTPUtils.EncodeForHTML(m_sBusinessPh));
                    intoElement.setAttribute("mobileph", OTPUtils.EncodeForHTML(m_sMobilePh));
                    intoElement.setAttribute("email", OTPUtils.EncodeForHTML(m_sEmail));
            }
            else
            {
                    intoElement.setAttribute("name", GetName());
                    intoElement.setAttribute("company", m_sCompanyName);
                    intoElement.setAttribute("address", m_sAddress1);
                    intoElement.setAttribute("city", m_sCity);
                    intoElement.setAttribute("state", m_sState);
                    intoElement.setAttribute("zip", m_sZip);				
                    intoElement.setAttribute("homeph", m_sHomePh);
                    intoElement.setAttribute("businessph", m_sBusinessPh);
                    intoElement.setAttribute("mobileph", m_sMobilePh);		
                    intoElement.setAttribute("email", m_sEmail);
            }
    }
	
    /**
     * Escapes the four HTML-special characters. The ampersand goes first, so the entities added
     * afterwards are not escaped again: "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    public String EncodeForHTML(String source)
    {
            String result = source;
        
            result = OTPUtils.ReplaceToken(result, "&", "&amp;");
            result = OTPUtils.ReplaceToken(result, "\"", "&quot;");
            result = OTPUtils.ReplaceToken(result, "<", "&lt;");
            result = OTPUtils.ReplaceToken(result, ">", "&gt;");
        
            return result;
    }

    /**
     * Writes the full view for one logged-in user: every field, HTML-escaped through
     * EncodeForHTML, dates formatted with the supplied formatters, the category, each linked event
     * with its later recurrences, and the creator. canedit attributes come from sharing permission
     * slips between each owner and loggedUser.
     */
    public void GetContactContents(Element intoElement, 
            SimpleDateFormat dateTimeFormat, SimpleDateFormat dateFormat, 
            String loggedUser)
    {
            intoElement.setAttribute("revision", Integer.toString(m_Revision));
            intoElement.setAttribute("firstname", EncodeForHTML(m_sFirstName));
            intoElement.setAttribute("middleinitial", EncodeForHTML(m_sMI));
            intoElement.setAttribute("lastname", EncodeForHTML(m_sLastName));
            intoElement.setAttribute("salutation", m_sSalutation);
            intoElement.setAttribute("title", EncodeForHTML(m_sTitle));
            intoElement.setAttribute("companyname", EncodeForHTML(m_sCompanyName));
            intoElement.setAttribute("address1", EncodeForHTML(m_sAddress1));
            intoElement.setAttribute("address2", EncodeForHTML(m_sAddress2));
            intoElement.setAttribute("city", EncodeForHTML(m_sCity));
            intoElement.setAttribute("state", EncodeForHTML(m_sState));
            intoElement.setAttribute("zip", EncodeForHTML(m_sZip));
            intoElement.setAttribute("country", EncodeForHTML(m_sCountry));
            intoElement.setAttribute("firstnamealt", EncodeForHTML(m_sFirstNameAlt));
            intoElement.setAttribute("middleinitialalt", EncodeForHTML(m_sMIAlt));
            intoElement.setAttribute("lastnamealt", EncodeForHTML(m_sLastNameAlt));
            intoElement.setAttribute("salutationalt", EncodeForHTML(m_sSalutationAlt));
            intoElement.setAttribute("companynamealt", EncodeForHTML(m_sCompanyNameAlt));
            intoElement.setAttribute("address1alt", EncodeForHTML(m_sAddress1Alt));
            intoElement.setAttribute("address2alt", EncodeForHTML(m_sAddress2Alt));
            intoElement.setAttribute("cityalt", EncodeForHTML(m_sCityAlt));
            intoElement.setAttribute("statealt", EncodeForHTML(m_sStateAlt));
            intoElement.setAttribute("zipalt", EncodeForHTML(m_sZipAlt));
            intoElement.setAttribute("countryalt", EncodeForHTML(m_sCountryAlt));
            intoElement.setAttribute("businessph", EncodeForHTML(m_sBusinessPh));
            intoElement.setAttribute("homeph", EncodeForHTML(m_sHomePh));
            intoElement.setAttribute("mobileph", EncodeForHTML(m_sMobilePh));
            intoElement.setAttribute("fax", EncodeForHTML(m_sFax));
            intoElement.setAttribute("email", EncodeForHTML(m_sEmail));
            intoElement.setAttribute("status", EncodeForHTML(m_sStatus));
            // The contact's date uses the date-only formatter, while created and last-modified use
            // the date-time formatter.
            intoElement.setAttribute("date", dateFormat.format(m_Date));
            intoElement.setAttribute("notes", EncodeForHTML(m_sNotes));
            intoElement.setAttribute("private", Boolean.toString(m_bPrivate));
            intoElement.setAttribute("web", EncodeForHTML(m_sWeb));
            intoElement.setAttribute("info", EncodeForHTML(m_sInfo));
            intoElement.setAttribute("number", EncodeForHTML(m_sNumber));
            intoElement.setAttribute("custom1", EncodeForHTML(m_sCustom1));
            intoElement.setAttribute("custom2", EncodeForHTML(m_sCustom2));
            intoElement.setAttribute("custom3", EncodeForHTML(m_sCustom3));
            intoElement.setAttribute("custom4", EncodeForHTML(m_sCustom4));
            intoElement.setAttribute("custom5", EncodeForHTML(m_sCustom5));
            intoElement.setAttribute("custom6", EncodeForHTML(m_sCustom6));
            intoElement.setAttribute("custom7", EncodeForHTML(m_sCustom7));
            intoElement.setAttribute("custom8", EncodeForHTML(m_sCustom8));
            intoElement.setAttribute("custom9", EncodeForHTML(m_sCustom9));
            intoElement.setAttribute("custom10", EncodeForHTML(m_sCustom10));
            intoElement.setAttribute("createdon", dateTimeFormat.format(m_createdOn));
            intoElement.setAttribute("lastmodified", dateTimeFormat.format(m_lastModified));
            intoElement.setAttribute("uniqueid", m_uniqueID);
            
            // set category
            Element categoryElement = intoElement.getOwnerDocument().createElement("category");

            if (m_Category != null)
            {
                    m_Category.GetCategoryContents(categoryElement);
            }
            else
            {
                    // Without a category, a category named "None" is written so the element always
                    // has content. The XML serializer uses the lowercase "none" for the same case.
                    OTPCategory noneCategory = new OTPCategory("None");
                    noneCategory.GetCategoryContents(categoryElement);
            }
    
            intoElement.appendChild(categoryElement);

            Enumeration ne = m_linkedEvents.elements();
            
            // The loop also stops when the server reports Done, so a shutdown can leave the
            // linked-event list incomplete.
            while (ne.hasMoreElements() && (!OTPServer.GetServer().Done()))
            {
                    String eventID = (String)ne.nextElement();        
                    // IDs that no longer resolve to an event are skipped without any output.
                    OTPEvent event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventID);
                    
                    if (event != null)
                    {
                            Element linkedEventElement = intoElement.getOwnerDocument().
                                            createElement("linkedevent");                

                            event.GetEventContentsForContact(linkedEventElement, 
                                            dateTimeFormat, dateFormat);

                            // check sharing
                            OTPPermissionSlip sessionuserSlip;

                            // Edit rights come from sharing between the event creator and the
                            // logged-in user on this server. The same slip is reused for every
                            // occurrence of that event below.
                            sessionuserSlip = OTPServer.GetServer().GetSharing(
                                            event.GetEventCreator().GetName(),
                                            (new OTPName(loggedUser, OTPServer.GetServer().GetServerName())));

                            linkedEventElement.setAttribute("canedit", 
                                            sessionuserSlip.GetEditAccessString());				

                            intoElement.appendChild(linkedEventElement);

                            // check for reoccuring linked events!!!
                            if (event.GetRecurringInfo().DoesRepeat())
                            {
                                    // linked to a reoccuring event, add every following occurance
                                    // under the contact's linked events until none is left.
                                    DateRange findWithin = new DateRange(
                                                    new Date(event.GetEventEnd().getTime() + 1000), 
                                                    event.GetEventLastTime());

                                    // Each search window starts 1000 ms after the end of the
                                    // occurrence just written and runs to the event's last time:
                                    // for an instance ending at 10:00:00 the next search starts at
                                    // 10:00:01. The loop ends when no occurrence is found or the
                                    // server is Done.
                                    EventOccurance eventOccur = event.GetNextOccurance(findWithin);

                                    while ((!eventOccur.IsEmpty()) && (!OTPServer.GetServer().Done()))
                                    {
                                            linkedEventElement = intoElement.getOwnerDocument().
                                                            createElement("linkedevent");

                                            linkedEventElement.setAttribute("canedit", 
                                                            sessionuserSlip.GetEditAccessString());

                                            // Each occurrence is turned into an event object with
                                            // that occurrence's times before it is written, so the
                                            // window for the next search moves past curEvent's
                                            // end.
                                            OTPEvent curEvent = event.ChangeEventToOccurance(eventOccur);

                                            curEvent.GetEventContentsForContact(linkedEventElement, 
                                                            dateTimeFormat, dateFormat);

                                            intoElement.appendChild(linkedEventElement);

                                            findWithin = new DateRange(
                                                                    new Date(curEvent.GetEventEnd().getTime() + 1000), 
                                                                    event.GetEventLastTime());

                                            eventOccur = event.GetNextOccurance(findWithin);
                                    }
                            }
                    }
            }

            // set createdby
            Element creatorElement = intoElement.getOwnerDocument().createElement("createdby");
            // The creator's full contents are written with an empty second argument, which differs
            // from the name and server pair that the XML serializer writes.
            m_createdBy.GetUserContents(creatorElement, "");
            intoElement.appendChild(creatorElement);

            // canedit on the contact itself is "true" or "false", from the creator's sharing with
            // the logged-in user as reported by CanEditContacts.
            OTPPermissionSlip sessionuserSlip;

            sessionuserSlip = OTPServer.GetServer().GetSharing(
                            m_createdBy.GetName(),
                            (new OTPName(loggedUser, OTPServer.GetServer().GetServerName())));

            intoElement.setAttribute("canedit", Boolean.toString(sessionuserSlip.CanEditContacts()));
    }
	
    /**
     * Parses the XML text and passes the root element on with the same import flag and version.
     */
    public void SetContents(String newContent, boolean bImport, int nVersion)
    {
            XMLString ds = new XMLString();
            ds.parse(newContent);
            SetContactContents(new XMLElement(ds.GetRootElement()), bImport, nVersion);
    }

    /**
     * Restores every field from an element written by the XML serializer. ndbVersion controls the
     * date parsing and the layout of the creator element. bImport controls whether the category
     * and creator are resolved to the server's existing objects or kept as parsed.
     */
    public void SetContactContents(XMLElement fromElement, boolean bImport, int ndbVersion)
    {
            String localeName = fromElement.GetAttribute("locale");
            String timeZoneName = fromElement.GetAttribute("timezone");
            
            // Picks the date parsing by data version: below 3 the old format, 3 to 7 one
            // locale-based format, 8 to 10 another, and 11 or higher ISO with the recorded time
            // zone. For example, ndbVersion 9 takes the 8-to-10 branch.
            if (ndbVersion < 3)
            {
                    // use old date format
                    fromElement.SetOldDateFormat(3, 3, localeName, timeZoneName);
            }
            else if (ndbVersion < 8)
            {
                    fromElement.SetDateFormat(3, 3, localeName, timeZoneName);
            }                    
            else if (ndbVersion < 11)
            {
                    fromElement.SetDateFormat(2, 3, localeName, timeZoneName);
            }                    
            else
            {
                    // use iso date format                
                    fromElement.SetDateFormat(timeZoneName);
            }

            // Attribute order does not matter here, but every attribute the serializer writes is
            // read back, except timezone, which was already used above.
            m_Revision = fromElement.GetAttributeAsInteger("revision");
            m_Version = fromElement.GetAttributeAsInteger("version"); 
            m_sFirstName = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("firstname"));
            m_sMI = fromElement.GetAttribute("middleinitial");
            m_sLastName = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("lastname"));
            m_sSalutation = fromElement.GetAttribute("salutation");
            m_sTitle = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("title"));
            m_sCompanyName = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("companyname"));
            m_sAddress1 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("address1"));
            m_sAddress2 = fromElement.GetAttribute("address2");
            m_sCity = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("city"));
            m_sState = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("state"));
            m_sZip = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("zip"));
            m_sCountry = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("country"));
            m_sFirstNameAlt = fromElement.GetAttribute("firstnamealt");
            m_sMIAlt = fromElement.GetAttribute("middleinitialalt");
            m_sLastNameAlt = fromElement.GetAttribute("lastnamealt");
            m_sSalutationAlt = fromElement.GetAttribute("salutationalt");
            m_sCompanyNameAlt = fromElement.GetAttribute("companynamealt");
            m_sAddress1Alt = fromElement.GetAttribute("address1alt");
            m_sAddress2Alt = fromElement.GetAttribute("address2alt");
            m_sCityAlt = fromElement.GetAttribute("cityalt");
            m_sStateAlt = fromElement.GetAttribute("statealt");
            m_sZipAlt = fromElement.GetAttribute("zipalt");
            m_sCountryAlt = fromElement.GetAttribute("countryalt");
            m_sBusinessPh = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("businessph"));
            m_sHomePh = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("homeph"));
            m_sMobilePh = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("mobileph"));
            m_sFax = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("fax"));
            m_sEmail = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("email"));
            m_sStatus = fromElement.GetAttribute("status");
            m_Date = fromElement.GetAttributeAsDate("date");
            m_sNotes = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("notes"));
            m_bPrivate = fromElement.GetAttributeAsBoolean("private");
            m_sWeb = fromElement.GetAttribute("web");
            m_sInfo = fromElement.GetAttribute("info");
            m_sNumber = fromElement.GetAttribute("number");
            m_sCustom1 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom1"));
            m_sCustom2 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom2"));
            m_sCustom3 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom3"));
            m_sCustom4 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom4"));
            m_sCustom5 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom5"));
            m_sCustom6 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom6"));
            m_sCustom7 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom7"));
            m_sCustom8 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom8"));
            m_sCustom9 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom9"));
            m_sCustom10 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom10"));
            m_createdOn = fromElement.GetAttributeAsDate("createdon");
            m_lastModified = fromElement.GetAttributeAsDate("lastmodified"); 
            m_uniqueID = fromElement.GetAttribute("uniqueid");
            m_Reconciled = fromElement.GetAttributeAsShort("reconciled");
            m_bDeleted = fromElement.GetAttributeAsBoolean("deleted");
            
            // The document must contain an incategory element with a numeric id. A missing element
            // or a non-numeric id throws out of this method, and the fields read so far stay
            // replaced.
            Element categoryElement = (Element)fromElement.GetElement().getElementsByTagName("incategory").
                            item(0);

            OTPCategory tempCategory = new OTPCategory();
            tempCategory.SetUniqueID(new Integer(categoryElement.getAttribute("id")));
            
            // An id of 0 means no category. On import, the ID is resolved to the server's category
            // object. Otherwise a bare OTPCategory that holds only the ID is kept.
            if (tempCategory.GetUniqueID() == 0)
            {
                    m_Category = null;
            }
            else
            {                    
                    if (bImport)
                    {
                            m_Category = OTPServer.GetServer().GetCategory(tempCategory);
                    }
                    else
                    {
                            m_Category = tempCategory;
                    }
            }
            
            // get linked events
            m_linkedEvents = new Vector<String>();
            int eventIndex = 0;
            boolean moreEvents = true;
            
            // Reads linkedevent0, linkedevent1 and so on until one is missing.
            // getElementsByTagName searches all descendants, so an element with the same name
            // deeper in the tree would also match.
            while (moreEvents)
            {
                    Element eventElement = (Element)fromElement.GetElement().
                                    getElementsByTagName("linkedevent" + eventIndex).item(0);

                    if (eventElement == null)
                    {
                            moreEvents = false;
                    }
                    else
                    {
                            // get info about event.
                            XMLElement linkedEventElement = new XMLElement(eventElement);
                            
                            String eventID = linkedEventElement.GetAttribute("uniqueid");
                            m_linkedEvents.addElement(eventID);
                    }
                    
                    eventIndex++;
            }		

            // OWNER        
            Element creatorElement = (Element)fromElement.GetElement().
                            getElementsByTagName("createdby").item(0);

            OTPUser evtCreator;
            
            // Data before version 9 keeps name and server on a nested name element inside
            // createdby. Later data keeps them on createdby itself.
            if (ndbVersion < 9)
            {
                    Element nameElement = (Element)creatorElement.getElementsByTagName("name").item(0);

                    evtCreator = new OTPUser((String)nameElement.getAttribute("name"), 
                                    (String)nameElement.getAttribute("server")); 
            }
            else
            {
                    evtCreator = new OTPUser((String)creatorElement.getAttribute("name"), 
                                    (String)creatorElement.getAttribute("server")); 
            }
            
            // On import, the creator is looked up by name and server, and the parsed user is used
            // if the lookup finds none. Otherwise the parsed user loads its full contents from the
            // createdby element.
            if (bImport)
            {
                    m_createdBy = OTPServer.GetServer().GetUser(evtCreator.GetUserName(), 
                                    evtCreator.GetServerName());
                    
                    if (m_createdBy == null)
                    {
                            m_createdBy = evtCreator;
                    }
            }
            else
            {
                    evtCreator.SetUserContents(new XMLElement(creatorElement), bImport, ndbVersion);
                    m_createdBy = evtCreator;
            }
                        
            m_palmSyncStatusList = new Vector<PalmSyncStatus>();
            int statusIndex = 0;
            boolean moreStatuses = true;
            
            while (moreStatuses)
            {
                    Element statusElement = (Element)fromElement.GetElement().getElementsByTagName("palmsyncstatus" +
                                    statusIndex).item(0);

                    if (statusElement == null)
                    {
                            moreStatuses = false;
                    }
                    else
                    {
                            // Each status is tied to this contact's unique ID, so the uniqueid
                            // attribute must be read before the statuses, as it is above.
                            PalmSyncStatus status = new PalmSyncStatus(m_uniqueID);

                            XMLElement palmSyncElement = new XMLElement(statusElement);

                            // Each status element gets the same version-based date parsing as the
                            // contact, using the contact's locale and time zone attributes.
                            if (ndbVersion < 3)
                            {
                                    // use old date format
                                    palmSyncElement.SetOldDateFormat(3, 3, localeName, timeZoneName);
                            }
                            else if (ndbVersion < 8)
                            {
                                    palmSyncElement.SetDateFormat(3, 3, localeName, timeZoneName);
                            }                    
                            else if (ndbVersion < 11)
                            {
                                    palmSyncElement.SetDateFormat(2, 3, localeName, timeZoneName);                                    
                            }                    
                            else
                            {
                                    // use iso date format                
                                    palmSyncElement.SetDateFormat(timeZoneName);
                            }
                            
                            status.SetPalmSyncStatusContents(palmSyncElement);
                            m_palmSyncStatusList.addElement(status);
                    }                
                    
                    statusIndex++;
            }
            
            
            // Legacy single palm sync status element.
            if (m_palmSyncStatusList.isEmpty())
            {
                    // old way to build palm object
                    Element statusElement = (Element)fromElement.GetElement().getElementsByTagName("palmsyncstatus").item(0);
                    
                    // Reached only when no numbered status was found, so a document with both
                    // forms keeps only the numbered ones.
                    if (statusElement != null)
                    {
                            PalmSyncStatus status = new PalmSyncStatus(m_uniqueID);

                            XMLElement palmSyncElement = new XMLElement(statusElement);

                            if (ndbVersion < 3)
                            {
                                    // use old date format
                                    palmSyncElement.SetOldDateFormat(3, 3, localeName, timeZoneName);
                            }
                            else if (ndbVersion < 8)
                            {
                                    palmSyncElement.SetDateFormat(3, 3, localeName, timeZoneName);
                            }    
                            else if (ndbVersion < 11)
                            {
                                    palmSyncElement.SetDateFormat(2, 3, localeName, timeZoneName);                                    
                            }                    
                            else
                            {
                                    // use iso date format                
                                    palmSyncElement.SetDateFormat(timeZoneName);
                            }

                            status.SetPalmSyncStatusContents(palmSyncElement);
                            m_palmSyncStatusList.addElement(status);
                    }                
            }
    }

    /**
     * Loads the contact from a row whose column order is fixed: id, revision, version, the text
     * fields, category at 34, date at 35, owner at 53, reconciled at 54 and deleted at 55. This
     * order must match the positional insert in CommitToDB. Linked events and sync statuses are
     * then loaded with separate queries.
     */
    public void SetContents(ResultSet rs) throws SQLException
    {   
            m_uniqueID = OTPSQLMgr.getString(rs, 1);
            m_Revision = rs.getInt(2);
            m_Version = rs.getInt(3);
            // DecodeCharactersForSQL undoes the EncodeCharactersForSQL applied to each text column
            // when CommitToDB writes it.
            m_sFirstName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 4));
            m_sMI = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 5));
            m_sLastName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 6));
            m_sSalutation = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 7));
            m_sTitle = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 8));
            m_sCompanyName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 9));
            m_sAddress1 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 10));
            m_sAddress2 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 11));
            m_sCity = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 12));
            m_sState = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 13));
            m_sZip = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 14));
            m_sCountry = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 15));											
            m_sFirstNameAlt = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 16));
            m_sMIAlt = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 17));
            m_sLastNameAlt = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 18));
            m_sSalutationAlt = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 19));
            m_sTitleAlt = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 20));
            m_sCompanyNameAlt = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 21));
            m_sAddress1Alt = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 22));
            m_sAddress2Alt = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 23));
            m_sCityAlt = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 24));
            m_sStateAlt = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 25));
            m_sZipAlt = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 26));
            m_sCountryAlt = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 27));
            m_sBusinessPh = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 28));
            m_sHomePh = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 29));
            m_sMobilePh = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 30));
            m_sFax = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 31));
            m_sEmail = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 32));
            m_sStatus = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 33));
            int categoryID;
            categoryID = rs.getInt(34);
 
            // Category 0 is how CommitToDB stores no category. Any other ID is resolved to the
            // server's category object.
            if (categoryID == 0)
            {
                    m_Category = null;
            }
            else
            {                    
                    m_Category = OTPServer.GetServer().GetCategory(categoryID);
            }
            
            // setTime changes the Date objects the contact already holds instead of creating new
            // ones.
            m_Date.setTime(rs.getLong(35));
            m_sNotes = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 36));
            m_bPrivate = rs.getBoolean(37);
            m_sWeb = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 38));
            m_sInfo = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 39));
            m_sNumber = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 40));
            m_sCustom1 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 41));
            m_sCustom2 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 42));
            m_sCustom3 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 43));
            m_sCustom4 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 44));
            m_sCustom5 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 45));
            m_sCustom6 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 46));
            m_sCustom7 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 47));
            m_sCustom8 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 48));
            m_sCustom9 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 49));
            m_sCustom10 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 50));
            m_createdOn.setTime(rs.getLong(51));
            m_lastModified.setTime(rs.getLong(52));
            
            // The owner column is first tried as a user unique ID. If that fails, it is decoded
            // and the text before '@' is used as a user name on this server: "ann@host" looks up
            // "ann". The fallback needs an '@' in the value, or substring throws.
            String namePath = OTPSQLMgr.getString(rs, 53);
            
            m_createdBy = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(namePath, false);
            
            if (m_createdBy == null)
            {
                    namePath = OTPUtils.DecodeCharactersForSQL(namePath);
                    
                    m_createdBy = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(
                                    namePath.substring(0, namePath.indexOf('@')),
                                    OTPServer.GetServer().GetServerName());										
            }
            
            m_Reconciled = rs.getShort(54);
            m_bDeleted = rs.getBoolean(55);		
            
            m_linkedEvents = new Vector<String>();

            // Linked event IDs come from the link table, one row per event, replacing any list the
            // contact held before.
            PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement(
                    "select eventid from linkedeventscontacts where contactid = ?");
            stmt.setString(1, m_uniqueID);
            
            // execute returns true when the statement produced a result set, which a select does,
            // so the rows are read in that branch.
            if (stmt.execute()) 
            {
                    ResultSet rs2 = stmt.getResultSet();
                    
                    while (rs2.next())
                    {
                            String eventid = rs2.getString(1);
            
                            // Add linked event id
                            m_linkedEvents.add(eventid);
                    }
            
                    rs2.close();
                    rs2 = null;
            }
            
            stmt.close();
            stmt = null;
            
            m_palmSyncStatusList = new Vector<PalmSyncStatus>();
            
            // Sync statuses are loaded only while Palm sync is active. Otherwise the list stays
            // empty.
            if (OTPServer.GetServer().PalmSyncActive())
            {
                    stmt = OTPLocalDB.m_dbConnection.prepareStatement(
                            "select * from palmsyncstatus where itemid = ?");
                    stmt.setString(1, m_uniqueID);
                    
                    if (stmt.execute()) 
                    {
                            ResultSet rs2 = stmt.getResultSet();
                            
                            while (rs2.next())
                            {
                                    PalmSyncStatus status = new PalmSyncStatus(m_uniqueID);
                                    status.SetContents(rs2);
                                    m_palmSyncStatusList.add(status);    
                            }

                            rs2.close();
                            rs2 = null;
                    }

                    stmt.close();
                    stmt = null;  
            }
    }

    /**
     * Reads the binary client form in a fixed order that must mirror WriteAsNeoObject. Each string
     * is an int length followed by the text. A category flag is followed by optional category
     * data. Then come three timestamps, the linked-event count and IDs, the unique ID, the owner,
     * the reconcile state and eight reserved ints. It does not set the alternate title or the
     * deleted flag, and it returns true whenever no IOException is thrown.
     */
    public boolean ReadAsNeoObject(OTPMessage message) throws java.io.IOException
    {
            int nLen = 0;

            // The message version is consumed and ignored, so any version value is accepted.
            message.readInt(); // 	int message version;
            m_Version = message.readInt(); // 	int m_version;
            m_Revision = message.readInt(); // 	int m_currentRevision;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sFirstName = message.readString(nLen); // KeyWrapperString m_sFirstName;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sMI = message.readString(nLen); // KeyWrapperString m_sMI;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sLastName = message.readString(nLen); // KeyWrapperString m_sLastName;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sSalutation = message.readString(nLen); // KeyWrapperString m_sSalutation;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sTitle = message.readString(nLen); // KeyWrapperString m_sTitle;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCompanyName = message.readString(nLen); // KeyWrapperString m_sCompanyName;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sAddress1 = message.readString(nLen); // KeyWrapperString m_sAddress1;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sAddress2 = message.readString(nLen); // KeyWrapperString m_sAddress2;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCity = message.readString(nLen); // KeyWrapperString m_sCity;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sState = message.readString(nLen); // KeyWrapperString m_sState;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sZip = message.readString(nLen); // KeyWrapperString m_sZip;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCountry = message.readString(nLen); // KeyWrapperString m_sCountry;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sFirstNameAlt = message.readString(nLen); // KeyWrapperString m_sFirstNameAlt;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sMIAlt = message.readString(nLen); // KeyWrapperString m_sMIAlt;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sLastNameAlt = message.readString(nLen); // KeyWrapperString m_sLastNameAlt;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sSalutationAlt = message.readString(nLen); // KeyWrapperString m_sSalutationAlt;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCompanyNameAlt = message.readString(nLen); // KeyWrapperString m_sCompanyNameAlt;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sAddress1Alt = message.readString(nLen); // KeyWrapperString m_sAddress1Alt;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sAddress2Alt = message.readString(nLen); // KeyWrapperString m_sAddress2Alt;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCityAlt = message.readString(nLen); // KeyWrapperString m_sCityAlt;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sStateAlt = message.readString(nLen); // KeyWrapperString m_sStateAlt;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sZipAlt = message.readString(nLen); // KeyWrapperString m_sZipAlt;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCountryAlt = message.readString(nLen); // KeyWrapperString m_sCountryAlt;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sBusinessPh = message.readString(nLen); // KeyWrapperString m_sBusinessPh;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sHomePh = message.readString(nLen); // KeyWrapperString m_sHomePh;

            // In this format fax comes before mobile, matching the writer and differing from the
            // XML and SQL order.
            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sFax = message.readString(nLen); // KeyWrapperString m_sFax;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sMobilePh = message.readString(nLen); // KeyWrapperString m_sMobilePh;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sEmail = message.readString(nLen); // KeyWrapperString m_sEmail;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sStatus = message.readString(nLen); // KeyWrapperString m_sStatus;

            // A streamed category is resolved to the server's own object. A server category marked
            // deleted is treated as no category.
            boolean bCategory = message.readBoolean(); // 	int m_bCategory;

            if (bCategory)
            {
                    OTPCategory streamCategory = new OTPCategory();
                    streamCategory.ReadAsNeoObject(message);

                    m_Category = OTPServer.GetServer().GetCategory(streamCategory);
                    
                    if ((m_Category != null) && (m_Category.IsDeleted()))
                    {
                            m_Category = null;
                    }
            }
            else
            {
                    m_Category = null;
            }

        // Timestamps arrive as client time values and are converted with DateFromClientTime. The
        // writer applies the matching LongClientTimeFromDate.
        m_Date = OTPUtils.DateFromClientTime(message.readLong());        
        
            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sNotes = message.readString(nLen); // KeyWrapperString m_sNotes;

            m_bPrivate = message.readBoolean(); // 	int m_bPrivate;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sWeb = message.readString(nLen); // KeyWrapperString m_sWeb;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sInfo = message.readString(nLen); // KeyWrapperString m_sInfo;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sNumber = message.readString(nLen); // KeyWrapperString m_sNumber;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCustom1 = message.readString(nLen); // KeyWrapperString m_sCustom1;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCustom2 = message.readString(nLen); // KeyWrapperString m_sCustom2;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCustom3 = message.readString(nLen); // KeyWrapperString m_sCustom3;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCustom4 = message.readString(nLen); // KeyWrapperString m_sCustom4;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCustom5 = message.readString(nLen); // KeyWrapperString m_sCustom5;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCustom6 = message.readString(nLen); // KeyWrapperString m_sCustom6;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCustom7 = message.readString(nLen); // KeyWrapperString m_sCustom7;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCustom8 = message.readString(nLen); // KeyWrapperString m_sCustom8;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCustom9 = message.readString(nLen); // KeyWrapperString m_sCustom9;

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_sCustom10 = message.readString(nLen); // KeyWrapperString m_sCustom10;

            // A count of zero or less leaves the linked-event list empty and reads no strings.
            int numLinkedEvents = message.readInt(); // 	int m_linkedEvents length;

            // Vector Create - 	m_linkedEvents()
            m_linkedEvents = new Vector<String>();

            if (numLinkedEvents > 0)
            {
                    for (int i = 0; i < numLinkedEvents; i++)
                    {
                            nLen = message.readInt(); // 	int nEpiphanyString;

                            String streamEvent = message.readString(nLen); // KeyWrapperString streamEvent;

                            // Vector Member Add - 	m_linkedEvents.addElement(streamEvent)
                            m_linkedEvents.addElement(streamEvent);
                    }
            }

            m_createdOn = OTPUtils.DateFromClientTime(message.readLong());
            m_lastModified = OTPUtils.DateFromClientTime(message.readLong());

            nLen = message.readInt(); // 	int nEpiphanyString;
            m_uniqueID = message.readString(nLen); // KeyWrapperString m_uniqueID;

            OTPUser streamOwner = new OTPUser();
            streamOwner.ReadAsNeoObject(message);

            // The streamed owner is replaced by the server's main record for that user, so the
            // contact points at the shared user object.
            m_createdBy = OTPServer.GetServer().GetUserMain(streamOwner);

            m_Reconciled = message.readShort(); // 	int m_Reconciled;

            // Eight reserved ints follow the reconcile state. The writer always sends zeros, and
            // they are read and dropped.
            int expansionLongs = 8;
            
            while(expansionLongs-- > 0)
            {
                    // expansion
                    message.readInt();
            }

            return true;
    }

    /**
     * Writes the binary client form in the reader's order. The version field is always
     * kContactVersion, not m_Version. Every string field and the unique ID must be non-null,
     * because each write starts with length().
     */
    public void WriteAsNeoObject(OTPMessage message) throws java.io.IOException
    {
            message.writeInt(kContactMessageVersion); // 	int message version;
            message.writeInt(kContactVersion); // 	int m_version;
            message.writeInt(m_Revision); // 	int m_currentRevision;

            message.writeInt(m_sFirstName.length());
            message.writeString(m_sFirstName, m_sFirstName.length()); // KeyWrapperString m_sFirstName;

            message.writeInt(m_sMI.length());
            message.writeString(m_sMI, m_sMI.length()); // KeyWrapperString m_sMI;

            message.writeInt(m_sLastName.length());
            message.writeString(m_sLastName, m_sLastName.length()); // KeyWrapperString m_sLastName;

            message.writeInt(m_sSalutation.length());
            message.writeString(m_sSalutation, m_sSalutation.length()); // KeyWrapperString m_sSalutation;

            message.writeInt(m_sTitle.length());
            message.writeString(m_sTitle, m_sTitle.length()); // KeyWrapperString m_sTitle;

            message.writeInt(m_sCompanyName.length());
            message.writeString(m_sCompanyName, m_sCompanyName.length()); // KeyWrapperString m_sCompanyName;

            message.writeInt(m_sAddress1.length());
            message.writeString(m_sAddress1, m_sAddress1.length()); // KeyWrapperString m_sAddress1;

            message.writeInt(m_sAddress2.length());
            message.writeString(m_sAddress2, m_sAddress2.length()); // KeyWrapperString m_sAddress2;

            message.writeInt(m_sCity.length());
            message.writeString(m_sCity, m_sCity.length()); // KeyWrapperString m_sCity;

            message.writeInt(m_sState.length());
            message.writeString(m_sState, m_sState.length()); // KeyWrapperString m_sState;

            message.writeInt(m_sZip.length());
            message.writeString(m_sZip, m_sZip.length()); // KeyWrapperString m_sZip;

            message.writeInt(m_sCountry.length());
            message.writeString(m_sCountry, m_sCountry.length()); // KeyWrapperString m_sCountry;

            message.writeInt(m_sFirstNameAlt.length());
            message.writeString(m_sFirstNameAlt, m_sFirstNameAlt.length()); // KeyWrapperString m_sFirstNameAlt;

            message.writeInt(m_sMIAlt.length());
            message.writeString(m_sMIAlt, m_sMIAlt.length()); // KeyWrapperString m_sMIAlt;

            message.writeInt(m_sLastNameAlt.length());
            message.writeString(m_sLastNameAlt, m_sLastNameAlt.length()); // KeyWrapperString m_sLastNameAlt;

            message.writeInt(m_sSalutationAlt.length());
            message.writeString(m_sSalutationAlt, m_sSalutationAlt.length()); // KeyWrapperString m_sSalutationAlt;

            message.writeInt(m_sCompanyNameAlt.length());
            message.writeString(m_sCompanyNameAlt, m_sCompanyNameAlt.length()); // KeyWrapperString m_sCompanyNameAlt;

            message.writeInt(m_sAddress1Alt.length());
            message.writeString(m_sAddress1Alt, m_sAddress1Alt.length()); // KeyWrapperString m_sAddress1Alt;

            message.writeInt(m_sAddress2Alt.length());
            message.writeString(m_sAddress2Alt, m_sAddress2Alt.length()); // KeyWrapperString m_sAddress2Alt;

            message.writeInt(m_sCityAlt.length());
            message.writeString(m_sCityAlt, m_sCityAlt.length()); // KeyWrapperString m_sCityAlt;

            message.writeInt(m_sStateAlt.length());
            message.writeString(m_sStateAlt, m_sStateAlt.length()); // KeyWrapperString m_sStateAlt;

            message.writeInt(m_sZipAlt.length());
            message.writeString(m_sZipAlt, m_sZipAlt.length()); // KeyWrapperString m_sZipAlt;

            message.writeInt(m_sCountryAlt.length());
            message.writeString(m_sCountryAlt, m_sCountryAlt.length()); // KeyWrapperString m_sCountryAlt;

            message.writeInt(m_sBusinessPh.length());
            message.writeString(m_sBusinessPh, m_sBusinessPh.length()); // KeyWrapperString m_sBusinessPh;

            message.writeInt(m_sHomePh.length());
            message.writeString(m_sHomePh, m_sHomePh.length()); // KeyWrapperString m_sHomePh;

            message.writeInt(m_sFax.length());
            message.writeString(m_sFax, m_sFax.length()); // KeyWrapperString m_sFax;

            message.writeInt(m_sMobilePh.length());
            message.writeString(m_sMobilePh, m_sMobilePh.length()); // KeyWrapperString m_sMobilePh;

            message.writeInt(m_sEmail.length());
            message.writeString(m_sEmail, m_sEmail.length()); // KeyWrapperString m_sEmail;

            message.writeInt(m_sStatus.length());
            message.writeString(m_sStatus, m_sStatus.length()); // KeyWrapperString m_sStatus;

            // A boolean tells the reader whether category data follows, so a null category writes
            // only false.
            if (m_Category != null)
            {
                    message.writeBoolean(true);	// 	int m_bCategory;			
                    m_Category.WriteAsNeoObject(message);
            }
            else
            {
                    message.writeBoolean(false);	// 	int m_bCategory;
            }

        message.writeLong(OTPUtils.LongClientTimeFromDate(m_Date)); 

            message.writeInt(m_sNotes.length());
            message.writeString(m_sNotes, m_sNotes.length()); // KeyWrapperString m_sNotes;

            message.writeBoolean(m_bPrivate); // 	int m_bPrivate;

            message.writeInt(m_sWeb.length());
            message.writeString(m_sWeb, m_sWeb.length()); // KeyWrapperString m_sWeb;

            message.writeInt(m_sInfo.length());
            message.writeString(m_sInfo, m_sInfo.length()); // KeyWrapperString m_sInfo;

            message.writeInt(m_sNumber.length());
            message.writeString(m_sNumber, m_sNumber.length()); // KeyWrapperString m_sNumber;

            message.writeInt(m_sCustom1.length());
            message.writeString(m_sCustom1, m_sCustom1.length()); // KeyWrapperString m_sCustom1;

            message.writeInt(m_sCustom2.length());
            message.writeString(m_sCustom2, m_sCustom2.length()); // KeyWrapperString m_sCustom2;

            message.writeInt(m_sCustom3.length());
            message.writeString(m_sCustom3, m_sCustom3.length()); // KeyWrapperString m_sCustom3;

            message.writeInt(m_sCustom4.length());
            message.writeString(m_sCustom4, m_sCustom4.length()); // KeyWrapperString m_sCustom4;

            message.writeInt(m_sCustom5.length());
            message.writeString(m_sCustom5, m_sCustom5.length()); // KeyWrapperString m_sCustom5;

            message.writeInt(m_sCustom6.length());
            message.writeString(m_sCustom6, m_sCustom6.length()); // KeyWrapperString m_sCustom6;

            message.writeInt(m_sCustom7.length());
            message.writeString(m_sCustom7, m_sCustom7.length()); // KeyWrapperString m_sCustom7;

            message.writeInt(m_sCustom8.length());
            message.writeString(m_sCustom8, m_sCustom8.length()); // KeyWrapperString m_sCustom8;

            message.writeInt(m_sCustom9.length());
            message.writeString(m_sCustom9, m_sCustom9.length()); // KeyWrapperString m_sCustom9;

            message.writeInt(m_sCustom10.length());
            message.writeString(m_sCustom10, m_sCustom10.length()); // KeyWrapperString m_sCustom10;

            // The event count is written before the IDs, so the reader knows how many
            // length-prefixed strings to consume.
            message.writeInt(m_linkedEvents.size()); // 	int m_linkedEvents length;

            Enumeration ne = m_linkedEvents.elements();
            
            while (ne.hasMoreElements())
            {
                    String event = (String)ne.nextElement();

                    message.writeInt(event.length()); // 	int nEpiphanyString;
                    message.writeString(event, event.length());
            }
            
             message.writeLong(OTPUtils.LongClientTimeFromDate(m_createdOn));
             message.writeLong(OTPUtils.LongClientTimeFromDate(m_lastModified));

            message.writeInt(m_uniqueID.length());
            message.writeString(m_uniqueID, m_uniqueID.length()); // KeyWrapperString m_uniqueID;

            // The owner writes its own structure, which the reader consumes with
            // OTPUser.ReadAsNeoObject.
            m_createdBy.WriteAsNeoObject(message);

            message.writeShort(m_Reconciled); // 	int m_Reconciled;

            int expansionLongs = 8;
            
            // Writes eight zero ints as reserved space. ReadAsNeoObject skips the same eight.
            while(expansionLongs-- > 0)
            {
                    // expansion
                    message.writeInt(0);
            }
    }		

    // Palm Sync handling routines
    public void SetContactContents(String user,
                    Record palmRecord, OTPPalmSyncHandler syncHandler)
    {                        
            // An empty creator name and server marks a contact that exists only on the Palm, so it
            // is assigned to the syncing user. Otherwise the contact already has an owner and only
            // its last-modified time moves to now.
            if ((m_createdBy.GetUserName().length() == 0) && 
                    (m_createdBy.GetServerName().length() == 0))
            {
                    m_createdBy = OTPServer.GetServer().GetUserMain(user);
            }
            else
            {
                    m_lastModified.setTime(Calendar.getInstance().getTime().getTime());                
            }

            // Truncate fields to their column lengths
            int nLength = 0;

            // Palm entry slots map to fields as follows: 0 last name, 1 first name, 2 company, 3
            // to 7 business, home, fax, mobile and email, 8 address, 9 city, 10 state, 11 zip, 12
            // country, 13 title, 14 to 17 custom, 18 notes. A null entry clears the field, and
            // other values are cut to the limit minus one.
            if (palmRecord.entry[1] != null)
            {
                    nLength = palmRecord.entry[1].length();
                    m_sFirstName = palmRecord.entry[1].substring(0, Math.min(nLength, cCONTACTNAME_LENGTH - 1));
            }
            else
            {
                    m_sFirstName = new String();
            }

            if (palmRecord.entry[0] != null)
            {
                    nLength = palmRecord.entry[0].length();
                    m_sLastName = palmRecord.entry[0].substring(0, Math.min(nLength, cCONTACTNAME_LENGTH - 1));
            }
            else
            {
                    m_sLastName = new String();
            } 

            if (palmRecord.entry[13] != null)
            {
                    nLength = palmRecord.entry[13].length();
                    m_sTitle = palmRecord.entry[13].substring(0, Math.min(nLength, cCONTACTGEN_LENGTH - 1));
            }
            else
            {
                    m_sTitle = new String();
            } 

            if (palmRecord.entry[2] != null)
            {
                    nLength = palmRecord.entry[2].length();
                    m_sCompanyName = palmRecord.entry[2].substring(0, Math.min(nLength, cCONTACTGEN_LENGTH - 1));
            }
            else
            {
                    m_sCompanyName = new String();
            }

            if (palmRecord.entry[8] != null)
            {
                    nLength = palmRecord.entry[8].length();
                    m_sAddress1 = palmRecord.entry[8].substring(0, Math.min(nLength, cCONTACTGEN_LENGTH - 1));
            }
            else
            {
                    m_sAddress1 = new String();
            }	

            if (palmRecord.entry[9] != null)
            {
                    nLength = palmRecord.entry[9].length();
                    m_sCity = palmRecord.entry[9].substring(0, Math.min(nLength, cCONTACTCITY_LENGTH - 1));
            }
            else
            {
                    m_sCity = new String();
            }

            if (palmRecord.entry[10] != null)
            {
                    nLength = palmRecord.entry[10].length();
                    m_sState = palmRecord.entry[10].substring(0, Math.min(nLength, cCONTACTSTATE_LENGTH - 1));
            }
            else
            {
                    m_sState = new String();
            }

            if (palmRecord.entry[11] != null)
            {
                    nLength = palmRecord.entry[11].length();
                    m_sZip = palmRecord.entry[11].substring(0, Math.min(nLength, cCONTACTZIP_LENGTH - 1));
            }
            else
            {
                    m_sZip = new String();
            }					

            if (palmRecord.entry[12] != null)
            {
                    nLength = palmRecord.entry[12].length();
                    m_sCountry = palmRecord.entry[12].substring(0, Math.min(nLength, cCONTACTCOUNTRY_LENGTH - 1));
            }
            else
            {
                    m_sCountry = new String();
            }

            if (palmRecord.entry[18] != null)
            {
                    nLength = palmRecord.entry[18].length();
                    m_sNotes = palmRecord.entry[18].substring(0, Math.min(nLength, cCONTACTNOTES_LENGTH - 1));
            }
            else
            {
                    m_sNotes = new String();
            }

            // The Palm secret flag becomes the private flag.
            m_bPrivate = palmRecord.isSecret();

            if (palmRecord.entry[3] != null)
            {
                    nLength = palmRecord.entry[3].length();
                    m_sBusinessPh = palmRecord.entry[3].substring(0, Math.min(nLength, cCONTACTPH_LENGTH - 1));
            }
            else
            {
                    m_sBusinessPh = new String();
            }	

            if (palmRecord.entry[4] != null)
            {
                    nLength = palmRecord.entry[4].length();
                    m_sHomePh = palmRecord.entry[4].substring(0, Math.min(nLength, cCONTACTPH_LENGTH - 1));
            }
            else
            {
                    m_sHomePh = new String();
            }

            if (palmRecord.entry[5] != null)
            {
                    nLength = palmRecord.entry[5].length();
                    m_sFax = palmRecord.entry[5].substring(0, Math.min(nLength, cCONTACTFAX_LENGTH - 1));
            }
            else
            {
                    m_sFax = new String();
            }

            if (palmRecord.entry[6] != null)
            {
                    nLength = palmRecord.entry[6].length();
                    m_sMobilePh = palmRecord.entry[6].substring(0, Math.min(nLength, cCONTACTPH_LENGTH - 1));
            }
            else
            {
                    m_sMobilePh = new String();
            }

            if (palmRecord.entry[7] != null)
            {
                    nLength = palmRecord.entry[7].length();
                    m_sEmail = palmRecord.entry[7].substring(0, Math.min(nLength, cCONTACTGEN_LENGTH - 1));
            }
            else
            {
                    m_sEmail = new String();
            }			

            // Custom fields
            // 14..17 are on the palm
            for (int i = 14; i <= 17; i++)
            {
                    // Palm custom slots 14 to 17 go to the server custom fields named by
                    // m_customMap[0] to m_customMap[3]. A map value outside 1 to 10 matches no
                    // case in StoreCustomField, and that slot's data is dropped.
                    StoreCustomField(syncHandler.m_customMap[i - 14], palmRecord.entry[i]);
            }

            // The Palm category index selects an entry in m_categoryMap. -1 means no category, and
            // any other value is looked up as a category ID in the database.
            int category = syncHandler.m_categoryMap[palmRecord.getCategory()];

            if (category != -1)
            {
                    // Need to find the category object and assign to the contact
                    m_Category = OTPServer.GetServer().GetDBAccess().GetOTPCategory(category);
            }
            else
            {
                    m_Category = null;
            }
    }

    /**
     * Stores Palm data in the custom field with this number. A null value clears the field. Fields
     * 1 to 8 keep at most 254 characters and fields 9 and 10 at most 32767.
     */
    private void StoreCustomField(int fieldNum, String data)
    {
            switch (fieldNum)
            {
                    case 1:
                    {
                            if (data != null)
                            {
                                    m_sCustom1 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            }	
                            else
                            {
                                    m_sCustom1 = new String();
                            }

                            break;
                    }
                    case 2:
                    {
                            if (data != null)								
                            {
                                    m_sCustom2 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            }
                            else
                            {
                                    m_sCustom2 = new String();
                            }

                            break;
                    }
                    case 3:
                    {
                            if (data != null)	
                            {
                                    m_sCustom3 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            }	
                            else
                            {
                                    m_sCustom3 = new String();
                            }

                            break;
                    }
                    case 4:
                    {
                            if (data != null)	
                            {
                                    m_sCustom4 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            }
                            else
                            {
                                    m_sCustom4 = new String();
                            }

                            break;
                    }
                    case 5:
                    {
                            if (data != null)
                            {
                                    m_sCustom5 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            }
                            else
                            {
                                    m_sCustom5 = new String();
                            }

                            break;
                    }
                    case 6:
                    {
                            if (data != null)						
                            {
                                    m_sCustom6 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            }	
                            else
                            {
                                    m_sCustom6 = new String();
                            }

                            break;
                    }
                    case 7:
                    {
                            if (data != null)	
                            {
                                    m_sCustom7 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            }	
                            else
                            {
                                    m_sCustom7 = new String();
                            }

                            break;
                    }
                    case 8:
                    {
                            if (data != null)
                            {
                                    m_sCustom8 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            }	
                            else
                            {
                                    m_sCustom8 = new String();
                            }

                            break;
                    }
                    case 9:
                    {
                            if (data != null)
                            {
                                    m_sCustom9 = data.substring(0, Math.min(data.length(), cCONTACTNOTES_LENGTH - 1));
                            }
                            else
                            {
                                    m_sCustom9 = new String();
                            }

                            break;
                    }
                    case 10:
                    {
                            if (data != null)
                            {
                                    m_sCustom10 = data.substring(0, Math.min(data.length(), cCONTACTNOTES_LENGTH - 1));
                            }
                            else
                            {
                                    m_sCustom10 = new String();
                            }

                            break;
                    }
            }	
    }

    /**
     * Fills a Palm record from the contact using the same slot layout as the Palm reader above.
     * The second address line and the alternate fields have no slot and are not sent.
     */
    public void GetContactContents(Record palmRecord, OTPPalmSyncHandler syncHandler)
    {                
            // Name
            palmRecord.entry[1] = m_sFirstName;
            palmRecord.entry[0] = m_sLastName;

            // General			
            palmRecord.entry[13] = m_sTitle;
            palmRecord.entry[2] = m_sCompanyName;

            // Address
            palmRecord.entry[8] = m_sAddress1;
            palmRecord.entry[9] = m_sCity;
            palmRecord.entry[10] = m_sState;
            palmRecord.entry[11] = m_sZip;
            palmRecord.entry[12] = m_sCountry;		

            // Phones
            palmRecord.entry[3] = m_sBusinessPh;
            // Each of the five phone-and-email slots, entries 3 to 7, gets a fixed value in
            // phone_label[0] to phone_label[4].
            palmRecord.phone_label[0] = 0;
            palmRecord.entry[4] = m_sHomePh;
            palmRecord.phone_label[1] = 1;
            palmRecord.entry[5] = m_sFax;
            palmRecord.phone_label[2] = 2;
            palmRecord.entry[6] = m_sMobilePh;
            palmRecord.phone_label[3] = 7;
            palmRecord.entry[7] = m_sEmail; 
            palmRecord.phone_label[4] = 4;			

            // Notes
            palmRecord.entry[18] = m_sNotes;

            // Custom fields
            for (int i = 0; i < 4; i++)
            {
                    // Reverses the custom mapping. A slot whose map value is not 1 to 10 receives
                    // an empty string from GetCustomField.
                    palmRecord.entry[14 + i] = GetCustomField(syncHandler.m_customMap[i]);
            }

            // Scans all sixteen Palm category slots. If several map to this category's ID, the
            // last match wins, because setCategory runs for each. Without a match or a category,
            // the record's category is not set here.
            if (m_Category != null)
            {
                    // calculate category
                    for (int i = 0; i < 16; i++)
                    {
                            if (syncHandler.m_categoryMap[i] == m_Category.GetUniqueID())
                            {
                                    palmRecord.setCategory(i);
                            }
                    }
            }
    }

    /**
     * Returns custom field 1 to 10, or an empty string for any other number, such as 0 for an
     * unmapped slot.
     */
    public String GetCustomField(int fieldNum)
    {
            String data;
            
            switch (fieldNum)
            {
                    case 1:
                    {
                            data = m_sCustom1;							
                            break;
                    }                            
                    case 2:
                    {
                            data = m_sCustom2;
                            break;
                    }                            
                    case 3:
                    {
                            data = m_sCustom3;
                            break;
                    }                            
                    case 4:
                    {
                            data = m_sCustom4;
                            break;
                    }                            
                    case 5:
                    {
                            data = m_sCustom5;
                            break;
                    }                            
                    case 6:
                    {
                            data = m_sCustom6;
                            break;
                    }                            
                    case 7:
                    {
                            data = m_sCustom7;
                            break;
                    }                            
                    case 8:
                    {
                            data = m_sCustom8;
                            break;
                    }                            
                    case 9:
                    {
                            data = m_sCustom9;
                            break;
                    }                            
                    case 10:
                    {
                            data = m_sCustom10;
                            break;
                    }
                    default:
                    {
                            data = new String();
                            break;
                    }
            }
            
            return data;
    }
    
    /**
     * When the creator's path name equals the old user's, the creator is replaced, every sync
     * status is renamed to the new user name, and the revision goes up by one. Returns whether
     * anything changed. The caller must commit the contact for the change to persist.
     */
    public boolean UserNameChanged(OTPUser oldUser, OTPUser
                    newUser)
    {
            boolean contactChanged = false;
            String testPath = oldUser.GetPathName();
        
            if (testPath.equals(m_createdBy.GetPathName()))
            {
                    m_createdBy = newUser;
        
                    Vector statusList = GetPalmSyncStatuses();
        
                    Enumeration e = statusList.elements();
        
                    while (e.hasMoreElements())
                    {
                            PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
        
                            curStatus.SetUserName(newUser.GetUserName());
                    }
        
                    contactChanged = true;
            }
        
            if (contactChanged)
            {
                    m_Revision++;
            }
        
            return contactChanged;	
    }
    
    /**
     * Keeps wall-clock times while moving them to a new zone. Each date is converted from GMT to
     * local time in the server's default zone, then read as local time in newZone and converted
     * back. With a default zone of UTC+1 and newZone UTC-5, 09:00 GMT becomes 10:00 local, then
     * 15:00 GMT. Returns true.
     */
    public boolean UserTimeZoneChanged(OTPUser user, String newZone)
    {
            boolean bRet = true;
            TimeZone newTimeZone = TimeZone.getTimeZone(newZone);
            TimeZone refTimeZone = TimeZone.getDefault(); 
            
            long contactDate = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(m_Date), refTimeZone);
            long created = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(m_createdOn), refTimeZone);
            long lastModified = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(m_lastModified), 
                    refTimeZone);
            
            m_Date = OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(contactDate, newTimeZone));
            m_createdOn = OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(created, newTimeZone));
            m_lastModified = OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(lastModified, 
                    newTimeZone));
            
            bRet = true;
            
            return bRet;
    }
    
    /**
     * Data below version 2 held local times, so each of the three dates is converted from local
     * time in the default zone to GMT: 10:00 stored under UTC+2 becomes 08:00 GMT. m_Version is
     * not changed here, so a second call converts again unless SetCurrentVersion runs in between.
     */
    public boolean ConvertDates()
    {
            boolean bRet = false;
            TimeZone myZone = TimeZone.getDefault();
            
            // Contacts stored before version 2 hold local times; convert them to GMT.
            if (m_Version < 2)
            {
                    long contactDate = OTPUtils.LongClientTimeFromDate(m_Date);
                    long created = OTPUtils.LongClientTimeFromDate(m_createdOn);
                    long lastModified = OTPUtils.LongClientTimeFromDate(m_lastModified);                
                    m_Date = OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(contactDate, myZone));
                    m_createdOn = OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(created, myZone));
                    m_lastModified = OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(lastModified, myZone));
                    bRet = true;
            }
            
            return bRet;
    }
    
    /**
     * The string form is the full XML document, so printing a contact serializes every field.
     */
    public String toString()
    {
            return GetContents();
    }	

    // Import routine
    public void ImportContactData(String data, int nType)
    {
            // Sets the one field chosen by nType from imported text, cutting it to the column
            // limit minus one. An unknown code changes nothing. A null data value throws for every
            // case that reads it.
            switch (nType)
            {
                    case cSalutation:
                    {
                            // The salutation keeps at most 9 characters, which equals
                            // cCONTACTSAL_LENGTH minus one, the same rule as the other fields.
                            m_sSalutation = data.substring(0, Math.min(9, data.length()));
                            break;
                    }
                    case cFirstName:
                    {
                            m_sFirstName = data.substring(0, Math.min(data.length(), cCONTACTNAME_LENGTH - 1));
                            break;
                    }
                    case cMiddleInitial:
                    {
                            m_sMI = data.substring(0, Math.min(data.length(), cCONTACTMI_LENGTH - 1));
                            break;
                    }
                    case cLastName:
                    {
                            m_sLastName = data.substring(0, Math.min(data.length(), cCONTACTNAME_LENGTH - 1));
                            break;
                    }
                    case cTitle:
                    {
                            m_sTitle = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cCompanyName:
                    {
                            m_sCompanyName = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cAddress1:
                    {
                            m_sAddress1 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cAddress2:
                    {
                            m_sAddress2 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cCity:
                    {
                            m_sCity = data.substring(0, Math.min(data.length(), cCONTACTCITY_LENGTH - 1));
                            break;
                    }
                    case cState:
                    {
                            m_sState = data.substring(0, Math.min(data.length(), cCONTACTSTATE_LENGTH - 1));
                            break;
                    }
                    case cZip:
                    {
                            m_sZip = data.substring(0, Math.min(data.length(), cCONTACTZIP_LENGTH - 1));
                            break;
                    }
                    case cCountry:
                    {
                            m_sCountry = data.substring(0, Math.min(data.length(), cCONTACTCOUNTRY_LENGTH - 1));
                            break;
                    }
                    case cSalutationAlt:
                    {
                            m_sSalutationAlt = data.substring(0, Math.min(data.length(), 9));
                            break;
                    }
                    case cFirstNameAlt:
                    {
                            m_sFirstNameAlt = data.substring(0, Math.min(data.length(), cCONTACTNAME_LENGTH - 1));
                            break;
                    }
                    case cMiddleInitialAlt:
                    {
                            m_sMIAlt = data.substring(0, Math.min(data.length(), cCONTACTMI_LENGTH - 1));
                            break;
                    }
                    case cLastNameAlt:
                    {
                            m_sLastNameAlt = data.substring(0, Math.min(data.length(), cCONTACTNAME_LENGTH - 1));
                            break;
                    }
                    case cCompanyNameAlt:
                    {
                            m_sCompanyNameAlt = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cAddress1Alt:
                    {
                            m_sAddress1Alt = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cAddress2Alt:
                    {
                            m_sAddress2Alt = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cCityAlt:
                    {
                            m_sCityAlt = data.substring(0, Math.min(data.length(), cCONTACTCITY_LENGTH - 1));
                            break;
                    }
                    case cStateAlt:
                    {
                            m_sStateAlt = data.substring(0, Math.min(data.length(), cCONTACTSTATE_LENGTH - 1));
                            break;
                    }
                    case cZipAlt:
                    {
                            m_sZipAlt = data.substring(0, Math.min(data.length(), cCONTACTZIP_LENGTH - 1));
                            break;
                    }
                    case cCountryAlt:
                    {
                            m_sCountryAlt = data.substring(0, Math.min(data.length(), cCONTACTCOUNTRY_LENGTH - 1));
                            break;
                    }	
                    case cBusinessPh:
                    {
                            m_sBusinessPh = data.substring(0, Math.min(data.length(), cCONTACTPH_LENGTH - 1));
                            break;
                    }	
                    case cHomePh:
                    {
                            m_sHomePh = data.substring(0, Math.min(data.length(), cCONTACTPH_LENGTH - 1));
                            break;
                    }
                    case cFax:
                    {
                            m_sFax = data.substring(0, Math.min(data.length(), cCONTACTFAX_LENGTH - 1));
                            break;
                    }
                    case cMobilePh:
                    {
                            m_sMobilePh = data.substring(0, Math.min(data.length(), cCONTACTPH_LENGTH - 1));
                            break;
                    }
                    case cEmail:
                    {
                            m_sEmail = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cStatus:
                    {
                            m_sStatus = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cCategory:
                    {
                            // special here, just find the category object and 
                            // set it...
                            OTPCategory myCategory = OTPServer.GetServer().GetCategory(data);
                            m_Category = myCategory;
                            break;
                    }
                    case cDate:
                    {
                            // The date arrives as epoch milliseconds in text: "86400000" is one
                            // day after the epoch. Non-numeric text throws NumberFormatException
                            // out of this method.
                            long nDate = Long.parseLong(data);

                            // date object is in millesconds.
                            m_Date = new Date(nDate);

                            break;
                    }
                    case cNotes:
                    {
                            m_sNotes = data.substring(0, Math.min(data.length(), cCONTACTNOTES_LENGTH - 1));
                            break;
                    }
                    case cPrivate:
                    {
                            // Only "true", in any letter case, sets private. Text such as "1" or
                            // "yes" clears it.
                            if (data.toUpperCase().equals("TRUE"))
                            {
                                    m_bPrivate = true;

                            }
                            else
                            {
                                    m_bPrivate = false;
                            }

                            break;
                    }
                    case cWeb:
                    {
                            m_sWeb = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cInfo:
                    {
                            m_sInfo = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }		
                    case cNumber:
                    {
                            m_sNumber = data.substring(0, Math.min(data.length(), cCONTACTNUMBER_LENGTH - 1));
                            break;
                    }
                    case cCustom1:
                    {
                            m_sCustom1 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cCustom2:
                    {
                            m_sCustom2 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cCustom3:
                    {
                            m_sCustom3 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cCustom4:
                    {
                            m_sCustom4 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cCustom5:
                    {
                            m_sCustom5 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cCustom6:
                    {
                            m_sCustom6 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cCustom7:
                    {
                            m_sCustom7 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cCustom8:
                    {
                            m_sCustom8 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));
                            break;
                    }
                    case cCustom9:
                    {
                            m_sCustom9 = data.substring(0, Math.min(data.length(), cCONTACTNOTES_LENGTH - 1));
                            break;
                    }
                    case cCustom10:
                    {
                            m_sCustom10 = data.substring(0, Math.min(data.length(), cCONTACTNOTES_LENGTH - 1));
                            break;
                    }
                    // Additional address fields are appended to the second address line.
                    case cExtraAddress2:
                    {
                            // Extra address text is appended after a space and the result is cut
                            // to 254 characters: "Suite 5" plus "Floor 2" gives "Suite 5 Floor 2".
                            // An empty second line leaves a leading space.
                            String temp = m_sAddress2 + " " +
                                data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));

                            m_sAddress2 = 
                                    temp.substring(0, Math.min(temp.length(), cCONTACTGEN_LENGTH - 1));

                            break;
                    }
                    case cExtraAddress2Alt:
                    {
                            String temp = m_sAddress2Alt + " " +
                                    data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH - 1));

                            m_sAddress2Alt = 
                                    temp.substring(0, Math.min(temp.length(), cCONTACTGEN_LENGTH - 1));

                            break;
                    }
            }
    }

    /**
     * Tab or comma formats write one record with a fixed field order, each value followed by the
     * delimiter, including the last, then a carriage return. Format 4 writes the XML form and a
     * newline. Any other format writes nothing.
     */
    public void ExportContactData(long format, DataOutputStream outStream) throws IOException
    {                
            // 1 = tab separated text, 2 = comma separated text, 4 = XML
            if ((format == 1L) || 
                    (format == 2L) )
            {
                    int delimiter = '\t';

                    if (format == 2L)
                    {
                            delimiter = ',';
                    }

                    // Values are written as UTF-8 bytes exactly as stored. The delimiter itself is
                    // written with writeByte, so only its low byte goes out.
                    outStream.write(m_sSalutation.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);		
                    outStream.write(m_sFirstName.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sMI.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sLastName.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sTitle.getBytes("UTF-8"));	
                    outStream.writeByte(delimiter);
                    outStream.write(m_sCompanyName.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sAddress1.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sAddress2.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sCity.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sState.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sZip.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sCountry.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sBusinessPh.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sHomePh.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sFax.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sMobilePh.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sEmail.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sStatus.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    // A contact without a category exports the word "none" in the category column.
                    if (m_Category != null)
                    {
                            outStream.write(m_Category.GetName().getBytes("UTF-8"));
                    }
                    else
                    {
                            outStream.write("none".getBytes("UTF-8"));
                    }
                    outStream.writeByte(delimiter);
                    // The date columns use the default pattern of this SimpleDateFormat for the
                    // default locale, so exported dates depend on the server's locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat();
                    outStream.write(dateFormat.format(m_Date).getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sNotes.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    if (m_bPrivate)
                    {
                            outStream.write("1".getBytes("UTF-8"));
                    }
                    else
                    {
                            outStream.write("0".getBytes("UTF-8"));
                    }

                    outStream.writeByte(delimiter);
                    outStream.write(m_sWeb.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sInfo.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sNumber.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sCustom1.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sCustom2.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sCustom3.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sCustom4.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sCustom5.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sCustom6.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sCustom7.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sCustom8.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sCustom9.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_sCustom10.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);

                    // Add linked events
                    Enumeration ne = m_linkedEvents.elements();
                    
                    // All linked event IDs share one column, separated by commas with no trailing
                    // comma.
                    while (ne.hasMoreElements())
                    {
                            String eventID = (String)ne.nextElement();
                            outStream.write(eventID.getBytes("UTF-8"));
                            
                            if (ne.hasMoreElements())
                            {
                                    outStream.write(",".getBytes("UTF-8"));
                            }
                    }
                    
                    outStream.writeByte(delimiter);
                    
                    outStream.write(dateFormat.format(m_createdOn).getBytes("UTF-8")); 
                    outStream.writeByte(delimiter);
                    outStream.write(dateFormat.format(m_lastModified).getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    outStream.write(m_uniqueID.getBytes("UTF-8"));
                    outStream.writeByte(delimiter);

                    // set createdby
                    outStream.write(m_createdBy.GetUserName().getBytes("UTF-8"));
                    outStream.writeByte(delimiter);
                    // A record ends with the final delimiter and a carriage return, without a line
                    // feed.
                    outStream.writeByte('\r');
            }
            else if (format == 4L)
            {                
                    // The XML form is the same document that GetContents builds, one per line.
                    outStream.write(toString().getBytes("UTF-8"));
                    outStream.writeByte('\n');
            }
    }
    
    public String GetPrimaryKey()
    {
            // Builds a quoted SQL literal with embedded single quotes doubled, so "O'Neil" becomes
            // 'O''Neil'. A null ID becomes the text 'null'.
            return ("'" + String.valueOf(m_uniqueID).replace("'", "''") + "'");
    }
    
    public String GetTableName()
    {
            // Both the instance and the static accessor return the same table name, which the
            // update and insert statements and DBObject use.
            return GetOTPContactTableName();
    }
    
    public static String GetOTPContactTableName()
    {
            return "otpcontacts";
    }
    
    /**
     * Takes the contact lock with false around the inherited read, and the finally block releases
     * the lock even if the read throws.
     */
    public void ReadFromDB()
    {
            try
            {
                    OTPServer.GetServer().GetDBAccess().LockContacts(false);
                    super.ReadFromDB();
            }
            finally
            {
                    OTPServer.GetServer().GetDBAccess().UnlockContacts();                    
            }
    }
    
    /**
     * Deletes the link rows and sync-status rows before the inherited removal of the main row.
     * Errors in that first stage are printed and ignored, so the main row is still removed. The
     * lock, taken with true, is released in finally.
     */
    public void RemoveFromDB()
    {
            try
            {
                    OTPServer.GetServer().GetDBAccess().LockContacts(true);

                    if (OTPLocalDB.m_dbConnection != null)
                    {
                            try
                            {
                                    PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement(
                                            "delete from linkedeventscontacts where contactid = ?");
                                    stmt.setString(1, m_uniqueID);
                                    ResultSet rs = stmt.executeQuery();
                                    rs.close();
                                    stmt.close();

                                    stmt = OTPLocalDB.m_dbConnection.prepareStatement(
                                            "delete from palmsyncstatus where itemid = ?");
                                    stmt.setString(1, m_uniqueID);
                                    rs = stmt.executeQuery();
                                    rs.close();

                                    rs = null;
                                    stmt.close();
                                    stmt = null;
                            }
                            catch(Exception ex)
                            {
                                    ex.printStackTrace();
                            }
                    }

                    super.RemoveFromDB();
            }
            finally
            {
                OTPServer.GetServer().GetDBAccess().UnlockContacts();                    
            }    
    }
    
    
    /**
     * Saves the contact under the contact lock. It confirms whether a row exists, deletes and
     * rewrites the link and sync-status rows from the in-memory lists, updates or inserts the main
     * row, and marks the object as stored. Any exception is printed and ignored, and the lock is
     * released in finally.
     */
    public void CommitToDB()
    {
            String tableName = GetTableName();
        
            // An empty table name skips the whole commit, including the lock.
            if (tableName.length() > 0)
            {
                    try
                    {
                            OTPServer.GetServer().GetDBAccess().LockContacts(true);
        
                            // When the object does not think it is stored, CheckInDB runs before
                            // choosing between update and insert, so an existing row is updated
                            // instead of duplicated.
                            if (!InDB())
                            {
                                // double check locked in db, could be out of sync - duplicate objects in the db
                                CheckInDB();
                            }
                            
                            // No category is stored as 0, the value SetContents(ResultSet) reads
                            // back as null.
                            int categoryID = 0;
                                            
                            if (m_Category != null)
                            {
                                    categoryID = m_Category.GetUniqueID();
                            }
        
                            Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

                            // Child rows are removed and then rewritten from m_linkedEvents and
                            // m_palmSyncStatusList, so after a successful commit the tables hold
                            // what the lists held.
                            PreparedStatement deleteStmt = OTPLocalDB.m_dbConnection.prepareStatement(
                                    "delete from linkedeventscontacts where contactid = ?");
                            try
                            {
                                    deleteStmt.setString(1, m_uniqueID);
                                    deleteStmt.execute();
                            }
                            finally
                            {
                                    deleteStmt.close();
                            }

                            deleteStmt = OTPLocalDB.m_dbConnection.prepareStatement(
                                    "delete from palmsyncstatus where itemid = ?");
                            try
                            {
                                    deleteStmt.setString(1, m_uniqueID);
                                    deleteStmt.execute();
                            }
                            finally
                            {
                                    deleteStmt.close();
                            }

                            String sPrivate;
                            
                            // Booleans go into the SQL text as the literals 1 and 0.
                            if (m_bPrivate)
                            {
                                    sPrivate = "1";
                            }
                            else
                            {
                                    sPrivate = "0";
                            }
                            
                            String sDeleted;
                            
                            if (m_bDeleted)
                            {
                                    sDeleted = "1";
                            }
                            else
                            {
                                    sDeleted = "0";
                            }
        
                            if (InDB())
                            {
                                    // Updates the row by primary key. Text values go through
                                    // EncodeCharactersForSQL inside single quotes, and dates as
                                    // epoch milliseconds. Column names here must match the table's
                                    // columns.
                                    stmt.executeUpdate("update " + GetOTPContactTableName() +
                                            " set revision = " + Integer.toString(m_Revision) +
                                            ", version = " + Integer.toString(m_Version) +
                                            ", firstName = '" + OTPUtils.EncodeCharactersForSQL(m_sFirstName) +
                                            "', middleinitial = '" + OTPUtils.EncodeCharactersForSQL(m_sMI) +
                                            "', lastName = '" + OTPUtils.EncodeCharactersForSQL(m_sLastName) +
                                            "', salutation = '" + OTPUtils.EncodeCharactersForSQL(m_sSalutation) +
                                            "', title = '" + OTPUtils.EncodeCharactersForSQL(m_sTitle) +
                                            "', company = '" + OTPUtils.EncodeCharactersForSQL(m_sCompanyName) +
                                            "', address1 = '" + OTPUtils.EncodeCharactersForSQL(m_sAddress1) +
                                            "', address2 = '" + OTPUtils.EncodeCharactersForSQL(m_sAddress2) +
                                            "', city = '" + OTPUtils.EncodeCharactersForSQL(m_sCity) +
                                            "', state = '" + OTPUtils.EncodeCharactersForSQL(m_sState) +
                                            "', zipcode = '" + OTPUtils.EncodeCharactersForSQL(m_sZip) +
                                            "', country = '" + OTPUtils.EncodeCharactersForSQL(m_sCountry) +
                                            "', firstNamealt = '" + OTPUtils.EncodeCharactersForSQL(m_sFirstNameAlt) +
                                            "', middleinitialalt = '" + OTPUtils.EncodeCharactersForSQL(m_sMIAlt) +
                                            "', lastNamealt = '" + OTPUtils.EncodeCharactersForSQL(m_sLastNameAlt) + 
                                            "', salutationalt = '" + OTPUtils.EncodeCharactersForSQL(m_sSalutationAlt) +
                                            "', titlealt = '" + OTPUtils.EncodeCharactersForSQL(m_sTitleAlt) + 
                                            "', companyalt = '" + OTPUtils.EncodeCharactersForSQL(m_sCompanyNameAlt) +
                                            "', address1alt = '" + OTPUtils.EncodeCharactersForSQL(m_sAddress1Alt) +
                                            "', address2alt = '" + OTPUtils.EncodeCharactersForSQL(m_sAddress2Alt) + 
                                            "', cityalt = '" + OTPUtils.EncodeCharactersForSQL(m_sCityAlt) +
                                            "', statealt = '" + OTPUtils.EncodeCharactersForSQL(m_sStateAlt) +
                                            "', zipcodealt = '" + OTPUtils.EncodeCharactersForSQL(m_sZipAlt) +
                                            "', countryalt = '" + OTPUtils.EncodeCharactersForSQL(m_sCountryAlt) +
                                            "', businessPh = '" + OTPUtils.EncodeCharactersForSQL(m_sBusinessPh) +
                                            "', homePh = '" + OTPUtils.EncodeCharactersForSQL(m_sHomePh) +
                                            "', mobilePh = '" + OTPUtils.EncodeCharactersForSQL(m_sMobilePh) +
                                            "', fax = '" + OTPUtils.EncodeCharactersForSQL(m_sFax) +
                                            "', email = '" + OTPUtils.EncodeCharactersForSQL(m_sEmail) +
                                            "', status = '" + OTPUtils.EncodeCharactersForSQL(m_sStatus) +
                                            "', category = " + Integer.toString(categoryID) +
                                            ", dateInfo = " + Long.toString(m_Date.getTime()) +
                                            ", notes = '" + OTPUtils.EncodeCharactersForSQL(m_sNotes) +
                                            "', private = " + sPrivate +
                                            ", web = '" + OTPUtils.EncodeCharactersForSQL(m_sWeb) +
                                            "', info = '" + OTPUtils.EncodeCharactersForSQL(m_sInfo) +
                                            "', numberInfo = '" + OTPUtils.EncodeCharactersForSQL(m_sNumber) +
                                            "', custom1 = '" + OTPUtils.EncodeCharactersForSQL(m_sCustom1) +
                                            "', custom2 = '" + OTPUtils.EncodeCharactersForSQL(m_sCustom2) +
                                            "', custom3 = '" + OTPUtils.EncodeCharactersForSQL(m_sCustom3) +
                                            "', custom4 = '" + OTPUtils.EncodeCharactersForSQL(m_sCustom4) +
                                            "', custom5 = '" + OTPUtils.EncodeCharactersForSQL(m_sCustom5) +
                                            "', custom6 = '" + OTPUtils.EncodeCharactersForSQL(m_sCustom6) +
                                            "', custom7 = '" + OTPUtils.EncodeCharactersForSQL(m_sCustom7) +
                                            "', custom8 = '" + OTPUtils.EncodeCharactersForSQL(m_sCustom8) +
                                            "', custom9 = '" + OTPUtils.EncodeCharactersForSQL(m_sCustom9) +
                                            "', custom10 = '" + OTPUtils.EncodeCharactersForSQL(m_sCustom10) +
                                            "', createDate = " + Long.toString(m_createdOn.getTime()) +
                                            ", lastMod = " + Long.toString(m_lastModified.getTime()) +
                                            ", contactOwner = " + m_createdBy.GetPrimaryKey() +
                                            ", reconciled = " + Short.toString(m_Reconciled) +
                                            ", deleted = " + sDeleted +
                                            " where id = " + GetPrimaryKey());
                            }
                            else
                            {
                                     // The insert lists values without column names, so their
                                     // order must match the table's columns and the indices that
                                     // SetContents(ResultSet) reads: id, revision, version, the
                                     // text fields, category, date and so on, ending with owner,
                                     // reconciled and deleted.
                                     stmt.execute("insert into " + GetTableName() +
                                            " values (" + GetPrimaryKey() + 
                                             ", " + Integer.toString(m_Revision) + 
                                             ", " + Integer.toString(m_Version) + 
                                             ", '" + OTPUtils.EncodeCharactersForSQL(m_sFirstName) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sMI) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sLastName) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sSalutation) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sTitle) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCompanyName) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sAddress1) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sAddress2) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCity) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sState) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sZip) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCountry) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sFirstNameAlt) +
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sMIAlt) +
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sLastNameAlt) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sSalutationAlt) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sTitleAlt) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCompanyNameAlt) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sAddress1Alt) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sAddress2Alt) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCityAlt) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sStateAlt) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sZipAlt) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCountryAlt) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sBusinessPh) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sHomePh) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sMobilePh) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sFax) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sEmail) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sStatus) + 
                                             "', " + Integer.toString(categoryID) + 
                                             ", " + Long.toString(m_Date.getTime()) + 
                                             ", '" + OTPUtils.EncodeCharactersForSQL(m_sNotes) + 
                                             "', " + sPrivate + 
                                             ", '" + OTPUtils.EncodeCharactersForSQL(m_sWeb) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sInfo) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sNumber) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCustom1) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCustom2) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCustom3) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCustom4) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCustom5) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCustom6) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCustom7) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCustom8) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCustom9) + 
                                             "', '" + OTPUtils.EncodeCharactersForSQL(m_sCustom10) + 
                                             "', " + Long.toString(m_createdOn.getTime()) + 
                                             ", " + Long.toString(m_lastModified.getTime()) + 
                                             ", " + m_createdBy.GetPrimaryKey() + 
                                             ", " + Short.toString(m_Reconciled) +
                                             ", " + sDeleted + ")");
                            }
        
                            // Each link is inserted with its own statement. An SQLException, such
                            // as a repeated event ID, is logged, and the loop continues with the
                            // next link. The repeated ID stays in the in-memory list.
                            Enumeration ne = m_linkedEvents.elements();
                            
                            while (ne.hasMoreElements())
                            {
                                    String eventid = (String)ne.nextElement();
                                    
                                    // if contact links to an event twice, this will fail, so we must discard.
                                    try
                                    {
                                            PreparedStatement linkStmt = OTPLocalDB.m_dbConnection.prepareStatement(
                                                    "insert into linkedeventscontacts values (?, ?)");

                                            try
                                            {
                                                    linkStmt.setString(1, eventid);
                                                    linkStmt.setString(2, m_uniqueID);
                                                    linkStmt.execute();
                                            }
                                            finally
                                            {
                                                    linkStmt.close();
                                            }
                                    }
                                    catch(java.sql.SQLException se)
                                    {
                                            OTPUtils.Log("Duplicate contact link to event, removing.", 1);
                                    }
                            }
        
                            // write out palm sync statuses
                            Enumeration ne1 = m_palmSyncStatusList.elements();
                            
                            // Each status writes its own row. A failure is logged, and the
                            // remaining statuses are still written.
                            while(ne1.hasMoreElements())
                            {
                                    PalmSyncStatus status = (PalmSyncStatus)ne1.nextElement();
                                    
                                    try
                                    {
                                            status.CommitToDB();
                                    }
                                    catch(Exception se)
                                    {
                                            OTPUtils.Log("Duplicate palm sync status for contact, removing.", 1);
                                    }
                            }  
        
                            stmt.close();
                            stmt = null;
                            
                            // The object is marked as stored only when no exception left the try
                            // block above.
                            SetInDB(true);
                    }
                    catch(Exception ex)
                    {
                            ex.printStackTrace();
                    }
                    finally
                    {
                            OTPServer.GetServer().GetDBAccess().UnlockContacts();
                    }
            }
    }
}
