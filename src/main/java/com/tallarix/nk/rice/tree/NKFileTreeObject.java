/*
 * Tree node for a device file opened from connection settings. A connected flag drives both the
 * default action and the node's place in the tree. Both constructors set the device and may
 * connect, which sets the flag and fires a "connectionState" property change. disconnect fires the
 * reverse change, replaces this node with a FilePlaceholder built from the current settings, and
 * then runs the saveable-aware close. The display name and primary identifier come from the
 * "node-name" and "node-id" settings. The element reports itself as not persistable, and its
 * saveState writes nothing.
 */
package com.tallarix.nk.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IUpdateableConnectable;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.NKFileDeviceImpl;
import com.tallarix.rice.dashboardsuite.actions.ConnectTreeObjectAction;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IMemento;

public class NKFileTreeObject extends AbstractSaveableNKTreeObject implements IConnectableTreeObject, IDisconnectableObject,
		IConditionallyPersistableElement, IUpdateableConnectable {

	private boolean connected = false;
	private ConnectionSettings settings;
	private IAction connectAction = new ConnectTreeObjectAction();
	private String editorID;

	/**
	 * Takes an already created device and always connects.
	 */
	public NKFileTreeObject(ConnectionSettings cs, INKDevice device, String editorID) {
		this.settings = cs;
		this.editorID = editorID;

		setNKDevice(device);
		connect();
	}

	/**
	 * settings must be assigned first, because getConnectionSettings reads that field to find the
	 * "file" setting; FilePlaceholder passes true for connect.
	 */
	public NKFileTreeObject(ConnectionSettings cs, boolean connect) {
		this.settings = cs;

		File file = new File(getConnectionSettings().getSetting("file"));
		INKDevice device = new NKFileDeviceImpl(file);
		setNKDevice(device);

		if (connect)
			connect();
	}

	@Override
	public IAction getDefaultAction() {
		// Until connected, the default action is the connect action; after that, the inherited
		// one.
		if (isConnected()) {
			return super.getDefaultAction();
		} else {
			return connectAction;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IPersistableElement#getFactoryId()
	 */
	@Override
	public String getFactoryId() {
		return "com.tallarix.rice.dashboardsuite.tree.CSTreeObjectElementFactory";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IPersistableElement#saveState(org.eclipse.ui.IMemento)
	 */
	@Override
	public void saveState(IMemento memento) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.tree.TreeObject#getPrimaryIdentifier()
	 */
	@Override
	public String getPrimaryIdentifier() {
		return getConnectionSettings().getSetting("node-id");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tallarix.common.connection.IUpdateableConnectable#updateConnectionSettings(com.tallarix.common.connection.
	 * ConnectionSettings)
	 */
	@Override
	public boolean updateConnectionSettings(ConnectionSettings newSettings) {
		// Always accepts the new settings. The device built from the old "file" setting is kept,
		// while a later disconnect builds its placeholder from the new settings.
		this.settings = newSettings;
		return true;
	}

	@Override
	public boolean isPersistable() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return connected;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.util.IDisconnectableObject#isDisconnectEnabled()
	 */
	@Override
	public boolean isDisconnectEnabled() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject#connect()
	 */
	@Override
	public void connect() {
		// Fires on every call, even when already connected, and always reports a change from false
		// to true.
		connected = true;
		firePropertyChange(new PropertyChangeEvent(this, "connectionState", false,
				true));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.util.IDisconnectableObject#disconnect()
	 */
	@Override
	public void disconnect() {
		connected = false;
		// Without a parent the flag is cleared, but no event, replacement or close happens.
		if (getParent() == null)
			return;

		firePropertyChange(new PropertyChangeEvent(this, "connectionState", true,
				false));
		// The replacement is announced before close, so the tree swaps in the placeholder before
		// this node's saveable is consulted.
		fireReplace(this, new FilePlaceholder(settings));
		close();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject#isAutoDetected()
	 */
	@Override
	public boolean isAutoDetected() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.tree.ICategorizable#getCategory()
	 */
	@Override
	public String getCategory() {
		return "NK Routers";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject#getConnectionSettings()
	 */
	@Override
	public ConnectionSettings getConnectionSettings() {
		return settings;
	}

	public String getDisplayName() {
		// Unlike FilePlaceholder, the name comes from the "node-name" setting rather than from the
		// file.
		return getConnectionSettings().getSetting("node-name");
	}

	public String getEditorID() {
		if (editorID != null) {
			return editorID;
		} else {
			return super.getEditorID();
		}

	}

	@Override
	public boolean isStatusSuppressed() {
		return true;
	}
}
