/*
 * Builds the XML for the dialog that chooses whose schedules appear in a view. CreateXML writes
 * three sections under the root: a group list headed by an All entry, the names already in view,
 * and the remaining users that could be added. Groups and remaining users come from database
 * iterators and are kept only if they are on this server and their owners let the logged-in user
 * view the schedule. The remaining section also drops names already in view and, unless All is
 * chosen, users outside the selected group. The names in view come from the constructor's list or,
 * when that is null, from the session preferences.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPGroupIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSession;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NamesShownDialogDisplayGenerator extends DialogDisplayGenerator
{
    public static final String XML_LIST = "list";
    public static final String XML_LISTITEM = "listitem";
    public static final String XML_TYPE = "type";    
    public static final String XML_SELECTED = "selected";
    public static final String XML_USERS = "users";
    public static final String XML_USER = "user";
    public static final String XML_GROUP = "group";
    public static final String XML_VIEWEDNAMES = "viewednames";
    
    /**
     * Name of the chosen group; All means no group filter. The constructor always overwrites this
     * default, and CreateXML calls equals on it, so it must not be null.
     */
    private String m_selectedGroup = "All";
    /**
     * Names the caller wants treated as in view; when this is null, CreateXML falls back to the
     * session's saved names.
     */
    private Vector m_selectedNames = null;
    
	public NamesShownDialogDisplayGenerator( ClientSession session, String selectedGroup, Vector selectedNames ) 
	{
	    super(session);
        m_selectedGroup = selectedGroup;
	    m_selectedNames = selectedNames;
	}
    
    public String GetRootName()
    {
        return ("namesshowndialog");
    }
    
    public String GetDisplayName()
    {
        String name = "Names Shown";
        return (name);
    }
    
    public String GetAction()
    {
        return ("/otweb/OTPClientNamesShown");
    }

    public void CreateXML( Document xmlDoc )
    {
        super.CreateXML(xmlDoc);
        
        Element rootE = xmlDoc.getDocumentElement();
        
        // xml for group selection list
        Element listE = xmlDoc.createElement(XML_LIST);
        rootE.appendChild(listE);
        
        String serverName = m_Server.GetServerName();
        String loggedUser = m_session.GetUsername();
        
        // The fixed All entry comes first and, unlike the group entries, carries no selected
        // attribute.
        Element listItemE = xmlDoc.createElement(XML_LISTITEM);
        listItemE.setAttribute(XML_TYPE, XML_GROUP);
        listItemE.setAttribute("value", "All");
        listItemE.setAttribute("display", "All");
        listE.appendChild(listItemE);
        
        try
        {
            // The group loop ends early if the server reports Done. Any exception is logged at
            // level 2, and the list keeps the entries added so far.
            OTPGroupIterator groupiter = m_Server.GetDBAccess().GetOTPGroupIterator(true,false);
            while (groupiter.hasMoreElements() && !OTPServer.GetServer().Done() ) 
            {
                OTPUser u = (OTPUser)groupiter.nextElement();
                
                boolean bMatches = true;
                // A null server name turns the server filter off, so entries from any server pass.
                if (serverName != null) 
                {
                    bMatches = u.GetServerName().equals(serverName);
                }
                
                if (bMatches) 
                {
                    // now check to make sure displayed user gives logged user permission.
                    OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing( u.GetName(),
                                                                                    new OTPName(loggedUser, 
                                                                                    m_Server.GetServerName()));
                    if ( sessionuserSlip.CanViewSchedule() ) 
                    {
                        String groupName = u.GetUserName();        
                
                        listItemE = xmlDoc.createElement(XML_LISTITEM);
                        listItemE.setAttribute(XML_TYPE, XML_GROUP);
                        listItemE.setAttribute("value", groupName);
                        listItemE.setAttribute("display", groupName);
                        // Only an entry whose name equals m_selectedGroup is marked yes; every
                        // other group entry is marked no.
                        listItemE.setAttribute( XML_SELECTED, 
                                                (groupName.equals(m_selectedGroup) ? "yes" : "no"));
                        listE.appendChild(listItemE);
                    }
                }
            }
            groupiter.close();
        }
        catch (Exception e)
        {
            OTPUtils.Log("Error getting group names " + e.toString(), 2);
        }
        
        // users already in view
        Element namesE = xmlDoc.createElement(XML_VIEWEDNAMES);
        rootE.appendChild(namesE);
               
        Vector namesShown = null;
        if ( m_selectedNames != null )
        {
            namesShown = m_selectedNames;
        }
        else
        {
            namesShown = m_session.GetPrefs().GetNamesInView();
        }
        
        Enumeration ne = namesShown.elements();
        while (ne.hasMoreElements()) 
        {
            String name = (String)ne.nextElement();
            
            // if someone was deleted from the server, they won't be found, 
            // so their user will be null
            OTPUser u = OTPServer.GetServer().GetUser(name);               
            
            // A name must still resolve to a visible user and, when a server name is known, to a
            // user on this server.
            boolean bMatches = (u != null) && u.IsVisible();
            if (serverName != null && bMatches) 
            {
                bMatches = u.GetServerName().equals(serverName);
            }
            
            if (bMatches) 
            {          
                String groupName = u.GetGroupName();        
            
                listItemE = xmlDoc.createElement(XML_USER);
                // The name is written as it is stored in the list, whereas the remaining-users
                // section writes GetUserName.
                listItemE.setAttribute("name", name);
                listItemE.setAttribute(XML_GROUP, groupName);
                namesE.appendChild(listItemE);
            }
        }
        
        // remaining users
        Element usersE = xmlDoc.createElement(XML_USERS);
        rootE.appendChild(usersE);
        try
        {
            OTPUserIterator useriter = m_Server.GetDBAccess().GetOTPUserIterator(true,false);
            while (useriter.hasMoreElements() && !OTPServer.GetServer().Done() ) 
            {
                OTPUser u = (OTPUser)useriter.nextElement();
                
                // now check to make sure displayed user gives logged user permission.
                OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing( u.GetName(),
                                                                                new OTPName(loggedUser, 
                                                                                m_Server.GetServerName()));
                boolean bMatches = true;
                if (serverName != null) 
                {
                    bMatches = u.GetServerName().equals(serverName);
                }
                
                // The contains test compares GetUserName with the in-view strings, so a user is
                // excluded only when the spelling matches exactly.
                if ( bMatches && 
                     sessionuserSlip.CanViewSchedule() && 
                    !namesShown.contains(u.GetUserName()) ) 
                {   
                    boolean matchesGrp = false;
                    // With All, every user who passed the checks is listed; otherwise only users
                    // whose group name equals the selection are listed.
                    if ( m_selectedGroup.equals("All") )
                    {
                        matchesGrp = true;
                    }
                    else if ( m_selectedGroup.equals(u.GetGroupName()) )
                    {
                        matchesGrp = true;
                    }                   
                    if ( matchesGrp )
                    {
                        String userName = u.GetUserName();
                        String groupName = u.GetGroupName();        
                
                        listItemE = xmlDoc.createElement(XML_USER);
                        listItemE.setAttribute("name", userName);
                        listItemE.setAttribute(XML_GROUP, groupName);
                        usersE.appendChild(listItemE);
                    }
                }
            }
            useriter.close();
        }
        catch (Exception e)
        {
            // Errors during the user walk are logged at level 2, and users appended before the
            // error stay in the section.
            OTPUtils.Log("Error getting user names " + e.toString(), 2);
        }
    }
}
