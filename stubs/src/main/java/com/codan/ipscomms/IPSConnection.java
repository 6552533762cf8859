/*
 * Stand-in for the IPS comms library's IPSConnection: the TCP link to the IPS device stand-in
 * (com.tallarix.nk.ipsdevice.IPSDeviceServer), speaking its line protocol.
 */
package com.codan.ipscomms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * One client link. A reader thread queues the server's reply lines; when the server closes the
 * link (stopped, or dropped us for a forced client) the link goes offline and onLost is told.
 */
public class IPSConnection
{
	private static final String LOST = new String("lost");

	private final Socket socket;

	private final PrintWriter out;

	private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

	private final String ipsName;

	private volatile boolean online = true;

	private volatile boolean closed;

	private IPSConnection(Socket socket, BufferedReader in, String ipsName, Consumer<IPSConnection> onLost) throws IOException
	{
		this.socket = socket;
		this.ipsName = ipsName;
		this.out = new PrintWriter(socket.getOutputStream(), false, StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = in.readLine()) != null;) {
					replies.add(line);
				}
			}
			catch (IOException e) {
				// the link is gone
			}
			online = false;
			replies.add(LOST);
			if (!closed) {
				onLost.accept(this);
			}
		}, "IPS link reader " + socket.getRemoteSocketAddress());
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Opens a link ("HELLO force" / "OK name" or "REFUSED").
	 *
	 * @return the link, or null when the IPS refused it (connection limit reached)
	 * @throws IOException when the IPS cannot be reached
	 */
	public static IPSConnection open(String host, int port, boolean force, Consumer<IPSConnection> onLost) throws IOException
	{
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), 3000);
			s.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			s.getOutputStream().write(("HELLO " + (force ? 1 : 0) + "\n").getBytes(StandardCharsets.UTF_8));
			String reply = in.readLine();
			if ("REFUSED".equals(reply)) {
				s.close();
				return null;
			}
			if (reply == null || !reply.startsWith("OK ")) {
				throw new IOException("Unexpected IPS reply: " + reply);
			}
			s.setSoTimeout(0);
			return new IPSConnection(s, in, reply.substring(3), onLost);
		}
		catch (IOException e) {
			s.close();
			throw e;
		}
	}

	public boolean isOnline()
	{
		return online;
	}

	public String getIpsName()
	{
		return ipsName;
	}

	/**
	 * Sends a command line (and, when body is not null, the body lines and "END") and answers the
	 * reply lines up to "END". An "ERR ..." reply, a lost link or a 10 s silence throw IOException.
	 */
	public synchronized List<String> request(String command, List<String> body) throws IOException
	{
		if (!online) {
			throw new IOException("No connection to IPS");
		}
		out.println(command);
		if (body != null) {
			body.forEach(out::println);
			out.println("END");
		}
		out.flush();
		List<String> lines = new ArrayList<>();
		try {
			for (String line; !"END".equals(line = replies.poll(10, TimeUnit.SECONDS));) {
				if (line == null || line == LOST) {
					// a silent IPS is dropped: the reader thread then reports the loss
					socket.close();
					throw new IOException("No connection to IPS");
				}
				if (line.startsWith("ERR ")) {
					throw new IOException(line.substring(4));
				}
				lines.add(line);
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		return lines;
	}

	/** Closes the link without telling onLost. */
	public void close()
	{
		closed = true;
		online = false;
		try {
			socket.close();
		}
		catch (IOException e) {
			// already closed
		}
	}
}
