/*
 * Stand-in for the web-config library's IdentifiableWebBasedEditor: a read-only editor showing the
 * configuration URL of a BasicWebConfigInput's element.
 */
package com.tallarix.httpconfig.rice.editor;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

public class IdentifiableWebBasedEditor extends EditorPart
{
	private Text text;

	@Override
	public void init(IEditorSite site, IEditorInput input)
	{
		setSite(site);
		setInput(input);
		setPartName(input.getName());
	}

	@Override
	public void createPartControl(Composite parent)
	{
		text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		IEditorInput input = getEditorInput();
		URL url = input instanceof BasicWebConfigInput ? ((BasicWebConfigInput) input).getElement().getConfigURL() : null;
		text.setText(url == null ? "No web configuration page" : "Web configuration page:\n" + url.toExternalForm());
	}

	@Override
	public void setFocus()
	{
		text.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor)
	{
	}

	@Override
	public void doSaveAs()
	{
	}

	@Override
	public boolean isDirty()
	{
		return false;
	}

	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}
}
