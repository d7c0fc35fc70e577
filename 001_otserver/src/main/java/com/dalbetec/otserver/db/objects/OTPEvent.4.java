package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.importexport.EventLabel;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.importexport.XMLString;
import com.dalbetec.otserver.utils.OTPUtils;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Element;

public class OTPEvent extends DBObject implements Comparable
{
  private RecurringInfo m_eventRecurringInfo;
  private Date m_eventStart;
  private Date m_eventEnd;
  private Date m_eventCreated;
  private Date m_eventModified;
  private String m_eventName;
  private String m_eventLocation;
  private OTPKeyword m_eventKeyword;                // associated keyword
  private String m_eventID;                         // unique identifier
  private String m_eventAgenda;
  private String m_eventLink;
  private String m_Custom1;
  private String m_Custom1Name;
  private String m_Custom2;
  private OTPUser m_eventCreator;                   // who created this event
  private OTPUser m_eventModifiedBy;                // who modified this event
  private EventLabel m_oldEventLabel;               // associated label
  private OTPLabel m_eventLabel;                    // associated label
  private Vector<OTPUser> m_eventAttendees;               // list of attendees for this event (User objects)
  private boolean m_usePersonLimits;                // do we want to limit the number of users signed up for this event?
  private int m_minPersons;                         // minimum number of allowable persons for event
  private int m_maxPersons;                         // maximum number of allowable persons for event
  private Vector<String> m_eventContacts;                 // list of contacts for this event
  private boolean m_useContactLimits;               // do we want to limit the number of contacts signed up for this event?
  private int m_minContacts;                        // minimum number of allowable contacts for event
  private int m_maxContacts;                        // maximum number of allowable contacts for event
  private int m_eventRevision;
  private int m_eventVersion;
  private int m_eventActualTime;                    // seconds
  private int m_eventGMTContext;
  private int m_eventPrivate;
  private boolean m_eventDeleted;
  private boolean m_eventSignInOut;
  private short m_eventReconciled;
  private boolean m_bWebAvailable;                  // is this event available on the web?
  private Vector<PalmSyncStatus> m_palmSyncStatusList;    // list of palm sync status information for this event
  private Vector<BBSyncInfo> m_bbSyncInfoList;            // list of Blackberry sync status information for this event

