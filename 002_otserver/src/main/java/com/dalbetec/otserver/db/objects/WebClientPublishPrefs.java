/*
 * Holds one user's options for publishing a calendar view from the web client: the date and time
 * range, a layout format, a size, which event and contact details to show, headers, margins, and
 * the names of the users included. SetViewPrefs takes a whole form's worth of settings at once,
 * but applies format-specific values only when the chosen format uses them. CopyPublishPrefs
 * duplicates another instance's options. The options are written to and read from an XMLElement by
 * GetContents and SetContents, read from the userpuboptsettings table by SetContents(String), and
 * written back by CommitToDB as an update or an insert. The table has three extra columns when the
 * database version is above 11.
 */
package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.importexport.XMLElement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * used to manage the user's publishing preferences as applied through the Web client
 */
public class WebClientPublishPrefs {

	/**
	 * Various publishing time frames
	 */
	final static public short    Daily = 0;
	/**
	 * The format codes are stored in m_viewFormat. SetViewPrefs compares against them to decide
	 * which format-specific fields a call may change. With Daily at 0, the five codes run from 0
	 * through 4.
	 */
	final static public short    Weekly = 1;
	final static public short    Monthly = 2;
	final static public short    Planner = 3;
	final static public short    Detail = 4;

	/**
	 * various publishing size options
	 */
	final static public short    Default = 0;
	/**
	 * Size codes are kept in m_viewSize. They reuse the numbers 0 to 2, so the number alone
	 * doesn't show whether a value is a size or a format.
	 */
	final static public short    Users = 1;
	final static public short    Groups = 2;

    /**
     * Dates are kept as the strings handed to SetViewPrefs and are never parsed here. Neither they
     * nor the times below are written to XML or the database, so they last only as long as this
     * object or its copies.
     */
    private String  m_viewStartDate;
    private String  m_viewEndDate;
    /**
     * Times are minutes since midnight, as the hour and minute getters show by dividing by 60 and
     * taking the remainder; for example, 510 is 8:30.
     */
    private int     m_viewStartTime=0;
    private int     m_viewEndTime=0;

    /**
     * Names of the users whose calendars are published together. The constructor seeds it with the
     * owner's name. CopyPublishPrefs, the XML methods and the database methods never touch it.
     */
    private Vector<String> m_namesInView;

    // user pub options
    private int     m_viewFormat=-1;
    /**
     * The format starts at -1, which matches none of the format constants until SetViewPrefs or a
     * loader assigns one. The size holds one of Default, Users or Groups.
     */
    private int     m_viewSize=0;
    /**
     * Increment for the time selection. SetViewPrefs replaces it only for the Daily or Weekly
     * format; otherwise the last value, starting at 30, is kept.
     */
    private int     m_viewIncrement = 30;
    /**
     * Day count kept as a string, and stored as text in both XML and the database. SetViewPrefs
     * replaces it only when the format is Planner.
     */
    private String  m_viewNumDays = "5";
    private boolean m_bPortrait = true;
    private boolean m_bShowAttendees = true;
    private boolean m_bShowStartTime = true;
    private boolean m_bShowEndTime = false;
    private boolean m_bShowLabel = true;
    private boolean m_bShowKeyword = false;
    private boolean m_bShowContacts = true;
    private boolean m_bShowContactsAddr = true;
    private boolean m_bShowContactsPh = true;
    private boolean m_bShowCustomFields = false;
    private boolean m_bShowTotalContacts = false;
    private boolean m_bShowTotalAttendees = false;
    private boolean m_bShowTotalPersonOnly = false;
    private boolean m_bShowDuration = false;
    private boolean m_bShowScheduledBy = true;
    private boolean m_bShowAgenda = false;
    private boolean m_bShowLink = false;
    private boolean m_bShowPrivate = true;
    private boolean m_bIncludeHeaders = true;
    private boolean m_bIncludeFooters = true;
    private boolean m_bUseTextWrap = true;
    private boolean m_bUseBackgroundShading = true;
	private boolean m_bUseReducedSpacing = false;
	private boolean m_bShowWeekends = true;
	private boolean m_bColorText = true;
	private boolean m_bColorBullet = false;
    private String  m_mainHeader = "";
    private String  m_leftSubHeader = "";
    private String  m_rightSubHeader = "";
    /**
     * Margins are strings that are copied and stored as given, never parsed. CommitToDB binds them
     * as statement parameters rather than concatenating them into the SQL.
     */
    private String  m_leftMargin = "0.25";
    private String  m_rightMargin = "0.25";
    private String  m_topMargin = "0.25";
    private String  m_bottomMargin = "0.25";
    /**
     * SetViewPrefs changes names per page only for Daily, and group-by only for Detail. Otherwise
     * each keeps the value from the last load, copy or field default.
     */
    private int     m_namesPerPage = 3;
    private int     m_groupBy = 0;


