/*
 * Stand-in for the dashboard suite's IActionProvider: supplies a tree node's default (double-click) action.
 */
package com.tallarix.rice.dashboardsuite.tree;

import org.eclipse.jface.action.IAction;

public interface IActionProvider
{
	IAction getDefaultAction();
}
