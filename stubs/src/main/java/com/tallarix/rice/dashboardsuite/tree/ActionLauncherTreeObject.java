/*
 * Stand-in for the dashboard suite's ActionLauncherTreeObject: a tree leaf that runs an IAction
 * (name and icon from the action).
 */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public class ActionLauncherTreeObject extends TreeObject implements IActionProvider, IImageDescriptorProvider
{
	private final IAction action;

	public ActionLauncherTreeObject(IAction action)
	{
		this.action = action;
	}

	@Override
	public String getDisplayName()
	{
		String text = action.getText();
		return text == null ? "" : Action.removeMnemonics(text);
	}

	@Override
	public ImageDescriptor getImageDescriptor(int size)
	{
		return action.getImageDescriptor();
	}

	@Override
	public IAction getDefaultAction()
	{
		return action;
	}
}
