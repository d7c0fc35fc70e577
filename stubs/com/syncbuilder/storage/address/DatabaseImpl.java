// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.storage.address;

/** The address book database. */
public class DatabaseImpl extends com.syncbuilder.storage.DatabaseImpl
{
	public String getName() { return "AddressDB"; }
	public com.syncbuilder.storage.Record createRecord() { return new Record(); }
	public Object createAppBlock() { return new AppBlock(); }
}
