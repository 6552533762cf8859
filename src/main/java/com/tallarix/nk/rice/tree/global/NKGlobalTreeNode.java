/*
 * Builds one shared tree node that holds two action launchers, adds it under the product tree root
 * for its category, and activates a workbench context once it is added. If the product tree
 * manager is not available yet, contributeGlobalTreeNode registers an OSGi service listener that
 * retries on the UI thread when a ProductTreeManager service appears. activateContext waits for
 * the workbench through a background polling thread and moves itself onto the UI thread before it
 * touches the context service. close deactivates the context and detaches the node, but only when
 * isRemoveEnabled allows it.
 */
package com.tallarix.nk.rice.tree.global;

import com.tallarix.nk.rice.NKActivator;
import com.tallarix.nk.rice.actions.LaunchGlobalLabelsAction;
import com.tallarix.nk.rice.actions.LaunchSwitchboardAction;
import com.tallarix.rice.dashboardsuite.help.IHelpProvider;
import com.tallarix.rice.dashboardsuite.tree.ActionLauncherTreeObject;
import com.tallarix.rice.dashboardsuite.tree.ICategorizedObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.SortedTreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.util.Comparator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

@SuppressWarnings("restriction")
public class NKGlobalTreeNode extends SortedTreeParent implements IImageDescriptorProvider, IRemovableTreeObject, ICategorizedObject, IHelpProvider
{
	/**
	 * Static lock that guards the lazy creation of the shared node and the start of the background
	 * activation thread in every instance.
	 */
	private static Object syncObject = new Object();
	private static NKGlobalTreeNode defaultNode;
	
	/**
	 * Registered at most once while the manager is missing; it stays non-null after the listener
	 * removes itself, so later calls made while the manager is missing do not register another.
	 */
	private static ServiceListener sl = null;

	/**
	 * Returns true only when the shared node sits in the root for CATEGORY after the call. It
	 * returns false when that root is null, and also when the manager is null, in which case a
	 * retry is arranged.
	 */
	public static boolean contributeGlobalTreeNode()
	{
		ProductTreeManager ptm = NKActivator.getDefault().getProductTreeManager();
		
		if(ptm != null)
		{
			TreeParent productRoot = ptm.getProductTreeRoot(CATEGORY);
			
			if(productRoot != null)
			{
				NKGlobalTreeNode treeNode = getDefaultNode();
				
				// Locking on the node stops two concurrent calls from both finding it absent and
				// adding it twice.
				synchronized(treeNode)
				{
					if(productRoot.contains(treeNode))
					{
						return true;
					}
					else
					{
						productRoot.addChild(treeNode, true);
						// The context is activated only on this newly-added path; if the node was
						// already present, nothing is reactivated.
						treeNode.activateContext();
						return true;
					}
				}
			}
		}
		else
		{
			if (sl == null)
			{
				sl = new ServiceListener()
				{
					public void serviceChanged(ServiceEvent event)
					{
						// Only registration or property changes can make the manager available;
						// unregistration events are ignored.
						if (event.getType() == ServiceEvent.REGISTERED || event.getType() == ServiceEvent.MODIFIED)
						{
							ServiceReference<?> ref = event.getServiceReference();
							if (ref == null)
							{
								return;
							}
							// OBJECTCLASS holds every class name the service was registered under;
							// the retry fires if any of them is ProductTreeManager.
							Object prop = ref.getProperty(org.osgi.framework.Constants.OBJECTCLASS);
							if (prop instanceof String[])
							{
								for (String clazz : (String[]) prop)
								{
									if (clazz != null && clazz.equals(ProductTreeManager.class.getName()))
									{
										// The retry is queued for the UI thread, and the listener
										// then removes itself so the retry is queued only once.
										Display.getDefault().asyncExec(new Runnable()
										{
											public void run()
											{
												contributeGlobalTreeNode();
											}
										});
										
										NKActivator.getDefault().getBundle().getBundleContext().removeServiceListener(this);
										return;
									}
								}
							}
						}
					}
				};
				
				NKActivator.getDefault().getBundle().getBundleContext().addServiceListener(sl);
			}
		}
		
		return false;
	}

