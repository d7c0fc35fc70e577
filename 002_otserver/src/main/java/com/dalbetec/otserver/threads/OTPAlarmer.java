package com.dalbetec.otserver.threads;

import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPAlarmIterator;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.AlarmEmailInfo;
import com.sun.mail.smtp.SMTPAddressFailedException;

import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;

/**
 * Background thread that wakes every 10 seconds and emails due alarm reminders at most once per
 * wall-clock minute.
 */
public class OTPAlarmer extends Thread {
	private OTPServer	fServer;
	private	int			fCurrentMinute;
	
	public OTPAlarmer(OTPServer serv) {
		// Save off the server
		fServer = serv;
		
		// Get the current minute
		Calendar today = Calendar.getInstance();
		// Seeding with the current minute means no alarms go out until the minute first changes.
		fCurrentMinute = today.get(Calendar.MINUTE);
	}

	public void run()
	{
		try
		{
			while (fServer.Done() == false)
			{
				// Check if it's time to send alarms
				Calendar today = Calendar.getInstance();
				// This compares only the minute field, so a full hour spent waiting would look
				// like no change and skip a pass.
				if (today.get(Calendar.MINUTE) != fCurrentMinute && fServer.Done() == false)
				{
					// We're going to try to send an alarm

					// Flag to indicate that alarms were zapped
					boolean bAlarmsSent = false;

					// Get the send from name
					String senderName = fServer.GetDBAccess().GetSendFromName();
					// With an empty sender name the subject falls back to the application name,
					// such as "AppName Reminder".
					String subject = ((senderName.length() > 0) ? senderName : fServer.fAppName) + " Reminder";

					// Get the iterator
					OTPAlarmIterator alarms = fServer.GetDBAccess().GetOTPAlarmIterator(today.getTimeInMillis());
					while (alarms.hasMoreElements() && fServer.Done() == false)
					{
						// With no mailer configured, this pass stops at the first alarm and leaves
						// every alarm unsent for the next pass.
						if (fServer.GetMailer().Initialized() == false)
						{
							fServer.Log("Unable to send email reminders, no host email server configured", 12);
							fServer.SetMsg("Unable to email reminders, no host email server configured.");
							break;
						}

						try
						{
							// The lock is taken for each alarm and always released in the finally
							// block, even when a send or commit throws.
							OTPServer.GetServer().GetDBAccess().LockAlarms(true);

							// Get the next alarm
							OTPAlarm alarm = (OTPAlarm)alarms.nextElement();
							// The iterator may return alarms that are not yet due, so each one is
							// checked against the pass time again.
							if (alarm.GetNextEmailAlarmTime().getTime() <= today.getTimeInMillis())
							{
								// Determine the addressee "from"
								String sentFrom = "";
								OTPUser creator = fServer.GetUser(alarm.GetScheduledBy());
								if (creator != null)
									sentFrom = creator.GetMailAddress();
								// With no creator, or a creator without an address, this falls
								// back to the configured SMTP address.
								if (sentFrom.length() == 0)
									sentFrom = fServer.GetDBAccess().GetSMTPEmail();

								// Determine the addressee "to"
								String sendTo = "";
								Enumeration ealarms = alarm.GetEmailAlarmList();
								while (ealarms.hasMoreElements())
								{
									AlarmEmailInfo emailInfo = (AlarmEmailInfo)ealarms.nextElement();
									// Type 2 addressees are contacts
									if (emailInfo.m_type == 2)
									{
										OTPContact contact = fServer.GetContact(emailInfo.m_addressee);
										if (contact != null)
										{
											if (sendTo.length() > 0)
												sendTo += ", ";
											sendTo += contact.GetEmail();
										}
									} // if (emailInfo.m_type == 2)
									else if ( (emailInfo.m_addressee.equals(alarm.GetScheduledFor()) == false) ||
												(emailInfo.m_addressee.equals(alarm.GetScheduledFor()) && alarm.EmailAlarm()) )
									{
										OTPUser user = fServer.GetUser(emailInfo.m_addressee);
										if (user != null)
										{
											if (sendTo.length() > 0)
												sendTo += ", ";
											sendTo += user.GetMailAddress();
										}
									} // else if ( (emailInfo.m_addressee.equals(alarm.GetScheduledFor()) == false) ||
								} // while (ealarms.hasMoreElements())

								// Get the alarm text
								String text = alarm.AlarmText();

								// Whether the alarm has been handled and needs no retry
								boolean bDone = true;

								// Determine who we are sending to
								if (sendTo.length() > 0)
								{
									// Attempt to send the email
									try
									{
										// A BCC to the sender is possible only when the creator is
										// a known user.
										boolean bBCCSender = (creator != null) ? creator.BCCMe() : false;
										fServer.GetMailer().SendEMail(sentFrom, sendTo, subject, text, bBCCSender);

										// Build up the log message
										String msg = "";
										// Log level 2 writes the full message text, level 1 writes
										// only the event name cut to 50 characters, and any other
										// level logs an empty string.
										if (fServer.LogEmailInfo() == 2) {
											msg = "Email reminder from " + sentFrom + " to " + sendTo + " content '" + text + "' was sent."; 
										}
										else if (fServer.LogEmailInfo() == 1) {
											// Lookup the event name it's associated with
											OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(alarm.GetScheduledForItem());
											if (theEvent != null) {
												msg = "Email reminder from " + sentFrom + " to " + sendTo + " for " + theEvent.GetEventName().substring(0,Math.min(theEvent.GetEventName().length(), 50)); 
											}
											else {
												msg = "Email reminder from " + sentFrom + " to " + sendTo + " for unknown";
											}
										}
										
										// Dump this content to the log
										fServer.Log(msg, 10);
									}
									catch (Exception e)
									{
										// After any failure other than an unreachable host, bDone
										// stays true, so the alarm is still advanced or removed
										// and will not be sent again.
										if (e instanceof SendFailedException)
										{
											MessagingException sfe = (MessagingException)e;
											Exception ne = sfe.getNextException();
											if (ne == null)
											{
												fServer.Log("Email Send Error:" + sfe.getMessage(), 12);
												fServer.SetMsg("Problem sending email reminder, check current log for details.");
											}
											else
											{
												fServer.Log("Email Send Error:", 12);
												fServer.SetMsg("Problem sending email reminder, invalid email address, check current log for details.");
												while(ne != null && ne instanceof MessagingException)
												{
													sfe = (MessagingException)ne;
													if (sfe instanceof SMTPAddressFailedException)
													{
														SMTPAddressFailedException ssfe = (SMTPAddressFailedException)sfe;
														fServer.Log(" Address Failed:", 12);
														fServer.Log("  Address: " + ssfe.getAddress(), 12);
														fServer.Log("  Command: " + ssfe.getCommand(), 12);
														fServer.Log("  RetCode: " + ssfe.getReturnCode(), 12);
														fServer.Log("  Response: " + ssfe.getMessage(), 12);
													}
													ne = sfe.getNextException();
												}
											}
										}
										else if (e instanceof AuthenticationFailedException)
										{
											fServer.Log("Email Authentication error: " + e.getMessage(), 12);
											fServer.SetMsg("Problem sending email reminder, invalid username or password for email host authentication.");
										}
										else if (e instanceof MessagingException)
										{
											MessagingException sfe = (MessagingException)e;
											Exception ne = sfe.getNextException();
											// Only an unreachable host, before the alarm time has
											// passed, leaves bDone false so that the next minute's
											// pass tries again.
											if (ne != null && (ne instanceof UnknownHostException))
											{
												// Email host unreachable: either keep the alarm for a later retry or give up on it
												if (alarm.GetEmailAlarmTime().getTime() >= today.getTimeInMillis())
												{
													OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(alarm.GetScheduledForItem());
													String eventName = (theEvent != null) ? theEvent.GetEventName().substring(0,Math.min(theEvent.GetEventName().length(), 50)) : "unknown";
													fServer.Log("Email host problem: unable to send reminder from " + sentFrom + " to " + sendTo
																+ " for " + eventName, 11);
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
											}
										}
										else
											fServer.Log("Exception: " + e.getMessage(), 12);
									}

									// Do we need to inform the user to update their event?
									if (bDone)
									{
										// Mark the alarms as changed
										bAlarmsSent = true;
										
										// Change the alarm as appropriate, all of this requires manipulating the owning event
										OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(alarm.GetScheduledForItem());
										// With no owning event, the alarm is removed and there is
										// no revision bump or change notice.
										if (theEvent != null)
										{
											boolean bAllDone = true;

											// Is it a repeating alarm?  If so, set up the next one
											if (theEvent.GetRecurringInfo().DoesRepeat())
											{
												// A repeating alarm is moved to its next time and
												// kept; if there is no next time, it falls through
												// to the completion handling.
												if (alarm.SetNextEmailAlarmTime(theEvent))
												{
													alarm.Revised();
													alarm.CommitToDB();
													bAllDone = false;
												}
											}

											// Are we really done?
											if (bAllDone)
											{
												// If the alarm hasn't been acknowledged yet (status 1), mark it as email-sent (status 2), else remove it outright
												if (alarm.GetReconciled() != 1 && alarm.DisplayAlarm() == true)
												{
													alarm.SetReconciled((short) 2);
													alarm.CommitToDB();
												}
												else
												{
													alarm.RemoveFromDB();
												}
												
												// Update the event to notify users of the "sent" status
												theEvent.SetRevision(theEvent.GetRevision() + 1);
												theEvent.CommitToDB();

												// Tell everybody that the event changed so they know
												OTPServer.GetServer().EventsChanged();
											} // if (bAllDone)
										} // if (theEvent != null)
										else {
											// The event doesn't even exist any more, so remove the alarm
											alarm.RemoveFromDB();
										}
									} // if (bDone)
								} // if (sendTo.length() > 0)
							} // if (alarm.GetNextEmailAlarmTime().getTime() <= today.getTimeInMillis())
						}
						finally
						{
							OTPServer.GetServer().GetDBAccess().UnlockAlarms();
						}
					} // while (alarms.hasMoreElements() && fServer.Done() == false)
					// The iterator is closed only on the normal path; an exception here ends the
					// whole thread instead.
					alarms.close();

					// Remember what minute it is
					fCurrentMinute = today.get(Calendar.MINUTE);

					// Were any alarms sent?
					if (bAlarmsSent)
						OTPServer.GetServer().AlarmsChanged();
				} // if (today.get(Calendar.MINUTE) != fCurrentMinute && fServer.Done() == false)
				
				// Signal/wait on the server until it wants us to reset as well
				if (fServer.Done() == false)
				{
					synchronized(fServer.fSignal)
					{
						// The wait ends after 10 seconds or earlier on notify, so a signal from
						// the server starts the next check early.
						fServer.fSignal.wait(10000);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any uncaught exception ends the alarm thread for good; it is logged but the thread
			// is not restarted.
			fServer.Log("Exception in Alarmer thread: " + e.toString(), 2);
		}
	}

}
