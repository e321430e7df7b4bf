package com.lorleno.core.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * RMI 远程调用socket客户端2
 * 
 * 请求报文：消息体长度（10位）&消息体（json） <br/>
 * 消息体长度：即 json对象按utf8编码后的字节数（长度不足前面补0）<br/>
 * 对象格式：{url:"service url 地址",user:"调用用户名",pw:"调用用户密码",id:"事件ID（36位）",param:"调用参数（Json）"
 * }
 * 
 * 返回报文：消息体长度（10位）&消息体，消息体为事件ID（36位）+分隔符+调用结果
 */
@Deprecated
public final class RmiSocketClient2 implements IRmiSocketClient {

	/**
	 * Shared by all instances. Each constructor records its user name and password here.
	 */
	private final static ConcurrentHashMap<String, String> passwords = new ConcurrentHashMap<String, String>();

	private final String serviceAddress;
	private final int port;
	private final String userName;
	private final String password;

	private Selector selector;

	private SelectionKey key;

	private Thread thread;

	private IRmiSocketResultListener listener;

	public static void main(String args[]) {
		RmiSocketClient2 client = new RmiSocketClient2("127.0.0.1", 6001, "md", "PASSWORD");
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		final CountDownLatch replies = new CountDownLatch(100);
		for (int i = 0; i < 100; i++) {
			try {
				String result = client.request("lbs", "request lkjdskklfsldkflk有没有收到@#&pdjafoj");
				System.out.println(result);
			} catch (Exception e) {
				e.printStackTrace();
			}

			client.setResultListener(new IRmiSocketResultListener() {
				public void handler(String uuId, String result) {
					System.out.println("ok\t\t\t\\tid:" + uuId + "\t" + result);
					replies.countDown();
				}

				public void doException(String uuId, Throwable e) {
					e.printStackTrace();
					replies.countDown();
				}
			});
		}
		// 等待返回, 读线程是守护线程
		try {
			replies.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	public RmiSocketClient2(String serviceAddress, int port, String userName, String password) {
		passwords.put(userName, password);
		this.serviceAddress = serviceAddress;
		this.port = port;
		this.userName = userName;
		this.password = password;
		init();
	}

	private void init() {
		initSocket();
	}

	/**
	 * Connecting and reading run on a daemon thread, so the constructor returns before key is set.
	 * Requests made before then return null. A reconnect drops the old key first.
	 */
	private void initSocket() {
		key = null;
		Thread t = new Thread() {
			public void run() {
				try {
					selector = Selector.open();
					SocketChannel sc = SocketChannel
							.open(new InetSocketAddress(serviceAddress, port));
					sc.configureBlocking(false);
					key = sc.register(selector, SelectionKey.OP_READ);
					// The thread ends as soon as a select returns with no ready keys.
					while (selector.select() > 0) {
						Iterator<SelectionKey> iter = selector.selectedKeys()
								.iterator();
						while (iter.hasNext()) {
							SelectionKey k = iter.next();
							// Removing the key from the selected set keeps it from being handled
							// again on the next select.
							iter.remove();
							try {
								if (k.isReadable()) { // Read
									SocketChannel channel = (SocketChannel) k
											.channel();
									doRead(k, channel);
								}
							} catch (Exception e) {
								// A failed read closes the channel. key still refers to it, so the
								// next write fails and triggers initSocket.
								e.printStackTrace();
								k.channel().close();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
		thread = t;

	}

	/**
	 * 读数据
	 * 
	 * @param k
	 * @throws Exception
	 */
	public void doRead(SelectionKey k, SocketChannel channel) throws Exception {

		// 读取socket数据
		ByteBuffer bb = ByteBuffer.allocate(1024);
		StringBuilder str = new StringBuilder();
		int i;
		// Drains only what the non-blocking channel holds now. read returns 0 once nothing more is
		// buffered, and -1 at the end of the stream.
		while ((i = channel.read(bb)) > 0) {
			bb.flip();
			byte[] bs = new byte[i];
			bb.get(bs);
			// 一个字节一个字符, 消息收齐后再按utf8解码
			str.append(new String(bs, "ISO-8859-1"));
			bb.clear();
		}
		String result = str.toString();
		System.out.println(new Date().toString() + "\t result:" + new String(result.getBytes("ISO-8859-1"), "utf8"));
		// Takes and clears text left from the previous read, so a frame split across reads is
		// joined again.
		Object attach = k.attach(null);
		if (null != attach && attach instanceof String) {
			result = attach + result;
		}

		// Without a listener nothing is parsed, and all received text keeps accumulating on the
		// key.
		if (null == listener) {
			k.attach(result);
		} else {

			// 解析数据
			for (int length = 0; Length < (result.length()); result = result
					.substring(Length + 1 + length)) {

				length = Integer.valueOf(result.substring(0, Length));

				// An incomplete frame stays on the key until more data arrives.
				if (result.length() < (1 + Length + length)) {
					k.attach(result);
					break;
				}

				String s = new String(result.substring(Length + 1, (Length + 1 + length)).getBytes("ISO-8859-1"), "utf8");
				// The body is a 36-character event ID, one separator character, then the result.
				// For example, a 45-character body leaves 8 characters of content.
				if (s.length() < 37) {
					listener.doException(null, new Exception(
							"request server error"));
				} else {
					String id = s.substring(0, 36);
					String content = s.substring(37);
					// 将解析完成的数据通知客户端 处理
					try {
						// A throw from the handler goes to doException with this frame's ID, and
						// parsing continues with the next frame.
						listener.handler(id, content);
					} catch (Throwable e) {
						listener.doException(id, e);
					}

				}
			}
			// 不足10位的长度头同样留到下次读取
			k.attach(result);
		}
		// 服务端已关闭连接
		if (i < 0) {
			channel.close();
			k.cancel();
		}
		return;
	}

	/**
	 * 数据处理器
	 * 
	 * @param listener
	 */
	public void setResultListener(IRmiSocketResultListener listener) {
		this.listener = listener;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final synchronized String request(String url, String param)
			throws Exception {
		// 生命周期ID
		String id = UUID.randomUUID().toString();

		// A random UUID string is always 36 characters, so it passes the check below. The ID is
		// returned; the result arrives later through the listener.
		return request(id, url, param);
	}

	/**
	 * 发起请求
	 * 
	 * @param id
	 * @param url
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public final synchronized String request(String id, String url,
			String param) throws Exception {
		// Replies split the ID at a fixed 36 characters, so any other length is rejected.
		if (null != id && 36 == id.length()) {

			// key is null until the background thread registers the channel, and then null is
			// returned. If that thread has ended without a channel, the request connects again.
			if (null != key && null != key.channel()) {
				SocketChannel channel = (SocketChannel) key.channel();

				try {

					// 构建消息体json对象
					StringBuilder s = new StringBuilder();
					s.append("{");
					s.append(RmiSocketClient.append("url", url));
					s.append(",");
					s.append(RmiSocketClient.append("user", userName));
					s.append(",");
					s.append(RmiSocketClient.append("pw", password));
					s.append(",");
					s.append(RmiSocketClient.append("id", id));
					s.append(",");
					s.append(RmiSocketClient.append("param", param));
					s.append("}");

					// 报文整理 ，消息体长度+&+消息体
					String str = s.toString();
					str = getRmiSocketLength(str) + "&" + str;

					// 发出
					byte[] bs = str.getBytes("utf8");
					ByteBuffer bb = ByteBuffer.wrap(bs);
					while (bb.hasRemaining()) {
						channel.write(bb);
					}

					return id;

				} catch (IOException e) {
					// Reconnection runs asynchronously. The retry sends the same ID once the new
					// channel is registered, and returns null before then.
					initSocket();

					return request(id, url, param);
				}
			} else if (!thread.isAlive()) {
				initSocket();
			}
		} else {
			throw new Exception(
					"指定ID不合法！指定事件ID（UUID字符串或36位长度字符串）。注意必须是36位长度");
		}
		return null;
	}

	private static final int Length = 10;

	// 与RmiSocketClient使用同一长度格式
	public static String getRmiSocketLength(String str) {
		return RmiSocketClient.getRmiSocketLength(str);
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public void close() {
		// Does nothing if the channel was never registered.
		if (null != key) {
			try {
				key.channel().close();
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
