/*
 * Stand-in for the host library's IQueueThread: a single worker queue for connection work.
 */
package com.tallarix.common.connection.util;

public interface IQueueThread
{
	boolean isInQueueThread();

	void invokeLater(Runnable runnable);

	/** Ends the worker; runnables still queued are dropped. */
	void shutdown();
}
