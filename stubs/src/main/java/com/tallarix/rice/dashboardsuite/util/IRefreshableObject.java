/*
 * Stand-in for the dashboard suite's IRefreshableObject: a node that can be refreshed.
 */
package com.tallarix.rice.dashboardsuite.util;

public interface IRefreshableObject
{
	boolean isRefreshEnabled();

	void refresh();
}
