/*
 * Empty class declaring no fields or methods.
 */
package com.lorleno.core.utils.email;

public class Test {

}
