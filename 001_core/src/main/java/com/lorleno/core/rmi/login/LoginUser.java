/*
 * Immutable username and password pair with no setters; both fields keep whatever the constructor
 * was given, null included.
 */
package com.lorleno.core.rmi.login;

/**
 * RMIS登录用户，以gson转成JSON作为login请求的数据
 */
@Deprecated
public class LoginUser {

	private String username;
	private String password;

	public LoginUser(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
