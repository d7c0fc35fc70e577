// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.storage;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/** A handheld database held in memory; records go in and out as copies, as over the link. */
public class Database
{
	private final DatabaseImpl m_impl;
	private final Object m_appBlock;
	private final Vector<Record> m_records = new Vector<Record>();
	private int m_nextID = 1;

	public Database(DatabaseImpl impl)
	{
		m_impl = impl;
		m_appBlock = impl.createAppBlock();
	}

	public Object getAppBlock() throws DatabaseException { return m_appBlock; }

	public Record createRecord() { return m_impl.createRecord(); }

	public synchronized int getRecordCount() throws DatabaseException, IOException { return m_records.size(); }

	/** The record at index (deleted ones included), or null past the end. */
	public synchronized Record getRecord(int index) throws DatabaseException, IOException
	{
		return (index >= 0 && index < m_records.size()) ? m_records.get(index).copy() : null;
	}

	/** Stores the record, replacing the one with its id; a record without id gets a new one. */
	public synchronized void putRecord(Record record) throws DatabaseException
	{
		if (record.getID().getID() == 0)
			record.setID(new RecordID(m_nextID++));
		else
			m_nextID = Math.max(m_nextID, record.getID().getID() + 1);
		int index = indexOf(record.getID());
		if (index >= 0)
			m_records.set(index, record.copy());
		else
			m_records.add(record.copy());
	}

	public synchronized void deleteRecord(RecordID id) throws DatabaseException
	{
		int index = indexOf(id);
		if (index < 0)
			throw new DatabaseException("no record " + id + " in " + m_impl.getName());
		m_records.remove(index);
	}

	public synchronized void deleteCategory(int category) throws DatabaseException
	{
		for (Iterator<Record> it = m_records.iterator(); it.hasNext(); )
			if (it.next().getCategory() == category)
				it.remove();
	}

	/** Removes the records marked deleted or archived. */
	public synchronized void purgeRecords() throws DatabaseException, IOException
	{
		for (Iterator<Record> it = m_records.iterator(); it.hasNext(); )
		{
			Record record = it.next();
			if (record.isDeleted() || record.isArchived())
				it.remove();
		}
	}

	/** Clears the modified flags after a sync. */
	public synchronized void resetFlags() throws DatabaseException, IOException
	{
		for (Record record : m_records)
			record.setModified(false);
	}

	public void close() throws DatabaseException, IOException { }

	private int indexOf(RecordID id)
	{
		for (int i = 0; i < m_records.size(); i++)
			if (m_records.get(i).getID().equals(id))
				return i;
		return -1;
	}
}
