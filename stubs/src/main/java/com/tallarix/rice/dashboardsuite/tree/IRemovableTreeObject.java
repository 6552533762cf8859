/*
 * Stand-in for the dashboard suite's IRemovableTreeObject: a node the user may remove from the tree.
 */
package com.tallarix.rice.dashboardsuite.tree;

public interface IRemovableTreeObject
{
	boolean isRemoveEnabled();

	/** Removes the node from the tree and releases it. */
	void close();
}
