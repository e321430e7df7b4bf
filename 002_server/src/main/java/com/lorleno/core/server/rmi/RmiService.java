/*
 * Holds the static state of the single RMI endpoint. openRmi creates a registry on the port, binds
 * a new RmiRemoteImpl under the IRmiRemote interface name, records ip and port, then starts a
 * socket service on the next port. Login listeners are kept per user name and read by RmiSession
 * during login, and the user table edited here is RmiSession.userMap.
 */
package com.lorleno.core.server.rmi;

import com.lorleno.core.server.Application;
import com.lorleno.core.server.rmi.socket.RmiSocketService;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Hashtable;

/**
 * <p>RMI服务类,管理RMI服务信息</p>
 * 一个RMI服务包含一个主机地址和端口号
 * 远程帐号的登录由IRmiLoginListener监听器扩展处理
 */
public final class RmiService {
	
	/** 开启的rmi主机ip地址 */
	private static String ip;
	/** 开启的rmi主机端口号 */
	private static int port;
	/** 发布rmi的远程对象 */
	static IRmiRemote rr;
	/** 用户登录的监听器表 */
	private static final Hashtable<String,IRmiLoginListener> loginListeners = new Hashtable<String, IRmiLoginListener>();
	
	/**
	 * 开启指定IP地址和端口号的RMI服务,并在端口号+1上开启socket服务
	 * @param ip IP地址(null或空使用默认IP)
	 * @param port 端口号
	 * @throws RemoteException 
	 */
	public static void openRmi(String ip,int port) throws RemoteException{
		Registry registry = null;
		// With an address given, the hostname property makes exported stubs carry that address and
		// the created registry is reached through it; otherwise the created registry is used
		// directly.
		if(ip!=null&&!ip.isEmpty()){
			System.setProperty("java.rmi.server.hostname",ip);
			LocateRegistry.createRegistry(port);
			registry = LocateRegistry.getRegistry(ip,port);
		}else{
			registry = LocateRegistry.createRegistry(port);
		}
		// rr is set before rebind, so isOpenRmi reports true from here on even if binding then
		// fails.
		rr = new RmiRemoteImpl();
		registry.rebind(IRmiRemote.class.getName(), rr);
		RmiService.ip = ip;
		RmiService.port = port;
		// For example port 1099 gives a socket service on 1100; a failure there is only printed
		// and openRmi still returns normally.
		openSocketRmi(port+1);
	}
	
	private static void openSocketRmi(int port){
		try {
			new RmiSocketService(port);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 判断是否启动了Rmi服务
	 */
	public static boolean isOpenRmi(){
		return rr!=null;
	}
	
	/**
	 * 返回开启的RMI服务ip地址
	 * @return null表示RMI服务未开启
	 */
	public static String getOpenRmiIp(){
		// Returns the argument given to openRmi, so it is also null or empty when the default
		// address was used.
		return ip;
	}
	
	/**
	 * 返回已开启的rmi服务的端口号
	 */
	public static int getOpenRmiPort(){
		return port;
	}
	
	/**
	 * 设置 用户登录监听器
	 * @param userName 对应的用户帐号
	 * @param listener 监听器
	 */
	public static void setLoginListener(String userName,IRmiLoginListener listener){
		loginListeners.put(userName, listener);
	}
	
	/**
	 * 移除指定用户登录监听器
	 */
	public static void removeLoginListener(String userName){
		loginListeners.remove(userName);
	}
	
	/**
	 * 获取指定监听对象
	 */
	static IRmiLoginListener getLoginListener(String userName){
		return loginListeners.get(userName);
	}
	
	/**
	 * 添加一个RMI可用用户
	 */
	public static synchronized boolean addUser(Application.RemoteUser user){
		// Checked first so an existing name, including the default account, is never replaced;
		// false is returned in that case.
		if(RmiSession.userMap.containsKey(user.getUsername()))
			return false;
		RmiSession.userMap.put(user.getUsername(), user);
		return true;
	}
	
	/**
	 * 获取指定的登录用户信息
	 * @param userName 用户帐号名
	 */
	public static Application.RemoteUser getUser(String userName){
		return RmiSession.userMap.get(userName);
	}
	
	/**
	 * 移除指定的登录用户信息
	 * @param userName 用户帐号
	 */
	public static void remoteUser(String userName){
		// Removes the entry from RmiSession.userMap only; sessions already logged in keep their
		// own RemoteUser reference.
		RmiSession.userMap.remove(userName);
	}
}
