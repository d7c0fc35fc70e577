package com.dalbetec.otserver.db.utils;

import java.util.Vector;

/**
 * Re-entrant read/write lock. Every thread that holds or waits for the lock has one RWNode in a
 * first-come queue. All readers ahead of the first writer hold the lock together; a writer holds
 * it alone once it is first in the queue. A thread may lock again while it holds the lock (a
 * writer may also take read locks); each lock is paired with one unlock. A reader may not
 * upgrade to a writer.
 */
public class RWLock
{
	private Vector<RWNode>	m_waiters = new Vector<RWNode>();

	public RWLock()
	{
	}

	private int firstWriter()
	{
		for (int index = 0; index < m_waiters.size(); index++)
		{
			if (m_waiters.elementAt(index).m_state == RWNode.WRITER)
				return index;
		}
		// Returning MAX_VALUE when no writer is queued lets the index comparisons in lockRead and
		// unlock pass for every queued reader.
		return Integer.MAX_VALUE;
	}

	private int getIndex(Thread t)
	{
		for (int index = 0; index < m_waiters.size(); index++)
		{
			if (m_waiters.elementAt(index).m_t == t)
				return index;
		}
		return -1;
	}

	public synchronized void lockRead()
	{
		Thread me = Thread.currentThread();
		int index = getIndex(me);
		RWNode node;

		if (index == -1)
		{
			node = new RWNode(me, RWNode.READER);
			m_waiters.addElement(node);
		}
		else
			node = m_waiters.elementAt(index);

		// A reader goes ahead only when no writer is queued in front of it. A writer that already
		// holds the lock sits at index 0 and passes this test too. An interrupt does not end the
		// wait.
		while (getIndex(me) > firstWriter())
		{
			try
			{
				wait();
			}
			catch (InterruptedException ex)
			{
			}
		}
		node.m_nAcquires++;
	}

	public synchronized void lockWrite()
	{
		Thread me = Thread.currentThread();
		int index = getIndex(me);
		RWNode node;

		if (index == -1)
		{
			node = new RWNode(me, RWNode.WRITER);
			m_waiters.addElement(node);
		}
		else
		{
			node = m_waiters.elementAt(index);
			if (node.m_state == RWNode.READER)
				throw new IllegalStateException("Cannot upgrade a read lock to a write lock");
		}

		// A writer holds the lock only once every node ahead of it has been removed.
		while (getIndex(me) != 0)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ex)
			{
			}
		}
		node.m_nAcquires++;
	}

	public synchronized void unlock()
	{
		Thread me = Thread.currentThread();
		int index = getIndex(me);

		// A node behind the first writer is still waiting, so that thread does not hold the lock
		// yet.
		if (index == -1 || index > firstWriter())
			throw new IllegalStateException("Lock not held");

		RWNode node = m_waiters.elementAt(index);
		node.m_nAcquires--;
		if (node.m_nAcquires == 0)
		{
			m_waiters.removeElementAt(index);
			// Every waiter is woken because one removal can let several readers, or one writer,
			// through.
			notifyAll();
		}
	}
}
