/*
 * Stand-in for the web-config library's BasicWebConfigInput: the editor input of the web
 * configuration editor, wrapping one ISimpleWebConfigElement.
 */
package com.tallarix.httpconfig.rice.editor;

import com.tallarix.httpconfig.core.ISimpleWebConfigElement;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class BasicWebConfigInput implements IEditorInput
{
	private final ISimpleWebConfigElement element;

	public BasicWebConfigInput(ISimpleWebConfigElement element)
	{
		this.element = element;
	}

	public ISimpleWebConfigElement getElement()
	{
		return element;
	}

	@Override
	public boolean exists()
	{
		return true;
	}

	@Override
	public ImageDescriptor getImageDescriptor()
	{
		URL url = element.getIconURL();
		return url == null ? null : ImageDescriptor.createFromURL(url);
	}

	@Override
	public String getName()
	{
		String name = element.getDisplayName();
		return name == null ? "" : name;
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
		return adapter.isInstance(element) ? adapter.cast(element) : null;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof BasicWebConfigInput && ((BasicWebConfigInput) o).element.equals(element);
	}

	@Override
	public int hashCode()
	{
		return element.hashCode();
	}
}
