// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.storage.appointment;

/** Repeat types of an appointment. */
public class repeat
{
	public static final int None = 0;
	public static final int Daily = 1;
	public static final int Weekly = 2;
	public static final int MonthlyByDay = 3;
	public static final int MonthlyByDate = 4;
	public static final int Yearly = 5;
}
