package com.dalbetec.otserver.webclient.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.LockResult;
import com.dalbetec.otserver.webclient.session.ClientSession;

public class LockGenerator
{
	// Date pattern used to display dates elsewhere in the client
	public static final String DATE_PATTERN = "MMM dd, yyyy";
	public static final String DATE_TIME_PATTERN = "MMM dd, yyyy'T'hh:mm a";

	protected ClientSession m_session = null;
	protected LockResult	m_lockResult = null;
	protected SimpleDateFormat m_dateFormat = null;
	protected SimpleDateFormat m_dateTimeFormat = null;
	
	public LockGenerator(ClientSession session, LockResult lockResult)
	{
		m_session = session;
		m_lockResult = lockResult;
		// Need date format objects in current clients calendar
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		m_dateFormat = new SimpleDateFormat(DATE_PATTERN);
		m_dateFormat.setCalendar(cal);
		m_dateTimeFormat = new SimpleDateFormat(DATE_TIME_PATTERN);
		m_dateTimeFormat.setCalendar(cal);
	}
	
	public String GetRootName()
	{
		return "locked";
	}
	
	public void CreateXML(org.w3c.dom.Document xmlDoc)
	{
		org.w3c.dom.Element rootE = xmlDoc.createElement(GetRootName());
		xmlDoc.appendChild(rootE);

		org.w3c.dom.Text lockedText;
		// Return codes 1 and 2 mean the lock was obtained
		if(m_lockResult.m_nRetCode == 1 || m_lockResult.m_nRetCode == 2)
		{
			lockedText = xmlDoc.createTextNode("true");
		}
		else
		{
			lockedText = xmlDoc.createTextNode("false");
			// Report who holds the lock, falling back to their address
			String ownerName = OTPServer.GetServer().GetConnectedUserName(m_lockResult.m_sLockOwnerID);
			// An empty name falls back to the lock owner's IP address.
			if(ownerName.length() != 0)
			{
				rootE.setAttribute("user",ownerName);
			}
			else
			{
				rootE.setAttribute("user",m_lockResult.m_sLockOwnerIP);
			}
		}
		rootE.appendChild(lockedText);
	}
}
