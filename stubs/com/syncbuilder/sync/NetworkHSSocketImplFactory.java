// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.sync;

/** Network HotSync. Here no port is opened: handhelds are queued with ServerSocket.queueLink. */
public class NetworkHSSocketImplFactory
{
}
