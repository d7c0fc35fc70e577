package com.dalbetec.otserver;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.client.OTPConnectedUser;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.RecurringInfo;
import com.dalbetec.otserver.threads.OTPShutdownFull;
import com.dalbetec.otserver.utils.OTPUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import org.w3c.tools.resources.ProtocolException;

public class OTPServer extends Thread {

	
	private OTPLocalDB				fDBAccess				= null;

	
	/**
	 * Splits a monthly recurring event into one monthly event per distinct
	 * day within the first month of occurrences. The original event becomes
	 * the first of them; the IDs of the newly created events are added to
	 * eventsToSend.
	 * 
	 * @return false if the server started shutting down meanwhile
	 */
	boolean
	GenerateMultipleMonthlyEventsForBB (OTPEvent event, Vector<String> eventsToSend) {
		boolean [] daysOfMonth = new boolean [35];
		for (int i = 0; i < 35; i++)
			daysOfMonth [i] = false;
		
		RecurringInfo recurInfo = event.GetRecurringInfo ();
		boolean bByDay = (recurInfo.m_DailyExceptions != 0) && (recurInfo.m_WeeklyExceptions != 0);
		
		TimeZone tz = TimeZone.getTimeZone (recurInfo.m_refTimeZone);
		Calendar cal = Calendar.getInstance (tz);
		cal.setTime (event.GetEventStart ());
		cal.add (Calendar.MONTH, 1);
		
		DateRange dtRange = new DateRange (event.GetEventStart (), cal.getTime ());
		Vector<EventOccurance> occurances = event.GetEventOccurances (dtRange);
		
		boolean bFirst = true;
		OTPEvent newEvent = null;
		Enumeration<EventOccurance> e = occurances.elements ();
		while (e.hasMoreElements () && !Done ()) {
			EventOccurance occurance = e.nextElement ();
			cal.setTime (occurance.GetStartDate ());
			
			int whichWeek;
			int whichDay;
			int whichDate;
			if (bByDay) {
				whichWeek = cal.get (Calendar.DAY_OF_WEEK_IN_MONTH) - 1;
				whichDay = cal.get (Calendar.DAY_OF_WEEK) - 1;
				whichDate = whichWeek * 7 + whichDay;
			} else {
				whichWeek = 0;
				whichDay = 0;
				whichDate = cal.get (Calendar.DATE) - 1;
			}
			
			if (!daysOfMonth [whichDate]) {
				daysOfMonth [whichDate] = true;
				
				if (bByDay) {
					recurInfo.m_DailyExceptions = 1 << whichDay;
					recurInfo.m_WeeklyExceptions = 1 << whichWeek;
				}
				recurInfo.m_MonthlyExceptions = 1 << (cal.get (Calendar.DATE) - 1);
				
				if (bFirst) {
					//  the original event becomes the first one
					recurInfo.m_Frequency = 1;
					recurInfo.m_HowOften = 3;
					event.SetRevision (event.GetRevision () + 1);
					event.Modified ();
					event.CommitToDB ();
					bFirst = false;
				} else {
					newEvent = new OTPEvent ();
					newEvent.InitID ();
					Date eventStart = new Date (cal.getTime ().getTime ());
					newEvent.SetEventStart (eventStart);
					Date eventEnd = new Date (cal.getTime ().getTime () + event.GetActualTime () * 1000);
					newEvent.SetEventEnd (eventEnd);
					newEvent.SetRecurringInfo (recurInfo);
					newEvent.CopyFromEvent (event);
					newEvent.CommitToDB ();
					eventsToSend.add (newEvent.GetEventID ());
				}
				
				//  the next event gets its own recurring info
				RecurringInfo newRecur = new RecurringInfo ();
				newRecur.m_HowOften = recurInfo.m_HowOften;
				newRecur.m_Frequency = recurInfo.m_Frequency;
				newRecur.m_RepeatUntil = recurInfo.m_RepeatUntil;
				newRecur.m_DailyExceptions = recurInfo.m_DailyExceptions;
				newRecur.m_WeeklyExceptions = recurInfo.m_WeeklyExceptions;
				newRecur.m_exceptions.addAll (recurInfo.m_exceptions);
				recurInfo = newRecur;
			}
		}
		
		return !Done ();
	}
	
	
	/**
	 * The main individual client message processor. Messages are decoded here
	 * and the outbound response buffered to an internal buffer, then encoded to
	 * the socket.
	 * 
	 * @param message
	 *            the client message
	 */
	@SuppressWarnings ("unused")
    public boolean
	processMessage (WinClientMessage message, boolean bClientAccepted) {
		DataOutputStream outbound = null;
		boolean bShutdown = false, bKeepSocketOpen = true;
		
		try {
			ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream ();
			DataOutputStream outStream = new DataOutputStream (tempBuffer);
			
			message.SetOutStream (outStream);

			if ((!bClientAccepted) &&
				(message.GetMessageType () != -268435457)) {
				//	make sure the serial number has not expired
				//
				if (AcceptClients ())
					if (Done ())
						message.writeInt (4000);
					else
						message.writeInt (3000);
				else if (WasDemo ())
					message.writeInt (1000);
				else if (AnnualExpired ())
					message.writeInt (5000);

				else message.writeInt (2000);
			}

			else switch (message.GetMessageType ()) {

				case 1852658541:
					DoGetNamesSummary (message);
					break;
				
				case 1634489197:
					DoGetAlarmSummary (message);
					break;
				
				case 1803113325:
					DoGetKeywordSummary (message);
					break;
				
				case 1818317677:
					DoGetLabelSummary (message);
					break;
				
				case 1667322733:
					DoGetCategorySummary (message);
					break;
				
				case 1769164365:
					DoIsNameOnServer (message);
					break;
				
				case 1734702180:
					bKeepSocketOpen = DoGetData (message);
					break;
				
				case 1936028772:
					DoSetData (message);
					break;
				
				case 1668567917:
					DoGetContactSummary (message);
					break;
				
				case 1886212973:
					DoGetPermissionSummary (message);
					break;
				
				case 1668441441:
					DoCreateNameOnServer (message);
					break;
				
				case 1668441452:
					DoCreateElement (message);
					break;
				
				case 1702253421:
					DoGetEventSummary (message);
					break;
				
				case 1953653614:
					DoTransferContacts (message);
					break;
				
				case 1181639749:
					DoFindEvents (message);
					break;
				
				case 1668633453:
					DoGetCustomFieldSummary (message);
					break;
				
				case 1667787590:
					DoCheckForConflicts (message);
					break;
				
				case 1668641824:
				case 1684368495:
					DoDelete (message);
					break;
				
				case 1232490352:
					DoClientJustConnected (message);
					break;
					
				case 1232487276:
					DoClientJustDisconnected (message);
					break;
				
				case 1853117293:
					DoGetNotificationSummary (message);
					break;
				
				case 1181635693:
					DoFindOpenTime (message);
					break;
				
				case 1819239275:
					DoLockUnlock (message);
					break;
				
				case 1752457844:
					{
					int version = message.readInt ();
					message.writeInt (version);  //  client version
					message.writeInt (1);  //  errcode
					}
					break;
				
				case -268435457:
					{
					int version = message.readInt ();

					Log ("Shutdown message received, shutting down.", 0);
					
					if (GetServer ().GetDBAccess ().GetSendEmailUpdates ())
						try {
							GetServer ().GetMailer ().SendEMail (
								GetServer ().GetDBAccess ().GetSMTPEmail (),
								GetServer ().GetDBAccess ().GetSendToEmail (),
								GetServer ().fAppName + " Admin Notification",
								"Your " + GetServer ().fAppName + " Server has been shut down.",
								false);
						} catch (Exception e) {
							OTPUtils.Log ("Error sending email update: " + e.getMessage (), 12);
							GetServer ().SetMsg ("Error sending email update: " + e.getMessage ());
						}
					
					bShutdown = true;
					ShutDown ();
					
					message.writeInt (version);  //  client version
					message.writeInt (1);  //  errcode
					}
					break;
					
				default:
					break;

			}
			
			outStream.flush ();
			
			//  only send if there is content
			if (tempBuffer.size () > 0) {
				outbound = new DataOutputStream (message.GetSocket ().getOutputStream ());
				message.SetOutStream (outbound);
				message.writeInt (10);
				message.writeInt (tempBuffer.size () + 20);  //  plus header
				
				if ((!bClientAccepted) &&
					(message.GetMessageType () != -268435457))
					message.writeInt (1701999218);
				else
					message.writeInt (1919970425);
				message.writeInt (GetNextMessageID ());
				message.writeInt (message.GetMessageID ());
				outbound.write (tempBuffer.toByteArray (), 0, tempBuffer.size ());
				outbound.flush ();
				
			} else {
				Log ("Server could not respond to message type " + message.GetMessageType () + " from " + message.GetSocket ().getInetAddress ().getHostAddress (), 2);
				message.DumpMsg ();
			}
			
			if ((message.GetMessageType () == 1769164365) ||
				(message.GetMessageType () == 1232487276) ||
				(bShutdown)) {
				bKeepSocketOpen = false;
			}

			if ((!bKeepSocketOpen) &&
				(!bShutdown) &&
				(!Done ())) {
				//  delay for adequate time to let the client get it's data
				//  from the stream before it catches the EOF
				long startTime = System.currentTimeMillis ();
				final long kDelayTime = 10000;
				while ((System.currentTimeMillis () - startTime) < kDelayTime)
					this.yield ();
			}
			
		} catch (ProtocolException pe) {
			bKeepSocketOpen = false;
		} catch (IOException ioe) {
			Log ("IOException while processMessage sending -rsp: " + ioe, 2);
			bKeepSocketOpen = false;
		} catch (Exception e) {
			Log ("Exception while processing processMessage -rsp: " + e, 2);
			bKeepSocketOpen = false;
		} finally {
			if (bShutdown) {
				//  they told us to shutdown,
				//  so spawn the full shutdown off on its own thread
				//
				System.out.println ("Spawning shutdown thread");
				OTPShutdownFull shutdownThread = new OTPShutdownFull ();
				shutdownThread.start ();
				
				
			}
			
		}
		
		return bKeepSocketOpen;
		
	}

	
	
	
	
