/*
 * Supplies dialog screens with XML dropdown contents. Each Add method appends "listitem" elements
 * that carry a type, a value sent back to the server and a display string, drawing keywords,
 * labels, groups, categories and custom-field names from the database. Every list begins with
 * fixed entries such as None, Any or All ahead of the database rows. Database errors are only
 * logged, so the fixed entries still appear. CreateXML adds the inherited content and then an
 * "action" parameter whose value and display text come from GetAction and GetDisplayName.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.iterators.OTPCategoryIterator;
import com.dalbetec.otserver.db.iterators.OTPGroupIterator;
import com.dalbetec.otserver.db.iterators.OTPKeywordIterator;
import com.dalbetec.otserver.db.iterators.OTPLabelIterator;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Class providing methods for generating xml dialog displays
 * with multiple server parameters generating dropdowns.
 *
 */
public class DialogDisplayGenerator extends ClientSessionDisplayGenerator 
{
   public static final String HTTP_ACTION = "action";
   public static final String XML_DISPLAY = "display";
   public static final String XML_LABELLIST = "labellist";
   public static final String XML_LISTITEM = "listitem";
   public static final String XML_LIST = "list";
   public static final String XML_TYPE = "type";
   public static final String XML_COLOR = "color";

   /**
    * Holds the action param element built in CreateXML; it stays null until CreateXML has run.
    */
   protected Element m_actionElement = null;
   
	//--------------------------------------------------------------------------------
   public DialogDisplayGenerator(ClientSession session)
   {
      super(session); 
   }

	//--------------------------------------------------------------------------------
   public String GetAction()
   {
      // Empty here; CreateXML writes whatever this returns as the action parameter's value.
      return "";
   }
   
	//--------------------------------------------------------------------------------
   public String GetDisplayName()
   {
      // CreateXML uses this as the display attribute of the action parameter.
      return "Dialog";
   }

   //--------------------------------------------------------------------------------   
   public void AddKeywordList(Document xmlDoc, Element listE, boolean bAddAny)
   {
      // The optional Any entry carries value 1 and the always-present empty choice carries value
      // 0. Real keywords follow, each using its unique ID as its value.
      if (bAddAny)
      {
         Element listItemE = xmlDoc.createElement(XML_LISTITEM);
         listItemE.setAttribute(XML_TYPE, "keyword");
         listItemE.setAttribute("value", "1");
         listItemE.setAttribute(XML_DISPLAY, "Any");
         listE.appendChild(listItemE);
      }
      
      Element listItemE = xmlDoc.createElement(XML_LISTITEM);
      listItemE.setAttribute(XML_TYPE, "keyword");
      listItemE.setAttribute("value", "0");
      // The value-0 entry is captioned with the list's name on PDA sessions and with "None"
      // elsewhere.
      if (m_session.IsPDA())
      {
         listItemE.setAttribute(XML_DISPLAY, "Keyword");
      }
      else
      {
         listItemE.setAttribute(XML_DISPLAY, "None");
      }
      
      listE.appendChild(listItemE);      
      
      try
      {     
         OTPKeywordIterator keyworditer = m_Server.GetDBAccess().GetOTPKeywordIterator(true);
         // Deleted keywords are skipped, and the loop also stops once the server reports it is
         // done.
         while (keyworditer.hasMoreElements() && !(OTPServer.GetServer().Done()))
         {
            OTPKeyword otpKeyword = (OTPKeyword)keyworditer.nextElement(); 
            
            if (!otpKeyword.IsDeleted())
            {
               listItemE = xmlDoc.createElement(XML_LISTITEM);
               listItemE.setAttribute(XML_TYPE, "keyword");
               listItemE.setAttribute("value", Integer.toString(otpKeyword.GetUniqueID()));
               listItemE.setAttribute(XML_DISPLAY, otpKeyword.GetName());
               
               listE.appendChild(listItemE);           
            }
         }
         
         keyworditer.close();
      }
      catch (Exception e)
      {
         OTPUtils.Log("Error getting keyword list " + e.toString(), 2);
      }
   }

