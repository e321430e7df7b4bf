/*
 * Service contract that returns every tree node of the given class as an array.
 */
package com.lorleno.core.server.web.service;

import com.lorleno.core.service.Service;

@Service(impl = "com.lorleno.core.server.web.service.impl.SimpleTreeServiceImpl")
public interface ISimpleTreeService {

	/**
	 * 获取所有的树节点
	 */
	public <T> T[] getAllTreeNode(Class<T> clazz);
}
