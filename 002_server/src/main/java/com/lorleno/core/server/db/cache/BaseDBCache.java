/*
 * Keeps one in-memory cache per entity class that carries a DBCache annotation. Each cache holds
 * single rows, keyed by record id or by SQL plus parameters, and query result lists keyed the same
 * way. getDBCache creates a class's cache on first request and stores it in a static map guarded
 * by a read/write lock. The annotation fixes the map type, row limit and timeout, and DBCacheMBean
 * reads and clears the same static map and lock.
 */
package com.lorleno.core.server.db.cache;

import com.lorleno.core.orm.DBCache;
import com.lorleno.core.orm.exception.ORMNotDBTableException;
import com.lorleno.core.server.db.orm.BaseDBTable;
import com.lorleno.core.utils.queue.ITimeOutMap;
import com.lorleno.core.utils.queue.TimeOutForCreateDateMap;
import com.lorleno.core.utils.queue.TimeOutForLastOperatorMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MXBean;

@MXBean
public class BaseDBCache<T> {
    /**
     * Keyed by fully qualified class name; read under the read lock of lock and changed only under
     * its write lock.
     */
    static final Map<String, BaseDBCache<?>> map = new HashMap<String, BaseDBCache<?>>();
    static final ReadWriteLock lock = new ReentrantReadWriteLock();// 读写锁
    private final Class<T> c;
    final ITimeOutMap<String, T> cache;

    final ITimeOutMap<String, List<?>> sqlCache;

    /**
     * 取得对象缓存
     * 
     * @param cl
     * @return
     * @throws DBCacheException
     */
    public static <T> BaseDBCache<T> getDBCache(Class<T> cl) throws DBCacheException {
        String className = cl.getName();
        BaseDBCache cache = null;
        // Fast path under the shared read lock. On a miss the write lock is taken and the map
        // checked again, so two threads racing on a new class still end up with one cache.
        lock.readLock().lock();
        try {
            cache = map.get(className);
        } finally {
            lock.readLock().unlock();
        }
        if (cache == null) {
            lock.writeLock().lock();
            try {
                cache = map.get(className);
                if (cache == null) {
                    cache = new BaseDBCache<T>(cl);
                    map.put(className, cache);
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
        return cache;
    }

    /**
     * Drops every class's cache from the registry. Callers holding an earlier BaseDBCache keep
     * using its maps, and the next getDBCache builds a fresh one.
     */
    public static void clear() {
        lock.writeLock().lock();
        try {
            map.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 构造函数
     * 
     * @throws DBCacheException
     */
    BaseDBCache(Class<T> c) throws DBCacheException {
        this.c = c;
        DBCache annotation = c.getAnnotation(DBCache.class);
        // A missing annotation or a maxCacheRow of 0 means caching is off for the class, so
        // construction fails instead of returning an empty cache.
        if (annotation == null || annotation.maxCacheRow() == 0) {
            throw new DBCacheException("当前对象不支持数据库缓存");
        }
        // lastUseMode chooses TimeOutForLastOperatorMap for both maps; otherwise both use
        // TimeOutForCreateDateMap.
        if (annotation.lastUseMode()) {
            cache = new TimeOutForLastOperatorMap<String, T>();
            sqlCache = new TimeOutForLastOperatorMap<String, List<?>>();
        } else {
            cache = new TimeOutForCreateDateMap<String, T>();
            sqlCache = new TimeOutForCreateDateMap<String, List<?>>();
        }
        // Only the single-row cache gets a size limit; a negative maxCacheRow (default -1) sets none.
        cache.setMaxSize(annotation.maxCacheRow() < 0 ? Integer.MAX_VALUE : annotation.maxCacheRow());
        int timeOut = annotation.timeOut();
        if (timeOut < 1) {
            throw new DBCacheException("设置超时时间错误：" + timeOut);
        }
        // The annotation gives minutes: timeOut 5 becomes 5 * 60 * 1000 = 300,000 ms for both
        // maps.
        timeOut = timeOut * 60 * 1000;
        cache.setTimeOut(timeOut);
        sqlCache.setTimeOut(timeOut);
    }

    /**
     * 将对象放入缓存
     * 
     * @param t
     * @throws ORMNotDBTableException
     */
    public void put(T t) throws ORMNotDBTableException {
        // Reads the primary key field by reflection and caches the object under that id with no
        // params, so find(id) and remove(id) hit the same key. Only String ids are stored; any
        // exception is printed and the object is left uncached.
        BaseDBTable table = BaseDBTable.getInstance(c);
        Object data;
        try {
            data = table.getParmaryId().getField().get(t);
            if (data != null && data instanceof String) {
                put((String) data, null, t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 放入缓存
     * 
     * @param sql
     * @param params
     * @param t
     */
    public void put(String sql, Object[] params, T t) {
        cache.put(getKey(sql, params), t);
    }

    /**
     * @param sql
     * @param params
     * @return
     */
    private String getKey(String sql, Object[] params) {
        // Each param follows a '\0' separator: sql "q" with {1, 23} gives "q\01\023", apart from
        // {12, 3}. A null element gives "null".
        if (params != null) {
            for (Object o : params) {
                sql += "\0" + o;
            }
            return sql;
        } else {
            return sql;
        }
    }

    /**
     * 根据记录ID找到此对象
     * 
     * @param id
     * @return
     */
    public T find(String id) {
        // Uses the same key as put(T), since getKey with null params returns the id unchanged.
        return get(id, null);
    }

    /**
     * 找
     * 
     * @param sql
     * @param params
     * @return
     */
    public T get(String sql, Object[] params) {
        return cache.get(getKey(sql, params));
    }

    /**
     * 将相关sql的结果列表放入缓存
     * 
     * @param sql
     * @param params
     * @param list
     */
    public void putList(String sql, Object[] params, List<?> list) {

        sqlCache.put(getKey(sql, params), list);
    }

    /**
     * 得相关sql的所对像的缓存
     * 
     * @param sql
     * @param params
     * @return
     */
    public List<?> getList(String sql, Object[] params) {
        return sqlCache.get(getKey(sql, params));

    }

    public void clearList() {
        sqlCache.clear();
    }

    public void clearOne() {
        cache.clear();
    }

    public void clearAll() {
        clearList();
        clearOne();
    }

    public void remove(String recid) {
        // Clears only the single-row entry; cached lists that may contain this record stay until
        // clearList or their timeout.
        cache.remove(getKey(recid, null));
    }
}
