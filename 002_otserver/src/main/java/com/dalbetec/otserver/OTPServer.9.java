/*
 * Runs the server thread's licensing and optional-service control, and services OEM socket
 * connections. CheckRegistration validates the stored serial number, or a "demo" serial and its
 * start date. It turns the serial's feature bits into the synchronized flags, and the public query
 * methods wrap its numeric result. The Activate and Deactivate methods start or stop the Palm sync
 * listener, the external database server and the web viewer page. Settings changes go into
 * fServerProperties under its own lock and set fSettingsDirty. ServiceOEMConnection reuses the
 * registration checks to refuse clients, then loops on update messages until shutdown, idle
 * timeout or Done().
 */
package com.dalbetec.otserver;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.OTPDBAccess;
import com.dalbetec.otserver.threads.OTPExternalAccessServer;
import com.dalbetec.otserver.threads.OTPPalmSyncListener;
import com.dalbetec.otserver.utils.OTPUtils;
import com.syncbuilder.sync.NetworkHSSocketImplFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Properties;
import org.w3c.tools.resources.ProtocolException;

public class OTPServer extends Thread {
	/**
	 * Database access; AddAccess, RemoveAccess and DoOEMUpdate are called on it.
	 */
	private OTPDBAccess		fDBAccess			= null;
	private boolean			m_bPalmSyncActive	= true;
	private boolean			m_bWebClientActive	= true;
	private boolean			m_bWebViewerActive	= true;
	private boolean			m_bContactsActive	= true;
	private boolean			m_bSSLActive		= false;
	private boolean			m_bExternalAccessActive = false;
	private boolean			m_bNoAnnualFee		= false;

	private Properties		fServerProperties;

	/**
	 * Set to true whenever a registration code or database password is written into
	 * fServerProperties.
	 */
	private boolean			fSettingsDirty		= false;

	/**
	 * Stays null until ActivatePalmSync succeeds; a non-null value makes later activation calls do
	 * nothing.
	 */
	private com.syncbuilder.sync.ServerSocket	m_PalmSocket		= null;

	private OTPPalmSyncListener fPalmSyncListener = null;

	private OTPExternalAccessServer m_otpExternalDBAccess = null;

	/**
	 * The 8-character code the first OEM message must carry before update messages are accepted.
	 */
	private String			fOEMAccessCode		= "OEMACC81";

	private boolean					m_bDemo		= false;
	

    //Returns the max number of users if the serial number is good
    int GoodSerialNumber(String serialNumber)
    {
        // Returns 0 unless the serial has exactly 16 characters and its scrambled digits pass the
        // base and divisibility tests.
        int kSerialNumBase = 11000000;
        int kMultiplier = 1330;
        int result = 0;
        if (serialNumber == null || serialNumber.length() != 16)
        	return result;
        // The characters at odd positions 5, 11, 9, 13, 7, 15, 3, 1 form an eight-digit number;
        // Integer.valueOf throws NumberFormatException on non-digits, which CheckRegistration
        // turns into result 0.
        char swapArray[] = new char[8];
        String tempNum = new String(serialNumber);
        swapArray[0] = tempNum.charAt(5);
        swapArray[1] = tempNum.charAt(11);
        swapArray[2] = tempNum.charAt(9);
        swapArray[3] = tempNum.charAt(13);
        swapArray[4] = tempNum.charAt(7);
        swapArray[5] = tempNum.charAt(15);
        swapArray[6] = tempNum.charAt(3);
        swapArray[7] = tempNum.charAt(1);
        String swappedString = new String(swapArray);
        Integer serialInt = Integer.valueOf(swappedString);
        int serialN = serialInt.intValue();
        if (serialN > kSerialNumBase) {
        	if (serialN % kMultiplier == 0) {
                int userNum = 0;
                // The user count comes from positions 4, 14, 0, 10. For example "0025" gives 25
                // users, while "1500" exceeds 1000 and becomes 32000.
                swapArray = new char[4];
                swapArray[0] = tempNum.charAt(4);
                swapArray[1] = tempNum.charAt(14);
                swapArray[2] = tempNum.charAt(0);
                swapArray[3] = tempNum.charAt(10);
                swappedString = new String(swapArray);
                userNum = Integer.valueOf(swappedString).intValue();
                if (userNum > 1000) userNum = 32000;
                result = userNum;
            }
        }
        return result;
    }

