/*
 * Checked exception with a message only; callers must catch or declare it.
 */
package com.lorleno.core.module.user;

/**
 * 用户登录失败
 */
public class LoginException extends Exception {

	private static final long serialVersionUID = -2318402416325786513L;

	public LoginException(String message) {
		super(message);
	}
}
