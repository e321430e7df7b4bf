/*
 * Exercises the ORM against a live database connection from DBPool. Beans annotated with DBTable
 * are inserted, found, queried, paged, updated and deleted through ORM instances, and the
 * assertions pin down row counts, optimistic version checks, columns added to an existing table,
 * child lists stored through middle tables and hand-written SQL. Every test shares one static
 * connection. open takes that connection and drops the tables the tests use, and close commits and
 * closes it. Some tests wrap the connection in a proxy that records each Statement it returns, so
 * they can check afterwards that all of them were closed.
 */
package com.lorleno.core.server.db.orm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorleno.core.orm.DBColumn;
import com.lorleno.core.orm.DBTable;
import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.SimpleORMBean;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.server.db.DBPool;

import com.lorleno.core.orm.ORMS;
import com.lorleno.core.orm.RsAccessor;
import com.lorleno.core.utils.plain.UUIDUtils;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The plain ORM path on MariaDB through ORMFactory and ORMImpl2. */
public class OrmTest {

	/**
	 * Holds one field of each kind the plain path stores: text, int, long, double, boolean, a long
	 * marked as a date column, a UUID and a byte array mapped to a Longblob column. plainPath
	 * reads each one back and compares it.
	 */
	@DBTable(name = "orm_t_item")
	public static class Item extends SimpleORMBean {
		private String name;
		private int qty;
		private long big;
		private double price;
		private boolean flag;
		/**
		 * Stored as a date column, yet plainPath expects the same long milliseconds back.
		 */
		@DBColumn(date = true)
		private long at;
		private UUID ref;
		@DBColumn(type = DBColumn.Longblob)
		private byte[] data;
	}

	/**
	 * Maps the same table name as Grown, so a Grown ORM built after a Grow row exists must widen
	 * the table; tableGetsTheNewField relies on that order.
	 */
	@DBTable(name = "orm_t_grow")
	public static class Grow extends SimpleORMBean {
		private String name;
	}

	/** The same table after a field was added to the bean. */
	@DBTable(name = "orm_t_grow")
	public static class Grown extends SimpleORMBean {
		/**
		 * Static, so it must not become a column; tableGetsTheNewField checks this with SHOW
		 * COLUMNS.
		 */
		private static final long serialVersionUID = 1L;
		private String name;
		private int added;
		/**
		 * A boxed Integer and a byte array added later, so a nullable column and a blob column are
		 * also added to an existing table.
		 */
		private Integer stock;
		private byte[] photo;
	}

	@DBTable(name = "orm_t_kid")
	public static class Kid extends SimpleORMBean {
		private String name;
	}

	/**
	 * kids is not a plain column: the children live in orm_t_kid and are linked through a middle
	 * table, which open also drops.
	 */
	@DBTable(name = "orm_t_par")
	public static class Par extends SimpleORMBean {
		private List<Kid> kids;
	}

	/** A tree: the children are of the same class. */
	@DBTable(name = "orm_t_node")
	public static class Node extends SimpleORMBean {
		private String name;
		/**
		 * A list of the bean's own class, so the middle table links orm_t_node to itself; nodeTree
		 * later puts a unique constraint on it.
		 */
		private List<Node> nodes;
	}

	/**
	 * Opened once for the class; every ORM here, and each proxy from tracked, runs its statements
	 * on it.
	 */
	static Connection conn;

	@BeforeClass
	public static void open() throws Exception {
		conn = DBPool.getInstance().getConnection();
		try (Statement st = conn.createStatement()) {
			// The middle tables are dropped too, so no run sees rows or columns left by an earlier
			// one; the ORM is expected to create the tables again.
			st.execute("DROP TABLE IF EXISTS orm_t_ref, orm_t_item, orm_t_grow, orm_t_kid, orm_t_par, _t_par12__t_kid12, orm_t_raw, orm_t_node, t_node12_t_node12");
		}
		conn.commit();
	}

	@AfterClass
	public static void close() throws Exception {
		// Commits whatever the tests left before the connection is closed.
		conn.commit();
		conn.close();
	}

	/**
	 * Gives a fresh recid and fixed values except name, qty and a random ref. big is 1 << 40 =
	 * 1099511627776, beyond int range, so a column too narrow for a long would lose it.
	 */
	static Item item(String name, int qty) {
		Item i = new Item();
		i.setRecid();
		i.name = name;
		i.qty = qty;
		i.big = 1L << 40;
		i.price = 2.5;
		i.flag = true;
		i.at = 1700000000000L;
		i.ref = UUID.randomUUID();
		i.data = new byte[] { 1, 2, 3 };
		return i;
	}

