/*
 * Base Eclipse editor for a device shown through an IdentifiableObjectEditorInput that may become
 * ready only after the editor opens. init checks the input type and builds a decorating label
 * provider whose listener refreshes the cached title image. createPartControl registers for
 * delayed input and shows a placeholder. Once inputInitialized finds a tree object with a device,
 * it builds the device page and listens on that device. Device and identifiable-object events lead
 * back to updateInformation, which refreshes title and image on the UI thread, and the disposed
 * flag stops queued work after close. Save, Save As and dirty state are delegated to the tree
 * object's ISaveablePart adapter.
 */
package com.tallarix.nk.rice.editor;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.INKDeviceListener;
import com.tallarix.nk.rice.tree.AbstractNKTreeObject;
import com.tallarix.rice.dashboardsuite.editor.IDelayedInput;
import com.tallarix.rice.dashboardsuite.editor.IDelayedInputListener;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectEvent;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.TreeObjectSaveable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class AbstractNKEditor extends EditorPart implements IDelayedInputListener, PropertyChangeListener {

    /**
     * The identifiable object being listened to and its listener are replaced together in
     * inputInitialized and removed on refresh or dispose.
     */
    private IIdentifiableObjectListener ioListener = null;
    private IIdentifiableObject io = null;
    private LabelProvider labelProvider;
    private ILabelProviderListener lpListener;
    /**
     * Image taken from labelProvider for the current tree object; getTitleImage returns it only
     * while a device exists, and dispose does not free it.
     */
    private Image imageCache;

    /**
     * Default icon this editor creates when there is no tree object, and frees on replacement or
     * dispose.
     */
    private Image titleImage = null;
    /**
     * Family and type numbers of the device the page was built for; deviceChanged compares against
     * them to decide whether to rebuild the page.
     */
    private int cachedFamilyNum;
    private int cachedDeviceType;
    /**
     * Device the listener is attached to, kept so the listener can be detached when the page
     * changes or the editor closes.
     */
    private INKDevice cachedDevice = null;
    private INKDeviceListener deviceListener = new INKDeviceListener() {
        public void propertyChanged(final INKDevice device, String property, Object oldValue, Object newValue) {
            // Only "modified" matters. asyncExec moves the dirty notification onto the UI thread,
            // and the disposed check there drops it if the editor closed meanwhile.
            if (property.equals("modified") && !Display.getDefault().isDisposed()) {
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        if (!disposed) {
                            AbstractNKEditor.this.firePropertyChange(IEditorPart.PROP_DIRTY);
                        }
                    }
                });
            }
        }

        public void deviceRemoved(INKDevice device) {
        }

        public void deviceChanged(INKDevice device) {
            INKDevice currentDev = getCurrentDevice();
            if (currentDev != null && currentDev.equals(device)) {
                // A different family or type means another kind of device, so the page is rebuilt.
                // For example, cached family 3 type 7 with an event reporting type 8 rebuilds,
                // while any other change only refreshes the title.
                if (device.getGDPDeviceInfo().getFamilyNum() != cachedFamilyNum
                    || device.getGDPDeviceInfo().getDeviceTypeNum() != cachedDeviceType) {
                    createDevicePage(device);
                }

                updateInformation();
            }
        }

        public void deviceAdded(INKDevice device) {
        }
    };

    protected void updateInformation() {
        if (disposed) {
            return;
        }
        Runnable runnable = new Runnable() {
            public void run() {
                if (!disposed) {
                    try {
                        AbstractNKTreeObject deviceW = getTreeObject();
                        if (deviceW != null) {
                            // The first image obtained is kept as the cache; later calls only
                            // query the provider, and later cache updates come from the
                            // label-provider listener.
                            if (imageCache == null) {
                                imageCache = labelProvider.getImage(deviceW);
                            } else {
                                labelProvider.getImage(deviceW);
                            }
                        } else {
                            // The old default icon is freed only after the new one is set, so the
                            // part never shows a disposed image.
                            Image tmpImage = titleImage;
                            titleImage = AbstractUIPlugin.imageDescriptorFromPlugin(
                                "com.tallarix.nk.rice", "icons/NKIcon.png").createImage();
                            setTitleImage(titleImage);
                            if (tmpImage != null && !tmpImage.isDisposed()) {
                                tmpImage.dispose();
                            }
                        }
                        updateTitle();
                        firePropertyChange(IWorkbenchPart.PROP_TITLE);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        };
        // Display.getCurrent is null off the UI thread, so there the work is queued on the default
        // display instead of run inline.
        if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(runnable);
        } else {
            runnable.run();
        }
    }

    public Image getTitleImage() {
        // The label-provider image is used only while a device is present; otherwise the part's
        // own title image is returned.
        if (getCurrentDevice() != null && imageCache != null) {
            return imageCache;
        }
        return super.getTitleImage();
    }

    protected AbstractNKTreeObject getTreeObject() {
        // Casts without checking, relying on init having rejected any other input type.
        IIdentifiableObject identObj = ((IdentifiableObjectEditorInput) getEditorInput()).getIdentifiableObject();
        if (identObj != null) {
            Object obj = identObj.getObject();
            if (obj instanceof AbstractNKTreeObject) {
                return (AbstractNKTreeObject) obj;
            }
        }
        return null;
    }

    protected void updateTitle() {
        AbstractNKTreeObject deviceW = getTreeObject();
        if (deviceW != null) {
            setPartName(deviceW.getDisplayName());
        } else {
            // Without a tree object the input name is shown with a "(not connected)" suffix.
            setPartName(getEditorInput().getName() + " (not connected)");
        }
    }

    /**
     * Set first in dispose and checked by queued runnables, so work scheduled before close does
     * nothing afterwards.
     */
    boolean disposed = false;

    public void dispose() {
        // Setting the flag before the listeners are removed stops callbacks that are already
        // queued from touching the closing editor.
        disposed = true;

        if (io != null && ioListener != null) {
            io.removeIdentifiableObjectListener(ioListener);
        }
        ((IdentifiableObjectEditorInput) getEditorInput()).editorClosed();

        // For safety, also remove this editor from the input's delayed input listeners.
        IEditorInput input = getEditorInput();
        if (input instanceof IDelayedInput) {
            ((IDelayedInput) input).removeDelayedInputListener(this);
        }

        if (titleImage != null && !titleImage.isDisposed()) {
            titleImage.dispose();
        }
        if (labelProvider != null) {
            labelProvider.removeListener(lpListener);
            labelProvider.dispose();
        }
        if (cachedDevice != null) {
            cachedDevice.removeNKDeviceListener(deviceListener);
            cachedDevice = null;
        }
        super.dispose();
    }

    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
        if (!(input instanceof IdentifiableObjectEditorInput)) {
            throw new PartInitException("Invalid editor input");
        }
        // Combines workbench labels with the workbench's decorators; the listener below re-reads
        // the image when the editor's tree object is among the changed elements.
        labelProvider = new DecoratingLabelProvider(new WorkbenchLabelProvider(), getSite()
            .getWorkbenchWindow().getWorkbench().getDecoratorManager());
        lpListener = new ILabelProviderListener() {
            public void labelProviderChanged(LabelProviderChangedEvent event) {
                TreeObject treeObj = getTreeObject();
                if (labelProvider == null || treeObj == null || event == null
                    || event.getElements() == null) {
                    return;
                }
                Object elems[] = event.getElements();
                for (int i = 0; i < elems.length; i++) {
                    // Matches by identity or equals and stops at the first hit, since one refresh
                    // covers it.
                    if (elems[i] == treeObj || elems[i].equals(treeObj)) {
                        imageCache = labelProvider.getImage(treeObj);
                        AbstractNKEditor.this.firePropertyChange(IWorkbenchPart.PROP_TITLE);
                        break;
                    }
                }
            }
        };
        labelProvider.addListener(lpListener);
    }

    /**
     * Registers for delayed input before checking initialization; this method builds no device
     * page itself, which happens in inputInitialized.
     */
    public void createPartControl(Composite parent) {
        ((IDelayedInput) getEditorInput()).addDelayedInputListener(this);
        if (!((IDelayedInput) getEditorInput()).isIntialized()) {
            createPlaceholderPage();
        }

        updateInformation();
    }

    /**
     * Same lookup as getTreeObject, but a null or foreign input gives null instead of a cast
     * failure.
     */
    protected AbstractNKTreeObject getCurrentTreeObject() {
        IEditorInput input = getEditorInput();
        if (input != null && input instanceof IdentifiableObjectEditorInput) {
            IIdentifiableObject obj = ((IdentifiableObjectEditorInput) input).getIdentifiableObject();
            if (obj != null && obj.getObject() instanceof AbstractNKTreeObject) {
                return (AbstractNKTreeObject) obj.getObject();
            }
        }
        return null;
    }

    protected INKDevice getCurrentDevice() {
        AbstractNKTreeObject treeObj = getCurrentTreeObject();
        if (treeObj != null) {
            return treeObj.getNKDevice();
        }
        return null;
    }

    /**
     * Called when the delayed input is ready; any earlier identifiable-object listener is detached
     * before a new one is bound to the current object.
     */
    public void inputInitialized(IDelayedInput input) {
        if (input instanceof IdentifiableObjectEditorInput) {
            final IdentifiableObjectEditorInput editorInput = (IdentifiableObjectEditorInput) input;

            // make sure the connect object didn't get swallowed.
            IIdentifiableObject identObj = editorInput.getIdentifiableObject();
            if (identObj != null) {
                if (io != null && ioListener != null) {
                    io.removeIdentifiableObjectListener(ioListener);
                }
                io = editorInput.getIdentifiableObject();
                ioListener = new IIdentifiableObjectListener() {

                    private void handleRefresh() {
                        editorInput.refreshInput();
                        // If the input is no longer initialized or now holds a different object,
                        // the old listener is dropped and the editor re-registers for delayed
                        // input, so inputInitialized runs again later.
                        if (!editorInput.isIntialized()
                            || editorInput.getIdentifiableObject() != io) {
                            io.removeIdentifiableObjectListener(ioListener);
                            io = null;
                            editorInput.removeDelayedInputListener(AbstractNKEditor.this);
                            editorInput.addDelayedInputListener(AbstractNKEditor.this);

                        }

                        if (!editorInput.isIntialized()) {
                            createPlaceholderPage();
                        }

                        updateInformation();
                    }

                    public void identifiersChanged(IdentifiableObjectEvent e) {
                        handleRefresh();
                    }

                    public void objectClosed(IdentifiableObjectEvent e) {
                        handleRefresh();
                    }
                };
                if (io != null) {
                    io.addIdentifiableObjectListener(ioListener);
                }
                Object ident = io.getObject();
                // A device page is built only when the wrapped object is a tree object that already
                // has a device. Otherwise the editor falls through to waiting with the placeholder.
                if (ident instanceof AbstractNKTreeObject) {
                    INKDevice device = ((AbstractNKTreeObject) ident).getNKDevice();
                    if (device != null) {
                        createDevicePage(device);
                        updateInformation();
                        return;
                    }
                }
            }
            // Reached when there is no object, or it has no device yet: the editor keeps waiting
            // for the next initialization with the placeholder shown.
            input.addDelayedInputListener(this);
            createPlaceholderPage();
        }
    }

    /**
     * Creates the device page. Should dispose of existing components if needed.
     *
     */
    protected void createDevicePage(INKDevice dev) {
        // Synchronized on the editor so that detaching, caching and attaching happen as one step
        // for callers on different threads.
        synchronized (this) {
            if (cachedDevice != null) {
                cachedDevice.removeNKDeviceListener(deviceListener);
            }
            // A null device only detaches the old listener and leaves cachedDevice pointing at the
            // old device.
            if (dev != null) {
                // cached so the listener can be removed later
                cachedDevice = dev;
                cachedFamilyNum = dev.getGDPDeviceInfo().getFamilyNum();
                cachedDeviceType = dev.getGDPDeviceInfo().getDeviceTypeNum();
                dev.addNKDeviceListener(deviceListener);
            }
        }
    }

    /**
     * Create the placeholder page. Should dispose of existing components if needed.
     */
    protected abstract void createPlaceholderPage();

    /**
     * Do the Save operation for this editor by delegating to the tree object's ISaveablePart adapter.
     *
     */
    public void doSave(IProgressMonitor monitor) {
        TreeObject obj = getCurrentTreeObject();
        if (obj != null) {
            ISaveablePart part = obj.getAdapter(ISaveablePart.class);
            if (part != null) {
                part.doSave(monitor);
            }
        }
    }

    /**
     * Do the SaveAs operation by delegating to the tree object's ISaveablePart adapter.
     *
     */
    public void doSaveAs() {
        TreeObject obj = getCurrentTreeObject();
        if (obj != null) {
            ISaveablePart part = obj.getAdapter(ISaveablePart.class);
            if (part != null) {
                part.doSaveAs();
            }
        }
    }

    /**
     * Returns true if the editor is dirty.
     *
     */
    public boolean isDirty() {
        if (TreeObjectSaveable.isSaveAllBeingCalled()) {
            // return false so that save all doesn't try to save every editor.
            return false;
        }

        // Dirty state comes from the tree object's saveable adapter; with no tree object or no
        // adapter the editor reports clean.
        TreeObject obj = getCurrentTreeObject();
        if (obj != null) {
            ISaveablePart part = obj.getAdapter(ISaveablePart.class);
            if (part != null) {
                return part.isDirty();
            }
        }
        return false;
    }

    /**
     * Returns true if SaveAs is allowed by the tree object's ISaveablePart adapter.
     *
     */
    public boolean isSaveAsAllowed() {
        TreeObject obj = getCurrentTreeObject();
        if (obj != null) {
            ISaveablePart part = obj.getAdapter(ISaveablePart.class);
            if (part != null) {
                return part.isSaveAsAllowed();
            }
        }
        return false;
    }

    /**
     * Always returns false.
     *
     */
    public boolean isSaveOnCloseNeeded() {
        return false;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // A "CloseRequest" whose new value is TRUE closes this editor asynchronously on the UI
        // thread, calling closeEditor with save set to true.
        if ("CloseRequest".equals(evt.getPropertyName()) && Boolean.TRUE.equals(evt.getNewValue())) {
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    getSite().getPage().closeEditor(AbstractNKEditor.this, true);
                }
            });
        }
    }

}
