/*
 * Holds one user's web-client display preferences: day, week, month and planner view settings,
 * notification and alarm options, default event duration, label colour, recurrence defaults, and
 * two ordered lists of viewed user names. The constructor fills in defaults and seeds both name
 * lists with the user's own name. Setters and getters then change and read the values, and derived
 * getters split stored minute or hour counts into hour, minute and AM/PM parts. State moves in and
 * out along three paths. The first is XML attributes, which GetUserContents writes and the
 * version-gated SetContents(XMLElement, int) reads. The second is the userwebclientsettings,
 * usersinview and usersincontactview tables, which SetContents(String) and SetOldFormatContents
 * read and CommitToDB writes back (the settings row only). The third is CopyUserPrefs between two
 * instances. The column positions read in SetContents(String) must line up with the value order of
 * the insert in CommitToDB.
 */
package com.dalbetec.otserver.db.support;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plain mutable state with no locking of its own beyond what Vector provides. GetNamesInView and
 * GetNamesInContactView hand out the live vectors, so a caller that edits them edits this object.
 * Every boolean and int field is set in the constructor, so no getter ever sees an unset value.
 */
public class WebClientPrefs
{

	/**
	 * Day-view start and end are minutes after midnight, not hours. The hour getters divide by 60
	 * and the minute getters take the remainder, so the default 480 reads as 8:00 and 1200 as
	 * 20:00.
	 */
	private int					m_viewStartTime;
	private int					m_viewEndTime;
	/**
	 * Step between day-view time slots in minutes, with a default of 30. It is stored, serialized
	 * and copied exactly as given; nothing here checks that it is positive or divides the visible
	 * span.
	 */
	private int					m_viewIncrement;
	private boolean				m_bShowAttendees;
	private boolean				m_bShowStartTime;
	private boolean				m_bShowEndTime;
	private boolean				m_bShowLabel;
	private boolean				m_bShowKeyword;
	private boolean				m_bShowAMPM;
	private boolean				m_bShowContacts;
	private boolean				m_bShowContactsAddr;
	private boolean				m_bShowContactsPh;
	private boolean				m_bShowCustomFields;
	private boolean				m_bShowSmallIcons;
	private boolean				m_bShowTotalContacts;
	private boolean				m_bShowTotalAttendees;
	private boolean				m_bShowTotalPersonOnly;

	/**
	 * Week-view counterparts of the day-view times, using the same minute-of-day encoding and the
	 * same hour, minute and AM/PM derivation.
	 */
	private int					m_weekViewStartTime;
	private int					m_weekViewEndTime;
	private int					m_weekViewIncrement;
	/**
	 * Set only through SetWeekViewPrefs, yet both the XML loader and the old-format loader read it
	 * outside any version gate. It is therefore restored even from the oldest data.
	 */
	private boolean				m_bShowWeekends;
	private boolean				m_bWeekShowAttendees;
	private boolean				m_bWeekShowStartTime;
	private boolean				m_bWeekShowEndTime;
	private boolean				m_bWeekShowLabel;
	private boolean				m_bWeekShowKeyword;
	private boolean				m_bWeekShowAMPM;
	private boolean				m_bWeekShowContacts;
	private boolean				m_bWeekShowContactsAddr;
	private boolean				m_bWeekShowContactsPh;
	private boolean				m_bWeekShowCustomFields;
	private boolean				m_bWeekShowSmallIcons;
	private boolean				m_bWeekShowTotalContacts;
	private boolean				m_bWeekShowTotalAttendees;
	private boolean				m_bWeekShowTotalPersonOnly;

	/**
	 * The month view has no start, end or increment. Apart from the display toggles it has only
	 * two colour flags, text colouring and bullet colouring.
	 */
	private boolean				m_bMonthShowAttendees;
	private boolean				m_bMonthShowStartTime;
	private boolean				m_bMonthShowEndTime;
	private boolean				m_bMonthShowLabel;
	private boolean				m_bMonthShowKeyword;
	private boolean				m_bMonthShowAMPM;
	private boolean				m_bMonthShowContacts;
	private boolean				m_bMonthShowContactsAddr;
	private boolean				m_bMonthShowContactsPh;
	private boolean				m_bMonthShowCustomFields;
	private boolean				m_bMonthColorText;
	private boolean				m_bMonthColorBullet;

	/**
	 * Planner start and end are whole hours, unlike the minute-based day and week times.
	 * GetPlannerStartHour uses the value unchanged, so the defaults 8 and 17 mean 8 AM and 5 PM.
	 */
	private int					m_plannerStartTime;
	private int					m_plannerEndTime;
	/**
	 * Kept as a string rather than an int. CommitToDB writes it quoted and escaped, and the
	 * loaders read it back as text.
	 */
	private String				m_plannerDays;
	private boolean				m_bPlannerShowAttendees;
	private boolean				m_bPlannerShowStartTime;
	private boolean				m_bPlannerShowEndTime;
	private boolean				m_bPlannerShowLabel;
	private boolean				m_bPlannerShowKeyword;
	private boolean				m_bPlannerShowAMPM;
	private boolean				m_bPlannerShowContacts;
	private boolean				m_bPlannerShowContactsAddr;
	private boolean				m_bPlannerShowContactsPh;
	private boolean				m_bPlannerShowCustomFields;
	private boolean				m_bPlannerShowSmallIcons;
	private boolean				m_bPlannerShowTotalContacts;
	private boolean				m_bPlannerShowTotalAttendees;
	private boolean				m_bPlannerShowTotalPersonOnly;

	/**
	 * Ordered lists of user names for the calendar and contact views. GetUserContents writes them
	 * as numbered children, which SetContents(XMLElement, int) reads back in order;
	 * SetContents(String) reads the calendar list in nameIndex order.
	 */
	private Vector<String>		m_namesInView;
	private Vector<String>		m_namesInContactView;
	private boolean				m_bNotifications;
	private boolean				m_bNotifyViaEmail;
	/**
	 * Free text with a default of "Daily". It is quoted and escaped in SQL and written as the
	 * defaultView attribute in XML.
	 */
	private String				m_defaultView;
	private boolean				m_bAutoAlarm;
	/**
	 * Alarm lead time in minutes. GetAlarmAdvDays, GetAlarmAdvHours and GetAlarmAdvMinutes split
	 * it into parts, and the XML loader replaces a stored 0 with the default 30.
	 */
	private int					m_alarmAdvTime;

	/**
	 * Default event length in minutes, split into hours and remainder by GetEventDurationHours and
	 * GetEventDurationMinutes.
	 */
	private int					m_eventDuration;
	/**
	 * Label colour components, expected in 0..255. SetLabelColor parses them from hex pairs,
	 * GetColorString prints them back, and they are stored as three separate integer columns and
	 * attributes.
	 */
	private int					m_labelRed;
	private int					m_labelGreen;
	private int					m_labelBlue;
	
	/**
	 * Recurrence defaults kept as plain counts. The day, week, month and year groups each carry
	 * their own year, month or week values, and no consistency between them is checked.
	 */
	private int					m_recurDayYears;
	private int					m_recurDayMonths;
	private int					m_recurDayWeeks;
	private int					m_recurWeekYears;
	private int					m_recurWeekMonths;
	private int					m_recurWeekWeeks;
	private int					m_recurMonthYears;
	private int					m_recurMonthMonths;
	private int					m_recurYearYears;

	/**
	 * The user must be non-null with a non-null name, because GetUserName().length() is called on
	 * it twice. An empty name leaves both lists empty instead of holding a blank entry.
	 */
	public WebClientPrefs(OTPUser user)
	{
		m_viewStartTime = 480;
		m_viewEndTime = 1200;
		m_viewIncrement = 30;
		m_bShowAttendees = true;
		m_bShowStartTime = true;
		m_bShowEndTime = true;
		m_bShowLabel = false;
		m_bShowKeyword = false;
		m_bShowAMPM = true;
		m_bShowContacts = true;
		m_bShowContactsAddr = true;
		m_bShowContactsPh = true;
		m_bShowCustomFields = false;
		m_bShowSmallIcons = true;
		m_bShowTotalContacts = false;
		m_bShowTotalAttendees = false;
		m_bShowTotalPersonOnly = false;

		m_weekViewStartTime = 480;
		m_weekViewEndTime = 1200;
		m_weekViewIncrement = 30;
		m_bShowWeekends = false;
		m_bWeekShowAttendees = true;
		m_bWeekShowStartTime = true;
		m_bWeekShowEndTime = true;
		m_bWeekShowLabel = false;
		m_bWeekShowKeyword = false;
		m_bWeekShowAMPM = true;
		m_bWeekShowContacts = true;
		m_bWeekShowContactsAddr = true;
		m_bWeekShowContactsPh = true;
		m_bWeekShowCustomFields = false;
		m_bWeekShowSmallIcons = true;
		m_bWeekShowTotalContacts = false;
		m_bWeekShowTotalAttendees = false;
		m_bWeekShowTotalPersonOnly = false;

		m_bMonthShowAttendees = false;
		m_bMonthShowStartTime = true;
		m_bMonthShowEndTime = true;
		m_bMonthShowLabel = false;
		m_bMonthShowKeyword = false;
		m_bMonthShowAMPM = false;
		m_bMonthShowContacts = false;
		m_bMonthShowContactsAddr = false;
		m_bMonthShowContactsPh = false;
		m_bMonthShowCustomFields = false;
		m_bMonthColorText = true;
		m_bMonthColorBullet = false;

		m_plannerStartTime = 8;
		m_plannerEndTime = 17;
		m_plannerDays = "5";
		m_bPlannerShowAttendees = false;
		m_bPlannerShowStartTime = false;
		m_bPlannerShowEndTime = false;
		m_bPlannerShowLabel = false;
		m_bPlannerShowKeyword = false;
		m_bPlannerShowAMPM = false;
		m_bPlannerShowContacts = false;
		m_bPlannerShowContactsAddr = false;
		m_bPlannerShowContactsPh = false;
		m_bPlannerShowCustomFields = false;
		m_bPlannerShowSmallIcons = false;
		m_bPlannerShowTotalContacts = false;
		m_bPlannerShowTotalAttendees = false;
		m_bPlannerShowTotalPersonOnly = false;

		// Seeding both lists with the user's own name gives a fresh instance the user's own
		// calendar and contacts. Each loader later replaces these vectors with newly built ones,
		// except SetOldFormatContents when the web client or contacts are inactive.
		m_namesInView = new Vector<String>();
		if (user.GetUserName().length() > 0)
			m_namesInView.add(user.GetUserName());
		m_namesInContactView = new Vector<String>();
		if (user.GetUserName().length() > 0)
			m_namesInContactView.add(user.GetUserName());

		m_bNotifications = false;
		m_bNotifyViaEmail = false;
		m_defaultView = "Daily";
		m_bAutoAlarm = false;
		m_alarmAdvTime = 30;
		m_eventDuration = 30;
		// Default label colour components. GetColorString renders these three as "91b4e8".
		m_labelRed = 0x91;
		m_labelGreen = 0xB4;
		m_labelBlue = 0xE8;

		m_recurDayYears = 1;
		m_recurDayMonths = 0;
		m_recurDayWeeks = 0;
		m_recurWeekYears = 1;
		m_recurWeekMonths = 0;
		m_recurWeekWeeks = 0;
		m_recurMonthYears = 1;
		m_recurMonthMonths = 0;
		m_recurYearYears = 5;
	}