	/** conn, keeping each statement it prepares in opened */
	static Connection tracked(final List<Statement> opened) {
		// Forwards each Connection call to conn and records any Statement result, prepared ones
		// included. The recorded objects are the real statements, so allClosed sees whether the
		// ORM closed them.
		return (Connection) Proxy.newProxyInstance(OrmTest.class.getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> {
			Object r = m.invoke(conn, a);
			if (r instanceof Statement)
				opened.add((Statement) r);
			return r;
		});
	}

	/**
	 * Fails on the first recorded statement still open; an empty list passes.
	 */
	static void allClosed(List<Statement> opened) throws SQLException {
		for (Statement s : opened)
			assertTrue(s.isClosed());
	}

	@Test
	public void plainPath() throws Exception {
		ORM<Item> orm = ORMFactory.instance(conn, Item.class);
		// An empty where clause deletes every row, so the counts below see only a, b and c.
		orm.delete("");
		Item a = item("a", 1), b = item("b", 2), c = item("c", 3);
		// insert returns the number of rows written, one per bean.
		assertEquals(1, orm.insert(a));
		assertEquals(1, orm.insert(b));
		assertEquals(1, orm.insert(c));

		// find is called with the String recid here and with a UUID below; both must reach the
		// same row.
		Item r = orm.find(a.getRecid());
		assertEquals(a.getRecid(), r.getRecid());
		assertEquals("a", r.name);
		assertEquals(1, r.qty);
		assertEquals(1L << 40, r.big);
		assertEquals(2.5, r.price, 0);
		assertTrue(r.flag);
		assertEquals(1700000000000L, r.at);
		assertEquals(a.ref, r.ref);
		assertArrayEquals(a.data, r.data);
		assertEquals("b", orm.find(UUID.fromString(b.getRecid())).name);

		assertEquals(3, orm.getAll().size());
		assertEquals(2, orm.query("qty >= ?", 2).size());
		// The first number is the row to start at: 0 gives qty 1 and 2, 2 gives only qty 3 because
		// just three rows exist, and 4 gives none.
		List<Item> p1 = orm.queryPage("1=1 order by qty", 0, 2), p2 = orm.queryPage("1=1 order by qty", 2, 4);
		assertEquals(2, p1.size());
		assertEquals("b", p1.get(1).name);
		assertEquals(1, p2.size());
		assertEquals("c", p2.get(0).name);
		assertTrue(orm.queryPage("1=1 order by qty", 4, 6).isEmpty());
		assertEquals("c", orm.queryFirst("name = ?", "c").name);
		// queryRow counts the rows matching the where clause; empty means all of them.
		assertEquals(3, orm.queryRow(""));

		// Paging and queryFirst must also accept an empty where clause, with no leading 1=1.
		assertEquals(3, orm.queryPage("", 0, 9).size());
		assertNotNull(orm.queryFirst(""));

		// r came from find, so it carries the recid and version the update matches on.
		r.name = "a2";
		assertEquals(1, orm.update(r));
		assertEquals("a2", orm.find(a.getRecid()).name);

		assertEquals(1, orm.delete(b.getRecid()));
		assertNull(orm.find(b.getRecid()));
		// delete with a where clause and parameters returns the number of rows removed.
		assertEquals(1, orm.delete("name = ?", "c"));
		assertEquals(1, orm.queryRow(""));
	}

	@Test
	public void staleVersionIsRefused() throws Exception {
		ORM<Item> orm = ORMFactory.instance(conn, Item.class);
		Item a = item("v", 1);
		orm.insert(a);
		// stale holds the version a had right after insert.
		Item stale = orm.find(a.getRecid());
		a.qty = 2;
		// A successful update raises the version on the bean itself, to 1 here.
		assertEquals(1, orm.update(a));
		assertEquals(1, a.getAutoVersion());
		stale.qty = 3;
		// stale still carries the older version, so its update matches no row and returns 0
		// instead of overwriting qty.
		assertEquals(0, orm.update(stale));
		a.qty = 4;
		// a has its raised version in memory and can update again; the row ends at qty 4 and
		// version 2.
		assertEquals(1, orm.update(a));
		Item r = orm.find(a.getRecid());
		assertEquals(4, r.qty);
		assertEquals(2, r.getAutoVersion());
		// Removes the row so other tests on orm_t_item only see their own rows.
		orm.delete(a.getRecid());
	}

