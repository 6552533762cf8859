/*
 * Collects a host and port for a new device connection through a single page and registers it when
 * the wizard finishes. performFinish first tries to resolve the address and asks the user to
 * confirm if that fails. It then builds a ConnectionSettings whose type and node-id depend on
 * whether the typed IP matches a row in the page's detected-device table. The settings go to the
 * manual connection finder and the product tree. canFinish and performFinish both read the page
 * created in addPages, so they depend on addPages having run first.
 */
package com.tallarix.nk.rice.newwizard;

import com.tallarix.common.connection.ConnectionManager;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.Activator;

import java.net.InetSocketAddress;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewIPSWizard extends Wizard implements INewWizard {
	private NewIPSWizardPage page;
	private ISelection selection;
	public static final String ID = "com.tallarix.gear.rice.wizards.NewTCPGearFrameWizard";

	private static final int SHELL_WIDTH = 815;
	private static final int SHELL_HEIGHT = 585;
	/**
	 * Constructor for NewIPSWizard.
	 */
	public NewIPSWizard() {
		super();
		setNeedsProgressMonitor(true);
	}

	/**
	 * Adding the page to the wizard.
	 */

	public void addPages() {
		// The selection handed over here is the one stored by init, so init must run before
		// addPages for the page to receive it.
		page = new NewIPSWizardPage(selection);
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		boolean connectable = false;
		try {

			// Integer.parseInt throws on an empty or non-numeric port, and InetSocketAddress
			// throws on ports outside 0–65535 (for example "70000"); the catch leaves connectable
			// false, so the user gets the confirmation prompt instead of a crash.
			InetSocketAddress sock = new InetSocketAddress(page.getValIP(), Integer.parseInt(page.getValPort()));
			connectable = !sock.isUnresolved();
		} catch (Exception e1) {

		}
		if (!connectable) {
			if (!MessageDialog.openQuestion(getShell(), "Warning", "Cannot resolve a connection to " + page.getValIP()
					+ " on port " + page.getValPort() + ".\nAre you sure you want to add this frame?")) {
				// Returning false keeps the wizard open so the user can correct the fields.
				return false;
			}
		}
		String foundPrimary = page.getPrimaryID();
		// A non-null primary ID means the typed IP equals a detected device's IP, so the
		// connection is recorded as discovered rather than manual.
		ConnectionSettings cs = new ConnectionSettings(foundPrimary != null ? "SLP"
				: "MANUAL");

		cs.setPersistentSetting("equipmentType", "nkips");
		cs.setPersistentSetting("node-name", "IPS");
		cs.setPersistentSetting("address", page.getValIP());
		cs.setPersistentSetting("node-id", foundPrimary != null ? foundPrimary : (page.getValIP() + ":" + page.getValPort()));
		cs.setPersistentSetting("port", page.getValPort());

		cs.setPersistentSetting("rememberConnection", String.valueOf(true));

		cs.setTemporarySetting("valid", String.valueOf(true));

		ConnectionManager.getDefault().getManualConnectionFinder().addConnectionSettings(cs);

		// Finishing succeeds, and the dialog closes, only when the product tree returns a non-null
		// entry for the settings.
		if (Activator.getDefault().getProductTreeManager().addProduct(cs, true) != null) {
			return true;
		}
		return false;
	}

	/**
	 * We will accept the selection in the workbench to see if we can initialize
	 * from it.
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public boolean canFinish() {
		// Trimming makes whitespace-only host or port count as empty.
		boolean internalCanFinish = (page.getValIP().trim().length() > 0) && (page.getValPort().trim().length() > 0);
		if (internalCanFinish) {
			if (super.canFinish()) {
				return true;
			}
		}

		return false;
	}

	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		this.setWindowTitle("New TCP openGear Frame Connection");
		getContainer().getShell().setSize(SHELL_WIDTH, SHELL_HEIGHT);
	}
}
