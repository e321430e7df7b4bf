/*
 * Runs a fresh RmisServer on a free port before each test. Its listener records each message
 * length in received and answers "ok" followed by that length. The tests use RmisClient, and raw
 * sockets that send a four-byte little-endian length and then the body, sometimes split by a
 * pause. Other tests check RmisOOConnection's class filter, the closing of selectors by
 * SelectorFactory's pool, a pack and parse round trip through RmisDataHelper, and that a login on
 * a reset connection does not hang the client.
 */
package com.lorleno.core.rmis.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorleno.core.rmis.IRmisConnection;
import com.lorleno.core.rmis.IRmisServer;
import com.lorleno.core.rmis.client.IRmisUser;
import com.lorleno.core.rmis.client.RmisClient;
import com.lorleno.core.rmis.client.RmisConnectinException;
import com.lorleno.core.rmis.data.IRmisData;
import com.lorleno.core.rmis.data.RmisDataHelper;
import com.lorleno.core.rmis.javaoo.IRmisOO;
import com.lorleno.core.rmis.javaoo.impl.RmisOOConnection;
import com.lorleno.core.utils.queue.ITimeOutMap;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Field;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RmisServerTest {

	/**
	 * Filled on server threads; the tests poll it with a timeout, so a lost message fails the test
	 * instead of hanging it.
	 */
	private final BlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();
	private RmisServer server;
	private int port;

	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	@Before
	public void start() throws IOException {
		port = freePort();
		// Each test gets its own server and port, and stop closes the server after each one.
		server = new RmisServer(port, 1);
		server.setListener(new IRmisServer.IRmisListener() {
			public void recv(IRmisConnection conn, byte[] data) {
				received.add(data.length);
				try {
					conn.write(("ok" + data.length).getBytes("UTF-8"));
				} catch (IOException e) {
					// A failed reply closes the connection.
					conn.close();
				}
			}
		});
	}

	@After
	public void stop() {
		server.close();
	}

	@Test(timeout = 10000)
	public void clientGetsAnswerToSmallAndLargeMessage() throws Exception {
		RmisClient<IRmisUser> client = new RmisClient<IRmisUser>("127.0.0.1", port);
		final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		client.setListener(new IRmisServer.IRmisListener() {
			public void recv(IRmisConnection conn, byte[] data) {
				replies.add(new String(data));
			}
		});
		client.write("hello".getBytes("UTF-8"));
		// Replies come back in send order: "ok5", then "ok153600" for 150 × 1024 zero bytes.
		client.write(new byte[150 * 1024]);
		assertEquals("ok5", replies.poll(5, TimeUnit.SECONDS));
		assertEquals("ok" + 150 * 1024, replies.poll(5, TimeUnit.SECONDS));
		client.close();
	}

	@Test(timeout = 10000)
	public void messagesArrivingInPiecesAreReassembled() throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		OutputStream out = socket.getOutputStream();
		// larger than the 100 KB read buffer, with a pause inside
		sendInTwoPieces(out, 150 * 1024, 120 * 1024, 300);
		assertEquals(Integer.valueOf(150 * 1024), received.poll(5, TimeUnit.SECONDS));
		// each partial read counts as an error; complete messages must reset the count
		for (int i = 0; i < 105; i++) {
			sendInTwoPieces(out, 10, 5, 5);
			assertEquals(Integer.valueOf(10), received.poll(5, TimeUnit.SECONDS));
		}
		socket.close();
	}

	/**
	 * Writes the length low byte first, so 10 becomes 0A 00 00 00, then writes the first `first`
	 * body bytes, pauses, and sends the rest; with first equal to length the second write is
	 * empty.
	 */
	private void sendInTwoPieces(OutputStream out, int length, int first, long pauseMillis) throws Exception {
		byte[] b = new byte[4 + length];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (length >> (8 * i));
		}
		out.write(b, 0, 4 + first);
		out.flush();
		Thread.sleep(pauseMillis);
		out.write(b, 4 + first, length - first);
		out.flush();
	}

	@Test(timeout = 10000)
	public void closedPeerIsRemoved() throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		sendInTwoPieces(socket.getOutputStream(), 3, 3, 0);
		received.poll(5, TimeUnit.SECONDS);
		// After one message the server holds exactly this one connection.
		assertEquals(1, server.getAllConnection().length);
		socket.close();
		// Waits at most 60 × 50 ms = 3 s for the server to drop the closed peer.
		for (int i = 0; i < 60 && server.getAllConnection().length > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, server.getAllConnection().length);
	}

	@Test(timeout = 10000)
	public void clientWithoutServerFailsInsteadOfWaiting() throws Exception {
		int closedPort = freePort();
		// Nothing listens on closedPort; each of the 20 clients must throw RmisConnectinException
		// within the test's 10 s.
		for (int i = 0; i < 20; i++) {
			RmisClient<IRmisUser> client = new RmisClient<IRmisUser>("127.0.0.1", closedPort);
			try {
				client.write("x".getBytes("UTF-8"));
				throw new AssertionError("write without a connection");
			} catch (RmisConnectinException e) {
				// expected
			}
		}
	}

	/**
	 * The fixed id and an untyped value let a test send any object through the class filter.
	 */
	static class Carrier implements IRmisOO {
		Object value;

		public String getId() {
			return "c";
		}
	}

	@Test(timeout = 10000)
	public void objectConnectionBuildsOnlyListedClasses() throws Exception {
		ServerSocketChannel ss = ServerSocketChannel.open();
		ss.socket().bind(new InetSocketAddress("127.0.0.1", 0));
		SocketChannel a = SocketChannel.open(ss.socket().getLocalSocketAddress());
		// Both ends of one loopback connection are wrapped, so what a writes, b reads.
		RmisOOConnection b = new RmisOOConnection(ss.accept(), "b");
		Carrier c = new Carrier();
		// File is serializable but is refused by the filter until login.
		c.value = new File("x");
		new RmisOOConnection(a, "a").writeObject(c);
		try {
			b.readObject();
			throw new AssertionError("java.io.File was built");
		} catch (IOException e) {
			// The refusal surfaces as an IOException caused by InvalidClassException.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvalidClassException);
		}
		// once logged in, the service's own argument types are built
		b.putAttachment("rmis_@login_$token", true);
		new RmisOOConnection(a, "a").writeObject(c);
		assertEquals(new File("x"), ((Carrier) b.readObject()).value);
		a.close();
		ss.close();
	}

	@Test(timeout = 10000)
	public void selectorsLeavingThePoolAreClosed() throws Exception {
		// Reflection reaches the static pool so that its timeout can be cut to 1 ms.
		Field f = SelectorFactory.class.getDeclaredField("map");
		f.setAccessible(true);
		ITimeOutMap<?, ?> pool = (ITimeOutMap<?, ?>) f.get(null);
		// busy stays checked out; only idle is returned to the pool before the timeout is cut.
		Selector busy = SelectorFactory.getSelector();
		Selector idle = SelectorFactory.getSelector();
		SelectorFactory.returnSelector(idle);
		pool.setTimeOut(1);
		try {
			// Waits at most 3 s for the pool to drop idle and close it.
			for (int i = 0; i < 60 && idle.isOpen(); i++) {
				Thread.sleep(50);
			}
			assertFalse(idle.isOpen());
			// A selector returned while the timeout is 1 ms is expected to be closed at once.
			SelectorFactory.returnSelector(busy);
			assertFalse(busy.isOpen());
		} finally {
			// The 60000 ms timeout is restored, because the pool is static and shared with other
			// tests.
			pool.setTimeOut(60000);
		}
	}

	@Test
	public void packedSequenceIsParsedBack() throws Exception {
		byte[] session = "session1".getBytes("UTF-8");
		byte[] sequence = "sequence".getBytes("UTF-8");
		// Helper 1 packs with a null session and helper 2 with a session; each must parse back
		// what it packed.
		IRmisData login = RmisDataHelper.getRmisDataHelper(1).parse(
				RmisDataHelper.getRmisDataHelper(1).pack(new byte[] { 7 }, null, sequence));
		assertArrayEquals(sequence, login.getSequence());
		assertArrayEquals(new byte[] { 7 }, login.getData());
		IRmisData resp = RmisDataHelper.getRmisDataHelper(2).parse(
				RmisDataHelper.getRmisDataHelper(2).pack(new byte[] { 7 }, session, sequence));
		assertArrayEquals(session, resp.getSession());
		assertArrayEquals(sequence, resp.getSequence());
	}

	/**
	 * writeObject sleeps 300 ms and writes no fields, which slows down sending this user at login.
	 */
	static class SlowUser implements IRmisUser {
		public String getId() {
			return "u";
		}

		public String getUserName() {
			return "u";
		}

		public String getPassword() {
			return "p";
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Linger 0 makes close send a reset instead of a normal close.
	 */
	private static void reset(Socket socket) throws IOException {
		socket.setSoLinger(true, 0);
		socket.close();
	}

	@Test(timeout = 10000)
	public void loginFailingOnNewConnectionDoesNotBlock() throws Exception {
		final ServerSocket ss = new ServerSocket(0);
		// The test's timeout is the real check: the client must not hang on logins over reset
		// connections.
		RmisClient<IRmisUser> client = new RmisClient<IRmisUser>("127.0.0.1", ss.getLocalPort());
		client.setListener(new IRmisServer.IRmisListener() {
			public void recv(IRmisConnection conn, byte[] data) {
			}
		});
		Socket first = ss.accept();
		client.setUser(new SlowUser());
		reset(first);
		// the worker sees the reset and ends; every later connection is reset before the login
		Thread.sleep(300);
		Thread resetter = new Thread() {
			public void run() {
				try {
					while (true) {
						reset(ss.accept());
					}
				} catch (IOException e) {
					// closed
				}
			}
		};
		resetter.setDaemon(true);
		resetter.start();
		// The write may fail with IOException once every connection is reset; only returning in
		// time matters.
		try {
			client.write("x".getBytes("UTF-8"));
		} catch (IOException e) {
			// the server is gone
		}
		ss.close();
	}
}
