/*
 * Stand-in for the dashboard suite's IToolTipProvider: supplies a tree node's tool tip.
 */
package com.tallarix.rice.dashboardsuite.tree;

public interface IToolTipProvider
{
	String getToolTipText();
}
