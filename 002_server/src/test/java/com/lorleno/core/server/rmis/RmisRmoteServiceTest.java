/*
 * Runs an RmisRmoteService on a free local port whose login accepts only user u with password pw,
 * and calls IEcho through proxies from RmisClientFactory. The tests check plain calls, and that a
 * server-side exception reaches the client with the same type and message. A refused login must
 * surface as the cause of an UndeclaredThrowableException. Calls that end in a time-out or a
 * serialization error must leave the factory's waiting map empty.
 */
package com.lorleno.core.server.rmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorleno.core.module.user.LoginException;
import com.lorleno.core.server.rmis.client.LoginRequest;
import com.lorleno.core.server.rmis.client.RmisClientFactory;
import com.lorleno.core.service.RMIS;
import com.lorleno.core.service.Service;

import java.io.NotSerializableException;
import java.lang.reflect.Field;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RmisRmoteServiceTest {

	@Service(impl = "com.lorleno.core.server.rmis.RmisRmoteServiceTest$EchoImpl")
	@RMIS
	public interface IEcho {
		String echo(String s);

		String fail(String message) throws Exception;

		Object hold(long millis, Object value) throws Exception;
	}

	public static class EchoImpl implements IEcho {
		public String echo(String s) {
			return "echo:" + s;
		}

		public String fail(String message) throws Exception {
			throw new IllegalStateException(message);
		}

		public Object hold(long millis, Object value) throws Exception {
			Thread.sleep(millis);
			return value;
		}
	}

	private static RmisRmoteService<String> service;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Opens and closes a socket on port 0 only to learn a free port number for the service.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		service = new RmisRmoteService<String>(port) {
			public String login(String userName, String passWord) throws LoginException {
				if ("u".equals(userName) && "pw".equals(passWord)) {
					return userName;
				}
				// Any other pair throws LoginException, which the client is expected to receive.
				throw new LoginException("密码错误");
			}
		};
	}

	@AfterClass
	public static void stop() {
		service.close();
	}

	private IEcho client(String password) {
		// Each call builds a new factory with its own login request.
		return new RmisClientFactory("127.0.0.1", port, new LoginRequest("u", password)).instanceService(IEcho.class);
	}

	@Test(timeout = 10000)
	public void callsRmisMethodsAfterLogin() {
		IEcho echo = client("pw");
		assertEquals("echo:a", echo.echo("a"));
		assertEquals("echo:b", echo.echo("b"));
	}

	@Test(timeout = 10000)
	public void serverExceptionReachesClient() throws Exception {
		try {
			client("pw").fail("坏了");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("坏了", e.getMessage());
		}
	}

	@Test(timeout = 10000)
	public void wrongPasswordIsRefused() {
		try {
			client("wrong").echo("a");
			fail();
		} catch (UndeclaredThrowableException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof LoginException);
		}
	}

	@Test(timeout = 20000)
	public void endedCallsLeaveNoWaitingEntry() throws Exception {
		RmisClientFactory factory = new RmisClientFactory("127.0.0.1", port, new LoginRequest("u", "pw"));
		IEcho echo = factory.instanceService(IEcho.class);
		// waiting is private and read by reflection; the test only checks its size after each
		// failed call.
		Field f = RmisClientFactory.class.getDeclaredField("waiting");
		f.setAccessible(true);
		Map<?, ?> waiting = (Map<?, ?>) f.get(factory);
		try {
			// confirmed by the server at once, answered after the client's 10 s time-out
			echo.hold(11000, null);
			fail();
		} catch (SocketTimeoutException e) {
			// The timed-out call must have removed its entry.
			assertEquals(0, waiting.size());
		}
		try {
			// A plain Object cannot be serialized, so the call fails, and again no entry may
			// remain.
			echo.hold(0, new Object());
			fail();
		} catch (NotSerializableException e) {
			assertEquals(0, waiting.size());
		}
	}
}
