/*
 * Drives saving of device editors through the workbench: File > Save on a file device, save-as
 * through the savable part with a progress monitor, and save of an IPS device, which asks in a
 * Swing dialog before sending. Tests run off the UI thread and use Ui to run work on it. Calls
 * that open a modal dialog go through Ui.later, so the test thread stays free to answer the dialog
 * with answer. Nodes added and IPS servers started are removed and stopped in finally blocks.
 */
package com.tallarix.nk.rice;

import static com.tallarix.nk.rice.CbdFileTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.ipsdevice.IPSDeviceServer;
import com.tallarix.nk.model.NKFileDeviceImpl;
import com.tallarix.nk.rice.actions.DashBoardCBDSavablePart;
import com.tallarix.nk.rice.tree.FilePlaceholder;
import com.tallarix.nk.rice.tree.NKDeviceTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

/** Job 7: saving a device to its .cbd file, to another file, or sending it to the live device. */
class SaveTest
{
	@Test
	void fileSaveRewritesTheDeviceFileAndClearsTheDirtyMark() throws Exception
	{
		// Ui.deviceFile copies the sample into a fresh temporary folder, so the save never touches
		// the sample itself.
		File file = Ui.deviceFile("router-a.cbd");
		TreeObject node = openFile(file);
		IEditorPart editor = openEditor(node);
		try {
			edit(editor, "Studio Mic");
			// The edit may not have marked the editor yet; waitFor polls isDirty on the UI thread
			// for up to 20 s.
			Ui.waitFor("the dirty editor", editor::isDirty);
			Ui.run(() -> fileSave(editor));
			Ui.waitFor("the clean editor", () -> !editor.isDirty());
			// The tree label stays the plain file name after saving.
			assertEquals("router-a.cbd", Ui.label(node));
			assertTrue(Files.readString(file.toPath()).contains("input.1=Studio Mic"));
			close(editor);
			// Disconnecting before reopening makes the second read come from the saved file rather
			// than from the device already in memory.
			Ui.click(node, "Disconnect");
			node = openEditorAgain(file);
		} finally {
			// node is reassigned to the reopened node, so this removes whichever node was set
			// last.
			Ui.remove(node);
		}
	}

	/** Disconnected file opened again: its editor holds the saved value. */
	private static TreeObject openEditorAgain(File file)
	{
		// Once disconnected, the tree holds a FilePlaceholder for the file; double-clicking it
		// opens the file, and the node is then looked up again as an NKFileTreeObject.
		Ui.doubleClick(CbdFileTest.node(file, FilePlaceholder.class));
		TreeObject node = CbdFileTest.node(file, com.tallarix.nk.rice.tree.NKFileTreeObject.class);
		IEditorPart editor = openEditor(node);
		assertEquals("Studio Mic", value(editor));
		close(editor);
		return node;
	}

	@Test
	void saveAsWritesAnotherFileWithProgressAndTheDeviceStaysDirty() throws Exception
	{
		File file = Ui.deviceFile("router-a.cbd");
		File other = new File(file.getParentFile(), "copy.cbd");
		TreeObject node = openFile(file);
		IEditorPart editor = openEditor(node);
		try {
			edit(editor, "Studio Mic");
			Ui.waitFor("the dirty editor", editor::isDirty);
			// A lambda can only capture effectively final locals, so the monitor writes into this
			// array: slot 0 gets the task name and total, slot 1 the done marker.
			String[] progress = new String[2];
			// doSaveAs is called on the savable part directly with the target file, so no file
			// dialog is involved.
			Ui.run(() -> ((DashBoardCBDSavablePart) node.getAdapter(ISaveablePart.class)).doSaveAs(other, null, new NullProgressMonitor() {
				public void beginTask(String name, int total)
				{
					progress[0] = name + " " + total;
				}

				public void done()
				{
					progress[1] = "done";
				}
			}));
			// The task name names the target file, and the total is 100 work units.
			assertEquals("Saving copy.cbd 100", progress[0]);
			assertEquals("done", progress[1]);
			assertTrue(Files.readString(other.toPath()).contains("input.1=Studio Mic"));
			// Save-as leaves the original file without the edit.
			assertFalse(Files.readString(file.toPath()).contains("Studio Mic"));
			// The editor stays dirty because its own file was not saved.
			assertTrue(Ui.call(editor::isDirty));
		} finally {
			close(editor);
			Ui.remove(node);
		}
	}

