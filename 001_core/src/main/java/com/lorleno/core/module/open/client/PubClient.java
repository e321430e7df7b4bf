/*
 * Client for a remote HTTP API protected by a token. It logs in through /gettoken and keeps the
 * returned access token in a field shared by every call on the instance, then adds that token as
 * access_token to each GET or POST. Responses are parsed from JSON into the caller's class. A
 * result code of 4 triggers a fresh login and a repeat of the same call until the retry count runs
 * out.
 */
package com.lorleno.core.module.open.client;

import com.lorleno.core.module.open.JsonUtils;
import com.lorleno.core.module.open.impl.DefaultResult;
import com.lorleno.core.module.open.impl.GetTokenResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 公共请求(含gettoken)
 */
public class PubClient {

	private final String url;

	private final String username;

	private final String password;

	private String token;
	
	private int timeout = 60000;// 一分钟

	public PubClient(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	/**
	 * Logs in on every call and replaces the cached token only when the result code is 0; any
	 * other code is raised as a PubException built from the result. Both credentials are
	 * URL-encoded as UTF-8.
	 */
	public String getTokenFromRemote() throws IOException {
		URL url = new URL(this.url
				+ String.format("/gettoken?username=%s&password=%s", URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8")));

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setRequestMethod("GET");
		conn.setDoInput(true);

		try {
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
				GetTokenResult result = JsonUtils.fromJson(conn.getInputStream(),
						GetTokenResult.class);
				switch (result.getResultCode()) {
				case 0:
					this.token = result.getAccessToken();
					break;
				default:
					throw new PubException(result);
				}
			}
		} finally {
			closeConn(conn);
		}

		return token;
	}

	/**
	 * 获取登录token(需要通过getTokenFromRemote()获取)
	 * 
	 * @return token
	 */
	public String getToken() throws IOException {
		// The second null check inside the lock stops concurrent first callers from each logging
		// in.
		if (null == token) {
			synchronized (this) {
				if (null == token) {
					this.token = getTokenFromRemote();
				}
			}
		}
		return this.token;
	}

	/**
	 * 发送GET请求
	 */
	public <T> T requestGET(Class<T> resultClass, String method, Map<String, String> params)
			throws IOException {
		// A retry count of 3 allows up to three token refreshes, so at most four requests are
		// sent.
		return requestGET(resultClass, method, params, 3);
	}

	public <T> T requestGET(Class<T> resultClass, String method, Map<String, String> params,
			int retry) throws IOException {
		URL url = new URL(getRequestUrl(method, params));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		
		// With the default 60000 ms, reads may take 40000 ms and connecting may take 20000 ms.
		conn.setReadTimeout(getTimeout() * 2 / 3);
		conn.setConnectTimeout(getTimeout() / 3);

		try {
			int responseCode = conn.getResponseCode();
			// The thrown PubException carries the HTTP status as its code, for example 500.
			if (HttpURLConnection.HTTP_OK != responseCode) {
				PubException e = new PubException("网络错误：" + responseCode);
				e.setCode(responseCode);
				throw e;
			}
			T result = JsonUtils.fromJson(conn.getInputStream(), resultClass);
			// Only results that extend DefaultResult carry a code to check; other types are
			// returned as parsed.
			if (null != result && result instanceof DefaultResult) {
				switch (((DefaultResult) result).getResultCode()) {
				case 4:
					// The decrement happens after the check: with retry 3 the check passes and the
					// next call gets 2; at 0 the result with the stale token goes back to the
					// caller.
					if (retry-- > 0) {
						// Refreshing the shared token first lets getRequestUrl build the repeat
						// call with the new value.
						getTokenFromRemote();
						return requestGET(resultClass, method, params, retry);
					} else {
						return result;
					}
				default:
					return result;
				}
			} else {
				return result;
			}
		} finally {
			closeConn(conn);
		}
	}

	/**
	 * 获取请求的URL
	 */
	public String getRequestUrl(String method, Map<String, String> params) throws IOException {
		// Keys are appended as given while values are URL-encoded, so {q=a b} adds &q=a+b;
		// getToken may trigger the first login here.
		String url = this.url
				+ String.format("/" + method + "?access_token=%s", getToken());
		if (null != params) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				url += "&" + e.getKey() + "=" + URLEncoder.encode(e.getValue(), "UTF-8");
			}
		}
		return url;
	}

	protected void closeConn(HttpURLConnection conn) {
		// disconnect closes the socket with its streams; taking a stream after it would send the request again
		conn.disconnect();
	}

	public <T extends DefaultResult> T invoke(Class<T> resultClass, String method, Request request)
			throws IOException {
		return request(resultClass, method, request, 3);
	}

	public <T extends DefaultResult> T request(Class<T> resultClass, String method, Request request,
			int retry) throws IOException {
		// Parameters travel in the JSON body, so only the token goes in the query string.
		URL url = new URL(this.url + String.format("/" + method + "?access_token=%s", getToken()));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		
		conn.setReadTimeout(getTimeout());
		// With the default 60000 ms, connecting may take 78000 ms.
		conn.setConnectTimeout((int)(getTimeout() * 1.3) );

		try {

			String json = JsonUtils.toJson(request);
			// The request is sent as UTF-8 JSON, and it must be written before the status is read.
			conn.getOutputStream().write(json.getBytes("utf8"));
			conn.getOutputStream().flush();

			int responseCode = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != responseCode) {
				PubException e = new PubException("网络错误：" + responseCode);
				e.setCode(responseCode);
				throw e;
			}

			T result = JsonUtils.fromJson(conn.getInputStream(), resultClass);
			switch (result.getResultCode()) {
			case 4:
				if (retry-- > 0) {
					getTokenFromRemote();
					return request(resultClass, method, request, retry);
				} else {
					return result;
				}
			default:
				return result;
			}
		} finally {
			closeConn(conn);
		}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}
}