  @Override
  public void SetContents(ResultSet rs) throws SQLException
  {
    m_eventID = OTPSQLMgr.getString(rs,1);
    m_eventName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,2));
    m_eventStart = new Date(rs.getLong(3));
    m_eventEnd = new Date(rs.getLong(4));
    m_eventCreated = new Date(rs.getLong(5));
    m_eventModified = new Date(rs.getLong(6));
    m_eventAgenda = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,7));
    m_eventLink = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,8));
    m_Custom1 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,9));
    m_eventRevision = rs.getInt(10);
    m_eventVersion = rs.getInt(11);
    m_eventActualTime = rs.getInt(12);
    m_eventPrivate = rs.getInt(13);
    m_eventDeleted = rs.getBoolean(14);
    m_eventReconciled = rs.getShort(15);
    // Column 16 only exists in database versions above 9. On older schemas m_Custom2 is not
    // assigned here and keeps whatever value it already had.
    if (OTPServer.GetServer().GetDBAccess().GetVersion() > 9)
      m_Custom2 = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,16));
    String oldlabelName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,17));
    int red = rs.getInt(18);
    int green = rs.getInt(19);
    int blue = rs.getInt(20);
    m_oldEventLabel = new EventLabel(oldlabelName,red,green,blue);
    m_eventLocation = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,21));
    // m_eventRecurringInfo must already be non-null, because it is not created in this method. It
    // reads its own columns from the same row, which is why the next column read is 29.
    m_eventRecurringInfo.SetContents(m_eventID, rs);
    String namePath = OTPSQLMgr.getString(rs,29);
    // Creator lookup first tries the stored unique ID. If that fails, the decoded value is cut at
    // its first '@' and the part before it is looked up as a user name on this server.
    m_eventCreator = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(namePath,false);
    if (m_eventCreator == null){
      namePath = OTPUtils.DecodeCharactersForSQL(namePath);
      m_eventCreator = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(namePath.substring(0,namePath.indexOf('@')),OTPServer.GetServer().GetServerName());
    }
    namePath = OTPSQLMgr.getString(rs,30);
    m_eventModifiedBy = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(namePath,false);
    if (m_eventModifiedBy == null){
      namePath = OTPUtils.DecodeCharactersForSQL(namePath);
      m_eventModifiedBy = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(namePath.substring(0,namePath.indexOf('@')),OTPServer.GetServer().GetServerName());
    }
    int id = rs.getInt(31);
    // A keyword id of 0 means the event has no keyword; any other id is resolved through the
    // server.
    if (id == 0)
      m_eventKeyword = null;
    else
      m_eventKeyword = OTPServer.GetServer().GetKeyword(id);
    id = rs.getInt(32);
    if (id == 0)
      m_eventLabel = null;
    else
      m_eventLabel = OTPServer.GetServer().GetLabel(id);
    // Column 33 is present only in database versions above 9, and columns 34-40 only in versions
    // above 13. On older schemas these fields keep their previous values.
    if (OTPServer.GetServer().GetDBAccess().GetVersion() > 9)
      m_Custom1Name = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,33));
    if (OTPServer.GetServer().GetDBAccess().GetVersion() > 13)
    {
      m_usePersonLimits = rs.getBoolean(34);
      m_minPersons = rs.getInt(35);
      m_maxPersons = rs.getInt(36);
      m_useContactLimits = rs.getBoolean(37);
      m_minContacts = rs.getInt(38);
      m_maxContacts = rs.getInt(39);
      m_bWebAvailable = rs.getBoolean(40);
    }
    // get the attendees
    m_eventAttendees = new Vector<OTPUser>();
    Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
    // Child tables are keyed by GetPrimaryKey(), not by m_eventID. Attendees whose stored path no
    // longer resolves to a user are silently dropped.
    if (stmt.execute("select userid from eventattendees where eventid =  " + GetPrimaryKey())) {
      ResultSet rs2 = stmt.getResultSet();
      while (rs2.next()) {
        String userpath = rs2.getString(1);
        OTPUser userToAdd = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(userpath,false);
        if (userToAdd != null)
          m_eventAttendees.add(userToAdd);
      }
      rs2.close(); rs2 = null;
    }
    stmt.close(); stmt = null;
    // get any linked contacts
    m_eventContacts = new Vector<String>();
    // When contacts, Palm sync or BlackBerry sync are inactive, the matching list is still
    // created, but left empty instead of null.
    if (OTPServer.GetServer().ContactsActive()) {
      stmt = OTPLocalDB.m_dbConnection.createStatement();
      if (stmt.execute("select contactid from linkedeventscontacts where eventid = " + GetPrimaryKey())) {
        ResultSet rs2 = stmt.getResultSet();
        while (rs2.next()) {
          String contactID = rs2.getString(1);
          m_eventContacts.add(contactID);
        }
        rs2.close(); rs2 = null;
      }
      stmt.close(); stmt = null;
    }
    // build the palm sync info list
    m_palmSyncStatusList = new Vector<PalmSyncStatus>();
    if (OTPServer.GetServer().PalmSyncActive()) {
      stmt = OTPLocalDB.m_dbConnection.createStatement();
      if (stmt.execute("select * from palmsyncstatus where itemid = " + GetPrimaryKey())) {
        ResultSet rs2 = stmt.getResultSet();
        while (rs2.next()) {
          PalmSyncStatus status = new PalmSyncStatus(m_eventID);
          status.SetContents(rs2);
          m_palmSyncStatusList.add(status);
        }
        rs2.close(); rs2 = null;
      }
      stmt.close(); stmt = null;
    }
    // build the blackberry sync info list
    m_bbSyncInfoList = new Vector<BBSyncInfo>();
    if (OTPServer.GetServer().BBSyncActive()) {
      stmt = OTPLocalDB.m_dbConnection.createStatement();
      if (stmt.execute("select * from bbsyncinfo where itemid = " + GetPrimaryKey())) {
        ResultSet rs2 = stmt.getResultSet();
        while (rs2.next()) {
          BBSyncInfo status = new BBSyncInfo(m_eventID);
          status.SetContents(rs2);
          m_bbSyncInfoList.add(status);
        }
        rs2.close(); rs2 = null;
      }
      stmt.close(); stmt = null;
    }
  }

  /**
   * This uses a shorter column layout than SetContents: id, start, end and revision, followed by
   * the recurring summary columns. All other fields are left untouched.
   */
  public void SetSummaryContents(ResultSet rs) throws SQLException
  {
    m_eventID = OTPSQLMgr.getString(rs,1);
    m_eventStart = new Date(rs.getLong(2));
    m_eventEnd = new Date(rs.getLong(3));
    m_eventRevision = rs.getInt(4);
    m_eventRecurringInfo.SetSummaryContents(m_eventID, rs);
  }

  /**
   * The whole string is parsed as one XML document, and its root element is treated as the event.
   */
  @Override
  public void SetContents(String newContent, boolean bImport, int ndbVersion)
  {
    XMLString ds = new XMLString();
    ds.parse(newContent);
    SetEventContents(new XMLElement(ds.GetRootElement()), bImport, ndbVersion);
  }

  public void SetEventContents(XMLElement fromElement, boolean bImport, int ndbVersion)
  {
    String localeName = fromElement.GetAttribute("locale");
    String timeZoneName = fromElement.GetAttribute("timezone");
    // Date format depends on the file version. Below 3 it uses the old parser with short date and
    // short time. From 3 to 7 it uses short date and short time. From 8 to 10 it uses medium date
    // and short time. From 11 on, only the time zone is used. The locale and time zone come from
    // the event element's own attributes.
    if (ndbVersion < 3) // set the old parsing format for old dates
      fromElement.SetOldDateFormat(DateFormat.SHORT,DateFormat.SHORT,localeName,timeZoneName);
    else {
      if (ndbVersion < 8) // otherwise set the format for old dates
        fromElement.SetDateFormat(DateFormat.SHORT,DateFormat.SHORT,localeName,timeZoneName);
      else {
        if (ndbVersion < 11) fromElement.SetDateFormat(DateFormat.MEDIUM,DateFormat.SHORT,localeName,timeZoneName);
        else fromElement.SetDateFormat(timeZoneName);
      }
    }
    // get the recurring info
    Element recurringElement = (Element)fromElement.GetElement().getElementsByTagName("recurring").item(0);
    XMLElement recurElement = new XMLElement(recurringElement);
    m_eventRecurringInfo.SetRecurringContents(recurElement,localeName,timeZoneName,ndbVersion);
    // extract the data attributes
    m_eventStart = fromElement.GetAttributeAsDate("start");
    m_eventEnd = fromElement.GetAttributeAsDate("end");
    m_eventID = fromElement.GetAttribute("id");
    m_eventName = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("name"));
    m_eventCreated = fromElement.GetAttributeAsDate("created");
    m_eventModified = fromElement.GetAttributeAsDate("modified");
    m_eventAgenda = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("agenda"));
    m_eventLocation = fromElement.GetAttribute("location");
    m_eventLink = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("link"));
    m_Custom1 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom1"));
    m_Custom1Name = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom1name"));
    m_Custom2 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom2"));
    m_eventRevision = fromElement.GetAttributeAsInteger("revision");
    m_eventVersion = fromElement.GetAttributeAsInteger("version");
    // the actual time always follows from end - start, whatever the XML says
    m_eventActualTime = fromElement.GetAttributeAsInteger("actualtime");
    // Each timestamp is cut to whole seconds before subtracting, so the stored duration is in
    // seconds, not milliseconds. For example, a start of 10:00:00 and an end of 11:30:00 give
    // 5400; any stored "actualtime" that differs is replaced by that value.
    int nActualTime = (int)(m_eventEnd.getTime()/1000 - m_eventStart.getTime()/1000);
    // if they don't match, the actualTime is wrong and needs to be reset
    if (m_eventActualTime != nActualTime)
      m_eventActualTime = nActualTime;
    m_eventGMTContext = fromElement.GetAttributeAsInteger("gmtcontext");
    m_eventPrivate = fromElement.GetAttributeAsInteger("private");
    m_eventDeleted = fromElement.GetAttributeAsBoolean("deleted");
    m_eventSignInOut = fromElement.GetAttributeAsBoolean("signinout");
    m_eventReconciled = fromElement.GetAttributeAsShort("reconciled");
    m_usePersonLimits = fromElement.GetAttributeAsBoolean("usepersonlimits");
    m_minPersons = fromElement.GetAttributeAsInteger("minpersons");
    m_maxPersons = fromElement.GetAttributeAsInteger("maxpersons");
    m_useContactLimits = fromElement.GetAttributeAsBoolean("usecontactlimits");
    m_minContacts = fromElement.GetAttributeAsInteger("mincontacts");
    m_maxContacts = fromElement.GetAttributeAsInteger("maxcontacts");
    m_bWebAvailable = fromElement.GetAttributeAsBoolean("webavailable");
    // get the creator
    Element creatorElement = (Element)fromElement.GetElement().getElementsByTagName("creator").item(0);
    OTPUser evtCreator = null;
    if (ndbVersion < 9) {
      Element nameElement = (Element)creatorElement.getElementsByTagName("name").item(0);
      evtCreator = new OTPUser(nameElement.getAttribute("name"),nameElement.getAttribute("server"));
    }
    else  evtCreator = new OTPUser(creatorElement.getAttribute("name"),creatorElement.getAttribute("server"));
    // On import, an unmatched creator is kept as the parsed user built only from name and server,
    // rather than being replaced.
    if (bImport) { // if importing, it links to an existing OTP User
      // see if we can match it up
      m_eventCreator = OTPServer.GetServer().GetUser(evtCreator.GetUserName(),evtCreator.GetServerName());
      if (m_eventCreator == null) // no local match, keep the parsed user
        m_eventCreator = evtCreator;
    }
    else { // if not importing, it is contained locally in the EVENT segment
      evtCreator.SetUserContents(new XMLElement(creatorElement),bImport,ndbVersion);
      m_eventCreator = evtCreator;
    }
    // get the modifier (who is not required to exist!)
    Element modifierElement = (Element)fromElement.GetElement().getElementsByTagName("modifiedby").item(0);
    OTPUser evtModifier;
    if (modifierElement != null)
    {
      if (ndbVersion < 9)
      {
        Element nameElement = (Element)modifierElement.getElementsByTagName("name").item(0);
        evtModifier = new OTPUser(nameElement.getAttribute("name"),nameElement.getAttribute("server"));
      }
      else evtModifier = new OTPUser(modifierElement.getAttribute("name"),modifierElement.getAttribute("server"));
      if (bImport)
      { // if importing, it links to an existing OTP User
        // see if we can match it up
        m_eventModifiedBy = OTPServer.GetServer().GetUser(evtModifier.GetUserName(),evtModifier.GetServerName());
        // if we havent found it yet, set it to the creator
        if (m_eventModifiedBy == null) m_eventModifiedBy = m_eventCreator;
      }
      else
      { // if not importing, it is contained locally in the EVENT segment
        evtModifier.SetUserContents(new XMLElement(modifierElement),bImport,ndbVersion);
        m_eventModifiedBy = evtModifier;
      }
    }
    else m_eventModifiedBy = m_eventCreator;
    // get the keyword (it is not required to exist)
    m_eventKeyword = null;
    Element keywordElement = (Element)fromElement.GetElement().getElementsByTagName("ekeyword").item(0);
    OTPKeyword evtKeyword;
    if (keywordElement != null)
    {
      evtKeyword = new OTPKeyword();
      // On import, only the keyword id is taken from the XML. If the server has no keyword with
      // that id, m_eventKeyword may stay null.
      if (bImport)
      { // if importing, it links to an existing keyword
        evtKeyword.SetUniqueID(new Integer(keywordElement.getAttribute("keywordid")));
        m_eventKeyword = OTPServer.GetServer().GetKeyword(evtKeyword.GetUniqueID());
      }
      else
      { // if not importing, it is contained locally in the EVENT segment
        evtKeyword.SetKeywordContents(new XMLElement(keywordElement));
        m_eventKeyword = evtKeyword;
      }
    }
    // get the old label (it is not required to exist)
    m_oldEventLabel = null;
    // Only "label0" is read for the old-style label. A label whose trimmed name is empty is
    // treated the same as no label.
    int labelIndex = 0;
    Element labelElement = (Element)fromElement.GetElement().getElementsByTagName("label" + labelIndex).item(0);
    EventLabel evtlabel;
    // extract it if it exists and is not empty
    if (labelElement != null)
    {
      evtlabel = new EventLabel();
      evtlabel.SetLabelContents(new XMLElement(labelElement));
      if (evtlabel.GetLabelName().trim().length() > 0)
        m_oldEventLabel = evtlabel;
    }
    // get the label (it is not required to exist)
    m_eventLabel = null;
    OTPLabel evtLabel;
    labelElement = (Element)fromElement.GetElement().getElementsByTagName("elabel").item(0);
    if (labelElement != null)
    {
      evtLabel = new OTPLabel();
      // On import, the label is resolved by "labelid" from the server, and the result may be null
      // if no label has that id. Otherwise the full label is built from the XML.
      if (bImport)
      { // if importing, it links to an existing label
        evtLabel.SetUniqueID(new Integer(labelElement.getAttribute("labelid")));
        m_eventLabel = OTPServer.GetServer().GetLabel(evtLabel.GetUniqueID());
      }
      else
      { // if not importing, it is contained locally in the EVENT segment
        evtLabel.SetLabelContents(new XMLElement(labelElement));
        m_eventLabel = evtLabel;
      }
    }
    // get the attendees, skipping any already in the list
    m_eventAttendees = new Vector<OTPUser>();
    int attendeeIndex = 0;
    boolean moreNames = true;
    Vector<String> newAttendees = new Vector<String>();
    // Attendees are stored as numbered tags ("attendees0", "attendees1", and so on), and reading
    // stops at the first missing index. Any later numbered entries after a gap are ignored.
    while (moreNames)
    {
      Element attendeeElement = (Element)fromElement.GetElement().getElementsByTagName("attendees" + attendeeIndex).item(0);
      if (attendeeElement == null) moreNames = false;
      else
      {
        OTPUser evtAttendee = null;
        if (ndbVersion < 9)
        {
          Element nameElement = (Element)attendeeElement.getElementsByTagName("name").item(0);
          evtAttendee = new OTPUser(nameElement.getAttribute("name"),nameElement.getAttribute("server"));
        }
        else evtAttendee = new OTPUser(attendeeElement.getAttribute("name"),attendeeElement.getAttribute("server"));
        if (bImport)
        { // use the local user if we have one
          OTPUser evtAttendeeToAdd = OTPServer.GetServer().GetUser(evtAttendee.GetUserName(),evtAttendee.GetServerName());
          // On import, an attendee with no local match is kept as the parsed name and server user
          // rather than dropped, unlike SetContents above.
          if (evtAttendeeToAdd != null) evtAttendee = evtAttendeeToAdd;
        }
        else
        { // if not importing, it is contained locally in the EVENT segment
          XMLElement attendeeE = new XMLElement(attendeeElement);
          evtAttendee.SetUserContents(attendeeE,bImport,ndbVersion);
        }
        // newAttendees is reused as a one-element list, so that ContainsAttendees can be asked
        // about a single path name. Duplicates by path name are added only once.
        newAttendees.removeAllElements();
        newAttendees.addElement(evtAttendee.GetPathName());
        if (ContainsAttendees(newAttendees) == false)
          m_eventAttendees.addElement(evtAttendee);
      }
      attendeeIndex++;
    }
    m_eventContacts = new Vector<String>();
    int contactIndex = 0;
    boolean moreContacts = true;
    // Contact IDs are copied as plain strings with no lookup. Duplicate IDs are kept, and reading
    // stops at the first missing "linkedcontactN".
    while (moreContacts) {
      Element contactElement = (Element)fromElement.GetElement().getElementsByTagName("linkedcontact" + contactIndex).item(0);
      if (contactElement == null) moreContacts = false;
      else {
        XMLElement linkedContactElement = new XMLElement(contactElement);
        String contactID = linkedContactElement.GetAttribute("uniqueid");
        m_eventContacts.addElement(contactID);
      }
      contactIndex++;
    }
    // build the palm sync info list
    m_palmSyncStatusList = new Vector<PalmSyncStatus>();
    int statusIndex = 0;
    boolean moreStatuses = true;
    while (moreStatuses) {
      Element statusElement = (Element)fromElement.GetElement().getElementsByTagName("palmsyncstatus" + statusIndex).item(0);
      if (statusElement == null) moreStatuses = false;
      else {
        PalmSyncStatus status = new PalmSyncStatus(m_eventID);
        XMLElement palmSyncElement = new XMLElement(statusElement);
        // Each sync element gets its own XMLElement, so the same version-dependent date format
        // chosen for the event has to be set on it again.
        if (ndbVersion < 3) // set the old parsing format for old dates
          palmSyncElement.SetOldDateFormat(DateFormat.SHORT,DateFormat.SHORT,localeName,timeZoneName);
        else {
          if (ndbVersion < 8) // otherwise set the format for old dates
            palmSyncElement.SetDateFormat(DateFormat.SHORT,DateFormat.SHORT,localeName,timeZoneName);
          else {
            if (ndbVersion < 11) palmSyncElement.SetDateFormat(DateFormat.MEDIUM,DateFormat.SHORT,localeName,timeZoneName);
            else palmSyncElement.SetDateFormat(timeZoneName);
          }
        }
        status.SetPalmSyncStatusContents(palmSyncElement);
        m_palmSyncStatusList.addElement(status);
      }
      statusIndex++;
    }
    // build the blackberry sync info list
    m_bbSyncInfoList = new Vector<BBSyncInfo>();
    int infoIndex = 0;
    boolean moreInfo = true;
    while (moreInfo) {
      Element infoElement = (Element)fromElement.GetElement().getElementsByTagName("bbsyncinfo" + infoIndex).item(0);
      if (infoElement == null) moreInfo = false;
      else {
        BBSyncInfo info = new BBSyncInfo(m_eventID);
        XMLElement bbSyncElement = new XMLElement(infoElement);
        // BlackBerry sync entries always use the time-zone-only date format, whatever the file
        // version.
        bbSyncElement.SetDateFormat(timeZoneName);
        info.SetBBSyncInfoContents(bbSyncElement);
        m_bbSyncInfoList.addElement(info);
      }
      infoIndex++;
    }
  }

}
