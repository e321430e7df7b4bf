/*
 * Scans a directory tree for compiled classes, and optionally for jar files, defines each class
 * through a CoreClassLoader, and indexes the results by class name and by each runtime-visible
 * annotation the class carries. Both parse and matchPase take the context class loader's root
 * resource as the classes directory and the working directory as the root, then initfiles walks
 * the root for jars before walking the classes directory for .class files. Every defined class
 * lands in classMap and annotationMap, which getClassForAnnotation and forName later read. The
 * shared instance is built when the class initializes, so that first full scan, with jar scanning
 * on, has already run when instance() returns.
 */
package com.lorleno.core.module.convention;

import com.lorleno.core.utils.plain.StringUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ConventionClassReflect implements IConventionClassReflect {
	/**
	 * Built once when the class initializes; its constructor runs a full scan from the working
	 * directory, jars included.
	 */
	private static IConventionClassReflect instance = new ConventionClassReflect();
	/**
	 * Maps an annotation type to the classes found carrying it; each list is a Vector created
	 * under the map's lock in addAnnotationClass and appended to outside it.
	 */
	private final Map<Class<? extends Annotation>, List<Class<?>>> annotationMap = new ConcurrentHashMap<Class<? extends Annotation>, List<Class<?>>>();
	/**
	 * Keyed by binary class name; a class seen again in a later scan replaces the earlier entry.
	 */
	private final Map<String, Class<?>> classMap = new ConcurrentHashMap<String, Class<?>>();
	/**
	 * Running count that only testPrint reads and increments to number its output lines.
	 */
	private int size;

	public ConventionClassReflect() {
		// An empty path keeps the root at the working directory itself, and true turns on jar
		// scanning.
		parse("", true);
	}

	public static void main(String[] args) {
		// Calling instance() here triggers the static scan before the lookup below.
		ConventionClassReflect classReflect = (ConventionClassReflect) instance();
		try {
			System.out.println(classReflect.getClassForAnnotation(Retention.class).length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final static IConventionClassReflect instance() {
		return instance;
	}

	/**
	 * @see com.lorleno.core.module.convention.IConventionClassReflect#parse
	 * @param path
	 */
	@Override
	public void parse(String path) {
		// Same scan as the two-argument form, with jars skipped.
		parse(path, false);
	}

	/**
	 * 遍历项目目录
	 * 
	 * @param ccl
	 * @param root
	 * @param classDir
	 * @param matchStr
	 * @param openJarScanning
	 */
	private void initfiles(final CoreClassLoader ccl, final File root, final File classDir, final String matchStr,
			boolean openJarScanning) {
		// Jars under the root are defined first and class files second, so for a name found in
		// both, the class-directory version is the one left in classMap.
		initRootFile(ccl, root, matchStr, openJarScanning);
		initClessesFile(ccl, classDir, matchStr, openJarScanning);
	}

	protected void initClessesFile(final CoreClassLoader ccl, final File classDir, final String matchStr,
			boolean openJarScanning) {

		// listFiles gives null for a non-directory or on an I/O error, and then nothing below it
		// is scanned.
		File[] files = classDir.listFiles();
		if (null != files) {
			for (File file : files) {
				if (file.isDirectory()) {
					initClessesFile(ccl, file, matchStr, openJarScanning);
				} else if (file.getName().endsWith(".class")) {
					addClass(ccl, file, matchStr);
				}
			}
		}
	}

	protected void initRootFile(final CoreClassLoader ccl, final File root, final String matchStr,
			boolean openJarScanning) {
		// The whole root tree is walked, but only jar files are acted on, and only when
		// openJarScanning is true.
		File[] files = root.listFiles();
		if (null != files) {
			for (File file : files) {
				if (file.isDirectory()) {
					initRootFile(ccl, file, matchStr, openJarScanning);
				} else if (file.getName().endsWith(".jar") && openJarScanning) {
					initJar(ccl, file, matchStr);
				}
			}
		}
	}

	private void initJar(CoreClassLoader ccl, File file, String matchStr) {
		// The jar is closed by try-with-resources; an IOException stops the rest of this jar, is
		// printed, and the walk moves on to the next file.
		try (JarFile f = new JarFile(file)) {
			Enumeration<JarEntry> entries = f.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (!entry.getName().endsWith(".class") || entry.isDirectory()) {
					continue;
				}
				InputStream in = f.getInputStream(entry);
				// The entry name is a slash-separated path inside the jar, such as
				// com/lorleno/core/module/open/Bean.class.
				addClassForJar(ccl, entry.getName(), in, matchStr);
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void addClassForJar(CoreClassLoader ccl, String name, InputStream fis, String matchStr) {
		if (!name.endsWith(".class")) {
			return;
		}
		// For jars the filter is a substring test on the full entry path, so "module/open" keeps
		// the Bean entry above; it is skipped when matchStr is null or empty per StringUtils.
		if (StringUtils.isNotEmpty(matchStr, false) && !name.contains(matchStr)) {
			return;
		}
		byte[] bytes = null;
		try {
			// The whole stream is read into a buffer sized by available(); bytes stays null only
			// when that call throws, and the class is then skipped.
			bytes = new byte[fis.available()];
			new DataInputStream(fis).readFully(bytes);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (null == bytes) {
			return;
		}
		try {
			Class<?> c = ccl.defineClassByFullFileName(name, bytes);
			testPrint(c);
			classMap.put(c.getName(), c);
			addAnnotationClass(c);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	protected void testPrint(Class<?> c) {
		// Prints the running index and the class name to standard output for each class defined;
		// subclasses may override this to change or drop the output.
		System.out.println(size++ + "\t\t" + c.getName());
	}

	private void addClass(CoreClassLoader ccl, File file, String matchStr) {
		try (FileInputStream fis = new FileInputStream(file)) {
			addClass(ccl, file, fis, matchStr);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void addClass(CoreClassLoader ccl, File file, InputStream fis, String matchStr) {

		if (!file.getName().endsWith(".class")) {
			return;
		}
		// For directory scans the filter tests only the simple file name, such as "Bean.class", so
		// a matchStr containing a slash keeps nothing here.
		if (StringUtils.isNotEmpty(matchStr, false) && !file.getName().contains(matchStr)) {
			return;
		}
		byte[] bytes = null;
		try {
			bytes = new byte[fis.available()];
			new DataInputStream(fis).readFully(bytes);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (null == bytes) {
			return;
		}
		try {
			// The file-system path is passed here, where the jar variant passes the entry name.
			Class<?> c = ccl.defineClassByFullFileName(file.getPath(), bytes);
			testPrint(c);
			classMap.put(c.getName(), c);
			addAnnotationClass(c);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将注解添加到本地缓存数据
	 * 
	 * @param c
	 */
	protected void addAnnotationClass(Class<?> c) {
		// getAnnotations returns only runtime-retained annotations, including any inherited
		// through @Inherited, so each class is filed under every such type.
		Annotation[] annotations = c.getAnnotations();
		for (Annotation annotation : annotations) {
			List<Class<?>> list = null;
			// The lock makes get-or-create atomic, so two threads cannot install different lists
			// for the same annotation type.
			synchronized (annotationMap) {

				list = annotationMap.get(annotation.annotationType());
				if (null == list) {
					list = new Vector<Class<?>>();
					annotationMap.put(annotation.annotationType(), list);
				}
			}
			list.add(c);
		}
	}

	/**
	 * @see com.lorleno.core.module.convention.IConventionClassReflect#parse(java.lang.String,
	 *      boolean)
	 * @param path
	 * @param openJarScanning
	 */
	@Override
	public void parse(String path, boolean openJarScanning) {
		// getResource("") gives the root of the classpath location used as the class directory; a
		// null URL fails at toURI and is printed below.
		URL url = Thread.currentThread().getContextClassLoader().getResource("");
		try {
			File file = new File("");
			// Canonicalising the empty path yields the absolute working directory.
			file = new File(file.getCanonicalPath());
			file = new File(file, path);
			File classDir = new File(url.toURI());
			// Each scan gets a fresh loader, parented on the context class loader.
			CoreClassLoader ccl = new CoreClassLoader(Thread.currentThread().getContextClassLoader(), classDir);
			// A null matchStr turns off name filtering.
			initfiles(ccl, file, classDir, null, openJarScanning);
		} catch (Throwable e) {
			// Any failure is only printed; classes already indexed before it stay in the maps.
			e.printStackTrace();
		}
	}

	/**
	 * @see com.lorleno.core.module.convention.IConventionClassReflect#matchPase(java.lang.String)
	 * @param matchStr
	 */
	@Override
	public void matchPase(String matchStr) {
		matchPase(matchStr, false);
	}

	/**
	 * @see com.lorleno.core.module.convention.IConventionClassReflect#matchPase(java.lang.String,
	 *      boolean)
	 * @param matchStr
	 * @param openJarScanning
	 */
	@Override
	public void matchPase(String matchStr, boolean openJarScanning) {
		URL url = Thread.currentThread().getContextClassLoader().getResource("");
		try {
			File file = new File("");
			// The root is always the working directory itself, because matchPase takes no path.
			file = new File(file.getCanonicalPath());
			File classDir = new File(url.toURI());
			CoreClassLoader ccl = new CoreClassLoader(Thread.currentThread().getContextClassLoader(), classDir);
			initfiles(ccl, file, classDir, matchStr, openJarScanning);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see com.lorleno.core.module.convention.IConventionClassReflect#getClassForAnnotation(java.lang.Class)
	 * @param annotationClass
	 * @return
	 */
	@Override
	public Class<?>[] getClassForAnnotation(Class<? extends Annotation> annotationClass) {
		// An empty array when no scanned class carried this annotation.
		List<Class<?>> list = annotationMap.get(annotationClass);
		// toArray returns a new array, so later scans do not change what a caller already holds.
		return null == list ? new Class[] {} : list.toArray(new Class[] {});
	}

	/**
	 * <p>
	 * 先使用默认的Class.forName查找class，找不到时再从本地缓存中查找
	 * </p>
	 * 
	 * @see com.lorleno.core.module.convention.IConventionClassReflect#forName(java.lang.String)
	 * @param className
	 * @return
	 */
	@Override
	public Class<?> forName(String className) throws ClassNotFoundException {
		try {
			// Classes the caller's loader can resolve come from it; classMap is consulted only
			// after a ClassNotFoundException, and the original exception is rethrown when the name
			// was never scanned.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			Class<?> c = classMap.get(className);
			if (null == c) {
				throw e;
			} else {
				return c;
			}
		}
	}

}
