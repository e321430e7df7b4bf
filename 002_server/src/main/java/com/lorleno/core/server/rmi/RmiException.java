/*
 * Remote exception that carries a numeric code and takes its message from a fixed table by that
 * code.
 */
package com.lorleno.core.server.rmi;

import java.rmi.RemoteException;

/**
 * RMI登录及调用异常, code:
 * 1 IP不在白名单; 2 用户不存在; 3 密码错误; 4 超过最大连接数; 5 session不存在或已过期; 6 调用的类型没有RMI注解
 */
public class RmiException extends RemoteException {

	private static final long serialVersionUID = -2581726414567216305L;
	private static final String[] messages = { "未知错误", "IP不在白名单内", "用户不存在", "密码错误", "超过最大连接数",
			"session不存在或已过期,请重新登录", "调用的类型没有RMI注解" };

	private final int code;

	public RmiException(int code) {
		// Any code outside 1 to the last index falls back to the first message; for example, code
		// 7 or 0 gets messages[0], while getCode still returns 7 or 0.
		super(code > 0 && code < messages.length ? messages[code] : messages[0]);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
