/*
 * Non-blocking server that reads serialized objects per connection and gates them behind a login
 * step. An IRmisUser object goes to the abstract login, and a successful login sets SessionToken
 * on the connection. Any other object that arrives before that is answered with an RmisException.
 * After login, each object is handed to the worker pool, where the SimpleRmisOOListener confirms
 * it and calls the user listener, if one is set. Replies go through the same listener, so they are
 * cached for confirmation and timeout.
 */
package com.lorleno.core.rmis.javaoo.impl;

import com.lorleno.core.module.user.LoginException;
import com.lorleno.core.rmis.client.IRmisUser;
import com.lorleno.core.rmis.impl.RmisServer;
import com.lorleno.core.rmis.javaoo.IRmisOO;
import com.lorleno.core.rmis.javaoo.IRmisOOConnection;
import com.lorleno.core.rmis.javaoo.IRmisOOResp;
import com.lorleno.core.rmis.javaoo.IRmisOOServer;
import com.lorleno.core.utils.thread.AsyncTask;
import com.lorleno.core.utils.thread.WaitingQueueToBigException;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * 服务器线程
 * 
 */
public abstract class RmisOOServer extends RmisServer implements IRmisOOServer {
	/**
	 * Attachment key that RmisOOConnection also reads to decide whether its class filter still
	 * applies.
	 */
	static final String SessionToken = "rmis_@login_$token";
	private static final int RetryCount = 1;
	private static final long TimeOut = 10000;

	/**
	 * Timeout of 10000 ms with one attempt: a reply left unconfirmed is reported to timeOut after
	 * one period and is never resent.
	 */
	private final SimpleRmisOOListener listener = new SimpleRmisOOListener(TimeOut, RetryCount);

	public RmisOOServer(int port) throws IOException {
		super(port);
	}

	public RmisOOServer(int port, int threadCount, int maxQueueCount) throws IOException {
		super(port, threadCount, maxQueueCount);
	}

	public RmisOOServer(int port, int threadCount) throws IOException {
		super(port, threadCount);
	}

	@Override
	protected void readable(final SelectionKey key) throws IOException {
		if (null != listener) {
			final IRmisOOConnection conn = (IRmisOOConnection) key.attachment();
			IRmisOO obj;
			// Drains every object already buffered on this connection in one call.
			while ((obj = conn.readObject()) != null) {
				if (obj instanceof IRmisUser) {// 用户登陆信息
					try {
						// Login is called directly here, outside the pool.
						IRmisOOResp resp = login(conn, (IRmisUser) obj);
						if (null != resp) {// 返回登陆信息
							listener.out(conn, resp);
						}
						// 登陆成功
						conn.putAttachment(SessionToken, true);
					} catch (LoginException e) {
						// The error carries the login object's id, so the client can match it to
						// its pending request.
						RmisException re = new RmisException(obj.getId(), e);
						listener.out(conn, re);
					}
					continue;
				}
				// 不是登陆表单,判断是否已登陆
				Object login = conn.getAttachment(SessionToken);
				if (null == login) {// 没有登陆
					RmisException re = new RmisException(obj.getId(), new LoginException("请先登录"));
					listener.out(conn, re);
					continue;
				}

				AsyncTask<IRmisOO, Void> task = new AsyncTask<IRmisOO, Void>() {
					@Override
					protected Void doInBackground(IRmisOO... params) throws Throwable {
						IRmisOO obj = params[0];
						listener.recv(obj, conn);
						return null;
					}
				};
				task.setParams(obj);
				try {
					// The listener call, including sending the confirmation, runs on a pool
					// thread.
					pool.putTask(task);
				} catch (WaitingQueueToBigException e) {
					// 队列过长,将抛出等待队列过长异常
					RmisException re = new RmisException(obj.getId(), e);
					// Written directly rather than through the listener, so this reply is neither
					// cached nor retried.
					conn.writeObject(re);
				}
			}
		} else {
			super.readable(key);
		}
	}

	@Override
	protected void acceptable(Selector selector, SelectionKey key) throws IOException, ClosedChannelException {
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
		SocketChannel socketChannel = serverSocketChannel.accept();
		socketChannel.configureBlocking(false);
		RmisOOConnection conn = new RmisOOConnection(socketChannel, this);
		map.put(conn.getId(), conn);
		// The connection is stored in map by id and also attached to the key, which is how
		// readable finds it.
		socketChannel.register(selector, SelectionKey.OP_READ, conn);
	}

	/**
	 * 登陆用户
	 * 
	 * @param conn
	 *            客户端连接
	 * @param user
	 *            用户信息
	 * @return 响应用户的对象,如果返回null,则不进行返回
	 * @throws LoginException
	 */
	protected abstract <T extends IRmisOOResp> T login(IRmisOOConnection conn, IRmisUser user) throws LoginException;

	public IRmisOOConnection getConnection(String connId) {
		return (IRmisOOConnection) map.get(connId);
	}

	public IRmisOOConnection[] getAllConnection() {
		return map.values().toArray(new IRmisOOConnection[0]);
	}

	@Override
	public void setListener(IRmisOOListener listener) {
		this.listener.setListener(listener);
	}
}
