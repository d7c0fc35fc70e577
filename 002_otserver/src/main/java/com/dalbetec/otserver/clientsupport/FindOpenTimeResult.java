/*
 * Holds one found free range, which starts as epoch zero to epoch zero, and the names available in
 * it.
 */
package com.dalbetec.otserver.clientsupport;

import java.util.Date;
import java.util.Vector;

public class FindOpenTimeResult 
{
	public DateRange foundRange;
	public Vector<String> availableNames;
	
	public FindOpenTimeResult()
	{
		foundRange = new DateRange(new Date(0),new Date(0));
		availableNames = new Vector<String>();		
	}
}
