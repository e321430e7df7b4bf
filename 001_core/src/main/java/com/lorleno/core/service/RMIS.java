/*
 * Runtime annotation for types and methods holding only a mode, typed with Publish.Mode rather
 * than its own enum, DEFAULT unless set.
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
public @interface RMIS {

	/**
	 * 模式，默认
	 * 
	 * @return
	 */
	public Publish.Mode mode() default Publish.Mode.DEFAULT;
}
