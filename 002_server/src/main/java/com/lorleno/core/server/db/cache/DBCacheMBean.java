/*
 * Exposes the BaseDBCache registry over JMX. open registers one instance on the platform MBean
 * server; its methods then list per-class entry counts and drop one or all class caches, using
 * BaseDBCache's static map and lock.
 */
package com.lorleno.core.server.db.cache;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MXBean;
import javax.management.ObjectName;

@MXBean
public class DBCacheMBean implements IDBCacheMBean {

    /**
     * 在平台 MBeanServer 上注册缓存管理 MBean
     */
    public static void open() {
        // GET the MBeanServer
        System.out.println("\n\tCREATE the MBeanServer.");
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        // Create and register the MBean
        System.out.println("\n\tCREATE, REGISTER a new Hello Standard_MBean:");
        IDBCacheMBean bean = new DBCacheMBean();
        try {
            ObjectName objectName = new ObjectName("com.jqyd.core.service.db.cache:name=BaseDBCache");
            System.out.println("\tOBJECT NAME = " + objectName);
            // A registration failure, such as the name already being registered by an earlier open
            // call, is printed and not rethrown.
            server.registerMBean(bean, objectName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Map<String, BaseDBCache<?>> getCache() {
        return BaseDBCache.map;
    }

    public void clear() {
        BaseDBCache.clear();

    }

    public Map<String, String> getCacheCount() {
        Map<String, String> map = new HashMap<String, String>();
        BaseDBCache.lock.readLock().lock();
        try {
            Iterator<Map.Entry<String, BaseDBCache<?>>> iterator = BaseDBCache.map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, BaseDBCache<?>> e = iterator.next();
                BaseDBCache<?> bc = e.getValue();
                // Each value reads like one cache:3\t list cache:7, giving the sizes of the row
                // and list maps at the time of the call.
                map.put(e.getKey(), "one cache:" + bc.cache.size() + "\t list cache:" + bc.sqlCache.size());
            }
            return map;

        } finally {
            BaseDBCache.lock.readLock().unlock();
        }
    }

    public void clear(String className) {
        BaseDBCache.lock.writeLock().lock();
        try {
            // The key is the fully qualified class name that getDBCache uses; an unknown name
            // changes nothing.
            BaseDBCache.map.remove(className);
        } finally {
            BaseDBCache.lock.writeLock().unlock();
        }
    }

}
