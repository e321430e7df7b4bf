package com.lorleno.core.client;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * RMI 远程调用socket客户端
 * 
 * 请求报文：消息体长度（10位）&消息体（json） <br/>
 * 消息体长度：即 json对象按utf8编码后的字节数（长度不足前面补0）<br/>
 * 对象格式：{url:"service url 地址",user:"调用用户名",pw:"调用用户密码",param:"调用参数（Json）"
 * }
 * 
 * 返回报文：消息体长度（10位）&消息体，消息体前37位之后为调用结果
 */
@Deprecated
public final class RmiSocketClient implements IRmiSocketClient {

	private final String serviceAddress;
	private final int port;
	private final String userName;
	private final String password;

	private Socket socket;
	private InputStream in;
	private OutputStream out;

	/**
	 * Counts connection attempts. It is only used in the log line of initSocket.
	 */
	private volatile int initsocketcount;

	public static void main(String args[]) {
		RmiSocketClient client = new RmiSocketClient("127.0.0.1", 6001, "md",
				"PASSWORD");
		for (int i = 0; i < 100; i++) {
			try {
				String result = client.request("lbs",
						"request lkjdskklfsldkflk有没有收到@#&pdjafoj");
				System.out.println(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public RmiSocketClient(String serviceAddress, int port, String userName,
			String password) {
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
	 * Closes any previous socket before opening a new one. Connect failures are only printed, so
	 * socket keeps its old value, which is null on a first failure.
	 */
	private void initSocket() {
		System.out.println("init socket count:" + initsocketcount++);
		if (null != socket) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			socket = new Socket(serviceAddress, port);
			// Ten-minute read timeout. A SocketTimeoutException is an IOException, so request
			// reconnects and resends.
			socket.setSoTimeout(10 * 60 * 1000);
			out = socket.getOutputStream();
			in = socket.getInputStream();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final synchronized String request(String url, String param)
			throws Exception {
		// Returns null if no socket could be opened; a client whose first connect failed tries
		// again here. The method is synchronized so only one exchange uses the shared streams at
		// a time.
		if (null == socket) {
			initSocket();
		}
		if (null != socket) {
			try {
				// 构建消息体json对象
				StringBuilder s = new StringBuilder();
				s.append("{");
				s.append(append("url", url));
				s.append(",");
				s.append(append("user", userName));
				s.append(",");
				s.append(append("pw", password));
				s.append(",");
				s.append(append("param", param));
				s.append("}");

				// 报文整理 ，消息体长度+&+消息体
				String str = s.toString();
				// A frame is the ten-digit body length, '&', then the body. For example, a
				// 42-character body is sent as "0000000042&{...}".
				str = getRmiSocketLength(str) + "&" + str;

				// 发出
				out.write(str.getBytes("utf8"));
				out.flush();

				// 接受返回数据
				int size;
				StringBuilder result = new StringBuilder();
				byte[] bs = new byte[1024];

				// 消息体内容长度
				int length = -1;
				while ((size = in.read(bs)) != -1) {
					byte b[] = Arrays.copyOf(bs, size);
					// 一个字节一个字符, 消息收齐后再按utf8解码
					str = new String(b, "ISO-8859-1");

					// 获取消息体长度（前10个字符代表总长度）
					if (str.length() > Length && -1 == length) {
						length = Integer.valueOf(str.substring(0, Length));
						str = str.substring(Length + 1);
					}

					result.append(str);

					// Stops once the declared number of bytes has arrived. End of stream also
					// ends the loop.
					if (length > -1 && result.length() >= length) {
						break;
					}
				}

				str = new String(result.toString().getBytes("ISO-8859-1"), "utf8");
				// The body holds 37 characters (Length + Length + 17) before the call result.
				// Anything shorter is an error.
				if (str.length() < (Length + Length + 17)) {
					throw new Exception("request server error");
				}

				return str.substring((Length + Length + 17));

			} catch (IOException e) {
				// Reconnects and sends the same request again; if the reconnect fails the error is thrown.
				initSocket();
				if (socket.isClosed()) {
					throw e;
				}
				return request(url, param);
			}
		}
		return null;
	}

	/**
	 * The value is embedded as-is when it parses as a JSON object or array. Otherwise it is
	 * quoted as a JSON string, so append("url", "lbs") gives "url":"lbs".
	 */
	static String append(String name, String value) {
		String str = JSONObject.quote(value);
		try {
			str = new JSONObject(value).toString();
		} catch (JSONException e) {
			try {
				str = new JSONArray(value).toString();
			} catch (JSONException e1) {
			}
		}
		return "\"" + name + "\":" + str;
	}

	private static final int Length = 10;

	private static final String ZERO_PADDING = "0000000000";

	/**
	 * Left-pads the string's UTF-8 byte count to ten digits. An int has at most ten digits, so sub
	 * is never negative.
	 */
	public static String getRmiSocketLength(String str) {
		String length = str.getBytes(StandardCharsets.UTF_8).length + "";
		int sub = (Length - length.length());
		length = ZERO_PADDING.substring(0, sub) + length;
		return length;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public void close() {
		if (null != socket) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
