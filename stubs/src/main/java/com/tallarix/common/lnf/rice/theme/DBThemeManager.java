/*
 * Stand-in for the host's DBThemeManager: the host has one look-and-feel theme, "classic", which
 * is also the name of the icon subfolder.
 */
package com.tallarix.common.lnf.rice.theme;

public class DBThemeManager
{
	private static final DBThemeManager INSTANCE = new DBThemeManager();

	public static DBThemeManager getInstance()
	{
		return INSTANCE;
	}

	public String getActiveTheme()
	{
		return "classic";
	}

	public static String getIconThemeFolder()
	{
		return INSTANCE.getActiveTheme();
	}
}
