/*
 * Tracks live web sessions in two structures: a hashtable keyed by the plain decimal ID string for
 * lookup, and a list in creation order for expiry sweeps. Each method holds the manager's monitor
 * and the table's lock, and every change updates both structures so they stay in step. A session
 * is admitted only when the server's NoticeConnection returns a connected user. Expired or removed
 * sessions also release their server connection through DropConnection.
 */
package com.dalbetec.otserver.webclient.session;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.OTPConnectedUser;
import com.dalbetec.otserver.utils.TooManyClientsException;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

public class ClientSessionManager
{
	private Hashtable<String, ClientSession> activeSessionTable = null;
	private LinkedList<ClientSession>        activeSessionList  = null;
	private OTPServer                        m_server           = null;

	public ClientSessionManager(OTPServer server)
	{
		m_server = server;
		// The initial capacity is sized to the server's maximum user count.
		activeSessionTable = new Hashtable<String, ClientSession>(server.GetMaxUsers());
		activeSessionList = new LinkedList<ClientSession>();
	}

	public synchronized ClientSession CreateNewSession(String username, InetAddress ipAddress, String timezone, String uid,
		boolean isPDA) throws TooManyClientsException
	{
		// A null result means the server refused the connection, which ends in
		// TooManyClientsException; the session stores the user's ID from the server rather than
		// the uid passed in.
		OTPConnectedUser user = m_server.NoticeConnection(ipAddress.getHostAddress(), uid);
		if (user != null)
		{
			user.SetLastIdentity(username);
			ClientSession newClient = new ClientSession(username, ipAddress.getHostAddress(), timezone, user.GetUserID(),
				m_server.ContactsActive(), isPDA);
			synchronized (activeSessionTable)
			{
				activeSessionTable.put(newClient.GetIDString(), newClient);
				activeSessionList.add(newClient);
			}

			return newClient;
		}

		throw new TooManyClientsException("Client count exceeded.");
	}

	public synchronized void CheckClientSessions()
	{
		synchronized (activeSessionTable)
		{
			// The sweep stops early once the server is done; any sessions left unchecked wait for
			// the next call.
			ListIterator iterator = activeSessionList.listIterator(0);
			while (iterator.hasNext() && !m_server.Done())
			{
				ClientSession currentSession = (ClientSession) iterator.next();
				if (currentSession.IsExpired())
				{
					String ID = currentSession.GetIDString();
					// Release the connection
					m_server.DropConnection(currentSession.GetUID());
					// Removing through the iterator keeps the ongoing traversal valid.
					iterator.remove();
					activeSessionTable.remove(ID);
				}
			}
		}
	}

	public synchronized void RemoveSession(String ID)
	{
		synchronized (activeSessionTable)
		{
			// Keys are GetIDString values, so a caller holding the encoded form must pass it
			// through SessionID.Decode first.
			ClientSession session = activeSessionTable.get(ID);
			if (session != null)
			{
				// Release the connection
				m_server.DropConnection(session.GetUID());
				activeSessionList.remove(session);
				activeSessionTable.remove(ID);
			}
		}
	}

	public synchronized ClientSession GetSession(String ID)
	{
		synchronized (activeSessionTable)
		{
			return activeSessionTable.get(ID);
		}
	}

	public synchronized Vector GetConnectedClients()
	{
		synchronized (activeSessionTable)
		{
			// Returns a copy, so callers can iterate without holding the lock while sessions come
			// and go.
			Vector<ClientSession> userList = new Vector<ClientSession>(activeSessionList);
			return userList;
		}
	}

	/**
	 * Unlike the other removal paths, this one does not call DropConnection.
	 */
	public synchronized void ClearSessions()
	{
		synchronized (activeSessionTable)
		{
			activeSessionTable.clear();
			activeSessionList.clear();
		}
	}
}
