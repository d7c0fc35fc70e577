/*
 * Builds the XML document for a multi-day planner view: one column per day, and for each viewable
 * user either hourly slots or one slot per day holding that user's events. The constructor reads
 * the visible hours, day count and display flags from publish or user preferences, and m_numDays
 * then selects the mode in every method: a whole month, a week variant, or a numeric day count.
 * GetPrevious, GetNext, GetStart, GetEnd and GetDisplayDate derive navigation targets and range
 * bounds from m_requestedDate. CreateXML writes the column headers, runs a single event query for
 * all viewable users, expands recurrences in GetEventsForPeriod, buckets events with
 * GenerateTimeBlocks, and lays out each block's events in GenerateTable. One Calendar is advanced
 * and reset between these steps, so the order of calls matters.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPEventIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.WebClientPrefs;
import com.dalbetec.otserver.db.support.WebClientPublishPrefs;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSession;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * PlannerDisplayGenerator defines the XML format for the planner view.
 *
 */
public class PlannerDisplayGenerator extends CalendarDisplayGenerator {
    /**
     * Names of XML elements and attributes written by CreateXML and GenerateTable: dow and days
     * are column headers, hour is a slot under a day, email and group are user attributes, and
     * hiddenminutes is an event attribute.
     */
    public static final String XML_DOW = "dow";
    public static final String XML_DAYS ="days"; // days of the month
    public static final String XML_PLANNER = "planner";
    public static final String XML_GROUP = "group";
    public static final String XML_EMAIL = "email";
    public static final String XML_HOUR = "hour";
    public static final String XML_EVENT_HIDDEN_MINUTES = "hiddenminutes";

    // data members
    protected String m_numDays;

    /**
     * One slot of the planner, covering m_start up to m_end in epoch milliseconds, with the events
     * placed in it. GenerateTimeBlocks may push m_end out to the latest end among those events.
     */
    private class TimeBlock {
        public long m_start;
        public long m_end;
        public Vector<OTPEvent> m_eventList;

        public TimeBlock(long start, long end) {
            m_start = start;
            m_end = end;
            m_eventList = new Vector<OTPEvent>();
        }
    }

    /**
     * Publish mode reads the publish preferences and always shows AM/PM. It does not set the
     * small-icon or total flags, which only the user-preference branch assigns.
     */
    public PlannerDisplayGenerator(ClientSession session, String date, String width, String height, boolean bPublish) {
        super(session, date, width, height, bPublish);

        m_viewName = "OTPClientPlanner";

        if (m_bPublish) {
            WebClientPublishPrefs prefs = session.GetPubPrefs();

            m_startHour = prefs.GetViewStartHour(false);
            m_startMinute = 0;
            m_endHour = prefs.GetViewEndHour(false);
            // An end hour of 0 stands for midnight at the end of the day, so it becomes 24 and
            // m_endHour - m_startHour stays positive. For example, a start of 8 and an end of 0
            // gives 16 visible hours.
            if (m_endHour==0)
                m_endHour = 24;
            m_endMinute = 0;
            m_endSecond = 0;
            m_numDays = prefs.GetViewNumDays();

            // MonthView reads m_numDays, so it must run after m_numDays is assigned above. Month
            // views always cover the full day in slots of 1440 minutes, while the other views use
            // 60-minute slots.
            if (MonthView()) {
                m_endHour = 24;
                m_startHour = 0;
                m_increment = 24*60;
            } else
                m_increment = 60;

            m_bShowAttendees = prefs.ShowAttendees();
            m_bShowStartTime = prefs.ShowStartTime();
            m_bShowEndTime = prefs.ShowEndTime();
            m_bShowAMPM = true;
            m_bShowLabel = prefs.ShowLabel();
            m_bShowKeyword = prefs.ShowKeyword();
            m_bShowContacts = prefs.ShowContacts();
            m_bShowContactsAddr = prefs.ShowContactsAddr();
            m_bShowContactsPh = prefs.ShowContactsPh();
            m_bShowCustomFields = prefs.ShowCustomFields();

        } else {
            WebClientPrefs prefs = session.GetPrefs();
            
            m_startHour = prefs.GetPlannerStartHour(false);
            m_startMinute = 0;
            m_endHour = prefs.GetPlannerEndHour(false);
            if (m_endHour==0)
                m_endHour = 24;
            m_endMinute = 0;
            m_endSecond = 0;
            m_numDays = prefs.GetPlannerDays();

            // Same month-view override as in the publish branch: hours 0 to 24 and one slot per
            // day.
            if (MonthView()) {
                m_endHour = 24;
                m_startHour = 0;
                m_increment = 24*60;
            } else
                m_increment = 60;

            m_bShowAttendees = prefs.PlannerShowAttendees();
            m_bShowStartTime = prefs.PlannerShowStartTime();
            m_bShowEndTime = prefs.PlannerShowEndTime();
            m_bShowAMPM = prefs.PlannerShowAMPM();
            m_bShowLabel = prefs.PlannerShowLabel();
            m_bShowKeyword = prefs.PlannerShowKeyword();
            m_bShowContacts = prefs.PlannerShowContacts();
            m_bShowContactsAddr = prefs.PlannerShowContactsAddr();
            m_bShowContactsPh = prefs.PlannerShowContactsPh();
            m_bShowCustomFields = prefs.PlannerShowCustomFields();
            m_bShowSmIcons = prefs.PlannerShowSmallIcons();
            m_bShowTotalContacts = prefs.PlannerShowTotalContacts();
            m_bShowTotalAttendees = prefs.PlannerShowTotalAttendees();
            m_bShowTotalPersonOnly = prefs.PlannerShowTotalPersonOnly();
        }
    }

