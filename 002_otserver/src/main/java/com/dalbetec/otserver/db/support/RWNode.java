/*
 * Pairs a thread with a READER or WRITER state and an acquire count.
 */
package com.dalbetec.otserver.db.support;

class RWNode{
	static final int READER = 0;
	static final int WRITER = 1;

	Thread m_t;
	int m_state;
	int m_nAcquires;

	RWNode(Thread t, int state) {
		m_t = t;
		m_state = state;
		m_nAcquires = 0;
	}
}
