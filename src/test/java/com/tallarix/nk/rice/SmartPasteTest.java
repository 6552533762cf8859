/*
 * Exercises smart paste, which copies one device's settings onto another of the same type, by
 * simulating drops. One route drops on a product tree node, fed through the tree's own SWT drop
 * listeners. The other drops on a device editor page, fed through its Swing drop target. The tests
 * check the dialogs shown, the pasted value in the target editor, the target's dirty state and,
 * after a save, the file on disk. Drops run later on the UI thread while the test thread answers
 * the dialogs through Ui.press.
 */
package com.tallarix.nk.rice;

import static com.tallarix.nk.rice.CbdFileTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.util.IDirtyStateObject;
import com.tallarix.common.lnf.util.SerializableWrapper;
import com.tallarix.nk.rice.tree.NKFileTreeObject;
import com.tallarix.rice.dashboardsuite.advanced.dnd.AdaptableDragResultsWrapper;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.Test;

/** Job 13: smart paste between devices, by a drop on a tree node or on a device editor page. */
class SmartPasteTest
{
	@Test
	void nodeDroppedOnADirtyNodeOfItsFamilyPastesAfterTheOverwriteQuestion() throws Exception
	{
		TreeObject source = openFile(Ui.deviceFile("router-a.cbd"));
		File file = Ui.deviceFile("router-b.cbd");
		TreeObject target = openFile(file);
		IEditorPart editor = openEditor(target);
		try {
			edit(editor, "Edited");
			Ui.waitFor("the dirty target", () -> dirty(target));
			// The target has unsaved edits, so the paste first asks whether to overwrite them.
			drop(source, target);
			Ui.press("Overwrite Modifications", "OK");
			Ui.press("Smart Paste Success", "OK");
			// The editor is polled until it shows the source's value.
			Ui.until("the pasted value", () -> "Mic 1".equals(value(editor)));
			// The paste marks the target dirty without saving it; the file changes only with the
			// save below.
			assertTrue(Ui.call(() -> dirty(target) && editor.isDirty()));
			Ui.run(() -> SaveTest.fileSave(editor));
			Ui.waitFor("the clean target", () -> !dirty(target));
			assertTrue(Files.readString(file.toPath()).contains("input.1=Mic 1"));
		} finally {
			close(editor);
			Ui.remove(source);
			Ui.remove(target);
		}
	}

	@Test
	void pasteOfAnotherFamilyFailsAndANodeDroppedOnItselfDoesNothing() throws Exception
	{
		TreeObject panel = openFile(Ui.deviceFile("panel.cbd"));
		TreeObject router = openFile(Ui.deviceFile("router-a.cbd"));
		try {
			drop(panel, router);
			// message joins all the dialog's labels, so contains only checks that this line is
			// among them.
			assertTrue(message("Smart Paste Failed").contains("Smart paste only works between devices of the same type."));
			Ui.press("Smart Paste Failed", "OK");
			drop(router, router);
			// A drop on itself opens no dialog to wait for, so the test sleeps a fixed second
			// before checking that no Smart Paste window is showing.
			Thread.sleep(1000);
			Ui.run(() -> {
				for (Shell s : Ui.display().getShells()) {
					assertFalse(s.isVisible() && s.getText().startsWith("Smart Paste"), s.getText());
				}
			});
			assertFalse(Ui.call(() -> dirty(router)));
		} finally {
			Ui.remove(panel);
			Ui.remove(router);
		}
	}

	@Test
	void aPageThatCannotBeLoadedFailsThePasteWithTheLoadMessage() throws Exception
	{
		File file = Ui.deviceFile("router-a.cbd");
		TreeObject source = openFile(file);
		TreeObject target = openFile(Ui.deviceFile("router-b.cbd"));
		try {
			// Deleting the source's file makes its page unloadable when the paste reads it.
			file.delete();
			drop(source, target);
			// The whole trimmed message is compared exactly.
			assertEquals("Unable to load page 0", message("Smart Paste Failed"));
			Ui.press("Smart Paste Failed", "OK");
			assertFalse(Ui.call(() -> dirty(target)));
		} finally {
			Ui.remove(source);
			Ui.remove(target);
		}
	}

	@Test
	void cancelledOverwriteQuestionKeepsTheTargetsEdits() throws Exception
	{
		TreeObject source = openFile(Ui.deviceFile("router-a.cbd"));
		TreeObject target = openFile(Ui.deviceFile("router-b.cbd"));
		IEditorPart editor = openEditor(target);
		try {
			edit(editor, "Edited");
			Ui.waitFor("the dirty target", () -> dirty(target));
			drop(source, target);
			Ui.press("Overwrite Modifications", "Cancel");
			// A fixed wait gives an unwanted paste time to land before the value is checked.
			Thread.sleep(1000);
			assertEquals("Edited", value(editor));
		} finally {
			close(editor);
			Ui.remove(source);
			Ui.remove(target);
		}
	}

