/*
 * Builds the detail-list view XML: one "day" element per date with events, from the requested date
 * (or today) through the end date in the publish preferences, showing only users whose schedules
 * the logged-in user may view. The constructor copies display preferences into inherited fields.
 * CreateXML runs the superclass first, fetches every event in the range with one server call, then
 * walks day by day and filters that list in memory for each day. When grouping by person (1) or
 * group (2), each day's events are nested under sorted "user" elements; otherwise they go straight
 * under the day.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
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

public class DetailListDisplayGenerator extends CalendarDisplayGenerator
{
   /*************************** PRIVATE VARIABLES *******************************/

   // XML
   public static final String XML_SHOW_DURATION     = "showduration";
   /**
    * Attribute names written onto the view element in CreateXML, each holding "true" or "false"
    * taken from the publish preferences.
    */
   public static final String XML_SHOW_SCHEDULEDBY  = "showscheduledby";
   public static final String XML_SHOW_LINK         = "showlink";

   /******************************* CONSTRUCTOR *********************************/  

   public DetailListDisplayGenerator(ClientSession session, String date, String width, String height, boolean bPublish)
   {
      // The view name, time window and show flags assigned below are inherited fields.
      super(session, date, width, height, bPublish);

      m_viewName = "OTPClientDetailList";
      WebClientPublishPrefs prefs = session.GetPubPrefs();
      m_startHour = prefs.GetViewStartHour(false);
      m_startMinute = prefs.GetViewStartMinute();
      m_endHour = prefs.GetViewEndHour(false);
      m_endMinute = prefs.GetViewEndMinute();

      // support end times of 12 am; 
      // the day ends at 12 am, which could be converted to 0 hours
      if (m_endHour == 0)
      {
         // The minute is forced to 0 as well, so an end of 0:30 becomes 24:00: the view then runs
         // to midnight instead of ending half an hour into the day.
         m_endHour = 24;
         m_endMinute = 0;
      }

      m_bShowAttendees        = prefs.ShowAttendees();

      m_bShowStartTime        = prefs.ShowStartTime();
      m_bShowEndTime          = prefs.ShowEndTime();
      // AM/PM is always shown, whatever the preferences say.
      m_bShowAMPM             = true;
      m_bShowLabel            = prefs.ShowLabel();
      m_bShowKeyword          = prefs.ShowKeyword();
      m_bShowContacts         = prefs.ShowContacts();
      m_bShowCustomFields     = prefs.ShowCustomFields();
      m_bShowContactsAddr     = prefs.ShowContactsAddr();
      m_bShowContactsPh       = prefs.ShowContactsPh();
      m_bShowTotalContacts    = prefs.ShowTotalContacts();
      m_bShowTotalAttendees   = prefs.ShowTotalAttendees();
      m_bShowTotalPersonOnly  = prefs.ShowTotalPersonOnly();   
   }

   @Override
   public void CreateXML(Document xmlDoc)
   {
      // Must run first, because the code below writes onto m_viewElement and reads the document
      // root, which need to be in place by then.
      super.CreateXML(xmlDoc);

      // attributes
      m_viewElement.setAttribute(XML_SHOW_DURATION,    Boolean.toString(m_session.GetPubPrefs().ShowDuration()));
      m_viewElement.setAttribute(XML_SHOW_SCHEDULEDBY, Boolean.toString(m_session.GetPubPrefs().ShowScheduledBy()));
      m_viewElement.setAttribute(XML_SHOW_LINK,        Boolean.toString(m_session.GetPubPrefs().ShowLink()));

      // Create Day Elements
      Element rootE = xmlDoc.getDocumentElement();
      
      // what's the viewable date range (defaults to today)
      Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
      // If there is no requested date, or it fails to parse, the exception is swallowed and cal
      // keeps the current time, so the range starts today.
      if (m_requestedDate != null && !m_requestedDate.equals(""))   
      {
         try 
         {
            Date reqDate = m_dateFormat.parse(m_requestedDate);
            cal.setTime(reqDate); // set to requested start date
         }
         catch (ParseException e)
         {
         }
      }

      // Clears the time of day so the first day's startDate is midnight.
      SetStartOfDay(cal); // start at 12 am
      Date startDate = cal.getTime();

      Calendar calEnd = Calendar.getInstance(m_session.GetTimeZone());
      try
      {
         // If the end date in the preferences does not parse, calEnd keeps the current time and
         // the range ends today. An end date before the start means the day loop below never runs
         // and no day elements are added.
         Date reqDate = m_dateFormat.parse(m_session.GetPubPrefs().GetViewEndDate());
         calEnd.setTime(reqDate); // set to requested end date
      }
      catch (ParseException e)
      {
      }
      SetEndOfDay(calEnd); // set to last time of day

      String loggedUser = m_session.GetUsername();
      
      // Tab-prefixed list of viewable users passed to GetEvents: for viewable users ann and bob it
      // becomes "\tann\tbob", with a leading tab.
      StringBuffer userlist = new StringBuffer();
      Vector<String> viewableusers = new Vector();

      Vector<String> namesShown = m_session.GetPubPrefs().GetNamesInView();
      Enumeration ne = namesShown.elements();
      while (ne.hasMoreElements())
      {
         String userShown = (String)ne.nextElement();

         // make sure we have permission to view this user's schedule 
         OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(new OTPName (userShown, m_Server.GetServerName()), new OTPName (loggedUser, m_Server.GetServerName()));
         if (sessionuserSlip.CanViewSchedule())  
         {
            userlist.append("\t");
            userlist.append(userShown);

            viewableusers.add(userShown);
         }
      }
      
      String users = userlist.toString();

      Date endDate = calEnd.getTime();
      try
      {
         // One fetch covers the whole range, and each day then filters this same Vector. An
         // IOException here skips every day and goes to the log call below.
         Vector events = m_Server.GetEvents(startDate, endDate, users, false);
         // Each pass handles one day. cal is advanced to the next midnight at the bottom of the
         // loop, and the loop ends once it reaches the end of the last day.
         while (cal.getTimeInMillis() < calEnd.getTimeInMillis())
         {
            // startDate is this day's midnight and endDate is its last moment, so GetEventsForDay
            // narrows the full range down to this one day.
            SetEndOfDay(cal);
            endDate = cal.getTime();

            // all events of the whole range; filtered down to this day below
            Enumeration<Object> eventList = events.elements();

            Vector<Object> actualEventList = GetEventsForDay(startDate, endDate, eventList);
            // Days with no events get no element at all.
            if (actualEventList.size() > 0)
            {
               Element dayE = xmlDoc.createElement("day");
               rootE.appendChild(dayE);
               dayE.setAttribute("date", m_dateFormat.format(cal.getTime()));

               // The same calendar is passed as start and end because each element covers a single
               // day.
               String displayDate = GetDisplayDate(cal, cal);
               dayE.setAttribute("display", displayDate);

               // Values other than 1 or 2 fall through to the flat list in the else branch.
               if (m_session.GetPubPrefs().GetGroupBy() == 1 ||
                   m_session.GetPubPrefs().GetGroupBy() == 2) // group by person or group
               {   
                  Vector<String> sortedUsers = new Vector();
                  
                  // Set when any viewable user exists but belongs to no group. It adds one "No
                  // group assigned" bucket after the sorted names.
                  boolean bNoGroup = false;

                  Enumeration<String> vu = viewableusers.elements();
                  // Loops stop early once m_Server.Done() is true, leaving whatever elements were
                  // already built.
                  while(vu.hasMoreElements() && !m_Server.Done())
                  {
                     String user = (String)vu.nextElement();

                     String nameToAdd = "";

                     if (m_session.GetPubPrefs().GetGroupBy() == 2) //group by group
                     {
                        // In group mode a user whose record is not found adds nothing, because
                        // nameToAdd stays empty.
                        OTPUser otUser = OTPServer.GetServer().GetUser(user);
                        if (otUser != null)
                        {
                           if (otUser.InGroup())
                           {
                              nameToAdd = otUser.GetGroupName();
                           }
                           else
                           {
                              bNoGroup = true;      
                           }
                        }
                     }
                     else
                     {
                        nameToAdd = user;
                     }
                     
                     // Empty names are skipped, which covers both ungrouped users and users that
                     // were not found.
                     if (nameToAdd.length() > 0)
                     {
                        // insert in sorted order, skipping duplicates
                        int count = 0;
                        boolean bAdded = false;
                        boolean bFoundAlready = false;
                        Enumeration<String> su = sortedUsers.elements();
                        while(su.hasMoreElements() && !m_Server.Done())
                        {
                           String testUser = (String)su.nextElement();

                           if (testUser.compareTo(nameToAdd) == 0)
                           {
                              bFoundAlready = true;
                              break;
                           }

                           if (testUser.compareTo(nameToAdd) > 0)
                           {
                              sortedUsers.insertElementAt(nameToAdd, count);
                              bAdded = true;
                              break;
                           }

                           count++;
                        }
                        // Reached when every existing name is smaller, or the list is empty, so
                        // the new name goes on the end.
                        if (bAdded == false && bFoundAlready == false)
                        {
                           sortedUsers.add(nameToAdd);
                        }

                     }
                  }

                  if (bNoGroup == true)
                  {
                     // Appended after sorting, so this bucket always comes last.
                     sortedUsers.add("No group assigned");
                  }
                  
                  Enumeration<String> su = sortedUsers.elements();
                  while(su.hasMoreElements() && !m_Server.Done())
                  {
                     String user = (String)su.nextElement();
                  
                     // create new user element
                     Element userE = xmlDoc.createElement("user");
                     userE.setAttribute("name", user);
                     // A user element is attached to the day only if at least one event matched
                     // it, so empty buckets are dropped.
                     boolean bEventsAdded = false;
                     
                     Enumeration<Object> ee = actualEventList.elements();
                     while(ee.hasMoreElements() && !m_Server.Done())
                     {
                        OTPEvent event = (OTPEvent)ee.nextElement();
                        
                        boolean bAddEvent = false;
                        // In group mode an event matches a bucket if any attendee is in that
                        // group. The "No group assigned" bucket matches any event with an
                        // ungrouped attendee, so one event can appear under several buckets.
                        if (m_session.GetPubPrefs().GetGroupBy() == 2) // group by group
                        {
                           // get the attendees list from the event and check for whether 
                           // the user is in group X or no group
                           
                           Vector<OTPUser> attendees = event.GetEventAttendees();
                           Enumeration<OTPUser> ue = attendees.elements();
                           while (ue.hasMoreElements() && !m_Server.Done())
                           {
                              OTPUser attendee = ue.nextElement();
                              
                              if (attendee.InGroup())
                              {
                                 if (user.equals(attendee.GetGroupName()))
                                 {
                                    bAddEvent = true;
                                    break;
                                 }
                              }
                              else
                              {
                                 if (user.equals("No group assigned"))
                                 {
                                    bAddEvent = true;
                                 }
                              }
                           }
                        }
                        else // group by person
                        {
                           // In person mode attendees are matched by their fully qualified
                           // "name@server" form.
                           String attendee = user + "@" + m_Server.GetServerName();
                           bAddEvent = event.ContainsAttendee(attendee);
                        }
                           
                        if (bAddEvent)
                        {
                           Element eventE = xmlDoc.createElement("event");
                           event.GetEventContents(eventE, m_dateTimeFormat, loggedUser, false);
                           userE.appendChild(eventE);
                           
                           bEventsAdded = true;
                        }
                     }

                     if (bEventsAdded)
                     {
                        dayE.appendChild(userE);
                     }
                  }
                  
               }
               else
               {
                  // add the events for this day to the event list.
                  Enumeration<Object> se = actualEventList.elements();
                  while(se.hasMoreElements() && !m_Server.Done())
                  {
                     OTPEvent foundEvent = (OTPEvent)se.nextElement();

                     // create new event element
                     Element eventE = xmlDoc.createElement("event");
                     foundEvent.GetEventContents(eventE, m_dateTimeFormat, loggedUser, false);
                     dayE.appendChild(eventE);
                  }
               }
            }
            
            // SetEndOfDay at the top of the loop moved cal to the day's end, so it is reset to
            // midnight before advancing. That makes startDate the next day's midnight.
            SetStartOfDay(cal);
            SetNextDay(cal);
            startDate = cal.getTime();
         }
      }
      catch (IOException ioe)
      {
         // Day elements added before the failure stay in the document, but no further days are
         // produced.
         OTPUtils.Log("IO Exception during event collection for web client, collection failed.", 2);
      }
   }
}
