/*
 * Builds the paged contact list view from the handler stored in the session, so the paging
 * position carries over between requests. With "get" it loads the contacts for the names in the
 * user's contact view preferences. It keeps the private ones only where the creator's permission
 * slip allows viewing, sorts them, stores them in the handler and takes the first page. "current",
 * "next" and any other value read or move through the stored list. The generator then writes a nav
 * parameter and one contact element per entry of the page.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.support.IDNameElement;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.IteratorException;
import com.dalbetec.otserver.webclient.session.ClientSession;
import com.dalbetec.otserver.webclient.utils.ContactListHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContactListDisplayGenerator extends
		ContactDisplayGenerator {

	/* ---------- Constants --------------- */
	public static final String HTTP_NAV = "nav";
	public static final String XML_PREV = "prev";
	public static final String XML_NEXT = "next";
	public static final String XML_STARTPOS = "startpos";
	public static final String XML_ISFIND = "isfind";
	 
	public ContactListDisplayGenerator(ClientSession session, String whatToGet, String whereToStart)
	{
		super(session);
		m_whatToGet = whatToGet;
		m_whereToStart = whereToStart;
	}
	
	public String GetRootName()
	{
		return "contactlistview";
	}

  public void CreateXML(Document xmlDoc)
  {
  	super.CreateXML(xmlDoc);
  	
  	Element paramsE = GetHttpParamsElement();

  	ContactListHandler contactHandler = m_session.GetContactListHandler();

  	try {
  		List<Object> contactSet;
  		
  		// A null m_whatToGet throws NullPointerException here. Any value other than get, current
  		// or next is treated as a request for the previous page.
  		if(m_whatToGet.equals("get"))
  		{
  			m_session.GetUsername();

				// Each name is prefixed with a tab, so the names a and b give "\ta\tb".
				StringBuffer userList = new StringBuffer();
				Enumeration<String> vc= m_session.GetPrefs().GetNamesInContactView().elements();
				while(vc.hasMoreElements())
				{
					String name = (String)vc.nextElement();
					userList.append("\t");
					userList.append(name);
				}
				String usersList = userList.toString();
  			Vector<Object> allcontactList = OTPServer.GetServer().GetContacts(usersList, false, true);
  			// keep private contacts only if we may view them
  			Vector<Object> contactList = new Vector<Object>();
  			Enumeration<Object> ce = allcontactList.elements();
  			while (ce.hasMoreElements())
  			{
  				IDNameElement idName = (IDNameElement)ce.nextElement();
  				// A private entry is kept only when the permission slip from its creator to the
  				// session user grants viewing private contacts. Public entries are always kept.
  				if(idName.m_bPrivate == true)
  				{
  					OTPContact contact = m_Server.GetDBAccess().GetContactByUniqueID(idName.m_id);
  					OTPPermissionSlip slip = m_Server.GetDBAccess().GetPermissionSlip(
  							contact.GetCreatedBy().GetName(),
  							new OTPName(m_session.GetUsername(), m_Server.GetServerName()));
  					boolean bViewPrivate = slip.CanViewPrivateContacts();
  					if(bViewPrivate  == true)
  					 contactList.add(idName);
  				}
  				else
  					contactList.add(idName);
  			}
				// sort contactList
    			Object [] elementArray =  new Object[contactList.size()];
    			contactList.copyInto(elementArray);
    			// Arrays.sort uses natural ordering, so the elements must be Comparable. A
    			// ClassCastException here is not caught by the handlers below.
    			Arrays.sort(elementArray);
    			contactList.removeAllElements();
    			contactList.addAll(Arrays.asList(elementArray));
    			// setList resets both indices to 0, so the next call returns the first page. With
    			// 120 contacts that page is entries 0 to 50.
    			contactHandler.setList(contactList);
    			// Marks the list as not found by a find, so the isfind attribute is written as
    			// false.
    			contactHandler.SetFoundList(false);
    			// Paging in steps of 50 over 120 contacts gives 0 to 50, then 50 to 100, then 100
    			// to 120. After the last page hasNext is false.
    			contactSet = contactHandler.getNextElements(m_nMaxContacts);

  		}
  		else if(m_whatToGet.equals("current"))
  		{
  			// Returns null while start equals end, for example before any page has been fetched.
  			contactSet = contactHandler.getCurrentElements();
  		}
  		else if(m_whatToGet.equals("next"))
  			contactSet = contactHandler.getNextElements(m_nMaxContacts);
  		else
  			contactSet = contactHandler.getPreviousElements(m_nMaxContacts);

  		Element paramE = xmlDoc.createElement("param");
  		paramE.setAttribute("name", HTTP_NAV);
  		// The prev and next flags are read after the move, so they describe the page being
  		// returned.
  		paramE.setAttribute(XML_PREV, Boolean.toString(contactHandler.hasPrevious()));
  		paramE.setAttribute(XML_NEXT, Boolean.toString(contactHandler.hasNext()));
  		// The start position is echoed back exactly as it came in with the request.
  		paramE.setAttribute(XML_STARTPOS, m_whereToStart);
  		paramE.setAttribute(XML_ISFIND, Boolean.toString(contactHandler.IsFoundList()));
  		paramsE.appendChild(paramE);
  		
  		// The result is null for an empty list or when there is no page in the requested
  		// direction. In that case only the nav parameter is written.
  		if(contactSet != null)
  		{
  			ListIterator<Object> li = contactSet.listIterator();
  			while(li.hasNext()){
    			IDNameElement contactInfo = (IDNameElement)li.next();
    			// Each entry is looked up again by its id, and a contact that is no longer found
    			// is skipped.
    			OTPContact curContact = OTPServer.GetServer().GetContact( contactInfo.m_id);
    			if(curContact != null)
    				CreateContactXML(xmlDoc, curContact);
  			}
  		}
    }
  	catch (IOException ioe){
  		// An IOException or IteratorException ends the method quietly. The document keeps whatever
  		// elements were added before the exception, and no error element is written.
  		List<Object> contactSet = null; 
  	}
  	catch (IteratorException e) {
  	}
  }


private String m_whatToGet;
private String m_whereToStart;
/**
 * Page size used for every next and previous move.
 */
private int m_nMaxContacts = 50;

}
