/*
 * Holds web export settings: month counts back and forward, an interval, and two directories.
 * GetExportStart and GetExportEnd turn the month counts into a date window around today's
 * midnight, computed afresh on each call with the default-zone ICU calendar.
 */
package com.dalbetec.otserver.settings;

import com.ibm.icu.util.Calendar;

import java.util.Date;

public class WebExportSettings {
	private int		fExportBack;
	private int		fExportForward;
	/**
	 * Not used by the date window; only returned by GetExportInterval.
	 */
	private int		fExportInterval;
	private String	fExportDirectory;
	private String	fButtonBarDirectory;
	
	public WebExportSettings(int expBack, int expForward, int expInterval, String exportDirectory, String buttonbarDirectory) {
		fExportBack = expBack;
		fExportForward = expForward;
		fExportInterval = expInterval;
		fExportDirectory = exportDirectory;
		fButtonBarDirectory = buttonbarDirectory;
	}
	
	public Date GetExportStart() {
		Calendar curCalendar = Calendar.getInstance();
		// Start from midnight of the current day, then go back the configured number of months
		curCalendar.set(curCalendar.get(Calendar.YEAR), curCalendar.get(Calendar.MONTH), curCalendar.get(Calendar.DATE), 0, 0, 0);
		// With fExportBack 3 the start is three months before today's 00:00:00, and add clamps the
		// day of month, so from the 31st it lands on a shorter month's last day. The six-argument
		// set leaves MILLISECOND untouched, so the current milliseconds carry over.
		curCalendar.add(Calendar.MONTH, -GetExportBack());
		Date exportStart = curCalendar.getTime();
		return exportStart;
	}
	
	public Date GetExportEnd() {
		Calendar curCalendar = Calendar.getInstance();
		// Start from midnight of the current day, then go forward the configured number of months
		curCalendar.set(curCalendar.get(Calendar.YEAR), curCalendar.get(Calendar.MONTH), curCalendar.get(Calendar.DATE), 0, 0, 0);
		// Same base as GetExportStart, so with back 3 and forward 6 the window spans nine months.
		curCalendar.add(Calendar.MONTH, GetExportForward());
		Date exportEnd = curCalendar.getTime();
		return exportEnd;
	}
	
	public int GetExportBack() {
		return fExportBack;
	}
	
	public int GetExportForward() {
		return fExportForward;
	}
	
	public String GetExportDirectory() {
		return fExportDirectory;
	}
	
	public String GetButtonBarDirectory() {
		return fButtonBarDirectory;
	}
	
	public int GetExportInterval() {
		return fExportInterval;
	}
}
