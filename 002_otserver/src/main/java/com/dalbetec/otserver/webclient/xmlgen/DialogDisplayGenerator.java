/*
 * Base for dialog views. CreateXML adds an "action" param to the http-params block, using
 * GetAction and GetDisplayName, which return "" and "Dialog" here and can be overridden. The
 * Add…List helpers fill a list element with "listitem" children: first a few fixed entries, then
 * rows read from the database. Deleted rows are skipped. Any exception is logged, and items
 * appended before it are kept.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPCategoryIterator;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPGroupIterator;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPKeywordIterator;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPLabelIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DialogDisplayGenerator extends SessionDisplayGenerator
{
   /***************************** PRIVATE VARIABLES *****************************/

   public static final String HTTP_ACTION   = "action";

   // XML
   public static final String XML_DISPLAY   = "display";
   public static final String XML_LABELLIST = "labellist";
   public static final String XML_LISTITEM  = "listitem";
   public static final String XML_LIST      = "list";
   public static final String XML_TYPE      = "type";
   public static final String XML_COLOR     = "color";

   /**
    * Null until CreateXML runs. After that it holds the action param element.
    */
   protected Element m_actionElement = null;

   /******************************* CONSTRUCTOR *********************************/

   public DialogDisplayGenerator(ClientSession session)
   {
      super(session);
   }

   /************************ SINGLE VARIABLE ACCESSORS **************************/

   public String GetAction()
   {
      // Default action is empty. It is written as the action param's value in CreateXML.
      return "";
   }

   public String GetDisplayName()
   {
      return "Dialog";
   }

   /*****************************************************************************/

   public void AddKeywordList(Document xmlDoc, Element listE, boolean bAddAny)
   {
      Element listItemE = null;

      if (bAddAny)
      {
         listItemE = xmlDoc.createElement(XML_LISTITEM);
         listItemE.setAttribute(XML_TYPE, "keyword");
         listItemE.setAttribute(XML_VALUE, "1");
         listItemE.setAttribute(XML_DISPLAY, "Any");

         listE.appendChild(listItemE);
      }

      // add none keyword
      listItemE = xmlDoc.createElement(XML_LISTITEM);
      listItemE.setAttribute(XML_TYPE, "keyword");
      listItemE.setAttribute(XML_VALUE, "0");

      // On a PDA the zero item reads "Keyword" instead of "None".
      if (m_session.IsPDA())
         listItemE.setAttribute(XML_DISPLAY, "Keyword");
      else
         listItemE.setAttribute(XML_DISPLAY, "None");

      listE.appendChild(listItemE);

      try
      {
         // get all the keywords in the database
         OTPKeywordIterator keyworditer = m_Server.GetDBAccess().GetOTPKeywordIterator(true);

         // Stops early once the server reports Done(), leaving a partial list.
         while (keyworditer.hasMoreElements() && !OTPServer.GetServer().Done())
         {
            OTPKeyword otpKeyword = (OTPKeyword)keyworditer.nextElement();

            if (otpKeyword.IsDeleted() == false)
            {
               // write the element for this keyword
               listItemE = xmlDoc.createElement(XML_LISTITEM);
               listItemE.setAttribute(XML_TYPE, "keyword");
               listItemE.setAttribute(XML_VALUE, Integer.toString(otpKeyword.GetUniqueID()));
               listItemE.setAttribute(XML_DISPLAY, otpKeyword.GetName());
               listE.appendChild(listItemE);
            }
         }

         keyworditer.close();
      }
      catch (Exception e)
      {
         // Catches any exception from the database iteration. Items already appended stay in the
         // list.
         OTPUtils.Log("Error getting keyword list "+ e.toString(), 2);
      }
   }

   /**
    * Unlike the other helpers, this creates its own "labellist" element under rootE, and every
    * item carries a color alongside its value and display text.
    */
   public void AddLabelList(Document xmlDoc, Element rootE, boolean bAddAny)
   {
      Element labellistE = xmlDoc.createElement(XML_LABELLIST);
      rootE.appendChild(labellistE);

      // add Any option
      Element listItemE = null;

      if (bAddAny)
      {
         listItemE = xmlDoc.createElement(XML_LISTITEM);
         listItemE.setAttribute(XML_VALUE, "1");
         listItemE.setAttribute(XML_DISPLAY, "Any");
         // The "Any" item is drawn in white.
         listItemE.setAttribute(XML_COLOR, "FFFFFF");

         labellistE.appendChild(listItemE);
      }

      // add none label, colored with the user's default color
      listItemE = xmlDoc.createElement(XML_LISTITEM);
      listItemE.setAttribute(XML_VALUE, "0");

      if (m_session.IsPDA())
         listItemE.setAttribute(XML_DISPLAY, "Label");
      else
         listItemE.setAttribute(XML_DISPLAY, "None");

      // The "none" label takes the session user's own color from their preferences.
      listItemE.setAttribute(XML_COLOR, m_session.GetPrefs().GetColorString());
      labellistE.appendChild(listItemE);

      try
      {
         // get all the labels in the database
         OTPLabelIterator labeliter = m_Server.GetDBAccess().GetOTPLabelIterator(true);

         while (labeliter.hasMoreElements() && !OTPServer.GetServer().Done())
         {
            OTPLabel otpLabel = (OTPLabel)labeliter.nextElement();

            if (otpLabel.IsDeleted() == false)
            {
               // write the element for this label
               listItemE = xmlDoc.createElement(XML_LISTITEM);
               listItemE.setAttribute(XML_VALUE, Integer.toString(otpLabel.GetUniqueID()));
               listItemE.setAttribute(XML_DISPLAY, otpLabel.GetName());
               listItemE.setAttribute(XML_COLOR, otpLabel.GetColorString());
               labellistE.appendChild(listItemE);
            }
         }

         labeliter.close();
      }
      catch (Exception e)
      {
         OTPUtils.Log("Error getting label list "+ e.toString(), 2);
      }
   }

   /**
    * Starts with an "All" item, then adds groups from this server only. When bSchedule is true a
    * group needs CanAddEvents permission, otherwise CanViewSchedule. Group names serve as both
    * value and display text.
    */
   public void AddGroupList(Document xmlDoc, Element listE, String loggedUser, boolean bSchedule)
   {
      String serverName = m_Server.GetServerName();
      Element listItemE = xmlDoc.createElement(XML_LISTITEM);
      listItemE.setAttribute(XML_TYPE, "group");
      listItemE.setAttribute(XML_VALUE, "All");
      listItemE.setAttribute(XML_DISPLAY, "All");
      listE.appendChild(listItemE);

      try
      {
         OTPGroupIterator groupiter = m_Server.GetDBAccess().GetOTPGroupIterator(true, false);
         while (groupiter.hasMoreElements() && !OTPServer.GetServer().Done())
         {
            OTPUser otpUser = (OTPUser)groupiter.nextElement();

            // A null server name disables the filter, so groups from every server are listed.
            if (serverName != null && otpUser.GetServerName().equals(serverName) == false)
            {
               continue; // skip groups from other servers
            }

            // make sure we have permission to view this info
            OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(otpUser.GetName(), new OTPName(loggedUser, m_Server.GetServerName()));
            if (bSchedule == true)
            {
               if (sessionuserSlip.CanAddEvents() == true)
               {
                  String groupName = otpUser.GetUserName();
                  listItemE = xmlDoc.createElement(XML_LISTITEM);
                  listItemE.setAttribute(XML_TYPE, "group");
                  listItemE.setAttribute(XML_VALUE, groupName);
                  listItemE.setAttribute(XML_DISPLAY, groupName);
                  listE.appendChild(listItemE);
               }
            }
            else
            {
               if (sessionuserSlip.CanViewSchedule() == true)
               {
                  String groupName = otpUser.GetUserName();
                  listItemE = xmlDoc.createElement(XML_LISTITEM);
                  listItemE.setAttribute(XML_TYPE, "group");
                  listItemE.setAttribute(XML_VALUE, groupName);
                  listItemE.setAttribute(XML_DISPLAY, groupName);
                  listE.appendChild(listItemE);
               }
            }

         }
         groupiter.close();
      }
      catch (Exception e)
      {
         OTPUtils.Log("Error getting group list "+ e.toString(), 2);
      }
   }
   
   /**
    * Starts with "All Categories" (value 0), then lists each category that is not deleted by its
    * unique ID.
    */
   public void AddCategoryList(Document xmlDoc, Element listE)
   {
      Element listItemE = xmlDoc.createElement(XML_LISTITEM);
      listItemE.setAttribute(XML_TYPE, "category");
      listItemE.setAttribute(XML_VALUE, "0");
      listItemE.setAttribute(XML_DISPLAY, "All Categories");
      listE.appendChild(listItemE);
  
      try
      {
         // collect info from database
         OTPCategoryIterator catiter = OTPServer.GetServer().GetDBAccess().GetOTPCategoryIterator(true);

         while (catiter.hasMoreElements())
         {
            OTPCategory myCat = (OTPCategory)catiter.nextElement();
            if (myCat.IsDeleted() == false)
            {
               String name = myCat.GetName();
               listItemE = xmlDoc.createElement(XML_LISTITEM);
               listItemE.setAttribute(XML_TYPE, "category");
               listItemE.setAttribute(XML_VALUE, Integer.toString(myCat.GetUniqueID()));
               listItemE.setAttribute(XML_DISPLAY, name);
               listE.appendChild(listItemE);
            }
         }
         catiter.close();
      }
      catch (Exception e)
      {
         OTPUtils.Log("Error getting category list "+ e.toString(), 2);
      }
   }

   /**
    * Always writes ten field items. Values run from i + 26, so field 1 is "27" and field 10 is
    * "36". Display text is the database name where one exists, otherwise "Custom Field N".
    */
   public void AddCustomFieldList(Document xmlDoc, Element listE)
   {
      String[] fieldNames = {"Custom Field 1", "Custom Field 2", "Custom Field 3", "Custom Field 4", "Custom Field 5", "Custom Field 6", "Custom Field 7", "Custom Field 8", "Custom Field 9", "Custom Field 10"};
      Element listItemE = xmlDoc.createElement(XML_LISTITEM);

      try
      {
         // replace the default names with the custom field names in the database
         for (int i = 1; i <= 10; i++)
         {
            OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(i, (short) 0);
            if (field != null)
            {
               String name = field.GetName();
               // Indexed by the field's own number rather than i. A number outside 1 to 10 throws,
               // which the catch logs, and the remaining fields keep their default names.
               fieldNames[field.GetFieldNumber() - 1] = name;
            }
         }
      }
      catch (Exception e)
      {
         OTPUtils.Log("Error getting custom field list "+ e.toString(), 2);
      }

      // Runs even after a failed lookup, so the list is never short of its ten items.
      for (int i = 1; i <= 10; i++)
      {
         // write the element for this custom field
         listItemE = xmlDoc.createElement(XML_LISTITEM);
         listItemE.setAttribute(XML_TYPE, "field");
         listItemE.setAttribute(XML_VALUE, Integer.toString(i + 26));
         listItemE.setAttribute(XML_DISPLAY, fieldNames[i - 1]);
         listE.appendChild(listItemE);
      }
   }

   @Override
   public void CreateXML(Document xmlDoc)
   {
      // Runs first so that the http-params element exists. GetHttpParamsElement returns the
      // element set by DisplayGenerator.CreateXML, and it is null before that.
      super.CreateXML(xmlDoc);

      // add the action parameter
      Element paramsE = GetHttpParamsElement();

      m_actionElement = xmlDoc.createElement(XML_PARAM);
      m_actionElement.setAttribute(XML_NAME, HTTP_ACTION);
      // GetAction and GetDisplayName are ordinary overridable methods, so a subclass's values end
      // up in the param.
      m_actionElement.setAttribute(XML_VALUE, GetAction());
      m_actionElement.setAttribute(XML_DISPLAY, GetDisplayName());
      paramsE.appendChild(m_actionElement);
   }
}
