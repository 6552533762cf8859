/*
 * Exercises IPS nodes under the "NK Routers" root against local IPSDeviceServer instances. The
 * settings helper copies the wizard's settings for a server and gives them a node-id and a
 * discovery type. The add helpers put those settings into the tree and can wait until the node is
 * online with two devices. Every server a test starts is recorded in servers, and cleanUp closes
 * the editors, closes every IPS node and then stops those servers, so each test starts with an
 * empty root. The tests check statuses, tooltips, context menus, forced connections, reloads,
 * persistence and the dirty state.
 */
package com.tallarix.nk.rice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.nk.ipsdevice.IPSDeviceServer;
import com.tallarix.nk.rice.editor.IPSWebEditor;
import com.tallarix.nk.rice.tree.AbstractNKTreeObject;
import com.tallarix.nk.rice.tree.NKTopTreeObject;
import com.tallarix.nk.rice.tree.global.NKGlobalTreeNode;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The IPS node in the product tree: connection states, force connect, menus, web page, persistence. */
class IpsNodeTest
{
	/**
	 * Keeps insertion order, so cleanUp stops the servers in the order they were started. A test
	 * that restarts a server stores the new one under another key so that it is stopped as well.
	 */
	private final Map<String, IPSDeviceServer> servers = new LinkedHashMap<>();

	@AfterEach
	void cleanUp()
	{
		// Editors are closed without saving, then the nodes are closed before their servers are
		// stopped.
		Ui.run(() -> Ui.page().closeAllEditors(false));
		// Each child of the root is cast to NKTopTreeObject.
		for (TreeObject o : Ui.trees().getProductTreeRoot("NK Routers").getChildren()) {
			((NKTopTreeObject) o).close();
		}
		servers.values().forEach(IPSDeviceServer::stop);
	}

	private IPSDeviceServer server(String name, int maxConnections) throws Exception
	{
		IPSDeviceServer server = Ui.startIps(maxConnections);
		servers.put(name, server);
		return server;
	}

	/**
	 * Returns null when no IPS node has this node-id, which the tests use to check that a node was
	 * removed or was not restored.
	 */
	private static NKTopTreeObject ips(String nodeId)
	{
		for (TreeObject o : Ui.trees().getProductTreeRoot("NK Routers").getChildren()) {
			if (o instanceof NKTopTreeObject && nodeId.equals(((NKTopTreeObject) o).getPrimaryIdentifier())) {
				return (NKTopTreeObject) o;
			}
		}
		return null;
	}

	/** The settings the wizard makes for the server, under this node-id and discovery type. */
	private static ConnectionSettings settings(IPSDeviceServer server, String nodeId, String discovery)
	{
		// Copying the wizard's persistent settings and then overriding node-id lets several nodes
		// point at one server under different identifiers, as the refused-connection test needs.
		ConnectionSettings cs = new ConnectionSettings(discovery);
		Ui.ipsSettings(server).getPersistentSettings().forEach(cs::setPersistentSetting);
		cs.setPersistentSetting("node-id", nodeId);
		return cs;
	}

	/** Adds and connects the IPS, waiting for its two devices when asked. */
	private static NKTopTreeObject add(ConnectionSettings cs, boolean waitOnline)
	{
		NKTopTreeObject ips = (NKTopTreeObject) Ui.trees().addProduct(cs, true);
		if (waitOnline) {
			// With waitOnline false the caller waits for its own condition instead, such as a
			// refused connection or a single device.
			Ui.waitFor(ips.getPrimaryIdentifier() + " online with two devices", () -> ips.isOnline() && ips.getChildren().length == 2);
		}
		return ips;
	}

	private NKTopTreeObject add(String nodeId, int maxConnections) throws Exception
	{
		// Starts a server recorded under the node-id, then adds it with MANUAL discovery and waits
		// until it is online.
		return add(settings(server(nodeId, maxConnections), nodeId, "MANUAL"), true);
	}

	static String names(TreeParent parent)
	{
		StringBuilder b = new StringBuilder();
		for (TreeObject o : parent.getChildren()) {
			// Joins the display names with commas and no trailing comma, for example "Studio
			// Router A,Studio Router B".
			b.append(b.length() > 0 ? "," : "").append(o.getDisplayName());
		}
		return b.toString();
	}

