/*
 * Stand-in for the dashboard suite's DelayedImageDescriptor: an image that becomes available later;
 * a placeholder stands in until then.
 */
package com.tallarix.rice.dashboardsuite.ui;

import org.eclipse.jface.resource.ImageDescriptor;

public abstract class DelayedImageDescriptor
{
	private final ImageDescriptor placeholder;

	private final IDelayedImageListener listener;

	private volatile ImageDescriptor loaded;

	protected DelayedImageDescriptor(ImageDescriptor placeholder, IDelayedImageListener listener)
	{
		this.placeholder = placeholder;
		this.listener = listener;
	}

	public boolean isReady()
	{
		return loaded != null;
	}

	/** The loaded image once ready, else the placeholder. */
	public ImageDescriptor getDescriptorToUse()
	{
		ImageDescriptor d = loaded;
		return d != null ? d : placeholder;
	}

	/** Called by the loader (any thread) when the image is there; tells the listener. */
	protected void setLoaded(ImageDescriptor descriptor)
	{
		loaded = descriptor;
		if (listener != null) {
			listener.imageReady(this);
		}
	}
}
