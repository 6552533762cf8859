package com.tallarix.nk.rice.tree;

import com.codan.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.common.connection.util.IDirtyStateObject;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.INKDeviceListener;
import com.tallarix.nk.model.ITopNKDevice;
import com.tallarix.nk.rice.NKActivator;
import com.tallarix.nk.rice.dnd.NKSmartpasteSWTDropListener;
import com.tallarix.nk.rice.swtutils.SWTPageLoader;
import com.tallarix.nk.rice.tree.impl.CustomNKNodeFactoryRegistry;
import com.tallarix.rice.dashboardsuite.actions.OpenEditableObjectAction;
import com.tallarix.rice.dashboardsuite.dnd.IDropAcceptor;
import com.tallarix.rice.dashboardsuite.editor.IEditableObject;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;
import com.tallarix.rice.dashboardsuite.help.IHelpProvider;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectListenerManager;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.tree.ConnectableTreeObjectComparator;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.IReloadableObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IToolTipProvider;
import com.tallarix.rice.dashboardsuite.tree.ReloadException;
import com.tallarix.rice.dashboardsuite.tree.StatusTreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.ui.DelayedImageDescriptor;
import com.tallarix.rice.dashboardsuite.ui.DelayedURLImageDescriptor;
import com.tallarix.rice.dashboardsuite.ui.IDelayedImageListener;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Abstract implementation of an NK tree edit object.
 * 
 */
