/*
 * Stand-in for the dashboard suite's IDisconnectableObject: an object that can be connected and disconnected.
 */
package com.tallarix.rice.dashboardsuite.util;

public interface IDisconnectableObject
{
	boolean isConnected();

	void connect();

	void disconnect();

	boolean isDisconnectEnabled();
}
