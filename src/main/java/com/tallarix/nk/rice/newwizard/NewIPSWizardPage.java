/*
 * Builds a page with a host text field, a port combo and a table of devices reported by a
 * DeviceFinder. Editing either field calls dialogChanged, which validates both values and passes
 * an error or null to updateStatus; updateStatus sets the message and the page-complete flag.
 * Selecting a table row copies its IP and port into the fields, and double-clicking a row also
 * finishes the wizard directly. Finder events refresh the table on the UI thread. dispose shuts
 * the finder down, and getPrimaryID lets the wizard map the typed IP back to a detected device.
 */
package com.tallarix.nk.rice.newwizard;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.nk.devicefinder.DeviceFinder;
import com.tallarix.nk.devicefinder.DeviceFinderInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for entering the host and port of an NK IPS, with a table of
 * automatically detected devices to pick from.
 */

public class NewIPSWizardPage extends WizardPage {

	/**
	 * Column indexes must match the order the columns are created in createControl (Name, IP,
	 * Netmask, Gateway, Port, Serial, Software), so adding a column needs a matching case here.
	 */
	private class MyLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof DeviceFinderInfo) {
				DeviceFinderInfo entry = (DeviceFinderInfo) element;
				switch (columnIndex) {
				case 0:
					return entry.getInfo().getName();
				case 1:
					return entry.getIPAddress();
				case 2:
					return String.valueOf(entry.getNetmask());
				case 3:
					return String.valueOf(entry.getGateway());
				case 4:
					return String.valueOf(entry.getPort());
				
				case 5:
					return entry.getInfo().getSerialNum();

				case 6:
					// The software column joins the two version parts, for example major 2 and
					// minor 13 give "2.13".
					return entry.getInfo().getMajorVersion() + "." + entry.getInfo().getMinorVersion();

				}
			}
			// Elements that are not DeviceFinderInfo, and column indexes outside 0–6, show as
			// empty text.
			return "";
		}
	}

	/**
	 * The first entry becomes the default port in initialize, so the array must not be empty.
	 */
	public static final String[] KNOWN_PORTS = { "5000"};

	private TableViewer detectedIPSTable;

	private DeviceFinder df;

	private Text frameIPText;

	private Combo portCombo;
	private Label portLabel;

	private ConnectionSettings settings;

	/**
	 * Constructor for NewIPSWizardPage.
	 * 
	 * @param selection
	 */
	public NewIPSWizardPage(ISelection selection) {
		super("wizardPage");
		setTitle("NK IPS Connection");
		setDescription("This wizard allows you to create a connection to an NK IPS through TCP/IP.  The wizard should be used "
				+ "when your IPS is not automatically detected by DashBoard.");
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// Two columns give each row a label on the left and its input on the right.
		layout.numColumns = 2;
		layout.verticalSpacing = 9;
		Label ipLabel = new Label(container, SWT.NULL);
		ipLabel.setText("&IP Address:");

		frameIPText = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		frameIPText.setLayoutData(gd);
		frameIPText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();

			}
		});

		portLabel = new Label(container, SWT.NULL);
		portLabel.setText("&Port:");

		// The combo is editable, so any port can be typed; the listed ports are only suggestions.
		portCombo = new Combo(container, SWT.BORDER);
		portCombo.setItems(KNOWN_PORTS);

		gd = new GridData(SWT.LEFT);
		gd.horizontalSpan = 1;
		portCombo.setLayoutData(gd);

		portCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();

			}
		});

		// The override can use the detectedIPSTable field because input is only set after
		// construction, by which time the field is assigned.
		detectedIPSTable = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE) {
			// Resize the columns to fit their content whenever the input changes.

			@Override
			protected void inputChanged(Object input, Object oldInput) {
				super.inputChanged(input, oldInput);
				for (TableColumn column : detectedIPSTable.getTable().getColumns()) {
					column.pack();
				}
			}
		};

		// Rows are ordered by name, then serial number, then IP, then MAC string; for example, two
		// rows named alike with serials "A1" and "B2" list A1 first. When everything is equal, or
		// an element is not a DeviceFinderInfo, the default sorter decides.
		detectedIPSTable.setSorter(new ViewerSorter() {

			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if ((e1 instanceof DeviceFinderInfo) && (e2 instanceof DeviceFinderInfo)) {
					String n1 = ((DeviceFinderInfo) e1).getInfo().getName();
					String n2 = ((DeviceFinderInfo) e2).getInfo().getName();

					int comp = n1.compareTo(n2);
					if (comp != 0) {
						return comp;
					}

					n1 = ((DeviceFinderInfo) e1).getInfo().getSerialNum();
					n2 = ((DeviceFinderInfo) e2).getInfo().getSerialNum();

					comp = n1.compareTo(n2);
					if (comp != 0) {
						return comp;
					}

					n1 = ((DeviceFinderInfo) e1).getIPAddress();
					n2 = ((DeviceFinderInfo) e2).getIPAddress();

					comp = n1.compareTo(n2);
					if (comp != 0) {
						return comp;
					}

					n1 = ((DeviceFinderInfo) e1).getMacAddress().getMacAddressString();
					n2 = ((DeviceFinderInfo) e2).getMacAddress().getMacAddressString();

					comp = n1.compareTo(n2);
					if (comp != 0) {
						return comp;
					}
				}

				return super.compare(viewer, e1, e2);
			}
		});

		detectedIPSTable.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 3, 1));
		detectedIPSTable.getTable().setHeaderVisible(true);
		detectedIPSTable.getTable().addMouseListener(new MouseAdapter() {

			public void mouseDoubleClick(MouseEvent e) {
				// The page is revalidated before isPageComplete is checked; on success
				// performFinish is called directly and the container, cast to WizardDialog, is
				// closed without using the Finish button.
				dialogChanged();
				if (isPageComplete() && getWizard().performFinish()) {
					((WizardDialog) getContainer()).close();
				}
			}

		});

		detectedIPSTable.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				ISelection sel = event.getSelection();
				if (sel instanceof IStructuredSelection) {
					// The table allows a single selection, so the first element is the chosen row.
					Object elem = ((IStructuredSelection) sel).getFirstElement();
					if (elem instanceof DeviceFinderInfo) {
						initFromDeviceFinderInfo((DeviceFinderInfo) elem);
					}
				}
			}

		});

		TableColumn column = new TableColumn(detectedIPSTable.getTable(), SWT.LEFT);
		column.setText("Name");
		column.setWidth(80);

		column = new TableColumn(detectedIPSTable.getTable(), SWT.LEFT);
		column.setText("IP");
		column.setWidth(180);

		column = new TableColumn(detectedIPSTable.getTable(), SWT.LEFT);
		column.setText("Netmask");
		column.setWidth(180);
		
		column = new TableColumn(detectedIPSTable.getTable(), SWT.LEFT);
		column.setText("Gateway");
		column.setWidth(180);
		
		column = new TableColumn(detectedIPSTable.getTable(), SWT.LEFT);
		column.setText("Port");
		column.setWidth(180);
		
		column = new TableColumn(detectedIPSTable.getTable(), SWT.LEFT);
		column.setText("Serial");
		column.setWidth(180);

		column = new TableColumn(detectedIPSTable.getTable(), SWT.LEFT);
		column.setText("Software");
		column.setWidth(80);

		detectedIPSTable.setContentProvider(new ArrayContentProvider());
		detectedIPSTable.setLabelProvider(new MyLabelProvider());

		// The table spans both grid columns and takes the remaining space in both directions.
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		detectedIPSTable.getTable().setLayoutData(gd);

		initialize();
		setControl(container);
	}

	protected void showErrorDialog(final String str, final Exception e) {
		// When called off the UI thread, the call is re-posted to the default display and run
		// again there, unless the page control has been disposed by then.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if (!getControl().isDisposed()) {
						showErrorDialog(str, e);
					}
				}
			});
			return;
		}
		// With only a string, a warning is shown. With both a string and an exception message, an
		// error with details is shown. Otherwise the exception message, then the string, then a
		// placeholder is used.
		if (e == null && str != null) {
			MessageDialog.openWarning(getShell(), "Warning", str);
		} else if (str != null && e != null && e.getMessage() != null) {
			MessageDialog.openError(getShell(), "Error", str + "\n\nError details:\n" + e.getMessage());
		}

		else if (e != null && e.getMessage() != null) {
			MessageDialog.openError(getShell(), "Error", e.getMessage());
		} else if (str != null) {
			MessageDialog.openError(getShell(), "Error", str);
		} else {
			MessageDialog.openError(getShell(), "Error", "No message provided");
		}
	}

	private void initialize() {
		// The port default is set before updateStatus so the completeness check sees a port; the
		// page still starts incomplete because the host is empty.
		portCombo.setText(KNOWN_PORTS[0]);

		updateStatus(null);
		df = new DeviceFinder();
		df.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only events with IDs 2 or 0 refresh the table, and the refresh is posted to the
				// UI thread because the listener may be called from another thread.
				if ((e.getID() == 2) || (e.getID() == 0)) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							updateList();
						}
					});
				}
			}
		});
		// Fills the table at once with devices already known, without waiting for the first event.
		updateList();
	}

	protected void updateList() {
		// df is null after dispose, so refreshes still queued by the listener do nothing.
		if (df == null) {
			return;
		}
		DeviceFinderInfo[] newInput = df.getOnlineDevices();
		Object oldInput = detectedIPSTable.getInput();
		if (oldInput instanceof DeviceFinderInfo[]) {
			// Arrays.deepEquals compares the rows element by element with equals; an unchanged
			// list skips setInput, which avoids repacking the columns.
			if (Arrays.deepEquals((DeviceFinderInfo[]) oldInput, newInput)) {
				return;
			}
		}
		detectedIPSTable.setInput(df.getOnlineDevices());
	}

	private void initFromDeviceFinderInfo(final DeviceFinderInfo info) {
		if (info == null) {
			return;
		}
		// Uses the same thread hop as showErrorDialog, because the selection may be applied from
		// outside the UI thread.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if (!getControl().isDisposed()) {
						initFromDeviceFinderInfo(info);
					}
				}
			});
			return;
		}
		// Setting the texts fires the modify listeners; the explicit dialogChanged below validates
		// once more after both fields are set.
		frameIPText.setText(info.getIPAddress());
		portCombo.setText(String.valueOf(info.getPort()));
		dialogChanged();

	}

	/**
	 * Validates the port and host fields and updates the page status.
	 */

	private void dialogChanged() {
		// A non-empty port must be all digits, so "50a0" is rejected. An empty port passes this
		// check, but updateStatus keeps the page incomplete. The range is not checked here, so
		// "99999" passes until performFinish fails to build the address.
		if (getValPort().length() != 0 && !getValPort().matches("\\d+")) updateStatus("Invalid frame port number.");
		else if (getValIP().length() == 0
				|| (getValIP().matches("[A-Za-z0-9\\Q-\\E\\Q.\\E\\Q_\\E]*[A-Za-z0-9]+(\\Q:\\E[0-9]+)?") && getValIP().indexOf("..") < 0)) {
			updateStatus(null);
		} else {
			if (getValIP().length() > 0) {
				updateStatus("Invalid host name or IP address.");
			} else {
				updateStatus(null);
			}
		}
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// The page is complete only when there is no error and both host and port are non-blank
		// after trimming.
		setPageComplete((message == null) && getValIP().trim().length() > 0 && getValPort().trim().length() > 0);
	}

	public String getValIP() {
		return frameIPText.getText();
	}

	public String getValPort() {
		return portCombo.getText();
	}

	public ConnectionSettings getAutoDetectedSettings() {
		return settings;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Focusing the host field and selecting its text each time the page is shown means typing
		// replaces the current value.
		frameIPText.setFocus();
		frameIPText.selectAll();
	}

	@Override
	public void dispose() {
		if (df != null) {
			// Stopping the finder and nulling the field turns any pending updateList call into a
			// no-op.
			df.shutdownServer();
			df = null;
		}

		super.dispose();
	}

	protected String getPrimaryID() {
		// Searches the table's current rows for an IP exactly equal to the typed host and returns
		// "nk-" plus that row's serial, for example serial "123" gives "nk-123". A host with a
		// ":port" suffix, or a name, never matches, and the method returns null when there is no
		// table input or no match.
		if (detectedIPSTable != null && detectedIPSTable.getInput() instanceof DeviceFinderInfo[]) {
			DeviceFinderInfo[] infos = (DeviceFinderInfo[]) detectedIPSTable.getInput();
			for (DeviceFinderInfo info : infos) {
				if (getValIP().equals(info.getIPAddress())) {
					return "nk-" + info.getInfo().getSerialNum();

				}
			}
		}
		return null;
	}

}
