/*
 * Keeps one TCP connection to a service and logs in as soon as it is built, storing the returned
 * session string for later requests. Each request is serialised to JSON with Gson and sent with a
 * ten-digit length prefix and an "&" separator. Its data is Base64 encoded and, when it is longer
 * than 1024 characters, zipped first. The reply is read back the same way and decoded according to
 * its datatype. All calls share the socket and streams through the synchronized requestWrite,
 * which reconnects and resends after an I/O error.
 */
package com.lorleno.core.rmi.client;

import com.google.gson.Gson;
import com.lorleno.core.rmi.RmisResponse;
import com.lorleno.core.rmi.login.IRmisLogin;
import com.lorleno.core.rmi.login.LoginUser;
import com.lorleno.core.utils.json.base64.Base64;
import com.lorleno.core.utils.plain.UUIDUtils;
import com.lorleno.core.utils.zip.ZipUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.UUID;

@Deprecated
public final  class RmisClient implements IRmisClient,IRmisLogin{

	private final Gson gson = new Gson();
	private final String serviceAddress;
	private final int port;
	private final LoginUser user;
	private Socket socket;
	private String session;
	private InputStream in;
	private OutputStream out;
	/**
	 * Counts socket initialisations; it is only used in the log line.
	 */
	private volatile int initsocketcount;
	/**
	 * Width of the decimal length field that starts every frame, both in requests and in replies.
	 */
	private static final int Length = 10;
	private static final String ZERO_PADDING = "0000000000";
	
	public static void main(String[] args) throws UnsupportedEncodingException {
		test();
		test1();
		
	}
	
