/*
 * Renders a month calendar as XML: month elements hold week elements, which hold day elements,
 * each carrying the events on that day. The constructor takes its display flags from either the
 * publishing preferences or the month-view preferences. The getters turn the requested date into
 * navigation and range strings. CreateXML builds a tab-separated list of viewable users, fetches
 * their events once for the whole range and walks that range day by day, filtering the one result
 * per day. SetStartOfMonth and SetEndOfMonth move a calendar to month boundaries and widen to
 * whole weeks except when publishing.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.WebClientPrefs;
import com.dalbetec.otserver.db.support.WebClientPublishPrefs;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSession;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MonthDisplayGenerator extends CalendarDisplayGenerator
{
    public static final String XML_COLOR_TEXT = "colortext";
    public static final String XML_COLOR_BULLET = "colorbullet";  
    public static final String XML_TEXT_WRAP = "textwrap";
    public static final String XML_REDUCED_SPACING = "reducedspacing";    
    
    public static final String MONTH_DATE_PATTERN = "MMMM yyyy";
    
    protected boolean m_bColorText;    
    protected boolean m_bColorBullet;        
    
	public MonthDisplayGenerator( ClientSession session, String date, String width, 
								  String height, boolean bPublish ) 
	{
	    super(session, date, width, height, bPublish);
        m_viewName = "OTPClientMonth";
        
        // The title format is the full month name and a four-digit year, bound to the session's
        // zone.
        m_fullDateFormat = new SimpleDateFormat(MONTH_DATE_PATTERN);
        Calendar clientCal = Calendar.getInstance( m_session.GetTimeZone() );
        m_fullDateFormat.setCalendar(clientCal);
        
        if ( bPublish ) 
        {
            WebClientPublishPrefs prefs = session.GetPubPrefs();
            m_bShowAttendees = prefs.ShowAttendees();
            m_bShowStartTime = prefs.ShowStartTime();
            m_bShowEndTime = prefs.ShowEndTime();
            // Publishing always shows AM/PM; only the interactive month view lets the preference
            // decide.
            m_bShowAMPM = true;
            m_bShowLabel = prefs.ShowLabel();
            m_bShowKeyword = prefs.ShowKeyword();
            m_bShowContacts = prefs.ShowContacts();
            m_bShowCustomFields = prefs.ShowCustomFields();            
            m_bShowContactsAddr = prefs.ShowContactsAddr();           
            m_bShowContactsPh = prefs.ShowContactsPh();
            m_bColorText = prefs.ColorText();
            m_bColorBullet = prefs.ColorBullet();            
        } 
        else 
        {
            WebClientPrefs prefs = session.GetPrefs();
            m_bShowAttendees = prefs.MonthShowAttendees();
            m_bShowStartTime = prefs.MonthShowStartTime();
            m_bShowEndTime = prefs.MonthShowEndTime();
            m_bShowAMPM = prefs.MonthShowAMPM();
            m_bShowLabel = prefs.MonthShowLabel();
            m_bShowKeyword = prefs.MonthShowKeyword();
            m_bShowContacts = prefs.MonthShowContacts();
            m_bShowCustomFields = prefs.MonthShowCustomFields();            
            m_bShowContactsAddr = prefs.MonthShowContactsAddr();
            m_bShowContactsPh = prefs.MonthShowContactsPh();     
            m_bColorText = prefs.MonthColorText();
            m_bColorBullet = prefs.MonthColorBullet();            
        }
	}
    
    public String GetPrevious()
    {
        Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
        // An absent, empty or unparseable requested date leaves the calendar at the current
        // moment, so navigation then works from the current month.
        if ( m_requestedDate != null && ! m_requestedDate.equals("") ) 
        {
            try 
            {
                Date reqDate = m_dateFormat.parse(m_requestedDate);
                cal.setTime(reqDate);
            }
            catch (ParseException pe) {}                
        }
        
        // The result uses m_dateFormat, the same format the request is parsed with, so it can be
        // sent back as the next requested date.
        SetPreviousMonth(cal);
        return ( m_dateFormat.format( cal.getTime() ) );        
    }
    
    public String GetNext()
    {
        Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
        if ( m_requestedDate != null && ! m_requestedDate.equals("") ) 
        {
            try 
            {
                Date reqDate = m_dateFormat.parse(m_requestedDate);
                cal.setTime(reqDate);
            }
            catch (ParseException pe) {}                
        }
        
        SetNextMonth(cal);
        return ( m_dateFormat.format( cal.getTime() ) );        
    }    
    
    public String GetStart()
    {
        Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
        if ( m_requestedDate != null && ! m_requestedDate.equals("") ) 
        {
            try 
            {
                Date reqDate = m_dateFormat.parse(m_requestedDate);
                cal.setTime(reqDate);
            }
            catch (ParseException pe) {}                
        }
        
        // Unlike the navigation getters, this is formatted with date and time. Outside publishing
        // the start is widened to the start of its week.
        SetStartOfMonth(cal, 1);
        return ( m_dateTimeFormat.format( cal.getTime() ) );        
    }    
    
    public String GetEnd()
    {
        Calendar cal = 
            Calendar.getInstance( m_session.GetTimeZone() );
        if ( m_requestedDate != null && ! m_requestedDate.equals("") ) 
        {
            try 
            {
                Date reqDate = m_dateFormat.parse(m_requestedDate);
                cal.setTime(reqDate);
            }
            catch (ParseException pe) {}                
        }
        
        // This mirrors GetStart: it uses the last day of the requested month, extended to the
        // week's end when not publishing.
        SetEndOfMonth(cal, 1);
        return ( m_dateTimeFormat.format( cal.getTime() ) );        
    }  
    
    public String GetEndFind()
    {
        return (GetEnd());
    } 
        
    public void CreateXML( Document xmlDoc )
    {
        super.CreateXML(xmlDoc);
        m_viewElement.setAttribute(XML_COLOR_TEXT, Boolean.toString(m_bColorText));
        m_viewElement.setAttribute(XML_COLOR_BULLET, Boolean.toString(m_bColorBullet));
        
        if ( m_bPublish )
        {    
            m_viewElement.setAttribute(XML_TEXT_WRAP, 
                                Boolean.toString(m_session.GetPubPrefs().UseTextWrap()));                    
            m_viewElement.setAttribute(XML_REDUCED_SPACING, 
                            Boolean.toString( m_session.GetPubPrefs().UseReducedSpacing()));
            
            // for publish, add page width and height
            m_viewElement.setAttribute( "pagewidth", this.GetPageWidth() );
            m_viewElement.setAttribute( "pageheight", this.GetPageHeight() );
        }   
                
        Element rootE = xmlDoc.getDocumentElement();
        Calendar cal = Calendar.getInstance(m_session.GetTimeZone() );
        if ( m_requestedDate != null && ! m_requestedDate.equals("") ) 
        {
            try 
            {
                Date reqDate = m_dateFormat.parse(m_requestedDate);
                cal.setTime(reqDate);
            }
            catch (ParseException pe) {}                
        }
        
        // saveDate remembers the requested day, so cal can be moved to a boundary to measure the
        // range and then put back.
        Date saveDate = cal.getTime();
        
        Calendar calEnd = 
            Calendar.getInstance( m_session.GetTimeZone() );
        
        
        Date endOfMonth = null;
        // Publishing range: calEnd is the end of the day given as the publish view end date, or of
        // the current day if that date does not parse. endOfMonth is the earlier of calEnd and the
        // month's last day. cal returns to the requested day itself, so published output starts
        // there, not on day 1.
        if ( m_bPublish )
        {
            try 
            {
                Date reqDate = 
                    m_dateFormat.parse(m_session.GetPubPrefs().GetViewEndDate());
                calEnd.setTime(reqDate);
            }
            catch (ParseException pe) {}
      
            SetEndOfDay(calEnd);
            
            SetEndOfMonth(cal, 1);
            if (calEnd.getTimeInMillis() < cal.getTimeInMillis())
            {
                endOfMonth = calEnd.getTime();
            } 
            else 
            {
                endOfMonth = cal.getTime();
            }
            cal.setTime(saveDate);
        }
        else
        {
            // Interactive range: calEnd and endOfMonth both become the last grid day, and cal
            // moves to the first grid day, so whole weeks around the month are shown.
            SetEndOfMonth(cal, 1);
            calEnd.setTime(cal.getTime());
            endOfMonth = calEnd.getTime();
            cal.setTime(saveDate);
            SetStartOfMonth(cal, 1);
        }
        
       
        // users to see
        String loggedUser = m_session.GetUsername();
        // Each accepted name is preceded by a tab, so two names give tab, name, tab, name. The
        // whole string is passed to GetEvents.
        StringBuffer userlist = new StringBuffer();
        Vector<String> namesShown = null;
        if ( m_bPublish )
        {
            namesShown = m_session.GetPubPrefs().GetNamesInView();
        }
        else
        {
            namesShown = m_session.GetPrefs().GetNamesInView();
        }
        Enumeration ne = namesShown.elements();
        while (ne.hasMoreElements()) 
        {
            String username = (String)ne.nextElement();
            
            // if someone was deleted from the server, they won't be found, 
            // so their user will be null
            OTPUser user = OTPServer.GetServer().GetUser(username);               
            if (user == null)
            {
                continue;
            }
                        
            // now check to make sure displayed user gives logged user permission.
            OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing( user.GetName(),
                                                                            new OTPName(loggedUser, 
                                                                            m_Server.GetServerName()));
            // A name is kept only if its owner lets the logged-in user view the schedule and it is
            // not a group.
            if (sessionuserSlip.CanViewSchedule() && !user.IsGroup()) 
            {
                userlist.append("\t");
                userlist.append(username);
            }
        }
        String users = userlist.toString();
        
        Date endDate = calEnd.getTime();
        Date startDate = cal.getTime();
        try
        {    
            // All events for all listed users over the whole range come from this one call. Each
            // day below filters this same vector instead of querying again.
            Vector<Object> events = m_Server.GetEvents(startDate, endDate, users, false);            
            
            // Each pass emits one month element. When publishing, the range can span several
            // months, and each month is capped at calEnd. In interactive mode, calEnd starts equal
            // to endOfMonth.
            while (cal.getTimeInMillis() < calEnd.getTimeInMillis())
            {                
                Element monthE = xmlDoc.createElement("month");
                rootE.appendChild(monthE);
                
                // On the first pass this is the requested day; on later passes it is the first day
                // after the previous month's walk.
                monthE.setAttribute("date", m_dateFormat.format(saveDate));
                
                Calendar endCal = 
                    Calendar.getInstance(m_session.GetTimeZone());
                endCal.setTime(endOfMonth);
                String displayDate = GetDisplayDate(cal, endCal);            	
                monthE.setAttribute("display", displayDate);
                
                // daynum starts at the weekday number of the first day shown and is only
                // incremented, across weeks and months, never reset.
                int daynum = cal.get(Calendar.DAY_OF_WEEK);
                while (cal.getTimeInMillis() < endOfMonth.getTime())
                {                
                    Element weekE = xmlDoc.createElement("week");
                    monthE.appendChild(weekE);
                    weekE.setAttribute("date", m_dateFormat.format( cal.getTime() ));
                    
                    boolean bMoreDaysInWeek = true;
                    
                    // A week stops after seven days, after a Saturday, or, when publishing, once
                    // cal passes endOfMonth. A published first week is therefore partial when the
                    // requested day falls mid-week.
                    for ( int d = 0; 
                            (d < 7) && (bMoreDaysInWeek) && (!m_bPublish || (cal.getTimeInMillis() <= endOfMonth.getTime()) ) ; 
                           d++)
                    {                                   		
                        Element dayE = xmlDoc.createElement("day");
                        weekE.appendChild(dayE);
                        dayE.setAttribute("date", 
                                         m_dateFormat.format(cal.getTime()));
                        dayE.setAttribute("num", daynum + "");                    
                        // get events for this day from our collected list
                   
   
                        SetEndOfDay(cal);
                        endDate = cal.getTime();
                        // A fresh enumeration is needed each day because an enumeration over the
                        // shared vector is used up after one pass.
                        Enumeration<Object> eventList = events.elements();
                        Vector actualEventList = GetEventsForDay( startDate,
                                                                  endDate, 
                                                                  eventList );
   
                        Enumeration se = actualEventList.elements();
                        while (se.hasMoreElements() && !m_Server.Done()) 
                        {
                            OTPEvent foundEvent = (OTPEvent)se.nextElement();                  
                            Element eventE = xmlDoc.createElement("event");
                            foundEvent.GetEventContents(eventE, m_dateTimeFormat, loggedUser, !m_bPublish);
                              
                            dayE.appendChild(eventE);
                        }
                        
                        // This is checked before cal moves on, so the day just written decides
                        // whether the week ends.
                        bMoreDaysInWeek = cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY;
                       
                        // cal returns to the start of the day before advancing, so the next
                        // startDate is that day's start.
                        SetStartOfDay(cal);
                        SetNextDay(cal);
                                            	
                        startDate = cal.getTime();
                        daynum++;
                    }
                }
            
                // cal now sits on the first day past the walked month. Its month end, capped at
                // calEnd, bounds the next pass, and cal is then restored to continue from that
                // day.
                saveDate = cal.getTime();
                SetEndOfMonth(cal, 1);
                if (calEnd.getTimeInMillis() < cal.getTimeInMillis())
                {
                    endOfMonth = calEnd.getTime();
                } 
                else 
                {
                    endOfMonth = cal.getTime();
                }
                cal.setTime(saveDate);
            }
        }
        catch ( IOException ioe )
        {
            // An IOException is only logged, at level 2, and the document keeps whatever was
            // appended before it.
            OTPUtils.Log("IO Exception during event collection for web client, collection failed.",
                         2);
        }
    }    
    
    public void SetStartOfMonth(Calendar cal, int weekStartDay) 
    {
        // The calendar steps back one day for each day past the first; for example, day 17 takes
        // 16 steps to reach day 1.
        int rolls = cal.get(Calendar.DATE);
        for (int i = 0; i < rolls - 1; i++ ) 
        {
            SetPreviousDay(cal);
        }
        if ( !m_bPublish ) 
        {
            SetStartOfWeek(cal, weekStartDay);
        }
    }

    public void SetEndOfMonth(Calendar cal, int weekStartDay) 
    {       
        // The calendar advances until the month number changes and then steps back one day. From
        // day 31 of a 31-day month, the first step already leaves the month and the step back
        // returns to day 31.
        int month = cal.get(Calendar.MONTH);      
        do 
        {
            SetNextDay(cal);  
        } while ( cal.get(Calendar.MONTH) == month );     
                                
        SetPreviousDay(cal);
        // Only interactive views extend to the week's end and apply SetStartOfDay; published
        // months end on the month's last day.
        if ( !m_bPublish ) 
        {          
            SetEndOfWeek( cal, weekStartDay);
            SetStartOfDay(cal);
        }
    }     
}
