package com.lorleno.core.orm;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表缓存信息设置
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBCache {

	/**
	 * 最大缓存行，默认：-1
	 */
	public int maxCacheRow() default -1;

	/**
	 * 缓存超时时间单位秒，初始默认为：5秒。
	 */
	public int timeOut() default 5;

	/**
	 * 最近访问机制，默认：false
	 */
	public boolean lastUseMode() default false;
}