	@Test
	void doubleClickOnAConnectedIpsOpensItsWebConfiguration() throws Exception
	{
		NKTopTreeObject ips = add("web", 1);
		Ui.doubleClick(ips);
		Ui.waitFor("the web configuration editor", () -> Ui.page().getActiveEditor() instanceof IPSWebEditor);
		IEditorPart editor = Ui.call(() -> Ui.page().getActiveEditor());
		// The node, and so its editor, is named "IPS-" followed by the server's port.
		assertEquals("IPS-" + servers.get("web").getPort(), editor.getTitle());
		assertEquals("Web configuration page:\nhttp://localhost", Ui.call(() -> webText(Ui.page().getWorkbenchWindow().getShell())));
	}

	@Test
	void refusedIpsIsForcedByDoubleClickAndByTheContextMenu() throws Exception
	{
		// The server accepts only one connection, so "first" takes it and "second" is refused.
		IPSDeviceServer server = server("a", 1);
		NKTopTreeObject first = add(settings(server, "first", "MANUAL"), true);
		NKTopTreeObject second = add(settings(server, "second", "MANUAL"), false);
		Ui.waitFor("the second connection refused", second::isConnectionRefused);
		// A refused node shows status 4, its tooltip reports the cause, and it lists no devices.
		assertEquals(4, second.getStatus());
		assertEquals("IPS: localhost\nStatus: Max connections exceeded", second.getToolTipText());
		assertEquals(0, second.getChildren().length);
		// Ui.menu maps item labels to their enabled state. Force Connect is enabled only on the
		// refused node, is disabled on a connected IPS and on its device, and is missing entirely
		// from the global node.
		assertTrue(Ui.menu(second).get("Force Connect"));
		assertFalse(Ui.menu(first).get("Force Connect"));
		assertFalse(Ui.menu(first.getChildren()[0]).get("Force Connect"));
		assertFalse(Ui.menu(NKGlobalTreeNode.getDefaultNode()).containsKey("Force Connect"));

		// Forcing "second" takes the only connection slot, so "first" becomes the refused node.
		whileTheConnectionQueueIsHeld(() -> Ui.doubleClick(second));
		Ui.waitFor("the forced connection", () -> second.isOnline() && second.getChildren().length == 2);
		Ui.waitFor("the first connection refused", first::isConnectionRefused);
		assertEquals("Max connections exceeded", first.getStatusMessage());
		assertEquals(0, first.getChildren().length);

		whileTheConnectionQueueIsHeld(() -> Ui.click(first, "Force Connect"));
		Ui.waitFor("the first connection back", () -> first.isOnline() && first.getChildren().length == 2);
		Ui.waitFor("the second connection refused again", second::isConnectionRefused);
	}

