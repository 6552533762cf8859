/*
 * Stand-in for the GDP data library's GDPDataEditor: a Swing editor of a device's pages, one tab
 * a page with a parameter/value table.
 */
package com.tallarix.phoenix.gdpdatasupport.editor;

import com.tallarix.common.oglml.utils.IUnloadable;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.INKDeviceListener;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;

import java.awt.BorderLayout;
import java.beans.IndexedPropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Shows the pages' current values (reloads and pastes included) and edits them: an edit sets the
 * page value and marks the device modified. Fires java.beans "unloaded" on unload/reload and
 * "CloseRequest" (TRUE) when its device is removed. Swing methods run on the EDT.
 */
public class GDPDataEditor extends JPanel implements IUnloadable
{
	private static final long serialVersionUID = 1L;

	private final INKDevice device;

	private final JTabbedPane tabs = new JTabbedPane();

	private final List<PageModel> models = new ArrayList<>();

	private GDPDeviceData data;

	private volatile boolean listening;

	private volatile boolean unloaded;

	private final PropertyChangeListener dataListener = e -> {
		if (e instanceof IndexedPropertyChangeEvent) {
			int index = ((IndexedPropertyChangeEvent) e).getIndex();
			SwingUtilities.invokeLater(() -> {
				if (index < models.size()) {
					models.get(index).show((GDPPageData) e.getNewValue());
				}
			});
		}
	};

	private final INKDeviceListener deviceListener = new INKDeviceListener()
	{
		@Override
		public void deviceRemoved(INKDevice removed)
		{
			if (removed == device) {
				SwingUtilities.invokeLater(() -> {
					if (listening) {
						firePropertyChange("CloseRequest", Boolean.FALSE, Boolean.TRUE);
					}
				});
			}
		}

		@Override
		public void propertyChanged(INKDevice dev, String property, Object oldValue, Object newValue)
		{
		}

		@Override
		public void deviceAdded(INKDevice dev)
		{
		}

		@Override
		public void deviceChanged(INKDevice dev)
		{
		}
	};

	public GDPDataEditor(INKDevice device)
	{
		super(new BorderLayout());
		this.device = device;
		add(tabs);
	}

	/** (Re)builds the tabs from the device's data and listens to it. */
	public void updatePanels()
	{
		destroyPanels();
		data = device.getGDPDeviceData();
		if (data == null) {
			return;
		}
		data.addPropertyChangeListener(dataListener);
		device.addNKDeviceListener(deviceListener);
		listening = true;
		String[] names = data.getPageNames();
		for (int i = 0; i < names.length; i++) {
			PageModel model = new PageModel(i);
			models.add(model);
			model.show(data.getPage(i, false));
			tabs.addTab(names[i], new JScrollPane(new JTable(model)));
		}
		revalidate();
		repaint();
	}

	/** Removes the tabs and stops listening. */
	public void destroyPanels()
	{
		if (listening) {
			listening = false;
			data.removePropertyChangeListener(dataListener);
			device.removeNKDeviceListener(deviceListener);
		}
		tabs.removeAll();
		models.clear();
		revalidate();
		repaint();
	}

	@Override
	public boolean isUnloadable()
	{
		return !unloaded;
	}

	@Override
	public boolean isUnloaded()
	{
		return unloaded;
	}

	@Override
	public void unload()
	{
		if (!unloaded) {
			unloaded = true;
			onEdt(() -> {
				destroyPanels();
				firePropertyChange("unloaded", false, true);
			});
		}
	}

	@Override
	public void reload()
	{
		if (unloaded) {
			unloaded = false;
			onEdt(() -> {
				updatePanels();
				firePropertyChange("unloaded", true, false);
			});
		}
	}

	private static void onEdt(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		}
		else {
			SwingUtilities.invokeLater(r);
		}
	}

	/** One page's parameters and values; the values are editable. */
	private class PageModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		private final int index;

		private GDPPageData page;

		private String[] names = new String[0];

		PageModel(int index)
		{
			this.index = index;
		}

		void show(GDPPageData newPage)
		{
			if (newPage != null) {
				page = newPage;
				names = page.getParameterNames();
			}
			fireTableDataChanged();
		}

		@Override
		public int getRowCount()
		{
			return names.length;
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public String getColumnName(int column)
		{
			return column == 0 ? "Parameter" : "Value";
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			return column == 0 ? names[row] : page.getValue(names[row]);
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return column == 1;
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			page.setValue(names[row], String.valueOf(value));
			data.pageChanged(index);
		}
	}
}
