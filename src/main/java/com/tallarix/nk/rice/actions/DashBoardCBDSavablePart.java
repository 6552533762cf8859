/*
 * Saves an NK device's data as a .cbd file for the dashboard. doSave rewrites the device's
 * existing file through doSaveAs, or, for a device with no file, opens a Swing send dialog placed
 * over the active SWT shell. doSaveAs runs a SwingWorkerCBDFileWriter in the background while
 * pumping the SWT event loop and forwarding its progress to the monitor. When the written file is
 * the device's own file, it then clears the device's modified flag. The dirty state comes from the
 * tree object, and a save that leaves it dirty is reported to the caller as cancelled.
 */
package com.tallarix.nk.rice.actions;

import com.tallarix.common.lnf.rice.util.SafeSwingInvokeAndWait;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.NKFileDeviceImpl;
import com.tallarix.nk.rice.tree.AbstractNKTreeObject;
import com.tallarix.nk.swingutils.SwingWorkerCBDFileWriter;
import com.tallarix.phoenix.gdpdatasupport.send.SendDialog;
import com.tallarix.rice.dashboardsuite.util.AbstractSaveAsHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISaveablePart;

public class DashBoardCBDSavablePart extends AbstractSaveAsHelper implements ISaveablePart
{
	private AbstractNKTreeObject treeObj;

	public DashBoardCBDSavablePart(AbstractNKTreeObject treeObj)
	{
		this.treeObj = treeObj;
	}

	public boolean isSaveAsAllowed()
	{
		return true;
	}

	/**
	 *
	 * Primarily called from the dashboard
	 *
	 * Fixme - do we want a progress monitor or just notification when finished?
	 */
	public void doSave(IProgressMonitor monitor)
	{
		final INKDevice dev = this.treeObj.getNKDevice();

		File saveFile = null;

		if (dev instanceof NKFileDeviceImpl) {
			saveFile = ((NKFileDeviceImpl) dev).getFile();
		}

		if (saveFile != null) {
			// If the file exists, then just re-write it.
			this.doSaveAs(saveFile, null, monitor);
		} else {
			// If there is NO file, then show the "send" dialog.
			Shell shell = Display.getCurrent().getActiveShell();
			// The SWT shell bounds are copied into an AWT Rectangle so the Swing root frame, and
			// so the dialog, sits over the same screen area.
			Rectangle rect = shell.getBounds();
			final java.awt.Rectangle windowBounds = new java.awt.Rectangle(rect.x, rect.y, rect.width, rect.height);

			SafeSwingInvokeAndWait.dispatch(new Runnable() {
				public void run()
				{
					JOptionPane.getRootFrame().setBounds(windowBounds);

					SendDialog sendDialog = new SendDialog(dev);
					sendDialog.createDialog(JOptionPane.getRootFrame());
				}
			});
		}

		// Report the save as cancelled if the device is still dirty.
		if (monitor != null) {
			// Covers both paths: a write that fails or is cancelled, or a send dialog that does
			// not save, leaves the dirty state non-zero and is reported as cancelled.
			if (this.isDirty()) {
				monitor.setCanceled(true);
			}
		}
	}

	public boolean isDirty()
	{
		// Any non-zero dirty state counts as dirty.
		if (this.treeObj.getDirtyState() == 0) {
			return false;
		}

		return true;
	}

	public boolean isSaveOnCloseNeeded()
	{
		return false;
	}

	protected String getCurrentExt()
	{
		return ".cbd";
	}

	protected File getCurrentFile()
	{
		INKDevice dev = this.treeObj.getNKDevice();

		if (dev instanceof NKFileDeviceImpl) {
			return ((NKFileDeviceImpl) dev).getFile();
		}

		return null;
	}

	protected String[] getFileTypeNames()
	{
		return new String[] {
				"Router Configuration Files (*.cbd)"
		};
	}

	protected String[] getFileTypeExts()
	{
		return new String[] {
				".cbd"
		};
	}

	protected String getDisplayName()
	{
		return this.treeObj.getDisplayName();
	}

	public void doSaveAs(File saveAs, Map<String, Object> settings, IProgressMonitor monitor)
	{
		try {
			// Save the file using the swing worker thread.
			SwingWorkerCBDFileWriter fileWriter = new SwingWorkerCBDFileWriter(this.treeObj.getNKDevice(), saveAs, new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
				}
			});

			// The worker reports cumulative progress, but monitor.worked takes increments; for
			// example, readings of 30 then 75 report worked(30) then worked(45) against the 100
			// units begun below.
			int oldWorked = 0;

			fileWriter.execute();

			if (monitor != null) {
				monitor.beginTask("Saving " + saveAs.getName(), 100);
			}

			while (!fileWriter.isDone()) {
				if ((monitor != null) && monitor.isCanceled()) {
					fileWriter.cancel(true);
					break;
				}

				if (monitor != null) {
					monitor.subTask(fileWriter.getStatus());

					int newWorked = fileWriter.getProgress();

					if (oldWorked != newWorked) {
						monitor.worked(newWorked - oldWorked);
					}

					oldWorked = newWorked;
				}

				// Pending SWT events are dispatched on each pass so the UI keeps responding while
				// this thread waits for the worker to finish.
				Display.getCurrent().readAndDispatch();
			}

			try {
				if (!fileWriter.isCancelled()) {
					if (fileWriter.get().booleanValue()) {
						// The modified flag is cleared only when saving to the device's own file;
						// a Save As to another path leaves the device marked modified.
						if (saveAs.equals(this.getCurrentFile())) {
							// device now matches file
							this.treeObj.getNKDevice().getGDPDeviceData().setModified(false);
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				// The caller learns of the failed save through the cancelled monitor.
				if (monitor != null) {
					monitor.setCanceled(true);
				}
			}
		} finally {
			// done is skipped for a cancelled monitor, which leaves the cancelled state for doSave
			// and other callers to read.
			if ((monitor != null) && (!monitor.isCanceled())) {
				monitor.done();
			}
		}
	}
}
