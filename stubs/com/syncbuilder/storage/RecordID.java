// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.storage;

/** A record's unique id in its database; 0 for a record not yet stored. */
public class RecordID
{
	private final int m_id;

	public RecordID() { m_id = 0; }
	public RecordID(int id) { m_id = id; }

	public int getID() { return m_id; }

	public boolean equals(Object other) { return (other instanceof RecordID) && ((RecordID) other).m_id == m_id; }
	public int hashCode() { return m_id; }
	public String toString() { return Integer.toString(m_id); }
}
