/*
 * Turns a search result into XML. Each found event is expanded into its occurrences within the
 * date range, and the total is capped at the server's maximum find count. The occurrences are
 * sorted, then a search param element is written with the search text, contacts and too-many flags
 * and custom field names. Last comes one numbered event element per occurrence, with times
 * formatted in the session time zone.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.web.client.session.ClientSession;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Results generator; the constructor takes the matched events and the limit-exceeded flag from the
 * FindResult, and CreateXML does the expansion and output.
 */
public class FindResultsDisplayGenerator extends ClientSessionDisplayGenerator
{
   private String m_searchtext;
   private Vector m_foundEvents;
   private DateRange m_dateRange;
   private boolean m_bContacts;
   private boolean m_bToomany;

   public static final String HTTP_SEARCH = "search";
   
   public static final String XML_SEARCHTEXT = "searchtext";
   public static final String XML_EVENT = "event";
   public static final String XML_NUMBER = "number";
   public static final String XML_CONTACT = "contact";
   public static final String XML_CONTACTS = "contacts";
   public static final String XML_TOOMANY = "toomany";
   public static final String XML_CUSTOM1 = "custom1";
   public static final String XML_CUSTOM2 = "custom2";

   public FindResultsDisplayGenerator(ClientSession session, FindResult findResult,
         String searchtext, DateRange dateRange, boolean bContacts)
   {
      super(session);
      m_searchtext = searchtext;
      m_foundEvents = findResult.m_foundList;
      m_dateRange = dateRange;
      m_bContacts = bContacts;
      // Starts as true when the search itself already hit its limit; CreateXML may also set it
      // when the occurrence cap is reached.
      m_bToomany = findResult.m_bLimitExceeded;
   }

   public String GetRootName()
   {
      return "findresults";
   }

   public String GetDisplayName()
   {
      String name = OTPServer.GetServer().fAppName + " Search Results";
      return name;
   }

   public String GetAction()
   {
      return "";
   }
   
   public void CreateXML(Document xmlDoc)
   {
      super.CreateXML(xmlDoc);
      Element rootE = xmlDoc.getDocumentElement();
      Element paramsE = GetHttpParamsElement();  
      Vector<Object> actualEventList = new Vector<Object>();
      int nCount = 0;
      int nLimit = OTPServer.GetServer().GetMaxFindResults();
      boolean bTooMany = m_bToomany;
      // Get all of the whole or partial event occurances by creating 
      // new OTPEvent objects and changing them for each found occurance
      Enumeration fe = m_foundEvents.elements();
      // Both loops test nCount < nLimit, so at most nLimit occurrences are collected across all
      // events.
      while (fe.hasMoreElements() && nCount < nLimit && m_Server.Done() == false)
      {
         OTPEvent foundEvent = (OTPEvent) fe.nextElement();
         Vector foundOccurances = foundEvent.GetEventOccurances(m_dateRange);
         Enumeration oe = foundOccurances.elements();
         while (oe.hasMoreElements() && nCount < nLimit && m_Server.Done() == false)
         {
            EventOccurance foundOccurance = (EventOccurance) oe.nextElement();
            // The event returned for each occurrence is what gets collected and later written, so
            // the output has one entry per occurrence rather than per event.
            OTPEvent newEvent = foundEvent.ChangeEventToOccurance(foundOccurance);
            actualEventList.add(newEvent);
            nCount++;
            // For example, with a limit of 3 and two events of 2 occurrences each, the first event
            // adds 2, the second adds 1, and the count reaches 3 and sets the flag. The flag is
            // also set when exactly nLimit occurrences exist and none were dropped.
            if (nCount == nLimit)
                bTooMany = true; // we probably stopped bc too many items 
         }
      }
      // Sort the events
      Object[] eventArray = actualEventList.toArray();
      // Arrays.sort on Object[] uses natural ordering, so the order comes from OTPEvent's
      // compareTo, and the elements must be mutually Comparable.
      Arrays.sort(eventArray);
      actualEventList.removeAllElements(); 
      // Refill the vector in sorted order
      for (int i = 0; i < eventArray.length; ++ i)
         actualEventList.add(eventArray[i]); 
      // The search parameters go under the inherited HTTP params element, not under the root.
      Element actionE = xmlDoc.createElement("param");
      actionE.setAttribute("name", "search");
      actionE.setAttribute("value", m_searchtext);
      actionE.setAttribute("contacts", m_bContacts ? "Yes" : "No");
      actionE.setAttribute("toomany", bTooMany ? "Yes" : "No");
      OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1, (short) 1);
      if(field != null && field.GetName().equals("Enter Name") == false)
         actionE.setAttribute(XML_CUSTOM1, field.GetName());
      field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2, (short) 1);
      if(field != null && field.GetName().equals("Enter Name") == false)
         actionE.setAttribute(XML_CUSTOM2, field.GetName());
      paramsE.appendChild(actionE);
      Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
      // Date and time are joined by a literal T with a 12-hour clock and AM/PM marker; setCalendar
      // applies the session time zone.
      SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
      dateTimeFormat.setCalendar(cal);
      int index = 1;
      Enumeration ee = actualEventList.elements();
      while (ee.hasMoreElements() && m_Server.Done() == false)
      {
         OTPEvent event = (OTPEvent) ee.nextElement();
         Element eventE = xmlDoc.createElement(XML_EVENT);
         event.GetEventContents(eventE, dateTimeFormat, "", true);
         // Numbers start at 1 and follow the sorted order.
         eventE.setAttribute(XML_NUMBER, Integer.toString(index++));
         rootE.appendChild(eventE);
      }
   }
}
