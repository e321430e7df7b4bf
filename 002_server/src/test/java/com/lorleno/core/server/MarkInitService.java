/*
 * Test init service that creates the table init_mark if needed and then stores the current
 * nanoTime under the name start.
 */
package com.lorleno.core.server;

import com.lorleno.core.server.service.ServiceUtil;
import com.lorleno.core.service.InitService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/** Leaves a mark in the database, in the transaction that initService() opens. */
public class MarkInitService implements InitService {

	@Override
	public void init() {
		try {
			// Takes its connection from ServiceUtil and does not close it, so both statements stay
			// in the transaction that owns that connection.
			Connection conn = ServiceUtil.getInstance().getConnection();
			try (Statement st = conn.createStatement()) {
				st.execute("CREATE TABLE IF NOT EXISTS init_mark (name VARCHAR(32) PRIMARY KEY, at BIGINT)");
			}
			// REPLACE keeps one row per name, so a second run overwrites the mark instead of
			// failing on the primary key.
			try (PreparedStatement ps = conn.prepareStatement("REPLACE INTO init_mark VALUES ('start', ?)")) {
				ps.setLong(1, System.nanoTime());
				ps.executeUpdate();
			}
		} catch (Exception e) {
			// Wraps checked SQL errors, since init() declares no exceptions.
			throw new RuntimeException(e);
		}
	}
}
