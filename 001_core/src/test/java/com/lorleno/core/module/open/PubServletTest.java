/*
 * Starts an embedded Jetty server on a free loopback port, with PubServlet mounted under
 * PubServlet.PubPath and async support turned on. The tests then drive it through PubClient and
 * through raw HttpURLConnection calls. Each test installs a service or handler through the static
 * PubUtils setters, so that state is shared by the whole class. EchoService checks the password
 * and the latest token, then echoes the method path together with the text from the JSON body or
 * from the query. The result codes checked are 2 for a wrong password, 4 for an unknown token, 5
 * for a malformed body and 99 when no handler is set.
 */
package com.lorleno.core.module.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorleno.core.module.open.client.PubClient;
import com.lorleno.core.module.open.client.PubException;
import com.lorleno.core.module.open.client.Request;
import com.lorleno.core.module.open.exception.PubDataStyleError;
import com.lorleno.core.module.open.impl.BasePubService;
import com.lorleno.core.module.open.impl.DefaultResult;
import com.lorleno.core.module.open.impl.GetTokenResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonSyntaxException;

public class PubServletTest {

	/**
	 * Body of an echo call; when no body is read, invoke takes the text query parameter instead.
	 */
	public static class EchoRequest extends Request {
		public String text;
	}

	/**
	 * The async flag records whether the request was already in async mode when invoke ran.
	 */
	public static class EchoResult extends DefaultResult {
		public String text;
		public boolean async;
	}

	/**
	 * Password "pw" unless pass is set; each login replaces the token, so the one before it expires.
	 */
	static class EchoService extends BasePubService {
		/**
		 * Returned by getAsyncHandlerThreadCount; with 2 the tests see async true, with 0 they see
		 * async false.
		 */
		final int threads;
		/**
		 * Counts only successful logins, because a wrong password returns before the increment.
		 */
		final AtomicInteger logins = new AtomicInteger();
		String pass = "pw";
		/**
		 * Written by login on one request thread and read by invoke, which may run on an async
		 * pool thread.
		 */
		volatile String token;

		EchoService(int threads) {
			this.threads = threads;
		}

		@Override
		protected GetTokenResult login(String username, String password, HttpServletRequest req) {
			GetTokenResult result = new GetTokenResult();
			// On a wrong password no token is issued; PubClient reports code 2 as a PubException,
			// as resultCodes expects.
			if (!pass.equals(password)) {
				result.setResultCode(2);
				return result;
			}
			logins.incrementAndGet();
			token = UUID.randomUUID().toString();
			result.setAccessToken(token);
			result.setResultCode(0);
			return result;
		}

		@Override
		protected Object invoke(String method, BufferedReader reqReader, String accessToken, HttpServletRequest req,
				HttpServletResponse resp) throws IOException {
			EchoResult result = new EchoResult();
			// Only the token from the latest login passes, so an earlier client's token gets code
			// 4.
			if (!token.equals(accessToken)) {
				result.setResultCode(4);
				return result;
			}
			EchoRequest request;
			// A parse failure becomes PubDataStyleError, which the servlet answers with result
			// code 5.
			try {
				request = JsonUtils.fromJson(reqReader, EchoRequest.class);
			} catch (JsonSyntaxException e) {
				throw new PubDataStyleError(e);
			}
			// The method arrives with a leading slash, so "echo" is echoed as "/echo:..."; on a
			// GET no body is parsed, and the text parameter is used.
			result.text = method + ":" + (request != null ? request.text : req.getParameter("text"));
			result.async = req.isAsyncStarted();
			return result;
		}

		@Override
		public int getAsyncHandlerThreadCount() {
			return threads;
		}
	}

	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port; the real port is read back from the connector
		// after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		// Async support must be on, or the servlet cannot hand work to the service's handler
		// threads.
		context.addServlet(PubServlet.class, PubServlet.PubPath + "/*").setAsyncSupported(true);
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + PubServlet.PubPath;
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * The 3 s timeout makes a hung request fail the test instead of blocking it.
	 */
	private static PubClient client(String password) {
		PubClient client = new PubClient(base, "u", password);
		client.setTimeout(3000);
		return client;
	}