    /**
     * Only the name list is set up here; every other option keeps its field default until
     * SetViewPrefs, CopyPublishPrefs or a SetContents overload replaces it. An empty user name
     * leaves the list empty instead of adding a blank entry.
     */
    public WebClientPublishPrefs(OTPUser user) {
        m_namesInView = new Vector<String>();

        // start with the user's own name in view
        if ((user.GetUserName().length() > 0)){
            m_namesInView.add(user.GetUserName());
        }
    }

    /**
     * Copies every option field from otherPrefs, including the dates and times, but not
     * m_namesInView, so this object keeps its own names. Strings are shared by reference, which is
     * harmless because Java strings are immutable.
     */
    public void CopyPublishPrefs(WebClientPublishPrefs otherPrefs){
        m_viewStartDate = otherPrefs.m_viewStartDate;
        m_viewEndDate = otherPrefs.m_viewEndDate;
        m_viewStartTime = otherPrefs.m_viewStartTime;
        m_viewEndTime = otherPrefs.m_viewEndTime;
        m_viewFormat = otherPrefs.m_viewFormat;
        m_viewSize = otherPrefs.m_viewSize;
        m_viewIncrement = otherPrefs.m_viewIncrement;
        m_viewNumDays = otherPrefs.m_viewNumDays;
        m_bPortrait = otherPrefs.m_bPortrait;
        m_bShowAttendees = otherPrefs.m_bShowAttendees;
        m_bShowStartTime = otherPrefs.m_bShowStartTime;
        m_bShowEndTime = otherPrefs.m_bShowEndTime;
        m_bShowLabel = otherPrefs.m_bShowLabel;
        m_bShowKeyword = otherPrefs.m_bShowKeyword;
        m_bShowContacts = otherPrefs.m_bShowContacts;
        m_bShowContactsAddr = otherPrefs.m_bShowContactsAddr;
        m_bShowContactsPh = otherPrefs.m_bShowContactsPh;
        m_bShowCustomFields = otherPrefs.m_bShowCustomFields;
        m_bShowTotalContacts = otherPrefs.m_bShowTotalContacts;
        m_bShowTotalAttendees = otherPrefs.m_bShowTotalAttendees;
        m_bShowTotalPersonOnly = otherPrefs.m_bShowTotalPersonOnly;
        m_bShowDuration = otherPrefs.m_bShowDuration;
        m_bShowScheduledBy = otherPrefs.m_bShowScheduledBy;
        m_bShowAgenda = otherPrefs.m_bShowAgenda;
        m_bShowLink = otherPrefs.m_bShowLink;
        m_bShowPrivate = otherPrefs.m_bShowPrivate;
        m_bIncludeHeaders = otherPrefs.m_bIncludeHeaders;
        m_bIncludeFooters = otherPrefs.m_bIncludeFooters;
        m_bUseTextWrap = otherPrefs.m_bUseTextWrap;
        m_bUseBackgroundShading = otherPrefs.m_bUseBackgroundShading;
        m_bUseReducedSpacing = otherPrefs.m_bUseReducedSpacing;
        m_bShowWeekends = otherPrefs.m_bShowWeekends;
		m_bColorText = otherPrefs.m_bColorText;
		m_bColorBullet = otherPrefs.m_bColorBullet;
        m_mainHeader = otherPrefs.m_mainHeader;
        m_leftSubHeader = otherPrefs.m_leftSubHeader;
        m_rightSubHeader = otherPrefs.m_rightSubHeader;
        m_leftMargin = otherPrefs.m_leftMargin;
        m_rightMargin = otherPrefs.m_rightMargin;
        m_topMargin = otherPrefs.m_topMargin;
        m_bottomMargin = otherPrefs.m_bottomMargin;
        m_namesPerPage = otherPrefs.m_namesPerPage;
        m_groupBy = otherPrefs.m_groupBy;
    }

