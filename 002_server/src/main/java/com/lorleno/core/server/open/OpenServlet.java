/*
 * Serves the open API over HTTP. The last path segment picks a registered IOpenService class, and
 * the request's key and IP are checked through the optional IOpenUserHandler. The service's return
 * value is written back as JSON with a result code. handler binds an OpenHelper to the thread
 * around the call, and doHandler instantiates and runs the service.
 */
package com.lorleno.core.server.open;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleno.core.utils.plain.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 开放api接口连接点<br>
 * 请求路径的最后一段为方法名，后接请求参数<br>
 * 返回数据是一个json字符串<br>
 * { result:"0表示成功", data:"返回数据(没有数据没有该属性)" } result "0"
 * 表示成功，其他请查看下面的异常数据，如果是0或者以外的数字是请参照实现方法当前的描述，如下<br>
 * 一般错误<br>
 * -1:未找到方法<br>
 * -2:方法执行时发生了异常<br>
 * -3:没有权限<br>
 * -4:不允许这个IP连接<br>
 * 具体方法错误<br>
 * 其他结果:请参照实现方法当前的描述<br>
 */
public class OpenServlet extends HttpServlet {

	private static final long serialVersionUID = 1657005315411067201L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		req.setCharacterEncoding("utf8");
		resp.setCharacterEncoding("utf8");
		String uri = req.getRequestURI();
		// Everything after the last slash, e.g. "/open/getUser" gives "getUser". A trailing slash
		// gives "", which finds nothing unless "" was registered.
		final String action = uri.substring(uri.lastIndexOf("/") + 1);
		Class<? extends IOpenService> openService = OpenHelper.OpenServices
				.get(action);
		JsonObject json = new JsonObject();
		if (openService == null) {
			json.addProperty("result", "-1");
		} else {
			handler(req, openService, json);
		}
		// A JSON body is written on every path, including failures, which are reported only
		// through the result code.
		PrintWriter writer = resp.getWriter();
		writer.write(json.toString());
		writer.flush();
	}

	protected void handler(final HttpServletRequest req,
			Class<? extends IOpenService> openService, JsonObject result) {
		// 验证权限
		final String key = req.getParameter("key");
		OpenHelper helper = new OpenHelper() {

			@Override
			public String getRequestUserKey() {
				return key;
			}

			@Override
			public HttpServletRequest getHttpServletRequest() {
				return req;
			}
		};
		// 让整个方法执行时都可以取到当前请求的数据
		OpenHelper.threadLocal.set(helper);
		// The returns below still pass through finally, so the thread binding is always removed.
		try {
			IOpenUserHandler userHandler = OpenHelper.OpenUserHandler;
			if (userHandler == null) {// 没有设置验证，直接执行
				doHandler(req, key, openService, result);
			} else {// 验证
				// Check order is key, then whether the key needs an IP check, then the caller's
				// IP. A failed key yields "-3" before any IP test.
				if (!userHandler.valiKey(key)) {// 没有权限
					result.addProperty("result", "-3");
					return;
				}
				if (!userHandler.needValiIp(key)) {// 不需要验证IP，直接执行
					doHandler(req, key, openService, result);
					return;
				}
				if (!userHandler.valiIp(req.getRemoteAddr())) {// IP验证
					result.addProperty("result", "-4");
					return;
				}
				doHandler(req, key, openService, result);
			}
		} catch (Throwable e) {
			String message = null;
			Throwable t = e;
			// Walks the cause chain for the first non-blank message, e.g. a wrapper without a
			// message around a cause carrying "5" reports "5"; with none found it reports "-2".
			while (StringUtils.isEmpty(message, true) && t != null) {
				message = t.getMessage();
				t = t.getCause();
			}
			result.addProperty("result",
					StringUtils.isEmpty(message, true) ? "-2" : message);
		} finally {
			// 清除上下文会话
			OpenHelper.threadLocal.remove();
		}
	}

	protected void doHandler(final HttpServletRequest req, String key,
			Class<? extends IOpenService> openService, JsonObject result)
			throws InstantiationException, IllegalAccessException, Throwable {
		// A new service instance per request, so services keep no state between calls.
		IOpenService service = openService.newInstance();
		Object data = service.execute(key, req.getParameterMap());
		if (data != null) {
			// Serialised with Gson and re-parsed so "data" is nested as JSON structure rather than
			// as a quoted string.
			String jsonStr = new Gson().toJson(data);
			JsonParser jp = new JsonParser();
			result.add("data", jp.parse(new StringReader(jsonStr)));
		}
		// Set only after execute returns, so a throwing service never reports "0".
		result.addProperty("result", "0");
	}
}
