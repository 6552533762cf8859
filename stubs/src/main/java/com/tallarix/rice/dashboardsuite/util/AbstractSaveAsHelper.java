/*
 * Stand-in for the dashboard suite's AbstractSaveAsHelper: a "Save As..." built on an SWT file
 * dialog and the subclass's hooks, saving under a progress dialog.
 */
package com.tallarix.rice.dashboardsuite.util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractSaveAsHelper
{
	/** The extension with its dot, e.g. ".cbd". */
	protected abstract String getCurrentExt();

	/** The file now backing the object, or null. */
	protected abstract File getCurrentFile();

	protected abstract String[] getFileTypeNames();

	/** The extensions with their dots, one per type name. */
	protected abstract String[] getFileTypeExts();

	protected abstract String getDisplayName();

	public abstract void doSaveAs(File saveAs, Map<String, Object> settings, IProgressMonitor monitor);

	/** Asks for a file (UI thread) and saves to it. */
	public void doSaveAs()
	{
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		String[] exts = getFileTypeExts();
		String[] filters = new String[exts.length];
		for (int i = 0; i < exts.length; i++) {
			filters[i] = "*" + exts[i];
		}
		dialog.setFilterNames(getFileTypeNames());
		dialog.setFilterExtensions(filters);
		File current = getCurrentFile();
		if (current != null) {
			dialog.setFilterPath(current.getParent());
			dialog.setFileName(current.getName());
		} else {
			dialog.setFileName(getDisplayName() + getCurrentExt());
		}
		String path = dialog.open();
		if (path == null) {
			return;
		}
		String ext = getCurrentExt();
		if (ext != null && !path.toLowerCase().endsWith(ext.toLowerCase())) {
			path += ext;
		}
		File file = new File(path);
		if (file.exists() && !MessageDialog.openQuestion(shell, "Save As", file.getName() + " already exists.\nDo you want to replace it?")) {
			return;
		}
		try {
			new ProgressMonitorDialog(shell).run(false, true, monitor -> doSaveAs(file, null, monitor));
		} catch (InvocationTargetException | InterruptedException e) {
			MessageDialog.openError(shell, "Save As", "Saving " + file.getName() + " failed: " + e.getMessage());
		}
	}
}
