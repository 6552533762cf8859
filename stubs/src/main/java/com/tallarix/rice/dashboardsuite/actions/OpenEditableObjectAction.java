/*
 * Stand-in for the dashboard suite's OpenEditableObjectAction: opens the editor of each selected
 * IEditableObject in the active page.
 */
package com.tallarix.rice.dashboardsuite.actions;

import com.tallarix.rice.dashboardsuite.editor.IEditableObject;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class OpenEditableObjectAction extends Action implements ISelectionListener
{
	private ISelection selection;

	public OpenEditableObjectAction()
	{
		super("Open");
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
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		for (Object element : ((IStructuredSelection) selection).toList()) {
			IEditableObject editable = Adapters.adapt(element, IEditableObject.class);
			if (editable != null && editable.isEditorEnabled()) {
				try {
					page.openEditor(editable.getEditorInput(), editable.getEditorID());
				} catch (PartInitException e) {
					MessageDialog.openError(page.getWorkbenchWindow().getShell(), "Open", e.getMessage());
				}
			}
		}
	}
}
