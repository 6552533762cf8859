/*
 * Stand-in for the GDP data library's GDPPageData: one page of a device's data, an ordered list
 * of parameter names with their values.
 */
package com.tallarix.phoenix.gdpdatasupport;

import java.util.LinkedHashMap;
import java.util.Map;

public class GDPPageData
{
	private final String name;

	private final Map<String, String> values = new LinkedHashMap<>();

	public GDPPageData(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public synchronized String[] getParameterNames()
	{
		return values.keySet().toArray(new String[0]);
	}

	public synchronized String getValue(String parameter)
	{
		return values.get(parameter);
	}

	/** Sets a value; a new parameter goes last. */
	public synchronized void setValue(String parameter, String value)
	{
		values.put(parameter, value);
	}

	/** Reads one "parameter=value" line into this page; other lines are ignored. */
	public void parseLine(String line)
	{
		int eq = line.indexOf('=');
		if (eq > 0) {
			setValue(line.substring(0, eq).trim(), line.substring(eq + 1));
		}
	}
}
