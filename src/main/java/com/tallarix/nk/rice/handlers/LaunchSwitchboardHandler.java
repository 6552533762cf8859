/*
 * Command handler that opens the VCPEditor with an empty input named NK Switchboard and a bundle
 * icon. Because MATCH_ID matches on editor id alone, an editor that is already open is activated
 * instead. Init failures are rethrown as an ExecutionException, and the handler returns null.
 */
package com.tallarix.nk.rice.handlers;

import com.tallarix.nk.rice.NKActivator;
import com.tallarix.nk.rice.editor.EmptyEditorInput;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class LaunchSwitchboardHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(
                    new EmptyEditorInput("NK Switchboard", NKActivator.getDefault().getBundle().getEntry("icons/switchboard16.png"), true),
                    "com.tallarix.nk.rice.editor.VCPEditor", true,
                    IWorkbenchPage.MATCH_ID);
        } catch (PartInitException e) {
            throw new ExecutionException("Unable to launch global labels", e);
        }

        return null;
    }

}
