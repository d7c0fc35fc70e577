// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.storage.address;

/** An address book entry: 19 fields (last name .. note) and the labels of the 5 phone fields. */
public class Record extends com.syncbuilder.storage.Record
{
	public String[] entry = new String[19];
	public int[] phone_label = { 0, 1, 2, 3, 4 };

	public Record copy()
	{
		Record r = (Record) super.copy();
		r.entry = entry.clone();
		r.phone_label = phone_label.clone();
		return r;
	}
}
