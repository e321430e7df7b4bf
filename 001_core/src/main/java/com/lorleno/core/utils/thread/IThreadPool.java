/*
 * Operations of a task pool: queue and remove tasks, read counts, cap the waiting queue and
 * control the pool thread.
 */
package com.lorleno.core.utils.thread;

public interface IThreadPool {
	/**
	 * BaseThreadPool uses this as its default waiting-queue limit.
	 */
	public static final int DefaultWaitCount = 6000000;

	public IThreadPool putTask(AsyncTask<?, ?> task)
			throws WaitingQueueToBigException;

	public boolean removeTask(AsyncTask<?, ?> task);

	public int getTaskCount();

	public int getThreadCount();

	public void setMaxWaitingQueue(int maxWaitingCount);

	public void interrupt();

	public boolean isInterrupted();

	public void start();

}
