/*
 * Runtime annotation for types and methods whose single attribute picks one of three Mode values,
 * DEFAULT when omitted; the same enum is reused by RMIS.
 */
package com.lorleno.core.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE, ElementType.METHOD })
public @interface Publish {

	public enum Mode {
		/**
		 * 默认模式，需需要预先登陆即可调用。
		 */
		DEFAULT,
		/**
		 * 不需要登陆，直接调用
		 */
		NO_SESSION,
		/**
		 * 不发布，内部访问
		 */
		NO_PUBLISH;
	}

	/**
	 * 模式，默认
	 * 
	 * @return
	 */
	public Mode mode() default Mode.DEFAULT;
}
