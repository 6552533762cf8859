/*
 * Stand-in for the dashboard suite's TreeParent: a tree node with (thread-safe) children.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.util.PropertyChangeEvent;

public abstract class TreeParent extends TreeObject
{
	private final List<TreeObject> children = new ArrayList<>();

	public void addChild(TreeObject child)
	{
		addChild(child, true);
	}

	/** @param notify whether the tree view is told */
	public void addChild(TreeObject child, boolean notify)
	{
		synchronized (children) {
			if (children.contains(child)) {
				return;
			}
			child.setParent(this);
			children.add(child);
		}
		if (notify) {
			ProductTreeManager.fireTreeChanged(this, true);
		}
	}

	public boolean removeChild(TreeObject child)
	{
		return removeChild(child, true);
	}

	/** @param notify whether the tree view is told */
	public boolean removeChild(TreeObject child, boolean notify)
	{
		synchronized (children) {
			if (!children.remove(child)) {
				return false;
			}
			if (child.getParent() == this) {
				child.setParent(null);
			}
		}
		if (notify) {
			ProductTreeManager.fireTreeChanged(this, true);
		}
		return true;
	}

	void replaceChild(TreeObject old, TreeObject replacement)
	{
		synchronized (children) {
			int i = children.indexOf(old);
			if (i < 0) {
				return;
			}
			children.set(i, replacement);
			replacement.setParent(this);
			old.setParent(null);
		}
		ProductTreeManager.fireTreeChanged(this, true);
	}

	public boolean contains(TreeObject child)
	{
		synchronized (children) {
			return children.contains(child);
		}
	}

	public TreeObject[] getChildren()
	{
		synchronized (children) {
			return children.toArray(new TreeObject[0]);
		}
	}

	public void clearChildren()
	{
		synchronized (children) {
			for (TreeObject c : children) {
				if (c.getParent() == this) {
					c.setParent(null);
				}
			}
			children.clear();
		}
		ProductTreeManager.fireTreeChanged(this, true);
	}

	/** Called after a child fired a property change; does nothing here. */
	protected void handleChildPropertyChange(PropertyChangeEvent event)
	{
	}
}
