/*
 * Covers three data paths against a real database over one shared pool connection. A DAO runs
 * inside a service call that commits its own work. ModORM reads and writes rows described at
 * runtime by ModBean columns, with String and UUID keys. A User subclass stores a password and
 * checks it back. The tables are dropped before the tests start.
 */
package com.lorleno.core.server.db.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorleno.core.module.user.User;
import com.lorleno.core.orm.DBTable;
import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.SimpleORMBean;
import com.lorleno.core.server.db.DBPool;
import com.lorleno.core.server.db.dao.DAOFactory;
import com.lorleno.core.server.db.dao.ISimpleDao;
import com.lorleno.core.server.db.dao.SimpleDAO;
import com.lorleno.core.server.service.ServiceFactory;
import com.lorleno.core.service.Service;
import com.lorleno.core.utils.plain.FieldType;
import com.lorleno.core.utils.plain.ModBean;
import com.lorleno.core.utils.plain.ModColumn;

import java.sql.Connection;
import java.sql.Statement;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SimpleDAO in a service call, ModORM over a ModBean, and User passwords. */
public class OrmDaoModTest {

	/**
	 * Bare ORM bean with one text column.
	 */
	@DBTable(name = "orm_t_note")
	public static class Note extends SimpleORMBean {
		private String text;
	}

	/**
	 * The impl is the nested class's binary name with $, so DAOFactory can load it by name.
	 */
	@com.lorleno.core.dao.DAO(impl = "com.lorleno.core.server.db.orm.OrmDaoModTest$NoteDaoImpl")
	public interface NoteDao extends ISimpleDao<Note> {
	}

	public static class NoteDaoImpl extends SimpleDAO<Note> implements NoteDao {
	}

	/**
	 * Same naming rule as the DAO: ServiceFactory loads NotesImpl from this string.
	 */
	@Service(impl = "com.lorleno.core.server.db.orm.OrmDaoModTest$NotesImpl")
	public interface Notes {
		String run(String id) throws Exception;
	}

	public static class NotesImpl implements Notes {
		/**
		 * Runs inside the service call, so every DAO write here joins that call's transaction.
		 */
		@Override
		public String run(String id) throws Exception {
			NoteDao dao = DAOFactory.instance(NoteDao.class);
			Note n = new Note();
			n.setRecid(id);
			n.text = "one";
			// Create, then update on the same id, must each report success.
			assertTrue(dao.create(n));
			n.text = "two";
			assertTrue(dao.update(n));
			Note gone = new Note();
			gone.setRecid();
			// The first put inserts the new id; the second put on the same id must also succeed
			// and replace the text.
			assertTrue(dao.put(gone));
			gone.text = "put again";
			assertTrue(dao.put(gone));
			assertEquals("put again", dao.find(gone.getRecid()).text);
			// Deletes the second note, so only the note with the given id remains; it returns that
			// note's text, two.
			assertTrue(dao.delete(gone.getRecid()));
			assertNull(dao.find(gone.getRecid()));
			return dao.find(id).text;
		}
	}

	@DBTable(name = "orm_t_user")
	public static class TUser extends User {
	}

	/**
	 * Shared by all tests and committed only in open and close, except where simpleDaoInAService
	 * commits to end its own transaction.
	 */
	static Connection conn;

	@BeforeClass
	public static void open() throws Exception {
		conn = DBPool.getInstance().getConnection();
		try (Statement st = conn.createStatement()) {
			// Drops all four tables in one statement, so each test starts without them.
			st.execute("DROP TABLE IF EXISTS orm_t_note, orm_t_mod, orm_t_modu, orm_t_user");
		}
		conn.commit();
	}

	@AfterClass
	public static void close() throws Exception {
		conn.commit();
		conn.close();
	}

	@Test
	public void simpleDaoInAService() throws Exception {
		String id = UUID.randomUUID().toString();
		// The service commits in its own transaction; the test connection then commits so that the
		// find below runs in a new transaction.
		assertEquals("two", ServiceFactory.instance(Notes.class).run(id));
		// committed by the service call
		conn.commit();
		assertEquals("two", ORMFactory.instance(conn, Note.class).find(id).text);
	}