	private void UpdateRegistration(String serialNumber, int maxUsers) {
		SetMaxUsers(maxUsers);
		// Hex digit at index 12 holds four feature bits: 1 contacts, 2 web client, 4 Palm sync, 8
		// SSL. For example 'B' (1011) enables contacts, web client and SSL and disables Palm sync.
		// A non-hex character throws NumberFormatException.
		long codeNumber = Long.parseLong(serialNumber.substring(12, 13), 16);
		if ((codeNumber & 1) == 1)
			SetContactsActive(true);
		else
			SetContactsActive(false);
		if ((codeNumber & 2) == 2)
			SetWebClientActive(true);
		else
			SetWebClientActive(false);
		if ((codeNumber & 4) == 4)
			SetPalmSyncActive(true);
		else
			SetPalmSyncActive(false);
		if ((codeNumber & 8) == 8)
			SetSSLActive(true);
		else
			SetSSLActive(false);
		// Hex digit at index 8 holds bit 1 web viewer, bit 2 external database access, bit 4 no
		// annual fee; bit 8 is not read.
		codeNumber = Long.parseLong(serialNumber.substring(8, 9), 16);
		if ((codeNumber & 1) == 1)
			SetWebViewerActive(true);
		else
			SetWebViewerActive(false);
		if ((codeNumber & 2) == 2)
			SetExternalDBAccessActive(true);
		else
			SetExternalDBAccessActive(false);
		if ((codeNumber & 4) == 4)
			SetNoAnnualFee(true);
		else
			SetNoAnnualFee(false);
	}

	/**
	 * Returns null when the annual code is empty; otherwise the date is decoded from that code.
	 */
	private Date GetRegDate() {
		Date regdate = null;
		String regdatestr = GetAnnualCode();
		if (regdatestr.length() > 0) {
			regdate = new Date();
			regdate.setTime(OTPUtils.DecodeRegistrationDate(regdatestr));
		}
		return regdate;
	}

	private void SetRegDate(Date newDate, int nYears) {
		// Locked on the properties object, like the other writers of fServerProperties, so
		// concurrent updates and the dirty flag stay consistent.
		synchronized(fServerProperties) {
			String sRegCode = OTPUtils.EncodeRegistrationDate(newDate.getTime(), nYears);
			fServerProperties.put("regcode", sRegCode);
			fSettingsDirty = true;
		}
	}

	/**
	 * The number of paid years is stored in the same code as the date, so an empty code yields 0
	 * years.
	 */
	private int GetRegYears() {
		int regYears = 0;
		String regdatestr = GetAnnualCode();
		if (regdatestr.length() > 0) {
			regYears = OTPUtils.DecodeRegistrationAmount(regdatestr);
		}
		return regYears;
	}

	/**
	 * Result codes: 0 invalid serial or any exception, 1 registered, 2 demo running, 3 demo
	 * expired, 4 annual registration expired. Every public check below calls this again, and it
	 * may write a new registration date.
	 */
	private int CheckRegistration() {
		int goodreg = 0;
		try {
		Calendar today = Calendar.getInstance();
		if (Demo()) {
			goodreg = 2;
			m_bDemo = true;
			// The first demo check with no stored date records today with 0 years, which starts
			// the 30-day trial.
			Date regdate = GetRegDate();
			if (regdate != null) {
				Calendar regExpired = Calendar.getInstance();
				regExpired.setTime(regdate);
				regExpired.add(Calendar.DATE, 30);
				// A registration date set far enough ahead of today makes the remaining time
				// exceed 2678400000 ms, and that also counts as expired.
				long expireTime = regExpired.getTimeInMillis() - today.getTimeInMillis();
				long thirtyDays = (long)2678400000.0;
				if (today.after(regExpired) || expireTime > thirtyDays) {
					Log("Demo expired.", 1);
					goodreg = 3;
				}
			} else
				SetRegDate(today.getTime(), 0);
		} else {
			String serialnumber = GetSerialNumber();
			int numUsers = GoodSerialNumber(serialnumber);
			if (numUsers > 0) {
				// Feature flags are refreshed from the serial before AnnualFee() is read, so the
				// no-fee bit decides whether expiry is checked.
				UpdateRegistration(serialnumber, numUsers);
				if (AnnualFee()) {
					Date regdate = GetRegDate();
					int numYears = GetRegYears();
					if (regdate != null) {
						Calendar regExpired = Calendar.getInstance();
						regExpired.setTime(regdate);
						// A year counts as 365 days, so 2 years from a stored date adds 730 days.
						regExpired.add(Calendar.DATE, numYears*365);
						if (today.after(regExpired)) {
							Log("Registration expired.", 1);
							goodreg = 4;
						} else 
							goodreg = 1;
					} else {
						// The first check of a fee-paying serial records today with 1 year.
						SetRegDate(today.getTime(), 1);
						goodreg = 1;
					}
				} else 
					goodreg = 1;
			} else
				Log("Invalid serial number.", 1);
		}
		SetLastRegCheck(today.get(Calendar.MINUTE));
		} catch (Exception e) {
			goodreg = 0;
		}
		return goodreg;
	}

