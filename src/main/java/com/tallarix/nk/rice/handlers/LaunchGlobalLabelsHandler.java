/*
 * Opens the global labels editor from a command, and also opens a file from disk by running
 * LaunchGlobalLabelsAction on it. execute uses the active page of the active workbench window and
 * wraps an editor init failure in an ExecutionException.
 */
package com.tallarix.nk.rice.handlers;

import com.tallarix.nk.rice.NKActivator;
import com.tallarix.nk.rice.actions.LaunchGlobalLabelsAction;
import com.tallarix.nk.rice.editor.EmptyEditorInput;
import com.tallarix.rice.dashboardsuite.util.IFileExtensionHandler;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class LaunchGlobalLabelsHandler extends AbstractHandler implements IFileExtensionHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            // MATCH_ID reuses an open editor with this id instead of opening a second one,
            // whatever its input.
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(
                    new EmptyEditorInput("Global Labels", NKActivator.getDefault().getBundle().getEntry("icons/global_labels.png"), true),
                    "com.tallarix.nk.rice.editor.GlobalLabelsEditor", true, IWorkbenchPage.MATCH_ID);
        } catch (PartInitException e) {
            throw new ExecutionException("Unable to launch global labels", e);
        }

        return null;
    }

    @Override
    public boolean openFile(String filePath) throws CoreException {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        // Null paths, missing paths and directories return false without running the action, so
        // true means the action ran.
        if (file.isDirectory() || !file.exists()) {
            return false;
        }
        IAction action = new LaunchGlobalLabelsAction(file);
        action.run();
        return true;
    }

}
