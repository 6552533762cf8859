/*
 * Stand-in for the NK library's GlobalLabelsData: the global labels model (source and destination
 * labels, resource types and classes) with a dirty flag and change listeners.
 */
package com.tallarix.nk.globallabels;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

public abstract class GlobalLabelsData
{
	private final DefaultTableModel sourceModel = new DefaultTableModel(new Object[] { "Source Label" }, 0);

	private final DefaultTableModel destModel = new DefaultTableModel(new Object[] { "Destination Label" }, 0);

	private final DefaultTableModel resourceTypeModel = new DefaultTableModel(new Object[] { "Resource Type" }, 0);

	private final DefaultTableModel resourceClassModel = new DefaultTableModel(new Object[] { "Resource Class" }, 0);

	private final List<ChangeListener> sourceListeners = new CopyOnWriteArrayList<>();

	private final List<ChangeListener> destListeners = new CopyOnWriteArrayList<>();

	private volatile boolean dirty;

	/** True while the models are refilled from a file: those edits do not make the data dirty. */
	protected volatile boolean loading;

	/** Edits of the resource models count as source-side edits. */
	protected GlobalLabelsData()
	{
		sourceModel.addTableModelListener(e -> edited(sourceListeners));
		resourceTypeModel.addTableModelListener(e -> edited(sourceListeners));
		resourceClassModel.addTableModelListener(e -> edited(sourceListeners));
		destModel.addTableModelListener(e -> edited(destListeners));
	}

	private void edited(List<ChangeListener> listeners)
	{
		if (!loading) {
			dirty = true;
			fire(listeners);
		}
	}

	private void fire(List<ChangeListener> listeners)
	{
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener l : listeners) {
			l.stateChanged(event);
		}
	}

	public boolean isDirty()
	{
		return dirty;
	}

	/** A change of the flag is reported to all listeners. */
	public void setDirty(boolean dirty)
	{
		if (this.dirty != dirty) {
			this.dirty = dirty;
			fire(sourceListeners);
			fire(destListeners);
		}
	}

	public void addSourceChangeListener(ChangeListener l)
	{
		sourceListeners.add(l);
	}

	public void removeSourceChangeListener(ChangeListener l)
	{
		sourceListeners.remove(l);
	}

	public void addDestChangeListener(ChangeListener l)
	{
		destListeners.add(l);
	}

	public void removeDestChangeListener(ChangeListener l)
	{
		destListeners.remove(l);
	}

	public DefaultTableModel getSourceModel()
	{
		return sourceModel;
	}

	public DefaultTableModel getDestModel()
	{
		return destModel;
	}

	public DefaultTableModel getResourceTypeModel()
	{
		return resourceTypeModel;
	}

	public DefaultTableModel getResourceClassModel()
	{
		return resourceClassModel;
	}
}