	private void
	DoDelete (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoDelete (message);
		} catch (IOException ioe) {
			Log ("IOException while processing Delete -rsp: " + ioe, 2);
		}
	}
	
	
	private void
	DoFindEvents (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoFindEvents (message);
		} catch (IOException ioe) {
			Log ("IOException while processing FindEvents -rsp: " + ioe, 2);
		}
	}
	
	
	private void
	DoGetEventSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetEventSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetEventSummary -rsp: " + ioe, 2);
		}
	}
	
	
	
	
	private void
	DoGetPermissionSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetPermissionSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetPermissionSummary -rsp: " + ioe, 2);
		}
	}
	
	
	
	
	private void
	DoGetContactSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetContactSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetContactSummary -rsp: " + ioe, 2);
		}
	}
	
	
	private void
	DoGetCustomFieldSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetCustomFieldSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetCustomFieldSummary -rsp: " + ioe, 2);
		}
	}
	
	
	private void
	DoGetCategorySummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetCategorySummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetCategorySummary -rsp: " + ioe, 2);
		}
	}
	
	private void
	DoGetLabelSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetLabelSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetLabelSummary -rsp: " + ioe, 2);
		}
	}

	
	
	private void
	DoGetKeywordSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetKeywordSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetKeywordSummary -rsp: " + ioe, 2);
		}
	}
	
	
	private void
	DoGetAlarmSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetAlarmSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetAlarmSummary -rsp: " + ioe, 2);
		}
	}
	
	
	
	
	
	private void
	DoGetNamesSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetNamesSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetNamesSummary -rsp: " + ioe, 2);
		}
	}

	
	
	
	
	private void
	DoClientJustDisconnected (WinClientMessage message) throws ProtocolException {
		try {
			Log ("Client disconnected from " + message.GetSocket ().getInetAddress ().getHostAddress (), 0);
			message.writeInt (1);
			DropConnection (message.GetMessageMacAddress ());
		} catch (IOException ioe) {
			Log ("IOException while processing ClientJustDisconnected -rsp: " + ioe, 2);
		}
	}
	
	
	private void
	DoClientJustConnected (WinClientMessage message) throws ProtocolException {
		try {
			message.readInt ();
			int nameLength = (int) message.readByte ();
			byte [] content = new byte [nameLength];
			message.read (content);

			String identityName = new String (content);
			String clientIP = message.GetSocket ().getInetAddress ().getHostAddress ();
			
			Log ("Client connected from " + clientIP + " as user " + identityName, 0);

			message.writeInt (1);
			
			OTPConnectedUser user = GetConnectedUser (message.GetMessageMacAddress ());
			if (user != null) {
				user.Connect ();
				user.SetLastIdentity (identityName);
			}
			
			} catch (IOException ioe) {
				Log ("IOException while processing ClientJustConnected -rsp: " + ioe, 2);
			}
			
	}
	
	private void
	DoCreateElement (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoCreateElement (message);
		} catch (IOException ioe) {
			Log ("IOException while processing CreateElement -rsp: " + ioe, 2);
		}
	}
	
	
	private void
	DoCheckForConflicts (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoCheckForConflicts (message);
		} catch (IOException ioe) {
			Log ("IOException while processing CheckForConflicts -rsp: " + ioe, 2);
		}
	}
	
	
	
	private void
	DoIsNameOnServer (WinClientMessage message) throws ProtocolException {
		try {
			message.readInt ();  //  not used
			String nametoLookFor = message.readString ();
			
			message.writeInt (1);  //  errcode
			OTPUser user;
			int hasName = 0;

			user = fDBAccess.GetOTPUserMain (nametoLookFor,
											 GetServerName ());
			if (user != null)
				if ((user.GetUserType ().equals ("Person")) &&
					(user.IsVisible ()) &&
					(user.GetUserName ().equals (nametoLookFor)))
				{
					hasName = 1;
				}
			
			message.writeInt (hasName);
			if (user != null)
				message.writeString (user.GetPassword ());
			
		} catch (IOException ioe) {
			Log ("IOException while processing IsNameOnServer -rsp: " + ioe, 2);
		}
			
	}
	
	
	private void
	DoCreateNameOnServer (WinClientMessage message) throws ProtocolException {
		
		try {
			
			fDBAccess.DoCreateNameOnServer (message);
			
		} catch (IOException ioe) {
			Log ("IOException while procesing CreateNameOnServer -rsp: " + ioe, 2);
		}
	}
	
	
	
	private void
	DoGetNotificationSummary (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoGetNotificationSummary (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetNotificationSummary -rsp: " + ioe, 2);
		}
	}
	
	
	private void
	DoFindOpenTime (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.DoFindOpenTime (message);
		} catch (IOException ioe) {
			Log ("IOException while procesing FindOpenTime -rsp: " + ioe, 2);
		}
	}
	
	
	
	private void
	DoSetData (WinClientMessage message) throws ProtocolException {
		try {
			
			message.readInt ();
			
			int whichItem = message.readInt ();
			switch (whichItem) {
				case 1400136052:
					SetNameStatus (message);
					break;
				
				case 1131377761:
					SetMailAddress (message);
					break;
				
				case 1634497133:
					SetAlarm (message);
					break;
				
				case 1668572020:
					SetContact (message);
					break;

				case 1886615396:
					SetPassword (message);
					break;
				
				case 1316244807:
					SetNotificationMsg (message);
					break;
					
				case 1399354996:
					SetScheduleEvent (message);
					break;
					
				default:
					Log ("DoSetData called for " + whichItem, 1);
					message.writeInt (1);  //  errcode
					message.writeInt (0);
					break;
				
			}
			
		} catch (IOException ioe) {
			Log ("IOException while processing SetData -rsp: " + ioe, 2);
		}
	}
	
	

	private void
	DoTransferContacts (WinClientMessage message) throws ProtocolException {
		try {
			
			fDBAccess.DoTransferContacts (message);
			
		} catch (IOException ioe) {
			Log ("IOException while processing TransferContacts -rsp: " + ioe, 2);
		}
	}
	
	
	
	private boolean
	DoGetData (WinClientMessage message) throws ProtocolException {
		boolean bKeepOpen = true;
		
		try {
			
			//  read up the version
			//
			message.readInt ();
			
			int whichProperty = message.readInt ();
			
			//  read up what we want to get
			//
			int whichItem = message.readInt ();
			switch (whichItem) {
				case 1667457396:
					GetCategory (message);
					break;

				case 1131377761:
					GetMailAddress (message);
					break;
				
				case 1803122532:
					GetKeyword (message);
					break;
				
				case 1634497133:
					GetAlarm (message);
					break;
					
				case 1818321516:
					GetLabel (message);
					break;
				
				case 1399354996:
					GetScheduleEvent (message);
					break;

				case 1668572020:
					GetContact (message);
					break;

				case 1936484720:
					GetPermissionInfo (message);
					break;

				case 1316244807:
					GetNotificationMsg (message);
					break;
					
				case 1098149476:
					GetScheduleName (message);
					break;
					
				case 1667462004:
					GetCustomField (message);
					break;
					
				case 1667330160:
				case 1868720672:
					if (whichProperty == 1400262253)
						bKeepOpen = false;
					GetServerProperty (message, whichProperty);
					break;
					
				default:
					break;
				
			}

		} catch (IOException ioe) {
			Log ("IOException while processing GetData -rsp: " + ioe, 2);
		}
		
		return bKeepOpen;

	}
	
	
	
	private void
	GetPermissionInfo (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.GetPermissionInfo (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetPermissionInfo -rsp: " + ioe, 2);
		}
	}
	
	
	
	private void
	GetNotificationMsg (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.GetNotificationMsg (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetNotificationMsg -rsp: " + ioe, 2);
		}
	}
	
	
	
	private void
	GetScheduleEvent (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.GetScheduleEvent (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetScheduleEvent -rsp: " + ioe, 2);
		}
	}
	
	
	
	private void
	GetContact (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.GetContact (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetContact -rsp: " + ioe, 2);
		}
		
	}
	
	
	private void
	GetCustomField (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.GetCustomFieldInfo (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetCustomField -rsp: " + ioe, 2);
		}
		
	}
	
	
	private void
	GetCategory (WinClientMessage message) throws ProtocolException {
		try {
			fDBAccess.GetCategoryInfo (message);
		} catch (IOException ioe) {
			Log ("IOException while processing GetCategory -rsp: " + ioe, 2);
		}
	}

	

	
}
