/*
 * Deprecated runtime annotation for types and methods carrying an implementation class name in
 * impl, empty by default, and its own Mode whose third value is NO_RMI rather than Publish's
 * NO_PUBLISH.
 */
package com.lorleno.core.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 发布成RMI借口，需要使用.class锁定
 * 
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD, ElementType.TYPE })
@Deprecated
public @interface RMI {

	/** 发布接口使用的实现类 */
	public String impl() default "";

	public enum Mode {
		/**
		 * 默认模式，需需要预先登陆即可调用。
		 */
		DEFAULT,
		/**
		 * 不需要登陆，直接调用接口
		 */
		NO_SESSION,
		/**
		 * 不发布接口进行远程RMI调用
		 */
		NO_RMI;
	}

	/**
	 * 模式，默认
	 * 
	 * @return
	 */
	public Mode mode() default Mode.DEFAULT;
}
