package com.lorleno.core.server.open;

import java.util.Map;

/**
 * 开放api接口类，向外提供的方法需要实现这个接口
 */
public interface IOpenService {

	/**
	 * 执行指定的方法
	 * 
	 * @param key
	 *            请求的key
	 * @param parameterMap
	 *            请求参数
	 * @return 返回值，将会自动被JSON
	 * @throws Throwable
	 */
	public Object execute(String key, Map<String, String[]> parameterMap)
			throws Throwable;
}
