/*
 * Shows the shared global labels data in a Swing LabelEditorPanel embedded in the SWT editor
 * through SWTSwingFriendlyFrame, and reports its dirty state to the workbench. The data is fetched
 * from GlobalLabelsProvider on every getData call, and the editor registers on it as a source and
 * destination change listener so that stateChanged can fire PROP_DIRTY on the SWT thread. Saving
 * always opens a save-as file dialog. unload removes the Swing panel on the EDT, reload rebuilds
 * it, and updateTitle marks an unloaded editor with a leading "^".
 */
package com.tallarix.nk.rice.editor;

import com.tallarix.common.lnf.rice.theme.DBThemeManager;
import com.tallarix.common.lnf.rice.util.SWTSwingFriendlyFrame;
import com.tallarix.common.oglml.utils.IUnloadable;
import com.tallarix.common.oglml.utils.UnloadableException;
import com.tallarix.nk.globallabels.GlobalLabelsData;
import com.tallarix.nk.globallabels.GlobalLabelsDataFile;
import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.tallarix.nk.globallabels.LabelEditorPanel;
import com.tallarix.nk.swingutils.NKFileLocationUtility;
import com.tallarix.rice.dashboardsuite.editor.EditorWithToolBar;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editor for the Global labels app
 * 
 *
 */
public class GlobalLabelsEditor extends EditorWithToolBar implements ChangeListener, IUnloadable {

	public static final String EDITOR_ID = "com.tallarix.nk.rice.editor.GlobalLabelsEditor";
	
	private SWTSwingFriendlyFrame swingFrame;
	private Composite parent;
	private LabelEditorPanel panel;
	
	/**
	 * Last dirty value seen by stateChanged; a property change is fired only when isDirty differs
	 * from it.
	 */
	private boolean dirty = false;
	
	/**
	 * Set on the EDT by unload and on the caller's thread by reload, and read in updateTitle on
	 * the SWT thread, hence volatile.
	 */
	private volatile boolean unloaded = false;
	private final Logger log = LoggerFactory.getLogger(GlobalLabelsEditor.class);
	/** Holds the title image, made once per theme and disposed with the editor. */
	private final LocalResourceManager resources = new LocalResourceManager(JFaceResources.getResources());
	
	public GlobalLabelsEditor() {
		super();
	}

	/**
	 * Hosts the Swing frame in a single-column grid with no margins or spacing, so the frame fills
	 * the editor; the callback builds the label panel and then forces a repaint.
	 */
	public void createEditorPartControl(Composite parent) {
		this.parent = parent;		
		
		Composite topComp = new Composite(parent, SWT.NONE);
		GridLayout glayout = new GridLayout(1, false);
		glayout.horizontalSpacing = 0;
		glayout.verticalSpacing = 0;
		glayout.marginHeight = 0;
		glayout.marginWidth = 0;				
		topComp.setLayout(glayout);				
		swingFrame = SWTSwingFriendlyFrame.createWithAWTCallback(topComp, new Runnable() {
			public void run() {
				createSwingPartControl();
				hardRefreshInEDT();
			}
		});		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(swingFrame.getComposite(), "com.tallarix.nk.rice.NK-GlobalLabels");
		swingFrame.getComposite().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}

	/**
	 * When no GlobalLabelsDataFile is available, the content pane keeps its layout but gets no
	 * panel. Otherwise edits to the source and destination models reach stateChanged through the
	 * listeners added here.
	 */
	public void createSwingPartControl() {
		swingFrame.getContentPane().setLayout(new BorderLayout());
		
		GlobalLabelsDataFile data = getData();
		if (data != null) {			
			getData().addDestChangeListener(this);			
			getData().addSourceChangeListener(this);
			panel = new LabelEditorPanel(data.getSourceModel(), data.getDestModel(), data.getResourceTypeModel(), data.getResourceClassModel());
			swingFrame.getContentPane().add(panel, BorderLayout.CENTER);
		}
	}

	protected SWTSwingFriendlyFrame getFrame() {
		return swingFrame;
	}

