/*
 * Builds the XML model for the search dialog. It first sets attributes on the base action element:
 * the contacts-active flag, start and end values, the default selection, the names of custom
 * fields 1 and 2, and today's date in the session time zone. It imports a separately built lists
 * document if one exists. It then fills one list with keywords, groups, viewed names, every user
 * on this server, and the viewable users not already in view. When contacts are active it adds
 * contact owners, categories and custom fields. Labels are added directly under the root.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Dialog generator that stores the request values in its constructor and writes everything in
 * CreateXML.
 */
public class FindDialogDisplayGenerator extends DialogDisplayGenerator
{
   private String m_startDate;
   private String m_endDate;
   private String m_selectDefault;

   public static final String XML_STARTDATETIME = "startdatetime";
   public static final String XML_ENDDATETIME = "enddatetime";
   public static final String XML_NOW = "now";
   public static final String XML_SELECTDEFAULT = "selectdefault";
   public static final String XML_CONTACTSACTIVE = "contactsactive";
   public static final String XML_CUSTOM1 = "custom1";
   public static final String XML_CUSTOM2 = "custom2";

   /**
    * The select argument is stored as the selectdefault attribute value without interpretation.
    */
   public FindDialogDisplayGenerator(ClientSession session, String startdate, String enddate,
         String select)
   {
      super(session);
      m_startDate = startdate;
      m_endDate = enddate;
      m_selectDefault = select;
   }

   public String GetRootName()
   {
      return "finddialog";
   }

   public String GetDisplayName()
   {
      String name = OTPServer.GetServer().fAppName + " Search";
      return name;
   }

   public String GetAction()
   {
      return "/otweb/OTPClientFind";
   }

   public void CreateXML(Document xmlDoc)
   {
      super.CreateXML(xmlDoc);
      Element rootE = xmlDoc.getDocumentElement();
      // m_actionElement is inherited and filled in by the base CreateXML call just above.
      m_actionElement.setAttribute(XML_CONTACTSACTIVE, Boolean.toString(m_Server.ContactsActive()));
      m_actionElement.setAttribute(XML_STARTDATETIME, m_startDate);
      m_actionElement.setAttribute(XML_ENDDATETIME, m_endDate);
      m_actionElement.setAttribute(XML_SELECTDEFAULT, m_selectDefault);
      // Custom fields 1 and 2 are each looked up with a second argument of 1. A name attribute is
      // written only when the field exists and its name differs from "Enter Name", so otherwise
      // the attribute is absent.
      OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1, (short) 1);
      if(field != null && field.GetName().equals("Enter Name") == false)
         m_actionElement.setAttribute(XML_CUSTOM1, field.GetName());
      field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2, (short) 1);
      if(field != null && field.GetName().equals("Enter Name") == false)
         m_actionElement.setAttribute(XML_CUSTOM2, field.GetName());
      // The current instant is formatted in the session time zone as abbreviated month, two-digit
      // day and four-digit year.
      Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
      Date origStart = cal.getTime();
      SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
      dateFormat.setTimeZone(m_session.GetTimeZone());
      m_actionElement.setAttribute(XML_NOW, dateFormat.format(origStart));
      // The lists document belongs to another DOM document, so its root is deep-copied with
      // importNode before appending; appending the foreign node directly is rejected by DOM.
      if (m_listsXMLDoc != null && m_listsXMLDoc.getDocumentElement() != null)
      {
         Node n = xmlDoc.importNode(m_listsXMLDoc.getDocumentElement(), true);
         rootE.appendChild(n);
      }
      Element listE = xmlDoc.createElement("list");
      rootE.appendChild(listE);
      AddKeywordList(xmlDoc, listE, true);
      String loggedUser = m_session.GetUsername();
      Element listItemE;
      AddGroupList(xmlDoc, listE, loggedUser, false);
      Vector namesShown = GetPrefs().GetNamesInView();
      Enumeration ne = namesShown.elements();
      while(ne.hasMoreElements())
      {
         String username = (String)ne.nextElement();
         // Unlike the open-time dialog, every viewed name is listed here with no permission check.
         OTPUser user = OTPServer.GetServer().GetUser(username);
         listItemE = xmlDoc.createElement("listitem");
         listItemE.setAttribute("type", "viewedname");
         listItemE.setAttribute("value", user.GetGroupName() + ":|%" + user.GetNotes() + ":|%" +
               (user.DisplayNotes() ? "yes" : "no"));
         listItemE.setAttribute("display", username);
         listE.appendChild(listItemE);
      }
      String serverName = m_Server.GetServerName();
      try {
         OTPUserIterator useriter = m_Server.GetDBAccess().GetOTPUserIterator(true, false);
         while(useriter.hasMoreElements() && OTPServer.GetServer().Done() == false)
         {
            OTPUser otpUser = (OTPUser)useriter.nextElement();
            String username = otpUser.GetUserName();
            // Every user on this server, or every user at all when the server name is null,
            // becomes an "allnames" item.
            if(serverName == null || otpUser.GetServerName().equals(serverName) == true)
            {
               listItemE = xmlDoc.createElement("listitem");
               listItemE.setAttribute("type", "allnames");
               listItemE.setAttribute("value", otpUser.GetGroupName() + ":|%" + otpUser.GetNotes() +
                     ":|%" + (otpUser.DisplayNotes() ? "yes" : "no"));
               listItemE.setAttribute("display", username);
               listE.appendChild(listItemE);
            }
            // Sharing is checked towards an OTPName built from the logged-in user name and this
            // server's name.
            OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(otpUser.GetName(),
                  new OTPName(loggedUser, m_Server.GetServerName()));
            // A user becomes a "resource" only on this server, with view permission, and when not
            // already in view; add-event permission is not required for search.
            if ((serverName == null || otpUser.GetServerName().equals(serverName) == true) &&
                  sessionuserSlip.CanViewSchedule() == true && namesShown.contains(username) == false)
            {
               listItemE = xmlDoc.createElement("listitem");
               listItemE.setAttribute("type", "resource");
               listItemE.setAttribute("value", otpUser.GetGroupName() + ":|%" + otpUser.GetNotes()
                     + ":|%" + (otpUser.DisplayNotes() ? "yes" : "no"));
               listItemE.setAttribute("display", username);
               listE.appendChild(listItemE);
            }
         }
         useriter.close();
      }
      catch (Exception e)
      {
         // A failure while reading users is logged, and the contacts section and labels are still
         // added afterwards.
         OTPUtils.Log("Error getting users " + e.toString(), 2);
      }
      // The owner, category and custom-field lists exist only when contacts are active.
      if(OTPServer.GetServer().ContactsActive() == true)
      {
         Enumeration vc = GetPrefs().GetNamesInContactView().elements();
         while(vc.hasMoreElements())
         {
            String userName = (String)vc.nextElement();
            listItemE = xmlDoc.createElement("listitem");
            listItemE.setAttribute("type", "owner");
            listItemE.setAttribute("value", userName);
            listItemE.setAttribute("display", userName);
            listE.appendChild(listItemE);
         }
         AddCategoryList(xmlDoc, listE);
         AddCustomFieldList(xmlDoc, listE);
      }
      // Labels are attached to the root element, not to the list element.
      AddLabelList(xmlDoc, rootE, true);
   }
}
