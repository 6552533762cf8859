/*
 * Adds save support to NK tree objects. Each instance owns a DashBoardCBDSavablePart, created in
 * the constructor, and a TreeObjectSaveable whose doSave delegates to that part. The saveable is
 * only created after setNKDevice, asynchronously on the display thread, so until that runnable
 * runs getSaveable returns null and getAdapter cannot hand it out. close consults the saveable,
 * when present, before letting the superclass close.
 */
package com.tallarix.nk.rice.tree;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.rice.actions.DashBoardCBDSavablePart;
import com.tallarix.rice.dashboardsuite.util.TreeObjectSaveable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.Saveable;

public abstract class AbstractSaveableNKTreeObject extends AbstractNKTreeObject {
	
	/**
	 * Stays null until the runnable queued by setNKDevice runs, and is created at most once.
	 */
	private TreeObjectSaveable mySaveable = null;
	private DashBoardCBDSavablePart saveablePart = null;
	
	public AbstractSaveableNKTreeObject() {
		saveablePart = new DashBoardCBDSavablePart(this);
	}

	/**
	 * super.close() runs when there is no saveable yet or when the saveable's close reports
	 * success. A CoreException shows an error dialog and leaves this object open.
	 */
	public void close() {
		try {
			if (mySaveable == null || mySaveable.close(false,false)) {
				super.close();
			}
		}
		catch (CoreException e) {
			// Display.getCurrent() returns null off the UI thread, so this error path relies on
			// close being called on the UI thread.
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					"Unable to Save",
					"Exception while saving "+mySaveable.getName()+":\n"+
					e.getClass().getName()+"\n"+
					e.getMessage());
		}
	}
	
	public Saveable getSaveable() {
		return mySaveable;
	}
	
	public ISaveablePart getSaveablePart() {
		return saveablePart;
	}
	
	
	
	@Override
	public Object getAdapter(Class adapter) {
        // The saveable is matched before the part, and isInstance(null) is false, so before the
        // saveable exists requests fall through to the part or the superclass.
        if (adapter.isInstance(mySaveable)) {
            return mySaveable;
        }
        else if (adapter.isInstance(saveablePart)) {
            return saveablePart;
        }
        else {
            return super.getAdapter(adapter);
        }
	}

	@Override
	public void setNKDevice(INKDevice nkDevice) {
		super.setNKDevice(nkDevice);
		// The null check inside the runnable means a later setNKDevice keeps the saveable created
		// for the first device.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				if (mySaveable == null) {
					mySaveable = new TreeObjectSaveable(AbstractSaveableNKTreeObject.this) {
						public void doSave(IProgressMonitor monitor)
								throws CoreException {
							// Saving through the saveable and through getSaveablePart both end in
							// the same part.
							saveablePart.doSave(monitor);
						}
					};
				}
			}
		});
	}
}
