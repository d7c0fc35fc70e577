/*
 * Holds one user's web-client calendar preferences and moves them between memory, an XML element
 * and the userwebclientsettings, usersinview and usersincontactview tables. The preferences cover
 * time windows, which event and contact fields each view shows and in what order, alarm, duration,
 * label colour, recurrence defaults and the lists of names shown in views. The constructor fills
 * in defaults. SetContents(XMLElement, int) or SetContents(String) then overwrite them, and
 * GetUserContents and CommitToDB write them back out. Both loaders branch on a format version:
 * from 14 on, each view's order and display strings are stored directly, while below 14 they are
 * rebuilt from older per-field booleans into the same fixed positional layout. The database loader
 * derives each contact flag string from the matching event flag string, so the event strings must
 * be filled first.
 */
package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebClientPrefs
{
	/**
	 * Field codes for event order strings such as m_eventinfoorder. Each character names one event
	 * field, and its index in the order string is the index of its '1'/'0' flag in the matching
	 * display string. Codes repeat across the groups below (for example 'S', 'E' and 'N'), so a
	 * code has meaning only within the kind of string it sits in.
	 */
	public static final char kStart = 'S';
	public static final char kEnd = 'E';
	public static final char kDescription = 'D';
	public static final char kContact = 'C';
	public static final char kLabel = 'L';
	public static final char kKeyword = 'K';
	public static final char kNames = 'N';
	public static final char kCustom = 'U';

	/**
	 * Field codes for contact order strings such as m_contactinfoorder. kName shares 'N' with
	 * kNames above; event and contact order strings are kept in separate fields, so the two never
	 * meet in one string.
	 */
	public static final char kName = 'N';
	public static final char kAddress = 'A';
	public static final char kBusiness = 'P';
	public static final char kHome = 'H';
	public static final char kMobile = 'M';
	public static final char kFax = 'F';

	public static final char kEmail = 'E';
	public static final char kCompany = 'O';
	public static final char kTitle = 'T';

	/**
	 * More contact codes. kStatus, kCategory, kDate and kNumber reuse the characters of kStart,
	 * kContact, kDescription and kCustom.
	 */
	public static final char kStatus = 'S';
	public static final char kCategory = 'C';
	public static final char kDate = 'D';
	public static final char kWeb = 'W';
	public static final char kInfo = 'I';
	public static final char kNumber = 'U';

	/**
	 * Digit codes for ten custom contact fields. The tenth uses '0', so the default contact order
	 * ends in "1234567890".
	 */
	public static final char kCustom1 = '1';
	public static final char kCustom2 = '2';
	public static final char kCustom3 = '3';
	public static final char kCustom4 = '4';
	public static final char kCustom5 = '5';
	public static final char kCustom6 = '6';
	public static final char kCustom7 = '7';
	public static final char kCustom8 = '8';
	public static final char kCustom9 = '9';
	public static final char kCustom10 = '0';

	/**
	 * Day view window bounds in minutes after midnight, so 480 is 8:00 and 1200 is 20:00. The
	 * hour, minute and AM/PM getters split these with / 60 and % 60.
	 */
	private int m_viewStartTime;
	private int m_viewEndTime;
	private int m_viewIncrement;

	/**
	 * Each view has a pair per kind: an order string of field codes, and a display string of
	 * '1'/'0' flags at the same positions. With order "SECDLNKU" and display "11110100", start,
	 * end, contact, description and names are shown, while label, keyword and custom fields are
	 * not.
	 */
	private String m_eventinfoorder;
	private String m_eventinfodisplay;
	private String m_contactinfoorder;
	private String m_contactinfodisplay;

	private boolean m_bShowAMPM;
	private boolean m_bShowSmallIcons;
	private boolean m_bShowTotalContacts;
	private boolean m_bShowTotalAttendees;
	private boolean m_bShowTotalPersonOnly;

	/**
	 * Week view counterparts of the day view fields above, in the same minute units.
	 */
	private int m_weekViewStartTime;
	private int m_weekViewEndTime;
	private int m_weekViewIncrement;

	private String m_weekeventinfoorder;
	private String m_weekeventinfodisplay;
	private String m_weekcontactinfoorder;
	private String m_weekcontactinfodisplay;

	private boolean m_bShowWeekends;
	private boolean m_bWeekShowAMPM;
	private boolean m_bWeekShowSmallIcons;
	private boolean m_bWeekShowTotalContacts;
	private boolean m_bWeekShowTotalAttendees;
	private boolean m_bWeekShowTotalPersonOnly;

	/**
	 * Month view keeps no time window, only its field strings and three flags.
	 */
	private String m_montheventinfoorder;
	private String m_montheventinfodisplay;
	private String m_monthcontactinfoorder;
	private String m_monthcontactinfodisplay;

	private boolean m_bMonthShowAMPM;
	private boolean m_bMonthColorText;
	private boolean m_bMonthColorBullet;

	/**
	 * Planner bounds are whole hours (8 means 8 AM), not minutes as in the day and week views, so
	 * their getters skip the / 60 step.
	 */
	private int m_plannerStartTime;
	private int m_plannerEndTime;
	/**
	 * Day count kept as text. The constructor stores "5", and CommitToDB binds it as a string
	 * parameter.
	 */
	private String m_plannerDays;

	private String m_plannereventinfoorder;
	private String m_plannereventinfodisplay;
	private String m_plannercontactinfoorder;
	private String m_plannercontactinfodisplay;

	private boolean m_bPlannerShowAMPM;
	private boolean m_bPlannerShowSmallIcons;
	private boolean m_bPlannerShowTotalContacts;
	private boolean m_bPlannerShowTotalAttendees;
	private boolean m_bPlannerShowTotalPersonOnly;


	/**
	 * Names shown in the calendar and contact views. The loaders replace these vectors with new
	 * ones, while SetNamesInView and SetNamesInContactView refill the existing vector in place.
	 */
	private Vector<String> m_namesInView;
	private Vector<String> m_namesInContactView;
	private boolean m_bNotifications;
	private boolean m_bNotifyViaEmail;
	private String m_defaultView;
	private boolean m_bAutoAlarm;
	/**
	 * Alarm lead time in minutes, split by GetAlarmAdvDays, GetAlarmAdvHours and
	 * GetAlarmAdvMinutes. The XML loader turns a stored 0 into 30.
	 */
	private int m_alarmAdvTime;
	private boolean m_bInternalAlarm;
	/**
	 * Default event length in minutes, split into hours and minutes by its getters.
	 */
	private int m_eventDuration;
	/**
	 * Label colour channels. SetLabelColor stores 0 to 255 from two hex digits each, and
	 * GetColorString pads values below 16 back to two digits.
	 */
	private int m_labelRed;
	private int m_labelGreen;
	private int m_labelBlue;

	/**
	 * Default recurrence spans per repeat kind (daily, weekly, monthly, yearly), with a years,
	 * months or weeks part only where the field exists.
	 */
	private int m_recurDayYears;
	private int m_recurDayMonths;
	private int m_recurDayWeeks;
	private int m_recurWeekYears;
	private int m_recurWeekMonths;
	private int m_recurWeekWeeks;
	private int m_recurMonthYears;
	private int m_recurMonthMonths;
	private int m_recurYearYears;

	/**
	 * Builds the defaults used until a loader overwrites them. The user supplies only the name
	 * seeded into both name lists. GetUserName() must not return null, because its length is read.
	 */
	public WebClientPrefs(OTPUser user)
	{
		m_viewStartTime = 480;		//default to 8am
		m_viewEndTime = 1200;		//default to 8pm
		m_viewIncrement = 30;		//default to 30 mins
		// Day and week views share these defaults. The month and planner defaults below show only
		// start, end and description ("11010000").
		m_eventinfoorder = "SECDLNKU";
		m_eventinfodisplay = "11110100";
		// The contact default shows the first three fields in the order string: the fields coded
		// N, P and H (kName, kBusiness, kHome).
		m_contactinfoorder = "NPHMAFEOTSCDWIU1234567890";
		m_contactinfodisplay = "11100000000000000000000000";
		m_bShowAMPM = true;
		m_bShowSmallIcons = true;
		m_bShowTotalContacts = false;
		m_bShowTotalAttendees = false;
		m_bShowTotalPersonOnly = false;

		m_weekViewStartTime = 480;		//default to 8am
		m_weekViewEndTime = 1200;		//default to 8pm
		m_weekViewIncrement = 30;		//default to 30 mins
		m_weekeventinfoorder = "SECDLNKU";
		m_weekeventinfodisplay = "11110100";
		m_weekcontactinfoorder = "NPHMAFEOTSCDWIU1234567890";
		m_weekcontactinfodisplay = "11100000000000000000000000";

		m_bWeekShowAMPM = true;
		m_bWeekShowSmallIcons = true;
		m_bWeekShowTotalContacts = false;
		m_bWeekShowTotalAttendees = false;
		m_bWeekShowTotalPersonOnly = false;

		m_montheventinfoorder = "SECDLNKU";
		m_montheventinfodisplay = "11010000";
		m_monthcontactinfoorder = "NPHMAFEOTSCDWIU1234567890";
		// Month view defaults to no contact fields at all.
		m_monthcontactinfodisplay = "00000000000000000000000000";

		m_bMonthShowAMPM = false;
		m_bMonthColorText = true;
		m_bMonthColorBullet = false;

		m_plannerStartTime = 8;		//default to 8am
		m_plannerEndTime = 17;		//default to 5pm
		m_plannerDays = "5";		//default to 5 days

		m_plannereventinfoorder = "SECDLNKU";
		m_plannereventinfodisplay = "11010000";
		m_plannercontactinfoorder = "NPHMAFEOTSCDWIU1234567890";
		m_plannercontactinfodisplay = "00000000000000000000000000";

		m_bPlannerShowAMPM = false;
		m_bPlannerShowSmallIcons = false;
		m_bPlannerShowTotalContacts = false;
		m_bPlannerShowTotalAttendees = false;
		m_bPlannerShowTotalPersonOnly = false;

		m_namesInView = new Vector<String>();
		// An empty user name adds nothing, so both lists start empty for such a user.
		if (user.GetUserName().length() > 0)
		{
			m_namesInView.add(user.GetUserName());
		}
		m_namesInContactView = new Vector<String>();
		if (user.GetUserName().length() > 0)
		{
			m_namesInContactView.add(user.GetUserName());
		}
				
		m_bNotifications = false;
		m_bNotifyViaEmail = false;
		m_defaultView = "Daily";
		m_bAutoAlarm = false;
		// Same value that SetContents(XMLElement, int) substitutes when it reads an alarm time of
		// 0.
		m_alarmAdvTime = 30;
		m_bInternalAlarm = true;
		m_eventDuration = 30;
		
		// Decimal form of the colour that GetColorString returns as "91b4e8".
		m_labelRed = 145;
		m_labelGreen = 180;
		m_labelBlue = 232;

		// Daily, weekly and monthly repeats default to a one-year span; yearly repeats default to
		// five years below.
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
	 * Overwrites all day-view settings at once. Values are stored as given, with no check that
	 * start precedes end or that each flag string matches its order string in length.
	 */
	public void SetViewPrefs(int start, int end, int increment, String eventinfoorder, String eventinfodisplay, String contactinfoorder, String contactinfodisplay, boolean bShowAMPM, boolean bShowTotalContacts, boolean bShowTotalAttendees, boolean bShowSmallIcons, boolean bShowTotalPersonOnly)
	{
		m_viewStartTime = start;
		m_viewEndTime = end;
		m_viewIncrement = increment;
		m_eventinfoorder = eventinfoorder;
		m_eventinfodisplay = eventinfodisplay;
		m_contactinfoorder = contactinfoorder;
		m_contactinfodisplay = contactinfodisplay;
		m_bShowAMPM = bShowAMPM;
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
	 * Converts the stored minutes to an hour. In 12-hour mode, 13 to 23 drop by 12 and 0 becomes
	 * 12, while 12 stays 12. Example: 1200 gives 20, or 8 in 12-hour mode.
	 */
	public int GetViewStartHour(boolean b12Hour)
	{
		int hour = m_viewStartTime / 60;
		if (b12Hour == true)
		{
			if (hour > 12)
			{
				hour -= 12;
			}
			else if (hour == 0)
			{
				hour =12;
			}
		}
		return hour;
	}

	/**
	 * Minutes past the hour; 510 gives 30.
	 */
	public int GetViewStartMinute()
	{
		int minute = m_viewStartTime % 60;
		return minute;
	}

	/**
	 * Hours 12 to 23 count as PM, so 720 (noon) gives "PM" and 0 gives "AM". Pair it with
	 * GetViewStartHour(true) for display.
	 */
	public String GetViewStartTOD()
	{
		int hour = m_viewStartTime / 60;
		String tod;
		if (hour > 11)
		{
			tod = "PM";
		}
		else
		{
			tod = "AM";
		}
		return tod;
	}

	public int GetViewEnd()
	{
		return m_viewEndTime;
	}

	/**
	 * Same conversion as GetViewStartHour, applied to the end bound; 1200 yields 8 in 12-hour
	 * mode.
	 */
	public int GetViewEndHour(boolean b12Hour)
	{
		int hour = m_viewEndTime / 60;
		if (b12Hour == true)
		{
			if (hour > 12)
			{
				hour -= 12;
			}
			else if (hour == 0)
			{
				hour =12;
			}
		}
		return hour;
	}

	public int GetViewEndMinute()
	{
		int minute = m_viewEndTime % 60;
		return minute;
	}

	/**
	 * Same AM/PM rule as the start: any end hour above 11, such as 1200 / 60 = 20, reports "PM".
	 */
	public String GetViewEndTOD()
	{
		int hour = m_viewEndTime / 60;
		String tod;
		if (hour > 11)
		{
			tod = "PM";
		}
		else
		{
			tod = "AM";
		}
		return tod;
	}

	public int GetViewIncrement()
	{
		return m_viewIncrement;
	}

	public String GetEventDisplayOrder()
	{
		return m_eventinfoorder;
	}

	public String GetEventInfoDisplay()
	{
		return m_eventinfodisplay;
	}

	public String GetContactDisplayOrder()
	{
		return m_contactinfoorder;
	}

	public String GetContactInfoDisplay()
	{
		return m_contactinfodisplay;
	}

	public boolean ShowAMPM()
	{
		return m_bShowAMPM;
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
	 * The argument order differs from SetViewPrefs: bShowWeekends comes fourth, before the
	 * strings, and the trailing booleans follow the day-view order.
	 */
	public void SetWeekViewPrefs(int start, int end, int increment, boolean bShowWeekends, String eventinfoorder, String eventinfodisplay, String contactinfoorder, String contactinfodisplay, boolean bShowAMPM, boolean bShowTotalContacts, boolean bShowTotalAttendees, boolean bShowSmallIcons, boolean bShowTotalPersonOnly)
	{
		m_weekViewStartTime = start;
		m_weekViewEndTime = end;
		m_weekViewIncrement = increment;
		m_weekeventinfoorder = eventinfoorder;
		m_weekeventinfodisplay = eventinfodisplay;
		m_weekcontactinfoorder = contactinfoorder;
		m_weekcontactinfodisplay = contactinfodisplay;

		m_bShowWeekends = bShowWeekends;
		m_bWeekShowAMPM = bShowAMPM;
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
	 * Identical to GetViewStartHour but for the week window; 480 gives 8 in either mode.
	 */
	public int GetWeekViewStartHour(boolean b12Hour)
	{
		int hour = m_weekViewStartTime / 60;
		if (b12Hour == true)
		{
			if (hour > 12)
			{
				hour -= 12;
			}
			else if (hour == 0)
			{
				hour =12;
			}
		}
		return hour;
	}

	public int GetWeekViewStartMinute()
	{
		int minute = m_weekViewStartTime % 60;
		return minute;
	}

	/**
	 * Hours above 11 report "PM", so the default 480 gives "AM".
	 */
	public String GetWeekViewStartTOD()
	{
		int hour = m_weekViewStartTime / 60;
		String tod;
		if (hour > 11)
		{
			tod = "PM";
		}
		else
		{
			tod = "AM";
		}
		return tod;
	}

	public int GetWeekViewEnd()
	{
		return m_weekViewEndTime;
	}

	/**
	 * Week end bound in hours; the default 1200 gives 20, or 8 in 12-hour mode.
	 */
	public int GetWeekViewEndHour(boolean b12Hour)
	{
		int hour = m_weekViewEndTime / 60;
		if (b12Hour == true)
		{
			if (hour > 12)
			{
				hour -= 12;
			}
			else if (hour == 0)
			{
				hour =12;
			}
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
		{
			tod = "PM";
		}
		else
		{
			tod = "AM";
		}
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

	public String GetWeekEventDisplayOrder()
	{
		return m_weekeventinfoorder;
	}

	public String GetWeekEventInfoDisplay()
	{
		return m_weekeventinfodisplay;
	}

	public String GetWeekContactDisplayOrder()
	{
		return m_weekcontactinfoorder;
	}

	public String GetWeekContactInfoDisplay()
	{
		return m_weekcontactinfodisplay;
	}

	public boolean WeekShowAMPM()
	{
		return m_bWeekShowAMPM;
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
	 * Month view has no time window, so only the field strings and three flags are set.
	 */
	public void SetMonthViewPrefs(String eventinfoorder, String eventinfodisplay, String contactinfoorder, String contactinfodisplay, boolean bShowAMPM, boolean bColorText, boolean bColorBullet)
	{
		m_montheventinfoorder = eventinfoorder;
		m_montheventinfodisplay = eventinfodisplay;

		m_monthcontactinfoorder = contactinfoorder;
		m_monthcontactinfodisplay = contactinfodisplay;

		m_bMonthShowAMPM = bShowAMPM;
		m_bMonthColorText = bColorText;
		m_bMonthColorBullet = bColorBullet;
	}

	public String GetMonthEventDisplayOrder()
	{
		return m_montheventinfoorder;
	}

	public String GetMonthEventInfoDisplay()
	{
		return m_montheventinfodisplay;
	}

	public String GetMonthContactDisplayOrder()
	{
		return m_monthcontactinfoorder;
	}

	public String GetMonthContactInfoDisplay()
	{
		return m_monthcontactinfodisplay;
	}

	public boolean MonthShowAMPM()
	{
		return m_bMonthShowAMPM;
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
	 * Unlike SetViewPrefs, the boolean order here is AM/PM, small icons, attendees, contacts, then
	 * person-only. Start and end are hours.
	 */
	public void SetPlannerPrefs(int start, int end, String days, String eventinfoorder, String eventinfodisplay, String contactinfoorder, String contactinfodisplay, boolean bShowAMPM, boolean bShowSmallIcons, boolean bShowTotalAttendees, boolean bShowTotalContacts, boolean bShowTotalPersonOnly)
	{
		m_plannerStartTime = start;
		m_plannerEndTime = end;		
		m_plannerDays = days;

		m_plannereventinfoorder = eventinfoorder;
		m_plannereventinfodisplay = eventinfodisplay;

		m_plannercontactinfoorder = contactinfoorder;
		m_plannercontactinfodisplay = contactinfodisplay;

		m_bPlannerShowAMPM = bShowAMPM;
		m_bPlannerShowSmallIcons = bShowSmallIcons;
		m_bPlannerShowTotalAttendees = bShowTotalAttendees;
		m_bPlannerShowTotalContacts = bShowTotalContacts;
		m_bPlannerShowTotalPersonOnly = bShowTotalPersonOnly;
	}

	public String GetPlannerEventDisplayOrder()
	{
		return m_plannereventinfoorder;
	}

	public String GetPlannerEventInfoDisplay()
	{
		return m_plannereventinfodisplay;
	}

	public String GetPlannerContactDisplayOrder()
	{
		return m_plannercontactinfoorder;
	}

	public String GetPlannerContactInfoDisplay()
	{
		return m_plannercontactinfodisplay;
	}

	public boolean PlannerShowAMPM()
	{
		return m_bPlannerShowAMPM;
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
	 * The planner start is already in hours, so only the 12-hour mapping applies: 17 gives 5, and
	 * 0 gives 12.
	 */
	public int GetPlannerStartHour(boolean b12Hour)
	{
		int hour = m_plannerStartTime;
		if (b12Hour == true)
		{
			if (hour > 12)
			{
				hour -= 12;
			}
			else if (hour == 0)
			{
				hour =12;
			}
		}
		return hour;
	}

	/**
	 * Compares whole hours directly, so the default end of 17 reports "PM" and the start of 8
	 * reports "AM".
	 */
	public String GetPlannerStartTOD()
	{
		int hour = m_plannerStartTime;
		String tod;
		if (hour > 11)
		{
			tod = "PM";
		}
		else
		{
			tod = "AM";
		}
		return tod;
	}

	public int GetPlannerEnd()
	{
		return m_plannerEndTime;
	}

	public int GetPlannerEndHour(boolean b12Hour)
	{
		int hour = m_plannerEndTime;
		if (b12Hour == true)
		{
			if (hour > 12)
			{
				hour -= 12;
			}
			else if (hour == 0)
			{
				hour =12;
			}
		}
		return hour;
	}

	public String GetPlannerEndTOD()
	{
		int hour = m_plannerEndTime;
		String tod;
		if (hour > 11)
		{
			tod = "PM";
		}
		else
		{
			tod = "AM";
		}
		return tod;
	}

	public String GetPlannerDays()
	{
		return m_plannerDays;
	}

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
	 * 1440 minutes per day; 1530 gives 1.
	 */
	public int GetAlarmAdvDays()
	{
		int nDays = m_alarmAdvTime / 1440;
		return nDays;
	}
	
	/**
	 * Hours left after whole days: 1530 leaves 90 minutes, which gives 1.
	 */
	public int GetAlarmAdvHours()
	{
		int nDays = m_alarmAdvTime / 1440;
		int nHours = (m_alarmAdvTime -(nDays*1440))/60;
		return nHours;
	}

	/**
	 * Remainder after days and hours: 1530 gives 30. Together, the three getters reassemble the
	 * stored minutes.
	 */
	public int GetAlarmAdvMinutes()
	{
		int nDays = m_alarmAdvTime / 1440;
		int nHours = (m_alarmAdvTime - (nDays*1440))/60;
		int nMins = m_alarmAdvTime - (nDays * 1440) - (nHours * 60);
		return nMins;
	}

	public void SetInternalAlarm(boolean bInternalAlarm)
	{
		m_bInternalAlarm = bInternalAlarm;
	}

	public boolean InternalAlarm()
	{
		return m_bInternalAlarm;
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
	 * Whole hours of the duration; 90 minutes gives 1.
	 */
	public int GetEventDurationHours()
	{
		int nHours = m_eventDuration / 60;
		return nHours;
	}

	/**
	 * The 30 left over from 90 minutes; equal to m_eventDuration % 60 for non-negative values.
	 */
	public int GetEventDurationMinutes()
	{
		int nHours = m_eventDuration /60;
		int nMinutes = m_eventDuration - (nHours * 60);
		return nMinutes;
	}

	/**
	 * Parses a six-digit hex colour, two digits per channel, so "91B4E8" sets 145, 180 and 232.
	 * Characters past the sixth are ignored. A shorter string throws
	 * StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException after any
	 * earlier channels have already been set.
	 */
	public void SetLabelColor(String rgbColor)
	{
		String tempColor = rgbColor.substring(0, 2);
		m_labelRed = Integer.parseInt(tempColor, 16);
		tempColor = rgbColor.substring(2, 4);
		m_labelGreen = Integer.parseInt(tempColor, 16);
		tempColor = rgbColor.substring(4,6);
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
	 * Inverse of SetLabelColor: each channel becomes two lowercase hex digits, zero-padded below
	 * 0x10, so red 5, green 180 and blue 232 give "05b4e8". The two-digit layout holds only while
	 * each channel stays within 0 to 255.
	 */
	public String GetColorString()
	{
		String rgb = "";
		rgb += m_labelRed < 0x10 ? "0" : "";
		rgb += Integer.toHexString(m_labelRed);
		rgb += m_labelGreen < 0x10 ? "0" : "";
		rgb += Integer.toHexString(m_labelGreen);
		rgb += m_labelBlue < 0x10 ? "0" : "";
		rgb += Integer.toHexString(m_labelBlue);
		return rgb;
	}

	/**
	 * Parameters follow the field and getter order: day spans, week spans, month spans, then the
	 * year span.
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
	 * Replaces the contents of the existing vector rather than the reference, so a vector obtained
	 * earlier from GetNamesInView sees the new names.
	 */
	public void SetNamesInView(Vector<String> namesList)
	{
		m_namesInView.removeAllElements();
		m_namesInView.addAll(namesList);
	}

	/**
	 * Returns the live field, not a copy. Changes made by the caller alter these preferences and
	 * are written out by GetUserContents.
	 */
	public Vector<String> GetNamesInView()
	{
		return m_namesInView;
	}

	/**
	 * Removes only the first occurrence; a name not in the list leaves it unchanged.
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
	 * Same in-place refill as SetNamesInView, for the contact view list.
	 */
	public void SetNamesInContactView(Vector<String> namesList)
	{
		m_namesInContactView.removeAllElements();
		m_namesInContactView.addAll(namesList);
	}

	/**
	 * Returns the live contact-view list, not a copy.
	 */
	public Vector<String> GetNamesInContactView()
	{
		return m_namesInContactView;
	}

	/**
	 * Removes only the first matching entry; a missing name changes nothing.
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
	 * Copies every scalar and string setting from otherPrefs but leaves both name lists untouched,
	 * so this object keeps its own viewed names. Strings are shared references, and Java strings
	 * cannot change.
	 */
	public void CopyUserPrefs(WebClientPrefs otherPrefs)
	{
		m_viewStartTime = otherPrefs.m_viewStartTime;
		m_viewEndTime = otherPrefs.m_viewEndTime;
		m_viewIncrement = otherPrefs.m_viewIncrement;
		m_eventinfoorder = otherPrefs.m_eventinfoorder;
		m_eventinfodisplay = otherPrefs.m_eventinfodisplay;
		m_contactinfoorder = otherPrefs.m_contactinfoorder;
		m_contactinfodisplay = otherPrefs.m_contactinfodisplay;
		m_bShowAMPM = otherPrefs.m_bShowAMPM;
		m_bShowSmallIcons = otherPrefs.m_bShowSmallIcons;
		m_bShowTotalContacts = otherPrefs.m_bShowTotalContacts;
		m_bShowTotalAttendees = otherPrefs.m_bShowTotalAttendees;
		m_bShowTotalPersonOnly = otherPrefs.m_bShowTotalPersonOnly;
		
		m_weekViewStartTime = otherPrefs.m_weekViewStartTime;
		m_weekViewEndTime = otherPrefs.m_weekViewEndTime;
		m_weekViewIncrement = otherPrefs.m_weekViewIncrement;
		m_bShowWeekends = otherPrefs.m_bShowWeekends;
		m_weekeventinfoorder = otherPrefs.m_weekeventinfoorder;
		m_weekeventinfodisplay = otherPrefs.m_weekeventinfodisplay;
		m_weekcontactinfoorder = otherPrefs.m_weekcontactinfoorder;
		m_weekcontactinfodisplay = otherPrefs.m_weekcontactinfodisplay;

		m_bWeekShowAMPM = otherPrefs.m_bWeekShowAMPM;
		m_bWeekShowSmallIcons = otherPrefs.m_bWeekShowSmallIcons;
		m_bWeekShowTotalContacts = otherPrefs.m_bWeekShowTotalContacts;
		m_bWeekShowTotalAttendees = otherPrefs.m_bWeekShowTotalAttendees;
		m_bWeekShowTotalPersonOnly = otherPrefs.m_bWeekShowTotalPersonOnly;

		m_montheventinfoorder = otherPrefs.m_montheventinfoorder;
		m_montheventinfodisplay = otherPrefs.m_montheventinfodisplay;
		m_monthcontactinfoorder = otherPrefs.m_monthcontactinfoorder;
		m_monthcontactinfodisplay = otherPrefs.m_monthcontactinfodisplay;

		m_bMonthShowAMPM = otherPrefs.m_bMonthShowAMPM;
		m_bMonthColorText = otherPrefs.m_bMonthColorText;
		m_bMonthColorBullet = otherPrefs.m_bMonthColorBullet;

		m_plannerStartTime = otherPrefs.m_plannerStartTime;
		m_plannerEndTime = otherPrefs.m_plannerEndTime;
		m_plannerDays = otherPrefs.m_plannerDays;

		m_plannereventinfoorder = otherPrefs.m_plannereventinfoorder;
		m_plannereventinfodisplay = otherPrefs.m_plannereventinfodisplay;
		m_plannercontactinfoorder = otherPrefs.m_plannercontactinfoorder;
		m_plannercontactinfodisplay = otherPrefs.m_plannercontactinfodisplay;

		m_bPlannerShowAMPM = otherPrefs.m_bPlannerShowAMPM;
		m_bPlannerShowSmallIcons = otherPrefs.m_bPlannerShowSmallIcons;
		m_bPlannerShowTotalContacts = otherPrefs.m_bPlannerShowTotalContacts;
		m_bPlannerShowTotalAttendees = otherPrefs.m_bPlannerShowTotalAttendees;
		m_bPlannerShowTotalPersonOnly = otherPrefs.m_bPlannerShowTotalPersonOnly;
		
		m_bNotifications = otherPrefs.m_bNotifications;
		m_bNotifyViaEmail = otherPrefs.m_bNotifyViaEmail;
		m_defaultView = otherPrefs.m_defaultView;
		m_bAutoAlarm = otherPrefs.m_bAutoAlarm;
		m_alarmAdvTime = otherPrefs.m_alarmAdvTime;
		m_bInternalAlarm = otherPrefs.m_bInternalAlarm;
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
	 * Writes every setting as an attribute of intoElement, under the names SetContents reads when
	 * nVersion is 14 or more. It then appends one child element per viewed name, tagged viewname0,
	 * viewname1 and so on, and contactviewname0 onward, each holding the name in a name attribute.
	 * The reader stops at the first missing index, so numbering must stay contiguous from 0.
	 */
	public void GetUserContents(XMLElement intoElement)
	{
		intoElement.SetAttribute("viewStart", m_viewStartTime);
		intoElement.SetAttribute("viewEnd", m_viewEndTime);
		intoElement.SetAttribute("viewIncrement", m_viewIncrement);
		intoElement.SetAttribute("eventinfoorder", m_eventinfoorder);
		intoElement.SetAttribute("eventinfodisplay", m_eventinfodisplay);
		intoElement.SetAttribute("contactinfoorder", m_contactinfoorder);
		intoElement.SetAttribute("contactinfodisplay", m_contactinfodisplay);
		intoElement.SetAttribute("showampm", m_bShowAMPM);
		intoElement.SetAttribute("showsmallicons", m_bShowSmallIcons);
		intoElement.SetAttribute("showtotalcontacts", m_bShowTotalContacts);
		intoElement.SetAttribute("showtotalattendees", m_bShowTotalAttendees);
		intoElement.SetAttribute("showtotalpersononly", m_bShowTotalPersonOnly);

		intoElement.SetAttribute("weekViewStart", m_weekViewStartTime);
		intoElement.SetAttribute("weekViewEnd", m_weekViewEndTime);
		intoElement.SetAttribute("weekViewIncrement", m_weekViewIncrement);
		intoElement.SetAttribute("showweekends", m_bShowWeekends);
		intoElement.SetAttribute("weekeventinfoorder", m_weekeventinfoorder);
		intoElement.SetAttribute("weekeventinfodisplay", m_weekeventinfodisplay);
		intoElement.SetAttribute("weekcontactinfoorder", m_weekcontactinfoorder);
		intoElement.SetAttribute("weekcontactinfodisplay", m_weekcontactinfodisplay);
		intoElement.SetAttribute("weekshowampm", m_bWeekShowAMPM);
		intoElement.SetAttribute("weekshowsmallicons", m_bWeekShowSmallIcons);
		intoElement.SetAttribute("weekshowtotalcontacts", m_bWeekShowTotalContacts);
		intoElement.SetAttribute("weekshowtotalattendees", m_bWeekShowTotalAttendees);
		intoElement.SetAttribute("weekshowtotalpersononly", m_bWeekShowTotalPersonOnly);

		intoElement.SetAttribute("montheventinfoorder", m_montheventinfoorder);
		intoElement.SetAttribute("montheventinfodisplay", m_montheventinfodisplay);
		intoElement.SetAttribute("monthcontactinfoorder", m_monthcontactinfoorder);
		intoElement.SetAttribute("monthcontactinfodisplay", m_monthcontactinfodisplay);

		intoElement.SetAttribute("monthshowampm", m_bMonthShowAMPM);
		intoElement.SetAttribute("monthcolortext", m_bMonthColorText);
		intoElement.SetAttribute("monthcolorbullet", m_bMonthColorBullet);

		intoElement.SetAttribute("plannerStart", m_plannerStartTime);
		intoElement.SetAttribute("plannerEnd", m_plannerEndTime);
		intoElement.SetAttribute("plannerDays", m_plannerDays);
		intoElement.SetAttribute("plannereventinfoorder", m_plannereventinfoorder);
		intoElement.SetAttribute("plannereventinfodisplay", m_plannereventinfodisplay);
		intoElement.SetAttribute("plannercontactinfoorder", m_plannercontactinfoorder);
		intoElement.SetAttribute("plannercontactinfodisplay", m_plannercontactinfodisplay);

		intoElement.SetAttribute("plannershowampm", m_bPlannerShowAMPM);
		intoElement.SetAttribute("plannershowsmallicons", m_bPlannerShowSmallIcons);
		intoElement.SetAttribute("plannershowtotalcontacts", m_bPlannerShowTotalContacts);
		intoElement.SetAttribute("plannershowtotalattendees", m_bPlannerShowTotalAttendees);
		intoElement.SetAttribute("plannershowtotalpersononly", m_bPlannerShowTotalPersonOnly);
		intoElement.SetAttribute("defaultView", m_defaultView);

		intoElement.SetAttribute("notifications", m_bNotifications);
		intoElement.SetAttribute("notifyviaemail", m_bNotifyViaEmail);
		intoElement.SetAttribute("autoalarm", m_bAutoAlarm);
		intoElement.SetAttribute("alarmAdvTime", m_alarmAdvTime);
		intoElement.SetAttribute("internalalarm", m_bInternalAlarm);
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

		// Indices start at 0 and rise by one per name, so the reader's index scan finds them all.
		int nameIndex = 0;
		Enumeration names = m_namesInView.elements();
		while (names.hasMoreElements())
		{
			String username = (String)names.nextElement();
			// Elements are created in intoElement's owner document, as DOM requires before
			// appendChild.
			Element owner = intoElement.GetElement().getOwnerDocument().createElement("viewname" + nameIndex);
			XMLElement nameElement = new XMLElement(owner);
			nameElement.SetAttribute("name", username);
			// The child is attached to intoElement itself, which is the direct-child relation the
			// reader checks.
			intoElement.GetElement().appendChild(owner);
			nameIndex++;
		}

		// Contact names restart numbering at 0 under their own tag prefix.
		nameIndex = 0;
		Enumeration contactNames = m_namesInContactView.elements();
		while (contactNames.hasMoreElements())
		{
			String username = (String)contactNames.nextElement();
			Element owner = intoElement.GetElement().getOwnerDocument().createElement("contactviewname" + nameIndex);
			XMLElement nameElement = new XMLElement(owner);
			nameElement.SetAttribute("name", username);
			intoElement.GetElement().appendChild(owner);
			nameIndex++;
		}
	}
	
	/**
	 * Loads settings written by GetUserContents or by older formats; nVersion selects which
	 * attributes exist. At 10 or below, only view times, the weekend flag, planner times and days,
	 * default view, notification and alarm settings and the names are read. From 11 to 13, the
	 * per-view strings are rebuilt from boolean attributes, and from 14 up they are read directly.
	 * From 12, the icon, total, colour, duration, label and recurrence values are also read.
	 */
	public void SetContents(XMLElement fromElement, int nVersion)
	{
		m_viewStartTime = fromElement.GetAttributeAsInteger("viewStart");
		m_viewEndTime = fromElement.GetAttributeAsInteger("viewEnd");
		m_viewIncrement = fromElement.GetAttributeAsInteger("viewIncrement");
		// Read for every version, unlike the other week flags, which need nVersion above 10.
		m_bShowWeekends = fromElement.GetAttributeAsBoolean("showweekends");

		// Per-view strings, AM/PM flags and total flags exist only from format 11; at 10 or below,
		// these fields keep their current values.
		if (nVersion > 10)
		{
			if (nVersion < 14)
			{
				// Rebuilds the flag string in the "SECDLNKU" layout: start, end, contact, a fixed
				// 1 for description, label, attendees, keyword and custom fields. For example,
				// showstarttime and showlabel true with all else false gives "10011000".
				m_eventinfoorder = "SECDLNKU";
				m_eventinfodisplay = fromElement.GetAttributeAsBoolean("showstarttime") ? "1" : "0";
				m_eventinfodisplay += fromElement.GetAttributeAsBoolean("showendtime") ? "1" : "0";
				m_eventinfodisplay += fromElement.GetAttributeAsBoolean("showcontacts") ? "1" : "0";
				m_eventinfodisplay += "1";
				m_eventinfodisplay += fromElement.GetAttributeAsBoolean("showlabel") ? "1" : "0";
				m_eventinfodisplay += fromElement.GetAttributeAsBoolean("showattendees") ? "1" : "0";
				m_eventinfodisplay += fromElement.GetAttributeAsBoolean("showkeyword") ? "1" : "0";
				m_eventinfodisplay += fromElement.GetAttributeAsBoolean("showcustomfields") ? "1" : "0";
			}
			else
			{
				// From 14 on, the four strings are taken as stored, with no check of length or
				// content.
				m_eventinfoorder = fromElement.GetAttribute("eventinfoorder");
				m_eventinfodisplay = fromElement.GetAttribute("eventinfodisplay");
				m_contactinfoorder = fromElement.GetAttribute("contactinfoorder");
				m_contactinfodisplay = fromElement.GetAttribute("contactinfodisplay");
			}
			m_bShowAMPM = fromElement.GetAttributeAsBoolean("showampm");
			if (nVersion < 14)
			{
				// Older formats store only a few contact booleans, mapped here onto an order that
				// places A before H, unlike the constructor default. Name comes from showcontacts,
				// the P and M slots both from showcontactsph, A from showcontactsaddr, H is off,
				// and the 20 remaining slots are off.
				m_contactinfoorder = "NPAHMFEOTSCDWIU1234567890";
				m_contactinfodisplay = fromElement.GetAttributeAsBoolean("showcontacts") ? "1" : "0";
				m_contactinfodisplay += fromElement.GetAttributeAsBoolean("showcontactsph") ? "1" : "0";
				m_contactinfodisplay += fromElement.GetAttributeAsBoolean("showcontactsaddr") ? "1" : "0";
				m_contactinfodisplay += "0";
				m_contactinfodisplay += fromElement.GetAttributeAsBoolean("showcontactsph") ? "1" : "0";
				m_contactinfodisplay += "00000000000000000000";
			}
			// Read for every format from 11 up, whichever string branch was taken.
			m_bShowTotalContacts = fromElement.GetAttributeAsBoolean("showtotalcontacts");
			m_bShowTotalAttendees = fromElement.GetAttributeAsBoolean("showtotalattendees");

			m_weekViewStartTime = fromElement.GetAttributeAsInteger("weekViewStart");
			m_weekViewEndTime = fromElement.GetAttributeAsInteger("weekViewEnd");
			m_weekViewIncrement = fromElement.GetAttributeAsInteger("weekViewIncrement");
			// Week legacy flags use the same layout, with a week prefix on each attribute name.
			if (nVersion < 14)
			{
				m_weekeventinfoorder = "SECDLNKU";
				m_weekeventinfodisplay = fromElement.GetAttributeAsBoolean("weekshowstarttime") ? "1" : "0";
				m_weekeventinfodisplay += fromElement.GetAttributeAsBoolean("weekshowendtime") ? "1" : "0";
				m_weekeventinfodisplay += fromElement.GetAttributeAsBoolean("weekshowcontacts") ? "1" : "0";
				m_weekeventinfodisplay += "1";
				m_weekeventinfodisplay += fromElement.GetAttributeAsBoolean("weekshowlabel") ? "1" : "0";
				m_weekeventinfodisplay += fromElement.GetAttributeAsBoolean("weekshowattendees") ? "1" : "0";
				m_weekeventinfodisplay += fromElement.GetAttributeAsBoolean("weekshowkeyword") ? "1" : "0";
				m_weekeventinfodisplay += fromElement.GetAttributeAsBoolean("weekshowcustomfields") ? "1" : "0";
			}
			else
			{
				m_weekeventinfoorder = fromElement.GetAttribute("weekeventinfoorder");
				m_weekeventinfodisplay = fromElement.GetAttribute("weekeventinfodisplay");
				m_weekcontactinfoorder = fromElement.GetAttribute("weekcontactinfoorder");
				m_weekcontactinfodisplay = fromElement.GetAttribute("weekcontactinfodisplay");
			}
			m_bWeekShowAMPM = fromElement.GetAttributeAsBoolean("weekshowampm");
			if (nVersion < 14)
			{
				m_weekcontactinfoorder = "NPAHMFEOTSCDWIU1234567890";
				m_weekcontactinfodisplay = fromElement.GetAttributeAsBoolean("weekshowcontacts") ? "1" : "0";
				m_weekcontactinfodisplay += fromElement.GetAttributeAsBoolean("weekshowcontactsph") ? "1" : "0";
				m_weekcontactinfodisplay += fromElement.GetAttributeAsBoolean("weekshowcontactsaddr") ? "1" : "0";
				m_weekcontactinfodisplay += "0";
				m_weekcontactinfodisplay += fromElement.GetAttributeAsBoolean("weekshowcontactsph") ? "1" : "0";
				m_weekcontactinfodisplay += "00000000000000000000";
			}
			m_bWeekShowTotalContacts = fromElement.GetAttributeAsBoolean("weekshowtotalcontacts");
			m_bWeekShowTotalAttendees = fromElement.GetAttributeAsBoolean("weekshowtotalattendees");

			// Month legacy flags use the same layout, with a month prefix on each attribute name.
			if (nVersion < 14)
			{
				m_montheventinfoorder = "SECDLNKU";
				m_montheventinfodisplay = fromElement.GetAttributeAsBoolean("monthshowstarttime") ? "1" : "0";
				m_montheventinfodisplay += fromElement.GetAttributeAsBoolean("monthshowendtime") ? "1" : "0";
				m_montheventinfodisplay += fromElement.GetAttributeAsBoolean("monthshowcontacts") ? "1" : "0";
				m_montheventinfodisplay += "1";
				m_montheventinfodisplay += fromElement.GetAttributeAsBoolean("monthshowlabel") ? "1" : "0";
				m_montheventinfodisplay += fromElement.GetAttributeAsBoolean("monthshowattendees") ? "1" : "0";
				m_montheventinfodisplay += fromElement.GetAttributeAsBoolean("monthshowkeyword") ? "1" : "0";
				m_montheventinfodisplay += fromElement.GetAttributeAsBoolean("monthshowcustomfields") ? "1" : "0";
			}
			else
			{
				m_montheventinfoorder = fromElement.GetAttribute("montheventinfoorder");
				m_montheventinfodisplay = fromElement.GetAttribute("montheventinfodisplay");
				m_monthcontactinfoorder = fromElement.GetAttribute("monthcontactinfoorder");
				m_monthcontactinfodisplay = fromElement.GetAttribute("monthcontactinfodisplay");
			}

			m_bMonthShowAMPM = fromElement.GetAttributeAsBoolean("monthshowampm");
			if (nVersion < 14)
			{
				m_monthcontactinfoorder = "NPAHMFEOTSCDWIU1234567890";
				m_monthcontactinfodisplay = fromElement.GetAttributeAsBoolean("monthshowcontacts") ? "1" : "0";
				m_monthcontactinfodisplay += fromElement.GetAttributeAsBoolean("monthshowcontactsph") ? "1" : "0";
				m_monthcontactinfodisplay += fromElement.GetAttributeAsBoolean("monthshowcontactsaddr") ? "1" : "0";
				m_monthcontactinfodisplay += "0";
				m_monthcontactinfodisplay += fromElement.GetAttributeAsBoolean("monthshowcontactsph") ? "1" : "0";
				m_monthcontactinfodisplay += "00000000000000000000";
			}

			// Attributes added in format 12; below that, these flags keep their current values.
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

		boolean bNames;
		boolean bStart;
		boolean bEnd;

		// Two older planner layouts exist. If showtimes is present, one flag covers both start and
		// end and attendees come from showattendees; otherwise, separate plannershow attributes
		// are used. The results matter only for versions 11 to 13.
		if (fromElement.GetElement().hasAttribute("showtimes"))
		{
			bNames = fromElement.GetAttributeAsBoolean("showattendees");
			bStart = fromElement.GetAttributeAsBoolean("showtimes");
			bEnd = bStart;
		}
		else
		{
			bNames = fromElement.GetAttributeAsBoolean("plannershowattendees");
			bStart = fromElement.GetAttributeAsBoolean("plannershowstarttime");
			bEnd = fromElement.GetAttributeAsBoolean("plannershowendtime");
		}
		if (nVersion > 10)
		{
			if (nVersion < 14)
			{
				m_plannereventinfoorder = "SECDLNKU";
				// Same layout as the other views, built from the flags chosen above; showtimes and
				// showattendees true with the rest false gives "11010100".
				m_plannereventinfodisplay = bStart ? "1" : "0";
				m_plannereventinfodisplay += bEnd ? "1" : "0";
				m_plannereventinfodisplay += fromElement.GetAttributeAsBoolean("plannershowcontacts") ? "1" : "0";
				m_plannereventinfodisplay += "1";
				m_plannereventinfodisplay += fromElement.GetAttributeAsBoolean("plannershowlabel") ? "1" : "0";
				m_plannereventinfodisplay += bNames ? "1" : "0";
				m_plannereventinfodisplay += fromElement.GetAttributeAsBoolean("plannershowkeyword") ? "1" : "0";
				m_plannereventinfodisplay += fromElement.GetAttributeAsBoolean("plannershowcustomfields") ? "1" : "0";
			}
			else
			{
				m_plannereventinfoorder = fromElement.GetAttribute("plannereventinfoorder");
				m_plannereventinfodisplay = fromElement.GetAttribute("plannereventinfodisplay");
				m_plannercontactinfoorder = fromElement.GetAttribute("plannercontactinfoorder");
				m_plannercontactinfodisplay = fromElement.GetAttribute("plannercontactinfodisplay");
			}
			m_bPlannerShowAMPM = fromElement.GetAttributeAsBoolean("plannershowampm");
			if (nVersion < 14)
			{
				m_plannercontactinfoorder = "NPAHMFEOTSCDWIU1234567890";
				m_plannercontactinfodisplay = fromElement.GetAttributeAsBoolean("plannershowcontacts") ? "1" : "0";
				m_plannercontactinfodisplay += fromElement.GetAttributeAsBoolean("plannershowcontactsph") ? "1" : "0";
				m_plannercontactinfodisplay += fromElement.GetAttributeAsBoolean("plannershowcontactsaddr") ? "1" : "0";
				m_plannercontactinfodisplay += "0";
				m_plannercontactinfodisplay += fromElement.GetAttributeAsBoolean("plannershowcontactsph") ? "1" : "0";
				m_plannercontactinfodisplay += "00000000000000000000";
			}
		}

		// Default view, notification and alarm settings are read for every version.
		m_defaultView = fromElement.GetAttribute("defaultView");
		m_bNotifications = fromElement.GetAttributeAsBoolean("notifications");
		m_bNotifyViaEmail = fromElement.GetAttributeAsBoolean("notifyviaemail");
		m_bAutoAlarm = fromElement.GetAttributeAsBoolean("autoalarm");
		m_alarmAdvTime = fromElement.GetAttributeAsInteger("alarmAdvTime");
		m_bInternalAlarm = fromElement.GetAttributeAsBoolean("internalalarm");

		// A stored lead time of 0 becomes the 30-minute default, so 0 cannot survive a round trip
		// through XML.
		if (m_alarmAdvTime == 0)
		{
			m_alarmAdvTime = 30;
		}

		// Added in format 12; older data keeps the constructor or current values.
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

		// A fresh vector replaces the old one, so a reference from an earlier GetNamesInView call
		// keeps the previous names.
		m_namesInView = new Vector<String>();
		int nameIndex = 0;
		boolean moreUsers = true;
		// Looks up viewname0, viewname1 and so on until one is missing; a gap in the numbering
		// ends the scan, and later names are ignored.
		while(moreUsers)
		{
			NodeList nodes = fromElement.GetElement().getElementsByTagName("viewname" + nameIndex);
			Element nameElement = null;
			for (int i = 0; i<nodes.getLength(); i++)
			{
				Element testElement = (Element)nodes.item(i);
				// getElementsByTagName searches all descendants, so only a direct child of
				// fromElement is accepted, and nested elements with the same tag are skipped.
				if (testElement.getParentNode().isSameNode(fromElement.GetElement()))
				{
					nameElement = testElement;
					break;
				}
			}

			if (nameElement == null)
			{
				moreUsers = false;
			}
			else
			{
				String username = nameElement.getAttribute("name");
				// Empty names and duplicates are dropped, keeping the first occurrence.
				if ( (username.length() > 0) && (m_namesInView.contains(username) == false))
				{
					m_namesInView.addElement(username);
				}
			}

			nameIndex++;
		}

		nameIndex = 0;
		moreUsers = true;
		m_namesInContactView = new Vector<String>();
		while(moreUsers)
		{
			// Same direct-child index scan as above, for contactviewname elements.
			NodeList nodes = fromElement.GetElement().getElementsByTagName("contactviewname" + nameIndex);
			Element nameElement = null;
			for (int i = 0; i<nodes.getLength(); i++)
			{
				Element testElement = (Element)nodes.item(i);
				if (testElement.getParentNode().isSameNode(fromElement.GetElement()))
				{
					nameElement = testElement;
					break;
				}
			}

			if (nameElement == null)
			{
				moreUsers = false;
			}
			else
			{
				String username = nameElement.getAttribute("name");
				if ( (username.length() > 0) && (m_namesInContactView.contains(username) == false))
				{
					m_namesInContactView.addElement(username);
				}
			}

			nameIndex++;
		}
	}
			
	/**
	 * Loads settings from the userwebclientsettings row whose id is primaryKey, then the viewed
	 * names from usersinview and usersincontactview. Columns are read strictly by position,
	 * advancing nColumn after each read, so the sequence of reads must match the table layout for
	 * the current database version exactly. One extra or missing read shifts every later value. If
	 * no row exists, the settings keep their current values, but the name lists are still
	 * reloaded.
	 */
	public void SetContents(String primaryKey) throws SQLException
	{
		Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
		String sqlCommand = "select * from userwebclientsettings where id = " + primaryKey;
		if (stmt.execute(sqlCommand))
		{
			ResultSet rs = stmt.getResultSet();
			// Column 1 holds the id, the same value CommitToDB writes first in its insert.
			int nColumn = 2;
			if (rs.next())
			{
				m_viewStartTime = rs.getInt(nColumn++);
				m_viewEndTime = rs.getInt(nColumn++);
				m_viewIncrement = rs.getInt(nColumn++);
				m_weekViewStartTime = rs.getInt(nColumn++);
				m_weekViewEndTime = rs.getInt(nColumn++);
				m_weekViewIncrement = rs.getInt(nColumn++);
				m_plannerStartTime = rs.getInt(nColumn++);
				m_plannerEndTime = rs.getInt(nColumn++);
				// Read through OTPSQLMgr.getString rather than rs.getString; the strings below use
				// the same helper.
				m_plannerDays = OTPSQLMgr.getString(rs, nColumn++);
				boolean bNames = false;
				boolean bStart = false;
				boolean bEnd = false;
				boolean bLabel = false;
				boolean bKeyword = false;
				// From version 14, the table holds the 16 order and display strings here. Before
				// that, five booleans for the day view take their place, and the strings are
				// rebuilt further down.
				if (OTPServer.GetServer().GetDBAccess().GetVersion() > 13)
				{
					m_eventinfoorder = OTPSQLMgr.getString(rs, nColumn++);
					m_eventinfodisplay = OTPSQLMgr.getString(rs, nColumn++);
					m_contactinfoorder = OTPSQLMgr.getString(rs, nColumn++);
					m_contactinfodisplay = OTPSQLMgr.getString(rs, nColumn++);
					m_weekeventinfoorder = OTPSQLMgr.getString(rs, nColumn++);
					m_weekeventinfodisplay = OTPSQLMgr.getString(rs, nColumn++);
					m_weekcontactinfoorder = OTPSQLMgr.getString(rs, nColumn++);
					m_weekcontactinfodisplay = OTPSQLMgr.getString(rs, nColumn++);
					m_montheventinfoorder = OTPSQLMgr.getString(rs, nColumn++);
					m_montheventinfodisplay = OTPSQLMgr.getString(rs, nColumn++);
					m_monthcontactinfoorder = OTPSQLMgr.getString(rs, nColumn++);
					m_monthcontactinfodisplay = OTPSQLMgr.getString(rs, nColumn++);
					m_plannereventinfoorder = OTPSQLMgr.getString(rs, nColumn++);
					m_plannereventinfodisplay = OTPSQLMgr.getString(rs, nColumn++);
					m_plannercontactinfoorder = OTPSQLMgr.getString(rs, nColumn++);
					m_plannercontactinfodisplay = OTPSQLMgr.getString(rs, nColumn++);
				}
				else
				{
					bNames = rs.getBoolean(nColumn++);
					bStart = rs.getBoolean(nColumn++);
					bEnd = rs.getBoolean(nColumn++);
					bLabel = rs.getBoolean(nColumn++);
					bKeyword = rs.getBoolean(nColumn++);
				}
				// This column follows either the strings or the five booleans, so nColumn here
				// differs by version.
				m_bShowAMPM = rs.getBoolean(nColumn++);
				// Legacy rebuild of the day event flags in the same SECDLNKU layout as the XML
				// loader. The contact and custom flags come from the two columns that follow
				// showAMPM.
				if (OTPServer.GetServer().GetDBAccess().GetVersion() < 14)
				{
					m_eventinfoorder = "SECDLNKU";
					m_eventinfodisplay = bStart ? "1" : "0";
					m_eventinfodisplay += bEnd ? "1" : "0";
					m_eventinfodisplay += rs.getBoolean(nColumn++) ? "1" : "0";
					m_eventinfodisplay += "1";
					m_eventinfodisplay += bLabel ? "1" : "0";
					m_eventinfodisplay += bNames ? "1" : "0";
					m_eventinfodisplay += bKeyword ? "1" : "0";
					m_eventinfodisplay += rs.getBoolean(nColumn++) ? "1" : "0";
				}
				m_bShowWeekends = rs.getBoolean(nColumn++);
				// The five legacy flag variables are reused for each view, so each view's booleans
				// must be consumed before the next view's are read.
				if (OTPServer.GetServer().GetDBAccess().GetVersion() < 14)
				{
					m_weekeventinfoorder = "SECDLNKU";
					bNames = rs.getBoolean(nColumn++);
					bStart = rs.getBoolean(nColumn++);
					bEnd = rs.getBoolean(nColumn++);
					bLabel = rs.getBoolean(nColumn++);
					bKeyword = rs.getBoolean(nColumn++);
				}
				m_bWeekShowAMPM = rs.getBoolean(nColumn++);
				if (OTPServer.GetServer().GetDBAccess().GetVersion() < 14)
				{
					m_weekeventinfodisplay = bStart ? "1" : "0";
					m_weekeventinfodisplay += bEnd ? "1" : "0";
					m_weekeventinfodisplay += rs.getBoolean(nColumn++) ? "1" : "0";
					m_weekeventinfodisplay += "1";
					m_weekeventinfodisplay += bLabel ? "1" : "0";
					m_weekeventinfodisplay += bNames ? "1" : "0";
					m_weekeventinfodisplay += bKeyword ? "1" : "0";
					m_weekeventinfodisplay += rs.getBoolean(nColumn++) ? "1" : "0";

					m_montheventinfoorder = "SECDLNKU";
					bNames = rs.getBoolean(nColumn++);
					bStart = rs.getBoolean(nColumn++);
					bEnd = rs.getBoolean(nColumn++);
					bLabel = rs.getBoolean(nColumn++);
					bKeyword = rs.getBoolean(nColumn++);
				}
				m_bMonthShowAMPM = rs.getBoolean(nColumn++);
				if (OTPServer.GetServer().GetDBAccess().GetVersion() < 14)
				{
					m_montheventinfodisplay = bStart ? "1" : "0";
					m_montheventinfodisplay += bEnd ? "1" : "0";
					m_montheventinfodisplay += rs.getBoolean(nColumn++) ? "1" : "0";
					m_montheventinfodisplay += "1";
					m_montheventinfodisplay += bLabel ? "1" : "0";
					m_montheventinfodisplay += bNames ? "1" : "0";
					m_montheventinfodisplay += bKeyword ? "1" : "0";
					m_montheventinfodisplay += rs.getBoolean(nColumn++) ? "1" : "0";

					m_plannereventinfoorder = "SECDLNKU";
					bNames = rs.getBoolean(nColumn++);
					bStart = rs.getBoolean(nColumn++);
					bEnd = rs.getBoolean(nColumn++);
					bLabel = rs.getBoolean(nColumn++);
					bKeyword = rs.getBoolean(nColumn++);
				}
				m_bPlannerShowAMPM = rs.getBoolean(nColumn++);
				if (OTPServer.GetServer().GetDBAccess().GetVersion() < 14)
				{
					m_plannereventinfodisplay = bStart ? "1" : "0";
					m_plannereventinfodisplay += bEnd ? "1" : "0";
					m_plannereventinfodisplay += rs.getBoolean(nColumn++) ? "1" : "0";
					m_plannereventinfodisplay += "1";
					m_plannereventinfodisplay += bLabel ? "1" : "0";
					m_plannereventinfodisplay += bNames ? "1" : "0";
					m_plannereventinfodisplay += bKeyword ? "1" : "0";
					m_plannereventinfodisplay += rs.getBoolean(nColumn++) ? "1" : "0";
				}
				m_bNotifications = rs.getBoolean(nColumn++);
				m_defaultView = OTPSQLMgr.getString(rs, nColumn++);
				// Columns from here on exist only from version 11; in older databases, these
				// settings keep their current values.
				if (OTPServer.GetServer().GetDBAccess().GetVersion() > 10)
				{
					if (OTPServer.GetServer().GetDBAccess().GetVersion() < 14)
					{
						// Builds the contact flags in the "NPAHM" layout from the event string's
						// third character (the contact flag at position 2 of SECDLNKU) and the
						// address and phone columns. The address column is read before the phone
						// column, even though phone is appended first. m_eventinfodisplay must
						// already have been built above.
						m_contactinfoorder = "NPAHMFEOTSCDWIU1234567890";
						m_contactinfodisplay = "";
						m_contactinfodisplay += m_eventinfodisplay.charAt(2);
						boolean bContactAddr = rs.getBoolean(nColumn++);
						boolean bContactPh = rs.getBoolean(nColumn++);
						m_contactinfodisplay += (bContactPh ? "1" : "0");
						m_contactinfodisplay += (bContactAddr ? "1" : "0");
						m_contactinfodisplay += "0";
						m_contactinfodisplay += bContactPh ? "1" : "0";
						m_contactinfodisplay += "00000000000000000000";
					}
					// Read for every version from 11, whichever contact rebuild ran.
					m_bShowTotalContacts = rs.getBoolean(nColumn++);
					m_bShowTotalAttendees = rs.getBoolean(nColumn++);

					if (OTPServer.GetServer().GetDBAccess().GetVersion() < 14)
					{
						m_weekcontactinfoorder = "NPAHMFEOTSCDWIU1234567890";
						m_weekcontactinfodisplay = "";
						m_weekcontactinfodisplay += m_weekeventinfodisplay.charAt(2);
						boolean bContactAddr = rs.getBoolean(nColumn++);
						boolean bContactPh = rs.getBoolean(nColumn++);
						m_weekcontactinfodisplay += (bContactPh ? "1" : "0");
						m_weekcontactinfodisplay += (bContactAddr ? "1" : "0");
						m_weekcontactinfodisplay += "0";
						m_weekcontactinfodisplay += bContactPh ? "1" : "0";
						m_weekcontactinfodisplay += "00000000000000000000";
					}
					m_bWeekShowTotalContacts = rs.getBoolean(nColumn++);
					m_bWeekShowTotalAttendees = rs.getBoolean(nColumn++);

					if (OTPServer.GetServer().GetDBAccess().GetVersion() < 14)
					{
						m_monthcontactinfoorder = "NPAHMFEOTSCDWIU1234567890";
						m_monthcontactinfodisplay = "";
						m_monthcontactinfodisplay += m_montheventinfodisplay.charAt(2);
						boolean bContactAddr = rs.getBoolean(nColumn++);
						boolean bContactPh = rs.getBoolean(nColumn++);
						m_monthcontactinfodisplay += (bContactPh ? "1" : "0");
						m_monthcontactinfodisplay += (bContactAddr ? "1" : "0");
						m_monthcontactinfodisplay += "0";
						m_monthcontactinfodisplay += bContactPh ? "1" : "0";
						m_monthcontactinfodisplay += "00000000000000000000";

						m_plannercontactinfoorder = "NPAHMFEOTSCDWIU1234567890";
						m_plannercontactinfodisplay = "";
						m_plannercontactinfodisplay += m_plannereventinfodisplay.charAt(2);
						bContactAddr = rs.getBoolean(nColumn++);
						bContactPh = rs.getBoolean(nColumn++);
						m_plannercontactinfodisplay += (bContactPh ? "1" : "0");
						m_plannercontactinfodisplay += (bContactAddr ? "1" : "0");
						m_plannercontactinfodisplay += "0";
						m_plannercontactinfodisplay += bContactPh ? "1" : "0";
						m_plannercontactinfodisplay += "00000000000000000000";
					}
					m_bNotifyViaEmail = rs.getBoolean(nColumn++);
					m_bAutoAlarm = rs.getBoolean(nColumn++);

					m_alarmAdvTime = rs.getInt(nColumn++);
					// Columns added in version 12, in the same order CommitToDB writes them.
					if (OTPServer.GetServer().GetDBAccess().GetVersion() > 11)
					{
						m_bShowSmallIcons = rs.getBoolean(nColumn++);
						m_bShowTotalPersonOnly = rs.getBoolean(nColumn++);

						m_bWeekShowSmallIcons = rs.getBoolean(nColumn++);
						m_bWeekShowTotalPersonOnly = rs.getBoolean(nColumn++);

						m_bPlannerShowSmallIcons = rs.getBoolean(nColumn++);
						m_bPlannerShowTotalAttendees = rs.getBoolean(nColumn++);
						m_bPlannerShowTotalContacts = rs.getBoolean(nColumn++);
						m_bPlannerShowTotalPersonOnly = rs.getBoolean(nColumn++);

						m_bMonthColorText = rs.getBoolean(nColumn++);
						m_bMonthColorBullet = rs.getBoolean(nColumn++);

						m_eventDuration = rs.getInt(nColumn++);
						m_labelRed = rs.getInt(nColumn++);
						m_labelGreen = rs.getInt(nColumn++);
						m_labelBlue = rs.getInt(nColumn++);

						m_recurDayYears = rs.getInt(nColumn++);
						m_recurDayMonths = rs.getInt(nColumn++);
						m_recurDayWeeks = rs.getInt(nColumn++);
						m_recurWeekYears = rs.getInt(nColumn++);
						m_recurWeekMonths = rs.getInt(nColumn++);
						m_recurWeekWeeks = rs.getInt(nColumn++);
						m_recurMonthYears = rs.getInt(nColumn++);
						m_recurMonthMonths = rs.getInt(nColumn++);
						m_recurYearYears = rs.getInt(nColumn++);
					}

					// The internal alarm column exists only from version 14 and is the last value
					// CommitToDB's insert writes.
					if (OTPServer.GetServer().GetDBAccess().GetVersion() > 13)
					{
						m_bInternalAlarm = rs.getBoolean(nColumn++);
					}
				}
			}
			rs.close();
			rs = null;
		}
		stmt.close();
		stmt = null;

		// Names come back in nameIndex order and pass through OTPUtils.DecodeCharactersForSQL.
		// Unlike the XML loader, empty names and duplicates are kept.
		m_namesInView = new Vector<String>();
		stmt = OTPLocalDB.m_dbConnection.createStatement();
		sqlCommand = "select viewedName, nameIndex from usersinview where userid = " + primaryKey + " order by nameIndex";
		if (stmt.execute(sqlCommand))
		{
			ResultSet rs = stmt.getResultSet();
			while ( rs.next() )
			{
				String username;
				username = OTPUtils.DecodeCharactersForSQL(rs.getString(1));
				m_namesInView.add(username);
			}
			rs.close();
			rs = null;
		}
		stmt.close();
		stmt = null;

		m_namesInContactView = new Vector<String>();
		// When contacts are not active, the contact list is left empty rather than keeping earlier
		// names.
		if (OTPServer.GetServer().ContactsActive())
		{
			stmt = OTPLocalDB.m_dbConnection.createStatement();
			sqlCommand = "select viewedName from usersincontactview where userid = " + primaryKey;
			if (stmt.execute(sqlCommand))
			{
				ResultSet rs = stmt.getResultSet();
				while (rs.next())
				{
					String username;
					username = OTPUtils.DecodeCharactersForSQL(rs.getString(1));
					m_namesInContactView.add(username);
				}
				rs.close();
				rs = null;
			}
			stmt.close();
			stmt = null;
		}
	}

	/**
	 * Reads settings from a row of an older table that the caller has already positioned; this
	 * method does not call next. Only columns 11 to 21 are used, and the planner event order
	 * string is left as it was.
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

		boolean bAttendees = rs.getBoolean(19);
		boolean bShowTime = rs.getBoolean(20);
		// Builds the planner flags in SECDLNKU layout: one time flag for both start and end,
		// contact off, description on, label off, attendees from column 19, keyword and custom
		// off. Example: times shown and attendees hidden gives "11010000".
		m_plannereventinfodisplay = bShowTime ? "1" : "0";
		m_plannereventinfodisplay += bShowTime ? "1" : "0";
		m_plannereventinfodisplay += "010";
		m_plannereventinfodisplay += bAttendees ? "1" : "0";
		m_plannereventinfodisplay += "00";
		m_defaultView = OTPSQLMgr.getString(rs, 21);

		// Names are loaded only when the web client is active; otherwise both lists keep their
		// current contents. Names here are stored as read, without the DecodeCharactersForSQL step
		// used in SetContents(String).
		if (OTPServer.GetServer().WebClientActive())
		{
			m_namesInView = new Vector<String>();
			Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
			String sqlCommand = "select viewedName, nameIndex from usersinview where userid = " + primaryKey + " order by nameIndex";
			if (stmt.execute(sqlCommand))
			{
				ResultSet nameRs = stmt.getResultSet();
				while ( nameRs.next() )
				{
					String username = nameRs.getString(1);
					m_namesInView.add(username);
				}
				nameRs.close();
				nameRs = null;
			}
			stmt.close();
			stmt = null;
		}

		// The contact list is reloaded only when both the web client and contacts are active.
		if (OTPServer.GetServer().WebClientActive() && OTPServer.GetServer().ContactsActive())
		{
			m_namesInContactView = new Vector<String>();
			Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
			String sqlCommand = "select viewedName from usersincontactview where userid = " + primaryKey;
			if (stmt.execute(sqlCommand))
			{
				ResultSet nameRs = stmt.getResultSet();
				while (nameRs.next())
				{
					String username = nameRs.getString(1);
					m_namesInContactView.add(username);
				}
				nameRs.close();
				nameRs = null;
			}
			stmt.close();
			stmt = null;
		}
	}

	/**
	 * Saves the settings to userwebclientsettings, updating the row with this id when bInDB is
	 * true and inserting a new one otherwise; name lists are not saved here. Numbers and booleans
	 * are written into the SQL text, while the 18 strings go through placeholders bound below.
	 */
	public void CommitToDB(String PrimaryKey, boolean bInDB) throws Exception
	{
		String sqlCommand;

		// Each boolean becomes the literal 1 or 0 that is concatenated into the SQL below.
		String notificationsString = Notify() ? "1" : "0";
		String notifyviaemailString = NotifyViaEmail() ? "1" : "0";
		String showWeekendsString = ShowWeekends() ? "1" : "0";
		String showAMPMString = ShowAMPM() ? "1" : "0";
		String showSmallIconsString = ShowSmallIcons() ? "1" : "0";
		String showTotalContactsString = ShowTotalContacts() ? "1" : "0";
		String showTotalAttendeesString = ShowTotalAttendees() ? "1" : "0";
		String showTotalPersonOnlyString = ShowTotalPersonOnly() ? "1" : "0";

		String weekShowAMPMString = WeekShowAMPM() ? "1" : "0";
		String weekShowSmallIconsString = WeekShowSmallIcons() ? "1" : "0";
		String weekShowTotalContactsString = WeekShowTotalContacts() ? "1" : "0";
		String weekShowTotalAttendeesString = WeekShowTotalAttendees() ? "1" : "0";
		String weekShowTotalPersonOnlyString = WeekShowTotalPersonOnly() ? "1" : "0";

		String monthShowAMPMString = MonthShowAMPM() ? "1" : "0";
		String monthColorTextString = MonthColorText() ? "1" : "0";
		String monthColorBulletString = MonthColorBullet() ? "1" : "0";

		String plannerShowAMPMString = PlannerShowAMPM() ? "1" : "0";
		String plannerShowSmallIconsString = PlannerShowSmallIcons() ? "1" : "0";
		String plannerShowTotalContactsString = PlannerShowTotalContacts() ? "1" : "0";
		String plannerShowTotalAttendeesString = PlannerShowTotalAttendees() ? "1" : "0";
		String plannerShowTotalPersonOnlyString = PlannerShowTotalPersonOnly() ? "1" : "0";
		
		String autoAlarmString = AutoAlarm() ? "1" : "0";
		String internalAlarmString = InternalAlarm() ? "1" : "0";

		// bInDB must match whether the row exists, since the update changes only a row with this
		// id.
		if (bInDB)
		{
			sqlCommand = "update userwebclientsettings set viewStartTime = " + Integer.toString(GetViewStart()) 
				+ ", viewEndTime = " + Integer.toString(GetViewEnd()) 
				+ ", viewIncrement = " + Integer.toString(GetViewIncrement())
				+ ", weekviewStartTime = " + Integer.toString(GetWeekViewStart())
				+ ", weekviewEndTime = " + Integer.toString(GetWeekViewEnd())
				+ ", weekviewIncrement = " + Integer.toString(GetWeekViewIncrement())
				+ ", plannerStartTime = " + Integer.toString(GetPlannerStart())
				+ ", plannerEndTime = " + Integer.toString(GetPlannerEnd())
				+ ", plannerDays = ?"
				+ ", eventinfoorder = ?"
				+ ", eventinfodisplay = ?"
				+ ", contactinfoorder = ?"
				+ ", contactinfodisplay = ?"
				+ ", weekeventinfoorder = ?"
				+ ", weekeventinfodisplay = ?"
				+ ", weekcontactinfoorder = ?"
				+ ", weekcontactinfodisplay = ?"
				+ ", montheventinfoorder = ?"
				+ ", montheventinfodisplay = ?"
				+ ", monthcontactinfoorder = ?"
				+ ", monthcontactinfodisplay = ?"
				+ ", plannereventinfoorder = ?"
				+ ", plannereventinfodisplay = ?"
				+ ", plannercontactinfoorder = ?"
				+ ", plannercontactinfodisplay = ?"
				+ ", showAMPM = " + showAMPMString
				+ ", showWeekends = " + showWeekendsString
				+ ", weekshowAMPM = " + weekShowAMPMString
				+ ", monthshowAMPM = " + monthShowAMPMString
				+ ", plannershowAMPM = " + plannerShowAMPMString
				+ ", notifications = " + notificationsString
				+ ", defaultView = ?"
				+ ", showTotalContacts = " + showTotalContactsString
				+ ", showTotalAttendees = " + showTotalAttendeesString
				+ ", weekshowTotalContacts = " + weekShowTotalContactsString
				+ ", weekshowTotalAttendees = " + weekShowTotalAttendeesString
				+ ", notifyviaemail = " + notifyviaemailString
				+ ", autoalarm = " + autoAlarmString
				+ ", alarmadvancetime = " + Integer.toString(GetAlarmAdvTime())
				+ ", showSmallIcons = " + showSmallIconsString
				+ ", showTotalPersonOnly = " + showTotalPersonOnlyString
				+ ", weekshowSmallIcons = " + weekShowSmallIconsString
				+ ", weekshowTotalPersonOnly = " + weekShowTotalPersonOnlyString
				+ ", plannershowSmallIcons = " + plannerShowSmallIconsString
				+ ", plannershowTotalAttendees = " + plannerShowTotalAttendeesString
				+ ", plannershowTotalContacts = " + plannerShowTotalContactsString
				+ ", plannershowTotalPersonOnly = " + plannerShowTotalPersonOnlyString
				+ ", colorEventText = " + monthColorTextString
				+ ", colorBullet = " + monthColorBulletString
				+ ", eventDuration = " + Integer.toString(EventDuration())
				+ ", defaultLabelRed = " + Integer.toString(LabelRed())
				+ ", defaultLabelGreen = " + Integer.toString(LabelGreen())
				+ ", defaultLabelBlue = " + Integer.toString(LabelBlue())
				+ ", recurDayYears = " + Integer.toString(RecurDayYears())
				+ ", recurDayMonths = " + Integer.toString(RecurDayMonths())
				+ ", recurDayWeeks = " + Integer.toString(RecurDayWeeks())
				+ ", recurWeekYears = " + Integer.toString(RecurWeekYears())
				+ ", recurWeekMonths = " + Integer.toString(RecurWeekMonths())
				+ ", recurWeekWeeks = " + Integer.toString(RecurWeekWeeks())
				+ ", recurMonthYears = " + Integer.toString(RecurMonthYears())
				+ ", recurMonthMonths = " + Integer.toString(RecurMonthMonths())
				+ ", recurYearYears = " + Integer.toString(RecurYearYears())
				+ ", internalAlarm = " + internalAlarmString
				+ " where id = " + PrimaryKey;
		}
		else
		{
			// The insert lists no column names, so its values must follow the table's column order
			// exactly. It mirrors the read order of SetContents(String) for version 14 and up,
			// starting with the id.
			sqlCommand = "insert into userwebclientsettings values (" + PrimaryKey + ", "
				+ Integer.toString(GetViewStart()) + ", "
				+ Integer.toString(GetViewEnd()) + ", "
				+ Integer.toString(GetViewIncrement()) + ", "
				+ Integer.toString(GetWeekViewStart()) + ", "
				+ Integer.toString(GetWeekViewEnd()) + ", "
				+ Integer.toString(GetWeekViewIncrement()) + ", "
				+ Integer.toString(GetPlannerStart()) + ", "
				+ Integer.toString(GetPlannerEnd()) + ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", ?"
				+ ", " + showAMPMString
				+ ", " + showWeekendsString
				+ ", " + weekShowAMPMString
				+ ", " + monthShowAMPMString
				+ ", " + plannerShowAMPMString
				+ ", " + notificationsString
				+ ", ?, "
				+ showTotalContactsString + ", "
				+ showTotalAttendeesString + ", "
				+ weekShowTotalContactsString + ", "
				+ weekShowTotalAttendeesString + ", "
				+ notifyviaemailString + ", "
				+ autoAlarmString + ", "
				+ Integer.toString(GetAlarmAdvTime()) + ", "
				+ showSmallIconsString + ", "
				+ showTotalPersonOnlyString + ", "
				+ weekShowSmallIconsString + ", "
				+ weekShowTotalPersonOnlyString + ", "
				+ plannerShowSmallIconsString + ", "
				+ plannerShowTotalAttendeesString + ", "
				+ plannerShowTotalContactsString + ", "
				+ plannerShowTotalPersonOnlyString + ", "
				+ monthColorTextString + ", "
				+ monthColorBulletString + ", "
				+ Integer.toString(EventDuration()) + ", "
				+ Integer.toString(LabelRed()) + ", "
				+ Integer.toString(LabelGreen()) + ", "
				+ Integer.toString(LabelBlue()) + ", "
				+ Integer.toString(RecurDayYears()) + ", "
				+ Integer.toString(RecurDayMonths()) + ", "
				+ Integer.toString(RecurDayWeeks()) + ", "
				+ Integer.toString(RecurWeekYears()) + ", "
				+ Integer.toString(RecurWeekMonths()) + ", "
				+ Integer.toString(RecurWeekWeeks()) + ", "
				+ Integer.toString(RecurMonthYears()) + ", "
				+ Integer.toString(RecurMonthMonths()) + ", "
				+ Integer.toString(RecurYearYears()) + ", "
				+ internalAlarmString + ")";
		}

		// Placeholders are bound in their textual order, which is the same in both statements:
		// plannerDays, the 16 order and display strings view by view, then defaultView. Adding a
		// string column means inserting its placeholder and its setString call at matching
		// positions.
		PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement(sqlCommand);
		int nParam = 1;
		stmt.setString(nParam++, GetPlannerDays());
		stmt.setString(nParam++, m_eventinfoorder);
		stmt.setString(nParam++, m_eventinfodisplay);
		stmt.setString(nParam++, m_contactinfoorder);
		stmt.setString(nParam++, m_contactinfodisplay);
		stmt.setString(nParam++, m_weekeventinfoorder);
		stmt.setString(nParam++, m_weekeventinfodisplay);
		stmt.setString(nParam++, m_weekcontactinfoorder);
		stmt.setString(nParam++, m_weekcontactinfodisplay);
		stmt.setString(nParam++, m_montheventinfoorder);
		stmt.setString(nParam++, m_montheventinfodisplay);
		stmt.setString(nParam++, m_monthcontactinfoorder);
		stmt.setString(nParam++, m_monthcontactinfodisplay);
		stmt.setString(nParam++, m_plannereventinfoorder);
		stmt.setString(nParam++, m_plannereventinfodisplay);
		stmt.setString(nParam++, m_plannercontactinfoorder);
		stmt.setString(nParam++, m_plannercontactinfodisplay);
		stmt.setString(nParam++, GetDefaultView());
		stmt.execute();

		stmt.close();
		stmt = null;
	}
}
