/*
 * An Eclipse 4 command handler that force-connects selected tree nodes that are offline and whose
 * connection was refused. Each selected element is adapted to NKTopTreeObject, and elements that
 * are not adaptable or have no such adapter are skipped. canExecute applies the same test and
 * enables the command as soon as one element passes, while execute acts on every element that
 * passes. A selection that is not an IStructuredSelection disables the command and makes execute
 * do nothing.
 */
package com.tallarix.nk.rice.handlers;

import com.tallarix.nk.rice.tree.NKTopTreeObject;

import jakarta.inject.Named;

import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.IStructuredSelection;

public class ForceConnectHandler {

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Object activeSelection) {
        if (!(activeSelection instanceof IStructuredSelection)) {
            return;
        }
        IStructuredSelection structuredSelection = (IStructuredSelection) activeSelection;
        // A multi-selection can force several nodes in one run, with one forceConnect call for
        // each node that passes.
        for (Iterator<?> it = structuredSelection.iterator(); it.hasNext();) {
            Object element = it.next();
            if (element instanceof IAdaptable) {
                IAdaptable adaptable = (IAdaptable) element;
                NKTopTreeObject tmpSelectedObject = adaptable.getAdapter(NKTopTreeObject.class);
                // Asks once; the queued force rechecks the refusal itself.
                if (tmpSelectedObject != null && !tmpSelectedObject.isOnline() && tmpSelectedObject.isConnectionRefused()) {
                    tmpSelectedObject.forceConnect();
                }
            }
        }
    }

    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) Object activeSelection) {
        if (!(activeSelection instanceof IStructuredSelection)) {
            return false;
        }
        IStructuredSelection structuredSelection = (IStructuredSelection) activeSelection;
        for (Iterator<?> it = structuredSelection.iterator(); it.hasNext();) {
            Object element = it.next();
            if (element instanceof IAdaptable) {
                IAdaptable adaptable = (IAdaptable) element;
                NKTopTreeObject tmpSelectedObject = adaptable.getAdapter(NKTopTreeObject.class);
                // Stops at the first match; an empty selection falls through to false.
                if (tmpSelectedObject != null && !tmpSelectedObject.isOnline() && tmpSelectedObject.isConnectionRefused())
                    return true;
            }
        }
        return false;
    }

}
