/*
 * Stand-in for the host's ConnectionSettings: a key/value description of one product
 * connection, with persistent and temporary settings and a discovery type.
 */
package com.tallarix.common.connection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectionSettings implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String discoveryType;

	private final Map<String, String> persistent = new LinkedHashMap<>();

	private final Map<String, String> temporary = new LinkedHashMap<>();

	public ConnectionSettings(String discoveryType)
	{
		this.discoveryType = discoveryType;
	}

	public String getDiscoveryType()
	{
		return discoveryType;
	}

	/** A temporary setting hides a persistent one of the same key; "discoveryType" answers the type. */
	public String getSetting(String key)
	{
		if (temporary.containsKey(key)) {
			return temporary.get(key);
		}
		if (persistent.containsKey(key)) {
			return persistent.get(key);
		}
		return "discoveryType".equals(key) ? discoveryType : null;
	}

	public boolean hasSetting(String key)
	{
		return getSetting(key) != null;
	}

	public void setPersistentSetting(String key, String value)
	{
		persistent.put(key, value);
	}

	public void setTemporarySetting(String key, String value)
	{
		temporary.put(key, value);
	}

	/** The persistent settings, the ones a saved connection keeps. */
	public Map<String, String> getPersistentSettings()
	{
		return persistent;
	}

	public Collection<Map.Entry<String, String>> getAllSettingEntries()
	{
		Map<String, String> all = new LinkedHashMap<>(persistent);
		all.putAll(temporary);
		return new ArrayList<>(all.entrySet());
	}
}
