/*
 * Serializable login credentials for an RMI client, plus an optional address and port where that
 * client listens for results. Name and password come in through setters, and openRemoteResult sets
 * the callback pair in one step.
 */
package com.lorleno.core.server.rmi;

import java.io.Serializable;

/**
 * RMI客户端登录用户, 登录时作为参数传给服务端.
 * 本地开启了RMI服务时, 可以带上本地RMI的地址和端口, 供服务端回调结果
 */
public class RmiUser implements Serializable {

	private static final long serialVersionUID = -3349046217046357160L;

	private String userName;
	private String password;
	/** 接收回调结果的RMI地址, null表示没有 */
	private String resultAddress;
	/** 接收回调结果的RMI端口, -1表示没有 */
	private int resultPort = -1;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 设置本地开启的RMI服务地址和端口, 用于接收服务端回调
	 */
	public void openRemoteResult(String ip, int port) {
		// Sets both values together; until this runs the address stays null and the port stays -1,
		// which is how a user without a callback service reads.
		this.resultAddress = ip;
		this.resultPort = port;
	}

	public String getResultAddress() {
		return resultAddress;
	}

	public int getResultPort() {
		return resultPort;
	}
}
