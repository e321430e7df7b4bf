package com.lorleno.core.rmis.javaoo;

/**
 * RMIS对象响应
 *
 */
public interface IRmisOOResp extends IRmisOO {
	/**
	 * 获取请求ID
	 */
	public String getRequestId();
}
