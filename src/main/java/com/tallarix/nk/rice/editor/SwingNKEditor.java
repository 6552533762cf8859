/*
 * Base for NK device editors that place a Swing page, supplied by subclasses through
 * createDevicePageInEDT or createPlaceholderPageInEDT, inside an SWT part through
 * SWTSwingFriendlyFrame. The current page is held in topcomp. Each page switch first destroys the
 * old page and then builds the new one, registering this editor as its property change listener
 * and, for device pages, a smart-paste drop target. Unload, reload and the unloadable and unloaded
 * queries are delegated to the page when it is a GDPDataEditor. Swing work runs directly on the
 * EDT or is posted there with invokeLater, and SWT help setup is posted to the default display
 * when called off the UI thread.
 */
package com.tallarix.nk.rice.editor;

import com.codan.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.common.lnf.rice.util.SWTSwingFriendlyFrame;
import com.tallarix.common.oglml.utils.IUnloadable;
import com.tallarix.common.oglml.utils.UnloadableException;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.rice.dnd.NKSmartpasteSwingDropListener;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.send.SendDialog;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SwingNKEditor extends AbstractNKEditor
                                    implements IUnloadable {

	// Logger
	private final Logger cat = LoggerFactory.getLogger(SwingNKEditor.class);
	
    private SWTSwingFriendlyFrame swingFrame;
    /**
     * Current device or placeholder page; it is replaced or cleared only inside code that runs on
     * the EDT.
     */
    protected JComponent topcomp;
    
    public SwingNKEditor() {
    	super();
    }
    
    /**
     * The inherited part control is built inside the frame's SWT callback, after the frame
     * composite exists and has been given fill layout data.
     */
    public void createPartControl(final Composite parent) {              
        swingFrame = SWTSwingFriendlyFrame.createWithSWTCallback(parent, new Runnable() {
            public void run() {
                swingFrame.getComposite().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
                swingFrame.getComposite().setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                SwingNKEditor.super.createPartControl(parent);
            }
        });
    }
    
    protected SWTSwingFriendlyFrame getFrame() {
        return swingFrame;
    }
    
    public void setFocus() {
        if (!getFrame().isDisposed()) {
            getFrame().setFocus();
        }
    }
        
    protected void disposeAWTInEDT() {
    	destroyDevicePageInEDT(topcomp);
    	topcomp = null;
    }
    
    /**
     * Called on the EDT; a null result leaves the editor without a page, and no listener or drop
     * target is added.
     */
    abstract protected JComponent createDevicePageInEDT(final INKDevice dev);

	abstract protected JComponent createPlaceholderPageInEDT();

    protected void createDevicePage(final INKDevice dev) {
        super.createDevicePage(dev);
        
        // Help id is built from the device's family and type numbers; e.g. family 3, type 12 gives
        // "com.tallarix.nk.rice.NK-3-12". It touches SWT widgets, so off the UI thread it is
        // posted to the default display.
        Runnable contribHelp = new Runnable() {
            public void run() {
                if (dev != null) {
                    GDPDeviceInfo info = dev.getGDPDeviceInfo();                                        
                    if (info != null) {
                        SWTSwingFriendlyFrame frame = getFrame();
                        if (frame != null && !frame.isDisposed()) {
                            PlatformUI.getWorkbench().getHelpSystem().setHelp(frame.getComposite(), "com.tallarix.nk.rice.NK-" + info.getFamilyNum() + "-" + info.getDeviceTypeNum());	    
                        }
                    }
                }
            }           
        };
        
        // A null current display means this is not the UI thread, so setHelp is posted rather than
        // run.
        if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(contribHelp);
        }
        else {
            contribHelp.run();
        }
        
        Runnable runnable = new Runnable() {
            public void run() {
                // Destroying the old page first removes this editor as its listener and releases
                // its panels before topcomp is overwritten.
                destroyDevicePageInEDT(topcomp);
                
                topcomp = createDevicePageInEDT(dev);
                
                if (topcomp != null) {
                    initSmartPaste(topcomp);
                    topcomp.addPropertyChangeListener(SwingNKEditor.this);
                }
                      
                hardRefreshInEDT();
            }
        };
            	    
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(runnable);
        }
        else {
            runnable.run();
        }       
        
        // Runs immediately, so when the page swap was queued it may run before the new page
        // exists.
        updateInformation();
    }

	/**
	 * Accepts null; GDPDataEditor pages also have their panels destroyed.
	 */
	protected void destroyDevicePageInEDT(JComponent comp) {
		if (comp != null) {
			comp.removePropertyChangeListener(this);
		}
		if (comp instanceof GDPDataEditor) {
        	((GDPDataEditor)comp).destroyPanels();            	
        }
	}

    /**
     * Same swap as for a device page, but without help setup or a smart-paste drop target.
     */
    protected void createPlaceholderPage() {
        Runnable runnable = new Runnable() {
            public void run() {            	                
                destroyDevicePageInEDT(topcomp);
                
                topcomp = createPlaceholderPageInEDT();
                
                if (topcomp != null) {
                    topcomp.addPropertyChangeListener(SwingNKEditor.this);            	    
                }     
                
                hardRefreshInEDT();
            }
        };          
                
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(runnable);
        }
        else {
            runnable.run();
        }   
        
        updateInformation();
    }
           
    /**
     * Revalidates the root pane so a newly added page is laid out; it is skipped when the frame or
     * root pane is missing.
     */
    protected void hardRefreshInEDT() {
    	SWTSwingFriendlyFrame frame = getFrame();
    	if (frame != null) {
    		JComponent comp = frame.getRootPane();
    		if (comp != null) {
    			getFrame().getRootPane().validate();      	
    		}
    	}
    }

    /**
     * Off the EDT the page cleanup is only queued, so it may run after the frame below has been
     * disposed.
     */
    public void dispose() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                    disposeAWTInEDT();
               }
            });
        }
        else {
            disposeAWTInEDT();
        }
        swingFrame.dispose();
                
        super.dispose();
    }
    
	/**
	 * Builds the send dialog for the current device on the EDT, owned by the frame's AWT frame.
	 */
	public void showDialog(Composite comp) {				
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    INKDevice device = getCurrentDevice();
			    new SendDialog(device).createDialog(getFrame().getFrame());
			}
		});
	}
	
	/**
	 * Only GDPDataEditor pages get a drop target; it accepts copy actions and passes drops to a
	 * listener bound to the current tree object.
	 */
	protected void initSmartPaste(JComponent topComp) {
	    if (!(topComp instanceof GDPDataEditor)) {
	        // do nothing
	        return;
	    }
	    topComp.setDropTarget(new DropTarget(topComp, DnDConstants.ACTION_COPY, 
                new NKSmartpasteSwingDropListener(getCurrentTreeObject()), true));
	}
        
    /**
     * Reports true for a null page or one that is not a GDPDataEditor; otherwise the page decides.
     */
    public boolean isUnloadable() {
        
        if (!(topcomp instanceof GDPDataEditor)) {
            return true;
        }
        GDPDataEditor top = (GDPDataEditor)topcomp;
        if (top != null) {
            return top.isUnloadable();
        }
        return true;    
    }

    /**
     * Reports false unless the page is a GDPDataEditor that says it is unloaded.
     */
    public boolean isUnloaded() {
        if (!(topcomp instanceof GDPDataEditor)) {
            return false;
        }
        GDPDataEditor top = (GDPDataEditor)topcomp;
        if (top != null) {
            return top.isUnloaded();
        }
        return false;        
    }

    /**
     * Does nothing without a page or when it is already unloaded; a page of any other type throws
     * UnloadableException.
     */
    public void unload() throws UnloadableException {
        if (topcomp == null || isUnloaded()) {
            return;
        }
        
        if (!(topcomp instanceof GDPDataEditor)) {
            throw new UnloadableException("This panel is not a GDPDataEditor is thus unsupported for unloading");
        }
        GDPDataEditor top = (GDPDataEditor)topcomp;
        if (top == null) {
            return;
        }
        top.unload();
    }
    
    protected Display getPartDisplay() {
        if (topcomp != null && swingFrame != null && ! swingFrame.isDisposed()) {
            return swingFrame.getComposite().getDisplay();
        } else {
            return null;
        }
    }
    
    /**
     * Acts only on a page that is currently unloaded; a page of any other type throws.
     */
    public void reload() throws UnloadableException {
        if (topcomp == null || !isUnloaded()) {
            return;
        }
        
        if (!(topcomp instanceof GDPDataEditor)) {
            throw new UnloadableException("Not a supported NK panel!!");
        }
        GDPDataEditor top = (GDPDataEditor)topcomp;
        if (top == null) {
            return;
        }        
        top.reload();
    }    
    
    /**
     * The unloaded state comes from the page, so the "^" prefix follows the page's own unload and
     * reload.
     */
    protected void updateTitle () {
        if (isUnloaded()) {
            // prefix the title with a ^
            setPartName("^" + getEditorInput().getName());
        }
        else {
            // remove the prefix
            setPartName(getEditorInput().getName());
        }
    }

}
