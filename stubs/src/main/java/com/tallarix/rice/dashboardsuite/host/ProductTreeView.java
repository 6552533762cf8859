/*
 * Stand-in for the dashboard host's product tree view: shows ProductTreeManager's tree (labels,
 * icons, tool tips, dirty marks), runs default actions, offers the host's context menu, drag and
 * drop between nodes, the tree's saveables, and unloads hidden IUnloadable editors.
 */
package com.tallarix.rice.dashboardsuite.host;

import com.tallarix.common.connection.util.IDirtyStateObject;
import com.tallarix.common.oglml.utils.IUnloadable;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.advanced.dnd.AdaptableDragResultsWrapper;
import com.tallarix.rice.dashboardsuite.dnd.IDropAcceptor;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProviderSwing;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IReloadableObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IToolTipProvider;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.SaveablesLifecycleEvent;
import org.eclipse.ui.part.ViewPart;

public class ProductTreeView extends ViewPart implements ISaveablesSource, ISaveablePart
{
	public static final String ID = "com.tallarix.rice.dashboardsuite.productTree";

	private static final Object ROOTS = new Object();

	private TreeViewer viewer;

	private Display display;

	private final Map<ImageDescriptor, Image> images = new HashMap<>();

	private final Set<Object> pendingStructure = new LinkedHashSet<>();

	private final Set<Object> pendingLabels = new LinkedHashSet<>();

	private boolean flushScheduled;

	private Map<Saveable, Boolean> knownSaveables = new LinkedHashMap<>();

	/** Tree events come from any thread; they are applied on the UI thread. */
	private final ProductTreeManager.TreeChangeListener treeListener = (element, structure) -> {
		synchronized (pendingStructure) {
			(structure ? pendingStructure : pendingLabels).add(element == null ? ROOTS : element);
			if (flushScheduled) {
				return;
			}
			flushScheduled = true;
		}
		if (!display.isDisposed()) {
			display.asyncExec(this::flush);
		}
	};

	/** Unloads IUnloadable editors while hidden and reloads them when shown. */
	private final IPartListener2 unloader = new IPartListener2()
	{
		@Override
		public void partHidden(IWorkbenchPartReference ref)
		{
			setLoaded(ref.getPart(false), false);
		}

		@Override
		public void partVisible(IWorkbenchPartReference ref)
		{
			setLoaded(ref.getPart(false), true);
		}
	};

	private static void setLoaded(IWorkbenchPart part, boolean loaded)
	{
		try {
			if (part instanceof IUnloadable u && !loaded && u.isUnloadable()) {
				u.unload();
			} else if (part instanceof IUnloadable u && loaded && u.isUnloaded()) {
				u.reload();
			}
		} catch (Exception e) {
			System.err.println((loaded ? "Reload of " : "Unload of ") + part.getTitle() + ": " + e);
		}
	}

	private interface NodeTask
	{
		void run(Object node) throws Exception;
	}

	private static ProductTreeManager manager()
	{
		return Activator.getDefault().getProductTreeManager();
	}

