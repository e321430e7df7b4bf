/*
 * Implements the probe service that the service tests call, both locally through ServiceFactory
 * and remotely over HTTP. login stores a user in a new session and returns the session id, and
 * whoami reads that user back. write and count insert into and count the rows of service_probe
 * through the connection that ServiceUtil holds for the current call.
 */
package com.lorleno.core.server.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ProbeServiceImpl implements IProbeService {

	@Override
	public String login(String user) {
		Session.newSession().setAttribute("user", user);
		return Session.getSession().getId();
	}

	@Override
	public String echo(String s) {
		return "s:" + s;
	}

	@Override
	public String echo(int i) {
		return "i:" + i;
	}

	@Override
	public String whoami() {
		return (String) Session.getSession().getAttribute("user");
	}

	@Override
	public void write(String name) throws Exception {
		try (PreparedStatement ps = ServiceUtil.getInstance().getConnection().prepareStatement("INSERT INTO service_probe VALUES (?)")) {
			ps.setString(1, name);
			ps.executeUpdate();
		}
		// The row is inserted before this check, so a name ending in "!" throws only after its
		// insert, and the tests then expect that row to be rolled back with the call.
		if (name.endsWith("!")) {
			throw new IllegalStateException("refused " + name);
		}
	}

	@Override
	public void writeTwo(String first, String second) throws Exception {
		// Going through ServiceFactory instead of this makes each write a nested proxied call, so
		// a failing second write shows whether the first is rolled back with it.
		IProbeService s = ServiceFactory.instance(IProbeService.class);
		s.write(first);
		s.write(second);
	}

	@Override
	public int count(String name) throws Exception {
		try (PreparedStatement ps = ServiceUtil.getInstance().getConnection().prepareStatement("SELECT COUNT(*) FROM service_probe WHERE name = ?")) {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}
}
