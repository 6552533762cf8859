/*
 * Stand-in for the host look-and-feel library's SWTSwingFriendlyFrame: an SWT composite embedding
 * an AWT frame (SWT_AWT) that holds a Swing root pane.
 */
package com.tallarix.common.lnf.rice.util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class SWTSwingFriendlyFrame
{
	private final Composite composite;

	private final Frame frame;

	private final JRootPane rootPane = new JRootPane();

	/** Must be called on the SWT UI thread; the root pane joins the frame on the EDT. */
	private SWTSwingFriendlyFrame(Composite parent)
	{
		composite = new Composite(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);
		frame = SWT_AWT.new_Frame(composite);
		SwingUtilities.invokeLater(() -> {
			frame.setLayout(new BorderLayout());
			frame.add(rootPane, BorderLayout.CENTER);
			frame.validate();
		});
	}

	/** The callback runs later on the SWT UI thread, so it can read the returned frame from a field. */
	public static SWTSwingFriendlyFrame createWithSWTCallback(Composite parent, Runnable cb)
	{
		SWTSwingFriendlyFrame result = new SWTSwingFriendlyFrame(parent);
		parent.getDisplay().asyncExec(() -> {
			if (!result.isDisposed()) {
				cb.run();
			}
		});
		return result;
	}

	/**
	 * The callback runs later on the EDT, after the root pane is in the frame and after the caller
	 * has stored the returned frame (it is posted from the SWT UI thread once this call returned).
	 */
	public static SWTSwingFriendlyFrame createWithAWTCallback(Composite parent, Runnable cb)
	{
		SWTSwingFriendlyFrame result = new SWTSwingFriendlyFrame(parent);
		parent.getDisplay().asyncExec(() -> SwingUtilities.invokeLater(cb));
		return result;
	}

	public Composite getComposite()
	{
		return composite;
	}

	public JRootPane getRootPane()
	{
		return rootPane;
	}

	public Container getContentPane()
	{
		return rootPane.getContentPane();
	}

	public Frame getFrame()
	{
		return frame;
	}

	public boolean isDisposed()
	{
		return composite.isDisposed();
	}

	public boolean setFocus()
	{
		return composite.setFocus();
	}

	/** Disposes the frame on the EDT and the composite on the SWT UI thread; any thread may call it. */
	public void dispose()
	{
		SwingUtilities.invokeLater(frame::dispose);
		if (composite.isDisposed()) {
			return;
		}
		Display display = composite.getDisplay();
		if (display.getThread() == Thread.currentThread()) {
			composite.dispose();
		} else {
			display.asyncExec(() -> {
				if (!composite.isDisposed()) {
					composite.dispose();
				}
			});
		}
	}
}
