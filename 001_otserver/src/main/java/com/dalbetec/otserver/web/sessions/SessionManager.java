package com.dalbetec.otserver.web.sessions;

import java.util.Hashtable;
import java.util.LinkedList;

public class SessionManager
{
	public SessionManager(int tableSize)
	{
		// Fire up our session-tracking table with some new Hashtable
		// and LinkedList action.
		
		activeSessionTable = new Hashtable<String, Session>(tableSize);
		activeSessionList = new LinkedList<Session>();
	}
	
	/**
	 * The table is keyed by the plain ID string, not the encoded one, so lookups from a client
	 * value need Decode first.
	 */
	public synchronized void RegisterSession(Session newSession)
	{
		synchronized (activeSessionTable)
		{		
			// Store a mapping between the session ID string and the
			// actual client session information.  Then, allocate a
			// linked-list node to track this session information as well.
			
			activeSessionTable.put(newSession.GetIDString(), newSession);
			// The list and table must stay in step; every removal path clears both.
			activeSessionList.add(newSession);
		}
	}
	
	/**
	 * Unknown IDs are ignored. The list removal runs before the table entry is dropped while the
	 * object is still in hand.
	 */
	public synchronized void RemoveSession(String ID)
	{
		synchronized (activeSessionTable)
		{		
			// Find the session in question, then take it out of our
			// list and table.
			
			Session killSession = activeSessionTable.get(ID);
			if (killSession != null)
			{
				activeSessionList.remove(killSession);
				activeSessionTable.remove(ID);
			}
		}
	}

	/**
	 * Returns null for an unknown ID; expiry is not checked here.
	 */
	public synchronized Session GetSession(String ID)
	{
		synchronized (activeSessionTable)
		{
			// Return the session that matches the string representation
			// of the desired session ID.
			
			return activeSessionTable.get(ID);
		}
	}
	
	public synchronized void ClearSessions()
	{
		synchronized (activeSessionTable)
		{
			// Clear out both our list and our table, the whole shebang.
			
			activeSessionTable.clear();
			activeSessionList.clear();
		}
	}
	
	protected Hashtable<String, Session> activeSessionTable = null;
	protected LinkedList<Session> activeSessionList = null;
}
