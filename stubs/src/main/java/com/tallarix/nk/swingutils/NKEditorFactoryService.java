/*
 * Stand-in for the NK library's NKEditorFactoryService: builds the Swing editor of a device.
 */
package com.tallarix.nk.swingutils;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;

import javax.swing.JComponent;

public class NKEditorFactoryService
{
	/** A GDPDataEditor when the device has GDP data, else null. */
	public JComponent createEditor(INKDevice device)
	{
		return device != null && device.getGDPDeviceData() != null ? new GDPDataEditor(device) : null;
	}
}
