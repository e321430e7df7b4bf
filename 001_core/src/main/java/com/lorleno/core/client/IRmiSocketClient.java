package com.lorleno.core.client;

/**
 * RMI socket 客户端接口
 */
@Deprecated
public interface IRmiSocketClient {

	/**
	 * 发起远程调用
	 * 
	 * @param url
	 *            调用URL地址
	 * @param params
	 *            参数
	 * @return 调用结果（json）
	 * @throws Exception
	 */
	public String request(String url, String params) throws Exception;

}
