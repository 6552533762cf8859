/*
 * Stand-in for the dashboard suite's TreeObjectWrapperAdapterFactory: an adapter factory,
 * registered for TreeObject, that adapts tree objects to one class they are instances of.
 */
package com.tallarix.rice.dashboardsuite.advanced.tree;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;

public class TreeObjectWrapperAdapterFactory implements IAdapterFactory
{
	private final Class<?> cls;

	public TreeObjectWrapperAdapterFactory(Class<?> cls)
	{
		this.cls = cls;
	}

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType)
	{
		return adapterType.isInstance(adaptableObject) ? adapterType.cast(adaptableObject) : null;
	}

	@Override
	public Class<?>[] getAdapterList()
	{
		return new Class<?>[] { cls };
	}

	public void register()
	{
		Platform.getAdapterManager().registerAdapters(this, TreeObject.class);
	}

	public void unregister()
	{
		Platform.getAdapterManager().unregisterAdapters(this, TreeObject.class);
	}
}
