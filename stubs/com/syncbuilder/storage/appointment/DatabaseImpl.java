// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.storage.appointment;

/** The datebook database. */
public class DatabaseImpl extends com.syncbuilder.storage.DatabaseImpl
{
	public String getName() { return "DatebookDB"; }
	public com.syncbuilder.storage.Record createRecord() { return new Record(); }
}
