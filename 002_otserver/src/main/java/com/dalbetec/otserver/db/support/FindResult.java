/*
 * Holds the found objects and a flag for an exceeded limit.
 */
package com.dalbetec.otserver.db.support;

import java.util.Vector;

public class FindResult
{
	public Vector<Object>	m_foundList;
	public boolean			m_bLimitExceeded;
}
