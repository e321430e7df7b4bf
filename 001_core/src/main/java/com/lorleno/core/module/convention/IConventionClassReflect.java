package com.lorleno.core.module.convention;

import java.lang.annotation.Annotation;

/**
 * <p>
 * 本类功能接口
 * </p>
 * 
 */
public interface IConventionClassReflect {

	/**
	 * <p>
	 * 在项目中遍历程序路径，不扫描jar包
	 * </p>
	 * <p>
	 * 扫描用指定的页面指定路径
	 * </p>
	 * 
	 * @param path
	 *            为空时则为项目根路径
	 */
	void parse(String path);

	/**
	 * <p>
	 * 在项目中遍历程序路径
	 * </p>
	 * <p>
	 * 扫描用指定的页面指定路径
	 * </p>
	 * 
	 * @param path
	 *            为空时则为项目根路径
	 * @param openJarScanning
	 *            true 支持jar包扫描
	 */
	void parse(String path, boolean openJarScanning);
	
	/**
	 * <p>
	 * 在项目中遍历程序路径
	 * </p>
	 * <p>
	 * 扫描用指定的页面指定路径
	 * </p>
	 * @param matchStr   匹配指定的字符串文件路径
	 */
	void matchPase(String matchStr);

	/**
	 * <p>
	 * 在项目中遍历程序路径
	 * </p>
	 * <p>
	 * 扫描用指定的页面指定路径
	 * </p>
	 * 
	 * @param matchStr
	 *            匹配指定的字符串文件路径
	 * @param openJarScanning
	 *            true 支持jar包扫描
	 */
	void matchPase(String matchStr, boolean openJarScanning);

	/**
	 * <p>
	 * 扫描到的指定注解类
	 * </p>
	 * 
	 * @param annotationClass
	 * @return
	 */
	Class<?>[] getClassForAnnotation(Class<? extends Annotation> annotationClass);

	/**
	 * <p>先使用默认的Class.forName查找class，找不到时再从本地缓存中查找</p>
	 * 
	 * @param className
	 * @return
	 * @throws ClassNotFoundException
	 */
	Class<?> forName(String className) throws ClassNotFoundException;
}
