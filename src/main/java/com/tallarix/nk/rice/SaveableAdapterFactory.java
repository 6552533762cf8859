/*
 * Adapter factory that turns saveable NK tree objects into Eclipse Saveable or ISaveablePart
 * objects by delegating to the tree object's own getSaveable and getSaveablePart; any other object
 * or adapter type yields null.
 */
package com.tallarix.nk.rice;

import com.tallarix.nk.rice.tree.AbstractSaveableNKTreeObject;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.Saveable;

public class SaveableAdapterFactory implements IAdapterFactory
{
	public SaveableAdapterFactory()
	{

	}

	/**
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object,
	 *      java.lang.Class)
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType)
	{

		if (!(adaptableObject instanceof AbstractSaveableNKTreeObject)) {
			return null;
		}

		// isAssignableFrom also matches supertypes of the requested type, so a request for
		// Object.class gets the Saveable, because this branch is checked first.
		if (adapterType.isAssignableFrom(Saveable.class)) {
			return ((AbstractSaveableNKTreeObject) adaptableObject).getSaveable();
		} else if (adapterType.isAssignableFrom(ISaveablePart.class)) {
			return ((AbstractSaveableNKTreeObject) adaptableObject).getSaveablePart();
		} else {
			// Unsupported adapter object type.
			return null;
		}
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
	 */
	public Class[] getAdapterList()
	{
		return new Class[] {
				Saveable.class,
				ISaveablePart.class
		};
	}
}
