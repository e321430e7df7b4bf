/*
 * Starts the server application once and drives its remote calling paths. These are Java RMI calls
 * to Svc with login and session checks, a result listener that a registered request service calls
 * back, and the text-framed socket RMI through both socket clients and raw sockets. Tests also
 * cover clients facing a reset, closed or late server. open adds a user, the socket handler and
 * the request service to static registries that all tests then use. The tests share SvcImpl's
 * latches and Listener's queue. code and printed turn refused calls and console output into values
 * the assertions can compare.
 */
package com.lorleno.core.server.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorleno.core.client.IRmiSocketResultListener;
import com.lorleno.core.client.RmiSocketClient;
import com.lorleno.core.client.RmiSocketClient2;
import com.lorleno.core.server.Application;
import com.lorleno.core.server.rmi.result.IRMIResultListener;
import com.lorleno.core.server.rmi.result.RMIResultListener;
import com.lorleno.core.server.rmi.result.service.IRMIRequestService;
import com.lorleno.core.server.rmi.result.service.RmiRequest;
import com.lorleno.core.server.rmi.socket.ISocketRmi;
import com.lorleno.core.server.rmi.socket.RmiSocketService;
import com.lorleno.core.server.rmi.socket.SocketRmi;
import com.lorleno.core.server.service.ServiceImplLoader;
import com.lorleno.core.server.service.ServiceUtil;
import com.lorleno.core.service.RMI;
import com.lorleno.core.service.Service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.registry.LocateRegistry;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Java RMI and socket RMI as test settings open them: RMI on 19700, socket RMI on 19701.
 */
public class RmiTest {

	private static final int PORT = 19700;

	/**
	 * Marked for RMI on the interface and on each method; the Service annotation names the nested
	 * SvcImpl by its binary name, with $ before the nested class.
	 */
	@RMI
	@Service(impl = "com.lorleno.core.server.rmi.RmiTest$SvcImpl")
	public interface Svc {
		@RMI
		String echo(String s) throws RemoteException;

		/** The caller's RMI user, seen inside the ServiceFactory transaction. */
		@RMI
		String who() throws RemoteException;

		/** Keeps its connection until released. */
		@RMI
		void hold() throws RemoteException;
	}

	public static class SvcImpl implements Svc {
		/**
		 * One-shot latches: entered opens when hold starts and release lets it return. Once
		 * counted down they stay open, so hold only blocks the first time it runs.
		 */
		static final CountDownLatch entered = new CountDownLatch(1);
		static final CountDownLatch release = new CountDownLatch(1);

		public String echo(String s) {
			return "echo:" + s;
		}

		public String who() {
			// Null when ServiceUtil has no instance for the call; otherwise the session's RMI user
			// name, which javaRmiCallsServiceMethods expects to equal the login name.
			return ServiceUtil.getInstance() == null ? null : RmiSession.getSession().getRmiUser().getUserName();
		}

		public void hold() throws RemoteException {
			entered.countDown();
			try {
				// Waits at most five seconds, so a test that never releases cannot block the call
				// for good.
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RemoteException("interrupted", e);
			}
		}
	}

	/** A user's request service: calls each key back as soon as the client registers. */
	public static class Requests implements IRMIRequestService<String> {
		public void bind(RmiRequest<String> obj) {
			rebind(obj);
		}

		public void rebind(RmiRequest<String> obj) {
			// Connects back to the address, port and account carried in the request to reach the
			// client's listener.
			RemoteServiceFactory f = factory(obj.getResultAddress(), obj.getResultPort(), obj.getResultUserName(),
					obj.getResultPassword());
			IRMIResultListener<String, String> l = f.instanceService(IRMIResultListener.class);
			for (String key : obj.getKeys()) {
				// Answers each key with r- plus the key, so key k yields r-k, which
				// resultListenerIsCalledBack waits for.
				l.invoke(key, "r-" + key);
			}
		}

		public boolean unbind(String id) {
			return true;
		}
	}

	public static class Listener extends RMIResultListener<String, String> {
		/**
		 * Static, so the test can poll values that arrive on another thread.
		 */
		static final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

		public void invoke(String key, String... datas) {
			// Records only the first data value, as key=value.
			got.add(key + "=" + datas[0]);
		}

		void listen(String key) {
			addListener(key);
		}
	}

	public static class Echo implements ISocketRmi {
		public String handler(String request) {
			return "echo:" + request;
		}
	}

