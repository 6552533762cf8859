/*
 * Stands in the tree for a device file that has not been opened, shown by its file name with a
 * disconnected icon. Its default action is a connect action. When the "file-extension" setting is
 * "cbd", connect builds a file-backed device and asks the custom factory registry for a matching
 * node factory. It then replaces itself in the tree with the resulting node, falling back to an
 * NKFileTreeObject. It always reports itself as not connected and not disconnectable.
 */
package com.tallarix.nk.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.NKFileDeviceImpl;
import com.tallarix.nk.rice.tree.impl.CustomNKNodeFactoryRegistry;
import com.tallarix.rice.dashboardsuite.actions.ConnectTreeObjectAction;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class FilePlaceholder extends TreeObject implements IDisconnectableObject, IImageDescriptorProvider,
		IActionProvider {

	private ConnectionSettings cs;
	private IAction action = new ConnectTreeObjectAction();
	private File file;

	public FilePlaceholder(ConnectionSettings settings) {
		this.cs = settings;
		// The "file" setting is read once here, so later changes to the settings object do not
		// change this placeholder's file.
		this.file = new File(cs.getSetting("file"));
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean isDisconnectEnabled() {
		return false;
	}

	@Override
	public void connect() {
		// Without a parent there is no tree position to replace, so connect does nothing.
		if (getParent() == null) return;
		String ext = cs.getSetting("file-extension");
		// Any other extension, null included, leaves the placeholder in place.
		if ("cbd".equals(ext)) {
			TreeObject treeObj = null;
			try {
				INKDevice device = new NKFileDeviceImpl(file);
				try {
					ICustomNKNodeFactory nodeFactory =	CustomNKNodeFactoryRegistry.getDefault().getTreeObjectFactory(device);
					if (nodeFactory!=null) {
						treeObj = nodeFactory.getNKTreeObject(cs, device);
					}
					else {
						// Fallback when no factory is registered for the device or the registry
						// throws a CoreException; the (cs, true) constructor builds its own device
						// from the "file" setting and connects at once.
						treeObj = new NKFileTreeObject(cs, true);
					}
				}
				catch (CoreException e) {
					treeObj = new NKFileTreeObject(cs, true);
				}
				
				fireReplace(this, treeObj);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

		}
	}

	@Override
	public void disconnect() {
		/* not applicable */
	}

	@Override
	public String getDisplayName() {
		return file.getName();
	}

	@Override
	public ImageDescriptor getImageDescriptor(int size) {
		return  AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.nk.rice", "/icons/status/nk-dis.gif");
	}

	@Override
	public IAction getDefaultAction() {
		return action;
	}
}
