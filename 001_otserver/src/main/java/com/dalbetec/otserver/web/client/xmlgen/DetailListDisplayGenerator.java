/*
 * Builds the detail-list calendar XML. The constructor copies the session's publish preferences
 * into the inherited display flags and view hours, and CreateXML writes those flags onto the view
 * element. CreateXML then emits one "day" element for each date in the range that has events.
 * Events for every user the logged-in user may view are fetched once for the whole range and then
 * filtered day by day. Within a day, events are either listed flat or nested under alphabetized
 * user or group headings, depending on the group-by preference, and the long loops stop early once
 * the server reports it is done.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.WebClientPublishPrefs;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Public calendar view as a detail list
 */
public class DetailListDisplayGenerator extends CalendarDisplayGenerator 
{
   /**
    * Attribute names for three flags that CreateXML reads straight from the publish preferences
    * rather than from fields.
    */
   public static final String XML_SHOW_DURATION = "showduration";
   public static final String XML_SHOW_SCHEDULEDBY = "showscheduledby"; 
   public static final String XML_SHOW_LINK = "showlink";
       
	//--------------------------------------------------------------------------------
   public DetailListDisplayGenerator(ClientSession session, String date, String width, String height, boolean bPublish)
   {
      // After the inherited setup, the view window and every show-flag are fixed from the
      // session's publish preferences, except AM/PM display, which is always on.
      super(session, date, width, height, bPublish);
   
      m_viewName = "OTPClientDetailList";
      WebClientPublishPrefs prefs = session.GetPubPrefs();     
      m_startHour = prefs.GetViewStartHour(false);
      m_startMinute = prefs.GetViewStartMinute();
      m_endHour = prefs.GetViewEndHour(false);
      m_endMinute = prefs.GetViewEndMinute();
         
      // An end hour of 0 is taken as the end of the day rather than as midnight at its start. For
      // example, a window of 8:00 to 0:00 becomes 8:00 to 24:00 instead of an empty range.
      if (m_endHour == 0)
      {
         m_endHour = 24;
         m_endMinute = 0;
      }

      m_bShowAttendees = prefs.ShowAttendees();
      m_bShowStartTime = prefs.ShowStartTime();
      m_bShowEndTime = prefs.ShowEndTime();
      m_bShowAMPM = true;
      m_bShowLabel = prefs.ShowLabel();
      m_bShowKeyword = prefs.ShowKeyword();
      m_bShowContacts = prefs.ShowContacts();
      m_bShowCustomFields = prefs.ShowCustomFields();
      m_bShowContactsAddr = prefs.ShowContactsAddr();
      m_bShowContactsPh = prefs.ShowContactsPh();
      m_bShowTotalContacts = prefs.ShowTotalContacts();
      m_bShowTotalAttendees = prefs.ShowTotalAttendees();
      m_bShowTotalPersonOnly = prefs.ShowTotalPersonOnly();
   
      m_eventinfoorder = "";
      m_contactinfoorder = "";    
   }
   
