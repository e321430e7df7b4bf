package com.lorleno.core.utils.jmx.base;

import javax.management.MXBean;

/**
 * The thread pool for monitoring management, provide a unified interface.
 *
 */
@MXBean
public interface IThreadPoolMBean {
	/**
	 * @return Thread pool holds the number of threads.
	 */
	public int getThreadCount();
	/**
	 * @return Number of tasks.
	 */
	public int getTaskCount();
	/**
	 * Set the capacity of the waiting queue of the thread pool.
	 * @param maxWaitingCount
	 */
	public void setMaxWaitingQueue(int maxWaitingCount);

}