    /**
     * Month-style layout is used for "Full Month" and for the 45, 60 and 90 day counts. It
     * switches the headers to days elements, adds a month element and forces one-day slots.
     */
    public boolean MonthView() {
        if (m_numDays.equals("Full Month") || m_numDays.equals("45") ||
            m_numDays.equals("60") || m_numDays.equals("90"))
            return true;

        return false;
    }

    @Override
    public String GetPrevious() {
        // With no date requested, or one m_dateFormat cannot parse, the calendar keeps the current
        // time in the session time zone.
        Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );

        if (m_requestedDate != null && !m_requestedDate.equals(""))
        try {
            Date reqDate = m_dateFormat.parse(m_requestedDate);
            cal.setTime(reqDate);
        } catch (ParseException e) {
        }

        // Steps back one month, one week for any week mode, or by the numeric day count. Any other
        // m_numDays value must parse as an integer, or Integer.parseInt throws
        // NumberFormatException.
        if (m_numDays.equals("Full Month"))
            cal.add(Calendar.MONTH, -1);
        else if (m_numDays.equals("Weekdays M-F") || m_numDays.equals("Full Week S-S") || m_numDays.equals("Full Week M-S"))
            cal.add(Calendar.DATE, -7);
        else {
            int numDays = Integer.parseInt(m_numDays);
            cal.add(Calendar.DATE, -numDays);
        }

