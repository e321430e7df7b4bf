/*
 * Runs a non-blocking NIO socket server that reads length-prefixed JSON requests, hands each one
 * to a thread pool and writes back a length-prefixed JSON response. ServiceThread owns the
 * selector: it accepts connections, registers them for reads, splits incoming text into frames,
 * and keeps any partial frame as the key's attachment until more data arrives. Each frame becomes
 * an AsyncTask that binds an RmisUtil to the worker thread, calls invoke and writes the result
 * with writeScoketCahnel. invoke validates the request, Base64-decodes (and optionally unzips) its
 * data, calls the subclass's handler and encodes the reply the same way.
 */
package com.lorleno.core.rmi;

import com.google.gson.Gson;
import com.lorleno.core.client.RmiSocketClient;
import com.lorleno.core.rmi.client.RmisRequest;
import com.lorleno.core.utils.json.base64.Base64;
import com.lorleno.core.utils.json.base64.Base64DecodingException;
import com.lorleno.core.utils.plain.StringUtils;
import com.lorleno.core.utils.thread.AsyncTask;
import com.lorleno.core.utils.thread.IThreadPool;
import com.lorleno.core.utils.thread.BaseThreadPool;
import com.lorleno.core.utils.thread.WaitingQueueToBigException;
import com.lorleno.core.utils.zip.ZipUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

@Deprecated
public abstract class RmisServer {

	static String getDateTime() {
		return sdf.format(new Date());
	}

	/**
	 * Worker pool that runs one task per decoded request frame; it is created and started before
	 * the listener thread.
	 */
	private final IThreadPool handlerPool;

	/**
	 * 
	 * @param port
	 * @throws IOException
	 * @see #RmisServer(int, int)
	 */
	public RmisServer(int port) throws IOException {
		// Uses a pool of 500 threads by default.
		this(port, 500);
	}

	/***
	 * 
	 * @param port
	 * @param maxThreadCount
	 * @throws IOException
	 * @see #RmisServer(int, int, long)
	 */
	public RmisServer(int port, final int maxThreadCount) throws IOException {
		// Idle threads are released after one hour: 1000 * 60 * 60 = 3,600,000 ms.
		this(port, maxThreadCount, 1000 * 60 * 60l);
	}

	/**
	 * 构造实例
	 * 
	 * @param port
	 *            监听端口
	 * @param maxThreadCount
	 *            线程池总长度
	 * @param maxFreeTime
	 *            单位毫秒,空置线程超过时间后释放销毁
	 * @throws IOException
	 */
	public RmisServer(int port, final int maxThreadCount, long maxFreeTime) throws IOException {
		this.handlerPool = new BaseThreadPool(maxThreadCount, maxFreeTime);
		// The waiting queue allows 1000 tasks per thread, so 500 threads allow 500,000 queued
		// frames; if the product wraps to a negative int, the limit becomes Integer.MAX_VALUE.
		int maxWaitingCount = 1000 * maxThreadCount;
		if (maxWaitingCount < 0) {
			maxWaitingCount = Integer.MAX_VALUE;
		}
		handlerPool.setMaxWaitingQueue(maxWaitingCount);
		handlerPool.start();

		// The port is bound inside the ServiceThread constructor, so a bind failure surfaces as
		// IOException from this constructor; accepting and reading begin only after start.
		ServiceThread serviceThread = new ServiceThread(port);
		serviceThread.start();

		System.out.println("////////////开启本地RMIS socket服务成功，端口：" + port);
	}

	private static final Gson gson = new Gson();
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

	/**
	 * 真正的工作监听线程
	 */
	class ServiceThread extends Thread {
		private ServerSocketChannel ss;
		private Selector selector;
		private final int port;

		ServiceThread(int port) throws IOException {
			this.port = port;
			initServiceSocket();
		}

		private void initServiceSocket() throws IOException {
			// Releases any channel and selector still held before opening new ones.
			close();
			try {
				selector = Selector.open();
				ss = ServerSocketChannel.open();
				ss.configureBlocking(false);
				// Reuse address must be set before bind so the port can be bound again while old
				// connections linger in TIME_WAIT.
				ss.socket().setReuseAddress(true);
				ss.socket().bind(new InetSocketAddress(port));
				// Only accept events are registered here; execute registers client channels for
				// reads.
				ss.register(selector, SelectionKey.OP_ACCEPT);
			} catch (IOException e) {
				// On failure, the partly opened selector or channel is closed before the exception
				// is rethrown.
				close();
				throw e;
			}
		}

