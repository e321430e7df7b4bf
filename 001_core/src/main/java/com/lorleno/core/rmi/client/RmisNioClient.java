/*
 * Keeps one non-blocking socket open to a host and port and sends requests framed as a ten-digit
 * zero-padded character count, an ampersand and a JSON body. Responses reach registered listeners
 * asynchronously. A daemon selector thread passes readable data to doRead. doRead buffers partial
 * frames in the key attachment and decodes Base64, optionally zipped, payloads. It then either
 * records the login session or queues listener callbacks on a thread pool. When a user is
 * configured, request waits until a session exists. When the selector loop ends, the channel is
 * closed and a new socket is opened, unless close was called or the key was already replaced.
 */
package com.lorleno.core.rmi.client;

import com.google.gson.Gson;
import com.lorleno.core.rmi.RmisConstants;
import com.lorleno.core.rmi.RmisResponse;
import com.lorleno.core.rmi.login.IRmisLogin;
import com.lorleno.core.rmi.login.LoginUser;
import com.lorleno.core.rmi.login.RmisLoginException;
import com.lorleno.core.utils.ClassForNameUtil;
import com.lorleno.core.utils.json.base64.Base64;
import com.lorleno.core.utils.plain.StringUtils;
import com.lorleno.core.utils.thread.AsyncTask;
import com.lorleno.core.utils.thread.BaseThreadPool;
import com.lorleno.core.utils.thread.IThreadPool;
import com.lorleno.core.utils.zip.ZipUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * socket会话
 *
 */
@Deprecated
public final class RmisNioClient implements IRmisClient, IRmisLogin {
	/**
	 * Listener callbacks run on this pool, so a slow listener does not hold up the selector
	 * thread.
	 */
	final private IThreadPool handlerPool = new BaseThreadPool(300, 300000l);
	private final Gson gson = new Gson();
	private final String serviceAddress;
	private final int port;
	private final LoginUser user;
	/**
	 * Set by doRead when a non-exception response carries the current loginID. request uses it for
	 * requests that have no session of their own.
	 */
	private String session;
	private final List<IRmisResultListener> listeners = new Vector<IRmisResultListener>();

	/**
	 * Replaced by every initSocket call. Each selector thread compares the key it captured with
	 * this field to decide whether it should reconnect.
	 */
	private SelectionKey key;
	private volatile boolean closed;
	/**
	 * Width of the frame length prefix. ZERO_PADDING must be at least this long.
	 */
	private final static int Length = 10;
	private final static String ZERO_PADDING = "0000000000";

