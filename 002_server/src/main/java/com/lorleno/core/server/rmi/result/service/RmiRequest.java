/*
 * Serializable description of one result subscription: a random id, the class of the result
 * objects, the keys to watch, and the address, port and credentials for the call back. Fields are
 * filled one by one through setters, and keys build up through addKey; nothing checks that the
 * callback fields are set.
 */
package com.lorleno.core.server.rmi.result.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 向服务端注册的结果回调请求: 监听的key, 结果类型, 以及服务端回调时使用的RMI地址,端口和帐号
 */
public class RmiRequest<K> implements Serializable {

	private static final long serialVersionUID = -6075617291352871540L;

	/**
	 * Null until setId is first called.
	 */
	private String id;
	private Class<?> objClass;
	/**
	 * Created once and only appended to; getKeys hands out this live list, so changes made through
	 * it show in the request, and duplicates are kept.
	 */
	private final List<K> keys = new ArrayList<K>();
	private String resultAddress;
	/**
	 * Has no default, so an unset port reads 0, unlike RmiUser, where an unset port is -1.
	 */
	private int resultPort;
	private String resultUserName;
	private String resultPassword;

	public String getId() {
		return id;
	}

	/**
	 * 生成新的请求id
	 */
	public void setId() {
		// Each call replaces the id with a new random UUID string, so calling it twice gives the
		// request a different id.
		this.id = UUID.randomUUID().toString();
	}

	public Class<?> getObjClass() {
		return objClass;
	}

	public void setObjClass(Class<?> objClass) {
		this.objClass = objClass;
	}

	public List<K> getKeys() {
		return keys;
	}

	public void addKey(K key) {
		keys.add(key);
	}

	public String getResultAddress() {
		return resultAddress;
	}

	public void setResultAddress(String resultAddress) {
		this.resultAddress = resultAddress;
	}

	public int getResultPort() {
		return resultPort;
	}

	public void setResultPort(int resultPort) {
		this.resultPort = resultPort;
	}

	public String getResultUserName() {
		return resultUserName;
	}

	public void setResultUserName(String resultUserName) {
		this.resultUserName = resultUserName;
	}

	public String getResultPassword() {
		return resultPassword;
	}

	public void setResultPassword(String resultPassword) {
		this.resultPassword = resultPassword;
	}
}
