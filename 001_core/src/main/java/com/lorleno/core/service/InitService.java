/*
 * Marks a service that needs a no-argument init() hook after creation.
 */
package com.lorleno.core.service;

public interface InitService extends IService {
	/**
	 * 服务器创建后，调用此方法进行初始化
	 */
	public void init();
}
