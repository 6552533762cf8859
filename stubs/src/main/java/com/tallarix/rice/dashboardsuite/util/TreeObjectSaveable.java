/*
 * Stand-in for the dashboard suite's TreeObjectSaveable: the workbench Saveable of one tree object
 * (name, icon and dirty state from the object); subclasses do the save.
 */
package com.tallarix.rice.dashboardsuite.util;

import com.tallarix.common.connection.util.IDirtyStateObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.Saveable;

public abstract class TreeObjectSaveable extends Saveable
{
	private final TreeObject treeObject;

	public TreeObjectSaveable(TreeObject treeObject)
	{
		this.treeObject = treeObject;
	}

	/** True while the host saves all tree saveables at once; the host stand-in never does. */
	public static boolean isSaveAllBeingCalled()
	{
		return false;
	}

	@Override
	public String getName()
	{
		return treeObject.getDisplayName();
	}

	@Override
	public String getToolTipText()
	{
		return getName();
	}

	@Override
	public ImageDescriptor getImageDescriptor()
	{
		return treeObject instanceof IImageDescriptorProvider ? ((IImageDescriptorProvider) treeObject).getImageDescriptor(16) : null;
	}

	@Override
	public boolean isDirty()
	{
		IDirtyStateObject d = treeObject.getAdapter(IDirtyStateObject.class);
		return d != null && d.getDirtyState() != 0;
	}

	/**
	 * Saves first when asked and dirty, asking the user only when confirm; touches no UI when not
	 * saving.
	 *
	 * @return false only when the user cancels
	 * @throws CoreException when the save fails
	 */
	public boolean close(boolean save, boolean confirm) throws CoreException
	{
		if (!save || !isDirty()) {
			return true;
		}
		if (confirm) {
			MessageDialog dialog = new MessageDialog(Display.getCurrent().getActiveShell(), "Save Resource", null, "'" + getName()
					+ "' has been modified. Save changes?", MessageDialog.QUESTION, 0, "&Yes", "&No", "Cancel");
			int answer = dialog.open();
			if (answer == 1) {
				return true;
			}
			if (answer != 0) {
				return false;
			}
		}
		NullProgressMonitor monitor = new NullProgressMonitor();
		try {
			doSave(monitor);
		} catch (RuntimeException e) {
			throw new CoreException(Status.error("Saving " + getName() + " failed", e));
		}
		return !monitor.isCanceled();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof TreeObjectSaveable && ((TreeObjectSaveable) o).treeObject == treeObject;
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(treeObject);
	}
}
