// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.sync;

public class DlpException extends Exception
{
	private final int m_code;

	public DlpException(String message, int code) { super(message); m_code = code; }

	public int getCode() { return m_code; }
}
