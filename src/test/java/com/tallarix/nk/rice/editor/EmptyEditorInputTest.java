/*
 * Checks that an EmptyEditorInput survives the workbench's save and restore: its persistable
 * writes into a memento, and the factory registered under its factory id rebuilds an existing
 * input with the same name.
 */
package com.tallarix.nk.rice.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.rice.NKActivator;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.Test;

class EmptyEditorInputTest
{
	@Test
	void anInputSavedByTheWorkbenchIsRebuiltByItsRegisteredFactory()
	{
		EmptyEditorInput input = new EmptyEditorInput("NK Switchboard", NKActivator.getDefault().getBundle().getEntry("icons/switchboard16.png"), true);
		XMLMemento memento = XMLMemento.createWriteRoot("input");
		input.getPersistable().saveState(memento);

		// The factory is looked up by the id the persistable names, so this fails unless that id
		// is registered with the workbench.
		IEditorInput restored = (IEditorInput) PlatformUI.getWorkbench().getElementFactory(input.getPersistable().getFactoryId()).createElement(memento);
		assertEquals("NK Switchboard", restored.getName());
		assertTrue(restored.exists());
	}
}
