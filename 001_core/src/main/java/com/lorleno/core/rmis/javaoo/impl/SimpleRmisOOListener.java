/*
 * Adds delivery confirmation on top of a connection. out caches each sent object under the
 * connection id plus the object id, then writes it. The receiving side's recv answers each
 * ordinary object with an RmisConfirm. When an RmisConfirm or RmisException comes back, the
 * matching entry is marked confirmed and a receipt or a failure is reported to the user listener.
 * Entries still unconfirmed when the map's timer fires are resent while retries remain; otherwise
 * they are reported as timeouts.
 */
package com.lorleno.core.rmis.javaoo.impl;

import com.lorleno.core.rmis.javaoo.IRmisOO;
import com.lorleno.core.rmis.javaoo.IRmisOOConnection;
import com.lorleno.core.rmis.javaoo.IRmisOOResp;
import com.lorleno.core.rmis.javaoo.IRmisOOServer;
import com.lorleno.core.utils.queue.ITimeOutMap;
import com.lorleno.core.utils.queue.TimeOutForCreateDateMap;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;

/**
 * RMIS对象回执侦听器<br>
 * 使用内部缓存,如果超过超时时间,则进行重发<br>
 * 
 * 
 */
class SimpleRmisOOListener implements IRmisOOServer.IRmisOOListener {
	private final long timeOut;
	private final int retryCount;
	private IRmisOOServer.IRmisOOListener listener;
	private final ITimeOutMap<String, Cache> map = new TimeOutForCreateDateMap<String, Cache>();

	public SimpleRmisOOListener(long timeOut, int retryCount) {
		// Timeouts of 1000 ms or less become 1000 ms, and a retry count below 1 becomes 1.
		this.timeOut = (timeOut > 1000 ? timeOut : 1000);
		this.retryCount = (retryCount > 0 ? retryCount : 1);
		map.setCustomTimeOutHandler(new ITimeOutMap.ITimeOutHandler<String, Cache>() {
			@Override
			public void timeOut(String key, Cache value) {
				synchronized(value){
					// Confirmed entries stay in the map and are only skipped here.
					if(value.confirm){
						return ;
					}
				}
				outAndCache(value);
			}
		});
		// Each attempt gets an equal slice of the timeout: 60000 ms over 2 attempts waits 30000 ms
		// per attempt.
		map.setTimeOut(this.timeOut / this.retryCount);
	}

	public void setListener(IRmisOOServer.IRmisOOListener listener) {
		this.listener = listener;
	}

	public IRmisOOResp recv(IRmisOO data, IRmisOOConnection conn) throws Throwable {
		if (data instanceof RmisException) {
			// An error reply is matched by its requestId on the same connection; unknown ids are
			// ignored.
			Cache cache = map.get(getCacheId(conn, ((RmisException) data).getRequestId()));
			if (null != cache) {
				synchronized (cache) {
					cache.confirm = true;
				}
				this.receiptException(cache.obj, ((RmisException) data).getException(), conn);
			}
		} else if (data instanceof RmisConfirm) {
			Cache cache = map.get(getCacheId(conn, ((RmisConfirm) data).getRequestId()));
			if(null == cache){
				return null;
			}
			synchronized(cache){
				cache.confirm = true;
			}
			this.receipt(cache.obj, conn);
		} else if (null != listener) {
			// The confirmation goes out before the user listener runs, so the sender learns of
			// delivery even if handling fails. With no user listener set, nothing is sent.
			this.out(conn, new RmisConfirm(data.getId()));
			try {
				IRmisOOResp recv = listener.recv(data, conn);
				if (null != recv) {
					this.out(conn, recv);
				}
			} catch (Throwable e) {
				// If the user listener throws, the error is reported back to the sender under the
				// request's id.
				RmisException re = new RmisException(data.getId(), e);
				this.out(conn, re);
			}
		}
		return null;
	}

	protected void out(IRmisOOConnection conn, IRmisOO obj) throws IOException {
		if(conn.isClosed()){
			throw new ClosedChannelException();
		}
		// cached before writing, so that a fast confirmation finds it
		Cache cache = new Cache(conn, obj, retryCount - 1);
		map.put(cache.getId(), cache);
		try{
			conn.writeObject(obj);
		}catch(IOException e){
			// The connection is closed before the exception is rethrown, so later sends on it fail
			// at once with ClosedChannelException.
			conn.close();
			throw e;
		}
	}

	protected Cache removeInCache(RmisConfirm data, IRmisOOConnection conn) {
		String id = data.getRequestId();
		String cacheId = getCacheId(conn, id);
		Cache cache;
		synchronized (map) {
			cache = map.remove(cacheId);
		}
		return cache;
	}
	
	protected void outAndCache(Cache cache){
		synchronized (map) {
			try {
				// Post-decrement: the cache starts at retryCount - 1, so with the default of 1 the
				// first expiry goes straight to timeOut and nothing is resent.
				if(cache.retryCount-- > 0){
					cache.out();
					// Put back under the same key so the resent copy is tracked again.
					map.put(cache.getId(), cache);
				}else{
					this.timeOut(cache.obj, cache.conn);
				}
			} catch (IOException e) {
				// A failed resend is reported as a receipt exception, not as a timeout.
				this.receiptException(cache.obj, e, cache.conn);
			}
		}
	}

	@Override
	public void receipt(IRmisOO obj, IRmisOOConnection conn) {
		if(null != listener){
			listener.receipt(obj, conn);
		}
	}

	@Override
	public void receiptException(IRmisOO obj, Throwable e, IRmisOOConnection conn) {
		if(null != listener){
			listener.receiptException(obj, e, conn);
		}
	}

	@Override
	public void timeOut(IRmisOO obj, IRmisOOConnection conn) {
		// 处理超时回执
		if (obj instanceof RmisConfirm || obj instanceof RmisException) {
			//为回执对象,掠过
			return ;
		} else {
			if(null != listener){
				listener.timeOut(obj, conn);
			}
		}
	}

	class Cache {
		IRmisOOConnection conn;
		IRmisOO obj;
		int retryCount;
		boolean confirm;

		public Cache(IRmisOOConnection conn, IRmisOO obj, int retryCount) {
			this.conn = conn;
			this.obj = obj;
			this.retryCount = retryCount;
			if(null == obj){
				throw new RuntimeException("传输对象不能为null");
			}
		}

		public void out() throws IOException{
			if(conn.isClosed()){
				throw new ClosedChannelException();
			}
			try{
				conn.writeObject(obj);
			}catch(IOException e){
				conn.close();
				throw e;
			}
		}

		public String getId() {
			return getCacheId(conn, obj.getId());
		}

	}

	/**
	 * Including the connection id keeps equal ids from different peers apart, e.g. "c1-42" and
	 * "c2-42".
	 */
	private String getCacheId(IRmisOOConnection conn, String reqOrResptId) {
		return new StringBuilder().append(conn.getId()).append("-").append(reqOrResptId).toString();
	}

}
