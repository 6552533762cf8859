/*
 * Wraps a name, an image URL and an exists flag as an editor input that can persist itself.
 * saveState writes the three values under fixed keys. getFactoryId names EmptyEditorInputFactory,
 * whose createElement builds an instance with the no-arg constructor and then calls restoreState
 * to read the same keys back. The tooltip repeats the name.
 */
package com.tallarix.nk.rice.editor;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public class EmptyEditorInput implements IEditorInput, IPersistableElement {
	private String name;
	private URL imageURL;
	private ImageDescriptor desc;
	private boolean exists;
	
	
	// need a no-arg constructor for restoring from memento (xml save of state)
	public EmptyEditorInput() {
		
	}
	
	/**
	 * The descriptor is built once here, and the URL is kept as well so saveState can store it as
	 * text.
	 */
	public EmptyEditorInput(String name, URL descURL, boolean exists) {
		this.name = name;
		this.imageURL = descURL;
		this.desc = ImageDescriptor.createFromURL(descURL);
		this.exists = exists;
	}

	/**
	 * Returns this for the two interfaces the class implements and null for any other class.
	 */
	public Object getAdapter(Class adapter) {
		if (IEditorInput.class.equals(adapter)) {
			return this;
		}
		else if (IPersistableElement.class.equals(adapter)) {
			return this;
		}
		return null;
	}

	public boolean exists() {
		return exists;
	}

	public ImageDescriptor getImageDescriptor() {
		return desc;
	}

	public String getName() {
		return name;
	}

	public IPersistableElement getPersistable() {
		return this;
	}

	public String getToolTipText() {
		return name;
	}


	public void saveState(IMemento memento) {
	     memento.putBoolean("exists", exists);
		 memento.putString("elemName", name);
		 // These keys must match the ones read in restoreState.
		 memento.putString("imageURL", imageURL.toExternalForm());		
	}

	public String getFactoryId() {
		return EmptyEditorInputFactory.ID;
	}

	/**
	 * Mirrors saveState and rebuilds the image descriptor. A malformed stored URL is only printed
	 * and leaves imageURL and the descriptor as they were.
	 */
	public void restoreState(IMemento memento) {
		exists = memento.getBoolean("exists");
		name = memento.getString("elemName");
		try {
			imageURL = new URL(memento.getString("imageURL"));
			desc = ImageDescriptor.createFromURL(imageURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
}
