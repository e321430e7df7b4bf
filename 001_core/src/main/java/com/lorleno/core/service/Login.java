/*
 * Runtime-retained marker annotation with no attributes, placeable only on methods, so code can
 * find it on a method by reflection.
 */
package com.lorleno.core.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(value = { ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Login {

}
