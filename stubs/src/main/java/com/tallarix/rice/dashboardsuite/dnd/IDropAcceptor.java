/*
 * Stand-in for the dashboard suite's IDropAcceptor: a tree node that accepts SWT drops.
 */
package com.tallarix.rice.dashboardsuite.dnd;

import org.eclipse.swt.dnd.DropTargetListener;

public interface IDropAcceptor
{
	DropTargetListener getDropTargetListener();
}
