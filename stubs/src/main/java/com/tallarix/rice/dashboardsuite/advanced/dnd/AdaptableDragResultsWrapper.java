/*
 * Stand-in for the dashboard suite's AdaptableDragResultsWrapper: the drag-and-drop payload
 * wrapping one dragged IAdaptable (re-resolvable by id when identifiable).
 */
package com.tallarix.rice.dashboardsuite.advanced.dnd;

import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

public class AdaptableDragResultsWrapper
{
	private final IAdaptable adaptable;

	private final String primaryId;

	public AdaptableDragResultsWrapper(IAdaptable adaptable)
	{
		this.adaptable = adaptable;
		this.primaryId = adaptable instanceof IIdentifiableObject ? ((IIdentifiableObject) adaptable).getPrimaryIdentifier() : null;
	}

	public boolean isIdentifiableObject()
	{
		return adaptable instanceof IIdentifiableObject;
	}

	/** The class names the object adapts to: platform adapter types plus its own types. */
	public String[] getAdaptableTypes()
	{
		Set<String> types = new LinkedHashSet<>(Arrays.asList(Platform.getAdapterManager().computeAdapterTypes(adaptable.getClass())));
		addTypes(adaptable.getClass(), types);
		return types.toArray(new String[0]);
	}

	private static void addTypes(Class<?> c, Set<String> types)
	{
		if (c == null) {
			return;
		}
		types.add(c.getName());
		addTypes(c.getSuperclass(), types);
		for (Class<?> i : c.getInterfaces()) {
			addTypes(i, types);
		}
	}

	/**
	 * @param resolve true to look the object up again by id in the registry (when identifiable)
	 * @return the resolved object (the wrapped one when the registry has none), or the wrapped one
	 */
	public IAdaptable getAdaptable(boolean resolve)
	{
		if (resolve && isIdentifiableObject()) {
			IIdentifiableObject o = IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry().findIdentifiableObject(primaryId);
			if (o != null && o.getObject() instanceof IAdaptable) {
				return (IAdaptable) o.getObject();
			}
		}
		return adaptable;
	}
}
