/*
 * Hosts a Swing panel (NkVct) inside an SWT editor through a Swing-friendly frame, and lets that
 * panel be unloaded and rebuilt while the editor stays open. createEditorPartControl builds a
 * margin-free one-column composite and gives the frame a callback that builds the panel and forces
 * a repaint; reload repeats those same two steps. Swing work is sent to the event dispatch thread
 * with invokeLater, and title changes go back to the SWT display with asyncExec. The unloaded flag
 * is shared across these threads: it blocks a second unload and makes updateTitle prefix the part
 * name with "^".
 */
package com.tallarix.nk.rice.editor;

import com.tallarix.common.lnf.rice.theme.DBThemeManager;
import com.tallarix.common.lnf.rice.util.SWTSwingFriendlyFrame;
import com.tallarix.common.oglml.utils.IUnloadable;
import com.tallarix.common.oglml.utils.UnloadableException;
import com.tallarix.nk.vcp.NkVct;
import com.tallarix.rice.dashboardsuite.editor.EditorWithToolBar;

import java.awt.BorderLayout;

import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCPEditor extends EditorWithToolBar implements IUnloadable {
    public static final String EDITOR_ID = "com.tallarix.nk.rice.editor.VCPEditor";
    private final Logger log = LoggerFactory.getLogger(VCPEditor.class);

    /**
     * Set in createEditorPartControl; only reload and getPartDisplay check it for null, so the
     * other methods that use it expect that method to have run.
     */
    private SWTSwingFriendlyFrame swingFrame;
    /**
     * Built by createSwingPartControl and replaced by a new instance on each reload; unload closes
     * and removes it but keeps the reference.
     */
    private NkVct panel;
    /**
     * Volatile because unload writes it on the event dispatch thread, reload writes it on its
     * caller's thread, and updateTitle reads it on the SWT thread.
     */
    private volatile boolean unloaded = false;
    /** Holds the title image, made once per theme and disposed with the editor. */
    private final LocalResourceManager resources = new LocalResourceManager(JFaceResources.getResources());

    public VCPEditor() {
    }

    @Override
    public void createEditorPartControl(Composite parent) {
        // Zero spacing and margins so the Swing frame reaches the editor's edges.
        Composite topComp = new Composite(parent, SWT.NONE);
        GridLayout glayout = new GridLayout(1, false);
        glayout.horizontalSpacing = 0;
        glayout.verticalSpacing = 0;
        glayout.marginHeight = 0;
        glayout.marginWidth = 0;
        topComp.setLayout(glayout);

        // The callback builds the panel and then toggles the root pane so the new panel is drawn.
        swingFrame = SWTSwingFriendlyFrame.createWithAWTCallback(topComp, new Runnable() {
            @Override
            public void run() {
                createSwingPartControl();
                hardRefreshInEDT();
            }
        });
        PlatformUI.getWorkbench().getHelpSystem().setHelp(swingFrame.getComposite(),
                "com.tallarix.nk.rice.NK-Switchboard");
        // Fills and grabs space in both directions, so the frame takes the whole one-column
        // composite.
        swingFrame.getComposite().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
    }

    /**
     * Adds a fresh panel at the center of the content pane; both callers run it on the event
     * dispatch thread, and reload runs it again after unload removed the previous panel.
     */
    public void createSwingPartControl() {
        swingFrame.getContentPane().setLayout(new BorderLayout());
        panel = new NkVct();
        swingFrame.getContentPane().add(panel, BorderLayout.CENTER);
    }

    protected SWTSwingFriendlyFrame getFrame() {
        return swingFrame;
    }

    /**
     * Needs to be run in the EDT
     */
    protected void disposeAWTInEDT() {
        // Panel is null until the frame callback has built it.
        if (panel != null) {
            panel.close();
        }
    }

    @Override
    public void dispose() {
        // Off the event dispatch thread the panel teardown is only queued, so it may run after the
        // frame and resources below are already disposed.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    disposeAWTInEDT();
                }
            });
        } else {
            disposeAWTInEDT();
        }
        swingFrame.dispose();
        // Frees the image that getTitleImage created.
        resources.dispose();
        super.dispose();
    }

    /**
     * Hides and shows the swing frame's rootPane again to force a refresh
     */
    protected void hardRefreshInEDT() {
        // Hiding and then showing the root pane makes Swing lay out and repaint the panel that was
        // just added.
        getFrame().getRootPane().setVisible(false);
        getFrame().getRootPane().setVisible(true);
    }

    @Override
    public void doSave(IProgressMonitor monitor) {

    }

    @Override
    public void doSaveAs() {

    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return true;
    }

    @Override
    public void setFocus() {
        // Skips focus once the frame is disposed.
        if (!getFrame().isDisposed()) {
            getFrame().setFocus();
        }
    }

    @Override
    public boolean isUnloadable() {
        // isDirty always returns false, so only the unloaded flag decides; an editor that is
        // already unloaded refuses a second unload.
        if (isDirty() || isUnloaded()) {
            return false;
        }
        return true;
    }

    @Override
    public void unload() throws UnloadableException {

        // This check also stops the call re-queued below from unloading twice if another unload
        // got there first.
        if (!isUnloadable()) {
            return;
        }
        // Off the event dispatch thread the whole method runs again there; the queued run cannot
        // throw to the original caller, so its exception is only logged.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        unload();
                    } catch (UnloadableException e) {
                        log.info("Couldn't unload panel of type " + VCPEditor.class.getSimpleName());
                    }
                }
            });
            return;
        }

        disposeAWTInEDT();
        // Removes the closed panel so that reload can add a new one in its place.
        swingFrame.getContentPane().remove(panel);
        unloaded = true;
        // This runs on the event dispatch thread, so the title update goes through the frame's
        // display with asyncExec and is skipped once the frame or display is disposed.
        Display display = getPartDisplay();
        if (display == null || display.isDisposed()) {
            return;
        }
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                updateTitle();
            }
        });

    }

    @Override
    public void reload() throws UnloadableException {
        // Only the frame has to exist; the panel is rebuilt from scratch on the event dispatch
        // thread.
        if (swingFrame == null) {
            throw new UnloadableException("The editor cannot be reloaded as the swing frame doesn't exist!");
        }
        unloaded = false;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                createSwingPartControl();
                hardRefreshInEDT();
            }
        });
        // Display.getCurrent returns the calling thread's display, so this expects reload to be
        // called on the SWT UI thread.
        Display.getCurrent().asyncExec(new Runnable() {
            @Override
            public void run() {
                updateTitle();
            }
        });
    }

    protected void updateTitle() {
        if (isUnloaded()) {
            // For example, an input named X appears as ^X while unloaded and as X again after
            // reload.
            setPartName("^" + getEditorInput().getName());
        } else {
            setPartName(getEditorInput().getName());
        }
    }

    protected Display getPartDisplay() {
        // Returning null here makes unload skip the title update.
        if (swingFrame == null || swingFrame.isDisposed()) {
            return null;
        }
        return swingFrame.getComposite().getDisplay();
    }

    public boolean isUnloaded() {
        return unloaded;
    }

    @Override
    public Image getTitleImage() {
        // The icon path includes the active theme; for example, a theme named dark loads
        // /icons/dark/switchboard.png.
        String theme = DBThemeManager.getInstance().getActiveTheme();
        return resources.create(ImageDescriptor.createFromURL(
                VCPEditor.class.getResource("/icons/" + theme + "/switchboard.png")));
    }
}
