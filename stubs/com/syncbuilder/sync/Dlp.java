// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.sync;

import com.syncbuilder.device.UserInfo;
import com.syncbuilder.storage.Database;
import com.syncbuilder.storage.DatabaseImpl;

import java.util.Date;
import java.util.Hashtable;

/** Desktop Link Protocol calls on an in-memory handheld. */
public class Dlp
{
	private UserInfo m_userInfo;
	private final Hashtable<String, Database> m_databases = new Hashtable<String, Database>();
	private int m_endStatus = -1;

	public Dlp(UserInfo userInfo) { m_userInfo = userInfo; }

	String userName() { return m_userInfo.getUsername(); }

	/** The handheld's database of this kind, made empty on first use. */
	public synchronized Database getDatabase(DatabaseImpl impl)
	{
		Database dbase = m_databases.get(impl.getName());
		if (dbase == null)
		{
			dbase = new Database(impl);
			m_databases.put(impl.getName(), dbase);
		}
		return dbase;
	}

	public Database openDB(DatabaseImpl impl) throws DlpException { return getDatabase(impl); }

	public synchronized UserInfo getUserInfo() throws DlpException { return m_userInfo; }

	public synchronized void setUserInfo(UserInfo userInfo) throws DlpException { m_userInfo = userInfo; }

	/** Shows the "synchronizing" message on the handheld. */
	public void switchMessage() throws DlpException { }

	/** The handheld's clock. */
	public Date getTime() throws DlpException { return new Date(); }

	/** A new HotSync of this handheld starts: its end status is cleared. */
	synchronized void beginHotSync() { m_endStatus = -1; }

	public void endHotSync() throws DlpException { endHotSync(0); }

	public synchronized void endHotSync(int status) throws DlpException
	{
		m_endStatus = status;
		notifyAll();
	}

	/** Waits at most ms milliseconds for endHotSync; returns its status, or -1 while the sync runs. */
	public synchronized int waitEndHotSync(long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (m_endStatus == -1 && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		return m_endStatus;
	}
}
