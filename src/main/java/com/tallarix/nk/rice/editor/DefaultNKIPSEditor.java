/*
 * Swing editor that fills the frame's content pane either with the device editor from the
 * activator's editor service or with a centered "Attempting to locate device" label. Both builders
 * clear the pane and use a one-cell grid so that the single child fills it, and both return null
 * when there is no frame. When the device editor is a GDPDataEditor, an "unloaded" property change
 * refreshes the part title on the SWT display. disposeAWTInEDT removes that listener from topcomp
 * before the base cleanup.
 */
package com.tallarix.nk.rice.editor;

import com.tallarix.common.lnf.rice.util.SWTSwingFriendlyFrame;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.rice.NKActivator;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;

import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;

import org.eclipse.swt.widgets.Display;

public class DefaultNKIPSEditor extends SwingNKEditor {

    public final static String EDITOR_ID = "com.tallarix.nk.rice.editor.DefaultNKIPSEditor";

    private PropertyChangeListener propertyChangeListener;

    @Override
    protected JComponent createDevicePageInEDT(INKDevice dev) {
        SWTSwingFriendlyFrame swtFrame = getFrame();
        if (swtFrame == null) {
            return null;
        }
        JRootPane rootPane = swtFrame.getRootPane();
        rootPane.getContentPane().removeAll();
        rootPane.getContentPane().setLayout(new GridLayout(1, 1));

        // The editor service may return null, leaving the pane empty and making this method return
        // null.
        JComponent topcomp = NKActivator.getDefault().getEditorService().createEditor(dev);
        if (topcomp != null) {
            rootPane.getContentPane().add(topcomp);
        }

        if (topcomp instanceof GDPDataEditor) {
            propertyChangeListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // The Swing event is passed to the SWT display because updateTitle changes the
                    // workbench part; a missing or disposed display drops it.
                    Display display = getPartDisplay();
                    if (display != null && !display.isDisposed()) {
                        display.asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                // Only "unloaded" refreshes the title; any other property name is
                                // ignored.
                                switch (evt.getPropertyName()) {
                                case "unloaded":
                                    updateTitle();
                                    break;
                                default:
                                    return;
                                }
                            }
                        });
                    }
                }
            };
            ((GDPDataEditor) topcomp).updatePanels();
            topcomp.addPropertyChangeListener("unloaded", propertyChangeListener);
        }
        return topcomp;
    }

    @Override
    protected JComponent createPlaceholderPageInEDT() {
        SWTSwingFriendlyFrame swtFrame = getFrame();
        if (swtFrame == null) {
            return null;
        }
        JRootPane rootPane = swtFrame.getRootPane();
        rootPane.getContentPane().removeAll();
        rootPane.getContentPane().setLayout(new GridLayout(1, 1));
        // Shows the input name and primary identifier as centered HTML text, pinned to the top of
        // the pane.
        JLabel label = new JLabel("<html><center>"
            + "<font size=\"+2\">Attempting to locate device:</font><br>" + getEditorInput()
                .getName() + "<br>"
            + ((IdentifiableObjectEditorInput) getEditorInput()).getPrimaryIdentifier()
            + "</center></html>", SwingConstants.CENTER);
        // The text color follows the frame's content pane foreground.
        label.setForeground(getFrame().getContentPane().getForeground());
        label.setVerticalAlignment(SwingConstants.TOP);
        rootPane.getContentPane().add(label);
        return label;
    }

    @Override
    protected void disposeAWTInEDT() {
        if (topcomp != null) {
            topcomp.removePropertyChangeListener(propertyChangeListener);
        }
        super.disposeAWTInEDT();
    }

}
