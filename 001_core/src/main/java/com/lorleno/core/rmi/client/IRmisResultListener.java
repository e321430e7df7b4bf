package com.lorleno.core.rmi.client;

/**
 * rmi结果监听基接口
 *
 */
@Deprecated
public interface IRmisResultListener {
	
	/**
	 * 当服务器返回消息包时，调用此接口实现处理
	 * @param message
	 * @throws Throwable
	 */
	 public void handler(String id,String message)throws Throwable ;
	 
	 /**
	  * 当请求发生异常时，处理异常
	  * @param throwable
	  */
	 public void exception(String id,Throwable throwable);
}
