/*
 * Stand-in for the NK library's SwingWorkerCBDFileWriter: writes a device to a .cbd file (see
 * com.tallarix.nk.model.CbdFile) in the background, with progress and a status text.
 */
package com.tallarix.nk.swingutils;

import com.tallarix.nk.model.CbdFile;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.SwingWorker;

/**
 * Answers true once written, false on an I/O error or an unreadable page. Pages not loaded yet are
 * read from the device first; the file is written beside the target, then moved over it. The
 * listener is told when the work is done.
 */
public class SwingWorkerCBDFileWriter extends SwingWorker<Boolean, Void>
{
	private final INKDevice device;

	private final File file;

	private final ActionListener listener;

	private volatile String status = "";

	public SwingWorkerCBDFileWriter(INKDevice device, File file, ActionListener listener)
	{
		this.device = device;
		this.file = file;
		this.listener = listener;
	}

	public String getStatus()
	{
		return status;
	}

	@Override
	protected Boolean doInBackground()
	{
		GDPDeviceData data = device.getGDPDeviceData();
		int count = data == null ? 0 : data.getNumPages();
		File temp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".part");
		try {
			try (Writer out = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8)) {
				CbdFile.writeHeader(out, device.getGDPDeviceInfo());
				for (int i = 0; i < count && !isCancelled(); i++) {
					status = "Writing page " + data.getPageNames()[i];
					GDPPageData page = data.getPage(i, false);
					if (page == null) {
						throw new IOException("Unable to read page " + data.getPageNames()[i]);
					}
					CbdFile.writePage(out, page);
					setProgress((i + 1) * 100 / count);
				}
			}
			if (isCancelled()) {
				Files.delete(temp.toPath());
				return false;
			}
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			setProgress(100);
			status = "Saved " + file.getName();
			return true;
		}
		catch (IOException e) {
			temp.delete();
			status = "Unable to write " + file.getName() + ": " + e.getMessage();
			return false;
		}
	}

	@Override
	protected void done()
	{
		listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, status));
	}
}
