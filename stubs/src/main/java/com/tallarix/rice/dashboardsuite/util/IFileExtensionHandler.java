/*
 * Stand-in for the dashboard suite's IFileExtensionHandler: opens files of one extension (contributed to the
 * extension point com.tallarix.rice.dashboardsuite.fileExtensionHandlers).
 */
package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.core.runtime.CoreException;

public interface IFileExtensionHandler
{
	/** @return whether the file was handled */
	boolean openFile(String filePath) throws CoreException;
}
