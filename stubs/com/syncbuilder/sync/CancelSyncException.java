// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.sync;

/** The user cancelled the HotSync on the handheld. */
public class CancelSyncException extends DlpException
{
	public CancelSyncException() { super("sync cancelled on the handheld", 0); }
}
