/*
 * Opens the switchboard editor in the active workbench page, either when run as a JFace action or
 * as an object-contribution delegate. The constructor fixes the label, tooltip and themed icon,
 * and run(IAction) forwards to run(). The selection and target-part callbacks do nothing.
 */
package com.tallarix.nk.rice.actions;

import com.tallarix.common.lnf.rice.theme.DBThemeManager;
import com.tallarix.nk.rice.NKActivator;
import com.tallarix.nk.rice.editor.EmptyEditorInput;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Opens the NK Switchboard editor. Unlike the global labels action it has no file form.
 */
public class LaunchSwitchboardAction extends Action implements IObjectActionDelegate
{
	public LaunchSwitchboardAction()
	{
		// The icon folder depends on the current icon theme and is read once here, when the action
		// is built.
		String theme = DBThemeManager.getIconThemeFolder();

		this.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.nk.rice", "icons/" + theme + "/switchboard.png"));
		this.setText("NK Switchboard");
		this.setToolTipText("Launch NK Switchboard");
	}

	public void run()
	{
		// MATCH_ID compares only the editor ID, so the input's values do not decide whether an
		// existing editor is reused.
		try {
			// MATCH_ID brings an open switchboard editor forward instead of opening a second one.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(new EmptyEditorInput("NK Switchboard", NKActivator.getDefault().getBundle().getEntry("icons/switchboard16.png"), true), "com.tallarix.nk.rice.editor.VCPEditor", true, IWorkbenchPage.MATCH_ID);
		} catch (PartInitException e) {
			// A failure to open is only printed, and run returns normally without telling the
			// caller.
			e.printStackTrace();
		}
	}

	/**
	 * The IAction passed in is ignored, so the delegate path opens the same editor as run().
	 */
	public void run(IAction action)
	{
		this.run();
	}

	/**
	 * The selection is not used, so the action opens the same editor whatever is selected.
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
	}
}
