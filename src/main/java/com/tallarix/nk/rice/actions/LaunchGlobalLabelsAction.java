/*
 * Opens the global labels editor and, when the action was built with a file, loads that file into
 * the shared global labels data. The load is queued with asyncExec on the current display, so it
 * runs after run returns and the editor is open. loadFile may save unsaved label changes through
 * the opened editor, so run must set part before loadFile is called.
 */
package com.tallarix.nk.rice.actions;

import com.tallarix.common.lnf.rice.theme.DBThemeManager;
import com.tallarix.nk.globallabels.GlobalLabelsData;
import com.tallarix.nk.globallabels.GlobalLabelsDataFile;
import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.tallarix.nk.rice.NKActivator;
import com.tallarix.nk.rice.editor.EmptyEditorInput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class LaunchGlobalLabelsAction extends Action implements IObjectActionDelegate
{

	private File glFile = null;
	private IEditorPart part;

	public LaunchGlobalLabelsAction(File glFile)
	{
		this.glFile = glFile;
		this.setToolTipText("Launch/Load Global Labels");
	}

	public LaunchGlobalLabelsAction()
	{

		// Only the no-argument form sets an icon and text; the icon path is built from the current
		// theme's icon folder.
		String theme = DBThemeManager.getIconThemeFolder();

		this.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.nk.rice", "icons/" + theme + "/tag.png"));
		this.setText("Global Labels");
		this.setToolTipText("Launch/Load Global Labels");
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run()
	{
		try {
			// This local final copy lets the anonymous Runnable capture the file.
			final File glFile = this.glFile;
			// MATCH_ID reuses an already open GlobalLabelsEditor instead of opening a second one;
			// the returned part is kept so that loadFile can save through it.
			part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(new EmptyEditorInput("Global Labels", NKActivator.getDefault().getBundle().getEntry("icons/global_labels.png"), true), "com.tallarix.nk.rice.editor.GlobalLabelsEditor", true, IWorkbenchPage.MATCH_ID);
			if (glFile != null) {
				Display.getCurrent().asyncExec(new Runnable() {
					public void run()
					{
						try {
							loadFile(glFile);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	public void loadFile(File file) throws FileNotFoundException, IOException
	{
		GlobalLabelsData data = GlobalLabelsProvider.instance().getGlobalLabelsData();
		if (data instanceof GlobalLabelsDataFile) {
			GlobalLabelsDataFile dataFile = (GlobalLabelsDataFile) data;
			// The loop repeats while the data stays dirty: Yes saves through the editor and stops
			// if the save was cancelled, No goes on without saving, and Cancel returns. When part
			// is null, Yes only shows an error, and the question is asked again, as it is for any
			// result other than 0, 1 or 2.
			while (dataFile.isDirty()) {
				MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Save Changes", null, "Save changes before loading " + this.glFile.getName() + "?", MessageDialog.QUESTION_WITH_CANCEL, new String[] {
						IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL
				}, 0);
				int result = dialog.open();
				if (result == 0) {
					// Yes
					if (part == null) {
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Unable to Save", "No part site");
					} else {
						NullProgressMonitor pm = new NullProgressMonitor();
						part.doSave(pm);
						if (pm.isCanceled()) {
							return;
						} else {
							break;
						}
					}
				} else if (result == 1) {
					break;
				} else if (result == 2) {
					// cancel
					return;
				}
			}
			// This reads this.glFile, not the file argument; the two are the same when the call
			// comes from run.
			dataFile.readFile(this.glFile, true);
		}
	}

	public void run(IAction action)
	{
		this.run();
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
	}
}
