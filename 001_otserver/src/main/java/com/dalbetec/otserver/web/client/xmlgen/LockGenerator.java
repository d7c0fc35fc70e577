/*
 * Builds a one-element XML reply that reports a lock check from a LockResult. The root's text is
 * "true" for return codes 1 or 2. For any other code it is "false", and a "user" attribute names
 * the lock owner. The constructor also prepares date and date-time formatters that use the
 * session's time zone.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.utils.LockResult;
import com.dalbetec.otserver.web.client.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class LockGenerator {
	public static final String DATE_PATTERN = "MMM dd, yyyy";
	/**
	 * The quoted 'T' is a literal letter between the date and a 12-hour time, and "a" adds the
	 * AM/PM marker.
	 */
	public static final String DATE_TIME_PATTERN = DATE_PATTERN+"'T'hh:mm a";
	
	protected SimpleDateFormat m_dateFormat = null;
	protected SimpleDateFormat m_dateTimeFormat = null;

	protected ClientSession m_session;
	protected LockResult m_lockResult;

	public LockGenerator(ClientSession session, LockResult lockResult) {
		m_session = session;
		m_lockResult = lockResult;
		
		// Both formatters share this calendar, so they format in the client's time zone rather
		// than the server's.
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		
		// standard date formats
		m_dateFormat = new SimpleDateFormat(DATE_PATTERN);
		m_dateFormat.setCalendar(cal);		
		m_dateTimeFormat = new SimpleDateFormat(DATE_TIME_PATTERN);
		m_dateTimeFormat.setCalendar(cal);
	}

	public String GetRootName() { return "locked"; }

	/**
	 * Appends the root straight to xmlDoc, so the document must not already have a document
	 * element.
	 */
	public void CreateXML(Document xmlDoc) {
		Element rootE = xmlDoc.createElement(GetRootName());
		xmlDoc.appendChild(rootE);

		Text lockedText;
		// Only codes 1 and 2 count as "true". Every other value, including 0 or negative codes,
		// takes the "false" branch.
		if(m_lockResult.m_nRetCode == 1 || 
			m_lockResult.m_nRetCode == 2) 
		{
			lockedText = xmlDoc.createTextNode("true");
		}
		else {
			lockedText = xmlDoc.createTextNode("false");
			
			// report the lock owner by name, or by address if the name is unknown
			String ownerName = OTPServer.GetServer().GetConnectedUserName(m_lockResult.m_sLockOwnerID);
			// An empty connected-user name falls back to the owner's address.
			if(ownerName.length() != 0) 
				rootE.setAttribute("user", ownerName);
			else 
				rootE.setAttribute("user", m_lockResult.m_sLockOwnerIP);
		}
		rootE.appendChild(lockedText);
		
	}
}
