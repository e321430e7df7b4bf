package com.lorleno.core.rmis.javaoo;

import com.lorleno.core.rmis.IRmisServer;

/**
 * RMIS对象服务器
 *
 */
public interface IRmisOOServer extends IRmisServer {
	public IRmisOOConnection getConnection(String connId);
	public IRmisOOConnection[] getAllConnection();
	
	public <Request extends IRmisOO, Response extends IRmisOOResp> void setListener(IRmisOOListener<Request, Response> listener);
	public interface IRmisOOListener<REQUEST extends IRmisOO , RESPONSE extends IRmisOOResp>{
		/**
		 * 接收到用户请求,返回响应
		 * @param data 接收到的请求
		 * @param conn 接收到的连接
		 * @return 返回的响应对象
		 * @throws Throwable
		 */
		public RESPONSE recv(REQUEST data, IRmisOOConnection conn) throws Throwable;
		
		/**
		 * 数据发送成功,表示收到了客户端的响应
		 * @param data 接收到的请求
		 * @param conn 接收到的连接
		 */
		public void receipt(REQUEST data, IRmisOOConnection conn);
		/**
		 * 数据发送抛出异常
		 * @param data 接收到的请求
		 * @param e 抛出的异常
		 * @param conn 接收到的连接 
		 */
		public void receiptException(REQUEST data, Throwable e, IRmisOOConnection conn);
		/**
		 * 数据发送超时
		 * @param data 接收到的请求
		 * @param conn 接收到的连接
		 */
		public void timeOut(REQUEST data, IRmisOOConnection conn);
	}
}
