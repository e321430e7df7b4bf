package com.lorleno.core.utils.jmx.base;

import java.util.Map;

import javax.management.MXBean;

/**
 * Thread pool to manage the JMX monitoring interface, the object is lorleNo framework 
 * 		ThreadPoolHashMap<String, ThreadPool>. 
 * 
 *	The string is the thread pool ID, ThreadPool is a framework thread pool class.  
 */
@MXBean
public interface IThreadPoolManagerMBean {
	/**
	 * @return Number of the thread pool.
	 */
	public int getPoolCount();
	/**
	 * @return Map<String, ThreadPoolMBean> objects, String: Thread pool ID, ThreadPoolMBean: lorleNo framework threading pool class. 
	 */
	public Map<String, ThreadPoolMBean> getPools();
	/**
	 * Set the maximum wait queue.
	 * @param threadPoolId Thread pool ID.
	 * @param maxWaitingCount Maximum wait queue length.
	 */
	public void setMaxWaitingQueue(String threadPoolId, int maxWaitingCount);
}