	@Test
	void aDeviceNodeClosedBeforeItsSaveableIsMadeStillCloses() throws Exception
	{
		File file = Ui.deviceFile("router-a.cbd");
		// A node closed straight after construction must close without throwing and report itself
		// offline; this runs on the UI thread through Ui.call.
		assertFalse(Ui.call(() -> {
			NKDeviceTreeObject node = new NKDeviceTreeObject(new NKFileDeviceImpl(file));
			node.close();
			return node.isOnline();
		}));
	}

	/** Opens the editor of an IPS device and edits it, as a user does. */
	private static IEditorPart editedDevice(TreeObject top)
	{
		IEditorPart editor = openEditor(DeviceEditorTest.child(top, "Studio Router A"));
		edit(editor, "Studio Mic");
		Ui.waitFor("the dirty editor", editor::isDirty);
		return editor;
	}

	@Test
	void saveOfAnIpsDeviceSendsItAndTheIpsServesTheNewValue() throws Exception
	{
		// 4 is the most connections the server is told to accept; it serves copies of the sample
		// device files.
		IPSDeviceServer ips = Ui.startIps(4);
		TreeObject top = Ui.call(() -> Ui.trees().addProduct(Ui.ipsSettings(ips), true));
		try {
			IEditorPart editor = editedDevice(top);
			// later, not run: the save waits on the modal Send question, so the test thread must
			// stay free to answer it.
			Ui.later(() -> fileSave(editor));
			answer("Send", "Yes");
			Ui.waitFor("the clean editor", () -> !editor.isDirty());
			close(editor);
			// Reload fetches the device from the IPS again, so the value read next is what the
			// server now holds.
			Ui.click(top, "Reload");
			IEditorPart again = openEditor(DeviceEditorTest.child(top, "Studio Router A"));
			assertEquals("Studio Mic", value(again));
			close(again);
		} finally {
			ips.stop();
			Ui.remove(top);
		}
	}

	@Test
	void declinedSendCancelsTheSaveAndLeavesTheDeviceDirty() throws Exception
	{
		IPSDeviceServer ips = Ui.startIps(4);
		TreeObject top = Ui.call(() -> Ui.trees().addProduct(Ui.ipsSettings(ips), true));
		try {
			IEditorPart editor = editedDevice(top);
			NullProgressMonitor monitor = new NullProgressMonitor();
			// doSave is called directly with a monitor the test holds, because a declined send
			// shows up only as that monitor being cancelled.
			Ui.later(() -> editor.doSave(monitor));
			answer("Send", "No");
			Ui.waitFor("the cancelled save", monitor::isCanceled);
			assertTrue(Ui.call(editor::isDirty));
			close(editor);
		} finally {
			ips.stop();
			Ui.remove(top);
		}
	}

	/** File > Save with the editor active. */
	static void fileSave(IEditorPart editor) throws Exception
	{
		// The save command acts on the active part, so the editor is activated first.
		Ui.page().activate(editor);
		editor.getSite().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.save", null);
	}

	/** Presses the button of the Swing option pane titled so. */
	static void answer(String title, String button)
	{
		// until repeats the search for up to 20 s until a visible dialog with this title holding
		// the button is found.
		Ui.until("the Swing dialog " + title, () -> swing(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog d && d.isVisible() && title.equals(d.getTitle())) {
					AbstractButton b = find(d, button);
					if (b != null) {
						// doClick is posted to the Swing event queue, so the search returns before
						// the dialog reacts to the click.
						SwingUtilities.invokeLater(b::doClick);
						return true;
					}
				}
			}
			return false;
		}));
	}

	private static AbstractButton find(java.awt.Container c, String text)
	{
		AbstractButton found = null;
		for (java.awt.Component child : c.getComponents()) {
			// Depth-first search: once found is set it is kept, so the first match in component
			// order wins and later children are not searched.
			found = found != null ? found : child instanceof AbstractButton b && text.equals(b.getText()) ? b
					: child instanceof java.awt.Container cc ? find(cc, text) : null;
		}
		return found;
	}
}
