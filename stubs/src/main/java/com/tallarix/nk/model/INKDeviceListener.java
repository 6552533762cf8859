/*
 * Stand-in for the NK library's INKDeviceListener. Properties: "modified", "node-status",
 * "node-icon", "node-name", "node-online". Events may come from any thread.
 */
package com.tallarix.nk.model;

public interface INKDeviceListener
{
	void propertyChanged(INKDevice device, String property, Object oldValue, Object newValue);

	void deviceAdded(INKDevice device);

	void deviceRemoved(INKDevice device);

	void deviceChanged(INKDevice device);
}