	/**
	 * The parameter order differs from the field order. Custom fields comes before address and
	 * phone, and total contacts and total attendees come before small icons, so callers must match
	 * this positional order exactly. All seventeen values are replaced in one call, and no range
	 * check is applied to start, end or increment.
	 */
	public void SetViewPrefs(int start, int end, int increment, boolean bShowStartTime, boolean bShowEndTime, boolean bShowAttendees, boolean bShowLabel, boolean bShowKeyword, boolean bShowAMPM, boolean bShowContacts, boolean bShowCustomFields, boolean bShowContactsAddr, boolean bShowContactsPh, boolean bShowTotalContacts, boolean bShowTotalAttendees, boolean bShowSmallIcons, boolean bShowTotalPersonOnly)
	{
		m_viewStartTime = start;
		m_viewEndTime = end;
		m_viewIncrement = increment;
		m_bShowStartTime = bShowStartTime;
		m_bShowEndTime = bShowEndTime;
		m_bShowAttendees = bShowAttendees;
		m_bShowLabel = bShowLabel;
		m_bShowKeyword = bShowKeyword;
		m_bShowAMPM = bShowAMPM;
		m_bShowContacts = bShowContacts;
		m_bShowContactsAddr = bShowContactsAddr;
		m_bShowContactsPh = bShowContactsPh;
		m_bShowCustomFields = bShowCustomFields;
		m_bShowTotalContacts = bShowTotalContacts;
		m_bShowTotalAttendees = bShowTotalAttendees;
		m_bShowSmallIcons = bShowSmallIcons;
		m_bShowTotalPersonOnly = bShowTotalPersonOnly;
	}

	public int GetViewStart()
	{
		return m_viewStartTime;
	}

	/**
	 * Divides the minute count by 60 and, for 12-hour display, folds 13..23 down by 12 and maps 0
	 * to 12. For example, 1200 gives 20 and then 8, and 30 gives 0 and then 12; hour 12 stays 12.
	 */
	public int GetViewStartHour(boolean b12Hour)
	{
		int hour = m_viewStartTime / 60;

		if (b12Hour)
		{
			if (hour > 12)
				hour -= 12;
			else if (hour == 0)
				hour = 12;
		}

		return hour;
	}

	/**
	 * The minute part is the remainder after whole hours, so 510 gives 30 (8:30).
	 */
	public int GetViewStartMinute()
	{
		int minute = m_viewStartTime % 60;

		return minute;
	}

	/**
	 * Any hour above 11 counts as PM, so 720 (12:00) gives PM and 30 (0:30) gives AM. This pairs
	 * with GetViewStartHour(true) to form a full 12-hour reading.
	 */
	public String GetViewStartTOD()
	{
		int hour = m_viewStartTime / 60;

		String tod;
		if (hour > 11)
			tod = "PM";
		else
			tod = "AM";

		return tod;
	}

	public int GetViewEnd()
	{
		return m_viewEndTime;
	}

	/**
	 * Same 12-hour folding as GetViewStartHour, applied to the end time. The default 1200 gives
	 * 20, or 8 in 12-hour mode, with GetViewEndTOD reporting PM.
	 */
	public int GetViewEndHour(boolean b12Hour)
	{
		int hour = m_viewEndTime / 60;

		if (b12Hour)
		{
			if (hour > 12)
				hour -= 12;
			else if (hour == 0)
				hour = 12;
		}

		return hour;
	}

	public int GetViewEndMinute()
	{
		int minute = m_viewEndTime % 60;

		return minute;
	}

	/**
	 * PM whenever the end hour is 12 or later, matching the rule used for the start.
	 */
	public String GetViewEndTOD()
	{
		int hour = m_viewEndTime / 60;

		String tod;
		if (hour > 11)
			tod = "PM";
		else
			tod = "AM";

		return tod;
	}

	public int GetViewIncrement()
	{
		return m_viewIncrement;
	}

	public boolean ShowAttendees()
	{
		return m_bShowAttendees;
	}

	public boolean ShowStartTime()
	{
		return m_bShowStartTime;
	}

	public boolean ShowEndTime()
	{
		return m_bShowEndTime;
	}

	public boolean ShowLabel()
	{
		return m_bShowLabel;
	}

	public boolean ShowKeyword()
	{
		return m_bShowKeyword;
	}

	public boolean ShowAMPM()
	{
		return m_bShowAMPM;
	}

	public boolean ShowContacts()
	{
		return m_bShowContacts;
	}

	public boolean ShowContactsAddr()
	{
		return m_bShowContactsAddr;
	}

	public boolean ShowContactsPh()
	{
		return m_bShowContactsPh;
	}

	public boolean ShowCustomFields()
	{
		return m_bShowCustomFields;
	}

	public boolean ShowTotalContacts()
	{
		return m_bShowTotalContacts;
	}

	public boolean ShowTotalAttendees()
	{
		return m_bShowTotalAttendees;
	}

	public boolean ShowSmallIcons()
	{
		return m_bShowSmallIcons;
	}

	public boolean ShowTotalPersonOnly()
	{
		return m_bShowTotalPersonOnly;
	}

	/**
	 * Same layout as SetViewPrefs with the weekends flag inserted right after increment. Callers
	 * must keep the same order, in which custom fields precedes address and phone.
	 */
	public void SetWeekViewPrefs(int start, int end, int increment, boolean bShowWeekends, boolean bShowStartTime, boolean bShowEndTime, boolean bShowAttendees, boolean bShowLabel, boolean bShowKeyword, boolean bShowAMPM, boolean bShowContacts, boolean bShowCustomFields, boolean bShowContactsAddr, boolean bShowContactsPh, boolean bShowTotalContacts, boolean bShowTotalAttendees, boolean bShowSmallIcons, boolean bShowTotalPersonOnly)
	{
		m_weekViewStartTime = start;
		m_weekViewEndTime = end;
		m_weekViewIncrement = increment;
		m_bShowWeekends = bShowWeekends;
		m_bWeekShowStartTime = bShowStartTime;
		m_bWeekShowEndTime = bShowEndTime;
		m_bWeekShowAttendees = bShowAttendees;
		m_bWeekShowLabel = bShowLabel;
		m_bWeekShowKeyword = bShowKeyword;
		m_bWeekShowAMPM = bShowAMPM;
		m_bWeekShowContacts = bShowContacts;
		m_bWeekShowContactsAddr = bShowContactsAddr;
		m_bWeekShowContactsPh = bShowContactsPh;
		m_bWeekShowCustomFields = bShowCustomFields;
		m_bWeekShowTotalContacts = bShowTotalContacts;
		m_bWeekShowTotalAttendees = bShowTotalAttendees;
		m_bWeekShowSmallIcons = bShowSmallIcons;
		m_bWeekShowTotalPersonOnly = bShowTotalPersonOnly;
	}
	
	public int GetWeekViewStart()
	{
		return m_weekViewStartTime;
	}

	/**
	 * Week-view version of the 12-hour folding. The default 480 gives 8 in both modes.
	 */
	public int GetWeekViewStartHour(boolean b12Hour)
	{
		int hour = m_weekViewStartTime / 60;

		if (b12Hour)
		{
			if (hour > 12)
				hour -= 12;
			else if (hour == 0)
				hour = 12;
		}

		return hour;
	}

	public int GetWeekViewStartMinute()
	{
		int minute = m_weekViewStartTime % 60;

		return minute;
	}

	/**
	 * Uses the same hour > 11 rule as the day view to choose PM.
	 */
	public String GetWeekViewStartTOD()
	{
		int hour = m_weekViewStartTime / 60;

		String tod;
		if (hour > 11)
			tod = "PM";
		else
			tod = "AM";

		return tod;
	}

	public int GetWeekViewEnd()
	{
		return m_weekViewEndTime;
	}

	/**
	 * The default week end of 1200 gives 20, or 8 in 12-hour mode.
	 */
	public int GetWeekViewEndHour(boolean b12Hour)
	{
		int hour = m_weekViewEndTime / 60;

		if (b12Hour)
		{
			if (hour > 12)
				hour -= 12;
			else if (hour == 0)
				hour = 12;
		}

		return hour;
	}

	public int GetWeekViewEndMinute()
	{
		int minute = m_weekViewEndTime % 60;

		return minute;
	}

	public String GetWeekViewEndTOD()
	{
		int hour = m_weekViewEndTime / 60;

		String tod;
		if (hour > 11)
			tod = "PM";
		else
			tod = "AM";

		return tod;
	}

	public int GetWeekViewIncrement()
	{
		return m_weekViewIncrement;
	}

	public boolean ShowWeekends()
	{
		return m_bShowWeekends;
	}

	public boolean WeekShowAttendees()
	{
		return m_bWeekShowAttendees;
	}

	public boolean WeekShowStartTime()
	{
		return m_bWeekShowStartTime;
	}

	public boolean WeekShowEndTime()
	{
		return m_bWeekShowEndTime;
	}

	public boolean WeekShowLabel()
	{
		return m_bWeekShowLabel;
	}

	public boolean WeekShowKeyword()
	{
		return m_bWeekShowKeyword;
	}

	public boolean WeekShowAMPM()
	{
		return m_bWeekShowAMPM;
	}

	public boolean WeekShowContacts()
	{
		return m_bWeekShowContacts;
	}

	public boolean WeekShowContactsAddr()
	{
		return m_bWeekShowContactsAddr;
	}

	public boolean WeekShowContactsPh()
	{
		return m_bWeekShowContactsPh;
	}

	public boolean WeekShowCustomFields()
	{
		return m_bWeekShowCustomFields;
	}

	public boolean WeekShowTotalContacts()
	{
		return m_bWeekShowTotalContacts;
	}

	public boolean WeekShowTotalAttendees()
	{
		return m_bWeekShowTotalAttendees;
	}

	public boolean WeekShowSmallIcons()
	{
		return m_bWeekShowSmallIcons;
	}

	public boolean WeekShowTotalPersonOnly()
	{
		return m_bWeekShowTotalPersonOnly;
	}

	/**
	 * The month view has no times. The ten display flags come first, in the same relative order as
	 * the other views, and the two colour flags come last.
	 */
	public void SetMonthViewPrefs(boolean bShowStartTime, boolean bShowEndTime, boolean bShowAttendees, boolean bShowLabel, boolean bShowKeyword, boolean bShowAMPM, boolean bShowContacts, boolean bShowCustomFields, boolean bShowContactsAddr, boolean bShowContactsPh, boolean bColorText, boolean bColorBullet)
	{
		m_bMonthShowStartTime = bShowStartTime;
		m_bMonthShowEndTime = bShowEndTime;
		m_bMonthShowAttendees = bShowAttendees;
		m_bMonthShowLabel = bShowLabel;
		m_bMonthShowKeyword = bShowKeyword;
		m_bMonthShowAMPM = bShowAMPM;
		m_bMonthShowContacts = bShowContacts;
		m_bMonthShowContactsAddr = bShowContactsAddr;
		m_bMonthShowContactsPh = bShowContactsPh;
		m_bMonthShowCustomFields = bShowCustomFields;
		m_bMonthColorText = bColorText;
		m_bMonthColorBullet = bColorBullet;
	}

