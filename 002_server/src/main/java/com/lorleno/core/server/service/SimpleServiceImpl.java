/*
 * ISimpleService implementation that forwards each operation unchanged to the DAO supplied by
 * SimpleService's getDao, so results, including whether a write succeeded, are whatever that DAO
 * returns.
 */
package com.lorleno.core.server.service;

import com.lorleno.core.server.db.dao.ISimpleDao;
import com.lorleno.core.service.ISimpleService;

public class SimpleServiceImpl<Bean, DAO extends ISimpleDao<Bean>> extends SimpleService<DAO> implements
		ISimpleService<Bean> {

	@Override
	public boolean create(Bean bean) throws Exception {
		return getDao().create(bean);
	}

	@Override
	public boolean delete(String recid) throws Exception {
		return getDao().delete(recid);
	}

	@Override
	public boolean update(Bean bean) throws Exception {
		return getDao().update(bean);
	}

	@Override
	public boolean put(Bean bean) throws Exception {
		return getDao().put(bean);
	}

	@Override
	public Bean find(String recid) {
		return getDao().find(recid);
	}

}
