/*
 * Stand-in for the GDP data library's SendDialog: asks, then sends a device's data to the live
 * device behind the IPS.
 */
package com.tallarix.phoenix.gdpdatasupport.send;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.NKDeviceImpl;

import java.awt.Frame;
import java.io.IOException;

import javax.swing.JOptionPane;

public class SendDialog
{
	private final INKDevice device;

	public SendDialog(INKDevice device)
	{
		this.device = device;
	}

	/** Runs on the EDT: asks, sends (which clears the modified flag) or reports why it cannot. */
	public void createDialog(Frame owner)
	{
		String name = device.getGDPDeviceInfo() == null ? device.getPrimaryIdentifier() : device.getGDPDeviceInfo().getName();
		if (JOptionPane.showConfirmDialog(owner, "Send modified data to " + name + "?", "Send", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		if (!(device instanceof NKDeviceImpl) || !device.isOnline()) {
			JOptionPane.showMessageDialog(owner, name + " is not a live device: nothing was sent.", "Send", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			((NKDeviceImpl) device).send();
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(owner, "Unable to send to " + name + ": " + e.getMessage(), "Send", JOptionPane.ERROR_MESSAGE);
		}
	}
}
