/*
 * Runs the server's housekeeping thread, which wakes every 10 seconds or when fServer.fSignal is
 * notified until the server reports done. Each pass writes dirty settings; on a new minute it
 * drops inactive sessions and sends notifications; at the refresh hour it clears inactive
 * connections; it shuts down client access while the server is unregistered; on a new day it rolls
 * the log; and it runs automated backups and timed web exports. The backup schedule
 * (fNextBackupTime and fBackupFileName) is first computed by InitBackupInfo, then moved forward
 * after each backup by UpdateBackupTime followed by SetBackupFile, an order that matters because
 * the file name is derived from the new time. A failure in one pass is logged and the loop goes
 * on, and the database is closed when the loop ends normally.
 */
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

public class OTPIdler extends Thread
{
	private OTPServer			fServer;
	/**
	 * Holds a Calendar DAY_OF_WEEK value from 1 (Sunday) to 7, which is why it indexes dows after
	 * subtracting 1.
	 */
	private int					fCurrentDay;
	private int					fCurrentMinute;
	/**
	 * Starts at the construction time, so the first pass that finds the web viewer active and an
	 * interval set exports at once.
	 */
	private Date				fNextExportTime;
	private Date				fNextBackupTime;
	private String				fBackupFileName;
	
	private static final String fBackupFileA = "OTDATABackupA.xml";
	private static final String fBackupFileB = "OTDATABackupB.xml"; 
	/**
	 * Indexed by DAY_OF_WEEK minus 1, so Sunday (1) gives "Sun"; the chosen name goes into
	 * OTDATA<day>.xml.
	 */
	private static final String[] dows = { "Sun", "Mon", "Tue", "Wed", "Thu",
										   "Fri", "Sat" };

	public OTPIdler( OTPServer serv )
	{
		fServer = serv;
		Calendar today = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		fCurrentDay = today.get( Calendar.DAY_OF_WEEK );
		fCurrentMinute = today.get( Calendar.MINUTE );
		fNextExportTime = new Date();
		// Must run after fCurrentDay is set, because InitBackupInfo uses it to pick the day's
		// backup file.
		InitBackupInfo();
	}
	
	/**
	 * Static, so the throttle is shared by every instance; the starting value of 0 lets the first
	 * expiry alert go out at once.
	 */
	static long	nextExpireMessageTime = 0L;
	
