/*
 * Management operations for the database caches, implemented by DBCacheMBean.
 */
package com.lorleno.core.server.db.cache;

import java.util.Map;

import javax.management.MXBean;

@MXBean
public interface IDBCacheMBean {

    public Map<String, String> getCacheCount();

    void clear();

    void clear(String className);
}
