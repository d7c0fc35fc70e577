package com.dalbetec.otserver.threads;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.settings.BackupSettings;
import com.dalbetec.otserver.settings.WebExportSettings;
import com.dalbetec.otserver.utils.OTPLogger;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.util.Date;

/*
 * @file OTPIdler.java
 * @brief Idle handler class for OTP Server
 */
public class OTPIdler extends Thread
{

	/**
	 * Idle thread: once per pass (at most every 10 seconds, sooner when fSignal is notified) it
	 * saves dirty settings, drops inactive connections each minute, rolls the log on a new day,
	 * runs backups and web exports, and closes the database once the server is done.
	 */
	private OTPServer		fServer;	// Server
	private int				fCurrentDay;// Current Day
	private int				fCurrentMinute; // Current Minute
	private Date			fNextExportTime;// Date and time of next web export
	private Date			fNextBackupTime;// Date/time of next automated backup
	private String			fBackupFileName; // Name of current backup file
	private static final String		fBackupFileA = "OTDATABackupA.xml"; // Data file to backup to
	private static final String		fBackupFileB = "OTDATABackupB.xml"; // Data file to backup to
	private static final String[]	dows = {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"}; // Array of day-of-week names
	
	/**
	 * @brief Constructor
	 * @param serv OTPServer object
	 */
	public OTPIdler(OTPServer serv)
	{
		fServer = serv;
		
		// Save the day of week and minute
		Calendar today = Calendar.getInstance();
		// Calendar.DAY_OF_WEEK is 1 (Sunday) to 7 (Saturday), so fCurrentDay - 1 indexes dows
		// directly.
		fCurrentDay = today.get(Calendar.DAY_OF_WEEK);
		fCurrentMinute = today.get(Calendar.MINUTE);
		
		// Must run after fCurrentDay is set, because InitBackupInfo reads it to name the
		// day-of-week file.
		InitBackupInfo();

		// Create a date for the next export
		fNextExportTime = new Date();
	}

	/**
	 * @brief Start OTPIdler
	 */
	@Override
	public void run()
	{
		try
		{
			while (fServer.Done() == false)
			{
				try
				{
				/////////////////////////////
				// Look to see if any other
				// Settings have changed and
				// Update them if necessary
				if (fServer.SettingsDirty() && fServer.Done() == false)
					fServer.WriteSettings();		
			
				// Check if the minute has changed
				Calendar today = Calendar.getInstance();
				// Compares only the minute field, so a tick fires whenever the minute value
				// differs from the last one seen, not on a 60-second timer.
				if (today.get(Calendar.MINUTE) != fCurrentMinute && 
						fServer.Done() == false)
				{
					// Clear the inactive connections
					fServer.DropInactiveConnections();
					fServer.DropInactiveWebSessions();
					
					// Send Email Notifications
					fServer.SendEmailNotifications();
					fCurrentMinute = today.get(Calendar.MINUTE);	
				}
				
				// Check for user count refresh
				if (today.get(Calendar.HOUR_OF_DAY) == fServer.GetNextUserCountRefresh() && 
						fServer.Done() == false)
				{
					// Clear the user count
					fServer.ClearInactiveConnections();
					
					// Reset the next user count time
					Calendar now = Calendar.getInstance();
					// Adding 8 hours wraps past midnight, e.g. 20:xx gives hour 4. The refresh
					// therefore repeats every 8 hours of the day.
					now.add(Calendar.HOUR_OF_DAY,8);
					fServer.SetNextUserCountRefresh(now.get(Calendar.HOUR_OF_DAY));
				}
					
				// If in demo mode, check to see if it's expired
				if ((fServer.Demo() || fServer.AnnualFee()) && today.get(Calendar.MINUTE) > 
					fServer.GetLastRegCheck() && fServer.Done() == false)
				{
					// GetLastRegCheck is compared against the minute field (0-59), so this check
					// can run on many passes within an hour.
					if (fServer.ServerRegistered() == false)
					{
						OTPUtils.Log("Server not registered, deactivating client sockets",0);
						fServer.DeactivateSockets();
						fServer.DeactivateWebViewer();
						fServer.SetWebViewerActive(false);
						fServer.DeactivatePalmSync();
						fServer.SetPalmSyncActive(false);
						if (fServer.GetDBAccess().GetSendEmailAlerts())
						{
							try
							{
								// Send an email to the admin
								OTPServer.GetServer().GetMailer().SendEMail(fServer.GetDBAccess().GetSMTPEmail(), fServer.GetDBAccess().GetSendToEmail(),fServer.fAppName + " Alert","Your " + fServer.fAppName + " Demo period has expired.  You must enter a valid serial number to continue using " + fServer.fAppName + ".",false);
							}
							catch (Exception e)
							{
								OTPUtils.Log("Error sending email alert: " + e.getMessage(), 12);
								OTPServer.GetServer().SetMsg("Error sending email alert: " + e.getMessage());
							}
						}				
					}
				}

				// Check if the day has changed, if so, start a new log file
				if (today.get(Calendar.DAY_OF_WEEK) != fCurrentDay && 
						fServer.Done() == false)
				{
					// The logger is swapped under fLogLock so code that takes the same lock never
					// writes to a logger that is already shut down.
					synchronized (fServer.fLogLock)
					{
						OTPLogger logger = fServer.GetLogger();						
						logger.shutdown();			// Close the log file
						
						logger = new OTPLogger();
						logger.initialize(fServer.GetJigsawServer(),true);
						fServer.SetLogger(logger);
					}
					
					// Save the day of week
					fCurrentDay = today.get(Calendar.DAY_OF_WEEK);
					
					// Tell the back end to idle
					if (fServer.Done() == false)
						fServer.GetDBAccess().Idle();
				}
				
				// Check for automated backups
				DoAutomatedBackup();
				
				// Check for web exports
				if (fServer.WebViewerActive())
				{
					// Get the current date/time
					Date todayDate = new Date();
					// Reuses the same Calendar at the current instant, so the next export time is
					// counted from now and not from the start of the pass.
					today.setTime(todayDate);
					WebExportSettings webexpsettings = fServer.GetWebExportSettings();
					if (webexpsettings != null)
					{
						// An interval of 0 or less turns exports off. fNextExportTime starts at
						// construction time, so the first export happens on the first pass after
						// that.
						if (webexpsettings.GetExportInterval() > 0 && 
							todayDate.after(fNextExportTime) && 
								fServer.Done() == false && fServer.IsBusy() == false)
						{			
							// Update the next export time
							fNextExportTime = todayDate;
							
							// Do the exporting
							fServer.ExportEventData();
							
							// Calculate the next export time
							today.add(Calendar.MINUTE,webexpsettings.GetExportInterval());
							// For example, an export at 10:05 with a 30 minute interval schedules
							// the next one for 10:35.
							fNextExportTime = today.getTime();						
							
			    			SimpleDateFormat theFormat = new SimpleDateFormat();
			    			fServer.Log("Next web export at: " + theFormat.format(fNextExportTime).toString(),0);			
						}
					}
				}

				}
				catch (Exception e)
				{
					fServer.Log("Exception in Idle thread pass: " + e.toString(), 2);
				}

            // Now wait for the next pass
				 if (fServer.Done() == false)
            {
               // Waits at most 10 seconds. A notify on fSignal wakes the thread early so it can
               // see Done() sooner.
               synchronized (fServer.fSignal)
               {
                  fServer.fSignal.wait(10000);
               }
            }
			}
			
			// Last thing, close the database
			fServer.CloseDB();
		}
		catch (Exception e)
		{
			// An exception outside a pass, such as an interrupted wait, ends the loop, and CloseDB is then skipped.
			fServer.Log("Exception in Idle thread: " + e.toString(), 2);
		}
	}
	
	// Initialize the backup information at server startup
	public synchronized void InitBackupInfo()
	{
		// Sets the first backup time to today at the start hour. If that time has passed, a backup
		// already made today moves it forward by whole intervals. If it is still ahead, it is
		// moved back by whole intervals toward the current hour.
		Calendar nextBackup = Calendar.getInstance();
		Date now = new Date();
		
		BackupSettings backupInfo = fServer.GetBackupSettings();
		nextBackup.set(nextBackup.get(Calendar.YEAR), nextBackup.get(Calendar.MONTH), nextBackup.get(Calendar.DATE), backupInfo.GetBackupStartHour(), 0,0);
		fNextBackupTime = nextBackup.getTime();
		if (now.after(fNextBackupTime))
		{
			// The backup file is named after the current weekday, e.g. DAY_OF_WEEK 2 gives
			// "OTDATAMon.xml".
			String dow = dows[fCurrentDay - 1];
			fBackupFileName = "OTDATA" + dow + ".xml";
			
			// If the file has been backed up, update the last backup time
			try
			{
				File backupFile = new File(fServer.GetBackupDirectory(), fBackupFileName);
				if (backupFile.exists())
				{
					Calendar lastMod = Calendar.getInstance();
					lastMod.setTime(new Date(backupFile.lastModified()));
					// A file modified on the same calendar date as today means today's start-hour
					// backup is done, so the schedule moves past now.
					if (lastMod.get(Calendar.YEAR) == nextBackup.get(Calendar.YEAR) && lastMod.get(Calendar.MONTH) == nextBackup.get(Calendar.MONTH) && lastMod.get(Calendar.DATE) == nextBackup.get(Calendar.DATE))
					{
						// File has been modified already today
						UpdateBackupTime(backupInfo);
					}
				}
			}
			catch (SecurityException e) {}
		}
		else
		{
			Calendar today = Calendar.getInstance();
			// For example, start hour 22, current hour 9 and interval 4: timeDiff 13, timeSub 12,
			// next backup at 10:00. An interval of 0 throws ArithmeticException.
			int timeDiff = nextBackup.get(Calendar.HOUR_OF_DAY) - today.get(Calendar.HOUR_OF_DAY);
			int timeSub = timeDiff / backupInfo.GetBackupInterval();
			timeSub = timeSub * backupInfo.GetBackupInterval();
			
			nextBackup.add(Calendar.HOUR, -timeSub);
			fNextBackupTime = nextBackup.getTime();
		}

		// Set the backup file
		SetBackupFile(backupInfo);
		
		SimpleDateFormat theFormat = new SimpleDateFormat();
		fServer.Log("Next backup to: " + fBackupFileName + " at: " + theFormat.format(fNextBackupTime).toString(),0);
	}
	
	// Update the next backup time to either the given backup interval
	// or the next time according to the backup interval after the current time
	private void UpdateBackupTime(BackupSettings backupInfo)
	{
		Date now = new Date();
		Calendar backupTime = Calendar.getInstance();
		backupTime.setTime(fNextBackupTime);
		// Steps forward by whole intervals from the previous slot until it passes now, so missed
		// slots are skipped rather than run one after another.
		while (now.after(fNextBackupTime))
		{
			backupTime.add(Calendar.HOUR, backupInfo.GetBackupInterval());
			fNextBackupTime = backupTime.getTime();
		}
	}
	
	// Set the backup file according to the given backup settings
	private void SetBackupFile(BackupSettings backupInfo)
	{
		Calendar backupTime = Calendar.getInstance();
		backupTime.setTime(fNextBackupTime);
		// Only the slot at the start hour writes the weekly day-of-week file. All other slots
		// alternate between files A and B.
		if (backupTime.get(Calendar.HOUR_OF_DAY) == backupInfo.GetBackupStartHour())
		{
			// Set the file to the weeks backup file
			String dow = dows[backupTime.get(Calendar.DAY_OF_WEEK) - 1];
			fBackupFileName = "OTDATA" + dow + ".xml";
		}
		else
		{
			// We need to backup to the a/b file, not the day-of-week file
			File backupFileA = new File(fServer.GetBackupDirectory(),fBackupFileA);
			File backupFileB = new File(fServer.GetBackupDirectory(),fBackupFileB);
			// Overwrites the older of A and B. lastModified returns 0 for a missing file, so a
			// missing file is chosen first.
			if (backupFileA.lastModified() > backupFileB.lastModified())
				fBackupFileName = fBackupFileB;
			else
				fBackupFileName = fBackupFileA;
		}
	}
	
	// Do the automated backup if needed
	private synchronized void DoAutomatedBackup()
	{
		// Get the current date/time
		Calendar today = Calendar.getInstance();
		Date todayDate = today.getTime();
		// The backup is skipped while the server is busy. It is retried on a later pass because
		// fNextBackupTime stays in the past.
		if (todayDate.after(fNextBackupTime) && fServer.DoAutoBackup() && 
				fServer.Done() == false && fServer.IsBusy() == false)
		{			
			// Do the backup to the specified file
			fServer.BackupDB(fBackupFileName, 0);

			// Get the backup settings
			BackupSettings backupInfo = fServer.GetBackupSettings();
			
			// Update the next backup time
			UpdateBackupTime(backupInfo);
			
			// Determine the next backup file
			SetBackupFile(backupInfo);
			
    		SimpleDateFormat theFormat = new SimpleDateFormat();
    		fServer.Log("Next backup to: " + fBackupFileName + " at: " + theFormat.format(fNextBackupTime).toString(),0);
		}		
	}
}