	@Test
	public void tableGetsTheNewField() throws Exception {
		Grow g = new Grow();
		g.setRecid();
		g.name = "old";
		// Creates orm_t_grow with only Grow's column and writes one row.
		ORMFactory.instance(conn, Grow.class).insert(g);
		// ORMDBTable is the ORM's own registry of tables, keyed by UUIDUtils.MD5Of of the table
		// name, each row with a version.
		ORM<ORMDBTable> reg = ORMFactory.instance(conn, ORMDBTable.class);
		int version = reg.find(UUIDUtils.MD5Of("orm_t_grow")).getVersion();

		// Building the ORM for Grown, which maps the same table, is where the three missing
		// columns are expected to be added.
		ORM<Grown> orm = ORMFactory.instance(conn, Grown.class);
		Grown r = orm.find(g.getRecid());
		assertEquals("old", r.name);
		r.added = 7;
		r.stock = 8;
		r.photo = new byte[] { 4, 5 };
		assertEquals(1, orm.update(r));
		assertEquals(7, orm.find(g.getRecid()).added);
		assertArrayEquals(r.photo, orm.find(g.getRecid()).photo);
		assertEquals(Integer.valueOf(8), orm.find(g.getRecid()).stock);
		// a static field gets no column
		try (Statement st = conn.createStatement()) {
			assertFalse(st.executeQuery("SHOW COLUMNS FROM orm_t_grow LIKE 'serialVersionUID'").next());
		}
		// Three fields were added, yet the registry version rises by exactly one.
		assertEquals(version + 1, reg.find(UUIDUtils.MD5Of("orm_t_grow")).getVersion());
	}

	static Kid kid(String name) {
		Kid k = new Kid();
		k.setRecid();
		k.name = name;
		return k;
	}

	@Test
	public void childrenThroughTheMiddleTable() throws Exception {
		List<Statement> opened = new ArrayList<Statement>();
		// The tracked connection lets allClosed check every statement opened while the children
		// are inserted, read, updated, queried and deleted.
		ORM<Par> orm = ORMFactory.instance(tracked(opened), Par.class);
		Par p = new Par();
		p.setRecid();
		p.kids = Arrays.asList(kid("x"), kid("y"));
		// Writing the parent counts as 1, even though two kids and their links are written with
		// it.
		assertEquals(1, orm.insert(p));
		Par r = orm.find(p.getRecid());
		assertEquals(2, r.kids.size());

		// The tests do not rely on the order the kids come back in, so x is picked by name.
		Kid x = r.kids.get(0).name.equals("x") ? r.kids.get(0) : r.kids.get(1);
		x.name = "x2";
		// Drops y from the list and renames x; after the update only the link to x remains and x's
		// new name is saved.
		r.kids = Arrays.asList(x);
		assertEquals(1, orm.update(r));
		r = orm.query("").get(0);
		assertEquals(1, r.kids.size());
		assertEquals("x2", r.kids.get(0).name);

		// Deleting the parent removes x, which is still linked. y was unlinked by the update, so
		// it is expected to stay, which the count of one checks.
		assertEquals(1, orm.delete(p.getRecid()));
		ORM<Kid> kids = ORMFactory.instance(conn, Kid.class);
		assertNull(kids.find(x.getRecid()));
		assertEquals(1, kids.queryRow(""));
		allClosed(opened);
	}

	@Test
	public void failedParentKeepsItsChildren() throws Exception {
		ORM<Par> orm = ORMFactory.instance(conn, Par.class);
		Par p = new Par();
		p.setRecid();
		p.kids = Arrays.asList(kid("a"));
		assertEquals(1, orm.insert(p));
		Par twin = new Par();
		// twin reuses p's recid, so its insert hits the primary key and returns 0 rather than
		// throwing.
		twin.setRecid(p.getRecid());
		twin.kids = Arrays.asList(kid("b"));
		assertEquals(0, orm.insert(twin));
		// The failed insert of twin must leave p with its one kid.
		assertEquals(1, orm.find(p.getRecid()).kids.size());
		try (Statement st = conn.createStatement()) {
			// A row referencing p through a foreign key makes the database refuse the delete of p.
			st.execute("CREATE TABLE orm_t_ref (p BINARY(16), FOREIGN KEY (p) REFERENCES orm_t_par (recid))");
			st.execute("INSERT INTO orm_t_ref SELECT recid FROM orm_t_par");
			// The refused delete returns 0 and leaves p's kid link in place.
			assertEquals(0, orm.delete(p.getRecid()));
			assertEquals(1, orm.find(p.getRecid()).kids.size());
			st.execute("DROP TABLE orm_t_ref");
		}
		// With the referencing table dropped, the same delete goes through.
		assertEquals(1, orm.delete(p.getRecid()));
	}