	public boolean MonthShowAttendees()
	{
		return m_bMonthShowAttendees;
	}

	public boolean MonthShowStartTime()
	{
		return m_bMonthShowStartTime;
	}

	public boolean MonthShowEndTime()
	{
		return m_bMonthShowEndTime;
	}

	public boolean MonthShowLabel()
	{
		return m_bMonthShowLabel;
	}

	public boolean MonthShowKeyword()
	{
		return m_bMonthShowKeyword;
	}

	public boolean MonthShowAMPM()
	{
		return m_bMonthShowAMPM;
	}

	public boolean MonthShowContacts()
	{
		return m_bMonthShowContacts;
	}

	public boolean MonthShowContactsAddr()
	{
		return m_bMonthShowContactsAddr;
	}

	public boolean MonthShowContactsPh()
	{
		return m_bMonthShowContactsPh;
	}

	public boolean MonthShowCustomFields()
	{
		return m_bMonthShowCustomFields;
	}

	public boolean MonthColorText()
	{
		return m_bMonthColorText;
	}

	public boolean MonthColorBullet()
	{
		return m_bMonthColorBullet;
	}

	/**
	 * The planner takes start and end as whole hours and days as a string. Its last four flags run
	 * small icons, total attendees, total contacts, person only, which swaps attendees and
	 * contacts compared with SetViewPrefs and SetWeekViewPrefs. Callers must follow this order.
	 */
	public void SetPlannerPrefs(int start, int end, String days, boolean bShowStartTime, boolean bShowEndTime, boolean bShowAttendees, boolean bShowLabel, boolean bShowKeyword, boolean bShowAMPM, boolean bShowContacts, boolean bShowCustomFields, boolean bShowContactsAddr, boolean bShowContactsPh, boolean bShowSmallIcons, boolean bShowTotalAttendees, boolean bShowTotalContacts, boolean bShowTotalPersonOnly)
	{
		m_plannerStartTime = start;
		m_plannerEndTime = end;
		m_plannerDays = days;
		m_bPlannerShowStartTime = bShowStartTime;
		m_bPlannerShowEndTime = bShowEndTime;
		m_bPlannerShowAttendees = bShowAttendees;
		m_bPlannerShowLabel = bShowLabel;
		m_bPlannerShowKeyword = bShowKeyword;
		m_bPlannerShowAMPM = bShowAMPM;
		m_bPlannerShowContacts = bShowContacts;
		m_bPlannerShowContactsAddr = bShowContactsAddr;
		m_bPlannerShowContactsPh = bShowContactsPh;
		m_bPlannerShowCustomFields = bShowCustomFields;
		m_bPlannerShowSmallIcons = bShowSmallIcons;
		m_bPlannerShowTotalAttendees = bShowTotalAttendees;
		m_bPlannerShowTotalContacts = bShowTotalContacts;
		m_bPlannerShowTotalPersonOnly = bShowTotalPersonOnly;
	}

	public boolean PlannerShowAttendees()
	{
		return m_bPlannerShowAttendees;
	}

	public boolean PlannerShowStartTime()
	{
		return m_bPlannerShowStartTime;
	}

	public boolean PlannerShowEndTime()
	{
		return m_bPlannerShowEndTime;
	}

	public boolean PlannerShowLabel()
	{
		return m_bPlannerShowLabel;
	}

	public boolean PlannerShowKeyword()
	{
		return m_bPlannerShowKeyword;
	}

	public boolean PlannerShowAMPM()
	{
		return m_bPlannerShowAMPM;
	}

	public boolean PlannerShowContacts()
	{
		return m_bPlannerShowContacts;
	}

	public boolean PlannerShowContactsAddr()
	{
		return m_bPlannerShowContactsAddr;
	}

	public boolean PlannerShowContactsPh()
	{
		return m_bPlannerShowContactsPh;
	}

	public boolean PlannerShowCustomFields()
	{
		return m_bPlannerShowCustomFields;
	}

	public boolean PlannerShowSmallIcons()
	{
		return m_bPlannerShowSmallIcons;
	}

	public boolean PlannerShowTotalAttendees()
	{
		return m_bPlannerShowTotalAttendees;
	}

	public boolean PlannerShowTotalContacts()
	{
		return m_bPlannerShowTotalContacts;
	}

	public boolean PlannerShowTotalPersonOnly()
	{
		return m_bPlannerShowTotalPersonOnly;
	}

	public int GetPlannerStart()
	{
		return m_plannerStartTime;
	}

	/**
	 * No division here because planner times are already hours. With b12Hour, 17 gives 5, 0 gives
	 * 12, and 12 stays 12.
	 */
	public int GetPlannerStartHour(boolean b12Hour)
	{
		int hour = m_plannerStartTime;

		if (b12Hour)
		{
			if (hour > 12)
				hour -= 12;
			else if (hour == 0)
				hour = 12;
		}

		return hour;
	}

	/**
	 * Hour 12 or later gives PM, so the default 8 gives AM and 17 gives PM.
	 */
	public String GetPlannerStartTOD()
	{
		int hour = m_plannerStartTime;

		String tod;
		if (hour > 11)
			tod = "PM";
		else
			tod = "AM";

		return tod;
	}

	public int GetPlannerEnd()
	{
		return m_plannerEndTime;
	}

	/**
	 * Applies the same folding to the planner end hour, so the default 17 gives 5 in 12-hour mode.
	 */
	public int GetPlannerEndHour(boolean b12Hour)
	{
		int hour = m_plannerEndTime;

		if (b12Hour)
		{
			if (hour > 12)
				hour -= 12;
			else if (hour == 0)
				hour = 12;
		}

		return hour;
	}

	public String GetPlannerEndTOD()
	{
		int hour = m_plannerEndTime;

		String tod;
		if (hour > 11)
			tod = "PM";
		else
			tod = "AM";

		return tod;
	}

	public String GetPlannerDays()
	{
		return m_plannerDays;
	}

	/**
	 * Replaces only the day string and leaves the planner times and flags unchanged.
	 */
	public void SetPlannerDays(String days)
	{
		m_plannerDays = days;
	}

	public void SetNotifications(boolean bNotify)
	{
		m_bNotifications = bNotify;
	}

	public boolean Notify()
	{
		return m_bNotifications;
	}

	public void SetNotifyViaEmail(boolean bUseEmail)
	{
		m_bNotifyViaEmail = bUseEmail;
	}

	public boolean NotifyViaEmail()
	{
		return m_bNotifyViaEmail;
	}

	public void SetDefaultView(String defaultView)
	{
		m_defaultView = defaultView;
	}

	public String GetDefaultView()
	{
		return m_defaultView;
	}

	public void SetAutoAlarm(boolean bAlarm)
	{
		m_bAutoAlarm = bAlarm;
	}

	public boolean AutoAlarm()
	{
		return m_bAutoAlarm;
	}

	public void SetAlarmAdvTime(int alarmAdv)
	{
		m_alarmAdvTime = alarmAdv;
	}

	public int GetAlarmAdvTime()
	{
		return m_alarmAdvTime;
	}

	/**
	 * Whole days in the alarm lead time, using integer division by 1440 minutes. For example, 1530
	 * gives 1.
	 */
	public int GetAlarmAdvDays()
	{
		int nDays = m_alarmAdvTime / (24 * 60);
		return nDays;
	}

	/**
	 * Hours left after removing whole days. For 1530, subtracting 1440 leaves 90, and 90 / 60
	 * gives 1.
	 */
	public int GetAlarmAdvHours()
	{
		int nDays = m_alarmAdvTime / (24 * 60);
		int nHours = (m_alarmAdvTime - (nDays * 24 * 60)) / (60);

		return nHours;
	}

	/**
	 * Minutes left after removing days and hours. For 1530 this is 1530 - 1440 - 60 = 30, so days,
	 * hours and minutes always add back to the stored total.
	 */
	public int GetAlarmAdvMinutes()
	{
		int nDays = m_alarmAdvTime / (24 * 60);
		int nHours = (m_alarmAdvTime - (nDays * 24 * 60)) / (60);

		int nMinutes = m_alarmAdvTime - (nDays * 24 * 60) - (nHours * 60);
		return nMinutes;
	}

	public void SetEventDuration(int nDuration)
	{
		m_eventDuration = nDuration;
	}

	public int EventDuration()
	{
		return m_eventDuration;
	}

	/**
	 * Whole hours of the default duration, so 90 gives 1.
	 */
	public int GetEventDurationHours()
	{
		int nHours = m_eventDuration / (60);
		return nHours;
	}

	/**
	 * The remainder after whole hours, so 90 gives 30 and the default 30 gives 0 hours and 30
	 * minutes.
	 */
	public int GetEventDurationMinutes()
	{
		int nHours = m_eventDuration / (60);
		int nMinutes = m_eventDuration - (nHours * 60);

		return nMinutes;
	}

	/**
	 * Expects at least six characters of hex digit pairs, with no prefix: "0A80FF" gives 10, 128
	 * and 255. Characters past the sixth are ignored. A shorter string throws
	 * StringIndexOutOfBoundsException and a non-hex pair throws NumberFormatException. Components
	 * are assigned one at a time, so a failure on green or blue leaves red already changed.
	 */
	public void SetLabelColor(String rgbColor)
	{
		String tempColor;

		tempColor = rgbColor.substring(0, 2);
		m_labelRed = Integer.parseInt(tempColor, 16);

		tempColor = rgbColor.substring(2, 4);
		m_labelGreen = Integer.parseInt(tempColor, 16);

		tempColor = rgbColor.substring(4, 6);
		m_labelBlue = Integer.parseInt(tempColor, 16);
	}

	public int LabelRed()
	{
		return m_labelRed;
	}

	public int LabelGreen()
	{
		return m_labelGreen;
	}

	public int LabelBlue()
	{
		return m_labelBlue;
	}

	/**
	 * The reverse of SetLabelColor. Each component becomes lowercase hex, with a leading zero
	 * added below 0x10, so 10, 128 and 255 give "0a80ff", which SetLabelColor parses back to the
	 * same values.
	 */
	public String GetColorString()
	{
		// each component padded to two hex digits
		String rgb = m_labelRed < 0x10 ? "0" : "";
		rgb += Integer.toHexString(m_labelRed);
		rgb += m_labelGreen < 0x10 ? "0" : "";
		rgb += Integer.toHexString(m_labelGreen);
		rgb += m_labelBlue < 0x10 ? "0" : "";
		rgb += Integer.toHexString(m_labelBlue);

		return rgb;
	}

