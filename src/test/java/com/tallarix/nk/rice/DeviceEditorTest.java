/*
 * Drives the device editor through the running workbench. Each test opens device nodes, either
 * from .cbd files or from a local IPS server, and opens editors through the helpers statically
 * imported from CbdFileTest. It then watches the Swing page inside the editor: its tab count, a
 * JLabel that shows while the device is missing, and the dirty and hidden markers in the titles.
 * Each test closes its editors and removes its nodes in finally blocks, so a failure leaves
 * nothing open for the next test.
 */
package com.tallarix.nk.rice;

import static com.tallarix.nk.rice.CbdFileTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.ipsdevice.IPSDeviceServer;
import com.tallarix.nk.rice.tree.NKDeviceTreeObject;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.Test;

/** Job 6: the device editor. */
class DeviceEditorTest
{
	@Test
	void editorOfAFileNodeShowsItsPagesAndAnEditMakesTabAndNodeDirty() throws Exception
	{
		TreeObject node = openFile(Ui.deviceFile("router-a.cbd"));
		IEditorPart editor = openEditor(node);
		try {
			// The router-a file gives a device page with three tabs.
			assertEquals(3, tabs(editor));
			assertEquals("router-a.cbd", Ui.call(editor::getTitle));
			edit(editor, "Studio Mic");
			// The edit is made on the Swing thread, and the dirty state reaches the editor and the
			// SWT tab later, so the test waits for both to change instead of checking them at
			// once.
			Ui.waitFor("the dirty tab", () -> editor.isDirty() && tabTexts().contains("*router-a.cbd"));
			assertEquals("*router-a.cbd", Ui.label(node));
		} finally {
			close(editor);
			Ui.remove(node);
		}
	}

	@Test
	void editorWaitsWhileTheIpsIsGoneAndComesBackWithIt() throws Exception
	{
		// The argument is the server's maximum number of connections, as in IpsNodeTest.server.
		IPSDeviceServer ips = Ui.startIps(4);
		TreeObject top = Ui.call(() -> Ui.trees().addProduct(Ui.ipsSettings(ips), true));
		try {
			TreeObject device = child(top, "Studio Router A");
			String id = ((NKDeviceTreeObject) device).getPrimaryIdentifier();
			IEditorPart editor = openEditor(device);
			ips.stop();
			// While the device is unreachable, the editor replaces its GDPDataEditor page with a
			// JLabel.
			Ui.until("the placeholder page", () -> page(editor) instanceof JLabel);
			String text = swing(() -> ((JLabel) page(editor)).getText());
			assertTrue(text.contains("Attempting to locate device:") && text.contains("Studio Router A") && text.contains(id), text);
			// The new server reuses the stopped server's port, so the node's existing settings
			// reach it again.
			IPSDeviceServer again = new IPSDeviceServer(ips.getPort(), 4, Ui.deviceFile("router-a.cbd").getParentFile());
			again.start();
			try {
				Ui.until("the device page again", () -> tabs(editor) == 3);
			} finally {
				close(editor);
				again.stop();
			}
		} finally {
			// This stops the first server even when the test fails before it is stopped above.
			ips.stop();
			Ui.remove(top);
		}
	}

	@Test
	void hiddenEditorIsUnloadedWithACaretTitleAndReloadedWhenShown() throws Exception
	{
		TreeObject a = openFile(Ui.deviceFile("router-a.cbd"));
		TreeObject b = openFile(Ui.deviceFile("router-b.cbd"));
		IEditorPart editorA = openEditor(a);
		IEditorPart editorB = openEditor(b);
		try {
			// Opening B hides A. The hidden editor is expected to get a "^" title and to drop its
			// device page, so tabs returns 0.
			Ui.waitFor("the caret title", () -> "^router-a.cbd".equals(editorA.getTitle()));
			assertEquals(0, tabs(editorA));
			// Activation must run on the UI thread. The pages are then rebuilt asynchronously,
			// which is why the test waits for them.
			Ui.run(() -> Ui.page().activate(editorA));
			Ui.waitFor("the plain title", () -> "router-a.cbd".equals(editorA.getTitle()));
			Ui.until("the rebuilt pages", () -> tabs(editorA) == 3);
		} finally {
			close(editorA);
			close(editorB);
			Ui.remove(a);
			Ui.remove(b);
		}
	}

	@Test
	void openEmbeddedShowsTheDeviceEditorInAWindow() throws Exception
	{
		IPSDeviceServer ips = Ui.startIps(4);
		TreeObject top = Ui.call(() -> Ui.trees().addProduct(Ui.ipsSettings(ips), true));
		try {
			Ui.click(child(top, "Studio Router A"), "Open Embedded");
			AtomicReference<JFrame> frame = new AtomicReference<>();
			// Window.getWindows is read on the Swing thread. A frame matches when it is visible,
			// has the device name as its title and holds a GDPDataEditor as its first content
			// component.
			Ui.until("the embedded window", () -> swing(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JFrame f && w.isVisible() && "Studio Router A".equals(f.getTitle())
							&& f.getContentPane().getComponent(0) instanceof GDPDataEditor) {
						frame.set(f);
					}
				}
				return frame.get() != null;
			}));
			swing(() -> {
				// The frame is disposed on the Swing thread so it does not stay open after the
				// test.
				frame.get().dispose();
				return null;
			});
		} finally {
			ips.stop();
			Ui.remove(top);
		}
	}

	/**
	 * Waits until the parent lists a device node with this name. When several nodes match, the
	 * last one in the list is returned.
	 */
	static TreeObject child(TreeObject parent, String name)
	{
		AtomicReference<TreeObject> found = new AtomicReference<>();
		Ui.waitFor(name + " under " + parent.getDisplayName(), () -> {
			for (TreeObject c : ((TreeParent) parent).getChildren()) {
				if (c instanceof NKDeviceTreeObject && name.equals(c.getDisplayName())) {
					found.set(c);
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** The texts of the editor tabs (on the UI thread). */
	static String tabTexts()
	{
		StringBuilder b = new StringBuilder();
		// The walk starts at the workbench shell, so it must run on the UI thread. The texts are
		// joined with '\n', so contains checks each tab text as a substring.
		collectTabs(Ui.page().getWorkbenchWindow().getShell(), b);
		return b.toString();
	}

	private static void collectTabs(Composite parent, StringBuilder b)
	{
		// The children of a CTabFolder are searched as well, so nested folders are found too.
		if (parent instanceof CTabFolder) {
			for (CTabItem item : ((CTabFolder) parent).getItems()) {
				b.append(item.getText()).append('\n');
			}
		}
		for (Control c : parent.getChildren()) {
			if (c instanceof Composite) {
				collectTabs((Composite) c, b);
			}
		}
	}
}
