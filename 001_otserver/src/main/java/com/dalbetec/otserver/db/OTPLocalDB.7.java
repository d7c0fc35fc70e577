package com.dalbetec.otserver.db;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.iterators.OTPAlarmSummaryIterator;
import com.dalbetec.otserver.db.iterators.OTPCategoryIterator;
import com.dalbetec.otserver.db.iterators.OTPContactSummaryIterator;
import com.dalbetec.otserver.db.iterators.OTPCustomFieldIterator;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.iterators.OTPKeywordIterator;
import com.dalbetec.otserver.db.iterators.OTPLabelIterator;
import com.dalbetec.otserver.db.iterators.OTPPermissionSlipSummaryIterator;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.AlarmSummary;
import com.dalbetec.otserver.db.support.ContactSummary;
import com.dalbetec.otserver.db.support.EventInfo;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.PermissionSummary;
import com.dalbetec.otserver.utils.DebugTimer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

/**
 * Database access for the server. The setters write to the single otpserver row with id 0, and the
 * Do* methods answer client summary requests. The connection is static, so every instance shares
 * it.
 */
public class OTPLocalDB {

	public static Connection	m_dbConnection	= null;

	/**
	 * Does nothing while no connection is open. Any exception is printed and swallowed, so callers
	 * never learn whether the update happened. The setters below follow the same pattern.
	 */
	public void SetOnlineApptSchedLinkTextColor(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection
						.prepareStatement("update otpserver set onlineapptschedlinktextcolor = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SetOnlineApptSchedTopbarLinkTextFamily(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection
						.prepareStatement("update otpserver set onlineapptschedtopbarlinktextfamily = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SetOnlineApptSchedTopbarLinkTextColor(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection
						.prepareStatement("update otpserver set onlineapptschedtopbarlinktextcolor = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SetOnlineApptSchedEventLinkTextFamily(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection
						.prepareStatement("update otpserver set onlineapptschedeventlinktextfamily = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SetOnlineApptSchedEventLinkTextColor(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection
						.prepareStatement("update otpserver set onlineapptschedeventlinktextcolor = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SetOnlineApptSchedEventEmailTextFilename(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection
						.prepareStatement("update otpserver set onlineapptschedeventemailtextfilename = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SetOnlineApptSchedEventChangedEmailTextFilename(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection.prepareStatement(
						"update otpserver set onlineapptschedeventchangedemailtextfilename = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SetOnlineApptSchedReminderEmailTextFilename(String value) {
		try {
			if (m_dbConnection != null) {
				PreparedStatement stmt = m_dbConnection.prepareStatement(
						"update otpserver set onlineapptschedreminderemailtextfilename = ? where id = 0");
				stmt.setString(1, value);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flag is stored as the text '1' or '0', not as a boolean column value.
	 */
	public void SetOnlineApptSchedAutoReminder(boolean bAutoReminder) {
		try {
			if (m_dbConnection != null) {
				Statement stmt = m_dbConnection.createStatement();
				String autoreminder = (bAutoReminder ? "1" : "0");
				stmt.executeUpdate("update otpserver set onlineapptschedautoreminder = '" + autoreminder
						+ "' where id = 0");
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SetOnlineApptSchedAutoReminderTime(int value) {
		try {
			if (m_dbConnection != null) {
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set onlineapptschedautoremindertime = "
						+ Integer.toString(value) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SetOnlineApptSchedAutoReminderTimeUnits(int value) {
		try {
			if (m_dbConnection != null) {
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set onlineapptschedautoreminderunits = "
						+ Integer.toString(value) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a version, a start and end time in client units, and a list of names. It replies with
	 * a status of 1, the event count, and then each event's id and revision.
	 */
	public void DoGetEventSummary(WinClientMessage message) throws IOException {
		DebugTimer dt = new DebugTimer("Event Summary");

		String serverName = GetServer().GetServerName();
		long version = message.readInt();
		long startDateTime = message.readLong();
		long endDateTime = message.readLong();

		String requestedNames = new String();
		Vector<String> theNameList = new Vector<String>();
		int numNames = message.readInt();
		int nn;
		// Each name is qualified with this server's name, so "bob" becomes "bob@" plus the server
		// name, before it is used as a lookup key. If the server stops mid-loop, the rest of the
		// names are left unread.
		for (nn = numNames; nn-- > 0 && !GetServer().Done();) {
			String nameString = message.readString();
			nameString += "@" + serverName;
			theNameList.addElement(nameString);
			requestedNames += nameString + "\t";
		}

		if (!GetServer().Done()) {
			// Entries go into a side buffer because the count must come before them in the reply,
			// and the count is known only after iterating.
			WinClientMessage messageBuffer = new WinClientMessage(message);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream(new DataOutputStream(byteStream));
			int eventsFound = 0;

			DateRange dtRange = new DateRange(OTPUtils.DateFromClientTime(startDateTime),
					OTPUtils.DateFromClientTime(endDateTime));
			try {
				OTPEventIterator e = new OTPEventIterator(this, dtRange, theNameList, false, false);
				while (e.hasMoreElements() && !GetServer().Done()) {
					EventInfo eventInfo = e.nextEventInfo();
					// A nonzero howoften marks a repeating event. Its full time span must be
					// loaded and tested against the range, so the iterator's match alone is not
					// enough. A one-off event is reported straight from the iterator row.
					if (eventInfo.m_howoften != 0) {
						OTPEvent event = new OTPEvent();
						event.SetEventID(eventInfo.m_id);
						event.ReadSummaryFromDB();
						// A repeating event that was deleted meanwhile, or has no occurrence
						// inside the range, is skipped and not counted.
						if (event.InDB() && event.TimesIntersect(dtRange, false)) {
							eventsFound++;
							messageBuffer.writeString(event.GetEventID());
							messageBuffer.writeInt(event.GetRevision());
						}
					} else {
						eventsFound++;
						messageBuffer.writeString(eventInfo.m_id);
						messageBuffer.writeInt(eventInfo.m_revision);
					}
				}
				e.close();
			} catch (Exception e) {
				OTPUtils.Log("Error gathering event summary: " + e, 2);
			}

			// During shutdown nothing is written, so the client gets no reply body at all.
			if (!GetServer().Done()) {
				message.writeInt(1);
				message.writeInt(eventsFound);
				message.write(byteStream.toByteArray());
			}

		}
		dt.ReportTime();
	}

	/**
	 * Replies with a status of 1, the contact count, and then each contact's id and revision.
	 */
	public void DoGetContactSummary(WinClientMessage message) throws IOException {
		DebugTimer dt = new DebugTimer("Contact Summary");

		String serverName = GetServer().GetServerName();
		long version = message.readInt();

		Vector<String> theNameList = new Vector<String>();
		int numNames = message.readInt();
		int nn;
		for (nn = numNames; nn-- > 0 && !GetServer().Done();) {
			String nameString = message.readString();
			nameString += "@" + serverName;
			theNameList.addElement(nameString);
			// This value is read only to keep the stream aligned with the next name. It is not
			// used to filter contacts.
			int lastSummaryVersion = message.readInt();
		}

		if (!GetServer().Done()) {
			WinClientMessage messageBuffer = new WinClientMessage(message);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream(new DataOutputStream(byteStream));
			int contactsFound = 0;
			try {
				OTPContactSummaryIterator ci = new OTPContactSummaryIterator(this, theNameList);
				dt.ReportTime();
				while (ci.hasMoreElements() && !GetServer().Done()) {
					ContactSummary contact = (ContactSummary) ci.nextElement();
					messageBuffer.writeString(contact.m_id);
					messageBuffer.writeInt(contact.m_revision);
					contactsFound++;
				}
				ci.close();
			} catch (Exception e) {
				OTPUtils.Log("Error gathering contact summary: " + e, 2);
			}

			if (!GetServer().Done()) {
				message.writeInt(1);
				message.writeInt(contactsFound);

				message.write(byteStream.toByteArray());
			}
		}
		dt.ReportTime();
	}

	/**
	 * Replies with version 3, the slip count, and each slip's id and last-modified time. An
	 * unknown user gets a count of 0 and no entries.
	 */
	public void DoGetPermissionSummary(WinClientMessage message) throws IOException {
		DebugTimer dt = new DebugTimer("Permission Summary");

		message.readInt(); // version
		int nSize = message.readInt();
		String username = message.readString(nSize);
		int summaryCount = 0;

		// The version is written before the user lookup, so it goes out even when the user is not
		// found.
		message.writeInt(3); // version
		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		OTPUser forName = GetOTPUserMain(username, GetServer().GetServerName());
		if (forName != null) {
			OTPName groupName = null;
			// Slips granted to the user's group are gathered together with the user's own.
			if (forName.InGroup()) {
				groupName = forName.GetGroup();
			}
			try {
				OTPPermissionSlipSummaryIterator slipiter = new OTPPermissionSlipSummaryIterator(this,
						forName.GetName(), groupName);
				while (slipiter.hasMoreElements() && !GetServer().Done()) {
					PermissionSummary testSlip = (PermissionSummary) slipiter.nextElement();
					messageBuffer.writeInt(testSlip.m_id);
					// Converts milliseconds to seconds, so 1500000 becomes 1500.
					messageBuffer.writeLong(testSlip.m_lastmod / 1000);
					summaryCount++;
				}
				slipiter.close();
			} catch (Exception e) {
				OTPUtils.Log("Error gathering permission summary: " + e, 2);
			}
		}

		if (!GetServer().Done()) {
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}

		dt.ReportTime();
	}

	/**
	 * Returns the fields whose revision is at or after the client's cutoff. The reply holds
	 * version 1, the current server time in seconds, the count, and then each field's number and
	 * type.
	 */
	public void DoGetCustomFieldSummary(WinClientMessage message) throws IOException {
		message.readInt(); // version
		long afterTime = message.readLong();
		// The client sends seconds but revisions are in milliseconds, so a cutoff of 1200 becomes
		// 1200000. An entry whose revision equals the cutoff is included.
		afterTime *= 1000;

		int summaryCount = 0;

		message.writeInt(1); // version
		// The client can send this time back as its next cutoff to receive only later changes.
		Long serverTime = new Long(new Date().getTime() / 1000);
		message.writeLong(serverTime);
		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		try {
			OTPCustomFieldIterator fielditer = new OTPCustomFieldIterator(this, false);
			while (fielditer.hasMoreElements() && !GetServer().Done()) {
				OTPCustomField testField = (OTPCustomField) fielditer.nextElement();
				if (testField != null && testField.GetRevision() >= afterTime) {
					messageBuffer.writeInt(testField.GetFieldNumber());
					messageBuffer.writeShort(testField.GetFieldType());
					summaryCount++;
				}
			}
			fielditer.close();
		} catch (Exception e) {
			OTPUtils.Log("Error gathering custom field summary: " + e, 2);
		}

		if (!GetServer().Done()) {
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
	}

	/**
	 * Same layout as the custom field summary, with only the unique id in each entry.
	 */
	public void DoGetCategorySummary(WinClientMessage message) throws IOException {
		message.readInt(); // version
		long afterTime = message.readLong();
		afterTime *= 1000;

		int summaryCount = 0;

		message.writeInt(1); // version
		Long serverTime = new Long(new Date().getTime() / 1000);
		message.writeLong(serverTime);
		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		try {
			OTPCategoryIterator catiter = new OTPCategoryIterator(this, false, false);
			while (catiter.hasMoreElements() && !GetServer().Done()) {
				OTPCategory testCat = (OTPCategory) catiter.nextElement();
				if (testCat != null && testCat.GetRevision() >= afterTime) {
					messageBuffer.writeInt(testCat.GetUniqueID());
					summaryCount++;
				}
			}
			catiter.close();
		} catch (Exception e) {
			OTPUtils.Log("Error gathering category summary: " + e, 2);
		}

		if (!GetServer().Done()) {
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
	}

	/**
	 * Same layout as the category summary, for labels.
	 */
	public void DoGetLabelSummary(WinClientMessage message) throws IOException {
		message.readInt(); // version
		long afterTime = message.readLong();
		afterTime *= 1000;

		int summaryCount = 0;

		message.writeInt(1); // version
		Long serverTime = new Long(new Date().getTime() / 1000);
		message.writeLong(serverTime);
		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		try {
			OTPLabelIterator labeliter = new OTPLabelIterator(this, false, false);
			while (labeliter.hasMoreElements() && !GetServer().Done()) {
				OTPLabel testLabel = (OTPLabel) labeliter.nextElement();
				if (testLabel != null && testLabel.GetRevision() >= afterTime) {
					messageBuffer.writeInt(testLabel.GetUniqueID());
					summaryCount++;
				}
			}
			labeliter.close();
		} catch (Exception e) {
			OTPUtils.Log("Error gathering label summary: " + e, 2);
		}

		if (!GetServer().Done()) {
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
	}

	/**
	 * Same layout as the category summary, for keywords.
	 */
	public void DoGetKeywordSummary(WinClientMessage message) throws IOException {
		message.readInt(); // version
		long afterTime = message.readLong();
		afterTime *= 1000;

		int summaryCount = 0;

		message.writeInt(1); // version
		Long serverTime = new Long(new Date().getTime() / 1000);
		message.writeLong(serverTime);
		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		try {
			OTPKeywordIterator keyiter = new OTPKeywordIterator(this, false, false);
			while (keyiter.hasMoreElements() && !GetServer().Done()) {
				OTPKeyword testKey = (OTPKeyword) keyiter.nextElement();
				if (testKey != null && testKey.GetRevision() >= afterTime) {
					messageBuffer.writeInt(testKey.GetUniqueID());
					summaryCount++;
				}
			}
			keyiter.close();
		} catch (Exception e) {
			OTPUtils.Log("Error gathering keyword summary: " + e, 2);
		}

		if (!GetServer().Done()) {
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
	}

	/**
	 * Replies with the count and then each alarm as a length-prefixed id plus its revision. There
	 * is no version in the reply. An unknown user gets a count of 0.
	 */
	public void DoGetAlarmSummary(WinClientMessage message) throws IOException {
		int summaryCount = 0;
		message.readInt(); // version
		String userName = message.readString();

		// If the server is stopping at this point, no reply at all is written.
		if (!GetServer().Done()) {

			OTPUser user = GetOTPUserMain(userName, OTPServer.GetServer().GetServerName());

			WinClientMessage messageBuffer = new WinClientMessage(message);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream(new DataOutputStream(byteStream));

			if (user != null) {
				try {
					OTPAlarmSummaryIterator e = new OTPAlarmSummaryIterator(this, user);
					while (e.hasMoreElements() && !GetServer().Done()) {
						AlarmSummary alarm = (AlarmSummary) e.nextElement();
						// The length is sent ahead of the id so the client can read a string of
						// exactly that size.
						messageBuffer.writeInt(alarm.m_id.length());
						messageBuffer.writeString(alarm.m_id, alarm.m_id.length());
						// The revision is narrowed to an int for the wire format.
						messageBuffer.writeInt((int) alarm.m_revision);
						summaryCount++;
					}
					e.close();
				} catch (Exception e) {
					OTPUtils.Log("Error gathering reminder summary: " + e, 2);
				}
			}

			if (!GetServer().Done()) {
				message.writeInt(summaryCount);
				message.write(byteStream.toByteArray());
			}
		}
	}

	/**
	 * Unlike the other cutoff summaries, the cutoff here arrives as an int and the server time
	 * goes out as an int.
	 */
	public void DoGetNamesSummary(WinClientMessage message) throws IOException {
		message.readInt(); // version
		long afterTime = message.readInt();
		afterTime *= 1000;
		int summaryCount = 0;

		message.writeInt(1); // version
		Long serverTime = new Long(new Date().getTime() / 1000);
		message.writeInt(serverTime.intValue());
		WinClientMessage messageBuffer = new WinClientMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		messageBuffer.SetOutStream(new DataOutputStream(byteStream));

		try {
			// Each entry is the user name alone, without the server qualifier.
			OTPUserIterator nameiter = new OTPUserIterator(this, false, false, true, false);
			while (nameiter.hasMoreElements() && !GetServer().Done()) {
				OTPUser testName = (OTPUser) nameiter.nextElement();
				if (testName != null && testName.GetRevision() >= afterTime) {
					messageBuffer.writeString(testName.GetUserName());
					summaryCount++;
				}
			}
			nameiter.close();
		} catch (Exception e) {
			OTPUtils.Log("Error gathering names summary: " + e, 2);
		}

		if (!GetServer().Done()) {
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
	}

}
