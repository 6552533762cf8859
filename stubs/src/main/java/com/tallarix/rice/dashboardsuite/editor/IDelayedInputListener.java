/*
 * Stand-in for the dashboard suite's IDelayedInputListener: told when a delayed input has its object.
 */
package com.tallarix.rice.dashboardsuite.editor;

public interface IDelayedInputListener
{
	void inputInitialized(IDelayedInput input);
}
