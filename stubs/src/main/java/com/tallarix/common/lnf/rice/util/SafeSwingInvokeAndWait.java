/*
 * Stand-in for the host look-and-feel library's SafeSwingInvokeAndWait: runs a Runnable on the
 * Swing EDT and waits, without deadlocking when called from the SWT UI thread.
 */
package com.tallarix.common.lnf.rice.util;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.eclipse.swt.widgets.Display;

public class SafeSwingInvokeAndWait
{
	/**
	 * On the EDT the runnable runs directly; on the SWT UI thread the SWT event loop keeps running
	 * until the EDT has run it; elsewhere SwingUtilities.invokeAndWait. Its exceptions are rethrown.
	 */
	public static void dispatch(Runnable runnable)
	{
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}
		Display display = Display.getCurrent();
		if (display == null) {
			try {
				SwingUtilities.invokeAndWait(runnable);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				rethrow(e.getCause());
			}
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Throwable> failure = new AtomicReference<>();
		SwingUtilities.invokeLater(() -> {
			try {
				runnable.run();
			} catch (Throwable t) {
				failure.set(t);
			} finally {
				done.countDown();
				if (!display.isDisposed()) {
					display.wake();
				}
			}
		});
		while (done.getCount() > 0 && !display.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure.get() != null) {
			rethrow(failure.get());
		}
	}

	private static void rethrow(Throwable t)
	{
		if (t instanceof RuntimeException r) {
			throw r;
		}
		if (t instanceof Error err) {
			throw err;
		}
		throw new RuntimeException(t);
	}
}