	@BeforeClass
	public static void open() throws Exception {
		// A user added in code before the settings are read: both must be able to log in.
		Application.RemoteUser far = new Application.RemoteUser("far", "far");
		// Locked to an IP the test never connects from, so loginRules expects this user to be
		// refused with code 1.
		far.addLockIp("10.9.9.9");
		RmiService.addUser(far);
		Application.getApplication().initSystem2();
		// Registers the socket handler under echo and the request service the listener test needs.
		SocketRmi.addSocketRmi("echo", Echo.class);
		ServiceImplLoader.addImpl(IRMIRequestService.class, Requests.class);
	}

	private static RemoteServiceFactory factory(String ip, int port, String user, String password) {
		// A new factory per call, holding the given account in an RmiUser.
		RemoteServiceFactory f = new RemoteServiceFactory(ip, port);
		RmiUser u = new RmiUser();
		u.setUserName(user);
		u.setPassword(password);
		f.setUser(u);
		return f;
	}

	private static Svc svc(String user, String password) {
		return factory("127.0.0.1", PORT, user, password).instanceService(Svc.class);
	}

	/** The RmiException code of a refused login (thrown as is) or call (inside RMI's ServerException). */
	private static int code(Callable<?> call) throws Exception {
		try {
			call.call();
		} catch (RemoteException e) {
			// RMI wraps a refused call in ServerException with the RmiException as cause, while a
			// refused login arrives directly. Any other exception is rethrown, so the test fails
			// with it.
			Throwable t = e instanceof ServerException ? e.getCause() : e;
			if (t instanceof RmiException) {
				return ((RmiException) t).getCode();
			}
			throw e;
		}
		// Reached when the call returns normally.
		throw new AssertionError("not refused");
	}

	@Test
	public void javaRmiCallsServiceMethods() throws Exception {
		Svc s = svc("rmi", "rmi");
		assertEquals("echo:一", s.echo("一"));
		assertEquals("echo:two", s.echo("two"));
		assertEquals("rmi", s.who());
		Svc lbs = Application.getApplication().getDefaultLbsFactory().instanceService(Svc.class);
		assertEquals("echo:lbs", lbs.echo("lbs"));
	}

	@Test
	public void resultListenerIsCalledBack() throws Exception {
		Listener l = new Listener();
		l.listen("k");
		RmiUser u = new RmiUser();
		u.setUserName("rmi");
		u.setPassword("rmi");
		// rebind is expected to return non-null and make the server's request service call back
		// each key added by listen.
		assertNotNull(l.rebind("127.0.0.1", PORT, u));
		// Waits up to five seconds for the callback, which arrives on another thread.
		assertEquals("k=r-k", Listener.got.poll(5, TimeUnit.SECONDS));
	}

