/*
 * Builds the XML for the Find Open Time dialog. CreateXML first lets the parent class build the
 * shared dialog content, then adds an "options" element that echoes the requested dates and view.
 * It then appends one "list" element that holds fixed day and repeat choices, the names currently
 * in view, the group list, and every other user whose schedule the logged-in user may view. The
 * names-in-view vector is read once and used both to emit "selected" items and to keep those users
 * out of the "resource" items.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSession;

import java.util.Enumeration;
import java.util.Vector;

// List of users to display will be just those of the logged in server
public class FOTDialogDisplayGenerator extends DialogDisplayGenerator
{
	/**
	 * Request values supplied by the constructor and copied into the "options" element as they
	 * are; nothing here parses or checks them.
	 */
	private String m_startDate = null;
	private String m_endDate = null;
	private String m_repeatUntilDate = null;
	private String m_view = null;
	// Params for this action
	public final static String	XML_STARTDATETIME	= "startdatetime";
	public final static String	XML_ENDDATETIME		= "enddatetime";
	public final static String	XML_REPEATUNTIL		= "repeatuntil";
	public final static String	XML_VIEWEDNAMES		= "viewednames";
	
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
		String name = OTPServer.GetServer().fAppName + " Find Open Time";
		return name;
	}

	public String GetAction()
	{
		return "/otweb/OTPClientFOT";
	}
	
	/**
	 * Requires super.CreateXML to run first, because the document element used as the root below
	 * is obtained only after it.
	 */
	public void CreateXML(org.w3c.dom.Document xmlDoc)
	{
		super.CreateXML(xmlDoc);
		
		org.w3c.dom.Element rootE = xmlDoc.getDocumentElement();
		
		// Carries the caller's dates and view back to the client so the dialog can show its
		// previous choices.
		org.w3c.dom.Element optionE = xmlDoc.createElement("options");
		rootE.appendChild(optionE);
		optionE.setAttribute(XML_STARTDATETIME,m_startDate);
		optionE.setAttribute(XML_ENDDATETIME,m_endDate);
		optionE.setAttribute(XML_REPEATUNTIL,m_repeatUntilDate);
		optionE.setAttribute("view",m_view);
		
		org.w3c.dom.Element listE = xmlDoc.createElement("list");
		rootE.appendChild(listE);
		
		// Each item is a new element. The variable is reassigned with createElement before every
		// group of setAttribute calls; reusing an element that is already appended would overwrite
		// its attributes instead of adding a new item.
		org.w3c.dom.Element listItemE = xmlDoc.createElement("listitem");

		// Days of the week
		listItemE.setAttribute("type","days");
		// Day filter codes: 0 is all days, 1 is weekdays, 2 is weekends, and 3 to 9 are Sunday to
		// Saturday in order. For example, value 5 is shown as Tuesday.
		listItemE.setAttribute("value",Integer.toString(0));
		listItemE.setAttribute("display","All Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type","days");
		listItemE.setAttribute("value",Integer.toString(1));
		listItemE.setAttribute("display","Weekdays");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type","days");
		listItemE.setAttribute("value",Integer.toString(2));
		listItemE.setAttribute("display","Weekends");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type","days");
		listItemE.setAttribute("value",Integer.toString(3));
		listItemE.setAttribute("display","Sunday");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type","days");
		listItemE.setAttribute("value",Integer.toString(4));
		listItemE.setAttribute("display","Monday");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type","days");
		listItemE.setAttribute("value",Integer.toString(5));
		listItemE.setAttribute("display","Tuesday");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type","days");
		listItemE.setAttribute("value",Integer.toString(6));
		listItemE.setAttribute("display","Wednesday");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type","days");
		listItemE.setAttribute("value",Integer.toString(7));
		listItemE.setAttribute("display","Thursday");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type","days");
		listItemE.setAttribute("value",Integer.toString(8));
		listItemE.setAttribute("display","Friday");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type","days");
		listItemE.setAttribute("value",Integer.toString(9));
		listItemE.setAttribute("display","Saturday");
		listE.appendChild(listItemE);

		// Repeat values
		listItemE = xmlDoc.createElement("listitem");
		// Repeat codes run from 0, meaning no repeat, through 4, meaning yearly. These values
		// share the "list" element with the day items and differ from them only by the "type"
		// attribute.
		listItemE.setAttribute("type","repeat");
		listItemE.setAttribute("value",Integer.toString(0));
		listItemE.setAttribute("display","Don't Repeat");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type","repeat");
		listItemE.setAttribute("value",Integer.toString(1));
		listItemE.setAttribute("display","Daily");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type","repeat");
		listItemE.setAttribute("value",Integer.toString(2));
		listItemE.setAttribute("display","Weekly");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type","repeat");
		listItemE.setAttribute("value",Integer.toString(3));
		listItemE.setAttribute("display","Monthly");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type","repeat");
		listItemE.setAttribute("value",Integer.toString(4));
		listItemE.setAttribute("display","Yearly");
		listE.appendChild(listItemE);
		
		// All Names in view
		Vector<String> names = m_session.GetPrefs().GetNamesInView();
		// Each viewed name becomes a "selected" item whose value is always 0. The same vector is
		// checked again further down so these users are not listed a second time as resources.
		Enumeration<String> ne = names.elements();
		while(ne.hasMoreElements())
		{
			listItemE = xmlDoc.createElement("listitem");
			listItemE.setAttribute("type","selected");
			listItemE.setAttribute("value",Integer.toString(0));
			listItemE.setAttribute("display",ne.nextElement());
			listE.appendChild(listItemE);
		}
		// Build list of resources grouped by user
		String loggedUser = m_session.GetUsername();
		// Passes true as the last argument, where the search dialog passes false for the same
		// call.
		AddGroupList(xmlDoc,listE,loggedUser,true);
		
		// Add resources that this user has access to
		String serverName = m_Server.GetServerName();
		try
		{
			// Walks the user records from the database. The loop also ends early once the server
			// reports that it is done, which leaves the list partly filled.
			OTPUserIterator useriter = m_Server.GetDBAccess().GetOTPUserIterator(true,false);
			while(useriter.hasMoreElements() && !OTPServer.GetServer().Done())
			{
				OTPUser otpUser = (OTPUser)useriter.nextElement();
				String username = otpUser.GetUserName();
				// Gets the sharing rights that the logged-in user, qualified by this server's
				// name, holds on this user's schedule. Only users whose slip allows viewing the
				// schedule are listed.
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(otpUser.GetName(), new OTPName(loggedUser,m_Server.GetServerName()));
				// A null server name lets users from every server through. Otherwise only users
				// whose server name matches this server are kept.
				if(serverName == null || otpUser.GetServerName().equals(serverName))			// allow all servers for gateways
				{
					if(sessionuserSlip.CanViewSchedule())
					{
						// skip users already in view
						if(names.contains(username))
						{
							// A viewed user already has a "selected" item, so adding a "resource"
							// item here would list the same name twice.
							continue;
						}
						listItemE = xmlDoc.createElement("listitem");
						listItemE.setAttribute("type","resource");
						// The group name goes in "value" and the user name in "display", so the
						// client can group resources by their group.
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
			// Any failure while reading users is logged at level 2 and stops adding resources. The
			// items already appended remain in the document.
			OTPUtils.Log("Error getting users " + e.toString(),2);
		}
	}
}
