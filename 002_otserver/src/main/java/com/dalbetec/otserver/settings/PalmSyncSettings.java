/*
 * Carries two values fixed at construction, a sync-back and a sync-forward amount, exposed only
 * through getters.
 */
package com.dalbetec.otserver.settings;

public class PalmSyncSettings {
	private int		m_SyncBack;
	private int		m_SyncForward;
	
	public PalmSyncSettings(int syncBack, int syncForward) {
		m_SyncBack = syncBack;
		m_SyncForward = syncForward;
	}
	
	public int GetSyncBack() {
		return m_SyncBack;
	}
	
	public int GetSyncForward() {
		return m_SyncForward;
	}
	
}
