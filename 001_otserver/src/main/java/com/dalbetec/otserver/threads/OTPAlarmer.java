/*
 * Runs a background thread that, once the minute of the hour changes, walks the alarms the
 * database returns for the current time and emails each reminder that is due. After a send, the
 * alarm is moved to the next occurrence of a repeating event, kept for reconciliation, or deleted,
 * and the event's revision is bumped. The run loop stops when the server reports done and
 * otherwise waits on fServer.fSignal for up to 10 seconds between checks, so a notify can wake it
 * early. The alarm lock is taken for each alarm and released in a finally block, and AlarmsChanged
 * is called once per pass if any alarm was handled.
 */
package com.dalbetec.otserver.threads;

import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.iterators.OTPAlarmIterator;
import com.dalbetec.otserver.db.objects.AlarmEmailInfo;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;

import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.mail.MessagingException;

public class OTPAlarmer extends Thread
{
	private OTPServer			fServer;
	/**
	 * Only the minute field is stored, so the constructor's value delays the first pass until the
	 * clock reaches the next minute.
	 */
	private int					fCurrentMinute;
	
	public OTPAlarmer( OTPServer serv )
	{
		fServer = serv;
		Calendar today = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		fCurrentMinute = today.get(Calendar.MINUTE);
	}

	public void run()
	{
		try
		{
			while (!fServer.Done())
			{
				Calendar today = Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
				// A wake-up within the same minute does nothing, so each minute gets at most one
				// pass even though the loop wakes every 10 seconds.
				if ((today.get(Calendar.MINUTE) != fCurrentMinute) && !fServer.Done() )				// Time's changed ... we'll check for reminders
				{
					boolean bAlarmsSent = false;
					String senderName = fServer.GetDBAccess().GetSendFromName();
					String subject = (senderName.length() > 0 ? senderName : fServer.fAppName) + " Reminder";
					// The iterator is asked for alarms as of now, and each one is still checked
					// against its next email time before anything is sent.
					OTPAlarmIterator alarms = fServer.GetDBAccess().GetOTPAlarmIterator(today.getTimeInMillis());
					while (alarms.hasMoreElements() && !fServer.Done())
					{
						// Without a configured mailer the whole pass ends here; the alarms are
						// left untouched, and the check runs again when the minute next changes.
						if (!fServer.GetMailer().Initialized())
						{
							fServer.Log("Unable to send email reminders, no host email server configured", 12);
							fServer.SetMsg( "Unable to email reminders, no host email server configured." );
							break;
						}
						try
						{
							// Taken for each alarm in turn and always released in the finally
							// block, even when handling the alarm throws.
							OTPServer.GetServer().GetDBAccess().LockAlarms(true);
							OTPAlarm alarm = (OTPAlarm)alarms.nextElement();
							if (alarm.GetNextEmailAlarmTime().getTime() <= today.getTimeInMillis() )	// Is it time to send alarm?
							{
								String sentFrom = "";
								OTPUser creator = null;
								// When ScheduledByType is 0, the scheduler is looked up as a user
								// and that user's mail address becomes the sender; any other type
								// changes the subject to the online scheduling company's name.
								if( alarm.GetScheduledByType() == 0 )
								{
									creator = fServer.GetUser(alarm.GetScheduledBy());
									if( creator != null )
									{
										sentFrom = creator.GetMailAddress();
									}
								}
								else
								{
									subject = OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany() +
												" Appointment Reminder";
								}
								// Falls back to the configured SMTP address when no user was found
								// or the user has no mail address.
								if( sentFrom.length() == 0 )
									 sentFrom = fServer.GetDBAccess().GetSMTPEmail();
								String sendTo = "";
								Enumeration ealarms = alarm.GetEmailAlarmList();
								while( ealarms.hasMoreElements() )
								{
									AlarmEmailInfo emailInfo = (AlarmEmailInfo)ealarms.nextElement();
									// Addressees of type 2 are resolved as contacts; all others
									// are resolved as users. The user branch adds every addressee
									// except the user the alarm is scheduled for, who is added
									// only when EmailAlarm is true.
									if( emailInfo.m_type == 2 )
									{
										OTPContact contact = fServer.GetContact( emailInfo.m_addressee );
										if( contact != null )
										{
											// Addresses are joined with ", ", and contacts or
											// users that cannot be found are skipped without a log
											// entry.
											if (sendTo.length() > 0)
												sendTo += ", ";
											sendTo += contact.GetEmail();									
										}
									}
									else if( (!emailInfo.m_addressee.equals( alarm.GetScheduledFor() )) ||
										 	 (emailInfo.m_addressee.equals( alarm.GetScheduledFor() ) &&
										  	 alarm.EmailAlarm() ) )
									{
										OTPUser user = fServer.GetUser( emailInfo.m_addressee );
										if( user != null )
										{
											if (sendTo.length() > 0)
												sendTo += ", ";
											sendTo += user.GetMailAddress();
										}
									}
								}
								// AlarmText gets true only when ScheduledByType is 1.
								String text = alarm.AlarmText(alarm.GetScheduledByType() == 1);
								{
								// bDone stays true on every send failure except the host-not-found
								// case handled below, so other failures still move the alarm
								// forward or remove it.
								boolean bDone = true;
								// With no recipients nothing is sent and the alarm is neither
								// updated nor removed.
								if( sendTo.length() > 0 )													// Got some addresses to send to?
								{
									try
									{
										boolean bBCCSender = false;
										if( creator != null )
											bBCCSender = creator.BCCMe();
										String badEmails = fServer.GetMailer().SendEMail(sentFrom, sendTo, subject, text, bBCCSender);
										String msg = "";
										// A LogEmailInfo of 2 logs the whole message text, 1 logs
										// the event name cut to 50 characters, and any other value
										// leaves msg empty so that only the outcome suffix is
										// logged.
										if( fServer.LogEmailInfo() == 2 )
										{
											msg = "Email reminder from " + sentFrom + " to " + sendTo + " content '" + text + "'";
										}
										else if( fServer.LogEmailInfo() == 1 )
										{
											OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(alarm.GetScheduledForItem());
											if (theEvent != null)
											{
												msg = "Email reminder from " + sentFrom + " to " + sendTo + " for " + theEvent.GetEventName().substring(0, Math.min(theEvent.GetEventName().length(), 50));
											}
											else
											{
												msg = "Email reminder from " + sentFrom + " to " + sendTo + " for unknown";
											}
										}
										// SendEMail returns the addresses it could not deliver to,
										// and an empty string means every address was accepted.
										if( badEmails.isEmpty() )
											msg += " was sent.";
										else
											msg += " was sent to all addresses except " + badEmails + ".";
										fServer.Log( msg, 10 );
									}
									catch( Exception e )
									{
										// Only a MessagingException whose next exception is an
										// UnknownHostException can keep the alarm due; every other
										// exception is logged and still ends with bDone true.
										if( e instanceof MessagingException )
										{
											MessagingException sfe = (MessagingException)e;
											Exception ne = sfe.getNextException();
											if( ne != null && ne instanceof UnknownHostException )
											{
												// Host not found before the event's start leaves
												// bDone false, so the alarm stays due and is retried
												// next minute; after that time the reminder is
												// dropped.
												if (today.getTimeInMillis() < alarm.GetEmailAlarmTime().getTime())
												{
													OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(alarm.GetScheduledForItem());
													fServer.Log("Email host problem: unable to send reminder from " + sentFrom + " to " + sendTo + " for " +
														(theEvent != null ? theEvent.GetEventName().substring(0, Math.min(theEvent.GetEventName().length(),50)) : "unknown"), 11);
													fServer.SetMsg("Problem sending email reminder, unable to access email host server.");
													bDone = false;
												}
												else
												{
													fServer.Log("Email host error: " + e.getMessage(), 12);
													fServer.Log("Event time passed, reminder from " + sentFrom + " to " + sendTo + " content '" + text + "' was not sent.", 12);
													fServer.SetMsg("Failure sending email reminder, unable to access email host server after multiple attempts.");
												}
											}
											else
											{
												fServer.Log("Email error: " + e.getMessage(), 12);
												fServer.SetMsg("Failure sending email reminder, check current log for details.");
											}
										}
										else
										{
											fServer.Log("Exception: " + e.getMessage(), 12 );
											fServer.SetMsg("Failure sending email reminder, check current log for details.");
										}
									}
									// A handled alarm counts toward bAlarmsSent even if the send
									// threw a non-retried exception.
									if( bDone )
									{
										bAlarmsSent = true;
										OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(alarm.GetScheduledForItem());
										if (theEvent != null)
										{
											boolean bAllDone = true;
											// For a repeating event, SetNextEmailAlarmTime
											// returning true means a later alarm time was set; the
											// alarm is then saved and kept, and the event is not
											// revised.
											if( theEvent.GetRecurringInfo().DoesRepeat() )					// If it's a repeating event ...
											{
												if (alarm.SetNextEmailAlarmTime(theEvent))					// then reset up next alarm time 
												{
													alarm.Revised();
													alarm.CommitToDB();
													bAllDone = false;
												}
											}
											if( bAllDone )
											{
												// A display alarm that is not reconciled (reconciled
												// value other than 1) is kept with the value 2; any
												// other alarm is deleted.
												if( (alarm.GetReconciled() != 1) &&		// Is alarm one to be reconciled?
					 	 					     alarm.DisplayAlarm() )
												{
														alarm.SetReconciled((short)2);
														alarm.CommitToDB();
												}
												else
												{
														alarm.RemoveFromDB();	// no reconciliation expected, just delete alarm
												}
												theEvent.SetRevision(theEvent.GetRevision() + 1);		// bump the revision level
												theEvent.CommitToDB();
												// Runs only when the alarm was finished rather than
												// moved to a later time.
												OTPServer.GetServer().EventsChanged();
											}
											}
											else
											{
												alarm.RemoveFromDB();						// Event number unknown, must be stale alarm, delete it.
										}
									}
								}
								}
							}
						}
						catch( Exception e )
						{
							// An exception on one alarm is logged and the loop goes on to the next
							// alarm.
							fServer.Log( "Exception in Alarmer thread: " + e.toString(), 12 );
						}
						finally
						{
							OTPServer.GetServer().GetDBAccess().UnlockAlarms(); 
						}
					}
					// The iterator is closed after every pass, including one ended early by a
					// missing mailer.
					alarms.close();
					// Set after the pass, even one stopped early, so the next pass waits for the
					// following minute.
					fCurrentMinute = today.get( Calendar.MINUTE );
					if (bAlarmsSent)	// any alarms updated?
						OTPServer.GetServer().AlarmsChanged();		// then let folks know they need to refresh
				}
				if (!fServer.Done())
				{
					// wait requires holding the monitor of fSignal; the 10-second timeout bounds
					// how late a minute change is noticed.
					synchronized(fServer.fSignal)
					{
						fServer.fSignal.wait( 10000 );
					}
				}
			}
			
		}
		catch( Exception e )
		{
			// Reached only when an exception escapes the loop itself, which ends the thread.
			fServer.Log( "Exception in Alarmer thread: " + e.toString(), 2 );
		}
	}
}
