/*
 * Context action that force-connects selected NK top-level tree objects that are offline and whose
 * connection was refused. selectionChanged stores the structured selection and enables the action
 * when at least one element adapts to such an object. run later walks the stored selection and
 * calls forceConnect on each element that still qualifies. As a selection listener it receives
 * workbench selections with no action, so in that case only the stored selection is updated.
 */
package com.tallarix.nk.rice.actions;

import com.tallarix.nk.rice.tree.NKTopTreeObject;

import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public class ForceConnectAction extends Action implements IObjectActionDelegate, ISelectionListener
{
	private IStructuredSelection selectedFrames = null;

	public void run()
	{
		IStructuredSelection selection = selectedFrames;
		// selectedFrames is null when the last selection was not structured; the instanceof test
		// then fails and nothing is connected.
		if (selection instanceof IStructuredSelection) {
			for (Iterator<?> it = selection.iterator(); it.hasNext();) {
				Object element = it.next();

				if (element instanceof IAdaptable) {
					IAdaptable adaptable = (IAdaptable) element;
					NKTopTreeObject tmpSelectedObject = adaptable.getAdapter(NKTopTreeObject.class);

					// Asks once; the queued force rechecks the refusal itself.
					if ((tmpSelectedObject != null) && tmpSelectedObject.isOnline() == false && tmpSelectedObject.isConnectionRefused()) {
						tmpSelectedObject.forceConnect();
					}
				}
			}
		}
	}

	public void run(IAction action)
	{
		this.run();
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
		boolean enabled = false;

		this.selectedFrames = null;

		if (selection instanceof IStructuredSelection) {
			for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
				Object element = it.next();

				if (element instanceof IAdaptable) {
					IAdaptable adaptable = (IAdaptable) element;
					NKTopTreeObject tmpSelectedObject = adaptable.getAdapter(NKTopTreeObject.class);

					if ((tmpSelectedObject != null) && tmpSelectedObject.isOnline() == false && tmpSelectedObject.isConnectionRefused()) {
						enabled = true;
						break;
					}
				}
			}

			// The whole selection is stored, not only the qualifying elements, because run filters
			// them again when it is invoked.
			this.selectedFrames = (IStructuredSelection) selection;
		} else {
			this.selectedFrames = null;
		}

		if (action != null) {
			action.setEnabled(enabled);
		}

	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
	}

	public void dispose()
	{
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection)
	{
		this.selectionChanged((IAction) null, selection);
	}
}
