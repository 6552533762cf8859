/*
 * Stand-in for the host's IOUtils: per-user files and directories of a plug-in.
 */
package com.tallarix.rice.fileaccess.utils;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Plugin;

public class IOUtils
{
	/** The local file store of name inside the plug-in's state location. */
	public static IFileStore getUserPluginFileStore(String name, Plugin plugin)
	{
		return EFS.getLocalFileSystem().getStore(plugin.getStateLocation().append(name));
	}
}