        return m_dateFormat.format(cal.getTime());
    }

    @Override
    public String GetNext() {
        Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );

        if (m_requestedDate != null && !m_requestedDate.equals(""))
        try {
            Date reqDate = m_dateFormat.parse(m_requestedDate);
            cal.setTime(reqDate);
        } catch (ParseException e) {
        }

        // Mirror of GetPrevious: steps forward one month, one week, or by the numeric day count.
        if (m_numDays.equals("Full Month"))
            cal.add(Calendar.MONTH, 1);
        else if (m_numDays.equals("Weekdays M-F") || m_numDays.equals("Full Week S-S") || m_numDays.equals("Full Week M-S"))
            cal.add(Calendar.DATE, 7);
        else {
            int numDays = Integer.parseInt(m_numDays);
            cal.add(Calendar.DATE, numDays);
        }

        return m_dateFormat.format(cal.getTime());
    }

    @Override
    public String GetStart() {
        Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );

        if (m_requestedDate != null && !m_requestedDate.equals(""))
        try {
            Date reqDate = m_dateFormat.parse(m_requestedDate);
            cal.setTime(reqDate);
        } catch (ParseException e) {
        }

        // Aligns the requested date to the first day of the month or to the Monday or Sunday of
        // its week. A numeric count starts on the requested day itself. Unlike GetPrevious and
        // GetNext, the result carries a time of day because it is formatted with m_dateTimeFormat.
        if (m_numDays.equals("Full Month"))
            cal.set(Calendar.DATE, 1);
        else if (m_numDays.equals("Weekdays M-F") || m_numDays.equals("Full Week M-S"))
            SetStartOfWeek(cal, Calendar.MONDAY);
        else if (m_numDays.equals("Full Week S-S"))
            SetStartOfWeek(cal, Calendar.SUNDAY);
        
        SetStartOfDay(cal);

        return m_dateTimeFormat.format(cal.getTime());
    }

    @Override
    public String GetEnd() {
        Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );

        if (m_requestedDate != null && !m_requestedDate.equals(""))
        try {
            Date reqDate = m_dateFormat.parse(m_requestedDate);
            cal.setTime(reqDate);
        } catch (ParseException e) {
        }

        // Moving to day 1 before adding a month avoids clamping at month end. The first of the
        // next month minus one day is then this month's last day, for example the 30th in a 30-day
        // month.
        if (m_numDays.equals("Full Month")) {
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.DATE, -1);
        } else if (m_numDays.equals("Weekdays M-F"))
            SetEndOfWeek(cal, Calendar.FRIDAY);
        else if (m_numDays.equals("Full Week S-S"))
            SetEndOfWeek(cal, Calendar.SATURDAY);
        else if (m_numDays.equals("Full Week M-S"))
            SetEndOfWeek(cal, Calendar.SUNDAY);
        else {
            // The range is inclusive, so a count of 7 starting on the 10th ends on the 16th.
            cal.add(Calendar.DATE, Integer.parseInt(m_numDays)-1);
        }

        SetEndOfDay(cal);

        return m_dateTimeFormat.format(cal.getTime());
    }

    @Override
    public String GetEndFind() {
        // Find searches cover the same range as the view.
        return GetEnd();
    }

    @Override
    public String GetDisplayDate(Calendar cal, Calendar endCal) {
        String form1, form2;
        // Works on a copy so the caller's cal is not moved by the week alignment. endCal is
        // overwritten with the computed last day, except in the full-month case, where it is left
        // untouched.
        Calendar startCal = Calendar.getInstance( m_session.GetTimeZone() );
        startCal.setTime(cal.getTime());

        String displayDate;
        if (m_numDays.equals("Full Month")) {      
            SimpleDateFormat startDate = new SimpleDateFormat("MMMM yyyy");
            
            displayDate = startDate.format(startCal.getTime());
        } else
        {
            int numDays;
            if (m_numDays.equals("Weekdays M-F")) {
                SetStartOfWeek(startCal, Calendar.MONDAY);
                numDays = 5;
            } else if (m_numDays.equals("Full Week S-S")) {
                SetStartOfWeek(startCal, Calendar.SUNDAY);
                numDays = 7;
            } else if (m_numDays.equals("Full Week M-S")) {
                SetStartOfWeek(startCal, Calendar.MONDAY);
                numDays = 7;
            } else
                numDays = Integer.parseInt(m_numDays);

            endCal.setTimeInMillis(startCal.getTimeInMillis());
            endCal.add(Calendar.DATE, numDays-1);

            // The year is printed on both ends when the range crosses a year, only on the end when
            // it crosses a month, and a same-month range prints as the month name and day, a dash,
            // then the end day and year.
            if (startCal.get(Calendar.YEAR)!=endCal.get(Calendar.YEAR)) {
                form1 = "MMMM dd yyyy";
                form2 = "MMMM dd yyyy";
            } else if (startCal.get(Calendar.MONTH)!=endCal.get(Calendar.MONTH)) {
                form1 = "MMMM dd";
                form2 = "MMMM dd yyyy";
            } else {
                form1 = "MMMM dd";
                form2 = "dd yyyy";
            }
            SimpleDateFormat startDate = new SimpleDateFormat(form1);
            SimpleDateFormat endDate = new SimpleDateFormat(form2);
            startDate.setTimeZone(m_session.GetTimeZone());
            endDate.setTimeZone(m_session.GetTimeZone());

            displayDate = startDate.format(startCal.getTime()) + " - " + endDate.format(endCal.getTime());
        }

        return displayDate;
    }

    @Override
    public String GetTimerangeDisplay() {
        String displayString;
        // For example, "7" with hours 8 to 18 gives "7 Day/10 Hr". Week modes show only their
        // name, and a full month shows "Full Month/24 Hr" because month views force hours 0 to 24.
        int nHours = m_endHour - m_startHour;

        if (m_numDays.equals("Full Month"))
            displayString = m_numDays + "/" + Integer.toString(nHours) + " Hr";
        else {
            if (m_numDays.equals("Weekdays M-F") || m_numDays.equals("Full Week S-S") || m_numDays.equals("Full Week M-S"))
                displayString = m_numDays;
            else
                displayString = m_numDays + " Day/" + Integer.toString(nHours) + " Hr";
        }

        return displayString;
    }

    @Override
    public void CreateXML(Document xmlDoc) {
        super.CreateXML(xmlDoc);

        // Published views also carry the page size on the view element.
        if (m_bPublish) {
            m_viewElement.setAttribute("pagewidth", GetPageWidth());
            m_viewElement.setAttribute("pageheight", GetPageHeight());
        }

        // Per-user data goes under a planner element on the document root, while the column
        // headers go on m_viewElement.
        Element rootE = xmlDoc.getDocumentElement();
        Element plannerE = xmlDoc.createElement(XML_PLANNER);
        rootE.appendChild(plannerE);

        Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );

        if (m_requestedDate != null && !m_requestedDate.equals(""))
        try {
            Date reqDate = m_dateFormat.parse(m_requestedDate);
            cal.setTime(reqDate);
        } catch (ParseException e) {
        }

        // This is the requested date as given, not the aligned first day of the week or month.
        plannerE.setAttribute("date", m_dateFormat.format(cal.getTime()));   // <-- Start date for planner
        
        // GetDisplayDate gets a separate calendar to fill, so cal still holds the requested date
        // for the alignment below.
        Calendar endCal = Calendar.getInstance( m_session.GetTimeZone() );
        endCal.setTime(cal.getTime());
        String displayDate = GetDisplayDate(cal, endCal);
        plannerE.setAttribute("display", displayDate);
        
        SimpleDateFormat monthName = new SimpleDateFormat("MMMM");

        StringBuffer monthNameString = new StringBuffer();
        int numDays;
        Date startDate, endDate;

        if (m_numDays.equals("Full Month")) {
            monthNameString.append(monthName.format(cal.getTime()));

            // Walks from day 1 for as long as the month number stays the same, writing one days
            // header per date. numDays ends up as the month length, for example 30.
            int monthNum = cal.get(Calendar.MONTH);
            numDays = 0;
            cal.set(Calendar.DATE, 1);
            SetStartOfDay(cal);
            startDate = cal.getTime();

            while (cal.get(Calendar.MONTH) == monthNum) {
                Element dayE = xmlDoc.createElement(XML_DAYS);
                dayE.setAttribute("value", Integer.toString(cal.get(Calendar.DATE)));  // <-- Days by date of month
                dayE.setAttribute("date", m_dateFormat.format(cal.getTime()));  // <-- Days by full date
                dayE.setAttribute("number", Integer.toString(numDays));  // <-- Column number
                m_viewElement.appendChild(dayE);

                numDays++;
                cal.add(Calendar.DATE, 1);
            }
            // The loop leaves cal on the first day of the next month, so it steps back one day to
            // take the end of the last day as endDate.
            cal.add(Calendar.DATE, -1);
            SetEndOfDay(cal);

            endDate = cal.getTime();
        } else
        {
            if (m_numDays.equals("Weekdays M-F")) {
                SetStartOfWeek(cal, Calendar.MONDAY);
                numDays = 5;
            } else if (m_numDays.equals("Full Week S-S")) {
                SetStartOfWeek(cal, Calendar.SUNDAY);
                numDays = 7;
            } else if (m_numDays.equals("Full Week M-S")) {
                SetStartOfWeek(cal, Calendar.MONDAY);
                numDays = 7;
            } else
                numDays = Integer.parseInt(m_numDays);

            // startDate is the start of the first column and endDate the end of the last column.
            // cal then returns to startDate for the header loop.
            SetStartOfDay(cal);
            startDate = cal.getTime();
            
            cal.add(Calendar.DATE, numDays-1);
            SetEndOfDay(cal);
            endDate = cal.getTime();
            cal.setTime(startDate);

            // The -1 sentinel lets the first month name go in without a separator. Each later
            // month change appends "/" and its name, so a 45-day view that touches three months
            // gets three names.
            int prevMonth = -1;
            SimpleDateFormat dayDate = new SimpleDateFormat("EEEE dd");
            dayDate.setTimeZone(m_session.GetTimeZone());
            for (int i=0; i<numDays; ++i) {
                // Inside this branch, MonthView is true only for the 45, 60 and 90 day counts,
                // which get numbered days headers. Shorter views get weekday headers formatted as
                // "EEEE dd".
                if (MonthView()) {
                    Element dayE = xmlDoc.createElement(XML_DAYS);
                    dayE.setAttribute("value", Integer.toString(cal.get(Calendar.DATE)));  // <-- Days by date of month
                    dayE.setAttribute("date", m_dateFormat.format(cal.getTime()));  // <-- Days by full date
                    dayE.setAttribute("number", Integer.toString(i));  // <-- Column number
                    m_viewElement.appendChild(dayE);
                    
                    if (cal.get(Calendar.MONTH)!=prevMonth) {
                        if (prevMonth!=-1)
                            monthNameString.append("/");;

                        monthNameString.append(monthName.format(cal.getTime()));
                        prevMonth = cal.get(Calendar.MONTH);
                    }
                } else {
                    Element dowE = xmlDoc.createElement(XML_DOW);
                    dowE.setAttribute("name", dayDate.format(cal.getTime()));  // <-- Day of week for each column
                    dowE.setAttribute("date", m_dateFormat.format(cal.getTime()));  // <-- Days by full date
                    m_viewElement.appendChild(dowE);
                }

                cal.add(Calendar.DATE, 1);
            }
        }

        // Only month-style views get a month element, holding the single month name or the
        // "/"-joined names.
        if (MonthView()) {
            Element monthE = xmlDoc.createElement("month");
            monthE.setAttribute("name", monthNameString.toString());
            m_viewElement.appendChild(monthE);
        }

        try {
            String loggedUser = m_session.GetUsername();
            Vector<String> userlist;

            if (m_bPublish) {
                userlist = m_session.GetPubPrefs().GetNamesInView();
            } else {
                userlist = m_session.GetPrefs().GetNamesInView();
            }

            int userCount = 0;
            int nNumHours = m_endHour - m_startHour;
            Date curDate = null;

            long viewStartTime = startDate.getTime();
            long viewEndTime = endDate.getTime();

            // Get eventlist from each users
            Vector<Vector<Object>> usereventLists = new Vector<Vector<Object>>();
            Enumeration<String> usernameEnum;
            String username;
            StringBuffer users = new StringBuffer();
            Vector<String> viewableusers = new Vector<String>();
            usernameEnum = userlist.elements();
            // Keeps each listed name whose owner lets the logged-in user on this server view the
            // schedule, and skips groups. Kept names are joined with tabs for the single event
            // query. Every loop here also stops early once m_Server.Done() is true.
            while (usernameEnum.hasMoreElements() && !m_Server.Done()) {
                username = (String) usernameEnum.nextElement();
                OTPUser user = OTPServer.GetServer().GetUser(username);
                OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(user.GetName(), new OTPName(loggedUser, m_Server.GetServerName()));

                if (sessionuserSlip.CanViewSchedule() && !user.IsGroup()) {
                    if (users.length() > 0) {
                        users.append("\t");
                    }
                    users.append(username);
                    viewableusers.add(username);
                }
            }

            // From here on, only viewable users are iterated, so the per-user event vectors built
            // below line up with this list.
            userlist = viewableusers;

            Vector<Object> sortedEventList = new Vector<Object>();
            // One query covers all kept users. GetEventsForPeriod expands and sorts the results,
            // and the iterator is closed once it has been consumed.
            OTPEventIterator eventList = m_Server.GetDBAccess().GetEvents(startDate, endDate, users.toString(), false);

            sortedEventList = GetEventsForPeriod(startDate, endDate, eventList);
            eventList.close();

            Enumeration<String> userNameEnum = userlist.elements();
            while (userNameEnum.hasMoreElements()  && !m_Server.Done())
            {
                String user = (String) userNameEnum.nextElement();
                Vector<Object> userevents = new Vector<Object>();
                // An event belongs to a user when that user appears among its attendees as
                // "name@server". Filtering the sorted list keeps each user's events in sorted
                // order.
                String attendee = user + "@" + m_Server.GetServerName();
                Enumeration<Object> sortedEnum = sortedEventList.elements();
                while (sortedEnum.hasMoreElements() && !m_Server.Done()) {
                    OTPEvent event = (OTPEvent) sortedEnum.nextElement();
                    if (event.ContainsAttendee(attendee))
                        userevents.add(event);
                }


                // One vector is added per user in userlist order, which is why eventListEnum below
                // can be advanced in step with userListEnum.
                usereventLists.add(userevents);
            }
            Enumeration<Vector<Object>> eventListEnum = usereventLists.elements();
            
            Enumeration<String> userListEnum = userlist.elements();
            while (userListEnum.hasMoreElements() && !m_Server.Done())
            {
                String user = (String) userListEnum.nextElement();
                Element userE = xmlDoc.createElement("user");
                userE.setAttribute("name", user);

                OTPUser thisUser = m_Server.GetUser(user);
                userE.setAttribute(XML_EMAIL, thisUser.GetMailAddress());

                userE.setAttribute(XML_GROUP, thisUser.GetGroupName());
                // Users are numbered from 0 in output order.
                userE.setAttribute("number", Integer.toString(userCount++));
                plannerE.appendChild(userE);

                // GenerateTimeBlocks advances cal as it works, so cal is reset to startDate before
                // the call and again after it.
                cal.setTime(startDate);
                Vector<Object> usersevents = (Vector<Object>) eventListEnum.nextElement();

                // Create a block of data for each hour of each day of our
                // planner display, so the user can see how many
                // events are in a given hour on a given day.
                Vector<TimeBlock> timeBlocks = GenerateTimeBlocks(cal, usersevents, numDays);
                // Blocks come out in the order the loops below use them: nNumHours blocks per day
                // when numDays is under 15, otherwise one per day.
                Enumeration<TimeBlock> tbe = timeBlocks.elements();
                cal.setTime(startDate);

                // Tracks the spring-forward correction across all of this user's days, matching
                // the flag GenerateTimeBlocks keeps.
                boolean bSprangForward = false;

                for (int i=0; i<numDays && !m_Server.Done(); ++i) {
                    curDate = cal.getTime();
                    Element dayE = xmlDoc.createElement("day");
                    dayE.setAttribute("date", m_dateFormat.format(curDate));  // <-- Each day in planner day
                    dayE.setAttribute("number", Integer.toString(i));  // <-- Column # of day
                    userE.appendChild(dayE);

                    // Uses the same 15-day threshold as GenerateTimeBlocks. A full month or a 45,
                    // 60 or 90 day view gets its day's events attached directly to the day
                    // element.
                    if (numDays<15) {
                        int timeCount = 0;
                        for (int j=0; j<nNumHours && !m_Server.Done(); ++j)
                        {
                            TimeBlock curTimeBlock = (TimeBlock) tbe.nextElement();

                            Element hourE = xmlDoc.createElement(XML_HOUR);
                            // The slot label is cal's wall-clock time, and number is the row index
                            // within the day.
                            hourE.setAttribute("value", m_timeFormat.format(cal.getTime()));  // <-- Time of planner slot
                            hourE.setAttribute("number", Integer.toString(timeCount++));  // <-- Row # of planner slot
                            dayE.appendChild(hourE);

                            // Empty slots get only the hour element, with no rows.
                            if (curTimeBlock.m_eventList.size()>0)
                                GenerateTable(xmlDoc, cal.getTime(), hourE, curTimeBlock.m_eventList, viewStartTime, viewEndTime);

                            // Daylight saving: if adding an hour leaves the hour of day unchanged,
                            // the repeated hour is skipped with one more hour. The first time the
                            // hour jumps by more than one, cal steps back one hour so the hour
                            // before the gap is emitted again and the day keeps nNumHours rows.
                            // The flag stops later jumps from being corrected.
                            int hourPrev = cal.get(Calendar.HOUR_OF_DAY);
                            cal.add(Calendar.HOUR, 1);
                            int hourCur = cal.get(Calendar.HOUR_OF_DAY);
                            // Daylight Savings Time
                            if (hourPrev==hourCur) {
                                cal.add(Calendar.HOUR, 1);
                            } else if (hourCur-hourPrev>1) {
                                if (!bSprangForward) {
                                    cal.add(Calendar.HOUR, -1); 
                                    bSprangForward = true;
                                }
                            }
                        }

                        // Back to this day's start time so that the date step below lands on the
                        // same time of the next day.
                        cal.setTime(curDate);
                    } else {
                        // With one block per day, the day element itself receives the rows.
                        TimeBlock curTimeBlock = (TimeBlock) tbe.nextElement();
                        if (curTimeBlock.m_eventList.size()>0) {
                            GenerateTable(xmlDoc, cal.getTime(), dayE, curTimeBlock.m_eventList, viewStartTime, viewEndTime);
                        }
                    }

                    cal.add(Calendar.DATE, 1);
                }
            }

        } catch (IOException e) {
            // Elements already appended before the IOException stay in the document, and the
            // failure is only logged.
            OTPUtils.Log("IO Exception during event collection for web client, collection failed.", 2);
        }
    }

    /**
     * Expands the raw query results into the events and recurrence instances that fall in
     * startDate to endDate. Returns them sorted by OTPEvent's natural ordering, which Arrays.sort
     * requires to be Comparable.
     */
    Vector<Object> GetEventsForPeriod(Date startDate, Date endDate, OTPEventIterator eventList) {
        Calendar calStart = Calendar.getInstance( m_session.GetTimeZone() );
        Calendar calEnd = Calendar.getInstance( m_session.GetTimeZone() );

        Vector<Object> actualEventList = new Vector<Object>();
        while (eventList.hasMoreElements()  && !m_Server.Done()) {
            OTPEvent foundEvent = (OTPEvent) eventList.nextElement();

            // This check is needed as we could get an event out of regular order
            // from the above query, and it gets around a lot of heavy calculation
            // lower down if we know the event actually falls into this time.
            if (foundEvent.TimesIntersect(new DateRange(startDate, endDate))) {
                // The range is walked in day windows, from the start to the end of each day, until
                // a window would end after endDate. That gives one window per displayed day.
                calStart.setTime(startDate);
                calEnd.setTime(startDate);
                SetEndOfDay(calEnd);

                // Split up the period into individual days in order
                // to process recurrance quickly.
                while (calEnd.getTimeInMillis() <= endDate.getTime()) {
                    DateRange dtRange = new DateRange(calStart.getTime(), calEnd.getTime());
                    if (foundEvent.GetRecurringInfo().DoesRepeat()) {
                        // This event meets the criteria of the query, so figure out
                        // all the instances when it occurred that interested us.
                        Vector<EventOccurance> occurances = foundEvent.GetEventOccurances(dtRange);
                        // Each instance is turned into its own event through
                        // ChangeEventToOccurance.
                        if (occurances.size() > 0) {
                            Enumeration<?> occurEnum = occurances.elements();
                            while (occurEnum.hasMoreElements()  && !m_Server.Done()) {
                                EventOccurance evtOccur = (EventOccurance) occurEnum.nextElement();
                                OTPEvent newEvent = foundEvent.ChangeEventToOccurance(evtOccur);

                                // Go through the events we alrady have
                                // and verify that this is not a duplicate
                                // occurrance.  We can have duplicates in
                                // this case because there is overlap in
                                // the dates when we process.
                                boolean bFound = false;
                                // An instance that crosses midnight is found from two adjacent day
                                // windows. Instances with the same event ID, start and end are
                                // therefore kept only once, and each new instance is compared
                                // against every event collected so far.
                                Enumeration<Object> testEnum = actualEventList.elements();
                                while (testEnum.hasMoreElements()) {
                                    OTPEvent testEvent = (OTPEvent) testEnum.nextElement();
                                    if (testEvent.GetEventID().equals(newEvent.GetEventID()) &&
                                        testEvent.GetEventStart().getTime() == newEvent.GetEventStart().getTime() &&
                                        testEvent.GetEventEnd().getTime() == newEvent.GetEventEnd().getTime()) {
                                        bFound = true;
                                    }
                                }
                                
                                if (!bFound) actualEventList.add(newEvent);
                            }
                        }
                    } else {
                        // If the event does not recur we still have to verify
                        // that it falls into the date range since some of them
                        // only had a portion within the date range.
                        if (foundEvent.TimesIntersect(dtRange)) {
                            // A non-recurring event is added at the first day window it touches
                            // and then leaves the window loop.
                            actualEventList.add(foundEvent);

                            // A non-recurring event only needs to be added once,
                            // so the first match from above will be it.
                            break;
                        }
                    }

                    calStart.add(Calendar.DATE, 1);
                    calEnd.add(Calendar.DATE, 1);
                }
            }
        }

        // Sort the collected events.
        Object[] eventArray = actualEventList.toArray();
        // GenerateTimeBlocks depends on this order when it groups overlapping events.
        Arrays.sort(eventArray);
        actualEventList.removeAllElements();

        for (int i=0; i<eventArray.length; ++i) {
            actualEventList.add(eventArray[i]);
        }

        return actualEventList;
    }

    /**
     * Create blocks to store event data.  If NumDays < 15 then we
     * create one block for each displayed hour of each day.  If NumDays
     * >= 15 then one block per day.  This is done because the amount
     * of data in a month will be too much for the client to handle
     * in the case of 45, 60, and 90 day views, it will cause the # of
     * events per hour to be extremely high.
     */
    Vector<TimeBlock> GenerateTimeBlocks(Calendar cal, Vector<Object> eventList, int numDays) {
        // eventList is consumed here: each event is removed once a block takes it, so each event
        // goes into at most one block.
        Vector<TimeBlock> timeBlocks = new Vector<TimeBlock>();

        // Indicates the number of blocks we need based on numDays.
        long count;

        // For example, 7 days with hours 8 to 18 need 70 hourly blocks, while 30 days need 30
        // daily blocks.
        if (numDays<15)
            count = numDays*(m_endHour - m_startHour);
        else
            count = numDays;

        // This assumes the events are sorted inside eventList.  After we span
        // across a time block we remove the events.
        Vector<OTPEvent> handledEvents = new Vector<OTPEvent>();

        // The first block of each day also takes events that started before it, such as events
        // from earlier hours, earlier days or before the view start, so they are not lost.
        boolean bStartOfDay = true;
        boolean bSprangForward = false;
        for (int i=0; i<count  && !m_Server.Done(); ++i) {
            long curTime = cal.getTime().getTime();

            // The block spans m_increment minutes, for example 60 minutes or 86,400,000 ms for a
            // 1440-minute day.
            TimeBlock curTimeBlock = new TimeBlock(curTime, curTime + m_increment*60*1000);
            Enumeration<?> ee = eventList.elements();
            while (ee.hasMoreElements()  && !m_Server.Done()) {
                OTPEvent event = (OTPEvent) ee.nextElement();

                // An event joins the block when it starts before the block end and either starts
                // at or after the block start or this is a day's first block.
                if (((event.GetEventStart().getTime()<curTimeBlock.m_start && !bStartOfDay) ||
                    event.GetEventStart().getTime()>=curTimeBlock.m_end)) {
                    continue;
                }
                else {
                    curTimeBlock.m_eventList.add(event);
                    handledEvents.add(event);

                    // Extends level if needed.
                    if (event.GetEventEnd().getTime() > curTimeBlock.m_end) {
                        // Later events in the list are tested against the extended end. For
                        // example, in a 9:00 block, an event from 9:30 to 11:30 extends the end to
                        // 11:30, and a later event starting at 10:45 then joins this block as
                        // well.
                        curTimeBlock.m_end = event.GetEventEnd().getTime();
                    }
                }
            }
            // Removal happens after the loop so the enumeration is not modified while it is being
            // walked.
            eventList.removeAll(handledEvents);
            handledEvents.removeAllElements();

            timeBlocks.add(curTimeBlock);

            if (numDays<15) {
                int hourPrev = cal.get(Calendar.HOUR_OF_DAY);
                cal.add(Calendar.MINUTE, m_increment);
                int hourCur = cal.get(Calendar.HOUR_OF_DAY);

                // Same daylight-saving correction as in CreateXML, applied only when the step
                // lands on a whole hour, so blocks and hour rows stay aligned.
                if (cal.get(Calendar.MINUTE)==0) {
                    // Daylight Savings Time
                    if (hourPrev==hourCur) {
                        cal.add(Calendar.HOUR, 1);
                    } else if (hourCur-hourPrev>1) { 
                        if (!bSprangForward) {
                            cal.add(Calendar.HOUR, -1);
                            bSprangForward = true;
                        }
                    }
                }

                // Reaching the end hour, or wrapping to 0 when the end is 24, moves cal to the
                // next day's start and marks the next block as a day's first block. With hours 8
                // to 18, the step after the 17:00 block lands on 18:00 and triggers this.
                long curHour = cal.get(Calendar.HOUR_OF_DAY);
                if (curHour>=m_endHour || (curHour==0 && m_endHour==24)) {
                    bStartOfDay = true;
                    SetStartOfDay(cal);

                    // A wrap to hour 0 has already moved cal onto the next date, so only a
                    // non-zero hour needs the extra day.
                    if (curHour!=0)
                        cal.add(Calendar.DATE, 1);
                } else
                    bStartOfDay = false;
            } else {
                cal.add(Calendar.DATE, 1);
            }
        }

        return timeBlocks;
    }

    /**
     * Lays out the events of one time slot in subrows so that
     * overlapping events never share a row, and writes the rows
     * with their events into curE.  Each event gets a start row
     * and a row span; the span is extended over following subrows
     * as long as the event does not overlap them.
     */
    void GenerateTable(Document xmlDoc, Date time, Element curE, Vector<OTPEvent> events, long startOfViewTime, long endOfViewTime) {
        // Setup our row counters, this is an array keeping closely to the vector
        // which contains the list of events for this hour in question.
        int numEvents = events.size();
        // eventRowcnt holds each event's row span and eventStartrow its first subrow, both indexed
        // by position in events.
        int[] eventRowcnt = new int[numEvents];
        int[] eventStartrow = new int[numEvents];
        for (int i=0; i<numEvents  && !m_Server.Done(); ++i) {
            eventRowcnt[i] = 0;
            eventStartrow[i] = 0;
        }

        // For each subrow, these hold the start of its first event and the end of its most recent
        // event.
        Vector<Date> subrowstart = new Vector<Date>();
        Vector<Date> subrowend = new Vector<Date>();
        
        // Run through our list of total events to find
        // the amount of rows needed.
        int subrowcnt = 0;
        // eventCounter follows the position of event in events, so it indexes the two arrays.
        int eventCounter = 0;
        OTPEvent event;
        Date endDate;
        Date startDate;
        Enumeration<OTPEvent> eventEnum = events.elements();
        while (eventEnum.hasMoreElements() && !m_Server.Done()) {
            event = eventEnum.nextElement();

            // The first event opens subrow 0.
            if (subrowcnt == 0) {
                ++eventRowcnt[eventCounter];
                eventStartrow[eventCounter] = subrowcnt;

                endDate = new Date(event.GetEventEnd().getTime());
                subrowend.add( endDate );
                startDate = new Date(event.GetEventStart().getTime());
                subrowstart.add( startDate );
                ++subrowcnt;
            } else {
                // Go through all current rows and see if this event
                // can easily start in one of the existing rows or
                // if we need to add our own.
                boolean bFound = false;
                int subrowCounter = 0;

                // Loop through all available subrows looking
                // for one we can place this event in.
                Enumeration<Date> se = subrowend.elements();
                // First fit: the event goes into the first subrow whose current end is at or
                // before its start. The stored Date is changed in place, which updates that
                // subrow's end in the vector. For example, with A at 9-10, B at 9:30-10:30 and C
                // at 10-11, A opens row 0, B opens row 1, and C reuses row 0, whose end becomes
                // 11.
                while (se.hasMoreElements() && !bFound  && !m_Server.Done()) {
                    endDate = (Date) se.nextElement();
                    if (event.GetEventStart().getTime()>=endDate.getTime()) {
                        bFound = true;
                        eventStartrow[eventCounter] = subrowCounter;
                        ++eventRowcnt[eventCounter];
                        endDate.setTime(event.GetEventEnd().getTime());
                    }
                    ++subrowCounter;
                }

                if (!bFound) {
                    // No existing subrow is free, so start a new one.
                    eventStartrow[eventCounter] = subrowcnt;
                    ++eventRowcnt[eventCounter];

                    endDate = new Date(event.GetEventEnd().getTime());
                    subrowend.add(endDate);
                    startDate = new Date(event.GetEventStart().getTime());
                    subrowstart.add( startDate );
                    ++subrowcnt;
                }
            }

           ++eventCounter;
        }
        
        // Go through all booked events and see how many
        // following subrows each of them can span.
        eventCounter = 0;
        // A subrow counts as free for the event if the event ends by that subrow's first start or
        // starts at or after its last end. Gaps inside a subrow therefore count as occupied.
        Enumeration<OTPEvent> startRowEnum = events.elements();
        while (startRowEnum.hasMoreElements()  && !m_Server.Done()) {
            event = (OTPEvent) startRowEnum.nextElement();
            
            // Verify that we don't intersect with another currently scheduled row
            for (int curSubRow = eventStartrow[eventCounter]+1; curSubRow<subrowcnt  && !m_Server.Done(); ++curSubRow) {
                startDate = (Date) subrowstart.elementAt(curSubRow);
                endDate = (Date) subrowend.elementAt(curSubRow);

                // Only increase the row count if all rows in between have already done their job.
                if (event.GetEventEnd().getTime()<=startDate.getTime() || event.GetEventStart().getTime()>=endDate.getTime()) {
                    // The span grows only while every row since the start row was free. With a
                    // start row of 0: row 1 free gives 1-1==0 and a span of 2; row 2 busy; row 3
                    // free gives 3-2==1, which is not 0, so it is not counted.
                    if(curSubRow-eventRowcnt[eventCounter]==eventStartrow[eventCounter]) 
                        ++eventRowcnt[eventCounter];
                }
            }
            
            ++eventCounter;
        }

        String loggedUser = m_session.GetUsername();
        Calendar tempCal = Calendar.getInstance( m_session.GetTimeZone() );
        // Each row element holds the events whose start row equals its number.
        for (int i=0; i<subrowcnt  && !m_Server.Done(); ++i) {
            Element rowE = xmlDoc.createElement("row");
            rowE.setAttribute("number", Integer.toString(i));
            curE.appendChild(rowE);

            eventCounter = 0;
            Enumeration<OTPEvent> eventEnum2 = events.elements();
            while (eventEnum2.hasMoreElements()  && !m_Server.Done()) {
                event = (OTPEvent) eventEnum2.nextElement();

                if (eventStartrow[eventCounter]==i) {
                    Element eventE = xmlDoc.createElement("event");
                    event.GetEventContents(eventE, m_dateTimeFormat, loggedUser, !m_bPublish);

                    // Calculate offset of this event
                    int offset = (int) ((event.GetEventStart().getTime() - time.getTime())/1000/60);
                    // The offset is in minutes from the slot time, and an event that started
                    // before the slot gets 0. Each whole hour outside the start to end hours is
                    // then subtracted. For example, in an 8-18 view with a 17:00 slot and an event
                    // at 9:30 the next day, 990 minutes minus 14 hidden hours gives 150.
                    if (offset>=0) {
                        tempCal.setTime(time);
                        int curHour = tempCal.get(Calendar.HOUR_OF_DAY);
                        while (event.GetEventStart().getTime( ) > tempCal.getTime().getTime()) {
                            if (curHour>=m_endHour || curHour<m_startHour)
                                offset -= 60;

                            tempCal.add(Calendar.HOUR, 1);
                            curHour = tempCal.get(Calendar.HOUR_OF_DAY);
                        }
                    } else
                        offset = 0;

                    eventE.setAttribute("offset", Integer.toString(offset));
                    eventE.setAttribute("rowspan", Integer.toString(eventRowcnt[eventCounter]));

                    // Calculate number of minutes between the start and end that
                    // this event is hiding when we are pulling events across 
                    // days.  This is because a view that only shows from 9AM to
                    // 5PM would have 16 hours hidden
                    int nHiddenMinutes = 0;
                    // The reference day starts at the start hour of the event's day, or at the
                    // view start when the event began at or before it. The end calendar is that
                    // day at the end hour.
                    Calendar curDayStartCal = Calendar.getInstance( m_session.GetTimeZone() );
                    Calendar curDayEndCal = Calendar.getInstance( m_session.GetTimeZone() );

                    if (event.GetEventStart().getTime()>startOfViewTime) {
                        curDayStartCal.setTime(event.GetEventStart());
                        curDayStartCal.set(Calendar.HOUR_OF_DAY, m_startHour);
                        curDayStartCal.set(Calendar.MINUTE, 0);
                        curDayStartCal.set(Calendar.SECOND, 0);
                        curDayStartCal.set(Calendar.MILLISECOND, 0);
                    } else
                        curDayStartCal.setTimeInMillis(startOfViewTime);

                    curDayEndCal.setTime(curDayStartCal.getTime());
                    curDayEndCal.set(Calendar.HOUR_OF_DAY, m_endHour);

                    // Minutes before the start hour are hidden. For example, an event at 7:00 in
                    // an 8-18 view hides 60 minutes.
                    if (curDayStartCal.getTimeInMillis()>event.GetEventStart().getTime()) {
                        nHiddenMinutes = (int)((curDayStartCal.getTimeInMillis() - event.GetEventStart().getTime())/1000/60);
                    }

                    // Walks one display day at a time from the event's first day until its end or
                    // the view end. Each step adds the gap from that day's end hour, or the event
                    // start if later, to the next day's start hour, capped at the event end. For example, with a 9-17 view, an
                    // event running 15:00 to 11:00 the next day adds 16 hours, 17:00 to 09:00.
                    while (event.GetEventEnd().getTime() > curDayEndCal.getTime().getTime() && curDayEndCal.getTimeInMillis()<endOfViewTime) {
                        curDayStartCal.add(Calendar.DATE, 1);
                        nHiddenMinutes += (int)((OTPUtils.Min(curDayStartCal.getTimeInMillis(), event.GetEventEnd().getTime()) - Math.max(curDayEndCal.getTimeInMillis(), event.GetEventStart().getTime())) / 1000/60);
                        curDayEndCal.add(Calendar.DATE, 1);
                    }

                    // Any part of the event after the view end is also counted as hidden.
                    if (event.GetEventEnd().getTime()>endOfViewTime) {
                        nHiddenMinutes += (int)((event.GetEventEnd().getTime() - endOfViewTime)/1000/60);
                    }

                    eventE.setAttribute(XML_EVENT_HIDDEN_MINUTES, Integer.toString(nHiddenMinutes));
                    
                    rowE.appendChild(eventE);
                }

                ++eventCounter;
            }
        }

    }
}
