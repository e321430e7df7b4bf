/*
 * Runs the caching ORM against a real table and shows where its answers come from the cache and
 * where they come from the database. One static pool connection is shared by both tests: the tests
 * drop the table up front, insert three rows, change one behind the cache, and then go through
 * find, update, paged and counted queries, raw queries, delete and a duplicate insert. The order
 * inside cacheServesAndForgets matters, because each step relies on the qty values and the cache
 * state left by the step before. A second test reads the cache MBean over JMX.
 */
package com.lorleno.core.server.db.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorleno.core.orm.DBCache;
import com.lorleno.core.orm.DBTable;
import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.ORMS;
import com.lorleno.core.orm.SimpleORMBean;
import com.lorleno.core.server.db.DBPool;
import com.lorleno.core.server.db.cache.DBCacheMBean;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.TabularData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** @DBCache beans through ORMImplForCache and BaseDBCache. */
public class OrmCacheTest {

	/**
	 * The assertion below shows that this annotation is what makes ORMFactory return an
	 * ORMImplForCache; the private fields are set directly from the enclosing test class.
	 */
	@DBCache
	@DBTable(name = "orm_t_cached")
	public static class Cached extends SimpleORMBean {
		private String name;
		private int qty;
	}

	/**
	 * Shared across both tests and opened once; nothing resets it between them.
	 */
	static Connection conn;

	@BeforeClass
	public static void open() throws Exception {
		conn = DBPool.getInstance().getConnection();
		try (Statement st = conn.createStatement()) {
			st.execute("DROP TABLE IF EXISTS orm_t_cached");
		}
		// Commits explicitly, because pool connections come with autoCommit off, as
		// ApplicationStartTest asserts.
		conn.commit();
	}

	@AfterClass
	public static void close() throws Exception {
		conn.commit();
		conn.close();
	}

	/**
	 * Writes through a plain statement on the same connection and bypasses the ORM, so the cache
	 * is not told about the change.
	 */
	static void behindTheCache(String sql) throws Exception {
		try (Statement st = conn.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	@Test
	public void cacheServesAndForgets() throws Exception {
		// Creates the table on first use; setRecid gives each of the three beans a new id, and
		// each insert must report one row.
		ORM<Cached> orm = ORMFactory.instance(conn, Cached.class);
		assertTrue(orm instanceof ORMImplForCache);
		Cached[] cs = new Cached[3];
		for (int i = 0; i < 3; i++) {
			cs[i] = new Cached();
			cs[i].setRecid();
			cs[i].name = "n" + i;
			cs[i].qty = i;
			assertEquals(1, orm.insert(cs[i]));
		}
		String id = cs[0].getRecid();
		assertEquals("n0", orm.find(id).name);
		// The table now holds name 'behind' for the row with qty 0.
		behindTheCache("UPDATE orm_t_cached SET name = 'behind' WHERE qty = 0");
		// The stale n0 shows find was answered from the cache and not from the changed row.
		assertEquals("second find comes from the cache", "n0", orm.find(id).name);

		Cached c = orm.find(id);
		c.qty = 10;
		// After the update, qty values are 10, 1 and 2, and a second ORM instance from the factory
		// sees 10.
		assertEquals(1, orm.update(c));
		assertEquals(10, ORMFactory.instance(conn, Cached.class).find(id).qty);

		// pages, counts and queries under one where are kept apart
		String where = "qty >= ? order by qty";
		// Ordered by qty, the rows are n1 (1), n2 (2), n0 (10); pages (0,1), (1,2) and (2,3) each
		// return one row, in that order.
		assertEquals("n1", orm.queryPage(where, 0, 1, 0).get(0).name);
		assertEquals("n2", orm.queryPage(where, 1, 2, 0).get(0).name);
		assertEquals("n0", orm.queryPage(where, 2, 3, 0).get(0).name);
		assertEquals("n1", orm.queryFirst(where, 0).name);
		assertEquals(3, orm.query(where, 0).size());
		String raw = "SELECT name FROM orm_t_cached WHERE qty >= ? ORDER BY qty";
		Object[] args = { 0 };
		// Maps each raw result row to its first column.
		ORMS.ICallBack<String> name = rs -> rs.getString(1);
		assertEquals("n1", orm.queryRawFirst(raw, args, name));
		assertEquals(Arrays.asList("n1", "n2", "n0"), orm.queryRaw(raw, args, name));
		// With the arguments (2, 1), the same raw query returns only the third row, n0.
		assertEquals(Arrays.asList("n0"), orm.queryRaw(raw, 2, 1, args, name));
		assertEquals(3, orm.queryRow("qty >= ?", 0));
		assertEquals(3, orm.query("qty >= ?", 0).size());
		// qty 1, 2 and 10 all fall between 1 and 10; an inverted range of 11 to 0 matches none.
		assertEquals(3, orm.queryRow("qty between ? and ?", 1, 10));
		assertEquals(0, orm.queryRow("qty between ? and ?", 11, 0));

		// After the delete, find and the cached query and count under the same where all drop the
		// row, leaving 2.
		assertEquals(1, orm.delete(id));
		assertNull(orm.find(id));
		assertEquals(2, orm.query("qty >= ?", 0).size());
		assertEquals(2, orm.queryRow("qty >= ?", 0));

		// a refused duplicate id leaves the stored row in the cache
		Cached dup = new Cached();
		dup.setRecid(cs[1].getRecid());
		dup.name = "dup";
		// An insert with an existing id returns 0 and does not throw, and the cached row keeps its
		// name n1.
		assertEquals(0, orm.insert(dup));
		assertEquals("n1", orm.find(cs[1].getRecid()).name);
	}

	@Test
	public void mbeanIsRegistered() throws Exception {
		// Building a caching ORM first makes sure Cached has a cache entry before the MBean is
		// read.
		ORMFactory.instance(conn, Cached.class);
		DBCacheMBean.open();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.jqyd.core.service.db.cache:name=BaseDBCache");
		// CacheCount is read as TabularData keyed by the bean's class name.
		TabularData counts = (TabularData) server.getAttribute(name, "CacheCount");
		assertTrue(counts.containsKey(new Object[] { Cached.class.getName() }));
	}
}
