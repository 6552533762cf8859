/*
 * Stand-in for the host library's ConnectionManager: the global connection manager; its manual
 * finder keeps the connections the user enters by hand.
 */
package com.tallarix.common.connection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionManager
{
	private static final ConnectionManager DEFAULT = new ConnectionManager();

	private final ManualConnectionFinder manualFinder = new ManualConnectionFinder();

	public static ConnectionManager getDefault()
	{
		return DEFAULT;
	}

	public ManualConnectionFinder getManualConnectionFinder()
	{
		return manualFinder;
	}

	/** Keeps the connection settings entered by hand. */
	public static class ManualConnectionFinder
	{
		private final List<ConnectionSettings> settings = new CopyOnWriteArrayList<>();

		public void addConnectionSettings(ConnectionSettings cs)
		{
			settings.add(cs);
		}
	}
}
