/*
 * Keeps sessions in a fixed table of 100000 slots, with a parallel array of last-access times
 * indexed by the same slot. activateNewSession claims a free slot, and activate finds one again
 * from the id string a client sends back. Both bind the result to the calling thread, where
 * getSession reads it until release. A timer task started when the class loads frees any slot idle
 * longer than its limit, and a lookup succeeds only when the load time, slot and random token in
 * the id all match.
 */
package com.lorleno.core.server.session2;

import com.lorleno.core.utils.plain.StringUtils;
import com.lorleno.core.utils.timer.TimerTask;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

/**
 * Implements ISession from the sibling com.lorleno.core.server.session package, not the one in
 * this package; getUserId and getHttpServletRequest return null here.
 */
@Deprecated
public class Session implements com.lorleno.core.server.session.ISession {
	
	//活动会话的起始时间，用来区分session存活的先后
	private static final long ThisSessionStart = System.currentTimeMillis();

	// 最大不活动时间
	private static final long DefaultMaxInactiveInterval = 3000L;
	// 简称索引
	private static volatile int index = 0;
	// 存活session数组，最大支持数量为100000
	static final Session[] ss = new Session[Session.Max_Session_Size];
	// 最后一次访问session数组
	static final Long[] lastTime = new Long[ss.length];
	// 生成会话令牌的随机源
	private static final SecureRandom random = new SecureRandom();
	// 自启动定时任务，回收废弃session
	static {
		startTrash();
	}

	/**
	 * Hands out slot numbers round-robin; once the counter passes the end it is reset and slot 0
	 * is returned, so probing restarts at the start of the table.
	 */
	private static int getNewIndex() {
		int i = index++;
		if (i >= ss.length) {
			i = index = 0;
		}
		return i;
	}

	private static Session newSession_pri() throws TimeoutException {
		int i = 0;
		Session session = null;
		while ((session = newSession(getNewIndex())) == null) {
			// The break fires after 100001 probes, enough to try every slot, so a full table ends
			// in TimeoutException rather than an endless loop.
			if (i++ >= Max_Session_Size)
				break;
		}
		if (session == null) {
			throw new TimeoutException("获取session会话超时，当前会话数超过最大会话数："
					+ ss.length);
		}
		return session;
	}

	/**
	 * Synchronized so two threads probing the same index cannot both claim it; an occupied slot
	 * gives null and the caller probes the next one.
	 */
	private static synchronized Session newSession(int i) {
		Session session = null;
		if (ss[i] == null) {
			session = new Session(i);
			lastTime[i] = System.currentTimeMillis();
			ss[i] = session;
		}
		return session;
	}

	private static Session getSession(int i) {
		Session session = ss[i];
		if (session != null) {
			lastTime[i] = System.currentTimeMillis();
		}
		return session;
	}

	private static void invalidate(int i) {
		ss[i] = null;
		lastTime[i] = null;
	}

	private static synchronized void startTrash() {
		TimerTask<Long, Void> task = new TimerTask<Long, Void>() {

			protected long delay() {
				return 1000L;
			}

			protected long period() {
				return Math.min(300000L, 1000L);
			}

			@Override
			protected Void doInBackground(Long... obj) throws Throwable {
				// Limit passed from execute, 3000 ms, for a session whose own interval is not set. A
				// slot idle longer than its limit is freed.
				long maxTime = obj[0];
				for (int i = 0; i < ss.length; i++) {
					Long l = lastTime[i];
					Session s = ss[i];
					// A positive per-session interval overrides maxTime; zero, the field's initial
					// value, or a negative one falls back to it.
					long max = s != null && s.maxInactiveInterval > 0 ? s.maxInactiveInterval : maxTime;
					// Example: with no own interval, a slot last touched at 10000 is freed at now
					// 13500 because the cutoff of 10500 is later, but kept at now 12500 where the
					// cutoff is 9500.
					if (l != null && l < (System.currentTimeMillis() - max)) {
						invalidate(i);
					}
				}
				return null;
			}
		};
		task.execute(DefaultMaxInactiveInterval);
	}

