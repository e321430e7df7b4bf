/*
 * Tests transactions around proxied service calls. Calls through ServiceFactory commit on return
 * and roll back on an exception, and this includes the writes made by nested proxied calls. A
 * finish action set inside a call runs once, when the outermost call ends. It also drives
 * Transaction directly, to check that commit, rollback and close act on a DBPool connection and
 * that destroying the default transaction closes the connections of added cases.
 */
package com.lorleno.core.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorleno.core.server.db.DBPool;
import com.lorleno.core.service.Service;
import com.lorleno.core.transaction.ITransaction;
import com.lorleno.core.transaction.Transaction;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceTransactionTest {

	/**
	 * Shared by the finish test, which expects it to read 1 and then 2, so no other test may
	 * register an action that increments it.
	 */
	static final AtomicInteger finished = new AtomicInteger();

	@Service(impl = "com.lorleno.core.server.service.ServiceTransactionTest$FinishingImpl")
	public interface Finishing {
		void run(boolean fail);
	}

	public static class FinishingImpl implements Finishing {
		@Override
		public void run(boolean fail) {
			// Registered before the nested echo call, so running the action at the end of the
			// nested call too would push the count past one per run.
			ServiceUtil.getInstance().setOnFinishAction(() -> finished.incrementAndGet());
			// the nested call ends inside the outer one
			ServiceFactory.instance(IProbeService.class).echo("nested");
			if (fail) {
				throw new IllegalStateException("refused");
			}
		}
	}

	@BeforeClass
	public static void table() throws Exception {
		try (Connection conn = DBPool.getInstance().getConnection(); Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS service_probe (name VARCHAR(64))");
		}
	}

	@Test
	public void proxyCommitsAndRollsBack() throws Exception {
		IProbeService s = ServiceFactory.instance(IProbeService.class);
		// The nanoTime suffix keeps names unique, since rows of earlier runs stay in the table.
		String n = "tx-" + System.nanoTime();
		s.write(n + "a");
		assertEquals(1, s.count(n + "a"));

		try {
			s.writeTwo(n + "b", n + "c!");
			fail();
		} catch (IllegalStateException e) {
			// the nested call's own exception, not its reflection wrapper
			assertEquals("refused " + n + "c!", e.getMessage());
		}
		assertEquals(0, s.count(n + "b"));
		assertEquals(0, s.count(n + "c!"));
		// Once the outer call has ended, no ServiceUtil is left bound to the test thread.
		assertEquals(null, ServiceUtil.getInstance());
	}

	@Test
	public void coreTransactionUsesDBPool() throws Exception {
		String n = "core-" + System.nanoTime();
		ITransaction t = Transaction.getDefault().getTransaction();
		Connection conn = t.getConnection();
		try (Statement st = conn.createStatement()) {
			st.executeUpdate("INSERT INTO service_probe VALUES ('" + n + "r')");
			// Rolls back only the r row; the c row inserted after it is committed, which gives the
			// counts 0 and 1 checked below.
			t.rollback();
			st.executeUpdate("INSERT INTO service_probe VALUES ('" + n + "c')");
			t.commit();
		}
		t.close();
		assertTrue(conn.isClosed());
		IProbeService s = ServiceFactory.instance(IProbeService.class);
		assertEquals(0, s.count(n + "r"));
		assertEquals(1, s.count(n + "c"));
	}

	@Test
	public void finishActionRunsOnceWhenTheOuterCallEnds() {
		Finishing f = ServiceFactory.instance(Finishing.class);
		f.run(false);
		assertEquals(1, finished.get());
		try {
			f.run(true);
			fail();
		} catch (IllegalStateException expected) {
		}
		// The action also runs when the call ends with an exception, taking the count from 1 to 2.
		assertEquals(2, finished.get());
	}

	@Test
	public void destroyClosesAnAddedCasesConnection() throws Exception {
		Transaction.BaseTransaction child = new Transaction.BaseTransaction();
		Connection conn = child.getConnection();
		// The child's connection is opened before the child is added, so destroyTransaction has to
		// close the connections of added cases and not only its own.
		Transaction.getDefault().getTransaction().addCase(child);
		Transaction.getDefault().destroyTransaction();
		assertTrue(conn.isClosed());
	}
}
