/*
 * Authenticates remote clients and keeps their sessions in a static map keyed by a random UUID
 * string. A login goes either through a pluggable handler or through a lookup in RmiService's user
 * list. It then checks the client IP and the per-user connection limit before this instance stores
 * itself as the session. Later calls pass the session id to activate, which binds the session to
 * the current thread for getSession until release clears it. Each session also carries a small
 * concurrent attribute map.
 */
package com.lorleno.core.server.remote;

import com.lorleno.core.server.Application;
import com.lorleno.core.server.remote.inter.IRemoteLogin;
import com.lorleno.core.server.rmi.IRmiLogin;
import com.lorleno.core.server.rmi.RmiException;
import com.lorleno.core.server.rmi.RmiService;
import com.lorleno.core.server.rmi.RmiUser;
import com.lorleno.core.server.rmi.RmiUtils;
import com.lorleno.core.utils.plain.StringUtils;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteSession implements IRemoteLogin, IRmiLogin {
	/**
	 * Static and shared by every session; when null, login falls back to localLoginRmiServerUser.
	 */
	private static ILoginHandler loginHandler;
	private static final Map<String, RemoteSession> session = new ConcurrentHashMap<String, RemoteSession>(10000);
	/**
	 * Per-username connection counters; entries are created in addConn and are not removed by any
	 * code in this class.
	 */
	private static final Map<String, ConnCount> count = new ConcurrentHashMap<String, ConnCount>(10000);

	
	/**
	 * Holds the session bound to the calling thread between activate and release.
	 */
	private static final ThreadLocal<RemoteSession> tl = new ThreadLocal<RemoteSession>();

	
	public static RemoteSession getSession()
	{
		return tl.get();
	}
	
	/**
	 * Throws code 5 for an unknown id, which RemoteServiceFactory's client handler answers by
	 * logging in again. On success it also refreshes lastTime.
	 */
	static void activate(String sessionId) throws RmiException {
		RemoteSession s = session.get(sessionId);
		if (s == null) {
			throw new RmiException(5);
		}
		tl.set(s);
		s.lastTime = System.currentTimeMillis();
	}
	

	
	static void release()
	{
		RemoteSession rs = tl.get();
		if(rs != null){
			rs.lastTime = System.currentTimeMillis();
		}
		
		// Removing the binding keeps a pooled thread from carrying this session into its next
		// request.
		tl.remove();
	}
	
	
	/**
	 * With a handler, a non-null result whose username is not yet in RmiService is registered
	 * there as a RemoteUser whose IP check forwards to the handler's user, so later local lookups
	 * find it. A null user gives code 2 and a rejected client IP gives code 1. Any failure in
	 * loginSuccess, including code 4, arrives wrapped in a RemoteException.
	 */
	@Override
	public String login(final IRmiUser user) throws RemoteException {
		IRmiServerUser su;
		if(loginHandler != null){
			su = loginHandler.login(user);
			if(su != null){
				if(RmiService.getUser(user.getUsername()) == null){//查看服务应用列是否有用户信息
					final IRmiServerUser rsu = su;
					Application.RemoteUser ru = new Application.RemoteUser(){
						@Override
						public boolean valiIp(String ip) {
							return rsu.valiIp(ip);
						}
					};
					ru.setMaxConnectionCount(su.getMaxConnection());
					ru.setPassword(user.getPassword());
					ru.setUsername(user.getUsername());
					RmiService.addUser(ru);
				}
			}
		}else{
			su = localLoginRmiServerUser(user);
		}
		

		if (su == null) {
			throw new RmiException(2);
		}

		
		if (!su.valiIp(RmiUtils.getClientIp())) {
			throw new RmiException(1);
		}

		try {
			return loginSuccess(su, user);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * Legacy entry point: adapts an RmiUser into an IRmiResultUser that always asks for RMI
	 * results and reuses the login name and password as the result credentials.
	 */
	@Override
	public String login(final RmiUser user) throws RemoteException{
		return login(new IRmiResultUser(){
			private static final long serialVersionUID = -1738761900759993291L;

			@Override
			public String getUsername() {
				return user.getUserName();
			}

			@Override
			public String getPassword() {
				return user.getPassword();
			}

			@Override
			public String getResultUsername() {
				return user.getUserName();
			}

			@Override
			public RmiProtocolType getResultRmiProtocolType() {
				return RmiProtocolType.RMI;
			}

			@Override
			public int getResultPort() {
				return user.getResultPort();
			}

			@Override
			public String getResultPassword() {
				return user.getPassword();
			}

			@Override
			public String getResultAddress() {
				return user.getResultAddress();
			}
		});
		
		
	}
	
	
	/**
	 * Binds this instance as the new session. addConn throws code 4 when the user's counter has
	 * already reached its maximum, and the finally block gives the slot back, so the counter only
	 * rises during registration. Example: with max 1 and a counter at 0, the counter goes to 1,
	 * the id is stored, then the counter returns to 0.
	 */
	private String loginSuccess(IRmiServerUser su, IRmiUser user) throws Exception {
		IRmiResultUser resultUser = null; 
		// Only clients that sent result settings contribute them; otherwise the server user's
		// settings are used alone.
		if(user instanceof IRmiResultUser){
			resultUser = (IRmiResultUser) user;
		}
		serverUser = new RmiServerUser(su,resultUser);
		addConn();
		try {
			lastTime = System.currentTimeMillis();
			createTime = System.currentTimeMillis();
			id = UUID.randomUUID().toString();
			session.put(id, this);
		} finally {
			subConn();
		}
		return id;
	}

	
	
	/**
	 * Locking the map makes creating a missing counter atomic; the increment itself runs under the
	 * counter's own lock, so different users do not contend.
	 */
	void addConn() throws RmiException {
		ConnCount connCount;
		synchronized (count) {
			connCount = count.get(serverUser.getUsername());
			if (connCount == null) {
				connCount = new ConnCount();
				count.put(serverUser.getUsername(), connCount);
			}
		}

		connCount.addConn(serverUser.getMaxConnection());
	}

	void subConn() {
		ConnCount conn = count.get(serverUser.getUsername());
		if (conn != null) {
			conn.subConn();
		}
	}
	
	private IRmiServerUser serverUser;
	private long lastTime;
	private long createTime;
	private String id;
	
	public RemoteSession() {
	}
	
	public IRmiServerUser getUser() {
		return serverUser;
	}
	public long getCreateTime() {
		return createTime;
	}

	public long getLastTime() {
		return lastTime;
	}
	public String getId() {
		return id;
	}
	
	/**
	 * release clears whatever session is bound to the calling thread; then this session's id is
	 * dropped, so activate rejects it with code 5.
	 */
	public void invalidate() {
		release();
		if(id != null){
			session.remove(id);
		}
		
	}

	/**
	 * Checks the request against RmiService's user list: an unknown name gives code 2 and a
	 * different password gives code 3. The returned user has no result endpoint (null address and
	 * credentials, port -1), so RmiServerUser falls back to the client's values.
	 */
	protected IRmiServerUser localLoginRmiServerUser(IRmiUser user) throws RmiException {
		final Application.RemoteUser ru = RmiService.getUser(user.getUsername());
		
		if (ru != null) {
			if (!ru.getPassword().equals(user.getPassword())) {
				throw new RmiException(3);
			} else {
				return new IRmiServerUser() {
					private static final long serialVersionUID = -4430393249892179024L;

					@Override
					public String getUsername() {
						return ru.getUsername();
					}

					@Override
					public String getPassword() {
						return ru.getPassword();
					}

					@Override
					public RmiProtocolType getResultRmiProtocolType() {
						return RmiProtocolType.RMI;
					}

					@Override
					public String getResultAddress() {
						return null;
					}

					@Override
					public int getResultPort() {
						return -1;
					}

					@Override
					public String getResultUsername() {
						return null;
					}

					@Override
					public String getResultPassword() {
						return null;
					}

					// A blank request IP passes, and a null or empty lock list allows any IP;
					// otherwise the IP must match an entry exactly.
					@Override
					public boolean valiIp(String requestIp) {
						if(StringUtils.isEmpty(requestIp,true)){
							return true;
						}
						List<String> lockIps = ru.getLockIps();
						if (lockIps != null && !lockIps.isEmpty()) {
							return lockIps.contains(requestIp);
						}
						return true;
					}

					@Override
					public int getMaxConnection() {
						// An unset limit means no practical cap.
						return ru.getMaxConnectionCount() == null ? Integer.MAX_VALUE : ru.getMaxConnectionCount();
					}

				};
			}
		} else {
			throw new RmiException(2);
		}
	}
	
	/**
	 * Per-session attributes; as a ConcurrentHashMap it rejects null keys and values with a
	 * NullPointerException.
	 */
	private final Map<String, Object> map = new ConcurrentHashMap<String, Object>();

	public Object put(String key, Object value) {
		return map.put(key, value);
	}

	/**
	 * Removes the key and returns its previous value, or null if there was none.
	 */
	public Object remote(String key) {
		return map.remove(key);
	}
	
	/**
	 * Counts logins in progress for one username; both methods lock the instance, so the check and
	 * the increment cannot interleave.
	 */
	static class ConnCount {
		volatile int conn;

		/**
		 * Example: with max 3 and conn 3, code 4 is thrown and the count stays 3.
		 */
		synchronized void addConn(int max) throws RmiException {
			if (conn >= max) {
				throw new RmiException(4);
			}
			conn++;
		}

		synchronized void subConn() {
			conn--;
		}
	}
	
	/**
	 * Combines the server's account with the client's requested result settings; the constructor
	 * rejects a null server user, so user is non-null afterwards.
	 */
	private static class RmiServerUser implements IRmiServerUser{
		private static final long serialVersionUID = -7667594337376820791L;
		private final IRmiServerUser user;
		private final IRmiResultUser resultUser;
		private RmiServerUser(IRmiServerUser user,IRmiResultUser resultUser) throws Exception{
			this.user = user;
			this.resultUser = resultUser;
			if(this.user == null) throw new Exception("登录未成功，服务端用户获取失败");
		}
		@Override
		public String getUsername() {
			return user.getUsername();
		}
		/**
		 * Returns null, so the stored session user does not expose a password.
		 */
		@Override
		public String getPassword() {
			
			return null;
		}
		
		
		@Override
		public RmiProtocolType getResultRmiProtocolType() {
			// For the protocol, the client's choice wins; otherwise the server's choice is used,
			// and RMI when both are null.
			if(resultUser != null && resultUser.getResultRmiProtocolType() != null){
				return resultUser.getResultRmiProtocolType();
			}
			return user.getResultRmiProtocolType() == null?RmiProtocolType.RMI:user.getResultRmiProtocolType();
		}
		@Override
		public String getResultAddress() {
			// For address, username and password, a non-blank server value wins; otherwise the
			// client's value is used.
			if(user != null && !StringUtils.isEmpty(user.getResultAddress(), true)){
				return user.getResultAddress();
			}
			if(resultUser != null)
				return resultUser.getResultAddress();
			return null;
		}
		@Override
		public int getResultPort() {
			// Example: a locally logged-in user reports port -1, so a client asking for 9800 gets
			// 9800.
			if(user != null && user.getResultPort() > 0){
				return user.getResultPort();
			}
			if(resultUser != null)
				return resultUser.getResultPort();
			return -1;
		}
		@Override
		public String getResultUsername() {
			if(user != null && !StringUtils.isEmpty(user.getResultUsername(), true)){
				return user.getResultUsername();
			}
			if(resultUser != null)
				return resultUser.getResultUsername();
			return null;
		}
		@Override
		public String getResultPassword() {
			if(user != null && !StringUtils.isEmpty(user.getResultPassword(), true)){
				return user.getResultPassword();
			}
			if(resultUser != null)
				return resultUser.getResultPassword();
			return null;
		}
		
		
		@Override
		public boolean valiIp(String requestIp) {
			return user.valiIp(requestIp);
		}
		@Override
		public int getMaxConnection() {
			return user.getMaxConnection();
		}
	}
	
	/**
	 * Static setting that applies to every later login across all sessions.
	 */
	public static final void setLoginHandler(ILoginHandler loginHandler){
		RemoteSession.loginHandler = loginHandler;
	}

	
	public static interface ILoginHandler {
		IRmiServerUser login(IRmiUser user) throws RmiException;
	}
}
