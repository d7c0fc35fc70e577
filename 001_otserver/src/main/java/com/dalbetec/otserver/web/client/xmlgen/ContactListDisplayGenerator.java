/*
 * Produces one page of a client's contact list. The session-held ContactListHandler keeps the
 * whole list and the current window between requests. A "get" request rebuilds the list. It
 * collects contacts for every name in the contact-view preferences, drops private ones the user
 * may not see, records whether any kept contact's owner allows transfer, sorts the result and
 * loads the handler. Other requests only move the window. A nav parameter then reports the paging
 * flags, and each contact in the window is fetched again and written as XML.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.support.IDNameElement;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.client.utils.ContactListHandler;
import com.dalbetec.otserver.web.client.utils.IteratorException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>Title: ContactListDisplayGenerator</p>
 *
 * <p>Description: generates an XML response for a requested contact list
 * </p>
 *
 */
public class ContactListDisplayGenerator extends ContactDisplayGenerator
{
  /**
   * Name of the param element that carries the prev and next flags, the echoed start position, the
   * find flag and the transfer flag.
   */
  public static final String HTTP_NAV = "nav";

  public static final String XML_PREV = "prev";
  public static final String XML_NEXT = "next";
  public static final String XML_STARTPOS = "startpos";
  public static final String XML_ISFIND = "isfind";
  public static final String XML_CANTRANSFER = "cantransfer";

  private String m_whatToGet;
  private String m_whereToStart;
  /**
   * Page size: every get, next and previous step moves the window by up to 50 entries.
   */
  private int m_nMaxContacts = 50;

  public ContactListDisplayGenerator(ClientSession session, 
                                     String whatToGet, 
                                     String whereToStart)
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
    // The handler comes from the session, so its list and indexes carry over from request to
    // request; "current", "next" and "prev" all depend on an earlier "get" having filled it.
    ContactListHandler contactHandler = ((ClientSession)m_session)
             .GetContactListHandler();

    // An IOException or IteratorException ends the method silently, keeping any elements already
    // appended.
    try {
      List<Object> contactSet;

      if (m_whatToGet.equals("get")) {
        // Every name is preceded by a tab, so names A and B give "\tA\tB".
        StringBuffer userList = new StringBuffer();
  
        // put together list of contact views we need to retrieve
        @SuppressWarnings("unchecked")
        Enumeration<String> vc = GetPrefs().GetNamesInContactView().elements();
        while (vc.hasMoreElements()) {
          String name = vc.nextElement();
          userList.append("\t");
          userList.append(name);
        }
  
        String usersList = userList.toString();
        Vector<Object> allcontactList = OTPServer.GetServer()
            .GetContacts(usersList, false, true);
        Vector<Object> contactList = new Vector<Object>();
  
        // append contacts and public/private privileges
        boolean bCanTransfer = false;

        Enumeration<Object> ce = allcontactList.elements();
        // Contacts whose unique ID no longer resolves are dropped. A private contact is kept only
        // when the permission slip lets the session user view private contacts. The transfer flag
        // turns true as soon as any kept contact's slip allows transfer, and it never turns back
        // to false.
        while (ce.hasMoreElements()) {
          IDNameElement idName = (IDNameElement)ce.nextElement();
          OTPContact contact = m_Server.GetDBAccess().GetContactByUniqueID(
              idName.m_id);

          if (contact != null) {
            // The slip is looked up between the contact owner's name and the session user
            // qualified by this server's name.
            OTPPermissionSlip slip = m_Server.GetDBAccess().GetPermissionSlip(
                contact.GetOwnedBy().GetName(),
                new OTPName(m_session.GetUsername(), m_Server.GetServerName()));

            if (idName.m_bPrivate) {
              if (slip.CanViewPrivateContacts()) {
                contactList.add(idName);

                if (slip.CanTransferMyContacts())
                  bCanTransfer = true;
              }
            } else {
              contactList.add(idName);

              if (slip.CanTransferMyContacts())
                bCanTransfer = true;
            }
          }
        }

        // sort the matching contacts
        Object[] elementArray = new Object[contactList.size()];
        contactList.copyInto(elementArray);
        // Arrays.sort uses the elements' natural ordering, so IDNameElement must be Comparable or
        // a ClassCastException is thrown.
        Arrays.sort(elementArray);

        // The sorted array is copied back into the same Vector, which then becomes the handler's
        // list.
        contactList.removeAllElements();
        contactList.addAll(Arrays.asList(elementArray));
  
        // initialize a Value List Handler for the set of contacts
        contactHandler.setList(contactList);
        contactHandler.SetFoundList(false);
        contactHandler.SetCanTransfer(bCanTransfer);
  
        // setList has just reset both indexes to 0, so this returns the first page. With 120
        // contacts the windows are 0..50, then 50..100 on "next", then 100..120.
        contactSet = contactHandler.getNextElements(m_nMaxContacts);
      } else if (m_whatToGet.equals("current")) {
        // This returns null when the window is empty (start equals end), for example straight
        // after a reset; no contacts are written then.
        contactSet = contactHandler.getCurrentElements();
      } else if (m_whatToGet.equals("next")) {
        // Any value other than get, current or next moves back. With a window of 100..120,
        // previous gives start 50 and end 100.
        contactSet = contactHandler.getNextElements(m_nMaxContacts);
      } else
        contactSet = contactHandler.getPreviousElements(m_nMaxContacts);

      Element paramE = xmlDoc.createElement("param");
      paramE.setAttribute("name", HTTP_NAV);
      // The flags are read after the window has moved, so they describe the page being returned.
      paramE.setAttribute(XML_PREV, Boolean.toString(contactHandler.hasPrevious()));
      paramE.setAttribute(XML_NEXT, Boolean.toString(contactHandler.hasNext()));
      // The start position is echoed from the request string and is not derived from the handler's
      // indexes.
      paramE.setAttribute(XML_STARTPOS, m_whereToStart);
      paramE.setAttribute(XML_ISFIND, Boolean.toString(contactHandler.IsFoundList()));
      paramE.setAttribute(XML_CANTRANSFER, Boolean.toString(contactHandler.CanTransfer()));
      paramsE.appendChild(paramE);

      if (contactSet != null) {
        ListIterator<Object> li = contactSet.listIterator();
        while (li.hasNext()) {
          IDNameElement contactInfo = (IDNameElement)li.next();

          // Each entry is looked up again by id, and entries that no longer resolve are silently
          // skipped.
          OTPContact curContact = OTPServer.GetServer().GetContact(contactInfo.m_id);

          if (curContact != null)
            CreateContactXML(xmlDoc, curContact);
        }
      }
    } catch (IOException ioe) {
    } catch (IteratorException ie) {
    }
  }
}
