/*
 * Bundles event search criteria in public fields: keyword and label IDs, text, a date range, parts
 * to check and attendees.
 */
package com.dalbetec.otserver.db.support;

import com.dalbetec.otserver.client.DateRange;

import java.util.Vector;

public class EventSearchParams
{
	
	public int keywordID;
	public int labelID;
	public String searchString;
	public DateRange dateRange;
	public boolean checkDescription;
	public boolean checkAgenda;
	public boolean checkCustomFields;
	public boolean checkContacts;
	public Vector<String> attendeeList;
	
}