	/**
	 * Builds one column description; the last flag goes to setPaimaryId, and mod passes true only
	 * for recid.
	 */
	static ModColumn column(String name, FieldType type, Object value, boolean key) {
		ModColumn c = new ModColumn();
		c.setName(name);
		c.setType(type);
		c.setValue(value);
		c.setPaimaryId(key);
		return c;
	}

	/**
	 * Describes one orm_t_mod row with four columns, keyed by recid.
	 */
	static ModBean mod(String id, String name, int n, long at) {
		ModBean b = new ModBean();
		b.setTableName("orm_t_mod");
		b.addColumn(column("name", FieldType.STRING, name, false), column("n", FieldType.INT, n, false),
				column("at", FieldType.DATE, at, false), column("recid", FieldType.STRING, id, true));
		return b;
	}

	@Test
	public void modBeanRecord() throws Exception {
		String id = UUID.randomUUID().toString();
		// The ORM is built from a template bean with empty values; createTable makes the table
		// from its column list.
		ModORM orm = ModORMFactory.instance(conn, mod(id, "", 0, 0));
		orm.createTable();
		assertEquals(1, orm.insert(mod(id, "first", 1, 1700000000000L)));
		ModBean r = orm.find(id);
		assertEquals("first", r.queryColumn("name").getValue());
		assertEquals(1, r.queryColumn("n").getValue());
		assertEquals(1, orm.update(mod(id, "second", 2, 1700000000000L)));
		// find accepts the key as a UUID as well as the String used above.
		assertEquals("second", orm.find(UUID.fromString(id)).queryColumn("name").getValue());
		assertEquals(1, orm.query("select * from orm_t_mod where n = ?", 2).size());
		assertEquals(1, orm.query("select * from orm_t_mod where name = ?", "second").size());
		// Adds rows with n 3 and 4, so ordered by n the table holds 2, 3, 4 and the page below
		// returns only the row with n 3.
		for (int n = 3; n < 5; n++) {
			orm.insert(mod(UUID.randomUUID().toString(), "more", n, 1700000000000L));
		}
		// rows 1 to 2, end exclusive
		assertEquals(1, orm.queryPage("select * from orm_t_mod order by n", 1, 2).size());
		// No matching row gives null, not an exception.
		assertNull(orm.queryFirst("select * from orm_t_mod where n = ?", 9));
		assertEquals(1, orm.delete(id));
		assertNull(orm.find(id));
	}

	@Test
	public void uuidColumns() throws Exception {
		try (Statement st = conn.createStatement()) {
			// Both UUID columns are binary(16), so the ORM has to convert UUID values to bytes and
			// back.
			st.execute("CREATE TABLE orm_t_modu (id binary(16) PRIMARY KEY, ref binary(16), inserted_by varchar(100))");
		}
		UUID id = UUID.randomUUID();
		ModBean b = new ModBean();
		b.setTableName("orm_t_modu");
		b.addColumn(column("id", FieldType.UUID, id, true), column("ref", FieldType.UUID, UUID.randomUUID(), false),
				column("inserted_by", FieldType.STRING, "first", false));
		ModORM orm = ModORMFactory.instance(conn, b);
		assertEquals(1, orm.insert(b));
		// Changes the value in place on the same bean and sends it as an update.
		b.queryColumn("inserted_by").setValue("second");
		assertEquals(1, orm.update(b));
		assertEquals("second", orm.find(id).queryColumn("inserted_by").getValue());
		// the same row with its key as a STRING column
		b.clearColumns();
		b.addColumn(column("id", FieldType.STRING, id.toString(), true), column("inserted_by", FieldType.STRING, "third", false));
		assertEquals(1, orm.update(b));
		assertEquals("third", orm.find(id).queryColumn("inserted_by").getValue());
	}

	@Test
	public void userPassword() throws Exception {
		TUser u = new TUser();
		u.setRecid();
		u.setUserName("ann");
		// Given as plain text; the checks below show valiPassword accepts only the exact same
		// string, with case counted.
		u.setPassword("secret");
		ORM<TUser> orm = ORMFactory.instance(conn, TUser.class);
		assertEquals(1, orm.insert(u));
		TUser r = orm.find(u.getRecid());
		assertEquals("ann", r.getUserName());
		assertTrue(r.valiPassword("secret"));
		assertFalse(r.valiPassword("Secret"));
	}
}
