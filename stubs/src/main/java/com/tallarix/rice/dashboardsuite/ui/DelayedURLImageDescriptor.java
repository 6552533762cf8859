/*
 * Stand-in for the dashboard suite's DelayedURLImageDescriptor: loads an image from a URL in the
 * background, then notifies its listener.
 */
package com.tallarix.rice.dashboardsuite.ui;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

public class DelayedURLImageDescriptor extends DelayedImageDescriptor
{
	public DelayedURLImageDescriptor(URL url, ImageDescriptor placeholder, IDelayedImageListener listener)
	{
		super(placeholder, listener);
		if (url != null) {
			Job.createSystem("Load image " + url, monitor -> {
				try (InputStream in = url.openStream()) {
					ImageData data = new ImageData(in);
					setLoaded(ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? data : null));
				} catch (Exception e) {
					// stays on the placeholder
				}
			}).schedule();
		}
	}
}
