/*
 * Eclipse 4 handler that opens or activates the VCPEditor by id, with an empty input and a bundle
 * icon. A PartInitException is printed to standard error rather than thrown, so callers never see
 * the failure.
 */
package com.tallarix.nk.rice.handlers;

import com.tallarix.nk.rice.NKActivator;
import com.tallarix.nk.rice.editor.EmptyEditorInput;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class OpenSwitchboardHandler {

    @Execute
    public void execute() {
        try {
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(
                    new EmptyEditorInput("NK Switchboard", NKActivator.getDefault().getBundle().getEntry("icons/switchboard16.png"), true),
                    "com.tallarix.nk.rice.editor.VCPEditor", true,
                    IWorkbenchPage.MATCH_ID);
        } catch (PartInitException e) {
            e.printStackTrace();
        }

    }

}
