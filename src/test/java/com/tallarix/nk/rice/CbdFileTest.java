package com.tallarix.nk.rice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.rice.editor.SwingNKEditor;
import com.tallarix.nk.rice.tree.FilePlaceholder;
import com.tallarix.nk.rice.tree.NKFileTreeObject;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;
import com.tallarix.rice.dashboardsuite.host.HostWorkbenchAdvisor;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.junit.jupiter.api.Test;

/** Job 8 (.cbd files), and the tree, editor and Swing helpers the other device tests share. */
class CbdFileTest
{
	@Test
	void openedFileIsAPlaceholderThatConnectsAndDisconnects() throws Exception
	{
		File file = Ui.deviceFile("router-a.cbd");
		TreeObject placeholder = Ui.call(() -> (TreeObject) HostWorkbenchAdvisor.addFileProduct(file));
		try {
			assertTrue(placeholder instanceof FilePlaceholder);
			assertEquals("router-a.cbd", Ui.label(placeholder));
			assertEquals(AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.nk.rice", "icons/status/nk-dis.gif"),
					((IImageDescriptorProvider) placeholder).getImageDescriptor(16));
			Ui.doubleClick(placeholder);
			TreeObject node = node(file, NKFileTreeObject.class);
			assertTrue(((NKFileTreeObject) node).isConnected());
			Ui.click(node, "Disconnect");
			placeholder = node(file, FilePlaceholder.class);
		} finally {
			Ui.remove(placeholder);
		}
	}

	@Test
	void anUnreadableFileStaysAPlaceholder() throws Exception
	{
		File file = Ui.deviceFile("router-a.cbd");
		TreeObject placeholder = Ui.call(() -> (TreeObject) HostWorkbenchAdvisor.addFileProduct(file));
		try {
			file.delete();
			Ui.run(() -> ((FilePlaceholder) placeholder).connect());
			assertTrue(placeholder.getParent().contains(placeholder));
		} finally {
			Ui.remove(placeholder);
		}
	}

	// ---- helpers shared by the device tests ----

	/** The top-level node of this type named like the file, waiting for it. */
	static TreeObject node(File file, Class<?> type)
	{
		AtomicReference<TreeObject> found = new AtomicReference<>();
		Ui.waitFor("a " + type.getSimpleName() + " for " + file.getName(), () -> {
			for (TreeParent root : Ui.trees().getRoots()) {
				for (TreeObject child : root.getChildren()) {
					if (type.isInstance(child) && file.getName().equals(child.getDisplayName())) {
						found.set(child);
						return true;
					}
				}
			}
			return false;
		});
		return found.get();
	}

	/** Opens the file as the user does: File > Open, double-click to connect. */
	static TreeObject openFile(File file)
	{
		Ui.doubleClick(Ui.call(() -> (TreeObject) HostWorkbenchAdvisor.addFileProduct(file)));
		return node(file, NKFileTreeObject.class);
	}

	/** Double-clicks the node and waits for its editor to show the device's pages. */
	static IEditorPart openEditor(TreeObject node)
	{
		Ui.doubleClick(node);
		AtomicReference<IEditorPart> editor = new AtomicReference<>();
		Ui.waitFor("the editor of " + node.getDisplayName(), () -> {
			editor.set(Ui.page().findEditor(new IdentifiableObjectEditorInput((IIdentifiableObject) node)));
			return editor.get() != null;
		});
		Ui.until("the device page", () -> tabs(editor.get()) > 0);
		return editor.get();
	}

	/** The editor's current Swing page. */
	static JComponent page(IEditorPart editor)
	{
		return Ui.call(() -> {
			Field f = SwingNKEditor.class.getDeclaredField("topcomp");
			f.setAccessible(true);
			return (JComponent) f.get(editor);
		});
	}

	/** The number of page tabs the editor shows (0 without a device page). */
	static int tabs(IEditorPart editor)
	{
		JComponent page = page(editor);
		return page instanceof GDPDataEditor ? swing(() -> ((JTabbedPane) page.getComponent(0)).getTabCount()) : 0;
	}

	/** The table of the editor's first page (on the Swing thread). */
	private static JTable table(JComponent page)
	{
		return (JTable) ((JScrollPane) ((JTabbedPane) page.getComponent(0)).getComponentAt(0)).getViewport().getView();
	}

	/** Edits the value of the first page's first parameter, as a user does in the table. */
	static void edit(IEditorPart editor, String value)
	{
		JComponent page = page(editor);
		swing(() -> {
			table(page).setValueAt(value, 0, 1);
			return null;
		});
	}

	static Object value(IEditorPart editor)
	{
		JComponent page = page(editor);
		return swing(() -> table(page).getValueAt(0, 1));
	}

	/** Runs on the Swing thread and waits (never call from the UI thread). */
	static <T> T swing(Callable<T> callable)
	{
		FutureTask<T> task = new FutureTask<>(callable);
		SwingUtilities.invokeLater(task);
		try {
			return task.get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void close(IEditorPart editor)
	{
		Ui.run(() -> Ui.page().closeEditor(editor, false));
	}
}
