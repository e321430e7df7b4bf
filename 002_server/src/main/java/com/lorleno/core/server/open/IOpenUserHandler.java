package com.lorleno.core.server.open;

/**
 * 开放api用户处理接口，对于用户权限控制由这个接口处理
 */
public interface IOpenUserHandler {

	/**
	 * 验证是否有权限
	 * 
	 * @param key
	 * @return
	 */
	public boolean valiKey(String key);

	/**
	 * 验证指定key是否需要验证IP
	 * @param key
	 * @return
	 */
	public boolean needValiIp(String key);
	
	/**
	 * 验证是否有权限访问开放接口
	 * 
	 * @param ip
	 * @return
	 */
	public boolean valiIp(String ip);
}
