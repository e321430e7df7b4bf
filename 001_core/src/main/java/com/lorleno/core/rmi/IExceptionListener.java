package com.lorleno.core.rmi;

/**
 *
 * RMIS服务端异常监听
 * 
 */
@Deprecated
public interface IExceptionListener {
	/**
	 * 
	 * @param e
	 *            异常对象
	 * @param result
	 *            返回客户端的响应数据
	 */
	void handler(Throwable e, RmisResponse result);
}
