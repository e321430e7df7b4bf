/*
 * Runtime-retained annotation for types that gives a page form its name, which can be read through
 * reflection at run time.
 */
package com.lorleno.core.server.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PageForm {

    public String name();
    
}
