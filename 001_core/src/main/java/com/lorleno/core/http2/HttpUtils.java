/*
 * Sends one HttpSerializableObject to a fixed URL as a UTF-8 JSON POST body and turns the reply
 * body back into an HttpSerializableObject. invoke writes and closes the body before reading the
 * status, accepts only status 200, and reads the whole reply before parsing it. Timeouts, refused
 * connections and unknown hosts become HttpException codes. The connection is closed again on
 * every path.
 */
package com.lorleno.core.http2;

import com.lorleno.core.utils.json.JSONConvertor2;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

/**
 * 以POST方式(UTF-8)发送HttpSerializableObject的JSONConvertor2信封，并解析服务端返回的信封
 */
public class HttpUtils implements HttpInvoke {

	private final String url;
	/**
	 * Milliseconds, applied both to connecting and to each blocking read, so a slow but steady
	 * reply is not cut off at 10 seconds in total.
	 */
	private int timeOut = 10000;

	/**
	 * @param url
	 *            服务地址
	 * @param path
	 *            追加在服务地址后的路径，可为""
	 */
	public HttpUtils(String url, String path) {
		this.url = url + path;
	}

	/**
	 * 连接和读取的超时时间，单位毫秒
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	@Override
	public HttpSerializableObject invoke(HttpSerializableObject request)
			throws HttpException, Throwable {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(timeOut);
			conn.setReadTimeout(timeOut);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

			OutputStream out = conn.getOutputStream();
			out.write(JSONConvertor2.serializable(request).toString().getBytes("UTF-8"));
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			// Any status but 200 is refused, other 2xx codes included; this HttpException is not
			// caught below and reaches the caller unchanged.
			if (HttpURLConnection.HTTP_OK != code) {
				throw new HttpException(HttpException.REQUEST_REFUSE, "请求被拒绝：" + code);
			}
			StringBuilder sb = new StringBuilder();
			Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
			try {
				char[] cs = new char[1024];
				int i;
				while ((i = reader.read(cs)) != -1) {
					sb.append(cs, 0, i);
				}
			} finally {
				reader.close();
			}
			// The whole body must be one JSON object, or org.json's exception passes out as it is.
			return (HttpSerializableObject) JSONConvertor2.unAutoSerializable(
					new JSONObject(sb.toString()), HttpSerializableObject.class);
		} catch (SocketTimeoutException e) {
			throw new HttpException(HttpException.TIMEOUT, "请求超时：" + url);
		} catch (ConnectException e) {
			throw new HttpException(HttpException.CONNECTION_ERROR, "连接失败：" + url);
		} catch (UnknownHostException e) {
			throw new HttpException(HttpException.CONNECTION_ERROR, "连接失败：" + url);
		} finally {
			conn.disconnect();
		}
	}
}
