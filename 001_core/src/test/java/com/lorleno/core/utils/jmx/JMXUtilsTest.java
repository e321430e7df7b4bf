/*
 * Checks that a thread pool made in the test appears in the platform MBean server once the core
 * JMX beans are registered, and that an operation invoked through JMX changes that live pool. The
 * manager bean's Pools table is keyed by pool id, and each row holds a nested "value" composite
 * with the pool's figures.
 */
package com.lorleno.core.utils.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorleno.core.utils.thread.AsyncTask;
import com.lorleno.core.utils.thread.BaseThreadPool;
import com.lorleno.core.utils.thread.WaitingQueueToBigException;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.Test;

public class JMXUtilsTest {

	@Test
	public void poolsShowInTheManagerBean() throws Exception {
		BaseThreadPool pool = new BaseThreadPool(0, 1, 200);
		// The row key the test expects the manager bean to use for this pool: the fixed prefix
		// followed by the pool's hash code.
		String id = "BaseThreadPool-" + pool.hashCode();
		JMXUtils.addCoreSystemJMX();

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.lorleno.core.utils.jmx.base:name=ThreadPoolManagerMBean");
		assertTrue((Integer) server.getAttribute(name, "PoolCount") >= 1);
		TabularData pools = (TabularData) server.getAttribute(name, "Pools");
		CompositeData row = pools.get(new Object[] { id });
		assertNotNull(id + " not listed", row);
		// A pool that has just been created and has had no work reports a task count of 0.
		assertEquals(0, ((CompositeData) row.get("value")).get("taskCount"));

		// Setting the waiting-queue cap to 0 through the bean means the next putTask must be
		// refused with WaitingQueueToBigException; reaching fail shows the cap never reached the
		// pool object.
		server.invoke(name, "setMaxWaitingQueue", new Object[] { id, 0 },
				new String[] { String.class.getName(), int.class.getName() });
		try {
			pool.putTask(new AsyncTask<Void, Void>() {
				protected Void doInBackground(Void... params) {
					return null;
				}
			});
			fail("the cap set through JMX was not applied");
		} catch (WaitingQueueToBigException expected) {
		}
	}
}
