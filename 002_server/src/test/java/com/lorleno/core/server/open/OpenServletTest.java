/*
 * Runs OpenServlet in an embedded Jetty server on a free local port, calls it over HTTP and
 * compares the JSON body of each reply. start registers two services under the names echo and
 * fail, plus a user handler that accepts the keys free and local. stop removes the handler and
 * stops the server. The path segment after /openapi/ chooses the service, and the key parameter
 * goes through the handler's checks.
 */
package com.lorleno.core.server.open;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OpenServletTest {

	public static class EchoService implements IOpenService {
		@Override
		public Object execute(String key, Map<String, String[]> parameterMap) throws Throwable {
			// Returns the key held for the current request and the first value of name; the test
			// expects both back in the data array.
			return new String[] { OpenHelper.getOpenHelper().getRequestUserKey(), parameterMap.get("name")[0] };
		}
	}

	public static class FailService implements IOpenService {
		@Override
		public Object execute(String key, Map<String, String[]> parameterMap) throws Throwable {
			if (parameterMap.containsKey("msg"))
				throw new RuntimeException(" ", new IllegalStateException("第一条"));
			throw new RuntimeException();
		}
	}

	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the connector after
		// start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(OpenServlet.class, "/openapi/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/openapi/";
		OpenHelper.addOpenService("echo", EchoService.class);
		OpenHelper.addOpenService("fail", FailService.class);
		// "free" needs no IP check; "local" does, and no IP is allowed
		OpenHelper.setOpenUserHandler(new IOpenUserHandler() {
			public boolean valiKey(String key) {
				return "free".equals(key) || "local".equals(key);
			}

			public boolean needValiIp(String key) {
				return "local".equals(key);
			}

			public boolean valiIp(String ip) {
				// Allows no IP, so every request with key local fails the IP check.
				return false;
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		OpenHelper.setOpenUserHandler(null);
		server.stop();
	}

	private static String get(String path) throws Exception {
		try (InputStream in = new URL(base + path).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// \A matches only at the start of input, so next returns the whole body.
			return s.useDelimiter("\\A").next();
		}
	}

	@Test
	public void actionRunsWithKeyAndParameters() throws Exception {
		// name carries the percent-encoded UTF-8 bytes of one character, which must come back
		// decoded.
		assertEquals("{\"data\":[\"free\",\"甲\"],\"result\":\"0\"}", get("echo?key=free&name=%E7%94%B2"));
		assertEquals("{\"data\":[\"free\",\"b\"],\"result\":\"0\"}", get("echo?key=free&name=b"));
	}

	@Test
	public void resultCodes() throws Exception {
		// -1 is for an unknown service, -3 for a key the handler rejects, -4 for a failed IP
		// check, and -2 for a service that throws without a usable message. When the thrown
		// exception's own message is blank, the cause's message takes the place of a code.
		assertEquals("{\"result\":\"-1\"}", get("nothing?key=free"));
		assertEquals("{\"result\":\"-3\"}", get("echo?key=other&name=a"));
		assertEquals("{\"result\":\"-4\"}", get("echo?key=local&name=a"));
		assertEquals("{\"result\":\"-2\"}", get("fail?key=free"));
		assertEquals("{\"result\":\"第一条\"}", get("fail?key=free&msg=1"));
	}
}