    /**
     * setter for the publishing user's settings
     */
    public void SetViewPrefs(String startDate,          String endDate, // range of date selections
                             int start,                 int end,        // range of time selections
                             int format,                int size,       // publish size and format
                             int increment,             String numdays, // time selection and number of days (if applicable)
                             boolean bPortrait,                         // portrait or landscape view
                             boolean bShowStartTime,
                             boolean bShowEndTime,
                             boolean bShowAttendees,
                             boolean bShowLabel,
                             boolean bShowKeyword,      boolean bShowContacts,
                             boolean bShowCustomFields,boolean bShowContactsAddr,
                             boolean bShowContactsPh,
							 boolean bShowTotalContacts, boolean bShowTotalAttendees,
							 boolean bShowPersonOnly, 	boolean bShowDuration,
                            boolean bShowScheduledBy,   boolean bShowAgenda,
                             boolean bShowLink,         boolean bShowPrivate,
                             boolean bIncludeHeaders,   boolean bIncludeFooters,
                             boolean bUseTextWrap,      boolean bUseBackgroundShading,
							 boolean bUseReducedSpacing,boolean bShowWeekends,
							 boolean bColorText,		boolean bColorBullet,
                             String mainHeader,         String leftSubHeader,
                             String rightSubHeader,     String leftMargin,
                             String rightMargin,        String topMargin,
                             String bottomMargin,       int namesPerPage,
                             int groupBy)
    {
        // Dates, size, format, the display flags, the headers and the margins are always replaced.
        // The fields behind the format checks below keep their previous values when the new format
        // doesn't use them, so settings chosen under one format survive a publish in another.
        m_viewStartDate = startDate;
        m_viewEndDate = endDate;
        // Monthly (2) ignores the time range. For example, a stored 480 to 1020 from an earlier
        // weekly publish is left as it is for the next one.
        if (format != WebClientPublishPrefs.Monthly){
            m_viewStartTime = start;
            m_viewEndTime = end;
        }

        m_viewFormat = format;
        m_viewSize = size;
        // Only Daily (0) and Weekly (1) take the increment; for any other format the incoming
        // value is dropped.
        if (format == WebClientPublishPrefs.Daily || format == WebClientPublishPrefs.Weekly){
            m_viewIncrement = increment;
        }

        // Only Planner (3) takes the day count, so a numdays string passed with another format is
        // ignored.
        if (format == WebClientPublishPrefs.Planner){
            m_viewNumDays = numdays;
        }
        m_bPortrait = bPortrait;
        m_bShowStartTime = bShowStartTime;
        m_bShowEndTime = bShowEndTime;
        m_bShowAttendees = bShowAttendees;
        m_bShowLabel = bShowLabel;
        m_bShowKeyword = bShowKeyword;
        m_bShowContacts = bShowContacts;
        m_bShowContactsAddr = bShowContactsAddr;
        m_bShowContactsPh = bShowContactsPh;
        m_bShowCustomFields = bShowCustomFields;
        m_bShowTotalContacts = bShowTotalContacts;
        m_bShowTotalAttendees = bShowTotalAttendees;
        m_bShowTotalPersonOnly = bShowPersonOnly;
        m_bShowDuration = bShowDuration;
        m_bShowScheduledBy = bShowScheduledBy;
        m_bShowAgenda = bShowAgenda;
        m_bShowLink = bShowLink;
        m_bShowPrivate = bShowPrivate;

        m_bIncludeHeaders = bIncludeHeaders;
        m_bIncludeFooters = bIncludeFooters;
        m_bUseTextWrap = bUseTextWrap;
        m_bUseBackgroundShading = bUseBackgroundShading;
        m_bUseReducedSpacing = bUseReducedSpacing;

        // The weekends flag is taken only for Weekly, and both color flags only for Monthly; for
        // other formats all three keep their old values.
        if (format == WebClientPublishPrefs.Weekly){
            m_bShowWeekends = bShowWeekends;
        }

        if (format == WebClientPublishPrefs.Monthly){
			m_bColorText = bColorText;
        	m_bColorBullet = bColorBullet;
        }

        m_mainHeader = mainHeader;
        m_leftSubHeader = leftSubHeader;
        m_rightSubHeader = rightSubHeader;
        m_leftMargin = leftMargin;
        m_rightMargin = rightMargin;
        m_topMargin = topMargin;
        m_bottomMargin = bottomMargin;
        // Names per page applies only to Daily and group-by only to Detail (4). For Planner (3),
        // for example, both keep their old values.
        if (format == WebClientPublishPrefs.Daily){
            m_namesPerPage = namesPerPage;
        }
        if (format == WebClientPublishPrefs.Detail){
            m_groupBy = groupBy;
        }
    }

    /**
     * replaces the list of user names included in the published view
     */
    public void SetNamesInView(Vector<String> namesList){
        // The list is cleared and refilled rather than replaced, so the vector stays the same
        // object. Anyone holding the reference from GetNamesInView sees the new names.
        m_namesInView.removeAllElements();
        m_namesInView.addAll(namesList);
    }

    /**
     * gets the list of user names included in the published view
     */
    public Vector<String> GetNamesInView(){
        // Returns the live vector, not a copy, so any change the caller makes alters this object's
        // list directly.
        return m_namesInView;
    }

    public void RemoveNameFromView(String name){
        // Only the first match is removed, so a name listed twice stays once. A name that isn't
        // present is a no-op.
        if (m_namesInView.contains(name)){
            int nIndex = m_namesInView.indexOf(name);
            m_namesInView.remove(nIndex);
        }
    }


    /**
     * getters for the publish user's settings
     */

    public String GetViewStartDate(){ return m_viewStartDate; }
    /**
     * Raw minutes since midnight, with no splitting into hours and minutes.
     */
    public int GetViewStart(){  return m_viewStartTime; }

