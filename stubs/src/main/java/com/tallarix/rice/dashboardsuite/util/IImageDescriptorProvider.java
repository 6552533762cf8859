/*
 * Stand-in for the dashboard suite's IImageDescriptorProvider: supplies a tree node's icon.
 */
package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.jface.resource.ImageDescriptor;

public interface IImageDescriptorProvider
{
	ImageDescriptor getImageDescriptor(int size);
}
