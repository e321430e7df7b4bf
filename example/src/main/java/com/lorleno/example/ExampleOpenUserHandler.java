/*
 * Accepts only the KEY constant, and because needValiIp is true for every key, the caller's
 * address must also be the IPv4 or IPv6 loopback.
 */
package com.lorleno.example;

import com.lorleno.core.server.open.IOpenUserHandler;

/**
 * 开放api示例用户: 只认一个key, 该key只能从本机访问
 */
public class ExampleOpenUserHandler implements IOpenUserHandler {

	public static final String KEY = "example-key";

	@Override
	public boolean valiKey(String key) {
		return KEY.equals(key);
	}

	@Override
	public boolean needValiIp(String key) {
		return true;
	}

	@Override
	public boolean valiIp(String ip) {
		return "127.0.0.1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip);
	}
}
