/*
 * Type-only runtime annotation; impl has no default, so every use must name an implementation as a
 * string.
 */
package com.lorleno.core.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 本地服务注册
 * 
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface Service {

	public abstract String impl();

}
