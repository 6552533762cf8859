/*
 * Handles AWT/Swing drops onto a tree node. It accepts every drop as a copy, picks a data flavor,
 * and reads the transferred object. When that object, possibly after unwrapping a
 * SerializableWrapper, is a ConnectionSettings whose "node-id" setting finds an
 * AbstractNKTreeObject in the identifiable-object registry, the current target is asked to
 * smart-paste that object's device. dropComplete reports true only when doSmartPaste was actually
 * called.
 */
package com.tallarix.nk.rice.dnd;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.lnf.util.SerializableWrapper;
import com.tallarix.nk.rice.tree.AbstractNKTreeObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;

public class NKSmartpasteSwingDropListener extends DropTargetAdapter {

    public NKSmartpasteSwingDropListener() {
        super();
    }

    public NKSmartpasteSwingDropListener(AbstractNKTreeObject currentTreeObject) {
        super();
        this.currentTreeObject = currentTreeObject;
    }

    /**
     * Target whose doSmartPaste receives the dropped device; may be null, in which case drops
     * complete without pasting.
     */
    private AbstractNKTreeObject currentTreeObject;

    @Override
    public void drop(DropTargetDropEvent dtde) {
        // The drop is accepted as a copy before the data is inspected; dropComplete at the end
        // tells the source whether a paste was started.
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        boolean pasted = false;

        Object retObj = null;
        DataFlavor df = null;
        // The first offered flavor that is a file list, a JVM-local object reference or a
        // serialized Java object is chosen, so the source's flavor order decides among them.
        for (DataFlavor data : dtde.getCurrentDataFlavors()) {
            if (data.equals(DataFlavor.javaFileListFlavor)) {
                df = data;
                break;
            } else if (data.getMimeType().startsWith("application/x-java-jvm-local-objectref")) {
                df = data;
                break;
            } else if (data.getMimeType().startsWith("application/x-java-serialized-object")) {
                df = data;
                break;
            }
        }

        if (df != null) {
            try {
                // A failed read resets df to null, so the text-flavor attempt below runs instead.
                retObj = dtde.getTransferable().getTransferData(df);
            } catch (UnsupportedFlavorException e) {
                df = null;
            } catch (IOException e) {
                System.err.println(e.getMessage() + " for mime type: " + df.getMimeType());
                df = null;
            }
        }

        if (retObj == null) {
            // With nothing read yet, the best text flavor becomes the second attempt;
            // selectBestTextFlavor gives null when no text flavor is offered, which skips that
            // read.
            df = DataFlavor.selectBestTextFlavor(dtde.getTransferable().getTransferDataFlavors());
        }

        if (retObj == null && df != null) {
            try {
                retObj = dtde.getTransferable().getTransferData(df);
            } catch (UnsupportedFlavorException e) {
                e.printStackTrace();
            } catch (IOException e) {
                System.err.println(e.getMessage() + " for mime type: " + df.getMimeType());
            }
        }

        if (retObj != null) {
            if (retObj instanceof SerializableWrapper) {
                retObj = ((SerializableWrapper) retObj).wrapped;
            }
            // A text or file-list result never matches here, so only a ConnectionSettings payload
            // can lead to a paste.
            if (retObj instanceof ConnectionSettings) {
                IIdentifiableObject obj = IdentifiableObjectRegistryFactory
                    .getIdentifiableObjectRegistry().findIdentifiableObject(
                        ((ConnectionSettings) retObj).getSetting("node-id"));
                if (obj instanceof AbstractNKTreeObject) {
                    AbstractNKTreeObject destDevice = getCurrentTreeObject();
                    // With no target set the drop still completes, reporting false.
                    if (destDevice != null) {
                        destDevice.doSmartPaste(((AbstractNKTreeObject) obj).getNKDevice());
                        pasted = true;
                    }
                }
            }
        }
        dtde.dropComplete(pasted);
    }

    public AbstractNKTreeObject getCurrentTreeObject() {
        return currentTreeObject;
    }

    public void setCurrentTreeObject(AbstractNKTreeObject currentTreeObject) {
        this.currentTreeObject = currentTreeObject;
    }

}
