/*
 * Stand-in for the dashboard suite's IConditionallyPersistableElement: a persistable element that can decline to be
 * persisted.
 */
package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.ui.IPersistableElement;

public interface IConditionallyPersistableElement extends IPersistableElement
{
	boolean isPersistable();
}
