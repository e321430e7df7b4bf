/*
 * Runtime class annotation that gives a bean's table name, its key fields, a manual schema version
 * and the fields left out of mapping.
 */
package com.lorleno.core.orm;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库表实体类注解
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBTable {

	/**
	 * Empty string, the default for name().
	 */
	public static final String DefaultValue = "";

	/**
	 * 表名
	 */
	public String name() default DefaultValue;

	/**
	 * 表主键字段
	 */
	public String[] keys() default {};

	/**
	 * 人工控制的表结构版本。 默认：0,用于无版本要求bean。
	 */
	public int version() default 0;

	/**
	 * 数据库表忽略字段，不进行数据库表字段映射的字段
	 */
	public String[] excludeFields() default {};
}
