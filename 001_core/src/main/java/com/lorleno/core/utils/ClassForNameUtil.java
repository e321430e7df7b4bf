/*
 * Loads a class with Class.forName, which initializes it, and on failure retries with the thread
 * context loader without initializing; static forName delegates to the replaceable field cfn.
 */
package com.lorleno.core.utils;

/**
 * 加载类：先用默认方式加载，失败时改用线程上下文类加载器。
 */
public class ClassForNameUtil {

	public static ClassForNameUtil cfn = new ClassForNameUtil();

	/** 构造方法。 */
	protected ClassForNameUtil() {
	}

	public static Class<?> forName(String name) throws ClassNotFoundException {
		return cfn.forName_(name);
	}

	public Class<?> forName_(String name) throws ClassNotFoundException {
		try {
			return Class.forName(name);
		} catch (Exception e) {
			return Class.forName(name, false, Thread.currentThread()
					.getContextClassLoader());
		}

	}
}