    /**
     * The hour comes from integer division of the minutes. In 12-hour mode, 13 to 23 become 1 to
     * 11 and 0 becomes 12, while 12 stays 12. For example, 810 minutes gives hour 13, returned as
     * 1 with b12Hour and as 13 without.
     */
    public int GetViewStartHour(boolean b12Hour) {
        int hour;
        hour = (m_viewStartTime / 60);
        if (b12Hour){
            if (hour > 12){
                hour = hour - 12;
            }else if (hour == 0){
                hour = 12;
            }
        }
        return hour;
    }
    public int GetViewStartMinute() {
        int minute;
        // Remainder after whole hours: 810 minutes gives 30.
        minute = (m_viewStartTime % 60);
        return minute;
    }

    public String GetViewStartTOD() {
        int hour;
        hour = (m_viewStartTime / 60);
        String tod;
        // Hours 12 and above count as PM, so 720 (noon) gives PM and anything from 0 to 719 gives
        // AM. Used with GetViewStartHour(true) and the minute, 810 reads as 1:30 PM.
        if (hour > 11){
            tod = "PM";
        }else{
            tod = "AM";
        }
        return tod;
    }

    public String GetViewEndDate(){ return m_viewEndDate; }
    public int GetViewEnd(){ return m_viewEndTime; }

    /**
     * Same conversion as GetViewStartHour, applied to the end time: 1020 minutes gives 17, or 5 in
     * 12-hour mode.
     */
    public int GetViewEndHour(boolean b12Hour) {
        int hour = (m_viewEndTime / 60);
        if (b12Hour){
            if (hour > 12){
                hour = hour - 12;
            }else if (hour == 0){
                hour = 12;
            }
        }
        return hour;
    }

    public int GetViewEndMinute() {
        // Remainder after whole hours of the end time: 1050 gives 30.
        int minute = (m_viewEndTime % 60);
        return minute;
    }

    public String GetViewEndTOD() {
        int hour = (m_viewEndTime / 60);
        String tod;
        // Same noon split as GetViewStartTOD: 1020 gives PM and 600 gives AM.
        if (hour > 11){
            tod = "PM";
        }else{
            tod = "AM";
        }
        return tod;
    }

