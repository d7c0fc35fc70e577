/*
 * Holds per-login state for a web client on top of the base Session: the server connection uid,
 * preference and publish-preference objects built from the user, a contact list handler, and the
 * last search and owner-transfer values. ClientSessionManager creates it after the server's
 * NoticeConnection returns a connected user, and passes that user's ID in as uid. KeepActive calls
 * the base KeepActive and then renews the server's connection entry for that uid.
 */
package com.dalbetec.otserver.web.client.session;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.WebClientPrefs;
import com.dalbetec.otserver.db.objects.WebClientPublishPrefs;
import com.dalbetec.otserver.web.client.utils.ContactListHandler;
import com.dalbetec.otserver.web.sessions.Session;

public class ClientSession extends Session {
	private WebClientPrefs m_webPrefs;
	private WebClientPublishPrefs m_pubPrefs;
	private boolean m_bContactsActive;
	private String m_uid;
	private ContactListHandler m_contactListHandler = null;
	/**
	 * Last search value. It starts as "99" until SetLastFind replaces it.
	 */
	private String m_findWhat = "99";
	
	//last transferred owner-id
	private String m_lastOwnerTransfer;
	
	public ClientSession(String username, String ipAddress, String clientZone, String uid, boolean bContactsActive, boolean isPDA) {
		super(username, ipAddress, clientZone,  isPDA);
		m_bContactsActive = bContactsActive;
		m_uid = uid;
		m_contactListHandler = new ContactListHandler();
		
		// The user is looked up by name, and CopyUserPrefs and CopyPublishPrefs fill this
		// session's prefs objects from that user's stored prefs.
		OTPUser user = OTPServer.GetServer().GetUser(username);
		
		m_webPrefs = new WebClientPrefs(user);
		m_webPrefs.CopyUserPrefs(user.GetUserPrefs());
		m_webPrefs.SetNamesInView(user.GetUserPrefs().GetNamesInView());
		m_webPrefs.SetNamesInContactView(user.GetUserPrefs().GetNamesInContactView());
		m_pubPrefs = new WebClientPublishPrefs(user);
		m_pubPrefs.CopyPublishPrefs(user.GetPublishPrefs());
		// Both prefs objects take names-in-view from GetUserPrefs; the publish prefs do not get it
		// from GetPublishPrefs.
		m_pubPrefs.SetNamesInView(user.GetUserPrefs().GetNamesInView());		
	}
	
	public boolean ContactsActive() {
		return m_bContactsActive;
	}
	
	public String GetUID() {
		return m_uid;
	}

	public WebClientPrefs GetPrefs() {
		return m_webPrefs;
	}
	
	public WebClientPublishPrefs GetPubPrefs(){
		return m_pubPrefs;
	}
	
	public String GetLastFind() {
		return m_findWhat;
	}

	/**stores the last transferred owner id*/
	public void SetLastOwnerTransfer(String owner) {
		m_lastOwnerTransfer = owner;
	}
	
	public String GetLastOwnerTransfer(){
		return m_lastOwnerTransfer;
	}
	
	public void SetLastFind(String findWhat) {
		m_findWhat = findWhat;
	}
	
	@Override
	public void KeepActive() {
		super.KeepActive();
		
		// We've touched this session's owner.  So, keep the client session
		//  in the server's user table alive.
		OTPServer.GetServer().NoticeConnection(GetIPAddress(), m_uid);
	}
	
	/**
	 * A single handler is created in the constructor, and no setter replaces it.
	 */
	public ContactListHandler GetContactListHandler(){
		return m_contactListHandler;
	}
}
