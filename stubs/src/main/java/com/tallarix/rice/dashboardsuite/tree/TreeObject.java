/*
 * Stand-in for the dashboard suite's TreeObject: the base node of the host product tree; it is
 * adaptable and fires change, replace, close and property events (from any thread).
 */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.model.WorkbenchAdapter;

public abstract class TreeObject implements IAdaptable
{
	private volatile TreeParent parent;

	private final ListenerList<IPropertyChangeListener> propertyListeners = new ListenerList<>();

	public abstract String getDisplayName();

	public TreeParent getParent()
	{
		return parent;
	}

	void setParent(TreeParent parent)
	{
		this.parent = parent;
	}

	/**
	 * This object when it is of the type, an IWorkbenchAdapter giving its display name and
	 * IImageDescriptorProvider image, else what the platform's adapter manager answers.
	 */
	@Override
	public <T> T getAdapter(Class<T> type)
	{
		if (type.isInstance(this)) {
			return type.cast(this);
		}
		if (type == IWorkbenchAdapter.class) {
			return type.cast(new WorkbenchAdapter() {
				@Override
				public ImageDescriptor getImageDescriptor(Object object)
				{
					return object instanceof IImageDescriptorProvider ? ((IImageDescriptorProvider) object).getImageDescriptor(16) : null;
				}

				@Override
				public String getLabel(Object object)
				{
					return getDisplayName();
				}
			});
		}
		return Platform.getAdapterManager().getAdapter(this, type);
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener)
	{
		propertyListeners.add(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener)
	{
		propertyListeners.remove(listener);
	}

	public void removeAllPropertyChangeListeners()
	{
		propertyListeners.clear();
	}

	/** Tells the tree that the object's label, icon or state changed. */
	public void fireChange(TreeObject obj)
	{
		ProductTreeManager.fireTreeChanged(obj, false);
	}

	/** Replaces old by replacement in old's parent. */
	public void fireReplace(TreeObject old, TreeObject replacement)
	{
		TreeParent p = old.getParent();
		if (p != null) {
			p.replaceChild(old, replacement);
		}
	}

	/** Tells that obj is closed: the identifiable registry drops it. */
	public void fireClosed(TreeObject obj)
	{
		if (obj instanceof IIdentifiableObject) {
			IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry().removeIdentifiableObject((IIdentifiableObject) obj);
		}
	}

	/** Tells the property listeners, then the parent, then the tree. */
	public void firePropertyChange(PropertyChangeEvent event)
	{
		for (IPropertyChangeListener l : propertyListeners) {
			l.propertyChange(event);
		}
		TreeParent p = parent;
		if (p != null) {
			p.handleChildPropertyChange(event);
		}
		ProductTreeManager.fireTreeChanged(this, false);
	}
}
