/*
 * Stand-in for the dashboard suite's StatusTreeParent: a sorted tree parent with a status (the
 * worst among its children) and an "online" notion.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.Comparator;

public abstract class StatusTreeParent extends SortedTreeParent
{
	private final StatusListenerManager statusListenerManager = new StatusListenerManager();

	/** @param refreshable whether the node supports refresh (not used by the host) */
	public StatusTreeParent(Comparator<TreeObject> comparator, boolean refreshable)
	{
		super(comparator);
	}

	/** The worst (highest) status among the children that are StatusTreeParents; 0 without. */
	public int getStatus()
	{
		StatusTreeParent worst = getWorstChild();
		return worst == null ? 0 : worst.getStatus();
	}

	/** The message of the child with the worst status; "" without. */
	public String getStatusMessage()
	{
		StatusTreeParent worst = getWorstChild();
		return worst == null ? "" : worst.getStatusMessage();
	}

	private StatusTreeParent getWorstChild()
	{
		StatusTreeParent worst = null;
		int worstStatus = 0;
		for (TreeObject c : getChildren()) {
			if (c instanceof StatusTreeParent) {
				int s = ((StatusTreeParent) c).getStatus();
				if (worst == null || s > worstStatus) {
					worst = (StatusTreeParent) c;
					worstStatus = s;
				}
			}
		}
		return worst;
	}

	public boolean isStatusSuppressed()
	{
		return false;
	}

	public boolean isOnline()
	{
		return getStatus() < 3;
	}

	public StatusListenerManager getStatusListenerManager()
	{
		return statusListenerManager;
	}

	/** Passes status changes to the tree: the source and its ancestors are redrawn. */
	public class StatusListenerManager
	{
		public void fireStatusChanged(Object source, int status, String message)
		{
			TreeObject o = source instanceof TreeObject ? (TreeObject) source : StatusTreeParent.this;
			for (; o != null; o = o.getParent()) {
				ProductTreeManager.fireTreeChanged(o, false);
			}
		}
	}
}
