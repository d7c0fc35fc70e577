/*
 * Turns a search result into XML. CreateXML expands each found event into its occurrences within
 * the date range, stops at the server's result limit, and sorts the occurrences. It then writes
 * one "param" element that echoes the search text, the contacts and too-many flags and any named
 * custom fields, followed by one "event" element per occurrence. Date-times are written in the
 * client's time zone.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.webclient.session.ClientSession;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class FindResultsDisplayGenerator extends SessionDisplayGenerator
{
	private String m_searchtext = null;
	private Vector m_foundEvents = null;
	private DateRange m_dateRange = null;
	private boolean	m_bContacts = false;
	private boolean	m_bToomany = false;

	// HTTP params
	public final static String	HTTP_SEARCH =		"search";
	// Params for this action
	public final static String	XML_SEARCHTEXT =	"searchtext";
	public final static String	XML_EVENT =			"event";
	public final static String	XML_CONTACT =		"contact";
	public final static String	XML_CONTACTS =		"contacts";
	public final static String	XML_TOOMANY =		"toomany";

	// Custom fields
	public final static String	XML_CUSTOM1	= "custom1";
	public final static String	XML_CUSTOM2	= "custom2";

	public FindResultsDisplayGenerator(ClientSession session, FindResult findResult, String searchtext, DateRange dateRange, boolean bContacts)
	{
		super(session);
		m_searchtext = searchtext;
		// The found list and the flag saying the search hit its limit both come from the
		// FindResult. The flag is only the starting value; CreateXML can set it to true as well.
		m_foundEvents = findResult.m_foundList;
		m_dateRange = dateRange;
		m_bContacts = bContacts;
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

	public void CreateXML(org.w3c.dom.Document xmlDoc)
	{
		super.CreateXML(xmlDoc);
		
		org.w3c.dom.Element rootE = xmlDoc.getDocumentElement();
		org.w3c.dom.Element paramsE = GetHttpParamsElement();

		// Collect event occurances up to the max number of results
		Vector<Object> actualEventList = new Vector<>();

		int nCount = 0;
		// The limit applies to occurrences, not to events. For example, with a limit of 3 and one
		// daily event that has 5 occurrences in range, only the first 3 occurrences are kept.
		int nLimit = OTPServer.GetServer().GetMaxFindResults();
		boolean bTooMany = m_bToomany;

		Enumeration fe = m_foundEvents.elements();
		while(fe.hasMoreElements() && nCount < nLimit && !m_Server.Done())
		{
			OTPEvent foundEvent = (OTPEvent)fe.nextElement();
			Vector foundOccurances = foundEvent.GetEventOccurances(m_dateRange);
			Enumeration oe = foundOccurances.elements();
			while(oe.hasMoreElements() && nCount < nLimit && !m_Server.Done())
			{
				EventOccurance foundOccurance = (EventOccurance)oe.nextElement();
				// Each occurrence becomes its own event object, so one repeating event can produce
				// several entries.
				OTPEvent newEvent = foundEvent.ChangeEventToOccurance(foundOccurance);
				actualEventList.add(newEvent);
				nCount++;
				// Reaching the limit sets too-many, even when no occurrence is left unread. With a
				// limit of 0 the loops never run and the flag keeps the value from the FindResult.
				if(nCount == nLimit)
				{
					bTooMany = true;
				}
			}
		}
		// Sort the events
		Object[] eventArray = actualEventList.toArray();
		// Sorting relies on the natural ordering of the event objects. The vector is then refilled
		// in sorted order.
		Arrays.sort(eventArray);
		actualEventList.removeAllElements();
		for(int i = 0; i < eventArray.length; i++)
		{
			actualEventList.add(eventArray[i]);
		}
		// This "param" echoes the search to the client, with "Yes" or "No" for the contacts search
		// and for whether the results were cut off.
		org.w3c.dom.Element actionE = xmlDoc.createElement("param");
		actionE.setAttribute("name",HTTP_SEARCH);
		actionE.setAttribute("value",m_searchtext);
		actionE.setAttribute(XML_CONTACTS,m_bContacts?"Yes":"No");
		actionE.setAttribute(XML_TOOMANY,bTooMany?"Yes":"No");
		// Need to assign custom field names
		OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1,(short)1);
		if(field != null)
		{
			if(!field.GetName().equals("Enter Name"))
			{
				actionE.setAttribute(XML_CUSTOM1,field.GetName());
			}
		}
		field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2,(short)1);
		if(field != null)
		{
			if(!field.GetName().equals("Enter Name"))
			{
				actionE.setAttribute(XML_CUSTOM2,field.GetName());
			}
		}
		paramsE.appendChild(actionE);
		
		// Need to assign datetimes in local time zone
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		// Uses the shared date-time pattern with the client's calendar, so event times appear in
		// the client's zone.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(LockGenerator.DATE_TIME_PATTERN);
		dateTimeFormat.setCalendar(cal);

		Enumeration ee = actualEventList.elements();
		while(ee.hasMoreElements() && !m_Server.Done())
		{
			OTPEvent event = (OTPEvent)ee.nextElement();
			org.w3c.dom.Element eventE = xmlDoc.createElement(XML_EVENT);
			event.GetEventContents(eventE,dateTimeFormat,"",true);

			rootE.appendChild(eventE);
		}
	}	
}
