/*
 * Stand-in for the NK library's ITopNKDevice: a top-level router device (the IPS) reached over
 * the network, which may refuse a connection when its connection limit is reached.
 */
package com.tallarix.nk.model;

import com.tallarix.common.connection.ConnectionSettings;

public interface ITopNKDevice extends INKDevice
{
	/** True from a refused connect until the next disconnect() or connect(...). */
	boolean isConnectionRefused();

	ConnectionSettings getSettings();

	/** Connects; force makes a full IPS drop its oldest client instead of refusing. */
	void connect(boolean force);

	void disconnect();

	/** Takes new settings, reconnecting when the address or port changed; answers true. */
	boolean update(ConnectionSettings settings);
}
