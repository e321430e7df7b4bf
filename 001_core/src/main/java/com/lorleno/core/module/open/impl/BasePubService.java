/*
 * Uses the same /gettoken split as BasePubHandler, but returns the result object instead of
 * writing it, so whoever calls doRequest writes the response. Because doRequest is final,
 * subclasses change behavior only through invoke, getToken, login and getAsyncHandlerThreadCount.
 */
package com.lorleno.core.module.open.impl;

import com.lorleno.core.module.open.exception.PubDataStyleError;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 基础处理器，可被扩展
 */
public abstract class BasePubService implements IPubService {

	public static final String GetToken = "/gettoken";

	@Override
	public final Object doRequest(String requestMethodName, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		if (GetToken.equals(requestMethodName)) {
			return this.getToken(req);
		} else {
			// The token is only passed through here; checking it is left to the subclass's invoke.
			return invoke(requestMethodName, req.getReader(),
					req.getParameter("access_token"), req, resp);
		}
	}

	/**
	 * 调用业务处理器
	 * 
	 * @param method
	 *            请求方法
	 * @param reqReader
	 *            请求流
	 * @param accessToken
	 *            token代码(由gettoken获得)
	 * @param req
	 *            请求对象
	 * @param resp
	 *            响应对象
	 * @return 执行结果
	 * @throws PubDataStyleError
	 *             数据格式错误
	 * @throws IOException
	 *             IO异常
	 */
	protected abstract Object invoke(String method, BufferedReader reqReader,
			String accessToken, HttpServletRequest req, HttpServletResponse resp) throws PubDataStyleError, IOException;

	/**
	 * 获取token，默认会调用login
	 */
	protected Object getToken(HttpServletRequest req) {
		String username = req.getParameter("username");
		String password = req.getParameter("password");
		return this.login(username, password, req);
	}

	/**
	 * 登陆验证， 如果登陆成功，则返回access_token
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @param req
	 *            请求对象，如有需要可实现IP白名单
	 * @return 登陆结果
	 */
	protected GetTokenResult login(String username, String password,
			HttpServletRequest req) {
		// The default login issues no token; the result carries only a message saying that tokens
		// are disabled.
		GetTokenResult result = new GetTokenResult();
		result.setErrorMsg("缺省配置，不启用token");
		return result;
	}

	@Override
	public int getAsyncHandlerThreadCount() {
		// A count of 0 means no async handling, since the interface treats 0 or below as disabled.
		return 0;
	}

	protected String getString(Map<String, String[]> latinParams, String key,
			String defaultStr) {
		// For example, {id=[7,8]} gives 7; a null or empty array falls back to defaultStr.
		String[] val = latinParams.get(key);
		if (null == val || val.length == 0)
			return defaultStr;
		return val[0];
	}
}