	/**
	 * Replaces all nine recurrence counts at once. The parameter order matches the field order,
	 * grouped as day, week, month, then year.
	 */
	public void SetRecurringPrefs(int nDayYears, int nDayMonths, int nDayWeeks, int nWeekYears, int nWeekMonths, int nWeekWeeks, int nMonthYears, int nMonthMonths, int nYearYears)
	{
		m_recurDayYears = nDayYears;
		m_recurDayMonths = nDayMonths;
		m_recurDayWeeks = nDayWeeks;
		m_recurWeekYears = nWeekYears;
		m_recurWeekMonths = nWeekMonths;
		m_recurWeekWeeks = nWeekWeeks;
		m_recurMonthYears = nMonthYears;
		m_recurMonthMonths = nMonthMonths;
		m_recurYearYears = nYearYears;
	}

	public int RecurDayYears()
	{
		return m_recurDayYears;
	}

	public int RecurDayMonths()
	{
		return m_recurDayMonths;
	}

	public int RecurDayWeeks()
	{
		return m_recurDayWeeks;
	}

	public int RecurWeekYears()
	{
		return m_recurWeekYears;
	}

	public int RecurWeekMonths()
	{
		return m_recurWeekMonths;
	}

	public int RecurWeekWeeks()
	{
		return m_recurWeekWeeks;
	}

	public int RecurMonthYears()
	{
		return m_recurMonthYears;
	}

	public int RecurMonthMonths()
	{
		return m_recurMonthMonths;
	}

	public int RecurYearYears()
	{
		return m_recurYearYears;
	}

	/**
	 * Clears and refills the existing vector instead of replacing it, so references obtained
	 * earlier from GetNamesInView see the new names. namesList must be non-null, and duplicates or
	 * empty names are kept as given.
	 */
	public void SetNamesInView(Vector<String> namesList)
	{
		m_namesInView.removeAllElements();
		m_namesInView.addAll(namesList);
	}

	/**
	 * Returns the live list, not a copy. Loaders replace the vector itself, so a reference taken
	 * before a SetContents call no longer tracks this object afterwards.
	 */
	public Vector<String> GetNamesInView()
	{
		return m_namesInView;
	}

	/**
	 * Removes only the first matching entry. A name that is absent leaves the list unchanged, and
	 * later duplicates stay.
	 */
	public void RemoveNameFromView(String name)
	{
		if (m_namesInView.contains(name))
		{
			int nIndex = m_namesInView.indexOf(name);
			m_namesInView.remove(nIndex);
		}
	}

	/**
	 * Same clear-and-refill as SetNamesInView, applied to the contact-view list.
	 */
	public void SetNamesInContactView(Vector<String> namesList)
	{
		m_namesInContactView.removeAllElements();
		m_namesInContactView.addAll(namesList);
	}

	public Vector<String> GetNamesInContactView()
	{
		return m_namesInContactView;
	}

	/**
	 * Removes only the first match from the contact-view list, and does nothing when the name is
	 * absent.
	 */
	public void RemoveNameFromContactView(String name)
	{
		if (m_namesInContactView.contains(name))
		{
			int nIndex = m_namesInContactView.indexOf(name);
			m_namesInContactView.remove(nIndex);
		}
	}

	/**
	 * Copies every scalar and string setting field by field from otherPrefs, including the label
	 * colour and recurrence counts. The two name lists are left as they are, so the receiver keeps
	 * its own viewed names. otherPrefs must be non-null.
	 */
	public void CopyUserPrefs(WebClientPrefs otherPrefs)
	{
		m_viewStartTime = otherPrefs.m_viewStartTime;
		m_viewEndTime = otherPrefs.m_viewEndTime;
		m_viewIncrement = otherPrefs.m_viewIncrement;
		m_bShowAttendees = otherPrefs.m_bShowAttendees;
		m_bShowStartTime = otherPrefs.m_bShowStartTime;
		m_bShowEndTime = otherPrefs.m_bShowEndTime;
		m_bShowLabel = otherPrefs.m_bShowLabel;
		m_bShowKeyword = otherPrefs.m_bShowKeyword;
		m_bShowAMPM = otherPrefs.m_bShowAMPM;
		m_bShowContacts = otherPrefs.m_bShowContacts;
		m_bShowContactsAddr = otherPrefs.m_bShowContactsAddr;
		m_bShowContactsPh = otherPrefs.m_bShowContactsPh;
		m_bShowCustomFields = otherPrefs.m_bShowCustomFields;
		m_bShowSmallIcons = otherPrefs.m_bShowSmallIcons;
		m_bShowTotalContacts = otherPrefs.m_bShowTotalContacts;
		m_bShowTotalAttendees = otherPrefs.m_bShowTotalAttendees;
		m_bShowTotalPersonOnly = otherPrefs.m_bShowTotalPersonOnly;

		m_weekViewStartTime = otherPrefs.m_weekViewStartTime;
		m_weekViewEndTime = otherPrefs.m_weekViewEndTime;
		m_weekViewIncrement = otherPrefs.m_weekViewIncrement;
		m_bShowWeekends = otherPrefs.m_bShowWeekends;
		m_bWeekShowAttendees = otherPrefs.m_bWeekShowAttendees;
		m_bWeekShowStartTime = otherPrefs.m_bWeekShowStartTime;
		m_bWeekShowEndTime = otherPrefs.m_bWeekShowEndTime;
		m_bWeekShowLabel = otherPrefs.m_bWeekShowLabel;
		m_bWeekShowKeyword = otherPrefs.m_bWeekShowKeyword;
		m_bWeekShowAMPM = otherPrefs.m_bWeekShowAMPM;
		m_bWeekShowContacts = otherPrefs.m_bWeekShowContacts;
		m_bWeekShowContactsAddr = otherPrefs.m_bWeekShowContactsAddr;
		m_bWeekShowContactsPh = otherPrefs.m_bWeekShowContactsPh;
		m_bWeekShowCustomFields = otherPrefs.m_bWeekShowCustomFields;
		m_bWeekShowSmallIcons = otherPrefs.m_bWeekShowSmallIcons;
		m_bWeekShowTotalContacts = otherPrefs.m_bWeekShowTotalContacts;
		m_bWeekShowTotalAttendees = otherPrefs.m_bWeekShowTotalAttendees;
		m_bWeekShowTotalPersonOnly = otherPrefs.m_bWeekShowTotalPersonOnly;

		m_bMonthShowAttendees = otherPrefs.m_bMonthShowAttendees;
		m_bMonthShowStartTime = otherPrefs.m_bMonthShowStartTime;
		m_bMonthShowEndTime = otherPrefs.m_bMonthShowEndTime;
		m_bMonthShowLabel = otherPrefs.m_bMonthShowLabel;
		m_bMonthShowKeyword = otherPrefs.m_bMonthShowKeyword;
		m_bMonthShowAMPM = otherPrefs.m_bMonthShowAMPM;
		m_bMonthShowContacts = otherPrefs.m_bMonthShowContacts;
		m_bMonthShowContactsAddr = otherPrefs.m_bMonthShowContactsAddr;
		m_bMonthShowContactsPh = otherPrefs.m_bMonthShowContactsPh;
		m_bMonthShowCustomFields = otherPrefs.m_bMonthShowCustomFields;
		m_bMonthColorText = otherPrefs.m_bMonthColorText;
		m_bMonthColorBullet = otherPrefs.m_bMonthColorBullet;

		m_plannerStartTime = otherPrefs.m_plannerStartTime;
		m_plannerEndTime = otherPrefs.m_plannerEndTime;
		m_plannerDays = otherPrefs.m_plannerDays;
		m_bPlannerShowAttendees = otherPrefs.m_bPlannerShowAttendees;
		m_bPlannerShowStartTime = otherPrefs.m_bPlannerShowStartTime;
		m_bPlannerShowEndTime = otherPrefs.m_bPlannerShowEndTime;
		m_bPlannerShowLabel = otherPrefs.m_bPlannerShowLabel;
		m_bPlannerShowKeyword = otherPrefs.m_bPlannerShowKeyword;
		m_bPlannerShowAMPM = otherPrefs.m_bPlannerShowAMPM;
		m_bPlannerShowContacts = otherPrefs.m_bPlannerShowContacts;
		m_bPlannerShowContactsAddr = otherPrefs.m_bPlannerShowContactsAddr;
		m_bPlannerShowContactsPh = otherPrefs.m_bPlannerShowContactsPh;
		m_bPlannerShowCustomFields = otherPrefs.m_bPlannerShowCustomFields;
		m_bPlannerShowSmallIcons = otherPrefs.m_bPlannerShowSmallIcons;
		m_bPlannerShowTotalContacts = otherPrefs.m_bPlannerShowTotalContacts;
		m_bPlannerShowTotalAttendees = otherPrefs.m_bPlannerShowTotalAttendees;
		m_bPlannerShowTotalPersonOnly = otherPrefs.m_bPlannerShowTotalPersonOnly;

		m_bNotifications = otherPrefs.m_bNotifications;
		m_bNotifyViaEmail = otherPrefs.m_bNotifyViaEmail;
		m_defaultView = otherPrefs.m_defaultView;
		m_bAutoAlarm = otherPrefs.m_bAutoAlarm;
		m_alarmAdvTime = otherPrefs.m_alarmAdvTime;
		m_eventDuration = otherPrefs.m_eventDuration;

		m_labelRed = otherPrefs.m_labelRed;
		m_labelGreen = otherPrefs.m_labelGreen;
		m_labelBlue = otherPrefs.m_labelBlue;

		m_recurDayYears = otherPrefs.m_recurDayYears;
		m_recurDayMonths = otherPrefs.m_recurDayMonths;
		m_recurDayWeeks = otherPrefs.m_recurDayWeeks;
		m_recurWeekYears = otherPrefs.m_recurWeekYears;
		m_recurWeekMonths = otherPrefs.m_recurWeekMonths;
		m_recurWeekWeeks = otherPrefs.m_recurWeekWeeks;
		m_recurMonthYears = otherPrefs.m_recurMonthYears;
		m_recurMonthMonths = otherPrefs.m_recurMonthMonths;
		m_recurYearYears = otherPrefs.m_recurYearYears;
	}

