/*
 * Runtime-retained annotation for types; impl holds the fully qualified name of the implementing
 * class.
 */
package com.lorleno.core.dao;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface DAO {
	
	/**实现类包全名**/
	String impl();

}