	public void run()
	{
		try
		{
			while (!fServer.Done())
			{
				try
				{
				if( fServer.SettingsDirty() && !fServer.Done() )
					fServer.WriteSettings();
				Calendar today = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
				if ((today.get(Calendar.MINUTE) != fCurrentMinute) && !fServer.Done() )
				{
					fServer.DropInactiveConnections();
					fServer.DropInactiveWebSessions();
					fServer.DropInactiveOnlineSessions();
					fServer.SendEmailNotifications();
					fCurrentMinute = today.get( Calendar.MINUTE );
				}
				// Periodically clear inactive connections and schedule the next refresh 8 hours out
				if( today.get( Calendar.HOUR_OF_DAY ) == fServer.GetNextUserCountRefresh() &&
					!fServer.Done() )
				{
					fServer.ClearInactiveConnections();
					Calendar now = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
					// Calendar wraps past midnight, so a refresh at hour 20 sets the next one for
					// hour 4, and the equality test cannot match again within the same hour.
					now.add( Calendar.HOUR_OF_DAY, 8 );
					fServer.SetNextUserCountRefresh( now.get( Calendar.HOUR_OF_DAY ) );
				}
				if( (fServer.Demo() || fServer.AnnualFee()) && // Are we in Demo mode or needing registration check?
					(today.get( Calendar.MINUTE ) > fServer.GetLastRegCheck()) &&
					!fServer.Done() && !fServer.ServerRegistered() )	// Time to recheck things, otherwise go back to sleep
				{
					// Sockets, the web viewer and palm sync are all deactivated on every pass
					// where this condition holds, not only the first.
					OTPUtils.Log( "Server not registered, deactivating client sockets", 0 );
					fServer.DeactivateSockets();
					fServer.DeactivateWebViewer();
					fServer.SetWebViewerActive( false );
					fServer.DeactivatePalmSync();
					fServer.SetPalmSyncActive( false );
					
					// nextExpireMessageTime is moved forward only after a successful send, so a
					// failed alert is tried again on the next pass about 10 seconds later.
					if( fServer.GetDBAccess().GetSendEmailAlerts() &&							// if we should be sending email
						(today.getTimeInMillis() > nextExpireMessageTime) )		// and it's time to send email ...
					{
						try
						{
							OTPServer.GetServer().GetMailer().SendEMail( fServer.GetDBAccess().GetSMTPEmail(),
															fServer.GetDBAccess().GetSendToEmail(),
  														    fServer.fAppName + " Alert",
															"Your " + fServer.fAppName + " Demo period has expired.  You must enter a valid serial number to continue using " + fServer.fAppName + ".",
  														    false );
							nextExpireMessageTime = today.getTimeInMillis() + (12l * 3600l * 1000l);	// resend every 12 hours
						}
						catch( Exception e )
						{
							OTPUtils.Log( "Error sending email alert: " + e.getMessage(), 12 );
							OTPServer.GetServer().SetMsg( "Error sending email alert: " + e.getMessage() );
						}
					}
				}
				if( today.get( Calendar.DAY_OF_WEEK ) != fCurrentDay && !fServer.Done() )
				{
					// Shutting down the old logger and installing its replacement both happen
					// under fLogLock, so code that locks fLogLock never gets hold of the closed
					// logger.
					synchronized( fServer.fLogLock )
					{
						OTPLogger logger = fServer.GetLogger();
						logger.shutdown();
						logger = new OTPLogger();
						logger.initialize( fServer.GetJigsawServer(), true );
						fServer.SetLogger( logger );
					}
					// The day change is detected by the day of the week differing from the stored
					// one.
					fCurrentDay = today.get( Calendar.DAY_OF_WEEK );
					if( !fServer.Done() )
						fServer.GetDBAccess().Idle();
					fServer.WriteBBSyncInstructionPages();
				}

				DoAutomatedBackup();
				
				// Keep an eye on the export time ...
				if( fServer.WebViewerActive() )
				{
					Date todayDate = new Date();
					// Resets today to the current time so the interval is added to now, not to the
					// time read at the top of the pass.
					today.setTime( todayDate );
					WebExportSettings webexpsettings = fServer.GetWebExportSettings();
					if( (webexpsettings != null) && (webexpsettings.GetExportInterval() > 0) &&
						todayDate.after( fNextExportTime ) && !fServer.Done() && !fServer.IsBusy() )
					{
						fNextExportTime = todayDate;
						fServer.ExportEventData(); 
						// The next time is counted from when the export started, not when it
						// finished: with a 30-minute interval, an export that starts at 10:00 sets
						// the next one for 10:30 however long it takes.
						today.add( Calendar.MINUTE, webexpsettings.GetExportInterval() );
						fNextExportTime = today.getTime();
						SimpleDateFormat theFormat = new SimpleDateFormat();
						theFormat.setCalendar( today );
						fServer.Log( "Next web export at: " + theFormat.format(fNextExportTime).toString(), 0 );
					}
				}
				}
				catch( Exception e )
				{
					// Catching the error here keeps one failing pass from ending the thread.
					fServer.Log( "Exception in Idle thread pass: " + e.toString(), 2 );
				}
				if (!fServer.Done())
				{
					synchronized(fServer.fSignal)
					{
						fServer.fSignal.wait( 10000 );
					}
				}
			}
			// Reached only when the loop ends because the server is done; an exception that
			// escapes skips this.
			fServer.CloseDB();
		}
		catch( Exception e )
		{
			fServer.Log( "Exception in Idle thread: " + e.toString(), 2 );
		}
	}

