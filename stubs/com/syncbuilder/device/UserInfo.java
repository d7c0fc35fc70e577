// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.device;

public class UserInfo
{
	private String m_username;
	private int m_userID;
	private int m_lastSyncHost;

	public UserInfo(String username, int userID) { m_username = username; m_userID = userID; }

	public String getUsername() { return m_username; }
	public int getUserID() { return m_userID; }
	public int getLastSyncHost() { return m_lastSyncHost; }
	public void setLastSyncHost(int host) { m_lastSyncHost = host; }
}
