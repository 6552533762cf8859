/*
 * Stand-in for the NK library's NKDeviceImpl: a device behind the IPS, its pages read from and
 * written to the IPS device stand-in over the IPS link.
 */
package com.tallarix.nk.model;

import com.codan.ipscomms.IPSConnection;
import com.codan.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NKDeviceImpl extends AbstractNKDevice
{
	private final IPSConnection ipscomms;

	private final String key;

	private final String primaryId;

	private final int status;

	private final String statusMessage;

	private volatile boolean removed;

	NKDeviceImpl(IPSConnection ipscomms, String key, String primaryId, GDPDeviceInfo info, int status, String statusMessage, String[] pageNames)
	{
		this.ipscomms = ipscomms;
		this.key = key;
		this.primaryId = primaryId;
		this.status = status;
		this.statusMessage = statusMessage;
		this.info = info;
		setData(new GDPDeviceData(pageNames, i -> {
			GDPPageData page = new GDPPageData(pageNames[i]);
			ipscomms.request("PAGE " + key + " " + i, null).forEach(page::parseLine);
			return page;
		}));
	}

	public IPSConnection getIpscomms()
	{
		return ipscomms;
	}

	@Override
	public String getPrimaryIdentifier()
	{
		return primaryId;
	}

	/** The status the IPS gave in its device list. */
	@Override
	public int getStatus()
	{
		return status;
	}

	@Override
	public String getStatusMessage()
	{
		return statusMessage;
	}

	@Override
	public boolean isOnline()
	{
		return !removed && ipscomms.isOnline();
	}

	/** Writes every page to the live device (the IPS keeps the values) and clears the modified flag. */
	public void send() throws IOException
	{
		GDPDeviceData data = getGDPDeviceData();
		for (int i = 0; i < data.getNumPages(); i++) {
			GDPPageData page = data.getPage(i, false);
			if (page == null) {
				throw new IOException("Unable to read page " + data.getPageNames()[i]);
			}
			List<String> lines = new ArrayList<>();
			for (String p : page.getParameterNames()) {
				lines.add(p + "=" + page.getValue(p));
			}
			ipscomms.request("SET " + key + " " + i, lines);
		}
		data.setModified(false);
	}

	/** Called by the top device when it drops this device: it goes offline, then is removed. */
	void remove(NKTopDeviceImpl top)
	{
		removed = true;
		fireProperty("node-online", Boolean.TRUE, Boolean.FALSE);
		fire(l -> l.deviceRemoved(this));
		top.fire(l -> l.deviceRemoved(this));
	}
}
