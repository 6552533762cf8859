/*
 * Stand-in for the dashboard host's workbench advisor: one window with the host perspective, a File
 * menu (Open..., Save, Save As, Exit) and a main toolbar; restores the saved products and opens the
 * files named on the command line at start, saves the products at shutdown.
 */
package com.tallarix.rice.dashboardsuite.host;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.util.IFileExtensionHandler;

import java.io.File;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class HostWorkbenchAdvisor extends WorkbenchAdvisor
{
	public static final String HANDLER_POINT = "com.tallarix.rice.dashboardsuite.fileExtensionHandlers";

	public HostWorkbenchAdvisor()
	{
	}

	@Override
	public void initialize(IWorkbenchConfigurer configurer)
	{
		super.initialize(configurer);
		configurer.setSaveAndRestore(true);
	}

	@Override
	public String getInitialWindowPerspectiveId()
	{
		return HostPerspective.ID;
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
	{
		return new WorkbenchWindowAdvisor(configurer)
		{
			@Override
			public void preWindowOpen()
			{
				getWindowConfigurer().setShowCoolBar(true);
				getWindowConfigurer().setTitle("Dashboard");
			}

			@Override
			public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBarConfigurer)
			{
				return new HostActionBarAdvisor(actionBarConfigurer);
			}
		};
	}

	/** Restores the saved products, then hands the files named as arguments to their handlers. */
	@Override
	public void postStartup()
	{
		super.postStartup();
		try {
			Activator.getDefault().getProductTreeManager().restoreState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (String arg : Platform.getApplicationArgs()) {
			File file = new File(arg);
			if (file.isFile()) {
				openFile(file);
			}
		}
	}

	/** Hands the file to the IFileExtensionHandler contributed for its extension. */
	public static boolean openFile(File file)
	{
		String name = file.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(HANDLER_POINT)) {
			String handled = e.getAttribute("extension");
			if (handled != null && handled.replaceFirst("^\\.", "").equalsIgnoreCase(ext)) {
				try {
					return ((IFileExtensionHandler) e.createExecutableExtension("class")).openFile(file.getAbsolutePath());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return false;
	}

	/** Saves the persistable products before the workbench and the plug-ins go down. */
	@Override
	public boolean preShutdown()
	{
		try {
			Activator.getDefault().getProductTreeManager().saveState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.preShutdown();
	}

	/** Adds a product for a file: FILE settings with file, file-extension, node-id and node-name. */
	public static Object addFileProduct(File file)
	{
		String name = file.getName();
		ConnectionSettings cs = new ConnectionSettings("FILE");
		cs.setPersistentSetting("file", file.getAbsolutePath());
		cs.setPersistentSetting("file-extension", name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		cs.setPersistentSetting("node-id", file.getAbsolutePath());
		cs.setPersistentSetting("node-name", name);
		return Activator.getDefault().getProductTreeManager().addProduct(cs, false);
	}

	private static class HostActionBarAdvisor extends ActionBarAdvisor
	{
		private Action open;

		private ActionFactory.IWorkbenchAction save;

		private ActionFactory.IWorkbenchAction saveAs;

		private ActionFactory.IWorkbenchAction quit;

		HostActionBarAdvisor(IActionBarConfigurer configurer)
		{
			super(configurer);
		}

		@Override
		protected void makeActions(IWorkbenchWindow window)
		{
			open = new Action("&Open...")
			{
				@Override
				public void run()
				{
					String path = new FileDialog(window.getShell(), SWT.OPEN).open();
					if (path != null) {
						addFileProduct(new File(path));
					}
				}
			};
			save = ActionFactory.SAVE.create(window);
			saveAs = ActionFactory.SAVE_AS.create(window);
			quit = ActionFactory.QUIT.create(window);
			register(save);
			register(saveAs);
			register(quit);
		}

		@Override
		protected void fillMenuBar(IMenuManager menuBar)
		{
			MenuManager file = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
			file.add(open);
			file.add(save);
			file.add(saveAs);
			file.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
			file.add(new Separator());
			file.add(quit);
			menuBar.add(file);
			menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		}

		@Override
		protected void fillCoolBar(ICoolBarManager coolBar)
		{
			coolBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		}
	}
}
