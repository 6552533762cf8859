/*
 * Stand-in for the NK IPS device itself: a TCP server serving the devices of a folder of .cbd
 * files over a line protocol, with a connection limit, announcing itself by UDP on this machine.
 */
package com.tallarix.nk.ipsdevice;

import com.tallarix.nk.model.CbdFile;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Protocol (UTF-8 lines). The client opens with "HELLO 0" (or "HELLO 1" to force); the server
 * answers "OK <IPS name>", or "REFUSED" and closes when it already has its maximum of clients and
 * the client does not force; a forced client makes it close its oldest client. Then requests:
 * <ul>
 * <li>"LIST": one line a device, tab-separated: key (file name without .cbd), name, family, type,
 * type name, serial, boot flag, status, status message, page names...; the status and message are
 * read again from the device's file</li>
 * <li>"PAGE key index": the page's "parameter=value" lines</li>
 * <li>"SET key index" followed by "parameter=value" lines and "END": sets the page's values (in
 * memory, the files are not changed)</li>
 * </ul>
 * Each reply ends with "END"; a failing request is answered "ERR message" instead. Every second
 * it announces "NKIPS name serial major minor host port netmask gateway mac" (tab-separated) by UDP
 * to this machine's loopback network at the announce port.
 */
public class IPSDeviceServer
{
	/** The announce port used when none is given: System property "nk.finder.port", else 47809. */
	public static int announcePort()
	{
		return Integer.getInteger("nk.finder.port", 47809);
	}

	private final ServerSocket server;

	private final int maxConnections;

	private final File folder;

	private final Map<String, CbdFile> devices = new LinkedHashMap<>();

	private final List<Socket> clients = new ArrayList<>();

	private final int announcePort;

	private final String announceHost;

	private volatile boolean running;

	private DatagramSocket announcer;

	/** A server on port (0: a free one) announcing the loopback address at the default announce port. */
	public IPSDeviceServer(int port, int maxConnections, File folder) throws IOException
	{
		this(port, maxConnections, folder, announcePort(), InetAddress.getLoopbackAddress().getHostAddress());
	}

