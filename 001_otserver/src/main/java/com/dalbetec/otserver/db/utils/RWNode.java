/*
 * Pairs a thread with READER or WRITER state and an acquire count that starts at zero.
 */
package com.dalbetec.otserver.db.utils;

class RWNode
{
	static final int READER = 0;
	static final int WRITER = 1;

	Thread			m_t;
	int			m_state;
	int			m_nAcquires;

	RWNode(Thread t, int state)
	{
		m_t = t;
		m_state = state;
		m_nAcquires = 0;
	}
}
