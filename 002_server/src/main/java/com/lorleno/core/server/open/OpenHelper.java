/*
 * Holds the open API's global registry of service classes by name and the optional user handler
 * that OpenServlet checks. It also defines a per-request helper: the servlet puts one in a
 * ThreadLocal for the duration of a call, so service code can read the caller's key, the request
 * and a shared map.
 */
package com.lorleno.core.server.open;

import com.lorleno.core.utils.plain.Log;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * 开放api的帮助类，用于保存用户的相应的会话数据
 */
public abstract class OpenHelper {
	static final Map<String, Class<? extends IOpenService>> OpenServices = new ConcurrentHashMap<String, Class<? extends IOpenService>>();
	static IOpenUserHandler OpenUserHandler;

	/**
	 * 添加支持
	 * 
	 * @param name
	 * @param openService
	 */
	public static void addOpenService(String name,
			Class<? extends IOpenService> openService) {
		// Interfaces and abstract classes are rejected because the servlet creates services with
		// newInstance.
		if (openService.isInterface())
			throw new ClassCastException("新加入class不能是接口:["
					+ openService + "]");
		if (Modifier.isAbstract(openService.getModifiers()))
			throw new ClassCastException("新加入class不能是抽象类:["
					+ openService + "]");
		// Registering a name again replaces the earlier class, and the replaced class is logged as
		// a warning.
		Class<? extends IOpenService> old = OpenServices.put(name, openService);
		if (old != null) {
			Log.getLog(OpenHelper.class).w(old);
		}
	}

	/**
	 * 设置开放用户接口
	 * 
	 * @param openUserHandler
	 */
	public static void setOpenUserHandler(IOpenUserHandler openUserHandler) {
		OpenUserHandler = openUserHandler;
	}

	/**
	 * 获取当前用户会话帮助类
	 * 
	 * @return
	 */
	public static OpenHelper getOpenHelper() {
		// Returns null on any thread that is not inside OpenServlet.handler.
		return threadLocal.get();
	}

	static final ThreadLocal<OpenHelper> threadLocal = new ThreadLocal<OpenHelper>();
	/**
	 * ConcurrentHashMap rejects null keys and values, so put throws NullPointerException on
	 * either.
	 */
	final Map<Object, Object> map = new ConcurrentHashMap<Object, Object>();

	/**
	 * 获取请求者的用户KEY
	 * 
	 * @return
	 */
	public abstract String getRequestUserKey();

	/**
	 * 获取当前的HttpServletRequest
	 * 
	 * @return
	 */
	public abstract HttpServletRequest getHttpServletRequest();

	/**
	 * 添加的KEY/值到Map
	 * 
	 * @param key
	 * @param value
	 */
	public void put(Object key, Object value) {
		this.map.put(key, value);
	}

	/**
	 * 获取指定Map中的值
	 * 
	 * @param key
	 * @return
	 */
	public Object get(Object key) {
		return map.get(key);
	}
}