	/**
	 * Clears the shared data's dirty flag and detaches this editor from it, so a closed or
	 * unloaded editor neither leaves the data marked dirty nor keeps receiving its events.
	 */
	protected void disposeAWTInEDT() {
		if (getData() != null) {
			getData().setDirty(false);
			getData().removeDestChangeListener(this);
			getData().removeSourceChangeListener(this);
		}			
	}

	/**
	 * Off the EDT, the Swing-side cleanup is only queued, so it may run after the frame and
	 * resources below have already been disposed.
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
		resources.dispose();
		super.dispose();
	}
	
	/**
	 * Hides and then shows the root pane so the content that was just changed is laid out and
	 * painted again.
	 */
	protected void hardRefreshInEDT() {		
		getFrame().getRootPane().setVisible(false);
		getFrame().getRootPane().setVisible(true);		
	}

	/**
	 * There is no silent save to the current file; every save asks for a target.
	 */
	public void doSave(IProgressMonitor monitor) {		
		doSaveAs(monitor);		
	}

	public void doSaveAs() {
		doSaveAs(new NullProgressMonitor());
	}
	
	/**
	 * Proposes the data's current file, or labels.lbl in the configured label directory when there
	 * is none, and filters the dialog on *.lbl.
	 */
	public void doSaveAs(IProgressMonitor monitor) {
		
		String title = null; 
	    String[] fileTypeNames = null; 
	    String[] fileTypeExts = null;
		String ext = null;

		title = "Save Global Labels";
		ext = ".lbl";
		fileTypeNames = new String[] { "Global Labels File (*" + ext + ")" };
		fileTypeExts = new String[] { "*" + ext };
				
		Shell shell = getSite().getShell();
		FileDialog fd = new FileDialog(shell, SWT.SAVE);
		
		File currentFile = getData().getCurrentFile();
		if (currentFile == null) {
			currentFile = new File(NKFileLocationUtility.getDefault().getLblDir(), "labels.lbl");					
		}
		if (null != currentFile && null != currentFile.getParentFile()) {					
			fd.setFilterPath(currentFile.getParentFile().getAbsolutePath());									
			fd.setFileName(currentFile.getName());
		}	
		fd.setFilterNames(fileTypeNames);
		fd.setFilterExtensions(fileTypeExts);	
	    fd.setText(title);	    
	    	    
	    // The dialog returns null when cancelled; the monitor is then marked canceled.
	    String path = fd.open();
	    if (path != null) {	    	
	    	File file = new File(path);	        
	        
	        // Asks again each time the user declines to replace and picks another existing file.
	        // Cancelling the dialog ends the loop with path null and marks the monitor canceled.
	        boolean overwrite = !file.exists();
	        while (!overwrite && path != null) {	        			
			    overwrite = MessageDialog.openQuestion(shell, "Replace File", "\"" + path + "\" already exists.\nWould you like to replace it?");							    	
				if (!overwrite) {					
					path = fd.open();
					if (path != null) {
						file = new File(path);
						overwrite = !file.exists();
					} else if (monitor != null) {
						monitor.setCanceled(true);
					}				
				}
	        }
	                
	        // if (overwrite) we have a file. Otherwise must be null.
	        try {
	        	// Here path is null only after a cancel inside the loop. A false result from
	        	// saveFile and a thrown exception both show an error naming the path.
	        	if (path == null || !overwrite) {
	        		// do nothing
	        	}	        	
	        	else if (!getData().saveFile(file, true)) {
	           		MessageDialog.openError(shell, "Error", 
	        				"Unable to " + title.toLowerCase() + " to " + path + ".\n");   
	            }	           
	        } catch (Exception e) {
	        	MessageDialog.openError(shell, "Error", 
        				"Unable to " + title.toLowerCase() + " to " + path + ".\n" + e.getLocalizedMessage());   	            	
	        }	 	        		
	    } else if (monitor != null) {	    				
			monitor.setCanceled(true);
	    }
		
		// Fired on every outcome, including cancel and failure, so the workbench reads isDirty
		// again.
		firePropertyChange(PROP_DIRTY);		
	}

	/**
	 * Only stores the site and input; any input type is accepted.
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
        setInput(input);
	}

	/**
	 * Reports clean when the provider holds no GlobalLabelsDataFile.
	 */
	public boolean isDirty() {
		GlobalLabelsDataFile data = getData();
		if (data != null && data.isDirty()) {
			return true;
		}
		return false;
	}

