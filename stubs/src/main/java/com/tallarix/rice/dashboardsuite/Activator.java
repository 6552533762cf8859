/*
 * Stand-in for the dashboard suite's plug-in activator: holds the ProductTreeManager and registers
 * it as an OSGi service.
 */
package com.tallarix.rice.dashboardsuite;

import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "com.tallarix.rice.dashboardsuite";

	private static Activator plugin;

	private final ProductTreeManager productTreeManager = new ProductTreeManager();

	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		plugin = this;
		context.registerService(ProductTreeManager.class, productTreeManager, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception
	{
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault()
	{
		return plugin;
	}

	public ProductTreeManager getProductTreeManager()
	{
		return productTreeManager;
	}
}