    public int GetViewFormat(){ return m_viewFormat; }
    public int GetViewSize(){ return m_viewSize; }
    /**
     * The increment and day count return whatever was last set or loaded, even when the current
     * format doesn't use them.
     */
    public int GetViewIncrement(){ return m_viewIncrement; }
    public String GetViewNumDays(){ return m_viewNumDays; }
    public boolean Portrait(){ return m_bPortrait; }
    public boolean ShowAttendees(){ return m_bShowAttendees; }
    public boolean ShowStartTime(){ return m_bShowStartTime; }
    public boolean ShowEndTime(){ return m_bShowEndTime; }
    public boolean ShowLabel(){ return m_bShowLabel; }
    public boolean ShowKeyword(){ return m_bShowKeyword; }
    public boolean ShowContacts(){ return m_bShowContacts; }
    public boolean ShowContactsAddr(){ return m_bShowContactsAddr; }
    public boolean ShowContactsPh(){ return m_bShowContactsPh; }
    public boolean ShowCustomFields(){ return m_bShowCustomFields; }
    public boolean ShowTotalContacts(){ return m_bShowTotalContacts; }
    public boolean ShowTotalAttendees(){ return m_bShowTotalAttendees; }
    public boolean ShowTotalPersonOnly(){ return m_bShowTotalPersonOnly; }
    public boolean ShowDuration(){ return m_bShowDuration; }
    public boolean ShowScheduledBy(){ return m_bShowScheduledBy; }
    public boolean ShowAgenda(){ return m_bShowAgenda; }
    public boolean ShowLink(){ return m_bShowLink; }
    public boolean ShowPrivate(){ return m_bShowPrivate; }
    public boolean Headers(){ return m_bIncludeHeaders; }
    public boolean Footers(){ return m_bIncludeFooters; }
    public boolean UseTextWrap(){ return m_bUseTextWrap; }
    public boolean UseBackgroundShading(){ return m_bUseBackgroundShading; }
    public boolean UseReducedSpacing(){ return m_bUseReducedSpacing; }
    /**
     * ShowWeekends and the two color flags likewise may hold values chosen while another format
     * was active.
     */
    public boolean ShowWeekends(){ return m_bShowWeekends; }
	public boolean ColorText(){ return m_bColorText; }
	public boolean ColorBullet(){ return m_bColorBullet; }
    public String GetMainHeader(){ return m_mainHeader; }
    public String GetLeftSubHeader(){ return m_leftSubHeader; }
    public String GetRightSubHeader(){ return m_rightSubHeader; }
    public String GetLeftMargin(){ return m_leftMargin; }
    public String GetRightMargin(){ return m_rightMargin; }
    public String GetTopMargin(){ return m_topMargin; }
    public String GetBottomMargin(){ return m_bottomMargin; }
    public int GetNamesPerPage(){ return m_namesPerPage; }
    public int GetGroupBy(){ return m_groupBy; }

// Serialization
    public void GetContents(XMLElement intoElement){
        // Writes the stored options as attributes of intoElement, using the names
        // SetContents(XMLElement) reads back. The dates, times and name list are not written.
        // SetAttribute receives int, boolean and String values, so XMLElement decides how each is
        // formatted.
        intoElement.SetAttribute("pubFormat", m_viewFormat);
        intoElement.SetAttribute("pubSize", m_viewSize);
        intoElement.SetAttribute("puborientation", m_bPortrait);
        intoElement.SetAttribute("pubIncrement", m_viewIncrement);
        intoElement.SetAttribute("pubNumdays", m_viewNumDays);

        intoElement.SetAttribute("pubshowattendees", m_bShowAttendees);
        intoElement.SetAttribute("pubshowstarttime", m_bShowStartTime);
        intoElement.SetAttribute("pubshowendtime", m_bShowEndTime);
        intoElement.SetAttribute("pubshowlabel", m_bShowLabel);
        intoElement.SetAttribute("pubshowkeyword", m_bShowKeyword);

        intoElement.SetAttribute("pubshowcontacts", m_bShowContacts);
        intoElement.SetAttribute("pubshowcontactsaddr", m_bShowContactsAddr);
        intoElement.SetAttribute("pubshowcontactsph", m_bShowContactsPh);
        intoElement.SetAttribute("pubshowcustomfields", m_bShowCustomFields);

        intoElement.SetAttribute("pubshowtotalcontacts", m_bShowTotalContacts);
        intoElement.SetAttribute("pubshowtotalattendees", m_bShowTotalAttendees);
        intoElement.SetAttribute("pubshowtotalpersononly", m_bShowTotalPersonOnly);

        intoElement.SetAttribute("pubshowduration", m_bShowDuration);
        intoElement.SetAttribute("pubshowscheduledby", m_bShowScheduledBy);
        intoElement.SetAttribute("pubshowagenda", m_bShowAgenda);
        intoElement.SetAttribute("pubshowlink", m_bShowLink);
        intoElement.SetAttribute("pubshowprivate", m_bShowPrivate);

        intoElement.SetAttribute("pubincludeheaders", m_bIncludeHeaders);
        intoElement.SetAttribute("pubincludefooters", m_bIncludeFooters);
        intoElement.SetAttribute("pubusetextwrap", m_bUseTextWrap);
        intoElement.SetAttribute("pubusebackgroundshading", m_bUseBackgroundShading);
        intoElement.SetAttribute("pubusereducedspacing", m_bUseReducedSpacing);
        intoElement.SetAttribute("pubshowweekends", m_bShowWeekends);
		intoElement.SetAttribute("pubcolortext", m_bColorText);
		intoElement.SetAttribute("pubcolorbullet", m_bColorBullet);

        intoElement.SetAttribute("pubmainheader", m_mainHeader);
        intoElement.SetAttribute("publeftsubheader", m_leftSubHeader);
        intoElement.SetAttribute("pubrightsubheader", m_rightSubHeader);
        intoElement.SetAttribute("publeftmargin", m_leftMargin);
        intoElement.SetAttribute("pubrightmargin", m_rightMargin);
        intoElement.SetAttribute("pubtopmargin", m_topMargin);
        intoElement.SetAttribute("pubbottommargin", m_bottomMargin);
        intoElement.SetAttribute("pubnamesperpage",m_namesPerPage);
        intoElement.SetAttribute("pubgroupby",m_groupBy);
    };

