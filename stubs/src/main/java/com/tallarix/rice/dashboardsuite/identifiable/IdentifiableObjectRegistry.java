/*
 * Stand-in for the dashboard suite's IdentifiableObjectRegistry: finds identifiable objects by
 * their (current) primary identifier; a later object with the same id replaces the earlier, closed
 * objects are dropped.
 */
package com.tallarix.rice.dashboardsuite.identifiable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class IdentifiableObjectRegistry
{
	private final List<IIdentifiableObject> objects = new ArrayList<>();

	private final CopyOnWriteArrayList<Consumer<IIdentifiableObject>> registrationListeners = new CopyOnWriteArrayList<>();

	private IIdentifiableObject[] snapshot()
	{
		synchronized (objects) {
			return objects.toArray(new IIdentifiableObject[0]);
		}
	}

	/** Registers the object (replacing one with the same id) and tells the registration listeners. */
	public void addIdentifiableObject(IIdentifiableObject obj)
	{
		String id = obj.getPrimaryIdentifier();
		List<IIdentifiableObject> replaced = new ArrayList<>();
		for (IIdentifiableObject o : snapshot()) {
			if (id != null && id.equals(o.getPrimaryIdentifier())) {
				replaced.add(o);
			}
		}
		synchronized (objects) {
			objects.removeIf(o -> o == obj || replaced.contains(o));
			objects.add(obj);
		}
		for (Consumer<IIdentifiableObject> l : registrationListeners) {
			l.accept(obj);
		}
	}

	public void removeIdentifiableObject(IIdentifiableObject obj)
	{
		synchronized (objects) {
			objects.removeIf(o -> o == obj);
		}
	}

	/** @return the latest registered object whose primary identifier is the id, or null */
	public IIdentifiableObject findIdentifiableObject(String primaryId)
	{
		if (primaryId == null) {
			return null;
		}
		IIdentifiableObject[] all = snapshot();
		for (int i = all.length - 1; i >= 0; i--) {
			if (Objects.equals(primaryId, all[i].getPrimaryIdentifier())) {
				return all[i];
			}
		}
		return null;
	}

	/** The listener is told of every object registered from now on, on the registering thread. */
	public void addRegistrationListener(Consumer<IIdentifiableObject> listener)
	{
		registrationListeners.addIfAbsent(listener);
	}

	public void removeRegistrationListener(Consumer<IIdentifiableObject> listener)
	{
		registrationListeners.remove(listener);
	}
}
