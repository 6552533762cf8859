/*
 * Stand-in for the host's PreferenceStoreLocatorFactory: one user preference store, a file in the
 * host bundle's state area, saved after every change.
 */
package com.tallarix.rice.fileaccess.stores;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.FrameworkUtil;

public class PreferenceStoreLocatorFactory
{
	private static PreferenceStore store;

	public static IPreferenceStoreLocator getLocator()
	{
		return PreferenceStoreLocatorFactory::userStore;
	}

	private static synchronized PreferenceStore userStore()
	{
		if (store == null) {
			File file = Platform.getStateLocation(FrameworkUtil.getBundle(PreferenceStoreLocatorFactory.class)).append("user.prefs").toFile();
			PreferenceStore s = new PreferenceStore(file.getAbsolutePath());
			try {
				if (file.exists()) {
					s.load();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			s.addPropertyChangeListener(event -> {
				try {
					s.save();
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
			store = s;
		}
		return store;
	}
}
