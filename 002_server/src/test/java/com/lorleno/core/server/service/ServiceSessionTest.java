/*
 * Tests service.Session. A new session is bound to the calling thread until release, and activate
 * rebinds a session by its id. After invalidate, or after an idle span longer than the session's
 * interval, activate throws SessionExceedTimeException. The expiry test reaches the private static
 * sessions store by reflection, sets its check timeout to 0, and restores it in finally.
 */
package com.lorleno.core.server.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lorleno.core.server.session.SessionExceedTimeException;
import com.lorleno.core.utils.queue.ITimeOutMap;

import java.lang.reflect.Field;

import org.junit.Test;

public class ServiceSessionTest {

	@Test
	public void newActivateReleaseInvalidate() {
		Session s = Session.newSession();
		assertSame(s, Session.getSession());
		Session.release();
		assertNull(Session.getSession());
		assertSame(s, Session.activate(s.getId()));
		Session.release();
		s.invalidate();
		try {
			Session.activate(s.getId());
			fail("invalidated");
		} catch (SessionExceedTimeException expected) {
		}
	}

	/**
	 * The store is checked each second here instead of every ten minutes; a session lives while
	 * it is used within its interval, counted from the last access.
	 */
	@Test
	public void expiresAnIntervalAfterTheLastAccess() throws Exception {
		Field f = Session.class.getDeclaredField("sessions");
		f.setAccessible(true);
		ITimeOutMap<?, ?> sessions = (ITimeOutMap<?, ?>) f.get(null);
		sessions.setTimeOut(0);
		try {
			Session month = Session.newSession();
			// 30 days in seconds (2,592,000), so this session outlives the test and shows that the
			// store drops only the idle session.
			month.setMaxInactiveInterval(30 * 24 * 60 * 60);
			Session s = Session.newSession();
			Session.release();
			s.setMaxInactiveInterval(1);
			// Five accesses 500 ms apart span 2.5 s, longer than the 1 s interval, yet each one
			// comes within a second of the last, so the session must survive.
			for (int i = 0; i < 5; i++) {
				Thread.sleep(500);
				Session.activate(s.getId());
				Session.release();
			}
			// 2.5 s without access is well past the 1 s interval, leaving time for a check to run.
			Thread.sleep(2500);
			try {
				Session.activate(s.getId());
				fail("idle longer than its interval");
			} catch (SessionExceedTimeException expected) {
			}
			assertSame(month, Session.activate(month.getId()));
			Session.release();
		} finally {
			// 1000 * 60 * 60 / 6 = 600,000 ms, restored so that later tests in the same JVM see
			// the usual timeout.
			sessions.setTimeOut(1000 * 60 * 60 / 6);
		}
	}
}
