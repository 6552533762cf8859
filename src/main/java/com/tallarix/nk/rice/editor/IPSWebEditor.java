package com.tallarix.nk.rice.editor;

import com.tallarix.httpconfig.rice.editor.IdentifiableWebBasedEditor;

import org.eclipse.ui.IEditorInput;

/** Web based editor with a fixed id; its part name is taken
*  from the editor input when one is set.
*/
public class IPSWebEditor extends IdentifiableWebBasedEditor {
	public static final String ID = "com.tallarix.nk.rice.editor.IPSWebEditor";
	
	/**
	 * When an input is set, its name replaces the stored part name. Only without an input does the
	 * superclass value apply.
	 */
	@Override
	public String getPartName() {
		final IEditorInput input = getEditorInput();
		if (input != null) {
			return input.getName();
		}
		return super.getPartName();
	}

}
