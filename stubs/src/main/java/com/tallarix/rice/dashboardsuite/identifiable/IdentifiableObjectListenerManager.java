/*
 * Stand-in for the dashboard suite's IdentifiableObjectListenerManager: holds the listeners of one
 * identifiable object and fires its events (a closed object leaves the registry first).
 */
package com.tallarix.rice.dashboardsuite.identifiable;

import org.eclipse.core.runtime.ListenerList;

public class IdentifiableObjectListenerManager
{
	private final IIdentifiableObject owner;

	private final ListenerList<IIdentifiableObjectListener> listeners = new ListenerList<>();

	public IdentifiableObjectListenerManager(IIdentifiableObject owner)
	{
		this.owner = owner;
	}

	public void addListener(IIdentifiableObjectListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(IIdentifiableObjectListener listener)
	{
		listeners.remove(listener);
	}

	public void removeAllListeners()
	{
		listeners.clear();
	}

	public void fireObjectClosed(IIdentifiableObject obj)
	{
		IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry().removeIdentifiableObject(obj);
		IdentifiableObjectEvent event = new IdentifiableObjectEvent(obj == null ? owner : obj);
		for (IIdentifiableObjectListener l : listeners) {
			l.objectClosed(event);
		}
	}

	public void fireIdentifiersChanged(IIdentifiableObject obj)
	{
		IdentifiableObjectEvent event = new IdentifiableObjectEvent(obj == null ? owner : obj);
		for (IIdentifiableObjectListener l : listeners) {
			l.identifiersChanged(event);
		}
	}
}
