// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.sync;

public class Socket
{
	private static NetworkHSSocketImplFactory s_factory;

	public static synchronized void setSocketFactory(NetworkHSSocketImplFactory factory) { s_factory = factory; }
}