	/**
	 * Sets the first backup for today at the start hour. If that hour has passed, it targets
	 * today's weekday file, and when that file was already written today it moves forward by whole
	 * intervals past now. Otherwise it steps back by whole intervals: with start hour 22, interval
	 * 4 and the time now 13:xx, the gap is 9, 9/4*4 = 8, so the next backup is at 14:00.
	 * Synchronized together with DoAutomatedBackup, since both change the schedule fields.
	 */
	public synchronized void InitBackupInfo()
	{
		Calendar nextBackup = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		Date now = new Date();
		BackupSettings backupInfo = fServer.GetBackupSettings();

		nextBackup.set( nextBackup.get( Calendar.YEAR ), nextBackup.get( Calendar.MONTH ),
						nextBackup.get( Calendar.DAY_OF_MONTH ), 
						backupInfo.GetBackupStartHour(), 0, 0 );					// set backup to start today
		fNextBackupTime = nextBackup.getTime();
		if( now.after( fNextBackupTime ) )											// are we already past start time?
		{																			// (yep, so set to that day's backup info)
			String dow = dows[(fCurrentDay-1)];
			fBackupFileName = "OTDATA" + dow + ".xml";
			try
			{
				File backupFile = new File(fServer.GetBackupDirectory(), fBackupFileName);
				if( backupFile.exists() )
				{
					Calendar lastMod = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
					lastMod.setTime( new Date( backupFile.lastModified() ) );
					if( (lastMod.get( Calendar.YEAR ) == nextBackup.get( Calendar.YEAR )) &&
						(lastMod.get( Calendar.MONTH ) == nextBackup.get( Calendar.MONTH )) &&
						(lastMod.get( Calendar.DAY_OF_MONTH ) == nextBackup.get( Calendar.DAY_OF_MONTH )) )
					{										// we've already gotten our backup for the day
						// When today's file has not been written, fNextBackupTime stays at today's
						// start hour, already in the past, so the first DoAutomatedBackup runs at
						// once.
						UpdateBackupTime( backupInfo );
					}
				}
			}
			catch( SecurityException e ) { /* ignore it if denied access */ } 
		}
		else
		{																		// it's not yet the backup start hour
			Calendar today = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
			int timeDiff = nextBackup.get( Calendar.HOUR_OF_DAY ) - today.get( Calendar.HOUR_OF_DAY );
			// Integer division keeps only whole intervals, and a backup interval of zero makes
			// this division throw ArithmeticException.
			int timeSub = (timeDiff / backupInfo.GetBackupInterval()) * backupInfo.GetBackupInterval();
			nextBackup.add( Calendar.HOUR, -timeSub );							// step back by whole backup intervals
			fNextBackupTime = nextBackup.getTime();
		}
		SetBackupFile( backupInfo );

		SimpleDateFormat theFormat = new SimpleDateFormat();
		theFormat.setTimeZone( OTPServer.GetServer().GetTimeZone() );
		fServer.Log( "Next backup to: " + fBackupFileName +
					 " at: " + theFormat.format(fNextBackupTime).toString(), 0 );
	}
	
	/**
	 * Updates the BackupTime
	 * 
	 * @param backupInfo BackupSettings involved
	 */
	private void UpdateBackupTime( BackupSettings backupInfo )
	{
		Date now = new Date();
		Calendar backupTime = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		backupTime.setTime( fNextBackupTime );
		// force to the next backupinterval hours after now
		while( now.after( fNextBackupTime ) )
		{
			backupTime.add( Calendar.HOUR, backupInfo.GetBackupInterval() );
			fNextBackupTime = backupTime.getTime();
		}
	}
	/**
	 * Sets the BackupFile
	 *
	 * @param backupInfo BackupSettings involved
	 */
	private void SetBackupFile(BackupSettings backupInfo)
	{
		Calendar backupTime = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		backupTime.setTime( fNextBackupTime );
		// Only the hour is compared, so any interval backup that lands on the start hour is
		// treated as that day's weekday backup.
		if( backupTime.get( Calendar.HOUR_OF_DAY ) == backupInfo.GetBackupStartHour() )
		{
			// backup on start hour
			String dow = dows[(backupTime.get( Calendar.DAY_OF_WEEK )-1)];
			fBackupFileName = "OTDATA" + dow + ".xml";
		}
		else
		{
			// backup on intervals
			File backupFileA = new File( fServer.GetBackupDirectory(), fBackupFileA );
			File backupFileB = new File( fServer.GetBackupDirectory(), fBackupFileB );
			// Writes over the older of the two interval files; a missing file has lastModified 0
			// and so is picked first, and a tie picks A.
			if( backupFileA.lastModified() > backupFileB.lastModified() )
			{
				fBackupFileName = fBackupFileB;
			}
			else
			{
				fBackupFileName = fBackupFileA; 
			}
		}
	}

	/**
	 * Backups the DB when needed
	 */
	private synchronized void DoAutomatedBackup()
	{
		Calendar today = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		Date todayDate = today.getTime();
		// The schedule moves only after a backup actually runs; while the server is busy or auto
		// backup is off, the past-due time stays and the backup runs on a later pass.
		if( todayDate.after( fNextBackupTime ) && fServer.DoAutoBackup() &&
		    !fServer.Done() && !fServer.IsBusy() )							// If time to back up ...	
		{
			fServer.BackupDB( fBackupFileName, 0 );
			// Settings are read again after the backup, so a changed interval or start hour
			// applies to the next scheduled time.
			BackupSettings backupInfo = fServer.GetBackupSettings();
			UpdateBackupTime( backupInfo );
			SetBackupFile( backupInfo );
			SimpleDateFormat theFormat = new SimpleDateFormat();
			theFormat.setTimeZone( OTPServer.GetServer().GetTimeZone() );
			fServer.Log( "Next backup to: " + fBackupFileName +
						 " at: " + theFormat.format(fNextBackupTime).toString(), 0 );
		}
	}
}
