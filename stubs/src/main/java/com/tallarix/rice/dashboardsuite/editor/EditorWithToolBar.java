/*
 * Stand-in for the dashboard suite's EditorWithToolBar: an editor base that puts a tool bar row
 * above the content built by createEditorPartControl.
 */
package com.tallarix.rice.dashboardsuite.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.part.EditorPart;

public abstract class EditorWithToolBar extends EditorPart
{
	public EditorWithToolBar()
	{
	}

	@Override
	public void createPartControl(Composite parent)
	{
		Composite top = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = layout.marginHeight = layout.verticalSpacing = 0;
		top.setLayout(layout);
		new ToolBar(top, SWT.FLAT | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Composite content = new Composite(top, SWT.NONE);
		content.setLayout(new FillLayout());
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createEditorPartControl(content);
	}

	/** Builds the editor's content inside parent, which has a FillLayout. */
	public abstract void createEditorPartControl(Composite parent);
}
