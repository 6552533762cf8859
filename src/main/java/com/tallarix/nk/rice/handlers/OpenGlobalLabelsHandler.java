/*
 * Does the same as LaunchGlobalLabelsHandler.execute as an Eclipse 4 handler: it opens or
 * activates the global labels editor by id. A PartInitException is printed to standard error
 * instead of being thrown, so the command never reports failure.
 */
package com.tallarix.nk.rice.handlers;

import com.tallarix.nk.rice.NKActivator;
import com.tallarix.nk.rice.editor.EmptyEditorInput;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class OpenGlobalLabelsHandler {

    @Execute
    public void execute() {
        try {
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(
                    new EmptyEditorInput("Global Labels",
                            NKActivator.getDefault().getBundle().getEntry("icons/global_labels.png"), true),
                    "com.tallarix.nk.rice.editor.GlobalLabelsEditor", true, IWorkbenchPage.MATCH_ID);
        } catch (PartInitException e) {
            e.printStackTrace();
        }
    }
}
