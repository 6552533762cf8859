/*
 * Stand-in for the host library's QueueThread: one worker thread that runs queued Runnables in
 * order.
 */
package com.tallarix.common.connection.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class QueueThread implements IQueueThread
{
	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

	private final Thread thread;

	/** Set by shutdown: the worker takes nothing more, even if a runnable swallowed the interrupt. */
	private volatile boolean stopped;

	/**
	 * @param name the thread name
	 * @param priority the worker's thread priority
	 * @param daemon whether the worker is a daemon thread
	 */
	public QueueThread(String name, int priority, boolean daemon)
	{
		thread = new Thread(this::work, name);
		thread.setDaemon(daemon);
		thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
		thread.start();
	}

	private void work()
	{
		while (!stopped) {
			Runnable r;
			try {
				r = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				r.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public boolean isInQueueThread()
	{
		return Thread.currentThread() == thread;
	}

	@Override
	public void invokeLater(Runnable runnable)
	{
		queue.add(runnable);
	}

	@Override
	public void shutdown()
	{
		stopped = true;
		thread.interrupt();
	}
}