	@Override
	public void createPartControl(Composite parent)
	{
		display = parent.getDisplay();
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ITreeContentProvider()
		{
			@Override
			public Object[] getElements(Object input)
			{
				return manager().getRoots();
			}

			@Override
			public Object[] getChildren(Object element)
			{
				return element instanceof TreeParent ? ((TreeParent) element).getChildren() : new Object[0];
			}

			@Override
			public Object getParent(Object element)
			{
				return element instanceof TreeObject ? ((TreeObject) element).getParent() : null;
			}

			@Override
			public boolean hasChildren(Object element)
			{
				return getChildren(element).length > 0;
			}
		});
		viewer.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				TreeObject node = (TreeObject) element;
				IDirtyStateObject dirty = node.getAdapter(IDirtyStateObject.class);
				String name = node.getDisplayName();
				return (dirty != null && dirty.getDirtyState() != 0 ? "*" : "") + (name == null ? "" : name);
			}

			@Override
			public Image getImage(Object element)
			{
				ImageDescriptor d = element instanceof IImageDescriptorProvider ? ((IImageDescriptorProvider) element).getImageDescriptor(16) : null;
				return d == null ? null : images.computeIfAbsent(d, k -> k.createImage(false));
			}

			@Override
			public String getToolTipText(Object element)
			{
				return element instanceof IToolTipProvider ? ((IToolTipProvider) element).getToolTipText() : null;
			}
		});
		ColumnViewerToolTipSupport.enableFor(viewer);
		ProductTreeManager.addTreeChangeListener(treeListener);
		viewer.setInput(manager());
		viewer.expandToLevel(2);
		getSite().setSelectionProvider(viewer);
		viewer.addDoubleClickListener(e -> runDefaultAction());
		viewer.addSelectionChangedListener(e -> firePropertyChange(PROP_DIRTY));
		MenuManager menu = new MenuManager("#PopupMenu");
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(this::fillContextMenu);
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menu, viewer);
		addDragAndDrop();
		getSite().getPage().addPartListener(unloader);
		syncSaveables();
	}

	private void flush()
	{
		Object[] structure;
		Object[] labels;
		synchronized (pendingStructure) {
			structure = pendingStructure.toArray();
			labels = pendingLabels.toArray();
			pendingStructure.clear();
			pendingLabels.clear();
			flushScheduled = false;
		}
		if (viewer.getControl().isDisposed()) {
			return;
		}
		for (Object e : structure) {
			if (e == ROOTS) {
				viewer.refresh(true);
			} else {
				viewer.refresh(e, true);
				viewer.expandToLevel(e, 1);
			}
		}
		for (Object e : labels) {
			TreeParent p = e == ROOTS ? null : ((TreeObject) e).getParent();
			if (p != null) {
				viewer.refresh(p, true);
			} else {
				viewer.update(e, null);
			}
		}
		syncSaveables();
	}

	/** Runs the selected node's default action, handing it the selection first. */
	private void runDefaultAction()
	{
		IStructuredSelection selection = viewer.getStructuredSelection();
		if (!(selection.getFirstElement() instanceof IActionProvider)) {
			return;
		}
		IAction action = ((IActionProvider) selection.getFirstElement()).getDefaultAction();
		if (action == null) {
			return;
		}
		if (action instanceof ISelectionListener) {
			((ISelectionListener) action).selectionChanged(this, selection);
		}
		action.run();
	}

	private static boolean isConnectable(Object o)
	{
		return o instanceof IDisconnectableObject ? !((IDisconnectableObject) o).isConnected()
				: o instanceof IConnectableTreeObject && !((IConnectableTreeObject) o).isConnected();
	}

	private void fillContextMenu(IMenuManager menu)
	{
		List<?> selection = viewer.getStructuredSelection().toList();
		addItem(menu, selection, "Connect", ProductTreeView::isConnectable, o -> {
			if (o instanceof IDisconnectableObject) {
				((IDisconnectableObject) o).connect();
			} else {
				((IConnectableTreeObject) o).connect();
			}
		});
		addItem(menu, selection, "Disconnect", o -> o instanceof IDisconnectableObject && ((IDisconnectableObject) o).isDisconnectEnabled(),
				o -> ((IDisconnectableObject) o).disconnect());
		addItem(menu, selection, "Reload", o -> o instanceof IReloadableObject, o -> ((IReloadableObject) o).reload());
		addItem(menu, selection, "Remove", o -> o instanceof IRemovableTreeObject && ((IRemovableTreeObject) o).isRemoveEnabled(),
				o -> ((IRemovableTreeObject) o).close());
		addItem(menu, selection, "Open Embedded", o -> o instanceof IEmbeddedEditorProviderSwing, this::openEmbedded);
		menu.add(new Separator());
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	private void addItem(IMenuManager menu, List<?> selection, String text, Predicate<Object> applies, NodeTask task)
	{
		List<Object> nodes = new ArrayList<>();
		for (Object o : selection) {
			if (applies.test(o)) {
				nodes.add(o);
			}
		}
		if (nodes.isEmpty()) {
			return;
		}
		menu.add(new Action(text)
		{
			@Override
			public void run()
			{
				for (Object o : nodes) {
					try {
						task.run(o);
					} catch (Exception e) {
						MessageDialog.openError(getSite().getShell(), text, text + " failed: " + e);
					}
				}
			}
		});
	}

	/** Shows the node's embedded Swing contents in a frame of their own. */
	private void openEmbedded(Object node)
	{
		String title = ((TreeObject) node).getDisplayName();
		SwingUtilities.invokeLater(() -> {
			try {
				Component[] contents = ((IEmbeddedEditorProviderSwing) node).createContents(
						DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("embedded"));
				if (contents == null || contents.length == 0) {
					return;
				}
				JFrame frame = new JFrame(title);
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.getContentPane().setLayout(new GridLayout(0, 1));
				for (Component c : contents) {
					frame.getContentPane().add(c);
				}
				frame.pack();
				frame.setVisible(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	private void addDragAndDrop()
	{
		Transfer[] transfers = { NodeTransfer.INSTANCE };
		viewer.addDragSupport(DND.DROP_COPY, transfers, new DragSourceAdapter()
		{
			@Override
			public void dragStart(DragSourceEvent event)
			{
				event.doit = !viewer.getSelection().isEmpty();
			}

			@Override
			public void dragSetData(DragSourceEvent event)
			{
				List<AdaptableDragResultsWrapper> wrappers = new ArrayList<>();
				for (Object o : viewer.getStructuredSelection().toList()) {
					wrappers.add(new AdaptableDragResultsWrapper((TreeObject) o));
				}
				event.data = wrappers.toArray(new AdaptableDragResultsWrapper[0]);
			}
		});
		viewer.addDropSupport(DND.DROP_COPY | DND.DROP_DEFAULT, transfers, new DropTargetAdapter()
		{
			@Override
			public void dragEnter(DropTargetEvent event)
			{
				forward(event, 0);
			}

			@Override
			public void dragOver(DropTargetEvent event)
			{
				forward(event, 1);
			}

			@Override
			public void dragOperationChanged(DropTargetEvent event)
			{
				forward(event, 1);
			}

			@Override
			public void drop(DropTargetEvent event)
			{
				forward(event, 2);
			}
		});
	}

	/** Hands a drop event to the drop listener of the node under the cursor, if it has one. */
	private static void forward(DropTargetEvent event, int kind)
	{
		Object node = event.item == null ? null : event.item.getData();
		DropTargetListener target = node instanceof IDropAcceptor ? ((IDropAcceptor) node).getDropTargetListener() : null;
		if (target == null) {
			event.detail = DND.DROP_NONE;
			return;
		}
		event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
		if (event.data == null) {
			event.data = NodeTransfer.INSTANCE.payload;
		}
		if (kind == 0) {
			target.dragEnter(event);
		} else if (kind == 1) {
			target.dragOver(event);
		} else {
			target.drop(event);
		}
	}

	/** The in-process transfer of dragged tree nodes; its data is an AdaptableDragResultsWrapper[]. */
	public static class NodeTransfer extends ByteArrayTransfer
	{
		public static final NodeTransfer INSTANCE = new NodeTransfer();

		private static final String TYPE_NAME = "com.tallarix.rice.dashboardsuite.treeNodes";

		private static final int TYPE_ID = registerType(TYPE_NAME);

		private volatile Object payload;

		@Override
		protected String[] getTypeNames()
		{
			return new String[] { TYPE_NAME };
		}

		@Override
		protected int[] getTypeIds()
		{
			return new int[] { TYPE_ID };
		}

		@Override
		protected boolean validate(Object object)
		{
			return object instanceof AdaptableDragResultsWrapper[];
		}

		@Override
		protected void javaToNative(Object object, TransferData transferData)
		{
			payload = object;
			super.javaToNative(new byte[] { 1 }, transferData);
		}

		@Override
		protected Object nativeToJava(TransferData transferData)
		{
			return super.nativeToJava(transferData) == null ? null : payload;
		}
	}

	private static void collectSaveables(TreeObject node, Set<Saveable> out)
	{
		Saveable s = node.getAdapter(Saveable.class);
		if (s != null) {
			out.add(s);
		}
		if (node instanceof TreeParent) {
			for (TreeObject c : ((TreeParent) node).getChildren()) {
				collectSaveables(c, out);
			}
		}
	}

	@Override
	public Saveable[] getSaveables()
	{
		Set<Saveable> all = new LinkedHashSet<>();
		for (TreeParent root : manager().getRoots()) {
			collectSaveables(root, all);
		}
		return all.toArray(new Saveable[0]);
	}

	@Override
	public Saveable[] getActiveSaveables()
	{
		Set<Saveable> active = new LinkedHashSet<>();
		if (viewer != null && !viewer.getControl().isDisposed()) {
			for (Object o : viewer.getStructuredSelection().toList()) {
				Saveable s = o instanceof TreeObject ? ((TreeObject) o).getAdapter(Saveable.class) : null;
				if (s != null) {
					active.add(s);
				}
			}
		}
		return active.toArray(new Saveable[0]);
	}

	/** Tells the workbench which tree saveables appeared, went away or changed their dirty state. */
	private void syncSaveables()
	{
		Map<Saveable, Boolean> now = new LinkedHashMap<>();
		List<Saveable> opened = new ArrayList<>();
		List<Saveable> dirtyChanged = new ArrayList<>();
		for (Saveable s : getSaveables()) {
			boolean dirty = s.isDirty();
			now.put(s, dirty);
			Boolean before = knownSaveables.remove(s);
			if (before == null) {
				opened.add(s);
			} else if (before != dirty) {
				dirtyChanged.add(s);
			}
		}
		ISaveablesLifecycleListener l = getSite().getService(ISaveablesLifecycleListener.class);
		int[] types = { SaveablesLifecycleEvent.POST_OPEN, SaveablesLifecycleEvent.POST_CLOSE, SaveablesLifecycleEvent.DIRTY_CHANGED };
		Collection<?>[] lists = { opened, knownSaveables.keySet(), dirtyChanged };
		for (int i = 0; i < types.length; i++) {
			if (l != null && !lists[i].isEmpty()) {
				l.handleLifecycleEvent(new SaveablesLifecycleEvent(this, types[i], lists[i].toArray(new Saveable[0]), false));
			}
		}
		knownSaveables = now;
		firePropertyChange(PROP_DIRTY);
	}

	private ISaveablePart getSelectedSaveablePart()
	{
		Object o = viewer.getStructuredSelection().getFirstElement();
		return o instanceof TreeObject ? ((TreeObject) o).getAdapter(ISaveablePart.class) : null;
	}

	@Override
	public void doSave(IProgressMonitor monitor)
	{
		for (Saveable s : getActiveSaveables()) {
			try {
				if (s.isDirty()) {
					s.doSave(monitor);
				}
			} catch (CoreException e) {
				MessageDialog.openError(getSite().getShell(), "Save", e.getMessage());
			}
		}
	}

	@Override
	public void doSaveAs()
	{
		ISaveablePart part = getSelectedSaveablePart();
		if (part != null) {
			part.doSaveAs();
		}
	}

	@Override
	public boolean isDirty()
	{
		for (Saveable s : getActiveSaveables()) {
			if (s.isDirty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isSaveAsAllowed()
	{
		ISaveablePart part = getSelectedSaveablePart();
		return part != null && part.isSaveAsAllowed();
	}

	@Override
	public boolean isSaveOnCloseNeeded()
	{
		return false;
	}

	@Override
	public void setFocus()
	{
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose()
	{
		ProductTreeManager.removeTreeChangeListener(treeListener);
		getSite().getPage().removePartListener(unloader);
		for (Image i : images.values()) {
			if (i != null) {
				i.dispose();
			}
		}
		images.clear();
		super.dispose();
	}
}
