/*
 * Stand-in for the dashboard suite's ConnectableTreeObjectComparator: orders tree objects by
 * display name, ignoring case (null-safe).
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.Comparator;

public class ConnectableTreeObjectComparator implements Comparator<TreeObject>
{
	private static final ConnectableTreeObjectComparator DEFAULT = new ConnectableTreeObjectComparator();

	private static final Comparator<String> NAMES = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

	public static ConnectableTreeObjectComparator getDefault()
	{
		return DEFAULT;
	}

	@Override
	public int compare(TreeObject o1, TreeObject o2)
	{
		return NAMES.compare(o1 == null ? null : o1.getDisplayName(), o2 == null ? null : o2.getDisplayName());
	}
}
