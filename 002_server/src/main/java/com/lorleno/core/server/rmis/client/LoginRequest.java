/*
 * Immutable login message: name and password are fixed in the constructor, and each instance also
 * draws its own id.
 */
package com.lorleno.core.server.rmis.client;

import com.lorleno.core.rmis.client.IRmisUser;

import java.util.UUID;

/**
 * RMIS客户端登录信息, 每次建立连接时发送给服务端
 */
public class LoginRequest implements IRmisUser {

	private static final long serialVersionUID = 2436159013624843371L;

	/**
	 * Drawn once when the object is built, so two logins with the same name and password still
	 * carry different ids.
	 */
	private final String id = UUID.randomUUID().toString();
	private final String userName;
	private final String password;

	public LoginRequest(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getPassword() {
		return password;
	}
}