	/**
	 * Writes every setting as an attribute on intoElement, then appends one child element per
	 * viewed name. The attribute names written here are the ones SetContents(XMLElement, int)
	 * reads back, so renaming one side without the other loses that value on reload.
	 */
	public void GetUserContents(XMLElement intoElement)
	{
		intoElement.SetAttribute("viewStart", m_viewStartTime);
		intoElement.SetAttribute("viewEnd", m_viewEndTime);
		intoElement.SetAttribute("viewIncrement", m_viewIncrement);

		intoElement.SetAttribute("showattendees", m_bShowAttendees);
		intoElement.SetAttribute("showstarttime", m_bShowStartTime);
		intoElement.SetAttribute("showendtime", m_bShowEndTime);
		intoElement.SetAttribute("showlabel", m_bShowLabel);
		intoElement.SetAttribute("showkeyword", m_bShowKeyword);
		intoElement.SetAttribute("showampm", m_bShowAMPM);
		intoElement.SetAttribute("showcontacts", m_bShowContacts);
		intoElement.SetAttribute("showcontactsaddr", m_bShowContactsAddr);
		intoElement.SetAttribute("showcontactsph", m_bShowContactsPh);
		intoElement.SetAttribute("showcustomfields", m_bShowCustomFields);
		intoElement.SetAttribute("showsmallicons", m_bShowSmallIcons);
		intoElement.SetAttribute("showtotalcontacts", m_bShowTotalContacts);
		intoElement.SetAttribute("showtotalattendees", m_bShowTotalAttendees);
		intoElement.SetAttribute("showtotalpersononly", m_bShowTotalPersonOnly);

		intoElement.SetAttribute("weekViewStart", m_weekViewStartTime);
		intoElement.SetAttribute("weekViewEnd", m_weekViewEndTime);
		intoElement.SetAttribute("weekViewIncrement", m_weekViewIncrement);
		intoElement.SetAttribute("showweekends", m_bShowWeekends);
		intoElement.SetAttribute("weekshowattendees", m_bWeekShowAttendees);
		intoElement.SetAttribute("weekshowstarttime", m_bWeekShowStartTime);
		intoElement.SetAttribute("weekshowendtime", m_bWeekShowEndTime);
		intoElement.SetAttribute("weekshowlabel", m_bWeekShowLabel);
		intoElement.SetAttribute("weekshowkeyword", m_bWeekShowKeyword);
		intoElement.SetAttribute("weekshowampm", m_bWeekShowAMPM);
		intoElement.SetAttribute("weekshowcontacts", m_bWeekShowContacts);
		intoElement.SetAttribute("weekshowcontactsaddr", m_bWeekShowContactsAddr);
		intoElement.SetAttribute("weekshowcontactsph", m_bWeekShowContactsPh);
		intoElement.SetAttribute("weekshowcustomfields", m_bWeekShowCustomFields);
		intoElement.SetAttribute("weekshowsmallicons", m_bWeekShowSmallIcons);
		intoElement.SetAttribute("weekshowtotalcontacts", m_bWeekShowTotalContacts);
		intoElement.SetAttribute("weekshowtotalattendees", m_bWeekShowTotalAttendees);
		intoElement.SetAttribute("weekshowtotalpersononly", m_bWeekShowTotalPersonOnly);

		intoElement.SetAttribute("monthshowattendees", m_bMonthShowAttendees);
		intoElement.SetAttribute("monthshowstarttime", m_bMonthShowStartTime);
		intoElement.SetAttribute("monthshowendtime", m_bMonthShowEndTime);
		intoElement.SetAttribute("monthshowlabel", m_bMonthShowLabel);
		intoElement.SetAttribute("monthshowkeyword", m_bMonthShowKeyword);
		intoElement.SetAttribute("monthshowampm", m_bMonthShowAMPM);
		intoElement.SetAttribute("monthshowcontacts", m_bMonthShowContacts);
		intoElement.SetAttribute("monthshowcontactsaddr", m_bMonthShowContactsAddr);
		intoElement.SetAttribute("monthshowcontactsph", m_bMonthShowContactsPh);
		intoElement.SetAttribute("monthshowcustomfields", m_bMonthShowCustomFields);
		intoElement.SetAttribute("monthcolortext", m_bMonthColorText);
		intoElement.SetAttribute("monthcolorbullet", m_bMonthColorBullet);

		intoElement.SetAttribute("plannerStart", m_plannerStartTime);
		intoElement.SetAttribute("plannerEnd", m_plannerEndTime);
		intoElement.SetAttribute("plannerDays", m_plannerDays);

		intoElement.SetAttribute("plannershowattendees", m_bPlannerShowAttendees);
		intoElement.SetAttribute("plannershowstarttime", m_bPlannerShowStartTime);
		intoElement.SetAttribute("plannershowendtime", m_bPlannerShowEndTime);
		intoElement.SetAttribute("plannershowlabel", m_bPlannerShowLabel);
		intoElement.SetAttribute("plannershowkeyword", m_bPlannerShowKeyword);
		intoElement.SetAttribute("plannershowampm", m_bPlannerShowAMPM);
		intoElement.SetAttribute("plannershowcontacts", m_bPlannerShowContacts);
		intoElement.SetAttribute("plannershowcontactsaddr", m_bPlannerShowContactsAddr);
		intoElement.SetAttribute("plannershowcontactsph", m_bPlannerShowContactsPh);
		intoElement.SetAttribute("plannershowcustomfields", m_bPlannerShowCustomFields);
		intoElement.SetAttribute("plannershowsmallicons", m_bPlannerShowSmallIcons);
		intoElement.SetAttribute("plannershowtotalcontacts", m_bPlannerShowTotalContacts);
		intoElement.SetAttribute("plannershowtotalattendees", m_bPlannerShowTotalAttendees);
		intoElement.SetAttribute("plannershowtotalpersononly", m_bPlannerShowTotalPersonOnly);

		intoElement.SetAttribute("defaultView", m_defaultView);

		intoElement.SetAttribute("notifications", m_bNotifications);
		intoElement.SetAttribute("notifyviaemail", m_bNotifyViaEmail);
		intoElement.SetAttribute("autoalarm", m_bAutoAlarm);
		intoElement.SetAttribute("alarmAdvTime", m_alarmAdvTime);
		intoElement.SetAttribute("eventduration", m_eventDuration);
		intoElement.SetAttribute("labelred", m_labelRed);
		intoElement.SetAttribute("labelgreen", m_labelGreen);
		intoElement.SetAttribute("labelblue", m_labelBlue);

		intoElement.SetAttribute("recurDayYears", m_recurDayYears);
		intoElement.SetAttribute("recurDayMonths", m_recurDayMonths);
		intoElement.SetAttribute("recurDayWeeks", m_recurDayWeeks);
		intoElement.SetAttribute("recurWeekYears", m_recurWeekYears);
		intoElement.SetAttribute("recurWeekMonths", m_recurWeekMonths);
		intoElement.SetAttribute("recurWeekWeeks", m_recurWeekWeeks);
		intoElement.SetAttribute("recurMonthYears", m_recurMonthYears);
		intoElement.SetAttribute("recurMonthMonths", m_recurMonthMonths);
		intoElement.SetAttribute("recurYearYears", m_recurYearYears);

		// Names are emitted as viewname0, viewname1, and so on, in list order. The indices must be
		// contiguous from 0, because the reader stops at the first missing index.
		int nameIndex = 0;
		Enumeration ne = m_namesInView.elements();
		while (ne.hasMoreElements())
		{
			String username = (String) ne.nextElement();
			// Each child is created from intoElement's own owner document, so it can be appended
			// to intoElement without importing. Its only content is a name attribute.
			Element owner = intoElement.GetElement().getOwnerDocument().createElement("viewname" + nameIndex);
			XMLElement nameElement = new XMLElement(owner);
			nameElement.SetAttribute("name", username);
			intoElement.GetElement().appendChild(owner);

			nameIndex++;
		}

		// The counter restarts at 0 because the contact list uses its own contactviewname prefix
		// and numbering.
		nameIndex = 0;
		Enumeration ne1 = m_namesInContactView.elements();
		while (ne1.hasMoreElements())
		{
			String username = (String) ne1.nextElement();
			Element owner = intoElement.GetElement().getOwnerDocument().createElement("contactviewname" + nameIndex);
			XMLElement nameElement = new XMLElement(owner);
			nameElement.SetAttribute("name", username);
			intoElement.GetElement().appendChild(owner);

			nameIndex++;
		}

	}

