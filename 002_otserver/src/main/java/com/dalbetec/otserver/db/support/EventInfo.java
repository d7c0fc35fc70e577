/*
 * Holds an event's id, revision and short m_howoften value as plain data.
 */
package com.dalbetec.otserver.db.support;

public class EventInfo 
{
	public String m_id;
	public int m_revision;
	public short m_howoften; 
}
