package com.dalbetec.otserver.web.client.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.iterators.OTPGroupIterator;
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
 * Builds three sections: the group list starting with "All", the currently shown names, and the
 * other viewable users who are not yet shown.
 */
public class NamesShownDialogDisplayGenerator 
	extends DialogDisplayGenerator
{
	public static final String XML_LIST = "list";
	public static final String XML_LISTITEM = "listitem";
	public static final String XML_TYPE = "type";
	public static final String XML_SELECTED = "selected";
	public static final String XML_USERS = "users";
	public static final String XML_USER = "user";
	public static final String XML_GROUP = "group";
	public static final String XML_VIEWEDNAMES = "viewednames";
	public static final String XML_INFO = "info";
	public static final String XML_INFODISPLAY = "infodisplay";

	private String m_selectedGroup = "All";
	private Vector m_selectedNames = null;

	
	public NamesShownDialogDisplayGenerator(
		ClientSession session, 
		String selectedGroup, 
		Vector selectedNames)
	{
		super(session);
		m_selectedGroup = selectedGroup;
		m_selectedNames = selectedNames;
	}
	
	public String GetRootName() { return "namesshowndialog"; }
	public String GetDisplayName() {
		String name = "Names Shown";
		return name; 
	}
	public String GetAction() { return "/otweb/OTPClientNamesShown"; }

	public void CreateXML(Document xmlDoc) {
		super.CreateXML(xmlDoc);
		
		// xml is created in its base's CreateXML method
		Element rootE = xmlDoc.getDocumentElement();
		
		// element for group list
		Element listE = xmlDoc.createElement(XML_LIST);
		rootE.appendChild(listE);
		
		String serverName = m_Server.GetServerName();
		String loggedUser = m_session.GetUsername();
		Element listItemE;
		
		// element for group -- start with "All"
		listItemE = xmlDoc.createElement(XML_LISTITEM);
		listItemE.setAttribute(XML_TYPE, XML_GROUP);
		listItemE.setAttribute("value", "All");
		listItemE.setAttribute("display", "All");
		listE.appendChild(listItemE);

		// then get groups and add element
		try {
		
			OTPGroupIterator groupiter = m_Server.GetDBAccess().GetOTPGroupIterator(true, false);
			while (groupiter.hasMoreElements() && !OTPServer.GetServer().Done() ) {
				OTPUser otpUser = (OTPUser) groupiter.nextElement();
				// A null server name means groups from every server are listed.
				if (serverName != null) {
					// ignore
					if (!otpUser.GetServerName().equals(serverName))
						continue;
				}
		
				// check permissions
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(otpUser.GetName(), new OTPName(loggedUser, m_Server.GetServerName()));
				if (sessionuserSlip.CanViewSchedule()) {
					String groupName = otpUser.GetUserName();
					// element for group
					listItemE = xmlDoc.createElement(XML_LISTITEM);
					listItemE.setAttribute(XML_TYPE, XML_GROUP);
					listItemE.setAttribute("value", groupName);
					listItemE.setAttribute("display", groupName);
					listItemE.setAttribute(XML_SELECTED, groupName.equals(m_selectedGroup)?"yes":"no");
					listE.appendChild(listItemE);
				}
				
			}
		
			// close is skipped when an exception is thrown, since it is not in a finally block.
			groupiter.close();

		}
		catch (Exception e) {
			OTPUtils.Log("Error getting group names "+e.toString(), 2);
		}
		
		// element for viewed names
		Element namesE = xmlDoc.createElement(XML_VIEWEDNAMES);
		rootE.appendChild(namesE);
		
		// get names shown
		Vector namesShown;
		// Names passed into the constructor take priority over the saved preference list.
		if(m_selectedNames != null) namesShown = m_selectedNames;
		else namesShown = GetPrefs().GetNamesInView();
		for(Enumeration ne = namesShown.elements(); ne.hasMoreElements();) {
			// get user
			String name = (String) ne.nextElement();
			OTPUser otpUser =  OTPServer.GetServer().GetUser(name);
			
			// ignore if not visible
			if (otpUser == null || !otpUser.IsVisible())
				continue;
			// ignore if specific server for this view and user is not part of that server
			if (serverName != null) {
				if (!otpUser.GetServerName().equals(serverName))
					continue;
			}
	
			// add element for each visible name shown
			String groupName = otpUser.GetGroupName();
			// element for user
			listItemE = xmlDoc.createElement(XML_USER);
			listItemE.setAttribute("name", name);
			listItemE.setAttribute(XML_GROUP, groupName);
			listItemE.setAttribute(XML_INFO, otpUser.GetNotes());
			listItemE.setAttribute(XML_INFODISPLAY, otpUser.DisplayNotes()?"yes":"no");
			namesE.appendChild(listItemE);
					
		}
		
		// then element for other users
		Element usersE = xmlDoc.createElement(XML_USERS);
		rootE.appendChild(usersE);
		
		try {
		
			OTPUserIterator useriter = m_Server.GetDBAccess().GetOTPUserIterator(true, false);
			while (useriter.hasMoreElements() && !OTPServer.GetServer().Done() ) {
				OTPUser otpUser = (OTPUser) useriter.nextElement();

				// check permissions
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(otpUser.GetName(), new OTPName(loggedUser, m_Server.GetServerName()));

				if (serverName != null) {
					// ignore if doesn't match server for this request
					if (!otpUser.GetServerName().equals(serverName))
						continue;
				}

				// ignore if session user can't see this schedule
				if(!sessionuserSlip.CanViewSchedule());

				// ignore if names is already displayed
				else if(namesShown.contains(otpUser.GetUserName()));

				// ignore if not in the selected group
				else if (!m_selectedGroup.equals("All") && 
						!m_selectedGroup.equals(otpUser.GetGroupName()));

				else {
					String userName = otpUser.GetUserName();
					String groupName = otpUser.GetGroupName();
	
					// add element for user that can be viewed by session user
					// element for user
					listItemE = xmlDoc.createElement(XML_USER);
					listItemE.setAttribute("name", userName);
					listItemE.setAttribute(XML_GROUP, groupName);
					listItemE.setAttribute(XML_INFO, otpUser.GetNotes());
					listItemE.setAttribute(XML_INFODISPLAY, otpUser.DisplayNotes()?"yes":"no");
					usersE.appendChild(listItemE);	
				}
				
			}
		
			useriter.close();

		}
		catch (Exception e) {
			OTPUtils.Log("Error getting user names "+e.toString(), 2);
		}

	}
}
