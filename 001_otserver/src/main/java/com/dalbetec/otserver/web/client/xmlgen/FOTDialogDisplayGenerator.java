/*
 * Builds the XML model for the find-open-time dialog on top of the base dialog content. It first
 * echoes the requested start, end and repeat-until values and the view into an options element.
 * Then it fills one list element with fixed day-filter and repeat choices, the names in the user's
 * view that the session user may add events to, the group list, and the other users on this server
 * that the session user may both view and add to. Each user item's value packs group name, notes
 * and a yes/no notes-display flag joined by ":|%".
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Dialog generator whose constructor only stores the request values; all output is produced in
 * CreateXML.
 */
public class FOTDialogDisplayGenerator extends DialogDisplayGenerator
{
   /**
    * The four request strings are written unchanged as attributes of the options element; no
    * parsing or checking is done here.
    */
   private String m_startDate;
   private String m_endDate;
   private String m_repeatUntilDate;
   private String m_view;

   /**
    * Attribute names for the options element; the view attribute uses the literal "view" instead
    * of a constant.
    */
   public static final String XML_STARTDATETIME = "startdatetime";
   public static final String XML_ENDDATETIME = "enddatetime";
   public static final String XML_REPEATUNTIL = "repeatuntil";
   public static final String XML_VIEWEDNAMES = "viewednames";

   public FOTDialogDisplayGenerator(ClientSession session, String startdate, String enddate, String repeatuntildate, String view)
   {
      super(session);
      m_startDate = startdate;
      m_endDate = enddate;
      m_repeatUntilDate = repeatuntildate;
      m_view = view;
   }

   public String GetRootName()
   {
      return "fotdialog";
   }

   public String GetDisplayName()
   {
      // Title is the server's application name followed by " Find Open Time".
      String name = OTPServer.GetServer().fAppName + " Find Open Time";
      return name;
   }

   public String GetAction()
   {
      // Form target path the dialog submits to.
      return "/otweb/OTPClientFOT";
   }

