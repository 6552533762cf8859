/*
 * Handles SWT drops onto a tree node. Each dropped item becomes an adaptable wrapper, is resolved
 * to a tree object, and the current target tree object is asked to smart-paste that object's
 * device. The target comes from the constructor or setCurrentTreeObject and may be null, in which
 * case drop does nothing. dragOver turns a missing or default operation into a copy. drop accepts
 * either an AdaptableDragResultsWrapper array or an IIdentifiableObject array and ignores any
 * other payload.
 */
package com.tallarix.nk.rice.dnd;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.rice.tree.AbstractNKTreeObject;
import com.tallarix.rice.dashboardsuite.advanced.dnd.AdaptableDragResultsWrapper;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

public class NKSmartpasteSWTDropListener extends DropTargetAdapter {

    public NKSmartpasteSWTDropListener() {
        super();
    }

    /**
     * Searches through the adaptableTypes to determine if the wrapper is able to
     * give up an adapter of the given type.
     *
     * @param type
     *            adapter type to seek
     * @param adaptableTypes
     *            the types to be adapted to
     * @return true if this object can adapt to the given adapter type
     */
    protected boolean checkAdapterForType(String type,
                                          String[] adaptableTypes) {
        // A null type or a null array yields false instead of throwing.
        if (type == null || adaptableTypes == null) {
            return false;
        }
        for (int i = 0; i < adaptableTypes.length; i++) {
            // Matching is by exact string equality, so callers must pass the fully qualified class
            // name, as drop does with getName().
            if (type.equals(adaptableTypes[i])) {
                return true;
            }
        }
        return false;
    }

    public NKSmartpasteSWTDropListener(AbstractNKTreeObject nkTreeObject) {
        this.currentTreeObject = nkTreeObject;
    }

    /**
     * Target whose doSmartPaste receives each dropped device; while it is null, drop still walks
     * the items but pastes nothing.
     */
    private AbstractNKTreeObject currentTreeObject;

    protected INKDevice getNKDevice() {
        if (currentTreeObject == null) {
            return null;
        } else {
            return currentTreeObject.getNKDevice();
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.swt.dnd.DropTargetAdapter#drop(DropTargetEvent)
     */
    public void drop(DropTargetEvent event) {
        // Any other payload, including null data, returns without touching the event.
        if (!(event.data instanceof AdaptableDragResultsWrapper[]) && !(event.data instanceof IIdentifiableObject[])) {
            return;
        }
        AdaptableDragResultsWrapper[] draggedObjects = null;
        // An IIdentifiableObject array is turned into a parallel wrapper array. Entries that are
        // null, or whose object is not IAdaptable, stay null and are skipped below; for example,
        // three items whose second wraps a plain String give [wrapper, null, wrapper].
        if (!(event.data instanceof AdaptableDragResultsWrapper[])) {
            IIdentifiableObject[] data = (IIdentifiableObject[]) event.data;
            draggedObjects = new AdaptableDragResultsWrapper[data.length];
            for (int i = 0; i < data.length; i++) {
                if (data[i] != null && data[i].getObject() instanceof IAdaptable) {
                    draggedObjects[i] = new AdaptableDragResultsWrapper(
                        (IAdaptable) data[i].getObject());
                }
            }
        } else {
            draggedObjects = (AdaptableDragResultsWrapper[]) event.data;
        }
        for (int i = 0; i < draggedObjects.length; i++) {
            // Only identifiable wrappers that advertise an adapter for AbstractNKTreeObject, by
            // full class name, go on to a paste.
            if (draggedObjects[i] != null && draggedObjects[i].isIdentifiableObject()
                && checkAdapterForType(AbstractNKTreeObject.class.getName(),
                    draggedObjects[i].getAdaptableTypes())) {
                IAdaptable adaptable = draggedObjects[i].getAdaptable(true);
                if (adaptable != null) {
                    AbstractNKTreeObject treeObj = adaptable
                        .getAdapter(AbstractNKTreeObject.class);
                    // Falls back to a direct cast when the adaptable is itself a tree object but
                    // its getAdapter returned null.
                    if (treeObj == null && adaptable instanceof AbstractNKTreeObject) {
                        treeObj = (AbstractNKTreeObject) adaptable;
                    }
                    if (treeObj != null) {
                        INKDevice sourceData = treeObj.getNKDevice();
                        AbstractNKTreeObject destObject = getCurrentTreeObject();
                        // Each matching item triggers its own doSmartPaste on the same target, so
                        // dropping several devices pastes them one after another in array order.
                        if (destObject != null) {
                            getCurrentTreeObject().doSmartPaste(sourceData);
                        }
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.swt.dnd.DropTargetAdapter#dragOver(DropTargetEvent)
     */
    public void dragOver(DropTargetEvent event) {
        // NONE is first turned into DEFAULT, and the next check turns DEFAULT into COPY, so both
        // end as COPY. MOVE and LINK stay as the source chose.
        if (event.detail == DND.DROP_NONE) {
            event.detail = DND.DROP_DEFAULT;
        }
        if (event.detail == DND.DROP_DEFAULT) {
            event.detail = DND.DROP_COPY;
        }
    }

    public AbstractNKTreeObject getCurrentTreeObject() {
        return currentTreeObject;
    }

    public void setCurrentTreeObject(AbstractNKTreeObject currentTreeObject) {
        this.currentTreeObject = currentTreeObject;
    }

}
