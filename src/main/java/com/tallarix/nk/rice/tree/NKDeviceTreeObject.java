/*
 * Tree node for a live NK device. It maps the device's online state, IPS heartbeat, boot mode and
 * status code onto a status value with matching messages, and embeds a Swing editor for the
 * device. Save support comes from AbstractSaveableNKTreeObject, and an optional editor ID
 * overrides the inherited one. Refresh is reported as disabled and does nothing.
 */
package com.tallarix.nk.rice.tree;

import com.codan.ipscomms.IPSConnection;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.NKDeviceImpl;
import com.tallarix.nk.rice.NKActivator;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProviderSwing;
import com.tallarix.rice.dashboardsuite.util.IRefreshableObject;

import java.awt.Component;

import javax.swing.JComponent;

import org.w3c.dom.Element;

public class NKDeviceTreeObject extends AbstractSaveableNKTreeObject
		implements IEmbeddedEditorProviderSwing, IRefreshableObject {
	private String editorID = null;

	public NKDeviceTreeObject(INKDevice device, String editorID) {
		this.editorID = editorID;
		// setNKDevice also queues creation of the saveable on the UI thread.
		setNKDevice(device);
	}

	public NKDeviceTreeObject(INKDevice device) {
		this(device, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tallarix.rice.dashboardsuite.tree.IStatusProvider#getStatus()
	 */
	@Override
	public int getStatus() {
		// Returns 3 for a closed node, for an unknown code, and for an offline device without a
		// live connection. Returns 2 for boot mode, for device codes 2 and 3, and for an offline
		// device whose connection still reports online. Device codes 0 and 1 pass through.
		if (isClosed()) {
			return 3;
		} else if (!getNKDevice().isOnline()) {
			INKDevice dev = getNKDevice();
			boolean hasLostHeartbeat = false;
			// Only NKDeviceImpl exposes an IPS connection, so any other offline device gives 3;
			// for example, an offline NKDeviceImpl with a non-null, online connection gives 2.
			if (dev instanceof NKDeviceImpl) {
				IPSConnection conn = ((NKDeviceImpl)dev).getIpscomms();
				hasLostHeartbeat = conn!=null && conn.isOnline();
			}
			return hasLostHeartbeat ? 2 : 3;
		}

		else if (getNKDevice().getGDPDeviceInfo().isBootMode()) {
			return 2;
		}

		// Codes 2 and 3 both collapse to 2, and any code outside 0 to 3 yields 3.
		switch (getNKDevice().getStatus()) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 2;
		default:
			return 3;
		}
	}

	public String getStatusMessage() {
		// Unlike getStatus this does not check isClosed, so a closed but online device still
		// reports its own message.
		if (!getNKDevice().isOnline()) {
			return "Device Offline";
		} else if (getNKDevice().getGDPDeviceInfo().isBootMode()) {
			return "Boot Mode";
		}
		return getNKDevice().getStatusMessage();
	}

	public String getEditorID() {

		if (editorID != null) {
			return editorID;
		} else {
			return super.getEditorID();
		}

	}

	@Override
	public Component[] createContents(Element memento) {
		INKDevice device = getNKDevice();
		// Without a device or a memento no editor is created, and null is returned; null is also
		// returned when the service does not produce a GDPDataEditor.
		if (device != null && memento != null) {

			JComponent c = NKActivator.getDefault().getEditorService().createEditor(device);
			if (c != null && c instanceof GDPDataEditor) {
				((GDPDataEditor) c).updatePanels();

				// The editor component is named only when the device reports a name.
				if (device.getGDPDeviceInfo().getName() != null) {
					c.setName(device.getGDPDeviceInfo().getName());
				}
				return new Component[] { c };
			}

		}
		return null;

	}

	@Override
	public boolean isRefreshEnabled() {
		return false;
	}

	@Override
	public void refresh() {
	}

}
