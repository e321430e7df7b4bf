/*
 * Runtime-visible annotation for fields that describes one table column: the field it binds to, a
 * required title, width (150 by default), sortability, a formatter function name, sort order and a
 * special value.
 */
package com.lorleno.core.page;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface PageColumn {

	/**
	 * 列绑定字段名称
	 */
	String field() default "";

	/**
	 * 列标题
	 */
	String title();

	/**
	 * 列宽度，默认150
	 */
	int width() default 150;

	/**
	 * 是否支持排序，默认不支持
	 */
	boolean sortable() default false;

	/**
	 * 列自定义函数名称
	 */
	String formatter() default "";

	/**
	 * 列排序号，默认0
	 */
	int sortNum() default 0;

	/**
	 * 特殊值
	 */
	String specialValue() default "";
}
