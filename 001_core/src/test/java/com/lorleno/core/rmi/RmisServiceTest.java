/*
 * Opens two RmisService instances once for the whole class: one on port, whose login handler
 * accepts only "pw", and one on openPort with the login check turned off. Both route calls to an
 * echo handler that returns uri:data, or throws when the data is "boom". The tests drive the
 * blocking RmisClient and the RmisNioClient against these services. They also use plain sockets
 * that speak the frame format by hand: a ten-digit length, an '&', then JSON whose reply data is
 * Base64-encoded UTF-8.
 */
package com.lorleno.core.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.lorleno.core.rmi.client.IRmisResultListener;
import com.lorleno.core.rmi.client.RmisClient;
import com.lorleno.core.rmi.client.RmisNioClient;
import com.lorleno.core.rmi.client.RmisRequest;
import com.lorleno.core.rmi.client.RmisResponseException;
import com.lorleno.core.rmi.login.IRmisLogin;
import com.lorleno.core.rmi.login.LoginUser;
import com.lorleno.core.rmi.login.RmisLoginException;
import com.lorleno.core.utils.json.base64.Base64;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class RmisServiceTest {

	/**
	 * Both ports are found by binding port 0 and releasing it, so that RmisService can bind them
	 * next.
	 */
	private static int port, openPort;

	@BeforeClass
	public static void open() throws Exception {
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		s = new ServerSocket(0);
		openPort = s.getLocalPort();
		s.close();
		// RmisService cannot be closed: opened from a daemon thread, its threads are daemons too
		Thread t = new Thread() {
			public void run() {
				try {
					RmisService service = RmisService.open(port);
					// The session string this handler returns is the token a client logs in with.
					service.setLoginHandler(new IRmisLogin() {
						public String login(LoginUser user) throws Throwable {
							if (!"pw".equals(user.getPassword())) {
								// The NIO client receives this message in a RmisLoginException;
								// the blocking client sees Request_Session_NULL_ERROR instead.
								throw new RmisLoginException("密码错误");
							}
							return UUID.randomUUID().toString();
						}
					});
					IRmisHandler echo = new IRmisHandler() {
						public String invoke(String uri, String data) {
							// Makes the handler throw, so the tests can see how a server
							// exception's class and message reach each client.
							if ("boom".equals(data)) {
								throw new IllegalStateException("坏了");
							}
							return uri + ":" + data;
						}
					};
					service.setHandler(echo);
					// Passing false turns off the login check, so any password is accepted on
					// openPort, as the test with password "x" shows.
					RmisService.open(openPort, false).setHandler(echo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
		// Waits until both services are open, so that no test connects before they listen.
		t.join();
	}

	@Test(timeout = 10000)
	public void blockingClientSendsPlainAndZippedData() throws Throwable {
		RmisClient client = new RmisClient("127.0.0.1", port, "u", "pw");
		assertEquals("echo:你好", client.request("echo", "你好"));
		StringBuilder big = new StringBuilder();
		// Each append adds six characters, so the loop stops at exactly 3000 characters after 500
		// appends.
		while (big.length() < 3000) {
			big.append("户籍制度改革");
		}
		assertEquals("echo:" + big, client.request("echo", big.toString()));
		client.close();
	}

	@Test(timeout = 10000)
	public void blockingClientErrors() throws Throwable {
		RmisClient client = new RmisClient("127.0.0.1", port, "u", "pw");
		try {
			client.request("echo", "boom");
			fail();
		} catch (RmisResponseException e) {
			// The blocking client gets the server exception as a message holding the class name,
			// an '&', then the message.
			assertTrue(e.getMessage(), e.getMessage().contains("java.lang.IllegalStateException&坏了"));
		}
		client.close();

		// With a wrong password no session is made, and the request fails with the session-null
		// error.
		RmisClient refused = new RmisClient("127.0.0.1", port, "u", "wrong");
		try {
			refused.request("echo", "a");
			fail();
		} catch (RmisResponseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(RmisConstants.Request_Session_NULL_ERROR));
		}
		refused.close();
	}

	@Test(timeout = 10000)
	public void serviceWithoutLoginCheckCallsTheHandler() throws Throwable {
		RmisClient client = new RmisClient("127.0.0.1", openPort, "u", "x");
		assertEquals("echo:a", client.request("echo", "a"));
		client.close();
	}

	@Test(timeout = 10000)
	public void blockingClientFailsWhenServerIsGone() throws Throwable {
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					server.close();
					s.setSoLinger(true, 0);
					s.close();
				} catch (IOException e) {
				}
			}
		}.start();
		RmisClient client = new RmisClient("127.0.0.1", server.getLocalPort(), "u", "pw");
		try {
			client.request("echo", "a");
			fail();
		} catch (IOException e) {
		}
		try {
			new RmisClient("127.0.0.1", server.getLocalPort(), "u", "pw").request("echo", "a");
			fail();
		} catch (ConnectException e) {
		}
	}

	@Test(expected = BindException.class)
	public void openOnAUsedPortFails() throws Throwable {
		// The class setup already holds port, so binding it again throws BindException.
		RmisService.open(port);
	}

	@Test(timeout = 10000)
	public void serverJoinsAFrameSplitAcrossReads() throws Throwable {
		Socket s = new Socket("127.0.0.1", port);
		String json = "{\"id\":\"1\",\"uri\":\"echo\"}";
		// The frame is the length prefix from getRmiSocketLength, an '&', then the JSON; only the
		// reply's id is checked.
		String frame = RmisNioClient.getRmiSocketLength(json) + "&" + json;
		// The first five bytes end inside the length prefix, and the 300 ms pause makes the server
		// wait for the rest.
		s.getOutputStream().write(frame.substring(0, 5).getBytes());
		Thread.sleep(300);
		s.getOutputStream().write(frame.substring(5).getBytes());
		assertEquals("1", readFrame(new DataInputStream(s.getInputStream()), RmisResponse.class).getId());
		s.close();
	}

	@Test(timeout = 10000)
	public void nioClientGetsResultsAndServerExceptions() throws Throwable {
		RmisNioClient client = new RmisNioClient("127.0.0.1", port, "u", "pw");
		BlockingQueue<Object[]> results = listen(client);
		String id = client.request("echo", "a");
		Object[] r = results.poll(5, TimeUnit.SECONDS);
		// The listener receives the request's id, paired with the result text or with a Throwable.
		assertEquals(id, r[0]);
		assertEquals("echo:a", r[1]);

		id = client.request("echo", "boom");
		r = results.poll(5, TimeUnit.SECONDS);
		assertEquals(id, r[0]);
		// The server exception is rebuilt on the client as the same class, with the same message.
		assertEquals(IllegalStateException.class, r[1].getClass());
		assertEquals("坏了", ((Throwable) r[1]).getMessage());
	}

	@Test(timeout = 10000)
	public void nioClientWithAWrongPasswordGetsTheLoginException() throws Throwable {
		RmisNioClient client = new RmisNioClient("127.0.0.1", port, "u", "wrong");
		listen(client);
		try {
			// With a wrong password the login failure is thrown by request itself, carrying the
			// handler's message.
			client.request("echo", "a");
			fail();
		} catch (RmisLoginException e) {
			assertEquals("密码错误", e.getMessage());
		}
		client.close();
	}

	@Test(timeout = 30000)
	public void nioClientSendsAndGetsLargeFrames() throws Throwable {
		RmisNioClient client = new RmisNioClient("127.0.0.1", port, "u", "pw");
		BlockingQueue<Object[]> results = listen(client);
		// sent unzipped, and larger than one write on the channel takes
		char[] big = new char[5000000];
		Arrays.fill(big, 'a');
		RmisRequest request = new RmisRequest();
		// The server never issued this session, so it answers the id "expired" with a
		// RmisLoginException through the listener.
		request.setId("expired");
		request.setSession("expired");
		request.setUri("echo");
		request.setData(new String(big));
		client.request(request);
		Object[] r = results.poll(10, TimeUnit.SECONDS);
		assertEquals("expired", r[0]);
		assertEquals(RmisLoginException.class, r[1].getClass());
		request.setId("echo");
		// With no session set the same 5,000,000-character payload goes through and is echoed
		// back.
		request.setSession(null);
		request.setData(new String(big));
		client.request(request);
		assertEquals("echo:" + new String(big), results.poll(10, TimeUnit.SECONDS)[1]);
		client.close();
	}

	@Test(timeout = 10000)
	public void nioClientReadsFramesAsTheyCome() throws Throwable {
		ServerSocket server = new ServerSocket(0);
		RmisNioClient client = new RmisNioClient("127.0.0.1", server.getLocalPort(), "u", "pw");
		BlockingQueue<Object[]> results = listen(client);
		Socket s = server.accept();
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		// the login reply, a reply and the head of the next one in one write
		String b = frame("b", false, "2");
		// The test plays the server: it answers the client's login request with session s1, then
		// sends frame a and the first five bytes of frame b, all in one write.
		out.write((frame(readFrame(in, RmisRequest.class).getId(), false, "s1") + frame("a", false, "1")
				+ b.substring(0, 5)).getBytes());
		assertEquals("a", results.poll(5, TimeUnit.SECONDS)[0]);
		// a refused login keeps the session
		client.login(new LoginUser("u", "pw"));
		// Reads the id of the second login request so that its reply can be sent as an exception.
		String login = readFrame(in, RmisRequest.class).getId();
		// The tail of b, the refused login reply and frame c arrive together, and the client must
		// split them in order.
		out.write((b.substring(5) + frame(login, true, "x&refused") + frame("c", false, "3")).getBytes());
		assertEquals("b", results.poll(5, TimeUnit.SECONDS)[0]);
		assertEquals("c", results.poll(5, TimeUnit.SECONDS)[0]);
		client.request("echo", "a");
		// The refused login left the session from the first login in place.
		assertEquals("s1", readFrame(in, RmisRequest.class).getSession());
		client.close();
		s.close();
		server.close();
		try {
			// Nothing listens on the port any more, so the connect is refused even with a null
			// user and password.
			new RmisNioClient("127.0.0.1", server.getLocalPort(), null, null).request("echo", "a");
			fail();
		} catch (ConnectException e) {
		}
	}

	/**
	 * Turns listener callbacks into [id, result or Throwable] pairs, which the tests poll with a
	 * timeout.
	 */
	private static BlockingQueue<Object[]> listen(RmisNioClient client) {
		final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
		client.addResultListener(new IRmisResultListener() {
			public void handler(String id, String result) {
				results.add(new Object[] { id, result });
			}

			public void exception(String id, Throwable e) {
				results.add(new Object[] { id, e });
			}
		});
		return results;
	}

	/**
	 * Builds a server reply frame: the data as Base64 of its UTF-8 bytes, inside JSON, after the
	 * length prefix and an '&'.
	 */
	private static String frame(String id, boolean exception, String data) throws Exception {
		RmisResponse resp = new RmisResponse();
		resp.setId(id);
		resp.setException(exception);
		resp.setData(Base64.encode(data.getBytes("utf8")));
		String json = new Gson().toJson(resp);
		return RmisNioClient.getRmiSocketLength(json) + "&" + json;
	}

	/**
	 * The head is 11 bytes: ten decimal digits for the body length, then the '&'; for example
	 * "0000000042&" is followed by a 42-byte body.
	 */
	private static <T> T readFrame(DataInputStream in, Class<T> type) throws IOException {
		byte[] head = new byte[11];
		in.readFully(head);
		byte[] body = new byte[Integer.parseInt(new String(head, 0, 10))];
		in.readFully(body);
		return new Gson().fromJson(new String(body, "utf8"), type);
	}

	@Test(timeout = 10000)
	public void closedNioClientStaysClosed() throws Throwable {
		ServerSocket server = new ServerSocket(0);
		RmisNioClient client = new RmisNioClient("127.0.0.1", server.getLocalPort(), null, null);
		Socket s = server.accept();
		client.close();
		// the server closes its end once the client has gone, as RmisService does
		assertEquals(-1, s.getInputStream().read());
		s.close();
		try {
			// After close the client fails with ClosedChannelException and does not open a new
			// connection.
			client.request("echo", "a");
			fail();
		} catch (ClosedChannelException e) {
		}
		// no new connection
		server.setSoTimeout(500);
		try {
			server.accept();
			fail();
		} catch (SocketTimeoutException e) {
		} finally {
			server.close();
		}
	}
}
