/*
 * Stand-in for the GDP data library's GDPDeviceData: a device's paged parameter data, read page by
 * page from its source (a .cbd file or the live device), with a modified flag.
 */
package com.tallarix.phoenix.gdpdatasupport;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;

/**
 * Fires java.beans events: "modified" (old, new flag) and the indexed "page" (page index, old and
 * new page data) when a page is (re)loaded or its values change.
 */
public class GDPDeviceData
{
	/** Where the pages come from. */
	public interface PageSource
	{
		GDPPageData read(int index) throws IOException;
	}

	private final String[] pageNames;

	private final GDPPageData[] pages;

	private final PageSource source;

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	private boolean modified;

	public GDPDeviceData(String[] pageNames, PageSource source)
	{
		this.pageNames = pageNames.clone();
		this.pages = new GDPPageData[pageNames.length];
		this.source = source;
	}

	public int getNumPages()
	{
		return pageNames.length;
	}

	public String[] getPageNames()
	{
		return pageNames.clone();
	}

	/**
	 * Answers the page, reading it from the source when it is not loaded yet or when forceReload.
	 *
	 * @return the page, or null when it cannot be read
	 */
	public GDPPageData getPage(int index, boolean forceReload)
	{
		GDPPageData old;
		synchronized (this) {
			old = pages[index];
		}
		if (old != null && !forceReload) {
			return old;
		}
		GDPPageData page;
		try {
			page = source.read(index);
		}
		catch (IOException | RuntimeException e) {
			return null;
		}
		if (page != null) {
			synchronized (this) {
				pages[index] = page;
			}
			support.fireIndexedPropertyChange("page", index, old, page);
		}
		return page;
	}

	/** Tells listeners that values of a loaded page changed and marks the data modified. */
	public void pageChanged(int index)
	{
		GDPPageData page;
		synchronized (this) {
			page = pages[index];
		}
		setModified(true);
		support.fireIndexedPropertyChange("page", index, null, page);
	}

	public synchronized boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		boolean old;
		synchronized (this) {
			old = this.modified;
			this.modified = modified;
		}
		support.firePropertyChange("modified", old, modified);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		support.removePropertyChangeListener(listener);
	}
}