	/**
	 * Restores settings from attributes written by GetUserContents. nVersion decides which groups
	 * are read: 10 or below reads only the base times, planner settings, default view,
	 * notification and alarm values. Fields outside the groups read keep their current values,
	 * typically the constructor defaults, and both name lists are rebuilt from the element's
	 * children.
	 */
	public void SetContents(XMLElement fromElement, int nVersion)
	{
		m_viewStartTime = fromElement.GetAttributeAsInteger("viewStart");
		m_viewEndTime = fromElement.GetAttributeAsInteger("viewEnd");
		m_viewIncrement = fromElement.GetAttributeAsInteger("viewIncrement");
		// The weekends flag is read for every version, unlike the other week-view settings below.
		m_bShowWeekends = fromElement.GetAttributeAsBoolean("showweekends");

		// Versions above 10 add the full day, week and month display flags and the week-view
		// times.
		if (nVersion > 10)
		{
			m_bShowAttendees = fromElement.GetAttributeAsBoolean("showattendees");
			m_bShowStartTime = fromElement.GetAttributeAsBoolean("showstarttime");
			m_bShowEndTime = fromElement.GetAttributeAsBoolean("showendtime");
			m_bShowLabel = fromElement.GetAttributeAsBoolean("showlabel");
			m_bShowKeyword = fromElement.GetAttributeAsBoolean("showkeyword");
			m_bShowAMPM = fromElement.GetAttributeAsBoolean("showampm");
			m_bShowContacts = fromElement.GetAttributeAsBoolean("showcontacts");
			m_bShowContactsAddr = fromElement.GetAttributeAsBoolean("showcontactsaddr");
			m_bShowContactsPh = fromElement.GetAttributeAsBoolean("showcontactsph");
			m_bShowCustomFields = fromElement.GetAttributeAsBoolean("showcustomfields");
			m_bShowTotalContacts = fromElement.GetAttributeAsBoolean("showtotalcontacts");
			m_bShowTotalAttendees = fromElement.GetAttributeAsBoolean("showtotalattendees");

			m_weekViewStartTime = fromElement.GetAttributeAsInteger("weekViewStart");
			m_weekViewEndTime = fromElement.GetAttributeAsInteger("weekViewEnd");
			m_weekViewIncrement = fromElement.GetAttributeAsInteger("weekViewIncrement");
			m_bWeekShowAttendees = fromElement.GetAttributeAsBoolean("weekshowattendees");
			m_bWeekShowStartTime = fromElement.GetAttributeAsBoolean("weekshowstarttime");
			m_bWeekShowEndTime = fromElement.GetAttributeAsBoolean("weekshowendtime");
			m_bWeekShowLabel = fromElement.GetAttributeAsBoolean("weekshowlabel");
			m_bWeekShowKeyword = fromElement.GetAttributeAsBoolean("weekshowkeyword");
			m_bWeekShowAMPM = fromElement.GetAttributeAsBoolean("weekshowampm");
			m_bWeekShowContacts = fromElement.GetAttributeAsBoolean("weekshowcontacts");
			m_bWeekShowContactsAddr = fromElement.GetAttributeAsBoolean("weekshowcontactsaddr");
			m_bWeekShowContactsPh = fromElement.GetAttributeAsBoolean("weekshowcontactsph");
			m_bWeekShowCustomFields = fromElement.GetAttributeAsBoolean("weekshowcustomfields");
			m_bWeekShowTotalContacts = fromElement.GetAttributeAsBoolean("weekshowtotalcontacts");
			m_bWeekShowTotalAttendees = fromElement.GetAttributeAsBoolean("weekshowtotalattendees");

			m_bMonthShowAttendees = fromElement.GetAttributeAsBoolean("monthshowattendees");
			m_bMonthShowStartTime = fromElement.GetAttributeAsBoolean("monthshowstarttime");
			m_bMonthShowEndTime = fromElement.GetAttributeAsBoolean("monthshowendtime");
			m_bMonthShowLabel = fromElement.GetAttributeAsBoolean("monthshowlabel");
			m_bMonthShowKeyword = fromElement.GetAttributeAsBoolean("monthshowkeyword");
			m_bMonthShowAMPM = fromElement.GetAttributeAsBoolean("monthshowampm");
			m_bMonthShowContacts = fromElement.GetAttributeAsBoolean("monthshowcontacts");
			m_bMonthShowContactsAddr = fromElement.GetAttributeAsBoolean("monthshowcontactsaddr");
			m_bMonthShowContactsPh = fromElement.GetAttributeAsBoolean("monthshowcontactsph");
			m_bMonthShowCustomFields = fromElement.GetAttributeAsBoolean("monthshowcustomfields");

			// Versions above 11 add small icons, person-only totals, planner totals and the month
			// colour flags.
			if (nVersion > 11)
			{
				m_bShowSmallIcons = fromElement.GetAttributeAsBoolean("showsmallicons");
				m_bShowTotalPersonOnly = fromElement.GetAttributeAsBoolean("showtotalpersononly");
				m_bWeekShowSmallIcons = fromElement.GetAttributeAsBoolean("weekshowsmallicons");
				m_bWeekShowTotalPersonOnly = fromElement.GetAttributeAsBoolean("weekshowtotalpersononly");
				m_bPlannerShowSmallIcons = fromElement.GetAttributeAsBoolean("plannershowsmallicons");
				m_bPlannerShowTotalContacts = fromElement.GetAttributeAsBoolean("plannershowtotalcontacts");
				m_bPlannerShowTotalAttendees = fromElement.GetAttributeAsBoolean("plannershowtotalattendees");
				m_bPlannerShowTotalPersonOnly = fromElement.GetAttributeAsBoolean("plannershowtotalpersononly");
				m_bMonthColorText = fromElement.GetAttributeAsBoolean("monthcolortext");
				m_bMonthColorBullet = fromElement.GetAttributeAsBoolean("monthcolorbullet");
			}
		}

		// Planner times and days are read for every version.
		m_plannerStartTime = fromElement.GetAttributeAsInteger("plannerStart");
		m_plannerEndTime = fromElement.GetAttributeAsInteger("plannerEnd");
		m_plannerDays = fromElement.GetAttribute("plannerDays");

		// The presence of the "showtimes" attribute selects an older layout. In that case planner
		// attendees come from the day-view "showattendees" attribute, and the single showtimes
		// flag drives both the start-time and end-time display.
		if (fromElement.GetElement().hasAttribute("showtimes"))
		{
			m_bPlannerShowAttendees = fromElement.GetAttributeAsBoolean("showattendees");
			m_bPlannerShowStartTime = fromElement.GetAttributeAsBoolean("showtimes");
			m_bPlannerShowEndTime = m_bPlannerShowStartTime;
		}
		else
		{
			m_bPlannerShowAttendees = fromElement.GetAttributeAsBoolean("plannershowattendees");
			m_bPlannerShowStartTime = fromElement.GetAttributeAsBoolean("plannershowstarttime");
			m_bPlannerShowEndTime = fromElement.GetAttributeAsBoolean("plannershowendtime");
		}

		// Planner label, keyword, AM/PM and contact flags exist only in versions above 10.
		if (nVersion > 10)
		{
			m_bPlannerShowLabel = fromElement.GetAttributeAsBoolean("plannershowlabel");
			m_bPlannerShowKeyword = fromElement.GetAttributeAsBoolean("plannershowkeyword");
			m_bPlannerShowAMPM = fromElement.GetAttributeAsBoolean("plannershowampm");
			m_bPlannerShowContacts = fromElement.GetAttributeAsBoolean("plannershowcontacts");
			m_bPlannerShowContactsAddr = fromElement.GetAttributeAsBoolean("plannershowcontactsaddr");
			m_bPlannerShowContactsPh = fromElement.GetAttributeAsBoolean("plannershowcontactsph");
			m_bPlannerShowCustomFields = fromElement.GetAttributeAsBoolean("plannershowcustomfields");
		}

		m_defaultView = fromElement.GetAttribute("defaultView");
		m_bNotifications = fromElement.GetAttributeAsBoolean("notifications");
		m_bNotifyViaEmail = fromElement.GetAttributeAsBoolean("notifyviaemail");
		m_bAutoAlarm = fromElement.GetAttributeAsBoolean("autoalarm");
		m_alarmAdvTime = fromElement.GetAttributeAsInteger("alarmAdvTime");
		// A lead time of 0 is not kept; it falls back to 30, the constructor default.
		if (m_alarmAdvTime == 0)
			m_alarmAdvTime = 30;

		// Event duration, label colour and recurrence counts exist only in versions above 11.
		// Older data leaves the current values in place.
		if (nVersion > 11)
		{
			m_eventDuration = fromElement.GetAttributeAsInteger("eventduration");
			m_labelRed = fromElement.GetAttributeAsInteger("labelred");
			m_labelGreen = fromElement.GetAttributeAsInteger("labelgreen");
			m_labelBlue = fromElement.GetAttributeAsInteger("labelblue");

			m_recurDayYears = fromElement.GetAttributeAsInteger("recurDayYears");
			m_recurDayMonths = fromElement.GetAttributeAsInteger("recurDayMonths");
			m_recurDayWeeks = fromElement.GetAttributeAsInteger("recurDayWeeks");
			m_recurWeekYears = fromElement.GetAttributeAsInteger("recurWeekYears");
			m_recurWeekMonths = fromElement.GetAttributeAsInteger("recurWeekMonths");
			m_recurWeekWeeks = fromElement.GetAttributeAsInteger("recurWeekWeeks");
			m_recurMonthYears = fromElement.GetAttributeAsInteger("recurMonthYears");
			m_recurMonthMonths = fromElement.GetAttributeAsInteger("recurMonthMonths");
			m_recurYearYears = fromElement.GetAttributeAsInteger("recurYearYears");
		}

		// A new vector replaces the old one rather than clearing it, so lists handed out earlier
		// by GetNamesInView are detached from this object.
		m_namesInView = new Vector<String>();
		int nameIndex = 0;
		boolean moreUsers = true;
		while (moreUsers)
		{
			// getElementsByTagName searches all descendants. The parent check below therefore
			// keeps only a direct child of fromElement and ignores same-named elements nested
			// deeper.
			NodeList nodes = fromElement.GetElement().getElementsByTagName("viewname" + nameIndex);
			Element nameElement = null;
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element testElement = (Element) nodes.item(i);
				if (testElement.getParentNode().isSameNode(fromElement.GetElement()))
				{
					nameElement = testElement;
					break;
				}
			}

			// The first index with no direct child ends the scan. Children viewname0, viewname1
			// and viewname3 yield only two names.
			if (nameElement == null)
				moreUsers = false;
			else
			{
				String username = nameElement.getAttribute("name");
				// Empty names and names already loaded are skipped, so the rebuilt list holds no
				// blanks or duplicates even if the XML does.
				if ((username.length() > 0) && (!m_namesInView.contains(username)))
					m_namesInView.addElement(username);
			}
			nameIndex++;
		}

		nameIndex = 0;
		moreUsers = true;
		m_namesInContactView = new Vector<String>();
		while (moreUsers)
		{
			// Same direct-child scan as above for contactviewname entries. It stops at the first
			// gap and skips empty or repeated names.
			NodeList nodes = fromElement.GetElement().getElementsByTagName("contactviewname" + nameIndex);
			Element nameElement = null;
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element testElement = (Element) nodes.item(i);
				if (testElement.getParentNode().isSameNode(fromElement.GetElement()))
				{
					nameElement = testElement;
					break;
				}
			}

