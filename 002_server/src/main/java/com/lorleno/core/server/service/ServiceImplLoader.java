/*
 * Maps a service interface name to its implementation class, loading the class named by the
 * interface's @Service impl attribute on first use and caching it; addImpl registers
 * implementations by hand for interfaces without that annotation.
 */
package com.lorleno.core.server.service;

import com.lorleno.core.service.Service;
import com.lorleno.core.utils.ClassForNameUtil;

import java.util.HashMap;
import java.util.Map;

public final class ServiceImplLoader {

	private final static Map<String, Class<?>> map;
	private final static Object lock = new Object();

	static {
		map = new HashMap<>(1000);
	}

	public static Class<?> getImpl(String interfaceClassName) throws ServiceAnnotationException, ClassNotFoundException {
		Class<?> c = map.get(interfaceClassName);
		if (c == null) {
			c = getImpl(ClassForNameUtil.forName(interfaceClassName));
		}
		return c;
	}

	public static Class<?> getImpl(Class<?> interfaceClass) throws ServiceAnnotationException, ClassNotFoundException {
		Class<?> c = map.get(interfaceClass.getName());
		if (c == null) {
			// Double-checked: the second lookup under the lock stops two threads both loading and
			// caching the same interface.
			synchronized (lock) {
				c = map.get(interfaceClass.getName());
				if (c == null) {
					// find annotation in interface
					Service annotation = interfaceClass.getAnnotation(Service.class);
					if (annotation == null) {
						throw new ServiceAnnotationException(interfaceClass);
					}
					c = ClassForNameUtil.forName(annotation.impl());
					if (c == null) {
						throw new ServiceAnnotationException(interfaceClass);
					} else {
						map.put(interfaceClass.getName(), c);
					}
				}
			}
		}
		return c;
	}

	public static <I, Impl extends I> void addImpl(Class<I> interfaceClass, Class<Impl> implClass) throws Exception {
		// Any interface already mapped or carrying @Service is rejected with a plain Exception, so
		// manual entries never override annotated ones.
		if (!map.containsKey(interfaceClass.getName()) && interfaceClass.getAnnotation(Service.class) == null) {
			synchronized (lock) {
				map.put(interfaceClass.getName(), implClass);
			}
		} else {
			throw new Exception();
		}
	}
}