	/** What is printed to System.out while call runs. */
	private static String printed(Callable<?> call) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Auto-flush with UTF-8, so output is caught as it is written and decoded the same way
		// below.
		System.setOut(new PrintStream(buf, true, "utf8"));
		try {
			call.call();
		} finally {
			// Restored even when call throws, so later output goes to the console again.
			System.setOut(out);
		}
		return buf.toString("utf8");
	}

	/** Queues each reply as id + result, and each exception. */
	private static BlockingQueue<String> replies(RmiSocketClient2 c2) {
		final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		c2.setResultListener(new IRmiSocketResultListener() {
			public void handler(String id, String result) {
				// The id and result are joined without a separator, so the test compares against
				// the request id followed by the reply.
				replies.add(id + result);
			}

			public void doException(String id, Throwable e) {
				replies.add(String.valueOf(e));
			}
		});
		return replies;
	}

	@Test(timeout = 10000)
	public void socketRmiBothClients() throws Exception {
		// quotes, a backslash and 800 Chinese characters: 2400 bytes, so a character falls between two reads
		String text = "say \"hi\" C:\\temp " + new String(new char[800]).replace('\0', '中');
		// more than a socket buffer holds: written in several parts
		String big = new String(new char[1 << 22]).replace('\0', 'x');
		RmiSocketClient c = new RmiSocketClient("127.0.0.1", PORT + 1, "rmi", "rmi");
		assertEquals("echo:中文 ü", c.request("echo", "中文 ü"));
		assertEquals("echo:" + text, c.request("echo", text));
		// The blocking client returns each reply as text.
		assertEquals("echo:" + big, c.request("echo", big));
		c.close();
		RmiSocketClient bad = new RmiSocketClient("127.0.0.1", PORT + 1, "rmi", "bad");
		// A wrong password comes back as the reply text login error! rather than as an exception.
		assertEquals("login error!", bad.request("echo", "x"));
		bad.close();

		RmiSocketClient2 c2 = new RmiSocketClient2("127.0.0.1", PORT + 1, "rmi", "rmi");
		BlockingQueue<String> replies = replies(c2);
		String id;
		// The client connects in the background; until then request returns null.
		while ((id = c2.request("echo", "二")) == null) {
			Thread.sleep(20);
		}
		// The reply is matched to its request by the id that request returned.
		assertEquals(id + "echo:二", replies.poll(5, TimeUnit.SECONDS));
		id = c2.request("echo", text);
		assertEquals(id + "echo:" + text, replies.poll(5, TimeUnit.SECONDS));
		String[] bigId = new String[1];
		// printed swallows whatever the big request prints; the id goes into an array because the
		// lambda cannot assign a local.
		printed(() -> bigId[0] = c2.request("echo", big));
		// Uses assertTrue on equals, so a failure message does not hold the 4 MB strings.
		assertTrue((bigId[0] + "echo:" + big).equals(replies.poll(5, TimeUnit.SECONDS)));
		c2.close();
	}

	private static String frame(String body) {
		// A frame is the length given by getRmiSocketLength, an ampersand, then the body.
		return RmiSocketClient.getRmiSocketLength(body) + "&" + body;
	}

	/** Writes the frames with a pause after the first cut characters. */
	private static void send(OutputStream out, String frames, int cut) throws Exception {
		// cut counts characters of frames, not bytes; the frames sent here are ASCII, so the two
		// agree.
		out.write(frames.substring(0, cut).getBytes("utf8"));
		out.flush();
		// The pause gives the reader time to take in the first part on its own before the rest
		// arrives.
		Thread.sleep(200);
		out.write(frames.substring(cut).getBytes("utf8"));
		out.flush();
	}

	@Test(timeout = 10000)
	public void socketRmiKeepsALengthSplitBetweenReads() throws Exception {
		String a = frame("{\"url\":\"echo\",\"user\":\"rmi\",\"pw\":\"rmi\",\"param\":\"a\"}");
		Socket s = new Socket("127.0.0.1", PORT + 1);
		// Two frames in one stream, cut five characters into the second frame's length, so the
		// server has to keep the partial length and complete it with the next read.
		send(s.getOutputStream(), a + a.replace("\"a\"", "\"b\""), a.length() + 5);
		InputStream in = s.getInputStream();
		byte[] bs = new byte[1024];
		String got = "";
		// Reads until both replies are seen or the stream ends; they may come in one read or
		// several.
		for (int n; !(got.contains("echo:a") && got.contains("echo:b")) && (n = in.read(bs)) > 0;) {
			got += new String(bs, 0, n, "utf8");
		}
		assertTrue(got, got.contains("echo:a") && got.contains("echo:b"));
		s.close();
	}

	@Test(timeout = 10000, expected = IOException.class)
	public void socketRmiServiceRefusesAPortInUse() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			// Building the service on a port already bound must throw IOException, which the
			// annotation expects.
			new RmiSocketService(taken.getLocalPort());
		}
	}

	@Test(timeout = 10000)
	public void socketRmiClientsWhenTheConnectionFails() throws Exception {
		// the connection is reset and the port closed: the request fails instead of retrying forever
		ServerSocket server = new ServerSocket(0);
		int port = server.getLocalPort();
		RmiSocketClient c = new RmiSocketClient("127.0.0.1", port, "rmi", "rmi");
		Socket s = server.accept();
		server.close();
		// A linger time of zero makes close send a reset instead of a normal end.
		s.setSoLinger(true, 0);
		s.close();
		Thread.sleep(100);
		try {
			// The listening socket is closed as well, so the client cannot reconnect and request
			// must throw IOException.
			c.request("echo", "x");
			throw new AssertionError("sent");
		} catch (IOException e) {
		}

		// the server is not up when the clients start, and comes up later
		c = new RmiSocketClient("127.0.0.1", port, "rmi", "rmi");
		RmiSocketClient2 c2 = new RmiSocketClient2("127.0.0.1", port, "rmi", "rmi");
		BlockingQueue<String> replies = replies(c2);
		Thread.sleep(200);
		// Binds the port again after both clients were started against it, so both connect late.
		final ServerSocket again = new ServerSocket(port);
		String a = UUID.randomUUID().toString(), b = UUID.randomUUID().toString();
		// A reply frame is id, ampersand and result; the blocking client is expected to return
		// only the text after the id.
		String one = frame(a + "&one");
		new Thread(new FutureTask<Object>(() -> {
			again.accept().getOutputStream().write(one.getBytes("utf8"));
			return null;
		})).start();
		assertEquals("one", c.request("echo", "x"));
		// Spins until RmiSocketClient2 has connected; the test never reads what it sends, it only
		// writes replies.
		while (c2.request("echo", "x") == null) {
			Thread.sleep(20);
		}
		// The second connection accepted on the port, taken to be RmiSocketClient2's.
		s = again.accept();
		// the first read ends five characters into the second reply's length
		send(s.getOutputStream(), one + frame(b + "&two"), one.length() + 5);
		assertEquals(a + "one", replies.poll(5, TimeUnit.SECONDS));
		assertEquals(b + "two", replies.poll(5, TimeUnit.SECONDS));

		// the server goes away: the write fails and the request returns null while reconnecting
		s.close();
		again.close();
		Thread.sleep(200);
		assertNull(c2.request("echo", "x"));
		c.close();
		c2.close();
	}

	@Test(timeout = 10000)
	public void socketRmiClient2EndsQuietlyWhenServerStops() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		final RmiSocketClient2 c2 = new RmiSocketClient2("127.0.0.1", server.getLocalPort(), "rmi", "rmi");
		String printed = printed(() -> {
			// Accepts and at once closes the connection, which ends the client's stream.
			server.accept().close();
			server.close();
			Thread.sleep(300);
			return null;
		});
		c2.close();
		// at most one line, for the read that meets the end of the stream
		assertTrue(printed.split("result:", -1).length <= 2);
	}

	@Test(timeout = 20000)
	public void socketRmiClient2MainPrintsItsReplies() throws Exception {
		// both mains use port 6001, which no other test opens
		String printed = printed(() -> {
			// SocketRmi.main must return so that the client main, which needs the server it
			// started, can run.
			SocketRmi.main(new String[0]);
			RmiSocketClient2.main(new String[0]);
			return null;
		});
		// each reply is printed on a line starting "ok\t"
		assertEquals(101, printed.split("ok\t", -1).length);
	}

	@Test(timeout = 10000)
	public void loginRules() throws Exception {
		// Code 2 is for an unknown user, 3 for a wrong password, and 1 for a user whose locked IP
		// is not the caller's.
		assertEquals(2, code(() -> svc("nobody", "rmi").echo("x")));
		assertEquals(3, code(() -> svc("rmi", "wrong").echo("x")));
		assertEquals(1, code(() -> svc("far", "far").echo("x")));

		// "one" may hold one connection at a time
		final Svc first = svc("one", "one");
		// hold runs on its own thread, so this thread can try a second login while the first
		// connection is held.
		Thread t = new Thread(() -> {
			try {
				first.hold();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		});
		// Daemon, so a stuck hold cannot keep the JVM running.
		t.setDaemon(true);
		t.start();
		assertTrue(SvcImpl.entered.await(5, TimeUnit.SECONDS));
		try {
			// A second connection for one is refused with code 4 while the first is held.
			assertEquals(4, code(() -> svc("one", "one").echo("x")));
		} finally {
			// Released in finally, so the hold thread ends even if the assertion fails.
			SvcImpl.release.countDown();
		}
		t.join(5000);
		// Once the held call has ended, one can connect again.
		assertEquals("echo:x", svc("one", "one").echo("x"));
	}

	@Test
	public void callWithoutSessionIsRefusedAndClientLogsInAgain() throws Exception {
		// Looks up the remote object by its interface name and calls it directly, so there is no
		// login and no session.
		final IRmiRemote remote = (IRmiRemote) LocateRegistry.getRegistry("127.0.0.1", PORT).lookup(IRmiRemote.class.getName());
		final RmiRemote rmi = new RmiRemote();
		rmi.setManagerClass(Svc.class.getName());
		rmi.setMethod("who");
		// Code 5 is for a call made without a session.
		assertEquals(5, code(() -> remote.invoke(rmi)));

		RemoteServiceFactory f = factory("127.0.0.1", PORT, "rmi", "rmi");
		Svc s = f.instanceService(Svc.class);
		s.who();
		// A session the server does not know, as after a server restart
		Field session = RemoteServiceFactory.class.getDeclaredField("session");
		session.setAccessible(true);
		session.set(f, "expired");
		// The call must still succeed: the factory is expected to log in again and store a new
		// session.
		assertEquals("rmi", s.who());
		assertNotEquals("expired", f.getSession());
	}
}