	/** Runs the force step while the connection queue is busy: the UI thread must come back at once. */
	private static void whileTheConnectionQueueIsHeld(Runnable forceStep)
	{
		// A task queued on the connection manager blocks on the latch, so connection work queued
		// after it cannot run until the latch is released.
		CountDownLatch held = new CountDownLatch(1);
		NKActivator.getDefault().getConnectionManager().invokeLater(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag, which the catch cleared.
				Thread.currentThread().interrupt();
			}
		});
		try {
			CompletableFuture<Void> step = CompletableFuture.runAsync(() -> {
				forceStep.run();
				// The empty Ui.run finishes only after the UI thread has handled it, so step
				// completes only if the force step left the UI thread free.
				Ui.run(() -> { });
			});
			Ui.until("the UI thread back while the connection is still refused", step::isDone);
		} finally {
			// Released in finally so that the queued connection work runs even when the wait
			// fails, and later steps are not blocked.
			held.countDown();
		}
	}

	@Test
	void contextMenuDisconnectsConnectsReloadsAndRemoves() throws Exception
	{
		NKTopTreeObject ips = add("menu", 1);
		assertEquals("Studio Router A,Studio Router B", names(ips));
		// Status 0 goes with the message "OK" in the tooltip.
		assertEquals(0, ips.getStatus());
		assertEquals("IPS-" + servers.get("menu").getPort() + ": localhost\nStatus: OK", ips.getToolTipText());
		assertEquals("com.tallarix.nk.rice.editor.DefaultNKIPSEditor", ((AbstractNKTreeObject) ips.getChildren()[0]).getEditorID());

		Ui.click(ips, "Disconnect");
		// Checked straight after the click without waiting, so Disconnect clears the devices
		// before the click returns.
		assertEquals(0, ips.getChildren().length);
		assertEquals("Disconnected", ips.getStatusMessage());
		assertEquals(AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.nk.rice", "/icons/status/nk-dis.gif"), ips.getImageDescriptor(16));
		// The Disconnect item is not offered while the node is disconnected.
		assertFalse(Ui.menu(ips).containsKey("Disconnect"));

		Ui.click(ips, "Connect");
		Ui.waitFor("the devices back", () -> ips.isOnline() && ips.getChildren().length == 2);
		TreeObject before = ips.getChildren()[0];
		Ui.click(ips, "Reload");
		Ui.waitFor("the devices listed again", () -> ips.getChildren().length == 2);
		// Reload replaces the device nodes with new objects rather than refreshing the old ones.
		assertNotSame(before, ips.getChildren()[0]);

		Ui.click(ips, "Remove");
		// After Remove, a new node on the same one-connection server still comes online, which
		// shows that the removed node released its connection.
		assertNull(ips("menu"));
		add(settings(servers.get("menu"), "after", "MANUAL"), true);
	}

	@Test
	void ipsThatStopsShowsNoConnectionAndReconnectsWhenBack() throws Exception
	{
		NKTopTreeObject ips = add("stop", 1);
		IPSDeviceServer server = servers.get("stop");
		AbstractNKTreeObject device = (AbstractNKTreeObject) ips.getChildren()[0];
		server.stop();
		// When the server stops, the node reports "No connection to IPS" with status 3, and its
		// former device node goes offline.
		Ui.waitFor("no connection", () -> "No connection to IPS".equals(ips.getStatusMessage()) && ips.getChildren().length == 0);
		assertEquals(3, ips.getStatus());
		assertFalse(device.isOnline());

		// The restarted server listens on the old port, so the node reconnects with its existing
		// settings.
		IPSDeviceServer again = new IPSDeviceServer(server.getPort(), 1, Ui.deviceFile("router-a.cbd").getParentFile());
		servers.put("again", again);
		again.start();
		Ui.waitFor("the connection back", () -> ips.isOnline() && "Studio Router A".equals(names(ips)));
		assertEquals("OK", ips.getStatusMessage());
	}

	@Test
	void savedTreeBringsBackRememberedIpsAndReconnectsThoseThatWereConnected() throws Exception
	{
		// A limit of three lets all three nodes connect before two of them are disconnected.
		IPSDeviceServer server = server("a", 3);
		add(settings(server, "kept", "MANUAL"), true);
		add(settings(server, "off", "MANUAL"), true).disconnect();
		add(settings(server, "found", "SLP"), true).disconnect();
		// After saving and closing, restoring should bring back the connected MANUAL node
		// connected, the disconnected MANUAL node disconnected, and the SLP node not at all.
		Ui.trees().saveState();
		for (TreeObject o : Ui.trees().getProductTreeRoot("NK Routers").getChildren()) {
			((NKTopTreeObject) o).close();
		}
		assertNull(ips("kept"));

		Ui.trees().restoreState();
		NKTopTreeObject kept = ips("kept");
		Ui.waitFor("the remembered IPS connected", () -> kept.isOnline() && kept.getChildren().length == 2);
		// The restored settings carry the node-name "IPS-<port>".
		assertEquals("IPS-" + server.getPort(), kept.getConnectionSettings().getSetting("node-name"));
		NKTopTreeObject off = ips("off");
		assertEquals("Disconnected", off.getStatusMessage());
		assertNull(ips("found"));
		Ui.doubleClick(off);
		Ui.waitFor("the disconnected IPS connected by a double-click", () -> off.isOnline() && off.getChildren().length == 2);
	}

	@Test
	void newSettingsForAnIpsInTheTreeMoveItsConnection() throws Exception
	{
		NKTopTreeObject ips = add("moved", 1);
		IPSDeviceServer other = server("other", 1);
		// Adding settings with an existing node-id returns the same node and moves its connection
		// to the other server.
		assertSame(ips, Ui.trees().addProduct(settings(other, "moved", "MANUAL"), true));
		Ui.waitFor("the IPS moved", () -> ("IPS-" + other.getPort()).equals(ips.getDisplayName()) && ips.getChildren().length == 2);

		ConnectionSettings cs = settings(servers.get("moved"), "moved", "MANUAL");
		// Settings with a different equipmentType are rejected: updateConnectionSettings returns
		// false and the port stays the other server's.
		cs.setPersistentSetting("equipmentType", "other");
		assertFalse(ips.updateConnectionSettings(cs));
		assertEquals(String.valueOf(other.getPort()), ips.getConnectionSettings().getSetting("port"));
	}

	@Test
	void modifiedDeviceMarksItsIpsDirtyInTheTree() throws Exception
	{
		NKTopTreeObject ips = add("dirty", 1);
		AbstractNKTreeObject device = (AbstractNKTreeObject) ips.getChildren()[1];
		// Flagging the device data as modified changes the IPS's dirty state at once. The "*"
		// label in the tree follows asynchronously, so that is waited for.
		device.getNKDevice().getGDPDeviceData().setModified(true);
		assertNotEquals(0, ips.getDirtyState());
		Ui.until("the dirty mark", () -> Ui.label(ips).startsWith("*"));
		device.getNKDevice().getGDPDeviceData().setModified(false);
		assertEquals(0, ips.getDirtyState());
		Ui.until("the dirty mark gone", () -> !Ui.label(ips).startsWith("*"));
	}

	@Test
	void deviceStatusFromTheIpsShowsOnTheDeviceAndItsIpsAndIsFoldedAfterReload() throws Exception
	{
		File folder = Files.createTempDirectory("nk").toFile();
		File file = new File(folder, "status.cbd");
		String router = Files.readString(Ui.deviceFile("router-a.cbd").toPath());
		// Status lines are put in front of a copy of router-a. The server starts on port 0 and its
		// actual port is read back with getPort.
		Files.writeString(file.toPath(), "status=1\nstatusMessage=Fan failure\n" + router);
		IPSDeviceServer server = new IPSDeviceServer(0, 1, folder);
		servers.put("status", server);
		server.start();
		NKTopTreeObject ips = add(settings(server, "status", "MANUAL"), false);
		Ui.waitFor("the device", () -> ips.getChildren().length == 1);
		AbstractNKTreeObject device = (AbstractNKTreeObject) ips.getChildren()[0];
		// A device status of 1 with a message shows on the device's tooltip and also on its IPS's
		// tooltip.
		assertEquals(1, device.getStatus());
		assertEquals("Studio Router A\nStatus: Fan failure", device.getToolTipText());
		assertEquals("IPS-" + server.getPort() + ": localhost\nStatus: Fan failure", ips.getToolTipText());

		// Each pair is the status written to the file and the status the reloaded node is expected
		// to show: 3 shows as 2, and 7 shows as 3.
		for (int[] folded : new int[][] { { 3, 2 }, { 7, 3 } }) {
			Files.writeString(file.toPath(), "status=" + folded[0] + "\n" + router);
			TreeObject before = ips.getChildren()[0];
			Ui.click(ips, "Reload");
			// The wait is for a different child object, because Reload replaces the node.
			Ui.waitFor("the device listed again", () -> ips.getChildren().length == 1 && ips.getChildren()[0] != before);
			assertEquals(folded[1], ((AbstractNKTreeObject) ips.getChildren()[0]).getStatus());
		}
	}

	@Test
	void nodeFactoryOfHighestPriorityForTheFamilyAndTypeMakesTheDeviceNode() throws Exception
	{
		File folder = Files.createTempDirectory("nk").toFile();
		String router = Files.readString(Ui.deviceFile("router-a.cbd").toPath());
		// With the device type changed to 99, the node's editor ID is expected to be the class
		// name of TestNodeFactory.High.
		Files.writeString(new File(folder, "custom.cbd").toPath(), router.replace("type=7", "type=99"));
		IPSDeviceServer server = new IPSDeviceServer(0, 1, folder);
		servers.put("custom", server);
		server.start();
		NKTopTreeObject ips = add(settings(server, "custom", "MANUAL"), false);
		Ui.waitFor("the device node", () -> ips.getChildren().length == 1);
		assertEquals(TestNodeFactory.High.class.getName(), ((AbstractNKTreeObject) ips.getChildren()[0]).getEditorID());
	}

	private static String webText(Composite parent)
	{
		for (Control c : parent.getChildren()) {
			// Searches depth-first and returns the first Text whose content starts with "Web", or
			// null when there is none.
			String found = c instanceof Text && ((Text) c).getText().startsWith("Web") ? ((Text) c).getText()
					: c instanceof Composite ? webText((Composite) c) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