	/**
	 * The node and its two launcher children are created once under syncObject; every later call
	 * returns the same instance.
	 */
	public static NKGlobalTreeNode getDefaultNode()
	{
		synchronized(syncObject)
		{
			if(defaultNode == null)
			{
				defaultNode = new NKGlobalTreeNode();
				
				defaultNode.addChild(new ActionLauncherWithHelp(new LaunchGlobalLabelsAction(), "com.tallarix.nk.rice.NK-GlobalLabels"));
				defaultNode.addChild(new ActionLauncherWithHelp(new LaunchSwitchboardAction(), "com.tallarix.nk.rice.NK-Switchboard"));
			}
		}
		return defaultNode;
	}

	public NKGlobalTreeNode()
	{
		// Children stay sorted by display name, ignoring case.
		super(new Comparator<TreeObject>()
		{
			@Override
			public int compare(TreeObject o1, TreeObject o2)
			{
				return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
			}
		});
	}
	
	/**
	 * The background poller; once set it is never cleared, so it is started at most once per
	 * instance.
	 */
	private volatile Thread activationThread = null;
	/**
	 * Non-null while the context is active; the first check in activateContext makes repeated
	 * calls no-ops.
	 */
	private volatile IContextActivation activation;
	public void activateContext()
	{
		if (activation != null)
		{
			return;
		}
		
		synchronized(syncObject)
		{
			// If the workbench is not up and no poller exists yet, this starts one and returns
			// without activating.
			if(!PlatformUI.isWorkbenchRunning() && activationThread == null)
			{
				// Wait in the background until the workbench is up, then retry
				Runnable treeActivator = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Polls once a second; an interrupt ends the wait early, and the
							// running check after the loop decides whether to call activateContext
							// again.
							while(!PlatformUI.isWorkbenchRunning() && activation == null)
							{
								Thread.sleep(1000);
							}
						}
						catch (InterruptedException e)
						{
						}
						
						if(PlatformUI.isWorkbenchRunning())
						{
							if (activation == null)
								activateContext();
						}
					}
				};
				
				// A daemon thread, so the poll does not keep the JVM alive at shutdown.
				activationThread = new Thread(treeActivator, "NK Context Activation");
				activationThread.setDaemon(true);
				activationThread.start();
				return;
			}
		}

		// The context service is used only on the UI thread; calls from other threads are reposted
		// through asyncExec and return at once.
		if (Display.getCurrent() == null)
		{
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					activateContext();					
				}
			});
			return;
		}

		if (activation == null)
		{
			IContextService contextService = PlatformUI.getWorkbench().getService(IContextService.class);
	
			if(contextService != null)
			{
				activation = contextService.activateContext("nk.global.context"); //Adding the activation of a context
			}
		}
	}
	
	public void deactivateContext()
	{
		// The same UI-thread rule applies here; clearing activation afterwards lets a later
		// activateContext activate the context again.
		if (Display.getCurrent() == null)
		{
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					deactivateContext();					
				}
			});
			return;
		}

		if (activation != null)
		{
			IContextService contextService = PlatformUI.getWorkbench().getService(IContextService.class);
			if(contextService != null)
			{
				contextService.deactivateContext(activation);
			}
			activation = null;
		}
	}
	

	public void close()
	{
		// When removal is disabled, the node stays attached and its context stays active.
		if(isRemoveEnabled())
		{
			deactivateContext();
			getParent().removeChild(this, true);
		}
	}

	public boolean isRemoveEnabled()
	{
		NKActivator activator = NKActivator.getDefault();
		// With no activator instance, removal is allowed.
		if(activator != null)
		{
			return activator.isAllNKClosed();
		}
		return true;
	}
	
	public static final String CATEGORY = "NK Router";
	
	public String getCategory()
	{
		return CATEGORY;
	}
	
	public ImageDescriptor getImageDescriptor(int imageType)
	{
		return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.nk.rice", "icons/NKIcon.png");
	}

	@Override
	public String getDisplayName()
	{
		return "Router Utilities";
	}

	/**
	 * A launcher that also supplies the help context id passed to its constructor.
	 */
	public static class ActionLauncherWithHelp extends ActionLauncherTreeObject implements IHelpProvider
	{
		private String helpContext;
		
		public ActionLauncherWithHelp(IAction action, String helpContext)
		{
			super(action);
			this.helpContext = helpContext;
		}

		@Override
		public String getContextID()
		{
			return helpContext;
		}
	}

	@Override
	public String getContextID()
	{
		return "com.tallarix.nk.rice.NK-Router";
	}
}