	/**
	 * Both a full registration (1) and a running demo (2) count as registered.
	 */
	public boolean ServerRegistered() {
		boolean result = false;
		int regchk = CheckRegistration();
		result = (regchk == 1 || regchk == 2);
		return result;
	}

	public boolean AnnualExpired() {
		int regchk = CheckRegistration();
		if (regchk == 4) return true;
		else return false;
	}

	public int AnnualDaysLeft() {
		Date regdate = GetRegDate();
		int nYears = GetRegYears();
		int daysLeft = 0;
		if (regdate != null) {
			Calendar regEnd = Calendar.getInstance();
			regEnd.setTime(regdate);
			regEnd.add(Calendar.DATE, nYears*365);
			Calendar curDate = Calendar.getInstance();
			// Integer division drops the fraction, so 36 hours remaining gives 1. The value goes
			// negative after expiry and is 0 when no date is stored.
			daysLeft = (int)((regEnd.getTimeInMillis() - curDate.getTimeInMillis()) / 1000 / 60 / 60 / 24);
		}
		return daysLeft;
	}

	public int DemoDaysLeft() {
		Date regdate = GetRegDate();
		int daysLeft = 0;
		if (regdate != null) {
			Calendar regEnd = Calendar.getInstance();
			regEnd.setTime(regdate);
			regEnd.add(Calendar.DATE, 30);
			Calendar curDate = Calendar.getInstance();
			// Same truncating calculation as AnnualDaysLeft, with a fixed 30-day trial.
			daysLeft = (int)((regEnd.getTimeInMillis() - curDate.getTimeInMillis()) / 1000 / 60 / 60 / 24);
		}
		return daysLeft;
	}

	public void SetNoLoginIfDemo() {
		int regchk = CheckRegistration();
		// The login requirement is only lifted while the demo is running; expired demos leave it
		// unchanged.
		if (regchk == 2)
			DeactivateLoginRequirement();
	}

	public void DeactivateLoginRequirement() {
		OTPUtils.Log("Deactivating Server login requirement for demo.", 0);
		if (StoreServerIsLoginRequired(false))
			OTPUtils.Log("Server login requirement removed for demo.", 0);
	}

	public void ActivateLoginRequirement() {
		OTPUtils.Log("Activating Server login requirement for registered server.", 0);
		if (StoreServerIsLoginRequired(true))
			OTPUtils.Log("Server login requirement activated for registered server.", 0);
	}

	public boolean WasDemo() {
		boolean result = false;
		int regchk = CheckRegistration();
		result = (regchk == 3);
		return result;
	}

	public boolean IsDemo() {
		boolean result = false;
		int regchk = CheckRegistration();
		result = (regchk == 2);
		return result;
	}

	/**
	 * Compares ignoring case, so "DEMO" also selects demo mode.
	 */
	public boolean Demo() {
		String serialnumber = GetSerialNumber();
		if (serialnumber.equalsIgnoreCase("demo"))
			return true;
		else return false;
	}
	
	public synchronized void SetNoAnnualFee(boolean bNoFee) {
		m_bNoAnnualFee = bNoFee;
	}

	public synchronized boolean AnnualFee() {
		boolean bNoFee = !m_bNoAnnualFee;
		return bNoFee;
	}
	
	public synchronized void SetWebViewerActive(boolean bActive) {
		m_bWebViewerActive = bActive;
	}

	public synchronized boolean WebViewerActive() {
		boolean bActive = m_bWebViewerActive;
		return bActive;
	}

	public void ActivateWebViewer() {
		// Copies the calendar template over Index.html; DeactivateWebViewer copies the no-calendar
		// template over the same file.
		File oldFile = new File(GetJigsawServer().getRootDirectory(), "WWW/Calendar/Indexcal.html");
		File newFile = new File(GetJigsawServer().getRootDirectory(), "WWW/Calendar/Index.html");
		if (OTPUtils.CopyFile(oldFile, newFile))
			Log("Web Viewer activated.", 0);
		else
			Log("Unable to activate Web Viewer.", 2);
	}

