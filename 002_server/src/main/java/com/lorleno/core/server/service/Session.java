/*
 * Keeps sessions in a shared time-out map keyed by random UUID and binds the current one to the
 * thread. newSession creates, registers and binds a session; activate looks one up by id,
 * refreshes its access time and binds it; release unbinds. Attributes live in a plain per-session
 * HashMap.
 */
package com.lorleno.core.server.service;

import com.lorleno.core.server.session.SessionExceedTimeException;
import com.lorleno.core.server.session2.ISession;
import com.lorleno.core.utils.queue.ITimeOutMap;
import com.lorleno.core.utils.queue.TimeOutForLastOperatorMap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Session implements ISession {

	private final static ITimeOutMap<String, Session> sessions;

	private final static ThreadLocal<Session> session = new ThreadLocal<Session>();

	private static long TimeOut = 1000 * 60 * 60;

	public final static Session getSession() {
		return session.get();
	}

	public final static Session newSession() {
		Session s = new Session();
		sessions.put(s.getId(), s);
		session.set(s);
		return s;
	}

	public final static Session activate(String sessionId) throws SessionExceedTimeException {
		Session s = sessions.get(sessionId);
		if (s == null) {
			throw new SessionExceedTimeException("Session失效");
		}
		// Expiry is measured from this access.
		s.lastAccessedTime = System.currentTimeMillis();
		session.set(s);
		return s;
	}

	public final static void release() {
		session.remove();
	}

	static {
		sessions = new TimeOutForLastOperatorMap<>();
		sessions.setCustomTimeOutHandler(new ITimeOutMap.ITimeOutHandler<String, Session>() {

			@Override
			public void timeOut(String key, Session value) {
				// When the map reports an entry timed out, a session accessed within its own
				// interval (seconds, hence * 1000) is put back. Example: interval 3600 and last
				// access 20 minutes ago gives 1,200,000 < 3,600,000, so it stays; an interval of
				// zero or less drops it.
				if (System.currentTimeMillis() - value.getLastAccessedTime() < (value.interval * 1000L)) {
					sessions.put(key, value);
				}
			}
		});
		// Map time-out is a sixth of TimeOut but at least 10 s: 3,600,000 / 6 = 600,000 ms with
		// the default hour, after which the handler above decides whether the session returns.
		long x = TimeOut / 6;
		x = x > 10000 ? x : 10000;
		sessions.setTimeOut(x);
	}

	private final long creationTime = System.currentTimeMillis();
	private final String id = UUID.randomUUID().toString();
	private long lastAccessedTime = creationTime;
	/**
	 * 秒
	 */
	private int interval = (int) (TimeOut / 1000);
	private boolean invalidate = false;

	private final Map<String, Object> map = new HashMap<>();

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
		this.interval = interval;
	}

	@Override
	public int getMaxInactiveInterval() {
		return interval;
	}

	@Override
	public Object getAttribute(String name) {
		return map.get(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		map.put(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		map.remove(name);
	}

	@Override
	public void invalidate() {
		// Removes the session from the map but leaves any thread binding in place until release.
		this.invalidate = true;
		sessions.remove(id);
	}

	@Override
	public boolean isInvalidate() {
		return invalidate;
	}

}
