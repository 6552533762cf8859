/*
 * Tree node for a global labels file named by the "file" connection setting, shown by its file
 * name with a fixed plugin icon. Its default action is a LaunchGlobalLabelsAction built once in
 * the constructor for that same File, so the action and getFile always refer to one file.
 */
package com.tallarix.nk.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.nk.rice.NKActivator;
import com.tallarix.nk.rice.actions.LaunchGlobalLabelsAction;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Tree Object representing a File Global Labels
 *
 */
public class GlobalLabelFileTreeObject extends TreeObject implements IImageDescriptorProvider, IActionProvider {

	private ConnectionSettings settings;
	private File file;
	private IAction action;

	public GlobalLabelFileTreeObject(ConnectionSettings settings) {
		this.settings = settings;
		this.file = new File(settings.getSetting("file"));
		this.action = new LaunchGlobalLabelsAction(file);
	}

	/*
	 * (non-Javadoc)
	 * @see com.tallarix.rice.dashboardsuite.tree.TreeObject#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return file.getName();
	}
	
	public File getFile() {
		return file;
	}
	
	/**
	 * The size argument is ignored; every size gets the same icon.
	 */
	public ImageDescriptor getImageDescriptor(int size) {
		return NKActivator.imageDescriptorFromPlugin("com.tallarix.nk.rice", "icons/global_labels.png");
	}

	@Override
	public IAction getDefaultAction() {
		return action;
	}
	

}
