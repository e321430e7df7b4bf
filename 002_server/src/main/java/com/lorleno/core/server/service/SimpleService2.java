/*
 * Generic CRUD service over an ORM for the Bean type, running on the connection of the ServiceUtil
 * bound to the current thread, so it must be used inside a proxied service call. Write methods
 * report success only when exactly one row is affected.
 */
package com.lorleno.core.server.service;

import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.ORMS;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.server.db.orm.ORMFactory;
import com.lorleno.core.service.ISimpleService;
import com.lorleno.core.utils.TypeArgFinder;
import com.lorleno.core.utils.plain.Log;

import java.util.ArrayList;
import java.util.List;

public class SimpleService2<Bean> implements ISimpleService<Bean> {
	private ORM<Bean> orm;

	public ORM<Bean> getORM() throws ORMException {
		if (orm == null) {
			orm = getORM(getBeanClass());
		}
		return orm;
	}

	/**
	 * Resolves the Bean type argument that a concrete subclass binds for SimpleService2.
	 */
	protected Class<Bean> getBeanClass() {
		return TypeArgFinder.find(getClass(), SimpleService2.class, 0);
	}

	public <T> ORM<T> getORM(Class<T> c) throws ORMException {
		return ORMFactory.instance(ServiceUtil.getInstance().getConnection(), c);
	}

	public ORMS getORMS() {
		return ORMFactory.instance(ServiceUtil.getInstance().getConnection());
	}

	@Override
	public boolean create(Bean bean) throws Exception {
		int i = getORM().insert(bean);
		if (i == 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean delete(String recid) throws Exception {
		int i = getORM().delete(recid);
		if (i == 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean update(Bean bean) throws Exception {
		int i = getORM().update(bean);
		if (i == 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean put(Bean bean) throws Exception {
		boolean b = false;
		// Upsert: try update; if no single row changed, create; if create throws, update is
		// retried and its result or exception returned.
		if (!(b = update(bean))) {
			try {
				b = create(bean);
			} catch (Exception e) {
				b = update(bean);
			}
		}
		return b;
	}

	@Override
	public Bean find(String recid) {
		try {
			return getORM().find(recid);
		} catch (ORMException e) {
			Log.getLog(getClass()).e(e);
		}
		return null;
	}

	public List<Bean> getAll() {
		try {
			return getORM().getAll();
		} catch (ORMException e) {
			Log.getLog(getClass()).e(e);
			return new ArrayList<>();
		}
	}
}
