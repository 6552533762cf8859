/*
 * Stand-in for the dashboard suite's SortedTreeParent: a tree parent whose children come sorted by
 * its comparator.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.Arrays;
import java.util.Comparator;

public abstract class SortedTreeParent extends TreeParent
{
	private final Comparator<TreeObject> comparator;

	public SortedTreeParent(Comparator<TreeObject> comparator)
	{
		this.comparator = comparator;
	}

	@Override
	public TreeObject[] getChildren()
	{
		TreeObject[] children = super.getChildren();
		Arrays.sort(children, comparator);
		return children;
	}
}
