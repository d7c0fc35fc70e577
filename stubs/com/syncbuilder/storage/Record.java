// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.storage;

/** A record with its id, category and attribute flags. */
public class Record implements Cloneable
{
	private RecordID m_id = new RecordID();
	private int m_category;
	private boolean m_bDeleted, m_bModified, m_bArchived, m_bSecret;

	public RecordID getID() { return m_id; }
	public void setID(RecordID id) { m_id = id; }
	public int getCategory() { return m_category; }
	public void setCategory(int category) { m_category = category; }
	public boolean isDeleted() { return m_bDeleted; }
	public void setDeleted(boolean b) { m_bDeleted = b; }
	public boolean isModified() { return m_bModified; }
	public void setModified(boolean b) { m_bModified = b; }
	public boolean isArchived() { return m_bArchived; }
	public void setArchived(boolean b) { m_bArchived = b; }
	public boolean isSecret() { return m_bSecret; }
	public void setSecret(boolean b) { m_bSecret = b; }

	/** A copy as it goes over the link; subclasses copy their arrays and dates too. */
	public Record copy()
	{
		try { return (Record) super.clone(); }
		catch (CloneNotSupportedException e) { throw new InternalError(e.toString()); }
	}
}
