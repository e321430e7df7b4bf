/*
 * Emulates servlet sessions in memory: a static synchronized map holds sessions by random UUID,
 * and a ThreadLocal binds the current thread to one id. activate reads the id kept in the servlet
 * session under "session", or creates and registers a new BaseSessionImpl. For an existing session
 * it first waits until no other request holds it, then binds it; release unbinds it and wakes one
 * waiter. Each session is also a TimerTask that checks its idle time and invalidates itself. Calls
 * pair as activate, any number of getSession calls, then release on the same thread.
 */
package com.lorleno.core.server.session;

import com.lorleno.core.http2.HttpException;
import com.lorleno.core.utils.timer.TimerTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;

/**
 * 模拟servlet session.
 * 
 */
@Deprecated
public abstract class Session extends TimerTask<Void, Boolean> implements
		ISession {

	private static final int DefaultMaxInactiveInterval = 30 * 60 * 1000;
	private static final String SESSION_ID = "session";

	/**
	 * The only concrete session, since Session's constructor is private; it reads the outer
	 * class's private fields through super.
	 */
	static class BaseSessionImpl extends Session {

		private final long creationTime = System.currentTimeMillis();
		private final String id = UUID.randomUUID().toString();
		/**
		 * Attributes are kept only here and are never copied to the servlet session.
		 */
		private final Map<String, Object> map = new HashMap<String, Object>();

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
			return super.lastAccessedTime;
		}

		@Override
		public HttpServletRequest getHttpServletRequest() {
			return super.request;
		}

		@Override
		public void setMaxInactiveInterval(int interval) {
			super.maxInactiveInterval = interval;
			if (super.request != null) {
				// The servlet API counts seconds, this session milliseconds.
				super.request.getSession().setMaxInactiveInterval(
						getMaxInactiveInterval() / 1000);
			}
		}

		@Override
		public int getMaxInactiveInterval() {
			return super.maxInactiveInterval;
		}

		@Override
		public Object getAttribute(String key) {
			return this.map.get(key);
		}

		@Override
		public void setAttribute(String key, Object value) {
			this.map.put(key, value);
		}

		@Override
		public void removeAttribute(String key) {
			this.map.remove(key);
		}

		@Override
		public boolean isNew() {
			return super.isNew;
		}

		@Override
		public String getUserId() {
			return super.userId;
		}

		/**
		 * ====== TimerTask
		 * 
		 */

		@Override
		protected Boolean doInBackground(Void... params) throws Throwable {
			// Idle longer than the interval in milliseconds: with the default 1,800,000, a session
			// untouched for 31 minutes returns true.
			if (System.currentTimeMillis() - getLastAccessedTime() > getMaxInactiveInterval())
				return true;
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				invalidate();
				System.out.println("invalidate session id : " + getId());
			}
		}

		/**
		 * A third of the timeout: the default 1,800,000 ms gives 600,000 ms, ten minutes.
		 */
		protected long period() {
			return getMaxInactiveInterval() / 3;
		}

		protected void onException(Throwable e) {
			e.printStackTrace();
		}
	}

	private final static Map<String, Session> map = Collections
			.synchronizedMap((new HashMap<String, Session>()));

	/**
	 * The id comes from the ThreadLocal or else the Struts request's servlet session. A missing id
	 * or an unregistered one throws SessionExceedTimeException, and each successful call counts as
	 * an access.
	 */
	public static Session getSession() {
		String sessionId = getSessionId();
		if (sessionId == null) {
			throw new SessionExceedTimeException(
					"servlet session中找不到Session id, 请确认session已激活 或 struts框架使用正确");
		}
		Session session = map.get(sessionId);
		if (session == null) {
			throw new SessionExceedTimeException(sessionId);
		}
		session.updateLastAccessedTime();
		return session;
	}

	/**
	 * 验证session
	 * 
	 * @param sid
	 * @param request
	 */
	public static void vali(String sid, HttpServletRequest request)
			throws HttpException {
		// Unlike activate, this never creates a session and binds a known one without waiting on
		// its lock.
		Session session = map.get(sid);
		if (session == null) {
			throw new HttpException(HttpException.SESSION_TIMEOUT);
		}
		session.updateLastAccessedTime();
		sessionid.set(session.getId());
		session.request = request;
	}

	/**
	 * 使用ThreadLocal去保存当前线程使用session
	 */
	private static final ThreadLocal<String> sessionid = new ThreadLocal<String>();

	/**
	 * A failure in the Struts fallback, such as no request on this thread, is printed and yields
	 * null.
	 */
	private static String getSessionId() {
		String str = sessionid.get();
		if (str == null) {
			try {
				HttpServletRequest request = ServletActionContext.getRequest();
				str = (String) request.getSession().getAttribute(SESSION_ID);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return str;
	}

	/**
	 * 激活session
	 * @param request
	 */
	public static void activate(HttpServletRequest request) {
		Session session = null;
		Object obj = null;
		// With a null request no stored id is read, so a new session is always created and no
		// servlet session is touched.
		if (request != null) {
			obj = request.getSession().getAttribute(SESSION_ID);
		}
		// 判断request是否包含session
		if (obj != null && obj instanceof String) {
			session = map.get(obj);
			// 可能已经invalidate了
			if (session != null) {
				// 保证同一时间内只能操作一个连接
				synchronized (session.lock) {
					// Waits while another request holds the session; release_ clears request and
					// notifies. An interrupt is printed and the wait resumes.
					while (session.request != null) {
						try {
							System.err.println("session lock,servlet request : "
									+ session.request);
							System.err.println("this servlet request is : "
									+ request);
							session.lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				session.updateLastAccessedTime();
			}
		}
		// Also reached when the stored id is not a String or its session was invalidated. The
		// servlet timeout is set in seconds: 1,800,000 / 1000 = 1800.
		if (session == null) {
			// 没有找到可用的session,去重新创建一个
			session = new BaseSessionImpl();
			map.put(session.getId(), session);
			session.execute();
			if (request != null) {
				request.getSession().setAttribute(SESSION_ID, session.getId());
				request.getSession().setMaxInactiveInterval(
						session.getMaxInactiveInterval() / 1000);
			}
		}
		// 放在sessionID
		sessionid.set(session.getId());
		// A non-null request marks the session as held until release_ clears it.
		session.request = request;
	}

	/**
	 * Errors from getSession are swallowed, so with no registered session this does nothing.
	 */
	public static void release() {
		Session session = null;
		try {
			session = Session.getSession();
		} catch (Throwable e) {
		}
		if (session != null) {
			session.release_();
			sessionid.remove();
		}
	}

	/**
	 * After its first request the session is no longer new; notify wakes one thread waiting in
	 * activate.
	 */
	private void release_() {
		this.isNew = false;
		this.request = null;
		updateLastAccessedTime();
		synchronized (lock) {
			lock.notify();
		}
	}

	public int getTimeOut() {
		return maxInactiveInterval;
	}

	private long lastAccessedTime = System.currentTimeMillis();
	private int maxInactiveInterval = DefaultMaxInactiveInterval;
	private boolean isNew = true;
	private String userId;
	/**
	 * Non-null while a request holds the session.
	 */
	private HttpServletRequest request;
	private final Object lock = new Object();

	private Session() {

	}

	private void updateLastAccessedTime() {
		lastAccessedTime = System.currentTimeMillis();
	}

	/**
	 * Wakes any waiter, then drops the map entry so getSession and vali fail for this id.
	 */
	@Override
	public void invalidate() {
		release_();
		map.remove(getId());
		onCancelled();
	}
	
	public void setUserId(String userId){
		this.userId = userId;
	}

	/**
	 * Manual check: creates 1000 sessions with no request, then every second refreshes every third
	 * one and prints the map size whenever it changes.
	 */
	public static void main(String[] args) {
		for(int i = 0 ; i<1000 ; i++){
			Session.activate(null);
			System.out.println(Session.getSession().getId());
			Session.release();
		}
		int i = 0;
		int mapCount = 0;
		while (true) {
			try {
				Thread.sleep(1000);
				System.out.println("============================= count:\t" + (i++));
				int j = 0;
				int c = map.size();
				for(Session s : map.values()){
					if(c != mapCount){
						System.out.println(c);
						mapCount = c;
					}
					if (j++ % 3 == 0) {
						sessionid.set(s.getId());
						Session.getSession();
						Session.release();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