	public static void main(String[] args) {
		RmisNioClient client = new RmisNioClient("127.0.0.1", 6001, "demo",
				"<password>");
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		client.addResultListener(new IRmisResultListener() {

			@Override
			public void handler(String id, String result) {
				System.out.println("ok\t\t\t\\tid:" + id + "\t" + result);

			}

			@Override
			public void exception(String id, Throwable e) {
				e.printStackTrace();
			}

		});
		
		
		
		for (int i = 0; i < 100; i++) {
			try {
				String result = client.request("lbs", "request " + i);
				System.out.println(result);
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}

		while (true)
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * 创建RMI服务调用实例
	 * 
	 * @param serviceAddress
	 * @param port
	 */
	public RmisNioClient(String serviceAddress, int port, String userName,
			String password) {
		this(serviceAddress, port, new LoginUser(userName, password));
	}

	/**
	 * 创建RMI服务调用实例
	 * 
	 * @param serviceAddress
	 * @param port
	 */
	public RmisNioClient(String serviceAddress, int port, LoginUser user) {
		this.serviceAddress = serviceAddress;
		this.port = port;
		LoginUser u = user;
		// A user with an empty username counts as no user, so no login is sent and request never
		// waits for a session.
		if (null != u && StringUtils.isEmpty(u.getUsername(), true))
			u = null;
		this.user = u;
		// Connection or login failures are only printed. The instance still exists, and a later
		// write reconnects through requestWrite.
		try {
			initSocket();
			if (null != this.user)
				login(this.user);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void initSocket() throws IOException {
		// Opening with an address connects while still in blocking mode. Non-blocking mode applies
		// only to later reads and writes.
		SocketChannel sc = SocketChannel.open(new InetSocketAddress(
				serviceAddress, port));
		Selector selector = Selector.open();
		sc.configureBlocking(false);

		this.key = sc.register(selector, SelectionKey.OP_READ);
		this.initSelectorThread(selector);
	}

	private void initSelectorThread(final Selector selector) throws IOException {
		final SelectionKey selectorKey = this.key;
		Thread t = new Thread() {
			public void run() {
				try {
					// The loop ends when select reports no ready keys or when doRead throws, for
					// example on end of stream.
					while (selector.select() > 0) {
						for (Iterator<SelectionKey> iter = selector
								.selectedKeys().iterator(); iter.hasNext();) {
							SelectionKey readyKey = iter.next();
							// Removing the key from the selected set stops it being handled again
							// on the next select round.
							iter.remove();
							if (readyKey.isReadable()) {
								doRead(readyKey, (SocketChannel) readyKey
										.channel());
							}
						}
					}
				} catch (Throwable e1) {
					e1.printStackTrace();
				} finally {
					try {
						selectorKey.channel().close();
						selector.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							// Uses the same monitor as request(RmisRequest), so a reconnect never
							// runs alongside a synchronized write.
							synchronized (RmisNioClient.this) {
								if (!closed && selectorKey == key)
									initSocket();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * 执行读取操作
	 * 
	 * @param selectionKey
	 * @param channel
	 * @throws Exception
	 */
	public void doRead(SelectionKey selectionKey, SocketChannel channel)
			throws Exception {
		ByteBuffer bb = ByteBuffer.allocate(1024);
		StringBuilder str = new StringBuilder();
		int i = 0, count = 0;
		while ((i = channel.read(bb)) > 0) {
			count++;
			bb.flip();
			byte[] bs = new byte[i];
			bb.get(bs);
			str.append(new String(bs, "utf8"));
			bb.clear();
		}
		// Nothing read at all, including immediate end of stream, raises IOException. That ends
		// the select loop and triggers the reconnect path.
		if (count == 0)
			throw new IOException();
		String result = str.toString();
		// The attachment holds the unconsumed tail of the previous read. That tail is prepended so
		// a frame split across reads is rejoined.
		Object attach = selectionKey.attach(null);
		if (null != attach && attach instanceof String) {
			result = attach + result;
		}

		// With no listeners and a session already set, the text is only kept in the attachment,
		// unparsed, and grows with later reads.
		if (this.listeners.isEmpty() && null != session)
			selectionKey.attach(result);
		else {
			// For example, "0000000002&{}0000" (16 chars) gives length 2 and frame "{}". The
			// remaining "0000" is not longer than 10 chars, so it is attached for the next read.
			while (Length < result.length()) {
				int length = Integer.valueOf(result.substring(0, Length));
				if (result.length() < Length + 1 + length) {
					selectionKey.attach(result);
					break;
				}
				// Skips the separator at index 10 without checking that it is an ampersand.
				String s = result.substring(Length + 1, Length + 1 + length);
				try {
					StringReader sr = new StringReader(s);
					RmisResponse resp = gson.fromJson(sr, RmisResponse.class);
					String data = resp.getData();
					if (null != data) {
						byte[] decode = Base64.decode(data);
						if ("zip".equals(resp.getDatatype()))
							data = ZipUtils.unZipString(decode);
						else
							data = new String(decode, "utf8");
					}
					resp.setData(data);
					// A login response only updates session or loginError. Listeners are not told
					// about it.
					if (null != loginID && loginID.equals(resp.getId())) {
						if (!resp.isException())
							this.session = resp.getData();
						else
							this.loginError = resp.getData();
					} else {
						AsyncTask<RmisResponse, Void> task = new AsyncTask<RmisResponse, Void>() {

							@Override
							protected Void doInBackground(RmisResponse... params)
									throws Throwable {
								RmisResponse data = params[0];
								IRmisResultListener[] dest;
								// The listeners are copied under the Vector's lock, so listeners
								// added during dispatch do not affect this callback round.
								synchronized (listeners) {
									int size = listeners.size();
									dest = new IRmisResultListener[size];
									for (int i = 0; i < size; i++) {
										dest[i] = listeners.get(i);
									}
								}

								Throwable e = null;
								if (data.isException()) {
									String d = data.getData();
									// Session-missing and timeout codes trigger a fresh login and
									// leave e null. Listeners then receive exception with a null
									// Throwable.
									if (RmisConstants.Request_URI_NULL_ERROR.equals(d))
										e = new RmisResponseException("请求uri不能为空");
									else if (
									RmisConstants.Request_ID_NULL_ERROR.equals(d))
										e = new RmisResponseException("请求id不能为空");
									else if (RmisConstants.DATA_TYPE_ERROR.equals(d))
										e = new RmisResponseException(
												"请求数据格式必须是Base64编码");
									else if (RmisConstants.Request_Session_NULL_ERROR
											.equals(d)) {
										// session is null
										login(user);
									}
										
									else if (RmisConstants.Request_Session_TimeOut_ERROR
											.equals(d)) {
										login(user);
									} else {
										// Handles "ClassName&message" text. For example,
										// "java.lang.IllegalStateException&bad" becomes new
										// IllegalStateException("bad"). A class that cannot be
										// loaded or built leaves e null.
										int indexOf;
										if (d != null
												&& (indexOf = d.indexOf("&")) > 0) {
											String c = d.substring(0, indexOf);
											d = d.substring(indexOf+1);
											try {
												Class<?> cl = ClassForNameUtil
														.forName(c);
												if (RmisLoginException.class.isAssignableFrom(cl)) {
													login(user);
													e = new RmisLoginException(d);
												} else if (Throwable.class.isAssignableFrom(cl))
													e = (Throwable) cl.getConstructor(String.class)
															.newInstance(d);
											} catch (Exception e1) {
												e1.printStackTrace();
											}
										} else
											e = new RmisResponseException(d);
									}
								}

								for (IRmisResultListener listener : dest)
									try {
										if (data.isException())
											listener.exception(data.getId(), e);
										else
											listener.handler(data.getId(),
													data.getData());
									} catch (Throwable e1) {
										e1.printStackTrace();
									}
								return null;
							}

						};
						task.setParams(new RmisResponse[] { resp });
						handlerPool.putTask(task);
					}

				} catch (Throwable e) {
					e.printStackTrace();
				}
				// Advances past the frame even when parsing it failed, so one bad frame does not
				// block the ones after it.
				result = result.substring(Length + 1 + length);
			}
			selectionKey.attach(result);
		}
	}

	/**
	 * 发起请求，请求结果通过ResultListener类返回
	 */
	public String request(String uri, String data) throws Throwable {
		return this.request(uri, this.session, data);
	}

	/**
	 * 发起请求，请求结果通过ResultListener类返回.请求后请求结果对象的id和该方法返回的id一致
	 * 
	 * @param uri
	 *            请求的资源标识
	 * @param session
	 *            会话标识，如果创建于本服务器连接的会话，该参数必须填写。有登陆认证机制的可以不填写
	 * @param data
	 *            请求的数据，该数据原始类型最好是byte[],这样有利于Socket网络数据传输
	 * @return 请求结果对象的id。可以作为发起多个请求的结果唯一标识
	 */
	public String request(String uri, String session, String data)
			throws Throwable {
		RmisRequest request = new RmisRequest();
		request.setData(data);
		// Only marks the request for zipping. The compression itself happens in
		// request(RmisRequest).
		if (null != data && data.length() > 1024)
			request.setDatatype("zip");
		request.setId(UUID.randomUUID().toString());
		request.setSession(session);
		request.setUri(uri);
		return this.request(request);
	}

	/**
	 * The wait loop holds the monitor while polling once a second and re-sends login on every
	 * fifth pass. The login request itself passes straight through, since its uri is "login" and
	 * the lock is reentrant.
	 */
	public synchronized String request(RmisRequest request) throws Throwable {
		int waitCount = 1;
		while (null != this.user && null == session && !"login".equals(request.getUri())){
			if (null != loginError)
				throw new RmisLoginException(loginError.substring(loginError.indexOf("&") + 1));
			Thread.sleep(1000);
			if(waitCount++%5==0)
				this.login(user);
		}
		if (null == request.getSession())
			request.setSession(session);
			
		String data = request.getData();
		if (null != data) {
			if ("zip".equals(request.getDatatype()))
			{
				byte[] zip = ZipUtils.zipString(data);
				data = Base64.encode(zip);
			} else
				data = Base64.encode(data.getBytes("utf8"));
			request.setData(data);
		}
		this.requestWrite(gson.toJson(request));
		return request.getId();
	}

	private void requestWrite(String json) throws IOException {
		try {
			// The prefix counts the characters of json, matching how doRead slices the decoded
			// text.
			String str = getRmiSocketLength(json) + "&" + json;
			byte[] bs = str.getBytes("utf8");
			ByteBuffer bb = ByteBuffer.wrap(bs);
			if (null == key)
				throw new ClosedChannelException();
			SocketChannel channel = (SocketChannel) key.channel();
			while (bb.hasRemaining())
				channel.write(bb);
		} catch (IOException e) {
			if (closed)
				throw e;
			this.initSocket();
			// 再次发送
			this.requestWrite(json);
		}
	}

	/**
	 * 获得增加位数后的字符串长度
	 * 
	 * @param str
	 * @return
	 */
	public static String getRmiSocketLength(String str) {
		// For example, "abc" gives "3", sub 9 and "0000000003". A String length has at most ten
		// digits, so sub is never negative.
		String length = str.length() + "";
		int sub = Length - (length).length();
		length = ZERO_PADDING.substring(0, sub) + length;
		return length;
	}

	protected void finalize() throws Throwable {
		this.close();
		super.finalize();
	}

	public void close() {
		// Set before closing the channel, so neither the selector thread nor requestWrite
		// reconnects afterwards.
		closed = true;
		if (null != key)
			try {
				key.channel().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * 设置请求结果监听器
	 * 
	 * @param listener
	 */
	public void addResultListener(IRmisResultListener listener) {
		// Locks the same Vector monitor that doRead's listener copy uses.
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Id of the latest login request. doRead matches response ids against it to spot the login
	 * reply.
	 */
	private String loginID;
	private volatile String loginError;

	/**
	 * 用户登陆认证。 使用第一个认证的用户进行登陆
	 * 
	 * 如果有用户，并且在客户端初始化用户和密码，这个方法可以不和调用
	 * 
	 * @param user
	 * @throws Throwable
	 */
	public String login(LoginUser user) throws Throwable {
		if (null != user) {
			RmisRequest request = new RmisRequest();
			request.setData(this.gson.toJson(user));
			// Each call makes a new id and clears loginError, so replies to earlier logins are
			// ignored and older errors no longer stop request.
			loginID = UUID.randomUUID().toString();
			loginError = null;
			request.setId(loginID);
			request.setUri("login");
			return request(request);
		} else
			throw new RmisLoginException("登录用户和用户名不能为空");
	}

}