	private final int id;
	private final String token;
	private final long creationTime;
	private final Map<String, Object> values;
	private int maxInactiveInterval;
	private boolean isNew;

	/**
	 * The token holds 130 SecureRandom bits written in base 32, at most 26 characters since each
	 * digit carries 5 bits.
	 */
	private Session(int index) {
		this.creationTime = System.currentTimeMillis();
		isNew = true;
		values = new HashMap<String, Object>();
		id = index;
		token = new BigInteger(130, random).toString(32);
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}
	
	@Override
	public String getId() {
		// Gives "L-i-T" for load time L, slot i and token T; a nonnegative number in base 32
		// contains no '-', so the split in activate yields exactly three parts.
		return new StringBuilder().append(ThisSessionStart).append(IdSeparator)
				.append(id).append(IdSeparator).append(token).toString();
	}

	@Override
	public long getLastAccessedTime() {
		Long l = lastTime[id];
		return l == null ? 0 : l;
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
		maxInactiveInterval = interval;
	}

	@Override
	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	@Override
	public Object getAttribute(String key) {
		return values.get(key);
	}

	@Override
	public void setAttribute(String key, Object value) {
		values.put(key, value);
	}

	@Override
	public void removeAttribute(String key) {
		values.remove(key);
	}

	@Override
	public void invalidate() {
		// A stale instance leaves alone the session that has since taken its slot.
		if (ss[id] == this)
			invalidate(id);
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	@Override
	public String getUserId() {
		return null;
	}
	
	private void refreshLastAccessedTime() {
		// Only the instance still in its slot touches the time, so a freed or replaced one cannot
		// extend another session's life.
		if (ss[id] == this)
			lastTime[id] = System.currentTimeMillis();
	}
	
	@Override
	public HttpServletRequest getHttpServletRequest() {
		return null;
	}

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssSSS");

	@Override
	public String toString() {
		return new StringBuilder(getId()).append("[").append(sdf.format(getCreationTime()))
				.append(",").append(sdf.format(getLastAccessedTime())).append("]").toString();
	}

	//工作线程模式下,此属性有用于获取session
	private static final String IdSeparator = "-";
	/**
	 * Session bound to the calling thread by activate or activateNewSession; getSession reads it
	 * and release clears it.
	 */
	private static final ThreadLocal<Session> tl = new ThreadLocal<Session>();
	
	/**
	 * Returns null for a malformed id, a wrong load time, an empty slot or a token mismatch. Parse
	 * or index errors also give null. The thread-local is cleared first, so a stale session from
	 * the thread's last use is not kept.
	 */
	public static Session activate(String sessionId) {
		tl.remove();
		if (StringUtils.isEmpty(sessionId, true) || !sessionId.contains(IdSeparator)) {
			return null;
		} else {
			try {
				String[] sss = sessionId.split(IdSeparator);
				if (sss.length != 3) {
					return null;
				}
				long l = Long.parseLong(sss[0]);
				// A different load time means the id was issued before this class was loaded, so
				// its slot may now hold an unrelated session.
				if (l != ThisSessionStart) {
					return null;
				}
				int i = Integer.parseInt(sss[1]);
				Session session = ss[i];
				// MessageDigest.isEqual takes the same time wherever the bytes first differ.
				if (session == null
						|| !MessageDigest.isEqual(session.token.getBytes("UTF-8"),
								sss[2].getBytes("UTF-8"))) {
					session = null;
				} else {
					// getSession(i) also refreshes the access time, so a successful lookup keeps
					// the session from the sweep.
					session = getSession(i);
				}
				tl.set(session);
				return session;
			} catch (Exception e) {
				return null;
			}
		}
	}

	public static Session activateNewSession() throws TimeoutException {
		Session session = newSession_pri();
		tl.set(session);
		return session;
	}
	
	public static void release() {
		tl.remove();
	}
	
	public static Session getSession() {
		Session session = tl.get();
		if(session != null)
			session.refreshLastAccessedTime();
		return session;
	}

	static final int Max_Session_Size = 100000;
	
}
