/*
 * Stand-in for the NK library's GlobalLabelsProvider: singleton access to the one global labels
 * model of the application.
 */
package com.tallarix.nk.globallabels;

public class GlobalLabelsProvider
{
	private static final GlobalLabelsProvider INSTANCE = new GlobalLabelsProvider();

	private final GlobalLabelsDataFile data = new GlobalLabelsDataFile();

	public static GlobalLabelsProvider instance()
	{
		return INSTANCE;
	}

	public GlobalLabelsData getGlobalLabelsData()
	{
		return data;
	}
}