	//--------------------------------------------------------------------------------
   @Override
   public void CreateXML(Document xmlDoc)
   {
      // Do the standard generation
      super.CreateXML(xmlDoc);
      
      // Add these properties for detail
      m_viewElement.setAttribute("showattendees", Boolean.toString(m_bShowAttendees));
      m_viewElement.setAttribute("showstarttime", Boolean.toString(m_bShowStartTime));
      m_viewElement.setAttribute("showendtime", Boolean.toString(m_bShowEndTime));
      m_viewElement.setAttribute("showkeyword", Boolean.toString(m_bShowKeyword));                               
      m_viewElement.setAttribute("showcontacts", Boolean.toString(m_bShowContacts));
      m_viewElement.setAttribute("showcontactsaddr", Boolean.toString(m_bShowContactsAddr));
      m_viewElement.setAttribute("showcontactsph", Boolean.toString(m_bShowContactsPh));
      m_viewElement.setAttribute("showcustomfields", Boolean.toString(m_bShowCustomFields));
      // Unlike the attributes above, these three are read from the preferences when CreateXML
      // runs, not from fields set in the constructor.
      m_viewElement.setAttribute(XML_SHOW_DURATION, Boolean.toString(GetPubPrefs().ShowDuration()));
      m_viewElement.setAttribute(XML_SHOW_SCHEDULEDBY, Boolean.toString(GetPubPrefs().ShowScheduledBy()));
      m_viewElement.setAttribute(XML_SHOW_LINK, Boolean.toString(GetPubPrefs().ShowLink()));      
   
      Element rootE = xmlDoc.getDocumentElement();

      // The start calendar defaults to the current moment in the session's time zone. A requested
      // date replaces it only when the date is non-empty and parses with m_dateFormat; a parse
      // failure is ignored, so the list starts today.
      Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
   
      if (m_requestedDate != null && !m_requestedDate.equals(""))
      {
         try
         {
            Date reqDate = m_dateFormat.parse(m_requestedDate);
            cal.setTime(reqDate);
         }
         catch (ParseException pe) { }                                  
      }
   
      // Aligning to the start of the day makes each pass of the loop below cover exactly one
      // calendar day.
      SetStartOfDay(cal);
   
      // The range end comes from the view end-date preference. If that fails to parse, calEnd
      // stays at now and the list runs through today only. If the end falls before the start, the
      // day loop never runs and no day elements are added.
      Calendar calEnd = Calendar.getInstance(m_session.GetTimeZone());
      
      try
      {
         Date reqDate = m_dateFormat.parse(GetPubPrefs().GetViewEndDate());
         calEnd.setTime(reqDate);
      }
      catch (ParseException pe) { }    
   
      SetEndOfDay(calEnd);
   
      String loggedUser = m_session.GetUsername();
   
      // Each viewable name is appended with a tab in front of it. For example, shown names bob and
      // amy, both viewable, give "\tbob\tamy". viewableusers keeps the same names for the grouping
      // pass.
      StringBuffer userlist = new StringBuffer();
      
      Vector<String> viewableusers = new Vector<String>();
   
      // This is the list of users displayed on the web page
      Vector<String> namesShown = GetPubPrefs().GetNamesInView();
   
      Enumeration<String> ne = namesShown.elements();
   
      while (ne.hasMoreElements())
      {
         String userShown = ne.nextElement();
      
         // need to see if logged in user can see the schedule of this user
         OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(new OTPName(userShown, m_Server.GetServerName()), new OTPName(loggedUser, m_Server.GetServerName()));
         // Names the logged-in user may not view are dropped here, so their events are neither
         // fetched nor used to build user or group headings.
         if (sessionuserSlip.CanViewSchedule())
         {
            userlist.append("\t");
            userlist.append(userShown);
            viewableusers.add(userShown);
         }
      }
      
      String users = userlist.toString();
   
      Date endDate = calEnd.getTime();
      Date startDate = cal.getTime();   
            
      try
      {
         // query only the users whose schedules the logged in user may view, over the whole range
         Vector<Object> events = m_Server.GetEvents(startDate, endDate, users, false, false);
         // On each pass, startDate is the day's start and endDate its end, and the events fetched
         // once above are filtered again for that window.
         while (cal.getTimeInMillis() < calEnd.getTimeInMillis())
         {
            // SetEndOfDay moves cal itself, so its start-of-day time is saved and restored. cal
            // must stay at the day's start for the date attribute and for SetNextDay.
            Date saveDate = cal.getTime();
            SetEndOfDay(cal);
            endDate = cal.getTime();
            cal.setTime(saveDate);
                        
            // loop through each and add to document
            Enumeration<Object> eventList = events.elements();
            Vector<Object> actualEventList = GetEventsForDay(startDate, endDate, eventList);
         
            // A day with no events gets no day element at all.
            if (actualEventList.size() > 0)
            {
            	Element dayE = xmlDoc.createElement("day");
            	rootE.appendChild(dayE);
            	dayE.setAttribute("date", m_dateFormat.format(cal.getTime()));
          
               String displayDate = GetDisplayDate(cal, cal);
         	   dayE.setAttribute("display", displayDate);
         
               // 1 groups by user, 2 groups by group
               if (GetPubPrefs().GetGroupBy() == 1 || GetPubPrefs().GetGroupBy() == 2)
               {
                  // group by user or group
                  // sort list of users and groups
            	   Vector<String> sortedUsers = new Vector<String>();
                  // Set when any viewable user has no group, so that a single "No group assigned"
                  // heading is added after the sorted names.
                  boolean bNoGroup = false;
                  /* This finds the actual users that events are attached to */
                  Enumeration<String> vu = viewableusers.elements();
                  while (vu.hasMoreElements() && !(m_Server.Done()))
                  {
                     String user = vu.nextElement();
                  
                     String nameToAdd = "";
                  
                     // in the group by group case, keep groups unique and note users without a group
                     if (GetPubPrefs().GetGroupBy() == 2)
                     {                    
                        // A user the server cannot find contributes neither a group name nor the
                        // no-group flag.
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
                  
                     // Insertion keeps sortedUsers ordered by String.compareTo with no duplicates.
                     // For example, adding "bob" to [amy, carl]: amy is smaller, so count becomes
                     // 1; carl is larger, so bob is inserted at index 1. Adding "amy" again hits
                     // the equal case and is skipped, and a name larger than all others is
                     // appended. The comparison is case-sensitive, so uppercase names sort before
                     // lowercase ones.
                     if (nameToAdd.length() > 0)
                     {
                        // insert in the sorted position
                        int count = 0;
                        boolean bAdded = false;
                        boolean bFoundAlready = false;
                        Enumeration<String> su = sortedUsers.elements();
                        while (su.hasMoreElements() && !(m_Server.Done()))
                        {
                           String testUser = su.nextElement();
                           if (testUser.compareTo(nameToAdd) == 0)
                           {
                              bFoundAlready = true;
                              break;
                           }
                           /*
                              Want to alphabetize them, sort of -- 
                           */
                           if (testUser.compareTo(nameToAdd) > 0)
                           {
                              sortedUsers.insertElementAt(nameToAdd, count);
                              bAdded = true;
                              break;
                           }
                           count++;
                        }
                     
                        if (!bAdded && !bFoundAlready)
                        {
                           sortedUsers.add(nameToAdd);
                        }
                     }
                  }
               
                  // Appended after sorting, so the no-group heading always comes last regardless
                  // of where its text would sort.
                  if (bNoGroup)
                  {
                     sortedUsers.add("No group assigned");
                  }
               
                  Enumeration<String> su = sortedUsers.elements();
                  while (su.hasMoreElements() && !(m_Server.Done()))
                  {
                     String user = su.nextElement();
                  
                  	// The user element is built before it is known whether any event matches, and
                  	// it is attached to the day only if one does.
                  	Element userE = xmlDoc.createElement("user");
                  	userE.setAttribute("name", user);
                     boolean bEventsAdded = false;
                  
                     // get the events for this user 
                     Enumeration<Object> ee = actualEventList.elements();                 
                     while (ee.hasMoreElements() && !(m_Server.Done()))                  
                     {                                           
                        OTPEvent event = (OTPEvent)ee.nextElement();
                        boolean bAddEvent  = false;                     
                     
                        // are we grouping by group?
                        if (GetPubPrefs().GetGroupBy() == 2)
                        {
                           // get the attendees and check their groups
                           Vector<OTPUser> attendees = event.GetEventAttendees();
                           // An event matches a group heading when any attendee belongs to that
                           // group, and it matches the no-group heading when any attendee has no
                           // group. An event whose attendees span several groups is therefore
                           // listed under each of them.
                           Enumeration<OTPUser> ue = attendees.elements();
                           while (ue.hasMoreElements() && !(m_Server.Done()))
                           {
                              OTPUser attendee = ue.nextElement();
                           
                              // does this attendee have a group,
                              if (attendee.InGroup())
                              {                              
                                 // compare name to our target group name
                                 if (user.equals(attendee.GetGroupName()))
                                 {
                                    bAddEvent = true;
                                    break;
                                 }
                              }
                              else
                              {
                                 // does not have a group, only add to "no group" entry
                                 if (user.equals("No group assigned"))
                                 {
                                    bAddEvent = true;
                                 }
                              }
                           }
                        }
                        else
                        {
                           // grouping by user
                           String attendee = user + "@" + m_Server.GetServerName();
                     
                           // In user grouping, the heading name is qualified with this server's
                           // name before the attendee check. An event shared by several viewable
                           // users therefore appears under each of them.
                           bAddEvent = event.ContainsAttendee(attendee);
                        }
                     
                        if (bAddEvent)
                        {
               			   Element eventE = xmlDoc.createElement("event");
                           // The event element is filled from the event itself, using the
                           // date-time format and the logged-in user's name.
                           event.GetEventContents(eventE, m_dateTimeFormat, loggedUser, false);               
                     
               	   		userE.appendChild(eventE);
                           bEventsAdded = true;
                        }
                     }
                  
                     // only add this user if events were added
                     if (bEventsAdded)
                     {
               	   	dayE.appendChild(userE);
                     }
                  }
               }
               else
               {  
            	   // Any group-by value other than 1 or 2 lists the day's events directly under
            	   // the day element, in the order GetEventsForDay returned them.
            	   Enumeration<Object> se = actualEventList.elements();
	               while (se.hasMoreElements() && !(m_Server.Done())) 
	               {
                     OTPEvent foundEvent = (OTPEvent)se.nextElement();         
               		
               	   Element eventE = xmlDoc.createElement("event");
                     foundEvent.GetEventContents(eventE, m_dateTimeFormat, loggedUser, false);
                     dayE.appendChild(eventE);
                  }
               }
            }
            
            // Advances cal to the next day and makes that the next window's start. The loop ends
            // once cal reaches calEnd.
            SetNextDay(cal);
            startDate = cal.getTime();
         }            	
      }      
   	catch (IOException ioe)
   	{
   	   // An IOException inside the try is only logged. Days already appended stay in the document,
   	   // and no further days are added.
   	   OTPUtils.Log("IO Exception during event collection for web client, collection failed.", 2);
      }
   }
}
