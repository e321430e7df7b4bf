/*
 * Exception raised by BaseDBCache when a class's DBCache annotation turns caching off or sets a
 * timeout below one minute. Each constructor passes its message and cause straight to
 * ORMException.
 */
package com.lorleno.core.server.db.cache;

import com.lorleno.core.orm.exception.ORMException;

/**
 * 数据库缓存异常
 * 
 */
public class DBCacheException extends ORMException {

    private static final long serialVersionUID = 3162493162717949388L;

    /**
     * 构造函数
     * 
     */
    public DBCacheException() {

    }

    /**
     * 构造函数
     * 
     * @param message
     * @param cause
     */
    public DBCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 构造函数
     * 
     * @param message
     */
    public DBCacheException(String message) {
        super(message);
    }

    /**
     * 构造函数
     * 
     * @param cause
     */
    public DBCacheException(Throwable cause) {
        super(cause);
    }
}
