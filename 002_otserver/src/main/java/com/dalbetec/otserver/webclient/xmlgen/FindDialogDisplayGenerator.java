/*
 * Builds the XML for the search dialog. After the parent class builds its content, CreateXML
 * stores the requested dates, the default selection, whether contacts are active, any named custom
 * fields and today's date as attributes on the inherited action element. It then appends an
 * optional preset lists document and a "list" element holding keywords, groups, viewed users,
 * other viewable users and, when contacts are active, contact owners, categories and custom
 * fields. Labels are appended last, directly under the root.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSession;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

// List of users to display will be just those of the logged in server
public class FindDialogDisplayGenerator extends DialogDisplayGenerator
{
	private String m_startDate = null;
	private String m_endDate = null;
	private String m_selectDefault = null;
	// Params for this action
	public final static String	XML_STARTDATETIME	= "startdatetime";
	public final static String	XML_ENDDATETIME		= "enddatetime";
	public final static String	XML_NOW		        = "now";
	public final static String	XML_SELECTDEFAULT	= "selectdefault";
	public final static String	XML_CONTACTSACTIVE	= "contactsactive";
	public final static String	XML_CUSTOM1	        = "custom1";
	public final static String	XML_CUSTOM2	        = "custom2";
		
	public FindDialogDisplayGenerator(ClientSession session, String startdate, String enddate, String select)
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
	
	public void CreateXML(org.w3c.dom.Document xmlDoc)
	{
		super.CreateXML(xmlDoc);
		
		org.w3c.dom.Element rootE = xmlDoc.getDocumentElement();
		
		// m_actionElement is used only after super.CreateXML. These attributes carry the caller's
		// values and the server's contacts flag back to the client.
		m_actionElement.setAttribute(XML_CONTACTSACTIVE,Boolean.toString(m_Server.ContactsActive()));
		m_actionElement.setAttribute(XML_STARTDATETIME,m_startDate);
		m_actionElement.setAttribute(XML_ENDDATETIME,m_endDate);
		m_actionElement.setAttribute(XML_SELECTDEFAULT,m_selectDefault);
		// Need to assign custom field names
		OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1,(short)1);
		if(field != null)
		{
			if(!field.GetName().equals("Enter Name"))
			{
				m_actionElement.setAttribute(XML_CUSTOM1,field.GetName());
			}
		}
		field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2,(short)1);
		if(field != null)
		{
			if(!field.GetName().equals("Enter Name"))
			{
				m_actionElement.setAttribute(XML_CUSTOM2,field.GetName());
			}
		}
		// Need to display todays date in the clients time zone
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		Date origStart = cal.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat(LockGenerator.DATE_PATTERN);
		dateFormat.setCalendar(cal);
		m_actionElement.setAttribute(XML_NOW,dateFormat.format(origStart));
		
		// Insert list of common search options
		if(m_listsXMLDoc != null && m_listsXMLDoc.getDocumentElement() != null)
		{
			org.w3c.dom.Node n = xmlDoc.importNode(m_listsXMLDoc.getDocumentElement(),true);
			rootE.appendChild(n);
		}
		// Insert list of potential users
		org.w3c.dom.Element listE = xmlDoc.createElement("list");
		rootE.appendChild(listE);
		// Insert list of common keywords
		AddKeywordList(xmlDoc,listE,true);
		
		// Build list of resources grouped by user
		String loggedUser = m_session.GetUsername();
		// Passes false as the last argument, where the Find Open Time dialog passes true.
		AddGroupList(xmlDoc,listE,loggedUser,false);
		// Add the users that are in the current view - they are always available to be searched
		Vector namesShown = m_session.GetPrefs().GetNamesInView();
		org.w3c.dom.Element listItemE = null;
		Enumeration ne = namesShown.elements();
		while(ne.hasMoreElements())
		{
			String username = (String)ne.nextElement();
			// Viewed users are listed with the type "viewedname" and their group name, whether or
			// not the permission check below would admit them.
			OTPUser user = OTPServer.GetServer().GetUser(username);

			listItemE = xmlDoc.createElement("listitem");
			listItemE.setAttribute("type","viewedname");
			listItemE.setAttribute("value",user.GetGroupName());
			listItemE.setAttribute("display",username);
			listE.appendChild(listItemE);
		}
		
		String serverName = m_Server.GetServerName();
		try
		{
			OTPUserIterator useriter = m_Server.GetDBAccess().GetOTPUserIterator(true,false);
			while(useriter.hasMoreElements() && !OTPServer.GetServer().Done())
			{
				OTPUser otpUser = (OTPUser)useriter.nextElement();
				String username = otpUser.GetUserName();
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(otpUser.GetName(), new OTPName(loggedUser,m_Server.GetServerName()));
				// Same rules as the Find Open Time dialog: a null server name admits all servers,
				// and the logged-in user must be able to view the schedule.
				if(serverName == null || otpUser.GetServerName().equals(serverName))			// allow all servers for gateways
				{
					if(sessionuserSlip.CanViewSchedule())
					{
						// skip users already in view
						if(namesShown.contains(username))
						{
							// Users already listed as "viewedname" are skipped so each name
							// appears once.
							continue;
						}
						listItemE = xmlDoc.createElement("listitem");
						listItemE.setAttribute("type","resource");
						listItemE.setAttribute("value",otpUser.GetGroupName());
						listItemE.setAttribute("display",username);
						listE.appendChild(listItemE);
					}
				}
			}
			useriter.close();
		}
		catch(Exception e)
		{
			OTPUtils.Log("Error getting users " + e.toString(),2);
		}
		// The contact owners, categories and custom fields are added only when the server has
		// contacts enabled. Otherwise the list ends with the schedule users.
		if(OTPServer.GetServer().ContactsActive())
		{
			Vector userContacts = m_session.GetPrefs().GetNamesInContactView();
			Enumeration vc = userContacts.elements();
			while(vc.hasMoreElements())
			{
				String userName = (String)vc.nextElement();
				listItemE = xmlDoc.createElement("listitem");
				listItemE.setAttribute("type","owner");
				listItemE.setAttribute("value",userName);
				listItemE.setAttribute("display",userName);
				listE.appendChild(listItemE);
			}
			AddCategoryList(xmlDoc,listE);
			AddCustomFieldList(xmlDoc,listE);
		}
		// Provide the labels that are on this server
		AddLabelList(xmlDoc,rootE,true);
	}
}
