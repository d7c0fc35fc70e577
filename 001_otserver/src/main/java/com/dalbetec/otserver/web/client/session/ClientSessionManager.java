package com.dalbetec.otserver.web.client.session;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.OTPConnectedUser;
import com.dalbetec.otserver.web.client.utils.TooManyClientsException;
import com.dalbetec.otserver.web.sessions.SessionManager;

import java.net.InetAddress;
import java.util.ListIterator;

/**
 * Keeps web client sessions in step with server connections: making a session registers a
 * connection, and removing or expiring a session drops it.
 */
public class ClientSessionManager extends SessionManager {
	private OTPServer m_server = null;
	
	public ClientSessionManager(OTPServer server) {
		super(server.GetMaxUsers());
		
		m_server = server;
	}
	
	public synchronized ClientSession CreateNewSession(String username, InetAddress ipAddress, String timezone, String uid, boolean isPDA) throws TooManyClientsException {
		// A null result means the server's user limit has been reached; no session is created and
		// an exception is thrown instead.
		OTPConnectedUser user = m_server.NoticeConnection(ipAddress.getHostAddress(), uid);
		
		// Did the server successfully create an OTP connection for the user?  If it did,
		//  then we'll go ahead and create our own...
		if (user != null) {
			user.Connect();
			user.SetLastIdentity(username);
	
			ClientSession newClient = new ClientSession(username, ipAddress.getHostAddress(), timezone, user.GetUserID(), m_server.ContactsActive(), isPDA);
			
			// Store the client session in our table.
			RegisterSession(newClient);
			
			// Return this client session back to the caller.
			return newClient;
		}
		else {
			// Otherwise the client limit has been reached.
			throw new TooManyClientsException("Client count exceeded.");
		}
	}

	// Steps through and checks to see if the client sessions have timed out.
	//  If they have timed out, they are removed.
	public synchronized void CheckClientSessions() {
		// Locks the table as well as this manager, so the list and the table are changed together.
		synchronized(activeSessionTable) {
			
				// Items are removed from the list while stepping through it,
				//  so an iterator is used.
				ListIterator iterator = activeSessionList.listIterator(0);
				
		    	// The scan stops early once the server is done, so some expired sessions may stay
		    	// until the next call.
		    	while (iterator.hasNext() && !m_server.Done()) {
		    		ClientSession currentSession = (ClientSession) iterator.next();
		    		
		    		// Check to see if the current client session has timed out...
		    		if (currentSession.IsExpired()) {
		    			// If it has, then we drop the current connection and get this
		    			//  client session removed...
		    			String ID = currentSession.GetIDString();
		    			
		    			// The connection is dropped before the session is taken off the list and
		    			// out of the table.
		    			m_server.DropConnection(currentSession.GetUID());
		    			
		    			iterator.remove();
		    			
		    			activeSessionTable.remove(ID);
		    		}
		    	}
		    }
	}
	
	@Override
	public synchronized void RemoveSession(String ID) {
		// We need to drop this user first.
		ClientSession session = GetSession(ID);
		
		// An unknown ID does nothing, and nothing is dropped.
		if (session != null) {
			m_server.DropConnection(session.GetUID());
			
			super.RemoveSession(ID);
		}
	}
	
	@Override
	public synchronized ClientSession GetSession(String ID) {
		// The cast assumes every registered session is a ClientSession, which holds because
		// CreateNewSession only ever registers ClientSession objects.
		ClientSession session = (ClientSession) super.GetSession(ID);
		
		return session;
	}
}