   //--------------------------------------------------------------------------------   
   public void AddLabelList(Document xmlDoc, Element rootE, boolean bAddAny)
   {
      // Unlike the keyword list, this method creates its own labellist container under rootE.
      // Every entry carries a color: white for Any, the user's preference color for the value-0
      // entry, and each label's own color otherwise.
      Element labellistE = xmlDoc.createElement(XML_LABELLIST);
      rootE.appendChild(labellistE);
      
      if (bAddAny)
      {
         Element listItemE = xmlDoc.createElement(XML_LISTITEM);
         listItemE.setAttribute("value", "1");
         listItemE.setAttribute(XML_DISPLAY, "Any");
         listItemE.setAttribute(XML_COLOR, "FFFFFF");
         labellistE.appendChild(listItemE);
      }
      
      Element listItemE = xmlDoc.createElement(XML_LISTITEM);
      listItemE.setAttribute("value", "0");
      if (m_session.IsPDA())
      {
         listItemE.setAttribute(XML_DISPLAY, "Label");
      }
      else
      {
         listItemE.setAttribute(XML_DISPLAY, "None");
      }
      
      listItemE.setAttribute(XML_COLOR, GetPrefs().GetColorString());
      labellistE.appendChild(listItemE);      
      
      try
      {     
         OTPLabelIterator labeliter = m_Server.GetDBAccess().GetOTPLabelIterator(true);
         while (labeliter.hasMoreElements() && !(OTPServer.GetServer().Done()))
         {
           OTPLabel otpLabel = (OTPLabel)labeliter.nextElement(); 
            
           if (!otpLabel.IsDeleted())
           {
               listItemE = xmlDoc.createElement(XML_LISTITEM);
               listItemE.setAttribute("value", Integer.toString(otpLabel.GetUniqueID()));
               listItemE.setAttribute(XML_DISPLAY, otpLabel.GetName());
               listItemE.setAttribute(XML_COLOR, otpLabel.GetColorString());
               
               labellistE.appendChild(listItemE);           
            }
         }
         
         labeliter.close();
      }
      catch (Exception e)
      {
         OTPUtils.Log("Error getting label list " + e.toString(), 2);
      }
   }
   
	//--------------------------------------------------------------------------------
   public void AddGroupList(Document xmlDoc, Element listE, String loggedUser, boolean bSchedule)
   {
      String serverName = m_Server.GetServerName();
   
      Element listItemE = xmlDoc.createElement(XML_LISTITEM);
   	listItemE.setAttribute(XML_TYPE, "group");
   	// "All" is always the first group entry and is added ahead of any permission check.
   	listItemE.setAttribute("value", "All");
   	listItemE.setAttribute(XML_DISPLAY, "All");
   	listE.appendChild(listItemE);
   
   	try
   	{	
   		OTPGroupIterator groupiter = m_Server.GetDBAccess().GetOTPGroupIterator(true, false);
   
   	   while(groupiter.hasMoreElements() && !(OTPServer.GetServer().Done()))
   		{
   			OTPUser otpUser = (OTPUser)groupiter.nextElement();
   			
            // don't add groups that are on different servers
            if (serverName != null)
            {
               if (!otpUser.GetServerName().equals(serverName))
               {
                  continue;
               }
            }              
         	
         	// need to see if logged in user can access the schedule of this group
   		   /* can access if this user has permission to the group */
   		   OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(otpUser.GetName(), new OTPName(loggedUser, m_Server.GetServerName()));
   			
   			if (bSchedule)
   			{
   				if (sessionuserSlip.CanAddEvents())
   				{
   					// The group's user name serves as both the submitted value and the display
   					// text.
   					String groupName = otpUser.GetUserName();
   					
   					listItemE = xmlDoc.createElement(XML_LISTITEM);
   					listItemE.setAttribute(XML_TYPE, "group");
   					listItemE.setAttribute("value", groupName);
   					listItemE.setAttribute(XML_DISPLAY, groupName);
   					listE.appendChild(listItemE);
   				}
   			}
   			else
   			{
   		      if (sessionuserSlip.CanViewSchedule())
   		      {
   					String groupName = otpUser.GetUserName();
   	
   					listItemE = xmlDoc.createElement(XML_LISTITEM);
   					listItemE.setAttribute(XML_TYPE, "group");
   					listItemE.setAttribute("value", groupName);
   					listItemE.setAttribute(XML_DISPLAY, groupName);
   					listE.appendChild(listItemE);
   		      }
   			}
   		}
   
   		groupiter.close();
   	}
   	catch (Exception e)
   	{
   		OTPUtils.Log("Error getting group list " + e.toString(), 2);
   	}
   }

