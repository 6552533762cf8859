/*
 * Stand-in for the dashboard suite's ProductTreeManager (an OSGi service): owns the product tree,
 * one root per category, adds products through the contributed tree object factories, and saves and
 * restores the persistable products.
 */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IUpdateableConnectable;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

public class ProductTreeManager
{
	public static final String FACTORY_POINT = "com.tallarix.rice.dashboardsuite.treeObjectFactories";

	public static final String DEFAULT_CATEGORY = "Products";

	/** Told of tree changes, on the thread that made them. */
	public interface TreeChangeListener
	{
		/**
		 * @param element the changed node, null for the set of roots
		 * @param structure true when its children changed, false when only its label or state did
		 */
		void treeChanged(TreeObject element, boolean structure);
	}

	private static final ListenerList<TreeChangeListener> LISTENERS = new ListenerList<>();

	private final Map<String, TreeParent> roots = new LinkedHashMap<>();

	public static void addTreeChangeListener(TreeChangeListener listener)
	{
		LISTENERS.add(listener);
	}

	public static void removeTreeChangeListener(TreeChangeListener listener)
	{
		LISTENERS.remove(listener);
	}

	static void fireTreeChanged(TreeObject element, boolean structure)
	{
		for (TreeChangeListener l : LISTENERS) {
			l.treeChanged(element, structure);
		}
	}

	/** The root of the category, created when missing. */
	public TreeParent getProductTreeRoot(String category)
	{
		TreeParent root;
		synchronized (roots) {
			root = roots.get(category);
			if (root != null) {
				return root;
			}
			root = new CategoryRoot(category);
			roots.put(category, root);
		}
		fireTreeChanged(null, true);
		return root;
	}

	public TreeParent[] getRoots()
	{
		synchronized (roots) {
			return roots.values().toArray(new TreeParent[0]);
		}
	}

	/**
	 * Asks the contributed factories for the object of the settings (the first answer wins), files it
	 * under its category root or hands the settings to it when it is already in the tree, and
	 * connects it when asked.
	 *
	 * @return the object, null when no factory answered
	 */
	public TreeObject addProduct(ConnectionSettings cs, boolean connect)
	{
		TreeObject obj = null;
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(FACTORY_POINT)) {
			try {
				obj = ((ICSTreeObjectFactory) e.createExecutableExtension("class")).getTreeObject(cs);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (obj != null) {
				break;
			}
		}
		if (obj == null) {
			return null;
		}
		if (obj.getParent() != null && obj instanceof IUpdateableConnectable) {
			((IUpdateableConnectable) obj).updateConnectionSettings(cs);
		} else if (obj.getParent() == null) {
			String category = obj instanceof ICategorizedObject ? ((ICategorizedObject) obj).getCategory() : null;
			getProductTreeRoot(category == null ? DEFAULT_CATEGORY : category).addChild(obj, true);
		}
		if (connect) {
			if (obj instanceof IDisconnectableObject && !((IDisconnectableObject) obj).isConnected()) {
				((IDisconnectableObject) obj).connect();
			} else if (obj instanceof IConnectableTreeObject && !((IConnectableTreeObject) obj).isConnected()) {
				((IConnectableTreeObject) obj).connect();
			}
		}
		return obj;
	}

	private static File getStateFile()
	{
		return Activator.getDefault().getStateLocation().append("products.xml").toFile();
	}

	/** Saves every persistable top-level product (through its element factory id). */
	public void saveState() throws IOException
	{
		XMLMemento memento = XMLMemento.createWriteRoot("products");
		for (TreeParent root : getRoots()) {
			for (TreeObject o : root.getChildren()) {
				if (o instanceof IConditionallyPersistableElement && ((IConditionallyPersistableElement) o).isPersistable()) {
					IMemento child = memento.createChild("product");
					child.putString("factoryId", ((IConditionallyPersistableElement) o).getFactoryId());
					((IConditionallyPersistableElement) o).saveState(child);
				}
			}
		}
		try (Writer w = Files.newBufferedWriter(getStateFile().toPath(), StandardCharsets.UTF_8)) {
			memento.save(w);
		}
	}

	/** Restores the products {@link #saveState()} wrote, through their element factories. */
	public void restoreState() throws IOException, WorkbenchException
	{
		File file = getStateFile();
		if (!file.isFile()) {
			return;
		}
		XMLMemento memento;
		try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			memento = XMLMemento.createReadRoot(r);
		}
		for (IMemento child : memento.getChildren("product")) {
			IElementFactory factory = PlatformUI.getWorkbench().getElementFactory(child.getString("factoryId"));
			if (factory != null) {
				factory.createElement(child);
			}
		}
	}

	private static class CategoryRoot extends SortedTreeParent
	{
		private final String category;

		CategoryRoot(String category)
		{
			super(ConnectableTreeObjectComparator.getDefault());
			this.category = category;
		}

		@Override
		public String getDisplayName()
		{
			return category;
		}
	}
}