   public void CreateXML(Document xmlDoc)
   {
      // The base content is added first, so the root element read on the next line already holds
      // it.
      super.CreateXML(xmlDoc);
      Element rootE = xmlDoc.getDocumentElement();
      Element optionE;
      optionE = xmlDoc.createElement("options");
      rootE.appendChild(optionE);
      optionE.setAttribute(XML_STARTDATETIME, m_startDate);
      optionE.setAttribute(XML_ENDDATETIME, m_endDate);
      optionE.setAttribute(XML_REPEATUNTIL, m_repeatUntilDate);
      optionE.setAttribute("view", m_view);
      Element listE = xmlDoc.createElement("list");
      rootE.appendChild(listE);
      // Day-filter choices use values 0 to 9: 0 all days, 1 weekdays, 2 weekends, then 3 to 9 for
      // Sunday through Saturday in order.
      Element listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "days");
      listItemE.setAttribute("value", "0");
      listItemE.setAttribute("display", "All Days");
      listE.appendChild(listItemE);
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "days");
      listItemE.setAttribute("value", "1");
      listItemE.setAttribute("display", "Weekdays");
      listE.appendChild(listItemE);
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "days");
      listItemE.setAttribute("value", "2");
      listItemE.setAttribute("display", "Weekends");
      listE.appendChild(listItemE);
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "days");
      listItemE.setAttribute("value", "3");
      listItemE.setAttribute("display", "Sunday");
      listE.appendChild(listItemE);
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "days");
      listItemE.setAttribute("value", "4");
      listItemE.setAttribute("display", "Monday");
      listE.appendChild(listItemE);
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "days");
      listItemE.setAttribute("value", "5");
      listItemE.setAttribute("display", "Tuesday");
      listE.appendChild(listItemE);
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "days");
      listItemE.setAttribute("value", "6");
      listItemE.setAttribute("display", "Wednesday");
      listE.appendChild(listItemE);
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "days");
      listItemE.setAttribute("value", "7");
      listItemE.setAttribute("display", "Thursday");
      listE.appendChild(listItemE);
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "days");
      listItemE.setAttribute("value", "8");
      listItemE.setAttribute("display", "Friday");
      listE.appendChild(listItemE);
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "days");
      listItemE.setAttribute("value", "9");
      listItemE.setAttribute("display", "Saturday");
      listE.appendChild(listItemE);
      // Repeat choices use values 0 to 4: none, daily, weekly, monthly, yearly.
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "repeat");
      listItemE.setAttribute("value", "0");
      listItemE.setAttribute("display", "Don't Repeat");
      listE.appendChild(listItemE);
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "repeat");
      listItemE.setAttribute("value", "1");
      listItemE.setAttribute("display", "Daily");
      listE.appendChild(listItemE);
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "repeat");
      listItemE.setAttribute("value", "2");
      listItemE.setAttribute("display", "Weekly");
      listE.appendChild(listItemE);
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "repeat");
      listItemE.setAttribute("value", "3");
      listItemE.setAttribute("display", "Monthly");
      listE.appendChild(listItemE);
      listItemE = xmlDoc.createElement("listitem");
      listItemE.setAttribute("type", "repeat");
      listItemE.setAttribute("value", "4");
      listItemE.setAttribute("display", "Yearly");
      listE.appendChild(listItemE);
      // Looked up once; its name is the grantee in each viewed user's sharing check below.
      OTPUser loggeduser = OTPServer.GetServer().GetUser(m_session.GetUsername());
      // Names the user currently has in view; reused later so that these names are not listed
      // again as resources.
      Vector<String> names = GetPrefs().GetNamesInView();
      Enumeration<String> ne = names.elements();
      while (ne.hasMoreElements())
      {
         String username = ne.nextElement();
         OTPUser user = OTPServer.GetServer().GetUser(username);
         // Sharing is read from the viewed user towards the logged-in user, and only add-event
         // permission decides whether the name becomes a "selected" item.
         OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(user.GetName(), loggeduser
               .GetName());
         if (sessionuserSlip.CanAddEvents())
         {
            listItemE = xmlDoc.createElement("listitem");
            listItemE.setAttribute("type", "selected");
            // For example, group "Sales", notes "Room 2" and notes shown gives "Sales:|%Room
            // 2:|%yes".
            listItemE.setAttribute("value", user.GetGroupName() + ":|%" + user.GetNotes() + ":|%"
                  + (user.DisplayNotes() ? "yes" : "no"));
            listItemE.setAttribute("display", username);
            listE.appendChild(listItemE);
         }
      }
      String loggedUser = m_session.GetUsername();
      // Groups go into the same list, with the flag passed as true here and false in the search
      // dialog.
      AddGroupList(xmlDoc, listE, loggedUser, true);
      // A null server name turns off the same-server filter below.
      String serverName = m_Server.GetServerName();
      try
      {
         OTPUserIterator useriter = m_Server.GetDBAccess().GetOTPUserIterator(true, false);
         // The loop also stops early once the server reports Done, leaving a partial resource
         // list.
         while (useriter.hasMoreElements() && OTPServer.GetServer().Done() == false)
         {
            OTPUser otpUser = (OTPUser) useriter.nextElement();
            String username = otpUser.GetUserName();
            OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(otpUser.GetName(),
                  new OTPName(loggedUser, m_Server.GetServerName()));
            // A user is skipped if they are on another server (checked only when serverName is
            // set), if either view or add-event permission is missing, or if they are already a
            // selected viewed name. That way no name appears both as "selected" and as "resource".
            if ((serverName != null && otpUser.GetServerName().equals(serverName) == false)
                  || sessionuserSlip.CanViewSchedule() == false
                  || sessionuserSlip.CanAddEvents() == false || names.contains(username) == true)
            {
               continue;
            }
            listItemE = xmlDoc.createElement("listitem");
            listItemE.setAttribute("type", "resource");
            listItemE.setAttribute("value", otpUser.GetGroupName() + ":|%" + otpUser.GetNotes()
                  + ":|%" + (otpUser.DisplayNotes() ? "yes" : "no"));
            listItemE.setAttribute("display", username);
            listE.appendChild(listItemE);
         }
         useriter.close();
      } catch (Exception e)
      {
         // Any exception while reading users is logged at level 2, and the dialog keeps whatever
         // items were appended before the failure.
         OTPUtils.Log("Error getting users " + e.toString(), 2);
      }
   }
}
