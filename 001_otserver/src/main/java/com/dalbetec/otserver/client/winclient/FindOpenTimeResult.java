/*
 * Output of an open-time search: a found range, both ends epoch zero until set, and the available
 * names.
 */
package com.dalbetec.otserver.client.winclient;

import com.dalbetec.otserver.client.DateRange;

import java.util.Date;
import java.util.Vector;

public class FindOpenTimeResult {
	
	public DateRange foundRange = new DateRange(new Date(0), new Date(0));
	public Vector<String> availableNames = new Vector<String>();
}
