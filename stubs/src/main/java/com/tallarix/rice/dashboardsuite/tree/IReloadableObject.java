/*
 * Stand-in for the dashboard suite's IReloadableObject: a node that can be reloaded from its source.
 */
package com.tallarix.rice.dashboardsuite.tree;

public interface IReloadableObject
{
	void reload() throws ReloadException;
}