	public boolean isSaveAsAllowed() {		
		return true;
	}

	public void setFocus() {
		if (!getFrame().isDisposed()) {			
			getFrame().setFocus();
		}			
	}	
	
	/**
	 * Not cached, so it follows whatever data the provider currently holds; any other
	 * GlobalLabelsData type yields null.
	 */
	protected GlobalLabelsDataFile getData() {
		GlobalLabelsData data =GlobalLabelsProvider.instance().getGlobalLabelsData();
		if (data instanceof GlobalLabelsDataFile) {
			return (GlobalLabelsDataFile)data;
		}
		return null;
	}

	/**
	 * Example: an edit makes isDirty true while dirty is false, so dirty becomes true and one
	 * PROP_DIRTY is posted. Later edits post nothing until the state flips back. asyncExec on the
	 * default display runs firePropertyChange on the SWT UI thread whichever thread raised the
	 * change.
	 */
	public void stateChanged(ChangeEvent e) {
		boolean newDirty = isDirty();
		if (dirty != newDirty) {
			dirty = newDirty;
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
				}
			});
		}
	}
	
	/**
	 * Null before the frame exists and after it is disposed.
	 */
	protected Display getPartDisplay() {
		if (swingFrame != null && ! swingFrame.isDisposed()) {
			return swingFrame.getComposite().getDisplay();
		} else {
			return null;
		}
	}

	/**
	 * Dirty data blocks unloading so unsaved edits stay in the panel; a second unload is also
	 * refused.
	 */
	public boolean isUnloadable() {
		if (isDirty() || isUnloaded()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns quietly when not unloadable. From another thread it re-calls itself on the EDT,
	 * where the check is repeated, and a failure there is only logged.
	 */
	public void unload() throws UnloadableException {
		if (!isUnloadable()) {
			return;
		}		

		// re-run on the EDT when called from another thread
		if (!SwingUtilities.isEventDispatchThread()) {				
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                    try {
						unload();
					} catch (UnloadableException e) {
						log.error("couldn't unload panel!");
					}
               }
            });
            return;
		}
		
		// The panel field keeps pointing at the removed panel until reload creates a new one.
		disposeAWTInEDT();	
		
		swingFrame.getContentPane().remove(panel);
		// Set before the title update is queued so updateTitle adds the prefix.
		unloaded = true;		
		
		Display display = getPartDisplay();
		// only update the title while the part's display is still available
		if (display == null || display.isDisposed()) {
			return;
		} else {
			display.asyncExec(new Runnable() {
				public void run() {
					updateTitle();
				}
			});
		} 	
	}

	/**
	 * Requires only that the frame exists; it clears unloaded first so the queued updateTitle
	 * drops the "^". The panel is rebuilt on the EDT with fresh listeners, and that work and the
	 * title update run on different threads in no fixed order.
	 */
	public void reload() throws UnloadableException {		

		if (swingFrame == null) {
			throw new UnloadableException("The editor cannot be reloaded as the swing frame doesn't exist!");
		}	
		
		unloaded = false;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createSwingPartControl();
				hardRefreshInEDT();
			}
		});
				
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				updateTitle();
			}
		});		
		
	}	
	
	/**
	 *  Updates the title of the part
	 */
	protected void updateTitle() {
		// Example: input name "Labels" becomes "^Labels" while unloaded and goes back to "Labels"
		// afterwards.
		if (isUnloaded()) {
			// prefix the title with a ^
			setPartName("^" + getEditorInput().getName());
		}
		else {
			// remove the prefix
			setPartName(getEditorInput().getName());
		}	
	}

	public boolean isUnloaded() {
		return unloaded;
	}
	
	/**
	 * The icon path depends on the active theme; for example, a theme named dark resolves to
	 * /icons/dark/tag.png.
	 */
	public Image getTitleImage() {
	    String theme = DBThemeManager.getInstance().getActiveTheme();
		return resources.create(ImageDescriptor.createFromURL(GlobalLabelsEditor.class.getResource(String.format("/icons/%s/tag.png", theme))));
	}	
}
