/*
 * Stand-in for the NK library's NKTopDeviceImpl: the IPS itself, reached over TCP (IPSConnection)
 * at the settings' "address" (host or host:port) and "port"; its children are the IPS's devices.
 */
package com.tallarix.nk.model;

import com.codan.ipscomms.IPSConnection;
import com.codan.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.common.connection.ConnectionSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Link work runs on the caller's thread under one lock; events may come from the link's reader
 * thread and from the reconnect thread, which retries every 2 s while the link is wanted (connect
 * called, no disconnect since, not refused) but down.
 */
public class NKTopDeviceImpl extends AbstractNKDevice implements ITopNKDevice
{
	private static final int FAMILY = 9807;

	private static final int TYPE = 1004;

	private final Object link = new Object();

	private volatile ConnectionSettings settings;

	private volatile IPSConnection conn;

	private volatile boolean refused;

	private volatile NKDeviceImpl[] children = new NKDeviceImpl[0];

	private boolean wanted;

	private boolean retrying;

	public NKTopDeviceImpl(ConnectionSettings settings)
	{
		this.settings = settings;
		this.info = new GDPDeviceInfo("", FAMILY, TYPE, "IPS", null, false);
	}

	@Override
	public ConnectionSettings getSettings()
	{
		return settings;
	}

	@Override
	public String getPrimaryIdentifier()
	{
		return settings.getSetting("node-id");
	}

	@Override
	public INKDevice[] getDevices()
	{
		return children.clone();
	}

	@Override
	public boolean isOnline()
	{
		IPSConnection c = conn;
		return c != null && c.isOnline();
	}

	@Override
	public boolean isConnectionRefused()
	{
		return refused;
	}

	@Override
	public void connect(boolean force)
	{
		synchronized (link) {
			wanted = true;
			refused = false;
			if (conn == null) {
				open(force);
			}
		}
	}

	@Override
	public void disconnect()
	{
		synchronized (link) {
			wanted = false;
			refused = false;
			close();
		}
	}

	/** Lists the devices again; reconnects when the link is wanted but down. */
	@Override
	public void reload()
	{
		synchronized (link) {
			if (conn != null) {
				dropChildren();
				listDevices(conn);
			}
			else if (wanted && !refused) {
				open(false);
			}
		}
	}

	@Override
	public boolean update(ConnectionSettings newSettings)
	{
		synchronized (link) {
			ConnectionSettings old = settings;
			settings = newSettings;
			boolean moved = !Objects.equals(old.getSetting("address"), newSettings.getSetting("address"))
					|| !Objects.equals(old.getSetting("port"), newSettings.getSetting("port"));
			if (moved && conn != null) {
				close();
				open(false);
			}
		}
		return true;
	}

	/** Opens the link (under the lock): refused, failed (then retried) or up with its devices listed. */
	private void open(boolean force)
	{
		String host = settings.getSetting("address");
		String port = settings.getSetting("port");
		int colon = host == null ? -1 : host.lastIndexOf(':');
		if (colon > 0 && host.indexOf(':') == colon) {
			port = host.substring(colon + 1);
			host = host.substring(0, colon);
		}
		IPSConnection c;
		try {
			c = IPSConnection.open(host, Integer.parseInt(port == null ? "5000" : port.trim()), force, this::lost);
		}
		catch (IOException | RuntimeException e) {
			retry();
			return;
		}
		if (c == null) {
			refused = true;
			fireProperty("node-online", Boolean.FALSE, Boolean.FALSE);
			return;
		}
		conn = c;
		GDPDeviceInfo old = info;
		info = new GDPDeviceInfo(c.getIpsName(), FAMILY, TYPE, "IPS", null, false);
		fireProperty("node-online", Boolean.FALSE, Boolean.TRUE);
		if (!Objects.equals(old.getName(), c.getIpsName())) {
			fireProperty("node-name", old.getName(), c.getIpsName());
		}
		listDevices(c);
	}

	/**
	 * Asks the IPS for its devices ("LIST": one line a device, tab-separated: key, name, family,
	 * type, type name, serial, boot flag, status, status message, page names...) and adds one child
	 * for each.
	 */
	private void listDevices(IPSConnection c)
	{
		List<NKDeviceImpl> list = new ArrayList<>();
		try {
			for (String line : c.request("LIST", null)) {
				String[] f = line.split("\t", -1);
				GDPDeviceInfo devInfo = new GDPDeviceInfo(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], f[5], "true".equals(f[6]));
				list.add(new NKDeviceImpl(c, f[0], getPrimaryIdentifier() + "/" + f[0], devInfo, Integer.parseInt(f[7]), f[8], Arrays.copyOfRange(f, 9, f.length)));
			}
		}
		catch (IOException | RuntimeException e) {
			return;
		}
		children = list.toArray(new NKDeviceImpl[0]);
		for (NKDeviceImpl child : list) {
			fire(l -> l.deviceAdded(child));
		}
	}

	/** Closes the link (under the lock): offline, children removed. */
	private void close()
	{
		IPSConnection c = conn;
		conn = null;
		if (c != null) {
			c.close();
		}
		fireProperty("node-online", c != null, Boolean.FALSE);
		dropChildren();
	}

	private void dropChildren()
	{
		NKDeviceImpl[] old = children;
		children = new NKDeviceImpl[0];
		for (NKDeviceImpl child : old) {
			child.remove(this);
		}
	}

	/** The reader thread's report that the link c went down. */
	private void lost(IPSConnection c)
	{
		synchronized (link) {
			if (conn == c) {
				close();
				retry();
			}
		}
	}

	/** Starts the reconnect thread (under the lock) when the link is wanted and none runs. */
	private void retry()
	{
		if (!wanted || refused || retrying) {
			return;
		}
		retrying = true;
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(2000);
				}
				catch (InterruptedException e) {
					return;
				}
				synchronized (link) {
					if (wanted && !refused && conn == null) {
						open(false);
					}
					if (!wanted || refused || conn != null) {
						retrying = false;
						return;
					}
				}
			}
		}, "NK IPS reconnect " + getPrimaryIdentifier());
		t.setDaemon(true);
		t.start();
	}
}
