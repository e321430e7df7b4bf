/*
 * Runs a non-blocking TCP server: the constructor starts a thread pool, binds the server channel
 * and starts a daemon selector thread. That thread accepts sockets, wrapping each in an
 * RmisConnection stored in map by id and attached to its read key; on a readable key it drains
 * every whole message with RmisConnection.read and queues one pool task per message that calls the
 * listener. An exception while handling a key closes that connection and drops it from map. close
 * stops the thread, closes the server channel and selector, closes every connection and then
 * interrupts the pool.
 */
package com.lorleno.core.rmis.impl;

import com.lorleno.core.rmis.IRmisConnection;
import com.lorleno.core.rmis.IRmisServer;
import com.lorleno.core.utils.thread.AsyncTask;
import com.lorleno.core.utils.thread.IThreadPool;
import com.lorleno.core.utils.thread.BaseThreadPool;
import com.lorleno.core.utils.thread.WaitingQueueToBigException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Non-blocking server that accepts connections and hands every received
 * message to the listener on a thread pool.
 */
public class RmisServer implements IRmisServer {

	/**
	 * Concurrent because the selector thread adds and removes entries while connections and
	 * callers also change or read it.
	 */
	protected final Map<String, IRmisConnection> map = new ConcurrentHashMap<String, IRmisConnection>();

	protected final IThreadPool pool;

	public RmisServer(int port) throws IOException {
		this(port, 50);
	}

	public RmisServer(int port, int threadCount) throws IOException {
		this(port, threadCount, 0);
	}

	/**
	 * @param maxQueueCount if <= 0, the waiting queue is not limited
	 */
	public RmisServer(int port, int threadCount, int maxQueueCount)
			throws IOException {
		// The pool is started before the selector thread, so tasks can be queued as soon as
		// messages arrive.
		pool = new BaseThreadPool(threadCount, 60000);
		if (maxQueueCount > 0) {
			pool.setMaxWaitingQueue(maxQueueCount);
		}
		pool.start();
		selector = Selector.open();
		server = ServerSocketChannel.open();
		server.configureBlocking(false);
		// Set before bind so the port can be bound again while an earlier socket on it is still in
		// TIME_WAIT.
		server.socket().setReuseAddress(true);
		server.socket().bind(new InetSocketAddress(port));
		server.register(selector, SelectionKey.OP_ACCEPT);
		runThread = new Thread() {
			public void run() {
				// The outer loop keeps the thread alive after any Throwable from select and only
				// ends once the thread is interrupted.
				while (!isInterrupted()) {
					try {
						while (selector.select() > 0) {
							Set<SelectionKey> keys = selector.selectedKeys();
							Iterator<SelectionKey> iterator = keys.iterator();
							while (iterator.hasNext()) {
								SelectionKey key = iterator.next();
								// A key left in the selected set would be handled again on the
								// next select.
								iterator.remove();
								try {
									if (key.isAcceptable()) {
										acceptable(selector, key);
									} else if (key.isReadable()) {
										readable(key);
									}
								} catch (IOException e) {
									close(key);
								} catch (Throwable e) {
									e.printStackTrace();
									close(key);
								}
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}

			// Drops the attached connection from map and closes it; a key with no attachment is
			// left alone, and any exception is ignored.
			protected void close(SelectionKey key) {
				try {
					Object o = key.attachment();
					if (null != o) {
						IRmisConnection conn = (IRmisConnection) o;
						map.remove(conn.getId());
						conn.close();
					}
				} catch (Exception e1) {
				}
			}
		};
		runThread.setDaemon(true);
		runThread.start();
	}

	private Selector selector;

	private ServerSocketChannel server;

	private Thread runThread;

	public IRmisConnection getConnection(String connId) {
		if (null == connId) {
			return null;
		}
		return map.get(connId);
	}

	private IRmisListener listener;

	public void setListener(IRmisListener listener) {
		this.listener = listener;
	}

	/**
	 * With no listener nothing is read, so the bytes stay in the socket; otherwise each message
	 * becomes its own task, and one the pool refuses with WaitingQueueToBigException is not
	 * handled.
	 */
	protected void readable(final SelectionKey key) throws IOException {
		if (null != listener) {
			final IRmisConnection conn = (IRmisConnection) key.attachment();
			byte[] data = null;
			while ((data = conn.read()) != null) {
				AsyncTask<byte[], Void> task = new AsyncTask<byte[], Void>() {
					protected Void doInBackground(byte[]... params)
							throws Throwable {
						RmisServer.this.listener.recv(conn, params[0]);
						return null;
					}
				};
				task.setParams(data);
				try {
					pool.putTask(task);
				} catch (WaitingQueueToBigException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The new connection gets a random UUID id and is attached to its read key so readable and
	 * close can find it.
	 */
	protected void acceptable(Selector selector, SelectionKey key)
			throws IOException, ClosedChannelException {
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key
				.channel();
		SocketChannel socketChannel = serverSocketChannel.accept();
		socketChannel.configureBlocking(false);
		RmisConnection conn = new RmisConnection(socketChannel, this);
		map.put(conn.getId(), conn);
		socketChannel.register(selector, SelectionKey.OP_READ, conn);
	}

	/**
	 * Echo demo on port 10009 that prints each message and writes it back with a suffix; main
	 * sleeps forever because the selector thread is a daemon and would not keep the JVM running.
	 */
	public static void main(String[] args) throws IOException {
		RmisServer rs = new RmisServer(10009);
		rs.setListener(new IRmisListener() {
			public void recv(IRmisConnection conn, byte[] data) {
				try {
					String x = "收到消息：" + new String(data);
					System.out.println(x);
					conn.write((x + "\t\tok").getBytes());
				} catch (IOException e) {
					e.printStackTrace();
					conn.close();
				}
			}
		});
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a snapshot array, so later changes to map do not affect it.
	 */
	public IRmisConnection[] getAllConnection() {
		return map.values().toArray(new IRmisConnection[0]);
	}

	public void close() {
		try {
			runThread.interrupt();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		}
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (IRmisConnection conn : map.values()) {
			conn.close();
		}
		pool.interrupt();
	}

}