    public void SetContents(XMLElement fromElement){
        // Reads back the attributes GetContents writes. Every option except the dates, times and
        // names is assigned whatever the getter returns, so this replaces the existing values
        // rather than merging with them.
        m_viewFormat = fromElement.GetAttributeAsInteger("pubFormat");
        m_viewSize = fromElement.GetAttributeAsInteger("pubSize");
        m_viewIncrement = fromElement.GetAttributeAsInteger("pubIncrement");
        m_viewNumDays = fromElement.GetAttribute("pubNumdays");
        m_bPortrait = fromElement.GetAttributeAsBoolean("puborientation");

        m_bShowAttendees = fromElement.GetAttributeAsBoolean("pubshowattendees");
        m_bShowStartTime = fromElement.GetAttributeAsBoolean("pubshowstarttime");
        m_bShowEndTime = fromElement.GetAttributeAsBoolean("pubshowendtime");
        m_bShowLabel = fromElement.GetAttributeAsBoolean("pubshowlabel");
        m_bShowKeyword = fromElement.GetAttributeAsBoolean("pubshowkeyword");

        m_bShowContacts = fromElement.GetAttributeAsBoolean("pubshowcontacts");
        m_bShowContactsAddr = fromElement.GetAttributeAsBoolean("pubshowcontactsaddr");
        m_bShowContactsPh = fromElement.GetAttributeAsBoolean("pubshowcontactsph");
        m_bShowCustomFields = fromElement.GetAttributeAsBoolean("pubshowcustomfields");

        m_bShowTotalContacts = fromElement.GetAttributeAsBoolean("pubshowtotalcontacts");
        m_bShowTotalAttendees = fromElement.GetAttributeAsBoolean("pubshowtotalattendees");
        m_bShowTotalPersonOnly = fromElement.GetAttributeAsBoolean("pubshowtotalpersononly");

        m_bShowDuration = fromElement.GetAttributeAsBoolean("pubshowduration");
        m_bShowScheduledBy = fromElement.GetAttributeAsBoolean("pubshowscheduledby");
        m_bShowAgenda = fromElement.GetAttributeAsBoolean("pubshowagenda");
        m_bShowLink = fromElement.GetAttributeAsBoolean("pubshowlink");
        m_bShowPrivate = fromElement.GetAttributeAsBoolean("pubshowprivate");

        m_bIncludeHeaders = fromElement.GetAttributeAsBoolean("pubincludeheaders");
        m_bIncludeFooters = fromElement.GetAttributeAsBoolean("pubincludefooters");
        m_bUseTextWrap = fromElement.GetAttributeAsBoolean("pubusetextwrap");
        m_bUseBackgroundShading = fromElement.GetAttributeAsBoolean("pubusebackgroundshading");
        m_bUseReducedSpacing = fromElement.GetAttributeAsBoolean("pubusereducedspacing");
        m_bShowWeekends = fromElement.GetAttributeAsBoolean("pubshowweekends");
		m_bColorText = fromElement.GetAttributeAsBoolean("pubcolortext");
		m_bColorBullet = fromElement.GetAttributeAsBoolean("pubcolorbullet");

        m_mainHeader = fromElement.GetAttribute("pubmainheader");
        m_leftSubHeader = fromElement.GetAttribute("publeftsubheader");
        m_rightSubHeader = fromElement.GetAttribute("pubrightsubheader");
        m_leftMargin = fromElement.GetAttribute("publeftmargin");
        m_rightMargin = fromElement.GetAttribute("pubrightmargin");
        m_topMargin = fromElement.GetAttribute("pubtopmargin");
        m_bottomMargin = fromElement.GetAttribute("pubbottommargin");
        m_namesPerPage = fromElement.GetAttributeAsInteger("pubnamesperpage");
        m_groupBy = fromElement.GetAttributeAsInteger("pubgroupby");
    }

    /**
     * Loads options from the row whose id equals primaryKey. The key is concatenated into the SQL
     * text as is, so it has to be something the database accepts as the id literal, such as a bare
     * number. If no row matches, every field keeps its current value.
     */
    public void SetContents(String primaryKey) throws SQLException {
        String sqlCmd;
        Statement    stmt;
        ResultSet   rs2;

        // Uses the connection held by OTPLocalDB and closes the statement at the end, whether or
        // not a row was found.
        stmt = OTPLocalDB.m_dbConnection.createStatement();
        sqlCmd = "select * from userpuboptsettings where id = " + primaryKey;

        // execute returns true when the command produced a result set, which a select does, so the
        // inner block runs for any successful query.
        if (stmt.execute(sqlCmd)){

            rs2 = stmt.getResultSet();

            if (rs2.next()){

                // Columns are read by position. Column 1 is the id and isn't read; from column 2
                // on, the order has to match the table layout and the value order of the insert in
                // CommitToDB.
                m_viewFormat = rs2.getInt(2);
                m_viewSize = rs2.getInt(3);
                m_viewIncrement = rs2.getInt(4);
                m_bPortrait = rs2.getBoolean(5);
                m_bShowAttendees = rs2.getBoolean(6);
                m_bShowStartTime = rs2.getBoolean(7);
                m_bShowEndTime = rs2.getBoolean(8);
                m_bShowLabel = rs2.getBoolean(9);
                m_bShowKeyword = rs2.getBoolean(10);
                m_bShowContacts = rs2.getBoolean(11);
                // Custom fields come before contact address and phone here, unlike the order in
                // which the fields are declared. The update and insert in CommitToDB use this same
                // column order.
                m_bShowCustomFields = rs2.getBoolean(12);
                m_bShowContactsAddr = rs2.getBoolean(13);
                m_bShowContactsPh = rs2.getBoolean(14);
                m_bShowTotalContacts = rs2.getBoolean(15);
                m_bShowTotalAttendees = rs2.getBoolean(16);
                m_bShowDuration = rs2.getBoolean(17);
                m_bShowScheduledBy = rs2.getBoolean(18);
                m_bShowAgenda = rs2.getBoolean(19);
                m_bShowLink = rs2.getBoolean(20);
                m_bShowPrivate = rs2.getBoolean(21);
                m_bIncludeHeaders = rs2.getBoolean(22);
                m_bIncludeFooters = rs2.getBoolean(23);
                m_bUseTextWrap = rs2.getBoolean(24);
                m_bUseBackgroundShading = rs2.getBoolean(25);
                // Weekends is column 26 and reduced spacing 27, the reverse of the order
                // SetViewPrefs and the XML attributes use.
                m_bShowWeekends = rs2.getBoolean(26);
                m_bUseReducedSpacing = rs2.getBoolean(27);
                // The text columns 28 to 34 and the day count go through OTPSQLMgr.getString
                // instead of rs2.getString.
                m_mainHeader = OTPSQLMgr.getString(rs2, 28);
                m_leftSubHeader = OTPSQLMgr.getString(rs2, 29);
                m_rightSubHeader = OTPSQLMgr.getString(rs2, 30);
                m_leftMargin = OTPSQLMgr.getString(rs2, 31);
                m_rightMargin = OTPSQLMgr.getString(rs2,32);
                m_topMargin = OTPSQLMgr.getString(rs2,33);
                m_bottomMargin = OTPSQLMgr.getString(rs2,34);
                m_namesPerPage = rs2.getInt(35);
                m_groupBy = rs2.getInt(36);
                // The day count is column 37, after the integers for names per page and group-by.
                m_viewNumDays = OTPSQLMgr.getString(rs2,37);
				// newer database versions carry three extra columns
				if(OTPServer.GetServer().GetDBAccess().GetVersion() > 11)
				{
					// At version 11 or below only 37 columns are read, so these three fields keep
					// their current values.
					m_bShowTotalPersonOnly = rs2.getBoolean(38);
					m_bColorText		   = rs2.getBoolean(39);
					m_bColorBullet		   = rs2.getBoolean(40);
				}
            }
            // The result set is closed only when one was produced; the statement is closed
            // afterward in either case.
            rs2.close();
            rs2 = null;
        }
        stmt.close();
        stmt = null;
    }

