/*
 * Plain serializable holder for one remote call: the caller fills the four values through setters
 * and the receiving side reads them back.
 */
package com.lorleno.core.server.rmi;

import java.io.Serializable;

/**
 * 一次RMI远程调用的内容: 调用的接口类名,方法名,参数及登录后的session
 */
public class RmiRemote implements Serializable {

	private static final long serialVersionUID = 4129385581806390563L;

	private String managerClass;
	private String method;
	private Object[] args;
	private String session;

	public String getManagerClass() {
		return managerClass;
	}

	public void setManagerClass(String managerClass) {
		this.managerClass = managerClass;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * 无参数的方法返回空数组
	 */
	public Object[] getArgs() {
		// Null args become a new zero-length array, so callers can read the length without a null
		// check; a non-null array is returned as stored.
		return args == null ? new Object[0] : args;
	}

	/**
	 * Called with no arguments, varargs stores an empty array; passing (Object[]) null stores
	 * null, which getArgs then turns into an empty array.
	 */
	public void setArgs(Object... args) {
		this.args = args;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}
}
