/*
 * Base for data access classes. It holds one JDBC connection and hands it to ORMFactory to build
 * typed ORM tools or a general ORMS tool. The connection comes from the ServiceUtil singleton
 * unless DAOFactory set one first.
 */
package com.lorleno.core.server.db.dao;

import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.ORMS;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.orm.exception.ORMNotDBTableException;
import com.lorleno.core.server.db.orm.ORMFactory;
import com.lorleno.core.server.service.ServiceUtil;

import java.sql.Connection;

/**
 * 数据访问层
 */
public class DAO {
    /**
     * 数据库链接，为空时从ServiceUtil获取
     */
    Connection conn;

    /**
     * 获取链接
     */
    public Connection getConnection() {
        // The connection is fetched once and cached, so every ORM tool this DAO builds shares it.
        if (conn == null) {
            conn = ServiceUtil.getInstance().getConnection();
        }
        return conn;
    }

    /**
     * 获取特定class工具
     */
    protected <T> ORM<T> getORM(Class<T> clazz) throws ORMNotDBTableException, ORMException {
        return ORMFactory.instance(getConnection(), clazz);
    }

    protected ORMS getORMS() {
        return ORMFactory.instance(getConnection());
    }
}
