// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.storage;

public class DatabaseException extends Exception
{
	public DatabaseException(String message) { super(message); }
}