		private void close() {
			if (null != ss) {
				try {
					ss.close();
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

		}

		/**
		 * Closes the server channel and selector, then sets the interrupt flag, which run checks
		 * at the top of each outer loop pass.
		 */
		public void interrupt() {
			close();
			super.interrupt();
		}

		public void run() {
			for (;;) {
				if (isInterrupted()) {
					break;
				}
				try {
					// select blocks until a key is ready; when it returns 0, the inner loop ends
					// and the outer loop checks the interrupt flag again.
					while (selector.select() > 0) {
						// 这时候在selectKeys中就会出现你所感兴趣的事件了
						Iterator<SelectionKey> it = selector.selectedKeys().iterator();
						while (it.hasNext()) {
							SelectionKey readyKey = it.next();
							// Removing the key from the selected set keeps the same event from
							// being handled again after the next select.
							it.remove();
							try {
								if (readyKey.isAcceptable()) {
									execute(readyKey, (ServerSocketChannel) readyKey.channel());
								} else if (readyKey.isReadable()) {
									executeDo(readyKey, (SocketChannel) readyKey.channel());
								} else if (readyKey.isWritable()) {
									executeW(readyKey, (SocketChannel) readyKey.channel());
								}
							} catch (Exception e) {
								e.printStackTrace();
								// A failure while handling one key, such as a non-numeric length
								// header or the IOException from readLength, closes that key's
								// channel and the loop keeps running.
								readyKey.channel().close();
							}

						}
					}
				} catch (IOException e) {
					// Selector errors are printed and the loop retries.
					e.printStackTrace();
				}
			}
		}

		private volatile int writeCount = 0;

		/**
		 * 处理写数据
		 * 
		 * @param readyKey
		 * @param channel
		 * @throws IOException
		 */
		private void executeW(SelectionKey readyKey, SocketChannel channel) throws IOException {
			// Takes and clears the key's attachment; a string attachment is written as it is,
			// otherwise a running write-count message is sent.
			String result = (String) readyKey.attach(null);
			if (null != result) {
				ByteBuffer buffer = ByteBuffer.wrap(result.getBytes("utf8"));
				channel.write(buffer);
				System.out.println("write");
			} else {
				String x = "write count:" + writeCount++;
				ByteBuffer buffer = ByteBuffer.wrap(x.getBytes("utf8"));
				channel.write(buffer);
				System.out.println(x);
			}
		}

		/**
		 * 处理读数据
		 * 
		 * @param readyKey
		 * @param channel
		 * @throws IOException
		 */
		private void executeDo(SelectionKey readyKey, SocketChannel channel) throws IOException {
			// Reads all data available now, at most 1024 bytes per read call, then prepends the
			// partial frame left over from the previous read.
			String readStr = readLength(channel, 1024);
			final Object attach = readyKey.attach(null);
			if (null != attach) {
				if (attach instanceof String) {
					readStr = attach + readStr;
				}
			}
			// A frame is 10 characters of decimal length, one separator character, then that many
			// payload characters. For readStr = "0000000005&helloXY", length is 5 and 16
			// characters are needed, so "hello" is dispatched and "XY" carries over. Lengths count
			// Java chars of the decoded text.
			while (true) {
				if (10 < readStr.length()) {
					int length = Integer.valueOf(readStr.substring(0, 10));
					// An incomplete frame is stored as the attachment and completed on the next
					// readable event.
					if (readStr.length() < (11 + length)) {
						readyKey.attach(readStr);
						break;
					}
					final String str = readStr.substring(11, 11 + length);
					AsyncTask<Object, Void> task = new AsyncTask<Object, Void>() {

						@Override
						protected Void doInBackground(Object... params) throws Throwable {
							String str = (String) params[0];
							SocketChannel channel = (SocketChannel) params[1];
							RmisUtil util = new RmisUtil(channel);
							// Binds the context to this worker thread so handler code can reach it
							// through RmisUtil.getInstance during invoke.
							RmisUtil.THREAD_LOCAL.set(util);

							RmisResponse result = null;
							try {
								result = RmisServer.this.invoke(str, util);
								try {
									writeScoketCahnel(channel, result);
								} catch (Throwable e) {

									// If writing the response fails, the error and the response go
									// to the listener the handler may have set on util, which can
									// keep the response for later delivery.
									IExceptionListener exceptionListener = util.getExceptionListener();
									if (null != exceptionListener) {
										exceptionListener.handler(e, result);
									}
								}

							} catch (Throwable e) {

								// When invoke itself throws, result is still null, so a bare
								// response with only the exception flag set is sent.
								if (null == result) {
									result = new RmisResponse();
									result.setException(true);
								}

								writeScoketCahnel(channel, result);
							} finally {
								// Cleared because pool threads are reused; otherwise this context
								// would remain visible to the next task on the same thread.
								RmisUtil.THREAD_LOCAL.remove();
							}

							return null;
						}

					};
					task.setParams(str, channel);
					try {
						// When the waiting queue is full, the frame is dropped after the error is
						// printed, and parsing goes on with the next frame.
						handlerPool.putTask(task);
					} catch (WaitingQueueToBigException e) {
						e.printStackTrace();
					}
					// Removes the dispatched frame so the loop can parse the next one from the
					// same text.
					readStr = readStr.substring(11 + length);
				} else {
					// Ten or fewer characters cannot hold the header and separator, so the text is
					// kept for the next read.
					readyKey.attach(readStr);
					break;
				}
			}
		}

		private String readLength(SocketChannel channel, int length) throws IOException,
				UnsupportedEncodingException {
			ByteBuffer bb = ByteBuffer.allocate(length);
			StringBuilder str = new StringBuilder();
			int count = 0, i;
			// Loops until read returns 0 (nothing more available now) or -1 (end of stream),
			// decoding each chunk as UTF-8.
			while ((i = channel.read(bb)) > 0) {
				count++;
				bb.flip();
				byte[] bs = new byte[i];
				bb.get(bs);
				str.append(new String(bs, "utf8"));
				bb.clear();
			}
			// If the first read already returns 0 or -1, nothing was read, and this IOException
			// makes run close the channel.
			if (0 == count) {
				throw new IOException("read data is null");
			}
			return str.toString();
		}

		private void execute(SelectionKey readyKey, ServerSocketChannel serverSocketChannel) throws IOException {
			// 接受新的连接
			SocketChannel socketChannel = serverSocketChannel.accept();
			// A channel must be non-blocking before it can be registered with a selector.
			socketChannel.configureBlocking(false);
			// 把新的连接注册到同一个selector上，监听读事件
			socketChannel.register(selector, SelectionKey.OP_READ);
		}
	}

	/**
	 * 
	 * @param json
	 * @param util
	 * @return
	 * @throws Throwable
	 * @see #handler(String, String, String)
	 */
	protected RmisResponse invoke(String json, RmisUtil util) throws Throwable {
		BufferedReader br = new BufferedReader(new StringReader(json));
		RmisRequest request = gson.fromJson(br, RmisRequest.class);

		// Stored on the thread's context before validation, so handler code and listeners can see
		// the parsed request.
		util.request = request;

		String uri = request.getUri();
		String session = request.getSession();
		String id = request.getId();
		String datatype = request.getDatatype();
		String data = request.getData();
		RmisResponse resp = new RmisResponse();

		String resultData = null;
		boolean exception = false;
		// A missing uri or id skips decoding and the handler; the error code itself becomes the
		// response data.
		if (null == uri) {
			exception = true;
			resultData = RmisConstants.Request_URI_NULL_ERROR;
		} else if (null == id) {
			exception = true;
			resultData = RmisConstants.Request_ID_NULL_ERROR;
		} else {

			// With datatype zip, the data is Base64-decoded and then unzipped; any other datatype
			// is Base64 of UTF-8 text. Invalid Base64 yields DATA_TYPE_ERROR.
			if (StringUtils.isNotEmpty(data, true)) {
				try {
					if ("zip".equals(datatype)) {
						byte[] decode = Base64.decode(data);
						data = ZipUtils.unZipString(decode);
					} else {
						byte[] decode = Base64.decode(data);
						data = new String(decode, "utf8");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Base64DecodingException e) {
					exception = true;
					resultData = RmisConstants.DATA_TYPE_ERROR;
				}
			}
		}
		if (!exception) {
			try {
				resultData = handler(session, uri, data);
			} catch (Throwable e) {
				exception = true;
				// Handler failures are reported as the exception class name and message joined by
				// &, e.g. java.lang.IllegalStateException&bad state.
				resultData = e.getClass().getName() + "&" + e.getMessage();
				e.printStackTrace();
			}
		}

		// The reply, including error codes, is encoded the same way as the request data, so the
		// client decodes it using the echoed datatype.
		if (StringUtils.isNotEmpty(resultData, true)) {
			if ("zip".equals(datatype)) {
				byte[] zip = ZipUtils.zipString(resultData);
				resultData = Base64.encode(zip);
			} else {
				try {
					resultData = Base64.encode(resultData.getBytes("utf8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// id and datatype are echoed so the client can match the response to its request.
		resp.setId(id);
		resp.setDatatype(datatype);
		resp.setException(exception);
		resp.setData(resultData);
		return resp;
	}

	/**
	 * 处理RMI框架请求外的请求
	 * 
	 * @param session
	 *            sessionID
	 * @param uri
	 *            用户请求的URL
	 * @param reqData
	 *            请求数据
	 * @return 返回用户处理结果
	 * @throws Throwable
	 */
	protected abstract String handler(String session, String uri, String reqData) throws Throwable;

	/**
	 * Frames the JSON as the length from RmiSocketClient.getRmiSocketLength, then &, then the
	 * JSON. Locking on the channel keeps concurrent workers from interleaving frames on one
	 * connection. The loop repeats because a non-blocking write may send only part of the buffer.
	 */
	static void writeScoketCahnel(SocketChannel channel, RmisResponse result) throws UnsupportedEncodingException,
			IOException {
		String json = gson.toJson(result);
		json = RmiSocketClient.getRmiSocketLength(json) + "&" + json;
		ByteBuffer buffer = ByteBuffer.wrap(json.getBytes("utf8"));
		synchronized (channel) {
			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}
		}
	}
}
