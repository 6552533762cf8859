/*
 * Stand-in for the dashboard suite's IEditableObject: a tree object that can open an editor.
 */
package com.tallarix.rice.dashboardsuite.editor;

import org.eclipse.ui.IEditorInput;

public interface IEditableObject
{
	String getDescription();

	String getEditorID();

	IEditorInput getEditorInput();

	boolean isEditorEnabled();
}
