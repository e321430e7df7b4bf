/*
 * Builds DAO implementations from a class or interface that carries the DAO annotation. The
 * annotation's impl names the implementation class, which is loaded through the thread's context
 * class loader and created with its no-argument constructor. The second method also injects a
 * connection from the caller when the result extends DAO, so its ORM calls use that connection
 * instead of the ServiceUtil one.
 */
package com.lorleno.core.server.db.dao;

import java.sql.Connection;

/**
 * Dao生成器
 */
public final class DAOFactory {

    private DAOFactory() {}

    /**
     * 获取单个dao
     */
    public static <T> T instance(Class<T> clazz) {
        com.lorleno.core.dao.DAO annotation = clazz.getAnnotation(com.lorleno.core.dao.DAO.class);
        if (annotation != null) {
            String reference = annotation.impl();
            try {
                // A new instance is built on every call, and any loading or construction failure
                // is wrapped in a RuntimeException.
                Class<?> classType = Class.forName(reference, false, Thread.currentThread().getContextClassLoader());
                return (T) classType.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("构建DAO失败", e);
            }
        }
        // Reached only when the class has no DAO annotation, so this exception carries no cause.
        throw new RuntimeException("构建DAO失败");
    }

    /**
     * 使用外部链接的dao
     */
    public static <T> T instance(Class<T> clazz, Connection conn) {
        com.lorleno.core.dao.DAO annotation = clazz.getAnnotation(com.lorleno.core.dao.DAO.class);
        if (annotation != null) {
            String reference = annotation.impl();
            try {
                Class<?> classType = Class.forName(reference, false, Thread.currentThread().getContextClassLoader());
                T t = (T) classType.newInstance();
                // Only DAO subclasses receive the connection; other implementations are returned
                // without it.
                if (t instanceof DAO) {
                    ((DAO)t).conn = conn;
                }
                return t;
            } catch (Exception e) {
                throw new RuntimeException("构建DAO失败", e);
            }
        }
        throw new RuntimeException("构建DAO失败");
    }
}
