package com.tallarix.nk.rice.swtutils;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job for loading pages on a specified NK device.
 * 
 *
 */
public class SWTPageLoader extends Job
{
	/**
	 * Convenience method for background loading pages.
	 * 
	 * @param device        the device to be loaded.
	 * @param pages         the pages to load, or null for all pages.
	 * @param changeHandler the job change handler.
	 */
	public static Job loadPages(INKDevice device, int[] pages, IJobChangeListener changeHandler)
	{
		// The listener is added before scheduling so it cannot miss the job's done event.
		SWTPageLoader job = new SWTPageLoader(device, pages);
		if (changeHandler != null)
		{
			job.addJobChangeListener(changeHandler);
		}
		job.schedule();
		return job;
	}

	private INKDevice	device;
	private int[]		pages;

	/**
	 * Creates a new SWTPageLoader job.
	 * @param device
	 */
	public SWTPageLoader(INKDevice device, int[] pages)
	{
		super("NK Device Page Loader");
		this.device = device;
		this.pages = pages;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.
	 * IProgressMonitor)
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor)
	{
		// A null monitor is replaced so the cancel checks and the done() call in finally need no
		// null guards of their own.
		if (monitor == null)
		{
			monitor = new NullProgressMonitor();
		}

		try
		{
			if (monitor.isCanceled())
			{
				return Status.CANCEL_STATUS;
			}

			GDPDeviceData deviceData = this.device.getGDPDeviceData();
			if (deviceData == null)
			{
				return new Status(IStatus.ERROR, "com.tallarix.nk.rice", "Unable to access device data.");
			}

			// See whether this is represented by the array, or the full range of pages
			// available.
			if (pages == null)
			{

				// The total equals the page count, so one worked(1) per page reaches exactly the
				// full amount.
				monitor.beginTask("Loading Pages", device.getGDPDeviceData().getNumPages());
				for (int i = 0; i < device.getGDPDeviceData().getNumPages(); ++i)
				{
					if (monitor.isCanceled())
					{
						return Status.CANCEL_STATUS;
					}

					// The index is shown when names are missing or too few. For example, page 5
					// with only 3 names is shown as "5".
					String[] pageNames = deviceData.getPageNames();
					String pageName = String.valueOf(i);
					if (pageNames != null && pageNames.length > i)
					{
						pageName = pageNames[i];
					}
					monitor.subTask("Loading page: " + pageName);

					// Forcing the reload from the device.
					GDPPageData data = deviceData.getPage(i, true);
					// The first page that fails to load ends the job with ERROR, and the remaining
					// pages are not attempted.
					if (data == null)
					{
						// How can we know what page this is? Just the index
						return new Status(IStatus.ERROR, "com.tallarix.nk.rice", "Unable to load page " + i);
					}
					monitor.worked(1);
				}
			}
			else
			{
				monitor.beginTask("Loading Pages", pages.length);
				// Indices are used exactly as given. A duplicate index is reloaded twice, and an
				// empty array finishes with OK without touching the device.
				for (int i : pages)
				{
					if (monitor.isCanceled())
					{
						return Status.CANCEL_STATUS;
					}

					String[] pageNames = deviceData.getPageNames();
					String pageName = String.valueOf(i);
					if (pageNames != null && pageNames.length > i)
					{
						pageName = pageNames[i];
					}
					monitor.subTask("Loading page: " + pageName);

					// Forcing the reload from the device.
					GDPPageData data = deviceData.getPage(i, true);
					if (data == null)
					{
						// How can we know what page this is? Just the index
						return new Status(IStatus.ERROR, "com.tallarix.nk.rice", "Unable to load page " + i);
					}
					monitor.worked(1);
				}
			}

			return Status.OK_STATUS;
		}
		catch (Exception ex)
		{
			// Any exception from the device calls becomes an ERROR status, whose message may be
			// null.
			return new Status(IStatus.ERROR, "com.tallarix.nk.rice", ex.getMessage(), ex);
		}
		finally
		{
			// Runs on every exit path, including cancellation, errors and exceptions.
			monitor.done();
		}
	}

}
