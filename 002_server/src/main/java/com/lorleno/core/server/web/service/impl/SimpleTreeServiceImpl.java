/*
 * Loads every row of an entity class's table as tree nodes. getORM opens a connection through
 * ServiceUtil and builds an ORM with ORMFactory, printing any ORM error and returning null.
 * getAllTreeNode queries with the condition "1=1", so no row is filtered out. When the ORM cannot
 * be built or the query fails, it returns an empty array.
 */
package com.lorleno.core.server.web.service.impl;

import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.orm.exception.ORMNotDBTableException;
import com.lorleno.core.server.db.orm.ORMFactory;
import com.lorleno.core.server.service.ServiceUtil;
import com.lorleno.core.server.web.service.ISimpleTreeService;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * 树形处理业务类
 * 
 */
public class SimpleTreeServiceImpl implements ISimpleTreeService {

	/**
	 * 获取所有节点
	 * @param clazz
	 * @return
	 */
	@Override
	public <T> T[] getAllTreeNode(Class<T> clazz) {
		List<T> result = new ArrayList<T>();
		
		try {
			// getORM gives null when the class has no table; the tree then has no nodes.
			ORM<T> orm = getORM(clazz);
			if (null != orm)
				result = orm.query("1=1", new Object[0]);
		} catch (ORMException e) {
			e.printStackTrace();
		}
		
		// Array.newInstance makes an array whose runtime component type is clazz, so the cast to
		// T[] holds.
		return result.toArray((T[]) Array.newInstance(clazz, result.size()));
	}
	
	/**
	 * 获取ORM
	 * @param clazz
	 * @return
	 */
	private <T> ORM<T> getORM(Class<T> clazz){
		Connection connection = null;
		ORM<T> orm = null;
		try {
			connection = ServiceUtil.getInstance().getConnection();
			orm = ORMFactory.instance(connection, clazz);
		} catch (ORMNotDBTableException e) {
			e.printStackTrace();
		} catch (ORMException e) {
			e.printStackTrace();
		}
		return orm;
	}

}