public abstract class AbstractNKTreeObject extends StatusTreeParent implements IRemovableTreeObject, IEditableObject, IIdentifiableObject, IToolTipProvider,
IImageDescriptorProvider, IActionProvider, IDirtyStateObject, IReloadableObject, IDropAcceptor, IHelpProvider
{
	private IdentifiableObjectListenerManager	groupManager;
	private IAction								defaultAction	= new OpenEditableObjectAction();

	private DelayedURLImageDescriptor			imgDesc			= null;

	private INKDevice							nkDevice;
	private INKDeviceListener					listener;

	private DropTargetListener					dropListen;

	/**
	 * Maps each child device to its node, so a device gets at most one child node. Updates are
	 * guarded by this object's lock.
	 */
	private Map<INKDevice, AbstractNKTreeObject>	childDevices	= new HashMap<>();

	private String								primaryID;

	private boolean								closed			= false;

	/**
	 * Method returns the NKDevice associated with this treeobject
	 * 
	 * @return nkDevice the NKDevice
	 */
	public INKDevice getNKDevice()
	{
		return nkDevice;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.common.connection.util.
	 * IDirtyStateObject#getDirtyState()
	 */
	@Override
	public int getDirtyState()
	{
		// Any modified device data reports 8. The code here only tests the result against zero.
		if (nkDevice != null && nkDevice.getGDPDeviceData() != null && nkDevice.getGDPDeviceData().isModified())
		{
			return 8;
		}
		return 0;
	}

	/**
	 * Sets the NKDevice associated with this object.
	 * 
	 * @param nkDevice the NKDevice
	 */
	public void setNKDevice(final INKDevice nkDevice)
	{
		// The previous device is kept to decide whether the listener must move. Passing the same
		// device again leaves a single registration.
		final INKDevice previousDevice = this.nkDevice;

		// Remove the listener from the old device.
		if (previousDevice != null && listener != null && previousDevice != nkDevice)
		{
			previousDevice.removeNKDeviceListener(listener);
		}
		this.nkDevice = nkDevice;

		updateImageDescriptor();

		// Check for GDPDeviceInfo.
		GDPDeviceInfo info = nkDevice.getGDPDeviceInfo();
		// Both branches take the ID from the device. When there is neither device info nor an
		// identifier, primaryID keeps its previous value and identifiers are not reconfigured.
		if (info != null)
		{
			// Get the ID.
			primaryID = nkDevice.getPrimaryIdentifier();

			// Configure IIdentifiers.
			configureIdentifiers();
		}
		else if (nkDevice.getPrimaryIdentifier() != null)
		{
			// Get the ID.
			primaryID = nkDevice.getPrimaryIdentifier();
			// Configure IIdentifiers.
			configureIdentifiers();
		}

		// The listener is created once and reused for every device. This keeps one identity for
		// removal and for the lock used below.
		if (listener == null)
		{

			listener = new INKDeviceListener()
			{

				@Override
				public void propertyChanged(final INKDevice device, final String property, final Object oldValue, final Object newValue)
				{
					boolean fireChange = false;
					if ("modified".equals(property))
					{

						// Only the current device's modified flag is turned into a "dirty"
						// property event for this object.
						if (device != null && device == getNKDevice())
						{
							PropertyChangeEvent ev = new PropertyChangeEvent(AbstractNKTreeObject.this, "dirty", oldValue, newValue);
							firePropertyChange(ev);
							fireChange = true;
						}
					}
					else if ("node-status".equals(property))
					{
						getStatusListenerManager().fireStatusChanged(AbstractNKTreeObject.this, getStatus(), getStatusMessage());
					}
					else if ("node-icon".equals(property))
					{
						fireChange = true;
					}
					else if ("node-name".equals(property))
					{
						fireChange = true;
					}
					else if ("node-online".equals(property))
					{
						fireChange = true;
						// A refused connection on a top device closes and drops every child node.
						if ((device instanceof ITopNKDevice) && ((ITopNKDevice) device).isConnectionRefused())
						{
							// Connection refused: drop all child nodes.
							clearChildren();
						}
					}

					if (fireChange)
					{
						fireChange(AbstractNKTreeObject.this);
					}
				}

				/**
				 * @see com.tallarix.nk.model.INKDeviceListener#deviceAdded(com.tallarix.
				 *      nk.model.INKDevice)
				 */
				@Override
				public void deviceAdded(final INKDevice device)
				{
					// let synchronization be done by lock on listener
					synchronized (this)
					{
						// Inside this anonymous class, this is the listener, which is the same
						// lock setNKDevice holds while enumerating children. Event-driven
						// additions and the initial enumeration therefore do not interleave.
						addChild(device);
					}
				}

				/**
				 * @see com.tallarix.nk.model.INKDeviceListener#deviceRemoved(com.tallarix.
				 *      nk.model.INKDevice)
				 */
				@Override
				public void deviceRemoved(final INKDevice device)
				{
					// Removal of this node's own device closes the node, which detaches it from
					// its parent.
					if (device == getNKDevice())
					{
						close();
					}
					else
					{
						// let synchronization be done by lock on listener
						synchronized (this)
						{
							removeChild(device);
						}
					}
				}

				@Override
				public void deviceChanged(final INKDevice inkDevice)
				{
					if (inkDevice == null || inkDevice.equals(getNKDevice()) == false)
					{
						return;
					}

					// A changed primary identifier replaces this node: it is closed, and the old
					// parent builds a fresh node for the device. If the parent is not an
					// AbstractNKTreeObject, the node is only removed.
					if (primaryID != null && primaryID.equals(inkDevice.getPrimaryIdentifier()) == false)
					{
						// The identifier changed, so the tree object is replaced under the parent.
						TreeParent oldParent = getParent();
						close();
						if (oldParent instanceof AbstractNKTreeObject)
						{
							((AbstractNKTreeObject) oldParent).addChild(inkDevice);
						}
					}
					else
					{
						updateImageDescriptor();
						fireChange(AbstractNKTreeObject.this);
					}
				}
			};
		}

		// synchronize on listener
		synchronized (listener)
		{
			// The listener is registered only when the device actually changed, so it is never
			// added twice to the same device.
			if (previousDevice != nkDevice)
			{
				// New property change.
				nkDevice.addNKDeviceListener(listener);
			}

			// Runs under the listener lock. addChild skips devices already in childDevices, so
			// overlap with deviceAdded still yields one node per device.
			INKDevice[] devices = nkDevice.getDevices();

			for (INKDevice dev : devices)
			{
				addChild(dev);
			}
		}
	}
	
	/**
	 * Add a child device to this tree object, producing child node.
	 * 
	 * @param device
	 */
	protected void addChild(final INKDevice device)
	{
		// lock on local object
		AbstractNKTreeObject treeObj = null;
		synchronized (this)
		{
			// The check and the put happen under this lock, which makes the map the single record
			// of which devices already have a node. The tree insertion below happens after the
			// lock is released.
			if (childDevices.containsKey(device) == false)
			{

				try
				{
					ICustomNKNodeFactory nodeFactory = CustomNKNodeFactoryRegistry.getDefault().getTreeObjectFactory(device);
					if (nodeFactory != null)
					{
						// Passing null as the first argument is how this call is made everywhere
						// here. A CoreException from the factory falls back to the default node.
						treeObj = nodeFactory.getNKTreeObject(null, device);
					}
					else
					{
						treeObj = new NKDeviceTreeObject(device);
					}
				}
				catch (CoreException e)
				{
					// do default implementation of node
					treeObj = new NKDeviceTreeObject(device);
				}

				childDevices.put(device, treeObj);
			}
		}

		if (treeObj != null)
		{
			addChild(treeObj);
		}
	}
	
	protected void removeChild(final INKDevice device)
	{
		// lock on local object
		AbstractNKTreeObject treeObj = null;
		synchronized (this)
		{
			// Only the map update is done under the lock. Detaching and closing the node happen
			// outside it.
			treeObj = childDevices.remove(device);
		}

		if (treeObj != null)
		{
			removeChild(treeObj);
			treeObj.close();
		}
	}

	/**
	 * Creates a new, empty AbstractNKTreeObject with the
	 * {@link ConnectableTreeObjectComparator} and supports refresh.
	 */
	public AbstractNKTreeObject()
	{
		super(ConnectableTreeObjectComparator.getDefault(), true);

		// Default drop....
		dropListen = new NKSmartpasteSWTDropListener(this);
	}

	/**
	 * @return if this object has been closed.
	 */
	protected boolean isClosed()
	{
		return closed;
	}
	
	@Override
	public boolean isOnline()
	{
		// A closed node is always offline, which also disables the editor through isEditorEnabled.
		if (closed)
		{
			return false;
		}
		INKDevice dev = getNKDevice();
		if (dev != null)
		{
			return dev.isOnline();
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.tree.StatusTreeParent#
	 * isStatusSuppressed()
	 */
	@Override
	public boolean isStatusSuppressed()
	{
		return false;
	}

	/**
	 * Closes this object, removing all listeners.
	 */
	public void close()
	{
		// The flag is set first, so isOnline already reports false while the notifications below
		// run.
		closed = true;

		// closed - clean up parent
		TreeParent parent = getParent();
		if (parent != null)
		{
			// When the parent is an AbstractNKTreeObject, this also drops the device from the
			// parent's childDevices map.
			parent.removeChild(this);
		}

		// Clean up
		if (groupManager != null)
		{
			groupManager.fireObjectClosed(this);
			groupManager.removeAllListeners();
		}
		fireClosed(this);
		removeAllPropertyChangeListeners();
		// The closed node stops handling its device's events.
		if (nkDevice != null && listener != null)
		{
			nkDevice.removeNKDeviceListener(listener);
		}
	}

	/**
	 * Verifies that the {@link IdentifiableObjectListenerManager} is initialized
	 * and registered with the {@link IdentifiableObjectRegistry}.
	 */
	protected void configureIdentifiers()
	{
		// The first call registers this object in the identifiable object registry. Later calls
		// only announce that the identifiers changed.
		if (groupManager == null)
		{
			groupManager = new IdentifiableObjectListenerManager(this);
			IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry().addIdentifiableObject(this);
		}
		else
		{
			groupManager.fireIdentifiersChanged(this);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject#isRemoveEnabled
	 * ()
	 */
	@Override
	public boolean isRemoveEnabled()
	{
		return true;
	}

	/**
	 * Fetches the latest image descriptor from the device.
	 */
	protected void updateImageDescriptor()
	{
		// Off the UI thread the update is re-posted asynchronously, so imgDesc changes only after
		// the caller returns.
		if (Display.getCurrent() == null)
		{
			Display.getDefault().asyncExec(new Runnable()
			{

				@Override
				public void run()
				{
					updateImageDescriptor();
				}
			});
			return;
		}

		INKDevice dev = getNKDevice();
		if (dev == null)
		{
			return;
		}

		GDPDeviceInfo info = dev.getGDPDeviceInfo();

		if (info != null)
		{
			// The unknown-status icon stands in until the URL image is ready. Readiness then
			// triggers a tree refresh.
			imgDesc = new DelayedURLImageDescriptor(getIconURL(), AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.nk.rice", "/icons/status/ips-unknown.gif"), new IDelayedImageListener()
			{

				@Override
				public void imageReady(DelayedImageDescriptor descriptor)
				{
					AbstractNKTreeObject.this.fireChange(AbstractNKTreeObject.this);
				}
			});
		}
	}

	/**
	 * Returns the image descriptor of the icon for this object.
	 * 
	 * @return the image descriptor of the icon
	 */
	@Override
	public ImageDescriptor getImageDescriptor(int size)
	{
		// The default NK icon is used until the delayed descriptor is ready.
		if (imgDesc != null && imgDesc.isReady())
		{
			return imgDesc.getDescriptorToUse();
		}
		// Default
		return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.nk.rice", "/icons/NKIcon.png");
	}

	/**
	 * Returns a tool tip string.<br>
	 * This method returns the {@link #getDisplayName()} followed by the status
	 * message by default.
	 * Subclasses should override this method if a more detailed tooltip display
	 * is required.
	 * 
	 * @return a tool tip string
	 */
	@Override
	public String getToolTipText()
	{
		return getDisplayName() + "\nStatus: " + getStatusMessage();
	}

	@Override
	public String getDisplayName()
	{
		INKDevice dev = getNKDevice();
		if (dev != null)
		{
			GDPDeviceInfo devInfo = dev.getGDPDeviceInfo();
			if (devInfo != null)
			{
				return dev.getGDPDeviceInfo().getName();
			}
		}
		return "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject#
	 * getPrimaryIdentifier()
	 */
	@Override
	public String getPrimaryIdentifier()
	{
		return primaryID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject#
	 * getSecondaryIdentifiers ()
	 */
	@Override
	public String[] getSecondaryIdentifiers()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject#
	 * getObject()
	 */
	@Override
	public Object getObject()
	{
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject#
	 * addIdentifiableObjectListener(com.tallarix.rice.dashboardsuite
	 * .identifiable .IIdentifiableObjectListener)
	 */
	@Override
	public void addIdentifiableObjectListener(IIdentifiableObjectListener listener)
	{
		IdentifiableObjectListenerManager groupManager = this.groupManager;
		if (groupManager != null)
		{
			groupManager.addListener(listener);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject#
	 * removeIdentifiableObjectListener
	 * (com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectListener
	 * )
	 */
	@Override
	public void removeIdentifiableObjectListener(IIdentifiableObjectListener listener)
	{
		IdentifiableObjectListenerManager groupManager = this.groupManager;
		if (groupManager != null)
		{
			groupManager.removeListener(listener);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tallarix.rice.dashboardsuite.editor.IEditableObject#getDescription()
	 */
	@Override
	public String getDescription()
	{
		return getDisplayName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tallarix.rice.dashboardsuite.editor.IEditableObject#getEditorID()
	 */
	@Override
	public String getEditorID()
	{
		return "com.tallarix.nk.rice.editor.DefaultNKIPSEditor";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.editor.IEditableObject#
	 * getEditorInput()
	 */
	@Override
	public IEditorInput getEditorInput()
	{
		return new IdentifiableObjectEditorInput(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tallarix.rice.dashboardsuite.editor.IEditableObject#isEditorEnabled
	 * ()
	 */
	@Override
	public boolean isEditorEnabled()
	{
		return isOnline();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.tree.IActionProvider#
	 * getDefaultAction()
	 */
	@Override
	public IAction getDefaultAction()
	{
		return defaultAction;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tallarix.rice.dashboardsuite.tree.TreeParent#clearChildren( )
	 */
	@Override
	public synchronized void clearChildren()
	{
		// Each NK child is closed, which detaches it and notifies its listeners. The map is
		// cleared afterwards so that no stale entries remain.
		for (TreeObject child : getChildren())
		{
			if (child instanceof AbstractNKTreeObject)
			{
				((AbstractNKTreeObject) child).close();
			}
		}

		// Backup
		childDevices.clear();
		super.clearChildren();
	}

	/* (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.tree.TreeParent#removeChild(com.tallarix.rice.dashboardsuite.tree.TreeObject) */
	@Override
	public boolean removeChild(final TreeObject child)
	{
		// Keeps childDevices in step with the tree when a child is removed directly.
		if (child instanceof AbstractNKTreeObject)
		{
			INKDevice device = ((AbstractNKTreeObject) child).getNKDevice();
			if (device != null)
			{
				synchronized (this)
				{
					childDevices.remove(device);
				}
			}
		}
		
		return super.removeChild(child);
	}
	
	/**
	 * Get the appropriate icon url for this device.
	 * 
	 * @return
	 */
	protected URL getIconURL()
	{
		INKDevice dev = getNKDevice();
		if (dev == null)
		{
			return null;
		}

		// The device's own icon URL takes priority. Otherwise the image service is asked using the
		// family and device type numbers.
		URL url = dev.getIconURL();
		if (url != null)
		{
			return url;
		}

		GDPDeviceInfo info = dev.getGDPDeviceInfo();
		if (info != null)
		{
			return NKActivator.getDefault().getImageService().getImageFor(info.getFamilyNum(), info.getDeviceTypeNum());
		}
		return null;
	}

	/**
	 * Calls a reload on the internal NK device.
	 * 
	 * @see com.tallarix.rice.dashboardsuite.tree.IReloadableObject#reload()
	 */
	@Override
	public void reload() throws ReloadException
	{
		// Child nodes are cleared before the device itself is asked to reload.
		clearChildren();

		INKDevice device = getNKDevice();
		if (device != null)
		{
			device.reload();
		}
	}

	/**
	 * @see com.tallarix.rice.dashboardsuite.dnd.IDropAcceptor#getDropTargetListener()
	 */
	@Override
	public DropTargetListener getDropTargetListener()
	{
		return dropListen;
	}

	/**
	 * Performs a smartpaste from another NK device onto this one.
	 * 
	 * @param sourceData the NK device to paste from.
	 */
	public void doSmartPaste(final INKDevice sourceData)
	{
		if (sourceData == null)
		{
			return;
		}

		// Make sure we're on the UI thread.
		if (Display.getCurrent() == null)
		{
			// Re-entered on the UI thread because the dialogs below must be opened there.
			Display.getDefault().asyncExec(new Runnable()
			{

				@Override
				public void run()
				{
					doSmartPaste(sourceData);
				}
			});

			return;
		}

		final INKDevice destData = getNKDevice();

		// Pasting a device onto itself does nothing.
		if (sourceData == destData)
		{
			return;
		}

		if (sourceData != null && destData != null)
		{
			GDPDeviceInfo sourceInfo = sourceData.getGDPDeviceInfo();
			GDPDeviceInfo destInfo = destData.getGDPDeviceInfo();
			if (sourceInfo == null || destInfo == null)
			{
				return;
			}

			// Check device family.
			if (sourceInfo.getFamilyNum() != destInfo.getFamilyNum())
			{
				// Providing an error.
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Smart Paste Failed", "Cannot paste from " + sourceInfo.getDeviceTypeName() + " onto "
						+ destInfo.getDeviceTypeName() + "\n" + "Smart paste only works between devices of the same type.");
				return;
			}

			// Warn about modifications.
			if (getDirtyState() != 0)
			{
				// Any non-zero dirty state asks for confirmation. Declining aborts before either
				// device is loaded.
				if (!MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Overwrite Modifications", "Changes already made to '" + getDisplayName()
						+ "' may be overwritten.  Would you like to continue with Smartpaste?"))
				{
					return;
				}
			}

			// Ready to paste...
			// Configure the loading jobs for both of the data objects.
			final Job sourceJob = new SWTPageLoader(sourceData, null);
			final Job destJob = new SWTPageLoader(destData, null);

			// Configure the job change adapter.
			IJobChangeListener jobChange = new JobChangeAdapter()
			{
				// The flags are shared by one listener attached to both jobs and guarded by its
				// lock. The paste starts once, after both jobs finish, in either order.
				private boolean sourceDone = false;
				private boolean destDone = false;

				/*
				 * (non-Javadoc)
				 * 
				 * @see
				 * org.eclipse.core.runtime.jobs.JobChangeAdapter#done(org.eclipse.core.runtime
				 * .jobs.IJobChangeEvent)
				 */
				@Override
				public synchronized void done(IJobChangeEvent event)
				{
					if (event.getJob() == sourceJob)
					{
						sourceDone = true;
					}

					if (event.getJob() == destJob)
					{
						destDone = true;
					}

					if (sourceDone == true && destDone == true)
					{
						// Checks the job results and pastes on the UI thread.
						Runnable doneRunnable = new Runnable()
						{

							@Override
							public void run()
							{
								// Verify that the job completed successfully...
								try
								{
									// A failure in either job blocks the paste. The source job's
									// status is reported first if it failed.
									if (sourceJob.getResult().isOK() == false || destJob.getResult().isOK() == false)
									{
										// Error pasting...
										// Getting the first available status.
										IStatus stat = sourceJob.getResult();
										if (stat.isOK())
										{
											stat = destJob.getResult();
										}

										// Showing an error for the failed paste job.
										MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Smart Paste Failed", stat.getMessage());
										return;
									}
								}
								catch (Exception ex)
								{
									MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Smart Paste Failed", ex.getMessage());
									return;
								}

								// Both jobs were a success... Pasting.
								INKDevice.SmartPasteReturn pasteSuccess = destData.pasteFrom(sourceData, null);
								switch (pasteSuccess)
								{
									case SUCCESS:
										MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Smart Paste Success", "Pasted to "
												+ getDisplayName() + "!");
										break;
									case DEVICE_MISMATCH:
										MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Smart Paste Failed", "Smart Paste only works between devices of the same type. "
												+ getDisplayName());
										// FALL THROUGH
									default:
										MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Smart Paste Failed", "Unable to paste to " + getDisplayName());
								}
							}
						};

						Display.getDefault().asyncExec(doneRunnable);
					}
				}
			};

			// Adding the listener to both jobs.
			sourceJob.addJobChangeListener(jobChange);
			destJob.addJobChangeListener(jobChange);

			// Finally, starting both jobs.
			sourceJob.schedule();
			destJob.schedule();

		}
	}

	@Override
	public String getContextID()
	{
		INKDevice dev = getNKDevice();
		if (dev != null)
		{
			GDPDeviceInfo info = dev.getGDPDeviceInfo();
			if (info != null)
			{
				// For example, family 3 and type 7 give "com.tallarix.nk.rice.NK-3-7". Without
				// device info the result is null.
				return "com.tallarix.nk.rice.NK-" + info.getFamilyNum() + "-" + info.getDeviceTypeNum();
			}
		}

		return null;
	}

}