	//--------------------------------------------------------------------------------
   public void AddCategoryList(Document xmlDoc, Element listE)
   {
      Element listItemE = xmlDoc.createElement(XML_LISTITEM);
      listItemE.setAttribute(XML_TYPE, "category");
      // Value 0 means all categories. Each non-deleted category follows, using its unique ID as
      // its value.
      listItemE.setAttribute("value", "0");
      listItemE.setAttribute(XML_DISPLAY, "All Categories");
      listE.appendChild(listItemE);      
   
      try
      {	
         OTPCategoryIterator catiter = OTPServer.GetServer().GetDBAccess().GetOTPCategoryIterator(true);
         while(catiter.hasMoreElements())
         {
            OTPCategory myCat = (OTPCategory)catiter.nextElement();
            
            if (!myCat.IsDeleted())
            {
               String name = myCat.GetName();
       
               listItemE = xmlDoc.createElement(XML_LISTITEM);
               listItemE.setAttribute(XML_TYPE, "category");
               listItemE.setAttribute("value", Integer.toString(myCat.GetUniqueID()));
               listItemE.setAttribute(XML_DISPLAY, name);
               listE.appendChild(listItemE);            
            }
         }      
         catiter.close();
    	}
    	catch (Exception e)
    	{
    		OTPUtils.Log("Error getting category list " + e.toString(), 2);
    	}

   }
   
   //--------------------------------------------------------------------------------   
   public void AddCustomFieldList(Document xmlDoc, Element listE)
   {
      // Default captions for the ten fields. A name found in the database replaces the default at
      // the slot given by the field's own number, not by the loop index.
      String[] fieldNames = { "Custom Field 1", "Custom Field 2", "Custom Field 3", "Custom Field 4",
                              "Custom Field 5", "Custom Field 6", "Custom Field 7", "Custom Field 8",
                              "Custom Field 9", "Custom Field 10" };

      Element listItemE = xmlDoc.createElement(XML_LISTITEM);

   try
   {
      // A lookup that throws ends this loop, so later fields keep their default captions.
      for(int i=1; i<=10; i++)
      {
         // See if we have a field name
         OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(i, (short) 0);
            if (field != null)
            {
				   String name = field.GetName();
				   fieldNames[field.GetFieldNumber()-1] = name;
            }
         }
      }

      catch (Exception e)
   {
   		OTPUtils.Log("Error getting custom field list " + e.toString(), 2);
   }

   // Ten entries are always written, whatever the lookup found. For example, field 1 is sent as 27
   // and field 10 as 36.
   for(int i=1; i<=10; i++)
   {
      listItemE = xmlDoc.createElement(XML_LISTITEM);
      listItemE.setAttribute(XML_TYPE, "field");
      // add 26 to map to search parameter
      listItemE.setAttribute("value", Integer.toString(i+26));
      listItemE.setAttribute(XML_DISPLAY, fieldNames[i-1]);
       listE.appendChild(listItemE);
   }   
}
   
	//--------------------------------------------------------------------------------
   @Override
   public void CreateXML(Document xmlDoc)
   {
      // Runs the inherited generation first, then appends the action parameter to the HTTP params
      // element.
      super.CreateXML(xmlDoc);
      
 		// Get the http params element
		Element paramsE = GetHttpParamsElement();
         
      // Add the action
 		m_actionElement = xmlDoc.createElement("param");
 		// The element is also kept in m_actionElement, so it remains reachable after this call
 		// returns.
 		m_actionElement.setAttribute("name", HTTP_ACTION);
 		m_actionElement.setAttribute("value", GetAction());  
      m_actionElement.setAttribute(XML_DISPLAY, GetDisplayName());

		paramsE.appendChild(m_actionElement);
   }
}
