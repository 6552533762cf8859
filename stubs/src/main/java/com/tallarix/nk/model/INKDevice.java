/*
 * Stand-in for the NK library's INKDevice: an NK router or sub-device with its identity, paged
 * data, child devices, status, listeners and smart paste.
 */
package com.tallarix.nk.model;

import com.codan.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;

import java.net.URL;

public interface INKDevice
{
	enum SmartPasteReturn
	{
		SUCCESS, DEVICE_MISMATCH, NO_DATA
	}

	GDPDeviceInfo getGDPDeviceInfo();

	/** The paged data, or null for a device without any (the IPS itself). */
	GDPDeviceData getGDPDeviceData();

	String getPrimaryIdentifier();

	INKDevice[] getDevices();

	boolean isOnline();

	/** A device's own icon, or null to use the image service's. */
	URL getIconURL();

	int getStatus();

	String getStatusMessage();

	/** Reads the device again from its source. */
	void reload();

	/**
	 * Copies the source's page data (pages: the page indexes, null for all) into this device when
	 * the families match and marks this device modified.
	 */
	SmartPasteReturn pasteFrom(INKDevice source, int[] pages);

	void addNKDeviceListener(INKDeviceListener listener);

	void removeNKDeviceListener(INKDeviceListener listener);
}
