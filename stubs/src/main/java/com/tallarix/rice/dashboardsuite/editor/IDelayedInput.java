/*
 * Stand-in for the dashboard suite's IDelayedInput: an editor input whose object may be resolved later.
 */
package com.tallarix.rice.dashboardsuite.editor;

public interface IDelayedInput
{
	void addDelayedInputListener(IDelayedInputListener listener);

	void removeDelayedInputListener(IDelayedInputListener listener);

	boolean isIntialized();
}
