/*
 * Chooses the ORM implementation for a caller. A connection alone gives the general ORMSImpl,
 * while a connection plus a table class gives a typed ORM whose kind depends on the class's
 * DBCache annotation. The typed ORMs are built here, so their ORMNotDBTableException and
 * ORMException reach the caller.
 */
package com.lorleno.core.server.db.orm;

import com.lorleno.core.orm.DBCache;
import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.ORMS;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.orm.exception.ORMNotDBTableException;

import java.sql.Connection;

/**
 * 创建orm的工厂类.
 * 
 */
public class ORMFactory {

	/**
	 * 实例化指定数据库连接的orm
	 * @param conn Connection
	 * @return ORMS
	 */
	public static ORMS instance(Connection conn) {
		return new ORMSImpl(conn);
	}
	
	/**
	 * 实例化指定数据库连接的orm
	 * * 如果DBCache中maxCacheRow不为0，则返回默认缓存实现 否则返回不缓存实现
	 * @param conn
	 * @param c
	 * @return ORM<T>
	 */
	public static <T> ORM<T> instance(Connection conn, Class<T> c) throws ORMNotDBTableException,ORMException {
		DBCache cache = c.getAnnotation(DBCache.class);
		if(cache != null && cache.maxCacheRow() != 0) {
			return new ORMImplForCache<T>(conn, c);
		} else {
			return new ORMImpl2<T>(conn, c);
		}
	}

}