	@Test
	public void clientCallsServiceOnAsyncPool() throws Exception {
		PubUtils.setPubService(new EchoService(2));
		PubClient client = client("pw");
		client.getToken();
		EchoRequest request = new EchoRequest();
		// Non-ASCII text checks that the POST body keeps its encoding.
		request.text = "一";
		EchoResult post = client.invoke(EchoResult.class, "echo", request);
		assertEquals(0, post.getResultCode());
		assertEquals("/echo:一", post.text);
		assertTrue(post.async);
		EchoResult get = client.requestGET(EchoResult.class, "echo", Collections.singletonMap("text", "two"));
		assertEquals("/echo:two", get.text);
	}

	@Test
	public void valuesReachTheServiceAsSent() throws Exception {
		// The password and text hold a space, an ampersand, an equals sign and non-ASCII letters,
		// so any change to them in the query would break the equality checks.
		EchoService service = new EchoService(0);
		service.pass = "p b&x=1 密码";
		PubUtils.setPubService(service);
		EchoResult get = client(service.pass).requestGET(EchoResult.class, "echo", Collections.singletonMap("text", "a b&c=1 乙"));
		assertEquals("/echo:a b&c=1 乙", get.text);
	}

	@Test
	public void malformedBodyOnAsyncPoolGivesCode5() throws Exception {
		PubUtils.setPubService(new EchoService(2));
		// Raw POST with the token as the access_token parameter and a body of "{", which cannot be
		// parsed as JSON.
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "/echo?access_token=" + client("pw").getToken()).openConnection();
		conn.setDoOutput(true);
		conn.getOutputStream().write("{".getBytes("UTF-8"));
		assertEquals(5, JsonUtils.fromJson(conn.getInputStream(), DefaultResult.class).getResultCode());
	}

	@Test
	public void clientRefetchesExpiredToken() throws Exception {
		// Logins run as follows: first (1), then second (2), which expires first's token; first's
		// invoke gets code 4, logs in again (3) and retries; second logs in again (4); first's GET
		// logs in again (5), giving 5.
		EchoService service = new EchoService(0);
		PubUtils.setPubService(service);
		PubClient first = client("pw");
		first.getToken();
		PubClient second = client("pw");
		second.getToken();
		EchoResult post = first.invoke(EchoResult.class, "echo", new EchoRequest());
		assertEquals(0, post.getResultCode());
		assertFalse(post.async);
		second.getTokenFromRemote();
		EchoResult get = first.requestGET(EchoResult.class, "echo", Collections.singletonMap("text", "x"));
		assertEquals("/echo:x", get.text);
		assertEquals(5, service.logins.get());
	}

	@Test
	public void emptyReplyIsRequestedOnce() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		// This handler replaces the service: it answers GetToken with token "t" but writes nothing
		// for any other method, so those replies are empty.
		IPubHandler old = PubUtils.setPubHandler((method, req, resp) -> {
			if (BasePubService.GetToken.equals(method)) {
				GetTokenResult result = new GetTokenResult();
				result.setAccessToken("t");
				PubUtils.returnResp(resp, result);
			} else {
				calls.incrementAndGet();
			}
		});
		try {
			// An empty reply yields null, and a count of 1 shows the client did not send the call
			// again.
			assertNull(client("pw").requestGET(EchoResult.class, "echo", null));
			assertEquals(1, calls.get());
		} finally {
			// The earlier handler is put back so that later tests reach the service again.
			PubUtils.setPubHandler(old);
		}
	}

	@Test
	public void resultCodes() throws Exception {
		PubUtils.setPubService(new EchoService(0));
		try {
			client("bad").getToken();
			fail("wrong password gave a token");
		} catch (PubException e) {
			assertEquals(2, e.getCode());
		}
		client("pw").getToken();
		// "unknown" never matches the current token, so this call gets code 4.
		URL unknown = new URL(base + "/echo?access_token=unknown");
		assertEquals(4, JsonUtils.fromJson(unknown.openStream(), DefaultResult.class).getResultCode());

		// With no handler set, the servlet answers code 99.
		IPubHandler old = PubUtils.setPubHandler(null);
		try {
			assertEquals(99, JsonUtils.fromJson(unknown.openStream(), DefaultResult.class).getResultCode());
		} finally {
			PubUtils.setPubHandler(old);
		}
	}
}
