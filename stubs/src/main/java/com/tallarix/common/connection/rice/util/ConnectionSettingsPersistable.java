/*
 * Stand-in for the host library's ConnectionSettingsPersistable: writes a ConnectionSettings (its
 * discovery type and persistent settings) into an Eclipse memento and reads it back.
 */
package com.tallarix.common.connection.rice.util;

import com.tallarix.common.connection.ConnectionSettings;

import java.util.Map;

import org.eclipse.ui.IMemento;

public class ConnectionSettingsPersistable
{
	private final ConnectionSettings settings;

	public ConnectionSettingsPersistable(ConnectionSettings settings)
	{
		this.settings = settings;
	}

	/** Writes the discovery type and one child "setting" (key, value) per persistent setting. */
	public void saveState(IMemento memento)
	{
		memento.putString("discoveryType", settings.getDiscoveryType());
		for (Map.Entry<String, String> e : settings.getPersistentSettings().entrySet()) {
			IMemento child = memento.createChild("setting");
			child.putString("key", e.getKey());
			child.putString("value", e.getValue());
		}
	}

	/** Reads back what {@link #saveState(IMemento)} wrote. */
	public static ConnectionSettings restore(IMemento memento)
	{
		ConnectionSettings cs = new ConnectionSettings(memento.getString("discoveryType"));
		for (IMemento child : memento.getChildren("setting")) {
			cs.setPersistentSetting(child.getString("key"), child.getString("value"));
		}
		return cs;
	}
}
