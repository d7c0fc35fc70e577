// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.sync;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.LinkedList;

/** Binds no port: accept hands out the Links that were queued with queueLink (a stood-in handheld). */
public class ServerSocket
{
	private static final LinkedList<Link> s_waiting = new LinkedList<Link>();
	private boolean m_bClosed;

	public ServerSocket(String port)
	{
	}

	/** Stands in a handheld that starts a HotSync: the next accept returns this link. */
	public static void queueLink(Link link)
	{
		link.getDlp().beginHotSync();
		synchronized (s_waiting)
		{
			s_waiting.add(link);
			s_waiting.notifyAll();
		}
	}

	/** Waits at most ms milliseconds (0: no limit) for a queued link. */
	public Link accept(int ms) throws IOException
	{
		long end = System.currentTimeMillis() + ms;
		synchronized (s_waiting)
		{
			while (s_waiting.isEmpty())
			{
				if (m_bClosed)
					throw new SocketException("palm sync socket closed");
				long left = end - System.currentTimeMillis();
				if (ms > 0 && left <= 0)
					throw new InterruptedIOException("palm sync accept timed out");
				try { s_waiting.wait(ms > 0 ? left : 0); }
				catch (InterruptedException e) { throw new InterruptedIOException("palm sync accept interrupted"); }
			}
			return s_waiting.removeFirst();
		}
	}

	public void close() throws IOException
	{
		synchronized (s_waiting)
		{
			m_bClosed = true;
			s_waiting.notifyAll();
		}
	}
}
