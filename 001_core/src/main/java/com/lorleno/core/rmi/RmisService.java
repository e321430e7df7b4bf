/*
 * Wraps RmisServer with login sessions and an application callback. A request with uri login
 * stores a SessionCache under a token from the login handler, or under a random UUID, and returns
 * that token. When login checking is on, every other request must carry a known session. That
 * session is refreshed, and responses that earlier failed to reach it are resent on the current
 * socket before the callback runs. A timer task removes sessions idle longer than SessionTimeOut,
 * and writeScoketCahnel lets application code push a response to a channel outside the request
 * flow.
 */
package com.lorleno.core.rmi;

import com.google.gson.Gson;
import com.lorleno.core.rmi.login.IRmisLogin;
import com.lorleno.core.rmi.login.LoginUser;
import com.lorleno.core.rmi.login.RmisLoginException;
import com.lorleno.core.utils.json.base64.Base64;
import com.lorleno.core.utils.plain.StringUtils;
import com.lorleno.core.utils.timer.TimerTask;
import com.lorleno.core.utils.zip.ZipUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public final class RmisService {

	private final RmisServer server;
	private final Map<String, SessionCache> Session = new ConcurrentHashMap<String, RmisService.SessionCache>();
	/**
	 * Idle limit in milliseconds (60 seconds); the cleanup task compares it with
	 * SessionCache.lastTime.
	 */
	private int SessionTimeOut = 60 * 1000;
	private IRmisLogin LoginHandler;
	private IRmisHandler Handler;

	/**
	 * Demo that listens on port 6001 with login checking and echoes the uri, the session count and
	 * the data.
	 */
	public static void main(String[] args) {
		try {
			final RmisService service = RmisService.open(6001);
			service.setHandler(new IRmisHandler() {

				@Override
				public String invoke(String uri, String data) {
					return "收到请求" + uri + "\t当前session数" + service.Session.size() + "\t" + data;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private RmisService(int port, final boolean isValiLogin) throws IOException {

		TimerTask<Void, Void> task = new TimerTask<Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) throws Throwable {
				System.out.println("执行session清理");
				Iterator<String> iterator = Session.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					SessionCache cache = Session.get(key);
					// Runs every 10 seconds, so a session can live up to about 70 seconds after
					// its last request. Removing entries while iterating works because
					// ConcurrentHashMap iterators are weakly consistent.
					if (System.currentTimeMillis() - cache.lastTime > SessionTimeOut) {
						Session.remove(key);
					}
				}
				return null;
			}

			@Override
			protected long period() {
				return 10000;
			}

		};
		task.execute();

		server = new RmisServer(port) {

			@Override
			protected String handler(String session, String uri, String data) throws Throwable {
				// Login is handled before the session check, so it works without a session.
				if ("login".equals(uri)) {
					LoginUser user = RmisService.gson.fromJson(data, LoginUser.class);
					String s;
					if (null != LoginHandler) {
						// The returned token becomes the session key; ConcurrentHashMap rejects a
						// null key, so a null token ends in an exception response.
						s = LoginHandler.login(user);
					} else {
						s = UUID.randomUUID().toString();
					}
					SessionCache sc = new SessionCache(user);
					Session.put(s, sc);

					return s;
				}

				if (isValiLogin) {

					if (StringUtils.isEmpty(session, true)) {
						throw new RmisLoginException(RmisConstants.Request_Session_NULL_ERROR);
					}
					final SessionCache cache = Session.get(session);
					if (null == cache) {
						// An unknown token covers both expired sessions and sessions that were
						// never created.
						throw new RmisLoginException(RmisConstants.Request_Session_TimeOut_ERROR);
					}
					cache.refresh();

					RmisUtil util = RmisUtil.getInstance();
					// Responses that fail to write later in this request are queued on the
					// session, for the next request to resend.
					util.setExceptionListener(new IExceptionListener() {

						@Override
						public void handler(Throwable e, RmisResponse result) {
							if (null == result) {
								return;
							}
							synchronized (cache.response) {
								cache.response.add(result);
							}
						}
					});

					// Queued responses go to the current request's socket; a response that fails
					// to write stays in the list and is retried on the next request.
					synchronized (cache) {
						synchronized (cache.response) {
							Iterator<RmisResponse> iterator = cache.response.iterator();
							while (iterator.hasNext()) {
								RmisResponse item = iterator.next();
								try {
									RmisServer.writeScoketCahnel(util.getSocket(), item);
									iterator.remove();
								} catch (Exception e) {
								}

							}
						}
					}
				}

				if (null != Handler) {
					return Handler.invoke(uri, data);
				}
				// With no handler set, invoke reports this exception's class name and message as
				// the error data.
				throw new RmisException("服务端未处理");
			}
		};
	}

	public static final RmisService open(int port) throws IOException {
		// Login checking is on by default.
		return open(port, true);
	}

	public static final RmisService open(int port, boolean isValiLogin) throws IOException {
		return new RmisService(port, isValiLogin);
	}

	/**
	 * Synchronized setter that returns the previous handler, or null.
	 */
	public final synchronized IRmisLogin setLoginHandler(IRmisLogin loginHandler) {
		IRmisLogin old = this.LoginHandler;
		this.LoginHandler = loginHandler;
		return old;
	}

	public final synchronized IRmisHandler setHandler(IRmisHandler handler) {
		IRmisHandler old = this.Handler;
		this.Handler = handler;
		return old;
	}

	public static void writeScoketCahnel(SocketChannel channel, String id, String result) throws IOException {
		RmisResponse resp = new RmisResponse();
		String resultData = result;
		String datatype = "";
		// Results longer than 1024 characters are zipped and marked zip, so a 2000-character
		// result is sent zipped; shorter ones are Base64 of UTF-8 with an empty datatype.
		if (resultData.length() > 1024) {
			datatype = "zip";
		}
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

		resp.setId(id);
		resp.setDatatype(datatype);
		resp.setException(false);
		resp.setData(resultData);
		RmisServer.writeScoketCahnel(channel, resp);
	}

	private static final Gson gson = new Gson();

	static class SessionCache {

		long lastTime;
		LoginUser user;
		/**
		 * Responses waiting to be resent; guarded by synchronizing on the list itself.
		 */
		final List<RmisResponse> response = new ArrayList<RmisResponse>();

		public SessionCache(LoginUser user) {
			this.user = user;
			this.lastTime = System.currentTimeMillis();
		}

		void refresh() {
			this.lastTime = System.currentTimeMillis();
		}
	}
}
