/*
 * Stand-in for the dashboard suite's IConnectableTreeObject: a tree node backed by ConnectionSettings that can
 * be connected.
 */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

public interface IConnectableTreeObject extends ICategorizedObject
{
	boolean isAutoDetected();

	ConnectionSettings getConnectionSettings();

	boolean isConnected();

	void connect();
}
