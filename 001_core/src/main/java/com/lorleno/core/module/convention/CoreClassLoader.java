/*
 * Defines a class from raw class-file bytes, first turning a file path into a binary class name,
 * and reuses any class the loader or its parent can already load.
 */
package com.lorleno.core.module.convention;

import java.io.File;

/**
 * 由class文件的字节定义类. 父加载器能加载的类直接用父加载器的.
 */
public class CoreClassLoader extends ClassLoader {

	private final String classDir;

	public CoreClassLoader(ClassLoader parent, File classDir) {
		super(parent);
		this.classDir = classDir.getPath() + File.separator;
	}

	/**
	 * @param fileName class文件的全路径(在classDir下)或jar包内的路径, 如a/b/C.class
	 * @param bytes class文件内容
	 */
	public Class<?> defineClassByFullFileName(String fileName, byte[] bytes) {
		// With classDir "/app/classes/", "/app/classes/a/b/C.class" becomes "a/b/C" and then
		// "a.b.C"; a jar path such as "a/b/C.class" is used without the prefix step.
		String name = fileName.startsWith(classDir) ? fileName.substring(classDir.length()) : fileName;
		name = name.substring(0, name.length() - ".class".length()).replace(File.separatorChar, '.').replace('/', '.');
		synchronized (getClassLoadingLock(name)) {
			try {
				// Under the same lock, a second call for a name that is already defined finds it
				// here, so defineClass never runs twice for one name.
				return loadClass(name);
			} catch (ClassNotFoundException e) {
				return defineClass(name, bytes, 0, bytes.length);
			}
		}
	}
}