	public IPSDeviceServer(int port, int maxConnections, File folder, int announcePort, String announceHost) throws IOException
	{
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".cbd"));
		if (files == null) {
			throw new IOException("Not a folder: " + folder);
		}
		Arrays.sort(files);
		for (File f : files) {
			devices.put(f.getName().substring(0, f.getName().length() - 4), CbdFile.read(f));
		}
		this.folder = folder;
		this.maxConnections = maxConnections;
		this.announcePort = announcePort;
		this.announceHost = announceHost;
		this.server = new ServerSocket(port);
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public String getName()
	{
		return "IPS-" + getPort();
	}

	public String getSerial()
	{
		return String.valueOf(getPort());
	}

	public synchronized void start() throws IOException
	{
		running = true;
		announcer = new DatagramSocket();
		announcer.setBroadcast(true);
		daemon(this::accept, "IPS accept " + getPort());
		daemon(this::announce, "IPS announce " + getPort());
	}

	/** Closes the server, its clients and the announcer. */
	public synchronized void stop()
	{
		running = false;
		close(server);
		if (announcer != null) {
			announcer.close();
		}
		synchronized (clients) {
			clients.forEach(IPSDeviceServer::close);
			clients.clear();
		}
	}

	private static void daemon(Runnable r, String name)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void close(java.io.Closeable c)
	{
		try {
			c.close();
		}
		catch (IOException e) {
			// closed already
		}
	}

	private void accept()
	{
		while (running) {
			try {
				Socket s = server.accept();
				daemon(() -> serve(s), "IPS client " + s.getRemoteSocketAddress());
			}
			catch (IOException e) {
				// stopped
			}
		}
	}

	private void serve(Socket s)
	{
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
			String hello = in.readLine();
			if (hello == null || !hello.startsWith("HELLO ")) {
				return;
			}
			synchronized (clients) {
				if (!running) {
					return;
				}
				if (clients.size() >= maxConnections) {
					if (!hello.equals("HELLO 1")) {
						out.println("REFUSED");
						return;
					}
					close(clients.remove(0));
				}
				clients.add(s);
			}
			out.println("OK " + getName());
			for (String line; (line = in.readLine()) != null;) {
				String[] cmd = line.split(" ");
				try {
					if (cmd[0].equals("LIST")) {
						devices.forEach((key, cbd) -> out.println(list(key, cbd)));
					}
					else if (cmd[0].equals("PAGE")) {
						GDPPageData page = page(cmd);
						for (String p : page.getParameterNames()) {
							out.println(p + "=" + page.getValue(p));
						}
					}
					else if (cmd[0].equals("SET")) {
						List<String> body = new ArrayList<>();
						for (String l; (l = in.readLine()) != null && !l.equals("END");) {
							body.add(l);
						}
						body.forEach(page(cmd)::parseLine);
					}
					else {
						throw new IllegalArgumentException("unknown request " + line);
					}
					out.println("END");
				}
				catch (RuntimeException e) {
					out.println("ERR " + e.getMessage());
				}
			}
		}
		catch (IOException e) {
			// the client went away
		}
		finally {
			synchronized (clients) {
				clients.remove(s);
			}
		}
	}

	private String list(String key, CbdFile cbd)
	{
		CbdFile now = cbd;
		try {
			now = CbdFile.read(new File(folder, key + ".cbd"));
		}
		catch (IOException e) {
			// the file is gone: the status it had at the start
		}
		StringBuilder b = new StringBuilder(key).append('\t').append(cbd.info.getName()).append('\t').append(cbd.info.getFamilyNum()).append('\t')
				.append(cbd.info.getDeviceTypeNum()).append('\t').append(cbd.info.getDeviceTypeName()).append('\t').append(cbd.info.getSerial())
				.append('\t').append(cbd.info.isBootMode()).append('\t').append(now.status).append('\t').append(now.statusMessage);
		cbd.pages.forEach(p -> b.append('\t').append(p.getName()));
		return b.toString();
	}

	private GDPPageData page(String[] cmd)
	{
		CbdFile cbd = devices.get(cmd[1]);
		if (cbd == null) {
			throw new IllegalArgumentException("no device " + cmd[1]);
		}
		return cbd.pages.get(Integer.parseInt(cmd[2]));
	}

	private void announce()
	{
		String[] net = network(announceHost);
		String text = String.join("\t", "NKIPS", getName(), getSerial(), "1", "0", announceHost, String.valueOf(getPort()), net[0], "", net[1]);
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		while (running) {
			try {
				// this machine's loopback network broadcast (every listening finder hears it)
				byte[] to = InetAddress.getLoopbackAddress().getAddress();
				if (to.length == 4) {
					to[1] = to[2] = to[3] = (byte) 255;
				}
				announcer.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByAddress(to), announcePort));
				Thread.sleep(1000);
			}
			catch (IOException | InterruptedException e) {
				if (!running) {
					return;
				}
			}
		}
	}

	/** The netmask and MAC address of the interface holding host ("" and zeros when unknown). */
	private static String[] network(String host)
	{
		String mask = "";
		String mac = "00:00:00:00:00:00";
		try {
			InetAddress address = InetAddress.getByName(host);
			NetworkInterface ni = NetworkInterface.getByInetAddress(address);
			for (InterfaceAddress ia : ni == null ? List.<InterfaceAddress>of() : ni.getInterfaceAddresses()) {
				if (ia.getAddress().equals(address) && address.getAddress().length == 4) {
					long m = (0xFFFFFFFFL << (32 - ia.getNetworkPrefixLength())) & 0xFFFFFFFFL;
					mask = (m >> 24) + "." + (m >> 16 & 255) + "." + (m >> 8 & 255) + "." + (m & 255);
				}
			}
			byte[] hw = ni == null ? null : ni.getHardwareAddress();
			if (hw != null && hw.length > 0) {
				StringBuilder b = new StringBuilder();
				for (byte x : hw) {
					b.append(b.length() > 0 ? ":" : "").append(String.format("%02x", x));
				}
				mac = b.toString();
			}
		}
		catch (IOException e) {
			// unknown host: leave the defaults
		}
		return new String[] { mask, mac };
	}

	/** Arguments: port, maximum connections, folder of .cbd files [, announce port [, announced host]]. */
	public static void main(String[] args) throws IOException, InterruptedException
	{
		if (args.length < 3) {
			System.err.println("Arguments: port maxConnections deviceFolder [announcePort [announcedHost]]");
			System.exit(2);
		}
		IPSDeviceServer s = new IPSDeviceServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]),
				args.length > 3 ? Integer.parseInt(args[3]) : announcePort(), args.length > 4 ? args[4] : InetAddress.getLoopbackAddress().getHostAddress());
		s.start();
		System.out.println(s.getName() + " serving " + s.devices.size() + " devices on port " + s.getPort() + ", announcing on " + s.announcePort);
		Thread.currentThread().join();
	}
}

