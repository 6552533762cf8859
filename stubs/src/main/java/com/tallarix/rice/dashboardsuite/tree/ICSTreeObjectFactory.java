/*
 * Stand-in for the dashboard suite's ICSTreeObjectFactory: turns ConnectionSettings into a tree object
 * (contributed to the extension point com.tallarix.rice.dashboardsuite.treeObjectFactories).
 */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

public interface ICSTreeObjectFactory
{
	/** @return the tree object for the settings, or null when this factory does not handle them */
	TreeObject getTreeObject(ConnectionSettings cs);
}
