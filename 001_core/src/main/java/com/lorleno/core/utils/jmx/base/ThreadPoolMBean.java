/*
 * JMX view of one thread pool that passes every read and the queue-limit change straight to the
 * wrapped pool, holding no state of its own.
 */
package com.lorleno.core.utils.jmx.base;

import com.lorleno.core.utils.thread.IThreadPool;

/**
 * Reports one framework thread pool.
 */
public class ThreadPoolMBean implements IThreadPoolMBean {

	private final IThreadPool pool;

	public ThreadPoolMBean(IThreadPool pool) {
		this.pool = pool;
	}

	@Override
	public int getThreadCount() {
		return pool.getThreadCount();
	}

	@Override
	public int getTaskCount() {
		return pool.getTaskCount();
	}

	@Override
	public void setMaxWaitingQueue(int maxWaitingCount) {
		pool.setMaxWaitingQueue(maxWaitingCount);
	}

}
