/*
 * Stand-in for the dashboard suite's IdentifiableObjectEditorInput: an editor input that tracks an
 * identifiable object by its primary identifier and re-resolves it from the registry.
 */
package com.tallarix.rice.dashboardsuite.editor;

import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistry;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class IdentifiableObjectEditorInput implements IEditorInput, IDelayedInput
{
	private final String primaryId;

	private volatile IIdentifiableObject object;

	/** The object's last known name, kept while the object is gone. */
	private volatile String name;

	private final List<IDelayedInputListener> pending = new ArrayList<>();

	private final Consumer<IIdentifiableObject> waiter = o -> {
		if (Objects.equals(getPrimaryIdentifier(), o.getPrimaryIdentifier())) {
			objectRegistered(o);
		}
	};

	public IdentifiableObjectEditorInput(IIdentifiableObject object)
	{
		this.object = object;
		this.primaryId = object == null ? null : object.getPrimaryIdentifier();
	}

	private static IdentifiableObjectRegistry registry()
	{
		return IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry();
	}

	public IIdentifiableObject getIdentifiableObject()
	{
		return object;
	}

	public String getPrimaryIdentifier()
	{
		return primaryId;
	}

	/** Resolves the object again by id from the registry. */
	public void refreshInput()
	{
		object = registry().findIdentifiableObject(primaryId);
	}

	/** True while the object is resolved and still registered (not closed). */
	@Override
	public boolean isIntialized()
	{
		IIdentifiableObject o = object;
		return o != null && registry().findIdentifiableObject(primaryId) == o;
	}

	@Override
	public void addDelayedInputListener(IDelayedInputListener listener)
	{
		if (isIntialized()) {
			listener.inputInitialized(this);
			return;
		}
		synchronized (pending) {
			if (!pending.contains(listener)) {
				pending.add(listener);
			}
		}
		registry().addRegistrationListener(waiter);
		IIdentifiableObject o = registry().findIdentifiableObject(primaryId);
		if (o != null) {
			objectRegistered(o);
		}
	}

	@Override
	public void removeDelayedInputListener(IDelayedInputListener listener)
	{
		synchronized (pending) {
			pending.remove(listener);
			if (!pending.isEmpty()) {
				return;
			}
		}
		registry().removeRegistrationListener(waiter);
	}

	private void objectRegistered(IIdentifiableObject o)
	{
		IDelayedInputListener[] told;
		synchronized (pending) {
			object = o;
			told = pending.toArray(new IDelayedInputListener[0]);
			pending.clear();
		}
		registry().removeRegistrationListener(waiter);
		for (IDelayedInputListener l : told) {
			l.inputInitialized(this);
		}
	}

	/** The editor closed: pending listeners are dropped. */
	public void editorClosed()
	{
		synchronized (pending) {
			pending.clear();
		}
		registry().removeRegistrationListener(waiter);
	}

	private Object target()
	{
		IIdentifiableObject o = object;
		return o == null ? null : o.getObject();
	}

	@Override
	public String getName()
	{
		Object t = target();
		String current = t instanceof TreeObject ? ((TreeObject) t).getDisplayName() : null;
		if (current != null && !current.isEmpty()) {
			name = current;
		}
		String known = name != null ? name : primaryId;
		return known == null ? "" : known;
	}

	@Override
	public ImageDescriptor getImageDescriptor()
	{
		Object t = target();
		return t instanceof IImageDescriptorProvider ? ((IImageDescriptorProvider) t).getImageDescriptor(16) : null;
	}

	@Override
	public boolean exists()
	{
		return true;
	}

	@Override
	public IPersistableElement getPersistable()
	{
		return null;
	}

	@Override
	public String getToolTipText()
	{
		return getName();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter)
	{
		return null;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof IdentifiableObjectEditorInput && Objects.equals(primaryId, ((IdentifiableObjectEditorInput) o).primaryId);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(primaryId);
	}
}
