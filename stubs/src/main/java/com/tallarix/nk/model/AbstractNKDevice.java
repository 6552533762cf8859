/*
 * Part of the NK device model stand-in: what the device classes share (listeners, identity,
 * data with its "modified" forwarding, reload, smart paste).
 */
package com.tallarix.nk.model;

import com.codan.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.IntStream;

abstract class AbstractNKDevice implements INKDevice
{
	private final List<INKDeviceListener> listeners = new CopyOnWriteArrayList<>();

	protected volatile GDPDeviceInfo info;

	private GDPDeviceData data;

	/** Sets the data; its "modified" changes reach this device's listeners. */
	protected void setData(GDPDeviceData data)
	{
		this.data = data;
		data.addPropertyChangeListener(e -> {
			if ("modified".equals(e.getPropertyName())) {
				fireProperty("modified", e.getOldValue(), e.getNewValue());
			}
		});
	}

	@Override
	public GDPDeviceInfo getGDPDeviceInfo()
	{
		return info;
	}

	@Override
	public GDPDeviceData getGDPDeviceData()
	{
		return data;
	}

	@Override
	public INKDevice[] getDevices()
	{
		return new INKDevice[0];
	}

	@Override
	public URL getIconURL()
	{
		return null;
	}

	@Override
	public int getStatus()
	{
		return 0;
	}

	@Override
	public String getStatusMessage()
	{
		return "";
	}

	/** Reads every page again from the source and clears the modified flag. */
	@Override
	public void reload()
	{
		if (data != null) {
			for (int i = 0; i < data.getNumPages(); i++) {
				data.getPage(i, true);
			}
			data.setModified(false);
		}
	}

	@Override
	public SmartPasteReturn pasteFrom(INKDevice source, int[] pages)
	{
		GDPDeviceInfo from = source.getGDPDeviceInfo();
		if (from == null || info == null || from.getFamilyNum() != info.getFamilyNum()) {
			return SmartPasteReturn.DEVICE_MISMATCH;
		}
		GDPDeviceData src = source.getGDPDeviceData();
		if (src == null || data == null) {
			return SmartPasteReturn.NO_DATA;
		}
		int count = Math.min(src.getNumPages(), data.getNumPages());
		for (int i : pages != null ? pages : IntStream.range(0, count).toArray()) {
			GDPPageData in = i >= 0 && i < count ? src.getPage(i, false) : null;
			GDPPageData out = in != null ? data.getPage(i, false) : null;
			if (out == null) {
				return SmartPasteReturn.NO_DATA;
			}
			for (String p : in.getParameterNames()) {
				out.setValue(p, in.getValue(p));
			}
			data.pageChanged(i);
		}
		data.setModified(true);
		return SmartPasteReturn.SUCCESS;
	}

	@Override
	public void addNKDeviceListener(INKDeviceListener listener)
	{
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeNKDeviceListener(INKDeviceListener listener)
	{
		listeners.remove(listener);
	}

	/** Tells every listener; a failing listener does not stop the others. */
	protected void fire(Consumer<INKDeviceListener> event)
	{
		for (INKDeviceListener l : listeners) {
			try {
				event.accept(l);
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	protected void fireProperty(String property, Object oldValue, Object newValue)
	{
		fire(l -> l.propertyChanged(this, property, oldValue, newValue));
	}
}
