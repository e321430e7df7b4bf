/*
 * Dispatches JSON socket requests to ISocketRmi handler classes registered by url. handle parses
 * id, url, user, pw and param, logs in a RemoteSession with that user, creates a new instance of
 * the mapped class and returns its reply. Every outcome, success or error text, is prefixed with
 * the request id and an ampersand. The user name is exposed to handlers through the UserName
 * thread local for the duration of the call.
 */
package com.lorleno.core.server.rmi.socket;

import com.lorleno.core.server.Application;
import com.lorleno.core.server.remote.IRmiUser;
import com.lorleno.core.server.remote.RemoteSession;
import com.lorleno.core.server.rmi.RmiService;
import org.json.JSONException;
import org.json.JSONObject;
import com.lorleno.core.utils.plain.UUIDUtils;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.concurrent.ConcurrentHashMap;

public class SocketRmi implements ISocketRmi {

	private static final ConcurrentHashMap<String, Class<? extends ISocketRmi>> map = new ConcurrentHashMap<String, Class<? extends ISocketRmi>>();

	/**
	 * A later registration for the same url replaces the earlier class.
	 */
	public static final void addSocketRmi(String url, Class<? extends ISocketRmi> c) {
		map.put(url, c);
	}

	/**
	 * 权限注册账户名
	 */
	public static final ThreadLocal<String> UserName = new ThreadLocal<String>();

	public static void main(String[] args) {
		try {
			new RmiSocketService(6001);
			RmiService.addUser(new Application.RemoteUser("md", "PASSWORD"));
			map.put("lbs", SocketRmi.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * url添加无限制,如果有性能问题就需要检讨url的实现接口.
	 * json字段 id=guid&param={}&user=&pw=&url=&<br/>
	 */

/*
正常返回
guid&
{"fsdfsd":"fsdfs"}

错误返回
guid&errorformat
*/
	
	/**
	 * 处理一次请求并返回结果
	 */
	final static String handle(final String msg) {
		String id = null;
		RemoteSession rs = null;
		try{
			try {
				JSONObject j = new JSONObject(msg);
				id = getString(j, "id");
				final String url = getString(j, "url");
				final String userName = getString(j, "user");
				final String password = getString(j, "pw");

				UserName.set(userName);
				// A missing param key throws JSONException and yields the format error reply.
				Object param = j.get("param");
				rs = new RemoteSession();
				try {
					rs.login(new IRmiUser() {
						private static final long serialVersionUID = 1L;

						public String getUsername() {
							return userName;
						}

						public String getPassword() {
							return password;
						}
					});
				} catch (RemoteException e) {
					e.printStackTrace();
					return getResultId(id) + "login error!";
				}
				Class<? extends ISocketRmi> c =
					map.get(url);
				if (c == null) {
					return getResultId(id) + "not find url interface implement!";
				}
				try {
					ISocketRmi rmi = c.newInstance();
					// param is passed as its JSON text, so an object param arrives in serialized
					// form.
					return getResultId(id) + rmi.handler(param.toString());
				} catch (Exception e) {
					return getResultId(id) + "handler exception:" + e.getMessage();
				}
			} catch (JSONException e) {
				return getResultId(id) + "format error!";
			}
		}finally {
			if (rs != null) {
				rs.invalidate();
			}
			// Pool threads are reused, so the session is ended and the thread local cleared even
			// on early returns.
			UserName.remove();
		}
	}

	private static String getResultId(String id){
		// An id that is absent or not 36 characters long, as after a parse failure, is replaced by
		// the empty UUID so the reply still has an id field.
		if (id == null || id.length() != 36) {
			id = UUIDUtils.getEmptyUUID().toString();
		}
		return id+"&";
	}

	private static String getString(JSONObject j, String key)
			throws JSONException {
		return j.has(key) ? j.getString(key) : null;
	}

	public String handler(String param) {
		return "收到请求，request：" + param;
	}

}
