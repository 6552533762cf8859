/*
 * Keeps a list of matchers, one for each configuration element of the custom node factory
 * extension point, and rebuilds it whole on every extension registry change. For a device, it
 * picks the matching element with the highest priority by family and device type number and
 * instantiates its class. The singleton is built when the class initializes.
 */
package com.tallarix.nk.rice.tree.impl;

import com.codan.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.rice.tree.ICustomNKNodeFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.Platform;

/**
 * This class manages the extensions to the "CustomNKNodeFactories" extension
 * point.
 *
 */
public class CustomNKNodeFactoryRegistry
{
	private static CustomNKNodeFactoryRegistry defaultRegistry = new CustomNKNodeFactoryRegistry();
	
	public static CustomNKNodeFactoryRegistry getDefault()
	{
		return defaultRegistry;
	}

	private CustomNKNodeFactoryRegistry()
	{
		reloadExtensions();
		
		// Any extension registry change rebuilds the whole list, under the same lock as lookups.
		// The listener is never removed.
		Platform.getExtensionRegistry().addRegistryChangeListener(new IRegistryChangeListener()
		{
			public void registryChanged(IRegistryChangeEvent event)
			{
				reloadExtensions();
			}
		});
	}
	
	private Collection<NKNodeFactoryMatcher> factories = new LinkedList<NKNodeFactoryMatcher>();
	
	/**
	 * Synchronized with the lookup, so a lookup never sees a half-rebuilt list.
	 */
	private synchronized void reloadExtensions()
	{
		factories.clear();
		
		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.tallarix.nk.rice.CustomNKNodeFactories");
		
		IExtension[] extensions = ep.getExtensions();
		
		for(int i = 0; i < extensions.length; i++)
		{
			IConfigurationElement[] elems = extensions[i].getConfigurationElements();
			
			for(int j = 0; j < elems.length; j++)
				factories.add(new NKNodeFactoryMatcher(elems[j]));
		}
	}

	/**
	 * Among matches, the highest "priority" wins, and ties go to the later element because of >=;
	 * for matches with priorities 5, 5 and 3, the second 5 is chosen. Each matching element needs
	 * a numeric priority attribute for parseInt. A new factory instance is created on every call,
	 * and null is returned when nothing matches.
	 */
	public synchronized ICustomNKNodeFactory getTreeObjectFactory(INKDevice device) throws CoreException
	{
		IConfigurationElement retElem = null;
		
		Iterator<NKNodeFactoryMatcher> it = factories.iterator();
		
		while(it.hasNext())
		{
			IConfigurationElement tmpElem = it.next().checkFor(device);
			
			if(tmpElem != null)
				if(retElem == null || Integer.parseInt(tmpElem.getAttribute("priority")) >= Integer.parseInt(retElem.getAttribute("priority")))
					retElem = tmpElem;
		}
		
		if(retElem != null)
			return (ICustomNKNodeFactory) retElem.createExecutableExtension("class");
		
		return null;
	}

	private class NKNodeFactoryMatcher
	{
		private IConfigurationElement elem;
		
		public NKNodeFactoryMatcher(IConfigurationElement elem)
		{
			this.elem = elem;
		}
		
		/**
		 * Matches only when the device has GDP info and both the "family" and "device" attributes
		 * parse to its family and type numbers. For example, family "3" and device "12" match only
		 * family 3, type 12. A missing or non-numeric attribute means no match.
		 */
		public IConfigurationElement checkFor(INKDevice device)
		{
			GDPDeviceInfo devInfo = device.getGDPDeviceInfo();
			
			if(devInfo == null)
				return null;
			
			int typeNum = devInfo.getDeviceTypeNum();
			
			int familyNum = devInfo.getFamilyNum();
			
			String familyNumber = elem.getAttribute("family");
			
			String typeNumber = elem.getAttribute("device");
			if(familyNumber == null || typeNumber == null)
				return null;
			
			try
			{
				if(familyNum != Integer.parseInt(familyNumber))
					return null;
				if(typeNum != Integer.parseInt(typeNumber))
					return null;
			}
			catch(NumberFormatException ex)
			{
				return null;
			}
			
			return elem;
		}
		
	}
}