	public void DeactivateWebViewer() {
		File oldFile = new File(GetJigsawServer().getRootDirectory(), "WWW/Calendar/Indexnocal.html");
		File newFile = new File(GetJigsawServer().getRootDirectory(), "WWW/Calendar/Index.html");
		if (OTPUtils.CopyFile(oldFile, newFile))
			Log("Web Viewer deactivated.", 0);
		else
			Log("Unable to deactivate Web Viewer.", 2);
	}

	public synchronized void SetWebClientActive(boolean bActive) {
		m_bWebClientActive = bActive;
	}

	public synchronized boolean WebClientActive() {
		boolean bActive = m_bWebClientActive;
		return bActive;
	}

	public synchronized void SetContactsActive(boolean bActive) {
		m_bContactsActive = bActive;
	}

	public synchronized boolean ContactsActive() {
		boolean bActive = m_bContactsActive;
		return bActive;
	}

	public synchronized void SetPalmSyncActive(boolean bActive) {
		m_bPalmSyncActive = bActive;
	}

	public synchronized boolean PalmSyncActive() {
		boolean bActive = m_bPalmSyncActive;
		return bActive;
	}

	public void ActivatePalmSync() {
		if (m_PalmSocket == null)
			try {
				Log(new StringBuilder("Starting thread for Palm Sync service: ").append(new Date()).toString(), 0);
			    // set syncbuilder socket factory
			    com.syncbuilder.sync.Socket.setSocketFactory(new NetworkHSSocketImplFactory());
				m_PalmSocket = new com.syncbuilder.sync.ServerSocket(null);
				// The listener thread receives this server and the socket, and its reference is
				// kept so DeactivatePalmSync can call StopPalmSync.
				OTPPalmSyncListener otpSyncListener = new OTPPalmSyncListener(this, m_PalmSocket);
				otpSyncListener.start();
				fPalmSyncListener = otpSyncListener;
			} catch (Exception e) {
				Log(new StringBuilder("Exception when creating palm socket: ").append(e).toString(), 2);
				Log(new StringBuilder("Couldn't open palm listen socket ").append(e).toString(), 2);
			}
	}

	public void DeactivatePalmSync() {
		if (m_PalmSocket != null) {
			fPalmSyncListener.StopPalmSync();
		}
	}

	public synchronized void SetSSLActive(boolean bActive) {
		m_bSSLActive = bActive;
	}

	public synchronized boolean SSLActive() {
		boolean bActive = m_bSSLActive;
		return bActive;
	}

	public synchronized void SetExternalDBAccessActive(boolean bActive) {
		m_bExternalAccessActive = bActive;
	}

	public synchronized boolean ExternalDBAccessActive() {
		boolean bActive = m_bExternalAccessActive;
		return bActive;
	}

	public void ActivateExternalDBAccess() {
		if (m_otpExternalDBAccess == null)
			try {
				// The password property is stored and the server started only after AddAccess
				// reports success.
				if (fDBAccess.AddAccess()) {
					synchronized(fServerProperties) {
						fServerProperties.put("jdbcpassword", "<jdbc-password>");
						fSettingsDirty = true;
					}
					StartExternalDBAccessServer();
				}
			} catch (Exception e) {
				Log(new StringBuilder("Exception when activating external database access: ").append(e).toString(), 2);
			}
	}

	public void StartExternalDBAccessServer() {
        try {
            Log(new StringBuilder("Starting server for external database access: ").append(new Date()).toString(), 0);
            m_otpExternalDBAccess = new OTPExternalAccessServer();
            m_otpExternalDBAccess.startServer();
        } catch (Exception e) {
            Log(new StringBuilder("Exception when starting external database access: ").append(e).toString(), 2);
            Log(new StringBuilder("Couldn't start server ").append(e).toString(), 2);
        }
	}

	public void StopExternalDBAccessServer() {
		if (m_otpExternalDBAccess != null)
			m_otpExternalDBAccess.stopServer();
	}

	public void DeactivateExternalDBAccess() {
		// Stops the server, then removes access and blanks the stored password. Clearing the field
		// lets ActivateExternalDBAccess run again.
		if (m_otpExternalDBAccess != null) {
			m_otpExternalDBAccess.stopServer();
			if (fDBAccess.RemoveAccess()) {
				synchronized(fServerProperties) {
					fServerProperties.put("jdbcpassword", "");
					fSettingsDirty = true;
				}
			}
			m_otpExternalDBAccess = null;
		}
	}

