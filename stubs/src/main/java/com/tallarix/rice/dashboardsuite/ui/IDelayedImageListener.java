/*
 * Stand-in for the dashboard suite's IDelayedImageListener: told when a delayed image has loaded.
 */
package com.tallarix.rice.dashboardsuite.ui;

public interface IDelayedImageListener
{
	void imageReady(DelayedImageDescriptor descriptor);
}