			if (nameElement == null)
				moreUsers = false;
			else
			{
				String username = nameElement.getAttribute("name");
				if ((username.length() > 0) && (!m_namesInContactView.contains(username)))
					m_namesInContactView.addElement(username);
			}
			nameIndex++;
		}
	}

	/**
	 * Loads settings from the userwebclientsettings row whose id is primaryKey, then rebuilds both
	 * name lists from their own tables. primaryKey is pasted into the query text as is, so it must
	 * be the id exactly as it should appear in SQL. Columns are read by position, not by name.
	 */
	public void SetContents(String primaryKey) throws SQLException
	{
		Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
		if (stmt.execute("select * from userwebclientsettings where id = " + primaryKey))
		{
			ResultSet rs2 = stmt.getResultSet();
			// When no row matches, every setting keeps its current value, but the name lists below
			// are still rebuilt from their tables.
			if (rs2.next())
			{
				// Column 1 holds the id. Columns 2 onward follow the value order of the insert in
				// CommitToDB, so adding or moving a column means updating both places together.
				m_viewStartTime = rs2.getInt(2);
				m_viewEndTime = rs2.getInt(3);
				m_viewIncrement = rs2.getInt(4);

				m_weekViewStartTime = rs2.getInt(5);
				m_weekViewEndTime = rs2.getInt(6);
				m_weekViewIncrement = rs2.getInt(7);

				m_plannerStartTime = rs2.getInt(8);
				m_plannerEndTime = rs2.getInt(9);
				m_plannerDays = OTPSQLMgr.getString(rs2, 10);

				m_bShowAttendees = rs2.getBoolean(11);
				m_bShowStartTime = rs2.getBoolean(12);
				m_bShowEndTime = rs2.getBoolean(13);
				m_bShowLabel = rs2.getBoolean(14);
				m_bShowKeyword = rs2.getBoolean(15);
				m_bShowAMPM = rs2.getBoolean(16);
				m_bShowContacts = rs2.getBoolean(17);
				m_bShowCustomFields = rs2.getBoolean(18);
				m_bShowWeekends = rs2.getBoolean(19);

				m_bWeekShowAttendees = rs2.getBoolean(20);
				m_bWeekShowStartTime = rs2.getBoolean(21);
				m_bWeekShowEndTime = rs2.getBoolean(22);
				m_bWeekShowLabel = rs2.getBoolean(23);
				m_bWeekShowKeyword = rs2.getBoolean(24);
				m_bWeekShowAMPM = rs2.getBoolean(25);
				m_bWeekShowContacts = rs2.getBoolean(26);
				m_bWeekShowCustomFields = rs2.getBoolean(27);

				m_bMonthShowAttendees = rs2.getBoolean(28);
				m_bMonthShowStartTime = rs2.getBoolean(29);
				m_bMonthShowEndTime = rs2.getBoolean(30);
				m_bMonthShowLabel = rs2.getBoolean(31);
				m_bMonthShowKeyword = rs2.getBoolean(32);
				m_bMonthShowAMPM = rs2.getBoolean(33);
				m_bMonthShowContacts = rs2.getBoolean(34);
				m_bMonthShowCustomFields = rs2.getBoolean(35);

				m_bPlannerShowAttendees = rs2.getBoolean(36);
				m_bPlannerShowStartTime = rs2.getBoolean(37);
				m_bPlannerShowEndTime = rs2.getBoolean(38);
				m_bPlannerShowLabel = rs2.getBoolean(39);
				m_bPlannerShowKeyword = rs2.getBoolean(40);
				m_bPlannerShowAMPM = rs2.getBoolean(41);
				m_bPlannerShowContacts = rs2.getBoolean(42);
				m_bPlannerShowCustomFields = rs2.getBoolean(43);

				m_bNotifications = rs2.getBoolean(44);
				m_defaultView = OTPSQLMgr.getString(rs2, 45);

				// The database version gates the later columns the same way nVersion gates XML
				// attributes. Version 10 or below stops at column 45 (defaultView), leaving
				// contact detail flags, email notification and alarm settings unchanged.
				if (OTPServer.GetServer().GetDBAccess().GetVersion() > 10)
				{
					m_bShowContactsAddr = rs2.getBoolean(46);
					m_bShowContactsPh = rs2.getBoolean(47);
					m_bShowTotalContacts = rs2.getBoolean(48);
					m_bShowTotalAttendees = rs2.getBoolean(49);

					m_bWeekShowContactsAddr = rs2.getBoolean(50);
					m_bWeekShowContactsPh = rs2.getBoolean(51);
					m_bWeekShowTotalContacts = rs2.getBoolean(52);
					m_bWeekShowTotalAttendees = rs2.getBoolean(53);

					m_bMonthShowContactsAddr = rs2.getBoolean(54);
					m_bMonthShowContactsPh = rs2.getBoolean(55);

					m_bPlannerShowContactsAddr = rs2.getBoolean(56);
					m_bPlannerShowContactsPh = rs2.getBoolean(57);

					m_bNotifyViaEmail = rs2.getBoolean(58);
					m_bAutoAlarm = rs2.getBoolean(59);
					m_alarmAdvTime = rs2.getInt(60);

					// Versions above 11 add columns 61 to 83: icon and total flags, colour flags,
					// event duration, label colour and the nine recurrence counts, in that order.
					if (OTPServer.GetServer().GetDBAccess().GetVersion() > 11)
					{
						m_bShowSmallIcons = rs2.getBoolean(61);
						m_bShowTotalPersonOnly = rs2.getBoolean(62);
						m_bWeekShowSmallIcons = rs2.getBoolean(63);
						m_bWeekShowTotalPersonOnly = rs2.getBoolean(64);
						m_bPlannerShowSmallIcons = rs2.getBoolean(65);
						m_bPlannerShowTotalAttendees = rs2.getBoolean(66);
						m_bPlannerShowTotalContacts = rs2.getBoolean(67);
						m_bPlannerShowTotalPersonOnly = rs2.getBoolean(68);
						m_bMonthColorText = rs2.getBoolean(69);
						m_bMonthColorBullet = rs2.getBoolean(70);

						m_eventDuration = rs2.getInt(71);
						m_labelRed = rs2.getInt(72);
						m_labelGreen = rs2.getInt(73);
						m_labelBlue = rs2.getInt(74);

						m_recurDayYears = rs2.getInt(75);
						m_recurDayMonths = rs2.getInt(76);
						m_recurDayWeeks = rs2.getInt(77);
						m_recurWeekYears = rs2.getInt(78);
						m_recurWeekMonths = rs2.getInt(79);
						m_recurWeekWeeks = rs2.getInt(80);
						m_recurMonthYears = rs2.getInt(81);
						m_recurMonthMonths = rs2.getInt(82);
						m_recurYearYears = rs2.getInt(83);
					}
				}
			}
			rs2.close();
			rs2 = null;
		}
		stmt.close();
		stmt = null;

		// The calendar-view list is always rebuilt, in nameIndex order, and each stored name is
		// passed through OTPUtils.DecodeCharactersForSQL before it is added. No name means an
		// empty list, not the user's own name.
		m_namesInView = new Vector<String>();
		stmt = OTPLocalDB.m_dbConnection.createStatement();
		if (stmt.execute("select viewedName, nameIndex from usersinview where userid = " + primaryKey + " order by nameIndex"))
		{
			ResultSet rs2 = stmt.getResultSet();
			while (rs2.next())
			{
				String username = OTPUtils.DecodeCharactersForSQL(rs2.getString(1));
				m_namesInView.add(username);
			}

			rs2.close();
			rs2 = null;
		}
		stmt.close();
		stmt = null;

		// The contact-view list is reset to empty first. When contacts are not active it stays
		// empty, rather than keeping the constructor's seeded name.
		m_namesInContactView = new Vector<String>();
		if (OTPServer.GetServer().ContactsActive())
		{
			stmt = OTPLocalDB.m_dbConnection.createStatement();
			if (stmt.execute("select viewedName from usersincontactview where userid = " + primaryKey))
			{
				ResultSet rs2 = stmt.getResultSet();
				while (rs2.next())
				{
					String username = OTPUtils.DecodeCharactersForSQL(rs2.getString(1));
					m_namesInContactView.add(username);
				}

				rs2.close();
				rs2 = null;
			}
			stmt.close();
			stmt = null;
		}
	}

	/**
	 * Reads from a row the caller has already positioned, using columns 11 to 21. The method
	 * neither advances nor closes rs. Only base times, planner settings, notifications, weekends
	 * and default view come from it; every other setting keeps its current value.
	 */
	public void SetOldFormatContents(ResultSet rs, String primaryKey) throws SQLException
	{
		m_viewStartTime = rs.getInt(11);
		m_viewEndTime = rs.getInt(12);
		m_viewIncrement = rs.getInt(13);
		m_plannerStartTime = rs.getInt(14);
		m_plannerEndTime = rs.getInt(15);
		m_plannerDays = OTPSQLMgr.getString(rs, 16);
		m_bNotifications = rs.getBoolean(17);
		m_bShowWeekends = rs.getBoolean(18);
		m_bPlannerShowAttendees = rs.getBoolean(19);
		// A single column sets both planner start-time and end-time display, matching the legacy
		// showtimes handling in the XML loader.
		m_bPlannerShowEndTime = m_bPlannerShowStartTime = rs.getBoolean(20);
		m_defaultView = OTPSQLMgr.getString(rs, 21);

		// The calendar-view list is replaced only when the web client is active; otherwise the
		// existing list, such as the constructor seed, is kept. Names are added exactly as stored,
		// with no decoding step, unlike SetContents(String).
		if (OTPServer.GetServer().WebClientActive())
		{
			m_namesInView = new Vector<String>();
			Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

			if (stmt.execute("select viewedName, nameIndex from usersinview where userid = " + primaryKey + " order by nameIndex"))
			{
				ResultSet rs2 = stmt.getResultSet();
				while (rs2.next())
				{
					String username = rs2.getString(1);
					m_namesInView.add(username);
				}
				rs2.close();
				rs2 = null;
			}

			stmt.close();
			stmt = null;
		}

		// Contact names are loaded only when both the web client and contacts are active, and the
		// query has no ordering clause.
		if (OTPServer.GetServer().WebClientActive() && OTPServer.GetServer().ContactsActive())
		{
			m_namesInContactView = new Vector<String>();
			Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

			if (stmt.execute("select viewedName from usersincontactview where userid = " + primaryKey))
			{
				ResultSet rs2 = stmt.getResultSet();
				while (rs2.next())
				{
					String username = rs2.getString(1);
					m_namesInContactView.add(username);
				}
				rs2.close();
				rs2 = null;
			}

			stmt.close();
			stmt = null;
		}
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String EscapeForSQL(String value)
	{
		// A null value passes through unchanged, and every other value has each single quote
		// doubled. For example, "O'Day" becomes "O''Day".
		if (value == null)
			return null;
		return value.replace("'", "''");
	}

	/**
	 * Writes every scalar setting to the userwebclientsettings row for PrimaryKey. bInDB true
	 * updates the existing row by id; false inserts a new one. Neither the calendar-view nor the
	 * contact-view name list is written here. PrimaryKey goes into the SQL text unquoted.
	 */
	public void CommitToDB(String PrimaryKey, boolean bInDB) throws Exception
	{
		Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

		// Each boolean becomes the literal 1 or 0 so it can be concatenated straight into the SQL
		// text. The loaders read these columns back with getBoolean.
		String notificationsString = Notify() ? "1" : "0";
		String notifyviaemailString = NotifyViaEmail() ? "1" : "0";

		String showWeekendsString = ShowWeekends() ? "1" : "0";
		String showAttendeesString = ShowAttendees() ? "1" : "0";
		String showStartTimeString = ShowStartTime() ? "1" : "0";
		String showEndTimeString = ShowEndTime() ? "1" : "0";
		String showLabelString = ShowLabel() ? "1" : "0";
		String showKeywordString = ShowKeyword() ? "1" : "0";
		String showAMPMString = ShowAMPM() ? "1" : "0";
		String showContactsString = ShowContacts() ? "1" : "0";
		String showContactsAddrString = ShowContactsAddr() ? "1" : "0";
		String showContactsPhString = ShowContactsPh() ? "1" : "0";
		String showCustomFieldsString = ShowCustomFields() ? "1" : "0";
		String showSmallIconsString = ShowSmallIcons() ? "1" : "0";
		String showTotalContactsString = ShowTotalContacts() ? "1" : "0";
		String showTotalAttendeesString = ShowTotalAttendees() ? "1" : "0";
		String showTotalPersonOnlyString = ShowTotalPersonOnly() ? "1" : "0";

		String weekShowAttendeesString = WeekShowAttendees() ? "1" : "0";
		String weekShowStartTimeString = WeekShowStartTime() ? "1" : "0";
		String weekShowEndTimeString = WeekShowEndTime() ? "1" : "0";
		String weekShowLabelString = WeekShowLabel() ? "1" : "0";
		String weekShowKeywordString = WeekShowKeyword() ? "1" : "0";
		String weekShowAMPMString = WeekShowAMPM() ? "1" : "0";
		String weekShowContactsString = WeekShowContacts() ? "1" : "0";
		String weekShowContactsAddrString = WeekShowContactsAddr() ? "1" : "0";
		String weekShowContactsPhString = WeekShowContactsPh() ? "1" : "0";
		String weekShowCustomFieldsString = WeekShowCustomFields() ? "1" : "0";
		String weekShowSmallIconsString = WeekShowSmallIcons() ? "1" : "0";
		String weekShowTotalContactsString = WeekShowTotalContacts() ? "1" : "0";
		String weekShowTotalAttendeesString = WeekShowTotalAttendees() ? "1" : "0";
		String weekShowTotalPersonOnlyString = WeekShowTotalPersonOnly() ? "1" : "0";

		String monthShowAttendeesString = MonthShowAttendees() ? "1" : "0";
		String monthShowStartTimeString = MonthShowStartTime() ? "1" : "0";
		String monthShowEndTimeString = MonthShowEndTime() ? "1" : "0";
		String monthShowLabelString = MonthShowLabel() ? "1" : "0";
		String monthShowKeywordString = MonthShowKeyword() ? "1" : "0";
		String monthShowAMPMString = MonthShowAMPM() ? "1" : "0";
		String monthShowContactsString = MonthShowContacts() ? "1" : "0";
		String monthShowContactsAddrString = MonthShowContactsAddr() ? "1" : "0";
		String monthShowContactsPhString = MonthShowContactsPh() ? "1" : "0";
		String monthShowCustomFieldsString = MonthShowCustomFields() ? "1" : "0";
		String monthColorTextString = MonthColorText() ? "1" : "0";
		String monthColorBulletString = MonthColorBullet() ? "1" : "0";

		String plannerShowAttendeesString = PlannerShowAttendees() ? "1" : "0";
		String plannerShowStartTimeString = PlannerShowStartTime() ? "1" : "0";
		String plannerShowEndTimeString = PlannerShowEndTime() ? "1" : "0";
		String plannerShowLabelString = PlannerShowLabel() ? "1" : "0";
		String plannerShowKeywordString = PlannerShowKeyword() ? "1" : "0";
		String plannerShowAMPMString = PlannerShowAMPM() ? "1" : "0";
		String plannerShowContactsString = PlannerShowContacts() ? "1" : "0";
		String plannerShowContactsAddrString = PlannerShowContactsAddr() ? "1" : "0";
		String plannerShowContactsPhString = PlannerShowContactsPh() ? "1" : "0";
		String plannerShowCustomFieldsString = PlannerShowCustomFields() ? "1" : "0";
		String plannerShowSmallIconsString = PlannerShowSmallIcons() ? "1" : "0";
		String plannerShowTotalContactsString = PlannerShowTotalContacts() ? "1" : "0";
		String plannerShowTotalAttendeesString = PlannerShowTotalAttendees() ? "1" : "0";
		String plannerShowTotalPersonOnlyString = PlannerShowTotalPersonOnly() ? "1" : "0";

		String autoAlarmString = AutoAlarm() ? "1" : "0";

		// The update names each column explicitly, so its order does not matter. The insert in the
		// else branch is positional: its values must follow the table's column order, starting
		// with the id, which is the same order SetContents(String) relies on when it reads columns
		// 2 to 83.
		if (bInDB)
			stmt.executeUpdate("update userwebclientsettings set viewStartTime = " + Integer.toString(GetViewStart()) + ", viewEndTime = " + Integer.toString(GetViewEnd()) + ", viewIncrement = " + Integer.toString(GetViewIncrement()) + ", weekviewStartTime = " + Integer.toString(GetWeekViewStart()) + ", weekviewEndTime = " + Integer.toString(GetWeekViewEnd()) + ", weekviewIncrement = " + Integer.toString(GetWeekViewIncrement()) + ", plannerStartTime = " + Integer.toString(GetPlannerStart()) + ", plannerEndTime = " + Integer.toString(GetPlannerEnd()) + ", plannerDays = '" + EscapeForSQL(GetPlannerDays()) + "'" + ", showAttendees = " + showAttendeesString + ", showStartTime = " + showStartTimeString + ", showEndTime = " + showEndTimeString + ", showLabel = " + showLabelString + ", showKeyword = " + showKeywordString + ", showAMPM = " + showAMPMString + ", showContacts = " + showContactsString + ", showCustomFields = " + showCustomFieldsString + ", showWeekends = " + showWeekendsString + ", weekshowAttendees = " + weekShowAttendeesString + ", weekshowStartTime = " + weekShowStartTimeString + ", weekshowEndTime = " + weekShowEndTimeString + ", weekshowLabel = " + weekShowLabelString + ", weekshowKeyword = " + weekShowKeywordString + ", weekshowAMPM = " + weekShowAMPMString + ", weekshowContacts = " + weekShowContactsString + ", weekshowCustomFields = " + weekShowCustomFieldsString + ", monthshowAttendees = " + monthShowAttendeesString + ", monthshowStartTime = " + monthShowStartTimeString + ", monthshowEndTime = " + monthShowEndTimeString + ", monthshowLabel = " + monthShowLabelString + ", monthshowKeyword = " + monthShowKeywordString + ", monthshowAMPM = " + monthShowAMPMString + ", monthshowContacts = " + monthShowContactsString + ", monthshowCustomFields = " + monthShowCustomFieldsString + ", plannershowAttendees = " + plannerShowAttendeesString + ", plannershowStartTime = " + plannerShowStartTimeString + ", plannershowEndTime = " + plannerShowEndTimeString + ", plannershowLabel = " + plannerShowLabelString + ", plannershowKeyword = " + plannerShowKeywordString + ", plannershowAMPM = " + plannerShowAMPMString + ", plannershowContacts = " + plannerShowContactsString + ", plannershowCustomFields = " + plannerShowCustomFieldsString + ", notifications = " + notificationsString + ", defaultView = '" + EscapeForSQL(GetDefaultView()) + "'" + ", showContactsAddr = " + showContactsAddrString + ", showContactsPh = " + showContactsPhString + ", showTotalContacts = " + showTotalContactsString + ", showTotalAttendees = " + showTotalAttendeesString + ", weekshowContactsAddr = " + weekShowContactsAddrString + ", weekshowContactsPh = " + weekShowContactsPhString + ", weekshowTotalContacts = " + weekShowTotalContactsString + ", weekshowTotalAttendees = " + weekShowTotalAttendeesString + ", monthshowContactsAddr = " + monthShowContactsAddrString + ", monthshowContactsPh = " + monthShowContactsPhString + ", plannershowContactsAddr = " + plannerShowContactsAddrString + ", plannershowContactsPh = " + plannerShowContactsPhString + ", notifyviaemail = " + notifyviaemailString + ", autoalarm = " + autoAlarmString + ", alarmadvancetime = " + Integer.toString(GetAlarmAdvTime()) + ", showSmallIcons = " + showSmallIconsString + ", showTotalPersonOnly = " + showTotalPersonOnlyString + ", weekshowSmallIcons = " + weekShowSmallIconsString + ", weekshowTotalPersonOnly = " + weekShowTotalPersonOnlyString + ", plannershowSmallIcons = " + plannerShowSmallIconsString + ", plannershowTotalAttendees = " + plannerShowTotalAttendeesString + ", plannershowTotalContacts = " + plannerShowTotalContactsString + ", plannershowTotalPersonOnly = " + plannerShowTotalPersonOnlyString + ", colorEventText = " + monthColorTextString + ", colorBullet = " + monthColorBulletString + ", eventDuration = " + Integer.toString(EventDuration()) + ", defaultLabelRed = " + Integer.toString(LabelRed()) + ", defaultLabelGreen = " + Integer.toString(LabelGreen()) + ", defaultLabelBlue = " + Integer.toString(LabelBlue()) + ", recurDayYears = " + Integer.toString(RecurDayYears()) + ", recurDayMonths = " + Integer.toString(RecurDayMonths()) + ", recurDayWeeks = " + Integer.toString(RecurDayWeeks()) + ", recurWeekYears = " + Integer.toString(RecurWeekYears()) + ", recurWeekMonths = " + Integer.toString(RecurWeekMonths()) + ", recurWeekWeeks = " + Integer.toString(RecurWeekWeeks()) + ", recurMonthYears = " + Integer.toString(RecurMonthYears()) + ", recurMonthMonths = " + Integer.toString(RecurMonthMonths()) + ", recurYearYears = " + Integer.toString(RecurYearYears()) + " where id = " + PrimaryKey);
		else
			stmt.execute("insert into userwebclientsettings values (" + PrimaryKey + ", " + Integer.toString(GetViewStart()) + ", " + Integer.toString(GetViewEnd()) + ", " + Integer.toString(GetViewIncrement()) + ", " + Integer.toString(GetWeekViewStart()) + ", " + Integer.toString(GetWeekViewEnd()) + ", " + Integer.toString(GetWeekViewIncrement()) + ", " + Integer.toString(GetPlannerStart()) + ", " + Integer.toString(GetPlannerEnd()) + ", '" + EscapeForSQL(GetPlannerDays()) + "', " + showAttendeesString + ", " + showStartTimeString + ", " + showEndTimeString + ", " + showLabelString + ", " + showKeywordString + ", " + showAMPMString + ", " + showContactsString + ", " + showCustomFieldsString + ", " + showWeekendsString + ", " + weekShowAttendeesString + ", " + weekShowStartTimeString + ", " + weekShowEndTimeString + ", " + weekShowLabelString + ", " + weekShowKeywordString + ", " + weekShowAMPMString + ", " + weekShowContactsString + ", " + weekShowCustomFieldsString + ", " + monthShowAttendeesString + ", " + monthShowStartTimeString + ", " + monthShowEndTimeString + ", " + monthShowLabelString + ", " + monthShowKeywordString + ", " + monthShowAMPMString + ", " + monthShowContactsString + ", " + monthShowCustomFieldsString + ", " + plannerShowAttendeesString + ", " + plannerShowStartTimeString + ", " + plannerShowEndTimeString + ", " + plannerShowLabelString + ", " + plannerShowKeywordString + ", " + plannerShowAMPMString + ", " + plannerShowContactsString + ", " + plannerShowCustomFieldsString + ", " + notificationsString + ", '" + EscapeForSQL(GetDefaultView()) + "'" + ", " + showContactsAddrString + ", " + showContactsPhString + ", " + showTotalContactsString + ", " + showTotalAttendeesString + ", " + weekShowContactsAddrString + ", " + weekShowContactsPhString + ", " + weekShowTotalContactsString + ", " + weekShowTotalAttendeesString + ", " + monthShowContactsAddrString + ", " + monthShowContactsPhString + ", " + plannerShowContactsAddrString + ", " + plannerShowContactsPhString + ", " + notifyviaemailString + ", " + autoAlarmString + ", " + Integer.toString(GetAlarmAdvTime()) + ", " + showSmallIconsString + ", " + showTotalPersonOnlyString + ", " + weekShowSmallIconsString + ", " + weekShowTotalPersonOnlyString + ", " + plannerShowSmallIconsString + ", " + plannerShowTotalAttendeesString + ", " + plannerShowTotalContactsString + ", " + plannerShowTotalPersonOnlyString + ", " + monthColorTextString + ", " + monthColorBulletString + ", " + Integer.toString(EventDuration()) + ", " + Integer.toString(LabelRed()) + ", " + Integer.toString(LabelGreen()) + ", " + Integer.toString(LabelBlue()) + ", " + Integer.toString(RecurDayYears()) + ", " + Integer.toString(RecurDayMonths()) + ", " + Integer.toString(RecurDayWeeks()) + ", " + Integer.toString(RecurWeekYears()) + ", " + Integer.toString(RecurWeekMonths()) + ", " + Integer.toString(RecurWeekWeeks()) + ", " + Integer.toString(RecurMonthYears()) + ", " + Integer.toString(RecurMonthMonths()) + ", " + Integer.toString(RecurYearYears()) + ")");

		// Releases the statement once the update or insert has run.
		stmt.close();
		stmt = null;
	}
}
