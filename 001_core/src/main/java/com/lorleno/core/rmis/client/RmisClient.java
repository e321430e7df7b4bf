/*
 * Keeps one non-blocking socket to a server on a daemon worker thread, wraps it in an
 * RmisConnection, sends the user as a serialized object when a connection opens or the user is
 * set, and passes readable messages to the listener. initConnection starts a worker and blocks
 * until it connects or fails; a failure retries from the worker with one less attempt. Reads,
 * writes and attachment calls go to the current connection.
 */
package com.lorleno.core.rmis.client;

import com.lorleno.core.rmis.IRmisClient;
import com.lorleno.core.rmis.IRmisServer;
import com.lorleno.core.rmis.impl.RmisConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class RmisClient<TUSER extends IRmisUser> implements
		IRmisClient<TUSER> {
	/**
	 * Reconnect budget for the constructor, read and the one-argument write.
	 */
	private final static int AutoRetryCount = 3;
	private final String serverAddress;
	private final int port;
	private TUSER user;
	private RmisClient<TUSER>.RmisClientConnectionThread thread;
	private IRmisServer.IRmisListener listener;
	/**
	 * Assigned on the worker; the latch in initConnection makes it visible to the waiting caller.
	 * Null until a connect succeeds.
	 */
	private RmisConnection conn;

	/**
	 * If the first attempt fails the constructor still returns, leaving retries to the worker, so
	 * conn may still be null.
	 */
	public RmisClient(String serverAddress, int port) {
		this.serverAddress = serverAddress;
		this.port = port;
		// 初始化连接，此处为1个连接
		initConnection(AutoRetryCount);
	}

	@Override
	public void setUser(TUSER user) {
		this.user = user;
		// With no connection yet this throws RmisConnectinException, but the user is kept and sent
		// on the next connect.
		initLogin();
	}

	private synchronized void initConnection(final int retryCount) {
		// Starting from 3, attempts use budgets 3, 2 and 1, so one chain starts at most three
		// workers.
		if (retryCount <= 0) {
			return;
		}
		if (null != thread && !thread.isInterrupted() && null != conn && !conn.isClosed()) {
			// 新线程已经启动
			return;
		}

		// Either callback counts down, so the caller is released by success or by the first
		// failure, not after all retries.
		final CountDownLatch lock = new CountDownLatch(1);
		thread = new RmisClientConnectionThread() {
			@Override
			protected void afterChannelSuccess(SocketChannel channel) {
				conn = new RmisConnection(channel, UUID.randomUUID().toString());
				initLogin();
				notifyLock(lock);
			}

			@Override
			protected void exceptionStop(Throwable e) {
				// Releasing first lets the caller leave the monitor this retry needs; this
				// worker's channel and selector close only after the retry returns.
				notifyLock(lock);
				// TODO 异常处理，重连
				initConnection(retryCount - 1);
			}

			protected void notifyLock(CountDownLatch lock) {
				lock.countDown();
			}
		};
		// Daemon, so the worker does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		// 等待初始化结果
		try {
			lock.await();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Sends the user as a serialized Java object. Failures are only printed and never thrown.
	 * It does not reconnect: on a new connection it runs on the worker thread while the caller of
	 * initConnection holds this client's monitor, and a broken connection ends the worker anyway.
	 */
	protected void initLogin() {
		if (null != user) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream oos = null;
			try {

				oos = new ObjectOutputStream(out);
				oos.writeObject(user);
				write(out.toByteArray(), 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (null != oos) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void close() {
		if (null != conn) {
			conn.close();
		}
		if (null != thread) {
			thread.interrupt();
		}
	}

	@Override
	public void setListener(IRmisServer.IRmisListener listener) {
		this.listener = listener;
	}

	/**
	 * Only catches a connection never made; after close conn stays set.
	 */
	private void valiConnection() throws RmisConnectinException {
		if (null == conn) {
			throw new RmisConnectinException("连接异常，请检查服务器地址是否正确");
		}
	}

	@Override
	public String getId() {
		valiConnection();
		return conn.getId();
	}

	@Override
	public void setId(String id) {
		valiConnection();
		conn.setId(id);
	}

	@Override
	public void write(byte[] data) throws IOException {
		write(data, AutoRetryCount);
	}

	/**
	 * Each failure reconnects and resends with one less: write(data) sends with 3, 2, 1 and 0, so
	 * at most four sends. initConnection does nothing while the worker runs and its connection
	 * reports open.
	 */
	public void write(byte[] data, int retryCount) throws IOException {
		valiConnection();
		try {
			conn.write(data);
		} catch (IOException e) {
			if (retryCount > 0) {
				initConnection(retryCount);
				retryCount--;
				write(data, retryCount);
			}
		}
	}

	@Override
	public byte[] read() throws IOException {
		valiConnection();
		try {
			return conn.read();
		} catch (IOException e) {
			// 1.重新创建连接，系统自动重试
			// 2.不做操作，接着抛出异常，等待外部的下次请求出发连接，这个会缺少1条信息在接受不到
			// 3.当前线程强制初始化连接，并返回read，这种导致缺少1条信息在这里就接受了
			// TODO 是否有更好的办法？
			initConnection(AutoRetryCount);
			// The failure still reaches the caller; only later calls use a replacement.
			throw e;
		}
	}

	@Override
	public boolean isClosed() {
		valiConnection();
		return conn.isClosed();
	}

	@Override
	public Object putAttachment(String attachmentName, Object attachment,
			long timeOut) {
		valiConnection();
		return conn.putAttachment(attachmentName, attachment, timeOut);
	}

	@Override
	public Object putAttachment(String attachmentName, Object attachment) {
		valiConnection();
		return conn.putAttachment(attachmentName, attachment);
	}

	@Override
	public Object getAttachment(String attachmentName) {
		valiConnection();
		return conn.getAttachment(attachmentName);
	}

	@Override
	public <T> T putAttachment(Class<T> c, T t, long timeOut) {
		valiConnection();
		return conn.putAttachment(c, t, timeOut);
	}

	@Override
	public <T> T putAttachment(Class<T> c, T t) {
		valiConnection();
		return conn.putAttachment(c, t);
	}

	@Override
	public <T> T getAttachment(Class<T> c) {
		valiConnection();
		return conn.getAttachment(c);
	}

	abstract class RmisClientConnectionThread extends Thread {
		@Override
		public void run() {
			SocketChannel channel = null;
			Selector selector = null;
			try {
				// config socket
				channel = SocketChannel.open(new InetSocketAddress(
						serverAddress, port));
				// The connect blocks; the channel goes non-blocking afterwards because a selector
				// only accepts non-blocking channels.
				channel.configureBlocking(false);
				selector = Selector.open();
				channel.register(selector, SelectionKey.OP_READ);
				// 新建连接成功，准备好参数
				afterChannelSuccess(channel);
				
				// 轮询收集消息
				while (!isInterrupted()) {
					if (selector.select() > 0) {
						Set<SelectionKey> keys = selector.selectedKeys();
						Iterator<SelectionKey> iterator = keys.iterator();
						while (iterator.hasNext()) {
							SelectionKey key = iterator.next();
							// Selected keys must be removed by hand or the next select reports
							// them again.
							iterator.remove(); // remove key from
												// iterator
							if (key.isReadable()) {
								readable();
							}
						}
					}
				}
			} catch (Throwable e) {
				// 连接或读取异常，交给子类处理（重连）
				exceptionStop(e);
				return;
			} finally {
				if (null != channel) {
					try {
						channel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (null != selector) {
					try {
						selector.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				interrupt();
			}
		}

		/**
		 * 开始准备连接，可以进行数据处理
		 */
		protected abstract void afterChannelSuccess(SocketChannel channel);
		
		/**
		 * 异常会导致线程非常规退出
		 * @param e
		 */
		protected abstract void exceptionStop(Throwable e);
				
		@Override
		public void interrupt() {
			super.interrupt();
		}
	}

	/**
	 * Runs on the worker for each readable key and reads until read() returns null; without a
	 * listener nothing is read.
	 */
	protected void readable() throws IOException {
		if (null != listener) {
			byte[] data;
			while ((data = read()) != null) {
				listener.recv(this, data);
			}
		}
	}

}
