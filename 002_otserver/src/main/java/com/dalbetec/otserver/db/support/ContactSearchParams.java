/*
 * Carries contact search criteria as plain fields: free text, dates, owner, creator and modifier
 * lists, a category and date comparisons, plus integer codes for comparison kinds.
 */
package com.dalbetec.otserver.db.support;

import java.util.Date;
import java.util.Vector;

public class ContactSearchParams {

	public String		searchString;
	public Date searchDate;
	public Date searchDate2;
	public int fieldNum;
	public int compareIndex;
	
	public Vector<String> ownerList;
	public Vector<String> modifiedbyList;
	public Vector<String> createdbyList;
	public int categoryID;
	public Date createdOn;
	public int createdDateCompare;
	public Date modifiedOn;
	public int modifiedDateCompare;
	public Date ownerChangedOn;
	public int ownerChangedDateCompare;
	
	static public final int dateField = 22;
	static public final int numberField = 26;
	
	/**
	 * The plain comparison codes run from 0 to 5 and overlap the date codes below, so 1 means
	 * greaterThan here but dateEquals there.
	 */
	static public final int equals = 0;
	static public final int greaterThan = 1;
	static public final int lessThan = 2;
	static public final int greaterThanOrEqual = 3;
	static public final int lessThanOrEqual = 4;
	static public final int range = 5;
	
	/**
	 * Date codes start with dateAny at 0, which puts each date comparison one above its plain
	 * counterpart.
	 */
	static public final int dateAny = 0;
	static public final int dateEquals = 1;
	static public final int dateGreaterThan = 2;
	static public final int dateLessThan = 3;
	static public final int dateGreaterThanOrEqual = 4;
	static public final int dateLessThanOrEqual = 5;
	
	
}
