/*
 * Runs either an event-label or an event-keyword replacement on a separate thread. The constructor
 * used decides which: it sets m_bLabel and stores only the matching replacement object. run then
 * passes the stored ID vector to ReplaceEventLabel or ReplaceEventKeyword to match.
 */
package com.dalbetec.otserver.threads.admin;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;

import java.util.Vector;

public class OTPLabelKeywordChanger extends Thread 
{	
	Vector m_oldIDs;
	OTPLabel m_newLabel;
	OTPKeyword m_newKeyword;
	OTPServer m_server;
	
	boolean m_bLabel;
	
	public OTPLabelKeywordChanger(OTPServer server,Vector oldIDs,OTPLabel newLabel)
	{
		m_oldIDs = oldIDs;
		m_newLabel = newLabel;
		m_bLabel = true;
		m_server = server;
	}
	
	public OTPLabelKeywordChanger(OTPServer server,Vector oldIDs,OTPKeyword newKeyword)
	{
		m_oldIDs = oldIDs;
		m_newKeyword = newKeyword;
		m_bLabel = false;
		m_server = server;
	}
	
	public void run()
	{
		try
		{
			if (m_bLabel)
				m_server.ReplaceEventLabel(m_oldIDs,m_newLabel);
			else
				m_server.ReplaceEventKeyword(m_oldIDs,m_newKeyword);
		} catch (Exception e){}
	}
}
