/*
 * JMX view of all registered thread pools, kept in one static map shared by every instance and
 * keyed by pool id. Registering the same id again replaces the earlier entry.
 */
package com.lorleno.core.utils.jmx.base;

import com.lorleno.core.utils.thread.IThreadPool;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reports every framework thread pool; the pools add themselves with addManager.
 */
public class ThreadPoolManagerMBean implements IThreadPoolManagerMBean {

	private static final Map<String, ThreadPoolMBean> pools = new ConcurrentHashMap<String, ThreadPoolMBean>();

	public static void addManager(IThreadPool pool, String threadPoolId) {
		pools.put(threadPoolId, new ThreadPoolMBean(pool));
	}

	@Override
	public int getPoolCount() {
		return pools.size();
	}

	@Override
	public Map<String, ThreadPoolMBean> getPools() {
		// A copy sorted by pool id, so later registrations do not change a map already returned.
		return new TreeMap<String, ThreadPoolMBean>(pools);
	}

	@Override
	public void setMaxWaitingQueue(String threadPoolId, int maxWaitingCount) {
		ThreadPoolMBean pool = pools.get(threadPoolId);
		// An unknown id is ignored without any error.
		if (null != pool) {
			pool.setMaxWaitingQueue(maxWaitingCount);
		}
	}

}