	/**
	 * A drop of a node's ConnectionSettings (in a SerializableWrapper) on the target's editor page,
	 * driven on the page's own drop target: the host tree's drag offers no flavor Swing can read.
	 */
	@Test
	void settingsDroppedOnADeviceEditorPagePasteThatNode() throws Exception
	{
		TreeObject source = openFile(Ui.deviceFile("router-a.cbd"));
		TreeObject target = openFile(Ui.deviceFile("router-b.cbd"));
		IEditorPart editor = openEditor(target);
		try {
			JComponent page = page(editor);
			// The source's connection settings, wrapped, are the data the page's drop handler
			// receives.
			SerializableWrapper data = new SerializableWrapper(((NKFileTreeObject) source).getConnectionSettings());
			DataFlavor flavor = new DataFlavor(SerializableWrapper.class, "NK node");
			AtomicReference<Boolean> completed = new AtomicReference<>();
			Transferable t = new Transferable()
			{
				public DataFlavor[] getTransferDataFlavors()
				{
					return new DataFlavor[] { flavor };
				}

				public boolean isDataFlavorSupported(DataFlavor f)
				{
					return flavor.equals(f);
				}

				// Answers the same data whatever flavor is asked for.
				public Object getTransferData(DataFlavor f)
				{
					return data;
				}
			};
			// The drop is made on the Swing event thread, where Swing drop targets are called.
			SwingUtilities.invokeLater(() -> {
				DropTarget dt = page.getDropTarget();
				// Subclassing the event supplies the flavors, transferable and completion a live
				// drag would give, so the page's handler runs without a real drag.
				dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
				{
					public DataFlavor[] getCurrentDataFlavors()
					{
						return t.getTransferDataFlavors();
					}

					public Transferable getTransferable()
					{
						return t;
					}

					// Left empty because there is no drag session to accept.
					public void acceptDrop(int action)
					{
					}

					// Records the result the page reports, asserted after the paste.
					public void dropComplete(boolean success)
					{
						completed.set(success);
					}
				});
			});
			Ui.press("Smart Paste Success", "OK");
			Ui.until("the pasted value", () -> "Mic 1".equals(value(editor)));
			assertTrue(Ui.call(() -> dirty(target)));
			assertEquals(Boolean.TRUE, completed.get());
		} finally {
			close(editor);
			Ui.remove(source);
			Ui.remove(target);
		}
	}

	static boolean dirty(TreeObject node)
	{
		// Any nonzero dirty state counts as dirty.
		return node.getAdapter(IDirtyStateObject.class).getDirtyState() != 0;
	}

	/** Drops the source node on the target node through the product tree's drop target, later on the UI thread. */
	static void drop(TreeObject source, TreeObject target)
	{
		// select waits until the tree shows the target and yields its item, which the event must
		// carry.
		TreeItem item = Ui.select(target);
		Ui.later(() -> {
			// DNDEvent is not public in SWT, so it is loaded by name through SWT's class loader
			// and built through its non-public constructor.
			Class<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, DND.class.getClassLoader());
			java.lang.reflect.Constructor<?> c = dndEvent.getDeclaredConstructor();
			c.setAccessible(true);
			Event e = (Event) c.newInstance();
			e.widget = item.getParent();
			e.item = item;
			e.detail = DND.DROP_COPY;
			// The dragged data is an array holding the source node in an
			// AdaptableDragResultsWrapper.
			e.data = new AdaptableDragResultsWrapper[] { new AdaptableDragResultsWrapper(source) };
			// The DropTargetEvent constructor taking a DNDEvent is reached by reflection on the
			// loaded class.
			DropTargetEvent event = (DropTargetEvent) DropTargetEvent.class.getConstructor(dndEvent).newInstance(e);
			// The tree's SWT DropTarget is stored under DROP_TARGET_KEY, and each of its listeners
			// gets the drop in turn.
			for (DropTargetListener l : ((org.eclipse.swt.dnd.DropTarget) e.widget.getData(DND.DROP_TARGET_KEY)).getDropListeners()) {
				l.drop(event);
			}
		});
	}

	/** The message of the dialog titled so. */
	static String message(String title)
	{
		// shell waits for the visible dialog first; its labels are then read on the UI thread.
		Shell shell = Ui.shell(title);
		return Ui.call(() -> {
			StringBuilder b = new StringBuilder();
			collect(shell, b);
			return b.toString().trim();
		});
	}

	/**
	 * Walks the widget tree depth first, adding one line per label; other non-composite widgets
	 * add nothing.
	 */
	private static void collect(org.eclipse.swt.widgets.Composite parent, StringBuilder b)
	{
		for (org.eclipse.swt.widgets.Control c : parent.getChildren()) {
			if (c instanceof org.eclipse.swt.widgets.Label l) {
				b.append(l.getText()).append('\n');
			} else if (c instanceof org.eclipse.swt.widgets.Composite comp) {
				collect(comp, b);
			}
		}
	}
}
