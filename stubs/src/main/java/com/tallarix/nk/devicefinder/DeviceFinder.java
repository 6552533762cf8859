/*
 * Stand-in for the NK library's DeviceFinder: lists the IPS devices that announce themselves by
 * UDP (com.tallarix.nk.ipsdevice.IPSDeviceServer) on this machine.
 */
package com.tallarix.nk.devicefinder;

import com.tallarix.nk.ipsdevice.IPSDeviceServer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens at IPSDeviceServer.announcePort() (System property "nk.finder.port"). A device is
 * dropped when not heard for 5 s. Listeners get ActionEvent id 0 when a device appears and 2 when
 * one goes, on the finder's thread.
 */
public class DeviceFinder
{
	private final Map<DeviceFinderInfo, Long> devices = new LinkedHashMap<>();

	private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();

	private DatagramSocket socket;

	public DeviceFinder()
	{
		try {
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.setSoTimeout(1000);
			socket.bind(new InetSocketAddress(IPSDeviceServer.announcePort()));
		}
		catch (IOException e) {
			e.printStackTrace();
			socket.close();
			return;
		}
		Thread t = new Thread(this::listen, "NK device finder");
		t.setDaemon(true);
		t.start();
	}

	public void addActionListener(ActionListener listener)
	{
		listeners.add(listener);
	}

	public DeviceFinderInfo[] getOnlineDevices()
	{
		synchronized (devices) {
			return devices.keySet().toArray(new DeviceFinderInfo[0]);
		}
	}

	public void shutdownServer()
	{
		socket.close();
	}

	private void listen()
	{
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String[] f = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\t", -1);
				if (f.length == 10 && f[0].equals("NKIPS")) {
					DeviceFinderInfo info = new DeviceFinderInfo(new DeviceFinderInfo.Info(f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4])), f[5],
							f[7], f[8], Integer.parseInt(f[6]), new DeviceFinderInfo.MacAddress(f[9]));
					boolean added;
					synchronized (devices) {
						added = devices.put(info, System.currentTimeMillis()) == null;
					}
					if (added) {
						fire(0);
					}
				}
			}
			catch (SocketTimeoutException | NumberFormatException e) {
				// nothing heard, or not an announcement
			}
			catch (IOException e) {
				return;
			}
			boolean removed;
			synchronized (devices) {
				removed = devices.values().removeIf(time -> System.currentTimeMillis() - time > 5000);
			}
			if (removed) {
				fire(2);
			}
		}
	}

	private void fire(int id)
	{
		for (ActionListener l : listeners) {
			l.actionPerformed(new ActionEvent(this, id, id == 0 ? "added" : "removed"));
		}
	}
}
