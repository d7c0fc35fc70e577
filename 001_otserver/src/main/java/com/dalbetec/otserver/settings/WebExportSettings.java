/*
 * Holds the web-export window sizes, the export interval and the two output directories, all fixed
 * in the constructor, and turns the back and forward counts into concrete dates. GetExportStart
 * and GetExportEnd each take today's midnight in the server's time zone and move it by whole
 * months, so the export window runs from GetExportBack months ago to GetExportForward months
 * ahead.
 */
package com.dalbetec.otserver.settings;

import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;

import java.util.Date;

public class WebExportSettings
{
	private int					fExportBack;
	private int					fExportForward;
	/**
	 * OTPIdler adds this as minutes to the current time to schedule the next export, and exports
	 * nothing while it is zero or negative.
	 */
	private int					fExportInterval;
	private String				fExportDirectory;
	private String              fButtonBarDirectory;
	
	public WebExportSettings( int expBack, int expForward, int expInterval,
							  String exportDirectory, String buttonbarDirectory )
	{
		fExportBack = expBack;
		fExportForward = expForward;
		fExportInterval = expInterval;
		fExportDirectory = exportDirectory;
		fButtonBarDirectory = buttonbarDirectory;
	}

	public Date GetExportStart()
	{
		Calendar curCalendar = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		// Clearing the time fields makes the window start at midnight; on 31 March with a back
		// count of 1, the month add clamps the day and gives 28 or 29 February.
		curCalendar.set(curCalendar.get(Calendar.YEAR), curCalendar.get(Calendar.MONTH), 
						curCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0 );
		curCalendar.add(Calendar.MONTH, -GetExportBack());
		return curCalendar.getTime();
	}
	public Date GetExportEnd()
	{
		Calendar curCalendar = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		curCalendar.set(curCalendar.get(Calendar.YEAR), curCalendar.get(Calendar.MONTH), 
						curCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0 );
		curCalendar.add(Calendar.MONTH, GetExportForward());
		return curCalendar.getTime();
	}
	
	public int GetExportBack()
	{
		return( fExportBack );
	}
	public int GetExportForward()
	{
		return( fExportForward );
	}
	
	public String GetExportDirectory()
	{
		return( fExportDirectory );
	}
	public String GetButtonBarDirectory() { return( fButtonBarDirectory ); }

	public int GetExportInterval()
	{
		return( fExportInterval );
	}
	
}