    /**
     * Writes the options under PrimaryKey: an update when bInDB is true, an insert otherwise. No
     * existence check is made here, so the caller has to pass the right flag. The dates, times and
     * names are not stored.
     */
    public void CommitToDB(String PrimaryKey, boolean bInDB) throws Exception {
        String sqlCmd;

// Convert the flags
        String pubOrientationString=(this.Portrait()) ? "1" : "0";
        // Each flag becomes the literal 1 or 0 and is concatenated straight into the SQL. The text
        // fields later go through placeholders instead.
        String pubshowAttendeesString=(this.ShowAttendees()) ? "1" : "0";
        String pubshowStartTimeString=(this.ShowStartTime()) ? "1" : "0";
        String pubshowEndTimeString=(this.ShowEndTime()) ? "1" : "0";
        String pubshowLabelString=(this.ShowLabel()) ? "1" : "0";
        String pubshowKeywordString=(this.ShowKeyword()) ? "1" : "0";
        String pubshowContactsString=(this.ShowContacts()) ? "1" : "0";
        String pubshowContactsAddrString=(this.ShowContactsAddr()) ? "1" : "0";
        String pubshowContactsPhString=(this.ShowContactsPh()) ? "1" : "0";
        String pubshowCustomFieldsString=(this.ShowCustomFields()) ? "1" : "0";
        String pubshowTotalContactsString=(this.ShowTotalContacts()) ? "1" : "0";
        String pubshowTotalAttendeesString=(this.ShowTotalAttendees()) ? "1" : "0";
        String pubshowTotalPersonOnlyString=(this.ShowTotalPersonOnly()) ? "1" : "0";
        String pubshowDurationString=(this.ShowDuration()) ? "1" : "0";
        String pubshowScheduledByString=(this.ShowScheduledBy()) ? "1" : "0";
        String pubshowAgendaString=(this.ShowAgenda()) ? "1" : "0";
        String pubshowLinkString=(this.ShowLink()) ? "1" : "0";
        String pubshowPrivateString=(this.ShowPrivate()) ? "1" : "0";
        String pubHeadersString=(this.Headers()) ? "1" : "0";
        String pubFootersString=(this.Footers()) ? "1" : "0";
        String useTextWrapString=(this.UseTextWrap()) ? "1" : "0";
        String useBackgroundShadingString=(this.UseBackgroundShading()) ? "1" : "0";
        String useReducedSpacingString=(this.UseReducedSpacing()) ? "1" : "0";
        String pubshowWeekendsString=(this.ShowWeekends()) ? "1" : "0";
		String pubcolorTextString=(this.ColorText()) ? "1" : "0";
		String pubcolorBulletString=(this.ColorBullet()) ? "1" : "0";

        PreparedStatement stmt;
        // The version is checked once so that both statements use the same column set as the check
        // in SetContents(String).
        boolean bNewerDB = OTPServer.GetServer().GetDBAccess().GetVersion() > 11;

// If the entry already exists in the database, we need to update it.
// Otherwise, we'll need to insert it.
        if (bInDB){

            // The integers and flags are built into the text. The eight placeholders appear in
            // this order: main header, left subheader, right subheader, left, right, top and
            // bottom margins, then day count, which is the order the setString calls below fill
            // them. The three newer columns are added only above version 11, just before the where
            // clause.
            sqlCmd = "update userpuboptsettings set viewFormat = " + Integer.toString(GetViewFormat()) +
                    ", viewSize = " + Integer.toString(GetViewSize()) +
                    ", viewIncrement = " + Integer.toString(GetViewIncrement()) +
                    ", orientPortrait = " + pubOrientationString +
                    ", showAttendees = " + pubshowAttendeesString +
                    ", showStartTime = " + pubshowStartTimeString +
                    ", showEndTime = " + pubshowEndTimeString +
                    ", showLabel = " + pubshowLabelString +
                    ", showKeyword = " +  pubshowKeywordString +
                    ", showContacts = " + pubshowContactsString +
                    ", showCustomFields = " + pubshowCustomFieldsString +
                    ", showContactsAddr = " + pubshowContactsAddrString +
                    ", showContactsPh = " + pubshowContactsPhString +
                    ", showTotalContacts = " + pubshowTotalContactsString +
                    ", showTotalAttendees = " + pubshowTotalAttendeesString +
                    ", showDuration = " +  pubshowDurationString +
                    ", showScheduledBy = " + pubshowScheduledByString +
                    ", showAgenda = " + pubshowAgendaString +
                    ", showLink = " + pubshowLinkString +
                    ", showPrivateEvents = " + pubshowPrivateString +
                    ", includeHeaders = " + pubHeadersString +
                    ", includeFooter = " + pubFootersString +
                    ", useTextWrap = " + useTextWrapString +
                    ", useBackgroundShading = " + useBackgroundShadingString +
                    ", showWeekends = " + pubshowWeekendsString +
                    ", useReducedSpacing = " + useReducedSpacingString +
                    ", mainheader = ?" +
                    ", leftsubheader = ?" +
                    ", rightsubheader = ?" +
                    ", leftmargin = ?" +
                    ", rightmargin = ?" +
                    ", topmargin = ?" +
                    ", bottommargin = ?" +
                    ", namesperpage = " + Integer.toString(m_namesPerPage) +
                    ", groupby = " + Integer.toString(m_groupBy) +
                    ", viewNumDays = ?" +
                    ((bNewerDB) ? ", showTotalPersonOnly = " + pubshowTotalPersonOnlyString +
					", showColorText = " + pubcolorTextString +
					", showColorBullet = " + pubcolorBulletString : "") +
                    " where id = " + PrimaryKey;

        } else { //Insert into the database

            // This insert lists its values by position, not by column name. The order must match
            // the table layout that SetContents reads: id first, then format, size and increment,
            // the flags, the seven text placeholders, names per page, group by, num days, and
            // finally, on versions above 11, the three newer flags.
            sqlCmd = "insert into userpuboptsettings values (" + PrimaryKey + ", " +
                Integer.toString(GetViewFormat()) +", " +
                Integer.toString(GetViewSize()) + ", " +
                Integer.toString(GetViewIncrement()) + ", " +
                pubOrientationString + ", " +
                pubshowAttendeesString + ", " +
                pubshowStartTimeString + ", " +
                pubshowEndTimeString + ", " +
                pubshowLabelString + ", " +
                pubshowKeywordString + ", " +
                pubshowContactsString + ", " +
                pubshowCustomFieldsString + ", " +
                pubshowContactsAddrString + ", " +
                pubshowContactsPhString + ", " +
                pubshowTotalContactsString + ", " +
                pubshowTotalAttendeesString + ", " +
                pubshowDurationString + ", " +
                pubshowScheduledByString + ", " +
                pubshowAgendaString + ", " +
                pubshowLinkString + ", " +
                pubshowPrivateString + ", " +
                pubHeadersString + ", " +
                pubFootersString + ", " +
                useTextWrapString + ", " +
                useBackgroundShadingString + ", " +
                pubshowWeekendsString + ", " +
                useReducedSpacingString +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", " + Integer.toString(m_namesPerPage) +
                ", " + Integer.toString(m_groupBy) +
                ", ?" +
                ((bNewerDB) ? ", " + pubshowTotalPersonOnlyString +
				", " + pubcolorTextString +
				", " + pubcolorBulletString : "") +
				")";
        }

        // user-entered text is bound as parameters, in the same order for both statements
        stmt = OTPLocalDB.m_dbConnection.prepareStatement(sqlCmd);
        stmt.setString(1, m_mainHeader);
        stmt.setString(2, m_leftSubHeader);
        stmt.setString(3, m_rightSubHeader);
        stmt.setString(4, m_leftMargin);
        stmt.setString(5, m_rightMargin);
        stmt.setString(6, m_topMargin);
        stmt.setString(7, m_bottomMargin);
        // The day count is placeholder 8 in both statements. The namesperpage and groupby values
        // before it are concatenated, not bound, so they take no parameter index.
        stmt.setString(8, GetViewNumDays());
        // The update and insert run through different execute calls, but both close the statement
        // the same way afterward.
        if (bInDB){
            stmt.executeUpdate();
        } else {
            stmt.execute();
        }
        stmt.close();
        stmt = null;
    }
}
