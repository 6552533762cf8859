/*
 * Drives the New IPS Connection wizard, which is opened by running its command and found by its
 * shell title. The tests type into the wizard's first Text (host) and first Combo (port), read the
 * current page's error message, and pick rows from the table of detected IPS servers. They then
 * check which IPS node the wizard added to the "NK Routers" root, found by its port setting.
 * cleanUp closes every IPS node, stops the server when one was started, and closes any wizard
 * still open.
 */
package com.tallarix.nk.rice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.ipsdevice.IPSDeviceServer;
import com.tallarix.nk.rice.tree.NKTopTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.net.InetAddress;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** NK > New IPS Connection...: the wizard's field checks, detected devices, double-click and Finish. */
class IpsWizardTest
{
	/**
	 * Used both to find the wizard's shell and to close any wizard a failed test left open.
	 */
	private static final String TITLE = "New TCP openGear Frame Connection";

	private IPSDeviceServer server;

	@AfterEach
	void cleanUp()
	{
		for (TreeObject o : Ui.trees().getProductTreeRoot("NK Routers").getChildren()) {
			((NKTopTreeObject) o).close();
		}
		// The unresolvable-address test starts no server, so server can be null here.
		if (server != null) {
			server.stop();
		}
		Ui.run(() -> {
			for (Shell shell : Ui.display().getShells()) {
				// The shell's data holds its WizardDialog, which is closed through the dialog
				// rather than the shell.
				if (TITLE.equals(shell.getText())) {
					((WizardDialog) shell.getData()).close();
				}
			}
		});
	}

	private static Shell openWizard()
	{
		// The command is run through Ui.later, and Ui.shell then looks for the shell with this
		// title.
		Ui.later(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.tallarix.nk.rice.command.newIPS", null));
		return Ui.shell(TITLE);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> T find(Composite parent, Class<T> type)
	{
		for (Control c : parent.getChildren()) {
			// Searches depth-first and returns the first control of the type, or null.
			T found = type.isInstance(c) ? (T) c : c instanceof Composite ? find((Composite) c, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String error(Shell wizard)
	{
		IWizardPage page = ((WizardDialog) wizard.getData()).getCurrentPage();
		// The current page is cast to DialogPage to read its error message.
		return ((org.eclipse.jface.dialogs.DialogPage) page).getErrorMessage();
	}

	private static boolean canFinish(Shell wizard)
	{
		// This reads only the Finish button's enabled state.
		return Ui.button(wizard, "Finish").isEnabled();
	}

	/** The IPS node whose settings name this port, or null. */
	private static NKTopTreeObject ips(int port)
	{
		for (TreeObject o : Ui.trees().getProductTreeRoot("NK Routers").getChildren()) {
			// Reads the "port" setting of each node, so the test finds a wizard-made node without
			// knowing its generated identifier.
			if (String.valueOf(port).equals(((NKTopTreeObject) o).getConnectionSettings().getSetting("port"))) {
				return (NKTopTreeObject) o;
			}
		}
		return null;
	}

	@Test
	void wizardChecksTheFieldsFillsThemFromTheDetectedIpsAndADoubleClickAddsItConnected() throws Exception
	{
		server = Ui.startIps(1);
		Shell wizard = openWizard();
		Text ip = Ui.call(() -> find(wizard, Text.class));
		Combo port = Ui.call(() -> find(wizard, Combo.class));
		Table table = Ui.call(() -> find(wizard, Table.class));
		// A host with a space is rejected and Finish is disabled. After the host is cleared, a bad
		// port gives the port error instead.
		Ui.run(() -> ip.setText("abc def"));
		assertEquals("Invalid host name or IP address.", Ui.call(() -> error(wizard)));
		assertFalse(Ui.call(() -> canFinish(wizard)));
		Ui.run(() -> ip.setText(""));
		Ui.run(() -> port.setText("x"));
		assertEquals("Invalid frame port number.", Ui.call(() -> error(wizard)));

		String serverPort = String.valueOf(server.getPort());
		Ui.waitFor("the IPS in the table", () -> {
			for (TableItem row : table.getItems()) {
				// Column 4 holds the detected IPS's port. Selecting the row and firing Selection
				// is expected to fill the host and port fields.
				if (serverPort.equals(row.getText(4))) {
					table.setSelection(row);
					table.notifyListeners(SWT.Selection, new Event());
					return true;
				}
			}
			return false;
		});
		assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), Ui.call(ip::getText));
		assertEquals(serverPort, Ui.call(port::getText));
		assertNull(Ui.call(() -> error(wizard)));
		// The double-click closes the wizard and adds the IPS, so it goes through Ui.later and the
		// test then waits for the shell to be disposed.
		Ui.later(() -> table.notifyListeners(SWT.MouseDoubleClick, new Event()));
		Ui.waitFor("the wizard closed", wizard::isDisposed);

		NKTopTreeObject ips = ips(server.getPort());
		assertNotNull(ips);
		// A node added from a detected IPS gets a generated identifier starting with "nk-".
		assertTrue(ips.getPrimaryIdentifier().startsWith("nk-"));
		Ui.waitFor("the IPS connected with its devices", () -> ips.isOnline() && ips.getChildren().length == 2);
		assertEquals("Studio Router A,Studio Router B", IpsNodeTest.names(ips));
		assertEquals("IPS-" + serverPort + ": " + InetAddress.getLoopbackAddress().getHostAddress() + "\nStatus: OK", ips.getToolTipText());
		assertNotNull(Ui.node("NK Router", "Router Utilities"));
	}

	@Test
	void addressThatCannotBeResolvedIsAddedOnlyWhenTheUserAgrees() throws Exception
	{
		Shell wizard = openWizard();
		Ui.run(() -> find(wizard, Text.class).setText("no-such-host.invalid"));
		Ui.run(() -> find(wizard, Combo.class).setText("5999"));
		// Finish raises a Warning each time. "No" adds nothing, which the second pass's assertNull
		// checks, and "Yes" adds the node and closes the wizard.
		for (String answer : new String[] { "No", "Yes" }) {
			assertNull(ips(5999));
			Ui.later(() -> Ui.button(wizard, "Finish").notifyListeners(SWT.Selection, new Event()));
			Ui.press("Warning", answer);
		}
		Ui.waitFor("the wizard closed", wizard::isDisposed);
		NKTopTreeObject ips = ips(5999);
		// An unresolved address is identified as host:port, and its connection attempt fails.
		assertEquals("no-such-host.invalid:5999", ips.getPrimaryIdentifier());
		Ui.waitFor("the failed connection", () -> "No connection to IPS".equals(ips.getStatusMessage()));
	}
}
