// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.sync;

import com.syncbuilder.device.UserInfo;

/** The connection to one handheld; its Dlp holds the handheld's user info and databases. */
public class Link
{
	private final Dlp m_dlp;

	public Link(UserInfo userInfo) { m_dlp = new Dlp(userInfo); }

	public Dlp getDlp() { return m_dlp; }

	public String toString() { return "handheld link of " + m_dlp.userName(); }
}
