package com.lorleno.core.rmis.javaoo.impl;

/**
 * 服务器端发送接收端异常<br>
 * 包括登陆异常,接收异常
 *
 */
public class RmisException extends RmisConfirm{
	private static final long serialVersionUID = 980559121162704849L;
	
	private final Throwable e;
	/**
	 * 
	 * @param requestId 请求ID
	 * @param e 异常
	 */
	public RmisException(String requestId, Throwable e) {
		super(requestId);
		this.e = e;
	}
	public Throwable getException(){
		return e;
	}

}
