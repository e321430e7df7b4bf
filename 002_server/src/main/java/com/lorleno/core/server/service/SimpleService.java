/*
 * Base class that lazily builds and keeps one DAO per service instance.
 */
package com.lorleno.core.server.service;

import com.lorleno.core.server.db.dao.DAOFactory;
import com.lorleno.core.utils.TypeArgFinder;

/**
 * 使用单个DAO的服务基类. DAO类型是子类给出的第一个类型参数, 由DAOFactory按其DAO注解构建,
 * 每个服务实例只构建一次
 */
public class SimpleService<DAO> {
	private DAO dao;

	public DAO getDao() {
		if (dao == null) {
			// Reads type argument 0 of SimpleService from the runtime subclass; for example, Foo
			// extends SimpleService<FooDao> yields FooDao.
			Class<DAO> c = TypeArgFinder.find(getClass(), SimpleService.class, 0);
			dao = DAOFactory.instance(c);
		}
		return dao;
	}
}
