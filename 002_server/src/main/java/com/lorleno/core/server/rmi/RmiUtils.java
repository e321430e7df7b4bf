/*
 * Holds the default account name and password that seed RmiSession's user table, and resolves the
 * address of the RMI client behind the current call.
 */
package com.lorleno.core.server.rmi;

import com.lorleno.core.utils.plain.Log;

import java.net.InetAddress;
import java.rmi.server.RemoteServer;

public final class RmiUtils {

	public static final String DefaultUser = "<DEFAULT_USER>";
	public static final String DefaultPassword = "<DEFAULT_PASSWORD>";
	
	/**
	 * 返回当前客户端的经过DNS查找后输出的IP地址
	 */
	public static String getClientIp(){
		try {
			// getClientHost works only inside an RMI call thread; there or on a failed lookup, the
			// error is logged and null returned.
			InetAddress ia = InetAddress.getByName(RemoteServer.getClientHost());
			return ia.getHostAddress();
		} catch (Exception e) {
			Log.getLog(RmiUtils.class).e(e);
		}
		return null;
	}
}
