/*
 * Tracks remote logins. login checks credentials through RemoteSession and, if that throws,
 * against the static userMap, runs any listener set for the user, then stores this object under a
 * session id. Each later call runs activate with that id, which binds the session to the current
 * thread, refreshes its last-use time and counts one connection against the user's limit; release
 * undoes this for the thread. Per-session values live in a synchronized key-value map.
 */
package com.lorleno.core.server.rmi;

import com.lorleno.core.server.Application;
import com.lorleno.core.server.remote.RemoteSession;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 维持该类,需要维持每个远程登录用户的登录状态和登录时的参数
 */
@Deprecated
public class RmiSession implements IRmiLogin {

	private RmiUser rmiUser;
	private Application.RemoteUser remoteUser;
	private String id;
	private volatile long lastTime;
	
	/**
	 * Seeded once at class load with the default account, capped at 1000 connections, then the
	 * users configured in the Application; a configured user with the same name replaces the
	 * default.
	 */
	static final Hashtable<String,Application.RemoteUser> userMap;
	static{
		/** 最大连接数为1000 */
		Application.RemoteUser ru = new Application.RemoteUser(RmiUtils.DefaultUser, RmiUtils.DefaultPassword);
		ru.setMaxConnectionCount(1000);
		userMap = new Hashtable<String, Application.RemoteUser>();
		userMap.put(ru.getUsername(), ru);
		List<Application.RemoteUser> rUsers = Application.getApplication().getRemoteUser();
		for (Application.RemoteUser user : rUsers) {
			userMap.put(user.getUsername(), user);
		}
	}
	
	/**
	 * HashMap guarded by synchronizing on itself; entries are only added in this class.
	 */
	private static final Map<String,RmiSession> sessionMap = new HashMap<String, RmiSession>(1000);
	private static final ThreadLocal<RmiSession> threadLocal = new ThreadLocal<RmiSession>();
	/**
	 * Live connection count per user name, guarded by its own monitor in addConn and subConn.
	 */
	private static final Map<String,MutableInteger> connCount = new HashMap<String, MutableInteger>();
	
	/**
	 * Created for a user's first connection, so it starts at 1; a null maximum means
	 * Integer.MAX_VALUE.
	 */
	static class MutableInteger{
		private volatile int count;
		private final int maxCount;
		public MutableInteger(Integer maxCount) {
			if(maxCount==null)
				this.maxCount = Integer.MAX_VALUE;
			else
				this.maxCount = maxCount.intValue();
			count = 1;
		}
		public int getCount() {
			return count;
		}
		public synchronized void add() throws RmiException{
			// With maxCount 1000 and count already 1000, the next add throws RmiException(4) and
			// the count stays 1000.
			if(count>=maxCount)
				throw new RmiException(4);
			++count;
		}
		public void sub(){
			// Not synchronized itself; the only caller, subConn, holds the connCount lock.
			--count;
		}
	}
	
	private static final void addConn(Application.RemoteUser user)throws RmiException{
		synchronized (connCount) {
			MutableInteger info = connCount.get(user.getUsername());
			// The first connection for a user creates the counter at 1 without a limit check;
			// later ones go through add.
			if(info==null)
				connCount.put(user.getUsername(), new MutableInteger(user.getMaxConnectionCount()));
			else
				info.add();
		}
	}
	
	private static final void subConn(Application.RemoteUser user){
		synchronized (connCount) {
			MutableInteger info = connCount.get(user.getUsername());
			if(info!=null)
				info.sub();
		}
	}
	
	public static final void activate(String sessionId) throws RmiException{
		synchronized (sessionMap) {
			// Lookup, thread binding and connection counting happen under the sessionMap lock, so
			// concurrent activations are serialized.
			RmiSession value = sessionMap.get(sessionId);
			if(value==null)
				throw new RmiException(5);
			threadLocal.set(value);
			value.refresh();
			addConn(value.getRemoteUser());
		}
	}
	
	public static final RmiSession getSession(){
		return threadLocal.get();
	}
	
	public static final void release(){
		// Does nothing when the thread has no bound session, so a second call has no effect.
		RmiSession value = threadLocal.get();
		if(value!=null){
			threadLocal.remove();
			value.refresh();
			subConn(value.getRemoteUser());
		}
	}
	
	private final Map<String, Object> map = new HashMap<String, Object>();
	
	private void refresh() {
		lastTime = System.currentTimeMillis();
	}
	
	public synchronized void put(String key, Object value) {
		map.put(key, value);
	}

	public synchronized Object get(String key) {
		return map.get(key);
	}
	
	/**
	 * Class keys are stored by class name, so put(String.class, v) and get("java.lang.String") see
	 * the same entry.
	 */
	public synchronized <T> void put(Class<T> key, T value) {
		map.put(key.getName(), value);
	}
	
	@SuppressWarnings("unchecked")
	public synchronized <T> T get(Class<T> key) {
		return (T) map.get(key.getName());
	}

	@Override
	public String login(final RmiUser user) throws RemoteException {
		// RemoteSession is tried first; any Throwable from that block switches to the local
		// userMap check below.
		RemoteSession remoteSession = new RemoteSession();
		Application.RemoteUser appUser;
		try{
			id = remoteSession.login(user);
			// The anonymous user delegates IP checks to the user held by RemoteSession.
			appUser = new Application.RemoteUser() {
				
				@Override
				public boolean valiIp(String ip) {
					return remoteSession.getUser().valiIp(ip);
				}
			};
			appUser.setMaxConnectionCount(remoteSession.getUser().getMaxConnection());
			appUser.setPassword(user.getPassword());
			appUser.setUsername(user.getUserName());
		}catch(Throwable e1){
			// Fallback order: an unknown name gives code 2, a wrong password 3, and a non-empty IP
			// list that rejects the client 1.
			appUser = userMap.get(user.getUserName());
			if(appUser==null)
				throw new RmiException(2);
			if(!appUser.getPassword().equals(user.getPassword()))
				throw new RmiException(3);
			/** 已经填写了白名单,但白名单不包括这个 */
			if((!appUser.getLockIps().isEmpty())&&!appUser.valiIp(RmiUtils.getClientIp()))
				throw new RmiException(1);
		}
			
		try {
			IRmiLoginListener listener = RmiService.getLoginListener(user.getUserName());
			if(listener!=null){
				listener.login(appUser);
			}
			// Ids come from RemoteSession when it succeeded; otherwise a random UUID is issued.
			if(id==null)
				id = UUID.randomUUID().toString();
			this.remoteUser = appUser;
			this.rmiUser = user;
			this.lastTime = System.currentTimeMillis();
			synchronized (sessionMap) {
				sessionMap.put(id, this);
			}
			return id;
		} catch (Throwable e) {
			// Listener failures reach the caller as RemoteException, while RmiException and other
			// RemoteException keep their type.
			if(e instanceof RemoteException)
				throw (RemoteException)e;
			throw new RemoteException("扩展登录监听器执行错误", e);
		}
	}

	public RmiUser getRmiUser() {
		return rmiUser;
	}
	
	public Application.RemoteUser getRemoteUser() {
		return remoteUser;
	}

	public String getId() {
		return id;
	}
	
	/**
	 * Refreshed on login, activate and release and read without locking, hence volatile.
	 */
	public long getLastTime() {
		return lastTime;
	}

}
