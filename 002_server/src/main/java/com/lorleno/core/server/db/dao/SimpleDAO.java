/*
 * Generic single-record DAO in which every operation goes through one ORM, built lazily for the
 * entity class. That class is read from the subclass's first type argument to SimpleDAO unless
 * setBeanClass supplied it. Create, update and delete succeed only when the ORM reports exactly
 * one affected row.
 */
package com.lorleno.core.server.db.dao;

import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.orm.exception.ORMNotDBTableException;
import com.lorleno.core.utils.TypeArgFinder;
import com.lorleno.core.utils.plain.Log;

/**
 * 单对象的dao
 */
public class SimpleDAO<T> extends DAO implements ISimpleDao<T> {
    private Class<T> beanClass;
    private ORM<T> orm;

    @SuppressWarnings("unchecked")
    @Override
    public boolean create(T t) throws ORMException {
        if (1 == getORM().insert(t)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean update(T t) throws ORMException {
        if (1 == getORM().update(t)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean delete(String recid) throws ORMException {
        if (1 == getORM().delete(recid)) {
            return true;
        }
        return false;
    }

    @Override
    public T find(String recid) {
        try {
            // ORM errors are logged and returned as null, the same result a missing record gives.
            return getORM().find(recid);
        } catch (ORMException e) {
            Log.getLog(getClass()).e(e);
            return null;
        }
    }

    @SuppressWarnings({ "unchecked"})
    protected ORM<T> getORM() throws ORMNotDBTableException, ORMException {
        // The ORM is cached after the first build, so calling setBeanClass after this point no
        // longer changes it.
        if (orm == null) {
            orm = super.getORM(getBeanClass());
        }
        return orm;
    }

    protected Class<T> getBeanClass() {
        if (beanClass == null) {
            // Example: for class UserDAO extends SimpleDAO<User>, this resolves User.class.
            beanClass = TypeArgFinder.find(getClass(), SimpleDAO.class, 0);
        }
        return beanClass;
    }

    public void setBeanClass(Class<T> clazz) {
        this.beanClass = clazz;
    }

    @Override
    public boolean put(T t) throws ORMException {
        // Update comes first; if it does not change exactly one row (for example 0 rows for a new
        // recid), an insert is tried and its result returned.
        if (!update(t)) {
            return create(t);
        }
        return true;
    }

}
