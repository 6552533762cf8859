/*
 * Stand-in for the dashboard suite's ConnectTreeObjectAction: connects each selected object that
 * is not connected.
 */
package com.tallarix.rice.dashboardsuite.actions;

import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public class ConnectTreeObjectAction extends Action implements ISelectionListener
{
	private ISelection selection;

	public ConnectTreeObjectAction()
	{
		super("Connect");
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection)
	{
		this.selection = selection;
	}

	@Override
	public void run()
	{
		if (!(selection instanceof IStructuredSelection)) {
			return;
		}
		for (Object element : ((IStructuredSelection) selection).toList()) {
			if (element instanceof IDisconnectableObject && !((IDisconnectableObject) element).isConnected()) {
				((IDisconnectableObject) element).connect();
			} else if (element instanceof IConnectableTreeObject && !((IConnectableTreeObject) element).isConnected()) {
				((IConnectableTreeObject) element).connect();
			}
		}
	}
}
