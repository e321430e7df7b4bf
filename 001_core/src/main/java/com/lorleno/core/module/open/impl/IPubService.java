package com.lorleno.core.module.open.impl;

import com.lorleno.core.module.open.exception.PubDataStyleError;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 公共请求处理器，包含密钥认证方式
 */
public interface IPubService {

	public static final String GetToken = "/gettoken";

	/**
	 * 处理请求
	 * 
	 * @param method
	 *            请求方法
	 * @param req
	 *            请求对象
	 * @param resp
	 *            响应对象
	 * @return 处理结果
	 * @throws PubDataStyleError
	 *             数据格式错误
	 * @throws IOException
	 *             IO异常
	 */
	Object doRequest(String method, HttpServletRequest req, HttpServletResponse resp)
			throws PubDataStyleError, IOException;


	/**
	 * 异步处理线程池数量,如果小于等于0则表示不需要异步处理
	 * 
	 * @return 线程池大小
	 */
	int getAsyncHandlerThreadCount();
}
