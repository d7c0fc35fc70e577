/*
 * Carries event search criteria: attendees, a date range, flags choosing which parts to search,
 * keyword and label ids, and the search text.
 */
package com.dalbetec.otserver.db.support;

import com.dalbetec.otserver.clientsupport.DateRange;

import java.util.Vector;

public class EventSearchParams
{
	public Vector<String>	attendeeList;
	
	public DateRange dateRange;
	
	public boolean checkDescription;
	public boolean checkAgenda;
	public boolean checkCustomFields;
	public int keywordID;
	public int labelID;
	public boolean checkContacts;
	
	public String searchString;
}
