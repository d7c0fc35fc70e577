// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.storage;

/** The kind of a handheld database: its name, its records and its app block. */
public abstract class DatabaseImpl
{
	public abstract String getName();
	public abstract Record createRecord();
	public Object createAppBlock() { return null; }
}
