package com.lorleno.core.server.servlet3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorleno.core.server.db.DBPool;
import com.lorleno.core.server.rmi.RemoteJsonServiceFactory;
import com.lorleno.core.server.service.IProbeService;
import com.lorleno.core.server.service.ServiceFactory;
import com.lorleno.core.server.service.Session;
import com.lorleno.core.server.web.WebPagesTest.IItemService;
import com.lorleno.core.server.web.WebPagesTest.Item;

import java.sql.Connection;
import java.sql.Statement;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CoreHttpWSFilterTest {

	private static Server server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		try (Connection conn = DBPool.getInstance().getConnection(); Statement st = conn.createStatement()) {
			// The table is created here too, so this class can run on its own.
			st.execute("CREATE TABLE IF NOT EXISTS service_probe (name VARCHAR(64))");
		}
		server = new Server();
		// No port is set, so the connector takes a free one, which getLocalPort reads back after
		// start.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		// Only /ws passes through the filter; the DefaultServlet gives every other path a handler.
		context.addFilter(CoreHttpWSFilter.class, "/ws", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + connector.getLocalPort() + "/ws";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void callsCarryTheSession() {
		IProbeService s = new RemoteJsonServiceFactory(url).instanceService(IProbeService.class);
		// the second round carries the id of the session that the first round ended
		for (String refusal : new String[] { "请先登录，session不能为null", "Session失效" }) {
			assertEquals("s:x", s.echo("x"));
			assertEquals("i:7", s.echo(7));
			try {
				s.whoami();
				fail();
			} catch (RuntimeException e) {
				assertEquals(refusal, e.getMessage());
			}
			String id = s.login("ann");
			assertEquals("ann", s.whoami());
			// The server runs in this JVM, so invalidating the session here makes the id that the
			// proxy holds stale; release then unbinds the session from the test thread.
			Session.activate(id).invalidate();
			Session.release();
		}
	}

	@Test
	public void refusalsAndRollbackReachTheClient() throws Exception {
		IProbeService s = new RemoteJsonServiceFactory(url).instanceService(IProbeService.class);
		try {
			// count is refused remotely. Only the end of the message is checked, so any prefix the
			// server adds does not matter.
			s.count("x");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("此方法不允许访问"));
		}
		s.login("bob");
		String n = "http-" + System.nanoTime();
		s.write(n + "a");
		try {
			s.writeTwo(n + "b", n + "c!");
			fail();
		} catch (RuntimeException e) {
			// The client receives the message of the nested write's IllegalStateException
			// unchanged.
			assertEquals("refused " + n + "c!", e.getMessage());
		}
		// A local proxy reads the same DBPool the server wrote through: the a row stays committed
		// and the b row was rolled back with the failed call.
		IProbeService local = ServiceFactory.instance(IProbeService.class);
		assertEquals(1, local.count(n + "a"));
		assertEquals(0, local.count(n + "b"));
	}

	@Test
	public void beansOfAGenericServiceCrossBothWays() throws Exception {
		RemoteJsonServiceFactory f = new RemoteJsonServiceFactory(url);
		// The login goes through the probe proxy, so the item proxy from the same factory calls
		// within a session.
		f.instanceService(IProbeService.class).login("cy");
		IItemService s = f.instanceService(IItemService.class);
		Item item = new Item();
		// The id is set before create, so find can fetch the item back by it.
		item.setRecid();
		assertTrue(s.create(item));
		assertEquals(item.getRecid(), s.find(item.getRecid()).getRecid());
	}
}
