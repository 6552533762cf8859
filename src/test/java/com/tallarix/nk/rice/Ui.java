package com.tallarix.nk.rice;

import static org.junit.jupiter.api.Assertions.fail;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.nk.ipsdevice.IPSDeviceServer;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.host.ProductTreeView;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Test helpers: the tests run on their own thread and reach the workbench through these.
 */
public final class Ui
{
	public interface Block
	{
		void run() throws Exception;
	}

	public static Display display()
	{
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** Runs on the UI thread and waits; exceptions reach the test. */
	public static <T> T call(Callable<T> callable)
	{
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		display().syncExec(() -> {
			try {
				result.set(callable.call());
			} catch (Throwable t) {
				error.set(t);
			}
		});
		Throwable t = error.get();
		if (t instanceof Error) {
			throw (Error) t;
		} else if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		} else if (t != null) {
			throw new IllegalStateException(t);
		}
		return result.get();
	}

	public static void run(Block block)
	{
		call(() -> {
			block.run();
			return null;
		});
	}

	/** Runs on the UI thread without waiting, for calls that open a modal dialog. */
	public static void later(Block block)
	{
		display().asyncExec(() -> {
			try {
				block.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/** Waits up to 20 s for the condition, checked on the UI thread. */
	public static void waitFor(String what, BooleanSupplier condition)
	{
		until(what, () -> call(condition::getAsBoolean));
	}

	/** Waits up to 20 s for the condition, checked on the test thread. */
	public static void until(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}

	public static IWorkbenchPage page()
	{
		return call(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
	}

	/** The visible shell with this title, waiting for it. */
	public static Shell shell(String title)
	{
		AtomicReference<Shell> found = new AtomicReference<>();
		waitFor("a window titled " + title, () -> {
			for (Shell shell : display().getShells()) {
				if (shell.isVisible() && title.equals(shell.getText())) {
					found.set(shell);
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/** Presses the button with this label (mnemonics ignored) in the window titled so. */
	public static void press(String title, String label)
	{
		Shell shell = shell(title);
		run(() -> {
			Button button = button(shell, label);
			if (button == null) {
				fail("no button " + label + " in " + title);
			}
			button.notifyListeners(SWT.Selection, null);
		});
	}

	public static Button button(Composite parent, String label)
	{
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && label.equals(((Button) child).getText().replace("&", ""))) {
				return (Button) child;
			}
			if (child instanceof Composite) {
				Button found = button((Composite) child, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The product tree, shown and active. */
	public static TreeViewer viewer()
	{
		return call(() -> {
			IViewPart view = page().showView(ProductTreeView.ID);
			page().activate(view);
			return (TreeViewer) view.getSite().getSelectionProvider();
		});
	}

	/** Selects the node in the product tree, waiting until the tree shows it; answers its item. */
	public static TreeItem select(TreeObject node)
	{
		TreeViewer viewer = viewer();
		waitFor("the tree to show " + node.getDisplayName(), () -> {
			viewer.setSelection(new StructuredSelection(node), true);
			return viewer.getStructuredSelection().getFirstElement() == node;
		});
		return call(() -> viewer.getTree().getSelection()[0]);
	}

	/** The node's label in the tree. */
	public static String label(TreeObject node)
	{
		TreeItem item = select(node);
		return call(item::getText);
	}

	/** Selects the node in the product tree and double-clicks it, without waiting for what it opens. */
	public static void doubleClick(TreeObject node)
	{
		TreeItem item = select(node);
		later(() -> {
			Event e = new Event();
			e.item = item;
			item.getParent().notifyListeners(SWT.DefaultSelection, e);
		});
	}

	/** Shows the node's context menu and hands each of its items to the action. */
	public static void menu(TreeObject node, Consumer<MenuItem> action)
	{
		TreeItem item = select(node);
		run(() -> {
			Menu menu = item.getParent().getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem m : menu.getItems()) {
				if (m.getStyle() != SWT.SEPARATOR) {
					action.accept(m);
				}
			}
			menu.notifyListeners(SWT.Hide, new Event());
		});
	}

	/** The node's context menu: each item's label and whether it is enabled. */
	public static Map<String, Boolean> menu(TreeObject node)
	{
		Map<String, Boolean> items = new LinkedHashMap<>();
		menu(node, item -> items.put(item.getText(), item.isEnabled()));
		return items;
	}

	/** Runs the item of the node's context menu. */
	public static void click(TreeObject node, String label)
	{
		if (!menu(node).containsKey(label)) {
			fail("no menu item " + label);
		}
		menu(node, item -> {
			if (item.getText().equals(label)) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	/** The number of open editors with this id. */
	public static int editors(String id)
	{
		return call(() -> (int) java.util.Arrays.stream(page().getEditorReferences()).filter(r -> id.equals(r.getId())).count());
	}

	public static ProductTreeManager trees()
	{
		return Activator.getDefault().getProductTreeManager();
	}

	/** The child of the category root with this display name, or null. */
	public static TreeObject node(String category, String name)
	{
		for (TreeObject child : trees().getProductTreeRoot(category).getChildren()) {
			if (name.equals(child.getDisplayName())) {
				return child;
			}
		}
		return null;
	}

	public static void remove(TreeObject node)
	{
		TreeParent parent = node.getParent();
		if (parent != null) {
			parent.removeChild(node, true);
		}
	}

	/** A copy of one of the IPS stand-in's sample device files in a new temporary folder. */
	public static File deviceFile(String name) throws Exception
	{
		File folder = Files.createTempDirectory("nk").toFile();
		File file = new File(folder, name);
		try (InputStream in = Platform.getBundle("com.tallarix.rice.dashboardsuite").getEntry("devices/" + name).openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** The IPS stand-in on a free port, serving the three sample devices. */
	public static IPSDeviceServer startIps(int maxConnections) throws Exception
	{
		File folder = deviceFile("router-a.cbd").getParentFile();
		Files.copy(deviceFile("router-b.cbd").toPath(), new File(folder, "router-b.cbd").toPath());
		Files.copy(deviceFile("panel.cbd").toPath(), new File(folder, "panel.cbd").toPath());
		IPSDeviceServer server = new IPSDeviceServer(0, maxConnections, folder);
		server.start();
		return server;
	}

	/** The settings the New IPS wizard makes for a manually entered IPS. */
	public static ConnectionSettings ipsSettings(IPSDeviceServer server)
	{
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("equipmentType", "nkips");
		cs.setPersistentSetting("node-name", "IPS");
		cs.setPersistentSetting("address", "localhost");
		cs.setPersistentSetting("port", String.valueOf(server.getPort()));
		cs.setPersistentSetting("node-id", "localhost:" + server.getPort());
		return cs;
	}
}
