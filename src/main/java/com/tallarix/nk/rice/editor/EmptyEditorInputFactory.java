package com.tallarix.nk.rice.editor;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
* Simple factory that restores an {@link EmptyEditorInput}
* from the state saved in a memento.
*/
public class EmptyEditorInputFactory implements IElementFactory {
	/**
	 * getFactoryId returns this id, so a saved memento leads back to this factory.
	 */
	public static final String ID = "com.tallarix.nk.rice.editor.EmptyEditorInputFactory";

	/**
	 * Builds a blank input with the no-arg constructor, then fills it from the memento.
	 */
	public IAdaptable createElement(IMemento memento) {
		EmptyEditorInput input = new EmptyEditorInput();
		input.restoreState(memento);
		return input;
	}
}
