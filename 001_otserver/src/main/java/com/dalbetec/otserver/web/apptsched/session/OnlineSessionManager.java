/*
 * Creates, looks up and expires OnlineSession objects, using the base session manager's table and
 * list.
 */
package com.dalbetec.otserver.web.apptsched.session;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.web.sessions.SessionManager;

import java.net.InetAddress;
import java.util.ListIterator;

public class OnlineSessionManager extends SessionManager
{
	public OnlineSessionManager()
	{
		super(1000);
	}

	public synchronized OnlineSession CreateNewSession(String username, InetAddress ipAddress, boolean bLoggedIn, boolean isPDA)
	{
		// Stores the address as text from getHostAddress and registers the session before
		// returning it.
		OnlineSession newSession = new OnlineSession(username, ipAddress.getHostAddress(), bLoggedIn, isPDA);
		RegisterSession(newSession);
		return newSession;
	}

	// this will go thru the active session list and remove any that have expired
	public synchronized void CheckOnlineSessions()
	{
		// Locks the inherited table as well as this manager. Each expired session is removed from
		// both the list and the table so the two stay in step, and the scan ends early once the
		// server is done.
		synchronized (activeSessionTable)
		{
			ListIterator iterator = activeSessionList.listIterator(0);
			while (iterator.hasNext() && !OTPServer.GetServer().Done())
			{
				OnlineSession currentSession = (OnlineSession) iterator.next();
				if (currentSession.IsExpired())
				{
					String ID = currentSession.GetIDString();
					iterator.remove();
					activeSessionTable.remove(ID);
				}
			}
		}
	}

	@Override
	public synchronized OnlineSession GetSession(String ID)
	{
		// The cast throws ClassCastException if the base manager holds a different Session type
		// under this ID.
		OnlineSession session = (OnlineSession) super.GetSession(ID);
		return session;
	}
}
