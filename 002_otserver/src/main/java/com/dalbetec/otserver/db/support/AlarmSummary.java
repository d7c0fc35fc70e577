/*
 * Pairs an alarm's id with its revision number as plain data.
 */
package com.dalbetec.otserver.db.support;

public class AlarmSummary 
{
	public String	m_id;
	public long		m_revision;

}
