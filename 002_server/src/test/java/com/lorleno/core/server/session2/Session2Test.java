/*
 * Tests session2.Session, which keeps its sessions in the static slot arrays ss and lastTime and
 * gives them ids of three dash-separated parts. activate must return null for a wrong token, a
 * wrong first part, a malformed id or an invalidated session. A background sweep frees slots idle
 * past the default, while each session keeps its own interval. When a slot is reused while its old
 * session is still bound to the thread, the two sessions must not be mixed up.
 */
package com.lorleno.core.server.session2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import org.junit.Test;

public class Session2Test {

	@Test
	public void slotsTokensAndSweep() throws Exception {
		Session s = Session.activateNewSession();
		assertSame(s, Session.getSession());
		Session.release();
		assertNull(Session.getSession());
		String id = s.getId();
		assertSame(s, Session.activate(id));
		Session.release();

		// id: <class load millis>-<slot>-<token>
		String[] part = id.split("-");
		assertNull(Session.activate(part[0] + "-" + part[1] + "-x"));
		// The slot and token stay the same but the first part is one less, which must still fail,
		// so the first part is checked as well.
		assertNull(Session.activate((Long.parseLong(part[0]) - 1) + "-" + part[1] + "-" + part[2]));

		// The sweep frees a slot idle longer than 3 s; s, used just now, stays
		Session idle = Session.activateNewSession();
		Session.release();
		int slot = Integer.parseInt(idle.getId().split("-")[1]);
		// Backdating lastTime by 10 s makes the slot look idle without waiting for it.
		Session.lastTime[slot] = System.currentTimeMillis() - 10000;
		long end = System.currentTimeMillis() + 3000;
		// Polls every 100 ms for at most 3 s until the sweep clears the slot; the assertions below
		// then decide the outcome.
		while (Session.ss[slot] != null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertNull(Session.activate(idle.getId()));
		assertNotNull(Session.activate(id));
		Session.release();

		s.invalidate();
		assertNull(Session.activate(id));
	}

	@Test
	public void sessionsKeepToTheirOwnSlotThreadAndInterval() throws Exception {
		Session s = Session.activateNewSession();
		// An interval of 60000 covers the 10 s backdating below, so the sweep has to leave s alone
		// while it frees old's slot.
		s.setMaxInactiveInterval(60000);
		Session old = Session.activateNewSession();
		int slot = Integer.parseInt(old.getId().split("-")[1]);
		Session.lastTime[Integer.parseInt(s.getId().split("-")[1])] = System.currentTimeMillis() - 10000;
		Session.lastTime[slot] = System.currentTimeMillis() - 10000;
		long end = System.currentTimeMillis() + 3000;
		while (Session.ss[slot] != null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// old's slot is taken again while old is still bound to this thread
		Method m = Session.class.getDeclaredMethod("newSession", int.class);
		m.setAccessible(true);
		Session fresh = (Session) m.invoke(null, slot);
		long t = System.currentTimeMillis() - 1000;
		// While old is still bound, getSession must not touch the slot's time, so fresh still
		// reports t.
		Session.lastTime[slot] = t;
		Session.getSession();
		assertEquals(t, fresh.getLastAccessedTime());
		// Invalidating old must not free the slot that fresh now holds, so fresh still activates.
		old.invalidate();
		assertSame(fresh, Session.activate(fresh.getId()));

		// A malformed id gives null and leaves no session bound to the thread.
		assertNull(Session.activate("x-y-z"));
		assertNull(Session.getSession());
		// idle 10 s, longer than the default 3 s but within its own interval
		assertSame(s, Session.activate(s.getId()));
		Session.release();
		s.invalidate();
	}
}
