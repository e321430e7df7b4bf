/*
 * Contract for single-record access keyed by a string recid, where put creates the record when
 * updating it did not succeed.
 */
package com.lorleno.core.server.db.dao;

import com.lorleno.core.orm.exception.ORMException;

/**
 * 简单的Dao，处理单个
 */
public interface ISimpleDao<T> {
    /**
     * 创建
     */
    public boolean create(T t) throws ORMException;

    /**
     * 更新
     */
    public boolean update(T t) throws ORMException;

    /**
     * 删除
     */
    public boolean delete(String recid) throws ORMException;

    /**
     * 查找单个
     */
    public T find(String recid);

    public boolean put(T t) throws ORMException;
}
