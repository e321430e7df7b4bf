/*
 * Checks that Application loads its settings and that initService runs the configured init service
 * and commits its work. It first reads the database properties and the init-service count, then
 * notes a nanoTime, runs initService, and reads the mark row back through a separate pool
 * connection.
 */
package com.lorleno.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorleno.core.server.db.DBPool;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class ApplicationStartTest {

	@Test
	public void settingsPoolAndInitService() throws Exception {
		Application app = Application.getApplication();
		assertEquals("lorleno", app.getDBProperties().getChilds("database").get(0).getText());
		assertEquals(1, app.getInitServiceProperties().size());

		long before = System.nanoTime();
		app.initService();

		// Any uncommitted write stays inside the transaction that made it, so a row seen here
		// shows the init transaction was committed.
		try (Connection conn = DBPool.getInstance().getConnection()) {
			assertFalse("settings leave autoCommit off", conn.getAutoCommit());
			ResultSet rs = conn.createStatement().executeQuery("SELECT at FROM init_mark WHERE name = 'start'");
			assertTrue("InitService left no committed row", rs.next());
			// A nanoTime value only compares within one JVM; this holds because the mark is
			// written in this same process after before was taken.
			assertTrue(rs.getLong(1) >= before);
		}
	}
}
