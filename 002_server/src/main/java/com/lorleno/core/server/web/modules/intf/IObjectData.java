package com.lorleno.core.server.web.modules.intf;

/**
 * Turns the raw string values of one request parameter into a T.
 */
public interface IObjectData<T> {
	/**
	 * 判断clazz这个类是不是这个接口默认能解析的类
	 * @return
	 */
	public boolean equals(Class<T> clazz);
	/**
	 * 此方法用于做解析数据用
	 * @param strs
	 * @return
	 */
	public T parseData(String[] strs);
}