	/** ORMImpl, the older child cascade, and a refused link through both */
	@Test
	public void nodeTree() throws Exception {
		List<Statement> opened = new ArrayList<Statement>();
		// orm is the older ORMImpl on the tracked connection and orm2 comes from ORMFactory on
		// conn, so the refused link is tried through both implementations.
		ORM<Node> orm = new ORMImpl<Node>(tracked(opened), Node.class), orm2 = ORMFactory.instance(conn, Node.class);
		Node p = new Node(), q = new Node(), x = new Node();
		p.setRecid();
		x.setRecid();
		// p and q share the one child x; q is only inserted in the loop at the end.
		p.nodes = q.nodes = Arrays.asList(x);
		// Inserting p also writes x and its link, since the update below must find x to rename it.
		assertEquals(1, orm.insert(p));
		x.name = "x2";
		assertEquals(1, orm.update(p));
		assertEquals("x2", orm.find(p.getRecid()).nodes.get(0).name);
		allClosed(opened);
		// a middle table where a node has one parent refuses the second link
		try (Statement st = conn.createStatement()) {
			// With C2 unique, x can be linked once; p already links it, so any insert of q must
			// fail.
			st.execute("ALTER TABLE t_node12_t_node12 ADD UNIQUE (C2)");
		}
		for (ORM<Node> o : Arrays.asList(orm, orm2)) {
			// A fresh recid each round, so the failure comes from the link to x and not from q's
			// own key.
			q.setRecid();
			try {
				o.insert(q);
				// Reached only if insert did not throw ORMException.
				fail();
			} catch (ORMException e) {
			}
		}
	}

	@Test
	public void rawSql() throws Exception {
		// An ORMS with no bean class, for hand-written SQL.
		ORMS orms = ORMFactory.instance(conn);
		// modifyRaw also runs DDL; its result is not checked here.
		orms.modifyRaw("CREATE TABLE orm_t_raw (n INT PRIMARY KEY, u BINARY(16))");
		UUID u = UUID.randomUUID();
		for (int n = 1; n <= 3; n++) {
			// Parameters are bound in order: u goes as a UUID into the BINARY(16) column, and each
			// insert reports one row.
			assertEquals(1, orms.modifyRaw("INSERT INTO orm_t_raw VALUES (?, ?)", n, u));
		}
		ORMS.ICallBack<Integer> num = new ORMS.ICallBack<Integer>() {
			public Integer get(RsAccessor rs) throws SQLException {
				return rs.getInt(1);
			}
		};
		// The callback maps column 1 of each row; n > 1 selects rows 2 and 3.
		assertEquals(Arrays.asList(2, 3), orms.queryRaw("SELECT n FROM orm_t_raw WHERE n > ? ORDER BY n", new Object[] { 1 }, num));
		// The overload with two numbers and a null parameter array pages the result: from the
		// sorted 1, 2, 3 it is expected to return only 2, skipping one row and keeping one.
		assertEquals(Arrays.asList(2), orms.queryRaw("SELECT n FROM orm_t_raw ORDER BY n", 1, 1, null, num));
		// getUUID must read the BINARY(16) value back as the UUID that was bound.
		assertEquals(u, orms.queryRawFirst("SELECT u FROM orm_t_raw WHERE u = ?", new Object[] { u }, new ORMS.ICallBack<UUID>() {
			public UUID get(RsAccessor rs) throws SQLException {
				return rs.getUUID(1);
			}
		}));
		// queryRawFirst returns null when no row matches.
		assertNull(orms.queryRawFirst("SELECT n FROM orm_t_raw WHERE n = 9", null, num));
		// n < 3 removes rows 1 and 2, so deleteRaw reports 2.
		assertEquals(2, orms.deleteRaw("DELETE FROM orm_t_raw WHERE n < ?", 3));
	}
}