	private static void test1() {
		RmisClient client = new RmisClient("127.0.0.1", 6001, "md", "<password>");
		for (int i = 0; i < 100; i++) {
			// Closing the socket on every tenth pass forces the next request through the
			// IOException path, which reconnects and resends while keeping the session from the
			// first login.
			if (i % 10 == 0) {
				try {
					client.socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			String data = client.session + ",请求session保留测试：\t\t"+i;
			try {
				String result = client.request("lbs", data);
				System.out.println(result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	protected static void test() {
		RmisClient client = new RmisClient("127.0.0.1", 6001, "md", "<password>");
		for (int i = 0; i < 1; i++) {
			try {
				
				String data = "7月30日电 据中国政府网消息，国务院日前印发《国务院关于进一步推进户籍制度改革的意见》。意见指出，建立城乡统一的户口登记制度。取消农业户口与非农业户口性质区分和由此衍生的蓝印户口等户口类型，统一登记为居民户口，体现户籍制度的人口登记管理功能。意见要求，建立与统一城乡户口登记制度相适应的教育、卫生计生、就业、社保、住房、土地及人口统计制度。意见要求，有效解决户口迁移中的重点问题。认真落实优先解决存量的要求，重点解决进城时间长、就业能力强、可以适应城镇产业转型升级和市场竞争环境的人员落户问题。不断提高高校毕业生、技术工人、职业院校毕业生、留学回国人员等常住人口的城镇落户率。7月30日电 据中国政府网消息，国务院日前印发《国务院关于进一步推进户籍制度改革的意见》。意见指出，建立城乡统一的户口登记制度。取消农业户口与非农业户口性质区分和由此衍生的蓝印户口等户口类型，统一登记为居民户口，体现户籍制度的人口登记管理功能。意见要求，建立与统一城乡户口登记制度相适应的教育、卫生计生、就业、社保、住房、土地及人口统计制度。意见要求，有效解决户口迁移中的重点问题。认真落实优先解决存量的要求，重点解决进城时间长、就业能力强、可以适应城镇产业转型升级和市场竞争环境的人员落户问题。不断提高高校毕业生、技术工人、职业院校毕业生、留学回国人员等常住人口的城镇落户率。";
				String result = client.request("lbs", data);
				System.out.println(result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	



	public RmisClient(String serviceAddress,int port,String userName,String password){
		this(serviceAddress,port,new LoginUser(userName, password));
	}
	
	public RmisClient(String serviceAddress,int port,LoginUser user){
		super();
		this.serviceAddress = serviceAddress;
		this.port = port;
		this.user = user;
		// Connects and logs in at once; failures are only printed, so construction succeeds even
		// when the server is unreachable, leaving a null socket or a null session.
		init();
	}
	
	private void init(){
		initSocket();
		try {
			this.session = login(user);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private void initSocket() {
		System.out.println("init socket count:"+initsocketcount++);
		// The old socket is closed first, so if the new connection fails the field still holds a
		// closed socket, which requestWrite checks to decide whether to rethrow or retry.
		if (null != this.socket) {
			try {
				this.socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			this.socket = new Socket(this.serviceAddress, this.port);
			// Reads wait at most 30 seconds; a timeout is an IOException, so requestWrite then
			// reconnects and resends.
			this.socket.setSoTimeout(30000);
			this.out = socket.getOutputStream();
			this.in = socket.getInputStream();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Left-pads the character count to ten digits; for example, a 123-character string gives
	 * "0000000123".
	 */
	public static String getRmiSocketLength(String str) {
		String length = str.length() + "";
		int sub = Length - length.length();
		length = ZERO_PADDING.substring(0, sub) + length;
		return length;
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.close();
		super.finalize();
	}
	
	public void close(){
		if (null != this.socket) {
			try {
				this.socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String request(String uri, String data) throws Throwable {
		return request(uri, this.session, data);
	}

	@Override
	public String request(String uri, String session, String data)
			throws Throwable {
		RmisRequest request = new RmisRequest();
		request.setData(data);
		// Longer payloads are only flagged here; request(RmisRequest) does the zipping.
		if(null!=data && data.length()>1024){
			request.setDatatype("zip");
		}
		request.setId(UUID.randomUUID().toString());
		request.setSession(session);
		request.setUri(uri);
		return request(request);
	}

	@Override
	public String request(RmisRequest request) throws Throwable {
		// Replaces the request's data in place with its Base64 form, zipping it first when
		// datatype is "zip", then sends the whole request as JSON.
		String data = request.getData();
		if(null!=data){
			if("zip".equals(request.getDatatype())){
				byte[] zip = ZipUtils.zipString(data);
				data = Base64.encode(zip);  
			}else{
				data = Base64.encode(data.getBytes("utf8")); 
			}
			request.setData(data);
		}
		return requestWrite(gson.toJson(request));
	}
	

	/**
	 * Synchronized because every call shares one socket and stream pair; each call writes a frame
	 * and reads its reply before another call can start.
	 */
	protected synchronized String requestWrite(String request)
			throws Throwable {
		if (null != this.socket) {
			try {
				String str = request;
				// 报文格式：10位长度 + "&" + 内容
				str = getRmiSocketLength(str) + "&" + str;
				this.out.write(str.getBytes("utf8"));
				this.out.flush();
				StringBuilder result = new StringBuilder();
				byte bytes[] = new byte[1024];
				int length = -1;
				int size = -1;
				// Reads in 1024-byte chunks; the first chunk longer than ten characters supplies
				// the length, and Length + 1 skips those ten digits plus the "&". Reading stops
				// when the collected text reaches that length or the stream ends.
				while ((size = in.read(bytes)) != -1) {
					byte[] r = Arrays.copyOf(bytes, size);
					str = new String(r, "utf8");
					if (str.length() > Length && -1 == length) {
						length = Integer.valueOf(str.substring(0, Length));
						str = str.substring(Length + 1);
					}
					result.append(str);
					// For example, a reply "0000000020&" followed by 20 characters stops as soon
					// as those 20 characters are appended.
					if (length > -1 && result.length() >= length) {
						break;
					}
				}
				try {
					str = result.toString();
					StringReader sr = new StringReader(str);
					System.out.println("收到服务端数据："+str);
					RmisResponse resp = gson.fromJson(sr,
							RmisResponse.class);
					String data = resp.getData();
					if(null!=data){
						System.out.println(data.length());
					}
					if(null!=data){
						// Mirrors the request side: Base64 decoding first, then unzipping when
						// datatype is "zip", otherwise plain UTF-8.
						byte[] decode = Base64.decode(data);
						if("zip".equals(resp.getDatatype())){
							data = ZipUtils.unZipString(decode);
						}else{
							data = new String(decode,"utf8");
						}
					}
					// A server-side exception carries its message in data; both this exception and
					// any parse or decode failure leave through the catch below, wrapped in
					// RmisResponseException.
					if(resp.isException()){
						throw new RmisResponseException(data);
					}
					return data;
				} catch (Throwable e) {
					throw new RmisResponseException(e);
				}
			} catch (IOException e) {
				// On an I/O failure the socket is rebuilt and the same frame is resent; if
				// reconnecting failed, the socket stays closed and the original error is rethrown.
				initSocket();
				if (this.socket.isClosed()) {
					throw e;
				}
				return requestWrite(request);
			}
		} else {
			throw new ConnectException("无法连接服务端 " + serviceAddress + ":" + port);
		}
	}


	@Override
	public void addResultListener(IRmisResultListener listener) {
		
	}


	@Override
	public String login(LoginUser user) throws Throwable {
		// Sends the user as JSON under uri "login" with the empty UUID as id and no datatype, so
		// the data is Base64 encoded without zipping; the decoded reply becomes the session that
		// request(uri, data) uses.
		RmisRequest request = new RmisRequest();
		request.setData(gson.toJson(user));
		request.setId(UUIDUtils.getEmptyUUID().toString());
		request.setUri("login");
		return request(request);
	}

}