	/**
	 * Every reply is first built in tempBuffer, then sent as four ints (1, payload size, reply
	 * type, version) followed by the payload bytes. Reply type 3 answers an update and 0 answers
	 * everything else. The socket is closed only when bShutdown is set.
	 */
	public void ServiceOEMConnection(Socket clientSocket) {
		boolean		bShutdown = false;
		OTPMessage	message = null;
		try {
			message = getMessage(clientSocket, true);
			boolean bAcceptClient = AcceptClients();
			DataOutputStream outbound = null;
			ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
	        DataOutputStream outStream = new DataOutputStream(tempBuffer);
	        message.SetOutStream(outStream);
			if (bAcceptClient) {
				if (message.GetMessageType() == 1) {
					String code = message.readString(8);
					// Handshake replies: 0 accepted, 2 wrong access code, 1 first message not type
					// 1; the connection is dropped on any nonzero reply.
					if (!code.equals(fOEMAccessCode)) {
						message.writeInt(2);
						bShutdown = true;
					} else {
						message.writeInt(0);
						Log("External client connection accepted.", 0);
					}
				} else {
					message.writeInt(1);
					bShutdown = true;
				}
				outStream.flush();
			} else {
				Log("Server not accepting external clients.", 1);
				// Refusal codes: 1000 demo expired, 5000 annual registration expired, 2000 any
				// other refusal. Each test re-runs CheckRegistration.
				if (WasDemo())
					message.writeInt(1000);
				else if (AnnualExpired())
					message.writeInt(5000);
				else
					message.writeInt(2000);
				outStream.flush();
				bShutdown = true;
			}
			
			//send message
			outbound = new DataOutputStream(message.GetSocket().getOutputStream());
			message.SetOutStream(outbound);
			message.writeInt(1);
			message.writeInt(tempBuffer.size());
			message.writeInt(0);
			message.writeInt(1);
	        outbound.write(tempBuffer.toByteArray(), 0, tempBuffer.size());
			outbound.flush();
			if (!bShutdown) {
				long lastmsgtime = Calendar.getInstance().getTimeInMillis();
				// The 500 ms read timeout lets the loop poll Done() between messages instead of
				// blocking indefinitely.
				clientSocket.setSoTimeout(500);
				while (!Done() && !bShutdown) {
					try {
						message = getMessage(clientSocket, true);
						int nType = 0;
						int nVersion = 1;
						tempBuffer = new ByteArrayOutputStream();
				        outStream = new DataOutputStream(tempBuffer);
				        message.SetOutStream(outStream);
						switch (message.GetMessageType()) {
							case 2 : {
									// Only type 2 updates reset the idle timer; shutdown and
									// unknown messages do not.
									lastmsgtime = Calendar.getInstance().getTimeInMillis();
									fDBAccess.DoOEMUpdate(message);
									nType = 3;
								} break;
							case 99 : {
									bShutdown = true;
									Log("Shutdown received for external connection.  Closing connection.", 0);
									message.writeInt(0);
								} break;
							default : {
									Log(new StringBuilder("Server could not respond to message type ").append(message.GetMessageType()).append(" from external connection at ").append(message.GetSocket().getInetAddress().getHostAddress()).toString(), 1);
									message.DumpMsg();
									message.writeInt(1);
								} break;
						}
						outbound = new DataOutputStream(message.GetSocket().getOutputStream());
						message.SetOutStream(outbound);
						message.writeInt(1);
						message.writeInt(tempBuffer.size());
						message.writeInt(nType);
						message.writeInt(nVersion);
				        outbound.write(tempBuffer.toByteArray(), 0, tempBuffer.size());
						outbound.flush();
					} catch (SocketTimeoutException ste) {
						// After 300000 ms (5 minutes) with no update message, the connection is
						// closed.
						if (Calendar.getInstance().getTimeInMillis() - lastmsgtime > 300000) {
							Log("No external connection communication recieved in the last 5 minutes.  Shutting down connection.", 0);
							bShutdown = true;
						}
					}
				}
			}
		} catch (ProtocolException pe) {
			Log(new StringBuilder("ProtocolException: ").append(pe).toString(), 2);
			bShutdown = true;
		} catch (IOException ioe) {
			Log(new StringBuilder("IOException: ").append(ioe).toString(), 2);
			bShutdown = true;
		} finally {
			// If the loop ends because Done() became true, bShutdown stays false and this method
			// leaves the socket open.
			if (bShutdown) {
				try {
					clientSocket.close();
					Log("External connection closed.", 0);
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Severity codes as used here: 0 for normal events, 1 for refusals and expiry, 2 for failures.
	 * Every message is also echoed to standard output.
	 */
	public void Log(String logstr, int type) {
		GetLogger().log(logstr,type);
		System.out.println(logstr);
	}
}
